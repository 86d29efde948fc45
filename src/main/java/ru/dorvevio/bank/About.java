/*
 * Shows the app name and build version in one text view and opens HelpInfo from the help button,
 * with nothing stored or returned.
 */
package ru.dorvevio.bank;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's name and version, and the way into HelpInfo.
 */
public final class About extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(getString(R.string.stButAbout));

		TextView textAbout = findViewById(R.id.textAbout);
		// Two lines: the app name, then the version label and BuildConfig.VERSION_NAME joined by a
		// space.
		textAbout.setText(getString(R.string.app_name) + "\n" + getString(R.string.stLabVer) + " " + BuildConfig.VERSION_NAME);

		findViewById(R.id.butHelp).setOnClickListener(listHelp);
	}

	private View.OnClickListener listHelp = new View.OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent().setClass(About.this, HelpInfo.class));
		}
	};
}
