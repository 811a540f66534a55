package inferno.io.fdsout;

public final class SmvParseUtil {
}
