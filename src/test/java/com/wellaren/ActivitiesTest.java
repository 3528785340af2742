/*
 * Robolectric tests drive the forum activities through ForumTestBase's helpers: posting a topic,
 * listing and starting conversations, paging, searching and signing in. Each form runs through
 * submit, which builds it from an intent, fills its fields in setUpForm order, clicks submit and
 * idles so the background result is applied. Started activities are read from the shadow of the
 * application or of MainActivity. Results are fed back with receiveResult to check that the lists
 * reload.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.learn.german.chi.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumFormActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;

import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest extends ForumTestBase {

    @Test
    public void newTopicAsksGuestToSignInAndListsThePostedTopic() throws Exception {
        ForumTopicFragment topics = openVocabulary(launchMain());
        // As a guest, the new-thread item leads to ForumSignInActivity rather than to the topic
        // form.
        topics.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_thread));
        assertEquals(ForumSignInActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("anna");
        MainActivity main = launchMain();
        topics = openVocabulary(main);
        // Once signed in, the floating button starts the new-topic form for a result.
        topics.fab.performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), started.intent.getComponent().getClassName());
        // Subject then body, matching the field order of ForumNewTopicActivity's setUpForm.
        Activity form = submit(started.intent, ForumNewTopicActivity.class, "Mahlzeit", "Said at lunch time.");
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());

        // The form's result is handed to main explicitly, and idle lets the reload finish before
        // the rows are read.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        idle();
        // two announcements and two stickies come first
        assertEquals("Mahlzeit", rowTexts(topics.listView, R.id.topictitle).get(4));
    }

    @Test
    public void conversationsListOpenAndStartANewOne() throws Exception {
        signIn("anna");
        MainActivity main = launchMain();
        selectSection(main, 7);
        ForumConversationBoxFragment box = find(main.getSupportFragmentManager(), "Section");
        assertEquals(Arrays.asList("Your question about the dative", "Book recommendation"),
                rowTexts(box._listView, R.id.conversationtitle));

        // Tapping the second row opens the conversation through an ACTION_VIEW intent with a URL.
        box._listView.performItemClick(null, 1, 0);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/conversation/1"));

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(8, started.requestCode);
        // Recipients, subject and body, in the field order of ForumNewConversationActivity.
        Activity form = submit(started.intent, ForumNewConversationActivity.class, "ben", "Homework", "Did you get it?");
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(form).getResultCode());
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        idle();
        assertTrue(rowTexts(box._listView, R.id.conversationtitle).contains("Homework"));
        // Three rows: the two listed at the start plus the new one.
        assertEquals(3, rowTexts(box._listView, R.id.conversationtitle).size());

        // The refresh item reloads from page 0 instead of appending.
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        // Still three, so the refresh replaced the rows instead of adding them again.
        assertEquals(3, rowTexts(box._listView, R.id.conversationtitle).size());
    }

    @Test
    public void conversationsOfAGuestAreRefused() {
        MainActivity main = launchMain();
        selectSection(main, 7);
        ForumConversationBoxFragment box = find(main.getSupportFragmentManager(), "Section");
        // A guest gets the server's message as a toast and an empty view instead of rows.
        assertEquals("You are not signed in", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.getView().findViewById(R.id.empty).getVisibility());

        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // Asking for a new conversation as a guest also leads to the sign-in form.
        assertEquals(ForumSignInActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void conversationPagesKeepRowsOnFailureIgnoreFooterTapsAndStartOverOnRefresh() throws Exception {
        signIn("anna");
        // Eighteen more plus the two existing conversations give twenty rows, all shown by the
        // first load.
        for (int i = 0; i < 18; i++)
            app.forumManager.newConversation(1, new String[] {"ben"}, "Note " + i, "x");
        MainActivity main = launchMain();
        selectSection(main, 7);
        ForumConversationBoxFragment box = find(main.getSupportFragmentManager(), "Section");
        assertEquals(20, box._adapter.getCount());

        // With a guest session, page 1 is refused; the 20 rows stay listed.
        app.forumManager.signIn(1);
        scrollToEnd(box._listView);
        assertEquals("You are not signed in", ShadowToast.getTextOfLatestToast());
        // The failed page leaves the list visible rather than swapping in the empty view.
        assertEquals(View.VISIBLE, box._listView.getVisibility());

        signIn("anna");
        tapFooterWhileLoading(box._listView);
        // A footer tap during loading must start no activity, and the footer is gone once loading
        // ends.
        assertNull(nextStarted());
        assertEquals(0, box._listView.getFooterViewsCount());

        // After a refresh, paging starts over and page 1 brings the 21st conversation.
        app.forumManager.newConversation(1, new String[] {"ben"}, "Late", "x");
        box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        idle();
        scrollToEnd(box._listView);
        // Twenty-one rows: the twenty already listed plus "Late" from page 1.
        assertEquals(21, box._adapter.getCount());
    }

    @Test
    public void searchViewOpensTheSearchActivity() {
        ForumTopicFragment topics = openVocabulary(launchMain());
        // Submitting the query starts ForumSearchActivity with it as ARG_SEARCH_QUERY.
        topics.searchView.setQuery("Feierabend", true);
        Intent intent = nextStarted();
        assertEquals("Feierabend", intent.getStringExtra("ARG_SEARCH_QUERY"));

        // The captured intent is reused as is, so the activity sees the same extras; idle lets the
        // search load.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        idle();
        assertEquals("Feierabend", search.getSupportActionBar().getTitle());
        ForumTopicFragment results = (ForumTopicFragment) search.getSupportFragmentManager()
                .findFragmentById(R.id.search_frame);
        // Only one topic matches the query.
        assertEquals(Arrays.asList("Today's word: Feierabend"), rowTexts(results.listView, R.id.topictitle));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() {
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
        // The empty password stops the form before anything is sent, so the module stays signed
        // out.
        Activity form = submit(intent, ForumSignInActivity.class, "anna", "");
        assertEquals(app.getString(R.string.empty_field_message), ShadowToast.getTextOfLatestToast());
        assertFalse(module.isSignedIn());

        form = submit(intent, ForumSignInActivity.class, "anna", "wrong");
        // The refusal's message comes from the result and is shown as is, and the form stays open
        // for another try.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        form = submit(intent, ForumSignInActivity.class, "anna", "secret");
        assertTrue(module.isSignedIn());
        // Each submit builds a fresh activity from the same intent, and only this correct password
        // signs in and finishes it.
        assertTrue(form.isFinishing());
    }

    private Intent nextStarted() {
        // Gives the next intent passed to startActivity on the application, or null when none was
        // started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Builds the form activity from the intent, fills its fields in order and clicks submit. */
    private Activity submit(Intent intent, Class<? extends Activity> type, String... values) {
        // The cast reaches the fields array that setUpForm filled during setup.
        ForumFormActivity form = (ForumFormActivity) Robolectric.buildActivity(type, intent).setup().get();
        // Fields beyond the given values stay empty, which the form refuses.
        for (int i = 0; i < values.length; i++)
            form.fields[i].setText(values[i]);
        form.findViewById(R.id.submit).performClick();
        // Runs the SubmitTask and its onPostExecute before the caller checks toasts and finishing.
        idle();
        return form;
    }
}
