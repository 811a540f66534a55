package inferno.sim;

public class KnownFuncs {
}
