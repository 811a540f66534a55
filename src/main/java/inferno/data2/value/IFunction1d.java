package inferno.data2.value;

import org.json.simple.JSONObject;

public interface IFunction1d{
	public double get(double x);
	/**
	 * Returns the x past which the function stays zero, or positive infinity if it never does.
	 */
	public double getEndX();
	public double getAUC(double from, double to); //area under the curve over [from, to]
	public JSONObject toJson();
}
