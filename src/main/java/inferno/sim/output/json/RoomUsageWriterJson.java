/*
 * Tracks how many occupants are in each room over a simulation and writes the counts as JSON. The
 * constructor fixes the tracked elements once: every node that is neither a door nor an elevator
 * room, plus one composite per elevator, sorted by name. Each writeFrame call records the time,
 * the occupant count of every element, the exits summed over all elements and the agents still
 * remaining. consolidate then reads those frames back and regroups them into one series per key,
 * indexed by time. open must set the output file before any frame is written.
 */
package inferno.sim.output.json;

import inferno.data2.ANode;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.output.RoomUsageWriter.CompositeNodeUsage;
import inferno.sim.output.RoomUsageWriter.IUsageElement;
import inferno.sim.output.RoomUsageWriter.NodeUsage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.theUtil;

public class RoomUsageWriterJson extends AJsonInfoWriter {
    private final List<IUsageElement> d_sortedNodes;
    private int d_initialOccupants;

    /**
     * Always reports enabled; the knowledge base is not consulted.
     */
    public static boolean isWriterEnabled(final KB kb) {
        return true;
    }

    /**
     * Field names shared by writeFrame and consolidate, so each frame is read back under the same
     * keys it was written with.
     */
    private static enum Keys implements Supplier<String> {

        TIME("time"),
        REMAINING("remaining"),
        EXITED("exited"),
        ROOMS("rooms");

        private final String d_val;

        private Keys(String val) {
            this.d_val = val;
        }

        public String toString() {
            return d_val.toString();
        }

        @Override
        public String get() {
            return d_val;
        }
    }

    public RoomUsageWriterJson(final KB kb) {
        super(kb, true);

        List<IUsageElement> nodes = new ArrayList<>(kb.getNodes().size());
        // Identity set: exclusion matches node instances by reference, not by equals.
        final Set<ANode> excludeNodes = new IdentityHashSet<>(kb.getDoorNodes());
        excludeNodes.addAll(kb.getElevatorModel().getAllElevatorRooms()); // exclude elevators from the list

        for (final ANode node : kb.getNodes()) {
            if (excludeNodes.contains(node)) {
                continue;
            }

            nodes.add(new NodeUsage(node));
        }

        // Add composite elevator nodes
        final List<Elevator> elevators = kb.getElevatorModel().getElevators();
        for (final Elevator elevator : elevators) {
            // Each elevator becomes one composite element built from its traveling node and the
            // pickup node of every level, standing in for the elevator rooms excluded above.
            final ANode dischargeNode = elevator.getTravelingNode();
            final List<ANode> elevatorNodes = new ArrayList<>(elevator.getLevels().size());
            for (final ElevatorLevel level : elevator.getLevels()) {
                elevatorNodes.add(level.pickupNode);
            }
            final CompositeNodeUsage usage = new CompositeNodeUsage(dischargeNode, elevatorNodes);
            nodes.add(usage);
        }

        // sorting the node usage list
        Collections.sort(nodes, new Comparator<IUsageElement>() {
            @Override
            public int compare(final IUsageElement o1, final IUsageElement o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        d_sortedNodes = nodes;
        d_initialOccupants = kb.getAgents().size();
    }

    @Override
    public void open(final double t, final Param params) throws IOException {
        getWriter().open(t, new File(params.out_rooms_json));
    }

    @Override
    public void writeFrame(double t) {
        LinkedHashMap<String, Object> frameData = new LinkedHashMap<>();
        int exited = 0;
        LinkedHashMap<String, Object> rooms = new LinkedHashMap<>();
        for (IUsageElement n : d_sortedNodes) {
            exited += n.getExitedVia();
            // If two elements share a name, the later one replaces the earlier count under that
            // key.
            rooms.put(n.getName(), n.getNumOccupants());
        }

        frameData.put(Keys.TIME.get(), t);
        // Counts every agent ever created, not only the initial ones, minus the exits summed
        // above; e.g. 50 agents ever and 12 exits give 38.
        frameData.put(Keys.REMAINING.get(), getKb().getAllAgentsEver().size() - exited);
        frameData.put(Keys.EXITED.get(), exited);
        frameData.put(Keys.ROOMS.get(), rooms);
        getWriter().add(frameData);
    }

    @Override
    public void consolidate() {
        LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> frames = getWriter().readTempJsonData();
        for (Map<String, Object> frame : frames) {
            // The casts require the temp reader to return these numbers as Double; a time of 1.5
            // becomes the key "1.5" below.
            double time = (Double) frame.get(Keys.TIME.get());
            double remaining = (Double) frame.get(Keys.REMAINING.get());
            double exited = (Double) frame.get(Keys.EXITED.get());
            Map<String, Object> rooms = (Map<String, Object>) frame.get(Keys.ROOMS.get());

            theUtil.mapPutSubObject(finalData, Keys.REMAINING.get(), String.valueOf(time), remaining);
            theUtil.mapPutSubObject(finalData, Keys.EXITED.get(), String.valueOf(time), exited);
            for (Map.Entry<String, Object> entry : rooms.entrySet()) {
                theUtil.mapPutSubObject(finalData, entry.getKey(), String.valueOf(time), entry.getValue());
            }
        }
        getWriter().add(finalData);
    }
}
