package ru.dorvevio.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Drives the screens as a user does, and writes test data through the app's DBHelper. */
final class Ui {
    private Ui() {
    }

    static SBBank main() {
        return Robolectric.buildActivity(SBBank.class).setup().get();
    }

    /** Clicks a view of {@code from} and opens the screen it started. */
    static <T extends Activity> T click(Activity from, int id, Class<T> next) {
        from.findViewById(id).performClick();
        return open(from, next);
    }

    static <T extends Activity> T open(Activity from, Class<T> next) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** Hands the result of a finished screen back to the one that started it. */
    static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The text of view {@code id} in each row of the list. */
    static List<String> rows(ListView list, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return rows;
    }

    static void tap(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
    }

    /** Long-presses a row and picks the context menu item at {@code index}. */
    static void menu(ListView list, int position, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
    }

    static SQLiteDatabase db() {
        return new DBHelper(RuntimeEnvironment.getApplication(), new ComMod().getVerDB()).getWritableDatabase();
    }

    static long client(SQLiteDatabase db, String name, int type) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("upname", name.toUpperCase());
        cv.put("type_kl", type);
        return db.insert("klients", null, cv);
    }

    static void pay(SQLiteDatabase db, String date, long from, long to, double sum) {
        ContentValues cv = new ContentValues();
        cv.put("docdate", date);
        cv.put("id_klient_i", from);
        cv.put("id_klient_p", to);
        cv.put("sum_m", sum);
        db.insert("money", null, cv);
    }

    /** A day of this month shifted by {@code months}: today, or another day of the same month. */
    static String day(int months, boolean today) {
        Calendar cal = Calendar.getInstance();
        if (!today)
            cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) == 1 ? cal.getActualMaximum(Calendar.DAY_OF_MONTH) : 1);
        cal.add(Calendar.MONTH, months);
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    static String money(double sum) {
        return ComMod.fSum.format(sum);
    }
}
