/*
 * Tracks the signed-in user's name, photo link and id in static fields, with a persisted copy in
 * App's settings that the getters prefer. setInfo fills the fields and saveToSettings stores the
 * same four values. setTextNameUser and setProfile must supply the views before updateUserPanel,
 * which loads the photo and fills the name view.
 */
package ru.elratec.classes;

import android.widget.ImageView;
import android.widget.TextView;

import ru.elratec.DownloadImageTask;
import ru.elratec.R;

public class User {

    static String first_name;
    static String last_name;
    static String foto;
    static String vk_user_id;
    static ImageView profile;
    static TextView nameUser;


    public static String getFirstName() {
        // The stored setting wins when present; otherwise the value from setInfo is returned, null
        // if it was never called.
        return App.getSettings(App.SET_FIRSTNAME) != null ? App.getSettings(App.SET_FIRSTNAME) : first_name;
    }

    public static String getLastName() {
        return App.getSettings(App.SET_LASTNAME) != null ? App.getSettings(App.SET_LASTNAME) : last_name;
    }

    public String getVk_user_id() {
        return App.getSettings(App.SET_VKUSERID) != null ? App.getSettings(App.SET_VKUSERID) : vk_user_id;
    }

    public static void setInfo(String first_name, String last_name,
                               String foto, String vk_user_id) {
        User.first_name = first_name;
        User.last_name = last_name;
        User.foto = foto;
        User.vk_user_id = vk_user_id;
    }

    public static void saveToSettings(String first_name, String last_name,
                                      String foto, String vk_user_id) {
        App.setSettings(App.SET_FIRSTNAME, first_name);
        App.setSettings(App.SET_LASTNAME, last_name);
        App.setSettings(App.SET_FOTO, foto);
        App.setSettings(App.SET_VKUSERID, vk_user_id);
    }

    public static void setTextNameUser(TextView text) {
        nameUser = text;

    }

    public static void setProfile(ImageView ava_image) {
        profile = ava_image;
    }

    public static void updateUserPanel() {
        // Фото пользователя
        // Если была ссылка на фото в настройках

        if (App.getSettings(App.SET_FOTO) != null) {
            // The photo address saved under SET_FOTO is downloaded into the registered profile
            // view, using the current activity.
            new DownloadImageTask(profile, App.getCurrentActivity()).execute(App
                    .getSettings(App.SET_FOTO));
        } else {
            profile.setImageResource(R.drawable.default_user);
        }
        // Text is last name, newline, first name, and appears only when a first name is stored,
        // regardless of the in-memory fields.
        if (App.getSettings(App.SET_FIRSTNAME) != null)
            nameUser.setText(User.getLastName() + "\n" + User.getFirstName());
        else
            nameUser.setText("");
    }

}
