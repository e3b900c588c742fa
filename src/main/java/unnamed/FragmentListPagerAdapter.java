/*
 * Creates, attaches and detaches fragment pages inside one FragmentTransaction per pager update.
 * startUpdate checks the container id, instantiateItem and destroyItem queue work on
 * currentTransaction, and finishUpdate commits it at once. Page fragments are tagged by container
 * id and position, so a fragment already in the FragmentManager, as after recreation, is
 * reattached instead of rebuilt. Only the primary page has its options menu shown.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager adapter whose pages are fragments, like FragmentPagerAdapter, that also keeps every
 * page fragment it has shown in {@link #fragments}, indexed by position, so the host can reach
 * the fragment of a page. A page leaving the pager is only detached, and a page whose
 * {@link #getItem(int)} returns null is left empty.
 */
public abstract class FragmentListPagerAdapter extends PagerAdapter {
    public final FragmentManager fragmentManager;
    /** The page fragments by position; null where no page has been made yet. */
    public List<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Opened by the first instantiateItem or destroyItem of an update and cleared by finishUpdate.
     */
    public FragmentTransaction currentTransaction = null;
    /**
     * The page whose options menu is visible; every other page is kept menu-hidden.
     */
    public Fragment currentPrimaryItem = null;

    public FragmentListPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Returns a new fragment for the page at position, or null for no page.
     */
    public abstract Fragment getItem(int position);

    /**
     * Returns the fragment shown for position, or null if there is none.
     */
    public Fragment getFragment(int position) {
        if (position < 0 || position >= fragments.size()) {
            return null;
        }
        return fragments.get(position);
    }

    /**
     * The text of the page's title; subclasses with titles override this. The default has none.
     */
    public String getTitleText(int position) {
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitleText(position);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container id goes into every fragment tag and is the add target, so a pager without
        // one cannot host pages.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        String name = makeFragmentName(container.getId(), position);
        Fragment fragment = fragmentManager.findFragmentByTag(name);
        // Reattaching a tagged fragment keeps its state; getItem is called only when no fragment
        // carries that tag.
        if (fragment != null) {
            currentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            if (fragment != null) {
                currentTransaction.add(container.getId(), fragment, name);
            }
        }
        if (fragment != null && fragment != currentPrimaryItem) {
            // New and reattached pages start with their menu hidden until setPrimaryItem picks
            // one.
            fragment.setMenuVisibility(false);
        }

        // The list is padded with nulls so position is a valid index: page 3 on an empty list adds
        // four slots. An empty page stores null over any old entry.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // A null object is a page that getItem left empty, so there is nothing to detach.
        if (object == null) {
            return;
        }
        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }
        // Detach keeps the fragment in the manager and in fragments, so getFragment still returns
        // it and instantiateItem can find it again by tag.
        currentTransaction.detach((Fragment) object);
        if (object == currentPrimaryItem) {
            currentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // Committing now makes added and detached pages take effect before the pager
            // continues; allowing state loss keeps updates after onSaveInstanceState from
            // throwing.
            currentTransaction.commitNowAllowingStateLoss();
            currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Empty pages never match a view.
        return object != null && ((Fragment) object).getView() == view;
    }

    /**
     * The tag of the page fragment, the same as FragmentPagerAdapter's.
     */
    public static String makeFragmentName(int viewId, int position) {
        // Using this format means fragments the manager restores are found again under the same
        // tags.
        return "android:switcher:" + viewId + ":" + position;
    }
}
