/*
 * Runs on a background thread with the token from sign-in. Then, on the main thread, it saves the
 * profile and refreshes the panel through User.
 */
package ru.elratec.parsing;

import android.os.AsyncTask;

import com.vk.sdk.VKAccessToken;

import java.io.InputStreamReader;
import java.net.URL;

import org.acra.ACRA;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import ru.elratec.Func;
import ru.elratec.classes.User;

/**
 * After sign-in: asks users.get for the signed-in user's name and photo, saves them and updates
 * the user panel. Nothing is saved when the request fails.
 */
public class ParsingUser extends AsyncTask<VKAccessToken, Void, JSONObject> {

    @Override
    protected JSONObject doInBackground(VKAccessToken... tokens) {
        String request = "/method/users.get?v=3.0&user_ids=" + tokens[0].userId + "&fields=photo_medium"
                + "&access_token=" + tokens[0].accessToken;
        // The signature is the MD5 of the path and query so far plus the token's secret. The host
        // is added afterwards and is not signed, so any parameter added after this line would fall
        // outside the signature.
        request += "&sig=" + Func.MD5(request + tokens[0].secret);
        try (InputStreamReader reader = new InputStreamReader(new URL("https://api.vk.com" + request).openStream(), "UTF-8")) {
            JSONArray response = (JSONArray) ((JSONObject) new JSONParser().parse(reader)).get("response");
            // An answer without response, such as a VK error object, gives null just as a failure
            // does.
            return response == null ? null : (JSONObject) response.get(0);
        } catch (Exception e) {
            ACRA.getErrorReporter().handleException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject user) {
        if (user == null) return;
        User.saveToSettings(user.get("first_name").toString(), user.get("last_name").toString(),
                user.get("photo_medium").toString(), user.get("uid").toString());
        User.updateUserPanel();
    }
}
