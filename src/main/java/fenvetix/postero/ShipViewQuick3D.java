/*
 * Shows one ship full screen. It reads the ship JSON from the intent, writes the ship's name and
 * owner in the title, and hands a ShipDef built from the same JSON to an interactive ShipViewerGL
 * placed in llPreview.
 */
package fenvetix.postero;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

/**
 * Full screen 3D view of one ship, passed as player-ship JSON in the extra "ship", with its name
 * and owner. The user can turn the ship by dragging; back closes the view.
 */
public class ShipViewQuick3D extends Activity {

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		MyApplication.hideSystemUI(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.hideSystemUI(this);
		setContentView(R.layout.activity_ship_view_quick3d);

		LinearLayout llPreview = (LinearLayout) findViewById(R.id.llPreview);
		TextView txtShipName = (TextView) findViewById(R.id.txtShipName);
		txtShipName.setTypeface(Provider.getFont(getApplicationContext()));

		// The viewer draws nothing until setShip is called, because that call is also what
		// attaches its renderer.
		ShipViewerGL shipViewer = new ShipViewerGL(this, Provider.getOptions(this));
		llPreview.addView(shipViewer);

		try {
			JSONObject ship = new JSONObject(getIntent().getStringExtra("ship"));
			txtShipName.setText(ship.optString("Name") + " (" + ship.optString("player") + ")");
			shipViewer.setShip(ShipDef.fromPlayerShip(ship), true);
		} catch (JSONException e) {
			// Bad JSON leaves the viewer without a ship and the title blank.
			e.printStackTrace();
		}
	}
}
