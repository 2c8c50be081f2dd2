package fenvetix.postero;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.Augment;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponType;

public class MyRenderer implements GLSurfaceView.Renderer {

    private Context _context;

    private TouchMode touchMode;
    private boolean blnAdvancedSensor;
    private boolean registerRestoreState;
    private boolean _gameOver;
    private int c_fps;
    private boolean lookMode;
    PointF preLookTouchPoint;
    private WeaponType _lastActivatedSpecial;
    private Augment.AugmentType _lastActivatedAugment;
    private boolean _restoringPartialTurn;
    private Handler _readoutUpdateHandler;


    private float maxTurnTimeMove;
    private float turnTimeMove;
    private float maxTurnTimeShoot;
    private float turnTimeShoot;
    private AimData _aimData;
    private Game theGame;
    private JSONObject _savedState;
    private Handler fpsHandler;
    private boolean _blnReplay;
    private boolean _blnSkipReplay;
    private static long _simulationAge;
    private long _lastSimulationAge;
    private Vector3D _botMoveTarget;
    private ReadWriteLock botMoveTargetLock;
    private boolean turnEnded;
    private boolean blnSimPaused;
    private boolean _botsTurnShoot;
    private boolean _botMoving;
    private boolean blnCurrentShipDestroyed;
    private boolean _blnShipChanged;
    private ArrayList<Integer> _shipsHit;
    private int _shipsDestroyed;
    private int _turnXP;
    private boolean _abortWeapon;
    ReentrantReadWriteLock weaponsThreadLock;
    ReentrantReadWriteLock shipsThreadLock;

    private ArrayList<Ship> allShips;
    private ArrayList<Ship> otherShips;
    private HashMap<Integer, ModelLit4> playerShipModels;
    private HashMap<Integer, ModelLit4> playerShipRingModels;
    private HashMap<Integer, ShipDef> playerShipDefs;
    private ConcurrentLinkedQueue<DestroyShip> destroyShips;

    private Handler _frameRendered;

    private Ship initShip;

    private String prevFrame;

    private Ship _targetShip;
    private boolean _newBotThrustPlease;
    private boolean _blnEnableRecording;
    private boolean _blnRecordingMayStart;
    private boolean _blnRecording;

    private StringBuilder wholeTurnRecord;

    private int recordingSize;

    private PointF lastTouchPoint;
    private boolean blnSavedShot;

    private ArrayList<Integer> recordUncloakShipIDs;

    private int _envMapID;
    private boolean _botsTurnMove;
    private boolean _alreadHitThisTurn;
    private boolean _thisPlayerDiedDuringTheirTurn;

    private JSONArray _multiplayers;
    private GameEventListener gameEventListener;

    public ShipDef getActiveShipDef() {
        if(theGame.activePlayer != null) {
            if(theGame.activePlayer.activeShip != null) {
                return theGame.activePlayer.activeShip.getShipDef();
            }
        }

        return null;
    }

    public JSONObject getStateJSON(){
        JSONObject state = new JSONObject();
        try {
            state.put("simulationAge", _simulationAge);
            state.put("touchMode", String.valueOf(touchMode));
            state.put("turnTimeMove", turnTimeMove);
            state.put("turnTimeShoot", turnTimeShoot);
            state.put("blnSimPaused", blnSimPaused);
            state.put("game", theGame.getStateJSON());
        } catch (JSONException e) {

            String szState = "state.toString() error";
            try {
                szState = "state: " + state.toString();
            }catch(Exception ex){

            }

            Provider.logError2(this._context.getApplicationContext(), e, szState);

        }

        return state;
    }

    public float getRemainingTime() {
        float max = 0f;
        float cur = 0f;

        // The turn limit grows by the augment fraction. For example, a 10 s limit with a
        // flight-time augment of 0.5 gives 15 s. Outside thrust and aim modes there is no
        // countdown, so the method returns 0.
        if(touchMode == TouchMode.thrust){
            max = maxTurnTimeMove;
            max += getActiveShipDef().getAugmentFlightTime() * max;
            cur = turnTimeMove;

        }else if(touchMode == TouchMode.aim){
            max = maxTurnTimeShoot;
            max += getActiveShipDef().getAugmentAimTime() * max;
            cur = turnTimeShoot;
        }else{
            return 0f;
        }

        return max - cur;
    }

