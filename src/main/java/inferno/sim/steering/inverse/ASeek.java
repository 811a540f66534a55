package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * The common part of the seek calculations: direction sampling around the seek direction, the
 * seek cost, and slowing down to stop at an arrival point.
 */
public abstract class ASeek implements ISeekCalc, java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/** set to let agents keep separating from others while seeking */
	public static final boolean FORCE_SEPARATION = System.getProperty("ASeek.FORCE_SEPARATION") != null;

	/** sample angles (radians) either side of the preferred direction */
	private static final double[] SAMPLE_ANGLES = {
		Math.toRadians(10), Math.toRadians(20), Math.toRadians(30), Math.toRadians(45),
		Math.toRadians(60), Math.toRadians(75), Math.toRadians(90), Math.toRadians(120),
		Math.toRadians(150), Math.toRadians(180)
	};

	/** the field of view for sensing agents */
	private static final double SENSING_FOV = Math.toRadians(240);

	/** the distance within which the destination counts as reached (NaN: no arrival) */
	protected final double d_arrivalRadius;
	/**
	 * The idle facing is returned only after arriving.
	 */
	protected final Vector3d d_idleOrient;

	/**
	 * Reset by init each step; not serialized.
	 */
	private transient double d_seekSpeed;
	private transient boolean d_arrived;

	public ASeek(KB kb, OccAgent oa, double arrivalRadius, Vector3d idleOrient) {
		// kb and oa are not used.
		this(arrivalRadius, idleOrient);
	}

	protected ASeek(double arrivalRadius, Vector3d idleOrient) {
		d_arrivalRadius = arrivalRadius;
		d_idleOrient = idleOrient;
	}

	@Override
	public void doorCrossed(double t, OccAgent agent, DoorQueue queue) {
	}

	@Override
	public Vector3d getIdleOrient(KB kb, OccAgent agent) {
		return d_arrived && d_idleOrient != null ? new Vector3d(d_idleOrient) : null;
	}

	@Override
	public void init(KB kb, OccInfo oi, IParametric3D seekCurve) {
		d_arrived = false;
		// A NaN radius means the agent never arrives, so the seek speed is always computed.
		if (!Double.isNaN(d_arrivalRadius)) {
			double dist = getDistanceToDest(kb, oi.oa, seekCurve);
			d_arrived = dist <= d_arrivalRadius;
		}
		d_seekSpeed = d_arrived ? 0 : calcSeekSpeed(kb, oi, seekCurve);
	}

	/**
	 * The speed to seek at: the highest speed, lowered near an arrival point so the agent can stop
	 * there.
	 */
	protected double calcSeekSpeed(KB kb, OccInfo oi, IParametric3D seekCurve) {
		double speed = oi.cache.maxVel;
		if (!Double.isNaN(d_arrivalRadius)) {
			double dist = getDistanceToDest(kb, oi.oa, seekCurve);
			// An unknown distance leaves the full speed.
			if (!Double.isNaN(dist))
				speed = Math.min(speed, InvSteerUtil.getMaxVelToStop(kb, oi, dist));
		}
		return speed;
	}

	/** the distance (m) left to the destination; by default the length of the seek curve */
	protected double getDistanceToDest(KB kb, OccAgent oa, IParametric3D seekCurve) {
		// The straight distance between the curve's points at 0 and 1.
		return seekCurve.get(0).distance(seekCurve.get(1));
	}

	@Override
	public IdleSeparation getSeparation(KB kb, OccInfo oi) {
		// Separation is on once arrived, or always when forced.
		return new IdleSeparation(kb, oi, d_arrived || FORCE_SEPARATION);
	}

	@Override
	public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve seek) {
		Vector3d dir = null;
		if (seek.seeking && !d_arrived) {
			dir = seek.curve.getTangent(0);
			dir.z = 0;
			// A vertical or zero tangent gives no direction (length below 1e-9).
			if (dir.lengthSquared() < 1e-18)
				dir = null;
			else
				dir.normalize();
		}
		return new SeekInfo(seek, dir, dir != null);
	}

	@Override
	public double getSensingFOV(KB kb, OccInfo oi) {
		return SENSING_FOV;
	}

	@Override
	public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation sep, int seekOpts) {
		Vector3d base = seekInfo.seekDir != null ? seekInfo.seekDir : oi.oa.getDirFacing();
		List<Vector3d> dirs = new ArrayList<>();
		// the preferred direction first: the seek direction, or standing still
		dirs.add(seekInfo.seekDir != null ? new Vector3d(seekInfo.seekDir) : null);
		if (seekInfo.seekDir == null)
			dirs.add(rotate(base, 0));
		for (int m = 1; m <= seekOpts; m++) {
			// Fine angles below 10°. Example: seekOpts 3 gives ±2.5°, ±5°, ±7.5°.
			double a = Math.toRadians(10.0) * m / (seekOpts + 1);
			dirs.add(rotate(base, a));
			dirs.add(rotate(base, -a));
		}
		for (double a : SAMPLE_ANGLES) {
			dirs.add(rotate(base, a));
			// 180° is added once, since ±180° is the same direction.
			if (a < Math.PI)
				dirs.add(rotate(base, -a));
		}
		if (seekInfo.seekDir != null)
			dirs.add(null); // standing still
		return dirs.toArray(new Vector3d[dirs.size()]);
	}

	/** the xy part of v, turned by the angle and normalized */
	static Vector3d rotate(Vector3d v, double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		Vector3d r = new Vector3d(v.x * c - v.y * s, v.x * s + v.y * c, 0);
		double len = r.length();
		// A zero-length xy input gives the unit vector at the angle itself.
		if (len < 1e-12)
			return new Vector3d(c, s, 0);
		r.scale(1 / len);
		return r;
	}

	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo oi, boolean isSocialDistancing) {
		return new BehaviorWeights(oi.oa, oi.shapeAgents, isSocialDistancing);
	}

	/**
	 * The seek cost rises from 0 straight along the seek direction to 1 straight against it; not
	 * moving costs as much as moving sideways. Without a seek direction, standing still is free.
	 */
	@Override
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, Vector3d preferredDir, Vector3d dir) {
		if (seekInfo.seekDir == null) {
			// Without a seek direction, standing still costs 0 and moving costs 0.1 at full speed.
			return new double[] { dir == null ? 0 : 0.1, oi.cache.maxVel };
		}
		if (dir == null)
			return new double[] { 0.5, 0 };
		double dot = dir.x * seekInfo.seekDir.x + dir.y * seekInfo.seekDir.y;
		// Example: dot 1 gives 0, dot −1 gives 1, 45° gives (1 − 0.707) / 2 ≈ 0.15.
		double cost = InvSteerUtil.clampCost((1 - dot) / 2);
		return new double[] { cost, d_seekSpeed };
	}

	/**
	 * dir must not be null when preferredDir is set.
	 */
	@Override
	public boolean isDirectionAllowed(KB kb, OccAgent agent, Vector3d preferredDir, Vector3d dir) {
		// a direction bent by walls must still make progress along the preferred direction
		return preferredDir == null || dir.dot(preferredDir) > 0;
	}
}
