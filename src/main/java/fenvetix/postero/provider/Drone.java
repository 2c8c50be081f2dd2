/*
 * Simulates and draws a drone projectile that a player owns and that defences can wear down. Each
 * Update builds this frame's thrust, either from a target point or from externally set thrust. It
 * switches the thruster light, exhaust particles and engine loop sound only on the frames where
 * thrust starts or stops, lets Projectile move the drone, and ages it until its lifespan is spent.
 * draw renders the engine model by the thrust angle, the body by the velocity heading and the
 * flame sprite at thrustPos. The record methods write and read the "~"-separated text used for
 * recording, and during replay ReplayFrame supplies thrust and heading instead of Update.
 */
package fenvetix.postero.provider;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.Matrix;

import java.util.ArrayList;

import fenvetix.postero.R;
import fenvetix.postero.drawable.AsteroidField;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.Target;

public class Drone extends Projectile implements ILightSource, IWeapon {

    /**
     * Where the flame sprite is drawn: radius plus half the sprite height out from the centre, on
     * the side opposite the thrust.
     */
    private Vector3D thrustPos;
    /**
     * Point on the hull edge opposite the thrust, used both as the exhaust emitter position and as
     * the light position.
     */
    private Vector3D thrusterPos;
    /**
     * True while the latest Update had nonzero thrust, so the light is added or removed once per
     * change rather than every frame.
     */
    private boolean _showThruster;
    private final String SD = "~";

    /**
     * Radians, from atan2 of the thrust minus π/2; it is only written on thrusting frames, so it
     * keeps the last thrust direction while idle.
     */
    float engineAngle;

    /**
     * Body heading in degrees, derived from velocity with 90 subtracted.
     */
    private float _angle;
    /**
     * Last valid heading, reused when velocity is too small to give a direction.
     */
    private float _prevAngle;

    private Context _context;
    private ModelLit4 _drawable;
    private ModelLit4 _engineDrawable;
    private Sprite _thrustSprite;
    private ArrayList<PlanetDef> _bodies;

    private float _thrust = 1;
    private float _maxAcceleration = 1.8f;
    private ProjectileSpriteParticleSystem exhaust;
    private final float[] mMVPMatrix = new float[16];

    /**
     * Model-view matrix, refilled for each model in draw.
     */
    float[] MVMatrix = new float[16];

    //externally defined thrust (e.g user input)
    private float _externalThrustX;
    private float _externalThrustY;

    /**
     * This frame's thrust, written into frame records and restored by ReplayFrame.
     */
    float thrustX,thrustY,thrustMag;
    private ProjectileCollisionListener _onCollision;
    private final float[] thrustColour = new float[] {1f, 0.4f, 0.2f, 1.0f };
    private final float[] _smokeColour = new float[] {0.9f, 0.9f, 0.9f, 1.0f };
    private float[] _glowColour = new float[] {0, 0.33f, 1.0f, 1.0f };
    private int _owner;
    private float age;
    private float _lifeSpan;
    /**
     * Serves as the damage reported by getDamage and as the hit points that defend reduces.
     */
    private float _damage;
    /**
     * Model scale, for example size 0.5 and inertia 2 give 0.25.
     */
    private float _droneDownscale;
    private float[] _colour;
    private WeaponExpiredListener expiredHandler;
    private float[] color_engine = {0.8f,0.8f, 0.8f, 1.0f};
    private boolean blnLightVisible=false;
    /**
     * Handle of the looping engine sound, null while it is not playing.
     */
    Integer _engineLoopSound = null;
    private SoundProvider _soundProvider;

    /**
     * Last frame record returned, so identical frames are not recorded twice.
     */
    private String prevFrame;

