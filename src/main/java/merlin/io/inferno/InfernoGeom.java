package merlin.io.inferno;

public class InfernoGeom {
}
