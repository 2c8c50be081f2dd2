package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.ModelLit4;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.Wreck;
import fenvetix.postero.provider.AimData;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.CollisionRecord;
import fenvetix.postero.provider.Drone;
import fenvetix.postero.provider.ExplosionDef;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.ParticleSystemExpiredListener;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.SoundProvider;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponType;

/**
 * GL renderer that also drives replay, turning recorded frame messages back into game objects,
 * effects and sounds.
 */
public class MyRenderer implements GLSurfaceView.Renderer {
	
    private static long _simulationAge;
    private AimData _aimData;
    private Sprite _areaChargeSprite;
    private Sprite _cannonSprite;
    private Sprite _clusterSprite;
    private int[] _debrisTextures;
    private ModelLit4 _droneModel;
    private boolean _endAimData;
    private Sprite _laserTerminalSprite;
    private Sprite _thrustSprite;
    private Sprite _torpedoSprite;
    private Game theGame;
    private TouchMode touchMode;
    private ConcurrentLinkedQueue<ExplosionDef> newShipExplosions;
    private Level _levelDef;
    private GameEventListener gameEventListener;
    private Context _context;
    private float _particleMultiplier;
    private boolean blnSimPaused;
    ReentrantReadWriteLock particleSystemsThreadLock;
    private ArrayList<IProjectileParticleSystem> particleSystems;
    private boolean registerRestoreState;
	private WeaponType _lastActivatedSpecial ; // last weapon to be activated

	private boolean _blnNewFireEffect;
	private ProjectileCollisionListener projectileCollision;

    private ConcurrentLinkedQueue<ExplosionSprite> addExplosionSprites;

    private ParticleSystemExpiredListener onSystemExpired;

    private ReplayFrame replayFrame;

    private boolean blnSpeedyReplayGaps;
    /**
     * Damage label record used in replay. fromString expects "damage~x~y" without the "drl:"
     * prefix that toString adds, since the caller strips that part by splitting on ":".
     */
    private class DamageLabelRec{
    	float damage, posX, posY ;
    	private final String SD = "~"; // STRING DELIMITER
    	@Override
    	public String toString() {
    		return "drl:" + String.valueOf(damage) + SD + String.valueOf(posX) + SD+ String.valueOf(posY);
    	}
        public void fromString(String input) {
        	String[] deSerialized = input.split(SD);
        	damage = Float.parseFloat(deSerialized[0]);
        	posX = Float.parseFloat(deSerialized[1]);
        	posY = Float.parseFloat(deSerialized[2]);
        }
    }

    /**
     * Input states for the renderer; replay is the mode restored after a replayed shot ends.
     */
    public enum TouchMode {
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

    private ArrayList<IRecordable> currentRecordItems;
    private HashMap<Integer, Integer> preLoadedTextures;

    private boolean _blnSkipReplay;
    private Handler replayStarjumpComplete;
    private Vector3D _replayStarJumpTarget;
	private ReplayFrame lastReplayFrame;

	private int _torpedoLoopSound;
	private Sprite _torpedoFlare;
	private SoundProvider c_soundProvider;
	private int _laserLoopSound;
	private int _droneLoopSound;
	
