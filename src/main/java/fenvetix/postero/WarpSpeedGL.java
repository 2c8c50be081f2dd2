/*
 * Hosts an OpenGL ES 2.0 surface drawn by a WarpSpeedRenderer built from the given OptionsDef.
 * onPause and onResume pause the GL thread and the renderer together, while pause() and resume()
 * only toggle the renderer.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;

import fenvetix.postero.provider.OptionsDef;

public class WarpSpeedGL extends GLSurfaceView {
	
	private OptionsDef _optionsDef;
	private Context _context;
	private WarpSpeedRenderer _renderer;
	
	public WarpSpeedGL(Context context, OptionsDef defs) {
		super(context);
		_context = context;
		_optionsDef=defs;
        setEGLContextClientVersion(2);
        setEGLConfigChooser(true);

        // setRenderer may be called only once per GLSurfaceView.
        if (this._renderer == null) {
        	this._renderer = new WarpSpeedRenderer(this.getContext(), _optionsDef);
        	setRenderer(_renderer);
        }
	}
	
	public void pause() { 
    	_renderer.pause();
    }
    public void resume() {
    	_renderer.resume();
    }
    @Override
    public void onPause() {
    	super.onPause();
    	_renderer.pause();
    }
    @Override
    public void onResume() {
    	super.onResume();
    	_renderer.resume();
    }

}
