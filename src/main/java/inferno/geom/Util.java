package inferno.geom;

public final class Util {
}
