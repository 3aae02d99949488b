package com.brarefen.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.brarefen.android.fragment.FriendCircleFragment;

/**
 * Tab pages for the friend circle.
 */
public class FriendCirclePagerViewAdapter extends FragmentStatePagerAdapter {
    private int mNumOfTabs;
    private Fragment parentFragment;

    public FriendCirclePagerViewAdapter(Fragment parentFragment, FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
        this.parentFragment = parentFragment;
    }

    @Override
    public Fragment getItem(int position) {

        // Both pages use the same fragment class, told apart only by the type given to the
        // constructor. Positions beyond 1 return null, so mNumOfTabs must not exceed 2.
        switch (position) {
            case 0:
                return new FriendCircleFragment(FriendCircleFragment.TYPE_FRIEND_CIRCLE);
            case 1:
                return new FriendCircleFragment(FriendCircleFragment.TYPE_PUSH_CONTENT);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
