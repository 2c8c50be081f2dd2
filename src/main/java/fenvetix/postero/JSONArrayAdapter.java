/*
 * Maps a JSON array to the BaseAdapter calls: the array length is the count, each index gives an
 * object, and the item ID is the position. Subclasses supply getView.
 */
package fenvetix.postero;

import android.content.Context;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the list adapters that show one row per object of a JSON array. The array is kept by
 * reference, so rows follow changes made to it once notifyDataSetChanged is called; a caller that
 * swaps in a different array builds a new adapter.
 */
public abstract class JSONArrayAdapter extends BaseAdapter {
	protected Context _context;
	protected JSONArray _data;

	public JSONArrayAdapter(Context context, JSONArray data) {
		_context = context;
		_data = data;
	}

	/**
	 * The Provider list calls give null when a download fails; that shows as an empty list.
	 */
	@Override
	public int getCount() {
		if (_data == null)
			return 0;
		return _data.length();
	}

	/**
	 * Null for an entry that is not an object.
	 */
	@Override
	public JSONObject getItem(int position) {
		// optJSONObject also gives null for an index past the end, and does not throw.
		return _data.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The ID is just the index, so it moves to another row when entries are inserted or
		// removed.
		return position;
	}
}
