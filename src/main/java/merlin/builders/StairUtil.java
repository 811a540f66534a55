package merlin.builders;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Plane3d;

/** Stair termination criteria used by the stair builder and its panel. */
public final class StairUtil {

	private StairUtil() {
	}

	/**
	 * Ends a stair after a number of steps: the end plane lies numSteps step rises above the start,
	 * or below it for a stair going down (a negative rise or a downward stair direction).
	 */
	public static class StepCountTermCrit implements CorridorUtil.ITermCriteria {
		public final double d_numSteps;
		public final double d_stepRise;

		public StepCountTermCrit(double numSteps, double stepRise) {
			d_numSteps = numSteps;
			d_stepRise = stepRise;
		}

		@Override
		public boolean equals(Object obj) {
			// Uses exact double comparison, matching hashCode below.
			return obj instanceof StepCountTermCrit && ((StepCountTermCrit)obj).d_numSteps == d_numSteps
				&& ((StepCountTermCrit)obj).d_stepRise == d_stepRise;
		}

		@Override
		public int hashCode() {
			return Double.hashCode(d_numSteps) * 31 + Double.hashCode(d_stepRise);
		}

		@Override
		public Plane3d getTermPlane(Point3d p1, Point3d p2, Vector3d stairDir) {
			// The absolute value keeps the sign of d_stepRise from flipping the direction a second
			// time. For example, 10 steps of 0.18 from z=3 end at 4.8 going up, or 1.2 going down.
			double rise = d_numSteps * Math.abs(d_stepRise);
			boolean down = d_stepRise < 0 || stairDir.z < 0;
			double endZ = down ? p1.z - rise : p1.z + rise;
			// The horizontal plane z = endZ, written as 0x + 0y + 1z - endZ = 0.
			return new Plane3d(0, 0, 1, -endZ);
		}
	}
}
