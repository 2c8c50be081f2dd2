/*
 * Holds the live state of one match and converts it to JSON and back: the players and the active
 * player, weapons in flight, power-ups, mines, targets and scene objects. getStateJSON writes each
 * collection keyed by object ID and tags each weapon with a class name and constructor record.
 * restoreStateJSON clears the collections in place and rebuilds players, then power-ups, then
 * mines, then weapons from that JSON. Restoring depends on earlier calls: the full constructor,
 * setShipModels, setSprites and setGameEventListener supply the models, sprites, textures and
 * listeners handed to each rebuilt object, and _effects and theLighting must already be set.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.R;
import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.Bounds;
import fenvetix.postero.drawable.Effects;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.MoveTarget;
import fenvetix.postero.drawable.PlanetAtmosphere;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.StarField;
import fenvetix.postero.drawable.Target;
import fenvetix.postero.drawable.TouchUI;
import fenvetix.postero.drawable.objdata.MineVerts;
import fenvetix.postero.drawable.objdata.ShipRingVerts;
import fenvetix.postero.drawable.objdata.ShipTwoVerts;

public class Game implements IStateSavable
{
	//main variable for tracking game state
	public ArrayList<GamePlayer> players;
	/**
	 * nextPlayer finds this in players by indexOf; restoreStateJSON sets it to the rebuilt player
	 * whose ID equals the saved activePlayer, and leaves it unchanged when no rebuilt player
	 * matches.
	 */
	public GamePlayer activePlayer;
	/**
	 * getStateJSON calls size() on this and on players with no null check, so both must be set
	 * before saving; restoreStateJSON creates either one when it is null.
	 */
	public ArrayList<IWeapon> activeWeapons;	
	public ArrayList<ISphere> tempSpheres;

	private int _id;
	private Context _context;
	private SoundProvider _soundProvider;
	private ProjectileCollisionListener _projectileCollision;
	private WeaponCollisionListener _laserCollision;
	private WeaponExpiredListener _projectileExpired;
	private ShipDestroyedListener _shipDestroyed;
	private Handler _dampenHandler;
	private double _simulationPeriod;
	private long _initSimulationAge;
	private OptionsDef _options;
	private Level _levelDef;
	private JSONArray _multiplayers;
	/**
	 * Maps drawable resource IDs to texture handles that are already loaded; restore looks up the
	 * debris, laser, shield and power-up textures here instead of loading them again.
	 */
	private HashMap<Integer,Integer> _preLoadedTextures;
	private MineExplodedListener _mineExplodedListener;
	private GameEventListener _gameEventListener;
	
	private ModelLit4 _defaultShipModel,
				_defaultShipRingModel;
				
	private ModelLit4 _droneModel;
	
	private Sprite _damperSprite, 
					_thrustSprite;
	private Sprite _torpedoSprite,
					_torpedoFlare,
					_cannonSprite,
					_clusterSprite,
					_laserTerminalSprite,
					_areaChargeSprite;
	
	private ModelLit4 _mineModel;					
	public Effects _effects;
	public ArrayList<PlanetAtmosphere> atmospheres;
	public ArrayList<PlanetDef> bodies;
	public Bounds bounds;
	public TouchUI touchUI;
	public Lighting theLighting;
	public ArrayList<PowerUp> powerUps = new ArrayList<PowerUp>();
	public ArrayList<Mine> mines = new ArrayList<Mine>();
	public ArrayList<Target> targets = new ArrayList<Target>();
	public ArrayList<MoveTarget> moveTargets = new ArrayList<MoveTarget>();
	public Camera2 theCamera;
	public StarField theStars;
	public AsteroidField asteroidField;
	/**
	 * Saved and restored only together with _nextPowerUp.
	 */
	public float _lastPowerUp = 0f;;
	/**
	 * Null means no power-up schedule, so getStateJSON writes neither nextPowerUp nor lastPowerUp;
	 * a restore from a state without them keeps the current values instead of clearing them.
	 */
	public Float _nextPowerUp = null;
	
	//defs
	private HashMap<Integer,ShipDef> _playerShipDefs;
	private HashMap<Integer,ModelLit4> _playerShipModels,_playerShipRingModels;
	public final float MINE_RADIUS = 0.1f;
	
	public ModelLit4 getMineModel() {
		return _mineModel;
	}
	
	/**
	 * This constructor loads only sprites and the mine model; it sets no listeners, ship models,
	 * preloaded textures or multiplayer list, so it builds a new game. Restoring state needs the
	 * full constructor.
	 */
	public Game(int id, Context context, Level level)
	{
		_id = id;
		_context = context;
		_options = Provider.getOptions(_context);
		_levelDef = level;
		
		loadSprites();
	}
	
	public Game(int id, Context context, HashMap<Integer,Integer> preLoadedTextures, int shipTextureID, Level level, ProjectileCollisionListener projectileCollision,
			WeaponCollisionListener laserCollision, WeaponExpiredListener projectileExpired, ShipDestroyedListener shipDestroyed,
			Handler dampenHandler, MineExplodedListener mineExplodedListener, double simulationPeriod, long initSimulationAge, JSONArray multiplayers, SoundProvider soundProvider)
	{
		_id = id;
		_context = context;
		_soundProvider = soundProvider;
		_projectileCollision = projectileCollision;
		_laserCollision = laserCollision;
		_projectileExpired = projectileExpired;
		_shipDestroyed = shipDestroyed;
		_dampenHandler = dampenHandler;
		_simulationPeriod = simulationPeriod;
		_initSimulationAge = initSimulationAge;
		_options = Provider.getOptions(_context);
		_levelDef = level;
		_multiplayers = multiplayers;
		_preLoadedTextures = preLoadedTextures;
		_mineExplodedListener = mineExplodedListener;
	
		// With detail above 1, the ship body gets no texture coordinates or textures and is drawn
		// with the flat colour array, and the ring gets only the ship texture. Otherwise both get
		// texture coordinates, and the body also gets the metal panel and glow map textures.
		if(_options.detail  >1)
		{
			_defaultShipModel = new ModelLit4(ShipTwoVerts.ship_twoVerts, ShipTwoVerts.ship_twoNormals, null, null, null, null, null, null, null, null, new float[]{0f, 1f, 0.4f, 1f}, 0.43f, _options.enableLighting);
			
			_defaultShipRingModel = new ModelLit4(ShipRingVerts.ship_ring_lowVerts, ShipRingVerts.ship_ring_lowNormals, null, null, null, null, null, TextureUtils.loadTexture(_context, shipTextureID, _options.textureDetail), null, null, null, 0.43f, _options.enableLighting);
		}
		else
		{
			_defaultShipModel = new ModelLit4(ShipTwoVerts.ship_twoVerts, ShipTwoVerts.ship_twoNormals, null, ShipTwoVerts.ship_twoTexCoords, ShipTwoVerts.ship_twoGlowTexCoords, TextureUtils.loadTexture(_context, R.drawable.metal_panel, _options.textureDetail), TextureUtils.loadTexture(_context, R.drawable.ship_two_glow_map, _options.textureDetail), TextureUtils.loadTexture(_context, shipTextureID, _options.textureDetail), TextureUtils.loadTexture(_context, R.drawable.ship_two_glow_map, _options.textureDetail), null, new float[]{0f, 1f, 0.4f, 1f}, 0.43f, _options.enableLighting);
			
			_defaultShipRingModel = new ModelLit4(ShipRingVerts.ship_ring_lowVerts, ShipRingVerts.ship_ring_lowNormals, null, ShipRingVerts.ship_ring_lowTexCoords, null, null, null, TextureUtils.loadTexture(_context, shipTextureID, _options.textureDetail), null, null, null, 0.43f, _options.enableLighting);
		}
		
		loadSprites();
	}
	
	/**
	 * Both constructors call this, so every Game has the damper and thrust sprites and the mine
	 * model. Weapon sprites and the drone model come only from setSprites.
	 */
	private void loadSprites()
	{
		_damperSprite = new Sprite(_context, new Vector3D(), null, 0.4f, 0.4f, 1f, R.drawable.damper, _options);
		
		_thrustSprite = new Sprite(_context, new Vector3D(), null, 0.15f, 0.3f, 1f, R.drawable.thrust, _options);
		
		_mineModel = new ModelLit4(MineVerts.mineVerts, MineVerts.mineNormals, null, MineVerts.mineTexCoords, MineVerts.mine_glowTexCoords, TextureUtils.loadTexture(_context, R.drawable.mine_texture, _options.textureDetail), TextureUtils.loadTexture(_context, R.drawable.mine_glow_texture, _options.textureDetail), null, null, null, Mine.glow_off, 1f, true);
	}
	
	public void nextPlayer()
	{
		// Steps to the next player and wraps around. For example, with 3 players and the active
		// one at index 2, 3-1 < 3 holds, so play returns to index 0. If activePlayer is not in the
		// list, indexOf gives -1 and the first player is chosen.
		int index = players.indexOf(activePlayer);
		
		if(players.size()-1 < index+1)
		{
			activePlayer = players.get(0);
		}
		else
			activePlayer = players.get(index+1);
	}
	
	/**
	 * Must run before restoreStateJSON, which hands these maps to every rebuilt GamePlayer.
	 */
	public void setShipModels(HashMap<Integer,ModelLit4> models, HashMap<Integer,ModelLit4> ringModels, HashMap<Integer,ShipDef> shipDefs)
	{
		_playerShipModels = models;
		_playerShipRingModels = ringModels;
		_playerShipDefs = shipDefs;
	}
	
	/**
	 * Set this before restoreStateJSON so rebuilt players get it. Restoring weapons with the turn
	 * flag set also calls it directly.
	 */
	public void setGameEventListener(GameEventListener gameEventListener)
	{
		_gameEventListener = gameEventListener;
	}
	
	/**
	 * Compares each ship's ID with the argument, scanning players in list order, and returns the
	 * first match, or null when none matches.
	 */
	public Ship getShipByID(int playerID)
	{
		for(GamePlayer p : players)
		{
			for(Ship s : p.ships)
			{
				if(s.getID() == playerID)
					return s;
			}
		}
		
		return null;
	}
	
	@Override
	public JSONObject getStateJSON() {
		JSONObject state = new JSONObject();
		try
		{
			state.put("id", _id);
			
			// player(s)
			int iSize = players.size();
			// activePlayer is written only when there is at least one player. restoreStateJSON
			// reads activePlayer and players unconditionally, so a state saved with no players
			// fails at its first read and is logged.
			if(iSize > 0)
			{
				JSONObject players2 = new JSONObject();
				
				for(int i=0; i<iSize; i++)
				{
					players2.put(String.valueOf(players.get(i).getID()), players.get(i).getStateJSON());
				}
				state.put("players", players2);
				
				state.put("activePlayer", activePlayer.getID());
			}
			
			// weapons
			iSize = activeWeapons.size();
			if(iSize > 0)
			{
				JSONObject weapons = new JSONObject();
				
				for(int i=0; i<iSize; i++)
				{
					IWeapon weapon = activeWeapons.get(i);
					JSONObject weaponJSON = weapon.getStateJSON();
					
					// The first matching instanceof picks the tag that restoreStateJSON uses to
					// choose a constructor. A weapon matching none of these is saved without class
					// or constructor keys.
					if(weapon instanceof AreaCharge)
					{
						weaponJSON.put("class", "AreaCharge");
						weaponJSON.put("constructor", ((AreaCharge)weapon).getConstructorRecord());
					}
					else if(weapon instanceof Torpedo)
					{
						weaponJSON.put("class", "Torpedo");
						weaponJSON.put("constructor", ((Torpedo)weapon).getConstructorRecord());
					}
					else if(weapon instanceof HomingTorpedo)
					{
						weaponJSON.put("class", "HomingTorpedo");
						weaponJSON.put("constructor", ((HomingTorpedo)weapon).getConstructorRecord());
					}
					else if(weapon instanceof ClusterBomb)
					{
						weaponJSON.put("class", "ClusterBomb");
						weaponJSON.put("constructor", ((ClusterBomb)weapon).getConstructorRecord());
					}
					else if(weapon instanceof SpreadCannonBall)
					{
						weaponJSON.put("class", "SpreadCannonBall");
						weaponJSON.put("constructor", ((SpreadCannonBall)weapon).getConstructorRecord());
					}
					else if(weapon instanceof Laser)
					{
						weaponJSON.put("class", "Laser");
						weaponJSON.put("constructor", ((Laser)weapon).getConstructorRecord());
					}
					else if(weapon instanceof Drone)
					{
						weaponJSON.put("class", "Drone");
						weaponJSON.put("constructor", ((Drone)weapon).getConstructorRecord());
					}
					
					// Keyed by weapon ID, so two weapons with the same ID keep only the later
					// entry; the same holds for players, power-ups and mines.
					weapons.put(String.valueOf(weapon.getID()), weaponJSON);
				}
				
				state.put("weapons", weapons);
			}
			
			//powerUps
			if(powerUps != null)
			{
				iSize = powerUps.size();
				if(iSize > 0)
				{
					JSONObject powerUps1 = new JSONObject();
					
					for(int i=0; i<iSize; i++)
					{
						powerUps1.put(String.valueOf(powerUps.get(i).getID()), powerUps.get(i).getStateJSON());
					}
					state.put("powerUps", powerUps1);
				}
			}
			
			//mines
			if(mines != null)
			{
				iSize = mines.size();
				if(iSize > 0)
				{
					JSONObject mines1 = new JSONObject();
					
					for(int i=0; i<iSize; i++)
					{
						mines1.put(String.valueOf(mines.get(i).getID()), mines.get(i).getStateJSON());
					}
					state.put("mines", mines1);
				}
			}
			
			//power pickup schedule
			if(_nextPowerUp != null)
			{
				state.put("nextPowerUp", _nextPowerUp);
				state.put("lastPowerUp", _lastPowerUp);
			}
			
		}
		catch(JSONException e)
		{
			// The partly filled state is still returned after logging. toString sits in its own
			// try so building the log text cannot throw out of the catch.
			String stateInfo;
			try
			{
				stateInfo = "state: " + state.toString();
			}
			catch(Exception ex)
			{
				stateInfo = "state.toString() error";
			}
			
			Provider.logError2(_context.getApplicationContext(), e, stateInfo);
		}
		
		return state;
	}
	
	public void setSprites(Sprite torpedoSprite, Sprite torpedoFlare, Sprite areaChargeSprite, Sprite clusterSprite, Sprite cannonSprite, Sprite laserTerminal, ModelLit4 droneModel)
	{
		_torpedoSprite = torpedoSprite;
		_torpedoFlare = torpedoFlare;
		_areaChargeSprite = areaChargeSprite;
		_clusterSprite = clusterSprite;
		_cannonSprite = cannonSprite;
		_laserTerminalSprite = laserTerminal;
		_droneModel = droneModel;
	}
	
	private boolean _partialTurnRestore = false;
	/**
	 * The flag is held in a field only for the length of the inner call and is reset to false
	 * afterwards. While it is true, restored weapons get the stored collision and expiry listeners
	 * and a spawn event is raised for each.
	 */
	public void restoreStateJSON(JSONObject state, boolean fullTurnRestore)
	{
		_partialTurnRestore = fullTurnRestore;
		restoreStateJSON(state);
		_partialTurnRestore = false;
	}
	
	@Override
	public void restoreStateJSON(JSONObject state)
	{
		try
		{
			JSONObject players2;
			// These three reads throw when their key is missing. Because they come before any list
			// is cleared, a state missing them leaves the current game unchanged, and the error is
			// only logged.
			int activePlayerID = state.getInt("activePlayer");
			_id = state.getInt("id");
			
			players2 = state.getJSONObject("players");
			
			// Clearing in place keeps the same list objects, so anything already holding a
			// reference to them sees the restored contents.
			if(activeWeapons == null)
			{
				activeWeapons = new ArrayList<IWeapon>();
			}
			else
				activeWeapons.clear();
			
			if(players == null)
			{
				players = new ArrayList<GamePlayer>();
			}
			else
			{
				players.clear();
			}
			
			// Without a multiplayer list, every saved player is rebuilt; with one, only the listed
			// IDs present in the state are rebuilt, in the list's order. Both get the per-player
			// ship models.
			if(_multiplayers == null)
			{
				// Players are rebuilt in the order names() returns. activePlayer is set to
				// whichever rebuilt player has the saved ID.
				JSONArray names = players2.names();
				for(int i=0; i<names.length(); i++)
				{
					JSONObject player2 = players2.getJSONObject(names.getString(i));
					
					// The per-player setup order matters: models and the listener are attached
					// before restoreStateJSON so the player's own restore can use them.
					GamePlayer player = new GamePlayer(player2.getInt("id"), this, _context, _defaultShipModel, _defaultShipRingModel, _damperSprite, _thrustSprite, _preLoadedTextures.get(R.drawable.debris_cloud2), _preLoadedTextures.get(R.drawable.laser), _preLoadedTextures.get(R.drawable.hull_shield), _projectileCollision, _shipDestroyed, _dampenHandler, _simulationPeriod, false, _soundProvider);
					
					player.setShipModels(_playerShipModels, _playerShipRingModels, _playerShipDefs);
					
					if(_gameEventListener != null)
						player.setGameEventListener(_gameEventListener);
					
					player.restoreStateJSON(player2);
					players.add(player);
					
					if(player.getID() == activePlayerID)
						activePlayer = player;
				}
			}
			else
			{
				for(int i=0; i<_multiplayers.length(); i++)
				{
					// IDs in the multiplayer list that are not in the saved state are skipped, not
					// treated as errors.
					if(!players2.has(_multiplayers.getJSONObject(i).getString("id")))
						continue;
					
					JSONObject player2 = players2.getJSONObject(_multiplayers.getJSONObject(i).getString("id"));
					
					GamePlayer player = new GamePlayer(player2.getInt("id"), this, _context, _defaultShipModel, _defaultShipRingModel, _damperSprite, _thrustSprite, _preLoadedTextures.get(R.drawable.debris_cloud2), _preLoadedTextures.get(R.drawable.laser), _preLoadedTextures.get(R.drawable.hull_shield), _projectileCollision, _shipDestroyed, _dampenHandler, _simulationPeriod, false,_soundProvider);
					
					player.setShipModels(_playerShipModels, _playerShipRingModels, _playerShipDefs);
					
					if(_gameEventListener != null)
						player.setGameEventListener(_gameEventListener);
					
					player.restoreStateJSON(player2);
					players.add(player);
					
					if(player.getID() == activePlayerID)
						activePlayer = player;
				}
			}
			
			// Power-ups and mines are rebuilt before weapons because every projectile constructor
			// below receives these lists.
			if(powerUps == null)
			{
				powerUps = new ArrayList<PowerUp>();
			}
			else
				powerUps.clear();
			
			if(state.has("powerUps"))
			{
				JSONObject powerUps1 = state.getJSONObject("powerUps");
				JSONArray names = powerUps1.names();
				
				for(int i=0; i<names.length(); i++)
				{
					JSONObject powerUp = powerUps1.getJSONObject(names.getString(i));
					// The icon texture is chosen from the power-up type read out of its own saved
					// JSON, and the face and ring textures are shared by all power-ups.
					PowerUp loadedPowerUp = new PowerUp(powerUp, _levelDef, _preLoadedTextures.get(PowerUp.getIconResource(PowerUp.getTypeFromState(powerUp))), _preLoadedTextures.get(R.drawable.powerup_face), _preLoadedTextures.get(R.drawable.powerup_ring));
					
					powerUps.add(loadedPowerUp);
				}
			}
			
			if(state.has("nextPowerUp"))
			{
				_nextPowerUp = (float) state.getDouble("nextPowerUp");
				_lastPowerUp = (float) state.getDouble("lastPowerUp");
			}
			
			if(mines == null)
			{
				mines = new ArrayList<Mine>();
			}
			else
				mines.clear();
			
			if(state.has("mines"))
			{
				JSONObject mines1 = state.getJSONObject("mines");
				JSONArray names = mines1.names();
				
				for(int i=0; i<names.length(); i++)
				{
					JSONObject mine1 = mines1.getJSONObject(names.getString(i));
					// Every mine shares the one mine model built in loadSprites and the
					// mine-exploded listener from the full constructor.
					Mine mine = new Mine(_mineModel, this._mineExplodedListener, mine1, _soundProvider);
					
					mines.add(mine);
				}
			}
			
			// weapons
			if(state.has("weapons"))
			{
				JSONObject weapons = state.getJSONObject("weapons");
				
				JSONArray names = weapons.names();
				
				//if restoring the turn, set the weapon objects listeners
				ProjectileCollisionListener projectileCollison = null;
				WeaponExpiredListener projectileExpired = null;
				WeaponCollisionListener laserCollision = null;
				if(_partialTurnRestore)
				{
					projectileCollison = _projectileCollision;
					projectileExpired = _projectileExpired;
					laserCollision = _laserCollision;
				}
				
				for(int i=0; i<names.length(); i++)
				{
					JSONObject weaponObj = weapons.getJSONObject(names.getString(i));
					String className = weaponObj.getString("class");
					// Only the text between the first and second colon of the saved constructor
					// record is passed to fromConstructorRecord. A record with no colon throws
					// ArrayIndexOutOfBoundsException, which the JSONException handler below does
					// not catch.
					String constructorRecord = weaponObj.getString("constructor").split(":")[1];
					IWeapon weapon = null;
					
					// Each weapon is built with placeholder zeros and empty vectors, then takes
					// its real values from the constructor record and finally from
					// restoreStateJSON.
					if(className.equals("Torpedo"))
					{
						weapon = new Torpedo(0, 0, new Vector3D(), new Vector3D(), bodies, powerUps, mines, targets, null, 0f, 0f, projectileCollison, projectileExpired, _torpedoSprite, _torpedoFlare);
						
						((Torpedo)weapon).fromConstructorRecord(constructorRecord);
						
						if(_partialTurnRestore)
							_gameEventListener.onWeaponSpawned(WeaponType.torpedo);
					}
					else if(className.equals("AreaCharge"))
					{
						weapon = new AreaCharge(0, 0, new Vector3D(), new Vector3D(), bodies, powerUps, mines, targets, null, 0f, 0f, projectileCollison, projectileExpired, _areaChargeSprite, _torpedoFlare);
						
						((AreaCharge)weapon).fromConstructorRecord(constructorRecord);
						
						if(_partialTurnRestore)
							_gameEventListener.onWeaponSpawned(WeaponType.areaCharge);
					}
					else if(className.equals("HomingTorpedo"))
					{
						weapon = new HomingTorpedo(0, 0, new Vector3D(), new Vector3D(), bodies, powerUps, mines, targets, null, new Vector3D(), 0f, 0f, projectileCollison, projectileExpired, _torpedoSprite, _torpedoFlare);
						
						((HomingTorpedo)weapon).fromConstructorRecord(constructorRecord);
						
						if(_partialTurnRestore)
							_gameEventListener.onWeaponSpawned(WeaponType.homingTorpedo);
					}
					else if(className.equals("ClusterBomb"))
					{
						weapon = new ClusterBomb(0, 0, new Vector3D(), new Vector3D(), bodies, powerUps, mines, targets, null, 0f, 0f, projectileCollison, projectileExpired, 0, _clusterSprite);
						
						((ClusterBomb)weapon).fromConstructorRecord(constructorRecord);
						
						if(_partialTurnRestore)
							_gameEventListener.onWeaponSpawned(WeaponType.cluster);
					}
					else if(className.equals("SpreadCannonBall"))
					{
						weapon = new SpreadCannonBall(0, 0, new Vector3D(), new Vector3D(), bodies, powerUps, mines, targets, null, projectileCollison, 0f, 0f, projectileExpired, _cannonSprite, 0f);
						
						((SpreadCannonBall)weapon).fromConstructorRecord(constructorRecord);
						
						if(_partialTurnRestore)
							_gameEventListener.onWeaponSpawned(WeaponType.canon);
					}
					else if(className.equals("Laser"))
					{
						// The laser colour comes from the active player's current ship, so
						// activePlayer must already be restored; the same is true of the drone's
						// ring model below.
						Laser laser = new Laser(0, 0, activePlayer.activeShip.getShipDef().effectsColour, new Vector3D(), new Vector3D(), 0f, laserCollision, projectileExpired, this._mineExplodedListener, _preLoadedTextures.get(R.drawable.laser3), _laserTerminalSprite);
						
						laser.fromConstructorRecord(constructorRecord);
						weapon = laser;

						if(_partialTurnRestore)
						{
							// A laser with negative total damage is reported as a healing laser; a
							// zero or positive total is reported as a normal laser. Replay mode is
							// switched off only on this path.
							if(laser.getTotalDamage() < 0)
							{
								_gameEventListener.onWeaponSpawned(WeaponType.healLaser);
							}
							else
								_gameEventListener.onWeaponSpawned(WeaponType.laser);
							
							laser.setIsReplay(false);
						}
					}
					else if(className.equals("Drone"))
					{
						weapon = new Drone(0, 0, new Vector3D(), new Vector3D(), bodies, powerUps, mines, targets, null, 0f, 0f, projectileCollison, projectileExpired, 0f, 0f, _context, _droneModel, this.activePlayer.activeShip.getShipRingModel(), _thrustSprite, _preLoadedTextures.get(R.drawable.debris_cloud2), null, null, _soundProvider);
						
						((Drone)weapon).fromConstructorRecord(constructorRecord);
						
						if(_partialTurnRestore)
							_gameEventListener.onWeaponSpawned(WeaponType.drone);
					}
					
					// A null weapon, from an unknown class name, skips its state restore but is
					// still added to the list.
					if(weapon != null)
					{
						weapon.restoreStateJSON(weaponObj);
					}
					
					activeWeapons.add(weapon);
				}
			}
			
			// Runs only when every read above succeeded; on a JSONException the handler below is
			// reached instead.
			_effects.resetAll();
			this.theLighting.resetAll();
		}
		catch(JSONException e)
		{
			String stateInfo;
			try
			{
				stateInfo = "state: " + state.toString();
			}
			catch(Exception ex)
			{
				stateInfo = "state.toString() error";
			}
			
			try
			{
				// If the multiplayer list cannot be turned into text, the message is replaced, and
				// the state text gathered above is lost from the log.
				if(_multiplayers != null)
					stateInfo += "\n\n _multiplayers:" + _multiplayers.toString();
			}
			catch(Exception ex)
			{
				stateInfo = "_multiplayers.toString() error";
			}
			
			Provider.logError2(_context.getApplicationContext(), e, stateInfo);
		}
	}

	@Override
	public int getID() {
		return _id;
	}

	/**
	 * Compares the argument with each player's ID, not with ship IDs, and returns that player's
	 * stats, or null when no player matches.
	 */
	public ArrayList<ShipStats> getShipStats(int shipID)
	{
			for(GamePlayer player : players)
			{
				if(player.getID() == shipID)
					return player.getShipStats();
			}
			return null;
	}
}
