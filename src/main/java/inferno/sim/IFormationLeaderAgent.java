package inferno.sim;

public interface IFormationLeaderAgent {
}
