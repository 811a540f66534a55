package merlin.io.inferno;

public enum InfernoType {
}
