package inferno.sim.output;

public interface IOccDataWriter {
}
