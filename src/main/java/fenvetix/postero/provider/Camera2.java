/*
 * Computes the camera for a 2D arena drawn in 3D. Each frame, updateCamera picks an eye position
 * and a vertical view half-height (FOVY) from the touch mode, the live weapons, the followed ship,
 * zoom and look offsets. It clamps these to the arena and eases large jumps, then positionCamera
 * builds the projection, view and combined matrices. An optional intro replaces the game view with
 * a tilted pan across the arena, then eases into the game view and signals a Handler when done.
 * State carries between frames in the prev* and ease* fields, so updateCamera must run once per
 * frame with that frame's elapsed seconds; the getters and unproject read the last update's
 * results.
 */
package fenvetix.postero.provider;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Handler;

import java.util.ArrayList;

import fenvetix.postero.MyRenderer;
import fenvetix.postero.drawable.Laser;
import fenvetix.postero.drawable.Ship;

/**
 * Eye values are the translation applied to the world, so they are the negated world point at the
 * screen centre; FOV values are half-extents of the visible world on the z = 0 plane.
 */
public class Camera2
{	
	/**
	 * Viewport handed to gluUnProject in unproject; setViewport keeps it in step with glViewport.
	 */
	private int[] viewport = new int[4];
	
	/**
	 * Projection times view, rebuilt by positionCamera on each call.
	 */
	public  final float[] arena_VPMatrix = new float[16];
    public  final float[] arena_VMatrix = new float[16];
    public  final float[] mProjMatrix = new float[16];
	
	/**
	 * Camera height above z = 0 in game mode and the intro's final height; dividing by it turns a
	 * world half-height into a near-plane half-height.
	 */
	private final float initEyeZ = 20.6f;
	/**
	 * Replaced in the constructor by the point a quarter of the way from minimum to maximum FOVY;
	 * this is the default half-height that zoom divides.
	 */
	private float initFOVY = 2f;//max fov vertical
	
	/**
	 * Near-plane half-height for the whole first intro phase; the frustum uses it unscaled.
	 */
	private final float _introFOVY = .35f;
	/**
	 * Easing speed limits, in world units and FOV units per second; setSlowMode divides both by 7
	 * and restores them.
	 */
	private float maxDeltaPerS = 5f;
	private float maxFOVDeltaPerS = 2f;
	
	private float _zoom = 1f;
	
    public float perspectiveNear = 1f;
    public float perspectiveFar = initEyeZ + 35;

    private boolean _blnSlowMode = false;
    
    float eyeX = 0;
    float eyeY = 0;
    /**
     * -999 means no update has run yet, which disables easing on the first frame; checks compare
     * against -998 rather than testing float equality.
     */
    float prevEyeX = -999;
    float prevEyeY;
    float eyeEaseElapsed = 0;
    float fovEaseElapsed = 0;
    /**
     * easeDuration, fovEaseDuration and the easeFrom values use -999 to mean no ease is in
     * progress.
     */
    float easeDuration = -999;
    float fovEaseDuration = -999;
    float easeFromX = -999;
    float easeFromY = -999;
    float easeFromFOV = -999;
    float newFOVY;
    boolean blnNewTarget = false;
    float oldFOVY = 0;
    float prevFOVY;
    float newFOVX;
    float prevFOVX;
    private boolean _fovChanged = false;
    
    //intro
    float introEyeX;
    float introEyeY;
    float introEyeZ = 0;
    float introFOVY;
    float introTransX;
    float introTransY;
    
    float lastIntroEyeX;
    float lastIntroEyeY;
    float lastIntroEyeZ;
    float[] nearPos = new float[4];
	float[] farPos = new float[4];
	
	float targetX;
	float targetY;
	float targetFOVY;
	
	float left, right, top , bottom, theta;
	
	private PointF touchPoint;
	private float _lookX, _lookY;
	
	private float _areaMaxX, _areaMaxY, _minFOVX, _maxFOVX, _minFOVY, _maxFOVY;
	private int _screenHeight;
	private float _sRatio;
	
	private Vector3D position = new Vector3D();
	private Ship _targetShip;
	
	//intro
	private boolean _introMode;
	private boolean _blnTransitionToGame;
	private float _introLength;
	private float _introLengthElapsed;
	private float _introTransitionLength;
	private float _introTransitionElapsed;
	private Handler _introFinished;
	
