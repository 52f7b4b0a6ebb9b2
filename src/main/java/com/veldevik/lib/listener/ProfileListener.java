/*
 * Receives whether a profile update succeeded, with the resulting user.
 */
package com.veldevik.lib.listener;

import com.veldevik.lib.user.User;

public interface ProfileListener {
	void profileUpdated(boolean success, User user);
}
