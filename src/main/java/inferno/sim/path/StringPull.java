package inferno.sim.path;

public class StringPull {
}
