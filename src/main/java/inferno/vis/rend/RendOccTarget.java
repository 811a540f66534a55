package inferno.vis.rend;

import inferno.data2.OccTarget;

public class RendOccTarget implements IRenderer<OccTarget> {
}
