/*
 * Splits the selected occupants into movement groups drawn from a weighted distribution of group
 * templates, as one undoable edit. run checks the templates, behaviors and existing group
 * memberships, then shows a shared options dialog. It then runs a size-constrained k-means or
 * k-medoids clustering through execLongReadTaskNoThrow with a progress object, either over all
 * occupants or once per room with seeds 1, 2, 3 and so on. Each clustering seeds clusters from
 * drawn templates, fills them greedily, then repeats transfer, swap and reservation passes, saving
 * a snapshot after each pass. Results are written under a write lock: members leave old groups,
 * profiles are assigned, new groups are added, and leftover occupants are selected or deleted.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * The static UI_HOOK instance registers itself as a selection observer, so the action is enabled
 * only while at least one occupant is deep-selected.
 */
public class CreateGroupsAction extends AMerlinOp implements IEventObserver {
   
   /**
    * Serves as both the dialog title and, with "..." appended, the label of the UI hook.
    */
   private static final String actionName = Intl.intl("New Movement Group(s) from Template");
   public static final UIHook UI_HOOK = new UIHook(new CreateGroupsAction(), actionName + "...");

   /**
    * Built on first use and reused by every later run, so dialog settings carry over between
    * invocations; it stays bound to the frame and data model given the first time.
    */
   private static CreateGroupsDlg s_createGroupsDlg;
   
   /**
    * Gathers the template distribution, the per-room restriction, the distance mode and the height
    * multiplier that run passes to SizeConstrainedKMeans.
    */
   public static class CreateGroupsDlg extends guiDialog {
      
      private static final long serialVersionUID = 1L;
      private guiCheckBox d_cbRestrictRoom;
      private guiRadioButton d_rbExact;
      private guiUnitDoubleField d_heightMultiplier;
      private DistributionEditor<OccGroupTypeObj> d_groupTemplateChooser;
      private guiRadioButton d_rbFast;

      public CreateGroupsDlg(Window owner, MerlinData md) {
         super(owner, actionName, 9);
         
         d_groupTemplateChooser = new DistributionEditor<OccGroupTypeObj>(md, Intl.intl("Movement Group Templates"), md.occGroupTypes, OccGroupTypeObj.class, null);
         // Offers NO_GROUP_TYPE as an extra choice, so some clusters can be drawn from it;
         // assignGroups later skips those clusters, leaving their members without a new group.
         d_groupTemplateChooser.setExtraObjs(x -> Collections.singleton(x.occGroupTypes.NO_GROUP_TYPE));
         d_groupTemplateChooser.updateAvailable();
         
         guiLabel lDistCalc = new guiLabel(Intl.intl("Distance Calculation:"));
         lDistCalc.setToolTipText(Intl.intl("Method for distance calculation used in group creation."));
         
         d_cbRestrictRoom = new guiCheckBox(Intl.intl("Restrict Members to Same Room"));
         d_cbRestrictRoom.setToolTipText(Intl.intl("Specify whether the group members have to be in the same room at the time of group creation."));
         // On by default, which makes run cluster each room separately.
         d_cbRestrictRoom.setSelected(true);
         
         d_rbExact = new guiRadioButton(Intl.intl("Travel Distance"));
         d_rbExact.setToolTipText(Intl.intl("Travel distance calculation uses length of occupant paths."));
         
         d_rbFast = new guiRadioButton(Intl.intl("Geometric Distance"));
         d_rbFast.setToolTipText(Intl.intl("Geometric distance calculation uses Euclidean distance."));
         
         // Grouping makes the two buttons mutually exclusive; travel distance is the default and
         // leads to K_MEDOIDS with ASTAR distances.
         guiUtil.group(d_rbExact, d_rbFast);
         d_rbExact.setSelected(true);
         
         guiLabel lHeightMult = new guiLabel(Intl.intl("Height Multiplier:"));
         lHeightMult.setToolTipText(Intl.intl("Multiplies distance in the vertical direction so that groups are not formed across floors."));
         
         // Unitless field restricted to values above 1.0; link2 ties it and its label to the
         // geometric distance button.
         d_heightMultiplier = new guiUnitDoubleField(Unit.ONE, UnitDoubleVR.above(1.0, Unit.ONE, true));
         LinkStatus.link2(d_rbFast, d_heightMultiplier, lHeightMult);
         
         GridBagHelper gb = new GridBagHelper(this.getDialogPane());
         gb.addRow(Intl.intl("Movement Group Templates:"));
         gb.addIdentRow(d_groupTemplateChooser, 2);
         gb.addRow(d_cbRestrictRoom, 2);
         gb.addRow(lDistCalc);
         gb.indent();
         gb.addRow(d_rbExact);
         
         gb.addRow(d_rbFast, new double[]{1, 0}, GridBagHelper.REMAINING);
         gb.addIdentRow(lHeightMult, d_heightMultiplier, new double[]{1, 0}, GridBagHelper.REMAINING);
         
         gb.unindent();
      }
      
      public boolean isRestrictRooms() {
         return d_cbRestrictRoom.isSelected();
      }
      
      public double getHeightMultiplier() {
         // Reads the multiplier as a plain number; the cast relies on the field holding a
         // UnitDouble.
         return ((UnitDouble)(d_heightMultiplier.getValue())).get(Unit.ONE);
      }
      
      public boolean isExactCalc() {
         return d_rbExact.isSelected();
      }

      @SuppressWarnings("unchecked")
      public IUrn<OccGroupTypeObj> getGroupTemplates() {
         // initialize draws one template from this urn for every cluster it creates.
         return (IUrn<OccGroupTypeObj>) d_groupTemplateChooser.getValue();
      }
   }

   /**
    * Holds the state of one clustering run: the clusters, the data points, a path-length cache and
    * the set of occupants left out. cluster() is meant to be called once per instance, because
    * initialization consumes initCenters and fills the cluster and data point lists.
    */
   public static class SizeConstrainedKMeans {

      /**
       * Both choices are fixed by the constructor: exact calculation pairs K_MEDOIDS with ASTAR,
       * and geometric calculation pairs K_MEANS with a Euclidean metric.
       */
      private enum Algorithm {K_MEANS, K_MEDOIDS};
      private enum DistanceMetric {EUCLIDEAN, EUCLIDEAN_PENALIZED_HEIGHT, ASTAR};
      private final Algorithm algorithm;
      private final DistanceMetric distanceMetric;

      /**
       * Upper bound on improvement passes in cluster().
       */
      private static final int ITERATION_LIMIT = 100;
      /**
       * For ASTAR runs with more than 1000 data points, distances are precomputed in parallel and
       * refreshed through infernoGetter.
       */
      private static final int PARALLEL_ALL_OCCS_LIST_SIZE = 1000;
      /**
       * From 300 clusters on, verification is delegated to infernoGetter instead of a plain loop.
       */
      private static final int PARALLEL_CLUSTER_COUNT = 300;
      private static final double ASTAR_MAX_DIST_LIMIT = Double.MAX_VALUE;
      private static final double ASTAR_MAX_DIST = Double.POSITIVE_INFINITY;
      /**
       * initialize stops drawing templates after 10 draws whose minimum size exceeded the
       * occupants still unassigned.
       */
      private static final double MAX_NUM_RETRIES = 10;
      /**
       * A progress line is printed for runs above 100 occupants even without the debug flag.
       */
      private static final int PRINT_SIZE_LIMIT = 100;
      
      /**
       * True when the system property "debug-grouping" is set; it gates all other console tracing.
       */
      private final boolean shouldPrint;
      
      private List<EgressAgent> agents;
      private List<EgressAgent> initCenters;
      private Random rnd;
      private List<Cluster> clusters;
      private List<DataPoint> dataPoints;
      private IUrn<OccGroupTypeObj> groupTemplates; 
      private MerlinData md;
      
