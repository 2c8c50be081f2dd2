package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.json.JSONObject;
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.ShockWaveSprite;
import fenvetix.postero.drawable.Wreck;
import fenvetix.postero.provider.DebrisParticleSystem;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.ExplosionDef;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IProjectileParticleSystem.ParticleFunc;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.ParticleSystemExpiredListener;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.Vector3D;

public class MyRenderer implements GLSurfaceView.Renderer {


	private Context _context;
	private Game theGame;
	private ConcurrentLinkedQueue<ExplosionSprite> addExplosionSprites;
	private static long _simulationAge;
	private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;
	private StringBuilder wholeTurnRecord;
	private boolean blnSpeedyReplayGaps;
	private Wreck lastShipWreck;
	private ShipExplosion lastShipExplosion;
	private ExplosionDef lastShipExplosionDef;
	private int _laserLoopSound;
	private int _torpedoLoopSound;
	private SoundProvider c_soundProvider;
	private int _droneLoopSound;
	private int recordingSize;
	private float _particleMultiplier;
	private float _particleModelMultiplier;
	private JSONObject _finalStateAfterReplay;
	private HashMap<Integer, Integer> preLoadedTextures;
	private int[] _debrisTextures;
	private ArrayList<ModelLit4> _shipExplosionModels;
	private TouchMode touchMode;
	ReentrantReadWriteLock weaponsThreadLock;
	private ArrayList<Wreck> wrecks;
	private ProjectileCollisionListener projectileCollision;
	private ConcurrentLinkedQueue<Wreck> removeWrecks;
	private ConcurrentLinkedQueue<ShockWaveSprite> addShockwaveSprites;
	private ParticleSystemExpiredListener onSystemExpired;
	/**
	 * One parsed line of a replay: the simulation age it belongs to and its raw frame text.
	 */
	private class ReplayFrame {
		long simulationAge;
		String frameData;
	}
	private ArrayList<ReplayFrame> _replayFrames;

	/**
	 * Builds the whole ship explosion up front, then a background thread releases its parts over
	 * time.
	 */
	private void showShipExplosion(ExplosionDef def, Wreck shipWreck) {
		ShipExplosion se = new ShipExplosion();
		Integer explosionDrawable = R.drawable.explosion;
		// Only a non-instant explosion with a wreck adds the wreck to the scene and shows es1 at
		// once; es2 and es3 are only built here and are queued later by the blow-up thread.
		if (shipWreck != null && !def.instant) {
			wrecks.add(shipWreck);
			c_soundProvider.playSound(R.raw.ship_groan);
			Vector3D pos = new Vector3D();
			float angle = (float)(Math.random() * Math.PI * 2);
			pos.x = (float)(def.source.x + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.y = (float)(def.source.y + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.z = 0;

			ExplosionSprite es1 = new ExplosionSprite(pos, null, 0.05f, 0.1f, 1.0f,1.0f, 1.0f, 
				preLoadedTextures.get(explosionDrawable), true, false);
			es1.setColor(0.9f, 0.5f, 0.1f);
			es1.setRotation((float)Math.random() * 360, 0, 0, 1);
			es1.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));
			addExplosionSprites.add(es1);

			c_soundProvider.playSound(R.raw.ship_pre_explosion);

			pos = new Vector3D();
			angle = (float)(Math.random() * Math.PI * 2);
			pos.x = (float)(def.source.x + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.y = (float)(def.source.y + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.z = 0;

			se.es2 = new ExplosionSprite(shipWreck.getPosition(), null, 0.07f, 0.15f, 
				1.2f,1.0f, 1.0f, preLoadedTextures.get(explosionDrawable), true, false);
			se.es2.setColor(0.9f, 0.5f, 0.1f);
			se.es2.setRotation((float)Math.random() * 360, 0, 0, 1);
			se.es2.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));

			pos = new Vector3D();
			angle = (float)(Math.random() * Math.PI * 2);
			pos.x = (float)(def.source.x + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.y = (float)(def.source.y + shipWreck.getRadius() * Math.random() * Math.sin(angle));
			pos.z = 0;

			se.es3 = new ExplosionSprite(shipWreck.getPosition(), null, 0.1f, 0.2f, 
				1.2f,1.0f, 1.0f, preLoadedTextures.get(explosionDrawable), true, false);
			se.es3.setColor(0.9f, 0.5f, 0.1f);
			se.es3.setRotation((float)Math.random() * 360, 0, 0, 1);
			se.es3.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));
		}

