/*
 * Gives scripts name lookup over the knowledge base's nodes and density regions, plus door
 * control: opening, closing and setting a one-way flow direction. Both lookups hand the shared
 * s_getNames mapper and both collections to ScriptingUtil, so each object is matched by every name
 * the mapper yields. Scripts reach all of this through the v1 instance, which uses the
 * constructor's KB.
 */
package inferno.sim.scripting;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.MeasurementRegion;
import inferno.elevator.ITimeEstimate;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

public class GeomApi {
    public final ApiV1 v1;
    private KB d_kb;

    public GeomApi(KB kb) {
        d_kb = kb;
        v1 = new ApiV1();
    }

    /**
     * An ANode can be found by its name or its annotated name, and a MeasurementRegion by its
     * single name. Any other type throws IllegalArgumentException naming its class.
     */
    private static final Function<Serializable, Stream<String>> s_getNames = obj -> {
        if (obj instanceof ANode) {
            ANode node = (ANode) obj;
            return Stream.of(node.name, node.annotatedName);

        } else if (obj instanceof MeasurementRegion) {
            return Stream.of(((MeasurementRegion) obj).name);

        } else {
            throw new IllegalArgumentException(obj.getClass().getName());
        }
    };

    public class ApiV1 {

        /**
         * Returns the node or measurement region with the given name.
         */
        public Serializable find(String name) {
            return ScriptingUtil.findMultiName(name, GeomApi.s_getNames, d_kb.getNodes(), d_kb.getDensityRegions());
        }

        /**
         * Returns a list of all nodes and measurement regions that have a name matching the given regular expression.
         */
        public List<Serializable> findAll(String regexName) {
            return ScriptingUtil.findAllMultiName(regexName, GeomApi.s_getNames, d_kb.getNodes(), d_kb.getDensityRegions());
        }

        /**
         * Open a door.
         */
        public void open(ANode door) {
            // Clearing the closed setting with null is how a door is opened.
            door.setClosed(null);
        }

        /**
         * Close a door.
         */
        public void close(ANode door) {
            door.setClosed(new ITimeEstimate.Offset(60.0));
        }

        /**
         * Input a string, return a 2d direction to be used for DoorDir.
         *
         * @return Null if {@code sdir} is null or empty.
         */
        private Vector2d parseDir(String sdir) {
            // Throws when run, so calling throwExc.run() ends parsing with this usage message.
            Runnable throwExc = () -> {
                throw new IllegalArgumentException("Door direction must be empty, {+|-}{x|y}, or two values indicating "
                        + "the 2d flow direction, separated by a space.");
            };
            if (sdir == null || sdir.isEmpty()) {
                return null;
            }

            // A leading sign only sets mult and skips one character; in the two-number form mult
            // applies to x alone, so "-1 2" parses to (-1, 2).
            double mult = 1.0;
            int ix = 0;
            // + or -
            if (sdir.charAt(0) == '-') {
                mult = -1.0;
                ++ix;
            } else if (sdir.charAt(0) == '+') {
                ++ix;
            }
            // apply special cases
            char d = Character.toLowerCase(sdir.charAt(ix));
            // A single axis letter in either case gives a unit vector: "-X" yields (-1, 0) and "y"
            // yields (0, 1).
            switch (d) {
                case 'x':
                    return new Vector2d(mult * 1.0, 0.0);
                case 'y':
                    return new Vector2d(0.0, mult * 1.0);
                default:
                    // get x, y
                    StringTokenizer tok = new StringTokenizer(sdir.substring(ix), " ");
                    // Fewer than two space-separated tokens is rejected, tokens after the second
                    // are ignored, and a non-numeric token throws NumberFormatException.
                    if (tok.countTokens() < 2)
                        throwExc.run();
                    double x = mult * Double.parseDouble(tok.nextToken());
                    double y = Double.parseDouble(tok.nextToken());
                    return new Vector2d(x, y);
            }
        }

        public void setDoorDir(ANode door, String sdir) {
            Vector2d onewayVec = parseDir(sdir);
            // The 2d vector is lifted to 3d with z = 0 for DoorDir.get; exit doors always end up
            // with a null direction.
            DoorDir onewayDir = (onewayVec != null) ? DoorDir.get(door, new Vector3d(onewayVec.x, onewayVec.y, 0)) : null;
            DoorDir dir = (onewayDir != null && !door.isExitDoor()) ? onewayDir : null;
            // The door is changed and the mesh marked dirty only when the chosen DoorDir differs
            // by reference from the current one.
            if (dir != door.getSetDoorDir()) {
                door.setDoorDir(dir);
                d_kb.markMeshDirty();
            }
        }
    }

}
