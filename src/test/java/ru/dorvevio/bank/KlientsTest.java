/*
 * Drives the client list through add, type filter, search, edit and delete, checking the rows
 * shown and, at the end, the database row itself.
 */
package ru.dorvevio.bank;

import static org.junit.Assert.assertEquals;
import static ru.dorvevio.bank.Ui.*;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KlientsTest {

    /**
     * The result is handed back so Klients can refresh before its rows are read.
     */
    private static void add(Klients kl, String name, String prim) {
        EditKl edit = click(kl, R.id.butAdd, EditKl.class);
        type(edit, R.id.editNameKl, name);
        type(edit, R.id.editPrimKl, prim);
        edit.findViewById(R.id.butSave).performClick();
        back(kl, edit);
    }

    @Test
    public void clientsAreAddedEditedFilteredAndDeleted() {
        Klients kl = click(main(), R.id.butListKl, Klients.class);
        ListView list = kl.findViewById(R.id.listKlients);
        add(kl, "Зарплата", "основная");
        add(kl, "Аренда", "");
        // Rows come out in alphabetical order, Аренда before Зарплата, whatever order they were
        // added in.
        assertEquals(Arrays.asList("Аренда", "Зарплата"), rows(list, R.id.textName));
        assertEquals("основная", rows(list, R.id.textInfo).get(1));

        ((Spinner) kl.findViewById(R.id.spinType)).setSelection(2);
        // Spinner position 2 is a type neither client has. A client added while it is selected
        // takes that type, since Еда shows here but not later under position 0.
        assertEquals(Collections.emptyList(), rows(list, R.id.textName));
        add(kl, "Еда", "");
        assertEquals(Arrays.asList("Еда"), rows(list, R.id.textName));
        ((Spinner) kl.findViewById(R.id.spinType)).setSelection(0);

        // The lowercase query still matches the capitalised name.
        type(kl, R.id.edFind, "зар");
        assertEquals(Arrays.asList("Зарплата"), rows(list, R.id.textName));
        tap(list, 0);
        EditKl edit = open(kl, EditKl.class);
        assertEquals("основная", text(edit, R.id.editPrimKl));
        type(edit, R.id.editNameKl, "Зарплата Иванова");
        edit.findViewById(R.id.butSave).performClick();
        back(kl, edit);
        assertEquals(Arrays.asList("Зарплата Иванова"), rows(list, R.id.textName));

        menu(list, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion keeps the row in klients with flag_del set to 1, as checked below, yet it drops
        // out of the list even once the search is cleared.
        assertEquals(Collections.emptyList(), rows(list, R.id.textName));
        type(kl, R.id.edFind, "");
        assertEquals(Arrays.asList("Аренда"), rows(list, R.id.textName));
        Cursor c = db().rawQuery("SELECT flag_del FROM klients WHERE name = ?", new String[]{"Зарплата Иванова"});
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
    }
}
