/*
 * Builds one map row per JSON object of the adapter's array, filling name, shared date, rating and
 * planet, player and ship counts. It shows either sharer details or a shared-status icon,
 * depending on the maps mode. A count missing from the object hides its caption label. Rows carry
 * the map id as a tag and share the one click handler set through setOnClickListener.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.ImageDownloader;
import fenvetix.postero.provider.Provider;

public class MapAdapter extends JSONArrayAdapter {
	private int _layoutResourceID;
	private MapsFragment.MapsMode _mapsMode;
	private Typeface _face;
	private View.OnClickListener _clickHandler;
	
	public MapAdapter(Context context, int layoutResourceID, JSONArray items, MapsFragment.MapsMode mode)
	{
		super(context, items);
		_layoutResourceID = layoutResourceID;
		_mapsMode = mode;
		_face = Provider.getFont(context);
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		_clickHandler = onClickListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item = getItem(position);

		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on each call; convertView is not reused.
		View root = inflater.inflate(_layoutResourceID, null);
		
	    TextView txtName = (TextView) root.findViewById(R.id.txtName);
        TextView txtDate = (TextView) root.findViewById(R.id.txtDate);
        TextView txtLabel1 = (TextView) root.findViewById(R.id.label1);
        TextView txtLabel2 = (TextView) root.findViewById(R.id.label2);
        TextView txtLabel3 = (TextView) root.findViewById(R.id.label3);
        TextView txtLabel1Value = (TextView) root.findViewById(R.id.txtNumPlanets);
        TextView txtLabel2Value = (TextView) root.findViewById(R.id.txtNumPlayers);
        TextView txtLabel3Value = (TextView) root.findViewById(R.id.txtNumShips);
        
        //sharing info
        LinearLayout llSharedBy = (LinearLayout) root.findViewById(R.id.llSharedBy);
        ImageView ivProfile = (ImageView) root.findViewById(R.id.ivProfile);
        TextView txtSharedBy = (TextView) root.findViewById(R.id.txtSharedBy);
        ImageView imgSharedStatusIcon = (ImageView) root.findViewById(R.id.imgSharedStatus);
        
        LinearLayout llRatingParent = (LinearLayout) root.findViewById(R.id.llRatingParent);
        
        txtName.setTypeface(_face);
        txtDate.setTypeface(_face);
        txtLabel1.setTypeface(_face);
        txtLabel2.setTypeface(_face);
        txtLabel3.setTypeface(_face);
        txtLabel1Value.setTypeface(_face);
        txtLabel2Value.setTypeface(_face);
        // The ship count view, like llSharedBy, is null-checked, so layouts without it still work.
        if(txtLabel3Value != null)
        	txtLabel3Value.setTypeface(_face);
        
		try {
			txtName.setText(item.getString("caption"));
			// The tag lets the shared click handler tell which map was tapped.
			if(item.has("id"))
				root.setTag(R.id.tag_map_id, item.getInt("id"));
			
			// Both community modes show the sharer; a non-empty picture path is loaded
			// asynchronously, otherwise the default profile image is set.
			if(_mapsMode == MapsFragment.MapsMode.CommunityMaps || _mapsMode == MapsFragment.MapsMode.CommunityMapsLatest)
			{
				if(llSharedBy!=null)
				{
					llSharedBy.setVisibility(View.VISIBLE);
					txtSharedBy.setTypeface(_face);
					txtSharedBy.setText(item.getString("sharedBy"));
					if(item.has("sharedByPic")&&item.getString("sharedByPic").length()>0)
					{
						ImageDownloader idl = new ImageDownloader(ivProfile);
						idl.execute("http://" + Provider.getSettings(_context).serverIP + item.getString("sharedByPic"));
					}
					else ivProfile.setImageResource(R.drawable.profile_default);				
				}
			}
			else if(_mapsMode == MapsFragment.MapsMode.MyMaps)
			{
					imgSharedStatusIcon.setVisibility(View.VISIBLE);
				
					if(item.optBoolean("shared", false))
						imgSharedStatusIcon.setImageResource(R.drawable.replay_shared);
					else
						imgSharedStatusIcon.setImageResource(R.drawable.replay_not_shared);
			}
			
			// The literal text "null" counts as no date; if parsing returns null the date field is
			// left as inflated.
			if(item.has("sharedDate")&&!item.getString("sharedDate").equals("null"))
			{
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy");
				Date result = Provider.parseDateTime(item.getString("sharedDate")); 
			
				if(result != null)
					txtDate.setText(sdf.format(result));
			}			
			
				if(item.has("rating"))
					llRatingParent.addView(new RatingView(_context, item.getInt("rating"), 5, false));

				// A missing count hides only its caption label here.
				if(item.has("planets"))
					txtLabel1Value.setText(item.getString("planets"));
				else
				{
					txtLabel1.setVisibility(View.GONE);
				}
				if(item.has("players"))
					txtLabel2Value.setText(item.getString("players"));
				else
				{
					txtLabel2.setVisibility(View.GONE); 
				}
		        // The ship count needs both the key and the view; otherwise its caption is hidden.
		        if(item.has("ships") && txtLabel3Value!=null)
					txtLabel3Value.setText(item.getString("ships"));
				else
				{
					txtLabel3.setVisibility(View.GONE);
				}
		} catch (JSONException e) {
			// A JSON error stops filling at that field, and the partly filled row is still
			// returned.
			e.printStackTrace();
		}
        
        // Rows become clickable only when a handler has been set.
        if(_clickHandler != null)
        {
        	root.setOnClickListener(_clickHandler);
        	root.setEnabled(true);
        }
		return root;
	}
}
