package com.veldevik.lib.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldevik.lib.ActDialogAlert;

/**
 * The push receiver: stores the registration id the push service answers with, and opens
 * ActDialogAlert for a push message.
 */
public class GCMReceiver extends BroadcastReceiver {
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				Manager_Util.DevLog("GCM - registered : " + registrationId);
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			Intent dialog = new Intent(context, ActDialogAlert.class);
			dialog.putExtra("MESSAGE", intent.getStringExtra("message"));
			dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialog);
		}
	}
}
