/*
 * Fills a list's rows from Game items, inflating the given layout only when the list offers no
 * recycled row, and finds the name and description views by resource name at run time instead of
 * by generated ids.
 */
package com.veldevik.lib.games;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldevik.lib.manager.Manager_Util;

import java.util.List;

/**
 * One row of the given layout a game: its name and description; the layout gives the icon.
 */
public class GameListAdapter extends ArrayAdapter<Game> {
	private final int layout;

	public GameListAdapter(Context context, int layout, List<Game> games) {
		super(context, layout, games);
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		View row = convertView;
		if (row == null) {
			// Passing the parent with attachToRoot false lets the layout's own size parameters
			// apply, while the list itself adds the row.
			row = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		Game game = getItem(position);
		((TextView) row.findViewById(Manager_Util.getIdentifier(context, "tv_game_name", "id"))).setText(game.getName());
		((TextView) row.findViewById(Manager_Util.getIdentifier(context, "tv_game_description", "id"))).setText(game.getDescription());
		return row;
	}
}
