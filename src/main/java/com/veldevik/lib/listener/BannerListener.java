/*
 * Receives a banner fetch's outcome with the banner's height and content.
 */
package com.veldevik.lib.listener;

public interface BannerListener {
	void bannerReceived(boolean success, int height, String content);
}
