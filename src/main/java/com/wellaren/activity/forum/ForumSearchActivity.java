/*
 * Reads the query from its intent and titles the toolbar with it. On a fresh start it puts a
 * ForumTopicFragment in Search display mode into search_frame. A selected topic is handed to
 * MainActivity.openTopic.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.learn.german.chi.R;

import app.core.constants.Constants;

/** Shows the topics that match ARG_SEARCH_QUERY, under a toolbar titled with the query. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);

        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        MainActivity.setUpToolbar(this, findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(query);

        // After recreation the fragment manager restores the existing fragment, so a second one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            // The module id is forwarded under the same key, defaulting to 0 when missing.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.search_frame, fragment).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
