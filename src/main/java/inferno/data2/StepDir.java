package inferno.data2;

/**
 * Whether an occupant walks up or down a stair or slope.
 */
public enum StepDir
{
    /**
     * These are the only two directions; there is no level value.
     */
    UP, DOWN;
}
