package fenvetix.postero;

public class MyRenderer  implements GLSurfaceView.Renderer {
	public static enum TouchMode {

		/**
		 * Chilling out on the home screen
		 */
		none,

		/**
		 * Set the fly to position next to the object in the direction of the
		 * fire zone.
		 */
		startTurn,

		/**
		 * The aim mode allows the user to aim his shot by drawing a line with
		 * his finger
		 */
		aim,

		/**
		 * Starting the aiming mode, waiting until the user touches the screen to
		 * display the fire zone around the ship.
		 */
		startAim,

		/**
		 * Starting the drag to move mode, selecting the target.
		 */
		startThrust,

		/**
		 * Drag to move mode
		 */
		thrust,

		/**
		 * Ship motion is currently occurring, there is no UI interaction
		 */
		awaitingResponse,

		/**
		 * After the user has selected a weapon they need to select what
		 * they want to target.
		 */
		secondaryFireWeapon,

		/**
		 * After the user has indicated they want to move then the program
		 * waits for them to pick a target
		 */
		setTarget, 
		
		/**
		 * If the user fires before the simulation has rewound to the time of
		 * the firing, then the fire command is pending.
		 */
		pendingWeapon,

		/**
		 * Alternate view point that gives an overview of the level, only used
		 * when replaying the level
		 */
		replay,

		/**
		 * Displays the ship selection screen
		 */
		selectShip
	}

	private static long _simulationAge  = 0;
	private boolean blnSimPaused;
	private float turnTimeMove;

	private boolean _restoringPartialTurn;

private boolean introMode;
	private int _laserLoopSound, _torpedoLoopSound, _droneLoopSound;

	private JSONObject _savedState;

     private long _lastSimulationAge;

	/*
     * Record of the whole turn
     */
	private StringBuilder wholeTurnRecord;

	private HashMap<Integer, Integer> preLoadedTextures;
}
