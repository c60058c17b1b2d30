/*
 * Starts the push service on every broadcast it receives, logging the action but never filtering
 * on it.
 */
package com.youdao.mail.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MailPushServiceRunner extends BroadcastReceiver {
    
    private static final String TAG = "MailPushServiceRunner";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Receive a intent : " + intent.getAction());
		MailPushService.startPushService(context);
	}

}
