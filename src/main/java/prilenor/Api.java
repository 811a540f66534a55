package prilenor;

import inferno.sim.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The request interface of the server; requests it cannot answer (for example malformed Status
 * queries) fail with an ApiException.
 */
public class Api {

  /** a word of a request, or a "quoted" value holding spaces */
  private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

  /** A request that cannot be answered, with the message for the client. */
  public static class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ApiException(String message) {
      super(message);
    }
  }

  /**
   * Answers one request line: a request name followed by Status switches, for example
   * {@code agents -name "Occ 2"}. The answer ends with a line end.
   */
  public static String request(Engine e, String line) throws ApiException {
    List<String> words = new ArrayList<>();
    Matcher m = WORD.matcher(line);
    while (m.find()) {
      // Group 1 is a quoted value without its quotes, group 2 a plain word; an unclosed quote
      // stays part of a plain word.
      words.add(m.group(1) != null ? m.group(1) : m.group(2));
    }
    // A blank line gives the empty request, which falls to the default and is reported as unknown.
    String request = words.isEmpty() ? "" : words.remove(0).toLowerCase();
    Map<Status.StatusArg, Object> args = Status.procArgs(words);
    // An absent switch gives null here; the casts rely on procArgs storing each key with this
    // type.
    String name = (String) args.get(Status.StatusArg.NAME);
    Integer id = (Integer) args.get(Status.StatusArg.ID);
    Status.SphereData sphere = (Status.SphereData) args.get(Status.StatusArg.SPHERE);
    switch (request) {
      case "status":
        return Status.getNoArg(e);
      case "agents":
        return Status.getAgents(e, name, id, (String) args.get(Status.StatusArg.ROOM), sphere);
      case "doors":
        return Status.getDoors(e, name, id);
      case "stairs":
        return Status.getStairs(e, name, id);
      case "rooms":
        return Status.getRooms(e, name, id, sphere);
      case "elevators":
        return Status.getElevators(e, id);
      case "obscuration":
        return Status.getObscuration(e, name, id);
      case "blockages":
        return Status.getBlockages(e, name, id, sphere);
      case "pause":
        e.pause();
        // Pause and resume answer with the status after the change.
        return Status.getNoArg(e);
      case "resume":
        e.resume();
        return Status.getNoArg(e);
      default:
        // The message carries its own line end, as an answer does.
        throw new ApiException(String.format("Unknown request: %s%n", request));
    }
  }
}
