/*
 * Holds one ship's counters for one game and converts them to and from a flat JSON object. Each
 * JSON key matches a field name without its leading underscore, so toJSON output can be read back
 * by the JSON constructor.
 */
package fenvetix.postero.provider;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipStats {
	public JSONObject toJSON() {
		JSONObject ret = new JSONObject();
		try {
			ret.put("gameID", _gameID);
			ret.put("playerShipID", _playerShipID);
			ret.put("xp", _xp);
			ret.put("hits", _hits);
			ret.put("shots", _shots);
			ret.put("damageDealt", _damageDealt);
			ret.put("damageTaken", _damageTaken);
			ret.put("shipsDestroyed", _shipsDestroyed);
			ret.put("timesDestroyed", _timesDestroyed);
			ret.put("powerupsCollected", _powerupsCollected);
			ret.put("wins", _wins);
			ret.put("losses", _losses);
			ret.put("draws", _draws);
			ret.put("chardsy", _chardsy);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reads the fields in a fixed order and stops at the first missing or malformed key; every
	 * later field stays 0. For example, a missing chardsy also leaves timesDestroyed, wins, losses
	 * and draws at 0.
	 */
	public ShipStats(JSONObject src)
	{
		try {
			_gameID = src.getInt("gameID");
			_playerShipID = src.getInt("playerShipID");
			
			_xp = src.getInt("xp");
			_hits = src.getInt("hits");
			_shots  = src.getInt("shots");
			_damageDealt = (float) src.getDouble("damageDealt");
			_damageTaken = (float) src.getDouble("damageTaken");
			_shipsDestroyed = src.getInt("shipsDestroyed");
			_powerupsCollected = src.getInt("powerupsCollected");
			_chardsy = src.getInt("chardsy");
			_timesDestroyed = src.getInt("timesDestroyed");
			_wins = src.getInt("wins");
			_losses = src.getInt("losses");
			_draws = src.getInt("draws");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts a fresh record with every counter at zero.
	 */
	public ShipStats(int playerShipID, int gameID)
	{
	    _gameID = gameID;
	    _playerShipID = playerShipID;
	
	    _xp = 0;
	    _hits = 0;
	    _shots = 0;
	
	    _damageDealt = 0;
	    _damageTaken = 0;
	
	    _shipsDestroyed = 0;
	    _powerupsCollected = 0;
	
	    _chardsy = 0;
	    _timesDestroyed = 0;
	
	    _wins = 0;
	    _losses = 0;
	    _draws = 0;
	}
	public int _gameID, _playerShipID, _xp;
	public int _hits, _shots;

	public float _damageDealt, _damageTaken;
	public int _shipsDestroyed, _powerupsCollected;
	public int _chardsy, _timesDestroyed;
	public int _wins, _losses, _draws;

	/**
	 * Counts games that reached a result: 3 wins, 1 draw and 2 losses give 6.
	 */
	public int getCaps() {
		return _wins + _draws + _losses;
	}

}
