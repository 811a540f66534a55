package inferno.sim.steering;

public class OccPathDebug {
}
