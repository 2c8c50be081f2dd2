/*
 * Models a player-controlled ship: a Projectile that adds fuel-limited thrust, hull energy,
 * damping to a stop, cloaking, laser or shield defence against hostile weapons, and drawing of
 * hull, thruster, exhaust and effect sprites. Each frame, Update builds an acceleration from
 * damping and thrust, runs the defence, hands motion to the Projectile update, then derives the
 * ship's heading; passiveUpdate handles nebula visibility and cloak fades; draw and drawEffects
 * render. getLastFrameRecord writes a "~"-separated frame that ReplayFrame parses in the same
 * field order, and getStateJSON and restoreStateJSON save and restore full state. The end of
 * damping is signalled by a Handler message carrying the ship ID, or by a GameEventListener
 * callback.
 */
package fenvetix.postero.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.MyRenderer;
import fenvetix.postero.R;
import fenvetix.postero.provider.DefenceType;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IStateSavable;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.ShipDestroyedListener;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponType;

/**
 * Holds its own hull energy, fuel and defence state, while the weapon list, lighting, models and
 * sprites are shared objects passed in by the caller.
 */
public class Ship extends Projectile implements ILightSource, IStateSavable
{
  final static int COORDS_PER_VERTEX = 3;
  static float triangleCoords[] =
  {   // in counterclockwise order:
      0.0f,  0.12220085f, 0.0f,
     -0.10f, -0.061100423f, 0.0f,
      0.10f, -0.061100423f, 0.0f
  };

  /**
   * thrustX and thrustY hold the scaled thrust acceleration for the current frame, or the values
   * restored by ReplayFrame; both are zero whenever the engine is off, which the draw and sound
   * code tests for.
   */
  float thrustY, thrustX, thrustMag;
  /**
   * Angle in radians of the thrust direction minus π/2, used to place the thruster light, exhaust
   * emitter and thrust sprite.
   */
  float engineAngle;
  /**
   * Remaining burn time; Update lowers it by elapsed × 0.5 with flight dampening on and by elapsed
   * × 1 otherwise.
   */
  private float fuel;
  /**
   * Handle returned by playLoopedSound; null means no engine loop is playing, so Update starts one
   * on the next thrusting frame.
   */
  Integer _engineLoopSound = null;

  private float _mass = 1f;
  private float _alpha = 1f;
  /**
   * Hull energy; takeEnergy caps it at shipDef.startingEnergy and floors it at 0.
   */
  private float _energy;
  /**
   * Nine coordinates at three per vertex give 3 vertices, each with a stride of 3 × 4 = 12 bytes.
   */
  private final int vertexCount = triangleCoords.length / COORDS_PER_VERTEX;
  private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float
  private final float thrustColour[] = { 1.0f, 0.4f, 0.2f, 1.0f };
  private final float _smokeColour[] = {0.9f, 0.9f, 0.9f, 1.0f};
  private final float _glowColour[] = {0.0f, 0.33f, 1.0f, 1.0f};
  private final float activeShipColour[] = { 1.0f, 1.0f, 1.0f, 0.6f };
  float color[] = { 0.6f, 0.6f, 0.6f, 1.0f };
  float color_engine[] = { 0.8f, 0.8f, 0.8f, 1.0f };
  private float[] teamColour;
  private int _playerID;
  private ShipDef _shipDef;
  private ShipDestroyedListener _destroyedListener;
  private GameEventListener _gameEventListener;
  private boolean blnDestroyed;
  private boolean blnDampen;
  private final float CLOAK_PERIOD = 2.0f;
  /**
   * Starts true, so the ship is at rest, and Update skips thrust and motion until something clears
   * the flag or replay runs.
   */
  private boolean blnDampened = true;
  private boolean blnHitToRecord = false;
  private Handler dampenComplete;
  private float dampenElapsed;
  private float dampenPeriod;
  private boolean _replayDampen=false;
  private float _defenceRange;
  private float _defenceInterval;
  private float _lastDefenceElapsed;
  private float _defencePower;
  private float _defencePowerIndividual;
  private float _defenceAnimLife;
  /**
   * Laser range and power scale with shipDef.shields and the firing interval divides by it; the
   * shield range is added to the hit radius instead.
   */
  private final float DEFENCE_LASER_RANGE = 1.5f;
  private final float DEFENCE_LASER_INTERVAL = 0.25f;
  private final float DEFENCE_LASER_ANIM_LIFE = 0.15f;
  private final float DEFENCE_SHIELD_RANGE = 0.3f;
  private final float DEFENCE_SHIELD_ANIM_LIFE = 1.0f;
  private final float DEFENCE_SHIELD_ALPHA = 0.5f;
  /**
   * Largest heading change in degrees allowed per Update call, not per second.
   */
  private final float MAX_ANGLE_RATE = 20.0f;
  private float _dampenAngle;
  private DefenceType _defenceType;
  /**
   * Weapons in play, passed in by the caller; _toDefend holds those picked as laser targets, and
   * _expiredWeapons collects entries to drop after each pass.
   */
  private ArrayList<IWeapon> _activeWeapons;
  private ArrayList<IWeapon> _toDefend;
  private ArrayList<IWeapon> _expiredWeapons;
  /**
   * Live defence beams; _expiredLasers gathers finished beams, and _newLasers holds beams fired
   * since the last frame record, which getLastFrameRecord drains.
   */
  private ArrayList<DefenceLaser> _defenceLasers;
  private ArrayList<DefenceLaser> _expiredLasers;
  private ArrayList<DefenceLaser> _newLasers;
  /**
   * Opacity of the shield sphere drawn in drawEffects; 0 hides it.
   */
  private float _shieldAlpha = 0;
  private TempSphere _shield;
  /**
   * Seconds left on the hull-shield flash started by hitHullShields.
   */
  private float _hullShieldAnimLeft;
  private float _lastAlpha;
  private boolean _damperHacked = false;
  private boolean _sensorHacked = false;
  private float _splashRadiusBoostPercent = 0;
  private float _hullBoost = 0;
  private float _fuelBoost = 0;
  private boolean _showThruster;
  private ModelLit4 _drawable;
  private ModelLit4 _engineDrawable;
  private Sprite _thrustSprite;
  private Sprite hullShield;
  private ProjectileSpriteParticleSystem exhaust;
  private Sprite damper;
  private SoundProvider _soundProvider;
  /**
   * Row-major pixels of the emission nebula; passiveUpdate reads their alpha channel to lower
   * visibility.
   */
  private int _emissionNebPixels[];
  private int _emissionNebWidth;
  private int _emissionNebHeight;
  /**
   * Fraction of the level's maxX and maxY that the nebula image covers.
   */
  private float _boundsMargin;
  private float _visibility = 1f;
  private int _laserTextureHandle;
  private boolean _flightDampen;
  private boolean _flightDampeningOnly;
  private boolean _cloaked = false;
  private boolean blnLightVisible = false;
  private Lighting _theLighting;
  private float _shipAngle = 0;
  private float _prevShipAngle=0;
  private final float[] mMVPMatrix = new float[16];
  /**
   * Distance from a planet's surface inside which Update starts turning the ship toward that
   * planet.
   */
  private final float landingRadius = 0.6f;
  private float _thrust = 1f;

  /**
   * A non-zero override from setThrust takes precedence over the tap point as the thrust
   * direction.
   */
  private float _overrideThrustX=0, _overrideThrustY=0;

  /**
   * Alpha at the moment a cloak or uncloak began; the fade runs linearly from this value.
   */
  private float initAlpha=1;
  private float _cloakElapsed=0;
  private boolean _cloaking=false;
  private boolean _unCloaking=false;
  private boolean _activeShip;
  private Context _context;
  float[] MVMatrix = new float[16];
  private float[] pixelPos = new float[4];
  /**
   * Last shot point kept by saveShot; null when none is stored.
   */
  private PointF savedShot = null;
  private Vector3D thrusterPos, thrustPos;

