/*
 * Hosts the game's OpenGL ES 2.0 view and routes touches and game commands to a MyRenderer.
 * setLevel creates the renderer and loadStuff loads it, then attaches it with setRenderer, which
 * GLSurfaceView accepts once; every other method dereferences _renderer, so setLevel must come
 * first. Touches are consumed but ignored until setIntroFinished. After that, look or fine-tune
 * mode sends them through the gesture and scale detectors for camera scroll, zoom and taps, and
 * otherwise raw down, move and up events reach the renderer. Some calls are queued onto the GL
 * thread with queueEvent, and others call the renderer directly on the caller's thread.
 */
package fenvetix.postero;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.core.view.GestureDetectorCompat;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import fenvetix.postero.provider.Augment;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.GamePlayer;
import fenvetix.postero.provider.Inventory;
import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.ShipDef;
import fenvetix.postero.provider.ShipStats;
import fenvetix.postero.provider.WeaponType;

public class MyGLSurfaceView extends GLSurfaceView {
	
	private boolean _introFinished;
	private GestureDetectorCompat gDetect;
	private ScaleGestureDetector sgDetect;
	private MyRenderer _renderer;

	public MyGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_context = context;

		// gListen and sgListen are field initializers, so they are set after super and before this
		// body runs, even though they are declared further down.
		gDetect = new GestureDetectorCompat(_context, gListen);
		sgDetect = new ScaleGestureDetector(_context, sgListen);
        //Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
		
