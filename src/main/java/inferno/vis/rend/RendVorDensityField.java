package inferno.vis.rend;

import inferno.geom.VorDensityField;

public class RendVorDensityField implements IRenderer<VorDensityField> {
}
