/*
 * Holds one player's ships, active ship, inventory and per-game tallies, and saves and restores
 * them as JSON. nextShip and prevShip move the active ship through the ships list, hand the game
 * event listener to the new ship and apply its ShipDef to the inventory. XP and credit pickups add
 * to running totals and clear a recorded flag, and the checkRecord methods report each total once
 * per change. restoreStateJSON rebuilds every Ship from the Game reference's shared collections
 * and the rendering resources given to the full constructor. It reads the model maps, so
 * setShipModels must run first.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;

/**
 * A player in a Postero game.  
 * 
 *  Players consist of one or more ships.
 *
 */
public class GamePlayer implements IStateSavable
{

	/**
	 * Saved under "id" and overwritten by restoreStateJSON, so a restored player takes the saved
	 * id.
	 */
	private int _id;
	private Game _gameReference;
	private Context _context;
	private SoundProvider _soundProvider;
	public String name;
	public float[] teamColour;
	public ArrayList<Ship> ships;
	public Ship activeShip;
	public Inventory inventory;
	public WeaponType selectedWeaponType;
	/**
	 * Stays -1 until a ship has been active; nextShip uses it to resume at the same slot after
	 * activeShip is cleared.
	 */
	private int _lastActiveShipIndex = -1;
	private float _startingEnergy;
	private ModelLit4 _defaultShipModel;
	private ModelLit4 _defaultShipRingModel;
	private GameEventListener _gameEventListener;
	private ProjectileCollisionListener _projectileCollision;
	private ShipDestroyedListener _shipDestroyed;
	private Handler _shipStatusChanged;
	private Handler _dampenHandler;
	private double _simulationPeriod;
	private Sprite _damperSprite;
	private Sprite _thrustSprite;
	private int _thrustTextureHandle;
	private int _laserTextureHandle;
	private int _hullShieldTextureHandle;
	private HashMap<Integer, ModelLit4> _playerShipModels;
	private HashMap<Integer, ModelLit4> _playerShipRingModels;
	private HashMap<Integer, ShipDef> _playerShipDefs;
	private int _gameXP;
	/**
	 * Starts true so checkRecordGameXP returns 0 until logGameXP adds something.
	 */
	private boolean _gameXPRecorded = true;
	private int _pickedUpCredits;
	private boolean _pickedUpCreditsRecorded = true;
	/**
	 * Per-game totals, with one entry for each playerShipID as long as entries are added only
	 * through logNewShipStat.
	 */
	private ArrayList<ShipStats> _gameShipStats;
	private boolean _isBot;

	private boolean _firstTurnTaken;

	public void setFirstTurnTaken() {
		_firstTurnTaken = true;
	}

	public boolean getFirstTurnTaken() {
		return _firstTurnTaken;
	}

	/**
	 * Adds each argument to the entry for playerShipID, or makes a new entry tagged with the
	 * game's id when none exists. Nothing is logged when addToGameTotals is false. Example: two
	 * calls for ship 7 with hits 2 and then 3 leave one entry with hits 5.
	 */
	public void logNewShipStat(int playerShipID, int gameXP, int hits, int shots, float damageDealt, float damageTaken, int shipsDestroyed, int timesDestroyed, int powerUpsCollected, int chardsy, int wins, int losses, int draws, boolean addToGameTotals) {
		
		if (addToGameTotals) {
			ShipStats stats = null;
			// The scan does not stop at the first match, so with duplicate ids the last matching
			// entry receives the totals.
			for (ShipStats item : _gameShipStats) {
				if (item._playerShipID == playerShipID) {
					stats = item;
				}
			}
			
			if (stats == null) {
				stats = new ShipStats(playerShipID, _gameReference.getID());
				_gameShipStats.add(stats);
			}
			
			stats._xp += gameXP;
			stats._hits += hits;
			stats._shots += shots;
			stats._damageDealt += damageDealt;
			stats._damageTaken += damageTaken;
			stats._shipsDestroyed += shipsDestroyed;
			stats._timesDestroyed += timesDestroyed;
			stats._powerupsCollected += powerUpsCollected;
			stats._chardsy += chardsy;
			stats._wins += wins;
			stats._losses += losses;
			stats._draws += draws;
		}
	}
	
