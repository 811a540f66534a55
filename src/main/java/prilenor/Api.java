package prilenor;

import inferno.sim.Engine;

import java.util.List;
import java.util.Map;

/**
 * The queries of the server about a running simulation, answered by Status.
 */
public class Api {

  /** A request that cannot be answered, with the message for the client. */
  public static class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
      super(message);
    }
  }

  /**
   * Answers "status [what] [-name n] [-id i] [-room r] [-sphere x y z r]": with no topic the run
   * state; otherwise the agents, doors, stairs, rooms, elevators, obscurations or blockages that
   * match the filters.
   */
  public static String status(Engine engine, List<String> args) throws ApiException {
    if (args.isEmpty()) {
      return Status.getNoArg(engine);
    }
    String topic = args.get(0).toLowerCase();
    Map<Status.StatusArg, Object> a = Status.procArgs(args.subList(1, args.size()));
    String name = (String) a.get(Status.StatusArg.NAME);
    Integer id = (Integer) a.get(Status.StatusArg.ID);
    String room = (String) a.get(Status.StatusArg.ROOM);
    Status.SphereData sphere = (Status.SphereData) a.get(Status.StatusArg.SPHERE);
    switch (topic) {
      case "agents":
        return Status.getAgents(engine, name, id, room, sphere);
      case "doors":
        return Status.getDoors(engine, name, id);
      case "stairs":
        return Status.getStairs(engine, name, id);
      case "rooms":
        return Status.getRooms(engine, name, id, sphere);
      case "elevators":
        return Status.getElevators(engine, id);
      case "obscurations":
        return Status.getObscuration(engine, name, id);
      case "blockages":
        return Status.getBlockages(engine, name, id, sphere);
      default:
        throw new ApiException(String.format("Unknown status topic: %s%n", args.get(0)));
    }
  }
}
