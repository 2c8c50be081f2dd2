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
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.ShockWaveSprite;
import fenvetix.postero.drawable.SphereHQ;
import fenvetix.postero.drawable.Target;
import fenvetix.postero.drawable.Wreck;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDestroyedListener;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.SpreadCannon;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;

public class MyRenderer implements GLSurfaceView.Renderer {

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

    private Handler _readoutUpdateHandler;

    private static long _simulationAge;
    private long _lastSimulationAge;
    private ArrayList<ShockWaveSprite> shockwaveSprites;
    private SpreadCannon _spreadCannon;
    private ConcurrentLinkedQueue<SplashDamageDef> _pendingSplashDamage;
    ReentrantReadWriteLock weaponsThreadLock;
    private ArrayList<IProjectileParticleSystem> particleSystems;
    ReentrantReadWriteLock particleSystemsThreadLock;

    private ArrayList<ExplosionSprite> explosionSprites;
    private boolean _abortWeapon;

    private Level _levelDef;
    private boolean _spawnPowerup;
    private int[] _emissionNebPixels;

    private float turnTimeShoot;
    private float turnTimeMove;
    private float maxTurnTimeShoot;
    private float maxTurnTimeMove;

    private boolean blnDampening = false;
    private PointF touchPoint;
    private boolean lookMode;
    private TouchMode touchMode;
    private AimData _aimData;
    private boolean _startAimData;
    private float smoothedDeltaRealTime_ms;

    private JSONArray _multiplayers;

    private Context _context;

    private boolean registerRestoreState;
    private ReplayFrame replayFrame;
    private boolean _blnRecording;
    private boolean _blnEnableRecording;
    private ConcurrentLinkedQueue<PowerUp> recordNewPowerUpItems;

    private boolean _blnReplay;
    private SoundProvider c_soundProvider;
    private HashMap<Integer, Integer> preLoadedTextures;

    private boolean _thisPlayerDiedDuringTheirTurn;
    private ConcurrentLinkedQueue<DestroyShip> destroyShips;

    private ConcurrentLinkedQueue<ExplosionSprite> addExplosionSprites;
    private ConcurrentLinkedQueue<AddWeapon> addWeapons;

    private ConcurrentLinkedQueue<ProjectileToRemove> removeCollidedProjectiles;
    private ConcurrentLinkedQueue<Mine> removeMines;
    private ConcurrentLinkedQueue<Target> removeTargets;
    private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;
    private ConcurrentLinkedQueue<Wreck> removeWrecks;
    private ConcurrentLinkedQueue<ShockWaveSprite> addShockwaveSprites;
    private ConcurrentLinkedQueue<Ship> removeShips;
    private Game theGame;
    private GameEventListener gameEventListener;
    private Runnable shootTimeOver;
    private ArrayList<Ship> allShips;
    private ShipDestroyedListener shipDestroyed;
    private Runnable addWeaponsFunc;
    private ArrayList<Ship> otherShips;
    private ArrayList<Wreck> wrecks;
    private ConcurrentLinkedQueue<IWeapon> secondaryFireWeapons;
    private boolean _botMoving;

    private class ReplayFrame {
        long simulationAge;
        String frameData;
    }

    private class AddWeapon {
        IWeapon weapon;
        String source;

        public AddWeapon(IWeapon weapon, String source) {
            this.weapon = weapon;
            this.source = source;
        }
    }

    private class SplashDamageDef {

        Vector3D explosionPos;
        float splashRadius;
        float maxDamage;
        Object source;
        Ship collisionShip;
    }

    private class DestroyShip {
        Ship ship;
        Object source;

        public DestroyShip(Ship ship, Object source) {
            this.ship = ship;
            this.source = source;
        }
    }

    private class ProjectileToRemove {
        private Projectile _projectile;
        private Ship _collisionShip;
        private boolean _wasAborted;

        public ProjectileToRemove(Projectile projectile, Ship collisionShip, boolean wasAborted) {
            _projectile = projectile;
            _collisionShip = collisionShip;
            _wasAborted = wasAborted;
        }
    }

