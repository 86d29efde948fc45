/*
 * Covers the main screen: its five totals from raw payments, when the banner and activation button
 * show, backup and restore through the service dialog, the storage check for external backup, and
 * the About and help screens. Backups are made and restored through the real screens, so the
 * totals after a restore show what each copy held.
 */
package ru.dorvevio.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.bank.Ui.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SBBankTest {

    @Test
    public void mainScreenTotalsEveryTypeFromPayments() {
        SQLiteDatabase db = db();
        long salary = client(db, "Salary", 1), card = client(db, "Card", 2), food = client(db, "Food", 3);
        long debtor = client(db, "Debtor", 4), bank = client(db, "Bank", 5);
        pay(db, day(0, true), salary, card, 1000);
        pay(db, day(0, false), salary, card, 500);
        pay(db, day(-1, true), salary, card, 70);
        pay(db, day(0, true), card, food, 300);
        pay(db, day(0, false), food, card, 20);
        pay(db, day(-1, false), card, food, 9);
        pay(db, day(-1, true), card, debtor, 150);
        pay(db, day(0, true), bank, card, 400);
        pay(db, day(0, true), card, bank, 100);

        SBBank main = main();
        // The income button reads month / today: 1000 today plus 500 on another day of this month
        // makes 1500, and today alone is 1000; last month's 70 is left out.
        assertEquals(money(1500) + " / " + money(1000), text(main, R.id.butInfoPlus));
        // Expenses work the same way: 300 to Food less 20 back is 280 for the month, and only the
        // 300 falls on today.
        assertEquals(money(280) + " / " + money(300), text(main, R.id.butInfoMinus));
        // The balance takes every date: all 1570 from Salary, less Food's net 289 including last
        // month's 9, less 150 to the debtor, plus 400 and minus 100 with the bank, giving 1431.
        assertEquals(money(1570 - 289 - 150 + 400 - 100), text(main, R.id.butInfoOst));
        assertEquals(money(150), text(main, R.id.butInfoDebt));
        // The creditor total is 400 borrowed less 100 repaid.
        assertEquals(money(300), text(main, R.id.butInfoCred));
    }

    @Test
    public void bannerShowsPastTheDemoUntilActivated() {
        SBBank fresh = main();
        assertEquals(View.GONE, fresh.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.butActivProg).getVisibility());

        // An install time eight days back is past the demo, so a newly built main screen shows the
        // banner.
        fresh.getSharedPreferences("options", Context.MODE_PRIVATE).edit()
                .putLong("initdat", System.currentTimeMillis() - 8 * 86400000L).commit();
        assertEquals(View.VISIBLE, main().findViewById(R.id.adView).getVisibility());

        // An orgid of x counts as activated, and both the banner and the activation button hide.
        fresh.getSharedPreferences("options", Context.MODE_PRIVATE).edit().putString("orgid", "x").commit();
        SBBank paid = main();
        assertEquals(View.GONE, paid.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, paid.findViewById(R.id.butActivProg).getVisibility());
    }

    private static void service(SBBank main, int item) {
        main.findViewById(R.id.butServ).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the dialog row at index item, then runs the looper so the chosen action finishes
        // before any toast is read.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void restore(int item, String file) {
        SBBank main = main();
        service(main, item);
        ListBackUp list = open(main, ListBackUp.class);
        List<String> files = rows(list.findViewById(R.id.listFiles), R.id.textNameFile);
        tap(list.findViewById(R.id.listFiles), files.indexOf(file));
        back(main, list);
        assertEquals(main.getString(R.string.stMes19), ShadowToast.getTextOfLatestToast());
        // A successful restore toasts stMes19 and finishes the main screen, so each later check
        // builds a new one with main().
        assertTrue(main.isFinishing());
    }

    @Test
    public void backUpAndRestoreThroughTheServiceDialog() {
        SQLiteDatabase db = db();
        long salary = client(db, "Salary", 1), card = client(db, "Card", 2);
        pay(db, day(0, true), salary, card, 100);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<SBBank> screen = Robolectric.buildActivity(SBBank.class).setup();
        SBBank main = screen.get();
        // Backup files are named by today's date in dd-MM-yyyy with .db, and item 3 lists one with
        // a 1_ prefix.
        String name = new java.text.SimpleDateFormat("dd-MM-yyyy").format(new java.util.Date()) + ".db";
        service(main, 0);
        assertEquals(main.getString(R.string.stMes16), ShadowToast.getTextOfLatestToast());
        service(main, 1);
        assertEquals(main.getString(R.string.stMes16), ShadowToast.getTextOfLatestToast());

        pay(db, day(0, true), salary, card, 50);
        // Pausing and resuming recomputes the totals, which then include the 50 added after the
        // backups.
        assertEquals(money(150), text(screen.pause().resume().get(), R.id.butInfoOst));
        restore(2, name);
        assertEquals(money(100), text(main(), R.id.butInfoOst));

        pay(db(), day(0, true), salary, card, 7);
        assertEquals(money(107), text(main(), R.id.butInfoOst));
        // Item 3's copy was also made before the 50, so the restore undoes the 7 added since as
        // well.
        restore(3, "1_" + name);
        assertEquals(money(100), text(main(), R.id.butInfoOst));
    }

    @Test
    public void externalBackUpNeedsMountedStorage() {
        SBBank main = main();
        service(main, 1);
        // Without mounted storage, the external backup item toasts stMes18 instead.
        assertEquals(main.getString(R.string.stMes18), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndOpensHelp() {
        About about = click(main(), R.id.butAbout, About.class);
        assertTrue(text(about, R.id.textAbout).contains("5.5.25"));
        HelpInfo help = click(about, R.id.butHelp, HelpInfo.class);
        assertTrue(text(help, R.id.textHelp).contains("Типы клиентов"));
        help.findViewById(R.id.butClose).performClick();
        assertTrue(help.isFinishing());
    }
}
