package inferno.io.fdsout;

public class DataFinder {
}
