package com.veldevik.lib.manager;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks for known memory-editing and cheat tools among the installed packages.
 */
public class HackCheck {
	static final String[] CHEAT_PACKAGES = {
		"com.cih.game_cih",
		"com.cih.gamecih2",
		"cn.maocai.gamekiller",
		"catch_.me_.if_.you_.can_",
		"org.sbtools.gamehack",
		"cc.madkite.freedom",
	};

	private Context mContext;

	public HackCheck(Context context) {
		mContext = context;
	}

	/**
	 * True when one of the known tools is installed.
	 */
	public boolean checkClient() {
		PackageManager pm = mContext.getPackageManager();
		for (String name : CHEAT_PACKAGES) {
			try {
				pm.getPackageInfo(name, 0);
				Manager_Util.DevLog("HackCheck : " + name);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}
}
