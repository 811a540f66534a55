package inferno.io;

public class CSVWriter {
}
