/*
 * Evaluates a function given as breakpoints (x[i], y[i]) joined by straight lines, with x assumed
 * ascending for the binary searches. Outside the breakpoint range it either holds the nearest end
 * value or, when extrapolate is set, extends the line through the two outermost points on that
 * side. getAUC integrates with the trapezoid rule, using getXAfter and getXBefore to find the
 * breakpoints lying strictly inside the interval.
 */
package inferno.data2.value;

import inferno.sim.KnownFuncs;

import java.io.Serializable;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class PiecewiseFunction1d implements IFunction1d, Serializable{
	static final long serialVersionUID = 1;
	public final double[] x, y;
	public final boolean extrapolate;
	public PiecewiseFunction1d(final double[] x, final double[] y, final boolean extrapolate){
		assert x.length >= 2 && x.length == y.length;
		this.x = x;
		this.y = y;
		this.extrapolate = extrapolate;
	}
	/**
	 * Unpacks interleaved pairs, so {0, 1, 2, 5} becomes x = {0, 2} and y = {1, 5}.
	 */
	public static PiecewiseFunction1d fromPacked(final double[] xy, final boolean extrapolate){
		assert xy.length > 1;
		assert xy.length % 2 == 0;
		int n = xy.length / 2;
		double[] xs = new double[n];
		double[] ys = new double[n];
		for(int i = 0; i < xy.length; i += 2){
			xs[i / 2] = xy[i];
			ys[i / 2] = xy[i + 1];
		}
		assert xy[0] == xs[0];
		assert xy[1] == ys[0];
		assert xy[xy.length - 2] == xs[xs.length - 1];
		assert xy[xy.length - 1] == ys[ys.length - 1];
		return new PiecewiseFunction1d(xs, ys, extrapolate);
	}
	@Override
	public boolean equals(Object obj){
		return obj == this || (obj instanceof PiecewiseFunction1d && ((PiecewiseFunction1d)obj).extrapolate == this.extrapolate && Arrays.equals(((PiecewiseFunction1d)obj).x, this.x) && Arrays.equals(((PiecewiseFunction1d)obj).y, this.y));
	}
	@Override
	public int hashCode(){
		return 0x53_24_ae_ef ^ Arrays.hashCode(this.x) + Arrays.hashCode(this.y) + Boolean.hashCode(this.extrapolate);
	}
	@Override
	public double getEndX(){
		PiecewiseFunction1d func = this;
		if(func.y.length == 0){
			return 0;
		}else if(func.y[func.y.length - 1] != 0){
			return Double.POSITIVE_INFINITY;
		}else{
			for(int i = func.y.length - 1; i >= 0; i--){
				if(func.y[i] != 0){
					return func.x[i + 1];
				}
			}
			return 0;
		}
	}
	public static PiecewiseFunction1d newFunction(boolean extrapolate, double... vals){
		assert vals.length % 2 == 0;
		double[] x = new double[vals.length / 2];
		double[] y = new double[vals.length / 2];
		for(int m = 0; m < vals.length;){
			int ix = m / 2;
			x[ix] = vals[m++];
			y[ix] = vals[m++];
		}
		return new PiecewiseFunction1d(x, y, extrapolate);
	}
	/**
	 * Evaluates the line through points i0 and i1 at t; through (0,1) and (2,5) the slope is 2 and
	 * the intercept 1, so t = -1 gives -1.
	 */
	private final double extrapolate(final double t, int i0, int i1){
		double x0 = this.x[i0];
		double y0 = this.y[i0];
		double m = (this.y[i1] - y0) / (this.x[i1] - x0);
		double b = y0 - m * x0;
		return m * t + b;
	}
	@Override
	public double get(final double t){
		int i = Arrays.binarySearch(this.x, t);
		if(i >= 0){
			return this.y[i];
		}else{
			i = -i - 1;
			if(i == 0){
				return this.extrapolate ? extrapolate(t, 0, 1) : this.y[0];
			}else if(i == this.x.length){
				return this.extrapolate ? extrapolate(t, this.x.length - 2, this.x.length - 1) : this.y[this.y.length - 1];
			}else{
				return KnownFuncs.linInterp(this.x[i - 1], this.y[i - 1], this.x[i], this.y[i], t);
			}
		}
	}
	@Override
	public JSONObject toJson(){
		{
			JSONObject json;
			{
				json = new JSONObject();
				JSONArray jx = new JSONArray();
				for(int i = 0; i < this.x.length; i++){
					jx.add(this.x[i]);
				}
				JSONArray jy = new JSONArray();
				for(int i = 0; i < this.y.length; i++){
					jy.add(this.y[i]);
				}
				json.put("type", "pw");
				json.put("x", jx);
				json.put("y", jy);
				json.put("extrapolate", this.extrapolate);
			}
			return json;
		}
	}
	@Override
	public double getAUC(double from, double to){
		assert to >= from;
		int xStart = this.getXAfter(from);
		// A result of -1 means no breakpoint lies after from, so the whole interval is past the
		// data, where the function is linear or constant and this formula is exact. The same holds
		// below when to is at or before the first breakpoint.
		if(xStart == -1){
			return this.extrapolate ? (this.get(from) + this.get(to)) / 2 * (to - from) : this.y[this.y.length - 1] * (to - from);
		}
		int xEnd = this.getXBefore(to);
		if(xEnd == -1){
			return this.extrapolate ? (this.get(from) + this.get(to)) / 2 * (to - from) : this.y[0] * (to - from);
		}
		if(xStart >= ((xEnd + 1))){
			//no points between..
			return (this.get(from) + this.get(to)) / 2 * (to - from);
		}
		double auc = 0;
		// Sums whole trapezoids between the inner breakpoints, then the two partial ones at the
		// ends. For x = {0, 2, 4} and y = {0, 2, 0} from 1 to 3, xStart and xEnd are both 1, the
		// loop adds nothing, and the ends give 1.5 + 1.5 = 3.
		for(int i = xStart; i <= xEnd - 1; i++){
			auc += (this.y[i] + this.y[i + 1]) / 2 * (this.x[i + 1] - this.x[i]);
		}
		auc += (this.get(from) + this.y[xStart]) / 2 * (this.x[xStart] - from);
		auc += (this.y[xEnd] + this.get(to)) / 2 * (to - this.x[xEnd]);
		return auc;
	}
	private int getXAfter(double t){
		int i = Arrays.binarySearch(this.x, t);
		if(i < 0){
			i = -i - 1;
			// Returns the index of the first x strictly greater than t, or -1 when none is.
			return i >= this.x.length ? -1 : i;
		}else{
			// An exact hit is excluded, so the next index is used, or -1 at the last breakpoint.
			return (i >= this.x.length - 1) ? -1 : i + 1;
		}
	}
	private int getXBefore(double t){
		int i = Arrays.binarySearch(this.x, t);
		if(i < 0){
			i = -i - 1;
		}
		// Both an exact hit and an insertion point step back one, giving the last x strictly less
		// than t, or -1 when there is none.
		return (i == 0) ? -1 : i - 1;
	}
}
