/*
 * Draws a docked-fleet view of a space port with OpenGL ES 2.0: a port base with a spinning ring,
 * dock modules each holding up to four player ships laid out from a JSON array, an optional moon,
 * a repair bot, eleven energy beams and floating name and power labels. onSurfaceCreated loads
 * textures and models and builds the scene, onSurfaceChanged records the surface size and sets up
 * text and a marker sprite, and onDrawFrame runs update then draw and then measures frame time for
 * the next update. Public calls such as scrollLook, singleTap, viewShip and changeShips only
 * change fields. update turns those fields into camera easing and rebuilds, so GL work stays
 * inside the renderer callbacks.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;
import android.widget.AdapterView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;

import fenvetix.postero.drawable.Background;
import fenvetix.postero.drawable.Effects;
import fenvetix.postero.drawable.EnergyArc;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.PlanetPerPixel;
import fenvetix.postero.drawable.RepairBot;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.objdata.PortBaseData2;
import fenvetix.postero.drawable.objdata.PortBaseData2Normals;
import fenvetix.postero.drawable.objdata.PortDockModuleData;
import fenvetix.postero.drawable.objdata.PortDockModuleGlowData;
import fenvetix.postero.drawable.objdata.PortRing;
import fenvetix.postero.drawable.objdata.PortRingGlow;
import fenvetix.postero.provider.GLText.GLText;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.PositionedStaticModelLit4;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;

public class SpacePortRenderer implements GLSurfaceView.Renderer {

	/**
	 * When true, onDrawFrame skips update and draw but still takes its timing measurements.
	 */
	private boolean _blnPaused;
	
	//Camera stuff
	private float eyeX = 0f;
	/**
	 * With eyeZ, fixes the camera height and depth. Only eyeX moves, and positionCamera places the
	 * eye at eyeX + 0.8 so the dock is seen at an angle.
	 */
	private float eyeY = -4f;
	private float eyeZ = 2f;
	/**
	 * Length in seconds of the camera ease started by singleTap or viewShip.
	 */
	private float easeDuration = 0.5f;
	/**
	 * Start values of a running ease. They are null when no ease runs, and update clears them
	 * together with targetEyeX.
	 */
	private Float easeFromX = null;
	private Float easeFromY = null;
	private Float easeFromFOV = null;
	/**
	 * A non-null value marks an ease in progress. update checks only this field before using the
	 * other targets and start values.
	 */
	private Float targetEyeX = null;
	private float eyeEaseElapsed = 0f;
	private float lookAtY = 0f;
	private Float targetFOVY;
	private Float targetLookAtY;
	/**
	 * Ring rotation in degrees, advanced by update and wrapped back below 360. It both rotates the
	 * ring model and places the beam end points.
	 */
	private float _portRingAngle = 0f;
	private final float _ringRotationRate = 7f;
	
	/**
	 * Width divided by height from onSurfaceChanged. It scales the horizontal extent of the
	 * frustum.
	 */
	private float _sRatio;

	//Game entities
	private JSONArray _playerShips;
	private int _metalPanelTex;
	private int _dockModuleTexture;
	/**
	 * Nullable like the other Integer maps: it is loaded only at ultra texture detail and
	 * otherwise passed to the models as null.
	 */
	private Integer _metalPanelNormalMap;
	private Integer _metalPanelSpecularMap;
	private int _dockModuleNormalMap;
	private int _dockModuleSpecularMap;
	private Integer _environmentMap;
	private int _portBaseGlowTex;
	
	private ModelLit4 _portBaseModel;
	private ModelLit4 _portBaseRingModel;
	
	/**
	 * Filled in the same loop as _shipIDs. draw and singleTap read both lists with the same index
	 * i.
	 */
	private ArrayList<PositionedStaticModelLit4> _shipModels;
	private ArrayList<PositionedStaticModelLit4> _portDockModuleModels;
	private ISphere _moon;
	private ShipBuilder _shipBuilder;
	private ArrayList<Integer> _shipIDs;
	/**
	 * Ship IDs listed here are not drawn, cannot be tapped or viewed, and are handed to the repair
	 * bot each update. Duplicates are possible because add does not check.
	 */
	private ArrayList<Integer> _selectedShips;
	private RepairBot _repairBot;
	private Background _background;
	private GLText _glText;
	private Sprite selectedShip;
	private Effects _effects;
	private EnergyArc _arc2;
	private Vector3D _arc2From;
	private Vector3D _arc2To;
	private EnergyArc _arc3;
	private Vector3D _arc3From;
	private Vector3D _arc3To;
	/**
	 * The three fixed beam origins. UpdateBeamTo copies one of them into each beam's From vector
	 * according to the beam's angle.
	 */
	private Vector3D _arcFrom1;
	private Vector3D _arcFrom2;
	private Vector3D _arcFrom3;

	/**
	 * The From/To pairs are passed once to startBeamEffect and then rewritten in place every frame
	 * by UpdateBeamTo, never replaced by new objects.
	 */
	private Vector3D _arc1From;
	private Vector3D _arc1To;
	private Vector3D _arc4From;
	private Vector3D _arc4To;
	private Vector3D _arc5From;
	private Vector3D _arc5To;
	private Vector3D _arc6From;
	private Vector3D _arc6To;
	private Vector3D _arc7From;
	private Vector3D _arc7To;
	private Vector3D _arc8From;
	private Vector3D _arc8To;
	private Vector3D _arc9From;
	private Vector3D _arc9To;
	private Vector3D _arc10From;
	private Vector3D _arc10To;
	private Vector3D _arc11From;
	private Vector3D _arc11To;
	
	private Lighting _theLighting;
	
	private final float DOCK_MODULE_SCALE = 3f;
	private final float PORT_BASE_SCALE = 2f; 
	/**
	 * Spacing along x between dock modules. Ship slot x positions are worked out from it in
	 * buildEntities.
	 */
	private final float DOCK_MODULE_WIDTH = 1.95f;

	private float[] ambientLightColor = new float[]{0.25f, 0.25f, 0.25f, 1f};
	private float[] diffuseLightColor = new float[]{.7f, .7f, .7f, 1f};
	private float[] specularLightColor = new float[]{1f, 1f, 1f, 1f};

	//MVP
	private final float perspectiveNear = 1f;
	private final float perspectiveFar = 100f;
	/**
	 * fovY is the half-height of the frustum at the near plane (distance 1). Halving it from the
	 * default to this value roughly doubles the magnification.
	 */
	private final float fovY_zoomed = 0.1f;
	private final float fovY_default = 0.2f;
	private float fovY = fovY_default;
	/**
	 * Filled by setViewport each draw so unproject maps touches with the same viewport the frame
	 * used.
	 */
	private int[] viewport = new int[4];
	/**
	 * The arena view and projection are rebuilt every update by positionCamera. Ships, dock
	 * modules and the touch ray use them.
	 */
	private final float[] arena_VPMatrix = new float[16];   
	private final float[] arena_VMatrix = new float[16];   
	private final float[] mProjMatrix = new float[16];
	/**
	 * Moon-only view matrices, built in draw and only when a moon exists.
	 */
	private final float[] earth_VPMatrix = new float[16];
	private final float[] earth_VMatrix = new float[16];
	/**
	 * Orthographic UI matrices, computed once per surface change from the fovY of that moment.
	 */
	private final float[] ui_VPMatrix = new float[16];
	private final float[] ui_VMatrix = new float[16];
	private final float[] ui_mProjMatrix = new float[16];

	/**
	 * Set true only at the end of buildEntities. changeShips and onResume clear it, and singleTap
	 * ignores taps while it is false.
	 */
	private boolean _blnEntitiesLoaded = false;

	private Handler _nothingSelected;
	private AdapterView.OnItemSelectedListener _onShipSelected;
	
	/**
	 * Index into _shipModels of the ship the camera is zoomed on, or -1 when none. While it is
	 * set, update spins that ship.
	 */
	private int selectedShipIndex = -1;
	private final float selectedShipRotationRate = 20f;
	private OptionsDef _options;
	
	private final float[] _portBaseMVPMatrix = new float[16];
	/**
	 * _portBaseTranslationMatrix is set to identity in onSurfaceCreated and not changed
	 * afterwards. The port base MVP therefore equals the arena VP, which is why text, effects and
	 * the repair bot also draw with it.
	 */
	private float[] _portBaseMVMatrix = new float[16];
	private float[] _portBaseTranslationMatrix = new float[16];
	
	private final float[] _portBaseRingMVPMatrix = new float[16];
	private float[] _portBaseRingMVMatrix = new float[16];
	/**
	 * Rebuilt every frame in positionCamera as a translation followed by the ring rotation.
	 */
	private float[] _portBaseRingTranslationMatrix = new float[16];
	
	private int _renderHeight;
	private int _renderWidth;
	
	private final float[] _textMVPMatrix = new float[16];
	private float[] _textTranslationMatrix = new float[16];
	private long lastRealTimeMeasurement_ms;
	private float realTimeElapsed_ms;
	private long currTimePick_ms;
	private final float _ringCentreX = -0.61157f;
	private final float _ringCentreY = -0.027f;
	private final float _ringCentreZ = 0.05722f;
	private Handler entitiesLoaded = null;

	private float gameTimeSinceReadoutUpdate = 0;
	private float readoutUpdatePeriod = 0.2f;
	private static long _simulationAge = 0;
	private long _prevSimulationAge = 0;
	private long _lastSimulationAge = 0;
	
	/**
	 * Frame delta that update actually uses. It starts near 60 fps and follows a moving average of
	 * real frame times.
	 */
	private float smoothedDeltaRealTime_ms = 17.5f;
	/**
	 * The factor and the period set how slowly the delta follows real timing. See the worked
	 * example in onDrawFrame.
	 */
	private static final float smoothFactor = 0.05f;
    private static final float movAveragePeriod = 30; 
    float movAverageDeltaTime_ms = 17.5f; // 30 frames
	/**
	 * Frames per second, recomputed after each run of 60 summed frame intervals.
	 */
	private int c_fps = 0;
	private int intFrameCount = 0;
	private double framesTime = 0;
	
	private final float explosionDownScaleVelocity = 0.42f;

	public boolean getHasLoaded() {

		return _blnEntitiesLoaded;

	}

	/**
	 * Clears any camera selection first, then records the ID so draw hides the ship and the repair
	 * bot is told. Calling it twice with one ID stores the ID twice, and each setShipDeselected
	 * call removes only one occurrence.
	 */
	public void setShipSelected(int shipID) {

		setNothingSelected();
		_selectedShips.add(shipID);
		_repairBot.setShipRemoved(shipID);
		
	}

	/**
	 * Resets the zoom and look target at once. An ease already in progress is not cancelled, so
	 * update keeps writing lookAtY and fovY until the ease ends.
	 */
	public void setNothingSelected(){

		selectedShipIndex = -1;

		lookAtY = 0;
		fovY = fovY_default;

	}
	
	public void setShipDeselected(int shipID){

		// The cast to Integer selects remove(Object), which removes by value. Without it,
		// remove(int) would treat the ID as a list index.
		_selectedShips.remove((Integer)shipID);
		
	}

	private JSONArray _changeplayerShips;
	private Context _context;

	/**
	 * Makes no GL calls. Textures, models and entities are created later in onSurfaceCreated, once
	 * a GL context exists.
	 */
	public SpacePortRenderer(JSONArray playerShips, Context c, OptionsDef o) {
		
		_context = c;
		_playerShips = playerShips;
		_shipIDs = new ArrayList<Integer>();
		_selectedShips = new ArrayList<Integer>();
		_options = o;
		
		_theLighting = new Lighting();
		MainLight m = new MainLight();
				
		// The directional light's direction is given here. MainLight only supplies a null position
		// and zero attenuation.
		_theLighting.addDirectionalLight(m, new Vector3D(5.0f, 10.0f, 5.0f), ambientLightColor, diffuseLightColor, specularLightColor, 0.0f);
	
	}

	/**
	 * Only queues the new array. update swaps it in and rebuilds on the render thread, and taps
	 * are ignored until then. If it is called twice before a frame, only the last array is used.
	 */
	public void changeShips(JSONArray playerShips) {

		_blnEntitiesLoaded = false;
		_changeplayerShips =playerShips;

	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		
		_onShipSelected= listener;
	}
	
	public void setOnNothingSelectedListener(Handler handler) {
		_nothingSelected= handler;
	}
	
	/**
	 * Light source that supplies no position and no attenuation. The direction for the single
	 * directional light comes from the constructor.
	 */
	private class MainLight implements ILightSource {

		@Override
		public Vector3D getLightPosition() {
			return null;
		}

		@Override
		public float getLightAttenuation() {
			return 0f;
		}}


	public void scrollLook(float X, float Y){

		if (selectedShipIndex >= 0){

			fovY = fovY_default;		
			lookAtY = 0;
			selectedShipIndex = -1;

		}
		
		// Converts a pixel drag into world x, scaled by the current zoom. For example, with a
		// height of 1000 px, fovY 0.2 and X = 100, eyeX moves by 4 * 100 * 0.0002 = 0.08.
		eyeX += 4 * (X * (fovY / _renderHeight));

		//Limit scrolling to keep it easier to find ships
		if (eyeX > _playerShips.length() - 2){

			// Upper bound is the ship count minus 2. With one ship the bound is -1, and the check
			// below then raises eyeX to 0.
			eyeX = _playerShips.length() - 2;

		}

		if (eyeX < 0){

			eyeX = 0;

		}
	}

	public void singleTap(float x, float y) {

		if (_blnEntitiesLoaded){

			// Point where the touch ray meets the z = 0 plane, the plane all ships sit on.
			PointF touchPoint = unproject(x, y);
	
			selectedShipIndex = -1;
	
			for (int i = 0; i < _playerShips.length(); i++ ){
	
				Vector3D position = _shipModels.get(i).getPosition();

				try {

					// Accepts a square of half-width 2 * HitRadius around the ship. For example,
					// HitRadius 0.1 at x 0.5875 accepts touches with x from 0.3875 to 0.7875.
					float fltHitRadius = (float)_playerShips.getJSONObject(i).getDouble("HitRadius");
					
					if (touchPoint.x > position.x - (fltHitRadius * 2f)
							&& touchPoint.x < position.x + (fltHitRadius * 2f)){

						if (touchPoint.y > position.y - (fltHitRadius * 2f)
								&& touchPoint.y < position.y + (fltHitRadius * 2f)){

							// The loop does not stop at a hit. Each matching ship calls the
							// listener and overwrites the selection, so the last match wins.
							int intShipID = _shipIDs.get(i);
				    
							if (!_selectedShips.contains(intShipID))
							{
						
								// Needs setOnItemSelectedListener to have been called before a tap
								// hits a ship, because the listener is called without a null
								// check.
								_onShipSelected.onItemSelected(null, null, i, 0);
								selectedShip.setPosition(_shipModels.get(i).getPosition().x, _shipModels.get(i).getPosition().y, 0);
								selectedShipIndex = i;
								easeFromX = eyeX;
								easeFromY = lookAtY;
								easeFromFOV = fovY;
								// Eases the eye a little to the right of the ship, because the eye
								// sits 0.8 further along x than the point it looks at.
								float cameraOffset = 0.38f;
								targetEyeX = _shipModels.get(i).getPosition().x + cameraOffset;
								targetLookAtY = _shipModels.get(i).getPosition().y;
								targetFOVY = fovY_zoomed;
							}

						}
						
					}
				}catch(JSONException e){e.printStackTrace();}


			}

			if (selectedShipIndex < 0){

			   	if (_nothingSelected != null){	    			    		

			   		// Sent with message code 0 whenever no ship matched, including a tap on an
			   		// already hidden ship.
			   		_nothingSelected.sendEmptyMessage(0);
			   			
			    }

			}

			//Work out where to position viewport			
			if (selectedShipIndex < 0){

				lookAtY = 0;
				fovY = fovY_default;

			}

		}

	}

	/**
	 * Starts the same camera ease as a tap, with a slightly smaller offset. It does not call the
	 * listener or move the marker sprite, and does nothing for hidden or unknown IDs.
	 */
	public void viewShip(int shipID){

		if (!_selectedShips.contains(shipID)){

			for (int i = 0; i < _playerShips.length(); i++ ){

				int intShipID = _shipIDs.get(i);

				if (intShipID == shipID){

					selectedShipIndex = i;	
					easeFromX = eyeX;
					easeFromY = lookAtY;
					easeFromFOV = fovY;
					targetEyeX = _shipModels.get(i).getPosition().x + 0.35f;
					targetLookAtY = _shipModels.get(i).getPosition().y;			
					targetFOVY = fovY_zoomed;

				}			

			}


		}

	}


	/**
	 * Rebuilds the model lists from _playerShips. It is called only from onSurfaceCreated and
	 * update, after the textures and _shipBuilder exist.
	 */
	private void buildEntities(){

		//Calculate the scrolling range for the background
		float maxSpace = (float)_playerShips.length() * DOCK_MODULE_WIDTH;
		// Half-width of the background scroll range. draw divides eyeX by it, so with 8 ships maxX
		// is 3.9.
		maxX = (maxSpace / 4f);
		
		_shipIDs = new ArrayList<Integer>();
	
		_shipModels = new ArrayList<PositionedStaticModelLit4>();
		_portDockModuleModels = new ArrayList<PositionedStaticModelLit4>();
		
		int intModuleInsetsRemain = 0;
		float X;
		float Y;
		float Z;
		
		int intDockModule = 0;
		
		for (int i = 0; i < _playerShips.length(); i++ ){

			//Each dock module holds four ships
			if (intModuleInsetsRemain <= 0){
				
				X = intDockModule * DOCK_MODULE_WIDTH;
				Y = 0f;
				Z = 0f;

				Vector3D p = new Vector3D(X, Y, Z);
				
				ModelLit4 m = new ModelLit4(PortDockModuleData.port_moduleVerts, PortDockModuleData.port_moduleNormals, null, PortDockModuleData.port_moduleTexCoords, PortDockModuleGlowData.port_module_glowTexCoords, _dockModuleTexture, _portBaseGlowTex, _environmentMap, _dockModuleNormalMap, _dockModuleSpecularMap ,new float[]{1f, 1f, 1f, 1f}, DOCK_MODULE_SCALE, true);

				m.setShininess(0.1f);
				
				PositionedStaticModelLit4 p2 = new PositionedStaticModelLit4(m, p, _theLighting);
				
				_portDockModuleModels.add(p2);

				// The counter runs 4, 3, 2, 1 over a module's four ships. When it reaches 0 or
				// below, the next ship opens a new module at intDockModule * 1.95.
				intModuleInsetsRemain = 4;

				intDockModule++;
				
			}

			try {
				
				float shipAngle = 0f;
				
				if (intModuleInsetsRemain >=3){
					
					// The first two ships of a module sit at module start + 0.5875 and the last
					// two at module start + 1.4625. Counts 4 and 2 go to the port side (y -0.5,
					// turned 180 degrees), and 3 and 1 go to starboard (y 0.5).
					X = ((intDockModule - 1) * DOCK_MODULE_WIDTH) + 0.10f + (DOCK_MODULE_WIDTH / 4f);

				} else{
					
					X = ((intDockModule - 1) * DOCK_MODULE_WIDTH) + (DOCK_MODULE_WIDTH * 0.75f);

				}
				
				if ((intModuleInsetsRemain == 4) || (intModuleInsetsRemain == 2)){ //Port

					shipAngle = 180f;
					Y = -0.5f;
					
				} else{ //Starboard
					
					Y = 0.5f;
					
				}
				
				Z = 0f;

				Vector3D p = new Vector3D(X, Y, Z);
								
				ShipDef s = ShipDef.fromPlayerShip(_playerShips.getJSONObject(i));
				
				PositionedStaticModelLit4 m = new PositionedStaticModelLit4(_shipBuilder.buildShipModel(s, R.drawable.sphere_map_home, 1f), p, _theLighting);
				
				//Display the player ship's name
				m.setShipDeets(s.playerShipName, s.getPower());
				
				//Rotate ship, if it's a port docked ship
				if (shipAngle > 0){
				
					m.setRotation(shipAngle, 0, 0, 1);
					
				}
				
				// If reading the JSON fails, the ship is left out of both lists, but the counter
				// below still moves on, so its slot stays empty.
				_shipIDs.add(_playerShips.getJSONObject(i).getInt("ID"));
				
				_shipModels.add(m);				

			} catch (JSONException e) {e.printStackTrace();}

			intModuleInsetsRemain--;
			
		}
		
		UtilsGL.checkGlError("BuildEntities");	
		// Set only after every ship is built, so taps never index a half-filled list. The
		// registered handler then gets message code 0.
		_blnEntitiesLoaded = true;
		if (entitiesLoaded != null){		
			entitiesLoaded.sendEmptyMessage(0);
		}
	}
	
	public void setEntitiesLoadedHandler(Handler handler){
		entitiesLoaded = handler;
	}
	
	private float maxX;

	private void BuildEnvironmentEntities() {

		// The moon is created only at detail level 0. At other levels _moon stays null and draw
		// and update skip it.
		if (_options.detail == 0){

			PlanetDef p = new PlanetDef(1, 1f, new Vector3D(-6f, -9f, 0f), 15f, new float[]{0.07f, 0.40f, 0.71f, 1.0f});
			int colorMap = TextureUtils.loadTexture(_context, R.drawable.moon_4k_colour, _options.textureDetail);
			Integer bumpMap = TextureUtils.loadTexture(_context, R.drawable.moon_4k_normal, _options.textureDetail);
			_moon = new PlanetPerPixel(p, colorMap, bumpMap,null ,_options);

		}

		_effects = new Effects(_theLighting);

		_arc1To = new Vector3D();
		_arc2To = new Vector3D();
		_arc3To = new Vector3D();
		_arc4To = new Vector3D();
		_arc5To = new Vector3D();
		_arc6To = new Vector3D();
		_arc7To = new Vector3D();
		_arc8To = new Vector3D();
		_arc9To = new Vector3D();
		_arc10To = new Vector3D();
		_arc11To = new Vector3D();
		
		_arcFrom1 = new Vector3D(-1.15268f, -0.054f, 0.526f);
		_arcFrom2 = new Vector3D(-1.15268f, -0.47008f, -0.04364f);
		_arcFrom3 = new Vector3D(-1.15268f, 0.37882f, -0.04302f);

		_arc1From = new Vector3D();
		_arc2From = new Vector3D();
		_arc3From = new Vector3D();
		_arc4From = new Vector3D();
		_arc5From = new Vector3D();
		_arc6From = new Vector3D();
		_arc7From = new Vector3D();
		_arc8From = new Vector3D();
		_arc9From = new Vector3D();
		_arc10From = new Vector3D();
		_arc11From = new Vector3D();
		
		// Eleven beams share color and width. Their end points start at zero and are placed by the
		// first update.
		_effects.startBeamEffect(_arc1From, _arc1To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc2From, _arc2To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc3From, _arc3To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc4From, _arc4To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc5From, _arc5To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc6From, _arc6To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc7From, _arc7To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc8From, _arc8To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc9From, _arc9To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc10From, _arc10To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);
		_effects.startBeamEffect(_arc11From, _arc11To, 10, 0.03f, 0f, new float[]{0.7f,0.7f,1f}, false, false);

		// Needs the textures from onSurfaceCreated and the _effects created above, so this method
		// must run after texture loading.
		_repairBot = new RepairBot(_metalPanelTex, _environmentMap, _metalPanelNormalMap, _metalPanelSpecularMap, _effects, _theLighting, _context);

		UtilsGL.checkGlError("BuildEnvironmentEntities");


	}    


	@Override
	public void onDrawFrame(GL10 unused) {

		if (!_blnPaused){

			// update must come first: it positions the camera that draw then uses.
			update();
			draw();

		}

		// Timing is taken after drawing, so each update uses a delta smoothed over previous
		// frames.
		this.currTimePick_ms = (long)(System.nanoTime() / 1000000f);
		
		if (this.lastRealTimeMeasurement_ms > 0)
		{
			this.realTimeElapsed_ms = this.currTimePick_ms - this.lastRealTimeMeasurement_ms;
			
			if (this.realTimeElapsed_ms > 1000f)
			{
				// Caps a single gap at one second, so a long stall cannot throw the averages far
				// off.
				this.realTimeElapsed_ms = 1000f;
			}
			
			if (this.intFrameCount >= 60)
			{
				// Sixty summed intervals give frames per second. For example, 60 frames in 1000 ms
				// gives 60.
				this.c_fps = (int)(this.intFrameCount / (this.framesTime / 1000d));
				
				this.intFrameCount = 0;
				this.framesTime = 0;
			}
			else
			{
				this.intFrameCount++;
				this.framesTime += this.realTimeElapsed_ms;
			}
		}
		else
		{
			// On the first frame there is no previous timestamp, so the current smoothed value is
			// used as the elapsed time.
			this.realTimeElapsed_ms = this.smoothedDeltaRealTime_ms;
		}
		
	    // A 30-frame moving average followed by a further 5 percent step. For example, a 33 ms
	    // frame with averages at 17.5 gives (33 + 17.5 * 29) / 30 = 18.02, and the smoothed delta
	    // becomes 17.5 + 0.52 * 0.05 = 17.53.
	    this.movAverageDeltaTime_ms = (this.realTimeElapsed_ms + (this.movAverageDeltaTime_ms * (movAveragePeriod - 1))) / movAveragePeriod;
	
	    this.smoothedDeltaRealTime_ms += (this.movAverageDeltaTime_ms - this.smoothedDeltaRealTime_ms) * smoothFactor;

	    this.lastRealTimeMeasurement_ms = this.currTimePick_ms;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		this._renderWidth = width;
		this._renderHeight = height;
		
		//Set View
		float ratio = (float) width / height;

		_sRatio = ratio;

		//Orthographic projection for the UI
		Matrix.orthoM(ui_mProjMatrix, 0, -ratio * fovY, ratio * fovY, -fovY, fovY, 1f, 3f);
		Matrix.setLookAtM(ui_VMatrix, 0, 0f, 0f, 2f, 0f, 0f, 0f, 0f, 1f, 0f);
		Matrix.multiplyMM(ui_VPMatrix, 0, ui_mProjMatrix, 0, ui_VMatrix, 0);

		try { 
		
			// Font loading errors are only printed. Nothing else in this method depends on the
			// font.
			_glText = new GLText(_context.getAssets()); 
			
			//Load the font from file (set size + padding), creates the texture
			//NOTE: after a successful call to this the font is ready for rendering!
			_glText.load("neuropol_postero.ttf", 40, Math.round(5f), Math.round(5f));
		
		}
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}

		// Recreated on each surface change because it needs the context and options.
		selectedShip = new Sprite(_context, new Vector3D(), null, 0.4f, 0.4f, 1f, R.drawable.torpedo, _options);
	
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {

		// Rendering state set once per context: back-face culling, a less-or-equal depth test
		// function and standard alpha blending.
		GLES20.glClearColor(0.09f, 0.09f, 0.15f, 1.0f);

		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);	
		GLES20.glDepthMask(true);

		GLES20.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		_shipBuilder = new ShipBuilder(_context, _options);

		//Load the textures
		_metalPanelTex = TextureUtils.loadTexture(_context, R.drawable.metal_panel, _options.textureDetail);
		_dockModuleTexture = TextureUtils.loadTexture(_context, R.drawable.port_module_metal, _options.textureDetail);
	
		// Below ultra, the normal, specular and environment maps stay at their defaults (null for
		// Integer fields, 0 for int fields) and are passed to the models that way.
		if (_options.textureDetail == TextureUtils.TextureDetail.ultra){
			
			_metalPanelNormalMap =TextureUtils.loadTexture(_context, R.drawable.metal_panel_normal_two, _options.textureDetail);
			_metalPanelSpecularMap = TextureUtils.loadTexture(_context, R.drawable.metal_panel_specular_map, _options.textureDetail);
			_dockModuleNormalMap = TextureUtils.loadTexture(_context, R.drawable.port_module_normal, _options.textureDetail);
			_environmentMap = TextureUtils.loadTexture(_context, R.drawable.sphere_map_home, _options.textureDetail);			
			_dockModuleSpecularMap = TextureUtils.loadTexture(_context, R.drawable.port_module_metal_specular_map, _options.textureDetail);
		
		}		
		
		_portBaseGlowTex = TextureUtils.loadTexture(_context, R.drawable.port_base_glow_map_2, _options.textureDetail);
		
		_portBaseModel = new ModelLit4(PortBaseData2.portVerts, PortBaseData2Normals.portNormals, null, PortBaseData2.portTexCoords, PortBaseData2Normals.port_glowTexCoords, _metalPanelTex, _portBaseGlowTex , _environmentMap, _metalPanelNormalMap, _metalPanelSpecularMap, new float[]{1,1,1,1}, PORT_BASE_SCALE, true);				
		
		_portBaseRingModel = new ModelLit4(PortRing.port_ringVerts, PortRing.port_ringNormals, null, PortRing.port_ringTexCoords, PortRingGlow.port_ringGlowTexCoords, _metalPanelTex, _portBaseGlowTex , _environmentMap, _metalPanelNormalMap, _metalPanelSpecularMap, new float[]{1,1,1,1}, PORT_BASE_SCALE, true);				
		
		//Set the shininess of the port models
		_portBaseModel.setShininess(0.1f);
		_portBaseRingModel.setShininess(0.1f);
		
		Matrix.setIdentityM(_portBaseTranslationMatrix, 0);		
		Matrix.setIdentityM(_portBaseRingTranslationMatrix, 0);
		
		_background = new Background(_context, 8f, 6.5f, R.drawable.background_home, _options);
				
		// The environment entities are built before the ships. The repair bot and effects must
		// exist before the first update.
		BuildEnvironmentEntities();
		buildEntities();
		
	}

	private void update() {

		// The smoothed delta is already capped by onDrawFrame. This second cap guards the value
		// used in seconds.
		float elapsedSec = smoothedDeltaRealTime_ms / 1000f;
		
		//Cap elapsed time at 1 sec
		if (elapsedSec > 1f){ elapsedSec = 1f; }

		if (_changeplayerShips != null){
			
			//Clear the selection if the number of ships has changed
			if ((_playerShips != null) && (_changeplayerShips.length() != _playerShips.length())){

				// A selection index may point past the end of the new list, so it is dropped. The
				// nothing-selected handler is called only if one was registered.
				if (selectedShipIndex >= 0){

					selectedShipIndex = -1;
					if (_nothingSelected != null){
						_nothingSelected.sendEmptyMessage(0);
					}

				}

			}
			
			_playerShips = _changeplayerShips;
			_changeplayerShips = null;
			buildEntities();

		}
	
		//Zoom to selected ship
	 	if (targetEyeX != null){
			
	 		// The ease time is added only after the values are computed, so the first eased frame
	 		// equals the start values.
	 		eyeX = MathUtils.easeInOutQuad(eyeEaseElapsed, easeFromX, targetEyeX - easeFromX, easeDuration);
	 		lookAtY = MathUtils.easeInOutQuad(eyeEaseElapsed, easeFromY, targetLookAtY - easeFromY, easeDuration);
	 		fovY = MathUtils.easeInOutQuad(eyeEaseElapsed, easeFromFOV, targetFOVY - easeFromFOV, easeDuration);
	 		eyeEaseElapsed += elapsedSec;

	 		// The ease ends when all three values are within 0.001 of their targets or its time
	 		// has run out. It then snaps to the targets and clears the ease.
	 		if ((Math.abs(targetEyeX-eyeX) < 0.001f && Math.abs(targetFOVY-fovY) < 0.001f && Math.abs(targetLookAtY-lookAtY) < 0.001f) || (eyeEaseElapsed > easeDuration)){
	 			
		 		eyeX = targetEyeX;
		 		fovY = targetFOVY;
		 		lookAtY = targetLookAtY;
		 		
		 		eyeEaseElapsed = 0;
		 		targetEyeX = null;
		 		easeFromX = null;
		 		easeFromY = null;
		 		easeFromFOV = null;
		 		
	 		}

	 	}

		if (selectedShipIndex >= 0){

			float shipAngle = (_shipModels.get(selectedShipIndex).getAngle()) + (selectedShipRotationRate * elapsedSec);
			_shipModels.get(selectedShipIndex).setRotation(shipAngle, 0, 0, 1);

		}
		
		if ((_moon != null) && (_moon instanceof PlanetPerPixel)){

			((PlanetPerPixel)_moon).update(elapsedSec);

		}

		if (_repairBot != null) {
			
			_repairBot.update(elapsedSec, _shipModels, _shipIDs, _selectedShips);
			
		}
		
		//Increase port ring angle
		_portRingAngle += (_ringRotationRate * elapsedSec); 
		// At 7 degrees per second a full turn takes about 51 seconds.
		if (_portRingAngle > 360){ _portRingAngle -= 360f; }
		
		UpdateBeamTo(_arc1To, _arc1From, 1);
		UpdateBeamTo(_arc2To, _arc2From, 2);
		UpdateBeamTo(_arc3To, _arc3From, 3);
		UpdateBeamTo(_arc4To, _arc4From, 4);
		UpdateBeamTo(_arc5To, _arc5From, 5);
		UpdateBeamTo(_arc6To, _arc6From, 6);
		UpdateBeamTo(_arc7To, _arc7From, 7);
		UpdateBeamTo(_arc8To, _arc8From, 8);
		UpdateBeamTo(_arc9To, _arc9From, 9);
		UpdateBeamTo(_arc10To, _arc10From, 10);
		UpdateBeamTo(_arc11To, _arc11From, 11);
		
		_effects.update(elapsedSec);	
		
		_theLighting.update();

		// Runs last, so the view matrices reflect this frame's eased eyeX, lookAtY and fovY.
		positionCamera();
		
		
	}
	private void UpdateBeamTo(Vector3D beamTo, Vector3D beamFrom, int number) {				
		
		float reduceAngleBy = 2.5f;
		
		// Spaces the eleven beams 360/11 (about 32.7) degrees apart, lagging the ring by 2.5
		// degrees. Because the ring angle and offset never exceed 360, one subtraction of 360 is
		// enough.
		float weightedAngle = _portRingAngle - reduceAngleBy + (number * 360f) / 11f;
		if (weightedAngle > 360f){
			
			weightedAngle = weightedAngle - 360;
			
		}
	
		float radius = 0.773f;
	
		beamTo.x =  -1.15268f;
		// Moves the end point around a circle of radius 0.773 in the y-z plane, centred on the
		// same y and z the ring is translated to in positionCamera.
		beamTo.y = (float)(radius * Math.cos(Math.toRadians(weightedAngle))) -0.054f;

		beamTo.z = (float)(radius * Math.sin(Math.toRadians(weightedAngle))) + 0.11444f;
				
		// Picks an origin by angle: above 270 or below 30 uses origin 3, between 30 and 150 uses
		// origin 1, and anything else uses origin 2. For example, ring 0 and beam 1 gives 30.2 and
		// origin 1, while beam 11 gives 357.5 and origin 3.
		if (((weightedAngle > 270f)) || (weightedAngle < 30f)){
	
			beamFrom.change(_arcFrom3.x, _arcFrom3.y, _arcFrom3.z);
			
		}else {
			
			if ((weightedAngle > 30f) && (weightedAngle < 150f)){

				//left
				beamFrom.change(_arcFrom1.x, _arcFrom1.y, _arcFrom1.z);
				
			}else{
				
				beamFrom.change(_arcFrom2.x, _arcFrom2.y, _arcFrom2.z);
	
			}
			
		}
	
			
	}
	
	float[] nearPos = new float[4];
	float[] farPos = new float[4];
	
	private Vector3D cameraPos = new Vector3D();
		
	private void draw() {
    
		setViewport(_renderWidth, _renderHeight);
		
		GLES20.glClear( GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);  		
			
		GLES20.glClearDepthf(1f);
		
		GLES20.glDisable(2929);//GL_DEPTH_TEST
		
		// Scrolls the background at a fraction of the camera speed. With 8 ships (maxX 3.9) and
		// eyeX 3.9, the offset is -0.8.
		_background.draw(8f, 6.5f,(eyeX * -0.8f)/ maxX, eyeY + 4f, 0.8f);
		
		Matrix.multiplyMM(_portBaseMVPMatrix, 0, arena_VPMatrix, 0, _portBaseTranslationMatrix, 0);
		Matrix.multiplyMM(_portBaseMVMatrix, 0, arena_VMatrix, 0, _portBaseTranslationMatrix,0);

		Matrix.multiplyMM(_portBaseRingMVPMatrix, 0, arena_VPMatrix, 0, _portBaseRingTranslationMatrix, 0);
		Matrix.multiplyMM(_portBaseRingMVMatrix, 0, arena_VMatrix, 0, _portBaseRingTranslationMatrix,0);
		
		if (_moon != null){

			// The moon gets its own view from z = 40, shifted opposite to eyeX so it drifts as the
			// camera scrolls.
			Matrix.setLookAtM(earth_VMatrix,0,
					0f, 0f, 40f,
					0f, 0f, 0.0f,
					0f, 1f, 0.0f);

			Matrix.translateM(earth_VMatrix, 0, -eyeX, 0, 0);
			
			Matrix.multiplyMM(earth_VPMatrix, 0, mProjMatrix, 0, earth_VMatrix, 0);

			if (_moon instanceof PlanetPerPixel){

				cameraPos.x = -eyeX;
				cameraPos.y = 0f;
				cameraPos.z = 40f;
				
				GLES20.glEnable(GLES20.GL_BLEND);
				
				((PlanetPerPixel)_moon).draw(earth_VPMatrix, _theLighting, cameraPos);

				GLES20.glDisable(GLES20.GL_BLEND);

			}else{

				_moon.draw(arena_VPMatrix, arena_VMatrix, _theLighting);
			
			}

		}
		
		// Depth testing is off only for the background and moon and back on for the solid models.
		GLES20.glEnable(2929);
				
		_portBaseModel.startDraw(_theLighting);
		_portBaseModel.draw(_portBaseMVPMatrix, _portBaseMVMatrix,  _portBaseTranslationMatrix);	
		_portBaseModel.endDraw();
			
		_portBaseRingModel.startDraw(_theLighting);
		_portBaseRingModel.draw(_portBaseRingMVPMatrix, _portBaseRingMVMatrix,  _portBaseRingTranslationMatrix);
		_portBaseRingModel.endDraw();
		
		_repairBot.draw(_portBaseMVPMatrix, _portBaseMVMatrix);
	
		GLES20.glEnable(3042);

				
		for(PositionedStaticModelLit4 m:_portDockModuleModels){

			m.draw(arena_VPMatrix, arena_VMatrix);

		}

		GLES20.glDisable(3042);

		
		int intShipID;
		int i = 0;
		
		// i walks _shipIDs alongside the models, so hidden IDs are skipped while their slots stay
		// where they are.
		for(PositionedStaticModelLit4 m:_shipModels){

			intShipID = _shipIDs.get(i++);				

			if (!_selectedShips.contains(intShipID)){

				m.draw(arena_VPMatrix, arena_VMatrix);

			}

		}
		
		// Labels are drawn without depth testing so the hull never hides them.
		GLES20.glDisable(2929);
		
		GLES20.glEnable(3042);
		_glText.begin( 0.5f, 0.8f, 1f, 0.75f, _portBaseMVPMatrix );
		_glText.setScale(0.0015f);
		//Draw ship names
		for (PositionedStaticModelLit4 m:_shipModels){

			float textLength = _glText.getLength(m.getName());
			// Names are centred on the ship x, 0.3 above it, and turned 90 degrees about x to face
			// the camera.
			_glText.draw( m.getName(), m.getPosition().x - (textLength/2f), m.getPosition().y, 0.3f, 90f, 0f, 0f);

		}
		
		_glText.end();  
		
		_glText.begin( 1f, 1f, 1f, 0.75f, _portBaseMVPMatrix );
		
		//Draw ship values
		for (PositionedStaticModelLit4 m:_shipModels){

			float textLength = _glText.getLength(m.getName());
			// The power value starts just right of the name's end, with the same length measured
			// as in the name pass.
			_glText.draw( "§" + String.valueOf(m.getPower()), m.getPosition().x + (textLength/2f) + 0.023f, m.getPosition().y, 0.3f, 90f, 0f, 0f );

		}
		
		_glText.end();
		
		GLES20.glDisable(3042);
		

		GLES20.glEnable(2929);

		// Effects draw last with depth testing on, in world space through the identity-based port
		// base matrix.
		_effects.draw(_portBaseMVPMatrix);
		
	}

	private void positionCamera() {

		//Set Projection 
		Matrix.frustumM(mProjMatrix, 0, -_sRatio * fovY, _sRatio * fovY, -fovY, fovY, 1f, 100f);
		Matrix.setLookAtM(arena_VMatrix, 0, eyeX + 0.8f, eyeY, eyeZ, eyeX, lookAtY, 0f, 0f, 1f, 0f);

		Matrix.multiplyMM(arena_VPMatrix, 0, mProjMatrix, 0, arena_VMatrix, 0);
				
		Matrix.setIdentityM(_portBaseRingTranslationMatrix, 0);		
		// Translate then rotate, so the ring spins about the x axis through its own centre rather
		// than the world origin.
		Matrix.translateM(_portBaseRingTranslationMatrix, 0, -1.22314f, -0.054f, 0.11444f);				
		Matrix.rotateM(_portBaseRingTranslationMatrix, 0, _portRingAngle, 1, 0, 0);
		
	}

	private void setViewport(int width, int height) {

		if (this.viewport == null)
		{
			this.viewport = new int[]{0, 0, width, height};
		}
		else
		{
			this.viewport[0] = 0;
			this.viewport[1] = 0;
			this.viewport[2] = width;
			this.viewport[3] = height;
		}

		GLES20.glViewport(0, 0, width, height);				
	}

	
	private PointF touchPoint;
	/**
	 * Returns one shared PointF that later calls overwrite. If either unproject fails, it returns
	 * the previous result, or null before the first success.
	 */
	public PointF unproject(float x, float y)
	{
		// Flips y because screen rows start at the top while GL window coordinates start at the
		// bottom. Depths 0 and 1 give the near and far ends of the ray.
		int successNear = GLU.gluUnProject(x, this._renderHeight - y, 0f, this.arena_VMatrix, 0, this.mProjMatrix, 0, this.viewport, 0, this.nearPos, 0) == GL10.GL_TRUE ? GL10.GL_TRUE : GL10.GL_FALSE;
		int successFar = GLU.gluUnProject(x, this._renderHeight - y, 1f, this.arena_VMatrix, 0, this.mProjMatrix, 0, this.viewport, 0, this.farPos, 0) == GL10.GL_TRUE ? GL10.GL_TRUE : GL10.GL_FALSE;
		
		if (!(successNear == GL10.GL_TRUE) || !(successFar == GL10.GL_TRUE))
		{
			return touchPoint;
		}
		
		this.nearPos = UtilsGL.convertTo3d(nearPos);
		this.farPos = UtilsGL.convertTo3d(farPos);
				
		if (this.touchPoint == null)
		{
			this.touchPoint = new PointF();
		}
		
		//Intersect the touch ray with the z = 0 plane
        float multX = (farPos[0] - nearPos[0]) / (farPos[2] - nearPos[2]);
        float multY = (farPos[1] - nearPos[1]) / (farPos[2] - nearPos[2]);
        
        // Solves for z = 0 along the ray. For example, near (1, 2, 3) and far (1, 0, -1) give
        // multY 0.5 and y = 2 - 0.5 * 3 = 0.5.
        touchPoint.x = nearPos[0] - (multX * nearPos[2]);
        touchPoint.y = nearPos[1] - (multY * nearPos[2]);
         
		return touchPoint;
		
	}

	public void onPause() {
		
		_blnPaused = true;
	
	}

	public void onResume() {

		// Loaded stays false until buildEntities runs again, so taps are ignored until then.
		_blnEntitiesLoaded = false;
		
		_blnPaused = false;
				
	}



}