    public Inventory getInventory() {
        Inventory inv = theGame.activePlayer.inventory;

        // This changes the player's inventory itself rather than a copy. A player with one ship or
        // none loses the changeShip item for good.
        if(theGame.activePlayer.ships.size() <= 1){
            inv.removeItem(WeaponType.changeShip);
        }

        return inv;
    }

    public TouchMode getTouchMode(){
        return touchMode;
    }

    public void setReadoutUpdateHandler(Handler h){
        _readoutUpdateHandler = h;
    }

    public void setFrameRenderedHandler(Handler h){
        _frameRendered = h;
    }

    public void setFPSHandler(Handler h){
        this.fpsHandler = h;
    }

    public int getFPS(){
        return c_fps;
    }

    public float setZoom(float zoom){
        return theGame.theCamera.setZoom(zoom);
    }


    public int getGameID(){
        return this.theGame.getID();
    }

    public void setGameEventListener(GameEventListener gameEventListener) {
        this.gameEventListener = gameEventListener;
    }

    public static long getSimulationAge(){
        return _simulationAge;
    }

    /**
     * Pairs each ShipDef with a JSON ship, preferring the entry whose "order" equals k + 1 (the
     * first def matches order 1) and falling back to index k. Defs beyond pShips.length() are
     * skipped. Models are built only when a ship ID is missing from either model map, so an ID
     * that is already cached keeps its first def.
     */
    private void loadPlayerShips(ShipBuilder shipBuilder, ArrayList<ShipDef> playerShips, JSONArray pShips) {

        int k = 0;
        for(ShipDef shipDef : playerShips) {
            if (k < pShips.length()) {
                JSONObject playerShip = null;

                    try {
                        // The scan does not stop at the first match, so if several entries share
                        // the same order, the last one wins.
                        for (int i = 0; i < pShips.length(); i++) {
                            if(pShips.getJSONObject(i).has("order")) {
                                if (pShips.getJSONObject(i).getInt("order") == k + 1) {
                                    playerShip = pShips.getJSONObject(i);
                                }
                            }
                        }

                        if(playerShip == null)
                        {
                            playerShip = pShips.getJSONObject(k);
                        }

                        if(playerShip != null){
                        ShipDef.applyPlayerShip(shipDef, playerShip);

                        int shipID = playerShip.getInt("ID");

                        if (!playerShipModels.containsKey(shipID)
                                || !playerShipRingModels.containsKey(shipID)) {
                            playerShipModels.put(shipID, shipBuilder.buildShipModel(shipDef, _envMapID, 1.0f));
                            playerShipRingModels.put(shipID, shipBuilder.buildShipRingModel(shipDef, _envMapID, 1.0f));
                            playerShipDefs.put(shipID, shipDef);
                        }
                        }
                    } catch (JSONException e) {

                        String szPlayerShip= "playerShip.toString() error";
                        try {
                            szPlayerShip = "playerShip: " + playerShip.toString();
                        }catch(Exception ex){

                        }

                        Provider.logError2(this._context.getApplicationContext(), e, szPlayerShip);
                    }

                }

            k++;
        }

    }

