package inferno.geom;

public final class Inter {
}