	/**
	 * Example: a height range of 4 to 20 gives initFOVY 4 + 16/4 = 8. With aspect ratio 1.5 the
	 * maximum FOVX would be 30; if areaMaxX is 25, it is capped at 25 and maximum FOVY becomes 25
	 * / 1.5 ≈ 16.7, so the widest view never exceeds the arena width. The minimum limits are not
	 * capped.
	 */
	public Camera2(int screenWidth, int screenHeight, float areaMaxX, float areaMaxY, float minFOVY, float maxFOVY)
	{
		_screenHeight = screenHeight;
		_sRatio = (float) screenWidth / (float) screenHeight;
		
		_areaMaxX = areaMaxX;
		_areaMaxY = areaMaxY;
		
		initFOVY = (maxFOVY - minFOVY) / 4 + minFOVY;
		
		_minFOVY = minFOVY;
		_maxFOVY = maxFOVY;
		

		_minFOVX = _minFOVY * _sRatio;
		_maxFOVX = _maxFOVY * _sRatio;
		
		if(_maxFOVX > areaMaxX)
		{
			_maxFOVX = areaMaxX;
			_maxFOVY = areaMaxX / _sRatio;
		}
		
		
		// Calls glViewport, so construction must happen on the thread holding the GL context.
		setViewport(screenWidth, screenHeight);
	}

	/**
	 * Starts the first intro phase; positionCamera advances both elapsed times and sends an empty
	 * message to finished when the transition ends; finished may be null.
	 */
	public void enableIntro(float introLength, float introTransitionLength, Handler finished)
	{
		_introMode = true;
		_blnTransitionToGame = false;
		
		_introLength = introLength;
		_introTransitionLength = introTransitionLength;
		_introLengthElapsed = 0;
		_introTransitionElapsed = 0;
		_introFinished = finished;
	} 
	
	/**
	 * Zeroing both lengths lets each phase check pass within a couple of frames, but intro mode
	 * stays on until positionCamera has run through both phases.
	 */
	public void skipIntro()
	{
		_introLength = 0;
		_introTransitionLength = 0;
	}
	
	/**
	 * Reuses the existing array so unproject keeps reading the same instance.
	 */
	public void setViewport(int width, int height)
	{
		if(viewport == null)
		{
			viewport = new int[]{0, 0, width, height};
		}
		else
		{
			viewport[0] = 0;
			viewport[1] = 0;
			viewport[2] = width;
			viewport[3] = height;
		}
		
		GLES20.glViewport(0, 0, width, height);
	}
	
	/**
	 * fovY is taken in degrees: fovY * PI / 360 is the half-angle in radians, so top = near *
	 * tan(half-angle), and left and right scale the bottom and top by the aspect ratio.
	 */
	private void calcView(float fovY)
	{
		top = (float) (perspectiveNear * Math.tan(fovY * Math.PI / 360.0f));
		bottom = -top;
		
		left = bottom * _sRatio;
		right = top * _sRatio ;
	}
	
	public void resetLook()
	{
		_lookX = 0;
		_lookY = 0;
	}
	
	public void moveLook(float x, float y)
	{
		_lookX += x;
		_lookY += y;
	}
	
	/**
	 * A null argument leaves that axis unchanged, so one axis can be set alone.
	 */
	public void setLook(Float x, Float y)
	{
		if(x != null)
			_lookX = x;
		if(y != null)
			_lookY = y;
	}
	
	/**
	 * Keeps initFOVY / zoom inside the FOVY limits and returns the zoom actually applied. Example:
	 * initFOVY 8, max 20, zoom 0.2 gives 8 / 0.2 = 40 > 20, so zoom becomes 0.4. Zoom above 1
	 * narrows the view.
	 */
	public float setZoom(float zoom)
	{
		//set some limits
		_zoom = zoom;
		
		if(initFOVY / zoom > _maxFOVY)
			_zoom = initFOVY / (_maxFOVY);
		
		if(initFOVY / _zoom < _minFOVY)
			_zoom = initFOVY / _minFOVY;
		
		return _zoom;
	}
	
	public void resetZoom()
	{
		_zoom = 1;
	}
	
	public float getLookX()
	{
		return _lookX;
	}
	
	public float getLookY()
	{
		return _lookY;
	}
	
