/*
 * Shows one forum module's conversations as a paged list that loads more rows as the user scrolls.
 * A ConversationTask fetches the page after _pageIndex from the forum manager. Its onPostExecute
 * either creates the ConversationAdapter or appends to it, advances _pageIndex, removes the
 * loading footer once a short page arrives, and switches between the list and the empty view.
 * Refresh and a RESULT_FIRST_USER result from the new-conversation screen both clear the adapter
 * and set _pageIndex back to -1, so the next task starts over at page 0. Tapping a row stores the
 * conversation in shared forum state and then passes the module id and conversation id to the host
 * activity, which must implement OnConversationSelectedListener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.learn.german.chi.R;

import app.common.api.ForumApi;
import app.common.model.forum.Conversation;
import app.common.model.forum.ConversationList;
import app.common.model.forum.ForumModule;
import app.common.task.BackgroundTask;
import app.common.task.MenuHelper;
import app.common.util.ColorHelper;
import app.common.util.DateHelper;
import app.common.util.DisplayHelper;
import app.common.util.ExceptionLogger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * Application-wide object that gives access to the forum manager, forum state and config
     * manager; it is set in onCreate, so every use below depends on onCreate having run first.
     */
    public ApplicationContext _applicationContext;
    /**
     * Most recent page load, null until onActivityCreated starts the first one; its status decides
     * whether scrolling, refresh or a restored view may start another load.
     */
    public ConversationTask _loadTask;
    public ListView _listView;
    public ForumModule _module;
    /**
     * Read from the ARG_MODULE_ID argument and passed to every page fetch, to the listener, and to
     * the sign-in and new-conversation intents.
     */
    public long _moduleId;
    public TextView _emptyView;
    public ConversationAdapter _adapter;
    public OnConversationSelectedListener _listener;
    /**
     * Index of the last page loaded successfully, where -1 means none; the next fetch asks for
     * _pageIndex + 1, and only a successful result advances it.
     */
    public int _pageIndex = -1;
    /**
     * A page with fewer items than this ends paging.
     */
    public int _pageSize = 20;
    /**
     * Cleared when a short page arrives, which stops scroll-triggered loads and removes the
     * footer; onPreExecute sets it again whenever _pageIndex is -1.
     */
    public boolean _hasMore = true;
    /**
     * Loading row shown below the last conversation while more pages may exist.
     */
    public View _footerView;
    /**
     * Checked in onScroll before a new load starts; onPostExecute clears it after a successful
     * page.
     */
    public boolean _loading = false;

    /**
     * Callback that onAttach requires from the host activity by casting it.
     */
    public interface OnConversationSelectedListener {
        void onConversationClick(Long moduleId, String conversationId);
    }

    /**
     * Resolves the actionBarSize theme attribute to pixels through the activity; returns -1, the
     * default passed to getDimensionPixelSize, when the theme does not define it.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] abSzAttr = new int[] { com.just.agentweb.R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        // TypedArray instances are pooled, so it is returned before the value is used.
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Fades the progress bar out; it becomes GONE only when the fade ends, through
     * FadeOutListener. The null check covers a task that finishes after the view is gone, and any
     * other failure is logged rather than thrown.
     */
    public final void hideProgress() {

        try {
            if (getView() == null)
                return;

            ProgressBar progress = getView().findViewById(R.id.progress);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            animation.setAnimationListener(new FadeOutListener(progress));
            progress.startAnimation(animation);
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }

    /**
     * Maps a list position to an adapter index one lower, so tapping position 3 opens adapter item
     * 2.
     */
    public final void openConversation(int position) {
        // position 0 is the list header
        Conversation c = _adapter.getItem(position - 1);
        // Set before the callback runs, so code triggered by the listener already finds the
        // selected conversation in forum state.
        _applicationContext.forumState.selectedConversation = c;
        this._listener.onConversationClick(_moduleId, c.id);
    }

    /**
     * Makes the bar visible at once; a null view makes findViewById throw, which is caught and
     * logged.
     */
    public final void showProgress() {

        try {
            ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }

    /**
     * A view animation does not change visibility by itself, so this sets the bar to GONE at the
     * end of the fade; otherwise it would reappear once the animation finishes.
     */
    public class FadeOutListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Loads one page of conversations and merges it into the list; onPreExecute prepares the
     * footer and the progress bar, and onPostExecute applies the result.
     */
    public class ConversationTask extends BackgroundTask<Void, Void, ForumApi.Result<ConversationList>> {
        @Override
        public ForumApi.Result<ConversationList> doInBackground(Void... params) {
            try {
                // A local copy, so _pageIndex changes only after success; for example, with
                // _pageIndex at -1 this asks for page 0, with 20 items per page.
                int pageIndex = _pageIndex + 1;
                return _applicationContext.forumManager.getConversations(_moduleId, pageIndex, _pageSize);
            } catch (Exception e) {
                ExceptionLogger.log(e);
                // Any exception turns into a null result, which onPostExecute handles on its
                // failure branch.
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumApi.Result<ConversationList> response) {

            // The result can arrive after the fragment is detached; getString and the view fields
            // cannot be used then, so the result is dropped.
            if (!isAdded()) {
                return;
            }

            if (response != null && response.success && response.data != null && response.data.conversations != null && response.data.conversations.size() >= 0) {
                // Advancing only here means a failed page is requested again by the next load.
                _pageIndex++;

                // The first successful page creates the adapter around the response list, with a
                // dark or light card layout chosen by theme. ArrayAdapter keeps that list as its
                // backing store, so the adapter's conversations field also sees what addAll adds
                // and clear removes.
                if (_adapter == null) {
                    if (_applicationContext.configManager.isDarkTheme()) {
                        _adapter = new ConversationAdapter(_applicationContext, R.layout.forum_conversation_box, response.data.conversations,
                                R.layout.forum_conversation_box_card_dark);
                    } else {
                        _adapter = new ConversationAdapter(_applicationContext, R.layout.forum_conversation_box, response.data.conversations,
                                R.layout.forum_conversation_box_card_light);
                    }
                    _listView.setAdapter(_adapter);
                } else {
                    // Later pages are appended. A ListView recreated while this task was running
                    // has no adapter yet, so the adapter is attached here.
                    _adapter.addAll(response.data.conversations);
                    if (_listView.getAdapter() == null)
                        _listView.setAdapter(_adapter);
                }

                // With a page size of 20, a page of 7 items ends paging. A full page of 20 keeps
                // it open, and if the next page then comes back empty, that ends it.
                if (response.data.conversations.size() < _pageSize)
                    _hasMore = false;
                if (!_hasMore)
                    _listView.removeFooterView(_footerView);

                // With nothing loaded, the empty view replaces the list.
                if (_adapter == null || _adapter.getCount() == 0) {
                    _listView.setVisibility(View.GONE);
                    _emptyView.setVisibility(View.VISIBLE);
                } else {
                    _listView.setVisibility(View.VISIBLE);
                    _emptyView.setVisibility(View.GONE);
                }

                // After the first page, the selection moves to the first row below the blank
                // header.
                if (_pageIndex == 0)
                    _listView.setSelectionAfterHeaderView();
                _loading = false;
                hideProgress();
            } else {
                // On failure the list is hidden unless earlier pages are loaded. A toast shows
                // the server message, or a generic one if the message is missing or empty.
                if (_adapter == null || _adapter.getCount() == 0) {
                    _listView.setVisibility(View.GONE);
                    _emptyView.setVisibility(View.VISIBLE);
                }
                String message = null;
                if (response != null && response.message != null && response.message.length() > 0)
                    message = response.message;
                else
                    message = getString(R.string.standard_error_message);

                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }

            hideProgress();
        }

        /**
         * Before each fetch the empty view is hidden, so it does not show during loading, and the
         * progress bar is shown.
         */
        @Override
        public void onPreExecute() {
            // A load from page 0 (the first, a refresh, or after posting) starts paging and its
            // footer over.
            if (_pageIndex == -1) {
                _hasMore = true;
                // The footer may have been removed after an earlier short page; it is added again,
                // and the count check keeps a second copy from being added.
                if (_listView.getFooterViewsCount() == 0)
                    _listView.addFooterView(_footerView, null, false);
            }
            _emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Binds each Conversation to a themed card. Rows are inflated from cardLayoutRes;
     * textViewResourceId is only passed on to the superclass.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {
        public LayoutInflater inflater;
        public int cardLayoutRes;
        public List<Conversation> conversations;
        public ApplicationContext appContext;

        public ConversationAdapter(Context context, int textViewResourceId, List<Conversation> conversations, int cardLayoutRes) {
            super(context, textViewResourceId, conversations);
            // The cast requires the application object to be an ApplicationContext.
            this.appContext = (ApplicationContext) context.getApplicationContext();

            this.conversations = conversations;
            this.cardLayoutRes = cardLayoutRes;
            inflater = (LayoutInflater) this.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder viewHolder = null;
                // Views are looked up once per newly inflated row and kept in its tag; recycled
                // rows reuse that holder.
                if (convertView == null) {
                    convertView = inflater.inflate(cardLayoutRes, null, false);

                    viewHolder = new ViewHolder();
                    viewHolder.author = convertView.findViewById(R.id.conversationauthor);
                    viewHolder.time = convertView.findViewById(R.id.conversationtime);
                    viewHolder.title = convertView.findViewById(R.id.conversationtitle);
                    viewHolder.shortContent = convertView.findViewById(R.id.shortcontent);
                    viewHolder.icon = convertView.findViewById(R.id.usericon);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                // Reads the same list the ArrayAdapter uses, so position matches
                // getItem(position).
                Conversation conversation = conversations.get(position);

                String usericon = null;
                String username = null;
                // The avatar is looked up by the author's id among the participants. Without one,
                // the default avatar is shown, so a reused row does not keep the last one.
                if (conversation.participants != null) {
                    if (conversation.participants.containsKey(conversation.authorId)) {
                        // The participant entry holds icon_url as a String and username as bytes,
                        // which new String decodes with the platform default charset; a value of
                        // another type fails the cast and is caught below.
                        HashMap<String, Object> map = (HashMap<String, Object>) conversation.participants.get(conversation.authorId);
                        if (map.containsKey("icon_url"))
                            usericon = (String) map.get("icon_url");

                        if (map.containsKey("username"))
                            username = new String((byte[]) map.get("username"));
                    }
                }

                // TextUtils.isEmpty treats null and an empty string the same, so both lead to the
                // default avatar.
                if (!TextUtils.isEmpty(usericon)) {
                    Uri uri = Uri.parse(usericon);

                    DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri)
                        .setAutoPlayAnimations(true)
                        .setOldController(viewHolder.icon.getController())
                        .build();
                    viewHolder.icon.setController(controller);
                } else {
                    if (this.appContext.configManager.isDarkTheme())
                        viewHolder.icon.setImageResource(R.drawable.default_avatar_dark);
                    else
                        viewHolder.icon.setImageResource(R.drawable.default_avatar_light);
                }

                // Without a username the raw author id is shown.
                if (username == null) {
                    username = conversation.authorId;
                }

                viewHolder.author.setText(username);

                Date date = conversation.date;
                // Today's conversations show a time of day and older ones show a date, both in the
                // device time zone; for example, a post from this morning shows its time and one
                // from yesterday shows its date.
                if (date != null) {
                    viewHolder.time.setVisibility(View.VISIBLE);
                    if (DateHelper.isSameDay(date, new Date())) {
                        viewHolder.time.setText(DateHelper.formatTime(this.appContext, date, TimeZone.getDefault()));
                    } else {
                        viewHolder.time.setText(DateHelper.formatDate(this.appContext, date, TimeZone.getDefault()));
                    }
                } else {
                    // Clearing the text keeps a recycled row from showing the previous
                    // conversation's date.
                    viewHolder.time.setVisibility(View.VISIBLE);
                    viewHolder.time.setText("");
                }

                // Colors are set on every bind because recycled rows keep whatever colors they had
                // before.
                if (this.appContext.configManager.isDarkTheme()) {
                    viewHolder.title.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.time.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.author.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.shortContent.setTextColor(this.appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    viewHolder.title.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.time.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.author.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.shortContent.setTextColor(this.appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // A null or empty title hides the title view, and a later non-empty title makes it
                // visible again.
                if (conversation.title != null && conversation.title.length() > 0) {
                    viewHolder.title.setVisibility(View.VISIBLE);
                    viewHolder.title.setText(conversation.title);
                } else {
                    viewHolder.title.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ExceptionLogger.log(ex);
            }
            return convertView;
        }

    }

    /**
     * Row views cached in each card's tag by ConversationAdapter.getView.
     */
    public class ViewHolder {
        public TextView title;
        public TextView author;
        public SimpleDraweeView icon;
        public TextView shortContent;
        public TextView time;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the list and empty view are looked up from it later, in
        // onActivityCreated.
        View view = inflater.inflate(R.layout.forum_conversation_box, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Builds the screen from the module argument and starts or restores loading. It relies on
        // _applicationContext from onCreate, and any exception is logged, which can leave the
        // screen half set up.
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        try {
            // A missing support action bar or a host that is not an AppCompatActivity throws here,
            // and the catch below stops the rest of the setup.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            Bundle args = this.getArguments();
            // getLong returns 0 when the argument is absent.
            _moduleId = args.getLong("ARG_MODULE_ID");
            _module = _applicationContext.forumManager.getModule(_moduleId);

            _emptyView = view.findViewById(R.id.empty);
            _emptyView.setVisibility(View.GONE);
            if (_applicationContext.configManager.isDarkTheme())
                _emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            else
                _emptyView.setTextColor(getResources().getColor(R.color.main_text_light));

            _listView = view.findViewById(R.id.list);
            _listView.setVisibility(View.GONE);

            // A blank header as tall as the action bar plus 2 dp sits above the first row, and the
            // minimum height keeps it at least the bar's height. Being clickable, it takes taps on
            // itself, so onItemClick does not get position 0, which openConversation would turn
            // into index -1.
            View header = new View(this.getActivity());
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DisplayHelper.dpToPx(_applicationContext, 2.0F)));
            header.setMinimumHeight(getActionBarHeight());
            header.setClickable(true);
            _listView.addHeaderView(header);

            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    openConversation(position);
                }
            });

            _listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // totalItemCount counts the header and the footer; for example, 1 header + 20
                    // rows + 1 footer is 22, so a first visible item of 14 with 8 visible triggers
                    // a load.
                    if (_hasMore && visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                        // The end has been reached. Load more.
                        if (!_loading && _loadTask != null && _loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                            // not loading, execute
                            _loadTask = new ConversationTask();
                            _loadTask.execute();
                        }
                        return;
                    }
                }
            });

            // footer; not selectable, so a tap on it does not reach openConversation
            if (_hasMore) {
                LayoutInflater inflater = LayoutInflater.from(this.getActivity());
                View footer = inflater.inflate(R.layout.footer_loading, _listView, false);
                _footerView = footer;
                _listView.addFooterView(_footerView, null, false);
            }

            // When the view is rebuilt and the fields are kept, a finished task means the data is
            // already held, so the adapter is attached again without a new fetch; a task still
            // running attaches it in its own onPostExecute.
            if (_loadTask != null) {
                if (_loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                    if (_adapter != null) {
                        if (_adapter.getCount() > 0) {
                            _listView.setAdapter(_adapter);
                            _listView.setVisibility(View.VISIBLE);
                            _emptyView.setVisibility(View.GONE);
                        } else {
                            _listView.setAdapter(_adapter);
                            _listView.setVisibility(View.GONE);
                            _emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no adapter after a finished task, this attaches null and shows the
                        // empty view.
                        _listView.setAdapter(_adapter);
                        _listView.setVisibility(View.GONE);
                        _emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // not loading, execute
                _loadTask = new ConversationTask();
                // First creation: starts the load of page 0, since _pageIndex is still -1.
                _loadTask.execute();
            }
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that does not implement the callback makes attaching fail at once.
            this._listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so the menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);

        // Set here, before onActivityCreated and the menu callbacks read it.
        _applicationContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Icons are tinted to contrast with the configured action bar color; a failure is logged
        // and the icons are left as inflated.
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadItem = menu.findItem(R.id.menu_new_conversation);

            // If the foreground color computed for the action bar background is white, both icons
            // get a white tint; otherwise they get grey.
            if (ColorHelper.getForegroundColor(_applicationContext.configManager.getConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuHelper.tintMenuItem(_applicationContext, refreshItem, com.just.agentweb.R.color.white);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuHelper.tintMenuItem(_applicationContext, newThreadItem, com.just.agentweb.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuHelper.tintMenuItem(_applicationContext, refreshItem, R.color.grey600);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuHelper.tintMenuItem(_applicationContext, newThreadItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        // Refresh is enabled again each time the menu is prepared.
        refreshItem.setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_new_conversation:
            // sign in
            if (!_module.isSignedIn()) {
                Intent signInIntent = new Intent(_applicationContext, ForumSignInActivity.class);
                signInIntent.putExtra("ARG_MODULE_ID", _moduleId);
                this.getActivity().startActivity(signInIntent);
                break;
            }

            // post new conversation
            Intent intent = new Intent(_applicationContext, ForumNewConversationActivity.class);
            intent.putExtra("ARG_MODULE_ID", _moduleId);
            // Request code 8 is the one onActivityResult checks before reloading.
            this.getActivity().startActivityForResult(intent, 8);

            break;
        case R.id.menu_refresh:
            // Refresh is ignored while a load is running. Otherwise the list is cleared, both
            // views are hidden so no stale content shows, and _pageIndex goes back to -1, so
            // onPreExecute restarts paging and page 0 is fetched.
            if (_loadTask == null || _loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                if (_adapter != null) {
                    _adapter.clear();
                    _adapter.notifyDataSetChanged();
                    _listView.setVisibility(View.GONE);
                    _emptyView.setVisibility(View.GONE);
                }
                _pageIndex = -1;
                _loadTask = new ConversationTask();
                _loadTask.execute();
            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again each time it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_FIRST_USER result for request 8 reloads from page 0 in the same way as refresh,
        // but without checking whether a load is already running.
        if (8 == requestCode) {
            if (Activity.RESULT_FIRST_USER == resultCode) {
                if (_adapter != null) {
                    _adapter.clear();
                    _adapter.notifyDataSetChanged();
                    _listView.setVisibility(View.GONE);
                    _emptyView.setVisibility(View.GONE);
                }
                _pageIndex = -1;
                _loadTask = new ConversationTask();
                _loadTask.execute();
            }
        }
    }
}
