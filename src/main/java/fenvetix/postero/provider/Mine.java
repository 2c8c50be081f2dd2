/*
 * Models one placed mine. It arms after a random delay, fades out if cloaked, and once
 * proximity-triggered runs a fuse and then reports its explosion to the listener. Update drives
 * these timers, draw shows a glow for the current state, and checkProximityAndCollision destroys
 * the mine when a swept segment touches it. State is saved and restored three ways: JSON, a
 * "~"-separated constructor record, and per-frame "id=triggered" records used in replay.
 */
package fenvetix.postero.provider;

import android.opengl.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.R;
import fenvetix.postero.drawable.ModelLit4;

public class Mine implements IStateSavable, IRecordable {
	//record separator and arm time range
	private final static String SD="~";
	private final static float _MAX_ARM_TIME = 1.0f;
	private final static float _MIN_ARM_TIME = 0.3f;


	//constants
	private final static float _cloakPeriod = 2.0f;

	//configuration
	public final static float[] glow_triggered = new float[] {1.0f, 0.2f, 0.2f, 1.0f};
	public final static float[] glow_armed = new float[] {0.2f, 1.0f, 0.2f, 1.0f};
	public final static float[] glow_off = new float[] {0.0f, 0.0f, 0.0f, 0.0f};

	private boolean _armed;
	private float _proximityFuse = 1f;//seconds to detonation
	/**
	 * Counts up only while proximity-triggered; the mine explodes when this passes _proximityFuse.
	 */
	private float _proximityFuseElapsed;

	//body and movement
	private Vector3D _position;
	private int _id;
	private int _playerID;
	private int _playerShipID;
	private float _radius;
	private float _proximityRadius;
	private ModelLit4 _drawable;
	private boolean _proximityTriggered;
	private float _splashRadius;
	private float maxDamage;
	private float[] _color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
	private float _age;
	private float _alpha;
	private boolean _destroyed;
	private MineExplodedListener _mineExploded;
	private boolean _cloaked;
	private float _armTime;
	private SoundProvider _soundProvider;

	/**
	 * Creates a live mine with a fresh id from Provider, full opacity and a random arm delay.
	 */
	public Mine(int playerID, int playerShipID, Vector3D position, MineExplodedListener mineExplodedListener, ModelLit4 drawable, float radius, float proximityRadius, float splashRadius, float maxDamage, boolean cloaked, SoundProvider soundProvider){
		_id = Provider.getNewID();
		_playerID = playerID;
		_playerShipID = playerShipID;
		_position = position;
		_age = 0f;
		_alpha = 1f;
		_destroyed = false;
		_drawable = drawable;
		_radius = radius;
		_proximityRadius = proximityRadius;
		_splashRadius = splashRadius;
		this.maxDamage = maxDamage;
		_mineExploded = mineExplodedListener;
		_cloaked = cloaked;
		// The delay is uniform in [0.3, 1.0) seconds: a random value of 0.5 gives 0.3 + 0.5*0.7 =
		// 0.65 s.
		_armTime = (float)(_MIN_ARM_TIME + Math.random()*(_MAX_ARM_TIME - _MIN_ARM_TIME));
		cr = new CollisionResult();
		_soundProvider = soundProvider;
	}

	/**
	 * The arm delay is drawn again rather than restored. The sound provider is assigned after
	 * restoreStateJSON, so restoring must not need it.
	 */
	public Mine(ModelLit4 drawable, MineExplodedListener mineExplodedListener, JSONObject json, SoundProvider soundProvider){
		_drawable = drawable;
		cr = new CollisionResult();
		_mineExploded = mineExplodedListener;
		_armTime = (float)(_MIN_ARM_TIME + Math.random()*(_MAX_ARM_TIME - _MIN_ARM_TIME));
		restoreStateJSON(json);
		_soundProvider = soundProvider;
	}

	/**
	 * Arming runs even for destroyed or replaying mines, and the beep plays once because _armed
	 * then stays true.
	 */
	public void Update(double elapsedTotalSeconds){

		_age += elapsedTotalSeconds;

		if(!_armed && _age > _armTime){
			_armed= true;
			_soundProvider.playSound(R.raw.mine_beep);
		}

		// Once ReplayFrame has run, the trigger state comes from recorded frames, so the live fade
		// and fuse are skipped.
		if(!_destroyed && !_blnReplay){
			if(!_proximityTriggered){
				//fade out for cloaked mines
				if(_cloaked && _alpha > 0 && _age > 0){
					// The fade is linear over _cloakPeriod: age 0.5 gives (2 - 0.5)/2 = 0.75, and
					// age 2 or more gives 0. Once alpha reaches 0, the outer test stops further
					// updates.
					_alpha = (_cloakPeriod - _age)/_cloakPeriod;
					if(_alpha > 1)
						_alpha = 1;
					if(_alpha < 0)
						_alpha = 0;
				}
			}//otherwise we have been triggered and will explode shortly
			else { //proximityTriggered
				_proximityFuseElapsed += elapsedTotalSeconds;
				// _destroyed is set before the callback, so the listener is called once, with no
				// ship.
				if(_proximityFuseElapsed > _proximityFuse){
					_destroyed = true;
					_mineExploded.onExploded(this, null);
				}
			}
		}
	}

