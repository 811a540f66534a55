package inferno.sim.steering.inverse;

public class OccInfo {
	public static class CachedData {
	}
}
