/*
 * A GLSurfaceView that asks for an OpenGL ES 2.0 context and a config with a depth buffer, then
 * attaches a TestRenderer built from the options and passes projectile launch requests on to it.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;

import fenvetix.postero.provider.OptionsDef;

public class TestGL extends GLSurfaceView {

	private Context _context;		
	private OptionsDef _optionsDef;
	private TestRenderer _renderer;
	
	public TestGL(Context context, OptionsDef options){
		super(context);
		_context = context;		 		
		_optionsDef = options;
		
		
		setEGLContextClientVersion(2);		
		setEGLConfigChooser(true);
		_renderer = new TestRenderer(this.getContext(), _optionsDef);
		
		this.setRenderer(_renderer);
	}
	
	public void launchStartupProjectiles(){
		_renderer.launchStartupProjectiles();
	}
	
}
