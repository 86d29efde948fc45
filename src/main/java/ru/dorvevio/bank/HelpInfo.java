/*
 * Shows a help page. onCreate picks a raw resource by the codeHelp intent extra, reads it fully
 * into a string and renders it as HTML in a text view. Close just finishes the activity.
 */
package ru.dorvevio.bank;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class HelpInfo extends AppCompatActivity {
	private Integer codeHelp = 0;
	private Button butClose;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_info);
		
		Intent intS = this.getIntent();
		codeHelp = intS.getIntExtra("codeHelp",0);
		
		TextView txtInfo = findViewById(R.id.textHelp);
		
		String str = "";
		try {
			Resources res = getResources();
			InputStream in_s = null;
			// Each case, including default for any other code, opens R.raw.not.
			switch(codeHelp) {
			case 1:
				in_s = res.openRawResource(R.raw.not);
				break;
			case 2:
				in_s = res.openRawResource(R.raw.not);
				break;
			case 3:
				in_s = res.openRawResource(R.raw.not);
				break;
			default:
				in_s = res.openRawResource(R.raw.not);
			}
			str = convertStreamToString(in_s);
			in_s.close();
		} catch (IOException io) {
		}
		// If reading throws, the exception is ignored and str stays empty, so the page is shown
		// with no text.
		txtInfo.setText(Html.fromHtml(str));
		
		butClose = findViewById(R.id.butClose);
		butClose.setOnClickListener(listClose);	
	}

    @Override
   	protected void onResume() {
    	super.onResume();
	}

    private View.OnClickListener listClose = new View.OnClickListener() {
    	public void onClick(View v) {
    		finish();
    	}
    };

	   /**
	    * Copies the stream one byte at a time until read returns -1, then decodes all the bytes
	    * with the platform default charset through ByteArrayOutputStream.toString(). Closing the
	    * stream is left to the caller.
	    */
	   private String convertStreamToString(InputStream is)
	            throws IOException {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        int i = is.read();
	        while (i != -1) {
	            baos.write(i);
	            i = is.read();
	        }
	        return baos.toString();
	   }	
    
}