    /**
     * Runs one fixed 1/30 s step for every ship, each recordable weapon and the asteroid field,
     * all at the same _simulationAge. The active ship is stepped first and only while a touch mode
     * is live or a bot is moving; it is never stepped while the turn is waiting to start.
     */
    private void SimulateNextFrame() {
        // a frame step is 1/30 s
        if((touchMode != TouchMode.none || _botMoving) && touchMode != TouchMode.startTurn){
            theGame.activePlayer.activeShip.Simulate(_simulationAge, 0.03333333333333333);
        }

        // allShips is rebuilt from scratch every frame, so it only ever mirrors the players' ship
        // lists as of the last step.
        allShips.clear();

        shipsThreadLock.readLock().lock();
        try{
            int playerCount = theGame.players.size();
            for(int p = 0; p < playerCount; p++){
                GamePlayer player = theGame.players.get(p);
                int shipCount = player.ships.size();
                for(int s = 0; s < shipCount; s++){
                    Ship ship = player.ships.get(s);
                    allShips.add(ship);

                    // the active ship was already simulated above
                    if(!ship.equals(theGame.activePlayer.activeShip)){
                        ship.Simulate(_simulationAge, 0.03333333333333333);
                    }
                }
            }
        }finally{
            shipsThreadLock.readLock().unlock();
        }

        // Only torpedoes, homing torpedoes, cluster bombs, spread cannon balls and drones are
        // stepped here. The cast to IRecordable relies on each of those types implementing it, so
        // a new weapon type has to be added to this check before it will move.
        weaponsThreadLock.readLock().lock();
        try{
            int weaponCount = theGame.activeWeapons.size();
            for(int w = 0; w < weaponCount; w++){
                IWeapon weapon = theGame.activeWeapons.get(w);
                if(weapon instanceof Torpedo || weapon instanceof HomingTorpedo || weapon instanceof ClusterBomb
                        || weapon instanceof SpreadCannonBall || weapon instanceof Drone){
                    ((IRecordable) weapon).Simulate(_simulationAge, 0.03333333333333333);
                }
            }
        }finally{
            weaponsThreadLock.readLock().unlock();
        }

        if(theGame.asteroidField != null){
            theGame.asteroidField.Simulate(_simulationAge, 0.03333333333333333);
        }

        // Advances the simulation clock by one 1/30 s step in nanoseconds (1e9 / 30 =
        // 33,333,333.33, truncated to a long each step), matching the dt passed to every Simulate
        // call above.
        _lastSimulationAge = (long) (_lastSimulationAge + 3.3333333333333332E07);
    }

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
     * Returns the value and clears it, so each activation is reported only once to the first
     * caller.
     */
    public WeaponType lastActivatedSpecial() {
        WeaponType spec = _lastActivatedSpecial;
        _lastActivatedSpecial = null;
        return spec;
    }

    /**
     * Same one-shot read-and-clear behaviour as lastActivatedSpecial.
     */
    public Augment.AugmentType lastActivatedAugment() {
        Augment.AugmentType a = _lastActivatedAugment;
        _lastActivatedAugment = null;
        return a;
    }

    public ArrayList<WeaponType> getActiveSpecials() {
        ArrayList<WeaponType> specialsArray = new ArrayList<>();

        if(getActivePlayer().activeShip != null)
        {
            if(getActivePlayer().activeShip.getHullBoost() > 0.0f){
                specialsArray.add(WeaponType.hullBoost);
            }

            if(getActivePlayer().activeShip.getFuelBoost() > 0.0f){
                specialsArray.add(WeaponType.fuelBoost);
            }

            if(getActivePlayer().activeShip.getSplashRadiusBoostPercent() > 0.0f){
                specialsArray.add(WeaponType.splashBoost);
            }

            if(getActivePlayer().activeShip.getCloaked()){
                specialsArray.add(WeaponType.cloak);
            }

            if(blnAdvancedSensor) {
                specialsArray.add(WeaponType.advancedSensor);
            }

        }

        return specialsArray;
    }

    public ArrayList<Augment.AugmentType> getActiveAugments() {
        ArrayList<Augment.AugmentType> augArray = new ArrayList<>();

        ShipDef sd = getActivePlayer().activeShip.getShipDef();

        if(sd.getAugmentAimTime() > 0.0f){
            augArray.add(Augment.AugmentType.aim_time);
        }

        if(sd.getAugmentFlightTime() > 0.0f){
            augArray.add(Augment.AugmentType.flight_time);
        }

        if(sd.getAugmentFuseTime() > 0.0f){
            augArray.add(Augment.AugmentType.longer_fuse);
        }

        if(sd.getAugmentJammer()){
            augArray.add(Augment.AugmentType.jammer);
        }

        if(sd.getAugmentPowerupHarvest()){
            augArray.add(Augment.AugmentType.powerup_harvester);
        }

        return augArray;
    }

