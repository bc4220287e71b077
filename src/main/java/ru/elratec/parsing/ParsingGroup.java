/*
 * Looks up one VK community by numeric id, short name or link on a background thread and shows it
 * as a single row in a ListView. The caller must pass the ListView through setLv before execute,
 * since both the background step and onPostExecute touch it. doInBackground queries
 * groups.getById, stores the parsed id, name, photo and member count in instance fields, and
 * returns null. onPostExecute then reads those fields on the UI thread to build the row. Failures
 * are reported through ACRA or a toast rather than thrown.
 */
package ru.elratec.parsing;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.acra.ACRA;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ru.elratec.Func;
import ru.elratec.R;
import ru.elratec.listview.LazyAdapter;

public class ParsingGroup extends AsyncTask<String, String[], ArrayList<Map<String, Object>>> {
    /**
     * These fields are filled by doInBackground and read by onPostExecute. gid staying null
     * signals that no group was parsed.
     */
    String gid = null;
    String name = null;
    String foto = null;
    String members = null;
    Activity activity;
    ListView lv;

    public ParsingGroup(Activity ac) {
        activity = ac;
    }

    @Override
    protected ArrayList<Map<String, Object>> doInBackground(String... args) {
        // Shows a blank placeholder row at once, posted to the UI thread because this method runs
        // off it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                lv.setVisibility(View.VISIBLE);
                String[] imageUrls = new String[]{" "};
                String[] names = new String[]{""};
                String[] gids = new String[]{" "};
                String[] arrmembers = new String[]{"-"};
                LazyAdapter adapter = new LazyAdapter(activity, imageUrls, names, gids, arrmembers);
                lv.setAdapter(adapter);
            }
        });
        String group_id = args[0];
        if (!isNumeric(args[0])) {
            if (args[0].length() > 5 && (args[0].substring(0, 2).equals("vk") || (args[0].substring(0, 4).equals("http")) || (args[0].substring(0, 3).equals("www")) || (args[0].substring(0, 5).equals("https")))) {
                String[] split = args[0].split("/");
                group_id = split[split.length - 1];
            }
        }
        String http = "https://";
        String host = "api.vk.com";
        String request = "/method/groups.getById?v=3.0&group_id=" + Uri.encode(group_id) + "&fields=members_count";
        // When a user is logged in, the token is appended first. Then sig is computed by Func.MD5
        // over the path and query so far followed by the token secret, so the token must be added
        // before the signature.
        if (VKSdk.isLoggedIn()) {
            request = request + "&access_token=" + VKAccessToken.currentToken().accessToken;
            request = request + "&sig=" + Func.MD5(request + VKAccessToken.currentToken().secret);
        }
        final String address = http + host + request;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new URL(address).openConnection().getInputStream()));
        } catch (Exception e) {
            // On a connection failure br stays null and parsing is skipped. The post step then
            // hides the list because gid is still null.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity, activity.getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
        String s;
        if (br != null) {
            try {
                // Each line is parsed as its own JSON object. If response holds several groups,
                // each one overwrites the fields, so the last one is shown. A bad entry is
                // reported and the loop goes on to the next.
                while ((s = br.readLine()) != null) {
                    JSONParser parser = new JSONParser();
                    JSONObject jsonObj = (JSONObject) parser.parse(s);
                    if (!jsonObj.containsKey("error")) {
                        JSONArray groups = (JSONArray) jsonObj.get("response");
                        for (int i = 0; i < groups.size(); i++) {
                            try {
                                JSONObject group = (JSONObject) groups.get(i);
                                gid = group.get("gid").toString();
                                name = group.get("name").toString();
                                // Apostrophes are stripped from the photo URL.
                                foto = group.get("photo_medium").toString().replaceAll("(')", "");
                                if (group.containsKey("members_count")) {
                                    members = group.get("members_count").toString();
                                } else {
                                    // A missing member count becomes "0".
                                    members = "0";
                                }
                            } catch (Exception e) {
                                ACRA.getErrorReporter().handleException(e);
                            }
                        }
                    } else {
                        JSONObject error = (JSONObject) jsonObj.get("error");
                        // Error codes 100 and 6 are left unreported. Any error stops reading
                        // further lines.
                        if (!error.get("error_code").toString().equals("100") && !error.get("error_code").toString().equals("6")) {
                            // the access token is masked before the address goes into the crash report
                            ACRA.getErrorReporter().putCustomData("error", address.replaceAll("access_token=[^&]*", "access_token=***") + " " + error.toString());
                            ACRA.getErrorReporter().handleException(null);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                ACRA.getErrorReporter().handleException(e);
            } finally {
                try {
                    br.close();
                } catch (IOException e) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. It clears the placeholder and rebuilds a one-row
     * adapter from the fields, and hides the list if gid is still null.
     */
    protected void onPostExecute(ArrayList<Map<String, Object>> result) {
        lv.setVisibility(View.VISIBLE);
        lv.setAdapter(null);
        String[] imageUrls = new String[]{foto};
        String[] names = new String[]{name};
        String[] gids = new String[]{gid};
        if (members == null) {
            members = "0";
        }
        String[] arrmembers = new String[]{members};
        LazyAdapter adapter = new LazyAdapter(activity, imageUrls, names, gids, arrmembers);
        lv.setAdapter(adapter);
        if (gid == null) {
            lv.setVisibility(View.GONE);
        }
    }

    public void setLv(ListView lv) {
        this.lv = lv;
    }

    /**
     * Double.parseDouble trims surrounding whitespace and accepts decimals, exponents and NaN, so
     * "12", " 12 " and "1e3" all count as numeric. A null argument throws rather than returning
     * false.
     */
    public static boolean isNumeric(String str) {
        boolean res = false;
        try {
            Double.parseDouble(str);
            res = true;
        } catch (NumberFormatException e) {
        }
        return res;
    }
}
