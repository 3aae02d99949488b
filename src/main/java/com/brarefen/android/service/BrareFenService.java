/*
 * Started, unbound service that registers the device with the server and initializes the push SDK
 * on each start. The device udid is read on the calling thread. A RegisterDeviceTask then posts it
 * as deviceId to the register-device endpoint from its background method. The server's reply and
 * any failure are both ignored, and the task yields no result.
 */
package com.brarefen.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.DeviceUtil;
import com.brarefen.android.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BrareFenService extends Service {
	
	private static final String TAG = "BrareFenService";

	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only ever started.
		return null;
	}
	
	@Override
	public void onDestroy() {
		Toast.makeText(this, "BrareFen Service Stopped", Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		String udidString = DeviceUtil.getUdid(this);
		RegisterDeviceTask registerDeviceTask = new RegisterDeviceTask(this);
		// Registration is handed to the task before push initialization runs, and the push init
		// does not wait for the post to finish.
		registerDeviceTask.execute(udidString);
		
		
		// Initialize the push service.
		PushManager.getInstance().initialize(this.getApplicationContext());
		
	}
	
	private void attemptRegisterDevice(Context context, String udidString) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("deviceId", udidString);
		HttpUtil.asyncPost(Constants.URL_REGISTER_DEVICE, params, new Callback() {
			
			// Both callbacks are empty, so neither a rejected registration nor a network error is
			// noticed or retried.
			@Override
			public void onResponse(Response response) throws IOException { }
			
			@Override
			public void onFailure(Request request, IOException e) { }
		});
	}
	
	class RegisterDeviceTask extends AsyncTask<String, Integer, Boolean> {
	
		private Context context;
	
		public RegisterDeviceTask(Context context) {
			this.context = context;
		}
	
		@Override
		protected Boolean doInBackground(String... params) {
	
			// When no udid argument is given, nothing is posted.
			if (params != null && params.length > 0) {
				String udidString = params[0];
				attemptRegisterDevice(context, udidString);
			}
	
			// Always returns null, so onPostExecute receives null.
			return null;
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
			
		}
	
	}
	
}
