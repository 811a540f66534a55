package inferno.vis.rend;

import inferno.data2.Tri;

public class RendMeshTri implements IRenderer<Tri> {
}
