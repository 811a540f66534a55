/*
 * Reads a sectioned text model file into a KB. run() walks the lines once and switches section on
 * each "[name]" header. Lines that stand alone (version, params, materials, verts, cameras, json,
 * meta, distributions, functions, counters) are parsed at once; all other lines are stored raw in
 * a ParseData. finishParsing() then builds objects in dependency order, because lines refer to one
 * another by list index: tags and nodes first, then the mesh, blockages, elevators, shapes, teams,
 * attractors, targets, restrictions, profiles, queues, groups, behaviors, sources and occupants,
 * and finally events after KB init. d_version, set from the version section, selects the token
 * layout in several line parsers. Pools for colors, slope speeds and sets let equal values share
 * one instance.
 */
package inferno.parse2;

import static inferno.sim.OccProfileSim.*;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;
import common.data.WaitMode;
import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.CommonAnimTags;
import inferno.data2.Counter;
import inferno.data2.CylinderShape;
import inferno.data2.DoorDir;
import inferno.data2.IOccFilter;
import inferno.data2.Material;
import inferno.data2.MeasurementRegion;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.OccPriority;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.SlopeSpeed;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.SpeedModifier;
import inferno.data2.Tag;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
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
import inferno.data2.ai.ITargetPtSupplier;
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
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitUntilEndGoal;
import inferno.data2.ai.WaitUntilGoal;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.ai.WaitUntilTaggedGoal;
import inferno.data2.value.ConstFunction1d;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.ImpulseFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.elevator.ElevatorParserTxt;
import inferno.elevator.ITimeEstimate;
import inferno.geom.Inter;
import inferno.io.InputFileVersion;
import inferno.io.fdsout.DataFinder;
import inferno.io.fdsout.DataFinderSmvPlot3d;
import inferno.io.fdsout.DataInquisitor;
import inferno.io.fdsout.KbLink;
import inferno.sim.BehaviorSim;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.IOccGroup;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.OccProfileSim.CompRestrictions;
import inferno.sim.OccProfileSim.ElevatorWaitTime;
import inferno.sim.OccProfileSim.IProfileFunction;
import inferno.sim.OccProfileSim.IShapeGen;
import inferno.sim.OccProfileSim.OccProp;
import inferno.sim.OccProfileSim.Prop;
import inferno.sim.Param;
import inferno.sim.VehicleBody;
import inferno.sim.occsource.AUCOccSourceFlowrate;
import inferno.sim.occsource.DistributedOccSourceFlowrate;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;
import inferno.sim.occsource.RandomizedOccSourceFlowrate;
import inferno.util.BigDecimalOp;
import inferno.util.ComparePredicate;
import inferno.util.Util;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Color3b;
import javax.vecmath.Color4f;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.data.stat.AutoCurve;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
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
import thunderheadeng.util.theUtil;

/**
 * Builds simulation occupants from one JSON object per line. Each occupant property is taken from
 * the line's own key when present, otherwise from the parent profile, and values drawn at random
 * are seeded from the occupant's rseed.
 * <p>
 * Turns single input lines into model objects and adds them to the KB. d_version selects between
 * line formats, so version checks must stay in step with the order of tokens that writers produce.
 */
public class SimpleParser {

  private static final Logger LOGGER = Logger.getLogger(SimpleParser.class.getName());

  private static final String CMD_ADD_BLOCKAGE = "add_blockage";
  private static final String CMD_REMOVE_BLOCKAGE = "remove_blockage";
  private static final String CMD_SET_BLOCKAGE_SPEED_MOD = "set_blockage_speed_mod";
  private static final String CMD_OPEN_DOOR = "open_door";
  private static final String CMD_CLOSE_DOOR = "close_door";
  private static final String CMD_CHANGE_DOOR_DIR = "change_door_dir";
  private static final String CMD_SET_SPEED_MOD = "set_speed_mod";
  private static final String CMD_SET_ATTRACTOR_INFLUENCE = "set_attractor_influence";

    /**
     * The unit to use for length unit parameters.
     */
    public static final Unit LENGTH_UNIT = SI.METER;
  /**
   * Velocity-valued profile properties are converted to this unit when copied onto an occupant, so
   * maxVel is stored as a plain number in metres per second. TIME_UNIT does the same for
   * acceleration, reaction, persist and collision-response times.
   */
  public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
  public static final Unit TIME_UNIT = SI.SECOND;

  public static final String INLINE_PROP_DIAMETER = "OccProfile.DIAMETER";
  public static final String INLINE_PROP_GEOM_DIAMETER = "OccProfile.GEOM_DIAMETER";
  public static final String INLINE_PROP_HEIGHT = "OccProfile.HEIGHT";

  /**
   * The stream is read exactly once by run() through a UTF-8 Scanner; the parser keeps no other
   * reference to the input text.
   */
  private final InputStream d_is;
  private final String d_absolutePath;
  private final KB d_kb;
  private final Param d_param;
  /**
   * Both fields are updated for every raw line, including blanks and comments, before that line is
   * inspected. After a first-pass exception, getLastLineN() and getLastLine() therefore point at
   * the failing line. Failures in the second pass leave them at the file's last line.
   */
  private long d_lastLineN = 0;
  private String d_lastLine;

    /**
     * Used indirectly to handle various changes to file format.
     */
    private int d_version = 1;

  /**
   * Seeded from the file name's hashCode, so occupant sources without an explicit seed get the
   * same seed sequence on every run of a file with that name. Seeds are handed out in the order
   * the source lines appear.
   */
  private final Random d_occSourceSeedGen;
  /**
   * Maps the position of each navmesh triangle that was added successfully, counted in file order,
   * to its MTri. Failed adds take no key, so the keys stay contiguous from 0.
   */
  private final Map<Integer, MeshBuilder.MTri> d_triFileOrder = new HashMap<>();

  /**
   * Interning pools: finalizePoolItem returns the first instance stored for an equal value. Many
   * occupants with the same color or the same four slope functions therefore share one object.
   */
  private final Map<Color3b, Color3b> d_colorPool = new HashMap<>();
  private final Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedPool = new HashMap<>();

    /**
     * Sets are re-used between UrnS.
     */
    private final Map<Set<?>, Set<?>> d_setPool = new HashMap<>();

  /**
   * Param and KB are built here from the file name and directory, so getKB() and getParam() work
   * before run(). The slope-speed pool is pre-filled with the two known stair and ramp records, so
   * an occupant whose speeds equal one of them reuses that exact instance.
   */
  public SimpleParser(InputStream is, File dir, String fileName) {
    d_is = is;
    d_absolutePath = dir.getAbsolutePath();

    d_param = new Param(fileName, dir.getAbsolutePath());
    d_kb = new KB(d_param);

    d_occSourceSeedGen = new Random(fileName.hashCode());

    d_slopeSpeedPool.put(KnownFuncs.SFPE_STAIR_SPEED, KnownFuncs.SFPE_STAIR_SPEED);
    d_slopeSpeedPool.put(KnownFuncs.SFPE_RAMP_SPEED, KnownFuncs.SFPE_RAMP_SPEED);
  }

  public KB getKB() {
    return d_kb;
  }

  public Param getParam() {
    return d_param;
  }

  public long getLastLineN() {
    return d_lastLineN;
  }

  public String getLastLine() {
    return d_lastLine;
  }

  /**
   * One value per recognized section header. The token is the header text, matched
   * case-insensitively in run(). UNKNOWN has an empty token and also stands for unrecognized
   * headers; lines under it are printed and skipped.
   */
  private static enum State {
    UNKNOWN(""),
    VERSION("version"),
    PARAM("param"),
    MATERIALS("materials"),
    NODES("nodes"),
    DOORS("doors"),
    STAIRS("stairs"),
    OCCS("occupants"),
    VERTS("verts"),
    NAVMESH("navmesh"),
    GEOMMESH("geommesh"),
    PROFILES("profiles"),
    BEHAVIORS("behaviors"),
    TAGS("tags"),
    EDGES("edges"),
    FLOORS("floors"),
    ELEVATORS("elevators"),
    ELEVATOR_DISCHARGE("elevator-discharge"),
    ELEVATOR_LEVEL_DATA("elevator-level-data"),
    ELEVATOR_LINKS("elevator-links"),
    ELEVATOR_PRIORITY("elevator-priority"),
    ELEVATOR_TIMING_MODELS("elevator-timing-models"),
    QUEUE_BASE("basequeues"),
    QUEUE_META("metaqueues"),
    BLOCKAGES("blockages"),
    CAMERAS("cameras"),
    EVENTS("events"),
    JSON("json"),
    META("meta"),
    DISTRIBUTIONS("distributions"),
    FUNCTIONS("functions"),
    ASSISTED_EVAC_TEAMS("assisted-evac-teams"),
    OCCSHAPES("occshapes"),
    OCC_SOURCES("occupant-sources"),
    COUNTERS("counters"),
    GROUPS("groups"),
    GROUP_TEMPLATES("group-templates"),
    COMPONENT_RESTRICTIONS("component-restrictions"),
    ATTRACTORS("attractors"),
    ATTRACTOR_RESTRICTIONS("attractor-filters"),
    OCCTARGETS("occupant-targets"),
    ANIMATEDGEOMS("animated-geom"),
    ;

    /**
     * The section name as written between brackets in the input file, compared without regard to
     * case.
     */
    public final String token;

    private State(String token) {
      this.token = token;
    }
  }

  /**
   * Holds the first-pass results. Objects that later lines refer to by index (verts, materials,
   * distributions, functions, counters) are parsed already; every other section is kept as raw
   * lines until the objects it needs exist. List positions are the indexes used in the file, so
   * entries must be appended in file order. The TagGenerator lives here because distributions
   * parsed in the first pass may already create tags.
   */
  public static class ParseData {
    final ArrayList<Point3d> pList = new ArrayList<>();
    /**
     * Both builders are created lazily by run() on the first data line of their section, and both
     * are given the shared pList of vertices.
     */
    MeshBuilder navmb = null;
    MeshBuilder geommb = null;
    final List<BehaviorSim> behaviors = new ArrayList<>();
    final List<OccProfileSim> profiles = new ArrayList<>();
    final List<Material> mats = new ArrayList<>();
    final List<IDistributedVal<?>> distributions = new ArrayList<>();
    final List<IFunction1d> functions = new ArrayList<>();
    final List<Counter> counters = new ArrayList<>();
    final List<AttractorSim> attractors = new ArrayList<>();
    final List<OccTarget> occTargets = new ArrayList<>();
    final TagGenerator tags;

    final List<String> nodeLines = new ArrayList<>();
    final List<String> navTriLines = new ArrayList<>();
    final List<String> geomTriLines = new ArrayList<>();
    final List<String> stairLines = new ArrayList<>();
    final List<String> edgeLines = new ArrayList<>();
    final List<String> doorLines = new ArrayList<>();
    final List<String> occLines = new ArrayList<>();
    final List<String> behaviorLines = new ArrayList<>();
    final List<String> profLines = new ArrayList<>();
    final List<String> evtLines = new ArrayList<>();
    final List<String> aeGoalsLines = new ArrayList<>();
    final List<String> occShapeLines = new ArrayList<>();
    final List<String> occSourcesLines = new ArrayList<>();
    final List<String> tagLines = new ArrayList<>();
    final List<String> blockagesLines = new ArrayList<>();
    final List<String> occGroupLines = new ArrayList<>();
    final List<String> occGroupTypeLines = new ArrayList<>();
    final List<String> elevatorLines = new ArrayList<>();
    final List<String> elevatorDischargeLines = new ArrayList<>();
    final List<String> elevatorLevelDataLines = new ArrayList<>();
    final List<String> elevatorLinkLines = new ArrayList<>();
    final List<String> elevatorPriorityLines = new ArrayList<>();
    final List<String> elevatorTimingModels = new ArrayList<>();
    final List<String> baseQueuesLines = new ArrayList<>();
    final List<String> metaQueues = new ArrayList<>();
    final List<String> compRestrictionsLines = new ArrayList<>();
    final List<String> attractorLines = new ArrayList<>();
    final List<String> attrRestrictionLines = new ArrayList<>();
    final List<String> occTargetLines = new ArrayList<>();
    final List<String> animatedGeomLines = new ArrayList<>();

    public ParseData(KB kb) {
      tags = new TagGenerator(kb);
    }
  }

  /**
   * The common shape of the occupant-source flowrate fromJson methods, which lets parseOccSource
   * try each in turn. The IntFunction maps a function index from the JSON to a parsed IFunction1d.
   */
  private interface FlowrateParser {
    IOccSourceFlowrate parse(JSONObject o, IntFunction<IFunction1d> distanceToFunc) throws Exception;
  }

  // ============================================================================
  // The real work
  // ============================================================================
  public void run() throws Exception {
    // Parsing starts in UNKNOWN, so any data lines before the first header are printed as ignored
    // rather than rejected.
    State state = State.UNKNOWN;

    Scanner scan = new Scanner(d_is, "UTF-8");
    ParseData pdata = new ParseData(d_kb);

    // 1st Pass.
    // We do all parsing here. We have to save the resulting objects because everything
    // is refered to by indexes. This data is assembled into actual objects/pointers in
    // 2nd Pass, later in this function.
    while (scan.hasNext()) {
      // Lines are trimmed before the header and comment checks, so indented headers and comments
      // are still recognized. Blank lines and lines starting with '#' are counted but skipped.
      String line = scan.nextLine().trim();
      d_lastLineN++;
      d_lastLine = line;

      if (line.length() == 0 || line.startsWith("#")) {
        continue;
      } else if (line.startsWith("[")) {
        state = State.UNKNOWN;
        // The first and last characters are dropped, so "[Nodes]" yields "Nodes", which matches
        // NODES. Any header not found among the State tokens switches to UNKNOWN.
        final String sectTitle = line.substring(1, line.length() - 1);
        for (State s : State.values()) {
          if (s.token.equalsIgnoreCase(sectTitle)) {
            state = s;
            break;
          }
        }

        // Each header change is reported on standard output: either the recognized token or the
        // whole unrecognized header line.
        final String stateChange = state != State.UNKNOWN
            ? "reading " + state.token : "Unrecognized section: " + line;
        System.out.println(stateChange);
        continue;
      }

      // Yes, this code needs to be here between the line.startsWith("[") check and the case
      // statements below. The mesh builder is created on the first line read in the
      // navmesh or geommesh section.
      if (state == State.NAVMESH && pdata.navmb == null) {
        pdata.navmb = new MeshBuilder(pdata.pList);
      } else if (state == State.GEOMMESH && pdata.geommb == null) {
        pdata.geommb = new MeshBuilder(pdata.pList);
      }

      // Sections whose lines stand alone are parsed at once. The rest are buffered because they
      // refer to objects from sections that may appear later in the file. A line's position in its
      // list becomes its index: for example, the third distribution line is distribution 2.
      switch (state) {
        case UNKNOWN:
        case FLOORS:
          System.out.println("Ignoring Line: " + line);
          break;
        // The version section must come before any section whose layout depends on d_version,
        // because materials and distributions are parsed during this pass.
        case VERSION: d_version = parseVersion(line); break;
        case PARAM:
          parseParam(line);
          break;
        case MATERIALS:
          pdata.mats.add(parseMat(line));
          break;
        case NODES: pdata.nodeLines.add(line); break;
        case DOORS: pdata.doorLines.add(line); break;
        case STAIRS: pdata.stairLines.add(line); break;
        case OCCS: pdata.occLines.add(line); break;
        case VERTS: {
          Point3d vert = parseVert(line);
          pdata.pList.add(vert);
          break;
        }
        case NAVMESH: pdata.navTriLines.add(line); break;
        case GEOMMESH: pdata.geomTriLines.add(line); break;
        case PROFILES: pdata.profLines.add(line); break;
        case BEHAVIORS: pdata.behaviorLines.add(line); break;
        case TAGS: pdata.tagLines.add(line); break;
        case EDGES: pdata.edgeLines.add(line); break;
        case ELEVATORS: pdata.elevatorLines.add(line); break;
        case ELEVATOR_DISCHARGE: pdata.elevatorDischargeLines.add(line); break;
        case ELEVATOR_LEVEL_DATA: pdata.elevatorLevelDataLines.add(line); break;
        case ELEVATOR_LINKS: pdata.elevatorLinkLines.add(line); break;
        case ELEVATOR_PRIORITY: pdata.elevatorPriorityLines.add(line); break;
        case ELEVATOR_TIMING_MODELS: pdata.elevatorTimingModels.add(line); break;
        case QUEUE_BASE: pdata.baseQueuesLines.add(line); break;
        case QUEUE_META: pdata.metaQueues.add(line); break;
        case BLOCKAGES: pdata.blockagesLines.add(line); break;
        case CAMERAS: parseCamera(line); break;
        case EVENTS: pdata.evtLines.add(line); break;
        case JSON: parseJSON(line); break;
        case META: parseMeta(line); break;
        // Distributions are parsed with the header flag set, so each line's index prefix before
        // the first colon is dropped.
        case DISTRIBUTIONS: pdata.distributions.add(parseDistribution(pdata.tags, line, true)); break;
        case FUNCTIONS: pdata.functions.add(parseFunction(line)); break;
        case ASSISTED_EVAC_TEAMS: pdata.aeGoalsLines.add(line); break;
        case OCCSHAPES: pdata.occShapeLines.add(line); break;
        case OCC_SOURCES: pdata.occSourcesLines.add(line); break;
        case COUNTERS: pdata.counters.add(parseCounter(line)); break;
        case GROUPS: pdata.occGroupLines.add(line); break;
        case GROUP_TEMPLATES: pdata.occGroupTypeLines.add(line); break;
        case COMPONENT_RESTRICTIONS: pdata.compRestrictionsLines.add(line); break;
        case ATTRACTORS: pdata.attractorLines.add(line); break;
        case ATTRACTOR_RESTRICTIONS: pdata.attrRestrictionLines.add(line); break;
        case OCCTARGETS: pdata.occTargetLines.add(line); break;
        case ANIMATEDGEOMS: pdata.animatedGeomLines.add(line); break;
      }
    }

    // Check for deprecated stuff
    if (pdata.geommb != null) {
      System.err.println("WARNING: Section geommesh is deprecated and will be ignored.");
    }

    // 2nd pass
    finishParsing(pdata);
  }