      private InfernoUtil.InfernoGetter infernoGetter;
      
      /**
       * A synchronized set, because verifyClusters adds to it from the verify function, which
       * infernoGetter may run for large cluster counts.
       */
      private Set<EgressAgent> unclusteredOccupants = Collections.synchronizedSet(new LinkedHashSet<>());
      /**
       * Path lengths keyed by unordered location pairs; unreachable pairs are stored as
       * POSITIVE_INFINITY, so they are not searched again. All access in distance() holds this
       * map's monitor.
       */
      private Map<SearchPair, Double> distanceCache = new HashMap<>();
      private final double heightMultiplier;
      private TaskProgress progress;
      /**
       * In the code here it only prefixes progress messages with the room name; run already passes
       * in just that room's occupants.
       */
      public IEgressOccupiable room; //the room to which the group creation algorithm is limited
      
      
      public SizeConstrainedKMeans(List<EgressAgent> agents, boolean useExactCalc, double heightMultiplier, Random rnd, IUrn<OccGroupTypeObj> groupTemplates, InfernoUtil.InfernoGetter infernoGetter, TaskProgress progress) {
         this.heightMultiplier = heightMultiplier;
         this.agents = agents;
         this.groupTemplates = groupTemplates;
         this.infernoGetter = infernoGetter;
         this.progress = progress;
         // A copy, so initCenter can remove drawn center agents without changing the agents list.
         this.initCenters = new ArrayList<>(agents);
         this.rnd = rnd;
         this.shouldPrint = System.getProperty("debug-grouping") != null;
         
         if (useExactCalc) {
            algorithm = Algorithm.K_MEDOIDS;
            distanceMetric = DistanceMetric.ASTAR;
         }
         else {
            algorithm = Algorithm.K_MEANS;
            // A multiplier of 0 selects plain Euclidean distance; the dialog only allows values
            // above 1, so dialog runs use the penalized metric.
            distanceMetric = heightMultiplier != 0 ? DistanceMetric.EUCLIDEAN_PENALIZED_HEIGHT : DistanceMetric.EUCLIDEAN;
         }
         
      }
      
      /**
       * Sort key for initialization: distance to the nearest joinable, reachable cluster minus
       * distance to the farthest. A point 2 m from its nearest and 10 m from its farthest gets -8
       * and is placed before one at 5 m and 6 m, which gets -1. With no candidate, MAX_VALUE minus
       * -MAX_VALUE overflows to infinity, so that point sorts last.
       */
      private final Function<DataPoint, Double> distFn = dataPoint -> {
         double minDist = Double.MAX_VALUE;
         double maxDist = -Double.MAX_VALUE;
         for (Cluster c : SizeConstrainedKMeans.this.clusters) {
            if (!c.canJoin(dataPoint)) continue;
            double dist = distance(dataPoint, c.center);
            if (dist == Double.POSITIVE_INFINITY) continue;
            if (dist < minDist) minDist = dist;
            if (dist > maxDist) maxDist = dist;
         }
         
         //sort key: distance to the nearest minus distance to the farthest joinable cluster
         return minDist - maxDist;
      };
      
      /**
       * Sort key for passes: best alternative distance minus current distance. A point at 8 m from
       * its cluster with an alternative at 3 m gets -5 and is handled before a point at 3 m with
       * an alternative at 8 m, which gets +5. Without a reachable alternative the key is MAX_VALUE
       * minus current.
       */
      private final Function<DataPoint, Double> currDeltaFn = dataPoint -> {
         double bestAlternateDist = Double.MAX_VALUE;
         Cluster current = dataPoint.currentCluster.cluster;
         double currentDist = dataPoint.currentCluster.distance;
         
         for (Cluster c : SizeConstrainedKMeans.this.clusters) {
            if (c == current) continue;
            double dist = distance(dataPoint, c.center);
            if (dist == Double.POSITIVE_INFINITY) continue;
            if (dist < bestAlternateDist) {
               bestAlternateDist = dist;
            }
         }         
         return bestAlternateDist - currentDist;
      };
      
      /**
       * Asks infernoGetter for a path length between two points with the given clearance radius
       * and no distance cap; an empty answer becomes POSITIVE_INFINITY, which every caller treats
       * as unreachable.
       */
      private final BiFunction<SearchPair<Point3d>, Double, Double> getPathDistance = (searchPair, radius)-> {
         Optional<Double> dist = infernoGetter.getPathLength(searchPair.v1, searchPair.v2, radius, Double.MAX_VALUE, md);
         return dist.isPresent()?dist.get():Double.POSITIVE_INFINITY;
      };
      
      /**
       * The sign of the difference is cast to -1, 0 or 1. Each comparison recomputes the key,
       * which scans every cluster, and only ASTAR lookups are cached.
       */
      private final Comparator<DataPoint> initComparator = (dp1, dp2) -> (int) Math.signum(distFn.apply(dp1)-distFn.apply(dp2));
      
      private final Comparator<DataPoint> currDeltaComparator = (dp1, dp2) -> (int) Math.signum(currDeltaFn.apply(dp1)-currDeltaFn.apply(dp2));
      
      /**
       * The last snapshot, taken after initialization and after each pass; cluster() clears it on
       * normal completion, so only an interrupted run exposes it.
       */
      private ClusteringResult currentBestSolution;
      
      /**
       * Performs the clustering.
       */
      public ClusteringResult cluster() throws CancellationException {
         
         if (agents.size() > PRINT_SIZE_LIMIT) System.out.println("Clustering " + agents.size() + " occupants...");
         
         // When this fails, every agent is already in unclusteredOccupants and the result holds an
         // empty cluster list.
         boolean initialized = initialize();
         if (shouldPrint) System.out.println("Initialization output:");
         printState(0);
         if (initialized) {
            // The progress checks are the points where a cancelled run leaves cluster() with
            // CancellationException.
            progress.check();
            boolean change = true;

            int i = 0;
            // The loop continues while the previous pass changed something. Because of the
            // post-increment, i ends as the number of passes when a pass brings no change, but as
            // 101 when the limit of 100 stops the loop.
            while (change && i++ < ITERATION_LIMIT) {
               progress.setMessage(room!=null?String.format(Intl.intl("%s: Improving movement groups, iteration %d"), room.getName(), i):String.format(Intl.intl("Improving movement groups, iteration %d"), i));
               change = iteration();
               if (shouldPrint) System.out.println("Iteration " + i + " finished");
               // Cancellation is checked only after a pass that changed something.
               if (change) progress.check();
            }

            if (shouldPrint) System.out.println("Verifying clusters...");
            progress.setMessage(room!=null?String.format(Intl.intl("%s: Verifying created movement groups"), room.getName()):Intl.intl("Verifying created movement groups"));
            // Runs whatever way the loop ended, enforcing reachability and the size bounds before
            // the result is built.
            verifyClusters();      
            
            if (shouldPrint) System.out.println("Clustering output:");
            printState(i);
         }
         // The result refers to the live cluster list and unclustered set rather than to copies.
         ClusteringResult result = new ClusteringResult(clusters, unclusteredOccupants);
         currentBestSolution = null;
         return result;
      }
      
      /**
       * One pass: recompute centers and drop clusters left without one, refresh every distance,
       * sort points by currDeltaComparator, then give each point one chance to swap, transfer or
       * reserve. Returns whether any membership or reservation changed.
       */
      private boolean iteration() {
         //update cluster centers
         Set<Cluster> invalidClusters = null;
         for (Cluster c : clusters) {
            progress.check();
            c.updateCenter();
            // A null center only comes from the medoid update of an empty cluster; such clusters
            // are removed before distances are refreshed.
            if (c.center == null) {
               if (invalidClusters == null) invalidClusters = new LinkedHashSet<>();
               invalidClusters.add(c);
            }
         }
         // Data points keep views of removed clusters, but with a null center updateDistances
         // gives those views MAX_VALUE, so they sort to the end.
         if (invalidClusters != null) clusters.removeAll(invalidClusters);
        
         //update distances
         if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) updateDistancesParallel();
         else for (DataPoint d : dataPoints) d.updateDistances();

