package common.data;

import static merlin.Intl.intl;

/**
 * WaitMode specifies the behavior of occupants while they are waiting
 * for an action (e.g., elevator) to occur.
 */
public enum WaitMode {
    /**
     * Occupants avoid others while waiting, if possible.
     */
    AVOID(intl("Avoid others"),
          intl("The occupant will avoid others while waiting, if possible."),
          true, true),

    /**
     * Occupants do not avoid others, but other occupants must avoid
     * them.
     */
    WAIT_IN_PLACE_COLLISIONS(intl("Wait in place with collisions"),
                             intl("The occupant will wait in their desired location but will not avoid\n" +
                                  "others. Others must still avoid them, however. This might be useful\n" +
                                  "if the occupant is sitting in an open area."),
                             false, true),

    /**
     * Occupants do not collide with each other and others can pass
     * through them.
     */
    WAIT_IN_PLACE_NO_COLLISIONS(intl("Wait in place without collisions"),
                                intl("The occupant will wait in their desired location and others\n" +
                                     "can pass through them. This may be useful in tight seating\n" +
                                     "areas where the occupant is actually sitting and should not\n" +
                                     "block flow."),
                                false, false);


    /**
     * Localized label and description shown for the mode.
     */
    public final String name;
    public final String desc;
    /**
     * When true, the waiting occupant moves to keep clear of others; only AVOID sets this.
     */
    public final boolean avoid;
    /**
     * When true, other occupants still collide with and must steer around the waiting one. When
     * false, others pass through them, as with WAIT_IN_PLACE_NO_COLLISIONS.
     */
    public final boolean collide;

    private WaitMode(String name, String desc, boolean avoid, boolean collide) {
        this.name = name;
        this.desc = desc;
        this.avoid = avoid;
        this.collide = collide;
    }
}
