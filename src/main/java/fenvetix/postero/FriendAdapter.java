/*
 * Fills a list with one row per friend, inflated from the given layout, showing the name in the
 * app font. Each row's click listener captures the player's ID and the row position, plays a sound
 * and reports both to the listener set through setActionListener.
 */
package fenvetix.postero;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import fenvetix.postero.provider.Provider;

/**
 * One row per friend (or offline bot) object: {playerID, name, ...}. Tapping a row tells the
 * action listener which player was picked and from which position of the list.
 */
public class FriendAdapter extends ArrayAdapter<JSONObject> {
	private int _itemViewResource;
	private PlayerActionListener _onActionListener;
	private Context _context;

	public FriendAdapter(Context context, int itemViewResource, ArrayList<JSONObject> friends) {
		super(context, itemViewResource, friends);
		_itemViewResource = itemViewResource;
		_context = context;
	}

	public void setActionListener(PlayerActionListener listener) {
		// Optional. Until it is set, taps only play the sound.
		_onActionListener = listener;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JSONObject player = getItem(position);
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is never reused.
		View itemView = inflater.inflate(_itemViewResource, parent, false);

		TextView txtName = (TextView) itemView.findViewById(R.id.txtName);
		txtName.setTypeface(Provider.getFont(_context));

		try {
			// If "name" or "playerID" is missing, the exception skips the rest. The row is still
			// returned but has no click listener.
			txtName.setText(player.getString("name"));
			final int playerID = player.getInt("playerID");

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Provider.playInterfaceSound(_context, R.raw.interface_positive);
					// The listener is read at tap time, so one set after the rows are built still
					// receives the taps.
					if (_onActionListener != null)
						_onActionListener.onSelected(playerID, position);
				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return itemView;
	}
}
