package merlin;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;
import merlin.EntryPoint.Action;
import merlin.EntryPoint.Func;
import merlin.EntryPoint.Getter;
import merlin.EntryPoint.Setter;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.treeview.TVEntryPoint;
import merlin.util.MerlinUtil;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Registers and creates the entry points.
 */
public class EntryPointFactory {

   private enum FuncType {
      CheckDelete,
      GetOtherDeleteObjs,
      GetConflict,
      Delete,
      IsAutoDeleteGroup,
      IsVisible,
      SetVisible,
      GetCompositeRoot,
      GetNameGenerator,
      GetUniqueNameGroup,
      IsIndexed,
      IsMovable,
      ShowBounds,
      TypeString,
      GetNameFormatRules,
      TV_GetErrors,
      TV_GetName,
      TV_SetName,
      TV_CanRename,
      TV_GetIcon,
      TV_GetBaseFont,
      TV_IsVisible,
      TV_IsEnabled,
      TV_GetForcedAutoexpand,
      TV_IsLeaf,
      TV_GetChildren,
      TV_GetParent
   }
   
   private static void registerDefault(FuncType tp, Func<?> def) {
      s_defaults.put(tp, def);
   }
   
   private static <T> void register(Class<T> clazz, FuncType tp, EntryPoint.Func<?> func) {
      s_funcs.put(new Pair<Class<?>,FuncType>(clazz, tp), func);
   }
   
   private static <T,ReturnT> void register(Class<T> clazz, FuncType tp, Getter<T,ReturnT> func) {
      register(clazz, tp, (EntryPoint.Func)func);
   }
   
   private static <T,ReturnT,ArgT> void register(Class<T> clazz, FuncType tp, Action<T,ReturnT,ArgT> func) {
      register(clazz, tp, (EntryPoint.Func)func);
   }
   
   private static <T,ArgT> void register(Class<T> clazz, FuncType tp, Setter<T,ArgT> func) {
      register(clazz, tp, (EntryPoint.Func)func);
   }
   
   private static void registerIcon(Class<?> clazz, Icon func) {
      register(clazz, FuncType.TV_GetIcon, new ConstantAsyncGetter(func));
   }
   
   private static void registerType(Class<?> clazz, String s) {
      register(clazz, FuncType.TypeString, new ConstantGetter(s));
   }
   
   /**
    * Ignores the callback and returns the value at once.
    */
   private static class ConstantAsyncGetter<T,ReturnT> implements EntryPoint.AsyncGetter<T,ReturnT> {
      public final ReturnT value;
      public ConstantAsyncGetter(ReturnT value) {  this.value = value;  }
      @Override public ReturnT get(MerlinData md, T obj, Consumer<ReturnT> r) {  return value;  }
   }
   
   private static final Map<Class<?>,EntryPoint> s_entryPoints = new LinkedHashMap<>();
   private static final Map<Pair<Class<?>,FuncType>,EntryPoint.Func<?>> s_funcs = new LinkedHashMap<>();
   private static final Map<FuncType,EntryPoint.Func> s_defaults = new HashMap<>();
   
