/*
 * Renders a small test scene on the GL thread. onSurfaceCreated sets GL state and builds the
 * background, planets and sprites, onSurfaceChanged records the surface size, and each onDrawFrame
 * runs update and then draw. update works out a smoothed frame time, advances the planets and
 * torpedoes, rebuilds the camera, fires a torpedo once launchStartupProjectiles has raised a flag,
 * and drops expired weapons queued by the expiry listener. draw clears the screen and paints the
 * parallax background, then the planets, then the torpedoes with additive blending.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import fenvetix.postero.drawable.Background;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.drawable.PlanetPerPixel;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponExpiredListener;

public class TestRenderer implements GLSurfaceView.Renderer {

	private boolean _blnPaused = false;
	
	private ISphere _earth;
	private ISphere _moon;
	
	private Sprite _areaChargeSprite;
	
	private float _sRatio;
	
	private Context _context;
	private OptionsDef _options;	
	private Background _background;
	private Sprite _torpedoSprite;
	private Sprite _torpedoFlare;
	
	private long currTimePick_ms;	
	private long lastRealTimeMeasurement_ms ;
	private float realTimeElapsed_ms ; // time elapsed since last iteration of the main loop game loop, in milliseconds
	/**
	 * Starting guess of 17.5 ms per frame; the very first update uses it as the elapsed time
	 * because there is no earlier reading yet.
	 */
	private float smoothedDeltaRealTime_ms = 17.5f;
	/**
	 * Exponential moving average of the raw frame times over a 30-frame period;
	 * smoothedDeltaRealTime_ms then eases toward this value.
	 */
	float movAverageDeltaTime_ms = 17.5f;
	
	/**
	 * Set by launchStartupProjectiles and cleared by the next update, so several requests before
	 * one frame still create only one torpedo.
	 */
	private boolean _blnLaunchProjectiles;	
	
	/**
	 * Registers one directional light. The colour arrays declared further down are already filled
	 * at this point, because Java runs field initializers before the constructor body.
	 */
	public TestRenderer(Context context, OptionsDef options){
		_context = context;
		_options = options;
		_theLighting = new Lighting();
		
		_theLighting.addDirectionalLight(new MainLight(), 
				  new Vector3D(10.0f,10.0f,5.0f), 
				  ambientLightColor, 
				  diffuseLightColor, 
				  specularLightColor, 0.0f);
	}
	
	
	private Lighting _theLighting;
	private float[] ambientLightColor = {0.25f, 0.25f, 0.25f, 1.0f};
    private float[] diffuseLightColor = {0.7f, 0.7f, 0.7f, 1.0f};
    private float[] specularLightColor= { 1.0f, 1.0f, 1.0f, 1.0f };
    
	/**
	 * Light source behind the directional light: it has no position and zero attenuation, and its
	 * direction is passed separately as (10, 10, 5) to addDirectionalLight.
	 */
	private class MainLight implements ILightSource{
		@Override
		public Vector3D getLightPosition() {
			return null;
		}
		@Override
		public float getLightAttenuation() {
			return 0;
		}
	}
	
	/**
	 * Called from onSurfaceCreated, where a live GL context exists for loading textures. Detail 0,
	 * 1 or 2 builds the earth and moon, and only detail 0 adds the earth's normal map and
	 * atmosphere. Above 2, both planets stay null and only the three sprites are created.
	 */
	private void buildEntities(){
		boolean blnEarth = _options.detail <= 2;
		
		if(blnEarth){
			
			PlanetDef earthDef = new PlanetDef(1, 5020f, new Vector3D(-12f,-6f,0f), 13f, new float[]{0.18f,0.36f,0.33f,1.0f});
			PlanetDef moonDef = new PlanetDef(1, 2250f, new Vector3D( 17.5f,6.5f,00f), 5f, new float[]{0.6f,0.54f,0.34f,1.0f});
			// Clearing first keeps the list at exactly these two planets when the surface is
			// created again.
			bodies.clear();
			bodies.add(earthDef);
			bodies.add(moonDef);
	
			int texColour = TextureUtils.loadTexture(_context, R.drawable.serendip_colour, _options.textureDetail);
			// Passed to PlanetPerPixel as null unless detail is 0.
			Integer texNormals = null;
	
			if(_options.detail==0){
				texNormals = TextureUtils.loadTexture(_context, R.drawable.serendip_normal, _options.textureDetail);
				PlanetDef.AtmosphereDef atmos = earthDef.new AtmosphereDef();
				atmos.colour = earthDef.getColor();
				atmos.height = 1.35f;
				atmos.thickness = 1.5f;
				earthDef.setAtmosphere(atmos);
			}
			
			_earth = new PlanetPerPixel(earthDef, texColour, texNormals, null, _options);
		
			_moon = new PlanetPerPixel(moonDef,
					TextureUtils.loadTexture(_context, R.drawable.jinx_colour, _options.textureDetail), 
					TextureUtils.loadTexture(_context, R.drawable.jinx_normal, _options.textureDetail),
					null,
					_options);
		}
		
		_torpedoSprite = new Sprite(_context, 
                new Vector3D(),
                null, 
                0.120f, 
                0.120f, 
                1.0f,
                R.drawable.torpedo,
                _options);
		
		_areaChargeSprite = new Sprite(_context, 
                new Vector3D(),
                null, 
                0.12f, 
                0.12f, 
                1.0f,
                R.drawable.area_charge,
                _options);
		
		_torpedoFlare  = new Sprite(_context, 
                new Vector3D(),
                null, 
                1.5f, 
                1.5f, 
                1.0f,
                R.drawable.star_flare,
                _options);
	}
	
	/**
	 * c_fps holds the last measured frame rate; intFrameCount and framesTime collect the frames
	 * and milliseconds counted since it was last computed.
	 */
	private int c_fps = 0;
	private int intFrameCount = 0;
	private double framesTime = 0;
	
	private final static float smoothFactor = 0.05f; // by default use a 5% factor
	private final static float movAveragePeriod = 30.0f;
	
	private void update(){
				
		// Milliseconds taken from the monotonic nanosecond clock; only the differences between
		// readings are used.
		currTimePick_ms = (long)(System.nanoTime()/1000000f);
				
		// lastRealTimeMeasurement_ms is 0 only before the first update, because every call ends by
		// storing the current time in it.
		if(lastRealTimeMeasurement_ms > 0){
			realTimeElapsed_ms = currTimePick_ms - lastRealTimeMeasurement_ms;
			// A gap longer than one second counts as 1000 ms, so a single stall cannot swamp the
			// averages.
			if(realTimeElapsed_ms > 1000f){
				realTimeElapsed_ms = 1000f;
			}
			
			// debug fps
			if(intFrameCount>=60){
				// Frames per second is frames divided by seconds: 60 frames across 1000 ms gives
				// 60. The frame that triggers this calculation is not added to either counter.
				c_fps = (int) (intFrameCount / (framesTime/1000.0));
				intFrameCount = 0;
				framesTime = 0;
			}else{
				intFrameCount++;
				framesTime+=realTimeElapsed_ms;
			}
			
		}else{
			// we have just started
			realTimeElapsed_ms = smoothedDeltaRealTime_ms; // lame, but this can only ever happen once							
		}
		
		// we expect varying tick times, let's smooth things a bit
		// by using an Exponential Moving Average.
		movAverageDeltaTime_ms = (realTimeElapsed_ms + ( movAveragePeriod - 1.0f) * movAverageDeltaTime_ms) / movAveragePeriod;
		// the a (smoothFactor) is chosen in a way that the user does not perceive movements to be choppy
		smoothedDeltaRealTime_ms = smoothedDeltaRealTime_ms + smoothFactor*( movAverageDeltaTime_ms - smoothedDeltaRealTime_ms);
		
		lastRealTimeMeasurement_ms = currTimePick_ms;
		
		// Example: with both averages at 17.5 ms and a 47.5 ms frame, the moving average becomes
		// (47.5 + 29 × 17.5) / 30 = 18.5. The smoothed value becomes 17.5 + 0.05 × 1.0 = 17.55, so
		// deltaSec is 0.01755.
		float deltaSec = smoothedDeltaRealTime_ms/1000f;
		if(deltaSec > 1.0f){
			deltaSec = 1.0f;
		}
		
		// Planets are stepped only when they are PlanetPerPixel; both fields stay null when detail
		// is above 2.
		if(_earth!=null && _earth instanceof PlanetPerPixel){
			((PlanetPerPixel)_earth).update(deltaSec);
		}
		
		if(_moon!=null && _moon instanceof PlanetPerPixel){
			((PlanetPerPixel)_moon).update(deltaSec);
		}
		
		// Only Torpedo entries are advanced; any other IWeapon type in the list is not updated
		// here.
		for(IWeapon weapon : _weapons){
			if(weapon instanceof Torpedo){
				((Torpedo)weapon).Update(deltaSec);
			}
		}
		
		_theLighting.update();
		
		// The projection and arena view are rebuilt every frame, so a new aspect ratio from
		// onSurfaceChanged takes effect on the next frame.
		positionCamera();
		
		// Starts one torpedo at (-30, 6.5, 0) heading along (4.5, 3, 0) past the planets in
		// bodies. weaponExpired is its expiry callback, and the torpedo and flare sprites are used
		// to draw it.
		if(_blnLaunchProjectiles){
			_blnLaunchProjectiles = false;
			
			Torpedo t1 = new Torpedo(1, 
					  0, 
					  new Vector3D(-30f,6.5f,0f),
					  new Vector3D(4.5f,3.0f,0f), // this is the direction
					  bodies, 
					  null,
					  null, 
					  null,
					  null, 
					  1.5f, 
					  20.0f, 
					  null, 
					  weaponExpired, 
					  _torpedoSprite,
					  _torpedoFlare);
			
			t1.setRecordable(false);
			// The torpedo is also a light source: it is added as a white point light at its own
			// position with its own attenuation, and leaves the lighting again when it expires.
			_theLighting.addPointLight(t1, t1.getPosition(),  new float[]{1.0f, 1.0f, 1.0f, 1.0f}, // white
					 new float[]{1.0f, 1.0f, 1.0f, 1.0f}, // diffuse
					 new float[]{1.0f, 1.0f, 1.0f, 1.0f}, // specular
					 t1.getLightAttenuation());
			t1.setScale(4f);
			t1.setAttenuation(0.002f);
			
			_weapons.add(t1);			
		}
				
		// Expired weapons are removed only here, after the update loop, so _weapons does not
		// change while update or draw is iterating over it.
		if(removeExpiredProjectiles.size()>0){
			while(removeExpiredProjectiles.size()>0){
				IWeapon w = removeExpiredProjectiles.poll();
				// remove returns false for a weapon that is already gone, so a repeated expiry
				// skips the lighting step.
				if(_weapons.remove(w)){
					if(w instanceof Torpedo || w instanceof HomingTorpedo || w instanceof Drone){
						_theLighting.removeLight((ILightSource)w);
					}
				}
			}			
		}
	}
	
	private int _renderWidth;
	private int _renderHeight;
	
	private void draw(){
		
		// The viewport is applied again every frame from the size saved in onSurfaceChanged.
		this.setViewport(_renderWidth, _renderHeight);
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glClearDepthf(1.0f);
		// Depth testing stays off for the rest of the frame, so draw order alone decides what
		// appears in front: background, then planets, then torpedoes.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		// background scrolls slower than the camera for a parallax effect
		float moveFarthest = eyeX * -0.8f;
		
		// With eyeX at 0 the background offset is 0. Each unit the camera moves in x shifts the
		// background 0.4 units the other way, and it sits 4 units above eyeY.
		_background.draw(8f, 6.5f, moveFarthest  / 2, eyeY + 4f, 0.8f ); 
		
		// Planets and torpedoes use this separate camera at z = 40, looking at the origin and
		// shifted by -eyeX, rather than the arena camera built in positionCamera.
		Matrix.setLookAtM(earth_VMatrix, 0, 0.0f, 0.0f, 40.0f, 0f, 0f, 0.0f, 0.0f, 1.0f, 0.0f); // main view matrix
		Matrix.translateM(earth_VMatrix, 0, -eyeX, 0, 0);
		Matrix.multiplyMM(earth_VPMatrix, 0, mProjMatrix, 0, earth_VMatrix, 0);
		
		GLES20.glEnable(GLES20.GL_BLEND);
		
		if(_earth!=null){
			if(_earth instanceof PlanetPerPixel){
				// cameraPos is filled before each planet draw with the same x shift and z distance
				// used for earth_VMatrix.
				cameraPos.x = -eyeX; cameraPos.y = 0.0f; cameraPos.z = 40.0f;
				((PlanetPerPixel)_earth).draw(earth_VPMatrix, _theLighting, cameraPos);
			}else{
				// Any other ISphere type is drawn with the arena camera matrices.
				_earth.draw(arena_VPMatrix, arena_VMatrix, _theLighting);
			}
		}
	
		if(_moon!=null){
			
			if(_moon instanceof PlanetPerPixel){
				cameraPos.x = -eyeX; cameraPos.y = 0.0f; cameraPos.z = 40.0f;
				((PlanetPerPixel)_moon).draw(earth_VPMatrix, _theLighting, cameraPos);
			}else{
				_moon.draw(arena_VPMatrix, arena_VMatrix, _theLighting);
			}
		}
	
		// Additive blending, so overlapping torpedo sprites and flares brighten rather than cover
		// each other.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
		
		for(IWeapon weapon : _weapons){
			if(weapon instanceof Torpedo){				
				((Torpedo)weapon).draw(earth_VPMatrix);
			}
		}
	
		// Puts back the standard alpha blend set in onSurfaceCreated before blending is switched
		// off.
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glDisable(GLES20.GL_BLEND);
			
	}
	
	private int[] viewport = new int[4];
	
	/**
	 * Stores the size in viewport, reusing the same array, and applies it with glViewport.
	 */
	private void setViewport(int w, int h) {
		if (viewport == null) {
			viewport = new int[] { 0, 0, w, h };
		} else {
			viewport[0] = 0;
			viewport[1] = 0;
			viewport[2] = w;
			viewport[3] = h;
		}
		GLES20.glViewport(0, 0, w, h);
	}	
	
	
	/**
	 * positionCamera fills the arena_* matrices and draw fills the earth_* ones; both combine with
	 * the same mProjMatrix.
	 */
	private final float[] arena_VPMatrix = new float[16];
	private final float[] arena_VMatrix = new float[16];
	private final float[] mProjMatrix = new float[16];
	
	private final float[] earth_VPMatrix = new float[16];
	private final float[] earth_VMatrix = new float[16];
	
	private final float perspectiveNear = 1f;
	private final float perspectiveFar = 100f;
	
	private final float fovY_zoomed = 0.1f;
	private final float fovY_default = 0.4f;
	
	/**
	 * Half-height of the frustum at the near plane; the left and right edges scale it by the
	 * aspect ratio.
	 */
	private float fovY = fovY_default;
	
	private void positionCamera(){
		// Example: a 1920×1080 surface gives _sRatio ≈ 1.778, so the frustum spans x from -0.711
		// to 0.711 and y from -0.4 to 0.4 at near distance 1, with the far plane at 100.
		Matrix.frustumM(mProjMatrix, 0, -_sRatio*fovY, _sRatio*fovY, -fovY, fovY, 1, perspectiveFar); // parameters: left right bottom top near far
			
		// The arena eye sits at (eyeX + 0.8, eyeY, eyeZ), looking at (eyeX, 0, 0) with y as up.
		Matrix.setLookAtM(arena_VMatrix,0,
				eyeX + 0.8f, 
				eyeY,
				eyeZ,
				eyeX, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
		
		Matrix.multiplyMM(arena_VPMatrix, 0, mProjMatrix, 0, arena_VMatrix, 0);
	}
	
	private float eyeX = 0.0f;
	private float eyeY = -4.0f;
	private float eyeZ = 2.0f;
	
	@Override
	public void onDrawFrame(GL10 gl) {
		// Nothing is advanced or drawn while _blnPaused is set; otherwise state is updated before
		// it is drawn.
		if(!_blnPaused){
			update();
			draw();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				
		// Sets back-face culling and the default alpha blend. The background and entities are
		// built here because texture loading needs the live GL context.
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);		
		
		// Enable face culling.
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		// What faces to remove with the face culling.
		GLES20.glCullFace(GLES20.GL_BACK);
		
		GLES20.glClearDepthf(1.0f);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDepthMask(true);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				
		_background = new Background(_context, 8f, 6.5f, R.drawable.background11, _options);
		
		buildEntities();
		
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		_renderWidth = width;
		_renderHeight = height;		
		
		// Only the size and aspect ratio are recorded; the next frame's update and draw apply them
		// to the projection and the viewport.
		_sRatio = (float)width / height;		
	}
	

	/**
	 * Planet definitions handed to each torpedo. buildEntities fills this only when detail is 2 or
	 * less; otherwise it stays empty.
	 */
	ArrayList<PlanetDef> bodies = new ArrayList<PlanetDef>();
	private Vector3D cameraPos = new Vector3D();
		
	private ArrayList<IWeapon> _weapons = new ArrayList<IWeapon>();
	/**
	 * Filled by the expiry listener and emptied in update; being a concurrent queue, adding to it
	 * needs no extra locking.
	 */
	private ConcurrentLinkedQueue<IWeapon> removeExpiredProjectiles = new ConcurrentLinkedQueue<IWeapon>();
	/**
	 * On expiry the weapon is queued for removal from _weapons and, if it is a light source, taken
	 * out of the lighting at once.
	 */
	private WeaponExpiredListener weaponExpired = new WeaponExpiredListener(){
		@Override
		public void onExpired(IWeapon projectile) {
			removeExpiredProjectiles.add(projectile);
			if(projectile instanceof ILightSource){
				_theLighting.removeLight((ILightSource) projectile);
			}			
		}
	};

	/**
	 * Only raises a flag; the torpedo itself is built during the next update.
	 */
	public void launchStartupProjectiles() {
				
		_blnLaunchProjectiles = true;
		
	}
}
