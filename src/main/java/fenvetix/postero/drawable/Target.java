/*
 * Models a round target at a fixed position that can be hit once and is then neither collided with
 * nor drawn. It is built either from a TargetDef with a new id or from saved JSON. Its id,
 * position and radius round-trip through getStateJSON and restoreStateJSON, but the destroyed flag
 * is not saved, so a restored target starts intact. checkCollision marks the target destroyed on
 * the first segment that reaches within its radius. Until then, draw renders the shared ModelLit4
 * placed at the target and scaled to its diameter.
 */
package fenvetix.postero.drawable;

import android.opengl.Matrix;

import org.json.JSONException;
import org.json.JSONObject;

import fenvetix.postero.provider.CollisionResult;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.IStateSavable;
import fenvetix.postero.provider.MathUtils;
import fenvetix.postero.provider.Provider;
import fenvetix.postero.provider.TargetDef;
import fenvetix.postero.provider.Vector3D;

public class Target implements IStateSavable {

	private int _id;

    private boolean _destroyed = false;
    
    private final float[] mMVPMatrix = new float[16];
    private ModelLit4 _model;
    private float[] MVMatrix = new float[16];
    
	private Vector3D _position;
	public Vector3D getPosition() {return _position;}
	
	private float _radius;

    private float[] mTranslationMatrix = new float[16];
    
    
    /**
     * Fields are filled from JSON; the model to draw with is given, as it is not saved.
     */
    public Target(JSONObject data, ModelLit4 model) {
        this.restoreStateJSON(data);
        _model = model;
    }
    
    public Target(TargetDef def, ModelLit4 model) {
    	_id = Provider.getNewID();
    	
        _position = def.position.clone();
		_radius = def.radius;
		
        _model = model;
    }

    
    @Override
	public JSONObject getStateJSON() {
        // what do we need to save, to restore a game?
        JSONObject result = new JSONObject();
        
        try {
            result.put("id", _id);
            
            result.put("x", _position.x);
            result.put("y", _position.y);
            result.put("z", _position.z);
            
            result.put("radius", _radius);
  
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    @Override
	public void restoreStateJSON(JSONObject data) {
        // A new vector is made on each restore. If a key is missing, the JSONException is only
        // printed, so fields read before it keep their new values and the rest keep whatever they
        // held.
        _position = new Vector3D();
        
        try {
        	_id = data.getInt("id");
        	
        	_position.x = (float) data.getDouble("x");
        	_position.y = (float) data.getDouble("y");
        	_position.z = (float) data.getDouble("z");
        	
        	_radius = (float) data.getDouble("radius");
        	
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
	public int getID() {
		return _id;
	}

    public CollisionResult checkCollision(Vector3D origin, Vector3D destination, Float extraRadius) {
		CollisionResult result = new CollisionResult();
		// A destroyed target returns a fresh result without testing anything.
		if (_destroyed) {
			return result;
		}
		
		result.collisionPosition = null;  
		result.outerRadius = false;
		// The test radius is the target's own plus any extra: radius 1.5 with extra 0.5 tests
		// against 2.0, and a null extra means the radius alone.
		float collisionRadius = _radius;
		if (null != extraRadius) {
			collisionRadius += extraRadius;
		}
		
		result.collisionPosition = MathUtils.collideLineCircle(origin, 
													   destination, 
													   _position, collisionRadius);
		
		// A hit destroys the target, so every later call returns early.
		if (null != result.collisionPosition) {
			// Collision
			_destroyed = true;
		}
		return result;
	}

	public void draw(float[] mVPMatrix, float[] mVMatrix, Game game, int currentPlayer) {
		if (!_destroyed) {
        
            Matrix.setIdentityM(mTranslationMatrix, 0);
            // Only x and y are used here; the model is placed at z 0.
            Matrix.translateM(mTranslationMatrix, 0, _position.x, _position.y, 0.0f);
            // Scaling is applied about the model's own origin before the translation; radius 1.5
            // gives a scale of 3 on each axis.
            Matrix.scaleM(mTranslationMatrix, 0, _radius * 2, _radius * 2, _radius * 2);
        	
            // Both the MVP and the MV matrices include this model matrix, and the model also
            // receives the model matrix alone.
            Matrix.multiplyMM(mMVPMatrix, 0, mVPMatrix, 0, mTranslationMatrix, 0);
            Matrix.multiplyMM(MVMatrix, 0, mVMatrix, 0, mTranslationMatrix, 0);
            
        	// startDraw, draw and endDraw are called in that order for each target drawn.
        	_model.startDraw(game.theLighting);
        	
        	_model.draw(mMVPMatrix, MVMatrix, mTranslationMatrix);
        	
        	_model.endDraw();
     	}
	}

}
