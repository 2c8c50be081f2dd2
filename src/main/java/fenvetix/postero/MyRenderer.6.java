/*
 * A GLSurfaceView renderer holding game state: touch input modes, pause and bot-turn flags, a
 * queue of projectiles awaiting removal, a read-write lock and an integer-keyed map of preloaded
 * textures.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
    public enum TouchMode{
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
        selectShip,
    }

    private boolean blnSimPaused;
    private boolean blnCurrentShipDestroyed;

    private boolean _botsTurnShoot;
    private boolean _botsTurnMove;
    private boolean _botMoving;
    private boolean _stahpBotMove;
    private boolean _pendingBotLaserFire;

    private class ProjectileToRemove{
        private Projectile _projectile;
        private Ship _collisionShip;
        private boolean _wasAborted;
        /**
         * Pairs a projectile with the ship it collided with, plus a flag telling whether it was
         * aborted.
         */
        public ProjectileToRemove(Projectile p, Ship c, boolean aborted)
        {
            _projectile = p;
            _collisionShip = c;
            _wasAborted = aborted;
        }
    }

    /**
     * A ConcurrentLinkedQueue, so entries can be offered and polled from different threads without
     * external locking.
     */
    private ConcurrentLinkedQueue<ProjectileToRemove> removeCollidedProjectiles;

    ReentrantReadWriteLock weaponsThreadLock;

    private HashMap<Integer, Integer> preLoadedTextures;
}
