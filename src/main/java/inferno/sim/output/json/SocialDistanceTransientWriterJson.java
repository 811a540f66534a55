/*
 * Records, for each active occupant at each frame, who is near them and who is socially closest,
 * then regroups the records per occupant. writeFrame first runs a parallel pass that searches a
 * fixed radius around every active agent, stores each agent's neighbors and nearest neighbor in
 * lists indexed by agent id, and caches pairwise social distances in a map shared by all threads.
 * A second, sequential pass builds one record per agent by applying each Keys formatter to a
 * SocialDistanceData bundle that holds those shared results. consolidate reads the records back
 * and nests each one under its occupant id and then its time.
 */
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
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class SocialDistanceTransientWriterJson extends AJsonInfoWriter {

    /**
     * Serves as both the search radius and the limit passed to getSocialDistance, and matches the
     * widest OCCS_WITHIN bucket.
     */
    public static final double SD_TRANSIENT_DETECTION_RADIUS = 3D;

    public static boolean isWriterEnabled(final KB kb) {
        return kb.getParams().social_distance_csv_output;
    }

    /**
     * Record fields are written in declaration order; TIME and ID must stay because consolidate
     * removes them to build its nesting.
     */
    private static enum Keys {
        TIME("time", (kb, occ, data) -> {
            return kb.getCurrentSimTime();
        }),
        ID("id", (kb, occ, data) -> {
            return String.valueOf(occ.getOcc().getId());
        }),
        NAME("name", (kb, occ, data) -> {
            return occ.getOcc().name;
        }),
        OCC_GROUP_ID("groupId", (kb, occ, data) -> {
            if (occ.getOcc().occupantGroup != null) {
                return String.valueOf(occ.getOcc().occupantGroup.getID());
            } else {
                return "None";
            }
        }),
        /**
         * The cache key is an unordered pair, so the lookup hits whichever of the two agents
         * computed it; "None" means no neighbor had a finite distance.
         */
        CLOSEST("closest", (kb, occ, data) -> {
            if (data.d_nearestOcc.isPresent()) {
                LinkedHashMap<String, Object> closestData = new LinkedHashMap<>();
                closestData.put("id", String.valueOf(data.d_nearestOcc.get().getOcc().getId()));
                closestData.put("name", data.d_nearestOcc.get().getName());
                closestData.put("distance", formatDouble(data.d_distmap.get(new UnorderedPair(occ, data.d_nearestOcc.get())), 3));

                return closestData;
            } else {
                return "None";
            }
        }),
        /**
         * Buckets use straight-line distance between positions, not the cached social distance,
         * and they nest: a neighbor 0.8 m away counts under 1.0, 2.0 and 3.0.
         */
        OCCS_WITHIN("occsWithin", (kb, occ, data) -> {
            LinkedHashMap<String, Object> occDistances = new LinkedHashMap<>();
            List<OccAgent> nearOccs = data.d_nearOccsData.get(occ.getId());

            List<OccAgent> m1 = filterToDist(occ, nearOccs, 1.0);
            List<OccAgent> m2 = filterToDist(occ, nearOccs, 2.0);
            List<OccAgent> m3 = filterToDist(occ, nearOccs, 3.0);

            theUtil.mapPutSubObject(occDistances, "1.0", "count", m1.size());
            theUtil.mapPutSubObject(occDistances, "1.0", "ids", m1.stream().map(oa -> String.valueOf(oa.getOcc().getId())).collect(Collectors.toList()));
            theUtil.mapPutSubObject(occDistances, "2.0", "count", m2.size());
            theUtil.mapPutSubObject(occDistances, "2.0", "ids", m2.stream().map(oa -> String.valueOf(oa.getOcc().getId())).collect(Collectors.toList()));
            theUtil.mapPutSubObject(occDistances, "3.0", "count", m3.size());
            theUtil.mapPutSubObject(occDistances, "3.0", "ids", m3.stream().map(oa -> String.valueOf(oa.getOcc().getId())).collect(Collectors.toList()));

            return occDistances;
        });

        private String key;
        private TriFunction<KB, OccAgent, SocialDistanceData, Object> formatter;

        private Keys(String key, TriFunction<KB, OccAgent, SocialDistanceData, Object> formatter) {
            this.key = key;
            this.formatter = formatter;
        }

        public Object apply(KB kb, OccAgent occ, SocialDistanceData data) {
            return this.formatter.apply(kb, occ, data);
        }

        public String toString() {
            return this.key;
        }
    }

    public SocialDistanceTransientWriterJson(final KB kb) {
        super(kb, true);
    }

    @Override
    public void open(final double t, final Param params) throws IOException {
        getWriter().open(t, new File(params.out_sd_transient_json));
    }

    @Override
    public void writeFrame(final double t) {
        // Besides skipping empty frames, this guarantees max below finds an agent, so get() has a
        // value.
        if (getKb().getActiveAgents().isEmpty()) {
            return;
        }

        final Mesh m = getKb().getMesh();

        Optional<OccAgent> maxIdAgent = getKb().getActiveAgents().stream().max(Comparator.comparingInt(OccAgent::getId));

        // Sized by the largest active id, e.g. max id 41 gives 42 slots; slots for ids not active
        // stay null. Each thread sets only its own agent's index and nothing is added, so the size
        // never changes.
        List<List<OccAgent>> nearOccsData = new ArrayList<>(Collections.nCopies(maxIdAgent.get().getId() + 1, null));
        List<Optional<OccAgent>> nearestOccData = new ArrayList<>(Collections.nCopies(maxIdAgent.get().getId() + 1, null));

        // cachable distances between 2 agents
        final ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distMap = new ConcurrentHashMap<>(getKb().getActiveAgents().size(), 0.75f, Runtime.getRuntime().availableProcessors());
        getKb().getActiveAgents().parallelStream().forEach((final OccAgent agent) -> {
            List<OccAgent> nearOccs = getKb().findOccs((ITest) new BoundingSphere(agent.getPos(), SD_TRANSIENT_DETECTION_RADIUS), OccLocator.exclude(agent, Filters.acceptAll()), true);

            nearOccsData.set(agent.getId(), nearOccs);
            for (OccAgent nearOcc : nearOccs) {
                // computeIfAbsent computes each unordered pair once even though both agents of the
                // pair reach it.
                distMap.computeIfAbsent(new UnorderedPair<>(agent, nearOcc), key -> SocialDistanceTransientWriter.getSocialDistance(m, agent, nearOcc, SD_TRANSIENT_DETECTION_RADIUS));
            }

            // Neighbors with a non-finite distance are ignored; with none left the result is an
            // empty Optional.
            Optional<OccAgent> nearestOcc = nearOccs.stream()
                    .filter(nearOcc -> Double.isFinite(distMap.get(new UnorderedPair<>(agent, nearOcc))))
                    .min(Comparator.comparingDouble(nearOcc -> distMap.get(new UnorderedPair<>(agent, nearOcc))));
            nearestOccData.set(agent.getId(), nearestOcc);
        });

        // Sequential, so records are added in the iteration order of the active agents.
        getKb().getActiveAgents().stream().forEach(agent -> {
            LinkedHashMap<String, Object> agentData = new LinkedHashMap<>();
            Optional<OccAgent> nearestOcc = nearestOccData.get(agent.getId());
            // Every bundle shares the same maps and lists; only the nearest neighbor differs per
            // agent.
            SocialDistanceData data = new SocialDistanceData(distMap, nearestOccData, nearOccsData, nearestOcc);

            for (Keys k : Keys.values()) {
                agentData.put(k.toString(), k.apply(getKb(), agent, data));
            }

            getWriter().add(agentData);
        });
    }

    @Override
    public void consolidate() {
        LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();

        for (Map<String, Object> occFrame : tempData) {
            // Time and id are removed so they are not repeated inside the nested record.
            String time = String.valueOf(occFrame.get(Keys.TIME.toString()));
            occFrame.remove(Keys.TIME.toString());

            String occId = (String) occFrame.get(Keys.ID.toString());
            occFrame.remove(Keys.ID.toString());

            theUtil.mapPutSubObject(finalData, occId, time, occFrame);
        }

        getWriter().add(finalData);
    }

    /**
     * The bound is inclusive, and the result is a new list in the input order.
     */
    private static ArrayList<OccAgent> filterToDist(final OccAgent root, final List<OccAgent> agents, final double maxDistance) {
        ArrayList<OccAgent> nearAgents = new ArrayList<>();
        Point3d rootPos = root.getPos();

        for (OccAgent nearAgent : agents) {
            double distance = rootPos.distance(nearAgent.getPos());
            if (distance <= maxDistance) {
                nearAgents.add(nearAgent);
            }
        }

        return nearAgents;
    }

    /**
     * Carries one frame's shared results into the Keys formatters.
     */
    private static class SocialDistanceData {

        public ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> d_distmap;
        public List<Optional<OccAgent>> d_nearestOccData;
        public List<List<OccAgent>> d_nearOccsData;
        public Optional<OccAgent> d_nearestOcc;

        private SocialDistanceData(ConcurrentMap<UnorderedPair<OccAgent, OccAgent>, Double> distmap,
                List<Optional<OccAgent>> nearestOccData,
                List<List<OccAgent>> nearOccsData,
                Optional<OccAgent> nearestOcc) {
            this.d_distmap = distmap;
            this.d_nearestOccData = nearestOccData;
            this.d_nearOccsData = nearOccsData;
            this.d_nearestOcc = nearestOcc;
        }
    }
}
