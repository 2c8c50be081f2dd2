/*
 * Declares an Android OpenGL surface renderer holding touch-input state, frame-timing values, a
 * ship list with read-write locks, and the screen size.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
	/**
	 * Lists the states a touch interaction can be in, from aiming and thrust to awaiting a
	 * response or replay.
	 */
	public enum TouchMode
	{
		none, startTurn, aim,startAim,startThrust, thrust, awaitingResponse,secondaryFireWeapon,setTarget,pendingWeapon,replay,selectShip;
	}
	private PointF touchPoint,lastTouchPoint;
	private float _shotSpread;

	float movAverageDeltaTime_ms;
	private float smoothedDeltaRealTime_ms;
	private boolean blnSimPaused;
	private boolean _shipInAMoveTarget,_shipInAllMoveTargets;

	private boolean introMode, lookMode;
	private float moveX,moveY;

	/**
	 * Read-write locks let many readers share access while a writer holds it alone.
	 */
	ReentrantReadWriteLock weaponsThreadLock;
	ReentrantReadWriteLock shipsThreadLock;
	private ArrayList<Ship> allShips;
	private static long _simulationAge;
	private boolean _dirty=false;
	private boolean _shipOB;
	private boolean _activeShipOnPlanet;
	private boolean _botMoving;
	private int _screenWidth;
	private int _screenHeight;
}
