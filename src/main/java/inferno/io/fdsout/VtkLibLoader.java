package inferno.io.fdsout;

public final class VtkLibLoader {
}
