package inferno.data2;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public abstract class ASplitComponent<T> implements Serializable {
	static final long serialVersionUID = 1L;
	
	/**
	 * The component to be split
	 */
	public final T comp;
	/**
	 * The split locations. Between one point and the next there is untravellable mesh.
	 * If empty, the mesh is entirely untravellable. Otherwise, <em>n</em> is even, and parts of the mesh is traversible
	 * from {@code t[0]} to {@code t[1]} inclusive, and from {@code t[2]} to {@code t[3]} inclusive, and so on.
	 * <p>
	 * No two splits should be equal. It is the responsibility of the caller to make sure this is the case.
	 */
	public final double[] splits;
	
	/**
	 * 
	 * @param comp the component to be split
	 * @param splits sorted split locations
	 */
	public ASplitComponent(T comp, double[] splits) {
		this.comp = comp;
		this.splits = splits;
	}
	
	/**
	 * Gets the 3d location at a given scalar param {@code t}
	 * @param t scalar location
	 * @return the point, or null if the point is not traversible
	 */
	public Point3d get(double t) {
		return getDetailed(t).v2;
	}
	
	/**
	 * Gets the 3d location at a given scalar param {@code t}
	 * @param t scalar location
	 * @return the point, or null if the point is not traversible
	 */
	public abstract Pair<Integer, Point3d> getDetailed(double t);
	
	/**
	 * Gets the scalar location of the specified point.
	 * <p>
	 * This overload passes no edge hint ({@code -1}); use {@link #getDetailed(Point3d, int)} if a hint is known.
	 * @param p cannot be null, must be on the underlying component
	 * @return scalar location
	 */
	public double get(Point3d p) {
		return getDetailed(p, -1).v2;
	}
	
	/**
	 * Gets the scalar location of the specified point, traversing across as needed
	 * @param p cannot be null, must be on the underlying component
	 * @param edgeHint a guess at which component the point is on, or {@code -1} if unknown
	 * @return the [component, parameter] of the 3d point
	 */
	public abstract Pair<Integer, Double> getDetailed(Point3d p, int edgeHint);
	
	/**
	 * Determines if this is traversable at all.
	 * If this returns false, then {@link #isCrossable(double)} will be false; if this returns true, then it may be either.
	 * @return true if there are any split locations
	 */
	public boolean isTravellable() {
		return splits.length > 0;
	}
	
	/**
	 * Determines whether the given location can be crossed over.
	 * <p>
	 * Since the splits array is a sorted list of where travelling/nontravelling transitions occur, binary search is used.
	 * If the binary search finds the location, then the location can be crossed. Otherwise the insertion index is used:
	 * if it is odd, the location lies inside a traversable section and is crossable; if it is even, it is not.
	 * <p>
	 * Returns false if splits is length 0.
	 * @param tloc scalar location
	 * @return true if the location is crossable
	 */
	public boolean isCrossable(double tloc) {
		return isCrossable(tloc, 0);
	}
	/**
	 * With a nonzero tol, a location in an untravellable gap still counts as crossable if it lies
	 * within tol of the nearest split. For example, with splits {0, 1, 2, 3}, tloc 1.05 and tol
	 * 0.1, the insertion index is 2, and splits[1] = 1 is within tol.
	 */
	public boolean isCrossable(double tloc, double tol) {
		if(splits.length == 0) {
			return false;
		}
		
		int findix = Arrays.binarySearch(splits, tloc);
		if(findix >= 0) { //crossable
			return true;
		}
		else { //not crossable at the specified location
			// binarySearch returns -(insertion point) - 1 for a missing key, so this recovers the
			// insertion point. An odd index means the value lies between t[2k] and t[2k+1].
			int insertix = -1-findix; //0 <= insertix <= splits.length
			
			if(insertix % 2 != 0) {
				return true; //crossable inside a traversable section
			}
			
			if(tol == 0) {
				return false; //short circuit
			}
			
			if(insertix == 0) {
				// This is before the first split, so only splits[0] can be within tol.
				return theUtil.eq(tloc, splits[0], tol);
			}
			else if(insertix == splits.length) {
				return theUtil.eq(tloc, splits[splits.length - 1], tol);
			}
			else {
				// This is inside a gap, so either bounding split may be within tol.
				return theUtil.eq(tloc, splits[insertix], tol) || theUtil.eq(tloc, splits[insertix - 1], tol);
			}
		}
	}
	
	// returns the place on the edge (crossable or not) which the incoming query is closest to
	public abstract TriPoint findClosest(TriPoint triQuery);
	
	/**
	 * Finds the closest traversable location to the given query point
	 * <p>
	 * Calls {@link #findClosestDetailed(Point3d, int)} with an edge hint of {@code -1}
	 * @see #findClosestDetailed(Point3d, int)
	 * @param p point to be closest to
	 * @return closest traversable point on this split
	 */
	public Point3d findClosest(Point3d p) {
		Pair<Integer, Point3d> result = findClosestDetailed(p, -1);
		
		if(result == null) {
			return null;
		}
		else {
			return result.v2;
		}
	}
	
	/**
	 * Returns null when nothing is traversable or findClosest yields NaN. If p is already
	 * crossable, p itself is returned unchanged along with the component index from getDetailed.
	 */
	public Pair<Integer, Point3d> findClosestDetailed(Point3d p, int edgeHint) {
		if(splits.length == 0) {
			return null;
		}
		
		Pair<Integer, Double> tloc = getDetailed(p, edgeHint);
		double result = findClosest(tloc.v2);
		
		// Exact equality is intended here: findClosest returns tloc itself when the location is
		// crossable, so no new point needs to be computed.
		if(result == tloc.v2) {
			return new Pair<Integer, Point3d>(tloc.v1, p);
		}
		else if(Double.isNaN(result)) {
			return null;
		}
		else {
			return getDetailed(result);
		}
	}
	
	/**
	 * Finds the closest crossable scalar location on this split component to the given scalar location, resolving discontiguous sections.
	 * @param tloc the original scalar value
	 * @return the scalar value that is closest to the original value. If the split is not crossable anywhere, return NaN
	 */
	public double findClosest(double tloc) {
		return findClosest(tloc, ASplitComponent.<T>defLocResolver());
	}

	public double findClosest(double tloc, ILocResolver<T> resolver) {
		if(splits.length == 0) {
			return Double.NaN;
		}
		else if(splits.length == 2) {
			if(tloc < splits[0]) {
				return splits[0];
			}
			else if(tloc > splits[1]) {
				return splits[1];
			}
			else {
				return tloc;
			}
		}
		else {
			int findix = Arrays.binarySearch(splits, tloc);
			if(findix >= 0) { //crossable
				return tloc;
			}
			else { //not crossable at the specified location
				int insertix = -1-findix; //0 <= insertix <= splits.length
				
				if(insertix % 2 != 0) {
					return tloc; //crossable inside a traversable section
				}
				
				if(insertix == 0) { //before the first split
					return splits[0];
				}
				else if(insertix == splits.length) { //after the last split
					return splits[splits.length - 1];
				}
				else { //there are points on either side
					// tloc lies in the gap between the end of one section (t1) and the start of
					// the next (t2). The resolver chooses which side to return.
					double t1 = splits[insertix - 1];
					double t2 = splits[insertix];
					return resolver.resolve(this, t1, t2, tloc);
				}
			}
		}
	}
	
	/**
	 * Returns the even index i of the section [splits[i], splits[i+1]] nearest to tloc, so i+1 is
	 * always a valid index. Requires at least two splits.
	 */
	private int findSegment(double tloc) {
		int findix = Arrays.binarySearch(splits, tloc);
		if(findix >= 0) { //crossable
			// An exact hit on an odd index is the end of a section, so step back to that section's
			// start.
			return findix % 2 == 0 ? findix : findix - 1;
		}
		else { //not crossable at the specified location
			int insertix = -1-findix; //0 <= insertix <= splits.length
			
			if(insertix % 2 != 0) {
				return insertix - 1; //return the start of the enclosing traversable section
			}
			else if(insertix == 0) { //before the first split
				return 0;
			}
			else if(insertix == splits.length) { //after the last split
				return splits.length - 2;
			}
			else { //there are points on either side
				double t1 = splits[insertix - 1];
				double t2 = splits[insertix];
				// Ties go to the earlier section. For example, with splits {0,1,3,4} and tloc 2,
				// the result is index 0.
				return tloc - t1 <= t2 - tloc ? insertix - 2 : insertix;
			}
		}
	}
	
	public Point3d[] findSegment(Point3d p) {
		Pair<Integer, Point3d>[] result = findSegmentDetailed(p, -1);
		return result == null ? null : new Point3d[] { result[0].v2, result[1].v2 };
	}
	
	public Pair<Integer, Point3d>[] findSegmentDetailed(Point3d p, int edgeHint) {
		if(splits.length == 0) {
			return null;
		}
		
		int segment;
		// A single section needs no parameter lookup for p.
		if(splits.length == 2) {
			segment = 0;
		}
		else {
			double tloc = getDetailed(p, edgeHint).v2;
			segment = findSegment(tloc);
		}
		
		return new Pair[]{ getDetailed(splits[segment]), getDetailed(splits[segment + 1]) };
	}
	
	public static interface ILocResolver<T> {
		public double resolve(ASplitComponent<T> sedge, double t1, double t2, double tloc);
	}
	static final ILocResolver DEF_RESOLVER = new ILocResolver() {
		@Override
		public double resolve(ASplitComponent sedge, double t1, double t2, double tloc) {
			// Picks the nearer bounding split, favouring t1 on ties.
			return tloc-t1 <= t2-tloc ? t1 : t2;
		}
	};
	public static <T> ILocResolver<T> defLocResolver() {
		return (ILocResolver<T>) DEF_RESOLVER;
	}
}
