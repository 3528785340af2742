/*
 * Checks how the Vocabulary topic list orders, pages, draws and fails, using the fragment
 * openVocabulary opens. Several tests change an adapter item in place and then inflate its row
 * again through row, which asks the adapter for a fresh view each call. The failure tests stop the
 * stub server, so the next request the fragment makes fails.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.learn.german.chi.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import app.core.data.forum.ForumListItem;
import app.core.util.DateHelper;
import stubs.forum.ForumStubServer;

/** The rules of the topic list, on the "Vocabulary" forum (id 7) of the stub's seed data. */
@RunWith(RobolectricTestRunner.class)
public class TopicRulesTest extends ForumTestBase {

    @Test
    public void pageZeroPutsAnnouncementsThenStickiesReversedAndKeepsDeletedRegularTopic() {
        ForumTopicFragment f = openVocabulary(launchMain());
        // Eight fixed ids followed by 102 to 117, sixteen more, make the 24 rows that page zero
        // holds.
        List<String> expected = new ArrayList<String>(Arrays.asList(
                "203", "202", "201", "200", "204", "100", "101", "206"));
        for (int i = 102; i <= 117; i++)
            expected.add(String.valueOf(i));
        assertEquals(expected, topicIds(f));
        assertEquals("Forum rules", f.adapter.getItem(0).title);
        // Position 7 is topic 206; its title alone gets the strike-through flag, while the title
        // at position 6, topic 101, does not.
        assertEquals("Deleted topic", title(f, 7).getText().toString());
        assertTrue((title(f, 7).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertFalse((title(f, 6).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void scrollingToTheEndLoadsTheLastPageOnceAndRefreshStartsOver() {
        ForumTopicFragment f = openVocabulary(launchMain());
        // Page zero holds 24 rows, with a loading footer while more pages are expected.
        assertEquals(24, f.adapter.getCount());
        assertEquals(0, f.page);
        assertTrue(f.hasMore);
        assertEquals(1, f.listView.getFooterViewsCount());

        // A tap on the loading footer opens nothing.
        tapFooterWhileLoading(f.listView);
        assertEquals(1, f.page);
        assertFalse(f.hasMore);
        assertEquals(0, f.listView.getFooterViewsCount());
        assertEquals(Arrays.asList("118", "119", "205"), topicIds(f).subList(24, 27));
        // Position 26 is topic 205, whose row shows the close icon.
        assertEquals(View.VISIBLE, visibility(f, 26, R.id.close));

        // With hasMore false, another scroll to the end requests nothing: the count stays at 27
        // and page stays at 1.
        scrollToEnd(f.listView);
        assertEquals(27, f.adapter.getCount());
        assertEquals(1, f.page);

        // A swipe refresh starts at the top of the list.
        f.listView.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Refresh drops the loaded pages and loads page zero again, giving 24 rows that start with
        // 203. One scroll to the end then brings the count back to 27.
        f.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(24, f.adapter.getCount());
        assertEquals(0, f.page);
        assertEquals("203", f.adapter.getItem(0).topicId);
        scrollToEnd(f.listView);
        assertEquals(27, f.adapter.getCount());
    }

    @Test
    public void authorFallsBackFromNameToDisplayNameToUserName() {
        ForumTopicFragment f = openVocabulary(launchMain());
        // Position 4 is topic 204. Each step clears the field the previous one showed, so the
        // author falls back from name to display name to user name, and to an empty string when
        // all three are null.
        ForumListItem item = f.adapter.getItem(4);
        assertEquals("anna", author(f, 4));
        item.authorName = null;
        item.authorDisplayName = "Anna K.";
        assertEquals("Anna K.", author(f, 4));
        item.authorDisplayName = null;
        item.authorUserName = "anna_k";
        assertEquals("anna_k", author(f, 4));
        item.authorUserName = null;
        assertEquals("", author(f, 4));
    }

    @Test
    public void zeroCountsHideNumberIconAndBreakers() {
        ForumTopicFragment f = openVocabulary(launchMain());
        // Letters in the expected strings follow this order: reply number and icon, view number
        // and icon, like number and icon, then breaker3, breaker and breaker2.
        int[] all = {R.id.reply_num, R.id.reply_icon, R.id.view_num, R.id.view_icon,
                R.id.like_num, R.id.like_icon, R.id.breaker3, R.id.breaker, R.id.breaker2};
        // 204: 2 replies, 20 views, 1 like, and a time: both breakers
        assertVisibility(f, 4, all, "VVVVVVVVV");
        assertEquals("20", ((TextView) row(f, 4).findViewById(R.id.view_num)).getText().toString());
        // 203: no replies, 210 views, no likes: only the breaker between views and time
        assertVisibility(f, 0, all, "GGVVGGGGV");
        // Changed on the adapter's own item, so the next row inflation sees it without reloading.
        f.adapter.getItem(0).viewCount = 0;
        // only the time left: no breaker
        assertVisibility(f, 0, all, "GGGGGGGGG");
    }

    @Test
    public void timeOfTodayShowsTheClockAndOlderTheDateOfTheLastReply() {
        ForumTopicFragment f = openVocabulary(launchMain());
        Date now = new Date();
        // Giving 204 a last reply time of now selects DateHelper's clock form. Row 5 keeps its
        // seeded time and gets the date form; both use the default time zone.
        f.adapter.getItem(4).lastReplyTime = now;
        assertEquals(DateHelper.formatTime(app, now, TimeZone.getDefault()), text(f, 4, R.id.topictime));
        ForumListItem older = f.adapter.getItem(5);
        assertEquals(DateHelper.formatDate(app, older.lastReplyTime, TimeZone.getDefault()),
                text(f, 5, R.id.topictime));
    }

    @Test
    public void stickyAndAnnouncementIconsFollowTheirFlags() {
        ForumTopicFragment f = openVocabulary(launchMain());
        int[] icons = {R.id.topic_ann, R.id.topic_sticky, R.id.close};
        // Letters follow the icons announcement, sticky and close: row 0 shows only the
        // announcement icon, row 2 only the sticky icon, and row 4 none.
        assertVisibility(f, 0, icons, "VGG");
        assertVisibility(f, 2, icons, "GVG");
        assertVisibility(f, 4, icons, "GGG");
        assertEquals(app.getResources().getColor(R.color.theme_light_title), title(f, 4).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeInflatesTheDarkCard() {
        ForumTopicFragment f = openVocabulary(launchMain());
        assertEquals(app.getResources().getColor(R.color.card_background_dark),
                ((ColorDrawable) row(f, 4).getBackground()).getColor());
        assertEquals(app.getResources().getColor(R.color.theme_dark_title), title(f, 4).getCurrentTextColor());
    }

    @Test
    public void failedLoadShowsTheStandardErrorAndTheEmptyView() {
        ForumTopicFragment f = openVocabulary(launchMain());
        // Stopping the server before the refresh makes the load fail; the toast carries the app's
        // standard error text and the empty view replaces the list.
        server.stop();
        f.onRefresh();
        idle();
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEmptyShown(f);
    }

    @Test
    public void failedPageKeepsTheRowsAndTheNextScrollLoadsIt() {
        ForumTopicFragment f = openVocabulary(launchMain());
        // The port is kept so that the restarted server listens where module.href already points.
        int port = server.getPort();
        server.stop();
        // A failed next page keeps the 24 loaded rows, so the list stays visible and the empty
        // view stays gone.
        scrollToEnd(f.listView);
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, f.listView.getVisibility());
        assertEquals(View.GONE, f.emptyView.getVisibility());

        server = ForumStubServer.start(port);
        scrollToEnd(f.listView);
        // The failed request did not use up the page: after the restart one more scroll loads page
        // 1, giving 24 + 3 = 27 rows.
        assertEquals(27, f.adapter.getCount());
    }

    @Test
    public void startedByWithoutUserShowsTheServerMessageAndTheEmptyView() {
        MainActivity activity = launchMain();
        // With no one signed in, the stub gets neither a user name nor an id for this section and
        // answers with its failure text "Unknown user", which the app shows as the toast.
        selectSection(activity, 5);
        ForumTopicFragment f = find(activity.getSupportFragmentManager(), "ForumTopicFragment");
        assertEquals("Unknown user", ShadowToast.getTextOfLatestToast());
        assertEmptyShown(f);
    }

    /**
     * Reads topicId straight from the adapter items, so no views are inflated.
     */
    private static List<String> topicIds(ForumTopicFragment f) {
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < f.adapter.getCount(); i++)
            ids.add(f.adapter.getItem(i).topicId);
        return ids;
    }

    private static View row(ForumTopicFragment f, int position) {
        // Passing null as the convertView makes a new row on each call, so edits to adapter items
        // show up; the row is not attached to the list.
        return f.adapter.getView(position, null, f.listView);
    }

    private static TextView title(ForumTopicFragment f, int position) {
        return (TextView) row(f, position).findViewById(R.id.topictitle);
    }

    private static String text(ForumTopicFragment f, int position, int id) {
        return ((TextView) row(f, position).findViewById(id)).getText().toString();
    }

    private static String author(ForumTopicFragment f, int position) {
        return text(f, position, R.id.topicauthor);
    }

    private static int visibility(ForumTopicFragment f, int position, int id) {
        return row(f, position).findViewById(id).getVisibility();
    }

    /** expected holds one letter per id: V visible, G gone. */
    private static void assertVisibility(ForumTopicFragment f, int position, int[] ids, String expected) {
        View row = row(f, position);
        StringBuilder actual = new StringBuilder();
        for (int id : ids)
            actual.append(row.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : 'G');
        assertEquals(expected, actual.toString());
    }

    private static void assertEmptyShown(ForumTopicFragment f) {
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        assertEquals(View.GONE, f.listView.getVisibility());
    }
}
