/*
 * Builds one list row per JSON object in a ranked ship list, showing ship name with its player,
 * rank, ship icon and the statistic chosen by the mode, and highlighting the viewer's own entry.
 * The mode is fixed at construction, so the fragment builds a new adapter whenever the mode or
 * period changes.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.images.ImageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

public class TopShipsAdapter extends JSONArrayAdapter {
    private ImageManager _im;
    private View.OnClickListener _clickHandler;
    private int _layoutResourceID;
    private TopShipsFragment.TopShipsMode _mode;
    private Typeface _face;

    public TopShipsAdapter(Context context, int textViewResourceId, JSONArray arr, TopShipsFragment.TopShipsMode mode) {
        super(context, arr);

        _layoutResourceID = textViewResourceId;
        _mode = mode;

        _im = ImageManager.create(_context);
        _face = Provider.getFont(_context);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        _clickHandler = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JSONObject obj = getItem(position);

        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so no recycled row carries another entry's
        // highlight background or click listener.
        View rowView = inflater.inflate(_layoutResourceID, null);

        TextView txtName = rowView.findViewById(R.id.txtName);
        TextView txtValue = rowView.findViewById(R.id.txtValue);
        TextView txtPosition = rowView.findViewById(R.id.txtPosition);
        ImageView imgSmall = rowView.findViewById(R.id.imgShipIcon);

        txtName.setTypeface(_face);
        txtValue.setTypeface(_face);
        txtPosition.setTypeface(_face);

        // A missing "Name", "player" or mode key throws JSONException, which is caught below;
        // fields set before the throw keep their values and later ones stay blank.
        try {
            txtName.setText(obj.getString("Name") + " (" + obj.getString("player") + ")");

            if (obj.has("ID")) {
                // The ID rides on the row view so a click handler can read it back from the
                // clicked view.
                rowView.setTag(R.id.tag_replay_id, obj.getInt("ID"));
            }

            if (obj.optBoolean("isYou", false)) {
                rowView.setBackgroundResource(R.drawable.ui_player_status_active_bg);
            }

            if (obj.has("position")) {
                txtPosition.setText("#" + obj.getString("position"));
            }

            if (obj.has("ShipBaseID")) {
                imgSmall.setImageResource(ShipDef.getIconResource(obj.getInt("ShipBaseID")));
            }

            // While _mode is still null, as with the fragment's first adapter, no branch matches
            // and the value stays empty.
            if (this._mode == TopShipsFragment.TopShipsMode.XP) {
                txtValue.setText(obj.getString("xp") + " XP");
            } else if (_mode == TopShipsFragment.TopShipsMode.DamageDealth) {
                // Rounds to one decimal: 123.456 becomes round(1234.56) = 1235, then 1235 / 10f =
                // 123.5.
                txtValue.setText(String.valueOf(Math.round(obj.getDouble("damageDealt") * 10) / 10f));
            } else if (_mode == TopShipsFragment.TopShipsMode.ShipsDestroyed) {
                txtValue.setText(obj.getString("shipsDestroyed"));
            } else if (_mode == TopShipsFragment.TopShipsMode.Wins) {
                txtValue.setText(obj.getString("wins"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only rows built after setOnClickListener was called get the listener.
        if (_clickHandler != null) {
            rowView.setOnClickListener(_clickHandler);
            rowView.setEnabled(true);
        }

        return rowView;
    }
}
