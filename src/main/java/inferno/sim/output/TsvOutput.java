package inferno.sim.output;

public class TsvOutput {
}
