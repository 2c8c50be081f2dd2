/*
 * Builds an overlay, inflated into a given root view, listing a game's players with rank, XP,
 * name, profile image, fleet power and add-friend controls. The constructor starts a background
 * fetch of the friends list. show() records each other player's friend views in friendControls so
 * that the friendsLoaded handler can reveal either "already friend" or "add friend" when the list
 * arrives. If the list has already arrived, show() applies it itself. The setters take effect only
 * on a later show(); the positive button slides the overlay out, calls the listener and removes
 * the view.
 */
package fenvetix.postero;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.ImageDownloader;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;

public class TakeTurnDialogBuilder {
	/**
	 * Each entry is read for "id", "xp", "name" and "ships", plus an optional "profileImage".
	 */
	private JSONArray _multiplayers;
	private int _layoutResourceID = R.layout.take_turn_dialog;
	private Activity _ctx;
	private View.OnClickListener _positiveListener;
	private ViewGroup _rootView;
	private View _visibleDialog;
	/**
	 * Null means no player is named as having taken the turn.
	 */
	private Integer _turnPlayerID = null;
	private boolean _yourTurn;
	private Typeface _font;
	private JSONArray _friends;
	/**
	 * At most one entry per player ID; entries persist across show() calls.
	 */
	private List<FriendControl> friendControls;
	/**
	 * Set by the handler on the thread that built this object; show() checks it to decide whether
	 * to apply friend state now or leave it to the handler.
	 */
	private boolean _friendsLoaded = false;
	
