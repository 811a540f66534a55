/*
 * Keeps the set of floors and which one is active, and guarantees at least one floor:
 * construction, reset and removal of the last member all insert a default floor at 0 m. It finds
 * floors by elevation and returns the floors around an elevation by binary search. It also lazily
 * builds one convex clipping region per floor from its Z filter, resolving default bounds against
 * the elevations of neighbouring floors. Adding or removing floors, and elevation or filter
 * changes reported by a floor, drop the cached regions so they are rebuilt on the next request.
 */
package merlin.data.egress;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theUtil;

public class FloorComposite extends Composite<Floor> {
    static final long serialVersionUID = 1L; // don't change it

    public static final Object ACTIVE_FLOOR_CHANGED =
        "FloorComposite.ACTIVE_FLOOR_CHANGED";

    @SkipDep
    private Floor d_activeFloor;

    /**
     * Null means stale or not yet built. The map is keyed by identity and is transient, so a
     * deserialized composite rebuilds its regions on first use.
     */
    @SkipDep
    private transient Map<Floor, ConvexHull> d_clippingRegions;

    /**
     * Accepts only Floor elements.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[] { Floor.class });

    public FloorComposite() {
        super(Intl.intl("Floors"));

        addDefFloor();
    }

    @Override
    public void restoreFrom(final Object obj) {
        pauseUpdates();
        super.restoreFrom(obj);

        setActive(((FloorComposite)obj).d_activeFloor);
        resumeUpdates();
    }

    private void addDefFloor() {
        final Floor floor = new Floor(new UnitDouble(0.0, SI.METER)); // default floor

        pauseUpdates();
        add(floor);
        // The new floor becomes active only when it is the sole member, that is, when the
        // composite was empty.
        if (getMembers().size() == 1) {
            setActive(floor);
        }
        resumeUpdates();
    }


    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }


    @Override
    public FloorComposite newGroup(String name) {
        return null; // No subgroups in this composite
    }


    @Override
    public void add(final ICompElement obj) {
        pauseUpdates();
        super.add(obj);

        // A new floor changes which floor lies above another, so every region goes stale.
        invalidateClippingRegions();
        resumeUpdates();
    }


    @Override
    public boolean remove(final ICompElement obj) {
        pauseUpdates();

        final boolean result = super.remove(obj);
        // After a successful removal, an empty composite gets a fresh default floor, which then
        // becomes active. If the removed floor was the active one, the first remaining member
        // takes over.
        if (result) {
            // handle the active floor
            if (getMembers()
                .isEmpty()) {
                addDefFloor();
            } else if (d_activeFloor == obj) {
                setActive((Floor)getMembers().iterator().next());
            }

            invalidateClippingRegions();
        }

        resumeUpdates();
        return result;
    }


    public Floor getActive() {
        return d_activeFloor;
    }


    public void setActive(final Floor floor) {
        if (floor == d_activeFloor) {
            return;
        }

        pauseUpdates();
        if (d_activeFloor != null) {
            d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
        }
        d_activeFloor = floor;
        if (d_activeFloor != null) {
            d_activeFloor.changedEvt(ACTIVE_FLOOR_CHANGED);
        }

        changedEvt(ACTIVE_FLOOR_CHANGED);
        resumeUpdates();
    }


    /**
     * Returns the first member whose working Z is within 1e-6 of loc, or null when no member is.
     */
    public Floor getFloor(final UnitDouble loc) {
        for (Floor floor : getMembers(Floor.class)) {
            if (floor.getWorkingZ().epsilonEquals(loc, 1e-6)) {
                return floor;
            }
        }

        return null;
    }


    public Floor[] getSurroundingFloors(final UnitDouble loc) {
        return getSurroundingFloors(loc, 1e-6);
    }


    /**
     * Returns {floor at or below loc, floor above loc}, with null where no such floor exists;
     * members must be in ascending working-Z order for the binary search, and values within tol
     * count as equal. Example with floors at 0, 3 and 6 m: loc 4 has insertion point 2,
     * binarySearch returns -3 and ix becomes 1, giving {3 m, 6 m}; loc 3 matches index 1 and gives
     * the same result; loc -1 gives ix -1 and {null, 0 m}; loc 7 gives ix 2 and {6 m, null}.
     */
    public Floor[] getSurroundingFloors(final UnitDouble loc,
                                        final double tol) {
        final List<Floor> floors = new ArrayList(getMembers(Floor.class));
        assert !floors.isEmpty();

        int ix = Collections.binarySearch(floors, loc, new Comparator<Object>() {

            @Override
            public int compare(final Object o1, final Object o2) {
                final Floor floor = (Floor)o1;
                final UnitDouble v = (UnitDouble)o2;

                final double v1 = floor.getWorkingZ().getValue(
                                      Geometry.LENGTH_UNIT);
                final double v2 = v.getValue(Geometry.LENGTH_UNIT);

                return theUtil.compare(v1, v2, tol);
            }

        });

        if (ix < 0) {
            // binarySearch reports a miss as -(insertionPoint) - 1, so -ix - 2 equals
            // insertionPoint - 1, the index of the last floor below loc.
            ix = -ix - 2; // for negative numbers, it is -(ixOfLargerNums)-1
        }

        if (ix < 0) {
            return new Floor[] { null, floors.get(0) };
        } else if (ix == (floors.size() - 1)) {
            return new Floor[] { floors.get(ix), null };
        } else {
            return new Floor[] { floors.get(ix), floors.get(ix + 1) };
        }
    }


