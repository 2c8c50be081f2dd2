/*
 * Wraps a FleetsViewerRenderer in an OpenGL ES 2.0 surface. setPlayers must come first: it creates
 * the renderer and attaches it on the first call and only forwards new data after that.
 * setShipsLoadedHandler and setStartGame use _renderer directly, so calling them earlier would hit
 * a null renderer.
 */
package fenvetix.postero;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import org.json.JSONArray;

import fenvetix.postero.provider.OptionsDef;

public class FleetsViewerGL extends GLSurfaceView
{
	private FleetsViewerRenderer _renderer;
	private JSONArray _players;
	private Context _context;
	private OptionsDef _optionsDef;

	public FleetsViewerGL(Context context, OptionsDef optionsDef)
	{
		super(context);
		
		_context = context;
		_optionsDef = optionsDef;
		
		// Create an OpenGL ES 2.0 context.
		setEGLContextClientVersion(2);
		// true asks for an EGL config with a depth buffer.
		setEGLConfigChooser(true);
	}

	public void setPlayers(JSONArray players)
	{
		_players = players;
		
		// GLSurfaceView allows setRenderer only once, so later player changes go through
		// changePlayers.
		if(_renderer == null)
		{
			_renderer = new FleetsViewerRenderer(players, getContext(), _optionsDef);
			setRenderer(_renderer);
		}
		else
		{
			_renderer.changePlayers(players);
		}
	}
	
	public void setShipsLoadedHandler(Handler handler)
	{
		_renderer.setShipsLoadedHandler(handler);
	}
	
	public void setStartGame()
	{
		_renderer.setStartGame();
	}
}