        //Enable translucency
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);

	}
	
	public void setIntroFinished()
	{
		this._introFinished = true;
	}
	
	public void setLevel(Level level, JSONObject playerState, int gameID, JSONArray players, JSONArray gameUpdates)
	{
		// The null second argument is passed to MyRenderer as given; the renderer is only created
		// here and is not attached until loadStuff.
		_renderer = new MyRenderer(level, null, getContext(), playerState, gameID, players, gameUpdates);
	}
	
	public void loadStuff()
    {
    	_renderer.loadStuff();
    	// Attaching the renderer starts the GL thread, so loading happens first, on the caller's
    	// thread.
    	this.setRenderer(_renderer);
    }
	
	public int getGameID()
	{
		return _renderer.getGameID();
	}
	
	public void setGameEventListener(GameEventListener obj)
	{
		_renderer.setGameEventListener(obj);
	}
	
	public JSONObject getState()
	{
		return _renderer.getStateJSON();
	}
	
	public void restoreState(JSONObject state)
	{
		_renderer.restoreState(state);
	}
	
	public String getPartialReplayData(){ return _renderer.getLastRecording(); }
	public void restorePartialReplayData(String data){ _renderer.restorePartialReplay(data); }
	
	public void pauseGame(){ _renderer.pauseGame(); }
	public void resumeGame(){ _renderer.resumeGame(); }
	
	public int getRecordingLength(){ return _renderer.getRecordingSize(); }
	public String getLastRecording(){ return _renderer.getLastRecording(); }
	public void enableReplay(String data, JSONObject playerState){ _renderer.enableReplay(data, playerState); }
	
	public Inventory getInventory(){ return _renderer.getInventory(); }
	public ShipDef getActiveShipDef(){ return _renderer.getActiveShipDef(); }
	
	public GamePlayer getActivePlayer(){ return _renderer.getActivePlayer(); }

	public GamePlayer getThisPlayer(){ return _renderer.getThisPlayer(); }

	public boolean didThisPlayerDieDuringReplay(){ return _renderer.didThisPlayerDieDuringReplay();}
	
	public float getActiveDefencePower(){ return _renderer.getActiveDefencePower(); }

	/**
	 * Either flag sends touches through the gesture detectors instead of the raw touch path in
	 * onTouchEvent.
	 */
	private boolean _blnLook = false;
	private boolean _fineTune = false;
	
	private GestureDetector.OnGestureListener gListen = new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			// GestureDetector gives the distance as the previous position minus the current one,
			// and it is passed on unchanged on the UI thread.
			_renderer.scrollCamera(distanceX, distanceY);
			
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {

			// Called on every finger down in look mode, before any scroll or tap is recognised.
			_renderer.lookModeTouchStarted();
			return super.onDown(e);
		}

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {

            // The tap coordinates are copied from e on the UI thread, because the MotionEvent
            // may be recycled before the GL thread runs.
            final float tapX = e.getX();
            final float tapY = e.getY();
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    _renderer.singleTap(tapX, tapY);
                }

            });

            return true;
        }
	};
	
	private ScaleGestureDetector.OnScaleGestureListener sgListen = new ScaleGestureDetector.SimpleOnScaleGestureListener()
	{

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			// The pinch factor scales the current zoom, and the value the renderer returns is
			// stored. For example, _zoom 1.0 with factor 1.2 asks for 1.2; if the renderer returns
			// a different value, the next pinch starts from that one.
			_zoom = setZoom(_zoom * detector.getScaleFactor());
			return true;
		}		
	};
	
	float _zoom = 1f;
	private Context _context;
	
	@Override
    public boolean onTouchEvent(final MotionEvent event) {

			if (_introFinished)
			{
				if (_blnLook || _fineTune)
				{
					gDetect.onTouchEvent(event);
					sgDetect.onTouchEvent(event);
				}
				else
				{
	                if (event.getAction() == MotionEvent.ACTION_DOWN)
	                {
	                	// startTouch runs directly on the UI thread, while stopTouch and
	                	// singleTouch are queued to the GL thread.
	                	_renderer.startTouch(event.getX(), event.getY());
	                }
	
	                if (event.getAction() == MotionEvent.ACTION_UP)
	                {
	                    queueEvent(new Runnable() {
	                        @Override
	                        public void run() {
	                        	_renderer.stopTouch();
	                        }

	                    });	
	                	// The up event returns here, so its position never reaches singleTouch;
	                	// every other action, down included, falls through and queues one.
	                	return true;
	                }
	                	
	            	final float touchX = event.getX();
	            	final float touchY = event.getY();
	            	queueEvent(new Runnable() {
	                    @Override
	                    public void run() {
	                    	_renderer.singleTouch(touchX, touchY);
	                    }
	                });
	            	
	            	try {
						// Blocks the UI thread for about 16 ms after each queued touch, which
						// limits how fast move events are handed to the GL thread.
						Thread.sleep(16);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		
		return true;
	}
	
	public void moveCamera(float x, float y)
	{
		// Only x is negated before it is passed on; y keeps its sign.
		_renderer.moveCamera(-x, y);
	}
	
	public void setLook(final boolean blnLook)
	{
		// The flag is set at once on the UI thread for touch routing, while the renderer's copy
		// changes later on the GL thread.
		_blnLook = blnLook;
		queueEvent(new Runnable() {
            @Override
            public void run() {
            	_renderer.setLook(blnLook);
            }
        });
	}
	
	public void resetLook(){ _renderer.resetLook(); }
	
	/**
	 * Fine-tune only changes touch routing here; the renderer is not told.
	 */
	public void setFineTune(boolean blnFineTune){ _fineTune = blnFineTune; }

	public void fire()
	{
		queueEvent(new Runnable() {
            @Override
            public void run() {
                _renderer.fire();
            }
        });	    	
	}

	public float setZoom(float zoom){

		return _renderer.setZoom(zoom);
	}
	
	public void skip()
	{
		// Skipping a turn ends it through the renderer's endTurn.
		_renderer.endTurn();
	}
	
	public void startTurn()
	{
		_renderer.startTurn();
	}
	
	public void startThrust()
	{
		_renderer.startThrust();
	}
	
	public void restartAim() { _renderer.restartAim(); }
	public void startBotAim() { _renderer.startBotAim(); }
	
	public void changeWeapon(WeaponType weaponType)
	{
		_renderer.changeWeapon(weaponType);
	}
	
	public float getRemainingTime()
	{
		return _renderer.getRemainingTime();
	}
	
	public void setReadoutUpdateHandler(Handler h)
	{
		_renderer.setReadoutUpdateHandler(h);
	}
	
	public void setFPSHandler(Handler h)
	{
		_renderer.setFPSHandler(h);	
	}
	
	public void increaseShotAngle(float amount)
	{
		_renderer.increaseShotAngle(amount);
	}
	
	public void decreaseShotAngle(float amount)
	{
		_renderer.decreaseShotAngle(amount);
	}

	public void increaseShotPower(float amount) { _renderer.increaseShotPower(amount); }
	public void decreaseShotPower(float amount) { _renderer.decreaseShotPower(amount); }
	public void increaseShotSpread(float amount) { _renderer.increaseShotSpread(amount); }
	public void decreaseShotSpread(float amount) { _renderer.decreaseShotSpread(amount); }
	
	public void skipReplay()
	{
		_renderer.skipReplay();
	}
	
	public void skipIntro()
	{
		_renderer.skipIntro();
	}
	
	public void viewNextShip(){ _renderer.viewNextShip(); }
	public void viewPrevShip(){ _renderer.viewPrevShip(); }
	public void resetShip() { _renderer.resetShip(); }
	public int getNumShipsActivePlayer() { return _renderer.getNumShips(); }
	public void confirmTargetSet() { _renderer.confirmTargetSet(); }
	
	public ArrayList<GamePlayer> getPlayers(){ return _renderer.getPlayers(); }
	public int getActivePlayerID(){ return _renderer.getActivePlayerID(); }
	public int getActivePlayerShipID(){ return _renderer.getActivePlayerShipID(); }
	public float getActiveFuelRatio(){ return _renderer.getActiveFuelRatio(); }
	
	public boolean getAdvancedSensor() { return _renderer.getAdvancedSensor(); }
	
	public ArrayList<WeaponType> getActiveSpecials(){ return _renderer.getActiveSpecials(); }
	public MyRenderer.TouchMode getTouchMode() { return _renderer.getTouchMode(); }
	
	public boolean getShipInMoveTarget(){ return _renderer.getShipInMoveTarget(); }
	public boolean getShipInAllMoveTargets(){ return _renderer.getShipInAllMoveTargets(); }
	
	public ArrayList<ShipStats> getShipStats(int playerID){ return _renderer.getShipStats(playerID); }
	public int getGameXP(int playerID){ return _renderer.getGameXP(playerID); }
	public int getPickedUpCredits(int playerID){ return _renderer.getPickedUpCredits(playerID); }
	public int getTurnXP(){ return _renderer.getTurnXP(); }

	public void abortWeapon(){ _renderer.abortWeapon(); }
	
	public void resetTargetShip(){ _renderer.resetTargetShip(); }
	public void targetNextShip(){ _renderer.targetNextShip(); }
	public void targetPrevShip(){ _renderer.targetPrevShip(); }

	public ArrayList<Augment.AugmentType> getActiveAugments(){ return _renderer.getActiveAugments();}
	
	public WeaponType lastActivatedSpecial(){ return _renderer.lastActivatedSpecial(); }
	public Augment.AugmentType lastActivatedAugment(){ return _renderer.lastActivatedAugment(); }

	public void surrender(){ _renderer.surrender(); }
	public void LogGameConsole(String s){ _renderer.LogGameConsole(s); }

	public void stopAllSounds(){ _renderer.stopAllSounds(); }
}
