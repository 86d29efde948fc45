/*
 * Builds a per-client balance report from the money and klients tables and shows it as a sorted
 * list with a grand total. runRep sums money rows per client, subtracting amounts where the client
 * is in id_klient_i and adding them where the client is in id_klient_p. It then attaches names and
 * types, keeps only clients whose type equals the requested indRep, and hands the rows to a
 * SimpleAdapter. InfoBinder draws each client's percentage of the total as a progress bar.
 */
package ru.dorvevio.bank;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class RepDolg extends AppCompatActivity
{
	private DBHelper MyDBHelper;
	private SQLiteDatabase MyDB;	
	private ListView listRepInfo;	
	private TextView textItogInfo;
	/**
	 * Client type to report on, from the "indRep" extra (default 2); it is matched against type_kl
	 * and also picks the title.
	 */
	private Integer indRep;
	private ComMod comMod=new ComMod();
	/**
	 * repMap accumulates balances keyed by client id. repMapSort re-keys the kept records by name
	 * so the TreeMap order makes the list alphabetical.
	 */
	private TreeMap<Integer,Object> repMap=new TreeMap<Integer,Object>();
	private TreeMap<String,Object> repMapSort=new TreeMap<String,Object>();
	final int REQUEST_CODE_HELP=20;
	final int REQUEST_CODE_HTML=30;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rep_dolg);
		MyDBHelper = new DBHelper(this,comMod.getVerDB());
		MyDB = MyDBHelper.getReadableDatabase();
		Intent intent = getIntent();
		indRep=intent.getIntExtra("indRep",2);
		if (indRep==2)setTitle(getString(R.string.stLab52));
		if (indRep==4)setTitle(getString(R.string.stLab53));
		if (indRep==5)setTitle(getString(R.string.stLab54));
		textItogInfo = findViewById(R.id.textItogInfo);
		listRepInfo = findViewById(R.id.listRepInfo);
		runRep();
	}

	/**
	 * Only the progress bar is bound here; returning false for other views lets SimpleAdapter set
	 * the name and sum text itself.
	 */
	static class InfoBinder implements SimpleAdapter.ViewBinder {
		@Override
        public boolean setViewValue(View view, Object data,
                String textRepresentation) {			
            switch (view.getId()) {
			case R.id.pbProc:
				try{	
					// PROC holds a string, so it is parsed back; an unparsable value shows an
					// empty bar instead of failing the row.
					Integer prgs = Integer.parseInt((String) data);
					((ProgressBar) view).setProgress(prgs);	
				}catch(Exception en){
					((ProgressBar) view).setProgress(0);
				}
				return true;
			default:
				return false;
			}
        }
    }

	/**
	 * The keys here must match the from array passed to SimpleAdapter in runRep.
	 */
	static class ReportRec extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;
		public final static String NAME = "name";
		public final static String SUM = "sum";	
		public final static String ID = "id";
		public final static String PROC = "proc";
		public ReportRec(String sName, String sSum, Integer iCode,Integer iProc) {
			super.put(NAME, sName);
			super.put(SUM, sSum);
			super.put(ID, iCode.toString());
			super.put(PROC, iProc.toString());
		}
    }	

	/**
	 * group stays 1 for a client with money rows but no klients row, since only runRepKlients
	 * overwrites it.
	 */
	private class RecordDolg{
		public Integer code=1;
		public Integer group=1;
		public Double sumDolg=0d;
		public String nameKlient="";
		public RecordDolg(Integer newCode, Double newSumDolg){
			code=newCode;
			sumDolg=newSumDolg;
			nameKlient="";
			group=1;
		}
		public RecordDolg(RecordDolg rec){
			code=rec.code;
			sumDolg=rec.sumDolg;
			nameKlient=rec.nameKlient;
			group=rec.group;
		}		
	}
	
	/**
	 * For each client, the summed sum_m of rows naming it in id_klient_i is subtracted. Example:
	 * 300 there and 500 via runRepMoneyP nets to 200, in either call order.
	 */
	private void runRepMoneyI(){
		final String[] from = new String[] {"id_klient_i", "SUM(sum_m) AS sum_money" };
		if(MyDB.isOpen()){
			Cursor cursor = MyDB.query("money", from, null, null, "id_klient_i", null, null);
			for(int i=0;i<cursor.getCount();i++){
				cursor.moveToPosition(i);
				Integer i_klient_id=cursor.getInt(cursor.getColumnIndex("id_klient_i"));
				Double d_sum_money=cursor.getDouble(cursor.getColumnIndex("sum_money"));
				if (repMap.containsKey(i_klient_id)){
					((RecordDolg) repMap.get(i_klient_id)).sumDolg=((RecordDolg) repMap.get(i_klient_id)).sumDolg-d_sum_money;
				}else{
					repMap.put(i_klient_id, new RecordDolg(i_klient_id,-d_sum_money));
				}
			}
			cursor.close();
		}
	}

	private void runRepMoneyP(){
		final String[] from = new String[] {"id_klient_p", "SUM(sum_m) AS sum_money" };
		if(MyDB.isOpen()){
			Cursor cursor = MyDB.query("money", from, null, null, "id_klient_p", null, null);
			for(int i=0;i<cursor.getCount();i++){
				cursor.moveToPosition(i);
				Integer i_klient_id=cursor.getInt(cursor.getColumnIndex("id_klient_p"));
				Double d_sum_money=cursor.getDouble(cursor.getColumnIndex("sum_money"));
				if (repMap.containsKey(i_klient_id)){
					((RecordDolg) repMap.get(i_klient_id)).sumDolg=((RecordDolg) repMap.get(i_klient_id)).sumDolg+d_sum_money;
				}else{
					repMap.put(i_klient_id, new RecordDolg(i_klient_id,d_sum_money));
				}
			}
			cursor.close();
		}
	}
	
	/**
	 * Fills name and type only for ids already in repMap, so it must run after both money passes;
	 * klients rows with no money rows are ignored.
	 */
	private void runRepKlients(){
		if(MyDB.isOpen()){
			Cursor cursor = MyDB.query("klients", null, null, null, null, null, null);
			for(int i=0;i<cursor.getCount();i++){
				cursor.moveToPosition(i);
				Integer i_klient_id=cursor.getInt(cursor.getColumnIndex("id"));
				if (repMap.containsKey(i_klient_id)){
					Integer i_type_kl=cursor.getInt(cursor.getColumnIndex("type_kl"));
					String s_nameClient=cursor.getString(cursor.getColumnIndex("name"));
					((RecordDolg) repMap.get(i_klient_id)).nameKlient=s_nameClient;
					((RecordDolg) repMap.get(i_klient_id)).group=i_type_kl;
				}
			}
			cursor.close();
		}
	}
	
	private void runRep(){
		// Clearing first keeps a repeated run from adding balances twice.
		repMap.clear();
		repMapSort.clear();
		runRepMoneyI();
		runRepMoneyP();
		runRepKlients();
		Iterator<Map.Entry<Integer, Object>> itrTM = repMap.entrySet().iterator();		
		String sItemName=""; 
		Double d_itogDolg=0d;
		while(itrTM.hasNext()){
			RecordDolg uReq=(RecordDolg) itrTM.next().getValue();			
			if (uReq.group==indRep){
				// Type 5 balances are sign-flipped before totalling, so the 200 above appears as
				// -200.
				if (indRep==5)uReq.sumDolg=-uReq.sumDolg;
				d_itogDolg=d_itogDolg+uReq.sumDolg;
				// Appending the code keeps two clients with the same name from overwriting each
				// other in repMapSort.
				sItemName=uReq.nameKlient.toUpperCase()+"[("+uReq.code.toString()+")]";
				repMapSort.put(sItemName, new RecordDolg(uReq));
			}
		}
	    ArrayList<ReportRec> aMap = new ArrayList<ReportRec>();
		Iterator<Map.Entry<String, Object>> itrSort = repMapSort.entrySet().iterator();
		while(itrSort.hasNext()){
			RecordDolg uReq=(RecordDolg) itrSort.next().getValue();
			Double d_proc=0d;
			// Share is the balance times 100 over the total, truncated by intValue: 250 of 1000
			// gives 25. A zero total leaves every share at 0 rather than dividing by zero.
			if (d_itogDolg.compareTo(0d)!=0){
				d_proc=uReq.sumDolg*100d/d_itogDolg ;
			}
			aMap.add(new ReportRec(uReq.nameKlient,ComMod.fSum.format(uReq.sumDolg),uReq.code,d_proc.intValue()));
		}
		// The list rows hold their own strings, so the maps can be emptied once aMap is built.
		repMap.clear();
		repMapSort.clear();
		SimpleAdapter sAdapt;
		textItogInfo.setText(getString(R.string.stLabRep10)+"  "+ComMod.fSum.format(d_itogDolg));
		listRepInfo.setAdapter(sAdapt=new SimpleAdapter(this, aMap, R.layout.dolg_row,
				new String[] { ReportRec.NAME, ReportRec.SUM, ReportRec.PROC},
				new int[] { R.id.textNameKl, R.id.textMoneySum, R.id.pbProc}));
		sAdapt.setViewBinder(new InfoBinder());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onDestroy() {
		// Closing the helper here releases MyDB, which stays open for the activity's whole life.
		MyDBHelper.close();
		super.onDestroy();
	}

}
