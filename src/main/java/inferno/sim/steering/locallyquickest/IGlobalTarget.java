package inferno.sim.steering.locallyquickest;

public interface IGlobalTarget {
}
