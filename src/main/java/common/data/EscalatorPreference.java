package common.data;

import static merlin.Intl.intl;

/**
 * How occupants behave on escalators and moving walkways; standing is true for every value except
 * WALK.
 */
public enum EscalatorPreference {
    STAND_ANYWHERE(intl("Stand anywhere"), intl("Occupants will stand on either side."), true),
    STAND_LEFT(intl("Stand left"), intl("Occupants will stand on the left side."), true),
    STAND_RIGHT(intl("Stand right"), intl("Occupants will stand on the right side."), true),
    WALK(intl("Walk"), intl("Occupants will walk on the escalator or moving walkway."), false);

    public final String name;
    public final String desc;
    public final boolean standing;

    private EscalatorPreference(String name, String desc, boolean standing) {
        this.name = name;
        this.desc = desc;
        this.standing = standing;
    }
}