		def.velocity.modulus();

		ExplosionDef expDef = new ExplosionDef();
		expDef.type = "sd";
		// Emission period shrinks as the model multiplier grows: at 1.0 it is 0.5 / 15 ≈ 0.033 s,
		// at 2.0 about 0.017 s.
		expDef.creationPeriod = (0.5f / 15) / _particleModelMultiplier;
		expDef.explosionColor = def.explosionColor;
		expDef.numParticles = 5;
		expDef.particleWidth = 0.1f;
		expDef.randomSpeed = def.randomSpeed;
		expDef.randomVel = def.randomVel;
		expDef.source = shipWreck.getPosition();
		expDef.velocity = def.velocity;
		expDef.lifeSpan = 6.0f;
		
		// Particle counts are truncated to int: 5 particles at a multiplier of 0.5 gives 2, and
		// below 0.2 gives 0.
		se.explosion = new DebrisParticleSystem((int)(expDef.numParticles * _particleModelMultiplier), _shipExplosionModels, 
				expDef.source, theGame.bodies, null, expDef.creationPeriod, expDef.velocity, 
				expDef.lifeSpan, onSystemExpired, expDef.randomVel, expDef.randomSpeed,
				false, expDef.particleWidth, expDef.explosionColor, projectileCollision, theGame.theLighting);
		// Start and end colours are both the wreck colour, so the debris keeps one colour while
		// the opacity function fades it from 1 to 0.
		try {
			se.explosion.setColourFunc(ParticleFunc.LINEAR, 1, new float[] { shipWreck.getColour()[0], shipWreck.getColour()[1], shipWreck.getColour()[2] }, 
				new float[] { shipWreck.getColour()[0], shipWreck.getColour()[1], shipWreck.getColour()[2] });
		} catch (Exception e) {
			Provider.logError2(_context.getApplicationContext(), e, "");
		}
		se.explosion.setOpacityFunc(ParticleFunc.LINEAR, 1, 1, 0);
		se.explosion.setRotateFunc(ParticleFunc.LINEAR, 3, true, true, false);
		se.explosion.setGravityEnabled(false);
		
		ExplosionDef expDef2 = new ExplosionDef();
		expDef2.type = "sp";
		// Three times the particle multiplier makes this spray emit three times faster than the
		// debris: at 1.0 the period is about 0.011 s.
		expDef2.creationPeriod = (0.5f / 15) / (_particleMultiplier * 3);
		expDef2.explosionColor = new float[] {1, 0.5f, 0.1f, 1};
		expDef2.numParticles = 5;
		expDef2.particleWidth = 0.2f;
		expDef2.randomSpeed = def.randomSpeed;
		expDef2.randomVel = def.randomVel;
		expDef2.source = shipWreck.getPosition();
		
		expDef2.velocity = def.velocity;
		expDef2.velocity.multiply(0.3f);
		expDef2.lifeSpan = 6.0f;

