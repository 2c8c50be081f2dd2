/*
 * Holds the state this OpenGL surface renderer works from: lists of ships, particle systems,
 * explosion and shockwave sprites, the screen size, an intro flag and three read-write locks.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
	ReentrantReadWriteLock weaponsThreadLock;
	ReentrantReadWriteLock shipsThreadLock;
	ReentrantReadWriteLock particleSystemsThreadLock;
	private ArrayList<Ship> allShips;
	private ArrayList<IProjectileParticleSystem> particleSystems;
	private ArrayList<ExplosionSprite> explosionSprites;
	private ArrayList<ShockWaveSprite> shockwaveSprites;
	private int _screenWidth;
	private int _screenHeight;
	private boolean introMode;
}
