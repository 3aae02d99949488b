/*
 * Shows group members in a ListView where each row can be ticked, keeping the ticks in a boolean
 * array whose indexes match memberList. initData replaces the list and resets every tick to false.
 * A tap on a row's container flips that row's array entry and its checkbox. getCheckedList reads
 * the array to return the ticked members. Only initData touches both the list and the array, which
 * keeps their lengths in step.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrovan.api.group.dto.view.GroupMemberView;
import com.brarefen.android.R;
import com.brarefen.android.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 小组成员列表Adapter，多个可选
 */
public class GroupMemberListMultipleSelectAdapter extends BaseAdapter {

	private Context mContext;
	private List<GroupMemberView> memberList; // 成员列表
	/**
	 * Index i holds the tick for memberList.get(i); a fresh array sized to the list is made on
	 * every initData.
	 */
	private boolean[] checkedAry; // 是否选中，元素索引与数据列表元素一一对应

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public GroupMemberListMultipleSelectAdapter(Context context) {
		mContext = context;
		memberList = new ArrayList<GroupMemberView>();
		// An empty array, not null, so getCheckedList returns null until initData has run with
		// members.
		checkedAry = new boolean[] {};
	}

	@Override
	public int getCount() {
		return memberList.size();
	}

	@Override
	public GroupMemberView getItem(int position) {
		return memberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_group_activity_member_checkable, null);
		}

		GroupMemberView member = getItem(position);
		if (member != null) {
			View container = convertView.findViewById(R.id.container); // 整体的容器
			ImageView userheadIv = (ImageView) convertView.findViewById(R.id.iv_head);
			TextView nicknameTv = (TextView) convertView.findViewById(R.id.tv_nickname);
			TextView infoTv = (TextView) convertView.findViewById(R.id.tv_info);
			final CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			// Taps fall through to the container, so the array stays the one record of the tick
			// and the checkbox only mirrors it.
			checkbox.setClickable(false); // 不可点击，点击由外层容器处理
			// Set again on every bind, so a recycled row's listener refers to the position it now
			// shows.
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flip the stored value first, then copy it to the checkbox, so the two always
					// agree.
					boolean checked = checkedAry[position];
					checkedAry[position] = !checked;
					checkbox.setChecked(checkedAry[position]);
				}
			});

			// 设置头像
			String userheadUrl = member.getUserHead();
			if (userheadUrl != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(userheadUrl, userheadIv, ImageLoaderUtil.getDisplayImageOptions());
			} else {
				userheadIv.setImageResource(R.drawable.default_head);
			}

			// 设置昵称
			nicknameTv.setText(member.getNickname());

			// 设置额外信息
			String info = "";

			// 国家
			if (member.getCountryName() != null && !member.getCountryName().equals("")) {
				info += member.getCountryName();
			}
			if (member.getSpecializedSubject() != null && !member.getSpecializedSubject().equals("")) {
				if (info != null && !info.equals("")) {
					info += " " + member.getSpecializedSubject();
				} else {
					info += member.getSpecializedSubject();
				}
			}
			infoTv.setText(info);

			// 设置checkbox是否被选中
			checkbox.setChecked(checkedAry[position]);
		}

		return convertView;
	}

	/**
	 * 初始化数据
	 * 
	 * @param memberList
	 */
	public void initData(List<GroupMemberView> memberList) {
		if (memberList != null) {
			this.memberList = memberList;
			// 初始化checkedAry
			initCheckedAry(memberList.size());
			notifyDataSetChanged();
		}
	}

	/**
	 * 初始化checkedAry，成员都是未选中
	 * 
	 * @param size
	 */
	private void initCheckedAry(int size) {
		// Sized from the list already stored by initData, so it must run after the assignment
		// there.
		this.checkedAry = new boolean[memberList.size()];
		for (int i = 0; i < checkedAry.length; i++) {
			checkedAry[i] = false;
		}
	}

	/**
	 * 返回被选中的成员列表
	 * 
	 * @return
	 */
	public List<GroupMemberView> getCheckedList() {
		// Null means there are no members; a non-empty array with nothing ticked gives an empty
		// list. Example: ticks {true, false, true} return members 0 and 2.
		if (checkedAry == null || checkedAry.length == 0) {
			return null;
		}

		List<GroupMemberView> checkedList = new ArrayList<GroupMemberView>();
		for (int i = 0; i < checkedAry.length; i++) {
			if (checkedAry[i]) {
				checkedList.add(memberList.get(i));
			}
		}
		return checkedList;
	}

}
