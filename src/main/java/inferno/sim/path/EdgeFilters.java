package inferno.sim.path;

public class EdgeFilters {
}