  /**
   * SD separates fields in constructor and frame records; defenceDelimiter separates several laser
   * records inside one frame field.
   */
  private final String SD = "~";
  private final String defenceDelimiter = "££";


  /**
   * The caller's teamColour array is kept, not copied, and its alpha is set to 0.6 in place, so
   * the caller sees that change.
   */
  public Ship(int id, int playerID, ShipDef shipDef, ArrayList<PlanetDef> planets, ArrayList<IWeapon> otherWeapons, ArrayList<PowerUp> powerUps, ArrayList<Mine> mines, ArrayList<Target> targets, AsteroidField asteroidField, ProjectileCollisionListener powerupListener, ShipDestroyedListener destroyedListener, Lighting theLighting, float[] teamColour, ModelLit4 drawable, ModelLit4 engineDrawable, Sprite damper, Sprite thrustSprite, int exhaustTextureHandle, int laserTextureHandle, int shieldTextureHandle, Context context, SoundProvider soundProvider)
  {
    super(id, shipDef.position.clone(), shipDef.velocity.clone(), planets, powerUps, mines, targets, asteroidField, powerupListener, shipDef.hitRadius);
    OptionsDef options = Provider.getOptions(context);
    _context = context;
    _playerID = playerID;
    _theLighting = theLighting;
    _shipDef = shipDef;
    _energy = shipDef.startingEnergy;
    _destroyedListener = destroyedListener;

    thrusterPos = new Vector3D();
    thrustPos = new Vector3D();

    this.teamColour = teamColour;
    teamColour[3] = 0.6f;

    _shipAngle = shipDef.startingAngle;

    setRecordable(true);

    _drawable = drawable;
    _engineDrawable = engineDrawable;
    _thrustSprite = thrustSprite;

    _activeWeapons = otherWeapons;
    _toDefend = new ArrayList<IWeapon>();
    _expiredWeapons = new ArrayList<IWeapon>();

    _laserTextureHandle = laserTextureHandle;
    _flightDampen = options.flightDampen;
    _soundProvider = soundProvider;
    _lastAlpha = _alpha;

    // The model's current RGB becomes the base colour, and draw re-applies it each frame with the
    // ship's alpha.
    color[0] = _drawable.color[0];
    color[1] = _drawable.color[1];
    color[2] = _drawable.color[2];
    color_engine[0] = _engineDrawable.color[0];
    color_engine[1] = _engineDrawable.color[1];
    color_engine[2] = _engineDrawable.color[2];
    if (_drawable.getGlowColor() != null)
    {
      _glowColour[0] = _drawable.getGlowColor()[0];
      _glowColour[1] = _drawable.getGlowColor()[1];
      _glowColour[2] = _drawable.getGlowColor()[2];
    }

    _drawable.setColor(color[0], color[1], color[2], color[3]);
    _engineDrawable.setColor(color_engine[0], color_engine[1], color_engine[2], color_engine[3]);

    // The sprite is sized from getHitRadius, which is the plain hitRadius here because _hullBoost
    // is still 0; for hitRadius 0.1 the sprite is 0.1 × 1.3 × 2 = 0.26 wide.
    hullShield = new Sprite(position.clone(), new Vector3D(), getHitRadius() * 1.3f * 2, getHitRadius() * 1.3f * 2, 0f, shieldTextureHandle);
    hullShield.setColor(_glowColour[0], _glowColour[1], _glowColour[2]);

    int textures[] = new int[1];
    textures[0] = exhaustTextureHandle;
    // Particle count is 6 times the options multiplier cast to int, and the next size argument is
    // divided by it; a multiplier of 0.5 gives 3 particles and 0.14 / 0.5 = 0.28. The emitter is
    // given the thrusterPos object, which Update later moves in place with change().
    exhaust = new ProjectileSpriteParticleSystem((int)(6 * options.getParticleSpriteMultiplier()), textures, thrusterPos, planets, asteroidField, 0.14f / options.getParticleSpriteMultiplier(), new Vector3D(), 0f, null, 0.05f, 0.05f, true, 0.2f, thrustColour, powerupListener);
    // Exhaust stays off until Update detects thrust.
    exhaust.setEnabled(false);
    exhaust.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1f, 0.4f, 3f, 0.3f);
    exhaust.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR_WITH_FADE_IN, 1f, 0.65f, 0f);
    // A failure to set the colour function is printed and construction carries on.
    try {
      exhaust.setColourFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1f, new float[] { thrustColour[0], thrustColour[1], thrustColour[2] }, new float[] { _smokeColour[0], _smokeColour[1], _smokeColour[2] });
    } catch (Exception e) {
      e.printStackTrace();
    }
    exhaust.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 0.3f, true, true, true);
    exhaust.setGravityEnabled(false);
    this.damper = damper;
  }

  /**
   * Until this is called, passiveUpdate leaves visibility unchanged.
   */
  public void setEmissionNebPixels(int emissionNebPixels[], int emissionNebWidth, int emissionNebHeight, float boundsMargin)
  {
    _emissionNebPixels = emissionNebPixels;
    _emissionNebWidth = emissionNebWidth;
    _emissionNebHeight = emissionNebHeight;
    _boundsMargin = boundsMargin;
  }

  private int getMidgroundPixel(int x, int y)
  {
    // Row-major index: pixel (x, y) sits at x + y × width.
    return _emissionNebPixels[x +(y * _emissionNebWidth)];
  }

  public void setVisibility(float visibility)
  {
    _visibility = visibility;
  }

  public float getVisibility()
  {
    return _visibility;
  }

  /**
   * Includes any fuel boost, so the gauge can read above the ship's base burn time.
   */
  public float getMaxBurnTime()
  {
    return _shipDef.maxBurnTime + _fuelBoost;
  }

  public boolean isActiveShip()
  {
    return _activeShip;
  }

  /**
   * Laser: range = shields × 1.5, interval = 0.25 / shields, total power = damage × shields, and
   * each shot gets a sixth of it; with shields 2 that is range 3 and interval 0.125. Shield: range
   * = hit radius + 0.3, and the sphere is created once and shown with zero alpha. A positive power
   * argument replaces the computed pool, and each laser shot is clamped to it. For example, a
   * computed shot of 5 with power 3 gives a shot of 3. The shield case leaves _defenceInterval at
   * its earlier value.
   */
  public void enableDefence(DefenceType defence, float power)
  {
    _defenceType = defence;
    switch (defence)
    {
      case laser:
        if (_defenceLasers == null)
          _defenceLasers = new ArrayList<DefenceLaser>();
        if (_expiredLasers == null)
          _expiredLasers = new ArrayList<DefenceLaser>();
        _defenceRange = _shipDef.shields * DEFENCE_LASER_RANGE;
        _defenceInterval = DEFENCE_LASER_INTERVAL / _shipDef.shields;
        _defencePower = Inventory.getDamage(WeaponType.laserDefence) * _shipDef.shields;
        _defencePowerIndividual = _defencePower / 6f;
        _defenceAnimLife = DEFENCE_LASER_ANIM_LIFE;
        break;
      case shield:
        _defenceRange = getHitRadius() + DEFENCE_SHIELD_RANGE;
        _defencePower = Inventory.getDamage(WeaponType.shieldDefence) * _shipDef.shields;
        _defenceAnimLife = DEFENCE_SHIELD_ANIM_LIFE;
        if (_shield == null)
          _shield = new TempSphere((short)8, (short)8, (getHitRadius() + _defenceRange) * 2);
        _shield.setColor(_shipDef.effectsColour[0], _shipDef.effectsColour[1], _shipDef.effectsColour[2], 0);
        break;
    }
    _lastDefenceElapsed = _defenceInterval;       // for immediate defence
    if (power > 0)
    {
      _defencePower = power;
      if (defence == DefenceType.laser && _defencePowerIndividual > _defencePower)
        _defencePowerIndividual = _defencePower;
    }
    Log.d("enableDefence", "called. range:" + String.valueOf(_defenceRange) + "  interval:" + String.valueOf(_defenceInterval) + "  power:" + String.valueOf(_defencePower) + "  animLife:" + String.valueOf(_defenceAnimLife));
  }

  public float getHitRadius()
  {
    // While hull boost is active the hit radius grows by 35%; for example, 0.1 becomes 0.135.
    if (_hullBoost > 0)
      return _shipDef.hitRadius * 1.35f;
    else
      return _shipDef.hitRadius;
  }

  public float getMass()
  {
    return _mass;
  }

  public float[] getTeamColor()
  {
    return teamColour;
  }

  public int getPlayerID()
  {
    return _playerID;
  }

  public float[] getColour()
  {
    return color;
  }

  public float getAlpha()
  {
    return _alpha;
  }

  /**
   * Actual acceleration magnitude: the thrust fraction times the ship's maximum acceleration.
   */
  public float getThrust()
  {
    return _thrust * _shipDef.maxAcceleration;
  }

  /**
   * Full dampen, which also notifies the dampen handler when the ship is already at rest.
   */
  public void Dampen()
  {
    Dampen(false);
  }

  /**
   * Starts a dampen only if none is running and either the ship is moving or no handler is set; it
   * resets the timer, takes its period from the ship definition and removes the thruster light. If
   * the ship is already at rest with a handler, a full dampen sends the completion message at
   * once, and a flight-only dampen does nothing.
   */
  private void Dampen(boolean flightDampeningOnly)
  {
    Log.d("Dampen", "Dampen called");
    if (!flightDampeningOnly)
      _flightDampeningOnly = false;
    if (!blnDampen && (!blnDampened || dampenComplete == null))
    {
      Log.d("Dampen", "Dampen started");
      dampenElapsed = 0;
      blnDampen = true;
      dampenPeriod = _shipDef.dampen;
      if (blnLightVisible)
      {
        _theLighting.removeLight(this);
        blnLightVisible = false;
      }
    }
    else if (!blnDampen && blnDampened && dampenComplete != null)
    {
      if (!flightDampeningOnly)
        dampenComplete.sendEmptyMessage(getID());
    }
  }

  /**
   * Setting true while a dampen runs ends it right away: velocity is zeroed, the superclass
   * velocity is killed, and the handler gets the ship ID.
   */
  public void setDampened(boolean dampened)
  {
    blnDampened = dampened;
    if (blnDampened && blnDampen && dampenComplete != null)
    {
      dampenElapsed = 0;
      velocity.multiply(0);
      super.killVelocity();
      dampenComplete.sendEmptyMessage(getID());
    }
  }

  public boolean getDampened()
  {
    return blnDampened;
  }

  public float[] getPrimaryColor()
  {
    return color;
  }

  public Vector3D getPosition()
  {
    return position;
  }

  /**
   * Reported fuel includes the boost, while resetFuel restores only the base fuel.
   */
  public float getFuel()
  {
    return fuel + _fuelBoost;
  }

  public void setFuel(float fuel)
  {
    this.fuel = fuel;
  }

  public void resetFuel()
  {
    fuel = _shipDef.maxBurnTime;
  }

  /**
   * Completion is sent as an empty message whose what field is this ship's ID.
   */
  public void setDampenHandler(Handler dampenComplete)
  {
    this.dampenComplete = dampenComplete;
  }

  /**
   * Turns the hull-shield sprite toward the impact point, using atan2 in degrees, and runs the
   * flash for nrg × 2 seconds; nrg 0.25 gives 0.5 s at full opacity. The hit is also marked for
   * the next frame record.
   */
  public void hitHullShields(float nrg, Vector3D hitPos)
  {
    float angle = (float)Math.toDegrees(Math.atan2(hitPos.y - position.y, hitPos.x - position.x));
    hullShield.setRotation(angle, 0, 0, 1);
    _hullShieldAnimLeft = nrg*2;
    blnHitToRecord = true;
  }

  /**
   * Must be set before a flight-only dampen can finish, because Update calls
   * onFlightDampenComplete without a null check in that case.
   */
  public void setGameEventListener(GameEventListener listener)
  {
    _gameEventListener = listener;
  }

  public Vector3D getNextVelocity()
  {
    // During replay, returns the velocity of the loaded next frame when one exists.
    if (nextFrame != null && nextFrame.velocity != null)
      return nextFrame.velocity;
    else
      return velocity;
  }

  /**
   * Boosts add up, and the shield opacity follows the total, capped at 1.
   */
  public void setHullBoost(float nrg)
  {
    _hullBoost += nrg;
    _shieldAlpha = Math.min(_hullBoost, 1f);
  }

  public void resetHullBoost()
  {
    _hullBoost = 0;
    _shieldAlpha = 0;
  }

  public void setFuelBoost(float fuel)
  {
    _fuelBoost = fuel;
  }

  public void setSplashRadiusBoostPercent(float percent)
  {
    _splashRadiusBoostPercent = percent;
  }

  public float getSplashRadiusBoostPercent()
  {
    return _splashRadiusBoostPercent;
  }

  public void setDamperHacked()
  {
    _damperHacked = true;
  }

  public boolean getDamperHacked()
  {
    return _damperHacked;
  }

  public void setSensorHacked(boolean hack)
  {
    _sensorHacked = hack;
  }

  public boolean getSensorHacked()
  {
    return _sensorHacked;
  }

  /**
   * The z component is ignored; passing zeros for x and y hands control back to the tap point.
   */
  public void setThrust(float x, float y, float z)
  {
    _overrideThrustX = x;
    _overrideThrustY = y;
  }

  /**
   * Hull boost absorbs damage first, and the method returns how much energy plus boost was
   * actually lost. Example: energy 10, boost 3, hit 5 leaves boost 0 and energy 8, and returns 13
   * − 8 − 0 = 5. A negative amount heals the hull, skips the boost and is capped at
   * startingEnergy, so the return is negative. Destruction is triggered only with a listener set
   * and happens once, because later calls skip the block.
   */
  public float takeEnergy(float energy, Object source)
  {
    float previousEnergy = _energy + _hullBoost;
    float energyRemaining = 0;
    if (!blnDestroyed)
    {
      // hull boost absorbs damage first
      if (_hullBoost > 0 && energy > 0)
      {
        if (_hullBoost > energy)
        {
          _hullBoost -= energy;
          energy = 0;
        }
        else
        {
          energy -= _hullBoost;
          _hullBoost = 0;
        }
      }
      _energy -= energy;
      energyRemaining = _energy;
      if (energyRemaining <= 0 && _destroyedListener != null)
      {
        blnDampened = true;
        if (blnLightVisible)
        {
          _theLighting.removeLight(this);
          blnLightVisible = false;
        }
        blnDestroyed = true;
        _destroyedListener.onDestroyed(this, source);
      }
      if (_energy > _shipDef.startingEnergy)
        _energy = _shipDef.startingEnergy;
    }
    if (_energy < 0)
      _energy = 0;
    return previousEnergy - _energy - _hullBoost;
  }

  public float getEnergy()
  {
    return _energy + _hullBoost;
  }

  public void useIfSpecialWeapon(WeaponType attackType)
  {
    _shipDef.useIfSpecialWeapon(attackType);
  }

  public void Update(ArrayList<PlanetDef> planetDefs, ArrayList<Ship> ships, Level level, PointF tapPoint, double elapsed)
  {
    // Acceleration is rebuilt from zero on each call by the dampen and thrust steps below.
    acceleration.x = 0;
    acceleration.y = 0;
    acceleration.z = 0;
    // The flash opacity is the remaining time over 0.5 s, capped at 1; 0.25 s left gives 0.5. The
    // sprite follows the ship while it is shown.
    if (_hullShieldAnimLeft > 0)
    {
      float alpha = _hullShieldAnimLeft / 0.5f;
      if (alpha > 1)
        alpha = 1;
      hullShield.setAlpha(alpha);
      hullShield.setPosition(position.x, position.y, position.z);
      _hullShieldAnimLeft -= elapsed;
    }
    // This resets the shield opacity from the hull boost each frame; the shield-defence branch
    // below may then replace it.
    if (_hullBoost > 0)
      _shieldAlpha = Math.min(_hullBoost, 1f);
    else
      _shieldAlpha = 0;

    // A ship already at rest cannot be in the middle of a dampen.
    if (blnDampened)
      blnDampen = false;

    if (blnDampen && !blnDampened)
    {
      // The local copy shadows the field, so a hacked damper triples only this frame's period (2 s
      // becomes 6 s) and leaves the stored value unchanged.
      float dampenPeriod = this.dampenPeriod;
      if (_damperHacked)
        dampenPeriod = dampenPeriod * 3;
      dampenElapsed += elapsed;
      // When the period is over, velocity is zeroed and either the handler is notified or, for a
      // flight-only dampen, the game listener.
      if (dampenElapsed >= dampenPeriod)
      {
        blnDampen = false;
        dampenElapsed = 0;
        velocity.multiply(0);
        super.killVelocity();
        blnDampened = true;
        if (dampenComplete != null && !_flightDampeningOnly)
          dampenComplete.sendEmptyMessage(getID());
        else if (_flightDampeningOnly)
          _gameEventListener.onFlightDampenComplete();
        _flightDampeningOnly = false;
      }
      else
      {
        // decelerate so the remaining velocity reaches zero at the end of the dampen period
        float dampenRatio = (float) (elapsed / (dampenPeriod - dampenElapsed));
        // Example with a 2 s period and 0.5 s frames: after the first frame the ratio is 0.5 / 1.5
        // ≈ 0.33. On the frame that reaches 1.5 s the ratio is 0.5 / 0.5 = 1, and the acceleration
        // removes all velocity in that frame. The clamp stops a long frame from reversing the
        // motion.
        if (dampenRatio > 1)
          dampenRatio = 1;
        acceleration.x = (float) (((velocity.x * (1 - dampenRatio)) - velocity.x) / elapsed);
        acceleration.y = (float) (((velocity.y * (1 - dampenRatio)) - velocity.y) / elapsed);
        // The damper sprite is turned along the deceleration, with 90° added for the sprite's
        // orientation.
        _dampenAngle = (float) Math.toDegrees(Math.atan2(acceleration.y, acceleration.x)) + 90f;
      }
    }
    // In replay no live deceleration exists, so the damper angle is worked out from the recorded
    // velocity instead.
    if (_replayDampen)
    {
      float xAccel = (float) (-velocity.x * velocity.x / elapsed);
      float yAccel = (float) (-velocity.y * velocity.y / elapsed);
      _dampenAngle = (float)Math.toDegrees(Math.atan2(yAccel, xAccel)) + 90f;
    }
    // Live only. Own weapons, weapons not susceptible to this defence and weapons already queued
    // are skipped. A laser defence queues weapons whose range from this ship is inside the defence
    // range plus the hit radius. A shield defence lets each Laser draw power from the pool; when
    // the pool empties, the shield and the defence are both removed.
    if (!blnReplay && _defenceType != null && _activeWeapons != null)
    {
      _lastDefenceElapsed += elapsed;
      for (IWeapon weapon : _activeWeapons)
      {
        if (weapon.getOwnerPlayerID() == _playerID || !weapon.susceptableTo(_defenceType) || _toDefend.contains(weapon))
          continue;
        if (_defenceType == DefenceType.laser)
        {
          float range = weapon.getRange(this);
          if (range < _defenceRange + getHitRadius())
          {
            _toDefend.add(weapon);
            Log.d("Ship.Update", "Added weapon to defend.");
          }
        }
        else if (_defenceType == DefenceType.shield)
        {
          if (weapon instanceof Laser)
          {
            float shieldDrawPower = ((Laser) weapon).defend(_defencePower, elapsed, getHitRadius()+_defenceRange, getPosition());
            if(shieldDrawPower <= 0)
            {
              _shieldAlpha = 0;
              continue;
            }
            else
            {
              _defencePower -= shieldDrawPower;
              if (_defencePower <= 0)
              {
                _shield = null;
                _defenceType = null;
                continue;
              }
              else
                _shieldAlpha = DEFENCE_SHIELD_ALPHA * _defencePower / (Inventory.getDamage(WeaponType.shieldDefence) * _shipDef.shields);                // adjust the visibility of the shield
            }
          }
        }
      }
    }
    // Weapons that have left play are dropped. Because a shot resets _lastDefenceElapsed to 0, at
    // most one queued weapon is fired on per call, and only once interval plus beam life has
    // passed. Each weapon fired on leaves the queue and can be queued again next frame if it is
    // still in range.
    int weaponsToDef = _toDefend.size();
    for (int i=0; i<weaponsToDef; i++)
    {
      IWeapon weapon = _toDefend.get(i);
      if (!_activeWeapons.contains(weapon))
        _expiredWeapons.add(weapon);
      else if (_defenceType == DefenceType.laser && _lastDefenceElapsed >= (_defenceInterval + _defenceAnimLife))
      {
        float energyRemaining = weapon.defend(_defencePowerIndividual);
        _defencePower -= energyRemaining;
        _lastDefenceElapsed = 0;
        _expiredWeapons.add(weapon);
        if (_newLasers == null)
          _newLasers = new ArrayList<DefenceLaser>();
        // The beam starts at a random point on the hull circle and runs to the weapon; it is also
        // queued in _newLasers so the next frame record includes it.
        float angle = (float) (Math.random()*(2*Math.PI));
        Vector3D origin = position.plus(new Vector3D((float)(getHitRadius() * Math.sin(angle)), (float)(getHitRadius() * Math.cos(angle)), 0));
        DefenceLaser laser = new DefenceLaser(origin, weapon.getPosition(), _defenceAnimLife, _shipDef.effectsColour, _laserTextureHandle);
        _defenceLasers.add(laser);
        _newLasers.add(laser);
        if (Math.random() > 0.5)
          _soundProvider.playSound(R.raw.laser_defence_1);
        else
          _soundProvider.playSound(R.raw.laser_defence_2);
        Log.d("Ship.Update", "Firing defence laser");
        // An empty pool switches the defence off.
        if (_defencePower <= 0)
          _defenceType = null;
      }
    }
    // Removal waits until after the loop so the indexed walk over _toDefend is not disturbed.
    while (_expiredWeapons.size() > 0)
      _toDefend.remove(_expiredWeapons.remove(0));

    if (_defenceLasers != null)
    {
      for(DefenceLaser laser : _defenceLasers)
      {
        // Beams whose Update returns false are finished, and they are removed after the loop so
        // the list is not changed while it is iterated.
        if (!laser.Update(elapsed))
          _expiredLasers.add(laser);
      }
    }
    if (_expiredLasers != null)
      for(DefenceLaser laser : _expiredLasers)
        _defenceLasers.remove(laser);

    // Motion runs while the ship is not at rest, or always in replay, where thrustX and thrustY
    // come from ReplayFrame.
    if (!blnDampened || blnReplay)
    {
      if (!blnReplay)
      {
        thrustX = 0;
        thrustY = 0;
        // Thrust needs fuel left over, and a non-zero override wins over the tap point.
        if ((tapPoint != null || Math.abs(_overrideThrustX) > 0 || Math.abs(_overrideThrustY) > 0) && fuel > 0)
        {
          if (Math.abs(_overrideThrustX) > 0 || Math.abs(_overrideThrustY) > 0)
          {
            thrustX = _overrideThrustX;
            thrustY = _overrideThrustY;
          }
          else
          {
            // The vector runs from the tap to the ship, so thrust pushes away from the tap. It is
            // scaled to length thrust × maxAcceleration. For a ship at (0,0) with a tap at (3,4),
            // the raw vector is (−3,−4) with length 5; with maxAcceleration 2 and thrust 1 the
            // result is (−1.2,−1.6).
            thrustX = position.x - tapPoint.x;
            thrustY = position.y - tapPoint.y;
          }
          thrustMag = (float) Math.sqrt((thrustX * thrustX) + (thrustY * thrustY));
          thrustX = (_thrust * _shipDef.maxAcceleration * thrustX) / thrustMag;
          thrustY = (_thrust * _shipDef.maxAcceleration * thrustY) / thrustMag;
          acceleration.x += thrustX;
          acceleration.y += thrustY;

          float fuelDecrement;
          // Flight dampening halves the rate at which fuel burns.
          if (_flightDampen)
            fuelDecrement = 0.5f;
          else
            fuelDecrement = 1.0f;
          // fuel boost is used up before the regular fuel
          if (_fuelBoost > 0)
          {
            // Example: boost 0.02, elapsed 0.05 and rate 1 take 0.03 from fuel, and the boost
            // drops to −0.03, which is clamped to 0.
            if (_fuelBoost < elapsed)
            {
              fuel -= fuelDecrement * (elapsed - _fuelBoost);
            }
            _fuelBoost -= fuelDecrement * elapsed;
            if (_fuelBoost < 0)
              _fuelBoost = 0;
          }
          else
            fuel -= fuelDecrement * elapsed;
        }
      }
      // With the engine off, the light, exhaust and loop sound stop, and flight dampening starts a
      // flight-only dampen if the ship is moving and no dampen is running.
      if (thrustX == 0 && thrustY == 0)
      {
        if (_showThruster)
          _theLighting.removeLight(this);
        blnLightVisible = false;
        _showThruster = false;
        exhaust.setEnabled(false);
        if (_flightDampen && !blnDampened && !blnDampen)
        {
          _flightDampeningOnly = true;
          this.Dampen(true);
        }
        if (_engineLoopSound != null)
        {
          _soundProvider.stopSound(_engineLoopSound);
          _engineLoopSound = null;
        }
      }
      else
      {
        // Example: thrust along +x gives atan2 = 0 and an angle of −π/2. The thruster then sits at
        // (x − hitRadius, y), behind the ship relative to the thrust.
        engineAngle = (float) ((float) Math.atan2(thrustY, thrustX) - (Math.PI / 2));
        if (Float.isNaN(engineAngle))
          engineAngle = 0;
        thrusterPos.change((float) (position.x + (_shipDef.hitRadius * Math.sin(engineAngle))), (float) (position.y - (_shipDef.hitRadius * Math.cos(engineAngle))), position.z);
        // The point light is added only on the frame the thruster switches on.
        if (!_showThruster)
        {
          _theLighting.addPointLight(this, thrusterPos, thrustColour, thrustColour, thrustColour, getLightAttenuation());
          blnLightVisible = true;
        }
        _showThruster = true;
        // Thrusting cancels a flight-only dampen that is in progress.
        if (_flightDampen && _flightDampeningOnly && blnDampen)
        {
          blnDampen = false;
          _flightDampeningOnly = true;
        }
        if (_engineLoopSound == null)
          _engineLoopSound = _soundProvider.playLoopedSound(R.raw.thrust_loop);
      }
      // Motion is handed to the Projectile update with the acceleration built above.
      super.Update(ships, elapsed);
      if (_showThruster)
      {
        // Exhaust moves at (velocity − thrust × thrust fraction) / 1.5, so particles stream out
        // behind the thrust.
        exhaust.changeVelocity((velocity.x-(thrustX * _thrust))/1.5f, (velocity.y-(thrustY * _thrust))/1.5f, 0);
        exhaust.setEnabled(true);
      }
      if (!blnReplay)
      {
          // While damping at a near-zero speed, the previous heading is kept because atan2 of a
          // tiny velocity gives an unstable direction.
          if (blnDampen && Math.abs(velocity.y) < 0.05f && Math.abs(velocity.x) < 0.05f)
            _shipAngle = _prevShipAngle;
          else
          {
            _shipAngle = (float) (Math.atan2(velocity.y, velocity.x) * 180 / Math.PI);
            _shipAngle -= 90;
            _prevShipAngle = _shipAngle;
          }

        // turn the ship towards the closest planet when it gets close enough to land
        closestPlanetDist -= _shipDef.hitRadius;
        // The blend weight is (0.6 − d) / 0.6; at d = 0.3 the heading lies halfway between the
        // velocity heading and the planet-facing angle, and near the surface it faces the planet
        // almost fully.
        if (closestPlanetDist < landingRadius && closestPlanetDist > 0)
        {
          float targetAngle = (float) (Math.atan2(-closestPlanet.y, -closestPlanet.x) * 180 / Math.PI);
          targetAngle -= 90;
          _shipAngle = (_shipAngle * (1 - ((landingRadius - closestPlanetDist) * (1 / landingRadius)))) + (targetAngle * ((landingRadius - closestPlanetDist) * (1 / landingRadius)));
        }
        // At this point _prevShipAngle equals the heading before the landing blend, so this clamp
        // limits how far the blend can turn the ship in one call; for example, 10° to 45° becomes
        // 30°.
        if (Math.abs(_shipAngle-_prevShipAngle) > MAX_ANGLE_RATE)
        {
          _shipAngle = _prevShipAngle + (Math.signum(_shipAngle - _prevShipAngle) * MAX_ANGLE_RATE);
        }
        if(Float.isNaN(_shipAngle))
            _shipAngle = 0;
      }
      // Running out of fuel starts a full dampen only when the ship definition asks for it and a
      // game listener is present.
      if (fuel <= 0)
      {
        fuel = 0;
        if (_shipDef.blnDampenWhenOutOfFuel && !blnDampened && !blnDampen && _gameEventListener != null)
        {
          Dampen();
          _gameEventListener.onDampenStart();
          if (_gameEventListener != null && _shipDef != null)
              _gameEventListener.onFuelUsedUp(_shipDef.playerShipName);
        }
      }
    }
    else
    {
      // At rest and not replaying: the thruster, its light and the exhaust are switched off.
      thrustX = 0;
      thrustY = 0;
      if (_showThruster)
      {
        _theLighting.removeLight(this);
        blnLightVisible = false;
      }
      _showThruster = false;
      exhaust.setEnabled(false);
    }
    // The exhaust keeps updating so particles already emitted finish their lives. The thrust
    // sprite is placed beyond the hull by half its height along the engine angle.
    exhaust.update(planetDefs, elapsed, null);
    damper.setRotation(_dampenAngle, 0, 0, 1);
    damper.setPosition(position.x, position.y, position.z);
    thrustPos.change((float) (position.x + ((_shipDef.hitRadius + (_thrustSprite.getHeight()/2)) * Math.sin(engineAngle))), (float) (position.y - ((_shipDef.hitRadius + (_thrustSprite.getHeight()/2)) * Math.cos(engineAngle))), position.z);
  }

  /**
   * Maps the ship position onto the nebula image, which covers ±maxX·margin by ±maxY·margin.
   * Example: width 100, maxX 10, margin 1 and x = 0 give column 50. The row is flipped because
   * image rows run top-down. Outside the covered area visibility is 0, and a fully opaque pixel
   * (alpha 255) also gives 0.
   */
  public void passiveUpdate(double elapsed, Level level)
  {
    // visibility is reduced by the opacity of the emission nebula under the ship
    if (_emissionNebPixels != null)
    {
      if (Math.abs(position.x) >= level.maxX * _boundsMargin || Math.abs(position.y) >= level.maxY * _boundsMargin)
        _visibility = 0f;
      else
      {
        int x = (int) ((_emissionNebWidth * (position.x + level.maxX*_boundsMargin)) / (level.maxX * 2 * _boundsMargin));
        int y = _emissionNebHeight - ((int) ((_emissionNebHeight * (position.y + level.maxY*_boundsMargin)) / (level.maxY * 2 * _boundsMargin)));
        if (x > _emissionNebWidth)
          x = _emissionNebWidth;
        if (y > _emissionNebHeight)
          y = _emissionNebHeight;
        int arrayPos = (x) + (y * _emissionNebWidth);
        if (arrayPos < _emissionNebPixels.length)
          _visibility = 1f - (Color.alpha(getMidgroundPixel(x, y)) / 255f);
      }
    }

    // Alpha falls linearly from initAlpha over CLOAK_PERIOD; from 1, after 1 s it is 0.5. The
    // elapsed time grows after the check, so completion happens on the first call after 2 s have
    // passed.
    if (_cloaking)
    {
      _alpha = initAlpha - ((initAlpha * _cloakElapsed) / CLOAK_PERIOD);
      if (_alpha < 0)
        _alpha = 0;
      if (_cloakElapsed >= CLOAK_PERIOD)
      {
        _cloaking = false;
        _cloaked = true;
        _alpha = 0;
        if (_activeShip && _gameEventListener != null)
          _gameEventListener.onActiveShipStatusChanged();
      }
      _cloakElapsed += elapsed;
    }
    // Alpha rises linearly from initAlpha to 1 over the same period.
    if (_unCloaking)
    {
      _alpha = initAlpha + (((1f - initAlpha) * _cloakElapsed) / CLOAK_PERIOD);
      if (_alpha > 1)
        _alpha = 1;
      if (_cloakElapsed >= CLOAK_PERIOD)
      {
        _unCloaking = false;
        _cloaked = false;
        _alpha = 1;
        if (_activeShip && _gameEventListener != null)
          _gameEventListener.onActiveShipStatusChanged();
      }
      _cloakElapsed += elapsed;
    }

    // Stops the engine loop when there is no thrust, no fuel or no hull energy.
    if ((thrustX == 0 && thrustY == 0) || fuel <= 0 || _energy <= 0)
    {
      if (_engineLoopSound != null)
        _soundProvider.stopSound(_engineLoopSound);
    }

  }

  /**
   * Clearing the handle lets Update start a new loop the next time the ship thrusts.
   */
  public void stopSound()
  {
    if (_engineLoopSound != null)
    {
      _soundProvider.stopSound(_engineLoopSound);
      _engineLoopSound = null;
    }
  }

  /**
   * Points the ship at the aim point, with the same +90° offset as the velocity heading. Example:
   * an aim straight to the right gives atan 0 + 180 = 180, then +90 = 270, which matches −90 from
   * the velocity rule.
   */
  public void updateAngleFromAim(PointF point)
  {
    if(point != null)
    {
      float y = point.y - position.y;
      float x = point.x - position.x;
      _shipAngle = (float) ((Math.atan(y / x) * 180 / Math.PI) + 180);
      if(Float.isNaN(_shipAngle))
        _shipAngle = 0;
      if (x < 0 && y < 0)
        _shipAngle += 180;
      else if (x < 0 && y > 0)
        _shipAngle -= 180;
      _shipAngle += 90;
    }
  }

  public ModelLit4 getShipModel()
  {
    return _drawable;
  }

  public ModelLit4 getShipRingModel()
  {
    return _engineDrawable;
  }

  /**
   * The fade starts from the current alpha, so cloaking part-way through an uncloak continues
   * smoothly.
   */
  public void cloak()
  {
    initAlpha = _alpha;
    _unCloaking = false;
    _cloakElapsed = 0;
    _cloaking = true;
  }

  public void unCloak()
  {
    initAlpha = _alpha;
    _cloaking = false;
    _cloakElapsed = 0;
    _unCloaking = true;

  }

  public boolean getCloaked()
  {
    return _cloaked;
  }

  public void overrideFuel(float fuelLevel)
  {
    fuel = fuelLevel;
  }

  public void overrideFlightDampen(boolean flightDampen)
  {
    _flightDampen = flightDampen;
  }

  /**
   * Setting both angles stops the rate clamp from limiting this jump.
   */
  public void setAngle(float angle)
  {
    _shipAngle = angle;
    _prevShipAngle = angle;
  }

  public void draw(float[] vpMatrix, float[] viewMatrix, Game game)
  {
    // Colours are refreshed with the cloak alpha each frame; a fully cloaked ship stops drawing
    // here.
    _drawable.setColor(color[0], color[1], color[2], _alpha);
    _engineDrawable.setColor(color_engine[0], color_engine[1], color_engine[2], _alpha);
    _glowColour[3] = _alpha;
    _lastAlpha = _alpha;
    if (_alpha <= 0)
      return;

    // The model matrix translates to the ship position and then rotates by the heading about z.
    Matrix.setIdentityM(mTranslationMatrix, 0);
    Matrix.translateM(mTranslationMatrix, 0, position.x, position.y, 0.0f);
    Matrix.rotateM(mTranslationMatrix, 0, _shipAngle, 0, 0, 1f);
    Matrix.multiplyMM(mMVPMatrix, 0, vpMatrix, 0, mTranslationMatrix, 0);
    Matrix.multiplyMM(MVMatrix, 0, viewMatrix, 0, mTranslationMatrix, 0);

    _drawable.setGlowColor(_glowColour);
    _drawable.startDraw(_theLighting);
    _drawable.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);
    _drawable.endDraw();
    // pixelPos receives the clip-space coordinates of the ship's centre, without division by w.
    Matrix.multiplyMV(pixelPos, 0, mMVPMatrix, 0, new float[] { position.x, position.y, 0f, 1f }, 0);
  }

  public float[] getPixelPos()
  {
    return pixelPos;
  }


  public void drawEffects(float[] vpMatrix, float[] viewMatrix, Game game)
  {
    // The active-ship flag is refreshed only here, so isActiveShip reflects the most recent
    // drawEffects call.
    _activeShip = this.equals(game.activePlayer.activeShip);
    if (_showThruster && _alpha > 0)
    {
      _thrustSprite.setPosition(thrustPos.x, thrustPos.y, thrustPos.z);
      _thrustSprite.setRotation((float)Math.toDegrees(engineAngle), 0, 0, 1);
      _thrustSprite.draw(vpMatrix);
    }

    // Effects draw with additive blending, and normal alpha blending is restored at the end of the
    // method.
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
    exhaust.draw(vpMatrix, viewMatrix);
    float visibility = _visibility;
    if (visibility < 0.5f && getPlayerID() == Provider.getPlayerID(_context))    // don't make the player's own ship completely invisible
      visibility = 0.5f;
    if (!_cloaked)
    {
      if (blnDampen || _replayDampen)
      {
        damper.setPosition(position.x, position.y, position.z);
        // The damper sprite is scaled from the inherited radius, for example radius 0.15 gives
        // scale 1, and it fades with visibility.
        damper.setScale(radius / 0.15f);
        damper.setColor(_shipDef.effectsColour[0], _shipDef.effectsColour[1], _shipDef.effectsColour[2]);
        damper.setAlpha(visibility);
        damper.draw(vpMatrix);
      }
    }
    if (_hullShieldAnimLeft > 0)
      hullShield.draw(vpMatrix);

    if (_defenceLasers != null)
    {
      for (DefenceLaser laser : _defenceLasers)
        laser.draw(vpMatrix);
    }

    if (_shieldAlpha > 0)
    {
      // The shield sphere is scaled to the hit radius plus the defence range and drawn with the
      // renderer's shared shield model.
      Matrix.setIdentityM(mTranslationMatrix, 0);
      Matrix.translateM(mTranslationMatrix, 0, position.x, position.y, 0.0f);
      Matrix.scaleM(mTranslationMatrix, 0, getHitRadius() + _defenceRange, getHitRadius() + _defenceRange, getHitRadius() + _defenceRange);
      Matrix.multiplyMM(mMVPMatrix, 0, vpMatrix, 0, mTranslationMatrix, 0);
      Matrix.multiplyMM(MVMatrix, 0, viewMatrix, 0, mTranslationMatrix, 0);

      MyRenderer._shieldModel.setColor(_glowColour[0], _glowColour[1], _glowColour[2], _shieldAlpha * visibility);
      MyRenderer._shieldModel.startDraw(_theLighting);
      MyRenderer._shieldModel.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);
      MyRenderer._shieldModel.endDraw();
    }

    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
  }

  /**
   * Copies the coordinates into a reused PointF; null clears the saved shot.
   */
  public void saveShot(PointF point)
  {
    if (point != null)
    {
      if (savedShot == null)
        savedShot = new PointF();
      savedShot.x = point.x;
      savedShot.y = point.y;
    }
    else
      savedShot = null;
  }

  public PointF getSavedShot()
  {
    return savedShot;
  }

  @Override
  public float getLightAttenuation()
  {
    return 2f;
  }

  @Override
  public Vector3D getLightPosition()
  {
    return (thrusterPos);
  }

  /**
   * Format: "s:", energy, team RGB and angle, then the Projectile record, all separated by "~".
   */
  public String getConstructorRecord()
  {
    return ("s:" + _energy + SD + teamColour[0] + SD + teamColour[1] + SD + teamColour[2] + SD + _shipAngle + SD + super.getConstructorRecord());
  }

  @Override
  public void appendConstructorRecord(StringBuilder str)
  {
    str.append("s:"); str.append(_energy); str.append(SD); str.append(teamColour[0]); str.append(SD); str.append(teamColour[1]); str.append(SD); str.append(teamColour[2]);
    str.append(SD); str.append(_shipAngle); str.append(SD); super.appendConstructorRecord(str);
  }

  public void fromConstructorRecord(String constructorRecord)
  {
    // Expects the fields after the "s:" prefix, since details[0] is parsed directly as the energy
    // value.
    String details[] = constructorRecord.split(SD);
    _energy = Float.parseFloat(details[0]);
    teamColour[0] = Float.parseFloat(details[1]);
    teamColour[1] = Float.parseFloat(details[2]);
    teamColour[2] = Float.parseFloat(details[3]);
    _shipAngle = Float.parseFloat(details[4]);
    super.fromConstructorRecord(details[5]);
  }

  /**
   * Last emitted frame string; a frame identical to it produces null, so frames that did not
   * change are not stored.
   */
  private String prevFrame;
  /**
   * Fields in order: fuel, energy, thrustX, thrustY, angle, Projectile record, new lasers joined
   * by "££", shield alpha when a shield sphere exists, "d" while damping, hull boost if above 0,
   * fuel boost if above 0, and hull-flash time if a hit happened since the last record. Empty
   * fields keep their separators so positions stay fixed.
   */
  public String getLastFrameRecord()
  {
    if (!blnLastFrameRecorded)
    {
      StringBuilder frameDetails = new StringBuilder();
      frameDetails.append( String.valueOf(fuel));
      frameDetails.append(SD);
      frameDetails.append(String.valueOf(_energy));
      frameDetails.append(SD);
      frameDetails.append(String.valueOf(thrustX));
      frameDetails.append(SD);
      frameDetails.append(String.valueOf(thrustY));
      frameDetails.append(SD);
      frameDetails.append(String.valueOf(_shipAngle));
      frameDetails.append(SD);
      frameDetails.append(super.getLastFrameRecord());
      frameDetails.append(SD);

      if (_newLasers != null && _newLasers.size() > 0)
      {
        int counter = 0;
        // Draining the queue ensures each beam is recorded in exactly one frame.
        while (_newLasers.size() > 0)
        {
          DefenceLaser laser = _newLasers.remove(0);
          if (counter > 0)
            frameDetails.append(defenceDelimiter);
          frameDetails.append(laser.getConstructorRecord());
          counter++;
        }
      }
      frameDetails.append(SD);

      if(_shield != null)
        frameDetails.append(_shieldAlpha);
      frameDetails.append(SD);

      if (blnDampen)
        frameDetails.append("d");
      frameDetails.append(SD);

      if(_hullBoost > 0)
        frameDetails.append(String.valueOf(_hullBoost));
      frameDetails.append(SD);

      if(_fuelBoost > 0)
        frameDetails.append(String.valueOf(_fuelBoost));
      frameDetails.append(SD);

      if (blnHitToRecord)
      {
        if (_hullShieldAnimLeft > 0)
          frameDetails.append(String.valueOf(_hullShieldAnimLeft));
        // The hit flag is cleared once written, so a single flash is recorded only once.
        blnHitToRecord = false;
      }

      String frame = frameDetails.toString();
      if (!frame.equals(prevFrame))
      {
        prevFrame = frame;
        return frame;
      }
    }
    return null;
  }

  public void ReplayFrame(String frameRecord, long amount)
  {
    if (frameRecord != null && !frameRecord.equals("null"))
    {
      // A limit of −1 keeps trailing empty fields, so later indices still line up. Optional fields
      // from index 6 onward are read only when present, and an absent field leaves the previous
      // value.
      String details[] = frameRecord.split(SD, -1);
      fuel = Float.parseFloat(details[0]);
      _energy = Float.parseFloat(details[1]);
      thrustX = Float.parseFloat(details[2]);
      thrustY = Float.parseFloat(details[3]);
      // Both angles are set, so the rate clamp does not drag the replayed heading.
      _prevShipAngle = Float.parseFloat(details[4]);
      _shipAngle = _prevShipAngle;
      super.ReplayFrame(details[5], amount);
      if (details.length > 6)
      {
        if (_defenceLasers == null)
          _defenceLasers = new ArrayList<DefenceLaser>();
        if (_expiredLasers == null)
          _expiredLasers = new ArrayList<DefenceLaser>();
        String laserSegments[] = details[6].split(defenceDelimiter);
        for (int i = 0; i < laserSegments.length; i++)
        {
          if (laserSegments[i].length() > 0)
          {
            // Each recorded beam is rebuilt from its record with the standard beam life and plays
            // one of the two defence sounds.
            _defenceLasers.add(new DefenceLaser(laserSegments[i], DEFENCE_LASER_ANIM_LIFE, _shipDef.effectsColour, _laserTextureHandle));
            if (Math.random() > 0.5)
              _soundProvider.playSound(R.raw.laser_defence_1);
            else
              _soundProvider.playSound(R.raw.laser_defence_2);
          }
        }
      }
      if (details.length > 7)
      {
        if (details[7].length() > 0)
          _shieldAlpha = Float.parseFloat(details[7]);
      }
      if (details.length > 8)
      {
        if (details[8].length() > 0)
        {
          if (details[8].equals("d"))
          {
            _replayDampen = true;
            // In replay, the damper is oriented by the recorded heading.
            damper.setAngle(_shipAngle);
          }
          else
            _replayDampen = false;
        }
        else
          _replayDampen = false;
      }
      if (details.length > 9)
      {
        if (details[9].length() > 0)
          _hullBoost = Float.parseFloat(details[9]);
        else
          _hullBoost = 0;
      }
      if (details.length > 10)
      {
        if (details[10].length() > 0)
          _fuelBoost = Float.parseFloat(details[10]);
        else
          _fuelBoost = 0;
      }
      if (details.length > 11)
      {
        // An empty twelfth field means no hit was recorded in this frame.
        if (details[11].length() > 0)
          _hullShieldAnimLeft = Float.parseFloat(details[11]);
      }
    }
  }

  /**
   * Optional flags are written only when true, and the defence keys only while a defence is
   * active. On a JSON error the state built so far is logged and returned.
   */
  public JSONObject getStateJSON()
  {
    JSONObject state = new JSONObject();
    try
    {
      state.put("fuel", fuel);
      state.put("energy", _energy);
      state.put("shipAngle", _shipAngle);
      state.put("engineAngle", engineAngle);
      state.put("shipDef", _shipDef.getStateJSON());
      state.put("ancestor", super.getStateJSON());
      state.put("dampened", blnDampened);
      state.put("dampen", blnDampen);
      state.put("dampenElapsed", dampenElapsed);
      state.put("dampenPeriod", dampenPeriod);
      state.put("cloaked", _cloaked);
      state.put("visibility", _visibility);
      if (_defenceType != null)
      {
        state.put("defenceType", _defenceType.name());
        state.put("defendPower", _defencePower);
        state.put("lastDefenceElapsed", _lastDefenceElapsed);
      }
      if (_cloaking)
        state.put("cloaking", _cloaking);
      if (_unCloaking)
        state.put("unCloaking", _unCloaking);
      if (_flightDampen)
        state.put("flightDampen", _flightDampen);
      if (_flightDampeningOnly)
        state.put("flightDampeningOnly", _flightDampeningOnly);
      state.put("dHacked", _damperHacked);
      state.put("sHacked", _sensorHacked);
      state.put("srBoost", _splashRadiusBoostPercent);
      state.put("hBoost", _hullBoost);
      state.put("fBoost", _fuelBoost);
    }
    catch (JSONException e)
    {
      String json = "state.toString() error";
      try
      {
        json = "state: " + state.toString();
      }
      catch (Exception ignored) {}
      Provider.logError2(_context.getApplicationContext(), e, json);
    }
    return state;
  }

  public void restoreStateJSON(JSONObject state)
  {
    try
    {
      // Clearing the cached frames makes the next frame record be emitted and stops the next
      // replay velocity from being used.
      prevFrame = null;
      nextFrame = null;
      fuel = (float)state.getDouble("fuel");
      _energy = (float)state.getDouble("energy");
      _shipAngle = (float)state.getDouble("shipAngle");
      engineAngle = (float)state.getDouble("engineAngle");
      blnDampened = state.getBoolean("dampened");
      blnDampen = state.getBoolean("dampen");
      // A ship at rest cannot also be mid-dampen, so the saved dampen flag is dropped.
      if (blnDampen && blnDampened)
        blnDampen = false;
      dampenElapsed = (float)state.getDouble("dampenElapsed");
      dampenPeriod = (float)state.getDouble("dampenPeriod");
      _cloaked = state.getBoolean("cloaked");
      if (state.has("flightDampen"))
        _flightDampen = state.getBoolean("flightDampen");
      if (state.has("flightDampeningOnly"))
        _flightDampeningOnly = state.getBoolean("flightDampeningOnly");
      if (state.has("visibility"))
        _visibility = (float)state.getDouble("visibility");
      // A cloaked ship restores with zero alpha, and a cloak or uncloak in progress restarts from
      // the current alpha.
      if (_cloaked)
        _alpha = 0;
      _lastAlpha = _alpha;
      if (state.has("cloaking"))
      {
        _cloaking = state.getBoolean("cloaking");
        if (_cloaking)
        {
          initAlpha = _alpha;
          _unCloaking = false;
          _cloakElapsed = 0;
        }
      }
      if (state.has("unCloaking"))
      {
        _unCloaking = state.getBoolean("unCloaking");
        if (_unCloaking)
        {
          initAlpha = _alpha;
          _cloaking = false;
          _cloakElapsed = 0;
        }
      }
      if (state.has("dHacked"))
        _damperHacked = state.getBoolean("dHacked");
      if (state.has("sHacked"))
        _sensorHacked = state.getBoolean("sHacked");
      if (state.has("srBoost"))
        _splashRadiusBoostPercent = (float)state.getDouble("srBoost");
      if (state.has("hBoost"))
        _hullBoost = (float)state.getDouble("hBoost");
      // Shield opacity is rebuilt from the restored hull boost, capped at 1.
      _shieldAlpha = Math.min(_hullBoost, 1f);
      if (state.has("fBoost"))
        _fuelBoost = (float)state.getDouble("fBoost");
      if (_shipDef == null)
        _shipDef = new ShipDef();
      // The ship definition must be restored before enableDefence, because the defence range and
      // power are derived from its shields.
      _shipDef.restoreStateJSON(state.getJSONObject("shipDef"));
      super.restoreStateJSON(state.getJSONObject("ancestor"));
      Log.d("restoreStateJSON", "restored ship projectile state");

      if (state.has("defenceType"))
      {
        // A saved power above 0 replaces the freshly computed pool; otherwise the computed pool is
        // kept.
        enableDefence(DefenceType.valueOf(state.getString("defenceType")), (float)state.getDouble("defendPower"));
        if (state.has("lastDefenceElapsed"))
          _lastDefenceElapsed = (float)state.getDouble("lastDefenceElapsed");
      }
    }
    catch (JSONException e)
    {
      String json = "state.toString() error";
      try
      {
        json = "state: " + state.toString();
      }
      catch (Exception ignored) {}
      Provider.logError2(_context.getApplicationContext(), e, json);
    }
  }

  /**
   * Swaps the models and copies their RGB into the base colours; draw applies them with the
   * current alpha on the next frame.
   */
  public void setModels(ModelLit4 drawable, ModelLit4 engineDrawable, ShipDef shipDef)
  {
    _drawable = drawable;
    _engineDrawable = engineDrawable;
    _shipDef.restorePlayerShipDefExcludeState(shipDef);
    color[0] = _drawable.color[0];
    color[1] = _drawable.color[1];
    color[2] = _drawable.color[2];
    color_engine[0] = _engineDrawable.color[0];
    color_engine[1] = _engineDrawable.color[1];
    color_engine[2] = _engineDrawable.color[2];
    if (_drawable.getGlowColor() != null)
    {
      _glowColour[0] = _drawable.getGlowColor()[0];
      _glowColour[1] = _drawable.getGlowColor()[1];
      _glowColour[2] = _drawable.getGlowColor()[2];
    }
  }

  public ShipDef getShipDef()
  {
    return _shipDef;
  }

  public float getAngle()
  {
    return _shipAngle;
  }

  public float getEngineAngle()
  {
    return(engineAngle);
  }

  /**
   * Null when no defence is enabled or when its pool has run out.
   */
  public DefenceType getDefence()
  {
    return _defenceType;
  }

  public float getDefencePower()
  {
    return _defencePower;
  }

  public float getHullBoost()
  {
    return _hullBoost;
  }

  public float getFuelBoost()
  {
    return _fuelBoost;
  }
}
