/*
 * Runs one queue station in a crowd simulation: arriving occupants are placed on one of several
 * line paths, then moved from a path to a free service point, and finally discharged as ready to
 * leave. processOccupant weighs the paths and returns a ProcessOption, addUnprocessedOccupant
 * hands that option to a path or holds it for a group-leader election, and update runs once per
 * tick to elect leaders, update services and paths, reassign service points and rebuild the
 * steering tracker. Identity-keyed maps hold each agent's path, service point, destination stack
 * and last steering target, and group members read their leader's entries.
 */
package inferno.data2;

import inferno.data2.ai.IProgressNote;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathGen;
import inferno.sim.steering.Shortest;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.actions.WriteMesh;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;

/**
 * The balancing type and distribution urn passed to QMetaQueue decide how processOccupant chooses
 * among d_paths.
 */
public class QBaseQueue extends QMetaQueue implements Serializable
{

    static final long serialVersionUID = 1L;

    private final String d_name;

    private final Color d_color;

    /**
     * Profile names barred from this queue. processOccupant returns null for an occupant whose
     * parent profile name is listed, and toJSON iterates the list, so it must not be null.
     */
    private List<String> d_restrictedProfiles;

    /**
     * Written by updateProgress on each update; checkProgress reports NOT_PROGRESSING while it is
     * true.
     */
    private boolean d_occupantsStuck = false;

    /**
     * Service points, each serving at most the one occupant returned by getServicingOcc. The
     * constructor replaces this default with the caller's list.
     */
    private List<QServicePoint> d_services = new ArrayList<>();

    /**
     * Occupant to the service point it has claimed. Having an entry is what makes
     * isOccupantServicing true. For a group, the entry is usually under the leader only.
     */
    private Map<OccAgent, QServicePoint> d_occServiceMap = new LinkedIdentityHashMap<>();

    /**
     * Line paths in priority order. update moves paths that just fed a service to the end, and the
     * default balancing case takes index 0.
     */
    private List<QPath> d_paths;

    /**
     * Paths whose occupant was accepted into a service during this tick; update rotates them to
     * the end of d_paths and then clears the list.
     */
    private List<QPath> d_hotPaths = new ArrayList<>();

    /**
     * Occupant to the line path it is enqueued on. tryServiceAccept and markRemoveOccupant delete
     * the entry.
     */
    private Map<OccAgent, QPath> d_occPathsMap = new LinkedIdentityHashMap<>();

    /**
     * Leader elected by this queue for a group that has no leader of its own. The entry is removed
     * when a member of the group is discharged.
     */
    private final Map<OccGroup, OccAgent> d_groupLeaders = new LinkedIdentityHashMap<>();

    /**
     * Grouped occupants whose ProcessOption was temporary. The next update elects one of them per
     * group and then empties the map.
     */
    private final Map<OccAgent, ProcessOption> d_unprocessedLeaderContenders = new LinkedIdentityHashMap<>();

    /**
     * Explicit destination stack per occupant. Its top is the current target and takes priority
     * over the path's point. Service assignments store a stack with one element.
     */
    private Map<OccAgent, Stack<TriPoint>> d_occDestinations = new LinkedIdentityHashMap<>();

    // The occupants ready to depart this queue. Non-leaders of a group may be marked ready
    // before their path is established.
    private Set<OccAgent> d_occReady = new IdentityHashSet<>();

    /**
     * Rebuilt at the end of every update. It holds the occupants whose target changed, or who just
     * reached or left their point.
     */
    private Set<OccAgent> d_needsNewSteering = new IdentityHashSet<>();

    /**
     * Target last handed to each occupant. It is compared by reference to detect when a new target
     * has been assigned.
     */
    private Map<OccAgent, TriPoint> d_lastKnownSteeringDest = new IdentityHashMap<>();

    /**
     * Occupants that reached their final point and have nothing left to pop.
     */
    private Set<OccAgent> d_idlingAgents = new IdentityHashSet<>();

    /**
     * Mean of the service points' getAvgWaitTime values, set in the constructor. It stays 1.0 when
     * there are no services. TIME balancing charges it once per enqueued occupant.
     */
    private double d_avgServiceTime = 1.0;

    /**
     * Maximum distance at which a traveling occupant may switch to a closer open service point.
     */
    private double d_serviceCommitmentDist = 10.0;

    /**
     * Stays -1 until setResultsID is called; toJSON writes it as a string.
     */
    private long d_resultsID = -1;

