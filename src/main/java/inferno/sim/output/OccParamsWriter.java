package inferno.sim.output;

public class OccParamsWriter {
}
