/*
 * Turns each JSON object of a leaderboard array into a list row. Each row shows the name, the rank
 * and a profile picture, and the current player's row is highlighted. One statistic is shown,
 * chosen by the mode given at construction. Each row carries its entry's id as a tag and uses the
 * shared click handler when one has been set.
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

import fenvetix.postero.provider.ImageDownloader;
import fenvetix.postero.provider.Provider;

public class TopPlayersAdapter extends JSONArrayAdapter {

	private int _layoutResourceID;
	private View.OnClickListener _clickHandler;
	private ImageManager _im;
	private TopPlayersFragment.TopPlayersMode _mode;
	private Typeface _face;

	public TopPlayersAdapter(Context context, int layoutResourceID, JSONArray data, TopPlayersFragment.TopPlayersMode mode) {
		super(context, data);
		
		_layoutResourceID = layoutResourceID;
		_mode = mode;
		_im = ImageManager.create(_context);
		_face = Provider.getFont(_context);
		
	}

	public void setOnClickListener(View.OnClickListener handler){
		_clickHandler = handler;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject user = getItem(position);
		
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row without a parent; convertView is not used.
		View row = inflater.inflate(_layoutResourceID, null);
		
		TextView txtUserName = (TextView) row.findViewById(R.id.txtName);
		TextView txtValue = (TextView) row.findViewById(R.id.txtValue);
		TextView txtPos = (TextView) row.findViewById(R.id.txtPosition);
		ImageView imgProfile = (ImageView) row.findViewById(R.id.imgProfilePic);
		txtUserName.setTypeface(_face);
		txtValue.setTypeface(_face);
		txtPos.setTypeface(_face);
		
		// A missing required field such as name throws and leaves the later fields of this row
		// unfilled; the exception is only printed.
		try {
			
			txtUserName.setText(user.getString("name"));			
			
			if(user.has("id")){
				// The id is stored on the row view under tag_replay_id, where a click handler
				// receiving the row can read it.
				row.setTag(R.id.tag_replay_id,user.getInt("id"));
			}
			
			if(user.optBoolean("isYou", false)){
				row.setBackgroundResource(R.drawable.ui_player_status_active_bg);
			}	
			
			if(user.has("position")){
				txtPos.setText("#"+user.getString("position"));
			}
			
			if(user.has("profileImage")){
				ImageDownloader imgDown = new ImageDownloader(imgProfile);
				// The path in profileImage is appended to an http address built from the
				// configured server IP, and ImageDownloader gets that URL along with the target
				// ImageView.
				String serverRoot = "http://" + Provider.getSettings(_context).serverIP;
				imgDown.execute(serverRoot + user.getString("profileImage"));
				
				}else{
				imgProfile.setImageResource(R.drawable.profile_default);
			}
			
			if(_mode == TopPlayersFragment.TopPlayersMode.XP){
				txtValue.setText(user.getString("xp") + " XP");
			}else if(_mode == TopPlayersFragment.TopPlayersMode.DamageDealth){
				// Damage is rounded to a whole number, so 1234.6 shows as "1235 points". The other
				// modes print the field as stored, with " XP" added for XP.
				txtValue.setText(String.valueOf(Math.round(user.getDouble("damageDealt"))) + " points");
			}else if(_mode == TopPlayersFragment.TopPlayersMode.ShipsDestroyed){
				txtValue.setText(user.getString("shipsDestroyed"));
			}else if(_mode == TopPlayersFragment.TopPlayersMode.Wins){
				txtValue.setText(user.getString("wins"));
			}
			
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		
		// Rows only get a listener when setOnClickListener was called before they were built.
		if(_clickHandler!=null){
			row.setOnClickListener(_clickHandler);
			row.setEnabled(true);
		}
		
		return row;
	}

}
