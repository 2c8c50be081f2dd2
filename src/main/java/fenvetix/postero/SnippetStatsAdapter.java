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
 * Builds one card per snippet of the community stats: its "title" and its "value", on a card of
 * the given size. Ship snippets also get a ship viewer, which the caller puts into the card's
 * llImageContainer while the card is on show.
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
		View card = inflater.inflate(_layoutResourceID, parent, false);

		ViewGroup.LayoutParams params = card.getLayoutParams();
		params.width = _width;
		params.height = _height;
		card.setLayoutParams(params);

		TextView txtTitle = (TextView) card.findViewById(R.id.txtTitle);
		TextView txtValue = (TextView) card.findViewById(R.id.txtValue);
		txtTitle.setTypeface(_face);
		txtValue.setTypeface(_face);

		txtTitle.setText(snippet.optString("title"));
		txtValue.setText(snippet.optString("value"));

		return card;
	}
}
