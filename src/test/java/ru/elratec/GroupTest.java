/*
 * Searches for communities through the search field against the VK API stub. It checks the result
 * list, the dialog that saves a chosen community, and the feed that follows.
 */
package ru.elratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elratec.TestSupport.latest;
import static ru.elratec.TestSupport.open;
import static ru.elratec.TestSupport.text;
import static ru.elratec.TestSupport.waitUntil;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.elratec.activities.MainActivity;
import ru.elratec.classes.App;
import ru.elratec.parsing.ParsingGroup;
import vkstub.VkApiStub;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    VkApiStub stub;
    MainActivity activity;
    ListView groups;

    @Before
    public void setUp() throws Exception {
        stub = VkApiStub.start();
        activity = open();
        groups = (ListView) activity.findViewById(R.id.groups);
    }

    // Types the text, presses "search" and waits for the task's own result (not its placeholder row)
    private String search(String text) throws Exception {
        // The adapter from before the click, so the wait can tell when a newer one arrives.
        final ListAdapter before = groups.getAdapter();
        ((EditText) activity.findViewById(R.id.search_text)).setText(text);
        activity.findViewById(R.id.search).performClick();
        waitUntil(() -> groups.getAdapter() != before && !" ".equals(((String[]) groups.getAdapter().getItem(0))[0]));
        return ((String[]) groups.getAdapter().getItem(0))[0];
    }

    @Test
    public void linkShortNameAndIdFindTheCommunity() throws Exception {
        // A full link, a link without scheme, a short name and a numeric id all lead to gid 202.
        for (String input : new String[]{"https://vk.com/travelclub", "vk.com/travelclub", "travelclub", "202"}) {
            assertEquals(input, "202", search(input));
        }
        // The first request sent carried only travelclub, so the link's prefix was dropped before
        // asking.
        assertTrue(stub.requests.get(0).contains("group_id=travelclub&"));
        assertEquals(View.VISIBLE, groups.getVisibility());
        View row = groups.getAdapter().getView(0, null, groups);
        assertEquals("Клуб путешественников", text(row, R.id.textView1));
        // The second line shows the member count through the members string.
        assertEquals("Участников: 830", text(row, R.id.textView2));
        assertTrue(ParsingGroup.isNumeric("202"));
        // isNumeric tells a numeric id apart from a short name.
        assertFalse(ParsingGroup.isNumeric("travelclub"));
    }

    @Test
    public void addingTheCommunityWithItsOwnPosts() throws Exception {
        search("citynews");
        shadowOf(groups).performItemClick(0);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the post filter is chosen; it is saved as GetPost_0 = "1" at index 0, the first
        // free one.
        shadowOf(choice.getListView()).performItemClick(1);

        SharedPreferences prefs = activity.getSharedPreferences(App.APP_PREFERENCES, Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("Gids_size", 0));
        assertEquals("101", prefs.getString("Gids_0", null));
        assertEquals("Новости города", prefs.getString("Names_0", null));
        assertEquals("https://pp.userapi.com/g101.png", prefs.getString("Images_0", null));
        assertEquals("1", prefs.getString("GetPost_0", null));

        ListView news = latest(activity);
        // With that filter the feed lists 2 of the community's posts and asks with filter=owner.
        assertEquals(2, news.getAdapter().getCount());
        assertEquals("Голосуем за название парка\nОпрос", text(news.getAdapter().getView(0, null, news), R.id.textView2));
        assertTrue(stub.requests.get(stub.requests.size() - 1).contains("filter=owner"));
    }

    @Test
    public void unknownCommunityHidesTheList() throws Exception {
        // An unknown name gives a result whose first gid is null, and the list is hidden.
        assertNull(search("nosuchgroup"));
        assertEquals(View.GONE, groups.getVisibility());
    }
}
