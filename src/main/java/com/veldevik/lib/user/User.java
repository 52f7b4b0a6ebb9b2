package com.veldevik.lib.user;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An account as the game backend sends it, mapped by Gson. The providers' Gson parses the
 * birthday with the date format below; formatBDate() gives getBirthday() its text.
 */
public class User {
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	private String id;
	private String nickname;
	private String email;
	private Date birthday;
	private String facebookId;
	private boolean birthdayChanged;
	private String createdAt;

	private transient String birthdayText;

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * The birthday as text, like 1990-05-01T00:00:00+0200, once formatBDate() has run.
	 */
	public String getBirthday() {
		return birthdayText;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public boolean isBirthdayChanged() {
		return birthdayChanged;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void formatBDate() {
		if (birthday != null) {
			birthdayText = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(birthday);
		} else {
			birthdayText = null;
		}
	}

	@Override
	public String toString() {
		return nickname;
	}
}
