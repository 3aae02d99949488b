/*
 * Supplies service category names to a spinner, one text row per category. The list is replaced
 * through initData, which triggers a redraw.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovan.api.dto.view.ServiceCategoryView;
import com.brarefen.android.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceCategorySpinnerAdapter extends BaseAdapter{
	private Context mContext;
	private List<ServiceCategoryView> serviceCategoryList;

	public ServiceCategorySpinnerAdapter(Context context){
		mContext = context;
		serviceCategoryList = new ArrayList<ServiceCategoryView>();
	}
	
	@Override
	public int getCount() {
		return serviceCategoryList.size();
	}

	@Override
	public ServiceCategoryView getItem(int position) {
		return serviceCategoryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call. BaseAdapter's default getDropDownView delegates
		// here, so the open dropdown uses the same layout.
		View view = LayoutInflater.from(mContext).inflate(R.layout.spinner_list_item_service_category, null);
		if(view != null){
			TextView textView = (TextView)view.findViewById(R.id.text);
			textView.setText(serviceCategoryList.get(position).getCateName());
		}
		return view;
	}

	/**
	 * Keeps the caller's list reference. Null leaves the current categories unchanged.
	 */
	public void initData(List<ServiceCategoryView> serviceCategoryList){
		if(serviceCategoryList != null){
			this.serviceCategoryList = serviceCategoryList;
			this.notifyDataSetChanged();
		}
	}
	
}
