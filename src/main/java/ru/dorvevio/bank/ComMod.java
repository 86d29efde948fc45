/*
 * Holds app-wide state and helpers in static members: preference handles, list cursors with their
 * selected positions, the database version and slot index, the local folder tree under the app's
 * files directory, number formats, and small parse and format routines. Each folder getter first
 * runs testDir so the whole tree exists before a path is handed out. getDirBackUpDB picks the
 * backup folder from the current database slot in indDB.
 */
package ru.dorvevio.bank;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ComMod {


	////flagCountControl=true  - если надо контролировать кол-во в товаре
	public static boolean flagCountControl = false;

	public static boolean flagVAN = false;

	
	public static SharedPreferences setOptions;
	public static SharedPreferences.Editor setOptionsEditor;
	public final static String options="options";
	
	/**
	 * These are static, so the process holds one cursor and one selected position per list; each
	 * position starts at -1.
	 */
	public static Cursor curDolg;
	public static Cursor curKl;
	public static Cursor curStatus;
	public static Cursor curPrice;
	
	public static int selPosDolg=-1;
	public static int selPosKl=-1;
	public static int selPosStatus=-1;
	public static int selPosPrice=-1;
	
	public static String codeKlPath="";
	
	
	
	
	/**
	 * Taken once when the class loads; getDeltaDemo measures from this moment.
	 */
	public static Calendar initDat=Calendar.getInstance();
	public static Integer demoDayCount=7;
		
	/**
	 * These instance accessors read and write static fields, so every ComMod instance, such as the
	 * one DocPay creates, sees the same values.
	 */
	public int getVerDB(){
		return verDB;
	}
	
	public String getOrgID(){
		return orgID;
	}
	
	public void setOrgID(String newOrgID){
		orgID=newOrgID;
	}
	
	
	public Integer getIndDB(){
		return indDB;
	}
	
	public String getStrIndDB(){
		return indDB.toString();
	}
	
	public void setIndDB(Integer newIndDB){
		indDB=newIndDB;
	}
	
	
	/**
	 * Counts whole days since initDat: the millisecond gap is divided by 86400000 and truncated,
	 * so 36 hours gives 1.
	 */
	public  static Long getDeltaDemo(){
		Calendar now=Calendar.getInstance();
		long i=86400000L;
		return  (now.getTimeInMillis() - initDat.getTimeInMillis()) / i;
	}
	
	
	
	
	
	private static  int verDB=2;
	private static String orgID="";
	private static Integer indDB=1;
	

	
	private static String localDir="data/data/ru.dorvevio.bank/files";
	
	/**
	 * Folder of the app's databases, which back up and restore copy; SBBank sets it from its
	 * context before the service dialog can run.
	 */
	public static String localDirDB="";
		

	


	
	private static String localDirIn=localDir+"/in";
	
	private static String localDirInPrc=localDir+"/inprc";
	
	private static String localDirInList=localDir+"/list";
	
	private static String localDirOut=localDir+"/out";
	
	private static String localDirLog=localDir+"/log";
	
	private static String localDirInOptions=localDir+"/inopt";
	
	private static String localDirReports=localDir+"/reports";

	private static String localBackUpDB=localDir + "/backupdb";
	private static String localBackUpDB_1=localDir + "/backupdb";
	private static String localBackUpDB_2=localDir + "/backupdb-2";
	private static String localBackUpDB_3=localDir + "/backupdb-3";
	private static String localBackUpDB_4=localDir + "/backupdb-4";
	private static String localBackUpDB_5=localDir + "/backupdb-5";
	
	
	public static String getDirIn(){
		testDir();
		return localDirIn;
	}
	
	public static String getDirInPrc(){
		testDir();
		return localDirInPrc;
	}
	
	public static String getDirInList(){
		testDir();
		return localDirInList;
	}
	
	public static String getDirOut(){
		testDir();
		return localDirOut;
	}
		
	public static String getDirLog(){
		testDir();
		return localDirLog;
	}
	
	public static String getDirInOpt(){
		testDir();
		return localDirInOptions;
	}
	
	/**
	 * Maps the slot in indDB to its backup folder: 1 to 5 pick the matching path, and any other
	 * value falls back to localBackUpDB, which names the same folder as slot 1.
	 */
	public static String getDirBackUpDB(){
		testDir();

		switch (indDB){
			case 1: return localBackUpDB_1;
			case 2: return localBackUpDB_2;
			case 3: return localBackUpDB_3;
			case 4: return localBackUpDB_4;
			case 5: return localBackUpDB_5;
			default: return localBackUpDB;
		}

	}
	
	/**
	 * Uses external storage rather than the local tree and creates the ImgMobilSA folder on first
	 * use; returns null when storage is not mounted, so callers must check.
	 */
	public static String getDirImg(){
		String extStorageState=Environment.getExternalStorageState();
		if(extStorageState.equals(Environment.MEDIA_MOUNTED)){
			File extStorageDirectory=Environment.getExternalStorageDirectory();
			File fileEx = new File(extStorageDirectory+"/ImgMobilSA");
			if(!fileEx.exists())
				fileEx.mkdirs();
			
			return extStorageDirectory+"/ImgMobilSA";
		}else
			return null;
	}
	
	
	public static String getDirReports(){
		testDir();
		return localDirReports;
	}
	
	/**
	 * fCount and fSum group thousands, while fCen and fSum always show two decimals. fInput has no
	 * grouping and at most two decimals, so DocPay can parse back the text it puts in its sum
	 * field.
	 */
	public static DecimalFormat fCount = new DecimalFormat("##,##0.##");
	public static DecimalFormat fCen = new DecimalFormat("####0.00");
	public static DecimalFormat fSum = new DecimalFormat("##,##0.00");
	public static DecimalFormat fInput = new DecimalFormat("####0.##");
	
	
	

	/**
	 * Creates, with parents, every missing folder of the local tree, including all five backup
	 * slots; existing folders are left alone.
	 */
	static private  void testDir(){
		File fileEx=new File(localDir);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		
		
		fileEx=new File(localDirIn);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		
		fileEx=new File(localDirInPrc);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		
		fileEx=new File(localDirInList);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		
		fileEx=new File(localDirOut);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		
		fileEx=new File(localDirLog);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		
		fileEx=new File(localDirInOptions);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		
		fileEx=new File(localDirReports);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		
		fileEx=new File(localBackUpDB_1);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		fileEx=new File(localBackUpDB_2);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		fileEx=new File(localBackUpDB_3);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		fileEx=new File(localBackUpDB_4);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
		fileEx=new File(localBackUpDB_5);
		if(!fileEx.exists()){
			fileEx.mkdirs();
		}
	}
		

	
	public static Integer maxSaleProc=100;
	
	/**
	 * Splits a millisecond count into parts by repeated division: 3723456 gives 1 h, 2 min, 3 s
	 * and 456 ms. Hours wrap at 24, so whole days are dropped.
	 */
	public String  timeInt(long intV){
		int msel=(int)(intV%1000);
		intV=intV/1000;
		int sec=(int)(intV%60);
		intV=intV/60;
		int min=(int)(intV%60);
		intV=intV/60;
		int hour=(int)(intV%24);
		
		return String.format("%2d ч. %2d мин. %2d.%3d сек.", hour, min,sec,msel);
	}
	
	/**
	 * Parses with the default locale's number format, so the decimal separator follows the device
	 * locale; any failure, including null input, returns defVal.
	 */
	public static Double parseD(String str,Double defVal){
		try{
		return DecimalFormat.getNumberInstance().parse(str).doubleValue();
		}catch (Exception e){
			return defVal;
		}
	}	
	
	/**
	 * Shows a quantity as whole packs of size ean plus a remainder: kol 25 with ean 10 gives "2 /
	 * 5", while kol 20 gives "2". An ean of 0 is treated as 1 so the division stays defined.
	 */
	public static String strMip(Double kol,Double ean){
		if(ean==0)ean=1.0;
		if(kol%ean>0){ 
			return ComMod.fCount.format((kol-kol%ean)/ean)+" / "+ComMod.fCount.format(kol%ean) ;
		}else{
			return ComMod.fCount.format(kol/ean) ;
		}
	}

	/**
	 * Reads a yyyy-MM-dd date; on a parse error the result keeps the current date and time.
	 */
	public static Calendar parseDat(String strDat){
		SimpleDateFormat dateFormatterXML=new SimpleDateFormat("yyyy-MM-dd");

		Calendar dXML = Calendar.getInstance();
		try {
			dXML.setTime(dateFormatterXML.parse(strDat));
		} catch (ParseException e) {

		}
		return dXML;
	}
	
	
}
