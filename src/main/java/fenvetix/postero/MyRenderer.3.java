package fenvetix.postero;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.json.JSONException;
import org.json.JSONObject;
import fenvetix.postero.drawable.Background;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.objdata.DroneVerts;
import fenvetix.postero.drawable.objdata.SphereLQ;
import fenvetix.postero.drawable.objdata.TargetVerts;
import fenvetix.postero.provider.CollisionRecord;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.ExplosionDef;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.Vector3D;

public class MyRenderer  implements GLSurfaceView.Renderer {
	public static enum TouchMode {

		/**
		 * Chilling out on the home screen
		 */
		none,

		/**
		 * Set the fly to position next to the object in the direction of the
		 * fire zone.
		 */
		startTurn,

		/**
		 * The aim mode allows the user to aim his shot by drawing a line with
		 * his finger
		 */
		aim,

		/**
		 * Starting the aiming mode, waiting until the user touches the screen to
		 * display the fire zone around the ship.
		 */
		startAim,

		/**
		 * Starting the drag to move mode, selecting the target.
		 */
		startThrust,

		/**
		 * Drag to move mode
		 */
		thrust,

		/**
		 * Ship motion is currently occurring, there is no UI interaction
		 */
		awaitingResponse,

		/**
		 * After the user has selected a weapon they need to select what
		 * they want to target.
		 */
		secondaryFireWeapon,

		/**
		 * After the user has indicated they want to move then the program
		 * waits for them to pick a target
		 */
		setTarget, 
		
		/**
		 * If the user fires before the simulation has rewound to the time of
		 * the firing, then the fire command is pending.
		 */
		pendingWeapon,

		/**
		 * Alternate view point that gives an overview of the level, only used
		 * when replaying the level
		 */
		replay,

		/**
		 * Displays the ship selection screen
		 */
		selectShip
	}

	private static long _simulationAge  = 0;
	private boolean _blnReplay = false;
	private Context _context;
	private TouchMode touchMode;
	private boolean blnSimPaused;
	private boolean registerRestoreState;
	private boolean _blnRecordingMayStart;
	private float turnTimeShoot;
	private float turnTimeMove;

	private boolean _restoringPartialTurn;
	private OptionsDef _options;

	public static ModelLit4 _shieldModel;

private boolean introMode;
	private SoundProvider c_soundProvider;
	private int _laserLoopSound, _torpedoLoopSound, _droneLoopSound;
	private Background _background;
private boolean _dirty = false;	
	private ModelLit4 _droneModel;
	private ModelLit4 _targetModel;

	private JSONObject _savedState;
     private Game theGame;

	private boolean touchUIUpdatedThisFrame;

	public void lookModeTouchStarted() {
     	gameEventListener.onTouchStarted();
	}

	public void loadStuff() {
		loadSounds();
	}

	private GameEventListener gameEventListener;

     private long _lastSimulationAge;


	/*
     * Record of the whole turn
     */
	private StringBuilder wholeTurnRecord;

	private ArrayList<IRecordable> currentRecordItems;

	private ConcurrentLinkedQueue<IRecordable> recordRemovedItems;

	private ConcurrentLinkedQueue<IRecordable> recordNewItems;

	private ConcurrentLinkedQueue<ExplosionDef> recordNewExplosionItems;

	private ConcurrentLinkedQueue<CollisionRecord> recordNewCollisionItems;

    private ConcurrentLinkedQueue<PowerUp> recordRemovedPowerUpItems;

	private Vector3D recordStarJumpTarget;

	private Handler _frameRendered;


	private int _envMapID;

	private HashMap<Integer, Integer> preLoadedTextures;

	private Level _levelDef;

