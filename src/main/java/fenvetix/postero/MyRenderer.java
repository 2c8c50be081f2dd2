package fenvetix.postero;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;
import fenvetix.postero.drawable.Background;
import fenvetix.postero.drawable.BlackHole;
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.Grid;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.NebulaProcedural;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Rings;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.ShockWaveSprite;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.SpriteField;
import fenvetix.postero.drawable.Target;
import fenvetix.postero.drawable.Wreck;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.Augment;
import fenvetix.postero.provider.CollisionRecord;
import fenvetix.postero.provider.DebrisParticleSystem;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.ExplosionDef;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.MineExplodedListener;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.ParticleSystemExpiredListener;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.ShipDestroyedListener;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.SpreadCannon;
import fenvetix.postero.provider.TargetExplodedListener;
import fenvetix.postero.provider.Vector3D;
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
    private final int simulationFPS;
    private final double _simulationPeriod;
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
    private float maxTurnTimeMove;
    private float maxTurnTimeShoot;

    // amount of time used so far
    private float turnTimeMove;
    private float turnTimeShoot;
    private boolean turnEnded;

    private int[] _debrisTextures;

    private final float maxShotPower;
    private final int intMaxClusterGenerations;
    private final float explosionLifespan;
    private final float shipExplosionLifespan;
    private float _maxWeaponExplosionSpeed;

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
    private final float _boundsMargin;

    private Background _background;

    private Grid _grid;
    private final float gridAlphaRate;

    private float DRONE_LIFESPAN;
    private final float DRONE_RADIUS;
    private final int XP_DESTROY_ANOTHER_SHIP;
    private final float XP_DAMAGE_MULTIPLIER;

    private ModelLit4 _targetModel;

    private ArrayList<Sprite> _nebulae;
    private NebulaProcedural _procNeb;

    private HashMap<Integer,ShipDef> playerShipDefs;
    private HashMap<Integer,ModelLit4> playerShipModels;
    private HashMap<Integer,ModelLit4> playerShipRingModels;

    private ArrayList<ModelLit4> _shipExplosionModels;
    private final float SPLASH_RADIUS;
    private final float AREA_CHARGE_SPLASH_RADIUS;
    private final float MINE_SPLASH_RADIUS;
    private final float SHIP_EXPLOSION_DAMAGE;
    private final int STANDARD_PARTICLE_COUNT;
    private final float explosionDownScaleVelocity;

    private final float MINE_FIELD_RADIUS;
    private final float MIN_MINE_DISTANCE;

    private float _shotSpread;
    private final float _maxShotSpread;
    private final float _minShotSpread;
    private long _lastShipPlanetHit;
    private final long _maxShipPlanetHitFrequency;

    /**
     * Separate read/write locks guard the weapon, ship and particle-system lists, which are
     * touched both by the GL thread and by callbacks from other threads.
     */
    ReentrantReadWriteLock weaponsThreadLock;
    ReentrantReadWriteLock shipsThreadLock;
    ReentrantReadWriteLock particleSystemsThreadLock;
    private Game theGame;
    private ArrayList<Ship> allShips;

    /**
     * The concurrent queues below let other threads request additions and removals without holding
     * the list locks; the matching lists are changed only when the queues are drained.
     */
    private ConcurrentLinkedQueue<ProjectileToRemove> removeCollidedProjectiles;
    private ConcurrentLinkedQueue<IWeapon> removeExpiredProjectiles;
    private ConcurrentLinkedQueue<Mine> removeMines;
    private ConcurrentLinkedQueue<Target> removeTargets;
    private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;
    private ArrayList<IProjectileParticleSystem> particleSystems;
    private ConcurrentLinkedQueue<IProjectileParticleSystem> removeParticleSystems;
    private ArrayList<ExplosionSprite> explosionSprites;
    private ArrayList<ShockWaveSprite> shockwaveSprites;
    private ConcurrentLinkedQueue<IWeapon> pendingWeapons;

    private ConcurrentLinkedQueue<AddWeapon> addWeapons;
    private ConcurrentLinkedQueue<IWeapon> secondaryFireWeapons;

    private ConcurrentLinkedQueue<DestroyShip> destroyShips;
    private ConcurrentLinkedQueue<Ship> removeShips;
    private Ship initShip;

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
    /**
     * Weight of each new sample in the exponential smoothing of frame time: smoothed = smoothed +
     * 0.05 * (sample - smoothed), so a jump from 16 ms to 32 ms first moves the smoothed value to
     * 16.8 ms.
     */
    private static final float smoothFactor = 0.05f;
    long lastRealTimeMeasurement_ms;
    private float smoothedDeltaRealTime_ms;
    float movAverageDeltaTime_ms;

    private int recordingSize;
    private int lastFrameIndex;
    private StringBuilder wholeTurnRecord;

    private final String FRAME_DELIMITER;
    private final String FRAME_TIME_DELIMITER;
    private boolean prevFrameRecorded;
    private boolean registerRestoreState;
    private final String SD;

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
    private static long _simulationAge;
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

    private boolean introMode;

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
    Vector3D botStuffVector;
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

    private boolean blnCurrentShipDestroyed;
    private ShipBuilder _shipBuilder;
    private JSONArray _offlineShips;
    private boolean _shipOB;
    private float nonProjectileDamageDealt;

    private boolean blnDampening;
    private boolean blnAdvancedSensor;
    private float _particleMultiplier;
    private float _particleModelMultiplier;
    private boolean _shipInAMoveTarget;
    private boolean _shipInAllMoveTargets;
    private boolean _blnShipChanged;
    private Ship _targetShip;
    private ArrayList<Integer> _shipsHit;
    private int _shipsDestroyed;
    private int _turnXP;
    private boolean _activeShipOnPlanet;
    private boolean _botsTurnShoot;
    private boolean _botsTurnMove;

    private JSONArray _multiplayers;
    private JSONObject _savedState;
    private HashMap<Integer,Integer> loadedPlanetTextures;
    private HashMap<Integer,Integer> preLoadedTextures;

    private boolean _botMoving;
    private boolean _stahpBotMove;
    private boolean _botMovementStarted;
    private Ship _botTargetShip;
    private float _prevBotTargetDistSQ;
    private float _lastBotMoveMinDistance;
    private ArrayList<Ship> _botOtherShips;

    private float _botThrustPeriodMS;
    private float _botThrustIntervalMS;
    private float _botThrustElapsedMS;
    private boolean _initialBotThrustOver;
    private Vector3D _potentialMoveTarget;
    private Vector3D _botMoveTarget;
    private Vector3D _botThrust;
    private Vector3D _botShotPos;
    private Vector3D _botShotVel;
    private float _initialBotThrustPeriod;
    private boolean _newBotThrustPlease;
    private ISphere.CompareByCameraDistance _planetDistanceCompare;
    private Vector3D _botGravityField;
    private boolean _pendingBotLaserFire;
    private boolean _alreadHitThisTurn;

    private long currTimePick_ms;
    private long _lastSimulationAge;


    private Drone _botDrone;
    private boolean _thisPlayerDiedDuringReplay;
    private boolean _thisPlayerDiedDuringTheirTurn;

    private ProjectileSpriteParticleSystem _laserSpray;
    private ProjectileSpriteParticleSystem _laserSpray2;

    private int _droneLoopSound;
    private int _laserLoopSound;
    private int _torpedoLoopSound;
    private boolean _restoringPartialTurn;
    private ReplayFrame lastReplayFrame;
    private String prevFrame;
    private boolean blnSimPaused;
    private ConcurrentLinkedQueue<ExplosionDef> newShipExplosions;
    private ConcurrentLinkedQueue<ExplosionSprite> addExplosionSprites;
    private ConcurrentLinkedQueue<Wreck> removeWrecks;
    private ConcurrentLinkedQueue<ShockWaveSprite> addShockwaveSprites;
    private Handler dampenHandler;

    private boolean _blnReplay;
    private boolean _blnSkipReplay;
    private boolean _blnNewFireEffect;

    private JSONObject _finalStateAfterReplay;
    float lastNonProjectileCollisionPositionX, lastNonProjectileCollisionPositionY;

    private Sprite _tempBotTargetSprite;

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
}
