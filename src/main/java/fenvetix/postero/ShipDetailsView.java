/*
 * Inflates a ship-details layout once and keeps its name, type and property-list views. Both
 * update paths end in show, which sets the texts and attaches a new read-only
 * EquipPropertyAdapter. Callers must add getView() to a layout themselves.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;

/**
 * The details panel of one ship: name, ship type and the equipment properties (read only).
 * It is not a View itself: the caller adds getView() to its own layout once, then shows other
 * ships in the same panel with updateShip. A ship comes either as player-ship JSON or, for ships
 * defined by the level, as a ShipDef.
 */
public class ShipDetailsView {
	private Context _context;
	private int _propertyLayoutResourceID;
	private RelativeLayout _rootView;
	private View _view;
	private TextView _txtName;
	private TextView _txtType;
	private ListView _lvEquipProps;

	public ShipDetailsView(Context context, JSONObject ship, int layoutResourceID, int propertyLayoutResourceID, RelativeLayout rootView) {
		// Inflates first, because updateShip writes into the views that inflate looks up.
		inflate(context, layoutResourceID, propertyLayoutResourceID, rootView);
		updateShip(ship);
	}

	public ShipDetailsView(Context context, ShipDef ship, int layoutResourceID, int propertyLayoutResourceID, RelativeLayout rootView) {
		inflate(context, layoutResourceID, propertyLayoutResourceID, rootView);
		updateShip(ship);
	}

	private void inflate(Context context, int layoutResourceID, int propertyLayoutResourceID, RelativeLayout rootView) {
		_context = context;
		_propertyLayoutResourceID = propertyLayoutResourceID;
		_rootView = rootView;

		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the view is detached until the caller adds it, and the
		// root's XML layout parameters are not applied here.
		_view = inflater.inflate(layoutResourceID, null);

		_txtName = (TextView) _view.findViewById(R.id.txtShipName);
		_txtType = (TextView) _view.findViewById(R.id.txtShipType);
		_lvEquipProps = (ListView) _view.findViewById(R.id.lvEquipProps);

		Typeface face = Provider.getFont(_context);
		_txtName.setTypeface(face);
		_txtType.setTypeface(face);
	}

	public View getView() {
		return _view;
	}

	public void updateShip(JSONObject ship) {
		try {
			// All three values are read before show runs, so a missing key leaves the panel as it
			// was.
			show(ship.getString("Name"), ship.getInt("ShipBaseID"), ship.getJSONArray("equipProps"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateShip(ShipDef ship) {
		// reflectProps supplies the equipment properties as the JSON array that show passes to the
		// list adapter.
		show(ship.playerShipName, ship.baseID, ship.reflectProps());
	}

	private void show(String name, int shipBaseID, JSONArray equipProps) {
		_txtName.setText(name);
		// The base ID goes through its base type to the type's display name.
		_txtType.setText(ShipBuilder.getName(ShipBuilder.getBaseType(shipBaseID)));

		// Shown only: nothing can be configured or upgraded in the middle of a game.
		_lvEquipProps.setAdapter(new EquipPropertyAdapter(_context, _propertyLayoutResourceID, equipProps,
				Provider.getPlayerState(_context), true, false, false, false, _rootView));
	}
}
