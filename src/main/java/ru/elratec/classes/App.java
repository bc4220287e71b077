/*
 * Keeps process-wide static state and helpers: the application context, the activity currently in
 * front, the screen size, and typed access to the shared preferences file named by
 * APP_PREFERENCES. Every settings method opens that file through appContext, so appContext must be
 * assigned before the first such call or it throws a NullPointerException. The UI helpers work
 * through the activity passed to setCurrentActivity. While that activity is null, showToast and
 * setSizeScreen do nothing. showToast and warningUser post their display step to that activity's
 * UI thread.
 */
package ru.elratec.classes;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.winsontan520.wversionmanager.library.WVersionManager;

import ru.elratec.R;

public class App {
    // Настройки
    public static final String APP_PREFERENCES = "settingsapp";
    /**
     * Preference keys for the setters and getters below; User stores its profile under the
     * vk_user_id, first_name, foto and last_name keys.
     */
    public static final String SET_VKUSERID = "vk_user_id";
    public static final String SET_FIRSTNAME = "first_name";
    public static final String SET_FOTO = "foto";
    public static final String SET_LASTNAME = "last_name";
    public static final String SET_GIDS = "gids";
    public static final String SET_NAMES = "names";
    public static final String SET_IMAGES = "images";
    public static final String SET_GETPOSTS = "getpost";
    public static final String SET_RANGEFROM = "rangefrom";
    public static final String SET_RANGETO = "rangeto";
    public static final String SET_PERIOD = "period";
    public static final String SET_COUNTVISIT = "count_visit";
    public static final String SET_NOTIFICATION = "notification";
    public static final String SET_ADS = "ads";
    public static final String SET_WARNINGUSER = "warninguser";
    public static final String SET_TYPE = "type";
    public static final String SET_REQUEST_FRIEND = "request_friend";

    // Контекст приложения
    public static Context appContext;
    static boolean onNotif = false;
    // Размеры экрана
    public static int sWidth = 0;
    /**
     * Both stay 0 until setSizeScreen runs while a current activity is set; Parser sizes its
     * empty-list image from sHeight.
     */
    public static int sHeight = 0;

    public App() {

    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * The activity stored here is the one showToast, askRate, warningUser and setSizeScreen use,
     * until it is replaced.
     */
    public static void setCurrentActivity(Activity mCurrentActivity) {
        App.mCurrentActivity = mCurrentActivity;
    }

    private static Activity mCurrentActivity = null;

    // Размеры экрана
    public static void setSizeScreen() {
        if (mCurrentActivity != null) {
            // From API 13 the size is read into a Point via getSize; older devices fall back to
            // Display.getWidth and getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display display = mCurrentActivity.getWindowManager()
                        .getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                sWidth = size.x;
                sHeight = size.y;
            } else {
                Display display = mCurrentActivity.getWindowManager()
                        .getDefaultDisplay();
                sWidth = display.getWidth();
                sHeight = display.getHeight();
            }
        }
    }

    // Выводим всплывающее сообщение
    public static void showToast(final String text, final int duration) {
        // Posting through runOnUiThread lets background code, such as Parser's doInBackground,
        // call this; the toast sits at the bottom, raised 150 pixels.
        if (mCurrentActivity != null) mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mCurrentActivity, text, duration);
                toast.setGravity(Gravity.BOTTOM, 0, 150);
                toast.show();
            }
        });
    }

    public static void setSettings(String SET_NAME, String value) {
        SharedPreferences mSettings = appContext.getSharedPreferences(
                APP_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(SET_NAME, value);
        // apply writes to disk asynchronously, so this returns before the value is persisted,
        // though later reads in the process already see it.
        editor.apply();
    }

    public static void setIntSettings(String SET_NAME, int value) {
        SharedPreferences mSettings = appContext.getSharedPreferences(
                APP_PREFERENCES, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt(SET_NAME, value);
        editor.apply();
    }

    public static String getSettings(String SET_NAME) {
        SharedPreferences mSettings = appContext.getSharedPreferences(
                APP_PREFERENCES, Context.MODE_PRIVATE);

        // A missing key gives null, which callers such as User use to fall back to in-memory
        // values.
        if (mSettings.contains(SET_NAME)) {
            return mSettings.getString(SET_NAME, null);
        } else
            return null;
    }

    public static int getIntSettings(String SET_NAME) {
        SharedPreferences mSettings = appContext.getSharedPreferences(
                APP_PREFERENCES, Context.MODE_PRIVATE);
        // A missing key reads as 0, the same as a stored 0; hasSettings tells the two apart.
        return mSettings.getInt(SET_NAME, 0);
    }

    public static void clearSettings() {
        SharedPreferences mSettings = appContext.getSharedPreferences(
                APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        // Every key is removed, profile data included, and commit blocks until the change is
        // written, unlike the apply used by the setters.
        editor.clear();
        editor.commit();
    }

    public static boolean hasSettings(String SET_NAME) {
        SharedPreferences mSettings = appContext.getSharedPreferences(
                APP_PREFERENCES, Context.MODE_PRIVATE);
        return mSettings.contains(SET_NAME);
    }

    public static void askRate() {
        // The rate dialog is built on the current activity; its title, message and negative label
        // come from string resources while the positive label is fixed to OK.
        WVersionManager versionManager = new WVersionManager(mCurrentActivity);
        versionManager.setTitle(appContext.getString(R.string.rate_title));
        versionManager.setMessage(appContext.getString(R.string.rate_desc));
        versionManager.setAskForRatePositiveLabel("OK");
        versionManager.setAskForRateNegativeLabel(appContext.getString(R.string.rate_no));
        versionManager.askForRate();
    }

    public static void warningUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentActivity);
        TextView txt = new TextView(mCurrentActivity);
        txt.setText(mCurrentActivity.getString(R.string.warning_user));
        txt.setPadding(20, 20, 20, 20);
        // The message is a padded TextView set as the dialog's whole view rather than a plain
        // dialog message.
        builder.setView(txt);
        //OK button =)
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            // The empty handler leaves the click to the dialog's default dismissal.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        });
        builder.setPositiveButton(mCurrentActivity.getString(R.string.title_section5), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent intent = new Intent();
                // The positive button opens the system Settings screen on top of the current
                // activity.
                intent.setAction(android.provider.Settings.ACTION_SETTINGS);
                mCurrentActivity.startActivity(intent);

            }
        });

        // Showing is posted to the UI thread of the current activity.
        mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

}
