package fenvetix.postero;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import fenvetix.postero.drawable.Background;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.PlanetHQ;
import fenvetix.postero.drawable.PlanetPerPixel;
import fenvetix.postero.drawable.objdata.SphereNormals;
import fenvetix.postero.drawable.objdata.SphereUVs;
import fenvetix.postero.drawable.objdata.SphereVerts;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.Vector3D;

/**
 * 	Renders the background image and the planet.
 */
public class OfflineRenderer implements GLSurfaceView.Renderer {
	/**
	 * Held for resource loading; texture and background loads in onSurfaceCreated run on the GL
	 * thread and need it.
	 */
	private Context _context; // Know the context for resource loading and rendering.
	private Background _background; // Background image
	private boolean _blnPaused = false;
	private int _renderWidth;
	private int _renderHeight;
	
	private float[] ambientLightColor = new float[] {0.25f,0.25f,0.25f,1.0f};
	private float[] diffuseLightColor = new float[] {0.7f,0.7f,0.7f,1.0f};
	private float[] specularLightColor = new float[] {1.0f,1.0f,1.0f,1.0f};
	private Lighting _theLighting; // Lighting rig for 3D entities.

	private OptionsDef _options;
	

	/**
	 * Directional light stub: it reports no position and zero attenuation, so direction and
	 * colours come only from the arguments given to addDirectionalLight.
	 */
	private class MainLight implements ILightSource {
		public Vector3D getLightPosition() {
			return null;
		}
		
		public float getLightAttenuation() {
			return 0.0f;
		}
	}
	
	
	private long lastRealTimeMeasurement_ms; // Timestamp recorded in last frame. Used to calc the real-world time taken to render the last frame.
	private long currTimePick_ms;

	private float realTimeElapsed_ms; // The actual time taken to render the frame (in ms).

	
	private int c_fps=0; // Used to hold the frames rendered per second
	private int intFrameCount = 0; // Counter for number of frames, resets every 60 frames		
	private double framesTime = 0; // Holds the increment for the total time taken for the 60 pass (60 frames), leave as double!
	
	
	private static final float movAveragePeriod=30f; // Period of the moving average of frame times.
	private float smoothedDeltaRealTime_ms=17.5f; // Smoothed result of the real world time to render a frame in ms.
	float movAverageDeltaTime_ms=17.5f; // Moving average of the last few results of the real world delta times to render a frame in ms.
	private static final float smoothFactor=0.05f; // The smaller the smoother.
	
    
    /**
     * Constructs the OfflineRenderer.
     * @param context The Activity context, used for resource loading.
     */
    public OfflineRenderer(Context context, OptionsDef options) {
		this._context = context;
		this._options = options;
		this._theLighting = new Lighting();
		// The light is registered once here; draw() only reads _theLighting, and update()
		// refreshes it each frame.
		this._theLighting.addDirectionalLight(new MainLight(),new Vector3D(5f,10f,5f),ambientLightColor,diffuseLightColor,specularLightColor,0f);
    }
    
    
    
    // Earth vars
    private ISphere _earth;
    
    /**
     * Must run on the GL thread after a context exists, since texture loads upload to GL. Detail 3
     * leaves _earth null, and every later use checks for null.
     */
    private void buildEntities() {
    	if (_options.detail<=2) { // No planet is built for detail level 3
    		PlanetDef detailed_planet = new PlanetDef(1, 1f, new Vector3D(-6f,-6f,0f), 10f, new float[]{0.07f, 0.4f, 0.71f, 1f});
    		
    		int theColorTexture2 = TextureUtils.loadTexture(_context, R.drawable.earth_medium_colour, this._options.textureDetail);		
    		Integer theNormalMap = null;
    		// Only detail 0 gets a normal map and an atmosphere; at detail 1 theNormalMap stays
    		// null when passed to PlanetPerPixel.
    		if (_options.detail==0) {
    			theNormalMap = TextureUtils.loadTexture(_context, R.drawable.earth_medium_normal, this._options.textureDetail);
	    		PlanetDef.AtmosphereDef atmosphereDef = detailed_planet.new AtmosphereDef();
	    		atmosphereDef.colour = detailed_planet.getColor(); // Atmosphere takes the planet colour.
				atmosphereDef.height = 0.75f;
	    		atmosphereDef.thickness = 1.8f;
	    		detailed_planet.setAtmosphere(atmosphereDef);
    		}
    		// SETS THE DETAIL LEVEL TO THE ONE CHOSEN:
    		if ((_options.detail<=1)) {
    			// Detail 0 and 1 use the per-pixel planet; detail 2 falls through to the fixed
    			// high-poly mesh.
    			_earth = new PlanetPerPixel(detailed_planet, theColorTexture2, theNormalMap, null, _options);
    		} else {
    			PlanetHQ thePlanet = new PlanetHQ(SphereVerts.sphere_hqVerts,SphereNormals.sphere_hqNormals,SphereUVs.sphere_hqTexCoords,theColorTexture2,null,null,null,detailed_planet.getRadius(),_options.enableLighting);
    			// Cloned so the mesh does not share the definition's position vector.
    			thePlanet.setPosition(detailed_planet.getPosition().clone());
    			_earth = thePlanet;
    		}
    	
    	}
		
    }
    
    
    
    
    
    
    private final float perspectiveNear = 1f;//In world coordinates--that is to say, the relative scale of the world.
	private final float perspectiveFar = 100f;//In world coordinates--that is to say, the relative scale of the world.
	private final float fovY_zoomed = 0.10f;
	private final float fovY_default = 0.18f;
	private float fovY = fovY_default;
	
