/*
 * Shows documents from the money table for a date range, newest first, with an optional text
 * filter, and opens DocPay to create, edit or view them. onCreate wires the views, sets the range
 * from the first day of the current month to the first day of the next, opens the database and
 * builds the list. Each search edit, date pick, confirmed delete or return from the editor
 * rebuilds the cursor and adapter through loadListDoc. Menu and click handlers read the row id
 * from the shared cursor at a stored or clicked position.
 */
package ru.dorvevio.bank;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class ListPay extends AppCompatActivity {
    // * Работа с SQLite DB */
    private DBHelper MyDBHelper;
    private SQLiteDatabase MyDB;
    private Button butAdd;
    private Button butBeginDat;
    private Button butEndDat;
    /**
     * Device-locale medium style, used only for display on the date buttons and in list rows.
     */
    private DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Text form of the docdate column: it is used both to build query bounds and to parse stored
     * dates, and because yyyy-MM-dd text sorts in date order, the >= and < comparisons in
     * getListDoc work on strings.
     */
    private SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The shown period: the query treats beginDat as inclusive and endDat as exclusive, and the
     * date pickers change both in place.
     */
    private Calendar beginDat = Calendar.getInstance();
    private Calendar endDat = Calendar.getInstance();
    private ComMod comMod = new ComMod();

    /**
     * Коды запросов к DocPay
     **/
    final int REQUEST_CODE_EDIT = 1;
    /**
     * Only REQUEST_CODE_EDIT makes onActivityResult reload the list, so a return from the viewing
     * mode leaves the list as it was.
     */
    final int REQUEST_CODE_VIDEO = 2;

    final int REQUEST_CODE_HELP = 20;
    /**
     * Id of the document waiting for delete confirmation: runDel(Long, Calendar) sets it and the
     * dialog's delete button reads it through runDel(Long).
     */
    private Long delID = 0L;
    // список документов
    private ListView listDoc;
    // Фрагмент поиска
    private EditText edFind;
    // адаптер
    private SimpleCursorAdapter adpListDoc;
    // Контекстное меню
    private Integer selPosListDoc;
    // курсор
    private Cursor curListDoc;
    /**
     * Requeries after every change to the search field, so each keystroke rebuilds the cursor and
     * adapter.
     */
    private TextWatcher myTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            loadListDoc();
        }
    };

    /*
     * Обработчики
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.list_doc_menu, menu);
        // Keeps the adapter position of the long-pressed row, since onContextItemSelected gets
        // only the menu item and must move the cursor there itself.
        selPosListDoc = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Long curID;
        switch (item.getItemId()) {
            case R.id.doc_new:
                // Passes -1 as the id, the same value the Add button sends.
                runEdit(-1L);
                return true;
            case R.id.doc_edit:
                // The shared cursor must be positioned on the stored row before the id column is
                // read.
                curListDoc.moveToPosition(selPosListDoc);
                curID = curListDoc.getLong(curListDoc.getColumnIndex(MyDBHelper.COL_ID));
                if (curID != null) {
                    runEdit(curID);
                }
                return true;
            // Same editor as doc_edit, but runVideo sends modeInd 1 and a request code that does
            // not trigger a reload.
            case R.id.doc_video:
                curListDoc.moveToPosition(selPosListDoc);
                curID = curListDoc.getLong(curListDoc.getColumnIndex(MyDBHelper.COL_ID));
                if (curID != null) {
                    runVideo(curID);
                }
                return true;
            case R.id.doc_del:

                curListDoc.moveToPosition(selPosListDoc);
                curID = curListDoc.getLong(curListDoc.getColumnIndex(MyDBHelper.COL_ID));

                // The document's date feeds the age shown in the delete prompt.
                Calendar delDocDat = Calendar.getInstance();
                try {

                    delDocDat.setTime(dbDF.parse(curListDoc.getString(curListDoc.getColumnIndex(MyDBHelper.COL_DOCDATE))));
                } catch (ParseException e) {
                    // An unparsable date falls back to the current time; runDel then gets a
                    // negative day count (today's midnight minus now) and shows no age line.
                    delDocDat.setTime(Calendar.getInstance().getTime());
                }
                if (curID != null) {
                    runDel(curID, delDocDat);
                }
                return true;
        }
        // Any other item id goes to the default handling.
        return super.onContextItemSelected(item);

    }



    /**
     * Fills the three row views by reading cursor columns by name, so the column index the adapter
     * passes is not used. Returning false for any other view leaves binding to
     * SimpleCursorAdapter.
     */
    private class InfoBinder implements SimpleCursorAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View v, Cursor c, int indCol) {

            // дата документа и сумма
            if (v.getId() == R.id.textName) {
                Calendar nDate = Calendar.getInstance();
                try {
                    nDate.setTime(dbDF.parse(
                            c.getString(c.getColumnIndex(MyDBHelper.COL_DOCDATE))
                    ));
                } catch (Exception e) {
                    // Any exception while parsing falls back to the current time, so the row still
                    // shows a date.
                    nDate.setTime(Calendar.getInstance().getTime());
                }
                Double sum_m = c.getDouble(c.getColumnIndex(MyDBHelper.COL_SUM_M));

                // Amount formatted by ComMod.fSum, shown after the date and four spaces.
                String result = "    " + ComMod.fSum.format(sum_m);
                ((TextView) v).setText(localDF.format(nDate.getTime()) + " " + result);
                return true;
            }
            if (v.getId() == R.id.textInfo) {

                // These names are the aliases of the subqueries in getListDoc; renaming one there
                // breaks this lookup.
                String nk_i = c.getString(c.getColumnIndex("name_klient_i"));
                String nk_p = c.getString(c.getColumnIndex("name_klient_p"));

                ((TextView) v).setText(nk_i + " " + "\u279E" + " " + nk_p);
                return true;
            }

            // Free-text note column, shown as stored.
            if (v.getId() == R.id.textPrim) {
                String prim = c.getString(c.getColumnIndex(MyDBHelper.COL_PRIM));
                ((TextView) v).setText(prim);
                return true;
            }
            return false;
        }
    }

    /**
     * Click на список - переходим к редактированию
     **/
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        // Opens the editor for the tapped row by moving the shared cursor to the position and
        // reading its id column, not the adapter's id argument.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Long selID;
            curListDoc.moveToPosition(position);
            selID = curListDoc.getLong(curListDoc.getColumnIndex(MyDBHelper.COL_ID));
            if (selID != null) {
                runEdit(selID);
            }
        }
    };
    /**
     * New-document button: same -1 id as the context menu's new item.
     */
    private View.OnClickListener listAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runEdit(-1L);
        }

    };
    /**
     * The dialog opens at the current start date; on confirmation only year, month and day change,
     * so the midnight time set in onCreate stays. The button text is then updated and the list
     * reloaded.
     */
    private void showBeginDD() {

        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                /*перестраиваем список с учетом новых дат*/
                butBeginDat.setText(localDF.format(beginDat.getTime()));
                loadListDoc();
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(
                this,
                myCallBack,
                beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab11));
        dpd.show();
    }

    /**
     * Same flow for the end date, which is exclusive: choosing the 15th shows documents dated up
     * to the 14th.
     */
    private void showEndDD() {

        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        /*перестраиваем список с учетом новых дат*/
                butEndDat.setText(localDF.format(endDat.getTime()));
                loadListDoc();
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(
                this,
                myCallBack,
                endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab12));
        dpd.show();
    }

    private View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };
    private View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };

    /**
     * Вызывается при создании активности, в основном заполнение списка и
     * присвоение адаптера. Подготовка DB
     ***/
    @Override
    public void onCreate(Bundle b) {
        // Всегда вызываем в начале
        super.onCreate(b);
        // подключаем разметку
        setContentView(R.layout.list_pay);

        // The layout must supply these ids; each view is found before its listener is attached.
        listDoc = findViewById(R.id.listD);
        // установка поиска
        edFind = findViewById(R.id.edFind);
        butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);

        // наш список будет создавать контекстное меню
        registerForContextMenu(listDoc);

        // на его нажатия
        listDoc.setOnItemClickListener(myItemClickListener);
        // изменения поиска
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);

        // заполним даты: с начала текущего месяца до начала следующего

        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        // Zeroing the time makes the formatted bound a whole day; on the 17th the range becomes
        // the 1st of this month to the 1st of the next.
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);

        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        // Calendar.add rolls the year over, so in December the end becomes the 1st of January.
        endDat.add(Calendar.MONTH, 1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        //create or open database
        MyDBHelper = new DBHelper(this, comMod.getVerDB());
        // The database is opened only after the dates and views are ready, because loadListDoc
        // reads MyDB, beginDat, endDat and edFind.
        MyDB = MyDBHelper.getReadableDatabase();
        // Пересоздаем список
        loadListDoc();
        // Focus goes to the list rather than the search field.
        listDoc.requestFocus();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Closes the helper and the database it opened when the activity goes away.
        MyDBHelper.close();
        super.onDestroy();
    }

    /**
     * Обрабатывает результат запроса
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is rebuilt whatever the resultCode, so both saving and cancelling in the editor
        // requery.
        if (requestCode == REQUEST_CODE_EDIT) {
            // получаем новый курсор
            loadListDoc();
        } else
            super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Closes the previous cursor before replacing it, then builds a fresh adapter on each call
     * instead of swapping the cursor. InfoBinder draws all three target views itself.
     */
    private void loadListDoc() {
        // получаем курсор
        if (curListDoc != null) curListDoc.close();
        // When MyDB is not open, getListDoc returns null and the adapter gets no rows.
        curListDoc = getListDoc();
        String[] from = new String[]{"z." + MyDBHelper.COL_ID, "z." + MyDBHelper.COL_DOCDATE,
                "z." + MyDBHelper.COL_PRIM, "name_klient_i"
        };

        // создаем адаптер и настраиваем список

        adpListDoc = new SimpleCursorAdapter(this, R.layout.doc_row,
                curListDoc, from,
                new int[]{R.id.textName, R.id.textInfo, R.id.textPrim});
        // своё отображение полей строки
        adpListDoc.setViewBinder(new InfoBinder());
        // присвоим адаптер списку
        listDoc.setAdapter(adpListDoc);

    }

    /**
     * Queries money (alias z) for the period, pulling each side's name and upname from klients
     * through correlated subqueries. Rows are ordered by date descending, then id descending, so
     * the newest document comes first and same-day documents show the highest id first.
     */
    private Cursor getListDoc() {
        // делаем запрос документов из таблицы money за выбранный период,
        //получаем Cursor
        Cursor cAll=null;
        // The upname aliases are not displayed; the search filter compares against them.
        String[] allinf = {"z.[_id]", "z.[id]",
                "z.[docdate]", "z.[id_klient_i]",
                "z.[id_klient_p]",
                "z.[prim]", "z.[sum_m]",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS name_klient_i",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_i] GROUP BY k.[id]) AS upname_klient_i",
                "(SELECT k.[name] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS name_klient_p",
                "(SELECT k.[upname] FROM klients k WHERE k.[id] = z.[id_klient_p] GROUP BY k.[id]) AS upname_klient_p"
        };
        String orderAll = "z.[docdate] DESC, z.[id] DESC";

// получаем текущую строку в редакторе
        String strvFindInInfo = edFind.getText().toString().trim().toUpperCase();
        /* если строка не пуста */
        if (strvFindInInfo != null && !strvFindInInfo.equalsIgnoreCase("")) {
            /* определяем строку поиска */
            String fltFind = "((z.[docdate] LIKE ?)OR(upname_klient_i LIKE ?)OR(upname_klient_p LIKE ?)OR(z.[prim] LIKE ?))";
            // With search text, rows must fall in the range and match any of four LIKE patterns.
            // The six arguments follow the placeholders in order: typing ab gives the two date
            // bounds, then %AB% four times. Matching docdate as text also lets part of a
            // yyyy-MM-dd date find rows.
            String fltBW = "(z.[docdate] >= ?)AND(z.[docdate] < ?)AND" + fltFind;
            String[] argsBW = new String[]{ dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime()),"%" + strvFindInInfo + "%", "%" + strvFindInInfo + "%","%" + strvFindInInfo + "%","%" + strvFindInInfo + "%"};
            // A closed database leaves cAll null.
            if (MyDB.isOpen())
                cAll = MyDB.query("money z ", allinf, fltBW, argsBW, null, null, orderAll);

        } else {
            // объединяем в запрос
            if (MyDB.isOpen()) {
                // With empty search text, only the date range filters.
                String fltBW = "(z.[docdate] >= ?)AND(z.[docdate] < ?)";
                String[] argsBW = new String[]{ dbDF.format(beginDat.getTime()), dbDF.format(endDat.getTime())};
                cAll = MyDB.query("money z ", allinf, fltBW,argsBW, null, null, orderAll);
            }
        }
        return cAll;
    }

    /**
     * Counts whole days from the document date to today's midnight and adds an age line to the
     * prompt only when that count is above 1. The dialog cannot be dismissed with Back, so the
     * user must choose a button.
     */
    private void runDel(Long selID, Calendar DelDocDat) {
        Calendar curDat=Calendar.getInstance();
        /* определяем текущую дату без учета времени*/
        curDat.set(Calendar.HOUR_OF_DAY, 0);
        curDat.set(Calendar.MINUTE, 0);
        curDat.set(Calendar.SECOND, 0);
        curDat.set(Calendar.MILLISECOND, 0);

        Long days=0L;
        // Kept in a field so the dialog callback, which runs later, knows which row to delete.
        delID = selID;

         // Integer division truncates: a document dated three days ago at midnight gives 259200000
         // / 86400000 = 3, while one dated yesterday gives 1 and no age line.
         days=( curDat.getTimeInMillis() - DelDocDat.getTimeInMillis())/86400000;//86400000 msec in 1 day
        String days_str="";
        if (days>1L)
            days_str="\n"+getString(R.string.stMes15)+" "+days.toString()+" "+getString(R.string.stMes14);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        // заголовок
        adb.setTitle(getString(R.string.stLab15));
        // - сообщение        - кнопки Удалить - Закрыть
        adb.setMessage(getString(R.string.stMes12) + days_str+"\n"+ getString(R.string.stMes09));
        // - не закрывается по кнопке Back -

        adb.setCancelable(false);
        // кнопка Удалить
        adb.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
            // Deletes the row held in delID and reloads the list.
            public void onClick(DialogInterface dialog, int id) {
                // Удалить строку и перечитать курсор
                runDel(delID);
                dialog.cancel();
            }
        });
        // кнопка Закрыть
        adb.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
            // Closes without deleting.
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        adb.show();
    }

    /**
     * Opens DocPay in mode 0 with the id; the edit request code makes the return reload the list.
     */
    private void runEdit(Long selID) {
        Intent intent = new Intent().setClass(this, DocPay.class);
        intent.putExtra("SelID", selID);
        intent.putExtra("modeInd", 0L);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    /**
     * Opens DocPay in mode 1; the request code here does not reload the list on return.
     */
    private void runVideo(Long selID) {
        Intent intent = new Intent().setClass(this, DocPay.class);
        intent.putExtra("SelID", selID);
        intent.putExtra("modeInd", 1L);
        startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }

    /**
     * Binds delID to the query, not the selID parameter; the only shown caller passes delID, so
     * they agree. After deleting, the list is reloaded.
     */
    private void runDel(Long selID) {
        // пробуем удалить строку
        String sql = "(" + MyDBHelper.COL_ID + " = ?)";
        String[] del = new String[]{delID.toString()};

        MyDB.delete("money", sql, del);
        loadListDoc();
    }
}