	/**
	 * Stays 1.0 unless the short constructor gets a positive skill.
	 */
	private float _botSkill = 1.0f;

	/**
	 * Build a new player
	 */
	public GamePlayer(int id, Game gameReference, Context context, ModelLit4 defaultShipModel, ModelLit4 defaultShipRingModel, Sprite dampenSprite, 
		Sprite thrustSprite, int thrustTextureHandle, int laserTextureHandle,
		int hullShieldTextureHandle, ProjectileCollisionListener projectileCollision, ShipDestroyedListener shipDestroyed, 
		Handler dampenHandler, double simulationPeriod, boolean isBot, SoundProvider soundProvider) 
	{
		_id = id;
		_gameReference = gameReference;
		_context = context;
		_soundProvider = soundProvider;
		_defaultShipModel = defaultShipModel;
		_defaultShipRingModel = defaultShipRingModel;
		_projectileCollision = projectileCollision;
		_shipDestroyed = shipDestroyed;
		_dampenHandler = dampenHandler;		
		_simulationPeriod = simulationPeriod;
		_damperSprite = dampenSprite;
		_thrustSprite = thrustSprite;
		_thrustTextureHandle = thrustTextureHandle;
		_laserTextureHandle = laserTextureHandle;
		_hullShieldTextureHandle = hullShieldTextureHandle;		
		_gameXP = 0;
		_gameXPRecorded = true;
		_pickedUpCredits = 0;
		_pickedUpCreditsRecorded = true;
		_gameShipStats = new ArrayList<ShipStats>();
		_isBot = isBot;
	}
	
	/**
	 * Build an empty new player
	 */
	public GamePlayer(int id, Game gameReference, boolean isBot, float botSkill) {
		_id = id;
		_isBot = isBot;
		_gameReference = gameReference;
		_gameShipStats = new ArrayList<ShipStats>();
		// only positive skill values replace the default
		if (botSkill > 0) {
			_botSkill = botSkill;
		}
	}

	/**
	 * Select the player ship after active one in player ship array.  Loop to zero 
	 * from end of queue.   Return true if follow on ship is found and selected.
	 * 
	 * @param clearListener Remove the listener from the old active ship
	 * @return True if an additional player ship is found in the queue.
	 */
	public boolean nextShip(boolean clearListener) {	
		if (ships.size() > 0) {
			
			int index;			
			// If activeShip is not in the list, indexOf gives -1, so index + 1 picks the first
			// ship.
			if (activeShip != null) {
				if (clearListener) activeShip.setGameEventListener(null);				
				index = ships.indexOf(activeShip);
			} else {  //no active ship, so start at the last active ship
				if (_lastActiveShipIndex >= 0) {
					// Subtracting one cancels the +1 below, so the last active slot is selected
					// again. Example: last index 2 gives index 1, which selects ships.get(2).
					index = _lastActiveShipIndex - 1;
				} else {
					index = 0;
				}
			}
				
			// Wraps past the end. Example: three ships and index 2 give 3, which is beyond index
			// 2, so the first ship is taken.
			if ((ships.size() - 1) < (index + 1)) {
				activeShip = ships.get(0);
			} else {
				activeShip = ships.get(index + 1);
			}
			
			if (_gameEventListener != null) {
				activeShip.setGameEventListener(_gameEventListener);
			}
			_lastActiveShipIndex = ships.indexOf(activeShip);
			
			// Keeps the inventory in step with the newly selected ship's definition.
			inventory.applyPlayerShip(activeShip.getShipDef());
			return true;			
		} else return false;
	}

	/**
	 * Select the player ship prior to active one in player ship array.  Loop to end of
	 * player ships array when start of queue is reached.  Return true if a new ship is found and selected.
	 * 
	 * @param clearListener Remove the listener from the old active ship
	 * @return True if an additional player ship is found in the queue.
	 */
	public boolean prevShip(boolean clearListener) {		
		// Unlike nextShip, this expects activeShip to be set when clearListener is true, and it
		// leaves _lastActiveShipIndex unchanged.
		if (ships.size() > 0) {
			
			if (clearListener) activeShip.setGameEventListener(null);

			int index = ships.indexOf(activeShip);

			// Index 0 wraps to the last ship. An active ship missing from the list gives -1, which
			// also wraps to the last ship.
			if ((index - 1) < 0) {
				activeShip = ships.get(ships.size() -1);
			} else {
				activeShip = ships.get(index - 1);
			}			

			if (_gameEventListener != null) {
				activeShip.setGameEventListener(_gameEventListener);
			}
			inventory.applyPlayerShip(activeShip.getShipDef());
			return true;			
		} else return false;
	}

