package fenvetix.postero;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.DefenceType;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.MineExplodedListener;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.SpreadCannon;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponCollisionListener;
import fenvetix.postero.provider.WeaponExpiredListener;
import fenvetix.postero.provider.WeaponType;

public class MyRenderer implements GLSurfaceView.Renderer {
    public enum TouchMode { none, startTurn, aim, startAim, startThrust, thrust, awaitingResponse, secondaryFireWeapon, setTarget, pendingWeapon, replay, selectShip }

    private class AddWeapon {
        IWeapon weapon;
        String source;
        public AddWeapon(IWeapon weapon, String source) {
            this.weapon = weapon;
            this.source = source;
        }
    }	

    private Level _levelDef;
    private JSONArray _multiplayers;

    private Game theGame;

    private TouchMode touchMode;
	private PointF touchPoint, lastTouchPoint;
    private Vector3D _target;
    private Ship _targetShip;
    private HashMap<Integer, Integer> preLoadedTextures;
    private boolean blnAdvancedSensor;

    private SpreadCannon _spreadCannon;
    private boolean _blnNewFireEffect;
    private boolean _blnEnableRecording, _blnRecording;
    private ArrayList<Integer> recordCloakShipIDs, recordUncloakShipIDs;
    private Vector3D recordStarJumpTarget;
    private StringBuilder wholeTurnRecord;
    private AimData _aimData;

    private GameEventListener gameEventListener;

    private Sprite _torpedoFlare, _clusterSprite, _areaChargeSprite, _cannonSprite, _laserTerminalSprite, _thrustSprite;
    private Sprite _torpedoSprite;
    private ModelLit4 _droneModel;

    private Context _context;
    private boolean blnSavedShot;

    private WeaponType _lastActivatedSpecial;

    private float _shotSpread;
    private boolean _blnShipChanged;
    private boolean blnSimPaused;

    private Ship initShip;

    private ConcurrentLinkedQueue<AddWeapon> addWeapons;
    ReentrantReadWriteLock weaponsThreadLock;

	private int _laserLoopSound, _droneLoopSound;

    private SoundProvider c_soundProvider;

    private boolean wasFirstTouch;

    private Handler starJumpActivated;

    private Runnable addWeaponsFunc;

    private WeaponExpiredListener weaponExpired;

    private boolean blnEndingShot;

    private ProjectileCollisionListener projectileCollision;

    private WeaponCollisionListener nonProjectileWeaponCollision;

    private MineExplodedListener mineExploded;

