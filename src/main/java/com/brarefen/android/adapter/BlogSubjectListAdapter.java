package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovan.api.quanzi.dto.view.BlogSubjectView;

import java.util.ArrayList;
import java.util.List;

/**
 * 博文主标题列表Adapter
 */
public class BlogSubjectListAdapter extends BaseAdapter {

	private Context context;
	private List<BlogSubjectView> subjectList = new ArrayList<BlogSubjectView>();

	public BlogSubjectListAdapter(Context context) {
		this.context = context;
	}

	public void initData(List<BlogSubjectView> subjectList) {
		if (subjectList != null) {
			this.subjectList = subjectList;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return subjectList.size();
	}

	@Override
	public BlogSubjectView getItem(int position) {
		return subjectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		tv.setText(getItem(position).getSubjectName());
		return tv;
	}
}
