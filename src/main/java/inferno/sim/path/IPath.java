package inferno.sim.path;

public interface IPath {
}
