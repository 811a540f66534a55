package inferno.sim.steering.geodesics;

public class GeodesicsJNI {
}
