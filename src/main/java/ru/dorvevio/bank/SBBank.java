/*
 * Main screen of a money-tracking app that keeps one of five SQLite databases open and summarises
 * its payments on info buttons. onCreate loads preferences, records the first-launch time, picks
 * the database file through selectDB and opens it, then starts ad loading. onResume decides
 * whether the activation button and ads show, then videoInfo recomputes the totals from the money
 * table. A service dialog copies the open database file to a dated backup or overwrites it from
 * one picked in ListBackUp. Both copy paths close MyDBHelper first, and a restore finishes the
 * activity.
 */
package ru.dorvevio.bank;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class SBBank extends AppCompatActivity {

	/**
	 * Formats a day in the same text form the docdate column is compared against; yyyy-MM-dd
	 * strings sort in date order, so videoInfo can compare them as plain strings.
	 */
	private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Request codes 21 and 22 tell apart a restore from internal and from external backup when
	 * ListBackUp returns.
	 */
	final int REQUEST_CODE_SELECT_1 = 21; 
	final int REQUEST_CODE_SELECT_2 = 22; 

	final int REQUEST_SD = 30; 

	private final ComMod comMod = new ComMod();

	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	
	private Button butActivProg;
	
	private AdView mAdView;
	private InterstitialAd mInterstitialAd;
	/**
	 * Set only in onResume, and true only while orgid is empty and the demo delta has reached
	 * demoDayCount; it gates the interstitial in butOnClick.
	 */
	private Boolean flagAdMob = false;
	
	private Button butInfoPlus;
	private Button butInfoMinus;

	private Button butInfoOst;
	private Button butInfoDebt;
	private Button butInfoCred;

	private AlertDialog.Builder aDial;
	private final int IDD_LIST_SERV = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ComMod.setOptions = getSharedPreferences("options", MODE_PRIVATE);
		ComMod.setOptionsEditor = ComMod.setOptions.edit();
		
		comMod.setOrgID(ComMod.setOptions.getString("orgid", ""));
		
		// A stored value of 0 means no first-launch time yet, so the current time is saved once
		// with a synchronous commit before initDat is read back on the next line.
		if(ComMod.setOptions.getLong("initdat", 0) == 0 ){
			Calendar cal = Calendar.getInstance();
			ComMod.setOptionsEditor.putLong("initdat", cal.getTimeInMillis());
			ComMod.setOptionsEditor.commit();
		}
		
		ComMod.initDat.setTimeInMillis(ComMod.setOptions.getLong("initdat", 0));

		setContentView(R.layout.main);
		
		butActivProg = findViewById(R.id.butActivProg);

		butInfoPlus = findViewById(R.id.butInfoPlus);
		butInfoMinus = findViewById(R.id.butInfoMinus);

		butInfoOst = findViewById(R.id.butInfoOst);
		butInfoDebt = findViewById(R.id.butInfoDebt);
		butInfoCred = findViewById(R.id.butInfoCred);
		
		// Defaults to 1, which selectDB maps to DB_NAME_1.
		Integer indDB = ComMod.setOptions.getInt("indDB", 1);

		Log.i("indDB", indDB.toString());
		
		comMod.setIndDB(indDB);
		
		// selectDB must run before getDatabasePath and the DBHelper constructor, since both read
		// the static DB_NAME it sets.
		selectDB();
		ComMod.localDirDB = getDatabasePath(DBHelper.DB_NAME).getParent();

		MyDBHelper = new DBHelper(this, comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();

		AdRequest  adRequest = new AdRequest.Builder().build();
		
		mAdView = findViewById(R.id.adView);
		mAdView.loadAd(adRequest);
		
		InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
		    new InterstitialAdLoadCallback() {
		        @Override
		        public void onAdLoaded(InterstitialAd interstitialAd) {
		            // Stays null until this callback runs or after a failed load, so the show call
		            // in butOnClick checks for null.
		            mInterstitialAd = interstitialAd;
		            Log.i("Ads", "onAdLoaded");
		        }
	
		        @Override
		        public void onAdFailedToLoad(LoadAdError loadAdError) {
		            Log.i("Ads", loadAdError.getMessage());
		            mInterstitialAd = null;
		        }
		    });
	}
	
	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}

	/**
	 * Maps indDB 1 to 5 onto DB_NAME_1 to DB_NAME_5; any other value, such as 0 or 6, falls back
	 * to DB_NAME_1.
	 */
	private void selectDB(){
		
		switch(comMod.getIndDB()){
		case 1:
			DBHelper.DB_NAME = DBHelper.DB_NAME_1;
			break;
		case 2:
			DBHelper.DB_NAME = DBHelper.DB_NAME_2;
			break;
		case 3:
			DBHelper.DB_NAME = DBHelper.DB_NAME_3;
			break;
		case 4:
			DBHelper.DB_NAME = DBHelper.DB_NAME_4;
			break;
		case 5:
			DBHelper.DB_NAME = DBHelper.DB_NAME_5;
			break;
		default:
			DBHelper.DB_NAME = DBHelper.DB_NAME_1;
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// An empty orgid shows the activation button; ads appear only once the absolute delta from
		// ComMod.getDeltaDemo reaches demoDayCount, and a non-empty orgid hides both.
		if(comMod.getOrgID().equalsIgnoreCase("")){
			butActivProg.setVisibility(View.VISIBLE);
			
			Long delta = ComMod.getDeltaDemo();

			Log.i("delta", delta.toString());
			
			if(Math.abs(delta) >= ComMod.demoDayCount){
				
				mAdView.setVisibility(View.VISIBLE);
				flagAdMob = true;
				
			}else{
				mAdView.setVisibility(View.GONE);
				flagAdMob = false;
			}
		}else{
			
			butActivProg.setVisibility(View.GONE);
			mAdView.setVisibility(View.GONE);
			flagAdMob = false;

		}
		
		// Runs on every resume, so the totals pick up payments added in the activities started
		// from this screen.
		videoInfo();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case IDD_LIST_SERV:
			// Item positions 0 to 3 match the cases below: internal backup, external backup,
			// restore from internal and restore from external.
			final String[] mItems = { getString(R.string.stLab20), 
					getString(R.string.stLab21), getString(R.string.stLab22),
					getString(R.string.stLab23)};
			aDial = new AlertDialog.Builder(this);
			aDial.setTitle(getString(R.string.stLab25));
			aDial.setCancelable(true);

			aDial.setItems(mItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					Intent intPutExtra;
					switch (item) {
					case 0:
						copyDataBaseInt();
						break;
					case 1:
						testPermission();
						copyDataBaseExt();
						break;
					case 2:
						intPutExtra = new Intent().setClass(getApplicationContext(), ListBackUp.class);
						// flagInt 1 or 2 tells ListBackUp which backup folder to list, and the
						// request code set here chooses the restore path in onActivityResult.
						intPutExtra.putExtra("flagInt", 1);
						startActivityForResult(intPutExtra, REQUEST_CODE_SELECT_1);
						break;
					case 3:
						testPermission();
						intPutExtra = new Intent().setClass(getApplicationContext(), ListBackUp.class);
						intPutExtra.putExtra("flagInt", 2);
						startActivityForResult(intPutExtra, REQUEST_CODE_SELECT_2);
						break;
					}
				}
			});
			return aDial.create();
		}
		return null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			if (requestCode == REQUEST_CODE_SELECT_1) {
				String selFileName = data.getStringExtra("selFileName");
				// A result without selFileName is ignored. Otherwise the activity finishes after
				// the restore, even when it failed, because replaceDataBase leaves the helper
				// closed and MyDB is not reopened.
				if(selFileName != null){
					replaceDataBaseInt(selFileName);
					finish();
				}
			}
			if (requestCode == REQUEST_CODE_SELECT_2) {
				String selFileName = data.getStringExtra("selFileName");
				if(selFileName != null){
					replaceDataBaseExt(selFileName);
					finish();
				}
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}	

	public void butOnClick(View v) {
		Intent intPutExtra;
		switch (v.getId()) {
		case R.id.butActivProg:
			intPutExtra = new Intent().setClass(this, Billing.class);
			startActivity(intPutExtra);
			break;
		case R.id.butAbout:
			intPutExtra = new Intent().setClass(this, About.class);
			startActivity(intPutExtra);
			break;
		// Each indRep value equals the client type whose sums the button shows in videoInfo: 1 and
		// 3 go to RepMove, while 2, 4 and 5 go to RepDolg.
		case R.id.butInfoPlus:
			intPutExtra = new Intent().setClass(this, RepMove.class);
			intPutExtra.putExtra("indRep", 1);
			startActivity(intPutExtra);
			break;
		case R.id.butInfoMinus:
			intPutExtra = new Intent().setClass(this, RepMove.class);
			intPutExtra.putExtra("indRep", 3);
			startActivity(intPutExtra);
			break;
		case R.id.butInfoOst:
			intPutExtra = new Intent().setClass(this, RepDolg.class);
			intPutExtra.putExtra("indRep", 2);
			startActivity(intPutExtra);
			break;
		case R.id.butInfoDebt:
			intPutExtra = new Intent().setClass(this, RepDolg.class);
			intPutExtra.putExtra("indRep", 4);
			startActivity(intPutExtra);
			break;
		case R.id.butInfoCred:
			intPutExtra = new Intent().setClass(this, RepDolg.class);
			intPutExtra.putExtra("indRep", 5);
			startActivity(intPutExtra);
			break;
		case R.id.butServ:
			showDialog(IDD_LIST_SERV);
			break;
		case R.id.butListMM:
			runListPay();
			// The interstitial is shown after ListPay is started, and only when ads are enabled
			// and one has loaded.
			if(flagAdMob && mInterstitialAd != null){
				mInterstitialAd.show(this);
			}
			break;
		case R.id.butListKl:
			intPutExtra = new Intent().setClass(this, Klients.class);
			intPutExtra.putExtra("accountType", 1);
			intPutExtra.putExtra("defAction", 2);
			startActivity(intPutExtra);
			break;
		}
	}

	private void runListPay() {
		Intent intPutExtra = new Intent().setClass(this, ListPay.class);
		startActivity(intPutExtra);
	}

	private void copyDataBaseInt() {
		try {
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			// The name holds only the day, so a second backup on the same day overwrites the
			// first, as FileOutputStream truncates an existing file.
			String outFileName = ComMod.getDirBackUpDB() + "/" + sdf.format(cal.getTime()) + ".db";
			copyDataBase(outFileName);
			Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
		}
	}

	private void copyDataBaseExt() {
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {

				String str = String.valueOf(getExternalFilesDir(null));
				File direct = new File(str + "/Backup");
				if (!direct.exists())
					direct.mkdirs();

				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				// The getStrIndDB prefix keeps backups of the five databases apart in the shared
				// Backup folder.
				String outFileName = str + "/Backup/" + comMod.getStrIndDB() + "_" + sdf.format(cal.getTime()) + ".db";
				copyDataBase(outFileName);
				Toast.makeText(this, getString(R.string.stMes16), Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, getString(R.string.stMes18), Toast.LENGTH_LONG).show();

		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes17), Toast.LENGTH_LONG).show();
		}
	}

	private void copyDataBase(String outFileName) throws IOException {

		String inFileName = ComMod.localDirDB + "/" + DBHelper.DB_NAME;
		// Closing the database writes back what its journal still holds, so the copy has every
		// payment; it is opened again after the copy.
		MyDBHelper.close();
		try (InputStream fis = new FileInputStream(inFileName);
				OutputStream output = new FileOutputStream(outFileName)) {
			byte[] buffer = new byte[8 * 1024];
			int length;
			// read returns -1 at end of file, which ends the loop; each pass writes only the
			// length bytes just read.
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
		} finally {
			// Runs in finally, so the database is reopened even when the copy throws.
			MyDB = MyDBHelper.getReadableDatabase();
		}
	}

	private void replaceDataBaseInt(String replaceName) {
		try {
			String inFileName = ComMod.getDirBackUpDB() + "/" + replaceName;
			replaceDataBase(inFileName);
			Toast.makeText(this, getString(R.string.stMes19), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes20), Toast.LENGTH_LONG).show();
		}
	}

	private void replaceDataBaseExt(String replaceName) {
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				String inFileName = getExternalFilesDir(null) + "/Backup/" + replaceName;
				replaceDataBase(inFileName);
				Toast.makeText(this, getString(R.string.stMes19), Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, getString(R.string.stMes18), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.stMes20), Toast.LENGTH_LONG).show();
		}
	}

	private void replaceDataBase(String inFileName) throws IOException {
		// The database is closed first, so that no open connection or journal of it outlives the
		// file; the activity finishes after the restore.
		MyDBHelper.close();
		// The resources open left to right, so a missing backup file throws before the live file
		// is opened and truncated.
		try (InputStream fis = new FileInputStream(inFileName);
				OutputStream output = new FileOutputStream(ComMod.localDirDB + "/" + DBHelper.DB_NAME)) {
			byte[] buffer = new byte[8 * 1024];
			int length;
			while ((length = fis.read(buffer)) > 0) {
				output.write(buffer, 0, length);
			}
			output.flush();
		}
	}

	private void videoInfo() {
		// Both subqueries fetch the client type of the payment's source (id_klient_i) and
		// destination (id_klient_p), which drive every total below.
		String[] columns = { "z.[_id]", "z.[id]", "z.[docdate]", "z.[id_klient_i]", "z.[id_klient_p]", "z.[sum_m]", "(SELECT k.[type_kl] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS type_kl_i", "(SELECT k.[type_kl] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS type_kl_p" };

		Double sumPlusMonth = 0.0;
		Double sumPlusDay = 0.0;
		Double sumMinusMonth = 0.0;
		Double sumMinusDay = 0.0;

		Double ostCount = 0.0;
		Double sumDebt = 0.0;
		Double sumCred = 0.0;

		// calYear holds the start of the current month, calDay the start of today
		Calendar calYear = Calendar.getInstance();
		Calendar calDay = Calendar.getInstance();
		calYear.set(Calendar.DAY_OF_MONTH, 1);
		calYear.set(Calendar.HOUR_OF_DAY, 0);
		calYear.set(Calendar.MINUTE, 0);
		calYear.set(Calendar.SECOND, 0);
		calYear.set(Calendar.MILLISECOND, 0);

		calDay.set(Calendar.HOUR_OF_DAY, 0);
		calDay.set(Calendar.MINUTE, 0);
		calDay.set(Calendar.SECOND, 0);
		calDay.set(Calendar.MILLISECOND, 0);

		if (MyDB.isOpen()) {
			Cursor CU = MyDB.query("money z ", columns, null, null, null, null, null);

			for (int i = 0; i < CU.getCount(); i++) {
				CU.moveToPosition(i);

				Integer type_kl_i = CU.getInt(CU.getColumnIndex("type_kl_i"));
				Integer type_kl_p = CU.getInt(CU.getColumnIndex("type_kl_p"));
				Double sum_m = CU.getDouble(CU.getColumnIndex("sum_m"));
				String docdate = CU.getString(CU.getColumnIndex("docdate"));
				// Any docdate on or after the month start counts for the month, later dates
				// included; the day total needs an exact match with today.
				Boolean boolMonth = docdate.compareTo(dbDF.format(calYear.getTime())) >= 0;
				Boolean boolDay = docdate.compareTo(dbDF.format(calDay.getTime())) == 0;

				// For types 1 and 5 an outgoing payment adds and an incoming one subtracts; for
				// types 2, 3 and 4 the signs are reversed. Example: 100 from a type-1 client to a
				// type-2 client dated today adds 100 to both plus totals and 100 to ostCount.
				if (type_kl_i == 1 && boolMonth)
					sumPlusMonth += sum_m;
				if (type_kl_p == 1 && boolMonth)
					sumPlusMonth -= sum_m;

				if (type_kl_i == 1 && boolDay)
					sumPlusDay += sum_m;
				if (type_kl_p == 1 && boolDay)
					sumPlusDay -= sum_m;

				if (type_kl_p == 3 && boolMonth)
					sumMinusMonth += sum_m;
				if (type_kl_i == 3 && boolMonth)
					sumMinusMonth -= sum_m;

				if (type_kl_p == 3 && boolDay)
					sumMinusDay += sum_m;
				if (type_kl_i == 3 && boolDay)
					sumMinusDay -= sum_m;

				// The balance, debt and credit totals ignore the date and cover every row.
				if (type_kl_p == 2)
					ostCount += sum_m;
				if (type_kl_i == 2)
					ostCount -= sum_m;

				if (type_kl_p == 4)
					sumDebt += sum_m;
				if (type_kl_i == 4)
					sumDebt -= sum_m;

				if (type_kl_i == 5)
					sumCred += sum_m;
				if (type_kl_p == 5)
					sumCred -= sum_m;
			}
			CU.close();
		}

		// Month and day sums share one button, shown as month / day.
		butInfoPlus.setText(ComMod.fSum.format(sumPlusMonth) + " / " + ComMod.fSum.format(sumPlusDay));
		butInfoMinus.setText(ComMod.fSum.format(sumMinusMonth) + " / " + ComMod.fSum.format(sumMinusDay));
		butInfoOst.setText(ComMod.fSum.format(ostCount));
		butInfoDebt.setText(ComMod.fSum.format(sumDebt));
		butInfoCred.setText(ComMod.fSum.format(sumCred));
	}

	private void testPermission(){
		// Both permissions are requested when either one is missing; the request is asynchronous,
		// so the caller goes on at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| 
			ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// Запрашиваем разрешение
				ActivityCompat.requestPermissions(this, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								Manifest.permission.READ_EXTERNAL_STORAGE },
						REQUEST_SD);
		} 
	}
}