  /**
   * Builds all model objects from pdata in a fixed order. Each block relies on lists or KB state
   * filled by the blocks above it, so moving a step earlier can break index lookups that expect
   * the other objects to exist.
   */
  public void finishParsing(ParseData pdata) throws IOException {
    // 2nd Pass.
    // Assemble indexed down into actual pointer objects. This is order dependent.
    final TagGenerator tags = pdata.tags;
    // Tags are registered first so node lines can refer to them by name. TagGenerator returns the
    // same Tag object whenever the same name is looked up later.
    for (String line : pdata.tagLines) {
      tags.add(parseTag(line));
    }
    // Nodes are added to the KB in line order. That order is the node index used by stairs,
    // triangles, doors, edges, rooms, goals and events below.
    for (String line : pdata.nodeLines) {
      parseNode(line, tags);
    }
    pdata.stairLines.forEach(line -> parseStair(line));
    // Triangles are added to the builder before doors and edges. Each successful call also records
    // the triangle's file position in d_triFileOrder.
    pdata.navTriLines.forEach(line -> parseMeshTri(pdata.navmb, line));
    pdata.geomTriLines.forEach(line -> parseMeshTri(pdata.geommb, line));

    final MeshBuilder mb = pdata.navmb;
    // Door queue data is attached to door nodes before the mesh is finished. Wait-time tokens
    // index pdata.distributions, which is complete after the first pass.
    for(String doorLine : pdata.doorLines) {
      parseDoor(doorLine, pdata.distributions);
    }

    // Fix blockage tri indexes
    // When parsing MTris, we keep track of the line order and the MTris. When we
    // swap the order of the tris, it becomes impossible to track this down to
    // file order directly.
    final ToIntFunction<MeshBuilder.MTri> getTriIx = mb.getTriIndexes();
    for(Blockage blkg : d_kb.getBlockages()) {
      final int[] indices = blkg.tris;
      for (int i = 0; i < indices.length; i++) {
        final int indexInFile = indices[i];
        final MeshBuilder.MTri mtri = d_triFileOrder.get(indexInFile);
        final int indexInMemory = getTriIx.applyAsInt(mtri);
        indices[i] = indexInMemory;
      }
    }

    // Edges mark door, exit-door and boundary edges on the builder and must be added before
    // finish() is called.
    for(String edgeLine : pdata.edgeLines) {
      parseEdge(mb, edgeLine);
    }

    // finish() collects builder problems into the errors list instead of throwing. The mesh is
    // built with metres as the length unit and stored in the KB, so that every later getTri lookup
    // for attractors, targets, queues and goals has a mesh to search.
    List<MeshBuilder.Error> errors = new ArrayList<>();
    IUnitSrc lenUnit = new ConstantUnitSrc(SI.METER);
    final Mesh mesh = mb.finish(d_param, errors, lenUnit);
    d_param.out.println("mesh has " + mesh.getTris().length + " triangles");
    d_kb.setMesh(mesh);

    // Blockages come after the mesh because parseBlockage checks their triangle indexes against
    // the finished mesh. Each blockage's id is its position in the KB list.
    for(String blockageLine : pdata.blockagesLines) {
      parseBlockage(blockageLine, pdata.mats);
    }

    // Animated geometry lines carry only names and an id, so they can be read at any point after
    // the KB exists.
    for(String line : pdata.animatedGeomLines) {
      parseAnimatedGeom(line);
    }

    // elevators
    ElevatorParserTxt.parse(d_kb.getParams(), d_kb.getElevatorModel(), d_kb.getNodes(),
        pdata.elevatorLines,
        pdata.elevatorDischargeLines,
        pdata.elevatorLevelDataLines,
        pdata.elevatorPriorityLines,
        pdata.elevatorLinkLines,
        pdata.elevatorTimingModels);
    // Elevator sections are handed over as raw lines together with the node list. Triangle search
    // connections can be built only here, once the mesh triangles exist.
    d_kb.getElevatorModel().initTriSearchConnections(mesh.getTris());

    // Shape generators are kept in line order; profiles and occupants refer to them by that index.
    final List<OccProfileSim.IShapeGen> occShapes = new ArrayList<>(pdata.occShapeLines.size());
    for(String occShapeLine : pdata.occShapeLines) {
      occShapes.add(parseOccShape(occShapeLine, pdata.distributions));
    }

    // assisted evac team info
    HashMap<Integer, String> aeTeamNameMap = new HashMap<>();
    // Team ids come from the index prefix of each line and feed the name map used when parsing
    // profiles. Goals refer to teams by position in assistedEvacuationData instead.
    ArrayList<AssistedEvacTeam> assistedEvacuationData = new ArrayList<>();
    for (String line : pdata.aeGoalsLines) {
      AssistedEvacTeam data = parseAssistedEvacData(line);
      assistedEvacuationData.add(data);
      aeTeamNameMap.put(data.teamId, data.teamName);
    }
    d_kb.setAssistedEvacTeams(assistedEvacuationData);

    // -- attractors
    //     finishParsingOccGroup() is deffered until all group types and attractors are created
    Map<AttractorSim, Integer> attrBehaviorAssignments = new LinkedIdentityHashMap<>();
    // Each attractor's behavior index is recorded here and resolved only after behaviors are
    // parsed further down. Attractors are not yet added to the KB at this point.
    for (String attrLine : pdata.attractorLines) {
      pdata.attractors.add(
          parseAttractor(attrLine, d_kb.getNodes(), attrBehaviorAssignments, pdata.distributions, tags));
    }

    // occ targets (filters)
    for (String line : pdata.occTargetLines) {
      // Targets need the finished mesh to place each location on a triangle. initTargets runs
      // once, after every target has been added.
      OccTarget occTarget = parseOccTarget(line);
      pdata.occTargets.add(occTarget);
      d_kb.getOccTargets().add(occTarget);
    }
    d_kb.getOccTargets().initTargets();

    // Restriction and filter maps are keyed by the number written before each line's colon, not by
    // list position. Profiles and occupants must use those written numbers.
    final Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap = new LinkedHashMap<>();
    for (String line : pdata.compRestrictionsLines) {
      parseCompRestrictions(line, compRestrictionsMap, d_kb.getNodes());
    }
    final Map<Integer, Predicate<AttractorSim>> attrFilters = new LinkedHashMap<>();
    for (String line : pdata.attrRestrictionLines) {
      parseAttrFilter(line, attrFilters, pdata.attractors);
    }

    // profiles, base queues & groups
    final ParseProfileInfo ppi =
        new ParseProfileInfo(pdata.functions, pdata.distributions, occShapes, aeTeamNameMap, compRestrictionsMap, attrFilters, tags);

    for(String line : pdata.profLines) {
      pdata.profiles.add(parseProfile(line, ppi));
    }
    // Base queues need the profile list for their default restriction lists. Meta queues come
    // after them because their child indexes count base queues first and then meta queues parsed
    // earlier.
    for(String line : pdata.baseQueuesLines) {
      parseBaseQueues(line, pdata.distributions, pdata.profiles);
    }
    for(String line : pdata.metaQueues) {
      parseMetaQueues(line, pdata.distributions);
    }
    // occ groups & group templates
    final List<OccGroup> groups = new ArrayList<>();
    // Groups and group templates share one parser, and the cast matches the isGroupType flag.
    // Group types are in the KB before occupant sources are parsed, because sources read them back
    // with getOccupantGroupTypes.
    for(String line : pdata.occGroupLines) {
      groups.add((OccGroup) parseOccGroup(line, pdata.distributions, pdata.profiles, false));
    }
    d_kb.addOccupantGroups(groups);
    final List<OccGroupType> groupTypes = new ArrayList<>();
    for(String line : pdata.occGroupTypeLines) {
      groupTypes.add((OccGroupType) parseOccGroup(line, pdata.distributions, pdata.profiles, true));
    }
    d_kb.setOccupantGroupTypes(groupTypes);



    // -- behaviors (can have goals defined in them)
    final List<Pair<BehaviorSim,String[]>> behaviorScriptTokens = new ArrayList<>();
    // Behavior lines yield only a name, a color and raw script tokens here. Goals are built later,
    // once every object a goal may name by index exists.
    for(String line : pdata.behaviorLines) {
      Pair<BehaviorSim, String[]> entry = parseBehavior(line);
      behaviorScriptTokens.add(entry);
      pdata.behaviors.add(entry.v1);
    }
    final ParseGoalInfo pgi =
        new ParseGoalInfo(ppi, assistedEvacuationData, pdata.counters, tags,
            groups, groupTypes, pdata.occTargets,
            pdata.attractors, pdata.profiles, pdata.behaviors);
    // -- we need to de-defer parsing of behaviors now that we have all targets defined.
    for(Pair<BehaviorSim, String[]> entry : behaviorScriptTokens) {
      // Goals are installed on the same BehaviorSim objects already held in pdata.behaviors, so
      // attractors and sources that take behaviors from that list get the finished goals.
      finalizeBehavior(entry.v1, pgi, entry.v2);
    }
    // -- fill up attractors and add them to KB
    for (Map.Entry<AttractorSim, Integer> entry : attrBehaviorAssignments.entrySet()) {
      // An attractor is added to the KB only after its behavior has been set.
      entry.getKey().behavior = pdata.behaviors.get(entry.getValue());
      d_kb.addAttractor(entry.getKey());
    }

    // occ source
    for(String occSourceLine : pdata.occSourcesLines) {
      // A source that fails to parse has its stack trace printed, comes back as null and is
      // skipped.
      final OccSource occSource =
          parseOccSource(occSourceLine, pdata.functions, pdata.profiles, pdata.behaviors, pdata.distributions);
      if (occSource != null) {
        d_kb.addOccSource(occSource);
      }
    }

    // occupants
    final Random seedGen = new Random(0);
    // Both generators have fixed seeds. aggrGen is passed as the priority generator, so occupants
    // without a priority draw the same values on every run, in occupant line order.
    final Random aggrGen = new Random(0);
    final OccAdder occAdder = new OccAdder(d_kb.getMesh());
    // Each occupant line goes through the shared OccAdder. A null result is reported on stderr and
    // parsing continues with the next line. occAdder.finish runs once, after all lines.
    for(String line : pdata.occLines) {
      Occupant o = parseOccFromJson(d_kb, line, occAdder, seedGen, aggrGen, pdata.profiles, pdata.behaviors, pdata.functions, occShapes, aeTeamNameMap, pdata.attractors, compRestrictionsMap, attrFilters, tags);
      if (o == null) {
        System.err.println("Invalid occupant specified: " + line);
      }
    }
    occAdder.finish(d_kb);

    // Group membership is filled only now, because member and leader ids index the KB occupant
    // list. groups.get(i) lines up with occGroupLines.get(i) because both were built in the same
    // order.
    for (int i = 0; i < pdata.occGroupLines.size(); i++) {
      finishParsingOccGroup(pdata.occGroupLines.get(i), groups.get(i));
    }

    // Tags created since the last commit, for example by goal or group parsing, are added to the
    // KB before it is initialized.
    tags.commitToKb(d_kb);
    d_kb.init(EmptyTaskProgress.INSTANCE);

    // events
    for(String evtLine : pdata.evtLines) {
      // Events come last because they look up blockages, nodes and root attractors, which must
      // already be in the initialized KB.
      parseEvent(evtLine);
    }
  }

