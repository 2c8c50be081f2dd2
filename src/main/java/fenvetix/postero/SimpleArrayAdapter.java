/*
 * Wraps the platform ArrayAdapter so that every row it returns, whether in the list itself or in a
 * drop-down, gets the same typeface and text colour before it is shown.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A list of strings shown in the game's font and one text colour, both in the list (or spinner)
 * rows and in the drop-down rows. The row layouts must have a TextView as their root. The list is
 * used live: callers change it and then call notifyDataSetChanged.
 */
public class SimpleArrayAdapter extends ArrayAdapter<String> {
	private Typeface _face;
	private int _textColour;

	public SimpleArrayAdapter(Context context, int textViewResourceId, List<String> items, Typeface face, int textColourResourceId) {
		super(context, textViewResourceId, items);
		_face = face;
		// The colour is looked up once, when the adapter is made.
		_textColour = context.getResources().getColor(textColourResourceId);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row may be a recycled view, so the style is applied every time and not only when the
		// row is first inflated.
		return applyStyle(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return applyStyle(super.getDropDownView(position, convertView, parent));
	}

	private View applyStyle(View row) {
		// Throws ClassCastException unless the row layout's root is a TextView.
		TextView text = (TextView) row;
		text.setTypeface(_face);
		text.setTextColor(_textColour);
		return row;
	}
}
