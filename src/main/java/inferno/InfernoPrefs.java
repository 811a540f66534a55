package inferno;

public class InfernoPrefs {
}
