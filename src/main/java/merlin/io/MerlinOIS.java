/*
 * Reads a serialized model stream and brings older file formats up to the current data layout. The
 * constructor reads the header (a version number and, from VER_0011 on, a library format number
 * and a revision string) and builds a class dictionary for that version. During readObject,
 * resolveClass maps stored class names to replacement classes and resolveObject swaps legacy
 * objects for current ones, recording some of them in per-stream maps. readModel then reads the
 * model, runs a version-gated chain of upgrade steps over it, collects warnings for the user and
 * sets the model's modified flag when a step changed data. Static helpers let classes being
 * deserialized ask the stream for its version.
 */
package merlin.io;

import common.data.SpeedInSmoke;

import inferno.data2.ai.AssistOccupantsOrder;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.JsonGroup;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.RestorableProperties;
import merlin.data.SimParams;
import merlin.data.ViewProps;
import merlin.data.animation.AnimationDB;
import merlin.data.camera.CameraList;
import merlin.data.camera.CameraTour;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccArea;
import merlin.data.egress.agents.OccAreaMgr;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorRootComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.image.ImageGroup;
import merlin.data.image.RasterImage;
import merlin.data.material.Material;
import merlin.data.material.MaterialDB;
import merlin.data.scripting.ScriptGroup;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsComp;
import merlin.data.value.PiecewiseFunction1d;
import merlin.legacy.v0009.AEgressComp;
import merlin.legacy.v0009.OccLocation;
import merlin.legacy.v0011.thunderheadeng.util.theHashSet;
import merlin.legacy.v0011.thunderheadeng.util.theLinkedHashSet;
import merlin.legacy.v0013.data.geom.AGeom;
import merlin.legacy.v0013.data.geom.AOutlinedShape;
import merlin.legacy.v0013.data.geom.Circle;
import merlin.legacy.v0013.data.geom.CircularArc;
import merlin.legacy.v0013.data.geom.ConvexPoly;
import merlin.legacy.v0013.data.geom.Ellipse;
import merlin.legacy.v0013.data.geom.EllipticalArc;
import merlin.legacy.v0013.data.geom.FaceProp;
import merlin.legacy.v0013.data.geom.FilledShape;
import merlin.legacy.v0013.data.geom.GeneralShape;
import merlin.legacy.v0013.data.geom.Geom3D;
import merlin.legacy.v0013.data.geom.GeomMeta;
import merlin.legacy.v0013.data.geom.LineSeg2d;
import merlin.legacy.v0013.data.geom.Mesh;
import merlin.legacy.v0013.data.geom.PlanarGeom;
import merlin.legacy.v0013.data.geom.Point;
import merlin.legacy.v0013.data.geom.PolyLine2d;
import merlin.legacy.v0013.data.geom.PolyLine3d;
import merlin.legacy.v0013.data.image.BGImage;
import merlin.legacy.v0015.data.BabyNameGen;
import merlin.legacy.v0029.data.egress.geom.EgressScript;
import merlin.legacy.v0029.data.egress.geom.EgressState;
import merlin.legacy.v0029.data.egress.geom.SpeedModifier;
import merlin.legacy.v0030.data.image.Texture;
import merlin.legacy.v0109.data.material.PlanarCoordMapper;
import merlin.legacy.v0117.inferno.data2.ai.AssistedEvacuationData;
import merlin.legacy.v0121.data.egress.geom.EgressCorridor;
import merlin.legacy.v0147.data.egress.agents.OccLocObj;
import merlin.legacy.v0147.data.egress.agents.OccLocObjComp;
import merlin.legacy.v0147.data.egress.scripting.AbandonOccLocs;
import merlin.legacy.v0147.data.egress.scripting.GotoOccLoc;
import merlin.legacy.v0151.data.egress.geom.EgressBlockage;
import merlin.legacy.v0156.data.egress.scripting.WaitUntil;
import merlin.legacy.v0156.data.egress.scripting.WaitUntilEnd;
import merlin.legacy.v0159.inferno.elevator.IElevator;
import merlin.legacy.v0160.data.egress.elevators.ITimingModel;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.TeciIO;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AParametric2D;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.SerPathIterator;
import thunderheadeng.geometry.SerShape;
import thunderheadeng.geometry.Spline2D;
import thunderheadeng.geometry.Spline3D;
import thunderheadeng.geometry.TrimmedCurve3D;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.io.LegacyDictionary;
import thunderheadeng.legacy.v10.scene3d.geom.DefMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.Filters;
import thunderheadeng.util.HashPool;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Holds per-stream state that is filled while objects are deserialized and consumed by readModel's
 * upgrade steps afterwards. The header must be read in the constructor before any object, and the
 * upgrade steps only run after readModel's own readObject call has returned the whole model.
 */
public class MerlinOIS extends ObjectInputStream
{
    private static final Logger LOGGER = Logger.getLogger(MerlinOIS.class.getName());

    /**
     * File format number, read as the first int of the stream. Every version gate in readModel and
     * in the static helpers compares against it, and it is fixed for the life of the stream.
     */
    private final int d_version;
    /**
     * Revision text read after the second header int. It stays empty for files before VER_0011,
     * which have no such field, and when reading it fails with ClassNotFoundException.
     */
    private String d_revision;
    /**
     * Resolver for the geometry library's own serialized classes. resolveClass asks it after the
     * legacy dictionary, and resolveObject hands it every object that no earlier branch returned.
     */
    private final TeciIO d_teciio;
    /**
     * Maps stored class names to replacement classes for this file's version; built once in the
     * constructor by initLegDictionary and queried first for every class descriptor.
     */
    private final LegacyDictionary d_classLookup;
    /**
     * One pool shared by every legacy geometry conversion in resolveObject, so all geometry read
     * from this stream is converted against the same pool of primitive properties.
     */
    private final HashPool<IPrimProps> d_propsPool;
    /**
     * Warnings paired with the action taken; readModel's steps add to it through addWarning or
     * directly, and callers read it with getWarnings once loading is done.
     */
    private final WarningReport<Warning> d_warnings;
    /**
     * Caller-supplied runner for long checks. warnPre112OverlappingRooms passes it a progress
     * object and the work to run, and reads the results right after it returns.
     */
    private final BiConsumer<TaskProgress, Runnable> d_runValidationTask;

    /**
     * Exit doors per agent for files before VER_0017. It is created in readModel before the model
     * is read, filled by correctPre0009LegacyRefs or createPre17Behaviors and read by
     * createPre17Behaviors; for newer files it stays null and is never used.
     */
    private Map<EgressAgent, Set<EgressDoor>> d_pre17AgentExitMap;
    /**
     * Maps each legacy door read from a pre-VER_0009 file to the current door resolveObject built
     * from it. The map is keyed by identity, so each legacy object finds exactly its own converted
     * door in correctPre0009LegacyRefs.
     */
    private Map<merlin.legacy.v0009.EgressDoor, EgressDoor> d_pre0009ConvertedDoors = new IdentityHashMap<>();
    /**
     * Current rooms from pre-VER_0152 files that had blockages, each paired with the legacy room
     * object that still holds those blockages. addPre152Room fills it during deserialization;
     * readPre152BlockageTopology and addPre0152Blockages read it later.
     */
    private Map<EgressRoom, merlin.legacy.v0151.data.egress.geom.EgressRoom> d_pre152Rooms =
            new IdentityHashMap<>(); // collect these guys and add blockages in one block
    /**
     * Rooms whose geometry must be cleaned once all upgrade steps are done. Filled for every room
     * of pre-VER_0033 files and by addPre152Room, then processed by cleanupRooms; identity-based
     * with insertion order, so each room object is cleaned once, in the order it was queued.
     */
    private Set<EgressRoom> d_roomsNeedingCleanup = new LinkedIdentityHashSet();
    /**
     * Caller's request to regenerate results ids; classes reading from this stream see it through
     * getResetResultsId.
     */
    private final boolean d_resetResultsIds;

    /**
     * Seeded with zero in the constructor, so the sequence of seeds from nextPre155OccSourceSeed
     * is the same each time the same file is read, as long as objects request seeds in the same
     * order.
     */
    private final Random d_pre155OccSourceSeedGen;

    /**
     * Default prompt answers: take the new pre-VER_0104 profile defaults and do not convert
     * deprecated spacing to social distancing.
     */
    public static final DecisionMaker DM_DEFAULT = new DecisionMaker();

    /**
     * The header reads below must happen before any readObject call, since the object data starts
     * right after them. resetResultsIds and runValidationTask are only stored here; they are used
     * during and after readModel.
     */
    public MerlinOIS(InputStream in, boolean resetResultsIds,
                     BiConsumer<TaskProgress, Runnable> runValidationTask) throws IOException
    {
        // ObjectInputStream's constructor reads and checks the serialization stream header, so in
        // must begin with one; an invalid header makes the constructor throw.
        super(in);
        d_resetResultsIds = resetResultsIds;
        // The version is a raw int written ahead of any object, and its value decides how much
        // more header follows.
        int version = readInt();
        d_version = version;
        d_propsPool = new HashPool<>();
        d_pre155OccSourceSeedGen = new Random(0L);
        d_warnings = new WarningReport<>(Warning.class,
                Warning.getWarningInfoTypes(), Warning.getWarningInfoDescriptions(), 0);

        // Files before VER_0011 end their header after the version, so the library resolver is
        // built with format 1 and no revision string is read.
        if (d_version < MerlinIO.Version.VER_0011.num) // use version 1 for backwards compat
        {
            d_teciio = new TeciIO(1);
            d_revision = "";
        }
        else
        {
            // Newer files store the library's format number next, then the revision as a
            // serialized String object.
            int teciver = readInt();
            d_teciio = new TeciIO(teciver);
            try
            {
                d_revision = (String)readObject();
            }
            catch (ClassNotFoundException e)
            {
                // With assertions disabled, a failure to read the revision leaves it as an empty
                // string and loading continues.
                assert false;
                d_revision = "";
            }
        }

        // Turns on object replacement, so resolveObject below is called for every object read
        // afterwards; without this call the override would never run.
        enableResolveObject(true);
        // The dictionary receives this file's version; it is built after the header is read and
        // used by resolveClass for every class descriptor that follows.
        d_classLookup = initLegDictionary(version);
        d_runValidationTask = runValidationTask;
    }

    /**
     * Streams that are not MerlinOIS report Integer.MAX_VALUE, so for them isPrior is always false
     * and isSameOrLater always true, and version-gated legacy branches in deserialization code are
     * skipped.
     */
    public static int getVersion(ObjectInputStream is)
    {
        return is instanceof MerlinOIS ? ((MerlinOIS)is).getVersion() : Integer.MAX_VALUE;
    }

    /**
     * Strict comparison: a file whose version equals version.num is not prior. A plain
     * ObjectInputStream is never prior to any version.
     */
    public static boolean isPrior(ObjectInputStream is, MerlinIO.Version version)
    {
        return getVersion(is) < version.num;
    }

    /**
     * True only for an exact match of the two numbers; a non-MerlinOIS stream matches only a
     * version whose number is Integer.MAX_VALUE.
     */
    public static boolean isVersion(ObjectInputStream is, MerlinIO.Version version)
    {
        return getVersion(is) == version.num;
    }

    /**
     * Never true for a non-MerlinOIS stream, since no int exceeds Integer.MAX_VALUE.
     */
    public static boolean isLater(ObjectInputStream is, MerlinIO.Version version)
    {
        return getVersion(is) > version.num;
    }

    /**
     * True for every non-MerlinOIS stream, because Integer.MAX_VALUE is at least any version
     * number.
     */
    public static boolean isSameOrLater(ObjectInputStream is, MerlinIO.Version version)
    {
        return getVersion(is) >= version.num;
    }

    /**
     * Half-open range: version1Inc is included and version2NInc excluded, so a file exactly at
     * version2NInc is outside. For a non-MerlinOIS stream the version is Integer.MAX_VALUE, which
     * can never be below an int, so the result is always false.
     */
    public static boolean isBetween(ObjectInputStream is, MerlinIO.Version version1Inc,
                                    MerlinIO.Version version2NInc)
    {
        int version = getVersion(is);
        return version1Inc.num <= version && version < version2NInc.num;
    }

    /**
     * Each call advances this stream's generator, so the seed an object receives depends on how
     * many seeds were requested before it during the same read. Non-MerlinOIS streams always get
     * 0.
     */
    public static long nextPre155OccSourceSeed(ObjectInputStream is)
    {
        if (is instanceof MerlinOIS)
            return ((MerlinOIS)is).d_pre155OccSourceSeedGen.nextLong();
        else
            return 0L;
    }

    public boolean getResetResultsIds()
    {
        return d_resetResultsIds;
    }

    /**
     * Ids are reset for files before VER_0153, for streams that are not MerlinOIS, or when the
     * caller asked for it. The instanceof test comes before the cast, so a plain stream returns
     * true without being cast.
     */
    public static boolean getResetResultsId(ObjectInputStream is)
    {
        return isPrior(is, MerlinIO.Version.VER_0153) ||
                !(is instanceof MerlinOIS) ||
                ((MerlinOIS)is).getResetResultsIds();
    }

    public WarningReport<Warning> getWarnings()
    {
        return d_warnings;
    }

    /**
     * Returns whether the revision of the file being opened is allowed. Merlin may close or otherwise reject
     * files that should not be opened.
     * @return
     */
    public boolean canOpenVersion()
    {
        // Returns true unconditionally here, so the rejection at the start of readModel only
        // triggers in a subclass that overrides this.
        return true;
    }

    /**
     * Returns whether the `version' of the file is later than the `version' of Merlin.
     * @return
     */
    public boolean isNewer()
    {
        // curr() is the newest version this code knows; a file with a higher number was written by
        // newer code.
        return d_version > MerlinIO.Version.curr().num;
    }

    public int getVersion()
    {
        return d_version;
    }

    public String getRevision()
    {
        return d_revision;
    }

    /**
     * Returns whether topology-based properties need to be initialized after loading.
     * @return
     */
    public boolean isTopologyResetNeeded()
    {
        return d_version < MerlinIO.Version.VER_0009.num;
    }

