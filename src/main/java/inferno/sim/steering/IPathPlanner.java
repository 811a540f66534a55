package inferno.sim.steering;

public interface IPathPlanner {
	interface IStatus {
	}
}
