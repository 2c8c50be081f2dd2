package fenvetix.postero.provider;

import fenvetix.postero.drawable.Ship;

public interface IWeapon extends IStateSavable {

	/**Weapons should define:
	 * <pre>
	 *	One or more types of defence 
	 *		* against the effects of which the weapon can remain viable for 
	 *		  the rest of its life-span after being hit 
	 * 		* that strengthens the weapon, or 
	 * 		* that prevents the weapon from cloaking
	 * One or more types of defence 
	 * 		* that disarms the weapon for the remainder of its effective life
	 * 		* by defusing or DEFENCE-ifying 
	 * 		* if it is close to impact
	 */
	
	/**Effect on weapon is implied by relationship between attacker and defender
	 */
	public boolean susceptableTo(DefenceType defenceType);
	
	/**
	 * Gives the straight-line distance from the user ship to the weapon.
	 */
	public float getRange(Ship user);
	//REQUIRED FOR aggressive AI navigation THRU nebula & non-target route planning

	public float defend(float amount);

	public Vector3D getPosition();
	
	public float getLifeRemainingSecs();
	
	public float getLifespanSecs();
	
	public float[] getColor();
	
	public int getOwnerPlayerID();
}