    public QBaseQueue(String name, Color color, List<String> restrictedProfiles,
            List<QServicePoint> services, List<QPath> queues, QMetaQueue parent,
            QBalancingType bType, IUrn<Integer> sortUrn)
    {
        // The service and path lists are stored by reference rather than copied, so changes the
        // caller makes to them are seen here.
        super(bType, sortUrn);
        d_name = name;
        d_color = color;
        d_restrictedProfiles = restrictedProfiles;
        d_services = services;
        d_paths = queues;
        // Each service point and path is given this queue as its parent.
        for (QServicePoint service : d_services)
        {
            service.setParent(this);
        }

        for (QPath queue : d_paths)
        {
            queue.setParentSubUnit(this);
        }

        // The guard avoids dividing by zero. For example, wait times of 2 and 4 give an average of
        // 3.0.
        if (d_services.size() > 0)
        {
            double avgTime = 0;
            for (QServicePoint service : d_services)
                avgTime += service.getAvgWaitTime();

            d_avgServiceTime = avgTime / d_services.size();
        }
    }

    public String getName()
    {
        return d_name;
    }

    public Color getColor()
    {
        return d_color;
    }

    @Override
    public int getNumPaths()
    {
        return d_paths.size();
    }

    public void setResultsID(long resultsID)
    {
        d_resultsID = resultsID;
    }

    public long getResultsID()
    {
        return d_resultsID;
    }

    public IProgressNote checkProgress()
    {
        if (d_occupantsStuck)
            return IProgressNote.NOT_PROGRESSING;
        else
            return IProgressNote.PROGRESSING;
    }

    /**
     * When checkGroupLeader is set, the lookup goes through the leader this queue elected, not
     * group.getLeader(). If no leader was elected, the agent's own entry is used.
     */
    public QServicePoint getService(OccAgent agent, boolean checkGroupLeader)
    {
        // Usually the queue's service map will only have a single entry for a group (the leader),
        // so we should check to see if the occ's group has a leader to find the service
        if (checkGroupLeader && agent.getGroup().isPresent())
        {
            OccAgent leader = d_groupLeaders.get(agent.getGroup().get());
            if (leader != null)
            {
                agent = leader;
            }
        }
        return d_occServiceMap.get(agent);
    }

    /**
     * The queue counts as stuck only when no service point has a servicing occupant and every path
     * is either empty or has a stuck head. An entirely empty queue therefore also reports stuck.
     * For example, with one empty path, one path whose head is stuck, and all services free, the
     * result is stuck.
     */
    public void updateProgress(KB kb, double dt)
    {
        d_occupantsStuck = true;
        boolean servicesEmpty = true;
        for (QServicePoint serv : d_services)
        {
            if (serv.getServicingOcc() != null)
                servicesEmpty = false;
        }

        boolean allOccsStuck = true;
        for (QPath path : d_paths)
        {
            // The first path with a moving head is enough to rule out stuck, so the loop stops
            // there.
            if (path.getNumOccupants() != 0 && !path.isOccHeadStuck(kb))
            {
                allOccsStuck = false;
                break;
            }
        }

        if (servicesEmpty && allOccsStuck)
        {
            d_occupantsStuck = true;
            return;
        }
        d_occupantsStuck = false;
    }