    /**
     * Cycles the target forward through otherShips, skipping ships owned by the active player.
     * With no current target it picks the first enemy ship. If the current target is the last
     * enemy ship, _targetShip stays unchanged, so the cycle does not wrap around. It throws when
     * no enemy ship exists, because _targetShip is still null when getID is called.
     */
    public void targetNextShip() {
        Ship firstShip = null;
        boolean blnNext = false;
        shipsThreadLock.readLock().lock();
        try{
            for(Ship ship : otherShips){
                if(ship.getPlayerID() != getActivePlayerID()){
                    if(_targetShip == null || blnNext){
                        _targetShip = ship;
                        break;
                    }
                }else{
                    continue;
                }

                if(ship.equals(_targetShip) && !blnNext){
                    blnNext = true;
                }

                if(firstShip == null){
                    firstShip = ship;
                }
            }
        }finally{
            shipsThreadLock.readLock().unlock();
        }

        if(_targetShip == null){
            _targetShip = firstShip;
        }

        theGame.touchUI.setTargetShip(_targetShip.getID());
        theGame.theCamera.setTargetShip(_targetShip);
        theGame.theCamera.resetLook();
    }

    /**
     * Mirror of targetNextShip that walks otherShips from the end. The same no-wrap and no-enemy
     * behaviour applies.
     */
    public void targetPrevShip() {
        Ship firstShip = null;
        boolean blnNext = false;
        shipsThreadLock.readLock().lock();
        try{
            for(int i = otherShips.size() -1; i>=0;i--){
                Ship ship = otherShips.get(i);
                if(ship.getPlayerID() != getActivePlayerID()){
                    if(_targetShip == null || blnNext){
                        _targetShip = ship;
                        break;
                    }
                }else{
                    continue;
                }

                if(ship.equals(_targetShip) && !blnNext){
                    blnNext = true;
                }

                if(firstShip == null){
                    firstShip = ship;
                }
            }
        }finally{
            shipsThreadLock.readLock().unlock();
        }

        if(_targetShip == null){
            _targetShip = firstShip;
        }

        theGame.touchUI.setTargetShip(_targetShip.getID());
        theGame.theCamera.setTargetShip(_targetShip);
        theGame.theCamera.resetLook();
    }

    public void resetTargetShip(){
        _targetShip = null;
        theGame.touchUI.setTargetShip(0);
        theGame.theCamera.setTargetShip(null);
        theGame.theCamera.resetLook();
    }

    /**
     * Ships are only queued in destroyShips here, never removed from the lists directly. In
     * multiplayer this takes effect only on the logged-in player's own turn. In single-player both
     * the logged-in player's ships and the active player's ships are queued.
     */
    public void surrender(){
        if(touchMode == TouchMode.replay || _blnReplay || touchMode == TouchMode.none){
            _blnSkipReplay = true;
            theGame.touchUI.setAimReplayEnded();
        }

        int loggedInPlayerID = Provider.getPlayerID(_context);

        //Remove all ships belonging to the player doing the surrendering

        boolean blnSurrenderedPlayer = getActivePlayer().getID() == loggedInPlayerID || _multiplayers == null; //in multiplayer only surrender the logged in player, ineffective on other players turns

        if(blnSurrenderedPlayer) {
            for (GamePlayer player : getPlayers()) {
                for (Ship s : player.ships) {
                    if (s.getPlayerID() == loggedInPlayerID
                            || (_multiplayers == null //in single player games also remove the active player's ships
                            && s.getPlayerID() == getActivePlayerID())) {
                        destroyShips.add(new DestroyShip(s, "surrender"));
                    }
                }
            }
        }

        touchMode = TouchMode.none;
        blnSimPaused = false;
    }

    public void resumeGame(){
        blnSimPaused = false;
    }

    public void pauseGame(){
        blnSimPaused = true;
    }

    /**
     * This only records the state and raises a flag. The restore itself happens later, when
     * registerRestoreState is read. Clearing prevFrame makes sure a stale frame is not reused
     * after the restore.
     */
    public void restoreState(JSONObject state){
        prevFrame = null;
        _savedState =  state;
        registerRestoreState = true;
    }

