/*
 * Draws the in-game touch HUD as an OpenGL ES 2.0 overlay: the aim line from the active ship to
 * the touch point, a projected trajectory strip, an optional spread wedge, target markers,
 * edge-of-screen indicators with distance text, ship energy and fuel arcs, ship names, and
 * floating XP and damage labels. Update runs once per frame before draw. It rebuilds the aim
 * geometry through InitLines, GenerateSensorLines and CompleteLines, fills the icon cache, and
 * ages the labels. draw then reads the buffers, flags and lists that Update stored. setScreen must
 * run before draw because it creates the text renderer, and the constructor must run where a GL
 * context is current because it compiles the shader program and loads textures. _transientLabels
 * and _pendingLabels are guarded by _transientLabelsLock, and the active weapons list by a lock
 * shared with other threads.
 */
package fenvetix.postero.drawable;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import fenvetix.postero.MyRenderer;
import fenvetix.postero.R;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.GLText.GLText;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponType;

public class TouchUI {

	/**
	 * The vertex shader multiplies each vertex colour's alpha by the alpha uniform, so setAlpha
	 * fades all geometry drawn with this program. It passes texture coordinates through unchanged.
	 */
	String vertexShaderCode = "uniform mat4 uMVPMatrix;"+
							  "attribute vec4 vPosition;"+
	         				  "attribute vec4 av_col;"+
							  "varying vec4 vv_col;"+
	         				  "uniform float alpha;"+
	         				  "attribute vec2 a_TexCoordinate;"+
	         				  "varying vec2 v_TexCoordinate;"+
	                          "void main() {"+
	         				  "  vv_col = vec4(av_col.x, av_col.y, av_col.z, av_col.w*alpha);"+
	         				  "  v_TexCoordinate = a_TexCoordinate;"+
	                          "  gl_Position = uMVPMatrix * vPosition;"+
	                          "}";

	/**
	 * When useTexture is above zero, the fragment colour is the vertex colour modulated by the
	 * line texture; otherwise it is the flat vertex colour. draw sets 0 for the spread wedge and 1
	 * for the aim strip.
	 */
	String fragmentShaderCode =  "precision mediump float;" +
								  "varying vec4 vv_col;" +
								  "uniform sampler2D u_Texture;" +
						  		  "varying vec2 v_TexCoordinate;" +    
	         					  "uniform float useTexture;" +
								  "void main() {"+ 
						  		  " if (useTexture > 0.0) {" +
								  "     gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);" +
						  		  " } else {" +
						  		  "     gl_FragColor = vv_col; }" +
						  		  " }";
	
	int vertexShader;
	int fragmentShader;
	/**
	 * Created in setScreen and null until then; draw and setScreen itself call into it without a
	 * null check.
	 */
	private GLText glText;
	private Sprite touchCircle;
	private Sprite shipCircle;
	private Sprite activeShipCircle;
	private Sprite targetShipCircle;
	private Sprite shipBar;
	private Sprite weaponLife;
	private Sprite powerUpIcon;
	private Sprite shipIcon;
	private Sprite weaponIcon;
	private Sprite thinkingSprite;
	private Sprite targetSprite;
	private Sprite areaTargetSprite;
	private Sprite lookModeSprite;
	private float laserTargetLengthFactor = 1f;	// Scales the length of the laser aim line
	int mTextureDataHandle;

	/**
	 * Lower bound, in pixels, for the font size that setScreen computes from the screen height.
	 */
	private final int MIN_ICON_TEXT_SIZE = 20;
	/**
	 * Recomputed on every Update and read by draw and getProjectionLine; it decides whether the
	 * aim geometry and touch circle are drawn.
	 */
	private boolean blnShowAim = true;
	/**
	 * Reset by InitLines and set by GenerateSensorLines only when a spread angle is supplied, so
	 * the wedge is drawn only for the current projected weapon.
	 */
	private boolean blnShowSpread = false;
	private boolean _lookMode;
	private boolean _botThinking;

	private double simulationTime = 4.5;		// Seconds into the future to project the line
	/**
	 * Multiplier for the ship's sensor range when projecting a path. A replayed aim overrides it
	 * with its own value until resetSensorRange restores simulationTime.
	 */
	private double _projectionTime;
	/**
	 * Scratch projectile used only to precompute a path; its projectionVertices and
	 * projectionColors feed the trajectory strip and getProjectionLine.
	 */
	Projectile projectedProjectile;
	/**
	 * Counts of floats, not vertices, in the combined buffers: InitLines sets 18 and 24, and
	 * GenerateSensorLines adds the trajectory arrays' lengths.
	 */
	private int numVertices, numColors;

	private final float[] touchPointCircleColour = {1.0f, 0.2f, 0.2f, 1.0f};

	private FloatBuffer vertexBuffer, colorBuffer, textureBuffer, vertexBufferSpread, colorBufferSpread, vertexBufferArrrows, colorBufferArrrows;
	/**
	 * The six-vertex straight aim quad from InitLines and its matching colours; CompleteLines
	 * always puts these first in the combined buffers.
	 */
	float [] lineCoords;
	float [] lineColors;
	/**
	 * Full width of the aim and trajectory strips in UI units; each side is offset by half of
	 * this.
	 */
	private final float LINE_THICKNESS = 0.16f;

	/**
	 * _uiAge only grows and drives the bouncing ship circles; _alpha is the global fade applied to
	 * geometry, sprites and text.
	 */
	private float _uiAge = 0f, _alpha = 1f;

	/**
	 * World coordinates of the last aim point used to build geometry; draw places the touch circle
	 * here and Update compares against it to skip rebuilding.
	 */
	private float touchX, touchY;
	private final float HUD_ICON_SIZE = 0.25f;

	private Vector3D _target, _areaTarget;
	private float _areaTargetRadius;
	private boolean _targetValid, _areaTargetValid;

	private OptionsDef _options;
	private Context _context;

	private ArrayList<TransientLabel> _pendingLabels = new ArrayList<TransientLabel>();	// Labels that are waiting to accumulate damage before transferring to _transientLabels

	private enum TransientLabelType {xp, damage};

	/**
	 * A text item positioned in text-space pixels measured from the screen centre (see setScreen).
	 * The colour holds at least RGB, and alpha and scale are applied when drawn.
	 */
	private class UIText{
		String text;
		float x, y;
		float[] colour;
		float alpha = 1f;
		float scale = 1f;
	}

	/**
	 * age counts up to lifeSpan in seconds. shipID and value let damage hits on one ship merge
	 * into one label, and pendingFor counts time spent in _pendingLabels.
	 */
	private class TransientLabel extends UIText{
		float age;
		float lifeSpan;
		int shipID;
		float pendingFor;
		TransientLabelType type;
		float value;
	}

	/**
	 * XP labels last 3 s and grow from scale 0.2 to 1.7 over that time.
	 */
	private final float XP_LABEL_LIFESPAN = 3f;
	private final float XP_LABEL_SCALE_FROM = 0.2f;
	private final float XP_LABEL_SCALE_TO = 1.7f;
	private final float XP_LABEL_DESTINATION_X = 0f;
	private final float XP_LABEL_DESTINATION_Y = 0f;
	private final float[] XP_LABEL_COLOUR = {1f, 0.2f, 0.5f, 1f};

	/**
	 * Damage labels wait this long, 0.1 s, in the pending list so that hits on the same ship in
	 * quick succession are summed before the label appears.
	 */
	private final float MAX_PENDING_LABEL_TIME = 0.1f;

	private final float SHIP_NAME_Y_OFFSET = 0.5f;

	/**
	 * Labels currently shown. Update ages and removes them, and draw iterates them under the read
	 * lock, so every structural change takes the write lock.
	 */
	private ArrayList<TransientLabel> _transientLabels;
	private boolean _isReplay;

	int program;
	private int mPositionHandle, mColorHandle, mMVPMatrixHandle;
	int mTextureUniformHandle, mTextureCoordinateHandle, mAlphaHandle, mUseTextureHandle;

	/**
	 * Touch point that last triggered a rebuild in aim mode; an unchanged touch does not rebuild
	 * the geometry.
	 */
	PointF lastTouchPoint = new PointF();
	
	private int _screenWidth, _screenHeight;
	private float _textWidth, _textHeight, _uiWidth;
	/**
	 * Trajectory strip arrays kept across frames and reallocated only when the projected path
	 * length changes, so most frames avoid new allocations.
	 */
	private float[] verts = null;
	private float[] colours = null;
	private float[] uvs = null;
	/**
	 * Step rate handed to PreCalculateMotion when simulating the projected path.
	 */
	private final float _simulationFPS;

	/**
	 * Icon sprites keyed by drawable resource id. Update fills it lazily for every ship, power-up
	 * and projectile, so draw only has to look entries up.
	 */
	private HashMap<Integer, Sprite> resourceIcons = new HashMap<Integer, Sprite>();
	/**
	 * Name labels keyed by ship id; Update drops entries whose ship is no longer in the list it
	 * was given.
	 */
	private HashMap<Integer, UIText> shipNames = new HashMap<Integer, UIText>();
	/**
	 * Scratch list of ship ids to drop, so the map is not modified while its entry set is being
	 * iterated.
	 */
	ArrayList<Integer> removeNames = new ArrayList<Integer>();
	/**
	 * Expired labels are collected here under the read lock and removed afterwards under the write
	 * lock.
	 */
	private LinkedList<TransientLabel> expiredTransientLabels = new LinkedList<TransientLabel>();