    /**
     * Each distribution object must be a key in distributions, which maps it to an index. The
     * spacing and wait-time lookups call toString on the result, so a missing key throws.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJSON(Map<IDistributedVal<?>, Integer> distributions)
    {
        JSONObject obj = new JSONObject();
        obj.put("name", d_name);
        obj.put("resultsid", Long.toString(getResultsID()));
        obj.put("color", WriteMesh.convertColorToJSON(d_color));
        JSONArray qProfs = new JSONArray();
        for (String prof : d_restrictedProfiles)
            qProfs.add(prof);
        obj.put("restrictedProfs", qProfs);

        JSONArray queues = new JSONArray();
        for (QPath path : d_paths)
        {
            JSONObject qObj = new JSONObject();
            qObj.put("name", path.getName());
            qObj.put("followpath", path.isForceFollowPath());
            qObj.put("spacingIndex",
                    distributions.get(path.getSpacingDist()).toString());

            JSONArray pathProfs = new JSONArray();
            // A path with no accepted-profile list is written as an empty array.
            if (path.getAcceptedProfiles() != null)
            {
                for (String prof : path.getAcceptedProfiles())
                {
                    pathProfs.add(prof);
                }
            }
            qObj.put("restrictedProfs", pathProfs);
            JSONArray qPoints = new JSONArray();
            for (TriPoint p : path.getPoints())
                qPoints.add(p.p.toString());
            qObj.put("pointNames", path.getPointNames());
            qObj.put("points", qPoints);
            queues.add(qObj);
        }
        obj.put("paths", queues);

        JSONArray services = new JSONArray();
        for (QServicePoint serv : d_services)
        {
            JSONObject servObj = new JSONObject();
            servObj.put("name", serv.getName());
            servObj.put("point", serv.getLocation().toString());
            servObj.put("distindex",
                    distributions.get(serv.getWaitTimeDist()).toString());
            services.add(servObj);
        }
        obj.put("services", services);

        // Without an urn the sorting is "auto" and the index is the string "null". Otherwise the
        // index is written as the urn's mapped number and the sorting is "dist".
        if (getDistributionUrn() == null)
        {
            obj.put("sortindex", "null");
            obj.put("sorting", "auto");
        }
        else
        {
            obj.put("sortindex", distributions.get(getDistributionUrn()));
            obj.put("sorting", "dist");
        }
        return obj;
    }

    public List<QServicePoint> getServicePoints()
    {
        return d_services;
    }

    public List<QPath> getPaths()
    {
        return d_paths;
    }

    /**
     * Returns the same list as getPaths.
     */
    public List<QPath> getOccLineQueue()
    {
        return d_paths;
    }

    public TriPoint getFollowPathCheckLoc(OccAgent occ)
    {
        // Null for an occupant that is not on a line path, for example once it holds a service
        // point.
        if (d_occPathsMap.containsKey(occ))
            return d_occPathsMap.get(occ).getFollowPathCheckLoc(occ);
        return null;
    }

    public double getEndPointRadius(OccAgent occ)
    {
        if (d_occPathsMap.containsKey(occ))
            return d_occPathsMap.get(occ).getEndPointRadius(occ);
        // Default arrival radius for an occupant that is not on a path.
        return 0.5;
    }

    /**
     * This method will clear the occupant from the ready queue if it is already there and
     * removeIfReady is true, it returns whether the occupant was removed.
     */
    public boolean getOccupantReady(OccAgent occ, boolean removeIfReady)
    {
        // True means to remove it if ready, and return whether it was ready beforehand
        synchronized (d_occReady)
        {
            // Set.remove reports whether the occupant was present, so this one call both tests and
            // clears the ready flag.
            if (removeIfReady) return d_occReady.remove(occ);
            return d_occReady.contains(occ);
        }
    }

    public OccAgent getLeaderOfOcc(OccAgent occ)
    {
        Optional<OccGroup> ogroup = occ.getGroup();
        if (!ogroup.isPresent()) return null;
        OccGroup group = ogroup.get();
        // The group's own leader takes priority over the leader this queue elected.
        if (group.getLeader() != null) return group.getLeader();
        // This is to keep searching for a leader when there has not been one decided yet (because
        // no members have reached this queue, or there is a large lag).
        return d_groupLeaders.get(group);
    }

    /**
     * The target is taken from the first available of: the destination stack top, the path's
     * point, then the current location. Group members pass their leader, so a group steers toward
     * the leader's target.
     */
    public TriPoint getOccupantTriPoint(OccAgent occ, OccAgent leader)
    {
        if (leader != null)
        {
            if (d_occDestinations.get(leader) != null)
                return d_occDestinations.get(leader).peek();
            if (d_occPathsMap.get(leader) != null)
                return d_occPathsMap.get(leader).getOccupantTriPoint(leader);
            return occ.getLoc();
        }
        else
        {
            if (d_occDestinations.get(occ) != null)
                return d_occDestinations.get(occ).peek();
            if (d_occPathsMap.get(occ) != null)
                return d_occPathsMap.get(occ).getOccupantTriPoint(occ);
            return occ.getLoc();
        }
    }

    public boolean tryIncrementOccTriPoint(KB kb, OccAgent occ)
    {
        if (d_occDestinations.get(occ) != null)
        {
            // The last stack element is never popped, so peek on the stack stays valid. Reaching
            // it returns false, which checkNeedsSteeringUpdate treats as idling at the final
            // point.
            if (d_occDestinations.get(occ).size() == 1)
                return false;
            else
                d_occDestinations.get(occ).pop();
            return true;
        }
        else if (d_occPathsMap.get(occ) != null)
        {
            // Occupants without a destination stack advance along their line path instead.
            return d_occPathsMap.get(occ).tryIncrementOccTriPoint(kb, occ);
        }
        return false;
    }

