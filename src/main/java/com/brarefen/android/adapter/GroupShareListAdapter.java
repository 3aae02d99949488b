/*
 * Lists a group's shared files in a ListView, each row showing the file name, size with file type,
 * uploader and upload time, plus a download button. Pressing the button hands the file's URL to
 * Android's DownloadManager and shows a toast. Data comes in through initData, which swaps in the
 * caller's list, or appendData, which adds to the current one, each followed by
 * notifyDataSetChanged.
 */
package com.brarefen.android.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrovan.api.group.dto.view.GroupShareListItemView;
import com.brarefen.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 小组共享文件列表Adapter
 */
public class GroupShareListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Empty until initData runs; afterwards it is the list object the caller passed.
	 */
	private List<GroupShareListItemView> shareList;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public GroupShareListAdapter(Context context) {
		mContext = context;
		shareList = new ArrayList<GroupShareListItemView>();
	}

	@Override
	public int getCount() {
		return shareList.size();
	}

	@Override
	public GroupShareListItemView getItem(int position) {
		return shareList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_group_share, null);
		}

		final GroupShareListItemView share = getItem(position);
		if (share != null) {
			TextView fileNameTv = (TextView) convertView.findViewById(R.id.tv_file_name);
			TextView fileExtraTv = (TextView) convertView.findViewById(R.id.tv_file_extra);
			TextView fileCreateInfoTv = (TextView) convertView.findViewById(R.id.tv_create_info);
			Button fileDownloadBtn = (Button) convertView.findViewById(R.id.btn_download);

			// 设置文件名
			fileNameTv.setText(share.getShareFileName());

			// 设置文件额外信息
			if (share.getShareFileSize() != null) {
				// Size is divided by 1000, not 1024, and the suffix is upper-cased. For example, a
				// 2,000,000 size with suffix "pdf" reads "2000KB PDF". When the size is null the
				// text view is not set, so a recycled row keeps its previous text.
				fileExtraTv.setText(share.getShareFileSize() / 1000 + "KB " + (share.getShareFileSuffix() == null ? "" : share.getShareFileSuffix().toUpperCase()));
			}

			// 设置创建者信息
			fileCreateInfoTv.setText("由" + share.getShareFileUploadUserName() + "上传于" + share.getShareFileUploadTime());

			// 设置下载操作
			fileDownloadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap queues a new system download. The file goes to the public Downloads
					// folder under the last part of the shared file name, so no folder in the name
					// takes it elsewhere.
					DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
					// The shared file path is used directly as the download URL.
					String fileUrl = share.getShareFilePath();
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
					// 设置下载后文件存放的位置
					request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, new File(share.getShareFileName()).getName());
					downloadManager.enqueue(request);
					// The toast appears as soon as the request is queued, not when the download
					// finishes.
					Toast.makeText(mContext, "文件已保存至Download文件夹", Toast.LENGTH_SHORT).show();
				}
			});
		}

		return convertView;
	}

	/**
	 * 初始化数据
	 * 
	 * @param shareList
	 */
	public void initData(List<GroupShareListItemView> shareList) {
		// Null is ignored; any other list, even an empty one, replaces the rows.
		if (shareList != null) {
			this.shareList = shareList;
			notifyDataSetChanged();
		}
	}

	/**
	 * 追加数据
	 * 
	 * @param shareList
	 */
	public void appendData(List<GroupShareListItemView> shareList) {
		if (shareList != null) {
			// Appends into the held list, which after initData is the caller's own list.
			this.shareList.addAll(shareList);
			notifyDataSetChanged();
		}
	}

}