		se.explosion2 = new ProjectileSpriteParticleSystem((int)(expDef2.numParticles * _particleMultiplier), _debrisTextures, expDef2.source, theGame.bodies, null, 
					expDef2.creationPeriod, expDef2.velocity, expDef2.lifeSpan, onSystemExpired, expDef2.randomVel, expDef2.randomSpeed, 
					false, expDef2.particleWidth, expDef2.explosionColor, projectileCollision);
		se.explosion2.setScaleFunc(ParticleFunc.LINEAR, 1, 0.8f, 3.5f, 0);
		se.explosion2.setOpacityFunc(ParticleFunc.LINEAR, 1, 1, 0);
		se.explosion2.setRotateFunc(ParticleFunc.LINEAR, 1, true, true, false);
		se.explosion2.setGravityEnabled(false);

		ExplosionDef expDef3 = new ExplosionDef();
		expDef3.type = "sp";
		// Twice the particle multiplier: at 1.0 the period is about 0.017 s.
		expDef3.creationPeriod = (0.5f / 15) / (_particleMultiplier * 2);
		expDef3.explosionColor = new float[] {1, 0.85f, 0.85f, 1};
		expDef3.numParticles = 5;
		expDef3.particleWidth = 0.07f;
		expDef3.randomSpeed = def.randomSpeed;
		expDef3.randomVel = def.randomVel;
		expDef3.source = shipWreck.getPosition();
		
		expDef3.velocity = def.velocity;
		expDef3.velocity.multiply((20.0f/3.0f));
		expDef3.lifeSpan = 6.0f;

		se.explosion3 = new ProjectileSpriteParticleSystem((int)(expDef3.numParticles * _particleMultiplier), _debrisTextures, expDef3.source, theGame.bodies, null, 
					expDef3.creationPeriod, expDef3.velocity, expDef3.lifeSpan, onSystemExpired, expDef3.randomVel, expDef3.randomSpeed, 
					false, expDef3.particleWidth, expDef3.explosionColor, projectileCollision);
		se.explosion3.setScaleFunc(ParticleFunc.LINEAR, 1, 0.8f, 1.5f, 0);
		se.explosion3.setOpacityFunc(ParticleFunc.LINEAR, 1, 1, 0);
		se.explosion3.setRotateFunc(ParticleFunc.LINEAR, 1, true, true, false);
		se.explosion3.setGravityEnabled(false);