    /**
     * Returns the path and leader the occupant should join, or null when it is refused or no path
     * fits. Group members resolve to a leader first, and only a leader or an ungrouped occupant
     * goes on to the balancing step.
     */
    @Override
    public ProcessOption processOccupant(KB kb, OccAgent occ)
    {
        Optional<OccGroup> ogroup = occ.getGroup();
        boolean temporary = false;
        OccAgent groupLeader = null;
        // Restricted profiles are turned away before any group handling.
        if (d_restrictedProfiles.contains(occ.getOcc().parentProfile.getName()))
            return null;
        // The leader MUST be resolved on the first go-around. Leaders can change a lot,
        // especially because a new leader is chosen before the other members have arrived.
        if (ogroup.isPresent())
        {
            OccGroup group = ogroup.get();
            if (group.getLeader() != null)
            {
                // If there is already a group leader sorted, we can skip all this and just put the
                // agent in that path.
                QPath leaderPath = d_occPathsMap.get(group.getLeader());
                // A zero wait lets a member join its leader's path immediately.
                if (leaderPath != null)
                {
                    return new ProcessOption(false, group.getLeader(), leaderPath, 0.0);
                }
                else if (group.getLeader() != occ)
                {
                    // The leader has not been enqueued (or picked a service queue) yet, so we must
                    // wait
                    return new ProcessOption(false, group.getLeader(), null, Double.MAX_VALUE);
                }
                else
                {
                    // The occupant is itself the group's leader but is not yet on a path, so it
                    // picks a path on its own behalf.
                    groupLeader = group.getLeader();
                }
            }

            // Otherwise the group has a leader already chosen, so we must follow them
            else
            {
                // This branch runs when the group has no leader of its own, so the leader this
                // queue elected is followed at zero wait.
                OccAgent leader = d_groupLeaders.get(group);
                if (leader != null)
                {
                    assert (d_occPathsMap.containsKey(leader));
                    return new ProcessOption(false, leader, d_occPathsMap.get(leader), 0.0);
                }
                else
                {
                    // There is no elected leader, so we must fight for it. Wait for the time-based
                    // updating to house this.
                    temporary = true;
                }
            }
        }

        // There is no group, or the group leader is deciding, so we should process the agent
        // immediately
        if (!d_paths.isEmpty())
        {
            // At this point, the leader (if it exists) should have been chosen.
            QPath chosenQ = null;
            // Wait time stays MAX_VALUE for every case except TIME. Elections among such
            // contenders then tie, and the lowest id decides.
            double waitTime = Double.MAX_VALUE;
            switch (getBalancingType())
            {

                // Estimated wait is maxVel*dist + maxVel*2*occNum + avgServiceTime*occNum. For
                // example, maxVel 1.2, dist 10, 3 enqueued and average service 5 give 12 + 7.2 +
                // 15 = 34.2. The strict < keeps the earlier path on a tie.
                case TIME:
                    int qIndex = -1;
                    for (int i = 0; i < d_paths.size(); i++)
                    {
                        if (d_paths.get(i).isAcceptedProfile(occ.getOcc().parentProfile.getName()))
                        {
                            int occNum = d_paths.get(i).getEnqueuedOccCount();
                            // The walking distance comes from a mesh path search starting at the
                            // occupant's location, ending at the line's end point, using the
                            // occupant's body radius and no length limit. Unreachable paths are
                            // skipped.
                            Predicate<PathChange> filter = Shortest.getPathFilter(kb, occ, false);
                            PathGen.IPathResult pathResult = PathGen.getPath(kb.getMesh(),
                                    occ.getLoc().tri, null, null, occ.getLoc().p,
                                    new PathGen.PointGoal(d_paths.get(i).getEndPoint()),
                                    occ.getOcc().bodyShape.getGeomRadius(), Double.MAX_VALUE,
                                    filter, null);
                            if (pathResult.isSuccessful())
                            {
                                double dist = pathResult.getLength();
                                // On a forced-follow path the occupant walks the whole line, so
                                // the line's length is added.
                                if (d_paths.get(i).isForceFollowPath())
                                    dist += d_paths.get(i).getPathLength();
                                double thisWaitTime = (occ.getOcc().maxVel * dist
                                        + occ.getOcc().maxVel * 2 * (float) occNum
                                        + d_avgServiceTime * occNum);
                                if (thisWaitTime < waitTime)
                                {
                                    qIndex = i;
                                    waitTime = thisWaitTime;
                                }
                            }
                        }
                    }
                    // If no path accepted the profile or was reachable, qIndex stays -1 and the
                    // method returns null.
                    if (qIndex != -1)
                        chosenQ = d_paths.get(qIndex);
                    break;

                // The urn draw uses randomness seeded from the occupant and the simulation time.
                // The drawn value is used directly as an index into d_paths, and the urn must be
                // set.
                case PROBABILITY:
                    Random rnd = kb.getTimeBasedRandom(occ.getOcc(), 718363257163948952L);
                    int chosenNum = getDistributionUrn().getValue(rnd);
                    chosenQ = d_paths.get(chosenNum);
                    break;

                // No path is chosen for PROFILE, so the method returns null.
                case PROFILE:
                    break;

                default:
                    // Because update rotates paths that just fed a service to the end, index 0
                    // changes over time.
                    chosenQ = d_paths.get(0);
                    break;
            }

            // The temporary flag tells addUnprocessedOccupant to hold the occupant for leader
            // election.
            if (chosenQ != null)
                return new ProcessOption(temporary, groupLeader, chosenQ, waitTime);
            else
                return null;
        }
        return null;
    }