	/**
	 * Scales a pixel distance by prevFOVY / screen height from the last update, without the factor
	 * of 2 that scrollLook applies.
	 */
	public PointF getWorldDistance(PointF screenDist)
	{
		PointF worldDist = new PointF();
		worldDist.x = ( screenDist.x * ( prevFOVY / (float)_screenHeight ) );
		worldDist.y = ( screenDist.y * ( prevFOVY / (float)_screenHeight ) );
		
		return worldDist;
	}
	
	/**
	 * The visible height is 2 * prevFOVY across the screen height. Example: prevFOVY 10 and height
	 * 1000 turn a 50-pixel drag into 50 * 2 * 10 / 1000 = 1 world unit.
	 */
	public void scrollLook(float dx, float dy)
	{
		_lookX += (dx *2f) * (prevFOVY / (float) _screenHeight  );
		_lookY += (dy * 2f) * (prevFOVY / (float) _screenHeight);
	}

	/**
	 * Scales only on a real change of mode, so repeated calls with the same value do not compound
	 * the factor of 7.
	 */
	public void setSlowMode(boolean slowMode)
	{
		//if turn slow mode off then multiply max deltas. 
		if(_blnSlowMode && !slowMode)
		{
			maxDeltaPerS *= 7;
			maxFOVDeltaPerS *= 7;
		}
		
		if(!_blnSlowMode && slowMode)
		{
			maxDeltaPerS /= 7;
			maxFOVDeltaPerS /= 7;
		}
		
		_blnSlowMode = slowMode;
	}
	
	public boolean getFOVChanged()//returns true if the FOVY changed on the last camera update
	{
		return _fovChanged;
	}
	