    public void updateInner(double seconds) {

        boolean blnSendFrameToListeners = false;

        // A new AimData is created once per request; it is recorded only when live recording is on
        // and no replay is playing.
        if (_startAimData) {
            _startAimData = false;
            _aimData = new AimData();
            if (!_blnReplay && _blnRecording)
                RecordItemAdded(_aimData);
        }

        // During replay, the next frame is read only once the simulation age passes the current
        // frame's age, and never while a restore-state registration is pending.
        if (_blnReplay) {
            if (!registerRestoreState && (replayFrame == null || _simulationAge > replayFrame.simulationAge))
                ReplayNextFrame();
        } else {
            if (touchMode == TouchMode.aim && touchPoint != null && _aimData != null)
                _aimData.setData(touchPoint.x, touchPoint.y, (float)theGame.touchUI.getSensorRange()
                ,theGame.activePlayer.selectedWeaponType);
            // The recorded frame step is 33,333,333.33 age units, about 1/30 s if the age is in
            // nanoseconds; the first frame always runs because an age of zero bypasses the step
            // check.
            if (_simulationAge == 0 || _simulationAge > ((_lastSimulationAge  + 33333333.333333332))) {
                SimulateNextFrame();
                if (_blnRecording)
                    blnSendFrameToListeners = true;
            }

        }

        // The size is cached, so ships added to allShips during this loop are not updated until
        // the next frame.
        final int allShipsSize = this.allShips.size();

        // update every ship except the active one
        for (int shipIndex = 0; shipIndex < allShipsSize; shipIndex++) {
            Ship otherShip = this.allShips.get(shipIndex);

            // The active ship is skipped here because it is updated below with the touch point and
            // the real frame time, not the smoothed delta.
            if (!otherShip.equals(theGame.activePlayer.activeShip))
                otherShip.Update(theGame.bodies, this.otherShips, _levelDef, null,
                        (float) smoothedDeltaRealTime_ms / 1000f
                );
        }

        // The active ship moves only while there is touch input, a replay or a bot move, and never
        // during the startTurn state.
        if ((touchMode != TouchMode.none || _blnReplay || _botMoving) && touchMode != TouchMode.startTurn) {

            theGame.activePlayer.activeShip.Update(theGame.bodies, this.otherShips, _levelDef,
                    (lookMode) ?   null : (touchMode == MyRenderer.TouchMode.thrust) ? touchPoint : null
                    , seconds
            );

            if (_blnReplay) { /*noop*/ } else if (touchMode == TouchMode.thrust || _botMoving) {

                turnTimeMove += seconds;
                // Move time is scaled by the ship's augment; for example, a base of 10 with an
                // augment of 0.5 allows 15.
                if (turnTimeMove >= maxTurnTimeMove + (float)maxTurnTimeMove * getActiveShipDef().getAugmentFlightTime())
                {
                    //Time over
                    _readoutUpdateHandler.sendEmptyMessage(0);
                    theGame.activePlayer.activeShip.setFuel(0.0f);
                    // blnDampening stops the time-over event and the dampening from firing again
                    // on every later frame.
                    if (!blnDampening) {
                        gameEventListener.onMoveTimeOver(theGame.activePlayer.name);
                        blnDampening = true;
                        theGame.activePlayer.activeShip.Dampen();
                        gameEventListener.onDampenStart();
                    }

                }
            } else if (touchMode == TouchMode.aim) {

                theGame.activePlayer.activeShip.updateAngleFromAim(touchPoint);

                turnTimeShoot += seconds;
                // Aim time is extended by the aim augment in the same way as move time.
                if (turnTimeShoot >= maxTurnTimeShoot + (float)maxTurnTimeShoot * getActiveShipDef().getAugmentAimTime())
                {
                    turnTimeShoot = 0.0f;
                    //Time over
                    _readoutUpdateHandler.sendEmptyMessage(0);
                    // Leaving aim mode here keeps the timeout from firing again before the
                    // shootTimeOver thread has run.
                    touchMode = TouchMode.none;
                    theGame.activePlayer.activeShip.resetFuel();

                    (new Thread(shootTimeOver)).start();
                }
            }
        }

        final int tempSpheresSize = theGame.tempSpheres.size();
        for (int i = 0; i < tempSpheresSize; i++) {
            ISphere tempSphere = theGame.tempSpheres.get(i);

            if (tempSphere instanceof SphereHQ) {
                if (touchMode == TouchMode.aim)
                    ((SphereHQ)tempSphere).Update(theGame.touchUI);
                else
                    ((SphereHQ)tempSphere).Update(null);
            }
        }
        // The read lock covers both the secondary-fire handling and the weapon updates, so the
        // weapon list is not changed underneath them while they run.
        weaponsThreadLock.readLock().lock();
        try {
            IWeapon wpn = secondaryFireWeapons.poll();
            while (wpn != null) {
                if (wpn instanceof ClusterBomb) {
                    // A cluster bomb that has already collided does not split. Its secondary-fire
                    // event is still reported.
                    if (!((ClusterBomb)wpn).getCollided()) {
                        ClusterBomb[] submunitions = ((ClusterBomb) wpn).Split();
                        for (ClusterBomb submunition : submunitions)
                            this.addWeapons.add(new AddWeapon(submunition, "secondary"));
                        // thread run addWeaponsFunc
                        (new Thread(addWeaponsFunc)).start();
                    }
                } else if (wpn instanceof HomingTorpedo) {
                    ((HomingTorpedo) wpn).Engage();
                }

                gameEventListener.onSecondaryFire(Inventory.getType(wpn));

                wpn = secondaryFireWeapons.poll();

            }

        // The size is cached, so weapons added while this loop runs are updated starting next
        // frame.
        final int activeWeaponsSize = theGame.activeWeapons.size();
        for (int i = 0; i < activeWeaponsSize; i++) {
            IWeapon weapon = theGame.activeWeapons.get(i);

            if (weapon instanceof Torpedo)
                ((Torpedo) weapon).Update(this.allShips, seconds, _emissionNebPixels, 512, 512, 1.1f, _levelDef);
            else if (weapon instanceof HomingTorpedo)
                ((HomingTorpedo) weapon).Update(this.allShips, seconds);
            else if (weapon instanceof ClusterBomb)
                ((ClusterBomb) weapon).Update(this.allShips, seconds);
            else if (weapon instanceof SpreadCannonBall) {
                ((SpreadCannonBall) weapon).Update(this.allShips, seconds);
            } else if (weapon instanceof Laser)
                ((Laser) weapon).Update(theGame.bodies, this.allShips, theGame.powerUps, theGame.mines, seconds, _levelDef.emissionNebula);
            else if (weapon instanceof Drone) {
                    ((Drone) weapon).Update(this.allShips, seconds,
                            theGame
                            , (lookMode || touchMode != TouchMode.secondaryFireWeapon) ? null : touchPoint);
            }


        }
            if (_spreadCannon != null) {
                SpreadCannonBall scb = _spreadCannon.Update(seconds);
                if (scb != null) {
                    c_soundProvider.playSound(R.raw.cannon_fire_maybe);
                    this.addWeapons.add(new AddWeapon(scb, "fire"));
                    // thread run addWeaponsFunc
                    (new Thread(addWeaponsFunc)).start();
                }
                // The cannon is dropped after its last ball, so its Update is not called again.
                if (_spreadCannon.getDone())
                    _spreadCannon = null;
            }

        } finally {

            weaponsThreadLock.readLock().unlock();
        }

        SplashDamageDef sdd;
            // Each pending splash-damage entry is applied exactly once, because poll removes it
            // from the queue. Entries queued by other threads while this loop runs are picked up
            // in the same pass.
            while ((sdd = _pendingSplashDamage.size() > 0 ? _pendingSplashDamage.poll() : null) != null)
                causeSplashDamage(sdd.collisionShip, sdd.explosionPos, sdd.splashRadius, sdd.maxDamage,sdd.source);

        // Particle systems are queued and added here, before the lock is taken, so other threads
        // never change the list during iteration.
        while (addPS.size() > 0) {
            particleSystems.add(addPS.poll());
        }
        particleSystemsThreadLock.readLock().lock();
        try {
            if (particleSystems != null && particleSystems.size() > 0) {

        for (int i = 0, len = particleSystems.size(); i < len; i++) {
            IProjectileParticleSystem cs = particleSystems.get(i);

            cs.update(theGame.bodies, seconds, null);
        }
            }
        } finally {
            particleSystemsThreadLock.readLock().unlock();
        }

        while (addExplosionSprites.size() > 0) {
            ExplosionSprite sprite = addExplosionSprites.poll();
            explosionSprites.add(sprite);
            if (sprite.getIsLightSource())
                theGame.theLighting.addPointLight(sprite, sprite.getPosition(), sprite.getColor(), sprite.getColor(), sprite.getColor(), 0.025f);
        }

        // The list is walked backwards so removing a finished sprite does not shift the indexes
        // still to be visited. Each removed sprite's light goes too, because remove returns the
        // sprite that was taken out.
        for (int i = explosionSprites.size()-1; i >= 0 ; i--) {
            ExplosionSprite sprite = explosionSprites.get(i);
            if (!sprite.update(seconds)) {
                theGame.theLighting.removeLight(explosionSprites.remove(i));
            }
        }

        while (addShockwaveSprites.size() > 0) {
            ShockWaveSprite sprite = addShockwaveSprites.poll();
            shockwaveSprites.add(sprite);
        }

        // This is a backward walk for the same reason as the explosion loop above.
        for (int i = shockwaveSprites.size()-1; i >= 0; i--) {
            ShockWaveSprite sprite = shockwaveSprites.get(i);
            if (!sprite.update(seconds)) { // returns false if not drawing any more
                shockwaveSprites.remove(i);
            }
        }


        // The poll already removes the entry, so the extra remove only matters if the same
        // DestroyShip object was queued twice; every queued destruction is reported to the
        // listener.
        while (destroyShips.size() > 0) {
            DestroyShip ds = destroyShips.poll();
            destroyShips.remove(ds);
            shipDestroyed.onDestroyed(ds.ship, ds.source);
        }

        // Only one ship is removed per frame; any other queued ships wait for later frames.
        Ship ship = removeShips.poll();
        if (ship != null) {
            for (GamePlayer mv : theGame.players) {
                if (mv.ships.contains(ship)) {

                    // The active ship is switched away before the ship is removed from the list,
                    // so the player never keeps a removed ship as active.
                    if (mv.activeShip.equals(ship))
                        mv.prevShip(_multiplayers != null);
                    mv.ships.remove(ship);
                    if (ship instanceof IRecordable)
                        RecordItemRemoved((IRecordable) ship);
                    // A player whose fleet is now empty sets the died-during-turn flag, whichever
                    // player's turn it is.
                    if (mv.ships.size() == 0)
                        _thisPlayerDiedDuringTheirTurn = true;
                    theGame.theLighting.removeLight(ship);

                }
            }
            gameEventListener.playerStatusChanged();
        }

        if (_abortWeapon) {
            _abortWeapon = false;
            weaponsThreadLock.readLock().lock();
            try {
                if (theGame.activeWeapons.size() > 0)
                    c_soundProvider.playSound(R.raw.weapon_abort_modifier);
                for (IWeapon weapon : theGame.activeWeapons) {
                    // Projectiles already queued for removal are skipped so each one explodes and
                    // is recorded as removed only once.
                    if (weapon instanceof Projectile && !removeCollidedProjectiles.contains(weapon)) {
                        if (weapon instanceof IRecordable)
                            RecordItemRemoved((IRecordable) weapon);
                        showWeaponExplosion((Projectile) weapon, null, false, null, null);
                        // The true flag marks this removal as an abort rather than a collision,
                        // and no collision ship is passed.
                        removeCollidedProjectiles.add(new ProjectileToRemove((Projectile) weapon, null, true));
                    }
                }
            } catch (Exception ex) {
                Provider.logError2(_context, ex, "aborting weapon");
            } finally {
                weaponsThreadLock.readLock().unlock();
            }
        }

        checkRemoveWeapons();

        while (removeWrecks.size() > 0)
            wrecks.remove(removeWrecks.poll());

        for (int i = 0; i < wrecks.size(); i++)
            wrecks.get(i).update(seconds);

        // Shockwave sprites still present get a second update this frame, after the culling pass.
        for (int i = shockwaveSprites.size()-1; i >= 0; i--)
            shockwaveSprites.get(i).update(seconds);


        if (theGame.asteroidField != null) {
            theGame.asteroidField.Update(theGame.bodies, this.allShips, seconds);
        }

        // At most one power-up spawns for each _spawnPowerup request, and only while fewer than
        // maxPowerUps exist; nothing spawns during replay.
        if (!_blnReplay && _levelDef.powerUpsEnabled && _spawnPowerup && (theGame.powerUps == null || theGame.powerUps.size() < _levelDef.maxPowerUps)) {
            _spawnPowerup = false;
            // The list is created lazily, because a null powerUps list counts as zero power-ups.
            if (theGame.powerUps == null) theGame.powerUps = new ArrayList<PowerUp>();
            PowerUp.PowerUpType pt = PowerUp.getRandomType(_multiplayers != null);
            PowerUp pu = new PowerUp(_context, pt, _levelDef, preLoadedTextures.get(PowerUp.getIconResource(pt)), preLoadedTextures.get(R.drawable.powerup_face), preLoadedTextures.get(R.drawable.powerup_ring));
            theGame.powerUps.add(pu);
            if (_blnEnableRecording)
                recordNewPowerUpItems.add(pu);
            Log.i("PowerUps", "powerup added at: " + String.valueOf(pu.getPosition().x) + ", " + String.valueOf(pu.getPosition().y));

        }

        if (_levelDef.powerUpsEnabled && theGame.powerUps != null) {
            for (int i = 0, len = theGame.powerUps.size(); i < len; i++) {
                PowerUp pu = theGame.powerUps.get(i);
                pu.update(seconds);
            }
        }

        if (theGame.mines != null) {
            for (int i = 0, len = theGame.mines.size(); i < len; i++) {
                Mine mine = theGame.mines.get(i);
                mine.Update(seconds);
            }
        }
        Mine mine;
        while (removeMines.size() > 0) {
            mine = removeMines.poll();

            theGame.mines.remove(mine);
            showSmallExplosion(mine.getPosition());
        }

        Target tgt;
        while (removeTargets.size() > 0) {
            tgt = removeTargets.poll();

            theGame.targets.remove(tgt);
            showSmallExplosion(tgt.getPosition());
            gameEventListener.onTargetDestroyed();
        }
        theGame._effects.update(seconds);

        theGame.theLighting.update();
        // A frame is recorded only in multiplayer recording, and only on frames where a new
        // simulation step ran.
        if (_blnRecording && blnSendFrameToListeners && !_blnReplay && this._multiplayers != null)
            RecordFrame();
    }

}
