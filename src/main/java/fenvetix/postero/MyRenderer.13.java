package fenvetix.postero;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.ParticleSystemExpiredListener;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponType;

public class MyRenderer implements GLSurfaceView.Renderer {

	private float _particleMultiplier;
	private Context _context;
	private JSONArray _multiplayers;
	private boolean wasFirstTouch;
	private boolean _endAimData;
	
	private Game theGame;
	private Level _levelDef;

	//whether or not there is a saved shot
	private boolean blnSavedShot;
	
	//are we paused? 
	private boolean blnSimPaused;

	//the direction of the pending shot
	private Vector3D shotDirection;
	
	//other ships in the level, read under shipsThreadLock
	private ArrayList<Ship> otherShips;
	
	ReentrantReadWriteLock shipsThreadLock;
	
	private boolean blnDampening;
	
	//progress in the current turn
	private float turnTimeShoot;
	
	//receives game events such as health changes
	private GameEventListener gameEventListener;
	
	// The x,y coordinates of the current touch
	private PointF touchPoint; 
	// Coordinates of the last registered touch
	private PointF lastTouchPoint;
	//the power of the pending shot, clipped at the maximum
	private float shotPower;
	
	//particles sprayed from the end of a laser shot
	private ProjectileSpriteParticleSystem _laserSpray;
	private ProjectileSpriteParticleSystem _laserSpray2;
	