	/**
	 * Picks a target eye and FOVY in one of three ways: framing weapons, holding still, or
	 * following a ship. It clamps FOVY to its limits and the eye to the arena using last frame's
	 * extents, then eases toward the target. Finally it re-clamps with the eased extents, builds
	 * the matrices and stores this frame's values as prev*.
	 */
	public void updateCamera(Ship playerShip, MyRenderer.TouchMode touchMode, boolean isThrusting, boolean isDying, ArrayList<IWeapon> presentWeapons, ArrayList<Projectile> largeProjectileList, double secs)
	{
		float easeDirX, easeDirY;
		float maxDelta;
		float dist;
		
		//get current top, may be changed by camera. is the upper y in this world, and not a distance
		oldFOVY = Math.abs(top);//keep old fovy so can calc change in fovx
		
		newFOVY = 0.0f;
		
		//***************   find size of required arena; will only be concerned about height *****************
		
		if( (touchMode == MyRenderer.TouchMode.none || touchMode == MyRenderer.TouchMode.secondaryFireWeapon || touchMode == MyRenderer.TouchMode.replay) 
				&& ((presentWeapons != null && presentWeapons.size() > 0)
					|| (largeProjectileList != null && largeProjectileList.size() > 0))
			)
		{	
			//pan out so the player can see what the weapons are doing
			
			boolean first = true;
			// first stays true until a position is recorded; that first position seeds both
			// minimum and maximum.
			float smallX = 0;
			float bigX= 0;
			float smallY= 0;
			float bigY = 0;
			
			//iterate weapons for position to see
			if(presentWeapons != null)
			{
				for(int i =0; i < presentWeapons.size(); i++)
				{
					IWeapon weapon = presentWeapons.get(i);
					
					Vector3D weaponPos;
					
					// Only Projectile and Laser weapons add to the box; other IWeapon types are
					// skipped.
					if(weapon instanceof Projectile)
					{
						weaponPos = ((Projectile) weapon).position;
						
						if(first)
						{
							first = false;
							bigX = smallX = weaponPos.x;
							bigY = smallY = weaponPos.y;
						}
						else
						{
							if(weaponPos.x < smallX)
							{
								smallX = weaponPos.x;
							}
							if(weaponPos.x > bigX)
							{
								bigX = weaponPos.x;
							}
							if(weaponPos.y < smallY)
							{
								smallY = weaponPos.y;
							}
							if(weaponPos.y > bigY)
							{
								bigY = weaponPos.y;
							}
						}
					}
					else if( weapon instanceof Laser)
					{
						Laser laser = (Laser)weapon;
						Vector3D originPos = laser.getOrigin();
						weaponPos = laser.getPosition();
						
						//clip the laser to the arena
						Vector3D c = MathUtils.collisionLineRectange(-_areaMaxX, -_areaMaxY, _areaMaxX, _areaMaxY, originPos.x, originPos.y, weaponPos.x, weaponPos.y);
						// When the arena check returns a point, that point replaces the laser end
						// in the box.
						if(c != null)
							weaponPos = c;
						if(weaponPos == null)
							continue;
						
						if(first)
						{
							first = false;
							bigX = smallX = weaponPos.x;
							bigY = smallY = weaponPos.y;
						}
						else
						{
							if(weaponPos.x < smallX)
							{
								smallX = weaponPos.x;
							}
							if(weaponPos.x > bigX)
							{
								bigX = weaponPos.x;
							}
							if(weaponPos.y < smallY)
							{
								smallY = weaponPos.y;
							}
							if(weaponPos.y > bigY)
							{
								bigY = weaponPos.y;
							}
						}
					}
					
				}
			}
			
			//iterate through shards so see all collision areas
			if(largeProjectileList != null)
			{
				for(Projectile p : largeProjectileList)
				{
					Vector3D pos = p.position;
					
					if(first)
					{
						first = false;
						bigX = smallX = pos.x;
						bigY = smallY = pos.y;
					}
					else
					{
						if(pos.x < smallX)
						{
							smallX = pos.x;
						}
						if(pos.x > bigX)
						{
							bigX = pos.x;
						}
						if(pos.y < smallY)
						{
							smallY = pos.y;
						}
						if(pos.y > bigY)
						{
							bigY = pos.y;
						}
					}
				}
			}
			
			// Example: a box from x = -4 to 10 has centre 3, which becomes eyeX -3 after the
			// negation below.
			if(!first)//if any x,y information exists of weapons on screen
			{
				//centre of the area holding the weapons
				dist = smallX + (bigX - smallX)/2;
				
				eyeX = dist;
				
				dist = smallY + (bigY - smallY)/2;
				
				eyeY = dist;
				
			}
			
			eyeX *= -1;
			eyeY *= -1;
			
			//change fov
			//check if we can fill the screen
			newFOVY = (bigY - smallY);
			
			//make fovy at least what it was
			if(newFOVY < initFOVY)
			{
				// The box height floors at initFOVY, so a few close weapons never zoom in past the
				// default view.
				newFOVY = initFOVY;
			}
			
			boolean bigX2 = false;
			
			// bigX2 records that the height hit its cap, which stops the width test below from
			// raising FOVY again.
			if(newFOVY > _maxFOVY)
			{
				newFOVY = _maxFOVY;
				bigX2 = true;
			}

			float checkFovX = newFOVY * _sRatio;
			
			//make sure everything is on screen - check horizontal
			newFOVX = (bigX - smallX);
			
			if(newFOVX < _minFOVX)
			{
				newFOVX = _minFOVX;
			}
			
			if(newFOVX > _maxFOVX)
			{
				newFOVX = _maxFOVX;
			}
			
			// Example: ratio 1.5, box 10 high and 24 wide, initFOVY 8: FOVY 10 gives width 15 <
			// 24, so FOVY becomes 24 / 1.5 = 16.
			if(bigX2 == false && checkFovX < newFOVX)
			{
				newFOVY = newFOVX / _sRatio;
			}
			else
			{
				newFOVX = checkFovX;
			}
		}
		//not steering: keep the camera where it was
		else if( !_introMode && !isDying && (touchMode == MyRenderer.TouchMode.none || touchMode == MyRenderer.TouchMode.secondaryFireWeapon)
				 || touchMode == MyRenderer.TouchMode.secondaryFireWeapon)  
		{
			// Since && binds before ||, secondaryFireWeapon lands here even during the intro or
			// while dying, while none lands here only outside the intro, when not dying and with
			// nothing to frame. The eye holds last frame's value and FOVY is the default divided
			// by zoom.
			eyeX = prevEyeX;
			eyeY = prevEyeY;
			
			newFOVY = initFOVY;
			
			//if zoom out at end
			if(newFOVY > initFOVY)
			{
				newFOVY = initFOVY;
			}
			
			//else use the zoom factor given
			newFOVY /= _zoom;
		}
		else// touchMode thrust, pending weapon etc.
		{
			//follow the target ship, else the player's ship
			if(_targetShip != null)
			{
				// A set target ship takes priority over the player's ship.
				eyeX = -_targetShip.position.x;
				eyeY = -_targetShip.position.y;
			}
			//if you abandon controlling a cluster ship with an avatar
			else if(playerShip!=null)
			{
				//eyex and eyey is the opposite direction to move world
				eyeX = -playerShip.position.x;
				eyeY = -playerShip.position.y;
			}
			else
			{
				eyeX = prevEyeX;
				eyeY = prevEyeY;
			}

			newFOVY = initFOVY;
			
			// Zoom is ignored during thrust, while placing a pending weapon, and at startThrust
			// before thrust begins; those keep the default FOVY.
			if(touchMode != MyRenderer.TouchMode.thrust && (isThrusting || touchMode != MyRenderer.TouchMode.startThrust) && touchMode != MyRenderer.TouchMode.pendingWeapon)
			{
				if(newFOVY > initFOVY)
				{
					newFOVY = initFOVY;
				}
				newFOVY /= _zoom;
			}
		}
		
		
		
		//keep the fov within its limits
		if(newFOVY > _maxFOVY)
		{
			newFOVY = _maxFOVY;
		}
		if(newFOVY < _minFOVY)
		{
			newFOVY = _minFOVY;
		}

		// Width follows height through the aspect ratio, replacing any width chosen in the weapons
		// branch.
		newFOVX = newFOVY * _sRatio;
		
		//check if the eye will put the 'camera' out of the bounds of the world, and FIX IT
		if(-eyeX + prevFOVX > _areaMaxX)
		{
			// These four checks hold the eye inside [fov - areaMax, areaMax - fov] per axis using
			// last frame's extents. Example: areaMaxX 30, prevFOVX 12, eyeX -25 gives 25 + 12 = 37
			// > 30, so eyeX becomes -18.
			eyeX = -_areaMaxX + prevFOVX;
		}
		if(-eyeX - prevFOVX < -_areaMaxX)
		{
			eyeX = _areaMaxX - prevFOVX;
		}
		if(eyeY + prevFOVY > _areaMaxY)
		{
			eyeY = _areaMaxY - prevFOVY;
		}
		if(eyeY - prevFOVY < -_areaMaxY)
		{
			eyeY = -_areaMaxY + prevFOVY;
		}
		
		if( (touchMode != MyRenderer.TouchMode.none 
			&& touchMode != MyRenderer.TouchMode.secondaryFireWeapon 
				&& touchMode != MyRenderer.TouchMode.pendingWeapon) 
		)
		{
			//if the look offset pushes the view past the arena edge, take back the overshoot
			if(Math.abs(eyeX + _lookX) + prevFOVX > _areaMaxX)
			{
				// Removes the overshoot from the look offset. Example: eyeX 10, lookX 8, FOVX 15,
				// areaMaxX 30 gives 18 + 15 = 33, so lookX drops by 3 to 5.
				_lookX = _lookX - Math.signum(_lookX) * Math.abs(Math.abs(eyeX+_lookX) + prevFOVX - _areaMaxX);
			}
			
			if(Math.abs(eyeY + _lookY) + prevFOVY > _areaMaxY)
			{
				_lookY = _lookY - Math.signum(_lookY) * Math.abs(Math.abs(eyeY+_lookY) + prevFOVY - _areaMaxY);
			}

			// This offset is stripped again after easing and re-trimmed against the eased FOV.
			eyeX += _lookX;
			eyeY += _lookY;
		}
		
		blnNewTarget = false;
		//calculate distance
		if(prevEyeX > -998)
		{
			// Skipped on the first update, while prevEyeX is still -999; the else branch then
			// clears all ease state.
			easeDirX = eyeX - prevEyeX;
			easeDirY = eyeY - prevEyeY;
			//distance of triangle  c^2 = a^2 + b^2
			float distSquare = (easeDirX * easeDirX) + (easeDirY*easeDirY);
			
			maxDelta = maxDeltaPerS;
			// Jumps longer than about 5.5 units (squared distance over 30) use a fixed limit of 10
			// units per second.
			if(distSquare > 30)
				maxDelta = 10;
				
			//keep easing while within the duration or while moving too fast
			if(eyeEaseElapsed + secs < easeDuration || distSquare / secs > (maxDelta*maxDelta))
			{
				// The start point is captured once per ease, but the end is this frame's target,
				// so a moving target is followed from a fixed start.
				if(easeFromX < -998)
				{
					easeFromX = prevEyeX;
					targetX = eyeX;
				}
				if(easeFromY < -998)
				{
					easeFromY = prevEyeY;
					targetY = eyeY;
				}
				
				//first time through
				if(easeDuration < -998)
				{
					// Duration is distance over speed. Example: from (0, 0) to (6, 8) is 10 units;
					// the squared distance of 100 selects maxDelta 10, giving 1 second.
					easeDuration = (float) Math.sqrt((eyeX - easeFromX) * (eyeX - easeFromX) + (eyeY - easeFromY) * (eyeY - easeFromY)) / maxDelta;
				}
				
				//add 1 frame
				eyeEaseElapsed += secs;
				
				// If elapsed passes the duration, the duration is nudged just beyond elapsed so
				// elapsed never exceeds it in the ease call.
				if(easeDuration < eyeEaseElapsed)
					easeDuration = eyeEaseElapsed + Float.MIN_VALUE;
					
				// Arguments are elapsed time, start, change to the current target, and duration.
				eyeX = MathUtils.easeInOutQuad(eyeEaseElapsed, easeFromX, ( eyeX - easeFromX), easeDuration);
				eyeY = MathUtils.easeInOutQuad(eyeEaseElapsed, easeFromY, ( eyeY - easeFromY), easeDuration);
			}
			else
			{
				//stop using old vars in store
				eyeEaseElapsed = 0;
				// Ease finished or never needed: restore the sentinels so the next ease captures a
				// fresh start.
				easeDuration = -999;
				easeFromX = -999;
				easeFromY = -999;
			}
			
			// Eases FOVY while an FOV ease is running, or when the change would exceed
			// maxFOVDeltaPerS; the structure matches the eye ease.
			if(fovEaseElapsed + secs < fovEaseDuration || Math.abs(newFOVY - prevFOVY) / secs > maxFOVDeltaPerS)
			{

				if(easeFromFOV < -998)
				{
					easeFromFOV = prevFOVY;
					targetFOVY = newFOVY;
				}
				
				//add 1 frame
				fovEaseElapsed += secs;
				
				//first time through
				if(fovEaseDuration < -998)
				{
					//NOTE: if the FOV is changed before the ease is over, then the ease can finish early
					fovEaseDuration = Math.abs(newFOVY - easeFromFOV) / maxFOVDeltaPerS;
				}
				
				if(fovEaseDuration < fovEaseElapsed)
				{
					fovEaseDuration = fovEaseElapsed + Float.MIN_VALUE;
				}
					
				newFOVY =  MathUtils.easeInOutQuad(fovEaseElapsed, easeFromFOV, ( newFOVY - easeFromFOV), fovEaseDuration);
			}
			else
			{
				//stop using old vars in store
				fovEaseElapsed = 0;
				fovEaseDuration = -999;
				easeFromFOV = -999;
			}
		}
		else
		{
			//reset all easeVars
			eyeEaseElapsed = 0;
			fovEaseElapsed = 0;
			easeFromX = -999;
			easeFromY = -999;
			easeFromFOV = -999;
			easeDuration = -999;
			fovEaseDuration = -999;
		} 
		
		//keep the eased camera inside the bounds of the world
		newFOVX = _sRatio * newFOVY;
		
		// Second clamp, this time against the eased extents of this frame.
		if(-eyeX + newFOVX > _areaMaxX)
		{
			eyeX = -_areaMaxX + newFOVX;
		}
		if(-eyeX - newFOVX < -_areaMaxX)
		{
			eyeX = _areaMaxX - newFOVX;
		}
		if(eyeY + newFOVY > _areaMaxY)
		{
			eyeY = _areaMaxY - newFOVY;
		}
		if(eyeY - newFOVY < -_areaMaxY)
		{
			eyeY = -_areaMaxY + newFOVY;
		}

		if( (touchMode != MyRenderer.TouchMode.none 
				&& touchMode != MyRenderer.TouchMode.secondaryFireWeapon 
					&& touchMode != MyRenderer.TouchMode.pendingWeapon) 
			)
		{
			// Strips the look offset added before easing, trims it against the eased FOV and adds
			// it back, using the same touch-mode test so add and strip stay paired.
			eyeX -= _lookX;
			eyeY -= _lookY;

			if(Math.abs(eyeX + _lookX) + newFOVX > _areaMaxX)
			{
				_lookX = _lookX - Math.signum(_lookX) * Math.abs(Math.abs(eyeX+_lookX) + newFOVX - _areaMaxX);
			}
			
			if(Math.abs(eyeY + _lookY) + newFOVY > _areaMaxY)
			{
				_lookY = _lookY - Math.signum(_lookY) * Math.abs(Math.abs(eyeY+_lookY) + newFOVY - _areaMaxY);
			}

			eyeX += _lookX;
			eyeY += _lookY;
		}

		// Matrices are built from the eye and newFOVY just set, before the prev* fields are
		// updated.
		positionCamera(secs);
				
		prevEyeX = eyeX;
		prevEyeY = eyeY;

		// Compares this frame's eased FOVY with last frame's value.
		if(newFOVY != prevFOVY)
		{
			_fovChanged = true;
		}
		else
		{
			_fovChanged = false;
		}
		
		prevFOVY = newFOVY;
		prevFOVX = newFOVX;
	}
	
	
	/**
	 * In game mode the camera sits at (0, 0, initEyeZ) looking at the origin and the world is
	 * translated by the eye. In intro mode the view comes from the pan or transition state, which
	 * this method also advances by secs.
	 */
	public void positionCamera(double secs)
	{	
		if(_introMode)
    	{
    		//intro is a set time, then transitions into the game view
    		if(_blnTransitionToGame)
    		{
    			// The transition heads for the game frustum's near-plane half-height, an eye at
    			// (0, 0, initEyeZ) and a translation equal to the game eye, so its final frame
    			// matches the game view.
    			introFOVY = MathUtils.easeInOutQuad(_introTransitionElapsed, _introFOVY, ((newFOVY * (perspectiveNear / initEyeZ)) - _introFOVY), _introTransitionLength);

        		introEyeX = MathUtils.easeInOutQuad(_introTransitionElapsed, lastIntroEyeX, -lastIntroEyeX, _introTransitionLength);
        		introEyeY = MathUtils.easeInOutQuad(_introTransitionElapsed, lastIntroEyeY, -lastIntroEyeY, _introTransitionLength);
        		introEyeZ = MathUtils.easeInOutQuad(_introTransitionElapsed, lastIntroEyeZ, initEyeZ - lastIntroEyeZ, _introTransitionLength);
        		
        		introTransX = MathUtils.easeInOutQuad(_introTransitionElapsed, 0, eyeX, _introTransitionLength);
        		introTransY = MathUtils.easeInOutQuad(_introTransitionElapsed, 0, eyeY, _introTransitionLength);
        		
        		// The finish check runs before elapsed advances, so the last transition frame is
        		// built with elapsed past its length.
        		if(_introTransitionElapsed > _introTransitionLength)
        		{
        			//finished
        			_introMode = false;
        			
        			if(_introFinished != null)
        			{
        				_introFinished.sendEmptyMessage(0);
        			}
        		}
    			_introTransitionElapsed += secs;
    		}
    		else
    		{
    			introFOVY = _introFOVY;
    			// Pans x from -areaMaxX + 2 * ratio to areaMaxX - 2 * ratio over introLength; for
    			// example, areaMaxX 30 and ratio 1.5 pan from -27 to 27.
    			introEyeX = MathUtils.easeInOutQuad(_introLengthElapsed, -_areaMaxX + 2 * _sRatio , ((_areaMaxX * 2) - 2 * _sRatio * 2), _introLength);
        		// The eye sits at fixed fractions of areaMaxY, below and above the plane, and
        		// looks at (introEyeX, 0, 0), giving a tilted view.
        		introEyeY = -12 * _areaMaxY / 7f;
        		introEyeZ = 5.5f * _areaMaxY / 7f;
        		introTransX = 0;
        		introTransY = 0;
        		
        		if(_introLengthElapsed > _introLength)
        		{
        			_blnTransitionToGame = true;
        			setZoom(1);
        		}
        		
        		// Stored every frame so the transition starts from wherever the pan stopped.
        		lastIntroEyeX = introEyeX;
        		lastIntroEyeY = introEyeY;
        		lastIntroEyeZ = introEyeZ;
        		

    			_introLengthElapsed += secs;
    		}
        	
           // Projection matrix
           Matrix.frustumM(mProjMatrix, 0, -(_sRatio * introFOVY), _sRatio * introFOVY, -introFOVY, introFOVY, perspectiveNear, perspectiveFar);
 
           // Set the camera position (View matrix)
           Matrix.setLookAtM(arena_VMatrix, 0, introEyeX, introEyeY, introEyeZ, introEyeX, 0, 0, 0, 1.0f, .2f);
        
           Matrix.translateM(arena_VMatrix, 0, introTransX, introTransY, 0);
           
           // Calculate the projection and view transformation
    		Matrix.multiplyMM(arena_VPMatrix, 0, mProjMatrix, 0, arena_VMatrix, 0);
    	}
    	else 
    	{
            // Near-plane half-height is newFOVY * near / initEyeZ, so the visible half-height at
            // the z = 0 plane is newFOVY. Example: newFOVY 8 with near 1 gives about 0.388 at the
            // near plane.
            Matrix.frustumM(mProjMatrix, 0, -(_sRatio * newFOVY * (perspectiveNear/initEyeZ)), (_sRatio * newFOVY * (perspectiveNear/initEyeZ)), -(newFOVY * (perspectiveNear/initEyeZ)), newFOVY * (perspectiveNear/initEyeZ), perspectiveNear, perspectiveFar);
           
           Matrix.setLookAtM(arena_VMatrix, 0, 0, 0, initEyeZ, 0, 0,0, 0, 1.0f, 0.0f);
           
           // Translating by the eye moves the world, so the view centres on world point (-eyeX,
           // -eyeY).
           Matrix.translateM(arena_VMatrix, 0, eyeX, eyeY, 0);
        	
           // Calculate the projection and view transformation
    		Matrix.multiplyMM(arena_VPMatrix, 0, mProjMatrix, 0, arena_VMatrix, 0);
    	}
		
	}
	
