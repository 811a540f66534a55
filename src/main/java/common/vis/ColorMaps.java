package common.vis;

import inferno.geom.Util;

public class ColorMaps {
	
	public static final DefaultColorMap DEFAULT = new DefaultColorMap();
	/**
	 * Breakpoints in x, then r, g and b at each one; all four arrays must have the same length and
	 * x must be ascending.
	 */
	public static final IColorMap RAINBOW2 = new InterpolatedColorMap(
		new float[]{ 0f, .125f, .375f, .625f, .875f, 1f },
		new float[]{ 0f, 0f,    0f,    1f,    1f,    .5254902f },
		new float[]{ 0f, 0f,    1f,    1f,    0f,    0f },
		new float[]{ .5647059f, 1f,    1f,    0f,    0f,    0f });
	
	/**
	 * An object which is capable of mapping intensities to rgb colors
	 */
	public static interface IColorMap {
		
		/**
		 * Writes an rgb color in the range [0,1] into rgb
		 */
		public void getColor(float x, float[] rgb);
	}
	
	public static class DefaultColorMap implements IColorMap {

		@Override
		public void getColor(float x, float[] rgb) {
			rgb[0] = (float)DefaultColorMap.r(x);
			rgb[1] = (float)DefaultColorMap.g(x);
			rgb[2] = (float)DefaultColorMap.b(x);
		}
		
		/**
		 * Each channel is a piecewise-linear ramp over [0,1]. At a shared boundary the earlier
		 * branch wins, and both sides give the same value there.
		 */
		private static double b(final double x) {

			assert(0 <= x);
			assert(x <= 1);

			// blue
			if (0 <= x && x <= 0.086957) {
				return DefaultColorMap.lerp(x, 0,        .65,   0.086957, 1);
			}
			else if (0.086957 <= x && x <= 0.391304) {
				return 1;
			}
			else if (0.391304 <= x && x <= 0.652174) {
				return DefaultColorMap.lerp(x, 0.391304, 1,       0.652174, 0);
			}
			else if (0.652174 <= x && x <= 1) {
				return 0;
			}

			// Only reached for NaN or out-of-range x when assertions are off.
			return Double.NaN;
		}

		private static double g(final double x) {

			assert(0 <= x);
			assert(x <= 1);

			// green
			if (0 <= x && x <= 0.086957) {
				return 0;
			}
			else if (0.086957 <= x && x <= 0.347826) {
				return DefaultColorMap.lerp(x, 0.086957, 0, 0.347826,       1);
			}
			else if (0.347826 <= x && x <= 0.652174) {
				return 1;
			}
			else if (0.652174 <= x && x <= 0.913043) {
				return DefaultColorMap.lerp(x, 0.652174,       1, 0.913043, 0);
			}
			else if (0.913043 <= x && x <= 1) {
				return 0;
			}

			return Double.NaN;
		}

		private static double r(final double x) {

			assert(0 <= x);
			assert(x <= 1);

			// red
			if (0 <= x && x <= 0.347826) {
				return 0;
			}
			else if (0.347826 <= x && x <= 0.608696) {
				return DefaultColorMap.lerp(x, 0.347826, 0, 0.608696, 1);
			}
			else if (0.608696 <= x && x <= 0.913043) {
				return 1;
			}
			else if (0.913043 <= x && x <= 1) {
				// Red fades from 1 to .65 at the top end; for example x=1 gives .65.
				return DefaultColorMap.lerp(x, 0.913043,        1,   1,     .65);
			}

			return Double.NaN;
		}
		
		private static double lerp(double v, double x1, double y1, double x2, double y2) {

			// Callers must ensure x1 < x2, otherwise a division by zero makes the result NaN or
			// infinite.
			assert(x1 <= v && v <= x2);

			// map [x1,x2] to [0,1]
			double a = (v - x1) / (x2 - x1);

			// map [0,1] to [y1,y2]
			return y1 + a * (y2 - y1);
		}
	}
	
	/**
	 * An {@link IColorMap} which linearly interpolates between the given color points
	 */
	private static class InterpolatedColorMap implements IColorMap {
		
		public final float[] x;
		public final float[] r;
		public final float[] g;
		public final float[] b;
		
		/**
		 * Linearly interpolates between the given color points
		 */
		public InterpolatedColorMap(float[] x, float[] r, float[] g, float[] b) {
			
			this.x = x;
			this.r = r;
			this.g = g;
			this.b = b;
		}

		@Override
		public void getColor(float x, float[] rgb) {
			
			rgb[0] = this.getVal(x, r);
			rgb[1] = this.getVal(x, g);
			rgb[2] = this.getVal(x, b);
		}
		
		private float getVal(float x, float[] color) {
			
			// Outside the breakpoints the end colors are held; for example in RAINBOW2, x=-1 gives
			// the color at x=0.
			if (x < this.x[0]) {
				// clamp to first rgb value
				return color[0];
			}
			
			for (int i=1; i<color.length; i++) {
				if (this.x[i-1] <= x && x <= this.x[i]) {
					float t = (x - this.x[i-1]) / (this.x[i] - this.x[i-1]);
					return (float)Util.lerp(color[i-1], color[i], t);
				}
			}
			
			if (this.x[color.length-1] < x) {
				// clamp to last rgb value
				return color[color.length-1];
			}
			
			// x matched no interval
			return 0;
		}
	}
	
	/**
	 * Converts an intensity (in range [0,1]) to a grayscale color
	 * <br/>buffer[0] gets r ,
	 * <br/>buffer[1] gets g ,
	 * <br/>buffer[2] gets b.
	 *
	 * @param val Intensity value, range: [0,1]
	 */
	public static void getColorBW(double val, byte[] buffer) {

		// check the range
		if (val < 0) {
			val = 0;
		} else if (val > 1) {
			val = 1;
		}

		// The value is truncated, not rounded, so 1 maps to 255, 0.999 to 254, and 0.5 to 127.
		int i = (int)(val * 255);
		buffer[0] = (byte)i;
		buffer[1] = (byte)i;
		buffer[2] = (byte)i;
	}

	/**
	 * Converts an intensity (in range [0,1]) to a color
	 * <br/>buffer[0] gets r ,
	 * <br/>buffer[1] gets g ,
	 * <br/>buffer[2] gets b.
	 *
	 * @param val Intensity value, range: [0,1]
	 */
	public static void getColor(IColorMap cmap, double val, byte[] buffer)
	{
		float[] rgb = new float[3];
		cmap.getColor((float)val, rgb);

		// Values are truncated, and anything above 127 wraps to a negative byte, which is the same
		// unsigned byte value.
		buffer[0] = (byte)(rgb[0] * 255);
		buffer[1] = (byte)(rgb[1] * 255);
		buffer[2] = (byte)(rgb[2] * 255);
	}
}
