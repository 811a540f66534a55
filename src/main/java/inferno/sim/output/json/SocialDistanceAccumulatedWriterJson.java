package inferno.sim.output.json;

import inferno.data2.Mesh;
import inferno.data2.OccLocator;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.sim.output.SocialDistanceTransientWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.UnorderedPair;

/**
 * Accumulates, for each agent, how many seconds each nearby agent has stayed within the detection
 * radius, and writes the totals as one frame.
 */
public class SocialDistanceAccumulatedWriterJson extends AJsonInfoWriter {
    /**
     * Seconds of sim time an agent must wait between distance checks unless update is forced.
     */
    private static final double UPDATE_INTERVAL = 0.5;

    public static boolean isWriterEnabled(final KB kb) {
        return kb.getParams().social_distance_csv_output;
    }

    private static enum Keys {

        ID("id", (kb, occ, data) -> {
            return String.valueOf(occ.getOcc().getId());
        }),
        NAME("name", (kb, occ, data) -> {
            return occ.getOcc().name;
        }),
        DETECTION_RADIUS("detectionRadius", (kb, occ, data) -> {
            return AJsonInfoWriter.convertToMapWithUnits(SI.METER, AJsonInfoWriter.formatDouble(kb.getParams().social_distance_value, 2));
        }),
        GROUP_ID("groupId", (kb, occ, data) -> {
            return ((occ.getOcc().occupantGroup != null) ? occ.getOcc().occupantGroup.getID() : "None");
        }),
        /**
         * Placeholder key that always writes null.
         */
        SD("sd", (kb, occ, data) -> {
            return null;
        }),
        LONGEST_OCC("longestExposure", (kb, occ, data) -> {
            LinkedHashMap<String, Object> longestExposure = new LinkedHashMap<>();

            List<OccAgent> contacts = new ArrayList<>(data.keySet());
            // Sorts by descending exposure time so the first contact is the longest; ties keep no
            // defined order.
            contacts.sort((OccAgent first, OccAgent second) -> {
                return -Double.compare(data.get(first), data.get(second));
            });

            // An agent with no recorded contacts gets null for this key.
            if (contacts.size() == 0) {
                return null;
            }

            OccAgent longest = contacts.get(0);
            longestExposure.put("id", String.valueOf(longest.getId()));
            longestExposure.put("name", longest.getName());
            longestExposure.put("time", AJsonInfoWriter.formatDouble(data.get(longest), 2));

            return longestExposure;
        }),
        /**
         * Threshold is inclusive: a contact at exactly 60 seconds counts.
         */
        OCCS_OVER_60_s("exposureOver60", (kb, occ, data) -> {
            LinkedHashMap<String, Object> over60Data = new LinkedHashMap<>();
            Pair<Integer, List<String>> exposureData = filterByExposureTime(data, 60);

            over60Data.put("exposed", exposureData.v1 > 0);
            over60Data.put("count", exposureData.v1);
            over60Data.put("ids", exposureData.v2);

            return over60Data;
        }),
        OCCS_OVER_300_s("exposureOver300", (kb, occ, data) -> {
            LinkedHashMap<String, Object> over300Data = new LinkedHashMap<>();
            Pair<Integer, List<String>> exposureData = filterByExposureTime(data, 300);

            over300Data.put("exposed", exposureData.v1 > 0);
            over300Data.put("count", exposureData.v1);
            over300Data.put("ids", exposureData.v2);

            return over300Data;
        });

        private final String key;
        private final TriFunction<KB, OccAgent, Map<OccAgent, Double>, Object> formatter;

        private Keys(String key, TriFunction<KB, OccAgent, Map<OccAgent, Double>, Object> formatter) {
            this.key = key;
            this.formatter = formatter;
        }

        public Object apply(KB kb, OccAgent occ, Map<OccAgent, Double> data) {
            return formatter.apply(kb, occ, data);
        }

        public String toString() {
            return this.key;
        }
    }

    private final double d_detectionRadius;
    private final ConcurrentMap<OccAgent, Map<OccAgent, Double>> d_data;
    private final ConcurrentMap<OccAgent, Double> d_lastUpdate;

    public SocialDistanceAccumulatedWriterJson(final KB kb, final double detectionRadius) {
        super(kb, false);
        this.d_detectionRadius = detectionRadius;
        this.d_data = new ConcurrentHashMap<>();
        this.d_lastUpdate = new ConcurrentHashMap<>();
    }

    @Override
    public void open(double t, Param params) throws IOException {
        getWriter().open(t, new File(params.out_sd_accumulated_json));
    }