	/**
	 * With hasIndex set, everything up to and including the first colon is dropped, so "4:{"a":1}"
	 * parses as {"a":1}. The index prefix must be present in that case, or the first colon inside
	 * the JSON is taken as the separator. A top-level array fails the JSONObject cast, and syntax
	 * errors are rethrown as IOException.
	 */
	public static JSONObject getJsonLine(String line, boolean hasIndex) throws IOException {
		if (hasIndex) {
			//remove index number of line
			int colix = line.indexOf(':');
			if (colix != -1) {
				line = line.substring(colix + 1);
			}
		}
		try {
			JSONParser parser = new JSONParser();
			return (JSONObject) parser.parse(line);
		} catch (ParseException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Same as getJsonLine, but the failure is logged at SEVERE and null is returned, so callers
	 * must check for null.
	 */
	public static JSONObject getJsonLineNoThrow(String line, boolean hasIndex) {

		try {
			return SimpleParser.getJsonLine(line, hasIndex);
		} catch (IOException e) {
			TeciLogging.log(LOGGER, Level.SEVERE, e);
		}

		return null;
	}

	/**
	 * Goals are parsed in script order, and the growing list is passed to parseGoal so
	 * DETACH_ASSISTANTS can look back at earlier goals of the same behavior. The list is trimmed
	 * and wrapped read-only before being installed.
	 */
	private void finalizeBehavior(BehaviorSim behavior, ParseGoalInfo pgi, String[] scriptTokens) throws IOException {
        ArrayList<IGoal> goals = new ArrayList<>();
        for(String strGoal : scriptTokens) {
            goals.add(parseGoal(strGoal, pgi, goals));
        }
        goals.trimToSize();
        behavior.initGoals(Collections.unmodifiableList(goals));		
	}

	/**
	 * The map key is the number before the colon. The components array holds node indexes resolved
	 * against the KB node list. Any action other than "reject" means accept.
	 * elevators-from-behavior must be present as a boolean, because it is cast directly.
	 */
	private void parseCompRestrictions(String line, Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap, List<ANode> nodeList) throws IOException {
        int colix = line.indexOf(':');
        JSONParser parser = new JSONParser();
		int ix = Integer.parseInt(line.substring(0, colix));
        try {
            Object obj = parser.parse(line.substring(colix + 1));
            JSONObject json = (JSONObject) obj;
			JSONArray array = (JSONArray) json.get("components");
			Set<ANode> comps = parseUnorderedSet(array, d_kb.getNodes());

			boolean reject = "reject".equals(json.get("action"));
			boolean elevatorsFromBehavior = (boolean) json.get("elevators-from-behavior");

            compRestrictionsMap.put(ix, new OccProfileSim.CompRestrictions(comps, reject, elevatorsFromBehavior));
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

	/**
	 * id and name come from the line, and priority defaults to 0 when absent. The location must
	 * lie on a navmesh triangle, otherwise a RuntimeException stops parsing.
	 */
	private OccTarget parseOccTarget(String line) throws IOException {
		JSONObject jobj = getJsonLine(line, true);
		int id = parseValue(jobj.get("id"), Integer.class);
		String name = (String) jobj.get("name");
		Vector3d orient = JsonUtil.getVector3d(jobj, "orient", true);
		Point3d loc = JsonUtil.getPoint3d(jobj, "loc");
		double priority = parseValue(jobj, "priority", 0., Double.class);
		Tri tri = d_kb.getMesh().getTri(loc);
		if (tri == null) {
			throw new RuntimeException(String.format("Could not find triangle for %s", format(loc)));
		}

		OccTarget result = new OccTarget(id, name, new TriPoint(tri, loc), orient, priority);
		
		return result;
	}

	/**
	 * The text after the index colon is parsed as JSON and handed to the JSON overload below.
	 */
	private AttractorSim parseAttractor(String line, List<ANode> nodes, 
            Map<AttractorSim, Integer> attrBehaviorAssignments, List<IDistributedVal<?>> distributions, TagGenerator tags ) throws IOException {
                
        JSONObject jobj = getJsonLine(line, true);
		return parseAttractor(jobj, attrBehaviorAssignments, nodes, distributions, tags);
	}

	/**
	 * minAwarenessCount defaults to 1, minAwarenessTime to 0, requiresCompletion to false and
	 * forceConsiderationIfUnaware to true; the other keys read here must be present. The behavior
	 * index is not resolved here but stored in attrBehaviorAssignments for finishParsing.
	 */
	private AttractorSim parseAttractor(JSONObject jobj, 
            Map<AttractorSim, Integer> attrBehaviorAssignments, List<ANode> nodes, List<IDistributedVal<?>> distributions,
			TagGenerator tags ) throws IOException {
                
		int id = JsonUtil.getInt(jobj, "id");
		long resultsId = JsonUtil.getLong(jobj, "resultsId");
		String name = (String) jobj.get("name");
		AttractorSim.PlaceType type = AttractorSim.PlaceType.valueOf((String) jobj.get("type"));
		int rank = JsonUtil.getInt(jobj, "rank");
		AttractorSim.Awareness awareness = AttractorSim.Awareness.valueOf((String) jobj.get("awareness"));
		int minAwarenessCount = JsonUtil.getNum(jobj, "minAwarenessCount", 1).intValue();
		double minAwarenessTime = JsonUtil.getNum(jobj, "minAwarenessTime", 0.0).doubleValue();
		int behaviorId = JsonUtil.getInt(jobj, "behavior");
		AttractorSim.InfluenceFrom influenceFrom = AttractorSim.InfluenceFrom.valueOf((String) jobj.get("influenceFrom"));
        double influence = JsonUtil.getDouble(jobj, "influence");

		boolean requiresCompletion = (boolean) jobj.getOrDefault("requiresCompletion", false);
		boolean forceConsiderationIfUnaware = (boolean) jobj.getOrDefault("forceConsiderationIfUnaware", true);

		// TEMPLATE attractors never get a location. Other types get one only when location is
		// present, and it must fall on a mesh triangle or an IOException is thrown.
		TriPoint loc = null;
		if (type != AttractorSim.PlaceType.TEMPLATE && jobj.containsKey("location")) {
			Point3d p = JsonUtil.getPoint3d(jobj, "location");

			Tri tri = d_kb.getMesh().getTri(p);
			if (tri == null) {
				throw new IOException(String.format("Could not find triangle for %s", format(p)));
			}
			loc = new TriPoint(tri, p);
		}

		boolean ignoreOccSusc = (boolean) jobj.getOrDefault("ignoreOccSusc", false);

		// A missing reactTime gives IEventTime.Auto.INSTANCE. Otherwise the JSON picks its own
		// event-time form, and its distribution indexes are resolved against the shared list.
		IEventTime usageTime = parseEventTime((JSONObject) jobj.get("reactTime"), distributions);

		Set<ANode> rooms = Collections.emptySet();
		double influenceRadius = 0;
		// Only ROOMS reads a list of node indexes, and only LINE_OF_SIGHT reads a radius. Every
		// other awareness type keeps the empty room set and a radius of 0.
		switch (awareness) {
			case ROOMS:
				JSONArray jrooms = (JSONArray) jobj.get("rooms");
				rooms = new LinkedIdentityHashSet<>();
				for (int m = 0; m < jrooms.size(); m++) {
					int nodeIx = ((Number) jrooms.get(m)).intValue();
					rooms.add(nodes.get(nodeIx));
				}
				break;

			case LINE_OF_SIGHT:
				influenceRadius = JsonUtil.getDouble(jobj, "radius");
				break;
		}

		// Each curve point is a {time, influence} object. A missing influenceCurve gives an empty
		// list.
		List<Pair<Double, Double>> influenceCurve = JsonUtil.getList(
				(JSONArray)jobj.getOrDefault("influenceCurve", new JSONArray()), 
				obj -> new Pair(JsonUtil.getDouble((JSONObject)obj, "time"), 
						JsonUtil.getDouble((JSONObject)obj, "influence")));

		// Without occFilter every occupant passes. Tag names inside a filter go through the shared
		// TagGenerator, which creates a clearable tag for any unknown name.
		Predicate<Occupant> occFilter = Predicates.alwaysTrue();
		JSONObject joccFilter = (JSONObject) jobj.get("occFilter");
		if (joccFilter != null) {
			Function<String, Tag> toTag = tags::getTag;
			occFilter = IOccFilter.InputFileInfo.findType(joccFilter).fromJson.get(joccFilter, toTag);
		}

		AttractorSim result = new AttractorSim(
				new AttractorSim.Props(resultsId, name, type, rank, null, requiresCompletion,
						awareness, minAwarenessCount, minAwarenessTime, forceConsiderationIfUnaware, influenceRadius, influence, influenceCurve, influenceFrom,
						ignoreOccSusc, rooms, usageTime, occFilter), loc);
		result.setId(id);
		attrBehaviorAssignments.put(result, behaviorId);

		return result;
	}

	/**
	 * A null object means the line gave no event time, and the automatic form is used.
	 */
	private IEventTime parseEventTime(JSONObject jobj, List<IDistributedVal<?>> distributions ) throws IOException {
		if (jobj == null) {
			return IEventTime.Auto.INSTANCE;
		}
		
		IEventTime.InputFileInfo info = IEventTime.InputFileInfo.findType(jobj);
		return info.fromJson.get(jobj, i -> distributions.get(i));
	}

    /**
     * The filter is stored under the number before the colon. Object indexes inside it refer to
     * the attractor list in file order.
     */
    private <T> void parseAttrFilter(String line, Map<Integer, Predicate<AttractorSim>> attrFilterMap, List<AttractorSim> attrList) throws IOException {
        int colix = line.indexOf(':');
		int ix = Integer.parseInt(line.substring(0, colix));
		try {
			String jsonStr = line.substring(colix + 1);
			Predicate<AttractorSim> filter = parseObjsFilter(jsonStr, attrList);
			attrFilterMap.put(ix, filter);
		} catch (ParseException e) {
			throw new IOException(e);
		}
    }
    
	/**
	 * accept and reject build the object set, from indexes into objList, only when that action is
	 * chosen. accept_all and reject_all ignore the objects. An unknown action trips the assertion
	 * when assertions are on and otherwise accepts everything.
	 */
	private <T> Predicate<T> parseObjsFilter(String jsonString, List<T> objList) throws ParseException{
		JSONParser parser = new JSONParser();
		JSONObject json = (JSONObject) parser.parse(jsonString);

		Supplier<Set<T>> getObjSet = () -> {
			JSONArray jobjIds = (JSONArray) json.get("objects");
			Set<T> attrs = new LinkedIdentityHashSet<>();
			for (int m = 0; m < jobjIds.size(); m++) {
				Number val = (Number) jobjIds.get(m);
				attrs.add(objList.get(val.intValue()));
			}
			return attrs;
		};

		String action = (String) json.get("action");
		switch (action) {
		case "accept_all":
			return Predicates.alwaysTrue();

		case "reject_all":
			return Predicates.alwaysFalse();

		case "accept":
			return Filters.accept(getObjSet.get());

		case "reject":
			return Filters.reject(getObjSet.get());

		default:
			assert false;
			return Predicates.alwaysTrue();
		}
	}

	/**
	 * Example: with 4 distributions and a key value of 4, the error says the key must lie in the
	 * range 0 to 3. An absent optional key returns null; an absent required key throws.
	 */
	private IDistributedVal<?> getDistributedVal(List<IDistributedVal<?>> distributions, JSONObject json, String key, boolean required ) throws IOException {
		if (!json.containsKey(key)) {
			if (!required) {
				return null;
			}

			throw new IOException( String.format(Intl.intl("%s must be defined."), key));
		}

		int ix = JsonUtil.getInt(json, key);
		if (ix < 0 || ix >= distributions.size()) {
			throw new IOException(String.format(Intl.intl("%1$s must lie in the range, 0 to %2$d"), key, distributions.size() - 1));
		}

		return distributions.get(ix);
	}

    /**
     * Any IOException inside prints its stack trace and returns null, which finishParsing skips.
     * bounds.min and bounds.max are point strings split on parentheses, commas and spaces, such as
     * "(0, 0, 0)".
     */
    private OccSource parseOccSource(String line, List<IFunction1d> functions, List<OccProfileSim> profiles, List<BehaviorSim> behaviors, List<IDistributedVal<?>> distributions) throws IOException {

		try {
			JSONObject json = getJsonLine(line, true);

			String name = (String) json.get("name");
			if (name == null) {
				name = "";
			}

			JSONObject boundsJson = (JSONObject) json.get("bounds");

			Point3d min = parsePoint3d(new TokenIterator(getTokens((String) boundsJson.get("min"), "(), ", false)));
			Point3d max = parsePoint3d(new TokenIterator(getTokens((String) boundsJson.get("max"), "(), ", false)));

			AABox bounds = new AABox(min, max);

			// An explicit seed wins. Otherwise the next value of d_occSourceSeedGen is used, so
			// inserting a seedless source earlier in the file shifts the seeds of every later
			// seedless source.
			long sourceSeed;
			if (json.containsKey("seed")) {
				sourceSeed = JsonUtil.getLong(json, "seed");
			} else {
				sourceSeed = d_occSourceSeedGen.nextLong();
			}

			IOccSourceFlowrate flowRate;

			// In the flowrate form the value is a function index, wrapped as an area-under-curve
			// rate. Otherwise occSourceFlowrate must be present and is handed to the parser list
			// below.
			if (json.containsKey("flowrate")) {
				long flowRateIxL = (long) json.get("flowrate");
				int flowRateIx = (int) flowRateIxL;
				IFunction1d flowRateFunc = functions.get(flowRateIx);
				flowRate = new AUCOccSourceFlowrate(flowRateFunc);
			} else {

				assert json.containsKey("occSourceFlowrate");

				JSONObject jflowrate = (JSONObject) json.get("occSourceFlowrate");

				// try each flowrate format in turn; the first one that parses wins
				FlowrateParser[] parsers = { AUCOccSourceFlowrate::fromJson, RandomizedOccSourceFlowrate::fromJson,
						DistributedOccSourceFlowrate::fromJson };
				// Only the first failure is kept. When no parser succeeds, the reported cause is
				// the one from the first parser tried.
				Exception[] caughtExc = new Exception[]{null};
				Optional<IOccSourceFlowrate> oflowRate = Stream.of(parsers).map(parser -> {
					try {
						return parser.parse(jflowrate, functions::get);
					} catch (Exception e) {
						if( caughtExc[0] == null ) {
							caughtExc[0] = e;
						}
					}

					return null;
				}).filter( fr -> fr != null ).findFirst();

				if (!oflowRate.isPresent()) {
					assert caughtExc[0] != null;
					throw new IOException(caughtExc[0]);
				} 

				flowRate = oflowRate.get();
			}

			// profiles, behaviors and groupTemplates are required urns of integer indexes,
			// converted into urns of the indexed objects with the same weights.
			IUrn<Integer> profileIndexUrn = (IUrn<Integer>) getDistributedVal(distributions, json, "profiles", true);
			IUrn<OccProfileSim> profUrn = toObjectUrn(profileIndexUrn, profiles);

			IUrn<Integer> behaviorIndexUrn = (IUrn<Integer>) getDistributedVal(distributions, json, "behaviors", true);
			IUrn<BehaviorSim> behaviorUrn = toObjectUrn(behaviorIndexUrn, behaviors);

			// enforceFlowrate is required; emitAtMaxVel defaults to false; component and
			// initialOrient are optional.
			boolean enforceFlowrate = (boolean) json.get("enforceFlowrate");

			Object compIx = json.get("component");

			ANode component = null;
			if( compIx != null ) {
				component = d_kb.getNodes().get((int) ((long) compIx));
			}

			ICurve initialOrient = (ICurve) getDistributedVal(distributions, json, "initialOrient", false);

			boolean emitAtMaxVel = (boolean) json.getOrDefault("emitAtMaxVel", false);

			IUrn<Integer> groupTemplateIndexUrn = (IUrn<Integer>) getDistributedVal(distributions, json, "groupTemplates", true);
			IUrn<OccGroupType> groupTemplateUrn = toObjectUrn(groupTemplateIndexUrn, d_kb.getOccupantGroupTypes());

			// Without locations the source has no explicit spawn points. Each listed location is a
			// JSON array of coordinates.
			List<Point3d> spawnLocs = Collections.emptyList();
			if( json.containsKey("locations") ) {
				spawnLocs = JsonUtil.getList( (JSONArray) json.get("locations"), o -> JsonUtil.getPoint3d((JSONArray) o) );
			}

			return new OccSource(d_kb, name, bounds, flowRate, profUrn, behaviorUrn, sourceSeed, enforceFlowrate, initialOrient, emitAtMaxVel, component, groupTemplateUrn, spawnLocs);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * Example: weights {0: 0.25, 2: 0.75} over the list [A, B, C] give {A: 0.25, C: 0.75}. If two
     * indexes name the same object, the later weight replaces the earlier one.
     */
    public static <T> IUrn<T> toObjectUrn(IUrn<Integer> urn, List<T> indexList) {
        Map<Integer, Double> weights = urn.getWeights();
		Map<T, Double> urnMap = new LinkedIdentityHashMap<>();
		weights.forEach( (k, v) -> urnMap.put(indexList.get(k), v) );
		return UrnUtil.newUrn(urnMap);
    }

	/**
	 * Only the first number after the index prefix is read, as the counter's initial value. Goals
	 * refer to counters by their position in the counters section.
	 */
	public Counter parseCounter(String line) {
	    TokenIterator toks = new TokenIterator(getTokens(line, " ,=", true)); //Remove index
	    double initValue = toks.nextDouble();
	    return new Counter(initValue);
	}	
	
	/**
	 * Shared by groups and group templates. Both read maxDistance, slowdownTime and
	 * requiresLeader, plus an optional name, color and respectSocialDist (default false). A JSON
	 * syntax error prints the stack trace and yields null.
	 */
	private IOccGroup parseOccGroup(String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> profiles, boolean isGroupType) {
        int colix = line.indexOf(':');
		int groupID = Integer.parseInt(line.substring(0, colix));
        JSONParser parser = new JSONParser();
        try {
            Object obj = parser.parse(line.substring(colix+1));
            JSONObject json = (JSONObject) obj;

            // These numbers must be written as JSON decimals such as 2.0, because they are cast
            // straight to double.
            double maxDistance = (double) json.get("maxDistance");
            double slowdownTime = (double) json.get("slowdownTime");
            boolean requiresLeader = (boolean) json.get("requiresLeader");
			boolean respectSocialDist = (boolean) json.getOrDefault("respectSocialDist", false);
            
            String name = "";
            if (json.containsKey("name")) {
                name = (String) (json.get("name"));
            }

			//group color
			Color color = parseJSONColor(json.get("color"));

            IOccGroup group;
            if(isGroupType) {
                boolean allowSmallerGroups = (boolean) json.get("allowSmallerGroups");

				// minNumberOfMembers is read only when smaller groups are allowed;
				// prefNumberOfMembers is always required. Both are distribution indexes cast to
				// ICurve.
				ICurve minNumberOfMembers = null;
				if (allowSmallerGroups) {
					int minNumberOfMembersID = (int) (long) (json.get("minNumberOfMembers"));
					minNumberOfMembers = (ICurve) distributions.get(minNumberOfMembersID);
				}

                int prefNumberOfMembersID = (int) (long) (json.get("prefNumberOfMembers"));
                ICurve prefNumberOfMembers = (ICurve) distributions.get(prefNumberOfMembersID);

                boolean useExactCalc = (boolean) json.get("exactDistanceCalculation");
                // heightMultiplier is read only when the exact calculation is off, and is 0
                // otherwise.
                double heightMultiplier = !useExactCalc ? (double) (json.get("heightMultiplier")) : 0.0;

                Object leaderProfID = json.get("leaderProfile");
                OccProfileSim leaderProf = null;
                if (leaderProfID != null) {
                    leaderProf = profiles.get((int) (long) leaderProfID);
                }

                boolean restrictRoom = (boolean) json.get("restrictRoom");

                boolean specifyProfiles = (boolean) json.get("specifyProfiles");
                Map<OccProfileSim, OccGroupType.GroupCreationData> profMap = null;
                // With specifyProfiles, each entry gives per-profile size curves keyed by the
                // profile object. A profile listed twice keeps only its last entry.
                if(specifyProfiles) {
                    profMap = new LinkedIdentityHashMap<>();
                    JSONArray profArray = (JSONArray) json.get("profiles");
                    for(Object o : profArray) {
                        JSONObject profJson = (JSONObject) o;
                        boolean allowSmallerGroupsProf = (boolean) profJson.get("allowSmallerGroups");
                        ICurve minNumberOfMembersProf = allowSmallerGroupsProf ? 
								(ICurve) distributions.get((int) (long) profJson.get("minNumberOfMembers")) : null;    
                        ICurve prefNumberOfMembersProf = (ICurve) distributions.get((int) (long) profJson.get("prefNumberOfMembers"));

                        OccProfileSim prof = profiles.get((int) (long) profJson.get("profile"));  
						OccGroupType.GroupCreationData data =  new OccGroupType.GroupCreationData(
								prefNumberOfMembersProf, allowSmallerGroupsProf, minNumberOfMembersProf);
                        profMap.put(prof, data);
                    }
                }

                // ungrouped is required and passed on as the group type's no-group flag.
                boolean isNoGroupType = (boolean) json.get("ungrouped");

                group = new OccGroupType(groupID, name, maxDistance, slowdownTime, 
                        requiresLeader, minNumberOfMembers, prefNumberOfMembers, allowSmallerGroups, 
                        useExactCalc, heightMultiplier, specifyProfiles, profMap, leaderProf, restrictRoom, 
                        color, isNoGroupType, respectSocialDist);
            } else {
				//group template color
				Color templateColor = parseJSONColor(json.get("templateColor"));

                // Plain groups get their members and leader later, in finishParsingOccGroup, once
                // occupants exist.
                group = new OccGroup(groupID, name, maxDistance, slowdownTime, requiresLeader, respectSocialDist, color, templateColor);
            }

			return group;

        } catch (ParseException e) {
            e.printStackTrace();
        }
		return null;
    }

	/**
	 * Member ids index the KB occupant list, which is complete only after all occupant lines are
	 * parsed. A JSON error prints its stack trace and leaves the group without members or leader.
	 */
	private void finishParsingOccGroup(String line, OccGroup occGroup) {
		try {
			JSONObject json = getJsonLine(line, true);

			// Entries that are not JSON integers are skipped, and a missing members key adds
			// nobody.
			JSONArray initMembersAr = (JSONArray) json.get("members");
			if (initMembersAr != null) {
				for (Object idObj : initMembersAr) {
					if (!(idObj instanceof Long)) {
						continue;
					}
					int id = (int) (long) idObj;
					Occupant occ = d_kb.getOccs().get(id);
					occGroup.addOccOnInit(occ);
				}
			}

			// The leader, when given, is an index into the same occupant list.
			Object leader = json.get("leader");
			if (leader != null) {
				int leaderId = (int) (long) leader;
				occGroup.addLeaderOnInit(d_kb.getOccs().get(leaderId));
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

    /**
     * The id comes from the number before the colon. The rest is split into key and value tokens
     * on spaces, commas and '='. Example: "2: name=Alpha goals=1|4" gives id 2, the name Alpha and
     * goals [1, 4]. A line without name yields a null team name.
     */
    public AssistedEvacTeam parseAssistedEvacData(String line) {
        final String[] tokens = getTokens(line, " ,=", true);
        final int colix = line.indexOf(':');
        final int id = Integer.parseInt(line.substring(0, colix));
        final ArrayList<Integer> teamGoals = new ArrayList();
        String teamName = null;
        for (int index = 0; index < tokens.length; ++index) {
            switch (tokens[index]) {
                case ("goals"): {
                    // Goal numbers are separated by '|'. A first entry of NA means the team has no
                    // goals.
                    final String[] goalsTokens = getTokens(tokens[++index], "|", false);
                    if (goalsTokens[0].equals("NA")) {
                        break;
                    }
                    for (int i = 0; i < goalsTokens.length; i++) {
                        teamGoals.add(Integer.parseInt(goalsTokens[i]));
                    }
                    break;
                }
                case ("name"):
                    index++;
                    teamName = tokens[index];
                    break;
                // An unknown key is reported on stderr and skipped without consuming a value, so
                // the token after it is read as the next key.
                default:
                    System.err.printf("warning: %s \"%s\" (ignored)\n", "unknown assisted evacuation parameter", tokens[index]);
            }
        }
        return new AssistedEvacTeam(teamName, teamGoals, id);
    }

    /**
     * The version line is a bare integer, with no index prefix.
     */
    public int parseVersion(String line) {
        return Integer.parseInt(line);
    }

    /**
     * Image names are resolved relative to the input directory.
     */
    public Material parseMat(String line) {
        File inputDir = new File(d_absolutePath);
        Function<String, IImage> imgLoader = imgName -> {
            File file = FilenameManager.resolveFile(inputDir, imgName, false);
            return ImageManager.getImage(file.getAbsolutePath(), 3, 0);
        };

        // Files before VERSION_010 use the token form "image width height". The image becomes a
        // repeated diffuse texture on the uvset channel, with ambient redirected to diffuse.
        if (d_version < InputFileVersion.VERSION_010) {
            final String[] tokens = getTokens(line, true);
            final String imgName = tokens[0];
            final double width = Double.parseDouble(tokens[1]);
            final double height = Double.parseDouble(tokens[2]);

            MatAttrs nattrs = new MatAttrs();
            nattrs = nattrs.applyRedirect(MatChannel.AMBIENT, MatChannel.DIFFUSE);

            if (imgName != null) {
                IImage img = imgLoader.apply(imgName);
                if (img != null) {
                    Texture tex = Texture.repeated(img, "uvset");
                    nattrs = nattrs.applyTexture(MatChannel.DIFFUSE, tex);
                }
            }
            return new Material(nattrs, width, height);
        }

        // Later files use JSON with width, height and material attributes. Any failure is logged
        // and null is returned, and it still takes its place in the material list, so later
        // material indexes stay aligned.
        try {
            final JSONObject jobj = getJsonLine(line, true);
            final double width = JsonUtil.getDouble(jobj, "width");
            final double height = JsonUtil.getDouble(jobj, "height");

            IMatAttrs attrs = IMatAttrs.fromJson(jobj, imgLoader);
            return new Material(attrs, width, height);
        } catch (Throwable t) {
            TeciLogging.log(LOGGER, Level.SEVERE, t);
        }

        return null;
    }

    /**
     * type chooses const (val), pw (x and y arrays plus extrapolate) or impulse. Numbers must be
     * JSON decimals because they are cast to double. A read error prints and returns null, and
     * that null still takes the function's index.
     */
    public IFunction1d parseFunction(String line) throws IOException {
        try {
            final JSONObject json = getJsonLine(line, true);
            final String type = (String) json.get("type");
            if (type.equalsIgnoreCase("const")) {
                final double val = (double) json.get("val");
                return new ConstFunction1d(val);
            } else if (type.equalsIgnoreCase("pw")) {
                final JSONArray xj = (JSONArray) json.get("x"),
                        yj = (JSONArray) json.get("y");
                final boolean extrapolate = (boolean) json.get("extrapolate");

                final double[] x = new double[xj.size()], y = new double[yj.size()];
                for (int i = 0; i < x.length; i++) {
                    x[i] = (double) xj.get(i);
                }
                for (int i = 0; i < y.length; i++) {
                    y[i] = (double) yj.get(i);
                }

                return new PiecewiseFunction1d(x, y, extrapolate);
            } else if (type.equalsIgnoreCase("impulse")) {
                return ImpulseFunction1d.parse(json);
            } else {
                assert false;
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A line with an urn key becomes an urn and any other line a curve. The line is parsed again
     * as JSON inside whichever branch is taken.
     */
    public IDistributedVal<?> parseDistribution(TagGenerator tags, String line, boolean hasHeader) throws IOException {
        final JSONObject json = getJsonLine(line, hasHeader);
        final Object urn = json.get("urn");
        return urn != null ? parseOrderedUrn(tags, line, hasHeader) : parseCurve(line, hasHeader);
    }

    /**
     * Values are unit strings parsed with US number format, so decimals use a dot. auto gives a
     * dimensionless AutoCurve; cc a constant; logNorm and stdNorm take mean, stDev, min and max;
     * unif takes min and max. Parse failures print the stack trace and return null.
     */
    public static ICurve parseCurve(final String line, boolean hasHeader) throws IOException {
        try {
            final JSONObject json = getJsonLine(line, hasHeader);
            final String type = (String) json.get("type");
            if (type.equalsIgnoreCase("auto")) {
                return new AutoCurve(Unit.ONE);
            } else if (type.equalsIgnoreCase("cc")) {
                UnitDouble val = Global.parseUnitDouble((CharSequence) json.get("val"), null, Locale.US);
                return new ConstantCurve(val);
            } else if (type.equalsIgnoreCase("logNorm")) {
                UnitDouble mean = Global.parseUnitDouble((CharSequence) json.get("mean"), null, Locale.US),
                        stDev = Global.parseUnitDouble((CharSequence) json.get("stDev"), null, Locale.US),
                        min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US),
                        max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
                return new LogNormCurve(min, max, mean, stDev);
            } else if (type.equalsIgnoreCase("stdNorm")) {
                UnitDouble mean = Global.parseUnitDouble((CharSequence) json.get("mean"), null, Locale.US),
                        stDev = Global.parseUnitDouble((CharSequence) json.get("stDev"), null, Locale.US),
                        min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US),
                        max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
                return new StdNormCurve(min, max, mean, stDev);
            } else if (type.equalsIgnoreCase("unif")) {
                UnitDouble min = Global.parseUnitDouble((CharSequence) json.get("min"), null, Locale.US),
                        max = Global.parseUnitDouble((CharSequence) json.get("max"), null, Locale.US);
                return new UniformCurve(min, max);
            } else {
                assert false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes one pair of surrounding double quotes, then runs the text through the tokenizer with
     * no delimiters and escapes enabled, so escape sequences in the name are resolved. An empty
     * name returns "" without tokenizing.
     */
    private String unescapeName(String name) {
        if (name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1);
        }
        if (name.isEmpty()) {
            return "";
        }
        final String[] toks = getTokens(name, "", false, true, false, false);
        assert toks.length == 1;
        return toks[0];
    }

    /**
     * Tokens after the index are: name, one skipped token, then the animation id. From VERSION_011
     * a results id and an annotated name follow; older files get results id -1 and reuse the name.
     * Remaining tokens are key and value pairs.
     */
    public void parseNode(String line, TagGenerator tags) throws IOException {

        TokenIterator toks = new TokenIterator(getTokens(line, " ,=", true, true, true, true));

        String name = unescapeName(toks.next());
        toks.next();
        int animationId = Integer.parseInt(toks.next());

        long resultsId = -1;
        String annotatedName = name;
        // This version check must match the writer's token order; moving it shifts every later
        // token by two.
        if (d_version >= InputFileVersion.VERSION_011) {
            resultsId = Long.parseLong(toks.next());
            annotatedName = unescapeName(toks.next());
        }

        ANode n = new ANode(name, annotatedName);
        n.setAnimationId(animationId);
        n.setResultsID(resultsId);

        // The node is added before optional keys are read, so its KB index is its line position in
        // the nodes section.
        d_kb.addNode(n);

        // tags takes a tag list that may not contain predefined tags, count sets a fixed capacity
        // and dens a density capacity. Unknown keys are skipped without consuming a value.
        while (toks.hasMore()) {
            String param = toks.next();
            switch (param.toLowerCase()) {
                case "tags": {
                    String tagStr = toks.next();
                    Set<Tag> ntags = getTags(tagStr, tags, false);
                    if (!ntags.isEmpty()) {
                        n.setOccTags(new ArrayList(ntags));
                    }
                    break;
                }
                case "count": {
                    int count = toks.nextInt();
                    n.setCapacity(new ANode.Count(count));
                    break;
                }
                case "dens": {
                    double density = toks.nextDouble();
                    n.setCapacity(new ANode.Density(density, n));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * A cursor over a token list: next() returns the current token and advances, curr() only
     * peeks, and rewind moves back. Reading past the end throws IndexOutOfBoundsException, so
     * parsers check hasMore or getRemaining where tokens are optional.
     */
    private static class TokenIterator {

        public final List<String> tokens;
        public int tix;

        public TokenIterator(String[] tokens) {
            this(Arrays.asList(tokens), 0);
        }

        public TokenIterator(String[] tokens, int tix) {
            this(Arrays.asList(tokens), tix);
        }

        public TokenIterator(List<String> tokens) {
            this(tokens, 0);
        }

        public TokenIterator(List<String> tokens, int tix) {
            this.tokens = tokens;
            this.tix = tix;
        }

        public String curr() {
            return tokens.get(tix);
        }

        public String next() {
            return tokens.get(tix++);
        }

        public int nextInt() {
            return Integer.parseInt(next());
        }

        public double nextDouble() {
            return Double.parseDouble(next());
        }

        public float nextFloat() {
            return Float.parseFloat(next());
        }

        public long nextLong() {
            return Long.parseLong(next());
        }

        public boolean nextBoolean() {
            return Boolean.parseBoolean(next());
        }

        public boolean hasMore() {
            return tix < tokens.size();
        }

        public int getRemaining() {
            return tokens.size() - tix;
        }

        public void rewind(int count) {
            tix -= count;
        }
    }

    /**
     * Parse door queue data.
     */
    public void parseDoor(String line, List<IDistributedVal<?>> distributions) throws IOException {
        // Token layout: node index, effective width, two room indexes ("-" for none), flowrate,
        // direction, then a wait-time distribution index or "-". Example: "12 0.9 3 - Infinity
        // dir+ -" gives door node 12 next to room 3, unlimited flow, the positive direction and no
        // wait time.
        final TokenIterator tokens = new TokenIterator(getTokens(line, true));
        final int ixNode = tokens.nextInt();
        final ANode n = (ANode) d_kb.getNodes().get(ixNode);

        final double effWid = tokens.nextDouble();

        final String strR1 = tokens.next();
        ANode r1 = null;
        if (!strR1.equals("-")) {
            final int ixR1 = Integer.parseInt(strR1);
            r1 = (ANode) d_kb.getNodes().get(ixR1);
        }

        final String strR2 = tokens.next();
        ANode r2 = null;
        if (!strR2.equals("-")) {
            final int ixR2 = Integer.parseInt(strR2);
            r2 = (ANode) d_kb.getNodes().get(ixR2);
        }

        // The flowrate and direction helpers consume their tokens from the shared iterator, so
        // their order here must match the line layout.
        final IDoorFlowrate flowrate = parseFlowrate(tokens);

        final DoorDir onewayDir = parseDoorDir(tokens);

        // "-" means no extra wait time; otherwise the token indexes the distribution list.
        final String wt = tokens.next();
        final IDistributedVal<UnitDouble> waitTime = wt.equals("-") ? null : (IDistributedVal<UnitDouble>) distributions.get(Integer.parseInt(wt));

        n.createDoorQueueData(d_kb, getParam(), r1, r2, flowrate, effWid, waitTime);

        n.setDoorDir(onewayDir);
    }

    /**
     * Double.parseDouble accepts "Infinity", which maps to the shared unlimited flowrate. Any
     * finite value becomes a fixed rate, and "-" gives null.
     */
    private IDoorFlowrate parseFlowrate(TokenIterator tokens) throws IOException {
        final String frStr = tokens.next();
        if (frStr.equals("-")) {
            return null;
        }
        final Double val = Double.parseDouble(frStr);
        return Double.isInfinite(val) ? IDoorFlowrate.UNLIMITED : new IDoorFlowrate.Fixed(val);
    }

    /**
     * No remaining token or "-" means no one-way direction. Only dir+ and dir- are accepted; any
     * other text throws an IOException naming it.
     */
    private DoorDir parseDoorDir(TokenIterator tokens) throws IOException {
        if (!tokens.hasMore()) {
            return null;
        }
        final String dirStr = tokens.next();
        if (dirStr.equals("-")) {
            return null;
        }
        if (dirStr.equals("dir+")) {
            return DoorDir.POSITIVE;
        }
        if (dirStr.equals("dir-")) {
            return DoorDir.NEGATIVE;
        }
        throw new IOException(String.format("Unknown door direction: %s", dirStr));
    }

    /**
     * Tokens after the index: node index, rise, tread. The node creates its stair data from these
     * two values.
     */
    public void parseStair(String line) {
        final String tokens[] = getTokens(line, true);
        final int ixNode = Integer.parseInt(tokens[0]);
        final ANode n = (ANode) d_kb.getNodes().get(ixNode);
        final double rise = Double.parseDouble(tokens[1]);
        final double tread = Double.parseDouble(tokens[2]);
        n.createStairData(d_kb, rise, tread);
    }

    /**
     * Wraps a fixed value as a constant distribution, so fixed and distributed shape sizes share
     * one type.
     */
    private static ICurve cc(double val, Unit u) {
        return new ConstantCurve(new UnitDouble(val, u));
    }

    /**
     * Reads key and value tokens in any order, with a later key replacing an earlier one. Unknown
     * keys are skipped without consuming a value.
     */
    public OccProfileSim.IShapeGen parseOccShape(String line, List<IDistributedVal<?>> distributions) {
        TokenIterator tokens = new TokenIterator(getTokens(line, " ,=", true));
        String type = "";
        String name = "";
        ICurve shoulderWidth = null;
        Double geomWidth = null;
        ICurve height = null;
        Point3d[] points = new Point3d[0];
        List<Point3d> attachments = Collections.emptyList();
        Set<String> animTags = Collections.emptySet();
        String model = null;
        boolean lateral = false;
        // Points are three consecutive numbers, and a point list is a count followed by that many
        // points. Example: "3 0 0 0 1 0 0 0 1 0" is a three-point outline.
        Supplier<Point3d> parsePoint = () -> {
            double x = tokens.nextDouble(),
                    y = tokens.nextDouble(),
                    z = tokens.nextDouble();
            return new Point3d(x, y, z);
        };
        Supplier<Point3d[]> parsePointList = () -> {
            int pcount = tokens.nextInt();
            Point3d[] p = new Point3d[pcount];
            for (int i = 0; i < pcount; i++) {
                p[i] = parsePoint.get();
            }
            return p;
        };

        // Both offsets default to the origin when their keys are absent.
        Point3d occAvatarOffset = GeomConstants.PNT3D_ORIGIN;
        Point3d origin = GeomConstants.PNT3D_ORIGIN;

        while (tokens.hasMore()) {
            final String tstr = tokens.next();
            switch (tstr.toLowerCase()) {
                case "name":
                    name = tokens.next();
                    break;
                case "type":
                    type = tokens.next().toLowerCase();
                    switch (type) {
                        case "poly":
                            points = parsePointList.get();
                            break;
                    }
                    break;
                case "diameter":
                    shoulderWidth = cc(tokens.nextDouble(), SI.METER);
                    break;
                case "diameterdist":
                    shoulderWidth = (ICurve) distributions.get(tokens.nextInt());
                    break;
                case "height":
                    height = cc(tokens.nextDouble(), SI.METER);
                    break;
                case "heightdist":
                    height = (ICurve) distributions.get(tokens.nextInt());
                    break;
                case "geomdiameter":
                    geomWidth = tokens.nextDouble(); 
                    break;
                case "attachedagentspositions":
                    attachments = Arrays.asList(parsePointList.get());
                    break;
                // anim picks a predefined tag set for wheelchair or bed. Any other value leaves
                // animTags unchanged.
                case "anim":
                    String animtype = tokens.next();
                    switch (animtype.toLowerCase()) {
                        case "wheelchair":
                            animTags = CommonAnimTags.DEFAULT_WHEELCHAIR.tags;
                            break;
                        case "bed":
                            animTags = CommonAnimTags.DEFAULT_LAY.tags;
                            break;
                    }
                    break;
                case "animtags":
                    int tagCount = tokens.nextInt();
                    animTags = new LinkedHashSet();
                    for (int i = 0; i < tagCount; i++) {
                        animTags.add(tokens.next());
                    }
                    break;
                case "model":
                    model = tokens.next();
                    // The placeholder <shape> is stored as an empty model name.
                    if (model.equals("<shape>")) {
                        model = "";
                    }
                    break;
                case "occavataroffset":
                    occAvatarOffset = parsePoint.get();
                    break;
                case "origin":
                    origin = parsePoint.get();
                    break;
                case "lateral":
                    lateral = tokens.nextBoolean();
                    break;
            }
        }

        // A diameter or diameterdist key makes a cylinder generator, with geomdiameter in metres
        // as its optional geometry width.
        if (shoulderWidth != null) {
            return new OccProfileSim.CylShapeGen(shoulderWidth, geomWidth != null ? 
                    new UnitDouble(geomWidth, LENGTH_UNIT) : null, height);
        } else {
            // Without one the shape is a polygon vehicle body whose height is the average of the
            // height curve, so the line needs height or heightdist. A non-constant height is
            // reported and averaged.
            if (!(height instanceof ConstantCurve)) {
                System.err.println("WARNING: Polygon height not specified as a constant - using average instead.");
            }
            double polyHeight = height.getAvg().get(LENGTH_UNIT);

            if (name.isEmpty()) {
                name = "Polygon";
            }

            VehicleBody vbody = new VehicleBody(name, origin, points, polyHeight, lateral, attachments, animTags, occAvatarOffset, model);

            return new OccProfileSim.PolyShapeGen(vbody);
        }
    }

    /**
     * A numeric or string comfortDist on the occupant line wins. Otherwise the parent profile
     * computes one from rnd, the occupant seed and the occupant radius in metres.
     */
    private float getComfortDist(JSONObject json, Random rnd, long seed, OccProfileSim parentProfile, double occRadius) {
        Object ret = json.get("comfortDist");
        if (ret instanceof Number) {
            return ((Number) ret).floatValue();
        } else if (ret instanceof String) {
            return Float.parseFloat((String) ret);
        } else {
            return (float) parentProfile.getComfortDistance(rnd, seed, new UnitDouble(occRadius, SI.METER)).get(SI.METER);
        }
    }

    /**
     * Resolves one occupant property: the line's own value if present, else the parent profile's,
     * converting units and types along the way. It keeps no state between calls.
     */
    private static class OccPropParser {
        public OccPropParser(KB kb, List<AttractorSim> attractors) {
        }

        private <T> T getOccProp(JSONObject json, Random rnd, long seed, Object name, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<T> targetClass) {
            return getOccProp(json, rnd, seed, name, parentProfile, prop, targetClass, null);
        }

        private <T> T getOccProp(JSONObject json, Random rnd, long seed, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<T> targetClass) {
            return getOccProp(json, rnd, seed, prop.key.toString(), parentProfile, prop, targetClass);
        }

        /**
         * The JSON value is looked up by the given name. A non-null targetClass converts it
         * through parseValue, and unit chooses how a profile UnitDouble becomes a plain number.
         */
        private <T> T getOccProp(JSONObject json, Random rnd, long seed, Object name, OccProfileSim parentProfile, OccProfileSim.Prop<?> prop, Class<T> targetClass, Unit unit) {
            Object ret = json.get(name);
            return getOccProp(ret, rnd, seed, parentProfile, prop, targetClass != null ? jsonVal -> parseValue(jsonVal, targetClass) : null, unit);
        }

        /**
         * When the line has no value and a prop is given, the profile supplies one: distributed
         * props draw a sample from rnd and seed, other props return the stored value.
         * finalizeValue then converts the result; if that returns null, the unconverted value is
         * returned.
         */
        @SuppressWarnings("unchecked")
        private <T> T getOccProp(Object ret, Random rnd, long seed, OccProfileSim parentProfile, OccProfileSim.Prop prop, Function<Object, Object> finalizeValue, Unit unit) {
            // With a null prop there is no fallback, so callers that pass null read only the
            // line's key.
            if (ret == null && prop != null) {
                Object profileProp;
                if (prop.isDistributed()) {
                    profileProp = parentProfile.getDistVal(prop, rnd, seed);
                } else {
                    profileProp = parentProfile.getProperty(prop);
                }
                // The extra-output flag becomes 1 or 0, and a spacing object becomes a sampled
                // value. A UnitDouble becomes a number in unit, or a unit-free number when unit is
                // null; for example, a 1.2 m/s profile speed read with VEL_UNIT gives 1.2.
                if (prop == OccProfileSim.PROP_PRINT_EXTRA_OUTPUT) {
                    profileProp = ((boolean) profileProp ? 1 : 0);
                } else if (profileProp instanceof OccProfileSim.Spacing) {
                    profileProp = parentProfile.getSpacingVal(rnd, seed);
                }
                if (profileProp instanceof UnitDouble) {
                    profileProp = unit != null ? ((UnitDouble) profileProp).getValue(unit) : ((UnitDouble) profileProp).getValueNoUnit();
                }
                ret = profileProp;
            }
            if (finalizeValue != null) {
                Object v = finalizeValue.apply(ret);
                if (v != null) {
                    return (T) v;
                }
            }
            return (T) ret;
        }
    }

    /**
     * The value is returned unchanged when it is null or already of targetClass. Strings are
     * parsed, and other numbers are narrowed or widened, so "3" and 3.0 both give Integer 3.
     * Point3f reads three floats from text such as "(1, 0.5, 0)", and enums need the constant's
     * exact name.
     */
    private static <T> T parseValue(Object ret, Class<T> targetClass) {
        if (ret == null || targetClass.equals(ret.getClass())) {
            return (T) ret;
        }

        boolean retString = ret.getClass().equals(String.class);

        if (targetClass.equals(Double.class)) {
            return retString ? (T) (Double) Double.parseDouble((String) ret) : (T) (Double) ((Number) ret).doubleValue();
        } else if (targetClass.equals(Float.class)) {
            return retString ? (T) (Float) Float.parseFloat((String) ret) : (T) (Float) ((Number) ret).floatValue();
        } else if (targetClass.equals(Integer.class)) {
            return retString ? (T) (Integer) Integer.parseInt((String) ret) : (T) (Integer) ((Number) ret).intValue();
        } else if (targetClass.equals(Long.class)) {
            return retString ? (T) (Long) Long.parseLong((String) ret) : (T) (Long) ((Number) ret).longValue();
        } else if (targetClass.equals(Boolean.class)) {
            return retString ? (T) (Boolean) Boolean.parseBoolean((String) ret) : (T) ret;
        } else if (targetClass.equals(Point3f.class)) {
            StringTokenizer st = new StringTokenizer((String) ret, "(), ");
            return (T) new Point3f(Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()), Float.parseFloat(st.nextToken()));
        } else if (Enum.class.isAssignableFrom(targetClass) && ret instanceof String) {
            return (T) Enum.valueOf((Class<Enum>) targetClass, (String) ret);
        } else {
            assert false;
            return null;
        }
    }

	/**
	 * defVal is used only when the key is absent; a key present with null still returns null.
	 */
	private static <T> T parseValue(JSONObject obj, String key, T defVal, Class<T> targetClass) {
		if (!obj.containsKey(key)) {
			return defVal;
		}
		return parseValue(obj.get(key), targetClass);
	}

	/**
	 * Each array entry must be a JSON integer (Long) indexing items. A repeated index adds the
	 * same object, which the set holds once.
	 */
	private <T> Set<T> parseUnorderedSet(JSONArray array, List<T> items) {
		Set<T> restrictedComps = new IdentityHashSet<>();
		for (int i = 0; i < array.size(); i++) {
			restrictedComps.add(items.get((int) (long) (Long) array.get(i)));
		}
		return restrictedComps;
	}

	/**
	 * Unlike getOccProp there is no profile fallback: an absent or null key gives defVal.
	 */
	private static <T> T getCustomOccProp(JSONObject json, String key, Class<T> targetClass, T defVal) {
		Object jsonVal = json.get(key);
		if (jsonVal == null) {
			return defVal;
		}
		return parseValue(jsonVal, targetClass);
	}

	/**
	 * Builds one occupant. The line names a profile index, a behavior index, a location and
	 * optional seeds; the OccAdder places the occupant; then each property is filled from the
	 * line, with the profile as fallback. Returns null when the adder rejects the occupant.
	 */
	public Occupant parseOccFromJson(
			KB kb,
			String line,
			OccAdder adder,
			Random seedGen,
			Random priorityGen,
			List<OccProfileSim> profiles,
			List<BehaviorSim> behaviors,
			List<IFunction1d> functions,
			List<IShapeGen> occShapes,
			HashMap<Integer, String> aeTeamNameMap,
			List<AttractorSim> attractors,
			Map<Integer, CompRestrictions> compRestrictionsMap,
			Map<Integer, Predicate<AttractorSim>> attrFilterMap,
			TagGenerator tags)

			throws IOException {

		OccPropParser opp = new OccPropParser(kb, attractors);

		try {
			JSONObject json = getJsonLine(line, true);
			// rnd is unseeded. When rseed is absent a seed is drawn from it, so such an occupant
			// differs between runs.
			Random rnd = new Random();

			OccProfileSim parentProfile = profiles.get((int) (long) (Long) json.get("profile"));

			// rseed is passed as the seed of every profile draw below, except orientation. frseed
			// is its final copy for the lambdas.
			Long rseed = (Long) json.get("rseed");
			if (rseed == null) {
				rseed = theUtil.randomSeed(rnd);
			}
			long frseed = rseed;

			// orientSeed defaults to rseed and is used only for the sampled initial orientation.
			Long orientSeed = (Long) json.get("orientSeed");
			if (orientSeed == null) {
				orientSeed = rseed;
			}

			String name = (String) json.get("name");
			int ixOccProf = (int) (long) (Long) json.get("behavior");
			BehaviorSim behavior = behaviors.get(ixOccProf);

			// loc is a space-separated "x y z" string.
			String ptString = (String) json.get("loc");
			StringTokenizer st = new StringTokenizer(ptString, " ");
			Point3d pt = new Point3d(
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()),
					Double.parseDouble(st.nextToken()));

			IFunction1d fundamental = KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM;
			IFunction1d stairFracUp = KnownFuncs.SFPE_STAIR_FUNCTION;
			IFunction1d stairFundUp = null;
			IFunction1d stairFracDown = KnownFuncs.SFPE_STAIR_FUNCTION;
			IFunction1d stairFundDown = null;
			IFunction1d rampFracUp = KnownFuncs.SFPE_RAMP_FUNCTION;
			IFunction1d rampFundUp = null;
			IFunction1d rampFracDown = KnownFuncs.SFPE_RAMP_FUNCTION;
			IFunction1d rampFundDown = null;

			// Properties are set only after the adder accepts the occupant, so a rejected line
			// reads nothing else.
			Occupant occ = adder.add(
					name,
					rseed,
					orientSeed,
					parentProfile,
					behavior,
					pt,
					d_kb);

			if (occ == null) {
				return null;
			} else {
				String modelid = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_OCCMODEL.key,
						parentProfile,
						PROP_OCCMODEL,
						String.class);
				// The text <null> means no avatar model.
				occ.avatar = modelid.equals("<null>") ? null : modelid;
				occ.maxVel = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_MAXVEL.key,
						parentProfile,
						PROP_MAXVEL,
						Float.class,
						VEL_UNIT);
				// Acceleration time is stored as its inverse: 0.5 s becomes an accelFactor of 2.0.
				occ.accelFactor = 1.0f / opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_ACCEL_TIME.key,
						parentProfile,
						PROP_ACCEL_TIME,
						Float.class,
						TIME_UNIT);
				// Inline dimension keys take precedence over the profile's shape. With
				// OccProfile.DIAMETER present a cylinder is built directly; the geometry diameter
				// defaults to the diameter and the height to a fixed default. Example: diameter
				// 0.5 and no geometry diameter give radii of 0.25 and 0.25.
				Double occDiameter = getCustomOccProp(
						json,
						"OccProfile.DIAMETER",
						Double.class,
						null);
				if (occDiameter != null) {
					Double geomDiam
							= getCustomOccProp(
									json,
									"OccProfile.GEOM_DIAMETER",
									Double.class,
									occDiameter);
					Double height = getCustomOccProp(json,
							"OccProfile.HEIGHT",
							Double.class,
							1.8288);
					occ.bodyShape = new CylinderShape(
							pt,
							occDiameter * 0.5,
							geomDiam * 0.5,
							height,
							occ.orient,
							occ.id);
				} else {
					// Without inline dimensions, the profile shape is either a generator object or
					// an index into occShapes, and the generator builds the body from rnd and
					// rseed.
					Object bodyShapeProp = opp.getOccProp(
							json,
							rnd,
							rseed,
							parentProfile,
							PROP_SHAPE,
							null);
					final IShapeGen bodyShape;
					if (bodyShapeProp instanceof IShapeGen) {
						bodyShape = (IShapeGen) bodyShapeProp;
					} else {
						bodyShape = occShapes.get(((Number) bodyShapeProp).intValue());
					}
					occ.bodyShape = bodyShape.generateShape(occ, rnd, rseed, d_kb);
				}

				// A profile value is already a SpeedInSmokeSim; a value on the line is a JSON
				// object parsed against the shared function list.
				Object speedInSmokeParseProp = opp.getOccProp(
						json,
						rnd,
						rseed,
						parentProfile,
						PROP_SPEED_IN_SMOKE,
						null);
				if (speedInSmokeParseProp instanceof SpeedInSmokeSim) {
					occ.smokeSpeed = (SpeedInSmokeSim) speedInSmokeParseProp;
				} else {
					assert speedInSmokeParseProp instanceof JSONObject;
					occ.smokeSpeed = parseSpeedInSmokeJson(speedInSmokeParseProp, functions);
				}

				// Color is text with three components, converted with toCCb and interned in the
				// color pool.
				Point3f c = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_COLOR.key,
						parentProfile,
						PROP_COLOR,
						Point3f.class);
				occ.visColor = finalizeColor(new Color3b(
						theUtil.toCCb(c.x),
						theUtil.toCCb(c.y),
						theUtil.toCCb(c.z)));
				// Reaction time has no profile fallback because prop is null; only a value on the
				// line is read.
				occ.reacTime = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_REAC_TIME.key,
						parentProfile,
						null,
						Float.class,
						TIME_UNIT);

				// A NaN priority asks for a random one, which is drawn further down.
				double priority = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_PRIORITY_LEVEL.key,
						parentProfile,
						PROP_PRIORITY_LEVEL,
						Double.class);

				occ.minSqueezeFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_MIN_SQUEEZE_FACTOR_CONST.key,
						parentProfile,
						PROP_MIN_SQUEEZE_FACTOR_CONST,
						Float.class,
						Unit.ONE);
				occ.persistTime = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_PERSIST_TIME.key,
						parentProfile,
						PROP_PERSIST_TIME,
						Float.class,
						TIME_UNIT);
				occ.collisionResponseTime = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_COLLISION_RESPONSE_TIME.key,
						parentProfile,
						PROP_COLLISION_RESPONSE_TIME,
						Float.class,
						TIME_UNIT);

				// Comfort distance needs the body radius, so it must follow the body shape.
				occ.comfortDist = getComfortDist(
						json,
						rnd,
						rseed,
						parentProfile,
						occ.bodyShape.getOccRadius());

				// A profile filter arrives already built as a Predicate; a line value arrives as
				// JSON and is built here with tag lookup. Any other value leaves socialDistFilter
				// unchanged.
				Object socialDistFilter = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_SOCIAL_DIST_FILTER.key,
						parentProfile,
						PROP_SOCIAL_DIST_FILTER,
						null);
				if (socialDistFilter instanceof Predicate) {
					occ.socialDistFilter = (Predicate) socialDistFilter;
				} else if (socialDistFilter instanceof JSONObject) {
					JSONObject jsocialDistFilter = (JSONObject) socialDistFilter;
					Function<String, Tag> toTag = tags::getTag;
					occ.socialDistFilter
						= IOccFilter.InputFileInfo.findType(jsocialDistFilter)
							.fromJson.get(jsocialDistFilter, toTag);
				}
				occ.socialDist = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_SOCIAL_DIST.key,
						parentProfile,
						PROP_SOCIAL_DIST,
						Float.class,
						LENGTH_UNIT);
				occ.slowFactor = opp.
						getOccProp(json,
								rnd,
								rseed,
								PROP_SLOW_FACTOR.key,
								parentProfile,
								PROP_SLOW_FACTOR,
								Float.class,
								Unit.ONE);
				occ.reqAssistedBy = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_ASSIST.key,
						parentProfile,
						PROP_ASSIST,
						Boolean.class);

				occ.requiresAssistance = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_REQUIRES_ASSISTANCE.key,
						parentProfile,
						PROP_REQUIRES_ASSISTANCE,
						Boolean.class);

				occ.obeyOnewayDoors = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_OBEY_ONEWAY_DOORS.key,
						parentProfile,
						PROP_OBEY_ONEWAY_DOORS,
						Boolean.class);

				occ.movingTerrainPref = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_ESCALATOR_PREF.key,
						parentProfile,
						PROP_ESCALATOR_PREF,
						EscalatorPreference.class);

				occ.localQueueTimeFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_LOCAL_QUEUE_TIME_FACTOR.key,
						parentProfile,
						PROP_LOCAL_QUEUE_TIME_FACTOR,
						Double.class,
						Unit.ONE);

				occ.localTravelTimeFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_LOCAL_TRAVEL_TIME_FACTOR.key,
						parentProfile,
						PROP_LOCAL_TRAVEL_TIME_FACTOR,
						Double.class,
						Unit.ONE);

