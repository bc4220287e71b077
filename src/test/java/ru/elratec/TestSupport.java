package ru.elratec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import ru.elratec.classes.App;

/** Shared by the tests and the start: saved communities, and waiting for the app's tasks. */
public class TestSupport {
    /** Saves a community at index n as the add job does, and raises Gids_size. */
    public static void saveGroup(int n, long gid, String name, String getPost) {
        App.appContext.getSharedPreferences(App.APP_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("Gids_" + n, "" + gid).putString("Names_" + n, name)
                .putString("Images_" + n, "https://pp.userapi.com/g" + gid + ".png")
                .putString("GetPost_" + n, getPost).putInt("Gids_size", n + 1).commit();
    }

    /** Runs the main looper until the condition holds; the app's tasks run on their own threads. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
