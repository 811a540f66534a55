package inferno.io.fdsout;

public class QData {
}
