/*
 * Builds one row per player for a game's player list, filling in rank, XP, a name in the team
 * colour, a profile picture, per-ship views and the summed fleet power. When not in player-list
 * mode, the rows are placed on screen as a board for two, three or four players. The ship block
 * and the player panel get RelativeLayout sizes and margins computed from the screen size, the
 * number of players and the row's position. Ship views come from a GamePlayerShipAdapter and are
 * sized from the width chosen for the block.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.ImageDownloader;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;

public class StartGamePlayerAdapter extends JSONArrayAdapter {
 	private int _layoutResourceID;
	private Typeface _face;
	private boolean _playerListMode;
	private float _screenWidth, _screenHeight;
	private Drawable _powerDrawable;

	public StartGamePlayerAdapter(Context context,
			int layoutResourceID, JSONArray jsonArray, boolean playerListMode,
			float screenWidth, float screenHeight) {
		super(context, jsonArray);
		_layoutResourceID = layoutResourceID;
		_face = Provider.getFont(context);
		_playerListMode = playerListMode;
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		// The icon is bounded to one tenth of its intrinsic size, so 200 by 150 pixels becomes 20
		// by 15; setCompoundDrawables in getView draws it at exactly these bounds.
		_powerDrawable = new ScaleDrawable(context.getResources().getDrawable(R.drawable.power_icon_only), Gravity.NO_GRAVITY, 1.0f, 1.0f).getDrawable();
		_powerDrawable.setBounds(0, 0, (int)((double)_powerDrawable.getIntrinsicWidth() * 0.1), (int)((double)_powerDrawable.getIntrinsicHeight() * 0.1));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JSONObject player = getItem(position);
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view is inflated for every position, so the ship views appended to lvShips below
        // always start from the inflated, empty layout.
        View playerView = inflater.inflate(_layoutResourceID, null);
        TextView txtRank = (TextView)playerView.findViewById(R.id.txtRank);
        TextView txtXP = (TextView)playerView.findViewById(R.id.txtXP);
        TextView txtMultiplier = (TextView)playerView.findViewById(R.id.txtMultiplier);
        TextView txtName = (TextView)playerView.findViewById(R.id.txtName);
        TextView txtPending = (TextView)playerView.findViewById(R.id.txtPending);
        TextView txtFleetPower = (TextView)playerView.findViewById(R.id.txtFleetPower);
        ImageView imgProfile = (ImageView)playerView.findViewById(R.id.imgProfile);
        txtRank.setTypeface(_face);
        txtXP.setTypeface(_face);
        txtMultiplier.setTypeface(_face);
        txtName.setTypeface(_face);
        txtPending.setTypeface(_face);
        txtFleetPower.setTypeface(_face);
        txtFleetPower.setCompoundDrawables(_powerDrawable, null, null, null);
        final RelativeLayout rlPlayer = (RelativeLayout)playerView.findViewById(R.id.rlPlayer);
        final LinearLayout lvShips = (LinearLayout)playerView.findViewById(R.id.lvShips);
        LinearLayout llShipsParent = (LinearLayout)playerView.findViewById(R.id.llShipsParent);
		try {
			float shipWidth = 100, toolbarOffs=0;
			// A player without a ships array counts as zero ships, which takes the 1.8 divisor
			// below.
			int shipCount = player.has("ships") ? player.getJSONArray("ships").length() : 0;
			// The ship block is half the screen wide for exactly two ships and width/1.8
			// otherwise, for example 540 or 600 on a 1080-wide screen; the cases below replace it
			// with the layout width, or with 0 for other player counts.
			shipWidth = (shipCount == 2 ? _screenWidth / 2 : _screenWidth / 1.8f);
        	// Three players use blocks H/3.5 high: position 0 sits a third down, position 1 moves
        	// to the lower left with height H/4, and position 2 sits a third down on the right;
        	// with W 1080 and H 1920, position 1 with three ships gets left 240, top 1371 and
        	// height 480.
        	if (getCount() == 3) {
        		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int)shipWidth, (int)(_screenHeight / 3.5f));
        		if (position == 0) {
        			rllp.topMargin = (int)(_screenHeight / 3);
        		} else if (position == 1) {
	        			if (shipCount == 3) {
	        				rllp.leftMargin = (int)(_screenWidth / 4.5f);
	        			} else {
	        				rllp.leftMargin = (int)(_screenWidth / 4);
	        			}
	        			rllp.topMargin = (int)(_screenHeight / 1.4f);
	        			rllp.height = (int)(_screenHeight / 4);
        		} else {
        			if (shipCount == 3) {
        				rllp.leftMargin = (int)(_screenWidth / 2.25f);
        			} else {
        				rllp.leftMargin = (int)(_screenWidth / 2);
        			}
        			rllp.topMargin = (int)(_screenHeight / 3);
        		}
        		// The block's final size is fed back: shipWidth sizes the ship views and
        		// toolbarOffs sets their top margin further down.
        		shipWidth = rllp.width;
        		toolbarOffs = rllp.height;
        		if (llShipsParent != null) {
        			llShipsParent.setLayoutParams(rllp);
        		}
        	} else if (getCount() == 2) {
        		// Two players share the lower half of the screen, position 0 at the left edge and
        		// position 1 shifted right by W/2, or by W/2.25 when it has three ships.
        		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int)shipWidth, (int)(_screenHeight / 2));
    			rllp.topMargin = (int)(_screenHeight / 2);
        		if (position == 1) {
    	            if (shipCount == 3) {
    	            	rllp.leftMargin = (int)(_screenWidth / 2.25f);
    	            } else {
    	            	rllp.leftMargin = (int)(_screenWidth / 2);
    	            }
            	}
        		shipWidth = rllp.width;
        		toolbarOffs = rllp.height;
        		if (llShipsParent != null) {
        			llShipsParent.setLayoutParams(rllp);
        		}
        	} else if (getCount() == 4) {
        		// Four players form a two-by-two grid: positions 0 and 2 start at H/5, positions 1
        		// and 3 at H/1.9, and positions 2 and 3 shift right; only position 1 gets the
        		// shorter H/4 height.
        		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int)shipWidth, (int)(_screenHeight / 3.5f));
        		if (position == 0) {
        			rllp.topMargin = (int)(_screenHeight / 5);
        		} else if (position == 1) {
        			rllp.topMargin = (int)(_screenHeight / 1.9f);
        			rllp.height = (int)(_screenHeight / 4);
        		} else if (position == 2) {
        			if (shipCount == 3) {
        				rllp.leftMargin = (int)(_screenWidth / 2.25f);
        			} else {
        				rllp.leftMargin = (int)(_screenWidth / 2);
        			}
        			rllp.topMargin = (int)(_screenHeight / 5);
        		} else if (position == 3) {
        			if (shipCount == 3) {
        				rllp.leftMargin = (int)(_screenWidth / 2.25f);
        			} else {
        				rllp.leftMargin = (int)(_screenWidth / 2);
        			}
        			rllp.topMargin = (int)(_screenHeight / 1.9f);
        		}
        		shipWidth = rllp.width;
        		toolbarOffs = rllp.height;
        		if (llShipsParent != null) {
        			llShipsParent.setLayoutParams(rllp);
        		}
        	} else {
        		// Other player counts leave the inflated parent layout untouched and give the ship
        		// views zero width in board mode.
        		shipWidth = 0;
        	}
			// The player panel is W/2 by H/4; the lower-left slots (position 1 of three, positions
			// 1 and 3 of four) are pinned to the parent's bottom-left corner with content width,
			// other nonzero positions start at W/2, and position 0 stays at the top left.
			if (!_playerListMode) {
        		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams((int)(_screenWidth / 2),
        				(int)(_screenHeight / 4));
        		if ((position == 1 && getCount() == 3) || ((position == 1 || position == 3) && getCount() == 4)) {
        			rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        			rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        			rllp.width = LayoutParams.WRAP_CONTENT;
        		} else if (position != 0) {
        			rllp.leftMargin = (int)(_screenWidth / 2);
        		}
        		rlPlayer.setLayoutParams(rllp);
			}
			txtRank.setText(Provider.getPlayerRank(_context, player).name);
			// getInt and getString throw JSONException when xp or name is missing, and the catch
			// below then returns the view with only the fields set so far.
			txtXP.setText("XP: " + String.valueOf(player.getInt("xp")));
			txtName.setText(player.getString("name"));
			// Each colour component is scaled from 0-1 to 0-255 before the cast to int.
			// The position must be inside teamColours.
			txtName.setTextColor(Color.rgb((int)(MyRenderer.teamColours[position][0]*255), (int)(MyRenderer.teamColours[position][1]*255), (int)(MyRenderer.teamColours[position][2]*255)));
            if (player.has("profileImage")) {
              	// The profile image path is appended to the configured server address and fetched
              	// by ImageDownloader into imgProfile.
              	new ImageDownloader(imgProfile).execute(new String[] {"http://" + Provider.getSettings(_context).serverIP + player.getString("profileImage")});
            } else {
            	imgProfile.setImageResource(R.drawable.profile_default);
            }
            if (player.has("ships")) {
    			lvShips.setVisibility(View.VISIBLE);
				txtPending.setVisibility(View.GONE);
				JSONArray ships = player.getJSONArray("ships");
				GamePlayerShipAdapter adapter = new GamePlayerShipAdapter(_context, R.layout.item_invited_player_ship, ships, 
    					MyRenderer.teamColours[position]);
				int fleetPower = 0;
				// Fleet power is summed over every ship in both modes, but ship views are built
				// and added only when not in player-list mode.
				for (int j = 0; j < ships.length(); j++) {
					if (!_playerListMode) {
						View shipView = adapter.getView(j, null, lvShips);
						// A single ship takes the whole block width and otherwise each ship takes
						// half; with three ships the first is doubled below, so on a 600-wide
						// block it is 600 and the other two are 300 each.
						int thisWidth = (ships.length() == 1 ? (int)shipWidth : (int)(shipWidth / 2));
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thisWidth, LayoutParams.MATCH_PARENT);
						shipView.setLayoutParams(lp);
						if (ships.length() < 3) {
							// Rows with one or two ships are pushed down by a third of the block
							// height, for example 160 pixels for a 480-high block.
							lp.topMargin = (int)(toolbarOffs / 3);
						}
						shipView.invalidate();
						if (getCount() >= 3) {
							shipView.findViewById(R.id.txtType).setVisibility(View.GONE);
						}
						if (ships.length() == 3 && j == 0) {
							LinearLayout ll = new LinearLayout(_context);
							// lp is the same object already set on shipView, so doubling its width
							// here still applies at the next layout pass.
							lp.width *= 2;
							// The first of three ships gets its own full-width, weight-1 row added
							// to lvShips's parent after lvShips, while the other two stay in
							// lvShips.
							ll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
							LinearLayout llParent = ((LinearLayout)lvShips.getParent());
							llParent.addView(ll);
							ll.addView(shipView);
						} else {
							lvShips.addView(shipView);
						}
					}
					fleetPower += ShipBuilder.getPower(ships.getJSONObject(j));
				}
				// The [power] placeholder in the label string is replaced with the total before
				// the text is parsed as HTML.
				txtFleetPower.setText(Html.fromHtml(_context.getString(R.string.fleet_power_label).replace("[power]", String.valueOf(fleetPower))));
            } else {
    			// A player with no ships array is shown as pending, with the ship list and fleet
    			// power hidden.
    			lvShips.setVisibility(View.GONE);
    			txtFleetPower.setVisibility(View.GONE);
				txtPending.setVisibility(View.VISIBLE);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return playerView;
	}

}
