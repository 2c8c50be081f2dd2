package fenvetix.postero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.Asteroid;
import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.AsteroidGroup;
import fenvetix.postero.drawable.Background;
import fenvetix.postero.drawable.BlackHole;
import fenvetix.postero.drawable.Bounds;
import fenvetix.postero.drawable.Effects;
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.Grid;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.MoveTarget;
import fenvetix.postero.drawable.NebulaProcedural;
import fenvetix.postero.drawable.PlanetHQ;
import fenvetix.postero.drawable.PlanetPerPixel;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.ProjectileSprite;
import fenvetix.postero.drawable.Rings;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.ShockWaveSprite;
import fenvetix.postero.drawable.SphereHQ;
import fenvetix.postero.drawable.SphereSprite;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.SpriteField;
import fenvetix.postero.drawable.Target;
import fenvetix.postero.drawable.TouchUI;
import fenvetix.postero.drawable.Wreck;
import fenvetix.postero.drawable.objdata.DroneVerts;
import fenvetix.postero.drawable.objdata.RingVerts;
import fenvetix.postero.drawable.objdata.ShipDebrisVerts;
import fenvetix.postero.drawable.objdata.ShipRingVerts;
import fenvetix.postero.drawable.objdata.ShipTwoVerts;
import fenvetix.postero.drawable.objdata.SphereLQ;
import fenvetix.postero.drawable.objdata.SphereNormals;
import fenvetix.postero.drawable.objdata.SphereUVs;
import fenvetix.postero.drawable.objdata.SphereVerts;
import fenvetix.postero.drawable.objdata.TargetVerts;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.Augment;
import fenvetix.postero.provider.Camera2;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.CollisionRecord;
import fenvetix.postero.provider.DebrisParticleSystem;
import fenvetix.postero.provider.DefenceType;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.ExplosionDef;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.IProjectileParticleSystem.ParticleFunc;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.MineExplodedListener;
import fenvetix.postero.provider.NebulaDef;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.ParticleSystemExpiredListener;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.PlayerDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.ShipDestroyedListener;
import fenvetix.postero.provider.ShipStats;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.SpreadCannon;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.StarFieldDef;
import fenvetix.postero.provider.TargetExplodedListener;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.VolcanoDef;
import fenvetix.postero.provider.WeaponCollisionListener;
import fenvetix.postero.provider.WeaponExpiredListener;
import fenvetix.postero.provider.WeaponType;

/**
 * OpenGL renderer for the game, holding the nested helper types and the shared state used
 * for ships, weapons, particles, replays, recording and bot play.
 */
public class MyRenderer implements GLSurfaceView.Renderer
{
    private int _envMapID;
    public static ModelLit4 _shieldModel;
    /**
     * RGBA colours indexed by team number, each component in 0..1; only four entries exist, so a
     * team index of 4 or more would be out of range.
     */
    public static float[][] teamColours = new float[][]{
            new float[] {1f, 0f, 0f,1f},
            new float[] {0f,1f, 0f,1f},
            new float[] {.45f,.45f,1f,1f},
            new float[] {.91f,.89f,.13f,1f}
    };

    /**
     * Size in pixels of the procedural emission nebula texture; _emissionNebPixels is expected to
     * hold width * height = 262144 pixels.
     */
    private static final int _emissionNebWidth = 512;
    private static final int _emissionNebHeight = 512;
    private int[] _emissionNebPixels;
    private Sprite _blind;
    private final int simulationFPS = 30;
    /**
     * Fixed simulation step in seconds; at 30 fps this is about 0.0333 s, and the star-jump
     * handler passes it as milliseconds (about 33.3 ms) to a single ship update.
     */
    private final double _simulationPeriod = 1 / (double) simulationFPS;
    private Sprite _torpedoSprite;
    private boolean _dirty = false;
    private Sprite _torpedoFlare;
    private Sprite _laserTerminalSprite;
    private Sprite _cannonSprite;
    private Sprite _clusterSprite;
    private Sprite _areaChargeSprite;
    private Sprite _damperSprite;
    private Sprite _thrustSprite;

    // amount of time available to complete player's turn
    private float maxTurnTimeMove = 8;
    private float maxTurnTimeShoot = 25;

    // amount of time used so far
    private float turnTimeMove = 0;
    private float turnTimeShoot;
    private boolean turnEnded;

    private int[] _debrisTextures;

    private final float maxShotPower = 6f;
    private final int intMaxClusterGenerations = 2;
    private final float explosionLifespan = 3f;
    private final float shipExplosionLifespan = 6f;
    private float _maxWeaponExplosionSpeed = 0.7f;

    private int _nebulaBufferID;
    private int _renderBufferID;
    private Sprite _gas1;
    private Sprite _gas2;
    private SpriteField _gasField;
    private SpriteField _texturedStars;
    private ArrayList<BlackHole> blackHoles;
    private ArrayList<Rings> _rings;
    private Bitmap _nebBitmap;
    private Sprite _midground;
    private Bitmap _midGrouundBitmap;

    private ModelLit4 _droneModel;
    /**
     * Public and static, so changing it affects every renderer and any other code reading it.
     */
    public static float TORPEDO_LIFESPAN = 17f;
    private final float _boundsMargin = 1.1f;

    private Background _background;

    private Grid _grid;
    private final float gridAlphaRate = 0.5f;

    /**
     * Like TORPEDO_LIFESPAN, this is reset in the constructor by level width: 22 s when maxX is
     * above 12.5, 14 s when maxX is below 10, otherwise 17 s.
     */
    private float DRONE_LIFESPAN = 17; //in seconds
    private final float DRONE_RADIUS = 0.12f;
    private final int XP_DESTROY_ANOTHER_SHIP = 10;
    private final float XP_DAMAGE_MULTIPLIER = 10f;

    private ModelLit4 _targetModel;

    private ArrayList<Sprite> _nebulae;
    private NebulaProcedural _procNeb;

    private HashMap<Integer, ShipDef> playerShipDefs = new HashMap<Integer, ShipDef>();
    private HashMap<Integer, ModelLit4> playerShipModels = new HashMap<Integer, ModelLit4>();
    private HashMap<Integer, ModelLit4> playerShipRingModels = new HashMap<Integer, ModelLit4>();

    private ArrayList<ModelLit4> _shipExplosionModels;
    private final float SPLASH_RADIUS = 0.65f;
    private final float AREA_CHARGE_SPLASH_RADIUS = 1.8f;
    private final float MINE_SPLASH_RADIUS = 1.0f;
    private final float SHIP_EXPLOSION_DAMAGE = 1.3f;
    private final int STANDARD_PARTICLE_COUNT = 5;
    private final float explosionDownScaleVelocity = 0.42f;

    private final float MINE_FIELD_RADIUS = 1.0f;
    private final float MIN_MINE_DISTANCE = 0.5f;

    private float _shotSpread = 0f;
    private final float _maxShotSpread = 90f;
    private final float _minShotSpread = 4f;
    private long _lastShipPlanetHit;
    /**
     * Minimum gap between two ship-planet hits, in the same units as _simulationAge. Collisions
     * arriving faster than this are ignored for damage and recording, so one contact is not
     * counted again on every frame.
     */
    private final long _maxShipPlanetHitFrequency = 300000000L;

    /**
     * Separate read/write locks guard the weapon, ship and particle-system lists, which are
     * touched both by the GL thread and by callbacks from other threads.
     */
    ReentrantReadWriteLock weaponsThreadLock = new ReentrantReadWriteLock(true);
    ReentrantReadWriteLock shipsThreadLock = new ReentrantReadWriteLock(true);
    ReentrantReadWriteLock particleSystemsThreadLock = new ReentrantReadWriteLock(true);
    private Game theGame;
    private ArrayList<Ship> allShips = new ArrayList<>();

    /**
     * The concurrent queues below let other threads request additions and removals without holding
     * the list locks; the matching lists are changed only when the queues are drained.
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

    private ConcurrentLinkedQueue<AddWeapon> addWeapons;
    private ConcurrentLinkedQueue<IWeapon> secondaryFireWeapons;

    private ConcurrentLinkedQueue<DestroyShip> destroyShips;
    private ConcurrentLinkedQueue<Ship> removeShips;
    private Ship initShip = null;

    private ArrayList<Wreck> wrecks;

    private Handler fpsHandler;
    private Handler _readoutUpdateHandler;
    private Handler _frameRendered;

    private SpreadCannon _spreadCannon;
    private Vector3D _currentGravity;
    private Vector3D _target;

    private Wreck lastShipWreck;
    private ShipExplosion lastShipExplosion;
    private ExplosionDef lastShipExplosionDef;

    private int _gameID;
    private float realTimeElapsed_ms;
    private AimData _aimData;
    private boolean _endAimData;
    private boolean _startAimData;
    private boolean _blnRecording;
    private boolean _blnEnableRecording;
    private boolean _blnRecordingMayStart;

    /**
     * Number of frames in the moving average of real frame time.
     */
    private static final float movAveragePeriod = 30f;
    long lastRealTimeMeasurement_ms;
    /**
     * Starting guess for the frame delta in ms. The bot thrust timers advance by this value on
     * each call.
     */
    private float smoothedDeltaRealTime_ms = 17.5f;
    float movAverageDeltaTime_ms = smoothedDeltaRealTime_ms;

    private int recordingSize;
    private int lastFrameIndex;
    private StringBuilder wholeTurnRecord;

    private final String FRAME_DELIMITER;
    private final String FRAME_TIME_DELIMITER;
    private boolean prevFrameRecorded;
    private boolean registerRestoreState;
    private final String SD = "%";

    private ArrayList<Integer> recordCloakShipIDs;
    private ArrayList<Integer> recordUncloakShipIDs;

    private int lastAShip;
    private ConcurrentLinkedQueue<IRecordable> recordRemovedItems;
    private ConcurrentLinkedQueue<IRecordable> recordNewItems;
    private ConcurrentLinkedQueue<ExplosionDef> recordNewExplosionItems;
    private ConcurrentLinkedQueue<CollisionRecord> recordNewCollisionItems;

    private ConcurrentLinkedQueue<Integer> recordNewAbort;
    private ArrayList<IRecordable> currentRecordItems;
    private ConcurrentLinkedQueue<PowerUp> recordRemovedPowerUpItems;
    private ConcurrentLinkedQueue<PowerUp> recordNewPowerUpItems;
    private ConcurrentLinkedQueue<String> recordNewConsoleMessages;

    private Vector3D recordStarJumpTarget;
    private Vector3D _replayStarJumpTarget;

    private ArrayList<ReplayFrame> _replayFrames;
    private ReplayFrame replayFrame;
    /**
     * Static, so the simulation age is shared by every renderer instance in the process rather
     * than kept per instance.
     */
    private static long _simulationAge = 0;
    private long _prevSimulationAge;

    private boolean blnSavedShot;
    private boolean blnForceUIRefresh;
    private boolean blnSpeedyReplayGaps;
    private float gameTimeSinceReadoutUpdate;
    private float readoutUpdatePeriod;
    private int c_fps;
    private int intFrameCount;
    private double framesTime;

    private SoundProvider c_soundProvider;
    private Context _context;
    private Level _levelDef;
    private OptionsDef _options;
    private GameEventListener gameEventListener;

    private boolean _spawnPowerup;
    private boolean _gameOver;

    private int _screenWidth, _screenHeight;

    private boolean introMode = false;

    private boolean lookMode;
    private PointF touchPoint;
    private PointF lastTouchPoint;
    PointF preLookTouchPoint;
    private float moveX;
    private float moveY;
    private boolean wasFirstTouch;
    private float shotPower;
    private Handler introFinishedHandler;
    private Runnable startBotShot;
    private Vector3D shotDirection;
    private ArrayList<Ship> otherShips;
    private boolean touchUIUpdatedThisFrame;
    private Runnable shootTimeOver;
    Vector3D botCollisionPoint;
    private Runnable calculateActiveBotDroneMove;
    private Runnable calculateActiveBotMove;
    private Runnable calculateBotMove;
    private WeaponType _lastActivatedSpecial;
    private Augment.AugmentType _lastActivatedAugment;

    private TouchMode touchMode;

    /**
     * Guards the bot's chosen move target, which the bot move calculations and the render loop
     * both read and write.
     */
    private ReadWriteLock botMoveTargetLock;
    private boolean _abortWeapon;
    private ConcurrentLinkedQueue<SplashDamageDef> _pendingSplashDamage;
    private Handler starJumpActivated;
    private boolean blnEndingShot;

    private Runnable addWeaponsFunc;
    private Handler torpedoFired;
    private WeaponExpiredListener weaponExpired;
    private ProjectileCollisionListener projectileCollision;
    private WeaponCollisionListener nonProjectileWeaponCollision;

    private Runnable calculateBotShot;
    private TargetExplodedListener targetExploded;
    private MineExplodedListener mineExploded;
    private ShipDestroyedListener shipDestroyed;
    /**
     * Serialises the end-of-shot handling so it runs only once when several events end the shot at
     * the same moment.
     */
    private ReentrantLock endShotLock;

    private ParticleSystemExpiredListener onSystemExpired;

    private Handler replayStarjumpComplete;
    private ConcurrentLinkedQueue<DamageLabelRec> newDamageLabels;
    private ArrayList<Projectile> _interesting;

    private boolean blnCurrentShipDestroyed = false;
    private ShipBuilder _shipBuilder;
    private JSONArray _offlineShips = null;
    private boolean _shipOB = false;
    private float nonProjectileDamageDealt = 0f;

    private boolean blnDampening = false;
    private boolean blnAdvancedSensor;
    private float _particleMultiplier;
    private float _particleModelMultiplier;
    private boolean _shipInAMoveTarget = false;
    private boolean _shipInAllMoveTargets = false;
    private boolean _blnShipChanged = true;
    private Ship _targetShip = null;
    private ArrayList<Integer> _shipsHit = new ArrayList<>();
    private int _shipsDestroyed = 0;
    private int _turnXP = 0;
    private boolean _activeShipOnPlanet = false;
    private boolean _botsTurnShoot = false;
    private boolean _botsTurnMove = false;

    private JSONArray _multiplayers;
    private JSONObject _savedState = null;
    private HashMap<Integer,Integer> loadedPlanetTextures;
    private HashMap<Integer,Integer> preLoadedTextures;

    private boolean _botMoving = false;
    private boolean _stahpBotMove = false;
    private boolean _botMovementStarted = false;
    private Ship _botTargetShip;
    private float _prevBotTargetDistSQ;
    private float _lastBotMoveMinDistance = 9999f;
    private ArrayList<Ship> _botOtherShips;

    private float _botThrustPeriodMS = 1000f;
    private float _botThrustIntervalMS = 1000f;
    private float _botThrustElapsedMS = 0f;
    private boolean _initialBotThrustOver = false;
    private Vector3D _potentialMoveTarget;
    private Vector3D _botMoveTarget;
    private Vector3D _botThrust;
    private Vector3D _botShotPos;
    private Vector3D _botShotVel;
    private float _initialBotThrustPeriod;
    private boolean _newBotThrustPlease = false;
    private ISphere.CompareByCameraDistance _planetDistanceCompare;
    private Vector3D _botGravityField;
    private boolean _pendingBotLaserFire = false;
    private boolean _alreadHitThisTurn = false;

    private long currTimePick_ms;
    private long _lastSimulationAge = -1;


    private Drone _botDrone;
    private boolean _thisPlayerDiedDuringReplay = false;
    private boolean _thisPlayerDiedDuringTheirTurn = false;

    private ProjectileSpriteParticleSystem _laserSpray;
    private ProjectileSpriteParticleSystem _laserSpray2;

    private int _droneLoopSound;
    private int _laserLoopSound;
    private int _torpedoLoopSound;
    private boolean _restoringPartialTurn = false;
    private ReplayFrame lastReplayFrame;
    private String prevFrame = null;
    private boolean blnSimPaused = true;
    private ConcurrentLinkedQueue<ExplosionDef> newShipExplosions;
    private ConcurrentLinkedQueue<ExplosionSprite> addExplosionSprites;
    private ConcurrentLinkedQueue<Wreck> removeWrecks;
    private ConcurrentLinkedQueue<ShockWaveSprite> addShockwaveSprites;
    private Handler dampenHandler = null;

    private boolean _blnReplay = false;
    private boolean _blnSkipReplay;
    private boolean _blnNewFireEffect;

    private JSONObject _finalStateAfterReplay;
    float lastNonProjectileCollisionPositionX, lastNonProjectileCollisionPositionY;

    private Sprite _tempBotTargetSprite;

	private static final float MOVE_INTERVAL = 3.0f;
	/**
	 * Weight of each new sample in the exponential smoothing of frame time: smoothed = smoothed +
	 * 0.05 * (sample - smoothed), so a jump from 16 ms to 32 ms first moves the smoothed value to
	 * 16.8 ms.
	 */
	private static final float SMOOTHING_FACTOR = 0.05f;
	private static final long NANO_TO_MILLI = 1000000;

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

        botCollisionPoint = new Vector3D();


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

                                float dis = Projectile.CalculateShotGoodness(_botDrone.getPosition(), testVelocity, _botDrone.getRadius(), _botMoveTarget, theGame.bodies, botShips, _botDrone.getLifeRemainingSecs(), 30f, theGame.theCamera.getFOVY(), false, botCollisionPoint, true);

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
                                float dis = Projectile.CalculateShotGoodness(getActivePlayer().activeShip.getPosition(), testVelocity, getActivePlayer().activeShip.getHitRadius(), _botMoveTarget, theGame.bodies, botShips, maxTurnTimeMove - turnTimeMove + (getActiveShipDef().dampen / 2f), 30f, theGame.theCamera.getFOVY(), true, botCollisionPoint, true);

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
                    if (generation > intMaxClusterGenerations) touchMode = TouchMode.none;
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
                        if (planet != null) pd = planet;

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
                        if (mine != null) m = mine;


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

	public void lookModeTouchStarted() {
     	gameEventListener.onTouchStarted();
	}

