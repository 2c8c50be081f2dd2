/*
 * Holds the state of an OpenGL surface renderer: an enum of touch-input modes, simulation timing
 * and turn-time values, sprite and particle-system lists next to read-write lock fields, and
 * concurrent queues of pending removals and additions. Small private holder classes pair a weapon,
 * ship or projectile with its source, collision ship or outcome.
 */
package fenvetix.postero;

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

    /**
     * Static, so one simulation age is shared by every instance, while _lastSimulationAge is kept
     * per instance.
     */
    private static long _simulationAge;
    private long _lastSimulationAge;
    private ArrayList<ShockWaveSprite> shockwaveSprites;
    ReentrantReadWriteLock weaponsThreadLock;
    private ArrayList<IProjectileParticleSystem> particleSystems;
    ReentrantReadWriteLock particleSystemsThreadLock;

    private ArrayList<ExplosionSprite> explosionSprites;

    private float turnTimeMove;
    private float maxTurnTimeShoot;
    private float maxTurnTimeMove;

    private float smoothedDeltaRealTime_ms;

    private boolean _blnReplay;
    private HashMap<Integer, Integer> preLoadedTextures;

    private boolean _thisPlayerDiedDuringTheirTurn;

    /**
     * ConcurrentLinkedQueue is thread-safe and non-blocking, so items can be offered on one thread
     * and polled on another without using the locks above.
     */
    private ConcurrentLinkedQueue<ProjectileToRemove> removeCollidedProjectiles;
    private ConcurrentLinkedQueue<Mine> removeMines;
    private ConcurrentLinkedQueue<Target> removeTargets;
    private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;
    private ArrayList<Ship> allShips;
    private boolean _botMoving;

    /**
     * Pairs a simulation age with that frame's data as a string.
     */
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

    /**
     * Unlike AddWeapon, the source here is typed Object rather than String.
     */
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

    /**
     * Records the projectile, the ship it hit, and whether it was aborted.
     */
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
}
