/*
 * Clips movement directions in the xy plane so they do not push into given walls near a fixed
 * point. The constructor asks Util.getWallNorm for each wall's normal and a key point, turns the
 * normal into two opposite tangents, and merges walls whose key points match within 1e-6. slide
 * then passes a direction through each tangent pair in turn, each output feeding the next.
 */
package inferno.geom;

import inferno.data2.WingedEdge;
import inferno.sim.path.PathChange;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Class which, given a fixed 2D point and a provided 2D direction, and some walls,
 * will "slide" the direction either parallel or anti-parallel along the walls.
 */
public class WallSlider
implements Serializable
{
	static final long serialVersionUID = 1L;
	private final Point3d d_point;
	private final Predicate<PathChange> d_filter;
	private final Collection<WingedEdge> d_slideWalls;
	/**
	 * One pair per key point; slide leaves directions between v1 and v2, counter-clockwise,
	 * unchanged.
	 */
	private final Pair<Vector2d, Vector2d> d_vecs[];

	public WallSlider(Point3d p, Predicate<PathChange> filter, WingedEdge... walls) {
		this(p, filter, Arrays.asList(walls));
	}
	
	public WallSlider(Point3d p, Predicate<PathChange> filter, Collection<WingedEdge> walls) {
		this.d_point = p;
		this.d_filter = filter;
		this.d_slideWalls = walls;
		
		Map<Point3d,Pair<Vector2d, Vector2d>> vecs = new TreeMap<>(Point3dComp.INSTANCE);
		Vector2d v1t = new Vector2d();
		Vector2d v2t = new Vector2d();
		Vector2d wallNorm = new Vector2d();
		for(WingedEdge wall: walls) {
			Pair<Vector3d, Point3d> norm = Util.getWallNorm(wall, filter, p);

			Vector3d wallNorm3d = norm.v1;
			wallNorm.set(wallNorm3d.x, wallNorm3d.y);
			// Normal (0,1) gives v1 = (1,0) and v2 = (-1,0).
			v1t.set(wallNorm.y, - wallNorm.x);
			v1t.normalize();
			v2t.set(-v1t.x, -v1t.y);

			Pair<Vector2d, Vector2d> v = vecs.get(norm.v2);
			if( v == null ) {
				v = new Pair<Vector2d, Vector2d>( new Vector2d(v1t), new Vector2d(v2t) );
				vecs.put(norm.v2, v);
			} else {
				// For a shared key point, a stored tangent pointing against this wall's normal is
				// replaced by this wall's tangent, narrowing the pass range.
				int numChanges = 0;
				double dot1 = v.v1.dot(wallNorm);
				if( theUtil.lt0(dot1, 1.0e-6) ) {
					v.v1.set(v1t);
					++numChanges;
				}

				double dot2 = v.v2.dot(wallNorm);
				if( theUtil.lt0(dot2, 1.0e-6) ) {
					v.v2.set(v2t);
					++numChanges;
				}
			}
		}
		
		d_vecs = (Pair<Vector2d, Vector2d>[]) theUtil.toArray(vecs.values(), Pair.class);
	}
	
	public Predicate<PathChange> getEdgeFilter() {
		return d_filter;
	}
	
	/**
	 * Note: Comparing on all 3 coordinates!
	 */
	private static class Point3dComp implements Comparator<Point3d>
	{
		public static final Point3dComp INSTANCE = new Point3dComp();

		@Override
		public int compare(Point3d o1, Point3d o2) {
			// Tolerant on each axis, so nearly coinciding key points share one map entry.
			int comp = theUtil.compare(o1.x, o2.x, 1.0e-6);
			if(comp == 0) {
				comp = theUtil.compare(o1.y, o2.y, 1.0e-6);
				if(comp == 0) {
					comp = theUtil.compare(o1.z, o2.z, 1.0e-6);
				}
			}
			return comp;
		}
	}
	
	public WallSlider tweak(Predicate<WingedEdge> wallFilter) {
		Collection<WingedEdge> edges = d_slideWalls.stream()
			.filter(wallFilter).collect(Collectors.toList());
		return new WallSlider(d_point, d_filter, edges);
	}
	
	public Vector3d slide(Vector3d dir, boolean normalize) {
		return slide(dir, normalize, new Vector3d());
	}
	
	private static double dot2d(Tuple3d t1, Tuple3d t2)
	{
		return t1.x * t2.x + t1.y * t2.y;
	}

	public Vector3d slide(Vector3d inDir, boolean normalize, Vector3d outDir)
	{
		// Without walls the input is copied unchanged.
		if( d_vecs.length == 0 ) {
			outDir.set(inDir);
			return outDir;
		}
		
		Vector3d inDir0 = inDir;
		final Vector2d inDir2d = new Vector2d(inDir.x, inDir.y);
		for( Pair<Vector2d, Vector2d> v: d_vecs ) {
			final Vector2d d_v1 = v.v1;
			final Vector2d d_v2 = v.v2;
			final double cross1 = Util2D.cross(d_v1, inDir2d);
			final double cross2 = Util2D.cross(inDir2d, d_v2);

			// With normal (0,1), input (0,1) gives cross1 = cross2 = 1 and passes; input (1,-1)
			// gives cross1 = -1, and since dot1 = 1 beats dot2 = -1 it becomes (1,0,0).
			if( theUtil.ge0(cross1, 1.0e-6) && theUtil.ge0(cross2, 1.0e-6) ) {
				outDir.set(inDir);
			} else {
				final double dot1 = inDir2d.dot(d_v1);
				final double dot2 = inDir2d.dot(d_v2);
				// Equal dots give no preferred tangent, so the move stops; with opposite tangents
				// this means pointing straight at the wall.
				if( theUtil.eq(dot1, dot2, 1.0e-6) ) {
					outDir.set(GeomConstants.VEC3D_ZERO);
				} else if( dot1 >= dot2 ) {
					outDir.set(d_v1.x, d_v1.y, 0);
					if( ! normalize ) {
						// Scaling by the dot gives the projection onto the tangent instead of a
						// unit vector.
						outDir.scale(dot1);
					}
				} else {
					outDir.set(d_v2.x, d_v2.y, 0);
					if( ! normalize ) {
						outDir.scale(dot2);
					}
				}
			}
			// After the first pair inDir aliases outDir, so each later pair clips the previous
			// result.
			inDir = outDir;
			inDir2d.set(inDir.x, inDir.y);
		}
		
		// A result opposing the original input becomes a new zero vector and is not written to
		// outDir.
		if( dot2d(inDir0, outDir) < 0 ) {
			return new Vector3d(0, 0, 0);
		}
		return outDir;
	}
}