    /**
     * First hoists floors nested inside nn's floors up into nn, iterating over a copy because
     * hoisting adds to nn. This composite's members are then replaced by nn's, and the active
     * floor and results id are taken from nn.
     */
    public void loadFrom(final FloorComposite nn) {
        pauseUpdates();
        // hoist floors nested inside other floors up into the Floors node
        Collection<Floor> floors = new ArrayList<>(nn.getMembers(Floor.class));
        for (Floor f : floors) {
            f.repairBrokenFloors(nn);
        }

        super.clear();

        addAll(nn.getMembers());
        setActive(nn.d_activeFloor);
        setResultsId(nn.getResultsId());

        resumeUpdates();
    }


    @Override
    public void loadFrom(final Composite<Floor> obj) {
        assert obj instanceof FloorComposite;
        loadFrom((FloorComposite) obj);
    }

    @Override
    public void reset() {
        pauseUpdates();
        super.reset();
        // super.reset empties the composite, so a default floor is added to keep one floor and an
        // active floor.
        addDefFloor();
        resumeUpdates();
    }


    // generate the clipping region convex hull for each floor.
    private void generateClippingRegions() {
        if (d_clippingRegions != null) {
            return; // already generated
        }

        d_clippingRegions = new IdentityHashMap<Floor, ConvexHull>();

        Collection<Floor> floors = getMembers(Floor.class);
        final Unit lu = Geometry.LENGTH_UNIT;

        UnitDouble[] floorLocs = null;

        // The sorted elevation list is needed only when some floor uses a default bound. It is
        // built from all members once, on the first such floor.
        for (Floor floor : floors) {
            UnitDouble[] zfilter = floor.getZFilter();

            if (!((zfilter[0] == Floor.CURR_FLOOR) ||
                  (zfilter[1] == Floor.NEXT_FLOOR))) {
                continue;
            }

            // generate list of floor locations
            Collection<Floor> allFloors = getMembers(Floor.class);

            floorLocs = new UnitDouble[allFloors.size()];
            int ix = 0;

            for (Floor itr : allFloors) {
                floorLocs[ix++] = itr.getWorkingZ();
            }

            Arrays.sort(floorLocs);

            break;
        }

        final double tol = 1e-4;

        for (Floor floor : floors) {
            final UnitDouble[] zfilter = floor.getZFilter();
            UnitDouble minz = zfilter[0];
            UnitDouble maxz = zfilter[1];

            // relies on the sorted list of floor locations above
            if ((minz == Floor.CURR_FLOOR) || (maxz == Floor.NEXT_FLOOR)) {
                assert floorLocs != null;

                // we need to replace the limit with either the floor location, or the floor above
                int locix = Arrays.binarySearch(floorLocs, floor.getWorkingZ());
                assert locix >= 0 && locix < floorLocs.length;

                // The lowest floor keeps CURR_FLOOR and so gets no lower plane; every other floor
                // uses its own elevation as its lower bound.
                if (minz == Floor.CURR_FLOOR) {
                    // replace it with the location unless we're at the lowest floor, then leave it unbounded
                    if (locix > 0) {
                        minz = floorLocs[locix];
                    }
                }

                if (maxz == Floor.NEXT_FLOOR) {
                    // replace it with the location of the next floor above us, unless we're at the top, then leave it unbounded
                    if (locix < (floorLocs.length - 1)) {
                        maxz = floorLocs[locix + 1];
                    }
                }
            }

            final ArrayList<Plane3d> planes = new ArrayList<Plane3d>(2);

            // A bound that is still a sentinel gets no plane, leaving that side open, so a lone
            // floor with default filters gets a hull with no planes. In a·x+b·y+c·z+d = 0 form,
            // the lower plane (normal -z) sits tol below minz and the upper plane (normal +z) sits
            // tol above maxz. Example with floors at 0, 3 and 6 m and default filters: the 3 m
            // floor gets planes at 2.9999 and 6.0001, the 0 m floor gets only an upper plane at
            // 3.0001, and the 6 m floor gets only a lower plane at 5.9999.
            if (minz != Floor.CURR_FLOOR) {
                planes.add(new Plane3d(0, 0, -1, minz.getValue(lu) - tol));
            }

            if (maxz != Floor.NEXT_FLOOR) {
                planes.add(new Plane3d(0, 0, 1, -maxz.getValue(lu) - tol));
            }

            d_clippingRegions.put(floor, new ConvexHull(planes));
        }
    }

    /**
     * Returns regions in the same order as the arguments, building the cache first if needed. Each
     * floor is expected to be a member, since only members get a region.
     */
    public ConvexHull[] getClippingRegions(final Floor... floors) {
        generateClippingRegions();

        ConvexHull[] hulls = new ConvexHull[floors.length];
        for (int m = 0; m < floors.length; m++) {
            Floor floor = floors[m];
            ConvexHull ch = d_clippingRegions.get(floor);
            assert ch != null;
            hulls[m] = ch;
        }

        return hulls;
    }

    public ConvexHull getClippingRegion(final Floor floor) {
        generateClippingRegions();
        ConvexHull ch = d_clippingRegions.get(floor);
        assert ch != null;
        return ch;
    }


    /**
     * Reached from Floor through the domain whenever a floor's elevation or filter changes.
     */
    protected void invalidateClippingRegions() {
        d_clippingRegions = null;
    }

}