		se.es4 = new ExplosionSprite(shipWreck.getPosition(), null, 0.2f, 0.9f, 
				3.5f,1.0f, 1.0f, preLoadedTextures.get(R.drawable.explosion2), true, false);
		se.es4.setColor(0.9f, 0.5f, 0.1f);
		se.es4.setRotation((float)Math.random() * 360, 0, 0, 1);
		se.es4.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));

		se.es5 = new ExplosionSprite(shipWreck.getPosition(), null, 0.15f, 0.7f, 
				3.0f,1.0f, 1.0f, preLoadedTextures.get(explosionDrawable), true, true);
		se.es5.setColor(0.75f, 0.6f, 0.1f);
		se.es5.setRotation((float)Math.random() * 360, 0, 0, 1);
		se.es5.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 50));

		se.es6 = new ExplosionSprite(shipWreck.getPosition(), null, 0.07f, 0.4f, 
				2.5f,1.0f, 1.0f, preLoadedTextures.get(explosionDrawable), true, false);
		se.es6.setColor(1.0f, 1.0f, 1.0f);
		se.es6.setRotation((float)Math.random() * 360, 0, 0, 1);
		se.es6.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 100));

		se.es7 = new ExplosionSprite(shipWreck.getPosition(), null, 0.3f, 2.2f, 
				3.5f, 0.2f, 0.35f, preLoadedTextures.get(R.drawable.explosion_ship_outer), false, false);
		se.es7.setColor(0.5f, 0.5f, 0.4f);
		se.es7.setRotation((float)Math.random() * 360, 0, 0, 1);

		se.sw = new ShockWaveSprite(shipWreck.getPosition(), null, 0.1f, 7.0f, 
				1.5f,1.0f, preLoadedTextures.get(R.drawable.shock_wave));
		se.sw.setColor(0.7f, 0.6f, 0.3f);
		
        // These fields pass the explosion to the blow-up thread below; they must be set before
        // start().
        lastShipWreck = shipWreck;
        lastShipExplosion = se;
        lastShipExplosionDef = def;
		// stage the blow-up over time: pre-explosions on the wreck, then the main blast and splash damage
		Thread playBlowupThread = new Thread(new Runnable() {
			@Override
			public void run() {

				// The last* fields are read once when the thread starts; a later call to
				// showShipExplosion replaces them, so the locals keep this run's wreck, explosion
				// and definition.
				Wreck lastShipWreck2 = lastShipWreck;
				final ShipExplosion se2 = lastShipExplosion;
				ExplosionDef def2 = lastShipExplosionDef;
				
				// An instant explosion skips the wreck stage entirely: no pre-explosion sprites,
				// no sleeps, and the wreck is not queued for removal here.
				if (lastShipWreck2 != null && !lastShipExplosionDef.instant) {

					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					Vector3D pos = new Vector3D();
					float angle = (float)(Math.random() * Math.PI * 2);
					pos.x = (float)(lastShipWreck2.getPosition().x + lastShipWreck2.getRadius() * Math.random() * Math.sin(angle));
					pos.y = (float)(lastShipWreck2.getPosition().y + lastShipWreck2.getRadius() * Math.random() * Math.sin(angle));
					pos.z = 0;
					// es2 was built at the wreck position; it is moved to a fresh random point
					// inside the wreck radius now, so it follows where the wreck is after the 800
					// ms wait.
					se2.es2.changePosition(pos);

					addExplosionSprites.add(se2.es2);
					c_soundProvider.playSound(R.raw.ship_pre_explosion);
					try {
						Thread.sleep(600);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					pos = new Vector3D();
					angle = (float)(Math.random() * Math.PI * 2);
					pos.x = (float)(lastShipWreck2.getPosition().x + lastShipWreck2.getRadius() * Math.random() * Math.sin(angle));
					pos.y = (float)(lastShipWreck2.getPosition().y + lastShipWreck2.getRadius() * Math.random() * Math.sin(angle));
					pos.z = 0;
				
					se2.es3.changePosition(pos);

					addExplosionSprites.add(se2.es3);
					c_soundProvider.playSound(R.raw.ship_pre_explosion);
					try {
						Thread.sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The wreck is queued for removal only after both pre-explosions, so it stays
					// visible until the main blast.
					removeWrecks.add(lastShipWreck2);
				}
		    	
		    	addPS.add(se2.explosion);
				addPS.add(se2.explosion2);
				addPS.add(se2.explosion3);
				addExplosionSprites.add(se2.es4);
				addExplosionSprites.add(se2.es5);
				addExplosionSprites.add(se2.es6);
				addShockwaveSprites.add(se2.sw);
				if (lastShipWreck2 != null && lastShipWreck2.getEarntXP() > 0) {
					theGame.touchUI.addXPLabel(lastShipWreck2.getEarntXP(), lastShipWreck2.getPosition().x, lastShipWreck2.getPosition().y);
				}
				c_soundProvider.playSound(R.raw.ship_destroyed);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				addExplosionSprites.add(se2.es7);
				// Splash radius is twice the wreck radius, centred on the outer ring sprite added
				// just above.
				causeSplashDamageWhenReady(null, se2.es7.getPosition(), 2 * lastShipWreck2.getRadius(), 1.3f, lastShipWreck2);
			}
		});
		playBlowupThread.start();
	}

	public static enum TouchMode {
		none,
		startTurn,
		aim,
		startAim,
		startThrust,
		thrust,
		awaitingResponse,
		secondaryFireWeapon,
		setTarget,
		pendingWeapon, 
		replay,
		selectShip
	}

	/**
	 * Holds every sprite and particle system of one ship explosion so the blow-up thread can queue
	 * them in order.
	 */
	private class ShipExplosion {
		public DebrisParticleSystem explosion;
		public ExplosionSprite es2;
		public ExplosionSprite es3;
		public ProjectileSpriteParticleSystem explosion2;
		public ProjectileSpriteParticleSystem explosion3;
		public ShockWaveSprite sw;
		public ExplosionSprite es4;
		public ExplosionSprite es5;
		public ExplosionSprite es6;
		public ExplosionSprite es7;
	}

	public void enableReplay(String replayString,
			JSONObject finalStateAfterReplay) {
		blnSpeedyReplayGaps = true;
		_finalStateAfterReplay = finalStateAfterReplay;
		
		_replayFrames = new ArrayList<ReplayFrame>();
		
		// Each non-empty line is "<simulationAge>_<frameData>"; a line whose age is not a number
		// is dropped and the rest are kept.
		for (String line : replayString.split("\n")) {
			if (line.length() > 0) {
				try {
					ReplayFrame rf= new ReplayFrame();
					String[] timeSplit = line.split("_");
					rf.simulationAge = Long.parseLong(timeSplit[0]);
					rf.frameData = timeSplit[1];
					_replayFrames.add(rf);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				Log.e("enableReplay","Replay data missing!");
				_blnSkipReplay = true;
			}
		}
		// Replay state is reset last, after the frames are parsed, so reading starts from the
		// first frame.
		touchMode = TouchMode.replay;
		lastFrameIndex = 0;
		_thisPlayerDiedDuringReplay = false;
		_blnReplay = true;
	}

	private int lastFrameIndex;
	private boolean _blnSkipReplay;
	private boolean _blnEnableRecording;
	private boolean _blnReplay;
	private boolean _restoringPartialTurn;
	private boolean _thisPlayerDiedDuringReplay;
	/**
	 * Returns the first frame whose age is strictly after the current simulation age, or null when
	 * none is left. lastFrameIndex only moves forward, so frames are expected in ascending age
	 * order.
	 */
	private ReplayFrame getNextReplayFrame() {
		for (int i = lastFrameIndex; i < _replayFrames.size(); i++) {
			if (_replayFrames.get(i).simulationAge > _simulationAge) {
				lastFrameIndex = i;
				return _replayFrames.get(i);
			}
		}
		
		return null;
	}

	/**
	 * Stops every looping sound that a replay may have left running: the three weapon loops, the
	 * active ship and each active drone.
	 */
	public void skipReplay() {
		_blnSkipReplay = true;
		c_soundProvider.stopSound(_laserLoopSound);
		c_soundProvider.stopSound(_droneLoopSound);
		c_soundProvider.stopSound(_torpedoLoopSound);
		theGame.activePlayer.activeShip.stopSound();
		// The read lock is held while iterating activeWeapons so the list is not changed under the
		// loop.
		weaponsThreadLock.readLock().lock();
		for (IWeapon w : theGame.activeWeapons) {
			if (w instanceof Drone) {
				((Drone)w).stopSound();
			}
		}
		weaponsThreadLock.readLock().unlock();
		theGame.touchUI.setAimReplayEnded();
	}

	public void skipIntro() {
		if (theGame.theCamera != null) {
			theGame.theCamera.skipIntro();
		}
	}

	public int getRecordingSize() {
		return recordingSize ;
	}
	
	/**
	 * Null unless recording is enabled and a record exists.
	 */
	public String getLastRecording() {
		if (wholeTurnRecord != null && _blnEnableRecording) {
			return wholeTurnRecord.toString();
		}
		return null;
	}

	/**
	 * Seeds the turn record with an already recorded part of the turn, and clears the final state
	 * so no end-of-replay state is applied.
	 */
	public void restorePartialReplay(String replay) {
		_restoringPartialTurn = true;
		_finalStateAfterReplay = null;
		wholeTurnRecord = new StringBuilder(replay);
	}
	
}
