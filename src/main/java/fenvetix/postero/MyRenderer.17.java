package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONObject;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.ShockWaveSprite;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.CollisionRecord;
import fenvetix.postero.provider.DebrisParticleSystem;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.ExplosionDef;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipStats;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;

public class MyRenderer implements GLSurfaceView.Renderer {
    public static float TORPEDO_LIFESPAN = 17.0f;
    private Game theGame;
    private boolean _blnReplay;
    private boolean _blnSkipReplay;
    private StringBuilder wholeTurnRecord;
    private String prevFrame;
    private boolean blnAdvancedSensor;
    private float DRONE_LIFESPAN;
    private long _lastSimulationAge;
    private long _prevSimulationAge;
    private boolean _shipInAMoveTarget;
    private boolean _shipInAllMoveTargets;
    private int _turnXP;
    private boolean _thisPlayerDiedDuringReplay;
    private boolean _blnRecording;
    private boolean prevFrameRecorded;
    private JSONObject _finalStateAfterReplay;
    private boolean registerRestoreState;
    private boolean _blnNewFireEffect;
    private ArrayList<Integer> recordCloakShipIDs;
    private ArrayList<Integer> recordUncloakShipIDs;
    private int lastAShip;

    private ConcurrentLinkedQueue<IRecordable> recordRemovedItems;
    private ConcurrentLinkedQueue<IRecordable> recordNewItems;
    private ConcurrentLinkedQueue<ExplosionDef> recordNewExplosionItems;
    private ConcurrentLinkedQueue<CollisionRecord> recordNewCollisionItems;
    private ConcurrentLinkedQueue<Integer> recordNewAbort;
    private ArrayList<IRecordable> currentRecordItems;
    private ConcurrentLinkedQueue<PowerUp> recordRemovedPowerUpItems;
    private ConcurrentLinkedQueue<PowerUp> recordNewPowerUpItems;
    private ConcurrentLinkedQueue<String> recordNewConsoleMessages;
    private ConcurrentLinkedQueue<DamageLabelRec> newDamageLabels;
    private Vector3D recordStarJumpTarget;
    private GameEventListener gameEventListener;


    private class ReplayFrame {
        long simulationAge;
        String frameData;
    }

    private void ReplayNextFrame() {
        // Replay advances one queued frame per call. Skipping replay or a pending restore sends
        // control straight to the end-of-replay branch.
        if ((getNextReplayFrame() != null) && (!_blnSkipReplay) && (!registerRestoreState)) {
            // RUN THE QUEUED REPLAY FRAMES AS SIMULATION MOVES ALONG
            ReplayFrame(getNextReplayFrame());
        } else {
            if (_blnReplay) {
                // END OF REPLAY
                _blnSkipReplay = false;
                theGame.touchUI.resetSensorRange();
                _blnReplay = false;
                if (_finalStateAfterReplay != null) {
                    GamePlayer thisPlayer = getThisPlayer();
                    // Death is judged on the replayed state, before the final state overwrites it.
                    if (thisPlayer == null || thisPlayer.ships == null || thisPlayer.ships.size() == 0) {
                        _thisPlayerDiedDuringReplay = true;
                    }

                    // restore FINAL STATE
                    restoreState(_finalStateAfterReplay);
                    _finalStateAfterReplay = null;

                    // Release Ship cloak for current user
                    if (theGame.activePlayer.activeShip.getCloaked()) {
                        theGame.activePlayer.activeShip.unCloak();
                    }

                }
            }
        }
    }

    private void RecordItemRemoved(IRecordable theItem) {
        Log.d("MyRenderer", "Recording item removed: " + theItem.getConstructorRecord());
        recordRemovedItems.add(theItem);
    }

    private void RecordItemAdded(IRecordable theItem) {
        recordNewItems.add(theItem);
    }

    private void recordLastTimeStamp() {
        // This writes a timestamp-only line with three empty sections and no per-item data. It
        // marks the last simulation time when nothing else changed.
        if (wholeTurnRecord != null)
            this.wholeTurnRecord.append(String.valueOf(_lastSimulationAge) + "_" + "»" + "»" + "\n");
    }

    /* RECORD REPLAY FRAME STRING */

