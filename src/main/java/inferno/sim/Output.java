package inferno.sim;

public class Output {
}
