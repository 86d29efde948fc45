/*
 * Exercises the payment list and payment form: creating a payment by choosing both clients through
 * the client list, and searching by client name or note. It also opens a payment read-only,
 * rejects incomplete or malformed input, and widens the period with the begin date before deleting
 * an older payment. Data goes straight into the database through Ui.client and Ui.pay.
 */
package ru.dorvevio.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dorvevio.bank.Ui.*;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ListPayTest {

    /** Picks a client of the given spinner position through Klients in select mode. */
    private static void pick(DocPay doc, int button, int typePosition) {
        // The spinner position picks the client type and the first row of that list is taken, so
        // each position used must hold at least one client.
        Klients kl = click(doc, button, Klients.class);
        ((Spinner) kl.findViewById(R.id.spinType)).setSelection(typePosition);
        tap(kl.findViewById(R.id.listKlients), 0);
        back(doc, kl);
    }

    private static void confirmDelete() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void paymentsAreAddedFoundViewedAndDeleted() {
        SQLiteDatabase db = db();
        client(db, "Зарплата", 1);
        client(db, "Карта", 2);
        ListPay pays = click(main(), R.id.butListMM, ListPay.class);
        ListView list = pays.findViewById(R.id.listD);

        DocPay doc = click(pays, R.id.butAdd, DocPay.class);
        // With one client per type, position 1 yields Карта, as the button text then shows.
        pick(doc, R.id.but_kl_i, 0);
        pick(doc, R.id.but_kl_p, 1);
        assertEquals("Карта", text(doc, R.id.but_kl_p));
        // A comma decimal is accepted and later shows as 1234.5 in the read-only form.
        type(doc, R.id.editSum, "1234,5");
        type(doc, R.id.editPrim, "аванс");
        doc.findViewById(R.id.butYes).performClick();
        back(pays, doc);
        assertEquals(Arrays.asList("Зарплата \u279E Карта"), rows(list, R.id.textInfo));
        assertEquals(Arrays.asList("аванс"), rows(list, R.id.textPrim));
        assertTrue(rows(list, R.id.textName).get(0).endsWith(money(1234.5)));

        // The search matches the client name and the note, and the lowercase карт still finds
        // Карта; a term in neither leaves no rows.
        type(pays, R.id.edFind, "карт");
        assertEquals(1, rows(list, R.id.textPrim).size());
        type(pays, R.id.edFind, "аванс");
        assertEquals(1, rows(list, R.id.textPrim).size());
        type(pays, R.id.edFind, "премия");
        assertEquals(0, rows(list, R.id.textPrim).size());
        type(pays, R.id.edFind, "");

        // Context menu item 2 opens the payment for viewing, with its save button and sum field
        // disabled; item 3 deletes it after confirmation.
        menu(list, 0, 2);
        DocPay view = open(pays, DocPay.class);
        assertEquals("1234.5", text(view, R.id.editSum));
        assertFalse(view.findViewById(R.id.butYes).isEnabled());
        assertFalse(view.findViewById(R.id.editSum).isEnabled());

        menu(list, 0, 3);
        confirmDelete();
        assertEquals(Collections.emptyList(), rows(list, R.id.textPrim));
    }

    @Test
    public void saveRefusesUnchosenClientsAndABadSum() {
        client(db(), "Зарплата", 1);
        DocPay doc = click(click(main(), R.id.butListMM, ListPay.class), R.id.butAdd, DocPay.class);
        // The sum is filled first, so the only gap on the first save is the but_kl_p client, which
        // draws stMes27 and keeps the form open.
        type(doc, R.id.editSum, "10");
        pick(doc, R.id.but_kl_i, 0);
        doc.findViewById(R.id.butYes).performClick();
        assertTrue(ShadowToast.showedToast(doc.getString(R.string.stMes27)));
        assertFalse(doc.isFinishing());

        // The same client on both sides passes that check; the malformed sum then draws stMes02
        // instead.
        pick(doc, R.id.but_kl_p, 0);
        type(doc, R.id.editSum, "1.2.3");
        // Clears the earlier stMes27 so showedToast sees only toasts from this save.
        ShadowToast.reset();
        doc.findViewById(R.id.butYes).performClick();
        assertFalse(ShadowToast.showedToast(doc.getString(R.string.stMes27)));
        assertEquals(doc.getString(R.string.stMes02), ShadowToast.getTextOfLatestToast());
        assertFalse(doc.isFinishing());
        assertEquals(0, db().rawQuery("SELECT id FROM money", null).getCount());
    }

    @Test
    public void theBeginDateWidensThePeriodAndDeleteTellsTheAge() {
        SQLiteDatabase db = db();
        long a = client(db, "Зарплата", 1), b = client(db, "Карта", 2);
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -1);
        old.set(Calendar.DAY_OF_MONTH, 1);
        // Dated the first of last month, the payment sits before the list's default start, so no
        // row shows until the begin date is moved back.
        pay(db, new java.text.SimpleDateFormat("yyyy-MM-dd").format(old.getTime()), a, b, 5);
        ListPay pays = click(main(), R.id.butListMM, ListPay.class);
        ListView list = pays.findViewById(R.id.listD);
        assertEquals(0, rows(list, R.id.textPrim).size());

        pays.findViewById(R.id.butBeginDat).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(old.get(Calendar.YEAR), old.get(Calendar.MONTH), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, rows(list, R.id.textPrim).size());

        menu(list, 0, 3);
        // Expected age in days from the payment date to today: paid on the first of a 30-day month
        // and deleted on the fifth of the next, it is 34.
        long days = java.time.LocalDate.now().toEpochDay()
                - java.time.LocalDate.of(old.get(Calendar.YEAR), old.get(Calendar.MONTH) + 1, 1).toEpochDay();
        String message = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(pays.getString(R.string.stMes15) + " " + days + " " + pays.getString(R.string.stMes14)));
        confirmDelete();
        assertEquals(0, rows(list, R.id.textPrim).size());
    }
}
