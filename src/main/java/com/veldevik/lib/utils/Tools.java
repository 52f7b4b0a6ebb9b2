/*
 * Two static helpers that share no state. One gives a TextView the sans-serif-light typeface. The
 * other hashes text into a 40-character lower-case hex SHA-1 string.
 */
package com.veldevik.lib.utils;

import android.graphics.Typeface;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tools {

	public static void setLightFont(TextView textView) {
		textView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}

	/**
	 * Lower-case hex SHA-1 of the UTF-8 text; null is hashed as "".
	 */
	public static String stringToSha1(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : hash) {
				// %02x keeps leading zeros, so every byte gives two characters: 0x0a becomes "0a".
				// A negative byte is printed as its unsigned value, so -1 becomes "ff".
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-1, so this only turns the checked exception
			// into an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}
