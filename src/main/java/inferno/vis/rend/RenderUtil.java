package inferno.vis.rend;

public final class RenderUtil {
}
