/*
 * Posts a subject and body through forumManager.newTopic and sets RESULT_FIRST_USER once the post
 * is accepted.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;

import com.learn.german.chi.R;

import app.core.api.ForumClient;

/** Posts a new topic to the ARG_FORUM_ID forum; RESULT_FIRST_USER makes the topic list reload. */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_topic, R.id.subject, R.id.body);
    }

    @Override
    public ForumClient.ActionResult submit(String[] values) throws Exception {
        // The forum id is read at send time; getStringExtra gives null when the extra is absent,
        // and that null is passed on unchanged.
        String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        return appContext.forumManager.newTopic(moduleId, forumId, values[0], values[1]);
    }

    @Override
    public void onSubmitted() {
        setResult(Activity.RESULT_FIRST_USER);
    }
}
