package merlin.data;

/** An opacity, 0 (clear) to 1 (opaque). */
public interface IOpacity {
	/**
	 * 0f is fully clear, 1f fully opaque.
	 */
	float getValue();
}