	/**
	 * Starts two debris sprays at the laser's end point, aimed back along the shot at 0.8 of its
	 * unit direction. One uses the laser colour and one a fixed orange. They last as long as the
	 * shot and fade linearly to nothing. They are queued in addPS rather than added directly.
	 */
	private void addLaserSpray(Laser shot) {
		Vector3D pvecSharp = shot.getVector().clone();
		pvecSharp.normalize();
		pvecSharp.multiply(-.8f);
		_laserSpray = new ProjectileSpriteParticleSystem((int)(_particleMultiplier * 2.5), _debrisTextures, 
				shot.getTerminal(), theGame.bodies, null, 0.1f, pvecSharp, //particle direction 
				shot.getLifeSpan(), onSystemExpired, 
				.4f, .2f, true, 0.06f, shot.getColor(), projectileCollision);
		_laserSpray2 = new ProjectileSpriteParticleSystem((int)(_particleMultiplier * 2.5), _debrisTextures, 
				shot.getTerminal(), theGame.bodies, null, 0.1f, pvecSharp, //particle direction 
				shot.getLifeSpan(), onSystemExpired,
				.4f, .2f, true, 0.06f, new float[] {1f,.4f,.15f,1f }, projectileCollision);

		
		_laserSpray.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1f, 1f, 0f);
		_laserSpray2.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1f, 1f, 0f);
		
		addPS.add(_laserSpray);
		addPS.add(_laserSpray2);
	}
	
	private Handler torpedoFired;
	
	
	
	public enum TouchMode {
		none,
		startTurn,
		aim,
		startAim,
		startThrust,
		thrust,
		awaitingResponse,
		secondaryFireWeapon,
		setTarget,
		pendingWeapon,
		replay,
		selectShip
	}
	private TouchMode touchMode;
	
	//called when a ParticleSystem expires
	private ParticleSystemExpiredListener onSystemExpired;
	
	//set once the weapon fire effect has been started
	private boolean _blnNewFireEffect;
	
	//the sound provider
	private SoundProvider c_soundProvider;
	private ProjectileCollisionListener projectileCollision;
	
	//weapons fired and waiting to be added to the game
	private ConcurrentLinkedQueue<IWeapon> pendingWeapons;
	//particle systems waiting to be added to the game
	private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;
	
	//IDs of enemy ships hit this turn
	private ArrayList<Integer> _shipsHit;
	//XP earned by this player during the turn
	private int _turnXP;
	
	//whether removed power-ups are being recorded
	private boolean _blnRecording;
	//power-ups removed while recording
	private ConcurrentLinkedQueue<PowerUp> recordRemovedPowerUpItems;
	
	//the textures for the dust particles
	private int[] _debrisTextures;
	
	private boolean _spawnPowerup;
	
	
	private void logCredits(int credits) {
		theGame.activePlayer.logCreditPickup(credits);
	}
	
	//if level is carnage mode halve results
	//if level is pro mode, double results
	private void logXP(int xp, float x, float y) {
		// Carnage mode halves XP, rounding up, so 3 becomes 2 and 1 stays 1. Pro mode doubles it,
		// so 3 becomes 6. The same scaling is repeated in each logXP overload.
		if (_levelDef._gameMode == Level.GameMode.carnage) {
			xp = (int) Math.ceil(xp / (float)2);
		} else if (_levelDef._gameMode == Level.GameMode.pro) {
			xp = (int) Math.floor(xp * 2f);
		}
		theGame.activePlayer.logGameXP(xp);
		theGame.activePlayer.logNewShipStat(theGame.activePlayer.activeShip.getShipDef().playerShipID, xp, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
		theGame.touchUI.addXPLabel(xp, x, y);
		_turnXP += xp;
	}
	private void logXP(int xp) {
		if (_levelDef._gameMode == Level.GameMode.carnage) {
			xp = (int) Math.ceil(xp / (float)2);
		} else if (_levelDef._gameMode == Level.GameMode.pro) {
			xp = (int) Math.floor(xp * 2f);
		}
		theGame.activePlayer.logGameXP(xp);
		theGame.activePlayer.logNewShipStat(theGame.activePlayer.activeShip.getShipDef().playerShipID, xp, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
		_turnXP += xp;
	}
	//logs XP for the given player and ship
	private void logXP(int xp, int playerId, int shipId) {
		if (_levelDef._gameMode == Level.GameMode.carnage) {
			xp = (int) Math.ceil(xp / (float)2);
		} else if (_levelDef._gameMode == Level.GameMode.pro) {
			xp = (int) Math.floor(xp * 2f);
		}
		for (GamePlayer p : theGame.players) {
			if (p.getID() == playerId)
				p.logGameXP(xp);
			p.logNewShipStat(shipId, xp, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
		}
		
		// Only XP for the local player counts towards this turn's total.
		if (playerId == Provider.getPlayerID(_context)) {
			_turnXP += xp;
		}
	}
	/**
	 * Enemy ships are counted once per turn. A repeat hit on the same ship raises no second
	 * turn-ending event.
	 */
	private void shipHit(Ship s) {
		if (s.getPlayerID() != Provider.getPlayerID(_context)) {
			//an enemy ship was hit
			if (!_shipsHit.contains(s.getID())) {
				_shipsHit.add(s.getID());
				gameEventListener.onTurnEndingCause(GameEventListener.TurnEndReason.ShipHit);
			}
		}
	}
	/**
	 * The power-up takes effect only if it was still in the game's list. This way a second
	 * collection of the same item does nothing.
	 */
	private void collectPowerup(Ship s, PowerUp pu) {
		
		if (theGame.powerUps.remove(pu)) {
			if (s.getID() == theGame.activePlayer.activeShip.getID()) {
				theGame.activePlayer.logNewShipStat(s.getShipDef().playerShipID, 
						0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, _multiplayers != null);
				
				if (s.equals(theGame.activePlayer.activeShip)) {
					logXP(1, s.position.x, s.position.y);
				} else {
					logXP(1, s.getPlayerID(), s.getShipDef().playerShipID);
				}
				gameEventListener.playerStatusChanged();
			}
			if (_blnRecording) {
				recordRemovedPowerUpItems.add(pu);
			}
			switch (pu.getType()) {
			case hp_small:
				// A negative amount passed to takeEnergy restores energy. Small, medium and large
				// restore .25, .5 and 1.
				s.takeEnergy(-.25f, pu);
				if (s.isActiveShip())
					gameEventListener.onActiveHealthChanged(s.getEnergy() / (float)s.getShipDef().startingEnergy);
				break;
			case hp_large:
				s.takeEnergy(-1f, pu);
				if (s.isActiveShip())
					gameEventListener.onActiveHealthChanged(s.getEnergy() / (float)s.getShipDef().startingEnergy);
				break;
			case hp_medium:
				s.takeEnergy(-.5f, pu);
				if (s.isActiveShip())
					gameEventListener.onActiveHealthChanged(s.getEnergy() / (float)s.getShipDef().startingEnergy);
				break;
			case wp_cannon:
				// Weapon and credit pickups always go to the active player, whichever ship touched
				// the power-up.
				theGame.activePlayer.inventory.addItem(WeaponType.canon);
				break;
			case wp_cluster:
				theGame.activePlayer.inventory.addItem(WeaponType.cluster);
				break;
			case wp_laser:
				theGame.activePlayer.inventory.addItem(WeaponType.laser);
				break;
			case wp_torpedo:
				theGame.activePlayer.inventory.addItem(WeaponType.torpedo);
				break;
			case wp_homing_torpedo:
				theGame.activePlayer.inventory.addItem(WeaponType.homingTorpedo);
				break;
			case wp_change_ship:
				theGame.activePlayer.inventory.addItem(WeaponType.changeShip);
				break;
			case wp_sensor_plus:
				theGame.activePlayer.inventory.addItem(WeaponType.advancedSensor);
				break;
			case credits_small:
				logCredits(1);
				break;
			case credits_large:
				logCredits(2);
				break;
			default:
				break;
			}
		}
	}
	
		
	
	public int getNumShips() { return theGame.activePlayer.ships.size(); }
	
	//Return the current player's id.
	public int getActivePlayerID() {
		return theGame.activePlayer.getID();
	}
	
	public GamePlayer getActivePlayer() {
		return theGame.activePlayer;
	}

	/**
	 * True when the active ship lies outside the level's bounds, which run from -max to +max on
	 * each axis.
	 */
	private boolean shipOB() {
		return theGame.activePlayer.activeShip.position.x > _levelDef.maxX || 
				theGame.activePlayer.activeShip.position.x < -_levelDef.maxX ||
				theGame.activePlayer.activeShip.position.y > _levelDef.maxY ||
				theGame.activePlayer.activeShip.position.y < -_levelDef.maxY;
	}
	
	
	
	public void restartAim() {
		wasFirstTouch = true;

		turnTimeShoot = 0;
		
		startAim(false);
	}
	
	public void startBotAim() {
		turnTimeShoot = 0;
		
		blnSimPaused = false;
		
		blnSavedShot = false;
		
		theGame.activePlayer.activeShip.setDampened(true);
		
		blnDampening = false;
	}
	
	/**
	 * Puts the active ship into aim mode with a fresh, dampened simulation. When silent, the
	 * first-touch step is marked complete right away.
	 */
	private void startAim(boolean silent) {
		blnSimPaused = false;

		touchMode = TouchMode.aim;
		
		blnSavedShot = false;
		
		//reset sim data
		theGame.activePlayer.activeShip.resetSimulation(theGame.activePlayer.activeShip.getID());
		
		theGame.activePlayer.activeShip.setDampened(true);
		
	 	gameEventListener.onAimStarted();
		if (silent) {
			gameEventListener.onFirstTouchComplete();
		}
		
	
		// With a minimum delay of 20s or more, a power-up is always requested. Shorter delays
		// request one on about half of the turns.
		if (_levelDef.powerUpsEnabled) {
			if (_levelDef.minPowerUpDelayS >= 20f) {
				_spawnPowerup = true;
			} else {
				if (Math.random() >= .5) {
					_spawnPowerup = true;
				}
			}
		}
		// Set on every aim start.
		_endAimData = true;
	
		blnDampening = false;
	}
	
	/**
	 * Caps the shot at power 6 and pulls the touch point back to match. Example: a shot vector of
	 * length 8 is scaled by 0.75 to length 6. Nothing happens if there is neither a current nor a
	 * last touch.
	 */
	private void LimitShotPower() {
		PointF t = touchPoint;
		if (t == null) {
			t = lastTouchPoint;
			if (t == null) return;
		}
        shotPower = (float) shotDirection.modulus();
        //the shot power is capped at 6
        if (shotPower > 6f) {
        	
        	shotDirection.multiply(6f / shotPower);
        	t.x = theGame.activePlayer.activeShip.position.x + shotDirection.x;
        	t.y = theGame.activePlayer.activeShip.position.y + shotDirection.y;
        	shotPower = 6f;
        }
		// Keeps lastTouchPoint in step with the clamped point so the next frame starts from a
		// valid aim.
		if (lastTouchPoint != null) {
			
			lastTouchPoint.x = t.x;
			lastTouchPoint.y = t.y;
		}
	}
	
	//Return shot power represented 0 to 100 for display
	private float getShotPowerPC() {
		// Maps power 0..6 onto 0..100, so a power of 3 shows as 50.
		return shotPower * 100 / 6f;
	}
	
	/**
	 * The weapon is queued first so the effect thread below can peek it. The touch mode blocks
	 * further input until the weapon is added to the game.
	 */
	private void fireWeapon(IWeapon w) {
		pendingWeapons.add(w);
		touchMode = TouchMode.pendingWeapon;
		
		c_soundProvider.playSound(R.raw.weapon_charge_up);
		
		//start the fire effect on a separate thread
		new Thread(new Runnable() {
	        public void run() {
	        	// Peeks without removing, so the weapon stays queued for the game to take. Only
	        	// torpedo types start the launch effect.
	        	IWeapon w = pendingWeapons.peek();
	        	if (w instanceof HomingTorpedo || w instanceof Torpedo) {
	        		theGame._effects.startEffect(
					theGame.activePlayer.activeShip, 
					null,
					((Projectile)w).position, //create from the pending position
					10, 1.8f, 
					torpedoFired, getActiveShipDef().effectsColour);
	        	}
	        	
	        	// Set on the effect thread, after the effect has been started.
	        	_blnNewFireEffect = true;
			
	        }
	    }).start(); 
	}
	
	public int getActivePlayerShipID() {
		return theGame.activePlayer.activeShip.getShipDef().playerShipID;
	}
	
	//get active fuel ratio to display to player
	public float getActiveFuelRatio() {
		// Returns 0 while no player or ship is active.
		if (theGame.activePlayer == null || theGame.activePlayer.activeShip == null) {
			return 0;
		}
		return theGame.activePlayer.activeShip.getFuel() / theGame.activePlayer.activeShip.getMaxBurnTime();
	}
	
	public GamePlayer getThisPlayer() {
		// Returns null if no player matches the local player ID.
		for (GamePlayer gp : theGame.players) {
			if (gp.getID() == Provider.getPlayerID(_context)) {
				return gp;
			}
		}
		return null;
	}

	public ArrayList<GamePlayer> getPlayers() {
		return theGame.players;
	}
	

	//damage of the given projectile, or 0 for other types
	private float getWeaponDamage(Projectile w) {
		float f = 0;
		if (w instanceof Torpedo) {
			f = ((Torpedo)(w)).getDamage();
		} else if (w instanceof HomingTorpedo) {
			f = ((HomingTorpedo)(w)).getDamage();
		} else if (w instanceof ClusterBomb) {
			f = ((ClusterBomb)(w)).getDamage();
		} else if (w instanceof SpreadCannonBall) {
			f = ((SpreadCannonBall)(w)).getDamage();
		}  else if (w instanceof Drone) {
			f = ((Drone)(w)).getDamage();
		} else if (w instanceof AreaCharge) {
			f = ((AreaCharge)(w)).getDamage();
		}	
		return f;
	}
	
	private Vector3D _potentialMoveTarget;
	
	/**
	 * Scores a candidate move target at (x, y); higher is better, and the result is never
	 * negative. It reads otherShips under the read lock, so it can run while other threads hold
	 * the same lock.
	 */
	private float evaluateMoveTargetQuality(float x, float y, float lineOfSightRadius) {
		float temp = 0;
		if (_potentialMoveTarget == null)_potentialMoveTarget = new Vector3D();
		_potentialMoveTarget.change(x,y, 0);
		
		//distance to move from current location
		float distanceToMove = (float) Math.sqrt((theGame.activePlayer.activeShip.getPosition().x-x)*
				(theGame.activePlayer.activeShip.getPosition().x-x) +
				(theGame.activePlayer.activeShip.getPosition().y-y)*
				(theGame.activePlayer.activeShip.getPosition().y-y));
		float tooClose = 3;

		float closestEnemy = 99999;
		float distanceFromPlanet = 9999;
		
		//whether any other ship has a clear line to the target
		boolean lineOfSight = false;
		float obstacleLoS = 0;
		
		shipsThreadLock.readLock().lock();
		try{ 
			// An empty list leaves closestEnemy at 0 rather than the 99999 sentinel.
			if (otherShips.size() == 0) {
				closestEnemy = 0;
			} else {
				for (Ship s : otherShips) {
					// Only ships of another player count as enemies. A ship list holding only
					// friendly ships leaves closestEnemy at 99999.
					if (s.getPlayerID() != getActivePlayer().activeShip.getPlayerID()) {
						Vector3D v = _potentialMoveTarget.minus(s.getPosition());
						float l = (float) v.modulus();
						if (l < closestEnemy) 
							closestEnemy = l;
					}
				}
			}
			Iterator<Ship> sIter = otherShips.iterator();
			while (sIter.hasNext()) {
				Ship s = sIter.next();
				Iterator<PlanetDef> pIter = theGame.bodies.iterator();
				// Stays true only if no planet crosses this ship's line to the target.
				boolean cleared = true;
				while (pIter.hasNext()) {
					PlanetDef p = pIter.next();
					// if the line from this ship to the target crosses a planet, apply a penalty based on the planet radius
					if (MathUtils.collideLineCircle(s.getPosition().x,s.getPosition().y,x, y,
							p.getPosition().x, p.getPosition().y, p.getRadius(), null)) {
						cleared = false;
						
						Vector3D int1 = new Vector3D();
						Vector3D int2 = new Vector3D();
						MathUtils.interceptOnCircle(s.getPosition(), new Vector3D(x,y,0), p.getPosition(), p.getRadius(),
												int1, int2);
						
						//ratio of the planet directly in line compared to it's total diameter
						float percentBlocked = (int1.minus(int2).modulus()) / (p.getRadius()*2);
						obstacleLoS += percentBlocked;
						
						//only the first blocking planet counts
						break;
					}
					
				}
				// lineOfSight becomes true once any single ship's line to the target is clear of
				// every planet.
				if (!lineOfSight)
					if (cleared)
						lineOfSight = true;
				
			}
		} finally {
			shipsThreadLock.readLock().unlock();
		}
		
		for (PlanetDef p : theGame.bodies) {
			// Distance to the planet surface, not its centre: centre distance minus radius.
			float d = (float) Math.sqrt((x-p.getPosition().x)*(x-p.getPosition().x) + (y-p.getPosition().y)*(y-p.getPosition().y)
					) - p.getRadius();
			if (d < distanceFromPlanet)
				distanceFromPlanet = d;
		}	
		// Base score is 50, minus 2 per unit moved beyond 3, so moves shorter than 3 raise it.
		// Example: moving 5 gives 50 - (5 - 3) * 2 = 46.
		temp = 50 - (distanceToMove - tooClose) * 2; //penalize movement over 
		
		// Distance to the nearest enemy adds to the score. Continuing the example, an enemy 10
		// away gives 46 + 15 = 61. With no other ships, closestEnemy is 0 and adds nothing.
		temp += 1.5f*closestEnemy;	
		if (temp < 0) temp = 0;
		// When no ship has a clear line, the score is multiplied, growing with how much planet
		// blocks the view. Example: 61 with obstacleLoS 0.5 becomes (61 + 4) * (0.5 * 4 + 4) =
		// 390.
		if (!lineOfSight) {
			temp = (temp + 4) * (obstacleLoS * 4 + 4);
		}
		// A target closer to any planet surface than lineOfSightRadius always scores 0. This
		// includes targets inside a planet, where the distance is negative.
		if (distanceFromPlanet < lineOfSightRadius)
			temp = 0;
		
		if (temp < 0) temp = 0;
		Log.d("evaluate...","Move Target results: distanceToTravel = " + distanceToMove  + ", closestEnemyDistance = " + closestEnemy +
				", linetOfSight: " + lineOfSight + ", minDistanceFromPlanet: " + distanceFromPlanet + ", SCORE: " + temp);
		return temp;
	}	
}
