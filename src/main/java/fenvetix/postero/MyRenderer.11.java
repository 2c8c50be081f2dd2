package fenvetix.postero;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponType;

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
    private Game theGame;
    private StringBuilder wholeTurnRecord;
    private TouchMode touchMode;

    private JSONArray _multiplayers;
    private boolean lookMode;
    private float _shotSpread;
    private float shotPower;
    private Vector3D shotDirection;
    private AimData _aimData;
    private boolean _blnReplay;

    private Vector3D _target;

    private float moveX;
    private float moveY;
    private boolean wasFirstTouch;
    ReentrantReadWriteLock weaponsThreadLock;
    private ArrayList<Ship> allShips;
    private ConcurrentLinkedQueue<IWeapon> secondaryFireWeapons;
    private Runnable addWeaponsFunc;
    private SoundProvider c_soundProvider;
    private Level _levelDef;

    private Ship initShip;     //view other ship position

    private boolean _blnEnableRecording;
    private boolean _blnRecordingMayStart;
    private boolean _blnRecording;

    private boolean blnForceUIRefresh;

    private PointF touchPoint;
    private PointF lastTouchPoint;

    private boolean blnSimPaused;
    private boolean blnSavedShot;

    private boolean _startAimData;

    private GameEventListener gameEventListener;

    private boolean _activeShipOnPlanet;
    private boolean _alreadHitThisTurn;

    public void startTouch(float x, float y){
        if(!_blnReplay) {
            gameEventListener.onTouchStarted();

            if(theGame.theCamera != null)
                touchPoint = theGame.theCamera.unproject(x, y);

            // Touching during secondaryFireWeapon triggers every live cluster bomb and homing
            // torpedo. The read lock guards iteration of activeWeapons; the spawn thread starts
            // only after unlock, so addWeaponsFunc can take the write lock without blocking on
            // this one.
            if (touchMode == TouchMode.secondaryFireWeapon) {
                boolean blnMissiles = false;
                weaponsThreadLock.readLock().lock();
                for (IWeapon w : theGame.activeWeapons) {
                    //if active cluster or homing torpedo still in theGame.activeWeapons, add to secondaryFireWeapons
                    if (w instanceof ClusterBomb || w instanceof HomingTorpedo) {
                        if (w instanceof ClusterBomb) {
                            c_soundProvider.playSound(R.raw.cluster_separate);
                        } else if (w instanceof HomingTorpedo) {
                            c_soundProvider.playSound(R.raw.homging_torpedo_lock_on);
                        }

                        secondaryFireWeapons.add(w);
                        blnMissiles = true;
                    }
                }
                weaponsThreadLock.readLock().unlock();
                if(blnMissiles)
                    new Thread(addWeaponsFunc).start();
            }

            if (touchMode == TouchMode.startThrust)
            {
                theGame.theCamera.resetLook();
            }
        }
    }

    public void increaseShotAngle(float rotateRads)
    {
        if(touchMode == TouchMode.aim)
        {
            // Standard 2D rotation of the aim vector by rotateRads counter-clockwise; length, and
            // so shot power, is kept. E.g. (1,0) rotated by pi/2 becomes (0,1).
            float tempShipX = (float)(shotDirection.x * Math.cos(rotateRads) - shotDirection.y * Math.sin(rotateRads));
            float tempShipY = (float)(shotDirection.x * Math.sin(rotateRads) + shotDirection.y * Math.cos(rotateRads));

            shotDirection.x = tempShipX;
            shotDirection.y = tempShipY;
            // The aim point is kept at ship position plus shotDirection. This needs touchPoint or
            // lastTouchPoint to be non-null, so at least one touch must have finished before
            // rotating.
            PointF p = touchPoint != null ? touchPoint : lastTouchPoint;

            p.x = theGame.activePlayer.activeShip.position.x + shotDirection.x;
            p.y = theGame.activePlayer.activeShip.position.y + shotDirection.y;

            LimitShotPower();

            touchPoint = p;
        }
    }
    public void decreaseShotAngle(float rotateRads)
    {
        if(touchMode == TouchMode.aim)
        {
            // Same rotation with the angle negated, i.e. clockwise.
            float tempShipX = (float)(shotDirection.x * Math.cos(-rotateRads) - shotDirection.y * Math.sin(-rotateRads));
            float tempShipY = (float)(shotDirection.x * Math.sin(-rotateRads) + shotDirection.y * Math.cos(-rotateRads));

            shotDirection.x = tempShipX;
            shotDirection.y = tempShipY;

            PointF p = touchPoint != null ? touchPoint : lastTouchPoint;
            p.x = theGame.activePlayer.activeShip.position.x + shotDirection.x;
            p.y = theGame.activePlayer.activeShip.position.y + shotDirection.y;

            LimitShotPower();

            gameEventListener.shotSetupChanged(getShotPowerPC(), (float)Math.atan2(lastTouchPoint.y - theGame.activePlayer.activeShip.position.y, lastTouchPoint.x - theGame.activePlayer.activeShip.position.x), _shotSpread);
        }
    }

    public void increaseShotPower(float power){
        if(touchMode == TouchMode.aim){
            // Scales the aim vector by the ratio of new to old power, e.g. power 4 plus 1
            // multiplies the vector by 1.25. shotPower must be non-zero here, otherwise the ratio
            // is infinite or NaN.
            float shotPowerPC = (this.shotPower+power)/this.shotPower;
            this.shotDirection.multiply(shotPowerPC);
            this.shotPower += power;

            android.graphics.PointF aimPoint = touchPoint != null ? touchPoint : lastTouchPoint;

            aimPoint.x = theGame.activePlayer.activeShip.position.x + this.shotDirection.x;
            aimPoint.y = theGame.activePlayer.activeShip.position.y + this.shotDirection.y;

            LimitShotPower();

            gameEventListener.shotSetupChanged(getShotPowerPC(), (float)Math.atan2(lastTouchPoint.y - theGame.activePlayer.activeShip.position.y, lastTouchPoint.x - theGame.activePlayer.activeShip.position.x), _shotSpread);
        }
    }

    public void decreaseShotPower(float power){
        if(touchMode == TouchMode.aim){
            // Ratio below 1 shrinks the vector; a power larger than shotPower gives a negative
            // ratio and flips the aim direction before LimitShotPower runs.
            float shotPowerPC = (this.shotPower-power)/this.shotPower;
            this.shotDirection.multiply(shotPowerPC);
            this.shotPower -= power;

            // Falls back to a throwaway point when neither touch point exists, but the listener
            // call below still reads lastTouchPoint.
            android.graphics.PointF aimPoint = touchPoint != null ? touchPoint : lastTouchPoint != null ? lastTouchPoint : new android.graphics.PointF();

            aimPoint.x = theGame.activePlayer.activeShip.position.x + this.shotDirection.x;
            aimPoint.y = theGame.activePlayer.activeShip.position.y + this.shotDirection.y;

            LimitShotPower();

            gameEventListener.shotSetupChanged(getShotPowerPC(), (float)Math.atan2(lastTouchPoint.y - theGame.activePlayer.activeShip.position.y, lastTouchPoint.x - theGame.activePlayer.activeShip.position.x), _shotSpread);
        }
    }

    public void increaseShotSpread(float angle){
        // Spread is kept strictly between 4 and 90; a step that would leave this range is ignored
        // entirely, not clamped.
        if(_shotSpread + angle < 90f && _shotSpread + angle > 4){
            _shotSpread += angle;
            blnForceUIRefresh = true;
            gameEventListener.shotSetupChanged(getShotPowerPC(), (float)Math.atan2(lastTouchPoint.y - theGame.activePlayer.activeShip.position.y, lastTouchPoint.x - theGame.activePlayer.activeShip.position.x), _shotSpread);
        }
    }

    public void decreaseShotSpread(float angle){
        if(_shotSpread - angle < 90f && _shotSpread - angle > 4){
            _shotSpread -= angle;
            blnForceUIRefresh = true;
            gameEventListener.shotSetupChanged(getShotPowerPC(), (float)Math.atan2(lastTouchPoint.y - theGame.activePlayer.activeShip.position.y, lastTouchPoint.x - theGame.activePlayer.activeShip.position.x), _shotSpread);
        }
    }

    public void stopTouch(){
        if(!_blnReplay) {
            if(lastTouchPoint == null)
                lastTouchPoint = new android.graphics.PointF();

            if (touchPoint != null) {
                lastTouchPoint.x = touchPoint.x;
                lastTouchPoint.y = touchPoint.y;
            }
            if(wasFirstTouch) {
                gameEventListener.onFirstTouchComplete();
                wasFirstTouch = false;
            }

            if (touchMode == TouchMode.thrust)
                theGame.theCamera.resetLook();

            touchPoint = null;
        }
    }

    private enum FallOffType{
        Linear,
        Spherical
    }

    public void changeWeapon(final WeaponType newWeaponType){
        // A weapon change makes the next completed touch report onFirstTouchComplete again.
        wasFirstTouch = true;

        theGame.activePlayer.selectedWeaponType = newWeaponType;

        // Bots keep their current touch mode; only human players are moved into the weapon's input
        // mode.
        if (theGame.activePlayer.selectedWeaponType == WeaponType.homingTorpedo
                || theGame.activePlayer.selectedWeaponType == WeaponType.starJump
                || theGame.activePlayer.selectedWeaponType == WeaponType.starJump) {
            if(!getActivePlayer().getIsBot())
                touchMode = TouchMode.startTurn;
        }
        else if (theGame.activePlayer.selectedWeaponType == WeaponType.changeShip) {
            if(!getActivePlayer().getIsBot())
            touchMode = TouchMode.pendingWeapon;
        }
        else if(theGame.activePlayer.selectedWeaponType == WeaponType.damperHack || theGame.activePlayer.selectedWeaponType == WeaponType.sensorHack) {
            if(!getActivePlayer().getIsBot())
                touchMode = TouchMode.selectShip;
        }else {
            if(!getActivePlayer().getIsBot())
                touchMode = TouchMode.startTurn;
            //Clear any current drops/zones
            theGame.touchUI.setTarget(null, false);
            theGame.touchUI.setAreaTarget(null, 0f, false);
        }

        // Only the cannon starts with a spread of 15 degrees; every other weapon resets it to 0.
        if(theGame.activePlayer.selectedWeaponType == WeaponType.canon)
            _shotSpread = 15f;
        else
            _shotSpread = 0;
    }

    private boolean _abortWeapon;

    public void abortWeapon(){
        _abortWeapon = true;
    }

    private class SplashDamageDef{
        Ship collisionShip;
        Vector3D explosionPos;
        float splashRadius;
        float maxDamage;
        Object source;
    }

    private ConcurrentLinkedQueue<SplashDamageDef> _pendingSplashDamage;

    /**
     * Queues the splash so causeSplashDamage can run later from the queue instead of at the call
     * site; the queue is concurrent, so it can be filled from another thread.
     */
    private void causeSplashDamageWhenReady(Ship collisionShip, Vector3D explosionPos, float splashRadius, float maxDamage, Object source){

        SplashDamageDef d = new SplashDamageDef();

        d.collisionShip = collisionShip;
        d.explosionPos = explosionPos;
        d.splashRadius = splashRadius;
        d.maxDamage = maxDamage;
        d.source = source;

        _pendingSplashDamage.add(d);
    }

    /**
     * Applies splash to every ship except collisionShip (all ships when it is null), which has
     * already taken the direct hit. Only AreaCharge sources use spherical falloff.
     */
    private void causeSplashDamage(Ship collisionShip, Vector3D explosionPos, float splashRadius, float maxDamage, Object source){

        final int ShipCount = allShips.size();
        for (int i = 0; i < ShipCount; i++) {
            Ship someShip = allShips.get(i);
            if(collisionShip == null || someShip != collisionShip) {
                float damage;
                FallOffType type = FallOffType.Linear;
                if(source instanceof AreaCharge)
                    type = FallOffType.Spherical;

                damage = getSplashDamage(someShip, explosionPos, splashRadius, maxDamage, type);

                if (damage > 0) {
                    float equalizedDamage = allShips.get(i).takeEnergy(damage, source);

                    allShips.get(i).hitHullShields(damage, allShips.get(i).getPosition());
                    theGame.touchUI.addDamageLabel(equalizedDamage, someShip.getPosition().x, someShip.getPosition().y, 0, true);
                    recordDamageLabel(equalizedDamage, someShip.getPosition().x, someShip.getPosition().y);
                    // XP is ten per point of equalized damage, halved and rounded up in carnage
                    // mode and doubled in pro mode. E.g. 2.35 damage gives 24 XP, 12 in carnage,
                    // 48 in pro.
                    int xp = Math.round(10f * equalizedDamage);
                    if(_levelDef._gameMode == Level.GameMode.carnage)
                        xp = (int)Math.ceil(xp / 2f);
                    else if (_levelDef._gameMode == Level.GameMode.pro)
                        xp = (int)Math.floor(xp * 2f);

                    // Only the first damaging hit of the turn counts as a hit in the stats; later
                    // splash hits in the same turn log damage with a hit count of 0.
                    int hit = 1;

                    if(_alreadHitThisTurn)
                        hit = 0;
                    getActivePlayer().logNewShipStat(getActivePlayerShipID(), 0, hit, 0, equalizedDamage, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                    _alreadHitThisTurn = true;

                    // XP and its label are only given for damage to ships owned by another player;
                    // self-inflicted splash still logs stats.
                    if (someShip.getPlayerID() != getActivePlayerID()) {
                        logXP(xp, getActivePlayerID(), getActivePlayerShipID());

                        theGame.touchUI.addXPLabel(xp, someShip.getPosition().x, someShip.getPosition().y);

                    }
                    int playerID = someShip.getPlayerID();
                    for(GamePlayer player : theGame.players){
                        if(player.getID() == playerID){
                            player.logNewShipStat(someShip.getShipDef().playerShipID, 0, 0, 0, 0, equalizedDamage, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                            break;
                        }
                    }
                    //Update health bar
                    if (someShip.isActiveShip())
                        gameEventListener.onActiveHealthChanged(someShip.getEnergy() / someShip.getShipDef().startingEnergy);
                }
            }
        }
    }

    /**
     * Damage from an explosion to one ship; distance is measured from the ship's hull edge, so a
     * ship overlapping the blast centre gets a negative distance and more than maxDamage. Returns
     * 0 when splashRadius is zero or negative, or when the edge is at or beyond the radius.
     */
    private float getSplashDamage(Ship hitShip, final Vector3D explosionPos, final float splashRadius, final float maxDamage, final FallOffType type){
        if(splashRadius > 0) {
            Vector3D splashVector = hitShip.getPosition().minus(explosionPos);
            float dist = splashVector.modulus() - hitShip.getHitRadius();
            if (dist < splashRadius) {
                // Spherical falloff follows a quarter circle: maxDamage at distance 0, about
                // 0.87*maxDamage at half the radius, 0 at the radius. E.g. radius 2, dist 1,
                // maxDamage 10 gives 10/2*sqrt(3) ≈ 8.66. A negative dist whose size exceeds the
                // radius makes the square root NaN.
                if(type == FallOffType.Spherical)
                    return (float)(maxDamage / splashRadius * Math.sqrt(splashRadius * splashRadius - (dist) * (dist)));
                else
                    return maxDamage * (1f - dist / splashRadius);
            }
        }
        return 0f;
    }

    /**
     * The first ship viewed is remembered so resetShip can return to it after browsing.
     */
    public void viewNextShip(){
        if (initShip == null)
            initShip = theGame.activePlayer.activeShip;

        theGame.activePlayer.nextShip(_multiplayers != null);
    }

    public void viewPrevShip(){
        if (initShip == null)
            initShip = theGame.activePlayer.activeShip;

        theGame.activePlayer.prevShip(_multiplayers != null);
    }

    public void resetShip(){
        if(initShip != null) {
            theGame.activePlayer.activeShip = initShip;
        }
        // The active ship's definition is always reapplied to the inventory, even when no browsing
        // took place.
        theGame.activePlayer.inventory.applyPlayerShip(theGame.activePlayer.activeShip.getShipDef());
    }

    public void moveCamera(float x, float y){
        moveX = x;
        moveY = y;
    }

    public void scrollCamera(float x, float y){
        theGame.theCamera.scrollLook(-x, y);
    }

    public void singleTap(float touchX, float touchY) {
        android.graphics.PointF p = theGame.theCamera.unproject(touchX, touchY);
        for(Ship s : allShips) {
            Vector3D v = s.getPosition().minus(new Vector3D(p.x, p.y, 0f));
            // Tap tolerance is 1.75 times the hit radius to make small ships easier to select;
            // every ship within range is reported, not just the nearest.
            if (v.modulus() < s.getHitRadius()*1.75f){
                int id = s.getShipDef().playerShipID;
                // A playerShipID of 0 means no player-specific ID, so the ship definition's own ID
                // is reported.
                if(id == 0)
                    id = s.getShipDef().getID();
                gameEventListener.onShipTapped(id, s.getShipDef().offlinePlayerIndex);
            }
        }
    }

    public void singleTouch(float x, float y){
        if(!_blnReplay) {
            if (!lookMode) {
                touchPoint = theGame.theCamera.unproject(x, y);
            }
            if (!lookMode) {
                if (touchMode == TouchMode.startTurn) {
                    // Recording starts on the first aim touch of a turn only when enabled and
                    // allowed, and a new record replaces any old one.
                    if (!_blnRecording && _blnEnableRecording && _blnRecordingMayStart) {
                        _blnRecording = true;
                        Log.d("singleTouch", "STARTED RECORDING");
                        wholeTurnRecord = new StringBuilder();
                    }

                    if (theGame.activePlayer.selectedWeaponType == WeaponType.homingTorpedo
                            || theGame.activePlayer.selectedWeaponType == WeaponType.starJump
                            || theGame.activePlayer.selectedWeaponType == WeaponType.mineField
                            || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField
                            || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMine) {
                        touchMode = TouchMode.setTarget;
                        blnSimPaused = false;
                    } else if(theGame.activePlayer.selectedWeaponType == WeaponType.changeShip
                            || theGame.activePlayer.selectedWeaponType == WeaponType.advancedSensor
                            || theGame.activePlayer.selectedWeaponType == WeaponType.hullBoost
                            || theGame.activePlayer.selectedWeaponType == WeaponType.fuelBoost
                            || theGame.activePlayer.selectedWeaponType == WeaponType.damperHack
                            || theGame.activePlayer.selectedWeaponType == WeaponType.sensorHack
                            || theGame.activePlayer.selectedWeaponType == WeaponType.splashBoost){
                        //these weapons need no aiming
                    }else {
                        startAim(true);
                    }
                } else if (touchMode == TouchMode.startAim) {
                    startAim(true);
                }

                if (touchMode == TouchMode.startThrust) {
                    // Thrust recording keeps an existing record so aiming and thrusting in one
                    // turn share it.
                    if (_blnEnableRecording) {
                        _blnRecording = true;
                        Log.d("singleTouch", "STARTED RECORDING");
                        if (wholeTurnRecord == null)
                            wholeTurnRecord = new StringBuilder();
                    }
                    blnSimPaused = false;
                    touchMode = TouchMode.thrust;
                    // Starting thrust discards any saved shot and undampens the ship, lifting it
                    // off a planet.
                    theGame.activePlayer.activeShip.saveShot(null);
                    gameEventListener.onThrustStarted();
                    theGame.activePlayer.activeShip.setDampened(false);
                    _activeShipOnPlanet = false;
                }
                // Touching again while thrusting releases a dampened ship, but only if it still
                // has fuel.
                if (touchMode == TouchMode.thrust && theGame.activePlayer.activeShip != null && theGame.activePlayer.activeShip.getDampened() && theGame.activePlayer.activeShip.getFuel() > 0) {
                    theGame.activePlayer.activeShip.setDampened(false);
                    _activeShipOnPlanet = false;
                }
                if (touchMode == TouchMode.aim) {
                    blnSimPaused = false;
                    blnSavedShot = false;
                    shotDirection.change(touchPoint.x - theGame.activePlayer.activeShip.position.x, touchPoint.y - theGame.activePlayer.activeShip.position.y, 0);

                    LimitShotPower();

                    gameEventListener.shotSetupChanged(getShotPowerPC(), (float)Math.atan2(touchPoint.y - theGame.activePlayer.activeShip.position.y, touchPoint.x - theGame.activePlayer.activeShip.position.x), _shotSpread);

                    // Aim data capture is flagged to begin only once per aim, while none is held.
                    if (_blnEnableRecording && _aimData == null)
                        _startAimData = true;
                }
                if (touchMode == TouchMode.setTarget) {
                    boolean blnVisibleWeapon = true;

                    if (_target == null)
                        _target = new Vector3D();
                    _target.x = touchPoint.x;
                    _target.y = touchPoint.y;

                    float hitRadius = 0f;

                    // Placement radius depends on the weapon: 1 for mine fields, 0.5 for a cloaked
                    // mine or star jump. Other targeted weapons use 0 and skip the planet check.
                    if (theGame.activePlayer.selectedWeaponType == WeaponType.mineField
                            || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField) {
                        hitRadius = 1f;
                    }
                    else if(theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMine
                            || theGame.activePlayer.selectedWeaponType == WeaponType.starJump){
                        hitRadius = 0.5f;
                    }

                    if( hitRadius > 0) {
                        blnVisibleWeapon = true;
                        for (PlanetDef p : theGame.bodies) {
                            if (MathUtils.collideCircleCircle(_target, p.getPosition(), hitRadius, p.getRadius())) {
                                blnVisibleWeapon = false;//error
                                break;
                            }
                        }
                    }

                    if(theGame.activePlayer.selectedWeaponType == WeaponType.mineField
                            || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField){
                        theGame.touchUI.setAreaTarget(_target, 1f, blnVisibleWeapon);
                    }
                    else {
                        // A cloaked mine also may not be placed overlapping any ship.
                        if(blnVisibleWeapon && theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMine){
                            for(Ship ship : allShips) {
                                if (MathUtils.collideCircleCircle(_target, ship.getPosition(), 0.5f, ship.getHitRadius())) {
                                    blnVisibleWeapon = false;//error
                                    break;
                                }
                            }
                        }

                        theGame.touchUI.setTarget(_target, blnVisibleWeapon);
                    }

                    gameEventListener.onTargetSet(blnVisibleWeapon);
                }
            }
        }
    }

    public void confirmTargetSet(){
        // Only the homing torpedo goes on to aim after its target is confirmed; touchPoint is
        // cleared so the target tap isn't read as an aim.
        if(theGame.activePlayer.selectedWeaponType == WeaponType.homingTorpedo) {
            touchPoint = null;
            touchMode = TouchMode.startAim;
        }
    }
}
