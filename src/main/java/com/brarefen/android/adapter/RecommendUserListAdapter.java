/*
 * Shows recommended users as rows with an avatar and a nickname. initData replaces the backing
 * list, which starts empty, and triggers a redraw.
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
import com.ralrovan.api.contact.dto.view.RecommendUserListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class RecommendUserListAdapter extends BaseAdapter{
	private Context mContext;
	private List<RecommendUserListItemView> recommendUserList;
	
	public RecommendUserListAdapter(Context context){
		mContext = context;
		recommendUserList = new ArrayList<RecommendUserListItemView>();
	}
	
	@Override
	public int getCount() {
		return recommendUserList.size();
	}

	@Override
	public RecommendUserListItemView getItem(int position) {
		return recommendUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflates only when no recycled row is given. A reused row has its avatar and nickname
		// overwritten below, including the default image when the head URL is null.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.list_item_recommend_user, null);
		}
		RecommendUserListItemView user = getItem(position);
		if(user != null){
			ImageView headIv = (ImageView)v.findViewById(R.id.iv_head);
			TextView nicknameTv = (TextView)v.findViewById(R.id.tv_nickname);
			if(user.getHead() != null){
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(user.getHead(), headIv, ImageLoaderUtil.getDisplayImageOptions());
			}else{
				headIv.setImageResource(R.drawable.default_head);
			}
			nicknameTv.setText(user.getNickname());
		}
		return v;
	}
	
	/**
	 * Stores the caller's list reference directly. Null is ignored and leaves the current rows in
	 * place.
	 */
	public void initData(List<RecommendUserListItemView> recommendUserList){
		if(recommendUserList != null){
			this.recommendUserList = recommendUserList;
			this.notifyDataSetChanged();
		}
	}
}
