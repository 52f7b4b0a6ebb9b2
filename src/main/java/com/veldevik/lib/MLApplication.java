/*
 * Holds process-wide login state as static fields that LoginActivity reads and writes: the
 * logged-in user, the password from the last login, and the exit and GCM-email switches. It also
 * configures the image loader once, when the application starts.
 */
package com.veldevik.lib;

import android.app.Application;
import android.content.Context;

import com.veldevik.lib.user.User;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MLApplication extends Application {

	/**
	 * Set by LoginActivity after a successful login and cleared when the login screen is closed or
	 * backed out of.
	 */
	public static User user = null;

	private static String passwordFromLogin;

	public enum USER_MODE {
		USER_REGULAR, USER_FB
	}

	public static USER_MODE userMode = USER_MODE.USER_REGULAR;

	public static boolean enableLogs = false;

	private static Context mApplicationContext = null;
	private static MLApplication instance = null;

	public static boolean exitFlag = false;

	/**
	 * When true, getRegistrationId offers the stored GCM id through an email chooser.
	 */
	public static boolean sendGCMEmail = false;
	
	public static Context getmApplicationContext() {

		return mApplicationContext;
	}

	public static void setmApplicationContext(Context mApplicationContext) {
		MLApplication.mApplicationContext = mApplicationContext;
	}

	@Override
	public void onCreate() {

		instance = this;

		mApplicationContext = getApplicationContext();

		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
				.cacheInMemory().cacheOnDisc().build();

		// The memory cache is capped at 4 * 1024 * 1024 = 4,194,304 bytes; the disk cache in
		// getCacheDir() has no size limit.
		ImageLoaderConfiguration c = new ImageLoaderConfiguration.Builder(
				mApplicationContext)
				.defaultDisplayImageOptions(displayOptions)
				.discCache(new UnlimitedDiscCache(getCacheDir())).memoryCache(new LruMemoryCache(4 * 1024 * 1024))
				.build();

		ImageLoader.getInstance().init(c);

	}

	public static String getPasswordFromLogin() {
		return passwordFromLogin;
	}

	/**
	 * Holds the password exactly as typed at the last successful login.
	 */
	public static void setPasswordFromLogin(String passwordFromLogin) {
		MLApplication.passwordFromLogin = passwordFromLogin;
	}

}
