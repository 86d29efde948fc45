/*
 * Lists the clients of one type with their net money flow for the current calendar month, one row
 * each with a formatted sum and a whole-number share of the total. onCreate reads indRep from the
 * intent, opens a readable database and calls runRep. runRep queries, fills parallel lists of
 * codes, names and sums, then builds RepDolg.ReportRec rows for a SimpleAdapter bound through
 * RepDolg.InfoBinder. The helper opened in onCreate is closed in onDestroy.
 */
package ru.dorvevio.bank;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Income (indRep 1) or expenses (indRep 3) of the current month by client, with the same signs as
 * the month figures on SBBank's buttons.
 */
public final class RepMove extends AppCompatActivity
{
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;
	private ListView listRepInfo;
	private TextView textItogInfo;
	private Integer indRep;
	private ComMod comMod=new ComMod();
	private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rep_dolg);
		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
		Intent intent = getIntent();
		// A missing extra means income; only 1 and 3 set a title.
		indRep=intent.getIntExtra("indRep",1);
		if (indRep==1)setTitle(getString(R.string.stLab50));
		if (indRep==3)setTitle(getString(R.string.stLab51));
		textItogInfo = findViewById(R.id.textItogInfo);
		listRepInfo = findViewById(R.id.listRepInfo);
		runRep();
	}

	private void runRep(){
		// From the first day of this month to the first day of the next one
		Calendar calBegin = Calendar.getInstance();
		calBegin.set(Calendar.DAY_OF_MONTH, 1);
		Calendar calEnd = (Calendar) calBegin.clone();
		// docdate is compared as yyyy-MM-dd text, so the range runs from the first of this month
		// up to but not including the first of next month; the calendars' time of day is dropped
		// by the format.
		calEnd.add(Calendar.MONTH, 1);
		// Income counts a client as id_klient_i plus and as id_klient_p minus; expenses the other way.
		Double sign = indRep==1 ? 1d : -1d;
		String[] args = { indRep.toString(), dbDF.format(calBegin.getTime()), dbDF.format(calEnd.getTime()) };
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<Double> sums = new ArrayList<Double>();
		ArrayList<Integer> codes = new ArrayList<Integer>();
		Double d_itog=0d;
		if(MyDB.isOpen()){
			// Worked example for expenses: Card pays Food 250 and Food pays Card 50 this month, so
			// Food's SQL sum is -250+50 = -200, and the sign of -1 makes it 200. A client with no
			// payment in the range has no joined rows and is not listed.
			Cursor cursor = MyDB.rawQuery("SELECT k.[id], k.[name], SUM(((z.[id_klient_i] = k.[id]) - (z.[id_klient_p] = k.[id])) * z.[sum_m]) AS sum_money"
					+ " FROM klients k JOIN money z ON k.[id] IN (z.[id_klient_i], z.[id_klient_p])"
					+ " WHERE (k.[type_kl] = ?)AND(z.[docdate] >= ?)AND(z.[docdate] < ?)"
					+ " GROUP BY k.[id] ORDER BY k.[upname], k.[id]", args);
			while(cursor.moveToNext()){
				codes.add(cursor.getInt(0));
				names.add(cursor.getString(1));
				sums.add(sign*cursor.getDouble(2));
				d_itog=d_itog+sums.get(sums.size()-1);
			}
			cursor.close();
		}
		ArrayList<RepDolg.ReportRec> aMap = new ArrayList<RepDolg.ReportRec>();
		for(int i=0;i<names.size();i++){
			Double d_proc=0d;
			// A zero total leaves every share at 0 rather than dividing by zero; otherwise
			// intValue truncates, so 82.7 percent shows as 82.
			if (d_itog.compareTo(0d)!=0){
				d_proc=sums.get(i)*100d/d_itog;
			}
			aMap.add(new RepDolg.ReportRec(names.get(i),ComMod.fSum.format(sums.get(i)),codes.get(i),d_proc.intValue()));
		}
		textItogInfo.setText(getString(R.string.stLabRep10)+"  "+ComMod.fSum.format(d_itog));
		SimpleAdapter sAdapt=new SimpleAdapter(this, aMap, R.layout.dolg_row,
				new String[] { RepDolg.ReportRec.NAME, RepDolg.ReportRec.SUM, RepDolg.ReportRec.PROC},
				new int[] { R.id.textNameKl, R.id.textMoneySum, R.id.pbProc});
		sAdapt.setViewBinder(new RepDolg.InfoBinder());
		listRepInfo.setAdapter(sAdapt);
	}

	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}
}
