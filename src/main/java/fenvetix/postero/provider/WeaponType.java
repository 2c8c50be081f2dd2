/*
 * Plain constants with no fields or methods. Both positions and names are persisted, so new
 * constants belong at the end, and existing ones must be neither reordered nor renamed.
 */
package fenvetix.postero.provider;

/**
 * Every weapon, defence and special item a player can hold or fire. The declaration order is
 * relied on: Inventory.EndsTurn and getDamage switch on ordinal(), and SimulationRecord's wire
 * codes 1 to 9 follow the first nine. Saved games store the constant names.
 */
public enum WeaponType {
	torpedo,
	cluster,
	laser,
	cogBomb,
	canon,
	drone,
	homingTorpedo,
	changeShip,
	advancedSensor,
	cloak,
	starJump,
	jammer,
	shieldDefence,
	gattlingDefence,
	laserDefence,
	healLaser,
	remoteHeal,
	proximityShield,
	remoteShield,
	mineField,
	cloakedMine,
	cloakedMineField,
	fuelBoost,
	hullBoost,
	splashBoost,
	damperHack,
	sensorHack,
	areaCharge
}
