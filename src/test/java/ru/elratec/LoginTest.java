/*
 * Walks through VK sign-in and sign-out against the API stub. After sign-in the profile appears in
 * the panel and later feed requests are signed; sign-out clears the panel, the VK session and the
 * saved communities.
 */
package ru.elratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elratec.TestSupport.latest;
import static ru.elratec.TestSupport.open;
import static ru.elratec.TestSupport.saveGroup;
import static ru.elratec.TestSupport.waitUntil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.elratec.activities.MainActivity;
import ru.elratec.classes.App;
import vkstub.VkApiStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void signInSignsRequestsAndSignOutClears() throws Exception {
        VkApiStub stub = VkApiStub.start();
        saveGroup(0, 101, "Новости города", "0");
        MainActivity activity = open();
        final TextView name = (TextView) activity.findViewById(R.id.name_user);
        final ImageView photo = (ImageView) activity.findViewById(R.id.profile);
        // Before sign-in the panel shows the default picture.
        assertEquals(R.drawable.default_user, shadowOf(photo.getDrawable()).getCreatedFromResId());

        // The SDK's sign-in activity runs; VK's page in it is not rebuilt, so its answer is given here
        activity.findViewById(R.id.login).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        VKServiceActivity vk = Robolectric.buildActivity(VKServiceActivity.class, signIn).setup().get();
        vk.onActivityResultPublic(VKServiceActivity.VKServiceType.Authorization.getOuterCode(), Activity.RESULT_OK,
                new Intent().putExtra("extra-token-data", "access_token=token7&user_id=7&secret=secret7&expires_in=0&https_required=1"));
        assertTrue(vk.isFinishing());
        shadowOf(activity).receiveResult(signIn, shadowOf(vk).getResultCode(), shadowOf(vk).getResultIntent());
        // Waits until the name is filled and the photo is no longer a resource drawable, which
        // means the downloaded picture is in place.
        waitUntil(() -> name.getText().length() > 0 && shadowOf(photo.getDrawable()).getCreatedFromResId() <= 0);
        // The name shows the last name, a line break, then the first name.
        assertEquals("Петров\nИван", name.getText().toString());
        assertTrue(VKSdk.isLoggedIn());

        assertEquals(3, latest(activity).getAdapter().getCount());
        String request = stub.requests.get(stub.requests.size() - 1);
        // The last feed request carries the token and a sig, so requests are signed once the user
        // is signed in.
        assertTrue(request, request.startsWith("/method/wall.get?") && request.contains("&access_token=token7&sig="));

        activity.findViewById(R.id.logout).performClick();
        assertFalse(VKSdk.isLoggedIn());
        assertEquals("", name.getText().toString());
        assertEquals(R.drawable.default_user, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // Sign-out removes Gids_size, so no community remains saved.
        assertFalse(activity.getSharedPreferences(App.APP_PREFERENCES, Context.MODE_PRIVATE).contains("Gids_size"));
    }
}
