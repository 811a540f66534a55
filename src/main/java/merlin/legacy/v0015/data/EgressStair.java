/*
 * Stands in for an older serialized egress stair and, when read from a stream, replaces itself
 * with the current merlin.data.egress.geom.EgressStair. The stored fields hold two attached 3D
 * edges, a parameter along them, a stair width, two door widths and rise/run. readResolve turns
 * the edges into LineSeg objects and builds a four-corner boundary with
 * StrutUtil.calcStrutBoundary. It then copies the door widths and display state onto the new
 * stair. The egress-interface overrides return fixed values or do nothing, so the stair's real
 * behaviour comes from the resolved object.
 */
package merlin.legacy.v0015.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

public class EgressStair extends AEgressComp implements Serializable
{
	static final long serialVersionUID = 1L;	
	
	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	private double d_tloc;
	private UnitDouble d_width;
	private UnitDouble d_door1Width;
	private UnitDouble d_door2Width;
	private UnitDouble d_rise, d_run;
	
	@SuppressWarnings("unused")
	private EgressStair()
	{
		super("");
	}
	
	@Override
	public boolean updateTopo(){ return false; }

	@Override
	public Point3d astarGetTestPoint() {
		return new Point3d();
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return null;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return null;
	}
	
	//-------------------------------------------------------------------------
	// Read/Write
	//-------------------------------------------------------------------------
	
	@SuppressWarnings("unused") // found via reflection
	private Object readResolve() throws ObjectStreamException
	{
		// The boundary comes from the stored edges, d_tloc and d_width; it can be null when the
		// strut calculation does not give four points, and that null goes straight into the
		// constructor.
		final merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(getName(),
			null, null, convert(d_attachedEdge1),  convert(d_attachedEdge2),
			d_rise, d_run, getBoundary());
		
		// A door width that is null in the stream falls back to EgressCorridor.DOOR_STAIR_WIDTH,
		// so both doors of the new stair always get a width.
		stair.getDoor1().setWidth(d_door1Width==null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
		stair.getDoor2().setWidth(d_door2Width==null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);
		
		// Visibility, colour and opacity come from the base class state read with this object and
		// are carried over unchanged.
		stair.setVisible(isVisible());
		stair.setColor(getColor());
		stair.setOpacity(getOpacity());
		
		return stair;
	}

	/**
	 * Copies only the two endpoints; a null segment throws a NullPointerException on the field
	 * access.
	 */
	private static LineSeg convert(LineSeg3D ls)
	{
		return new LineSeg(ls.p1, ls.p2);
	}
	
	private Point3d[] getBoundary()
	{
		// The width is reduced to a plain double in Geometry.LENGTH_UNIT before the strut
		// calculation, so both edges and the width share one length unit.
		return getBoundary(convert(d_attachedEdge1),  d_tloc,
			convert(d_attachedEdge2),  d_width.getValue(Geometry.LENGTH_UNIT));
	}
	private static Point3d[] getBoundary(LineSeg edge1,  double edgeT,
		LineSeg edge2,  double width)
	{
		final Point3d[] points =
			StrutUtil.calcStrutBoundary(edge1, edge2, edgeT, width);
		
		// A null result or any point count other than four yields null, so callers see either a
		// quadrilateral or null.
		if (points==null || points.length!=4) return null;
		return points;
	}

	@Override
	public void getConnectors(
		Collection<? super IEgressConnector> connectors) {	
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
	}

	@Override
	public void connectTo(IEgressObj conn) {		
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {		
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return null;
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return null;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return false;
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException,
			ClassNotFoundException {		
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {		
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return null;
	}

	@Override
	public IGeomNode getGeom() {
		return null;
	}

	@Override
	public void setGeom(IGeomNode geom) {		
	}

	@Override
	public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() {
		// The raw, immutable empty list satisfies the generic return type through an unchecked
		// conversion.
		return Collections.EMPTY_LIST;
	}

	@Override
	public Set<String> getOccTags() {
		return Collections.emptySet();
	}

	@Override
	public void setOccTags(Set<String> occIds) {
		// ignore
	}
}
