package com.wellaren.fragment.forum;

import android.os.Bundle;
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

/**
 * Hosts one ForumTopicFragment of the display mode it is given; its arguments are handed on as
 * they are (ARG_MODULE_ID, ARG_DISPLAY_MODE, ARG_USER_NAME, ARG_USER_ID).
 */
public class ForumTopicRootFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_topic_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			setMenuVisibility(true);

			MainActivity activity = (MainActivity) this.getActivity();
			activity.setResumeCallback(new ResumeCallback(activity, this));
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Attach the topic fragment once; it is looked up by its tag.
		if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
			Fragment fragment = new ForumTopicFragment();
			fragment.setArguments(getArguments());

			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commit();
		}
	}
}
