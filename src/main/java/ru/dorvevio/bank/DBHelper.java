/*
 * Opens the app's SQLite database through SQLiteOpenHelper and, on first creation, builds its
 * schema from the new_db raw resource script. Table and column names are kept as constants so
 * screens such as DocPay can build queries from them. The file opened is whatever DB_NAME holds
 * when the helper is constructed.
 */
package ru.dorvevio.bank;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DBHelper extends SQLiteOpenHelper {
    /**
     * Static and mutable: the constructor passes the current value to SQLiteOpenHelper, so any
     * switch among the five slot names below must happen before a helper is built.
     */
    public static String DB_NAME = "sb-bank.sdb";
    public static String DB_NAME_1 = "sb-bank.sdb";
    public static String DB_NAME_2 = "sb-bank-2.sdb";
    public static String DB_NAME_3 = "sb-bank-3.sdb";
    public static String DB_NAME_4 = "sb-bank-4.sdb";
    public static String DB_NAME_5 = "sb-bank-5.sdb";

    public final String OPTIONS_TABLE = "options";
    public final String COL_PNAME = "pname";
    public final String COL_PVAL = "pval";

    public final String DOC_TAB = "doc";

    public final String KLIENTS_TAB = "klients";
    public final String MONEY_TAB = "money";

    public final String COL_ID = "id";
    public final String COL_DOCNOM = "docnom";
    public final String COL_DOCDATE = "docdate";
    public final String COL_ID_KLIENTS = "id_klients";
    public final String COL_NAME_KLIENTS = "name_klients";
    public final String COL_ID_STORES = "id_stores";
    public final String COL_ID_GOODS = "id_goods";
    public final String COL_ID_Z = "id_z";
    public final String COL_CODE = "code";
    public final String COL_BARCODE = "barcode";
    public final String COL_PCEN = "pcen";
    public final String COL_PSUM = "psum";
    public final String COL_ZCEN = "zcen";
    public final String COL_ZSUM = "zsum";
    public final String COL_RCEN = "rcen";
    public final String COL_RSUM = "rsum";
    public final String COL_FLAGDEL = "flag_del";
    public final String COL_NAME = "name";
    public final String COL_UPNAME = "upname";
    public final String COL_PRIM = "prim";
    public final String COL_OST_KOL = "ost_kol";
    public final String COL_FC = "first_char";
    public final String COL_TYPE_KL = "type_kl";
    public final String COL_ID_KLIENT_I = "id_klient_i";
    public final String COL_ID_KLIENT_P = "id_klient_p";
    public final String COL_SUM_M = "sum_m";
    public final String COL_DOC_LINK = "doc_link";
    public final String COL_DOCTYPE = "doctype";
    public final String COL_SUM_Z = "sum_z";
    public final String COL_SUM_R = "sum_r";
    public final String COL_TYPE = "type_account";

    private Context localContext;

    public DBHelper(Context context, int ver) {
        super(context, DB_NAME, null, ver);
        this.localContext = context;
    }

    /**
     * SQLiteOpenHelper calls this when the database is first created. If reading the script fails,
     * out is empty and no statement runs.
     */
    public void onCreate(SQLiteDatabase db) {
        InputStream is = localContext.getResources().openRawResource(R.raw.new_db);

        String out = "";
        try {
            out = convertStreamToString(is);
            // Control characters, newlines and tabs included, become spaces so each statement lies
            // on one line. The script must not use ';' inside literal text, because the split
            // below cuts at every semicolon.
            out = out.replaceAll("[\\x00-\\x1F]", " "); // управляющие символы заменяются пробелами
            is.close();
            Log.i("SQL",out);
        } catch (IOException e) {
            out = "";
        }


        // создание всех таблиц
        for (String sql : out.split(";")) {
            Log.i("SQL",sql);
            // Skips the blank piece after the last semicolon and any empty piece between two
            // semicolons.
            if (!sql.trim().equalsIgnoreCase(""))
                db.execSQL(sql);
        }


    }
    
    /**
     * Copies the stream byte by byte into memory, then decodes it with the platform default
     * charset.
     */
    private String convertStreamToString(InputStream is) throws IOException {
    	ByteArrayOutputStream baos= new ByteArrayOutputStream();
    	
    	int i=is.read();
    	while(i != -1) {
    		baos.write(i);
    		i = is.read();
    	}
    	return baos.toString();
    }
    

    /**
     * Empty, so raising the version passed to the constructor leaves an existing schema unchanged.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {}


}
