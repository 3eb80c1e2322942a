/*
 * Supplies a view pager with fragments in the order they were passed to addFragment, and gives
 * fixed tab titles for the first four positions.
 */
package io.pridaza.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

class PagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();

    PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    /**
     * The title depends only on the position, not on which fragment was added there, and any
     * position outside 0 to 3 gets a null title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 3) {
            return "NON-FOLLOWERS";
        }
        else if (position == 2) {
            return "FANS";
        }
        else if (position == 1) {
            return "RECENT UNFOLLOWERS";
        }
        else if (position == 0) {
            return "TOP FOLLOWERS";
        }

        return null;
    }
}
