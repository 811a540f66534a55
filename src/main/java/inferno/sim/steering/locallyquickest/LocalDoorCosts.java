package inferno.sim.steering.locallyquickest;

public class LocalDoorCosts {
}
