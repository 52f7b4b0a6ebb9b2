/*
 * Stand-in for the LG U+ ARM licence check (the carrier's SDK and licence server are not here).
 * It always refuses the licence: onArmResult is never called.
 */
package com.lgt.arm;

import android.content.Context;
import android.util.Log;

public class LGUArmManager {
	private LGUArmListener listener;

	public LGUArmManager(Context context) {
	}

	public void setArmListener(LGUArmListener listener) {
		this.listener = listener;
	}

	public void ARM_Plugin_ExecuteARM(String aid) {
		Log.w("LGUArm", "licence refused for " + aid);
	}
}
