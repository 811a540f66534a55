/*
 * Records per-door usage for every simulation frame as JSON, then regroups the stored frames by
 * door. The constructor builds two lists once: the door nodes sorted by name ignoring case, and
 * usage snapshots sorted the same way. A two-sided door gets three snapshots (one per crossing
 * direction plus a total); an exit door gets one. Each writeFrame call sums exits over the door
 * nodes and asks every snapshot to update its usage. It attaches width and boundary to the first
 * snapshot seen for each node and adds occupant counts for queueing doors. consolidate reads the
 * frames back and pivots them into maps keyed by series and then by time.
 */
package inferno.sim.output.json;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.DoorUsageSnapshot;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.output.DoorUsageWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Writer for per-door usage statistics
 *
 */
public class DoorUsageWriterJson extends AJsonInfoWriter {

    public static boolean isWriterEnabled(KB kb) {
        //door usage data is always written
        return true;
    }

    /**
     * get() and toString() return the same string, so either one can build a JSON key.
     */
    private enum Keys implements Supplier<String> {
        BOUNDARY("boundary"),
        DOORS("doors"),
        EXITED("exited"),
        QUEUING_DOOR_USAGE("queueingDoorUsage"),
        REMAINING("remaining"),
        TIME("time"),
        USAGE("usage"),
        WIDTH("width");

        private final String d_val;

        Keys(String val) {
            d_val = val;
        }

        @Override
        public String toString() {
            return d_val.toString();
        }

        @Override
        public String get() {
            return d_val;
        }
    }

    /**
     * The order is fixed at construction; because frames use LinkedHashMap, the entries under
     * "doors" appear in this order in every frame.
     */
    private final List<DoorUsageSnapshot> d_sortedSnapshots;
    /**
     * Used to total exits and to add queueing occupant counts, so those follow the same
     * case-insensitive name order.
     */
    private final List<ANode> d_sortedNodes;

    public DoorUsageWriterJson(KB kb) {
        super(kb, true);

        //sort doors by name, ignoring case
        List<ANode> nodes = new ArrayList<>(kb.getDoorNodes());
        Collections.sort(nodes, new Comparator<ANode>() {
            @Override
            public int compare(ANode o1, ANode o2) {
                return o1.annotatedName.compareToIgnoreCase(o2.annotatedName);
            }
        });
        d_sortedNodes = nodes;

        // The initial capacity is twice the door count, but two-sided doors add three entries
        // each, so the list can still grow; trimToSize then releases the unused capacity.
        ArrayList<DoorUsageSnapshot> snapshots = new ArrayList<>(kb.getDoorNodes().size() * 2);
        for (ANode node : kb.getDoorNodes()) {
            getSnapshots(node, snapshots);
        }
        snapshots.trimToSize();
        // A door's total snapshot is named by the bare door name, which is a prefix of its
        // directional names, so it sorts ahead of them and is the first snapshot of that node seen
        // in writeFrame.
        Collections.sort(snapshots, new Comparator<DoorUsageSnapshot>() {
            @Override
            public int compare(DoorUsageSnapshot o1, DoorUsageSnapshot o2) {
                return o1.name.compareToIgnoreCase(o2.name);
            }
        });

        d_sortedSnapshots = snapshots;
    }

    @Override
    public void open(double t, Param params) throws IOException {
        getWriter().open(t, new File(params.out_doors_json));
    }