    /**
     * Turn counters are reset first, so the hits, kills and XP from the previous turn never carry
     * over. Recording begins only when it is enabled, may start, and is not already running. A
     * skipped replay leaves _blnRecordingMayStart unchanged.
     */
    public void startTurn(){
        _shipsHit = new ArrayList<>();

        _shipsDestroyed = 0;

        _turnXP = 0;

        if(!_blnSkipReplay){

            _blnRecordingMayStart = true;
        }

        turnEnded = false;//reset


        if(theGame.activePlayer.getIsBot()){
            touchMode = TouchMode.none;
            startBotsTurn();
        }
        else{

            // A saved shot from the previous turn restores the last aim point. Homing torpedo,
            // star jump and mine weapons then discard it, so those weapons always start the turn
            // without a saved aim line.
            if(theGame.activePlayer.activeShip.getSavedShot() != null){
                if(lastTouchPoint == null){
                    lastTouchPoint = new PointF();
                }
                lastTouchPoint.x  = theGame.activePlayer.activeShip.getSavedShot().x;
                lastTouchPoint.y  = theGame.activePlayer.activeShip.getSavedShot().y;
                blnSavedShot = true;
            }else{
                blnSavedShot = false;
            }

            if(theGame.activePlayer.selectedWeaponType == WeaponType.homingTorpedo
                    || theGame.activePlayer.selectedWeaponType == WeaponType.starJump
                    || theGame.activePlayer.selectedWeaponType == WeaponType.mineField
                    || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMineField
                    || theGame.activePlayer.selectedWeaponType == WeaponType.cloakedMine
                    ){
                touchMode =  TouchMode.startTurn;

                lastTouchPoint = null;
                blnSavedShot = false;
            }else{
                touchMode =  TouchMode.startTurn;
            }

        }

        if(!_blnRecording && _blnEnableRecording && _blnRecordingMayStart){
            _blnRecording = true;
            Log.d("startTurn", "STARTED RECORDING");

            wholeTurnRecord = new StringBuilder();

        }
    }

    private void startBotsTurn(){
        _botsTurnShoot = true;
    }

    private void startBotsMove(){
        _botsTurnMove = true;
    }

    public void startThrust(){

        if(theGame.activePlayer.getIsBot()){
            touchMode = TouchMode.none;
            startBotsMove();
        }else {

            touchMode = TouchMode.startThrust;

        }
    }

    /**
     * The turnEnded guard makes this idempotent: a second call in the same turn does nothing until
     * startTurn clears the flag. Any exception is logged and swallowed, so the turn may be left
     * partly ended.
     */
    public void endTurn(){
        try {
            if (!turnEnded) {
                _alreadHitThisTurn = false;
                turnEnded = true;
                _abortWeapon = false;
                _botMoving = false;
                // The bot target is cleared under the write lock because it is shared with
                // whatever reads it under botMoveTargetLock.
                botMoveTargetLock.writeLock().lock();
                _botMoveTarget = null;
                botMoveTargetLock.writeLock().unlock();
                _newBotThrustPlease = false;
                _botsTurnMove = false;

                theGame.activePlayer.activeShip.setThrust(0.0f, 0.0f, 0.0f);

                theGame.activePlayer.activeShip.setFuelBoost(0.0f);
                theGame.activePlayer.activeShip.setSplashRadiusBoostPercent(0.0f);


                pauseGame();

                // Setting the last age just below the current age keeps the two values different
                // after the turn ends.
                _lastSimulationAge = _simulationAge-1;

                if(_blnEnableRecording){

                    if(_aimData != null)
                    {
                        RecordItemRemoved(_aimData);
                    }

                }

                // The last timestamp is written while _blnRecording is still true, before
                // recording is switched off and the recorded length is taken.
                recordLastTimeStamp();
                _blnRecording = false;

                if (wholeTurnRecord != null) {
                    recordingSize = wholeTurnRecord.length();
                } else {
                    recordingSize = 0;
                }

                advancePlayer(false, false);
            }

        }
        catch(Exception e){
            Provider.logError2(this._context.getApplicationContext(), e, "");
        }
    }

