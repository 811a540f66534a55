package common.geom;

public final class Trig {
}
