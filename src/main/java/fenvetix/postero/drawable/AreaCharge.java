/*
 * A torpedo variant that keeps all of Torpedo's behaviour and changes only its serialised
 * constructor record, which uses an "ac:" tag and carries damage, life span and initial damage
 * ahead of the torpedo fields.
 */
package fenvetix.postero.drawable;

import java.util.ArrayList;

import fenvetix.postero.provider.Mine;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;
import fenvetix.postero.provider.WeaponExpiredListener;

public class AreaCharge extends Torpedo {

	public AreaCharge(int id, int ownerShipID, Vector3D position, Vector3D initialVelocity,
			ArrayList<PlanetDef> bodies, ArrayList<PowerUp> powerups, ArrayList<Mine> mines,
			ArrayList<Target> enemies, AsteroidField asteroidField, float damageOnHit, float lifeSpan,
			ProjectileCollisionListener onCollision, WeaponExpiredListener onExpiry, Sprite normalGraphic,
			Sprite explosions) {
		super(id, ownerShipID, position, initialVelocity, bodies, powerups, mines, enemies, asteroidField,
				damageOnHit, lifeSpan, onCollision, onExpiry, normalGraphic, explosions);
	}

	public String getConstructorRecord()
	{
		// String.replace rewrites every "t:" in the inherited record, not only the leading tag, so
		// any "t:" inside a field value changes too.
		return super.getConstructorRecord().replace("t:", "ac:");
	}

	public void appendConstructorRecord(StringBuilder recordBuilder)
	{
		recordBuilder.append("ac:");
		recordBuilder.append(_damage);
		recordBuilder.append("~");
		recordBuilder.append(_lifeSpan);
		recordBuilder.append("~");
		recordBuilder.append(_initDamage);
		recordBuilder.append("~");
		// The torpedo fields follow the three tilde-separated values, so a reader must consume
		// damage, life span and initial damage first.
		super.appendConstructorRecord(recordBuilder);
	}
}