    /**
     * Picks the nearest service point with no servicer; 999999 acts as the no-candidate distance.
     * On success the occupant's destination becomes that point, its path entry is dropped so it
     * counts as servicing, and q is queued for rotation. Returns false when all points are busy.
     */
    public boolean tryServiceAccept(OccAgent occ, QPath q)
    {
        QServicePoint chosenS = null;
        double chosenDist = 999999;
        for (QServicePoint service : d_services)
        {
            double thisDist = occ.getLoc().p.distance(service.getLocation().p);
            if (service.getServicingOcc() == null && thisDist < chosenDist
                    && service.getLocation() != null)
            {
                chosenS = service;
                chosenDist = thisDist;
            }
        }

        if (chosenS != null)
        {
            Stack<TriPoint> singleStack = new Stack<>();
            singleStack.add(chosenS.getLocation());
            d_occDestinations.put(occ, singleStack);
            d_occServiceMap.put(occ, chosenS);
            d_occPathsMap.remove(occ);
            chosenS.setReady(false);
            chosenS.setServicingOcc(occ);
            // Move path to end of the list
            if (q != null)
                d_hotPaths.add(q);
            return true;
        }
        return false;
    }

    /**
     * An enqueued occupant is no longer ready to depart, and its path is recorded.
     */
    protected void setEnqueued(OccAgent occ, QPath path)
    {
        d_occReady.remove(occ);
        d_occPathsMap.put(occ, path);
    }

    protected void setQPath(OccAgent occ, QPath path)
    {
        occ.getOcc().qpath = path;
    }

    /**
     * Discharge happens only when there is no next queue; otherwise it returns false and changes
     * nothing. The occupant and every group member are marked ready with their qpath cleared. Only
     * the occupant's own service, destination, idle and steering entries are removed, and the
     * group's elected leader is freed for a new election.
     */
    protected boolean tryDischargeOccupant(OccAgent occ)
    {
        if (getNext() != null)
            return false;

        Consumer<OccAgent> dischargeOcc = (agent) ->
        {
            d_occReady.add(agent);
            setQPath(agent, null);
        };

        dischargeOcc.accept(occ);
        d_occDestinations.remove(occ);
        d_occServiceMap.remove(occ);
        d_idlingAgents.remove(occ);
        d_lastKnownSteeringDest.remove(occ);
        if (occ.getGroup().isPresent())
        {
            OccGroup group = occ.getGroup().get();
            for (OccAgent member : group.getMembers())
            {
                if (member == occ)
                    continue;
                // Other agents must also be marked ready
                dischargeOcc.accept(member);
            }
            d_groupLeaders.remove(group);
        }
        return true;
    }

