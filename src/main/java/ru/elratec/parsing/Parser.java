/*
 * Fetches recent wall posts from the VK API in the background for every group saved in the
 * settings file, turns them into display rows and binds them to a ListView on the UI thread.
 * doInBackground loops over the saved groups, requests each wall and parses each response line as
 * JSON. It appends one entry per accepted post to seven parallel lists that share an index. It
 * remembers the highest post id seen per group through Func, which limits ten-post requests to
 * posts newer than that id. onPostExecute sorts the lists newest first and hands them to
 * LazyAdapterNews, with clicks opening each post's link; setListView must be called before
 * execution, or nothing is shown.
 */
package ru.elratec.parsing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.acra.ACRA;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ru.elratec.Func;
import ru.elratec.R;
import ru.elratec.classes.App;
import ru.elratec.classes.Log;
import ru.elratec.listview.LazyAdapterNews;

/**
 * Takes the post count per group as its first argument; the result list of maps is built in
 * doInBackground, but onPostExecute reads the field lists directly.
 */
public class Parser extends AsyncTask<String, Void, ArrayList<Map<String, Object>>> {
    /**
     * These seven lists hold one entry per accepted post at the same index; the sort in
     * onPostExecute swaps them together to keep that alignment.
     */
    ArrayList<String> text = new ArrayList<>();
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> link = new ArrayList<>();
    ArrayList<String> ava = new ArrayList<>();
    ArrayList<String> name = new ArrayList<>();
    ArrayList<String> images = new ArrayList<>();
    ArrayList<Integer> datesStamp = new ArrayList<>();
    /**
     * Rows of date label and text, extended in doInBackground after each group so entries from
     * earlier groups are not added twice.
     */
    ArrayList<Map<String, Object>> data = new ArrayList<>();
    Activity activity;
    ListView listView;
    Func f = Func.getInstance();
    SharedPreferences mSettings;
    /**
     * Same value as App.APP_PREFERENCES, so this opens the same preferences file.
     */
    public static final String APP_PREFERENCES = "settingsapp";


    public Parser(Activity ac) {
        activity = ac;
    }

    /**
     * Must be called before execute; onPostExecute skips all display work while the list view is
     * null.
     */
    public void setListView(ListView listV) {
        listView = listV;
    }

