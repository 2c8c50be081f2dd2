package fenvetix.postero;
import android.opengl.GLSurfaceView;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;

import fenvetix.postero.drawable.AreaCharge;
import fenvetix.postero.drawable.ExplosionSprite;
import fenvetix.postero.drawable.PowerUp;
import fenvetix.postero.provider.ClusterBomb;
import fenvetix.postero.provider.ExplosionDef;
import fenvetix.postero.provider.Game;
import fenvetix.postero.provider.GameEventListener;
import fenvetix.postero.provider.HomingTorpedo;
import fenvetix.postero.provider.IProjectileParticleSystem;
import fenvetix.postero.provider.IWeapon;
import fenvetix.postero.provider.ParticleSystemExpiredListener;
import fenvetix.postero.provider.PlanetDef;
import fenvetix.postero.provider.Projectile;
import fenvetix.postero.provider.ProjectileCollisionListener;
import fenvetix.postero.provider.ProjectileSpriteParticleSystem;
import fenvetix.postero.provider.SpreadCannonBall;
import fenvetix.postero.provider.Torpedo;
import fenvetix.postero.provider.Vector3D;

public class MyRenderer implements GLSurfaceView.Renderer {

    private Game theGame;

    private int[] _debrisTextures;

    private HashMap<Integer, Integer> preLoadedTextures;

    private ConcurrentLinkedQueue<IProjectileParticleSystem> addPS;

    private boolean _alreadHitThisTurn;

    private boolean _blnEnableRecording;

    private boolean _blnRecording;

    private ConcurrentLinkedQueue<PowerUp> recordRemovedPowerUpItems;

    private ParticleSystemExpiredListener onSystemExpired;

    private ConcurrentLinkedQueue<ExplosionDef> recordNewExplosionItems;

    private ProjectileCollisionListener projectileCollision;

    private ConcurrentLinkedQueue<ExplosionSprite> addExplosionSprites;

    private JSONArray _multiplayers;

    private float _particleMultiplier, _maxWeaponExplosionSpeed;

    private GameEventListener gameEventListener;


    /**
     * Queues a debris burst and a flash sprite for a projectile impact. When recording is enabled,
     * their definitions are also queued for the recording. A null dir falls back to a unit +x
     * launch with full randomness. A secondary explosion (secExp) keeps dir unscaled and uses low
     * randomness.
     */
    private void showWeaponExplosion(Projectile wp, Vector3D dir, boolean secExp, Vector3D wpvel, PlanetDef pd) {

        Vector3D launchDir = dir;

        float randomSpeed, randomVel;

        Vector3D source = wp.position.clone();

        if (dir == null) {
            launchDir = new Vector3D(1, 0, 0);
            randomSpeed = 1;
            randomVel = 1;
        } else {

            if (secExp) {
                randomSpeed = 0.4f;
                randomVel = 0.1f;
            } else {
                // This normalizes and then scales the caller's vector in place, so the caller's
                // dir is changed too. launchDir refers to the same object, so every later multiply
                // on dir also changes launchDir.
                dir.normalize();

                if (wpvel != null)
                    dir.multiply(wpvel.modulus() * 0.42f);
                else {
                    dir.multiply(wp.velocity.modulus() * 0.42f);
                }

                // This caps the debris launch speed. For example, a modulus of 5 with a cap of 2
                // is scaled by 2/5, so the direction is kept and the length becomes exactly 2.
                if (dir.modulus() > _maxWeaponExplosionSpeed) {
                    dir.multiply(_maxWeaponExplosionSpeed / dir.modulus());
                }

                // multiply scales dir in place, so the launch direction is shrunk as well
                source.add(dir.multiply(0.000001));

                randomSpeed = 0.7f;
                randomVel = 0.5f;
            }
        }

        // Spread cannon balls get no debris bursts, only the flash sprite below.
        if (!(wp instanceof SpreadCannonBall)) {

            float color[];
            // A planet hit takes the planet's RGB with alpha forced to 1. Otherwise the weapon's
            // own RGBA is used, and the cast requires the projectile to implement IWeapon.
            if ( pd != null && !secExp) {
                color = new float[]{pd.getColor()[0], pd.getColor()[1], pd.getColor()[2], 1};
            }
            else    color = new float[]{ ((IWeapon) wp).getColor()[0], ((IWeapon) wp).getColor()[1], ((IWeapon) wp).getColor()[2], ((IWeapon) wp).getColor()[3]};

            ExplosionDef part = new ExplosionDef();

            part.creationPeriod = 0;
            part.explosionColor = color;
            part.numParticles = 5;
            if (pd != null) {
                part.particleWidth = 0.1f;
            }
            else {
                part.particleWidth = 0.1f;
            }

            if (wp instanceof ClusterBomb) {
                // Each generation triples genf. Generation 0 gives 1, which yields 3 particles.
                // Generation 1 gives 3, which yields 2 particles. Generation 2 or higher gives 9
                // or more, which yields 1 thin particle. Later generations therefore produce
                // smaller bursts.
                float genf = (float) Math.pow(3d, ((ClusterBomb) wp).getGeneration());
                if (genf > 3)
                {
                    part.numParticles = 1;
                    part.particleWidth = 0.05f;
                }
                else if (genf > 2) {
                    part.numParticles = 2;
                    part.particleWidth = 0.075f;
                }
                else {
                    part.numParticles = 3;
                    part.particleWidth = 0.1f;
                }
            }

            part.randomSpeed = randomSpeed;
            part.randomVel = randomVel;
            part.source = source;
            part.velocity = launchDir;
            part.lifeSpan = 3;

            // The particle count is truncated to an int. For example, 5 * 0.5 = 2.5 becomes 2, and
            // a multiplier below 0.2 gives 0 particles.
            ProjectileSpriteParticleSystem p1 = new ProjectileSpriteParticleSystem(
                    (int) (part.numParticles * _particleMultiplier), _debrisTextures, part.source, theGame.bodies, null, part.creationPeriod,
                    part.velocity, part.lifeSpan, onSystemExpired, part.randomVel, part.randomSpeed,
                    false,
                    part.particleWidth,
                    part.explosionColor, projectileCollision);

            // The scale end grows with launch speed. A velocity modulus of 3 gives 3 / 1.5 + 6 =
            // 8.
            p1.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, part.velocity.modulus() / 1.5f + 6, 0.5f);
            p1.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
            p1.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, true, true, false);
            p1.setGravityEnabled(false);

