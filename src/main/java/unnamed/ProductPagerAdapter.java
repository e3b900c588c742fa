/*
 * Builds each page by reflection from the class name and argument bundle stored at its position.
 * Callers must fill the three public lists in step before the pager asks for pages, because the
 * adapter never adds to them.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * Pages come from three parallel lists indexed by position: fragment class name, arguments and
 * title. getCount uses only the class list, so the other two must be at least as long.
 */
public class ProductPagerAdapter extends FragmentListPagerAdapter
{
    public ArrayList<String> fragmentClasses = new ArrayList<String>();
    public ArrayList<CharSequence> pageTitles = new ArrayList<CharSequence>();
    public Context context;
    public ArrayList<Bundle> fragmentArgs = new ArrayList<Bundle>();

    public ProductPagerAdapter(FragmentManager fm, Context c)
    {
        super(fm);
        // The context is kept for Fragment.instantiate, which needs one to load the fragment class
        // by name.
        context = c;
    }

    @Override
    public String getTitleText(int index)
    {
        // Unlike getPageTitle, there is no bounds check here.
        return pageTitles.get(index).toString();
    }

    @Override
    public int getCount()
    {
        return fragmentClasses.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        // Past the end, or when instantiation throws, null is returned in place of a fragment.
        if (position >= fragmentClasses.size())
            return null;

        try
        {
            // Fragment.instantiate loads the named class and gives it the bundle at this index as
            // its arguments. A bad class name, or an args list shorter than the class list, throws
            // into the catch below.
            Fragment fragment = Fragment.instantiate(context,
                fragmentClasses.get(position), fragmentArgs.get(position));
            return fragment;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        if (position < pageTitles.size())
            return pageTitles.get(position);
        else
            return null;
    }
}
