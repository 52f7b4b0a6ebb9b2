package com.veldevik.lib.banner;

/**
 * The ad banner of the game list, mapped by Gson: its height in dp and its HTML.
 */
public class Banner {
	private int height;
	private String content;

	public int getHeight() {
		return height;
	}

	public String getContent() {
		return content;
	}
}
