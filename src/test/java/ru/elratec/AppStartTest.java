/*
 * Checks the start order: Robolectric creates ElratecApp from the manifest, its onCreate has set
 * App.appContext and initialized the VK SDK, and MainActivity then starts with its layout.
 */
package ru.elratec;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.elratec.activities.MainActivity;
import ru.elratec.classes.App;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationThenMainActivity() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ElratecApp);
        assertNotNull(App.appContext);
        // This line has no assertion: the test fails here if the call throws.
        VKSdk.isLoggedIn();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(activity.findViewById(R.id.root));
    }
}
