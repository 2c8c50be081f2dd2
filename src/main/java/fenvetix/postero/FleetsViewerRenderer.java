/*
 * Renders the pre-game fleet view with OpenGL ES 2.0 on the GLSurfaceView render thread. The
 * constructor only sets up the lighting, and onSurfaceCreated makes the ShipBuilder and
 * Background, which need the GL context, then builds the first fleets. The UI thread passes a new
 * player list through changePlayers and the zoom request through setStartGame, both as volatile
 * fields that onDrawFrame reads. Each frame then advances the zoom, rebuilds the view-projection
 * matrix from the current fovY, and draws the background with no depth test and the ship models
 * over it.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.drawable.Background;
import fenvetix.postero.drawable.Lighting;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.PositionedStaticModelLit4;
import fenvetix.postero.provider.ShipBuilder;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.Vector3D;

/**
 * Seen from above, the fleets of the players of a game about to start: each player's "ships"
 * (player-ship JSON) lined up side by side, facing the centre, in the direction the start die
 * points for that player (2 players: up and down; 3 and 4 players: the die's corner angles).
 * Players who have not picked ships yet show no fleet. setStartGame zooms the camera out to reveal
 * the universe.
 */
public class FleetsViewerRenderer implements GLSurfaceView.Renderer {

	private Context _context;
	private OptionsDef _options;
	private JSONArray _players;
	/**
	 * Written on the UI thread, then read and cleared on the render thread; null means nothing is
	 * pending. If two lists arrive between frames, only the later one is built.
	 */
	private volatile JSONArray _changePlayers;
	/**
	 * May stay null, in which case nobody is told when the fleets are built.
	 */
	private Handler _shipsLoaded;

	private ShipBuilder _shipBuilder;
	private Background _background;
	private Lighting _theLighting;
	private ArrayList<PositionedStaticModelLit4> _shipModels = new ArrayList<PositionedStaticModelLit4>();

	/**
	 * World distance from the centre to the middle of each fleet, along the player's direction.
	 */
	private final float FLEET_DISTANCE = 1.2f;
	/**
	 * World distance between neighbouring ships of one fleet, across the player's direction.
	 */
	private final float SHIP_SPACING = 0.5f;

	private float[] ambientLightColor = new float[]{0.25f, 0.25f, 0.25f, 1f};
	private float[] diffuseLightColor = new float[]{.7f, .7f, .7f, 1f};
	private float[] specularLightColor = new float[]{1f, 1f, 1f, 1f};

	//Camera: looks straight down from eyeZ, so half the view's height is eyeZ * fovY
	private final float eyeZ = 10f;
	private final float fovY_fleets = 0.2f;
	private final float fovY_universe = 0.6f;
	private final float easeDuration = 2f;
	/**
	 * Half the near-plane height. At 0.2 about 2 world units show on each side of the centre at z
	 * = 0, which is room for fleets at 1.2; at 0.6 about 6 units show.
	 */
	private float fovY = fovY_fleets;
	/**
	 * Seconds of zoom-out done so far. It stops growing at easeDuration, so the ease runs only
	 * once.
	 */
	private float easeElapsed = 0f;
	private volatile boolean _startGame = false;

	private final float[] mProjMatrix = new float[16];
	private final float[] mVMatrix = new float[16];
	private final float[] mVPMatrix = new float[16];
	private float _sRatio = 1f;
	/**
	 * Zero means no frame has been drawn yet, so the first frame counts as no time passing.
	 */
	private long _lastFrameTime_ms = 0;

	public FleetsViewerRenderer(JSONArray players, Context c, OptionsDef o) {
		_players = players;
		_context = c;
		_options = o;

		_theLighting = new Lighting();
		_theLighting.addDirectionalLight(new MainLight(), new Vector3D(5.0f, 10.0f, 5.0f), ambientLightColor, diffuseLightColor, specularLightColor, 0.0f);
	}

	/**
	 * Only records the new list; the fleets are rebuilt in the next frame on the render thread.
	 */
	public void changePlayers(JSONArray players) {
		_changePlayers = players;
	}

	/**
	 * Told each time the fleets have been built.
	 */
	public void setShipsLoadedHandler(Handler handler) {
		_shipsLoaded = handler;
	}

	public void setStartGame() {
		_startGame = true;
	}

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

	/**
	 * The angle the start die turns to for the player at this index, in degrees clockwise from up.
	 */
	private float getFleetAngle(int numPlayers, int index) {
		if (numPlayers == 3) {
			// The index always comes from buildShips, so it is below numPlayers and inside these
			// tables.
			return new float[]{30f, 270f, 150f}[index];
		} else if (numPlayers == 4) {
			return new float[]{45f, 315f, 135f, 225f}[index];
		}
		// Any other count is spread evenly. For 2 players this gives 0 and 180, which are up and
		// down.
		return index * (360f / numPlayers);
	}

