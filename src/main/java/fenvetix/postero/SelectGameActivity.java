/*
 * Lists the tutorials and missions in a RecyclerView that onResume refreshes from Provider. A row
 * tap stores the entry's tags in fields, parses its level XML, places it in Provider and opens
 * SpacePort for a ship choice with request code SELECT_SHIPS. onActivityResult reads those fields
 * back with the chosen ships and starts the matching game activity. The custom game button skips
 * all of this and opens the game setup in offline mode.
 */
package fenvetix.postero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.TutorialMission;

/**
 * The offline hub: the tutorials and missions of tutorials.xml, each playable once the ones
 * before it are done, and the custom offline game. Picking a tutorial or mission first lets the
 * player choose ships for it in the SpacePort, then starts it: a tutorial in TutorialGameActivity,
 * a mission in the game screen.
 */
public class SelectGameActivity extends Activity {

	/**
	 * Request code that marks the SpacePort result in onActivityResult.
	 */
	private static final int SELECT_SHIPS = 1;

	private RecyclerView rvMissions;

	// The entry picked, kept until the ships for it come back.
	private int _levelID;
	private TutorialMission.MissionType _missionType;
	private int _missionXP;
	private int _successCredits;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Hides the bars again after each focus change, such as after a dialog closes.
		MyApplication.hideSystemUI(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.hideSystemUI(this);
		setContentView(R.layout.activity_select_game);

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		Button btnNewGame = (Button) findViewById(R.id.btnNewGame);
		rvMissions = (RecyclerView) findViewById(R.id.rvMissions);

		txtTitle.setTypeface(Provider.getFont(getApplicationContext()));
		btnNewGame.setTypeface(Provider.getFont(getApplicationContext()));

		rvMissions.setLayoutManager(new LinearLayoutManager(this));

		btnNewGame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Provider.playInterfaceSound(SelectGameActivity.this, R.raw.interface_general_button);
				// The custom game uses the multiplayer setup screen, with the "offline" flag set.
				Intent intent = new Intent(SelectGameActivity.this, CreateGameMultiplayerActivity.class);
				intent.putExtra("offline", true);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every resume, so an entry finished meanwhile shows as done and unlocks the next.
		TutorialMissionRecycleAdapter adapter = new TutorialMissionRecycleAdapter(this, R.layout.item_tutorial_mission,
				Provider.getTutorialMissions(this, null));
		adapter.setCompletedTutorialMissions(Provider.getAllCompleteTutorials(this));
		// Together with the completed list, this keeps locked the entries whose earlier ones are
		// not done.
		adapter.setOnlyEnableNext(true);
		adapter.setClickHandler(missionClick);
		rvMissions.setAdapter(adapter);
	}

	private View.OnClickListener missionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Provider.playInterfaceSound(SelectGameActivity.this, R.raw.interface_positive);

			// The adapter sets these tags on each row. Unboxing throws if a tag is missing.
			_levelID = (Integer) v.getTag(R.id.tag_resource_id);
			_missionType = (TutorialMission.MissionType) v.getTag(R.id.tag_type);
			_missionXP = (Integer) v.getTag(R.id.tag_xp);
			_successCredits = (Integer) v.getTag(R.id.tag_credits);

			// The ship picker reads the level from Provider, as for every other game.
			Level level = new Level(getResources().getXml(_levelID), getApplicationContext());
			Provider.setPendingLevelDef(level);

			Intent intent = new Intent(SelectGameActivity.this, SpacePort.class);
			intent.putExtra("selectShip", true);
			// The player picks as many ships as the level's first player has.
			intent.putExtra("numShips", level.players.get(0).ships.size());
			startActivityForResult(intent, SELECT_SHIPS);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled choice starts nothing; the picked entry stays in the fields until the next
		// tap.
		if (requestCode == SELECT_SHIPS && resultCode == RESULT_OK) {
			try {
				// The game takes one array of ships per human player; here there is one.
				JSONArray allShips = new JSONArray();
				// The "ships" extra is a JSON array string, wrapped once more, so ships [a, b]
				// become [[a, b]].
				allShips.put(new JSONArray(data.getStringExtra("ships")));

				Intent game;
				// Only the Tutorial type goes to TutorialGameActivity; every other type is a
				// mission in the main game screen.
				if (_missionType == TutorialMission.MissionType.Tutorial) {
					game = new Intent(this, TutorialGameActivity.class);
				} else {
					game = new Intent(this, MainActivityTestVersion.class);
					game.putExtra("mission", true);
				}
				game.putExtra("levelID", _levelID);
				game.putExtra("offlineShips", allShips.toString());
				game.putExtra("missionXP", _missionXP);
				game.putExtra("successCredits", _successCredits);
				startActivity(game);
			} catch (JSONException e) {
				// A malformed ships string means no game is started.
				e.printStackTrace();
			}
		}
	}
}
