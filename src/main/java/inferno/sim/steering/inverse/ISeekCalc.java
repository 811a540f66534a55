package inferno.sim.steering.inverse;

public interface ISeekCalc {
}
