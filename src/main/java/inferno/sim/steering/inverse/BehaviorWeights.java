package inferno.sim.steering.inverse;

import inferno.data2.IAgentBodyShape;
import inferno.data2.PolygonShape;
import inferno.sim.OccAgent;

/**
 * Base behavior weights
 * 
 *
 */
public class BehaviorWeights {
	/**
	 * Each default can be overridden by a system property named "bw." plus the key, read once when
	 * the enum is initialized; an unparsable value is ignored and the listed default kept.
	 */
	public enum Prefs {
		SEEK("seek", 0.5),
		AVOIDOCCS("avoidOccs", 1.0),
		AVOIDWALLS("avoidWalls", 1.0),
		AVOIDOBSTACLES("avoidObstacles", 5),
		SEEKSEP("seekSep", 2.0),
		SOCIALDIST("socialDist", 4.0),
		SEEKWALLSEP("seekWallSep", 1.0),
		LANEBEHAVIOR("laneBehavior", 1.0),
		CORNERBEHAVIOR("cornerBehavior", 0.2),
		PASS("pass", 0.5),
		;
		
		public final double def;
		
		Prefs(String key, double defVal) {
			key = "bw." + key;
			String sval = System.getProperty(key);
			if (sval != null) {
				try { defVal = Double.parseDouble(sval); } catch (Throwable t) {}
			}
			this.def = defVal;
		}
		
	}
	
	public double seek = Prefs.SEEK.def;
	public double avoidOccs = Prefs.AVOIDOCCS.def;
	public double avoidWalls = Prefs.AVOIDWALLS.def;
	public double avoidObstacles = Prefs.AVOIDOBSTACLES.def;
	public double seekSep = Prefs.SEEKSEP.def;
	public double socialDist = Prefs.SOCIALDIST.def;
	public double seekWallSep = Prefs.SEEKWALLSEP.def;
	public double laneBehavior = Prefs.LANEBEHAVIOR.def;
	public double cornerBehavior = Prefs.CORNERBEHAVIOR.def;
	public double pass = Prefs.PASS.def;
	
	
	/**
	 * Initialize behavior weights based on agent information
	 * @param oa
	 * @param shape
	 * @param isSocialDistancing
	 */
	public BehaviorWeights(OccAgent oa, IAgentBodyShape shape, boolean isSocialDistancing) {
		
		// Later steps may overwrite these values, so the order of the checks decides which
		// adjustment wins; the queue path block at the end takes precedence over the group and
		// social distancing settings.
		if (shape instanceof PolygonShape) {
			seekSep = 1.5;
			socialDist = 1.5;
			cornerBehavior = 0;
		}
		if (oa.getOcc().occupantGroup != null && oa.getOcc().occupantGroup.getCurrentSize() > 1) {
			pass = 0.1;
		}
		// In a close group, reduce separation and avoidance of other occupants
		if (oa.getOcc().occupantGroup != null && oa.getOcc().occupantGroup.getCurrentSize() > 1 && oa.getOcc().occupantGroup.getCurrentMaxDist() <= 1.0) {
			seekSep = 0.1;
			avoidOccs = 0.1;
		} else if(isSocialDistancing){
			// Scales whatever value is already set, so with a polygon shape 1.5 becomes 0.375 and
			// with the default 2.0 it becomes 0.5.
			seekSep *= 0.25;
		}
		// On terrain with a speed modifier, ignore walls
		if (oa.getLoc().tri.getSpeedModifier().getTerrainSpeed() != 0) {
			avoidWalls = 0;
			seekWallSep = 0;
		}
		// When following a queue path, reduce separation, passing and avoidance
		if (oa.getOcc().qpath != null) {
			seekSep = 0.2;
			pass = 0.01;
			if (oa.getOcc().qpath.isForceFollowPath()) {
				avoidOccs = 0.01;
			} else {
				avoidOccs = 0.1;
			}
		}

	}
	
}