	/**
	 * Must run with a current GL context, since it compiles the program and loads textures.
	 * weaponsThreadLock is the lock held for reading here whenever the active weapons list is
	 * iterated.
	 */
	public TouchUI(Context context, ArrayList<PlanetDef> planets, int simulationFPS, ReentrantReadWriteLock weaponsThreadLock){

		_context = context;
		_projectionTime = simulationTime;
		_simulationFPS = simulationFPS;
		_transientLabels = new ArrayList<TransientLabel>();
		_weaponsThreadLock = weaponsThreadLock;
		_transientLabelsLock = new ReentrantReadWriteLock();
		_options = Provider.getOptions(_context);
		int textureResourceName = R.drawable.line_segment;
		// Line texture is loaded at the detail level from the saved options; draw binds it for the
		// aim strip.
		mTextureDataHandle = TextureUtils.loadTexture(context, textureResourceName, _options.textureDetail);

		// Only an id and the planets list are supplied; this object is used only through
		// PreCalculateMotion and its projection arrays.
		projectedProjectile = new Projectile(Provider.getNewID(), null, null, planets, null, null, null, null, null, null);		

		program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
		UtilsGL.checkGlError("glLinkProgram");

		touchCircle = new Sprite(context, new Vector3D(), null, 0.9f, 0.9f, 1f, R.drawable.touch_circle, _options);
		touchCircle.setColor(1, 0.1f,0.1f);
		
		targetSprite = new Sprite(context, new Vector3D(), null, 0.8f, 0.8f, 0.7f, R.drawable.target3, _options);
		targetSprite.setColor(1, 0.1f,0.1f);

		areaTargetSprite = new Sprite(context, new Vector3D(), null, 0.8f, 0.8f, 0.7f, R.drawable.debris_cloud5, _options);
		areaTargetSprite.setColor(1, 0.1f,0.1f);
		
		shipCircle = new Sprite(context, new Vector3D(), null, 0.9f, 0.9f, 1f, R.drawable.touch_circle, _options);
		activeShipCircle = new Sprite(context, new Vector3D(), null, 0.9f, 0.9f, 1f, R.drawable.touch_circle, _options);
		targetShipCircle = new Sprite(context, new Vector3D(), null, 0.9f, 0.9f, 1f, R.drawable.target_hack_ship_circle, _options);

		shipBar = new Sprite(context, new Vector3D(), null, 1.05f, 1.05f, 0.65f, R.drawable.ship_bar_extra_glowy, _options);
		// The shipBar texture coordinates keep u 0.25 to 0.75 and v 0.5 to 1. draw then rotates
		// the texture to show a partial arc for energy, hull boost and fuel.
		shipBar.setTextureCoords(new float[]{0.25f, 0.5f, 0.75f, 0.5f, 0.75f, 1.0f, 0.25f, 1f});

		weaponLife = new Sprite(context, new Vector3D(), null, 0.55f, 0.55f, 0.4f, R.drawable.ship_bar_extra_glowy, _options);
		weaponLife.setTextureCoords(new float[]{0.25f, 0.5f, 0.75f, 0.5f, 0.75f, 1.0f, 0.25f, 1.0f});

		powerUpIcon = new Sprite(context, new Vector3D(), null, HUD_ICON_SIZE, HUD_ICON_SIZE, 0.75f, R.drawable.hud_icon_powerup, _options);
		shipIcon = new Sprite(context, new Vector3D(), null, HUD_ICON_SIZE, HUD_ICON_SIZE, 0.75f, R.drawable.hud_icon_ship, _options);		
		weaponIcon = new Sprite(context, new Vector3D(), null, HUD_ICON_SIZE, HUD_ICON_SIZE, 0.75f, R.drawable.hud_icon_weapon, _options);
		
		thinkingSprite = new Sprite(context, new Vector3D(), null, 0.22f, 0.22f, 0.75f, R.drawable.hud_icon_thinking, _options);

		// Three RGBA colours for the spread wedge, 12 floats of 4 bytes. The apex is opaque and
		// the two far vertices have alpha 0, so the wedge fades outward.
		int bytesPerFloat = 4;
		ByteBuffer bb2 = ByteBuffer.allocateDirect(4*3*bytesPerFloat);
		// use the device hardware's native byte order
		bb2.order(ByteOrder.nativeOrder());
		// create a floating point buffer from the ByteBuffer
		colorBufferSpread = bb2.asFloatBuffer();
		colorBufferSpread.put(new float[]{0.5f, 0.2f, 0.75f, 1, 0.5f, 0.2f, 0.75f, 0, 0.5f, 0.2f, 0.75f, 0});
		colorBufferSpread.position(0);
		
		// Attribute and uniform locations are looked up once here and reused on every draw.
		mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
		mColorHandle = GLES20.glGetAttribLocation(program, "av_col");
		mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
		mAlphaHandle = GLES20.glGetUniformLocation(program, "alpha");
		mUseTextureHandle = GLES20.glGetUniformLocation(program, "useTexture");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		UtilsGL.checkGlError("glGetUniformLocation");

	}

	/**
	 * Returns the scratch projectile's path vertices only while the aim is shown, else null. The
	 * returned array belongs to that projectile and is refilled by the next rebuild.
	 */
	public float[] getProjectionLine(){
		
		if (blnShowAim){
			return projectedProjectile.projectionVertices;
		} else {
			return null;
		}
		
	}
	
