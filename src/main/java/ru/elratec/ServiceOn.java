/*
 * Polls community walls on api.vk.com for new posts and raises system notifications for them. Each
 * start of the service calls checkNewPosts, which runs a ParsingNew task from a fresh thread. The
 * task walks every group saved in the "settingsapp" preferences, fetches its latest posts, and
 * drops those already read or already notified using ids kept through Func. It hands each
 * remaining post's text to createNotify. After each group it stores the highest post id seen and
 * the wall's post count for the next run to compare against, and when all groups are done the
 * service stops itself.
 */
package ru.elratec;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import org.acra.ACRA;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ru.elratec.activities.MainActivity;
import ru.elratec.classes.App;
import ru.elratec.classes.Log;

/**
 * onStartCommand is overridden without calling super, so each start goes straight to
 * checkNewPosts, and START_STICKY asks the system to restart the service if it is killed.
 */
public  class ServiceOn extends IntentService {
    public ServiceOn() {
        super("ServiceOn");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns at once; the network work runs on the thread started in checkNewPosts.
        checkNewPosts();
        return START_STICKY ;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }
    /**
     * Func's settings are loaded with the application context before ParsingNew is built, because
     * the task reads per-group ids and counts through Func. The "4" passed to execute becomes the
     * count parameter of every wall.get request, so at most four posts per group are checked on
     * each run.
     */
    void checkNewPosts() {
        new Thread(new Runnable() {
            public void run() {
                Context context = getApplicationContext();
                Func.getInstance().setmSettings(context);
                ParsingNew parsing = new ParsingNew(context);
                parsing.execute("4");
            }
        }).start();
    }
    /**
     * The first pattern deletes each shortest run from a '<' to the next '>' with at least one
     * non-newline character between them. The second deletes a '<' followed only by newlines and
     * then '>'. For example "a<b>c</b>" becomes "ac".
     */
    public String stripTags(String xmlStr){
        String xml = xmlStr.replaceAll("<(.)+?>","");
        xml = xml.replaceAll("<(\n)+?>","");
        return xml;
    }
    /**
     * Posts one notification that opens MainActivity when tapped. Every call for a group passes
     * the group index as id, so a later notification for that group replaces the earlier one. The
     * large icon is downloaded synchronously here, so this runs on a background thread; a failed
     * download leaves the icon null.
     */
    public void createNotify(CharSequence title, CharSequence message, String url, int id){
        Context context=getApplicationContext();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        Bitmap largeIcon = getBitmapFromURL(url);

        Func.getInstance().setmSettings(context);
        // SET_TYPE chooses the alert defaults: 0 means all, 1 sound only, 2 lights only and 3
        // vibrate only. A missing key or any other value keeps DEFAULT_ALL.
        int defaults=Notification.DEFAULT_ALL;
        if(Func.getInstance().mSettings.contains(App.SET_TYPE)) {
            if(Func.getInstance().mSettings.getInt(App.SET_TYPE, 0)==0)defaults=Notification.DEFAULT_ALL;
            if(Func.getInstance().mSettings.getInt(App.SET_TYPE, 0)==1)defaults=Notification.DEFAULT_SOUND;
            if(Func.getInstance().mSettings.getInt(App.SET_TYPE, 0)==2)defaults=Notification.DEFAULT_LIGHTS;
            if(Func.getInstance().mSettings.getInt(App.SET_TYPE, 0)==3)defaults=Notification.DEFAULT_VIBRATE;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(getString(R.string.newPost))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.logo_notify)
                .setDefaults(defaults)
                .setAutoCancel(true)
                .setLargeIcon(largeIcon);


        // a custom ringtone is played directly instead of the default notification sound
        if((defaults==Notification.DEFAULT_ALL || defaults==Notification.DEFAULT_SOUND) && Func.getInstance().getRingtone()!=null) {
            // This branch runs only when sound is wanted. Dropping the sound default stops the
            // system from playing its own sound over the custom ringtone; lights and vibration
            // stay as the type asks.
            Uri notification = Uri.parse(Func.getInstance().getRingtone());
            // The user's chosen ringtone, held by Func as a URI string, starts playing right away,
            // before the notification is posted.
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
            builder.setDefaults(defaults & ~Notification.DEFAULT_SOUND);
        } else if(defaults==Notification.DEFAULT_ALL || defaults==Notification.DEFAULT_SOUND){
            // Without a custom ringtone, the system notification sound is set explicitly on the
            // builder.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(notification);
        }
        Notification notification = builder.build();


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);


    }
    /**
     * Maps the stored per-group filter code to the wall.get filter value: "1" gives owner, "2"
     * gives others, and anything else gives all. The argument must not be null, since equals is
     * called on it.
     */
    public String getFilter(String filter){
        String temp = "all";
        if(filter.equals("1"))temp = "owner";
        else if(filter.equals("2"))temp = "others";
        return temp;
    }
    /**
     * Opens the URL, decodes the stream into a Bitmap and closes both. Any IOException, including
     * a malformed URL, returns null. BitmapFactory also returns null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Picks a plural form of the "new posts" text from the last two digits of the count. 11 to 19
     * give newposts, a last digit of 2 to 4 gives newposts1, a last digit of 1 gives newposts2,
     * and the rest, 0 and 5 to 9, give newposts. So 22 gives newposts1, 12 gives newposts and 21
     * gives newposts2.
     */
    private String getNewPost(int number, Context context){
        String post = context.getResources().getString(R.string.newposts);
        number = Math.abs(number) % 100;
        int n1 = number % 10;
        if (number > 10 && number < 20) {return context.getResources().getString(R.string.newposts);}
        if (n1 > 1 && n1 < 5) {return context.getResources().getString(R.string.newposts1);}
        if (n1 == 1) {return context.getResources().getString(R.string.newposts2);}
        return post;
    }
    public class ParsingNew extends AsyncTask<String, Void, Void> {
        public static final String APP_PREFERENCES = "settingsapp";
        SharedPreferences mSettings;
        /**
         * text gets the cleaned body of each post accepted for notification, and its last entry is
         * what a single-post notification shows.
         */
        ArrayList<String> text = new ArrayList<String>();
        ArrayList<String> dates = new ArrayList<String>();
        ArrayList <String> link = new ArrayList <String> ();
        ArrayList <String> ava = new ArrayList <String> ();
        ArrayList <String> name = new ArrayList <String> ();
        ArrayList <String> images = new ArrayList <String> ();
        ArrayList < Map <String, Object> > data;
        Func func = Func.getInstance();
        Context context;
        ParsingNew(Context context) {
            data = new ArrayList<Map<String, Object>>();
            this.context = context;
        }
        protected Void doInBackground(String... numberOfNews) {
            Log.e("Start", "doInBackground");
            func.setmSettings(context);
            mSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences sPref = context.getSharedPreferences(APP_PREFERENCES,Context.MODE_PRIVATE);
            // Gids_size is the number of saved groups. For each index q, Gids_q holds the id
            // placed in owner_id, Names_q the notification title, Images_q the icon URL and
            // GetPost_q the filter code. With no groups saved, the loop is skipped and the task
            // goes straight to stopping the service.
            int size = sPref.getInt("Gids_size", 0);
            for(int q=0; q<size;q++) {
                Log.e("Name ", sPref.getString("Names_" + q, null));
                long startTime = System.currentTimeMillis();
                String s = "", http = "https://", host = "api.vk.com";
                // The owner id is negative because the wall belongs to a community, and the count
                // comes from the task parameter.
                String url = "/method/wall.get?v=3.0&owner_id=-" + sPref.getString("Gids_" + q, null) + "&count=" + numberOfNews[0] + "&filter=" + getFilter(sPref.getString("GetPost_" + q, null));
                    if (VKSdk.isLoggedIn()) {
                        url += "&access_token=" + VKAccessToken.currentToken().accessToken;
                        // the signature is computed over the request path and the token secret
                        url += "&sig=" + Func.MD5(url + VKAccessToken.currentToken().secret);
                    }
                // The host is prepended only after signing, so the signed string starts at
                // /method.
                url = http + host + url;
                // The token value is masked before the address is logged.
                Log.e("address ", url.replaceAll("access_token=[^&]*", "access_token=***"));
                BufferedReader reader = null;
                // If the connection cannot be opened, reader stays null and this group is skipped
                // entirely, including the saves and the delay below.
                try {
                    reader = new BufferedReader(new InputStreamReader(
                            new URL(url).openConnection().getInputStream()));
                } catch (Exception e) {
                }

                func.setmSettings(context);
                // This local value is the highest post id seen across the whole batch. The
                // unnotified check below still compares against the stored value, so every post in
                // this response is judged against the previous run.
                int lastIDNewsNotify = func.getLastIDNewsNotify(q+"");
                // countPost is the wall total saved on the last run. countPostNew starts equal to
                // it, so a response that never yields a count saves the same value back.
                int countPost = func.getCountPost(q+"");
                int countPostNew = countPost;
                if (reader != null) {
                    try {
                        while ((s = reader.readLine()) != null) {
                            Log.e("s ", s);
                            JSONParser parser = new JSONParser();
                            JSONObject jsonObject = (JSONObject) parser.parse(s);
                            if (!jsonObject.containsKey("error")) {
                                JSONArray posts = (JSONArray) jsonObject.get("response");
                                // The first element of the response array is the wall's total post
                                // count, and the posts follow from index 1.
                                countPostNew = Integer.parseInt(posts.get(0).toString());
                                for (int i = 1; i < posts.size(); i++) {
                                    try {
                                        JSONObject post = (JSONObject) posts.get(i);
                                        boolean add = false, unread = true, unnotified = true;

                                        int id = Integer.valueOf(post.get("id").toString());
                                        // A post counts as read when its id is at or below the
                                        // stored last-read id, but only once that stored id is
                                        // positive. With no saved id, every post is treated as
                                        // unread.
                                        if(id <= func.getLastIDNews(q+"") && func.getLastIDNews(""+q)>0)unread=false;
                                        if(id <= func.getLastIDNewsNotify(q+""))unnotified=false;
                                        if(id > lastIDNewsNotify)lastIDNewsNotify = id;
                                        Log.e("unread", unread + "");
                                        Log.e("unnotified", unnotified + "");
                                        add = unread && unnotified;
                                        if (add) {
                                            long unixSeconds = Long.parseLong(post.get("date").toString());
                                            // The API date is in Unix seconds, so it is multiplied
                                            // by 1000 to get milliseconds. It is then formatted in
                                            // fixed GMT+3 whatever the device zone is.
                                            Date date = new java.sql.Date(unixSeconds * 1000L);
                                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                                            sdf.setTimeZone(TimeZone.getTimeZone("GMT+3"));
                                            String formattedDate = sdf.format(date);
                                            dates.add(formattedDate);
                                            // Attachment keys are checked in a fixed order and
                                            // each match overwrites dopText, so when several are
                                            // present the last one checked wins; graffiti beats
                                            // note, which beats link, and so on.
                                            String dopText = "";
                                            if (post.get("attachment") != null) {
                                                JSONObject jsonObject_attachment = (JSONObject) post.get("attachment");
                                                if (jsonObject_attachment.get("photo") != null) {
                                                    dopText = context.getResources().getString(R.string.foto);
                                                }
                                                if (jsonObject_attachment.get("doc") != null) {
                                                    JSONObject jsonObject_doc = (JSONObject) jsonObject_attachment.get("doc");
                                                    if (jsonObject_doc.get("thumb") != null) {
                                                        dopText = context.getResources().getString(R.string.gif);
                                                    }
                                                }
                                                if (jsonObject_attachment.get("video") != null) {
                                                    JSONObject jsonObject_video = (JSONObject) jsonObject_attachment.get("video");
                                                    dopText = jsonObject_video.get("title").toString() + "\n" + context.getResources().getString(R.string.video);
                                                }
                                                if (jsonObject_attachment.get("audio") != null) {
                                                    JSONObject jsonObject_audio = (JSONObject) jsonObject_attachment.get("audio");
                                                    dopText = jsonObject_audio.get("artist").toString() + " - " + jsonObject_audio.get("title").toString() + ".mp3";
                                                }
                                                if (jsonObject_attachment.get("poll") != null) {
                                                    dopText = context.getResources().getString(R.string.poll);
                                                }
                                                if (jsonObject_attachment.get("page") != null) {
                                                    dopText = context.getResources().getString(R.string.page);
                                                }
                                                if (jsonObject_attachment.get("link") != null) {
                                                    dopText = context.getResources().getString(R.string.link);
                                                }
                                                if (jsonObject_attachment.get("note") != null) {
                                                    dopText = context.getResources().getString(R.string.note);
                                                }
                                                if (jsonObject_attachment.get("posted_photo") != null) {
                                                }
                                                if (jsonObject_attachment.get("app") != null) {
                                                }
                                                if (jsonObject_attachment.get("graffiti") != null) {
                                                    dopText = context.getResources().getString(R.string.graffiti);
                                                }
                                            }
                                            // Line breaks written as <br> become spaces, and any
                                            // copy_text is put in front of the post's own text.
                                            String strText = post.get("text").toString();
                                            strText = strText.replaceAll("(<br>)", " ");
                                            if (post.get("copy_text") != null) {
                                                String copy_text = post.get("copy_text").toString();
                                                copy_text = copy_text.replaceAll("(<br>)", " ");
                                                strText = copy_text + " " + strText;
                                            }
                                            // Text longer than 241 characters is cut to its first
                                            // 240 and the read-more label is added after a space.
                                            // So 300 characters become 240 plus the label, while
                                            // exactly 241 are kept whole.
                                            if(strText.length()>241)strText = strText.substring(0, 240)+" "+context.getResources().getString(R.string.readmore);
                                            // The attachment label gets its own line only when
                                            // there is body text above it.
                                            if(strText.length()>0 && dopText.length()>0)dopText="\n"+dopText;
                                            strText = strText + dopText;
                                            // Tags are stripped after the cut, so the final text
                                            // can be shorter than 240 characters.
                                            text.add(stripTags(strText));
                                            // No notification is raised while the stored
                                            // last-notified id is not positive, so the first run
                                            // for a group only records ids.
                                            if(func.getLastIDNewsNotify(q+"") > 0 ){
                                                // numberNewPost is the growth of the wall total
                                                // since the last run; for example, 120 now against
                                                // 117 saved gives 3, shown as "3" plus the plural
                                                // word. At 1 or less, including when posts were
                                                // deleted, the post's own text is shown instead.
                                                // Each accepted post notifies with the same id q, so
                                                // only the last one stays visible.
                                                int numberNewPost = countPostNew - countPost;
                                                if(numberNewPost>1 ){
                                                    createNotify(sPref.getString("Names_"+q, null), numberNewPost+" "+getNewPost(numberNewPost, context), sPref.getString("Images_"+q, null), q);
                                                }else{
                                                    createNotify(sPref.getString("Names_"+q, null), text.get(text.size() - 1), sPref.getString("Images_"+q, null), q);
                                                }
                                            }

                                        }
                                    }catch (Exception ex){
                                        // A failure on one post is logged and reported through
                                        // ACRA, and the loop goes on to the next post.
                                        Log.e("Exception", ex.getMessage());
                                        ACRA.getErrorReporter().handleException(ex);
                                    }
                                }
                            } else {
                                // A response with an error key stops reading for this group, but
                                // the id and count below are still saved.
                                JSONObject jsonObject_err = (JSONObject) jsonObject.get("error");
                                if (jsonObject_err.get("error_code").toString().equals("15")) {

                                }
                                break;
                            }
                        }
                    }catch (Exception ex){
                        Log.e("Exception", ex.getMessage());
                    }finally {
                        try {
                            reader.close();
                        }catch (IOException ex){
                            Log.e("Exception", ex.getMessage());
                        }
                    }
                    // Saving after each group keeps the progress of earlier groups even if a later
                    // one fails.
                    func.saveLastIDNewsNotify(lastIDNewsNotify, q+"");
                    func.saveCountPost(countPostNew, q+"");
                    try {
                        // When the request and parsing took under 500 ms, the thread waits a full
                        // 500 ms, not just the remainder, before the next group.
                        if(System.currentTimeMillis()-startTime <500) Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        protected void onPostExecute(Void result) {
            // Stops the service once every saved group has been processed.
            stopSelf();
        }
    }
}
