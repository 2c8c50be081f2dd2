/*
 * Shows a full-screen preview of the player's first ship. After hiding the system UI and inflating
 * the layout, it adds a ShipViewerGL to the llPreview container. It then reads the player ship
 * list, parses entry 0 into a ShipDef and hands that to the viewer.
 */
package fenvetix.postero;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;

public class TestRenderActivity extends Activity {

	private ShipViewerGL shipViewer;
	private ShipDef _shipDef;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication.hideSystemUI(this);
		setContentView(R.layout.activity_test_render);
		
		// setup viewer gl
		LinearLayout llPreview = (LinearLayout) findViewById(R.id.llPreview);
		
		shipViewer = new ShipViewerGL(this, Provider.getOptions(this));		
		
		llPreview.addView(shipViewer);
		
		// set ship
		JSONArray arr = Provider.getPlayerShips(this, false);
		// A JSONException here is only printed, not rethrown, so the setShip call below still
		// runs.
		try {
			_shipDef = ShipDef.fromPlayerShip(arr.getJSONObject(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		shipViewer.setShip(_shipDef,true);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_test_render, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without doing anything; every other item goes to the
		// default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
