/*
 * Sends the user name and password to forumManager.signIn; it does not override onSubmitted, so
 * success finishes the form without calling setResult.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import com.learn.german.chi.R;

import app.core.api.ForumClient;

/** Signs the module in with a user name and password. */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpForm(R.layout.forum_sign_in, R.id.user_name, R.id.password);
    }

    @Override
    public ForumClient.ActionResult submit(String[] values) throws Exception {
        return appContext.forumManager.signIn(moduleId, values[0], values[1]);
    }
}