         dataPoints.sort(currDeltaComparator);
         
         boolean change = false;
         
         dpLoop:
         for (DataPoint dataPoint : dataPoints) {
            progress.check();
            
            // After updateDistances each point's views are in ascending distance order, so
            // candidate clusters are tried nearest first.
            for (ClusterView cv : dataPoint.clusterViews) {
               if (cv == dataPoint.currentCluster) continue;
               if (cv.distance == Double.POSITIVE_INFINITY) continue;
               //look for possible transfers and swaps of cluster membership
               double gain = dataPoint.gain(cv, false);
               double gainForSwap = dataPoint.gain(cv, true);

               //look for swaps
               for (DataPoint other : cv.cluster.willLeave) {
                  double otherGain = other.gain(other.getClusterView(dataPoint.currentCluster.cluster), true);
                  if (gainForSwap + otherGain > 0) { //check gain for swap
                     swap(dataPoint, other);
                     if (shouldPrint) System.out.println("SWAP: " + dataPoint + "<->" + other);
                     change = true;
                     continue dpLoop; 
                  }
               }

               //look for positive transfers
               if (gain > 0 && cv.cluster.canJoin(dataPoint) && dataPoint.currentCluster.cluster.canLeave(dataPoint)) {
                  dataPoint.currentCluster.cluster.removeDataPoint(dataPoint);
                  dataPoint.currentCluster = dataPoint.getClusterView(cv.cluster);
                  cv.cluster.addDataPoint(dataPoint);
                  change = true;
                  if (shouldPrint) System.out.println("TRANSFER: " + dataPoint + " TO: " + cv.cluster.center);
                  break; 
               }

               //see if we can make a reservation
               if (dataPoint.currentCluster.cluster != dataPoint.clusterViews.get(0).cluster && !dataPoint.currentCluster.cluster.willLeave.contains(dataPoint)) {
                  dataPoint.currentCluster.cluster.willLeave.add(dataPoint);
                  dataPoint.clusterViews.get(0).cluster.reservations.add(dataPoint);
                  dataPoint.reservation=dataPoint.clusterViews.get(0).cluster;
                  
                  change = true;
                  if (shouldPrint) System.out.println("RESERVATION: " + dataPoint + " AT: " + dataPoint.clusterViews.get(0).cluster.center);
               }
            }            
         }
         
         // snapshot, will be returned if clustering is cancelled
         saveCurrentBestSolution();

         return change;
      }
      
      /**
       * Copies clusters through clone and copies the unclustered set, so later passes cannot
       * change the snapshot; the DataPoint objects themselves stay shared.
       */
      private void saveCurrentBestSolution() {

         List<Cluster> clustersSnapshot = new ArrayList<>();
         for (Cluster c : clusters) clustersSnapshot.add(c.clone());
         Set<EgressAgent> unclusteredOccupantsSnapshot = new LinkedHashSet<>(unclusteredOccupants);
         currentBestSolution = new ClusteringResult(clustersSnapshot, unclusteredOccupantsSnapshot);
      }
      
      public ClusteringResult getCurrentBestSolution() {
         return currentBestSolution;
      }
      
      /**
       * Exchanges the two points' clusters using forced adds, because the swap leaves both sizes
       * unchanged while canJoin would refuse a full cluster. It then clears their willLeave marks,
       * their reservations in each other's cluster and any other reservation each still holds.
       */
      private void swap(DataPoint dp1, DataPoint dp2) {
         ClusterView cv1 = dp1.currentCluster;
         ClusterView cv2 = dp2.currentCluster;
         dp1.currentCluster = dp1.getClusterView(cv2.cluster); 
         dp2.currentCluster = dp2.getClusterView(cv1.cluster);
         cv1.cluster.removeDataPoint(dp1);
         cv2.cluster.removeDataPoint(dp2);
         cv1.cluster.addDataPoint(dp2, true);
         cv2.cluster.addDataPoint(dp1, true);
         
         cv1.cluster.willLeave.remove(dp1);
         cv2.cluster.willLeave.remove(dp2);
         
         cv1.cluster.reservations.remove(dp2);
         cv2.cluster.reservations.remove(dp1);
         
         Consumer<DataPoint> removeReservation = dataPoint -> { //TODO: use getter for reservation
            if (dataPoint.reservation !=null){
               dataPoint.reservation.reservations.remove(dataPoint);
               dataPoint.reservation = null;
            }
         }; 
         removeReservation.accept(dp1);
         removeReservation.accept(dp2);
      }

      /**
       * Draws templates until the drawn preferred sizes cover every agent, giving each cluster a
       * random agent as its initial center. It then builds the data points and places every point
       * greedily. For example, 10 agents with a preferred size of 4 give three clusters, since
       * remaining goes 6, 2, -2, leaving room for 12. initCenters never runs dry: it loses one
       * agent per cluster while remaining drops by at least one, so its size stays at least
       * remaining.
       */
      private boolean initialize() {
         progress.setMessage(room!=null?String.format(Intl.intl("%s: Initializing movement groups"), room.getName()):Intl.intl("Initializing movement groups"));
         int numAgents = agents.size();
         
         int remaining = numAgents;
         clusters = new ArrayList<>();
         Map<EgressAgent, Cluster> agentToClusterMap = new HashMap<>();
         int numRetries = 0;
         while (remaining > 0 && numRetries < MAX_NUM_RETRIES) {
            progress.check();
           
            // draw a random group type from the specified distribution
            OccGroupTypeObj groupTemplate = groupTemplates.getValue(rnd);

            OccGroupTypeObj.GroupCreationDataObj groupCreationData = groupTemplate.getGroupCreationData(rnd);
            
            ICurve prefNumberOfMembers = groupCreationData.prefNumberOfMembers;
            boolean allowSmallerGroups = groupCreationData.allowSmallerGroups;
            ICurve minNumberOfMembers = groupCreationData.minNumberOfMembers;
            
            // The preferred size is the rounded draw, at least 1. The minimum is the rounded
            // minimum draw capped at the preferred size when smaller groups are allowed, and the
            // preferred size otherwise. A draw of 3.6 with a minimum draw of 1.2 gives prefSize 4
            // and minSize 1; without smaller groups both are 4.
            int prefSize = Math.max((int)Math.round(prefNumberOfMembers.getValue(rnd).get(Unit.ONE)), 1);
            int minSize = Math.max(allowSmallerGroups?Math.min((int)Math.round(minNumberOfMembers.getValue(rnd).get(Unit.ONE)), prefSize):prefSize, 1);
            
            // Failures count in total rather than in a row. After 10 of them drawing stops, and
            // initialization places the remaining occupants into existing clusters by force.
            if (remaining < minSize) { //there are less occs left than the minimum group size
               numRetries++;
               continue;
            }
               
            Cluster c = new Cluster(groupTemplate, minSize, prefSize, groupCreationData.profilePrefCounts, groupCreationData.profileMinCounts, this, true);
            clusters.add(c);
            // Lets the data point built for the center agent be attached to its cluster center
            // below, which the ASTAR metric needs.
            agentToClusterMap.put(c.center.initCentroid, c);
            remaining -= prefSize;
         }
         
         if (clusters.isEmpty()) {
            unclusteredOccupants.addAll(agents);
            return false;
         }
         
         // Data points are built only now because each DataPoint takes a view of every cluster
         // that exists when it is constructed.
         dataPoints = new ArrayList<>();
         
         // data points
         for (EgressAgent agent : agents) {
            progress.check();
            DataPoint d = new DataPoint(agent, this);
            dataPoints.add(d);
            if (agentToClusterMap.containsKey(agent)) {
               agentToClusterMap.get(agent).center.dataPoint = d;
            }
         }
         
         //precompute cache for more than 1000 occs and A* fn
         if (dataPoints.size() > PARALLEL_ALL_OCCS_LIST_SIZE && distanceMetric.equals(DistanceMetric.ASTAR)) precomputeCache();
         
         // The list is sorted once per round, so the order reflects the state before any
         // placement. A cluster returned by getNearestCluster has room, and a forced add always
         // succeeds, so every point is placed in the first round and the loop ends after it. A
         // point with no joinable, reachable cluster goes to a random cluster even past prefSize,
         // and verifyClusters trims it later.
         ArrayList<DataPoint> remainingData = new ArrayList<>(dataPoints);     
         while(!remainingData.isEmpty()) {
            progress.check();
           
            remainingData.sort(initComparator);
            ArrayList<DataPoint> toRemove = new ArrayList<>();
            //assign closest reachable occs
            for (DataPoint dataPoint : remainingData) {
               progress.check();
               
               Cluster c = getNearestCluster(dataPoint);
               boolean forceAdd = false;
               if (c == null) {
                  c = clusters.get(rnd.nextInt(clusters.size()));
                  forceAdd = true;
               }
               if (c.addDataPoint(dataPoint, forceAdd)) {
                  dataPoint.currentCluster = dataPoint.getClusterView(c);
                  toRemove.add(dataPoint);
               }
            }
            remainingData.removeAll(toRemove);
         }
         
         //saving the warm start
         saveCurrentBestSolution();
         return true;
      }
      
