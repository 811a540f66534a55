package merlin.io;

import java.awt.EventQueue;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import merlin.MerlinPrefs;
import merlin.builders.AgentDropper;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

/**
 * Test fixture: a small model built with the editor's own builder code, two 4 m x 4 m rooms side
 * by side on the first floor, a 1 m door between them, a 1 m exit door on the east wall and three
 * occupants, two in the west room and one in the east room.
 */
public final class SmallModel {

    private SmallModel() {
    }

    /** Builds the model on the event thread, where the editor's writes run. */
    public static MerlinData build() {
        // Both unit system singletons are touched before any model is made.
        SIUS.getInstance();
        EnglishUS.getInstance();
        // the editor's preferences, which a model with autosave reads, when no application runs
        if (Application.getApp() == null)
            MerlinPrefs.installAlternate(new TeciProps());
        // A one-element array lets the lambda hand the model back, since a lambda can only capture
        // effectively final locals.
        MerlinData[] result = new MerlinData[1];
        try {
            // invokeAndWait throws an Error when it is called on the event thread itself, so build
            // (and write) must be called from another thread.
            EventQueue.invokeAndWait(() -> result[0] = buildOnEdt());
        } catch (InterruptedException | InvocationTargetException e) {
            // A failure inside buildOnEdt arrives wrapped in InvocationTargetException and is
            // rethrown here as an unchecked exception.
            throw new IllegalStateException(e);
        }
        return result[0];
    }

    private static MerlinData buildOnEdt() {
        MerlinData md = new MerlinData(true);
        // Every change happens under one write lock, and try-with-resources releases it even when
        // a step throws.
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            // a new model, as the editor's New action makes it: SI units and default contents
            md.setUnitSystem(SIUS.getInstance());
            md.reset();
            // The west room spans x 0 to 4 and the east room spans x 4 to 8, so they share the
            // wall x = 4 from y = 0 to 4.
            room(md, 0, 0, 4, 4);
            room(md, 4, 0, 4, 4);
            // (4, 2) is the middle of the shared wall and (8, 2) is the middle of the east room's
            // east wall.
            door(md, new Point3d(4, 2, 0), false);
            door(md, new Point3d(8, 2, 0), true);
            // (1, 1) and (2, 3) lie in the west room and (5, 2.5) lies in the east room.
            occupant(md, 1, 1);
            occupant(md, 2, 3);
            occupant(md, 5, 2.5);
        }
        return md;
    }

    /** Writes the model to file as the editor saves it. */
    public static File write(File file) throws IOException {
        MerlinIO.writeModel(file.getPath(), build());
        return file;
    }

    /**
     * A rectangle drawn on the working plane z = 0, added as a room the way RoomGeomBuilder adds
     * one (that builder itself needs the editor's undo and application).
     */
    private static void room(MerlinData md, double x, double y, double w, double h) {
        // A normal of (0, 0, 1) with offset 0 gives the plane z = 0.
        Plane3d plane = new Plane3d(0, 0, 1, 0);
        IPlanarFace face = new ShapeGeom.AreaFace(new Area(new Rectangle2D.Double(x, y, w, h)),
                Util.getLocalToWorldXform(plane), Util.getWorldToLocalXform(plane), false);
        List<ICurve> boundary = new ArrayList<>();
        face.getBoundary(boundary);
        List<IParametric3D> segs = new ArrayList<>();
        // The face boundary is turned into straight 3D segments, the form addFaceToModel takes.
        for (LineSeg ls : GeomUtil.getLineSegs(0, boundary))
            segs.add(new LineSeg3D(ls.p1, ls.p2));
        Model model = new Model();
        merlin.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true), segs);
        for (Edge edge : model.getEdges())
            edge.groups = new int[]{1};
        // The room takes the generator's current name, and only then does the generator advance,
        // so each room gets its own name.
        EgressRoom room = new EgressRoom(md.roomNameGen.getCurrentName(), model);
        md.roomNameGen.nextName();
        room.setColor(theUtil.newRandomColor());
        add(md, room);
        EgressRoom.cleanup(md, List.of(room));
    }

    /** A 1 m door on the room edge at loc, as the door tool adds it on a click. */
    private static void door(MerlinData md, Point3d loc, boolean exit) {
        EgressDoor.SearchResult found = EgressDoor.findDoor(md, loc, md.doorNameGen.getCurrentName(), exit,
                1.0, 1.0, 0.0, 0.25, EgressDoor.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), 0);
        // A miss fails the build, so the fixture never yields a model with fewer doors than
        // described.
        if (found == null)
            throw new IllegalStateException("no door at " + loc);
        add(md, found.door);
        // The name advances only after a door was found, because a miss throws first.
        md.doorNameGen.nextName();
    }

    /**
     * Into the working group of the floor at z = 0, where NewCompUtil.addEgressComp puts it (its
     * floor choice records undo steps, which need the editor running).
     */
    private static void add(MerlinData md, IEgressComp comp) {
        md.activeFloor().getWorkingGeomGroup().add(comp);
    }

    /** An occupant dropped at (x, y) with the model's first profile and behavior. */
    private static void occupant(MerlinData md, double x, double y) {
        AgentDropper dropper = new AgentDropper(md);
        dropper.setLocation(new UnitPoint3D(x, y, 0, SI.METER));
        EgressAgent agent = dropper.createAgent();
        // Null means no agent could be made at (x, y), so the fixture stops rather than end up
        // with fewer than three occupants.
        if (agent == null)
            throw new IllegalStateException("no room at " + x + ", " + y);
        md.agents.add(agent);
    }

    /** Writes the model to the file named by args[0], for runs from the command line. */
    public static void main(String[] args) throws IOException {
        // args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException.
        write(new File(args[0]));
    }
}
