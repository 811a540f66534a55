package inferno.sim;

public interface IOccGroup {
}
