/*
 * Models a queue path as an ordered composite that accepts only QueuePathNode members, draws them
 * as arrowed segments and edits them through generic property keys (follow-path flag, spacing
 * distribution, restricted profiles, tags). The path shape is cached in d_lastKnownGeom, as a
 * polyline, point or empty geometry. readObject always rebuilds the cache, while getGeom rebuilds
 * it only when the current node count equals d_numNodes, which doModify records. getRestoreObj and
 * restoreFrom carry that cached shape through a restore point. Most egress topology methods do
 * nothing, and the A* queries are passed to the first node.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class QueuePath extends GeomComposite<QueuePathNode>implements IQueueElement, IEgressObj, IDirectDependent<MerlinData>
{

	static final long serialVersionUID = 1L;

	/**
	 * Read through isForceFollowPath or the FOLLOW_PATH property; defaults to false.
	 */
	private boolean d_forceFollowPath = false;
	/**
	 * Defaults to a constant 1 m; readObject puts back the same default when the stream has none.
	 */
	private IDistributedVal<UnitDouble> d_customSpacingAmt = new ConstantCurve(new UnitDouble(1.0, SI.METER));
	@SkipDep
	private Collection<OccProfile> d_restrictedProfiles = new LinkedIdentityHashSet<>();
	private Set<Tag> d_tags;
	// Last known path geometry built from the node locations.
	private transient IGeom d_lastKnownGeom;
	// Path geometry kept in a restore point and reapplied by restoreFrom.
	private transient IGeom d_restorePointGeom;
	/**
	 * Node count recorded by doModify and readObject; getGeom rebuilds the cached shape only while
	 * it still equals the current count.
	 */
	private transient int d_numNodes;

	public QueuePath(String name)
	{
		super(name);
		d_tags = new LinkedIdentityHashSet<>();
	}

	/* . . Serialization . . */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// Fields are read first so the null checks below can fill in defaults; transient fields
		// arrive unset, so the count and the shape are recomputed at the end.
		ois.defaultReadObject();
		if (d_customSpacingAmt == null) d_customSpacingAmt = new ConstantCurve(new UnitDouble(1.0, SI.METER));
		// A restored collection that is not a Set is copied into an identity set, which keeps the
		// cast in getRestrictedProfiles valid.
		if (d_restrictedProfiles == null)
			d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>();
		else if (!(d_restrictedProfiles instanceof Set)) d_restrictedProfiles = new LinkedIdentityHashSet<OccProfile>(
				d_restrictedProfiles);
		if (d_tags == null) d_tags = new LinkedIdentityHashSet<>();
		d_numNodes = getNodes().size();
		
		updateGeom();
	}

	@Override
	public boolean surrogateEquals(Object obj)
	{
		if (obj == this) return true;
		// Requires the exact same runtime class, so a subclass never equals a QueuePath. Members
		// are then compared as an ordered list, and profiles and tags as sets.
		if (obj == null || !obj.getClass().equals(getClass())) return false;

		QueuePath qp = (QueuePath)obj;
		return Objects.equals(getName(), qp.getName())
				&& this.d_forceFollowPath == qp.d_forceFollowPath
				&& Objects.equals(this.d_customSpacingAmt, qp.d_customSpacingAmt)
				&& theUtil.surrogateSetsEqual(this.d_restrictedProfiles, qp.d_restrictedProfiles)
				&& theUtil.surrogateSetsEqual(this.getTags(), qp.getTags())
				&& theUtil.surrogateListsEqual(getMembers(), qp.getMembers());
	}

	/**
	 * setProperty and getProperty compare keys with ==, so callers must pass these exact
	 * constants, not equal strings.
	 */
	public static final Object FOLLOW_PATH = "QueuePath.FOLLOW_PATH";
	public static final Object CUSTOM_SPACING = "QueuePath.CUSTOM_SPACING";

	public static final Set<Object> PROP_TYPES;

	static
	{
		// Insertion order fixes the order in which the six keys are listed.
		PROP_TYPES = new LinkedHashSet<>();
		PROP_TYPES.add(NAME);
		PROP_TYPES.add(MerlinData.VISIBILITY);
		PROP_TYPES.add(FOLLOW_PATH);
		PROP_TYPES.add(CUSTOM_SPACING);
		PROP_TYPES.add(QueueObject.RESTRICTED_PROFILES);
		PROP_TYPES.add(MerlinData.TAGS);
	}

	@Override
	public Set<Object> getPropTypes(int options)
	{
		// The same shared set is returned for every options value.
		return PROP_TYPES;
	}

	public <T> void setProperty(IPropertySet.Prop<T> prop, T value)
	{
		// The cast to Object selects the untyped overload, so this method does not call itself.
		setProperty((Object)prop, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value)
	{
		// Independent checks: an unknown key is ignored. The value is cast without checking, so a
		// wrong type throws ClassCastException, and a null Boolean fails when it is unboxed.
		if (property == NAME) setName((String)value);
		if (property == MerlinData.VISIBILITY) setVisible((Boolean)value);
		if (property == FOLLOW_PATH) setForceFollowPath((Boolean)value);
		if (property == CUSTOM_SPACING) setCustomSpacingAmt((IDistributedVal<UnitDouble>)value);
		if (property == QueueObject.RESTRICTED_PROFILES) setRestrictedProfiles((Set<OccProfile>)value);
		if(property == MerlinData.TAGS)
		{
			setTags((Set<Tag>) value);
		}
	}

	@Override
	public Object getProperty(Object property) 
	{
		if (property == NAME) return getName();
		if (property == MerlinData.VISIBILITY) return isVisible();
		if (property == FOLLOW_PATH) return isForceFollowPath();
		if (property == CUSTOM_SPACING) return getCustomSpacing();
		if (property == QueueObject.RESTRICTED_PROFILES) return getRestrictedProfiles();
		if(property == MerlinData.TAGS)
		{
			return getTags();
		}
		// Returned for any key that is not in PROP_TYPES.
		return NOT_SUPPORTED;
	}

	public boolean isForceFollowPath()
	{
		return d_forceFollowPath;
	}

	public void setForceFollowPath(boolean isForced)
	{
		d_forceFollowPath = isForced;
		// Each setter raises a change event after it stores the new value.
		changedEvt();
	}

	public IDistributedVal<UnitDouble> getCustomSpacing()
	{
		return d_customSpacingAmt;
	}

	public void setCustomSpacingAmt(IDistributedVal<UnitDouble> val)
	{
		d_customSpacingAmt = val;
		changedEvt();
	}

	public Set<OccProfile> getRestrictedProfiles()
	{
		return (Set<OccProfile>)d_restrictedProfiles;
	}

	/**
	 * Profile names in the set's iteration order; an empty set gives an empty list.
	 */
	public List<String> getRestrictedProfiles_Strings()
	{
		List<String> profs = new ArrayList<>();
		for(OccProfile prof:d_restrictedProfiles)
		{
			profs.add(prof.getName());
		}
		return profs;
	}

	public void setRestrictedProfiles(Set<OccProfile> restrictedProfiles)
	{
		// The given set instance is stored as is, not copied into a new set.
		d_restrictedProfiles = restrictedProfiles;
		changedEvt();
	}
	
	public Set<Tag> getTags()
	{
		return d_tags;
	}
	
	public void setTags(Set<Tag> tags)
	{
		this.d_tags = tags;
		changedEvt();
	}

	@Override
	public Object getRestoreObj()
	{
		// The restore point keeps the shape that was current when it was taken, in a field that
		// restoreFrom reads.
		QueuePath restorePoint = (QueuePath) super.getRestoreObj();
		restorePoint.d_restorePointGeom = restorePoint.d_lastKnownGeom;
		return restorePoint;
	}

	@Override
	public QueuePath clone()
	{
		return (QueuePath)super.clone();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof QueuePath)) return;
		QueuePath qp = (QueuePath)obj;

		// The setter calls below each raise changedEvt, so they are grouped between pauseUpdates
		// and resumeUpdates.
		pauseUpdates();
		super.restoreFrom(obj);
		setRestrictedProfiles(qp.getRestrictedProfiles());
		setForceFollowPath(qp.isForceFollowPath());
		setCustomSpacingAmt(qp.getCustomSpacing());
		setVisible(qp.isVisible());
		setTags(qp.getTags());
		// The stored shape is applied only when the restore point carried one. This object's own
		// restore field is then cleared.
		if (qp.d_restorePointGeom != null)
			setGeom(qp.d_restorePointGeom);
		d_restorePointGeom = null;
		resumeUpdates();
	}

	@Override
	public void setGeom(IGeomNode geom)
	{
		// The node is flattened to a single local geometry before it is applied.
		setGeom(geom.flatten().getLocalGeom());
	}

	public void setGeom(IGeom geom)
	{
		pauseUpdates();
		// Vertex i moves the i-th node in member order. A polyline whose vertex count differs is
		// ignored; for example, 4 vertices against 3 nodes changes nothing. Any other geometry
		// type is also ignored.
		if (geom instanceof PolyLine)
		{
			PolyLine pLine = (PolyLine)geom;
			// Only allow reconstruction when poly-line matches the existing nodes.
			if (pLine.verts.length == getNodes().size())
			{
				int ix = 0;
				for (QueuePathNode node:getNodes())
					node.setLocationAndUpdateRoom(pLine.verts[ix++]);
			}
		}
		else if (geom instanceof Point)
		{
			// A single node is moved to the point's location.
			if (getNodes().size() == 1)
			{
				Point p = (Point)geom;			
				getNodes().iterator().next().setLocationAndUpdateRoom(p.loc);
			}
		}
		resumeUpdates();
	}

	@Override
	public IGeomNode getGeom()
	{
		// If nodes were added or removed after the last doModify, the counts differ and the old
		// cached shape is returned.
		if (d_numNodes == getMembers(QueuePathNode.class).size())
			synchronized (this) { updateGeom(); }
		return GeomNodeUtil.newNode(d_lastKnownGeom);
	}
	
	/**
	 * Rebuilds the cached geometry from the node locations.
	 */
	private void updateGeom()
	{
		// Two or more nodes give a polyline through their locations in member order, one node
		// gives a point, and none gives the empty geometry.
		if (getMembers(QueuePathNode.class).size() >= 2)
		{
			Point3d[] points = new Point3d[getMembers(QueuePathNode.class).size()];
			int ix = 0;
			for (QueuePathNode node:getMembers(QueuePathNode.class))
				points[ix++] = node.getLocation();
			d_lastKnownGeom = new PolyLine(points);
		}
		else if (getMembers(QueuePathNode.class).size() == 1)
		{
			QueuePathNode node = getMembers(QueuePathNode.class).iterator().next();
			d_lastKnownGeom = new Point(node.getLocation());
		}
		else
		{
			d_lastKnownGeom = EmptyGeom.INSTANCE;
		}
	}

	@Override
	public void add(ICompElement obj)
	{
		// Elements that fail the node filter are dropped without an error.
		if (!getFilter().test(obj))
			return;

		super.add(obj);
	}

	@Override
	public void addAll(Collection<? extends ICompElement> objs)
	{
		// Non-node elements are removed before the collection is handed to the parent class.
		super.addAll(theUtil.filter(objs, QueuePathNode.class));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		// Only IEgressOccupiable is reported as a topology type.
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		return getMembers(IEgressObj.class);
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		// Each member is cast to QueuePathNode, which relies on add and addAll letting only nodes
		// in. Returns true as soon as any node has an open spot.
		for (ICompElement comp:getMembers())
			if (((QueuePathNode)comp).hasOpenSpots(type))
				return true;
		return false;
	}

	@Override
	public void disconnectFrom(IEgressObj conn)
	{
		// ignored
	}

	@Override
	public void connectTo(IEgressObj conn)
	{
		// ignored
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		// not needed
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// not needed
	}

	/**
	 * Always reports success; the connect, disconnect and topology read/write methods above do
	 * nothing.
	 */
	@Override
	public boolean updateTopo()
	{
		return true;
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		// Uses the first member, so at least one node is needed; iterator().next() throws on an
		// empty path.
		return ((QueuePathNode) getMembers().iterator().next()).astarProject(obj, p);
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
	{
		return ((QueuePathNode) getMembers().iterator().next()).astarGetSharedPt(adj);
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops)
	{
		// Only Merlin display props are drawn; any other kind gives empty display geometry.
		if (!(dprops instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		IMerlinDispProps globalProps = (IMerlinDispProps)dprops;
		List<QueuePathNode> nodes = new ArrayList<>(getMembers(QueuePathNode.class));
		Collection<IGeom> geoms = new ArrayList<>();

		// A single node or none draws nothing. Otherwise n nodes give n − 1 segments between
		// neighbours.
		if (nodes.size() < 2)
			return DisplayGeom.EMPTY;

		PropsBuilder propBuilder = new PropsBuilder();
		for (int i = 0;i < nodes.size() - 1;i++)
			geoms.addAll(getGeomsForSegment(propBuilder, globalProps, nodes.get(i), nodes.get(i + 1)));
		return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(geoms)), propBuilder.finalizeProps());
	}

	private Collection<IGeom> getGeomsForSegment(PropsBuilder drawProps, IMerlinDispProps globalProps, QueuePathNode node1, QueuePathNode node2)
	{
		Point3d p1 = node1.getLocation();
		Point3d p2 = node2.getLocation();
		// Two nodes at the same location add no segment.
		if (p1.equals(p2))
			return Collections.emptyList();

		List<IGeom> geoms = new ArrayList<>();

		// The arrowhead tip sits at p2. Its base centre is 0.25 back along the unit direction, and
		// its two base corners are 0.25 to each side along the cross product of that direction
		// with node2's face normal. For a segment along +x on a floor with normal +z, the base
		// lies at x − 0.25 and spans 0.5 across.
		double arrowSize = 0.25;
		Vector3d dir = Util3D.vectorN(p1, p2);
		Vector3d planeNormal = node2.getFaceNormal();
		Vector3d perpDir = Util3D.cross(dir, planeNormal);

		Point3d t1 = new Point3d(p2);
		Vector3d scaledPerpDir = Util3D.scale(perpDir, arrowSize);
		Point3d baseCenter = Util3D.sub(p2, Util3D.scale(dir, arrowSize));
		Point3d t2 = Util3D.add(baseCenter, scaledPerpDir);
		Point3d t3 = Util3D.sub(baseCenter, scaledPerpDir);

		// Both the triangle and the line are shifted 0.003 along z.
		TransformInfo ti = TransformUtil.translate(0, 0, 3 / 1000.0).getInfo();

		Color c = Color.BLACK;
		float opacity = 1;
		// With a domain, colour and opacity come from the parent QueueObject; without one, the
		// segment is drawn black and fully opaque.
		if (getDomain() != null)
		{
			QueueObject parent = getDomain().hierarchy.getParent(this);
			c = parent.getColor();
			opacity = parent.getOpacity();
		}
		IPrimProps fprops = globalProps.getFaceProps(this, IMerlinDispProps.EgressType.QUEUE_PATH, null, c, opacity);
		IPrimProps deprops = globalProps.getEdgeProps(this, IMerlinDispProps.EgressType.QUEUE_PATH, c, opacity);

		// Props are added right after their geometry, face props for the triangle and edge props
		// for the line, so the props list stays in step with the geometry list.
		Triangle t = new Triangle(t1, t2, t3).transform(ti, 0);
		geoms.add(t);
		drawProps.add(fprops);

		LineSeg line = new LineSeg(p1, p2).transform(ti, 0);
		geoms.add(line);
		drawProps.add(deprops);
		return geoms;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// No sub-groups are created, which matches canAddGroup returning false.
		return null;
	}

	// restrict only to nodes
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static final Predicate<ICompElement> s_filter = new TypeFilter(QueuePathNode.class);

	@Override
	public Predicate<ICompElement> getFilter()
	{
		// The shared static type filter lets only QueuePathNode elements pass.
		return s_filter;
	}

	@Override
	public boolean canAddGroup()
	{
		return false;
	}

	public Collection<QueuePathNode> getNodes()
	{
		return getMembers(QueuePathNode.class);
	}

	/**
	 * Only the count is recorded here; the shape is rebuilt later by getGeom.
	 */
	@Override
	protected void doModify()
	{
		// Capture the number of nodes to determine if a geometry update is necessary.
		d_numNodes = getNodes().size();
	}

	/**
	 * Keeps every item that is not a node, followed by each node whose hierarchy parent is not
	 * itself in the list. For example, {pathA, n1 under pathA, n2 under pathB} gives {pathA, n2}.
	 */
	public static Collection<IMerlinGeomSrc> pruneQueueTransforms(MerlinData md, Collection<? extends IMerlinGeomSrc> unprunedCollection)
	{
		Collection<IMerlinGeomSrc> forSureKeep = unprunedCollection.stream().filter(obj -> !(obj instanceof QueuePathNode)).collect(Collectors.toList());
		Collection<QueuePathNode> nodes = unprunedCollection.stream().filter(obj -> obj instanceof QueuePathNode).map(obj -> (QueuePathNode)obj).collect(Collectors.toList());

		Collection<QueuePathNode> nodesToKeep = new ArrayList<>();
		for (QueuePathNode node:nodes)
			if (!forSureKeep.contains(md.hierarchy.getParent(node)))
				nodesToKeep.add(node);
		forSureKeep.addAll(nodesToKeep);

		return forSureKeep;
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement)
	{
		// The old profile is removed from a copy of the set. The replacement is added only if it
		// is an OccProfile; otherwise the old profile is just dropped. Setting through setProperty
		// raises a change event.
		assert old != null;
		// Replace within the restricted profiles.
		Set<OccProfile> newProfiles = new LinkedIdentityHashSet<>(getRestrictedProfiles());
		newProfiles.remove(old);
		if (replacement != null && replacement instanceof OccProfile)
			newProfiles.add((OccProfile)replacement);
		setProperty(QueueObject.RESTRICTED_PROFILES, newProfiles);
		
		// Tags are replaced through TagsUtil.
		TagsUtil.replaceDependency(this, old, replacement);
	}

	public void takeDepSnapshot(DepList deps)
	{
		// Profiles and tags are both recorded with weak links.
		deps.add(DLink.WEAK, getRestrictedProfiles());
		deps.add(DLink.WEAK, getTags());
	}
}
