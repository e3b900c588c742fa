package unnamed;

import android.app.Activity;
import android.app.Fragment;

/**
 * Only one of the two fields is set, depending on the constructor used. getActivity checks the
 * support fragment first.
 */
public class FragmentWrapper {

    public Fragment frameworkFragment;
    public androidx.fragment.app.Fragment supportFragment;

    public FragmentWrapper(Fragment fragment) {

        Preconditions.checkNotNull(fragment, "fragment");
        frameworkFragment = fragment;

    }

    public FragmentWrapper(androidx.fragment.app.Fragment fragment) {

        Preconditions.checkNotNull(fragment, "fragment");
        supportFragment = fragment;

    }

    public final Activity getActivity() {

        if (supportFragment != null) {

            return supportFragment.getActivity();

        }

        return frameworkFragment.getActivity();

    }

}
