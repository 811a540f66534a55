package inferno.sim;

public interface IAgent {
}
