package inferno.sim.output;

import static inferno.sim.output.WriterIntl.intl;

import inferno.data2.ANode;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorLevel;
import inferno.io.CSVWriter;
import inferno.io.SerializedOutputStream;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;

/**
 * writes the room_usage output file.
 */
public class RoomUsageWriter implements Serializable, Closeable {

    static final long serialVersionUID = 1L;

    private final List<IUsageElement> d_sortedNodes;
    private int d_initialOccupants;
    private KB d_kb;
    private final SerializedOutputStream d_roomUsageStream;
    private CSVWriter d_out;

    public static enum Header implements IColHeader {
        VERSION(intl("TeciVersion=1")),
        TIME(intl("Time"), intl("Time"), intl("s")),
        REMAINING_TOTAL(intl("Remaining (Total)"), intl("Occupants")),
        EXITED_TOTAL(intl("Exited (Total)"), intl("Occupants")),
        OCCUPANT_COUNT(intl("Occupant Count"), intl("Occupants"));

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

        @Override public String toString() {
            return desc.toString();
        }

        @Override public final ColHeaderString desc() {
            return desc;
        }

        @Override public ColHeaderString quantity() {
            return quantity;
        }

        @Override public ColHeaderString unit() {
            return unit;
        }
    }

    /**
     * Common interface used when writing room usage elements that can be
     * either simple nodes, or composite nodes, such as elevator rooms.
     */
    public interface IUsageElement {
        public String getName();
        public Long getResultsId();
        public int getNumOccupants();
        public int getExitedVia();
    }

