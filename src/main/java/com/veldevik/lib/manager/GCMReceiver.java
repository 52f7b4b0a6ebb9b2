/*
 * Reacts only to push message broadcasts, passing the message text on to ActDialogAlert under the
 * MESSAGE extra.
 */
package com.veldevik.lib.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldevik.lib.ActDialogAlert;

/**
 * The push receiver: opens ActDialogAlert for a push message.
 */
public class GCMReceiver extends BroadcastReceiver {
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (INTENT_FROM_GCM_MESSAGE.equals(intent.getAction())) {
			Intent dialog = new Intent(context, ActDialogAlert.class);
			dialog.putExtra("MESSAGE", intent.getStringExtra("message"));
			// A receiver's context is not an activity, so starting one from here needs a new task.
			dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(dialog);
		}
	}
}
