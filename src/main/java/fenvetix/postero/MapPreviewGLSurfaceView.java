/*
 * Provides a GL ES 2.0 surface that creates its renderer on the first setLevel call and hands
 * later levels to that same renderer.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;

import fenvetix.postero.provider.Level;
import fenvetix.postero.provider.Provider;

public class MapPreviewGLSurfaceView extends GLSurfaceView {

	private Context _context;
	private MapPreviewRenderer _renderer;
	
	public MapPreviewGLSurfaceView(Context context)
	{
		super(context);
		_context = context;
		
		setEGLContextClientVersion(2);
	}
	
	public void setLevel(Level levelDef, Float mapWidth, Float mapHeight)
	{
		if(_renderer == null)
		{
			_renderer = new MapPreviewRenderer(levelDef, mapWidth, mapHeight , getContext(), Provider.getOptions(_context));
			// setRenderer may be called only once per GLSurfaceView, so later levels go through
			// changeLevelDef instead.
			setRenderer(_renderer);
		}
		else
			_renderer.changeLevelDef(levelDef, mapWidth, mapHeight);
	}
}
