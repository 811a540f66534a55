package merlin.data;

/** A model object written to the simulator input as one line of JSON. */
public interface IGetJson {
	/**
	 * Returns this object's JSON text, kept to a single line.
	 */
	String getJson();
}
