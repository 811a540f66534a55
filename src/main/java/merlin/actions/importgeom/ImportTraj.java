/*
 * Turns recorded agent trajectories into occupant sources. It reads a PFR properties file that
 * names a trajectory text file and gives a transform, a framerate and optional source boxes. Each
 * trajectory line carries an agent index, a frame number and a position; the position is
 * transformed into model coordinates. An agent's first line fixes its entry time and the source it
 * spawns from, and a capped number of later points are kept to estimate its heading. Each source
 * that received agents becomes an OccSourceObj with spawn locations, a flow-rate function and an
 * optional initial orientation, and all of them are returned in one composite named after the PFR
 * file.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.value.ImpulseFunction1d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.theUtil;

/**
 * Trajectory (PFR) import.
 */
public class ImportTraj implements IImporter
{
    private static final Logger LOGGER = Logger.getLogger(ImportTraj.class.getSimpleName());

    private static final TypedProp<Integer> Version = new TypedProp<>("Version", 0);
    private static final TypedProp<String> AnimFile = new TypedProp<>("AnimFile", "");
    private static final TypedProp<Double> TrajRot = new TypedProp<>("TrajRot", 0.);
    private static final TypedProp<Double> TrajScale = new TypedProp<>("TrajScale", 1.);
    private static final TypedProp<Double> TrajOffsetX = new TypedProp<>("TrajOffsetX", 0.);
    private static final TypedProp<Double> TrajOffsetY = new TypedProp<>("TrajOffsetY", 0.);
    private static final TypedProp<Double> TrajOffsetZ = new TypedProp<>("TrajOffsetZ", 0.);
    /**
     * NaN means no override; any number flattens every imported point to that z, for example 2.5
     * puts all points at z = 2.5 regardless of input z or TrajOffsetZ.
     */
    private static final TypedProp<Double> TrajZOverride = new TypedProp<>("TrajZOverride", Double.NaN);
    /**
     * Frames per second, used to turn frame numbers into seconds and to size the per-agent point
     * cap.
     */
    private static final TypedProp<Double> TrajFramerate = new TypedProp<>("TrajFramerate", 16.);
    /**
     * Keys are read as Source1, Source2 and so on.
     */
    private static final String Source = "Source"; // add 1-based index number to construct prop key

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters()
    {
        return new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_PFR };
    }

    @Override
    public void initDefaultOptions(MerlinData md, String ext, IPropertySet options)
    {
    }

    @Override
    public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options)
    {
        return true;
    }

    @Override
    public void update(MerlinData md, Events events, IPropertySet options)
    {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options)
    {
        return null;
    }

    @Override
    public IImporter.Result read(MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException
    {
        List<OccSourceObj> sources = new ArrayList<>();
        // The model supplies the occupant profile and behavior given to every created source.
        MerlinData md = options.get(ImportOptions.MD);

        try (BufferedInputStream pfrStream = new BufferedInputStream(new FileInputStream(fn)))
        {
            // read in PFR file
            TeciProps props = new TeciProps();
            props.load(pfrStream);

            // get trajectory file
            String trajFilePath = props.get(AnimFile);
            // ..require file
            if (trajFilePath.trim().isEmpty())
                throw new IOException(Intl.intl("An animation file must be specified."));
            // ..see if file exists
            File trajFile = new File(trajFilePath);
            // A relative path is first tried against the process working directory, then against
            // the folder that holds the PFR file.
            if (!trajFile.exists() && !trajFile.isAbsolute())
                // try again relative to folder containing PFR file
                trajFile = new File(new File(fn).getParentFile(), trajFilePath);
            if (!trajFile.exists())
                throw new FileNotFoundException(trajFile.getAbsolutePath());

            // get transform properties
            double rot = props.get(TrajRot);
            Vector3d offset = new Vector3d(props.get(TrajOffsetX), props.get(TrajOffsetY), props.get(TrajOffsetZ));
            double scale = props.getDouble(TrajScale);
            double zoverride = props.getDouble(TrajZOverride);

            // construct transform matrix
            Matrix4d xform = Util.translateMat(offset.x, offset.y, offset.z);
            if (!Double.isNaN(zoverride))
            {
                // Clearing the z column removes input z from all three outputs, and setting the z
                // translation makes the output z equal the override; rotation and scale multiplied
                // in afterwards leave that row unchanged.
                xform.m22 = 0; xform.m12 = 0; xform.m02 = 0;
                xform.m23 = zoverride;
            }
            // The product is translate·rotate·scale, so a point is scaled, then rotated about +z
            // by rot degrees, then offset; with scale 2, rot 0 and offset (1,0,0), the point
            // (1,1,0) becomes (3,2,0).
            xform.mul(Util.rotMat(0, 0, 1, Math.toRadians(rot)));
            xform.mul(Util.scaleMat(scale, scale, scale));

            // parse sources
            List<SourceInfo> sourceInfos = new ArrayList<>();
            // Reading stops at the first missing key, so a gap in numbering hides later sources; a
            // key with an empty value is skipped without stopping.
            for (int m = 1; ; ++m)
            {
                String sourceKey = Source + m;
                if (!props.containsKey(sourceKey))
                    break;

                String sourceStr = props.get(new TypedProp<>(sourceKey, ""));
                if (!sourceStr.isEmpty())
                {
                    // Malformed source text throws here and the outer catch reports it as an
                    // IOException.
                    SourceInfo sourceInfo = parseSourceInfo(sourceStr);
                    sourceInfos.add(sourceInfo);
                }
            }
            // .. add a catch-all source for agents outside any defined bounds
            sourceInfos.add(new SourceInfo(new AABox(), Color.BLUE));

            // get framerate
            double framerate = props.get(TrajFramerate);
            // Caps the points kept per agent at half the framerate, with a minimum of 4: 16 fps
            // gives round(8) = 8 points, and 5 fps gives round(2.5) = 3, raised to 4.
            int maxLocs = Math.max((int) Math.round(framerate / 2), 4);

            // get occ profile distribution
            IUrn<OccProfile> profiles = new InfiniteUrn<>(md.profiles.flatten(OccProfile.class).iterator().next());
            // ..get behavior distribution
            IUrn<Behavior> behaviors = new InfiniteUrn<>(md.behaviors.flatten(Behavior.class).iterator().next());

            // read in trajectory file and assign pathlines to occ(s)
            Map<Integer, OccInfo> occsEncountered = new HashMap<>();
            try (BufferedReader trajStream = new BufferedReader(new FileReader(trajFile)))
            {
                // line format: agent index, frame number, x, y, z, ...
                trajStream.lines().forEach(line ->
                {
                    // ignore comment lines
                    if (line.trim().startsWith("#") || line.trim().isEmpty())
                        return;

                    // parse line
                    StringTokenizer toks = new StringTokenizer(line, " \t");
                    // Fields are split on spaces or tabs; a non-numeric field throws
                    // NumberFormatException, which ends the import as an IOException.
                    int aix = Integer.parseInt(toks.nextToken());
                    OccInfo oi = occsEncountered.computeIfAbsent(aix, i -> new OccInfo());
                    // Once an agent holds maxLocs points, its further lines are ignored before the
                    // remaining fields are parsed.
                    if (oi.locs.size() >= maxLocs)
                        return;

                    long fid = Long.parseLong(toks.nextToken());
                    double x = Double.parseDouble(toks.nextToken());
                    double y = Double.parseDouble(toks.nextToken());
                    double z = Double.parseDouble(toks.nextToken());

                    // transform point into Merlin coordinate system
                    Point3d loc = Util3D.xform(xform, new Point3d(x, y, z));

                    // The entry time comes from the agent's first line in file order, not its
                    // smallest frame number; for example, frame 40 at 16 fps gives 2.5 s.
                    if (oi.locs.isEmpty())
                    {
                        // first sighting
                        oi.enterTime = fid / framerate;
                        oi.locs.add(loc);

                        // determine which source this occ spawns from
                        SourceInfo sourceInfo = sourceInfos.stream()
                                .filter(si -> !si.bounds.isValid() || si.bounds.contains(loc, 1e-3))
                                .findFirst().get();
                        // Only the first sighting registers the agent with a source; later points
                        // still reach the same OccInfo through occsEncountered.
                        sourceInfo.occs.put(aix, oi);
                    }
                    else
                    {
                        // subsequent sighting
                        oi.locs.add(loc);
                    }
                });

                // for each source, collate scooped up occs into OccSourceObj
                for (SourceInfo si : sourceInfos)
                {
                    // there must be occs to make a source
                    if (si.occs.isEmpty())
                        continue;

                    // sort occs by enter time
                    List<OccInfo> occs = new ArrayList<>(si.occs.values());
                    // Sorting makes the parallel lists below run in ascending entry time.
                    Collections.sort(occs, (occ1, occ2) -> Double.compare(occ1.enterTime, occ2.enterTime));

                    // construct parallel lists
                    List<UnitDouble> enterTimes = new ArrayList<>(occs.size());
                    List<Point3d> enterLocs = new ArrayList<>(occs.size());
                    int rotCount = 0;
                    Vector3d avgDir = new Vector3d();
                    for (OccInfo occ : occs)
                    {
                        // parallel list: occ enter time
                        enterTimes.add(new UnitDouble(occ.enterTime, SI.SECOND));

                        // parallel list: occ location at enter time
                        enterLocs.add(occ.locs.get(0));

                        // accumulate direction vector for average
                        if (occ.locs.size() > 1)
                        {
                            // Heading runs from the first to the last kept point; when the two
                            // coincide, safeNormalize returns 0 and that agent does not count
                            // toward the average.
                            Point3d l1 = occ.locs.get(0);
                            Point3d l2 = occ.locs.get(occ.locs.size() - 1);

                            Vector3d dir = Util3D.vector(l1, l2);
                            if (Util3D.safeNormalize(dir, 1e-9) != 0)
                            {
                                avgDir.add(dir);
                                ++rotCount;
                            }
                        }
                    }

                    // calculate average direction vector of this group of occs
                    ICurve initOrient = null;
                    if (rotCount != 0)
                    {
                        // Averages the unit headings and measures their angle from +x about +z;
                        // for example, one agent moving along +x and one along +y give a direction
                        // halfway between those axes.
                        avgDir.scale(1. / rotCount);
                        double orient = Util3D.angle(GeomConstants.VEC3D_XPOS, avgDir, GeomConstants.VEC3D_ZPOS);
                        initOrient = new ConstantCurve(new UnitDouble(orient, SI.RADIAN));
                    }

                    // if zero bounds, set from occ locations
                    if (!si.bounds.isValid())
                        enterLocs.stream().forEach(p -> si.bounds.add(p));

                    // if zero height, nudge bounds up and down
                    AABox sourceBounds = si.bounds;
                    // A flat box, as when every spawn point has the same z, is padded by 0.25 each
                    // way: a z range of 2.5 to 2.5 becomes 2.25 to 2.75.
                    if (theUtil.eq0(sourceBounds.getHeight(), 1e-6))
                    {
                        Point3d min = sourceBounds.getMin();
                        Point3d max = sourceBounds.getMax();
                        sourceBounds = new AABox(min.x, min.y, min.z - 0.25, max.x, max.y, max.z + 0.25);
                    }

                    // create occ source
                    String trajName = FilenameManager.splitFilename(new File(fn).getName())[0];
                    // The number is the count of sources already created, so sources skipped for
                    // having no agents leave no gaps in the numbering.
                    String sourceName = String.format("%s%d", trajName, sources.size());
                    OccSourceObj occSource = new OccSourceObj(sourceName, sourceBounds);
                    occSource.set(OccSourceObj.PROP_ENFORCE_FLOWRATE, new InfiniteUrn<>(true));
                    occSource.set(OccSourceObj.PROP_SPAWN_LOCS, enterLocs);
                    occSource.set(OccSourceObj.PROP_PROFILE_DIST, profiles);
                    occSource.set(OccSourceObj.PROP_BEHAVIOR_DIST, behaviors);

                    // convert occ enter times into a flow rate impulse function
                    occSource.set(OccSourceObj.PROP_FLOW_RATE, ImpulseFunction1d.toImpulseFunction(13, enterTimes));

                    // if occ agents have calculated initial orientation then force it on its profile
                    if (initOrient != null)
                    {
                        // The override flag makes the source's computed orientation take
                        // precedence over the profile's own initial orientation.
                        occSource.set(new OccSourceObj.ProfileOverride<ICurve>(OccProfile.PROP_INIT_ORIENT), true);
                        occSource.set(OccProfile.PROP_INIT_ORIENT, initOrient);
                    }

                    // add to list of imported sources
                    sources.add(occSource);
                }
            }
        }
        catch (Throwable t)
        {
            // Every failure is logged first; IOExceptions and Errors are rethrown as they are, and
            // any other Throwable is wrapped in an IOException.
            TeciLogging.log(LOGGER, t);
            if (t instanceof IOException)
                throw (IOException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new IOException(t);
        }

        // any imported occ sources?
        if (!sources.isEmpty())
        {
            OccSourceObj.OccSourceComp comp = new OccSourceObj.OccSourceComp(new File(fn).getName());
            comp.addAll(sources);
            // Returns an empty geometry composite plus a pair that adds the new source composite
            // to the model's occupant sources.
            return new Result(new GeomComposite<>(""), new Pair<>(md.occSources, comp));
        }
        else
        {
            return Result.EMPTY;
        }
    }

    /**
     * Expects comma-separated text in the form minX,minY,minZ,maxX,maxY,maxZ,r,g,b; too few tokens
     * throw NoSuchElementException, and java.awt.Color rejects any component outside 0 to 1.
     */
    private static SourceInfo parseSourceInfo(String sourceStr)
    {
        StringTokenizer toks = new StringTokenizer(sourceStr, ",");
        DoubleSupplier nextDbl = () -> Double.parseDouble(toks.nextToken());
        Supplier<Float> nextFlt = () -> Float.parseFloat(toks.nextToken());

        Point3d min = new Point3d(nextDbl.getAsDouble(), nextDbl.getAsDouble(), nextDbl.getAsDouble());
        Point3d max = new Point3d(nextDbl.getAsDouble(), nextDbl.getAsDouble(), nextDbl.getAsDouble());
        AABox bounds = new AABox(min, max);

        float r = nextFlt.get();
        float g = nextFlt.get();
        float b = nextFlt.get();
        Color color = new Color(r, g, b);

        return new SourceInfo(bounds, color);
    }

    private static class SourceInfo
    {
        public final AABox bounds;
        public final Color color;
        /**
         * Holds the agents whose first point chose this source, keyed by agent index and filled
         * during the trajectory scan.
         */
        public final Map<Integer, OccInfo> occs = new HashMap<>();

        public SourceInfo(AABox bounds, Color color)
        {
            this.bounds = bounds;
            this.color = color;
        }
    }

    private static class OccInfo
    {
        /**
         * Entry time in seconds, from the agent's first frame divided by the framerate.
         */
        public double enterTime;
        /**
         * The first point is the spawn location; the list never grows past maxLocs.
         */
        public List<Point3d> locs = new ArrayList<>();
    }

    @Override
    public void cleanup(IPropertySet options)
    {
    }
}
