package fenvetix.postero;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.Asteroid;
import fenvetix.postero.drawable.AsteroidGroup;
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.ShockWaveSprite;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.Target;
import fenvetix.postero.drawable.Wreck;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.CollisionRecord;
import fenvetix.postero.provider.DebrisParticleSystem;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.ExplosionDef;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.MineExplodedListener;
import fenvetix.postero.provider.ParticleSystemExpiredListener;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.ShipDestroyedListener;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.TargetExplodedListener;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponCollisionListener;
import fenvetix.postero.provider.WeaponExpiredListener;
import fenvetix.postero.provider.WeaponType;

/**
 * Renderer that also runs the turn-based game: simulation, bot turns, weapon lifecycles,
 * collisions, damage, XP and replay recording. State is touched from the GL thread, the UI thread
 * via Handlers, and short worker threads, so shared lists are guarded by the read/write locks
 * below or fed through concurrent queues.
 */
public class MyRenderer implements GLSurfaceView.Renderer {

    private boolean blnAdvancedSensor;
    private final String SD = "%";

    private final int simulationFPS = 30;
    /**
     * Fixed simulation step in seconds; at 30 fps this is about 0.0333 s, and the star-jump
     * handler passes it as milliseconds (about 33.3 ms) to a single ship update.
     */
    private final double _simulationPeriod = 1 / (double) simulationFPS;

    /**
     * Static, so the simulation age is shared by every renderer instance in the process rather
     * than reset per game.
     */
    private static long _simulationAge = 0L;


    private float maxTurnTimeMove = 8;
    private float maxTurnTimeShoot = 25;
    /**
     * Public and static, yet the constructor overwrites it from the level width, so the last
     * renderer built sets it for all of them.
     */
    public static float TORPEDO_LIFESPAN = 17;

    private final float maxShotPower = 6f;

    private final int intMaxClusterGenerations = 2;


    private final float explosionLifespan = 3f;
    private final float shipExplosionLifespan = 6f;

    private float _maxWeaponExplosionSpeed = 0.7f;

    private final float _boundsMargin = 1.1f;

    /**
     * Like TORPEDO_LIFESPAN, this is reset in the constructor by level width: 22 s when maxX is
     * above 12.5, 14 s when maxX is below 10, otherwise 17 s.
     */
    private float DRONE_LIFESPAN = 17; //in seconds
    private ModelLit4 _droneModel;
    private final float DRONE_RADIUS = 0.12f;


    private final int XP_DESTROY_ANOTHER_SHIP = 10;

    private final float XP_DAMAGE_MULTIPLIER = 10f;
    private final float SPLASH_RADIUS = 0.65f;
    private final float AREA_CHARGE_SPLASH_RADIUS = 1.8f;
    private final float MINE_SPLASH_RADIUS = 1.0f;
    private final float SHIP_EXPLOSION_DAMAGE = 1.3f;

    private final int STANDARD_PARTICLE_COUNT = 5;
    private final float MINE_FIELD_RADIUS = 1.0f;
    private final float MIN_MINE_DISTANCE = 0.5f;
    private final float gridAlphaRate = 0.5f;
    private final float explosionDownScaleVelocity = 0.42f;

    private float _shotSpread = 0f;
    private final float _maxShotSpread = 90f;
    private final float _minShotSpread = 4f;

    /**
     * Minimum gap between two ship-planet hits, in the same units as _simulationAge. Collisions
     * arriving faster than this are ignored for damage and recording, so one contact is not
     * counted again on every frame.
     */
    private final long _maxShipPlanetHitFrequency = 300000000L;
    private long _lastShipPlanetHit;


    private Game theGame;

    private Handler _readoutUpdateHandler;

    private long _lastSimulationAge = -1;
    /**
     * Starting guess for the frame delta in ms. The bot thrust timers advance by this value on
     * each call.
     */
    private float smoothedDeltaRealTime_ms = 17.5f;
    float movAverageDeltaTime_ms = smoothedDeltaRealTime_ms;
    private boolean blnSimPaused = true;
    private boolean blnCurrentShipDestroyed = false;
    private boolean _shipOB = false;
    private float nonProjectileDamageDealt = 0f;
    private AimData _aimData;
    private boolean _shipInAMoveTarget = false, _shipInAllMoveTargets = false, _blnShipChanged = true;
    private boolean _blnReplay;
    private Ship _targetShip = null;
    private ArrayList<Integer> _shipsHit = new ArrayList<>();
    private int _shipsDestroyed = 0, _turnXP = 0;

    private boolean _activeShipOnPlanet = false;

    private boolean _botsTurnShoot = false;

    private boolean _botsTurnMove = false;
    private boolean _botMoving = false;

    private boolean _stahpBotMove = false, _botMovementStarted = false;

    private Vector3D _target;
    private Vector3D _botMoveTarget, _botShotPos, _botShotVel, _replayStarJumpTarget, _botGravityField;

    private float _lastBotMoveMinDistance = 9999f, _botThrustPeriodMS = 1000f, _botThrustIntervalMS = 1000f, _botThrustElapsedMS = 0f, _initialBotThrustPeriod;

    private Vector3D _botThrust;
    private boolean _initialBotThrustOver = false, _newBotThrustPlease = false;
    private Drone _botDrone;
    private Ship _botTargetShip;
    private boolean _alreadHitThisTurn = false;

    private boolean introMode;
    private boolean blnSpeedyReplayGaps;


    private int _laserLoopSound, _torpedoLoopSound, _droneLoopSound;

    private boolean _thisPlayerDiedDuringReplay = false, _thisPlayerDiedDuringTheirTurn = false;

    /**
     * Fair locks: waiting threads get the lock in arrival order, so a steady run of readers cannot
     * starve a writer such as the add-weapon or expire thread.
     */
    ReentrantReadWriteLock weaponsThreadLock = new ReentrantReadWriteLock(true);
    ReentrantReadWriteLock shipsThreadLock = new ReentrantReadWriteLock(true);
    ReentrantReadWriteLock particleSystemsThreadLock = new ReentrantReadWriteLock(true);

    private ArrayList<Ship> allShips = new ArrayList<>();

    private HashMap<Integer, ModelLit4> playerShipModels = new HashMap<Integer, ModelLit4>();
    private HashMap<Integer, ModelLit4> playerShipRingModels = new HashMap<Integer, ModelLit4>();
    private HashMap<Integer, ShipDef> playerShipDefs = new HashMap<Integer, ShipDef>();

    /**
     * Removals are queued rather than applied inside collision callbacks, because those callbacks
     * can run while another thread iterates the lists.
     */
    private ConcurrentLinkedQueue<ProjectileToRemove> removeCollidedProjectiles = new ConcurrentLinkedQueue<ProjectileToRemove>();
    private ConcurrentLinkedQueue<IWeapon> removeExpiredProjectiles = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<Mine> removeMines = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<Target> removeTargets = new ConcurrentLinkedQueue<>();

    private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS = new ConcurrentLinkedQueue<>();
    private ArrayList<IProjectileParticleSystem> particleSystems = new ArrayList<>();

    private ConcurrentLinkedQueue<IProjectileParticleSystem> removeParticleSystems = new ConcurrentLinkedQueue<>();

    private ArrayList<ExplosionSprite> explosionSprites = new ArrayList<>();
    private ArrayList<ShockWaveSprite> shockwaveSprites = new ArrayList<>();

    private ConcurrentLinkedQueue<IWeapon> pendingWeapons = new ConcurrentLinkedQueue<>();
    private Sprite _torpedoSprite, _torpedoFlare, _thrustSprite;

    private HashMap<Integer, Integer> preLoadedTextures;

    private Ship initShip = null;

    private boolean _pendingBotLaserFire = false;

    private TouchMode touchMode;


    private float turnTimeMove = 0;

    private PointF touchPoint, lastTouchPoint;

    float lastNonProjectileCollisionPositionX, lastNonProjectileCollisionPositionY;


