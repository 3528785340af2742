/*
 * Walks the forum browser from the main screen into a category and a leaf forum and back, and
 * checks the rows each screen shows against the stub server's seed forums. Every lookup goes
 * through find, which returns only a visible fragment with the tag. Fetching the browse fragment
 * again after each click or back press therefore reads whichever browse list is on screen.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.learn.german.chi.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Browsing the forums from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ForumTestBase {

    @Test
    public void browsesCategoriesAndForumsAndBack() {
        MainActivity activity = launchMain();
        ListView root = this.<ForumBrowseFragment>find(activity.getSupportFragmentManager(), "ForumBrowseFragment").listView;
        assertEquals(Arrays.asList("General", "Grammar", "Vocabulary", "Archive"), rowTexts(root, R.id.title));

        // A category opens its sub-forums.
        click(root, 0);
        ListView sub = this.<ForumBrowseFragment>find(activity.getSupportFragmentManager(), "ForumBrowseFragment").listView;
        assertEquals(Arrays.asList("Introductions", "Off-topic"), rowTexts(sub, R.id.title));
        activity.onBackPressed();
        idle();
        // Fetched again instead of reusing root, so the count of four is taken from the browse
        // list that is visible after back.
        root = this.<ForumBrowseFragment>find(activity.getSupportFragmentManager(), "ForumBrowseFragment").listView;
        assertEquals(4, root.getAdapter().getCount());

        // A leaf forum opens its topics; back returns to the root forums.
        click(root, 2);
        ForumTopicFragment topics = find(activity.getSupportFragmentManager(), "ForumTopicFragment");
        assertTrue(rowTexts(topics.listView, R.id.topictitle).contains("Today's word: Feierabend"));
        activity.onBackPressed();
        idle();
        // find skips fragments that are not visible, so null means no visible topic list is left
        // after back.
        assertNull(find(activity.getSupportFragmentManager(), "ForumTopicFragment"));
        assertEquals(4, this.<ForumBrowseFragment>find(activity.getSupportFragmentManager(), "ForumBrowseFragment")
                .listView.getAdapter().getCount());
    }
}