	/**
	 * XP labels skip the pending stage and are never merged. The write lock is needed because
	 * Update and draw iterate _transientLabels.
	 */
	public void addXPLabel(int xp, float x, float y){
		TransientLabel t = new TransientLabel();
		t.type = TransientLabelType.xp;
		t.text = "+" + String.valueOf(xp) + " XP";
		t.x = x;
		t.y = y;
		t.age = 0f;
		t.lifeSpan = XP_LABEL_LIFESPAN;
		t.colour = XP_LABEL_COLOUR;
		_transientLabelsLock.writeLock().lock();
		try{
			_transientLabels.add(t);
		} finally {
			_transientLabelsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Merging order: first a pending damage label for the same ship, then a visible one, and only
	 * if neither exists a new pending label. Displayed text is ceil(-value × 100)/100; for example
	 * two hits of -2 and -1.5 within 0.1 s make one label with value -3.5 shown as 3.5.
	 */
	public void addDamageLabel(float damage, float x, float y, int shipID, boolean addPending){
		_transientLabelsLock.writeLock().lock();
		try{
			boolean blnAdded = false;
			for (TransientLabel l:_pendingLabels){
				if (l.type == TransientLabelType.damage && l.shipID == shipID){
					l.value = l.value + damage;
					l.text = String.valueOf(Math.ceil(-l.value * 100)/100);
					blnAdded = true;
					break;
				}
			}
			if (!blnAdded){
				for (TransientLabel l:_transientLabels){
					if (l.type == TransientLabelType.damage && l.shipID == shipID){
						l.value = l.value + damage;
						l.text = String.valueOf(Math.ceil(-l.value * 100)/100);
						// Halving the age keeps a topped-up label on screen longer and shrinks its
						// growing scale: at 2 s into a 3.5 s life it drops back to 1 s.
						l.age = l.age /2;
						blnAdded = true;
						break;
					}
				} 
			}
			if (!blnAdded){
				TransientLabel t = new TransientLabel();
				t.type = TransientLabelType.damage;
				t.value = damage;
				t.text = String.valueOf(Math.ceil(-damage * 100)/100);
				t.x = x;
				t.y = y;
				t.age = 0f;
				t.lifeSpan = DAMAGE_LABEL_LIFESPAN;
				t.colour = DAMAGE_LABEL_COLOUR;
				t.shipID = shipID;
				t.pendingFor = 0f;
				_pendingLabels.add(t);
			}
		} finally {
			_transientLabelsLock.writeLock().unlock();
		}
	}

	/**
	 * Damage labels live 3.5 s, grow from scale 0.6 to 1.3, and drift by DAMAGE_LABEL_DELTA_Y ×
	 * viewScale/2 world units over their life (see the end of draw).
	 */
	private final float DAMAGE_LABEL_LIFESPAN = 3.5f;
	private final float DAMAGE_LABEL_SCALE_FROM = 0.6f;
	private final float DAMAGE_LABEL_SCALE_TO = 1.3f;
	private final float DAMAGE_LABEL_DELTA_X = 0f;
	private final float DAMAGE_LABEL_DELTA_Y = -2f;
	private final float[] DAMAGE_LABEL_COLOUR = {0.2f, 1f, 0.5f, 1f};
	
	/**
	 * Stored for draw, which passes it to the shader uniform, multiplies it into sprite alpha and
	 * text alpha.
	 */
	public void setAlpha(float alpha){
		_alpha = alpha;
	}
	
	/**
	 * Update converts the position to UI units and colours the marker green when valid and red
	 * otherwise; a null target hides it.
	 */
	public void setTarget(Vector3D target, boolean isValid){
		_target = target;
		_targetValid = isValid;
	}
	
	/**
	 * The marker is scaled to twice the radius in Update, with the same green or red rule as
	 * setTarget.
	 */
	public void setAreaTarget(Vector3D target, float radius, boolean isValid){
		_areaTarget = target;
		_areaTargetRadius = radius;
		_areaTargetValid = isValid;
	}
		
	/**
	 * An id of 0 means no target ship; draw skips the target circle in that case.
	 */
	public void setTargetShip(int targetShipID){
		_targetShipID = targetShipID;
	}
	
	/**
	 * While an aim replay runs, Update takes aim points from drawAim instead of the touch. The aim
	 * is shown only once a replayed aim has been processed.
	 */
	public void setAimReplayStarted(){
		_replayingAim = true;
	}
	
	/**
	 * Clearing _pendingAimReceived hides the aim until a new replay delivers data.
	 */
	public void setAimReplayEnded(){
		_replayingAim = false;
		_pendingAimReceived = false;
	}
	
	private boolean _replayingAim;
	private boolean _pendingAimReceived;	

	private ReentrantReadWriteLock _weaponsThreadLock;
	private ArrayList<PowerUp> _powerUps;
	private ArrayList<Ship> _ships;
	private ArrayList<IWeapon> _activeWeapons;
	private ReentrantReadWriteLock _transientLabelsLock;
	private int _targetShipID;
	/**
	 * _pendingAimData is set by drawAim and consumed by one Update. _lastPendingAimData keeps the
	 * last consumed aim so a forced projection can rebuild without new data.
	 */
	private AimData _pendingAimData, _lastPendingAimData;

	/**
	 * Per-frame step, in order: position target markers, decide aim visibility and rebuild
	 * geometry if needed, fill the icon cache, prune ship names, promote pending labels, age and
	 * expire labels, set the bounce scale, and store the lists draw will use. It must run before
	 * draw in each frame.
	 */
	public void Update(float deltaTime, Game game, Level level, ArrayList<Ship> ships, ArrayList<PowerUp> powerUps, 
			PointF touchPoint, ArrayList<PlanetDef> planets, WeaponType currentWeapon, 
			ArrayList<IWeapon> activeWeapons, MyRenderer.TouchMode touchMode, boolean lookMode, float viewScale, boolean forceAim, boolean forceProjection, Float spreadAngle){
		_isReplay = touchMode == MyRenderer.TouchMode.replay;
		_lookMode = lookMode;
		_uiAge += deltaTime;
		if (_target != null){
			// World coordinates become UI units by × 2/viewScale; for example x = 5 with viewScale
			// 10 gives 1.
			targetSprite.setPosition(_target.x * 2/viewScale, _target.y * 2/viewScale, 0f);
			if (_targetValid){
				targetSprite.setColor(0.2f, 0.8f,0.2f);
			} else {
				targetSprite.setColor(0.8f, 0.2f,0.2f);
			}
		}
		if (_areaTarget != null){
			areaTargetSprite.setPosition(_areaTarget.x * 2/viewScale, _areaTarget.y * 2/viewScale, 0f);
			areaTargetSprite.setScale(_areaTargetRadius * 2);
			if (_areaTargetValid){
				areaTargetSprite.setColor(0.2f, 0.8f,0.2f);
			} else {
				areaTargetSprite.setColor(0.8f, 0.2f,0.2f);
			}
		}
		// Whatever this sets is overwritten by the replay test just below; the branches further
		// down then choose the final flag.
		if (touchPoint == null || touchMode == MyRenderer.TouchMode.none){
			blnShowAim = false;
		}
		// During replay the aim is shown only after at least one AimData has been applied, and
		// only while the touch mode is replay.
		if (_replayingAim && _pendingAimReceived && touchMode == MyRenderer.TouchMode.replay){
			blnShowAim = true;
		} else {
			blnShowAim = false;
		}
		if (_replayingAim){
			AimData aimData = _pendingAimData;
			// With forceProjection and no new data, the last replayed aim is reused so the
			// geometry can still be rebuilt.
			if (aimData == null && forceProjection && _lastPendingAimData != null){
				aimData = _lastPendingAimData;
			}
			if (aimData != null){
				// The replayed aim carries its own sensor range, which replaces _projectionTime
				// until resetSensorRange.
				_projectionTime = aimData.getSensorRange();
				float[] texCoords = InitLines(game, viewScale, aimData.getWeaponType(), aimData.getX(), aimData.getY());
				// Lasers have only the straight line; other weapons also get the simulated path,
				// starting from the aim vector relative to the active ship.
				if (aimData.getWeaponType() != WeaponType.laser && aimData.getWeaponType() != WeaponType.healLaser){
					GenerateSensorLines(new Vector3D(aimData.getX(), aimData.getY(), 0).minus(game.activePlayer.activeShip.position), game, viewScale, spreadAngle, aimData.getWeaponType(), texCoords);
				}
				CompleteLines(aimData.getWeaponType(), texCoords);
				touchX = aimData.getX();
				touchY = aimData.getY();
				_lastPendingAimData = aimData;
				_pendingAimData = null;
				_pendingAimReceived = true;
			}
		} else {
			// && binds tighter than ||: rebuild when in aim mode with a moved touch, or when
			// forced by forceAim or forceProjection, always provided a touch point exists.
			if (touchPoint != null && (touchMode == MyRenderer.TouchMode.aim && (touchPoint.x != lastTouchPoint.x || touchPoint.y != lastTouchPoint.y) || forceAim || forceProjection)){
				if ((touchMode == MyRenderer.TouchMode.aim) && (touchPoint.x != lastTouchPoint.x || touchPoint.y != lastTouchPoint.y) || forceAim){
					blnShowAim = true;
				}
				// Geometry is rebuilt only if the point differs from touchX and touchY or a
				// projection is forced, so forceAim with an unchanged point only re-shows the
				// existing geometry.
				if (touchPoint != null && (touchX != touchPoint.x || touchY != touchPoint.y || forceProjection)){
					touchX = touchPoint.x;
					touchY = touchPoint.y;
					float[] texCoords = InitLines(game, viewScale, currentWeapon, touchPoint.x, touchPoint.y);
					if (currentWeapon != WeaponType.laser && currentWeapon != WeaponType.healLaser){
						GenerateSensorLines(new Vector3D(touchPoint.x, touchPoint.y, 0).minus(game.activePlayer.activeShip.position), game, viewScale, spreadAngle, currentWeapon, texCoords);
					}
					CompleteLines(currentWeapon, texCoords);
					lastTouchPoint.x = touchPoint.x;
					lastTouchPoint.y = touchPoint.y;
				}
			} else if (touchMode == MyRenderer.TouchMode.aim){
				blnShowAim = true;
			} else if (!_replayingAim){
				blnShowAim = false;
			}
		}
		// Icon sprites are created here rather than in draw, so draw never allocates textures for
		// new ship types.
		for (Ship s:ships){
			int iconID = s.getShipDef().getIconResource();
			if (!resourceIcons.containsKey(iconID)){
				resourceIcons.put(iconID, new Sprite(_context, new Vector3D(), null, HUD_ICON_SIZE * 0.9f, HUD_ICON_SIZE * 0.9f, 0.5f, iconID, _options));
			}
		}
		int rCount = 0;
		removeNames.clear();
		// Ids are gathered first and removed afterwards, because removing from shipNames during
		// its entrySet loop would throw ConcurrentModificationException.
		for (Map.Entry<Integer, UIText> kvp:shipNames.entrySet()){
			int shipID = kvp.getKey();
			boolean blnStillExists = false;
			for (Ship s:ships){
				if (s.getID() == shipID){
					blnStillExists = true;
				}
			}
			if (!blnStillExists){
				removeNames.add(shipID);
				rCount++;
			}
		}
		for (int i=0; i<rCount; i++){
			int shipID = removeNames.get(i);
			shipNames.remove(shipID);
		}
		if (powerUps != null){
			for (PowerUp p:powerUps){
				int iconID = p.getIconResource();
				if (!resourceIcons.containsKey(iconID)){
					resourceIcons.put(iconID, new Sprite(_context, new Vector3D(), null, HUD_ICON_SIZE * 0.9f, HUD_ICON_SIZE * 0.9f, 0.5f, iconID, _options));
				}
			}
		}
		// The weapons list is iterated under the shared read lock because another thread changes
		// it.
		_weaponsThreadLock.readLock().lock();
		try{
			if (activeWeapons != null){
				for (int i=0,activeWeaponsNumber=activeWeapons.size();i<activeWeaponsNumber;i++) {
					IWeapon a = activeWeapons.get(i);
					if (a instanceof Projectile){
						int iconID = Inventory.getIconResource(a);
						if (!resourceIcons.containsKey(iconID)){
							resourceIcons.put(iconID, new Sprite(_context, new Vector3D(), null, HUD_ICON_SIZE * 0.9f, HUD_ICON_SIZE * 0.9f, 0.5f, iconID, _options));
						}
					}
				}
			}
		} finally {
			_weaponsThreadLock.readLock().unlock();
		}
		// The list is walked backwards so remove(i) never shifts entries not yet visited. A label
		// moves to _transientLabels once pendingFor exceeds 0.1 s.
		_transientLabelsLock.readLock().lock();
		try{
			if (_pendingLabels.size() > 0){
				for (int i=_pendingLabels.size()-1;i>=0;i--){
					TransientLabel l = _pendingLabels.get(i);
					l.pendingFor = l.pendingFor + deltaTime;
					if (l.pendingFor > MAX_PENDING_LABEL_TIME){
						_transientLabels.add(_pendingLabels.remove(i));
					}
				}
			}
		} finally {
			_transientLabelsLock.readLock().unlock();
		}
		// Scale grows linearly with age; for example a damage label at 1.75 s of 3.5 s gets 0.6 +
		// 1.75 × 0.7 / 3.5 = 0.95.
		if (_transientLabels.size() > 0){
			_transientLabelsLock.readLock().lock();
			try{
				for (TransientLabel l:_transientLabels){
					l.age = l.age + deltaTime;
					if (l.age >= l.lifeSpan){
						expiredTransientLabels.add(l);
					}
					if (l.type == TransientLabelType.damage){
						l.scale = DAMAGE_LABEL_SCALE_FROM + l.age * (DAMAGE_LABEL_SCALE_TO - DAMAGE_LABEL_SCALE_FROM)/l.lifeSpan;
					} else {
						l.scale = XP_LABEL_SCALE_FROM + l.age * (XP_LABEL_SCALE_TO - XP_LABEL_SCALE_FROM)/l.lifeSpan;
					}
				}
			} finally {
				_transientLabelsLock.readLock().unlock();
			}
			// Removal happens after the loop, since removing while iterating would throw
			// ConcurrentModificationException; the write lock keeps draw from iterating meanwhile.
			if (expiredTransientLabels.size() > 0){
				_transientLabelsLock.writeLock().lock();
				try{
					while(true){
						TransientLabel t = expiredTransientLabels.poll();
						if (t == null){
							break;
						} else {
							_transientLabels.remove(t);
						}
					}
				} finally {
					_transientLabelsLock.writeLock().unlock();
				}
			}
		}
		// Both circles pulse between scale 1 and 1.5 over a 1.4 s period, driven by _uiAge.
		activeShipCircle.setScale(MathUtils.bounce(_uiAge, 1, ACTIVE_SHIP_ICON_SCALE_TO, ACTIVE_SHIP_ICON_BOUNCE_PERIOD));
		targetShipCircle.setScale(MathUtils.bounce(_uiAge, 1, ACTIVE_SHIP_ICON_SCALE_TO, ACTIVE_SHIP_ICON_BOUNCE_PERIOD));
		// References are kept so draw uses the same lists this Update examined.
		_ships = ships;
		_powerUps = powerUps;
		_activeWeapons = activeWeapons;
	}
	
	private final float ACTIVE_SHIP_ICON_SCALE_TO = 1.5f;
	private final float ACTIVE_SHIP_ICON_BOUNCE_PERIOD = 1.4f;
	
	/**
	 * Builds the straight aim quad from the active ship to the aim point in UI units, sets
	 * lineCoords, lineColors and the float counts, and returns its texture coordinates. For lasers
	 * the aim point is scaled along the ship-to-touch line: ship at (0,0), touch (10,0) and factor
	 * 0.5 give (5,0).
	 */
	private float[] InitLines(Game game, float viewScale, WeaponType weaponType, float touchX, float touchY){
		
		Ship activeShip = game.activePlayer.activeShip;
		blnShowSpread = false;
		if (weaponType == WeaponType.laser || weaponType == WeaponType.healLaser){
			if (laserTargetLengthFactor != 1){
				touchX = activeShip.position.x + (touchX - activeShip.position.x) * laserTargetLengthFactor;
				touchY = activeShip.position.y + (touchY - activeShip.position.y) * laserTargetLengthFactor;
			}
		}
		// Perpendicular offset of half the line thickness
		float dy = -((activeShip.position.y * 2/viewScale) - (touchY * 2/viewScale));
		float dx = (activeShip.position.x * 2/viewScale) - (touchX * 2/viewScale);
		// For ship (0,0) and aim (1,0) in UI units, dy = 0 and dx = -1, so offsetScale = 0.08 and
		// the offset is (0, -0.08): perpendicular to the line with length half of LINE_THICKNESS.
		float offsetScale = (float) (LINE_THICKNESS / 2 / Math.sqrt(dy * dy + dx * dx));
		float xOffset = dy * offsetScale;
		float yOffset = dx * offsetScale;
		// Vertex order for a triangle strip: aim end on both sides, ship end on both sides, then
		// the ship end repeated. This lets the same strip carry on from the ship into the
		// trajectory vertices appended by CompleteLines; z = -0.1 for every vertex.
		float[] coords = {
				touchX * 2/viewScale + xOffset, touchY * 2/viewScale + yOffset, -0.1f,   // top left
				touchX * 2/viewScale - xOffset, touchY * 2/viewScale - yOffset, -0.1f,   // bottom left
				activeShip.position.x * 2/viewScale + xOffset, activeShip.position.y * 2/viewScale + yOffset, -0.1f,   // top left2
				activeShip.position.x * 2/viewScale - xOffset, activeShip.position.y * 2/viewScale - yOffset, -0.1f,   // bottom left2    
				activeShip.position.x * 2/viewScale - xOffset, activeShip.position.y * 2/viewScale - yOffset, -0.1f,   // bottom left second triangle    
				activeShip.position.x * 2/viewScale + xOffset, activeShip.position.y * 2/viewScale + yOffset, -0.1f    // bottom right second triangle
		};
		lineCoords = coords;	
		// Every vertex of the straight line gets the same opaque reddish colour: 6 vertices × 4
		// floats = 24.
		float [] clr = {1, 0.3f, 0.3f, 1};
		float[] colour0opaque = {clr[0], clr[1], clr[2], 1};
		float[] colours = {colour0opaque[0], colour0opaque[1], colour0opaque[2], colour0opaque[3], colour0opaque[0], colour0opaque[1], colour0opaque[2], colour0opaque[3], colour0opaque[0], colour0opaque[1], colour0opaque[2], colour0opaque[3], 
				colour0opaque[0], colour0opaque[1], colour0opaque[2], colour0opaque[3], colour0opaque[0], colour0opaque[1], colour0opaque[2], colour0opaque[3], colour0opaque[0], colour0opaque[1], colour0opaque[2], colour0opaque[3]};
		lineColors = colours;	

		// Length is measured between the aim end and the ship end on the same side. u runs from 0
		// to 5 × length, so the texture coordinate advances by 5 per UI unit of line.
		float length = (float)Math.sqrt((coords[0] - coords[6]) * (coords[0] - coords[6]) + (coords[1] - coords[7]) * (coords[1] - coords[7]));
		float[] texCoords2 = {0, 0,
				0, 1,
				length * 5, 0,
				length * 5, 1,
				length * 5, 0,
				length * 5, 1};
		
		// Counts are floats: 18 for the vertices and 24 for the colours.
		numVertices = lineCoords.length;
		numColors = lineColors.length;
		return texCoords2;
		
	}
	
	/**
	 * Simulates the projectile path from just outside the hull, turns it into a thick textured
	 * strip in verts, colours and uvs, and optionally builds the spread wedge. v is the world aim
	 * vector from the ship to the aim point, passed as a fresh object, so it can be modified here.
	 */
	private void GenerateSensorLines(Vector3D v, Game game, float viewScale, Float spreadAngle, WeaponType weaponType, float[] texCoords2){

		// Halve the aim vector and start the projection just outside the ship's hull
		v.multiply(0.5f);
		Vector3D projStart = game.activePlayer.activeShip.position.clone();
		// The start point is pushed out to the hull radius plus a small margin along the aim
		// direction. A copy of v is scaled, so v keeps the halved aim as the projection's velocity.
		projStart.add(v.clone().multiply((double) (game.activePlayer.activeShip.getHitRadius() + 1e-05f)/Math.abs(v.modulus())));
		// A separate copy of the start point is kept as the apex of the spread wedge.
		Vector3D spreadStart = projStart.clone();
		
		// Flight time is the projection multiplier times the ship's sensor range, quartered when
		// the sensors are hacked and capped at the torpedo lifespan. For example 4.5 × 2 = 9 s, or
		// 2.25 s when hacked.
		float lifeSpanSecs = (float)(_projectionTime * game.activePlayer.activeShip.getShipDef().sensorRange);
		if (game.activePlayer.activeShip.getSensorHacked()){
			lifeSpanSecs = lifeSpanSecs * 0.25f;
		}
		if (lifeSpanSecs > MyRenderer.TORPEDO_LIFESPAN){
			lifeSpanSecs = MyRenderer.TORPEDO_LIFESPAN;
		}
		
		// The 2/viewScale argument is the same world-to-UI factor used for every other UI
		// coordinate here, since the resulting vertices go into the same buffer as lineCoords.
		projectedProjectile.PreCalculateMotion(projStart, v, lifeSpanSecs, _simulationFPS, 2f / viewScale);	

		// Each path point becomes two vertices, one on each side, so verts and colours are twice
		// the source length, and uvs hold 2 floats per vertex. For example 300 path floats give
		// 600 vertex floats and 400 uv floats.
		if (verts == null || verts.length != projectedProjectile.projectionVertices.length * 2) {
			verts = new float[projectedProjectile.projectionVertices.length * 2];
		}
		if (colours == null || colours.length != projectedProjectile.projectionColors.length * 2) {
			colours = new float[projectedProjectile.projectionColors.length * 2];
		}
		if (uvs == null || uvs.length != verts.length * 2 / 3){
			uvs = new float[verts.length * 2 / 3];
		}
		float xOffset = 0f, yOffset = 0f;
		int vertsCtr = 0;
		int coloursCtr = 0;
		int uvsCtr = 0;
		int u = 0;
		float uvFraction = 0.2f;
		float uvPos = 0f;
		for (int i=0;i<projectedProjectile.projectionVertices.length;i=i+3){		// Generate a thick strip of triangles around the projected path
			
			// The offset comes from the segment to the next point; the last point has none, so it
			// reuses the previous offset.
			if (i+4 < projectedProjectile.projectionVertices.length){
				float dy = -(projectedProjectile.projectionVertices[i+4] - projectedProjectile.projectionVertices[i+1]);
				float dx = projectedProjectile.projectionVertices[i+3] - projectedProjectile.projectionVertices[i];
				float offsetScale = (float) (LINE_THICKNESS / 2 / Math.sqrt(dy * dy + dx * dx));
				xOffset = dy * offsetScale;
				yOffset = dx * offsetScale;
			}
			verts[vertsCtr++] = projectedProjectile.projectionVertices[i] + xOffset;   // top left
			verts[vertsCtr++] = projectedProjectile.projectionVertices[i+1] + yOffset;   // top left
			verts[vertsCtr++] = projectedProjectile.projectionVertices[i+2];   // top left
			verts[vertsCtr++] = projectedProjectile.projectionVertices[i] - xOffset;   // bottom left
			verts[vertsCtr++] = projectedProjectile.projectionVertices[i+1] - yOffset;   // bottom left
			verts[vertsCtr++] = projectedProjectile.projectionVertices[i+2];   // bottom left
			// Each path point's RGBA colour is written for both side vertices, so u advances by 4
			// per point.
			colours[coloursCtr++] = projectedProjectile.projectionColors[u];
			colours[coloursCtr++] = projectedProjectile.projectionColors[u+1];
			colours[coloursCtr++] = projectedProjectile.projectionColors[u+2];
			colours[coloursCtr++] = projectedProjectile.projectionColors[u+3];
			colours[coloursCtr++] = projectedProjectile.projectionColors[u];
			colours[coloursCtr++] = projectedProjectile.projectionColors[u+1];
			colours[coloursCtr++] = projectedProjectile.projectionColors[u+2];
			colours[coloursCtr++] = projectedProjectile.projectionColors[u+3];
			u += 4;
			// u advances by 0.2 per path point, and v is 0 on one side and 1 on the other, so the
			// texture runs along and across the strip.
			uvs[uvsCtr++] = uvPos;
			uvs[uvsCtr++] = 0;
			uvs[uvsCtr++] = uvPos;
			uvs[uvsCtr++] = 1;
			uvPos += uvFraction;
		}
		// The totals now cover both lines and size the buffers in CompleteLines.
		numVertices = numVertices + verts.length;
		numColors = numColors + colours.length;
		// The wedge is a triangle with its apex at the start point and edges 3 world units long at
		// the aim angle ± half the spread. For an aim along +x with spread 30, the edges lie at
		// -15° and +15°.
		if (spreadAngle != null) {
			final float SPREAD_LINE_LENGTH = 3f;
			float baseAngle = (float) Math.toDegrees(Math.atan2(v.y, v.x));
			float angleStart = baseAngle - spreadAngle / 2;
			float angleEnd = angleStart + spreadAngle;				
			float[] vv = {
					spreadStart.x * 2/viewScale, spreadStart.y * 2/viewScale, 0f,
					(spreadStart.x + (float)Math.cos(Math.toRadians(angleStart)) * SPREAD_LINE_LENGTH) * 2/viewScale, (spreadStart.y + (float)Math.sin(Math.toRadians(angleStart)) * SPREAD_LINE_LENGTH) * 2/viewScale, 0f, 
					(spreadStart.x + (float)Math.cos(Math.toRadians(angleEnd)) * SPREAD_LINE_LENGTH) * 2/viewScale, (spreadStart.y + (float)Math.sin(Math.toRadians(angleEnd)) * SPREAD_LINE_LENGTH) * 2/viewScale, 0f,
			};    
			// A new direct buffer is allocated each time the wedge is rebuilt; draw reads it while
			// blnShowSpread is true.
			ByteBuffer bb = ByteBuffer.allocateDirect(vv.length * 4);
			bb.order(ByteOrder.nativeOrder());
			vertexBufferSpread = bb.asFloatBuffer();
			vertexBufferSpread.put(vv);
			vertexBufferSpread.position(0);
			blnShowSpread = true;
		} else {
			blnShowSpread = false;
		}

	}
	
	/**
	 * Packs the straight quad, followed by the trajectory strip for non-laser weapons, into single
	 * vertex, colour and texture buffers, so draw can render everything as one triangle strip. The
	 * three branches must agree on the weapon test or the buffers would not line up.
	 */
	private void CompleteLines(WeaponType weaponType, float[] texCoords2){

		// numVertices counts floats, so floats × 4 bytes gives the byte size; the trajectory part
		// fits only when GenerateSensorLines ran for this same weapon.
		ByteBuffer bb = ByteBuffer.allocateDirect(numVertices * 4);// A float has 4 bytes
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();
		vertexBuffer.put(lineCoords);
		if (weaponType != WeaponType.laser && weaponType != WeaponType.healLaser){
			vertexBuffer.put(verts);
		}
		vertexBuffer.position(0);

		// initialize byte buffer for the colors
		ByteBuffer dlb = ByteBuffer.allocateDirect(numColors * 4);// A float has 4 bytes
		dlb.order(ByteOrder.nativeOrder());
		colorBuffer = dlb.asFloatBuffer();
		colorBuffer.put(lineColors);
		if (weaponType != WeaponType.laser && weaponType != WeaponType.healLaser){
			colorBuffer.put(colours);
		}
		colorBuffer.position(0);
		
		int numTexturePoints;
		if (weaponType == WeaponType.laser || weaponType == WeaponType.healLaser){
			numTexturePoints = texCoords2.length;
		} else {
			numTexturePoints = texCoords2.length + uvs.length;
		}
		ByteBuffer bbu = ByteBuffer.allocateDirect(numTexturePoints * 4);
		bbu.order(ByteOrder.nativeOrder());
		textureBuffer = bbu.asFloatBuffer();
		textureBuffer.put(texCoords2);
		if (weaponType != WeaponType.laser && weaponType != WeaponType.healLaser){
			// The uv array is first wrapped by TextureUtils.getTextureBuffer, and put then copies
			// that buffer's remaining floats after the straight line's coordinates.
			FloatBuffer u = TextureUtils.getTextureBuffer(uvs);
			textureBuffer.put(u);
		}
		textureBuffer.position(0);
			
	}

	/**
	 * Sets both the base value and the current value; resetSensorRange later restores the current
	 * value from the base.
	 */
	public void setSensorRange(double sensorRange){
		simulationTime = sensorRange;
		_projectionTime = sensorRange;
	}
	
	public void resetSensorRange(){
		_projectionTime = simulationTime;
	}
	
	public double getSensorRange(){
		return _projectionTime;
	}
	
	public void setBotThinking(boolean isBotThinking){
		_botThinking = isBotThinking;
	}
	
	/**
	 * Builds the text matrices and loads the font, so it must be called with the surface size
	 * before draw. The ortho spans the shorter screen side in pixels centred on zero. For
	 * 1920×1080 the frustum spans x ±1.78 and y ±1, and the ortho spans ±540.
	 */
	public void setScreen(int screenWidth, int screenHeight){
		float ratio = (float) screenWidth / screenHeight;	
		
		if (screenWidth > screenHeight){
			Matrix.frustumM(textProjMatrix, 0, -ratio, ratio, -1, 1, 1, 10);
		} else {
			Matrix.frustumM(textProjMatrix, 0, -1, 1, -1 / ratio, 1 / ratio, 1, 10);
		}
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		int dim0;
		if (screenWidth > screenHeight){
			dim0 = screenHeight;
		} else {
			dim0 = screenWidth;
		}
		Matrix.orthoM(textMVMatrix, 0, -dim0/2, dim0/2, -dim0/2, dim0/2, 0.1f, 100);
		Matrix.multiplyMM(textMvpMatrix, 0, textProjMatrix, 0, textMVMatrix, 0);

		try {
			// A new text renderer is created on every call; if construction throws, the error is
			// logged and glText keeps its previous value.
			glText = new GLText(_context.getAssets());
		} catch (Exception ex){
			Provider.logError2(_context, ex, "");
		}

		// Font size is height/36, at least 20 pixels: 1080/36 = 30. The two padding values are
		// 30/7 = 4 by integer division.
		int minfontsize = (int) (screenHeight / 36f);
		if (minfontsize < MIN_ICON_TEXT_SIZE){
			minfontsize = MIN_ICON_TEXT_SIZE;
		}
		glText.load( "neuropol_postero.ttf", minfontsize, Math.round(minfontsize/7), Math.round(minfontsize/7) );
		// The width of the digit 8 serves as a reference character width.
		_textWidth = glText.getCharWidth("8".charAt(0));
		_textHeight = glText.getCharHeight();
	}

	private float[] mvpMatrix = new float[16];	
	/**
	 * Both getters return this object's own arrays, which draw overwrites on every call.
	 */
	public float[] getProjMatrix(){
		return mProjMatrix;
	}
	public float[] getViewMatrix(){
		return arena_VMatrix;
	}
	
	/**
	 * Sets the arena camera, then draws in order: the spread wedge, the aim strip and touch
	 * circle, the target markers, edge indicators for projectiles, power-ups and ships, on-screen
	 * ship bars, the active and target ship circles, the look-mode overlay, and finally all text
	 * on top. The camera at z 20.6 with clip range 15 to 21 keeps world z from -0.4 to 5.6.
	 */
	public void draw(Game game, float xScrollPos, float viewScale, float xOffset, float yOffset, Level level){
		_uiWidth = 2f * xScrollPos/viewScale;
		Matrix.orthoM(mProjMatrix, 0, -_uiWidth, _uiWidth, -_uiHeight, _uiHeight, 15, 21);
		Matrix.setLookAtM(arena_VMatrix, 0, 0.0f, 0.0f, 20.6f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);
		Matrix.translateM(arena_VMatrix, 0, xOffset * 2  /viewScale, yOffset * 2 / viewScale, 0f);
		Matrix.multiplyMM(mvpMatrix, 0, mProjMatrix, 0, arena_VMatrix, 0);
		// Distance, energy and fuel texts are rebuilt each frame through getUIText, so only texts
		// requested during this draw are rendered.
		uiText.clear();
		// Add program to OpenGL environment
		GLES20.glUseProgram(program);
		// Enable the position and colour attribute arrays
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		UtilsGL.checkGlError("glEnableVertexAttribArray");
		GLES20.glEnableVertexAttribArray(mColorHandle);
		UtilsGL.checkGlError("glEnableVertexAttribArray");
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
		UtilsGL.checkGlError("glUniformMatrix4fv");
		GLES20.glUniform1f(mAlphaHandle, _alpha);
		UtilsGL.checkGlError("glUniform1f");
		// The wedge is drawn untextured from its own buffers before the strip, so it lies
		// underneath.
		if (blnShowAim){
			if (blnShowSpread){
				vertexBufferSpread.position(0);
				GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, vertexBufferSpread);
				UtilsGL.checkGlError("glVertexAttribPointer");
				colorBufferSpread.position(0);
				GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false, 4*4, colorBufferSpread);
				UtilsGL.checkGlError("glVertexAttribPointer");
				GLES20.glUniform1f(mUseTextureHandle, 0f);
				// Draw the triangle
				GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 3);
			}
			// numVertices/3 converts the float count to a vertex count for the strip, which is
			// drawn textured with the line texture on unit 0.
			GLES20.glUniform1f(mUseTextureHandle, 1f);
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3*4, vertexBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
			GLES20.glVertexAttribPointer(mColorHandle, 4, GLES20.GL_FLOAT, false, 4*4, colorBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
			GLES20.glUniform1i(mTextureUniformHandle, 0);
			UtilsGL.checkGlError("glUniform1i");
			GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
			GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 2*4, textureBuffer);
			UtilsGL.checkGlError("glVertexAttribPointer");
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, numVertices/3);

