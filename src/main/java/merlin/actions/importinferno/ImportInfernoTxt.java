package merlin.actions.importinferno;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.vecmath.Point3d;

import org.json.simple.JSONObject;

import inferno.parse2.SimpleParser;
import merlin.Intl;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;

/**
 * Imports a simulator input file, the text model that WriteMesh writes and SimpleParser reads:
 * the navigation triangles of each node become "mesh" rooms in a group named after the node, the
 * door edges of each door node one thin door, and each occupant line an occupant with the model's
 * default profile and behavior at its location.
 */
public class ImportInfernoTxt extends ImportInferno
{
    public static final UIHook UI_HOOK = new UIHook(new ImportInfernoTxt(),
        Intl.intl("Import Simulator Input...,-,Import a simulator input file"));

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected void parse(InputStream is, MerlinData md)
    {
        List<String> names = new ArrayList<>();
        List<Point3d> verts = new ArrayList<>();
        List<String[]> tris = new ArrayList<>();
        List<String[]> doorEdges = new ArrayList<>();
        Set<Integer> doorNodes = new HashSet<>();
        List<String> occLines = new ArrayList<>();
        String section = "";
        // The input is read as UTF-8 text, one line at a time.
        Scanner scan = new Scanner(is, "UTF-8");
        while (scan.hasNextLine())
        {
            String line = scan.nextLine().trim();
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("["))
            {
                // Only the first and last characters are dropped, so a header such as "[Nodes]"
                // selects section "nodes". Lines before any header, or in an unknown section, are
                // ignored.
                section = line.substring(1, line.length() - 1).toLowerCase();
                continue;
            }
            switch (section)
            {
                // Nodes are later looked up by position, so the n-th line of this section is node
                // n.
                case "nodes" -> names.add(SimpleParser.getTokens(line, true)[0]);
                case "verts" -> {
                    String[] t = SimpleParser.getTokens(line, true);
                    verts.add(new Point3d(Double.parseDouble(t[0]), Double.parseDouble(t[1]),
                        Double.parseDouble(t[2])));
                }
                case "navmesh" -> tris.add(SimpleParser.getTokens(line, true));
                // The first token marks that node as a door node; its triangles become doorways.
                case "doors" -> doorNodes.add(Integer.parseInt(SimpleParser.getTokens(line, true)[0]));
                case "edges" -> {
                    // door and exit_door edges: node, two vertex indexes; boundaries are the rooms'
                    // outlines anyway
                    String[] t = SimpleParser.getTokens(line, true);
                    if (!t[0].equalsIgnoreCase("boundary"))
                        doorEdges.add(t);
                }
                case "occupants" -> occLines.add(line);
                default -> { }
            }
        }

        Composite<ICompElement> parent = md.activeFloor().getWorkingGeomGroup();
        Map<Integer, Composite<IEgressComp>> groups = new LinkedHashMap<>();
        for (String[] t : tris)
        {
            // node, terrain, three vertex indexes
            int node = Integer.parseInt(t[0]);
            // One group per node, created under parent when the node's first triangle is seen. The
            // linked map keeps that first-seen order.
            Composite<IEgressComp> group = groups.computeIfAbsent(node, n -> {
                Composite g = parent.newGroup(names.get(n));
                parent.add(g);
                return g;
            });
            // Door nodes make doorways whatever their terrain. Terrain "stair", in any case, makes
            // stairs; anything else is open.
            EgressType terrain = doorNodes.contains(node) ? EgressType.DOORWAY
                : t[1].equalsIgnoreCase("stair") ? EgressType.STAIR : EgressType.OPEN;
            Point3d[] pts = { verts.get(Integer.parseInt(t[2])), verts.get(Integer.parseInt(t[3])),
                verts.get(Integer.parseInt(t[4])) };
            // When findMergeGeom leaves the member count unchanged, the room it returned already
            // existed, so the triangle is joined to it.
            int count = group.getMembers().size();
            EgressRoom room = findMergeGeom(md, group, terrain, pts);
            if (group.getMembers().size() == count)
                join(room, toTempRoom(pts));
        }

        Map<Integer, List<Point3d>> doorPts = new LinkedHashMap<>();
        for (String[] t : doorEdges)
        {
            // Edges are grouped by the node index in the token after the edge type. Every list
            // therefore has at least two points.
            List<Point3d> pts = doorPts.computeIfAbsent(Integer.parseInt(t[1]), n -> new ArrayList<>());
            pts.add(verts.get(Integer.parseInt(t[2])));
            pts.add(verts.get(Integer.parseInt(t[3])));
        }
        for (Map.Entry<Integer, List<Point3d>> e : doorPts.entrySet())
        {
            // the edges of one door lie on its line: the door spans their two farthest ends
            List<Point3d> pts = e.getValue();
            // Starts from the first edge's ends. Every pair is compared, so the work grows with
            // the square of the door's point count.
            Point3d a = pts.get(0), b = pts.get(1);
            for (Point3d p : pts)
                for (Point3d q : pts)
                    if (p.distance(q) > a.distance(b))
                    {
                        a = p;
                        b = q;
                    }
            LineSeg3D line = new LineSeg3D(a, b);
            parent.add(new EgressDoor(names.get(e.getKey()), false, null, null, line, line,
                new Point3d[] { a, b }));
        }
        // Runs once, after all rooms and doors are in place, over every room under parent.
        EgressRoom.cleanup(md, parent.flatten(EgressRoom.class));

        for (String line : occLines)
        {
            JSONObject json;
            try
            {
                // parse cannot throw a checked IOException, so a bad occupant line ends the import
                // with an UncheckedIOException.
                json = SimpleParser.getJsonLine(line, true);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            // Each occupant gets a new OccProfile built from the default profile, and the default
            // behavior.
            EgressAgent agent = new EgressAgent(new OccProfile(md.profiles.DEFAULT), md.behaviors.DEFAULT);
            String name = (String)json.get("name");
            // An occupant without a name takes the next generated one.
            agent.setName(name != null ? name : md.occNameGen.nextName(true));
            // loc must be present and hold at least three whitespace-separated coordinates.
            String[] loc = ((String)json.get("loc")).trim().split("\\s+");
            addOcc(md, agent, loc[0], loc[1], loc[2]);
        }
    }

    /** Joins a triangle to a room coplanar with it; one not touching the room yet becomes a separate face of it. */
    private static void join(EgressRoom room, EgressRoom tri)
    {
        // A null triangle adds nothing.
        if (tri == null)
            return;
        for (Edge edge : tri.getModel().getEdges())
            edge.groups = new int[] { 1 };
        // When add fails, the triangle's model is merged into a clone that then replaces the
        // room's model. The room's current model is never edited in place.
        if (!room.add(tri))
        {
            Model model = room.getModel().clone();
            model.merge(tri.getModel());
            room.setModel(model);
        }
    }
}
