package inferno.data2;

import common.data.SpeedInSmoke;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.io.Serializable;
import java.util.Objects;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PlotData;

/**
 * The simulator's form of an occupant's speed-in-smoke setting: the custom function is a
 * function of visibility in meters, giving a speed in m/s (AS_GIVEN) or a factor of the
 * occupant's maximum speed (AS_FACTOR).
 */
public class SpeedInSmokeSim implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Built from the default data, so it follows whatever that default holds.
	 */
	public static final SpeedInSmokeSim DEFAULT = new SpeedInSmokeSim(SpeedInSmoke.Data.DEFAULT);

	public final SpeedInSmoke.Mode mode;
	public final UnitDouble customFuncVisThreshold;
	public final SpeedInSmoke.FuncType customFuncVisType;
	public final IFunction1d customFuncVis;

	public SpeedInSmokeSim(SpeedInSmoke.Mode mode, UnitDouble customFuncVisThreshold,
			SpeedInSmoke.FuncType customFuncVisType, IFunction1d customFuncVis) {
		this.mode = mode;
		this.customFuncVisThreshold = customFuncVisThreshold;
		this.customFuncVisType = customFuncVisType;
		this.customFuncVis = customFuncVis;
	}

	public SpeedInSmokeSim(SpeedInSmoke.Data data) {
		// The y unit follows the function type: m/s for AS_GIVEN, dimensionless for AS_FACTOR.
		this(data.mode, data.customFuncVisThreshold, data.customFuncVisType,
				toFunction(data.customFuncVis,
						data.customFuncVisType == SpeedInSmoke.FuncType.AS_GIVEN ? SI.METER.divide(SI.SECOND) : Unit.ONE));
	}

	/** The plot as a piecewise linear function of visibility in meters, with y in yUnit. */
	private static IFunction1d toFunction(PlotData plot, Unit yUnit) {
		// No plot means no custom function, so customFuncVis is null.
		if (plot == null) return null;
		double[] xy = plot.xyValues;
		// xyValues holds pairs x0, y0, x1, y1, and so on. An odd last value is dropped, so 5
		// values give 2 points.
		int n = xy.length / 2;
		double[] x = new double[n], y = new double[n];
		for (int m = 0; m < n; m++) {
			// x is taken in meters and y in yUnit, whatever units the plot was drawn in.
			x[m] = new UnitDouble(xy[2 * m], plot.ux).get(SI.METER);
			y[m] = new UnitDouble(xy[2 * m + 1], plot.uy).get(yUnit);
		}
		return new PiecewiseFunction1d(x, y, false);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof SpeedInSmokeSim)) return false;
		SpeedInSmokeSim o = (SpeedInSmokeSim) obj;
		return mode == o.mode && customFuncVisType == o.customFuncVisType
				&& Objects.equals(customFuncVisThreshold, o.customFuncVisThreshold)
				&& Objects.equals(customFuncVis, o.customFuncVis);
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals, so equal settings hash alike.
		return 0x5e3d ^ Objects.hash(mode, customFuncVisThreshold, customFuncVisType, customFuncVis);
	}

	@Override
	public String toString() {
		return "SpeedInSmokeSim[" + mode + "]";
	}
}
