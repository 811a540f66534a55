package inferno.sim.output;

public class SummaryWriter {
	public enum Headers {
	}
}
