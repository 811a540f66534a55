/*
 * Seek area made of mesh edges rather than rooms or points: it reports no destination rooms and no
 * destination point, and contains no point. Idle steering goes through SteerUtil.newIdleSteer with
 * two suppliers. One is a seek that wanders the rooms at either end of the edges; the other is a
 * backup point, the nearest point on any edge to the agent.
 */
package inferno.data2.seekarea;

import inferno.data2.ANode;
import inferno.data2.SplitEdge;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.ISeekCalc;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class EdgeSeekArea extends ASeekArea {

	private static final long serialVersionUID = 1L;

	public final Collection<WingedEdge> edges;

	public EdgeSeekArea(Collection<WingedEdge> edges) {
		this(edges, 0);
	}

	public EdgeSeekArea(Collection<WingedEdge> edges, int options) {
		super(options);
		this.edges = edges;
	}
	
	@Override
	public boolean isEqual(ISeekArea obj) {
		if (obj == this) {
			return true;
		}
		if (!super.isEqual(obj)) {
			return false;
		}
		EdgeSeekArea esa = (EdgeSeekArea) obj;
		return GoalUtil.setsEqual(edges, esa.edges);
	}

	@Override
	public ISteeringBehavior getIdleSteer(final KB kb, final OccAgent occ, final IdleParams idleParams) {
		return SteerUtil.newIdleSteer(kb, occ, idleParams, 
				() -> getIdleSeek(kb, occ, idleParams),
				() -> getSfpeBackupPoint(kb, occ));
	}
	
	/**
	 * Gathers the distinct non-null end nodes of every edge in iteration order and hands them to a
	 * new RoomSeekArea built with its single-argument constructor, so this area's options are not
	 * passed on. The identity set keeps a node shared by several edges only once.
	 */
	protected ISeekCalc getIdleSeek(KB kb, OccAgent occ, IdleParams idleParams) {
		Set<ANode> nodes = new LinkedIdentityHashSet<>();
		for (WingedEdge edge : edges) {
			final ANode n1 = edge.getNode1(), n2 = edge.getNode2();
			if (n1 != null) {
				nodes.add(n1);
			}
			if (n2 != null && n2 != n1) {
				nodes.add(n2);
			}
		}
		return new RoomSeekArea(nodes).getIdleSeek(kb, occ, idleParams);
	}

	@Override
	public Collection<ANode> getDestinationRooms() {
		return Collections.emptyList();
	}

	@Override
	public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
		return null;
	}
	
	/**
	 * Scans all edges and keeps the candidate with the smallest squared distance to the agent; for
	 * example, candidates 2 and 3 away give 4 and 9, so the first wins. With no candidate the
	 * agent's own location is returned, and the orientation half is always null.
	 */
	protected Pair<ITpSource,Vector3d> getSfpeBackupPoint(KB kb, OccAgent occ) {
		SplitEdge[] sedges = kb.getMesh().getShortenedEdges(occ.getGeometryRadius());
		double closestDistSq = Double.MAX_VALUE;
		TriPoint closestPt = null;
		for (WingedEdge we : edges) {
			SplitEdge se = sedges[we.id];
			final TriPoint tp;
			// With no shortened edge for this id, project the agent onto the full segment and
			// attach the agent's triangle if the edge borders it, else t1, else t2.
			if (se == null) {
				final Point3d p = Inter3D.nearestPointOnLineSeg(we.p1(), we.p2(), occ.getLoc().p);
				final Tri pTri = we.isAdjacent(occ.getOcc().tri) ? occ.getOcc().tri : (we.t1 != null ? we.t1 : we.t2);
				tp = new TriPoint(pTri, p, we); 
			} else {
				tp = se.findClosest(occ.getLoc());
			}
			if (tp != null) {
				final double distSq = occ.getLoc().p.distanceSquared(tp.p);
				if (distSq < closestDistSq) {
					closestDistSq = distSq;
					closestPt = tp;
				}
			}
		}
		return new Pair<>(closestPt != null ? closestPt : occ.getLoc(), null);
	}

	@Override
	public boolean contains(KB kb, TriPoint p) {
		return false;
	}

}
