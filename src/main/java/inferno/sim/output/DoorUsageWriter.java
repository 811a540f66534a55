/*
 * Writes a per-frame CSV of door usage: the constructor gathers door nodes and their directional
 * usage snapshots, each sorted by name ignoring case, writeHeader emits the column headers, and
 * each writeFrame call emits one row whose cells line up with those headers. Header and row stay
 * aligned because both walk the same sorted lists in the same order and add width and boundary
 * columns once per node, at its first snapshot. open must run before the header and frames are
 * written, and close ends the output.
 */
package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.WingedEdge;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
import inferno.sim.DoorQueue;
import inferno.sim.DoorUsageSnapshot;
import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;
import inferno.sim.output.WriterIntl.ColHeaderString;
import inferno.sim.output.WriterIntl.IColHeader;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;

public class DoorUsageWriter
    implements Serializable,
    Closeable
{
    static final long serialVersionUID = 1L;

    /**
     * Column descriptors, each made of a description, a quantity and a unit; the shorter
     * constructors fill the missing parts with empty strings. The four axis entries are not used
     * as columns here but supply the direction suffixes that getLabel picks.
     */
    public static enum Header implements IColHeader
    {
        VERSION(intl("TeciVersion=1")),
        TIME(intl("Time"), intl("Time"), intl("s")),
        REMAINING_TOTAL(intl("Remaining (Total)"), intl("Occupants")),
        EXITED_TOTAL(intl("Exited (Total)"), intl("Occupants")),
        TIME_STEP_USAGE(intl("Time Step Usage"), intl("Occupants")),
        WIDTH(intl("Width"), intl("Length"), intl("m")),
        TOTAL_BOUNDARY(intl("Total Boundary"), intl("Length"), intl("m")),
        Q(intl("Queued Occupants"), intl("Occupants")),
        XN(intl("[-X]")),
        XP(intl("[+X]")),
        YN(intl("[-Y]")),
        YP(intl("[+Y]"));

        public final ColHeaderString desc;
        public final ColHeaderString quantity;
        public final ColHeaderString unit;

        Header(ColHeaderString desc) {
            this(desc, new ColHeaderString(""), new ColHeaderString(""));
        }

        Header(ColHeaderString desc, ColHeaderString unitlessQuantity) {
            this(desc, unitlessQuantity, new ColHeaderString(""));
        }

        Header(ColHeaderString desc, ColHeaderString quantity, ColHeaderString unit) {
            this.desc = desc;
            this.quantity = quantity;
            this.unit = unit;
        }

        @Override public String toString() {return desc.toString();}
        @Override public final ColHeaderString desc() {return desc;}
        @Override public ColHeaderString quantity() {return quantity;}
        @Override public ColHeaderString unit() {return unit;}
    }

    private final List<DoorUsageSnapshot> d_sortedSnapshots;
    private final List<ANode> d_sortedNodes;
    private KB d_kb;
    private final SerializedOutputStream d_doorUsageStream;
    private final CSVWriter d_out;

    public DoorUsageWriter(KB kb) {
        d_kb = kb;

        { //### Alphabetize nodes and snapshots by name
            List<ANode> nodes = new ArrayList<>(kb.getDoorNodes());
            Collections.sort(nodes, new Comparator<ANode>() {
                @Override public int compare(ANode o1, ANode o2) {
                    return o1.annotatedName.compareToIgnoreCase(o2.annotatedName);
                }
            });
            d_sortedNodes = nodes;

            // Two per door is only a starting capacity: two-way doors add three snapshots, exit
            // doors one, and doors without a queue or edges none, so trimToSize drops the slack
            // afterwards.
            ArrayList<DoorUsageSnapshot> snapshots = new ArrayList<>(kb.getDoorNodes().size() * 2);
            for(ANode node : kb.getDoorNodes())
                getSnapshots(node, snapshots);
            snapshots.trimToSize();

            Collections.sort(snapshots, new Comparator<DoorUsageSnapshot>() {
                @Override public int compare(DoorUsageSnapshot o1, DoorUsageSnapshot o2) {
                    return o1.name.compareToIgnoreCase(o2.name);
                }
            });
            d_sortedSnapshots = snapshots;
        } 

        // The stream is created here but is only handed to the CSV writer by open, so open must
        // run before any header or frame is written.
        d_doorUsageStream = new SerializedOutputStream(
            kb.getParams().out_door_usage
        );
        d_out = new CSVWriter();
    }

    public void open(Param params) throws FileNotFoundException {
        d_out.open(
            Output.openTxtStream(d_doorUsageStream)
        );
    }

    @Override
    public void close()
        throws IOException
    {
        d_out.close();
    }

    public void writeHeader() {
        HeaderWriterFiveRow headerWriter = new HeaderWriterFiveRow(d_sortedSnapshots.size() + 3);
        
        // The version column takes the first cell of the header; writeFrame leaves the matching
        // cell empty so later columns stay aligned.
        headerWriter.addCol(Header.VERSION);
        
        headerWriter.addCol(Header.TIME);
        headerWriter.addCol(Header.REMAINING_TOTAL);
        headerWriter.addCol(Header.EXITED_TOTAL);

        // Tracks which door nodes already have width and boundary columns, so a two-way door with
        // three snapshots gets them once, after the first of its snapshots in sorted order.
        Set<ANode> metaPrinted = new HashSet<>();
        for(DoorUsageSnapshot us : d_sortedSnapshots) {
            long resultsId = us.node.getResultsID();
            String annotatedName = us.node.annotatedName;
            headerWriter.addCol(
                Header.TIME_STEP_USAGE.desc.fileStr + us.dirLabel,
                Header.TIME_STEP_USAGE.quantity.fileStr,
                Header.TIME_STEP_USAGE.unit.fileStr,
                resultsId,
                annotatedName
            );
            if(!metaPrinted.contains(us.node)) {
                headerWriter.addCol(Header.WIDTH, resultsId, annotatedName);
                headerWriter.addCol(Header.TOTAL_BOUNDARY, resultsId, annotatedName);
                metaPrinted.add(us.node);
            }
        }

        // Queue columns come last, in node-name order, and only for doors the KB reports as
        // queueing; writeFrame repeats the same test so the column counts match.
        if(d_kb.hasQueueingDoors()) {
            for(ANode n : d_sortedNodes) {
                if(d_kb.isQueueingDoor(n)) {
                    headerWriter.addCol(Header.Q, n.getResultsID(), n.annotatedName);
                }
            }
        }

        headerWriter.flushTo(d_out);

        d_out.flush();
    }

    /**
     * Produces one data row for simulation time t, calling updateUsage once on each snapshot in
     * the same order the header listed them.
     */
    public void writeFrame(double t) {
        int exitCount = 0;
        for(ANode n : d_sortedNodes)
            exitCount += n.getExitedVia();

        d_out.addEmpty();
        
        d_out.add(t, 4);
        // Remaining occupants are every agent ever created minus the summed exits through all door
        // nodes; for example 120 agents with 30 and 45 exits through two doors leaves 45.
        d_out.add(d_kb.getAllAgentsEver().size() - exitCount);
        d_out.add(exitCount);

        Set<ANode> metaPrinted = new HashSet<>();
        for(DoorUsageSnapshot us : d_sortedSnapshots) {
            int usage = us.updateUsage();
            d_out.add(usage);
            if(!metaPrinted.contains(us.node)) {
                double fullWidth = us.node.getDoorGeom().length;
                // The boundary value is the door's geometric length minus its queue's effective
                // width, so a 1.2 m door with a 0.9 m effective width reports 0.3 m.
                double totalBoundary = fullWidth - us.node.doorQueue.getEffWidth();
                d_out.add(fullWidth, 3);
                d_out.add(totalBoundary, 3);
                metaPrinted.add(us.node);
            }
        }

        if(d_kb.hasQueueingDoors()) {
            for(ANode n : d_sortedNodes) {
                if(d_kb.isQueueingDoor(n)) {
                    d_out.add(n.getNumOccupants());
                }
            }
        }

        d_out.nextRow();

        d_out.flush();
    }

    /**
     * Appends the snapshots for one door: none when it has no queue or no door edges, one in the
     * exit direction for an exit door, and otherwise three, for the positive side, the negative
     * side and an undirected total named after the node alone.
     */
    private static void getSnapshots(
        ANode node,
        List<DoorUsageSnapshot> snapshots
    ) 
    {
        final DoorQueue dq = node.doorQueue;
        if(dq == null || dq.getNode().getDoorEdges().isEmpty())
            return;
        
        if(!dq.isExitDoor()) 
        {
            assert dq.getR1() != null && dq.getR2() != null;
            // Both labels come from the same averaged normal, the negative one from its negation,
            // so a normal pointing to +Y labels the positive side [+Y] and the negative side [-Y].
            Vector3d normal = getAvgPosNormalDir(node);
            String pLbl = getLabel(normal);
            normal.negate();
            String nLbl = getLabel(normal);
            String pName = String.format("%s %s", node.annotatedName, pLbl);
            String nName = String.format("%s %s", node.annotatedName, nLbl);
            String tName = node.annotatedName;

            snapshots.add(new DoorUsageSnapshot(node, pName, DoorDir.POSITIVE, pLbl));
            snapshots.add(new DoorUsageSnapshot(node, nName, DoorDir.NEGATIVE, nLbl));
            snapshots.add(new DoorUsageSnapshot(node, tName, null, ""));
        }
        else 
        {
            DoorDir dir = dq.getExitDir();
            snapshots.add(new DoorUsageSnapshot(node, node.annotatedName, dir, ""));
        }
    }
    
    /**
     * Returns a unit horizontal normal averaged over the door edges and weighted by edge length,
     * then flipped to face the door's positive side; an empty edge list yields the zero vector.
     */
    private static Vector3d getAvgPosNormalDir(ANode door) {
        if(door.getDoorEdges().isEmpty())
            return new Vector3d();

        Vector3d result = new Vector3d();
        for(WingedEdge edge : door.getDoorEdges()) {
            Vector3d dir = Util3D.vector(edge.v1().p, edge.v2().p);
            double len = Util3D.safeNormalize(dir, 0.0);
            if(len == 0.0)
                continue;

            // Crossing +Z with the unit edge direction turns it a quarter turn counter-clockwise
            // in plan, so an edge along +X gives a normal along +Y; an edge parallel to Z gives a
            // zero cross product and is skipped.
            Vector3d normal = Util3D.cross(GeomConstants.VEC3D_ZPOS, dir);
            if(Util3D.safeNormalize(normal, 0.0) == 0.0)
                continue;

            // Scaling the unit normal by the edge length lets longer edges weigh more in the sum;
            // zero-length edges were already skipped above.
            normal.scale(len);
            result.add(normal);
        }
        Util3D.safeNormalize(result, 0.0);

        // Orient the normal along the door's positive direction
        WingedEdge medge = door.getDoorEdges().get(door.getDoorEdges().size() / 2);
        assert medge.t1 != null && medge.t2 != null;
        // The middle edge alone decides orientation: if its t1 side is not the door's positive
        // side, the summed normal is reversed.
        if(DoorDir.get(door, medge.t1) != DoorDir.POSITIVE)
            result.negate();

        return result;
    }

    /**
     * Maps a direction to an axis label by its horizontal part: after normalizing, x of at least
     * 0.5 (within 60 degrees of +X) gives +X, x below -0.5 gives -X, and otherwise y decides; for
     * example (0.3, 0.95) fails both x tests and returns the +Y label.
     */
    private static String getLabel(Vector3d dir) {
        Vector2d vec = new Vector2d(dir.x, dir.y);
        vec.normalize();
        if(vec.x >= 0.5)
            return Header.XP.desc.fileStr;
        else if(vec.x < -0.5)
            return Header.XN.desc.fileStr;
        else if(vec.y >= 0.5)
            return Header.YP.desc.fileStr;
        else
            return Header.YN.desc.fileStr;
    }
}
