package com.brarefen.android.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brarefen.android.R;
import com.brarefen.android.util.UpdateHelper;

/**
 * 关于: 显示应用名称与版本, 可检查更新.
 */
public class AboutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		try {
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.about_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
		}

		final UpdateHelper updateHelper = new UpdateHelper(this);
		updateHelper.setAppUpdateListener(new UpdateHelper.AppUpdateListener() {
			@Override
			public void onUpdateClick() {
			}

			@Override
			public void onIgnoreClick() {
			}

			@Override
			public void noNewVersion() {
				showToast(R.string.about_no_new_version);
			}

			@Override
			public void checkUpdateError() {
				// UpdateHelper may call this from the network thread
				showToast(R.string.about_check_update_error);
			}
		});
		findViewById(R.id.btn_check_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateHelper.checkForUpdates();
			}
		});
	}

	private void showToast(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AboutActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