			// The touch circle marks the aim point in UI units.
			touchCircle.setPosition(touchX * 2/viewScale, touchY * 2/viewScale, 0f);
			touchCircle.setAlpha(_alpha);
			touchCircle.draw(mvpMatrix);
		}
		// Disable vertex arrays
		GLES20.glDisableVertexAttribArray(mPositionHandle);
		GLES20.glDisableVertexAttribArray(mColorHandle);
		if (_target != null){
			targetSprite.setAlpha(_alpha);
			targetSprite.draw(mvpMatrix);
		}
		if (_areaTarget != null){
			areaTargetSprite.setAlpha(_alpha);
			areaTargetSprite.draw(mvpMatrix);
		}
		glText.setScale(1f);
		// These text offsets are shared by all three indicator loops below and keep their last
		// assigned value between items.
		float xTextOffset = 0f, yTextOffset = 0f;
		_weaponsThreadLock.readLock().lock();
		try{
			if (_activeWeapons != null){
				float x, y;
				for (IWeapon w:_activeWeapons){
					if (w instanceof Projectile){
						x = ((Projectile) w).position.x;
						y = ((Projectile) w).position.y;
						boolean blnOffScreen = false;
						// The visible world area is x within -xOffset ± xScrollPos and y within
						// -yOffset ± viewScale. An object outside it is pinned inside by a third
						// of the icon size × viewScale; for example with xScrollPos 8, icon width
						// 0.25 and viewScale 4, x becomes 8 - 0.33 = 7.67.
						if (x > -xOffset + xScrollPos){
							x = -xOffset + xScrollPos - weaponIcon.getWidth() * viewScale/3;
							xTextOffset = - weaponIcon.getWidth() * viewScale/4;
							blnOffScreen = true;
						}
						if (y > -yOffset + viewScale){
							y = -yOffset + viewScale - weaponIcon.getHeight() * viewScale/3;
							yTextOffset = - weaponIcon.getHeight() * viewScale/4;
							blnOffScreen = true;
						}
						if (x < -xOffset - xScrollPos){
							x = -xOffset - xScrollPos + weaponIcon.getWidth() * viewScale/3;
							xTextOffset = weaponIcon.getWidth() * viewScale/4;
							blnOffScreen = true;
						}
						if (y < -yOffset - viewScale){
							y = -yOffset - viewScale + weaponIcon.getHeight() * viewScale/3;
							yTextOffset = weaponIcon.getHeight() * viewScale/4;
							blnOffScreen = true;
						}
						if (blnOffScreen){
							weaponIcon.setPosition(x * 2/viewScale, y * 2/viewScale, 0f);
							weaponIcon.setAlpha(_alpha);
							weaponIcon.draw(mvpMatrix);
							if (resourceIcons.containsKey(Inventory.getIconResource(w))){
								Sprite s = resourceIcons.get(Inventory.getIconResource(w));
								s.setPosition(x * 2/viewScale, y * 2/viewScale, 0f);
								s.setAlpha(_alpha);
								s.draw(mvpMatrix);
							}
							// The text shows the distance from the view centre rounded up to one
							// decimal: 12.34 becomes ceil(123.4)/10 = 12.4.
							UIText t = getUIText("w" + w.getID());
							t.text = String.valueOf(Math.ceil(10f * Math.sqrt((((Projectile) w).position.x + xOffset) * (((Projectile) w).position.x + xOffset) + (((Projectile) w).position.y + yOffset) * (((Projectile) w).position.y + yOffset)))/10);
							// The factor _screenWidth/(2 × xScrollPos) converts world units to
							// text pixels. Text on the right or upper half is shifted by its
							// length or height so it stays on screen.
							t.x = _screenWidth * (x + xOffset + xTextOffset)/(xScrollPos * 2);
							if (t.x > 0){
								t.x = t.x - glText.getLength(t.text);
							}
							t.y = _screenWidth * (y + yOffset + yTextOffset)/(xScrollPos * 2);
							if (t.y > 0){
								t.y = t.y - _textHeight;
							}
							if (t.colour == null){
								t.colour = new float[]{1f, 1f, 1f};
							} else {
								t.colour[0] = 1f;
								t.colour[1] = 1f;
								t.colour[2] = 1f;
							}
							t.scale = 0.75f;
						} else {
							// On-screen projectiles get a grey life arc below them. The texture
							// rotation goes from 0 to -180 as life elapses: a 10 s lifespan with 4
							// s remaining gives r = 6 and v = -108.
							removeUIText("w" + w.getID());
							weaponLife.setPosition(w.getPosition().x * 2/viewScale, (w.getPosition().y ) * 2/viewScale - weaponLife.getHeight() / 2, w.getPosition().z);
							weaponLife.setColor(0.5f, 0.5f, 0.5f);
							weaponLife.setRotation(180f, 0.0f, 0.0f, 1.0f);
							float r = w.getLifespanSecs() - w.getLifeRemainingSecs();	
							float v = -180f * r / w.getLifespanSecs();
							weaponLife.setTextureRotation(v);
							weaponLife.draw(mvpMatrix);
						}
					}
				}
			}
			
		} finally {
			_weaponsThreadLock.readLock().unlock();
		}
		// Power-ups use the same pinning and distance-text scheme as projectiles, but get no life
		// arc when on screen.
		if (_powerUps != null){
			for (PowerUp p:_powerUps){
				float x = p.getPosition().x;
				float y = p.getPosition().y;
				boolean blnOffScreen = false;
				if (x > -xOffset + xScrollPos){
					x = -xOffset + xScrollPos - powerUpIcon.getWidth() * viewScale/3;
					xTextOffset = - powerUpIcon.getWidth() * viewScale/4;
					blnOffScreen = true;
				}
				if (y > -yOffset + viewScale){
					y = -yOffset + viewScale - powerUpIcon.getHeight() * viewScale/3;
					yTextOffset = - powerUpIcon.getHeight() * viewScale/4;
					blnOffScreen = true;
				}
				if (x < -xOffset - xScrollPos){
					x = -xOffset - xScrollPos + powerUpIcon.getWidth() * viewScale/3;
					xTextOffset = powerUpIcon.getWidth() * viewScale/4;
					blnOffScreen = true;
				}
				if (y < -yOffset - viewScale){
					y = -yOffset - viewScale + powerUpIcon.getHeight() * viewScale/3;
					yTextOffset = powerUpIcon.getHeight() * viewScale/4;
					blnOffScreen = true;
				}
				if (blnOffScreen){
					powerUpIcon.setPosition(x * 2/viewScale, y * 2/viewScale, 0f);
					powerUpIcon.setAlpha(_alpha);
					powerUpIcon.draw(mvpMatrix);
					if (resourceIcons.containsKey(p.getIconResource())){
						Sprite s = resourceIcons.get(p.getIconResource());
						s.setPosition(x * 2/viewScale, y * 2/viewScale, 0f);
						s.setAlpha(_alpha);
						s.draw(mvpMatrix);
					}
					UIText t = getUIText("p" + p.getID());
					t.text = String.valueOf(Math.ceil(10f * Math.sqrt((p.getPosition().x + xOffset) * (p.getPosition().x + xOffset) + (p.getPosition().y + yOffset) * (p.getPosition().y + yOffset)))/10);
					t.x = _screenWidth * (x + xOffset + xTextOffset)/(xScrollPos * 2);
					if (t.x > 0){
						t.x = t.x - glText.getLength(t.text);
					}
					t.y = _screenWidth * (y + yOffset + yTextOffset)/(xScrollPos * 2);
					if (t.y > 0){
						t.y = t.y - _textHeight;
					}
					if (t.colour == null){
						t.colour = new float[]{1f, 1f, 1f};
					} else {
						t.colour[0] = 1f;
						t.colour[1] = 1f;
						t.colour[2] = 1f;
					}
					t.scale = 0.75f;
				} else {
					removeUIText("p" + p.getID());
				}
			}
		}
		// Set inside the loop once the active player's active ship is drawn, so the teammate
		// visibility rule applies only to ships visited after it.
		Ship activeShip = null;
		for (GamePlayer gp:game.players){
			for (Ship s:gp.ships){
				// Visibility is the lower of the ship's visibility and alpha. The local player's
				// ships, and outside replay the active ship's teammates, are floored at 0.5 so
				// they never vanish for their owner.
				float visibility = s.getVisibility();
				if (s.getAlpha() < visibility){
					visibility = s.getAlpha();
				}
				if (visibility < 0.5f && (s.getPlayerID() == Provider.getPlayerID(_context) || (activeShip != null && !_isReplay && s.getPlayerID() == activeShip.getPlayerID()))){
					visibility = 0.5f;
				}
				// Name labels are created once per ship and cached, then re-centred each frame
				// above the hull at hit radius plus viewScale/8.
				if (s.getShipDef().playerShipName != null && s.getShipDef().playerShipName.length() > 0){
					UIText t;
					if (!shipNames.containsKey(s.getID())){
						t = new UIText();
						t.text = s.getShipDef().playerShipName;
						t.colour = s.getTeamColor();
						t.scale = 0.6f;
						shipNames.put(s.getID(), t);
					} else {
						t = shipNames.get(s.getID());
					}
					t.alpha = visibility;
					float tWidth = 0f;
					if (t.text != null){
						tWidth = glText.getLength(t.text);
					}
					t.x = _screenWidth * (s.getPosition().x + xOffset) / (2 * xScrollPos) - t.scale * tWidth/2;
					t.y = _screenWidth * (s.getPosition().y + s.getHitRadius() + 0.5f * viewScale/4 + yOffset) / (2 * xScrollPos);
				}
				float x = s.getPosition().x;
				float y = s.getPosition().y;
				boolean blnOffScreen = false;
				if (x > -xOffset + xScrollPos){
					x = -xOffset + xScrollPos - shipIcon.getWidth() * viewScale/3;
					xTextOffset = - shipIcon.getWidth() * viewScale/4;
					blnOffScreen = true;
				}
				if (y > -yOffset + viewScale){
					y = -yOffset + viewScale - shipIcon.getHeight() * viewScale/3;
					yTextOffset = - shipIcon.getHeight() * viewScale/4;
					blnOffScreen = true;
				}
				if (x < -xOffset - xScrollPos){
					x = -xOffset - xScrollPos + shipIcon.getWidth() * viewScale/3;
					xTextOffset = shipIcon.getWidth() * viewScale/4;
					blnOffScreen = true;
				}
				if (y < -yOffset - viewScale){
					y = -yOffset - viewScale + shipIcon.getHeight() * viewScale/3;
					yTextOffset = shipIcon.getHeight() * viewScale/4;
					blnOffScreen = true;
				}
				// Off-screen ships show an icon tinted with the team colour and a distance text;
				// their energy and fuel texts are removed because no bars are drawn.
				if (blnOffScreen){
					shipIcon.setPosition(x * 2/viewScale, y * 2/viewScale, 0f);
					shipIcon.setColor(s.getTeamColor()[0], s.getTeamColor()[1], s.getTeamColor()[2]);
					shipIcon.setAlpha(_alpha * visibility);
					shipIcon.draw(mvpMatrix);
					if (resourceIcons.containsKey(s.getShipDef().getIconResource())){
						Sprite sp = resourceIcons.get(s.getShipDef().getIconResource());
						sp.setPosition(x * 2/viewScale, y * 2/viewScale, 0f);
						sp.setAlpha(_alpha * visibility);
						sp.draw(mvpMatrix);
					}
					UIText t = getUIText("s" + s.getID());
					t.text = String.valueOf(Math.ceil(10f * Math.sqrt((s.getPosition().x + xOffset) * (s.getPosition().x + xOffset) + (s.getPosition().y + yOffset) * (s.getPosition().y + yOffset)))/10);
					t.x = _screenWidth * (x + xOffset + xTextOffset)/(xScrollPos * 2);
					if (t.x > 0){
						t.x = t.x - glText.getLength(t.text);
					}
					t.y = _screenWidth * (y + yOffset + yTextOffset)/(xScrollPos * 2);
					if (t.y > 0){
						t.y = t.y - _textHeight;
					}
					if (t.colour == null){
						t.colour = new float[]{s.getTeamColor()[0], s.getTeamColor()[1], s.getTeamColor()[2]};
					} else {
						t.colour[0] = s.getTeamColor()[0];
						t.colour[1] = s.getTeamColor()[1];
						t.colour[2] = s.getTeamColor()[2];
					}
					t.alpha = visibility;
					t.scale = 0.75f;
					removeUIText("se" + s.getID());
					removeUIText("sf" + s.getID());
				} else {
					removeUIText("s" + s.getID());
					shipCircle.setColor(s.getTeamColor()[0], s.getTeamColor()[1], s.getTeamColor()[2]);
					shipCircle.setPosition(s.getPosition().x * 2/viewScale, s.getPosition().y * 2/viewScale, s.getPosition().z);
					shipCircle.setAlpha(_alpha * visibility);
					shipCircle.draw(mvpMatrix);
					// draw hull boost bar first if it exists
					if (s.getHullBoost() > 0){
						shipBar.setPosition(s.getPosition().x * 2/viewScale, s.getPosition().y * 2/viewScale - shipBar.getHeight() * 1.1f / 2, s.getPosition().z);
						shipBar.setColor(0.5f, 1f, 0.35f);					
						shipBar.setRotation(180f, 0.0f, 0.0f, 1.0f);
						shipBar.setScale(1.1f);
						// The hull-boost arc is slightly larger: starting energy 100 and boost 25
						// give r = 75 and v = -135.
						float r = s.getShipDef().startingEnergy - (s.getHullBoost());			
						float v = -180f * r / s.getShipDef().startingEnergy;
						shipBar.setTextureRotation(v);	
						shipBar.setAlpha(_alpha * visibility);
						shipBar.draw(mvpMatrix);	
						shipBar.setScale(1f);
					}
					shipBar.setPosition(s.getPosition().x * 2/viewScale, s.getPosition().y * 2/viewScale - shipBar.getHeight() / 2, s.getPosition().z);
					shipBar.setColor(0.25f, 1f, 0.5f);					
					shipBar.setRotation(180f, 0.0f, 0.0f, 1.0f);
					// The energy arc excludes the boost: energy 60 with boost 10 leaves 50 of 100,
					// so r = 50 and v = -90.
					float r = s.getShipDef().startingEnergy - (s.getEnergy() - s.getHullBoost());			
					float v = -180f * r / s.getShipDef().startingEnergy;
					shipBar.setTextureRotation(v);	
					shipBar.setAlpha(_alpha * visibility);
					shipBar.draw(mvpMatrix);
					UIText t = getUIText("se" + s.getID());
					t.text = String.valueOf(Math.ceil(s.getEnergy() * 100)/100);
					// The value is placed along the arc at angle -(v × 0.92) + 195°. Arc radius in
					// UI units becomes pixels via _screenHeight/4, since the arena ortho spans 4
					// UI units vertically. For v = -90 the angle is 277.8°.
					t.x = (float)(_screenWidth * (s.getPosition().x + xOffset) / (2 * xScrollPos)
						 + ((shipBar.getWidth() * (1.1f) / 2) * Math.cos(Math.toRadians(-(v * 0.92) + 15 + 180))) * _screenHeight / 4)
						 - glText.getLength(t.text) / 2;
					t.y = (float)(_screenWidth * (s.getPosition().y + yOffset) / (2 * xScrollPos)
						 + ((shipBar.getWidth() * (1.1f) / 2) * Math.sin(Math.toRadians(-(v * 0.92) + 15 + 180))) * _screenHeight / 4)
						 - _textHeight / 2;
					t.alpha = visibility;
					if (t.colour == null){
						t.colour = new float[]{shipBar.color[0], shipBar.color[1], shipBar.color[2]};
					} else {
						t.colour[0] = shipBar.color[0];
						t.colour[1] = shipBar.color[1];
						t.colour[2] = shipBar.color[2];
					}
					// Only the active ship shows a fuel arc, mirrored above the ship with rotation
					// 0; its value text uses the same arc placement without the 180° turn.
					if (s.isActiveShip()){
						shipBar.setPosition(s.getPosition().x * 2/viewScale, s.getPosition().y * 2/viewScale + shipBar.getHeight() / 2, s.getPosition().z);
						shipBar.setColor(0.25f, 0.5f, 1f);					
						shipBar.setRotation(0.0f, 0.0f, 0.0f, 1.0f);
						float r2 = s.getMaxBurnTime() - s.getFuel();			
						float v2 = -180f * r2 / s.getMaxBurnTime();
						shipBar.setTextureRotation(v2);					
						shipBar.setAlpha(_alpha * visibility);
						shipBar.draw(mvpMatrix);	
						UIText t2 = getUIText("sf" + s.getID());
						t2.text = String.valueOf(Math.ceil(s.getFuel() * 100)/100);
						t2.x = (float)(_screenWidth * (s.getPosition().x + xOffset) / (2 * xScrollPos)
							 + ((shipBar.getWidth() * (1.1f) / 2) * Math.cos(Math.toRadians(-(v2 * 0.92) + 15))) * _screenHeight / 4)
							 - glText.getLength(t2.text) / 4;
						t2.y = (float)(_screenWidth * (s.getPosition().y + yOffset) / (2 * xScrollPos)
							 + ((shipBar.getWidth() * (1.1f) / 2) * Math.sin(Math.toRadians(-(v2 * 0.92) + 15))) * _screenHeight / 4)
							 - _textHeight / 4;
						t2.alpha = visibility;
						if (t2.colour == null){
							t2.colour = new float[]{shipBar.color[0], shipBar.color[1], shipBar.color[2]};
						} else {
							t2.colour[0] = shipBar.color[0];
							t2.colour[1] = shipBar.color[1];
							t2.colour[2] = shipBar.color[2];
						}
						if (_botThinking){
							thinkingSprite.setPosition(s.getPosition().x * 2/viewScale + thinkingSprite.getWidth(), s.getPosition().y * 2/viewScale + thinkingSprite.getHeight(), 0f);
							thinkingSprite.draw(mvpMatrix);
						}
					}
					// Records the active player's active ship for the bouncing circle and for the
					// visibility rule of later ships.
					if (s.isActiveShip() && s.getPlayerID() == game.activePlayer.getID()){
						activeShip = s;
					}
				}
			}
		}
		if (activeShip != null){
			float alpha = 1f;
			// A partly faded active ship gets a circle at 0.4 alpha if it belongs to the local
			// player, otherwise at the ship's own alpha.
			if (activeShip.getAlpha() < 1f){
				if (activeShip.getPlayerID() == Provider.getPlayerID(_context)){
					alpha = 0.4f;
				} else {
					alpha = activeShip.getAlpha();
				}
			}
			activeShipCircle.setPosition(activeShip.getPosition().x * 2/viewScale, activeShip.getPosition().y * 2/viewScale, activeShip.getPosition().z - 0.02f);
			activeShipCircle.setAlpha(_alpha * alpha);
			activeShipCircle.draw(mvpMatrix);
		}
		// The chosen target gets the bouncing circle and ends the loop. Enemy ships with hacked
		// dampers or sensors met before it are circled at scale 1.15, which stays until Update
		// sets the bounce scale again.
		if (_targetShipID != 0){
			for (Ship s:_ships){
				if (s.getID() == _targetShipID){
					targetShipCircle.setPosition(s.getPosition().x * 2/viewScale, s.getPosition().y * 2/viewScale, s.getPosition().z - 0.02f);
					targetShipCircle.draw(mvpMatrix);
					break;
				} else if ((s.getDamperHacked() || s.getSensorHacked()) && s.getPlayerID() != Provider.getPlayerID(_context)){
					targetShipCircle.setPosition(s.getPosition().x * 2/viewScale, s.getPosition().y * 2/viewScale, s.getPosition().z - 0.02f);
					targetShipCircle.setScale(1.15f);
					targetShipCircle.draw(mvpMatrix);
				}
			}
		}
		if (_lookMode){
			if (lookModeSprite == null){
				// Created on first use and sized from the xScrollPos of that call; each frame it
				// is centred on the view.
				lookModeSprite = new Sprite(_context, new Vector3D(), null, xScrollPos * 4/viewScale, 4f, 1f, R.drawable.look_mode, _options);
			}
			lookModeSprite.setPosition(- xOffset * 2 / viewScale, - yOffset * 2 / viewScale, 0f);
			lookModeSprite.setAlpha(_alpha);
			lookModeSprite.draw(mvpMatrix);
		}
		// Text uses textMvpMatrix in pixel space and is drawn after all sprites, so it sits on
		// top.
		if (uiText.size() > 0){
			for (UIText t:uiText.values()){
				glText.begin(t.colour[0], t.colour[1], t.colour[2], t.alpha * _alpha, textMvpMatrix );
				glText.setScale(t.scale);
				glText.draw(t.text, t.x, t.y);
				glText.end(); 
			}
		}
		for (UIText t:shipNames.values()){
			glText.begin(t.colour[0], t.colour[1], t.colour[2], t.alpha * _alpha, textMvpMatrix );
			glText.setScale(t.scale);
			glText.draw(t.text, t.x, t.y);
			glText.end(); 
		}
		if (_transientLabels.size() > 0){
			float r = 0;
			_transientLabelsLock.readLock().lock();
			try{
				for(TransientLabel t:_transientLabels){
					// r is the fraction of life left, from 1 for a new label to 0 at expiry. A
					// damage label drifts by (1 - r) × -2 × viewScale/2: halfway through with
					// viewScale 4 that is -2 world units in y. XP labels subtract the same offset,
					// so they drift the opposite way.
					r = (t.lifeSpan - t.age)/t.lifeSpan;
					glText.begin(t.colour[0], t.colour[1], t.colour[2], t.alpha * _alpha, textMvpMatrix );
					glText.setScale(t.scale);
					if (t.type == TransientLabelType.damage){
						glText.draw(t.text, 
								(t.x + xOffset + (1-r) * DAMAGE_LABEL_DELTA_X * viewScale/2) * _screenWidth/(xScrollPos * 2), 
								(t.y + yOffset + (1-r) * DAMAGE_LABEL_DELTA_Y * viewScale/2) * _screenWidth/(xScrollPos * 2));
					} else {
						glText.draw(t.text, 
								(t.x + xOffset - (1-r) * DAMAGE_LABEL_DELTA_X * viewScale/2) * _screenWidth/(xScrollPos * 2), 
								(t.y + yOffset - (1-r) * DAMAGE_LABEL_DELTA_Y * viewScale/2) * _screenWidth/(xScrollPos * 2));					
					}
					glText.end(); 
				}
			} finally {
				_transientLabelsLock.readLock().unlock();
			}
		}
	}

	public void setLaserTargetLengthFactor(float factor) {
		laserTargetLengthFactor = factor;
	}
	
	public float getLaserTargetLengthFactor() {
		return laserTargetLengthFactor;
	}
	
	/**
	 * Half-height of the arena ortho in UI units; draw derives the half-width from the scroll
	 * position.
	 */
	private float _uiHeight = 2f;

	private float[] textProjMatrix = new float[16];
	private float[] textMVMatrix = new float[16];
	private float[] textMvpMatrix = new float[16];
	private float[] mProjMatrix = new float[16];
	private float[] arena_VMatrix = new float[16];
	float[] touchCircleMVPMatrix = new float[16];	
	/**
	 * Only the latest aim handed over before the next Update is used; Update consumes it and
	 * clears the field.
	 */
	public void drawAim(AimData aimData) {
		_pendingAimData = aimData;
	}
	
	/**
	 * Keys are a prefix plus an id: w, p and s for projectile, power-up and ship distances, se for
	 * energy and sf for fuel.
	 */
	private HashMap<String, UIText> uiText = new HashMap<String, UIText>();
	private ArrayList<UIText> uiTextPool = new ArrayList<UIText>();

	/**
	 * An existing key returns its item. Otherwise a pooled item is reused if one is available, or
	 * a new item is created and registered under the key.
	 */
	private UIText getUIText(String key){
		if (uiText.containsKey(key)){
			return uiText.get(key);
		} else {
			if (uiTextPool.size() > 0){
				return uiTextPool.remove(0);
			} else {
				UIText u = new UIText();
				uiText.put(key, u);
				return u;
			}
		}
	}

	/**
	 * A key that is not present is ignored; a removed item goes to the pool for reuse by
	 * getUIText.
	 */
	private void removeUIText(String key){
		if (uiText.containsKey(key)){
			uiTextPool.add(uiText.remove(key));
		}
	}
}