    public RoomUsageWriter(KB kb) {
        d_kb = kb;

        // assemble a list of elements for usage, both normal nodes and
        // any number of composite nodes for things like elevator rooms
        List<IUsageElement> nodes = new ArrayList<IUsageElement>(kb.getNodes().size());

        // filter out door nodes and all the nodes representing elevator rooms,
        // since elevator rooms are instead included in our composite node output
        Set<ANode> excludeNodes = new IdentityHashSet<>(kb.getDoorNodes());
        // Elevator rooms are left out here because each elevator is written once as a composite
        // below.
        excludeNodes.addAll(kb.getElevatorModel().getAllElevatorRooms());

        for (ANode node : kb.getNodes()) {
            if (excludeNodes.contains(node)) {
                continue;
            }
            nodes.add(new NodeUsage(node));
        }

        List<Elevator> elevators = kb.getElevatorModel().getElevators();
        for (Elevator elevator : elevators) {
            // build a single compositenodeusage that contains all the rooms of this elevator, using
            // the traveling node as the primary.
            ANode dischargeNode = elevator.getTravelingNode();
            // The composite takes its name and occupant count from the pickup nodes; the traveling
            // node is used only for the results id and exit count.
            List<ANode> elevatorNodes = new ArrayList<>(elevator.getLevels().size());
            for (ElevatorLevel level : elevator.getLevels()) {
                elevatorNodes.add(level.pickupNode);
            }
            CompositeNodeUsage usage = new CompositeNodeUsage(dischargeNode, elevatorNodes);
            nodes.add(usage);
        }

        // now sort all the nodes alphabetically by name
        Collections.sort(nodes, new Comparator<IUsageElement>() {
            @Override public int compare(IUsageElement o1, IUsageElement o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        // save this off to use as the sorted list of elements to process against
        d_sortedNodes = nodes;

        // initialize with all agents that were active in the kb at the beginning of
        // the simulation.
        d_initialOccupants = kb.getAgents().size();

        // create a new csvwriter and configure to write to the file.
        // the file isn't actually created until open is called.
        d_roomUsageStream = new SerializedOutputStream(kb.getParams().out_room_usage);
        d_out = new CSVWriter();
    }

    /**
     * Open the output stream, preparing it for data.
     *
     */
    public void open(Param params) throws FileNotFoundException {
        d_out.open(Output.openTxtStream(d_roomUsageStream));
    }

    @Override
    public void close() throws IOException {
        d_out.close();
    }

    /**
     * Write the header information before data is recorded.
     */
    public void writeHeader() {
        // Configure the headers as a header writer
        HeaderWriterFiveRow headerWriter = new HeaderWriterFiveRow(d_sortedNodes.size() + 3);

        headerWriter.addCol(Header.VERSION);
        headerWriter.addCol(Header.TIME);
        headerWriter.addCol(Header.REMAINING_TOTAL);
        headerWriter.addCol(Header.EXITED_TOTAL);

        // add column headers for each node we will report on
        for (IUsageElement n : d_sortedNodes) {
            headerWriter.addCol(Header.OCCUPANT_COUNT, n.getResultsId(), n.getName());
        }

        // flush all headers to the writer, then flush
        headerWriter.flushTo(d_out);
        d_out.flush();
    }

    /**
     * Writes a single frame worth of data.  This will calculate how many occs
     * are remaining and how many have exited and then write out the number
     * of occupants in each room at the time.
     *
     * @param t time to use for writing in the time column
     */
    public void writeFrame(double t) {
        // find out how many people exited total.  this will include all occupants created
        // during seeding but cannot be 'used' by agent sources.
        int exitCount = 0;
        for (IUsageElement n : d_sortedNodes) {
            // Exits are summed over the reported elements only; door nodes and elevator rooms that
            // are not traveling nodes are never counted.
            exitCount += n.getExitedVia();
        }

        // write the empty column that is between the header names and the values
        d_out.addEmpty();

        // write the simulation time.  two decimal digits should be enough
        d_out.add(t, 2);

        // write the number of agents remaining (total): the number of agents that were
        // ever created, MINUS the number that have exited.
        d_out.add(d_kb.getAllAgentsEver().size() - exitCount);

        // write the number that have exited
        d_out.add(exitCount);

        // write out the number of agents in each node that was included
        for (IUsageElement n : d_sortedNodes) {
            d_out.add(n.getNumOccupants());
        }

        d_out.nextRow();
        d_out.flush();
    }

    /**
     * Simply a small wrapper around ANode that implements IUsageElement.
     */
    public static class NodeUsage implements IUsageElement, Serializable{

        static final long serialVersionUID = 1L;

        public final ANode node;

        public NodeUsage(ANode node) {
            this.node = node;
        }

        @Override
        public String getName() {
            return node.annotatedName;
        }

        @Override
        public Long getResultsId() {
            return node.getResultsID();
        }

        @Override
        public int getNumOccupants() {
            return node.getNumOccupants();
        }

        @Override
        public int getExitedVia() {
            return node.getExitedVia();
        }
    }

    /**
     * A composite representation of a set of nodes, where one node is
     * selected as 'primary' and used for exitedvia information.  For example, a set of
     * elevator rooms, representing a single elevator, would be considered a single
     * composite usage element.
     */
    public static class CompositeNodeUsage implements IUsageElement, Serializable {

        static final long serialVersionUID = 1L;

        // the primary node used for exited_via information.
        public ANode primary;
        // list of additional nodes that are part of this composite.  primary does NOT
        // go into this list.
        public List<ANode> nodes;

        /**
         * Create a new composite node, given the primary node and a second collection of nodes
         * that are part of the composite.
         *
         * @param primary the primary node
         * @param nodes other nodes that are part of this composite
         */
        public CompositeNodeUsage(ANode primary, Collection<ANode> nodes) {
            this.primary = primary;
            this.nodes = new ArrayList<ANode>(nodes);
        }

        @Override
        public String getName() {
            // we take name from the first additional node in list
            return nodes.get(0).annotatedName;
        }

        @Override
        public Long getResultsId() {
            // results id is pulled from the primary
            return primary.getResultsID();
        }

        @Override
        public int getNumOccupants() {
            // numoccupants is the sum of the occupant counts of all nodes
            int count = 0;
            for (ANode node : nodes) {
                count += node.getNumOccupants();
            }
            return count;
        }

        @Override
        public int getExitedVia() {
            // exitedvia is only pulled from the primary
            return primary.getExitedVia();
        }
    }

}