	/**
	 * Outside the intro, returns the final eye from the last updateCamera.
	 */
	public float getEyeX()
	{
		if(_introMode)
		{
			return -introEyeX + introTransX;
		}
		else
		{
			return prevEyeX;
		}
	}
	
	public float getEyeY()
	{
		if(_introMode)
		{
			return -introEyeY + introTransY;
		}
		else
		{
			return prevEyeY;
		}
	}
	
	public float getEyeZ()
	{
		if(_introMode)
		{
			return introEyeZ;
		}
		else
		{
			return initEyeZ;
		}
	}
	
	/**
	 * Fills and returns the same Vector3D on every call, so a caller holding it sees later calls'
	 * values.
	 */
	public Vector3D getPosition()
	{
		position.x = getEyeX();
		position.y = getEyeY();
		position.z = getEyeZ();
		return position;
	}
	
	public float getFOVY()
	{
		if(_introMode)
		{
			return introFOVY * 20;
		}
		else
		{
			return prevFOVY;
		}
	}
	
	public float getFOVX()
	{
		if(_introMode)
		{
			return _sRatio * introFOVY;
		}
		else
		{
			return prevFOVX;
		}
	}
	
	/**
	 * Unprojects the screen point at depths 0 and 1 with the last matrices and interpolates along
	 * that ray using the near point's z. Y is negated and shifted by twice prevEyeY.
	 */
	public PointF unproject(float winX, float winY)
	{
		boolean near = GLU.gluUnProject(winX, winY, 0, arena_VMatrix, 0, mProjMatrix, 0, viewport, 0, nearPos, 0) == 1;
		boolean far = GLU.gluUnProject(winX, winY, 1, arena_VMatrix, 0, mProjMatrix, 0, viewport, 0, farPos, 0) == 1;
		
		//gets 3d coordinates given a 2d screen position
		if(near && far)
		{
			nearPos = UtilsGL.convertTo3d(nearPos);
			farPos = UtilsGL.convertTo3d(farPos);
			
			if(touchPoint == null)
				touchPoint = new PointF();
			
			//near pos at z-value
			touchPoint.x =( (farPos[0] - nearPos[0]) / (perspectiveFar - perspectiveNear) ) * nearPos[2] + nearPos[0];
			touchPoint.y = -( (((farPos[1] - nearPos[1]) / (perspectiveFar - perspectiveNear)) * nearPos[2] + nearPos[1]) + prevEyeY * 2);//negative y to factor in the world movement
		}
		
		// If either unprojection fails, returns the point from the last successful call, or null
		// if none has succeeded.
		return touchPoint;
	}
	
	/**
	 * When non-null, ship-following mode in updateCamera tracks this ship instead of the player's.
	 */
	public void setTargetShip(Ship ship)
	{
		_targetShip = ship;
	}
}// end class