    /**
     * Most fields are assigned here before any listener or Runnable is created, so the closures
     * below never see them unset. The level-dependent lifespans and turn times are applied last.
     */
    public MyRenderer(Level level, GameEventListener listener, Context c, JSONObject savedState, int gameID, JSONArray multiplayers, JSONArray offlineShips) {

        addWeapons = new ConcurrentLinkedQueue<>();
        secondaryFireWeapons = new ConcurrentLinkedQueue<>();
        destroyShips = new ConcurrentLinkedQueue<>();
        removeShips = new ConcurrentLinkedQueue<>();
        wrecks = new ArrayList<>();
        _midGrouundBitmap = null;
        _nebBitmap = null;
        _blnEnableRecording = true;
        _blnRecordingMayStart = false;
        lastFrameIndex = 0;
        _blnRecording = false;
        FRAME_DELIMITER = "\n";
        FRAME_TIME_DELIMITER = "_";
        prevFrameRecorded = true;
        registerRestoreState = false;
        recordCloakShipIDs = new ArrayList<>();
        recordUncloakShipIDs = new ArrayList<>();
        lastAShip = -1;
        recordRemovedItems = new ConcurrentLinkedQueue<>();
        recordNewItems = new ConcurrentLinkedQueue<>();
        recordNewExplosionItems = new ConcurrentLinkedQueue<>();
        recordNewCollisionItems = new ConcurrentLinkedQueue<>();
        recordNewAbort = new ConcurrentLinkedQueue<>();
        currentRecordItems = new ArrayList<>();
        recordRemovedPowerUpItems = new ConcurrentLinkedQueue<>();
        recordNewPowerUpItems = new ConcurrentLinkedQueue<>();
        recordNewConsoleMessages = new ConcurrentLinkedQueue<>();
        recordStarJumpTarget = null;
        blnSavedShot = false;
        blnForceUIRefresh = false;
        gameTimeSinceReadoutUpdate = 0;
        readoutUpdatePeriod = 0.2f;
        c_fps = 0;
        intFrameCount = 0;
        framesTime = 0;
        shotDirection = new Vector3D();

        // Runs on the thread that builds the renderer when the intro ends. A human active player
        // gets the start-turn touch mode, and replays get replay mode. A live bot's touch mode is
        // left as it was.
        introFinishedHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                introMode = false;
                if (!_blnReplay && !getActivePlayer().getIsBot()) {
                    touchMode = TouchMode.startTurn;
                } else if (_blnReplay) {
                    touchMode = TouchMode.replay;
                }


                // Per-turn hit and kill tallies restart at the intro so that intro activity does
                // not count toward the turn.
                _shipsHit = new ArrayList<>();
                _shipsDestroyed = 0;
                gameEventListener.onIntroFinished();
            }
        };

        startBotShot = new Runnable() {
            @Override
            public void run() {
            }
        };

        otherShips = new ArrayList<>();
        touchUIUpdatedThisFrame = false;

        // Called when shooting time runs out. blnEndingShot keeps this and the weapon-expired path
        // from both ending the same shot.
        shootTimeOver = new Runnable() {
            @Override
            public void run() {

                gameEventListener.onShootTimeOver(theGame.activePlayer);

                touchPoint = null;
                lastTouchPoint = null;

                if (blnAdvancedSensor) theGame.touchUI.resetSensorRange();

                if (!blnEndingShot) {
                    blnEndingShot = true;
                    if (_blnEnableRecording && _aimData != null) RecordItemRemoved(_aimData);

                    // A short pause before the camera reset and the turn handoff. This blocks
                    // whichever thread runs this Runnable.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Provider.logError2(_context.getApplicationContext(),e, "");
                    }

                    theGame.theCamera.resetLook();

                    touchMode = TouchMode.awaitingResponse;

                    // When the active ship was destroyed, the destroyed-ship path takes the turn
                    // onward instead, so onShotOver is skipped.
                    if (!blnCurrentShipDestroyed)
                        gameEventListener.onShotOver(theGame.activePlayer);

                    blnSimPaused = true;
                    blnEndingShot = false;
                }


            }
        };

        botStuffVector = new Vector3D();


        // Steers a bot-controlled drone in burn-then-coast cycles. When a new burn is requested,
        // it samples thrust directions and burn lengths and keeps the one whose predicted path
        // ends closest to _botMoveTarget.
        calculateActiveBotDroneMove = new Runnable() {
            @Override
            public void run() {
                if (_newBotThrustPlease) {
                    _newBotThrustPlease = false;
                    // The read lock keeps _botMoveTarget from being nulled by a collision or
                    // dampen handler while it is used below.
                    botMoveTargetLock.readLock().lock();
                    try {

                        float dist = _botMoveTarget.minus(_botDrone.getPosition()).modulus();

                        // The burn period is capped at 400 ms just below, so the cap takes effect
                        // from a distance of 3.2 (3.2 * 125 = 400). The interval, or coast time,
                        // equals the burn period, up to the same cap.
                        _botThrustPeriodMS = dist * 125;                       // 500ms at dist=4


                        if (_botThrustPeriodMS > 400) _botThrustPeriodMS = 400;
                        _botThrustIntervalMS = Math.min(_botThrustPeriodMS, 400);

                        float minDistance = 99999f;

                        Vector3D testVelocity = new Vector3D();

                        ArrayList<Ship> botShips = new ArrayList<Ship>();

                        for (Ship s : otherShips) {
                            if (s.getPlayerID() == getActivePlayerID()) {
                                botShips.add(s);
                            }
                        }

                        int testAngles = 10;
                        // A random starting angle within one 36-degree step, so repeated searches
                        // do not always test the same 10 headings.
                        float angleOffset = (float) ((Math.random() * 360) / testAngles);

                        // Tests burns of 100, 300 and 500 ms at 10 headings each, 30 candidates in
                        // all. The winning burn time replaces the distance-based period set above.
                        for (float burnTime_ms = 100; burnTime_ms <= 500; burnTime_ms += 200) {
                            for (float angle = 0 + angleOffset; angle < (angleOffset + 360); angle += 360 / testAngles) {

                                if (_botThrust == null) _botThrust = new Vector3D();

                                testVelocity.x = (float) (_botDrone.getNextVelocity().x + ((burnTime_ms / 1000) * _botDrone.getThrust()) * Math.cos(Math.toRadians(angle)));
                                testVelocity.y = (float) (_botDrone.getNextVelocity().y + ((burnTime_ms / 1000) * _botDrone.getThrust()) * Math.sin(Math.toRadians(angle)));

                                float dis = Projectile.CalculateShotGoodness(_botDrone.getPosition(), testVelocity, _botDrone.getRadius(), _botMoveTarget, theGame.bodies, botShips, _botDrone.getLifeRemainingSecs(), 30f, theGame.theCamera.getFOVY(), false, botStuffVector, true);

                                if (dis < minDistance) {
                                    minDistance = dis;
                                    _botThrustPeriodMS = burnTime_ms;
                                    _botThrust.change(testVelocity.x - _botDrone.getNextVelocity().x, testVelocity.y - _botDrone.getNextVelocity().y, 0);
                                }
                            }
                        }

                        Log.d("calcMOVE", "ACTIVE Bot move calc result: " + _botThrustPeriodMS + "ms burn, supposedly " + minDistance + " from target.");

                        // No thrust is applied if even the best path misses by more than 3 units,
                        // or does worse than the previous search. This stops the drone from
                        // chasing a target it is moving away from.
                        if (minDistance > 3 || minDistance > _lastBotMoveMinDistance) {
                            _botThrust.change(0, 0, 0);
                            _botThrustPeriodMS = 0;
                        }

                        _lastBotMoveMinDistance = minDistance;

                    } finally {
                        botMoveTargetLock.readLock().unlock();
                    }
                }

                // One cycle lasts burn plus coast. After it, the elapsed time resets and a fresh
                // search is requested for the next call.
                if (_botThrustElapsedMS > (_botThrustPeriodMS + _botThrustIntervalMS)) {
                    _botThrustElapsedMS = 0;
                    _botThrust.change(0, 0, 0);
                    _newBotThrustPlease = true;
                }

                Log.d("calcMove", "_botThrustElapsedMS = " + String.valueOf(_botThrustElapsedMS) + ", _botThrustPeriodMS = " + String.valueOf(_botThrustPeriodMS));

                // Thrust is applied only during the first _botThrustPeriodMS of each cycle. The
                // rest of the cycle coasts.
                if (_botThrustElapsedMS >= 0 && _botThrustElapsedMS < _botThrustPeriodMS) {
                    _botDrone.setThrust(_botThrust.x, _botThrust.y);
                } else {
                    _botDrone.setThrust(0, 0);
                }

                _botThrustElapsedMS += smoothedDeltaRealTime_ms;
            }
        };

        // The same burn/coast steering as the drone version, but for the bot's active ship. The
        // first call applies the precomputed initial burn from calculateBotMove, plus a push
        // against local gravity.
        calculateActiveBotMove = new Runnable() {
            @Override
            public void run() {


                if (!_botMovementStarted) {
                    _botMovementStarted = true;

                    _lastBotMoveMinDistance = 99999f;

                    // The ship must stop being dampened and the simulation must resume, or the
                    // thrust set below would have no effect.
                    getActivePlayer().activeShip.setDampened(false);
                    resumeGame();

                    _botThrustPeriodMS = _initialBotThrustPeriod;
                    _botThrustIntervalMS = 1000;

                    Log.d("calcMOVE", "_botThrustPeriodMS = " + String.valueOf(_botThrustPeriodMS));


                    if (_botGravityField == null) _botGravityField = new Vector3D();
                    Projectile.getGravityField(getActivePlayer().activeShip.getPosition(), theGame.bodies, _botGravityField);
                    //try applying a push to counter gravitational forces
                    _botGravityField.multiply(-1);

                    _botThrust.add(_botGravityField);


                } else if (_initialBotThrustOver && _newBotThrustPlease && _botMoveTarget != null) {
                    _newBotThrustPlease = false;


                    botMoveTargetLock.readLock().lock();

                    try {

                        float dist = _botMoveTarget.minus(getActivePlayer().activeShip.getPosition()).modulus();

                        _botThrustPeriodMS = dist * 125;                       // 500ms at dist=4


                        if (_botThrustPeriodMS > 400) _botThrustPeriodMS = 400;
                        _botThrustIntervalMS = Math.min(_botThrustPeriodMS, 400);

                        float minDistance = 99999f;

                        Vector3D testVelocity = new Vector3D();

                        ArrayList<Ship> botShips = new ArrayList<Ship>();

                        for (Ship s : otherShips) {
                            if (s.getPlayerID() == getActivePlayerID()) {
                                botShips.add(s);
                            }
                        }

                        int testAngles = 10;
                        float angleOffset = (float) ((Math.random() * 360) / testAngles);

                        for (float burnTime_ms = 100; burnTime_ms <= 500; burnTime_ms += 200) {
                            for (float angle = 0 + angleOffset; angle < (angleOffset + 360); angle += 360 / testAngles) {

                                if (_botThrust == null) _botThrust = new Vector3D();

                                testVelocity.x = (float) (getActivePlayer().activeShip.getNextVelocity().x + ((burnTime_ms / 1000) * getActivePlayer().activeShip.getThrust()) * Math.cos(Math.toRadians(angle)));
                                testVelocity.y = (float) (getActivePlayer().activeShip.getNextVelocity().y + ((burnTime_ms / 1000) * getActivePlayer().activeShip.getThrust()) * Math.sin(Math.toRadians(angle)));

                                // The look-ahead time is the move time left in the turn plus half
                                // the ship's dampen time.
                                float dis = Projectile.CalculateShotGoodness(getActivePlayer().activeShip.getPosition(), testVelocity, getActivePlayer().activeShip.getHitRadius(), _botMoveTarget, theGame.bodies, botShips, maxTurnTimeMove - turnTimeMove + (getActiveShipDef().dampen / 2f), 30f, theGame.theCamera.getFOVY(), true, botStuffVector, true);

                                if (dis < minDistance) {
                                    minDistance = dis;
                                    _botThrustPeriodMS = burnTime_ms;
                                    _botThrust.change(testVelocity.x - getActivePlayer().activeShip.getNextVelocity().x, testVelocity.y - getActivePlayer().activeShip.getNextVelocity().y, 0);
                                }
                            }
                        }

                        Log.d("calcMOVE", "ACTIVE Bot move calc result: " + _botThrustPeriodMS + "ms burn, supposedly " + minDistance + " from target.");

                        if (minDistance > 3 || minDistance > _lastBotMoveMinDistance) {
                            _botThrust.change(0, 0, 0);
                            _botThrustPeriodMS = 0;
                        }

                        _lastBotMoveMinDistance = minDistance;

                    } finally {
                        botMoveTargetLock.readLock().unlock();
                    }


                }

                // The first completed cycle also marks the initial burn as over, which enables the
                // re-planning branch above.
                if (_botThrustElapsedMS > (_botThrustPeriodMS + _botThrustIntervalMS)) {
                    _botThrustElapsedMS = 0;
                    _initialBotThrustOver = true;
                    _botThrust.change(0, 0, 0);
                    _newBotThrustPlease = true;
                }

                Log.d("calcMove", "_botThrustElapsedMS = " + String.valueOf(_botThrustElapsedMS) + ", _botThrustPeriodMS = " + String.valueOf(_botThrustPeriodMS));

                if (_botThrustElapsedMS >= 0 && _botThrustElapsedMS < _botThrustPeriodMS) {
                    getActivePlayer().activeShip.setThrust(_botThrust.x, _botThrust.y, 0);
                } else {
                    getActivePlayer().activeShip.setThrust(0, 0, 0);
                }

                _botThrustElapsedMS += smoothedDeltaRealTime_ms;
            }
        };

        //first calculate move target, second calculate thrust
        calculateBotMove = new Runnable() {
            @Override
            public void run() {

                Vector3D gm = new Vector3D();

                ArrayList<Ship> botShips = new ArrayList<Ship>();

                int enemyCount = 0;

                shipsThreadLock.readLock().lock();

                try {
                    for (Ship s : otherShips) {
                        if (s.getPlayerID() == getActivePlayerID()) {
                            botShips.add(s);
                        } else {
                            enemyCount++;
                        }
                    }
                } finally {
                    shipsThreadLock.readLock().unlock();
                }

                // With no enemy ships left there is nothing to move toward, so the bot's turn ends
                // at once.
                if (enemyCount == 0) {
                    endTurn();
                } else {

                    _botMoveTarget = new Vector3D();

                    float maxQuality = 0, quality;

                    int gridColumns = 15;
                    // The row count keeps grid cells roughly square. For example, with maxX 12 and
                    // maxY 8 there are 15 columns and 10 rows.
                    int gridRows = (int) ((_levelDef.maxY / _levelDef.maxX) * gridColumns);

                    float testX = _levelDef.maxX * 0.75f, testY = _levelDef.maxY * 0.75f;

                    for (float x = -testX; x < testX; x += (testX * 2) / gridColumns) {
                        for (float y = -testY; y < testY; y += (testY * 2) / gridRows) {

                            quality = evaluateMoveTargetQuality(x, y, getActivePlayer().activeShip.getHitRadius() * 2);

                            if (quality > maxQuality) {
                                maxQuality = quality;
                                _botMoveTarget.change(x, y, 0);
                            }


                        }
                    }

                    //test to avoid the ship just sitting there and not moving
                    quality = evaluateMoveTargetQuality(getActivePlayer().activeShip.getPosition().x, getActivePlayer().activeShip.getPosition().y, getActivePlayer().activeShip.getHitRadius() * 2);

                    // The turn also ends if the best grid point scores no higher than staying put.
                    // Without this check the bot could burn fuel to reach an equally good spot.
                    if (maxQuality <= 0 || maxQuality <= quality) {
                        endTurn();
                    } else {
                        Vector3D p = theGame.activePlayer.activeShip.getPosition().clone();
                        Vector3D v = new Vector3D();

                        float incrementPerLoop = 0.1f;
                        float angle;
                        float minDistance = 99999f;

                        // The tiny extra radius keeps the test start outside the ship's own hit
                        // circle.
                        float r = theGame.activePlayer.activeShip.getHitRadius() + 0.000001f, score;

                        int testAngles = 36;
                        float angleOffset = (float) ((Math.random() * 360) / testAngles);

                        // Tests burn amounts of about 0.2 to 0.7, at 36 headings each. A burn
                        // amount times 1000 becomes the initial burn period in ms, for example 0.5
                        // gives 500 ms.
                        for (float burnAmount = 0.2f; burnAmount < 0.75f; burnAmount += incrementPerLoop) {
                            for (angle = 0 + angleOffset; angle < (angleOffset + 360); angle += 360 / testAngles) {

                                if (_botThrust == null) _botThrust = new Vector3D();

                                v.x = (float) (getActivePlayer().activeShip.getThrust() * burnAmount * Math.cos(Math.toRadians(angle)));
                                v.y = (float) (getActivePlayer().activeShip.getThrust() * burnAmount * Math.sin(Math.toRadians(angle)));

                                score = Projectile.CalculateShotGoodness(p, v, r, _botMoveTarget, theGame.bodies, botShips, maxTurnTimeMove, 30f, theGame.theCamera.getFOVY(), false, gm, true);

                                if (score < minDistance) {
                                    _initialBotThrustPeriod = burnAmount * 1000;
                                    minDistance = score;
                                    _botThrust.change(v.x, v.y, 0);
                                }
                            }
                        }

                        // Movement starts only if some burn is predicted to pass within 2 units of
                        // the target. Resetting these flags arms calculateActiveBotMove to begin
                        // from its first-call branch.
                        if (minDistance < 2.0f) {
                            _initialBotThrustOver = false;
                            _botMovementStarted = false;
                            _stahpBotMove = false;
                            _botMoving = true;
                        } else {
                            endTurn();
                        }

                    }

                }
            }
        };

        _lastActivatedSpecial = null;
        _lastActivatedAugment = null;
        botMoveTargetLock = new ReentrantReadWriteLock();
        wasFirstTouch = true;
        _abortWeapon = false;
        _pendingSplashDamage = new ConcurrentLinkedQueue<>();

        // Runs the star jump on the handler's thread: the ship moves to _target, takes one
        // simulation step, then is dampened in place. A single XP point is logged at the new
        // position.
        starJumpActivated = new Handler() {
            @Override
            public void handleMessage(Message message) {

                c_soundProvider.playSound(R.raw.star_jump);

                theGame.activePlayer.activeShip.setDampened(false);

                if (!getActivePlayer().getIsBot()) touchMode = TouchMode.startTurn;

                Log.d("star jump", "touch mode: " + touchMode.name() + " , sim paused: " + String.valueOf(blnSimPaused));

                theGame.activePlayer.activeShip.changePosition(_target);
                theGame.activePlayer.activeShip.Update(theGame.bodies, otherShips, _levelDef, null, ((float) _simulationPeriod * 1000));
                theGame.activePlayer.activeShip.Dampen();

                theGame.touchUI.setTarget(null, false);

                logXP(1, theGame.activePlayer.activeShip.getPosition().x, theGame.activePlayer.activeShip.getPosition().y);
            }
        };

        // Drains addWeapons into the active weapon list under the write lock, recording and
        // announcing each new weapon.
        addWeaponsFunc = new Runnable() {
            @Override
            public void run() {
                weaponsThreadLock.writeLock().lock();
                int generation = 1;
                try {
                    AddWeapon newWeapon;
                    do {
                        newWeapon = addWeapons.poll();
                        if (newWeapon != null) {
                            theGame.activeWeapons.add(newWeapon.weapon);
                            if (newWeapon.weapon instanceof ClusterBomb) {
                                if (_blnEnableRecording) RecordItemAdded((ClusterBomb) newWeapon.weapon);
                                generation = ((ClusterBomb) newWeapon.weapon).getGeneration();
                                gameEventListener.onWeaponSpawned(WeaponType.cluster);
                            }
                            if (newWeapon.weapon instanceof SpreadCannonBall) {
                                if (_blnEnableRecording) RecordItemAdded((SpreadCannonBall) newWeapon.weapon);
                                gameEventListener.onWeaponSpawned(WeaponType.canon);
                            } else if (newWeapon.weapon instanceof Drone) {
                                if (_blnEnableRecording) RecordItemAdded((Drone) newWeapon.weapon);
                                gameEventListener.onWeaponSpawned(WeaponType.drone);
                            }
                        }
                    } while (newWeapon != null);

                    // The generation of the last cluster bomb drained decides this. Past
                    // generation 2 the player can no longer split bombs, so touch input is turned
                    // off.
                    if (generation > 2) touchMode = TouchMode.none;
                } finally {
                    weaponsThreadLock.writeLock().unlock();
                }
            }
        };

        // Takes one pending weapon and, if it is a torpedo or homing torpedo, adds it to the
        // active list and gives it a point light. Other weapon types polled here are dropped.
        torpedoFired = new Handler() {
            @Override
            public void handleMessage(Message message) {
                touchMode = TouchMode.none;
                IWeapon weapon = pendingWeapons.poll();
                if (weapon instanceof Torpedo || weapon instanceof HomingTorpedo) {
                    weaponsThreadLock.writeLock().lock();
                    // An area charge plays an extra firing sound. Otherwise both branches start
                    // the same looped ambiance.
                    if (weapon instanceof AreaCharge) {
                        c_soundProvider.playSound(R.raw.area_charge_fire);
                        _torpedoLoopSound = c_soundProvider.playLoopedSound(R.raw.torped_ambiance);
                    } else {
                        _torpedoLoopSound = c_soundProvider.playLoopedSound(R.raw.torped_ambiance);
                    }
                    c_soundProvider.playSound(R.raw.torpedo_fire);
                    try {
                        theGame.activeWeapons.add(weapon);
                        if (_blnEnableRecording) RecordItemAdded((IRecordable) weapon);
                        theGame.theLighting.addPointLight((ILightSource) weapon, ((Projectile) weapon).position, new float[]{1f, 1f, 1f, 1f}, new float[]{1f, 1f, 1f, 1f}, new float[]{1f, 1f, 1f, 1f}, ((ILightSource) weapon).getLightAttenuation());
                        gameEventListener.onWeaponSpawned(WeaponType.torpedo);
                        // A homing torpedo keeps touch input open, so the player can then set its
                        // target.
                        if (weapon instanceof HomingTorpedo) touchMode = TouchMode.secondaryFireWeapon;
                    } finally {
                        weaponsThreadLock.writeLock().unlock();
                    }
                }
            }
        };

        // Each expiry queues its weapon and starts its own thread. That thread polls one queued
        // weapon, which may differ from this call's weapon when expiries overlap, but every queued
        // weapon is still handled exactly once.
        weaponExpired = new WeaponExpiredListener() {
            @Override
            public void onExpired(IWeapon weapon) {
                removeExpiredProjectiles.add(weapon);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean blnShotOver = true;
                        int remainingWeapons;

                        weaponsThreadLock.writeLock().lock();
                        try {
                            IWeapon expired = removeExpiredProjectiles.poll();
                            theGame.activeWeapons.remove(expired);

                            if (expired instanceof IRecordable) RecordItemRemoved((IRecordable) expired);

                            if (expired instanceof ILightSource) theGame.theLighting.removeLight((ILightSource) expired);

                            if (expired instanceof HomingTorpedo) {
                                theGame.touchUI.setTarget(null, false);
                                c_soundProvider.stopSound(_torpedoLoopSound);
                            }
                            if (expired instanceof Torpedo) {
                                c_soundProvider.stopSound(_torpedoLoopSound);
                            }
                            if (expired instanceof Drone) {
                                c_soundProvider.stopSound(_droneLoopSound);
                                ((Drone) expired).stopSound();
                            }
                            if (expired instanceof Laser) {
                                c_soundProvider.stopSound(_laserLoopSound);

                                // Laser damage is added up over the beam's life and paid out here
                                // once. For example, 0.35 total damage gives 4 XP.
                                int xp = Math.abs(Math.round(nonProjectileDamageDealt * 10.0f));

                                if (nonProjectileDamageDealt > 0) {
                                    theGame.activePlayer.logNewShipStat(theGame.activePlayer.activeShip.getShipDef().playerShipID, 0, 0, 0, nonProjectileDamageDealt, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                    theGame.touchUI.addDamageLabel(nonProjectileDamageDealt, lastNonProjectileCollisionPositionX, lastNonProjectileCollisionPositionY, 0, true);
                                    recordDamageLabel(nonProjectileDamageDealt, lastNonProjectileCollisionPositionX, lastNonProjectileCollisionPositionY);
                                } else if (nonProjectileDamageDealt < 0) {
                                    blnShotOver = false;
                                }

                                if (xp > 0) logXP(xp, lastNonProjectileCollisionPositionX, lastNonProjectileCollisionPositionY);

                                nonProjectileDamageDealt = 0;
                                gameEventListener.playerStatusChanged();
                            }

                            // Read while the lock is still held, so the end-of-shot check below
                            // sees the count right after this removal.
                            remainingWeapons = theGame.activeWeapons.size();
                        } finally {
                            weaponsThreadLock.writeLock().unlock();
                        }

                        // The shot ends only when the last weapon is gone, and only once;
                        // blnEndingShot blocks concurrent enders.
                        if (blnShotOver && remainingWeapons == 0 && !blnEndingShot) {
                            blnEndingShot = true;

                            if (_blnEnableRecording && _aimData != null) RecordItemRemoved(_aimData);

                            // If a ship-destroyed sequence holds endShotLock, wait for it to
                            // finish. Otherwise pause 800 ms so the last explosion can play.
                            if (endShotLock.isLocked()) {
                                endShotLock.lock();
                                endShotLock.unlock();
                            } else {
                                try {
                                    Thread.sleep(800);
                                } catch (InterruptedException e) {
                                    Provider.logError2(_context.getApplicationContext(), e, "");
                                }
                            }

                            theGame.theCamera.resetLook();
                            theGame.activePlayer.activeShip.resetFuel();

                            touchMode = TouchMode.awaitingResponse;

                            if (blnAdvancedSensor) theGame.touchUI.resetSensorRange();

                            if (!blnCurrentShipDestroyed)
                                gameEventListener.onShotOver(theGame.activePlayer);

                            blnSimPaused = true;
                            blnEndingShot = false;
                        }
                    }
                }).start();
            }
        };

        blnEndingShot = false;

        // Routes every projectile collision. Weapon hits first, then ship-planet, ship-mine,
        // ship-ship ramming, powerup pickup, asteroid hits and debris on planets. Each branch also
        // records the collision for replay when recording is on.
        projectileCollision = new ProjectileCollisionListener() {

            @Override
            public void onCollision(Projectile projectile, PlanetDef planet, PowerUp pu, Mine mine, Target target, Ship ship, AsteroidGroup asteroidGroup, Vector3D collVel, Vector3D collLocation, boolean blnBodyUnlocked) {

                String aID = "";
                if (projectile instanceof IWeapon) aID = "weapon" + String.valueOf(Inventory.toID(Inventory.getType((IWeapon) projectile)));
                else if (projectile instanceof Ship) aID = "ship";

                String bID = "";
                if (planet != null) {

                    // A ship hitting a planet is recorded only outside the repeat-hit window,
                    // matching the damage check further down.
                    if (aID != "ship" || _simulationAge - _lastShipPlanetHit > _maxShipPlanetHitFrequency) {
                        bID = "body";
                    }

                }
                if (ship != null) bID = "ship";
                if (pu != null) bID = "powerup";

                // With the harvest augment, a weapon touching a powerup collects it rather than
                // destroying it, and the collision is recorded as "harvest".
                if (pu != null && getActiveShipDef().getAugmentPowerupHarvest()) {
                    aID = "harvest";
                }

                if (mine != null) bID = "mine";
                if (asteroidGroup != null) bID = "asteroid";

                // The identity comparisons only match the literals set above, so a collision with
                // an unrecognised side is not recorded.
                if (_blnRecording && aID != "" && bID != "") {
                    recordNewCollisionItems.add(new CollisionRecord(aID, bID));
                }

                if (projectile instanceof Torpedo || projectile instanceof AreaCharge || projectile instanceof HomingTorpedo || projectile instanceof ClusterBomb || projectile instanceof SpreadCannonBall || projectile instanceof Drone) {
                    _readoutUpdateHandler.sendEmptyMessage(0);
                    if ((pu != null) && getActiveShipDef().getAugmentPowerupHarvest()) {
                        collectPowerup(getActivePlayer().activeShip, pu);
                        c_soundProvider.playSound(R.raw.powerup_collected);
                    } else {

                        if (pu != null) {
                            destroyPowerUp(pu);
                        }
                        if (mine != null) {
                            mineExploded.onExploded(mine, null);
                        }
                        if (target != null) {
                            targetExploded.onExploded(target);
                        }
                        // Asteroid groups handle their own split, and the projectile is not queued
                        // for removal on that path.
                        if (asteroidGroup != null) {
                            asteroidGroup.splitGroup(projectile, planet, ship, (IWeapon) projectile, collVel);
                        } else {

                            removeCollidedProjectiles.add(new ProjectileToRemove(projectile, ship, false));

                            if (projectile instanceof IRecordable) RecordItemRemoved(projectile);


                            if (projectile instanceof Torpedo) {
                                c_soundProvider.playSound(R.raw.torpedo_hit);
                                c_soundProvider.stopSound(_torpedoLoopSound);
                            } else if (projectile instanceof HomingTorpedo) {
                                c_soundProvider.playSound(R.raw.torpedo_hit);
                                c_soundProvider.stopSound(_torpedoLoopSound);
                            } else if (projectile instanceof SpreadCannonBall) {
                                c_soundProvider.playSound(R.raw.cannon_hit);
                            } else if (projectile instanceof Drone) {
                                // A drone hit ends any bot drone steering. The target is cleared
                                // under the write lock so the steering Runnables, which read it
                                // under the read lock, never see it half-changed.
                                _botMoving = false;
                                botMoveTargetLock.writeLock().lock();
                                _botMoveTarget = null;
                                botMoveTargetLock.writeLock().unlock();
                                _newBotThrustPlease = false;
                                _botsTurnMove = false;
                                c_soundProvider.playSound(R.raw.drone_hit);
                                c_soundProvider.stopSound(_droneLoopSound);
                            } else {
                                ((ClusterBomb) projectile).setCollided();
                                c_soundProvider.playSound(R.raw.cluster_hit);
                            }

                            Vector3D vel;

                            // Explosion direction: the collision velocity for moving bodies,
                            // outward from a planet or ship surface (halved for ships), or else
                            // the projectile's own velocity.
                            if (blnBodyUnlocked) {
                                vel = collVel.clone();
                                c_soundProvider.playSound(R.raw.planet_hit_modifier);
                            } else if (planet != null) {
                                vel = projectile.position.minus(planet.getPosition());
                                c_soundProvider.playSound(R.raw.planet_hit_modifier);
                            } else if (ship != null) {
                                vel = projectile.position.minus(ship.getPosition());
                                vel.multiply(0.5f);
                                c_soundProvider.playSound(R.raw.ship_hit_modifier);
                            } else if (collVel == null) {
                                vel = projectile.velocity.clone();
                            } else {
                                vel = collVel.clone();
                            }

                            showWeaponExplosion(projectile, vel, blnBodyUnlocked, collVel, planet);

                            if (ship != null) {
                                int shipPlayerShipID = getActivePlayerShipID();

                                float dmg = getWeaponDamage(projectile);

                                if (dmg > 0) {
                                    shipHit(ship);

                                    ship.hitHullShields(dmg, projectile.position);

                                    // In replay, energy and stats are not changed again, because
                                    // the recording already holds their results. The hull flash
                                    // and damage label still show.
                                    if (!_blnReplay) {

                                        dmg = ship.takeEnergy(dmg, projectile);

                                        if (ship.isActiveShip())
                                            gameEventListener.onActiveHealthChanged(ship.getEnergy() / ship.getShipDef().startingEnergy);


                                        int xp = Math.abs(Math.round(dmg * XP_DAMAGE_MULTIPLIER));
                                        if (xp > 0) {

                                            // The first damaging hit in a turn adds 1 to the combo
                                            // stat. Later hits add 0.
                                            int _nextCombo = !_alreadHitThisTurn ? 1 : 0;
                                            _alreadHitThisTurn = true;
                                            theGame.activePlayer.logNewShipStat(shipPlayerShipID, 0, _nextCombo, 0, dmg, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);

                                            int shipPlayerID = ship.getPlayerID();
                                            for (GamePlayer p : theGame.players) {
                                                if (p.getID() == shipPlayerID) {
                                                    p.logNewShipStat(ship.getShipDef().playerShipID, 0, 0, 0, 0, dmg, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                                    break;
                                                }
                                            }

                                            // XP is not awarded for hitting ships of the active
                                            // player's own side.
                                            if (shipPlayerID != getActivePlayerID()) logXP(xp, projectile.position.x, projectile.position.y);
                                        }

                                    }

                                    if (Math.abs(dmg) > 0) {
                                        theGame.touchUI.addDamageLabel(dmg, projectile.position.x, projectile.position.y, ship.getID(), true);
                                        recordDamageLabel(dmg, projectile.position.x, projectile.position.y);
                                    }

                                }
                                gameEventListener.playerStatusChanged();
                            }
                        }

                    }

                } else if (projectile instanceof Ship && planet != null) {

                    // The cooldown keeps a ship resting against a planet from taking damage on
                    // every frame.
                    if (_simulationAge - _lastShipPlanetHit > _maxShipPlanetHitFrequency) {
                        _lastShipPlanetHit = _simulationAge;

                        c_soundProvider.playSound(R.raw.ship_planet_hit);

                        if (_botMoving) _stahpBotMove = true;

                        ((Ship) projectile).setDampened(true);
                        _activeShipOnPlanet = true;

                        PlanetDef pd = null;
                        if (planet != null) pd = (PlanetDef) planet;

                        // Crash damage is a quarter of the impact speed, for example 2.0 units/s
                        // gives 0.5.
                        float dmg = collVel.modulus() / 4;

                        // If the hit will empty the active ship's energy, input is locked at once
                        // so the player cannot act during the destruction sequence.
                        if (((Ship) projectile).getID() == theGame.activePlayer.activeShip.getID() && ((Ship) projectile).getEnergy() - dmg < 0) {
                            touchMode = TouchMode.none;
                        }
                        float hit = ((Ship) projectile).takeEnergy(dmg, pd);

                        ((Ship) projectile).hitHullShields(hit, planet.getPosition());

                        if (((Ship) projectile).isActiveShip())
                            gameEventListener.onActiveHealthChanged(((Ship) projectile).getEnergy() / ((Ship) projectile).getShipDef().startingEnergy);

                        theGame.touchUI.addDamageLabel(hit, projectile.position.x, projectile.position.y, ((Ship) projectile).getID(), false);
                        recordDamageLabel(hit, projectile.position.x, projectile.position.y);

                        int shipPlayerID = ((Ship) projectile).getPlayerID();

                        for (GamePlayer p : theGame.players) {
                            if (p.getID() == shipPlayerID) {
                                p.logNewShipStat(((Ship) projectile).getShipDef().playerShipID, 0, 0, 0, 0, hit, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                break;
                            }
                        }

                        gameEventListener.playerStatusChanged();
                    }

                } else if (projectile instanceof Ship && mine != null) {
                    c_soundProvider.playSound(R.raw.ship_hit_modifier);

                    if (!_blnReplay) {

                        Ship s = (Ship) projectile;

                        Mine m = null;
                        if (mine != null) m = (Mine) mine;


                        float dmg = mine.getCollisionDamage();

                        if (s.getID() == theGame.activePlayer.activeShip.getID() && s.getEnergy() - dmg < 0) {
                            touchMode = TouchMode.none;
                        }

                        float hit = s.takeEnergy(dmg, m);

                        s.hitHullShields(hit, mine.getPosition());

                        if (s.isActiveShip())
                            gameEventListener.onActiveHealthChanged(s.getEnergy() / s.getShipDef().startingEnergy);


                        theGame.touchUI.addDamageLabel(hit, projectile.position.x, projectile.position.y, s.getID(), false);
                        recordDamageLabel(hit, projectile.position.x, projectile.position.y);


                        int xp = Math.round(10 * hit);


                        // Mine XP is 10 per damage point, halved (rounded up) in carnage mode and
                        // doubled in pro mode. For example, 0.45 damage gives 5 XP, then 3 in
                        // carnage or 10 in pro.
                        if (_levelDef._gameMode == Level.GameMode.carnage) {
                            xp = (int) Math.ceil(xp / 2f);
                        } else if (_levelDef._gameMode == Level.GameMode.pro) {
                            xp = (int) Math.floor(xp * 2);
                        }

                        for (GamePlayer p : theGame.players) {
                            if (p.getID() == mine.getPlayerID()) {
                                int _nextCombo = !_alreadHitThisTurn ? 1 : 0;
                                _alreadHitThisTurn = true;
                                p.logNewShipStat(mine.getPlayerShipID(), 0, _nextCombo, 0, hit, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                logXP(xp, mine.getPlayerID(), mine.getPlayerShipID());
                                if (p.getID() == Provider.getPlayerID(_context)) {
                                    theGame.touchUI.addXPLabel(xp, s.getPosition().x, s.getPosition().y);
                                }
                                break;
                            }
                        }

                        int p1VictimID = s.getPlayerID();
                        for (GamePlayer p : theGame.players) {
                            if (p.getID() == p1VictimID) {
                                p.logNewShipStat(s.getShipDef().playerShipID, 0, 0, 0, 0, hit, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                break;
                            }
                        }

                        // The triggering ship is passed in so the blast loop in mineExploded skips
                        // it, since its contact damage was already applied here.
                        mineExploded.onExploded(m, s);

                    }

                    gameEventListener.playerStatusChanged();

                } else if (projectile instanceof Ship && ship != null && ship.getID() != theGame.activePlayer.activeShip.getID()) {

                    c_soundProvider.playSound(R.raw.ship_ship_hit);

                    shipHit(ship);

                    Ship rammer = (Ship) projectile, rammed = ship;

                    float dmg;

                    float velDot = collVel.modulus();

                    Vector3D vel1 = ship.getPosition().minus(collLocation);
                    vel1.normalize();

                    // mag is the angle of the contact normal, pointing from the contact point
                    // toward the rammed ship.
                    float mag = (float) Math.atan2(vel1.y, vel1.x);

                    // split the impact into a push along the contact line (rammed ship) and the remainder (rammer)
                    float enemyRot = mag - (float) Math.atan2(collVel.y, collVel.x);

                    // The rammed ship keeps its velocity plus the impact speed times
                    // cos(enemyRot), projected on the contact normal.
                    vel1.x = rammed.velocity.x + (float) (velDot * Math.cos(enemyRot) * Math.cos(mag));
                    vel1.y = rammed.velocity.y + (float) (velDot * Math.cos(enemyRot) * Math.sin(mag));

                    float mag2;

                    // The rammer keeps the sin(enemyRot) part along a perpendicular. Which
                    // perpendicular is used depends on the quadrant of the rammed ship's new
                    // velocity.
                    if ((vel1.x < 0 && vel1.y > 0) || (vel1.x > 0 && vel1.y < 0)) {
                        mag2 = (float) (mag + Math.PI / 2);
                    } else {
                        mag2 = (float) (mag - Math.PI / 2);
                    }

                    Vector3D vFriendly = new Vector3D();
                    vFriendly.x = (float) (velDot * Math.sin(enemyRot) * Math.cos(mag2));
                    vFriendly.y = (float) (velDot * Math.sin(enemyRot) * Math.sin(mag2));

                    // Damage is a fifth of the speed component along the contact normal. A head-on
                    // hit at speed 1.5 gives 0.3, and a glancing hit gives close to 0.
                    dmg = (float) (Math.abs((collVel.modulus() / 5) * Math.cos(enemyRot)));


                    if (!_blnReplay) {

                        int xp = Math.round(dmg * 10);

                        theGame.activePlayer.logNewShipStat(rammer.getShipDef().playerShipID, 0, 0, 0, dmg, dmg, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);

                        int shipPlayerID = rammed.getPlayerID();

                        for (GamePlayer p : theGame.players) {
                            if (p.getID() == shipPlayerID) {
                                p.logNewShipStat(rammed.getShipDef().playerShipID, 0, 0, 0, 0, dmg, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                break;
                            }
                        }

                        if (shipPlayerID == getActivePlayerID())
                            logXP(xp, rammed.position.x, rammed.position.y);

                    }

                    theGame.touchUI.addDamageLabel(dmg, rammed.position.x, rammed.position.y, rammed.getID(), true);
                    recordDamageLabel(dmg, rammed.position.x, rammed.position.y);

                    rammed.setDampened(false);
                    rammed.changeVelocity(vel1);

                    rammed.takeEnergy(dmg, rammer);

                    rammed.hitHullShields(dmg, rammer.getPosition());

                    if (rammed.isActiveShip())
                        gameEventListener.onActiveHealthChanged(rammed.getEnergy() / rammed.getShipDef().startingEnergy);

                    // The rammer takes the same damage as the rammed ship.
                    rammer.hitHullShields(rammer.takeEnergy(dmg, rammer), rammed.getPosition());

                    rammer.changeVelocity(vFriendly);

                    if (rammer.isActiveShip())
                        gameEventListener.onActiveHealthChanged(rammer.getEnergy() / rammer.getShipDef().startingEnergy);

                    rammed.Dampen();

                } else if (projectile instanceof Ship && pu != null) {
                    if (!_blnReplay) {
                        collectPowerup((Ship) projectile, pu);
                    }
                    c_soundProvider.playSound(R.raw.powerup_collected);

                } else if (ship != null && projectile instanceof Asteroid) {
                    Asteroid asteroid = (Asteroid) projectile;

                    ship.takeEnergy(asteroid.getDamage(), projectile);

                    if (ship.isActiveShip())
                        gameEventListener.onActiveHealthChanged(ship.getEnergy() / ship.getShipDef().startingEnergy);

                    gameEventListener.playerStatusChanged();
                } else if (projectile instanceof IProjectileParticleSystem.Particle && planet != null) {
                    ((IProjectileParticleSystem.Particle) projectile).dampened = true;

                    if (projectile instanceof DebrisParticleSystem.ParticleModelLit2) {
                        ((DebrisParticleSystem.ParticleModelLit2) projectile).rotRate = 0;
                        ((DebrisParticleSystem.ParticleModelLit2) projectile).hidden = true;

                        ExplosionSprite es = new ExplosionSprite(projectile.position, null, (((DebrisParticleSystem.ParticleModelLit2) projectile).model.getPreScale() * ((DebrisParticleSystem.ParticleModelLit2) projectile).scale) / 2, (((DebrisParticleSystem.ParticleModelLit2) projectile).model.getPreScale() * ((DebrisParticleSystem.ParticleModelLit2) projectile).scale) * 2, 0.4f, 0.4f, 0.8f, preLoadedTextures.get(R.drawable.explosion), true, false);

                        es.setColor(1, 0.5f, 0.1f);

                        addExplosionSprites.add(es);

                        c_soundProvider.playSound(R.raw.debris_planet_hit);
                    }

                    // Debris is hidden on planets that have an outer radius, unless the body was
                    // unlocked in this collision.
                    if (planet.getOuterRadius() > 0 && !blnBodyUnlocked) {
                        ((IProjectileParticleSystem.Particle) projectile).hidden = true;
                    }

                }

                if (mine != null && mine.isCloaked()) {
                    gameEventListener.onMessage(R.id.postero_message_id_cloaked_mine_triggered);
                }

            }

        };

        _botOtherShips = new ArrayList<>();

        // Bot aiming by trial. It picks the enemy with the smallest distance times energy. A laser
        // is used if the line to that enemy is clear of planets; otherwise it searches torpedo
        // angles and powers, then chooses between homing torpedo, drone and plain torpedo by how
        // close the best predicted path came.
        calculateBotShot = new Runnable() {
            @Override
            public void run() {
                //get a vector by trial and error that collides with a ship
                theGame.touchUI.setBotThinking(true);

                Vector3D gm = new Vector3D();

                ArrayList<Ship> botShips = new ArrayList<Ship>();

                shipsThreadLock.readLock().lock();

                try {
                    for (Ship s : allShips) {
                        if (s.getPlayerID() == getActivePlayerID()) {
                            botShips.add(s);
                        }
                    }
                } finally {
                    shipsThreadLock.readLock().unlock();
                }

                // Search density scales with bot skill. At skill 0.5 that is 15 torpedo angles, 30
                // laser angles and 5 power steps.
                int testAngles = (int) (30 * theGame.activePlayer.getBotSkill()); //number of angles to calc
                int testAngles2 = (int) (60 * theGame.activePlayer.getBotSkill());
                int testPowers = (int) (10 * theGame.activePlayer.getBotSkill());

                Vector3D p = theGame.activePlayer.activeShip.getPosition().clone();
                Vector3D st = new Vector3D();

                float minDistance = 99999f;

                float r = theGame.activePlayer.activeShip.getHitRadius() + 0.000001f, dis;

                Ship ship;
                _botTargetShip = null;

                shipsThreadLock.readLock().lock();

                try {
                    _botOtherShips.clear();
                    _botOtherShips.addAll(otherShips);
                } finally {
                    shipsThreadLock.readLock().unlock();
                }


                float minTargetVector = 999999, minShipEnergy = 999999;
                boolean blnTargetPossible = false;
                for (Ship s : _botOtherShips) {
                    if (s.getPlayerID() != theGame.activePlayer.activeShip.getPlayerID()) {
                        // Distance times energy, so a close, weak enemy is preferred over a far,
                        // healthy one.
                        if (_botTargetShip == null || (s.getPosition().minus(p).modulus() * s.getEnergy() < minTargetVector * minShipEnergy)) {
                            _botTargetShip = s;
                            minTargetVector = s.getPosition().minus(p).modulus();
                            minShipEnergy = s.getEnergy();
                            blnTargetPossible = true;

                            //is a planet in the direct line to the target?
                            for (PlanetDef b : theGame.bodies) {
                                // Any planet crossing the straight line makes a laser shot
                                // impossible against this target.
                                if (!blnTargetPossible) break;
                                blnTargetPossible = !(MathUtils.collideLineCircle(p.x, p.y, _botTargetShip.getPosition().x, _botTargetShip.getPosition().y, b.getPosition().x, b.getPosition().y, b.getRadius(), null));
                            }

                        }
                    }
                }

                boolean blnHit = false;

                if (blnTargetPossible && getActivePlayer().inventory.hasItem(WeaponType.laser)) {

                    changeWeapon(WeaponType.laser);

                    _botShotVel = new Vector3D();
                    _botShotPos = new Vector3D();

                    float angleOffset = (float) ((Math.random() * 360) / testAngles2);

                    for (float angle = 0 + angleOffset; angle < (angleOffset + 360); angle += 360f / testAngles2) {

                        Vector3D fv = new Vector3D();
                        // The laser direction is a long ray of length 1000 that reaches across any
                        // level. Only its closest pass to the target is compared.
                        fv.x = (float) (1000 * Math.cos(Math.toRadians(angle)));
                        fv.y = (float) (1000 * Math.sin(Math.toRadians(angle)));

                        // The shot starts just outside the bot ship's hit radius, so it cannot hit
                        // its own ship.
                        st.x = (float) (p.x + Math.cos(Math.toRadians(angle)) * (r + 0.000001f));
                        st.y = (float) (p.y + (r + 0.000001f) * Math.sin(Math.toRadians(angle)));

                        ship = _botTargetShip;

                        dis = MathUtils.lineCircleDistanceSquared(st, st.plus(fv), ship.getPosition(), ship.getHitRadius());

                        if (dis < minDistance) {
                            _botShotVel.change(fv.x, fv.y, fv.z);
                            _botShotPos.change(st.x, st.y, st.z);
                            minDistance = dis;
                        }

                    }

                    _pendingBotLaserFire = true;

                } else if (getActivePlayer().inventory.hasItem(WeaponType.torpedo)) {
                    float torpedoDistance = 9999;

                    float lifespan = getTorpedoLifespan() * theGame.activePlayer.activeShip.getShipDef().sensorRange;

                    Vector3D vHoming = new Vector3D(), pHoming = new Vector3D(), vWinner = new Vector3D(), pWinner = new Vector3D();

                    float angleOffset = (float) ((Math.random() * 360) / testAngles);

                    Ship bestShip = null;

                    for (float angle = 0 + angleOffset; angle < (angleOffset + 360); angle += 360f / testAngles) {

                        // Power steps go from maxShotPower/testPowers up to maxShotPower (6).
                        for (float period = maxShotPower / testPowers; period <= maxShotPower; period += maxShotPower / testPowers) {

                            Vector3D v = new Vector3D();
                            v.x = (float) (period * Math.cos(Math.toRadians(angle)));
                            v.y = (float) (period * Math.sin(Math.toRadians(angle)));

                            st.x = (float) (p.x + Math.cos(Math.toRadians(angle)) * (r + 0.000001f));
                            st.y = (float) (p.y + (r + 0.000001f) * Math.sin(Math.toRadians(angle)));

                            //test for a torpedo hit

                            for (Ship enemy : _botOtherShips) {

                                if (enemy.getPlayerID() == theGame.activePlayer.activeShip.getPlayerID()) continue;

                                ship = enemy;

                                Vector3D shipPosition = ship.getPosition();

                                dis = Projectile.CalculateShotGoodness(st, v, 0f, shipPosition, theGame.bodies, botShips, lifespan, 30f, theGame.theCamera.getFOVY(), false, gm, false);

                                if (dis < minDistance) {
                                    pHoming.change(st.x, st.y, st.z);
                                    vHoming.change(v.x, v.y, v.z);
                                    if (ship.equals(_botTargetShip) && dis < torpedoDistance) {
                                        pWinner.change(st.x, st.y, st.z);
                                        vWinner.change(v.x, v.y, v.z);
                                        torpedoDistance = dis;
                                    }
                                    minDistance = dis;
                                    bestShip = ship;

                                    // A near-zero miss counts as a direct hit and stops the whole
                                    // search.
                                    blnHit = dis <= 0.00001f;

                                    if (blnHit) break;
                                }
                            }

                            if (blnHit) break;

                        }

                        if (blnHit) break;
                    }

                    // The chosen target is kept unless the best shot at some other enemy is more
                    // than 1.66 times closer.
                    if (1.66f * torpedoDistance < minDistance) {
                        _targetShip = _botTargetShip;
                        pHoming.change(pWinner.x, pWinner.y, pWinner.z);
                        vHoming.change(vWinner.x, vWinner.y, vWinner.z);
                    } else {
                        _targetShip = bestShip;
                        _botTargetShip = bestShip;
                        torpedoDistance = minDistance;
                    }


                    //fire or homing torpedo?
                    getActivePlayer().activeShip.setAngle((float) Math.toDegrees(Math.atan2(vHoming.y, vHoming.x)) - 90.0f);


                    // A random threshold from 0.1 to 0.5. The worse the best plain shot, the more
                    // likely a homing torpedo is used, and failing that, a drone.
                    if (torpedoDistance > Math.random() * 0.4f + 0.1f && getActivePlayer().inventory.hasItem(WeaponType.homingTorpedo)) {

                        _target = _targetShip.getPosition().clone();
                        theGame.touchUI.setTarget(_target, true);
                        changeWeapon(WeaponType.homingTorpedo);

                        HomingTorpedo t = new HomingTorpedo(Provider.getNewID(), getActivePlayerID(), pHoming, vHoming, theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, theGame.asteroidField, _target, Inventory.getDamage(WeaponType.torpedo) * theGame.activePlayer.activeShip.getShipDef().firePower, getTorpedoLifespan(), projectileCollision, weaponExpired, _torpedoSprite, _torpedoFlare);

                        fireWeapon(t);

                    } else {
                        if (torpedoDistance > Math.random() * 0.4f + 0.1f && getActivePlayer().inventory.hasItem(WeaponType.drone)) {
                            _botMoveTarget = _targetShip.getPosition().clone();

                            changeWeapon(WeaponType.drone);

                            addWeapons.add(new AddWeapon(new Drone(Provider.getNewID(), getActivePlayerID(), pHoming, vHoming, theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, null, Inventory.getDamage(WeaponType.drone) * theGame.activePlayer.activeShip.getShipDef().firePower, getDroneLifespan(), projectileCollision, weaponExpired, DRONE_RADIUS, theGame.activePlayer.activeShip.getHitRadius(), _context, _droneModel, theGame.activePlayer.activeShip.getShipRingModel(), _thrustSprite, preLoadedTextures.get(R.drawable.debris_cloud2), theGame.activePlayer.activeShip.getShipDef().glowColour, theGame.activePlayer.activeShip.getColour(), c_soundProvider), "fire"));
                            _newBotThrustPlease = true;
                            Thread addWeaponsThread = new Thread(addWeaponsFunc);
                            addWeaponsThread.start();
                            c_soundProvider.playSound(R.raw.drone_fire);
                        } else {
                            changeWeapon(WeaponType.torpedo);

                            Torpedo t = new Torpedo(Provider.getNewID(), getActivePlayerID(), pHoming, vHoming, theGame.bodies, theGame.powerUps, theGame.mines, theGame.targets, theGame.asteroidField, Inventory.getDamage(WeaponType.torpedo) * theGame.activePlayer.activeShip.getShipDef().firePower, getTorpedoLifespan(), projectileCollision, weaponExpired, _torpedoSprite, _torpedoFlare);

                            fireWeapon(t);

                        }
                    }

                }

                // Uses up the selected weapon, whichever branch above selected it.
                theGame.activePlayer.inventory.useItem(theGame.activePlayer.selectedWeaponType);

                _targetShip = null;
                theGame.touchUI.setTargetShip(0);
                theGame.theCamera.setTargetShip(null);
                gameEventListener.onFire(theGame.activePlayer.selectedWeaponType);
                theGame.touchUI.setBotThinking(false);

            }
        };

        // Handles laser collisions. Damage is applied straight away, but the attacker's stats and
        // XP are only added up here and paid once when the laser expires.
        nonProjectileWeaponCollision = new WeaponCollisionListener() {
            @Override
            public void onCollision(IWeapon weapon, PlanetDef planet, Ship ship, PowerUp pu, float damage) {
                if (weapon instanceof Laser) {
                    if (ship != null) {

                        float hit = ship.takeEnergy(damage, weapon);
                        // The shield flash uses the laser's base damage, not the damage actually
                        // taken.
                        ship.hitHullShields(Inventory.getDamage(WeaponType.laser), ((Laser) weapon).getOrigin());

                        int shipPlayerID = ship.getPlayerID();
                        for (GamePlayer p : theGame.players) {
                            if (p.getID() == shipPlayerID) {
                                p.logNewShipStat(ship.getShipDef().playerShipID, 0, 0, 0, 0, hit, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                break;
                            }
                        }

                        if (ship.isActiveShip())
                            gameEventListener.onActiveHealthChanged(ship.getEnergy() / ship.getShipDef().startingEnergy);

                        if (Math.abs(hit) > 0 && !_blnReplay) nonProjectileDamageDealt += hit;

                        lastNonProjectileCollisionPositionX = ship.getPosition().x;
                        lastNonProjectileCollisionPositionY = ship.getPosition().y;


                    } else if (pu != null) {
                        if (getActiveShipDef().getAugmentPowerupHarvest()) {
                            collectPowerup(getActivePlayer().activeShip, pu);
                        } else {
                            destroyPowerUp(pu);
                        }

                    }
                }
            }
        };


        targetExploded = new TargetExplodedListener() {
            @Override
            public void onExploded(Target target) {
                removeTargets.add(target);

                c_soundProvider.playSound(R.raw.target_destroyed_placeholder);

            }
        };

        mineExploded = new MineExplodedListener() {
            @Override
            public void onExploded(Mine mine, Ship ship) {

                removeMines.add(mine);

                if (!_blnReplay) RecordItemRemoved(mine);

                float damage;
                Ship s;

                // The ship count is read before the lock is taken, so it assumes no ship is added
                // or removed while the blast is applied.
                int len = allShips.size();

                shipsThreadLock.readLock().lock();

                c_soundProvider.playSound(R.raw.mine_hit);

                try {

                    for (int i = 0; i < len; i++) {

                        s = allShips.get(i);

                        // Skips only the triggering ship, whose contact damage the collision
                        // handler already applied. With a null ship, every ship in range is
                        // damaged.
                        if (ship == null || s != ship) {


                            damage = mine.getDamage(allShips.get(i).getPosition(), allShips.get(i).getHitRadius());

                            if (damage > 0) {

                                allShips.get(i).takeEnergy(damage, mine);

                                allShips.get(i).hitHullShields(damage, mine.getPosition());

                                theGame.touchUI.addDamageLabel(damage, s.getPosition().x, s.getPosition().y, s.getID(), true);
                                recordDamageLabel(damage, s.getPosition().x, s.getPosition().y);


                                int xp = Math.round(10 * damage);


                                if (_levelDef._gameMode == Level.GameMode.carnage) {
                                    xp = (int) Math.ceil(xp / 2f);
                                } else if (_levelDef._gameMode == Level.GameMode.pro) {
                                    xp = (int) Math.floor(xp * 2);
                                }

                                for (GamePlayer p : theGame.players) {
                                    if (p.getID() == mine.getPlayerID()) {
                                        int _nextCombo = !_alreadHitThisTurn ? 1 : 0;
                                        _alreadHitThisTurn = true;
                                        p.logNewShipStat(mine.getPlayerShipID(), 0, _nextCombo, 0, damage, 0, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                        logXP(xp, mine.getPlayerID(), mine.getPlayerShipID());
                                        if (p.getID() == Provider.getPlayerID(_context))
                                            theGame.touchUI.addXPLabel(xp, s.getPosition().x, s.getPosition().y);
                                        break;
                                    }
                                }

                                int otherShipPlayerID = s.getPlayerID();
                                for (GamePlayer p : theGame.players) {
                                    if (p.getID() == otherShipPlayerID) {
                                        p.logNewShipStat(s.getShipDef().playerShipID, 0, 0, 0, 0, damage, 0, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                                        break;
                                    }
                                }

                                if (s.isActiveShip())
                                    gameEventListener.onActiveHealthChanged(s.getEnergy() / s.getShipDef().startingEnergy);

                            }

                        }

                    }

                } catch (Exception e) {
                    Provider.logError2(_context.getApplicationContext(), e, "");
                } finally {
                    shipsThreadLock.readLock().unlock();

                    // The mine is marked destroyed even if damage processing throws.
                    mine.setDestroyed();
                }

            }
        };

        // Handles a ship kill outside replay: it scores the kill, picks a wreck velocity and
        // explosion from the cause, queues the ship for removal and starts the watcher thread that
        // holds the end of the shot.
        shipDestroyed = new ShipDestroyedListener() {
            @Override
            public void onDestroyed(Ship ship, Object collidedWith) {


                if (!_blnReplay) {

                    // Set to 1 when the destroyed ship belongs to the active player's side. Such
                    // kills give no XP and leave wrecks with a zero multiplier.
                    int friendlyShip = 0;
                    for (int i = 0; i < theGame.activePlayer.ships.size(); i++) {
                        if (ship.getPlayerID() == theGame.activePlayer.ships.get(i).getPlayerID()) friendlyShip = 1;
                    }

                    float velocityMultiplier = 1;
                    float velocityRandomness = 0;
                    boolean instantWreck = false;

                    Vector3D velocity = null;


                    String type = "";


                    int multiplier = 10;

                    if (collidedWith instanceof IWeapon || collidedWith instanceof Ship) {

                        if (friendlyShip == 0) {
                            _shipsDestroyed++;

                            theGame.activePlayer.logNewShipStat(getActivePlayerShipID(), 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, _multiplayers != null);
                            logXP(XP_DESTROY_ANOTHER_SHIP);
                        } else {
                            multiplier = 0;
                        }


                        if (collidedWith instanceof IWeapon) {
                            type = Inventory.getWeaponName(Inventory.getType(((IWeapon) collidedWith)), _context);
                        } else if (collidedWith instanceof Ship) {
                            type = _context.getString(R.string.ramming);
                        }

                    } else {
                        if (collidedWith instanceof Mine) {
                            Mine m = (Mine) collidedWith;

                            GamePlayer player = null;

                            for (GamePlayer p : theGame.players) {
                                if (p.getID() == m.getPlayerID()) {
                                    player = p;
                                }
                            }

                            logXP(XP_DESTROY_ANOTHER_SHIP, m.getPlayerID(), m.getPlayerShipID());

                            // The mine's owner is credited, and its first hit this turn counts
                            // toward the combo.
                            int _nextCombo = !_alreadHitThisTurn ? 1 : 0;
                            _alreadHitThisTurn = true;
                            player.logNewShipStat(m.getPlayerShipID(), 0, _nextCombo, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, _multiplayers != null);

                            type = _context.getString(R.string.mine);


                        } else if (collidedWith instanceof PlanetDef && friendlyShip == 0) {
                            logXP(XP_DESTROY_ANOTHER_SHIP);

                            type = _context.getString(R.string.a_rough_landing);
                        }
                        multiplier = 0;
                    }


                    for (GamePlayer p : theGame.players) {
                        if (p.getID() == ship.getPlayerID()) {
                            p.logNewShipStat(ship.getShipDef().playerShipID, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, _multiplayers != null);
                            break;
                        }
                    }


                    if (((collidedWith instanceof Torpedo) || (collidedWith instanceof HomingTorpedo) || (collidedWith instanceof Asteroid) || (collidedWith instanceof Drone) || (collidedWith instanceof ClusterBomb) || (collidedWith instanceof SpreadCannonBall) || (collidedWith instanceof AreaCharge))) {


                        if (collidedWith instanceof Torpedo) {
                            velocity = ((Torpedo) collidedWith).velocity.clone();
                        } else if (collidedWith instanceof HomingTorpedo) {
                            velocity = ((HomingTorpedo) collidedWith).velocity.clone();
                        } else if (collidedWith instanceof Drone) {
                            velocity = ((Drone) collidedWith).velocity.clone();
                        } else if (collidedWith instanceof ClusterBomb) {
                            velocity = ((ClusterBomb) collidedWith).velocity.clone();
                        } else if (collidedWith instanceof SpreadCannonBall) {
                            velocity = ((SpreadCannonBall) collidedWith).velocity.clone();
                        } else {
                            velocity = ((Asteroid) collidedWith).velocity.clone();
                        }

                        //keep the wreck speed within bounds
                        float mag = velocity.modulus();

                        if (mag > 3.0f) {
                            velocity.multiply(3.0f / mag);
                        }

                        if (mag < 0.20f && mag > 0.0f) {
                            velocity.multiply(0.20f / mag);
                        }

                        velocity.normalize();
                        velocity.multiply(0.9f);

                        if (friendlyShip == 0) {
                            gameEventListener.onTurnEndingCause(GameEventListener.TurnEndReason.EnemyShipDestroyed);
                        } else {
                            gameEventListener.onTurnEndingCause(GameEventListener.TurnEndReason.FriendlyShipDestroyed);
                        }

                        velocityRandomness = 1;
                        velocityMultiplier = 0.8f;


                    } else if (collidedWith instanceof PlanetDef) {

                        velocity = ship.position.minus(((PlanetDef) collidedWith).getPosition());
                        velocity.normalize();
                        velocity.multiply(0.9f);

                        velocityRandomness = 0.95f;
                        velocityMultiplier = 0.35f;
                        instantWreck = true;

                        if (friendlyShip == 0) {
                            gameEventListener.onTurnEndingCause(GameEventListener.TurnEndReason.EnemyShipCrashed);
                        } else {
                            gameEventListener.onTurnEndingCause(GameEventListener.TurnEndReason.FriendlyShipCrashed);
                        }
                    } else if ((collidedWith instanceof String) && ((String) collidedWith).equals("lost")) {
                        gameEventListener.onTurnEndingCause(GameEventListener.TurnEndReason.ShipLost);
                    } else if ((collidedWith instanceof String) && ((String) collidedWith).equals("surrender")) {
                        velocity = new Vector3D(0.9f, 0, 0);
                        velocityRandomness = 1;
                    } else {

                        if (collidedWith instanceof Ship) {

                            gameEventListener.onTurnEndingCause(GameEventListener.TurnEndReason.EnemyShipDestroyedByRamming);


                        } else if (collidedWith instanceof Wreck) {

                            gameEventListener.onTurnEndingCause(GameEventListener.TurnEndReason.ShipDestroyedByWreck);
                        }

                        velocity = new Vector3D(0.9f, 0, 0);
                        velocityRandomness = 1;
                    }


                    if (velocity != null) {
                        Wreck w = new Wreck(ship, theGame.bodies, multiplier);

                        ExplosionDef ed = new ExplosionDef();
                        ed.instant = instantWreck;
                        ed.type = "sd";
                        ed.velocity = velocity;
                        ed.explosionColor = ship.getPrimaryColor();

                        ed.source = ship.getPosition().clone();
                        ed.randomSpeed = velocityRandomness;
                        ed.randomVel = velocityMultiplier;

                        // The explosion is recorded so that replays can show it; replay skips this
                        // listener entirely.
                        recordNewExplosionItems.add(ed);

                        showShipExplosion(ed, w);


                        theGame.theCamera.setSlowMode(true);


                    }

                    removeShips.add(ship);

                    if (ship != null) {
                        if (ship.equals(theGame.activePlayer.activeShip)) {

                            blnCurrentShipDestroyed = true;
                            touchMode = TouchMode.none;

                        } else {
                            blnCurrentShipDestroyed = false;
                        }

                        // Passes endShotLock so the end-of-shot paths can wait for the destruction
                        // sequence to finish.
                        WatchShipDestroyedThread wat = new WatchShipDestroyedThread(MyRenderer.this, _context, blnCurrentShipDestroyed, endShotLock);

                        wat.start();
                    }

                }

            }

        };


        endShotLock = new ReentrantLock();
        addExplosionSprites = new ConcurrentLinkedQueue<>();
        removeWrecks = new ConcurrentLinkedQueue<>();
        addShockwaveSprites = new ConcurrentLinkedQueue<>();

        // Like weapon expiry: queue the system, then a thread removes one queued system under the
        // write lock.
        onSystemExpired = new ParticleSystemExpiredListener() {
            @Override
            public void onExpired(IProjectileParticleSystem projectileParticleSystem) {
                removeParticleSystems.add(projectileParticleSystem);
                Thread removePSthread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        IProjectileParticleSystem uPS;

                        particleSystemsThreadLock.writeLock().lock();
                        try {
                            uPS = removeParticleSystems.poll();

                            particleSystems.remove(uPS);

                        } finally {
                            particleSystemsThreadLock.writeLock().unlock();
                        }
                    }
                });
                removePSthread.start();
            }
        };

        // Runs when a ship has finished dampening. For the active ship after a human thrust or bot
        // move, it clears bot movement, destroys the ship if it ended out of bounds, then ends the
        // turn after a pause.
        dampenHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                theGame.activePlayer.activeShip.setThrust(0, 0, 0);
                Log.i("Postero.MyRenderer", "ship " + String.valueOf(message.what) + " dampen handler. Active ship: " + String.valueOf(theGame.activePlayer.activeShip.getID()));

                if (!_blnReplay && message.what == theGame.activePlayer.activeShip.getID() && (touchMode == TouchMode.thrust || _botMoving)) {
                    _botMoving = false;
                    botMoveTargetLock.writeLock().lock();
                    _botMoveTarget = null;
                    botMoveTargetLock.writeLock().unlock();
                    _newBotThrustPlease = false;
                    _botsTurnMove = false;
                    if (shipOB()) {
                        String shipX = String.valueOf(theGame.activePlayer.activeShip.getPosition().x);
                        String shipY = String.valueOf(theGame.activePlayer.activeShip.getPosition().y);
                        String boundX = String.valueOf(_levelDef.maxX);
                        String boundX2 = String.valueOf(_levelDef.maxX);
                        String boundY = String.valueOf(_levelDef.maxY);
                        String boundY2 = String.valueOf(_levelDef.maxY);

                        theGame.activePlayer.logNewShipStat(getActivePlayerShipID(), 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, _multiplayers != null);
                        shipDestroyed.onDestroyed(theGame.activePlayer.activeShip, "lost");
                    }

                    Thread sleepThread = (new Thread() {
                        @Override
                        public void run() {

                            // Waits for any ship-destruction sequence holding endShotLock, then
                            // pauses 1 s before ending the turn.
                            if (endShotLock.isLocked()) {
                                endShotLock.lock();
                                endShotLock.unlock();
                            }

                            Log.i("Postero.MyRenderer", "endTurn called from dampenHandler");

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Provider.logError2(_context.getApplicationContext(),e, "");
                            }

                            endTurn();

                        }
                    });

                    sleepThread.start();

                    gameEventListener.onDampenComplete();

                }


            }
        };

        _restoringPartialTurn = false;
        lastReplayFrame = null;
        newShipExplosions = new ConcurrentLinkedQueue<>();

        replayStarjumpComplete = new Handler() {
            @Override
            public void handleMessage(Message message) {


                theGame.activePlayer.activeShip.changePosition(_replayStarJumpTarget);

                blnSpeedyReplayGaps = true;

                c_soundProvider.playSound(R.raw.star_jump);

            }
        };

        newDamageLabels = new ConcurrentLinkedQueue<>();

        _options = Provider.getOptions(c);
        c_soundProvider = new SoundProvider(c, _options);
        _levelDef = level;
        _multiplayers = multiplayers;
        _offlineShips = offlineShips;
        _gameID = gameID;

        this.gameEventListener = listener;

        _context = c;
        _savedState = savedState;
        _particleMultiplier = _options.getParticleSpriteMultiplier();
        _particleModelMultiplier = _options.getParticleModelMultiplier();

        _shipBuilder = new ShipBuilder(_context, _options);


        _interesting = new ArrayList<>();


        // Larger levels give torpedoes and drones longer lifespans, so they can cross the wider
        // map.
        if (level.maxX > 12.5f) {
            TORPEDO_LIFESPAN = 22;
            DRONE_LIFESPAN = 22;
        } else if (level.maxX < 10) {
            TORPEDO_LIFESPAN = 14;
            DRONE_LIFESPAN = 14;
        } else {
            TORPEDO_LIFESPAN = 17;
            DRONE_LIFESPAN = 17;
        }

        // The level overrides the default turn times only when it gives a positive value.
        if (_levelDef.maxTurnTimeMove > 0) {
            maxTurnTimeMove = _levelDef.maxTurnTimeMove;
        }

        if (_levelDef.overrideTurnTimeShoot > 0) {
            maxTurnTimeShoot = _levelDef.overrideTurnTimeShoot;
        }

    }

}
