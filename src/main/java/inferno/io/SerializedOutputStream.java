package inferno.io;

public class SerializedOutputStream {
}