    /**
     * Builds one replay frame line:
     * removed items » added items and events » per-item frame records » active ship and XP changes
     */
    private void RecordFrame() {
        String SD = "¯";
        StringBuilder frameData = new StringBuilder();
        boolean blnDataProvided = false;
        IRecordable currentItem;

        // AreaCharge, Ship, Torpedo, SpreadCannonBall, HomingTorpedo, Drone, ClusterBomb
        frameData.append("_");
        // Removed items are written only if they were announced in an earlier frame (they are
        // still in currentRecordItems) or are a Mine. This means a removal never refers to an item
        // that replay has not created.
        for (; true; ) {
            currentItem = recordRemovedItems.poll();
            if (currentItem == null) {
                break;
            } else {
                // Mines are let through even when they were never recorded as added, and the
                // remove call below is then a no-op for them.
                if (this.currentRecordItems.contains(currentItem) || currentItem instanceof Mine) {
                    if (blnDataProvided)
                        frameData.append(SD);
                    // Order matters wherever a type is also a subtype of another type in this
                    // chain. The first instanceof match sets the prefix, so reordering the
                    // branches can change the code written for an item.
                    if (currentItem instanceof AreaCharge) {
                        frameData.append("ac");

                    } else if (currentItem instanceof Torpedo) {
                        frameData.append("t");

                    } else if (currentItem instanceof Ship) {
                        frameData.append("s");

                    } else if (currentItem instanceof ClusterBomb) {
                        frameData.append("cb");

                    } else if (currentItem instanceof SpreadCannonBall) {
                        frameData.append("sc");

                    } else if (currentItem instanceof HomingTorpedo) {
                        frameData.append("ht");

                    } else if (currentItem instanceof Drone) {
                        frameData.append("dr");

                    } else if (currentItem instanceof Laser) {
                        frameData.append("l");

                    } else if (currentItem instanceof Mine) {
                        frameData.append("mi");

                    } else if (currentItem instanceof AimData) {
                        frameData.append("ad");
                    }
                    frameData.append(":");
                    frameData.append(String.valueOf(currentItem.getID()));

                    this.currentRecordItems.remove(currentItem);
                    blnDataProvided = true;
                }
            }
        } // while

        // The counter i stays at 0, so this loop runs until the list is empty. Each pass removes
        // the head entry.
        for (int i = 0; recordUncloakShipIDs.size() > i; ) {
            int shipID = recordUncloakShipIDs.remove(0);
            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("ucl" + ":" + String.valueOf(shipID));

            Log.d("MyRenderer.RecordFrame", "RECORD UNCLOAK");
        }

        for (; true; ) {
            PowerUp pu = recordRemovedPowerUpItems.poll();
            if (pu == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append("pu" + ":" + String.valueOf(pu.getID()));
            }
        } // while

        frameData.append("»");
        blnDataProvided = false;
        for (; true; ) {
            currentItem = recordNewItems.poll();
            if (currentItem == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(currentItem.getConstructorRecord());

                // From here on the item takes part in the per-frame section until it is recorded
                // as removed.
                this.currentRecordItems.add(currentItem);
            }
        }

        // Cloak events are written in the added section and uncloak events in the removed section.
        // Replay can tell them apart by the "cl" and "ucl" prefixes.
        for (int i = 0; recordCloakShipIDs.size() > i; ) {
            int shipID = recordCloakShipIDs.remove(0);
            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("cl" + ":" + String.valueOf(shipID));

            Log.d("MyRenderer.RecordFrame", "RECORD CLOAK");
        }

        for (; true; ) {
            DamageLabelRec dmgLabel = newDamageLabels.poll();
            if (dmgLabel == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(dmgLabel.toString());
            }
        }

        for (; true; ) {
            ExplosionDef expl = recordNewExplosionItems.poll();
            if (expl == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(expl.getConstructorRecord());
            }
        }

        for (; true; ) {
            CollisionRecord collision = recordNewCollisionItems.poll();
            if (collision == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(collision.getConstructorRecord());
            }
        }

        for (; true; ) {
            PowerUp pu = recordNewPowerUpItems.poll();
            if (pu == null) {
                break;
            } else {
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append(pu.getConstructorRecord());
            }
        }

        // This is a one-shot flag: it is written once and then cleared, so the fire effect appears
        // in only one frame.
        if (_blnNewFireEffect) {
            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("fe" + ":");
            _blnNewFireEffect = false;
        }

        // The star jump target is cleared after writing so that a single jump is recorded once.
        if (this.recordStarJumpTarget != null) {
            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("sj" + ":" + String.valueOf(recordStarJumpTarget.x) + "," + String.valueOf(recordStarJumpTarget.y));
            recordStarJumpTarget = null;
        }

        String mess = null;
        for (; true; ) {
            mess = recordNewConsoleMessages.poll();
            if (mess == null)
                break;

            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("cm" + ":" + mess);
        } // while

        for (; true; ) {
            Integer intID = recordNewAbort.poll();
            if (intID == null)
                break;

            if (blnDataProvided)
                frameData.append(SD);
            blnDataProvided = true;
            frameData.append("ab" + ":" + intID);
        } // while


        // SEARCH THROUGH RECORDED ITEMS and APPEND
        frameData.append("»");
        // Items with no change this frame return null or the text "null" and are skipped. Each
        // kept entry is written as id©record.
        for (IRecordable item : this.currentRecordItems) {
            String temp = item.getLastFrameRecord();
            if ((temp != null) && (!temp.equals("null"))) {
                temp = String.valueOf(item.getID()) + "©" + temp;
                if (temp != null) {
                    // temp always starts with the ID here, so it is never empty and a separator
                    // always comes before it. The section therefore starts with a separator even
                    // for its first entry.
                    if (!temp.equals("")) {
                        frameData.append(SD);
                    }

                    frameData.append(temp);
                }
            }
        }
        frameData.append("»");

        // The fourth section starts with no separator, so the first entry is written bare and
        // later entries get a separator; blnDataProvided is reset here for that reason.
        blnDataProvided = false;
        int aShip = theGame.activePlayer.activeShip.getID();
        // The active ship is written only when it changes, so replay keeps the last one it saw.
        if (this.lastAShip != aShip) {
            blnDataProvided = true;
            frameData.append("aship" + ":" + aShip);
        }
        this.lastAShip = theGame.activePlayer.activeShip.getID();
        int tXP=0;
        for (GamePlayer p : theGame.players) {
            // Only positive XP is written. It is read back through checkRecordGameXP, which may
            // consume the pending amount.
            tXP=p.checkRecordGameXP();
            if(tXP>0){
                if (blnDataProvided)
                    frameData.append(SD);
                blnDataProvided = true;
                frameData.append("xp" + ":" + p.getID() + "," + tXP);
            }
        }

        frameData.append("\n");
        String strTemp = frameData.toString();
        // When this frame matches the previous one, nothing is written, so a long pause takes no
        // space in the record. _prevSimulationAge keeps the timestamp of the last repeat so the
        // pause can be closed later.
        if (strTemp.equals(prevFrame)) {
            // Save last new frame when we began to pause
            _prevSimulationAge = _lastSimulationAge;

            // Next loop is same as this frame
            prevFrameRecorded = false;
        } else {
            // When the first changed frame after a pause arrives, the held frame is written first
            // with the time of its last repeat. That way replay holds the old state until then
            // instead of jumping straight to the new one.
            if (!prevFrameRecorded)
                wholeTurnRecord.append(String.valueOf(_prevSimulationAge) + prevFrame);

            prevFrame = strTemp;
            // Each stored line is the simulation age followed by the frame body, for example
            // "1200_t:5»...»...»\n". prevFrame keeps the body without the age so the next
            // comparison ignores time.
            frameData.insert(0, String.valueOf(_lastSimulationAge));
            wholeTurnRecord.append(frameData);
            prevFrameRecorded = true;
        }
    }

