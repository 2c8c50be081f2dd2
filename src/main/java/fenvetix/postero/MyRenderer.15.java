package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
	/**
	 * Static, so one simulation age is shared by every renderer instance.
	 */
	private static long _simulationAge;
	/**
	 * A non-blocking queue that several threads can add to and drain at the same time without
	 * locking.
	 */
	private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;
	private HashMap<Integer, Integer> preLoadedTextures;
	/**
	 * Lets many readers hold the lock at once, or one writer alone.
	 */
	ReentrantReadWriteLock weaponsThreadLock;
	/**
	 * Pairs a simulation age with a string of frame data.
	 */
	private class ReplayFrame {
		long simulationAge;
		String frameData;
	}

	public static enum TouchMode {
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
	 * Groups the particle systems and sprites that make up one ship's explosion.
	 */
	private class ShipExplosion {
		public DebrisParticleSystem explosion;
		public ExplosionSprite es2;
		public ExplosionSprite es3;
		public ProjectileSpriteParticleSystem explosion2;
		public ProjectileSpriteParticleSystem explosion3;
		public ShockWaveSprite sw;
		public ExplosionSprite es4;
		public ExplosionSprite es5;
		public ExplosionSprite es6;
		public ExplosionSprite es7;
	}

	private boolean _blnReplay;
	private boolean _restoringPartialTurn;
	private boolean _thisPlayerDiedDuringReplay;
}
