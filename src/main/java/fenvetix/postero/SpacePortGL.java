/*
 * Hosts an OpenGL ES 2 surface that draws a set of player ships through a SpacePortRenderer and
 * turns touch gestures into renderer calls. The first setShips call creates the renderer, and
 * almost every other method forwards to it, so setShips must run before touch input, listener
 * setters or pause and resume reach this view. Scrolls move the renderer's look and clear the
 * selection, and single taps go to the renderer with their screen coordinates.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.AdapterView;

import androidx.core.view.GestureDetectorCompat;

import org.json.JSONArray;

import fenvetix.postero.provider.OptionsDef;

public class SpacePortGL extends GLSurfaceView {
	private Context _context;
	private SpacePortRenderer _renderer;
	private JSONArray _playerShips;
	private Handler _nothingSelected;
	private OptionsDef _optionsDef;
	public SpacePortGL(Context context, OptionsDef optionsDef) {
		super(context);
		_context = context;
		_optionsDef = optionsDef;
		gDetect = new GestureDetectorCompat(_context, gListen);
        // Requests an OpenGL ES 2.0 context; passing true on the next line asks for an EGL config
        // with a depth buffer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(true);

	}

	public void setShips(JSONArray ships) {
		_playerShips = ships;
		if (_renderer == null) {
			// GLSurfaceView accepts setRenderer only once per view, and that call starts its
			// render thread, so later ship lists go through changeShips instead.
			_renderer = new SpacePortRenderer(ships, getContext(), _optionsDef);
	        setRenderer(_renderer);
		} else {
			_renderer.changeShips(ships);
		}
	}

	private GestureDetectorCompat gDetect;
	private GestureDetector.OnGestureListener gListen = new GestureDetector.SimpleOnGestureListener() {
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    	// The horizontal drag distance is doubled before it reaches the renderer, so sideways
	    	// drags count twice as much as vertical ones.
	    	_renderer.scrollLook(distanceX * 2, distanceY);
	    	// Any scroll clears the selection, if a nothing-selected handler was registered.
	    	if (_nothingSelected != null){
	    		_nothingSelected.sendEmptyMessage(0);
	    	}
	    	return true;
	    }
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	        _renderer.singleTap(e.getX(), e.getY());
	        return true;
	    }
	};

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Gestures are ignored until the renderer reports it has loaded, but the event is still
		// consumed because true is returned either way.
		if (_renderer.getHasLoaded()) {
			gDetect.onTouchEvent(e);
		}
	    return true;
	}

	public void scrollLook(float x, float y) {
		_renderer.scrollLook(x, y);
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		_renderer.setOnItemSelectedListener(listener);
	}

	public void setOnNothingSelectedListener(Handler listener) {
		_nothingSelected = listener;
		_renderer.setOnNothingSelectedListener(listener);
	}

	@Override
	public void onPause() {
		super.onPause();
		_renderer.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		_renderer.onResume();
	}

	public void setShipSelected(int index) {
		_renderer.setShipSelected(index);
	}

	public void viewShip(int index) {
		_renderer.viewShip(index);
	}

	public void setEntitiesLoadedHandler(Handler handler) {
		_renderer.setEntitiesLoadedHandler(handler);
	}

	public void setShipDeselected(int index) {
		_renderer.setShipDeselected(index);
	}

	public void setNothingSelected() {
		_renderer.setNothingSelected();
	}
}