    // Fires the active player's selected weapon or activates the selected special
    public void fire(){
    	// Recording starts only on the first turn-ending weapon fired while recording is enabled;
    	// later fires in the same turn keep appending to the same record builder.
    	if (Inventory.EndsTurn(theGame.activePlayer.selectedWeaponType) && _blnEnableRecording && !_blnRecording) {
    		_blnRecording = true;
			Log.d("fire()", "STARTED RECORDING");

			if (wholeTurnRecord == null) wholeTurnRecord = new StringBuilder();
    	}
    	
		boolean blnShouldLogStat = false;
		
		if (touchMode == TouchMode.aim) {
            blnSavedShot = false;

            touchMode = TouchMode.none;

            // With no drag since the aim began, the initial touch point is used as the final aim
            // point, so saveShot and the direction below never see a null point.
            if (lastTouchPoint == null) lastTouchPoint = touchPoint;

            theGame.activePlayer.activeShip.saveShot(lastTouchPoint);

            Vector3D direction = new Vector3D(lastTouchPoint.x, lastTouchPoint.y, 0).minus(theGame.activePlayer.activeShip.position); 

            Vector3D start = theGame.activePlayer.activeShip.position.clone();
            // Offsets the start point just past the ship's hit radius along the aim direction so
            // the shot doesn't collide with its own ship on spawn. The tiny 0.000001f pushes it
            // strictly outside the radius. Dividing by the modulus normalises direction first,
            // e.g. a direction of length 4 and hit radius 0.5 moves the start about 0.5 units out;
            // a touch exactly on the ship centre gives a zero modulus and a non-finite start.
            start.add(direction.multiply((theGame.activePlayer.activeShip.getHitRadius() + 0.000001f) / Math.abs(direction.modulus())));

            if (theGame.activePlayer.selectedWeaponType == WeaponType.areaCharge){
                // Projectile speed is half the drag vector, so a drag of 2 units from the ship
                // launches at 1 unit per step in that direction.
                direction.multiply(0.5f);

                AreaCharge ac;

                // Area charges take their damage from the torpedo entry in the inventory, scaled
                // by the ship's fire power.
                ac = new AreaCharge(Provider.getNewID(), getActivePlayerID(), start, direction, theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, theGame.asteroidField, Inventory.getDamage(WeaponType.torpedo) * theGame.activePlayer.activeShip.getShipDef().firePower, getTorpedoLifespan(), projectileCollision, weaponExpired, _areaChargeSprite, _torpedoFlare);

                fireWeapon(ac);
                blnShouldLogStat = true;
            }
            else if (theGame.activePlayer.selectedWeaponType == WeaponType.torpedo){
                direction.multiply(0.5f);

                fireWeapon(new Torpedo(Provider.getNewID(), getActivePlayerID(), start, direction, theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, theGame.asteroidField, Inventory.getDamage(WeaponType.torpedo) * theGame.activePlayer.activeShip.getShipDef().firePower, getTorpedoLifespan(), projectileCollision, weaponExpired, _torpedoSprite, _torpedoFlare));

                blnShouldLogStat = true;
            }
            else if (theGame.activePlayer.selectedWeaponType == WeaponType.homingTorpedo){
                direction.multiply(0.5f);

                fireWeapon(new HomingTorpedo(Provider.getNewID(), getActivePlayerID(), start, direction, theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, theGame.asteroidField, _target, Inventory.getDamage(WeaponType.homingTorpedo) * theGame.activePlayer.activeShip.getShipDef().firePower, getTorpedoLifespan(), projectileCollision, weaponExpired, _torpedoSprite, _torpedoFlare));

                blnShouldLogStat = true;
            }
            else if (theGame.activePlayer.selectedWeaponType == WeaponType.laser || theGame.activePlayer.selectedWeaponType == WeaponType.healLaser){
                float healPower = 1f;
             	// A negative multiplier turns the laser's damage into healing while reusing the
             	// laser damage value.
             	if (theGame.activePlayer.selectedWeaponType == WeaponType.healLaser) healPower = -1f;
             	       	
            	Laser l = new Laser(Provider.getNewID(), getActivePlayerID(), theGame.activePlayer.activeShip.getShipDef().effectsColour, start, direction, Inventory.getDamage(WeaponType.laser) * theGame.activePlayer.activeShip.getShipDef().firePower * healPower, nonProjectileWeaponCollision, weaponExpired, mineExploded, preLoadedTextures.get(R.drawable.laser3), _laserTerminalSprite);

                theGame.theLighting.addPointLight(l, l.getTerminal(), theGame.activePlayer.activeShip.getShipDef().effectsColour, theGame.activePlayer.activeShip.getShipDef().effectsColour, new float[]{ 1, 1, 1, 1}, 1);
                // Lasers go straight into the active weapons list under the write lock, because
                // other threads read that list; recording and the laser spray are added under the
                // same lock so they stay consistent with the list.
                weaponsThreadLock.writeLock().lock();

                try {
                    theGame.activeWeapons.add(l);
                    if (_blnEnableRecording) RecordItemAdded(l);
                    addLaserSpray(l);
                } finally { weaponsThreadLock.writeLock().unlock();}

                if (theGame.activePlayer.selectedWeaponType == WeaponType.laser){
                    blnShouldLogStat = true;
                    _laserLoopSound = c_soundProvider.playLoopedSound(R.raw.laser_loop);
                }
                else _laserLoopSound = c_soundProvider.playLoopedSound(R.raw.heal_laser_loop);
            }
            else if (theGame.activePlayer.selectedWeaponType == WeaponType.cluster){
                direction.multiply(0.5f);

                // Cluster bombs and drones are queued rather than added here, and a background
                // thread runs addWeaponsFunc to move them into play. The mode switches to
                // secondaryFireWeapon so a later touch can trigger the weapon's second stage.
                ClusterBomb cb = new ClusterBomb(Provider.getNewID(), getActivePlayerID(), start, direction, theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, theGame.asteroidField, Inventory.getDamage(WeaponType.cluster) * theGame.activePlayer.activeShip.getShipDef().firePower, getTorpedoLifespan(), projectileCollision, weaponExpired, 0, _clusterSprite);

                addWeapons.add(new AddWeapon(cb, "fire"));

                touchMode = TouchMode.secondaryFireWeapon;
                Thread t = new Thread(addWeaponsFunc);
                t.start();

                blnShouldLogStat = true;
                c_soundProvider.playSound(R.raw.cluster_fire);
            }
            else if (theGame.activePlayer.selectedWeaponType == WeaponType.canon){
                direction.multiply(0.5f);

                // The spread cannon is only stored here, not added to the active weapons; it is
                // built from the current shot spread and a 90 value passed alongside it.
                _spreadCannon = new SpreadCannon(getActivePlayerID(), _shotSpread, 90f, direction, start, getActivePlayer().activeShip.getPosition(), getActivePlayer().activeShip.getHitRadius(), theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, projectileCollision, Inventory.getDamage(WeaponType.canon) * theGame.activePlayer.activeShip.getShipDef().firePower, weaponExpired, _cannonSprite, getTorpedoLifespan());

                touchMode = TouchMode.none;
                blnShouldLogStat = true;
            }
            else if (theGame.activePlayer.selectedWeaponType == WeaponType.drone){
                direction.multiply(0.5f);

                // Drones have no target at launch and use their own lifespan rather than the
                // torpedo lifespan. The looped ambience sound id is kept so it can be stopped
                // later.
                Drone dr = new Drone(Provider.getNewID(), getActivePlayerID(), start, direction, theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, null, Inventory.getDamage(WeaponType.drone) * theGame.activePlayer.activeShip.getShipDef().firePower, getDroneLifespan(), projectileCollision, weaponExpired, 0.12f, theGame.activePlayer.activeShip.getHitRadius(), _context, _droneModel, theGame.activePlayer.activeShip.getShipRingModel(), _thrustSprite, preLoadedTextures.get(R.drawable.debris_cloud2), theGame.activePlayer.activeShip.getShipDef().glowColour, theGame.activePlayer.activeShip.getColour(), c_soundProvider);

                addWeapons.add(new AddWeapon(dr, "fire"));

                touchMode = TouchMode.secondaryFireWeapon;
                blnShouldLogStat = true;
                c_soundProvider.playSound(R.raw.drone_fire);
                _droneLoopSound = c_soundProvider.playLoopedSound(R.raw.drone_ambience);
                Thread t = new Thread(addWeaponsFunc);
                t.start();
            }

            // After a shot, an active advanced sensor is returned to the game mode's default laser
            // length and sensor range, and the one-shot flag is cleared.
            if (blnAdvancedSensor) {
            	switch (_levelDef._gameMode)
            	{
            		case pro:
            		  theGame.touchUI.setLaserTargetLengthFactor(0.5f);
            		  theGame.touchUI.setSensorRange(2f);
            		  break;
            		case carnage:
            		  theGame.touchUI.setLaserTargetLengthFactor(1f);
            		  theGame.touchUI.setSensorRange(6f);
            		  break;
            		default:
            		  theGame.touchUI.setLaserTargetLengthFactor(1f);
        		      theGame.touchUI.setSensorRange(4.5f);
        		      break;
            	}            		
          		
                theGame.touchUI.resetSensorRange();
                blnAdvancedSensor = false;
            }
		}
		
		// Re-selecting the current ship keeps the item in the inventory
		boolean blnKeepItem = false;

        if (theGame.activePlayer.selectedWeaponType == WeaponType.changeShip){
            touchMode = TouchMode.startTurn;
            // Choosing the ship already active at the start of the turn costs nothing: the item is
            // kept and no XP or sound is given. Switching to another ship refuels it and drops its
            // cloak.
            if (initShip.equals(theGame.activePlayer.activeShip)) blnKeepItem = true;
            else{
                theGame.activePlayer.activeShip.resetFuel();
                if (theGame.activePlayer.activeShip.getCloaked()) {
                    theGame.activePlayer.activeShip.unCloak();
                    // Uncloaks are recorded by ship id so a replay can reproduce them.
                    recordUncloakShipIDs.add((int)theGame.activePlayer.activeShip.getID());
                }

                logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
                _blnShipChanged = true;

                c_soundProvider.playSound(R.raw.change_ship_activate);
            }
        }
        
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.advancedSensor){
        	touchMode = TouchMode.startTurn;
        	// The sensor only activates once per turn; selecting it again while active does
        	// nothing but still uses the item below. Its range normally follows the torpedo
        	// lifespan, with a fixed 7 for level 1001.
        	if (!blnAdvancedSensor) {
                theGame.touchUI.setSensorRange(getTorpedoLifespan());
                if (_levelDef.ID == 1001) theGame.touchUI.setSensorRange(7f);

                logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
                blnAdvancedSensor = true;

                c_soundProvider.playSound(R.raw.sensor_plus_activate);
                _lastActivatedSpecial = WeaponType.advancedSensor;
            }
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.cloak){
            touchMode = TouchMode.startTurn;
        	theGame.activePlayer.activeShip.cloak();
            logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
            recordCloakShipIDs.add((int)theGame.activePlayer.activeShip.getID());
            _lastActivatedSpecial = WeaponType.cloak;

            c_soundProvider.playSound(R.raw.cloak_activate);
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.starJump){
        	_blnNewFireEffect = true;
            // Star jump waits in pendingWeapon until the charge-up effect finishes and signals
            // starJumpActivated. The second effect is pointed at the target, and the target is
            // stored so the recording can replay the jump.
            touchMode = TouchMode.pendingWeapon;
            theGame._effects.startEffect(theGame.activePlayer.activeShip, null, theGame.activePlayer.activeShip.getPosition().clone(), 10, 1.8f, starJumpActivated, getActiveShipDef().effectsColour);
            
          
            theGame._effects.startEffect(theGame.activePlayer.activeShip, _target.minus(theGame.activePlayer.activeShip.position), theGame.activePlayer.activeShip.getPosition().clone(), 10, 1.8f, null, getActiveShipDef().effectsColour);

            recordStarJumpTarget = _target.clone();

            c_soundProvider.playSound(R.raw.weapon_charge_up);
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMine){
            // A single cloaked mine takes the full mine field damage, unlike a field where each of
            // 8 mines takes an eighth. Its splash radius is 1 plus the ship's splash boost
            // percent.
            Mine m = new Mine(theGame.activePlayer.activeShip.getPlayerID(), theGame.activePlayer.activeShip.getShipDef().playerShipID, _target.clone(), mineExploded, theGame.getMineModel(), 0.1f, 0f, 1f + 1f * getActivePlayer().activeShip.getSplashRadiusBoostPercent(), Inventory.getDamage(WeaponType.mineField) * theGame.activePlayer.activeShip.getShipDef().firePower, true, c_soundProvider);

            if (theGame.mines == null) theGame.mines = new ArrayList<Mine>();
            theGame.mines.add(m);
            RecordItemAdded(m);
            c_soundProvider.playSound(R.raw.cloaked_mine_laid);

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    touchPoint = null;
                    lastTouchPoint = null;
                    if (blnAdvancedSensor) {
                        theGame.touchUI.resetSensorRange();
                    }
                    // Ends the shot once the mines have had time to spawn
                    if (!blnEndingShot) {
                        blnEndingShot = true;
                        try {
                            Thread.sleep((int)(Mine.getMaxSpawnTime() * 1000f));
                        } catch (InterruptedException e) {
                            Provider.logError2(_context.getApplicationContext(), e, "");
                        }

                        theGame.theCamera.resetLook();
                        touchMode = TouchMode.awaitingResponse;

                        if (_blnEnableRecording && _aimData != null) RecordItemRemoved(_aimData);
                        gameEventListener.onShotOver(theGame.activePlayer);
                        wasFirstTouch = true;
                        blnSimPaused = true;
                        blnEndingShot = false;
                    }
                }});

            t.start();

            theGame.touchUI.setTarget(null, false);
            
            blnShouldLogStat = true;
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.mineField || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField){

            // Places 8 mines at evenly spaced angles of 45 degrees around the target, each at a
            // random distance in [0, 1). For example g = 2 puts a mine straight above the target
            // at up to 1 unit away. Damage is split so the whole field deals the same total as one
            // mine.
            for (int g = 0; g < 8; g++){
                float rad = (float)(Math.random() * 1.0);
                Vector3D targ = _target.clone();

                targ.x = (float)(targ.x + rad * Math.cos((float)(g * 2 * Math.PI / 8)));
                targ.y = (float)(targ.y + rad * Math.sin((float)(g * 2 * Math.PI / 8)));

                Mine m = new Mine(theGame.activePlayer.activeShip.getPlayerID(), theGame.activePlayer.activeShip.getShipDef().playerShipID, targ, mineExploded, theGame.getMineModel(), 0.1f, 0f, 1f + 1f * getActivePlayer().activeShip.getSplashRadiusBoostPercent(), Inventory.getDamage(WeaponType.mineField)/8f * theGame.activePlayer.activeShip.getShipDef().firePower, theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField, c_soundProvider);

                if (theGame.mines == null) theGame.mines = new ArrayList<Mine>();
                theGame.mines.add(m);
                RecordItemAdded(m);

                // Plays the laid sound three times per mine, 24 plays per field.
                if (theGame.activePlayer.selectedWeaponType == WeaponType.mineField){
                	c_soundProvider.playSound(R.raw.mine_laid);
                	c_soundProvider.playSound(R.raw.mine_laid);
                	c_soundProvider.playSound(R.raw.mine_laid);
                }
                else if (theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField){
                	c_soundProvider.playSound(R.raw.cloaked_mine_laid);
                	c_soundProvider.playSound(R.raw.cloaked_mine_laid);
                	c_soundProvider.playSound(R.raw.cloaked_mine_laid);
                }
            }

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    touchPoint = null;
                    lastTouchPoint = null;
                    if (blnAdvancedSensor) {
                        theGame.touchUI.resetSensorRange();
                    }
                    // Ends the shot once the mines have had time to spawn
                    if (!blnEndingShot) {
                        blnEndingShot = true;
                        try {
                            Thread.sleep((int)(Mine.getMaxSpawnTime() * 1000f));
                        } catch (InterruptedException e) {
                            Provider.logError2(_context.getApplicationContext(), e, "");
                        }

                        theGame.theCamera.resetLook();
                        touchMode = TouchMode.awaitingResponse;

                        if (_blnEnableRecording && _aimData != null) RecordItemRemoved(_aimData);
                        gameEventListener.onShotOver(theGame.activePlayer);
                        blnSimPaused = true;
                        blnEndingShot = false;
                    }
                }});

            t.start();

            theGame.touchUI.setAreaTarget(null, 0, false);

            blnShouldLogStat = true;
        }
        
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.damperHack){
        	// Hacks do nothing, and give no XP, without a selected target ship, but the item is
        	// still used below.
        	if (_targetShip != null) {
        		_targetShip.setDamperHacked();

        		logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
          	  	c_soundProvider.playSound(R.raw.hack_activated);          	  
           	}
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.sensorHack){
        	if (_targetShip != null) {
        		_targetShip.setSensorHacked(true);
            	
        		logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
          	  	c_soundProvider.playSound(R.raw.hack_activated);
           	}
          }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.fuelBoost){
            theGame.activePlayer.activeShip.setFuelBoost(2f);
            logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
            _lastActivatedSpecial = WeaponType.fuelBoost;

            c_soundProvider.playSound(R.raw.fuel_boost_activated);
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.hullBoost){
            theGame.activePlayer.activeShip.setHullBoost(1f);
            logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
            _lastActivatedSpecial = WeaponType.hullBoost;

            c_soundProvider.playSound(R.raw.hull_boost_activated_placeholder);
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.splashBoost){
            theGame.activePlayer.activeShip.setSplashRadiusBoostPercent(2f);
            logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
            _lastActivatedSpecial = WeaponType.splashBoost;

            c_soundProvider.playSound(R.raw.hull_boost_activated_placeholder);
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.shieldDefence){
            // Defences are enabled with -1 as their second argument and, unlike the boosts, give
            // no XP.
            theGame.activePlayer.activeShip.enableDefence(DefenceType.shield, -1f);
            _lastActivatedSpecial = WeaponType.shieldDefence;
            c_soundProvider.playSound(R.raw.shield_activated);
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.laserDefence){
            theGame.activePlayer.activeShip.enableDefence(DefenceType.laser, -1f);
            _lastActivatedSpecial = WeaponType.laserDefence;
            c_soundProvider.playSound(R.raw.laser_defence_activated_placeholder);
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.gattlingDefence){
            theGame.activePlayer.activeShip.enableDefence(DefenceType.gattling, -1f);
            _lastActivatedSpecial = WeaponType.gattlingDefence;
            c_soundProvider.playSound(R.raw.gattling_defence_activated_placeholder);
        }

        // Every branch uses one of the selected item, including specials whose activation was
        // skipped, except when the current ship is re-selected.
        if (!blnKeepItem) theGame.activePlayer.inventory.useItem(theGame.activePlayer.selectedWeaponType);
        if (blnShouldLogStat) {
          // Only actual shots log a stat; the flag passed last marks a multiplayer game.
          theGame.activePlayer.logNewShipStat(getActivePlayerShipID(), 0, 0, 1,
              0, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
        }
        
        // The target selection is cleared after every fire so the next action starts with no
        // target ship in the UI or camera.
        _targetShip = null;
        theGame.touchUI.setTargetShip(0);
        theGame.theCamera.setTargetShip(null);
        
        gameEventListener.onFire(theGame.activePlayer.selectedWeaponType);
        
        // The aim overlay is removed from the recording once the shot has been taken.
        if (_blnEnableRecording && _aimData != null) RecordItemRemoved(_aimData);
    }
}
