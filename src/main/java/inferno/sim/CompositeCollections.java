package inferno.sim;

public class CompositeCollections {
}
