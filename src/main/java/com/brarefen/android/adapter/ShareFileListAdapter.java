/*
 * Holds share-file items for a list view and reports its size and items by position. initData
 * replaces the list and asks the view to refresh.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralrovan.api.service.dto.view.UserServiceStepShareListItemView;

import java.util.ArrayList;
import java.util.List;

public class ShareFileListAdapter extends BaseAdapter {

	private List<UserServiceStepShareListItemView> shareFileList;
	private Context mContext;
	
	public ShareFileListAdapter(Context mContext){
		this.mContext = mContext;
		shareFileList = new ArrayList<UserServiceStepShareListItemView>();
	}
	
	@Override
	public int getCount() {
		return shareFileList.size();
	}

	@Override
	public UserServiceStepShareListItemView getItem(int position) {
		return shareFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is only the position, so an item's id changes when items before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return null;
	}
	
	/**
	 * A null list is ignored and the current items stay. Otherwise the given list object itself is
	 * kept, so later changes to it by the caller show up here.
	 */
	public void initData(List<UserServiceStepShareListItemView> shareFileList){
		if(shareFileList != null){
			this.shareFileList = shareFileList;
			notifyDataSetChanged();
		}
	}

}
