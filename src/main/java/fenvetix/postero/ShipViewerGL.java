/*
 * Draws a single ship model in an OpenGL ES 2.0 view. setShip passes the ship from the UI thread
 * to the renderer through a volatile field. The first call also attaches the renderer, which
 * builds the model on the GL thread at the next frame. Each frame adds a steady spin plus any drag
 * turns gathered by onTouchEvent, and builds the projection with the sideways offset from
 * setOffsetX. When the GL context is recreated, the current ship is built again from scratch.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PositionedStaticModelLit4;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.Vector3D;

/**
 * GL view showing one ship, slowly turning, seen from the same angle as the ships in the space
 * port. The renderer starts with the first setShip call; later calls swap the ship shown. An
 * interactive viewer also lets the user turn the ship by dragging sideways.
 */
public class ShipViewerGL extends GLSurfaceView {
	private Context _context;
	private OptionsDef _optionsDef;
	private ShipRenderer _renderer;
	private boolean _rendererSet = false;
	private boolean _interactive = false;
	/**
	 * Touch x of the last event seen. Every event updates it, so the first move after a down
	 * measures from the down point.
	 */
	private float _previousX;

	public ShipViewerGL(Context context, OptionsDef optionsDef) {
		super(context);
		_context = context;
		_optionsDef = optionsDef;

		// Create an OpenGL ES 2.0 context with a depth buffer; both must be set before setRenderer.
		setEGLContextClientVersion(2);
		setEGLConfigChooser(true);

		_renderer = new ShipRenderer();
	}

	/**
	 * @param interactive true lets the user turn the ship by dragging
	 */
	public void setShip(ShipDef ship, boolean interactive) {
		// Read by onTouchEvent; a non-interactive viewer passes touches on to GLSurfaceView.
		_interactive = interactive;
		_renderer.setShip(ship);

		// setRenderer may only be called once per GLSurfaceView.
		if (!_rendererSet) {
			setRenderer(_renderer);
			_rendererSet = true;
		}
	}

	/**
	 * Moves the ship sideways by a share of the view's width (0.25 puts its centre three quarters
	 * of the way across), so that a panel opened on one side does not cover it.
	 */
	public void setOffsetX(float offsetX) {
		_renderer.offsetX = offsetX;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!_interactive)
			return super.onTouchEvent(e);

