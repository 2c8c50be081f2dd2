/*
 * Turns each JSON snippet of the stats array into a fixed-size card. The snippet's type picks the
 * title text and which field fills the value line, and the ship's name with its owner fills the
 * name line.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

/**
 * Builds one card per snippet of the community stats, on a card of the given size. The snippets
 * are ships (player-ship JSON with the owner's name in "player" and their stats) of a "type":
 * the top ship of the month or the week by XP, or the ship that destroyed most ships this month.
 * The caller puts a ship viewer into the card's llImageContainer while the card is on show.
 */
public class SnippetStatsAdapter extends JSONArrayAdapter {
	private int _layoutResourceID;
	private int _width;
	private int _height;
	private Typeface _face;

	public SnippetStatsAdapter(Context context, JSONArray snippets, int layoutResourceID, int width, int height) {
		super(context, snippets);
		_layoutResourceID = layoutResourceID;
		_width = width;
		_height = height;
		_face = Provider.getFont(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject snippet = getItem(position);

		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new card is inflated on every call; convertView is never reused.
		View card = inflater.inflate(_layoutResourceID, parent, false);

		ViewGroup.LayoutParams params = card.getLayoutParams();
		// The given size replaces whatever size the layout sets, so every card matches.
		params.width = _width;
		params.height = _height;
		card.setLayoutParams(params);

		TextView txtTitle = (TextView) card.findViewById(R.id.txtTitle);
		TextView txtName = (TextView) card.findViewById(R.id.txtName);
		TextView txtValue = (TextView) card.findViewById(R.id.txtValue);
		txtTitle.setTypeface(_face);
		txtName.setTypeface(_face);
		txtValue.setTypeface(_face);

		// An unknown type leaves the title and value showing whatever the layout holds; only the
		// name line is set.
		String type = snippet.optString("type");
		if (type.equals("topshipmonth")) {
			txtTitle.setText(_context.getString(R.string.snippet_top_ship_month));
			// optString gives an empty string for a missing field, so the line then reads just "
			// XP".
			txtValue.setText(snippet.optString("xp") + " XP");
		} else if (type.equals("topshipweek")) {
			txtTitle.setText(_context.getString(R.string.snippet_top_ship_week));
			txtValue.setText(snippet.optString("xp") + " XP");
		} else if (type.equals("mostdestroyedmonth")) {
			txtTitle.setText(_context.getString(R.string.snippet_most_destroyed_month));
			txtValue.setText(snippet.optString("shipsDestroyed"));
		}
		// With no name and no owner, the line reads " ()".
		txtName.setText(snippet.optString("Name") + " (" + snippet.optString("player") + ")");

		return card;
	}
}