   /**
    * Uses the runtime class, so the EntryPoint may be more specific than the static type. obj must
    * not be null.
    */
   public static <T> EntryPoint<T> get(T obj) {  return get((Class<T>)obj.getClass());  }
   @SuppressWarnings("unchecked")
   public static synchronized <T> EntryPoint<T> get(Class<T> clazz) {
      EntryPoint<T> ep = (EntryPoint<T>)s_entryPoints.get(clazz);
      if (ep != null)  return ep;
      
      @SuppressWarnings("rawtypes")
      TVEntryPoint<T> tvep = new TVEntryPoint<>(
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetErrors),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetName),
            (EntryPoint.Setter)findFunc(clazz, FuncType.TV_SetName),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_CanRename),
            (EntryPoint.AsyncGetter)findFunc(clazz, FuncType.TV_GetIcon),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetBaseFont),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsVisible),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsEnabled),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetForcedAutoexpand),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_IsLeaf),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetChildren),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TV_GetParent));
      ep = new EntryPoint<>(
            clazz,
            tvep,
            (EntryPoint.Action)findFunc(clazz, FuncType.CheckDelete),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetOtherDeleteObjs),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetConflict),
            (EntryPoint.Action)findFunc(clazz, FuncType.Delete),
            (EntryPoint.Getter)findFunc(clazz, FuncType.IsAutoDeleteGroup),
            (EntryPoint.Getter)findFunc(clazz, FuncType.IsVisible),
            (EntryPoint.Setter)findFunc(clazz, FuncType.SetVisible),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetCompositeRoot),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetNameFormatRules),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetNameGenerator),
            (EntryPoint.Getter)findFunc(clazz, FuncType.GetUniqueNameGroup),
            (EntryPoint.Getter)findFunc(clazz, FuncType.IsIndexed),
            (EntryPoint.Getter)findFunc(clazz, FuncType.IsMovable),
            (EntryPoint.Getter)findFunc(clazz, FuncType.ShowBounds),
            (EntryPoint.Getter)findFunc(clazz, FuncType.TypeString));
      s_entryPoints.put(clazz, ep);
      return ep;
   }
   
   /**
    * Returns a new deque when coll is empty so that an empty shared collection passed in is not
    * modified. Callers must use the returned collection, not coll.
    */
   private static Collection<SimError> lazyAdd(Collection<SimError> coll, SimError err) {
      if (coll.isEmpty())  coll = new ArrayDeque<>();
      coll.add(err);
      return coll;
   }
   
   @SuppressWarnings("unchecked")
   private static <T extends IMerlinObj> Func<T> findFunc(Class<?> clazz, FuncType key) {
      Func<T> ret = findFuncHelper(clazz, key);
      return (ret != null) ? ret : (Func<T>)s_defaults.get(key); 
   }
   /**
    * Lookup order is the exact class, then the superclass chain depth-first, then each interface
    * in declaration order. The first registration found wins, so a superclass entry hides an entry
    * on an interface the subclass implements.
    */
   private static <T extends IMerlinObj> Func<T> findFuncHelper(Class<?> clazz, FuncType key) {
      if (clazz==null)  return null;
      EntryPoint.Func<T> eptr = (EntryPoint.Func<T>)s_funcs.get(new Pair<Class<?>,FuncType>(clazz, key));
      if (eptr != null)  return eptr;
      eptr = findFuncHelper(clazz.getSuperclass(), key);
      if (eptr != null)  return eptr;
      for (Class<?> cls : clazz.getInterfaces()) {
         eptr = findFuncHelper(cls, key);
         if (eptr != null)  return eptr;
      }
      return null;
   }
 
   /**
    * Returns the live view of the cache. The lock covers only the call, so a caller iterating it
    * must not run concurrently with get.
    */
   public static synchronized Collection<EntryPoint> getAll() {
      return s_entryPoints.values();
   }
   
   private static class ConstantGetter<T,ReturnT> implements Getter<T,ReturnT> {
      private final ReturnT d_value;
      public ConstantGetter(ReturnT value) {  d_value = value;  }
      @Override
      public ReturnT get(MerlinData md, T obj) {
         return d_value;
      }
   }
   
   private static class NullSetter<T,ArgT> implements Setter<T,ArgT> {
      @Override public void set(MerlinData md, T obj, ArgT newValue) {}
   }
   
   /**
    * Performs nothing and always returns the value given at construction.
    */
   private static class NullAction<T,ReturnT,ArgT> implements Action<T,ReturnT,ArgT> {
      private final ReturnT d_value;
      public NullAction(ReturnT defReturn) {  d_value = defReturn;  }
      @Override public ReturnT perform(MerlinData md, T obj, ArgT arg) { return d_value; }
   }
   
   /**
    * Creates the display managers on the first call and returns the same collection afterwards,
    * regardless of later md, obj or mv arguments.
    */
   private static abstract class MVMgrConstructor<T> implements Action<T,Collection<? extends IMerlinDispMgr<?>>,ModelView> {
      private Collection<? extends IMerlinDispMgr<?>> d_managers;
      @Override
      public Collection<? extends IMerlinDispMgr<?>> perform(MerlinData md, T obj, ModelView mv) {
         if (d_managers != null)  return d_managers;
         d_managers = create(md, obj, mv);
         return d_managers;
      }
      protected abstract Collection<? extends IMerlinDispMgr<?>> create(MerlinData md, T obj, ModelView mv);
   }
   
   private static <T> Getter<T,T> getStandardConflictGetter(final Class<T> type) {
      return new Getter<T,T>() {
         @Override
         public T get(MerlinData md, T comparable) {
            // Searches every object of the given type under the root composite and returns the
            // first one equal to comparable. Because comparable itself is a member, it can return
            // itself, or null if none matches.
            Collection<T> members = EntryPointFactory.get(comparable).getRootComposite(md, comparable).flatten(type);
            for (T conflict : members)
               if (theUtil.equal(comparable, conflict))
                  return conflict;
            return null;
         }
      };
   }
   
   /**
    * True only when every object of the type under root is in delObjs or has an ancestor in
    * delObjs, and also true when there are none.
    */
   private static <T> boolean deletingAllOfType(MerlinData md, Set<? extends IMerlinObj> delObjs, Class<T> type, Composite<? super T> root) {
      return root.flatten(type).stream().allMatch(obj -> {
         for (Object mobj = obj; mobj != null; mobj = md.hierarchy.getParent(mobj))
            if (delObjs.contains(mobj))
               return true;
         return false;
      });
   }
   
   /**
    * The error count is also used as the message text, and the fix text is empty.
    */
   public static class CompositeSimError extends SimError {
      public final int errorCount;
      public CompositeSimError(SimError.Level severity, int errorCount, Collection<? extends IMerlinObj> causes) {
         super(severity, Integer.toString(errorCount), "", causes);
         this.errorCount = errorCount;
      }
   };
   
   /**
    * Identity set, so behaviors are matched by reference, not by equals.
    */
   private static final Set<Behavior> behaviorGoesToOccTargets = new IdentityHashSet<>();
   /**
    * Adds an error only for a source in a movement group whose behavior is in
    * behaviorGoesToOccTargets.
    */
   private static void getGotoOccTargetErrors(Collection<SimError> ret, IMerlinObj obj, boolean sourceInGroup, Behavior behavior) {
      if (sourceInGroup && behaviorGoesToOccTargets.contains(behavior))
         ret.add(new SimError(SimError.Level.MODERATE,
               String.format(Intl.intl("Occupants in movement groups cannot use a behavior that goes to occupant targets. See behavior, %1$s."), MerlinUtil.getName(behavior)),
               Intl.intl("Use a different behavior or change the referenced behavior."),
               obj, behavior));
   }
   /**
    * Checks only the last action; a Resume Prior action elsewhere in the behavior is not reported.
    */
   private static void getBadDirectBehaviorErrors(List<SimError> ret, IMerlinObj obj, Behavior behavior) {
      Optional<IBehaviorAction> taction = behavior.getLastAction();
      if (taction.isPresent() && taction.get() instanceof ResumePrior)
         ret.add(new SimError(SimError.Level.CRITICAL,
               String.format(Intl.intl("%1$s cannot directly reference a behavior that ends with a \"Resume Prior\" action."), MerlinUtil.getName(obj)),
               Intl.intl("Use a different behavior or change the referenced behavior."),
               obj, behavior));
   }
   
   private static boolean requiresAssistance(OccProfile prof) {
      return requiresAssistance(prof.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE));
   }
   /**
    * Expects a constant urn. Its first value is used, and an empty urn counts as false.
    */
   private static boolean requiresAssistance(IUrn<Boolean> requiresAssistance) {
      assert requiresAssistance.isConstant();
      return requiresAssistance.stream().findFirst().orElse(false);
   }
   private static boolean hasVehicle(OccProfile prof) {
      return prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE) != null;
   }
   private static boolean requiresAssistanceWithNoVehicle(OccProfile prof) {
      return !hasVehicle(prof) && requiresAssistance(prof);
   }
   /**
    * Agents get a generic message. Other owners get a message that names the profile.
    */
   private static void getResolvedProfileErrors(IMerlinObj obj, OccProfile profile, List<SimError> ret, String oldFix) {
      if (requiresAssistanceWithNoVehicle(profile)) {
         if (obj instanceof EgressAgent) {
            String error = Intl.intl("Only occupants with vehicle shapes can receive assistance.");
            ret.add(new SimError(SimError.Level.CRITICAL, error, oldFix, obj));
         } else {
            String error = String.format(Intl.intl("Profile, \"%s\", requires assistance but has no vehicle shape."), profile.getName());
            ret.add(new SimError(SimError.Level.CRITICAL, error, oldFix, obj));
         }
      }
   }
   
   private static class CannotTraceException extends RuntimeException {
      private static final long serialVersionUID = 1L;
   }
   /**
    * Tracks the assistance-related state of an occupant as a behavior path is walked.
    * numVehicleAttachPoints is -1 when there is no vehicle shape and 0 when the vehicle has no
    * attached-agent positions, and the trace treats those two cases differently.
    */
   private static class AssistState implements Cloneable {
      public int numVehicleAttachPoints = -1;
      public boolean requiresAssistance = false;
      public boolean waitingForOrReceivingAssistance = false;
      
      public OccProfile lastProfile;
      
      public AssistState(OccProfile profile) {
         update(profile);
      }
      
      public void update(OccProfile prof) {
         lastProfile = prof;
         updateShape(prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE));
         requiresAssistance = EntryPointFactory.requiresAssistance(prof);
      }
      
      public void update(ChangeProfileProp<?> changeProp) {
         IPropertySet.Prop<?> prop = changeProp.getProp();
         if (prop == OccProfile.PROP_SHAPE) {
            OccProfile.OccShape occShape = (OccProfile.OccShape)changeProp.getValue();
            updateShape(occShape.vehicleShape);
         } else if (prop == OccProfile.PROP_VEHICLE_SHAPE) {
            updateShape((VehicleShape)changeProp.getValue());
         } else if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE) {
            requiresAssistance = EntryPointFactory.requiresAssistance((IUrn<Boolean>)changeProp.getValue());
         }
      }
      
      /**
       * Reverting a property restores the value from the last profile set by update(OccProfile),
       * not from the profile the trace started with, unless no ChangeProfile has been seen.
       */
      public void update(RevertProfileProp<?> resetProp) {
         IPropertySet.Prop<?> prop = resetProp.getProp();
         if (prop == OccProfile.PROP_SHAPE || prop == OccProfile.PROP_VEHICLE_SHAPE) {
            updateShape(lastProfile.getProperty(OccProfile.PROP_VEHICLE_SHAPE));
         } else if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE) {
            requiresAssistance = EntryPointFactory.requiresAssistance(lastProfile);
         }
      }
      
      private void updateShape(VehicleShape shape) {
         numVehicleAttachPoints = shape == null ? -1 : shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
      }
      
      /**
       * Must use the same three fields as equals; lastProfile is left out of both, so it does not
       * affect cache keys.
       */
      public int hashCode() {
         return 0xB3234A ^ Objects.hash(numVehicleAttachPoints, requiresAssistance, waitingForOrReceivingAssistance);
      }
      public boolean equals(Object obj) {
         if (obj == this) return true;
         if (!(obj instanceof AssistState)) return false;
         AssistState as = (AssistState)obj;
         return as.numVehicleAttachPoints == numVehicleAttachPoints && as.requiresAssistance == requiresAssistance &&
               as.waitingForOrReceivingAssistance == waitingForOrReceivingAssistance;
      }
      /**
       * A shallow copy is enough because the mutable fields are primitives and lastProfile is only
       * reassigned, never changed in place.
       */
      public AssistState clone() {
         try {
            return (AssistState)super.clone();
         } catch (CloneNotSupportedException e) {
            return null;
         }
      }
   }
   /**
    * Cache of error generators keyed by behavior and starting assist state. AssistState equality
    * ignores lastProfile, so two profiles with the same attach-point count and assistance flag
    * share one entry. Entries are never removed.
    */
   private static final Map<Pair<Behavior,AssistState>,List<Function<IMerlinObj,SimError>>> assistWarnings = new HashMap<>();
   /**
    * A null behavior yields an empty generator list, which is still cached. Each generator is
    * applied to obj so messages can differ for generated occupants.
    */
   private static void getAssistedEvacErrors(IMerlinObj obj, OccProfile profile, Behavior behavior, List<SimError> ret) {
      Pair<Behavior,AssistState> key = new Pair<>(behavior, new AssistState(profile));
      List<Function<IMerlinObj,SimError>> gens = assistWarnings.computeIfAbsent(key, p -> {
         List<Function<IMerlinObj,SimError>> errGens = new ArrayList<>();
         if (p.v1 != null) {
            getAssistedEvacErrors(p.v2, p.v1, errGens);
         }
         return errGens;
      });
      for (Function<IMerlinObj,SimError> gen : gens) {
         ret.add(gen.apply(obj));
      }
   }
   /**
    * Walks the behavior's path once with a private copy of the start state, recording error
    * generators rather than errors so the cached list can be reused for any object. Branching
    * paths cannot be traced linearly; any ChangeBehavior or ChangeProfile with more than one
    * target aborts the trace and keeps only the errors found before that point.
    */
   private static void getAssistedEvacErrors(AssistState initState, Behavior behavior, List<Function<IMerlinObj,SimError>> errors) {
      try {
         AssistState state = initState.clone();
         behavior.tracePath(bnode -> {
            if ((bnode.action instanceof ChangeBehavior && ((ChangeBehavior)bnode.action).getAllTargetBehaviors().size() > 1) ||
                (bnode.action instanceof ChangeProfile && ((ChangeProfile)bnode.action).getAllTargetProfiles().size() > 1))
               throw new CannotTraceException();
            if (bnode.action instanceof ChangeProfile) {
               ChangeProfile cp = (ChangeProfile)bnode.action;
               // No update happens here, so the state carried forward is unchanged.
               if (cp.getAllTargetProfiles().isEmpty()) return null; // Change Profile will just pass along if no target profile specified
               OccProfile prof = cp.getAllTargetProfiles().iterator().next();
               state.update(prof);
            } else if (bnode.action instanceof ChangeProfileProp) {
               state.update((ChangeProfileProp<?>)bnode.action);
            } else if (bnode.action instanceof RevertProfileProp) {
               state.update((RevertProfileProp<?>)bnode.action);
            } else if (bnode.action instanceof DetachAssistants) {
               if (!state.waitingForOrReceivingAssistance) {
                  String error = Intl.intl("Detach from Assistants action must be preceded by a Wait for Assistance action.");
                  String fix = Intl.intl("Add a Wait for Assistance action before the Detach from Assistants action.");
                  errors.add(o -> new SimError(SimError.Level.CRITICAL, error, fix, o));
               }
               // Cleared even when no wait preceded it, so one bad detach is reported only once.
               state.waitingForOrReceivingAssistance = false;
            } else if (bnode.action instanceof WaitForAssistance) {
               if (state.waitingForOrReceivingAssistance) {
                  String error = Intl.intl("Assistance doesn't end before another Wait for Assistance action starts.");
                  String fix = Intl.intl("Remove the second Wait for Assistance action, or add a Detach from Assistants action.");
                  errors.add(o -> new SimError(SimError.Level.CRITICAL, error, fix, o));
               } else if (state.numVehicleAttachPoints == -1) { // no vehicle shape
                  String err = Intl.intl("Occupants must have a polygon shape when they request assistance.");
                  String fix = Intl.intl("Change shape to a polygon before requesting assistance or do not request assistance in the occupant's behavior.");
                  errors.add(o -> new SimError(SimError.Level.CRITICAL, err, fix, o));
               } else if (state.numVehicleAttachPoints == 0) {
                  errors.add(o -> {
                     boolean generatedOccs = o instanceof OccSourceObj;
                     String err1, fix1;
                     if (generatedOccs) {
                        err1 = Intl.intl("Generated occupants do not have any positions defined for attached occupants.");
                     } else {
                        err1 = Intl.intl("Occupant vehicle does not have any positions defined for attached occupants.");
                     }
                     fix1 = Intl.intl("In vehicle shape, define attached occupant positions.");
                     return new SimError(SimError.Level.MODERATE, err1, fix1, o);
                  });
               }
               // Set even after an error was recorded, so one missing vehicle does not also raise
               // an unrequested-assistance error at later destinations.
               state.waitingForOrReceivingAssistance = true;
            } else if (bnode.action instanceof IDestinationAction) {
               // Only destinations reached while assistance is needed but not yet requested are
               // reported, once per destination action.
               if (state.requiresAssistance && !state.waitingForOrReceivingAssistance)
                  errors.add(o -> {
                     boolean generatedOccs = o instanceof OccSourceObj;
                     String err1, fix1;
                     if (generatedOccs) {
                        err1 = Intl.intl("Generated occupants require assistance to move but do not request assistance through their behavior.");
                        fix1 = Intl.intl("Change behavior or change profile so occupants do not require assistance.");
                     } else {
                        err1 = Intl.intl("Occupant requires assistance to move but does not request assistance through its behavior.");
                        fix1 = Intl.intl("Change behavior or change profile so occupant does not require assistance.");
                     }
                     return new SimError(SimError.Level.MODERATE, err1, fix1, o);
                  });
            }
            return null;
         });
      } catch (CannotTraceException ex) {
         // could not trace
      }
   }
}