    /**
     * Reads the model from the object stream and upgrades legacy data. The model's modified flag is set if any
     * fixes were applied during this process (which will require rewriting the model to disk).
     * @param decisionMaker
     * @return
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public MerlinData readModel(DecisionMaker decisionMaker) throws IOException, ClassNotFoundException 
    {
        // Reads the model object, then applies every upgrade step whose version gate is below the
        // file version, in a fixed order. Steps return whether they changed data, and those
        // results are or-ed into the modified flag; a few steps run for every version.
        LOGGER.log(Level.FINE, "Loading model (v " + d_version + ") " + d_revision + "...");

        // Checked before any object is read, so a rejected stream is left positioned just after
        // the header.
        if (!canOpenVersion())
            throw new IOException(String.format(Intl.intl("[%s] Unsupported model version."),
                    getClass().getName()));

        // Created before the model is read, then filled and read by correctPre0009LegacyRefs and
        // createPre17Behaviors further down; newer files leave it null and never reach either
        // step.
        if (d_version < MerlinIO.Version.VER_0017.num)
            d_pre17AgentExitMap = new IdentityHashMap<>();
        // Every object read here passes through resolveClass and resolveObject, and the per-stream
        // maps filled during this call are consumed by the steps below.
        MerlinData md = (MerlinData)readObject();

        // Starts false; each later step's result is or-ed into it, so one changing step is enough
        // to mark the model.
        boolean modified = false; // if any major fixing occurs, modified will be true
        // Runs before the upgrade steps; fixOccProfileRefs later reads the base name and width
        // from md.profNameGen.
        md.initNameGenerators();

        // Files before VER_0027 have no materials and get an empty database. Files from VER_0027
        // up to VER_0101 store materials after the model in an older layout, which is read next
        // from this stream and marks the model modified.
        if (d_version < MerlinIO.Version.VER_0027.num)
            md.materials = new MaterialDB(null);
        else if (d_version < MerlinIO.Version.VER_0101.num)
        {
            md.materials = merlin.legacy.v0100.data.material.MaterialDB.readObject(this);
            modified = true;
        }

        // The blocks from here on give fields that older files lack a fresh empty value, so later
        // steps and callers can assume each of these groups is set.
        if (d_version < MerlinIO.Version.VER_0106.num)
            md.json = new JsonGroup("");
        if (d_version < MerlinIO.Version.VER_0113.num)
            md.regions = new MeasurementRegions(Intl.intl("Measurement Regions"));
        if (d_version < MerlinIO.Version.VER_0141.num)
            md.queues = new QueueObjectComp();
        if (d_version < MerlinIO.Version.VER_0146.num)
            md.attractors = new AttractorComp();
        // Files at exactly VER_0147 kept the target objects in occLocations. They move to
        // occTargets, the old field is cleared, and the group takes the name a new OccTargetComp
        // would have.
        if (d_version < MerlinIO.Version.VER_0147.num)
            md.occTargets = new OccTargetComp();
        else if (d_version == MerlinIO.Version.VER_0147.num)
        {
            md.occTargets = md.occLocations;
            md.occLocations = null;
            md.occTargets.setName(new OccTargetComp().getName());
        }
        // viewProps and actionProps are final fields, so a missing value is written through
        // theUtil.assignFinalField. They are checked for null rather than by version, and any
        // failure is rethrown as an IOException that aborts the load.
        if (md.viewProps == null)
            try { theUtil.assignFinalField(md, MerlinData.class, "viewProps", new ViewProps()); }
            catch(Exception e)
            {
                throw new IOException(e.getLocalizedMessage());
            }
        if (md.actionProps == null)
            try { theUtil.assignFinalField(md, MerlinData.class, "actionProps", new RestorableProperties()); }
            catch(Exception e)
            {
                throw new IOException(e.getLocalizedMessage());
            }
        if (d_version < MerlinIO.Version.VER_0132.num)
            md.customScripts = new ScriptGroup("");
        if (d_version < MerlinIO.Version.VER_0152.num)
            md.blockages = new EgressBlockageComp();
        // The attractor root wraps both the attractors and the new template group, so it is built
        // after md.attractors has been set for pre-VER_0146 files above.
        if (d_version < MerlinIO.Version.VER_0162.num)
        {
            md.attractorTemplates = new AttractorTemplateComp();
            md.attractorsRoot = new AttractorRootComp(md.attractors, md.attractorTemplates);
        }
        if (d_version < MerlinIO.Version.VER_0166.num)
            md.animations = new AnimationDB(null);
        if (d_version < MerlinIO.Version.VER_0167.num)
            md.tags = new TagsComp();

        // Repair steps start here, and their order matters: correctPre0009LegacyRefs fills the
        // exit map that createPre17Behaviors reads, and createPre17Behaviors reads the legacy
        // initial delay that convertPre26Profiles later removes.
        if (d_version < MerlinIO.Version.VER_0007.num)
            modified |= checkPre7DoorsAndStairs(md);
        // Redirects exit references only; it does not change the modified flag.
        if (d_version < MerlinIO.Version.VER_0009.num)
            correctPre0009LegacyRefs(md);
        // floorSortOptions is also final, so files before VER_0014 get a default through the same
        // reflective write.
        if (d_version < MerlinIO.Version.VER_0014.num)
            try { theUtil.assignFinalField(md, MerlinData.class, "floorSortOptions", new FloorSort()); }
            catch(Exception e)
            {
                throw new IOException(e.getLocalizedMessage());
            }
        if (d_version < MerlinIO.Version.VER_0016.num)
            modified |= reorganizePre16Data(md);
        // A new empty BehaviorRoot is assigned first; createPre17Behaviors then fills it with one
        // behavior per distinct exit set and initial delay.
        if (d_version < MerlinIO.Version.VER_0017.num)
        {
            md.behaviors = new BehaviorRoot();
            createPre17Behaviors(md);
        }
        if (d_version < MerlinIO.Version.VER_0020.num)
            md.elevators = new ElevatorRoot();
        // Files before VER_0023 get a nominal load per elevator, computed from the discharge
        // room's area and the model-wide size factor and stored in occupant units. md.elevators
        // was set above for files before VER_0020, so it is never null here.
        if (d_version < MerlinIO.Version.VER_0023.num)
        {
            double globalSizeFactor = md.simParams.elevatorSizeFactor;
            for (Elevator elev : md.elevators.getDeepMembers(Elevator.class))
            {
                UnitDouble area = elev.getDischargeRoom().getArea();
                double nomLoad = Elevator.getNominalLoad(area, globalSizeFactor);
                elev.setNominalLoad(new UnitDouble(nomLoad, SIUS.unit(UnitSystem.OCCS)));
            }
        }
        if (d_version < MerlinIO.Version.VER_0025.num)
            convertPre25Transparency(md);
        if (d_version < MerlinIO.Version.VER_0026.num)
            convertPre26Profiles(md);
        if (d_version < MerlinIO.Version.VER_0029.num)
            modified |= convertPre29SimParams(md);
        if (d_version < MerlinIO.Version.VER_0032.num)
            correctPre32Materials(md);
        // Every room of a pre-VER_0033 file is queued; the cleanup itself runs in cleanupRooms
        // after all versioned steps.
        if (d_version < MerlinIO.Version.VER_0033.num)
            d_roomsNeedingCleanup.addAll(md.floors.getDeepMembers(EgressRoom.class));
        if (d_version < MerlinIO.Version.VER_0100.num)
            md.cameras = new CameraList(Intl.intl("Views"));
        if (d_version < MerlinIO.Version.VER_0102.num)
            modified |= fixPre102FacePlanes(md);
        if (d_version < MerlinIO.Version.VER_0103.num)
            modified |= fixPre103FaceOrients(md);
        // Uses the caller's DecisionMaker, which may prompt the user; with DM_DEFAULT the new
        // defaults are taken without asking.
        if (d_version < MerlinIO.Version.VER_0104.num)
            modified |= decidePre104Defaults(md, decisionMaker);
        if (d_version < MerlinIO.Version.VER_0110.num)
            modified |= generatePre110Elements(md);
        if (d_version < MerlinIO.Version.VER_0111.num)
            modified |= reorganizePre111UV(md);
        if (d_version < MerlinIO.Version.VER_0114.num)
            modified |= generatePre114Elements(md);
        // fixOccProfileRefs runs under the same gate, after the occupant source group has been
        // created.
        if (d_version < MerlinIO.Version.VER_0116.num)
        {
            modified |= generatePre116Elements(md);
            modified |= fixOccProfileRefs(md);
        }
        if (d_version < MerlinIO.Version.VER_0123.num)
            modified |= generatePre123Elements(md);

        // Runs for every file version, not only old ones. It only adds warnings and returns false,
        // so it never marks the model modified.
        modified |= warnPre112OverlappingRooms(md);

        if (d_version < MerlinIO.Version.VER_0119.num)
            modified |= convertPre119AssistedEvac(md);
        if (d_version < MerlinIO.Version.VER_0126.num)
            modified |= fixPre126SelectionModel(md);
        if (d_version < MerlinIO.Version.VER_0127.num)
            modified |= fixPre127ElevatorDoors(md);
        if (d_version < MerlinIO.Version.VER_0128.num)
            modified |= fixPre128OccSources(md);
        if (d_version < MerlinIO.Version.VER_0129.num)
            modified |= fixPre129Selection(md);
        if (d_version < MerlinIO.Version.VER_0130.num)
            modified |= fixDoorsNullBoundary(md);
        if (d_version < MerlinIO.Version.VER_0131.num)
        {
            modified |= fixOccProfileMinSqueezeFactor(md);
            fixOccProfileReduceGeomDiam(md); // require no promptable input
        }
        if (d_version < MerlinIO.Version.VER_0134.num)
            modified |= generateBehaviorColors(md); // require no promptable input
        // May prompt through the DecisionMaker; a CancellationException thrown there is not caught
        // and ends readModel.
        if (d_version < MerlinIO.Version.VER_0139.num)
            modified |= promptPre139SocialDistancing(md, decisionMaker);
        if (d_version < MerlinIO.Version.VER_0145.num)
            modified |= fixPre145ElevatorInitRoom(md);
        if (d_version < MerlinIO.Version.VER_0146.num)
            modified |= addPre146MissingTerminalActions(md);
        if (d_version < MerlinIO.Version.VER_0150.num)
            modified |= handlePre0150VelInSmoke(md);
        if (d_version < MerlinIO.Version.VER_0152.num)
            // need to run after all versions that read blockages into pre0152 rooms
            modified |= addPre0152Blockages(md);
        // Runs after the blockage step, so objects added by the earlier steps are present when ids
        // are regenerated.
        if (d_version < MerlinIO.Version.VER_0153.num)
            modified |= regeneratePre0153ResultsIds(md);
        if (d_version < MerlinIO.Version.VER_0156.num)
            modified |= convertSmvPathToRelative(md);
        if (d_version < MerlinIO.Version.VER_0158.num)
            modified |= warnPre0158CongestionCalculation(md);
        if (d_version < MerlinIO.Version.VER_0168.num)
            modified |= upgradePre168Tags(md);

        // Runs after all versioned steps, so rooms queued during deserialization or by any step
        // are cleaned once, against the final state of the model.
        modified |= cleanupRooms(md);

        // These two checks only add warnings; neither changes the modified flag.
        checkForCustomScripts(md);
        checkForTours(md);

        // showVis is switched off unless MerlinApp.isDev() reports true, whatever the file stored.
        if (!MerlinApp.isDev())
            md.simParams.showVis = false;

        // Runs for every version and throws a RuntimeException when a stored value's unit matches
        // neither unit system, which ends readModel with that exception.
        localizePersUnits(md);

        // Tells the caller that the upgraded model differs from what is on disk.
        md.modified = modified;
        return md;
    }

    private void addWarning(String warning, String actionTaken)
    {
        d_warnings.addWarning(new Warning(warning, actionTaken));
    }

    /**
     * Cleans each queued room's model and returns whether any room received a different model
     * object; returns false at once when nothing was queued, without building the temporary model.
     */
    private boolean cleanupRooms(MerlinData md)
    {
        if (d_roomsNeedingCleanup.isEmpty())
            return false;

        // use a temp md instance so that room topology is up to date while the rooms are cleaned up
        MerlinData tempmd = new MerlinData(false);
        // Loading md into a temporary model and updating its topology happens before any room is
        // cleaned, and only once for all queued rooms.
        tempmd.loadFrom(md);
        tempmd.updateTopology();

        boolean modified = false;
        for (EgressRoom room : d_roomsNeedingCleanup)
        {
            // cleanup returns either the same model or a replacement, and only a different object
            // counts as a change; the result is always set back on the room.
            Model m = room.cleanup(room.getModel());
            modified |= m != room.getModel();
            room.setModel(m);
        }

        // Loading an empty model releases the temporary one, the same pattern used in
        // fixPre127ElevatorDoors and warnPre112OverlappingRooms.
        tempmd.loadFrom(new MerlinData(false));

        return modified;
    }

    /**
     * Doors with invalid geometry are repaired in place; invalid stairs are removed from whichever
     * group holds them. All affected names go into one warning, and the method returns true only
     * when at least one object was found.
     */
    private boolean checkPre7DoorsAndStairs(MerlinData md)
    {
        List<String> invalidObjs = new ArrayList<>();
        for (EgressDoor door : md.floors.getDeepMembers(EgressDoor.class))
        {
            if (!door.getDoorGeom().isValid())
            {
                door.makeGeomValid();
                invalidObjs.add(door.getName());
            }
        }

        // Stairs are collected during the scan and removed only after it is complete.
        List<EgressStair> stairsToDel = new ArrayList<>();
        for (EgressStair stair : md.floors.getDeepMembers(EgressStair.class))
        {
            if (!stair.getStairGeom().isValid()) // can't fix stairs, will have to delete
            {
                stairsToDel.add(stair);
                invalidObjs.add(stair.getName());
            }
        }
        for (EgressStair stair : stairsToDel)
        {
            // A stair whose parent group can't be found under md.floors stays in place, but its
            // name is still listed in the warning.
            Composite<?> parent = findParent(md.floors, stair);
            if (parent != null)
                parent.remove(stair);
        }

        if (!invalidObjs.isEmpty()) // warn user
        {
            // Names are joined with a comma and a space: for A, B and C the text is "A, B, C".
            String invalidObjsStr = "";
            for (int m = 0; m < invalidObjs.size(); m++)
            {
                if (m > 0)
                    invalidObjsStr += ", ";
                invalidObjsStr += invalidObjs.get(m);
            }

            String message = String.format(Intl.intl("Some objects had invalid geometry: %s"), 
                                                    invalidObjsStr);
            String action = Intl.intl("These objects may have been deleted.  Please check.");
            d_warnings.addWarning(new Warning(message, action));
            return true;
        }
        return false;
    }

    /**
     * Depth-first search for the group that directly holds stair. A group's own members are
     * checked before its child groups, and null is returned when the stair is nowhere under group.
     */
    private Composite<?> findParent(Composite<?> group, EgressStair stair)
    {
        if (group.contains(stair))
            return group;

        Collection<Composite> childGroups = group.getMembers(Composite.class);
        for (Composite<?> childGroup : childGroups)
        {
            Composite<?> parent = findParent(childGroup, stair);
            if (parent != null)
                return parent;
        }
        return null;
    }

    /**
     * In pre-VER_0009 files each agent stores one exit object. A legacy door is replaced by the
     * current door resolveObject built for it and stored as a one-door exit set; agents whose
     * stored exit is anything else get no entry and later count as having no exits.
     */
    private void correctPre0009LegacyRefs(MerlinData md)
    {
        for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
        {
            Object exit = agent.getAndClearPre9ExitObj();
            if (exit instanceof merlin.legacy.v0009.EgressDoor)
            {
                EgressDoor cdoor = d_pre0009ConvertedDoors.get(exit);
                assert cdoor != null;

                // exits are stored in pre17AgentExitMap to be used by createPre17Behaviors
                d_pre17AgentExitMap.put(agent, Collections.singleton(cdoor));
            }
        }
    }

