package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Vector3d;

/**
 * Debug record of one steering step of a selected agent: for each candidate direction, the cost
 * and speed limit each steering behavior gave it, and which direction won.
 */
public class NavigateMeshData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The steering behaviors that cost a direction. */
    public static enum Behavior
    {
        SEEK, SEEKSEP, SOCIALDIST, SEEKWALLSEP, PASS, SEP, AVOIDWALLS, AVOIDOCCS, LANEBEHAVIOR,
        CORNERBEHAVIOR, AVOIDOBSTACLES, ADDITIONAL;
    }

    /** The costs of one candidate direction. */
    public static class DirData implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** The direction, or null for standing still. */
        public final Vector3d dir;
        public final Map<Behavior, Double> costs = new EnumMap<>(Behavior.class);
        public final Map<Behavior, Double> maxSpeeds = new EnumMap<>(Behavior.class);
        /** Sum of the costs. */
        public double totalCost = 0;
        /** Lowest of the speed limits. */
        public double totalMaxSpeed = Double.POSITIVE_INFINITY;

        public DirData(Vector3d dir)
        {
            // Copies dir so later changes to the caller's vector do not alter the record.
            this.dir = dir == null ? null : new Vector3d(dir);
        }
    }

    private final List<DirData> d_data = new ArrayList<>();
    /**
     * -1 until a best direction is chosen.
     */
    private int d_bestDirIndex = -1;
    private List<OccAgent> d_highCostOccs = Collections.emptyList();

    /** Starts the record of a new candidate direction. */
    public void addDir(Vector3d dir)
    {
        d_data.add(new DirData(dir));
    }

    /** Adds the cost and speed limit a behavior gave the current direction. */
    public void addData(Behavior behavior, double cost, double maxSpeed)
    {
        // A cost added before any direction goes to a standing-still entry with a null direction.
        if (d_data.isEmpty()) addDir(null);
        DirData dd = d_data.get(d_data.size() - 1);
        // The same behavior twice on one direction adds up: costs 1 and 2 at speeds 1.2 and 0.8
        // give cost 3 and limit 0.8.
        dd.costs.merge(behavior, cost, Double::sum);
        dd.maxSpeeds.merge(behavior, maxSpeed, Math::min);
        dd.totalCost += cost;
        dd.totalMaxSpeed = Math.min(dd.totalMaxSpeed, maxSpeed);
    }

    public List<DirData> getData()
    {
        // The live list, not a copy.
        return d_data;
    }

    public int getBestDirIndex()
    {
        return d_bestDirIndex;
    }

    public void setBestDirIndex(int ix)
    {
        d_bestDirIndex = ix;
    }

    public List<OccAgent> getHighCostOccs()
    {
        return d_highCostOccs;
    }

    public void setHighCostOccs(Collection<OccAgent> occs)
    {
        // Copies the agents; null becomes an empty list.
        d_highCostOccs = occs == null ? Collections.emptyList() : new ArrayList<>(occs);
    }
}
