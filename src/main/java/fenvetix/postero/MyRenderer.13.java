package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
	//whether or not there is a saved shot
	private boolean blnSavedShot;

	//are we paused? 
	private boolean blnSimPaused;

	//the direction of the pending shot
	private Vector3D shotDirection;

	//other ships in the level, read under shipsThreadLock
	private ArrayList<Ship> otherShips;

	ReentrantReadWriteLock shipsThreadLock;

	private boolean blnDampening;

	//progress in the current turn
	private float turnTimeShoot;

	//receives game events such as health changes
	private GameEventListener gameEventListener;

	// The x,y coordinates of the current touch
	private PointF touchPoint; 
	// Coordinates of the last registered touch
	private PointF lastTouchPoint;
	//the power of the pending shot, clipped at the maximum
	private float shotPower;

	//particles sprayed from the end of a laser shot
	private ProjectileSpriteParticleSystem _laserSpray;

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

	//called when a ParticleSystem expires
	private ParticleSystemExpiredListener onSystemExpired;

	//set once the weapon fire effect has been started
	private boolean _blnNewFireEffect;

	//the sound provider
	private SoundProvider c_soundProvider;

	//weapons fired and waiting to be added to the game
	private ConcurrentLinkedQueue<IWeapon> pendingWeapons;
	//particle systems waiting to be added to the game
	private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;

	//IDs of enemy ships hit this turn
	private ArrayList<Integer> _shipsHit;
	//XP earned by this player during the turn
	private int _turnXP;

	//whether removed power-ups are being recorded
	private boolean _blnRecording;
	//power-ups removed while recording
	private ConcurrentLinkedQueue<PowerUp> recordRemovedPowerUpItems;

	//the textures for the dust particles
	private int[] _debrisTextures;
}
