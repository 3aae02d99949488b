/*
 * Supplies the rows of a ListView of service entries. Each row is inflated from
 * list_item_all_service once and then reused, and is filled with title, creation time, price,
 * description and category from the AllServiceListItemView at its position. The list starts empty.
 * initData swaps in the caller's list and appendData adds to the current one; each then calls
 * notifyDataSetChanged so the ListView reads getCount and getView again.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovan.api.service.dto.view.AllServiceListItemView;
import com.brarefen.android.R;

import java.util.ArrayList;
import java.util.List;

public class AllServiceListAdapter extends BaseAdapter {
	private List<AllServiceListItemView> serviceList;
	private Context mContext;

	public AllServiceListAdapter(Context context) {
		mContext = context;
		this.serviceList = new ArrayList<AllServiceListItemView>();
	}

	@Override
	public int getCount() {
		return serviceList.size();
	}

	@Override
	public AllServiceListItemView getItem(int position) {
		return serviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot rather than the item after
		// initData replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mContext);
			v = vi.inflate(R.layout.list_item_all_service, null);
		}

		AllServiceListItemView service = getItem(position);
		if (service != null) {
			TextView titleTv = (TextView) v.findViewById(R.id.title);
			TextView createTimeTv = (TextView) v.findViewById(R.id.create_time);
			TextView priceTv = (TextView) v.findViewById(R.id.price);
			TextView descTv = (TextView) v.findViewById(R.id.desc);
            TextView serviceCateTv = (TextView) v
                    .findViewById(R.id.tv_service_cate);

			// Suffixes are added here, so for example a price of 30 shows as "30￥".
			titleTv.setText(service.getServiceName() + " / ");
			createTimeTv.setText(service.getCreateTime());
			priceTv.setText(service.getServicePrice() + "￥");
			descTv.setText(service.getServiceDesc());
            serviceCateTv.setText(service.getServiceCategory());
		}
		return v;
	}

	public void initData(List<AllServiceListItemView> serviceList) {
		if (serviceList != null) {
			// The caller's list is kept by reference, so a later appendData grows that same list;
			// null input leaves the current rows untouched.
			this.serviceList = serviceList;
			this.notifyDataSetChanged();
		}
	}
	
	public void appendData(List<AllServiceListItemView> serviceList) {
		if (serviceList != null) {
			this.serviceList.addAll(serviceList);
			this.notifyDataSetChanged();
		}
	}
}
