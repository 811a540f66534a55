package inferno.geom;

public final class NodeUtil {
}
