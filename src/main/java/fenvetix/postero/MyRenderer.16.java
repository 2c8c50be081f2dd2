/*
 * Renderer holding simulation age, pause state, projectile particle systems beside a read-write
 * lock, preloaded textures, and small records for damage labels and replay frames.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
    private static long _simulationAge;
    private boolean blnSimPaused;
    ReentrantReadWriteLock particleSystemsThreadLock;
    private ArrayList<IProjectileParticleSystem> particleSystems;
	private WeaponType _lastActivatedSpecial ; // last weapon to be activated

    private class DamageLabelRec{
    	float damage, posX, posY ;
    	private final String SD = "~"; // STRING DELIMITER
    	@Override
    	public String toString() {
    		// Example: damage 5, posX 1.5, posY 2 gives drl:5.0~1.5~2.0.
    		return "drl:" + String.valueOf(damage) + SD + String.valueOf(posX) + SD+ String.valueOf(posY);
    	}
        public void fromString(String input) {
        	// Expects the three fields without the drl: prefix; fewer than three parts throws an
        	// index exception.
        	String[] deSerialized = input.split(SD);
        	damage = Float.parseFloat(deSerialized[0]);
        	posX = Float.parseFloat(deSerialized[1]);
        	posY = Float.parseFloat(deSerialized[2]);
        }
    }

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

    private HashMap<Integer, Integer> preLoadedTextures;

	/**
	 * Pairs a simulation age with its frame data string.
	 */
	private class ReplayFrame {
		long simulationAge;
		String frameData;
	}
}
