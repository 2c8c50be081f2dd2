package fenvetix.postero;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.MineExplodedListener;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponCollisionListener;
import fenvetix.postero.provider.WeaponExpiredListener;
import fenvetix.postero.provider.WeaponType;

public class MyRenderer implements GLSurfaceView.Renderer {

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
        selectShip,
    }

    private Vector3D _currentGravity;

    private Game theGame;
    private Context _context;
    private TouchMode touchMode;
    private AimData _aimData;
    private boolean blnAdvancedSensor;
    private boolean blnSimPaused;
    private boolean blnCurrentShipDestroyed;
    private boolean blnEndingShot;
    private ReentrantLock endShotLock;

    private SoundProvider c_soundProvider;
    private int _laserLoopSound;
    private int _torpedoLoopSound;
    private int _droneLoopSound;
    private GameEventListener gameEventListener;
    private boolean _blnEnableRecording;

    private boolean _botsTurnShoot;
    private boolean _botsTurnMove;
    private boolean _botMoving;
    private boolean _stahpBotMove;
    private Drone _botDrone;
    private Vector3D _botThrust;
    private Vector3D _botShotVel;
    private Vector3D _botShotPos;
    private Ship _botTargetShip;
    private float _prevBotTargetDistSQ;
    private boolean _pendingBotLaserFire;

    private Sprite _laserTerminalSprite;

    /**
     * This is queued from collision and expiry callbacks and consumed in checkRemoveWeapons.
     * _collisionShip may be null when nothing was hit, for example on abort or expiry.
     */
    private class ProjectileToRemove{
        private Projectile _projectile;
        private Ship _collisionShip;
        private boolean _wasAborted;
        public ProjectileToRemove(Projectile p, Ship c, boolean aborted)
        {
            _projectile = p;
            _collisionShip = c;
            _wasAborted = aborted;
        }
    }

    private ConcurrentLinkedQueue<ProjectileToRemove> removeCollidedProjectiles;

    private ConcurrentLinkedQueue<IWeapon> secondaryFireWeapons;

    ReentrantReadWriteLock weaponsThreadLock;
    private ConcurrentLinkedQueue<Integer> recordNewAbort;

    private HashMap<Integer, Integer> preLoadedTextures;

    private Runnable calculateActiveBotDroneMove;
    private Runnable calculateActiveBotMove;
    private Runnable calculateBotMove;
    private Runnable calculateBotShot;
    private Runnable addWeaponsFunc;

    private WeaponExpiredListener weaponExpired;
    private WeaponCollisionListener nonProjectileWeaponCollision;
    private MineExplodedListener mineExploded;

    private void doBotStuff()
    {
        if(_botsTurnShoot)
        {
            _botsTurnShoot = false;
            // The high value ensures the first distance comparison against a torpedo never reads
            // as "moving away".
            _prevBotTargetDistSQ = 99999.0f;
            _botTargetShip = null;
            new Thread(calculateBotShot).start();
        }
        // A non-null _botTargetShip means calculateBotShot has picked a target. It is cleared
        // again once a torpedo is detonated, so only one detonation is attempted.
        if(_botTargetShip != null)
        {
            for(IWeapon weapon : theGame.activeWeapons)
            {
                if(!(weapon instanceof Torpedo) && !(weapon instanceof HomingTorpedo))
                {
                    if(weapon instanceof Drone)
                    {
                        _botDrone = (Drone) weapon;
                        new Thread(calculateActiveBotDroneMove).start();
                    }
                    continue;
                }
                //squared 2D distance from the torpedo to the bot's target
                float distSQ = (weapon.getPosition().x - _botTargetShip.getPosition().x)
                        * (weapon.getPosition().x - _botTargetShip.getPosition().x) + (weapon.getPosition().y
                        - _botTargetShip.getPosition().y) * (weapon.getPosition().y - _botTargetShip.getPosition().y);
                if(weapon instanceof HomingTorpedo)
                {
                    //moving away from the target again, so trigger the secondary fire
                    if(((HomingTorpedo) weapon).getAge() > 1.0f && distSQ > _prevBotTargetDistSQ)
                    {
                        secondaryFireWeapons.add(weapon);
                        new Thread(addWeaponsFunc).start();
                    }
                }
                else if(distSQ < 0.95062494f && ((Torpedo) weapon).getAge() > 1.0f && distSQ > _prevBotTargetDistSQ)
                {
                    //close to the target and no longer getting closer, so detonate
                    _botTargetShip = null;
                    abortWeapon();
                }
                // This is stored for every torpedo after the checks, so the next frame compares
                // against this frame's distance.
                _prevBotTargetDistSQ = distSQ;
            }
        }
        if(_pendingBotLaserFire)
        {
            _pendingBotLaserFire = false;
            // The ship's angle of 0 points along +y, hence the -90 degrees. A velocity of (1,0)
            // gives atan2 = 0 degrees and a ship angle of -90.
            getActivePlayer().activeShip
                    .setAngle((float) Math.toDegrees(Math.atan2(_botShotVel.y, _botShotVel.x)) - 90.0f);
            Laser laser = new Laser(Provider.getNewID(), getActivePlayerID(),
                    theGame.activePlayer.activeShip.getShipDef().effectsColour, _botShotPos, _botShotVel,
                    Inventory.getDamage(WeaponType.laser) * theGame.activePlayer.activeShip.getShipDef().firePower,
                    nonProjectileWeaponCollision, weaponExpired, mineExploded, preLoadedTextures.get(R.drawable.laser3),
                    _laserTerminalSprite);
            theGame.theLighting.addPointLight(laser, laser.getTerminal(),
                    theGame.activePlayer.activeShip.getShipDef().effectsColour,
                    theGame.activePlayer.activeShip.getShipDef().effectsColour, new float[]{1.0f, 1.0f, 1.0f, 1.0f},
                    1.0f);
            // The write lock is needed because activeWeapons is iterated by other threads that
            // hold the read lock.
            weaponsThreadLock.writeLock().lock();
            try
            {
                theGame.activeWeapons.add(laser);
                if(_blnEnableRecording)
                {
                    RecordItemAdded(laser);
                }
                addLaserSpray(laser);
                _laserLoopSound = c_soundProvider.playLoopedSound(R.raw.laser_loop);
            } finally {
                weaponsThreadLock.writeLock().unlock();
            }
        }
        if(_botsTurnMove)
        {
            _botsTurnMove = false;
            new Thread(calculateBotMove).start();
        }
        // Each frame starts a new thread while the bot is moving. Once movement stops or is
        // halted, a leftover thrust is zeroed so the ship does not keep accelerating.
        if(_botMoving && !_stahpBotMove)
        {
            new Thread(calculateActiveBotMove).start();
        }
        else if(_botThrust != null)
        {
            getActivePlayer().activeShip.setThrust(0.0f, 0.0f, 0.0f);
        }
    }

    /**
     * This is lazily created, so callers never get null.
     */
    private Vector3D getCurrentGravity()
    {
        if(_currentGravity == null)
        {
            _currentGravity = new Vector3D();
        }
        return _currentGravity;
    }

    private void checkRemoveWeapons()
    {
        //so we clear up all expired weapons.
        boolean blnRemovalsChecked = false;
        int removeCount = removeCollidedProjectiles.size();
        if(removeCount > 0)
        {
            weaponsThreadLock.writeLock().lock();
            try
            {
                // Drains the queue until it is empty rather than for the removeCount snapshot, so
                // items queued by other threads during this loop are also handled under the same
                // write lock.
                while(removeCollidedProjectiles.size() > 0)
                {
                    ProjectileToRemove item = removeCollidedProjectiles.poll();
                    boolean removed = theGame.activeWeapons.remove(item._projectile);

                    // The effects below run only for the call that actually removed the
                    // projectile. If the same projectile is queued twice, the second entry is a
                    // no-op and there is no double splash or sound.
                    if(removed)
                    {
                        if(item._wasAborted)
                        {
                            if(item._projectile instanceof IWeapon) {
                                recordNewAbort.add(Inventory.toID(Inventory.getType((IWeapon) item._projectile)));
                            }
                        }
                        if((item._projectile instanceof Torpedo) || (item._projectile instanceof HomingTorpedo) || (item._projectile instanceof AreaCharge) || (item._projectile instanceof Drone))
                        {
                            theGame.theLighting.removeLight((ILightSource)item._projectile);
                            if(item._projectile instanceof Drone) {
                                c_soundProvider.stopSound(_droneLoopSound);
                                ((Drone) item._projectile).stopSound();
                                if (item._wasAborted) {
                                    c_soundProvider.playSound(R.raw.drone_abort);
                                }
                            }
                            else
                            {
                                c_soundProvider.stopSound(_torpedoLoopSound);
                                if(item._wasAborted) {
                                    if(item._projectile instanceof AreaCharge)
                                    {
                                        c_soundProvider.playSound(R.raw.area_charge_abort);
                                    }
                                    else {
                                        c_soundProvider.playSound(R.raw.torpedo_abort);
                                    }
                                }
                            }
                        }
                        if(item._projectile instanceof SpreadCannonBall)
                        {
                            c_soundProvider.playSound(R.raw.cannon_abort);
                        }
                        if(item._projectile instanceof HomingTorpedo)
                        {
                            theGame.touchUI.setTarget(null, false);
                        }
                        if(item._projectile instanceof ClusterBomb)
                        {
                            c_soundProvider.playSound(R.raw.cannon_abort);
                        }
                        // The base splash radius is 0.65 world units. AreaCharge overrides it with
                        // the larger 1.8.
                        float explodeRange = 0.650f;
                        if(item._projectile instanceof AreaCharge)
                        {
                            explodeRange = 1.80f;
                        }
                        // The radius grows with the active player's boost, not the shooter's. With
                        // a boost of 0.5 the standard 0.65 range becomes 0.975, and the AreaCharge
                        // 1.8 range becomes 2.7.
                        causeSplashDamage(item._collisionShip, item._projectile.position, explodeRange + getActivePlayer().activeShip.getSplashRadiusBoostPercent() * explodeRange, getWeaponDamage(item._projectile), item);
                    }
                }

            } finally {
                weaponsThreadLock.writeLock().unlock();
            }
            blnRemovalsChecked = true;
        }
        // This fires only in the frame that processed removals and left no weapons. blnEndingShot
        // stops a second end-of-shot thread from starting while the first one is still sleeping.
        // The thread clears the flag last, after blnSimPaused is set.
        if (blnRemovalsChecked && theGame.activeWeapons.size() == 0 && !blnEndingShot) {
            blnEndingShot = true;
            theGame.theCamera.setSlowMode(true);
            if (_blnEnableRecording) {
                AimData aimData = _aimData;
                if(aimData != null) {
                    RecordItemRemoved(aimData);
                }

            }
            gameEventListener.onWeaponsAllExpired();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // If another thread holds endShotLock, this waits for it to be released by
                    // acquiring the lock and releasing it at once. Otherwise it waits a fixed 3.5
                    // s of slow-motion camera before it ends the shot.
                    if(endShotLock.isLocked())
                    {
                        endShotLock.lock();
                        endShotLock.unlock();
                    }else {
                        try {
                            Thread.sleep(3500);
                        } catch (InterruptedException e) {
                            Provider.logError2(_context.getApplicationContext(), e, "");
                        }
                    }
                    theGame.theCamera.setSlowMode(false);
                    theGame.theCamera.resetLook();

                    theGame.activePlayer.activeShip.resetFuel();

                    touchMode = TouchMode.awaitingResponse;
                    if(blnAdvancedSensor)
                    {
                        theGame.touchUI.resetSensorRange();
                    }
                    if(!blnCurrentShipDestroyed)
                    {
                        gameEventListener.onShotOver(theGame.activePlayer);
                    }
                    blnSimPaused = true;
                    blnEndingShot = false;
                }
            }).start();
        }
    }

    public static Bitmap SavePixels2(int x, int y, int w, int h)
    {
        int size = w * h;
        ByteBuffer buf = ByteBuffer.allocateDirect(size * 4);
        buf.order(ByteOrder.nativeOrder());
        // Always reads from the origin (0,0) and ignores x and y. w*h*4 bytes are needed for RGBA
        // at one byte per channel.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        int data[] = new int[size];
        buf.asIntBuffer().get(data);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        // Starts at the offset of the last row and uses stride -w, so row 0 from glReadPixels (the
        // bottom row of the frame) lands at the bottom of the bitmap. For w=4 and h=3 the first
        // row read goes to index 8.
        bitmap.setPixels(data, size - w, -w, 0, 0, w, h);

        short sdata[] = new short[size];
        ShortBuffer sbuf = ShortBuffer.wrap(sdata);
        bitmap.copyPixelsToBuffer(sbuf);
        for (int i = 0; i < size; ++i) {
            //BGR-565 to RGB-565
            short v = sdata[i];
            // Swaps the 5-bit fields at bits 0-4 and 11-15 and keeps the 6-bit middle field, so
            // 0xF800 (red in the top bits) becomes 0x001F. The mask is applied after the short has
            // been widened to int, so the sign extension of v never reaches the result.
            sdata[i] = (short) (((v & 0x1f) << 11) | (v & 0x7e0) | ((v & 0xf800) >> 11));
        }
        sbuf.rewind();
        bitmap.copyPixelsFromBuffer(sbuf);

        return bitmap;
    }

    public static int[] GetPixels(int x, int y, int w, int h)
    {
        // This is sized w*(y+h), which is larger than the w*h that glReadPixels fills when y>0.
        // The loop only reads the first w*h entries.
        int b[] = new int[w * (y + h)];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        for (int i = 0, k = 0; i < h; i++, k++)
        {//remember, that OpenGL bitmap is incompatible with Android bitmap
            //and so, some correction need.
            for (int j = 0; j < w; j++)
            {
                int pix = b[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                // Keeps alpha and green and swaps the R and B bytes, so the RGBA bytes read as a
                // little-endian int, 0xAABBGGRR, become the 0xAARRGGBB that Android Color expects.
                // The >>16 can sign-extend, but the 0xff mask drops those bits.
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                // Flips rows vertically, because the GL origin is the bottom-left and the Bitmap
                // origin is the top-left. Source row 0 goes to row h-1.
                bt[(h - k - 1) * w + j] = pix1;
            }
        }
        return bt;
    }

    public static Bitmap SavePixels(int x, int y, int w, int h)
    {
        int b[] = new int[w * (y + h)];
        int bt[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        for (int i = 0, k = 0; i < h; i++, k++)
        {//remember, that OpenGL bitmap is incompatible with Android bitmap
            //and so, some correction need.
            for (int j = 0; j < w; j++)
            {
                int pix = b[i * w + j];
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int pix1 = (pix & 0xff00ff00) | pr | pb;
                bt[(h - k - 1) * w + j] = pix1;
            }
        }

        Bitmap sb = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
        return sb;
    }

}
