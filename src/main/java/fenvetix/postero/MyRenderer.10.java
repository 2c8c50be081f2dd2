/*
 * Declares the state of a GLSurfaceView.Renderer for ship play, with fields for turn timers,
 * replay and pause flags, per-turn hit and XP tallies, ship collections keyed by integer, and two
 * read-write locks.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
    private boolean _restoringPartialTurn;

    private float maxTurnTimeMove;
    private float turnTimeMove;
    private float maxTurnTimeShoot;
    private JSONObject _savedState;
    private boolean _blnReplay;
    /**
     * Because _simulationAge is static, every MyRenderer instance shares one value, unlike the
     * per-instance _lastSimulationAge.
     */
    private static long _simulationAge;
    private long _lastSimulationAge;
    private boolean blnSimPaused;
    private boolean _botsTurnShoot;
    private boolean _botMoving;
    private boolean blnCurrentShipDestroyed;
    private boolean _blnShipChanged;
    private ArrayList<Integer> _shipsHit;
    private int _shipsDestroyed;
    private int _turnXP;
    /**
     * Each ReentrantReadWriteLock lets many readers share access while a writer holds it alone;
     * neither field has an initializer, so both are null until assigned.
     */
    ReentrantReadWriteLock weaponsThreadLock;
    ReentrantReadWriteLock shipsThreadLock;

    private ArrayList<Ship> allShips;
    private HashMap<Integer, ModelLit4> playerShipModels;
    private HashMap<Integer, ModelLit4> playerShipRingModels;
    private HashMap<Integer, ShipDef> playerShipDefs;

    private Ship initShip;

    private String prevFrame;

    private Ship _targetShip;
    private boolean _newBotThrustPlease;

    private boolean _botsTurnMove;
    private boolean _alreadHitThisTurn;
    private boolean _thisPlayerDiedDuringTheirTurn;

    public enum TouchMode{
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
     * Pairs a ship with a source typed as Object, so any kind of source can be recorded; the
     * constructor stores both references as given, without null checks.
     */
    private class DestroyShip{
        Ship ship;
        Object source;

        public DestroyShip(Ship ship, Object source) {
            this.ship = ship;
            this.source = source;
        }
    }
}