    public void update(KB kb, double dt)
    {
        // First pass, elect leader amongst contenders for the new generation
        if (!d_unprocessedLeaderContenders.isEmpty())
        {
            // getGroup().get() is safe here because processOccupant sets temporary only inside the
            // branch where a group is present.
            Map<OccGroup, List<Map.Entry<OccAgent, ProcessOption>>> groups = new LinkedIdentityHashMap<>();
            for (Map.Entry<OccAgent, ProcessOption> entry : d_unprocessedLeaderContenders.entrySet())
            {
                groups.computeIfAbsent(entry.getKey().getGroup().get(), (g) -> new ArrayList<>())
                        .add(entry);
            }
            for (Map.Entry<OccGroup, List<Map.Entry<OccAgent, ProcessOption>>> entry : groups.entrySet())
            {
                List<Map.Entry<OccAgent, ProcessOption>> competitors = entry.getValue();
                Map.Entry<OccAgent, ProcessOption> winner;
                if (competitors.size() == 1)
                {
                    winner = competitors.iterator().next();
                }
                else
                {
                    // The contender with the smallest wait wins, with the lowest id breaking ties.
                    // For example, waits of 30.0 and 25.5 elect the 25.5 one, and equal waits
                    // choose id 4 over id 9.
                    winner = competitors.stream().min((c1, c2) ->
                    {
                        int comp = Double.compare(c1.getValue().waitTime, c2.getValue().waitTime);
                        if (comp != 0)
                            return comp;
                        // tie breaker: lowest id
                        return Integer.compare(c1.getKey().getOcc().id, c2.getKey().getOcc().id);
                    }).get();
                }
                // Only the winner is sent to its chosen path. Other members later resolve through
                // d_groupLeaders in processOccupant.
                winner.getValue().chosenQ.addUnprocessedOccupant(winner.getKey());
                d_groupLeaders.put(entry.getKey(), winner.getKey());
            }
            d_unprocessedLeaderContenders.clear();
        }

        Set<OccAgent> travelingOccupants = new LinkedIdentityHashSet<>();
        Set<QServicePoint> openServices = new LinkedIdentityHashSet<>();
        // Switching to a closer empty service is allowed only when every line path is empty; any
        // occupied path turns it off.
        boolean checkCloserEmpties = true;

        // Update this first to make sure all services are in a fixed, final state from which we can
        // make decisions.
        for (QServicePoint sp : d_services)
        {
            sp.update(kb, dt);
        }

        for (QPath olq : d_paths)
        {
            olq.update(kb);
            if (olq.getNumOccupants() != 0)
                checkCloserEmpties = false;
        }

        // Find open services
        for (QServicePoint sp : d_services)
        {
            // Traveling means the point has a servicer that is not yet waiting at it. Open means
            // the point has no servicer, is ready, and no one is waiting there.
            if (sp.getServicingOcc() != null && !sp.getIsOccupantWaiting())
                travelingOccupants.add(sp.getServicingOcc());
            else if (sp.getServicingOcc() == null && sp.isReady() && !sp.getIsOccupantWaiting())
                openServices.add(sp);
        }

        checkNearbyOpenService(travelingOccupants, openServices, checkCloserEmpties);

        checkServiceSwaps(travelingOccupants);

        updateProgress(kb, dt);

        // Paths that fed a service this tick move to the back of the order used by the default
        // balancing.
        for (QPath olq : d_hotPaths)
        {
            d_paths.remove(olq);
            d_paths.add(olq);
        }
        d_hotPaths.clear();

        // The steering tracker runs last so it sees the destinations set by the swaps above.
        updateSteeringTracker(kb);
    }

    /**
     * For each open point, the last traveling occupant in iteration order that is closer to it
     * than to its own point and within d_serviceCommitmentDist takes it, and the old point is
     * freed and marked ready. For example, 4 from the open point, 12 from its own and a limit of
     * 10 means it switches, while 11 from the open point does not.
     */
    private void checkNearbyOpenService(Set<OccAgent> travelingOccupants,
            Set<QServicePoint> openServices, boolean checkCloserEmpties)
    {
        if (checkCloserEmpties && travelingOccupants.size() > 0 && openServices.size() > 0)
        {
            for (QServicePoint sp : openServices)
            {
                OccAgent closestOcc = null;
                for (OccAgent occ : travelingOccupants)
                {
                    double distToOpen = occ.getLoc().p.distance(sp.getLocation().p);
                    double distToIncumbent = occ.getLoc().p
                            .distance(d_occServiceMap.get(occ).getLocation().p);
                    // If the open service is closer than the current destination, and is within a
                    // different threshold, then the occ will switch.
                    if (distToOpen < distToIncumbent && distToOpen < d_serviceCommitmentDist)
                    {
                        closestOcc = occ;
                    }
                }
                if (closestOcc != null)
                {
                    // Switch the occ and the open service so the open service is now the
                    // destination
                    QServicePoint occS = d_occServiceMap.get(closestOcc);
                    occS.setReady(true);
                    occS.setServicingOcc(null);
                    sp.setServicingOcc(closestOcc);
                    sp.setReady(false);
                    d_occServiceMap.put(closestOcc, sp);

                    Stack<TriPoint> dest = new Stack<>();
                    dest.add(sp.getLocation());
                    d_occDestinations.put(closestOcc, dest);
                    // Only one switch per update
                    break;
                }
            }
        }
    }

