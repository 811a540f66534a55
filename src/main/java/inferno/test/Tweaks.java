/*
 * Defines named configurations that set simulation parameters for one test variant. Each ITweak
 * adjusts two targets, the KB parameters and the MerlinData sim params, and its toString gives the
 * variant label from VariantId. SfpeMode uses density-driven speed and door flow with a 1.32 flow
 * cap. SteeringMode turns on inertia, reactive steering and collisions with no flow cap, and
 * SteeringPlusMode keeps steering but restores the cap and door queues. Unchanged instances leave
 * both targets as they are and only carry a label.
 */
package inferno.test;

import inferno.sim.KB;

import merlin.data.MerlinData;

public class Tweaks {

  public static ITweak SFPE_MODE = new SfpeMode();
  public static ITweak STEERING_MODE = new SteeringMode();
  public static ITweak STEERING_PLUS_MODE = new SteeringPlusMode();
  public static final ITweak NOCHANGE_SFPE = new Unchanged(VariantId.SFPE);
  public static final ITweak NOCHANGE_STEERING = new Unchanged(VariantId.STEERING);
  public static final ITweak NOCHANGE_STEERING_FLOWLIMIT = new Unchanged(VariantId.STEERING_FLOWLIMIT);


  public enum VariantId {
    SFPE("SFPE"),
    STEERING("STEERING"),
    STEERING_FLOWLIMIT("STEERING-FSMAX");

    /**
     * Label returned by the tweaks' toString; STEERING_FLOWLIMIT's label differs from its constant
     * name.
     */
    private final String value;
    VariantId(String value) {
      this.value = value;
    }

  }

  public interface ITweak {
    void tweak(MerlinData md);
    void tweak(KB kb);
  }

  public static class Unchanged implements ITweak {
    private final VariantId d_variantId;

    public Unchanged(VariantId variantId) {
      d_variantId = variantId;
    }
    @Override public void tweak(MerlinData md) {}
    @Override public void tweak(KB kb) {}

    @Override
    public String toString() {
      return d_variantId.value;
    }
  }

  private static class SfpeMode implements ITweak {

    @Override
    public void tweak(KB kb) {
      kb.getParams().inertia = false;
      kb.getParams().vel_from_density = true;
      kb.getParams().reactive_steering = false;
      kb.getParams().handle_collisions = false;
      kb.getParams().door_flow_from_density = true;
      kb.getParams().specific_flowrate_max = 1.32;
      kb.getParams().dt_snapshot = 0;
    }

    @Override
    public void tweak(MerlinData md) {
      md.simParams.useDoorQueues = true;
    }

    @Override
    public String toString() {
      return VariantId.SFPE.value;
    }
  }

  private static class SteeringMode implements ITweak {

    @Override
    public void tweak(KB kb) {
      kb.getParams().inertia = true;
      kb.getParams().vel_from_density = false;
      kb.getParams().reactive_steering = true;
      kb.getParams().handle_collisions = true;
      kb.getParams().door_flow_from_density = false;
      // Positive infinity here, where the other two modes use 1.32.
      kb.getParams().specific_flowrate_max = Double.POSITIVE_INFINITY;
      kb.getParams().dt_snapshot = 0;
    }

    @Override
    public void tweak(MerlinData md) {
      md.simParams.useDoorQueues = false;
    }

    @Override
    public String toString() {
      return VariantId.STEERING.value;
    }
  }

  private static class SteeringPlusMode extends SteeringMode {

    @Override
    public void tweak(KB kb) {
      // Applies every steering setting first so that only the flow cap below differs; reversing
      // the order would let super reset it to infinity.
      super.tweak(kb);
      kb.getParams().specific_flowrate_max = 1.32;
    }

    @Override
    public void tweak(MerlinData md) {
      md.simParams.useDoorQueues = true;
    }

    @Override
    public String toString() {
      return VariantId.STEERING_FLOWLIMIT.value;
    }
  }
}
