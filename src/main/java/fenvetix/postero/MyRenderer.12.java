/*
 * Implements an Android GLSurfaceView renderer for a ship game and keeps its touch, target,
 * recording, sprite, spread and looping-sound state in fields.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
    public enum TouchMode { none, startTurn, aim, startAim, startThrust, thrust, awaitingResponse, secondaryFireWeapon, setTarget, pendingWeapon, replay, selectShip }

    /**
     * Pairs a weapon with a source string, both set by the constructor.
     */
    private class AddWeapon {
        IWeapon weapon;
        String source;
        public AddWeapon(IWeapon weapon, String source) {
            this.weapon = weapon;
            this.source = source;
        }
    }	

	private PointF touchPoint, lastTouchPoint;
    private Ship _targetShip;
    private HashMap<Integer, Integer> preLoadedTextures;

    private boolean _blnEnableRecording, _blnRecording;
    private ArrayList<Integer> recordCloakShipIDs, recordUncloakShipIDs;

    private Sprite _torpedoFlare, _clusterSprite, _areaChargeSprite, _cannonSprite, _laserTerminalSprite, _thrustSprite;

    private float _shotSpread;
    private boolean _blnShipChanged;
    private boolean blnSimPaused;

    private Ship initShip;

    /**
     * A read-write lock lets many readers hold it at once, while a writer holds it alone.
     */
    ReentrantReadWriteLock weaponsThreadLock;

	private int _laserLoopSound, _droneLoopSound;
}
