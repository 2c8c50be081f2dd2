/*
 * Models a timed straight beam weapon. Each Update call outside replay mode finds the nearest
 * planet, ship, power-up or mine the beam crosses within range, weakens the beam for every nebula
 * particle along it, and reports the hit through the collision or mine listener, with ship damage
 * spread over the lifespan. Every Update then rebuilds a textured, coloured quad from origin to
 * the current terminal with a flickering brightness, which draw renders with its own GL program
 * plus an end sprite at each end. A defence that calls the four-argument defend before Update can
 * stop the beam short for that frame. State can be saved and restored as JSON or as "~"-separated
 * replay records, and the current terminal doubles as a light position.
 */
package fenvetix.postero.drawable;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.DefenceType;
import fenvetix.postero.provider.DistanceResult;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.IRecordable;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.MineExplodedListener;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.TextureUtils;
import fenvetix.postero.provider.UtilsGL;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponCollisionListener;
import fenvetix.postero.provider.WeaponExpiredListener;

/**
 * Update must run at least once before draw renders anything, because draw waits for _built.
 */
public class Laser implements IWeapon, IRecordable, ILightSource {
		  /**
		   * Texture scroll speed: each second of age shifts the u coordinate by 1.5, moving the
		   * pattern along the beam.
		   */
		  private final float _texTransRate = 1.5f;   
		  /**
		   * Full width of the beam quad; calcVectors turns half of it (0.3) into the perpendicular
		   * offset.
		   */
		  private final float thickness = 0.6f;
		  /**
		   * Update clamps the random brightness walk between these bounds. Brightness is added to
		   * each RGB channel, not multiplied.
		   */
		  private final float minBrightness = 0.1f;
		  private final float maxBrightness = 0.5f;
          /**
           * RGBA base colour. The constructor overwrites only RGB, and the vertex colours use only
           * RGB with alpha fixed at 1. getColor hands out this same array, so writes through it
           * change the beam.
           */
          private float[] _color = new float[] {0.2f, 0.2f, 1.0f, 1.0f};
          
          private float brightness;
          
          /**
           * Seconds lived, advanced only outside replay; it drives texture scrolling and the
           * expiry test against lifeSpan.
           */
          private float age;

          private float lifeSpan = 5.0f;
          
          /**
           * Damage a ship receives over the whole lifespan, shared out per frame; the constructor
           * replaces this default.
           */
          private float totalDamage = 0.5f;
          /**
           * Running sum of per-frame ship damage, used to cap the total at totalDamage times
           * decay.
           */
          private float totalDamageInflicted;
          /**
           * Last value returned by the four-argument defend.
           */
          private float defended;
          
          /**
           * Length calcVectors scales _vector to; Update's collision search uses its own literal
           * limit of 50.
           */
          private float maxRange = 50.0f;
          
          private WeaponExpiredListener _onExpired;
          private WeaponCollisionListener _onCollision;

          private MineExplodedListener _mineExploded;
          
          /**
           * When true, Update skips ageing, collision and damage, and the terminal comes only from
           * ReplayFrame.
           */
          private boolean blnReplay = false;
          /**
           * After calcVectors, _vector has length maxRange and _vectorNormal is the perpendicular
           * half-thickness offset. _lastKnownNonOBTerminal holds the latest hit point and stays
           * null until the first hit.
           */
          private Vector3D _origin, _terminal, _vector, _lastKnownNonOBTerminal, _vectorNormal;
          
          /**
           * Stop point set by defend; the next non-replay Update consumes and clears it.
           */
          private Vector3D _defendTerminal;
          private int _owner;
          /**
           * Rotation in degrees for the end sprites, derived from _vectorNormal in Update.
           */
          private float _angle;
          /**
           * Far end at full range; every intersection test uses the segment from _origin to here.
           */
          private Vector3D _maxTerminal;
		  private Sprite _laserTerminalSprite;

          private int _id;
          
          public float[] getColor() {
        	  return _color;
          }
          
          public float getTotalDamage() {
        	  return totalDamage;
          }
          
          /**
           * Needs _origin and _vector set first. Example: _vector (3,4,0) normalises to
           * (0.6,0.8,0), the normal becomes (-0.8,0.6,0) scaled to (-0.24,0.18,0), then _vector
           * becomes (30,40,0) and _maxTerminal is _origin plus that. Since only the direction
           * survives normalising, calling it again on the scaled vector gives the same result.
           */
          private void calcVectors() {
              _vector.normalize();
              _vectorNormal = new Vector3D(-_vector.y, _vector.x, 0);
              _vectorNormal.multiply(thickness * 0.5f);

              _vector.multiply(maxRange);
              _maxTerminal = _origin.plus(_vector);
          }
         
