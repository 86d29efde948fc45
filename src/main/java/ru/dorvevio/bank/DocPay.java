/*
 * Screen for viewing, creating or editing one row of the money table: a sum moved between two
 * klients, with a date and a note. onCreate reads the mode and row id from the intent, opens the
 * database and calls videoDoc, which loads the row with both klient names or fills in defaults
 * when no row matches. The klient buttons start Klients for a result that onActivityResult writes
 * back, and the date button opens a picker. Yes calls saveDoc, which inserts or updates the row
 * and closes the screen with RESULT_OK; No closes it with RESULT_CANCELED.
 */
package ru.dorvevio.bank;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DocPay extends AppCompatActivity {

    private SQLiteDatabase MyDB = null;
    private DBHelper MyDBHelper;
    /**
     * Used only for its accessors, which read shared static values.
     */
    private ComMod comMod = new ComMod();

    private Button
            butYes,
            butNo,
            butDocDat,
            but_kl_i,
            but_kl_p;

    private EditText
            editSum;

    private Calendar
            docD = Calendar.getInstance();

    private AutoCompleteTextView        //поле с автодополнением.
            editPrim;                   //данный объект является наследником обычного EditText, и поэтому методы для управления её текстом и содержимым идентичны.

    /**
     * Ids of the two klients on the document. saveDoc accepts only values above 1. For a new row,
     * videoDoc sets both to defKlCode, which is 0 when the caller passes none, so both klients
     * must then be picked.
     */
    private Long
            defKlCode = 1L,
            klient_i = 1L,
            klient_p = 1L;

    private String
            name_kl_i = "",
            name_kl_p = "",
            prim = "";

    private Double
            sumM = 0.0;

    /*
     *Адаптер получает данные из внешнего источника и конструирует на их основе отображаемое поведение.
     */
    private ArrayAdapter<String> mAutoCompleteAdapter;

    /**
     * selMode 1 opens the screen read-only. selID -1 marks a row not yet stored: videoDoc finds
     * nothing and saveDoc inserts. After the insert, selID holds the new row id, so a second save
     * updates that row.
     */
    private Long selMode = 1L, selID = -1L;
    private List<String> mList = new ArrayList<>();

    /**
     * videoDF formats the date shown on the button; dbDF is the text form stored in and read from
     * the table.
     */
    private SimpleDateFormat
            videoDF = new SimpleDateFormat("dd.MM.yyyy"),
            dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Request codes that tell onActivityResult which side a klient pick belongs to.
     */
    final int REQUEST_CODE_SEL_KL_I = 10;
    final int REQUEST_CODE_SEL_KL_P = 15;
    final int REQUEST_CODE_HELP = 20;

    private View.OnClickListener
            listYes = new View.OnClickListener() {
                // On a failed save the screen stays open so the input can be corrected. When the
                // klients are missing, saveDoc has already shown its own message and this one
                // follows it.
                public void onClick(View v) {
                    if (saveDoc()) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    } else
                        Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                }
            };

    private View.OnClickListener
            listNo = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            };

    private View.OnClickListener
            listDocDat = new View.OnClickListener() {
                public void onClick(View v) {
                    showDocDat();
                }
            };

    /**
     * Both pickers ask Klients for accountType 1; only the request code differs.
     */
    private View.OnClickListener
            list_kl_i = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent().setClass(DocPay.this, Klients.class);
                    // стартуем
                    intent.putExtra("accountType", 1);
                    startActivityForResult(intent, REQUEST_CODE_SEL_KL_I);
                }
            };
    private View.OnClickListener
            list_kl_p = new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent().setClass(DocPay.this, Klients.class);
                    // стартуем
                    intent.putExtra("accountType", 1);
                    startActivityForResult(intent, REQUEST_CODE_SEL_KL_P);
                }
            };


    public void onCreate(Bundle bd) {
        super.onCreate(bd);
        setContentView(R.layout.pay_doc);
        butYes = findViewById(R.id.butYes);
        butNo = findViewById(R.id.butNo);
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);

        but_kl_i = findViewById(R.id.but_kl_i);
        but_kl_p = findViewById(R.id.but_kl_p);

        butDocDat = findViewById(R.id.butDD);
        but_kl_i.setOnClickListener(list_kl_i);
        but_kl_p.setOnClickListener(list_kl_p);

        butDocDat.setOnClickListener(listDocDat);

        editSum = findViewById(R.id.editSum);
        editPrim = findViewById(R.id.editPrim);

        // The helper opens the file named by DBHelper.DB_NAME with the shared version number and
        // is closed in onDestroy.
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        MyDB = MyDBHelper.getWritableDatabase();

        Intent intent = getIntent();
        // modeInd 1 disables every control below; any other value enables editing and fills the
        // note suggestions.
        selMode = intent.getLongExtra("modeInd", 1L); // режим 1 - просмотр
        selID = intent.getLongExtra("SelID", -1L);
        // When the caller passes no selKlCode this is 0, which saveDoc rejects.
        defKlCode = intent.getLongExtra("selKlCode", 0L);
        if (selMode == 1) {
            butYes.setEnabled(false);
            but_kl_i.setEnabled(false);
            but_kl_p.setEnabled(false);
            butDocDat.setEnabled(false);
            editSum.setEnabled(false);
            editPrim.setEnabled(false);
        } else {

            loadMList();
            mAutoCompleteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mList);
            editPrim.setAdapter(mAutoCompleteAdapter);
        }

        // Runs in both modes to fill the controls from the row or from defaults.
        videoDoc();
    }

    @Override
    protected void onDestroy() {
        MyDBHelper.close();
        super.onDestroy();
    }

    private void loadMList() {
        mList.add("Первый");
        mList.add("Второй");
        mList.add("Третий");
    }

    public void videoDoc() {

        // Two correlated subqueries look up each klient's name in the klients table by id, so one
        // query returns the row with both names under the aliases read below.
        String[] colName = {
                "z.[_id]",
                "z.[" + MyDBHelper.COL_ID + "]",
                "z.[" + MyDBHelper.COL_DOCDATE + "]",
                "z.[" + MyDBHelper.COL_ID_KLIENT_I + "]",
                "z.[" + MyDBHelper.COL_ID_KLIENT_P + "]",
                "z.[" + MyDBHelper.COL_PRIM + "]",
                "z.[" + MyDBHelper.COL_SUM_M + "]",
                "(SELECT k."
                        + "["
                        + MyDBHelper.COL_NAME
                        + "]"
                        + " FROM "
                        + MyDBHelper.KLIENTS_TAB
                        + " k WHERE k."
                        + "["
                        + MyDBHelper.COL_ID
                        + "]"
                        + " = z."
                        + "["
                        + MyDBHelper.COL_ID_KLIENT_I
                        + "]"
                        + " GROUP BY k."
                        + "["
                        + MyDBHelper.COL_ID
                        + "]"
                        + ") AS name_klient_i",
                "(SELECT k."
                        + "["
                        + MyDBHelper.COL_NAME
                        + "]"
                        + " FROM "
                        + MyDBHelper.KLIENTS_TAB
                        + " k WHERE k."
                        + "["
                        + MyDBHelper.COL_ID
                        + "]"
                        + " = z."
                        + "["
                        + MyDBHelper.COL_ID_KLIENT_P
                        + "]"
                        + " GROUP BY k."
                        + "["
                        + MyDBHelper.COL_ID
                        + "]"
                        + ") AS name_klient_p"
        };

        String where = "(z."
                + "["
                + MyDBHelper.COL_ID
                + "]"
                + " = ?)";

        String[] selArg = {selID.toString()};

        // Looks up the money row whose id equals selID; with selID -1 the else branch below
        // supplies defaults.
        Cursor cr = MyDB.query(MyDBHelper.MONEY_TAB + " z ", colName, where, selArg, null, null, null);

        if (cr.moveToFirst()) {
            try {
                // The stored date is yyyy-MM-dd text, parsed with dbDF.
                docD.setTime(dbDF.parse(cr.getString(cr.getColumnIndex(MyDBHelper.COL_DOCDATE))));

            } catch (ParseException e) { // некорректная дата - берём текущую
                docD.setTime(Calendar.getInstance().getTime());
            }

            klient_i = cr.getLong(cr.getColumnIndex(MyDBHelper.COL_ID_KLIENT_I));
            klient_p = cr.getLong(cr.getColumnIndex(MyDBHelper.COL_ID_KLIENT_P));
            name_kl_i = cr.getString(cr.getColumnIndex("name_klient_i"));
            name_kl_p = cr.getString(cr.getColumnIndex("name_klient_p"));
            sumM = cr.getDouble(cr.getColumnIndex(MyDBHelper.COL_SUM_M));
            prim = cr.getString(cr.getColumnIndex(MyDBHelper.COL_PRIM));
        } else {
            docD.setTime(Calendar.getInstance().getTime());

            klient_i = defKlCode;
            klient_p = defKlCode;
            // A new document shows placeholder captions on the klient buttons until a klient is
            // picked.
            name_kl_i = getString(R.string.stLab41);
            name_kl_p = getString(R.string.stLab42);
            sumM = 0.0;
            prim = "";
        }
        cr.close();
        but_kl_i.setText(name_kl_i);
        but_kl_p.setText(name_kl_p);

        butDocDat.setText(videoDF.format(docD.getTime()));
        // A zero sum leaves the field empty instead of showing 0. Otherwise fInput shows at most
        // two decimals and the cursor moves to the end for editing.
        if (sumM.compareTo(0.0) == 0)
            editSum.setText("");
        else {
            editSum.setText(comMod.fInput.format(sumM));
            editSum.setSelection(editSum.getText().toString().length());
        }

        editPrim.setText(prim);

        videoDolg();
    }

    /**
     * Stores the current fields as a new row. SQLiteDatabase.insert returns the new row id, or -1
     * on error, and that value replaces selID.
     */
    private void addNewDoc() {
        ContentValues newData = new ContentValues();
        newData.put(MyDBHelper.COL_DOCDATE, dbDF.format(docD.getTime()));
        newData.put(MyDBHelper.COL_ID_KLIENT_I, klient_i.toString());
        newData.put(MyDBHelper.COL_ID_KLIENT_P, klient_p.toString());
        newData.put(MyDBHelper.COL_SUM_M, sumM);
        newData.put(MyDBHelper.COL_PRIM, prim);

        selID = MyDB.insert(MyDBHelper.MONEY_TAB, null, newData);
    }

    /**
     * Writes the same five columns over the row whose id is selID.
     */
    private void saveOldDoc() {
        ContentValues newData = new ContentValues();
        newData.put(MyDBHelper.COL_DOCDATE, dbDF.format(docD.getTime()));
        newData.put(MyDBHelper.COL_ID_KLIENT_I, klient_i.toString());
        newData.put(MyDBHelper.COL_ID_KLIENT_P, klient_p.toString());
        newData.put(MyDBHelper.COL_SUM_M, sumM);
        newData.put(MyDBHelper.COL_PRIM, prim);

        String where = "(" + MyDBHelper.COL_ID + " = ?)";
        String[] selArg = {selID.toString()};
        MyDB.update(MyDBHelper.MONEY_TAB, newData, where, selArg);
    }

    /**
     * Reads the note and the sum from the fields, then inserts or updates. Empty sum text becomes
     * 0, and a comma is turned into a dot first, so "12,5" parses as 12.5. Any parse or database
     * exception is caught and leaves the result false.
     */
    private Boolean saveDoc() {
        Boolean flagSave = false;

        // Both klients must have ids above 1; otherwise nothing is read or stored.
        if (klient_i > 1 && klient_p > 1) {

            prim = editPrim.getText().toString().trim();

            try {
                if (editSum.getText().toString().trim().equalsIgnoreCase(""))
                    sumM = 0.0;
                else
                    sumM = Double.parseDouble(editSum.getText().toString().replace(",", "."));


                if (selID == -1) {
                    addNewDoc();
                } else {
                    saveOldDoc();
                }

                flagSave = true;
            } catch (Exception e) {
            }
        } else Toast.makeText(this, getString(R.string.stMes27), Toast.LENGTH_LONG).show();

        return flagSave;
    }


    /**
     * Only RESULT_OK returns are used, so a cancelled pick keeps the previous klient. The picker
     * sends the chosen id in selKlCode and its name in selKlName; a missing id reads as 0.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEL_KL_I) {
                klient_i = data.getLongExtra("selKlCode", 0);
                name_kl_i = data.getStringExtra("selKlName");
                but_kl_i.setText(name_kl_i);
                videoDolg();
            }

            if (requestCode == REQUEST_CODE_SEL_KL_P) {
                klient_p = data.getLongExtra("selKlCode", 0);
                name_kl_p = data.getStringExtra("selKlName");
                but_kl_p.setText(name_kl_p);
                videoDolg();
            }
        }

    }


    private void videoDolg() {
    }

    /**
     * The picker opens on the current document date. Only year, month and day are replaced, and
     * DatePicker's zero-based month matches Calendar.MONTH.
     */
    private void showDocDat() {
        DatePickerDialog.OnDateSetListener dat = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                docD.set(Calendar.YEAR, year);
                docD.set(Calendar.MONTH, monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The button shows the new date at once; nothing is stored until saveDoc runs.
                butDocDat.setText(videoDF.format(docD.getTime()));
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(DocPay.this, dat, docD.get(Calendar.YEAR), docD.get(Calendar.MONTH),
                docD.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle("Дата документа");
        dpd.show();

    }

}