				occ.tailTimeFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_TAIL_TIME_FACTOR.key,
						parentProfile,
						PROP_TAIL_TIME_FACTOR,
						Double.class,
						Unit.ONE);

				occ.currDoorFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_CURR_DOOR_PREF.key,
						parentProfile,
						PROP_CURR_DOOR_PREF,
						Double.class,
						Unit.ONE);

				// Like reaction time, the distance penalty reads only the line's key, because no
				// prop is passed.
				occ.distTravelledFactor = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_CURRENT_ROOM_DIST_PENALTY.key,
						parentProfile,
						null,
						Double.class,
						LENGTH_UNIT);

				occ.boundaryLayer = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_BOUNDARY_LAYER.key,
						parentProfile,
						PROP_BOUNDARY_LAYER,
						Float.class,
						LENGTH_UNIT);

				// Extra output is stored as an int, because getOccProp turns the profile's boolean
				// into 1 or 0.
				occ.outputTimeHistory = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_PRINT_EXTRA_OUTPUT.key,
						parentProfile,
						PROP_PRINT_EXTRA_OUTPUT,
						Integer.class,
						Unit.ONE);

				// On the line, restrictions are an index into compRestrictionsMap; from the
				// profile they are the CompRestrictions object itself. Other values leave the
				// field unchanged.
				Object compRest = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_RESTRICTED_COMPONENTS.key,
						parentProfile,
						PROP_RESTRICTED_COMPONENTS,
						null);
				if (compRest instanceof Number) {
					occ.compRestrictions = compRestrictionsMap.get(((Number) compRest).intValue());
				} else if (compRest instanceof CompRestrictions) {
					occ.compRestrictions = (CompRestrictions) compRest;
				}

				// Reads a distributed unit value with frseed, because a lambda may only capture
				// effectively final locals.
				ToDoubleBiFunction<OccProp<IDistributedVal<UnitDouble>>, Unit> getDistrUdoubleValue
						= (prop, unit) -> opp.getOccProp(
								json,
								rnd,
								frseed,
								prop.key,
								parentProfile,
								prop,
								Double.class,
								unit);

				occ.attractorSuscSeek = (float) getDistrUdoubleValue.applyAsDouble(
						PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, Unit.ONE);
				occ.attractorSuscIdle = (float) getDistrUdoubleValue.applyAsDouble(
						PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, Unit.ONE);

				// Same split as for component restrictions: a number indexes attrFilterMap, and a
				// Predicate comes from the profile.
				Object attrFilter = opp.getOccProp(
							json,
							rnd,
							rseed,
							PROP_ATTRACTOR_RESTRICTIONS.key,
							parentProfile,
							PROP_ATTRACTOR_RESTRICTIONS,
							null);
				if (attrFilter instanceof Number) {
					occ.allowedAttractors = attrFilterMap.get(((Number) attrFilter).intValue());
				} else if (attrFilter instanceof Predicate) {
					occ.allowedAttractors = (Predicate) attrFilter;
				}

				double elevatorWaitTime = opp.getOccProp(
						json,
						rnd,
						rseed,
						PROP_ELEVATOR_WAIT_TIME.key,
						parentProfile,
						PROP_ELEVATOR_WAIT_TIME,
						Double.class);
				occ.elevatorWaitTime = new ElevatorWaitTime(elevatorWaitTime);


				// Each speed function is a function index on the line, else the profile's
				// function.
				fundamental = safeGetFunc(functions, json.get(PROP_FUNDAMENTAL.key));
				if (fundamental == null) {
					fundamental = parentProfile.getProperty(PROP_FUNDAMENTAL);
				}

				stairFracUp = safeGetFunc(functions, json.get(PROP_STAIR_SPEED_UP.key));
				if (stairFracUp == null) {
					stairFracUp = parentProfile.getProperty(PROP_STAIR_SPEED_UP);
				}

				// The fundamental variants are stored on the profile as functions of the profile
				// and are evaluated here against the parent profile.
				stairFundUp = safeGetFunc(functions, json.get(PROP_STAIR_FUNDAMENTAL_UP.key));
				if (stairFundUp == null) {
					stairFundUp = ((IProfileFunction) parentProfile.getProperty(PROP_STAIR_FUNDAMENTAL_UP))
							.apply(parentProfile);
				}

				stairFracDown = safeGetFunc(functions, json.get(PROP_STAIR_SPEED_DOWN.key));
				if (stairFracDown == null) {
					stairFracDown = parentProfile.getProperty(PROP_STAIR_SPEED_DOWN);
				}

				stairFundDown = safeGetFunc(functions, json.get(PROP_STAIR_FUNDAMENTAL_DOWN.key));
				if (stairFundDown == null) {
					stairFundDown = ((IProfileFunction) parentProfile.getProperty(PROP_STAIR_FUNDAMENTAL_DOWN))
							.apply(parentProfile);
				}

				rampFracUp = safeGetFunc(functions, json.get(PROP_RAMP_SPEED_UP.key));
				if (rampFracUp == null) {
					rampFracUp = parentProfile.getProperty(PROP_RAMP_SPEED_UP);
				}

				rampFundUp = safeGetFunc(functions, json.get(PROP_RAMP_FUNDAMENTAL_UP.key));
				if (rampFundUp == null) {
					rampFundUp = ((IProfileFunction) parentProfile.getProperty(PROP_RAMP_FUNDAMENTAL_UP))
							.apply(parentProfile);
				}

				rampFracDown = safeGetFunc(functions, json.get(PROP_RAMP_SPEED_DOWN.key));
				if (rampFracDown == null) {
					rampFracDown = parentProfile.getProperty(PROP_RAMP_SPEED_DOWN);
				}

				rampFundDown = safeGetFunc(functions, json.get(PROP_RAMP_FUNDAMENTAL_DOWN.key));
				if (rampFundDown == null) {
					rampFundDown = ((IProfileFunction) parentProfile.getProperty(PROP_RAMP_FUNDAMENTAL_DOWN))
							.apply(parentProfile);
				}

				// A line orientation is an "x y z" vector. Otherwise an angle in radians is drawn
				// with orientSeed and the unit x-axis is rotated by it, so an angle of 0 keeps (1,
				// 0, 0).
				String orientString = (String) json.get(PROP_INIT_ORIENT.key);
				if (orientString != null) {
					st = new StringTokenizer(orientString, " ");
					occ.orient = new Vector3d(
							Double.parseDouble(st.nextToken()),
							Double.parseDouble(st.nextToken()),
							Double.parseDouble(st.nextToken()));
				} else {
					double angleRad = parentProfile.getDistVal(PROP_INIT_ORIENT, rnd, orientSeed)
							.getValue(SI.RADIAN);
					Vector3d orient = new Vector3d(1, 0, 0);
					Inter.rotateTuple2D(orient, (float) angleRad, new Point3d(0, 0, 0));
					occ.orient = orient;
				}

				// Any slope fundamental still missing falls back to the flat-ground fundamental.
				if (stairFundUp == null) {
					stairFundUp = fundamental;
				}
				if (stairFundDown == null) {
					stairFundDown = fundamental;
				}

				if (rampFundUp == null) {
					rampFundUp = fundamental;
				}
				if (rampFundDown == null) {
					rampFundDown = fundamental;
				}
				// The four-function records are interned, so occupants with identical functions
				// share one SlopeSpeed.
				occ.fundamental = fundamental;
				occ.stairSpeed = finalizeSlopeSpeed(new SlopeSpeed(
						stairFracUp, stairFundUp, stairFracDown, stairFundDown));
				occ.rampSpeed = finalizeSlopeSpeed(new SlopeSpeed(
						rampFracUp, rampFundUp, rampFracDown, rampFundDown));

				// A NaN priority is replaced through OccPriority.init with a value from the
				// fixed-seed generator, so these draws follow occupant line order.
				if (Double.isNaN(priority)) {
					priority = OccPriority.init(0, priorityGen.nextDouble());
				}
				occ.priority = priority;

				// Profile tags arrive as a Set. Line tags arrive as a JSON array of names, mapped
				// to Tag objects and pooled. Any other value gives no tags.
				Function<Object, Object> tagsFromJson = obj -> {
					if (obj instanceof Set) {
						return obj;
					}
					if (obj instanceof JSONArray) {
						return setFromJsonArray(
								i -> new LinkedIdentityHashSet<>(i),
								(JSONArray) obj,
								t -> tags.getTag(t.toString()));
					}
					return Collections.emptySet();
				};
				Set<Tag> occTags = opp.getOccProp(
						json.get(PROP_TAGS.key),
						rnd,
						rseed,
						parentProfile,
						PROP_TAGS,
						tagsFromJson,
						Unit.ONE);
				// Tags created by this line are committed before the occupant's clearable tags are
				// replaced, so the KB already knows every tag it is given.
				tags.commitToKb(kb);
				kb.replaceClearableTags(occ, occTags);

				// Idle and moving animation tag sets follow the same rule, with plain strings in
				// place of tags.
				Function<Prop<IUrn<Set<String>>>, Set<String>> parseAnimTags = prop -> {
					Object ret = json.get(prop.key.toString());
					return opp.getOccProp(
							ret,
							rnd,
							frseed,
							parentProfile,
							prop,
							jval -> {
								if (jval instanceof Set) {
									return (Set<String>) jval;
								}
								if (jval instanceof JSONArray) {
									return setFromJsonArray(
											i -> new LinkedHashSet<>(i),
											(JSONArray) jval,
											jcomp -> jcomp.toString());
								}
								return jval;
							},
							Unit.ONE);
				};

				occ.animTagsIdling = parseAnimTags.apply(PROP_ANIMS_IDLE);
				occ.animTagsMoving = parseAnimTags.apply(PROP_ANIMS_MOVING);
			}
			return occ;
		} catch (IOException e) {
			throw new IOException(e);
		}
	}

    /**
     * A null index means the line did not set this function; otherwise the index must be a JSON
     * integer.
     */
    private IFunction1d safeGetFunc(List<IFunction1d> functions, Object index) {
        if (index == null) return null;
        else return functions.get((int) (long) ((Long) index));
    }

    /**
     * Returns the pooled SlopeSpeed equal to speed, which may be one of the two pre-filled known
     * records.
     */
    private SlopeSpeed finalizeSlopeSpeed(SlopeSpeed speed) {
        return finalizePoolItem(d_slopeSpeedPool, speed);
    }

    private Color3b finalizeColor(Color3b color) {
        return finalizePoolItem(d_colorPool, color);
    }

    // returns the pooled instance equal to item, adding item to the pool if none exists
    private <T> T finalizePoolItem(Map<T, T> pool, T item) {
        T eitem = pool.putIfAbsent(item, item);
        return eitem != null ? eitem : item;
    }

    private static byte parseColorComp(String val) {
        float fval = Float.parseFloat(val);
        return (byte) ((int) (fval * 255f));
    }

    /**
     * Vertex line order is the vertex index used by triangle and edge lines.
     */
    public Point3d parseVert(String line) {
        String[] tokens = getTokens(line, true);

        return new Point3d(Double.parseDouble(tokens[0]),
                Double.parseDouble(tokens[1]),
                Double.parseDouble(tokens[2]));
    }

    /**
     * Tokens: node index, terrain (open, stair or ramp; any other text leaves it null), then three
     * vertex indexes.
     */
    public boolean parseMeshTri(MeshBuilder mb, String line) {
        String[] tokens = getTokens(line, true);

        String strNode = tokens[0];
        String type = tokens[1];
        Tri.Terrain terrain = null;
        if (type.equalsIgnoreCase("open")) {
            terrain = Tri.Terrain.OPEN;
        } else if (type.equalsIgnoreCase("stair")) {
            terrain = Tri.Terrain.STAIR;
        } else if (type.equalsIgnoreCase("ramp")) {
            terrain = Tri.Terrain.RAMP;
        }

        int iv1 = Integer.parseInt(tokens[2]);
        int iv2 = Integer.parseInt(tokens[3]);
        int iv3 = Integer.parseInt(tokens[4]);

        int nodeIx = Integer.parseInt(strNode);
        ANode node = (ANode) d_kb.getNodes().get(nodeIx);

        MeshBuilder.MTri mtri = mb.addTri(node, terrain, iv1, iv2, iv3, null);

        // Only successful adds get a file-order key, taken from the current map size. If the
        // second triangle fails, the third is stored under key 1. Failures are reported on stderr
        // and return false.
        if (mtri != null) {
            d_triFileOrder.put(d_triFileOrder.size(), mtri);
            return true;
        }

        System.err.printf("[SimpleParser.parseMeshTri()] unable to add triangle %s%n", d_triFileOrder.size());
        return false;
    }

    /**
     * Reads the next three tokens as x, y and z.
     */
    private Point3d parsePoint3d(TokenIterator tokens) throws IOException {
        return new Point3d(tokens.nextDouble(), tokens.nextDouble(), tokens.nextDouble());
    }

    private Vector3d parseVector3d(TokenIterator tokens) throws IOException {
        return new Vector3d(tokens.nextDouble(), tokens.nextDouble(), tokens.nextDouble());
    }

    private Point2d parsePoint2d(TokenIterator tokens) throws IOException {
        return new Point2d(tokens.nextDouble(), tokens.nextDouble());
    }

    private Vector2d parseVector2d(TokenIterator tokens) throws IOException {
        return new Vector2d(tokens.nextDouble(), tokens.nextDouble());
    }

    private double[] parseDoubles(TokenIterator tokens, int count) throws IOException {
        double[] result = new double[count];
        for (int m = 0; m < count; ++m) {
            result[m] = tokens.nextDouble();
        }
        return result;
    }

    /**
     * Splits text such as "(1, 2, 0)" on parentheses, spaces and commas.
     */
    private static Point3d parsePoint3d(String str) {
        return parsePoint3d(str, "() ,");
    }

    private static Point3d parsePoint3d(String str, String delimiters) {
        List<String> tokens = CSVLineParser.parse(str, delimiters, "");
        return new Point3d(Double.parseDouble(tokens.get(0)),
                Double.parseDouble(tokens.get(1)),
                Double.parseDouble(tokens.get(2)));
    }

    private static Vector3d parseVector3d(String str, String delimiters) {
        List<String> tokens = CSVLineParser.parse(str, delimiters, "");
        return new Vector3d(Double.parseDouble(tokens.get(0)),
                Double.parseDouble(tokens.get(1)),
                Double.parseDouble(tokens.get(2)));
    }

    /**
     * Formats the message and throws it as an IOException.
     */
    private static void throwexc(String format, Object... args) throws IOException {
        throw new IOException(String.format(format, args));
    }

    /**
     * nearest or any mean no restriction and return null. Otherwise every number in the text,
     * split on parentheses, spaces and commas, indexes a node, and the result is read-only.
     */
    private Collection<ANode> parseNodeList(String str) {
        if (str.equalsIgnoreCase("nearest") || str.equalsIgnoreCase("any")) {
            return null;
        }

        List<String> tokens = CSVLineParser.parse(str, "() ,", "");
        Collection<ANode> allowedExits = new ArrayDeque<>();

        for (String node : tokens) {
            int ixGoal = Integer.parseInt(node);
            ANode exit = (ANode) d_kb.getNodes().get(ixGoal);
            allowedExits.add(exit);
        }

        return Collections.unmodifiableCollection(allowedExits);
    }

    /**
     * Two decimals per coordinate, for error messages.
     */
    private static String format(Point3d p) {
        return String.format("(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
    }

    /**
     * Adds every list a goal may index: groups, group templates, counters, teams, targets,
     * attractors, profiles and behaviors. These are the lists built in finishParsing, so goal
     * indexes follow the same file order.
     */
    private static class ParseGoalInfo extends ParseProfileInfo {
        public final List<OccGroup> groups;
        public final List<OccGroupType> groupTypes;
        public final List<Counter> counters;
        public final List<AssistedEvacTeam> teams;
        public final List<OccTarget> occTargets;
        public final List<AttractorSim> attractors;
        public final List<OccProfileSim> profiles;
        public final List<BehaviorSim> behaviors;
        public final TagGenerator tags;

        public ParseGoalInfo(ParseProfileInfo ppi,
                             List<AssistedEvacTeam> teams,
                             List<Counter> counters,
                             TagGenerator tags,
                             List<OccGroup> groups,
                             List<OccGroupType> groupTypes,
                             List<OccTarget> occTargets,
                             List<AttractorSim> attractors,
                             List<OccProfileSim> profiles,
                             List<BehaviorSim> behaviors) {
            super(ppi.functions, ppi.distributions, ppi.occShapes, ppi.aeTeamNameMap, ppi.compRestrictionsMap, ppi.attrFiltersMap, tags);
            this.counters = counters;
            this.teams = teams;

            this.tags = tags;

            this.groups = groups;
            this.groupTypes = groupTypes;
            this.occTargets = occTargets;
            this.attractors = attractors;
            this.profiles = profiles;
            this.behaviors = behaviors;
        }
    }

    /**
     * A single name-to-tag table for the whole parse. Unknown names create clearable tags on
     * demand.
     */
    private static class TagGenerator {
        public final Map<String, Tag> tags = new LinkedHashMap<>();
        private final Set<Tag> d_committedToKb = new IdentityHashSet();

        /**
         * Predefined tags are registered first, so their names resolve to the KB's own instances.
         */
        public TagGenerator(KB kb) {
            // reserve pre-defined tags
            for (PredefTag ptag : PredefTag.values()) {
                Tag tag = kb.getPredefTag(ptag);
                add(tag);
            }
        }

        /**
         * A tag added under an existing name replaces the earlier entry.
         */
        public void add(Tag tag) {
            tags.put(tag.name, tag);
        }

        private static final Function<String, Tag> s_newTag
                = (String name) -> new Tag(name, name, EnumSet.of(Tag.Options.CLEARABLE));

        public Tag getTag(String name) {
            return tags.computeIfAbsent(name, s_newTag);
        }

        /**
         * Only tags that are not predefined and were not committed before are added, so repeated
         * calls pass each tag to the KB once.
         */
        public void commitToKb(KB kb) {
            Collection<Tag> newTags
                    = (Collection) tags.values().stream()
                    .filter(Predicates.and((Tag t) -> !t.isPredefined(), Filters.reject(d_committedToKb)))
                    .collect(Collectors.toList());

            kb.addTags(newTags);
            d_committedToKb.addAll(newTags);
        }
    }

    /**
     * Example: "(exit, lobby)" loses its parentheses and yields the tags exit and lobby, creating
     * either one if unknown. With predefAllowed false, a predefined name throws an IOException. An
     * empty list returns the shared empty set.
     */
    private static Set<Tag> getTags(String tagStr,
                                    TagGenerator tagGen,
                                    boolean predefAllowed) throws IOException {
        if (tagStr.startsWith("(") && tagStr.endsWith(")")) {
            tagStr = tagStr.substring(1, tagStr.length() - 1);
        }

        TokenIterator tagToks = new TokenIterator(CSVLineParser.parse(new ArrayList<>(), tagStr,
                " ,",
                "\"\"()",
                null,
                '\\',
                0));

        Set<Tag> tags = new LinkedHashSet<>();
        while (tagToks.hasMore()) {
            String stag = tagToks.next();
            Tag tag = tagGen.getTag(stag);
            if (tag.isPredefined() && !predefAllowed) {
                throwexc("May not used pre-defined tag: %s", tag.name);
            }
            tags.add(tag);
        }

        return tags.isEmpty() ? Collections.emptySet() : tags;
    }

    /**
     * Each script goal is a keyword followed by space- or comma-separated tokens, with parentheses
     * and quotes grouping text. Goals that name objects use indexes into the ParseGoalInfo lists
     * or the KB node list.
     */
    private IGoal parseGoal(String goalStr, ParseGoalInfo pgi, List<IGoal> currGoals) throws IOException {
        final TokenIterator toks = new TokenIterator(CSVLineParser.parse(new ArrayList<>(), goalStr, " ,", "()\"\"", null, '\\', 3));
        // WAIT-style goals accept an optional "mode X" pair before their arguments; without it the
        // mode is AVOID. X is upper-cased and must be a WaitMode name.
        final Supplier<WaitMode> parseWaitMode = () -> {
            WaitMode mode = WaitMode.AVOID;
            if (toks.hasMore()) {
                final String tok = toks.curr();
                if (tok.equalsIgnoreCase("mode")) {
                    toks.next();
                    final String modeStr = toks.next().toUpperCase();
                    mode = WaitMode.valueOf(modeStr);
                }
            }
            return mode;
        };
        String tok = toks.next();
        // Keywords are matched in any letter case.
        switch (tok.toUpperCase()) {
            case "GOTO":
                tok = toks.next();
                switch (tok.toUpperCase()) {
                    // Example: "GOTO POINT (1, 2, 0) 0.5" targets that point with radius 0.5. The
                    // point must lie on the navmesh.
                    case "POINT":
                        String pointStr = toks.next();
                        final Point3d pt = parsePoint3d(pointStr);
                        final double r = toks.nextDouble();
                        final Tri tri = d_kb.getMesh().getTri(pt);
                        if (tri == null) {
                            throwexc(Intl.intl("GOTO POINT, %s, is not located on navigation mesh."), format(pt));
                        }
                        return new PointGoal(new TriPoint(tri, pt), r);

                    // Builds a dynamic target goal for occupant occId with radius r2, waiting when
                    // the target is not found or is unreachable.
                    case "OCCUPANT":
                        final int occId = toks.nextInt();
                        final double r2 = toks.nextDouble();
                        return new DynamicTargetGoal(new ITargetPtSupplier.OccSupplier(occId), DynamicTargetGoal.Tracking.DYNAMIC_ONCE, r2, DynamicTargetGoal.TargetNotFound.WAIT, DynamicTargetGoal.TargetUnreachable.WAIT);

                    // nearest or any gives a null node list; otherwise the remaining tokens are
                    // node indexes.
                    case "EXIT":
                        final Collection<ANode> nodes = parseNodeList(toks);
                        return new ExitGoal(nodes);

                    case "ROOM":
                        final Collection<ANode> rooms = parseNodeList(toks);
                        return new RoomGoal(rooms);

                    case "ELEVATOR":
                        final IGoal elevGoal = ElevatorParserTxt.parseElevatorGoal(d_kb.getElevatorModel(), toks.tokens);
                        return elevGoal;
                    // Queue indexes count base queues first, then meta queues: with 3 base queues,
                    // index 4 means meta queue 1.
                    case "QUEUE":
                        final int qIx = Integer.parseInt(toks.next());
                        QMetaQueue q;
                        if (qIx >= d_kb.getBaseQueueSize()) {
                            q = (QMetaQueue) d_kb.getMetaQueues().get(qIx - d_kb.getBaseQueueSize());
                        } else {
                            q = (QMetaQueue) d_kb.getBaseQueues().get(qIx);
                        }
                        final QueueGoal sg = new QueueGoal(q);
                        return sg;

                    // The distance and priority preferences are enum names. Every further token
                    // indexes the target list, and an empty list becomes the shared empty set.
                    case "OCCTARGETS":
                        OccTargetGoal.DistancePref distPref = OccTargetGoal.DistancePref.valueOf(toks.next());
                        OccTargetGoal.PriorityPref priorityPref = OccTargetGoal.PriorityPref.valueOf(toks.next());
                        Set<OccTarget> locs = new LinkedIdentityHashSet<>();
                        while (toks.hasMore()) {
                            locs.add(pgi.occTargets.get(toks.nextInt()));
                        }
                        if (locs.isEmpty()) {
                            locs = Collections.emptySet();
                        }
                        return new OccTargetGoal(locs, distPref, priorityPref);

                    // The next token is JSON, and tag names in it are resolved through the shared
                    // TagGenerator.
                    case "DYNAMIC_TARGET":
                        JSONObject jobj = nextTokAsJsonObj(toks);
                        return DynamicTargetGoal.fromJson(d_kb, jobj, pgi.tags::getTag);

                }
                // if here, must be node list specified as shortcut
                final Collection<ANode> nodes = parseNodeList(tok);
                return new ExitGoal(nodes);

            // After an optional mode, the keyword CURVE makes the next token a distribution index
            // for the wait length. Otherwise, when at least two tokens remain one is skipped, and
            // the next number is the wait time.
            case "WAIT":
                WaitMode mode = parseWaitMode.get();
                tok = toks.curr();
                if (tok.equalsIgnoreCase("POINT")) {
                    toks.next();
                    toks.next();
                }
                if (tok.equalsIgnoreCase("CURVE")) {
                    toks.next();
                    return new WaitGoal(mode, (IDistributedVal<UnitDouble>) pgi.distributions.get(toks.nextInt()));
                } else {
                    if (toks.getRemaining() >= 2) {
                        toks.next();
                    }
                    final double t = toks.nextDouble();
                    return new WaitGoal(mode, t);
                }

            // Takes a single interval value.
            case "WAIT_INTERVAL":
                final double t = toks.nextDouble();
                return new WaitIntervalGoal(t);

            // The event-time kind comes first, then an optional mode. The simple kind takes one
            // distribution, the cycle kind a first wait and an interval, and the list kind one or
            // more curve indexes. An unmatched kind leaves the switch and reads a trailing
            // interval.
            case "WAIT_UNTIL":
                final String type = toks.next();
                mode = parseWaitMode.get();
                if (type.equalsIgnoreCase(IEventTime.InputFileInfo.SIMPLE.key)) {
                    final IDistributedVal<UnitDouble> waitCurve = (IDistributedVal<UnitDouble>) pgi.distributions.get(toks.nextInt());
                    return new WaitUntilGoal(mode, new IEventTime.SimpleEventTime(waitCurve));
                } else if (type.equalsIgnoreCase(IEventTime.InputFileInfo.CYCLE.key)) {
                    final IDistributedVal<UnitDouble> firstWait = (IDistributedVal<UnitDouble>) pgi.distributions.get(toks.nextInt());
                    final IDistributedVal<UnitDouble> interval = (IDistributedVal<UnitDouble>) pgi.distributions.get(toks.nextInt());
                    return new WaitUntilGoal(mode, new IEventTime.CycledEventTime(firstWait, interval));
                } else if (type.equalsIgnoreCase(IEventTime.InputFileInfo.LIST.key)) {
                    // The first index is parsed before the loop so that a one-entry list still
                    // adds its curve.
                    final List<ICurve> curves = new ArrayList<>();
                    String next = toks.next();
                    Integer nextInt = Integer.parseInt(next);
                    while (nextInt != null || (toks.hasMore())) {
                        int ixCurve;
                        if (nextInt != null) {
                            ixCurve = nextInt;
                            nextInt = null;
                        } else {
                            ixCurve = toks.nextInt();
                        }
                        final ICurve curve = (ICurve) pgi.distributions.get(ixCurve);
                        curves.add(curve);
                    }

                    return new WaitUntilGoal(mode, new IEventTime.ListedEventTime(curves));
                }
                break;

            // Every remaining token is a room node index.
            case "WAIT_UNTIL_INSIDE":
                final Collection<ANode> rooms = new ArrayList<>();
                while (toks.hasMore()) {
                    final int ixNode = toks.nextInt();
                    final ANode room = (ANode) d_kb.getNodes().get(ixNode);
                    rooms.add(room);
                }
                return new WaitUntilInsideGoal(rooms);

            // TAG, UNTAG and SET_TAG take one tag list, and predefined tags are allowed in goals.
            case "TAG":
                String tagStr = toks.next();
                Set<Tag> tags = getTags(tagStr, pgi.tags, true);

                return new ChangeTagGoal(ChangeTagGoal.Op.TAG, tags);

            case "UNTAG":
                tagStr = toks.next();
                tags = getTags(tagStr, pgi.tags, true);

                return new ChangeTagGoal(ChangeTagGoal.Op.UNTAG, tags);

            case "SET_TAG":
                tagStr = toks.next();
                tags = getTags(tagStr, pgi.tags, true);

                return new SetTagGoal(tags);

            // At least one tag is required; the other two filters accept everything.
            case "WAIT_UNTIL_ALL_TAGGED":
                mode = parseWaitMode.get();
                tagStr = toks.next();
                tags = getTags(tagStr, pgi.tags, true);
                if (tags.isEmpty()) {
                    throw new IOException("No tags specified");
                }
                Predicate<Tag> tagFilter = Filters.accept(tags);
                return new WaitUntilTaggedGoal(mode, Predicates.alwaysTrue(), Predicates.alwaysTrue(), tagFilter);
                
            // Takes only the optional mode.
            case "WAIT_UNTIL_END":
                mode = parseWaitMode.get();
                return new WaitUntilEndGoal(mode);

            // Example: "WAIT_COUNTER 0 >= 5" waits on counter 0 with a greater-or-equal test
            // against 5. The value goes through BigDecimal.valueOf, so it matches the double's
            // decimal text. Unknown operators throw.
            case "WAIT_COUNTER":
                mode = parseWaitMode.get();
                final Counter counter = pgi.counters.get(toks.nextInt());
                final String op = toks.next();
                final double rval = toks.nextDouble();
                final ComparePredicate.Type compareType;
                switch (op) {
                    case "<":
                        compareType = ComparePredicate.Type.LESS;
                        break;
                    case "<=":
                        compareType = ComparePredicate.Type.LEQUAL;
                        break;
                    case ">":
                        compareType = ComparePredicate.Type.GREATER;
                        break;
                    case ">=":
                        compareType = ComparePredicate.Type.GEQUAL;
                        break;
                    case "==":
                        compareType = ComparePredicate.Type.EQUAL;
                        break;
                    default:
                        throw new IOException(String.format("Unknown counter condition: %s", op));
                }
                final ComparePredicate<BigDecimal, BigDecimal> condition = new ComparePredicate<>(compareType, BigDecimal.valueOf(rval));
                return new WaitForCounterGoal(mode, counter, condition);

            // Example: "CHANGE_COUNTER 1 add 2" adds 2 to counter 1. Symbols and words are both
            // accepted, such as + or add and * or multiply, in any letter case.
            case "CHANGE_COUNTER":
                final Counter counter2 = pgi.counters.get(toks.nextInt());
                final String op2 = toks.next();
                final double rval2 = toks.nextDouble();
                final BigDecimalOp.Type type2;
                switch (op2.toLowerCase()) {
                    case "+":
                    case "add":
                        type2 = BigDecimalOp.Type.ADD;
                        break;
                    case "-":
                    case "sub":
                    case "subtract":
                        type2 = BigDecimalOp.Type.SUBTRACT;
                        break;
                    case "*":
                    case "mul":
                    case "multiply":
                        type2 = BigDecimalOp.Type.MULTIPLY;
                        break;
                    case "/":
                    case "div":
                    case "divide":
                        type2 = BigDecimalOp.Type.DIVIDE;
                        break;
                    default:
                        throw new IOException(String.format("Unknown counter op: %s", op2));
                }
                return new ChangeCounterGoal(counter2, new BigDecimalOp(type2, BigDecimal.valueOf(rval2)));

            // The name must be in the profile property map and be an occupant property that can be
            // applied. The new value is the val entry of the following JSON token, converted like
            // a profile value.
            case "SET_PROP":
                final String name = toks.next();
                final IPropertySet.Prop<?> prop = OccProfileSim.PROFILE_PROPS_MAP.get(name);
                if (prop == null) {
                    throw new IOException(String.format("Unknown profile property: %s", name));
                }
                if (!(prop instanceof OccProfileSim.IOccProp) || !((OccProfileSim.IOccProp) prop).canApply()) {
                    throwexc("Profile property cannot be changed: %s", name);
                }
                JSONObject jobj = nextTokAsJsonObj(toks);
                final Object jsonVal = jobj.get("val");
                final Object val = parseProfileProp(prop, jsonVal, pgi);
                return new SetOccPropGoal<>((OccProfileSim.IOccProp) prop, val);

            // The same name checks as SET_PROP apply, but no value is read.
            case "SET_PROP_TO_PROFILE":
                final String name2 = toks.next();
                final IPropertySet.Prop<?> prop2 = OccProfileSim.PROFILE_PROPS_MAP.get(name2);
                if (prop2 == null) {
                    throw new IOException(String.format("Unknown profile property: %s", name2));
                }
                if (!(prop2 instanceof OccProfileSim.IOccProp) || !((OccProfileSim.IOccProp) prop2).canApply()) {
                    throwexc("Profile property cannot be changed: %s", name2);
                }
                return new SetOccPropToProfileGoal<>((OccProfileSim.IOccProp) prop2);

            // Looks back through goals already parsed in this behavior for the latest
            // GET_ASSISTANCE goal and detaches its teams. With none found, all assistants are
            // detached.
            case "DETACH_ASSISTANTS":
                final Collection<AssistedEvacTeam> prevTeams = (Collection) Util.reverseStream(currGoals)
                        .filter(g -> g instanceof WaitForAssistanceGoal)
                        .map(g -> ((WaitForAssistanceGoal) g).teams)
                        .findFirst().orElse(Collections.emptySet());
                if (prevTeams.isEmpty()) {
                    return DetachGoal.DETACH_ALL;
                } else {
                    return new DetachGoal(prevTeams);
                }

            // The team id is a position in the team list, not the number written before a team
            // line's colon.
            case "ASSIST":
                final int teamId = toks.nextInt();
                final AssistedEvacTeam team = pgi.teams.get(teamId);
                return new AssistOccupantsGoal(team);

            // An optional mode may come first; every remaining token indexes the team list.
            case "GET_ASSISTANCE":
                final WaitMode waitMode = parseWaitMode.get();
                final List<AssistedEvacTeam> teams = new ArrayList<>();
                while (toks.hasMore()) {
                    teams.add(pgi.teams.get(toks.nextInt()));
                }
                return new WaitForAssistanceGoal(waitMode, (AssistedEvacTeam[]) theUtil.toArray(teams, AssistedEvacTeam.class));

            // Both fill-room goals are shared constants and take no arguments.
            case "FILL_ROOM":
                return FillRoomGoal.ALWAYS;

            case "FILL_ROOM_IF_NECESSARY":
                return FillRoomGoal.ONLY_IF_NECESSARY;

            // Group and group-template ids index their lists in section order.
            case "JOIN_GROUP": {
                final int groupId = toks.nextInt();
                final OccGroup group = pgi.groups.get(groupId);
                return new JoinOccGroupGoal(group);
            }

            case "JOIN_GROUP_TYPE": {
                final int groupTypeId = toks.nextInt();
                final OccGroupType groupType = pgi.groupTypes.get(groupTypeId);
                return new JoinOccGroupGoal(groupType);
            }

            // The urn's integer values are mapped onto behaviors here, and onto profiles in the
            // next case, so they must be valid list indexes.
            case "CHANGE_BEHAVIOR": {
                final int urnId = toks.nextInt();
                ChangeBehaviorGoal changeBehaviorGoal = new ChangeBehaviorGoal(toObjectUrn((IUrn) pgi.distributions.get(urnId), pgi.behaviors));
                return changeBehaviorGoal;
            }

            case "CHANGE_PROFILE": {
                final int urnId = toks.nextInt();
                ChangeProfileGoal changeProfileGoal = new ChangeProfileGoal(ChangeProfileGoal.UI_PROP_FILTER, toObjectUrn((IUrn) pgi.distributions.get(urnId), pgi.profiles));
                return changeProfileGoal;
            }

            // The location mode is an enum name. With FIXED_LOCATION the next token is a point on
            // the navmesh, and the remaining tokens are attractor indexes.
            case "CREATE_ATTRACTOR": {
                final CreateAttractorGoal.LocationMode locationMode = CreateAttractorGoal.LocationMode.valueOf(toks.next());
                TriPoint fixedLocation = null;
                if (locationMode == CreateAttractorGoal.LocationMode.FIXED_LOCATION) {
                    final Point3d location = parsePoint3d(toks.next());
                    final Tri tri = d_kb.getMesh().getTri(location);
                    if (tri == null) {
                        throwexc(Intl.intl("GOTO POINT, %s, is not located on navigation mesh."), format(location));
                    }
                    fixedLocation = new TriPoint(tri, location);
                }
                final List<AttractorSim> attractors = new ArrayList<>();
                while (toks.hasMore()) {
                    final int ixAttractor = toks.nextInt();
                    final AttractorSim attractor = pgi.attractors.get(ixAttractor);
                    attractors.add(attractor);
                }

                return new CreateAttractorGoal(attractors, locationMode, fixedLocation);
            }

            // Every remaining token is an attractor index.
            case "DESTROY_ATTRACTOR": {
                final List<AttractorSim> attractors = new ArrayList<>();
                while (toks.hasMore()) {
                    final int ixAttractor = toks.nextInt();
                    final AttractorSim attractor = pgi.attractors.get(ixAttractor);
                    attractors.add(attractor);
                }

                return new DestroyAttractorGoal(attractors);
            }

            // The next token is a JSON object, with tag names resolved through the shared
            // TagGenerator.
            case "LOOK_AT": {
                JSONObject jobj2 = nextTokAsJsonObj(toks);
                return LookAtGoal.fromJson(jobj2, pgi.tags::getTag);
            }

            case "LOOK_AHEAD": {
                return new LookAheadGoal();
            }

            case "REMOVE_SELF": {
                return RemoveSelfGoal.INSTANCE;
            }

            // The next token must be an exact Which constant name.
            case "ABANDON_OCC_LOCS": {
                final String whichStr = toks.next();
                final AbandonOccTargetsGoal.Which which = AbandonOccTargetsGoal.Which.valueOf(whichStr);
                return new AbandonOccTargetsGoal(which);
            }

            // Any other keyword stops parsing of the behavior with an IOException naming it.
            default:
                throw new IOException(String.format("Unknown goal: %s", tok));
        }
        // Reached only when WAIT_UNTIL names no known kind; the next token becomes a wait
        // interval.
        final double t2 = toks.nextDouble();
        return new WaitIntervalGoal(t2);
    }

    /** Parses the next token as a json object, stripping surrounding double quotes if present. */
    private static JSONObject nextTokAsJsonObj(TokenIterator toks) throws IOException {
        String sval = toks.next();
        if (sval.startsWith("\"") && sval.endsWith("\"")) {
            sval = sval.substring(1, sval.length() - 1);
        }
        final JSONParser jsonParser = new JSONParser();
        try {
            return (JSONObject) jsonParser.parse(sval);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T, CollT extends Collection<T>> CollT fromJsonArray(JSONArray arr, Class<CollT> resultType, Function<Object, T> fromJson) throws IOException {
        try {
            final CollT result = resultType.getConstructor().newInstance();
            for (Object obj : arr) {
                result.add(fromJson.apply(obj));
            }
            return result;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /** Returns the nodes for the remaining numeric indices, or null if the next token is 'nearest' or 'any'. */
    private Collection<ANode> parseNodeList(TokenIterator toks) {
        // The first index is parsed before the loop so that a single-index list still yields one
        // node.
        String next = toks.next();
        if (next.equalsIgnoreCase("nearest")
                || next.equalsIgnoreCase("any")) {
            return null;
        }
        Integer nextInt = Integer.parseInt(next);
        final Collection<ANode> nodes = new ArrayList<>();
        while (nextInt != null || (toks.hasMore())) {
            int ixNode;
            if (nextInt != null) {
                ixNode = nextInt;
                nextInt = null;
            } else {
                ixNode = toks.nextInt();
            }
            final ANode node = (ANode) d_kb.getNodes().get(ixNode);
            nodes.add(node);
        }
        return nodes;
    }

    /** Parses a behavior line; returns the behavior together with its script tokens. */
    public Pair<BehaviorSim, String[]> parseBehavior(String line) throws IOException {
        // Without delimiters the text after the colon stays one token, a JSON object with name,
        // script and color. The script is split on semicolons, so "WAIT 5;GOTO EXIT any" gives two
        // goal strings. Any failure is rethrown as IOException.
        try {
            final String[] tokens = getTokens(line, "", true, true, true);
            final JSONParser jsonp = new JSONParser();
            final org.json.simple.JSONObject json = (org.json.simple.JSONObject) jsonp.parse(tokens[0]);
            final String name = (String) json.get("name");
            final String script = (String) json.get("script");
            final Color color = parseJSONColor(json.get("color"));
            final String[] scriptTokens = getTokens(script, ";", false, true, true);
            return new Pair<>(new BehaviorSim(name, color, Collections.emptyList()), scriptTokens);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Parses the input json line for a tag. */
    public Tag parseTag(String line) throws IOException {
        // Each Tag.Options constant is switched on by a boolean key equal to its lower-case name.
        final JSONObject json = getJsonLine(line, true);
        EnumSet<Tag.Options> options = Tag.NO_OPTIONS;
        for (Tag.Options option : Tag.Options.values()) {
            boolean present = (boolean) json.getOrDefault(option.name().toLowerCase(), false);
            if (present) {
                // Tag.NO_OPTIONS is cloned before the first add, so the shared constant is never
                // changed.
                if (options == Tag.NO_OPTIONS) {
                    options = options.clone();
                }
                options.add(option);
            }
        }
        final Tag tag = new Tag((String) json.get("name"), (String) json.get("desc"), options);
        return tag;
    }

    /**
     * A class that holds list and map arguments used when parsing profiles.
     */
    private static class ParseProfileInfo
    {
        public final List<IFunction1d> functions;
        public final List<IDistributedVal<?>> distributions;
        public final List<OccProfileSim.IShapeGen> occShapes;
        public final HashMap<Integer,String> aeTeamNameMap;
        public final Map<Integer,OccProfileSim.CompRestrictions> compRestrictionsMap;
        public final Map<Integer,Predicate<AttractorSim>> attrFiltersMap;
        public final TagGenerator tags;


        public ParseProfileInfo(List<IFunction1d> functions,
                                List<IDistributedVal<?>> distributions,
                                List<OccProfileSim.IShapeGen> occShapes,
                                HashMap<Integer, String> aeTeamNameMap,
                                Map<Integer, OccProfileSim.CompRestrictions> compRestrictionsMap,
                                Map<Integer, Predicate<AttractorSim>> attrFiltersMap,
                                TagGenerator tags)
        {
            this.functions = functions;
            this.distributions = distributions;
            this.occShapes = occShapes;
            this.aeTeamNameMap = aeTeamNameMap;
            this.compRestrictionsMap = compRestrictionsMap;
            this.attrFiltersMap = attrFiltersMap;
            this.tags = tags;
        }
    }

    /**
     * Parses a profile line, which should be in JSON format.
     * @param line the JSON line.
     * @param ppi hold all the shared info needed to parse the profile.
     * @return assembled {@link OccProfileSim}
     * @throws IOException for a bad file or reference
     */
    public OccProfileSim parseProfile(String line, ParseProfileInfo ppi) throws IOException
    {
        // Only keys that are known profile properties are read. Each value is converted by
        // parseProfileProp, and properties absent from the line are left unset on the new profile.
        JSONObject json = getJsonLine(line, true);
        OccProfileSim occProfile = new OccProfileSim();
        Map<Object, IPropertySet.Prop<?>> allProps = OccProfileSim.PROFILE_PROPS_MAP;
        for (Map.Entry<Object, IPropertySet.Prop<?>> entry : allProps.entrySet()) {
            Object prop = json.get(entry.getKey());
            if (prop == null) {
                continue;
            }
            Object val = parseProfileProp(entry.getValue(), prop, ppi);
            occProfile.setProperty((Object) entry.getValue(), val);
        }
        return occProfile;
    }

    /**
     * Accepts "(r, g, b)" text or an array of three JSON decimals; null gives null.
     */
    private static Point3f parseJSONColorP3f(Object jsonVal)
    {
        if (jsonVal instanceof String) {
            StringTokenizer st = new StringTokenizer((String)jsonVal, "(), ");
            return new Point3f(Float.parseFloat(st.nextToken()),
                               Float.parseFloat(st.nextToken()),
                               Float.parseFloat(st.nextToken()));
        } else if (jsonVal instanceof JSONArray) {
            JSONArray arr = (JSONArray)jsonVal;
            Double r = (Double)arr.get(0);
            Double g = (Double)arr.get(1);
            Double b = (Double)arr.get(2);
            return new Point3f(r.floatValue(), g.floatValue(), b.floatValue());
        } else {
            assert jsonVal == null;
            return null;
        }
    }

    /**
     * Takes four components (red, green, blue, alpha) as floats from 0 to 1: either
     * space-separated text such as "1 0 0 1" or an array of four JSON decimals. null gives null;
     * any other type trips an assertion and returns null.
     */
    private static Color parseJSONColor(Object jsonVal)
    {
        if (jsonVal == null) {
            return null;
        }
        if (jsonVal instanceof String) {
            StringTokenizer st = new StringTokenizer((String)jsonVal, " ");
            return new Color(Float.parseFloat(st.nextToken()),
                             Float.parseFloat(st.nextToken()),
                             Float.parseFloat(st.nextToken()),
                             Float.parseFloat(st.nextToken()));
        } else if (jsonVal instanceof JSONArray) {
            JSONArray color = (JSONArray)jsonVal;
            Double r = (Double)color.get(0);
            Double g = (Double)color.get(1);
            Double b = (Double)color.get(2);
            Double a = (Double)color.get(3);
            return new Color(r.floatValue(), g.floatValue(), b.floatValue(), a.floatValue());
        }
        assert false;
        return null;
    }

    /**
     * Checks run in order and the first match wins. Color and tags come first, then the text
     * "null" for nullable props, then strings, decimals and booleans passed through as is. Only
     * after that are index-based kinds and special props tried. A value matching no branch yields
     * prop.defVal.
     */
    private Object parseProfileProp(IPropertySet.Prop<?> prop, Object jsonVal, ParseProfileInfo ppi)
    {
        if (prop == OccProfileSim.PROP_COLOR) {
            return parseJSONColorP3f(jsonVal);
        } else if (prop == OccProfileSim.PROP_TAGS) {
            // From VERSION_016 the value indexes an urn of tag sets directly.
            long propL = (Long)jsonVal;
            if (d_version >= InputFileVersion.VERSION_016) {
                return (IUrn<Set<Tag>>)ppi.distributions.get((int) propL);
            } else {
                // Older files index an urn of strings, each a space-separated tag list. Weights
                // {"a b": 0.7, "": 0.3} become {the set of a and b: 0.7, the empty set: 0.3}.
                IUrn<String> strUrn = (IUrn<String>) ppi.distributions.get((int) propL);
                Map<Set<Tag>, Double> tagWeights = new LinkedIdentityHashMap<>();
                for (Map.Entry<String, Double> entry : strUrn.getWeights().entrySet()) {
                    Set<Tag> tags = new LinkedIdentityHashSet<>();
                    for (String str : entry.getKey().split(" ")) {
                        str = str.trim();
                        if (!str.isEmpty()) {
                            tags.add(ppi.tags.getTag(str));
                        }
                    }
                    if (tags.isEmpty()) {
                        tags = Collections.emptySet();
                    } else if (tags.size() == 1) {
                        tags = Collections.singleton(tags.iterator().next());
                    }
                    tagWeights.put(tags, entry.getValue());
                }
                // No entries give an empty Urn, one entry a single-value Urn, and more entries an
                // InfiniteUrn with the collected weights.
                if (tagWeights.isEmpty()) {
                    return new Urn<Set<Tag>>();
                } else if (tagWeights.size() == 1) {
                    return new Urn<Set<Tag>>(Collections.singleton(tagWeights.keySet().iterator().next()));
                } else {
                    return new InfiniteUrn<>(tagWeights);
                }

            }
        } else if (jsonVal instanceof String && prop instanceof OccProfileSim.NullableProp
                   && "null".equals(jsonVal)) {
            // The literal text "null" selects the prop's own null value rather than the string.
            return ((OccProfileSim.NullableProp)prop).nullValue;
        } else if (jsonVal instanceof String) {
            return jsonVal;
        } else if (jsonVal instanceof Double) {
            return jsonVal;
        } else if (jsonVal instanceof Boolean) {
            return jsonVal;
        } else if (prop instanceof IFunction1d || prop instanceof OccProfileSim.Function1dProp) {
            long propL = (Long)jsonVal;
            return ppi.functions.get((int)propL);
        } else if (prop instanceof OccProfileSim.ProfileFunctionProp) {
            long propL = (Long)jsonVal;
            return new OccProfileSim.ConstProfileFunction(ppi.functions.get((int)propL));
        } else if (prop instanceof OccProfileSim.Prop && ((OccProfileSim.Prop<?>)prop).isAssignableTo(IDistributedVal.class)) {
            long propL = (Long)jsonVal;
            return ppi.distributions.get((int)propL);
        } else if (prop instanceof OccProfileSim.UnitDoubleOccProp) {
            double propD = (Double)jsonVal;
            return new UnitDouble(propD, ((OccProfileSim.UnitDoubleOccProp)prop).defaultUnit);
        } else if (prop instanceof OccProfileSim.Prop && ((OccProfileSim.Prop<?>)prop).isAssignableTo(OccProfileSim.IShapeGen.class)) {
            if (jsonVal != null) {
                long propL = (Long)jsonVal;
                return ppi.occShapes.get((int)propL);
            }
        } else if (prop.equals(OccProfileSim.PROP_SPACING)) {
            try {
                OccProfileSim.Spacing spacing = parseSpacingCurve(jsonVal.toString());
                return spacing;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (prop.equals(OccProfileSim.PROP_SPEED_IN_SMOKE)) {
            return parseSpeedInSmokeJson(jsonVal, ppi.functions);
        } else if (prop.equals(OccProfileSim.PROP_RESTRICTED_COMPONENTS)) {
            // Restriction props hold the number written before a restriction or filter line's
            // colon.
            return ppi.compRestrictionsMap.get((int) (long) (Long) jsonVal);
        } else if (prop.equals(OccProfileSim.PROP_ATTRACTOR_RESTRICTIONS)) {
            return ppi.attrFiltersMap.get((int) (long) (Long) jsonVal);
        } else if (prop.equals(OccProfileSim.PROP_SOCIAL_DIST_FILTER)) {
            try {
                JSONObject jobj = (JSONObject)jsonVal;
                Function<String, Tag> toTag = ppi.tags::getTag;
                return IOccFilter.InputFileInfo.findType(jobj).fromJson.get(jobj, toTag);
            } catch (IOException e) {
                TeciLogging.log(LOGGER, Level.SEVERE, e);
            }
        }
        return prop.defVal;
    }

    /**
     * The value is JSON with a SpacingType name and a nested curve object. The curve is serialized
     * again and parsed with no index prefix. Failures print and return null.
     */
    private static OccProfileSim.Spacing parseSpacingCurve(String line) throws IOException {
        try {
            JSONObject json = getJsonLine(line, false);

            OccProfileSim.SpacingType spacingType = OccProfileSim.SpacingType.valueOf((String) json.get("type"));
            String curveString = json.get("val").toString();

            ICurve curve = parseCurve(curveString, false);
            return new OccProfileSim.Spacing(spacingType, curve);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Every missing key takes its value from SpeedInSmokeSim.DEFAULT. customFuncVis is a function
     * index, and customFuncVisThreshold is a distance in metres. Non-object input throws
     * IllegalArgumentException naming the class.
     */
    private static SpeedInSmokeSim parseSpeedInSmokeJson(Object jsonVal, List<IFunction1d> functions)
    {
        if (jsonVal instanceof JSONObject) {
            JSONObject json = (JSONObject)jsonVal;
            SpeedInSmoke.Mode mode = json.containsKey("mode")
                     ? SpeedInSmoke.Mode.valueOf((String)json.get("mode"))
                         : SpeedInSmokeSim.DEFAULT.mode;
            UnitDouble customFuncVisThreshold = json.containsKey("customFuncVisThreshold")
                     ? new UnitDouble(((Double)json.get("customFuncVisThreshold")).doubleValue(), SI.METER)
                         : SpeedInSmokeSim.DEFAULT.customFuncVisThreshold;
            SpeedInSmoke.FuncType customFuncVisType = json.containsKey("customFuncVisType")
                     ? SpeedInSmoke.FuncType.valueOf((String)json.get("customFuncVisType"))
                         : SpeedInSmokeSim.DEFAULT.customFuncVisType;
            IFunction1d customFuncVis = json.containsKey("customFuncVis")
                     ? functions.get(((Long)json.get("customFuncVis")).intValue())
                         : SpeedInSmokeSim.DEFAULT.customFuncVis;
            return new SpeedInSmokeSim(mode, customFuncVisThreshold, customFuncVisType, customFuncVis);
        } else {
            throw new IllegalArgumentException(jsonVal.getClass().getName());
        }
    }

    /**
     * Reads the urn array, its value type and the optional subType, then delegates.
     */
    private IUrn<?> parseOrderedUrn(TagGenerator tags, String line, boolean hasHeader) throws IOException {
        JSONObject json = getJsonLine(line, hasHeader);
        JSONArray array = (JSONArray)json.get("urn");
        String type = (String)json.get("type");
        String subType = (String)json.get("subType");
        return parseOrderedUrn(tags, array, type, subType);
    }

    /**
     * From VERSION_016 each entry is {val, weight}, and type says how val is converted: int, bool,
     * string, ud (unit value text), enum (subType is a class name) or set (subType string or tag).
     * An empty array yields null.
     */
    private IUrn<?> parseOrderedUrn(TagGenerator tags, JSONArray jsonArray, String type, String subType) throws IOException
    {
        if (d_version < InputFileVersion.VERSION_016) {
            return parseOrderedUrnPre0016(jsonArray, type);
        }

        if (jsonArray.size() == 0) {
            return null;
        }

        switch (type) {
        case "int":
            return toOrderedUrn(jsonArray, jval -> JsonUtil.asNum(jval).intValue());

        case "bool":
            return toOrderedUrn(jsonArray, jval -> (Boolean) jval);

        case "string":
            return toOrderedUrn(jsonArray, jval -> jval.toString());

        // Unit parse errors are carried out of the lambda as RuntimeException and unwrapped into
        // an IOException here.
        case "ud":
            try {
                return toOrderedUrn(jsonArray, jval -> {
                    try {
                        return Global.parseUnitDouble(jval.toString(), null, Locale.US);
                    } catch (java.text.ParseException e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (RuntimeException e) {
                if (e.getCause() != null) {
                    throw new IOException(e.getCause());

                } else {
                    throw new IOException(e);
                }
            }

        // The subType must name a loaded enum class; a missing class or a non-enum class throws an
        // IOException.
        case "enum":
            assert subType != null;

            if (subType == null) {
                throw new IOException(String.format(Intl.intl("%s requires a subType"), type));
            }

            try {
                Class<?> clazz = Class.forName(subType);
                if (!clazz.isEnum()) {
                    throw new IOException(String.format(Intl.intl("%s is not an enum class."), subType));

                } else {
                    @SuppressWarnings({ "rawtypes", "unchecked" })
                    Class<? extends Enum> enumClass = (Class<? extends Enum>) clazz;
                    return toOrderedUrn(jsonArray, jval -> Enum.valueOf(enumClass, jval.toString()));
                }
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }

        case "set":
            if (subType == null) {
                // Means the distribution has an empty set with 1.0 weight.
                // This is probably only the case if there are no weights
                // besides the empty set.
                assert jsonArray.size() == 1;

                Map<Set<?>, Double> setMap = new LinkedHashMap<>();
                setMap.put(Collections.emptySet(), 1.0);
                return UrnUtil.newUrn(setMap);
            }
            // Each entry's val is itself a JSON array turned into a pooled set, so equal sets
            // across urns are the same object.
            switch (subType) {
            case "string":
                return toOrderedUrn(jsonArray,
                                    jval -> this.<String>setFromJsonArray(n -> new LinkedHashSet<>(n),
                                                                    (JSONArray)jval,
                                                                    v -> v.toString()));

            case "tag":
                return toOrderedUrn(jsonArray,
                                    jval -> this.<Tag>setFromJsonArray(n -> new LinkedIdentityHashSet<>(n),
                                                                              (JSONArray)jval,
                                                                              v -> tags.getTag(v.toString())));

            default:
                assert false;
                throw new IOException(String.format("Unknown Urn sub-type: %s", subType));

            }

        default:
            assert false;
            throw new IOException(String.format(Intl.intl("Unknown urn type: %s"), type));
        }
    }

    /**
     * Entry order is kept: [{val:1, weight:0.3}, {val:2, weight:0.7}] with int conversion gives
     * {1: 0.3, 2: 0.7}. A repeated value keeps its first position but takes the later weight.
     */
    private static <T> IUrn<T> toOrderedUrn(JSONArray jarray, Function<Object, T> toNativeKey)
    {
        Map<T, Double> map = new LinkedHashMap<>(jarray.size());
        for (int i = 0; i < jarray.size(); ++i) {
            JSONObject jentry = (JSONObject) jarray.get(i);
            Object jval = jentry.get("val");

            // A missing value maps to a null key.
            T key = (jval == null) ? null : toNativeKey.apply(jval);

            Double val = JsonUtil.getDouble(jentry, "weight");
            map.put(key, val);
        }
        return UrnUtil.newUrn(map);
    }

    /**
     * Empty and one-element arrays give an empty or singleton set without pooling. Larger ones are
     * built with newSet and then replaced by an equal set already in d_setPool, if there is one.
     */
    private <T> Set<T> setFromJsonArray(IntFunction<Set<T>> newSet, JSONArray array, Function<Object, T> toNative)
    {
        if (array.isEmpty()) {
            return Collections.emptySet();

        } else if (array.size() == 1) {
            return Collections.singleton(toNative.apply(array.get(0)));

        } else {
            Set<T> result = newSet.apply(array.size());
            for (int m = 0; m < array.size(); ++m) {
                result.add(toNative.apply(array.get(m)));
            }
            // Return the previously created set if possible.
            return (Set<T>) d_setPool.computeIfAbsent(result, r -> result);
        }
    }

    /**
     * Each entry is an object with exactly one key, the value as text, mapped to its weight; for
     * example {"3": 0.5} in an int urn gives 3 with weight 0.5. A ud key that fails to parse is
     * printed and left out.
     */
    private static IUrn<?> parseOrderedUrnPre0016(JSONArray jsonArray, String type)
    {
        if (jsonArray.size() == 0) {
            return null;
        }
        BiConsumer<JSONArray, Map<String, Double>> fillMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject)array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String)obj.keySet().iterator().next();
                Double val = (Double)obj.get(key);
                map.put(key,  val);
            }
        };
        BiConsumer<JSONArray, Map<Integer, Double>> fillIntMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject)array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String)obj.keySet().iterator().next();
                Integer ikey = Integer.parseInt(key);
                Double val = (Double)obj.get(key);
                map.put(ikey, val);
            }
        };
        BiConsumer<JSONArray, Map<Boolean, Double>> fillBoolMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject)array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String)obj.keySet().iterator().next();
                Boolean bkey = Boolean.parseBoolean(key);
                Double val = (Double)obj.get(key);
                map.put(bkey,  val);
            }
        };
        BiConsumer<JSONArray, Map<UnitDouble, Double>> fillUdMap = (array, map) -> {
            for (int i = 0; i < array.size(); ++i) {
                JSONObject obj = (JSONObject)array.get(i);
                assert obj.keySet().size() == 1;
                String key = (String)obj.keySet().iterator().next();
                UnitDouble udkey;
                try {
                    udkey = Global.parseUnitDouble(key, null, Locale.US);
                    Double val = (Double)obj.get(key);
                    map.put(udkey,  val);
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
        };

        // Keys are converted by type; any other type trips an assertion.
        Map<?, Double> map = null;
        if (type.equals("int")) {
            Map<Integer, Double> intMap = new LinkedHashMap<>();
            fillIntMap.accept(jsonArray, intMap);
            map = intMap;
        } else if (type.equals("bool")) {
            Map<Boolean, Double> boolMap = new LinkedHashMap<>();
            fillBoolMap.accept(jsonArray, boolMap);
            map = boolMap;
        } else if (type.equals("ud")) {
            Map<UnitDouble, Double> udMap = new LinkedHashMap<>();
            fillUdMap.accept(jsonArray, udMap);
            map = udMap;
        } else if (type.equals("string")) {
            Map<String, Double> strMap = new LinkedHashMap<>();
            fillMap.accept(jsonArray, strMap);
            map = strMap;
        } else {
            assert false;
        }
        return UrnUtil.newUrn(map);
    }

    /**
     * Parse base queues and map them to {@link #d_kb}.
     *
     * @param allProfiles
     *            Used to map profile idx to profile in the base queues file.
     */
    public void parseBaseQueues(String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> allProfiles) throws IOException
    {
        parseBaseQueues(d_kb, line, distributions, allProfiles);
    }

	/**
	 * The JSON starts at the first '{', so any index prefix is skipped. A JSON error prints the
	 * stack trace and returns null without adding a queue.
	 */
	public static QBaseQueue parseBaseQueues(KB kb, String line, List<IDistributedVal<?>> distributions, List<OccProfileSim> allProfiles) throws IOException {
		int colix = line.indexOf('{');

		JSONParser parser = new JSONParser();

		try {
			Object obj = parser.parse(line.substring(colix));
			JSONObject json = (JSONObject) obj;
			String name = json.getOrDefault("name",Intl.intl("Queue")).toString();
			Color color = parseJSONColor(json.get("color"));

			List<String> qProfs = new ArrayList<>();
			JSONArray qProfsJSON = (JSONArray) json.get("restrictedProfs");

			// Without restrictedProfs the queue is open to every profile name. Each path applies
			// the same default below.
			if (qProfsJSON == null) {
				for(OccProfileSim p: allProfiles){
					qProfs.add(p.getName());
				}
			} else {
				for (Object s: qProfsJSON) {
					qProfs.add(s.toString());
				}
			}
			
			// The sort index is used only for the dist sorting type, where it names an urn
			// distribution. The literal null gives no urn.
			String sortType = json.get("sorting").toString();
			QMetaQueue.QBalancingType bType = QMetaQueue.QBalancingType.getTypeForString(sortType);
			IUrn<Integer> sUrn = null;
			String sIx = json.get("sortindex").toString();

			if (sIx.equals("null")) {
				sUrn = null;
			}
			else {				
				if("dist".equals(sortType)) {
					sUrn = (IUrn<Integer>) distributions.get(Integer.parseInt(sIx));
				}
			}

			// Each service point has a name, a point string placed on the mesh, and a service-time
			// distribution index.
			ArrayList<QServicePoint> services = new ArrayList<QServicePoint>();
			JSONArray serviceObjects = (JSONArray)json.get("services");

			for(Object service : serviceObjects) {
				JSONObject jService = (JSONObject)service;
				String servName = (String)jService.get("name");

				Point3d serviceP3d = parsePoint3d(jService.get("point").toString());
				TriPoint serviceTP = new TriPoint(kb.getMesh().getTri(serviceP3d), serviceP3d);

				int timeNum = Integer.parseInt(jService.get("distindex").toString());
				QServicePoint qServicePoint = new QServicePoint(servName, serviceTP, (IDistributedVal<UnitDouble>)  distributions.get(timeNum));
				services.add(qServicePoint);
			}

			ArrayList<QPath> queues = new ArrayList<QPath>();
			JSONArray queueObjects = (JSONArray)json.get("paths");

			for(Object queueObj : queueObjects) {
				JSONObject jQueue = (JSONObject)queueObj;
				String pathName = (String)jQueue.get("name");

				List<String> pointNames = new ArrayList<String>();
				for(Object nodeName : (JSONArray)jQueue.get("pointNames")) {
					pointNames.add((String)nodeName);
				}

				boolean followPath = (Boolean)jQueue.get("followpath");

				// Every path point must lie on the navmesh; otherwise the whole queue is rejected
				// with an IOException naming it.
				ArrayList<TriPoint> qPoints = new ArrayList<TriPoint>();
				for(Object point : (JSONArray)jQueue.get("points")) {
					Point3d p = parsePoint3d(point.toString());
					Tri t = kb.getMesh().getTri(p);
					if (t == null) {
						throw new IOException(String.format(Intl.intl("Queue %s does not lie completely on the navigation mesh."),name));
					}
					else {
						qPoints.add(new TriPoint(t, p));
					}
				}

				List<String> pathProfs = new ArrayList<>();
				JSONArray pathProfsJSON = (JSONArray) jQueue.get("restrictedProfs");

				if (pathProfsJSON == null) {
					for(OccProfileSim p: allProfiles) {
						pathProfs.add(p.getName());
					}
				} else {
					for (Object s: pathProfsJSON) {
						pathProfs.add(s.toString());
					}

				}

				QPath occQ = new QPath(pathName, kb, qPoints, pointNames);
				occQ.setForceFollowPath(followPath);
				occQ.setRestrictedProfiles(pathProfs);
				queues.add(occQ);
			}

			// The queue is added to the KB here, so its KB position is its index for meta-queue
			// children and QUEUE goals. resultsid is optional.
			QBaseQueue newUnit = new QBaseQueue(name, color, qProfs, services, queues, null, bType, sUrn);		
			if (json.containsKey("resultsid")) {
				newUnit.setResultsID(Long.parseLong(json.get("resultsid").toString()));
			}
			
			kb.addBaseQueue(newUnit);

			return newUnit;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;

	}
	
	public void parseMetaQueues(String line, List<IDistributedVal<?>> distributions){ 
		parseMetaQueues(d_kb, line, distributions);
	}
	

	/**
	 * Child indexes below the number of base queues name base queues. Higher ones name meta queues
	 * already parsed: with 3 base queues, child 3 is meta queue 0. Each child gets this meta queue
	 * as its parent.
	 */
	public static QMetaQueue parseMetaQueues(KB kb, String line, List<IDistributedVal<?>> distributions) {
		int colix = line.indexOf('{');

		JSONParser parser = new JSONParser();


		try {
			Object obj = parser.parse(line.substring(colix));
			JSONObject json = (JSONObject) obj;
			QMetaQueue.QBalancingType bType = QMetaQueue.QBalancingType.getTypeForString(json.get("sorting").toString());
			QMetaQueue newMeta = new QMetaQueue(bType, null);

			JSONArray childIndices = (JSONArray)json.get("children");
			// Only meta queues parsed earlier exist here, so a child index can refer only to a
			// meta queue listed before this one.
			int subNum = kb.getBaseQueues().size();

			// indexes past the base queues refer to meta queues
			for (Object child : childIndices) {
				int ix = Integer.parseInt(child.toString());
				if (ix >= subNum) {
					newMeta.addChild(kb.getMetaQueues().get(ix - subNum));
					kb.getMetaQueues().get(ix - subNum).setParent(newMeta);
				}
				else {
					newMeta.addChild(kb.getBaseQueues().get(ix));
					kb.getBaseQueues().get(ix).setParent(newMeta);
				}
			}
			kb.addMetaQueue(newMeta);

			return newMeta;
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}		

	/**
	 * Reads at most count integers, capped by the tokens left, so Integer.MAX_VALUE reads every
	 * remaining token.
	 */
	private static int[] parseIndexes(TokenIterator tokens, int count) {
		count = Math.min(tokens.getRemaining(),count);
		int ixes[] = new int[count];
		for (int m = 0; m < count; m++) {
			ixes[m] = tokens.nextInt();
		}
		return ixes;
	}

	/**
	 * Blockages that give no color are drawn white at 0.3 alpha.
	 */
	private static final Color4f DEFAULT_BLKG_COLOR = new Color4f(1.0f, 1.0f, 1.0f, 0.3f);

	/**
	 * The first token is the name, and from VERSION_014 a results id follows; otherwise the
	 * results id is -1.
	 */
	public void parseBlockage(String line, List<Material> mats) throws IOException {
		TokenIterator tokens = new TokenIterator(getTokens(line,true));
		String blkgName = tokens.next();

		long resultsId = -1;
		if (d_version >= InputFileVersion.VERSION_014) {
			resultsId = tokens.nextLong();
		}

		int matIx = -1;
		long cadGeomId = -1;
		Color4f color = DEFAULT_BLKG_COLOR;
		Blockage.DisplayType type;
		// Before VERSION_013 the display type is SIMPLE, with a material index from VERSION_004.
		// Later files name the type, followed by a material index and an RGBA color for SIMPLE or
		// a CAD geometry id for CAD_GEOM. An unknown type becomes NONE.
		if (d_version < InputFileVersion.VERSION_013) {
			type = Blockage.DisplayType.SIMPLE;
			if (d_version >= InputFileVersion.VERSION_004) {
				matIx = tokens.nextInt();
			}
		} else {
			String stype = tokens.next();
			type = Stream.of(Blockage.DisplayType.values()).filter(dt -> dt.name.equalsIgnoreCase(stype)).findFirst().orElse(Blockage.DisplayType.NONE);
			switch(type) {
			case SIMPLE:
				matIx = tokens.nextInt();
				color = new Color4f(tokens.nextFloat(), tokens.nextFloat(), tokens.nextFloat(), tokens.nextFloat());
				break;
			case CAD_GEOM:
				cadGeomId = tokens.nextLong();
				break;
			default:
				break;
			}
		}
		// All remaining tokens are triangle indexes; getTris throws an IOException for any that is
		// out of range.
		int[] triIds = parseIndexes(tokens, Integer.MAX_VALUE);
		// validates the tri indexes
		getTris(triIds);
		Material mat = (matIx == -1) ? null : mats.get(matIx);		
		// The id is the blockage's position in the KB list, which event lines may use.
		int blkgId = getKB().getBlockages().size();
		Blockage blkg = new Blockage(blkgId, blkgName, resultsId, triIds, type, mat, color, cadGeomId);
		getKB().addBlockage(blkg);
	}

	/**
	 * name defaults to empty and annotatedName to the name; id is required.
	 */
	public void parseAnimatedGeom(String line) throws IOException {
		JSONObject jobj = getJsonLine(line,true);
		String name = (String) jobj.getOrDefault("name","");
		String annotatedName = (String) jobj.getOrDefault("annotatedName", name);
		long id = JsonUtil.getLong(jobj, "id");
		getKB().addAnimatedGeom(new AnimatedGeom(name, annotatedName, id));
	}

	/**
	 * Tokens are split on spaces, commas and parentheses: name, "2D" for orthographic or any other
	 * text for perspective, field of view, location, reference point, up vector, zoom, then the 2D
	 * zoom location.
	 */
	public void parseCamera(String line) throws IOException {
		TokenIterator tokens = new TokenIterator(getTokens(line," ,()", true));
		Camera camera = new Camera(getKB().getCameras().size());
		camera.set(Camera.PROP_NAME, tokens.next());
		Camera.Type type = 
				tokens.next().equals("2D") ?
						Camera.Type.ORTHO
						: Camera.Type.PERSPECTIVE;
		camera.set(Camera.PROP_TYPE, type);
		camera.set(Camera.PROP_FOV, tokens.nextDouble());
		camera.set(Camera.PROP_LOC, parsePoint3d(tokens));
		camera.set(Camera.PROP_REF, parsePoint3d(tokens));
		camera.set(Camera.PROP_UP, parseVector3d(tokens));
		camera.set(Camera.PROP_ZOOM, tokens.nextDouble());
		camera.set(Camera.PROP_ZOOM_LOC, parsePoint2d(tokens));

		// A non-zero flag marks a controllable camera and adds a PTZ orientation plus pan, tilt
		// and zoom specs of three numbers each.
		boolean controllable = tokens.nextInt() != 0;
		camera.set(Camera.PROP_SECURITY, controllable);
		if (controllable) {
			camera.set(Camera.PROP_PTZ_ORIENT, parseVector3d(tokens));
			camera.set(Camera.PROP_PAN_INFO, parsePTZSpec(tokens));
			camera.set(Camera.PROP_TILT_INFO, parsePTZSpec(tokens));
			camera.set(Camera.PROP_ZOOM_INFO, parsePTZSpec(tokens));
		}

		getKB().addCamera(camera);
	}

	private static Camera.PTZSpec parsePTZSpec(TokenIterator tokens) {
		return new Camera.PTZSpec(tokens.nextDouble(),tokens.nextDouble(),tokens.nextDouble());
	}

	/**
	 * The line is stored as given, with no parsing.
	 */
	public void parseMeta(String line) {
		getKB().addMetaData(line);
	}

	/**
	 * Tokens are time, command, then arguments. For blockage commands token 2 is the blockage id,
	 * and quotedVals records whether it was quoted.
	 */
	public void parseEvent(String line) throws IOException {
		BitSet quotedVals = new BitSet();
		List<String> tokList = CSVLineParser.parse(line, " ,", "\"", quotedVals);
		TokenIterator tokens = new TokenIterator(tokList);

		double t = tokens.nextDouble();
		String cmd = tokens.next();
		// Commands are matched in any letter case. One event is added per blockage that the id
		// resolves to.
		if (cmd.equalsIgnoreCase("add_blockage")) {
			String blkgId = tokens.next();
			List<Blockage> blockages = findBlockages(blkgId,quotedVals.get(2));
			for (Blockage blockage : blockages) {
				d_kb.addEvent(t, new EngineOp.AddBlockage(blockage));
			}
		}
		else if (cmd.equalsIgnoreCase("remove_blockage")) {
			String blkgId = tokens.next();
			List<Blockage> blockages = findBlockages(blkgId,quotedVals.get(2));
			for (Blockage blockage : blockages) {
				d_kb.addEvent(t, new EngineOp.RemoveBlockage(blockage));
			}
		}
		else if (cmd.equalsIgnoreCase("set_blockage_speed_mod")) {
			String blkgId = tokens.next();
			List<Blockage> blockages = findBlockages(blkgId,quotedVals.get(2));
			SpeedModifier.Type type = SpeedModifier.Type.valueOf(tokens.next().toUpperCase());
			double value = tokens.nextDouble();
			for (Blockage blockage : blockages) {
				d_kb.addEvent(t, new EngineOp.SetBlockageSpeedModifier(blockage, new SpeedModifier(type,value)));
			}
		}
		else if (cmd.equalsIgnoreCase("open_door")) {
			int doorNodeIx = tokens.nextInt();
			ANode node = d_kb.getNodes().get(doorNodeIx);
			d_kb.addEvent(t, EngineOp.SetDoorState.openDoor(node));
		}
		else if (cmd.equalsIgnoreCase("close_door")) {
			// A reopen time of -1 keeps the door closed forever; any other value is a specific
			// reopen estimate.
			int doorNodeIx = tokens.nextInt();
			double reopenTime = tokens.nextDouble();
			ANode node = d_kb.getNodes().get(doorNodeIx);
			ITimeEstimate tEst = 
					reopenTime != -1 
					? new ITimeEstimate.Specific(reopenTime)
							: ITimeEstimate.FOREVER;
					d_kb.addEvent(t,EngineOp.SetDoorState.closeDoor(node,tEst));
		}
		else if (cmd.equalsIgnoreCase("change_door_dir")) {
			// The direction vector comes before the node index.
			Vector2d dir = parseVector2d(tokens);
			int doorNodeIx = tokens.nextInt();
			ANode node = d_kb.getNodes().get(doorNodeIx);
			d_kb.addEvent(t,EngineOp.SetDoorState.openAndSetDirection(node, dir));
		}
		else if (cmd.equalsIgnoreCase("set_speed_mod")) {
			String typeName = tokens.next();
			double value = tokens.nextDouble();
			SpeedModifier.Type type = SpeedModifier.Type.valueOf(typeName.toUpperCase());	
			SpeedModifier mod = new SpeedModifier(type,value);
			// Before VERSION_012 the modifier lists triangle indexes and applies once to each
			// distinct node those triangles belong to. Later files give one node index.
			if (d_version < InputFileVersion.VERSION_012) {
				int[] tixes = parseIndexes(tokens, Integer.MAX_VALUE);
				List<Tri> tris = getTris(tixes);

				Set<ANode> nodes = new LinkedIdentityHashSet();
				tris.stream().forEach(tri -> nodes.add(tri.node));

				for(ANode node : nodes) {
					d_kb.addEvent(t, new EngineOp.SetSpeedModifier(node, mod));						
				}
			} else {
				int nodeIx = tokens.nextInt();
				ANode node = d_kb.getNodes().get(nodeIx);
				d_kb.addEvent(t, new EngineOp.SetSpeedModifier(node, mod));
			}
		}
		else if (cmd.equalsIgnoreCase("set_attractor_influence")) {
			// The attractor index refers to the KB's root attractors.
			int attrIx = tokens.nextInt();
			double influence = tokens.nextDouble();
			AttractorSim attr = d_kb.getRootAttractors().get(attrIx);
			d_kb.addEvent(t, new EngineOp.SetAttractorInfluence(attr,influence));
		} else {
			// Unknown commands throw IllegalArgumentException rather than IOException.
			throw new IllegalArgumentException("Unknown Command: "+cmd);
		}
	}
	
	public void parseJSON(String line) throws IOException {
		parseJSON(d_kb,line);
	}

	/**
	 * Each key is optional. The line is parsed without an index prefix.
	 */
	public static void parseJSON(KB kb, String line) throws IOException {
		JSONObject lineData = (JSONObject) JSONValue.parse(line);		

		// Density regions are named boxes built from min and max point strings.
		Object densRegions = lineData.get("density-regions");
		if (densRegions != null) {
			JSONArray regions = (JSONArray) densRegions;
			for (Object regionObj: regions) {
				JSONObject region = (JSONObject) regionObj;
				String name = (String) region.get("name");
				String minStr = (String) region.get("min");
				String maxStr = (String) region.get("max");

				Point3d min = parsePoint3d(minStr);
				Point3d max = parsePoint3d(maxStr);
				kb.addDensityRegion(new MeasurementRegion(name, new AABox(min,max)));
			}
		}
		// Script sources are Base64-decoded into text with the platform default charset.
		Object customScripts = lineData.get("custom-scripts");
		if (customScripts != null) {
			JSONArray scripts = (JSONArray) customScripts;
			for (Object scriptObj: scripts) {
				JSONObject scriptJson = (JSONObject)scriptObj;
				String srcEncoded = (String) scriptJson.get("src_base64");
				byte[] decodedString = Base64.getDecoder().decode(srcEncoded);
				kb.addScript(new String(decodedString));
			}
		}
		// smv_pl3d links a Plot3D data file. Its sensors must name a quantity that matches a known
		// FDS or friendly name, otherwise an IllegalArgumentException is thrown.
		Object smvLinkObj = lineData.get("smv_pl3d");
		if (smvLinkObj != null) {
			String smvFn = (String) smvLinkObj;
			File smvFile = new File(smvFn);
			DataFinder smvDataFinder = new DataFinderSmvPlot3d(smvFile);
			DataInquisitor inquisitor = new DataInquisitor(smvDataFinder);
			KbLink smvLink = new KbLink(inquisitor);

			DataFinder.Quantity knownQuantities[] = inquisitor.getQuantities();

			// sensors is required whenever smv_pl3d is given.
			JSONArray sensors = (JSONArray) lineData.get("sensors");
			for (Object sensorObj: sensors) {
				JSONObject sensor = (JSONObject)sensorObj;
				String pl3dQuantity = (String)sensor.get("pl3d_quantity");
				String label = (String) sensor.get("label");

				DataFinder.Quantity q = null;
				for(DataFinder.Quantity knownQuantity: knownQuantities) {
					if (knownQuantity.fdsName.equals(pl3dQuantity) || knownQuantity.friendlyName.equals(pl3dQuantity)) {
						q = knownQuantity;
						break;
					}
				}
				if (q == null) {

					throw new IllegalArgumentException("Unknown Quantity: " + pl3dQuantity);
				}

				smvLink.addSensor(new KbLink.SensorInfo(q, label));
			}

			kb.setFdsOutputData(smvLink);
		}
	}

	/**
	 * Quoted ids are always names. Unquoted numbers within range are list positions: with 5
	 * blockages, "2" picks blockage 2, while "7" is looked up as a name.
	 */
	private List<Blockage> findBlockages(String blkgId, boolean quoted) {
		if (quoted) {
			return d_kb.getBlockages(blkgId);
		} else {
			try {
				int id = Integer.parseInt(blkgId);
				if (id >= d_kb.getBlockages().size()) {
					throw new NumberFormatException();
				}
				return Arrays.asList(d_kb.getBlockages().get(id));
			} catch (NumberFormatException e) {
				return d_kb.getBlockages(blkgId);
			}
		}		
	}

	/**
	 * Looks up the mesh tris for the given tri indexes.
	 * @param triids indexes into the mesh tris
	 * @return the tris, in the order of the indexes
	 * @throws IOException if an index is out of range
	 */
	private List<Tri> getTris(int[] triids) throws IOException {
		Tri[] mtris = d_kb.getMesh().getTris();

		List<Tri> tris = new ArrayList<>(triids.length);
		for (int triid : triids) {
			if (triid >= mtris.length || triid < 0) {
				String msg = String.format(Intl.intl("Invalid tri index: %d"), triid);
				throw new IOException(msg);
			}
			tris.add(mtris[triid]);
		}

		return tris;
	}

	/**
	 * door and exit_door lines give a node index and two vertex indexes; boundary lines give only
	 * two vertex indexes. Any other type throws a RuntimeException.
	 */
	public void parseEdge(MeshBuilder mb, String line) {
		String[] tokens = getTokens(line,true);

		if (tokens[0].equalsIgnoreCase("door")) {
			ANode node = d_kb.getNodes().get(Integer.parseInt(tokens[1]));
			int ixVert1 = Integer.parseInt(tokens[2]);
			int ixVert2 = Integer.parseInt(tokens[3]);
			mb.addDoorEdge(node,ixVert1,ixVert2);
		} else if (tokens[0].equalsIgnoreCase("exit_door")) {
			ANode node = d_kb.getNodes().get(Integer.parseInt(tokens[1]));
			int ixVert1 = Integer.parseInt(tokens[2]);
			int ixVert2 = Integer.parseInt(tokens[3]);
			mb.addExitDoorEdge(node,ixVert1,ixVert2);
		} else if (tokens[0].equalsIgnoreCase("boundary")) {
			int ixVert1 = Integer.parseInt(tokens[1]);
			int ixVert2 = Integer.parseInt(tokens[2]);
			mb.addBoundaryEdge(ixVert1,ixVert2);
		} else {
			throw new RuntimeException("unknown edge type: "+tokens[0]);
		}		
	}

	/**
	 * The first two tokens are a name and a value, with no index prefix. The input directory is
	 * passed along.
	 */
	public void parseParam(String line) {
		String[] tokens = getTokens(line,false);
		d_param.set(tokens[0],tokens[1],d_absolutePath);
	}

	/**
	 * Uses the escape character and drops empty tokens, because keepAll is off.
	 */
	public static String[] getTokens(String str, String delims, boolean hasIndex) {
		return getTokens(str, delims, hasIndex, true, false);
	}

	public static String[] getTokens(String str, String delims, boolean hasIndex, boolean allowEscapeChar, boolean keepAll) {
		return getTokens(str, delims, hasIndex, allowEscapeChar, keepAll, false);
	}

	/**
	 * hasIndex drops everything up to the first colon; a missing colon gives index -1, so the
	 * whole string is kept. grouping adds parentheses as a quote pair next to double quotes.
	 */
	public static String[] getTokens(String str, String delims, boolean hasIndex, boolean allowEscapeChar, boolean keepAll, boolean grouping) {
		if (hasIndex) {
			int colix = str.indexOf(':');
			str = str.substring(colix+1);
		}
		Character escapeChar = allowEscapeChar 
				? Character.valueOf('\\') 
						: null;

				int options = 0;

				if (keepAll) {
					// keep empty tokens and quoted markers
					options |= 3;
				}

		String quote = grouping
				? "\"\"()"
						: "\"";

						List<String> tokList = CSVLineParser.parse(
								new ArrayList<>(), 
								str, 
								delims, 
								quote,							
								null,					
								escapeChar,
								options);

						String[] toks = new String[tokList.size()];
						return tokList.toArray(toks);
	}

	/**
	 * Shorthand for splitting on spaces and commas.
	 */
	public static String[] getTokens(String str, boolean hasIndex) {
		return getTokens(str, " ,", hasIndex);
	}

	private String[] removeEmpty(String[] strArr) {
		List<String> nonEmpty = new ArrayList<>();
		for (String s : strArr) {
			if (s.length() > 0) {
				nonEmpty.add(s);
			}
		}
		return nonEmpty.toArray(new String[nonEmpty.size()]);
	}
}