      /**
       * Computes path lengths for every pair of a data point and a cluster center agent on a pool
       * with one thread per processor. It keys them by location pairs, the same form distance()
       * builds, so later lookups hit the cache. A failed future is printed and left out, and
       * distance() then computes it on demand. shutdownNow in finally stops the pool even when a
       * check cancels.
       */
      private void precomputeCache() {
         Set<SearchPair<EgressAgent>> searchPairs = new HashSet<>();
         for (DataPoint d : dataPoints) {
            for (Cluster c : clusters) {
               searchPairs.add(new SearchPair<>(d.agent, c.center.dataPoint.agent));
            }
         }
         ExecutorService executor = null;
         try {
            executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            Map<SearchPair<Point3d>, Future<Double>> futures = new HashMap<>();
            for (SearchPair<EgressAgent> sp : searchPairs) {
               progress.check();
               
               SearchPair<Point3d> pathPair = new SearchPair<>(sp.v1.getLocation(), sp.v2.getLocation());
               Future<Double> future = executor.submit( () -> {
                  // Half of the wider shoulder width, the same radius distance() uses, so cached
                  // and on-demand lengths match.
                  double rad = 0.5 * Math.max(sp.v1.getGeomShoulderWidth(false).getValue(SI.METER), sp.v2.getGeomShoulderWidth(false).getValue(SI.METER));
                  double pathDist = getPathDistance.apply(pathPair, rad);
                  return pathDist;
               });
               // Agent pairs that stand at the same two locations collapse into one entry here.
               futures.put(pathPair, future);
            }
            
            for (Map.Entry<SearchPair<Point3d>, Future<Double>> e : futures.entrySet()) {
               progress.check();
               
               try {
                  distanceCache.put(e.getKey(), e.getValue().get()); 
               }
               catch (InterruptedException | ExecutionException ex) {
                  ex.printStackTrace();
               } 
            }
         }
         finally {
            if (executor != null) executor.shutdownNow();
         }
      }
      
      private void updateDistancesParallel() {
         infernoGetter.updateClusteringDistancesParallel(dataPoints);
      }
      
      /**
       * For each cluster: pick a reference member, drop members with no path to it, discard the
       * cluster if it falls below minSize, and trim the farthest members above prefSize. All
       * dropped agents go to unclusteredOccupants.
       */
      private void verifyClusters() {
         
         Function<Cluster, Boolean> verifyCluster = (c -> {
            // K_MEANS centers carry no data point, so the first member serves as the reference.
            // Reachability is always tested with ASTAR, so geometric runs also lose members that
            // have no path to it.
            if (c.center.dataPoint == null) {
               c.center.dataPoint = c.members.iterator().next();
            }
            
            ClusterCenter medoid = c.center;
            assert medoid.dataPoint != null;
            
            //remove members that are unreachable from the medoid
            List<DataPoint> unreachableMembers = null;
            for (DataPoint d : c.members) {
               if (d == medoid.dataPoint) continue;
               double dist = distance(d, c.center, DistanceMetric.ASTAR);
               if (dist == Double.POSITIVE_INFINITY) {
                  if (unreachableMembers == null) unreachableMembers = new ArrayList<>();
                  unreachableMembers.add(d);
                  unclusteredOccupants.add(d.agent);
               }
            }
            //clear unreachable members
            if (unreachableMembers != null) c.members.removeAll(unreachableMembers);
            
            // Discarded clusters keep their members in their own set, but only the agents recorded
            // here reach the result, as unclustered.
            if (c.members.size() < c.minSize) {
               //mark all members as unclustered if below min size
               for (DataPoint d : c.members) unclusteredOccupants.add(d.agent);
               return false;
            }
            
            //cut off members that are above preferred group size
            if (c.members.size() > c.prefSize) {
               List<DataPoint> membersList = new ArrayList<>(c.members);
               membersList.sort((dp1, dp2) -> (int) Math.signum(dp2.currentCluster.distance - dp1.currentCluster.distance));
               for (int i=0; i<membersList.size() - c.prefSize; i++) {
                  DataPoint extra = membersList.get(i);
                  unclusteredOccupants.add(extra.agent);
                  c.members.remove(extra);
               }
            }
            return true;
         });
         
         Set<Cluster> toRemove = new HashSet<>();
         if (clusters.size() < PARALLEL_CLUSTER_COUNT) {
            for (Cluster c : clusters) {
               if (verifyCluster.apply(c)) continue;
               toRemove.add(c);
            }
         }
         else {
            infernoGetter.verifyClusters(clusters, verifyCluster, toRemove);
         }
         
         clusters.removeAll(toRemove);
      }

      
      /**
       * Returns the joinable cluster with the smallest reachable distance, or null when every
       * cluster is full or unreachable.
       */
      private Cluster getNearestCluster(DataPoint dataPoint) {
         double minDist = Double.MAX_VALUE;
         Cluster closest = null;
         for (Cluster c : clusters) {
            if (!c.canJoin(dataPoint)) continue;
            double dist = distance(dataPoint, c.center);
            if (dist == Double.POSITIVE_INFINITY) continue;
            if(dist < minDist) {
               minDist = dist;
               closest = c;
            }
         }
         return closest;
      }
      
