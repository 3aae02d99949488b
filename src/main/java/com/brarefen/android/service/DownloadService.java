/*
 * Downloads the url extra to the file path in dest on the IntentService worker thread, handling
 * one intent at a time. Progress goes to the ResultReceiver in the receiver extra, as
 * UPDATE_PROGRESS with a progress int. The value 100 is sent once the download ends, including
 * after an IOException.
 */
package com.brarefen.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 下载文件: 把 "url" 下载到 "dest", 以结果码 8344 和 "progress" (0-100) 向 "receiver" 报告进度, 结束时为100.
 */
public class DownloadService extends IntentService {

	public static final int UPDATE_PROGRESS = 8344;
	private static final String TAG = "DownloadService";

	public DownloadService() {
		super("DownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		try {
			URLConnection connection = new URL(intent.getStringExtra("url")).openConnection();
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(intent.getStringExtra("dest"));
			try {
				byte[] buffer = new byte[8192];
				// A long total keeps total * 100 from overflowing: at 30,000,000 bytes the product
				// is 3,000,000,000, above the int limit.
				long total = 0;
				int lastProgress = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					total += n;
					// With an unknown length (-1), progress stays 0, so only the final 100 is
					// reported. Example: with a length of 20,000, the first 8,192 bytes give 40.
					int progress = length > 0 ? (int) (total * 100 / length) : 0;
					if (progress > lastProgress && progress < 100) {
						lastProgress = progress;
						send(receiver, progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			// the receiver checks the file it gets at 100
			Log.e(TAG, "download failed", e);
		}
		send(receiver, 100);
	}

	private void send(ResultReceiver receiver, int progress) {
		Bundle resultData = new Bundle();
		resultData.putInt("progress", progress);
		receiver.send(UPDATE_PROGRESS, resultData);
	}
}