          public float getLifeSpan() {
        	  return lifeSpan;
          }
          
          public Vector3D getTerminal() {
        	  return _terminal;
          }
          
          public void setIsReplay(boolean isReplay) {
        	  blnReplay = isReplay;
          }
          
          /**
           * Reflects the last non-replay collision search; frames where a defence stop applied and
           * replay frames leave it unchanged.
           */
          public boolean getHasCollision() {
        	  return _blnHasCollision;
          }
          
          /**
           * Writes six scalars, the four colour channels and the origin, terminal, vector and
           * vectorNormal triples. _maxTerminal, the defence stop, ids and listeners are not
           * stored. On JSONException the trace is printed and the partly filled object is still
           * returned.
           */
          public JSONObject getStateJSON() {
            JSONObject thisLaser = new JSONObject();
          
            try {
                thisLaser.put("age", age);
                thisLaser.put("brightness", brightness);
                thisLaser.put("lifeSpan", lifeSpan);
                thisLaser.put("totalDamage", totalDamage);
                thisLaser.put("maxRange", maxRange);
                thisLaser.put("totalDamageInflicted", totalDamageInflicted);
                                
                JSONArray colour = new JSONArray();
                
                colour.put(_color[0]);
                colour.put(_color[1]);
                colour.put(_color[2]);
                colour.put(_color[3]);
                
                thisLaser.put("colour", colour);

                JSONArray origin = new JSONArray();
                
                origin.put(_origin.x);
                origin.put(_origin.y);
                origin.put(_origin.z);
                
                thisLaser.put("origin", origin);

                JSONArray terminal = new JSONArray();
                
                terminal.put(_terminal.x);
                terminal.put(_terminal.y);
                terminal.put(_terminal.z);
                
                thisLaser.put("terminal", terminal);

                JSONArray vector = new JSONArray();
                
                vector.put(_vector.x);
                vector.put(_vector.y);
                vector.put(_vector.z);
                
                thisLaser.put("vector", vector);

                JSONArray vectorNormal = new JSONArray();
                
                vectorNormal.put(_vectorNormal.x);
                vectorNormal.put(_vectorNormal.y);
                vectorNormal.put(_vectorNormal.z);
                
                thisLaser.put("vectorNormal", vectorNormal);

            } catch (JSONException e) {
				e.printStackTrace();
			}
        
            return thisLaser;
          }

          
          /**
           * Reads the same keys back into the existing arrays and vectors in place, so it needs a
           * constructed instance. A missing or mistyped key throws at that point, and every later
           * field keeps its old value. calcVectors is not called, so _maxTerminal keeps its
           * current value.
           */
          public void restoreStateJSON(JSONObject thisLaser) {
            try {
				age = (float) thisLaser.getDouble("age");
				brightness = (float) thisLaser.getDouble("brightness");
				lifeSpan = (float) thisLaser.getDouble("lifeSpan");
				totalDamage = (float) thisLaser.getDouble("totalDamage");
                maxRange = (float) thisLaser.getDouble("maxRange");
                totalDamageInflicted = (float) thisLaser.getDouble("totalDamageInflicted");

                JSONArray colour = thisLaser.getJSONArray("colour");
                
                _color[0] = (float) colour.getDouble(0);
                _color[1] = (float) colour.getDouble(1);
                _color[2] = (float) colour.getDouble(2);
                _color[3] = (float) colour.getDouble(3);

                JSONArray origin = thisLaser.getJSONArray("origin");
                
                _origin.x = (float) origin.getDouble(0);
                _origin.y = (float) origin.getDouble(1);
                _origin.z = (float) origin.getDouble(2);

                JSONArray terminal = thisLaser.getJSONArray("terminal");
                
                _terminal.x = (float) terminal.getDouble(0);
                _terminal.y = (float) terminal.getDouble(1);
                _terminal.z = (float) terminal.getDouble(2);

                JSONArray vector = thisLaser.getJSONArray("vector");
                
                _vector.x = (float) vector.getDouble(0);
                _vector.y = (float) vector.getDouble(1);
                _vector.z = (float) vector.getDouble(2);

                JSONArray vectorNormal = thisLaser.getJSONArray("vectorNormal");
                
                _vectorNormal.x = (float) vectorNormal.getDouble(0);
                _vectorNormal.y = (float) vectorNormal.getDouble(1);
                _vectorNormal.z = (float) vectorNormal.getDouble(2);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}

          }
          
          /**
           * Only shield defences count, and only while totalDamage is positive.
           */
          public boolean susceptableTo(DefenceType defenceType) {
        	  return (defenceType == DefenceType.shield && totalDamage > 0);
          }
          
          /**
           * Scratch vector reused for each nebula particle test in Update.
           */
          private Vector3D aParticlePosition = new Vector3D();
          
