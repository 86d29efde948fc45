/*
 * Edits one row of the klients table, or creates a new one, through a form with a name field and a
 * note field. onCreate opens a writable database through DBHelper, reads the row id and account
 * type from the launching intent, and fills the fields via loadKl. Save writes the fields back via
 * saveKl and returns RESULT_OK, while Cancel returns RESULT_CANCELED without writing. The helper
 * is closed in onDestroy.
 */
package ru.dorvevio.bank;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class EditKl extends AppCompatActivity {
	private EditText edName;
	private EditText edPrim;
	private Button butSave;
	private Button butCancel;
	private ComMod comMod = new ComMod();
	/**
	 * A value of -1 means there is no existing row, so saveKl inserts instead of updating.
	 */
	private Integer selID = -1;
	/**
	 * Used only on insert, as the new row's type_kl; an update leaves the stored type unchanged.
	 */
	private Integer accountType = 1;
	private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;  
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_kl);
		
		edName = findViewById(R.id.editNameKl);
		edPrim = findViewById(R.id.editPrimKl);
		butCancel = findViewById(R.id.labFind);
		butSave = findViewById(R.id.butSave);

		butSave.setOnClickListener(listSave);
		butCancel.setOnClickListener(listCancel);
		
	  	MyDBHelper = new DBHelper(this, comMod.getVerDB());
	    MyDB = MyDBHelper.getWritableDatabase();
	    
	    Intent intSt = this.getIntent();
	    selID = intSt.getIntExtra("SelID", -1);
	    accountType = intSt.getIntExtra("accountType", 1);
	    
        // Must run after the intent extras are read, because the query filters on selID.
        loadKl();
	    
	    edName.requestFocus();
	}

	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}

    private View.OnClickListener listSave = new View.OnClickListener() {
    	public void onClick(View v) {
    		saveKl();
    		Intent intent = new Intent();
    		setResult(RESULT_OK, intent);
    		finish();
    	}
    };

    private View.OnClickListener listCancel = new View.OnClickListener() {
    	public void onClick(View v) {
    		Intent intent = new Intent();
    		setResult(RESULT_CANCELED, intent);
    		finish();
    	}
    };

	  private void loadKl() {
  		String selection = "(" + MyDBHelper.COL_ID + " = ?)";
  		String[] selectionArgs = { selID.toString() };
  		Cursor c = MyDB.query("klients", null, selection, selectionArgs, null, null, null);
  		if(c.moveToFirst()) { 			
			edName.setText(c.getString(c.getColumnIndex("name")));
			edPrim.setText(c.getString(c.getColumnIndex("prim")));
  		} else {
			edName.setText("");
			edPrim.setText("");  			
  		}
  		c.close();
	  }

	  private void saveKl() {
		  ContentValues cv = new ContentValues();
		  
		  cv.put("name", edName.getText().toString());
		  // Upper-cased copy of the name, which Klients uses both to match its upper-cased search
		  // text with LIKE and to sort the list.
		  cv.put("upname", edName.getText().toString().toUpperCase());
		  cv.put("prim", edPrim.getText().toString());
		  
		  // Comparing an Integer with an int unboxes it, so this compares values, not references.
		  if(selID != -1) {
		  	String selection = "(" + MyDBHelper.COL_ID + " = ?)";
		  	String[] selectionArgs = { selID.toString() };		  	
		  	MyDB.update("klients", cv, selection, selectionArgs);
		  } else {
		  	cv.put("type_kl", accountType);
		  	MyDB.insert("klients", null, cv);
		  }
	  } 
}
