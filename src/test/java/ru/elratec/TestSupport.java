/*
 * Helpers shared by the tests and Start: one seeds the app's shared preferences with a community,
 * and the others drive MainActivity and block until the app's background work reaches the screen.
 * Every wait goes through waitUntil, which alternates a main-looper pass with a short real sleep
 * so that work finished on other threads can post back.
 */
package ru.elratec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import ru.elratec.activities.MainActivity;
import ru.elratec.classes.App;

/** Shared by the tests and the start: saved communities, and waiting for the app's tasks. */
public class TestSupport {
    /** Saves a community at index n as MainActivity.addGroup does, and raises Gids_size. */
    public static void saveGroup(int n, long gid, String name, String getPost) {
        // commit writes synchronously, so an activity opened next reads these values. Gids_size is
        // set to n + 1, so saving index 0 and then index 1 leaves a count of 2, while saving only
        // index 1 still claims 2.
        App.appContext.getSharedPreferences(App.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("Gids_" + n, "" + gid).putString("Names_" + n, name)
                .putString("Images_" + n, "https://pp.userapi.com/g" + gid + ".png")
                .putString("GetPost_" + n, getPost).putInt("Gids_size", n + 1).commit();
    }

    /** Runs the main looper until the condition holds; the app's tasks run on their own threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after about 20 s with an AssertionError, which fails the calling test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** Opens MainActivity as the launcher does and waits for its new-posts run. */
    public static MainActivity open() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final ListView news = (ListView) activity.findViewById(R.id.news);
        waitUntil(() -> news.getAdapter() != null);
        return activity;
    }

    /** Presses "latest posts" and waits for the feed it shows. */
    public static ListView latest(MainActivity activity) throws Exception {
        final ListView news = (ListView) activity.findViewById(R.id.news);
        // The adapter is compared by identity, so the wait ends only when a new adapter is set,
        // not when the old one changes.
        final ListAdapter before = news.getAdapter();
        activity.findViewById(R.id.news_latest).performClick();
        waitUntil(() -> news.getAdapter() != before);
        return news;
    }

    public static String text(View row, int id) {
        // Throws if the row has no view with this id or if that view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
