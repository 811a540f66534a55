package inferno.elevator;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.ai.IGoal;
import inferno.parse2.SimpleParser;
import inferno.sim.Param;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builds elevators from parallel text sections. Discharge lines create the elevators, so they must
 * be parsed before level, priority and link lines, which look elevators up by index.
 */
public class ElevatorParserTxt {
  /**
   * Parses the given text lines to assign the elevators contained in them to the given model.
   * 
   * If elevatorLines is non-empty, each elevator is additionally described by a JSON line (name, type, double deck,
   * call distance, initial floor and timing model). If elevatorLines is empty, only the values in
   * elevatorDischargeLines are used and the remaining settings keep their defaults.
   * 
   * @param p
   *          Simulation parameters
   * @param elevModel
   *          Model to assign elevators to
   * @param nodes
   *          Nodes to assign elevator levels to
   * @param elevatorLines
   *          JSONs describing elevators, as described above
   * @param elevatorDischargeLines
   *          Description of elevator discharge nodes and timing
   * @param elevatorLevelDataLines
   *          Description of the levels of each elevator
   * @param elevatorPriorityLines
   *          Description of which levels are priority for each elevator
   * @param elevatorLinkLines
   *          Description of which elevators are linked
   * @param elevatorTimingModelLines
   *          Description of which timing models are available
   * @throws IOException
   */
  public static void parse(Param p,
                           ElevatorModel elevModel,
                           List<ANode> nodes,
                           List<String> elevatorLines,
                           List<String> elevatorDischargeLines,
                           List<String> elevatorLevelDataLines,
                           List<String> elevatorPriorityLines,
                           List<String> elevatorLinkLines,
                           List<String> elevatorTimingModelLines) throws IOException {

    // The map is keyed by line position. Being an IdentityHashMap, lookups with a boxed Integer
    // only match when both sides share the cached instance, which holds for small values (-128 to
    // 127).
    IdentityHashMap<Integer, IElevatorTimingModel> timingModels = parseElevatorTimingModels(elevatorTimingModelLines);
    // Elevator indexes follow discharge line order. When elevatorLines is non-empty, it must have
    // at least as many entries as there are discharge lines, or get(i) throws.
    for (int i = 0; i < elevatorDischargeLines.size(); i++) {
      // Not every input has JSON-style elevator data, so pass null when there are no elevator lines
      String elevatorLine = !elevatorLines.isEmpty() ? elevatorLines.get(i) : null;
      parseElevatorDischarge(p, elevModel, nodes, timingModels, elevatorDischargeLines.get(i), elevatorLine);
    }

    // Levels are attached only after every elevator exists, because each line names its elevator
    // by id.
    for (String line : elevatorLevelDataLines) {
      parseElevatorLevelData(elevModel, nodes, line);
    }

    for (String line : elevatorPriorityLines) {
      parseElevatorPriority(elevModel, line);
    }

    for (String line : elevatorLinkLines) {
      parseElevatorLink(elevModel, line);
    }

    // endInit runs last so each elevator sees its levels, priority sorter and links.
    for (Elevator elevator : elevModel.getElevators())
      elevator.endInit();
  }

