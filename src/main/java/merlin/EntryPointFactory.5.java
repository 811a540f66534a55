package merlin;

import inferno.sim.KnownFuncs;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.camera.CameraTour;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.PredefOccArea;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.ResumePrior;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class EntryPointFactory {
	private static class ConstantGetter<T,ReturnT> implements EntryPoint.Getter<T,ReturnT> {
		private final ReturnT d_value;
		
		/**
		 * Get a simple getter with a fixed return value.
		 * 
		 * @param value the value returned for every object
		 */
		public ConstantGetter(ReturnT value) { d_value = value; }
		@Override
		public ReturnT get(MerlinData md, T obj) {
			return d_value;
		}
	};
	
	/**
	 * These caches are static and identity-keyed; they are cleared and fully rebuilt by the
	 * updater below whenever related data types change.
	 */
	private static final Map<IMerlinObj,List<SimError>> occGroupWarnings = new IdentityHashMap<>();
	private static final Map<IMerlinObj,List<SimError>> refugeRoomSizeWarnings = new IdentityHashMap<>();
	private static final Set<Behavior> behaviorGoesToOccTargets = new IdentityHashSet();
	
	private static class CachedWarningsUpdator implements IEventObserver {
		@Override
		public void update(Events events) {
			// Only events that don't exclusively relate to selection changes
			Predicate<Class<?>> isModified = (type) -> {
				IEventRecord<?> rec = events.getEvents(type);
				return rec.isModified() && !(rec.areChangesOnly() && rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED));
			};
			if ( isModified.test(OccProfile.class) ||
					isModified.test(EgressAgent.class) ||
					isModified.test(OccSourceObj.class) ||
					isModified.test(Behavior.class) ||
					isModified.test(VehicleShape.class)) {
				updateNotEnoughAssistingAgentsTeams();
				
				// Assist warnings are only dropped here and rebuilt lazily, unlike the other
				// caches, which are recomputed at once.
				assistWarnings.clear();
			}
			if (isModified.test(OccProfile.class) ||
					isModified.test(EgressAgent.class) ||
					isModified.test(OccSourceObj.class) ||
					isModified.test(Behavior.class)||
					isModified.test(VehicleShape.class)||
					isModified.test(Elevator.class)) {
				updateFitElevator();
			}
			if (isModified.test(OccSourceObj.class) ||
					isModified.test(Behavior.class)||
					isModified.test(EgressDoor.class)) {
				updateOccSourceExitDoorWarnings();
			}
			if (isModified.test(Elevator.class)) {
				updateDoubleDeckElevatorWarnings();
			}
			if (isModified.test(OccGroupObj.class)) {
				updateOccsInMultipleGroupsWarnings();
			}
			if (isModified.test(Behavior.class) || isModified.test(ChangeBehavior.class)) {
				updateBehaviorGoesToOccTarget();
			}
			if (isModified.test(Behavior.class) ||
					isModified.test(EgressAgent.class) ||
					isModified.test(IEgressOccupiable.class)) {
				updateRefugeRoomSizeWarnings();
			}
		}
		
		private void updateBehaviorGoesToOccTarget() {
			MerlinData md = MerlinApp.getApp().getData();
				
			// Rebuilt from scratch so behaviors that no longer reach an occupant target are
			// dropped.
			behaviorGoesToOccTargets.clear();
				
			for (Behavior behavior : md.behaviors.flatten(Behavior.class)) {
				if (behavior.somePathsContain(GotoOccTarget.class)) {
					behaviorGoesToOccTargets.add(behavior);
				}
			}
		}
		
		private void updateOccsInMultipleGroupsWarnings() {
			MerlinData md = MerlinApp.getApp().getData();
				
			occGroupWarnings.clear();
				
			Map<EgressAgent,List<OccGroupObj>> groupMap = new LinkedIdentityHashMap<>();
			Map<EgressAgent,List<Proxy<? extends ICompElement>>> proxyMap = new LinkedIdentityHashMap<>();
			for (OccGroupObj group : md.occGroups.flatten(OccGroupObj.class)) {
				for (Proxy<? extends ICompElement> proxy : group.flatten(Proxy.class)) {
					Object enabled = proxy.getProperty(MerlinData.ENABLED);
					// Proxies whose enabled property is missing or not a Boolean are treated as
					// disabled and ignored.
					if (enabled instanceof Boolean && (Boolean)enabled) {
						Object obj = proxy.getObj();
						if (!(obj instanceof EgressAgent)) continue;
						EgressAgent a = (EgressAgent)obj;
							
						// Groups and proxies are collected per agent in parallel maps, keyed by
						// identity, with insertion order kept so group names appear in scan order.
						groupMap.compute(a, (key,val) -> {
							if (val == null) val = new ArrayList<>();
							val.add(group);
							return val;
						});
						proxyMap.compute(a, (key,val) -> {
							if (val == null) val = new ArrayList<>();
							val.add(proxy);
							return val;
						});
					}
				}
			}
				
			for (EgressAgent a : groupMap.keySet()) {
				List<OccGroupObj> groups = groupMap.get(a);
				List<Proxy<? extends ICompElement>> proxies = proxyMap.get(a);
				assert(groups != null);
					
				if (groups.size() > 1) {
					String error = String.format(Intl.intl("Occupants can only participate in a single movement group. Occupant %s is a member of following movement groups: "), a.getName());
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < groups.size(); i++) {
						OccGroupObj group = groups.get(i);
						sb.append(group.getName());
						if (i < groups.size()-1) sb.append(", ");
					}
					error += sb.toString() + ".";
						
					String fix = String.format(Intl.intl("Make sure occupant %s is a member of at most one movement group."), a.getName());
						
					for (Proxy<? extends ICompElement> proxy : proxies) {
						// Every enabled proxy of an agent in more than one group receives the same
						// critical warning, replacing any earlier entry for that proxy.
						occGroupWarnings.put(proxy, Collections.singletonList(new SimError(SimError.Level.CRITICAL, error, fix, proxy)));
					}
				}
			}
		}
		
		private void updateRefugeRoomSizeWarnings() {
			MerlinData md = MerlinApp.getApp().getData();
				
			refugeRoomSizeWarnings.clear();
				
			// Only behaviors whose last action is Goto Rooms with a refuge filter take part; the
			// casts below rely on this filter.
			Collection<Behavior> refugeRoomBehaviors = md.behaviors.flatten(Behavior.class).stream().filter(b -> {
				Optional<IBehaviorAction> last = b.getLastAction();
				if (!last.isPresent()) return false;
				else return last.get() instanceof GotoRooms && ((GotoRooms)last.get()).getFilter() instanceof RefugeFilter;
			}).collect(Collectors.toList());
				
			for (Behavior b1 : refugeRoomBehaviors) {
				GotoRooms b1Action = (GotoRooms)b1.getLastAction().get();
				Collection<? extends IEgressComp> b1TargetRooms = Collections.emptyList();
				// A destination that cannot be resolved skips this behavior entirely, so no size
				// warning is raised for it.
				try {
					b1TargetRooms = b1Action.getDestination().getExitComponents();
				} catch (Exception e) {
					// Destination could not be found or instantiated
					e.printStackTrace();
					continue;
				}
					
				int totalCapacity = 0;
					
				for (Object o : b1TargetRooms) {
					if (!(o instanceof IEgressOccupiable)) continue;
					IEgressOccupiable room = (IEgressOccupiable)o;
						
					// Capacity uses the waiting-space area per person, inverted into persons per
					// unit area, and each room's count is summed as an integer.
					double density = 1/PredefOccArea.Token.WAITING_SPACES.area.getValue(SIUS.unit(2));
					double area = room.getArea().getValue(SIUS.unit(4));
					totalCapacity += KnownFuncs.maxPersons(area, density);
				}
					
				// Agents are matched by behavior identity, not equality, so two distinct behaviors
				// with equal contents are counted separately.
				int numAgents = md.agents.flatten(EgressAgent.class, (a) -> a.getBehavior() == b1).size();
				// Include all agents that go to this behavior, or any behavior where the destination is a
				// subset of the destinations defined here
				for (Behavior b2 : refugeRoomBehaviors) {
					if (b2 == b1) continue;
						
					GotoRooms b2Action = (GotoRooms)b2.getLastAction().get();
					Collection<? extends IEgressComp> b2TargetRooms = Collections.emptyList();
					try {
						b2TargetRooms = b2Action.getDestination().getExitComponents();
					} catch (Exception e) {
						// Destination could not be found or instantiated
						e.printStackTrace();
						continue;
					}
						
					// Empty destinations are not counted
					if (!b2TargetRooms.isEmpty() && b1TargetRooms.containsAll(b2TargetRooms)) {
						numAgents += md.agents.flatten(EgressAgent.class, (a) -> a.getBehavior() == b2).size();
					}
				}
					
				if (numAgents > totalCapacity) {
					// The message has no placeholder, so the action name passed to format is not
					// shown.
					String error = String.format(Intl.intl("Refuge rooms are not large enough for all occupants seeking refuge."), b1Action.getName());
					String fix = "";
					
					// Warnings are keyed by the Goto Rooms action, so the warning attaches to that
					// action rather than to the behavior.
					refugeRoomSizeWarnings.put(b1Action,Collections.singletonList(new SimError(SimError.Level.MODERATE, error, fix, b1Action)));
				}
			}
		}
		
		private static List buildFitElevatorErrors(List errorActionIDs, OccProfile prof, Behavior behavior) {
			List<SimError> errors = new ArrayList<>(errorActionIDs.size());
			// Each pair holds an action ID and the minimum nominal load needed for it; one error
			// is produced per pair.
			for (Pair<Integer,Integer> action : (List<Pair<Integer,Integer>>)errorActionIDs) {
				Integer actionID = action.v1;
				Integer minLoad = action.v2;
					
				String cause = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", cannot fit into any elevator in behavior action %3$d, minimum nominal load required is %4$d."), prof.getName(), behavior.getName(), actionID, minLoad);
				String fix = String.format(Intl.intl("Increase Nominal Load of at least one elevator used in behavior action %1$d to %2$d."), actionID, minLoad);
				errors.add(new SimError(SimError.Level.MODERATE, cause, fix, prof, behavior));
			}
			return errors;
		}
	}
	
    private static final Map<Pair<Behavior,AssistState>,List<Function<IMerlinObj,SimError>>> assistWarnings = new HashMap<>();
	
	public static final Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
	static void registerCameraTour() {
		registerIcon(CameraTour.class, cameraTourIcon);
		registerType(CameraTour.class, Intl.intl("Camera_Tour"));
	}
	
	private static void getOccGroupErrors(OccGroupObj group, Collection<SimError> errors, MerlinData md) {
		String disabledLeaderErrorMsg = Intl.intl("Movement group leader is disabled.");
		String disabledLeaderFix = Intl.intl("Enable the movement group leader.");
		
		boolean multipleBehaviors = false;
		Object groupEnabledObj = group.getProperty(MerlinData.ENABLED);
		boolean groupEnabled = groupEnabledObj instanceof Boolean && (Boolean)groupEnabledObj;
		if (groupEnabled) {
			Behavior b = null;
			for (Proxy p : group.flatten(Proxy.class)) {
				Object enabled = p.getProperty(MerlinData.ENABLED);
				if (!(enabled instanceof Boolean)) continue;
				Object obj = p.getObj();
				if (!(obj instanceof EgressAgent)) continue;
				EgressAgent a = (EgressAgent)obj;
				// A disabled member is skipped for the behavior check; it only produces an error
				// when it is the required leader of a non-profile group.
				if (!((Boolean)enabled)) {
					// If the disabled occupant is the required group leader
					if (!(group instanceof OccGroupTypeObj) && group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER) && group.getProperty(OccGroupObj.PROP_GROUP_LEADER) == a) {
						// then the group is enabled but its leader is disabled
						errors.add(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
						// Don't go through all the other checks involving being enabled
						continue;
					}
					continue;
				}
				// The first enabled agent's behavior is the reference; the mismatch error is added
				// at most once per group, but the loop continues so leader checks still run.
				if (b == null) {
					b = a.getBehavior();
				} else if (!multipleBehaviors && a.getBehavior() != b) {
					String errorMsg = Intl.intl("Occupants in the movement group have multiple behaviors. Movement group members must share the same behavior.");
					String fix = Intl.intl("Change the behavior of selected occupants.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
					multipleBehaviors = true;
					// We still need to check if all occupants are enabled and verify that the group leader (if there is one) is enabled
				}
			}
			
			// Behavior-level checks use only the reference behavior, and are skipped when the
			// group has no enabled agent members.
			if (b != null) {
				Collection<ChangeBehavior> changeBehaviorActions = b.deepFlatten(ChangeBehavior.class);
				for (ChangeBehavior changeBehavior : changeBehaviorActions) {
					if (changeBehavior.getAllTargetBehaviors().size() > 1) {
						String errorMsg = String.format(Intl.intl("Occupants in the movement group have behavior change with multiple options in behavior %s. Only a single-option behavior change is allowed for movement group members."), ((Behavior)md.hierarchy.getParent(changeBehavior)).getName());
						String fix = Intl.intl("Change the behavior of movement group members.");
						errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
						break;
					}
				}
				
				getGotoOccTargetErrors(errors, group, true, b);
			}
						
			// Profile groups cannot select the group leader
			if (!(group instanceof OccGroupTypeObj) && group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)) {
				EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
				if (leader == null) {
					String errorMsg = Intl.intl("Movement group leader is not set.");
					String fix = Intl.intl("Set the movement group leader to one of the movement group members.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
				} else if (!leader.isEnabled()) {
					errors.add(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
				}
			}
		}
		if (group instanceof OccGroupTypeObj) {
			OccGroupTypeObj groupType = (OccGroupTypeObj)group;
			
			if (groupType.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES)) {
				Map<OccProfile,OccGroupTypeObj.GroupCreationDataObj> profData = groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
				
				// Need to check if *any* values can be satisfied (so the sum of the mins must be at least 1)
				double minTotal = 0;
				// The loop stops as soon as the running sum of minimums reaches 1, since only
				// whether any group can be formed matters; e.g. minimums 0, 0.4, 0.7 reach 1.1 on
				// the third profile and the rest are not read.
				for (OccProfile prof : profData.keySet()) {
					minTotal += profData.get(prof).prefNumberOfMembers.getMin().get(Unit.ONE);
					if (minTotal >= 1) break;
				}
				if (minTotal < 1) {
					String errorMsg = OccGroupsPanel.MIN_WARNING;
					String fix = Intl.intl("Review movement group creation parameters.");
					errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
				}
				// When profiles are specified, the single preferred-size check below does not
				// apply.
				return;
			}
			
			double min = groupType.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS).getMin().get(Unit.ONE);
			if (min < 1) {
				String errorMsg = OccGroupsPanel.MIN_WARNING;
				String fix = Intl.intl("Review group creation parameters.");
				errors.add(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
			}
		}
	}
	
	private static <T> EntryPoint.Getter<T,EntryPoint.INameGroup> nameGroup(Function<MerlinData,? extends Collection<?>> getter) {
		// The group wraps the getter itself, so the collection is read again on each use rather
		// than captured now.
		EntryPoint.INameGroup group = getter::apply;
		return new ConstantGetter<>(group);
	}
	
	private static void getBehaviorActionErrors(MerlinData md, IBehaviorAction obj, List<SimError> errors) {
		Behavior behavior = (Behavior)md.hierarchy.getParent(obj);
		if (behavior == null) return;
		int tindex = 0;
		for (IBehaviorAction action : behavior.flatten(IBehaviorAction.class)) {
			// Only actions before obj are examined, so a Change Behavior after obj never produces
			// a warning for it.
			if (action == obj) break;
			
			if (action instanceof ChangeBehavior) {
				// This is a behavior action after ChangeBehaviors
				ChangeBehavior cb = (ChangeBehavior)action;
				for (Behavior targetBehavior: cb.getAllTargetBehaviors()) {
					Optional<IBehaviorAction> targetLast = targetBehavior.getLastAction();
					// A target behavior with no actions, or one ending in Resume Prior, hands
					// control back, so it cannot hide later actions; only the first target that
					// doesn't is reported for each Change Behavior.
					if ( !targetLast.isPresent() || targetLast.get() instanceof ResumePrior) continue;
					errors.add(new SimError(SimError.Level.MODERATE,
							String.format(Intl.intl("Behavior action, %s, might not be reached because of a prior Change Behavior action."), obj.getName()),
							Intl.intl("Change the prior Change Behavior action so all its target behaviors end with a \"Resume Prior\" action."),
							obj, targetBehavior));
					break;
				}
			}
			
			tindex++;
		}
		
		// If must be last, make sure it is
		if (obj.mustBeLast() && tindex != behavior.getMembers().size()-1) {
			String error = String.format(Intl.intl("%s must be last in the behavior list."), obj.getName());
			String fix = String.format(Intl.intl("Delete %s or drag it until it is the last action in the behavior list."), obj.getName());
			errors.add(new SimError(SimError.Level.CRITICAL, error, fix, obj));
		}
	}
	
    /**
     * Only the direct superclass is visited; nothing happens for a class with no superclass.
     */
    private static void forEachSuperclass(Class<?> clazz, Consumer<EntryPoint> consumer) {
		Class<?> superclass = clazz.getSuperclass();
		if (superclass == null) return;
		EntryPoint<?> superEP = get(superclass);
		consumer.accept(superEP);
	}
}
