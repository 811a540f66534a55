/*
 * Turns a model and the simulation knowledge base built from it into the simulator's sectioned
 * text input file, plus a view file and a geometry file beside it. The menu action checks the
 * model and asks for a target file. It then builds the parameter set and knowledge base in a
 * background task and hands both to writeInputFile. That method first builds index maps, most of
 * which number entries 0, 1, 2 in order of first discovery. It then emits bracketed sections whose
 * rows point at one another through those indices. Later collectors and writers look items up in
 * maps built earlier, and some maps come back from writers (nodes, vertices, attractors, occupant
 * targets), so the call order inside writeInputFile has to be kept.
 */
package merlin.actions;

import common.data.IElevatorTimingModel;
import common.data.SpeedInSmoke;
import common.geom.Trig;
import common.io.FileUtil;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.Counter;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.EdgeData;
import inferno.data2.IAgentBodyShape;
import inferno.data2.IOccFilter;
import inferno.data2.Material;
import inferno.data2.OccTarget;
import inferno.data2.OccTargets;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.StairData;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.Vertex;
import inferno.data2.WingedEdge;
import inferno.data2.ai.AbandonOccTargetsGoal;
import inferno.data2.ai.AssistOccupantsGoal;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.ChangeCounterGoal;
import inferno.data2.ai.ChangeProfileGoal;
import inferno.data2.ai.ChangeTagGoal;
import inferno.data2.ai.CreateAttractorGoal;
import inferno.data2.ai.DestroyAttractorGoal;
import inferno.data2.ai.DetachGoal;
import inferno.data2.ai.DynamicTargetGoal;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.FillRoomGoal;
import inferno.data2.ai.IEventTime;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.JoinOccGroupGoal;
import inferno.data2.ai.LookAheadGoal;
import inferno.data2.ai.LookAtGoal;
import inferno.data2.ai.OccTargetGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.QueueGoal;
import inferno.data2.ai.RemoveSelfGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.SetOccPropGoal;
import inferno.data2.ai.SetOccPropToProfileGoal;
import inferno.data2.ai.SetTagGoal;
import inferno.data2.ai.WaitForAssistanceGoal;
import inferno.data2.ai.WaitForCounterGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.IFunction1d;
import inferno.elevator.Elevator;
import inferno.elevator.ElevatorGoal;
import inferno.elevator.ElevatorLevel;
import inferno.elevator.ElevatorModel;
import inferno.io.InputFileVersion;
import inferno.sim.BehaviorSim;
import inferno.sim.DoorQueue;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim.CompRestrictions;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.stage.FileChooser;

import javax.vecmath.Color3b;
import javax.vecmath.Color3f;
import javax.vecmath.Point2d;
import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple4f;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.Composite;
import merlin.data.IGetJson;
import merlin.data.IMerlinObj;
import merlin.data.JsonObj;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.scripting.ScriptObj;
import merlin.data.stat.AutoCurve;
import merlin.io.inferno.InfernoGeom;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Action object registered through UI_HOOK. Besides run, its public static writers can be called
 * on their own; each appends one section to the given PrintWriter, using the index maps that its
 * rows refer to.
 */
public class WriteMesh extends AMerlinOp {

    /**
     * Hook that exposes a shared instance of this action to the user interface, under a localized
     * label text.
     */
    public static final UIHook UI_HOOK = new UIHook(new WriteMesh(), Intl.intl("Save Si&mulator Input...,-,Write simulator input"));

    /**
     * Units used when turning unit-bearing values into plain numbers: lengths in meters, speeds in
     * meters per second, times in seconds. writeOccs compares occupant values against profile
     * values in these units, and formatBodyShape writes cylinder sizes in LENGTH_UNIT.
     */
    public static final Unit LENGTH_UNIT = SI.METER;
    public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
    public static final Unit TIME_UNIT = SI.SECOND;
    
    /**
     * Runs on the UI thread up to the save dialog, then moves the slow work into a background
     * task. If the quick error check throws CancelledException, the action stops before any dialog
     * is shown. The finally block restores the wait cursor in both cases.
     */
    @Override
    public void run(MerlinApp app, MerlinData md) {        
        try {
            app.beginWaitCursor();
            RunInferno.quickCheckForErrors(app, md);
        } catch (CancelledException ex) {
            return;
        } finally {
            app.endWaitCursor();
        }
        
        // The proposed name comes from the model with a .txt extension, and the starting folder is
        // the last folder saved in preferences. Only the simulator input filter is offered.
        guiJFXFileChooser chooser = new guiJFXFileChooser(
                md.getNewFilename(".txt"),
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null,
                false, false, false, new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_INFERNO});
        
        // A null result means the dialog was dismissed, so nothing is written and preferences stay
        // unchanged.
        File f = chooser.showSaveDialog();
        if (f == null)
            return;
        
        // Storing the chosen folder here means the next dialog that reads OPEN_DIR_PREF starts in
        // it.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());        

        // The root name and the folder are what mkInfernoParam and the input-file writer use to
        // build the paths of the main file and the side files.
        final String rootFn = InfernoUtil.rootFn(f.getName());
        final File dir = f.getParentFile();

        // Param carries the run settings written to the [param] section. Through imported_geom and
        // views, it also holds the paths that createMetaFiles writes to.
        final Param p = InfernoUtil.mkInfernoParam(app, md, dir, rootFn, false);

        // Filled by mkInfernoKB while the knowledge base is built; this method hands it over and
        // does not read it afterwards.
        final List<SimError> errors = new ArrayList<>();

