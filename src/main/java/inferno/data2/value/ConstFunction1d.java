/*
 * Represents a function with the same value at every x, so its area over [from, to] is that value
 * times to - from, and its JSON form stores only that value under type "const".
 */
package inferno.data2.value;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class ConstFunction1d implements IFunction1d, Serializable{
	static final long serialVersionUID = 1;
	public final double val;
	public ConstFunction1d(final double val){
		this.val = val;
	}
	@Override
	public double get(final double x){
		return this.val;
	}
	@Override
	public boolean equals(final Object obj){
		return obj == this || (obj instanceof ConstFunction1d && ((ConstFunction1d)obj).val == this.val);
	}
	@Override
	public int hashCode(){
		return 0x0ea3283f ^ Double.hashCode(this.val);
	}
	@Override
	public double getEndX(){
		// A zero function is treated as ending at 0; any other value makes the function never end.
		return this.val == 0 ? 0 : Double.POSITIVE_INFINITY;
	}
	@Override
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		json.put("type", "const");
		json.put("val", this.val);
		return json;
	}
	@Override
	public double getAUC(double from, double to){
		assert to >= from;
		return this.val * (to - from);
	}
}
