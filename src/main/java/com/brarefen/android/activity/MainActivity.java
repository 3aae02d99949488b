package com.brarefen.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.brarefen.android.R;
import com.brarefen.android.fragment.MessageFragment;
import com.brarefen.android.fragment.MyFragment;
import com.brarefen.android.fragment.RecommendFriendFragment;
import com.brarefen.android.fragment.TabPagerFragment;
import com.brarefen.android.util.Constants;

/**
 * 登录后的主界面: 消息、联系人、朋友圈、服务、我 五个标签页共用一个容器.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	private static final int[] TABS = { R.id.tab_message, R.id.tab_contact, R.id.tab_friend_circle,
			R.id.tab_service, R.id.tab_my };

	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		for (int tab : TABS) {
			findViewById(tab).setOnClickListener(this);
		}
		registerReceiver(logoutReceiver, new IntentFilter(Constants.BROADCAST_ACTION_LOGOUT));
		if (savedInstanceState == null) {
			showTab(R.id.tab_message);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(logoutReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		showTab(v.getId());
	}

	private void showTab(int tabId) {
		for (int tab : TABS) {
			findViewById(tab).setSelected(tab == tabId);
		}
		Fragment fragment = null;
		switch (tabId) {
		case R.id.tab_message:
			fragment = new MessageFragment();
			break;
		case R.id.tab_contact:
			fragment = TabPagerFragment.newInstance(TabPagerFragment.KIND_CONTACT,
					getString(R.string.contact_tab_friends), getString(R.string.contact_tab_groups));
			break;
		case R.id.tab_friend_circle:
			fragment = TabPagerFragment.newInstance(TabPagerFragment.KIND_FRIEND_CIRCLE,
					getString(R.string.tab_friend_circle), getString(R.string.tab_push_content));
			break;
		case R.id.tab_service:
			fragment = TabPagerFragment.newInstance(TabPagerFragment.KIND_SERVICE,
					getString(R.string.service_tab_mine), getString(R.string.service_tab_all));
			break;
		case R.id.tab_my:
			fragment = new MyFragment();
			break;
		default:
			break;
		}
		showFragment(fragment);
	}

	private void showFragment(Fragment fragment) {
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search_friend:
			startActivity(new Intent(this, SearchFriendActivity.class));
			return true;
		case R.id.action_search_group:
			startActivity(new Intent(this, SearchGroupActivity.class));
			return true;
		case R.id.action_recommend_user:
			showFragment(new RecommendFriendFragment());
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
