/*
 * Holds state for a GLSurfaceView renderer: a touch-mode enum, replay, pause and hit flags, a
 * read-write lock, the ship list and a splash-damage record.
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

    private float _shotSpread;
    private boolean _blnReplay;

    ReentrantReadWriteLock weaponsThreadLock;
    private ArrayList<Ship> allShips;

    private Ship initShip;     //view other ship position

    private boolean blnSimPaused;

    private boolean _activeShipOnPlanet;
    private boolean _alreadHitThisTurn;

    /**
     * Bundles one splash hit: ship struck, explosion point, radius, peak damage and an untyped
     * source.
     */
    private class SplashDamageDef{
        Ship collisionShip;
        Vector3D explosionPos;
        float splashRadius;
        float maxDamage;
        Object source;
    }
}
