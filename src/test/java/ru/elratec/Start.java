/*
 * Drives MainActivity end to end under Robolectric and prints what the screen shows instead of
 * asserting anything. run resets the VK server, saves two communities through TestSupport, opens
 * the activity and waits until the news list has an adapter. It prints and dismisses any showing
 * dialog, prints the screen, then presses the latest-posts button and prints the screen again.
 * print walks the view tree depth first, so the output follows layout order. main lets the same
 * test run as a plain program, exiting with 1 on any failure.
 */
package ru.elratec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.elratec.activities.MainActivity;
import vkstub.VkApiStub;

/**
 * The start, not a test: MainActivity under Robolectric, with the VK stand-in serving stubs' data
 * and two communities saved. It prints the screen after opening (new posts only) and after the
 * "latest posts" button.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // JUnitCore honours the class's @RunWith, so Robolectric still sets up the Android
        // environment when this is started from main.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Must come before the activity starts, because it installs the https redirect. It also
        // reloads the data file, which drops posts added earlier in the same JVM.
        VkApiStub.start();
        TestSupport.saveGroup(0, 101, "Новости города", "0");
        TestSupport.saveGroup(1, 202, "Клуб путешественников", "0");
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView news = (ListView) activity.findViewById(R.id.news);
        TestSupport.waitUntil(() -> news.getAdapter() != null);
        System.out.println("== MainActivity opened: new posts only (the first run records the baseline)");
        // A dialog lives in its own window, outside the root view, so it is printed on its own and
        // then dismissed so the later steps see only the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
            dialog.dismiss();
        }
        print(activity.findViewById(R.id.root), "");

        activity.findViewById(R.id.news_latest).performClick();
        TestSupport.waitUntil(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0);
        // Builds each row once before the final print, so that any work the adapter starts in
        // getView can run during the sleep and the looper pass below.
        for (int i = 0; i < news.getAdapter().getCount(); i++) news.getAdapter().getView(i, null, news);
        Thread.sleep(500);
        // With a condition that is already true, waitUntil idles the main looper exactly once, for
        // 20 ms, which delivers results posted during the sleep.
        TestSupport.waitUntil(() -> true);
        System.out.println("\n== after \"" + activity.getString(R.string.news_latest) + "\"");
        print(activity.findViewById(R.id.root), "");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // AdapterView is itself a ViewGroup, so it must be tested first. Its rows come from the
        // adapter rather than from its children; each row is built fresh with a null convertView
        // and numbered from 1.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "- row " + (i + 1));
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Re-indents every line of multi-line text, not just the first.
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable picture = ((ImageView) view).getDrawable();
            // A drawable made from a resource gives its id and is printed by entry name. Any other
            // gives no positive id and is printed by size, for example "[picture loaded, 64x64]".
            int res = shadowOf(picture).getCreatedFromResId();
            System.out.println(indent + "[picture " + (res > 0 ? view.getResources().getResourceEntryName(res)
                    : "loaded, " + picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight()) + "]");
        }
    }
}
