/*
 * A weapon whose every interface method returns a neutral value: 0 for id, owner, range and
 * lifetimes; null for position, colour and state; false for susceptibility. Restoring state has no
 * effect.
 */
package fenvetix.postero.provider;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import fenvetix.postero.drawable.Ship;

public class MineField implements IWeapon {
	private ProjectileCollisionListener _onCollision;
	private WeaponExpiredListener expiredHandler;
	private ArrayList<PlanetDef> _bodies;
	private Context _context;

	@Override
	public int getID() {
		return 0;
	}

	@Override
	public int getOwnerPlayerID() {
		return 0;
	}

	@Override
	public Vector3D getPosition() {
		return null;
	}

	@Override
	public float getRange(Ship ownerShip) {
		return 0;
	}

	@Override
	public float getLifespanSecs() {
		return 0;
	}

	@Override
	public float getLifeRemainingSecs() {
		return 0;
	}

	@Override
	public void restoreStateJSON(JSONObject json) {
		
	}

	@Override
	public JSONObject getStateJSON() {
		return null;
	}

	@Override
	public float[] getColor() {
		return null;
	}

	/**
	 * Returns 0 whatever damage is passed in.
	 */
	@Override
	public float defend(float damage) {
		return 0;
	}

	@Override
	public boolean susceptableTo(DefenceType type) {
		return false;
	}
}
