package fenvetix.postero.drawable;

import android.content.Context;
import android.opengl.Matrix;

import java.util.ArrayList;

import fenvetix.postero.R;
import fenvetix.postero.provider.ILightSource;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.ModelLoader;
import fenvetix.postero.provider.PositionedStaticModelLit4;
import fenvetix.postero.provider.Vector3D;

/**
 * Bot that moves along x to a ship's column, crosses in y to dock, repairs under a pulsing blue
 * point light, then goes back along y to 0. Home is x -2.
 */
public class RepairBot implements ILightSource{

	/**
	 * Each leg eases from _oldPosition across _animPeriod, measured by _transitionElapsed.
	 */
	private enum Status{travellingPort,travellingToDock,travellingFromDock,repairing};
	
	private Status _status = Status.travellingPort;
	
	private Vector3D _lightPosition = new Vector3D();
	
	private float[] _lightColor = {0f,0f,1f,0f};
	
	private Lighting _theLighting;
	private Effects _effects;
	
	private float _animPeriod;
	private float _transitionElapsed;
	
	private Vector3D _targetPos;
	
	private float _maxAngleChange = 0.1f;
	
	private int _currentShipID;
	
	private boolean blnAbortTravel = false;
	private boolean _returnHome = false;
	
	private Vector3D _arcFrom;
	private Vector3D _arcTo;

	private ModelLit4 _model;
	
	private final float[] mMVPMatrix = new float[16];
	private float[] MVMatrix = new float[16];
	private float[] mTranslationMatrix = new float[16];
	
	private Vector3D _position = new Vector3D(-2f,0f,0.08f);
	private Vector3D _oldPosition = new Vector3D(-2f,0f,0.08f);
	private float _rotAngle = 0f;//radians
	
	private boolean _blnDoneRepairing;
	
	public RepairBot(int modelID, Integer hShaderNormals, Integer hShaderSpecNoRefl, Integer hShaderSpecRefl, Effects theEffects, Lighting theLights, Context theContext)
	{
		_theLighting = theLights;
		_effects = theEffects;
		
		_blnDoneRepairing = false;
		
		ModelLoader modelLoader = new ModelLoader(theContext,R.raw.port_repair_bot);
					
		_model = new ModelLit4(modelLoader.getVerts(),modelLoader.getNormals(),null,modelLoader.getUVs(),null,modelID,null,hShaderNormals,hShaderSpecNoRefl,hShaderSpecRefl,new float[]{1f,1f,1f,1f},0.5f,true);
					
		_model.setShininess(0.4f);
		
		_arcFrom = new Vector3D();
		_arcTo = new Vector3D();
	}
	
	//Below two methods for light source
	@Override
	public Vector3D getLightPosition()
	{
		// Light sits 0.05 behind the bot on x.
		_lightPosition.change(_position.x - 0.05f, _position.y, _position.z);
		
		return _lightPosition;
	}


	@Override
	public float getLightAttenuation() {
		// Random value in [1, 11) each query, making the repair light flicker.
		return (float) (Math.random()*10)+1f;
	}
	
	/**
	 * When the ship being repaired is removed, the light is dropped and retargeting is forced.
	 * While docking, the approach is flagged to abort once the current leg ends.
	 */
	public void setShipRemoved(int id)
	{
		if ( id == _currentShipID )
		{
			_currentShipID = 0;
			if ( _status == Status.repairing )
			{
				_theLighting.removeLight(this);
				_blnDoneRepairing = true;
			}
			
			if ( _status == Status.travellingToDock )
				blnAbortTravel = true;		
		}
	}
	