    @Override
    public void writeFrame(double t) {
        LinkedHashMap<String, Object> doorFrame = new LinkedHashMap<>();

        // Example: with 50 agents ever created and exit counts 7 and 5 on two doors, exited is 12
        // and remaining is 38.
        int exitCount = 0;
        for (ANode n : d_sortedNodes) {
            exitCount += n.getExitedVia();
        }
        //put general data for this time
        doorFrame.put(Keys.TIME.get(), t);
        doorFrame.put(Keys.EXITED.get(), exitCount);
        doorFrame.put(Keys.REMAINING.get(), getKb().getAllAgentsEver().size() - exitCount);

        // Width and boundary go only on the first snapshot of each node in sorted order, which for
        // a two-sided door is its total entry.
        Set<ANode> metaPrinted = new HashSet<>();
        for (DoorUsageSnapshot us : d_sortedSnapshots) {
            LinkedHashMap<String, Object> doorUsage = new LinkedHashMap<>();
            int usage = us.updateUsage();
            doorUsage.put(Keys.USAGE.get(), usage);
            if (!metaPrinted.contains(us.node)) {
                double fullWidth = us.node.getDoorGeom().length;
                // Boundary is the part of the door's geometric length outside the effective width,
                // e.g. length 1.0 and effective width 0.7 give 0.3.
                double totalBoundary = fullWidth - us.node.doorQueue.getEffWidth();
                doorUsage.put(Keys.WIDTH.get(), fullWidth);
                doorUsage.put(Keys.BOUNDARY.get(), totalBoundary);
                metaPrinted.add(us.node);
            }
            //place sub-Object this way to avoid overwriting previous door's data
            theUtil.mapPutSubObject(doorFrame, Keys.DOORS.get(), us.name, doorUsage);
        }
        //add door's number of occupants for queueing doors
        if (getKb().hasQueueingDoors()) {
            // Only queueing doors get an occupant count; it is merged into the map already stored
            // under the bare door name, or into a new map if none exists.
            for (ANode n : d_sortedNodes) {
                LinkedHashMap<String, Object> doors = (LinkedHashMap<String, Object>) doorFrame.get(Keys.DOORS.get());
                LinkedHashMap<String, Object> doorUsage = (doors.containsKey(n.annotatedName)) ? (LinkedHashMap<String, Object>) doors.get(n.annotatedName) : new LinkedHashMap<>();
                if (getKb().isQueueingDoor(n)) {
                    doorUsage.put(Keys.QUEUING_DOOR_USAGE.get(), n.getNumOccupants());
                    theUtil.mapPutSubObject(doorFrame, Keys.DOORS.get(), n.annotatedName, doorUsage);
                }
            }
        }
        // Each frame goes to the writer's temporary store, which consolidate reads back.
        this.getWriter().add(doorFrame);
    }

    @Override
    public void consolidate() {
        //structure is simply a hierarchical map
        //key->value
        LinkedHashMap<String, Map<String, Double>> finalData = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> tempData = (ArrayList<Map<String, Object>>) this.getWriter().readTempJsonData();
        for (Map<String, Object> obj : tempData) {
            // The time becomes a string key, so 12.5 is stored under "12.5".
            String time = String.valueOf(obj.get(Keys.TIME.get()));
            //exited and remaining are union of doors
            theUtil.mapPutSubObject(finalData, Keys.EXITED.get(), time, obj.get(Keys.EXITED.get()));
            theUtil.mapPutSubObject(finalData, Keys.REMAINING.get(), time, obj.get(Keys.REMAINING.get()));
            Map<String, Map<String, Double>> doors = (Map<String, Map<String, Double>>) obj.get(Keys.DOORS.get());
            for (Map.Entry<String, Map<String, Double>> entry : doors.entrySet()) {
                String door = entry.getKey();
                Map<String, Double> doorData = entry.getValue();
                //add current time's data to existing door(from previous times) if exists
                Map sortedDoorData = (finalData.containsKey(door)) ? finalData.get(door) : new LinkedHashMap<>();
                for (Map.Entry<String, Double> doorDataEntry : doorData.entrySet()) {
                    String key = doorDataEntry.getKey();
                    Double value = doorDataEntry.getValue();
                    //place sub-Object this way to avoid overwriting previous entry's data
                    theUtil.mapPutSubObject(sortedDoorData, key, time, value);
                }
                finalData.put(door, sortedDoorData);
            }
        }
        this.getWriter().add(finalData);
    }

