package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
	private static long _simulationAge;
	// multiplayer
	private JSONArray _multiplayers;
	// offline multiplayer
	private JSONArray _offlineShips;

	// pre-loaded textures by resource ID
	private HashMap<Integer, Integer> preLoadedTextures;

	// procedural nebula
	private NebulaProcedural _procNeb;
	// misc backgrounds
	private ArrayList<Sprite> _nebulae;
	private HashMap<Integer, Integer> loadedPlanetTextures;
	private boolean introMode;
	/**
	 * A queue to avoid multi-thread collisions when adding to the current
	 * collection of projectileParticleSystems.
	 */
	private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;
	ReentrantReadWriteLock weaponsThreadLock;
}
