/*
 * A sprite using a box image that records whether any moving ship lies inside its width-by-height
 * rectangle centred on its position, and tints itself blue when one does and red otherwise.
 * updateContainsShip sets the state that draw reads, so calling it before draw lets the colour
 * reflect the current ships.
 */
package fenvetix.postero.drawable;

import android.content.Context;

import java.util.ArrayList;

import fenvetix.postero.R;
import fenvetix.postero.provider.MoveTargetDef;
import fenvetix.postero.provider.OptionsDef;

public class MoveTarget extends Sprite {
	private float _width, _height;
	private boolean _onPlanet, _isGate;
	private boolean _containsShip;
	
	public MoveTarget(Context context, MoveTargetDef moveTargetDef, OptionsDef optionsDef) {
		super(context, moveTargetDef.position.clone(), null, moveTargetDef.width, moveTargetDef.height, 1.0f, R.drawable.ui_onscreen_box, optionsDef);
		
		_width = moveTargetDef.width;
		_height = moveTargetDef.height;
    	_onPlanet = moveTargetDef.onPlanet;
    	_isGate = moveTargetDef.isGate;
	}
	
	public boolean isOnPlanet() {
		return _onPlanet;
	}
	
	public boolean updateContainsShip(ArrayList<Ship> movingShips, boolean forceContains) {
		boolean blnShipContained = false;
		
		// On-planet targets are only tested when forceContains is set; otherwise the scan is
		// skipped and no ship is found.
		if (forceContains || !_onPlanet) {
			for (Ship ship : movingShips) {
				if (!blnShipContained) {
					if (!forceContains && _onPlanet) { continue; }
	
					// Bounds are strict, so with x at 10 and width 4 only ships with 8 < x < 12
					// count; a ship exactly on an edge does not.
					if ((_position.x - (_width/2)) < ship.getPosition().x 
							&& (_position.x + (_width/2)) > ship.getPosition().x
							&& (_position.y - (_height/2)) < ship.getPosition().y 
							&& (_position.y + (_height/2)) > ship.getPosition().y) {
						blnShipContained = true;
					}
				}
			}
		}
		
		// a gate keeps its contained state until a ship is found again
		if (!_isGate || blnShipContained) {
			_containsShip = blnShipContained;
		}
		
		return _containsShip;
	}

	@Override
	public void draw(float[] mvpMatrix) {
		if (_containsShip) {
			// Only red, green and blue are overwritten; alpha keeps its existing value.
			this.color[0] = 0.2f;
			this.color[1] = 0.2f;
			this.color[2] = 1.0f;
		}
		else {
			this.color[0] = 1.0f;
			this.color[1] = 0.2f;
			this.color[2] = 0.2f;
		}		
		
		super.draw(mvpMatrix);
	}
}
