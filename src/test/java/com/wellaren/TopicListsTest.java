/*
 * Checks the topic lists of the spinner's sections, what tapping a row opens, the row menu's
 * subscribe and share actions, and how drags show or hide the bars, against the stub server.
 * Sections are chosen by spinner position, and rows are read through rowTexts, which inflates
 * every adapter row afresh. Subscription state is read back through the app's forum manager rather
 * than the screen.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.learn.german.chi.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

import app.core.data.forum.Topic;

/** The topic lists of the bar's sections, opening rows, the row menu, scrolling. */
@RunWith(RobolectricTestRunner.class)
public class TopicListsTest extends ForumTestBase {

    /**
     * Selects the section, then reads one text id from every row of the visible topic fragment.
     * Rows without that view are skipped, so R.id.title yields the forum rows of the list and
     * R.id.topictitle its topic rows.
     */
    public List<String> sectionTitles(MainActivity activity, int section, int textId) {
        selectSection(activity, section);
        ForumTopicFragment fragment = find(activity.getSupportFragmentManager(), "ForumTopicFragment");
        return rowTexts(fragment.listView, textId);
    }

    @Test
    public void eachSectionListsTheSignedInUsersTopics() throws Exception {
        signIn("anna");
        MainActivity activity = launchMain();

        // Subscribed: the subscribed forums first, then the subscribed topics.
        assertEquals(Arrays.asList("Grammar", "Cases", "Vocabulary"), sectionTitles(activity, 1, R.id.title));
        assertEquals(Arrays.asList("Today's word: Feierabend", "Dative or accusative?", "Word list 1", "Hello from anna"),
                sectionTitles(activity, 1, R.id.topictitle));
        List<String> unread = sectionTitles(activity, 2, R.id.topictitle);
        assertTrue(unread.contains("Separable verbs"));
        assertFalse(unread.contains("Hello from anna"));
        assertEquals("Today's word: Feierabend", sectionTitles(activity, 3, R.id.topictitle).get(0));
        List<String> participated = sectionTitles(activity, 4, R.id.topictitle);
        assertTrue(participated.containsAll(Arrays.asList("Separable verbs", "Hi, I'm ben")));
        assertFalse(participated.contains("Favourite German films"));
        List<String> started = sectionTitles(activity, 5, R.id.topictitle);
        assertTrue(started.contains("Hello from anna"));
        assertFalse(started.contains("Hi, I'm ben"));
        List<String> replied = sectionTitles(activity, 6, R.id.topictitle);
        assertTrue(replied.contains("Hi, I'm ben"));
        assertFalse(replied.contains("Hello from anna"));
    }

    @Test
    public void openingRowsOpensTheTopicPageOrTheForum() throws Exception {
        signIn("anna");
        MainActivity activity = launchMain();
        // Row 1 follows the header: the first announcement.
        click(openVocabulary(activity).listView, 1);
        // Each started intent is queued on the shadow activity, and this takes the oldest one. The
        // expected URL carries the stub's port, which is a free port because startServer asks for
        // port 0.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:" + server.getPort() + "/announcement/203-forum-rules?f=7", view.getDataString());

        // In the Subscribed list a parent forum opens its sub-forums, a leaf forum its topics.
        selectSection(activity, 1);
        // As in the Vocabulary list, position 0 holds a header without a title view, which
        // rowTexts leaves out. Position 1 is therefore Grammar, a parent forum, and position 3 is
        // Vocabulary.
        click(this.<ForumTopicFragment>find(activity.getSupportFragmentManager(), "ForumTopicFragment").listView, 1);
        ForumBrowseFragment grammar = find(activity.getSupportFragmentManager(), "ForumBrowseFragment");
        assertEquals(Arrays.asList("Cases", "Verbs"), rowTexts(grammar.listView, R.id.title));
        activity.onBackPressed();
        idle();
        click(this.<ForumTopicFragment>find(activity.getSupportFragmentManager(), "ForumTopicFragment").listView, 3);
        ForumTopicFragment vocabulary = find(activity.getSupportFragmentManager(), "ForumTopicFragment");
        // Seven is Vocabulary's forum id in the seed data, the same forum openVocabulary opens
        // from the root list.
        assertEquals("7", vocabulary.forumId);
        assertTrue(rowTexts(vocabulary.listView, R.id.topictitle).contains("Word list 1"));
    }

    /** Picks a context menu item for the row at this list position. */
    public static void pick(ForumTopicFragment fragment, int itemId, int position) {
        // RoboMenuItem carries no menu info, so an anonymous subclass supplies an
        // AdapterContextMenuInfo in place of the one a long press on the row would give. That info
        // has no target view and uses the position as both position and id.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        fragment.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    /**
     * Reads the server's subscriptions through the app's forum manager, so the test sees what the
     * menu action actually sent.
     */
    public boolean subscribed(String topicId) throws Exception {
        for (Topic topic : app.forumManager.getSubscribedTopics(1, 0, 20))
            if (topic.topicId.equals(topicId))
                return true;
        return false;
    }

    @Test
    public void rowMenuTogglesSubscriptionAndShares() throws Exception {
        signIn("anna");
        MainActivity activity = launchMain();
        ForumTopicFragment fragment = openVocabulary(activity);
        // List position 1, the row under the header, is the announcement 203.
        assertFalse(subscribed("203"));
        pick(fragment, R.id.menu_toggle_subscribe, 1);
        assertTrue(subscribed("203"));
        // Picking the same item again clears the subscription, so the item toggles rather than
        // only subscribing.
        pick(fragment, R.id.menu_toggle_subscribe, 1);
        assertFalse(subscribed("203"));

        pick(fragment, R.id.menu_share, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; its text is the topic title, a
        // blank line, then the topic URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Forum rules\n\nhttp://localhost:" + server.getPort() + "/announcement/203-forum-rules?f=7",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Sends one gesture at x 10: down, move 50 ms later, then up 50 ms after that. The main looper
     * is idled so the bars' reactions have run before the asserts.
     */
    public static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, toY, 0));
        idle();
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() {
        MainActivity activity = launchMain();
        ForumTopicFragment fragment = openVocabulary(activity);
        View bar = activity.findViewById(R.id.section_bar);
        ListView list = fragment.listView;

        // Moving the finger 300 pixels up the list hides the floating button, the toolbar and the
        // section bar; the reverse drag below shows all three again.
        drag(list, 400, 100);
        assertTrue(fragment.fab.isHidden());
        assertFalse(activity.isToolbarShown());
        assertEquals(View.GONE, bar.getVisibility());

        drag(list, 100, 400);
        assertFalse(fragment.fab.isHidden());
        assertTrue(activity.isToolbarShown());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