      /**
       * The penalized metric moves the center's z so that the vertical gap is multiplied. A point
       * at z 0 and a center at z 3 with multiplier 4 give deltaZ 3, so the center moves to z 12,
       * making the vertical gap 4 times 3. ASTAR needs a center with a data point and looks up or
       * fills the cache under the map's monitor.
       */
      private double distance(DataPoint point, ClusterCenter center, DistanceMetric distanceMetric) {
         switch (distanceMetric) {
            case EUCLIDEAN_PENALIZED_HEIGHT:
               Point3d penalizedCenter = new Point3d(center.position);
               double deltaZ = center.position.z - point.agent.getLocation().z;
               penalizedCenter.z += (heightMultiplier - 1.0) * deltaZ;
               return point.agent.getLocation().distance(penalizedCenter);
            
            case ASTAR:
               SearchPair<Point3d> pair = new SearchPair<>(point.agent.getLocation(), center.dataPoint.agent.getLocation());
               synchronized (distanceCache) {
                  if (!distanceCache.containsKey(pair)) {
                     double rad = 0.5 * Math.max(point.agent.getGeomShoulderWidth(false).getValue(SI.METER), center.dataPoint.agent.getGeomShoulderWidth(false).getValue(SI.METER));
                     double pathDist = getPathDistance.apply(pair, rad);
                     distanceCache.put(pair, pathDist);
                  }
                  return distanceCache.get(pair);
               }
               
            case EUCLIDEAN: default:
               return point.agent.getLocation().distance(center.position);
         }
      }
      
      private double distance(DataPoint dataPoint, ClusterCenter center) {
         return distance(dataPoint, center, distanceMetric);
      }
      
      private void printState(int iteration) {
         if (!shouldPrint) return;
         StringBuilder sb = new StringBuilder();
         sb.append(iteration).append(": ");
         for (Cluster c : clusters) {
            sb.append("[");
            boolean first = true;
            for (DataPoint d : c.members) {
               if (first) first = false;
               else sb.append(", ");
               sb.append(d.toString());
            }
            sb.append("] ");
         }
         sb.append("\n Unclustered occupants:\n");
         for (EgressAgent a : unclusteredOccupants) sb.append(a.getName() + ", ");
         System.out.println(sb.toString());
      }
      
      /**
       * Moves curve bounds to half-integer edges: a minimum of 2.0 becomes 1.5, a minimum of 2.3
       * becomes 2.5 and a maximum of 5.7 becomes 5.5. Constant curves and null pass through
       * unchanged.
       */
      @SuppressWarnings("unused")
      private static ICurve discretizeCurve(ICurve curve) {
         if (curve == null) return null;
         if (curve instanceof ConstantCurve) return curve;
         
         Unit unit = curve.getAvg().getUnit();
         double min = curve.getMin().get(unit);
         double max = curve.getMax().get(unit);
         
         min = min == Math.floor(min)? min - 0.5 : Math.floor(min) + 0.5;
         max = Math.floor(max) + 0.5;
         
         UnitDouble minUD = new UnitDouble(min, unit);
         UnitDouble maxUD = new UnitDouble(max, unit);

         if (curve instanceof UniformCurve) {
            return new UniformCurve(minUD, maxUD);
         }
         if (curve instanceof StdNormCurve) {
            return new StdNormCurve(minUD, maxUD, curve.getAvg(), ((StdNormCurve) curve).getStdDev());
         }
         if (curve instanceof LogNormCurve) {
            return new LogNormCurve(minUD, maxUD, curve.getAvg(), ((LogNormCurve) curve).getStdDev());
         }
         
         assert false; 
         return null;
      }
      
      /**
       * Keeps the members, the points that want to leave, the points that reserved this cluster,
       * the size bounds and the template with its profile counts. SizeConstrainedKMeans reads and
       * changes these sets directly.
       */
      public static class Cluster {

         private int minSize;
         private int prefSize;
         private SizeConstrainedKMeans kmeans;
         private Set<DataPoint> members;
         private Set<DataPoint> willLeave;
         private Set<DataPoint> reservations;
         /**
          * Replaced on every updateCenter; null marks a cluster that iteration() then removes.
          */
         ClusterCenter center;
         public final OccGroupTypeObj groupTemplate;
         /**
          * Read by assignProfiles once the cluster becomes a movement group.
          */
         public final Map<OccProfile, Integer> profilePrefCounts;
         private Map<OccProfile, Integer> profileMinCounts;
         
         public Cluster(OccGroupTypeObj groupTemplate, int minSize, int prefSize, Map<OccProfile, Integer> profilePrefCounts, 
               Map<OccProfile, Integer> profileMinCounts, SizeConstrainedKMeans kMeans, boolean initCenter) {
            this.groupTemplate = groupTemplate;
            this.minSize = minSize;
            this.prefSize = prefSize;
            this.profilePrefCounts = profilePrefCounts;
            this.profileMinCounts = profileMinCounts;
            kmeans = kMeans;
            this.members = new LinkedHashSet<>();
            this.willLeave = new LinkedHashSet<>();
            this.reservations = new LinkedHashSet<>();
            // Clones pass false so they do not consume another agent from initCenters.
            if(initCenter) {
               initCenter();
            }
         }

         public int getSize() {
            return members.size();
         }

         public void updateCenter() {
            switch(kmeans.algorithm) {
               case K_MEANS: center = updateCenterMean(); break;
               case K_MEDOIDS: center = updateCenterMedoid(); break;
            }            
         }

         /** Updates the cluster center using the mean, which is appropriate for Euclidean distance.*/
         private ClusterCenter updateCenterMean() {
            Point3d center = new Point3d();
            for (DataPoint d : members) center.add(d.agent.getLocation());
            center.scale(1/((double) members.size()));
            return new ClusterCenter(center);
         }
         
         /** Updates the cluster center using the medoid, which is appropriate for non-Euclidean distance.
          * This computes the total distance between every datapoint and each candidate medoid.*/
         private ClusterCenter updateCenterMedoid() {
            double minDist = Double.MAX_VALUE;
            ClusterCenter newCenter = null;
            List<DataPoint> reservationsList = new ArrayList<>(reservations);
            Collections.sort(reservationsList, (dp1, dp2) -> (int) Math.signum(dp2.getClusterView(this).distance - dp1.getClusterView(this).distance));
            
            for (DataPoint d : members) {
               ClusterCenter c = new ClusterCenter(d);
               //this takes into account both members of the cluster, and the data points that reserved this cluster
               double totalDist = getInClusterDistance(c, reservationsList);
               if (totalDist < minDist) {
                  minDist = totalDist;
                  newCenter = c;
               }
            }
            // newCenter stays null when there are no members, or when no total is below MAX_VALUE,
            // for example when an unreachable member makes every total infinite; the first member
            // is then used.
            if (newCenter == null) {
               if (members.isEmpty()) return null;
               return new ClusterCenter(members.iterator().next());
            }
            return newCenter;
            
         }
         
         /**
          * Sums distances from the other members to the candidate, then adds each reserving
          * point's distance scaled by its distance to this cluster over the farthest reserving
          * point's. Reservations at 10 m and 5 m get weights 1 and 0.5. Reservation distances come
          * from the last distance update.
          */
         private double getInClusterDistance(ClusterCenter medoid, List<DataPoint> reservationsList){
            double totalDist = 0;
            for (DataPoint d : members) {
               if (d == medoid.dataPoint) continue;
               totalDist += kmeans.distance(d, medoid);
            }
            if (!reservationsList.isEmpty()) {
               double baseDist = reservationsList.get(0).getClusterView(this).distance;
               for(DataPoint d: reservationsList) {
                  double weight = d.getClusterView(this).distance / baseDist;
                  totalDist += (weight * kmeans.distance(d, medoid));
               }
            }
            return totalDist;
         }
         
         /**
          * Depends only on the current size, so a point can join while the cluster is below
          * prefSize.
          */
         public boolean canJoin(DataPoint datapoint) {
            return members.size() < prefSize;
         }
         
         /** Returns true if the supplied Data Point can leave the current cluster.
          * They cannot leave if the cluster would be reduced to a size smaller than its minSize.*/
         public boolean canLeave(DataPoint datapoint) {
            return members.size() > minSize;
         }

         public boolean canSwap(DataPoint currentMeber, DataPoint newMember) {
            return true;
         }

         public boolean addDataPoint(DataPoint dataPoint) {
            return addDataPoint(dataPoint, false);
         }
         
