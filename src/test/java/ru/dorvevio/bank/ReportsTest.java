/*
 * Checks the report screens against hand-computed figures: for each report the client names,
 * formatted sums, progress-bar shares and total line, then the same totals on the main screen's
 * buttons. Some payments are dated last month to show which reports count every date and which
 * count only the current month.
 */
package ru.dorvevio.bank;

import static org.junit.Assert.assertEquals;
import static ru.dorvevio.bank.Ui.*;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** Opens the report behind a main screen button and checks its rows and total. */
    private static void report(int button, Class<? extends Activity> cls, String total, List<String> names,
                               List<String> sums, List<String> shares) {
        Activity rep = click(main(), button, cls);
        ListView list = rep.findViewById(R.id.listRepInfo);
        assertEquals(names, rows(list, R.id.textNameKl));
        assertEquals(sums, rows(list, R.id.textMoneySum));
        List<String> got = new java.util.ArrayList<>();
        // The share is read from each row's pbProc progress, so it is the truncated integer
        // percent.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            got.add(String.valueOf(((android.widget.ProgressBar) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.pbProc)).getProgress()));
        assertEquals(shares, got);
        assertEquals(rep.getString(R.string.stLabRep10) + "  " + total, text(rep, R.id.textItogInfo));
    }

    @Test
    public void balanceReportsListEachClientWithItsShareAndTotal() {
        SQLiteDatabase db = db();
        long salary = client(db, "Salary", 1), cash = client(db, "cash", 2), card = client(db, "Card", 2);
        long ann = client(db, "Ann", 4), bob = client(db, "Bob", 4), bank = client(db, "Bank", 5);
        pay(db, day(-1, true), salary, card, 600);
        pay(db, day(0, true), salary, cash, 200);
        pay(db, day(0, true), card, ann, 100);
        pay(db, day(0, true), card, bob, 300);
        pay(db, day(0, true), bob, cash, 50);
        pay(db, day(0, true), bank, card, 1000);

        // Balances use every date. Card gets 600 from last month plus 1000 from Bank, less 100 and
        // 300 to Ann and Bob, for 1200; cash gets 200 plus 50, for 250. Shares of 82.7 and 17.2
        // truncate to 82 and 17, and the names sort by upper-case name, CARD before CASH.
        report(R.id.butInfoOst, RepDolg.class, money(1450), Arrays.asList("Card", "cash"),
                Arrays.asList(money(1200), money(250)), Arrays.asList("82", "17"));
        // Debtors: Ann 100, and Bob 300 received less 50 paid back, 250; 28.6 and 71.4 truncate to
        // 28 and 71.
        report(R.id.butInfoDebt, RepDolg.class, money(350), Arrays.asList("Ann", "Bob"),
                Arrays.asList(money(100), money(250)), Arrays.asList("28", "71"));
        report(R.id.butInfoCred, RepDolg.class, money(1000), Arrays.asList("Bank"),
                Arrays.asList(money(1000)), Arrays.asList("100"));
        SBBank main = main();
        assertEquals(money(1450), text(main, R.id.butInfoOst));
        assertEquals(money(350), text(main, R.id.butInfoDebt));
        assertEquals(money(1000), text(main, R.id.butInfoCred));
    }

    @Test
    public void incomeAndExpenseReportsCoverThisMonthOnly() {
        SQLiteDatabase db = db();
        long work = client(db, "Work", 1), gift = client(db, "gift", 1), card = client(db, "Card", 2);
        long food = client(db, "Food", 3), rent = client(db, "Rent", 3);
        pay(db, day(0, true), work, card, 900);
        pay(db, day(0, false), gift, card, 400);
        pay(db, day(0, true), card, gift, 100);
        pay(db, day(-1, true), work, card, 5000);
        pay(db, day(0, true), card, food, 250);
        pay(db, day(0, false), food, card, 50);
        pay(db, day(0, true), card, rent, 600);
        pay(db, day(-1, false), card, rent, 7000);

        // Income: Work's 5000 from last month drops out, leaving 900; gift brings 400 but takes
        // back 100, giving 300; the total of 1200 splits 25 and 75.
        report(R.id.butInfoPlus, RepMove.class, money(1200), Arrays.asList("gift", "Work"),
                Arrays.asList(money(300), money(900)), Arrays.asList("25", "75"));
        // Expenses: Food gets 250 and returns 50, net 200; Rent's 7000 from last month is
        // excluded, leaving 600.
        report(R.id.butInfoMinus, RepMove.class, money(800), Arrays.asList("Food", "Rent"),
                Arrays.asList(money(200), money(600)), Arrays.asList("25", "75"));
        SBBank main = main();
        assertEquals(money(1200), text(main, R.id.butInfoPlus).split(" / ")[0]);
        assertEquals(money(800), text(main, R.id.butInfoMinus).split(" / ")[0]);
    }
}