	@Override
	public int getID() {
		return _id;
	}

	public void setStartingEnergy(float energy) {
		_startingEnergy = energy;
	}
	
	public float getStartingEnergy() {
		return _startingEnergy;
	}

	public void setShipModels(HashMap<Integer,ModelLit4> shipModels, HashMap<Integer,ModelLit4> ringModels, HashMap<Integer,ShipDef> shipDefs) {
		_playerShipModels = shipModels;
		_playerShipRingModels = ringModels;
		_playerShipDefs = shipDefs;
	}
		
	public void setGameEventListener(GameEventListener eventListener) {
		_gameEventListener = eventListener;
	}

	/**
	 * The saved index is updated even when the ship is not in the list. In that case it becomes -1
	 * and activeShip keeps its old value.
	 */
	public void setActiveShip(Ship ship) {
		_lastActiveShipIndex = ships.indexOf(ship);
		if (_lastActiveShipIndex >= 0) {  //check to make sure ship is in ship list...
			activeShip = ship;
		}
	}   

	/**
	 * Marks the running total as unreported, so the next checkRecordPickedUpCredits returns it.
	 */
	public void logCreditPickup(int amount) {
			_pickedUpCredits += amount;
			_pickedUpCreditsRecorded = false;
	}

	public int getPickedUpCredits() {
		return _pickedUpCredits;
	}
	
	public void setPickedUpCredits(int credits) {
		_pickedUpCredits = credits;
	}

	/**
	 * Returns the whole running total, not the change since the last call, and only once per
	 * change. Example: pickups of 10 and then 5, each followed by a check, return 10 and then 15,
	 * and a further check returns 0.
	 */
	public int checkRecordPickedUpCredits() {
		if (_pickedUpCreditsRecorded == false) {
			_pickedUpCreditsRecorded = true;
			return _pickedUpCredits;
		} else return 0;
	}

	public void logGameXP(int xp) {
		_gameXP += xp;
		_gameXPRecorded = false;
		Log.d("logGameXP", "added " + String.valueOf(xp) + " to game xp");
	}
	
	public int getGameXP() {
		return _gameXP;
	}
	
	public void setGameXP(int gameXP) {
		_gameXP = gameXP;
	}

	/**
	 * Same once-per-change rule as credits: it returns the full _gameXP total and then 0 until
	 * logGameXP is called again.
	 */
	public int checkRecordGameXP() {
		if (_gameXPRecorded == false) {
			_gameXPRecorded = true;
			return _gameXP;
		} else return 0;
	}

	public void setShipStatusChangedListener(Handler handler) {
		_shipStatusChanged = handler;		
	}
	
	@Override
	public JSONObject getStateJSON() {
		JSONObject playerObject = new JSONObject();
				
		try {
		playerObject.put("id", _id);
		playerObject.put("name", name);		
		JSONArray teamColourObject = new JSONArray();
			teamColourObject.put(teamColour[0]);
			teamColourObject.put(teamColour[1]);
			teamColourObject.put(teamColour[2]);
			teamColourObject.put(teamColour[3]);
		playerObject.put("teamColour", teamColourObject);
		if (selectedWeaponType != null) playerObject.put("selectedWeaponType", selectedWeaponType.toString());
		int shipCount = ships.size();
		if (shipCount > 0) {
			JSONObject shipsObject = new JSONObject();			
			for (int shipIndex = 0; shipIndex < shipCount; shipIndex++) {
				shipsObject.put(String.valueOf(ships.get(shipIndex).getID()), ships.get(shipIndex).getStateJSON());
			}
			playerObject.put("ships", shipsObject);

			JSONArray shipsArray = new JSONArray();
			for (int shipIndex = 0; shipIndex < shipCount; shipIndex++) {
				shipsArray.put(ships.get(shipIndex).getStateJSON());
			}
			playerObject.put("arrShips", shipsArray);
		}
		
		// A null stats list counts as empty, so "shipStats" is left out instead of being written
		// as an empty array.
		int gameStatsCount = _gameShipStats == null ? 0 : _gameShipStats.size();
		if (gameStatsCount > 0) {
			JSONArray gameStatsArray = new JSONArray();
			for (int shipStatsIndex = 0; shipStatsIndex < gameStatsCount; shipStatsIndex++) {
				gameStatsArray.put(_gameShipStats.get(shipStatsIndex).toJSON());
			}
			playerObject.put("shipStats", gameStatsArray);			
		}
		
		if (activeShip != null) {
			playerObject.put("activeShip", activeShip.getID());
		}
		playerObject.put("inventory", inventory.getStateJSON());
		// Stored as a string; restore reads it back with getDouble.
		playerObject.put("startEnergy", String.valueOf(_startingEnergy));
		playerObject.put("gameXP", _gameXP);
		playerObject.put("pickedUpCredits", _pickedUpCredits);
		playerObject.put("ftt", _firstTurnTaken);
	} catch (JSONException e) {
		String stateString;
		try {
			stateString = "state: " + playerObject.toString();	
		} catch (Exception ex) {
			stateString = "state.toString() error";
		}
		Provider.logError2(_context.getApplicationContext(), e, stateString);
	}
	
	return playerObject;
}
	