	private int[] viewport = new int[4];
	
	//Shared matrices
	//SkyBox & Particles
	private final float[] arena_VPMatrix = new float[16];
	private final float[] arena_VMatrix = new float[16];
	//Models.obj
	private final float[] mProjMatrix = new float[16];
	//Earth
	private final float[] earth_VPMatrix = new float[16];
	private final float[] earth_VMatrix = new float[16];
	
	private float _sRatio; // Ratio of screen width to height.
	
	private Vector3D cameraPos = new Vector3D();
	
	private float eyeX=0f;
	private float eyeY=-4f;
	private float eyeZ = 2f;
	
	
    
    /**
     * Nothing is updated or drawn while paused, and no frame timing is taken either.
     */
    @Override
	public void onDrawFrame(GL10 arg0) {
		if (!this._blnPaused) {
     	   update();
     	   draw();
        }
	}
	
	private void update() {
		// High resolution time picker
		currTimePick_ms = (long)(System.nanoTime()/1000000f);
		// Zero means no previous frame, so the first frame seeds the filter with 17.5 ms instead
		// of a bogus delta from zero.
		if (lastRealTimeMeasurement_ms>0) {
			realTimeElapsed_ms = (float)(currTimePick_ms-lastRealTimeMeasurement_ms);
			// CAP!
			if (realTimeElapsed_ms>1000f) { realTimeElapsed_ms = 1000f; }
			// FPS counter
			if (intFrameCount>=60) {
				// Example: 60 frames over 1000 ms gives 60 / 1.0 = 60 fps. The frame that resets
				// the counter is not itself added to the next window.
				this.c_fps =(int)((double)intFrameCount/(framesTime/1000d));
				intFrameCount = 0;
				framesTime=0d;
			} else {
				intFrameCount++;
				framesTime += (double)realTimeElapsed_ms;
			}
		} else {
			// Feeding the current smoothed value in leaves both averages unchanged on the first
			// frame.
			realTimeElapsed_ms = smoothedDeltaRealTime_ms; // Initialise the smoothing filter.
		}	
		// SMOOTHING FILTER for realTimeElapsed_ms (very very approximate Kalman filter)
		movAverageDeltaTime_ms = ((movAverageDeltaTime_ms*(movAveragePeriod-1f))+realTimeElapsed_ms) / movAveragePeriod;
		// Two stages: a 30-frame moving average, then an exponential follow at 5% per frame. A
		// jump from 17.5 to 47.5 ms moves the average by 1 ms and the smoothed value by 0.05 ms in
		// that frame.
		smoothedDeltaRealTime_ms+=(movAverageDeltaTime_ms-smoothedDeltaRealTime_ms)*smoothFactor;
		this.lastRealTimeMeasurement_ms = currTimePick_ms;

		float _deltaRealTime = (smoothedDeltaRealTime_ms)/1000f;  // realTimeElapsed_ms and smoothedDeltaRealTime_ms are both good. One is smoothed, one is not.
		// Already held under one second by the 1000 ms cap on the raw delta; kept as a guard on
		// the smoothed value.
		if (_deltaRealTime>1) { _deltaRealTime=1; } // Cap the delta at one second.

		// Only the per-pixel planet animates; PlanetHQ is static.
		if ((_earth!=null) && (_earth instanceof PlanetPerPixel)) {
			((PlanetPerPixel)_earth).update(_deltaRealTime);
		}
		
		// Camera matrices are rebuilt every frame so changes to fovY, the eye values or _sRatio
		// take effect at once.
		_theLighting.update();
		positionCamera();
	}
    
