package common.geom;

public final class Intersect {
}
