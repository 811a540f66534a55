/*
 * Tracks pending additions, changes and removals of egress objects and, on update, rebuilds the
 * connections between them. add, remove and changed only record objects in three identity sets,
 * and keep each object in at most one pending state. update then drops the old links of added and
 * changed objects and unlinks removed ones from their neighbours. It then searches the domain's
 * spatial locators for overlapping candidates of compatible types and lets each candidate rebuild
 * its own links. Domain updates are paused for the whole pass, and the sets are replaced
 * afterwards.
 */
package merlin.data.egress;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.LinkedIdentityHashSet;

public class EgressTopology {

    private static final boolean DEBUG_PROGRESS = false;

    /**
     * Supplies the search locators and the pause/resume of update events that update relies on.
     */
    private final MerlinData d_domain;

    /**
     * When false, add, remove and changed record nothing, so the sets stay empty and update never
     * does any work.
     */
    private final boolean d_enabled;

    /**
     * The pending sets are identity-based and insertion-ordered; reset replaces all three with new
     * empty sets.
     */
    private Set<IEgressObj> d_adds;

    private Set<IEgressObj> d_changes;

    private Set<IEgressObj> d_removes;

    /**
     * Set while update runs, so that an update reached again on the same thread, through events
     * raised during the pass, returns at once instead of reprocessing the same sets.
     */
    private boolean d_updateLock = false;


    public EgressTopology(final MerlinData domain, final boolean enabled) {

        d_domain = domain;

        d_enabled = enabled;

        reset();
    }


    public synchronized void add(final IEgressObj obj) {
        if (!d_enabled) {
            return;
        }

        // An object removed and then re-added before an update cancels the pending removal and is
        // treated as changed, so its links are rebuilt rather than created fresh.
        if (!d_removes.remove(obj)) {
            d_adds.add(obj);
        } else {
            changed(obj);
        }
    }


    public synchronized void remove(final IEgressObj obj) {
        if (!d_enabled) {
            return;
        }

        // Removing an object that is still pending as an add just forgets it, since it was never
        // connected; otherwise any pending change is dropped in favour of the removal.
        if (!d_adds.remove(obj)) {
            d_changes.remove(obj);
            d_removes.add(obj);
        }
    }


    public synchronized void changed(final IEgressObj obj) {
        if (!d_enabled) {
            return;
        }

        // A pending add or remove already causes full reprocessing, so a change is recorded only
        // for objects in neither set.
        if (!d_adds.contains(obj) && !d_removes.contains(obj)) {
            d_changes.add(obj);
        }
    }


    /**
     * Cuts every link between obj and its neighbours in both directions. The connection list is
     * copied first, so the loop is unaffected if disconnectFrom alters the list that
     * getConnections returns.
     */
    private void markDirty(final IEgressObj obj) {

        // cache connections
        final List<IEgressObj> conns = new ArrayList<IEgressObj>(
                                           obj.getConnections());

        // remove connections
        for (final IEgressObj conn : conns) {
            conn.disconnectFrom(obj);
            obj.disconnectFrom(conn);
        }
    }


