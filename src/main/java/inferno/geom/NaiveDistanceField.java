/*
 * Returns, for a surface point, the vector from it to the nearest point on any goal edge, testing
 * each edge in turn.
 */
package inferno.geom;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class NaiveDistanceField
implements Serializable, IValueField<Vector3d>
{
	private static final long serialVersionUID = 2533441525863686389L;

	/**
	 * Non-empty when assertions are on; one goal is held in an immutable one-element list.
	 */
	private List<WingedEdge> d_goal;
	
	public NaiveDistanceField(Collection<WingedEdge> goal) {
		assert goal != null && ! goal.isEmpty();
		this.d_goal = goal.size() == 1 ?
			Collections.singletonList(goal.iterator().next()) : new ArrayList<>(goal);
	}

	@Override
	public Vector3d getValue(TriPoint tp) {
		Point3d pNear = null;
		double nearestDistSq = Double.MAX_VALUE;
		for(WingedEdge e: d_goal) {
			double dx = e.base.n2.p.x - e.base.n1.p.x;
			double dy = e.base.n2.p.y - e.base.n1.p.y;
			Point3d epNear;
			// An edge whose xy length squared is within 1e-9 of zero is treated as the point n2.
			if( theUtil.eq0(dx*dx + dy*dy, 1.0e-9) ) {
				epNear = e.base.n2.p;
			} else {
				// The nearest point is found in xy, placed on the 3D segment, then compared by
				// full 3D distance.
				double t = thunderheadeng.geometry.Inter2D.nearestTOnLineSeg(
						tp.p.x, tp.p.y,
						e.base.n1.p.x, e.base.n1.p.y,
						e.base.n2.p.x, e.base.n2.p.y
				);
				epNear = Util3D.linesegPoint(e.base.n1.p, e.base.n2.p, t);
			}
			
			double distSq = tp.p.distanceSquared(epNear);
			// Strict less-than keeps the first of equally near edges.
			if( distSq < nearestDistSq ) {
				nearestDistSq = distSq;
				pNear = epNear;
			}
		}
		
		return Util3D.vector(tp.p, pNear);
	}
}
