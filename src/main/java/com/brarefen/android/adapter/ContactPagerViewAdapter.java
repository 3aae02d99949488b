/*
 * Supplies the two contact tabs to a view pager, the friends page at position 0 and the groups
 * page at position 1, with a new fragment each time the pager asks.
 */
package com.brarefen.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brarefen.android.fragment.MyFriendFragment;
import com.brarefen.android.fragment.MyGroupFragment;

public class ContactPagerViewAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;
    Fragment parentFragment;

    public ContactPagerViewAdapter(Fragment parentFragment, FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        this.parentFragment = parentFragment;
    }

    @Override
    public Fragment getItem(int position) {

        // Other positions return null, so the tab count given to the constructor must be at most
        // 2.
        switch (position) {
            case 0:
                return new MyFriendFragment();
            case 1:
                return new MyGroupFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
