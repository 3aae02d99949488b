package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式下拉列表 (支付宝、银联).
 */
public class PayMethodSpinnerAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> payMethodList;

	public PayMethodSpinnerAdapter(Context context) {
		mContext = context;
		payMethodList = new ArrayList<String>();
	}

	@Override
	public int getCount() {
		return payMethodList.size();
	}

	@Override
	public String getItem(int position) {
		return payMethodList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position));
		return view;
	}

	public void initData(List<String> payMethodList) {
		if (payMethodList != null) {
			this.payMethodList = payMethodList;
			this.notifyDataSetChanged();
		}
	}
}