  /**
   * @param p
   *          Simulation parameters
   * @param elevModel
   *          Model to assign elevators to
   * @param nodes
   *          Nodes to look up the discharge and initial nodes in
   * @param timingModels
   *          Available timing models by index
   * @param elevDischargeLine
   *          Line with discharge node id, open time, close delay, size factor and max density
   * @param elevatorLine
   *          JSON line describing the elevator, or null if there is none
   * @throws IOException
   */
  public static void parseElevatorDischarge(Param p,
                                            ElevatorModel elevModel,
                                            List<ANode> nodes,
                                            Map<Integer, IElevatorTimingModel> timingModels,
                                            String elevDischargeLine,
                                            String elevatorLine) throws IOException {
    // Expects at least five tokens. Missing ones throw ArrayIndexOutOfBoundsException, and
    // non-numbers throw NumberFormatException.
    String[] tokens = SimpleParser.getTokens(elevDischargeLine, true);
    int dischargeNodeId = Integer.parseInt(tokens[0]);
    // The node id is a list index into nodes, not a lookup by some other key.
    ANode dischargeNode = nodes.get(dischargeNodeId);
    double openTime = Double.parseDouble(tokens[1]);
    double closeDelay = Double.parseDouble(tokens[2]);
    double szFactor = Double.parseDouble(tokens[3]);
    double maxDensity = Double.parseDouble(tokens[4]);
    // These are the defaults used when there is no JSON line. The empty type string would make
    // ElevatorType.valueOf throw, so a JSON line is in effect needed to get a valid type.
    String name = "";
    String type = "";
    boolean isDoubleDeck = false;
    double callDistance = p.elevator_call_distance;
    ANode initNode = dischargeNode;
    IElevatorTimingModel timingModel = IElevatorTimingModel.DEF_MODEL;

    if (elevatorLine != null) {
      // Normal parsing if we have a line

      try {
        // If the JSON read fails, the exception is printed and the defaults above are kept. Values
        // assigned before the failure stay in place.
        JSONObject json = SimpleParser.getJsonLine(elevatorLine, false);
        name = (String)json.get("name");
        // Falls back to ElevatorType.EVAC only when the key is absent. The cast to String assumes
        // the stored default and any value given are strings.
        type = (String)json.getOrDefault("type", ElevatorType.EVAC.name());
        // Casts throw if "double_deck" or "call_distance" are missing (null unboxing) or are the
        // wrong JSON type. An integer call distance parses as Long and is widened to double.
        isDoubleDeck = (boolean)json.get("double_deck");
        callDistance = ((Number)json.get("call_distance")).doubleValue();
        // JSON integers arrive as Long. They are narrowed to int for use as a node index.
        int initNodeId = (int)(long)((Long)json.get("initial_floor"));
        if (json.containsKey("timing_model"))
          timingModel = timingModels.get((int)(long)((Long)json.get("timing_model")));
        initNode = nodes.get(initNodeId);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    Elevator elev = new Elevator(name, ElevatorType.valueOf(type), dischargeNode, openTime, closeDelay, szFactor, maxDensity, initNode, callDistance, isDoubleDeck, timingModel);
    elevModel.addElevator(elev);
  }

  /**
   * Parse levels of elevator, with given id associated with a node
   * 
   * @param elevModel
   *          Model to assign level to
   * @param nodes
   *          Nodes to assign elevator levels to
   * @param elevatorLevelDataLine
   *          Elevator id, pickup node id, level id, optional open and close times, and first available time
   * @throws IOException
   */
  public static void parseElevatorLevelData(ElevatorModel elevModel, List<ANode> nodes, String elevatorLevelDataLine) throws IOException {
    // Tokens are: elevator id, pickup node index, level id, then either (open, close,
    // first-available) or just first-available.
    String[] tokens = SimpleParser.getTokens(elevatorLevelDataLine, false);
    int elevatorId = Integer.parseInt(tokens[0]);
    int pickupNodeId = Integer.parseInt(tokens[1]);
    ANode pickupNode = nodes.get(pickupNodeId);

    int levelId = Integer.parseInt(tokens[2]);

    double openTime, closeTime;
    // Open and close times are optional and default to 0
    int tokix = 3;
    // Six or more tokens means open and close times are present. With four tokens the fourth is
    // the first-available time. Fewer than four throws.
    if (tokens.length >= 6) {
      openTime = Double.parseDouble(tokens[tokix++]);
      closeTime = Double.parseDouble(tokens[tokix++]);
    } else {
      openTime = closeTime = 0.0;
    }
    double tFirstAvailable = Double.parseDouble(tokens[tokix++]);
    // A first-available time of positive infinity marks the level as disabled from the start.
    boolean isEnabled = tFirstAvailable != Double.POSITIVE_INFINITY;
    // Associate levelId with the given node and elevator
    Elevator elev = elevModel.getElevator(elevatorId);
    ElevatorLevel elevLvl = new ElevatorLevel(levelId, pickupNode, openTime, closeTime, tFirstAvailable, isEnabled);
    // The node and elevator both reference the same level object.
    pickupNode.setElevatorLevel(elevLvl);
    elev.addLevel(elevLvl);
  }

  /**
   * Parses which elevators are linked in the building.
   */
  public static void parseElevatorLink(ElevatorModel elevModel, String elevatorLinkLine) throws IOException {
    // Each token is an elevator index, and all of them are linked as one group in line order.
    String[] tokens = SimpleParser.getTokens(elevatorLinkLine, false);
    Deque<Elevator> linkedElevs = new ArrayDeque<Elevator>();
    for (String elevIdStr : tokens) {
      int elevId = Integer.parseInt(elevIdStr);
      Elevator elev = elevModel.getElevator(elevId);
      linkedElevs.add(elev);
    }

    elevModel.linkElevators(linkedElevs);
  }

  /**
   * Parses the objects associated with the available elevator timing models.
   * 
   * @param elevatorTimingModelLines
   *          List of lines in timingModels file
   * @throws IOException
   *           If a line cannot be parsed
   */
  public static IdentityHashMap<Integer, IElevatorTimingModel> parseElevatorTimingModels(List<String> elevatorTimingModelLines) throws IOException {
    IdentityHashMap<Integer, IElevatorTimingModel> timingModels = new IdentityHashMap<>();
    for (int i = 0; i < elevatorTimingModelLines.size(); i++) {
      String line = elevatorTimingModelLines.get(i);
      // Each line holds one model, and its key is its line index. Lines with an unrecognised type
      // leave a gap at that index.
      JSONObject jsonModel = SimpleParser.getJsonLine(line, true);
      JSONArray values = (JSONArray)jsonModel.get("values");
      String type = jsonModel.get("type").toString();
      if (type.equals("acc")) {
        // Acceleration model
        double accel = (double)values.get(0);
        double maxVel = (double)values.get(1);
        timingModels.put(i, new IElevatorTimingModel.AccelModel(accel, maxVel));
      } else if (type.equals("vel")) {
        // Velocity model
        double vel = (double)values.get(0);
        timingModels.put(i, new IElevatorTimingModel.VelModel(vel));
      } else if (type.equals("leg")) {
        // Legacy model, a map between distances and times it takes to travel those distances.
        Map<Double, Double> timingMap = new HashMap<>();
        for (int jix = 0; jix < values.size(); jix++) {
          JSONArray times = (JSONArray)values.get(jix);
          // Each entry is a [distance, time] pair. A repeated distance overwrites the earlier one.
          timingMap.put((double)times.get(0), (double)times.get(1));
        }

        double defaultVel;

        if (jsonModel.containsKey("def_vel")) {
          // Set the default velocity to that set in the model
          defaultVel = (double)jsonModel.get("def_vel");
        } else {
          // Set the default velocity to the value at the maximum distance in the supplied map
          double max = Collections.max(timingMap.keySet());
          defaultVel = max / timingMap.get(max);
        }
        timingModels.put(i, new IElevatorTimingModel.DistModel(timingMap, defaultVel));
      }
    }
    return timingModels;
  }

  /**
   * Parses priority for service for the given elevator
   * 
   * @param elevModel
   *          Model to modify
   * @param elevatorPriorityLine
   *          Line describing the elevator's priority floors
   */
  public static void parseElevatorPriority(ElevatorModel elevModel, String elevatorPriorityLine) {
    String[] tokens = SimpleParser.getTokens(elevatorPriorityLine, false);
    int elevId = Integer.parseInt(tokens[0]);
    Elevator elev = elevModel.getElevator(elevId);

    // The listed floors are parsed only for non-SCAN elevators.
    if (elev.getType().equals(ElevatorType.SCAN)) {
      // SCAN elevators ignore the listed floors and sort levels by closeness
      elev.setFloorPriority(new ClosestSorter(elev));
    } else {
      List<Integer> priorityFloorIds = new ArrayList<>();
      // Token order sets priority: the first listed floor ranks highest.
      for (int i = 1; i < tokens.length; i++) {
        String tok = tokens[i];
        priorityFloorIds.add(Integer.parseInt(tok));
      }
      elev.setFloorPriority(new PrioritySorter(priorityFloorIds));
    }
  }

  /**
   * Parses elevator goals from tokens in the format "GOTO ELEVATOR (ANY | elevator_id ...) level".
   * 
   * @param elevModel
   *          Model to take the elevators from
   * @param tokensOnLine
   *          Tokens containing "GOTO", "ELEVATOR", "ANY" or elevator ids, and the goal level.
   */
  public static IGoal parseElevatorGoal(ElevatorModel elevModel, List<String> tokensOnLine) {
    assert tokensOnLine.size() > 2;
    assert "GOTO".equalsIgnoreCase(tokensOnLine.get(0));
    assert "ELEVATOR".equalsIgnoreCase(tokensOnLine.get(1));

    List<String> args = tokensOnLine.subList(2, tokensOnLine.size());
    // With ANY, args.get(1) is the level. Any extra tokens are ignored.
    if ("ANY".equalsIgnoreCase(args.get(0))) {
      // Any elevator will do
      return new ElevatorGoal(true, elevModel.getElevators(), Integer.parseInt(args.get(1)));
    } else {
      List<Elevator> goalElevs = new ArrayList<>();
      // Every arg but the last is an elevator index, and the last is the goal level.
      for (int i = 0; i < args.size() - 1; i++) {
        int elevatorIx = Integer.parseInt(args.get(i));
        assert 0 <= elevatorIx && elevatorIx < elevModel.getNumElevators();
        goalElevs.add(elevModel.getElevator(elevatorIx));
      }
      // Duplicate ids can make "all" true even when some elevators are not listed.
      boolean all = elevModel.getNumElevators() == goalElevs.size();
      return new ElevatorGoal(all, Collections.unmodifiableList(goalElevs), Integer.parseInt(args.get(args.size() - 1)));
    }
  }
}
