/*
 * Starts a conversation through forumManager from three fields (recipients, subject and body) and
 * sets RESULT_FIRST_USER on success.
 */
package com.wellaren.activity.forum;

import android.app.Activity;
import android.os.Bundle;

import com.learn.german.chi.R;

import app.core.api.ForumClient;

/**
 * Starts a conversation with the comma-separated recipient names; RESULT_FIRST_USER makes the
 * conversation list reload.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_new_conversation, R.id.recipients, R.id.subject, R.id.body);
    }

    @Override
    public ForumClient.ActionResult submit(String[] values) throws Exception {
        // The regex also drops the spaces around each comma, so "ben , anna" becomes ["ben",
        // "anna"].
        String[] recipients = values[0].split("\\s*,\\s*");
        return appContext.forumManager.newConversation(moduleId, recipients, values[1], values[2]);
    }

    @Override
    public void onSubmitted() {
        setResult(Activity.RESULT_FIRST_USER);
    }
}