          /**
           * planets and ships must be non-null; powerUps, mines and nebulaDef may be null. In
           * replay mode only the flicker, geometry rebuild and expiry check run, drawn from
           * whatever terminal ReplayFrame last set.
           */
          public void Update(ArrayList<PlanetDef> planets, ArrayList<Ship> ships, ArrayList<PowerUp> powerUps, ArrayList<Mine> mines, double elapsed, NebulaProcedural.NebulaProceduralDef nebulaDef) {
        	  if (!blnReplay) {
	              age += elapsed;
	            
	        	  // While a defence holds the beam, its stop point overrides collision testing, so
	        	  // no damage is reported in that frame. Defenders set it again every frame.
	        	  if (_defendTerminal != null) {
	        		  _terminal.change(_defendTerminal.x, _defendTerminal.y, _defendTerminal.z);
	        		  _defendTerminal = null;
	        	  } else {
		              // Starts at full range; each hit found below can only move the terminal
		              // closer.
		              _terminal.change(_maxTerminal.x, _maxTerminal.y, _maxTerminal.z);
					  float maxTerminallen, thisTerminallen;
		              // Hits farther than 50 from the origin are ignored. This equals the default
		              // maxRange, but changing maxRange does not change it.
		              maxTerminallen = 50f;
		              boolean blnHasCollision = false;
		              PlanetDef collidedWithPlanet = null;
		              Ship collidedWithShip = null, aShip;
		              PowerUp collidedWithPowerUp = null, aPowerUp;
		              Mine collidedWithMine = null, aMine;
		              boolean blnAPlanetLineCollisionTest, blnAShipLineCollisionTest, blnAPowerUpCollisionTest, blnAMineCollisionTest;
		              
		              Vector3D aPlanetIntersect;
		              Vector3D aShipIntersect;
		              Vector3D aPowerUpIntersect;
		              Vector3D aMineIntersect;

		              // Tests use the full-length segment, and the intersection's distance from
		              // the origin picks the nearest hit. With a strict comparison, a tie keeps
		              // the hit found first.
		              for (PlanetDef aPlanet : planets) {	 					              				            	
			              aPlanetIntersect = MathUtils.collideLineCircleUnoptimimsed(_origin, _maxTerminal, aPlanet.getPosition(), aPlanet.getRadius());
			              blnAPlanetLineCollisionTest = (aPlanetIntersect != null);
		            	  
		            	  if (blnAPlanetLineCollisionTest) {
		            	  		thisTerminallen = aPlanetIntersect.minus(_origin).modulus();
			            	  	if (thisTerminallen < maxTerminallen) {
			            	  		_terminal.change(aPlanetIntersect.x, aPlanetIntersect.y, aPlanetIntersect.z);
			            	  		maxTerminallen = thisTerminallen;
			            	  		collidedWithPlanet = aPlanet;
			            	  		blnHasCollision = true;
			            	  	}
		            	  }
		              }
		              // test against all ships
		              
		              for (Iterator<Ship> it = ships.iterator(); it.hasNext(); ) {
		            	  aShip = it.next();
		            	  		            	  	
			              aShipIntersect = MathUtils.collideLineCircleUnoptimimsed(_origin, _maxTerminal, aShip.position, aShip.getHitRadius());
		            	  blnAShipLineCollisionTest = (aShipIntersect != null);
		            	  
		            	  if (blnAShipLineCollisionTest) {
		            	  		thisTerminallen = aShipIntersect.minus(_origin).modulus();
			            	  	if (thisTerminallen < maxTerminallen) {
			            	  		_terminal.change(aShipIntersect.x, aShipIntersect.y, aShipIntersect.z);
			            	  		maxTerminallen = thisTerminallen;
			            	  		collidedWithShip = aShip;
			            	  	    // Clearing the other kinds leaves at most one collided object
			            	  	    // non-null, so the dispatch below reports only the nearest.
			            	  	    // Planets are tested first, so their loop has nothing to
			            	  	    // clear.
			            	  	    collidedWithPlanet = null;
			            	  	    collidedWithPowerUp = null;
			            	  		blnHasCollision = true;
			            	  	}
		            	  }
		              }
		              
		              if (powerUps != null) {
		      			for (Iterator<PowerUp> it = powerUps.iterator(); it.hasNext(); ) {
		      				aPowerUp = it.next();
		                      aPowerUpIntersect = 
		                    	MathUtils.collideLineCircleUnoptimimsed(_origin, _maxTerminal, aPowerUp.getPosition(), aPowerUp.getRadius());
	 			              blnAPowerUpCollisionTest = (aPowerUpIntersect != null);
			            	  
			            	  if (blnAPowerUpCollisionTest) {
			            	  		thisTerminallen = aPowerUpIntersect.minus(_origin).modulus();
				            	  	if (thisTerminallen < maxTerminallen) {
				            	  		_terminal.change(aPowerUpIntersect.x, aPowerUpIntersect.y, aPowerUpIntersect.z);
				            	  		maxTerminallen = thisTerminallen;
				            	  		collidedWithPowerUp = aPowerUp;
				            	  	    collidedWithPlanet = null;
				            	  	    collidedWithShip = null;
				            	  		blnHasCollision = true;
				            	  	}
			            	  }
		      			}
		              }

		              if (mines != null) {
		      			for (Iterator<Mine> it = mines.iterator(); it.hasNext(); ) {
		      				aMine = it.next();
		                      aMineIntersect = 
		                    	MathUtils.collideLineCircleUnoptimimsed(_origin, _maxTerminal, aMine.getPosition(), aMine.getRadius());
	 			              blnAMineCollisionTest = (aMineIntersect != null);
			            	  
			            	  if (blnAMineCollisionTest) {
			            	  		thisTerminallen = aMineIntersect.minus(_origin).modulus();
				            	  	if (thisTerminallen < maxTerminallen) {
				            	  		_terminal.change(aMineIntersect.x, aMineIntersect.y, aMineIntersect.z);
				            	  		maxTerminallen = thisTerminallen;
				            	  		collidedWithMine = aMine;
				            	  	    // A nearer mine clears all three other kinds;
				            	  	    // collidedWithMine is never cleared because mines are
				            	  	    // tested last.
				            	  	    collidedWithPlanet = null;
				            	  	    collidedWithShip = null;
				            	  	    collidedWithPowerUp = null;
				            	  		blnHasCollision = true;
				            	  	}
			            	  }
		      			}
		              }		              
		              
		              
		              float decay = 1f;
		            
		              // The nebula is applied every frame. With no nebula, decay stays at 1.
		              if (nebulaDef != null) {
		            		// weaken the beam for each nebula particle it passes through
		            		for (NebulaProcedural.NebulaParticleDef eachCoveredParticle : nebulaDef.particles) {
		            			aParticlePosition.change(eachCoveredParticle.x, eachCoveredParticle.y, eachCoveredParticle.z);
		            			
		            			// Runs after the collision search, so the segment ends at the
		            			// chosen terminal and particles beyond a hit point do not weaken
		            			// the beam.
		            			DistanceResult minimum_distance2 =
		            			MathUtils.minimum_distance2(_origin, _terminal, aParticlePosition);

		          				if (minimum_distance2.distance < eachCoveredParticle.radius) {
		        					// Coverage is how deep the particle centre sits inside its
		        					// radius. Example: radius 2 and distance 0.5 give 0.75, so
		        					// decay is multiplied by 1 - 0.15 = 0.85; two such particles
		        					// give 0.7225. One particle removes at most 20%.
		        					float particleCoverePct = ((eachCoveredParticle.radius - minimum_distance2.distance)/eachCoveredParticle.radius);		        					
		        					decay = decay * (1f - (particleCoverePct * 0.2f));
		          				}
		            		}
		            	}
		              
		              // Stored for getHasCollision.
		              _blnHasCollision = blnHasCollision;
		              
		              if (blnHasCollision) {
		            	  
		            	  if (_lastKnownNonOBTerminal == null)
		            		  _lastKnownNonOBTerminal = new Vector3D();
		            	  
		            	  // Copied rather than referenced, because _terminal is rewritten every
		            	  // frame.
		            	  _lastKnownNonOBTerminal.change(_terminal.x, _terminal.y, _terminal.z);
		            	  
		            	  if (collidedWithShip != null) {
		            		  // Example: totalDamage 0.5, decay 1, elapsed 0.1 and lifeSpan 5 give
		            		  // 0.01 per frame, summing to 0.5 over the full five seconds.
		            		  float damageRate = (float)(totalDamage * decay * (elapsed / lifeSpan)); // damage for this frame
		            		  
		            		  totalDamageInflicted = totalDamageInflicted + damageRate;
		            		  
		            		  // Cap: if the running sum passes totalDamage times decay, the excess
		            		  // is taken off this frame. With the sum at 0.495, adding 0.01 gives
		            		  // 0.505, so this frame delivers 0.01 - 0.005 = 0.005.
		            		  if (Math.abs(totalDamageInflicted) > Math.abs(totalDamage * decay)) {
		            			damageRate = damageRate - (totalDamageInflicted - (totalDamage * decay));
		            			// On the next frame the sum is 0.515, so the rate would be 0.01 -
		            			// 0.015 = -0.005. Its sign now opposes totalDamage, so it becomes
		            			// 0. The abs and sign checks work the same for a negative
		            			// totalDamage.
		            			if (damageRate * totalDamage < 0) damageRate = 0;
		            		  }
		            		  
		            		  // The planet argument is null and collidedWithPowerUp is null here,
		            		  // by the clearing rule above.
		            		  _onCollision.onCollision(this, null, collidedWithShip, collidedWithPowerUp, damageRate);
		            	  } else if (collidedWithPlanet != null) {
		            		  // Planet hits report zero damage; the ship and power-up arguments
		            		  // are null here.
		            		  _onCollision.onCollision(this, collidedWithPlanet, collidedWithShip, collidedWithPowerUp, 0);
		            	  } else if (collidedWithPowerUp != null) {
		            		  _onCollision.onCollision(this, null, null, collidedWithPowerUp, 0);
		            	  } else if (collidedWithMine != null) {
		            		  // Mine hits go to the mine listener instead of the collision
		            		  // listener, with null as the second argument.
		            		  _mineExploded.onExploded(collidedWithMine, null);
		            	  }
		              }
	        	  }
	            		   
        	  }
              
              // The flicker runs in replay too; each step moves brightness by a value in [-0.1,
              // 0.1). The initial 0.75 therefore lands between 0.65 and 0.85 and is always clamped
              // to 0.5 on the first call.
              brightness = (float) (brightness + (Math.random() - 0.5) * 0.2f);
              
              if (brightness < minBrightness) brightness = minBrightness;
              if (brightness > maxBrightness) brightness = maxBrightness;

              // Corners go round the quad's perimeter (origin+n, origin-n, terminal-n, terminal+n)
              // so a triangle fan covers it; z is forced to 0.
              lineCoords = new float[]{_origin.x + _vectorNormal.x, _origin.y + _vectorNormal.y, 0,   
            		                   _origin.x - _vectorNormal.x, _origin.y - _vectorNormal.y, 0,
            		                   _terminal.x - _vectorNormal.x, _terminal.y - _vectorNormal.y, 0,
            		                   _terminal.x + _vectorNormal.x, _terminal.y + _vectorNormal.y, 0};         
              
              // Planar length from origin to terminal; z is ignored.
              float vLength = (float) Math.sqrt((_terminal.x - _origin.x) * (_terminal.x - _origin.x) +
                                                (_terminal.y - _origin.y) * (_terminal.y - _origin.y));
              
              float dx = -age * _texTransRate;
              
              // u spans the beam length in world units, v spans its width. Example: age 2 gives dx
              // -3, and a length of 10 makes u run from -3 to 7.
              lineUVs = new float[] {dx, 0.0f, dx, 1.0f, dx + vLength, 1.0f, dx + vLength, 0.0f};

              // Example: base (0.2,0.2,1.0) plus brightness 0.5 gives (0.7,0.7,1.5).
              lineColors = new float[] {_color[0] + brightness, _color[1] + brightness, _color[2] + brightness, 1.0f,
            		                    _color[0] + brightness, _color[1] + brightness, _color[2] + brightness, 1.0f,
            		                    _color[0] + brightness, _color[1] + brightness, _color[2] + brightness, 1.0f,
            		                    _color[0] + brightness, _color[1] + brightness, _color[2] + brightness, 1.0f};

              // Example: a beam along +x has normal (0,0.3), giving 0°. A beam along +y has normal
              // (-0.3,0), giving -90°.
              _angle = (float)Math.toDegrees(Math.atan2(_vectorNormal.x, _vectorNormal.y));
  			
              // Both counts are numbers of floats (12 and 16), not vertices; draw divides
              // numVertices by 3.
              numVertices = lineCoords.length;
              numColors = lineColors.length;
              // GLES20 reads client-side arrays from native memory, so direct buffers in native
              // byte order are used. They are rebuilt each frame because the terminal and colours
              // change.
              ByteBuffer bb1 = ByteBuffer.allocateDirect(numVertices * 4); // number of coordinate values * 4 bytes per float
              bb1.order(ByteOrder.nativeOrder());
              vertexBuffer = bb1.asFloatBuffer();
              vertexBuffer.put(lineCoords);    
              vertexBuffer.position(0);
              
              ByteBuffer bb2 = ByteBuffer.allocateDirect(numColors * 4); // number of coordinate values * 4 bytes per float
              bb2.order(ByteOrder.nativeOrder());
              colorBuffer = bb2.asFloatBuffer();
              colorBuffer.put(lineColors);    
              colorBuffer.position(0);        
              
              // The UVs move with age, so the texture buffer is rebuilt as well.
              textureBuffer = TextureUtils.getTextureBuffer(lineUVs);
              
              // onExpired fires on every Update after age passes lifeSpan while a listener is set.
              // The program is deleted only once because it is zeroed, and draw stops rendering
              // after that.
              if (age > lifeSpan && _onExpired != null) {
            	  _onExpired.onExpired(this);
            	  // The laser is finished, so its program is no longer needed.
            	  if (program != 0) {
            		  GLES20.glDeleteProgram(program);
            		  program = 0;
            	  }
              }
              
              // Set after all buffers exist, so draw never reads unfilled ones.
              _built = true;
          }
              
          

