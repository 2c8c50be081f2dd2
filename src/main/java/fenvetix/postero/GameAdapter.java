/*
 * Builds one list row for each game JSON object, showing the game ID, a coloured label for each
 * other player or open seat, an accepted-players count, and then, chosen by statusID, either a
 * result line with archive or end-game buttons or the turn state with take-turn, nudge and respond
 * actions. Callers install click listeners through the setters before rows are drawn. Each action
 * view is tagged with the game's gameID string, so a shared listener can tell which game was
 * clicked. A JSONException stops filling, and the partly filled row is still returned.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.Provider;

public class GameAdapter extends JSONArrayAdapter {
	/**
	 * Layout inflated for every row; it must contain all the view IDs looked up in getView.
	 */
	private int _layoutResourceID;
	/**
	 * Listeners are read only while a row is built, so a setter called after rows exist affects
	 * only rows built later.
	 */
	private View.OnClickListener _takeTurnClick;
	private View.OnClickListener _respondClick;
	private View.OnClickListener _archiveGameClick;
	private View.OnClickListener _nudgeClick;
	private View.OnClickListener _deleteInviteClick;
	private View.OnClickListener _viewEndGameClick;
	/**
	 * Compared with each player's "id" to leave out the viewer's own label and to choose "You won"
	 * over "Won by ...".
	 */
	private int _playerID;
	
	public GameAdapter(Context context, int layoutResourceID, JSONArray objects, int playerID)
	{
		super(context, objects);
		
		_layoutResourceID = layoutResourceID;
		_playerID = playerID;
	}

	public void setRespondClickListener(View.OnClickListener listener)
	{
		this._respondClick = listener;
	}
	
	public void setTakeTurnListener(View.OnClickListener listener)
	{
		this._takeTurnClick = listener;
	}
	
	public void setNudgeListener(View.OnClickListener listener)
	{
		this._nudgeClick = listener;
	}
	
	public void setArchiveGameListener(View.OnClickListener listener)
	{
		_archiveGameClick = listener;
	}
	
	public void setViewEndGameClickListener(View.OnClickListener listener)
	{
		_viewEndGameClick = listener;
	}
	
	public void setDeleteInviteClickListener(View.OnClickListener listener)
	{
		_deleteInviteClick = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject item = this.getItem(position);
		
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so each row is a fresh view tree.
		View row = inflater.inflate(_layoutResourceID, null);
		
		TextView txtName = (TextView)row.findViewById(R.id.txtName);
		TextView txtPlayers = (TextView)row.findViewById(R.id.txtPlayers);
		TextView txtResult = (TextView)row.findViewById(R.id.txtResult);
		Button btnYourTurn = (Button)row.findViewById(R.id.btnYourTurn);
		Button btnArchive = (Button)row.findViewById(R.id.btnArchive);
		Button btnNudge = (Button)row.findViewById(R.id.btnNudge);
		Button btnViewEndGame = (Button)row.findViewById(R.id.btnViewEndGame);
		TextView txtTurnPlayer = (TextView)row.findViewById(R.id.txtTurnPlayer);
		LinearLayout llPlayers = (LinearLayout)row.findViewById(R.id.llPlayers);
		Button btnRespond = (Button)row.findViewById(R.id.btnRespond);
		
		txtName.setTypeface(Provider.getFont(_context.getApplicationContext()));
		txtPlayers.setTypeface(Provider.getFont(_context.getApplicationContext()));
		txtResult.setTypeface(Provider.getFont(_context.getApplicationContext()));
		txtTurnPlayer.setTypeface(Provider.getFont(_context.getApplicationContext()));
		btnYourTurn.setTypeface(Provider.getFont(_context.getApplicationContext()));
		btnArchive.setTypeface(Provider.getFont(_context.getApplicationContext()));
		btnNudge.setTypeface(Provider.getFont(_context.getApplicationContext()));
		btnRespond.setTypeface(Provider.getFont(_context.getApplicationContext()));
		btnViewEndGame.setTypeface(Provider.getFont(_context.getApplicationContext()));
		
		try {
			txtName.setText("#" + item.getString("gameID"));
			// The loop fills these; the status branches after it read them.
			int players = 0;
			String winName = null;
			boolean isWinner = false;
			String turnPlayerName = null;
			
			JSONArray p = item.getJSONArray("players");
			int len = p.length();
			for(int i=0; i<len; ++i) {
				JSONObject player = p.getJSONObject(i);
				TextView t = new TextView(_context);
				t.setTypeface(Provider.getFont(_context.getApplicationContext()));
				t.setTextSize(12);
				// An open seat shows "Finding..." and is skipped for both the accepted count and
				// the winner check.
				if(player.has("vacancy") && player.getBoolean("vacancy")) {
					t.setText("Finding...");
					t.setTextColor(Color.YELLOW);
					llPlayers.addView(t);
				} else {
					// The viewer gets no label but is still counted and can still be the winner.
					if(player.getInt("id") != _playerID) {
						t.setText(player.getString("name"));
						// A player who is not alive shows red even if accepted; otherwise accepted
						// shows green and not yet accepted shows yellow.
						if(!player.getBoolean("alive")) {
							t.setTextColor(Color.RED);
						} else if(player.getBoolean("accepted")) {
							t.setTextColor(Color.GREEN);
						} else {
							t.setTextColor(Color.YELLOW);
						}
						if(player.has("theirTurn") && player.getBoolean("theirTurn")) { 
							t.setBackgroundResource(R.drawable.background_turn_player);
							// If several players have theirTurn set, the last one in the array
							// supplies the name.
							turnPlayerName = player.getString("name");
						}
						llPlayers.addView(t);
					}
					// only count the number of players who've accepted
					if(!item.getJSONArray("players").getJSONObject(i).isNull("accepted")) {
						if(item.getJSONArray("players").getJSONObject(i).getBoolean("accepted")) ++players;
					}
					if(player.has("winner") && player.getBoolean("winner")) {
						winName = player.getString("name");
						if(player.getInt("id") == _playerID) isWinner = true;
					}
				}
			}
			// Open seats count in the total but not the accepted count: four seats, one vacant,
			// two accepted, gives "2/4".
			txtPlayers.setText(String.valueOf(players) + "/" + String.valueOf(item.getJSONArray("players").length()));

			int status = item.getInt("statusID");
			// Status 3 always takes this branch; status 1 or 2 takes it only once gameOverSeen is
			// true, and otherwise falls to the last branch.
			if(
					(item.has("gameOverSeen") && item.getBoolean("gameOverSeen") && (status == 1 || status == 2)) || 
					status == 3
			) {
				btnArchive.setVisibility(View.VISIBLE);
				btnArchive.setTag(item.getString("gameID"));
				btnArchive.setOnClickListener(_archiveGameClick);
				if(winName != null) {
					if(isWinner) txtResult.setText("You won");
					else txtResult.setText("Won by " + winName);
				} else {
					if(status == 3) txtResult.setText("Game Declined");
					else txtResult.setText("Game Over");
				}
				btnYourTurn.setVisibility(View.GONE);
				btnRespond.setVisibility(View.GONE);
				txtTurnPlayer.setVisibility(View.GONE);
			} else if(status == 5) {
				if(winName != null) {
					if(isWinner) txtResult.setText("You won (timed out)");
					else txtResult.setText("Won by " + winName + " (timed out)");
				} else {
					txtResult.setText("Game drawn (timed out)");
				}
				btnViewEndGame.setOnClickListener(_viewEndGameClick);
				btnViewEndGame.setVisibility(View.VISIBLE);
				btnViewEndGame.setTag(item.getString("gameID"));
				btnArchive.setVisibility(View.GONE);
				btnYourTurn.setVisibility(View.GONE);
				btnRespond.setVisibility(View.GONE);
				txtTurnPlayer.setVisibility(View.GONE);
			} else {
				btnArchive.setVisibility(View.GONE);
				txtResult.setVisibility(View.GONE);
				
				if(item.has("yourTurn") && item.getBoolean("yourTurn")) {
					txtTurnPlayer.setVisibility(View.GONE);
					btnYourTurn.setVisibility(View.VISIBLE);
					
					// The whole row, not the button, receives the take-turn listener and the
					// gameID tag.
					row.setTag(item.getString("gameID"));
					row.setOnClickListener(_takeTurnClick);
				} else {
					btnYourTurn.setVisibility(View.GONE);
					txtTurnPlayer.setVisibility(View.VISIBLE);
					if(turnPlayerName != null) 
						txtTurnPlayer.setText(turnPlayerName + (turnPlayerName.endsWith("s") ? "'" : "'s") + " turn");
					else 
						txtTurnPlayer.setText("Pending response");
					
					// The nudge button is set up only when a listener exists and allowNudge is
					// true; otherwise it keeps its layout visibility.
					if(_nudgeClick != null && item.has("allowNudge") && item.getBoolean("allowNudge")) {
						btnNudge.setOnClickListener(_nudgeClick);
						btnNudge.setVisibility(View.VISIBLE);
						btnNudge.setTag(item.getString("gameID"));
					}
				}
				
				// Checked after the turn branch, so a pending response hides the turn-player text
				// even when it was just made visible.
				if(item.has("yourResponse") && item.getBoolean("yourResponse")) {
					btnRespond.setTag(item.getString("gameID"));
					btnRespond.setOnClickListener(_respondClick);
					btnRespond.setVisibility(View.VISIBLE);
					txtTurnPlayer.setVisibility(View.GONE);
				} else {
					btnRespond.setVisibility(View.GONE);
				}
			}
			
			// Runs after the status branches, so for status 4 with allowDelete it reuses the
			// archive button, giving it the delete-invite listener.
			if(item.has("allowDelete") && item.getBoolean("allowDelete") && status == 4) {
				btnArchive.setVisibility(View.VISIBLE);
				btnArchive.setTag(item.getString("gameID"));
				btnArchive.setOnClickListener(_deleteInviteClick);
				btnYourTurn.setVisibility(View.GONE);
				btnRespond.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return row;
	}
}
