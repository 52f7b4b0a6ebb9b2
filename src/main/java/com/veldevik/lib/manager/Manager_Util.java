package com.veldevik.lib.manager;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Manager_Util {
	private static final String TAG = "DevLog";

	/**
	 * Resource id of the given name and type in the app's own package, 0 when there is none.
	 */
	public static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static void toastLong(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void toastShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Logs only when Manager_Static.ISLOG is set.
	 */
	public static void DevLog(String message) {
		if (Manager_Static.ISLOG) {
			Log.d(TAG, message);
		}
	}
}
