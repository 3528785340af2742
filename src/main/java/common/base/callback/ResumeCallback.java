package common.base.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.wellaren.activity.MainActivity;

/** The root fragment that resumed last in MainActivity; the back press pops its child back stack first. */
public class ResumeCallback {
    public MainActivity activity;
    public Fragment fragment;

    public ResumeCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Pops the fragment's child back stack when it has entries; true when it did. */
    public boolean popBackStack() {
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager fm = fragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return false;
        }
        fm.popBackStack();
        return true;
    }
}
