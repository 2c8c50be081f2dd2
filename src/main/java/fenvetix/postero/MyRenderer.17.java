/*
 * Declares a GLSurfaceView renderer that holds replay, turn and damage-label state, plus small
 * nested record types that bundle the data for a single event: a replay frame, a projectile
 * removal, a ship destruction, splash damage, an explosion's sprites, or a weapon to add. Only
 * DamageLabelRec has logic of its own: it writes itself out as a prefixed string and reads its
 * numbers back. MainLight supplies a fixed light source.
 */
package fenvetix.postero;

public class MyRenderer implements GLSurfaceView.Renderer {
    /**
     * Public, static and non-final, so any code can change it, and a change affects every renderer
     * instance.
     */
    public static float TORPEDO_LIFESPAN = 17.0f;
    private boolean _blnReplay;
    private String prevFrame;
    private float DRONE_LIFESPAN;
    private long _lastSimulationAge;
    private boolean _shipInAMoveTarget;
    private boolean _shipInAllMoveTargets;
    private int _turnXP;
    private boolean _thisPlayerDiedDuringReplay;

    /**
     * Pairs a simulation age with the frame text recorded at that age.
     */
    private class ReplayFrame {
        long simulationAge;
        String frameData;
    }

    private class DamageLabelRec {
        float damage;
        float posX;
        float posY;
        private final String SD = "~";

        /**
         * For example, damage 12.5 at (3, 4) gives "drl:12.5~3.0~4.0".
         */
        @Override
        public String toString() {
            return "drl" + ":" + String.valueOf(damage) + SD + String.valueOf(posX) + SD + String.valueOf(posY);
        }

        /**
         * Takes only the text after the "drl:" prefix, such as "12.5~3.0~4.0". Fewer than three
         * fields throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
         * NumberFormatException.
         */
        public void fromString(String strRec) {
            String[] words = strRec.split(SD);
            damage = Float.parseFloat(words[0]);
            posX = Float.parseFloat(words[1]);
            posY = Float.parseFloat(words[2]);
        }
    }

    public static enum TouchMode {
        none, startTurn, aim, startAim, startThrust, thrust, awaitingResponse, secondaryFireWeapon, setTarget, pendingWeapon, replay, selectShip
    }

    private enum FallOffType {
        Linear, Spherical
    }

    private class ProjectileToRemove {
        private Projectile _projectile;
        private Ship _collisionShip;
        private boolean _wasAborted;

        public ProjectileToRemove(Projectile projectile, Ship collisionShip, boolean wasAborted) {
            _projectile = projectile;
            _collisionShip = collisionShip;
            _wasAborted = wasAborted;
        }
    }

    private class DestroyShip {
        public DestroyShip(Ship ship, Object source) {
            this.ship = ship;
            this.source = source;
        }

        Ship ship;
        Object source;
    }

    private class SplashDamageDef {
        float splashRadius;
        float maxDamage;
        Vector3D explosionPos;
        Ship collisionShip;
        Object source;
    }

    private class ShipExplosion {
        DebrisParticleSystem explosion;
        ProjectileSpriteParticleSystem explosion2;
        ProjectileSpriteParticleSystem explosion3;
        ShockWaveSprite sw;
        ExplosionSprite es2;
        ExplosionSprite es3;
        ExplosionSprite es4;
        ExplosionSprite es5;
        ExplosionSprite es6;
        ExplosionSprite es7;
    }

    private class AddWeapon {
        /**
         * The tile name is kept in the field named source.
         */
        public AddWeapon(IWeapon weapon, String tileName) {
            this.weapon = weapon;
            this.source = tileName;
        }

        IWeapon weapon;
        String source;
    }

    /**
     * ILightSource
     */
    private class MainLight implements ILightSource {
        /**
         * Callers get zero attenuation here and a null light position from getLightPosition.
         */
        public float getLightAttenuation() {
            return 0f;
        }

        public Vector3D getLightPosition() {
            return null;
        }
    }
}