         /**
          * Forced adds may exceed prefSize. Joining also drops any reservation of the point here,
          * though the point's own reservation field is left to the caller.
          */
         public boolean addDataPoint(DataPoint dataPoint, boolean forceAdd) {
            if (!forceAdd && !canJoin(dataPoint)) return false;
            members.add(dataPoint);
            reservations.remove(dataPoint);
            return true;
         }
         
         /**
          * Leaving also clears any willLeave mark, so a moved point is not offered for swaps from
          * its old cluster.
          */
         public void removeDataPoint(DataPoint dataPoint) {
            members.remove(dataPoint);
            willLeave.remove(dataPoint);
         }

         /**
          * Removing the drawn agent keeps two clusters from starting at the same agent.
          */
         private void initCenter() {
            EgressAgent centroid = kmeans.initCenters.remove(kmeans.rnd.nextInt(kmeans.initCenters.size()));
            center = new ClusterCenter(centroid);
         }

         /** Returns the agents of the cluster members.*/
         @SuppressWarnings("unchecked")
         public Set<EgressAgent> getMembers() {
            // Agents are kept in an identity-based set, in member order.
            Set<EgressAgent> ret = new LinkedIdentityHashSet();
            for (DataPoint d : members){
               if (d.agent!=null)
               ret.add(d.agent);
            }
            return ret;
         }

         public int getMinSize() {
            return minSize;
         }

         public int getPrefSize() {
            return prefSize;
         }

         /**
          * Returns a clone of the current instance.
          */
         public Cluster clone() {
            Cluster clone = new Cluster(groupTemplate, minSize, prefSize, profilePrefCounts, profileMinCounts, kmeans, false);
            clone.members = new LinkedHashSet<>(members);
            return clone;
         }
      }

      /**
       * Three forms: a medoid built from a data point, a free mean position, and an initial center
       * built from an agent whose data point initialize attaches later. Only forms with a data
       * point work with ASTAR.
       */
      static class ClusterCenter {
         public Point3d position;
         public DataPoint dataPoint;
         private EgressAgent initCentroid;

         public ClusterCenter(DataPoint d) {
            position = d.agent.getLocation();
            dataPoint = d;
         }

         public ClusterCenter(Point3d position) {
            this.position = position;
         }
         
         public ClusterCenter(EgressAgent centroid) {
            this.initCentroid = centroid;
            position = centroid.getLocation();
         }
         
         public String toString() {
            return (dataPoint != null ? dataPoint.toString() : position.toString());
         }
      }

      /**
       * Pairs an agent with one view per cluster that existed at construction. The list is
       * re-sorted by distance, while the map finds the view of a given cluster.
       */
      public static class DataPoint {
         public Cluster reservation;
         final EgressAgent agent;
         private final SizeConstrainedKMeans kmeans;
         private final List<ClusterView> clusterViews;
         private final Map<Cluster, ClusterView> clusterMap;
         /**
          * The view of the cluster that holds this point; set by initialize, then by transfers and
          * swaps.
          */
         private ClusterView currentCluster;

         public DataPoint(EgressAgent agent, SizeConstrainedKMeans kmeans) {
            assert(agent != null);
            this.agent = agent;
            this.kmeans = kmeans;
            this.clusterViews = new ArrayList<>();
            Map<Cluster, ClusterView> clusterMap = new HashMap<>();
            for (Cluster c : kmeans.clusters) {
               ClusterView cv = new ClusterView(c);
               clusterViews.add(cv);
               clusterMap.put(c, cv);
            }
            this.clusterMap = Collections.unmodifiableMap(clusterMap);
        }
         
         public ClusterView getClusterView(Cluster cluster) {
            return clusterMap.get(cluster);
         }
         
         /**
          * Positive when the candidate is closer than the current cluster.
          */
         public double gain(ClusterView cv, boolean forSwap) {
            double curDist = currentCluster.distance;
            double alternateDist = cv.distance;
            if (forSwap && cv.cluster.members.size() == 1) alternateDist = 0;
            return curDist - alternateDist;
         }

         /**
          * Refreshes every view, using MAX_VALUE for clusters without a center, then sorts nearest
          * first so index 0 is the nearest cluster.
          */
         public void updateDistances() {
            for (ClusterView cv : clusterViews) {
               kmeans.progress.check();
               cv.distance = cv.cluster.center!=null?kmeans.distance(this, cv.cluster.center):Double.MAX_VALUE;
            }
            clusterViews.sort((c1, c2)-> Double.compare(c1.distance, c2.distance));
         }

         public String toString() {
            return agent.getName();
         }
      }
      
      private static class ClusterView {
         /**
          * Stays as computed at the last updateDistances until the next one.
          */
         public double distance;  //the distance between the data point and the cluster's center 
         private final Cluster cluster;

         public ClusterView(Cluster c) {
            this.cluster = c;
         }
      }
      
      /** A pair of two references, used for caching distances for the A* algorithm.*/
      @SuppressWarnings("rawtypes")
      public static class SearchPair<T>{
         
         private final T v1;
         private final T v2;
         
         public SearchPair(T v1, T v2){
            this.v1 = v1;
            this.v2 = v2;
         }
         
         @Override
         public int hashCode(){
            return v1.hashCode()+v2.hashCode(); 
         }
         
         @Override
         public boolean equals(Object other){ 
            if (!(other instanceof SearchPair)) return false;
            SearchPair otherPair = (SearchPair)other;
            return (v1.equals(otherPair.v1) && v2.equals(otherPair.v2))
                  || (v1.equals(otherPair.v2) && v2.equals(otherPair.v1));
         }
      }
     
      /**
       * Holds the references it is given, whether live lists from cluster() or copies from a
       * snapshot.
       */
      public static class ClusteringResult {
         
         public final List<Cluster> clusters;
         public final Set<EgressAgent> unClusteredOccs;
         
