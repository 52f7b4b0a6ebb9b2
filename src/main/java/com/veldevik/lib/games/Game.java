package com.veldevik.lib.games;

/**
 * One game of the backend's list, mapped by Gson.
 */
public class Game {
	private String name;
	private String description;
	private String icon;
	private boolean enabled;
	private boolean onMainPage;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isOnMainPage() {
		return onMainPage;
	}
}
