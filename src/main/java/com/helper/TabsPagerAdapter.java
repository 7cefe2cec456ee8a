/*
 * Maps each of five pager positions to a new fragment for that tab.
 */
package com.helper;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sysanix.AutoModeFragment;
import com.sysanix.HomepageFragment;
import com.sysanix.LeakModeFragment;
import com.sysanix.ManuModeFragment;
import com.sysanix.SetupFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    public TabsPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    /** Decides which tab belongs to the specific fragment **/
    @Override
    public Fragment getItem(int pos)
    {
        // FragmentPagerAdapter calls this only when the fragment for a position is not already
        // held by the FragmentManager.
        switch (pos)
        {
            case 0:
                return HomepageFragment.newInstance("HomepageFragment");

            case 1:
                return AutoModeFragment.newInstance("AutoModeFragment");

            case 2:
                return ManuModeFragment.newInstance("ManumodeFragment");

            case 3:
                return LeakModeFragment.newInstance("LeakModeFragment");

            case 4:
                return SetupFragment.newInstance("SetupFragment");

        }
        // Positions outside 0 to 4 get a HomepageFragment made with its no-argument constructor
        // instead of newInstance.
        return new HomepageFragment();
    }

    @Override
    public int getCount()
    {
        // This count must match the number of cases in getItem.
        return 5;
    }
}
