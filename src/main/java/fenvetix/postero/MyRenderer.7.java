package fenvetix.postero;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import fenvetix.postero.drawable.Background;
import fenvetix.postero.drawable.BlackHole;
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.Grid;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.NebulaProcedural;
import fenvetix.postero.drawable.PlanetPerPixel;
import fenvetix.postero.drawable.Rings;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.ShockWaveSprite;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.SpriteField;
import fenvetix.postero.drawable.Wreck;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.DebrisParticleSystem;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.OptionsDef;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.UtilsGL;

public class MyRenderer implements GLSurfaceView.Renderer {
	private Game theGame;
	private static long _simulationAge = 0;
	private ArrayList<Sprite> _nebulae;
	private ArrayList<Rings> _rings;
	private ArrayList<BlackHole> blackHoles;
	private Grid _grid;
	private Sprite _blind;
	private Sprite _midground;
	private SpriteField _texturedStars;
	private Background _background;
	private NebulaProcedural _procNeb;
	private Bitmap _nebBitmap;
	private int _nebulaBufferID;
	private int _renderBufferID;
	private int[] _emissionNebPixels;
	private AimData _aimData;
	private boolean _endAimData;
	ReentrantReadWriteLock weaponsThreadLock;
	ReentrantReadWriteLock shipsThreadLock;
	ReentrantReadWriteLock particleSystemsThreadLock;
	private ArrayList<Ship> allShips;
	private ArrayList<IProjectileParticleSystem> particleSystems;
	private ArrayList<ExplosionSprite> explosionSprites;
	private ArrayList<ShockWaveSprite> shockwaveSprites;
	private ArrayList<Wreck> wrecks;
	private OptionsDef _options;
	private int _gameID;
	private GameEventListener gameEventListener;
	private Level _levelDef;
	private JSONArray _multiplayers;
	private Context _context;
	private int _screenWidth;
	private int _screenHeight;
	private boolean introMode;
	private ISphere.CompareByCameraDistance _planetDistanceCompare;

