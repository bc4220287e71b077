/*
 * Runs the feed against the local VK API stub, restarted for each test. It checks that several
 * communities' walls merge newest first, that only posts after the stored baseline show, that long
 * texts are cut, that tags are stripped, and that failures are reported with toasts. Helpers from
 * TestSupport set up the saved communities and open the screens.
 */
package ru.elratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.elratec.TestSupport.latest;
import static ru.elratec.TestSupport.open;
import static ru.elratec.TestSupport.saveGroup;
import static ru.elratec.TestSupport.text;
import static ru.elratec.TestSupport.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.elratec.activities.MainActivity;
import ru.elratec.parsing.Parser;
import vkstub.VkApiStub;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    VkApiStub stub;

    @Before
    public void setUp() throws Exception {
        stub = VkApiStub.start();
    }

    @Test
    public void latestPostsOfTwoCommunitiesNewestFirst() throws Exception {
        saveGroup(0, 101, "Новости города", "0");
        saveGroup(1, 202, "Клуб путешественников", "0");
        MainActivity activity = open();
        ListView news = latest(activity);
        // Five posts from both communities come back as one list, newest first: row 0 is from the
        // first community, row 1 from the second.
        assertEquals(5, news.getAdapter().getCount());
        View first = news.getAdapter().getView(0, null, news);
        assertEquals("Новости города", text(first, R.id.textView1));
        assertEquals("15.11.2023 03:13", text(first, R.id.textView4));
        // textView2 holds the post text and, on the next line, a line for the post's attachment.
        assertEquals("Голосуем за название парка\nОпрос", text(first, R.id.textView2));
        View second = news.getAdapter().getView(1, null, news);
        assertEquals("Клуб путешественников", text(second, R.id.textView1));
        assertEquals("Песня у костра\nКостёр - Тропа.mp3", text(second, R.id.textView2));
        View last = news.getAdapter().getView(4, null, news);
        assertEquals("15.11.2023 01:13", text(last, R.id.textView4));
        assertEquals("Открыт новый мост\nДвижение с понедельника", text(last, R.id.textView2));
        final ImageView picture = (ImageView) last.findViewById(R.id.imageView2);
        // The picture loads in the background, so the test waits until the stub drawable has been
        // replaced.
        waitUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.transparent_image);
        assertEquals(40, picture.getDrawable().getIntrinsicWidth());

        shadowOf(news).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Tapping a row opens that post on the wall of community 101, post 13.
        assertEquals("http://vk.com/club101?w=wall-101_13", opened.getDataString());
    }

    @Test
    public void newPostsOnlyAfterTheBaseline() throws Exception {
        saveGroup(0, 101, "Новости города", "0");
        MainActivity activity = open();
        // Nothing is new on the first open, so the list is empty and the placeholder image and
        // text appear.
        assertEquals(0, ((ListView) activity.findViewById(R.id.news)).getAdapter().getCount());
        ImageView coffee = (ImageView) activity.findViewById(1000);
        assertEquals(R.drawable.ic_coffee, shadowOf(coffee.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getString(R.string.empty), ((TextView) activity.findViewById(1001)).getText().toString());

        // The new post, by the community itself (owner -101), comes after the baseline, so the
        // next open lists it and the placeholder is gone.
        stub.addPost(101, -101, "Свежая новость");
        activity = open();
        ListView news = (ListView) activity.findViewById(R.id.news);
        assertEquals(1, news.getAdapter().getCount());
        assertEquals("Свежая новость", text(news.getAdapter().getView(0, null, news), R.id.textView2));
        assertNull(activity.findViewById(1000));
    }

    @Test
    public void longTextIsCutAndTagsStripped() throws Exception {
        saveGroup(0, 101, "Новости города", "0");
        MainActivity activity = open();
        String whole = new String(new char[241]).replace('\0', 'a');
        stub.addPost(101, -101, whole);
        stub.addPost(101, -101, whole + "bcd");
        ListView news = latest(activity);
        String readmore = activity.getString(R.string.readmore);
        // The newest text, 244 characters, is cut to its first 240 plus a space and the readmore
        // string; the older one, 241 characters, is shown whole.
        assertEquals(whole.substring(0, 240) + " " + readmore, text(news.getAdapter().getView(0, null, news), R.id.textView2));
        assertEquals(whole, text(news.getAdapter().getView(1, null, news), R.id.textView2));

        Parser parser = new Parser(activity);
        // A tag is removed even across lines, but an empty pair stays: stripTags needs at least
        // one character between the angle brackets.
        assertEquals("a x", parser.stripTags("a <b>x</b>"));
        assertEquals("ab", parser.stripTags("a<\n\n>b"));
        assertEquals("a<>b", parser.stripTags("a<>b"));
    }

    @Test
    public void errorsShowToasts() throws Exception {
        saveGroup(0, 303, "Закрытый клуб", "0");
        MainActivity activity = open();
        // For community 303 the toast names the community and says only members see its posts.
        assertEquals("В сообществе «Закрытый клуб» доступ к записям закрыт. Записи видят только участники",
                ShadowToast.getTextOfLatestToast());

        // Saving at index 0 again replaces the earlier community.
        saveGroup(0, 404, "Стена для своих", "0");
        latest(activity);
        assertEquals(activity.getString(R.string.need_auth), ShadowToast.getTextOfLatestToast());

        // With the stub offline the request fails, and the connection-failure toast shows.
        stub.setOffline(true);
        latest(activity);
        assertEquals(activity.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
    }
}