          /**
           * Float counts of the arrays below, set in Update.
           */
          int numVertices, numColors;
          FloatBuffer vertexBuffer;
          FloatBuffer colorBuffer;
          float[] lineCoords;
          float[] lineColors;
         
          private FloatBuffer textureBuffer;
        
          private boolean _built = false;
          
          /**
           * Texture supplied by the caller and bound to unit 0 in draw.
           */
          private int mTextureDataHandle;
          /**
           * Passes colour and UV straight through and transforms position by uMVPMatrix.
           */
          String vertexShaderCode =
      		    // This matrix member variable provides a hook to manipulate
      		    // the coordinates of the objects that use this vertex shader
      		    "uniform mat4 uMVPMatrix;" +
      		    
      			"attribute vec4 vPosition;" +
      		    
      		    "attribute vec2 a_TexCoordinate;" + // Per-vertex texture coordinate information we will pass in.
      			"attribute vec4 av_col;" +
      		    
      			"varying vec2 v_TexCoordinate;" +   // This will be passed into the fragment shader.
      			"varying vec4 vv_col;" +            // This will be passed into the fragment shader.          
      		    
      		    "void main() {" +

          		"  vv_col = av_col;" +
      		    // Pass through the texture coordinate.
      		    "  v_TexCoordinate = a_TexCoordinate;" +

