/*
 * Shows one alert carrying the MESSAGE extra, able to wake the screen and appear over the lock
 * screen. onCreate reads the ACTIVITY and HOLD extras and asks getActivityOpen whether the app is
 * in front. From those it picks the orientation and window flags, then shows a dialog whose only
 * button closes the activity.
 */
package com.veldevik.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.veldevik.lib.manager.Manager_Util;

import java.util.List;

public class ActDialog extends Activity {
	/**
	 * Set from the HOLD extra and read again when the close button is pressed.
	 */
	private boolean mHold = false;
	private boolean mTop = false;

	private boolean mRun = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String strMessage = this.getIntent().getStringExtra("MESSAGE");
		mTop = this.getIntent().getBooleanExtra("ACTIVITY", false);
		mHold = this.getIntent().getBooleanExtra("HOLD", false);

		// Checked once here; when the app is already in front the keyguard is dismissed whatever
		// HOLD says.
		mRun = getActivityOpen(ActDialog.this);

		// Only with HOLD set and the app not in front is the orientation fixed and
		// FLAG_DISMISS_KEYGUARD left out. The dialog then shows over the lock screen without
		// unlocking it.
		if (!mRun && mHold) {
			if (!mTop) {
				// An ACTIVITY extra of true picks landscape.
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		AlertDialog.Builder mDialog = new AlertDialog.Builder(ActDialog.this);
		// Icon, title and button label are resolved by resource name at run time through
		// Manager_Util.
		mDialog.setIcon(Manager_Util.getIdentifier(this, "icon", "drawable"));
		mDialog.setTitle(Manager_Util
				.getIdentifier(this, "app_name", "string"));
		mDialog.setMessage(strMessage);
		mDialog.setNegativeButton(Manager_Util.getIdentifier(this,
				"system_close", "string"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only in HOLD mode does closing request the keyguard be reenabled, through a
				// newly made KeyguardLock.
				if (mHold) {
					KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE);
					KeyguardManager.KeyguardLock lock = keyguardManager
							.newKeyguardLock("keyguard");
					lock.reenableKeyguard();
				}

				ActDialog.this.finish();
			}
		});
		mDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Returns whether this app is currently in the foreground.
	 */
	private boolean getActivityOpen(Context context) {
		try {
			ActivityManager am = (ActivityManager) context
					.getApplicationContext().getSystemService(
							Context.ACTIVITY_SERVICE);
			// Above KITKAT_WATCH, the process list is searched for this package at foreground
			// importance. On older releases, the top activity of up to 100 running tasks is
			// checked instead.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
				for(ActivityManager.RunningAppProcessInfo info : pids) {
					if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& info.processName.equals(context.getPackageName())) {
						return true;
					}
				}
			} else {
				List<ActivityManager.RunningTaskInfo> runningtaskinfo = am.getRunningTasks(100);
				for (int i = 0; i < runningtaskinfo.size(); i++) {
					if (runningtaskinfo.get(i).topActivity.getPackageName()
							.equals(context.getPackageName())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}

		// Any exception, such as a null process list hitting the loop, lands here, so the app
		// counts as not in front.
		return false;
	}
}
