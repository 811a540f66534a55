package inferno.sim.steering.inverse;

public class SeekWallSeparation {
}
