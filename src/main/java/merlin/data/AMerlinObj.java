package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinOIS;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.theUtil;

/**<P><B>Purpose:</B> provide basic implementation of IMerlinObj for most classes
 * that implement it.</P>
 */
public abstract class AMerlinObj extends ADomainObject<MerlinData> implements
	IMerlinObj, Serializable
{
	static final long serialVersionUID = 1L;
	
	/**
	 * -1 marks an id not yet assigned; the constructor replaces it straight away.
	 */
	private long d_resultsId = -1;
	
	public AMerlinObj()
	{
		generateResultsIds();
	}
	
	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		return Collections.emptyList();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}
	
	public void generateResultsIds(ResultsIdGen ids)
	{
		d_resultsId = ids.nextId();
	}
	
	protected void generateResultsIds()
	{
		generateResultsIds(ResultsIdGen.INSTANCE);
	}
	
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException
	{
		in.defaultReadObject();
		// Deserialized objects keep their stored results id unless the stream asks for new ids,
		// for example so copies do not collide with existing ones.
		if(MerlinOIS.getResetResultsId(in))
			generateResultsIds();
	}
	
	@Override
	public Object clone()
	{
		AMerlinObj clone = (AMerlinObj) super.clone();
		// A clone gets its own results id so it is never confused with the original in results.
		clone.generateResultsIds();
		return clone;
	}
	
	/**
	 * Final, so subclasses cannot replace the inherited identity semantics that identity-based
	 * sets depend on.
	 */
	@Override
	public final int hashCode()
	{
		return super.hashCode();
	}
	
	@Override
	public final boolean equals(Object obj)
	{
		return super.equals(obj);
	}
	
	@Override
	public long getResultsId() {return d_resultsId;}
	public void setResultsId(long id) {d_resultsId = id;}
	
	/**<P><B>Purpose:</B> support removal of the object from the domain.</P>
	 * 
	 * <P><B>Detailed Description:</B> removes the object (and its children)
	 * from the topology and geometry lookups, and removes it from the change
	 * listener hierarchy.</P>
	 * @param domain
	 * @param parent
	 */
	@SuppressWarnings("unchecked")
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
	{
		//remove topology
		if(this instanceof IEgressObj)
			domain.topology.remove((IEgressObj) this);
		
		//remove geometry
		if(this instanceof IMerlinGeomSrc)
			domain.geomLocation.remove((IMerlinGeomSrc) this);
		
		//remove children (geometry/topology/listeners)
		for(IMerlinObj child : this.getChildren())
			child.setDomain(null, this);
		
		//remove change listening
		this.removedEvt(this);
		((MerlinData) getDomain()).hierarchy.removeFromHierarchy(this);
	}
	
	/**<P><B>Purpose:</B> support addition of the object to the domain.</P>
	 * 
	 * <P><B>Detailed Description:</B> adds the object to the change listener
	 * hierarchy, adds its children, and adds it to the geometry and topology
	 * lookups.</P>
	 * @param domain
	 * @param parent
	 */
	@SuppressWarnings("unchecked")
	protected void addToDomain(MerlinData domain, IMerlinObj parent)
	{
		//add change listening
		domain.hierarchy.addToHierarchy(parent, this);
		// The added event fires once the object is in the hierarchy, before its children and its
		// geometry and topology entries are registered.
		this.addedEvt(this);
		
		//add children (geometry/topology/listeners)
		for(IMerlinObj child : this.getChildren())
			child.setDomain(domain, this);
		
		//add geometry
		if(this instanceof IMerlinGeomSrc)
			domain.geomLocation.add((IMerlinGeomSrc) this);
		
		//add topology
		if(this instanceof IEgressObj)
			domain.topology.add((IEgressObj) this);
	}
	
	/**<P><B>Purpose:</B> support the composite design pattern by delegating to
	 * addToDomain() and removeFromDomain() methods.</P>
	 * 
	 * <P><B>Detailed Description:</B> removes the object from its prior domain
	 * (if any) and adds it to the new domain (if non-null).</P>
	 */
	@Override
	public void setDomain(MerlinData domain, IMerlinObj parent)
	{
		// Setting the same domain again is a no-op, so no remove and re-add events fire.
		if(getDomain() == domain)
			return;
		
		if(getDomain() != null)
		{
			// Removal and addition each run with updates paused so listeners see one batched
			// change, not one per child.
			pauseUpdates();
			removeFromDomain((MerlinData) getDomain(), parent);
			resumeUpdates();
		}
		
		// The domain changes between the two steps, so removal still sees the old domain and
		// addition sees the new one.
		super.setDomain(domain);
		
		if(domain != null)
		{
			pauseUpdates();
			addToDomain((MerlinData) getDomain(), parent);
			resumeUpdates();
		}
	}
	
	protected <T extends IMerlinObj> void addChild(T child)
	{
		child.setDomain(getDomain(), this);
		changedEvt(MerlinData.CHILD_ADDED);
	}
	
	protected <T extends IMerlinObj> void addChildren(T... children)
	{
		addChildren(Arrays.asList(children));
	}
	
	protected <T extends IMerlinObj> void addChildren(Collection<T> children)
	{
		pauseUpdates();
		for(T child : children)
			addChild(child);
		resumeUpdates();
	}
	
	protected <T extends IMerlinObj> void removeChild(T child)
	{
		child.setDomain(null, this);
		changedEvt(MerlinData.CHILD_REMOVED);
	}
	
	protected <T extends IMerlinObj> void removeChildren(T... children)
	{
		removeChildren(Arrays.asList(children));
	}
	
	protected <T extends IMerlinObj> void removeChildren(Collection<T> children)
	{
		pauseUpdates();
		for(T child : children)
			removeChild(child);
		resumeUpdates();
	}
	
	protected static boolean changesExclusiveTo(Object[] changeList,
			Object... changes)
	{
		// An empty change list counts as not exclusive, so a bare change event still notifies
		// parents and updates lookups.
		if(changeList.length == 0)
			return false;
		
		for(Object c1 : changeList)
		{
			boolean found = false;
			for(Object c2 : changes)
				if(c1 == c2)
				{
					found = true;
					break;
				}
			if(!found)
				return false;
		}
		return true;
	}
	
	@Override
	public boolean changedEvt(Object... changes)
	{
		// Changes that only affect selection skip parent notification; any other change marks
		// parent composites changed and dirties their property caches.
		if(!changesExclusiveTo(changes, MerlinData.SELECTION_CHANGED))
		{
			//TODO: set up a collection that keeps track of ordering of parents
			//since just because it was cached first does not necessarily mean
			//that it is closest on the tree. Instead of a Set, construct a list
			//then reverse it so the last elements are first...
			Set<Object> parents = new LinkedIdentityHashSet();
			// An identity set with insertion order, so a parent that is also a proxy parent is
			// notified only once.
			parents.add(getParent());
			
			//if our proxy is a child of a composite, that composite needs to
			//be notified the same as any direct parent would.
			if(this instanceof ICompElement)
			{
				Collection<Object> proxyParents = Proxy.
						getProxyParents((ICompElement) this, true);
				if(proxyParents != null)
					parents.addAll(proxyParents);
			}
			
			for(Object parent : parents)
				if(parent instanceof Composite)
				{
					((Composite) parent).changedEvt();
					((Composite) parent).markPropsCacheDirty();
				}
		}
		if(getDomain() != null)
		{
			// Geometry is relocated unless the changes only concern selection, visibility or
			// connection, which leave the shape unchanged.
			if(this instanceof IMerlinGeomSrc && !changesExclusiveTo(
					changes, MerlinData.SELECTION_CHANGED,
					MerlinData.VISIBILITY, MerlinData.CONNECTION))
				((MerlinData) getDomain()).geomLocation.update(
						(IMerlinGeomSrc) this);
			// Topology is refreshed only when the change list includes the topology change.
			if(this instanceof IEgressObj && theUtil.contains(
					MerlinData.TOPOLOGY, changes))
				((MerlinData) getDomain()).topology.changed(
						(IEgressObj) this);
		}
		return super.changedEvt(changes);
	}
}
