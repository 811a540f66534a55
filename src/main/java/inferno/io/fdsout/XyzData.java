package inferno.io.fdsout;

public class XyzData {
}
