package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.learn.german.chi.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.core.data.forum.ForumModule;
import stubs.forum.ForumStubServer;

/** Starts the stub forum server on a free port and points the app's module at it. */
public abstract class ForumTestBase {
    public ForumStubServer server;
    public ApplicationContext app;
    public ForumModule module;

    @Before
    public void startServer() {
        server = ForumStubServer.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        module = app.forumManager.getModule(1);
        module.href = "http://localhost:" + server.getPort() + "/xmlrpc";
        // Background tasks run as soon as they are started; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void signIn(String name) throws Exception {
        app.forumManager.signIn(1, name, "secret");
    }

    public MainActivity launchMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    public static void selectSection(MainActivity activity, int position) {
        ((Spinner) activity.findViewById(R.id.section_spinner)).setSelection(position);
        idle();
    }

    /** The fragment with this tag, searched through the nested fragment managers. */
    public static <T extends Fragment> T find(FragmentManager fm, String tag) {
        for (Fragment f : fm.getFragments()) {
            if (tag.equals(f.getTag()) && f.isVisible())
                return (T) f;
            Fragment child = find(f.getChildFragmentManager(), tag);
            if (child != null)
                return (T) child;
        }
        return null;
    }

    /** Taps the list's row at this position, as a user does. */
    public static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Reports the list's end as on screen, which loads the next page while more are expected. */
    public static void scrollToEnd(ListView list) {
        int total = list.getCount();
        shadowOf(list).getOnScrollListener().onScroll(list, total - 5, 5, total);
        idle();
    }

    /** Scrolls to the loading footer and taps it while the next page loads, then lets the page arrive. */
    public static void tapFooterWhileLoading(ListView list) {
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View footer = list.getChildAt(list.getChildCount() - 1);
        float y = footer.getTop() + footer.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (Runnable task : held)
            task.run();
        idle();
    }

    /** Opens the Vocabulary forum (a leaf, row 2 of the root forums) and returns its topic list. */
    public static ForumTopicFragment openVocabulary(MainActivity activity) {
        ForumBrowseFragment browse = find(activity.getSupportFragmentManager(), "ForumBrowseFragment");
        click(browse.listView, 2);
        return find(activity.getSupportFragmentManager(), "ForumTopicFragment");
    }

    /** The texts of the views with this id in the list's rows that the adapter makes. */
    public static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = row.findViewById(textId);
            if (text != null)
                texts.add(text.getText().toString());
        }
        return texts;
    }
}