	public TakeTurnDialogBuilder(Activity ctx, ViewGroup rootView, JSONArray multiplayers)
	{
		_ctx = ctx;
		_rootView = rootView;
		_multiplayers = multiplayers;
		friendControls = new ArrayList<FriendControl>();
		
		_font = Provider.getFont(_ctx);
		
		// Runs off the calling thread; _friends is assigned before the message is sent, so the
		// handler sees it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				_friends = Provider.getFriends(_ctx, false);
				friendsLoaded.sendEmptyMessage(0);
			}
		}).start();
	}
	
	/**
	 * The handler binds to the constructing thread's looper, so the builder must be created on the
	 * UI thread for these view updates.
	 */
	private Handler friendsLoaded = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			_friendsLoaded = true; // let any future .show() calls know that we can update immediately
			
			for (FriendControl fc : friendControls)
			{
				// Every recorded control is compared with every friend; a match sets "already
				// friend" visible.
				for (int i=0; i < _friends.length(); i++)
				{
					try {
						JSONObject obj = _friends.getJSONObject(i);
						if (obj.getInt("playerID") == fc.playerID)
							fc.alreadyFriend.setVisibility(View.VISIBLE);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The add button is shown only for players with no match in the friends list.
				if (fc.alreadyFriend.getVisibility() != View.VISIBLE)
					fc.addFriend.setVisibility(View.VISIBLE);

			}
		}
	};
	
	public void setTurnPlayerID(int playerID)
	{
		_turnPlayerID = playerID;
	}
	
	public void setLayoutResource(int resourceID)
	{
		_layoutResourceID = resourceID;
	}
	
	public void setYourTurn(boolean yourTurn)
	{
		_yourTurn = yourTurn;
	}
	
	public void setPositiveListener(View.OnClickListener positiveListener)
	{
		_positiveListener = positiveListener;
	}
	
	public void show()
	{
		LayoutInflater inflater = _ctx.getLayoutInflater();
		View layout = inflater.inflate(_layoutResourceID, _rootView, false);
		
		LinearLayout llPlayers = (LinearLayout)layout.findViewById(R.id.llPlayers);
		Button btnPositive = (Button)layout.findViewById(R.id.btnPositive);
		TextView txtTurnPlayer = (TextView)layout.findViewById(R.id.txtTurnPlayer);
		
		txtTurnPlayer.setTypeface(_font);
		btnPositive.setTypeface(_font);
		
		boolean turnPlayerShown = false;
		// Players are laid out in array order, each as its own inflated view.
		for (int i=0; i < _multiplayers.length(); i++)
		{
			View playerView = inflater.inflate(R.layout.take_turn_game_player, llPlayers, false);
			try
			{
				// A "vs" label goes before every player but the first, giving A vs B vs C.
				if (i > 0)
				{
					TextView txtVs = new TextView(_ctx);
					txtVs.setText(R.string.vs);
					txtVs.setGravity(Gravity.CENTER_VERTICAL);
					LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					txtVs.setLayoutParams(llParams);
					
					llPlayers.addView(txtVs);
				}
				final JSONObject obj = _multiplayers.getJSONObject(i);
				final int playerID = obj.getInt("id");
				TextView txtRank = (TextView)playerView.findViewById(R.id.txtRank);
				TextView txtXP = (TextView)playerView.findViewById(R.id.txtXP);
				TextView txtName = (TextView)playerView.findViewById(R.id.txtName);
				TextView txtFleetPower = (TextView)playerView.findViewById(R.id.txtFleetPower);
				ImageView imgProfile = (ImageView)playerView.findViewById(R.id.imgProfile);
				Button btnAddFriend = (Button)playerView.findViewById(R.id.btnAddFriend);
				TextView txtAlreadyFriend = (TextView)playerView.findViewById(R.id.txtAlreadyFriend);
				GridView gvShips = (GridView)playerView.findViewById(R.id.gvShips);

				txtRank.setTypeface(_font);
				txtXP.setTypeface(_font);
				txtName.setTypeface(_font);
				txtFleetPower.setTypeface(_font);
				btnAddFriend.setTypeface(_font);
				txtAlreadyFriend.setTypeface(_font);

				// The current player gets no friend controls.
				int currentPlayerID = Provider.getPlayerID(_ctx);
				if (playerID != currentPlayerID && btnAddFriend != null && txtAlreadyFriend != null)
				{
					boolean alreadyAdded = false;
					for (FriendControl fc : friendControls)
					{
						if (fc.playerID == playerID)
						{
							alreadyAdded = true;
							break;
						}
					}
					
					if (!alreadyAdded)
					{
						FriendControl fc = new FriendControl();
						fc.playerID = playerID;
						fc.addFriend = btnAddFriend;
						fc.alreadyFriend = txtAlreadyFriend;
						
						friendControls.add(fc);
					}
					
					// Before the friends list arrives, both views keep their layout visibility
					// until the handler updates them.
					if (_friendsLoaded)
					{
						for (int j=0; j < _friends.length(); j++)
						{
							try {
								JSONObject friend = _friends.getJSONObject(j);
								if (friend.getInt("playerID") == playerID)
									txtAlreadyFriend.setVisibility(View.VISIBLE);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						if (txtAlreadyFriend.getVisibility() != View.VISIBLE)
							btnAddFriend.setVisibility(View.VISIBLE);
					}

					// The click listener is attached even when the add button stays hidden.
					btnAddFriend.setOnClickListener(new AddFriendClick(playerID));
				}
					
				txtName.setSelected(true);
				txtRank.setSelected(true);
					
				txtRank.setText(Provider.getPlayerRank(_ctx, obj).name);
				txtXP.setText(String.valueOf(obj.getInt("xp")) + " XP");
				txtName.setText(obj.getString("name"));

				if (!obj.has("profileImage"))
					imgProfile.setImageResource(R.drawable.profile_default);
				else
				{
					ImageDownloader imgDownloader = new ImageDownloader(imgProfile);
					// The image URL is the server address from settings followed by the player's
					// "profileImage" path.
					imgDownloader.execute("http://" + Provider.getSettings(_ctx).serverIP + obj.getString("profileImage"));
				}
					
				// With no turn player, or a different one, the banner shows the "your turn" text
				// or hides; otherwise it names the turn player, and later players leave it alone.
				if (turnPlayerShown)
				{
				}
				else if (_turnPlayerID == null || obj.getInt("id") != _turnPlayerID)
				{
					if (_yourTurn)
					{
						txtTurnPlayer.setVisibility(View.VISIBLE);
						txtTurnPlayer.setText(_ctx.getString(R.string.your_turn_start));
					}
					else
						txtTurnPlayer.setVisibility(View.GONE);
				}
				else
				{
					txtTurnPlayer.setVisibility(View.VISIBLE);
					txtTurnPlayer.setText(obj.getString("name") + _ctx.getString(R.string.has_taken_turn));
					turnPlayerShown = true;
				}
					
				// A missing "ships" array throws, skipping fleet power; the player view is still
				// added below.
				JSONArray arr = obj.getJSONArray("ships");
				
				int fleetPower = 0;
				for (int s=0; s < arr.length(); s++)
					fleetPower += ShipBuilder.getPower(arr.getJSONObject(s));
					
				// Sums each ship's power and substitutes it for "[power]": ships of power 3 and 5
				// give 8.
				txtFleetPower.setText(Html.fromHtml(_ctx.getString(R.string.fleet_power_label).replace("[power]", String.valueOf(fleetPower))));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			// Added after the try, so a player with bad JSON still appears with whatever was
			// filled in.
			llPlayers.addView(playerView);
		}

		// Without a positive listener the button is hidden, and the overlay has no control here to
		// dismiss it.
		if (_positiveListener != null)
			btnPositive.setOnClickListener(positiveClick);
		else
			btnPositive.setVisibility(View.GONE);
		
		_visibleDialog = layout;

		// The overlay is added as the last child of the root view.
		_rootView.addView(layout);
		
		layout.startAnimation(AnimationUtils.loadAnimation(_ctx, R.anim.slide_in));
		Provider.playInterfaceSound(_ctx, R.raw.interface_dialog_shown);
	}
	
	private View.OnClickListener positiveClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Disabling the button stops repeated taps from starting another slide-out.
			v.setEnabled(false);
			
			Provider.playInterfaceSound(_ctx, R.raw.interface_positive);
			
			Animation slide = AnimationUtils.loadAnimation(_ctx, R.anim.slide_out);
			slide.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					Provider.playInterfaceSound(_ctx, R.raw.interface_dialog_hidden);
					
					// The listener runs before removal and receives the overlay view, which is
					// still attached.
					if (_positiveListener != null)
						_positiveListener.onClick(_visibleDialog);					
					
					// Cleared so the builder no longer holds the removed view.
					_rootView.removeView(_visibleDialog);
					_visibleDialog = null;
				}

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationStart(Animation animation) { }
				
			});
			_visibleDialog.startAnimation(slide);
		}
		
	};
	
	/**
	 * Links a player ID to that player's add button and "already friend" label.
	 */
	private class FriendControl
	{
		int playerID;
		Button addFriend;
		TextView alreadyFriend;
	}
	
	private class AddFriendClick implements View.OnClickListener
	{

		private int _playerID;
		public AddFriendClick(int playerID) {
			_playerID = playerID;
		}
		
		@Override
		public void onClick(View v) {
			// Switches every control for this player to "already friend" at once, before the
			// request is sent.
			for (FriendControl fc : friendControls)
			{
				if (fc.playerID == _playerID)
				{
					fc.addFriend.setVisibility(View.GONE);
					fc.alreadyFriend.setVisibility(View.VISIBLE);
				}
			}
			Provider.playInterfaceSound(_ctx, R.raw.interface_general_button);
		    // The request runs on a background thread, and its result is not checked.
		    new Thread(new Runnable() {
		        @Override
		        public void run() {
		            Provider.addFriend(_ctx, _playerID);
		        }
		    }).start();
		}
		
	}
}