	private void loadSounds() {
		// Each sound is registered with its resource id as its key, so later play and stop calls
		// use the R.raw id directly.
		c_soundProvider.addSound(R.raw.zap, R.raw.zap);
		c_soundProvider.addSound(R.raw.area_charge_abort, R.raw.area_charge_abort);
		c_soundProvider.addSound(R.raw.area_charge_fire, R.raw.area_charge_fire);
		c_soundProvider.addSound(R.raw.area_charge_hit, R.raw.area_charge_hit);
		c_soundProvider.addSound(R.raw.cannon_abort, R.raw.cannon_abort);
		c_soundProvider.addSound(R.raw.cannon_fire_maybe, R.raw.cannon_fire_maybe);
		c_soundProvider.addSound(R.raw.cannon_hit, R.raw.cannon_hit);
		c_soundProvider.addSound(R.raw.change_ship_activate, R.raw.change_ship_activate);
		c_soundProvider.addSound(R.raw.cloak_activate, R.raw.cloak_activate);
		c_soundProvider.addSound(R.raw.cloak_deactivate, R.raw.cloak_deactivate);
		c_soundProvider.addSound(R.raw.cloaked_mine_laid, R.raw.cloaked_mine_laid);
		c_soundProvider.addSound(R.raw.cluster_fire, R.raw.cluster_fire);
		c_soundProvider.addSound(R.raw.cluster_hit, R.raw.cluster_hit);
		c_soundProvider.addSound(R.raw.cluster_separate, R.raw.cluster_separate);
		c_soundProvider.addSound(R.raw.damper_loop, R.raw.damper_loop);
		c_soundProvider.addSound(R.raw.debris_planet_hit, R.raw.debris_planet_hit);
		c_soundProvider.addSound(R.raw.drone_abort, R.raw.drone_abort);
		c_soundProvider.addSound(R.raw.drone_ambience, R.raw.drone_ambience);
		c_soundProvider.addSound(R.raw.drone_engine_loop, R.raw.drone_engine_loop);
		c_soundProvider.addSound(R.raw.drone_fire, R.raw.drone_fire);
		c_soundProvider.addSound(R.raw.drone_hit, R.raw.drone_hit);
		c_soundProvider.addSound(R.raw.drone_interact_start, R.raw.drone_interact_start);
		c_soundProvider.addSound(R.raw.drone_shoot_maybe, R.raw.drone_shoot_maybe);
		c_soundProvider.addSound(R.raw.fuel_boost_activated, R.raw.fuel_boost_activated);
		c_soundProvider.addSound(R.raw.hack_activated, R.raw.hack_activated);
		c_soundProvider.addSound(R.raw.heal_laser_loop, R.raw.heal_laser_loop);
		c_soundProvider.addSound(R.raw.heal_laser_start, R.raw.heal_laser_start);
		c_soundProvider.addSound(R.raw.heal_laser_stop, R.raw.heal_laser_stop);
		c_soundProvider.addSound(R.raw.homging_torpedo_lock_on, R.raw.homging_torpedo_lock_on);
		c_soundProvider.addSound(R.raw.laser_defence_1, R.raw.laser_defence_1);
		c_soundProvider.addSound(R.raw.laser_defence_2, R.raw.laser_defence_2);
		c_soundProvider.addSound(R.raw.laser_loop, R.raw.laser_loop);
		c_soundProvider.addSound(R.raw.laser_stop, R.raw.laser_stop);
		c_soundProvider.addSound(R.raw.mine_beep, R.raw.mine_beep);

		c_soundProvider.addSound(R.raw.mine_hit, R.raw.mine_hit);
		c_soundProvider.addSound(R.raw.mine_laid, R.raw.mine_laid);
		c_soundProvider.addSound(R.raw.planet_hit_modifier, R.raw.planet_hit_modifier);
		c_soundProvider.addSound(R.raw.powerup_collected, R.raw.powerup_collected);
		c_soundProvider.addSound(R.raw.sensor_plus_activate, R.raw.sensor_plus_activate);
		c_soundProvider.addSound(R.raw.shield_activated, R.raw.shield_activated);
		c_soundProvider.addSound(R.raw.shield_hit, R.raw.shield_hit);
		c_soundProvider.addSound(R.raw.ship_destroyed, R.raw.ship_destroyed);
		c_soundProvider.addSound(R.raw.ship_groan, R.raw.ship_groan);
		c_soundProvider.addSound(R.raw.ship_hit_modifier, R.raw.ship_hit_modifier);
		c_soundProvider.addSound(R.raw.ship_ob, R.raw.ship_ob);
		c_soundProvider.addSound(R.raw.ship_pre_explosion, R.raw.ship_pre_explosion);
		c_soundProvider.addSound(R.raw.ship_ship_hit, R.raw.ship_ship_hit);
		c_soundProvider.addSound(R.raw.star_jump, R.raw.star_jump);
		c_soundProvider.addSound(R.raw.thrust_loop, R.raw.thrust_loop);
		c_soundProvider.addSound(R.raw.thrust_start, R.raw.thrust_start);
		c_soundProvider.addSound(R.raw.thrust_stop, R.raw.thrust_stop);
		c_soundProvider.addSound(R.raw.torped_ambiance, R.raw.torped_ambiance);
		c_soundProvider.addSound(R.raw.torpedo_abort, R.raw.torpedo_abort);
		c_soundProvider.addSound(R.raw.torpedo_fire, R.raw.torpedo_fire);
		c_soundProvider.addSound(R.raw.torpedo_hit, R.raw.torpedo_hit);
		c_soundProvider.addSound(R.raw.weapon_abort_modifier, R.raw.weapon_abort_modifier);
		c_soundProvider.addSound(R.raw.weapon_charge_up, R.raw.weapon_charge_up);
		c_soundProvider.addSound(R.raw.ship_planet_hit, R.raw.ship_planet_hit);
		c_soundProvider.addSound(R.raw.gattling_defence_activated_placeholder, R.raw.gattling_defence_activated_placeholder);
		c_soundProvider.addSound(R.raw.laser_defence_activated_placeholder, R.raw.laser_defence_activated_placeholder);
		c_soundProvider.addSound(R.raw.hull_boost_activated_placeholder, R.raw.hull_boost_activated_placeholder);
		c_soundProvider.addSound(R.raw.target_destroyed_placeholder, R.raw.target_destroyed_placeholder);
	}

