/*
 * Receives registration outcomes (user or error message) and whether the push id was saved.
 */
package com.veldevik.lib.listener;

import com.veldevik.lib.user.User;

public interface RegistrationListener {
	void userRegistered(boolean success, User user, String errMsg);

	void gcmIdSavedToBackend(boolean status);
}
