package inferno.geom;

public interface IDensityField {
}
