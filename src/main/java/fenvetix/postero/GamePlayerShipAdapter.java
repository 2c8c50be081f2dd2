/*
 * Builds one list row for each ship JSON object, showing its quoted name in the team colour, its
 * level and base name, and a power value that ShipBuilder.getPower computes from the object. The
 * font is loaded once in the constructor and reused for every row.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;

public class GamePlayerShipAdapter extends JSONArrayAdapter {
	private int _layoutResourceID;
	/**
	 * Red, green and blue in the 0 to 1 range, scaled by 255: {1, 0.5, 0} gives rgb(255, 127, 0).
	 * At least three entries are needed.
	 */
	private float[] _teamColour;
	private Typeface _face;
	
	public GamePlayerShipAdapter(Context context, int layoutResourceID, JSONArray objects, float[] teamColour)
	{
		super(context, objects);
		
		_layoutResourceID = layoutResourceID;
		_face = Provider.getFont(context);
		_teamColour = teamColour;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item = this.getItem(position);
		
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call, with no parent.
		View row = inflater.inflate(_layoutResourceID, null);
		
		TextView txtPower = (TextView)row.findViewById(R.id.txtPower);
		TextView txtType = (TextView)row.findViewById(R.id.txtType);
		TextView txtName = (TextView)row.findViewById(R.id.txtName);
		LinearLayout llPreview = (LinearLayout)row.findViewById(R.id.llPreview);
		
		txtPower.setTypeface(_face);
		txtType.setTypeface(_face);
		txtName.setTypeface(_face);
		txtName.setTextColor(Color.rgb((int)(_teamColour[0]*255), (int)(_teamColour[1]*255), (int)(_teamColour[2]*255)));
		
		try {
			txtName.setText("\"" + item.getString("Name") + "\"");
			txtType.setText("Level " + item.getString("Level") + " " + item.getString("BaseName"));
			txtPower.setText(String.valueOf(ShipBuilder.getPower(item)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return row;
	}

}
