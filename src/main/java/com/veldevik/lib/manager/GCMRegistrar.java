package com.veldevik.lib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldevik.dv_poland.Manifest;

import java.io.IOException;
import java.util.Arrays;

/**
 * Push registration: device and manifest checks, the stored registration id, and the
 * registration with the push service, whose id is stored.
 */
public final class GCMRegistrar {
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	static final String PROPERTY_APP_VERSION = "appVersion";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException when the device has no push service.
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * Throws IllegalStateException when the manifest does not declare and use the C2D_MESSAGE
	 * permission, or has no push receiver.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		PackageInfo info;
		try {
			pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
			info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS | PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + Manifest.permission.C2D_MESSAGE);
		}
		if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE)) {
			throw new IllegalStateException("Application does not use permission " + Manifest.permission.C2D_MESSAGE);
		}
		if (info.receivers != null) {
			for (ActivityInfo receiver : info.receivers) {
				if (GCMReceiver.class.getName().equals(receiver.name)) {
					return;
				}
			}
		}
		throw new IllegalStateException("No receiver for package " + packageName);
	}

	/**
	 * The stored registration id, or "" when there is none or the app's version changed since.
	 */
	public static String getRegistrationId(Context context) {
		SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() > 0 && prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers with the push service and stores the id it gives. Blocks: call it off the UI
	 * thread.
	 */
	public static void register(Context context, String... senderIds) throws IOException {
		setRegistrationId(context, GoogleCloudMessaging.getInstance(context).register(senderIds));
	}

	private static void setRegistrationId(Context context, String registrationId) {
		getPreferences(context).edit()
			.putString(PROPERTY_REG_ID, registrationId)
			.putInt(PROPERTY_APP_VERSION, getAppVersion(context))
			.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Could not get package name: " + e);
		}
	}
}
