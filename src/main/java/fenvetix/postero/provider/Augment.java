/*
 * Maps stored numeric IDs to augment types and maps each type to its icon resource. Lookups are
 * plain switches, so adding a type means adding a case to both methods and to the enum.
 */
package fenvetix.postero.provider;

import fenvetix.postero.R;

public class Augment {

    /**
     * Only the seven listed IDs map to a type; any other ID, such as 13 or 31, yields null.
     */
    public static AugmentType fromID(int id) {
        switch (id) {
            case 12:
                return AugmentType.jammer;
            case 26:
                return AugmentType.splash_increase;
            case 27:
                return AugmentType.aim_time;
            case 28:
                return AugmentType.flight_time;
            case 29:
                return AugmentType.longer_fuse;
            case 30:
                return AugmentType.powerup_harvester;
            case 32:
                return AugmentType.aux_generator;
        }
        return null;
    }

    /**
     * A type with no case falls back to the unknown-item icon; passing null throws, because a
     * switch on a null enum fails.
     */
    public static int getAugmentDrawable(AugmentType type) {
        switch (type) {
            case jammer:
                return R.drawable.icon_inventory_jammer;
            case splash_increase:
                return R.drawable.icon_augment_splash_increase;
            case aim_time:
                return R.drawable.icon_augment_aim_time;
            case flight_time:
                return R.drawable.icon_augment_flight_time;
            case longer_fuse:
                return R.drawable.icon_augment_longer_fuse;
            case powerup_harvester:
                return R.drawable.icon_augment_powerup_harvester;
            case aux_generator:
                return R.drawable.icon_augment_aux_generator;
        }
        return R.drawable.icon_inventory_unknown;
    }

    public enum AugmentType {
        jammer,
        splash_increase,
        aim_time,
        flight_time,
        longer_fuse,
        powerup_harvester,
        aux_generator
    }
}
