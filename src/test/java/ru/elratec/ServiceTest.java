/*
 * Runs ServiceOn the way the app does, through the alarm MainActivity schedules, and checks its
 * notifications. The first pass only records counts, later passes announce new posts, posts
 * already read in the feed are skipped, and the notify type and ringtone set the defaults. Each
 * test starts the stub with one saved community.
 */
package ru.elratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elratec.TestSupport.latest;
import static ru.elratec.TestSupport.open;
import static ru.elratec.TestSupport.saveGroup;
import static ru.elratec.TestSupport.waitUntil;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.elratec.activities.MainActivity;
import vkstub.VkApiStub;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    VkApiStub stub;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = VkApiStub.start();
        saveGroup(0, 101, "Новости города", "0");
        activity = open();
    }

    // Fires the alarm MainActivity scheduled, runs the service it starts, waits until it stops itself;
    // gives the notifications of this pass
    private List<Notification> pass() throws Exception {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Old notifications are cancelled first, so the returned list holds only this pass's.
        notifications.cancelAll();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // Also checks the schedule: a fifteen-minute interval.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        shadowOf(alarms).fireAlarm(alarm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The intent the alarm started is reused, so the service receives what a real alarm would
        // send.
        final ServiceController<ServiceOn> service = Robolectric.buildService(ServiceOn.class, started).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        return shadowOf(notifications).getAllNotifications();
    }

    @Test
    public void firstPassRecordsThenANewPostIsNotified() throws Exception {
        // All counters read 0 at first, so the first pass only records the wall's state and
        // notifies nothing.
        assertTrue(pass().isEmpty());
        // A post by user 7 rather than by the community itself is still notified.
        stub.addPost(101, 7, "Свежая запись");
        List<Notification> shown = pass();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Новости города", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Свежая запись", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void severalNewPostsAreCountedInTheRightForm() throws Exception {
        pass();
        for (int i = 0; i < 3; i++) stub.addPost(101, -101, "Запись " + i);
        List<Notification> shown = pass();
        assertEquals(1, shown.size());
        // Three new posts give one notification with the count and the matching Russian plural.
        assertEquals("3 новые записи", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getNewPost is private, so it is reached through reflection.
        Method form = ServiceOn.class.getDeclaredMethod("getNewPost", int.class, Context.class);
        form.setAccessible(true);
        ServiceOn service = new ServiceOn();
        // Russian plural by count: 1 and 21 take the singular form, while 5 and 11 take the
        // genitive plural, since the teen rule applies to 11.
        assertEquals("новая запись", form.invoke(service, 1, activity));
        assertEquals("новых записей", form.invoke(service, 5, activity));
        assertEquals("новых записей", form.invoke(service, 11, activity));
        assertEquals("новая запись", form.invoke(service, 21, activity));
    }

    @Test
    public void postReadInTheFeedIsNotNotified() throws Exception {
        pass();
        stub.addPost(101, -101, "Уже прочитано");
        // Once the feed has shown the post, the next pass does not announce it.
        latest(activity);
        assertTrue(pass().isEmpty());
    }

    @Test
    public void typeAndRingtoneSetTheDefaults() throws Exception {
        pickType(3);
        pass();
        stub.addPost(101, -101, "Вибрация");
        // Type 3 makes vibration the only default.
        assertEquals(Notification.DEFAULT_VIBRATE, pass().get(0).defaults);

        pickType(0);
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers the picked sound with Robolectric's media player shadow, which otherwise
        // rejects unknown sources.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.ringtone).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker's answer comes back through onActivityResult, which saves the URI as the
        // ringtone.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals("content://media/internal/audio/media/7", Func.getInstance().getRingtone());
        stub.addPost(101, -101, "Своя мелодия");
        int defaults = pass().get(0).defaults;
        // With a ringtone chosen, DEFAULT_SOUND is cleared, while lights and vibration stay in the
        // defaults for type 0.
        assertEquals(0, defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE,
                defaults & (Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE));
    }

    /**
     * Opens the notify-type dialog and picks the row at type; MainActivity stores that index.
     */
    private void pickType(int type) {
        activity.findViewById(R.id.notify_type).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(type);
    }
}
