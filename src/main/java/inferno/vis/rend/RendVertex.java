package inferno.vis.rend;

import inferno.data2.Vertex;

public class RendVertex implements IRenderer<Vertex> {
}
