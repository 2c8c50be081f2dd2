/*
 * Declares a GLSurfaceView renderer's state: an integer-keyed texture map, a concurrent queue of
 * projectile particle systems, a flag and two floats.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
    private HashMap<Integer, Integer> preLoadedTextures;

    private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;

    private boolean _alreadHitThisTurn;

    private float _particleMultiplier, _maxWeaponExplosionSpeed;
}
