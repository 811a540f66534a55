package merlin.io.inferno;

public interface IInfernoComp {
}
