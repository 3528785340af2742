/*
 * Sets up the themed toolbar and a section spinner, then swaps the content frame's fragment each
 * time the chosen section changes. Position 0 shows the forum tree and position 7 the
 * conversations. Every other position shows a topic list whose mode comes from SECTION_MODES and
 * whose user comes from the forum module. Back presses go first to the root fragment registered
 * through setResumeCallback. Topics and conversations open as web pages built by ForumClient. The
 * static helpers take any activity, so other screens can reuse them.
 */
package com.wellaren.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.learn.german.chi.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.forum.ForumBrowseRootFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.wellaren.fragment.forum.ForumTopicRootFragment;

import app.core.api.ForumClient;
import app.core.constants.Constants;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.util.ColorHelper;
import common.base.callback.ResumeCallback;

/**
 * The launcher: a toolbar and a section bar over the content. The bar's spinner picks the section,
 * in the order of R.array.sections.
 */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener,
        ForumConversationBoxFragment.OnConversationSelectedListener {
    /**
     * Indexed by spinner position. Positions 0 and 7 hold null because showSection takes other
     * branches there, and it reads this array only for positions 1 to 6.
     */
    public static final Constants.DisplayMode[] SECTION_MODES = { null, Constants.DisplayMode.Subscribed,
            Constants.DisplayMode.Unread, Constants.DisplayMode.Timeline, Constants.DisplayMode.Participated,
            Constants.DisplayMode.StartedBy, Constants.DisplayMode.RepliedBy, null };
    public static final int SECTION_CONVERSATIONS = 7;

    /**
     * The cast requires the application object to be an ApplicationContext.
     */
    public ApplicationContext appContext;
    public Toolbar toolbar;
    /**
     * Set by the root fragments; onBackPressed asks it to pop their nested navigation.
     */
    public ResumeCallback resumeCallback;
    public long moduleId;
    /**
     * Starts at -1 so the spinner's first selection, position 0, differs from it and loads the
     * forums section.
     */
    public int section = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appContext = (ApplicationContext) getApplicationContext();
        // The same resource id that ForumManager.getModule reads, so both refer to the one module.
        moduleId = getResources().getInteger(R.integer.forum_module_id);

        toolbar = findViewById(R.id.toolbar);
        setUpToolbar(this, toolbar);
        // Gives the shared bar controller this screen's section bar, for the fragments to use.
        appContext.barController.bar = findViewById(R.id.section_bar);

        Spinner spinner = findViewById(R.id.section_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sections,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the current section again keeps the existing fragment instead of
                // rebuilding it.
                if (position != section)
                    showSection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Forums, the topic lists of each display mode, or the conversations. */
    public void showSection(int position) {
        section = position;
        Fragment fragment;
        Bundle args = new Bundle();
        // The browse fragment receives the id under "ModuleId", while the other two fragments use
        // ARG_MODULE_ID.
        if (position == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", moduleId);
        } else if (position == SECTION_CONVERSATIONS) {
            fragment = new ForumConversationBoxFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
        } else {
            // For a guest, userName and userId are null and are passed on as null.
            ForumModule module = appContext.forumManager.getModule(moduleId);
            fragment = new ForumTopicRootFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            // DisplayMode is an enum and therefore Serializable, so it can travel in the Bundle.
            args.putSerializable("ARG_DISPLAY_MODE", SECTION_MODES[position]);
            args.putString("ARG_USER_NAME", module.userName);
            args.putString("ARG_USER_ID", module.userId);
        }
        fragment.setArguments(args);
        // The "Section" tag is how onActivityResult finds the current fragment again.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "Section").commit();
    }

    public void setResumeCallback(ResumeCallback resumeCallback) {
        this.resumeCallback = resumeCallback;
    }

    public boolean isToolbarShown() {
        return toolbar.getVisibility() == View.VISIBLE;
    }

    public void hideToolbar(View view) {
        toolbar.setVisibility(View.GONE);
    }

    public void showToolbar(View view) {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The root fragment that resumed last walks back its own nested navigation first.
        if (resumeCallback != null && resumeCallback.popBackStack())
            return;
        // Reached only when there is no callback or the callback had nothing left to pop.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The conversation fragment starts its new conversation from this activity.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Section");
        // Results with request code 8 are passed on only when the conversation box is the current
        // section; any other result stops here.
        if (requestCode == 8 && fragment instanceof ForumConversationBoxFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // Opens the topic as a web page through the shared static helper.
        openTopic(this, moduleId, forumId, topicId);
    }

    @Override
    public void onConversationClick(Long moduleId, String conversationId) {
        ForumModule module = appContext.forumManager.getModule(moduleId);
        // Conversation URLs need only the module's site and the id.
        openPage(this, ForumClient.buildConversationUrl(module, conversationId));
    }

    /** Opens the selected topic's web page; MainActivity and ForumSearchActivity share it. */
    public static void openTopic(Activity activity, Long moduleId, String forumId, String topicId) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // Title and announcement flag come from forumState.selectedItem, not from the arguments,
        // so the selected item must be set before this is called.
        ForumListItem item = appContext.forumState.selectedItem;
        ForumModule module = appContext.forumManager.getModule(moduleId);
        openPage(activity, ForumClient.buildTopicUrl(module, topicId, item.title, forumId, item.isAnnouncement));
    }

    public static void openPage(Activity activity, String url) {
        // ACTION_VIEW hands the URL to whatever app handles it. startActivity throws
        // ActivityNotFoundException when no app can.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The toolbar is the action bar, in the theme's colour with a readable title. */
    public static void setUpToolbar(AppCompatActivity activity, Toolbar toolbar) {
        // The theme colour is a string that Color.parseColor accepts, such as "#3F51B5".
        String color = ((ApplicationContext) activity.getApplicationContext()).themeManager.getThemeColors().ActionBarBgColor;
        toolbar.setBackgroundColor(Color.parseColor(color));
        // For "#3F51B5" the luminance is (0.299·63 + 0.587·81 + 0.114·181)/255 ≈ 0.34, which is
        // not above 0.5, so the title is white.
        toolbar.setTitleTextColor(ColorHelper.getContrastColor(color));
        activity.setSupportActionBar(toolbar);
    }
}
