package fenvetix.postero;

import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import javax.microedition.khronos.opengles.GL10;
import fenvetix.postero.drawable.BlackHole;
import fenvetix.postero.drawable.Grid;
import fenvetix.postero.drawable.MoveTarget;
import fenvetix.postero.drawable.PlanetPerPixel;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.drawable.Rings;
import fenvetix.postero.drawable.Ship;
import fenvetix.postero.drawable.Sprite;
import fenvetix.postero.drawable.SpriteField;
import fenvetix.postero.drawable.TouchUI;
import fenvetix.postero.drawable.Wreck;
import fenvetix.postero.provider.Camera2;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.ISphere;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.WeaponType;

public class MyRenderer implements GLSurfaceView.Renderer {
	private static final float MOVE_INTERVAL = 3.0f;
	
	public enum TouchMode
	{
		none, startTurn, aim,startAim,startThrust, thrust, awaitingResponse,secondaryFireWeapon,setTarget,pendingWeapon,replay,selectShip;
	}
	private static final float SMOOTHING_FACTOR = 0.05f;
	private static final long NANO_TO_MILLI = 1000000;
	private Sprite _blind;
	private Grid _grid;
	private SpriteField _texturedStars;
	private ArrayList<BlackHole> blackHoles;
	private ArrayList<Rings> _rings;
	private PointF touchPoint,lastTouchPoint;
	private float _shotSpread;
	
	float movAverageDeltaTime_ms;
	private float smoothedDeltaRealTime_ms;
	private boolean blnSimPaused;
	private boolean _shipInAMoveTarget,_shipInAllMoveTargets;
	
	private boolean introMode, lookMode;
	private TouchMode touchMode;
	private float moveX,moveY;
	private Level _levelDef;

