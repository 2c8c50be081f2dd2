/*
 * Holds the state of an OpenGL ES renderer: a shared simulation age, torpedo lifespan, flags and
 * vectors for a bot's movement and shots, sound handles, sprites, preloaded textures and touch
 * points.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
    /**
     * Static, so every renderer instance in the process shares one age value.
     */
    private static long _simulationAge = 0L;

    public static float TORPEDO_LIFESPAN = 17;

    private boolean _shipInAMoveTarget = false, _shipInAllMoveTargets = false, _blnShipChanged = true;
    private boolean _blnReplay;
    private int _shipsDestroyed = 0, _turnXP = 0;

    private boolean _stahpBotMove = false, _botMovementStarted = false;

    private Vector3D _botMoveTarget, _botShotPos, _botShotVel, _replayStarJumpTarget, _botGravityField;

    private float _lastBotMoveMinDistance = 9999f, _botThrustPeriodMS = 1000f, _botThrustIntervalMS = 1000f, _botThrustElapsedMS = 0f, _initialBotThrustPeriod;

    private boolean _initialBotThrustOver = false, _newBotThrustPlease = false;

    private boolean introMode;

    private int _laserLoopSound, _torpedoLoopSound, _droneLoopSound;

    private boolean _thisPlayerDiedDuringReplay = false, _thisPlayerDiedDuringTheirTurn = false;

    /**
     * Passing true makes the lock fair, so waiting threads get it roughly in arrival order.
     */
    ReentrantReadWriteLock weaponsThreadLock = new ReentrantReadWriteLock(true);

    /**
     * A non-blocking thread-safe queue, so any thread can add entries without holding a lock.
     */
    private ConcurrentLinkedQueue<ProjectileToRemove> removeCollidedProjectiles = new ConcurrentLinkedQueue<ProjectileToRemove>();

    private Sprite _torpedoSprite, _torpedoFlare, _thrustSprite;

    private HashMap<Integer, Integer> preLoadedTextures;

    private PointF touchPoint, lastTouchPoint;
}