	public void loadStuff() {
		loadSounds();
	}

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
					IWeapon weapon = theGame.activeWeapons.get(i);
					if (weapon instanceof Drone) {
						((Drone)weapon).stopSound();
					} else if (weapon instanceof Ship){
						((Ship)weapon).stopSound();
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
		preLoadedTextures.put(R.drawable.explosion, TextureUtils.loadTexture(_context, R.drawable.explosion, _options.textureDetail));
		preLoadedTextures.put(R.drawable.explosion2, TextureUtils.loadTexture(_context, R.drawable.explosion2, _options.textureDetail));
		preLoadedTextures.put(R.drawable.shock_wave, TextureUtils.loadTexture(_context, R.drawable.shock_wave, _options.textureDetail));
		preLoadedTextures.put(R.drawable.debris_cloud2, TextureUtils.loadTexture(_context, R.drawable.debris_cloud2, _options.textureDetail));
		preLoadedTextures.put(R.drawable.metal, TextureUtils.loadTexture(_context, R.drawable.metal, _options.textureDetail));
		preLoadedTextures.put(R.drawable.metal_panel, TextureUtils.loadTexture(_context, R.drawable.metal_panel, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_hp_1, TextureUtils.loadTexture(_context, R.drawable.icon_hp_1, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_hp_2, TextureUtils.loadTexture(_context, R.drawable.icon_hp_2, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_hp_3, TextureUtils.loadTexture(_context, R.drawable.icon_hp_3, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_torpedo, TextureUtils.loadTexture(_context, R.drawable.icon_inventory_torpedo, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_homing_torpedo, TextureUtils.loadTexture(_context, R.drawable.icon_inventory_homing_torpedo, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_laser, TextureUtils.loadTexture(_context, R.drawable.icon_inventory_laser, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_change_ship, TextureUtils.loadTexture(_context, R.drawable.icon_inventory_change_ship, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_advanced_sensor, TextureUtils.loadTexture(_context, R.drawable.icon_inventory_advanced_sensor, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_cluster, TextureUtils.loadTexture(_context, R.drawable.icon_inventory_cluster, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_unknown, TextureUtils.loadTexture(_context, R.drawable.icon_inventory_unknown, _options.textureDetail));
		preLoadedTextures.put(R.drawable.icon_inventory_cannon, TextureUtils.loadTexture(_context, R.drawable.icon_inventory_cannon, _options.textureDetail));
		preLoadedTextures.put(R.drawable.credit_texture, TextureUtils.loadTexture(_context, R.drawable.credit_texture, _options.textureDetail));
		preLoadedTextures.put(R.drawable.cannon, TextureUtils.loadTexture(_context, R.drawable.cannon, _options.textureDetail));
		preLoadedTextures.put(R.drawable.laser, TextureUtils.loadTexture(_context, R.drawable.laser, _options.textureDetail));
		preLoadedTextures.put(R.drawable.laser3, TextureUtils.loadTexture(_context, R.drawable.laser3, _options.textureDetail));
		preLoadedTextures.put(R.drawable.laser_terminal2, TextureUtils.loadTexture(_context, R.drawable.laser_terminal2, _options.textureDetail));
		preLoadedTextures.put(R.drawable.tutorial_target_texture, TextureUtils.loadTexture(_context, R.drawable.tutorial_target_texture, _options.textureDetail));
		preLoadedTextures.put(R.drawable.hull_shield, TextureUtils.loadTexture(_context, R.drawable.hull_shield, _options.textureDetail));
		preLoadedTextures.put(R.drawable.powerup_face, TextureUtils.loadTexture(_context, R.drawable.powerup_face, _options.textureDetail));
		preLoadedTextures.put(R.drawable.powerup_ring, TextureUtils.loadTexture(_context, R.drawable.powerup_ring, _options.textureDetail));
		preLoadedTextures.put(R.drawable.shield_texture, TextureUtils.loadTexture(_context, R.drawable.shield_texture, _options.textureDetail));
		preLoadedTextures.put(R.drawable.explosion_ship_outer, TextureUtils.loadTexture(_context, R.drawable.explosion_ship_outer, _options.textureDetail));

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
				null, null, null, new float[]{1, 1, 1, 1}, 1f,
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
				null, null, new float[]{1, 1, 1, 0.5f}, 1f,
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

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The camera bounds are 10% larger than the level extent.
		theGame.theCamera = new Camera2(width, height, _levelDef.maxX*_boundsMargin, _levelDef.maxY*_boundsMargin,_levelDef.fovMinY,_levelDef.fovMaxY);
		theGame.theCamera.enableIntro(4.0f, MOVE_INTERVAL,this.introFinishedHandler);
		this._planetDistanceCompare = new ISphere.CompareByCameraDistance(this.theGame.theCamera);
		// Each surface change restarts the intro, pauses the simulation, and hides the stars and
		// touch UI until the fade-in.
		pauseGame();
		setLook(false);
		if (_texturedStars!=null)
			_texturedStars.setAlpha(0.0f);
		theGame.touchUI.setAlpha(0.0f);
		_screenWidth = width;
		_screenHeight= height;
		theGame.touchUI.setScreen(width, height);
		 
		
	}

	public void update() {

		 
		
		// The ship lists are rebuilt under the write lock so that readers holding the read lock
		// never see them half cleared.
		this.shipsThreadLock.writeLock().lock();
		try
		{
			otherShips.clear();
			this.allShips.clear();
			int playersCount  = theGame.players.size();
			for (int i = 0; i < playersCount; i++) {
				GamePlayer p = theGame.players.get(i);
				int shipsCount = p.ships.size();
				for (int j= 0; j < shipsCount; j++) {
					Ship ship = p.ships.get(j);
					allShips.add(ship);
					// With no active ship, otherShips stays empty even though allShips is filled.
					if (theGame.activePlayer.activeShip!=null && ship.getID()!=theGame.activePlayer.activeShip.getID())
						otherShips.add(ship);
				}
			}
		}
		finally
		{
			this.shipsThreadLock.writeLock().unlock();
		}
		
		if (getActivePlayer().getIsBot())
			doBotStuff();

		if (!blnSimPaused)
		{
			this.updateInner(smoothedDeltaRealTime_ms / 1000f);
			
			// _simulationAge is kept in nanoseconds: milliseconds times 1,000,000, so a 16.7 ms
			// frame adds about 16,700,000. The double cast keeps the sum from losing precision as
			// the age grows.
			_simulationAge= (long)((double)_simulationAge+(double)smoothedDeltaRealTime_ms*NANO_TO_MILLI);
			gameTimeSinceReadoutUpdate+=smoothedDeltaRealTime_ms/1000f;

			// The readout handler is told at most once per readoutUpdatePeriod seconds of
			// simulated time, which does not advance while paused.
			if (gameTimeSinceReadoutUpdate > this.readoutUpdatePeriod)
			{
				_readoutUpdateHandler.sendEmptyMessage(0);
				gameTimeSinceReadoutUpdate= 0.0f;
			}
			// onShipOB fires only on a change of the out-of-bounds state, not every frame.
			boolean shipOB = shipOB();
			if (shipOB)
			{
				if (!_shipOB)
				{
					gameEventListener.onShipOB(true);
				}
			}
			else
			{
				if (_shipOB)
				{
					gameEventListener.onShipOB(false);
				}
			}
			_shipOB= shipOB; 
		}
		  
		
		_dirty = true;
		
		
		for (int i = 0, l = theGame.tempSpheres.size(); i < l; i++) {
			ISphere temp = theGame.tempSpheres.get(i);
			if (temp instanceof PlanetPerPixel) {
			    PlanetPerPixel pl = (PlanetPerPixel)temp;
			    pl.update(smoothedDeltaRealTime_ms/1000.0f);
			}
		}
		
		for (Ship ship : allShips) {
		    ship.passiveUpdate(smoothedDeltaRealTime_ms/1000.0f,this._levelDef);
		}
		
		
		// The flags start at "in none" and "in all", so an empty or null target list leaves
		// _shipInAllMoveTargets true.
		this._shipInAMoveTarget  =false;
		this._shipInAllMoveTargets = true;
		if(theGame.moveTargets!=null)
		{
			for (MoveTarget mt : this.theGame.moveTargets)
			{
				boolean b =mt.updateContainsShip(allShips,_activeShipOnPlanet); 
				if (b)this._shipInAMoveTarget = true;
				if (!b)this._shipInAllMoveTargets = false;
			}
		}
		
		
		
		if (this._grid!=null && this._grid.getAlpha() > 0) {
			
			if (!introMode) {
				 
				float intensity =  this._grid.getAlpha();
				// The grid and blind fade by 0.5 alpha per 1500 ms of smoothed time, so a full
				// fade from 1 takes 3 seconds. The stars and touch UI fade in by the same amount.
				float newIntensity = intensity - (smoothedDeltaRealTime_ms  * 0.5f / 1500.0f);
				_grid.setAlpha(newIntensity); 
				_blind.setAlpha(newIntensity);
				
				
				
				float stars = 1.0f - newIntensity;
				
				if (stars < 0.0f)
					stars = 0.0f;
				if (_texturedStars!=null)
					_texturedStars.setAlpha(stars);
				
				this.theGame.touchUI.setAlpha(stars);
				// Once the alpha reaches zero the grid is dropped, so the fade block is skipped
				// from then on.
				if (_grid.getAlpha() <= 0) {
					_grid = null;
				}
			}
		}

		if (this.blackHoles != null) {
			for (BlackHole sphericalExplosion : this.blackHoles) {
				sphericalExplosion.update(smoothedDeltaRealTime_ms/1000.0f);
			}
		}
	 
		if (_texturedStars!=null)
			_texturedStars.updateAsFlares(theGame.theCamera,theGame.bodies,this.allShips);
		
		// The float division loses precision on large nanoTime values, so currTimePick_ms is
		// coarse. It is only used for frame-time differences.
		currTimePick_ms = (long)(((float)System.nanoTime()/(float)NANO_TO_MILLI));
		// On the first frame there is no earlier timestamp, so the smoothed value stands in for
		// the elapsed time instead of a huge difference.
		if (lastRealTimeMeasurement_ms > 0)
		{
		  realTimeElapsed_ms = currTimePick_ms -lastRealTimeMeasurement_ms;
		  // Every 60 counted frames the FPS is recomputed from their summed milliseconds, e.g. 60
		  // frames in 1200 ms gives 50. The handler is told only when the whole-number value
		  // changes.
		  if (intFrameCount >=60)
		  {
			  int oldFps = c_fps;
			  c_fps = (int)((double)intFrameCount/((framesTime)/1000.0));
			  intFrameCount= 0;
			  framesTime= 0;
			  if (fpsHandler!=null && c_fps!=oldFps )
			  {
				  fpsHandler.sendEmptyMessage(c_fps);
				  
			  }
		  }
		  else
		  {
			  
			  intFrameCount++;  
			  framesTime+= realTimeElapsed_ms;
		  }
		}
		else
		{
			realTimeElapsed_ms = smoothedDeltaRealTime_ms;
		};
		
		
		// Thirty-frame exponential moving average of measured frame time: each new sample carries
		// a weight of 1/30. With an average of 16 ms and a 30 ms frame, the result is
		// (16*29+30)/30 ≈ 16.47 ms.
		movAverageDeltaTime_ms = ((movAverageDeltaTime_ms*(movAveragePeriod-1)+realTimeElapsed_ms)/movAveragePeriod);
		 
		 
		// Second smoothing stage: the step moves only 5% of the gap toward the moving average, so
		// one long frame barely shifts the simulation step.
		smoothedDeltaRealTime_ms = smoothedDeltaRealTime_ms + (SMOOTHING_FACTOR*(movAverageDeltaTime_ms-smoothedDeltaRealTime_ms));
		 
		// cap the smoothed frame time at two 60 Hz frames
		if (smoothedDeltaRealTime_ms>2.0*(1000.0/60.0))
			smoothedDeltaRealTime_ms=33.333336f;
		 
		lastRealTimeMeasurement_ms = currTimePick_ms;
		
		if (lookMode)
			if (Math.abs(this.moveX) > 0.0f || Math.abs(this.moveY) > 0.0f)
			{
				this.theGame.theCamera.moveLook(moveX,moveY);
				this._dirty= true;
			}
		
		
		
		_interesting.clear();
		for (Wreck w : this.wrecks) {
			_interesting.add(w);
		}
		
		
	
		this.weaponsThreadLock.readLock().lock();
		try
		{
		    // The camera reads activeWeapons while another thread may change them, so the weapons
		    // read lock is held for the call.
		    theGame.theCamera.updateCamera(theGame.activePlayer.activeShip, touchMode, lookMode, this._botMoving,this.theGame.activeWeapons,_interesting,smoothedDeltaRealTime_ms/1000.0f);
		}
		finally
		{
			this.weaponsThreadLock.readLock().unlock();
		}
		
		if (_rings!=null)
		for (Rings r1 : _rings) {
			
			r1.Update(this.theGame.theCamera.getPosition());
		}
		 
		
		
		// In aim mode the live touch point drives the UI. Otherwise the last touch point is used,
		// and a forced refresh is also requested when the field of view changed.
		if (!lookMode && touchMode==TouchMode.aim && this.touchPoint!=null) {
			
			
			this.theGame.touchUI.Update((smoothedDeltaRealTime_ms/1000.0f), theGame, this._levelDef,allShips,this.theGame.powerUps,this.touchPoint,theGame.bodies,theGame.activePlayer.selectedWeaponType,theGame.activeWeapons,
										this.touchMode,lookMode,theGame.theCamera.getFOVY(),this.blnSavedShot,false,_shotSpread>0.1f?_shotSpread:null);
			this.touchUIUpdatedThisFrame = true;
		} else {
			
			this.theGame.touchUI.Update((smoothedDeltaRealTime_ms/1000.0f), theGame,this._levelDef,	allShips,this.theGame.powerUps,this.lastTouchPoint,theGame.bodies,theGame.activePlayer.selectedWeaponType,theGame.activeWeapons,
										this.touchMode,lookMode,theGame.theCamera.getFOVY(),this.blnSavedShot,this.blnForceUIRefresh||theGame.theCamera.getFOVChanged(),_shotSpread>0.1f?_shotSpread:null);		
			
			this.touchUIUpdatedThisFrame = true;
			this.blnForceUIRefresh = false;
			
		}
		
		
		
		if (introMode )
		{
		    _dirty= true;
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
                        smoothedDeltaRealTime_ms / 1000f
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
                if (turnTimeMove >= maxTurnTimeMove + maxTurnTimeMove * getActiveShipDef().getAugmentFlightTime())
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
                if (turnTimeShoot >= maxTurnTimeShoot + maxTurnTimeShoot * getActiveShipDef().getAugmentAimTime())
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
                        ArrayList<ClusterBomb> submunitions = ((ClusterBomb) wpn).Split();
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
                ((Torpedo) weapon).Update(this.allShips, seconds, _emissionNebPixels, _emissionNebWidth, _emissionNebHeight, _boundsMargin, _levelDef);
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
                    // Only this device's online player, knocked out in their own turn, sets the
                    // died-during-turn flag; other knock-outs leave the game to checkGameStatus.
                    if (mv.ships.size() == 0 && mv == theGame.activePlayer && _multiplayers != null
                            && mv.getID() == Provider.getPlayerID(_context))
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

    private void doBotStuff()
    {
        if(_botsTurnShoot)
        {
            _botsTurnShoot = false;
            // The high value ensures the first distance comparison against a torpedo never reads
            // as "moving away".
            _prevBotTargetDistSQ = 99999.0f;
            _botTargetShip = null;
            new Thread(calculateBotShot).start();
        }
        // A non-null _botTargetShip means calculateBotShot has picked a target. It is cleared
        // again once a torpedo is detonated, so only one detonation is attempted.
        if(_botTargetShip != null)
        {
            for(IWeapon weapon : theGame.activeWeapons)
            {
                if(!(weapon instanceof Torpedo) && !(weapon instanceof HomingTorpedo))
                {
                    if(weapon instanceof Drone)
                    {
                        _botDrone = (Drone) weapon;
                        new Thread(calculateActiveBotDroneMove).start();
                    }
                    continue;
                }
                //squared 2D distance from the torpedo to the bot's target
                float distSQ = (weapon.getPosition().x - _botTargetShip.getPosition().x)
                        * (weapon.getPosition().x - _botTargetShip.getPosition().x) + (weapon.getPosition().y
                        - _botTargetShip.getPosition().y) * (weapon.getPosition().y - _botTargetShip.getPosition().y);
                if(weapon instanceof HomingTorpedo)
                {
                    //moving away from the target again, so trigger the secondary fire
                    if(((HomingTorpedo) weapon).getAge() > 1.0f && distSQ > _prevBotTargetDistSQ)
                    {
                        secondaryFireWeapons.add(weapon);
                        new Thread(addWeaponsFunc).start();
                    }
                }
                else if(distSQ < 0.95062494f && ((Torpedo) weapon).getAge() > 1.0f && distSQ > _prevBotTargetDistSQ)
                {
                    //close to the target and no longer getting closer, so detonate
                    _botTargetShip = null;
                    abortWeapon();
                }
                // This is stored for every torpedo after the checks, so the next frame compares
                // against this frame's distance.
                _prevBotTargetDistSQ = distSQ;
            }
        }
        if(_pendingBotLaserFire)
        {
            _pendingBotLaserFire = false;
            // The ship's angle of 0 points along +y, hence the -90 degrees. A velocity of (1,0)
            // gives atan2 = 0 degrees and a ship angle of -90.
            getActivePlayer().activeShip
                    .setAngle((float) Math.toDegrees(Math.atan2(_botShotVel.y, _botShotVel.x)) - 90.0f);
            Laser laser = new Laser(Provider.getNewID(), getActivePlayerID(),
                    theGame.activePlayer.activeShip.getShipDef().effectsColour, _botShotPos, _botShotVel,
                    Inventory.getDamage(WeaponType.laser) * theGame.activePlayer.activeShip.getShipDef().firePower,
                    nonProjectileWeaponCollision, weaponExpired, mineExploded, preLoadedTextures.get(R.drawable.laser3),
                    _laserTerminalSprite);
            theGame.theLighting.addPointLight(laser, laser.getTerminal(),
                    theGame.activePlayer.activeShip.getShipDef().effectsColour,
                    theGame.activePlayer.activeShip.getShipDef().effectsColour, new float[]{1.0f, 1.0f, 1.0f, 1.0f},
                    1.0f);
            // The write lock is needed because activeWeapons is iterated by other threads that
            // hold the read lock.
            weaponsThreadLock.writeLock().lock();
            try
            {
                theGame.activeWeapons.add(laser);
                if(_blnEnableRecording)
                {
                    RecordItemAdded(laser);
                }
                addLaserSpray(laser);
                _laserLoopSound = c_soundProvider.playLoopedSound(R.raw.laser_loop);
            } finally {
                weaponsThreadLock.writeLock().unlock();
            }
        }
        if(_botsTurnMove)
        {
            _botsTurnMove = false;
            new Thread(calculateBotMove).start();
        }
        // Each frame starts a new thread while the bot is moving. Once movement stops or is
        // halted, a leftover thrust is zeroed so the ship does not keep accelerating.
        if(_botMoving && !_stahpBotMove)
        {
            new Thread(calculateActiveBotMove).start();
        }
        else if(_botThrust != null)
        {
            getActivePlayer().activeShip.setThrust(0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * This is lazily created, so callers never get null.
     */
    private Vector3D getCurrentGravity()
    {
        if(_currentGravity == null)
        {
            _currentGravity = new Vector3D();
        }
        return _currentGravity;
    }

    private void checkRemoveWeapons()
    {
        //so we clear up all expired weapons.
        boolean blnRemovalsChecked = false;
        int removeCount = removeCollidedProjectiles.size();
        if(removeCount > 0)
        {
            weaponsThreadLock.writeLock().lock();
            try
            {
                // Drains the queue until it is empty rather than for the removeCount snapshot, so
                // items queued by other threads during this loop are also handled under the same
                // write lock.
                while(removeCollidedProjectiles.size() > 0)
                {
                    ProjectileToRemove item = removeCollidedProjectiles.poll();
                    boolean removed = theGame.activeWeapons.remove(item._projectile);

                    // The effects below run only for the call that actually removed the
                    // projectile. If the same projectile is queued twice, the second entry is a
                    // no-op and there is no double splash or sound.
                    if(removed)
                    {
                        if(item._wasAborted)
                        {
                            if(item._projectile instanceof IWeapon) {
                                recordNewAbort.add(Inventory.toID(Inventory.getType((IWeapon) item._projectile)));
                            }
                        }
                        if((item._projectile instanceof Torpedo) || (item._projectile instanceof HomingTorpedo) || (item._projectile instanceof AreaCharge) || (item._projectile instanceof Drone))
                        {
                            theGame.theLighting.removeLight((ILightSource)item._projectile);
                            if(item._projectile instanceof Drone) {
                                c_soundProvider.stopSound(_droneLoopSound);
                                ((Drone) item._projectile).stopSound();
                                if (item._wasAborted) {
                                    c_soundProvider.playSound(R.raw.drone_abort);
                                }
                            }
                            else
                            {
                                c_soundProvider.stopSound(_torpedoLoopSound);
                                if(item._wasAborted) {
                                    if(item._projectile instanceof AreaCharge)
                                    {
                                        c_soundProvider.playSound(R.raw.area_charge_abort);
                                    }
                                    else {
                                        c_soundProvider.playSound(R.raw.torpedo_abort);
                                    }
                                }
                            }
                        }
                        if(item._projectile instanceof SpreadCannonBall)
                        {
                            c_soundProvider.playSound(R.raw.cannon_abort);
                        }
                        if(item._projectile instanceof HomingTorpedo)
                        {
                            theGame.touchUI.setTarget(null, false);
                        }
                        if(item._projectile instanceof ClusterBomb)
                        {
                            c_soundProvider.playSound(R.raw.cannon_abort);
                        }
                        // The base splash radius is 0.65 world units. AreaCharge overrides it with
                        // the larger 1.8.
                        float explodeRange = SPLASH_RADIUS;
                        if(item._projectile instanceof AreaCharge)
                        {
                            explodeRange = AREA_CHARGE_SPLASH_RADIUS;
                        }
                        // The radius grows with the active player's boost, not the shooter's. With
                        // a boost of 0.5 the standard 0.65 range becomes 0.975, and the AreaCharge
                        // 1.8 range becomes 2.7.
                        causeSplashDamage(item._collisionShip, item._projectile.position, explodeRange + getActivePlayer().activeShip.getSplashRadiusBoostPercent() * explodeRange, getWeaponDamage(item._projectile), item);
                    }
                }

            } finally {
                weaponsThreadLock.writeLock().unlock();
            }
            blnRemovalsChecked = true;
        }
        // This fires only in the frame that processed removals and left no weapons. blnEndingShot
        // stops a second end-of-shot thread from starting while the first one is still sleeping.
        // The thread clears the flag last, after blnSimPaused is set.
        if (blnRemovalsChecked && theGame.activeWeapons.size() == 0 && !blnEndingShot) {
            blnEndingShot = true;
            theGame.theCamera.setSlowMode(true);
            if (_blnEnableRecording) {
                AimData aimData = _aimData;
                if(aimData != null) {
                    RecordItemRemoved(aimData);
                }

            }
            gameEventListener.onWeaponsAllExpired();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // If another thread holds endShotLock, this waits for it to be released by
                    // acquiring the lock and releasing it at once. Otherwise it waits a fixed 3.5
                    // s of slow-motion camera before it ends the shot.
                    if(endShotLock.isLocked())
                    {
                        endShotLock.lock();
                        endShotLock.unlock();
                    }else {
                        try {
                            Thread.sleep(3500);
                        } catch (InterruptedException e) {
                            Provider.logError2(_context.getApplicationContext(), e, "");
                        }
                    }
                    theGame.theCamera.setSlowMode(false);
                    theGame.theCamera.resetLook();

                    theGame.activePlayer.activeShip.resetFuel();

                    touchMode = TouchMode.awaitingResponse;
                    if(blnAdvancedSensor)
                    {
                        theGame.touchUI.resetSensorRange();
                    }
                    if(!blnCurrentShipDestroyed)
                    {
                        gameEventListener.onShotOver(theGame.activePlayer);
                    }
                    blnSimPaused = true;
                    blnEndingShot = false;
                }
            }).start();
        }
    }

    public static Bitmap SavePixels2(int x, int y, int w, int h)
    {
        int size = w * h;
        ByteBuffer buf = ByteBuffer.allocateDirect(size * 4);
        buf.order(ByteOrder.nativeOrder());
        // Always reads from the origin (0,0) and ignores x and y. w*h*4 bytes are needed for RGBA
        // at one byte per channel.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        int data[] = new int[size];
        buf.asIntBuffer().get(data);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // Starts at the offset of the last row and uses stride -w, so row 0 from glReadPixels (the
        // bottom row of the frame) lands at the bottom of the bitmap. For w=4 and h=3 the first
        // row read goes to index 8.
        bitmap.setPixels(data, size - w, -w, 0, 0, w, h);

        short sdata[] = new short[size];
        ShortBuffer sbuf = ShortBuffer.wrap(sdata);
        bitmap.copyPixelsToBuffer(sbuf);
        for (int i = 0; i < size; ++i) {
            //BGR-565 to RGB-565
            short v = sdata[i];
            // Swaps the 5-bit fields at bits 0-4 and 11-15 and keeps the 6-bit middle field, so
            // 0xF800 (red in the top bits) becomes 0x001F. The mask is applied after the short has
            // been widened to int, so the sign extension of v never reaches the result.
            sdata[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
        }
        sbuf.rewind();
        bitmap.copyPixelsFromBuffer(sbuf);

        return bitmap;
    }

    public static int[] GetPixels(int x, int y, int w, int h)
    {
        // This is sized w*(y+h), which is larger than the w*h that glReadPixels fills when y>0.
        // The loop only reads the first w*h entries.
        int b[] = new int[w * (y + h)];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        for (int i = 0, k = 0; i < h; i++, k++)
        {//remember, that OpenGL bitmap is incompatible with Android bitmap
            //and so, some correction need.
            for (int j = 0; j < w; j++)
            {
                int pix = b[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                // Keeps alpha and green and swaps the R and B bytes, so the RGBA bytes read as a
                // little-endian int, 0xAABBGGRR, become the 0xAARRGGBB that Android Color expects.
                // The >>16 can sign-extend, but the 0xff mask drops those bits.
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // Flips rows vertically, because the GL origin is the bottom-left and the Bitmap
                // origin is the top-left. Source row 0 goes to row h-1.
                bt[(h - k - 1) * w + j] = pix1;
            }
        }
        return bt;
    }

    public static Bitmap SavePixels(int x, int y, int w, int h)
    {
        int b[] = new int[w * (y + h)];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        for (int i = 0, k = 0; i < h; i++, k++)
        {//remember, that OpenGL bitmap is incompatible with Android bitmap
            //and so, some correction need.
            for (int j = 0; j < w; j++)
            {
                int pix = b[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bt[(h - k - 1) * w + j] = pix1;
            }
        }

        return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
    }

	private void draw() {
		theGame.theCamera.setViewport(_screenWidth, _screenHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);//need to clear before setting textures.
		
		if (!introMode) {
			// The nebula emission map is built once: after the first pass _emissionNebPixels is
			// non-null and this block is skipped on later frames. If the framebuffer is incomplete
			// the array stays null, so the offscreen setup is retried on every frame.
			if (_procNeb != null && _emissionNebPixels == null) {
				IntBuffer tIntBuf = IntBuffer.allocate(1);
				GLES20.glGenFramebuffers(1, tIntBuf); //Create An Alocation For A Frame Buffer.
				UtilsGL.checkGlError("glGenFramebuffers");
				_nebulaBufferID = tIntBuf.get(0);
	
				tIntBuf = IntBuffer.allocate(1);
				GLES20.glGenRenderbuffers(1, tIntBuf); //Create An Empty RenderBuffer
				UtilsGL.checkGlError("glGenRenderbuffers");
				_renderBufferID = tIntBuf.get(0);
	
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _nebulaBufferID);
				UtilsGL.checkGlError("glBindFramebuffer");
				GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, _renderBufferID);
				UtilsGL.checkGlError("glBindRenderbuffer");
		
		
				// The 512x512 size here must match the viewport, the pixel reads and the
				// dimensions handed to the ships below.
				GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGBA4, _emissionNebWidth,  _emissionNebHeight);
				UtilsGL.checkGlError("glRenderbufferStorage");
				GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, _renderBufferID);
				UtilsGL.checkGlError("glFramebufferRenderbuffer");
		
				int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
				if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
		            GLES20.glClearColor(0f, 0f, 0f, 0f);//make clear semitransparent
		            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);//must clear after setting textures.
		
		            GLES20.glEnable(GLES20.GL_BLEND);
				    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);//don't depend on what nebulas were doing.
		
					//draw nebulas
					theGame.theCamera.setViewport(_emissionNebWidth, _emissionNebHeight);
					
					//create a matrix to render to frame buffer so view doesn't effect model.
					float[] nebulaOrthoMatrix = new float[16];
					float[] mVMatrix = new float[16];
				    float[] mVPMatrix = new float[16];
					// The orthographic box spans the level bounds plus 10% margin on each side,
					// e.g. maxX 100 gives -110..110. The _boundsMargin passed to setEmissionNebPixels must
					// match this factor so ships map world positions to the 512x512 pixels
					// correctly.
					Matrix.orthoM(nebulaOrthoMatrix, 0, -_levelDef.maxX * _boundsMargin, _levelDef.maxX * _boundsMargin, -_levelDef.maxY * _boundsMargin, _levelDef.maxY * _boundsMargin, -1, 1);
					Matrix.setIdentityM(mVMatrix, 0);
					Matrix.multiplyMM(mVPMatrix, 0, nebulaOrthoMatrix, 0, mVMatrix, 0); 
					
					// The ortho matrix is passed directly, not mVPMatrix, so the camera view does
					// not affect the offscreen render.
					_procNeb.draw(nebulaOrthoMatrix, mVMatrix);
					// Both reads must happen while the offscreen framebuffer is still bound, or
					// they would read the screen instead of the nebula map.
					_nebBitmap = fenvetix.postero.MyRenderer.SavePixels2(0, 0, _emissionNebWidth, _emissionNebHeight);
					_emissionNebPixels = fenvetix.postero.MyRenderer.GetPixels(0, 0, _emissionNebWidth, _emissionNebHeight);
		            //emission nebula map before rendering to screen.
					//Now update ships that have emission maps.
					Log.d("Nebula", "Setting nebula pixels on " + allShips.size() + "  ships");
					// Only ships already in allShips receive the map here; since the block runs
					// only while the map is unbuilt, ships added later do not get it from this
					// loop.
					for (Ship temp : allShips) {
						temp.setEmissionNebPixels(_emissionNebPixels, _emissionNebWidth, _emissionNebHeight, _boundsMargin);
					}
		            GLES20.glDisable(GLES20.GL_BLEND);
				    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
		            
				}
				// Rebinding framebuffer 0 returns drawing to the screen; this runs even when the
				// framebuffer was incomplete.
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0); //Unbind Frame and Render Buffers
				GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0); //Unbind Render Buffer
		        // The clear colour was set to transparent for the offscreen pass and must be
		        // restored before the screen clear.
		        GLES20.glClearColor(0f, 0f, 0f, 1f);//make clear opaque again.
		        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);//must clear after setting textures.
			}
		}

		//Restore the screen viewport
		theGame.theCamera.setViewport(_screenWidth, _screenHeight);
				
		//Now draw actual nebulas or skyboxes
		if (!introMode) {
			if (_background != null) {
				_background.draw(_levelDef.maxX * (theGame.theCamera.getFOVY() / _levelDef.fovMaxY), _levelDef.maxY * (theGame.theCamera.getFOVY() / _levelDef.fovMaxY), theGame.theCamera.getEyeX(), theGame.theCamera.getEyeY(), .8f);
			}
		}
		if (!introMode) {
			if (_options.detail <= 1) {
				if (theGame.theStars != null) {
					theGame.theStars.draw(theGame.theCamera.arena_VPMatrix);
				}
			}
		}
		// Nebula sprites are split by z: those with z < 0 are drawn here behind the scene, and
		// those with z >= 0 are drawn near the end of the frame over it.
		if (_nebulae != null && _nebulae.size() > 0) {
			for (Sprite neb : _nebulae) {
				if (neb.getPosition().z < 0.0f) {
					neb.draw(theGame.theCamera.arena_VPMatrix);
				}
			}
		}
		if (_grid != null && !introMode) {
			if (_blind != null) {
				_blind.draw(theGame.theCamera.arena_VPMatrix);
			}
		}
		GLES20.glEnable(GLES20.GL_BLEND);
		int tempDetail = _options.detail;
		tempDetail = _options.detail;
		if (_midground != null) {
			// The midground is drawn without writing depth so it never hides objects drawn after
			// it.
			GLES20.glDepthMask(false);
			_midground.draw(theGame.theCamera.arena_VPMatrix);
			GLES20.glDepthMask(true);
		}
		if (_grid != null) {
			_grid.draw(theGame.theCamera.arena_VPMatrix);
		}
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (blackHoles != null) {
			for (BlackHole temp : blackHoles) {
				temp.draw(theGame.theCamera.arena_VPMatrix);
			}
		}
		
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
		
		// Ships are read under the ships read lock so another thread holding the write lock cannot
		// change the player ship lists mid-iteration. The lock is released in finally so an
		// exception in a draw cannot leave it held.
		shipsThreadLock.readLock().lock();
		try {
			int totalPlayers = theGame.players.size();
			for (int j = 0; j < totalPlayers; j++) {
				GamePlayer tempPlayer = theGame.players.get(j);
				int totalShips = tempPlayer.ships.size();
				for (int i = 0; i < totalShips; i++) {
					Ship temp = tempPlayer.ships.get(i);
					temp.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame);
				}
			}
		} finally {
			shipsThreadLock.readLock().unlock();
		}
		for (int i = 0; i < wrecks.size(); i++) {
			Wreck temp = wrecks.get(i);
			temp.draw(theGame.theLighting, theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
		}
		//IMPORTANT: draws planets back to front to get transparency + blending initially.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// Sorting by camera distance in place reorders theGame.tempSpheres itself, so any other
		// user of that list sees the sorted order.
		Collections.sort(theGame.tempSpheres, _planetDistanceCompare);
		int total = theGame.tempSpheres.size(); //contains only spheres that need to be shown
		for (int i = 0; i < total; i++) {
			ISphere temp = theGame.tempSpheres.get(i);
			// PlanetPerPixel needs the camera position for per-pixel lighting, so it uses its own
			// draw overload.
			if (temp instanceof PlanetPerPixel) {
				((PlanetPerPixel)temp).draw(theGame.theCamera.arena_VPMatrix, theGame.theLighting, theGame.theCamera.getPosition());
			} else {
				temp.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame.theLighting);
			}
		}
		if (!introMode) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			//################## Textured Stars go here #########################################
			if (_options.detail <= 1) {
				if (_texturedStars != null) {
				    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
					_texturedStars.draw(theGame.theCamera.arena_VPMatrix);
				    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
				}
			}
		}
		// The procedural nebula is drawn twice with different blend modes: first
		// premultiplied-style (ONE, ONE_MINUS_SRC_ALPHA), then additive. It uses the projection
		// matrix with the arena view matrix.
		if (_procNeb != null) {
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
			_procNeb.draw(theGame.theCamera.mProjMatrix, theGame.theCamera.arena_VMatrix);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
			_procNeb.draw(theGame.theCamera.mProjMatrix, theGame.theCamera.arena_VMatrix);
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
		}
		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (_rings != null) {
			int totalRings = _rings.size();
			for (int i = 0; i < totalRings; i++) {
				Rings temp = _rings.get(i);
				temp.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame.theLighting);
			}
		}
		
		// Ship effects are drawn after all depth-tested geometry with depth testing off, so glows
		// are not clipped by nearer objects.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		//Now all ships glows after depth testing
		shipsThreadLock.readLock().lock();
		try {
			int totalPlayers = theGame.players.size();
			for (int j = 0; j < totalPlayers; j++) {
				GamePlayer tempPlayer = theGame.players.get(j);
				int totalShips = tempPlayer.ships.size();
				for (int i = 0; i < totalShips; i++) {
					Ship temp = tempPlayer.ships.get(i);
					temp.drawEffects(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame);
				}
			}
		} finally {
			shipsThreadLock.readLock().unlock();
		}
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			// Render weapon effects.
			weaponsThreadLock.readLock().lock();
			try {
				int totalWeapons = theGame.activeWeapons.size();
			    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
				// Additive blending is the default for weapons. SpreadCannonBall and Drone switch
				// to alpha blending for their own draw and restore additive afterwards, so the
				// cases that follow keep additive.
				for (int i = 0; i < totalWeapons; i++)
				{
					IWeapon weapon = theGame.activeWeapons.get(i);
					if (weapon instanceof Torpedo) {
						Torpedo currentTorpedo = (Torpedo) weapon;
						currentTorpedo.draw(theGame.theCamera.arena_VPMatrix);
					} else if (weapon instanceof HomingTorpedo) {
						HomingTorpedo currentHomingTorpedo = (HomingTorpedo) weapon;
						currentHomingTorpedo.draw(theGame.theCamera.arena_VPMatrix);
					} else if (weapon instanceof ClusterBomb) {
						ClusterBomb currentClusterBomb = (ClusterBomb) weapon;
						currentClusterBomb.draw(theGame.theCamera.arena_VPMatrix);
					} else if (weapon instanceof SpreadCannonBall) {
					    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
						SpreadCannonBall currentCannonBall = (SpreadCannonBall) weapon;
						currentCannonBall.draw(theGame.theCamera.arena_VPMatrix);
					    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
					} else if (weapon instanceof Drone) {
					    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
						Drone drone = (Drone)weapon;
						drone.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame);
					    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
					} else if (weapon instanceof Laser) {
						Laser laser = (Laser) weapon;
						laser.draw(theGame.theCamera.arena_VPMatrix);
					}
				}
			    // Alpha blending is restored before the lock is released so later passes start
			    // from the standard blend state.
			    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
			} finally {
				weaponsThreadLock.readLock().unlock();
			}
			//Draw particle systems
			particleSystemsThreadLock.readLock().lock();
			try {
				// The null check and the loop both run under the read lock, so the list size read
				// here stays valid for the whole loop.
				if (particleSystems != null && particleSystems.size() > 0) {
					int sysNum = particleSystems.size();
					for (int i = 0; i < sysNum; i++) {
						IProjectileParticleSystem particleSystem = particleSystems.get(i);
						// Debris uses alpha blending; every other particle system is additive.
						if (particleSystem instanceof DebrisParticleSystem) {
						    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
						} else {
						    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
						}
						if (particleSystem instanceof ProjectileSpriteParticleSystem) {
							ProjectileSpriteParticleSystem spriteSystem = (ProjectileSpriteParticleSystem)particleSystem;
							spriteSystem.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
						} else if (particleSystem instanceof DebrisParticleSystem) {
							DebrisParticleSystem debrisSystem = (DebrisParticleSystem)particleSystem;
							debrisSystem.drawNewWay(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
						} else {
							particleSystem.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
						}
					}
				}
			} finally {
				particleSystemsThreadLock.readLock().unlock();
			}

			//Draw explosions
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
			for (int i = 0; i < explosionSprites.size(); i++) {
				ExplosionSprite temp = explosionSprites.get(i);
				temp.draw(theGame.theCamera.arena_VPMatrix);
			}
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
			for (int i = 0; i < shockwaveSprites.size(); i++) {
				ShockWaveSprite temp = shockwaveSprites.get(i);
				temp.draw(theGame.theCamera.arena_VPMatrix);
			}
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (theGame.asteroidField != null) {
			theGame.asteroidField.Draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
		}
		if (theGame.mines != null) {
			int totalMines = theGame.mines.size();
			for (int i = 0; i < totalMines; i++) {
				// In single player the mine is drawn relative to the active player; when
				// _multiplayers is set, the local device's player ID from Provider is used
				// instead. Targets below follow the same rule.
				theGame.mines.get(i).draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame, (_multiplayers == null)? getActivePlayerID() : Provider.getPlayerID(_context));
			}
		}
		if (theGame.targets != null) {
			int totalTargets = theGame.targets.size();
			for (int i = 0; i < totalTargets; i++) {
				theGame.targets.get(i).draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame, (_multiplayers == null)? getActivePlayerID() : Provider.getPlayerID(_context));
			}
		}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	

		if (_levelDef.powerUpsEnabled) {
			if (theGame.powerUps != null) {
				int totalPowerUps = theGame.powerUps.size();
				for (int i = 0; i< totalPowerUps; i++) {
					theGame.powerUps.get(i).draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame);
				}
			}
		}
		if (!introMode) {
		//Draw player bounds.
		theGame.bounds.draw(theGame.theCamera.arena_VPMatrix);
		}
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		theGame._effects.draw(theGame.theCamera.arena_VPMatrix);
		tempDetail = _options.detail;
		if (_nebulae != null && _nebulae.size() > 0) {
			for (Sprite neb : _nebulae) {
				if (neb.getPosition().z >= 0.0f) {
					neb.draw(theGame.theCamera.arena_VPMatrix);
				}
			}
		}

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
		if (theGame.moveTargets != null) {
			int totalMoveTargets = theGame.moveTargets.size();
			for (int i = 0; i < totalMoveTargets; i++) {
				theGame.moveTargets.get(i).draw(theGame.theCamera.arena_VPMatrix);
			}
		}
		
