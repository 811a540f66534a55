package inferno.vis.rend;

import inferno.data2.ANode;

public class RendNode implements IRenderer<ANode> {
}
