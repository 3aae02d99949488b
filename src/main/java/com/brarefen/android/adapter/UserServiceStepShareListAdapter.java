/*
 * Shows shared files as rows with a name, a size text and a download button that queues the file
 * in the system download manager. Rows are recycled through a tag-held ViewHolder. The backing
 * LinkedList can be replaced with initData, extended at the end with appendData, or given one new
 * item at the front with prependData. Each change notifies the view so it redraws.
 */
package com.brarefen.android.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrovan.api.service.dto.view.UserServiceStepShareListItemView;
import com.brarefen.android.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class UserServiceStepShareListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * A LinkedList is used so prependData can add at the front with addFirst.
	 */
	private LinkedList<UserServiceStepShareListItemView> shareFileList;
	
	public UserServiceStepShareListAdapter(Context mContext) {
		super();
		this.mContext = mContext;
		shareFileList = new LinkedList<UserServiceStepShareListItemView>();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are inflated only when none is offered for reuse. Otherwise the cached holder is
		// read back from the tag.
		if(convertView == null){
			viewHolder = new ViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_user_service_step_share, parent, false);
			viewHolder.download = (ImageView)convertView.findViewById(R.id.btn_download);
			viewHolder.fileName = (TextView)convertView.findViewById(R.id.tv_title);
			viewHolder.fileSize = (TextView)convertView.findViewById(R.id.tv_into);
			
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		final UserServiceStepShareListItemView curShareFile = getItem(position);
		// For a null item nothing is rebound, so a recycled row keeps the previous item's text and
		// click listener.
		if(curShareFile != null){
			// The shown name is alias, then a dot, then suffix. For example, report and pdf give
			// report.pdf. A null alias shows as the text null.
			viewHolder.fileName.setText(curShareFile.getShareFileAlias() + "." + curShareFile.getShareFileSuffix());
			viewHolder.fileSize.setText(curShareFile.getShareFileSize());
			// Setting the listener on every bind replaces the one left on a recycled row. The
			// final local lets the listener use this row's item.
			viewHolder.download.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The URL comes from the share file path and is parsed as is.
					DownloadManager downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
					String fileUrl = curShareFile.getShareFilePath();
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
					// The file is saved in the public Download directory under the last part of
					// the share file name, not the alias shown in the row.
					request.setDestinationInExternalPublicDir("Download", new File(curShareFile.getShareFileName()).getName());
					downloadManager.enqueue(request);
					// The toast appears as soon as the request is queued, before the download has
					// finished.
					Toast.makeText(mContext, "文件已保存至Download文件夹", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		return convertView;
	}
	
	public void initData(List<UserServiceStepShareListItemView> shareFiles){
		if(shareFiles != null){
			// The given list is copied into a new LinkedList, so the caller's later changes do not
			// affect the adapter. A null argument keeps the current items.
			shareFileList = new LinkedList<UserServiceStepShareListItemView>(shareFiles);
			notifyDataSetChanged();
		}
	}
	
	public void appendData(List<UserServiceStepShareListItemView> shareFiles){
		if(shareFiles != null){
			// Appends after the existing items, for example to add a further page below those
			// already shown.
			shareFileList.addAll(shareFiles);
			notifyDataSetChanged();
		}
	}
	
	public void prependData(UserServiceStepShareListItemView userServiceStepShareListItemView){
		if(userServiceStepShareListItemView != null){
			// The new item becomes position 0 and every other item shifts down by one.
			shareFileList.addFirst(userServiceStepShareListItemView);
			notifyDataSetChanged();
		}
	}

    public class ViewHolder{
    	public ImageView download;
    	public TextView fileName;
    	public TextView fileSize;
    }
}
