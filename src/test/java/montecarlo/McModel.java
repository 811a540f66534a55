package montecarlo;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.builders.AgentDropper;
import merlin.builders.DoorBuilder;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitPoint3D;

/**
 * A small model made by the editor's own classes: a 6 m x 4 m room on the default floor with an
 * exit door on its east wall, a second, empty 4 m x 4 m room from x = 8 m to 12 m, the Default
 * profile plus a profile "Slow", and four occupants in the first room: "front 1" and "front 2"
 * near the door, "back 1" and "back 2" far from it.
 */
class McModel {

    /**
     * NAMES[i] is placed at LOCS[i]. The tests filter occupants on the words "front" and "back".
     */
    static final String[] NAMES = { "front 1", "front 2", "back 1", "back 2" };
    /**
     * In metres, inside the 0..6 x 0..4 room. The front pair is at x = 4.5, 1.5 m from the door
     * wall at x = 6.
     */
    private static final double[][] LOCS = { { 4.5, 1.5 }, { 4.5, 2.5 }, { 1.0, 1.0 }, { 1.0, 3.0 } };

    /** Builds the model on the event thread (model writes must happen there) and saves it. */
    static void write(File pth) throws Exception {
        // A one-slot array lets the Runnable, which cannot throw checked exceptions, pass its
        // failure back to this thread.
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                MerlinIO.writeModel(pth.getPath(), build());
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        // Rethrown on the calling thread as the original exception, so the test reports the real
        // cause.
        if (failure[0] != null)
            throw failure[0];
    }

    private static MerlinData build() {
        // New.newModel without a running editor: SI units, then the defaults (a floor, the Default
        // profile, the Goto Any Exit behavior).
        MerlinData md = new MerlinData(false);
        // Try-with-resources releases the write lock even if reset throws.
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            md.setUnitSystem(SIUS.getInstance());
            md.reset();
        }
        // Both rooms and the door go into the working geometry group of the active floor.
        Composite<?> group = md.floors.getActive().getWorkingGeomGroup();

        EgressRoom room = addRoom(md, group, 0, 0, 6, 4);
        // a second, empty room apart from the first
        addRoom(md, group, 8, 0, 12, 4);

        // the door, found by DoorBuilder from a click on the east wall
        DoorBuilder doorBuilder = new DoorBuilder(md);
        // (6, 2) is the midpoint of the first room's east wall, which runs from (6, 0) to (6, 4).
        doorBuilder.setP1(new UnitPoint3D(6, 2, 0, SI.METER));
        EgressDoor.SearchResult door = doorBuilder.getSearchResult();
        group.add(door.door);
        // Advances the door name generator, as is done for rooms, so the next door gets a new
        // name.
        md.doorNameGen.nextName();

        // No occupant uses Slow at first. It exists so the runs' --profiles options have a second
        // profile to assign.
        OccProfile slow = new OccProfile();
        slow.setName("Slow");
        md.profiles.add(slow);

        // the occupants, placed by AgentDropper with the Default profile; a dropper per occupant
        // gives each its own profile copy and seed, as createAndAddAgent does for the next one
        for (int i = 0; i < NAMES.length; i++) {
            AgentDropper dropper = new AgentDropper(md);
            dropper.setLocation(room, new UnitPoint3D(LOCS[i][0], LOCS[i][1], 0, SI.METER));
            EgressAgent agent = dropper.createAgent();
            agent.setName(NAMES[i]);
            md.agents.add(agent);
        }
        return md;
    }

    /** Adds a rectangular room, as RoomGeomBuilder turns a drawn rectangle into one. */
    private static EgressRoom addRoom(MerlinData md, Composite<?> group, double x0, double y0, double x1, double y1) {
        // The corners go counter-clockwise seen from +z: (x0, y0), (x1, y0), (x1, y1), (x0, y1).
        Point3d[] c = { new Point3d(x0, y0, 0), new Point3d(x1, y0, 0), new Point3d(x1, y1, 0), new Point3d(x0, y1, 0) };
        List<IParametric3D> boundary = new ArrayList<>();
        // (i + 1) % 4 closes the loop: the last segment runs from c[3] back to c[0].
        for (int i = 0; i < c.length; i++)
            boundary.add(new LineSeg3D(c[i], c[(i + 1) % c.length]));
        Model model = new Model();
        // The face lies in the plane z = 0, with its normal along +z.
        merlin.geom.GeomUtil.addFaceToModel(model, 0, new Plane3d(0, 0, 1, 0), boundary);
        for (Edge edge : model.getEdges())
            edge.groups = new int[] { 1 };
        // The room takes the current name before the generator advances. RulesTest expects the
        // rooms to be named Room01 and Room02 in the order they are added.
        EgressRoom room = new EgressRoom(md.roomNameGen.getCurrentName(), model);
        md.roomNameGen.nextName();
        group.add(room);
        return room;
    }

    /** Opens a saved model the way the editor's Open does. */
    static MerlinData open(File pth) throws Exception {
        // Opened with no parent window, a progress callback that does nothing, and the default
        // decision maker.
        return new MerlinIO().openModel(null, pth.getPath(), (progress, task) -> {
        }, new MerlinOIS.DecisionMaker()).data;
    }

    /** The occupant of the model with the name. */
    static EgressAgent agent(MerlinData md, String name) {
        for (EgressAgent a : md.agents.getDeepMembers(EgressAgent.class))
            if (name.equals(a.getName()))
                return a;
        // Fails the test at the lookup instead of returning null.
        throw new AssertionError("no occupant " + name);
    }
}
