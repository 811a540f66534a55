package inferno;

import thunderheadeng.util.TypedProp;

/**
 * Settings of the simulator read from system properties (-Dkey=value).
 */
public final class InfernoPrefs
{
    /**
     * Holds the property keys only; never instantiated.
     */
    private InfernoPrefs() {}

    /** Write snapshots of the running simulation (every dt_snapshot) so a run can be resumed. */
    public static final TypedProp<Boolean> INCLUDE_SNAPSHOT = new TypedProp<>("inferno.snapshot", true);

    /** Write the performance (timing) file at the end of a run. */
    public static final TypedProp<Boolean> INCLUDE_POUT = new TypedProp<>("inferno.pout", false);
}
