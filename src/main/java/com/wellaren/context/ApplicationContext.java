package com.wellaren.context;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.learn.german.chi.R;

import app.common.model.forum.Conversation;
import app.core.constants.Constants;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumManager;
import app.core.data.forum.ForumModule;

/**
 * The app's Application: initialises Fresco and creates the shared objects the fragments reach
 * through it.
 */
public class ApplicationContext extends Application {
    public ForumManager forumManager;
    public ForumState forumState;
    public ThemeManager themeManager;
    // The config manager and the theme manager are one object.
    public ThemeManager configManager;
    public ModuleState moduleState;
    public UiSettings uiSettings;
    public ModuleInfo moduleInfo;
    public Tracker tracker;
    public BarController barController;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);

        forumManager = new ForumManager(this);
        forumState = new ForumState();
        themeManager = new ThemeManager();
        configManager = themeManager;
        moduleState = new ModuleState();
        uiSettings = new UiSettings();
        moduleInfo = new ModuleInfo();
        tracker = new Tracker();
        barController = new BarController();
    }

    /** What the user selected last: the topic row or the conversation being opened. */
    public static class ForumState {
        public ForumListItem selectedItem;
        public Conversation selectedConversation;
    }

    public class ThemeManager {
        /** Dark rows follow the system's night mode. */
        public boolean isDarkTheme() {
            int nightMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return nightMode == Configuration.UI_MODE_NIGHT_YES;
        }

        public ThemeColors getThemeColors() {
            ThemeColors colors = new ThemeColors();
            colors.ActionBarBgColor = getString(R.string.theme_action_bar_color);
            colors.FloatActionButtonBgColor = getString(R.string.theme_fab_color);
            return colors;
        }

        public ThemeColors getConfig() {
            return getThemeColors();
        }
    }

    /** Colour strings such as "#3F51B5". */
    public static class ThemeColors {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public static class ModuleState {
        public long currentModuleId;

        public void setCurrentModule(long moduleId) {
            currentModuleId = moduleId;
        }
    }

    public class UiSettings {
        /** 0: no search, 1: search item in the menu, 2: also the app bar's search field. */
        public int getSearchMode() {
            return getResources().getInteger(R.integer.search_mode);
        }
    }

    public static class ModuleInfo {
        public String getVersion(ForumModule module) {
            return module.version;
        }

        public String getHref(ForumModule module) {
            return module.href;
        }
    }

    /** Analytics stand-in: it only logs the screen. */
    public static class Tracker {
        public void trackScreen(Constants.TrackedScreen screen) {
            Log.i("Tracker", "screen " + screen);
        }
    }

    /** Hides and shows MainActivity's section bar. */
    public static class BarController {
        public View bar;

        public void hide() {
            if (bar != null)
                bar.setVisibility(View.GONE);
        }

        public void show() {
            if (bar != null)
                bar.setVisibility(View.VISIBLE);
        }
    }
}
