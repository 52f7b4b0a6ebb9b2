/*
 * Receives whether a game list fetch worked and the games it returned.
 */
package com.veldevik.lib.listener;

import com.veldevik.lib.games.Game;

import java.util.List;

public interface GameListListener {
	void gamesReceived(boolean success, List<Game> games);
}
