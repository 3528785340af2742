/*
 * Hosts a forum browse screen as a container fragment. It reads a module id from its arguments and
 * inflates a layout with a frame. Once the activity exists, it posts a task that puts a child
 * ForumBrowseFragment into that frame, passing the same id on. On resume it hands the host
 * MainActivity a ResumeCallback. Errors from both steps are reported, not thrown.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.wellaren.activity.MainActivity;
import com.learn.german.chi.R;

import common.base.callback.ResumeCallback;
import common.base.log.ErrorReporter;

public class ForumBrowseRootFragment extends Fragment {

	public long moduleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// This needs arguments to be set; a missing "ModuleId" key yields 0.
		moduleId = getArguments().getLong("ModuleId");

		View v = inflater.inflate(R.layout.forum_browse_root, container, false);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			setMenuVisibility(true);

			// If the host is not a MainActivity, the cast throws and the catch below reports it.
			MainActivity activity = (MainActivity) this.getActivity();
			ResumeCallback resumeCallback = new ResumeCallback(activity, this);
			activity.setResumeCallback(resumeCallback);
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			Handler handler = new Handler();
			// Attach the browse fragment once, after the activity is ready
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The posted task can run after the fragment is detached, so it stops here
					// rather than touch the child manager.
					if (!isAdded()) {
						return;
					}

					// The tag lookup keeps an existing child, such as one restored after
					// recreation, from being added twice.
					Fragment browseFragment = getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
					if (browseFragment == null) {
						Fragment fragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);

						fragment.setRetainInstance(true);
						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			}, 0L);
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
	}
}
