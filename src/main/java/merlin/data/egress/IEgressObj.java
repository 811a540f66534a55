/*
 * Contract for egress objects that link to each other in a topology. They report which neighbour
 * types they accept, their current links and whether slots are free. They also connect and
 * disconnect, and they read and write the topology apart from their own data. For A* path search
 * they project points toward a target and give a point shared with it.
 */
package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.util.theUtil;

public interface IEgressObj extends IRestorable, ICompElement, IMerlinGeomSrc {
	@SuppressWarnings("unchecked")
	Class<? extends IEgressObj>[] getTopoTypes();
	Collection<? extends IEgressObj> getConnections();
	
	/**
	 * Passes the full connection collection and the class to theUtil.filter, typing the result as
	 * T.
	 */
	default <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> type) {
		return theUtil.filter(getConnections(), type);
	}

	boolean hasOpenSpots(Class<? extends IEgressObj> type);
	
	void disconnectFrom(IEgressObj linkingParent);
	
	void connectTo(IEgressObj linkingParent);
	
	void writeTopology(ObjectOutputStream obj) throws IOException;
	void readTopology(ObjectInputStream in) throws IOException, ClassNotFoundException;
	
	boolean updateTopo();
	
	@Override
	void restoreFrom(Object obj);
	
	Point3d astarProject(IEgressObj target, Point3d p3d);
	Point3d astarGetSharedPt(IEgressObj target);
}
