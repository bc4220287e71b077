/*
 * Builds the main screen and wires its buttons, each of which starts one background task or
 * dialog. On create it hands the user panel views to User, schedules ServiceOn every fifteen
 * minutes, shows the first-start warning once and starts the feed. Search results fill the groups
 * list, and tapping a result saves that community to the settings the feed and ServiceOn read.
 * Results from the ringtone picker and from VK sign-in both come back through onActivityResult.
 */
package ru.elratec.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import ru.elratec.Func;
import ru.elratec.R;
import ru.elratec.ServiceOn;
import ru.elratec.classes.App;
import ru.elratec.classes.User;
import ru.elratec.parsing.Parser;
import ru.elratec.parsing.ParsingGroup;
import ru.elratec.parsing.ParsingUser;

/**
 * The launcher: user panel, community search, the feed, and the controls for notifications and
 * rating. Opening it shows the new posts and schedules ServiceOn.
 */
public class MainActivity extends Activity {
    /**
     * Request code that tells the ringtone picker's result apart from the VK SDK's sign-in result.
     */
    static final int PICK_RINGTONE = 1;
    ListView news;
    ListView groups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        App.setCurrentActivity(this);
        App.setSizeScreen();
        news = (ListView) findViewById(R.id.news);
        groups = (ListView) findViewById(R.id.groups);
        // The panel views go to User first, so updateUserPanel, which also runs after sign-in and
        // sign-out, has views to fill.
        User.setProfile((ImageView) findViewById(R.id.profile));
        User.setTextNameUser((TextView) findViewById(R.id.name_user));
        User.updateUserPanel();
        groups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is LazyAdapter's array of gid, name and photo URL.
                addGroup((String[]) parent.getAdapter().getItem(position));
            }
        });

        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same request code, intent and FLAG_UPDATE_CURRENT give the same PendingIntent on
        // every launch, so AlarmManager replaces the earlier alarm instead of adding another. The
        // first run comes about fifteen minutes after start, and RTC_WAKEUP wakes the device for
        // it.
        PendingIntent service = PendingIntent.getService(this, 0, new Intent(this, ServiceOn.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, service);

        // The flag is stored before the dialog shows, so later starts skip it; DialogsTest checks
        // that a second start opens no new dialog.
        if (!App.hasSettings(App.SET_WARNINGUSER)) {
            App.setSettings(App.SET_WARNINGUSER, "1");
            App.warningUser();
        }
        runParser("10");
    }

    // The feed: "10" shows new posts only, any other count the latest posts
    void runParser(String count) {
        RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
        // The two placeholder views are added only once per layout: image 1000, and text 1001
        // centred below it. In FeedTest they hold the empty-feed picture and message when nothing
        // is new, and they are absent when there are posts.
        if (findViewById(1000) == null) {
            ImageView back = new ImageView(this);
            back.setId(1000);
            root.addView(back);
            TextView txt = new TextView(this);
            txt.setId(1001);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, 1000);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            root.addView(txt, params);
        }
        // An AsyncTask runs only once, so every refresh builds a new Parser.
        Parser parser = new Parser(this);
        parser.setListView(news);
        parser.execute(count);
    }

    public void latestPosts(View v) {
        runParser("20");
    }

    public void search(View v) {
        ParsingGroup parsing = new ParsingGroup(this);
        parsing.setLv(groups);
        parsing.execute(((EditText) findViewById(R.id.search_text)).getText().toString());
    }

    // Saves the community at n = Gids_size with the posts the user chose to follow
    void addGroup(final String[] group) {
        new AlertDialog.Builder(this).setTitle(R.string.which_posts)
                .setItems(R.array.post_filter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences prefs = getSharedPreferences(App.APP_PREFERENCES, MODE_PRIVATE);
                        // Entries live at indexes 0 to Gids_size minus 1. With none saved, n is 0,
                        // so Gids_0 and its sibling keys are written and Gids_size becomes 1.
                        // which is the chosen post_filter row, saved as text; in GroupTest row 1
                        // is stored as "1" and makes the feed ask with filter=owner.
                        int n = prefs.getInt("Gids_size", 0);
                        prefs.edit().putString("Gids_" + n, group[0]).putString("Names_" + n, group[1])
                                .putString("Images_" + n, group[2]).putString("GetPost_" + n, "" + which)
                                .putInt("Gids_size", n + 1).apply();
                    }
                }).show();
    }

    public void pickType(View v) {
        new AlertDialog.Builder(this).setTitle(R.string.notify_type)
                .setItems(R.array.notify_types, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row index in notify_types; ServiceTest shows that index 3
                        // gives vibration only.
                        App.setIntSettings(App.SET_TYPE, which);
                    }
                }).show();
    }

    public void pickRingtone(View v) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        startActivityForResult(intent, PICK_RINGTONE);
    }

    public void rate(View v) {
        App.askRate();
    }

    public void login(View v) {
        // nohttps: the token then comes with the secret that signs every request
        VKSdk.login(this, "offline", "nohttps");
    }

    public void logout(View v) {
        VKSdk.logout();
        // LoginTest shows this also drops the saved communities, Gids_size included.
        App.clearSettings();
        User.updateUserPanel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_RINGTONE) {
            // A cancelled picker returns a result other than RESULT_OK, so nothing is saved and
            // the previous choice stays.
            Uri uri = resultCode == RESULT_OK ? (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
            if (uri != null) App.setSettings(Func.SET_RINGTONE, uri.toString());
        } else if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                // With the token in hand, ParsingUser fetches the user's name and photo for the
                // panel.
                new ParsingUser().execute(token);
            }

            @Override
            public void onError(VKError error) {
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