      		    // the matrix must be included as a modifier of gl_Position
      		    // Note that the uMVPMatrix factor *must be first* in order
      		    // for the matrix multiplication product to be correct.
      		    "  gl_Position = uMVPMatrix * vPosition;" +
      		    "}";
          
          /**
           * Each fragment is the interpolated vertex colour times the texture sample.
           */
          String fragmentShaderCode =
          		"precision mediump float;" +       		
  				"varying vec4 vv_col;" +       
          		"uniform sampler2D u_Texture;" +    // The input texture.                                                
          		"varying vec2 v_TexCoordinate;" +   // Interpolated texture coordinate per fragment.                                                
          				    
          		"void main() {" +
          		"  gl_FragColor = vv_col * texture2D(u_Texture, v_TexCoordinate);" +
      		"}";
          
          int vertexShader;
          int fragmentShader;
          
          private int mMVPMatrixHandle;
          private int mPositionHandle;
          private int mColorHandle;
          private int mTextureUniformHandle;
          private int mTextureCoordinateHandle;
          
          /**
           * Zero means no usable program; draw skips, and Update sets it to zero after deleting it
           * on expiry.
           */
          int program;

          /**
           * Unit-square UVs used by the constructor's texture buffer until the first Update
           * replaces them.
           */
          float[] lineUVs = new float[] {0.0f, 0.0f,
        		  						 0.0f, 1.0f,
        		  						 1.0f, 1.0f,
        		  						 1.0f, 0.0f};
          