    /**
     * True when type is the same as, or a subclass or implementation of, any entry in types; an
     * empty array gives false.
     */
    private static boolean isDescendent(final Class<?> type,
            final Class<?>[] types) {
        for (final Class<?> parent : types) {
            if (parent.isAssignableFrom(type)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Dirty while any of the three pending sets holds an object.
     */
    public boolean isDirty() {
        return !d_adds.isEmpty() || !d_changes.isEmpty() || !d_removes.isEmpty();
    }


    public synchronized void update() {
        if (d_updateLock || !isDirty()) {
            return;
        }

        // Domain events are held while links are rewritten and released in the finally block,
        // which also clears the lock even if a step throws. The pending sets are reset only after
        // a pass completes without throwing.
        d_updateLock = true;
        d_domain.pauseUpdates();
        try {
            // 1. make a copy of all the changes.  use a copy because we need to
            //    ensure that the adds/changes/removes sets aren't modified while
            //    we are processing the Egress changes (which may trigger other
            //    events).
            final List<IEgressObj> added = new ArrayList<IEgressObj>(d_adds);
            final List<IEgressObj> changed = new ArrayList<IEgressObj>(
                                                 d_changes);
            final List<IEgressObj> removed = new ArrayList<IEgressObj>(
                                                 d_removes);

            // 2. mark added/changed objects as dirty
            for (final IEgressObj add : added) {
                markDirty(add);
            }

            for (final IEgressObj changed1 : changed) {
                markDirty(changed1);
            }

            // 3. disconnect removed
            for (final IEgressObj remove : removed) {
                // Removed objects are not told to disconnect, so they keep their own lists; only
                // their neighbours drop the reference to them.
                for (final IEgressObj conn : remove.getConnections()) {
                    conn.disconnectFrom(remove);
                }
            }

            // 4. find objects that are dirty
            final Set<IEgressObj> dirtyObjs = new LinkedIdentityHashSet();

            dirtyObjs.addAll(added);
            dirtyObjs.addAll(changed);

            // When only removals are pending there is nothing to reconnect, so the search is
            // skipped, and the sets are still reset below.
            if (!dirtyObjs.isEmpty()) {

                // 5. update the search grids
                d_domain.updateSearches();

                // 6. find all the potential connections
                final Set<PotentialConn> potConns = findPotentialConns(
                                                        dirtyObjs);

                // 7. make connections
                makeConnections(potConns);
            }

            reset();
        } finally {
            d_domain.resumeUpdates();
            d_updateLock = false;
        }
    }


    private void reset() {
        d_adds = new LinkedIdentityHashSet();
        d_changes = new LinkedIdentityHashSet();
        d_removes = new LinkedIdentityHashSet();
    }


    private Set<PotentialConn> findPotentialConns(
        final Set<IEgressObj> dirtyObjs) {
        final Set<PotentialConn> potConns = new LinkedHashSet<PotentialConn>();

        for (final IEgressObj dirtyObj : dirtyObjs) {
            findPotentialConns(dirtyObj, potConns);
        }

        return potConns;
    }


    /**
     * For one object, records a pair with every other geometry source that overlaps its bounds
     * within 1e-6, whose class matches one of the object's topology types, and that still has an
     * open spot for the object's class. Agents are found through a separate locator, which is
     * searched only when an agent type is among the topology types.
     */
    private void findPotentialConns(final IEgressObj obj,
            final Set<PotentialConn> potConns) {

        // extract the search values
        final AABox searchBox = obj.getBounds();
        final Class<? extends IEgressObj>[] topoTypes = obj.getTopoTypes();

        // just checking for intersections, the reported information doesn't
        // matter.  The tol is in problem units (since the searchBox is in
        // problem units.)
        final double tol = 1e-6;
        final ITest<AABox> test = (ITest) new AABoxTest(searchBox, tol);

        final IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {

            @Override
            public void mark(final IDisplayableGeomSrc src,
                             Containment ctmt) {
                if (src != obj && isDescendent(src.getClass(), topoTypes)) {
                    if (((IEgressObj)src).hasOpenSpots(obj.getClass())) {
                        potConns.add(new PotentialConn(obj, (IEgressObj)src));
                    }
                }
            }


        };
        d_domain.geomLocation.getLocator().find(test, result, 3);

        if (isDescendent(EgressAgent.class, topoTypes)) {
            d_domain.agentOverlapDetector.getLocator().find(test, result, 3);
        }
    }


    /**
     * Collects both ends of every candidate pair once, then asks each object to rebuild its
     * topology. When updateTopo reports true, each non-null neighbour is told to link back, so the
     * link exists on both sides.
     */
    private void makeConnections(final Set<PotentialConn> potConns) {
        // find which objects need updating
        Set<IEgressObj> updateObjs = new LinkedIdentityHashSet(potConns.size() *
                                         2);
        for (final PotentialConn potConn : potConns) {
            updateObjs.add(potConn.obj1);
            updateObjs.add(potConn.obj2);
        }

        int counter = 0;

        // make the connections
        for (IEgressObj obj : updateObjs) {
            if (obj.updateTopo()) {
                for (final IEgressObj conn : obj.getConnections()) {
                    if (conn != null) {
                        conn.connectTo(obj);
                    }
                }
            }
        }
    }

    /**
     * A possible connection between two objects.
     */
    private static final class PotentialConn {
        public final IEgressObj obj1;

        public final IEgressObj obj2;


        public PotentialConn(final IEgressObj o1, final IEgressObj o2) {
            obj1 = o1;
            obj2 = o2;
        }


        /**
         * The hash is a sum and equality ignores order, so the pair (a, b) found from a and the
         * pair (b, a) found from b collapse into one entry of the candidate set; members are
         * compared by identity.
         */
        @Override
        public int hashCode() {
            return obj1.hashCode() + obj2.hashCode();
        }


        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }

            if (!(obj instanceof PotentialConn)) {
                return false;
            }

            final PotentialConn c1 = (PotentialConn)obj;

            return ((obj1 == c1.obj1) && (obj2 == c1.obj2)) ||
                   ((obj1 == c1.obj2) && (obj2 == c1.obj1));
        }

    }
}
