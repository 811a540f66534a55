package inferno.vis.rend;

public interface IRenderer<T> {
}