    public boolean getAdvancedSensor() {
        return blnAdvancedSensor;
    }

    /**
     * ACTIVE ITEM WORK
     */
    public float getActiveDefencePower(){
        // Returns 0 when there is no active player or ship, so callers never need a null check.
        return ((theGame.activePlayer == null) || (theGame.activePlayer.activeShip == null)) ? 0 : theGame.activePlayer.activeShip.getDefencePower();
    }

    /**
     * Labels are queued only while recording, so they never pile up during replay or normal play.
     */
    private void recordDamageLabel(float dmg, float pX, float pY) {
        if (_blnRecording) {
            DamageLabelRec dmgLabel = new DamageLabelRec();
            dmgLabel.damage = dmg;
            dmgLabel.posX = pX;
            dmgLabel.posY = pY;
            newDamageLabels.add(dmgLabel);
        }
    }

    private class DamageLabelRec {
        float damage;
        float posX;
        float posY;
        /**
         * Fields are joined with "~" so they do not clash with the "¯" separator used between
         * entries in a frame.
         */
        private final String SD = "~";

        @Override
        public String toString() {
            return "drl" + ":" + String.valueOf(damage) + SD + String.valueOf(posX) + SD + String.valueOf(posY);
        }

        /**
         * This expects exactly three parts in the order damage~x~y, without the "drl:" prefix.
         * Fewer parts throw an exception.
         */
        public void fromString(String strRec) {
            String[] words = strRec.split(SD);
            damage = Float.parseFloat(words[0]);
            posX = Float.parseFloat(words[1]);
            posY = Float.parseFloat(words[2]);
        }
    }

    public ArrayList<ShipStats> getShipStats(int playerID) {
        return theGame.getShipStats(playerID);
    }

    public int getGameXP(int playerID) {
        for (GamePlayer p : theGame.players) {
            if (p.getID() == playerID) {
                return p.getGameXP();
            }
        }
        return 0;
    }

    public int getTurnXP() {
        return _turnXP;
    }

    public int getPickedUpCredits(int playerID) {
        for (GamePlayer p : theGame.players) {
            if (p.getID() == playerID) {
                return p.getPickedUpCredits();
            }
        }
        return 0;
    }

    public boolean getShipInMoveTarget() {
        return _shipInAMoveTarget;
    }

