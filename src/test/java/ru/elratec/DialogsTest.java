/*
 * Drives the two dialogs MainActivity can show, the warning on the first start and the rating
 * request. It checks their texts and the activity each positive button starts.
 */
package ru.elratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.elratec.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @Test
    public void warningOnTheFirstStartOnly() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The warning is built with the support library's AlertDialog, so it is read through
        // ShadowDialog; its message sits in the custom view.
        android.support.v7.app.AlertDialog warning = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        ViewGroup custom = (ViewGroup) warning.findViewById(android.support.v7.appcompat.R.id.custom);
        assertEquals(activity.getString(R.string.warning_user), ((TextView) custom.getChildAt(0)).getText().toString());
        assertEquals("OK", warning.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(activity.getString(R.string.title_section5), warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the started intent is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // A second start finds the stored flag, so no new dialog is shown and the latest dialog is
        // still the warning.
        Robolectric.setupActivity(MainActivity.class);
        assertSame(warning, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateDialogOpensTheMarket() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.rate).performClick();
        // The rating dialog is a framework AlertDialog, hence ShadowAlertDialog here.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.rate_title), shadowOf(rate).getTitle().toString());
        assertEquals(activity.getString(R.string.rate_desc), shadowOf(rate).getMessage().toString());
        assertEquals(activity.getString(R.string.rate_no), rate.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("OK", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The positive button opens the store page for this app's package.
        assertEquals("market://details?id=ru.elratec", market.getDataString());
    }
}