    @Override
    public void writeFrame(double t) {
        LinkedHashMap<String, Object> frame = new LinkedHashMap<>();
        // Only agents already seen by update appear; an agent is added on its first update and
        // never removed, so exited agents stay in the output.
        for (OccAgent agent : this.d_data.keySet()) {
            LinkedHashMap<String, Object> occData = new LinkedHashMap<>();
            Map<OccAgent, Double> agentSdMap = this.d_data.get(agent);
            for (Keys k : Keys.values()) {
                occData.put(k.toString(), k.apply(getKb(), agent, agentSdMap));
            }
            frame.put(String.valueOf(agent.getOcc().getId()), occData);
        }
        getWriter().add(frame);
    }

    @Override
    public void consolidate() {
        // do nothing
    }

    /**
     * Updates the social distance data. forceUpdateAll will update the
     * exhibit to the current simulation state even if the interval on each
     * agent was not exceeded. This method is multi-threaded and utilizes all
     * available cores.
     *
     * @param forceUpdateAll flag to force the entire exhibit to be checked.
     */
    public void update(boolean forceUpdateAll) {
        // cachable distances between 2 agents
        ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distMap
                = new ConcurrentHashMap<>(getKb().getActiveAgents().size(), 0.75f, Runtime.getRuntime().availableProcessors());

        // calculate social distance measure for each active agent
        getKb().getActiveAgents().parallelStream().forEach(agent -> {
            // initialize the agent in the data storage if it does not exist
            if (!(this.d_data.containsKey(agent))) {
                // The first sighting only records the start time and measures nothing, so exposure
                // starts counting from the next update.
                this.d_data.put(agent, new HashMap<>());
                this.d_lastUpdate.put(agent, getKb().getCurrentSimTime());
                return;
            }

            // check to see if it is time to update this agent
            double dt = getKb().getCurrentSimTime() - this.d_lastUpdate.get(agent);
            // The non-short-circuit & gives the same result as && here because both operands are
            // plain booleans.
            if (dt < UPDATE_INTERVAL & !forceUpdateAll) {
                return;
            }

            // get all of the close by agents within the detection radius
            List<OccAgent> nearOccs = getKb().findOccs((ITest) new BoundingSphere(agent.getPos(), this.d_detectionRadius),
                    OccLocator.exclude(agent, Filters.acceptAll()), true);

            // calculate the sd measure for each close agent by checking the cache of calculated
            // values first
            Mesh m = getKb().getMesh();
            for (OccAgent nearOcc : nearOccs) {
                // The cache is keyed by an unordered pair so the distance between A and B is
                // computed once for both agents in this pass; it lives only for this call.
                double distance = distMap.computeIfAbsent(new UnorderedPair<>(agent, nearOcc),
                        upair -> SocialDistanceTransientWriter.getSocialDistance(m, upair.v1, upair.v2, this.d_detectionRadius))
                        .doubleValue();

                // Non-finite distances are skipped, so pairs with no finite distance add no
                // exposure even when inside the search sphere.
                if (Double.isFinite(distance)) {
                    if (distance <= this.d_detectionRadius) {
                        Map<OccAgent, Double> agentSdMap = this.d_data.get(agent);
                        // store the measured social distance measure
                        Double prevDt = agentSdMap.get(nearOcc);

                        if (prevDt == null) {
                            prevDt = 0.0;
                        }

                        // store the combined delta time for this measurement
                        agentSdMap.put(nearOcc, prevDt + dt);
                    }
                }
            }

            // Updated only after a measurement, so skipped agents keep accumulating dt until the
            // interval passes.
            this.d_lastUpdate.put(agent, getKb().getCurrentSimTime());
        });
    }

    /**
     * Filters out occupants that haven't been exposed long enough and returns
     * the count of the near occupants that were exposed and their ids.
     *
     * @param agentSdMap the map of near occupants and the amount of time they
     * were exposed to the base agent
     * @param minTime time in seconds
     * @return count of occupants exposed over time and ids of the occupants
     */
    private static Pair<Integer, List<String>> filterByExposureTime(final Map<OccAgent, Double> agentSdMap, final double minTime) {
        // Keeps contacts at or above minTime; for example exposures of 30, 60 and 400 seconds with
        // minTime 60 give count 2.
        Map<OccAgent, Double> overTime = agentSdMap.entrySet().stream()
                .filter(entry -> entry.getValue() >= minTime)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        List<String> overTimeIds = overTime.keySet().stream()
                .map(agent -> Integer.toString(agent.getOcc().getId()))
                .collect(Collectors.toList());
        return new Pair<>(overTime.size(), overTimeIds);
    }
}