	ReentrantReadWriteLock weaponsThreadLock;
	ReentrantReadWriteLock shipsThreadLock;
	private ArrayList<Ship> allShips;
	private ArrayList<Ship> otherShips;
	private ArrayList<Projectile> _interesting;
	private ArrayList<Wreck> wrecks;
	private boolean blnSavedShot;
	private boolean blnForceUIRefresh;
	private static long _simulationAge;
	private GameEventListener gameEventListener;
	private float gameTimeSinceReadoutUpdate;
	private float readoutUpdatePeriod;
	private long currTimePick_ms;
	long lastRealTimeMeasurement_ms;
	private int c_fps;
	private double framesTime;
	private int intFrameCount;
	private float realTimeElapsed_ms;
	private Handler fpsHandler;
	private Handler _readoutUpdateHandler;
	private boolean _dirty=false;
	private Game theGame;
	private boolean touchUIUpdatedThisFrame;
	private boolean _shipOB;
	private ISphere.CompareByCameraDistance _planetDistanceCompare;
	private boolean _activeShipOnPlanet;
	private boolean _botMoving;
	private int _screenWidth;
	private int _screenHeight;
	private Handler introFinishedHandler;
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The camera bounds are 10% larger than the level extent.
		theGame.theCamera = new Camera2(width, height, _levelDef.maxX*1.1f, _levelDef.maxY*1.1f,_levelDef.fovMinY,_levelDef.fovMaxY);
		theGame.theCamera.enableIntro(4.0f, MOVE_INTERVAL,this.introFinishedHandler);
		this._planetDistanceCompare = new ISphere.CompareByCameraDistance(this.theGame.theCamera);
		// Each surface change restarts the intro, pauses the simulation, and hides the stars and
		// touch UI until the fade-in.
		pauseGame();
		setLook(false);
		if (_texturedStars!=null)
			_texturedStars.setAlpha(0.0f);
		theGame.touchUI.setAlpha(0.0f);
		_screenWidth = width;
		_screenHeight= height;
		theGame.touchUI.setScreen(width, height);
		 
		
	}
	public void update() {

		 
		
		// The ship lists are rebuilt under the write lock so that readers holding the read lock
		// never see them half cleared.
		this.shipsThreadLock.writeLock().lock();
		try
		{
			otherShips.clear();
			this.allShips.clear();
			int playersCount  = theGame.players.size();
			for (int i = 0; i < playersCount; i++) {
				GamePlayer p = theGame.players.get(i);
				int shipsCount = p.ships.size();
				for (int j= 0; j < shipsCount; j++) {
					Ship ship = p.ships.get(j);
					allShips.add(ship);
					// With no active ship, otherShips stays empty even though allShips is filled.
					if (theGame.activePlayer.activeShip!=null && ship.getID()!=theGame.activePlayer.activeShip.getID())
						otherShips.add(ship);
				}
			}
		}
		finally
		{
			this.shipsThreadLock.writeLock().unlock();
		}
		
		if (getActivePlayer().getIsBot())
			doBotStuff();

		if (!blnSimPaused)
		{
			this.updateInner(smoothedDeltaRealTime_ms / 1000f);
			
			// _simulationAge is kept in nanoseconds: milliseconds times 1,000,000, so a 16.7 ms
			// frame adds about 16,700,000. The double cast keeps the sum from losing precision as
			// the age grows.
			_simulationAge= (long)((double)_simulationAge+(double)smoothedDeltaRealTime_ms*NANO_TO_MILLI);
			gameTimeSinceReadoutUpdate+=smoothedDeltaRealTime_ms/1000f;

			// The readout handler is told at most once per readoutUpdatePeriod seconds of
			// simulated time, which does not advance while paused.
			if (gameTimeSinceReadoutUpdate > this.readoutUpdatePeriod)
			{
				_readoutUpdateHandler.sendEmptyMessage(0);
				gameTimeSinceReadoutUpdate= 0.0f;
			}
			// onShipOB fires only on a change of the out-of-bounds state, not every frame.
			boolean shipOB = shipOB();
			if (shipOB)
			{
				if (!_shipOB)
				{
					gameEventListener.onShipOB(true);
				}
			}
			else
			{
				if (_shipOB)
				{
					gameEventListener.onShipOB(false);
				}
			}
			_shipOB= shipOB; 
		}
		  
		
		_dirty = true;
		
		
		for (int i = 0, l = theGame.tempSpheres.size(); i < l; i++) {
			ISphere temp = theGame.tempSpheres.get(i);
			if (temp instanceof PlanetPerPixel) {
			    PlanetPerPixel pl = (PlanetPerPixel)temp;
			    pl.update(smoothedDeltaRealTime_ms/1000.0f);
			}
		}
		
		for (Ship ship : allShips) {
		    ship.passiveUpdate(smoothedDeltaRealTime_ms/1000.0f,this._levelDef);
		}
		
		
		// The flags start at "in none" and "in all", so an empty or null target list leaves
		// _shipInAllMoveTargets true.
		this._shipInAMoveTarget  =false;
		this._shipInAllMoveTargets = true;
		if(theGame.moveTargets!=null)
		{
			for (MoveTarget mt : this.theGame.moveTargets)
			{
				boolean b =mt.updateContainsShip(allShips,_activeShipOnPlanet); 
				if (b)this._shipInAMoveTarget = true;
				if (!b)this._shipInAllMoveTargets = false;
			}
		}
		
		
		
		if (this._grid!=null && this._grid.getAlpha() > 0) {
			
			if (!introMode) {
				 
				float intensity =  this._grid.getAlpha();
				// The grid and blind fade by 0.5 alpha per 1500 ms of smoothed time, so a full
				// fade from 1 takes 3 seconds. The stars and touch UI fade in by the same amount.
				float newIntensity = intensity - (smoothedDeltaRealTime_ms  * 0.5f / 1500.0f);
				_grid.setAlpha(newIntensity); 
				_blind.setAlpha(newIntensity);
				
				
				
				float stars = 1.0f - newIntensity;
				
				if (stars < 0.0f)
					stars = 0.0f;
				if (_texturedStars!=null)
					_texturedStars.setAlpha(stars);
				
				this.theGame.touchUI.setAlpha(stars);
				// Once the alpha reaches zero the grid is dropped, so the fade block is skipped
				// from then on.
				if (_grid.getAlpha() <= 0) {
					_grid = null;
				}
			}
		}

		if (this.blackHoles != null) {
			for (BlackHole sphericalExplosion : this.blackHoles) {
				sphericalExplosion.update(smoothedDeltaRealTime_ms/1000.0f);
			}
		}
	 
		if (_texturedStars!=null)
			_texturedStars.updateAsFlares(theGame.theCamera,theGame.bodies,this.allShips);
		
		// The float division loses precision on large nanoTime values, so currTimePick_ms is
		// coarse. It is only used for frame-time differences.
		currTimePick_ms = (long)(((float)System.nanoTime()/(float)NANO_TO_MILLI));
		// On the first frame there is no earlier timestamp, so the smoothed value stands in for
		// the elapsed time instead of a huge difference.
		if (lastRealTimeMeasurement_ms > 0)
		{
		  realTimeElapsed_ms = currTimePick_ms -lastRealTimeMeasurement_ms;
		  // Every 60 counted frames the FPS is recomputed from their summed milliseconds, e.g. 60
		  // frames in 1200 ms gives 50. The handler is told only when the whole-number value
		  // changes.
		  if (intFrameCount >=60)
		  {
			  int oldFps = c_fps;
			  c_fps = (int)((double)intFrameCount/((framesTime)/1000.0));
			  intFrameCount= 0;
			  framesTime= 0;
			  if (fpsHandler!=null && c_fps!=oldFps )
			  {
				  fpsHandler.sendEmptyMessage(c_fps);
				  
			  }
		  }
		  else
		  {
			  
			  intFrameCount++;  
			  framesTime+= realTimeElapsed_ms;
		  }
		}
		else
		{
			realTimeElapsed_ms = smoothedDeltaRealTime_ms;
		};
		
		
		// Thirty-frame exponential moving average of measured frame time: each new sample carries
		// a weight of 1/30. With an average of 16 ms and a 30 ms frame, the result is
		// (16*29+30)/30 ≈ 16.47 ms.
		movAverageDeltaTime_ms = ((float)(movAverageDeltaTime_ms*29.0f+realTimeElapsed_ms)/30.0f);
		 
		 
		// Second smoothing stage: the step moves only 5% of the gap toward the moving average, so
		// one long frame barely shifts the simulation step.
		smoothedDeltaRealTime_ms = smoothedDeltaRealTime_ms + (SMOOTHING_FACTOR*(movAverageDeltaTime_ms-smoothedDeltaRealTime_ms));
		 
		// cap the smoothed frame time at two 60 Hz frames
		if (smoothedDeltaRealTime_ms>2.0*(1000.0/60.0))
			smoothedDeltaRealTime_ms=33.333336f;
		 
		lastRealTimeMeasurement_ms = currTimePick_ms;
		
		if (lookMode)
			if (Math.abs(this.moveX) > 0.0f || Math.abs(this.moveY) > 0.0f)
			{
				this.theGame.theCamera.moveLook(moveX,moveY);
				this._dirty= true;
			}
		
		
		
		_interesting.clear();
		for (Wreck w : this.wrecks) {
			_interesting.add(w);
		}
		
		
	
		this.weaponsThreadLock.readLock().lock();
		try
		{
		    // The camera reads activeWeapons while another thread may change them, so the weapons
		    // read lock is held for the call.
		    theGame.theCamera.updateCamera(theGame.activePlayer.activeShip, touchMode, lookMode, this._botMoving,this.theGame.activeWeapons,_interesting,smoothedDeltaRealTime_ms/1000.0f);
		}
		finally
		{
			this.weaponsThreadLock.readLock().unlock();
		}
		
		if (_rings!=null)
		for (Rings r1 : _rings) {
			
			r1.Update(this.theGame.theCamera.getPosition());
		}
		 
		
		
		// In aim mode the live touch point drives the UI. Otherwise the last touch point is used,
		// and a forced refresh is also requested when the field of view changed.
		if (!lookMode && touchMode==TouchMode.aim && this.touchPoint!=null) {
			
			
			this.theGame.touchUI.Update((smoothedDeltaRealTime_ms/1000.0f), theGame, this._levelDef,allShips,this.theGame.powerUps,this.touchPoint,theGame.bodies,theGame.activePlayer.selectedWeaponType,theGame.activeWeapons,
										this.touchMode,lookMode,theGame.theCamera.getFOVY(),this.blnSavedShot,false,_shotSpread>0.1f?_shotSpread:null);
			this.touchUIUpdatedThisFrame = true;
		} else {
			
			this.theGame.touchUI.Update((smoothedDeltaRealTime_ms/1000.0f), theGame,this._levelDef,	allShips,this.theGame.powerUps,this.lastTouchPoint,theGame.bodies,theGame.activePlayer.selectedWeaponType,theGame.activeWeapons,
										this.touchMode,lookMode,theGame.theCamera.getFOVY(),this.blnSavedShot,this.blnForceUIRefresh||theGame.theCamera.getFOVChanged(),_shotSpread>0.1f?_shotSpread:null);		
			
			this.touchUIUpdatedThisFrame = true;
			this.blnForceUIRefresh = false;
			
		}
		
		
		
		if (introMode )
		{
		    _dirty= true;
		}
		
	}

	 
}
