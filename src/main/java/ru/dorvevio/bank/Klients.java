/*
 * Lists clients of one account type from the klients table, filtered by a search field, and lets
 * the user pick, edit, add or delete one. Each change of the search text or the type spinner calls
 * loadKlients, which closes the old cursor, queries again through getKlients and rebuilds the
 * adapter. The context menu and item clicks all read the chosen row from that shared cursor,
 * curKl. Adding and editing open EditKl for a result, and a RESULT_OK reply reloads the list.
 * Picking a client returns its id, name and type to the caller.
 */
package ru.dorvevio.bank;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public final class Klients extends AppCompatActivity {
	private ListView listKl;
	private EditText edFind;
	private Button butAdd;
	private SimpleCursorAdapter adpKl;
	private Cursor curKl;
	/**
	 * Set when the context menu opens and read back in onContextItemSelected to move curKl to the
	 * same row.
	 */
	private Integer selPosKl;
	private Spinner spinType;
    /**
     * Taken from the intent: 2 makes a plain tap open the editor, and any other value makes a tap
     * return the client to the caller.
     */
    private Integer defAction = 1;
    private ComMod comMod = new ComMod();
    /**
     * Holds the id between runDel and the dialog's positive button, because that listener runs
     * later.
     */
    private Integer delID = 0;
    private Integer accountType = 1;

    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;    
    final int REQUEST_CODE_EDIT = 1;

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater mInf = getMenuInflater();
		mInf.inflate(R.menu.kl_menu, menu);
		AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) menuInfo;
		// menuInfo is an AdapterContextMenuInfo because the menu is registered on the ListView in
		// onCreate.
		selPosKl = acmi.position;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Integer ID = 0;
		switch(item.getItemId()) {
		case R.id.kl_info:
		  curKl.moveToPosition(selPosKl);
		  ID = curKl.getInt(curKl.getColumnIndex("id"));
		  if(ID != null) { runEdit(ID);	}
		  return true;
		case R.id.kl_select:
		  curKl.moveToPosition(selPosKl);
		  Long kCode = curKl.getLong(curKl.getColumnIndex("id"));
		  Integer kGroup = curKl.getInt(curKl.getColumnIndex("type_kl"));		
		  String kName = curKl.getString(curKl.getColumnIndex("name"));
		  Intent intent = new Intent();
		  // These are the same extras a plain tap sends in selection mode: the id as a long, the
		  // name, and type_kl as an int.
		  intent.putExtra("selKlCode", kCode);
		  intent.putExtra("selKlName", kName);
		  intent.putExtra("selKlGroup", kGroup);
		  setResult(RESULT_OK, intent);
		  finish();
		  return true;
		case R.id.kl_del:
		  curKl.moveToPosition(selPosKl);
		  ID = curKl.getInt(curKl.getColumnIndex("id"));
		  if(ID != null) { runDel(ID); }
		  return true;
		default:
		  return super.onContextItemSelected(item); 
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.klients);
		
		listKl = findViewById(R.id.listKlients);
		edFind = findViewById(R.id.edFind);
		butAdd = findViewById(R.id.butAdd);
		spinType = findViewById(R.id.spinType);

	    registerForContextMenu(listKl);

		listKl.setOnItemClickListener(myItemClickListener);
		edFind.addTextChangedListener(myTextWatcher);
		butAdd.setOnClickListener(listAdd);

	  	MyDBHelper = new DBHelper(this, comMod.getVerDB());
	    MyDB = MyDBHelper.getReadableDatabase();
	    
		Intent intent = getIntent();
		accountType = intent.getIntExtra("accountType", 1);
		defAction = intent.getIntExtra("defAction", 1);
		Boolean flagAll = intent.getBooleanExtra("flagAll",true);	    
	    // The spinner position is accountType minus one, so type 1 is item 0. When flagAll is
	    // false, the spinner is locked to that type.
	    spinType.setSelection(accountType-1);
	    spinType.setEnabled(flagAll);

	    loadKlients();
	    
	    listKl.requestFocus();

	    spinType.setOnItemSelectedListener(itemSelectedListener);
	}

    @Override
   	protected void onResume() {
    	super.onResume();
	}

	@Override
	protected void onDestroy() {
		MyDBHelper.close();
		super.onDestroy();
	}

    //Обработчик выбора типа клиентов в списке
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> av, View itemSelected, int selectedItemPosition, long selectedId) {
        	// This reverses the mapping in onCreate, so item 2 selects type 3, and then the list
        	// is queried again.
        	accountType = selectedItemPosition+1;
        	loadKlients();
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };

    //Обновим курсор с клиентами после добавления/редактирования клиента(ов)
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		// Any RESULT_OK reloads the list, whatever the request code. EditKl returns RESULT_OK only
		// after saving.
		if(resCode == RESULT_OK) {
			loadKlients();
		}
	}

    //Обработчик добавления нового клиента
	private View.OnClickListener listAdd = new View.OnClickListener() {
		public void onClick(View v) {
			// Passing -1 makes EditKl insert a new row of the current accountType.
			runEdit(-1);
		}
	};

	    //Обработчик фильтра строки поиска 
		private TextWatcher myTextWatcher = new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				loadKlients();
			}			
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}			
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
		};

		//Обработчик действий с строкой списка клиентов
		AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	Intent intent = new Intent();
				if(defAction == 2) {
					curKl.moveToPosition(position);
					Integer ID = curKl.getInt(curKl.getColumnIndex("id"));
					if(ID != null) {
						runEdit(ID);
					}
				} else {
					curKl.moveToPosition(position);
					Long kCode = curKl.getLong(curKl.getColumnIndex("id"));
					Integer kGroup = curKl.getInt(curKl.getColumnIndex("type_kl"));		
					String kName = curKl.getString(curKl.getColumnIndex("name"));
					intent.putExtra("selKlCode", kCode);
					intent.putExtra("selKlName", kName);
					intent.putExtra("selKlGroup", kGroup);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
	};

	private void loadKlients() {
		// The previous cursor is closed before it is replaced, because a new adapter is built
		// around the new cursor.
		if (curKl != null) curKl.close();
		curKl = getKlients();
	    String[] fif = new String[] { "name", "prim" };
	    int[] vid = new int[] { R.id.textName, R.id.textInfo };
	    adpKl = new SimpleCursorAdapter(this, R.layout.klient_row, curKl, fif, vid);
	    listKl.setAdapter(adpKl);	
	}

	private Cursor getKlients() {
		Cursor cKl;
		// The text is trimmed and upper-cased so it matches the upname column, which EditKl stores
		// upper-cased. An empty search gives the pattern "%%", which matches every row whose
		// upname is not null.
		String sF = edFind.getText().toString().trim().toUpperCase();	
	    if(sF != null) {
	    	String[] arg_NAME = { "%" + sF + "%", accountType.toString() };
	 
	    	if (MyDB.isOpen()) {
	    		// Returns only rows that are not soft-deleted (flag_del = 0) and are of the
	    		// current type, sorted by upname using the device locale's collation.
	    		cKl = MyDB.query("klients",null,"(upname LIKE ?)AND(flag_del = 0)AND(type_kl = ?)",
					arg_NAME, null, null, "upname COLLATE LOCALIZED ASC");
	    	} else {
	    		// When the database is closed, the cursor is null and the adapter shows no rows.
	    		cKl = null;	    		
	    	}	
	    } else {
	    	if (MyDB.isOpen()) {
		    	String[] arg_All = { accountType.toString() };
	    		cKl = MyDB.query("klients",null,"(flag_del = 0)AND(type_kl = ?)",
						arg_All, null, null, "upname COLLATE LOCALIZED ASC");
	    	} else { 
	    		cKl = null;
	    	}
	    }
		return cKl;
	}

	private void runEdit(Integer selID) {
		Intent intS = new Intent().setClass(this, EditKl.class);  	
		intS.putExtra("SelID",selID);
		intS.putExtra("accountType",accountType);	       			 
      	// onActivityResult does not check this request code.
      	startActivityForResult(intS, REQUEST_CODE_EDIT);      
	}

	  private void runDel(Integer dID) {
			delID = dID;		
		    AlertDialog.Builder adBl = new AlertDialog.Builder(this);
		    adBl.setTitle(getString(R.string.stLab09));
		    adBl.setMessage(getString(R.string.stMes08) + "\n" + getString(R.string.stMes09));
		    adBl.setCancelable(false);
		        
		    adBl.setPositiveButton(getString(R.string.stMes10),
		    		new DialogInterface.OnClickListener() {
		    		    public void onClick(DialogInterface dialog, int id) {
		    		      if(MyDB.isOpen()){
		    		        String[] arg_A = { delID.toString() };
		    		        ContentValues cv = new ContentValues();
		    		        cv.put("flag_del", 1);
		    		        // Deleting only sets flag_del to 1, so the row stays in the table, but
		    		        // getKlients no longer returns it.
		    		        MyDB.update("klients",cv,"(id = ?)", arg_A);
		    		      }
		    		      // Runs even when the database was closed, so the list is refreshed in
		    		      // either case.
		    		      loadKlients();
		    	 	    dialog.cancel();
		    		    }
		    		});
		        adBl.setNegativeButton(getString(R.string.stMes11),
		    		new DialogInterface.OnClickListener() {
		    		    public void onClick(DialogInterface dialog, int id) {
		    		        dialog.cancel();
		    		    }
		    	});
		    adBl.show();  
	}
}
