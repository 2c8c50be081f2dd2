/*
 * Declares an OpenGL surface renderer's state: its touch-input modes, fixed team colours,
 * integer-keyed ship models, definitions and textures, a read-write lock, and simulation pause and
 * age fields.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
	public static enum TouchMode {none, startTurn, aim, startAim, startThrust, thrust, awaitingResponse, secondaryFireWeapon, setTarget, pendingWeapon, replay, selectShip }

	/**
	 * Each of the four rows is an RGBA colour with components between 0 and 1 and alpha fixed at
	 * 1.
	 */
	public static float[][] teamColours = new float[][] {
		new float[] { 1.0f, 0.0f, 0.0f, 1.0f},
		new float[] { 0.0f, 1.0f, 0.0f, 1.0f},
		new float[] { 0.45f, 0.45f, 1.0f, 1.0f},
		new float[] { 0.91f, 0.89f, 0.13f, 1.0f}};

	private float turnTimeMove;

	private HashMap<Integer, ModelLit4> playerShipModels;
	private HashMap<Integer, ModelLit4> playerShipRingModels;
	private HashMap<Integer, ShipDef> playerShipDefs;
	private HashMap<Integer, Integer> preLoadedTextures;
	ReentrantReadWriteLock weaponsThreadLock;
	private boolean blnSimPaused = false;
	private long _lastSimulationAge = 0;
}
