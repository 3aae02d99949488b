/*
 * Binds a list of service steps to rows showing each step's name, start time, expected duration
 * and status. getView inflates a row layout once, caches its text views in a ViewHolder stored as
 * the row's tag, and reuses both when the list view recycles rows. initData swaps in a new list
 * and triggers a redraw.
 */
package com.brarefen.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralrovan.api.service.dto.view.UserServiceStepListItemView;
import com.brarefen.android.R;

import java.util.ArrayList;
import java.util.List;

public class UserServiceStepListAdapter extends BaseAdapter {

	private List<UserServiceStepListItemView> stepList;
	private Context mContext;
	
	public UserServiceStepListAdapter(Context mContext){
		this.mContext = mContext;
		stepList = new ArrayList<UserServiceStepListItemView>();
	}
	
	@Override
	public int getCount() {
		return stepList.size();
	}

	@Override
	public UserServiceStepListItemView getItem(int position) {
		return stepList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// A null convertView means the list has no row to recycle, so one is inflated and its
		// views are looked up once. Recycled rows get their holder back from the tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_user_step, parent, false);
			viewHolder.stepName = (TextView)convertView.findViewById(R.id.step_name);
			viewHolder.stepBeginTime = (TextView)convertView.findViewById(R.id.step_begin_time);
			viewHolder.stepSpendTime = (TextView)convertView.findViewById(R.id.step_spend_time);
			viewHolder.stepStatus = (TextView)convertView.findViewById(R.id.step_status);
			
			// The holder must be stored on the row, or the recycling branch below would get a null
			// tag.
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		viewHolder.stepName.setText(stepList.get(position).getStepName());
		
		String stepTime = stepList.get(position).getStepTime();
		// A null start time shows the "未设定" placeholder after the label instead of the text null.
		viewHolder.stepBeginTime.setText("开始时间:" + (stepTime == null ?"未设定":stepList.get(position).getStepTime()));
		
		Integer stepPeriod = stepList.get(position).getStepPeriod();
		// A period of 30 shows the label then 30 with the minute suffix; a null period shows the
		// placeholder instead.
		viewHolder.stepSpendTime.setText("预计花费时间:" + (stepPeriod == null ? "未设定" : stepList.get(position).getStepPeriod() + "分钟"));
		
		viewHolder.stepStatus.setText(stepList.get(position).getStepStatus());
		
		return convertView;
	}
	
	/**
	 * A null list leaves the current steps unchanged. A non-null list is kept as the same object,
	 * not copied.
	 */
	public void initData(List<UserServiceStepListItemView> stepList){
		if(stepList != null){
			this.stepList = stepList;
			notifyDataSetChanged();
		}
	}

	/**
	 * Caches the four text views of one row so rebinding skips repeated findViewById lookups.
	 */
	public class ViewHolder{
		public TextView stepName; 
		public TextView stepBeginTime;
		public TextView stepSpendTime;
		public TextView stepStatus;
	}
}
