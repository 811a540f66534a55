package inferno.sim;

public class OccAdder {
}