    /**
     * Nodes without a door queue or without door edges produce no snapshots, so they never appear
     * in the output.
     */
    private static void getSnapshots(ANode node, List<DoorUsageSnapshot> snapshots) {
        DoorQueue dq = node.doorQueue;

        if (dq == null || dq.getNode().getDoorEdges().isEmpty()) {
            return;
        }

        if (!dq.isExitDoor()) {
            assert dq.getR1() != null;
            assert dq.getR2() != null;

            // Example: an averaged normal of (0.9, 0.1, 0) takes the XP label, and after negation
            // the opposite side takes XN.
            Vector3d normal = getAvgPosNormalDir(node);
            String pLbl = getLabel(normal);

            normal.negate();
            String nLbl = getLabel(normal);

            String pName = String.format("%s %s", node.annotatedName, pLbl);
            String nName = String.format("%s %s", node.annotatedName, nLbl);
            String tName = node.annotatedName;

            snapshots.add(new DoorUsageSnapshot(node, pName, DoorDir.POSITIVE, pLbl));
            snapshots.add(new DoorUsageSnapshot(node, nName, DoorDir.NEGATIVE, nLbl));
            // The total snapshot has no direction and an empty label.
            snapshots.add(new DoorUsageSnapshot(node, tName, null, ""));
        } else {
            // An exit door gets a single snapshot named by the door, in the direction its queue
            // reports.
            DoorDir dir = dq.getExitDir();
            snapshots.add(new DoorUsageSnapshot(node, node.annotatedName, dir, ""));
        }
    }

    /**
     * For each edge, the unit direction crossed with +Z gives a horizontal normal; for example, an
     * edge along +X yields +Y. The normal is scaled by the edge length so longer edges weigh more.
     * Zero-length edges are skipped, and the sum is normalized. A door with no edges returns the
     * zero vector.
     */
    private static Vector3d getAvgPosNormalDir(ANode door) {
        if (door.getDoorEdges().isEmpty()) {
            return new Vector3d();
        }

        Vector3d result = new Vector3d();
        for (WingedEdge edge : door.getDoorEdges()) {
            Vector3d dir = Util3D.vector(edge.v1().p, edge.v2().p);
            double len = Util3D.safeNormalize(dir, 0);
            if (len == 0) {
                continue;
            }

            Vector3d normal = Util3D.cross(GeomConstants.VEC3D_ZPOS, dir);
            if (Util3D.safeNormalize(normal, 0) == 0) {
                continue;
            }

            normal.scale(len);
            result.add(normal);
        }

        Util3D.safeNormalize(result, 0);

        // The middle edge is at index size/2, e.g. index 1 when there are 3 edges.
        WingedEdge medge = door.getDoorEdges().get(door.getDoorEdges().size() / 2);
        assert medge.t1 != null;
        assert medge.t2 != null;
        // If DoorDir.get reports that the middle edge's t1 side is not POSITIVE, the normal is
        // flipped so it points in the door's positive direction.
        if (DoorDir.get(door, medge.t1) != DoorDir.POSITIVE) {
            result.negate();
        }

        return result;
    }

    /**
     * X is tested before Y, so a diagonal such as (0.707, 0.707) is labelled XP, and x of exactly
     * -0.5 falls through to the Y tests. A zero vector normalizes to NaN, so every comparison
     * fails and the YN label is returned.
     */
    private static String getLabel(Vector3d dir) {
        Vector2d vec = new Vector2d(dir.x, dir.y);
        vec.normalize();

        if (vec.x >= 0.5) {
            return DoorUsageWriter.Header.XP.desc.fileStr;
        } else if (vec.x < -0.5) {
            return DoorUsageWriter.Header.XN.desc.fileStr;
        } else if (vec.y >= 0.5) {
            return DoorUsageWriter.Header.YP.desc.fileStr;
        } else {
            return DoorUsageWriter.Header.YN.desc.fileStr;
        }
    }
}