            // This is a second, orange burst from the same source, launched at 75% of the primary
            // launch velocity. The clone keeps the multiply from altering launchDir.
            ExplosionDef partDups = new ExplosionDef();

            partDups.creationPeriod = 0;
            partDups.explosionColor = new float[]{1, 0.5f, 0.0f, 1};
            partDups.numParticles = part.numParticles;
            partDups.particleWidth = part.particleWidth;
            partDups.randomSpeed = randomSpeed;
            partDups.randomVel = randomVel;
            partDups.source = source;
            // clone() is needed here because multiply works in place and launchDir is shared with
            // the first burst.
            partDups.velocity = launchDir.clone().multiply(0.75);
            partDups.lifeSpan = 3;

            ProjectileSpriteParticleSystem p1Dups = new ProjectileSpriteParticleSystem(
                    (int) (partDups.numParticles * _particleMultiplier), _debrisTextures, partDups.source, theGame.bodies, null, partDups.creationPeriod,
                    partDups.velocity, partDups.lifeSpan, onSystemExpired, partDups.randomVel, partDups.randomSpeed,
                    false,
                    partDups.particleWidth,
                    partDups.explosionColor, projectileCollision);

            p1Dups.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, part.velocity.modulus() / 1.5f + 6, 0.5f);
            p1Dups.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
            p1Dups.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, true, true, false);
            p1Dups.setGravityEnabled(false);

            // Only the definitions are recorded, not the particle systems, so a replay can rebuild
            // both bursts.
            if (_blnEnableRecording) {
                recordNewExplosionItems.add(part);
                recordNewExplosionItems.add(partDups);
            }

            // New systems go into concurrent queues rather than straight into the scene, so this
            // method can run off the GL thread.
            addPS.add(p1);
            addPS.add(p1Dups);
        }

        ExplosionDef weaponEffectFlashDef = new ExplosionDef();
        weaponEffectFlashDef.numParticles = 1;
        weaponEffectFlashDef.lifeSpan = 1.5f;
        weaponEffectFlashDef.velocity = new Vector3D();
        weaponEffectFlashDef.lightSource = true;

        int ResourceId = R.drawable.explosion2;

        if (wp instanceof AreaCharge) {
            ResourceId = R.drawable.powerup_ring;
            weaponEffectFlashDef.particleWidth = 1.8f;
            weaponEffectFlashDef.type = "s4";
            weaponEffectFlashDef.explosionColor = ((AreaCharge) wp).getColor();
        }
        else if (wp instanceof Torpedo) {
            // Torpedo flashes are sized by the weapon's damage, so higher damage gives a larger
            // flash.
            weaponEffectFlashDef.particleWidth = ((Torpedo) wp).getDamage();
            weaponEffectFlashDef.type = "s1";
            weaponEffectFlashDef.explosionColor = ((Torpedo) wp).getColor();
        }
        else if (wp instanceof HomingTorpedo) {
            weaponEffectFlashDef.explosionColor = ((HomingTorpedo) wp).getColor();
            weaponEffectFlashDef.particleWidth = ((HomingTorpedo) wp).getDamage();
            weaponEffectFlashDef.type = "s2";
        }
        else {
            ResourceId = R.drawable.explosion;
            weaponEffectFlashDef.explosionColor = new float[]{1, 0.5f, 0.2f, 1};
            if (wp instanceof SpreadCannonBall) {
                weaponEffectFlashDef.particleWidth = 0.17f;
            }
            else
                weaponEffectFlashDef.particleWidth = 0.3f;
            weaponEffectFlashDef.type = "s3";
        }

        weaponEffectFlashDef.source = source;

        float minwidthmultiplier = 0.8f;
        float maxwidthmultiplier = 1.5f;

        // The ring sprite ("s4") barely changes size (97% to 103%). The other flashes grow from
        // 80% to 150% of their width.
        if (weaponEffectFlashDef.type.contentEquals("s4")) {
            minwidthmultiplier = 0.97f;
            maxwidthmultiplier = 1.03f;
        }


        ExplosionSprite weaponEffectFlash = new ExplosionSprite(weaponEffectFlashDef.source, null,
                weaponEffectFlashDef.particleWidth * minwidthmultiplier,
                weaponEffectFlashDef.particleWidth * maxwidthmultiplier,
                weaponEffectFlashDef.lifeSpan, 0.1f, 0.92f, preLoadedTextures.get(ResourceId),
                true, weaponEffectFlashDef.lightSource);

        weaponEffectFlash.setColor(weaponEffectFlashDef.explosionColor[0], weaponEffectFlashDef.explosionColor[1], weaponEffectFlashDef.explosionColor[2]);
        // A random starting angle around the view axis keeps repeated flashes from looking
        // identical.
        weaponEffectFlash.setRotation((float)Math.random() * 360, 0, 0, 1);
        // The spin is 20 in a randomly chosen direction. In the rare case that Math.random()
        // returns exactly 0.5, signum yields 0 and the sprite does not spin.
        weaponEffectFlash.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));

        addExplosionSprites.add(weaponEffectFlash);

        if (_blnEnableRecording) {
            recordNewExplosionItems.add(weaponEffectFlashDef);
        }
    }

    /**
     * Shows a flash sprite plus a slow-emitting spark burst at position. Nothing here is recorded.
     */
    private void showSmallExplosion(Vector3D position) {
        ExplosionDef explosionFlashDef = new ExplosionDef();
        explosionFlashDef.numParticles = 1;
        explosionFlashDef.lifeSpan = 1.5f;
        explosionFlashDef.velocity = new Vector3D();
        explosionFlashDef.lightSource = true;

        explosionFlashDef.explosionColor = new float[]{1, 0.5f, 0.2f, 1};
        explosionFlashDef.particleWidth = 0.3f;
        explosionFlashDef.type = "s3";

        explosionFlashDef.source = position;

        ExplosionSprite weaponEffectFlash = new ExplosionSprite(position, null,
                explosionFlashDef.particleWidth * 0.8f,
                explosionFlashDef.particleWidth * 1.5f,
                explosionFlashDef.lifeSpan, 0.1f, 0.92f, preLoadedTextures.get(R.drawable.explosion),
                true, explosionFlashDef.lightSource);

        weaponEffectFlash.setColor(explosionFlashDef.explosionColor[0], explosionFlashDef.explosionColor[1], explosionFlashDef.explosionColor[2]);
        weaponEffectFlash.setRotation((float)Math.random() * 360, 0, 0, 1);
        weaponEffectFlash.setRotationRate((float) (Math.signum(Math.random() - 0.5) * 20));

        addExplosionSprites.add(weaponEffectFlash);

        ExplosionDef part = new ExplosionDef();

        part.type = "sp";

        // A larger particle multiplier emits particles faster. With a multiplier of 1 the period
        // is (1/30)/2, about 0.0167.
        part.creationPeriod = (1f/30) / (_particleMultiplier * 2f);
        part.explosionColor = new float[]{1.0f, 0.85f, 0.85f, 1};
        part.numParticles = 5;
        part.particleWidth = 0.07f;
        part.randomSpeed = 0.5f;
        part.randomVel = 1f;

        part.source = position;
        part.velocity = new Vector3D(0.9f, 0f, 0f);
        part.lifeSpan = 2.5f;

        ProjectileSpriteParticleSystem p1 = new ProjectileSpriteParticleSystem(
                (int)(part.numParticles * _particleMultiplier), _debrisTextures, part.source, theGame.bodies, null, part.creationPeriod,
                part.velocity, part.lifeSpan, onSystemExpired, part.randomVel, part.randomSpeed,
                false,
                part.particleWidth,
                part.explosionColor, projectileCollision);

        p1.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, 1.5f, 0);
        p1.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
        p1.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, true, true, false);
        p1.setGravityEnabled(false);

        addPS.add(p1);
    }

    /**
     * Removes a power-up and shows its destruction effects. Stats and XP are only logged if the
     * power-up was still in the list and recording is on, so a duplicate call cannot count the
     * same pickup twice. The visual effects are queued either way.
     */
    private void destroyPowerUp(PowerUp pu) {
        if (theGame.powerUps.remove(pu) && _blnRecording) {
            recordRemovedPowerUpItems.add(pu);

            int activeShip = getActivePlayerShipID();

            // The first power-up hit of the turn counts 1 in this stat slot and later hits count
            // 0. The flag set below enforces this.
            theGame.activePlayer.logNewShipStat(activeShip, 0, _alreadHitThisTurn ? 0 : 1, 0, 0, 0, 0, 0,
                                    0, 0, 0, 0,
                    0, _multiplayers != null);

            _alreadHitThisTurn = true;

            logXP(1, pu.getPosition().x, pu.getPosition().y);

            // Listeners are notified only after the stat and XP updates, so they read the new
            // values.
            gameEventListener.playerStatusChanged();
        }

        ExplosionDef explosionDef = new ExplosionDef();

        explosionDef.type = "sp";

        // This emits faster than the spark burst because it divides by 3 rather than 2. With a
        // multiplier of 1 the period is about 0.0111.
        explosionDef.creationPeriod = (1f/30) / (_particleMultiplier * 3f);
        explosionDef.explosionColor = new float[]{1, 0.5f, 0.1f, 1};
        explosionDef.numParticles = 5;
        explosionDef.particleWidth = 0.2f;
        explosionDef.randomSpeed = 0.5f;
        explosionDef.randomVel = 1f;

        // Both bursts share the power-up's position object as their source.
        explosionDef.source = pu.getPosition();
        explosionDef.velocity = new Vector3D(0.5f, 0f, 0f);
        explosionDef.lifeSpan = 2.5f;

        ProjectileSpriteParticleSystem p1 = new ProjectileSpriteParticleSystem(
                (int)(explosionDef.numParticles * _particleMultiplier), _debrisTextures, explosionDef.source, theGame.bodies, null, explosionDef.creationPeriod,
                explosionDef.velocity, explosionDef.lifeSpan, onSystemExpired, explosionDef.randomVel, explosionDef.randomSpeed,
                false,
                explosionDef.particleWidth,
                explosionDef.explosionColor, projectileCollision);

        p1.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, 3.5f, 0);
        p1.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
        p1.setGravityEnabled(false);

        // Recording here follows _blnRecording, while showWeaponExplosion checks
        // _blnEnableRecording.
        if (_blnRecording) {
            recordNewExplosionItems.add(explosionDef);
        }

        ExplosionDef part = new ExplosionDef();

        part.type = "sp";

        part.creationPeriod = (1f/30) / (_particleMultiplier * 2f);
        part.explosionColor = new float[]{1.0f, 0.85f, 0.85f, 1};
        part.numParticles = 5;
        part.particleWidth = 0.07f;
        part.randomSpeed = 0.5f;
        part.randomVel = 1f;

        part.source = pu.getPosition();
        part.velocity = new Vector3D(0.9f, 0f, 0f);
        part.lifeSpan = 2.5f;

        ProjectileSpriteParticleSystem p2 = new ProjectileSpriteParticleSystem(
                (int)(part.numParticles * _particleMultiplier), _debrisTextures, part.source, theGame.bodies, null, part.creationPeriod,
                part.velocity, part.lifeSpan, onSystemExpired, part.randomVel, part.randomSpeed,
                false,
                part.particleWidth,
                part.explosionColor, projectileCollision);

        p2.setScaleFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 0.8f, 1.5f, 0);
        p2.setOpacityFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, 1, 0);
        p2.setRotateFunc(IProjectileParticleSystem.ParticleFunc.LINEAR, 1, true, true, false);
        p2.setGravityEnabled(false);

        if (_blnRecording) {
            recordNewExplosionItems.add(part);
        }

        // Both systems are queued after the definitions are recorded, so the recording and the
        // live scene hold the same set.
        addPS.add(p1);
        addPS.add(p2);
    }

}
