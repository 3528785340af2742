/*
 * LoadForumsTask loads the module's forums, keeps those whose parentId equals this fragment's
 * forumId and lists them by name in theme-dependent cards. A tapped row goes to openForum, which
 * either browses one level deeper or opens the forum's topics. It swaps the new fragment into the
 * parent fragment's forum_browse_root_frame on that manager's back stack, so Back returns to the
 * previous level. The fragment therefore has to be a child of a fragment whose view holds that
 * frame.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.context.ApplicationContext;
import com.learn.german.chi.R;

import app.core.constants.Constants;
import app.core.data.forum.Forum;
import app.core.data.forum.ForumModule;
import app.core.support.BackgroundTask;
import app.core.util.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the module's forums whose parentId is the "ForumId" argument ("-1", the root, when absent).
 * A category or a parent forum opens its sub-forums, a leaf forum its topics.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        // This fragment reads "ModuleId", while ForumTopicFragment reads "ARG_MODULE_ID";
        // openForum fills whichever key the chosen fragment expects.
        moduleId = getArguments().getLong("ModuleId");
        // Top-level forums carry parentId "-1", so a missing argument shows the root.
        forumId = getArguments().getString("ForumId", "-1");

        listView = view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openForum((Forum) parent.getItemAtPosition(position));
            }
        });
        new LoadForumsTask().execute();
    }

    /**
     * A forum counts as a parent when it is a category or any forum in the module lists its id as
     * parentId. For example, with A (id "3") and B (parentId "3"), tapping A browses again with
     * ForumId "3" and tapping B opens topics. The check uses the module's forums from getModule,
     * not the list the task loaded.
     */
    public void openForum(Forum forum) {
        ForumModule module = appContext.forumManager.getModule(moduleId);
        boolean parent = forum.isCategory;
        for (Forum subForum : module.forums) {
            // parentId.equals is called on every forum, so each forum needs a non-null parentId
            // here.
            if (subForum.parentId.equals(forum.id))
                parent = true;
        }

        Fragment fragment;
        Bundle args = new Bundle();
        if (parent) {
            fragment = new ForumBrowseFragment();
            args.putLong("ModuleId", moduleId);
            args.putString("ForumId", forum.id);
        } else {
            fragment = new ForumTopicFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_FORUM_ID", forum.id);
            args.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
        }
        fragment.setArguments(args);

        // The simple class name serves as both tag and back stack name, so entries are named
        // ForumBrowseFragment or ForumTopicFragment.
        String tag = fragment.getClass().getSimpleName();
        // The parent's child manager is used because the frame belongs to the parent fragment's
        // view, not to this fragment.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    public class LoadForumsTask extends BackgroundTask<Void, Void, List<Forum>> {
        @Override
        public List<Forum> doInBackground(Void... params) {
            try {
                return appContext.forumManager.getForums(moduleId);
            } catch (Exception ex) {
                ExceptionHandler.handle(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(List<Forum> forums) {
            // The load can finish after the fragment was detached, when getActivity and the list
            // would no longer be usable.
            if (!isAdded())
                return;
            // Null means getForums threw; the list is left as it was.
            if (forums == null) {
                Toast.makeText(getActivity(), R.string.standard_error_message, Toast.LENGTH_LONG).show();
                return;
            }

            // Only direct children of forumId are kept, so deeper levels appear only after
            // drilling down.
            List<Forum> children = new ArrayList<Forum>();
            for (Forum forum : forums) {
                if (forum.parentId.equals(forumId))
                    children.add(forum);
            }
            // Resource id 0 is never inflated by the adapter, since getView inflates its own
            // layout.
            listView.setAdapter(new ArrayAdapter<Forum>(getActivity(), 0, children) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // The theme is checked only when a row is inflated; recycled rows keep the
                        // layout they were built with.
                        int layout = appContext.themeManager.isDarkTheme() ? R.layout.forum_browse_item_card_dark
                                : R.layout.forum_browse_item_card_light;
                        convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).name);
                    return convertView;
                }
            });
        }
    }
}
