/*
 * Checks the activation screen opened from the main screen when no store purchase completes and a
 * wrong code is entered. The store button stays enabled, the code dialog answers with stMes21, the
 * info text keeps its not-activated line and the orgid preference stays empty.
 */
package ru.dorvevio.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvevio.bank.Ui.*;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void withoutAStoreAndWithAWrongCodeTheAppStaysNotActivated() {
        Billing billing = click(main(), R.id.butActivProg, Billing.class);
        assertEquals(billing.getString(R.string.stLab28) + "\n", text(billing, R.id.textLInfo));

        billing.findViewById(R.id.butPayMarket).performClick();
        // Runs queued main-thread work so whatever the store click posted has happened before the
        // button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(billing.findViewById(R.id.butPayMarket).isEnabled());

        billing.findViewById(R.id.butCode).performClick();
        AlertDialog code = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        findEdit(code).setText("123456789");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(billing.getString(R.string.stMes21), ShadowToast.getTextOfLatestToast());
        assertEquals(billing.getString(R.string.stLab28) + "\n", text(billing, R.id.textLInfo));
        assertEquals("", billing.getSharedPreferences("options", Context.MODE_PRIVATE).getString("orgid", ""));
    }

    /**
     * Expects the code dialog's custom view to hold the input field as its first child; any other
     * layout there breaks the cast.
     */
    private static EditText findEdit(AlertDialog dialog) {
        android.view.ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        return (EditText) custom.getChildAt(0);
    }
}
