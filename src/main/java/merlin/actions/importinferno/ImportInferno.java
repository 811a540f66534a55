/*
 * Base for a file import command. run asks to save pending changes and lets the user pick a file
 * with the import filter. Then, under the model's write lock, it inserts an undo entry, clears the
 * data and passes the open stream to the subclass's parse, firing a model-imported event
 * afterwards. The protected helpers are for parse to use: findMergeGeom reuses or creates a room
 * lying in a polygon's plane, toTempRoom builds a room from a closed outline, and addOcc places an
 * agent at parsed coordinates.
 */
package merlin.actions.importinferno;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Undo;
import merlin.actions.importgeom.Import;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.FileFilters;

public abstract class ImportInferno extends AMerlinOp
{
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // Stops if the user cancels the save prompt, before any file is chosen or the model is
        // touched.
        if (!app.promptSaveIfModified())
            return;
        guiJFXFileChooser chooser = new guiJFXFileChooser(
            null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
            false, false, false, FileFilters.EXT_FILTER_INFERNO);
        File f = chooser.showOpenDialog();
        if (f == null)
            return;
        // Remembers the chosen file's folder so that the next open dialog starts there.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
        app.beginWaitCursor();
        InputStream is = null;
        try
        {
            is = new FileInputStream(f);
            try (MerlinData.WriteLock lock = md.lockWrite())
            {
                // The undo entry, the reset, the parse and the event all happen inside one write
                // lock, so no reader sees the model between reset and parse.
                Undo.insertEntry_breakChain(md);
                md.reset();
                parse(is, md);
                md.getEvents().changed(md, Import.MODEL_IMPORTED);
            }
            System.gc();
        }
        catch (Exception e)
        {
            // Any failure in opening, resetting or parsing ends here and is reported with the
            // file's path; by then the model may already have been reset.
            e.printStackTrace();
            JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(),
                String.format(Intl.intl("Could not open file: %s"),
                f.getAbsolutePath()), Intl.intl("File error"),
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        finally
        {
            // The finally block runs on success and on failure alike, so the stream is closed and
            // the wait cursor started above is ended.
            try
            {
                if (is != null)
                    is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            app.endWaitCursor();
        }
    }

    protected abstract void parse(InputStream is, MerlinData md);

    /**
     * Returns the first room under node that has a face in the same plane as the polygon, with
     * planes compared within 1e-6. This lets coplanar polygons share one room. Curved faces are
     * split into planar polygons using the model's edge error. If no room matches, a new room
     * named "mesh" is built from the polygon alone and added to node.
     */
    protected EgressRoom findMergeGeom(MerlinData md,
        Composite<IEgressComp> node, EgressType terrain,
        Point3d... polyPoints)
    {
        IPolygon poly = PolyUtil.newPoly(polyPoints);
        Plane3d plane = poly.getPlane(true);
        for (EgressRoom geom : node.getMembers(EgressRoom.class))
        {
            for (IFace face : GeomUtil
                .explode(geom.getGeom().flatten().getLocalGeom(), IFace.class))
            {
                List<? extends IPolygon> planarFaces = merlin.geom.GeomUtil
                    .toPolys(face, md.simParams.edgeError);
                for (IPolygon pface : planarFaces)
                {
                    Plane3d pfplane = pface.getPlane(true);
                    if (plane.epsilonEquals(pfplane, 1e-06))
                        return geom;
                }
            }
        }
        Model model = new Model();
        merlin.geom.GeomUtil.addFaceToModel(poly, model, 0, 0, 0);
        // Every edge of the new model is tagged with group 1, and all the edges share this one
        // array.
        int[] group = new int[] { 1 };
        for (Edge edge : model.getEdges())
            edge.groups = group;
        EgressRoom geom = new EgressRoom("mesh", model);
        node.add(geom);
        return geom;
    }

    /**
     * Joins the points into a closed loop with the last point wrapping back to the first; for 4
     * points the segments are 0-1, 1-2, 2-3 and 3-0. Returns an unnamed room, or null when the
     * face can't be added to the model.
     */
    protected static EgressRoom toTempRoom(Point3d... points)
    {
        List<LineSeg3D> segs = new ArrayList<>();
        for (int m = 0; m < points.length; m++)
        {
            Point3d p1 = points[m];
            Point3d p2 = points[(m + 1) % points.length];
            segs.add(new LineSeg3D(p1, p2));
        }
        Model model = new Model();
        if (merlin.geom.GeomUtil.addFaceToModel(model, 0,
            new Plane3d(true, points), segs))
            return new EgressRoom("", model);
        else
            return null;
    }

    /**
     * Parses the three coordinate strings, so a malformed one throws NumberFormatException. It
     * then asks the model for a valid spot near that point that fits the agent's shape and angle,
     * within rooms the agent's filter accepts. The agent is added only if a room was found, and
     * the result says whether it was added.
     */
    protected boolean addOcc(MerlinData mdd,
        EgressAgent agent, String x, String y, String z)
    {
        Point3d loc = new Point3d(Double.parseDouble(x),
            Double.parseDouble(y), Double.parseDouble(z));
        Predicate<IEgressOccupiable> roomFilter = agent.getRoomFilter();
        int options = 2;
        OccLocation occLoc = mdd.findValidOccLocation(
            agent.getProfile().getProperty(OccProfile.PROP_SHAPE), loc,
            EgressAgent.AVG_SHOULDER_WIDTH,
            agent.getAngle().getValue(Geometry.ANGLE_UNIT), options, roomFilter);
        if (occLoc.room == null)
            return false;
        agent.setLocation(occLoc);
        mdd.agents.add(agent);
        return true;
    }
}
