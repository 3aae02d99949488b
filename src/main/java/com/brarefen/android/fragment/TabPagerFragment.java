/*
 * Shows a row of tabs above a swipeable pager inside one fragment, with the set of pages chosen by
 * an integer kind. newInstance stores the kind and the tab titles in the argument Bundle.
 * onCreateView reads them back, adds one tab per title, and creates a matching adapter with that
 * many pages. Two listeners then keep the tab row and the pager in step in both directions.
 */
package com.brarefen.android.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarefen.android.R;
import com.brarefen.android.adapter.ContactPagerViewAdapter;
import com.brarefen.android.adapter.FriendCirclePagerViewAdapter;
import com.brarefen.android.adapter.ServicePagerViewAdapter;

/**
 * 主界面上带两个分页的标签页 (联系人、朋友圈、服务), 分页由对应的 *PagerViewAdapter 提供.
 */
public class TabPagerFragment extends Fragment {

	/**
	 * Kinds accepted by newInstance; createAdapter maps each one to its own adapter class.
	 */
	public static final int KIND_CONTACT = 0;
	public static final int KIND_FRIEND_CIRCLE = 1;
	public static final int KIND_SERVICE = 2;

	private static final String ARG_KIND = "kind";
	private static final String ARG_TITLES = "titles";

	/**
	 * Keeps kind and titles in the arguments so they survive fragment recreation, and onCreateView
	 * depends on them, so instances must be created here. Passing no titles gives zero tabs and
	 * zero pages.
	 */
	public static TabPagerFragment newInstance(int kind, String... titles) {
		TabPagerFragment fragment = new TabPagerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_KIND, kind);
		args.putStringArray(ARG_TITLES, titles);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_pager, container, false);
		TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		String[] titles = getArguments().getStringArray(ARG_TITLES);
		for (String title : titles) {
			tabLayout.addTab(tabLayout.newTab().setText(title));
		}
		viewPager.setAdapter(createAdapter(getArguments().getInt(ARG_KIND), titles.length));
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
		return view;
	}

	private FragmentStatePagerAdapter createAdapter(int kind, int numOfTabs) {
		switch (kind) {
		case KIND_CONTACT:
			return new ContactPagerViewAdapter(this, getChildFragmentManager(), numOfTabs);
		case KIND_SERVICE:
			return new ServicePagerViewAdapter(this, getChildFragmentManager(), numOfTabs);
		case KIND_FRIEND_CIRCLE:
			return new FriendCirclePagerViewAdapter(this, getChildFragmentManager(), numOfTabs);
		default:
			return null;
		}
	}
}
