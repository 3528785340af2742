/*
 * Shows one forum module's topics as an endless, paged list, and in Subscribed mode the subscribed
 * forums above them. The display mode from the fragment arguments decides which forum manager
 * query LoadTopicsTask runs. Lifecycle order matters: onCreate gets the application context,
 * onViewCreated sets up the pull-to-refresh layout, and onActivityCreated reads the arguments,
 * wires up the list, header, footer and action button, and starts the first load. The fields page,
 * hasMore, loading and loadTask are shared by the scroll listener, refresh, new-topic result and
 * the task, and decide when the next page is fetched. Taps open a forum or topic, long presses
 * open a subscribe or share menu, and vertical scrolling hides or shows the action button and
 * toolbar.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableListView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.just.agentweb.R;

import app.core.api.ForumClient;
import app.core.constants.Constants;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.Topic;
import app.core.support.BackgroundTask;
import app.core.support.ColorAdjuster;
import app.core.support.MenuTinter;
import app.core.util.ColorHelper;
import app.core.util.DateHelper;
import app.core.util.DisplayUtils;
import app.core.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnTopicSelectedListener, which onAttach enforces. The fragment
 * itself is the search view's query and close listener, the swipe layout's refresh listener and
 * the observable list's scroll callback.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Set in onCreate from the activity's application context. Almost every other method reads it,
     * so nothing here may run before onCreate.
     */
    public ApplicationContext appContext;

    public FloatingActionButton fab;
    public TextView emptyView;
    public ObservableListView listView;
    /**
     * Either 0 or 1. List positions count the header spacer but adapter indices do not, so each
     * click and context-menu handler subtracts this value. For example, a tap on list position 3
     * with a header present opens adapter item 2.
     */
    public int headerCount;
    /**
     * A blank spacer added as the list's first row, only when the host is the search activity or
     * the main activity.
     */
    public View headerView;
    /**
     * The host activity, cast in onAttach. openTopic hands it the chosen topic.
     */
    public OnTopicSelectedListener topicSelectedListener;
    public MultiSwipeRefreshLayout swipeRefreshLayout;
    public MainActivity mainActivity;

    public ForumModule module;
    /**
     * Read from ARG_DISPLAY_MODE. It picks the query in LoadTopicsTask.doInBackground and decides
     * whether the new-thread item and the action button are offered (Browse only).
     */
    public Constants.DisplayMode displayMode;
    public long moduleId;
    /**
     * Set only when the arguments hold ARG_FORUM_ID, and otherwise stays null. The topic queries
     * and the new-topic screen receive it as is.
     */
    public String forumId;
    public String userName;
    public String userId;
    public String searchQuery;

    public SearchView searchView;
    public final Handler handler = new Handler();

    public MenuItem searchMenuItem = null;

    /**
     * Stays true until a page comes back with fewer than pageSize topics or the mode is StartedBy
     * or RepliedBy. It gates the scroll-triggered load and whether the loading footer stays
     * attached. LoadTopicsTask resets it when a load starts from page -1.
     */
    public boolean hasMore = true;
    /**
     * Null until onActivityCreated first runs. After that, its status doubles as the "is a load
     * running" test for refresh, the menu and the scroll listener.
     */
    public LoadTopicsTask loadTask;
    public ForumTopicAdapter adapter;
    public View footerView;
    /**
     * Set in onPreExecute and cleared at the end of a load. While true, the scroll listener starts
     * no new task.
     */
    public boolean loading = false;

    /**
     * Index of the last page that has been shown, with -1 meaning none yet. doInBackground asks
     * for page + 1 and onPostExecute increments it only on success. For example, after the first
     * load page is 0, and the next scroll to the bottom requests page 1.
     */
    public int page = -1;
    /**
     * A page that returns fewer than 20 topics ends paging.
     */
    public int pageSize = 20;
    /**
     * Written only in onCreateOptionsMenu, from displayMode == Browse. Both onActivityCreated and
     * the scroll handler read it to show or hide the action button.
     */
    public boolean fabEnabled = false;

    /**
     * Reads the theme's actionBarSize attribute through the activity's styled attributes. The
     * result is pixels, or -1 when the attribute cannot be resolved, because -1 is the default
     * passed to getDimensionPixelSize.
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        int[] actionBarSize = new int[]{R.attr.actionBarSize};
        TypedArray a = this.getActivity().obtainStyledAttributes(tv.data, actionBarSize);
        actionBarHeight = a.getDimensionPixelSize(0, -1);
        // The TypedArray must be recycled once the value has been read, so it goes back to the
        // framework's shared pool.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * A ListView keeps child views only for rows on screen. The absolute list position (header
     * included) becomes a child index by subtracting the first visible position. For example, with
     * first visible position 5, index 7 maps to child 2. An index outside the visible range
     * returns null.
     */
    public final View getChildViewAt(int index) {
        try {
            if (index >= listView.getFirstVisiblePosition() && index <= listView.getLastVisiblePosition()) {

                return listView.getChildAt(index - listView.getFirstVisiblePosition());
            }

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        return null;
    }

    /**
     * Does nothing once the view is gone, as when a task finishes after the view has been
     * destroyed. The bar stays visible while the fade runs, and FadeOutListener hides it when the
     * animation ends.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                ProgressBar pb = getView().findViewById(com.learn.german.chi.R.id.progress);

                Animation anim = AnimationUtils.loadAnimation(getActivity(),
                        com.learn.german.chi.R.anim.fade_out_fast);
                anim.setAnimationListener(new FadeOutListener(pb));
                pb.startAnimation(anim);
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Opens either a browse fragment (for a category or a forum with children) or a new topic list
     * (for a leaf forum). Both fragments replace a container owned by the parent fragment's child
     * fragment manager, so this fragment must be nested in another fragment. Each navigation is
     * added to the back stack, so Back returns here.
     */
    public void navigateToForum(Long moduleId, String forumId, String originalForumId) {
        try {
            // Get Module
            final ForumModule module = appContext.forumManager.getModule(moduleId);

            // Get Forum
            Forum forum = appContext.forumManager.getForum(moduleId, forumId);
            // An unknown forum id does nothing, so the current screen stays.
            if (forum == null) {
                return;
            }

            // Check if this forum is a parent
            boolean parent = false;

            // Categories already go to the browse branch, so only plain forums are scanned for a
            // module forum whose parentId is this id.
            if (!forum.isCategory) {
                for (Forum subForum : module.forums) {
                    if (subForum.parentId.equals(forumId)) {
                        parent = true;
                        break;
                    }
                }
            }

            // If this is a parent and not the original forum, browse its sub forums
            if ((forum.isCategory || parent) && originalForumId != forumId) {
                // openForum passes "-1" as the original id. So a forum reached from this list that
                // is a category or has sub forums opens the browse fragment.
                ForumBrowseFragment newFragment = new ForumBrowseFragment();
                Bundle args = new Bundle();
                args.putString("ForumId", forumId);
                args.putLong("ModuleId", moduleId);
                newFragment.setArguments(args);
                // The browse fragment takes its arguments under "ForumId" and "ModuleId", keys
                // that differ from the ARG_ ones this fragment reads.
                FragmentTransaction transaction = this.getParentFragment()
                        .getChildFragmentManager().beginTransaction();
                // Replace whatever is in the fragment container with this fragment
                // and add the transaction to the back stack so the user can navigate back
                transaction.replace(com.learn.german.chi.R.id.forum_browse_root_frame, newFragment,
                        "ForumBrowseFragment");
                // The back stack entry name and the fragment tag are both "ForumBrowseFragment",
                // so the entry can be found by either.
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Commit the transaction
                transaction.commitAllowingStateLoss();
            }

            // otherwise show the topics of this forum
            else {
                // A leaf forum opens another instance of this fragment in Browse mode, with no
                // user or search arguments. So it lists that forum's topics with stickies and
                // announcements.
                ForumTopicFragment newFragment = new ForumTopicFragment();
                Bundle args = new Bundle();
                args.putString("ARG_FORUM_ID", forumId);
                args.putLong("ARG_MODULE_ID", moduleId);
                args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
                newFragment.setArguments(args);
                // commitAllowingStateLoss, used by both branches, lets the commit go through even
                // after the activity has saved its state. The transaction is then not restored if
                // the activity is recreated.
                FragmentTransaction transaction = this.getParentFragment()
                        .getChildFragmentManager().beginTransaction();
                // Replace whatever is in the fragment container with this fragment
                // and add the transaction to the back stack so the user can navigate back
                transaction.replace(com.learn.german.chi.R.id.forum_topic_root_frame, newFragment,
                        "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Commit the transaction
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * The index is an adapter index, so the header has already been subtracted by the caller.
     */
    public final void openForum(int index) {
        try {
            // Get Item
            ForumListItem item = adapter.getItem(index);
            // The "-1" original id makes navigateToForum treat any category or parent forum as
            // something to browse.
            navigateToForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Ignores anything that is not a topic row, such as a forum row in Subscribed mode.
     */
    public final void openTopic(int index) {
        try {
            // Get Item
            ForumListItem item = adapter.getItem(index);

            if (item == null) {
                return;
            }
            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            // Navigate
            appContext.forumState.selectedItem = item;
            // The selected item is stored in the shared forum state before the listener fires, so
            // the topic screen can read the full row data. The listener itself gets only the ids.
            topicSelectedListener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Called only from onCreateOptionsMenu when the host is MainActivity. It connects the search
     * view to the host activity's searchable configuration and to this fragment's listeners, so
     * onQueryTextSubmit handles the query.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            // Starts as an icon and expands only when tapped or when the app bar search text is
            // clicked in onResume.
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(com.learn.german.chi.R.string.search));
            SearchManager searchManager = (SearchManager) appContext
                    .getSystemService(Context.SEARCH_SERVICE);
            // Without the search service, the searchable info is not set, but the listeners below
            // are still attached.
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Shares a topic as plain text: the subject is the title, and the body is the title, a blank
     * line, then the topic URL built by ForumClient. Forum rows and missing items are skipped.
     */
    public final void shareTopic(int index) {
        try {
            // Get Item
            ForumListItem item = adapter.getItem(index);
            if (item == null) {
                return;
            }
            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            // The URL depends on the module and on whether the topic is an announcement, which
            // ForumClient.buildTopicUrl takes as its last argument.
            String url = ForumClient.buildTopicUrl(module, item.topicId, item.title, item.forumId, item.isAnnouncement);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + url);
            shareIntent.setType("text/plain");
            // Wrapping the intent in a chooser makes the user pick a target each time, even if a
            // default share app is set.
            startActivity(Intent.createChooser(shareIntent, getString(com.learn.german.chi.R.string.share)));
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        } catch (Error ex) {
            ExceptionHandler.handleError(ex);
        }
    }

    /**
     * Has no view check, unlike fadeOutProgress. A call after the view is gone ends in the catch.
     */
    public final void showProgress() {
        try {
            ProgressBar pb = getView().findViewById(com.learn.german.chi.R.id.progress);
            pb.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    /**
     * Changes the row's subscribe icon at once, before the server answers. A subscribed item loses
     * its icon and an unsubscribed one gains it. SubscribeTask then flips the flag and calls the
     * server.
     */
    public final void toggleSubscribe(int index) {
        try {
            ForumListItem item = adapter.getItem(index);
            if (item.isSubscribed) {
                // The adapter index gets the header count added back, because getChildViewAt
                // expects an absolute list position.
                ImageView iv = getChildViewAt(index + headerCount)
                        .findViewById(com.learn.german.chi.R.id.subscribe_icon);
                iv.setVisibility(View.GONE);
            } else {
                ImageView iv = getChildViewAt(index + headerCount)
                        .findViewById(com.learn.german.chi.R.id.subscribe_icon);
                iv.setVisibility(View.VISIBLE);
            }
            // The task is given the adapter index, not the list position.
            new SubscribeTask(index).execute();
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        } catch (Error ex) {
            ExceptionHandler.handleError(ex);
        }
    }

    @Override
    public boolean onClose() {
        // Returning false lets the search view run its own close behaviour.
        return false;
    }

    /**
     * Runs after onViewCreated, so getView() already returns the inflated layout. Missing
     * arguments read as 0 for the module id and null for the strings.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Get Arguments
            Bundle args = this.getArguments();

            // Get Module Id
            this.moduleId = args.getLong("ARG_MODULE_ID");
            // userName and userId are used only by the Participated, StartedBy and RepliedBy
            // queries, and searchQuery only by Search.
            this.userName = args.getString("ARG_USER_NAME");
            this.userId = args.getString("ARG_USER_ID");
            this.searchQuery = args.getString("ARG_SEARCH_QUERY");

            // The current module is recorded in the shared module state before this fragment reads
            // its module.
            appContext.moduleState.setCurrentModule(moduleId);

            // Get Module
            this.module = appContext.forumManager.getModule(this.moduleId);

            // Get Display Mode
            this.displayMode = (Constants.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");

            // Get Forum Id
            if (args.containsKey("ARG_FORUM_ID"))
                this.forumId = args.getString("ARG_FORUM_ID");

            // Get View
            View view = getView();

            // Get Text View
            emptyView = view.findViewById(com.learn.german.chi.R.id.empty);

            // Get List View
            listView = view.findViewById(com.learn.german.chi.R.id.list);
            // headerCount is reset here because this runs again each time the view is recreated,
            // such as on return from the back stack.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity
                    || getActivity() instanceof MainActivity) {
                // The spacer's height is the action bar height plus dp(bottomPadding + 4). For
                // example, in MainActivity that is the action bar plus 54 dp, and in the search
                // activity the action bar plus 4 dp.
                headerCount = 1;
                headerView = new View(this.getActivity());
                int bottomPadding = 0;
                if (getActivity() instanceof MainActivity)
                    bottomPadding = 50;

                headerView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight()
                        + DisplayUtils.dpToPx(appContext, bottomPadding + 4)));
                // The minimum height keeps the spacer at least one action bar tall even if the
                // layout parameters are changed.
                headerView.setMinimumHeight(getActionBarHeight());
                // A clickable header handles its own taps, so they do not reach the item click
                // handler, which casts the tapped item to ForumListItem.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }
            // Routes drag direction to onUpOrCancelMotionEvent, which shows or hides the action
            // button and the toolbar.
            listView.setScrollViewCallbacks(this);

            fab = view.findViewById(com.learn.german.chi.R.id.float_action_button);
            try {
                // The button colour comes from a colour string in the theme. The pressed colour is
                // the same colour darkened by 0.20. A colour that fails to parse is caught here,
                // so the rest of setup still runs.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor));
                fab.setColorPressed(ColorAdjuster.darken(
                        Color.parseColor(appContext.themeManager.getThemeColors().FloatActionButtonBgColor), 0.20));
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
            // fabEnabled is set only in onCreateOptionsMenu. If that has not run yet, the button
            // starts hidden here and the menu callback shows it later.
            if (fabEnabled) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // A signed-out user is sent to sign in first. Otherwise the new-topic screen opens
            // with request code 4, and its result comes back in onActivityResult.
            fab.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               if (!module.isSignedIn()) {
                                                   Intent intent = new Intent(appContext,
                                                           ForumSignInActivity.class);
                                                   intent.putExtra("ARG_MODULE_ID", moduleId);
                                                   startActivity(intent);
                                               } else {
                                                   Intent intent = new Intent(appContext,
                                                           ForumNewTopicActivity.class);
                                                   intent.putExtra("ARG_MODULE_ID", moduleId);
                                                   intent.putExtra("ARG_FORUM_ID", forumId);

                                                   startActivityForResult(intent, 4);
                                               }
                                           }
                                       }
            );
            // Both the list and the empty text stay hidden until a load or the restore block below
            // decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Register context menu
            registerForContextMenu(listView);

            // Set Empty Text
            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(this.getResources().getColor(
                        com.learn.german.chi.R.color.main_text_dark));
            else
                emptyView.setTextColor(this.getResources().getColor(
                        com.learn.german.chi.R.color.main_text_light));

            // Item click
            listView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // The position counts the header. The row's type picks forum or topic, and
                        // the header is subtracted before the adapter is used.
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            if (((ForumListItem) parent.getItemAtPosition(position)).type == ForumListItem.ItemType.Forum)
                                openForum(position - headerCount);
                            else
                                openTopic(position - headerCount);

                        }
                    });
            // Only onScroll is used. It starts the next page when the last row, which is the
            // loading footer while present, comes into view.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // The total count includes the header and footer. For example, first visible
                    // 10 plus 12 visible equals 22 total, so the end is reached. A null loadTask
                    // means the first load has not been set up yet, so scrolling then starts
                    // nothing. Requiring a FINISHED task and loading == false keeps a second page
                    // request from starting while one is running.
                    if (hasMore
                            && visibleItemCount > 0
                            && totalItemCount > 0
                            && firstVisibleItem + visibleItemCount == totalItemCount
                            && loading == false
                            && loadTask != null
                            && loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        loadTask = new LoadTopicsTask();
                        loadTask.execute();
                    }
                }
            });

            // The loading footer is only added while more pages are expected. onPostExecute
            // removes it once hasMore becomes false. It is not selectable, so a tap on it does
            // not reach the item click handler.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(
                        com.learn.german.chi.R.layout.footer_loading, listView, false);
                // A non-selectable footer has no position the user can tap as an item.
                listView.addFooterView(footerView, null, false);
            }


            // A non-null task means the fragment instance outlived its earlier view, such as on
            // return from the back stack. Rows already fetched are put on the new list view
            // without loading again. If that task is still running, nothing is done here; its
            // onPostExecute attaches the adapter, because the new list view has none.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            // Re-attaching the adapter keeps every page loaded so far. hasMore and
                            // page keep their values, so scrolling goes on from the next page.
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {

                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // The first time the view is set up, the first page is loaded. page is -1 here, so
                // onPreExecute starts paging afresh.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }


        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 4 is the one used when ForumNewTopicActivity is started. RESULT_FIRST_USER from
        // it clears the list and reloads from page 0.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_FIRST_USER) {
                if (adapter != null) {
                    // Clearing the adapter and setting page to -1 makes the next task's
                    // onPreExecute reset hasMore, re-add the footer and show the progress bar.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();

            }
        }


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast enforces that the host implements OnTopicSelectedListener. A host that
            // doesn't makes attaching fail with a ClassCastException.
            topicSelectedListener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu choices are dispatched to every fragment. A fragment not visible to the
        // user returns false, so the visible one can handle the choice.
        if (getUserVisibleHint() == false)
            return false;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        try {
            if (item.getItemId() == com.learn.german.chi.R.id.menu_toggle_subscribe) {
                // Both toggle and share take the adapter index, which is the context menu position
                // minus the header.
                toggleSubscribe(info.position - headerCount);
                return true;
            } else if (item.getItemId() == com.learn.german.chi.R.id.menu_share) {
                shareTopic(info.position - headerCount);
                return true;
            } else if (item.getItemId() == com.learn.german.chi.R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == com.learn.german.chi.R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == com.learn.german.chi.R.id.menu_jump_to_most_recent) {
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
            // On an exception the item goes to the default handling.
            return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // Get Main Activity
        if (getActivity() instanceof MainActivity)
            mainActivity = (MainActivity) getActivity();

        // Get Application Context
        appContext = (ApplicationContext) getActivity()
                .getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built for the long-pressed row: its title becomes the header, and the
        // subscribe choice is hidden for signed-out users.
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            // Get Info
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu info position counts the header, so it is turned into an adapter index the
            // same way as in onContextItemSelected.
            ForumListItem item = adapter.getItem(info.position - headerCount);
            // Set Menu Header
            if (item.title != null)
                menu.setHeaderTitle(item.title);

            // Inflate Menu
            this.getActivity().getMenuInflater()
                    .inflate(com.learn.german.chi.R.menu.forum_topic_context_menu, menu);

            // Subscribe
            MenuItem subscribeItem = menu.findItem(com.learn.german.chi.R.id.menu_toggle_subscribe);
            // Subscribing needs a signed-in user, so the choice is hidden otherwise. Share stays
            // available.
            if (!module.isSignedIn()) {
                subscribeItem.setVisible(false);
            }

        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Set Inflater
        inflater.inflate(com.learn.german.chi.R.menu.forum_topic_option_menu, menu);
        // The search item ends up visible only when the user is signed in or the module allows
        // guest search, and the host is MainActivity. Whatever the search mode check sets first,
        // the branches below set it again.
        try {
            // Get Search Menu Item
            this.searchMenuItem = menu.findItem(com.learn.german.chi.R.id.menu_search);

            // Search mode 1 makes the search item visible. Mode 2 is handled in onResume through
            // the app bar text view.
            if (appContext.uiSettings.getSearchMode() == 1) {

                searchMenuItem.setVisible(true);
            }
            if (!module.isSignedIn() && !module.isGuestSearchAllowed()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    // Only in MainActivity does the item's action view become the search view and
                    // get its listeners.
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            // Refresh
            MenuItem refreshItem = menu.findItem(com.learn.german.chi.R.id.menu_refresh);
            MenuItem newThreadItem = menu.findItem(com.learn.german.chi.R.id.menu_new_thread);
            // New topics can only be started while browsing a forum, so Browse mode is the only
            // one that shows the new-thread item and the action button.
            newThreadItem.setVisible(displayMode == Constants.DisplayMode.Browse);
            fabEnabled = (displayMode == Constants.DisplayMode.Browse);
            // The button is shown or hidden without animation, because this runs as the menu is
            // built rather than in response to a scroll.
            if (fabEnabled) {
                fab.show(false);
            } else {
                fab.hide(false);
            }
            // Icons are tinted to match the action bar: white when the contrast colour of the
            // bar's background is white, and grey600 otherwise.
            if (ColorHelper.getContrastColor(appContext.themeManager.getThemeColors().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(com.learn.german.chi.R.drawable.refresh);
                MenuTinter.tint(appContext, refreshItem, R.color.white);
                newThreadItem.setIcon(com.learn.german.chi.R.drawable.pencil_outline);
                MenuTinter.tint(appContext, newThreadItem, R.color.white);
                searchMenuItem.setIcon(com.learn.german.chi.R.drawable.magnify);
                MenuTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(com.learn.german.chi.R.drawable.refresh);
                MenuTinter.tint(appContext, refreshItem,
                        com.learn.german.chi.R.color.grey600);
                newThreadItem.setIcon(com.learn.german.chi.R.drawable.pencil_outline);
                MenuTinter.tint(appContext, newThreadItem,
                        com.learn.german.chi.R.color.grey600);
                searchMenuItem.setIcon(com.learn.german.chi.R.drawable.magnify);
                MenuTinter.tint(appContext, searchMenuItem,
                        com.learn.german.chi.R.color.grey600);
            }


            // Subscribe
            MenuItem subscribeItem = menu.findItem(com.learn.german.chi.R.id.menu_toggle_subscribe);
            // Subscribing is offered only in the long-press context menu, so the item of the same
            // id is always hidden in the options menu.
            subscribeItem.setVisible(false);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With a null parent, the root element's layout attributes in forum_topic_card are not
        // applied.
        return inflater.inflate(com.learn.german.chi.R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Does the same as the action button: sign in first if needed, otherwise start a new topic
        // with request code 4.
        if (item.getItemId() == com.learn.german.chi.R.id.menu_new_thread) {
            if (!module.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);

                startActivityForResult(intent, 4);
            }
        } else if (item.getItemId() == com.learn.german.chi.R.id.menu_refresh) {
            // A refresh is ignored while a load is running. In Subscribed mode the cached
            // subscriptions are cleared first, so the reload fetches them again.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (displayMode == Constants.DisplayMode.Subscribed)
                    appContext.forumManager.clearSubscriptions(moduleId);
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // Back to -1 so the next load fetches page 0 again, with its stickies,
                // announcements or forums.
                page = -1;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        // Handled items still end with the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh
        MenuItem refreshItem = menu.findItem(com.learn.german.chi.R.id.menu_refresh);
        // The refresh item is re-enabled every time the menu is prepared.
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String searchTerm) {
        return false;
    }

    /**
     * Each query opens ForumSearchActivity with the module and the query. Returning true tells the
     * search view the submit was handled here.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(intent);
        // The expanded search view is collapsed so that it is closed when the user comes back.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }
        return true;
    }

    /**
     * Pull-to-refresh runs the same reset as the refresh menu item, guarded by the same
     * running-task check.
     */
    @Override
    public void onRefresh() {
        //Stop Refreshing Anyway
        handler.postDelayed(new Runnable() {
            // The spinner stops after 1000 ms whether or not the load has finished. The progress
            // bar shows any further progress.
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        // If a load is still running, only the spinner is stopped and no new load starts.
        if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
            if (displayMode == Constants.DisplayMode.Subscribed)
                appContext.forumManager.clearSubscriptions(moduleId);
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    /**
     * Rebinds the host's app bar search text view each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Track screen
        appContext.tracker.trackScreen(Constants.TrackedScreen.FeedArticleView);
        // Get Search TextView
        TextView tv = getActivity().findViewById(com.learn.german.chi.R.id.app_bar_search);
        // The host layout may have no app_bar_search view, and then nothing is bound.
        if (tv != null) {
            // A tap on the text expands the options menu's search item, whose view setupSearchView
            // prepared.
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            // The text view is shown only in search mode 2, and mode 1 uses the menu item instead.
            if (appContext.uiSettings.getSearchMode() == 2) {
                tv.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
            }
        }
        // Keeps this fragment's options menu items shown whenever it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * UP hides and DOWN shows. The action button changes only when fabEnabled, and only if its
     * state differs, so it is not animated again.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState state) {
        if (state == ScrollState.UP) {
            if (fabEnabled && !fab.isHidden()) {
                fab.hide(true);
            }

        } else if (state == ScrollState.DOWN) {
            if (fabEnabled && fab.isHidden()) {
                fab.show(true);
            }
        }
        // Only a MainActivity host has a toolbar to move. Hiding or showing it also tells the
        // shared bar controller so both stay in step.
        if (mainActivity != null) {
            if (state == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.barController.hide();
                }
            } else if (state == ScrollState.DOWN) {
                if (!mainActivity.isToolbarShown()) {
                    mainActivity.showToolbar(null);
                    appContext.barController.show();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pull-to-refresh calls onRefresh on this fragment, and the spinner cycles through four
        // colours.
        swipeRefreshLayout = view.findViewById(com.learn.german.chi.R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int startMargin = getResources().getDimensionPixelSize(com.learn.german.chi.R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(com.learn.german.chi.R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is drawn below the toolbar area: the action bar height plus 50 dp. For
        // example, with a 168 px action bar and 50 dp equal to 150 px, the area is 318 px. The
        // start offset is 318 plus the start margin, and the end offset is 318 plus the end
        // margin.
        int toolbarAreaHeight = getActionBarHeight() + DisplayUtils.dpToPx(getContext(), 50.0F);
        swipeRefreshLayout.setProgressViewOffset(false, startMargin + toolbarAreaHeight, toolbarAreaHeight + endMargin);
        // Both the list and the empty text are given to the swipe layout by id, so a pull can
        // start from whichever is shown.
        swipeRefreshLayout.setSwipeableChildren(com.learn.german.chi.R.id.list, com.learn.german.chi.R.id.empty);

        // The swipe layout's background follows the dark or light theme.
        if (appContext.themeManager.isDarkTheme()) {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(
                    com.learn.german.chi.R.color.main_background_dark));
        } else {
            swipeRefreshLayout.setBackgroundColor(getResources().getColor(
                    com.learn.german.chi.R.color.main_background_light));
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    /**
     * A view animation alone does not change a view's visibility. Without this listener, the
     * progress bar would appear again when the fade-out ended.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting the bar to GONE at the end of the animation keeps it hidden until
            // showProgress makes it visible again.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }

    /*
     * ForumTopicAdapter
     */
    public class ForumTopicAdapter extends ArrayAdapter<ForumListItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int layoutResId;

        /**
         * Builds rows for two item types, forum rows and topic rows. layoutResId is the dark or
         * light topic row layout chosen when the adapter is created, and inflation uses the
         * application's layout inflater.
         */
        public ForumTopicAdapter(Context context, int textViewResourceId, List<ForumListItem> items, int layoutResId) {
            super(context, textViewResourceId, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            this.inflater = (LayoutInflater) appContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The view type is the ItemType ordinal, read through the fragment's adapter field. That
         * field holds this instance by the time the list asks for views. With a view type count of
         * 2, every ordinal must be 0 or 1.
         */
        @Override
        public int getItemViewType(int position) {
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Forum rows use the dark or light forum layout, chosen when the row is inflated. A
            // recycled row keeps the theme it was created with.
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(com.learn.german.chi.R.layout.forum_browse_item_card_dark, null,
                                    false);
                        } else {
                            convertView = inflater.inflate(com.learn.german.chi.R.layout.forum_browse_item_card_light, null,
                                    false);
                        }
                        holder = new ViewHolder();

                        // Forum rows fill only the icon and title fields of the shared ViewHolder.
                        holder.icon = convertView.findViewById(androidx.media.R.id.icon);
                        holder.title = convertView.findViewById(androidx.media.R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // Get Item
                    ForumListItem item = adapter.getItem(position);

                    // Title
                    holder.title.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // A forum is dimmed with the footer colour only when the module tracks
                        // read status, the user is signed in and the forum has no unread posts.
                        // Otherwise it uses the title colour.
                        if (module.supportsReadStatus() && module.isSignedIn() && !item.isUnread) {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                            holder.icon.setColorFilter(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_dark_title));
                            holder.icon.setColorFilter(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_dark_title));
                        }
                    } else {
                        if (module.supportsReadStatus() && module.isSignedIn() && !item.isUnread) {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_light_footer));
                            holder.icon.setColorFilter(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_light_footer));
                        } else {
                            holder.title.setTextColor(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_light_title));
                            holder.icon.setColorFilter(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_light_title));
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            } else {
                try {
                    // Reference View
                    ViewHolder holder;
                    // Topic rows use the layout chosen at construction. Recycling only reuses a
                    // view of the same type, so the holder always has the topic fields.
                    if (convertView == null) {
                        convertView = inflater.inflate(layoutResId, null, false);
                        holder = new ViewHolder();

                        holder.topicTitle = convertView
                                .findViewById(com.learn.german.chi.R.id.topictitle);
                        holder.topicTime = convertView
                                .findViewById(com.learn.german.chi.R.id.topictime);
                        holder.topicAuthor = convertView
                                .findViewById(com.learn.german.chi.R.id.topicauthor);
                        holder.userIcon = convertView
                                .findViewById(com.learn.german.chi.R.id.usericon);
                        holder.viewNum = convertView
                                .findViewById(com.learn.german.chi.R.id.view_num);
                        holder.viewIcon = convertView
                                .findViewById(com.learn.german.chi.R.id.view_icon);
                        holder.replyNum = convertView
                                .findViewById(com.learn.german.chi.R.id.reply_num);
                        holder.replyIcon = convertView
                                .findViewById(com.learn.german.chi.R.id.reply_icon);
                        holder.replyBreaker = convertView
                                .findViewById(com.learn.german.chi.R.id.breaker);
                        holder.viewBreaker = convertView
                                .findViewById(com.learn.german.chi.R.id.breaker2);
                        holder.likeNum = convertView
                                .findViewById(com.learn.german.chi.R.id.like_num);
                        holder.likeIcon = convertView
                                .findViewById(com.learn.german.chi.R.id.like_icon);
                        holder.likeBreaker = convertView
                                .findViewById(com.learn.german.chi.R.id.breaker3);
                        holder.shortContent = convertView
                                .findViewById(com.learn.german.chi.R.id.shortcontent);
                        holder.subscribeIcon = convertView.findViewById(com.learn.german.chi.R.id.subscribe_icon);
                        holder.stickyIcon = convertView.findViewById(com.learn.german.chi.R.id.topic_sticky);
                        holder.announceIcon = convertView.findViewById(com.learn.german.chi.R.id.topic_ann);
                        holder.closeIcon = convertView.findViewById(com.learn.german.chi.R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(com.learn.german.chi.R.id.forumtitle_lay);
                        holder.forumTitle = convertView.findViewById(com.learn.german.chi.R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // Get Item
                    ForumListItem item = adapter.getItem(position);

                    // Title dimming follows the same rule as forum rows: read status supported,
                    // signed in, and nothing unread.
                    if (appContext.themeManager.isDarkTheme()) {
                        if (module.supportsReadStatus() && module.isSignedIn() && !item.isUnread) {
                            holder.topicTitle.setTextColor(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_dark_title));
                        }
                    } else {
                        if (module.supportsReadStatus() && module.isSignedIn() && !item.isUnread) {
                            holder.topicTitle.setTextColor(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_light_footer));
                        } else {
                            holder.topicTitle.setTextColor(appContext.getResources()
                                    .getColor(com.learn.german.chi.R.color.theme_light_title));
                        }
                    }

                    // The strike-through flag is set or cleared each time. A recycled row may
                    // still carry it from a deleted topic shown before.
                    if (item.isDeleted) {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.topicTitle.setPaintFlags(holder.topicTitle.getPaintFlags()
                                & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    }
                    // Title
                    holder.topicTitle.setText(item.title);

                    // All secondary texts use the footer colour of the current theme.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.topicAuthor.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                        holder.replyNum.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                        holder.viewNum.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                        holder.likeNum.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                        holder.topicTime.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                        holder.shortContent.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_dark_footer));
                    } else {
                        holder.topicAuthor.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_light_footer));
                        holder.replyNum.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_light_footer));
                        holder.likeNum.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_light_footer));
                        holder.viewNum.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_light_footer));
                        holder.topicTime.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_light_footer));
                        holder.shortContent.setTextColor(appContext.getResources()
                                .getColor(com.learn.german.chi.R.color.theme_light_footer));
                    }

                    // The name shown is the first non-null of author name, display name and user
                    // name. If all three are null, the text is emptied so a recycled row shows no
                    // stale name.
                    String author;
                    if (item.authorName != null) {
                        author = item.authorName;
                    } else if (item.authorDisplayName != null) {
                        author = item.authorDisplayName;
                    } else {
                        author = item.authorUserName;
                    }

                    if (author == null) {
                        holder.topicAuthor.setText("");
                    } else {
                        holder.topicAuthor.setText(author);
                    }

                    // A count of zero hides both the number and its icon. The breaker logic below
                    // counts what stays visible.
                    if (item.viewCount > 0) {
                        holder.viewNum.setText(String.valueOf(item.viewCount));
                        holder.viewNum.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewNum.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }
                    // Replies are shown only when there is at least one.
                    if (item.replyCount > 0) {
                        holder.replyNum.setText(String.valueOf(item.replyCount));
                        holder.replyNum.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyNum.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // The like count has its own breaker, which shows and hides together with it.
                    if (item.likeCount > 0) {
                        holder.likeNum.setText(String.valueOf(item.likeCount));
                        holder.likeNum.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.likeBreaker.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeNum.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.likeBreaker.setVisibility(View.GONE);
                    }

                    // Time
                    Date date;
                    // The last reply time is preferred to the post time. A date from today shows
                    // just the time, and any other day shows the date, both in the device's time
                    // zone.
                    if (item.lastReplyTime != null) {
                        date = item.lastReplyTime;
                    } else {
                        date = item.postTime;
                    }
                    if (date != null) {
                        holder.topicTime.setVisibility(View.VISIBLE);
                        if (DateHelper.isSameDay(date, new Date())) {
                            holder.topicTime.setText(DateHelper.formatTime(appContext, date,
                                    TimeZone.getDefault()));
                        } else {
                            holder.topicTime.setText(DateHelper.formatDate(appContext, date,
                                    TimeZone.getDefault()));
                        }
                    } else {
                        // A missing date still leaves the time view visible but empty, so it is
                        // still counted by the breaker logic.
                        holder.topicTime.setVisibility(View.VISIBLE);
                        holder.topicTime.setText("");
                    }

                    // Short Content
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        // Empty or missing preview text hides the preview line completely.
                        holder.shortContent.setText(item.shortContent);
                        holder.shortContent.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContent.setVisibility(View.GONE);
                    }

                    // Image
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        // The avatar URL is handed to the drawee view to load. Without a URL, a
                        // default avatar for the current theme is set so a recycled row never
                        // shows someone else's picture.
                        Uri imageUri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(imageUri);
                    } else {
                        if (appContext.themeManager.isDarkTheme())
                            holder.userIcon.setImageResource(com.learn.german.chi.R.drawable.default_avatar_dark);
                        else
                            holder.userIcon.setImageResource(com.learn.german.chi.R.drawable.default_avatar_light);
                    }
                    // The closed, sticky and announcement icons each follow their own flag.
                    if (item.isClosed) {
                        holder.closeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closeIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announceIcon.setVisibility(View.VISIBLE);

                    } else {
                        holder.announceIcon.setVisibility(View.GONE);
                    }

                    // Breakers
                    holder.replyBreaker.setVisibility(View.GONE);
                    // Breakers are hidden first, then shown according to how many of replies,
                    // views and time are visible. If all three are visible, both breakers show. If
                    // two are, the reply breaker shows only for replies plus views, and the view
                    // breaker shows otherwise. For example, replies shown, views hidden and time
                    // shown gives count 2, so only the view breaker shows. With one or none
                    // visible, both stay hidden.
                    holder.viewBreaker.setVisibility(View.GONE);
                    int count = 0;
                    if (holder.replyNum.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.viewNum.getVisibility() == View.VISIBLE) {
                        count++;
                    }
                    if (holder.topicTime.getVisibility() == View.VISIBLE) {
                        count++;
                    }

                    if (count == 3) {
                        holder.replyBreaker.setVisibility(View.VISIBLE);
                        holder.viewBreaker.setVisibility(View.VISIBLE);
                    } else if (count == 2) {
                        if (holder.replyNum.getVisibility() == View.VISIBLE
                                && holder.viewNum.getVisibility() == View.VISIBLE
                                && holder.topicTime.getVisibility() == View.GONE) {
                            holder.replyBreaker.setVisibility(View.VISIBLE);
                            holder.viewBreaker.setVisibility(View.GONE);
                        } else {
                            holder.replyBreaker.setVisibility(View.GONE);
                            holder.viewBreaker.setVisibility(View.VISIBLE);
                        }
                    }

                    // Subscribed

                    if (item.isSubscribed) {
                        // The subscribe icon follows the item's flag, which SubscribeTask may have
                        // changed.
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
            return convertView;
        }
    }

    /**
     * onPreExecute shows the progress bar and takes the row at the adapter index, cancelling for
     * anything that isn't a topic. doInBackground flips the flag and calls the forum manager.
     * onPostExecute reverts the flag if the call failed.
     */
    public class SubscribeTask extends BackgroundTask<Void, Void, ForumClient.ActionResult> {
        public ForumListItem item;
        public int position;

        public SubscribeTask(int index) {
            this.position = index;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {

                // Get Item
                this.item = adapter
                        .getItem(position);

                // A missing item or a forum row cancels the task, since only topics can be
                // subscribed.
                if (item == null || item.type != ForumListItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }

        @Override
        public ForumClient.ActionResult doInBackground(Void... params) {
            try {
                // The item's flag is flipped here on the background thread before the server call
                // returns. The icon was already switched in toggleSubscribe, so the row keeps
                // showing the new state unless the call fails.
                if (item.isSubscribed) {
                    // The flag's old value picks the call: a subscribed topic is unsubscribed, and
                    // an unsubscribed one is subscribed.
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                // An exception gives a null result, which onPostExecute handles as a failure.
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumClient.ActionResult result) {
            // The progress bar is faded out on both success and failure. A failure toast shows the
            // server message when there is one, and the standard error text otherwise. A failure
            // also flips the flag back, and the rows are bound again to show it.
            fadeOutProgress();
            if (result == null || !result.success) {
                // Reverting the flag and notifying the adapter redraws the subscribe icon in its
                // old state.
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(com.learn.german.chi.R.string.standard_error_message),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // View Holder
    public class ViewHolder {
        /**
         * Shared by both row types. Forum rows fill icon and title, and topic rows fill the other
         * fields. A holder is bound to one view through setTag.
         */
        public TextView topicTitle;
        public TextView topicAuthor;
        public TextView replyNum;
        public ImageView replyIcon;
        public ImageView replyBreaker;
        public TextView likeNum;
        public ImageView likeIcon;
        public ImageView likeBreaker;
        public TextView viewNum;
        public ImageView viewIcon;
        public ImageView viewBreaker;
        public ImageView subscribeIcon;

        public SimpleDraweeView userIcon;
        public TextView topicTime;
        public ImageView stickyIcon;
        public ImageView announceIcon;
        public ImageView closeIcon;
        public TextView shortContent;
        public TextView forumTitle;
        public RelativeLayout forumTitleLayout;

        public ImageView icon;

        public TextView title;
    }

    /**
     * onPreExecute marks the load as running. doInBackground fetches page + 1 for the current
     * mode. onPostExecute adds the rows and advances page.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        public boolean success = true;
        public String errorMessage;

        public List<Topic> topics;
        public List<Topic> stickyTopics;
        public List<Topic> announcements;
        public List<Forum> forums;

        @Override
        public void onPreExecute() {
            loading = true;
            // A load from page 0 (the first, a refresh, or after posting) starts paging and its
            // footer over.
            if (page == -1) {
                // The footer is added again if an earlier load removed it when paging ended.
                hasMore = true;
                if (listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView, null, false);
            }
            // The full progress bar is shown only while nothing is listed. Later pages show only
            // the footer.
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // page changes only in onPostExecute. So a failed load leaves it as it was, and
                // the next try asks for the same page.
                int currentPage = page + 1;

                // The module's configuration is loaded only once.
                if (module.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                // With no session, the manager is initialized with the module's version and
                // address if needed, then signed in.
                if (module.session == null) {
                    if (!appContext.forumManager.isInitialized()) {
                        String version = appContext.moduleInfo.getVersion(module);
                        String href = appContext.moduleInfo.getHref(module);
                        appContext.forumManager.initialize(version, href);
                    }
                    appContext.forumManager.signIn(moduleId);
                }

                // Browse mode fetches the forum's regular topics. On page 0 it also fetches the
                // "TOP" and "ANN" lists, which onPostExecute puts in front.
                if (displayMode == Constants.DisplayMode.Browse) {
                    if (currentPage == 0) {
                        stickyTopics = appContext.forumManager.getTopics(moduleId, forumId, currentPage,
                                pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, currentPage,
                                pageSize, "ANN");
                    }
                    topics = appContext.forumManager.getTopics(moduleId, forumId, currentPage,
                            pageSize, "");
                } else if (displayMode == Constants.DisplayMode.Subscribed) {
                    // Get Subscribed
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, currentPage,
                            pageSize);

                    // No need to load everytime
                    if (currentPage == 0) {
                        // Get Forums first
                        appContext.forumManager.syncSubscribedForums(moduleId);

                        // Get Forums
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == Constants.DisplayMode.Participated) {
                    // Participated topics are looked up for the user name and user id from the
                    // arguments.
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, currentPage,
                            pageSize, userName, userId);
                } else if (displayMode == Constants.DisplayMode.Unread) {
                    // The Unread and Timeline modes each page through their own query.
                    topics = appContext.forumManager.getUnreadTopics(moduleId, currentPage,
                            pageSize);
                } else if (displayMode == Constants.DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, currentPage,
                            pageSize);
                } else if (displayMode == Constants.DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy return one result with no paging. Its success flag
                    // and message are kept for onPostExecute, and a null result leaves topics
                    // null.
                    ForumClient.DataResult result = appContext.forumManager
                            .getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<Topic>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    // These lists arrive all at once, so paging ends and onPostExecute removes the
                    // footer.
                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.RepliedBy) {
                    ForumClient.DataResult result = appContext.forumManager
                            .getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = (List<Topic>) result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == Constants.DisplayMode.Search) {
                    // The search query comes from the ARG_SEARCH_QUERY argument.
                    topics = appContext.forumManager.searchTopics(moduleId, currentPage,
                            pageSize, searchQuery);
                }

            } catch (Exception ex) {
                // Any exception gives false, and onPostExecute shows the standard error toast.
                ExceptionHandler.handle(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // Once the fragment is no longer attached, getString and the views cannot be used,
                // so the result is dropped.
                if (!isAdded()) {
                    return;
                }
                // Only the StartedBy and RepliedBy modes can clear success. Their server message
                // is shown if there is one, and rows already loaded stay listed.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    fadeOutProgress();
                    return;
                }
                if (result != null && result) {
                    // With neither topics nor forums returned, the empty text is shown and page
                    // does not advance.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                        fadeOutProgress();
                        return;
                    }
                    // page advances only when data arrived, so page 0 is the first successful
                    // load.
                    page += 1;
                    if (page == 0) {
                        // Each sticky and then each announcement is inserted at index 0, which
                        // reverses their order and puts announcements above stickies. For example,
                        // stickies A, B and announcement C give C, B, A, then the regular topics.
                        // Deleted ones are skipped.
                        if (stickyTopics != null && stickyTopics.size() > 0) {
                            for (Topic topic : stickyTopics) {
                                if (!topic.isDeleted) {
                                    topic.isSticky = true;
                                    topics.add(0, topic);
                                }
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (Topic topic : announcements) {
                                if (!topic.isDeleted) {
                                    topic.isAnnouncement = true;
                                    topics.add(0, topic);
                                }
                            }
                        }
                    }
                    // Forum rows go first, so in Subscribed mode the subscribed forums appear
                    // above the topics.
                    List<ForumListItem> items = new ArrayList<ForumListItem>();
                    // Add forums first
                    if (forums != null && forums.size() > 0) {
                        for (Forum forum : forums) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItem.ItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.isUnread = forum.isUnread;

                            items.add(item);
                        }
                    }

                    // Each topic is copied into a list item with its flags, counts, author fields,
                    // dates and permissions.
                    for (Topic topic : topics) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.isUnread = topic.isUnread;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorUserName = topic.authorUserName;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canRename = topic.canRename;
                        item.isApproved = topic.isApproved;
                        item.canSubscribe = topic.canSubscribe;

                        items.add(item);
                    }

                    // The first successful load creates the adapter with the dark or light topic
                    // layout and attaches it.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new ForumTopicAdapter(
                                    appContext, com.learn.german.chi.R.layout.forum_topic, items,
                                    com.learn.german.chi.R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new ForumTopicAdapter(
                                    appContext, com.learn.german.chi.R.layout.forum_topic, items,
                                    com.learn.german.chi.R.layout.forum_topic_item_card_light);
                        }

                        listView.setAdapter(adapter);
                    } else {
                        // Later pages are appended to the same adapter.
                        adapter.addAll(items);
                        // A list view rebuilt by onActivityCreated while this task was running has
                        // no adapter yet, so the existing one is attached here.
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // The page size test counts page 0's stickies and announcements too. For
                    // example, 18 regular topics plus 2 stickies make 20, so hasMore stays true.
                    // Forum rows are not counted.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }
                    // Once paging has ended, the footer is removed so the end of the list no
                    // longer shows the loading row.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    // The empty text shows only when the adapter holds no rows at all.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    // After page 0, the list jumps to the first row below the header, such as
                    // after a refresh.
                    if (page == 0)
                        listView.setSelectionAfterHeaderView();
                    // loading is set in onPreExecute and cleared here at the end of a successful
                    // load, or when a load fails below. Until then it holds back further
                    // scroll-triggered loads.
                    loading = false;
                    fadeOutProgress();
                } else {
                    // Reached when doInBackground caught an exception.
                    Toast.makeText(getActivity(),
                            getString(com.learn.german.chi.R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Rows of earlier pages stay listed; the empty view shows only when none are.
                    if (adapter == null || adapter.getCount() == 0) {
                        // Only when nothing is listed is the list swapped for the empty text.
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }

                    loading = false;
                    fadeOutProgress();
                }
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

    }

    /**
     * The host activity implements this, and openTopic calls it with the module, forum and topic
     * ids of the chosen row.
     */
    public interface OnTopicSelectedListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }


}
