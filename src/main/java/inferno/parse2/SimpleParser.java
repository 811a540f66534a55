package inferno.parse2;
import inferno.data2.AttractorSim;
import inferno.data2.Blockage;
import inferno.data2.Counter;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.SlopeSpeed;
import inferno.data2.ai.AssistedEvacTeam;
import inferno.data2.value.IFunction1d;
import inferno.elevator.ElevatorParserTxt;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAdder;
import inferno.sim.OccGroup;
import inferno.sim.OccGroupType;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;
import inferno.sim.occsource.IOccSourceFlowrate;
import inferno.sim.occsource.OccSource;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.logging.Logger;

import javax.vecmath.Color3b;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONObject;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;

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

  public static final Unit LENGTH_UNIT = SI.METER;
  public static final Unit VEL_UNIT = SI.METER.divide(SI.SECOND);
  public static final Unit TIME_UNIT = SI.SECOND;

  public static final String INLINE_PROP_DIAMETER = "OccProfile.DIAMETER";
  public static final String INLINE_PROP_GEOM_DIAMETER = "OccProfile.GEOM_DIAMETER";
  public static final String INLINE_PROP_HEIGHT = "OccProfile.HEIGHT";

  private final InputStream d_is;
  private final String d_absolutePath;
  private final KB d_kb;
  private final Param d_param;
  private long d_lastLineN = 0;
  private String d_lastLine;
  private int d_version = 1;

  private final Random d_occSourceSeedGen;
  private final Map<Integer, MeshBuilder.MTri> d_triFileOrder = new HashMap<>();

  private final Map<Color3b, Color3b> d_colorPool = new HashMap<>();
  private final Map<SlopeSpeed, SlopeSpeed> d_slopeSpeedPool = new HashMap<>();
  private final Map<Set<?>, Set<?>> d_setPool = new HashMap<>();

  /**
   * The occupant source seed comes from fileName.hashCode(), so the same file name always yields
   * the same occupant source seeds.
   */
  public SimpleParser(InputStream is, File dir, String fileName) {
    d_is = is;
    d_absolutePath = dir.getAbsolutePath();

    d_param = new Param(fileName, dir.getAbsolutePath());
    d_kb = new KB(d_param);

    d_occSourceSeedGen = new Random(fileName.hashCode());

    // The pools dedupe equal values so parsed objects share one instance. The stair and ramp
    // speeds are seeded first so that equal parsed values resolve to these known instances.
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

    public final String token;

    private State(String token) {
      this.token = token;
    }
  }

  public static class ParseData {
    final ArrayList<Point3d> pList = new ArrayList<>();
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

  private interface FlowrateParser {
    IOccSourceFlowrate parse(JSONObject o, IntFunction<IFunction1d> distanceToFunc) throws Exception;
  }

  // ============================================================================
  // The real work
  // ============================================================================
  public void run() throws Exception {
    State state = State.UNKNOWN;

    Scanner scan = new Scanner(d_is, "UTF-8");
    ParseData pdata = new ParseData(d_kb);

    // 1st Pass.
    // We do all parsing here. We have to save the resulting objects because everything
    // is refered to by indexes. This data is assembled into actual objects/pointers in
    // 2nd Pass, later in this function.
    while (scan.hasNext()) {
      String line = scan.nextLine().trim();
      d_lastLineN++;
      d_lastLine = line;

      // Lines are trimmed first, so indented comments and whitespace-only lines are also skipped.
      if (line.length() == 0 || line.startsWith("#")) {
        continue;
      } else if (line.startsWith("[")) {
        // A header that matches no token resets the state to UNKNOWN, so the lines under it are
        // printed and ignored, not added to the previous section. Matching ignores case, and the
        // header's first and last characters are dropped without checking that the last one is
        // "]".
        state = State.UNKNOWN;
        final String sectTitle = line.substring(1, line.length() - 1);
        for (State s : State.values()) {
          if (s.token.equalsIgnoreCase(sectTitle)) {
            state = s;
            break;
          }
        }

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

      switch (state) {
        case UNKNOWN:
        case FLOORS:
          System.out.println("Ignoring Line: " + line);
          break;
        // Version, params, materials, verts, cameras, json, meta, distributions, functions and
        // counters are parsed right away in file order. Any later section that uses them by index
        // must come after them in the file, or its own lookup must tolerate their absence.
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
        // Distributions are parsed in the first pass with the tag generator before any tag lines
        // are added to it, since tags are only added in finishParsing.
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
   * Each group of lines is resolved in a fixed order, because later groups look up objects that
   * earlier groups register in the KB or in pdata. Reordering these blocks can break index
   * lookups.
   */
  public void finishParsing(ParseData pdata) throws IOException {
    // 2nd Pass.
    // Assemble indexed down into actual pointer objects. This is order dependent.
    final TagGenerator tags = pdata.tags;
    // Tags are added before nodes, since parseNode receives the generator to resolve tag
    // references.
    for (String line : pdata.tagLines) {
      tags.add(parseTag(line));
    }
    for (String line : pdata.nodeLines) {
      parseNode(line, tags);
    }
    pdata.stairLines.forEach(line -> parseStair(line));
    // Tris go into navmb, which is created only when the navmesh section has at least one data
    // line; with no navmesh lines navmb stays null and the later mb.getTriIndexes() call fails.
    pdata.navTriLines.forEach(line -> parseMeshTri(pdata.navmb, line));
    pdata.geomTriLines.forEach(line -> parseMeshTri(pdata.geommb, line));

    final MeshBuilder mb = pdata.navmb;
    // Door lines can create blockages, so they are parsed before the blockage tri indexes are
    // remapped below.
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

    for(String edgeLine : pdata.edgeLines) {
      parseEdge(mb, edgeLine);
    }

    List<MeshBuilder.Error> errors = new ArrayList<>();
    IUnitSrc lenUnit = new ConstantUnitSrc(SI.METER);
    // The mesh must be finished before blockages, animated geometry, elevator tri connections and
    // occupants are processed, since all of them read the mesh from the KB or take its triangles.
    final Mesh mesh = mb.finish(d_param, errors, lenUnit);
    d_param.out.println("mesh has " + mesh.getTris().length + " triangles");
    d_kb.setMesh(mesh);

    for(String blockageLine : pdata.blockagesLines) {
      parseBlockage(blockageLine, pdata.mats);
    }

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
    d_kb.getElevatorModel().initTriSearchConnections(mesh.getTris());

    final List<OccProfileSim.IShapeGen> occShapes = new ArrayList<>(pdata.occShapeLines.size());
    for(String occShapeLine : pdata.occShapeLines) {
      occShapes.add(parseOccShape(occShapeLine, pdata.distributions));
    }

    // assisted evac team info
    HashMap<Integer, String> aeTeamNameMap = new HashMap<>();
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
    for (String attrLine : pdata.attractorLines) {
      pdata.attractors.add(
          parseAttractor(attrLine, d_kb.getNodes(), attrBehaviorAssignments, pdata.distributions, tags));
    }

    // occ targets (filters)
    for (String line : pdata.occTargetLines) {
      OccTarget occTarget = parseOccTarget(line);
      pdata.occTargets.add(occTarget);
      d_kb.getOccTargets().add(occTarget);
    }
    // initTargets runs once, after every target has been added.
    d_kb.getOccTargets().initTargets();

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
    for(String line : pdata.baseQueuesLines) {
      parseBaseQueues(line, pdata.distributions, pdata.profiles);
    }
    for(String line : pdata.metaQueues) {
      parseMetaQueues(line, pdata.distributions);
    }
    // occ groups & group templates
    final List<OccGroup> groups = new ArrayList<>();
    for(String line : pdata.occGroupLines) {
      // Groups are parsed with the type flag false and group templates with true, and each result
      // is cast to the matching type.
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
      finalizeBehavior(entry.v1, pgi, entry.v2);
    }
    // -- fill up attractors and add them to KB
    for (Map.Entry<AttractorSim, Integer> entry : attrBehaviorAssignments.entrySet()) {
      // The stored value is an index into pdata.behaviors, so an index outside the parsed behavior
      // list throws here.
      entry.getKey().behavior = pdata.behaviors.get(entry.getValue());
      d_kb.addAttractor(entry.getKey());
    }

    // occ source
    for(String occSourceLine : pdata.occSourcesLines) {
      final OccSource occSource =
          parseOccSource(occSourceLine, pdata.functions, pdata.profiles, pdata.behaviors, pdata.distributions);
      // parseOccSource returning null skips that source without stopping the parse.
      if (occSource != null) {
        d_kb.addOccSource(occSource);
      }
    }

    // occupants
    final Random seedGen = new Random(0);
    final Random aggrGen = new Random(0);
    final OccAdder occAdder = new OccAdder(d_kb.getMesh());
    for(String line : pdata.occLines) {
      Occupant o = parseOccFromJson(d_kb, line, occAdder, seedGen, aggrGen, pdata.profiles, pdata.behaviors, pdata.functions, occShapes, aeTeamNameMap, pdata.attractors, compRestrictionsMap, attrFilters, tags);
      // A null occupant is reported and skipped, and parsing goes on.
      if (o == null) {
        System.err.println("Invalid occupant specified: " + line);
      }
    }
    occAdder.finish(d_kb);

    // Groups are finished after occupants are added, pairing each line with the group at the same
    // index; this relies on groups holding exactly one entry per group line in the same order.
    for (int i = 0; i < pdata.occGroupLines.size(); i++) {
      finishParsingOccGroup(pdata.occGroupLines.get(i), groups.get(i));
    }

    // Tags are committed to the KB before d_kb.init, and events are parsed last, after the KB is
    // fully initialized.
    tags.commitToKb(d_kb);
    d_kb.init(EmptyTaskProgress.INSTANCE);

    // events
    for(String evtLine : pdata.evtLines) {
      parseEvent(evtLine);
    }
  }
}
