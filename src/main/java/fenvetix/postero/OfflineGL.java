/*
 * Builds an OpenGL ES 2.0 view with a depth-buffered config and attaches an OfflineRenderer made
 * from the context and options in the constructor, so drawing starts once the surface exists.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;

import fenvetix.postero.provider.OptionsDef;

public class OfflineGL extends GLSurfaceView {

	private Context _context;
	private OptionsDef _optionsDef;
	
	private OfflineRenderer _renderer;

	public OfflineGL(Context context, OptionsDef optionsDef) {
		super(context);

		_context = context;
		_optionsDef = optionsDef;
		
        //Create an OpenGL ES 2.0 context
        setEGLContextClientVersion(2);
		
        //Request a config with a depth buffer
        setEGLConfigChooser(true);

        _renderer = new OfflineRenderer(getContext(), _optionsDef);
        this.setRenderer(_renderer);
	}
	
	
	
}