	public void update(float delta, ArrayList<PositionedStaticModelLit4> theShips,ArrayList<Integer> idsShips, ArrayList<Integer> dockedShipIDs)
	{				
		
		// Runs on the first update, when no target exists, and after each finished repair.
		if ( _targetPos == null ||  _blnDoneRepairing )
		{//Time to pick a new target.
			_returnHome = false;
			boolean blnNoTarget = (_targetPos == null);
			int idCurrentShip = _currentShipID;//Save temporarily
			// Only ships that are not docked can be picked.
			int undockedShips = 0;
			for ( int i = 0; i < theShips.size(); i++ )
				if ( !dockedShipIDs.contains(idsShips.get(i)) ) undockedShips++;
			//Get list of possible ships.
			{
				//Pick a target randomly
				int idShipToDock = (int) (Math.random() * undockedShips);
				int shipsSeen = 0;
				for ( int i = 0; i < theShips.size(); i++ )
				{
					if ( !dockedShipIDs.contains(idsShips.get(i)) ) //Skip ships listed as docked.
					{
						if ( shipsSeen  ==  idShipToDock )
						{
							_currentShipID = idsShips.get(i);
							
							// Stops 0.3 along x from the ship, keeping the bot's own height.
							_targetPos = new Vector3D(theShips.get(i).getPosition().x+0.3f,theShips.get(i).getPosition().y,_position.z);							
						}
						shipsSeen++;
					}
				}			
			}
			
			if ( _targetPos == null )
			{
				//There are no valid ships to try to repair, go home.
				_targetPos = new Vector3D(-2f,0f,_position.z);
			}
			
			// On later picks this sends the bot home when there are no undocked ships, or with 75%
			// chance when the same ship was picked again.
			if ( blnNoTarget == false && (undockedShips == 0 || ((idCurrentShip != 0 && (idCurrentShip == _currentShipID) && (Math.random() > 0.25))) ))
			{
				//Go home if there were no possible ships to find, or if this id is ship we last tried to repair and random chance is satisfied.
				_status = Status.travellingFromDock;
				
				_animPeriod = 1f;
				
				_returnHome = true;
				
				_targetPos.change(-2f,0f,_position.z);
				_blnDoneRepairing = false;
			}
			else
			{
				if ( blnNoTarget )
				{//Looking for ship
					_status = Status.travellingPort;
					// Travel time grows with distance: 0.7 per unit, so moving from -2 to 1 takes
					// 2.1.
					_animPeriod = Math.abs(_targetPos.x - _position.x)*0.7f;				
				}
				else if ( _returnHome == false)
				{//Returning to port.
					_status = Status.travellingFromDock;
					
					_animPeriod = 1f;					
				}
				_blnDoneRepairing = false;				
			}			

			//Reset transition for the next leg
			_transitionElapsed = 0f;
			_oldPosition.change(_position.x,_position.y,_position.z);
			
			
		}
		
		if ( _status == Status.travellingPort )
		{
			
			if ( _transitionElapsed < _animPeriod )
			{
				double newX = MathUtils.easeInOutQuad(_transitionElapsed, _oldPosition.x, _targetPos.x-_oldPosition.x, _animPeriod);
				
				_position.x = (float)newX;
							
			}
			else
			{
				if ( blnAbortTravel || _returnHome )
				{
					blnAbortTravel = false;
					_blnDoneRepairing = true;
					// A null target makes the next update run the fresh-target path.
					_targetPos = null;//Will fool next update into having to select a new ship.
				}
				else
				{
					_animPeriod = 1f;
					//Finished moving port, time to move to ship
					
					_position.x = _targetPos.x;
					_status = Status.travellingToDock;
					
					_transitionElapsed = 0f;
					_oldPosition.change(_position.x,_position.y,_position.z);
				}
			}
		}
		
		if ( _status == Status.travellingToDock )
		{
			if ( _transitionElapsed < _animPeriod )
			{						
				double newX = MathUtils.easeInOutQuad(_transitionElapsed, _oldPosition.y, _targetPos.y-_oldPosition.y, _animPeriod);
				
				_position.y = (float)newX;
				
			}
			else
			{
				if ( blnAbortTravel )
				{
					//Ship has been removed, go back to port.
					blnAbortTravel = false;
					_blnDoneRepairing = true;
				}
				else
				{
					_animPeriod = 1f;
					//Arrived at ship, start repairing
					
					_position.y = _targetPos.y;					
					_status = Status.repairing;
					
					_transitionElapsed = 0f;
					_oldPosition.change(_position.x,_position.y,_position.z);
					
					// Registered only while repairing; each path out of repairing removes it.
					_theLighting.addPointLight(this,_position, _lightColor, _lightColor, _lightColor, 2f);
					
					//Make the beam effect
					_arcFrom = _position.clone();
					_arcFrom.x -= 0.06f;
					_arcFrom.z += 0.015f;
					
					_arcTo = _position.clone();
					_arcTo.x -= 0.25f;
				
					
					// Beam runs from just ahead of the bot to 0.25 back on x and lasts the whole
					// repair period.
					_effects.startBeamEffect(_arcFrom, _arcTo, 10, 0.03f, _animPeriod, new float[]{0.7f,0.7f,1f}, false, true);
				}
			}
			
		}
		
		if ( _status == Status.travellingFromDock )
		{
			if ( _transitionElapsed < _animPeriod )
			{						
				double newX = MathUtils.easeInOutQuad(_transitionElapsed, _oldPosition.y, 0f-_oldPosition.y, _animPeriod);
				
				_position.y = (float)newX;
				
			}
			else
			{
				if ( blnAbortTravel )
				{
					//Ship has been removed, target a new ship.
					blnAbortTravel = false;
					_targetPos = null;
				}
				else
				{
					_animPeriod = Math.abs(_targetPos.x - _position.x)*0.7f;
					
					_position.y = 0f;
					_status = Status.travellingPort;
					
					_transitionElapsed = 0f;
					_oldPosition.change(_position.x,_position.y,_position.z);
				}
			}
			
		}
		
		if ( _status == Status.repairing && _transitionElapsed >= _animPeriod )
		{
			_theLighting.removeLight(this);
			_blnDoneRepairing = true;
		}		
		
		if ( _status == Status.repairing )
		{
			_rotAngle = (float) Math.PI;
		}
		else
		{
			//Face the ship while docking, otherwise the direction of travel
			float targetAngle = (float) Math.PI;
			if ( _status != Status.travellingToDock )
				targetAngle = (float)Math.atan2(_position.y-_oldPosition.y, _position.x-_oldPosition.x);
			//Turn towards the target angle, limited per update
			if ( Math.abs(targetAngle - _rotAngle) > _maxAngleChange )
			{
				_rotAngle += _maxAngleChange*Math.signum(targetAngle - _rotAngle);

			}
			else
			{
				_rotAngle = targetAngle;
			}		
		
		}
		
		
		// Increments after the leg checks, so a new leg's first frame is evaluated at elapsed 0.
		_transitionElapsed += delta;
		
	}
	
	public void draw(float[] projMatrix, float[] viewMatrix)
	{
		
		Matrix.setIdentityM(mTranslationMatrix, 0);
		Matrix.translateM(mTranslationMatrix, 0,_position.x, _position.y, _position.z);
		Matrix.rotateM(mTranslationMatrix, 0, (float)Math.toDegrees(_rotAngle), 0f, 0f, 1f);
		
    	// Combine the model matrix with the projection and camera view
	    Matrix.multiplyMM(mMVPMatrix,0, projMatrix, 0, mTranslationMatrix, 0);
	    
		// Calculate the model-view transformation
	    Matrix.multiplyMM(MVMatrix, 0, viewMatrix, 0, mTranslationMatrix, 0);

	    
		_model.startDraw(_theLighting);
				
		_model.draw(mMVPMatrix, MVMatrix,mTranslationMatrix);
		
		_model.endDraw();
	}
}
