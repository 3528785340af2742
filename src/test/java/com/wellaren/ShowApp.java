/*
 * Prints what the main screen shows for one section: the toolbar title, the selected spinner item
 * and the texts of each row of the list on top. It does not extend ForumTestBase, so it sets
 * module 1's address and the immediate background executor itself. It finds the list by walking
 * the views under the content frame.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.learn.german.chi.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app (MainActivity under Robolectric) against a running forum server and prints what
 * its screen shows. Not part of the test run: `mvn test -Dtest=ShowApp -Dforum.href=... -Dsection=N`.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class ShowApp {

    @Test
    public void show() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the activity's requests go to this address.
        app.forumManager.getModule(1).href = System.getProperty("forum.href", "http://localhost:8091/xmlrpc");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner spinner = activity.findViewById(R.id.section_spinner);
        // The section property defaults to 0; a value that is not a number makes parseInt throw
        // and the run fails.
        spinner.setSelection(Integer.parseInt(System.getProperty("section", "0")));
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Section: " + spinner.getSelectedItem());
        ListView list = findList(activity.findViewById(R.id.content_frame));
        // When findList finds no shown list with an adapter it returns null, and no rows are
        // printed.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            String texts = texts(list.getAdapter().getView(i, null, list));
            if (!texts.isEmpty())
                System.out.println("Row: " + texts);
        }
    }

    /** The visible list that is shown last (a nested screen draws over its parent). */
    public static ListView findList(View view) {
        // Depth first, a match found in a later child replaces an earlier one, so the result is
        // the last shown list with an adapter in view order.
        ListView found = null;
        if (view instanceof ListView && view.isShown() && ((ListView) view).getAdapter() != null)
            found = (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView child = findList(((ViewGroup) view).getChildAt(i));
            if (child != null)
                found = child;
        }
        return found;
    }

    /**
     * Joins the visible TextViews beneath a view with " | ", depth first. Empty texts add no
     * separator, so a row with a title and an empty visible time field gives just the title.
     */
    public static String texts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            return ((TextView) view).getText().toString();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty())
                texts.append(texts.length() > 0 ? " | " : "").append(text);
        }
        return texts.toString();
    }
}