        final TaskProgress progress = new TaskProgress();
        // The task's progress is split into two equal parts: building the knowledge base, then
        // writing the file. incrementParent moves on after each part. A CancellationException
        // raised by any progress check is swallowed, and the task returns null.
        execLongReadTaskNoThrow(app.getActiveFrame(), md, Intl.intl("Writing Input File"), progress, () -> {            
            try (SplitProgress sprog = progress.split(2)) {
                sprog.check();
                final InfernoUtil.KBInfo kb = InfernoUtil.mkInfernoKB(md, p, errors, sprog);
                sprog.incrementParent();
                writeInputFile(app, md, f, kb, p, sprog);
                sprog.incrementParent();
                return null;
            } catch (CancellationException ex) {
                return null;
            }
        });
    }
    
    //<editor-fold defaultstate="collapsed" desc="Private Statics">
    
    private static String df(double d) { return Double.toString(d); }
    private static String ff(float f) { return Float.toString(f); }
    
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Legacy Input File Writing">    
    
    public static boolean writeInputFile(MerlinApp app, MerlinData md, File f, InfernoUtil.KBInfo kb, Param p, ITaskProgress progress) {
        // Wrapper for UI callers. It splits the chosen file into folder and root name, and on
        // IOException prints the stack trace and shows an error dialog naming the file, then
        // returns false. True means every section was written. A CancellationException is not
        // caught here and reaches the caller.
        try {
            writeInputFile(md, f.getParentFile(), InfernoUtil.rootFn(f.getName()), kb, p, progress);
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
            app.error(Intl.intl("File Error"),
                    String.format(Intl.intl("Could not write file: %s"), f.getAbsolutePath()));
            return false;
        }
    }

    /**
     * Writes the complete input file for one run, in a fixed order: side files first, then every
     * index map, then the sections. All index maps are built before anything goes into the main
     * file, so a section written early can already refer to entries whose own section comes later,
     * such as behaviors naming distributions. IOException from the side files or the writer
     * propagates, and each progress.check lets a cancel abort between steps.
     */
    public static void writeInputFile(MerlinData md, File dir, String rootFn, InfernoUtil.KBInfo kb, Param p, ITaskProgress progress) throws IOException, CancellationException {
        progress.setMessage(Intl.intl("Writing input file"));

        // Always write viewpoint and geom files
        createMetaFiles(md, p);
        // writeParam lists imported_geom and views only when those files exist on disk, so they
        // are produced before the [param] section is written.
        progress.check();
        // The main file's name is built by FileUtil from the folder and root name, separately from
        // the side-file paths stored in Param.
        final File inputFile = FileUtil.getInputFn(dir, rootFn);
        
        // The writer uses UTF-8 and is closed by try-with-resources on normal exit, on IOException
        // and on cancellation.
        try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(inputFile.getAbsolutePath())) {

            // Behaviors come first because the profile, function, counter and attractor-filter
            // collectors all walk the behavior set. The map numbers behaviors in the order
            // getReferencedBehaviors found them, with references between behaviors followed.
            final Map<BehaviorSim, Integer> behaviors = getBehaviors(kb.kb);
            // Profiles depend on behaviors because behaviors can switch an occupant to another
            // profile, and those target profiles need indices too.
            final Map<OccProfileSim, Integer> profiles = getProfiles(kb.kb, behaviors);
            // Shapes are indexed from behavior futures, occupants and source profiles. The same
            // indices are later used in [occshapes], in profile JSON and in per-occupant
            // overrides.
            final Map<OccProfileSim.IShapeGen, Integer> shapes = getShapes(kb.kb);
            progress.check();
            // Base queues and meta queues share one numbering, so a behavior's goto queue can
            // point at either kind.
            final Map<QMetaQueue, Integer> queuesMap = getQueues(kb.kb);
            // Functions are gathered from occupants, sources, the indexed profiles and behaviors,
            // so the profile and behavior maps must exist first.
            final Map<IFunction1d, Integer> functions = getFunctions(kb.kb, profiles.keySet(), behaviors.keySet());
            progress.check();
            // Attractor filters are keyed by the predicate objects in a LinkedHashMap. Filters
            // that compare equal, including the same object held by several profiles, therefore
            // share one [attractor-filters] row.
            final Map<Predicate<AttractorSim>, Integer> attrFilters = buildAttractorFilterIxMap(kb.kb, profiles, behaviors);
            
            progress.check();
            // Distributions must come after profiles, behaviors and queues. Urns over those
            // objects are converted to urns over their indices, and the converted urns become the
            // keys here. Anything looked up in this map later has to be rebuilt the same way to be
            // found.
            final Map<IDistributedVal<?>, Integer> distributions = buildDistributionIxMap(kb.kb, profiles, behaviors, queuesMap);
            
            progress.check();
            // Materials come from blockages and nodes. writeMaterials, writeNodes and
            // writeBlockages all use this one numbering.
            final Map<Material, Integer> mats = getMatMap(kb.kb);
            // Counters are found only inside the indexed behaviors, so a counter that no such
            // behavior uses gets no row.
            final Map<Counter, Integer> counters = getCounters(kb.kb, behaviors.keySet());
            progress.check();
            // Assisted-evacuation teams are taken from goals of all reachable behaviors. Their
            // indices are used both by [assisted-evac-teams] rows and by get_assistance and assist
            // actions.
            final Map<AssistedEvacTeam, Integer> aeteams = getAETeams(kb.kb);
            // Component restrictions are numbered by identity, so occupants or profiles sharing
            // one restriction object share one row.
            final Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap = getCompRestrictions(kb.kb);
            progress.check();
            
            // The sections follow in this order. Writers that return a map (nodes, vertices,
            // texture coordinates, attractors, occupant targets) must run before the sections that
            // use those indices. Stairs, doors, edges and mesh triangles need nodeMap, edges and
            // triangles need vertMap, and behaviors and attractor filters need the attractor map.
            writeVersion(fWrite);
            writeParam(fWrite, p);
            progress.check();
            writeMaterials(inputFile, fWrite, kb.kb, mats);
            // nodeMap holds each node's position in kb.getNodes(); most later sections refer to
            // rooms, doors and stairs through it.
            final Map<ANode, Integer> nodeMap = writeNodes(fWrite, kb, mats);
            progress.check();
            writeFloors(fWrite, md, kb, nodeMap);
            // Vertex indices are positions in the mesh vertex list, keyed by identity, and
            // writeEdges and writeMesh look vertices up by that index.
            final Map<Vertex, Integer> vertMap = writeVerts(fWrite, kb.kb);
            // Texture coordinates are shared by value, so triangles with equal UV points reuse one
            // row.
            final Map<Point2f, Integer> uvMap = writeTexCoords(fWrite, kb.kb);
            progress.check();
            writeStairs(fWrite, kb.kb, nodeMap);
            writeDoors(fWrite, kb.kb, nodeMap, distributions);
            progress.check();
            // Edge rows name their end points by vertex index and their door nodes by node index,
            // so this needs the two maps written just before.
            writeEdges(fWrite, kb.kb, nodeMap, vertMap);
            writeMesh(fWrite, kb.kb, nodeMap, vertMap, uvMap);
            progress.check();
            // The returned map gives each root attractor its row number. writeBehaviors and
            // writeAttractorFilters use it, and writeEvents rebuilds the same numbering from the
            // root attractor list.
            Map<AttractorSim, Integer> attractors = writeAttractors(fWrite, kb.kb, behaviors, nodeMap, distributions);
            writeCameras(fWrite, kb.kb);
            progress.check();
            writeBlockages(fWrite, kb.kb, mats);
            writeAnimatedGeoms(fWrite, kb.kb);
            progress.check();
            // Elevator and event rows refer to nodes through nodeMap.
            writeElevators(fWrite, kb.kb, nodeMap);
            writeEvents(fWrite, kb.kb, nodeMap);
            progress.check();
            // JSON entries are taken from the model data rather than the knowledge base.
            writeJson(fWrite, md, kb.kb);
            writeQueues(fWrite, queuesMap, distributions);
            progress.check();
            writeShapes(fWrite, kb.kb, shapes, distributions);        
            writeAssistedEvacTeams(fWrite, aeteams);
            progress.check();
            // The returned occupant-target indices are what goto occtargets actions in
            // writeBehaviors refer to.
            Map<OccTarget, Integer> occTargets = writeOccTargets(fWrite, kb.kb);
            progress.check();
            // Behaviors take nearly every map because their goals can name nodes, distributions,
            // counters, shapes, teams, functions, restrictions, filters, queues, targets and
            // attractors.
            writeBehaviors(fWrite, kb.kb, behaviors, profiles, nodeMap, distributions, counters, shapes, aeteams, 
                    functions, compRestrictionsMap, attrFilters, queuesMap, occTargets, attractors);
            progress.check();
            writeTags(fWrite, kb.kb);
            writeProfiles(fWrite, profiles.keySet(), shapes, functions, distributions, compRestrictionsMap, attrFilters);        
            progress.check();
            writeFunctions(fWrite, functions.keySet());
            writeDistributions(fWrite, distributions.keySet());
            progress.check();
            writeCompRestrictions(fWrite, compRestrictionsMap, nodeMap);
            writeAttractorFilters(fWrite, kb.kb, attrFilters.keySet(), attractors);
            progress.check();
            // Occupants are written with their profile and behavior indices looked up in the maps,
            // and per-occupant values mostly appear only where they differ from the profile.
            writeOccs(fWrite, kb.kb, profiles, behaviors, functions, shapes, compRestrictionsMap, attrFilters);
            progress.check();
            writeOccSources(fWrite, kb.kb, profiles, behaviors, functions, nodeMap, distributions);
            progress.check();
            writeOccGroups(fWrite, kb.kb, profiles, behaviors, distributions);        
            progress.check();
            writeCounters(fWrite, counters);
            progress.check();
            // The hierarchy needs the KBInfo itself rather than kb.kb, since it reads the final
            // components, queues and attractors kept alongside the knowledge base.
            writeHierarchy(fWrite, kb);      
            progress.check();
        }
    }

    /**
     * Writes the view file and the geometry file to the paths held in Param. A failure writing the
     * views propagates as IOException and stops the whole write. A failure writing the geometry
     * file is only logged to standard error; the main file is still written, and writeParam then
     * leaves out imported_geom if that file does not exist.
     */
    public static void createMetaFiles(MerlinData md, Param p) throws IOException {
        File visFile = new File(p.imported_geom);
        File viewsFile = new File(p.views);

        //create view and geom file
        WriteViews.writeInputFile(md, viewsFile.getAbsolutePath());

        try {
            WriteVis.writeVis(md, visFile, false);
        } catch (IOException ex) {
            System.err.println("[WriteMesh] Could not create geom file:");
            ex.printStackTrace();                
        }
    }

    /**
     * Numbers each counter the first time a ChangeCounterGoal or WaitForCounterGoal in the given
     * behaviors names it, in behavior then goal order. Because the map is keyed by identity, two
     * different counter objects with equal values still get separate rows.
     */
    private static Map<Counter, Integer> getCounters(KB kb, Collection<BehaviorSim> behaviors) {
        final Map<Counter, Integer> counters = new LinkedIdentityHashMap<>();
        final Consumer<Counter> add = c -> counters.putIfAbsent(c, counters.size());
        for (BehaviorSim behavior : behaviors) {
            for (IGoal goal : behavior) {
                if (goal instanceof ChangeCounterGoal) {
                    add.accept(((ChangeCounterGoal)goal).counter);
                } else if (goal instanceof WaitForCounterGoal) {                    
                    add.accept(((WaitForCounterGoal) goal).counter);                    
                }
            }
        }
        return counters;
    }
    
    /**
     * Collects every profile the run can use and numbers it by first appearance, in this order:
     * occupants' parent profiles, then source profiles, then profiles that behaviors can switch
     * to. A LinkedHashMap compares keys with equals, so equal profile objects share an index.
     */
    private static Map<OccProfileSim, Integer> getProfiles(KB kb, Map<BehaviorSim, Integer> behaviors) {
        LinkedHashMap<OccProfileSim, Integer> profileIxMap = new LinkedHashMap<>();

        // Find all profiles on Occupants.
        for (Occupant occ : kb.getOccs())
            profileIxMap.putIfAbsent(occ.parentProfile, profileIxMap.size());

        for (OccSource occSource : kb.getOccSources())
            for (OccProfileSim prof : occSource.getProfiles(false))
                profileIxMap.putIfAbsent(prof, profileIxMap.size());

        // Scan behaviors for profile references
        Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
        // The visited set is shared across all behaviors, so each behavior graph is walked once
        // even when several behaviors lead into it.
        for (BehaviorSim behavior : behaviors.keySet())
            behavior.getReferencedProfiles(visitedBehaviors, profile -> profileIxMap.putIfAbsent(profile, profileIxMap.size()));

        return profileIxMap;
    }

    /**
     * Numbers every behavior reachable from occupants, sources and root attractors, following
     * references between behaviors. The index is the behavior's position in discovery order.
     */
    private static Map<BehaviorSim, Integer> getBehaviors(KB kb) {
        Set<BehaviorSim> usedBehaviors = getReferencedBehaviors(kb, true);

        Map<BehaviorSim, Integer> result = new LinkedIdentityHashMap<>();
        usedBehaviors.forEach(b -> result.put(b, result.size()));
        return result;
    }

    private static Map<QueueObject, Integer> getQueues(MerlinData md) {
        final Map<QueueObject, Integer> result = new LinkedHashMap<>();
        md.queues.flatten(QueueObject.class).forEach(q -> result.putIfAbsent(q, result.size()));
        return result;
    }

    /**
     * Base queues get the low numbers and meta queues follow, so [basequeues] and [metaqueues]
     * rows carry indices from one shared range.
     */
    private static Map<QMetaQueue, Integer> getQueues(KB kb) {
        final Map<QMetaQueue, Integer> result = new LinkedHashMap<>();
        kb.getBaseQueues().forEach(q -> result.putIfAbsent(q, result.size()));
        kb.getMetaQueues().forEach(q -> result.putIfAbsent(q, result.size()));        
        return result;
    }
    
    /**
     * Collects the shape generators needed by behaviors, occupants and source profiles, numbered
     * by first appearance. Equal generators share one index, which lets writeOccs find an
     * occupant's shape by converting it back with toShapeGen.
     */
    private static Map<OccProfileSim.IShapeGen, Integer> getShapes(KB kb) {
        LinkedHashMap<OccProfileSim.IShapeGen, Integer> shapeIxMap = new LinkedHashMap<>();
        Consumer<OccProfileSim.IShapeGen> addShape = shape -> shapeIxMap.putIfAbsent(shape, shapeIxMap.size());
        
        // Only directly referenced behaviors are taken here; getFutureProfileValues, with the
        // shared visited set, follows whatever they lead to for the shape property.
        final Set<BehaviorSim> behaviors = getReferencedBehaviors(kb, false);
        final Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
        behaviors.forEach(behavior -> behavior.getFutureProfileValues(visitedBehaviors, OccProfileSim.PROP_SHAPE, addShape));
        
        for (Occupant occ : kb.getOccs()) {
            // Polygonal shapes are not generated from a distribution, so
            // they are taken from the occupants themselves.
            if (occ.bodyShape instanceof PolygonShape)
                addShape.accept(occ.bodyShape.toShapeGen());
                        
            // Each occupant also contributes its parent profile's shape generator, so profile rows
            // can refer to that shape by index.
            addShape.accept(occ.parentProfile.getProp(OccProfileSim.PROP_SHAPE));
        }
        
        // Source profiles add their shape generators too, since sources create occupants from
        // those profiles.
        for (OccSource occSource : kb.getOccSources())
            occSource.getProfiles(false).stream()
                    .map(profile -> profile.getProperty(OccProfileSim.PROP_SHAPE))
                    .forEach(addShape);

        return shapeIxMap;
    }

    /**
     * Gathers every one-variable function that occupants, sources, profiles or set-property goals
     * can refer to, numbered by first appearance, with equal functions sharing an index. Stair and
     * ramp fundamentals that are profile functions are expanded through getAllReferenced, so the
     * functions they use get indexed as well.
     */
    private static Map<IFunction1d, Integer> getFunctions(KB kb, Collection<OccProfileSim> profiles, Collection<BehaviorSim> behaviors) {
        final Map<IFunction1d, Integer> functions = new LinkedHashMap<>();
        final Consumer<IFunction1d> add = f -> functions.putIfAbsent(f, functions.size());
        final Consumer<OccProfileSim.IProfileFunction> addProfFunc = f -> f.getAllReferenced(add);
        // A speed-in-smoke setting contributes a function only in CUSTOM_VISIBILITY mode, where
        // customFuncVis is added; other modes add nothing.
        final Consumer<SpeedInSmokeSim> addSpeedInSmoke = (o1) -> {
            if (o1.mode == SpeedInSmoke.Mode.CUSTOM_VISIBILITY)
                add.accept(o1.customFuncVis);
        };
        
        // Occupant values are indexed directly because writeOccs writes an occupant's function
        // index wherever it differs from the profile's.
        for (Occupant o : kb.getOccs()) {
            add.accept(o.fundamental);
            add.accept(o.stairSpeed.upSpeed);
            add.accept(o.stairSpeed.upFundamental);
            add.accept(o.stairSpeed.downSpeed);
            add.accept(o.stairSpeed.downFundamental);
            add.accept(o.rampSpeed.upSpeed);
            add.accept(o.rampSpeed.upFundamental);
            add.accept(o.rampSpeed.downSpeed);
            add.accept(o.rampSpeed.downFundamental);
            addSpeedInSmoke.accept(o.smokeSpeed);
        }
        
        // A source flowrate reports each function it uses through the callback.
        for (OccSource occSource : kb.getOccSources()) {
            IOccSourceFlowrate flowrate = occSource.getFlowrate();
            flowrate.getFunctions(add);
        }
        
        // Gather from Profiles and profile functions.
        for (OccProfileSim prof : profiles) {
            add.accept(prof.getProperty(OccProfileSim.PROP_FUNDAMENTAL));
            add.accept(prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP));
            addProfFunc.accept(prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP));
            add.accept(prof.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN));
            addProfFunc.accept(prof.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN));
            add.accept(prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP));
            addProfFunc.accept(prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP));
            add.accept(prof.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN));
            addProfFunc.accept(prof.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN));
            addSpeedInSmoke.accept(prof.getProperty(OccProfileSim.PROP_SPEED_IN_SMOKE));
        }
        
        // Gather from Behaviors
        for (BehaviorSim behavior : behaviors) {
            // Only SetOccPropGoal values can carry functions here. The value's runtime type picks
            // which adder handles it, and other value types are ignored.
            for (IGoal goal : behavior) {
                if (goal instanceof SetOccPropGoal<?>) {
                    SetOccPropGoal<?> sopg = (SetOccPropGoal<?>)goal;
                    if (sopg.value instanceof IFunction1d)
                        add.accept((IFunction1d)sopg.value);
                    else if (sopg.value instanceof OccProfileSim.IProfileFunction)
                        addProfFunc.accept((OccProfileSim.IProfileFunction)sopg.value);
                    else if (sopg.value instanceof SpeedInSmokeSim)
                        addSpeedInSmoke.accept((SpeedInSmokeSim)sopg.value);
                }
            }
        }
        
        return functions;
    }

    /**
     * Numbers attractor filters in this order: profile filters (only where the property is
     * defined), values that behaviors can assign later, then each occupant's own filter. Each
     * index becomes a row number in [attractor-filters].
     */
    private static Map<Predicate<AttractorSim>, Integer> buildAttractorFilterIxMap(
            KB kb, Map<OccProfileSim, Integer> profiles, Map<BehaviorSim, Integer> behaviors) {
        final Map<Predicate<AttractorSim>, Integer> result = new LinkedHashMap<>();
        
        final Consumer<Predicate<AttractorSim>> add = filter -> result.putIfAbsent(filter, result.size());
        
        // Write out Profile filters
        for (OccProfileSim prof : profiles.keySet()) {
            if (prof.isDefined(OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS))
                add.accept(prof.getProperty(OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS));            
        }
        
        // Write out Behaviors
        Set<BehaviorSim> visitedBehaviors = new IdentityHashSet<>();
        for (BehaviorSim behavior : behaviors.keySet()) {            
            // Collects every value that behaviors can later assign to the attractor-restrictions
            // property. The shared visited set means each behavior graph is walked once.
            behavior.getFutureProfileValues(visitedBehaviors, OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS, add);
        }
        
        // Write out Occupant filters
        for (Occupant occ : kb.getOccs()) {
            // Each occupant's filter is added even when it equals its profile's, so writeOccs can
            // look up an index for any occupant.
            add.accept(occ.allowedAttractors);
        }
                
        return result;
    }
    
    /**
     * Marker that getProfileProp returns for properties that must not be written, and callers
     * compare it by identity. It is neither an IDistributedVal nor a shape generator, so
     * buildDistributionIxMap passes over it too.
     */
    private static final Object DO_NOT_WRITE = "DO_NOT_WRITE";
    
    /**
     * Numbers every distribution the file refers to, in this order: attractor reaction times,
     * profile properties, behavior waits and assigned values, group-template member counts, door
     * wait times, source urns and orientations, change-behavior and change-profile urns, then
     * queue service, spacing and selection distributions. Urns over objects are converted to urns
     * over indices first, so the key stored is the converted urn.
     */
    private static Map<IDistributedVal<?>, Integer> buildDistributionIxMap(KB kb, Map<OccProfileSim, Integer> profiles, Map<BehaviorSim, Integer> behaviors, Map<QMetaQueue, Integer> queues) {
        final Map<IDistributedVal<?>, Integer> distributions = new LinkedHashMap<>();
        final Consumer<IDistributedVal<?>> addDist = dist -> distributions.putIfAbsent(dist, distributions.size());
        
        // A reaction time can hold several distributions, and each one is reported through the
        // callback.
        for (AttractorSim attr : kb.getRootAttractors())
            attr.reactTime.getDistributions(addDist);

        // Every known profile property is inspected, but only values that getProfileProp lets
        // through (defined and different from the default) can be indexed.
        final Map<Object, Prop<?>> allProps = OccProfileSim.PROFILE_PROPS_MAP;        

        // Single out Profiles which have distributions or cylinder shape.
        for (OccProfileSim prof : profiles.keySet()) {
            for (Prop<?> p : allProps.values()) {                
                // DO_NOT_WRITE fails both instanceof tests below, so undefined or default
                // properties add nothing.
                Object prop = getProfileProp(prof, p);
                                
                if (prop instanceof IDistributedVal<?>)
                    addDist.accept((IDistributedVal<?>)prop);
                
                else if (prop instanceof OccProfileSim.CylShapeGen) {
                    OccProfileSim.CylShapeGen cyl = (OccProfileSim.CylShapeGen)prop; 
                    
                    // Constant cylinder sizes are written inline by formatBodyShape, so only
                    // non-constant curves need a distribution index; both places use the same
                    // ConstantCurve test.
                    if (!(cyl.shoulderWidth instanceof ConstantCurve))
                        addDist.accept(cyl.shoulderWidth);
                    if (!(cyl.height instanceof ConstantCurve))
                        addDist.accept(cyl.height);
                }
            }            
        }
        
        // Single out Behaviors which reference Curves or URNs.
        for (BehaviorSim goal : behaviors.keySet()) {
            for (IGoal g : goal) {
                if (g instanceof WaitGoal)
                    addDist.accept(((WaitGoal)g).time);                
                else if (g instanceof WaitUntilGoal)
                    ((WaitUntilGoal)g).waitSrc.getDistributions(addDist);
                else if (g instanceof SetOccPropGoal<?>) {
                    SetOccPropGoal<?> sopg = (SetOccPropGoal<?>)g;
                    if (sopg.value instanceof IDistributedVal<?>)
                        addDist.accept((IDistributedVal<?>)sopg.value);
                }
            }
        }

        // Single out OccGroupTypes which reference Curves.
        for (OccGroupType groupType : kb.getOccupantGroupTypes()) {
            // The minimum group size is indexed only when smaller groups are allowed, which
            // matches writeOccGroups writing minNumberOfMembers only in that case.
            if (groupType.allowSmallerGroups)
                addDist.accept(groupType.minNumberOfMembers);

            addDist.accept(groupType.prefNumberOfMembers);

            // Per-profile group data follows the same rule: the preferred size is always indexed,
            // the minimum size only when smaller groups are allowed.
            if (groupType.profileMap != null) {
                for(OccProfileSim prof : groupType.profileMap.keySet()) {
                    final OccGroupType.GroupCreationData groupCreationData = groupType.profileMap.get(prof);
                    addDist.accept(groupCreationData.prefNumberOfMembers);
                    if (groupCreationData.allowSmallerGroups) 
                        addDist.accept(groupCreationData.minNumberOfMembers);
                }
            }
        }
        
        // Door wait times
        for (ANode door : kb.getDoorNodes()) {
            // A door without a wait time, or whose wait time is the excluded constant, gets no
            // distribution. writeDoors applies the same test and writes - in that column.
            IDistributedVal waitTime = door.doorQueue.getWaitTime();
            if (waitTime != null)  {
                // Exclude a 1e-6 constant curve
                if (!(waitTime instanceof ConstantCurve) || 
                     !theUtil.eq0(((ConstantCurve)waitTime).getValue().getValueNoUnit(), 1.0e-6))
                    addDist.accept(waitTime);
            }
        }
        
        // Occ srcs have profile, behavior and group URNs.
        for (OccSource source : kb.getOccSources()) {
            // Sources pick profiles, behaviors and group templates through urns. Each urn is
            // converted so that its values are row indices (profiles and behaviors from their
            // maps, group templates from their IDs) before it is stored.
            addDist.accept(toIndexUrn(source.getProfileUrn(), profiles::get));
            addDist.accept(toIndexUrn(source.getBehaviorUrn(), behaviors::get));
            if (source.getGroupUrn() != null) 
                addDist.accept(toIndexUrn(source.getGroupUrn(), type -> type.getID()));
            // The initial orientation is optional and is stored as given, without conversion.
            if (source.getInitialOrient() != null)
                addDist.accept(source.getInitialOrient());
        }
        
        // Change Behaviors/ChangeProfile can also have an urn
        for (BehaviorSim behavior : behaviors.keySet()) {
            // Change-behavior and change-profile goals hold urns over behaviors and profiles.
            // writeBehaviors later rebuilds the same index urn with toIndexUrn and looks it up
            // here, so both conversions must use the same maps.
            for (IGoal goal : behavior.goals) {
                if (goal instanceof ChangeBehaviorGoal) {
                    ChangeBehaviorGoal changeBehaviorGoal = (ChangeBehaviorGoal)goal;
                    addDist.accept(toIndexUrn(changeBehaviorGoal.getBehaviorUrn(), behaviors::get));
                } else if (goal instanceof ChangeProfileGoal) {
                    ChangeProfileGoal changeProfileGoal = (ChangeProfileGoal)goal;
                    addDist.accept(toIndexUrn(changeProfileGoal.getProfileUrn(), profiles::get));
                }
            }
        }
        
        // Queues also have distributions for the servicepoints and 
        // another for the queingpaths
        for (QBaseQueue baseQueue : kb.getBaseQueues()) {
            // Each service point's time distribution and each path's spacing distribution are
            // indexed. The queue-selection urn, when present, becomes an urn over queue indices.
            // QBaseQueue.toJSON later receives this map to write the indices.
            for (QServicePoint qsp : baseQueue.getServicePoints())
                addDist.accept(qsp.getServiceTimeDistribution());
            for (QPath qolp : baseQueue.getPaths())
                addDist.accept(qolp.getPathSpacingDistribution());
            if (baseQueue.getDistributionUrn() != null)
                addDist.accept(toIndexUrn(baseQueue.getDistributionUrn(), queues::get));
        }
        
        return distributions;
    }

    /**
     * Returns DO_NOT_WRITE when the profile does not define the property or its value equals the
     * property's default. Profile rows therefore list only explicit, non-default values.
     */
    private static Object getProfileProp(OccProfileSim prof, Prop<?> p) {
        if (!prof.isDefined(p))
            return DO_NOT_WRITE;

        // If property is identical to default, don't write it to disk.
        final Object prop = prof.getProperty(p);
        if (Objects.equals(prop, p.defVal))
            return DO_NOT_WRITE;
        return prop;
    }
    
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Parameters">
    
    public static void writeVersion(PrintWriter out) {
        // Version header whose value is InputFileVersion.CURR_VERSION, followed by a blank line.
        out.println("[version]");
        out.println(InputFileVersion.CURR_VERSION);
        out.println();
    }
    
    /**
     * Writes the run settings as name/value lines under [param], grouped by blank lines. The width
     * argument pads the name column so the values line up within each group.
     */
    public static void writeParam(PrintWriter out, Param p) {
        out.println("[param]");
        
        writeParam(out, p, 8, "show_vis");
        out.println();
                
        writeParam(out, p, 12, "dt_init");
        writeParam(out, p, 12, "max_time");
        writeParam(out, p, 12, "dt_csv_data");
        writeParam(out, p, 12, "dt_vis");
        writeParam(out, p, 12, "dt_wall_meta");        
        writeParam(out, p, 12, "dt_snapshot");        
        out.println();
        
        writeParam(out, p, 17, "reactive_steering");
        writeParam(out, p, 17, "inertia");
        writeParam(out, p, 17, "handle_collisions");
        writeParam(out, p, 17, "vel_from_density");
        writeParam(out, p, 17, "density_max");
        out.println();
                
        writeParam(out, p, 31, "path_cleanup");
        writeParam(out, p, 31, "specific_flowrate_max");        
        writeParam(out, p, 31, "attr_default_idle_time");
        writeParam(out, p, 31, "occtarget_conflict_resolve_time");     
        writeParam(out, p, 31, "dynamictarget_search_dt");
        writeParam(out, p, 31, "door_flow_from_density");    
        writeParam(out, p, 31, "door_flow_density_min");
        writeParam(out, p, 31, "door_flow_density_max");
        
        writeParam(out, p, 31, "boundary_layer");
        writeParam(out, p, 31, "low_speed_threshold");
        writeParam(out, p, 31, "low_speed_averaging_time");
        writeParam(out, p, 31, "max_trim_error");
        writeParam(out, p, 31, "min_flowrate_factor");    
        writeParam(out, p, 31, "occ_csv_file_as_one");
        writeParam(out, p, 31, "write_occ_params_file");
        
        writeParam(out, p, 31, "enable_json_output");
        writeParam(out, p, 31, "measurement_region_seekspeed");
        
        writeParam(out, p, 31, "force_separation");
        writeParam(out, p, 31, "social_distance_csv_output");
        writeParam(out, p, 31, "social_distance_value");
        
        // The trailing true marks file names, which are reduced to their last path element and
        // quoted.
        writeParam(out, p, 31, "out_occ_time_history", true);
        writeParam(out, p, 31, "out_geom_time_history", true);
        writeParam(out, p, 31, "out_room_usage", true);
        writeParam(out, p, 31, "out_door_usage", true);
        writeParam(out, p, 31, "out_summary", true);
        writeParam(out, p, 31, "out_performance", true);
        writeParam(out, p, 31, "out_snapshot_base", true);
        writeParam(out, p, 31, "out_results", true);

        File geomFile = new File(p.imported_geom);
        File viewsFile = new File(p.views);

        // Side files are referenced only when they exist, since createMetaFiles may have failed to
        // create the geometry file.
        if (geomFile.exists())
            writeParam(out, p, 27, "imported_geom", true);

        if (viewsFile.exists())
            writeParam(out, p, 27, "views", true);

        // The smoke-data settings are written only when that input is enabled.
        if (p.smvDataEnable) {
            out.println();
            writeParam(out, p, 19, "smvDataEnable");
            writeParam(out, p, 19, "smvDataFilePath");
            writeParam(out, p, 19, "smvDataLastModified");
            writeParam(out, p, 19, "smvHypoxiaLimit");
        }
        
        out.println();
    }

    /**
     * Shorthand for a value that is not a file name.
     */
    private static void writeParam(PrintWriter out, Param p, int w, String name) {
        writeParam(out, p, w, name, false);
    }

    /**
     * Booleans are written as 1 or 0; a file name is cut after the last backslash or slash, so it
     * is read relative to the written file, and then quoted.
     */
    private static void writeParam(PrintWriter out, Param p, int w, String name, boolean isFileName) {
        // The assert reports a missing key when assertions are enabled; without it, a null value
        // fails later in toString.
        Object oVal = p.get(name);
        assert oVal != null;
        String sVal;
        
        if (oVal instanceof Boolean)
            sVal = ((Boolean)oVal) ? "1" : "0";
        else if (oVal instanceof String) {
            // Example: a value a/b/run.csv keeps run.csv. With no separator, both lastIndexOf
            // calls give -1, so the whole string is kept.
            if (isFileName)
                oVal = ((String) oVal).substring(Math.max(((String) oVal).lastIndexOf('\\'), ((String) oVal).lastIndexOf('/')) + 1);
            // Every String value, file name or not, goes through escapeName, so it is always
            // quoted and any inner quotes or backslashes get a backslash.
            sVal = escapeName(oVal.toString());
        }
        else
            sVal = oVal.toString();
        
        // For w = 12 the format is %-12s %s%n, so dt_init is left-justified in a 12-character
        // column, followed by one space and the value.
        final String formatStr = "%-" + w + "s %s%n";
        
        out.printf(formatStr, name, sVal);
    }
    
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Materials">
    
    public static void writeMaterials(File outFile, PrintWriter out, KB kb, Map<Material, Integer> mats) {
        // Writes one JSON row per material, keyed by its index from getMatMap. Image file names
        // inside the attributes are written relative to the input file's path, and the world width
        // and height are added to the JSON. When no material is used, nothing is written, not even
        // the header.
        if (mats.isEmpty())
            return;
        final String outPath = outFile.getAbsolutePath();
        final Function<IImage, String> imgSaver = (img) -> 
                FilenameManager.getRelativeFilename(outPath, img.getFilename(), true);

        out.println("[materials]");
        for (Entry<Material, Integer> entry : mats.entrySet()) {
            final Material mat = entry.getKey();
            final JSONObject jsonVal = entry.getKey().attrs.toJson(imgSaver);
            jsonVal.put("width", mat.worldWidth);
            jsonVal.put("height", mat.worldHeight);
            out.printf("%d: %s%n", entry.getValue(), jsonVal);
        }
        out.println();
    }
    
    /**
     * Numbers the materials used by blockages first and then by nodes, by identity and first
     * appearance; null materials are skipped.
     */
    private static Map<Material, Integer> getMatMap(KB kb) {
        final Map<Material, Integer> mats = new LinkedIdentityHashMap<>();
        
        final Consumer<Material> addMat = mat -> {
            if (mat == null)
                return;
            mats.putIfAbsent(mat, mats.size());
        };
        
        kb.getBlockages().stream().map(blkg -> blkg.material).forEach(addMat);
        kb.getNodes().stream().map(ANode::getMaterial).forEach(addMat);
        return mats;
    }

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Floors">
    
    public static void writeFloors(PrintWriter out, MerlinData md, InfernoUtil.KBInfo kb, Map<ANode, Integer> nodeMap) {
        // Each floor row holds the floor's name and its working height in meters. The index is the
        // floor's position among the model's Floor members.
        out.println("[floors]");
        int ix = 0;
        for (Floor floor : md.floors.getMembers(Floor.class)) {                        
            out.printf("%d: %s %s%n", ix, escapeName(floor.getName()), 
                    df(floor.getWorkingZ().getValue(InfernoUtil.LENGTH_UNIT)));
            ix++;
        }
        out.println();
    }

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Nodes">
    
    public static Map<ANode, Integer> writeNodes(PrintWriter out, InfernoUtil.KBInfo kb, Map<Material, Integer> materials) {

        // Writes two sections in two passes over the node list, and a node's index is its list
        // position. The first pass also writes [nodedisp] rows as new display combinations appear,
        // so those rows fall between that header and the blank line after it.
        final Map<ANode, Integer> nodeIxMap = new IdentityHashMap<>();
        
        // Write out an ID to each node data that we will need
        final Map<IPrimProps, Integer> nodeDispMap = new HashMap<>();
        // Display indices are kept by node position for the second pass.
        final int[] nodeDisps = new int[kb.kb.getNodes().size()];
        
        out.println("[nodedisp]");
        for (int m = 0; m < kb.kb.getNodes().size(); m++) {
            final ANode node = kb.kb.getNodes().get(m);            
            nodeIxMap.put(node, m);
            nodeDisps[m] = getNodeDisplay(node, nodeDispMap, materials, out);
        }
        out.println();
        
        out.println("[nodes]");
        for (int m = 0; m < kb.kb.getNodes().size(); m++) {
            final ANode n = kb.kb.getNodes().get(m);                        

            String capacityStr = "";                        
            // Capacity is appended as ", count N" for a fixed count or ", dens X" for a density; a
            // node without a capacity adds nothing.
            final ANode.Capacity c = n.getCapacity();
            if (c != null) {                            
                if (c instanceof ANode.Count)
                    capacityStr += String.format(", %s %d", "count", c.getMaxOccCount());
                else if (c instanceof ANode.Density)
                    capacityStr += String.format(", %s %f", "dens", ((ANode.Density)c).getDensity());
                else
                    assert false;
            }            
            
            // Tags, when present, are appended as ", tags (a, b)", with formatTags' escaping.
            String tagsStr = "";
            if (!n.getOccTags().isEmpty()) {
                tagsStr = String.format(", %s %s", "tags", formatTags(new StringBuilder(), n.getOccTags()).toString());
            }
            
            
            // Example row: 3: "Lobby" 0, 12, 40, "Lobby", count 5. Here 0 is the display index (-1
            // when none), followed by the animation ID, the results ID, the annotated name and any
            // capacity and tags.
            out.printf("%d: %s %d, %d, %d, %s%s%s%n", 
                    m, escapeName(n.name), nodeDisps[m],
                    n.getAnimationId(),n.getResultsID(), escapeName(n.annotatedName), capacityStr, tagsStr);                    
        }
        out.println();
        
        return nodeIxMap;
    }
    
    /**
     * Returns the [nodedisp] index for a node's color and material pair, or -1 when it has
     * neither. A new pair is written as a row the first time it is seen: four float color
     * components, then the material index (-1 if absent or not in the map).
     */
    private static int getNodeDisplay(ANode node, Map<IPrimProps, Integer> nodeDispMap, Map<Material, Integer> materials, PrintWriter out) {
        final Color color = node.getColor();
        final Material mat = node.getMaterial();
        
        if (color == null && mat == null)
            return -1;
        
        // The lookup uses the equality of IPrimProps.Face, so nodes with equal color and material
        // share one display row.
        final IPrimProps props = new IPrimProps.Face(color, mat, 0);
        Integer dix = nodeDispMap.get(props);
        if (dix == null) {
            dix = nodeDispMap.size();
            nodeDispMap.put(props, dix);
            out.print(dix);
            out.print(": ");
            float[] ccomps = new float[4];
            // A node with a material but no color writes zero color components.
            if (color != null)
                color.getComponents(ccomps);
            for (float c : ccomps) {
                out.print(c);
                out.print(" ");
            }            
            int matIx = (mat != null && materials.containsKey(mat)) ? materials.get(mat) : -1;
            out.printf(" %d", matIx);
            
            out.println();
        }
        return dix;
    }
    

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Vertices">
    
    public static Map<Vertex, Integer> writeVerts(PrintWriter out, KB kb) {
        // Vertex rows give x, y and z. The identity map lets edges and triangles find a vertex's
        // row from the object itself.
        out.println("[verts]");
        Map<Vertex, Integer> vertMap = new IdentityHashMap<>();

        int ix = 0;
        for (Vertex v : kb.getMesh().getVerts()) {
            out.printf("%d: %s %s %s%n", ix, df(v.p.x), df(v.p.y), df(v.p.z));
            vertMap.put(v, ix);
            ix++;
        }
        out.println();
        return vertMap;
    }

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Texcoords">
    
    public static Map<Point2f, Integer> writeTexCoords(PrintWriter out, KB kb) {
        out.println("[texcoords]");
        // UV points are keyed by value, so equal coordinates from different triangles share a row.
        // The LinkedHashMap iterates in insertion order, so ix matches the value stored for each
        // point.
        Map<Point2f, Integer> vertMap = new LinkedHashMap<>();

        // Triangles without texture coordinates are skipped.
        Stream.of(kb.getMesh().getTris())
            .filter(tri -> tri.uv != null)
            .flatMap(tri -> Stream.of(tri.uv))
            .forEach(uv -> vertMap.putIfAbsent(uv, vertMap.size()));
        
        int ix = 0;
        for (Point2f uv : vertMap.keySet()) {
            out.printf("%d: %s %s%n", ix, ff(uv.x), ff(uv.y));
            ix++;
        }
        out.println();
        return vertMap;
    }

    //</editor-fold>    
        
    //<editor-fold defaultstate="collapsed" desc="Stairs">    
    
    public static void writeStairs(PrintWriter out, KB kb, Map<ANode, Integer> nodeMap) {
        // One row per stair node: stair index, node index, rise and tread.
        out.println("[stairs]");
        
        int ix = 0;
        for (ANode stair : kb.getStairNodes()) {
            int ixNode = nodeMap.get(stair);
            StairData sd = stair.stairData;
            out.printf("%d: %d %s %s%n", ix, ixNode, df(sd.rise), df(sd.tread));
            ix++;
        }
        out.println();
    }

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Doors">
    
    public static void writeDoors(PrintWriter out, KB kb, Map<ANode, Integer> nodeMap, 
            Map<IDistributedVal<?>, Integer> distributions) 
    {        
        // One row per door node: node index, effective width, the node indices of the rooms on
        // each side (or -), a fixed flowrate (or -), the one-way direction (or -), and the
        // wait-time distribution index (or -).
        out.println("[doors]");
        
        int ix = 0;
        for (ANode door : kb.getDoorNodes()) {
            DoorQueue dq = door.doorQueue;
            
            int ixNode = nodeMap.get(door);
            double effWid = dq.getEffWidth();
            String r1 = "-";
            String r2 = "-";
            if (dq.getR1() != null) r1 = nodeMap.get(dq.getR1()).toString();
            if (dq.getR2() != null) r2 = nodeMap.get(dq.getR2()).toString();
            final IDoorFlowrate fr = dq.getFlowrate();
            final DoorDir onewayDir = door.getOnewayDir();
            
            final IDistributedVal waitTime = door.doorQueue.getWaitTime();
            // Uses the same exclusion test as buildDistributionIxMap, so a door gets a
            // distribution index only when that map holds its wait time.
            final String wt = (waitTime != null
                    && (!(waitTime instanceof ConstantCurve) // Exclude a 1e-6 constant curve
                        || !theUtil.eq0(((ConstantCurve)waitTime).getAvg().getValueNoUnit(), 1.0e-6)))
                        ? ("" + distributions.get(waitTime))
                        : "-";
            
            out.printf("%d: %d %s %s %s %s %s %s%n", ix, ixNode, df(effWid), r1, r2, format(fr), format(onewayDir), wt);
            ix++;
        }
        out.println();
    }
    
    /**
     * Writes the count first, then the items, all joined by the separator: [walk, run] with ", "
     * gives "2, walk, run", and an empty collection gives "0, ".
     */
    private static String format(Collection<String> strings, String separator) {
        final StringBuilder sb = new StringBuilder();
        sb.append(strings.size());
        sb.append(separator);
        sb.append(String.join(separator, strings));
        return sb.toString();
    }
    
    /**
     * Only fixed flowrates have a number to write; any other flowrate kind gives -.
     */
    private static String format(IDoorFlowrate fr) {
        if (fr instanceof IDoorFlowrate.Fixed) {
            IDoorFlowrate.Fixed fixed = (IDoorFlowrate.Fixed)fr;
            return df(fixed.flowrate);
        }
        return "-";
    }
        
    /**
     * Null gives -, POSITIVE gives dir+, and any other direction gives dir-.
     */
    private static String format(DoorDir dir) {
        if (dir == null)
            return "-";
        if (dir == DoorDir.POSITIVE)
            return "dir+";
        return "dir-";
    }
    
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Mesh/Edges">
    
    public static void writeMesh(PrintWriter out, KB kb, 
            Map<ANode, Integer> nodeMap, 
            Map<Vertex, Integer> vertMap,
            Map<Point2f, Integer> uvMap) 
    {
        // One row per triangle: node index, terrain type and three vertex indices, then three UV
        // indices if the triangle has UVs.
        out.println("[navmesh]");
        
        int ix = 0;
        for (Tri mt : kb.getMesh().getTris()) {
            int ixNode = nodeMap.get(mt.node);
            String strType = getTypeStr(mt.terrain);
            out.printf("%d: %d %s %d %d %d", ix, ixNode, strType, 
                    vertMap.get(mt.v[0]), vertMap.get(mt.v[1]), vertMap.get(mt.v[2]));
            if (mt.uv != null)
                out.printf(" %d %d %d", uvMap.get(mt.uv[0]), uvMap.get(mt.uv[1]), 
                        uvMap.get(mt.uv[2]));
            out.println();
            ix++;
        }
        out.println();
    }

    /**
     * Each index is followed by a space, so the line ends with a trailing space.
     */
    private static void writeIndexes(PrintWriter out, int ... ixes) {
        for (int triid : ixes) {
            out.print(triid); out.print(' ');
        }
    }
    
    private static void writeIndexes(PrintWriter out, Collection<Integer> ixes) {
        for (int triid : ixes) {
            out.print(triid); out.print(' ');
        }
    }    
    
    
    /**
     * Skipped entirely when there are no blockages. Each row holds the name, results ID and
     * display type, then type-specific data, then the triangle indices.
     */
    public static void writeBlockages(PrintWriter out, KB kb, Map<Material, Integer> mats) {
        if (kb.getBlockages().isEmpty())
            return;
        
        out.println("[blockages]");        
        int ix = 0;
        for (Blockage blkg : kb.getBlockages()) {
            out.printf("%d: %s %d %s ", ix, escapeName(blkg.name), blkg.resultsId, blkg.displayType.name);
            switch (blkg.displayType) {
                case SIMPLE:
                    // A blockage without an indexed material writes -1.
                    Integer matix = mats.get(blkg.material);
                    if (matix == null)
                        matix = -1;
                    out.printf("%d %s ", matix, format(blkg.color));                     
                    break;
                case CAD_GEOM:
                    out.printf("%d ", blkg.cadGeomId);
                    break;
            }            
            writeIndexes(out, blkg.tris);
            out.println();
            ix++;
        }
        
        out.println();
    }
    
    /**
     * One JSON row per animated geometry holding its results ID, name and annotated name, in the
     * map's value order.
     */
    public static void writeAnimatedGeoms(PrintWriter out, KB kb) {
        if (kb.getAnimatedGeoms().isEmpty())
            return;
        
        out.println("[animated-geom]");
        int ix = 0;
        for (AnimatedGeom ageom : kb.getAnimatedGeoms().values()) {            
            out.printf("%d: %s%n", ix, toJson(ageom).toJSONString());
            ix++;
        }
        out.println();
    }
    
    private static JSONObject toJson(AnimatedGeom ageom) {
        JSONObject jobj = new JSONObject();
        jobj.put("id", ageom.resultsId);
        jobj.put("name", ageom.name);
        jobj.put("annotatedName", ageom.annotatedName);
        return jobj;
    }
    
    /**
     * Each camera row holds the name; 2D for orthographic or 3D otherwise; the field of view;
     * location, reference point and up vector, each in parentheses; zoom and zoom location; and a
     * security flag of 1 or 0. Nothing is written when there are no cameras.
     */
    public static void writeCameras(PrintWriter out, KB kb) {
        if (kb.getCameras().isEmpty())
            return;
        
        out.println("[cameras]");
        int ix = 0;
        for (Camera cam : kb.getCameras()) {                        
            final Point3d loc = cam.get(Camera.PROP_LOC);
            final Point3d ref = cam.get(Camera.PROP_REF);
            final Vector3d up = cam.get(Camera.PROP_UP);
            final Point2d zoomLoc = cam.get(Camera.PROP_ZOOM_LOC);
            
            out.printf("%d: %s %s %s (%s %s %s) (%s %s %s) (%s %s %s) %s (%s %s) %d",
                        ix, escapeName(cam.get(Camera.PROP_NAME)), 
                            cam.get(Camera.PROP_TYPE) == Camera.Type.ORTHO ? "2D" : "3D", df(cam.get(Camera.PROP_FOV)),                                                            
                            df(loc.x), df(loc.y), df(loc.z),       
                            df(ref.x), df(ref.y), df(ref.z),       
                            df(up.x), df(up.y), df(up.z),       
                            df(cam.get(Camera.PROP_ZOOM)),
                            df(zoomLoc.x), df(zoomLoc.y),
                            cam.get(Camera.PROP_SECURITY) ? 1 : 0                        
                        );

            // Security cameras append the pan axis and the pan, tilt and zoom ranges and speeds on
            // the same line.
            if (cam.get(Camera.PROP_SECURITY)) {     
                Vector3d panAxis = cam.get(Camera.PROP_PTZ_ORIENT);
                Camera.PTZSpec pan = cam.get(Camera.PROP_PAN_INFO);
                Camera.PTZSpec tilt = cam.get(Camera.PROP_TILT_INFO);
                Camera.PTZSpec zoom = cam.get(Camera.PROP_ZOOM_INFO);

                out.printf(" (%s %s %s) (%s %s %s) (%s %s %s) (%s %s %s)", 
                        df(panAxis.x), df(panAxis.y), df(panAxis.z),
                        df(pan.rangeMin), df(pan.rangeMax), df(pan.maxSpeed),
                        df(tilt.rangeMin), df(tilt.rangeMax), df(tilt.maxSpeed),
                        df(zoom.rangeMin), df(zoom.rangeMax), df(zoom.maxSpeed)
                        );
            }
            out.println();
            ix++;
        }
        out.println();
    }
    
    /**
     * Gathers JSON objects, enabled measurement regions and custom scripts from the model and
     * writes them one per line. When there are none, nothing is written, not even the header.
     */
    public static void writeJson(PrintWriter out, MerlinData md, KB kb) {
        final Collection<IGetJson> stuffToWriteAsJson = new ArrayList<>();
        stuffToWriteAsJson.addAll(md.json.flatten(JsonObj.class));
        stuffToWriteAsJson.addAll(md.regions.flatten(MeasurementRegionObj.class, r -> r.isEnabled()));
        stuffToWriteAsJson.addAll(md.customScripts.flatten(ScriptObj.class));
        if (!stuffToWriteAsJson.isEmpty()) {
            out.println("[json]");
            for (IGetJson obj : stuffToWriteAsJson) {
                String str = obj.getJson();
                // Newlines inside the JSON text become spaces, so each object stays on one line.
                str = str.replaceAll("\n", " ");
                out.println(str);
            }
            
            out.println();
        }
    }
    
    /**
     * Writes one line per elementary event operation, prefixed by its time. Blockages and
     * attractors are referred to by their positions in the knowledge-base lists, which match the
     * row numbers that writeBlockages and writeAttractors use.
     */
    public static void writeEvents(PrintWriter out, KB kb, Map<ANode, Integer> nodeMap) {
        final SortedMap<Double, EngineOp> events = kb.getEvents();
        if (events.isEmpty())
            return;        
        out.println("[events]");
        
        final Map<Blockage, Integer> blkgIdMap = new IdentityHashMap<>();
        for (int m = 0; m< kb.getBlockages().size(); m++) {
            blkgIdMap.put(kb.getBlockages().get(m), m);
        }
        
        final Map<AttractorSim, Integer> attrIdMap = new IdentityHashMap<>();
        for (int m = 0; m< kb.getRootAttractors().size(); m++) {
            attrIdMap.put(kb.getRootAttractors().get(m), m);            
        }
        
        final List<EngineOp> tevents = new ArrayList<>();        
        // The events map is sorted by time, so the output lines come in increasing time order.
        for (Entry<Double, EngineOp> entry : events.entrySet()) {
            
            tevents.clear();
            // A multi-operation at one time is expanded into its leaves, and each leaf is written
            // on its own line with that time.
            flatten(entry.getValue(), tevents);

            for (EngineOp op : tevents) {
                out.print(df(entry.getKey())); out.print(' ');

                if (op instanceof EngineOp.AddBlockage) {
                    EngineOp.AddBlockage ablkg = (EngineOp.AddBlockage)op;                
                    out.printf("add_blockage %s", blkgIdMap.get(ablkg.b));

                } else if (op instanceof EngineOp.RemoveBlockage) {
                    EngineOp.RemoveBlockage rblkg = (EngineOp.RemoveBlockage)op;
                    out.printf("remove_blockage %s", blkgIdMap.get(rblkg.b));
                } else if (op instanceof EngineOp.SetBlockageSpeedModifier) {
                    EngineOp.SetBlockageSpeedModifier sblkg = (EngineOp.SetBlockageSpeedModifier)op;
                    out.printf("set_blockage_speed_mod %s %s %s", blkgIdMap.get(sblkg.b), sblkg.smod.type, df(sblkg.smod.value));
                } else if (op instanceof EngineOp.SetDoorState) {
                    EngineOp.SetDoorState sds = (EngineOp.SetDoorState)op;
                    int ix = nodeMap.get(sds.door);
                    // The event's time is used when the event exists and its time is finite;
                    // otherwise -1.0 is written.
                    double openTime = sds.est != null && sds.est.getTime(kb, null, null) != Double.POSITIVE_INFINITY
                        ? sds.est.getTime(kb, null, null) : -1.0;

                    String cmd = "";
                    // For an open/close operation, no event time gives open_door and an event time
                    // gives close_door. A direction change writes the x and y of the new one-way
                    // vector. If neither flag is set, the command text is empty.
                    if (sds.openOrClose)
                        cmd = (sds.est == null) ? "open_door" : "close_door";
                    else if (sds.setDirection)
                        cmd = "change_door_dir " + sds.onewayVec.x + " " + sds.onewayVec.y;

                    // The time is printed with one decimal place, so 12.34 becomes 12.3.
                    out.printf("%s %d %.1f", cmd, ix, openTime);

                } else if (op instanceof EngineOp.SetSpeedModifier) {
                    EngineOp.SetSpeedModifier sm = (EngineOp.SetSpeedModifier)op;
                    String type = sm.modifier.type.name();
                    out.printf("set_speed_mod %s %s %d", type, df(sm.modifier.value), nodeMap.get(sm.node));

                } else if (op instanceof EngineOp.SetAttractorInfluence) {
                    EngineOp.SetAttractorInfluence ai = (EngineOp.SetAttractorInfluence)op;
                    out.printf("set_attractor_influence %d %s", attrIdMap.get(ai.attr), df(ai.influence) );
                }

                out.println();
            }
        }
        
        out.println();
    }
    
    /**
     * Depth-first expansion with a stack. A multi-operation's children are pushed in order, so
     * they come out reversed: for [A, B] the list gets B then A. Nested multi-operations are
     * expanded the same way.
     */
    private static void flatten(EngineOp op, List<EngineOp> ops) {
        final Deque<EngineOp> open = new ArrayDeque<>();
        open.push(op);
        while (!open.isEmpty()) {
            op = open.pop();
            if (op instanceof EngineOp.MultiOp) {
                for (EngineOp cop : ((EngineOp.MultiOp)op).ops)
                    open.push(cop);
            }
            else
                ops.add(op);
        }
    }
    
    /**
     * Writes the elevator sections: general JSON rows, discharge data, per-level data, linked
     * groups, priority floors and timing models. Elevators are referred to everywhere by their
     * position in the model's list. Nothing is written when there are no elevators.
     */
    public static void writeElevators(PrintWriter out, KB kb, Map<ANode, Integer> nodeMap) {
        final ElevatorModel em = kb.getElevatorModel();
        final List<Elevator> elevators = em.getElevators();
        
        if (elevators.isEmpty())
            return;
        
        // Timing models are numbered by first use, with equal models sharing an index; the same
        // map drives [elevator-timing-models].
        final Map<IElevatorTimingModel, Integer> timingModels = new LinkedHashMap<>();
        
        out.println("[elevators]");
        JSONObject json;
        for (int m = 0; m < elevators.size(); m++) {
            
            Elevator elevator = elevators.get(m);
            timingModels.putIfAbsent(elevator.getTimingModel(), timingModels.size());
            
            json = new JSONObject();
            json.put("id", m);
                        
            json.put("name", elevator.getName());
            json.put("type", elevator.getType().toString());
            json.put("call_distance", elevator.getCallDistance());
            json.put("double_deck", elevator.isDoubleDeck());
            json.put("initial_floor", nodeMap.get(elevator.getInitNode()));
            json.put("timing_model", timingModels.get(elevator.getTimingModel()));
            
            // A double-deck elevator also names both decks' discharge nodes: the traveling node
            // for the lower deck, and the pickup node of the level returned by getUpperLevelFor
            // for the upper deck.
            if (elevator.isDoubleDeck()) {
                ANode travleingNode = elevator.getTravelingNode();
                json.put("lower_deck_discharge", nodeMap.get(travleingNode));
                
                Integer upperNodeId = nodeMap.get(elevator.getUpperLevelFor(travleingNode.getElevatorLevel()).pickupNode);
                json.put("upper_deck_discharge", upperNodeId);
            }
            
            out.println(json.toString());
        }
        
        out.println();
        out.println("[elevator-discharge]");
        
        // Discharge rows hold the traveling node's index plus open time, close delay, size factor
        // and maximum density.
        for (int m = 0; m < elevators.size(); m++) {
            Elevator elevator = elevators.get(m);
            
            int discharge = nodeMap.get(elevator.getTravelingNode());
            double openTime = elevator.getOpenTime();
            double closeDelay = elevator.getCloseDelay();
            double sizeFactor = elevator.getSizeFactor();
            double maxDensity = elevator.getMaxDensity();
            
            out.printf("%d: %d, %s, %s, %s, %s%n", m, discharge, df(openTime), df(closeDelay), df(sizeFactor), df(maxDensity));
        }
        
        out.println();
        out.println("[elevator-level-data]");
        
        for (int m = 0; m < elevators.size(); m++) {
            Elevator elevator = elevators.get(m);
            List<ElevatorLevel> levels = elevator.getLevels();
            // The level list returned by getLevels is sorted in place by the lowest Z of each
            // pickup node's bounds, so each elevator's rows run from bottom to top.
            Collections.sort(levels, new Comparator<ElevatorLevel>(){
                @Override
                public int compare(ElevatorLevel o1, ElevatorLevel o2) {
                    AABox bounds1 = o1.pickupNode.getGeometryBounds();
                    AABox bounds2 = o2.pickupNode.getGeometryBounds();
                    
                    return Double.compare(bounds1.getMinZ(), bounds2.getMinZ());
                }
            });
            
            // Blocks of different elevators are separated by an extra blank line, on top of the
            // one after each block.
            if (m != 0)
                out.println();
            
            for (ElevatorLevel level : levels) {
                // no active requests after a level has been disabled
                double firstAvailable = level.isEnabled() ? level.tFirstAvailable : Double.POSITIVE_INFINITY;    
                out.printf("%d, %d, %d, %s, %s, %s%n", m, nodeMap.get(level.pickupNode), level.levelId, df(level.openTime), df(level.closeTime), df(firstAvailable));
            }
            out.println();
        }
        
        Collection<Set<Elevator>> linkedElevators = em.getLinkedElevators();
        
        if (!linkedElevators.isEmpty()) {
            out.println("[elevator-links]");
            
            for (Set<Elevator> linkedSet : linkedElevators) {
                
                Iterator<Elevator> it = linkedSet.iterator();
                while (it.hasNext()) {
                    // Linked elevators are written by their positions in the model list, each set
                    // on one line joined with ", ".
                    int ix = elevators.indexOf(it.next());
                    assert ix >= 0;
                    out.print(ix);
                    
                    if (it.hasNext())
                        out.print(", ");
                }
                out.println();
            }   
            
            out.println();
        }
        
        // The priority header is written lazily, once the first elevator with priority floors is
        // found; each such elevator then gets one line of its position and floor list.
        boolean priorityHeaderWritten = false;
        for (int m = 0; m < elevators.size(); m++) {
            final List<Integer> floorPriority = elevators.get(m).getTopPriorityFloors();
            
            if (!floorPriority.isEmpty()) {
                if (!priorityHeaderWritten) {
                    out.println("[elevator-priority]");
                    priorityHeaderWritten = true;
                }
                
                out.printf("%d,  ", m);
                
                for (int n = 0; n < floorPriority.size(); n++) {
                    if (n != 0)
                        out.print(", ");
                    
                    out.print(floorPriority.get(n));
                }
                out.println();
            }
        }
        
        if (priorityHeaderWritten)
            out.println();
        
        // Timing models are written in the order of first use, and the header appears only before
        // the first one.
        boolean timingModelHeaderWritten = false;
        for (Entry entry : timingModels.entrySet()) {
            if (!timingModelHeaderWritten) {
                out.println("[elevator-timing-models]");
                timingModelHeaderWritten = true;
            }
                
            out.printf("%d: ", entry.getValue());
            
            // An acceleration model writes its acceleration and top speed; a velocity model writes
            // its speed; a distance model writes its default speed and its list of key/value
            // pairs.
            if (entry.getKey() instanceof IElevatorTimingModel.AccelModel) {
                IElevatorTimingModel.AccelModel model = (IElevatorTimingModel.AccelModel)entry.getKey();
                
                JSONObject timing = new JSONObject();
                JSONArray timeVals = new JSONArray();
                timeVals.add(model.accel);
                timeVals.add(model.maxVel);
                timing.put("type", "acc");
                timing.put("values", timeVals);
                out.println(timing.toJSONString());
            } else if (entry.getKey() instanceof IElevatorTimingModel.VelModel) {
                IElevatorTimingModel.VelModel model = (IElevatorTimingModel.VelModel)entry.getKey();
                
                JSONObject timing = new JSONObject();
                JSONArray timeVals = new JSONArray();
                timeVals.add(model.vel);
                timing.put("type", "acc");
                timing.put("values", timeVals);
                out.println(timing.toJSONString());
            } else if (entry.getKey() instanceof IElevatorTimingModel.DistModel) {
                IElevatorTimingModel.DistModel model = (IElevatorTimingModel.DistModel)entry.getKey();
                
                JSONObject timing = new JSONObject();
                JSONArray timeMap = new JSONArray();
                
                for (Map.Entry<Double, Double> timeEntry : model.timeMap.entrySet()) {
                    JSONArray times = new JSONArray();
                    times.add(timeEntry.getKey());
                    times.add(timeEntry.getValue());
                    
                    timeMap.add(times);
                }
                
                timing.put("type", "leg");
                timing.put("def_vel", model.defaultVel);
                timing.put("values", timeMap);
                out.println(timing.toJSONString());
            }   
            
            out.println();
        }
    }
    
    /**
     * Adds each ancestor of obj up to, but not including, its domain, outermost first. The
     * recursion reaches the top before adding, so a grandparent is added before a parent.
     */
    private static void addParents(IMerlinObj obj, Collection<IMerlinObj> parents) {
        final IMerlinObj parent = (IMerlinObj)obj.getParent();
        if (parent != null && parent != obj.getDomain()) {
            addParents(parent, parents);
            parents.add(parent);
        }
    }
    
    /**
     * Writes [composites] and [hierarchy] for each output component, queue and attractor together
     * with their ancestors. The linked set keeps first insertion order and drops duplicates, and
     * ancestors are added before the object, so each parent row comes before its children.
     */
    public static void writeHierarchy(PrintWriter out, InfernoUtil.KBInfo kb) {
                              
        Collection<IMerlinObj> objs = new LinkedIdentityHashSet<>();
        // scan through all output components of the scene and register their parents
        // check any output components that are not associated with the parent of the
        // component itself
        final Map<IMerlinObj, IMerlinObj> implicitObjs = new IdentityHashMap<>();
        // Geometry that was produced from a model object other than the component itself also
        // brings that object into the hierarchy.
        for (Entry<IEgressComp, List<InfernoGeom>> entry : kb.igeoms.finalComps.entrySet()) {
            IEgressComp node = entry.getKey();
            addParents(node, objs);
            objs.add(node);
                        
            for (InfernoGeom igeom : entry.getValue()) {
                if (igeom.source == node || !(igeom.source instanceof IMerlinObj))
                    continue;
                IMerlinObj otherObj = (IMerlinObj)igeom.source;
                addParents(otherObj, objs);
                objs.add(otherObj);
                // An object with no parent is remembered with the component it produced geometry
                // for, so its hierarchy row can borrow that component's parent.
                if (otherObj.getParent() == null)
                    implicitObjs.put(otherObj, node);
            }
        }
        // add the queues and attractors to the hierarchy
        for (QueueObject queue : kb.queueList) {
            // Queues and attractors are added even when no output component refers to them.
            addParents(queue, objs);
            objs.add(queue);
        }
        for (Attractor attr : kb.attractorList) {
            addParents(attr, objs);
            objs.add(attr);
        }

        // Write all composites as new domain objects.        
        Collection<Composite> composites = objs.stream()
                .filter(new TypeFilter<>(Composite.class))
                .map(obj -> (Composite)obj)
                .collect(Collectors.toList());

        // Each composite row gives its escaped name and its results ID.
        out.println("[composites]");
        for (Composite comp : composites) {
            out.printf("%s %d%n", escapeName(comp.getName()), comp.getResultsId());
        }
        out.println();

        // Write all parent/child relationships.
        out.println("[hierarchy]");
        for (IMerlinObj obj : objs) {
            // Parent ID 0 is written for objects with no parent, or whose parent is not a model
            // object.
            long parentId = 0;
            Object parent = obj.getParent(); 
            if (parent == null) {
                IMerlinObj srcObj = implicitObjs.get(obj);
                if (srcObj != null)
                    parent = srcObj.getParent();
            }
            if (parent instanceof IMerlinObj)
                parentId = ((IMerlinObj)parent).getResultsId();
            out.printf("%d %d%n", obj.getResultsId(), parentId);
        }
        out.println();
    }
    
    /**
     * Key for an edge given by two vertex indices. The hash sums the indices, while equality
     * compares i1 with i1 and i2 with i2, so (3, 7) and (7, 3) are separate keys.
     */
    private static class UEdge {
        
        public final int i1, i2;
        
        public UEdge(int i1, int i2) {
            this.i1 = i1;
            this.i2 = i2;
        }

        @Override
        public int hashCode() {
            return i1 + i2;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null) return false;
            if (obj.getClass() != getClass()) return false;
            UEdge uedge = (UEdge)obj;
            return uedge.i1 == i1 && uedge.i2 == i2;
        }
    }

    /***
     * Write out a list of all unique edges in the KB.
     */
    public static void writeEdges(PrintWriter out, KB kb, Map<ANode, Integer> nodeMap, Map<Vertex, Integer> vertMap) {                
        out.println("[edges]");                                
                        
        // Edges are merged per vertex pair in first-seen order, keeping one EdgeData per pair; the
        // rules below decide which winged edge's data is kept.
        final Map<UEdge, EdgeData> edgeMap = new LinkedHashMap<>();
        
        for (WingedEdge e : kb.getMesh().getEdges()) {
            final EdgeData ed = e.data;
            
            final int i1 = vertMap.get(e.base.n1);
            final int i2 = vertMap.get(e.base.n2);
            final UEdge uedge = new UEdge(i1, i2);
            
            final EdgeData edExisting = edgeMap.get(uedge);
            // Overwrite if doesn't exist already, OR:
            // -- if it has the door bit (1) set, or;
            // -- if it's a boundary (4) and the existing edge is of unknown type (0)
            final boolean overwrite = edExisting == null || (ed.type & 1) > 0
                    || (ed.type == 4 && edExisting.type == 0);
            // Example: a boundary (4) stored first, then a door (1): the door bit makes the door
            // win. A door stored first, then a boundary: neither rule holds, so the door stays. An
            // unknown edge (0) first, then a boundary: the boundary wins.
            if (overwrite) {
                edgeMap.put(uedge, ed);            
            }
        }
        
        // Only door, exit-door and boundary edges are written. Other types stay in the map but get
        // no row, and ix counts only written rows.
        int ix = 0;
        for (Entry<UEdge, EdgeData> entry : edgeMap.entrySet()) {
            UEdge edge = entry.getKey();
            EdgeData ed = entry.getValue();
            switch (ed.type) {
                case 1: // door
                    int ixNode = nodeMap.get(ed.node);
                    out.printf("%d: door      %d %d %d%n", ix, ixNode, edge.i1, edge.i2);
                    ix++;
                    break;
                case 3: // exit door
                    ixNode = nodeMap.get(ed.node);
                    out.printf("%d: exit_door %d %d %d%n", ix, ixNode, edge.i1, edge.i2);
                    ix++;
                    break;
                case 4: // boundary
                    out.printf("%d: boundary  %d %d%n", ix, edge.i1, edge.i2);
                    ix++;
                    break;
            }
        }
        out.println();
    }
    
    /**
     * Returns "any" for a null or empty collection, otherwise comma-separated node indices. Nodes
     * at 4 and 9 give "4, 9, ", and removing the last two characters leaves "4, 9".
     */
    private static String strNodeList(Collection<ANode> nodes, Map<ANode, Integer> nodeMap) {
        final StringBuilder out = new StringBuilder();
        if (nodes == null || nodes.isEmpty()) {   
            out.append("any");
        } else {
            for (ANode n : nodes) {
                int ixNode = nodeMap.get(n);
                out.append(String.format("%d, ", ixNode));
            }
            out.replace(out.length() - 2, out.length(), "");    // delete last comma/space
        }
        return out.toString();
    }
    
    /**
     * Quotes and escapes only when needed: an empty string, or one with no match, is returned
     * unchanged. Otherwise the result is quoted, a match on the pattern's first group is copied as
     * is, and any other match gets a backslash before it. With GOAL_ESCAPE, a b comes back quoted
     * but otherwise unchanged, while x;y comes back quoted as x\;y.
     */
    public static String escape(Pattern escapePattern, String s) {
        if (s.isEmpty())
            return s;
        
        final Matcher matcher = escapePattern.matcher(s);
        
        if (!matcher.find())
            return s;
        
        int prevEnd = 0;
        final StringBuffer result = new StringBuffer("\"");
        do {        
            result.append(s, prevEnd, matcher.start());
            String group1 = matcher.group(1);
            if (group1 != null) {
                result.append(group1);
            } else {
                result.append('\\');
                result.append(s, matcher.start(), matcher.end());
            }
            prevEnd = matcher.end();
        } while (matcher.find());
        
        result.append(s, prevEnd, s.length());
        result.append("\"");
        return result.toString();
    }
    
    /**
     * Always quotes, even an empty string, and puts a backslash before each match. A name
     * containing a double quote gets a backslash before that quote and is wrapped in double
     * quotes, and an empty name gives just the two quote characters.
     */
    public static String quoteAndEscape(Pattern escapePattern, String s) {
        final Matcher matcher = escapePattern.matcher(s);
        int prevEnd = 0;
        final StringBuffer result = new StringBuffer("\"");
        while (matcher.find()) {
            result.append(s, prevEnd, matcher.start());            
            result.append('\\');                
            result.append(s, matcher.start(), matcher.end());
            
            prevEnd = matcher.end();
        }
        result.append(s, prevEnd, s.length());
        result.append("\"");
        return result.toString();
    }    

    /**
     * Names in the sections go through this, so they are always quoted.
     */
    public static String escapeName(String name) {
        return quoteAndEscape(NAME_ESCAPE, name);
    }

    /**
     * Group 1 is a space, which escape keeps as it is but which forces quoting. Group 2 matches
     * semicolon, parentheses, double quote and backslash, each of which gets a backslash.
     */
    public static final Pattern GOAL_ESCAPE = Pattern.compile("([ ])|([\\;\\(\\)\\\"\\\\])");    
    /**
     * Matches a double quote or a backslash.
     */
    public static final Pattern NAME_ESCAPE = Pattern.compile("[\\\"\\\\]");
    
    /**
     * Appends tag names as (a, b), each escaped with GOAL_ESCAPE, so names with spaces come back
     * quoted and semicolons or parentheses get a backslash.
     */
    private static StringBuilder formatTags(StringBuilder action, Collection<Tag> itags) {
        final List<String> tags = itags.stream()
                .map(tag -> escape(GOAL_ESCAPE, tag.name))
                .collect(Collectors.toList());
        
        action.append('(');
        action.append(String.join(", ", tags));
        action.append(')');
        return action;
    }
    
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Behaviors">
    
    public static void writeBehaviors(PrintWriter out, KB kb, 
            Map<BehaviorSim, Integer> behaviors,
            Map<OccProfileSim, Integer> profiles, 
            Map<ANode, Integer> nodeMap,
            Map<IDistributedVal<?>, Integer> distributions,
            Map<Counter, Integer> counters,
            Map<OccProfileSim.IShapeGen, Integer> shapes,      // For polygonal shapes
            Map<AssistedEvacTeam, Integer> aeTeams,
            Map<IFunction1d, Integer> functions,
            Map<CompRestrictions, Integer> compRestrictionsMap,
            Map<Predicate<AttractorSim>, Integer> attrFilters,
            Map<QMetaQueue, Integer> qMap,
            Map<OccTarget, Integer> occTargets,
            Map<AttractorSim, Integer> attractors
            ) 
    {
        // Writes one JSON row per indexed behavior: its name, its color and a script in which each
        // goal becomes one text action, joined by "; ". The row index is the behavior's position
        // in the map, which is the index the other sections use. Goals of a type not handled here
        // are reported on standard error and left out of the script.
        out.println("[behaviors]");
        int ix = 0;
        for (BehaviorSim script : behaviors.keySet()) {
            
            out.printf("%d: ", ix);
            
            List<String> strVals = new ArrayList<>(script.size());
            
            for (IGoal goal : script) {
                // goto exit lists exit node indices, or any when the goal has none.
                if (goal instanceof ExitGoal) {
                    String action = String.format("goto exit %s", strNodeList(((ExitGoal)goal).exits, nodeMap));
                    strVals.add(action);
                    
                } else if (goal instanceof PointGoal) {
                    // The point goal writes the target point and its radius, for example goto
                    // point (1.0, 2.0, 0.0) 0.5.
                    final Point3d pt = ((PointGoal)goal).ptSrc.getTriPoint().p;
                    String action = String.format("goto point (%s, %s, %s) %s", 
                            df(pt.x), df(pt.y), df(pt.z), df(((PointGoal)goal).radius));
                    strVals.add(action);                    
                    
                } else if (goal instanceof WaitGoal) {
                    WaitGoal wg = (WaitGoal)goal;
                    // The wait time is written as a distribution index, which
                    // buildDistributionIxMap added for every WaitGoal.
                    String action = String.format("wait mode %s curve %d", wg.mode.name(), distributions.get(wg.time));
                    strVals.add(action);
                } else if (goal instanceof WaitUntilGoal) {
                    WaitUntilGoal wug = (WaitUntilGoal)goal;

                    // A wait-until source comes in three forms: a simple time with one
                    // distribution, a cycle with initial and interval distributions, or a list
                    // with one distribution per time.
                    if (wug.waitSrc instanceof IEventTime.SimpleEventTime) {
                        IEventTime.SimpleEventTime simpleSrc = (IEventTime.SimpleEventTime)wug.waitSrc;
                        String action = String.format("wait_until %s mode %s %d", 
                                simpleSrc.getInputFileInfo().key, wug.mode.name(), distributions.get(simpleSrc.d_waitTime));
                        strVals.add(action);                    
                    } else if (wug.waitSrc instanceof IEventTime.CycledEventTime) {
                        IEventTime.CycledEventTime cycleSrc = (IEventTime.CycledEventTime)wug.waitSrc;
                        String action = String.format("wait_until %s mode %s %d %d", 
                                cycleSrc.getInputFileInfo(), wug.mode.name(), distributions.get(cycleSrc.d_initialTime), 
                                distributions.get(cycleSrc.d_intervalTime));
                        strVals.add(action);                    
                    } else if (wug.waitSrc instanceof IEventTime.ListedEventTime) {
                        IEventTime.ListedEventTime listSrc = (IEventTime.ListedEventTime)wug.waitSrc;

                        // Distribution indices are joined by single spaces and the final space is
                        // removed, so [2, 5] gives "2 5".
                        final StringBuilder curveStr = new StringBuilder();
                        for (ICurve goTime : listSrc.d_goTimes)
                            curveStr.append(String.format("%d ", distributions.get(goTime)));
                        curveStr.replace(curveStr.length() - 1, curveStr.length(), ""); // delete trailing space
                        String action = String.format("wait_until %s mode %s %s", 
                                listSrc.getInputFileInfo(), wug.mode.name(), curveStr.toString());
                        strVals.add(action);                                            
                    }
                } else if (goal instanceof RoomGoal) {
                    RoomGoal rg = (RoomGoal)goal;
                    Collection<ANode> nodeTargets = rg.getRooms();
                    String action = String.format("goto room %s", strNodeList(nodeTargets, nodeMap));
                    strVals.add(action);
                    
                } else if (goal instanceof QueueGoal) {
                    final QueueGoal queueGoal = (QueueGoal)goal;
                    // Queue targets use the shared base/meta queue numbering.
                    final String action = String.format("goto queue %d", qMap.get(queueGoal.qSrc));
                    strVals.add(action);
                    
                } else if (goal instanceof OccTargetGoal) {
                    final OccTargetGoal olg = (OccTargetGoal)goal;
                    // The distance and priority preferences come first. Listed targets follow as
                    // comma-separated occupant-target indices, or are left out when the goal has
                    // none.
                    String action = String.format("goto occtargets %s %s", olg.distPref, olg.priorityPref);
                    if (!olg.targets.isEmpty()) {
                        assert occTargets.keySet().containsAll(olg.targets);
                        final String locStr = olg.targets.stream().map(target -> occTargets.get(target).toString()).collect(Collectors.joining(","));
                        action += " " + locStr;
                    }
                    strVals.add(action);
                    
                } else if (goal instanceof DynamicTargetGoal) {
                    final DynamicTargetGoal dtg = (DynamicTargetGoal)goal;
                    // The dynamic target is written as JSON inside double quotes.
                    final JSONObject jobj = dtg.toJson(kb);
                    strVals.add(String.format("goto dynamic_target \"%s\"", jobj.toJSONString()));
                    
                } else if (goal instanceof WaitUntilInsideGoal) {
                    WaitUntilInsideGoal wg = (WaitUntilInsideGoal)goal;
                    Collection<ANode> nodeTargets = wg.getGoals();
                    String action = String.format("wait_until_inside %s", strNodeList(nodeTargets, nodeMap));
                    strVals.add(action);                    
                    
                } else if (goal instanceof ElevatorGoal) {              
                    // Elevator goals are formatted by writeElevatorGoal, which needs the model's
                    // elevator list.
                    String action = writeElevatorGoal((ElevatorGoal)goal, kb.getElevatorModel());
                    strVals.add(action);
                    
                } else if (goal instanceof ChangeCounterGoal) {
                    
                    // Counters are changed through BigDecimal operators.
                    assert ((ChangeCounterGoal)goal).operator instanceof BigDecimalOp;
                    // Only BigDecimal operators are written, as change_counter followed by the
                    // counter index, the operator sign and the right-hand value, for example
                    // change_counter 0 + 1.
                    if (((ChangeCounterGoal)goal).operator instanceof BigDecimalOp) {
                        ChangeCounterGoal ccg = (ChangeCounterGoal)goal;
                        BigDecimalOp bdo = (BigDecimalOp)ccg.operator;
                        
                        String opStr;
                        switch (bdo.type) {
                            case ADD:       opStr = "+"; break;
                            case SUBTRACT:  opStr = "-"; break;
                            case DIVIDE:    opStr = "/"; break;
                            case MULTIPLY:  opStr = "*"; break;
                            default:        assert false;
                                            opStr = "+";
                                            break;
                        }
                        
                        String action = String.format("change_counter %d %s %s", 
                                counters.get(ccg.counter),
                                opStr,
                                bdo.rval.toString()
                                );
                        strVals.add(action);
                    }
                } else if (goal instanceof WaitForCounterGoal) {
                    final WaitForCounterGoal wfcg = (WaitForCounterGoal)goal;
                                        
                    assert wfcg.condition instanceof ComparePredicate;
                    // Counter waits are written only for comparison predicates, as wait_counter
                    // with the mode, counter index, operator and value; a greater-or-equal test
                    // against 5 ends in >= 5.
                    if (wfcg.condition instanceof ComparePredicate) {               
                        ComparePredicate<BigDecimal, BigDecimal> cp = (ComparePredicate<BigDecimal, BigDecimal>)wfcg.condition;
                        
                        String opStr;
                        switch (cp.type) {                            
                            case EQUAL:     opStr = "=="; break;
                            case GEQUAL:    opStr = ">="; break;
                            case GREATER:   opStr = ">"; break;
                            case LEQUAL:    opStr = "<="; break;
                            case LESS:      opStr = "<"; break;
                            default:        assert false;
                                            opStr = "==";
                                            break;
                        }
                                                
                        String action = String.format("wait_counter mode %s %d %s %s", 
                                wfcg.mode.name(),
                                counters.get(wfcg.counter),
                                opStr,
                                cp.rval.toString());
                        strVals.add(action);                            
                    }

                } else if (goal instanceof JoinOccGroupGoal) {
                    final JoinOccGroupGoal jog = (JoinOccGroupGoal)goal;
                    String action = "";                    
                    // A specific group gives join_group and a group template gives
                    // join_group_type, both followed by the group's ID. Any other group kind
                    // leaves an empty action.
                    if (jog.group instanceof OccGroup) {
                        action = String.format("join_group %d", jog.group.getID());
                    } else if (jog.group instanceof OccGroupType) {
                        action = String.format("join_group_type %d", jog.group.getID());
                    }
                    strVals.add(action);
                    
                } else if (goal instanceof SetOccPropGoal<?>) {
                    final SetOccPropGoal<?> sopg = (SetOccPropGoal<?>)goal;                    
                    final Prop<Object> prop = (Prop<Object>)sopg.prop;
                    final Object value = sopg.value;
                    // The value is converted the same way as in profile rows and wrapped as
                    // {"val": ...} so any JSON type fits. A null conversion drops the goal.
                    final Object jsonVal = convertProfilePropToJson(prop, value, 
                            shapes, functions, distributions, compRestrictionsMap, attrFilters);
                    assert jsonVal != null;
                    
                    if (jsonVal != null) {
                        final JSONObject jsonobj = new JSONObject();
                        jsonobj.put("val", jsonVal);
                        final String jsonStr = jsonobj.toJSONString();
                        final String action = String.format("set_prop %s, \"%s\"", prop.key.toString(), jsonStr);
                        strVals.add(action);
                    }
                } else if (goal instanceof SetOccPropToProfileGoal<?>) {
                    final SetOccPropToProfileGoal<?> sopg = (SetOccPropToProfileGoal<?>)goal;
                    final Prop<Object> prop = (Prop<Object>)sopg.prop;
                    final String action = String.format("set_prop_to_profile %s", prop.key.toString());
                    strVals.add(action);
                    
                } else if (goal instanceof WaitForAssistanceGoal) {                    
                    final WaitForAssistanceGoal wfa = (WaitForAssistanceGoal)goal;
                    final StringBuilder action = new StringBuilder("get_assistance");
                    action.append(String.format(" mode %s", wfa.waitMode.name()));                    
                    final Iterator<AssistedEvacTeam> it = wfa.teams.iterator();
                    if (it.hasNext())
                        action.append(' ');
                    
                    while (it.hasNext()) {
                        final AssistedEvacTeam team = it.next();
                        action.append(aeTeams.get(team).intValue());                        
                        if (it.hasNext())
                            action.append(", ");
                    }
                    strVals.add(action.toString());
                    
                } else if (goal instanceof DetachGoal) {
                    final String action = "detach_assistants";
                    strVals.add(action);
                } else if (goal instanceof AssistOccupantsGoal) {
                    final AssistOccupantsGoal aog = (AssistOccupantsGoal)goal;
                    final StringBuilder action = new StringBuilder("assist ");                    
                    action.append(aeTeams.get(aog.team).intValue());
                    strVals.add(action.toString());
                    
                } else if (goal instanceof WaitUntilTaggedGoal &&
                    Predicates.alwaysTrue(((WaitUntilTaggedGoal)goal).occFilter)&&
                    Predicates.alwaysTrue(((WaitUntilTaggedGoal)goal).occSourceFilter)) 
                {
                    // This branch applies only when both the occupant filter and the source filter
                    // accept everything. The tags written are those known to the knowledge base
                    // that pass the goal's tag filter.
                    final WaitUntilTaggedGoal wutg = (WaitUntilTaggedGoal)goal;
                    final StringBuilder action = new StringBuilder("wait_until_all_tagged ");
                    action.append(String.format("mode %s ", wutg.mode.name()));
                    
                    formatTags(action, theUtil.filter(kb.getTags(), wutg.tagFilter));
                    strVals.add(action.toString());

                } else if (goal instanceof WaitUntilEndGoal)  {
                    final WaitUntilEndGoal wueg = (WaitUntilEndGoal)goal;
                    strVals.add(String.format("wait_until_end mode %s", wueg.mode.name()));
                    
                } else if (goal instanceof ChangeTagGoal) {
                    
                    // Tag operators become tag or untag, and the tags follow in formatTags form.
                    final ChangeTagGoal ctg = (ChangeTagGoal)goal;
                    final String opStr;
                    switch (ctg.operator) {
                        case TAG:       opStr = "tag"; break;
                        case UNTAG:      opStr = "untag"; break;
                        default:        assert false;
                                        opStr = "";
                                        break;
                    }
                    final StringBuilder action = new StringBuilder(opStr);
                    action.append(' ');
                    formatTags(action, ctg.tags);                    
                    strVals.add(action.toString());
                    
                } else if (goal instanceof SetTagGoal) {
                    
                    final SetTagGoal ctg = (SetTagGoal)goal;                    
                    final String opStr = "set_tag";
                                        
                    final StringBuilder action = new StringBuilder(opStr);
                    action.append(' ');
                    formatTags(action, ctg.tags);                    
                    strVals.add(action.toString());                    
                    
                } else if (goal instanceof LookAtGoal) {
                    
                    final LookAtGoal lag = (LookAtGoal)goal;
                    final JSONObject jobj = lag.toJson();
                    strVals.add(String.format("look_at \"%s\"", jobj.toJSONString()));
                    
                } else if (goal instanceof LookAheadGoal) {
                    strVals.add("look_ahead");
                    
                } else if (goal instanceof FillRoomGoal) {
                                        
                    if (((FillRoomGoal)goal).onlyIfNeeded)
                        strVals.add("fill_room_if_necessary");
                    else
                        strVals.add("fill_room");
                    
                } else if (goal instanceof ChangeBehaviorGoal) {
                    ChangeBehaviorGoal changeBehaviorGoal = (ChangeBehaviorGoal)goal;
                    final StringBuilder action = new StringBuilder("change_behavior ");
                    // The urn is rebuilt from the goal and looked up in the distribution map,
                    // where buildDistributionIxMap stored the same conversion. The number written
                    // is therefore a distribution row, not a behavior index.
                    int urnId = distributions.get(
                            toIndexUrn(changeBehaviorGoal.getBehaviorUrn(), behaviors::get)).intValue();
                    action.append(urnId);
                    strVals.add(action.toString());
                    
                } else if (goal instanceof ChangeProfileGoal) {
                    ChangeProfileGoal changeProfileGoal = (ChangeProfileGoal)goal;
                    assert changeProfileGoal.getPropFilter() == ChangeProfileGoal.UI_PROP_FILTER
                        : "We don't support other property filters yet for ChangeProfileGoal";
                    final StringBuilder action = new StringBuilder("change_profile ");
                    int urnId = distributions.get(
                            toIndexUrn(changeProfileGoal.getProfileUrn(), profiles::get)).intValue();
                    action.append(urnId);
                    strVals.add(action.toString());
                    
                } else if (goal instanceof CreateAttractorGoal) {
                    CreateAttractorGoal createAttractorGoal = (CreateAttractorGoal)goal;
                    final StringBuilder action = new StringBuilder("create_attractor ");
                    action.append(createAttractorGoal.locationMode.toString());
                    action.append(' ');
                    // A fixed-location attractor writes its point before the list of attractor row
                    // indices; other modes write only the mode and the list.
                    if (createAttractorGoal.locationMode == CreateAttractorGoal.LocationMode.FIXED_LOCATION) {
                        Point3d loc = createAttractorGoal.fixedLocation.p;
                        action.append(String.format("(%s, %s, %s) ", 
                                df(loc.x), df(loc.y), df(loc.z)));
                    }
                    if (!createAttractorGoal.attractors.isEmpty()) {
                        assert attractors.keySet().containsAll(createAttractorGoal.attractors);
                        final String attrString = createAttractorGoal.attractors.stream()
                                .map(attr -> attractors.get(attr).toString()).collect(Collectors.joining(","));
                        action.append(attrString);
                    }
                    strVals.add(action.toString());

                } else if (goal instanceof DestroyAttractorGoal) {                
                    DestroyAttractorGoal destroyAttractorGoal = (DestroyAttractorGoal)goal;
                    final StringBuilder action = new StringBuilder("destroy_attractor ");
                    if (!destroyAttractorGoal.attractors.isEmpty()) {
                        assert attractors.keySet().containsAll(destroyAttractorGoal.attractors);
                        final String attrString = destroyAttractorGoal.attractors.stream()
                                .map(attr -> attractors.get(attr).toString()).collect(Collectors.joining(","));
                        action.append(attrString);
                    }
                    strVals.add(action.toString());

                } else if (goal instanceof RemoveSelfGoal) {                
                    final String action = "remove_self";
                    strVals.add(action);
                    
                } else if (goal instanceof AbandonOccTargetsGoal) {
                    AbandonOccTargetsGoal aol = (AbandonOccTargetsGoal)goal;
                    final StringBuilder action = new StringBuilder("abandon_occ_locs ");
                    action.append(aol.which.name());
                    strVals.add(action.toString());
                    
                } else {                
                    System.err.println("Simulator Input File Invalid, Unknown goal type: " +goal.getClass().getName());
                }                 
            }           
            
            // The behavior color is written as an array of four doubles, or null when the behavior
            // has no color.
            final JSONObject json = new JSONObject();
            json.put("name", script.name);
            json.put("color", convertColorToJSON(script.color));
            json.put("script", String.join("; ", strVals));            
            out.println(json.toJSONString());
        
            ix++;
        }
        
        out.println();
    }

    //</editor-fold>    
    
    //<editor-fold defaultstate="collapsed" desc="Tags">
    
    public static void writeTags(PrintWriter out, KB kb) {
        // Only user tags get rows, numbered by their order among non-predefined tags, and each
        // option becomes a lowercase key set to true.
        out.println("[tags]");
        int ix = 0;
        for (Tag tag : kb.getTags()) {
            if (tag.isPredefined())
                continue;
            
            out.printf("%d: ", ix++);
            
            final JSONObject json = new JSONObject();
            json.put("name", tag.name);
            json.put("desc", tag.desc);            
            for (Tag.Options option : tag.options)                
                json.put(option.name().toLowerCase(), true);            
            out.println(json.toJSONString());
        }
        out.println();
    }

    /**
     * Elevators are named by their positions in the model's list, separated by ", ", or by any;
     * the target level ID ends the action, as in goto elevator 0, 2 5.
     */
    private static String writeElevatorGoal(ElevatorGoal eg, ElevatorModel elevatorModel) {
        final StringBuilder sb = new StringBuilder();
        sb.append("goto elevator ");
        if (eg.useAnyElevator()) {
            sb.append("any");
        } else {            
            int m = 0;
            for (Elevator el : eg.getElevators()) {                
                int index = elevatorModel.getElevators().indexOf(el);
                sb.append(index);
                if (m != eg.getElevators().size() - 1)
                    sb.append(", ");
                m++;
            }
        }
        sb.append(String.format(" %d", eg.getTargetLevelID()));
        return sb.toString();
    }

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Profiles and Shapes and Occs">
    
    private static void writeProfiles(PrintWriter out, 
            Collection<OccProfileSim> profiles, 
            Map<OccProfileSim.IShapeGen, Integer> shapes,
            Map<IFunction1d, Integer> functions,
            Map<IDistributedVal<?>, Integer> distributions,
            Map<CompRestrictions, Integer> compRestrictionsMap,
            Map<Predicate<AttractorSim>, Integer> attrFilters
            ) 
    {
        // Profile rows are written in map order, so ix matches the index stored for each profile.
        if (profiles.isEmpty())
            return;
        
        out.println("[profiles]");
        int ix = 0;        
        for (OccProfileSim occProfile : profiles) {
            out.printf("%d: %s %n", ix, 
                    convertOccProfileToJson(occProfile, shapes, functions, distributions, 
                        compRestrictionsMap, attrFilters).toJSONString());
            ix++;
        }
        out.println();
    }
    
    /**
     * Each shape row is its stored index followed by the text from formatBodyShape; nothing is
     * written when there are no shapes.
     */
    public static void writeShapes(PrintWriter out, KB kb, Map<OccProfileSim.IShapeGen, Integer> shapes, 
            Map<IDistributedVal<?>, Integer> distributions) {       
        if (shapes.isEmpty())
            return;
        
        out.println("[occshapes]");
        
        for (Entry<OccProfileSim.IShapeGen, Integer> entry : shapes.entrySet()) {
            OccProfileSim.IShapeGen shape = entry.getKey();
            out.print(entry.getValue());
            out.print(": ");
            out.println(formatBodyShape(shape, distributions));
        }
        out.println();
    }
    
    /**
     * Splits the queue map by kind. getQueues added the base queues first, so their rows come
     * before the meta queues and the indices stay as assigned.
     */
    public static void writeQueues(PrintWriter out, Map<QMetaQueue, Integer> qMap,
            Map<IDistributedVal<?>, Integer> distributions) {
        final List<QBaseQueue> baseQueues = new ArrayList<>();
        final List<QMetaQueue> metaQueues = new ArrayList<>();
        
        for (QMetaQueue queue : qMap.keySet()) {
            if (queue instanceof QBaseQueue)
                baseQueues.add((QBaseQueue)queue);
            else 
                metaQueues.add(queue);
        }        
        
        if (!baseQueues.isEmpty()) {
            out.println("[basequeues]");
            for (QBaseQueue base : baseQueues) {
                out.print(qMap.get(base)); out.print(": ");
                final JSONObject jsonQueue = base.toJSON(distributions);
                out.println(jsonQueue.toJSONString());                
            }
            out.println();
        }
        
        if (!metaQueues.isEmpty()) {
            // Meta-queue rows list their children by queue index, along with the balancing type.
            assert !baseQueues.isEmpty();
            out.println("[metaqueues]");
            for (QMetaQueue meta : metaQueues) {
                out.print(qMap.get(meta)); out.print(": ");                
                
                final JSONObject obj = new JSONObject();
                final JSONArray childJSON = new JSONArray();
                
                for (QMetaQueue child : meta.getChildren())
                    childJSON.add(qMap.get(child));
                
                obj.put("children", childJSON);
                obj.put("sorting", meta.getBalancingType().type);
                out.println(obj.toJSONString());
            }
        }
    }
            
            
    /**
     * Builds a profile's JSON object from every property that getProfileProp lets through, keyed
     * by the property map's key. Properties whose values convert to null are left out.
     */
    private static JSONObject convertOccProfileToJson(OccProfileSim prof,
            Map<OccProfileSim.IShapeGen, Integer> shapes,
            Map<IFunction1d, Integer> functions,
            Map<IDistributedVal<?>, Integer> distributions,
            Map<CompRestrictions, Integer> compRestrictionsMap,
            Map<Predicate<AttractorSim>, Integer> attrFilters) {
        
        final JSONObject json = new JSONObject();        
        final Map<Object, Prop<?>> allProps = OccProfileSim.PROFILE_PROPS_MAP;
        
        for (Entry<Object, Prop<?>> entry : allProps.entrySet()) {
            Prop<?> p = entry.getValue();
            
            Object prop = getProfileProp(prof, p);
            if (prop == DO_NOT_WRITE)
                continue;
            
            final Object jsonProp = convertProfilePropToJson((Prop) p, prop, shapes, functions, 
                    distributions, compRestrictionsMap, attrFilters);
            if (jsonProp != null)
                json.put(entry.getKey(), jsonProp);
        }
        
        return json;
    }
    
    /**
     * Turns one profile property value into a JSON value. Strings, doubles and booleans pass
     * through; functions, distributions, shapes, component restrictions and attractor filters
     * become their indices; unit values are converted to the property's default unit; a few
     * special types become fixed strings or nested objects. The order of the tests matters because
     * a value can match more than one, and anything unmatched gives null, which callers skip.
     */
    private static <T> Object convertProfilePropToJson(Prop<T> key, T prop, 
            Map<OccProfileSim.IShapeGen, Integer> shapes, 
            Map<IFunction1d, Integer> functions,
            Map<IDistributedVal<?>, Integer> distributions,
            Map<CompRestrictions, Integer> compRestrictionsMap,
            Map<Predicate<AttractorSim>, Integer> attrFilters
            ) 
    {            
        if (prop instanceof String) {
            return prop;
        } else if (prop instanceof IFunction1d) {
            return functions.get(prop);
        } else if (prop instanceof IDistributedVal) {
            return distributions.get(prop);
        } else if (key instanceof OccProfileSim.UnitDoubleOccProp) {
            return ((UnitDouble)prop).getValue(((OccProfileSim.UnitDoubleOccProp)key).defaultUnit);
        } else if (prop instanceof Double) {
            return prop;
        } else if (prop instanceof Boolean) {
            return prop;
        } else if (prop instanceof OccProfileSim.FromLevelFundamental) {
            return "fromlevelfundamental";
        } else if (prop instanceof OccProfileSim.ConstProfileFunction) {
            // A constant profile function is written as the index of the function it wraps.
            return functions.get(((OccProfileSim.ConstProfileFunction)prop).function);
        } else if (prop instanceof OccProfileSim.Spacing) {
            final OccProfileSim.Spacing sp = (OccProfileSim.Spacing)prop;
            final JSONObject jsonProp = new JSONObject();
            jsonProp.put("type", sp.type.toString());
            jsonProp.put("val", curveToJson(sp.val));
            return jsonProp;
        } else if (prop instanceof SpeedInSmokeSim && !Objects.equals(prop, SpeedInSmokeSim.DEFAULT)) {
            // Check for dflt must be last.
            final SpeedInSmokeSim data = (SpeedInSmokeSim)prop;
            final JSONObject jsonProp = new JSONObject();
            jsonProp.put("mode", data.mode.toString());
            jsonProp.put("customFuncVisType", data.customFuncVisType.toString());
            jsonProp.put("customFuncVisThreshold", data.customFuncVisThreshold.getValue(SI.METER));
            if (data.customFuncVis != null)
                jsonProp.put("customFuncVis", functions.get(data.customFuncVis));
            return jsonProp;
        } else if (prop instanceof OccProfileSim.IShapeGen) {
            return shapes.get(prop);
        } else if (key == OccProfileSim.PROP_SOCIAL_DIST_FILTER) {            
            // A social-distance filter is written through its own input-file form, found by
            // looking up its InputFileInfo.
            final Optional<IOccFilter.InputFileInfo> occFilterInfo = IOccFilter.InputFileInfo.get((Predicate<Occupant>)prop);
            assert occFilterInfo.isPresent();
            return occFilterInfo.get().toJson.get((Predicate<Occupant>)prop);            
        } else if (key == OccProfileSim.PROP_COLOR) {
            return convertColorToJSON((Point3f)prop);
        } else if (key.key.equals(OccProfile.PROP_RESTRICTED_COMPONENTS.key)) {
            return compRestrictionsMap.get(prop);
        } else if (key == OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS) {
            return attrFilters.get(prop);
        } else if (prop == null && key instanceof OccProfileSim.NullableProp) {
            return "null";
        }
        return null;
    }
    
    /**
     * Returns the four components (red, green, blue, alpha) as doubles, or null for no color.
     */
    public static Object convertColorToJSON(Color color) {
        if (color == null)
            return null;
        final float[] comps = new float[4];
        color.getComponents(comps);
        final JSONArray arr = new JSONArray();
        for (float c : comps)
            arr.add((double)c);
        return arr;
    }    
    
    /**
     * Three float channels plus alpha 1.0, matching the four-element form of the Color overload.
     */
    public static Object convertColorToJSON(Point3f color) {
        if (color == null)
            return null;
        final JSONArray arr = new JSONArray();
        arr.add((double)color.x);
        arr.add((double)color.y);
        arr.add((double)color.z);
        arr.add(1.0);
        return arr;
    }    
    
    private static String format(Tuple3d p) {
        return String.format("%s %s %s", 
                df(p.x), df(p.y), df(p.z));
    }
        
    private static String format(Tuple4f c) {
        return String.format("%s %s %s %s", ff(c.x), ff(c.y), ff(c.z), ff(c.w));
    }
        
    /**
     * Produces the text of one [occshapes] row. Polygon shapes write name, point list, height,
     * attached agent positions, animation tags, lateral flag and optional model, offset and
     * origin. Cylinders write diameter and height, each as a constant or a distribution index,
     * plus an optional geometric diameter.
     */
    private static String formatBodyShape(OccProfileSim.IShapeGen shapeGen, 
            Map<IDistributedVal<?>, Integer> distributions) 
    {        
        final StringBuilder sb = new StringBuilder();
        
        if (shapeGen instanceof OccProfileSim.PolyShapeGen) {
            sb.append("name=");
            sb.append(escapeName(((OccProfileSim.PolyShapeGen)shapeGen).shape.name));            
            sb.append(", ");
        }
        
        sb.append("type=");
        if (shapeGen instanceof OccProfileSim.PolyShapeGen) {            
            final VehicleBody shape = ((OccProfileSim.PolyShapeGen)shapeGen).shape;
            // Example: a four-point body gives poly 4 followed by the x y z of each point.
            Point3d points[] = shape.getStaticInnerPoints();
            sb.append(String.format("poly %d", points.length));
            for (Point3d p : points) {
                sb.append(' ');
                sb.append(format(p));
            }            
            sb.append(", height=");
            sb.append(df(shape.height));

            sb.append(", attachedAgentsPositions=");
            sb.append(formatAttachedPositions(shape));
            
            sb.append(", animTags=");
            sb.append(format(shape.occAnimTags, ", "));            
            
            sb.append(", lateral=");
            sb.append(shape.allowLateral);
            if (shape.avatar != null) {
                sb.append(", model=");
                // An empty avatar string is written as <shape>, and a null avatar leaves out the
                // model field.
                if (shape.avatar.isEmpty()) {                    
                    sb.append("<shape>");
                } else {
                    sb.append(shape.avatar);
                }
            }
            // Offset and origin are written only when they differ from the origin point.
            if (!shape.occAvatarOffset.equals(GeomConstants.PNT3D_ORIGIN)) {                
                sb.append(", occavataroffset=");
                sb.append(format(shape.occAvatarOffset));
            }
            
            if (!shape.origin.equals(GeomConstants.PNT3D_ORIGIN)) {
                sb.append(", origin=");
                sb.append(format(shape.origin));
            }
            
        } else {  // include cylinder and future shapes
            if (shapeGen instanceof OccProfileSim.CylShapeGen) {
                final OccProfileSim.CylShapeGen cyl = (OccProfileSim.CylShapeGen)shapeGen;                                
                sb.append("cylinder");
                // A constant curve writes its minimum in meters under the plain key; any other
                // curve writes its distribution index under the dist key, so diameter=0.5 versus
                // diameterdist=3. This matches what buildDistributionIxMap indexed.
                final TriConsumer<String, String, ICurve> writeCurve = (constKey, curveKey, curve) -> {
                    if (curve instanceof ConstantCurve) { // write the constant value
                        sb.append(String.format(", %s=%s", constKey, df(curve.getMin().get(LENGTH_UNIT))));
                    } else { // write the distribution index
                        sb.append(String.format(", %s=%d", curveKey, distributions.get(curve)));
                    }
                };                
                
                writeCurve.accept("diameter", "diameterdist", cyl.shoulderWidth);
                writeCurve.accept("height", "heightdist", cyl.height);
                
                // The geometric diameter is optional and is written as a plain number in meters.
                if (cyl.geomWidth != null) {
                    sb.append(", geomdiameter=");
                    sb.append(df(cyl.geomWidth.get(LENGTH_UNIT)));
                }
            } else {
                assert false;
                sb.append("unknown");
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Writes the count followed by each attached position, as in 2 x y z x y z.
     */
    private static String formatAttachedPositions(VehicleBody vehicleShape) {
      List<Point3d> points = vehicleShape.getStaticAttachedAgentsPositions();
      StringBuilder sb = new StringBuilder();
      sb.append(points.size());
      for (Point3d p : points) {
        sb.append(' ');
        sb.append(format(p));
      }
      return sb.toString();
    }
    
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Other">
    public static void writeFunctions(PrintWriter out, Collection<? extends IFunction1d> functions) {
        // Function rows are numbered in collection order, which for getFunctions' map is the
        // stored index.
        if (functions.isEmpty())
            return;
        out.println("[functions]");
        int ix = 0;
        for (IFunction1d function : functions) {
            out.println(ix + ": " + function.toJson().toJSONString());
            ix++;
        }
        out.println();
    }
    
    /**
     * Each filter row is built by toJsonObjsFilter, which tests the predicate against every
     * indexed root attractor.
     */
    public static void writeAttractorFilters(PrintWriter out, KB kb, Collection<Predicate<AttractorSim>> values,
            Map<AttractorSim, Integer> attrMap
            ) {
        if (values.isEmpty())
            return;
        
        out.println("[attractor-filters]");
        int ix = 0;
        for (Predicate<AttractorSim> val : values) {            
            out.printf("%d: %s%n", ix, toJsonObjsFilter(kb, val, attrMap));
            ix++;
        }
        
        out.println();
    }
        
    /**
     * Writes a filter as accept_all, reject_all, or accept/reject with a list of object indices. A
     * filter that Predicates reports as always true or always false is not tested. Otherwise each
     * object in the map is tested, and the action is chosen so that the listed set stays small.
     */
    private static <T> String toJsonObjsFilter(KB kb, Predicate<T> filter, Map<T, Integer> attrIxes) {
        final JSONObject json = new JSONObject();
    
        final String acceptAll = "accept_all";
        final String rejectAll = "reject_all";        
        String action;

        if (Predicates.alwaysTrue(filter)) {
            action = acceptAll;
            
        } else if (Predicates.alwaysFalse(filter)) {
            action = rejectAll;
            
        } else {
            final BitSet objs = new BitSet(attrIxes.size());
            for (Entry<T, Integer> entry : attrIxes.entrySet()) {
                if (filter.test(entry.getKey()))
                    objs.set(entry.getValue());
            }
            
            final int count = objs.cardinality();
            // If none pass, the filter becomes reject_all, and if all pass, accept_all, whatever
            // the predicate's form.
            if (count == 0) {
                action = rejectAll;
                
            } else if (count == attrIxes.size()) {
                action = acceptAll;
                
            } else {
                
                // With more than half passing, the bits are flipped and the failing objects are
                // listed under reject. Example: 10 attractors with 7 passing; 7 > 5, so the 3 that
                // fail are listed. With 5 passing, 5 > 5 is false, so those 5 are listed under
                // accept.
                if (objs.cardinality() > attrIxes.size() / 2) {
                    action = "reject";
                    objs.flip(0, attrIxes.size()); // always reject the smaller set
                } else {
                    action = "accept";
                }
                
                final JSONArray objIds = new JSONArray();
                for (int m = objs.nextSetBit(0); m >= 0; m = objs.nextSetBit(m+1)) {
                    objIds.add(m);
                    // Stops before m+1 can overflow when the last set bit is the largest int.
                    if (m == Integer.MAX_VALUE)
                        break;
                }  
                
                json.put("objects", objIds);
            }
        }
            
        json.put("action", action);
            
        return json.toJSONString();
    }
    
    /**
     * Root attractors get rows numbered by list position, and the returned identity map carries
     * those numbers to behaviors and filters. With no attractors, nothing is written and an empty
     * map is returned.
     */
    public static Map<AttractorSim, Integer> writeAttractors(PrintWriter out, KB kb, 
            Map<BehaviorSim, Integer> behaviors,
            Map<ANode, Integer> nodes,
            Map<IDistributedVal<?>, Integer> distributions) 
    {
        if (kb.getRootAttractors().isEmpty())
            return Collections.emptyMap();
        out.println("[attractors]");
        final Map<AttractorSim, Integer> result = new LinkedIdentityHashMap<>();
        int ix = 0;
        for (AttractorSim attr : kb.getRootAttractors()) {
            result.put(attr, ix);
            final JSONObject jobj = toJsonAttractor(attr, behaviors, nodes, distributions);
            out.printf("%d: %s%n", ix, jobj.toJSONString());
            ix++;            
        }        
        out.println();
        return result;
    }
        
    private static JSONObject toJsonAttractor(AttractorSim attr,
            Map<BehaviorSim, Integer> behaviors,
            Map<ANode, Integer> nodes,
            Map<IDistributedVal<?>, Integer> distributions) {
        final JSONObject jobj = new JSONObject();
        jobj.put("id", attr.getId());
        jobj.put("resultsId", attr.getResultsId());
        jobj.put("name", attr.name);
        jobj.put("type", attr.type.name());
        jobj.put("rank", attr.rank);
        jobj.put("awareness", attr.awareness.name());
        jobj.put("minAwarenessCount", attr.minAwarenessCount);
        jobj.put("minAwarenessTime", attr.minAwarenessTime);
        jobj.put("behavior", behaviors.get(attr.behavior));
        jobj.put("influenceFrom", attr.influenceFrom.name());
        jobj.put("influence", attr.getInfluence());
        // The reaction time is written through its input-file form, with each distribution
        // replaced by its index. This needs every distribution that buildDistributionIxMap
        // collected from reaction times.
        jobj.put("reactTime", attr.reactTime.getInputFileInfo().toJson.get(attr.reactTime, d -> distributions.get(d).intValue()));
        jobj.put("requiresCompletion", attr.requiresCompletion);
        jobj.put("forceConsiderationIfUnaware", attr.forceConsiderationIfOccBecomesUnaware);
        jobj.put("ignoreOccSusc", attr.ignoreOccSuscp);
        final Optional<IOccFilter.InputFileInfo> occFilterInfo = IOccFilter.InputFileInfo.get(attr.occFilter);
        assert occFilterInfo.isPresent();
        if (occFilterInfo.isPresent())
            jobj.put("occFilter", occFilterInfo.get().toJson.get(attr.occFilter));

        // The location is written only for placed attractors that have one.
        if (attr.type == AttractorSim.PlaceType.PLACED && attr.getLocation() != null)
            jobj.put("location", toJsonTuple3d(attr.getLocation().p));

        // Room awareness adds the room node indices and line-of-sight awareness adds the radius;
        // other modes add nothing.
        switch(attr.awareness) {
            case ROOMS:
                JSONArray rooms = new JSONArray();
                for (ANode room : attr.rooms)
                    rooms.add(nodes.get(room));
                jobj.put("rooms", rooms);
                break;
            case LINE_OF_SIGHT:
                jobj.put("radius", attr.influenceRadius);
            break;
            default:
        }
        
        // The influence curve is written as a list of {time, influence} objects in the curve's
        // order.
        final JSONArray influenceCurve = new JSONArray();
        for (Pair<Double, Double> pair : attr.getInfluenceCurve()) {
            final JSONObject influence = new JSONObject();            
            influence.put("time", pair.v1);
            influence.put("influence", pair.v2);
            influenceCurve.add(influence);
        }
        jobj.put("influenceCurve", influenceCurve);

        return jobj;
    }
    
    private static JSONArray toJsonTuple3d(Tuple3d v) {
        return JsonUtil.toJson(v);
    }
    
    /**
     * Distribution rows are numbered in collection order, matching buildDistributionIxMap's
     * indices; curves and urns each have their own JSON form.
     */
    public static void writeDistributions(PrintWriter out, Collection<? extends IDistributedVal<?>> distributions) {        
        if (distributions.isEmpty())
            return;
        
        out.println("[distributions]");
        int ix = 0;
        for (IDistributedVal<?> distribution : distributions) {
            JSONObject obj = null;
            if (distribution instanceof ICurve) {
                obj = curveToJson((ICurve)distribution);
            } else if (distribution instanceof IUrn) {
                obj = urnToJson((IUrn<?>)distribution);
            } else {
                assert false;
            }            
            out.println(ix + ": " + obj.toJSONString());
            ix++;
        }
        out.println();
    }
    
    /**
     * Curve types become the type codes auto, cc, logNorm, stdNorm and unif, with their parameters
     * written as text through toString.
     */
    private static JSONObject curveToJson(ICurve curve) {
        final JSONObject obj = new JSONObject();
        if (curve instanceof AutoCurve) {
            obj.put("type", "auto");
        }
        else if (curve instanceof ConstantCurve) {
            obj.put("type", "cc");
            obj.put("val", curve.getValue(null).toString());
        }            
        else if (curve instanceof LogNormCurve) {
            LogNormCurve c = (LogNormCurve)curve;
            obj.put("type", "logNorm");
            obj.put("mean", c.getAvg().toString());
            obj.put("stDev", c.getStdDev().toString());
            obj.put("min", c.getMin().toString());
            obj.put("max", c.getMax().toString());
        }
        else if (curve instanceof StdNormCurve) {
            StdNormCurve c = (StdNormCurve)curve;
            obj.put("type", "stdNorm");
            obj.put("mean", c.getAvg().toString());
            obj.put("stDev", c.getStdDev().toString());
            obj.put("min", c.getMin().toString());
            obj.put("max", c.getMax().toString());
        } 
        else if (curve instanceof UniformCurve) {
            UniformCurve c = (UniformCurve)curve;
            obj.put("type", "unif");
            obj.put("min", c.getMin().toString());
            obj.put("max", c.getMax().toString());
        }
        return obj;
    }
        
    /**
     * Writes one JSON row per occupant. Each row holds the profile index, some fields that are
     * always present, and other values only where they differ from what the profile gives this
     * occupant.
     */
    public static void writeOccs(PrintWriter out, KB kb,
            Map<OccProfileSim, Integer> profiles,
            Map<BehaviorSim, Integer> behaviors,
            Map<IFunction1d, Integer> curves,
            Map<OccProfileSim.IShapeGen, Integer> shapes,
            Map<OccProfileSim.CompRestrictions, Integer> compRestrictionsMap,
            Map<Predicate<AttractorSim>, Integer> attrFilters
            ) 
    {
        out.println("[occupants]");
        int ix = 0;
        for (Occupant o : kb.getOccs()) {                        
            // Every occupant's behavior is in the map, because getReferencedBehaviors starts from
            // occupants.
            int ixGoalProf = behaviors.get(o.behavior);
            Point3d loc = o.loc;
                        
            final JSONObject json;
            // Random source handed to writeOccProp and to shape generation for profile values
            // drawn per occupant; each draw also receives a seed taken from the occupant.
            final Random rnd = new Random();            
                        
            out.printf("%d: ", ix++);
            
            json = new JSONObject();
            json.put("profile", profiles.get(o.parentProfile));
            
            // Calls with a null property are written unconditionally, as for name, id and behavior
            // here.
            writeOccProp(kb, json, rnd, null, o, "name", 
                    () -> o.name, o.name);
            writeOccProp(kb, json, rnd, null, o, "id", 
                    () -> o.id, o.id);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_OCCMODEL, o, (String) OccProfileSim.PROP_OCCMODEL.key, 
                    () -> (o.avatar == null) ? "<null>" : o.avatar, o.avatar); 
            writeOccProp(kb, json, rnd, null, o, "behavior", 
                    () -> ixGoalProf, ixGoalProf);
            writeOccProp(kb, json, rnd, null, o, "loc", 
                    () -> format(loc), loc);
            // The maximum speed is compared in meters per second, and a distributed profile value
            // is drawn with this occupant's seed for the property.
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_MAXVEL, o, (String) OccProfileSim.PROP_MAXVEL.key, 
                    () -> ff(o.maxVel), o.maxVel, VEL_UNIT);
                  
            // Only write the shape if it differs from the one the parent profile generates.
            final IAgentBodyShape profileShape = o.parentProfile.getProperty(OccProfileSim.PROP_SHAPE).generateShape(o, rnd, o.getSeed(OccProfileSim.PROP_SHAPE), kb); 
            // The profile's shape is regenerated for this occupant with its seed and compared by
            // static hash. Only a different shape is written, either as a shape index or, for an
            // unindexed cylinder, as inline sizes.
            if (!profileShape.getStaticHash().equals(o.bodyShape.getStaticHash())) {
                final OccProfileSim.IShapeGen shapeGen = o.bodyShape.toShapeGen();
                final Integer shapeix = shapes.get(shapeGen);
                                
                if (shapeix != null) {
                    json.put(OccProfileSim.PROP_SHAPE.key, shapeix);
                } else if (o.bodyShape instanceof CylinderShape) {
                    final CylinderShape cshape = (CylinderShape)o.bodyShape;
                    
                    // Radii are doubled into diameters, and the geometric diameter appears only
                    // when it differs from the occupant's.
                    json.put("OccProfile.DIAMETER", cshape.getOccRadius()*2.0);
                    json.put("OccProfile.HEIGHT", cshape.getHeight());
                    if (cshape.getGeomRadius() != cshape.getOccRadius())
                        json.put("OccProfile.GEOM_DIAMETER", cshape.getGeomRadius()*2.0);
                    
                } else {
                    assert false;
                }                
            }
            
            // The acceleration time is the reciprocal of the acceleration factor, so a factor of 2
            // gives 0.5 seconds.
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ACCEL_TIME, o, (String) OccProfileSim.PROP_ACCEL_TIME.key, 
                    () -> df(1.0/o.accelFactor), 1.0/o.accelFactor, TIME_UNIT);            
                        
            // The color is written only when the occupant's byte color differs from its profile's
            // color after that color is converted to bytes.
            if (!sameColor(o)) {
                final Color3f colorf = new Color3f(theUtil.toCCf(o.visColor.x), 
                        theUtil.toCCf(o.visColor.y), theUtil.toCCf(o.visColor.z));
                writeOccProp(kb, json, rnd, OccProfileSim.PROP_COLOR, o, (String) OccProfileSim.PROP_COLOR.key, 
                        () -> colorf.toString(), colorf);    
            }
            
            writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_REAC_TIME.key, 
                    () -> ff(o.reacTime), o.reacTime, TIME_UNIT);            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_PRIORITY_LEVEL, o, (String) OccProfileSim.PROP_PRIORITY_LEVEL.key, 
                    () -> df(o.priority), o.priority);
            
            // Seeds are always written.
            writeOccProp(kb, json, rnd, null, o, "rseed", 
                    () -> o.rseed, o.rseed);
            
            writeOccProp(kb, json, rnd, null, o, "orientSeed", 
                    () -> o.orientSeed, o.orientSeed);
                        
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST, o, (String) OccProfileSim.PROP_MIN_SQUEEZE_FACTOR_CONST.key,
                        () -> ff(o.minSqueezeFactor), 
                        (o.minSqueezeFactor != 1.0) ? o.minSqueezeFactor : null,
                        Unit.ONE);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_PERSIST_TIME, o, (String) OccProfileSim.PROP_PERSIST_TIME.key, 
                    () -> ff(o.persistTime), o.persistTime, TIME_UNIT);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_COLLISION_RESPONSE_TIME, o, 
                    (String) OccProfileSim.PROP_COLLISION_RESPONSE_TIME.key,
                    () -> ff(o.collisionResponseTime), o.collisionResponseTime, TIME_UNIT);
            
            // Comfort distance is compared separately because the profile's value depends on the
            // occupant's body radius.
            writeComfortDist(json, rnd, o);
            
            // A social-distance filter that differs from the profile's is converted to JSON and
            // written unconditionally.
            if (!o.parentProfile.getProperty(OccProfileSim.PROP_SOCIAL_DIST_FILTER).equals(o.socialDistFilter)) {
                final JSONObject jsonProp = (JSONObject)convertProfilePropToJson(
                        OccProfileSim.PROP_SOCIAL_DIST_FILTER, o.socialDistFilter, 
                        shapes, curves, Collections.emptyMap(), compRestrictionsMap, 
                        Collections.emptyMap());
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_SOCIAL_DIST_FILTER.key,
                        () -> jsonProp, null);
            }
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_SOCIAL_DIST, o, (String) OccProfileSim.PROP_SOCIAL_DIST.key, 
                    () -> ff(o.socialDist), o.socialDist, LENGTH_UNIT);
                        
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_SLOW_FACTOR, o, (String) OccProfileSim.PROP_SLOW_FACTOR.key, 
                    () -> ff(o.slowFactor), o.slowFactor, Unit.ONE);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ASSIST, o, (String) OccProfileSim.PROP_ASSIST.key, 
                    () -> o.reqAssistedBy + "", o.reqAssistedBy);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_REQUIRES_ASSISTANCE, o, (String) OccProfileSim.PROP_REQUIRES_ASSISTANCE.key,
                    () -> o.requiresAssistance + "", o.requiresAssistance);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_OBEY_ONEWAY_DOORS, o, (String) OccProfileSim.PROP_OBEY_ONEWAY_DOORS.key,
                    () -> o.obeyOnewayDoors + "", o.obeyOnewayDoors);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ESCALATOR_PREF, o, (String) OccProfileSim.PROP_ESCALATOR_PREF.key,
                    () -> o.movingTerrainPref + "", o.movingTerrainPref);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR, o, (String) OccProfileSim.PROP_LOCAL_QUEUE_TIME_FACTOR.key, 
                    () -> df(o.localQueueTimeFactor), o.localQueueTimeFactor, Unit.ONE);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR, o, (String) OccProfileSim.PROP_LOCAL_TRAVEL_TIME_FACTOR.key, 
                    () -> df(o.localTravelTimeFactor), o.localTravelTimeFactor, Unit.ONE);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_TAIL_TIME_FACTOR, o, (String) OccProfileSim.PROP_TAIL_TIME_FACTOR.key, 
                    () -> df(o.tailTimeFactor), o.tailTimeFactor, Unit.ONE);
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_CURR_DOOR_PREF, o, (String) OccProfileSim.PROP_CURR_DOOR_PREF.key, 
                    () -> df(o.currDoorFactor), o.currDoorFactor, Unit.ONE);
            
            writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_CURRENT_ROOM_DIST_PENALTY.key, 
                    () -> df(o.distTravelledFactor), o.distTravelledFactor, LENGTH_UNIT);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_BOUNDARY_LAYER, o, (String) OccProfileSim.PROP_BOUNDARY_LAYER.key, 
                    () -> ff(o.boundaryLayer), o.boundaryLayer, LENGTH_UNIT);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_PRINT_EXTRA_OUTPUT, o, (String) OccProfileSim.PROP_PRINT_EXTRA_OUTPUT.key,
                    () -> o.outputTimeHistory, o.outputTimeHistory, Unit.ONE);
            
            // Each speed and fundamental function is written as a function index only when it
            // differs from the profile's. For profile functions, the profile's value is first
            // evaluated for the parent profile.
            if (!((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_FUNDAMENTAL)).equals(o.fundamental))
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_FUNDAMENTAL.key, 
                        () -> curves.get(o.fundamental), null);
            
            if (!((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_UP)).equals(o.stairSpeed.upSpeed)) {
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_STAIR_SPEED_UP.key, 
                        () -> curves.get(o.stairSpeed.upSpeed), null);
            }
            
            if (!((OccProfileSim.IProfileFunction)o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP)).apply(o.parentProfile).equals(o.stairSpeed.upFundamental)) {
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_STAIR_FUNDAMENTAL_UP.key, 
                        () -> curves.get(o.stairSpeed.upFundamental), null);
            }
            
            if (!((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_SPEED_DOWN)).equals(o.stairSpeed.downSpeed)) {
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_STAIR_SPEED_DOWN.key, 
                        () -> curves.get(o.stairSpeed.downSpeed), null);
            }
            
            if (!((OccProfileSim.IProfileFunction)o.parentProfile.getProperty(OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN)).apply(o.parentProfile).equals(o.stairSpeed.downFundamental)) {
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_STAIR_FUNDAMENTAL_DOWN.key,
                        () -> curves.get(o.stairSpeed.downFundamental), null);
            }
            
            if (!((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_UP)).equals(o.rampSpeed.upSpeed)) {
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_RAMP_SPEED_UP.key, 
                        () -> curves.get(o.rampSpeed.upSpeed), null);
            }
            
            if (!((OccProfileSim.IProfileFunction)o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP)).apply(o.parentProfile).equals(o.rampSpeed.upFundamental)) {
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_RAMP_FUNDAMENTAL_UP.key, 
                        () -> curves.get(o.rampSpeed.upFundamental), null);
            }
            
            if (!((IFunction1d)o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_SPEED_DOWN)).equals(o.rampSpeed.downSpeed)) {
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_RAMP_SPEED_DOWN.key, 
                        () -> curves.get(o.rampSpeed.downSpeed), null);
            }
            
            if (!((OccProfileSim.IProfileFunction)o.parentProfile.getProperty(OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN)).apply(o.parentProfile).equals(o.rampSpeed.downFundamental)) {
                writeOccProp(kb, json, rnd, null, o, (String) OccProfileSim.PROP_RAMP_FUNDAMENTAL_DOWN.key, 
                        () -> curves.get(o.rampSpeed.downFundamental), null);
            }
            
            // A speed-in-smoke setting that differs from the profile's is written as its JSON
            // object.
            if (!((SpeedInSmokeSim)o.parentProfile.getProperty(OccProfileSim.PROP_SPEED_IN_SMOKE)).equals(o.smokeSpeed)) {
                final JSONObject jsonProp = (JSONObject)convertProfilePropToJson(
                        OccProfileSim.PROP_SPEED_IN_SMOKE, o.smokeSpeed, shapes, 
                        curves, Collections.emptyMap(), compRestrictionsMap, Collections.emptyMap());
                writeOccProp(kb, json, rnd, null, o, 
                        (String) OccProfileSim.PROP_SPEED_IN_SMOKE.key, () -> jsonProp, null);
            }
            
            // Convert angle to prop format
            double angle = Trig.angle(new Vector3d(1, 0, 0), o.orient);
            // Trig.angle can be negative, and adding 2π maps it into 0 to 2π, so -π/2 becomes 3π/2
            // before the comparison in radians.
            if (angle < 0) angle += 2*Math.PI;            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_INIT_ORIENT, o, (String) OccProfileSim.PROP_INIT_ORIENT.key, 
                    () -> format(o.orient), angle , SI.RADIAN);
                        
            // Component restrictions, attractor restrictions, tags and animation tags are written
            // as indices or arrays when they differ from the profile.
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_RESTRICTED_COMPONENTS, o, 
                    (String) OccProfileSim.PROP_RESTRICTED_COMPONENTS.key,
                    () -> compRestrictionsMap.get(o.compRestrictions),
                    o.compRestrictions, 
                    null);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ELEVATOR_WAIT_TIME, 
                    o, (String) OccProfileSim.PROP_ELEVATOR_WAIT_TIME.key,
                    () -> df(o.elevatorWaitTime.maxWaitTime), 
                    o.elevatorWaitTime.maxWaitTime, 
                    SI.SECOND);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, o,
                    (String) OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.key,
                    () -> ff(o.attractorSuscSeek),
                    (double) o.attractorSuscSeek, Unit.ONE);

            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, o,
                        (String) OccProfileSim.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.key,
                        () -> ff(o.attractorSuscIdle),
                        (double) o.attractorSuscIdle, Unit.ONE);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS, o,
                    (String) OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS.key,
                    () -> attrFilters.get(o.allowedAttractors),
                    o.allowedAttractors, null);
            
            
            // The occupant's tags are read from the knowledge base and written as their names.
            final Set<Tag> tags = kb.getTags(o);            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_TAGS, o, (String) OccProfileSim.PROP_TAGS.key,
                    () -> toJsonTags(tags), tags, Unit.ONE);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ANIMS_IDLE, o, (String) OccProfileSim.PROP_ANIMS_IDLE.key, () -> 
                    toJsonArray(o.animTagsIdling, t -> t), o.animTagsIdling, Unit.ONE);
            
            writeOccProp(kb, json, rnd, OccProfileSim.PROP_ANIMS_MOVING, o, (String) OccProfileSim.PROP_ANIMS_MOVING.key, () -> 
                    toJsonArray(o.animTagsMoving, t -> t), o.animTagsMoving, Unit.ONE);
            
            out.println(json.toJSONString());
        }
        out.println();        
    }
    
    /**
     * Maps each value into a JSON array, in collection order.
     */
    private static <T> Object toJsonArray(Collection<T> vals, Function<T, Object> valToJson) {
        final JSONArray jarr = new JSONArray();
        vals.stream().map(valToJson).forEach((t) -> jarr.add(t));        
        return jarr;
    }
    
    private static Object toJsonTags(Set<Tag> tags) {
        return toJsonArray(tags, (t) -> t.name);
    }
            
    /**
     * Profile colors are floats, so each channel is converted to a byte first and the two byte
     * colors are compared with equals.
     */
    private static boolean sameColor(Occupant o) {
        final Point3f c = o.parentProfile.getProperty(OccProfileSim.PROP_COLOR);
        final Color3b profCol = new Color3b(theUtil.toCCb(c.x), theUtil.toCCb(c.y),
                        theUtil.toCCb(c.z));

        final Color3b occCol = o.visColor;
        return profCol.equals(occCol);
    }
    
    private static void writeOccProp(KB kb, JSONObject json, Random rnd, OccProfileSim.Prop<?> prop, Occupant o, String key, Supplier<Object> getFormattedValue, Object compareValue) {
        writeOccProp(kb, json, rnd, prop, o, key, getFormattedValue, compareValue, null);
    }

    /**
     * Recomputes the profile's comfort distance for this occupant's seed and body radius. The
     * occupant's value is written only when it differs from the profile value narrowed to float.
     */
    private static void writeComfortDist(JSONObject json, Random rnd, Occupant o) {
        final OccProfileSim parentProfile = o.parentProfile;
        UnitDouble parentComfortDist = parentProfile.getComfortDistance(rnd, o.rseed, 
                new UnitDouble(o.bodyShape.getOccRadius(), SI.METER));
        
        if ((float)parentComfortDist.get(SI.METER) == o.comfortDist)
            return;
        
        json.put("comfortDist", ff(o.comfortDist));
    }
    
    /**
     * Puts key and the supplied value into json when the occupant's value differs from its
     * profile's; a null prop means always write. Distributed profile values are drawn with the
     * occupant's seed for that property, spacing values are drawn again with the occupant's rseed,
     * and unit values become plain numbers in the given unit, or without unit. Two nulls count as
     * equal and one null as different; doubles are compared within 1e-6, bodies and predicates
     * with equals, and everything else by its toString text.
     */
    @SuppressWarnings("element-type-mismatch")
    private static <T> void writeOccProp(KB kb, JSONObject json, Random rnd, OccProfileSim.Prop prop, Occupant o, String key, Supplier<Object> getFormatedValue, Object compareValue, Unit unit) {
        final OccProfileSim parentProfile = o.parentProfile;                        
        boolean write = false;
        if (prop == null) {
            write = true; // always write if null
        } else {
            Object profileProp;
            if (prop.isDistributed()) {                
                profileProp = parentProfile.getDistVal(prop, rnd, o.getSeed(prop));
            } else {
                profileProp = parentProfile.getProperty(prop);
            }

            // Write values from a stochastic profile that has changed values
            if (profileProp instanceof OccProfileSim.Spacing)
                profileProp = parentProfile.getSpacingVal(rnd, o.rseed);
            
            if (profileProp instanceof UnitDouble) {
                profileProp = (unit != null) ? ((UnitDouble)profileProp).getValue(unit) : ((UnitDouble)profileProp).getValueNoUnit();                
            }

            if (profileProp == null && compareValue == null) {
                write = false;
            } else if (profileProp == null && compareValue != null || profileProp != null && compareValue == null) {
                write = true;
            } else if (profileProp == null) {
                write = true;
            } else if (profileProp instanceof Double && compareValue instanceof Double) { // Doubles are compared to 1e-6
                // Example: 1.2000001 and 1.2 count as equal, so nothing is written; 1.2 and 1.21
                // do not.
                write = !theUtil.eq((Double)profileProp, (Double)compareValue, 1.0e-6);
            } else if (profileProp instanceof VehicleBody && compareValue instanceof VehicleBody) {
                write = !((VehicleBody)profileProp).equals((VehicleBody)compareValue);
            } else if (profileProp instanceof Predicate && compareValue instanceof Predicate) {
                write = !profileProp.equals(compareValue);
            } else {
                // Everything else is compared by its string form
                if (!profileProp.toString().equals(compareValue.toString())) {
                    write = true;
                }
            }
        }
        if (write)
            json.put(key, getFormatedValue.get());
    }

    /**
     * Null becomes NA and spaces become underscores, so a team called Team A is written as Team_A.
     */
    private static String writeAETeamName(String assistedEvacuationTeamName) {
        if (assistedEvacuationTeamName == null) {
            return "NA";
        }
        return assistedEvacuationTeamName.replace(" ", "_");
    }

    /**
     * Numbers the assisted-evacuation teams named by wait-for-assistance or assist goals in all
     * reachable behaviors, by identity and first appearance.
     */
    private static Map<AssistedEvacTeam, Integer> getAETeams(KB kb) {
        final Map<AssistedEvacTeam, Integer> teams = new LinkedIdentityHashMap<>();
        final Consumer<AssistedEvacTeam> add = team -> teams.putIfAbsent(team, teams.size());
        final Consumer<Collection<IGoal>> addGoals = goals -> {
            for (IGoal goal : goals) {
                if (goal instanceof WaitForAssistanceGoal) {
                    for (AssistedEvacTeam team : ((WaitForAssistanceGoal)goal).teams)
                        add.accept(team);
                } else if (goal instanceof AssistOccupantsGoal) {                    
                    add.accept(((AssistOccupantsGoal)goal).team);
                }
            }
        };
        getReferencedBehaviors(kb, true).forEach(b -> addGoals.accept(b.goals));
        return teams;
    }
    
    /**
     * Each row holds the index, goals= with the IDs in client order, and name=.
     */
    public static void writeAssistedEvacTeams(PrintWriter out, Map<AssistedEvacTeam, Integer> validTeams) {
        if (validTeams.isEmpty())
            return;
        
        out.println("[assisted-evac-teams]");
        for (Entry<AssistedEvacTeam, Integer> entry : validTeams.entrySet()) {
            AssistedEvacTeam aeData = entry.getKey();
            out.printf("%d: goals=%s,name=%s%n", entry.getValue(), writeAEOccIDs(aeData), writeAETeamName(aeData.teamName));
        }
        out.println();
    }
    
    /**
     * Writes occupant targets with id, name, optional orientation, location and priority, and
     * returns their row numbers for behaviors. With no targets, there is no section and an empty
     * map is returned.
     */
    public static Map<OccTarget, Integer> writeOccTargets(PrintWriter out, KB kb) {
        final OccTargets targets = kb.getOccTargets();
        if (targets.getAll().isEmpty())
            return Collections.emptyMap();
            
        final Map<OccTarget, Integer> result = new LinkedIdentityHashMap<>();        
        int ix = 0;
        
        out.println("[occupant-targets]");
        for (OccTarget target : targets.getAll()) {
            result.put(target, ix);
            final JSONObject jobj = new JSONObject();
            jobj.put("id", target.id);
            jobj.put("name", target.name);
            if (target.orient != null)
                jobj.put("orient", toJsonTuple3d(target.orient));
            jobj.put("loc", toJsonTuple3d(target.location.p));
            jobj.put("priority", target.priority);
            out.printf("%d: %s%n", ix, jobj);            
            ix++;
        }
        out.println();
        return result;
    }    
    
    /**
     * One JSON row per occupant source: the flowrate with function indices; profile, behavior and
     * group urns as distribution indices; the bounds; an optional component node; an optional
     * orientation distribution; and the spawn locations.
     */
    private static void writeOccSources(PrintWriter out, KB kb, Map<OccProfileSim, Integer> profiles,
            Map<BehaviorSim, Integer> behaviors,
            Map<IFunction1d, Integer> functions,
            Map<ANode, Integer> nodeMap,
            Map<IDistributedVal<?>, Integer> distributions) {
        
        if (kb.getOccSources().isEmpty())
            return;
        
        out.println("[occupant-sources]");
        int ix = 0;
        for (OccSource occSource : kb.getOccSources()) {
            JSONObject json = new JSONObject();
            
            json.put("name", occSource.getName());
            json.put("seed", occSource.getSeed());
            json.put("occSourceFlowrate", occSource.getFlowrate().toJson(functions::get));   
            // The urns are rebuilt with toIndexUrn and looked up in the distribution map, which
            // holds the equal urn added by buildDistributionIxMap.
            json.put("profiles", distributions.get(
                    toIndexUrn(occSource.getProfileUrn(), profiles::get)));            
            json.put("behaviors", distributions.get(
                    toIndexUrn(occSource.getBehaviorUrn(), behaviors::get)));
                        
            // The bounds are written as the text of the min and max points.
            JSONObject aaboxJson = new JSONObject();
            aaboxJson.put("min", occSource.getBounds().getMin().toString());
            aaboxJson.put("max", occSource.getBounds().getMax().toString());            
            json.put("bounds", aaboxJson);

            json.put("enforceFlowrate", occSource.isEnforceFlowrate());
            if (occSource.getComponent() != null)
                json.put("component", nodeMap.get(occSource.getComponent()));
            json.put("groupTemplates", distributions.get(
                    toIndexUrn(occSource.getGroupUrn(), type -> type.getID())));
            if (occSource.getInitialOrient() != null)
                json.put("initialOrient", distributions.get(occSource.getInitialOrient()));
                        
            json.put("emitAtMaxVel", occSource.getEmitAtMaxVel());
            
            JSONArray jOccLocs = JsonUtil.toJson(occSource.getSpawnLocations(), p -> JsonUtil.toJson(p));
            json.put("locations", jOccLocs);
            
            out.printf("%d: %s %n", ix++, json.toJSONString());
        }        
        
        out.println();        
    }
    
    /**
     * Writes concrete groups and group templates, both built on the fields that addCommonGroupData
     * adds. Each section is skipped when it is empty.
     */
    private static void writeOccGroups(PrintWriter out, KB kb,
            Map<OccProfileSim, Integer> profiles,
            Map<BehaviorSim, Integer> behaviors,
            Map<IDistributedVal<?>, Integer> distributions
            ) {
        
        final BiConsumer<JSONObject, IOccGroup> addCommonGroupData = (json, g) -> {
            json.put("maxDistance", g.getMaxDistance());
            json.put("slowdownTime", g.getSlowdownTime());
            json.put("requiresLeader", g.requiresLeader());
            json.put("color", convertColorToJSON(g.getColor()));
            json.put("respectSocialDist", g.respectSocialDist());
        };
        
        // Concrete groups list their member occupant IDs, and the leader's ID when one is set.
        final BiConsumer<JSONObject, OccGroup> addOccGroupData = (json, g) -> {
            json.put("name", g.groupName);
            
            if (g.templateColor != null)
                json.put("templateColor", convertColorToJSON(g.templateColor));
            if (g.getInitOccs() != null) {
                JSONArray jsonArray = new JSONArray();
                for (Occupant occ : g.getInitOccs())
                    jsonArray.add(occ.id);
                json.put("members", jsonArray);
            }
            if (g.getInitLeader() != null)
                json.put("leader", g.getInitLeader().id);
        };
        
        // Templates write member-count distribution indices, the minimum only when smaller groups
        // are allowed, and heightMultiplier only without exact distance calculation.
        final BiConsumer<JSONObject, OccGroupType> addGroupTypeData = (json, g) -> {
            json.put("name", g.groupTypeName);
            if (g.allowSmallerGroups)
                json.put("minNumberOfMembers", distributions.get(g.minNumberOfMembers));
            json.put("prefNumberOfMembers", distributions.get(g.prefNumberOfMembers));
            json.put("allowSmallerGroups", g.allowSmallerGroups);
            final boolean exactDistCalc = g.useExactDistCalc;
            json.put("exactDistanceCalculation", exactDistCalc);
            if (!exactDistCalc)
                json.put("heightMultiplier", g.heightMultiplier);
            boolean specifyProfiles = g.profileMap != null;
            json.put("specifyProfiles", specifyProfiles);
            OccProfileSim leaderProfile = g.leaderProfile;
            if (leaderProfile != null) {
                assert profiles.containsKey(leaderProfile);
                json.put("leaderProfile", profiles.get(leaderProfile));
            }
            json.put("restrictRoom", g.restrictRoom);
            json.put("ungrouped", g.isNoGroupType);
            if (specifyProfiles) {
                JSONArray jsonArray = new JSONArray();

                // A per-profile entry is skipped when the profile has no index or its preferred
                // member count is a constant zero.
                for (OccProfileSim prof : g.profileMap.keySet()) {
                    if (!profiles.containsKey(prof))
                        continue;
                    
                    int profID = profiles.get(prof);
                    final ICurve prefNumOfMembers = g.profileMap.get(prof).prefNumberOfMembers;
                    
                    if (prefNumOfMembers instanceof ConstantCurve && prefNumOfMembers.getAvg().get(Unit.ONE) == 0.0)
                        continue;
                    
                    int prefCurveID = distributions.get(prefNumOfMembers);
                    boolean allowSmaller = g.profileMap.get(prof).allowSmallerGroups;

                    Integer minCurveID = allowSmaller ? distributions.get(g.profileMap.get(prof).minNumberOfMembers) : null;
                    JSONObject obj = new JSONObject();
                    obj.put("profile", profID);
                    obj.put("prefNumberOfMembers", prefCurveID);
                    obj.put("allowSmallerGroups", allowSmaller);
                    if (minCurveID != null)
                        obj.put("minNumberOfMembers", minCurveID);
                    jsonArray.add(obj);
                }
                json.put("profiles", jsonArray);
            }
        };
        
        if (!kb.getOccupantGroups().isEmpty()) {
            out.println("[groups]");
            Integer ix = 0;
            for (OccGroup occGroup : kb.getOccupantGroups()) {
                JSONObject json = new JSONObject();
                addCommonGroupData.accept(json, occGroup);
                addOccGroupData.accept(json, occGroup);
                out.printf("%d: %s %n", ix, json.toJSONString());
                ix++;
            }        
            out.println();
        }
        
        if (!kb.getOccupantGroupTypes().isEmpty()) {
            out.println("[group-templates]");
            Integer ix = 0;
            for (OccGroupType occGroupType : kb.getOccupantGroupTypes()) {
                JSONObject json = new JSONObject();
                addCommonGroupData.accept(json, occGroupType);
                addGroupTypeData.accept(json, occGroupType);
                out.printf("%d: %s %n", ix, json.toJSONString());
                ix++;
            }        
            out.println();
        }                
    }
    
    /**
     * Each counter row is its index followed by its value as text.
     */
    private static void writeCounters(PrintWriter out, Map<Counter, Integer> counters) {
        if (counters.isEmpty())
            return;
        
        out.println("[counters]");
        
        for (Entry<Counter, Integer> entry : counters.entrySet())
            out.printf("%d: %s%n", entry.getValue(), entry.getKey().value.toString());
        
        out.println();
    }
    
    /**
     * clientOrder maps an ID to its position, so the IDs are placed by position and joined with |.
     * Example: {12→1, 7→0} gives 7|12, and an empty order gives NA.
     */
    private static String writeAEOccIDs(AssistedEvacTeam aeData) {
        final StringBuilder sb = new StringBuilder();

        if (aeData.clientOrder.isEmpty()) {
            sb.append("NA");
            return sb.toString();
        }
        
        final int[] ids = new int[aeData.clientOrder.size()];
        for (Entry<Integer, Integer> entry : aeData.clientOrder.entrySet()) {
            ids[entry.getValue()] = entry.getKey();
        }
        
        for (int i=0; i<ids.length; i++) {
            sb.append(ids[i]);
            if (i != ids.length-1) sb.append("|");
        }
        
        return sb.toString();
    }
    
    /**
     * Numbers component restrictions from behavior futures, occupants and source profiles, by
     * identity, so one object keeps one row.
     */
    private static Map<CompRestrictions, Integer> getCompRestrictions(KB kb) {   
        final Map<CompRestrictions, Integer> map = new LinkedIdentityHashMap<>();
        final Consumer<CompRestrictions> add = comp -> map.putIfAbsent(comp, map.size());
        
        final Set<BehaviorSim> behaviors = getReferencedBehaviors(kb, false);
        
        final Set<BehaviorSim> visited = new IdentityHashSet<>();        
        for (BehaviorSim b : behaviors) {
            b.getFutureProfileValues(visited, OccProfileSim.PROP_RESTRICTED_COMPONENTS, add);
        }
        
        for (Occupant occ : kb.getOccs())
            add.accept(occ.compRestrictions);
        
        for (OccSource source : kb.getOccSources()) {
            source.getProfiles(false).forEach(
                prof -> add.accept(prof.getProperty(OccProfileSim.PROP_RESTRICTED_COMPONENTS)));            
        }
        
        return map;
    }
    
    /**
     * Collects the behaviors used by occupants, sources and root attractors, in that order. When
     * flattened, each newly added behavior also passes the set to getReferencedBehaviors, and the
     * result of add stops repeat visits.
     */
    private static Set<BehaviorSim> getReferencedBehaviors(KB kb, boolean flattened) {        
        final Set<BehaviorSim> behaviors = new LinkedIdentityHashSet<>();        
        final Consumer<BehaviorSim> add;
        if (flattened) {
            add = (BehaviorSim behavior) -> {
                if (behaviors.add(behavior))
                    behavior.getReferencedBehaviors(behaviors);
            };
        } else {
            add = behaviors::add;
        }
                
        // Collect behaviors from Occs, Occ sources, and Attractors
        for (Occupant occ : kb.getOccs())
            add.accept(occ.behavior);
        for (OccSource source : kb.getOccSources())
            source.getBehaviors().forEach(add);
        for (AttractorSim attr : kb.getRootAttractors())
            add.accept(attr.behavior);
        
        return behaviors;
    }
    
    /**
     * Each restriction row lists node indices, accept or reject, and whether elevators come from
     * the behavior.
     */
    private static void writeCompRestrictions(PrintWriter out, Map<CompRestrictions, Integer> map, Map<ANode, Integer> nodeMap) {
        if (!map.isEmpty()) {
            out.println("[component-restrictions]");
            JSONArray nodeIDs;
            for (CompRestrictions compRestrictions : map.keySet()) {
                JSONObject json = new JSONObject();
                nodeIDs = new JSONArray();
                for (ANode node : compRestrictions.nodes)
                    nodeIDs.add(nodeMap.get(node));
                json.put("components", nodeIDs);
                json.put("action", compRestrictions.reject ? "reject" : "accept");
                json.put("elevators-from-behavior", compRestrictions.elevatorsFromBehavior);
                out.printf("%d: %s %n", map.get(compRestrictions), json.toJSONString());
            }
            out.println();
        }
    } 
            
    /**
     * Terrain is written as open, stair or ramp, tested in that order.
     */
    private static String getTypeStr(Tri.Terrain terrain) {
        if (terrain.isOpen())
            return "open";
        else if (terrain.isStair())
            return "stair";
        else if (terrain.isRamp())
            return "ramp";
        else
            assert false;
        return null;
    }
    
    /**
     * Builds an urn with the same weights whose values are indices. An urn {profile A: 0.7,
     * profile B: 0.3}, with A at index 0 and B at index 2, becomes {0: 0.7, 2: 0.3}.
     */
    public static <T> IUrn<Integer> toIndexUrn(IUrn<T> urn, Function<T, Integer> getIndex) {
        final Map<T, Double> weights = urn.getWeights();
        final Map<Integer, Double> urnMap = new LinkedIdentityHashMap<>();
        weights.forEach((k, v) -> urnMap.put(getIndex.apply(k), v));        
        return UrnUtil.newUrn(urnMap);
    }
        
    /**
     * Writes an urn as its entries plus a value type (int, bool, string, ud, enum or set), with a
     * subtype for enums (their class name) and sets (tag or string). If no entry yields a type,
     * the type is string. Example: {0: 0.5, 3: 0.5} gives
     * {"urn":[{"val":0,"weight":0.5},{"val":3,"weight":0.5}],"type":"int"}.
     */
    public static <T> JSONObject urnToJson(IUrn<T> urn) {
        final Map<T, Double> weights = urn.getWeights();
        String urnType = "";
        String urnSubType = null;

        final JSONArray jsonArray = new JSONArray();
        for (Map.Entry<T, Double> entry : weights.entrySet()) {
            final Object val = entry.getKey();
            final String type;
            final String subType;
            final Object jval;
            
            if (val == null) {
                type = null;
                subType = null;
                jval = null;
            } else if (val instanceof Integer) {
                type = "int";
                subType = null;
                jval = (Integer)val;
            } else if (val instanceof Boolean) {
                type = "bool";
                subType = null;
                jval = (Boolean)val;
            } else if (val instanceof String) {
                type = "string";
                subType = null;
                jval = (String)val;
            } else if (val instanceof UnitDouble) {
                type = "ud";
                subType = null;
                jval = val;
            } else if (val instanceof Enum) {
                type = "enum";
                subType = val.getClass().getName();
                jval = ((Enum)val).name();
            } else if (val instanceof Set) {
                type = "set";
                final Set<?> set = (Set<?>)val;
                if (set.isEmpty()) {
                    subType = null;
                    jval = new JSONArray();
                } else {
                    // A set's subtype is decided by its first element, and an empty set is written
                    // as an empty array.
                    final Object first = set.iterator().next();
                    
                    if (first instanceof Tag) {
                        subType = "tag";
                        jval = toArrayJson(set, t -> ((Tag)t).name);
                        
                    } else if (first instanceof String) {
                        subType = "string";
                        jval = toArrayJson(set, t -> (String)t);
                        
                    } else {
                        assert false : String.format("Unhandled Set type in urnToJson: %s", 
                                set.iterator().next().getClass().getSimpleName());
                        subType = "string";
                        jval = toArrayJson(set, t -> t.toString());
                    }                    
                }
            } else {
                assert false : String.format("Unhandled Urn type in urnToJson: %s", 
                        val != null ? val.getClass().getSimpleName() : "null");
                type = null;
                subType = null;
                jval = (val == null) ? null : val.toString(); 
            }

            final JSONObject jentry = new JSONObject();
            jentry.put("val", jval);
            jentry.put("weight", entry.getValue());
            jsonArray.add(jentry);
            
            // The type and subtype kept are those of the last entry that had one; the assertions
            // check that all entries agree.
            if (type != null) {
                assert urnType.isEmpty() || Objects.equals(urnType, type) : 
                        String.format("Urn value types are inconsistent. Previous was %s; current is %s.", urnType, type); 
                urnType = type;
            }
            
            if (subType != null) {
                assert urnSubType == null || Objects.equals(urnSubType, subType) : 
                        String.format("Urn Set types are inconsistent. Previous was %s; current is %s.", urnSubType, subType); 
                urnSubType = subType;
            }
        }
        
        if (urnType.isEmpty())
            urnType = "string";
        
        final JSONObject json = new JSONObject();        
        json.put("urn", jsonArray);
        json.put("type", urnType);
        if (urnSubType != null)
            json.put("subType", urnSubType);
        return json;
    }
    
    private static <T> JSONArray toArrayJson(Collection<T> items, Function<T, Object> toJson) {
        final JSONArray jarr = new JSONArray();
        items.stream().map(toJson).forEach(v -> jarr.add(v));
        return jarr;
    }
    
    //</editor-fold>
}
