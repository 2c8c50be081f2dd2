package fenvetix.postero;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import fenvetix.postero.drawable.WarpField;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.StarFieldDef;

/**
 * Renders a star field flying at the camera, advancing it by a smoothed frame time so speed stays
 * steady across devices.
 */
public class WarpSpeedRenderer implements GLSurfaceView.Renderer {
	private OptionsDef _options;

	public WarpSpeedRenderer(Context context, OptionsDef options) {
		_context = context;
		_options = options;
	}

	// GLSurfaceView vars.
	private int _renderWidth, _renderHeight;
	private int[] viewport = new int[4];

	private final float[] arena_VPMatrix = new float[16]; // viewproj.
	private final float[] arena_VMatrix = new float[16]; // view.
	private final float[] mProjMatrix = new float[16]; // projection.

	// View.
	private float eyeX = 0, eyeY = 0, eyeZ = 2;
	private final float lookAtY = 0; // look straight ahead.

	// Projection.
	private final float fovY_default = 1.0f; // Field of View (along Y axis)
												// in projection.
	private float fovY = fovY_default;
	private float minX, maxX, minY, maxY; // For frustrum projection -
											// near-plane projection bounds
											// within view of device screen.
	private float _sRatio;
	private final float perspectiveNear = 0.1f;
	private final float perspectiveFar = 15f; // far enough away for the
												// starfield depth (star
												// z down to -8)

	// Scene
	private WarpField warpField;

	// Game loop
	private boolean _paused = false;

	// Android Activity Events.
	public void pause() {
		_paused = true;
	}

	public void resume() {
		// Zero makes update() skip the gap spent paused and use the smoothed delta.
		lastRealTimeMeasurement_ms = 0; // don't use old values. pickup a new
										// one in update().
		_paused = false;
	}

	// Updates and gameloop.
	private long currTimePick_ms;
	private float realTimeElapsed_ms;
	private long lastRealTimeMeasurement_ms; // player's real-time measure
	private float gameTimeSinceReadoutUpdate = 0;
	private float readoutUpdatePeriod = 0.20f;
	private int c_fps = 0;
	private Handler fpsHandler;
	private int intFrameCount = 0;
	private double framesTime = 0;
	// dead-reckoning delta smoothing (needed to make gameplay consistent on all
	// devices).
	private static long _simulationAge = 0;
	private long _prevSimulationAge = 0, _lastSimulationAge = 0;
	private float smoothedDeltaRealTime_ms = 17.5f;
	// moving average
	private static final float movAveragePeriod = 30;
	private static final float smoothFactor = 0.05f;
	private Context _context;
	float movAverageDeltaTime_ms = 17.5f;

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// Setup game vars.
		lastRealTimeMeasurement_ms = (long) (((float)System.nanoTime()) / 1000000.0f);

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		_renderWidth = width;
		_renderHeight = height;

		// Determine max extents of near clipping plane.
		_sRatio = (float) width / (float) height;
		// Near-plane half-height equals fovY; half-width scales by aspect, e.g. 1920x1080 gives x
		// in +/-1.78.
		maxY = 1.0f * fovY; //
		minY = 0 - maxY;
		minX = 0 - (_sRatio * maxY);
		maxX = 0 + (_sRatio * maxY);

		buildEntities();
	}

	private void buildEntities() {
		StarFieldDef def = new StarFieldDef();
		// Star bounds are the near-plane extents scaled 13 times, to cover the view at depth; z
		// runs from -8 to just past the eye at z 2.
		def.boundMinX = 13 * minX;
		def.boundMaxX = 13 * maxX;
		def.boundMinY = 13 * minY;
		def.boundMaxY = 13 * maxY;
		def.boundMinZ = -8;
		def.boundMaxZ = eyeZ + 0.1f;
		// Higher detail gives fewer stars: 40 instead of 100.
		if(_options.detail > 0)
			def.numStars = 40;
		else
			def.numStars = 100;
		// Rebuilt on every surface change, so stars are reset after rotation or resume.
		warpField = new WarpField(def, _context, R.drawable.star_flares,
				1.5f, 1.5f, true,
				1f, false);

	}

	@Override
	public void onDrawFrame(GL10 unused) {
		update();

		draw();
	}

	private void update() {
		// real-time update (GL model fps.)

		if (_paused)
			return;

		currTimePick_ms = (long) (((float)System.nanoTime()) / 1000000.0f);
		// Zero marks no previous reading, so the smoothed delta is used in its place.
		if (lastRealTimeMeasurement_ms > 0)// no previous measurement yet
		{									// means no elapsed time can be
											// computed, so skip it first
			realTimeElapsed_ms = currTimePick_ms - lastRealTimeMeasurement_ms;

			// Measure frame rate.
			if (intFrameCount >= 60) {
				int lastFps = c_fps;
				c_fps = (int) ((double) intFrameCount / (framesTime / 1000.0));
				intFrameCount = 0;
				framesTime = 0;
				if (fpsHandler != null && c_fps != lastFps)
				    fpsHandler.sendEmptyMessage(c_fps);
			} else {
				intFrameCount++;
				framesTime = framesTime + realTimeElapsed_ms;
			}

		}

		else
			realTimeElapsed_ms = smoothedDeltaRealTime_ms;
		// time elapsed from last tick in milliseconds.

		float stepDelta_ms = realTimeElapsed_ms;
		// exponentialy-moving average (low-pass filter over last 30 values) to
		// dampen fluctuations
		movAverageDeltaTime_ms = (stepDelta_ms + (movAverageDeltaTime_ms * (movAveragePeriod - 1))) / movAveragePeriod;
		// Two-stage low-pass filter: a 30-sample moving average, then 5% steps toward it, e.g.
		// from 17.5 toward 33.3 moves to about 18.3 per frame.
		smoothedDeltaRealTime_ms+=(movAverageDeltaTime_ms - smoothedDeltaRealTime_ms) * smoothFactor;
		lastRealTimeMeasurement_ms = currTimePick_ms;

		positionCamera();
		// The update takes seconds, not milliseconds.
		warpField.update(smoothedDeltaRealTime_ms / 1000f);

	}

	private void draw() {

		setViewport(_renderWidth, _renderHeight);

		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
		// Sets the value for the next clear; this frame's clear already used the previous one.
		GLES20.glClearDepthf(1.0f);

		warpField.draw(arena_VPMatrix);

	}

	private void setViewport(int width, int height) {
		/*
		 * Sets the viewport to be the entire surface.
		 */
		if (viewport == null)
			viewport = new int[] { 0, 0, width, height };
		else {
			viewport[0] = 0;
			viewport[1] = 0;
			viewport[2] = width;
			viewport[3] = height;
		}

		GLES20.glViewport(0, 0, width, height);
	}

	private void positionCamera() {
		Matrix.frustumM(mProjMatrix, 0, minX, maxX, minY, maxY, perspectiveNear,
				perspectiveFar);
		Matrix.setLookAtM(arena_VMatrix, 0, eyeX, eyeY, eyeZ, 0.0f, 0.0f, 0.0f,
				0.0f, 1.0f, 0.0f);
		Matrix.multiplyMM(arena_VPMatrix, 0, mProjMatrix, 0, arena_VMatrix, 0);
	}
}