	private void draw() {
		// Re-applied each frame using the size stored by onSurfaceChanged.
		setViewport(_renderWidth, _renderHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glClearDepthf(1.0f);
		
		// Depth testing is off, so the draw order below decides what is on top: background first,
		// then the planet.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		
		// ORDERED DRAW QUEUE:
    	
    	/* SKY/BACKGROUND */
		
		_background.draw(8f, 6.5f, eyeX*-0.80f/2f, eyeY+4f, 0.8f);
	
		if (_earth!=null) {
			// The planet uses its own fixed camera 40 units back on +Z, panned only by eyeX,
			// separate from the arena camera.
			Matrix.setLookAtM(earth_VMatrix, 0, 0f, 0f, 40f, 0f, 0f, 0f, 0f, 1f, 0f);
			Matrix.translateM(earth_VMatrix, 0, -eyeX, 0f, 0f);
			Matrix.multiplyMM(earth_VPMatrix, 0, mProjMatrix, 0, earth_VMatrix, 0);
			if (_earth instanceof PlanetPerPixel) {
				// Must match the eye used in earth_VMatrix: x = -eyeX, z = 40.
				cameraPos.x=-eyeX;
				cameraPos.y=0f;
				cameraPos.z=40f;
				// Blending is enabled only around the per-pixel planet and switched off
				// afterwards.
				GLES20.glEnable(GLES20.GL_BLEND);
				((PlanetPerPixel)_earth).draw(earth_VPMatrix, _theLighting, cameraPos);
				GLES20.glDisable(GLES20.GL_BLEND);
			} else {
				// PlanetHQ is drawn with the arena camera matrices instead.
				_earth.draw(arena_VPMatrix, arena_VMatrix, _theLighting);
			}
		}
		
	}
	
	private void setViewport(int width, int height) {
		// The viewport array mirrors the GL viewport state.
		if (this.viewport==null) viewport = new int[]{0,0,width,height};
		else { viewport[0]=0; viewport[1]=0; viewport[2]=width; viewport[3]=height; }
		GLES20.glViewport ( 0, 0, width, height );
	}
	

	/** Positions camera based on eye position & window ratio */
	private void positionCamera() {
		// fovY is the half-height of the near plane at z = 1, not an angle. Example: ratio 1.5 and
		// fovY 0.18 give x in ±0.27 and y in ±0.18.
		Matrix.frustumM(mProjMatrix, 0, -_sRatio*fovY, _sRatio*fovY, -fovY, fovY, 1.0f, 100.0f);
		// The eye sits 0.8 to the right of the look-at point on X, so the view is angled slightly.
		Matrix.setLookAtM(arena_VMatrix, 0, eyeX+0.80f, eyeY, eyeZ, eyeX, 0, 0, 0f, 1f, 0);
		Matrix.multiplyMM(this.arena_VPMatrix, 0, this.mProjMatrix, 0, this.arena_VMatrix, 0);
	}
	
	
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
	    
		//-!- GL Config:
		GLES20.glClearColor(0.09f, 0.09f, 0.15f, 1.0f);
		
		/* Use culling to remove back faces. */
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		// Back faces are culled, so models need consistent front-face winding.
		GLES20.glCullFace(GLES20.GL_BACK);
	    
		// Depth
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);				//Set the type of test to perform on the buffers
		GLES20.glDepthMask(true);							//Set to writable
		// Standard alpha blending; it only takes effect where GL_BLEND is enabled in draw().
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Background
		_background = new Background(_context, 8f, 6.5f, R.drawable.background_home, _options);
	
		// Everything is rebuilt when the surface is recreated, because GL resources from a lost
		// context are invalid.
		buildEntities();
		
	}
	

	/**
	 * Always called before the first draw, so _sRatio and the render size are set in time. A
	 * height of 0 gives an infinite or NaN ratio.
	 */
	@Override
    public void onSurfaceChanged(GL10 unused, int width, int height) { // OnSizeChanged: This will be called whenever the viewport changes size, or orientation (prior to draw). 
		
		_renderWidth = width;
		_renderHeight = height;
		
		// Recalculate ratio:
		_sRatio = ((float) width / height);
		
	}
	
	

}