    @Override
    protected ArrayList<Map<String, Object>> doInBackground(String... args) {
        f.setmSettings(activity);
        mSettings = activity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences prefs = activity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Groups are stored as a count under Gids_size plus per-index keys Gids_q, GetPost_q,
        // Names_q and Images_q; with no count the loop is skipped and an empty result is returned.
        int size = prefs.getInt("Gids_size", 0);
        for (int q = 0; q < size; q++) {
            long time = System.currentTimeMillis();
            String http = "https://";
            String host = "api.vk.com";
            // Example: with group id 123, args[0] of 10 and GetPost_0 of 1, the path is
            // /method/wall.get?v=3.0&owner_id=-123&count=10&filter=owner; the minus sign makes
            // owner_id refer to a group.
            String request = "/method/wall.get?v=3.0&owner_id=-" + prefs.getString("Gids_" + q, null) + "&count=" + args[0] + "&filter=" + getFilter(prefs.getString("GetPost_" + q, null));
            if (VKSdk.isLoggedIn()) {
                // The token is appended before the signature so the hashed string includes it.
                request += "&access_token=" + VKAccessToken.currentToken().accessToken;
                // MD5(req + secret)
                request += "&sig=" + Func.MD5(request + VKAccessToken.currentToken().secret);
            }
            String address = http + host + request;
            BufferedReader br = null;
            try {
                // On a connection failure br stays null: a toast reports it on the UI thread, and
                // this group is skipped with its saved last id untouched.
                br = new BufferedReader(new InputStreamReader(new URL(address).openConnection().getInputStream()));
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,
                                activity.getString(R.string.connect_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            f.setmSettings(activity);
            // lastID starts from the saved value, so the stored id for a group can only grow.
            int lastID = f.getLastIDNews("" + q);
            if (br != null) {
                try {

                    JSONObject jsonObj;
                    JSONObject error;
                    String s;
                    JSONParser parser;
                    JSONArray posts;
                    // Each line read is parsed as a complete JSON document.
                    while ((s = br.readLine()) != null) {
                        Log.e("s", s);
                        parser = new JSONParser();
                        jsonObj = (JSONObject) parser.parse(s);

                        if (!jsonObj.containsKey("error")) {
                            posts = (JSONArray) jsonObj.get("response");
                            JSONObject post;
                            // Index 0 of the response array is skipped; elements from 1 on are
                            // cast to posts.
                            for (int i = 1; i < posts.size(); i++) {
                                try {
                                    post = (JSONObject) posts.get(i);

                                    boolean add = true;
                                    int id = Integer.valueOf(post.get("id").toString());
                                    // For ten-post requests, a post is kept only if its id is
                                    // above the saved last id, and none are kept while that id is
                                    // still 0.
                                    if ("10".equals(args[0])) {
                                        if (id <= f.getLastIDNews("" + q) || f.getLastIDNews("" + q) == 0)
                                            add = false;
                                    }
                                    // The maximum is tracked for every post, kept or not, so the
                                    // next save covers all ids seen.
                                    if (id > lastID) {
                                        lastID = id;
                                    }
                                    if (add) {
                                        long val = Long.parseLong(post.get("date").toString());
                                        // The date field is taken as Unix seconds, hence the
                                        // factor 1000; formatted in GMT+3, a date of 0 shows as
                                        // 01.01.1970 03:00.
                                        java.util.Date date = new java.util.Date(val * 1000L);
                                        SimpleDateFormat sdf = new SimpleDateFormat(
                                                "dd.MM.yyyy HH:mm");
                                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+3"));
                                        String formattedDate = sdf.format(date);
                                        dates.add(formattedDate);
                                        // The raw seconds are kept separately as the sort key for
                                        // onPostExecute.
                                        datesStamp.add(Integer.parseInt(post.get("date").toString()));
                                        String dopText = "";
                                        // A null slot is added first so every post has exactly one
                                        // image entry; each attachment type below replaces that
                                        // last slot, and a later type overrides an earlier one.
                                        images.add(null);
                                        if (post.get("attachment") != null) {
                                            JSONObject attachment = (JSONObject) post
                                                    .get("attachment");
                                            if (attachment.get("photo") != null) {
                                                JSONObject photo = (JSONObject) attachment
                                                        .get("photo");
                                                images.remove(images.size() - 1);
                                                // Apostrophes are stripped from every image address
                                                // taken here.
                                                images.add(photo.get("src_big")
                                                        .toString().replaceAll("(')", ""));
                                            }
                                            if (attachment.get("doc") != null) {
                                                JSONObject doc = (JSONObject) attachment
                                                        .get("doc");
                                                if (doc.get("thumb") != null) {
                                                    images.remove(images.size() - 1);
                                                    images.add(doc.get("thumb").toString().replaceAll("(')", ""));
                                                    // dopText names the attachment kind and is
                                                    // overwritten by each later match, so graffiti,
                                                    // checked last, wins over the others.
                                                    dopText = activity.getResources().getString(R.string.gif);

                                                }
                                            }
                                            if (attachment.get("album") != null) {
                                                JSONObject album = (JSONObject) attachment
                                                        .get("album");
                                                if (album.get("thumb") != null) {
                                                    JSONObject thumb = (JSONObject) album.get("thumb");
                                                    images.remove(images.size() - 1);
                                                    images.add(thumb.get("src_big").toString().replaceAll("(')", ""));
                                                    dopText = activity.getResources().getString(R.string.album);

                                                }
                                            }
                                            if (attachment.get("video") != null) {
                                                JSONObject video = (JSONObject) attachment
                                                        .get("video");
                                                images.remove(images.size() - 1);
                                                images.add(video.get("image_big").toString().replaceAll("(')", ""));
                                                dopText = video.get("title").toString() + "\n" + activity.getResources().getString(R.string.video);
                                            }
                                            if (attachment.get("audio") != null) {
                                                JSONObject audio = (JSONObject) attachment
                                                        .get("audio");
                                                dopText = audio.get("artist").toString() + " - " + audio.get("title").toString() + ".mp3";
                                            }
                                            if (attachment.get("poll") != null) {
                                                dopText = activity.getResources().getString(R.string.poll);
                                            }
                                            if (attachment.get("page") != null) {
                                                dopText = activity.getResources().getString(R.string.page);
                                            }
                                            if (attachment.get("link") != null) {
                                                dopText = activity.getResources().getString(R.string.link);
                                            }
                                            if (attachment.get("note") != null) {
                                                dopText = activity.getResources().getString(R.string.note);
                                            }
                                            if (attachment.get("posted_photo") != null) {
                                            }
                                            if (attachment.get("app") != null) {
                                            }
                                            if (attachment.get("graffiti") != null) {
                                                dopText = activity.getResources().getString(R.string.graffiti);
                                            }

                                        }
                                        // Line-break tags become newlines, and a copy_text field,
                                        // when present, is put on the lines before the post's own
                                        // text.
                                        String strText = post.get("text").toString()
                                                .replaceAll("(<br>)", "\n");
                                        if (post.get("copy_text") != null) {
                                            strText = post.get("copy_text")
                                                    .toString()
                                                    .replaceAll("(<br>)", "\n") + "\n"
                                                    + strText;
                                        }
                                        // Text over 241 characters keeps its first 240 plus a
                                        // space and the read-more string; a 300-character post
                                        // becomes 240 characters, a space and that string, while
                                        // one of exactly 241 stays whole.
                                        if (strText.length() > 241)
                                            strText = strText.substring(0, 240) + " " + activity.getResources().getString(R.string.readmore);
                                        // The newline separator is added only when both the text
                                        // and the attachment label are non-empty.
                                        if (strText.length() > 0 && dopText.length() > 0)
                                            dopText = "\n" + dopText;
                                        strText = strText + dopText;
                                        // Tags are stripped after the label is appended, so the
                                        // whole combined string is cleaned.
                                        text.add(stripTags(strText));
                                        link.add("http://vk.com/club" + prefs.getString("Gids_" + q, null) + "?w=wall-" + prefs.getString("Gids_" + q, null) + "_" + post.get("id").toString());
                                        // Avatar and name come from the group's saved settings,
                                        // the same for every post of that group.
                                        ava.add(prefs.getString("Images_" + q, null));
                                        name.add(prefs.getString("Names_" + q, null));

                                    }
                                } catch (Exception e) {
                                    // A failing post is reported, the entries already added for it
                                    // are dropped so the lists stay aligned, and the loop moves on
                                    // to the next element.
                                    ACRA.getErrorReporter().handleException(e);
                                    // Example: with three finished posts, a failure after the
                                    // fourth date was added leaves dates at size 4, and index 3 is
                                    // removed.
                                    if (dates.size() > text.size()) dates.remove(text.size());
                                    if (datesStamp.size() > text.size()) datesStamp.remove(text.size());
                                    if (images.size() > text.size()) images.remove(text.size());
                                }
                            }
                        } else {
                            error = (JSONObject) jsonObj.get("error");
                            // Error code 15 produces a toast naming the group with an
                            // access-denied message, code 8 one asking for authorisation, and any
                            // other code goes to the crash reporter with the masked request.
                            if (error.get("error_code").toString()
                                    .equals("15"))
                                App.showToast(
                                        App.appContext
                                                .getString(R.string.in_group)
                                                + " «"
                                                + prefs.getString( "Names_" + q, null)
                                                + "» "
                                                + App.appContext
                                                .getString(R.string.access_is_denied)
                                                + ". "
                                                + App.appContext
                                                .getString(R.string.access_is_denied1),
                                        Toast.LENGTH_LONG);
                            else if (error.get("error_code").toString()
                                    .equals("8"))
                                App.showToast(
                                        App.appContext
                                                .getString(R.string.need_auth),
                                        Toast.LENGTH_LONG);
                            else {
                                // the access token is masked before the address goes into the report
                                ACRA.getErrorReporter().putCustomData("error", address.replaceAll("access_token=[^&]*", "access_token=***") + ' ' + error.toString());
                                ACRA.getErrorReporter().handleException(null);
                            }
                            // reading stops after an error response
                            break;
                        }

                    }

                } catch (Exception e) {
                    // Parse or cast failures for the whole response are reported here, and the
                    // finally block closes the reader in every case.
                    ACRA.getErrorReporter().handleException(e);
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
                // Starting at data.size() adds rows only for posts appended by this group; each
                // row holds the localised date label and the text.
                for (int i = data.size(); i < this.getText().size(); i++) {
                    Map<String, Object> m = new HashMap<>();

                    m.put("textView2", activity.getString(R.string.date) + ": " + dates.get(i));
                    m.put("textView3", text.get(i));
                    data.add(m);
                }

                // The highest id seen is saved under the group's index, and only when a response
                // reader was opened.
                f.saveLastIDNews(lastID, "" + q);
                try {
                    // If this group took under 500 ms, the thread sleeps a full 500 ms more, so
                    // requests start at least 500 ms apart.
                    if (System.currentTimeMillis() - time < 500)
                        Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

    public ArrayList<String> getLink() {
        return link;
    }

    public ArrayList<String> getText() {
        return text;
    }

    public ArrayList<String> getDates() {
        return dates;
    }


    public ListView getListView() {
        return listView;
    }


    /**
     * The first pattern removes any tag of one or more non-newline characters, so a<b>c</b>
     * becomes ac; the second removes tags made only of newlines, which the dot cannot match.
     */
    public String stripTags(String xmlStr) {
        return xmlStr.replaceAll("<(.)+?>", "").replaceAll("<(\n)+?>", "");
    }

    @Override
    protected void onPostExecute(ArrayList<Map<String, Object>> result) {
        try {
            if (listView != null) {
                // Views with ids 1000 and 1001, when present, are an image and a text view; with
                // posts they are removed from R.id.root, otherwise they become an empty-feed
                // notice.
                ImageView back = (ImageView) activity.findViewById(1000);
                TextView txt = (TextView) activity.findViewById(1001);
                if (back != null) {
                    if (this.getText().size() > 0) {
                        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.root);
                        layout.removeView(back);
                        layout.removeView(txt);
                    } else {
                        back.setImageResource(R.drawable.ic_coffee);

                        int org_width = back.getDrawable().getIntrinsicWidth();
                        int org_height = back.getDrawable().getIntrinsicHeight();
                        // Height is a tenth of App.sHeight capped at 300, and width keeps the
                        // aspect ratio: on a 1920-pixel screen with a 100x80 drawable, height 192
                        // gives width 240.
                        int height = App.sHeight / 10;
                        if (height > 300)
                            height = 300;
                        int width = (int) Math.floor(org_width * height / org_height);

                        //set size to ImageView
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                width, height);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                        back.setLayoutParams(params);
                        txt.setText(activity.getString(R.string.empty));
                    }
                }
                // Sort by Date
                boolean sorted = false;
                // Bubble sort by datesStamp, largest first, swapping all seven lists together;
                // passes repeat until one makes no swap. Stamps 10, 30, 20 become 30, 10, 20 and
                // then 30, 20, 10 in the first pass, and the second pass confirms the order.
                while (!sorted) {
                    sorted = true;
                    for (int i = 0; i < ava.size() - 1; i++) {
                        if (datesStamp.get(i) < datesStamp.get(i + 1)) {
                            Collections.swap(datesStamp, i, i + 1);
                            Collections.swap(ava, i, i + 1);
                            Collections.swap(name, i, i + 1);
                            Collections.swap(dates, i, i + 1);
                            Collections.swap(images, i, i + 1);
                            Collections.swap(link, i, i + 1);
                            Collections.swap(text, i, i + 1);
                            sorted = false;
                        }
                    }
                }

                // Every array is sized by the avatar count, matching the adapter's getCount.
                LazyAdapterNews adapter = new LazyAdapterNews(activity, ava.toArray(new String[ava.size()]), name.toArray(new String[ava.size()]), dates.toArray(new String[ava.size()]), text.toArray(new String[ava.size()]), images.toArray(new String[ava.size()]));
                listView.setAdapter(adapter);
                listView.setDivider(null);
                listView.setDividerHeight(0);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick (AdapterView < ? > parent, View itemClicked,int position,long id){
                        // The clicked position indexes the link list, which the sort kept aligned
                        // with the rows.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getLink().get(position)));
                        activity.startActivity(browserIntent);
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while building the display is reported rather than thrown on the UI
            // thread.
            ACRA.getErrorReporter().handleException(e);
        }

    }

    public String getFilter(String type) {
        // GetPost value 1 maps to owner, 2 to others, anything else to all.
        if (type.equals("1")) {
            return "owner";
        } else if (type.equals("2"))
            return "others";
        else
            return "all";
    }
}