	@Override
	public void restoreStateJSON(JSONObject playerObject) {
		
        Ship ship = null;
		try {
			_id = playerObject.getInt("id");
			name = playerObject.getString("name");
			JSONArray colourArray = playerObject.getJSONArray("teamColour");
			teamColour = new float[4];
			teamColour[0] = (float)colourArray.getDouble(0);
			teamColour[1] = (float)colourArray.getDouble(1);
			teamColour[2] = (float)colourArray.getDouble(2);
			teamColour[3] = (float)colourArray.getDouble(3);
			
			_gameShipStats = new ArrayList<ShipStats>();
			ships = new ArrayList<Ship>();
			
			// The array form keeps the saved ship order, so indexes such as _lastActiveShipIndex
			// match the saved list.
			if (playerObject.has("arrShips")) {  //checked before "ships"
				JSONArray shipsArray = playerObject.getJSONArray("arrShips");
				for (int keyIdx=0; keyIdx < shipsArray.length();keyIdx++) {
					JSONObject shipObject = shipsArray.getJSONObject(keyIdx);
					ShipDef shipDef = new ShipDef();
					shipDef.position = new Vector3D();
					shipDef.velocity = new Vector3D();
					int ancestorShipID = shipObject.getJSONObject("ancestor").getInt("id");
					ship = new Ship(
							ancestorShipID,
							_id,
							shipDef,
							_gameReference.bodies,
							_gameReference.activeWeapons,
							_gameReference.powerUps,
							_gameReference.mines,
							_gameReference.targets,
							_gameReference.asteroidField,
							_projectileCollision, 
							_shipDestroyed,
							_gameReference.theLighting,
							teamColour,
							_defaultShipModel,
							_defaultShipRingModel,
							_damperSprite,
							_thrustSprite,
							_thrustTextureHandle,
							_laserTextureHandle,
							_hullShieldTextureHandle,
							_context,
							_soundProvider);
					ship.restoreStateJSON(shipObject);
					ship.setDampenHandler(_dampenHandler);
					// Bot ships have flight dampening overridden off after their state is
					// restored.
					if (_isBot)
					{
						ship.overrideFlightDampen(false);
					}
					int buyableShipID = ship.getShipDef().playerShipID;
					//restores custom models
					if (_playerShipModels.containsKey(buyableShipID) && _playerShipRingModels.containsKey(buyableShipID)) {
						ship.setModels(_playerShipModels.get(buyableShipID), _playerShipRingModels.get(buyableShipID), _playerShipDefs.get(buyableShipID));
					} 
					
					ships.add(ship);
					// The active ship is matched by ship id, not by position. If no id matches,
					// activeShip keeps whatever value it had before the restore.
					if (playerObject.has("activeShip") && ship.getID() == playerObject.getInt("activeShip")) {
						activeShip = ship;
						_lastActiveShipIndex = ships.indexOf(ship);
						if (_gameEventListener != null) {
							ship.setGameEventListener(_gameEventListener);
						}
					}
				}				
			} else if (playerObject.has("ships")) {
				JSONObject shipsObject = playerObject.getJSONObject("ships");
				JSONArray names = shipsObject.names();
				for (int key=0; key < names.length(); key++) {
					JSONObject shipObject = shipsObject.getJSONObject(names.getString(key));
					ShipDef shipDef = new ShipDef();
					shipDef.position = new Vector3D();
					shipDef.velocity = new Vector3D();
					int ancestorShipID = shipObject.getJSONObject("ancestor").getInt("id");
					ship = new Ship(
							ancestorShipID,
							_id,
							shipDef,
							_gameReference.bodies,
							_gameReference.activeWeapons,
							_gameReference.powerUps,
							_gameReference.mines,
							_gameReference.targets,
							_gameReference.asteroidField,
							_projectileCollision, 
							_shipDestroyed,
							_gameReference.theLighting,
							teamColour,
							_defaultShipModel,
							_defaultShipRingModel,
							_damperSprite,
							_thrustSprite,
							_thrustTextureHandle,
							_laserTextureHandle,
							_hullShieldTextureHandle,
							_context,
							_soundProvider);
					
					ship.restoreStateJSON(shipObject);
					ship.setDampenHandler(_dampenHandler);
					if (_isBot)
					{
						ship.overrideFlightDampen(false);
					}

					int buyableShipID = ship.getShipDef().playerShipID;
					//restores custom models
					if (_playerShipModels.containsKey(buyableShipID) && _playerShipRingModels.containsKey(buyableShipID)) {
						ship.setModels(_playerShipModels.get(buyableShipID), _playerShipRingModels.get(buyableShipID), _playerShipDefs.get(buyableShipID));
					} 
					
					ships.add(ship);
					
					if (playerObject.has("activeShip") && ship.getID() == playerObject.getInt("activeShip")) {
						activeShip = ship;
						_lastActiveShipIndex = ships.indexOf(ship);
						if (_gameEventListener != null) {
							ship.setGameEventListener(_gameEventListener);
						}
					}
				}
			}
			
			if (playerObject.has("shipStats")) {
				JSONArray jshipstats = playerObject.getJSONArray("shipStats");
				for (int ssIndex = 0; ssIndex < jshipstats.length(); ssIndex++) {
					JSONObject jshipstat = jshipstats.getJSONObject(ssIndex);
					ShipStats sstats = new ShipStats(jshipstat);
					_gameShipStats.add(sstats);
				}
			}
						
			// Applied only after all ships are built, because the active ship's definition must be
			// known first.
			inventory = new Inventory();
			inventory.restoreStateJSON(playerObject.getJSONObject("inventory"));
			if (activeShip != null) inventory.applyPlayerShip(activeShip.getShipDef());
			
			// Read back with valueOf, so the stored string must exactly match a WeaponType
			// constant name. Without the key, the inventory's first weapon is used.
			if (playerObject.has("selectedWeaponType")) {
				selectedWeaponType = WeaponType.valueOf(playerObject.getString("selectedWeaponType"));
			} else {				
				selectedWeaponType = inventory.getFirstWeapon();
			}

			if (playerObject.has("startEnergy")) {
				_startingEnergy = (float)playerObject.getDouble("startEnergy");
			}

			if (playerObject.has("gameXP")) {
				_gameXP = playerObject.getInt("gameXP");
			}
			// Restored totals are marked as recorded so the checkRecord methods do not report them
			// again.
			_gameXPRecorded = true;
			
			if (playerObject.has("pickedUpCredits")) {
				_pickedUpCredits = playerObject.getInt("pickedUpCredits");
			}
			_pickedUpCreditsRecorded = true;
			
			if (playerObject.has("ftt")) {
				_firstTurnTaken = playerObject.getBoolean("ftt");
			}

		} catch (JSONException e) {
			String stateString;
			try {
				stateString = "state: " + playerObject.toString();	
			} catch (Exception ex) {
				stateString = "state.toString() error";
			}
			Provider.logError2(_context.getApplicationContext(), e, stateString);
		}
	}
	

	/**
	 * Returns the live list that logNewShipStat updates, not a copy.
	 */
	public ArrayList<ShipStats> getShipStats() {
		return _gameShipStats;
	}

	public boolean getIsBot() {
		return _isBot;
	}
	
	public float getBotSkill()
	{
		return _botSkill;
	}

}