    /**
     * Two traveling occupants swap points when each is closer to the other's point. For example, A
     * is 8 from its own point and 3 from B's, and B is 7 from its own and 2 from A's, so they
     * swap. Swaps update the map during the loop, so later pairs see the new assignments.
     */
    private void checkServiceSwaps(Set<OccAgent> travelingOccupants)
    {
        if (travelingOccupants.size() > 1)
        {
            for (OccAgent occ1 : travelingOccupants)
            {
                OccAgent closest = occ1;
                double dist_occ1ToOcc1Dest = occ1.getLoc().p
                        .distance(d_occServiceMap.get(occ1).getLocation().p);
                for (OccAgent occ2 : travelingOccupants)
                {
                    if (occ1 == occ2)
                        continue;
                    double dist_occ1ToOcc2Dest = occ1.getLoc().p
                            .distance(d_occServiceMap.get(occ2).getLocation().p);
                    // If the agents are crossing paths, switch them
                    double dist_occ2ToOcc1Dest = occ2.getLoc().p
                            .distance(d_occServiceMap.get(occ1).getLocation().p);
                    double dist_occ2ToOcc2Dest = occ2.getLoc().p
                            .distance(d_occServiceMap.get(occ2).getLocation().p);

                    if (dist_occ1ToOcc2Dest < dist_occ1ToOcc1Dest
                            && dist_occ2ToOcc1Dest < dist_occ2ToOcc2Dest)
                    {
                        closest = occ2;
                        // Replacing the bar with occ2's distance means a later candidate must beat
                        // this one before it is taken instead.
                        dist_occ1ToOcc1Dest = dist_occ2ToOcc1Dest;
                    }
                }
                if (closest != occ1)
                {
                    // Switch the destinations of these two
                    QServicePoint occS = d_occServiceMap.get(occ1);
                    QServicePoint otherS = d_occServiceMap.get(closest);
                    // Both points stay occupied, so no ready flag needs to change.
                    otherS.setServicingOcc(occ1);
                    d_occServiceMap.put(occ1, otherS);
                    occS.setServicingOcc(closest);
                    d_occServiceMap.put(closest, occS);

                    Stack<TriPoint> dest = new Stack<>();
                    dest.add(otherS.getLocation());
                    d_occDestinations.put(occ1, dest);

                    Stack<TriPoint> otherDest = new Stack<>();
                    otherDest.add(occS.getLocation());
                    d_occDestinations.put(closest, otherDest);

                }
            }
        }
    }

    /**
     * d_needsNewSteering is rebuilt from scratch each tick. Checking also records new targets and
     * advances or idles occupants that have arrived.
     */
    private void updateSteeringTracker(KB kb)
    {
        d_needsNewSteering.clear();
        // For efficiency, we need to know which occupants have fulfilled their destinations so they
        // can be sent off. This is non-trivial, because many paths don't return to the entrypoint
        // node, and are not endpoints on the path.
        for (OccAgent occ : d_occDestinations.keySet())
        {
            if (checkNeedsSteeringUpdate(kb, occ))
                d_needsNewSteering.add(occ);
        }

        for (OccAgent occ : d_occPathsMap.keySet())
        {
            if (checkNeedsSteeringUpdate(kb, occ))
                d_needsNewSteering.add(occ);
        }
    }

