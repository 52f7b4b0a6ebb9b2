/*
 * Receives whether a user logged in, or a token when registration comes first.
 */
package com.veldevik.lib.listener;

import com.veldevik.lib.user.User;

public interface UserListener {
	void userLogged(boolean logged, User user);

	void userNeedRegistration(String token);
}
