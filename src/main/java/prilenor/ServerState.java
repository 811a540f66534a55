package prilenor;

import inferno.sim.Engine;

/**
 * The state of the simulation as the server reports it; clients receive its ordinal.
 */
public enum ServerState {
  /**
   * Clients receive the ordinal, so reordering or inserting constants changes what they read.
   */
  RUNNING,
  PAUSED,
  FINISHED;

  /** Finished takes precedence over paused. */
  public static ServerState get(Engine engine) {
    if (engine.isFinished()) {
      return FINISHED;
    }
    if (engine.isPaused()) {
      return PAUSED;
    }
    return RUNNING;
  }
}
