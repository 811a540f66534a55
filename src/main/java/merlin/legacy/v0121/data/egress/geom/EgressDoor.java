/*
 * Turns a serialized egress door into a merlin.data.egress.geom.EgressDoor when it is
 * deserialized. readObject supplies a default open state, then readResolve converts both attached
 * 3D edges to LineSeg, computes the door outline with StrutUtil, builds the replacement door, and
 * passes state, direction and flowrate across in convertProps. The remaining graph, picking and
 * display methods do nothing or return null, false or an empty set.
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

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.legacy.v0121.geom.StrutUtil;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;

public class EgressDoor
extends AEgressComp
implements Serializable
{
	static final long serialVersionUID = 1;
	
	protected boolean d_forceAsExit;
	protected LineSeg3D d_attachedEdge1;
	protected LineSeg3D d_attachedEdge2;
	protected double d_tloc;
	/**
	 * A plain number passed straight to the strut calculation, unlike the corridor's UnitDouble
	 * width, which is converted to a length unit first.
	 */
	protected double d_width;
	protected Vector2d d_dirVec;
	protected IEgressOccupiable d_comp1;
	protected IEgressOccupiable d_comp2;
	/**
	 * Serialized doors without a state get a constant true in readObject.
	 */
	protected IVariant<Boolean> d_state;
	protected IEgressFlowrate d_flowrate;
	
	public EgressDoor()
	{
		super("");
	}
	
	/**
	 * Runs before readResolve, so d_state is never null when convertProps combines it with the
	 * direction.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		if(d_state == null)
			d_state = new ConstVariant<Boolean>(true);
	}
	/**
	 * The returned door replaces this instance in the deserialized graph.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// Both attached edges must be non-null here, because convert reads their endpoints.
		final Point3d[] boundary = getBoundary();
		final merlin.data.egress.geom.EgressDoor door = new merlin.data.egress.geom.EgressDoor(
				getName(),
				d_forceAsExit,
				d_comp1,
				d_comp2,
				d_attachedEdge1,
				d_attachedEdge2,
				boundary
		);
		convertProps(door);
		return door;
	}
	/**
	 * Called after the constructor so that the state and flowrate are set on the finished
	 * replacement door.
	 */
	protected void convertProps(final merlin.data.egress.geom.EgressDoor door)
	{
		// The door's state and its direction vector are merged into one raw state by the
		// replacement class, so d_dirVec has no separate setter.
		door.setRawState(merlin.data.egress.geom.EgressDoor.convertState(d_state,d_dirVec));
		door.setFlowrate(d_flowrate);
	}
	/**
	 * Unlike the corridor, the result is not checked for having four points; whatever StrutUtil
	 * returns goes to the new door's constructor.
	 */
	protected Point3d[] getBoundary()
	{return StrutUtil.calcStrutBoundary(convert(d_attachedEdge1),convert(d_attachedEdge2),d_tloc,d_width);}
	/**
	 * Keeps only the two endpoints p1 and p2 of the 3D segment, which is the form the strut
	 * calculation accepts.
	 */
	private static LineSeg convert(final LineSeg3D ls)
	{return new LineSeg(ls.p1,ls.p2);}
	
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
	 * Reads nothing from the stream, so the door's connections come only from the fields restored
	 * by defaultReadObject.
	 */
	public void readTopology(ObjectInputStream ois)
	throws IOException, ClassNotFoundException
	{}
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
}