    /**
     * Returns true when the target changed by reference, in which case the new target is recorded.
     * Otherwise it tests arrival using the path's end radius, doubled for group members who are
     * not the leader. For example, a 0.5 radius becomes 1.0, so a member 0.8 away arrives. On
     * arrival the occupant advances to its next point, or becomes idle at its last point.
     */
    private boolean checkNeedsSteeringUpdate(KB kb, OccAgent occ)
    {
        // If this occupant is in a group, we need to path using the leader's team goal.
        OccAgent leader = getLeaderOfOcc(occ);

        TriPoint destination = getOccupantTriPoint(occ, leader);
        TriPoint lastKnownSteeringDest = d_lastKnownSteeringDest.get(occ);

        if (destination == null)
        {
            return false;
        }
        else if (lastKnownSteeringDest != destination)
        {
            d_lastKnownSteeringDest.put(occ, destination);
            return true;
        }

        // Now we need to find out if the agent has acquired the point. We should start with just
        // checking for distance to the point from the queue, but there are instances with
        // non-convex geometry where this thought process fails. If that's the case, we'll use
        // real-agent behavior and pop agents on sight of the destination.
        double checkDist = getEndPointRadius(occ);
        double dist;
        TriPoint fpCheckLoc = getFollowPathCheckLoc(occ);
        boolean arrived = false;

        // Group members that are not the leader get a doubled arrival radius.
        if (leader != null && occ != leader)
            checkDist *= 2;

        // lastKnownSteeringDest is non-null here because it equals the non-null destination.
        dist = occ.getLoc().p.distance(lastKnownSteeringDest.p);

        if (fpCheckLoc != null)
        {
            // The agent could geometrically "see" the destination, but actually be distant
            // (non-convex path)
            arrived = (dist < .7 && occ.getLoc().p.distance(fpCheckLoc.p) < checkDist);
        }
        else
        {
            arrived = dist < checkDist;
        }

        // A straight mesh line to the target must also be unobstructed, tested with zero radius.
        arrived = arrived && !kb.getMesh().isPathObstructed(occ.getLoc(), lastKnownSteeringDest,
                0.0d, EdgeFilters.acceptAll()); // not sweeping here
        if (arrived)
        {
            if (tryIncrementOccTriPoint(kb, occ))
            {
                if (isOccupantIdling(occ))
                    d_idlingAgents.remove(occ);
                return true;
            }
            else if (isOccupantIdling(occ))
            {
                // Already idling at the final point, no new steering needed
                return false;
            }
            d_idlingAgents.add(occ);
            return true;
        }
        else if (isOccupantIdling(occ))
        {
            // An idling occupant that has drifted off its point stops idling and is steered again.
            d_idlingAgents.remove(occ);
            return true;
        }
        return false;
    }

    public TriPoint getLastKnownSteeringDest(OccAgent occ, OccAgent leader)
    {
        // Group members read their leader's entry, so the leader's target drives the whole group.
        if (leader != null)
            occ = leader;
        return d_lastKnownSteeringDest.get(occ);
    }

    public boolean isOccupantIdling(OccAgent occ)
    {
        return d_idlingAgents.contains(occ);
    }

    public boolean shouldOccupantUpdateSteering(OccAgent occ, OccAgent leader)
    {
        if (leader != null)
            occ = leader;
        return d_needsNewSteering.contains(occ);
    }

    /**
     * Followers are ignored because the leader enqueues for the group, and occupants already on a
     * path are skipped. A temporary choice waits for election in update; any other choice goes
     * straight to its path.
     */
    public void addUnprocessedOccupant(OccAgent occ, ProcessOption choice)
    {
        if (choice.leader != null && choice.leader != occ)
            return;

        // We don't need to enqueue the occ again if it is already enqueued
        if (d_occPathsMap.containsKey(occ))
            return;

        if (choice.temporary)
        {
            synchronized (d_unprocessedLeaderContenders)
            {
                d_unprocessedLeaderContenders.put(occ, choice);
            }
        }
        else
            choice.chosenQ.addUnprocessedOccupant(occ);
    }

    /**
     * Drops the occupant from its path and its steering record. The service entry and destination
     * stack are left in place.
     */
    public void markRemoveOccupant(OccAgent occ)
    {
        if (d_occPathsMap.containsKey(occ))
        {
            d_occPathsMap.get(occ).markRemoveOccupant(occ);
            d_occPathsMap.remove(occ);
        }
        if (d_lastKnownSteeringDest.containsKey(occ))
        {
            d_lastKnownSteeringDest.remove(occ);
        }
    }

    public boolean isOccupantServicing(OccAgent agent)
    {
        return d_occServiceMap.containsKey(agent);
    }

    public boolean canInterruptOccupant(OccAgent agent)
    {
        // Only an occupant still waiting on a line path, with no service point claimed, can be
        // interrupted.
        return !isOccupantServicing(agent) && d_occPathsMap.containsKey(agent);
    }

}