		try {
			if (!introMode) {
				// A pending end request clears the aim data before drawing; if _aimData is already
				// null, the flag stays set until a later frame.
				if (this._endAimData) {
					if (_aimData != null) {
						_aimData = null;
						_endAimData = false;
					}
				}
				if (_aimData != null) {
					// Each AimData is replayed once; setReplayed stops the same aim being redrawn
					// on later frames.
					if (_aimData.getReplayPending()) {
						theGame.touchUI.drawAim(_aimData);
						_aimData.setReplayed();
					}
				}
				theGame.touchUI.draw(theGame, theGame.theCamera.getFOVX(), theGame.theCamera.getFOVY(), theGame.theCamera.getEyeX(), theGame.theCamera.getEyeY(), _levelDef);
			}
		} catch (Exception ex) {
			Provider.logError2(_context.getApplicationContext(), ex, "");
		}
	    // The frame ends in standard alpha blending, which later code may assume.
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
	}

	/**
	 * A positive _gameID rebuilds that game; zero or a negative value gets a fresh ID from
	 * Provider. The listener is attached only when one was set before the build.
	 */
	private void startBuildNewGame() {
		if (_gameID > 0) {
			theGame = new Game(_gameID, _context, _levelDef);
			if (gameEventListener != null) {
				theGame.setGameEventListener(gameEventListener);
			}
		} else {
			theGame = new Game(Provider.getNewID(), _context, _levelDef);
			if (gameEventListener != null) {
				theGame.setGameEventListener(gameEventListener);
			}
		}
		// _simulationAge is static, so this reset is shared by every renderer instance.
		_simulationAge = 1;
	}

	private void buildNewGame()
	{
		// The weapon list is replaced under the write lock because other threads read
		// activeWeapons under this lock. New ships receive the fresh list, so it must be swapped
		// before any are built.
		weaponsThreadLock.writeLock().lock();
		try
		{
			theGame.activeWeapons = new ArrayList<>();
		}
		finally
		{
			weaponsThreadLock.writeLock().unlock();
		}
		ModelLit4 shipModel;
		ModelLit4 ringModel;
		
		// Detail 0 and 1 load the textured ship; higher values use an untextured, flat-coloured
		// ship with only the ring keeping its environment map.
		if (_options.detail <= 1)
		{

			shipModel = new ModelLit4(ShipTwoVerts.ship_twoVerts, ShipTwoVerts.ship_twoNormals, null, ShipTwoVerts.ship_twoTexCoords, ShipTwoVerts.ship_twoGlowTexCoords, TextureUtils.loadTexture(_context, R.drawable.metal, _options.textureDetail), TextureUtils.loadTexture(_context, R.drawable.ship_two_glow_map, _options.textureDetail), TextureUtils.loadTexture(_context, _envMapID, _options.textureDetail), TextureUtils.loadTexture(_context,R.drawable.normal, _options.textureDetail), null, new float[]{0, 1, 0.4f, 1}, 0.43f, _options.enableLighting);
			ringModel = new ModelLit4(ShipRingVerts.ship_ring_lowVerts, ShipRingVerts.ship_ring_lowNormals, null, ShipRingVerts.ship_ring_lowTexCoords, null, null, null, TextureUtils.loadTexture(_context, _envMapID, _options.textureDetail), null, null, null, 0.43f, _options.enableLighting);
		}
		else
		{
			shipModel = new ModelLit4(ShipTwoVerts.ship_twoVerts, ShipTwoVerts.ship_twoNormals, null, null, null, null, null, null, null, null, new float[]{0, 1, 0.4f, 1}, 0.43f, _options.enableLighting);
			ringModel = new ModelLit4(ShipRingVerts.ship_ring_lowVerts, ShipRingVerts.ship_ring_lowNormals, null, null, null, null, null, TextureUtils.loadTexture(_context, _envMapID, _options.textureDetail), null, null, null, 0.43f, _options.enableLighting);
		}

		theGame.players = new ArrayList<GamePlayer>();
		GamePlayer newPlayer;
		boolean firstPlayer = true;
		int teamColourIndex = 0;
		JSONArray playerShipsToLoad;
		JSONObject playerShip;
		int humanCount = 0;
		for (PlayerDef GED_PlayerDef : _levelDef.players)
		{
			newPlayer = null;
			playerShipsToLoad = null;
			try
			{
				// Online seating applies only when the first multiplayer entry has an "id".
				// Players are then matched to entries by humanCount, so bots consume no entry and
				// the Nth human level slot takes the Nth entry.
				if (_multiplayers != null && _multiplayers.length() > 0 && _multiplayers.getJSONObject(0).has("id"))
				{
					// A JSONException here, including an index past the end of _multiplayers, is
					// only logged. newPlayer is then still null and the inventory clone below
					// throws a NullPointerException.
					playerShip = _multiplayers.getJSONObject(humanCount);
					newPlayer = new GamePlayer(playerShip.getInt("id"), theGame, GED_PlayerDef.isBot, GED_PlayerDef.botSkill);
					newPlayer.name = playerShip.getString("name");
					if (playerShip.has("ships"))
						playerShipsToLoad = playerShip.getJSONArray("ships");
				}
				else
				{
					int playerID;
					if (_levelDef._isMission && !GED_PlayerDef.isBot && GED_PlayerDef.playerID > 0)
						playerID = GED_PlayerDef.playerID;
					else
						playerID = Provider.getNewID();
					newPlayer = new GamePlayer(playerID, theGame, GED_PlayerDef.isBot, GED_PlayerDef.botSkill);
					newPlayer.name = GED_PlayerDef.name;
					// Saved offline loadouts are indexed by human count too; bots always get their
					// ships from the level definition.
					if (_offlineShips != null && !GED_PlayerDef.isBot)
						playerShipsToLoad = _offlineShips.getJSONArray(humanCount);
					// Any offline build switches recording off, so ships created afterwards are
					// not added to currentRecordItems.
					_blnEnableRecording = false;
				}
			} catch (JSONException e)
			{
				String strTo = "_multiplayer.toString() error";
				try
				{
					strTo = _multiplayers.toString();
				} catch (Exception e1)
				{
				}
				Provider.logError2(_context.getApplicationContext(), e, "Object _multiplayers: "+strTo);
			}
			newPlayer.inventory = _levelDef.inventory.clone();
			// Colour follows level slot order, not player ID. More than four level players would
			// run past teamColours.
			newPlayer.teamColour = teamColours[teamColourIndex];
			newPlayer.ships = new ArrayList<>();
			if (newPlayer.inventory.hasItem(WeaponType.torpedo))
				newPlayer.selectedWeaponType = WeaponType.torpedo;
			else
				newPlayer.selectedWeaponType = WeaponType.laser;

			// Offline, the first level slot becomes the active player. Online, it is the first
			// player whose ID matches the local player ID, and later matches are ignored.
			if (_multiplayers == null && firstPlayer)
				theGame.activePlayer = newPlayer;
			else if (newPlayer.getID() == Provider.getPlayerID(_context) && theGame.activePlayer == null)
				theGame.activePlayer = newPlayer;

			teamColourIndex++;

			if (!GED_PlayerDef.isBot)
				humanCount++;
			int shipCount = 0;
			// Each player's ships share one model slot; a saved-ship entry whose ID has no cached
			// models leaves the previous ship's models in place, and only a null slot falls back
			// to the default ship and ring.
			boolean firstShip = true;
			// kept for the player's following ships unless replaced
			ModelLit4 playerShipModel = null;
			ModelLit4 playerRingModel = null;
			float totalNewPlayerEnergy = 0.0f;
			for (ShipDef GED_ShipDef : GED_PlayerDef.ships)
			{
				// A saved loadout overrides the level ship only while entries remain. Extra level
				// ships beyond the saved list use the built model when baseID is positive,
				// otherwise the models kept from the previous ship.
				if (playerShipsToLoad != null && shipCount < playerShipsToLoad.length())
				{
					playerShip = null;
					try
					{
						playerShip = playerShipsToLoad.getJSONObject(shipCount);
						if (playerShip != null)
						{
							int shipID = playerShip.getInt("ID");
							if (playerShipModels.containsKey(shipID) && playerShipRingModels.containsKey(shipID))
							{
								playerShipModel = playerShipModels.get(shipID);
								playerRingModel = playerShipRingModels.get(shipID);
							}
						}
					} catch (JSONException e)
					{

						String strTo2 = "playerShip.toString() error";
						try
						{
							strTo2 = "playerShip: " + playerShip.toString();
						} catch (Exception e1)
						{
						}
						Provider.logError2(_context.getApplicationContext(), e, strTo2);

					}
				}
				else if (GED_ShipDef.baseID > 0)
				{
					playerShipModel = _shipBuilder.buildShipModel(GED_ShipDef, _envMapID, 1.0f);
				}
				if (playerShipModel == null)
					playerShipModel = shipModel;
				if (playerRingModel == null)
					playerRingModel = ringModel;


				Ship newShip = new Ship(Provider.getNewID(), newPlayer.getID(), GED_ShipDef, theGame.bodies, theGame.activeWeapons, theGame.powerUps, theGame.mines, theGame.targets, theGame.asteroidField, projectileCollision, shipDestroyed, theGame.theLighting, newPlayer.teamColour, playerShipModel, playerRingModel, _damperSprite, _thrustSprite, preLoadedTextures.get(R.drawable.debris_cloud2), preLoadedTextures.get(R.drawable.laser), preLoadedTextures.get(R.drawable.hull_shield), _context, c_soundProvider);
				// The order matters: the per-level dampen overrides are applied before bots are
				// forced to undampened flight, so bots end undampened even on level 1003.
				if (_levelDef.ID == 1003)
					newShip.overrideFlightDampen(true);
				if (_levelDef.ID == 1007)
					newShip.overrideFlightDampen(false);
				// Fuel is reset before the boost, so the boost on levels 1003 and 1013 applies on
				// top of the fresh fuel value.
				newShip.resetFuel();
				if (_levelDef.ID == 1003 || _levelDef.ID == 1013)
					newShip.setFuelBoost(5.0f);
				if (GED_PlayerDef.isBot)
					newShip.overrideFlightDampen(false);
				newShip.setDampenHandler(dampenHandler);
				// Offline, every ship reports game events. Online, only the local player's ships
				// do.
				if (_multiplayers == null || newPlayer.getID() == Provider.getPlayerID(_context))
				{
					newShip.setGameEventListener(gameEventListener);
				}

				newPlayer.ships.add(newShip);
				if (_blnEnableRecording)
					currentRecordItems.add(newShip);
				// One step at 1/30 s with time 0 builds the ship's matrices before the first draw.
				newShip.Simulate(0, 1.0 / 30.0); //1 frame to update matrices

				shipCount++;

				if (firstPlayer)
					firstPlayer = false;
				// Only the player's first ship becomes active and applies its definition to the
				// inventory.
				if (firstShip)
				{
					newPlayer.setActiveShip(newShip);
					newPlayer.inventory.applyPlayerShip(newShip.getShipDef());
					firstShip = false;
				}
				// Starting energy is the sum over all the player's ships, e.g. two ships at 50 and
				// 30 give 80.
				totalNewPlayerEnergy = totalNewPlayerEnergy + GED_ShipDef.startingEnergy;



				}
			newPlayer.setStartingEnergy(totalNewPlayerEnergy);
			theGame.players.add(newPlayer);
			// The same model maps are passed again for every player; the last call simply wins.
			theGame.setShipModels(playerShipModels, playerShipRingModels, playerShipDefs);

		}
	}

	/**
	 * First half of a restore: it reads the saved timing and flags and creates the Game.
	 * buildGameFromState must run afterwards to fill it.
	 */
	private void startBuildGameFromState()
	{
		try
		{
			_lastSimulationAge = _simulationAge = _savedState.getLong("simulationAge");
			// Replay and intro keep their own touch mode instead of the saved one.
			if (!_blnReplay && !introMode)
				touchMode = TouchMode.valueOf(_savedState.getString("touchMode"));
			turnTimeMove = (float) _savedState.getDouble("turnTimeMove");
			turnTimeShoot = (float) _savedState.getDouble("turnTimeShoot");
			// A replay always starts paused, whatever the saved flag.
			if (_blnReplay)
				blnSimPaused = true;
			else
				blnSimPaused = _savedState.getBoolean("blnSimPaused");
			theGame = new Game(_savedState.getJSONObject("game").getInt("id"), _context, preLoadedTextures, _envMapID, _levelDef, projectileCollision, nonProjectileWeaponCollision, weaponExpired, shipDestroyed, dampenHandler, mineExploded, 1.0 / 30.0, _simulationAge, _multiplayers, c_soundProvider);
			if (gameEventListener != null)
				theGame.setGameEventListener(gameEventListener);
		} catch (JSONException e)
		{
			String strTo = "_savedState.toString() error";
			try
			{
				strTo = "_savedState: " + _savedState.toString();
			} catch (Exception e1)
			{
			}
			Provider.logError2(_context.getApplicationContext(), e, strTo);
		}
	}

	/**
	 * Second half of a restore. It needs theGame from startBuildGameFromState and sets models and
	 * sprites before restoring state, which builds ships and weapons from them.
	 */
	private void buildGameFromState()
	{
		try
		{
			// Clearing prevFrame makes the next recorded frame start afresh rather than diff
			// against a stale one.
			prevFrame = null;

			theGame.setShipModels(playerShipModels, playerShipRingModels,
					playerShipDefs);
			theGame.setSprites(_torpedoSprite, _torpedoFlare, _areaChargeSprite, _clusterSprite, _cannonSprite, _laserTerminalSprite, _droneModel);
			theGame.restoreStateJSON(_savedState.getJSONObject("game"), this._restoringPartialTurn);
			for (GamePlayer player : theGame.players)
			{
				if (player.ships != null)
				{
					for (Ship sh : player.ships)
					{
						// Restored ships are always recorded here, unlike buildNewGame, which
						// checks _blnEnableRecording.
						currentRecordItems.add(sh);
						if (_emissionNebPixels != null)
							sh.setEmissionNebPixels(_emissionNebPixels, _emissionNebWidth, _emissionNebHeight, _boundsMargin);
					}
				}
			}
			for (IWeapon w: theGame.activeWeapons)
			{
				// Only weapons that implement IRecordable are recorded.
				if (w instanceof IRecordable)
					currentRecordItems.add((IRecordable)w);
			}
			// This assumes activePlayer was restored; lastAShip keeps its old value when there is
			// no active ship.
			if (theGame.activePlayer.activeShip != null)
				lastAShip = theGame.activePlayer.activeShip.getID();
		}
		catch (JSONException e)
		{
			Provider.logError2(_context.getApplicationContext(), e, "");
		}

	}

	private void buildEntites() {
		_debrisTextures = new int[1];
		_debrisTextures[0] = TextureUtils.loadTexture(_context,
				R.drawable.debris_cloud5, _options.textureDetail);

		_torpedoSprite = new Sprite(_context, new Vector3D(), null, 0.12f,
				0.12f, 1f, R.drawable.torpedo, _options);
		_areaChargeSprite = new Sprite(_context, new Vector3D(), null, 0.12f,
				0.12f, 1f, R.drawable.area_charge, _options);
		_torpedoFlare = new Sprite(_context, new Vector3D(), null, 1.5f, 1.5f,
				1.0f, R.drawable.star_flare, _options);
		_clusterSprite = new Sprite(_context, new Vector3D(), null, 0.15f,
				0.15f, 1f, R.drawable.cluster_bomb, _options);

		_cannonSprite = new Sprite(new Vector3D(), null, 0.1f, 0.1f, 1f,
				preLoadedTextures.get(R.drawable.cannon));

		_damperSprite = new Sprite(_context, new Vector3D(), null, 0.5f, 0.5f,
				1f, R.drawable.damper2, _options);
		_thrustSprite = new Sprite(_context, new Vector3D(), null, 0.15f, 0.3f,
				1f, R.drawable.thrust, _options);
		_laserTerminalSprite = new Sprite(new Vector3D(), null, 0.6f, 0.6f, 1f,
				preLoadedTextures.get(R.drawable.laser_terminal2));

		_tempBotTargetSprite = new Sprite(_context, new Vector3D(), null,
				0.75f, 0.75f, 1.0f, R.drawable.tutorial_target, _options);

		// debris for explosions (models)
		int glowTex = TextureUtils.loadTexture(_context,
				R.drawable.debris1_glow, _options.textureDetail);

		ModelLit4 m;
		_shipExplosionModels = new ArrayList<ModelLit4>();
		Float f1 = 0.16f;
		Float f2 = 0.12f;
		Float f3 = 0.18f;
		float[] rgba = { 1, 0.3f, 0.05f, 1f };
		float[] rgba2 = { 1, 0.3f, 0.05f, 1f };
		float[] rgba3 = { 1, 0.3f, 0.05f, 1f };
		// Three debris shapes share one metal texture and glow texture, differing only in geometry
		// and glow size.
		m = new ModelLit4(ShipDebrisVerts.debris1Verts,
				ShipDebrisVerts.debris1Normals, null,
				ShipDebrisVerts.debris1TexCoords,
				ShipDebrisVerts.debris1_glowTexCoords,
				preLoadedTextures.get(R.drawable.metal), glowTex, null, null,
				null, rgba, f1, true);
		ModelLit4 m2 = new ModelLit4(ShipDebrisVerts.debris2Verts,
				ShipDebrisVerts.debris2Normals, null,
				ShipDebrisVerts.debris2TexCoords,
				ShipDebrisVerts.debris2_glowTexCoords,
				preLoadedTextures.get(R.drawable.metal), glowTex, null, null,
				null, rgba2, f2, true);
		ModelLit4 m3 = new ModelLit4(ShipDebrisVerts.debris3Verts,
				ShipDebrisVerts.debris3Normals, null,
				ShipDebrisVerts.debris3TexCoords,
				ShipDebrisVerts.debris3_glowTexCoords,
				preLoadedTextures.get(R.drawable.metal), glowTex, null, null,
				null, rgba3, f3, true);
		_shipExplosionModels.add(m);
		_shipExplosionModels.add(m2);
		_shipExplosionModels.add(m3);

		// Bodies are rebuilt here and shared by reference with the particle systems, asteroid
		// field, touch UI and grid created below, so it must be filled before they are built.
		theGame.bodies = new ArrayList<PlanetDef>();
		// collection of spheres (planets, stars etc) plus underlying object
		theGame.tempSpheres = new ArrayList<>();

		Integer rings = null;
		for (PlanetDef pd : _levelDef.planets) {
			theGame.bodies.add(pd);
			// Detail 0 to 2 draws real spheres; higher detail values fall back to a flat tinted
			// sprite twice the radius wide.
			if (_options.detail <= 2) {
				Integer tex0 = null;
				if (pd.getTextureResourceID() != null) {
					if (loadedPlanetTextures == null)
						loadedPlanetTextures = new HashMap<Integer, Integer>();
					if (!loadedPlanetTextures.containsKey(pd
							.getTextureResourceID())) {
						tex0 = TextureUtils.loadTexture(_context,
								pd.getTextureResourceID(),
								_options.textureDetail);
					} else {
						tex0 = loadedPlanetTextures.get(pd
								.getTextureResourceID());
					}
				}

				// normal map and cloud layer, highest detail only
				int mapRef = 0;
				int cloudRef = 0;
				// Normal and cloud maps are chosen only at detail 0, so at detail 1 mapRef and
				// cloudRef stay 0 and PlanetPerPixel receives null for both.
				if (_options.detail == 0) {
					if (pd.getTextureResourceID() != null) {
						// TODO: REFACTOR TO PLANET DEF
						if (pd.getTextureResourceID() == R.drawable.earth_combi_colour)
							mapRef = R.drawable.earth_normal;
						else if (pd.getTextureResourceID() == R.drawable.venus_colour)
							mapRef = R.drawable.venus_normal;
						else if (pd.getTextureResourceID() == R.drawable.mercury_colour)
							mapRef = R.drawable.mercury_normal;
						else if (pd.getTextureResourceID() == R.drawable.pluto_colour)
							mapRef = R.drawable.pluto_normal;
						else if (pd.getTextureResourceID() == R.drawable.moon_colour)
							mapRef = R.drawable.moon_normal;
						else if (pd.getTextureResourceID() == R.drawable.mars_colour)
							mapRef = R.drawable.mars_normal;
						else if (pd.getTextureResourceID() == R.drawable.dante_colour)
							mapRef = R.drawable.dante_normal;
						else if (pd.getTextureResourceID() == R.drawable.dank_colour)
							mapRef = R.drawable.dank_normal;
						else if (pd.getTextureResourceID() == R.drawable.jinx_colour)
							mapRef = R.drawable.jinx_normal;
						else if (pd.getTextureResourceID() == R.drawable.serendip_colour)
							mapRef = R.drawable.serendip_normal;
						else if (pd.getTextureResourceID() == R.drawable.dagobah_colour)
							mapRef = R.drawable.dagobah_normal;
						else if (pd.getTextureResourceID() == R.drawable.jupiter_colour)
							mapRef = R.drawable.jupiter_normal;
						else if (pd.getTextureResourceID() == R.drawable.earth_large_colour) {
							mapRef = R.drawable.earth_large_normal;
							cloudRef = R.drawable.earth_large_cloud;
						}
					}
				}

				Integer mapTexId = null, cloudTexId = null;

				// Zero means no map was picked; map and cloud textures are cached by resource ID,
				// so planets sharing a surface load each map once.
				if (mapRef != 0) {
					if (loadedPlanetTextures == null)
						loadedPlanetTextures = new HashMap<Integer, Integer>();
					if (!loadedPlanetTextures.containsKey(mapRef)) {
						mapTexId = TextureUtils.loadTexture(_context, mapRef,
								_options.textureDetail);
						loadedPlanetTextures.put(mapRef, mapTexId);
					} else {
						mapTexId = loadedPlanetTextures.get(mapRef);
					}
				}

				if (cloudRef != 0) {
					if (loadedPlanetTextures == null)
						loadedPlanetTextures = new HashMap<Integer, Integer>();
					if (!loadedPlanetTextures.containsKey(cloudRef)) {
						cloudTexId = TextureUtils.loadTexture(_context,
								cloudRef, _options.textureDetail);
						loadedPlanetTextures.put(cloudRef, cloudTexId);
					} else {
						cloudTexId = loadedPlanetTextures.get(cloudRef);
					}
				}

				Object sphereHQ;
				// Detail 2 reaches this branch and gets the vertex-lit PlanetHQ with no normal or
				// cloud map; detail 0 and 1 get PlanetPerPixel with whatever maps were found
				// above.
				if (_options.detail > 1) {
					sphereHQ = new PlanetHQ(SphereVerts.sphere_hqVerts,
							SphereNormals.sphere_hqNormals,
							SphereUVs.sphere_hqTexCoords, tex0, null, null,
							null, pd.getRadius(), _options.enableLighting);
					((PlanetHQ) sphereHQ).setPosition(pd.getPosition().clone());
					// Without a texture, the planet's own colour is copied in so the sphere is not
					// drawn untinted.
					if (tex0 == null)
						((PlanetHQ) sphereHQ).color = pd.getColor().clone();
				} else {
					sphereHQ = new PlanetPerPixel(pd, tex0, mapTexId,
							cloudTexId, _options);
				}

				((ArrayList) theGame.tempSpheres).add(sphereHQ);
				// Any outer radius above this small threshold marks the body as a black hole; the
				// sphere is still added above, and the black hole is drawn in addition at the same
				// radius and position.
				if (pd.getOuterRadius() > 0.001f) {
					// congratulations! you are a black hole
					if (blackHoles == null)
						blackHoles = new ArrayList<BlackHole>();

					blackHoles.add(new BlackHole(_context, pd.getRadius(), pd
							.getPosition(), _options));
				}
			} else {
				// need a sprite instead
				SphereSprite sphereS = new SphereSprite(_context, pd
						.getPosition().clone(), null, pd.getRadius() * 2,
						pd.getRadius() * 2, pd.getColor()[3],
						R.drawable.planet_sprite, _options);
				sphereS.setColor(pd.getColor()[0], pd.getColor()[1],
						pd.getColor()[2]);
				theGame.tempSpheres.add(sphereS);
			}

			if (pd.getHasRings()) {
				// The ring texture is loaded lazily on the first ringed planet and reused for all
				// later ones.
				if (rings == null)
					rings = TextureUtils.loadTexture(_context,
							R.drawable.saturn_rings, _options.textureDetail);

				if (_rings == null)
					_rings = new ArrayList<Rings>();

				Rings r = new Rings(RingVerts.ringsVerts, RingVerts.ringsNormals,
						RingVerts.ringsTexCoords, pd.getPosition(),
						pd.getRadius(), new Vector3D(), rings, null, null, pd
								.getRingScale(), 70, 15, _options.enableLighting);
				r.setPosition(pd.getPosition().clone());
				_rings.add(r);
			}

			// debris volcanoes...

			if (pd.getVolcanoDef() != null) {
				VolcanoDef v = pd.getVolcanoDef();
				// Placing the emitter a hair outside the radius keeps it from starting exactly on
				// the surface; with radius 1 and angle 90 it sits at roughly (x, y + 1.000001).
				float spreadFix = 1.000001f;
				float xFix = (float) (pd.getPosition().x + (pd.getRadius() * spreadFix)
						* Math.cos(Math.toRadians(v.volcanoDirectionAngle)));
				float yFix = (float) (pd.getPosition().y + (pd.getRadius() * spreadFix)
						* Math.sin(Math.toRadians(v.volcanoDirectionAngle)));
				Vector3D pos = new Vector3D(xFix, yFix, 0);
				// The velocity points straight out from the planet centre along the volcano angle,
				// then is scaled to volcanoSpeed.
				Vector3D velocity = pos.minus(pd.getPosition());
				velocity.normalize();
				velocity.multiply(v.volcanoSpeed);
				// Particle count follows the detail setting; a multiplier of 0.5 gives 2
				// particles, since the cast truncates 2.5.
				int partCount = (int) (5 * _particleMultiplier);
				ProjectileSpriteParticleSystem ps2 = new ProjectileSpriteParticleSystem(
						partCount, _debrisTextures, pos, theGame.bodies, null,
						0.065f, velocity, 0f, null, v.volcanoSpreadAngle / 360,
						0.1f, true, v.minParticleSize, v.volcanoColour1, null);
				// Scale grows linearly from 1 to max/min of the base size, so particles start at
				// minParticleSize and end at maxParticleSize.
				ps2.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1,
						v.maxParticleSize / v.minParticleSize, 0);
				ps2.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR_WITH_FADE_IN, 1,
						v.volcanoColour1[3], 0);
				ps2.setGravityEnabled(false);
				// New systems go through the concurrent queue rather than the live collection,
				// since that collection can be touched by another thread.
				addPS.add(ps2);
			}
		}

		theGame.theLighting = new Lighting();
		theGame.theLighting.addDirectionalLight(new MainLight(), new Vector3D(
				_levelDef.lightDirection[0], _levelDef.lightDirection[1],
				_levelDef.lightDirection[2]), _levelDef.ambientLightColor,
				_levelDef.diffuseLightColor, _levelDef.specularLightColor, 0);

		theGame._effects = new Effects(theGame.theLighting);

		// The two large gas sprites are placed at random within small ranges, so their layout
		// differs each time a level loads.
		if (_options.detail <= 1) {
			_gas1 = new Sprite(_context, new Vector3D((float) (Math.random() * 3),
					(float) (Math.random() * 3), 5f), null, 5.0f, 5.0f, 1.0f,
					R.drawable.gas1, _options);
			_gas2 = new Sprite(_context, new Vector3D(
					(float) (Math.random() * -7),
					(float) (Math.random() * -2 - 1), -5f), null, 12.0f, 12.0f,
					1.0f, R.drawable.gas2, _options);
		}

		if (_levelDef.asteroidFieldDef != null) {
			// The field is stepped at 1/30 s and pre-simulated before play so it does not start in
			// its initial arrangement.
			theGame.asteroidField = new AsteroidField(_context,
					_levelDef.asteroidFieldDef, theGame.bodies,
					projectileCollision, theGame.theLighting, _simulationAge,
					1 / 30.0);
			theGame.asteroidField.PreSimulate(theGame.bodies,
					_levelDef.asteroidFieldDef.preSimulateSecs);
		}

		if (_levelDef.targets != null && _levelDef.targets.size() > 0) {
			for (int j = 0; j < _levelDef.targets.size(); j++)
				theGame.targets.add(new Target(_levelDef.targets.get(j),
						_targetModel));
		}

		if (_levelDef.moveTargets != null && _levelDef.moveTargets.size() > 0) {
			for (int j = 0; j < _levelDef.moveTargets.size(); j++) {
				theGame.moveTargets.add(new MoveTarget(_context,
						_levelDef.moveTargets.get(j), _options));
			}
		}

		// Gas clouds fill a deeper Z range than the stars below (-25 to 18 against -30 to -3) and
		// exist only at detail 0.
		if (_options.detail == 0) {

			StarFieldDef starDef = new StarFieldDef();
			starDef.boundMinX = -_levelDef.maxX;
			starDef.boundMaxX = _levelDef.maxX;
			starDef.boundMinY = -_levelDef.maxY;
			starDef.boundMaxY = _levelDef.maxY;
			starDef.boundMinZ = -25;
			starDef.boundMaxZ = 18;

			// gas clouds
			starDef.numStars = 15;
			_gasField = new SpriteField(starDef, _context,
					R.drawable.gas_medium, 3.5f, 10.5f, true, 1f, _options);
		}

		if (_levelDef.emissionNebula != null) {
			_procNeb = new NebulaProcedural(_levelDef.emissionNebula,
					R.drawable.neb_particle_sheet_more_red, _context, _options);
		}

		if (_options.detail <= 1) {
			StarFieldDef starDef = new StarFieldDef();
			starDef.boundMinX = -_levelDef.maxX;
			starDef.boundMaxX = _levelDef.maxX;
			starDef.boundMinY = -_levelDef.maxY;
			starDef.boundMaxY = _levelDef.maxY;
			starDef.boundMinZ = -30;
			starDef.boundMaxZ = -3;

			// Detail 1 gets 40 textured stars, detail 0 gets 100.
			if (_options.detail > 0)
				starDef.numStars = 40;
			else
				starDef.numStars = 100;
			_texturedStars = new SpriteField(starDef, _context,
					R.drawable.star_flares, 1.5f, 1.5f, true, 1f, _options);
			// In intro mode the stars start fully transparent.
			if (introMode) {
				_texturedStars.setAlpha(0f);
			}
		}

		// A power-up delay is drawn only when a positive minimum is set; it falls uniformly
		// between the minimum and maximum delay.
		if (_levelDef.powerUpsEnabled && _levelDef.minPowerUpDelayS > 0)
			theGame._nextPowerUp = (float) (_levelDef.minPowerUpDelayS + (Math
					.random() * (_levelDef.maxPowerUpDelayS - _levelDef.minPowerUpDelayS)));

		if (_levelDef.midground != 0) {
			// medium space debris
			int texRes = TextureUtils.loadTexture(_context,
					_levelDef.midground, _options.textureDetail);

			// The midground covers the level area plus 10%, matching the bounds below.
			_midground = new Sprite(new Vector3D(0, 0, 0), null,
					_levelDef.maxX * 2 * _boundsMargin, _levelDef.maxY * 2 * _boundsMargin,
					_levelDef.midgroundAlpha, texRes);

			// texture coordinates...
			float[] imageUV = { 2, 2 * (_levelDef.maxX / _levelDef.maxY), 0, 2
					* (_levelDef.maxX / _levelDef.maxY), 0, 0, 2, 0 };

			_midground.setTextureCoords(imageUV);
		}

		if (_levelDef.nebulae != null && _levelDef.nebulae.size() > 0) {
			if (_nebulae == null)
				_nebulae = new ArrayList<Sprite>();
			for (NebulaDef neb : _levelDef.nebulae) {
				int tex0 = TextureUtils.loadTexture(_context,
						neb.textureResource, _options.textureDetail);
				Sprite nebSprite = new Sprite(new Vector3D(neb.x, neb.y, neb.z),
						null, neb.width, neb.height, 1f, tex0);
				_nebulae.add(nebSprite);
			}
		}

		theGame.touchUI = new TouchUI(_context, theGame.bodies, 30,
				weaponsThreadLock);

		// laser aim settings...
		switch (_levelDef._gameMode) {
		case pro:
			theGame.touchUI.setLaserTargetLengthFactor(0.5f);
			theGame.touchUI.setSensorRange(2);
			break;
		case carnage:
			theGame.touchUI.setLaserTargetLengthFactor(1f);
			theGame.touchUI.setSensorRange(6);
			break;
		default:
			theGame.touchUI.setLaserTargetLengthFactor(1f);
			theGame.touchUI.setSensorRange(4.5f);
			break;
		}

		// special level cases...
		if (_levelDef.ID == 1001) {
			theGame.touchUI.setSensorRange(7);
		}

		if (_levelDef.ID == 1011) {
			theGame.touchUI.setSensorRange(4.9f);
		}

		_grid = new Grid(_levelDef, theGame.bodies, 0.5f, 0.85f);

		// The blind is square, sized from maxX on both axes.
		_blind = new Sprite(_context, new Vector3D(0, 0, 0), null,
				_levelDef.maxX * 2f, _levelDef.maxX * 2f, 1f, R.drawable.solid,
				_options);
		_blind.setColor(0, 0, 0);

		theGame.bounds = new Bounds(_context, _levelDef.maxX * 2f * _boundsMargin,
				_levelDef.maxY * 2f * _boundsMargin, _options);

		ShipBuilder sb = new ShipBuilder(_context, _options);

		int idx = 0;
		int offlineIdx = 0;

		for (PlayerDef pd : _levelDef.players) {
			try {
				// Only the first entry is checked for "id"; when it has one, every player, bots
				// included, takes its ships from _multiplayers and the offline list is not
				// consulted.
				if (_multiplayers != null && _multiplayers.length() > 0
						&& _multiplayers.getJSONObject(0).has("id")) {
					// Each player definition is matched to the multiplayer entry at the same
					// position, so _levelDef.players and _multiplayers must share one order; a
					// shorter array throws JSONException, which is logged for that player only,
					// and the loop moves on.
					JSONObject player = _multiplayers.getJSONObject(idx);

					if (player.has("ships")) {
						JSONArray ships = player.getJSONArray("ships");
						loadPlayerShips(sb, pd.ships, ships);
					}
				} else if (_offlineShips != null && !pd.isBot) {
					loadPlayerShips(sb, pd.ships, _offlineShips
							.getJSONArray(offlineIdx));
					offlineIdx++;
				}
			} catch (JSONException e) {

				// _multiplayers may be null here
				String toString = "_multiplayers.toString() error";
				// Building the log text can itself fail, for example when _multiplayers is null on
				// the offline path, so it is guarded and falls back to the fixed message.
				try {
					toString = "_multiplayers: " + _multiplayers.toString();
				} catch (Exception e2) {
				}
				Provider.logError2(_context.getApplicationContext(), e,
						toString);
			}

			// idx advances even when loading throws, keeping later players aligned with their own
			// multiplayer entries.
			idx++;
		}

		// The projectile shader is compiled at the end of the build, once all entities exist.
		ProjectileSprite.precompileShader();
	}

    public ShipDef getActiveShipDef() {
        if(theGame.activePlayer != null) {
            if(theGame.activePlayer.activeShip != null) {
                return theGame.activePlayer.activeShip.getShipDef();
            }
        }

        return null;
    }

    public JSONObject getStateJSON(){
        JSONObject state = new JSONObject();
        try {
            state.put("simulationAge", _simulationAge);
            state.put("touchMode", String.valueOf(touchMode));
            state.put("turnTimeMove", turnTimeMove);
            state.put("turnTimeShoot", turnTimeShoot);
            state.put("blnSimPaused", blnSimPaused);
            state.put("game", theGame.getStateJSON());
        } catch (JSONException e) {

            String szState = "state.toString() error";
            try {
                szState = "state: " + state.toString();
            }catch(Exception ex){

            }

            Provider.logError2(this._context.getApplicationContext(), e, szState);

        }

        return state;
    }

    public float getRemainingTime() {
        float max = 0f;
        float cur = 0f;

        // The turn limit grows by the augment fraction. For example, a 10 s limit with a
        // flight-time augment of 0.5 gives 15 s. Outside thrust and aim modes there is no
        // countdown, so the method returns 0.
        if(touchMode == TouchMode.thrust){
            max = maxTurnTimeMove;
            max += getActiveShipDef().getAugmentFlightTime() * max;
            cur = turnTimeMove;

        }else if(touchMode == TouchMode.aim){
            max = maxTurnTimeShoot;
            max += getActiveShipDef().getAugmentAimTime() * max;
            cur = turnTimeShoot;
        }else{
            return 0f;
        }

        return max - cur;
    }

    public Inventory getInventory() {
        Inventory inv = theGame.activePlayer.inventory;

        // This changes the player's inventory itself rather than a copy. A player with one ship or
        // none loses the changeShip item for good.
        if(theGame.activePlayer.ships.size() <= 1){
            inv.removeItem(WeaponType.changeShip);
        }

        return inv;
    }

    public TouchMode getTouchMode(){
        return touchMode;
    }

    public void setReadoutUpdateHandler(Handler h){
        _readoutUpdateHandler = h;
    }

    public void setFrameRenderedHandler(Handler h){
        _frameRendered = h;
    }

    public void setFPSHandler(Handler h){
        this.fpsHandler = h;
    }

    public int getFPS(){
        return c_fps;
    }

    public float setZoom(float zoom){
        return theGame.theCamera.setZoom(zoom);
    }

    public int getGameID(){
        return this.theGame.getID();
    }

    public void setGameEventListener(GameEventListener gameEventListener) {
        this.gameEventListener = gameEventListener;
    }

    public static long getSimulationAge(){
        return _simulationAge;
    }

    /**
     * Pairs each ShipDef with a JSON ship, preferring the entry whose "order" equals k + 1 (the
     * first def matches order 1) and falling back to index k. Defs beyond pShips.length() are
     * skipped. Models are built only when a ship ID is missing from either model map, so an ID
     * that is already cached keeps its first def.
     */
    private void loadPlayerShips(ShipBuilder shipBuilder, ArrayList<ShipDef> playerShips, JSONArray pShips) {

        int k = 0;
        for(ShipDef shipDef : playerShips) {
            if (k < pShips.length()) {
                JSONObject playerShip = null;

                    try {
                        // The scan does not stop at the first match, so if several entries share
                        // the same order, the last one wins.
                        for (int i = 0; i < pShips.length(); i++) {
                            if(pShips.getJSONObject(i).has("order")) {
                                if (pShips.getJSONObject(i).getInt("order") == k + 1) {
                                    playerShip = pShips.getJSONObject(i);
                                }
                            }
                        }

                        if(playerShip == null)
                        {
                            playerShip = pShips.getJSONObject(k);
                        }

                        if(playerShip != null){
                        ShipDef.applyPlayerShip(shipDef, playerShip);

                        int shipID = playerShip.getInt("ID");

                        if (!playerShipModels.containsKey(shipID)
                                || !playerShipRingModels.containsKey(shipID)) {
                            playerShipModels.put(shipID, shipBuilder.buildShipModel(shipDef, _envMapID, 1.0f));
                            playerShipRingModels.put(shipID, shipBuilder.buildShipRingModel(shipDef, _envMapID, 1.0f));
                            playerShipDefs.put(shipID, shipDef);
                        }
                        }
                    } catch (JSONException e) {

                        String szPlayerShip= "playerShip.toString() error";
                        try {
                            szPlayerShip = "playerShip: " + playerShip.toString();
                        }catch(Exception ex){

                        }

                        Provider.logError2(this._context.getApplicationContext(), e, szPlayerShip);
                    }

                }

            k++;
        }

    }

    /**
     * Runs one fixed 1/30 s step for every ship, each recordable weapon and the asteroid field,
     * all at the same _simulationAge. The active ship is stepped first and only while a touch mode
     * is live or a bot is moving; it is never stepped while the turn is waiting to start.
     */
    private void SimulateNextFrame() {
        // a frame step is 1/30 s
        if((touchMode != TouchMode.none || _botMoving) && touchMode != TouchMode.startTurn){
            theGame.activePlayer.activeShip.Simulate(_simulationAge, 0.03333333333333333);
        }

        // allShips is rebuilt from scratch every frame, so it only ever mirrors the players' ship
        // lists as of the last step.
        allShips.clear();

        shipsThreadLock.readLock().lock();
        try{
            int playerCount = theGame.players.size();
            for(int p = 0; p < playerCount; p++){
                GamePlayer player = theGame.players.get(p);
                int shipCount = player.ships.size();
                for(int s = 0; s < shipCount; s++){
                    Ship ship = player.ships.get(s);
                    allShips.add(ship);

                    // the active ship was already simulated above
                    if(!ship.equals(theGame.activePlayer.activeShip)){
                        ship.Simulate(_simulationAge, 0.03333333333333333);
                    }
                }
            }
        }finally{
            shipsThreadLock.readLock().unlock();
        }

        // Only torpedoes, homing torpedoes, cluster bombs, spread cannon balls and drones are
        // stepped here. The cast to IRecordable relies on each of those types implementing it, so
        // a new weapon type has to be added to this check before it will move.
        weaponsThreadLock.readLock().lock();
        try{
            int weaponCount = theGame.activeWeapons.size();
            for(int w = 0; w < weaponCount; w++){
                IWeapon weapon = theGame.activeWeapons.get(w);
                if(weapon instanceof Torpedo || weapon instanceof HomingTorpedo || weapon instanceof ClusterBomb
                        || weapon instanceof SpreadCannonBall || weapon instanceof Drone){
                    ((IRecordable) weapon).Simulate(_simulationAge, 0.03333333333333333);
                }
            }
        }finally{
            weaponsThreadLock.readLock().unlock();
        }

        if(theGame.asteroidField != null){
            theGame.asteroidField.Simulate(_simulationAge, 0.03333333333333333);
        }

        // Advances the simulation clock by one 1/30 s step in nanoseconds (1e9 / 30 =
        // 33,333,333.33, truncated to a long each step), matching the dt passed to every Simulate
        // call above.
        _lastSimulationAge = (long) (_lastSimulationAge + 3.3333333333333332E07);
    }

    /**
     * Returns the value and clears it, so each activation is reported only once to the first
     * caller.
     */
    public WeaponType lastActivatedSpecial() {
        WeaponType spec = _lastActivatedSpecial;
        _lastActivatedSpecial = null;
        return spec;
    }

    /**
     * Same one-shot read-and-clear behaviour as lastActivatedSpecial.
     */
    public Augment.AugmentType lastActivatedAugment() {
        Augment.AugmentType a = _lastActivatedAugment;
        _lastActivatedAugment = null;
        return a;
    }

    public ArrayList<WeaponType> getActiveSpecials() {
        ArrayList<WeaponType> specialsArray = new ArrayList<>();

        if(getActivePlayer().activeShip != null)
        {
            if(getActivePlayer().activeShip.getHullBoost() > 0.0f){
                specialsArray.add(WeaponType.hullBoost);
            }

            if(getActivePlayer().activeShip.getFuelBoost() > 0.0f){
                specialsArray.add(WeaponType.fuelBoost);
            }

            if(getActivePlayer().activeShip.getSplashRadiusBoostPercent() > 0.0f){
                specialsArray.add(WeaponType.splashBoost);
            }

            if(getActivePlayer().activeShip.getCloaked()){
                specialsArray.add(WeaponType.cloak);
            }

            if(blnAdvancedSensor) {
                specialsArray.add(WeaponType.advancedSensor);
            }

        }

        return specialsArray;
    }

    public ArrayList<Augment.AugmentType> getActiveAugments() {
        ArrayList<Augment.AugmentType> augArray = new ArrayList<>();

        ShipDef sd = getActivePlayer().activeShip.getShipDef();

        if(sd.getAugmentAimTime() > 0.0f){
            augArray.add(Augment.AugmentType.aim_time);
        }

        if(sd.getAugmentFlightTime() > 0.0f){
            augArray.add(Augment.AugmentType.flight_time);
        }

        if(sd.getAugmentFuseTime() > 0.0f){
            augArray.add(Augment.AugmentType.longer_fuse);
        }

        if(sd.getAugmentJammer()){
            augArray.add(Augment.AugmentType.jammer);
        }

        if(sd.getAugmentPowerupHarvest()){
            augArray.add(Augment.AugmentType.powerup_harvester);
        }

        return augArray;
    }

    /**
     * Cycles the target forward through otherShips, skipping ships owned by the active player.
     * With no current target it picks the first enemy ship. If the current target is the last
     * enemy ship, _targetShip stays unchanged, so the cycle does not wrap around. It throws when
     * no enemy ship exists, because _targetShip is still null when getID is called.
     */
    public void targetNextShip() {
        Ship firstShip = null;
        boolean blnNext = false;
        shipsThreadLock.readLock().lock();
        try{
            for(Ship ship : otherShips){
                if(ship.getPlayerID() != getActivePlayerID()){
                    if(_targetShip == null || blnNext){
                        _targetShip = ship;
                        break;
                    }
                }else{
                    continue;
                }

                if(ship.equals(_targetShip) && !blnNext){
                    blnNext = true;
                }

                if(firstShip == null){
                    firstShip = ship;
                }
            }
        }finally{
            shipsThreadLock.readLock().unlock();
        }

        if(_targetShip == null){
            _targetShip = firstShip;
        }

        theGame.touchUI.setTargetShip(_targetShip.getID());
        theGame.theCamera.setTargetShip(_targetShip);
        theGame.theCamera.resetLook();
    }

    /**
     * Mirror of targetNextShip that walks otherShips from the end. The same no-wrap and no-enemy
     * behaviour applies.
     */
    public void targetPrevShip() {
        Ship firstShip = null;
        boolean blnNext = false;
        shipsThreadLock.readLock().lock();
        try{
            for(int i = otherShips.size() -1; i>=0;i--){
                Ship ship = otherShips.get(i);
                if(ship.getPlayerID() != getActivePlayerID()){
                    if(_targetShip == null || blnNext){
                        _targetShip = ship;
                        break;
                    }
                }else{
                    continue;
                }

                if(ship.equals(_targetShip) && !blnNext){
                    blnNext = true;
                }

                if(firstShip == null){
                    firstShip = ship;
                }
            }
        }finally{
            shipsThreadLock.readLock().unlock();
        }

        if(_targetShip == null){
            _targetShip = firstShip;
        }

        theGame.touchUI.setTargetShip(_targetShip.getID());
        theGame.theCamera.setTargetShip(_targetShip);
        theGame.theCamera.resetLook();
    }

    public void resetTargetShip(){
        _targetShip = null;
        theGame.touchUI.setTargetShip(0);
        theGame.theCamera.setTargetShip(null);
        theGame.theCamera.resetLook();
    }

    /**
     * Ships are only queued in destroyShips here, never removed from the lists directly. In
     * multiplayer this takes effect only on the logged-in player's own turn. In single-player both
     * the logged-in player's ships and the active player's ships are queued.
     */
    public void surrender(){
        if(touchMode == TouchMode.replay || _blnReplay || touchMode == TouchMode.none){
            _blnSkipReplay = true;
            theGame.touchUI.setAimReplayEnded();
        }

        int loggedInPlayerID = Provider.getPlayerID(_context);

        //Remove all ships belonging to the player doing the surrendering

        boolean blnSurrenderedPlayer = getActivePlayer().getID() == loggedInPlayerID || _multiplayers == null; //in multiplayer only surrender the logged in player, ineffective on other players turns

        if(blnSurrenderedPlayer) {
            for (GamePlayer player : getPlayers()) {
                for (Ship s : player.ships) {
                    if (s.getPlayerID() == loggedInPlayerID
                            || (_multiplayers == null //in single player games also remove the active player's ships
                            && s.getPlayerID() == getActivePlayerID())) {
                        destroyShips.add(new DestroyShip(s, "surrender"));
                    }
                }
            }
        }

        touchMode = TouchMode.none;
        blnSimPaused = false;
    }

    public void resumeGame(){
        blnSimPaused = false;
    }

    public void pauseGame(){
        blnSimPaused = true;
    }

    /**
     * This only records the state and raises a flag. The restore itself happens later, when
     * registerRestoreState is read. Clearing prevFrame makes sure a stale frame is not reused
     * after the restore.
     */
    public void restoreState(JSONObject state){
        prevFrame = null;
        _savedState =  state;
        registerRestoreState = true;
    }

    /**
     * Turn counters are reset first, so the hits, kills and XP from the previous turn never carry
     * over. Recording begins only when it is enabled, may start, and is not already running. A
     * skipped replay leaves _blnRecordingMayStart unchanged.
     */
    public void startTurn(){
        _shipsHit = new ArrayList<>();

        _shipsDestroyed = 0;

        _turnXP = 0;

        if(!_blnSkipReplay){

            _blnRecordingMayStart = true;
        }

        turnEnded = false;//reset


        if(theGame.activePlayer.getIsBot()){
            touchMode = TouchMode.none;
            startBotsTurn();
        }
        else{

            // A saved shot from the previous turn restores the last aim point. Homing torpedo,
            // star jump and mine weapons then discard it, so those weapons always start the turn
            // without a saved aim line.
            if(theGame.activePlayer.activeShip.getSavedShot() != null){
                if(lastTouchPoint == null){
                    lastTouchPoint = new PointF();
                }
                lastTouchPoint.x  = theGame.activePlayer.activeShip.getSavedShot().x;
                lastTouchPoint.y  = theGame.activePlayer.activeShip.getSavedShot().y;
                blnSavedShot = true;
            }else{
                blnSavedShot = false;
            }

            if(theGame.activePlayer.selectedWeaponType == WeaponType.homingTorpedo
                    || theGame.activePlayer.selectedWeaponType == WeaponType.starJump
                    || theGame.activePlayer.selectedWeaponType == WeaponType.mineField
                    || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField
                    || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMine
                    ){
                touchMode =  TouchMode.startTurn;

                lastTouchPoint = null;
                blnSavedShot = false;
            }else{
                touchMode =  TouchMode.startTurn;
            }

        }

        if(!_blnRecording && _blnEnableRecording && _blnRecordingMayStart){
            _blnRecording = true;
            Log.d("startTurn", "STARTED RECORDING");

            wholeTurnRecord = new StringBuilder();

        }
    }

    private void startBotsTurn(){
        _botsTurnShoot = true;
    }

    private void startBotsMove(){
        _botsTurnMove = true;
    }

    public void startThrust(){

        if(theGame.activePlayer.getIsBot()){
            touchMode = TouchMode.none;
            startBotsMove();
        }else {

            touchMode = TouchMode.startThrust;

        }
    }

    /**
     * The turnEnded guard makes this idempotent: a second call in the same turn does nothing until
     * startTurn clears the flag. Any exception is logged and swallowed, so the turn may be left
     * partly ended.
     */
    public void endTurn(){
        try {
            if (!turnEnded) {
                _alreadHitThisTurn = false;
                turnEnded = true;
                _abortWeapon = false;
                _botMoving = false;
                // The bot target is cleared under the write lock because it is shared with
                // whatever reads it under botMoveTargetLock.
                botMoveTargetLock.writeLock().lock();
                _botMoveTarget = null;
                botMoveTargetLock.writeLock().unlock();
                _newBotThrustPlease = false;
                _botsTurnMove = false;

                theGame.activePlayer.activeShip.setThrust(0.0f, 0.0f, 0.0f);

                theGame.activePlayer.activeShip.setFuelBoost(0.0f);
                theGame.activePlayer.activeShip.setSplashRadiusBoostPercent(0.0f);


                pauseGame();

                // Setting the last age just below the current age keeps the two values different
                // after the turn ends.
                _lastSimulationAge = _simulationAge-1;

                if(_blnEnableRecording){

                    if(_aimData != null)
                    {
                        RecordItemRemoved(_aimData);
                    }

                }

                // The last timestamp is written while _blnRecording is still true, before
                // recording is switched off and the recorded length is taken.
                recordLastTimeStamp();
                _blnRecording = false;

                if (wholeTurnRecord != null) {
                    recordingSize = wholeTurnRecord.length();
                } else {
                    recordingSize = 0;
                }

                advancePlayer(false, false);
            }

        }
        catch(Exception e){
            Provider.logError2(this._context.getApplicationContext(), e, "");
        }
    }

    /**
     * The active ship is switched back to initShip before advancing, but only if initShip still
     * belongs to the player, so a destroyed ship is never reactivated.
     */
    private void advancePlayer(boolean blnGameOver, boolean retainTurn){

            Log.d("advancePlayer", "advancing player");
            blnSimPaused = true; //pause the simulation until next player is initialised
            theGame.activePlayer.setFirstTurnTaken();
            theGame.activePlayer.activeShip.setSensorHacked(false);

            if (_blnShipChanged) {
                if (initShip != null) {

                    _blnShipChanged = false;

                    if(theGame.activePlayer.ships.contains(initShip)) {
                        theGame.activePlayer.setActiveShip(initShip);
                    }
                    initShip = null;
                }
            }


            if (!retainTurn) {


                int prevPlayerID = theGame.activePlayer.getID();

                // Tries each player at most once. A player is skipped if it is the previous player
                // again, or if it has no ships left. If no player
                // qualifies, the turn state is not reset.
                for (int i = 0; i < theGame.players.size(); i++) {

                    //ensure next player is not dead
                    Log.i("advancePlayer", "Calling nextPlayer; prevPlayerID=" + String.valueOf(prevPlayerID));
                    theGame.nextPlayer();
                    Log.i("advancePlayer", "new active player=" + String.valueOf(theGame.activePlayer.getID()));


                    //not a loop - (dead player)
                    if (theGame.activePlayer.getID() != prevPlayerID) {

                        if (theGame.activePlayer.ships.size() > 0 && (!theGame.activePlayer.getFirstTurnTaken() || theGame.activePlayer.nextShip(_multiplayers != null))) {
                            blnCurrentShipDestroyed = false;

                            turnTimeMove = 0.0f;
                            turnTimeShoot = 0.0f;


                            touchMode = TouchMode.awaitingResponse;

                            if (theGame.activePlayer.ships.size() > 0) {
                                theGame.activePlayer.activeShip.resetFuel();


                                // When a cloaked ship starts its turn it is uncloaked, and its ID
                                // is saved so the uncloak can be recorded.
                                if (theGame.activePlayer.activeShip.getCloaked()) {
                                    theGame.activePlayer.activeShip.unCloak();
                                    recordUncloakShipIDs.add(theGame.activePlayer.activeShip.getID());

                                }

                                theGame.activePlayer.activeShip.resetHullBoost();
                            }


                            break;
                        }
                    }
                }
            }

            if (!blnGameOver) {
                checkGameStatus(blnGameOver);
            }
    }

    /**
     * Game over is raised at most once, guarded by _gameOver. One remaining fleet makes that
     * player the winner. No fleets gives a null winner. The local player dying on their own turn
     * is reported with the final flag set. Otherwise the turn either passes on, or a restored
     * partial turn continues with recording turned back on.
     */
    private void checkGameStatus(boolean blnGameOver){
        GamePlayer winner = null;
        int gamePlayers = 0;
        for(int i = 0; i < theGame.players.size(); i++){
            if(theGame.players.get(i) != null) {
                if (theGame.players.get(i).ships.size() > 0) {
                    gamePlayers++;
                    winner = theGame.players.get(i);
                }
            }
        }

        if(gamePlayers <= 1 && winner != null) {

            theGame.theCamera.resetLook();

            if(!_gameOver) {
                gameEventListener.onGameOver(winner, blnGameOver, false);
                _gameOver = true;
            }

        }else if(gamePlayers == 0){
            theGame.theCamera.resetLook();

            if(!_gameOver) {
                gameEventListener.onGameOver(null, blnGameOver, false);
                _gameOver = true;
            }
        }
        else if(_thisPlayerDiedDuringTheirTurn){
            if(!_gameOver) {
                gameEventListener.onGameOver(null, blnGameOver, true);
                _gameOver = true;
            }
        }
        else{

            if(!_restoringPartialTurn) {

                theGame.theCamera.resetLook();

                gameEventListener.onTurnOver(theGame.activePlayer, blnGameOver);

                _alreadHitThisTurn = false;
            }else{

                //allow player to continue their previous turn
                _blnReplay = false;

                if(touchMode == TouchMode.none || touchMode == TouchMode.secondaryFireWeapon) {
                    _blnRecording = true;
                }
            }
        }
        // This is cleared on every path, so a partial-turn restore affects only the first status
        // check after it.
        _restoringPartialTurn = false;
    }

    /**
     * When look mode is turned on, the current aim point is copied so it can be restored
     * afterwards. The camera is reset only when look mode is turned off during startThrust.
     */
    public void setLook(boolean blnEnable){

        if(blnEnable){
            //save line
            if(lastTouchPoint != null) {
                preLookTouchPoint = new PointF(lastTouchPoint.x, lastTouchPoint.y);
            }

            lookMode = true;
        }
        else{

            lookMode = false;

            if(touchMode == TouchMode.startThrust) {
                theGame.theCamera.resetLook();
            }
        }
    }

    public void resetLook(){

        theGame.theCamera.resetLook();

    }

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
        if(_shotSpread + angle < _maxShotSpread && _shotSpread + angle > _minShotSpread){
            _shotSpread += angle;
            blnForceUIRefresh = true;
            gameEventListener.shotSetupChanged(getShotPowerPC(), (float)Math.atan2(lastTouchPoint.y - theGame.activePlayer.activeShip.position.y, lastTouchPoint.x - theGame.activePlayer.activeShip.position.x), _shotSpread);
        }
    }

    public void decreaseShotSpread(float angle){
        if(_shotSpread - angle < _maxShotSpread && _shotSpread - angle > _minShotSpread){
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

    public void abortWeapon(){
        _abortWeapon = true;
    }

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
                    boolean targetValid = true;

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
                        targetValid = true;
                        for (PlanetDef p : theGame.bodies) {
                            if (MathUtils.collideCircleCircle(_target, p.getPosition(), hitRadius, p.getRadius())) {
                                targetValid = false;//error
                                break;
                            }
                        }
                    }

                    if(theGame.activePlayer.selectedWeaponType == WeaponType.mineField
                            || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField){
                        theGame.touchUI.setAreaTarget(_target, 1f, targetValid);
                    }
                    else {
                        // A cloaked mine also may not be placed overlapping any ship.
                        if(targetValid && theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMine){
                            for(Ship ship : allShips) {
                                if (MathUtils.collideCircleCircle(_target, ship.getPosition(), 0.5f, ship.getHitRadius())) {
                                    targetValid = false;//error
                                    break;
                                }
                            }
                        }

                        theGame.touchUI.setTarget(_target, targetValid);
                    }

                    gameEventListener.onTargetSet(targetValid);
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
            start.add(direction.clone().multiply((theGame.activePlayer.activeShip.getHitRadius() + 0.000001f) / Math.abs(direction.modulus())));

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
                    recordUncloakShipIDs.add(theGame.activePlayer.activeShip.getID());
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
            recordCloakShipIDs.add(theGame.activePlayer.activeShip.getID());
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
					gameEventListener.onActiveHealthChanged(s.getEnergy() / s.getShipDef().startingEnergy);
				break;
			case hp_large:
				s.takeEnergy(-1f, pu);
				if (s.isActiveShip())
					gameEventListener.onActiveHealthChanged(s.getEnergy() / s.getShipDef().startingEnergy);
				break;
			case hp_medium:
				s.takeEnergy(-.5f, pu);
				if (s.isActiveShip())
					gameEventListener.onActiveHealthChanged(s.getEnergy() / s.getShipDef().startingEnergy);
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
        shotPower = shotDirection.modulus();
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
						float l = v.modulus();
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

    /**
     * Queues a debris burst and a flash sprite for a projectile impact. When recording is enabled,
     * their definitions are also queued for the recording. A null dir falls back to a unit +x
     * launch with full randomness. A secondary explosion (secExp) keeps dir unscaled and uses low
     * randomness.
     */
    private void showWeaponExplosion(Projectile wp, Vector3D dir, boolean secExp, Vector3D wpvel, PlanetDef pd) {

        Vector3D launchDir = dir;

        float randomSpeed, randomVel;

        Vector3D source = wp.position.clone();

        if (dir == null) {
            launchDir = new Vector3D(1, 0, 0);
            randomSpeed = 1;
            randomVel = 1;
        } else {

            if (secExp) {
                randomSpeed = 0.4f;
                randomVel = 0.1f;
            } else {
                // This normalizes and then scales the caller's vector in place, so the caller's
                // dir is changed too. launchDir refers to the same object, so every later multiply
                // on dir also changes launchDir.
                dir.normalize();

                if (wpvel != null)
                    dir.multiply(wpvel.modulus() * explosionDownScaleVelocity);
                else {
                    dir.multiply(wp.velocity.modulus() * explosionDownScaleVelocity);
                }

                // This caps the debris launch speed. For example, a modulus of 5 with a cap of 2
                // is scaled by 2/5, so the direction is kept and the length becomes exactly 2.
                if (dir.modulus() > _maxWeaponExplosionSpeed) {
                    dir.multiply(_maxWeaponExplosionSpeed / dir.modulus());
                }

                // multiply scales dir in place, so the launch direction is shrunk as well
                source.add(dir.multiply(0.000001));

                randomSpeed = 0.7f;
                randomVel = 0.5f;
            }
        }

        // Spread cannon balls get no debris bursts, only the flash sprite below.
        if (!(wp instanceof SpreadCannonBall)) {

            float color[];
            // A planet hit takes the planet's RGB with alpha forced to 1. Otherwise the weapon's
            // own RGBA is used, and the cast requires the projectile to implement IWeapon.
            if ( pd != null && !secExp) {
                color = new float[]{pd.getColor()[0], pd.getColor()[1], pd.getColor()[2], 1};
            }
            else    color = new float[]{ ((IWeapon) wp).getColor()[0], ((IWeapon) wp).getColor()[1], ((IWeapon) wp).getColor()[2], ((IWeapon) wp).getColor()[3]};

            ExplosionDef part = new ExplosionDef();

            part.creationPeriod = 0;
            part.explosionColor = color;
            part.numParticles = STANDARD_PARTICLE_COUNT;
            if (pd != null) {
                part.particleWidth = 0.1f;
            }
            else {
                part.particleWidth = 0.1f;
            }

            if (wp instanceof ClusterBomb) {
                // Each generation triples generationFactor. Generation 0 gives 1, which yields 3 particles.
                // Generation 1 gives 3, which yields 2 particles. Generation 2 or higher gives 9
                // or more, which yields 1 thin particle. Later generations therefore produce
                // smaller bursts.
                float generationFactor = (float) Math.pow(3d, ((ClusterBomb) wp).getGeneration());
                if (generationFactor > 3)
                {
                    part.numParticles = 1;
                    part.particleWidth = 0.05f;
                }
                else if (generationFactor > 2) {
                    part.numParticles = 2;
                    part.particleWidth = 0.075f;
                }
                else {
                    part.numParticles = 3;
                    part.particleWidth = 0.1f;
                }
            }

            part.randomSpeed = randomSpeed;
            part.randomVel = randomVel;
            part.source = source;
            part.velocity = launchDir;
            part.lifeSpan = explosionLifespan;

            // The particle count is truncated to an int. For example, 5 * 0.5 = 2.5 becomes 2, and
            // a multiplier below 0.2 gives 0 particles.
            ProjectileSpriteParticleSystem p1 = new ProjectileSpriteParticleSystem(
                    (int) (part.numParticles * _particleMultiplier), _debrisTextures, part.source, theGame.bodies, null, part.creationPeriod,
                    part.velocity, part.lifeSpan, onSystemExpired, part.randomVel, part.randomSpeed,
                    false,
                    part.particleWidth,
                    part.explosionColor, projectileCollision);

            // The scale end grows with launch speed. A velocity modulus of 3 gives 3 / 1.5 + 6 =
            // 8.
            p1.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, part.velocity.modulus() / 1.5f + 6, 0.5f);
            p1.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
            p1.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, true, true, false);
            p1.setGravityEnabled(false);

            // This is a second, orange burst from the same source, launched at 75% of the primary
            // launch velocity. The clone keeps the multiply from altering launchDir.
            ExplosionDef partDups = new ExplosionDef();

            partDups.creationPeriod = 0;
            partDups.explosionColor = new float[]{1, 0.5f, 0.0f, 1};
            partDups.numParticles = part.numParticles;
            partDups.particleWidth = part.particleWidth;
            partDups.randomSpeed = randomSpeed;
            partDups.randomVel = randomVel;
            partDups.source = source;
            // clone() is needed here because multiply works in place and launchDir is shared with
            // the first burst.
            partDups.velocity = launchDir.clone().multiply(0.75);
            partDups.lifeSpan = explosionLifespan;

            ProjectileSpriteParticleSystem p1Dups = new ProjectileSpriteParticleSystem(
                    (int) (partDups.numParticles * _particleMultiplier), _debrisTextures, partDups.source, theGame.bodies, null, partDups.creationPeriod,
                    partDups.velocity, partDups.lifeSpan, onSystemExpired, partDups.randomVel, partDups.randomSpeed,
                    false,
                    partDups.particleWidth,
                    partDups.explosionColor, projectileCollision);

            p1Dups.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, part.velocity.modulus() / 1.5f + 6, 0.5f);
            p1Dups.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
            p1Dups.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, true, true, false);
            p1Dups.setGravityEnabled(false);

            // Only the definitions are recorded, not the particle systems, so a replay can rebuild
            // both bursts.
            if (_blnEnableRecording) {
                recordNewExplosionItems.add(part);
                recordNewExplosionItems.add(partDups);
            }

            // New systems go into concurrent queues rather than straight into the scene, so this
            // method can run off the GL thread.
            addPS.add(p1);
            addPS.add(p1Dups);
        }

        ExplosionDef weaponEffectFlashDef = new ExplosionDef();
        weaponEffectFlashDef.numParticles = 1;
        weaponEffectFlashDef.lifeSpan = 1.5f;
        weaponEffectFlashDef.velocity = new Vector3D();
        weaponEffectFlashDef.lightSource = true;

        int ResourceId = R.drawable.explosion2;

        if (wp instanceof AreaCharge) {
            ResourceId = R.drawable.powerup_ring;
            weaponEffectFlashDef.particleWidth = 1.8f;
            weaponEffectFlashDef.type = "s4";
            weaponEffectFlashDef.explosionColor = ((AreaCharge) wp).getColor();
        }
        else if (wp instanceof Torpedo) {
            // Torpedo flashes are sized by the weapon's damage, so higher damage gives a larger
            // flash.
            weaponEffectFlashDef.particleWidth = ((Torpedo) wp).getDamage();
            weaponEffectFlashDef.type = "s1";
            weaponEffectFlashDef.explosionColor = ((Torpedo) wp).getColor();
        }
        else if (wp instanceof HomingTorpedo) {
            weaponEffectFlashDef.explosionColor = ((HomingTorpedo) wp).getColor();
            weaponEffectFlashDef.particleWidth = ((HomingTorpedo) wp).getDamage();
            weaponEffectFlashDef.type = "s2";
        }
        else {
            ResourceId = R.drawable.explosion;
            weaponEffectFlashDef.explosionColor = new float[]{1, 0.5f, 0.2f, 1};
            if (wp instanceof SpreadCannonBall) {
                weaponEffectFlashDef.particleWidth = 0.17f;
            }
            else
                weaponEffectFlashDef.particleWidth = 0.3f;
            weaponEffectFlashDef.type = "s3";
        }

        weaponEffectFlashDef.source = source;

        float minwidthmultiplier = 0.8f;
        float maxwidthmultiplier = 1.5f;

        // The ring sprite ("s4") barely changes size (97% to 103%). The other flashes grow from
        // 80% to 150% of their width.
        if (weaponEffectFlashDef.type.contentEquals("s4")) {
            minwidthmultiplier = 0.97f;
            maxwidthmultiplier = 1.03f;
        }


        ExplosionSprite weaponEffectFlash = new ExplosionSprite(weaponEffectFlashDef.source, null,
                weaponEffectFlashDef.particleWidth * minwidthmultiplier,
                weaponEffectFlashDef.particleWidth * maxwidthmultiplier,
                weaponEffectFlashDef.lifeSpan, 0.1f, 0.92f, preLoadedTextures.get(ResourceId),
                true, weaponEffectFlashDef.lightSource);

        weaponEffectFlash.setColor(weaponEffectFlashDef.explosionColor[0], weaponEffectFlashDef.explosionColor[1], weaponEffectFlashDef.explosionColor[2]);
        // A random starting angle around the view axis keeps repeated flashes from looking
        // identical.
        weaponEffectFlash.setRotation((float)Math.random() * 360, 0, 0, 1);
        // The spin is 20 in a randomly chosen direction. In the rare case that Math.random()
        // returns exactly 0.5, signum yields 0 and the sprite does not spin.
        weaponEffectFlash.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));

        addExplosionSprites.add(weaponEffectFlash);

        if (_blnEnableRecording) {
            recordNewExplosionItems.add(weaponEffectFlashDef);
        }
    }

    /**
     * Shows a flash sprite plus a slow-emitting spark burst at position. Nothing here is recorded.
     */
    private void showSmallExplosion(Vector3D position) {
        ExplosionDef explosionFlashDef = new ExplosionDef();
        explosionFlashDef.numParticles = 1;
        explosionFlashDef.lifeSpan = 1.5f;
        explosionFlashDef.velocity = new Vector3D();
        explosionFlashDef.lightSource = true;

        explosionFlashDef.explosionColor = new float[]{1, 0.5f, 0.2f, 1};
        explosionFlashDef.particleWidth = 0.3f;
        explosionFlashDef.type = "s3";

        explosionFlashDef.source = position;

        ExplosionSprite weaponEffectFlash = new ExplosionSprite(position, null,
                explosionFlashDef.particleWidth * 0.8f,
                explosionFlashDef.particleWidth * 1.5f,
                explosionFlashDef.lifeSpan, 0.1f, 0.92f, preLoadedTextures.get(R.drawable.explosion),
                true, explosionFlashDef.lightSource);

        weaponEffectFlash.setColor(explosionFlashDef.explosionColor[0], explosionFlashDef.explosionColor[1], explosionFlashDef.explosionColor[2]);
        weaponEffectFlash.setRotation((float)Math.random() * 360, 0, 0, 1);
        weaponEffectFlash.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));

        addExplosionSprites.add(weaponEffectFlash);

        ExplosionDef part = new ExplosionDef();

        part.type = "sp";

        // A larger particle multiplier emits particles faster. With a multiplier of 1 the period
        // is (1/30)/2, about 0.0167.
        part.creationPeriod = (1f/30) / (_particleMultiplier * 2f);
        part.explosionColor = new float[]{1.0f, 0.85f, 0.85f, 1};
        part.numParticles = STANDARD_PARTICLE_COUNT;
        part.particleWidth = 0.07f;
        part.randomSpeed = 0.5f;
        part.randomVel = 1f;

        part.source = position;
        part.velocity = new Vector3D(0.9f, 0f, 0f);
        part.lifeSpan = 2.5f;

        ProjectileSpriteParticleSystem p1 = new ProjectileSpriteParticleSystem(
                (int)(part.numParticles * _particleMultiplier), _debrisTextures, part.source, theGame.bodies, null, part.creationPeriod,
                part.velocity, part.lifeSpan, onSystemExpired, part.randomVel, part.randomSpeed,
                false,
                part.particleWidth,
                part.explosionColor, projectileCollision);

        p1.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, 1.5f, 0);
        p1.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
        p1.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, true, true, false);
        p1.setGravityEnabled(false);

        addPS.add(p1);
    }

    /**
     * Removes a power-up and shows its destruction effects. Stats and XP are only logged if the
     * power-up was still in the list and recording is on, so a duplicate call cannot count the
     * same pickup twice. The visual effects are queued either way.
     */
    private void destroyPowerUp(PowerUp pu) {
        if (theGame.powerUps.remove(pu) && _blnRecording) {
            recordRemovedPowerUpItems.add(pu);

            int activeShip = getActivePlayerShipID();

            // The first power-up hit of the turn counts 1 in this stat slot and later hits count
            // 0. The flag set below enforces this.
            theGame.activePlayer.logNewShipStat(activeShip, 0, _alreadHitThisTurn ? 0 : 1, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0,
                    0, _multiplayers != null);

            _alreadHitThisTurn = true;

            logXP(1, pu.getPosition().x, pu.getPosition().y);

            // Listeners are notified only after the stat and XP updates, so they read the new
            // values.
            gameEventListener.playerStatusChanged();
        }

        ExplosionDef explosionDef = new ExplosionDef();

        explosionDef.type = "sp";

        // This emits faster than the spark burst because it divides by 3 rather than 2. With a
        // multiplier of 1 the period is about 0.0111.
        explosionDef.creationPeriod = (1f/30) / (_particleMultiplier * 3f);
        explosionDef.explosionColor = new float[]{1, 0.5f, 0.1f, 1};
        explosionDef.numParticles = STANDARD_PARTICLE_COUNT;
        explosionDef.particleWidth = 0.2f;
        explosionDef.randomSpeed = 0.5f;
        explosionDef.randomVel = 1f;

        // Both bursts share the power-up's position object as their source.
        explosionDef.source = pu.getPosition();
        explosionDef.velocity = new Vector3D(0.5f, 0f, 0f);
        explosionDef.lifeSpan = 2.5f;

        ProjectileSpriteParticleSystem p1 = new ProjectileSpriteParticleSystem(
                (int)(explosionDef.numParticles * _particleMultiplier), _debrisTextures, explosionDef.source, theGame.bodies, null, explosionDef.creationPeriod,
                explosionDef.velocity, explosionDef.lifeSpan, onSystemExpired, explosionDef.randomVel, explosionDef.randomSpeed,
                false,
                explosionDef.particleWidth,
                explosionDef.explosionColor, projectileCollision);

        p1.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, 3.5f, 0);
        p1.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
        p1.setGravityEnabled(false);

        // Recording here follows _blnRecording, while showWeaponExplosion checks
        // _blnEnableRecording.
        if (_blnRecording) {
            recordNewExplosionItems.add(explosionDef);
        }

        ExplosionDef part = new ExplosionDef();

        part.type = "sp";

        part.creationPeriod = (1f/30) / (_particleMultiplier * 2f);
        part.explosionColor = new float[]{1.0f, 0.85f, 0.85f, 1};
        part.numParticles = STANDARD_PARTICLE_COUNT;
        part.particleWidth = 0.07f;
        part.randomSpeed = 0.5f;
        part.randomVel = 1f;

        part.source = pu.getPosition();
        part.velocity = new Vector3D(0.9f, 0f, 0f);
        part.lifeSpan = 2.5f;

        ProjectileSpriteParticleSystem p2 = new ProjectileSpriteParticleSystem(
                (int)(part.numParticles * _particleMultiplier), _debrisTextures, part.source, theGame.bodies, null, part.creationPeriod,
                part.velocity, part.lifeSpan, onSystemExpired, part.randomVel, part.randomSpeed,
                false,
                part.particleWidth,
                part.explosionColor, projectileCollision);

        p2.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, 1.5f, 0);
        p2.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
        p2.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, true, true, false);
        p2.setGravityEnabled(false);

        if (_blnRecording) {
            recordNewExplosionItems.add(part);
        }

        // Both systems are queued after the definitions are recorded, so the recording and the
        // live scene hold the same set.
        addPS.add(p1);
        addPS.add(p2);
    }

	/**
	 * Builds the whole ship explosion up front, then a background thread releases its parts over
	 * time.
	 */
	private void showShipExplosion(ExplosionDef def, Wreck shipWreck) {
		ShipExplosion se = new ShipExplosion();
		Integer explosionDrawable = R.drawable.explosion;
		// Only a non-instant explosion with a wreck adds the wreck to the scene and shows es1 at
		// once; es2 and es3 are only built here and are queued later by the blow-up thread.
		if (shipWreck != null && !def.instant) {
			wrecks.add(shipWreck);
			c_soundProvider.playSound(R.raw.ship_groan);
			Vector3D pos = new Vector3D();
			float angle = (float)(Math.random() * Math.PI * 2);
			pos.x = (float)(def.source.x + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.y = (float)(def.source.y + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.z = 0;

			ExplosionSprite es1 = new ExplosionSprite(pos, null, 0.05f, 0.1f, 1.0f,1.0f, 1.0f, 
				preLoadedTextures.get(explosionDrawable), true, false);
			es1.setColor(0.9f, 0.5f, 0.1f);
			es1.setRotation((float)Math.random() * 360, 0, 0, 1);
			es1.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));
			addExplosionSprites.add(es1);

			c_soundProvider.playSound(R.raw.ship_pre_explosion);

			pos = new Vector3D();
			angle = (float)(Math.random() * Math.PI * 2);
			pos.x = (float)(def.source.x + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.y = (float)(def.source.y + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.z = 0;

			se.es2 = new ExplosionSprite(shipWreck.getPosition(), null, 0.07f, 0.15f, 
				1.2f,1.0f, 1.0f, preLoadedTextures.get(explosionDrawable), true, false);
			se.es2.setColor(0.9f, 0.5f, 0.1f);
			se.es2.setRotation((float)Math.random() * 360, 0, 0, 1);
			se.es2.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));

			pos = new Vector3D();
			angle = (float)(Math.random() * Math.PI * 2);
			pos.x = (float)(def.source.x + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.y = (float)(def.source.y + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.z = 0;

			se.es3 = new ExplosionSprite(shipWreck.getPosition(), null, 0.1f, 0.2f, 
				1.2f,1.0f, 1.0f, preLoadedTextures.get(explosionDrawable), true, false);
			se.es3.setColor(0.9f, 0.5f, 0.1f);
			se.es3.setRotation((float)Math.random() * 360, 0, 0, 1);
			se.es3.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));
		}

		ExplosionDef expDef = new ExplosionDef();
		expDef.type = "sd";
		// Emission period shrinks as the model multiplier grows: at 1.0 it is 0.5 / 15 ≈ 0.033 s,
		// at 2.0 about 0.017 s.
		expDef.creationPeriod = (0.5f / 15) / _particleModelMultiplier;
		expDef.explosionColor = def.explosionColor;
		expDef.numParticles = STANDARD_PARTICLE_COUNT;
		expDef.particleWidth = 0.1f;
		expDef.randomSpeed = def.randomSpeed;
		expDef.randomVel = def.randomVel;
		expDef.source = shipWreck.getPosition();
		expDef.velocity = def.velocity;
		expDef.lifeSpan = shipExplosionLifespan;
		
		// Particle counts are truncated to int: 5 particles at a multiplier of 0.5 gives 2, and
		// below 0.2 gives 0.
		se.explosion = new DebrisParticleSystem((int)(expDef.numParticles * _particleModelMultiplier), _shipExplosionModels, 
				expDef.source, theGame.bodies, null, expDef.creationPeriod, expDef.velocity, 
				expDef.lifeSpan, onSystemExpired, expDef.randomVel, expDef.randomSpeed,
				false, expDef.particleWidth, expDef.explosionColor, projectileCollision, theGame.theLighting);
		// Start and end colours are both the wreck colour, so the debris keeps one colour while
		// the opacity function fades it from 1 to 0.
		try {
			se.explosion.setColourFunc(ParticleFunc.LINEAR, 1, new float[] { shipWreck.getColour()[0], shipWreck.getColour()[1], shipWreck.getColour()[2] }, 
				new float[] { shipWreck.getColour()[0], shipWreck.getColour()[1], shipWreck.getColour()[2] });
		} catch (Exception e) {
			Provider.logError2(_context.getApplicationContext(), e, "");
		}
		se.explosion.setOpacityFunc(ParticleFunc.LINEAR, 1, 1, 0);
		se.explosion.setRotateFunc(ParticleFunc.LINEAR, 3, true, true, false);
		se.explosion.setGravityEnabled(false);
		
		ExplosionDef expDef2 = new ExplosionDef();
		expDef2.type = "sp";
		// Three times the particle multiplier makes this spray emit three times faster than the
		// debris: at 1.0 the period is about 0.011 s.
		expDef2.creationPeriod = (0.5f / 15) / (_particleMultiplier * 3);
		expDef2.explosionColor = new float[] {1, 0.5f, 0.1f, 1};
		expDef2.numParticles = STANDARD_PARTICLE_COUNT;
		expDef2.particleWidth = 0.2f;
		expDef2.randomSpeed = def.randomSpeed;
		expDef2.randomVel = def.randomVel;
		expDef2.source = shipWreck.getPosition();
		
		expDef2.velocity = def.velocity;
		expDef2.velocity.multiply(0.3f);
		expDef2.lifeSpan = shipExplosionLifespan;

		se.explosion2 = new ProjectileSpriteParticleSystem((int)(expDef2.numParticles * _particleMultiplier), _debrisTextures, expDef2.source, theGame.bodies, null, 
					expDef2.creationPeriod, expDef2.velocity, expDef2.lifeSpan, onSystemExpired, expDef2.randomVel, expDef2.randomSpeed, 
					false, expDef2.particleWidth, expDef2.explosionColor, projectileCollision);
		se.explosion2.setScaleFunc(ParticleFunc.LINEAR, 1, 0.8f, 3.5f, 0);
		se.explosion2.setOpacityFunc(ParticleFunc.LINEAR, 1, 1, 0);
		se.explosion2.setRotateFunc(ParticleFunc.LINEAR, 1, true, true, false);
		se.explosion2.setGravityEnabled(false);

		ExplosionDef expDef3 = new ExplosionDef();
		expDef3.type = "sp";
		// Twice the particle multiplier: at 1.0 the period is about 0.017 s.
		expDef3.creationPeriod = (0.5f / 15) / (_particleMultiplier * 2);
		expDef3.explosionColor = new float[] {1, 0.85f, 0.85f, 1};
		expDef3.numParticles = 5;
		expDef3.particleWidth = 0.07f;
		expDef3.randomSpeed = def.randomSpeed;
		expDef3.randomVel = def.randomVel;
		expDef3.source = shipWreck.getPosition();
		
		expDef3.velocity = def.velocity;
		expDef3.velocity.multiply((20.0f/3.0f));
		expDef3.lifeSpan = 6.0f;

		se.explosion3 = new ProjectileSpriteParticleSystem((int)(expDef3.numParticles * _particleMultiplier), _debrisTextures, expDef3.source, theGame.bodies, null, 
					expDef3.creationPeriod, expDef3.velocity, expDef3.lifeSpan, onSystemExpired, expDef3.randomVel, expDef3.randomSpeed, 
					false, expDef3.particleWidth, expDef3.explosionColor, projectileCollision);
		se.explosion3.setScaleFunc(ParticleFunc.LINEAR, 1, 0.8f, 1.5f, 0);
		se.explosion3.setOpacityFunc(ParticleFunc.LINEAR, 1, 1, 0);
		se.explosion3.setRotateFunc(ParticleFunc.LINEAR, 1, true, true, false);
		se.explosion3.setGravityEnabled(false);

		se.es4 = new ExplosionSprite(shipWreck.getPosition(), null, 0.2f, 0.9f, 
				3.5f,1.0f, 1.0f, preLoadedTextures.get(R.drawable.explosion2), true, false);
		se.es4.setColor(0.9f, 0.5f, 0.1f);
		se.es4.setRotation((float)Math.random() * 360, 0, 0, 1);
		se.es4.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));

		se.es5 = new ExplosionSprite(shipWreck.getPosition(), null, 0.15f, 0.7f, 
				3.0f,1.0f, 1.0f, preLoadedTextures.get(explosionDrawable), true, true);
		se.es5.setColor(0.75f, 0.6f, 0.1f);
		se.es5.setRotation((float)Math.random() * 360, 0, 0, 1);
		se.es5.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 50));

		se.es6 = new ExplosionSprite(shipWreck.getPosition(), null, 0.07f, 0.4f, 
				2.5f,1.0f, 1.0f, preLoadedTextures.get(explosionDrawable), true, false);
		se.es6.setColor(1.0f, 1.0f, 1.0f);
		se.es6.setRotation((float)Math.random() * 360, 0, 0, 1);
		se.es6.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 100));

		se.es7 = new ExplosionSprite(shipWreck.getPosition(), null, 0.3f, 2.2f, 
				3.5f, 0.2f, 0.35f, preLoadedTextures.get(R.drawable.explosion_ship_outer), false, false);
		se.es7.setColor(0.5f, 0.5f, 0.4f);
		se.es7.setRotation((float)Math.random() * 360, 0, 0, 1);

		se.sw = new ShockWaveSprite(shipWreck.getPosition(), null, 0.1f, 7.0f, 
				1.5f,1.0f, preLoadedTextures.get(R.drawable.shock_wave));
		se.sw.setColor(0.7f, 0.6f, 0.3f);
		
        // These fields pass the explosion to the blow-up thread below; they must be set before
        // start().
        lastShipWreck = shipWreck;
        lastShipExplosion = se;
        lastShipExplosionDef = def;
		// stage the blow-up over time: pre-explosions on the wreck, then the main blast and splash damage
		Thread playBlowupThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// The last* fields are read once when the thread starts; a later call to
				// showShipExplosion replaces them, so the locals keep this run's wreck, explosion
				// and definition.
				Wreck lastShipWreck2 = lastShipWreck;
				final ShipExplosion se2 = lastShipExplosion;
				ExplosionDef def2 = lastShipExplosionDef;
				
				// An instant explosion skips the wreck stage entirely: no pre-explosion sprites,
				// no sleeps, and the wreck is not queued for removal here.
				if (lastShipWreck2 != null && !lastShipExplosionDef.instant) {

					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					Vector3D pos = new Vector3D();
					float angle = (float)(Math.random() * Math.PI * 2);
					pos.x = (float)(lastShipWreck2.getPosition().x + lastShipWreck2.getRadius() * Math.random() * Math.sin(angle));
					pos.y = (float)(lastShipWreck2.getPosition().y + lastShipWreck2.getRadius() * Math.random() * Math.sin(angle));
					pos.z = 0;
					// es2 was built at the wreck position; it is moved to a fresh random point
					// inside the wreck radius now, so it follows where the wreck is after the 800
					// ms wait.
					se2.es2.changePosition(pos);

					addExplosionSprites.add(se2.es2);
					c_soundProvider.playSound(R.raw.ship_pre_explosion);
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					pos = new Vector3D();
					angle = (float)(Math.random() * Math.PI * 2);
					pos.x = (float)(lastShipWreck2.getPosition().x + lastShipWreck2.getRadius() * Math.random() * Math.sin(angle));
					pos.y = (float)(lastShipWreck2.getPosition().y + lastShipWreck2.getRadius() * Math.random() * Math.sin(angle));
					pos.z = 0;
				
					se2.es3.changePosition(pos);

					addExplosionSprites.add(se2.es3);
					c_soundProvider.playSound(R.raw.ship_pre_explosion);
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The wreck is queued for removal only after both pre-explosions, so it stays
					// visible until the main blast.
					removeWrecks.add(lastShipWreck2);
				}
		    	
		    	addPS.add(se2.explosion);
				addPS.add(se2.explosion2);
				addPS.add(se2.explosion3);
				addExplosionSprites.add(se2.es4);
				addExplosionSprites.add(se2.es5);
				addExplosionSprites.add(se2.es6);
				addShockwaveSprites.add(se2.sw);
				if (lastShipWreck2 != null && lastShipWreck2.getEarntXP() > 0) {
					theGame.touchUI.addXPLabel(lastShipWreck2.getEarntXP(), lastShipWreck2.getPosition().x, lastShipWreck2.getPosition().y);
				}
				c_soundProvider.playSound(R.raw.ship_destroyed);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				addExplosionSprites.add(se2.es7);
				// Splash radius is twice the wreck radius, centred on the outer ring sprite added
				// just above.
				causeSplashDamageWhenReady(null, se2.es7.getPosition(), 2 * lastShipWreck2.getRadius(), SHIP_EXPLOSION_DAMAGE, lastShipWreck2);
			}
		});
		playBlowupThread.start();
	}

	public void enableReplay(String replayString,
			JSONObject finalStateAfterReplay) {
		blnSpeedyReplayGaps = true;
		_finalStateAfterReplay = finalStateAfterReplay;
		
		_replayFrames = new ArrayList<ReplayFrame>();
		
		// Each non-empty line is "<simulationAge>_<frameData>"; a line whose age is not a number
		// is dropped and the rest are kept.
		for (String line : replayString.split("\n")) {
			if (line.length() > 0) {
				try {
					ReplayFrame rf= new ReplayFrame();
					String[] timeSplit = line.split("_");
					rf.simulationAge = Long.parseLong(timeSplit[0]);
					rf.frameData = timeSplit[1];
					_replayFrames.add(rf);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				Log.e("enableReplay","Replay data missing!");
				_blnSkipReplay = true;
			}
		}
		// Replay state is reset last, after the frames are parsed, so reading starts from the
		// first frame.
		touchMode = TouchMode.replay;
		lastFrameIndex = 0;
		_thisPlayerDiedDuringReplay = false;
		_blnReplay = true;
	}

	/**
	 * Returns the first frame whose age is strictly after the current simulation age, or null when
	 * none is left. lastFrameIndex only moves forward, so frames are expected in ascending age
	 * order.
	 */
	private ReplayFrame getNextReplayFrame() {
		for (int i = lastFrameIndex; i < _replayFrames.size(); i++) {
			if (_replayFrames.get(i).simulationAge > _simulationAge) {
				lastFrameIndex = i;
				return _replayFrames.get(i);
			}
		}
		
		return null;
	}

	/**
	 * Stops every looping sound that a replay may have left running: the three weapon loops, the
	 * active ship and each active drone.
	 */
	public void skipReplay() {
		_blnSkipReplay = true;
		c_soundProvider.stopSound(_laserLoopSound);
		c_soundProvider.stopSound(_droneLoopSound);
		c_soundProvider.stopSound(_torpedoLoopSound);
		theGame.activePlayer.activeShip.stopSound();
		// The read lock is held while iterating activeWeapons so the list is not changed under the
		// loop.
		weaponsThreadLock.readLock().lock();
		for (IWeapon w : theGame.activeWeapons) {
			if (w instanceof Drone) {
				((Drone)w).stopSound();
			}
		}
		weaponsThreadLock.readLock().unlock();
		theGame.touchUI.setAimReplayEnded();
	}

	public void skipIntro() {
		if (theGame.theCamera != null) {
			theGame.theCamera.skipIntro();
		}
	}

	public int getRecordingSize() {
		return recordingSize ;
	}

	/**
	 * Null unless recording is enabled and a record exists.
	 */
	public String getLastRecording() {
		if (wholeTurnRecord != null && _blnEnableRecording) {
			return wholeTurnRecord.toString();
		}
		return null;
	}

	/**
	 * Seeds the turn record with an already recorded part of the turn, and clears the final state
	 * so no end-of-replay state is applied. An unrecorded (offline) turn saved no record.
	 */
	public void restorePartialReplay(String replay) {
		_restoringPartialTurn = true;
		_finalStateAfterReplay = null;
		wholeTurnRecord = replay != null ? new StringBuilder(replay) : null;
	}

	/**
	 * Applies one recorded replay frame. frameData is split on "»" into sections handled in this
	 * order: [1] creations and events, [0] removals, [2] per-object state, [3] extended changes.
	 * Creations must run first because removals in [0] read removedShip, removedExpl and
	 * newShipExplosions, which [1] fills.
	 */
	private void ReplayFrame(ReplayFrame frame){
		DamageLabelRec deserialDamageLabel;
		_blnNewFireEffect = false;
		replayFrame = frame;
		boolean removedShip = false;
		boolean removedExpl = false;
		if(replayFrame != null){
			// An empty frameData still yields one element, so section [0] is processed with no
			// messages.
			String[] messages = replayFrame.frameData.split("»");
			if(messages.length > 1){
			String[] objectMessages = messages[1].split("¯");
			for(String message : objectMessages){
				if(message.equals("") == false){
					// Ship destruction is only acted on in the section [0] loop, once its "sd"
					// explosion has been queued.
					if(message.split(":")[0].equals("s")){
						// ship destroyed
						// handled in the removal loop below
					}else if(message.split(":")[0].equals("t")){
						// torpedo fired
						Torpedo t = new Torpedo( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies,            theGame.powerUps,
								theGame.mines,             theGame.targets, 
								null, 
								0.0f, 0.0f, 
								null, null, 
								_torpedoSprite, _torpedoFlare);
						// The constructor gets placeholder values; fromConstructorRecord then
						// loads the recorded state from the text after ":".
						t.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(t);						
					    theGame.theLighting.addPointLight(t, t.position,
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
			    				t.getLightAttenuation());
						theGame.activeWeapons.add(t);
						theGame.theCamera.resetLook();
						// Any recorded action in this frame clears gap skipping, so active moments
						// replay at normal pace.
						blnSpeedyReplayGaps = false;
						_torpedoLoopSound = c_soundProvider.playLoopedSound(R.raw.torped_ambiance);
						c_soundProvider.playSound(R.raw.torpedo_fire);
					}else if(message.split(":")[0].equals("ac")){
						// area charge fired
						AreaCharge ac = new AreaCharge( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies,            theGame.powerUps,
								theGame.mines,             theGame.targets, 
								null, 
								0.0f, 0.0f, 
								null, null, 
								_areaChargeSprite, _torpedoFlare);
						ac.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(ac);						
					    theGame.theLighting.addPointLight(ac, ac.position,
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
			    				ac.getLightAttenuation());
						theGame.activeWeapons.add(ac);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.area_charge_fire);
						_torpedoLoopSound = c_soundProvider.playLoopedSound(R.raw.torped_ambiance);
						c_soundProvider.playSound(R.raw.torpedo_fire);
					}else if(message.split(":")[0].equals("ht")){
						// homing torpedo fired
						HomingTorpedo t = new HomingTorpedo( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies,            theGame.powerUps,
								theGame.mines,             theGame.targets, 
								null, 
								new Vector3D(),
								0.0f, 0.0f, 
								null, null, 
								_torpedoSprite, _torpedoFlare);
						t.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(t);						
					    theGame.theLighting.addPointLight(t, t.position,
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
			    				t.getLightAttenuation());
						theGame.activeWeapons.add(t);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						_torpedoLoopSound = c_soundProvider.playLoopedSound(R.raw.torped_ambiance);
						c_soundProvider.playSound(R.raw.torpedo_fire);
					}else if(message.split(":")[0].equals("cb")){
						// cluster bomb fired
						ClusterBomb cb = new ClusterBomb( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies,            theGame.powerUps,
								theGame.mines,             theGame.targets, 
								null, 
								0.0f, 0.0f, 
								null, null,
								0, // generation
								_clusterSprite);
						cb.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(cb);						
						theGame.activeWeapons.add(cb);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						// Generation 1 is the initial launch; any other generation is a split, so
						// it plays the separation sound.
						if(cb.getGeneration() == 1){
							c_soundProvider.playSound(R.raw.cluster_fire);
						}else{
							c_soundProvider.playSound(R.raw.cluster_separate);
						}
					}else if(message.split(":")[0].equals("sc")){
						// cannon ball fired
						SpreadCannonBall sc = new SpreadCannonBall( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies, theGame.powerUps,
								theGame.mines, theGame.targets, 
								null, null,
								0.0f, 0.0f, 
								null,
								_cannonSprite, 0);
						sc.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(sc);						
						theGame.activeWeapons.add(sc);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.cannon_fire_maybe);
					}else if(message.split(":")[0].equals("dr")){
						// Constructor Drone
						Drone d = new Drone( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies, theGame.powerUps,
								theGame.mines, theGame.targets, 
								null, 
								0.0f, 0.0f, 
								null, null, 
								0.0f,	0.0f,
									 this._context, _droneModel,
									 theGame.activePlayer.activeShip.getShipRingModel(),
									 _thrustSprite, 
									 preLoadedTextures.get(R.drawable.debris_cloud2),
									 null, null, c_soundProvider);
						d.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(d);						
						theGame.activeWeapons.add(d);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.drone_fire);
						_droneLoopSound = c_soundProvider.playLoopedSound(R.raw.drone_ambience);
					}else if(message.split(":")[0].equals("l")){
						// Constructor laser
						ShipDef ship = this.getActiveShipDef();
						float[] effectsColour = null;
						if (ship != null) {
							effectsColour = ship.effectsColour;
						}

						Laser l = new Laser( 0,0,
								effectsColour,
								new Vector3D(), new Vector3D(),
								0.0f, null, null, null,
								preLoadedTextures.get(R.drawable.laser3),
								_laserTerminalSprite);
						l.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(l);						
						theGame.activeWeapons.add(l);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						addLaserSpray(l);
						// A negative total damage marks a healing laser, which has its own loop
						// sound.
						if(l.getTotalDamage() < 0){
							_laserLoopSound = c_soundProvider.playLoopedSound(R.raw.heal_laser_loop);
						}else{
							_laserLoopSound = c_soundProvider.playLoopedSound(R.raw.laser_loop);
						}
					}else if(message.split(":")[0].equals("mi")){
						// lay mine
						Mine m = new Mine( 0,0,
								new Vector3D(), null,
								theGame.getMineModel(), 
								0.0f, 0.0f, 0.0f, 0.0f,
								false,  c_soundProvider
								);
						m.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(m);						
						theGame.mines.add(m);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						if(m.isCloaked()){
							c_soundProvider.playSound(R.raw.cloaked_mine_laid);
						}else{
							c_soundProvider.playSound(R.raw.mine_laid);
						}						
					}else if(message.split(":")[0].equals("ex")){
						// explosion
						blnSpeedyReplayGaps = false;
						ExplosionDef e = new ExplosionDef();
						e.fromConstructorRecord(message.split(":")[1], _particleMultiplier);
						// Type "sd" is a ship explosion, deferred until the ship is removed. Types
						// "s1" to "s4" become single explosion sprites; every other type becomes a
						// debris particle system.
						if(e.type.contentEquals("sd")){
							// this explosion definition is for a ship
							newShipExplosions.add(e);
							removedShip = true;
						}else if( ! e.type.contentEquals("s1")  &&
									 ! e.type.contentEquals("s2")  &&
									 ! e.type.contentEquals("s3")  &&
									 ! e.type.contentEquals("s4")){
							ProjectileSpriteParticleSystem expSystem = 
								new ProjectileSpriteParticleSystem(
	        						e.numParticles, 
	        						_debrisTextures,
	        						e.source,
	        						theGame.bodies, 
	        						null, // Source Body
	        						e.creationPeriod,
	        						e.velocity,
	        						e.lifeSpan, 
	        						onSystemExpired,
	        						e.randomVel, 
	        						e.randomSpeed,
	        						false,
	        						e.particleWidth,
	        						e.explosionColor,
	        						projectileCollision
	        				);
	        				expSystem.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR,
	        								1.0f, 0.8f, (6.0f + (e.velocity.modulus() / 1.5f)), 0.5f);
	        				expSystem.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR,
	        								1.0f, 1.0f, 0.0f);
	                        expSystem.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR,
	        								1.0f, true, true, false);
	        				expSystem.setGravityEnabled(false);
							  // particleSystems is shared with other threads, so additions are
							  // made while holding particleSystemsThreadLock.
							  this.particleSystemsThreadLock.readLock().lock();
	        				try{
	        					particleSystems.add(expSystem);
	        				}finally{
			    				particleSystemsThreadLock.readLock().unlock();
			    			}
						}else{
								//some sort of explosive sprite explosion
        						int explosionTextureID = R.drawable.explosion;

        						if(e.type.contentEquals("s1") ||
        										e.type.contentEquals("s2") ){
        							explosionTextureID = R.drawable.explosion2;
        						}
        						if(e.type.contentEquals("s4")){
        							explosionTextureID = R.drawable.powerup_ring;
        						}
        						// For every sprite type, endSize ends up equal to particleWidth.
        						float endSize = e.particleWidth;
        						if (e.type.contentEquals("s1") || e.type.contentEquals("s2")){
        								endSize = e.particleWidth;
        						}
        						if(e.type.contentEquals("s4")){
        							endSize = e.particleWidth;
        						}
        						ExplosionSprite explosion = 
        								new ExplosionSprite(
        										e.source,
        										null,
        										e.particleWidth * 0.8f,
        										e.particleWidth * 1.5f,
        										e.lifeSpan, 
        										0.1f, 0.92f ,
        										this.preLoadedTextures.get(explosionTextureID),
        										true,e.lightSource);
        						explosion.setColor(e.explosionColor[0], 
        									e.explosionColor[1], 
        									e.explosionColor[2]);
        						explosion.setRotation((float) Math.random() * 360,
                                        0, 0 ,1);
                                // Math.signum of a value centred on zero gives a spin of either
                                // +20 or -20 at random.
                                explosion.setRotationRate((float)(Math.signum(Math.random() - 0.5) * 20));
        						this.addExplosionSprites.add(explosion);
        					}
						removedExpl = true;
					}else if(message.split(":")[0].equals("crc")){
						// collision record
						CollisionRecord r= CollisionRecord.fromConstructorRecord(message.split(":")[1]); 
						// The source string is "weapon" followed by the numeric inventory ID, for
						// example "weapon3"; the prefix is removed before parsing.
						if(r.getSource().startsWith("weapon")){
							// collision caused by a weapon: play that weapon's hit sound
							WeaponType w = Inventory.fromID(
									Integer.parseInt(
											r.getSource().replace("weapon", "")
									)
								);
							switch(w){
							case torpedo:
								c_soundProvider.stopSound(_torpedoLoopSound);
								c_soundProvider.playSound( R.raw.torpedo_hit);
								break;
							case homingTorpedo:
								c_soundProvider.stopSound(_torpedoLoopSound);
								c_soundProvider.playSound( R.raw.torpedo_hit);
								break;
							case areaCharge:
								c_soundProvider.playSound( R.raw.area_charge_hit);
								break;
							case canon:
								c_soundProvider.playSound( R.raw.cannon_hit);
								break;
							case drone:
									// this only handles sound effects
									c_soundProvider.stopSound(R.raw.drone_ambience);
									c_soundProvider.stopSound(R.raw.drone_engine_loop);
									c_soundProvider.playSound( R.raw.drone_hit);
								break;
							}
						}
						// The target and source strings together choose the impact sound. Any
						// other target plays nothing.
						switch(r.getTarget()){
						case "ship":
							if(r.getSource().equals("ship")){
								c_soundProvider.playSound(R.raw.ship_ship_hit);
							}else{
								c_soundProvider.playSound(R.raw.ship_hit_modifier);
							}
							break;
						case "body":
							if(r.getSource().equals("ship")){
								c_soundProvider.playSound(R.raw.ship_planet_hit);
							}else if(r.getSource().equals("debris")){
									c_soundProvider.playSound(R.raw.debris_planet_hit);
							}else{
								c_soundProvider.playSound(R.raw.planet_hit_modifier);
							}
							break;
						case "mine":
							c_soundProvider.playSound(R.raw.mine_hit);
							break;
						case "powerup":
							// A power-up is only heard as collected when a ship or a harvest
							// reaches it.
							if(r.getSource().equals("ship") || r.getSource().equals("harvest")){
								c_soundProvider.playSound(R.raw.powerup_collected);
							}
							break;
						default:
							break;
						}
					}else if(message.split(":")[0].equals("fe")){
						// fire effect
						Vector3D position = theGame.activePlayer.activeShip.position.clone();
						
						float turretRotationAngle = theGame.activePlayer.activeShip.getAngle();
						
						// The tiny addition puts the effect just outside the hit radius rather
						// than on it.
						float orbitRadius = theGame.activePlayer.activeShip.getHitRadius() + 0.000001f;

							// The effect is placed on the ship's rim, 90 degrees from its angle.
							// For example, angle 0 and radius 2 give an offset of (0, 2.000001).
							position.x += (orbitRadius * Math.cos(Math.toRadians(turretRotationAngle + 90)));
							position.y += (orbitRadius * Math.sin(Math.toRadians(turretRotationAngle + 90)));
						
						theGame._effects.startEffect(theGame.activePlayer.activeShip,
								null,
								position,
								10, 1.8f ,
								null,
								this.getActiveShipDef().effectsColour);
						_blnNewFireEffect = true;
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.weapon_charge_up);
					}else if(message.split(":")[0].equals("pu")){
						//power up
						PowerUp.PowerUpType type = PowerUp.getTypeFromConstructor(message.split(":")[1]);
					    PowerUp pu = new PowerUp(message.split(":")[1], _levelDef,
					    		this.preLoadedTextures.get(PowerUp.getIconResource(type)),
					    		this.preLoadedTextures.get(R.drawable.powerup_face),
					    		this.preLoadedTextures.get(R.drawable.powerup_ring));
					    // The power-up list is created on demand, so the first replayed power-up
					    // also works when the game has none.
					    if(theGame.powerUps == null){
					    	theGame.powerUps = new ArrayList<PowerUp>();
					    }
					    theGame.powerUps.add(pu);
					    
					}else if(message.split(":")[0].equals("cl")){
						//cloak of ship
						int shipID = Integer.parseInt(message.split(":")[1]);
						Log.d("MyRenderer.ReplayFrame", "REPLAY CLOAK");
						theGame.getShipByID(shipID).cloak();
						_lastActivatedSpecial = WeaponType.cloak;
						c_soundProvider.playSound(R.raw.cloak_activate);
					}else if(message.split(":")[0].equals("sj")){
						//starjump message
						String[] vect = message.split(":")[1].split(",");
						// Star jump targets are recorded as "x,y"; z is always 0.
						_replayStarJumpTarget = new Vector3D(Float.parseFloat(vect[0]),Float.parseFloat(vect[1]), 0);

						
						theGame._effects.startEffect(theGame.activePlayer.activeShip,
						 		null,
						 		theGame.activePlayer.activeShip.getPosition().clone(),
						 		10, 1.8f ,
						 		null,
						 		this.getActiveShipDef().effectsColour);
						
						// The second effect carries replayStarjumpComplete, so completion of the
						// jump is signalled through that handler.
						theGame._effects.startEffect(theGame.activePlayer.activeShip,
								 theGame.activePlayer.activeShip.position.minus(_replayStarJumpTarget),
								 theGame.activePlayer.activeShip.getPosition().clone(),
								 10, 1.8f ,
								 replayStarjumpComplete,
								 this.getActiveShipDef().effectsColour);
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.weapon_charge_up);
					}else if(message.split(":")[0].equals("drl")){
					    // Several damage labels can share one message, separated by ","; each one
					    // is "damage~x~y".
					    String[] damageLabelRecords = message.split(":")[1].split(",");
					    for(String s : damageLabelRecords){
							deserialDamageLabel = new DamageLabelRec();
					        deserialDamageLabel.fromString(s);
					        theGame.touchUI.addDamageLabel(
					        		deserialDamageLabel.damage,
					        		deserialDamageLabel.posX,
							        deserialDamageLabel.posY,
							        0,true);
					    }
					}else if(message.split(":")[0].equals("ad")){
				    	_aimData = new AimData();
						_aimData.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(_aimData);						
						theGame.touchUI.setAimReplayStarted();
					}else if(message.split(":")[0].equals("cm")){
						// console message record
						String messageContent = message.split(":")[1];
						this.gameEventListener.onConsoleMessage(messageContent);
					}else if(message.split(":")[0].equals("ab")){
						// abort weapon firing
						WeaponType weaponAborted = Inventory.fromID( Integer.parseInt(message.split(":")[1]));
						switch(weaponAborted){
							case torpedo:
								c_soundProvider.playSound( R.raw.torpedo_abort);
								break;
							case homingTorpedo:
								c_soundProvider.playSound( R.raw.torpedo_abort);
								break;
							case areaCharge:
								c_soundProvider.playSound( R.raw.area_charge_abort);
								break;
							case canon:
								c_soundProvider.playSound( R.raw.cannon_abort);
								break;
							case drone:
								c_soundProvider.playSound( R.raw.drone_abort);
								break;
							case cluster:
								c_soundProvider.playSound( R.raw.cannon_abort);
								break;
						}
					}
					
				}
			}
			}
			if(messages.length > 0){
			String[] objectMessages = messages[0].split("¯");
			for(String message : objectMessages){
				if(message.equals("") == false){
					// Every section [0] message must have an integer after ":", because it is
					// parsed before the tag is checked. The same value is used below to drop the
					// matching item from currentRecordItems.
					int recordID = Integer.parseInt(message.split(":")[1]);
					if(message.split(":")[0].equals("ucl")){
						// uncloak
						int shipID = Integer.parseInt(message.split(":")[1]);
						theGame.getShipByID(shipID).unCloak();
						c_soundProvider.playSound(R.raw.cloak_deactivate);
					}else if(message.split(":")[0].equals("s")){
						// ship destroyed
						int shipID = Integer.parseInt(message.split(":")[1]);
						for (GamePlayer p : theGame.players) {
							// The loop runs backwards so removing by index is safe; break stops
							// after the first ship with that ID.
							for(int i = p.ships.size() - 1; i >= 0 ; i-- ) {
								if(p.ships.get(i).getID() == shipID){
									Ship s = p.ships.remove(i);
									s.stopSound();
									Wreck w = new Wreck(s,
											theGame.bodies, 0);

									// Ship explosion definitions are queued in section [1] as "sd"
									// explosions and taken in FIFO order here, one per destroyed
									// ship. With no queued definition, the wreck gets no
									// explosion.
									if( newShipExplosions.size() > 0){
										showShipExplosion(newShipExplosions.poll(), w);
									}
									break;
								}
							}
						}
					}else if(message.split(":")[0].equals("t") ||
											message.split(":")[0].equals("ac") ||
											message.split(":")[0].equals("cb") ||
											message.split(":")[0].equals("ht") ||
											message.split(":")[0].equals("l") ||
											message.split(":")[0].equals("sc") ||
											message.split(":")[0].equals("dr")){
						// weapon expired
						if(message.split(":")[0].equals("dr")){
							c_soundProvider.stopSound(_droneLoopSound);
						}
						if(message.split(":")[0].equals("l")){
							c_soundProvider.stopSound(_laserLoopSound);
						}
						if(message.split(":")[0].equals("t")){
							c_soundProvider.stopSound(_torpedoLoopSound);
						}
						if(message.split(":")[0].equals("ht")){
							c_soundProvider.stopSound(_torpedoLoopSound);
						}
						int weaponID = Integer.parseInt(message.split(":")[1]);
						
						// The backward loop lets removal by index leave the remaining indices
						// valid. Lights and drone sound are released before the weapon leaves the
						// list.
						for(int i = theGame.activeWeapons.size() - 1; i >= 0 ; i-- ) {
							if(theGame.activeWeapons.get(i) instanceof IRecordable){
								if(((IRecordable)theGame.activeWeapons.get(i)).getID() == weaponID){
									// The last active weapon expired in a frame that also had an
									// explosion. Touch input is disabled, then replay mode returns
									// on a background thread after 6800 ms if a ship was
									// destroyed, otherwise after 3200 ms, so the explosion can
									// play out.
									if(removedExpl && theGame.activeWeapons.size() == 1){
										this.touchMode = TouchMode.none;
										if(removedShip){
											new Thread(new Runnable() { 
									    	     public void run() { 
									    	        try {
														Thread.sleep(6800);
													} catch (InterruptedException e) {
														Provider.logError2(_context.getApplicationContext(),e, "");
													}finally{
														touchMode = TouchMode.replay;
													}
									    	     }   
									        }).start();
										}else{
											new Thread(new Runnable() { 
									    	     public void run() { 
									    	        try {
														Thread.sleep(3200);
													} catch (InterruptedException e) {
														Provider.logError2(_context.getApplicationContext(),e, "");
													}finally{
														touchMode = TouchMode.replay;
													}
									    	     }   
									        }).start();
										
										}
									}else if(theGame.activeWeapons.size() == 1){
										// The last weapon expired without an explosion, so the
										// simulation pauses for 1 s on a background thread and
										// then resumes.
										blnSimPaused = true;
										new Thread(new Runnable() { 
								    	     public void run() { 
								    	        try {
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													Provider.logError2(_context.getApplicationContext(),e, "");
												}
												blnSimPaused = false;
								    	     }   
								        }).start();
									
									}
									if(theGame.activeWeapons.get(i) instanceof ILightSource){
										theGame.theLighting.removeLight((ILightSource) theGame.activeWeapons.get(i));
									}
									if(theGame.activeWeapons.get(i) instanceof Drone){
										((Drone)(theGame.activeWeapons.get(i))).stopSound();
									}
									theGame.activeWeapons.remove(i);
									break;
								}
							}
						}
					}else if(message.split(":")[0].equals("pu")){
						// power up removed
						int powerUpID = Integer.parseInt(message.split(":")[1]);
						for(int i = theGame.powerUps.size() - 1; i >= 0 ; i--) {
							if(theGame.powerUps.get(i).getID() == powerUpID){
								theGame.powerUps.remove(i);
								break;
							}
						}
					}else if(message.split(":")[0].equals("mi")){
						// mine removed
						int mineID = Integer.parseInt(message.split(":")[1]);
						for(int i = theGame.mines.size() - 1; i>= 0 ; i--){
							if(theGame.mines.get(i).getID() == mineID){
								showSmallExplosion(theGame.mines.remove(i).getPosition());
								// Removed mines leave a small explosion at their last position.
								break;
							}
						}
					}else if(message.split(":")[0].equals("ad")){
						_endAimData = true;
						theGame.touchUI.setAimReplayEnded();
					}
				// remove from processed record
				for(int i = currentRecordItems.size() - 1 ; i >= 0 ; i--){
					if(this.currentRecordItems.get(i).getID() == recordID){
						this.currentRecordItems.remove(i);
						break;
					}
				}
				}
			}
			}
			if(messages.length > 2){
				// Per-object state is not applied while the replay is being skipped or state is
				// being restored.
				if(_blnSkipReplay == false && registerRestoreState == false){
				String[] objectMessages = messages[2].split("¯");

				for (IRecordable r : this.currentRecordItems){
					for (String s : objectMessages){
						if(s.equals("") == false){
							// Each state entry is "id©data". The literal "null" as data means
							// there is no state for that object in this frame.
							if(s.split("©")[0].equals(String.valueOf(r.getID()))){
								if(s.split("©")[1] != null && s.split("©")[1].equals("null") == false){
									r.ReplayFrame(s.split("©")[1], replayFrame.simulationAge);
								}
								if(r instanceof HomingTorpedo){
									HomingTorpedo HT = (HomingTorpedo)r;
									// JustEngaged reports a new target lock, which gets the
									// lock-on sound.
									if(HT.JustEngaged()){
										//HT found a lock
										c_soundProvider.playSound(R.raw.homging_torpedo_lock_on);
									}
								}
							}
						}
					}				
				}
				
				}
			}
			if(messages.length > 3){
				String extended = messages[3];
				if(extended.length() > 0){
					String[] extsubstrings = extended.split("¯");
					for(String s : extsubstrings){
						if(s.length() > 0){
							String type = s.split(":")[0];
							if(type.equals("aship")){
								//change this player's active ship
								int shipID = Integer.parseInt(s.split(":")[1]);
								for(Ship shp : theGame.activePlayer.ships){
									// There is no break, so if IDs repeat, the last matching ship
									// becomes active.
									if(shp.getID() == shipID){
										theGame.activePlayer.activeShip = shp;
									}
								}
							}else if(type.equals("xp")){
							    // XP entries are "playerID,xp"; listeners are notified even if no
							    // player matches.
							    String[] xpInfo = s.split(":")[1].split(",");
									int xpValue = Integer.parseInt(xpInfo[1]);
									int playerID = Integer.parseInt(xpInfo[0]);
									for(GamePlayer p : theGame.players){
									    if(p.getID() == playerID){
											p.setGameXP(xpValue)   ;
									        break;
									    }
									}
									this.gameEventListener.playerStatusChanged();
							}
						}
					}
				}
			}
		}
		
		if(blnSpeedyReplayGaps && lastReplayFrame != null && replayFrame != null){
			// With long ages this holds for any gap of at least 1. _simulationAge is then set just
			// behind this frame's age, so quiet stretches are skipped rather than played out.
			if(replayFrame.simulationAge - lastReplayFrame.simulationAge > (1.0d/15)){
				// The clock lands 3.3333333333333336E7 before this frame, so only that last slice
				// of the gap is simulated.
				_simulationAge = (long) (replayFrame.simulationAge - 3.3333333333333336E7);
			}
		}
		
		// Kept so the next frame can measure the simulation-time gap.
		lastReplayFrame = replayFrame;
	}

    private void ReplayNextFrame() {
        // Replay advances one queued frame per call. Skipping replay or a pending restore sends
        // control straight to the end-of-replay branch.
        if ((getNextReplayFrame() != null) && (!_blnSkipReplay) && (!registerRestoreState)) {
            // RUN THE QUEUED REPLAY FRAMES AS SIMULATION MOVES ALONG
            ReplayFrame(getNextReplayFrame());
        } else {
            if (_blnReplay) {
                // END OF REPLAY
                _blnSkipReplay = false;
                theGame.touchUI.resetSensorRange();
                _blnReplay = false;
                if (_finalStateAfterReplay != null) {
                    GamePlayer thisPlayer = getThisPlayer();
                    // Death is judged on the replayed state, before the final state overwrites it.
                    if (thisPlayer == null || thisPlayer.ships == null || thisPlayer.ships.size() == 0) {
                        _thisPlayerDiedDuringReplay = true;
                    }

                    // restore FINAL STATE
                    restoreState(_finalStateAfterReplay);
                    _finalStateAfterReplay = null;

                    // Release Ship cloak for current user
                    if (theGame.activePlayer.activeShip.getCloaked()) {
                        theGame.activePlayer.activeShip.unCloak();
                    }

                }
            }
        }
    }

    private void RecordItemRemoved(IRecordable theItem) {
        Log.d("MyRenderer", "Recording item removed: " + theItem.getConstructorRecord());
        recordRemovedItems.add(theItem);
    }

    private void RecordItemAdded(IRecordable theItem) {
        recordNewItems.add(theItem);
    }

    private void recordLastTimeStamp() {
        // This writes a timestamp-only line with three empty sections and no per-item data. It
        // marks the last simulation time when nothing else changed.
        if (wholeTurnRecord != null)
            this.wholeTurnRecord.append(String.valueOf(_lastSimulationAge) + "_" + "»" + "»" + "\n");
    }

    /* RECORD REPLAY FRAME STRING */

    /**
     * Builds one replay frame line:
     * removed items » added items and events » per-item frame records » active ship and XP changes
     */
    private void RecordFrame() {
        String SD = "¯";
        StringBuilder frameData = new StringBuilder();
        boolean blnDataProvided = false;
        IRecordable currentItem;

        // AreaCharge, Ship, Torpedo, SpreadCannonBall, HomingTorpedo, Drone, ClusterBomb
        frameData.append("_");
        // Removed items are written only if they were announced in an earlier frame (they are
        // still in currentRecordItems) or are a Mine. This means a removal never refers to an item
        // that replay has not created.
        for (; true; ) {
            currentItem = recordRemovedItems.poll();
            if (currentItem == null) {
                break;
            } else {
                // Mines are let through even when they were never recorded as added, and the
                // remove call below is then a no-op for them.
                if (this.currentRecordItems.contains(currentItem) || currentItem instanceof Mine) {
                    if (blnDataProvided)
                        frameData.append(SD);
                    // Order matters wherever a type is also a subtype of another type in this
                    // chain. The first instanceof match sets the prefix, so reordering the
                    // branches can change the code written for an item.
                    if (currentItem instanceof AreaCharge) {
                        frameData.append("ac");

                    } else if (currentItem instanceof Torpedo) {
                        frameData.append("t");

                    } else if (currentItem instanceof Ship) {
                        frameData.append("s");

                    } else if (currentItem instanceof ClusterBomb) {
                        frameData.append("cb");

                    } else if (currentItem instanceof SpreadCannonBall) {
                        frameData.append("sc");

                    } else if (currentItem instanceof HomingTorpedo) {
                        frameData.append("ht");

                    } else if (currentItem instanceof Drone) {
                        frameData.append("dr");

                    } else if (currentItem instanceof Laser) {
                        frameData.append("l");

                    } else if (currentItem instanceof Mine) {
                        frameData.append("mi");

                    } else if (currentItem instanceof AimData) {
                        frameData.append("ad");
                    }
                    frameData.append(":");
                    frameData.append(String.valueOf(currentItem.getID()));

                    this.currentRecordItems.remove(currentItem);
                    blnDataProvided = true;
                }
            }
        } // while

        // The counter i stays at 0, so this loop runs until the list is empty. Each pass removes
        // the head entry.
        for (int i = 0; recordUncloakShipIDs.size() > i; ) {
            int shipID = recordUncloakShipIDs.remove(0);
            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("ucl" + ":" + String.valueOf(shipID));

            Log.d("MyRenderer.RecordFrame", "RECORD UNCLOAK");
        }

        for (; true; ) {
            PowerUp pu = recordRemovedPowerUpItems.poll();
            if (pu == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append("pu" + ":" + String.valueOf(pu.getID()));
            }
        } // while

        frameData.append("»");
        blnDataProvided = false;
        for (; true; ) {
            currentItem = recordNewItems.poll();
            if (currentItem == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(currentItem.getConstructorRecord());

                // From here on the item takes part in the per-frame section until it is recorded
                // as removed.
                this.currentRecordItems.add(currentItem);
            }
        }

        // Cloak events are written in the added section and uncloak events in the removed section.
        // Replay can tell them apart by the "cl" and "ucl" prefixes.
        for (int i = 0; recordCloakShipIDs.size() > i; ) {
            int shipID = recordCloakShipIDs.remove(0);
            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("cl" + ":" + String.valueOf(shipID));

            Log.d("MyRenderer.RecordFrame", "RECORD CLOAK");
        }

        for (; true; ) {
            DamageLabelRec dmgLabel = newDamageLabels.poll();
            if (dmgLabel == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(dmgLabel.toString());
            }
        }

        for (; true; ) {
            ExplosionDef expl = recordNewExplosionItems.poll();
            if (expl == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(expl.getConstructorRecord());
            }
        }

        for (; true; ) {
            CollisionRecord collision = recordNewCollisionItems.poll();
            if (collision == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(collision.getConstructorRecord());
            }
        }

        for (; true; ) {
            PowerUp pu = recordNewPowerUpItems.poll();
            if (pu == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(pu.getConstructorRecord());
            }
        }

        // This is a one-shot flag: it is written once and then cleared, so the fire effect appears
        // in only one frame.
        if (_blnNewFireEffect) {
            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("fe" + ":");
            _blnNewFireEffect = false;
        }

        // The star jump target is cleared after writing so that a single jump is recorded once.
        if (this.recordStarJumpTarget != null) {
            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("sj" + ":" + String.valueOf(recordStarJumpTarget.x) + "," + String.valueOf(recordStarJumpTarget.y));
            recordStarJumpTarget = null;
        }

        String consoleMessage = null;
        for (; true; ) {
            consoleMessage = recordNewConsoleMessages.poll();
            if (consoleMessage == null)
                break;

            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("cm" + ":" + consoleMessage);
        } // while

        for (; true; ) {
            Integer intID = recordNewAbort.poll();
            if (intID == null)
                break;

            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("ab" + ":" + intID);
        } // while


        // SEARCH THROUGH RECORDED ITEMS and APPEND
        frameData.append("»");
        // Items with no change this frame return null or the text "null" and are skipped. Each
        // kept entry is written as id©record.
        for (IRecordable item : this.currentRecordItems) {
            String temp = item.getLastFrameRecord();
            if ((temp != null) && (!temp.equals("null"))) {
                temp = String.valueOf(item.getID()) + "©" + temp;
                if (temp != null) {
                    // temp always starts with the ID here, so it is never empty and a separator
                    // always comes before it. The section therefore starts with a separator even
                    // for its first entry.
                    if (!temp.equals("")) {
                        frameData.append(SD);
                    }

                    frameData.append(temp);
                }
            }
        }
        frameData.append("»");

        // The fourth section starts with no separator, so the first entry is written bare and
        // later entries get a separator; blnDataProvided is reset here for that reason.
        blnDataProvided = false;
        int aShip = theGame.activePlayer.activeShip.getID();
        // The active ship is written only when it changes, so replay keeps the last one it saw.
        if (this.lastAShip != aShip) {
            blnDataProvided = true;
            frameData.append("aship" + ":" + aShip);
        }
        this.lastAShip = theGame.activePlayer.activeShip.getID();
        int tXP=0;
        for (GamePlayer p : theGame.players) {
            // Only positive XP is written. It is read back through checkRecordGameXP, which may
            // consume the pending amount.
            tXP=p.checkRecordGameXP();
            if(tXP>0){
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append("xp" + ":" + p.getID() + "," + tXP);
            }
        }

        frameData.append("\n");
        String strTemp = frameData.toString();
        // When this frame matches the previous one, nothing is written, so a long pause takes no
        // space in the record. _prevSimulationAge keeps the timestamp of the last repeat so the
        // pause can be closed later.
        if (strTemp.equals(prevFrame)) {
            // Save last new frame when we began to pause
            _prevSimulationAge = _lastSimulationAge;

            // Next loop is same as this frame
            prevFrameRecorded = false;
        } else {
            // When the first changed frame after a pause arrives, the held frame is written first
            // with the time of its last repeat. That way replay holds the old state until then
            // instead of jumping straight to the new one.
            if (!prevFrameRecorded)
                wholeTurnRecord.append(String.valueOf(_prevSimulationAge) + prevFrame);

            prevFrame = strTemp;
            // Each stored line is the simulation age followed by the frame body, for example
            // "1200_t:5»...»...»\n". prevFrame keeps the body without the age so the next
            // comparison ignores time.
            frameData.insert(0, String.valueOf(_lastSimulationAge));
            wholeTurnRecord.append(frameData);
            prevFrameRecorded = true;
        }
    }

    public boolean getAdvancedSensor() {
        return blnAdvancedSensor;
    }

    /**
     * ACTIVE ITEM WORK
     */
    public float getActiveDefencePower(){
        // Returns 0 when there is no active player or ship, so callers never need a null check.
        return ((theGame.activePlayer == null) || (theGame.activePlayer.activeShip == null)) ? 0 : theGame.activePlayer.activeShip.getDefencePower();
    }

    /**
     * Labels are queued only while recording, so they never pile up during replay or normal play.
     */
    private void recordDamageLabel(float dmg, float pX, float pY) {
        if (_blnRecording) {
            DamageLabelRec dmgLabel = new DamageLabelRec();
            dmgLabel.damage = dmg;
            dmgLabel.posX = pX;
            dmgLabel.posY = pY;
            newDamageLabels.add(dmgLabel);
        }
    }

    public ArrayList<ShipStats> getShipStats(int playerID) {
        return theGame.getShipStats(playerID);
    }

    public int getGameXP(int playerID) {
        for (GamePlayer p : theGame.players) {
            if (p.getID() == playerID) {
                return p.getGameXP();
            }
        }
        return 0;
    }

    public int getTurnXP() {
        return _turnXP;
    }

    public int getPickedUpCredits(int playerID) {
        for (GamePlayer p : theGame.players) {
            if (p.getID() == playerID) {
                return p.getPickedUpCredits();
            }
        }
        return 0;
    }

    public boolean getShipInMoveTarget() {
        return _shipInAMoveTarget;
    }

    public boolean getShipInAllMoveTargets() {
        return _shipInAllMoveTargets;
    }

    private float getTorpedoLifespan() {
        // The augment scales torpedo life in proportion. With the base of 17 and an augment of
        // 0.5, the result is 17 + 8.5 = 25.5.
        return TORPEDO_LIFESPAN
                + (getActiveShipDef().getAugmentFuseTime() * TORPEDO_LIFESPAN);
    }

    private float getDroneLifespan() {
        // For drones the augment is added as a flat amount rather than a multiplier. With a base
        // of 10 and an augment of 0.5, the result is 10.5.
        return DRONE_LIFESPAN
                + getActiveShipDef().getAugmentFuseTime();
    }

    public boolean didThisPlayerDieDuringReplay() {
        return _thisPlayerDiedDuringReplay;
    }

    public void LogGameConsole(String message) {
        // The message is queued for the replay record and shown live straight away.
        recordNewConsoleMessages.add(message);
        gameEventListener.onConsoleMessage(message);
    }

    /**
     * One recorded frame of a replay: the serialised frame text together with the simulation age
     * it was captured at, so playback can be paced against simulation time.
     */
    private class ReplayFrame
    {
        String frameData;
        long simulationAge;
    }

    /**
     * Input state machine: decides what a touch on the surface means at any moment, from aiming
     * and thrust through target selection to replay and ship selection.
     */
    public enum TouchMode
    {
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

    /**
     * A floating damage number shown at a screen position, carried through recordings as text so
     * replays can show the same labels.
     */
    private class DamageLabelRec
    {
        float damage;
        float posX;
        float posY;

        private final String SD;

        private DamageLabelRec()
        {
            // Must stay equal in toString() and fromString(), since the same field both writes and
            // splits the record.
            SD = "~";
        }

        @Override
        public String toString()
        {
            // Serialised form is "drl:" followed by damage, posX and posY joined by SD ("~"), e.g.
            // damage 12.5 at (30, 40) gives "drl:12.5~30.0~40.0".
            return "drl:" + String.valueOf(damage) + SD + String.valueOf(posX) + SD + String.valueOf(posY);
        }

        /**
         * Expects only the part after the "drl:" prefix; passing the whole toString() output would
         * make items[0] "drl:12.5" and Float.parseFloat would throw NumberFormatException. Fewer
         * than three fields throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
         * NumberFormatException.
         */
        public void fromString(String param)
        {
            // String.split takes a regular expression; "~" has no special meaning there, so it
            // splits on the literal character. Changing SD to a regex metacharacter such as "|" or
            // "." would break parsing.
            String[] items = param.split(SD);
            damage = Float.parseFloat(items[0]);
            posX = Float.parseFloat(items[1]);
            posY = Float.parseFloat(items[2]);
        }
    }

    /**
     * Queued request to destroy a ship, kept with the object that caused it so the kill can be
     * credited after the queue is drained.
     */
    private class DestroyShip
    {
        Ship ship;
        Object source;

        public DestroyShip(Ship ship, Object source)
        {
            super();
            this.ship = ship;
            this.source = source;
        }
    }

    /**
     * Queued request to add a weapon to the simulation, tagged with a source string describing
     * where the request came from.
     */
    private class AddWeapon
    {
        IWeapon weapon;
        String source;

        public AddWeapon(IWeapon weapon, String source)
        {
            super();
            this.weapon = weapon;
            this.source = source;

        }
    }

    /**
     * Pending area damage around an explosion: every ship within splashRadius of explosionPos is a
     * candidate, up to maxDamage, with collisionShip being the ship directly hit.
     */
    private class SplashDamageDef
    {
        Ship collisionShip;
        Vector3D explosionPos;
        Object source;
        float maxDamage;
        float splashRadius;
    }

    /**
     * Groups the sprites and particle systems making up one ship's explosion so they can be
     * referenced together as the most recent ship explosion.
     */
    private class ShipExplosion
    {
        ShockWaveSprite sw;
        ExplosionSprite es2, es3, es4, es5, es6, es7;
        DebrisParticleSystem explosion;
        ProjectileSpriteParticleSystem explosion2, explosion3;
    }
    /**
     * A projectile waiting to be removed after a collision; _collisionShip is the ship it struck
     * and _wasAborted records whether the shot was cancelled rather than hitting.
     */
    private class ProjectileToRemove
    {
        private Projectile _projectile;
        private Ship _collisionShip;
        private boolean _wasAborted;

        public ProjectileToRemove(Projectile projectile, Ship collisionShip, boolean wasAborted)
        {
            _projectile = projectile;
            _collisionShip = collisionShip;
            _wasAborted = wasAborted;
        }
    }

	/**
	 * Directional light source whose position and attenuation are left empty; only its direction
	 * and colours, given when it is added below, are set.
	 */
	private class MainLight implements ILightSource {
		@Override
		public Vector3D getLightPosition() {
			return null;
		}

		@Override
		public float getLightAttenuation() {
			return 0;
		}

	}

    private enum FallOffType{
        Linear,
        Spherical
    }

    private static class WatchShipDestroyedThread extends Thread {

        private boolean _wasCurrentShip;
        private ReentrantLock _endShotLock;
        private fenvetix.postero.MyRenderer _renderer;
        private Context _context;

        public WatchShipDestroyedThread(fenvetix.postero.MyRenderer renderer, Context context, boolean wasCurrentShip, ReentrantLock endShotLock) {
            _wasCurrentShip = wasCurrentShip;
            _endShotLock = endShotLock;
            _context = context;
            _renderer = renderer;
        }

        /**
         * Runs away from the render thread. It holds endShotLock through the slow-motion wait so
         * that a new shot cannot end at the same time.
         */
        public void run() {
            // GET ENDSHOTLOCK
            long beforeTime = System.nanoTime();
            _endShotLock.lock();
            long slowTime = 8100;
            // Time spent waiting for the lock counts against the 8100 ms slow-motion window. For
            // example, a 3000 ms wait leaves a 5100 ms sleep, and a wait over 8100 ms means no
            // sleep at all.
            long endShotElapsed = (long) ((System.nanoTime() - beforeTime) / (float) NANO_TO_MILLI);
            Log.d("postero", "endShotElapsed:" + String.valueOf(endShotElapsed));
            slowTime -= endShotElapsed;// current elapsed
            try {
                if (slowTime > 0) {
                    Thread.sleep(slowTime);
                }
                // Slow mode is turned off only after the full window has passed.
                _renderer.theGame.theCamera.setSlowMode(false);

                // The turn ends only when the destroyed ship was the current one. It is still done
                // while holding the lock.
                if (_wasCurrentShip) {
                    _renderer.endTurn();
                    Log.i("Postero.MyRenderer", "endTurn called from shipDestroyed");
                }
            } catch (InterruptedException e) {
                Provider.logError2(_context.getApplicationContext(), e, "");
            } finally {
                // The lock is released even if the sleep is interrupted, so later shots do not
                // block forever.
                _endShotLock.unlock();
            }
        }
    }
}