	public void stopAllSounds() {
		c_soundProvider.stopSound(_torpedoLoopSound);
		c_soundProvider.stopSound(_droneLoopSound);
		c_soundProvider.stopSound(_laserLoopSound);

		// The list size is read once before the loop. If an item is removed while the loop runs,
		// get can throw, and that error is logged and skipped.
		if (theGame.activeWeapons.size() > 0) {
			int size = theGame.activeWeapons.size();
			for (int i = 0; i < size; i++) {
				try {
					IWeapon iW = null;
					iW = theGame.activeWeapons.get(i);
					if (iW instanceof Drone) {
						((Drone)iW).stopSound();
					} else if (iW instanceof Ship){
						((Ship)iW).stopSound();
					}
				} catch (java.lang.Exception e) {
					Log.e("stopAllSounds", e.toString());
					continue;
				}
			}
		}
	}

	public void onDrawFrame(GL10 gl) {

		touchUIUpdatedThisFrame = false;

		// Restoring runs on the GL thread at the start of a frame and only once _savedState is
		// non-null. The flag is cleared before parsing, so a JSON failure does not make the
		// restore retry every frame.
		if (registerRestoreState) {

			if (_savedState != null) {
				registerRestoreState = false;
				try {
					// Restoring sets the previous age to one less than the saved age, so the two
					// never match right after a restore; a saved age of 100 gives 99.
					_lastSimulationAge = ((_simulationAge = _savedState.getLong("simulationAge")) - 1);
					// In replay the touch mode is left as it is and not taken from the saved
					// state.
					if (_blnReplay) {
					} else {
						touchMode = TouchMode.valueOf(_savedState.getString("touchMode"));
					}
					turnTimeMove =  (float) _savedState.getDouble("turnTimeMove");
					turnTimeShoot = (float) _savedState.getDouble("turnTimeShoot");
					// Replays and partial-turn restores always start paused, whatever pause flag
					// the saved state holds.
					if ((_blnReplay || _restoringPartialTurn)) {
						// simulation must not run
						blnSimPaused = true;
					} else {
						blnSimPaused = _savedState.getBoolean("blnSimPaused");
					}
					theGame.touchUI.setAimReplayEnded();
				} catch (JSONException ex) {
					String jsonString = "_savedState.toString() error";
					
					try {
						jsonString = "_savedState: "+_savedState.toString();
					} catch (Exception e) {
					}
					Provider.logError2(_context.getApplicationContext(), ex, jsonString);
				}

				// ensure the old collision records are cleared
				currentRecordItems.clear();
				recordRemovedItems.clear();
				recordNewItems.clear();
				recordNewExplosionItems.clear();
				recordNewCollisionItems.clear();
				recordRemovedPowerUpItems.clear();
                recordRemovedPowerUpItems.clear();
				recordStarJumpTarget = null;

				// This must come after the saved fields are read and the buffers are cleared,
				// because the rebuild starts from the restored age and mode.
				buildGameFromState();

				_blnRecordingMayStart = true;

				// A partial-turn restore keeps the existing whole-turn record and appends to it; a
				// full restore starts the record afresh.
				if (_restoringPartialTurn == false) {
					wholeTurnRecord = new StringBuilder();
				}
				Log.d("onDrawFrame", "state restored");

				// The status is checked straight away, so a restored state that has already ended
				// is handled before the first update.
				checkGameStatus(true);
			}
		}

		update();
	
		// Drawing happens only on frames where _dirty was set, so an unchanged frame skips the
		// draw call and the flag is reset before drawing.
		if (_dirty) {
			_dirty = false;
			draw();
		} 

		// The handler is told after every frame, whether or not anything was drawn.
		if (_frameRendered != null) {
			_frameRendered.sendEmptyMessage(0);
		}
	
	}