	private void buildShips() {
		// A new list replaces the old one, so the models of the previous players are no longer
		// drawn.
		_shipModels = new ArrayList<PositionedStaticModelLit4>();

		int numPlayers = _players.length();
		for (int i = 0; i < numPlayers; i++) {
			try {
				JSONObject player = _players.getJSONObject(i);
				// A player with no "ships" key gets no fleet and no error.
				if (!player.has("ships"))
					continue;
				JSONArray ships = player.getJSONArray("ships");

				double angle = Math.toRadians(getFleetAngle(numPlayers, i));
				float dirX = (float) Math.sin(angle);
				// Sine for x and cosine for y, because the angle is measured clockwise from up.
				// For example, 90 degrees gives (1, 0), to the right.
				float dirY = (float) Math.cos(angle);
				// atan2 convention of the game's ships: 0 degrees faces +x. Each fleet faces the centre.
				float facing = (float) Math.toDegrees(Math.atan2(-dirY, -dirX));

				for (int j = 0; j < ships.length(); j++) {
					// Ships are spread across the direction of the fleet, centred on it.
					float across = (j - (ships.length() - 1) / 2f) * SHIP_SPACING;
					// (dirY, -dirX) is the direction across the fleet. With 3 ships, across is
					// -0.5, 0 and 0.5, so at angle 0 the ships sit at x = -0.5, 0 and 0.5 with y =
					// 1.2.
					Vector3D p = new Vector3D((dirX * FLEET_DISTANCE) + (dirY * across), (dirY * FLEET_DISTANCE) - (dirX * across), 0f);

					ShipDef s = ShipDef.fromPlayerShip(ships.getJSONObject(j));
					// Runs on the render thread and needs _shipBuilder, so it must not run before
					// onSurfaceCreated.
					PositionedStaticModelLit4 m = new PositionedStaticModelLit4(_shipBuilder.buildShipModel(s, R.drawable.sphere_map_home, 1f), p, _theLighting);
					m.setRotation(facing, 0, 0, 1);
					_shipModels.add(m);
				}
			} catch (JSONException e) {
				// A bad entry stops only this player's fleet. Ships of that player already added
				// stay in the list.
				e.printStackTrace();
			}
		}

		if (_shipsLoaded != null) {
			// Sent after every build, including one where no player has ships.
			_shipsLoaded.sendEmptyMessage(0);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0.09f, 0.09f, 0.15f, 1.0f);

		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDepthMask(true);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// These are created here and not in the constructor because they need a live GL context.
		// They must exist before buildShips.
		_shipBuilder = new ShipBuilder(_context, _options);
		_background = new Background(_context, 8f, 6.5f, R.drawable.background_home, _options);

		buildShips();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// The width-to-height ratio widens the frustum in onDrawFrame, so the image is not
		// stretched.
		_sRatio = (float) width / height;
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		long now_ms = System.nanoTime() / 1000000;
		// The step is capped at one second, so a long pause moves the zoom forward by at most 1 s
		// and does not jump.
		float elapsedSec = _lastFrameTime_ms > 0 ? Math.min(1f, (now_ms - _lastFrameTime_ms) / 1000f) : 0f;
		_lastFrameTime_ms = now_ms;

		// A new player list from changePlayers is swapped in here, on the GL thread, because the
		// ship models are GL objects.
		if (_changePlayers != null) {
			_players = _changePlayers;
			_changePlayers = null;
			buildShips();
		}

		//Zoom out once the game starts
		if (_startGame && easeElapsed < easeDuration) {
			easeElapsed = Math.min(easeDuration, easeElapsed + elapsedSec);
			// The arguments are elapsed time, start value, total change and duration, going from
			// fovY_fleets toward fovY_universe over easeDuration seconds.
			fovY = MathUtils.easeInOutQuad(easeElapsed, fovY_fleets, fovY_universe - fovY_fleets, easeDuration);
		}

		_theLighting.update();

		// The near plane is at 1 and the far plane at 100. The horizontal bounds are the vertical
		// ones times the aspect ratio.
		Matrix.frustumM(mProjMatrix, 0, -_sRatio * fovY, _sRatio * fovY, -fovY, fovY, 1f, 100f);
		// The eye is on +z looking at the origin, with +y as screen up, which matches angle 0 in
		// getFleetAngle pointing up.
		Matrix.setLookAtM(mVMatrix, 0, 0f, 0f, eyeZ, 0f, 0f, 0f, 0f, 1f, 0f);
		Matrix.multiplyMM(mVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);

		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

		// The background zooms out with the camera. Depth test is off so it never hides the ships.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// The scale grows with the zoom, from 0.8 × 0.2 / 0.6 ≈ 0.27 at the start to 0.8 once
		// fully zoomed out.
		_background.draw(8f, 6.5f, 0f, 0f, 0.8f * fovY / fovY_universe);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// The depth test is back on here, so the ships hide each other correctly.
		for (PositionedStaticModelLit4 m : _shipModels) {
			m.draw(mVPMatrix, mVMatrix);
		}
	}
}
