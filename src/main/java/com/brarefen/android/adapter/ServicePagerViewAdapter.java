/*
 * Supplies pages to a view pager, with MyServiceFragment at position 0 and AllServiceFragment at
 * position 1.
 */
package com.brarefen.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brarefen.android.fragment.AllServiceFragment;
import com.brarefen.android.fragment.MyServiceFragment;

public class ServicePagerViewAdapter extends FragmentStatePagerAdapter{
    int mNumOfTabs;
    Fragment parentFragment;

    public ServicePagerViewAdapter(Fragment parentFragment,FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        this.parentFragment = parentFragment;
    }

    @Override
    public Fragment getItem(int position) {

        // A new fragment is created each time the pager asks for one. Positions other than 0 and 1
        // return null.
        switch (position) {
            case 0:
                return new MyServiceFragment();
            case 1:
                return new AllServiceFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // The page count is whatever the constructor received.
        return mNumOfTabs;
    }
}