	public void setDestroyed() {
		_destroyed = true;
	}

	/**
	 * Skips destroyed mines, and hides cloaked mines from everyone except the owning player.
	 */
	public void draw(float[] mVPMatrix, float[] view, Game game, int playerIdentity){
		if(!_destroyed && (!_cloaked || playerIdentity == _playerID)){

			// set up particle glow color
			if(_proximityTriggered)
				_drawable.setGlowColor(glow_triggered);
			else if(_armed)
				_drawable.setGlowColor(glow_armed);
			else
				_drawable.setGlowColor(glow_off);

			//position and scale the mine
			Matrix.setIdentityM(mTranslationMatrix, 0);
			// Z is fixed at 0, so _position.z does not affect where the mine is drawn.
			Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, 0f);
			// Scales the model by the diameter, 2 * _radius, on every axis.
			Matrix.scaleM(mTranslationMatrix,0,_radius*2,_radius*2,_radius*2);

			// Combine the rotation matrix with the projection and camera view.
			Matrix.multiplyMM(mMVPMatrix, 0, mVPMatrix, 0, mTranslationMatrix, 0);
			Matrix.multiplyMM(MVMatrix,0, view, 0, mTranslationMatrix, 0);

			//alpha fade based on age
			if(playerIdentity == _playerID && _cloaked)
				_color[3] = 0.35f;
			else
				_color[3] = _alpha;

			_drawable.startDraw(game.theLighting);
			_drawable.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);
			_drawable.endDraw();

		}
	}

	@Override
	public void Simulate(long timeStamp, double elapsedTotalSeconds) {
		//no special case simulation behaviour
	}

	public float getCollisionDamage() {
		return maxDamage;
	}

	/**
	 * Returns the larger of 2 s and the maximum arm delay, which is 2 with the current constants.
	 */
	public static float getMaxSpawnTime(){
		return Math.max(2f, _MAX_ARM_TIME);
	}

	public int getPlayerShipID() {
		return _playerShipID;
	}

	public int getPlayerID() {
		return _playerID;
	}

	/**
	 * Damage falls off linearly with distance to the target's surface. With splashRadius 10,
	 * maxDamage 50, distance 6 and target radius 2, proximity is 4 and damage is 50*(1-0.4) = 30.
	 * It is 0 at or beyond the splash radius, or when there is no splash.
	 */
	public float getDamage(Vector3D position, float radius) {
		if(_splashRadius > 0){
			float proximity = position.minus(_position).modulus() - radius;
			if(proximity < _splashRadius)
				return maxDamage * (1f - (proximity)/_splashRadius);
		}
		return 0f;
	}

	CollisionResult cr;
	/**
	 * Tests the segment against a circle of mine radius plus the optional player radius. A hit
	 * marks the mine destroyed without calling the explosion listener. Each call returns a new
	 * result.
	 */
	public CollisionResult checkProximityAndCollision(Vector3D start, Vector3D end, Float playerRadius) {
		CollisionResult result = new CollisionResult();

		if(!_destroyed) {

			float r = _radius;
			if (playerRadius != null)
				r += playerRadius;
			result.collisionPosition = null;
			result.outerRadius = false;

			result.collisionPosition = MathUtils.collideLineCircle(start, end, _position, r);

			if(result.collisionPosition != null)
				_destroyed = true;

		}

		return result;
	}

	@Override
	public JSONObject getStateJSON() {
		JSONObject json = new JSONObject();
		// If a JSONException occurs, the stack trace is printed and the partly filled object is
		// returned.
		try{
			json.put("id", _id);
			json.put("playerID", _playerID);
			json.put("playerShipID", _playerShipID);
			json.put("posX",_position.x);
			json.put("posY",_position.y);
			json.put("posZ",_position.z);
            json.put("maxDamage", maxDamage);
            json.put("radius",_radius);
			json.put("splashRadius", _splashRadius);
			json.put("proximityRadius",_proximityRadius);
			json.put("proximityFuse",_proximityFuse);
			json.put("proximityTriggered",_proximityTriggered);
			json.put("cloaked",_cloaked);
			json.put("proximityFuseElapsed", _proximityFuseElapsed);
			json.put("age",_age);
			json.put("alpha",_alpha);
			json.put("destroyed",_destroyed);
			json.put("armed",_armed);
		}catch(JSONException ex){
			ex.printStackTrace();
		}
		return json;
	}

	@Override
	public void restoreStateJSON(JSONObject json) {
		try{
			_id = json.getInt("id");
			_playerID = json.getInt("playerID");
			_playerShipID = json.getInt("playerShipID");
			// An existing position object is updated in place rather than replaced.
			if(_position == null)
				_position = new Vector3D();
			_position.x = (float)json.getDouble("posX");
			_position.y = (float)json.getDouble("posY");
			_position.z = (float)json.getDouble("posZ");
            maxDamage = (float)json.getDouble("maxDamage");
            _radius = (float)json.getDouble("radius");
			_splashRadius = (float)json.getDouble("splashRadius");
			_proximityRadius = (float)json.getDouble("proximityRadius");
			_proximityFuse = (float)json.getDouble("proximityFuse");
			_proximityTriggered = json.getBoolean("proximityTriggered");
			_cloaked = json.getBoolean("cloaked");
			_proximityFuseElapsed = (float)json.getDouble("proximityFuseElapsed");
			_age = (float)json.getDouble("age");
			_alpha = (float)json.getDouble("alpha");
			_destroyed = json.getBoolean("destroyed");
			_armed = json.getBoolean("armed");
		}catch(JSONException ex){
			ex.printStackTrace();
		}
	}

	@Override
	public int getID() {
		return _id;
	}

	public boolean isCloaked() {
		return _cloaked;
	}

	//replay
	private boolean _blnReplay;
	@Override
	public void ReplayFrame(String recording, long timeStamp) {
		_blnReplay = true;
		if(_cloaked)
			_alpha = 0f;
		// Frames look like "id=true". Null or the text "null" means the state did not change since
		// the last frame.
		if(recording!=null && !recording.equals("null")){
			String sState = recording.split("=")[1];
			_proximityTriggered = Boolean.parseBoolean(sState);
			if(_proximityTriggered)
				_alpha = 1f;
		}
	}

	protected boolean blnLastFrameRecorded;
	private String prevFrame;
	@Override
	public void setRecording(boolean recording) {
		//no recording of self updated information
	}

	@Override
	public String getLastFrameRecord() {
		// Returns a frame only when the trigger state differs from the last one returned,
		// otherwise null, so each change is recorded once.
		String frame = _id + "=" + _proximityTriggered;
		if(!frame.equals(prevFrame)){
			prevFrame = frame;
			return frame;
		}
		return null;
	}

	@Override
	public void appendConstructorRecord(StringBuilder sb) {
		// The "mi:" tag, then id, player, ship, x, y, z, radius and cloak flag, joined by "~".
		// This order must match getConstructorRecord and fromConstructorRecord.
		sb.append("mi:").append(_id).append(SD)
				.append(_playerID).append(SD)
				.append(_playerShipID).append(SD)
				.append(_position.x).append(SD)
				.append(_position.y).append(SD)
				.append(_position.z).append(SD)
				.append(_radius).append(SD)
				.append(_cloaked);
	}

	@Override
	public String getConstructorRecord() {
		return "mi:" + _id + SD
				+ _playerID + SD
				+ _playerShipID + SD
				+ _position.x + SD
				+ _position.y + SD
				+ _position.z + SD
				+ _radius + SD
				+ _cloaked;
	}

	@Override
	public void fromConstructorRecord(String t) {
		// t must begin with the id and not the "mi:" tag, because vals[0] goes straight to
		// Integer.parseInt. Damage and splash radius are not in the record and keep their
		// defaults.
		String[] vals = t.split(SD);
		_id = Integer.parseInt(vals[0]);
		_playerID = Integer.parseInt(vals[1]);
		_playerShipID = Integer.parseInt(vals[2]);
		_position = new Vector3D();
		_position.x = Float.parseFloat(vals[3]);
		_position.y = Float.parseFloat(vals[4]);
		_position.z = Float.parseFloat(vals[5]);
		_radius = Float.parseFloat(vals[6]);
		_cloaked = Boolean.parseBoolean(vals[7]);
		if(_cloaked)
			_alpha = 0f;
	}

	public Vector3D getPosition() {
		return this._position;
	}

	public float getRadius() {
		return _radius;
	}

	private final float[] mMVPMatrix = new float[16];
	private float[] MVMatrix = new float[16];
	private float[] mTranslationMatrix = new float[16];
}