		// A 40 pixel drag to the right adds 40 * 0.5 = 20 degrees, applied at the next frame.
		if (e.getAction() == MotionEvent.ACTION_MOVE)
			_renderer.turn((e.getX() - _previousX) * DRAG_DEGREES_PER_PIXEL);
		_previousX = e.getX();
		return true;
	}

	private static final float DRAG_DEGREES_PER_PIXEL = 0.5f;

	/**
	 * Directional light: it has no position and no attenuation.
	 */
	private class MainLight implements ILightSource {
		@Override
		public Vector3D getLightPosition() {
			return null;
		}

		@Override
		public float getLightAttenuation() {
			return 0f;
		}
	}

	private class ShipRenderer implements GLSurfaceView.Renderer {
		/**
		 * Degrees per second of the steady spin.
		 */
		private final float ROTATION_RATE = 20f;
		// Every ship is scaled to the size of a ship with this hit radius.
		private final float SHOWN_HIT_RADIUS = 0.2f;
		/**
		 * Half the near plane's height at distance 1, which gives a narrow view of about 6.8
		 * degrees either side of the centre line.
		 */
		private final float fovY = 0.12f;

		private float[] ambientLightColor = new float[]{0.25f, 0.25f, 0.25f, 1f};
		private float[] diffuseLightColor = new float[]{.7f, .7f, .7f, 1f};
		private float[] specularLightColor = new float[]{1f, 1f, 1f, 1f};

		private final float[] mProjMatrix = new float[16];
		private final float[] mOffsetMatrix = new float[16];
		private final float[] mShiftedProjMatrix = new float[16];
		private final float[] mVMatrix = new float[16];
		private final float[] mVPMatrix = new float[16];

		private Lighting _theLighting;
		private ShipBuilder _shipBuilder;
		private ShipDef _ship;
		// Set on the UI thread, picked up on the GL thread, where the model is built.
		private volatile ShipDef _pendingShip;
		private PositionedStaticModelLit4 _model;
		private float _angle = 0f;
		/**
		 * Drag degrees gathered on the UI thread since the last frame; onDrawFrame adds them once
		 * and then sets this back to 0.
		 */
		private volatile float _dragAngle = 0f;
		volatile float offsetX = 0f;
		private float _sRatio = 1f;
		/**
		 * 0 until the first frame is drawn.
		 */
		private long _lastFrameTime_ms = 0;

		ShipRenderer() {
			_theLighting = new Lighting();
			_theLighting.addDirectionalLight(new MainLight(), new Vector3D(5.0f, 10.0f, 5.0f), ambientLightColor, diffuseLightColor, specularLightColor, 0.0f);
		}

		void setShip(ShipDef ship) {
			_pendingShip = ship;
		}

		void turn(float degrees) {
			_dragAngle += degrees;
		}

		@Override
		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			GLES20.glClearColor(0.09f, 0.09f, 0.15f, 1.0f);

			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
			GLES20.glDepthMask(true);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			// A new context loses every texture and buffer, so the ship is built again.
			_shipBuilder = new ShipBuilder(_context, _optionsDef);
			// With no newer ship waiting, the ship last shown is queued again, so the next frame
			// rebuilds it in the new context.
			if (_pendingShip == null)
				_pendingShip = _ship;
		}

		@Override
		public void onSurfaceChanged(GL10 unused, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			// Width over height, for example 1920 / 1080 = 1.78. It widens the frustum so the ship
			// is not stretched.
			_sRatio = (float) width / height;
		}

		@Override
		public void onDrawFrame(GL10 unused) {
			long now_ms = System.nanoTime() / 1000000;
			// The first frame, and any frame after a stall of over a second, turns the ship by at
			// most one second's worth.
			float elapsedSec = _lastFrameTime_ms > 0 ? Math.min(1f, (now_ms - _lastFrameTime_ms) / 1000f) : 0f;
			_lastFrameTime_ms = now_ms;

			ShipDef ship = _pendingShip;
			if (ship != null) {
				_pendingShip = null;
				_ship = ship;
				// A ship of hit radius 0.5 is drawn at 0.2 / 0.5 = 0.4 of its size; a hit radius
				// of 0 or less keeps the scale at 1.
				float scale = ship.hitRadius > 0 ? SHOWN_HIT_RADIUS / ship.hitRadius : 1f;
				_model = new PositionedStaticModelLit4(_shipBuilder.buildShipModel(ship, R.drawable.sphere_map_home, scale), new Vector3D(), _theLighting);
			}

			// At 60 frames a second about 0.017 s passes, which turns the ship 20 * 0.017 = 0.33
			// degrees plus any drag.
			_angle += (ROTATION_RATE * elapsedSec) + _dragAngle;
			_dragAngle = 0f;
			// Each test moves the angle by one whole turn to bring it back towards the 0 to 360
			// range.
			if (_angle > 360f) _angle -= 360f;
			if (_angle < 0f) _angle += 360f;

			_theLighting.update();

			// Same view as a ship zoomed to in the space port: from in front, below and a little
			// to the side.
			Matrix.frustumM(mProjMatrix, 0, -_sRatio * fovY, _sRatio * fovY, -fovY, fovY, 1f, 100f);
			// The offset is applied after the projection, so it is a share of the view's width
			// whatever the ship's size: clip space spans 2 across.
			Matrix.setIdentityM(mOffsetMatrix, 0);
			// With offsetX 0.25 the shift is 0.5 in clip x. The translation is multiplied in
			// before the divide by w, so the ship's centre lands at normalised x 0.5, three
			// quarters of the way across.
			Matrix.translateM(mOffsetMatrix, 0, offsetX * 2f, 0f, 0f);
			Matrix.multiplyMM(mShiftedProjMatrix, 0, mOffsetMatrix, 0, mProjMatrix, 0);
			// The eye sits at (0.8, -4, 2), looking at the origin with y up.
			Matrix.setLookAtM(mVMatrix, 0, 0.8f, -4f, 2f, 0f, 0f, 0f, 0f, 1f, 0f);
			Matrix.multiplyMM(mVPMatrix, 0, mShiftedProjMatrix, 0, mVMatrix, 0);

			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);

			if (_model != null) {
				_model.setRotation(_angle, 0, 0, 1);
				_model.draw(mVPMatrix, mVMatrix);
			}
		}
	}
}