	private void draw() {
		theGame.theCamera.setViewport(_screenWidth, _screenHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);//need to clear before setting textures.
		
		if (!introMode) {
			// The nebula emission map is built once: after the first pass _emissionNebPixels is
			// non-null and this block is skipped on later frames. If the framebuffer is incomplete
			// the array stays null, so the offscreen setup is retried on every frame.
			if (_procNeb != null && _emissionNebPixels == null) {
				IntBuffer tIntBuf = IntBuffer.allocate(1);
				GLES20.glGenFramebuffers(1, tIntBuf); //Create An Alocation For A Frame Buffer.
				UtilsGL.checkGlError("glGenFramebuffers");
				_nebulaBufferID = tIntBuf.get(0);
	
				tIntBuf = IntBuffer.allocate(1);
				GLES20.glGenRenderbuffers(1, tIntBuf); //Create An Empty RenderBuffer
				UtilsGL.checkGlError("glGenRenderbuffers");
				_renderBufferID = tIntBuf.get(0);
	
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, _nebulaBufferID);
				UtilsGL.checkGlError("glBindFramebuffer");
				GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, _renderBufferID);
				UtilsGL.checkGlError("glBindRenderbuffer");
		
		
				// The 512x512 size here must match the viewport, the pixel reads and the
				// dimensions handed to the ships below.
				GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_RGBA4, 512,  512);
				UtilsGL.checkGlError("glRenderbufferStorage");
				GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, _renderBufferID);
				UtilsGL.checkGlError("glFramebufferRenderbuffer");
		
				int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
				if (status == GLES20.GL_FRAMEBUFFER_COMPLETE) {
		            GLES20.glClearColor(0f, 0f, 0f, 0f);//make clear semitransparent
		            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);//must clear after setting textures.
		
		            GLES20.glEnable(GLES20.GL_BLEND);
				    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);//don't depend on what nebulas were doing.
		
					//draw nebulas
					theGame.theCamera.setViewport(512, 512);
					
					//create a matrix to render to frame buffer so view doesn't effect model.
					float[] mMVVPMatrix = new float[16];
					float[] mVMatrix = new float[16];
				    float[] mVPMatrix = new float[16];
					// The orthographic box spans the level bounds plus 10% margin on each side,
					// e.g. maxX 100 gives -110..110. The 1.1f passed to setEmissionNebPixels must
					// match this factor so ships map world positions to the 512x512 pixels
					// correctly.
					Matrix.orthoM(mMVVPMatrix, 0, -_levelDef.maxX * 1.1f, _levelDef.maxX * 1.1f, -_levelDef.maxY * 1.1f, _levelDef.maxY * 1.1f, -1, 1);
					Matrix.setIdentityM(mVMatrix, 0);
					Matrix.multiplyMM(mVPMatrix, 0, mMVVPMatrix, 0, mVMatrix, 0); 
					
					// The ortho matrix is passed directly, not mVPMatrix, so the camera view does
					// not affect the offscreen render.
					_procNeb.draw(mMVVPMatrix, mVMatrix);
					// Both reads must happen while the offscreen framebuffer is still bound, or
					// they would read the screen instead of the nebula map.
					_nebBitmap = fenvetix.postero.MyRenderer.SavePixels2(0, 0, 512, 512);
					_emissionNebPixels = fenvetix.postero.MyRenderer.GetPixels(0, 0, 512, 512);
		            //emission nebula map before rendering to screen.
					//Now update ships that have emission maps.
					Log.d("Nebula", "Setting nebula pixels on " + allShips.size() + "  ships");
					// Only ships already in allShips receive the map here; since the block runs
					// only while the map is unbuilt, ships added later do not get it from this
					// loop.
					for (Ship temp : allShips) {
						temp.setEmissionNebPixels(_emissionNebPixels, 512, 512, 1.1f);
					}
		            GLES20.glDisable(GLES20.GL_BLEND);
				    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
		            
				}
				// Rebinding framebuffer 0 returns drawing to the screen; this runs even when the
				// framebuffer was incomplete.
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0); //Unbind Frame and Render Buffers
				GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0); //Unbind Render Buffer
		        // The clear colour was set to transparent for the offscreen pass and must be
		        // restored before the screen clear.
		        GLES20.glClearColor(0f, 0f, 0f, 1f);//make clear opaque again.
		        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);//must clear after setting textures.
			}
		}

		//Restore the screen viewport
		theGame.theCamera.setViewport(_screenWidth, _screenHeight);
				
		//Now draw actual nebulas or skyboxes
		if (!introMode) {
			if (_background != null) {
				_background.draw(_levelDef.maxX * (theGame.theCamera.getFOVY() / _levelDef.fovMaxY), _levelDef.maxY * (theGame.theCamera.getFOVY() / _levelDef.fovMaxY), theGame.theCamera.getEyeX(), theGame.theCamera.getEyeY(), .8f);
			}
		}
		if (!introMode) {
			if (_options.detail <= 1) {
				if (theGame.theStars != null) {
					theGame.theStars.draw(theGame.theCamera.arena_VPMatrix);
				}
			}
		}
		// Nebula sprites are split by z: those with z < 0 are drawn here behind the scene, and
		// those with z >= 0 are drawn near the end of the frame over it.
		if (_nebulae != null && _nebulae.size() > 0) {
			for (Sprite neb : _nebulae) {
				if (neb.getPosition().z < 0.0f) {
					neb.draw(theGame.theCamera.arena_VPMatrix);
				}
			}
		}
		if (_grid != null && !introMode) {
			if (_blind != null) {
				_blind.draw(theGame.theCamera.arena_VPMatrix);
			}
		}
		GLES20.glEnable(GLES20.GL_BLEND);
		int tempDetail = _options.detail;
		tempDetail = _options.detail;
		if (_midground != null) {
			// The midground is drawn without writing depth so it never hides objects drawn after
			// it.
			GLES20.glDepthMask(false);
			_midground.draw(theGame.theCamera.arena_VPMatrix);
			GLES20.glDepthMask(true);
		}
		if (_grid != null) {
			_grid.draw(theGame.theCamera.arena_VPMatrix);
		}
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (blackHoles != null) {
			for (BlackHole temp : blackHoles) {
				temp.draw(theGame.theCamera.arena_VPMatrix);
			}
		}
		
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
		
		// Ships are read under the ships read lock so another thread holding the write lock cannot
		// change the player ship lists mid-iteration. The lock is released in finally so an
		// exception in a draw cannot leave it held.
		shipsThreadLock.readLock().lock();
		try {
			int totalPlayers = theGame.players.size();
			for (int j = 0; j < totalPlayers; j++) {
				GamePlayer tempPlayer = theGame.players.get(j);
				int totalShips = tempPlayer.ships.size();
				for (int i = 0; i < totalShips; i++) {
					Ship temp = tempPlayer.ships.get(i);
					temp.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame);
				}
			}
		} finally {
			shipsThreadLock.readLock().unlock();
		}
		for (int i = 0; i < wrecks.size(); i++) {
			Wreck temp = wrecks.get(i);
			temp.draw(theGame.theLighting, theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
		}
		//IMPORTANT: draws planets back to front to get transparency + blending initially.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// Sorting by camera distance in place reorders theGame.tempSpheres itself, so any other
		// user of that list sees the sorted order.
		Collections.sort(theGame.tempSpheres, _planetDistanceCompare);
		int total = theGame.tempSpheres.size(); //contains only spheres that need to be shown
		for (int i = 0; i < total; i++) {
			ISphere temp = theGame.tempSpheres.get(i);
			// PlanetPerPixel needs the camera position for per-pixel lighting, so it uses its own
			// draw overload.
			if (temp instanceof PlanetPerPixel) {
				((PlanetPerPixel)temp).draw(theGame.theCamera.arena_VPMatrix, theGame.theLighting, theGame.theCamera.getPosition());
			} else {
				temp.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame.theLighting);
			}
		}
		if (!introMode) {
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			//################## Textured Stars go here #########################################
			if (_options.detail <= 1) {
				if (_texturedStars != null) {
				    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
					_texturedStars.draw(theGame.theCamera.arena_VPMatrix);
				    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
				}
			}
		}
		// The procedural nebula is drawn twice with different blend modes: first
		// premultiplied-style (ONE, ONE_MINUS_SRC_ALPHA), then additive. It uses the projection
		// matrix with the arena view matrix.
		if (_procNeb != null) {
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
			_procNeb.draw(theGame.theCamera.mProjMatrix, theGame.theCamera.arena_VMatrix);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
			_procNeb.draw(theGame.theCamera.mProjMatrix, theGame.theCamera.arena_VMatrix);
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
		}
		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (_rings != null) {
			int totalRings = _rings.size();
			for (int i = 0; i < totalRings; i++) {
				Rings temp = _rings.get(i);
				temp.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame.theLighting);
			}
		}
		
		// Ship effects are drawn after all depth-tested geometry with depth testing off, so glows
		// are not clipped by nearer objects.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		//Now all ships glows after depth testing
		shipsThreadLock.readLock().lock();
		try {
			int totalPlayers = theGame.players.size();
			for (int j = 0; j < totalPlayers; j++) {
				GamePlayer tempPlayer = theGame.players.get(j);
				int totalShips = tempPlayer.ships.size();
				for (int i = 0; i < totalShips; i++) {
					Ship temp = tempPlayer.ships.get(i);
					temp.drawEffects(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame);
				}
			}
		} finally {
			shipsThreadLock.readLock().unlock();
		}
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
			// Render weapon effects.
			weaponsThreadLock.readLock().lock();
			try {
				int totalWeapons = theGame.activeWeapons.size();
			    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
				// Additive blending is the default for weapons. SpreadCannonBall and Drone switch
				// to alpha blending for their own draw and restore additive afterwards, so the
				// cases that follow keep additive.
				for (int i = 0; i < totalWeapons; i++)
				{
					IWeapon weapon = theGame.activeWeapons.get(i);
					if (weapon instanceof Torpedo) {
						Torpedo currentTorpedo = (Torpedo) weapon;
						currentTorpedo.draw(theGame.theCamera.arena_VPMatrix);
					} else if (weapon instanceof HomingTorpedo) {
						HomingTorpedo currentHomingTorpedo = (HomingTorpedo) weapon;
						currentHomingTorpedo.draw(theGame.theCamera.arena_VPMatrix);
					} else if (weapon instanceof ClusterBomb) {
						ClusterBomb currentClusterBomb = (ClusterBomb) weapon;
						currentClusterBomb.draw(theGame.theCamera.arena_VPMatrix);
					} else if (weapon instanceof SpreadCannonBall) {
					    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
						SpreadCannonBall currentCannonBall = (SpreadCannonBall) weapon;
						currentCannonBall.draw(theGame.theCamera.arena_VPMatrix);
					    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
					} else if (weapon instanceof Drone) {
					    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
						Drone drone = (Drone)weapon;
						drone.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame);
					    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
					} else if (weapon instanceof Laser) {
						Laser laser = (Laser) weapon;
						laser.draw(theGame.theCamera.arena_VPMatrix);
					}
				}
			    // Alpha blending is restored before the lock is released so later passes start
			    // from the standard blend state.
			    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
			} finally {
				weaponsThreadLock.readLock().unlock();
			}
			//Draw particle systems
			particleSystemsThreadLock.readLock().lock();
			try {
				// The null check and the loop both run under the read lock, so the list size read
				// here stays valid for the whole loop.
				if (particleSystems != null && particleSystems.size() > 0) {
					int sysNum = particleSystems.size();
					for (int i = 0; i < sysNum; i++) {
						IProjectileParticleSystem thesystem = particleSystems.get(i);
						// Debris uses alpha blending; every other particle system is additive.
						if (thesystem instanceof DebrisParticleSystem) {
						    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
						} else {
						    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
						}
						if (thesystem instanceof ProjectileSpriteParticleSystem) {
							ProjectileSpriteParticleSystem thesystem2 = (ProjectileSpriteParticleSystem)thesystem;
							thesystem2.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
						} else if (thesystem instanceof DebrisParticleSystem) {
							DebrisParticleSystem thesystem2 = (DebrisParticleSystem)thesystem;
							thesystem2.drawNewWay(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
						} else {
							thesystem.draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
						}
					}
				}
			} finally {
				particleSystemsThreadLock.readLock().unlock();
			}

			//Draw explosions
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
			for (int i = 0; i < explosionSprites.size(); i++) {
				ExplosionSprite temp = explosionSprites.get(i);
				temp.draw(theGame.theCamera.arena_VPMatrix);
			}
		    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
			for (int i = 0; i < shockwaveSprites.size(); i++) {
				ShockWaveSprite temp = shockwaveSprites.get(i);
				temp.draw(theGame.theCamera.arena_VPMatrix);
			}
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		if (theGame.asteroidField != null) {
			theGame.asteroidField.Draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix);
		}
		if (theGame.mines != null) {
			int totalMines = theGame.mines.size();
			for (int i = 0; i < totalMines; i++) {
				// In single player the mine is drawn relative to the active player; when
				// _multiplayers is set, the local device's player ID from Provider is used
				// instead. Targets below follow the same rule.
				theGame.mines.get(i).draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame, (_multiplayers == null)? getActivePlayerID() : Provider.getPlayerID(_context));
			}
		}
		if (theGame.targets != null) {
			int totalTargets = theGame.targets.size();
			for (int i = 0; i < totalTargets; i++) {
				theGame.targets.get(i).draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame, (_multiplayers == null)? getActivePlayerID() : Provider.getPlayerID(_context));
			}
		}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	

		if (_levelDef.powerUpsEnabled) {
			if (theGame.powerUps != null) {
				int totalPowerUps = theGame.powerUps.size();
				for (int i = 0; i< totalPowerUps; i++) {
					theGame.powerUps.get(i).draw(theGame.theCamera.arena_VPMatrix, theGame.theCamera.arena_VMatrix, theGame);
				}
			}
		}
		if (!introMode) {
		//Draw player bounds.
		theGame.bounds.draw(theGame.theCamera.arena_VPMatrix);
		}
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		theGame._effects.draw(theGame.theCamera.arena_VPMatrix);
		tempDetail = _options.detail;
		if (_nebulae != null && _nebulae.size() > 0) {
			for (Sprite neb : _nebulae) {
				if (neb.getPosition().z >= 0.0f) {
					neb.draw(theGame.theCamera.arena_VPMatrix);
				}
			}
		}

		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);	
		if (theGame.moveTargets != null) {
			int totalMoveTargets = theGame.moveTargets.size();
			for (int i = 0; i < totalMoveTargets; i++) {
				theGame.moveTargets.get(i).draw(theGame.theCamera.arena_VPMatrix);
			}
		}
		
		try {
			if (!introMode) {
				// A pending end request clears the aim data before drawing; if _aimData is already
				// null, the flag stays set until a later frame.
				if (this._endAimData) {
					if (_aimData != null) {
						_aimData = null;
						_endAimData = false;
					}
				}
				if (_aimData != null) {
					// Each AimData is replayed once; setReplayed stops the same aim being redrawn
					// on later frames.
					if (_aimData.getReplayPending()) {
						theGame.touchUI.drawAim(_aimData);
						_aimData.setReplayed();
					}
				}
				theGame.touchUI.draw(theGame, theGame.theCamera.getFOVX(), theGame.theCamera.getFOVY(), theGame.theCamera.getEyeX(), theGame.theCamera.getEyeY(), _levelDef);
			}
		} catch (Exception ex) {
			Provider.logError2(_context.getApplicationContext(), ex, "");
		}
	    // The frame ends in standard alpha blending, which later code may assume.
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);	
	}

	/**
	 * A positive _gameID rebuilds that game; zero or a negative value gets a fresh ID from
	 * Provider. The listener is attached only when one was set before the build.
	 */
	private void startBuildNewGame() {
		if (_gameID > 0) {
			theGame = new Game(_gameID, _context, _levelDef);
			if (gameEventListener != null) {
				theGame.setGameEventListener(gameEventListener);
			}
		} else {
			theGame = new Game(Provider.getNewID(), _context, _levelDef);
			if (gameEventListener != null) {
				theGame.setGameEventListener(gameEventListener);
			}
		}
		// _simulationAge is static, so this reset is shared by every renderer instance.
		_simulationAge = 1;
	}
}