          /**
           * Must run on the thread holding the GL context. After the quad, the terminal sprite is
           * drawn twice, once at each end of the beam.
           */
          public void draw(float[] mvpMatrix) {
        	  if (_built && program != 0) {
	              // Add program to OpenGL environment
	              GLES20.glUseProgram(program);
	      		
	      		// Unit 0 matches the sampler value set by glUniform1i just after.
	      		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);					
	      		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);	        		
	      		GLES20.glUniform1i(mTextureUniformHandle, 0);
	      		
	      		UtilsGL.checkGlError("glUniform1i");     
	      		
	              GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);       
	              // Stride 8 bytes is two floats per vertex; position uses 12 and colour 16 below.
	              GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);   
	          
	              UtilsGL.checkGlError("glVertexAttribPointer");
	              
	              GLES20.glEnableVertexAttribArray(mPositionHandle);
	              
	              UtilsGL.checkGlError("glEnableVertexAttribArray");
	              
	              // Prepare the triangle coordinate data
	              GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
	              
	              UtilsGL.checkGlError("glVertexAttribPointer");
	           
	      		// colours
	              
	      		 GLES20.glEnableVertexAttribArray(mColorHandle);
	      		 
	      		UtilsGL.checkGlError("glEnableVertexAttribArray");
	      		 
	      		 // Load the data
	      		GLES20.glVertexAttribPointer(mColorHandle, 4,
	      													 GLES20.GL_FLOAT, false, 
	      													 4 * 4, colorBuffer);        
		      
	      		UtilsGL.checkGlError("glVertexAttribPointer");
	      		
	      		 // apply the projection and view transformation
	      	 	GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);
	      	 	
	      	 	UtilsGL.checkGlError("glUniformMatrix4fv");
	
	              // Four vertices in a fan make two triangles covering the quad.
	              GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, numVertices / 3);
	              
	              // Disable vertex array
	              GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	              // Attributes are disabled again so later draws with other programs do not
	              // inherit them.
	              GLES20.glDisableVertexAttribArray(mPositionHandle);
	              GLES20.glDisableVertexAttribArray(mColorHandle);
	
	              // Sprite alpha follows brightness, and scale is at least 0.4, so with brightness
	              // up to 0.5 the scale stays within 0.4 to 0.5.
	              _laserTerminalSprite.setAlpha(brightness);
	              _laserTerminalSprite.setScale(Math.max(0.4f, brightness));
	              // The origin sprite is turned 180° from the terminal sprite so the two face
	              // opposite ways.
	              _laserTerminalSprite.setPosition(_origin.x, _origin.y, _origin.z);
	              _laserTerminalSprite.setRotation(_angle - 180f, 0f, 0, 1f);
	              _laserTerminalSprite.draw(mvpMatrix);
	              _laserTerminalSprite.setPosition(_terminal.x, _terminal.y, _terminal.z);
	              _laserTerminalSprite.setRotation(_angle, 0f, 0, 1f);
	              _laserTerminalSprite.draw(mvpMatrix);
              }
          }
          
          /**
           * Origin and vector are cloned, so later changes to the caller's objects do not move the
           * beam. The terminal starts at the origin until the first Update. col, if given, needs
           * at least three entries. textureDataHandle is unboxed, so null throws. The GL calls
           * below need a current context.
           */
          public Laser(int id, int ownerID, float[] col, Vector3D originPoint, Vector3D v, float theDamage, WeaponCollisionListener onCollision, WeaponExpiredListener onExpired, MineExplodedListener mineExploded, Integer textureDataHandle, Sprite terminalSprite) {
        	  _owner = ownerID;
        	  
        	  _origin = originPoint.clone();
        	  _terminal = originPoint.clone();
        	  _vector = v.clone();
        	  
        	  calcVectors();

              brightness = 0.75f;
              
              age = 0;
              
              totalDamageInflicted = 0;
              
              _onCollision = onCollision;

              _onExpired = onExpired;
              
              _id = id;

        	  _laserTerminalSprite = terminalSprite;
        	  
        	  _mineExploded = mineExploded;
        	  
        	  totalDamage = theDamage;
        	  
        	  if (col != null) {
	        	  _color[0] = col[0];
	        	  _color[1] = col[1];
	        	  _color[2] = col[2];
        	  }

        	  // Built here so the texture buffer exists before the first Update rebuilds it.
        	  textureBuffer = TextureUtils.getTextureBuffer(lineUVs);
        	  
              mTextureDataHandle = textureDataHandle;
        	  
              // Set up shaders
              program = UtilsGL.createProgram(vertexShaderCode, fragmentShaderCode);
              // get handles to the shader's uniforms and attributes
              mTextureUniformHandle = GLES20.glGetUniformLocation(program, "u_Texture");
              mTextureCoordinateHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
              mPositionHandle = GLES20.glGetAttribLocation(program, "vPosition");
              mColorHandle = GLES20.glGetAttribLocation(program, "av_col");
              mMVPMatrixHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");     
              UtilsGL.checkGlError("glGetUniformLocation");
          }
		
          /**
           * Example: totalDamage 0.5, elapsed 0.1 and lifeSpan 5 give maxDefence 0.01. Power 0.02
           * stops the beam if it meets the circle and returns 0.01, while power 0.004 returns
           * 0.006 and the beam continues. Call it before Update in the same frame for the stop to
           * apply.
           */
          public float defend(float power, double elapsed, float range, Vector3D positionVector) {          	            	    
        	float maxDefence = (float)(totalDamage * (elapsed / lifeSpan));
      	  
      	  	if (power > maxDefence) {
      	  		// Tested against the full-length segment, not the current terminal.
      	  		Vector3D nearestPoint = MathUtils.collideLineCircleUnoptimimsed(_origin, _maxTerminal, positionVector, range);
      			  
      	  		if (nearestPoint != null) {
      	  			_defendTerminal = nearestPoint.clone();
      	  			defended = maxDefence;
      	  		} else {
      	  			defended = 0;
      	  		}
      	  	} else if (power > 0) {
      	  		_defendTerminal = null;
      	  		defended = maxDefence - power;
      	  	} else {
      	  		_defendTerminal = null;
      	  		defended = 0;
      	  	}
                
            return defended;
          }

		/**
		 * The single-argument form always returns 0 and changes nothing; only the four-argument
		 * form can stop the beam.
		 */
		@Override
		public float defend(float power) {
			return 0;
		}

		/**
		 * Measured to the current terminal, so it changes whenever the beam is cut short.
		 */
		@Override
		public float getRange(Ship aShip) {
			return aShip.getPosition().minus(_terminal).modulus();
		}

		@Override
		public int getID() {
			return _id;
		}

		/**
		 * Recording needs no setup here; Simulate is also empty, and replay motion comes only from
		 * ReplayFrame.
		 */
		@Override
		public void setRecording(boolean blnRecording) {
		}

	    /**
	     * Field separator for replay records; split treats it as a regex, and "~" has no special
	     * meaning there.
	     */
	    private final String SD = "~";
		
	    @Override
		public void Simulate(long simulationAgeNanos, double elapsed) {
		}

		/**
		 * Expects the "x~y~z" text from getLastFrameRecord; a short or non-numeric record throws.
		 * Only the terminal changes, not collision state.
		 */
		@Override
		public void ReplayFrame(String replayRecord, long simulationAgeNanos) {
			String[] parts = replayRecord.split(SD);

			_terminal.x = Float.parseFloat(parts[0]);
			_terminal.y = Float.parseFloat(parts[1]);
			_terminal.z = Float.parseFloat(parts[2]);
		}
		
		@Override
		public String getLastFrameRecord() {
			return  _terminal.x + SD + _terminal.y + SD + _terminal.z;
		}
		
		/**
		 * Layout: "l:" + id, origin x,y,z, vector x,y,z, brightness, joined by "~". The vector
		 * written is the scaled one, of length maxRange.
		 */
		@Override
		public String getConstructorRecord() {
			return  	"l:" + _id + SD + 
						_origin.x + SD + _origin.y + SD + _origin.z + SD + 
						_vector.x + SD + _vector.y + SD + _vector.z + SD + 						
						brightness;
		}

		/**
		 * Appends the same text getConstructorRecord returns.
		 */
		@Override
		public void appendConstructorRecord(StringBuilder strBuffer) {
			strBuffer.append( "l:").append(_id);
			strBuffer.append( SD).append(_origin.x);
			strBuffer.append( SD).append(_origin.y);
			strBuffer.append( SD).append(_origin.z);
			strBuffer.append( SD).append(_vector.x);
			strBuffer.append( SD).append(_vector.y);
			strBuffer.append( SD).append(_vector.z);
			strBuffer.append( SD).append(brightness);
		}

		/**
		 * parts[0] must be the bare id; a record still starting with "l:" makes Integer.parseInt
		 * throw NumberFormatException.
		 */
		@Override
		public void fromConstructorRecord(String constructorRecord) {
			String[] parts = constructorRecord.split(SD);
			
			// Replay mode stops Update from ageing, colliding or damaging.
			blnReplay = true;
			
			_id = Integer.parseInt(parts[0]);
			
			Provider.consumeID(_id);
			
			_origin.x = Float.parseFloat(parts[1]);
			_origin.y = Float.parseFloat(parts[2]);
			_origin.z = Float.parseFloat(parts[3]);

			_vector.x = Float.parseFloat(parts[4]);
			_vector.y = Float.parseFloat(parts[5]);
			_vector.z = Float.parseFloat(parts[6]);
			
			brightness = Float.parseFloat(parts[7]);
			
			// The recorded vector of length 50 normalises back to the same direction, so
			// _maxTerminal matches the recording for the same maxRange.
			calcVectors();
		}

		/**
		 * Returns the latest hit point once there has been one, otherwise the live terminal.
		 */
		@Override
		public Vector3D getPosition() {			
			return _lastKnownNonOBTerminal != null ? _lastKnownNonOBTerminal : _terminal;
		}
		
		public Vector3D getOrigin() {			
			return _origin;
		}

		public Vector3D getVector() {			
			return _vector;
		}

		/**
		 * Goes negative once age passes lifeSpan.
		 */
		@Override
		public float getLifeRemainingSecs() {
			return lifeSpan - age;
		}

		@Override
		public float getLifespanSecs() {
			return lifeSpan;
		}

		@Override
		public int getOwnerPlayerID() {
				return _owner;
		}

		/**
		 * The light sits at the current terminal.
		 */
		@Override
		public Vector3D getLightPosition() {
			return getTerminal();
		}

		/**
		 * After any Update, brightness is in [0.1, 0.5], so attenuation is between 2 and 10;
		 * before the first Update, 0.75 gives about 1.33.
		 */
		@Override
		public float getLightAttenuation() {
			// higher attenuation = less light
			return 1.0f/(brightness);
		}

		/**
		 * Written only in the non-replay, undefended branch of Update.
		 */
		private boolean _blnHasCollision;
}