	/**
	 * One recorded step: the simulation time it belongs to, plus its text-encoded messages.
	 */
	private class ReplayFrame {
		long simulationAge;
		String frameData;
	}
	/**
	 * Applies one recorded replay frame. frameData is split on "»" into sections handled in this
	 * order: [1] creations and events, [0] removals, [2] per-object state, [3] extended changes.
	 * Creations must run first because removals in [0] read removedShip, removedExpl and
	 * newShipExplosions, which [1] fills.
	 */
	private void ReplayFrame(ReplayFrame frame){
		DamageLabelRec deserialDamageLabel;
		_blnNewFireEffect = false;
		replayFrame = frame;
		boolean removedShip = false;
		boolean removedExpl = false;
		if(replayFrame != null){
			// An empty frameData still yields one element, so section [0] is processed with no
			// messages.
			String[] messages = replayFrame.frameData.split("»");
			if(messages.length > 1){
			String[] objectMessages = messages[1].split("¯");
			for(String message : objectMessages){
				if(message.equals("") == false){
					// Ship destruction is only acted on in the section [0] loop, once its "sd"
					// explosion has been queued.
					if(message.split(":")[0].equals("s")){
						// ship destroyed
						// handled in the removal loop below
					}else if(message.split(":")[0].equals("t")){
						// torpedo fired
						Torpedo t = new Torpedo( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies,            theGame.powerUps,
								theGame.mines,             theGame.targets, 
								null, 
								0.0f, 0.0f, 
								null, null, 
								_torpedoSprite, _torpedoFlare);
						// The constructor gets placeholder values; fromConstructorRecord then
						// loads the recorded state from the text after ":".
						t.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(t);						
					    theGame.theLighting.addPointLight(t, t.position,
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
			    				t.getLightAttenuation());
						theGame.activeWeapons.add(t);
						theGame.theCamera.resetLook();
						// Any recorded action in this frame clears gap skipping, so active moments
						// replay at normal pace.
						blnSpeedyReplayGaps = false;
						_torpedoLoopSound = c_soundProvider.playLoopedSound(R.raw.torped_ambiance);
						c_soundProvider.playSound(R.raw.torpedo_fire);
					}else if(message.split(":")[0].equals("ac")){
						// area charge fired
						AreaCharge ac = new AreaCharge( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies,            theGame.powerUps,
								theGame.mines,             theGame.targets, 
								null, 
								0.0f, 0.0f, 
								null, null, 
								_areaChargeSprite, _torpedoFlare);
						ac.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(ac);						
					    theGame.theLighting.addPointLight(ac, ac.position,
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
			    				ac.getLightAttenuation());
						theGame.activeWeapons.add(ac);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.area_charge_fire);
						_torpedoLoopSound = c_soundProvider.playLoopedSound(R.raw.torped_ambiance);
						c_soundProvider.playSound(R.raw.torpedo_fire);
					}else if(message.split(":")[0].equals("ht")){
						// homing torpedo fired
						HomingTorpedo t = new HomingTorpedo( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies,            theGame.powerUps,
								theGame.mines,             theGame.targets, 
								null, 
								new Vector3D(),
								0.0f, 0.0f, 
								null, null, 
								_torpedoSprite, _torpedoFlare);
						t.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(t);						
					    theGame.theLighting.addPointLight(t, t.position,
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
					    		new float[] {1,1,1,1},
			    				t.getLightAttenuation());
						theGame.activeWeapons.add(t);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						_torpedoLoopSound = c_soundProvider.playLoopedSound(R.raw.torped_ambiance);
						c_soundProvider.playSound(R.raw.torpedo_fire);
					}else if(message.split(":")[0].equals("cb")){
						// cluster bomb fired
						ClusterBomb cb = new ClusterBomb( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies,            theGame.powerUps,
								theGame.mines,             theGame.targets, 
								null, 
								0.0f, 0.0f, 
								null, null,
								0, // generation
								_clusterSprite);
						cb.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(cb);						
						theGame.activeWeapons.add(cb);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						// Generation 1 is the initial launch; any other generation is a split, so
						// it plays the separation sound.
						if(cb.getGeneration() == 1){
							c_soundProvider.playSound(R.raw.cluster_fire);
						}else{
							c_soundProvider.playSound(R.raw.cluster_separate);
						}
					}else if(message.split(":")[0].equals("sc")){
						// cannon ball fired
						SpreadCannonBall sc = new SpreadCannonBall( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies, theGame.powerUps,
								theGame.mines, theGame.targets, 
								null, null,
								0.0f, 0.0f, 
								null,
								_cannonSprite, 0);
						sc.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(sc);						
						theGame.activeWeapons.add(sc);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.cannon_fire_maybe);
					}else if(message.split(":")[0].equals("dr")){
						// Constructor Drone
						Drone d = new Drone( 0,0, 
								new Vector3D(), new Vector3D(),
								theGame.bodies, theGame.powerUps,
								theGame.mines, theGame.targets, 
								null, 
								0.0f, 0.0f, 
								null, null, 
								0.0f,	0.0f,
									 this._context, _droneModel,
									 theGame.activePlayer.activeShip.getShipRingModel(),
									 _thrustSprite, 
									 preLoadedTextures.get(R.drawable.debris_cloud2),
									 null, null, c_soundProvider);
						d.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(d);						
						theGame.activeWeapons.add(d);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.drone_fire);
						_droneLoopSound = c_soundProvider.playLoopedSound(R.raw.drone_ambience);
					}else if(message.split(":")[0].equals("l")){
						// Constructor laser
						ShipDef ship = this.getActiveShipDef();
						float[] effectsColour = null;
						if (ship != null) {
							effectsColour = ship.effectsColour;
						}

						Laser l = new Laser( 0,0,
								effectsColour,
								new Vector3D(), new Vector3D(),
								0.0f, null, null, null,
								preLoadedTextures.get(R.drawable.laser3),
								_laserTerminalSprite);
						l.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(l);						
						theGame.activeWeapons.add(l);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						addLaserSpray(l);
						// A negative total damage marks a healing laser, which has its own loop
						// sound.
						if(l.getTotalDamage() < 0){
							_laserLoopSound = c_soundProvider.playLoopedSound(R.raw.heal_laser_loop);
						}else{
							_laserLoopSound = c_soundProvider.playLoopedSound(R.raw.laser_loop);
						}
					}else if(message.split(":")[0].equals("mi")){
						// lay mine
						Mine m = new Mine( 0,0,
								new Vector3D(), null,
								theGame.getMineModel(), 
								0.0f, 0.0f, 0.0f, 0.0f,
								false,  c_soundProvider
								);
						m.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(m);						
						theGame.mines.add(m);
						theGame.theCamera.resetLook();
						blnSpeedyReplayGaps = false;
						if(m.isCloaked()){
							c_soundProvider.playSound(R.raw.cloaked_mine_laid);
						}else{
							c_soundProvider.playSound(R.raw.mine_laid);
						}						
					}else if(message.split(":")[0].equals("ex")){
						// explosion
						blnSpeedyReplayGaps = false;
						ExplosionDef e = new ExplosionDef();
						e.fromConstructorRecord(message.split(":")[1], _particleMultiplier);
						// Type "sd" is a ship explosion, deferred until the ship is removed. Types
						// "s1" to "s4" become single explosion sprites; every other type becomes a
						// debris particle system.
						if(e.type.contentEquals("sd")){
							// this explosion definition is for a ship
							newShipExplosions.add(e);
							removedShip = true;
						}else if( ! e.type.contentEquals("s1")  &&
									 ! e.type.contentEquals("s2")  &&
									 ! e.type.contentEquals("s3")  &&
									 ! e.type.contentEquals("s4")){
							ProjectileSpriteParticleSystem expSystem = 
								new ProjectileSpriteParticleSystem(
	        						e.numParticles, 
	        						_debrisTextures,
	        						e.source,
	        						theGame.bodies, 
	        						null, // Source Body
	        						e.creationPeriod,
	        						e.velocity,
	        						e.lifeSpan, 
	        						onSystemExpired,
	        						e.randomVel, 
	        						e.randomSpeed,
	        						false,
	        						e.particleWidth,
	        						e.explosionColor,
	        						projectileCollision
	        				);
	        				expSystem.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR,
	        								1.0f, 0.8f, (6.0f + (e.velocity.modulus() / 1.5f)), 0.5f);
	        				expSystem.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR,
	        								1.0f, 1.0f, 0.0f);
	                        expSystem.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR,
	        								1.0f, true, true, false);
	        				expSystem.setGravityEnabled(false);
							  // particleSystems is shared with other threads, so additions are
							  // made while holding particleSystemsThreadLock.
							  this.particleSystemsThreadLock.readLock().lock();
	        				try{
	        					particleSystems.add(expSystem);
	        				}finally{
			    				particleSystemsThreadLock.readLock().unlock();
			    			}
						}else{
								//some sort of explosive sprite explosion
        						int explosionTextureID = R.drawable.explosion;

        						if(e.type.contentEquals("s1") ||
        										e.type.contentEquals("s2") ){
        							explosionTextureID = R.drawable.explosion2;
        						}
        						if(e.type.contentEquals("s4")){
        							explosionTextureID = R.drawable.powerup_ring;
        						}
        						// For every sprite type, endSize ends up equal to particleWidth.
        						float endSize = e.particleWidth;
        						if (e.type.contentEquals("s1") || e.type.contentEquals("s2")){
        								endSize = e.particleWidth;
        						}
        						if(e.type.contentEquals("s4")){
        							endSize = e.particleWidth;
        						}
        						ExplosionSprite explosion = 
        								new ExplosionSprite(
        										e.source,
        										null,
        										e.particleWidth * 0.8f,
        										e.particleWidth * 1.5f,
        										e.lifeSpan, 
        										0.1f, 0.92f ,
        										this.preLoadedTextures.get(explosionTextureID),
        										true,e.lightSource);
        						explosion.setColor(e.explosionColor[0], 
        									e.explosionColor[1], 
        									e.explosionColor[2]);
        						explosion.setRotation((float) Math.random() * 360,
                                        0, 0 ,1);
                                // Math.signum of a value centred on zero gives a spin of either
                                // +20 or -20 at random.
                                explosion.setRotationRate((float)(Math.signum(Math.random() - 0.5) * 20));
        						this.addExplosionSprites.add(explosion);
        					}
						removedExpl = true;
					}else if(message.split(":")[0].equals("crc")){
						// collision record
						CollisionRecord r= CollisionRecord.fromConstructorRecord(message.split(":")[1]); 
						// The source string is "weapon" followed by the numeric inventory ID, for
						// example "weapon3"; the prefix is removed before parsing.
						if(r.getSource().startsWith("weapon")){
							// collision caused by a weapon: play that weapon's hit sound
							WeaponType w = Inventory.fromID(
									Integer.parseInt(
											r.getSource().replace("weapon", "")
									)
								);
							switch(w){
							case torpedo:
								c_soundProvider.stopSound(_torpedoLoopSound);
								c_soundProvider.playSound( R.raw.torpedo_hit);
								break;
							case homingTorpedo:
								c_soundProvider.stopSound(_torpedoLoopSound);
								c_soundProvider.playSound( R.raw.torpedo_hit);
								break;
							case areaCharge:
								c_soundProvider.playSound( R.raw.area_charge_hit);
								break;
							case canon:
								c_soundProvider.playSound( R.raw.cannon_hit);
								break;
							case drone:
									// this only handles sound effects
									c_soundProvider.stopSound(R.raw.drone_ambience);
									c_soundProvider.stopSound(R.raw.drone_engine_loop);
									c_soundProvider.playSound( R.raw.drone_hit);
								break;
							}
						}
						// The target and source strings together choose the impact sound. Any
						// other target plays nothing.
						switch(r.getTarget()){
						case "ship":
							if(r.getSource().equals("ship")){
								c_soundProvider.playSound(R.raw.ship_ship_hit);
							}else{
								c_soundProvider.playSound(R.raw.ship_hit_modifier);
							}
							break;
						case "body":
							if(r.getSource().equals("ship")){
								c_soundProvider.playSound(R.raw.ship_planet_hit);
							}else if(r.getSource().equals("debris")){
									c_soundProvider.playSound(R.raw.debris_planet_hit);
							}else{
								c_soundProvider.playSound(R.raw.planet_hit_modifier);
							}
							break;
						case "mine":
							c_soundProvider.playSound(R.raw.mine_hit);
							break;
						case "powerup":
							// A power-up is only heard as collected when a ship or a harvest
							// reaches it.
							if(r.getSource().equals("ship") || r.getSource().equals("harvest")){
								c_soundProvider.playSound(R.raw.powerup_collected);
							}
							break;
						default:
							break;
						}
					}else if(message.split(":")[0].equals("fe")){
						// fire effect
						Vector3D position = theGame.activePlayer.activeShip.position.clone();
						
						float turretRotationAngle = theGame.activePlayer.activeShip.getAngle();
						
						// The tiny addition puts the effect just outside the hit radius rather
						// than on it.
						float orbitRadius = theGame.activePlayer.activeShip.getHitRadius() + 0.000001f;

							// The effect is placed on the ship's rim, 90 degrees from its angle.
							// For example, angle 0 and radius 2 give an offset of (0, 2.000001).
							position.x += (orbitRadius * Math.cos(Math.toRadians(turretRotationAngle + 90)));
							position.y += (orbitRadius * Math.sin(Math.toRadians(turretRotationAngle + 90)));
						
						theGame._effects.startEffect(theGame.activePlayer.activeShip,
								null,
								position,
								10, 1.8f ,
								null,
								this.getActiveShipDef().effectsColour);
						_blnNewFireEffect = true;
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.weapon_charge_up);
					}else if(message.split(":")[0].equals("pu")){
						//power up
						PowerUp.PowerUpType type = PowerUp.getTypeFromConstructor(message.split(":")[1]);
					    PowerUp pu = new PowerUp(message.split(":")[1], _levelDef,
					    		this.preLoadedTextures.get(PowerUp.getIconResource(type)),
					    		this.preLoadedTextures.get(R.drawable.powerup_face),
					    		this.preLoadedTextures.get(R.drawable.powerup_ring));
					    // The power-up list is created on demand, so the first replayed power-up
					    // also works when the game has none.
					    if(theGame.powerUps == null){
					    	theGame.powerUps = new ArrayList<PowerUp>();
					    }
					    theGame.powerUps.add(pu);
					    
					}else if(message.split(":")[0].equals("cl")){
						//cloak of ship
						int shipID = Integer.parseInt(message.split(":")[1]);
						Log.d("MyRenderer.ReplayFrame", "REPLAY CLOAK");
						theGame.getShipByID(shipID).cloak();
						_lastActivatedSpecial = WeaponType.cloak;
						c_soundProvider.playSound(R.raw.cloak_activate);
					}else if(message.split(":")[0].equals("sj")){
						//starjump message
						String[] vect = message.split(":")[1].split(",");
						// Star jump targets are recorded as "x,y"; z is always 0.
						_replayStarJumpTarget = new Vector3D(Float.parseFloat(vect[0]),Float.parseFloat(vect[1]), 0);

						
						theGame._effects.startEffect(theGame.activePlayer.activeShip,
						 		null,
						 		theGame.activePlayer.activeShip.getPosition().clone(),
						 		10, 1.8f ,
						 		null,
						 		this.getActiveShipDef().effectsColour);
						
						// The second effect carries replayStarjumpComplete, so completion of the
						// jump is signalled through that handler.
						theGame._effects.startEffect(theGame.activePlayer.activeShip,
								 theGame.activePlayer.activeShip.position.minus(_replayStarJumpTarget),
								 theGame.activePlayer.activeShip.getPosition().clone(),
								 10, 1.8f ,
								 replayStarjumpComplete,
								 this.getActiveShipDef().effectsColour);
						blnSpeedyReplayGaps = false;
						c_soundProvider.playSound(R.raw.weapon_charge_up);
					}else if(message.split(":")[0].equals("drl")){
					    // Several damage labels can share one message, separated by ","; each one
					    // is "damage~x~y".
					    String[] StDLR = message.split(":")[1].split(",");
					    for(String s : StDLR){
							deserialDamageLabel = new DamageLabelRec();
					        deserialDamageLabel.fromString(s);
					        theGame.touchUI.addDamageLabel(
					        		deserialDamageLabel.damage,
					        		deserialDamageLabel.posX,
							        deserialDamageLabel.posY,
							        0,true);
					    }
					}else if(message.split(":")[0].equals("ad")){
				    	_aimData = new AimData();
						_aimData.fromConstructorRecord(message.split(":")[1]);
						currentRecordItems.add(_aimData);						
						theGame.touchUI.setAimReplayStarted();
					}else if(message.split(":")[0].equals("cm")){
						// console message record
						String messageContent = message.split(":")[1];
						this.gameEventListener.onConsoleMessage(messageContent);
					}else if(message.split(":")[0].equals("ab")){
						// abort weapon firing
						WeaponType weaponAborted = Inventory.fromID( Integer.parseInt(message.split(":")[1]));
						switch(weaponAborted){
							case torpedo:
								c_soundProvider.playSound( R.raw.torpedo_abort);
								break;
							case homingTorpedo:
								c_soundProvider.playSound( R.raw.torpedo_abort);
								break;
							case areaCharge:
								c_soundProvider.playSound( R.raw.area_charge_abort);
								break;
							case canon:
								c_soundProvider.playSound( R.raw.cannon_abort);
								break;
							case drone:
								c_soundProvider.playSound( R.raw.drone_abort);
								break;
							case cluster:
								c_soundProvider.playSound( R.raw.cannon_abort);
								break;
						}
					}
					
				}
			}
			}
			if(messages.length > 0){
			String[] objectMessages = messages[0].split("¯");
			for(String message : objectMessages){
				if(message.equals("") == false){
					// Every section [0] message must have an integer after ":", because it is
					// parsed before the tag is checked. The same value is used below to drop the
					// matching item from currentRecordItems.
					int recordID = Integer.parseInt(message.split(":")[1]);
					if(message.split(":")[0].equals("ucl")){
						// uncloak
						int shipID = Integer.parseInt(message.split(":")[1]);
						theGame.getShipByID(shipID).unCloak();
						c_soundProvider.playSound(R.raw.cloak_deactivate);
					}else if(message.split(":")[0].equals("s")){
						// ship destroyed
						int shipID = Integer.parseInt(message.split(":")[1]);
						for (GamePlayer p : theGame.players) {
							// The loop runs backwards so removing by index is safe; break stops
							// after the first ship with that ID.
							for(int i = p.ships.size() - 1; i >= 0 ; i-- ) {
								if(p.ships.get(i).getID() == shipID){
									Ship s = p.ships.remove(i);
									s.stopSound();
									Wreck w = new Wreck(s,
											theGame.bodies, 0);

									// Ship explosion definitions are queued in section [1] as "sd"
									// explosions and taken in FIFO order here, one per destroyed
									// ship. With no queued definition, the wreck gets no
									// explosion.
									if( newShipExplosions.size() > 0){
										showShipExplosion(newShipExplosions.poll(), w);
									}
									break;
								}
							}
						}
					}else if(message.split(":")[0].equals("t") ||
											message.split(":")[0].equals("ac") ||
											message.split(":")[0].equals("cb") ||
											message.split(":")[0].equals("ht") ||
											message.split(":")[0].equals("l") ||
											message.split(":")[0].equals("sc") ||
											message.split(":")[0].equals("dr")){
						// weapon expired
						if(message.split(":")[0].equals("dr")){
							c_soundProvider.stopSound(_droneLoopSound);
						}
						if(message.split(":")[0].equals("l")){
							c_soundProvider.stopSound(_laserLoopSound);
						}
						if(message.split(":")[0].equals("t")){
							c_soundProvider.stopSound(_torpedoLoopSound);
						}
						if(message.split(":")[0].equals("ht")){
							c_soundProvider.stopSound(_torpedoLoopSound);
						}
						int weaponID = Integer.parseInt(message.split(":")[1]);
						
						// The backward loop lets removal by index leave the remaining indices
						// valid. Lights and drone sound are released before the weapon leaves the
						// list.
						for(int i = theGame.activeWeapons.size() - 1; i >= 0 ; i-- ) {
							if(theGame.activeWeapons.get(i) instanceof IRecordable){
								if(((IRecordable)theGame.activeWeapons.get(i)).getID() == weaponID){
									// The last active weapon expired in a frame that also had an
									// explosion. Touch input is disabled, then replay mode returns
									// on a background thread after 6800 ms if a ship was
									// destroyed, otherwise after 3200 ms, so the explosion can
									// play out.
									if(removedExpl && theGame.activeWeapons.size() == 1){
										this.touchMode = TouchMode.none;
										if(removedShip){
											new Thread(new Runnable() { 
									    	     public void run() { 
									    	        try {
														Thread.sleep(6800);
													} catch (InterruptedException e) {
														Provider.logError2(_context.getApplicationContext(),e, "");
													}finally{
														touchMode = TouchMode.replay;
													}
									    	     }   
									        }).start();
										}else{
											new Thread(new Runnable() { 
									    	     public void run() { 
									    	        try {
														Thread.sleep(3200);
													} catch (InterruptedException e) {
														Provider.logError2(_context.getApplicationContext(),e, "");
													}finally{
														touchMode = TouchMode.replay;
													}
									    	     }   
									        }).start();
										
										}
									}else if(theGame.activeWeapons.size() == 1){
										// The last weapon expired without an explosion, so the
										// simulation pauses for 1 s on a background thread and
										// then resumes.
										blnSimPaused = true;
										new Thread(new Runnable() { 
								    	     public void run() { 
								    	        try {
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													Provider.logError2(_context.getApplicationContext(),e, "");
												}
												blnSimPaused = false;
								    	     }   
								        }).start();
									
									}
									if(theGame.activeWeapons.get(i) instanceof ILightSource){
										theGame.theLighting.removeLight((ILightSource) theGame.activeWeapons.get(i));
									}
									if(theGame.activeWeapons.get(i) instanceof Drone){
										((Drone)(theGame.activeWeapons.get(i))).stopSound();
									}
									theGame.activeWeapons.remove(i);
									break;
								}
							}
						}
					}else if(message.split(":")[0].equals("pu")){
						// power up removed
						int powerUpID = Integer.parseInt(message.split(":")[1]);
						for(int i = theGame.powerUps.size() - 1; i >= 0 ; i--) {
							if(theGame.powerUps.get(i).getID() == powerUpID){
								theGame.powerUps.remove(i);
								break;
							}
						}
					}else if(message.split(":")[0].equals("mi")){
						// mine removed
						int mineID = Integer.parseInt(message.split(":")[1]);
						for(int i = theGame.mines.size() - 1; i>= 0 ; i--){
							if(theGame.mines.get(i).getID() == mineID){
								showSmallExplosion(theGame.mines.remove(i).getPosition());
								// Removed mines leave a small explosion at their last position.
								break;
							}
						}
					}else if(message.split(":")[0].equals("ad")){
						_endAimData = true;
						theGame.touchUI.setAimReplayEnded();
					}
				// remove from processed record
				for(int i = currentRecordItems.size() - 1 ; i >= 0 ; i--){
					if(this.currentRecordItems.get(i).getID() == recordID){
						this.currentRecordItems.remove(i);
						break;
					}
				}
				}
			}
			}
			if(messages.length > 2){
				// Per-object state is not applied while the replay is being skipped or state is
				// being restored.
				if(_blnSkipReplay == false && registerRestoreState == false){
				String[] objectMessages = messages[2].split("¯");

				for (IRecordable r : this.currentRecordItems){
					for (String s : objectMessages){
						if(s.equals("") == false){
							// Each state entry is "id©data". The literal "null" as data means
							// there is no state for that object in this frame.
							if(s.split("©")[0].equals(String.valueOf(r.getID()))){
								if(s.split("©")[1] != null && s.split("©")[1].equals("null") == false){
									r.ReplayFrame(s.split("©")[1], replayFrame.simulationAge);
								}
								if(r instanceof HomingTorpedo){
									HomingTorpedo HT = (HomingTorpedo)r;
									// JustEngaged reports a new target lock, which gets the
									// lock-on sound.
									if(HT.JustEngaged()){
										//HT found a lock
										c_soundProvider.playSound(R.raw.homging_torpedo_lock_on);
									}
								}
							}
						}
					}				
				}
				
				}
			}
			if(messages.length > 3){
				String extended = messages[3];
				if(extended.length() > 0){
					String[] extsubstrings = extended.split("¯");
					for(String s : extsubstrings){
						if(s.length() > 0){
							String type = s.split(":")[0];
							if(type.equals("aship")){
								//change this player's active ship
								int shipID = Integer.parseInt(s.split(":")[1]);
								for(Ship shp : theGame.activePlayer.ships){
									// There is no break, so if IDs repeat, the last matching ship
									// becomes active.
									if(shp.getID() == shipID){
										theGame.activePlayer.activeShip = shp;
									}
								}
							}else if(type.equals("xp")){
							    // XP entries are "playerID,xp"; listeners are notified even if no
							    // player matches.
							    String[] xpInfo = s.split(":")[1].split(",");
									int xpValue = Integer.parseInt(xpInfo[1]);
									int playerID = Integer.parseInt(xpInfo[0]);
									for(GamePlayer p : theGame.players){
									    if(p.getID() == playerID){
											p.setGameXP(xpValue)   ;
									        break;
									    }
									}
									this.gameEventListener.playerStatusChanged();
							}
						}
					}
				}
			}
		}
		
		if(blnSpeedyReplayGaps && lastReplayFrame != null && replayFrame != null){
			// With long ages this holds for any gap of at least 1. _simulationAge is then set just
			// behind this frame's age, so quiet stretches are skipped rather than played out.
			if(replayFrame.simulationAge - lastReplayFrame.simulationAge > (1.0d/15)){
				// The clock lands 3.3333333333333336E7 before this frame, so only that last slice
				// of the gap is simulated.
				_simulationAge = (long) (replayFrame.simulationAge - 3.3333333333333336E7);
			}
		}
		
		// Kept so the next frame can measure the simulation-time gap.
		lastReplayFrame = replayFrame;
	}
}
