/*
 * Checks a server for a newer app version, downloads the APK and hands it to the system package
 * installer. checkForUpdates fetches version data asynchronously and posts it through a Handler,
 * which compares it with the installed versionCode and may show the update dialog. Accepting the
 * dialog calls downLoadApk, which starts DownloadService with a DownloadReceiver; the receiver
 * moves the progress bar and, at 100, checks the APK's package name and signatures before opening
 * the installer. mAppVersion must be set by a prior check before showUpdateDialog or downLoadApk
 * runs, and apkFile, set in downLoadApk, is read by the receiver.
 */
package com.brarefen.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AlertDialog;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.api.common.dto.view.CheckUpdateView;
import com.ralrovan.common.dto.View;
import com.brarefen.android.service.DownloadService;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class UpdateHelper {

    private static final String TAG = "UpdateHelper";

    private CheckUpdateView mAppVersion;
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private AppUpdateListener appUpdateListener;
    private File apkFile;

    public UpdateHelper(Context context) {
        this.mContext = context;
        // Horizontal, non-cancelable bar shown for the whole download and dismissed only when
        // progress reaches 100.
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("正在下载");
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {

            }
        });

        mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    public void checkForUpdates() {
        // A Handler built with no Looper argument binds to the calling thread's Looper, so this
        // method must be called on a thread that has one; the comparison and dialog then run on
        // that thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    mAppVersion = (CheckUpdateView) msg.obj;
                    try {
                        PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                        // For example, server versionCode 12 against installed 11 shows the
                        // dialog, while 11, 10 or null data reports noNewVersion.
                        if (mAppVersion != null && (mAppVersion.getVersionCode() > pinfo.versionCode)) {
                            showUpdateDialog();
                        } else {
                            if (appUpdateListener != null) {
                                appUpdateListener.noNewVersion();
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // Failing to look up this app's own package is reported as a check error
                        // rather than as no new version.
                        if (appUpdateListener != null) {
                            appUpdateListener.checkUpdateError();
                        }
                    }
                }
            }
        };

    	HttpUtil.asyncGet(Constants.URL_CHECK_UPDATE, new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {

				if (response.isSuccessful()) {

					// The body is parsed into a View wrapper; a null result or one not marked
					// successful counts as a check error.
					View<CheckUpdateView> result = JSONUtil.toCheckUpdateResponse(response.body().charStream());
					if (result != null && result.isSuccess()) {
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = result.getData();
						// Message code 1 is the only one the handler acts on.
						handler.sendMessage(msg);
					} else {
						if (appUpdateListener != null) {
							appUpdateListener.checkUpdateError();
						}
					}
				} else {
					if (appUpdateListener != null) {
						appUpdateListener.checkUpdateError();
					}
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				if (appUpdateListener != null) {
					appUpdateListener.checkUpdateError();
				}
			}
		});
    }

    public void showUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Not cancelable, so the user must choose update or ignore.
        builder.setCancelable(false);
        builder.setTitle("有新版本");
        builder.setMessage("发现新版本v" + mAppVersion.getVersionName() + "," + "请您及时更新,避免影响使用。");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (appUpdateListener != null) {
                    appUpdateListener.onUpdateClick();
                }
                // The download starts whether or not a listener is set; the listener is only
                // notified.
                downLoadApk();
            }
        });
        builder.setNegativeButton("忽略", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (appUpdateListener != null) {
                    appUpdateListener.onIgnoreClick();
                }
            }
        });
        builder.show();
    }

    public void downLoadApk() {
        String url = mAppVersion.getAppFileUrl();
		String storePath = mContext.getExternalFilesDir("apk").getAbsolutePath();
		storePath = mContext.getFilesDir().getAbsolutePath();
        // Takes the part after the last slash, e.g. ".../app-2.apk" gives "app-2.apk"; a URL with
        // no slash yields the whole URL, since -1 + 1 is 0.
        String apkName = url.substring(url.lastIndexOf("/") + 1, url.length());
        String apkPath = storePath + "/" + apkName;

		apkFile = new File(apkPath);

        mProgressDialog.show();		
    	Intent i = new Intent(mContext, DownloadService.class);
    	i.putExtra("url", url);
    	i.putExtra("dest", apkPath);
		// The receiver's Handler is created on the current thread, so progress results are
		// delivered there and can update the dialog.
		i.putExtra("receiver", new DownloadReceiver(new Handler()));
    	mContext.startService(i);
    }

	/**
	 * 监听App更新
	 * @param listener 更新事件回调
	 */
	public void setAppUpdateListener(AppUpdateListener listener) {
        this.appUpdateListener = listener;
    }

    /**
     * True only when the archive parses, has at least one signature, names this app's package and
     * has a signature array equal in order to the installed one; any lookup failure gives false.
     */
    private boolean isSignedLikeInstalledApp(File apk) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && archive.signatures != null && archive.signatures.length > 0
                    && mContext.getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public interface AppUpdateListener {
        void onUpdateClick();

        void onIgnoreClick();

        void noNewVersion();

        void checkUpdateError();
    }

    private class DownloadReceiver extends ResultReceiver {

        public DownloadReceiver(Handler handler) {
            super(handler);
        }

        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Other result codes from the service are ignored.
            if (resultCode == DownloadService.UPDATE_PROGRESS) {
                int progress = resultData.getInt("progress");
                mProgressDialog.setProgress(progress);
                // Progress is a percentage; only exactly 100 finishes the flow.
                if(progress == 100){
                    mProgressDialog.dismiss();
                    if (!isSignedLikeInstalledApp(apkFile)) {
                        // An APK that fails the check is deleted and no installer is opened; the
                        // listener is not told.
                        apkFile.delete();
                        return;
                    }
					String[] args = {"chmod", "644", apkFile.toString()};  
	                try {  
	                    ProcessBuilder processBuilder = new ProcessBuilder(args);  
	                    // waitFor blocks until chmod ends, so the installer is started only after
	                    // the permission change; the exit code is not checked.
	                    processBuilder.start().waitFor();
				        Intent i = new Intent(Intent.ACTION_VIEW);
				        // A file URI with the APK MIME type opens the package installer.
				        i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
						mContext.startActivity(i);
	                } catch (Exception e) {  
						if (appUpdateListener != null) {
							appUpdateListener.checkUpdateError();
						}
	                } 
                }
            }
        }
    }
}
