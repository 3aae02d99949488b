/*
 * Handles push broadcasts whose extras carry an int action code. Code 10001 turns the payload
 * bytes into a string and fans it out twice: once as an in-app broadcast under
 * MESSAGE_RECEIVED_ACTION, and once as a start of NotificationService with the same text. Code
 * 10002 stores the delivered client id in shared preferences. It then posts that id, together with
 * the device udid, to the save-registration endpoint. The server reply is parsed but leads to no
 * further action, and post failures are ignored.
 */
package com.brarefen.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.ralrovan.common.dto.View;
import com.brarefen.android.service.NotificationService;
import com.brarefen.android.util.Constants;
import com.brarefen.android.util.DeviceUtil;
import com.brarefen.android.util.HttpUtil;
import com.brarefen.android.util.JSONUtil;
import com.brarefen.android.util.SharedPreferencesUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GetuiReceiver extends BroadcastReceiver {
	
	private static final String TAG = GetuiReceiver.class.getCanonicalName();

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any action code other than 10001 or 10002 falls through to default and is ignored.
		Bundle bundle = intent.getExtras();
		
		// 10001: payload message, 10002: client id received
		switch (bundle.getInt("action")) {

		case 10001:
			
			bundle.getString("taskid");
			bundle.getString("messageid");

			byte[] payload = bundle.getByteArray("payload");

			// With no payload, nothing is broadcast or notified; new String decodes the bytes with
			// the platform default charset.
			if (payload != null) {
				String data = new String(payload);
				processCustomMessage(context, data);
			}
			break;
		case 10002:
			
			String cid = bundle.getString("clientid");
			
			if (cid != null) {
				// The id is saved locally before the network call, so the stored value stays even
				// when the post fails.
				SharedPreferencesUtil.saveString(context, Constants.SP_REGISTRATION_ID, cid);
			
				String udidString = DeviceUtil.getUdid(context);
				doSaveRegistrationId(udidString, cid);
			}
			
			break;
		default:
			break;
		}
		
	}

	private void doSaveRegistrationId(String udidString, String cidString) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", cidString);
		
		params.put("deviceId", udidString);
		// Sends regId and deviceId as the two form parameters; the reply is only read when it
		// parses and reports success.
		HttpUtil.asyncPost(Constants.URL_SAVE_REGISTRATION_ID, params, new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				View<Boolean> result = JSONUtil.toSaveRegistrationIdResponse(response.body().charStream());
				if (result != null && result.isSuccess()) {
					Boolean isSuccess = result.getData();
					isSuccess.booleanValue();
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) { }
		});
	}

	private void processCustomMessage(Context context, String data) {
	        // Receivers registered for this action get the raw message text under KEY_MESSAGE, and
	        // the service started below gets the same text to build a system notification.
	        Intent msgIntent = new Intent(Constants.MESSAGE_RECEIVED_ACTION);  
	        msgIntent.putExtra(Constants.KEY_MESSAGE, data);  
	        context.sendBroadcast(msgIntent);
	        
	        Intent intent = new Intent(context, NotificationService.class);
	        intent.putExtra(NotificationService.EXTRA_KEY_MSG, data);
	        context.startService(intent);
	}

}
