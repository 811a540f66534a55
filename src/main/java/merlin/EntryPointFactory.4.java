package merlin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import javax.vecmath.Point3d;
import merlin.data.AssistedEvacTeam;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.value.IFunction1d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class EntryPointFactory {
   private static final Map<IMerlinObj, List<SimError>> notEnoughAssistingCached = new IdentityHashMap<IMerlinObj, List<SimError>>();
   private static final Map<IMerlinObj, List<SimError>> vehicleNotFitInElevatorCache = new IdentityHashMap<IMerlinObj, List<SimError>>();
   private static final Map<IMerlinObj, List<SimError>> occSourceExitDoorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();
   private static final Map<IMerlinObj, List<SimError>> doubleDeckElevatorWarnings = new IdentityHashMap<IMerlinObj, List<SimError>>();

   private static class CachedWarningsUpdator implements IEventObserver {
      private void updateFitElevator() {
         EntryPointFactory.vehicleNotFitInElevatorCache.clear();

         MerlinData md = MerlinApp.getApp().getData();
         Collection<Elevator> elevators = md.elevators.flatten(Elevator.class);
         if (elevators.isEmpty()) {
            // The cache is cleared before returning, so an empty elevator list leaves no stale
            // warnings.
            return; // warnings have been cleared; no elevators to check
         }

         List<EgressAgent> vehicles = md.agents.flatten(EgressAgent.class).stream().filter(a -> a.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE) != null).collect(Collectors.toList());

         HashMap<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> errorCache = new HashMap<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>>(); // pair is <shape, behavior>
         Map<List<Pair<Integer, Integer>>, List<SimError>> msgCache = new IdentityHashMap<List<Pair<Integer, Integer>>, List<SimError>>();

         Function<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> getError = p -> {
            Collection<GotoElevators> goToElevators = p.v2.flatten(GotoElevators.class);
            Collection<IBehaviorAction> allActions = p.v2.flatten(IBehaviorAction.class);

            if (goToElevators.isEmpty()) { // no need to check
               return Collections.emptyList();
            }

            Point3d[] points = p.v1.getBodyPoints();
            double area = Util3D.simplePolygonArea(Arrays.asList(points));
            // One occupant is treated as a disc of radius 0.24, an area of about 0.181. A vehicle
            // body of 0.9 gives round(0.9 / 0.181) = 5 occupant equivalents against the nominal
            // load.
            double occArea = Math.PI * Math.pow(0.24, 2);
            int correspondingOccCount = (int) Math.round(area / occArea);

            Map<Elevator, Boolean> checked = new HashMap<Elevator, Boolean>();
            // Action IDs are 1-based and count every action in flatten order, not only elevator
            // actions, so they match the numbering shown to the user.
            int actionID = 1;
            int currentHelperCount = 0;
            List<Pair<Integer, Integer>> errorActionIDs = new ArrayList<Pair<Integer, Integer>>(); // action id and minimum nominal load required

            for (IBehaviorAction action : allActions) {
               if (action instanceof WaitForAssistance) {
                  // Helpers add up across repeated WaitForAssistance actions until a
                  // DetachAssistants resets them to zero.
                  currentHelperCount += p.v1.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                  // Fit results cached per elevator depend on the current helper count. They are
                  // cleared whenever that count changes, so a stale result is never reused.
                  checked.clear(); // new set of helpers is confirmed
               } else if (action instanceof DetachAssistants) {
                  currentHelperCount = 0;
                  checked.clear(); // no helpers are confirmed
               } else if (action instanceof GotoElevators) {
                  final GotoElevators gte = (GotoElevators) action;
                  boolean isError = true;
                  Set<Elevator> els = gte.getElevators();
                  if (els.isEmpty()) {
                     // An action with no listed elevators may use any elevator in the model, so
                     // all of them are checked.
                     els = new HashSet<Elevator>(elevators); // use all elevators
                  }
                  if (els.isEmpty()) {
                     isError = false; // no elevators so no idea if fit
                  }
                  for (Elevator el : els) {
                     final int chc = currentHelperCount;
                     // Whether a vehicle fits is computed once per elevator for each helper count.
                     // The load is compared in occupant units, so a 5-equivalent vehicle with 2
                     // helpers needs a nominal load of at least 7.
                     boolean fit = checked.computeIfAbsent(el, elev -> {
                        double load = elev.getNominalLoad().get(Unit.ONE);
                        return correspondingOccCount + chc <= load;
                     });
                     // The action is an error only if none of the listed elevators can fit the
                     // vehicle.
                     isError &= !fit;
                     if (fit) {
                        break; // no error if any elevator can fit
                     }
                  }
                  if (isError) {
                     errorActionIDs.add(new Pair<Integer, Integer>(actionID, correspondingOccCount + currentHelperCount));
                  }
               } // no other action can break it

               actionID++;
            }

            return errorActionIDs;
         };

         Function<List<Pair<Integer, Integer>>, List<SimError>> getAgentErrorMsg = errorActionIDs -> {
            List<SimError> errors = new ArrayList<SimError>(errorActionIDs.size());
            for (Pair<Integer, Integer> action : errorActionIDs) {
               Integer actionID = action.v1;
               Integer minLoad = action.v2;

               String cause = String.format(Intl.intl("Occupant cannot fit into any elevator in behavior action %1$d, minimum nominal load required is %2$d."), actionID, minLoad);
               String fix = String.format(Intl.intl("Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."), actionID, minLoad);
               errors.add(new SimError(SimError.Level.MODERATE, cause, fix));
            }
            return errors;
         };

         TriFunction<List<Pair<Integer, Integer>>, OccProfile, Behavior, List<SimError>> getOccSourceErrorMsg = (errorActions, prof, behavior) -> {
            return _lambda$updateFitElevator$4(errorActions, prof, behavior);
         };

         for (EgressAgent a : vehicles) {
            VehicleShape vs = a.getProfileProp(OccProfile.PROP_VEHICLE_SHAPE);
            Behavior b = a.getBehavior();
            // Results are cached per (shape, behavior) pair, so agents that share both reuse one
            // check.
            List<Pair<Integer, Integer>> errorActions = errorCache.computeIfAbsent(new Pair<VehicleShape, Behavior>(vs, b), getError);
            if (errorActions.isEmpty()) {
               continue; // no error
            }
            // The message cache is keyed by list identity. Agents whose pair maps to the same
            // cached list then share one message list.
            List<SimError> errorMsg = msgCache.computeIfAbsent(errorActions, getAgentErrorMsg);
            vehicleNotFitInElevatorCache.put(a, errorMsg);
         }

         // The caches are cleared before the occupant sources are processed because their messages
         // name the profile and behavior and differ from agent messages. The entries cleared here
         // would otherwise be reused.
         errorCache.clear();
         msgCache.clear();

         for (OccSourceObj source : md.occSources.flatten(OccSourceObj.class)) {
            List<SimError> errors = new ArrayList<SimError>();
            for (OccProfile prof : source.<IUrn<OccProfile>>getProperty(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet()) {
               VehicleShape vs = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
               if (vs == null) {
                  continue;
               }
               for (Behavior b : source.<IUrn<Behavior>>getProperty(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet()) {
                  List<Pair<Integer, Integer>> errorActions = errorCache.computeIfAbsent(new Pair<VehicleShape, Behavior>(vs, b), getError);
                  if (errorActions.isEmpty()) {
                     continue; // no error
                  }
                  List<SimError> errorMsg = msgCache.get(errorActions);
                  if (errorMsg == null) { // no cached error
                     errorMsg = getOccSourceErrorMsg.apply(errorActions, prof, b);
                     msgCache.put(errorActions, errorMsg);
                  }
                  errors.addAll(errorMsg);
               }
            }
            if (!errors.isEmpty()) {
               vehicleNotFitInElevatorCache.put(source, errors);
            }
         }
      }

      // Warns when an occupant source is attached to an exit door and the first action of one of its
      // behaviors sends occupants to that door, so they would exit immediately.
      private void updateOccSourceExitDoorWarnings() {
         MerlinData md = MerlinApp.getApp().getData();
         occSourceExitDoorWarnings.clear();
         for (OccSourceObj occSource : md.occSources.flatten(OccSourceObj.class)) {
            if (!occSource.isEnabled()) {
               continue;
            }
            IEgressComp comp = occSource.getComponent();
            if (comp == null) {
               continue;
            }
            if (comp instanceof EgressDoor && ((EgressDoor)comp).isExit()) {
               List<SimError> errors = new ArrayList<SimError>();
               for (Behavior b : occSource.<IUrn<Behavior>>getProperty(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet()) {
                  Collection<IBehaviorAction> goals = b.flatten(IBehaviorAction.class);
                  // Only the first action in flatten order matters here, since that is what a
                  // newly generated occupant does first.
                  IBehaviorAction firstGoal = goals.isEmpty() ? null : goals.iterator().next();
                  if (firstGoal == null || !(firstGoal instanceof GotoExits)) {
                     continue;
                  }
                  GotoExits gotoExits = (GotoExits)firstGoal;
                  // GotoExits reaches this door if it may use any exit or lists this door
                  // explicitly.
                  if (gotoExits.isGotoAny() || gotoExits.<Set<IEgressComp>>getProperty(GotoExits.PROP_EXITS).contains(comp)) {
                     String cause = String.format(Intl.intl("Occupants generated with behavior:\"%s\" will immediately exit through the door to which this occupant source is attached."), b.getName());
                     String fix = String.format(Intl.intl("Change the first action in behavior:\"%s\" ."), b.getName());
                     errors.add(new SimError(SimError.Level.MODERATE, cause, fix, occSource, b, comp));
                  }
               }
               if (!errors.isEmpty()) {
                  occSourceExitDoorWarnings.put(occSource, errors);
               }
            }
         } 
      }

      /**
       * Checks if all double deck elevators are not missing important data.
       * Double-deck elevator must contain at least 4 rooms. The number of rooms beneath the discharge room must be even.
       * Number of rooms above the upper discharge room must be even. The distances between the levels of each room
       * pair must equal the distance between the two discharge levels, and the elevator must be connected at its
       * upper discharge level.
       */
      private static void updateDoubleDeckElevatorWarnings() {
         MerlinData md = MerlinApp.getApp().getData();
         doubleDeckElevatorWarnings.clear();
         for (Elevator elevator : md.elevators.getDeepMembers(Elevator.class)) {
            Object enabledObj = elevator.getProperty(MerlinData.ENABLED);
            // A missing or non-Boolean enabled property counts as enabled. Only an explicit false
            // skips the elevator.
            boolean enabled = (enabledObj instanceof Boolean && (Boolean)enabledObj) || !(enabledObj instanceof Boolean);
            if (!enabled || !elevator.isDoubleDeck()) {
               continue;
            }
            List<SimError> errors = new ArrayList<SimError>();
            ElevatorRoom dischargeRoom = elevator.getDischargeRoom();
            List<ElevatorRoom> rooms = new ArrayList<ElevatorRoom>(elevator.getDeepMembers(ElevatorRoom.class));
            int index = 0;
            for (ElevatorRoom room : rooms) {
               if (dischargeRoom == room) {
                  break;
               }
               ++index;
            }
            // If the discharge room is not among the rooms, index ends at rooms.size(). The assert
            // catches that only when assertions are on.
            assert index < rooms.size();
            int beforeDischarge = index;
            // Rooms come in pairs and the discharge pair takes index and index + 1, so the count
            // above the upper discharge room is size - index - 2. With 6 rooms and the discharge
            // room at index 2, that gives 2 above and 2 below.
            int afterDischarge = rooms.size() - index - 2;
            boolean incorrectNumberOfLevels = false;
            if (rooms.size() < 4) {
               errors.add(new SimError(SimError.Level.CRITICAL,
                                       Intl.intl("Double-deck elevator has to contain at least 4 levels."),
                                       Intl.intl("Connect the double-deck elevator to additional levels."),
                                       elevator));
               incorrectNumberOfLevels = true;
            }
            if (beforeDischarge % 2 != 0) {
               errors.add(new SimError(SimError.Level.CRITICAL,
                                       Intl.intl("Double-deck elevator has to contain an even number of levels under the discharge level."),
                                       Intl.intl("Make sure the double-deck elevator contains even number of levels under the discharge level."),
                                       elevator));
               incorrectNumberOfLevels = true;
            }
            if (afterDischarge < 0) {
               errors.add(new SimError(SimError.Level.CRITICAL,
                                       Intl.intl("Double-deck elevator has to contain at least one level above the discharge level."),
                                       Intl.intl("Make sure the double-deck elevator contains at least one level above the discharge level."),
                                       elevator));
               incorrectNumberOfLevels = true;
            } else if (afterDischarge % 2 != 0) {
               errors.add(new SimError(SimError.Level.CRITICAL,
                                       Intl.intl("Double-deck elevator has to contain an even number of levels above the upper discharge level."),
                                       Intl.intl("Make sure the double-deck elevator contains even number of levels above the upper discharge level."),
                                       elevator));
               incorrectNumberOfLevels = true;
            }
            // Height and connection checks index rooms around the discharge room. They run only
            // when the level counts are valid, or index + 1 or i + 1 could fall outside the list.
            if (!incorrectNumberOfLevels) {
               double dischargeBottomHeight = dischargeRoom.getBounds().getMinZ();
               // The room right after the discharge room is the upper discharge deck. The gap
               // between the two sets the spacing every other room pair must match.
               double dischargeTopHeight = rooms.get(index + 1).getBounds().getMinZ();
               double dischargeTopToBottom = dischargeTopHeight - dischargeBottomHeight;
               // The step of 2 walks the pairs (0,1), (2,3), and so on. The room counts were
               // checked first, so i + 1 stays in range and pairs never straddle the discharge
               // pair.
               for (int i = 0; i < rooms.size(); i += 2) {
                   ElevatorRoom er1 = rooms.get(i);
                   ElevatorRoom er2 = rooms.get(i + 1);
                   double er1Height = er1.getBounds().getMinZ();
                   double er2Height = er2.getBounds().getMinZ();
                   double distanceTopToBottom = er2Height - er1Height;
                   // Heights are compared with a tolerance of 1e-6 rather than exact equality.
                   // Only the first bad pair is reported, so each elevator gets this message once.
                   if (!theUtil.eq(distanceTopToBottom, dischargeTopToBottom, 0.000001)) {
                      errors.add(new SimError(SimError.Level.CRITICAL,
                                             Intl.intl("Distances between odd and even elevator levels within pairs of levels in a double-deck elevator have to be equal to the distance between discharge floors."),
                                             Intl.intl("Change height of floors to match the requirement."),
                                             elevator));
                      break;
                   } 
               }
               if (elevator.getConnectedFloor(rooms.get(index + 1)) == null) {
                  errors.add(new SimError(SimError.Level.CRITICAL,
                                           Intl.intl("Elevator is not connected at its upper discharge floor."),
                                           Intl.intl("Make sure the elevator's doors are enabled at the upper discharge floor or change the elevator's discharge floor."),
                                           elevator));
               }
            }
            if (!errors.isEmpty()) {
               doubleDeckElevatorWarnings.put(elevator, errors);
            }
         } 
      }

      // Warns when vehicle occupants waiting for assistance might not get enough assisting occupants
      // from the teams counted per round of assist actions.
      private static void updateNotEnoughAssistingAgentsTeams() {
         MerlinData md = MerlinApp.getApp().getData();
         // Keys are round indices. Round n holds, per team, how many occupants run their n-th
         // AssistOccupants action.
         final Map<Integer, Map<AssistedEvacTeam, int[]>> rounds = new HashMap<Integer, Map<AssistedEvacTeam, int[]>>(); //is never null
         Function<Integer, Map<AssistedEvacTeam, int[]>> newBehaviorRound = i -> { return new IdentityHashMap<AssistedEvacTeam, int[]>(); };
         Function<AssistedEvacTeam, int[]> newTeamCount = t -> { return new int[] { 0 }; };
         Map<Behavior, int[]> usedBehaviors = new LinkedIdentityHashMap<Behavior, int[]>(); //number of occs using each behavior
         Function<Behavior, int[]> newCount = b -> { return new int[] { 0 }; };
         for (EgressAgent a : md.agents.flatten(EgressAgent.class)) {
            // Each placed agent counts once toward its behavior.
            usedBehaviors.computeIfAbsent(a.getBehavior(), newCount)[0]++;
         }
         // The occupant count for a source is the maximum its flow rate can produce within the
         // maximum run time, which is an upper bound.
         ToDoubleFunction<OccSourceObj> getTotNumOccs = os -> {
            IFunction1d flowRate = os.get(OccSourceObj.PROP_FLOW_RATE);
            return flowRate.getMaxNumOccs(os.getSeed(), md.simParams.runTimeMax);
         };
         for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
            double totNumOccs = getTotNumOccs.applyAsDouble(os);
            if (totNumOccs == 0) {
               continue;
            }
            final IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
            for (Map.Entry<Behavior, Double> entry : behaviors.getWeights().entrySet()) {
               // Weights split the source total across behaviors. A weight of 0.25 on 10 occupants
               // gives 3 after rounding.
               int numBehaviorOccs = (int)Math.round(entry.getValue() * totNumOccs);
               usedBehaviors.computeIfAbsent(entry.getKey(), newCount)[0] += numBehaviorOccs;
            }
         }
         for (Map.Entry<Behavior, int[]> entry : usedBehaviors.entrySet()) {
            final Behavior behavior = entry.getKey();
            final int numOccsUsing = entry.getValue()[0];
            int roundix = 0;
            for (AssistOccupants ao : behavior.flatten(AssistOccupants.class)) {
               AssistedEvacTeam team = ao.get(AssistOccupants.TEAM);
               Map<AssistedEvacTeam, int[]> round = rounds.computeIfAbsent(roundix, newBehaviorRound);
               // Every occupant using a behavior adds to the team of each assist action in that
               // behavior, one round per action in order.
               round.computeIfAbsent(team, newTeamCount)[0] += numOccsUsing;
               roundix++;
            }
         }
         final int[] noCount = new int[] { 0 };
         Function<Pair<VehicleShape, Behavior>, List<int[]>> getOccHelpersNeeded = pair -> {
            VehicleShape shape = pair.v1;
            Behavior behavior = pair.v2;
            // This shared empty list is returned when there are no errors. A real list is made
            // only on the first error, so the empty list is never added to.
            List<int[]> errors = Collections.emptyList();
            int goalIx = 0;
            for (IBehaviorAction action : behavior.flatten(IBehaviorAction.class)) {
               if (!(action instanceof WaitForAssistance)) {
                  ++goalIx;
                  continue;
               }
               WaitForAssistance wfa = (WaitForAssistance)action;
               int maxHelpersRemaining = 0;
               // With no assist actions anywhere, every attached position stays unfilled.
               if (!rounds.isEmpty()) {
                  final Set<AssistedEvacTeam> requestedTeams = wfa.get(WaitForAssistance.TEAMS);
                  assist_loop:
                  for (Map<AssistedEvacTeam, int[]> teamAssists : rounds.values()) { // these are rounds of assist actions
                     int helpersRemaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
                     // An empty team request accepts help from any team assisting in that round.
                     final Set<AssistedEvacTeam> teams = requestedTeams.isEmpty() ? teamAssists.keySet() : requestedTeams;
                     boolean enoughHelpers = false;
                     for (AssistedEvacTeam team : teams) {
                        final int nassists = teamAssists.getOrDefault(team, noCount)[0];
                        // Helpers from the teams are subtracted from the number of attached
                        // positions. Reaching zero or less means the round can fill the vehicle.
                        helpersRemaining -= nassists;
                        if (helpersRemaining <= 0) {
                           enoughHelpers = true;
                           break; // this round has enough assisting occupants
                        }
                     }
                     if (enoughHelpers) {
                        maxHelpersRemaining = 0; // one sufficient round is enough, no error
                        break assist_loop;
                     }
                     // When no round suffices, the reported shortfall is the largest one seen
                     // across rounds.
                     maxHelpersRemaining = Math.max(maxHelpersRemaining, helpersRemaining);
                  }
               } else {
                  maxHelpersRemaining = shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
               }

               if (maxHelpersRemaining > 0) {
                  if (errors.isEmpty()) {
                     errors = new ArrayList<int[]>(1);
                  }
                  // Each entry is the 0-based action index and the number of helpers still
                  // missing. The index becomes 1-based in the message.
                  errors.add(new int[] { goalIx, maxHelpersRemaining });
               }
               ++goalIx;
            }
            return errors;
         };
         notEnoughAssistingCached.clear();
         Map<Pair<VehicleShape, Behavior>, List<int[]>> occHelpersNeeded = new HashMap<Pair<VehicleShape, Behavior>, List<int[]>>();
         for (EgressAgent agent : md.agents.flatten(EgressAgent.class)) {
            VehicleShape shape = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
            // Agents without a vehicle shape need no assistance and get no warning.
            if (shape == VehicleShape.NONE) { // not a vehicle so needs no assistance
               continue;
            }
            Behavior behavior = agent.getBehavior();
            List<int[]> nNeeded = occHelpersNeeded.computeIfAbsent(new Pair<VehicleShape, Behavior>(shape, behavior), getOccHelpersNeeded);
            if (nNeeded.isEmpty()) { // no errors, continue with next occupant
               continue;
            }
            List<SimError> errors = new ArrayList<SimError>(nNeeded.size());
            for (int[] error : nNeeded) {
               String cause = String.format(Intl.intl("Occupant might not be assisted by enough occupants in Behavior:\"%s\" action %d."), behavior.getName(), error[0] + 1);
               String fix = String.format(Intl.intl("Have at least %d more occupants assist the teams in this behavior action."), error[1]);
               errors.add(new SimError(SimError.Level.MODERATE, cause, fix, agent));
            }
            notEnoughAssistingCached.put(agent, errors);
         }
         for (OccSourceObj os : md.occSources.flatten(OccSourceObj.class)) {
            double totNumOccs = getTotNumOccs.applyAsDouble(os);
            if (totNumOccs == 0) {
               continue;
            }
            final Map<Behavior, Double> behaviors = os.<IUrn<Behavior>>get(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights();
            final Map<OccProfile, Double> profiles = os.<IUrn<OccProfile>>get(OccSourceObj.PROP_PROFILE_DIST).getWeights();
            ArrayList<SimError> errors = new ArrayList<SimError>();
            for (Map.Entry<OccProfile, Double> pentry : profiles.entrySet()) {
               VehicleShape shape = pentry.getKey().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
               if (shape == VehicleShape.NONE) { // not a vehicle so needs no assistance
                  continue;
               }
               final OccProfile profile = pentry.getKey();
               for (Map.Entry<Behavior, Double> bentry : behaviors.entrySet()) {
                  // The occupant count for each profile and behavior combination is the product of
                  // both weights. Combinations that round to zero occupants produce no warning.
                  int noccs = (int)Math.round(totNumOccs * pentry.getValue() * bentry.getValue());
                  if (noccs == 0) {
                     continue;
                  }
                  final Behavior behavior = bentry.getKey();
                  List<int[]> nNeeded = occHelpersNeeded.computeIfAbsent(new Pair<VehicleShape, Behavior>(shape, behavior), getOccHelpersNeeded);
                  if (nNeeded.isEmpty()) { // no errors, continue with next occupant
                     continue;
                  }
                  for (int[] error : nNeeded) {
                     String cause = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", might not be assisted by enough occupants in behavior action %3$d."), profile.getName(), behavior.getName(), error[0] + 1);
                     String fix = String.format(Intl.intl("Have at least %d more occupants assist the teams in this behavior action."), error[1]);
                     errors.add(new SimError(SimError.Level.MODERATE, cause, fix, os, behavior, profile));
                  }
               }
            }
            if (!errors.isEmpty()) {
               // The list is trimmed because it is kept in a static cache until the next update.
               errors.trimToSize();
               notEnoughAssistingCached.put(os, errors);
            }
         }
      }

   }

}