         public ClusteringResult(List<Cluster> clusters, Set<EgressAgent> unClusteredOccs) {
            this.clusters = clusters;
            this.unClusteredOccs = unClusteredOccs;
         }
      }
   }
   
   /**
    * Collects the results finished so far plus the last clustering instance, so a cancelled run
    * can still offer that instance's snapshot.
    */
   private static class KMeansResult {
      public final Collection<SizeConstrainedKMeans.ClusteringResult> results;
      public final boolean cancelled;
      public final SizeConstrainedKMeans kmeans;

      public KMeansResult(Collection<SizeConstrainedKMeans.ClusteringResult> results, SizeConstrainedKMeans kmeans, boolean cancelled ) {
         this.results = results;
         this.kmeans = kmeans;
         this.cancelled = cancelled;
      }
   }

   /**
    * Registers for occupant selection events and sets the initial enabled state.
    */
   public CreateGroupsAction() {
      SelectionObserver.add(this, EgressAgent.class);
      update(null);
   }

   @Override
   public void run(MerlinApp app, MerlinData md) {
      Set<EgressAgent> unClusteredAgents = new LinkedHashSet<>();
      boolean forceSelection = false;
      boolean deleteExtra = false;

      if (md.occGroupTypes.flatten(OccGroupTypeObj.class).isEmpty()) {
         JOptionPane.showMessageDialog(app.getActiveFrame(),
               "<html>" + Intl.intl("No movement group templates are defined.<br> Please define at least one movement group template first.") + "</html>",
               Intl.intl("No Movement Group Templates Defined"), JOptionPane.ERROR_MESSAGE);
         return;
      }
      
      Set<EgressAgent> agents = md.selection.getDeepSelected(EgressAgent.class);

      if (!verifySingleBehavior(agents, app)) return;
      
      CreateGroupsDlg createGroupsDlg = newCreateGroupsDlg(app.getActiveFrame(), md);

      // A result other than 1 ends the action.
      if (createGroupsDlg.doModal() != 1) return;

      // Asks once, at the first chosen template that specifies profiles; only an explicit No
      // aborts.
      for (OccGroupTypeObj groupTemplate : createGroupsDlg.getGroupTemplates().getWeights().keySet()) {
         if (groupTemplate.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
            int response = JOptionPane.showConfirmDialog(app.getActiveFrame(), 
                  "<html>" + Intl.intl("This action will change profiles of selected occupants.<br> Do you want to continue?") + "</html>", 
                  Intl.intl("Profile Change"), JOptionPane.YES_NO_OPTION); 
            if (response == JOptionPane.NO_OPTION) return;
            break;
         }
      }
      
      if (!verifyDeletingEmptyGroups(agents, app)) return;
      
      TaskProgress progress = new TaskProgress();
      KMeansResult result = execLongReadTaskNoThrow(createGroupsDlg, md, Intl.intl("Creating Movement Groups"), progress, () -> {
         Collection<SizeConstrainedKMeans.ClusteringResult> results = null;
         SizeConstrainedKMeans kmeans = null;
         try {
            // The A* knowledge base is built once, with every distinct occupant radius, and shared
            // by all clusterings of this run.
            InfernoUtil.InfernoGetter infernoGetter = new InfernoUtil.InfernoGetter();
            infernoGetter.initKBForAStar(md, collectAllGeomRadii(agents));
            
            if (!createGroupsDlg.isRestrictRooms()) {
               //all together
               Random rnd = new Random(1);

               kmeans  = new SizeConstrainedKMeans(new ArrayList<>(agents), createGroupsDlg.isExactCalc(), createGroupsDlg.getHeightMultiplier(), rnd, createGroupsDlg.getGroupTemplates(), infernoGetter, progress);
               SizeConstrainedKMeans.ClusteringResult clusteringResult = kmeans.cluster();
               results = Collections.singletonList(clusteringResult);
            }
            else{ //within separate rooms
               // Rooms come in first-seen order, and each gets seed 1, 2, 3 and so on by that
               // position.
               Map<IEgressOccupiable, List<EgressAgent>> roomMap = calcRoomMap(agents);
               results = new ArrayList<>();
               long rndIx = 1;
               for (IEgressOccupiable room : roomMap.keySet()){
                  long roomSeed = rndIx;
                  rndIx = rndIx + 1;
                  Random rnd = new Random(roomSeed);
                  kmeans  = new SizeConstrainedKMeans(new ArrayList<>(roomMap.get(room)), createGroupsDlg.isExactCalc(), createGroupsDlg.getHeightMultiplier(), rnd, createGroupsDlg.getGroupTemplates(), infernoGetter, progress);
                  kmeans.room = room;
                  SizeConstrainedKMeans.ClusteringResult clusteringResult = kmeans.cluster();
                  results.add(clusteringResult);
               }
            }
            return new KMeansResult(results, kmeans, false);
         }
         catch (CancellationException ex) {
            return new KMeansResult(results, kmeans, true);
         }
      });
      
      if (result.cancelled) {
         // Nothing finished and no snapshot was taken, so there is nothing to offer.
         if ((result.results == null || result.results.isEmpty()) && (result.kmeans == null || result.kmeans.getCurrentBestSolution() == null)) {
            return;
         }
         
         int n = JOptionPane.showConfirmDialog(app.getActiveFrame(), Intl.intl("Would you like to keep the partially created movement groups?"),
                                               Intl.intl("Keep Partially Created Movement Groups?"), JOptionPane.YES_NO_OPTION);
         
         if (n == JOptionPane.NO_OPTION) return;
         // A finished run cleared its snapshot, so only the interrupted run adds its last state to
         // the finished results.
         if (result.kmeans != null) {
            Collection<SizeConstrainedKMeans.ClusteringResult> results = result.results;
            SizeConstrainedKMeans.ClusteringResult unfinishedResult = result.kmeans.getCurrentBestSolution();
            if (unfinishedResult != null) {
               if (results == null) results = new ArrayList<>();
               results.add(unfinishedResult);
            }
            result = new KMeansResult(results, result.kmeans, false);
         }
         if (result.results == null) return;
      }

      //reporting anomalies
      for (SizeConstrainedKMeans.ClusteringResult r : result.results) unClusteredAgents.addAll(r.unClusteredOccs);
      
      if (!unClusteredAgents.isEmpty()) {
         Object[] options = {
            unClusteredAgents.size() > 1?Intl.intl("Select Occupants"):Intl.intl("Select Occupant"), 
            unClusteredAgents.size() > 1?Intl.intl("Delete Occupants"):Intl.intl("Delete Occupant"), 
            Intl.intl("Continue"),
            Intl.intl("Cancel")
         };
         int n = 0;
         String msg = unClusteredAgents.size() > 1 ? 
                         String.format(Intl.intl("There are %d occupants left without a movement group. How would you like to proceed?"), unClusteredAgents.size()) : 
                         Intl.intl("There is 1 occupant left without a movement group. How would you like to proceed?");         
         n = JOptionPane.showOptionDialog(app.getActiveFrame(), msg, 
               Intl.intl("Remaining Occupants"), JOptionPane.YES_NO_CANCEL_OPTION, 
               JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

         // Option indexes map to Select, Delete, Continue and Cancel; closing the dialog returns
         // -1, which falls to default and continues.
         switch (n) {
            case 0: forceSelection = true; break;     
            case 1: deleteExtra = true; break;
            case 3: return;
            default: break;   
         }
      }

      // The write lock is held for the whole assignment, and the try-with-resources releases it.
      try (MerlinData.WriteLock lock = md.lockWrite()) {
         assignGroups(result.results, md, forceSelection, deleteExtra, unClusteredAgents);
      }
   }

   /**
    * Returns a list of the distinct occupant radii of all occupants.
    */
   private List<Double> collectAllGeomRadii(Set<EgressAgent> agents) {
      // Half of each shoulder width in meters, deduplicated in first-seen order.
      Set<Double> allRadiiSet = new LinkedHashSet<>();
      for (EgressAgent a : agents) {
         allRadiiSet.add(0.5 * a.getGeomShoulderWidth(false).getValue(SI.METER));
      }
      return new ArrayList<>(allRadiiSet);
   }

   /**
    * If any of the agents already belongs to a movement group, displays a warning and asks the user
    * whether to continue.
    * @param agents
    * @param app
    * @return true, if the group assignment can proceed
    */
   public static boolean verifyDeletingEmptyGroups(Set<EgressAgent> agents, MerlinApp app) {
      // One prompt, at the first agent that already belongs to a group; anything but Yes cancels.
      for (EgressAgent agt : agents) {
         if (agt.getMovementGroup()==null) continue;
         int response = JOptionPane.showConfirmDialog(app.getActiveFrame(), 
               "<html>" + Intl.intl("Selected occupants are already assigned to a movement group.<br> Assigning a new movement group will remove occupants from their<br> current group and delete the old group if it is empty.<br> Do you want to continue?") + "</html>", 
               Intl.intl("Movement Group Already Assigned"), JOptionPane.YES_NO_OPTION); 
         if (response != JOptionPane.YES_OPTION) return false;
         break;
      }
      return true;
   }

   /**
    * @param agents
    * @param app
    * @return true if all selected occs are assigned to the same behavior
    */
   public static boolean verifySingleBehavior(Collection<EgressAgent> agents, MerlinApp app) {
      // Behaviors are compared by reference against the first agent's; an empty collection passes.
      Behavior behavior = null;
      for (EgressAgent a : agents) {
         if (behavior == null) behavior = a.getBehavior();
         else if (a.getBehavior() != behavior) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                  "<html>" + Intl.intl("All selected occupants have to share the same behavior.<br> Please change the behavior of selected occupants first.") + "</html>",
                  Intl.intl("Inconsistent Behaviors"), JOptionPane.ERROR_MESSAGE);
            return false;
         }
      }
      return true;
   }

   /**
    * Buckets agents by their current room, keeping rooms and agents in iteration order.
    */
   private Map<IEgressOccupiable, List<EgressAgent>> calcRoomMap(Set<EgressAgent> agents) {
      Map<IEgressOccupiable, List<EgressAgent>> roomMap = new LinkedHashMap<>();
      for (EgressAgent a : agents) {
         roomMap.compute(a.getLocInfo().room, (k, v) -> {
            List<EgressAgent> list = (v == null ? new ArrayList<>() : v);
            list.add(a);
            return list;
         });
      }
      return roomMap;
   }

   @SuppressWarnings("unchecked")
   private void assignGroups(Collection<SizeConstrainedKMeans.ClusteringResult> clusteringResults, MerlinData md,
         boolean forceSelection, boolean deleteExtra, Set<EgressAgent> unclusteredAgents) {
      
      // Identity sets, so groups and agents are tracked by reference.
      Set<OccGroupObj> oldGroups = new LinkedIdentityHashSet();
      Set<EgressAgent> movedMembers = new LinkedIdentityHashSet();
      Set<OccGroupObj> newGroups = new LinkedHashSet<>();

      // Everything up to Undo.end forms one undoable step that also restores the selection.
      Undo.begin("Create Group");
      Undo.insertUndoEntry_restoreSelection(md);

      for (SizeConstrainedKMeans.ClusteringResult result : clusteringResults) {

         for (SizeConstrainedKMeans.Cluster c : result.clusters) {
            //do not create a movement group for clusters of the "no group" template
            if (c.groupTemplate == md.occGroupTypes.NO_GROUP_TYPE) continue;

            List<EgressAgent> members = new ArrayList<>(c.getMembers());
            // Sorting by name gives the new group a stable member order.
            Collections.sort(members, (a1, a2) -> a1.getName().compareTo(a2.getName()));

            assignProfiles(c, md);

            // Agents that already have a group are recorded for the leader reset and the
            // empty-group cleanup, then detached.
            for (EgressAgent agt : members) {
               if (agt.getMovementGroup() == null) continue;
               oldGroups.add(agt.getMovementGroup());
               movedMembers.add(agt);
               removeAgentFromCurrentMovementGroup(agt, md);
            }

            // The name comes from the template, and the color from the template's color property.
            OccGroupObj newGroup = OccGroupObj.newGroup(c.groupTemplate.createNewGroupName(), members, c.groupTemplate.getProperty(OccGroupObj.PROP_COLOR), null);
            newGroup.loadTemplate(c.groupTemplate, members);
            newGroups.add(newGroup);
         }
      }
      // New groups are appended after all existing ones.
      int ix = md.occGroups.getChildren().size();
      AddObject.add(md, md.occGroups, ix, newGroups);
      
      if (forceSelection) {
         md.selection.clear();
         md.selection.selectAll(unclusteredAgents);
      }
      
      if (deleteExtra) {
         Delete.deleteAll(md, unclusteredAgents);
      }
      
      // Leaders are cleared before the empty-group check, once all moves are done.
      resetOldGroupLeaders(oldGroups, movedMembers, md);

      deleteOldGroupsIfEmpty(oldGroups, md);
      
      Undo.end(md);
   }

   /**
    * Removes the specified groups from the data model in case they are empty.
    * @param oldGroups
    * @param md
    */
   @SuppressWarnings("unchecked")
   public static void deleteOldGroupsIfEmpty(Set<OccGroupObj> oldGroups, MerlinData md){
      // Only groups left with no children are deleted, all in one call.
      if (!oldGroups.isEmpty()) {
         Set<OccGroupObj> deleteGroups = new LinkedIdentityHashSet();
         for (OccGroupObj group : oldGroups) {
            if (group.getChildren().isEmpty()) deleteGroups.add(group);
         }
         Delete.deleteAll(md, deleteGroups);
      }
   }

   /**
    * Removes the specified agents from the "Group Leader" and "Leader Required" group properties in their old groups.
    * @param oldGroups
    * @param agents
    * @param md
    */
   public static void resetOldGroupLeaders(Collection<OccGroupObj> oldGroups, Collection<EgressAgent> agents, MerlinData md) {
      // Clears the leader and the leader-required flag only when the current leader moved away,
      // recording undo entries before the change.
      for (OccGroupObj group : oldGroups) {
         EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
         if (leader != null && agents.contains(leader)) {
            Undo.insertUndoEntry_propRestore(md, Arrays.asList(group), OccGroupObj.PROP_GROUP_LEADER);
            Undo.insertUndoEntry_propRestore(md, Arrays.asList(group), OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
            group.setProperty(OccGroupObj.PROP_GROUP_LEADER, null);
            group.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, false);
         }
      }
   }

   /**
    * Removes the specified agent from the movement group it belongs to. The removal is undoable.
    * @param agt
    * @param md
    */
   public static void removeAgentFromCurrentMovementGroup(EgressAgent agt, MerlinData md) {
      // Every proxy of the agent whose parent is a movement group is removed, each with an undo
      // entry recorded first.
      for (Proxy<? extends ICompElement> proxy : md.proxies.getProxies(agt)) {
         Object parent = md.hierarchy.getParent(proxy);
         if (parent instanceof OccGroupObj) {
            Undo.insertUndoEntry_insert(md, proxy);
            ((OccGroupObj)parent).remove(proxy);
         }
      }
   }

   /**
    * Assigns profiles to the group members.
    * @param c the cluster containing group members
    * @param md
    */
   private static void assignProfiles(SizeConstrainedKMeans.Cluster c, MerlinData md) {
      // Gives the minimum count of each profile first, then each profile's preferred minus minimum
      // count, stopping when members run out. With minimum counts A 1 and B 1, preferred counts A
      // 3 and B 1, and 4 members, the members get A, B, A and A. Every preferred profile needs a
      // minimum entry, and the minimum counts must fit the member count, since that loop calls
      // next() unchecked.
      if (c.groupTemplate.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
         assert c.profilePrefCounts != null;
         Set<EgressAgent> members = c.getMembers();
         Iterator<EgressAgent> membersIt = members.iterator();
         Undo.insertUndoEntry_propRestore(md, members, OccProfile.PROP_PROF_PARENT);
         //assign min number of each profile
         for (OccProfile prof : c.profileMinCounts.keySet()) {
            int count = c.profileMinCounts.get(prof);
            for (int i=0; i<count; i++)  {
               membersIt.next().setProfileParent(prof);
            }
         }
         
         for (OccProfile prof : c.profilePrefCounts.keySet()) {
            int count = c.profilePrefCounts.get(prof) - c.profileMinCounts.get(prof);
            for (int i=0; i<count; i++) {
               if (!membersIt.hasNext()) return; //all members have a profile
               membersIt.next().setProfileParent(prof);
            }
         }
      }
   }

   /**
    * Enables the action while at least one occupant is deep-selected.
    */
   @Override
   public void update(Events events) {
      MerlinApp app = MerlinApp.getApp();
      MerlinData data = app.getData();
      MerlinSelectionModel sel = data.selection;
      setEnabled(!sel.isDeepEmpty(EgressAgent.class));
   }
   
   /**
    * Returns the cached dialog after the first call, even when a different frame or data model is
    * passed.
    */
   private CreateGroupsDlg newCreateGroupsDlg(JFrame activeFrame, MerlinData md) {
      if (s_createGroupsDlg == null)
         s_createGroupsDlg = new CreateGroupsDlg(activeFrame, md);
      return s_createGroupsDlg;
   }
}
