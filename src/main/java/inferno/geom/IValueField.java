package inferno.geom;

import inferno.data2.TriPoint;

/**
 * A value (a distance, a direction...) defined over the mesh.
 */
public interface IValueField<T>
{
	/**
	 * Generic, so the same interface serves distance and direction fields.
	 */
	T getValue(TriPoint tp);
}