    /**
     * Moves imported content out of the floor tree: raster images go to a new ImageGroup at the
     * front of the scene geometry, and grouped imported geometry goes into copies of its group
     * path there. Groups emptied by the moves are deleted afterwards, while groups already empty
     * and top-level floors are kept. Returns true when anything was moved.
     */
    private boolean reorganizePre16Data(MerlinData md)
    {
        // Empty groups are recorded before anything moves, so the later deletion only removes
        // groups this method emptied.
        Set<Composite<? extends ICompElement>> nonDelGroups = findEmptyGroups(md.floors);
        nonDelGroups.addAll(md.floors.getMembers(Floor.class));

        // The parent lookup is built once, before any move, so every lookup below refers to the
        // original tree.
        MerlinHierarchy hierarchy = constructHierarchy(md.floors);

        // move images to a group
        List<RasterImage> moveImages = new ArrayList<>(md.floors.getDeepMembers(RasterImage.class));
        if (!moveImages.isEmpty()) // create an ImageGroup to hold the images
        {
            ImageGroup ig = new ImageGroup();
            // Inserted at index 0, so the image group becomes the first member of the scene
            // geometry.
            md.sceneGeom.insert(Arrays.asList(ig), 0);

            // move images to the new ImageGroup
            for (RasterImage image : moveImages)
            {
                Composite<?> parent = (Composite<?>)hierarchy.getParent(image);
                parent.remove(image);
                ig.add(image);
            }
        }

        Map<Composite<?>, Composite<?>> groupMap = new IdentityHashMap<>();

        List<ImportedGeom> moveGeom = new ArrayList<>(md.floors.getDeepMembers(ImportedGeom.class));
        for (ImportedGeom geom : moveGeom) // move grouped geometry to the scene geometry
        {
            // A path of length 2 is the root and the geometry itself. For [floors, Floor1, GroupA,
            // geom], relpath is [GroupA] and geom moves into a copy of GroupA; for [floors,
            // Floor1, geom], relpath is empty and geom moves straight into md.sceneGeom.
            Object[] path = hierarchy.getPath(geom); // root, group1, group2, ..., geom
            if (path.length <= 2) // ignore ungrouped geometry
                continue;

            assert path[0] == md.floors && path[1] instanceof Floor;
            // Drops the root, the floor and the geometry itself, keeping only the groups in
            // between.
            Object[] relpath = Arrays.copyOfRange(path, 2, path.length - 1);
            // groupMap is shared across all geometry, so several items from one source group land
            // in a single copy.
            Composite<?> moveGroup = copyGroups(relpath, md.sceneGeom, groupMap);
            ((Composite<?>)path[path.length - 2]).remove(geom);
            moveGroup.add(geom);
        }

        // nonDelGroups also holds every top-level Floor, so a floor emptied by the moves is kept.
        delEmptyGroups(md.floors, nonDelGroups);

        if (!moveImages.isEmpty() || !moveGeom.isEmpty())
        {
            d_warnings.addWarning(new Warning(
                                  Intl.intl("All imported data is now stored in the \"Imported Geometry\" group."),
                                  Intl.intl("Imported data and background images have been moved.")));
            return true;
        }
        return false;
    }

    /**
     * Walks the group path below target, creating a GeomComposite with the same name for each
     * group not yet copied and recording it in groupMap. Returns the deepest copy, or target
     * itself when groups is empty. Copies are keyed by the original group object, so two different
     * groups that share a name get separate copies.
     */
    private static Composite<?> copyGroups(Object[] groups, Composite<?> target, Map<Composite<?>, Composite<?>> groupMap)
    {
        for (Object group : groups)
        {
            Composite<?> comp = (Composite<?>)group;
            Composite<?> newGroup = groupMap.get(comp);
            if (newGroup == null)
            {
                newGroup = new GeomComposite<>(comp.getName());
                groupMap.put(comp, newGroup);

                target.add(newGroup);
            }
            target = newGroup; // this could end up being the imported geom group
        }
        return target;
    }

    /**
     * Builds a parent lookup for the whole tree under root by registering each composite's members
     * and then recursing into member composites.
     */
    private static MerlinHierarchy constructHierarchy(Composite<?> root)
    {
        MerlinHierarchy hierarchy = new MerlinHierarchy();
        constructHierarchy(root, hierarchy);
        return hierarchy;
    }

    private static void constructHierarchy(Composite<? extends ICompElement> root, MerlinHierarchy hierarchy)
    {
        hierarchy.addAllToHierarchy(root, root.getMembers());
        for (Composite<? extends ICompElement> obj : root.getMembers(Composite.class))
            constructHierarchy(obj, hierarchy);
    }

    /**
     * Deletes all empty groups, other than ones that are exempt in <code>nonDelGroups</code> set.
     * @param group
     * @param nonDelGroups
     */
    private static void delEmptyGroups(Composite<? extends ICompElement> group,
                                       Set<Composite<? extends ICompElement>> nonDelGroups)
    {
        // Post-order: child groups are pruned first, so a group whose only members were empty
        // groups becomes empty and is removed by its parent's pass in the same call.
        List<Composite<?>> delGroups = new ArrayList<>();
        for (Composite<?> childGroup : group.getMembers(Composite.class))
        {
            delEmptyGroups(childGroup, nonDelGroups);
            if (childGroup.isEmpty() && !nonDelGroups.contains(childGroup))
                delGroups.add(childGroup); // delay groups deletion
        }
        for (Composite<?> delGroup : delGroups)
            group.remove(delGroup);
    }

    /**
     * Returns all empty group members of the object tree rooted at <code>root</code>.
     *
     * @param root
     * @return
     */
    private static Set<Composite<? extends ICompElement>> findEmptyGroups(Composite<? extends ICompElement> root)
    {
        // group tree has a list of child groups, which in turn may have group members
        Set<Composite<? extends ICompElement>> empty = new LinkedIdentityHashSet<>();
        // getDeepMembers finds empty groups at every depth, not only direct children of root.
        for (Composite<? extends ICompElement> group : root.getDeepMembers(Composite.class))
            if (group.isEmpty())
                empty.add(group);
        return empty;
    }

