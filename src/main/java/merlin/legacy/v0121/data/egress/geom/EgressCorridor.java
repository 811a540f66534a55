/*
 * Turns a serialized egress corridor into a merlin.data.egress.geom.EgressCorridor when it is
 * deserialized. readObject first fills the transient fields and moves the per-door fields into two
 * DoorInfo objects, then Java serialization calls readResolve, which builds the replacement
 * corridor from the doors and the computed boundary and copies tags, speed modifier and direction
 * across. Graph, picking and display methods do nothing or return null, false or an empty set, so
 * only the deserialization path does work.
 */
package merlin.legacy.v0121.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class EgressCorridor
extends AEgressComp
implements Serializable
{
	static final long serialVersionUID = 1;
	
	/**
	 * Passed as the edge parameter to StrutUtil.calcStrutBoundary together with both attached
	 * edges and the width.
	 */
	public double d_tloc;
	/**
	 * Must be non-null when readResolve runs, because getBoundary converts it to
	 * Geometry.LENGTH_UNIT.
	 */
	public UnitDouble d_width;
	@Deprecated
	public UnitDouble d_door1Width;
	@Deprecated
	public UnitDouble d_door2Width;
	@Deprecated
	public transient IEgressOccupiable d_conn1;
	@Deprecated
	public transient IEgressOccupiable d_conn2;
	@Deprecated
	public LineSeg d_attachedEdge1;
	@Deprecated
	public LineSeg d_attachedEdge2;
	/**
	 * Both doors must be non-null before readResolve runs; readObject creates them when the stream
	 * held none.
	 */
	public DoorInfo d_door1;
	public DoorInfo d_door2;
	public Vector2d d_dirVec;
	public SpeedModifier d_speedModifier;
	public Set<String> d_tags;
	public transient Set<IEgressObj> d_containedObjs;
	public transient Collection<Pair<IEgressComp,IEgressComp.ConflictType>> d_conflicts;
	
	public EgressCorridor()
	{
		super("");
	}
	
	/**
	 * Runs before readResolve, so every field that readResolve and getBoundary dereference is made
	 * non-null here.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// Transient fields are not restored by defaultReadObject and would otherwise stay null.
		d_containedObjs = new LinkedIdentityHashSet<IEgressObj>();
		// The raw EMPTY_LIST is immutable and shared, so adding conflicts to it throws.
		d_conflicts = Collections.EMPTY_LIST;
		// older data kept the door fields directly on the corridor
		if(d_door1 == null)
		{
			// The doors are migrated as a pair: a stream with no first door is expected to have no
			// second door either.
			assert d_door2 == null;
			// Migrated doors start as a constant open state (true) with no flowrate.
			d_door1 = new DoorInfo(this,d_attachedEdge1,d_door1Width,new ConstVariant<Boolean>(true),null,d_conn1);
			// The deprecated fields are cleared once copied, so DoorInfo is the only place that
			// holds the door data.
			d_attachedEdge1 = null;
			d_door1Width = null;
			d_conn1 = null;
			d_door2 = new DoorInfo(this,d_attachedEdge2,d_door2Width,new ConstVariant<Boolean>(true),null,d_conn2);
			d_attachedEdge2 = null;
			d_door2Width = null;
			d_conn2 = null;
		}
		// Streams lacking these fields leave them null, and convertParams would pass null to the
		// new corridor.
		if(d_speedModifier == null)
			d_speedModifier = SpeedModifier.DEFAULT;
		// An empty set is immutable, so tags can be replaced but not added to in place.
		if(d_tags == null)
			d_tags = Collections.emptySet();
	}
	/**
	 * The object returned here replaces this instance in the deserialized graph, so callers never
	 * see this class.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		final merlin.data.egress.geom.EgressCorridor corr = new merlin.data.egress.geom.EgressCorridor(
				getName(),
				d_door1.conn,
				d_door2.conn,
				d_door1.attachedEdge,
				d_door2.attachedEdge,
				getBoundary()
		);
		// Runs after construction because the converted doors need the new corridor as their
		// owner.
		convertParams(corr);
		return corr;
	}
	/**
	 * Order matters only in that both doors are set before tags, speed modifier and direction; all
	 * values come from fields prepared by readObject.
	 */
	protected void convertParams(final merlin.data.egress.geom.EgressCorridor corr)
	{
		corr.setDoor1(d_door1.convert(corr));
		corr.setDoor2(d_door2.convert(corr));
		corr.setOccTags(d_tags);
		corr.setSpeedModifier(d_speedModifier);
		corr.setDirectionVec(d_dirVec);
	}
	
	public void getConnectors(Collection<? super IEgressConnector> connectors)
	{}
	
	@SuppressWarnings("unchecked")
	public Class<? extends IEgressObj>[] getTopoTypes()
	{return null;}
	
	public Collection<? extends IEgressObj> getConnections()
	{return null;}
	
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{return false;}
	
	public void disconnectFrom(IEgressObj conn)
	{}
	
	public void connectTo(IEgressObj conn)
	{}
	
	public void writeTopology(ObjectOutputStream oos)
	throws IOException
	{}
	
	/**
	 * Reads the contained-object set, then the first door's connection, then the second door's.
	 * The writer must emit them in that order, and both doors must already exist.
	 */
	public void readTopology(ObjectInputStream ois)
	throws IOException, ClassNotFoundException
	{
		d_containedObjs = (Set<IEgressObj>)ois.readObject();
		d_door1.conn = (IEgressOccupiable)ois.readObject();
		d_door2.conn = (IEgressOccupiable)ois.readObject();
	}
	
	public boolean updateTopo()
	{return false;}
	
	public Point3d astarGetTestPoint()
	{return null;}
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{return null;}
	public Point3d astarGetSharedPt(IEgressObj adj)
	{return null;}
	
	public AABox getBounds() {return null;}
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) {return null;}
	public void pickPoints(
			IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN,
			double maxDist, ITest<AABox> tester, IDisplayProps dprops)
	{}
	public void pickBox(
			IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dprops)
	{}
	public void getAll(Consumer<Object> result, IIsectFilter filter)
	{}
	public void setGeom(IGeomNode geom)
	{}
	public IGeomNode getGeom()
	{return null;}
	
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops)
	{}
	
	public Set<String> getOccTags()
	{return Collections.emptySet();}
	public void setOccTags(Set<String> tags)
	{}
	
	/**
	 * Builds the corridor's outline from the two door edges, the edge parameter and the width in
	 * Geometry.LENGTH_UNIT.
	 */
	protected Point3d[] getBoundary()
	{return EgressCorridor.getBoundary(d_door1.attachedEdge,d_tloc,d_door2.attachedEdge,d_width.getValue(Geometry.LENGTH_UNIT));}
	private static Point3d[] getBoundary(
			LineSeg edge1, double edgeT, LineSeg edge2, double width)
	{
		final Point3d[] points = StrutUtil.calcStrutBoundary(edge1, edge2, edgeT, width);
		// Only a four-point outline counts as valid; a null result or a result of any other length
		// yields null, and that null goes to the new corridor's constructor.
		if(points == null || points.length != 4)
			return null;
		else
			return points;
	}
	
	/**
	 * Holds one end of a corridor: the edge it attaches to, its width, its open state, an optional
	 * flowrate and the occupiable it connects to.
	 */
	public static class DoorInfo
	extends NamedMerlinObj
	implements Serializable, Cloneable
	{
		static final long serialVersionUID = 1;
		public Object corridor;
		public LineSeg attachedEdge;
		public UnitDouble width;
		public IVariant<Boolean> state;
		public IEgressFlowrate flowrate;
		public IEgressOccupiable conn;
		
		public DoorInfo(
				EgressCorridor corridor,
				LineSeg attachedEdge,
				UnitDouble width,
				IVariant<Boolean> state,
				IEgressFlowrate flowrate,
				IEgressOccupiable conn)
		{
			this.corridor = corridor;
			this.attachedEdge = attachedEdge;
			this.width = width;
			this.state = state;
			this.flowrate = flowrate;
			this.conn = conn;
		}
		/**
		 * Creates the equivalent door of the replacement corridor, passing every field except the
		 * owner unchanged.
		 */
		protected merlin.data.egress.geom.EgressCorridor.DoorInfo convert(
				final merlin.data.egress.geom.EgressCorridor corr)
		{
			return new merlin.data.egress.geom.EgressCorridor.DoorInfo(
					corr,
					attachedEdge,
					width,
					state,
					flowrate,
					conn
			);
		}
	}
}
