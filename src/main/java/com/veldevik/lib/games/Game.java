package com.veldevik.lib.games;

/**
 * One game of the backend's list, mapped by Gson.
 */
public class Game {
	private String name;
	private String description;
	private boolean enabled;
	private boolean onMainPage;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isOnMainPage() {
		return onMainPage;
	}
}