    public boolean getShipInAllMoveTargets() {
        return _shipInAllMoveTargets;
    }

    private float getTorpedoLifespan() {
        // The augment scales torpedo life in proportion. With the base of 17 and an augment of
        // 0.5, the result is 17 + 8.5 = 25.5.
        return TORPEDO_LIFESPAN
                + (getActiveShipDef().getAugmentFuseTime() * TORPEDO_LIFESPAN);
    }

    private float getDroneLifespan() {
        // For drones the augment is added as a flat amount rather than a multiplier. With a base
        // of 10 and an augment of 0.5, the result is 10.5.
        return DRONE_LIFESPAN
                + getActiveShipDef().getAugmentFuseTime();
    }

    private static class WatchShipDestroyedThread extends Thread {

        private boolean _wasCurrentShip;
        private ReentrantLock _endShotLock;
        private fenvetix.postero.MyRenderer _renderer;
        private Context _context;

        public WatchShipDestroyedThread(fenvetix.postero.MyRenderer renderer, Context context, boolean wasCurrentShip, ReentrantLock endShotLock) {
            _wasCurrentShip = wasCurrentShip;
            _endShotLock = endShotLock;
            _context = context;
            _renderer = renderer;
        }

        /**
         * Runs away from the render thread. It holds endShotLock through the slow-motion wait so
         * that a new shot cannot end at the same time.
         */
        public void run() {
            // GET ENDSHOTLOCK
            long beforeTime = System.nanoTime();
            _endShotLock.lock();
            long slowTime = 8100;
            // Time spent waiting for the lock counts against the 8100 ms slow-motion window. For
            // example, a 3000 ms wait leaves a 5100 ms sleep, and a wait over 8100 ms means no
            // sleep at all.
            long endShotElapsed = (long) ((System.nanoTime() - beforeTime) / 1000000F);
            Log.d("postero", "endShotElapsed:" + String.valueOf(endShotElapsed));
            slowTime -= endShotElapsed;// current elapsed
            try {
                if (slowTime > 0) {
                    Thread.sleep(slowTime);
                }
                // Slow mode is turned off only after the full window has passed.
                _renderer.theGame.theCamera.setSlowMode(false);

                // The turn ends only when the destroyed ship was the current one. It is still done
                // while holding the lock.
                if (_wasCurrentShip) {
                    _renderer.endTurn();
                    Log.i("Postero.MyRenderer", "endTurn called from shipDestroyed");
                }
            } catch (InterruptedException e) {
                Provider.logError2(_context.getApplicationContext(), e, "");
            } finally {
                // The lock is released even if the sleep is interrupted, so later shots do not
                // block forever.
                _endShotLock.unlock();
            }
        }
    }

    public boolean didThisPlayerDieDuringReplay() {
        return _thisPlayerDiedDuringReplay;
    }

    public void LogGameConsole(String message) {
        // The message is queued for the replay record and shown live straight away.
        recordNewConsoleMessages.add(message);
        gameEventListener.onConsoleMessage(message);
    }

    public static enum TouchMode {
        none, startTurn, aim, startAim, startThrust, thrust, awaitingResponse, secondaryFireWeapon, setTarget, pendingWeapon, replay, selectShip
    }

    private enum FallOffType {
        Linear, Spherical
    }

    private class ProjectileToRemove {
        private Projectile _projectile;
        private Ship _collisionShip;
        private boolean _wasAborted;

        public ProjectileToRemove(Projectile projectile, Ship collisionShip, boolean wasAborted) {
            _projectile = projectile;
            _collisionShip = collisionShip;
            _wasAborted = wasAborted;
        }
    }

    private class DestroyShip {
        public DestroyShip(Ship ship, Object source) {
            this.ship = ship;
            this.source = source;
        }

        Ship ship;
        Object source;
    }

    private class SplashDamageDef {
        float splashRadius;
        float maxDamage;
        Vector3D explosionPos;
        Ship collisionShip;
        Object source;
    }

    private class ShipExplosion {
        DebrisParticleSystem explosion;
        ProjectileSpriteParticleSystem explosion2;
        ProjectileSpriteParticleSystem explosion3;
        ShockWaveSprite sw;
        ExplosionSprite es2;
        ExplosionSprite es3;
        ExplosionSprite es4;
        ExplosionSprite es5;
        ExplosionSprite es6;
        ExplosionSprite es7;
    }

    private class AddWeapon {
        public AddWeapon(IWeapon weapon, String tileName) {
            this.weapon = weapon;
            this.source = tileName;
        }

        IWeapon weapon;
        String source;
    }

    /**
     * ILightSource
     */
    private class MainLight implements ILightSource {
        /**
         * The main light uses no attenuation and has no position.
         */
        public float getLightAttenuation() {
            return 0f;
        }

        public Vector3D getLightPosition() {
            return null;
        }
    }
}
