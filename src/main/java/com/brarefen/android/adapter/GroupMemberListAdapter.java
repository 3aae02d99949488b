/*
 * Feeds group members to a ListView, one row each with an avatar, a nickname and an info line
 * built from country and subject. Data enters through initData, which swaps in the caller's list,
 * or appendData, which adds to the list already held. Each then calls notifyDataSetChanged so the
 * ListView calls getView again for the visible rows, which reuse convertView when given one.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralrovan.api.group.dto.view.GroupMemberView;
import com.brarefen.android.R;
import com.brarefen.android.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 小组成员列表Adapter
 */
public class GroupMemberListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Starts as an empty list so getCount returns 0 before any data arrives; after initData it is
	 * the caller's own list object.
	 */
	private List<GroupMemberView> memberList;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public GroupMemberListAdapter(Context context) {
		mContext = context;
		memberList = new ArrayList<GroupMemberView>();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_group_member, null);
		}

		GroupMemberView member = getItem(position);
		if (member != null) {
			ImageView userHeadIv = (ImageView) convertView.findViewById(R.id.iv_userhead);
			TextView nicknameTv = (TextView) convertView.findViewById(R.id.tv_nickname);
			TextView infoTv = (TextView) convertView.findViewById(R.id.tv_info);

			// 设置头像
			String userheadUrl = member.getUserHead();
			// Only a null URL gets the default head; any other string, empty included, is handed
			// to ImageLoader.
			if (userheadUrl != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(userheadUrl, userHeadIv, ImageLoaderUtil.getDisplayImageOptions());
			} else {
				userHeadIv.setImageResource(R.drawable.default_head);
			}

			// 设置昵称
			String nickname = member.getNickname();
			nicknameTv.setText(nickname);

			// 设置额外信息
			String info = "";

			// 国家
			if (member.getCountryName() != null && !member.getCountryName().equals("")) {
				info += member.getCountryName();
			}
			// The subject gets a space before it only when a country is already there: country
			// "China" and subject "Math" give "China Math", subject alone gives "Math", neither
			// gives "".
			if (member.getSpecializedSubject() != null && !member.getSpecializedSubject().equals("")) {
				if (info != null && !info.equals("")) {
					info += " " + member.getSpecializedSubject();
				} else {
					info += member.getSpecializedSubject();
				}
			}
			infoTv.setText(info);
		}

		return convertView;
	}

	/**
	 * 初始化数据
	 * 
	 * @param memberList
	 */
	public void initData(List<GroupMemberView> memberList) {
		// A null list is ignored and the current rows stay.
		if (memberList != null) {
			this.memberList = memberList;
			notifyDataSetChanged();
		}
	}

	/**
	 * 追加数据
	 * 
	 * @param memberList
	 */
	public void appendData(List<GroupMemberView> memberList) {
		if (memberList != null) {
			// Adds into the list held now, so after initData this grows the list the caller passed
			// in.
			this.memberList.addAll(memberList);
			notifyDataSetChanged();
		}
	}

}