    public Drone(int id, int owner, Vector3D position, Vector3D velocity, ArrayList<PlanetDef> bodies, ArrayList<PowerUp> powerUps, ArrayList<Mine> mines, ArrayList<Target> targets, AsteroidField roids, float damage, float lifeSpan, ProjectileCollisionListener onCollision, WeaponExpiredListener expiredHandler, Float size, float inertia, Context context, ModelLit4 model, ModelLit4 engineModel,Sprite thrustSprite, int glowSpriteDrawableId, float[] glowColor, float[] colour, SoundProvider soundProvider)
    {
        super(id, position, velocity, bodies, powerUps, mines, targets, roids, onCollision, size);
        OptionsDef options = Provider.getOptions(context);
        _owner = owner;
        age = 0f;
        _damage = damage;
        _lifeSpan = lifeSpan;
        this.expiredHandler = expiredHandler;
        _onCollision = onCollision;
        _context = context;
        _bodies = bodies;
        _drawable = model;
        _colour = colour;
        _glowColour = glowColor;
        _droneDownscale = size / inertia;
        thrustPos = new Vector3D();
        thrusterPos = new Vector3D();
        _soundProvider = soundProvider;
        // Glow and body colour are applied only when given, while the engine colour is always set.
        if (_glowColour!=null)
            _drawable.setGlowColor(_glowColour);

        if (colour!=null)
        _drawable.setColor(colour[0], colour[1], colour[2], colour[3]);

        _engineDrawable = engineModel;
        _thrustSprite = thrustSprite;
        _engineDrawable.setColor(color_engine[0], color_engine[1], color_engine[2], color_engine[3]);

        // Particle count scales with the options' sprite multiplier while the 0.14 argument is
        // divided by it, so a multiplier of 2 gives 12 and 0.07; the emitter sits at thrusterPos.
        exhaust = new ProjectileSpriteParticleSystem((int) (6 * options.getParticleSpriteMultiplier()), new int[]{glowSpriteDrawableId}, thrusterPos, bodies,  roids, 0.14f / options.getParticleSpriteMultiplier(), new Vector3D(), 0.0f, null, 0.05f, 0.05f, true, 0.2f, thrustColour, onCollision);
        // Stays off until the first thrusting frame in Update.
        exhaust.setEnabled(false);
        exhaust.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.4f, 3f, 0.3f);
        exhaust.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR_WITH_FADE_IN, 1f, 0.65f, 0);
        // The colour ramp gets the RGB parts of thrustColour and _smokeColour; an exception is
        // printed and construction carries on.
        try {
            exhaust.setColourFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1f, new float[]{thrustColour[0], thrustColour[1], thrustColour[2]}, new float[]{_smokeColour[0], _smokeColour[1], _smokeColour[2]});
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        exhaust.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 0.3f, true, true, true);
        exhaust.setGravityEnabled(false);
        setRecordable(true);
    }

    /**
     * Used only when Update receives a null target; the values are added to acceleration unscaled.
     */
    public void setThrust(float x, float y)
    {
        _externalThrustX = x;
        _externalThrustY = y;
    }

    public float getThrust() {

        return _thrust * _maxAcceleration;
    }

    public float getRadius()
    {
        return radius;

    }

    public Vector3D getNextVelocity()
    {
        if (nextFrame!=null && nextFrame.velocity!=null)
            return nextFrame.velocity;
        return velocity;
    }

    public void Update(ArrayList<Ship> ships, double elapsed, Game game, PointF target)
    {
        // Acceleration is cleared each frame, so only this frame's thrust feeds super.Update.
        acceleration.x = 0;
        acceleration.y = 0;
        acceleration.z = 0;
        if (age< _lifeSpan) {
            // During replay thrust is not recomputed, and thrustX and thrustY keep the values set
            // by ReplayFrame.
            if (!blnReplay) {
                thrustX=0;thrustY=0;
                if (target!=null)
                {
                    // The vector runs from the target to the drone and is scaled to _thrust times
                    // _maxAcceleration: a drone at (3,4) with target (0,0) gives magnitude 5 and
                    // thrust (1.08, 1.44).
                    thrustX = position.x - target.x;
                    thrustY = position.y - target.y;

                    thrustMag = (float) Math.sqrt(thrustX * thrustX + thrustY * thrustY);
                    thrustX = (_thrust * _maxAcceleration) * thrustX / thrustMag;
                    thrustY = (_thrust * _maxAcceleration) * thrustY / thrustMag;
                    acceleration.x += thrustX;
                    acceleration.y += thrustY;
                }
                else if (Math.abs(_externalThrustX)>0 || Math.abs(_externalThrustY)>0)
                {
                    thrustX = _externalThrustX;
                    thrustY = _externalThrustY;
                    acceleration.x += thrustX;
                    acceleration.y += thrustY;
                }
            }

            // No thrust: the light, exhaust and engine loop are switched off.
            if (thrustX == 0 && thrustY == 0) {
                if (_showThruster)
                    game.theLighting.removeLight(this);
                blnLightVisible = false;
                _showThruster=false;
                exhaust.setEnabled(false);
                if (_engineLoopSound!=null) {
                    _soundProvider.stopSound(_engineLoopSound);
                    _engineLoopSound=null;
                }
            }
            else
            {
                // Thrust along +x gives atan2 = 0, so engineAngle = -π/2.
                engineAngle = (float) ((float) Math.atan2(thrustY, thrustX) - Math.PI / 2);
                // With engineAngle = -π/2, sin is -1 and cos is 0, so the thruster lands at (x -
                // radius, y), behind a +x thrust.
                thrusterPos.change((float) (position.x + radius * Math.sin(engineAngle)), (float) (position.y - radius * Math.cos(engineAngle)), position.z);

                // The light is added only on the frame thrust begins.
                if (!_showThruster) {
                    game.theLighting.addPointLight(this, thrusterPos, thrustColour, thrustColour, thrustColour, getLightAttenuation());
                    blnLightVisible = true;
                }
                _showThruster = true;
                // The loop and the start cue begin once per thrust burst, because the handle is
                // non-null until thrust stops.
                if (_engineLoopSound==null) {
                    _engineLoopSound =_soundProvider.playLoopedSound(R.raw.drone_engine_loop);
                    _soundProvider.playSound(R.raw.drone_interact_start);
                }

            }
            // Runs after thrust is placed in acceleration so that Projectile integrates it.
            super.Update(ships, elapsed);
            if (_showThruster) {
                // Exhaust particles leave at the drone's velocity minus the thrust, divided by
                // 1.5, so they trail opposite the push.
                exhaust.changeVelocity((velocity.x - thrustX * _thrust) / 1.5f, (velocity.y - thrustY * _thrust) / 1.5f, 0);
                exhaust.setEnabled(true);
            }
            if (!blnReplay) {
                // atan2 of a near-zero vector gives no meaningful heading, so the previous one is
                // kept.
                if (Math.abs(velocity.y) < 0.001f && Math.abs(velocity.x) < 0.001f)
                    _angle = _prevAngle;
                else {
                    // Velocity (0,1) gives 90 - 90 = 0 degrees; velocity (1,0) gives -90.
                    _angle = (float) (Math.atan2(velocity.y, velocity.x) * 180 / Math.PI) - 90;
                    _prevAngle = _angle;
                }
            }
            exhaust.update(game.bodies, elapsed, null);
            // Same direction as thrusterPos, pushed out by half the flame sprite's height so the
            // sprite sits beyond the hull.
            thrustPos.change((float) (position.x + (radius + _thrustSprite.getHeight() / 2.0f) * Math.sin(engineAngle)), (float) (position.y - (radius + _thrustSprite.getHeight() / 2.0f) * Math.cos(engineAngle)), position.z);

            age+= elapsed;
        }
        else
        {
            // Once age reaches the lifespan, every later Update calls onExpired.
            if (this.expiredHandler!=null)
                expiredHandler.onExpired(this);
        }
    }

    /**
     * Lets callers silence the engine loop outside Update, and clears the handle so Update can
     * restart it.
     */
    public void stopSound()
    {
        if (this._engineLoopSound!=null) {
            _soundProvider.stopSound(this._engineLoopSound);
            this._engineLoopSound=null;
        }
    }

    public void draw(float[] mProjection, float[] mView, Game game)
    {
        // Nothing is drawn once the lifespan is spent.
        if (age< _lifeSpan) {
            Matrix.setIdentityM(mTranslationMatrix, 0);
            Matrix.translateM(mTranslationMatrix, 0, position.x, position.y, 0);
            // engineAngle is in radians, so it is converted here. _angle, used for the body below,
            // is already in degrees and is used as is.
            Matrix.rotateM(mTranslationMatrix, 0, (float) Math.toDegrees(engineAngle), 0f, 0f, 1f);
            Matrix.scaleM(mTranslationMatrix, 0, _droneDownscale, _droneDownscale, _droneDownscale);
            Matrix.multiplyMM(mMVPMatrix, 0, mProjection, 0, mTranslationMatrix, 0);
            Matrix.multiplyMM(MVMatrix, 0, mView, 0, mTranslationMatrix, 0);
            _engineDrawable.setGlowColor(_glowColour);
            _engineDrawable.startDraw(game.theLighting);
            _engineDrawable.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);
            _engineDrawable.endDraw();

            // The shared matrix is rebuilt for the body, which rotates by the velocity heading
            // instead of the thrust.
            Matrix.setIdentityM(mTranslationMatrix, 0);
            Matrix.translateM(mTranslationMatrix, 0, position.x, position.y, 0);
            Matrix.rotateM(mTranslationMatrix, 0, _angle, 0f, 0f, 1f);
            Matrix.scaleM(mTranslationMatrix, 0, _droneDownscale, _droneDownscale, _droneDownscale);
            Matrix.multiplyMM(mMVPMatrix, 0, mProjection, 0, mTranslationMatrix, 0);
            Matrix.multiplyMM(MVMatrix, 0, mView, 0, mTranslationMatrix, 0);

            _drawable.startDraw(game.theLighting);
            _drawable.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);
            _drawable.endDraw();


            // The flame sprite is shown only while thrusting.
            if (_showThruster) {
                _thrustSprite.setPosition(thrustPos.x, thrustPos.y, thrustPos.z);
                _thrustSprite.setRotation((float) Math.toDegrees(engineAngle), 0f, 0f, 1f);
                _thrustSprite.draw(mProjection);
            }

            exhaust.draw(mProjection, mView);
        }

    }


    public float getDamage()
    {
        return _damage;
    }

    /**
     * Damage 5, lifespan 10 and downscale 0.25 give "dr:5.0~10.0~0.25~" followed by the Projectile
     * record.
     */
    @Override
    public String getConstructorRecord() {
        return "dr:" + _damage + SD + _lifeSpan + SD + _droneDownscale + SD + super.getConstructorRecord();
    }

    @Override
    public void appendConstructorRecord(StringBuilder str) {
        str.append("dr:"); str.append( _damage); str.append(SD); str.append( _lifeSpan);
        str.append( SD); str.append( _droneDownscale);str.append( SD); super.appendConstructorRecord(str);
    }

    @Override
    public void fromConstructorRecord(String constructorStr) {

        String[] items =constructorStr.split(SD);
        _damage=Float.parseFloat(items[0]);
        _lifeSpan=Float.parseFloat(items[1]);
        _droneDownscale=Float.parseFloat(items[2]);
        super.fromConstructorRecord(items[3]);
    }

    @Override
    public String getLastFrameRecord() {

        // Returns null when this frame is already recorded or matches the previous record.
        if (!blnLastFrameRecorded) {

            String out =  String.valueOf(thrustX) + SD + String.valueOf(thrustY) + SD + String.valueOf(_angle) + SD +
                    String.valueOf(_colour[0]) + SD + String.valueOf(_colour[1]) + SD + String.valueOf(_colour[2]) + SD + String.valueOf(_colour[3]) + SD +
                    String.valueOf(_glowColour[0]) + SD + String.valueOf(_glowColour[1]) + SD + String.valueOf(_glowColour[2]) + SD + String.valueOf(_glowColour[3]) + SD
                    + super.getLastFrameRecord();

            if (!out.equals(prevFrame)) {
                prevFrame=out;
                return out;
            }
        }
        return null;

    }

    @Override
    public void ReplayFrame(String data, long elapsed) {
        // A literal "null" string counts as no data.
        if (data!=null && !data.equals("null")) {
            String[] items = data.split(SD);

            thrustX = Float.parseFloat(items[0]);
            thrustY = Float.parseFloat(items[1]);
            _angle = Float.parseFloat(items[2]);

            // The arrays are created if null, so replay works without colours given at
            // construction.
            if (_colour ==null)
                _colour = new float[4];

            _colour[0] = Float.parseFloat(items[3]);
            _colour[1] = Float.parseFloat(items[4]);
            _colour[2] = Float.parseFloat(items[5]);
            _colour[3] = Float.parseFloat(items[6]);

            if (_glowColour ==null)
                _glowColour = new float[4];

            _glowColour[0] = Float.parseFloat(items[7]);
            _glowColour[1] = Float.parseFloat(items[8]);
            _glowColour[2] = Float.parseFloat(items[9]);
            _glowColour[3] = Float.parseFloat(items[10]);

            // Keeps _prevAngle in step so a later near-zero velocity keeps the replayed heading.
            _prevAngle = _angle;


            super.ReplayFrame(items[11], elapsed);

        }

    }


    @Override
    public float[] getColor()
    {
        return _colour;
    }

    @Override
    public Vector3D getLightPosition() {
            return thrusterPos;
        }

    @Override
    public boolean susceptableTo(DefenceType type) {
        // Only gattling defences can hurt the drone.
        return type==DefenceType.gattling;
    }

    @Override
    public float getRange(Ship ship)
    {

        // Straight-line distance from the ship to the drone.
        return ship.getPosition().minus(position).modulus();
    }

    /**
     * Returns the amount absorbed: with _damage 5 and an incoming 8, _damage is clamped to 0,
     * onExpired fires and 5 is returned.
     */
    @Override
    public float defend(float damage) {
        float prev = _damage;
        _damage-= damage;
        if (_damage<=0)
        {
            _damage=0;
            if (this.expiredHandler!=null)
                this.expiredHandler.onExpired(this);
        }
        return prev - _damage;
    }

    @Override
    public Vector3D getPosition() {
       return position;

    }

    @Override
    public float getLifeRemainingSecs() {
        return _lifeSpan - age;
    }

    @Override
    public float getLifespanSecs() {
        return _lifeSpan;
    }

    @Override
    public int getOwnerPlayerID() {
        return _owner;
    }

    @Override
    public float getLightAttenuation() {
        // Passed to addPointLight when the thruster light is created in Update.
        return 4f;
    }
    }