    /**
     * The active ship is switched back to initShip before advancing, but only if initShip still
     * belongs to the player, so a destroyed ship is never reactivated.
     */
    private void advancePlayer(boolean blnGameOver, boolean retainTurn){

            Log.d("advancePlayer", "advancing player");
            blnSimPaused = true; //pause the simulation until next player is initialised
            theGame.activePlayer.setFirstTurnTaken();
            theGame.activePlayer.activeShip.setSensorHacked(false);

            if (_blnShipChanged) {
                if (initShip != null) {

                    _blnShipChanged = false;

                    if(theGame.activePlayer.ships.contains(initShip)) {
                        theGame.activePlayer.setActiveShip(initShip);
                    }
                    initShip = null;
                }
            }


            if (!retainTurn) {


                int prevPlayerID = theGame.activePlayer.getID();

                // Tries each player at most once. A player is skipped if it is the previous player
                // again, or if it has taken a turn and nextShip finds no ship. If no player
                // qualifies, the turn state is not reset.
                for (int i = 0; i < theGame.players.size(); i++) {

                    //ensure next player is not dead
                    Log.i("advancePlayer", "Calling nextPlayer; prevPlayerID=" + String.valueOf(prevPlayerID));
                    theGame.nextPlayer();
                    Log.i("advancePlayer", "new active player=" + String.valueOf(theGame.activePlayer.getID()));


                    //not a loop - (dead player)
                    if (theGame.activePlayer.getID() != prevPlayerID) {

                        if (!theGame.activePlayer.getFirstTurnTaken() || theGame.activePlayer.nextShip(_multiplayers != null)) {
                            blnCurrentShipDestroyed = false;

                            turnTimeMove = 0.0f;
                            turnTimeShoot = 0.0f;


                            touchMode = TouchMode.awaitingResponse;

                            if (theGame.activePlayer.ships.size() > 0) {
                                theGame.activePlayer.activeShip.resetFuel();


                                // When a cloaked ship starts its turn it is uncloaked, and its ID
                                // is saved so the uncloak can be recorded.
                                if (theGame.activePlayer.activeShip.getCloaked()) {
                                    theGame.activePlayer.activeShip.unCloak();
                                    recordUncloakShipIDs.add(theGame.activePlayer.activeShip.getID());

                                }

                                theGame.activePlayer.activeShip.resetHullBoost();
                            }


                            break;
                        }
                    }
                }
            }

            if (!blnGameOver) {
                checkGameStatus(blnGameOver);
            }
    }

    /**
     * Game over is raised at most once, guarded by _gameOver. One remaining fleet makes that
     * player the winner. No fleets gives a null winner. The local player dying on their own turn
     * is reported with the final flag set. Otherwise the turn either passes on, or a restored
     * partial turn continues with recording turned back on.
     */
    private void checkGameStatus(boolean blnGameOver){
        GamePlayer winner = null;
        int gamePlayers = 0;
        for(int i = 0; i < theGame.players.size(); i++){
            if(theGame.players.get(i) != null) {
                if (theGame.players.get(i).ships.size() > 0) {
                    gamePlayers++;
                    winner = theGame.players.get(i);
                }
            }
        }

        if(gamePlayers <= 1 && winner != null) {

            theGame.theCamera.resetLook();

            if(!_gameOver) {
                gameEventListener.onGameOver(winner, blnGameOver, false);
                _gameOver = true;
            }

        }else if(gamePlayers == 0){
            theGame.theCamera.resetLook();

            if(!_gameOver) {
                gameEventListener.onGameOver(null, blnGameOver, false);
                _gameOver = true;
            }
        }
        else if(_thisPlayerDiedDuringTheirTurn){
            if(!_gameOver) {
                gameEventListener.onGameOver(null, blnGameOver, true);
                _gameOver = true;
            }
        }
        else{

            if(!_restoringPartialTurn) {

                theGame.theCamera.resetLook();

                gameEventListener.onTurnOver(theGame.activePlayer, blnGameOver);

                _alreadHitThisTurn = false;
            }else{

                //allow player to continue their previous turn
                _blnReplay = false;

                if(touchMode == TouchMode.none || touchMode == TouchMode.secondaryFireWeapon) {
                    _blnRecording = true;
                }
            }
        }
        // This is cleared on every path, so a partial-turn restore affects only the first status
        // check after it.
        _restoringPartialTurn = false;
    }

    /**
     * When look mode is turned on, the current aim point is copied so it can be restored
     * afterwards. The camera is reset only when look mode is turned off during startThrust.
     */
    public void setLook(boolean blnEnable){

        if(blnEnable){
            //save line
            if(lastTouchPoint != null) {
                preLookTouchPoint = new PointF(lastTouchPoint.x, lastTouchPoint.y);
            }

            lookMode = true;
        }
        else{

            lookMode = false;

            if(touchMode == TouchMode.startThrust) {
                theGame.theCamera.resetLook();
            }
        }
    }

    public void resetLook(){

        theGame.theCamera.resetLook();

    }

    /**
     * A ship queued for destruction, together with the cause, such as "surrender". Instances are
     * added to the concurrent destroyShips queue.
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