	/**
	 * This runs on the GL thread whenever the surface is created again, so every GL object,
	 * texture and model is rebuilt here.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {


		// Set the background clear color to black.
		GLES20.glClearColor(.0f, .0f, .0f, 1.0f);

		// Blend using the source alpha.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Enable culling
		GLES20.glEnable(GLES20.GL_CULL_FACE);

		// Enable depth testing
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// A depth function of less-or-equal lets a fragment drawn at the same depth as an earlier
		// pass still pass the test.
		GLES20.glClearDepthf(1.0f);
		GLES20.glDepthFunc( GLES20.GL_LEQUAL );
		GLES20.glDepthMask( true );
		GLES20.glLineWidth(2);


		// The map is kept across surface recreations, and each put replaces the old texture id
		// stored for that resource.
		if (preLoadedTextures == null) {
			preLoadedTextures = new HashMap<Integer, Integer>();
		}

		// Each texture is loaded at the detail level chosen in the options. These ids must be
		// loaded before the models below look them up.
		preLoadedTextures.put(R.drawable.explosion, TextureUtils.loadTexture2(_context, R.drawable.explosion, _options.textureDetail));
		preLoadedTextures.put(R.drawable.explosion2, TextureUtils.loadTexture2(_context, R.drawable.explosion2, _options.textureDetail));
		preLoadedTextures.put(R.drawable.shock_wave, TextureUtils.loadTexture2(_context, R.drawable.shock_wave, _options.textureDetail));
		preLoadedTextures.put(R.drawable.debris_cloud2, TextureUtils.loadTexture2(_context, R.drawable.debris_cloud2, _options.textureDetail));
		preLoadedTextures.put(R.drawable.metal, TextureUtils.loadTexture2(_context, R.drawable.metal, _options.textureDetail));
		preLoadedTextures.put(R.drawable.metal_panel, TextureUtils.loadTexture2(_context, R.drawable.metal_panel, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_hp_1, TextureUtils.loadTexture2(_context, R.drawable.icon_hp_1, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_hp_2, TextureUtils.loadTexture2(_context, R.drawable.icon_hp_2, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_hp_3, TextureUtils.loadTexture2(_context, R.drawable.icon_hp_3, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_torpedo, TextureUtils.loadTexture2(_context, R.drawable.icon_inventory_torpedo, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_homing_torpedo, TextureUtils.loadTexture2(_context, R.drawable.icon_inventory_homing_torpedo, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_laser, TextureUtils.loadTexture2(_context, R.drawable.icon_inventory_laser, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_change_ship, TextureUtils.loadTexture2(_context, R.drawable.icon_inventory_change_ship, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_advanced_sensor, TextureUtils.loadTexture2(_context, R.drawable.icon_inventory_advanced_sensor, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_cluster, TextureUtils.loadTexture2(_context, R.drawable.icon_inventory_cluster, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_unknown, TextureUtils.loadTexture2(_context, R.drawable.icon_inventory_unknown, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_cannon, TextureUtils.loadTexture2(_context, R.drawable.icon_inventory_cannon, _options.textureDetail));
		preLoadedTextures.put(R.drawable.credit_texture, TextureUtils.loadTexture2(_context, R.drawable.credit_texture, _options.textureDetail));
		preLoadedTextures.put(R.drawable.cannon, TextureUtils.loadTexture2(_context, R.drawable.cannon, _options.textureDetail));
		preLoadedTextures.put(R.drawable.laser, TextureUtils.loadTexture2(_context, R.drawable.laser, _options.textureDetail));
		preLoadedTextures.put(R.drawable.laser3, TextureUtils.loadTexture2(_context, R.drawable.laser3, _options.textureDetail));
		preLoadedTextures.put(R.drawable.laser_terminal2, TextureUtils.loadTexture2(_context, R.drawable.laser_terminal2, _options.textureDetail));
		preLoadedTextures.put(R.drawable.tutorial_target_texture, TextureUtils.loadTexture2(_context, R.drawable.tutorial_target_texture, _options.textureDetail));
		preLoadedTextures.put(R.drawable.hull_shield, TextureUtils.loadTexture2(_context, R.drawable.hull_shield, _options.textureDetail));
		preLoadedTextures.put(R.drawable.powerup_face, TextureUtils.loadTexture2(_context, R.drawable.powerup_face, _options.textureDetail));
		preLoadedTextures.put(R.drawable.powerup_ring, TextureUtils.loadTexture2(_context, R.drawable.powerup_ring, _options.textureDetail));
		preLoadedTextures.put(R.drawable.shield_texture, TextureUtils.loadTexture2(_context, R.drawable.shield_texture, _options.textureDetail));
		preLoadedTextures.put(R.drawable.explosion_ship_outer, TextureUtils.loadTexture2(_context, R.drawable.explosion_ship_outer, _options.textureDetail));

		// The glow map texture is never loaded into the map above, so this lookup returns null and
		// the model gets no glow texture.
		_droneModel = new ModelLit4(
				DroneVerts.droneVerts,
				DroneVerts.droneNormals, null,
				DroneVerts.droneTexCoords,
				DroneVerts.drone_glowTexCoords, 
				preLoadedTextures.get(R.drawable.metal_panel), 
				preLoadedTextures.get(R.drawable.drone_glowmap), 
				null, null, null,
				new float[]{0, 1, 0.4f, 1},
				0.43f,
				_options.enableLighting);

		_targetModel = new ModelLit4(
				TargetVerts.targetVerts,
				TargetVerts.targetNormals, null,
				TargetVerts.targetTexCoords,
				TargetVerts.targetTexCoords.clone(),
				preLoadedTextures.get(R.drawable.metal),
				preLoadedTextures.get(R.drawable.tutorial_target_texture),
				null, null, null, new float[]{1, 1, 1, 1}, 1,
				_options.enableLighting);
		
		// The shield model is static, so every instance shares whichever model the last surface
		// creation built.
		_shieldModel = new ModelLit4(
				SphereLQ.sphereLQVerts,
				SphereLQ.sphereLQNormals, null,
				SphereLQ.sphereLQTexCoords,
				null,
				preLoadedTextures.get(R.drawable.shield_texture),				
				null, null,
				null, null, new float[]{1, 1, 1, 0.5f}, 1,
				false); // lighting always off for the shield

		this.introMode = true;

		// A new surface always starts in intro mode with no touch mode and zero turn times; a
		// restore replaces these later.
		touchMode = TouchMode.none;
		turnTimeMove = 0.0f;
		turnTimeShoot = 0.0f;

		int backgroundID = 0;
		// A background of -1 means one is chosen at random. Math.random() is below 1, so r_bg
		// stays in [0, 13) and each of backgrounds 1 to 13 has equal odds. For example, 12.7 gives
		// background13, and the last else is never reached.
		if (_levelDef.background == -1) {
			// pick one of the backgrounds at random
			float r_bg = (float) (Math.random() * 13);

			if (r_bg < 1) {
				backgroundID = R.drawable.background1;
			} else if (r_bg < 2) {
				backgroundID = R.drawable.background2;
			} else if (r_bg < 3) {
				backgroundID = R.drawable.background3;
			} else if (r_bg < 4) {
				backgroundID = R.drawable.background4;
			} else if (r_bg < 5) {
				backgroundID = R.drawable.background5;
			} else if (r_bg < 6) {
				backgroundID = R.drawable.background6;
			} else if (r_bg < 7) {
				backgroundID = R.drawable.background7;
			} else if (r_bg < 8) {
				backgroundID = R.drawable.background8;
			} else if (r_bg < 9) {
				backgroundID = R.drawable.background9;
			} else if (r_bg < 10) {
				backgroundID = R.drawable.background10;
			} else if (r_bg < 11) {
				backgroundID = R.drawable.background11;
			} else if (r_bg < 12) {
				backgroundID = R.drawable.background12;
			} else if (r_bg < 13) {
				backgroundID = R.drawable.background13;
			} else {
				backgroundID = R.drawable.background14;
			}
		} else {
			// specific background defined by the level definition:
			backgroundID = _levelDef.background;
		}

		// A background id of 0 leaves _background unset, so any background built on an earlier
		// surface stays in place.
		if (backgroundID != 0) {
			_background = new Background(_context, _levelDef.maxX, _levelDef.maxY, backgroundID, _options);
		}

		// Every background is paired with a sphere map of the same number. Any id not listed, 0
		// included, falls back to the plain map.
		switch (backgroundID) {
		case R.drawable.background1:
			_envMapID = R.drawable.sphere_map1;
			break;
		case R.drawable.background2:
			_envMapID = R.drawable.sphere_map2;
			break;
		case R.drawable.background3:
			_envMapID = R.drawable.sphere_map3;
			break;
		case R.drawable.background4:
			_envMapID = R.drawable.sphere_map4;
			break;
		case R.drawable.background5:
			_envMapID = R.drawable.sphere_map5;
			break;
		case R.drawable.background6:
			_envMapID = R.drawable.sphere_map6;
			break;
		case R.drawable.background7:
			_envMapID = R.drawable.sphere_map7;
			break;
		case R.drawable.background8:
			_envMapID = R.drawable.sphere_map8;
			break;
		case R.drawable.background9:
			_envMapID = R.drawable.sphere_map9;
			break;
		case R.drawable.background10:
			_envMapID = R.drawable.sphere_map10;
			break;
		case R.drawable.background11:
			_envMapID = R.drawable.sphere_map11;
			break;
		case R.drawable.background12:
			_envMapID = R.drawable.sphere_map12;
			break;
		case R.drawable.background13:
			_envMapID = R.drawable.sphere_map13;
			break;
		case R.drawable.background14:
			_envMapID = R.drawable.sphere_map14;
			break;
		case R.drawable.background_home:
			_envMapID = R.drawable.sphere_map_home;
			break;
		case R.drawable.background_plain:
			_envMapID = R.drawable.sphere_map_plain;
			break;
		default:
			_envMapID = R.drawable.sphere_map_plain;
		}

		// Building happens in two phases with the entities built in between, so the start step
		// must come before buildEntites and the finish step after it.
		if (_savedState != null) {
			startBuildGameFromState();
		} else {
			startBuildNewGame();
		}

		buildEntites();
		
		if (_savedState != null) {
			buildGameFromState();
			// The saved state is dropped once the game is built from it, so onDrawFrame does not
			// build it a second time unless a new state is registered.
			_savedState = null;
		} else {
			buildNewGame();
		}
		
        gameEventListener.onGameInitialised();
	}

}