    /**
     * Converts pre 17 data (like exit lists and distributed wait times) to behaviors. Assumes that the
     * behavior tree is empty and is fully serialized.
     *
     * @param md
     */
    private void createPre17Behaviors(MerlinData md)
    {
        // Files from VER_0009 on keep exits on the agent itself and are collected here; for older
        // files correctPre0009LegacyRefs has already filled the map.
        if (d_version >= MerlinIO.Version.VER_0009.num)
            for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
            {
                Set<EgressDoor> exits = agent.getAndClearPre17Exits();
                d_pre17AgentExitMap.put(agent, exits);
            }

        // Existing behaviors are indexed by exit set and initial delay so agents with a matching
        // pair reuse one. With the root freshly created by readModel, this starts empty.
        Map<BehaviorKey, Behavior> map = new HashMap<>();
        for (Behavior behavior : md.behaviors.getDeepMembers(Behavior.class))
        {
            Set<EgressDoor> exits = Collections.emptySet();
            // When a behavior has several GotoExits actions, the exits of the last one are used
            // for its key.
            for (GotoExits ge : behavior.flatten(GotoExits.class))
                exits = ge.get(GotoExits.PROP_EXITS);

            BehaviorKey bk = new BehaviorKey(exits, behavior.getInitialDelay());
            // putIfAbsent keeps the first behavior found for each key.
            map.putIfAbsent(bk, behavior);
        }
        // A fixed seed makes the generated behavior colors identical each time the same file is
        // upgraded.
        Random crand = new Random(2851616818L); // random occupant colors
        for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
        {
            Set<EgressDoor> exits = d_pre17AgentExitMap.get(agent);
            if (exits == null) // no exits
                exits = Collections.EMPTY_SET;

            // The delay is read from the legacy profile property, so this has to run before
            // convertPre26Profiles removes that property.
            ICurve iniDelay = agent.getProfile()
                                   .getProperty(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
            BehaviorKey bk = new BehaviorKey(exits, (IDistributedVal<UnitDouble>)iniDelay);
            Behavior behavior = map.get(bk);
            // The name depends on the exit count: none gives Goto Any Exit, one door gives Goto
            // followed by that door's name, and more than one gives Goto Exits.
            if (behavior == null)
            {
                String name;
                if (exits.isEmpty())
                    name = Intl.intl("Goto Any Exit");
                else if (exits.size() == 1)
                {
                    name = String.format(Intl.intl("Goto %s"),
                            exits.iterator().next().getName());
                }
                else
                    name = Intl.intl("Goto Exits");

                behavior = new Behavior(name, (IDistributedVal<UnitDouble>)iniDelay,
                                        new GotoExits(exits));
                behavior.setColor(MerlinUtil.newRandomOccColor(crand));
                // Stored under its key so later agents with the same exits and delay share this
                // behavior.
                map.put(bk, behavior);
                md.behaviors.add(behavior);
            }

            agent.setBehavior(behavior);
        }
    }

    /**
     * Moves the alpha of each floor and elevator component's color into a separate opacity; a
     * component with a null color gets opacity 1. The color keeps only red, green and blue, taken
     * from ColorPool. Example: a color with alpha 0.5 becomes the same color fully opaque, with
     * opacity 0.5.
     */
    private void convertPre25Transparency(MerlinData md)
    {
        Composite<?>[] groups = new Composite<?>[]{md.floors, md.elevators};
        for (Composite<? extends IMerlinObj> group : groups)
        {
            float[] comps = new float[4];
            for (IEgressComp comp : group.getDeepMembers(IEgressComp.class))
            {
                Color c = comp.getColor();
                float alpha = 1f;
                if (c != null)
                {
                    c.getComponents(comps);
                    alpha = comps[3];
                    comp.setColor(ColorPool.get(new Color(comps[0], comps[1], comps[2])));
                }
                comp.setOpacity(alpha);
            }
        }
    }

    /**
     * Updates Pre 26 occupant profiles with the following policy. Profiles refer to their parent.
     * Custom profiles assigned to occupants refer to the parent with the most matching
     * distributions.
     *
     * @param md
     */
    private void convertPre26Profiles(MerlinData md)
    {
        // The legacy initial delay is dropped from shared profiles and from agents' own profiles;
        // createPre17Behaviors, when it runs, has read it before this point.
        for (OccProfile prof : md.profiles.getDeepMembers(OccProfile.class))
            prof.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
        for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
        {
            OccProfile profile = agent.getProfile();
            profile.remove(merlin.legacy.v0025.data.egress.agents.OccProfile.PROP_INI_DELAY);
        }

        Random rnd = new Random();
        for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
        {
            OccProfile profile = agent.getProfile();
            assert profile.getProfParent() == null;
            // An agent using one of the shared profiles gets a new OccProfile built from it in
            // place of the shared instance.
            if (md.profiles.containsDeep(profile))
            {
                agent.setProfile(new OccProfile(profile));
                continue;
            }

            // clone the custom profile and parent it to the best matching profile
            profile = profile.clone();
            // The custom profile is cloned, parented to the best matching shared profile and
            // stripped of name and description, so only its custom properties remain on the clone.
            OccProfile bestMatch = getBestPre26ProfileMatch(md, agent, profile);
            profile.setProfParent(bestMatch);
            for (IPropertySet.Prop<?> prop : PRE26_NONCUSTOM_PROFILE_PROPS)
                profile.remove(prop); // only custom properties are used
            // Each distributed custom value is sampled with the agent's profile seed and stored as
            // a constant, so the agent keeps one value instead of a distribution.
            for (OccProfile.Prop prop : PRE26_CUSTOM_PROFILE_PROPS)
            {
                Object val = profile.getProperty(prop);
                if (val instanceof IDistributedVal)
                {
                    val = profile.getDistVal(prop, rnd, agent.getProfileSeed());
                    profile.setProperty(prop, prop.newDistConstant(val));
                }
            }
            agent.setProfile(profile);
        }
    }

    /**
     * The four properties an agent's custom profile may hold; they are both compared when picking
     * a parent and kept on the clone.
     */
    private static final OccProfile.Prop<?>[] PRE26_CUSTOM_PROFILE_PROPS =
            new OccProfile.Prop<?>[]{OccProfile.PROP_COLOR,
                                     OccProfile.PROP_DIAMETER,
                                     OccProfile.PROP_MAXVEL,
                                     OccProfile.PROP_OCCMODEL};
    /**
     * Removed from cloned custom profiles so the clone carries no name or description of its own.
     */
    private static final IPropertySet.Prop<?>[] PRE26_NONCUSTOM_PROFILE_PROPS =
            new IPropertySet.Prop<?>[]{OccProfile.PROP_NAME, OccProfile.PROP_DESC};

    /**
     * Scores each shared profile by how many of the four custom properties match the agent's
     * profile and returns the highest; ties keep the first profile in iteration order. mostMatches
     * starts at -1, so the first profile wins even with no matches; with exactly one profile it is
     * returned without scoring, and with none the result is null.
     */
    private static OccProfile getBestPre26ProfileMatch(MerlinData md, EgressAgent agent, OccProfile agentProf)
    {
        Collection<OccProfile> available = md.profiles.getDeepMembers(OccProfile.class);
        if (available.size() == 1)
            return available.iterator().next();

        int mostMatches = -1;
        OccProfile bestMatch = null;
        for (OccProfile base : md.profiles.getDeepMembers(OccProfile.class))
        {
            int numMatches = 0;
            for (OccProfile.Prop<?> prop : PRE26_CUSTOM_PROFILE_PROPS)
                if (isMatch(agent, agentProf, base, prop))
                    numMatches++;

            if (numMatches > mostMatches)
            {
                mostMatches = numMatches;
                bestMatch = base;
            }
        }
        return bestMatch;
    }

    /**
     * Equal stored values match. Otherwise, when the base value is a distribution, both profiles
     * are sampled with the agent's profile seed and the two samples are compared.
     */
    private static boolean isMatch(EgressAgent agent, OccProfile agentProf, OccProfile baseProf, OccProfile.Prop prop)
    {
        Object agentVal = agentProf.getProperty(prop);
        Object baseVal = baseProf.getProperty(prop);

        if (agentVal.equals(baseVal))
            return true;

        if (baseVal instanceof IDistributedVal)
        {
            assert baseVal instanceof IDistributedVal;
            Object v1 = agentProf.getDistVal(prop, new Random(), agent.getProfileSeed());
            Object v2 = baseProf.getDistVal(prop, new Random(), agent.getProfileSeed());
            if (v1.equals(v2))
                return true;
        }

        return false;
    }

    /**
     * Sets both specific flow limits to 1.32 in specific-flow units, then reconciles the mode
     * switches. In steering mode door queues are turned off and inertia forced on; a model with
     * collisions enabled but no steering is switched to steering with inertia. Returns true only
     * in the two cases that add a warning.
     */
    private boolean convertPre29SimParams(MerlinData md)
    {
        SimParams sp = md.simParams;
        sp.specificFlowrateMax = SIUS.newud(1.32, UnitSystem.SPECIFIC_FLOW);
        sp.specificFlowSteering = SIUS.newud(1.32, UnitSystem.SPECIFIC_FLOW);

        if (sp.reactiveSteering)
        {
            sp.useDoorQueues = false;
            if (!sp.inertia)
            {
                sp.inertia = true;
                addWarning(Intl.intl("[Sim Params->Behavior] Steering mode no longer allows inertia" +
                                " to be turned off."),
                        Intl.intl("Inertia is turned on."));
                return true;
            }
        }
        else if (sp.handleCollisions) // pure SFPE mode now requires steering
        {
            addWarning(Intl.intl("[Sim Params->Behavior] Collisions are no longer supported in SFPE mode."),
                    Intl.intl("Switched to Steering mode with imposed SFPE maximum door flowrates."));
            sp.reactiveSteering = true;
            sp.inertia = true;
            return true;
        }
        return false;
    }

    /**
     * Points imported geometry's primitive properties at the Material objects instead of their old
     * attribute objects, then converts each material's attributes to the current type.
     */
    private void correctPre32Materials(MerlinData md)
    {
        // map legacy material attributes to the materials that hold them, so primitive props can refer to
        // the materials instead
        Map<IMaterial, Material> matMap = new LinkedIdentityHashMap<>();
        // Only materials whose attributes are still DefMaterial are mapped; their attributes are
        // the keys looked up below.
        for (Material mat : md.materials.flatten(Material.class))
            if (mat.getAttributes() instanceof DefMaterial)
                matMap.put((DefMaterial)mat.getAttributes(), mat);

        for (ImportedGeom ig : md.sceneGeom.getDeepMembers(ImportedGeom.class))
        {
            int numPrims = ig.getGeom().getNumPrims(7);
            PropsBuilder pbuilder = new PropsBuilder();
            IPropsSrc props = ig.getDisplayProps();

            // Primitives are walked in runs of identical properties: each run's properties are
            // rewritten once and added with the run length, so offset jumps by ucount. Example: 10
            // primitives with one set for 0–3 and another for 4–9 give two adds, with counts 4 and
            // 6.
            int ucount;
            for (int offset = 0; offset < numPrims; offset += ucount)
            {
                IPrimProps pprops = props.get(offset);
                if (pprops.getMaterial() != null)
                {
                    IMaterial mat = pprops.getMaterial();
                    assert mat instanceof DefMaterial;
                    mat = matMap.get(mat);
                    assert mat != null;
                    pprops = pprops.setMaterial(mat);
                }

                // The count is asked for within the remaining primitives, numPrims minus offset.
                ucount = props.getUniformCount(offset, numPrims - offset);
                pbuilder.add(pprops, ucount);
            }

            // The rebuilt properties replace the old ones only after the whole run list is done.
            ig.setDisplayProps(pbuilder.finalizeProps());
        }

        // Each material's attributes are converted once, after all geometry has been pointed at
        // the Material itself.
        for (Material mat : matMap.values())
        {
            IMatAttrs attrs = mat.getAttributes();
            attrs = ((DefMaterial)attrs).toMatAttrs();
            mat.setAttributes(attrs);
        }
    }

    /**
     * Recomputes every face plane in every room. A plane equal to the old one within 1e-9 keeps
     * its old object; a changed plane is logged. Rooms with any changed plane are passed to
     * ensureProperFaceOrient, and only when that reports a change is the model set back on the
     * room and a warning added.
     */
    private boolean fixPre102FacePlanes(MerlinData md)
    {
        // warn if any changes were made to the plane; indicates geometry problems and polygon occupant placement
        // errors
        boolean anyFixed = false;
        for (EgressRoom room : md.floors.flatten(EgressRoom.class))
        {
            Model model = room.getModel();

            boolean modified = false;
            for (Face face : model.getFaces())
            {
                Plane3d oldPlane = face.plane;
                face.calcPlane();
                // Putting the old object back when the planes are equal within tolerance keeps
                // tiny numeric differences from counting as changes.
                if (oldPlane.epsilonEquals(face.plane, 1.0e-9))
                    face.plane = oldPlane;
                else
                {
                    modified = true;
                    LOGGER.log(Level.WARNING, String.format("Corrected face: "+
                                                                    "room=%s, oldPlane=%s, newPlane=%s%n",
                            room.getName(), oldPlane, face.plane));
                }
            }

            // Short-circuit evaluation calls ensureProperFaceOrient only for rooms with a changed
            // plane; rooms whose planes all matched are checked by fixPre103FaceOrients, which
            // also runs for these files.
            if (modified && RoomUtil.ensureProperFaceOrient(model))
            {
                // Passes the same, now edited, model object back to the room.
                room.setModel(model);
                String msg = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry " +
                                "that may have caused occupants to be omitted from the simulation."), room.getName());
                String fix = Intl.intl("Fixed the room's geometry.");
                d_warnings.addWarning(new Warning(msg, fix));
                anyFixed = true;
            }
        }
        return anyFixed;
    }

    /**
     * Checks face orientation in every room, whatever its planes; only rooms reported as changed
     * are set back and get a warning.
     */
    private boolean fixPre103FaceOrients(MerlinData md)
    {
        boolean anyFixed = false;
        for (EgressRoom room : md.floors.flatten(EgressRoom.class))
        {
            Model model = room.getModel();
            if (RoomUtil.ensureProperFaceOrient(model))
            {
                room.setModel(model);
                String msg = String.format(Intl.intl("Room \"%s\" contained inconsistent geometry " +
                        "that may have prevented occupants from moving through one-way doors " +
                        "properly."), room.getName());
                String fix = Intl.intl("Fixed the room's geometry.");
                d_warnings.addWarning(new Warning(msg, fix));
                anyFixed = true;
            }
        }
        return anyFixed;
    }

    /**
     * Four-argument callback used only by localizePersUnits.
     */
    private interface QuadConsumer<T1,T2,T3,T4>
    {
        void accept(T1 name, T2 unit, T3 getter, T4 setter);
    }

    /**
     * Stores two quantities in the unit system they already match. Each value is converted to the
     * SI and the English unit for the given unit id, and the conversion that leaves the number
     * unchanged is stored, English first. Exact double equality is used, and a value matching
     * neither throws a RuntimeException.
     */
    private void localizePersUnits(MerlinData md)
    {
        QuadConsumer<String, Integer, Supplier<UnitDouble>, Consumer<UnitDouble>> fix =
                (name, unit, getter, setter) -> {
                    UnitDouble old = getter.get();
                    UnitDouble si = old.convert(SIUS.unit(unit));
                    UnitDouble en = old.convert(EnglishUS.unit(unit));
                    // When both systems use the same unit, the English conversion is chosen
                    // because it is tested first.
                    if (old.getValueNoUnit() == en.getValueNoUnit())
                        setter.accept(en);
                    else if (old.getValueNoUnit() == si.getValueNoUnit())
                        setter.accept(si);
                    else
                        throw new RuntimeException(String.format("Unable to localize %s: %s", name,
                                                                                              old.getUnit().toString()));
                };
        // The integer passed with each field is the unit id given to SIUS.unit and EnglishUS.unit.
        fix.accept("simParams.specificFlowSteering", 12, () -> md.simParams.specificFlowSteering,
                (v) -> md.simParams.specificFlowSteering = v);
        fix.accept("simParams.densityMax", 3, () -> md.simParams.densityMax,
                (v) -> md.simParams.densityMax = v);
    }

    /**
     * For three profile properties whose defaults changed, each profile at the old default (not
     * defining it locally, or storing exactly the old value) is moved one way: drop the local
     * value so the new default applies, or pin the old value locally. The same answer applies to
     * every profile, and only the first path marks the model modified.
     */
    private boolean decidePre104Defaults(MerlinData md, DecisionMaker decisions)
    {
        // variables whose defaults changed (so need to decide whether current config should be old default or
        // new default)
        Map<IPropertySet.Prop<?>, Object> oldDefaults = new LinkedIdentityHashMap<>();
        // Old defaults: comfort-distance spacing of 1 foot, a zero-meter boundary layer, and a
        // flat fundamental diagram of 1 at densities 0 and 1.
        oldDefaults.put(OccProfile.PROP_SPACING, new OccProfile.Spacing(OccProfile.SpacingType.COMFORT_DIST,
                new ConstantCurve(new UnitDouble(1, NonSI.FOOT))));
        oldDefaults.put(OccProfile.PROP_BOUNDARY_LAYER, new ConstantCurve(new UnitDouble(0, SI.METER)));
        oldDefaults.put(OccProfile.PROP_FUNDAMENTAL, new PiecewiseFunction1d(
                new PiecewiseFunction1d.Entry(SIUS.newud(0, UnitSystem.OCC_DENSITY), new UnitDouble(1, Unit.ONE)),
                new PiecewiseFunction1d.Entry(SIUS.newud(1, UnitSystem.OCC_DENSITY), new UnitDouble(1, Unit.ONE))));

        // Stays null until the first profile at an old default is found, so nothing is asked when
        // no profile is affected, and it is asked at most once.
        Boolean useNewDefault = null;

        boolean modified = false;
        for (OccProfile profile : md.profiles.flatten(OccProfile.class))
            for (Map.Entry<IPropertySet.Prop<?>, Object> entry : oldDefaults.entrySet())
            {
                IPropertySet.Prop<?> key = entry.getKey();
                Object oldDefault = entry.getValue();
                // A profile that doesn't define the property locally counts as being at the old
                // default, as does one storing a value equal to it.
                if (!profile.isDefinedLocally(key) || Objects.equals(profile.getProperty(key), oldDefault))
                {
                    // property is at the old default
                    if (useNewDefault == null)
                        useNewDefault = decisions.pre104UseNewDefaults.getAsBoolean(); // prompt user

                    // Removing the local value returns the profile to the current default; the
                    // other branch writes the old value locally without setting modified.
                    if (useNewDefault)
                    {
                        profile.remove(key);
                        modified = true;
                    }
                    else
                        profile.setProperty((IPropertySet.Prop)key, oldDefault);
                }
            }

        return modified;
    }

    /**
     * Computes crease flags for each imported geometry from its facet orientations and applies
     * them unless the result is ALL_CREASE. Leaf nodes with their own geometry share results
     * through a map keyed by that geometry; other nodes are flattened first. Returns false at once
     * when there is no imported geometry.
     */
    private boolean generatePre110Elements(MerlinData md)
    {
        Collection<ImportedGeom> importedGeom = md.sceneGeom.flatten(ImportedGeom.class);
        if (importedGeom.isEmpty())
            return false;

        LOGGER.log(Level.FINE, "Generating creases for imported geometry...");
        theTimer timer = new theTimer();

        boolean modified = false;
        Map<IGeom, IElemSource<Boolean>> creases = new LinkedHashMap<>();
        for (ImportedGeom ig : importedGeom)
        {
            IGeomNode node = ig.getGeom();
            IElemSource<Boolean> creaseSrc;
            // Both tests must hold for the shared result to be used; every other node goes through
            // the flattening branch.
            if (node.getLocalGeom() != EmptyGeom.INSTANCE && node.isLeaf())
            {
                // re-use crease calcs for shared geometry
                creaseSrc = creases.computeIfAbsent(node.getLocalGeom(),
                        g -> Elements.generateCreasesFromFacets(g,
                                (IElemSource)node.getLocalElements().get(Elements.ORIENT)));
            }
            else // composite geom or in-line geom
            {
                // calc creases from flattened node
                IGeomNode fnode = node.flatten(2);
                creaseSrc = Elements.generateCreasesFromFacets(fnode.getLocalGeom(),
                        (IElemSource)fnode.getLocalElements().get(Elements.ORIENT));
            }

            // Compared by identity; when generation returns ALL_CREASE the node is left unchanged
            // and does not count as a modification.
            if (creaseSrc != Elements.ALL_CREASE)
            {
                // The old crease value is ignored; each primitive index takes its value from the
                // generated source, and a node returned unchanged does not count as modified.
                IGeomNode newNode = node.applyElements(Elements.CREASE,
                        (pix, oldCrease) -> creaseSrc.getPrimSource(pix));
                modified |= newNode != node;
                ig.setGeom(newNode);
            }
        }

        LOGGER.log(Level.FINE, String.format("Creases complete (%g s)%n", timer.curr()));
        return modified;
    }

    /**
     * This and the next two steps add empty groups for data the file lacks and always return true,
     * so every file below their versions is marked modified.
     */
    private boolean generatePre114Elements(MerlinData md)
    {
        md.vehicleShapes = new VehicleShapeComp();
        md.assistedEvacTeams = new AssistedEvacTeamComp();
        return true;
    }

    private boolean generatePre116Elements(MerlinData md)
    {
        md.occSources = new OccSourceObj.OccSourceComp();
        return true;
    }

    private boolean generatePre123Elements(MerlinData md)
    {
        md.occGroups = new OccGroupObj.OccGroupComp();
        md.occGroupTypes = new OccGroupTypeObj.OccGroupTypeComp();
        return true;
    }

    /**
     * Disabled elevator doors taken from a temporary model loaded from md are enabled, topology is
     * rebuilt so it covers them, and they are disabled again. The temporary model is then
     * released. Returns true when any disabled door was found.
     */
    private boolean fixPre127ElevatorDoors(MerlinData md)
    {
        MerlinData tempmd = new MerlinData(false);
        tempmd.loadFrom(md);

        List<ElevatorDoor> disabledDoors = new ArrayList<>(
                tempmd.elevators.flatten(ElevatorDoor.class, d -> !d.isEnabled()));

        // Topology is rebuilt only when a disabled door exists; otherwise the temporary model is
        // released untouched.
        if (!disabledDoors.isEmpty())
        {
            // temporarily re-enable the disabled doors so that updateTopology() includes them
            for (ElevatorDoor elevatorDoor : disabledDoors)
                elevatorDoor.setEnabled(true);
            tempmd.updateTopology();

            for (ElevatorDoor elevatorDoor : disabledDoors)
                elevatorDoor.setEnabled(false);
        }

        // release the temp md
        tempmd.loadFrom(new MerlinData(false));

        return !disabledDoors.isEmpty();
    }

    /**
     * Folds each source's group proportion into its group template weights. With proportion p,
     * each template weight is multiplied by p and a no-group entry gets 1 − p, then the proportion
     * is set to 0. Example: 25% with templates A 0.6 and B 0.4 gives A 0.15, B 0.1 and no group
     * 0.75.
     */
    private boolean fixPre128OccSources(MerlinData md)
    {
        // The no-group type must exist before any source refers to it below.
        md.occGroupTypes.initNoGroupType();
        for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class))
        {
            // The stored percent is scaled by 0.01 to a fraction; 25% becomes 0.25.
            double groupProportion = 0.01 * source.get(OccSourceObj.PROP_GROUP_PROPORTION).get(NonSI.PERCENT);
            // A proportion that gt0 does not treat as positive, with 1e-6 as the tolerance, gives
            // a distribution holding only the no-group type at weight 1.
            if (theUtil.gt0(groupProportion, 1.0e-6))
            {
                Map<OccGroupTypeObj, Double> groupTemplates =
                        source.get(OccSourceObj.PROP_GROUP_TEMPLATE_DIST).getWeights();
                Map<OccGroupTypeObj, Double> newGroupTemplates =
                        new IdentityHashMap<>(groupTemplates.size());
                groupTemplates.forEach((k,v) ->
                        newGroupTemplates.put(k, v * groupProportion));

                newGroupTemplates.put(md.occGroupTypes.NO_GROUP_TYPE, 1.0 - groupProportion);

                source.set(OccSourceObj.PROP_GROUP_PROPORTION, new UnitDouble(0, NonSI.PERCENT));
                source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, UrnUtil.newUrn(newGroupTemplates));
            }
            else
            {
                source.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST,
                        UrnUtil.newUrn(Collections.singletonMap(md.occGroupTypes.NO_GROUP_TYPE, 1.0)));
            }
        }

        return true; // changes are always made
    }

    /**
     * Deselects each selected element that no composite child of the model contains at any depth
     * and reports whether any was dropped.
     */
    private boolean fixPre129Selection(MerlinData md)
    {
        // deselect objects not found in the composite hierarchy
        IFilteredCollection<ICompElement> selectedObjs = md.selection.flatten(ICompElement.class);
        Collection<? extends IMerlinObj> composites = md.getChildren();
        Set<ICompElement> toDeselect = new HashSet<>();
        for (ICompElement obj : selectedObjs)
        {
            boolean exists = false;
            for (IMerlinObj composite : composites)
            {
                // Children that are not composites are skipped, so only elements under a composite
                // count as present.
                if (composite instanceof Composite && ((Composite)composite).containsDeep(obj))
                {
                    exists = true;
                    break;
                }
            }
            if (!exists)
                toDeselect.add(obj);
        }
        md.selection.deselectAll(toDeselect);

        return !toDeselect.isEmpty();
    }

    /**
     * For each door with no boundary, builds a zero-width boundary at the midpoint of its first
     * edge and rebuilds the door geometry with every other field copied; each such door adds a
     * warning.
     */
    private boolean fixDoorsNullBoundary(MerlinData md)
    {
        boolean modified = false;
        for (EgressDoor door : md.floors.flatten(EgressDoor.class)) /* make sure door boundaries are non-null */
        {
            Point3d[] bounds = door.getBoundary();
            if (bounds == null)
            {
                // create dummy boundary of no width
                Point3d p = door.getEdge1().getMidpoint();
                // Two separate Point3d copies of the midpoint, so the two ends are distinct
                // objects that start at the same place.
                bounds = new Point3d[] {new Point3d(p), new Point3d(p)};
                EgressDoor.DoorGeom geom = door.getDoorGeom();
                door.setGeom(new EgressDoor.DoorGeom(geom.d_room1, geom.d_room2, geom.d_attachedEdge1,
                        geom.d_attachedEdge2, bounds, geom.d_dirVec, geom.d_allowManip), true);
                addWarning(String.format(Intl.intl("Door \"%s\" has invalid boundary."),
                        door.getName()), Intl.intl("Boundary was collapsed to the middle of the door."));
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Copies the average of each locally defined squeeze factor into the constant property, first
     * for shared profiles and then for agents' own profiles. Only shared profiles whose factor is
     * not a ConstantCurve add a warning and mark the model modified.
     */
    private boolean fixOccProfileMinSqueezeFactor(MerlinData md)
    {
        boolean modified = false;

        // set minimum reduction factor constant
        for (OccProfile prof : md.profiles.flatten(OccProfile.class))
        {
            if (!prof.isDefinedLocally(OccProfile.PROP_MIN_SQUEEZE_FACTOR))
                continue;

            ICurve redFactor = prof.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR);
            prof.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST,
                             redFactor.getAvg().get(Unit.ONE));
            if (!(redFactor instanceof ConstantCurve))
            {
                addWarning(String.format(Intl.intl("Profile \"%s\" has distributed reduction factor, " +
                                                                     "which is no longer supported."), prof.getName()),
                           Intl.intl("Reduction factor was set to the average of the distribution."));
                modified = true;
            }
        }

        // Agents' own profiles are converted the same way but never add a warning or set modified.
        for (EgressAgent agent : md.agents.flatten(EgressAgent.class))
        {
            OccProfile prof = agent.getProfile();
            if (!prof.isDefinedLocally(OccProfile.PROP_MIN_SQUEEZE_FACTOR))
                continue;

            ICurve redFactor = prof.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR);
            prof.setProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST,
                             redFactor.getAvg().get(Unit.ONE));
        }
        return modified;
    }

    /**
     * Gives every behavior a color from a fixed-seed generator, so the colors depend only on the
     * order behaviors are flattened in; always returns true.
     */
    private boolean generateBehaviorColors(MerlinData md)
    {
        Random crand = new Random(10492479479715L);
        for (Behavior behavior : md.behaviors.flatten(Behavior.class))
            behavior.setColor(MerlinUtil.newRandomOccColor(crand));
        return true;
    }

    /**
     * Clears the geometry diameter on every profile whose shape type is not POLYGON; it reports
     * nothing and leaves the modified flag alone.
     */
    private void fixOccProfileReduceGeomDiam(MerlinData md)
    {
        for (OccProfile prof : md.profiles.flatten(OccProfile.class))
            if (!prof.getProperty(OccProfile.PROP_SHAPE).type
                    .equals(VehicleShape.ShapeType.POLYGON))
                prof.setProperty(OccProfile.PROP_GEOM_DIAMETER, null);
    }

    /**
     * Rebuilds each imported geometry node tree with its element sets passed through the legacy
     * conversion, caching each converted set by identity so a shared set is converted once.
     * Returns false when there is no imported geometry; otherwise modified starts true, so any
     * model with imported geometry is reported changed.
     */
    private boolean reorganizePre111UV(MerlinData md)
    {
        boolean modified = true; // always update UV

        Collection<ImportedGeom> importedGeom = md.sceneGeom.flatten(ImportedGeom.class);
        if (importedGeom.isEmpty())
            return false;

        Map<IPropertySet, IPropertySet> elMap = new IdentityHashMap<IPropertySet, IPropertySet>();
        for (ImportedGeom ig : importedGeom)
        {
            IGeomNode node = ig.getGeom();
            IGeomNode newNode = fixPre111NodeUV(node, elMap);
            modified |= newNode != node;
            ig.setGeom(newNode);
        }

        return modified;
    }

    private static IGeomNode fixPre111NodeUV(IGeomNode node, Map<IPropertySet, IPropertySet> elMap)
    {
        IPropertySet elements = node.getLocalElements();
        // Elements.fixLegacy runs once per distinct property set object; nodes that share a set
        // receive the same converted result.
        IPropertySet newElements = elMap.computeIfAbsent(elements, e -> Elements.fixLegacy(e));
        // The node itself is returned only when its elements came back unchanged and it has no
        // children; every node with children is rebuilt.
        if (elements == newElements && node.getChildren().isEmpty())
            return node;

        elements = newElements;

        // recurse into children
        Collection<? extends IGeomNode> children = node.getChildren();
        // The child list is copied only when the first changed child appears, then entries are
        // replaced by index, so order is preserved.
        List<IGeomNode> newChildren = null;
        int ix = 0;
        for (IGeomNode child : children)
        {
            IGeomNode newChild = fixPre111NodeUV(child, elMap);
            if (newChild != child)
            {
                if (newChildren == null)
                    newChildren = new ArrayList<>(node.getChildren());
                newChildren.set(ix, newChild);
            }
            ix++;
        }
        if (newChildren != null)
            children = newChildren;

        // rebuild the node
        return GeomNodeUtil.newNode(node.getLocalTransform(),
                node.getLocalGeom(),
                elements,
                children);
    }

    /**
     * Finds pairs of rooms that share faces, using the subtraction action's replace map on a
     * temporary model, and adds one warning per pair with the bounding box of the shared faces.
     * Results are read right after accept returns, so they are complete only if the runner has run
     * the task by then.
     */
    private boolean warnPre112OverlappingRooms(MerlinData md)
    {
        // generate subtraction operation to show overlap list
        MerlinData tempmd = new MerlinData(false, false);
        tempmd.loadFrom(md);

        TaskProgress progress = new TaskProgress();
        progress.setMessage(Intl.intl("Checking for errors..."));

        Map<UnorderedPair<EgressRoom, EgressRoom>, AABox> conflicts = new LinkedHashMap<>();
        // The check runs inside the caller's runner with the progress object created above; the
        // rest of the method waits on nothing else.
        d_runValidationTask.accept(progress, () ->
        {
            // generate subtraction operation across entire model to show overlapping rooms
            Collection<EgressRoom> rooms = tempmd.floors.getDeepMembers(EgressRoom.class);
            // One progress step per room.
            progress.setMax(rooms.size());
            for (EgressRoom room : rooms)
            {
                progress.incrementAndCheck();
                // The keys and their listed rooms form the candidate pairs checked below.
                Map<EgressRoom, List<EgressRoom>> subMap =
                        SubtractAction.getReplaceMap(MerlinApp.getApp(), tempmd, 4,
                                Arrays.asList(room));
                for (Map.Entry<EgressRoom, List<EgressRoom>> entry1 : subMap.entrySet())
                {
                    EgressRoom potSubtractor = entry1.getKey();
                    // Rooms that don't allow modifications are never used as the first room of a
                    // pair.
                    if (!potSubtractor.getModificationsAllowed())
                        continue;

                    for (EgressRoom subtract : entry1.getValue())
                    {
                        progress.check();
                        // Pairs are keyed with UnorderedPair, and a pair already recorded is
                        // skipped before its faces are compared.
                        UnorderedPair<EgressRoom, EgressRoom> up =
                                new UnorderedPair<>(potSubtractor, subtract);
                        if (conflicts.containsKey(up))
                            continue;

                        // only consider faces shared with the room
                        List<Face> commonFaces =
                                potSubtractor.haveCommonFaces(subtract.getModel(), false);
                        // Pairs with no common faces are not recorded.
                        if (commonFaces.isEmpty())
                            continue;

                        // The box grows to cover every shared face, so the warning spans all of
                        // them.
                        AABox bounds = new AABox();
                        for (Face f : commonFaces)
                            bounds.add(f.getBounds());

                        conflicts.put(up, bounds);
                    }
                }
            }
        });

        // Room names and coordinates are HTML-escaped before going into the warning report.
        for (Map.Entry<UnorderedPair<EgressRoom, EgressRoom>, AABox> entry : conflicts.entrySet())
            d_warnings.addWarning(new Warning(guiUtil.escapeHTML(
                    String.format(Intl.intl("Overlap detected between rooms %s and %s {%s -> %s}"),
                            entry.getKey().v1.getName(), entry.getKey().v2.getName(),
                            entry.getValue().getMin().toString(), entry.getValue().getMax().toString())),
                    Intl.intl("Manual fix recommended.")));

        tempmd.loadFrom(new MerlinData(false));

        // Only warnings are added, so this step never marks the model modified.
        return false; // modified never true
    }

    /**
     * Turns assisted evacuation roles stored on profiles into behaviors. Agents needing help get a
     * behavior starting with WaitForAssistance for their helping teams, helpers one starting with
     * AssistOccupants for their team, each followed by the old behavior's actions. Source behavior
     * weights are redistributed the same way, roles are removed from shared profiles, unreferenced
     * old behaviors are deleted and the new ones added under unique names.
     */
    private static boolean convertPre119AssistedEvac(MerlinData md)
    {
        boolean modified = false;

        Set<EgressAgent> agentsNeedingAssistance = new LinkedIdentityHashSet<>();
        Map<EgressAgent, AssistedEvacTeam> assistantTeams = new LinkedIdentityHashMap<>();

        for (EgressAgent agent : md.agents.flatten(EgressAgent.class))
        {
            // Read before the role is removed below, since after removal it would always be false.
            boolean definedLocally = agent.getProfile().isDefinedLocally(OccProfile.PROP_ASSISTED_EVAC_ROLE);
            merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role =
                    agent.getProfile().getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
            // The role is read through the profile, so an inherited role counts; only a local role
            // is written back as a requires-assistance flag.
            agent.getProfile().remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);
            // NONE skips the rest of the loop body, so such agents get no requires-assistance
            // value even when their role was local.
            switch (role.type)
            {
                case NONE:
                    continue;
                case ASSISTING:
                    assistantTeams.put(agent, role.d_assistWithTeam);
                    break;
                case NEEDS_ASSISTANCE:
                    assert role.d_requiresAssistance;
                    agentsNeedingAssistance.add(agent);
                    break;
                default:
                    break;
            }

            // The Urn holds a single Boolean, so the stored flag is constant for the agent.
            if (definedLocally)
                agent.getProfile().setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE,
                        new Urn(new Boolean[] {role.d_requiresAssistance}));
        }

        // For each agent needing help, the teams that will assist it; insertion order follows the
        // team loop below.
        Map<EgressAgent, Set<AssistedEvacTeam>> clientTeams = new LinkedIdentityHashMap<>();
        Function<EgressAgent, Set<AssistedEvacTeam>> newClientTeamSet =
                a -> new LinkedIdentityHashSet<>();

        Set<AssistedEvacTeam> assistAllTeams = new IdentityHashSet<>();
        Collection<AssistedEvacTeam> allTeams =
                md.assistedEvacTeams.flatten(AssistedEvacTeam.class);
        for (AssistedEvacTeam team : allTeams)
        {
            // removeProperty returns the old value while deleting it from the team, so each team's
            // legacy settings are read and cleared in one step.
            boolean assistAll = team.removeProperty(AssistedEvacTeam.PROP_ASSIST_ALL);
            AssistOccupantsOrder order = team.removeProperty(AssistedEvacTeam.PROP_ASSIST_ORDER);
            List<EgressAgent> toAssist = team.removeProperty(AssistedEvacTeam.PROP_OCCS_TO_ASSIST);

            // Teams that assist all take every agent collected above; other teams take their own
            // stored list.
            Collection<EgressAgent> assist = assistAll ? agentsNeedingAssistance : toAssist;
            for (EgressAgent agent : assist)
                clientTeams.computeIfAbsent(agent, newClientTeamSet).add(team);

            // Only input-preference order keeps the team's list, now as its assist order.
            if (order == AssistOccupantsOrder.INPUT_PREFERENCE)
                team.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, toAssist);

            if (assistAll)
                assistAllTeams.add(team);
            modified = true;
        }

        // a team set containing every team is stored as an empty set
        for (Set<AssistedEvacTeam> clientTeam : clientTeams.values())
            if (clientTeam.size() == allTeams.size())
                clientTeam.clear();
        // Likewise for the set used by sources' needs-assistance profiles: when every team assists
        // all, it becomes empty. Example: with 3 teams all assisting all, both the per-agent sets
        // and this set end up empty.
        if (assistAllTeams.size() == allTeams.size())
            assistAllTeams.clear();

        // Old behaviors replaced for some agent; deleted at the end only if nothing still refers
        // to them.
        Set<Behavior> oldBehaviors = new IdentityHashSet<>();
        List<Behavior> newBehaviors = new ArrayList<>();

        // Fixed seed so new behavior colors repeat across loads of the same file.
        Random crand = new Random(8688608595224859195L);
        // Builds a behavior with the old name and a fresh color: the assist action first, then a
        // Wait for the old initial delay unless it is a constant zero, then the old behavior's
        // actions. Each built behavior is kept for insertion at the end.
        BiFunction<Behavior, IBehaviorAction, Behavior> convertBehavior = (oldBehavior, assistAction) -> {
            IDistributedVal<UnitDouble> initDelay = oldBehavior.getInitialDelay();
            Behavior newBehavior = new Behavior(oldBehavior.getName());
            newBehavior.setColor(MerlinUtil.newRandomOccColor(crand));
            newBehavior.add(assistAction);
            // Only a ConstantCurve with a raw value of exactly 0 skips the Wait; any other curve
            // adds one.
            if (!(initDelay instanceof ConstantCurve) ||
                    ((ConstantCurve)initDelay).getValue().getRawValue() != 0)
                newBehavior.add(new Wait(initDelay));
            newBehavior.addAll(oldBehavior.getMembers());
            newBehaviors.add(newBehavior);
            return newBehavior;
        };

        // Keyed by team set and old behavior, so agents sharing both get one new behavior; source
        // conversion below uses the same map and can reuse it.
        Map<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> newClientBehaviors = new HashMap<>();
        Function<Pair<Set<AssistedEvacTeam>, Behavior>, Behavior> convertClientBehavior = pair -> {
            Set<AssistedEvacTeam> teams = pair.v1;
            Behavior oldBehavior = pair.v2;
            return convertBehavior.apply(oldBehavior, new WaitForAssistance(teams));
        };

        for (Map.Entry<EgressAgent, Set<AssistedEvacTeam>> entry : clientTeams.entrySet())
        {
            EgressAgent agent = entry.getKey();
            Behavior oldBehavior = agent.getBehavior();

            Behavior newBehavior = newClientBehaviors.computeIfAbsent(
                    new Pair<>(entry.getValue(), oldBehavior),
                    convertClientBehavior);

            // The old behavior becomes a deletion candidate, checked for remaining references at
            // the end.
            oldBehaviors.add(oldBehavior);
            agent.setBehavior(newBehavior);
            modified = true;
        }

        // Keyed by team and old behavior, shared between agent and source conversion just like the
        // client map.
        Map<Pair<AssistedEvacTeam, Behavior>, Behavior> newAssistantBehaviors = new HashMap<>();
        Function<Pair<AssistedEvacTeam, Behavior>, Behavior> convertAssistantBehavior = pair -> {
            AssistedEvacTeam team = pair.v1;
            Behavior oldBehavior = pair.v2;
            return convertBehavior.apply(oldBehavior, new AssistOccupants(team));
        };

        for (Map.Entry<EgressAgent, AssistedEvacTeam> entry : assistantTeams.entrySet())
        {
            EgressAgent agent = entry.getKey();
            Behavior oldBehavior = agent.getBehavior();
            Behavior newBehavior = newAssistantBehaviors.computeIfAbsent(
                    new Pair<>(entry.getValue(), oldBehavior),
                    convertAssistantBehavior);

            oldBehaviors.add(oldBehavior);
            agent.setBehavior(newBehavior);
            modified = true;
        }

        // Weights landing on the same behavior are summed.
        BiFunction<Double, Double, Double> addDbls = (v1,v2) -> v1 + v2;
        // A source's behavior weights are multiplied by its profile weights and reassigned by
        // role. Example: profile P without a role at 0.7, profile Q needing help at 0.3 and
        // behavior B at 1.0 give B 0.7 and a new waiting behavior 0.3.
        for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class))
        {
            Map<Behavior, Double> behaviors =
                    os.get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
            Map<OccProfile, Double> profiles =
                    os.get(OccSourceObj.PROP_PROFILE_DIST).getWeights();

            Map<Behavior, Double> newBehaviorWeights = new IdentityHashMap<>();
            boolean osModified = false;
            for (Map.Entry<OccProfile, Double> pentry : profiles.entrySet())
            {
                OccProfile profile = pentry.getKey();
                merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role =
                        profile.getProperty(OccProfile.PROP_ASSISTED_EVAC_ROLE);
                // Roles are still present on shared profiles here; they are removed in the loop
                // after this one.
                double pfactor = pentry.getValue();

                switch (role.type)
                {
                    case NONE:
                        for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet())
                        {
                            double bfactor = bentry.getValue();
                            double newFactor = pfactor * bfactor;
                            newBehaviorWeights.merge(bentry.getKey(), newFactor, addDbls);
                        }
                        break; // not modified
                    case ASSISTING:
                        for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet())
                        {
                            double bfactor = bentry.getValue();
                            double newFactor = pfactor * bfactor;
                            Behavior newBehavior =
                                    newAssistantBehaviors.computeIfAbsent(
                                            new Pair<>(role.d_assistWithTeam, bentry.getKey()),
                                            convertAssistantBehavior);
                            newBehaviorWeights.merge(newBehavior, newFactor, addDbls);
                        }
                        osModified = true;
                        break;
                    case NEEDS_ASSISTANCE:
                        for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet())
                        {
                            double bfactor = bentry.getValue();
                            double newFactor = pfactor * bfactor;
                            Behavior newBehavior = newClientBehaviors.computeIfAbsent(
                                    new Pair<>(assistAllTeams, bentry.getKey()),
                                    convertClientBehavior);
                            newBehaviorWeights.merge(newBehavior, newFactor, addDbls);
                        }
                        osModified = true;
                        break;
                }
            }

            // Sources whose profiles all have no role keep their original distribution.
            if (!osModified)
                continue;

            // The merged weights become the source's new behavior distribution; each case above
            // contributes pfactor times bfactor.
            IUrn<Behavior> newBehaviorDist = UrnUtil.newUrn(newBehaviorWeights);
            os.set(OccSourceObj.PROP_BEHAVIOR_DIST, newBehaviorDist);
            modified = true;
        }

        // just delete other assigned roles now
        for (OccProfile profile : md.profiles.flatten(OccProfile.class))
        {
            // A removed role that required assistance becomes a constant true requires-assistance
            // flag on the shared profile.
            merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole role =
                    profile.remove(OccProfile.PROP_ASSISTED_EVAC_ROLE);
            if (role != null && role.d_requiresAssistance)
                profile.setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE,
                        new Urn(new Boolean[] {true}));
            modified |= role != null;
        }

        // delete behaviors no longer used by occupants
        Set<Behavior> usedBehaviors = Dependencies.getObjReferences(md, Behavior.class,
                Filters.accept(oldBehaviors, IMerlinObj.class));
        // Only old behaviors nothing in the model still refers to remain in the set and are
        // deleted.
        oldBehaviors.removeAll(usedBehaviors);
        for (Behavior behavior : oldBehaviors)
        {
            Composite<Behavior> parent = Composite.findParent(md.behaviors, behavior);
            assert parent != null;
            if (parent != null)
            {
                parent.remove(behavior);
                modified = true;
            }
        }

        // insert new behaviors
        NameGenerator behaviorNames = new NameGenerator(Intl.intl("Behavior"), 2, false);
        // Existing behavior names are registered first and each new name is registered as soon as
        // it is given, so later names are generated with the earlier ones taken into account.
        behaviorNames.registerNames(theUtil.map(md.behaviors.flatten(Behavior.class),
                b -> b.getName()));
        for (Behavior behavior : newBehaviors)
        {
            String newName = behaviorNames.generateValidName(behavior.getName());
            behavior.setName(newName);
            behaviorNames.registerName(newName);

            md.behaviors.add(behavior);
        }

        return modified;
    }

    /**
     * Fixes the data so that the selection model is empty.
     * @param md MerlinData
     *
     * @return True if a change was made
     */
    private static boolean fixPre126SelectionModel(MerlinData md)
    {
        // Returns true only when something was selected before clearing.
        int numPrevSelected = md.selection.getSelectionCount();
        md.selection.clear();
        return numPrevSelected > 0;
    }

    /**
     * True when the profile defines spacing locally with a value different from the property's
     * default value.
     */
    private static boolean checkProfileForDeprecatedSeparation(OccProfile occProfile)
    {
        return occProfile.isDefinedLocally(OccProfile.PROP_SPACING) &&
                !((OccProfile.Spacing)
                        occProfile.getProperty(OccProfile.PROP_SPACING))
                        .equals(OccProfile.PROP_SPACING.defVal);
    }

    /**
     * Asks only when force separation is on and some shared profile or agent profile has
     * non-default local spacing; the model changes only when the answer is yes.
     */
    private static boolean promptPre139SocialDistancing(MerlinData md, DecisionMaker dm)
            throws CancellationException
    {
        boolean distancingParamsConflict = false;
        // Short-circuit evaluation skips the agent scan once a shared profile conflicts.
        if (md.simParams.forceSeparation)
            distancingParamsConflict =
                    md.profiles.flatten(OccProfile.class).stream().anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation) ||
                    md.agents.flatten(EgressAgent.class).stream()
                            .map(a -> a.getProfile())
                            .anyMatch(MerlinOIS::checkProfileForDeprecatedSeparation);

        // The decision maker is called only when a conflict exists, since && evaluates left to
        // right.
        if (distancingParamsConflict && dm.pre139ConvertToSocialDistance.getAsBoolean())
        {
            int[] nconverted = convertPost139SocialDistancing(md);
            LOGGER.info(String.format("Converted %d profiles, %d agents", nconverted[0], nconverted[1]));
            return true;
        }
        return false;
    }

    /**
     * Turns force separation off and replaces each non-default local spacing with a social
     * distance curve of the same kind: uniform, standard normal, log-normal, or constant for
     * anything else. Returns the counts of converted shared profiles and agents, in that order.
     */
    private static int[] convertPost139SocialDistancing(MerlinData md)
    {
        md.simParams.forceSeparation = false;
        // Returns false and changes nothing for a profile whose spacing is not local or equals the
        // default.
        Function<OccProfile, Boolean> convertProfile = (OccProfile prof) -> {
            if (!checkProfileForDeprecatedSeparation(prof))
                return false;

            OccProfile.Spacing spacing = prof.getProperty(OccProfile.PROP_SPACING);
            // The average of the profile's diameter property; only the distance-type helpers use
            // it.
            UnitDouble diameter = prof.getProperty(OccProfile.PROP_DIAMETER).getAvg();
            if (spacing.val instanceof UniformCurve)
            {
                switch (spacing.type) {
                    case AREA:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getUniformSocialDistanceArea(spacing, diameter));
                        break;
                    case DENSITY:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getUniformSocialDistanceDensity(spacing, diameter));
                        break;
                    default:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getUniformSocialDistance(spacing, diameter));
                        break;
                }
            }
            else if (spacing.val instanceof StdNormCurve)
            {
                switch (spacing.type) {
                    case AREA:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getStdNormSocialDistanceArea(spacing, diameter)); break;
                    case DENSITY:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getStdNormSocialDistanceDensity(spacing, diameter)); break;
                    default:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getStdNormSocialDistance(spacing, diameter)); break;
                }
            }
            else if (spacing.val instanceof LogNormCurve)
            {
                switch (spacing.type) {
                    case AREA:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getLogNormSocialDistanceArea(spacing, diameter)); break;
                    case DENSITY:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getLogNormSocialDistanceDensity(spacing, diameter)); break;
                    default:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getLogNormSocialDistance(spacing, diameter)); break;
                }
            }
            else
            {
                switch (spacing.type) {
                    case AREA:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getConstantSocialDistanceArea(spacing, diameter)); break;
                    case DENSITY:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getConstantSocialDistanceDensity(spacing, diameter)); break;
                    default:
                        prof.setProperty(OccProfile.PROP_SOCIAL_DIST,
                                getConstantSocialDistance(spacing, diameter)); break;
                }
            }
            // The old spacing is removed only after the new social distance has been set.
            prof.remove(OccProfile.PROP_SPACING);
            return true;
        };

        // Shared profiles are converted before agents, so the parent check below already sees
        // their new social distance.
        int nProfiles = 0;
        for (OccProfile profile : md.profiles.flatten(OccProfile.class))
            if ( convertProfile.apply(profile))
                ++nProfiles;

        int nOccs = 0;
        for (EgressAgent agent : md.agents.flatten(EgressAgent.class))
        {
            OccProfile occProfile = agent.getProfile();
            // Only agents with local spacing are considered.
            boolean isLocal = occProfile.isDefinedLocally(OccProfile.PROP_SPACING);
            if (isLocal)
            {
                // An agent whose local spacing equals the default, under a parent with a local
                // social distance, is given a disabled social distance in meters instead.
                if (convertProfile.apply(occProfile))
                    ++nOccs;
                else if (occProfile.getProfParent().isDefinedLocally(OccProfile.PROP_SOCIAL_DIST))
                {
                    occProfile.setProperty(OccProfile.PROP_SOCIAL_DIST,
                            new DisabledCurve(SI.METER));
                    ++nOccs;
                }
            }
        }
        return new int[] { nProfiles, nOccs };
    }

    /**
     * Picks the unit the stored spacing values are read in: per square meter for density, square
     * meters for area, meters otherwise.
     */
    private static Unit getSocialDistanceUnit(OccProfile.Spacing spacing)
    {
        if (spacing.type.equals(OccProfile.SpacingType.DENSITY))
            return Unit.ONE.divide(SI.METER.pow(2));
        else if (spacing.type.equals(OccProfile.SpacingType.AREA))
            return SI.METER.pow(2);
        else
            return SI.METER;
    }

    /**
     * The average spacing in meters plus the diameter. Example: spacing 0.5 m and diameter 0.45 m
     * give 0.95 m.
     */
    private static ConstantCurve getConstantSocialDistance(OccProfile.Spacing spacing,
                                                           UnitDouble diameter)
    {
        return new ConstantCurve(new UnitDouble(spacing.val.getAvg()
                .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
    }

    /**
     * The average density is converted with getComfortDistanceFromDensity and a second argument of
     * 0; the diameter is not added.
     */
    private static ConstantCurve getConstantSocialDistanceDensity(OccProfile.Spacing spacing,
                                                                  UnitDouble diameter)
    {
        return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0),
                SI.METER));
    }

    /**
     * Area per occupant is inverted to a density first. Example: 4 m² per occupant becomes 0.25
     * per m² before conversion.
     */
    private static ConstantCurve getConstantSocialDistanceArea(OccProfile.Spacing spacing,
                                                               UnitDouble diameter)
    {
        return new ConstantCurve(new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                1.0d / spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0),
                SI.METER));
    }

    /**
     * Each bound is read in meters and the diameter is added to it.
     */
    private static UniformCurve getUniformSocialDistance(OccProfile.Spacing spacing,
                                                         UnitDouble diameter)
    {
        return new UniformCurve(
                new UnitDouble(spacing.val.getMin()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
                new UnitDouble(spacing.val.getMax()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
    }

    /**
     * Each area bound is inverted and converted separately; the minimum area gives the first bound
     * and the maximum the second.
     */
    private static UniformCurve getUniformSocialDistanceArea(OccProfile.Spacing spacing,
                                                             UnitDouble diameter)
    {
        return new UniformCurve(
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER));
    }

    /**
     * Bounds are swapped: the maximum density gives the first bound and the minimum the second.
     */
    private static UniformCurve getUniformSocialDistanceDensity(OccProfile.Spacing spacing,
                                                                UnitDouble diameter)
    {
        return new UniformCurve(
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER));
    }

    /**
     * Min, max, mean and standard deviation are each read in meters, have the diameter added, and
     * are passed in that order.
     */
    private static StdNormCurve getStdNormSocialDistance(OccProfile.Spacing spacing,
                                                         UnitDouble diameter)
    {
        return new StdNormCurve(
                new UnitDouble(spacing.val.getMin()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
                new UnitDouble(spacing.val.getMax()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
                new UnitDouble(spacing.val.getAvg()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
                new UnitDouble(((StdNormCurve)spacing.val).getStdDev()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
    }

    /**
     * Each of the four parameters is inverted and converted separately, in the same order as the
     * distance case.
     */
    private static StdNormCurve getStdNormSocialDistanceArea(OccProfile.Spacing spacing,
                                                             UnitDouble diameter)
    {
        return new StdNormCurve(
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / ((StdNormCurve)spacing.val).getStdDev()
                                .getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER));
    }

    /**
     * Min and max densities are swapped as in the uniform case; mean and standard deviation are
     * converted as they are.
     */
    private static StdNormCurve getStdNormSocialDistanceDensity(OccProfile.Spacing spacing,
                                                                UnitDouble diameter)
    {
        return new StdNormCurve(
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        ((StdNormCurve)spacing.val).getStdDev()
                                .getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER));
    }

    /**
     * Same parameter handling as getStdNormSocialDistance, applied to a log-normal curve.
     */
    private static LogNormCurve getLogNormSocialDistance(OccProfile.Spacing spacing,
                                                         UnitDouble diameter)
    {
        return new LogNormCurve(
                new UnitDouble(spacing.val.getMin()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
                new UnitDouble(spacing.val.getMax()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
                new UnitDouble(spacing.val.getAvg()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter),
                new UnitDouble(((LogNormCurve)spacing.val).getStdDev()
                        .getValue(getSocialDistanceUnit(spacing)), SI.METER).add(diameter));
    }

    /**
     * Same inversion as getStdNormSocialDistanceArea, applied to a log-normal curve.
     */
    private static LogNormCurve getLogNormSocialDistanceArea(OccProfile.Spacing spacing,
                                                             UnitDouble diameter)
    {
        return new LogNormCurve(
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        1.0d / ((LogNormCurve)spacing.val).getStdDev()
                                .getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER));
    }

    /**
     * Same swapping as getStdNormSocialDistanceDensity, applied to a log-normal curve.
     */
    private static LogNormCurve getLogNormSocialDistanceDensity(OccProfile.Spacing spacing,
                                                                UnitDouble diameter)
    {
        return new LogNormCurve(
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        spacing.val.getMax().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        spacing.val.getMin().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        spacing.val.getAvg().getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER),
                new UnitDouble(OccProfile.getComfortDistanceFromDensity(
                        ((LogNormCurve)spacing.val).getStdDev()
                                .getValue(getSocialDistanceUnit(spacing)), 0),
                        SI.METER));
    }

    /**
     * An elevator whose initial room is not one of its own members is reset to its discharge room,
     * with one warning per elevator.
     */
    private boolean fixPre145ElevatorInitRoom(MerlinData md)
    {
        boolean modified = false;
        for (Elevator elev : md.elevators.flatten(Elevator.class))
        {
            ElevatorRoom room = elev.getInitRoom();
            if (!elev.contains(room))
            {
                elev.setInitRoom(elev.getDischargeRoom());
                addWarning(String.format(Intl.intl("Elevator \"%1$s\" referenced an invalid initial floor."),
                                                        elev.getName()),
                                                        Intl.intl("Reset the initial floor to the discharge floor."));
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Repairs agent profiles whose parent is not in the profile tree. A parent whose hasher
     * matches an existing profile is replaced by that profile; a parent with no match is added to
     * the tree under a unique name. Each missing parent is looked up once, and the hash table is
     * built only on the first miss.
     */
    private static boolean fixOccProfileRefs(MerlinData md)
    {
        Map<OccProfile.PropHasher, OccProfile> profileHash = null;
        // Missing parent to replacement; a null value records a parent already looked up with no
        // match.
        Map<OccProfile, OccProfile> replacementProfs = new IdentityHashMap<>();
        // Unmatched parents, in first-seen order, to be added to the tree.
        Set<OccProfile> newProfiles = new LinkedIdentityHashSet<>();

        boolean modified = false;
        for (EgressAgent agent : md.agents.flatten(EgressAgent.class))
        {
            OccProfile parent = agent.getProfile().getProfParent();
            if (!md.profiles.containsDeep(parent))
            {
                if (profileHash == null)
                {
                    profileHash = new HashMap<>();
                    for (OccProfile profile : md.profiles.flatten(OccProfile.class))
                        profileHash.put(profile.getHasher(), profile);
                }

                OccProfile profile = replacementProfs.get(parent);
                // containsKey tells a parent already looked up with no match, stored as null, from
                // one not yet looked up.
                if (profile == null && !replacementProfs.containsKey(parent))
                {
                    profile = profileHash.get(parent.getHasher());
                    replacementProfs.put(parent, profile);
                    if (profile == null)
                        newProfiles.add(parent);
                }

                // Agents whose parent had no match keep it; that parent is added to the tree
                // below.
                if (profile != null)
                {
                    agent.getProfile().setProfParent(profile);
                    modified = true;
                }
            }
        }
        // Adding unmatched parents is itself a change.
        modified |= !newProfiles.isEmpty();

        if (!newProfiles.isEmpty())
        {
            // A fresh generator with the profile generator's base name and width, fed every
            // existing name, so new names avoid existing ones and each other.
            NameGenerator names = new NameGenerator(md.profNameGen.getBaseName(),
                    md.profNameGen.getMinNumWidth(), false);
            for (OccProfile existing : md.profiles.flatten(OccProfile.class))
                names.registerName(existing.getName());
            for (OccProfile newProf : newProfiles)
            {
                String newName = names.generateValidName(newProf.getName());
                newProf.setName(newName);
                names.registerName(newName);
            }

            md.profiles.addAll(newProfiles);
        }

        return modified;
    }

    /**
     * Adds a final action to behaviors that can end without one. Behaviors reached only by
     * occupants or sources get RemoveOcc; those reached only from ChangeBehavior actions get
     * ResumePrior. Behaviors in both sets or in neither are left alone, as are those whose last
     * action must be last or that isBehaviorTerminal reports.
     */
    private boolean addPre146MissingTerminalActions(MerlinData md)
    {
        boolean modified = false;
        // Behaviors used by agents directly or by any source's behavior distribution, compared by
        // identity.
        Set<Behavior> behaviorsRefedByOccs = new IdentityHashSet<>();
        md.agents.flatten(EgressAgent.class).stream()
                .map(agent -> agent.getBehavior())
                .forEach(b -> behaviorsRefedByOccs.add(b));
        md.occSources.flatten(OccSourceObj.class).stream()
                .flatMap(source -> source.get(OccSourceObj.PROP_BEHAVIOR_DIST)
                        .getWeights().keySet().stream())
                .forEach(b -> behaviorsRefedByOccs.add(b));

        // Behaviors named as targets by any ChangeBehavior action.
        Set<Behavior> behaviorsRefedByBehaviors = new IdentityHashSet<>();
        md.behaviors.flatten(Behavior.class).stream()
                .flatMap(behavior -> behavior.getMembers(ChangeBehavior.class).stream())
                .forEach(cb -> behaviorsRefedByBehaviors.addAll(cb.getAllTargetBehaviors()));

        for (Behavior behavior : md.behaviors.flatten(Behavior.class))
        {
            // An empty behavior has no last action and is always considered for a new one.
            Optional<IBehaviorAction> lastAction = behavior.getLastAction();
            if (lastAction.isPresent() &&
                (lastAction.get().mustBeLast() || MerlinUtil.isBehaviorTerminal(behavior)))
                continue;

            if (!behaviorsRefedByOccs.contains(behavior) &&
                behaviorsRefedByBehaviors.contains(behavior)) // force ResumePrior
            {
                behavior.add(new ResumePrior());
                modified = true;
            }
            else if (behaviorsRefedByOccs.contains(behavior) &&
                !behaviorsRefedByBehaviors.contains(behavior)) // force RemoveOcc
            {
                behavior.add(new RemoveOcc());
                modified = true;
            }
        }

        return modified;
    }

    /**
     * Translates two legacy smoke switches into each profile's speed-in-smoke setting: data on
     * with slowing on gives the legacy default, data on with slowing off gives disabled. With
     * smoke data off, no profile changes and the result is false.
     */
    private boolean handlePre0150VelInSmoke(MerlinData md)
    {
        boolean legacyUsingSmv = md.simParams.smvDataEnable;
        boolean legacyCheckboxEnabled = md.simParams.smvSmokeSlowEnable;

        boolean modified = false;
        for (OccProfile prof : md.profiles.flatten(OccProfile.class))
            if (legacyUsingSmv && legacyCheckboxEnabled)
            {
                prof.setProp(OccProfile.PROP_SPEED_IN_SMOKE, new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.LEGACY_DEFAULT));
                modified = true;
            }
            else if (legacyUsingSmv && !legacyCheckboxEnabled)
            {
                prof.setProp(OccProfile.PROP_SPEED_IN_SMOKE, new OccProfile.SpeedInSmokeConfig(SpeedInSmoke.Data.DISABLED));
                modified = true;
            }

        return modified;
    }

    /**
     * Called while pre-VER_0152 rooms are deserialized. A room needing geometry cleanup is queued
     * for cleanupRooms; a room with blockages is paired with its legacy form for
     * readPre152BlockageTopology and addPre0152Blockages, while one without is not recorded.
     */
    public void addPre152Room(merlin.legacy.v0151.data.egress.geom.EgressRoom legRoom, EgressRoom currRoom,
                              boolean geomNeedsCleanup)
    {
        if (geomNeedsCleanup)
            d_roomsNeedingCleanup.add(currRoom);
        if (legRoom.d_blockages.isEmpty())
            return;
        d_pre152Rooms.put(currRoom, legRoom);
    }

    /**
     * Reads blockage topology from this stream for a room registered by addPre152Room, so it has
     * to be called at the matching point of that room's deserialization; an unregistered room
     * reads nothing.
     */
    public void readPre152BlockageTopology(EgressRoom room)
            throws IOException, ClassNotFoundException
    {
        merlin.legacy.v0151.data.egress.geom.EgressRoom legRoom = d_pre152Rooms.get(room);
        if (legRoom != null)
            for (EgressBlockage legBlkg : legRoom.d_blockages.values())
                legBlkg.readTopology(this);
    }

    /**
     * Converts each recorded legacy blockage and adds it to the model's blockage group, then
     * deselects legacy blockage objects. Returns true whenever the group is non-empty afterwards.
     */
    private boolean addPre0152Blockages(MerlinData md)
    {
        for (Map.Entry<EgressRoom, merlin.legacy.v0151.data.egress.geom.EgressRoom> entry : d_pre152Rooms.entrySet())
            for (EgressBlockage lblkg : entry.getValue().d_blockages.values())
            {
                merlin.data.egress.blockages.EgressBlockage blkg = lblkg.fromLegacy(entry.getValue());
                md.blockages.add(blkg);
            }
        
        // deselect any legacy blockage entries in the selection
        List<EgressBlockage> legSelBlkgs = (List<EgressBlockage>)md.selection.flatten(EgressBlockage.class).stream().collect(Collectors.toList());
        md.selection.deselectAll(legSelBlkgs);
        
        return !md.blockages.isEmpty();
    }
    
    private boolean regeneratePre0153ResultsIds(MerlinData md)
    {
        // hash the group sizes to get a model-dependent random number seed
        int modelHash = md.getChildren().stream().filter(child -> Composite.class.isInstance(child))
                                                 .map(child -> (Composite<?>)child)
                                                 .map(child -> Integer.toString(child.flatten().size()))
                                                 .collect(Collectors.joining("-"))
                                                 .hashCode();
        
        // Seeded by the model's group sizes, so the same model gets the same ids. Example: child
        // groups with 3, 0 and 12 members give "3-0-12", and that string's hashCode is the seed.
        ResultsIdGen ids = new ResultsIdGen(modelHash);
        boolean modified = false;
        // modified becomes true as soon as one object exists.
        for (AMerlinObj obj : MerlinUtil.flatten(md.getChildren(), AMerlinObj.class))
        {
            obj.generateResultsIds(ids);
            modified = true; // always modified
        }
        // Parts outside the child list get ids from the same generator afterwards, in this order,
        // so reordering these calls changes the ids.
        md.selection.generateResultsIds(ids);
        md.json.generateResultsIds(ids);
        md.customScripts.generateResultsIds(ids);
        md.floorSortOptions.generateResultsIds(ids);
        md.viewProps.generateResultsIds(ids);
        md.actionProps.generateResultsIds(ids);
        
        return modified;
    }

    /**
     * When smoke data is on and the relative form of the stored path names an existing file, the
     * stored path is replaced by that relative form; otherwise nothing changes and the result is
     * false.
     */
    private boolean convertSmvPathToRelative(MerlinData md)
    {
        if (!md.simParams.smvDataEnable)
            return false;

        File relFile = MerlinUtil.relativizeFile(md, md.simParams.smvDataFileName).toFile();
        if (relFile.exists())
        {
            md.simParams.smvDataFileName = MerlinUtil.relativizeFile(md, md.simParams.smvDataFileName).toString();
            return true;
        }
        return false;
    }

    /**
     * Only adds a notice; returns false so it does not mark the model modified.
     */
    private boolean warnPre0158CongestionCalculation(MerlinData md)
    {
        addWarning(Intl.intl("Congestion (formerly \"jam time\") is no longer calculated using " +
                "current occupant velocity. Congestion outputs will differ from prior versions."),
                Intl.intl("Congestion is now calculated using the average speed over a time interval set " +
                        "in [Sim Params->Output]. This prevents resetting congestion values after small " +
                        "movements."));
        return false;
    }

    /**
     * Replaces string tags on profiles and ChangeTags actions with Tag objects, creating one Tag
     * per distinct string and adding them all to the model's tag group. The legacy properties are
     * declared locally with their stored ids so old values can be read. Returns true only when at
     * least one tag string was found.
     */
    private boolean upgradePre168Tags(MerlinData md)
    {
        // newTags yields one Tag per string and tagSetCache one Tag set per distinct string set.
        // Example: two profiles tagged {"a","b"} share a single set holding Tag a and Tag b.
        Map<String, Tag> newTags = new LinkedHashMap<>();
        Map<Set<String>, Set<Tag>> tagSetCache = new HashMap<>();

        Function<Set<String>, Set<Tag>> getTags =
                strTags -> tagSetCache.computeIfAbsent(strTags, stags ->
                        stags.stream().map(strTag -> newTags.computeIfAbsent(strTag,
                                key -> new Tag(key)))
                                .collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>())));

        // Declares the legacy tags property with its stored id so values read from older files can
        // be looked up and removed.
        OccProfile.Prop<IUrn<Set<String>>> PROP_TAGS
                = new OccProfile.Prop<>(OccProfile.Group.NONE, "OccProfile.TAGS", 1063700865834L,
                    new Urn(Collections.singleton(Collections.emptySet())), false,
                    Intl.intl("Tags"), Intl.intl("Defines the occupant's initial tags."),
                    null, v -> v, null, null);

        Function<OccProfile, Boolean> updateProf = (OccProfile prof) -> {
            if (!prof.isDefinedLocally(PROP_TAGS))
                return false;

            IUrn<Set<String>> prevTags = prof.getProperty(PROP_TAGS);
            // Stored tag urns are expected to be constant, so only the first entry is used.
            assert prevTags.isConstant();
            Set<String> first = prevTags.stream().findFirst().orElse(null);
            assert first != null;
            if (first != null)
            {
                Set<Tag> tags = getTags.apply(first);
                prof.setProp(OccProfile.PROP_TAGS, tags);
            }
            // The legacy property is removed even when the urn held no entry.
            prof.remove(PROP_TAGS);
            return true;
        };

        // Shared profiles are processed first, then each agent's own profile, through the same
        // cache.
        for (OccProfile prof : md.profiles.flatten(OccProfile.class))
            updateProf.apply(prof);
        for (EgressAgent agent : md.agents.flatten(EgressAgent.class))
            updateProf.apply(agent.getProfile());

        // Legacy ChangeTags property, read by id so each action's string set can be converted.
        IPropertySet.Prop<Set<String>> TAGS =
                new IPropertySet.Prop<>(262350898,
                        Collections.emptySet());
        for (ChangeTags ct : md.behaviors.flatten(ChangeTags.class))
        {
            Set<String> strTags = ct.get(TAGS);
            ct.set(ChangeTags.TAGS, getTags.apply(strTags));
        }

        // Tags are added in the order their strings were first met.
        md.tags.addAll(newTags.values());
        return !newTags.isEmpty();
    }

    /**
     * Only warns; tours stay in the model unchanged.
     */
    private void checkForTours(MerlinData md)
    {
        Collection<CameraTour> tours = md.cameras.flatten(CameraTour.class);
        if (!tours.isEmpty())
            addWarning(String.format(Intl.intl("Model contains %d tour(s) created in a previous version."),
                                                                              tours.size()),
                       Intl.intl("Tours will still be accessible in the Results, but are not editable in Pathfinder."));
    }

    /**
     * The warning depends only on the ex_enable_scripting system property being absent, whatever
     * its value when it is set.
     */
    private void checkForCustomScripts(MerlinData md)
    {
        if (!md.customScripts.isEmpty() && System.getProperty("ex_enable_scripting") == null)
            addWarning("Model contains custom scripts but ex_enable_scripting is not enabled.",
                       "Scripts will be run by the simulator and cannot be edited.");
    }

    /**
     * Choices readModel needs during upgrade; callers can replace either supplier, for example to
     * prompt a user. The defaults take the new pre-VER_0104 defaults and skip the social
     * distancing conversion.
     */
    public static class DecisionMaker
    {
        public BooleanSupplier pre104UseNewDefaults = () -> true;
        public BooleanSupplier pre139ConvertToSocialDistance = () -> false;
    }

    /**
     * Matches agents to behaviors by exit set and initial delay. Two keys are equal when both
     * fields are equal by equals; neither field may be null, since hashCode and equals call
     * methods on both.
     */
    private static class BehaviorKey
    {
        public final Set<EgressDoor> exits;
        public final IDistributedVal<UnitDouble> delay;

        public BehaviorKey(Set<EgressDoor> exits,
                           IDistributedVal<UnitDouble> delay)
        {
            this.exits = exits;
            this.delay = delay;
        }

        @Override
        public int hashCode()
        {
            // The constant offset doesn't affect matching; keys with equal exits and delays always
            // produce the same hash.
            return 2244410 + exits.hashCode() + delay.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;

            if (!(obj instanceof BehaviorKey))
                return false;

            BehaviorKey bk = (BehaviorKey)obj;
            return exits.equals(bk.exits) && delay.equals(bk.delay);
        }
    }

    /**
     * Registers, for each format version, the stored class names that must resolve to a different
     * class. Each entry pairs a version with the old name and its replacement; addc takes a class
     * object, while addn looks the class up by name and throws a RuntimeException if it is
     * missing.
     */
    private static LegacyDictionary initLegDictionary(int version)
    {
        LegacyDictionary ld = new LegacyDictionary(version);
        TriConsumer<MerlinIO.Version, String, Class<?>> addc = (v, legName, newClazz) -> ld.addLegClass(v.num, legName, newClazz);
        TriConsumer<MerlinIO.Version, String, String> addn = (v, legName, newClazzName) -> {
            try
            {
                Class<?> clazz = Class.forName(newClazzName);
                ld.addLegClass(v.num, legName, clazz);
            }
            catch (ClassNotFoundException e)
            {
                assert false;
                throw new RuntimeException(e);
            }
        };

        // Entries are listed by version; which one applies to this file is decided inside
        // LegacyDictionary from the version it was built with.
        ld.addLegClass(MerlinIO.Version.VER_0001.num, "merlin.data.MerlinData", merlin.legacy.valpha.MerlinData.class);
        ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.OccLocation", OccLocation.class);
        ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.AEgressComp", AEgressComp.class);
        ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressDoor", merlin.legacy.v0009.EgressDoor.class);
        ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressRoom", merlin.legacy.v0009.EgressRoom.class);
        ld.addLegClass(MerlinIO.Version.VER_0009.num, "merlin.data.EgressStair", merlin.legacy.v0009.EgressStair.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.AParametric2D", AParametric2D.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.IParametric2D", IParametric2D.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.IParametric3D", IParametric3D.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.LineSeg2D", LineSeg2D.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.LineSeg3D", LineSeg3D.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerPathIterator", SerPathIterator.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerPathIterator$PathSegment", SerPathIterator.PathSegment.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.data.geom.SerShape", SerShape.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D", Spline2D.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D$Cubic", Spline2D.Cubic.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline2D$Quadratic", Spline2D.Quadratic.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D", Spline3D.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D$Cubic", Spline3D.Cubic.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.Spline3D$Quadratic", Spline3D.Quadratic.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.TrimmedCurve3D", TrimmedCurve3D.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.AModelObj", AModelObj.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Edge", Edge.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.EdgeUse", EdgeUse.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Face", Face.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.FaceLoop", FaceLoop.class);
        // Model is mapped to a library legacy Model class, unlike the other nmt classes in this
        // group, which map to current classes.
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Model", thunderheadeng.legacy.v17.geometry.nmt.Model.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Model$Group", Model.Group.class);
        ld.addLegClass(MerlinIO.Version.VER_0010.num, "merlin.geom.nmt.Vertex", Vertex.class);
        ld.addLegClass(MerlinIO.Version.VER_0011.num, "thunderheadeng.util.theHashSet", theHashSet.class);
        ld.addLegClass(MerlinIO.Version.VER_0011.num, "thunderheadeng.util.theLinkedHashSet", theLinkedHashSet.class);
        ld.addLegClass(MerlinIO.Version.VER_0011.num, "thunderheadeng.util.LinkedIdentityHashSet", merlin.legacy.v0011.thunderheadeng.util.LinkedIdentityHashSet.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AABox", merlin.legacy.v0013.data.geom.AABox.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AGeom", AGeom.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.AOutlinedShape", AOutlinedShape.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Circle", Circle.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.CircularArc", CircularArc.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.ConvexPoly", ConvexPoly.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Ellipse", Ellipse.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.EllipticalArc", EllipticalArc.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.FaceProp", FaceProp.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.FilledShape", FilledShape.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.GeneralShape", GeneralShape.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Geom3D", Geom3D.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.GeomMeta", GeomMeta.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.LineSeg2d", LineSeg2d.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Mesh", Mesh.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Mesh$FaceSet", Mesh.FaceSet.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PlanarGeom", PlanarGeom.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.Point", Point.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PolyLine2d", PolyLine2d.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.geom.PolyLine3d", PolyLine3d.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.image.BGImage", BGImage.class);
        ld.addLegClass(MerlinIO.Version.VER_0013.num, "merlin.data.image.RasterImage", merlin.legacy.v0013.data.image.RasterImage.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.Floor", Floor.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.FloorComposite", FloorComposite.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.FloorSort", FloorSort.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.ConstOccCount", ConstOccCount.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressAgent", EgressAgent.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressAgentComp", EgressAgentComp.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccArea", OccArea.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccAreaMgr", OccAreaMgr.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccLocation", merlin.data.egress.agents.OccLocation.class);
        // The same legacy profile classes are registered again below under the later package name.
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfile", merlin.legacy.v0025.data.egress.agents.OccProfile.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfile$Custom", merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.OccProfileComp", OccProfileComp.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.AEgressComp", merlin.data.egress.geom.AEgressComp.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressDoor", EgressDoor.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressRoom", EgressRoom.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.EgressStair", merlin.legacy.v0015.data.EgressStair.class);
        ld.addLegClass(MerlinIO.Version.VER_0015.num, "merlin.data.BabyNameGen", BabyNameGen.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Flattened", merlin.legacy.v0023.geom.IPropsSrc.Flattened.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Uniform", merlin.legacy.v0023.geom.IPropsSrc.Uniform.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Builder", merlin.legacy.v0023.geom.IPropsSrc.Builder.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPropsSrc$Builder$RangeEntry", merlin.legacy.v0023.geom.IPropsSrc.Builder.RangeEntry.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps", IPrimProps.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$AProps", IPrimProps.AProps.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$GenericProps", IPrimProps.GenericProps.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Face", IPrimProps.Face.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Edge", IPrimProps.Edge.class);
        ld.addLegClass(MerlinIO.Version.VER_0024.num, "merlin.geom.IPrimProps$Vertex", IPrimProps.Vertex.class);
        ld.addLegClass(MerlinIO.Version.VER_0026.num, "merlin.data.egress.agents.OccProfile", merlin.legacy.v0025.data.egress.agents.OccProfile.class);
        ld.addLegClass(MerlinIO.Version.VER_0026.num, "merlin.data.egress.agents.OccProfile$Custom", merlin.legacy.v0025.data.egress.agents.OccProfile.Custom.class);
        ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressScript$EventType", EgressScript.EventType.class);
        ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressScript$TimeBasedEvent", EgressScript.TimeBasedEvent.class);
        ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressState", EgressState.class);
        ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.EgressBlockage", merlin.legacy.v0029.data.egress.geom.EgressBlockage.class);
        ld.addLegClass(MerlinIO.Version.VER_0030.num, "merlin.data.egress.geom.SpeedModifier", SpeedModifier.class);
        ld.addLegClass(MerlinIO.Version.VER_0031.num, "merlin.data.image.Texture", Texture.class);
        ld.addLegClass(MerlinIO.Version.VER_0110.num, "merlin.data.material.PlanarCoordMapper", PlanarCoordMapper.class);
        // From here entries go through the addc and addn helpers, which register with the same
        // version numbers.
        addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.ConstantCurve", ConstantCurve.class);
        addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.InfiniteUrn", InfiniteUrn.class);
        addn.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.InfiniteUrn$Entry", "thunderheadeng.util.stat.InfiniteUrn$Entry");
        addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.LogNormCurve", LogNormCurve.class);
        addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.StdNormCurve", StdNormCurve.class);
        addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.UniformCurve", UniformCurve.class);
        addc.accept(MerlinIO.Version.VER_0115, "merlin.data.stat.Urn", Urn.class);
        addc.accept(MerlinIO.Version.VER_0117, "merlin.data.egress.scripting.Behavior", merlin.legacy.v0116.data.egress.scripting.Behavior.class);
        addc.accept(MerlinIO.Version.VER_0118, "inferno.data2.ai.AssistedEvacuationData$AssistedEvacuationRoleType", AssistedEvacuationData.AssistedEvacuationRoleType.class);
        addc.accept(MerlinIO.Version.VER_0119, "merlin.data.egress.agents.OccProfile$AssistedEvacRole", merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.class);
        addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressCorridor", EgressCorridor.class);
        addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressCorridor$DoorInfo", EgressCorridor.DoorInfo.class);
        addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressStair", merlin.legacy.v0121.data.egress.geom.EgressStair.class);
        addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.geom.EgressDoor", merlin.legacy.v0121.data.egress.geom.EgressDoor.class);
        addc.accept(MerlinIO.Version.VER_0122, "merlin.data.egress.elevators.ElevatorDoor", merlin.legacy.v0121.data.egress.elevators.ElevatorDoor.class);
        addc.accept(MerlinIO.Version.VER_0142, "merlin.data.egress.scripting.QueueObjectComp", QueueObjectComp.class);
        addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.agents.OccLocObj", OccLocObj.class);
        addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.agents.OccLocObjComp", OccLocObjComp.class);
        addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.scripting.AbandonOccLocs", AbandonOccLocs.class);
        addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.scripting.AbandonOccLocs$Which", AbandonOccLocs.Which.class);
        addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.scripting.GotoOccLoc", GotoOccLoc.class);
        addc.accept(MerlinIO.Version.VER_0148, "merlin.data.egress.scripting.GotoOccLoc$Choice", GotoOccLoc.Choice.class);
        addc.accept(MerlinIO.Version.VER_0152, "merlin.data.egress.geom.EgressRoom", merlin.legacy.v0151.data.egress.geom.EgressRoom.class);
        addc.accept(MerlinIO.Version.VER_0152, "merlin.data.egress.geom.EgressBlockage", EgressBlockage.class);
        addc.accept(MerlinIO.Version.VER_0152, "merlin.data.egress.elevators.ElevatorRoom", merlin.legacy.v0151.data.egress.elevators.ElevatorRoom.class);
        addc.accept(MerlinIO.Version.VER_0157, "merlin.data.egress.scripting.Wait", merlin.legacy.v0156.data.egress.scripting.Wait.class);
        addc.accept(MerlinIO.Version.VER_0157, "merlin.data.egress.scripting.WaitForAssistance", merlin.legacy.v0156.data.egress.scripting.WaitForAssistance.class);
        addc.accept(MerlinIO.Version.VER_0157, "merlin.data.egress.scripting.WaitUntil", WaitUntil.class);
        addc.accept(MerlinIO.Version.VER_0157, "merlin.data.egress.scripting.WaitUntilEnd", WaitUntilEnd.class);
        // Elevator and its LevelData are registered at two versions, each with its own legacy
        // class.
        addc.accept(MerlinIO.Version.VER_0159, "merlin.data.egress.elevators.Elevator", merlin.legacy.v0158.data.egress.elevators.Elevator.class);
        addc.accept(MerlinIO.Version.VER_0159, "merlin.data.egress.elevators.Elevator$LevelData", merlin.legacy.v0158.data.egress.elevators.Elevator.LevelData.class);
        addc.accept(MerlinIO.Version.VER_0160, "inferno.elevator.IElevator$Type", IElevator.Type.class);
        addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.Elevator", merlin.legacy.v0160.data.egress.elevators.Elevator.class);
        addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.Elevator$LevelData", merlin.legacy.v0160.data.egress.elevators.Elevator.LevelData.class);
        addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.ITimingModel", ITimingModel.class);
        addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$AccelModel", ITimingModel.AccelModel.class);
        addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$VelModel", ITimingModel.VelModel.class);
        addc.accept(MerlinIO.Version.VER_0161, "merlin.data.egress.elevators.ITimingModel$LegacyModel", ITimingModel.LegacyModel.class);
        addc.accept(MerlinIO.Version.VER_0163, "merlin.data.egress.agents.OccProfile$AttractorRestrictions", merlin.legacy.v0162.data.egress.agents.OccProfile.AttractorRestrictions.class);
        addc.accept(MerlinIO.Version.VER_0163, "merlin.data.egress.agents.OccProfile$AttractorRestrictions$Mode", merlin.legacy.v0162.data.egress.agents.OccProfile.AttractorRestrictions.Mode.class);

        return ld;
    }

    /**
     * Resolves each stored class descriptor in three tiers: the legacy dictionary, then the
     * library resolver, then the default lookup. Before that, two known classes have their stored
     * serialVersionUID rewritten so the default compatibility check accepts the current class.
     */
    @Override
    protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
    {
        String name = osc.getName();

        // replace the stored serialVersionUID of classes whose id changed, so they still resolve
        TriConsumer<String, Long, Long> fixSUID = (cname, oldId, newId) -> {
            // The id is replaced only when both the name and the stored id match, so a descriptor
            // already carrying the new id passes through untouched.
            if (name.equals(cname) && osc.getSerialVersionUID() == oldId) // verify class and serialVersionUID
            {
                try
                {
                    // Writes the descriptor's private final suid field by reflection. A failure is
                    // logged and resolution continues, and deserialization then fails with the
                    // usual serialVersionUID mismatch.
                    theUtil.assignFinalField(osc, ObjectStreamClass.class, "suid", newId);
                }
                catch(Throwable t)
                {
                    LOGGER.log(Level.SEVERE, t.toString(), t);
                }
            }
        };
        fixSUID.accept("merlin.data.image.ImageGroup", -4652532199843815353L, 9212342643049677319L);
        fixSUID.accept("merlin.data.egress.agents.OccProfile$AssistedEvacRole", 1541259293717479369L,
                -2393726934323289716L);

        // A dictionary hit wins over the library resolver and the default lookup.
        Class<?> clazz = d_classLookup.resolveClass(name);
        if (clazz != null)
            return clazz;

        clazz = d_teciio.resolveClass(osc);
        if (clazz != null)
            return clazz;

        // Default lookup by name, which throws ClassNotFoundException when the class is unknown.
        return super.resolveClass(osc);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException
    {
        // Swaps deserialized objects for their current form: legacy egress components and geometry
        // through fromLegacy, meshes from before VER_0019 through fix, two legacy enum types
        // through their own converters, and everything else through the library resolver.
        if (obj instanceof AEgressComp)
        {
            IEgressComp comp = ((AEgressComp)obj).fromLegacy();
            // Converted pre-VER_0009 doors are recorded so correctPre0009LegacyRefs can point
            // agents' exits at the new door.
            if (obj instanceof merlin.legacy.v0009.EgressDoor)
                d_pre0009ConvertedDoors.put((merlin.legacy.v0009.EgressDoor)obj, (EgressDoor)comp);
            return comp;
        }
        else if (obj instanceof merlin.legacy.v0013.data.geom.IGeom)
            return ((merlin.legacy.v0013.data.geom.IGeom)obj).fromLegacy(d_propsPool);
        else if (d_version < MerlinIO.Version.VER_0019.num && obj instanceof thunderheadeng.geometry.objs.Mesh)
        {
            thunderheadeng.geometry.objs.Mesh old = (thunderheadeng.geometry.objs.Mesh)obj;
            thunderheadeng.geometry.objs.Mesh fixed = old.fix();
            // The repaired mesh is used only when its primitive count matches the original;
            // otherwise a warning is logged and the original object falls through to the library
            // resolver below.
            if (old.getNumPrims(7) == fixed.getNumPrims(7))
                return fixed;
            else
                LOGGER.log(Level.WARNING, "Could not apply Mesh fix.");
        }
        else if (obj instanceof AssistedEvacuationData.AssistedEvacuationRoleType)
            return ((AssistedEvacuationData.AssistedEvacuationRoleType)obj).convert();
        else if (obj instanceof IElevator.Type)
            return ((IElevator.Type)obj).readResolve();
        // Every object not returned above, including a mesh that could not be repaired, ends here.
        return d_teciio.resolveObject(obj);
    }
}
