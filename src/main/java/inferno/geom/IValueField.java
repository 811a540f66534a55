package inferno.geom;

public interface IValueField<T> {
}
