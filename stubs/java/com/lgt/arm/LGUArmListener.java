/*
 * Stand-in for the LG U+ ARM licence check's listener (the carrier's SDK is not served).
 */
package com.lgt.arm;

public interface LGUArmListener {
	void onArmResult();
}
