package com.wellaren;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.learn.german.chi.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ForumTestBase {

    @Test
    public void browsesRootCategoryAndBack() {
        MainActivity activity = launchMain();
        ForumBrowseFragment root = find(activity.getSupportFragmentManager(), "ForumBrowseFragment");
        ListView list = root.listView;
        assertEquals(Arrays.asList("General", "Grammar", "Vocabulary", "Archive"), rowTexts(list, R.id.title));
    }
}
