package common;

import thunderheadeng.Option;

/** Flags for controlling Pathfinder. */
public class Flags {


    /** Run all tests. */
    public static final Option<Boolean> TEST_FULL =
            new Option<>("test.full", "TEST_FULL", "test_full", false, Boolean::valueOf);


    /**
     * Worker thread count for the engine, readable from a property, an environment variable or a
     * command-line key; defaults to 0, and what 0 means is decided by the code that reads it.
     */
    public static final Option<Integer> NTHREADS =
            new Option<>("inferno.engine.nthreads", "PTH_ENGINE_NTHREADS", "nthreads", 0, Integer::valueOf);


    /**
     * Enables stair inference. Default value is <code>true</code>.
     */
    public static final Option<Boolean> STAIR_INFERENCE_ENABLE =
            new Option<>("inferno.sim.stairinference.enable", "PTH_STAIR_INFERENCE_ENABLE",
                     "stair_inference_enable", true, Boolean::valueOf);


    /**
     * The maximum tread that will be used to infer stairs. Default value is <code>0.33</code>.
     */
    public static final Option<Double> STAIR_INFERENCE_TREAD_MAX =
            new Option<>("inferno.sim.stairinference.tread.max", "PTH_STAIR_INFERENCE_TREAD_MAX",
                         "stair_inference_tread_max", 0.33, Double::valueOf);


}
