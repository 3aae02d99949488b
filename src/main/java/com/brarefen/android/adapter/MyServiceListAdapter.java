/*
 * Binds service records to list rows, each showing the service name and category, an optional
 * teacher block, the owner's avatar and name, a progress percentage and a status. The backing list
 * starts empty. initData swaps in a new list and appendData grows it, and both trigger a redraw
 * that calls getCount, getItem and getView. Avatars load through the shared ImageLoader with
 * common display options, and the bundled default head image is used when a URL is null.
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
import com.ralrovan.api.service.dto.view.MyServiceListItemView;
import com.brarefen.android.R;
import com.brarefen.android.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class MyServiceListAdapter extends BaseAdapter{
	private Context mContext;
	private List<MyServiceListItemView> myServiceList;
	
	public MyServiceListAdapter(Context context){
		mContext = context;
		myServiceList = new ArrayList<MyServiceListItemView>();
	}
	
	@Override
	public int getCount() {
		return myServiceList.size();
	}

	@Override
	public MyServiceListItemView getItem(int position) {
		return myServiceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so ids shift whenever the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row keeps whatever the previous record set, so every field below is written
		// again on each call.
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.list_item_my_service, null);
		}
		MyServiceListItemView service = getItem(position);
		if(service != null){
			View teacherWrap = v.findViewById(R.id.teacher_wrap);
			TextView titleTv = (TextView)v.findViewById(R.id.title);
			TextView serviceCateTv = (TextView)v.findViewById(R.id.tv_service_cate);
			ImageView teacherUserheadIv = (ImageView)v.findViewById(R.id.iv_teacher_userhead);
			TextView teacherNicknameTv = (TextView)v.findViewById(R.id.tv_teacher_nickname);
			TextView createTimeTv = (TextView)v.findViewById(R.id.create_time);
			TextView percentTv = (TextView)v.findViewById(R.id.percent);
			TextView statusTv = (TextView)v.findViewById(R.id.status);
			
			ImageView studentUserheadIv = (ImageView)v.findViewById(R.id.iv_student_userhead);
			TextView studentNicknameTv = (TextView)v.findViewById(R.id.tv_student_nickname);
			
			// The trailing " / " separates the name from the category text in the neighbouring
			// view, so a name "Piano" reads "Piano / " followed by the category.
			titleTv.setText(service.getServiceName() + " / ");
			serviceCateTv.setText(service.getServiceCategoryName());
			
			String teacherUserName = service.getTeacherUserName();
			// Visibility is set in both branches so that a recycled row never keeps the teacher
			// state of another record.
			if(teacherUserName != null){
				teacherWrap.setVisibility(View.VISIBLE);
				String teacherUserhead = service.getTeacherUserHead();
				if(teacherUserhead != null){
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(teacherUserhead, teacherUserheadIv, ImageLoaderUtil.getDisplayImageOptions());
				}else{
					// Setting the default also replaces any avatar left over in a recycled row.
					teacherUserheadIv.setImageResource(R.drawable.default_head);
				}
				teacherNicknameTv.setText(service.getTeacherUserName());
			}else{
				teacherWrap.setVisibility(View.GONE);
			}
			
			String studentName = service.getOwnerUserName();
			String studentHead = service.getOwnerUserHead();
			if(studentHead != null){
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage(studentHead, studentUserheadIv, ImageLoaderUtil.getDisplayImageOptions());
			}else{
				studentUserheadIv.setImageResource(R.drawable.default_head);
			}
			studentNicknameTv.setText(studentName);
			
			percentTv.setText(service.getServiceStepPercent());
			
			statusTv.setText(service.getUserServiceStatus());
		}
		return v;
	}
	
	/**
	 * Keeps the caller's list object itself, so later appendData calls add into that same list. A
	 * null argument is ignored, while an empty list clears the rows.
	 */
	public void initData(List<MyServiceListItemView> serviceList){
		if(serviceList != null){
			this.myServiceList = serviceList;
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Adds items to the end for paging, and null is ignored.
	 */
	public void appendData(List<MyServiceListItemView> serviceList){
		if(serviceList != null){
			this.myServiceList.addAll(serviceList);
			this.notifyDataSetChanged();
		}
	}
}
