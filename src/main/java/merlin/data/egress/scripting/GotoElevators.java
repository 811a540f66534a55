/*
 * Defines a script action that sends an occupant to elevators: either a chosen set, or every
 * elevator in the model when the set is empty, optionally aiming for a specific discharge floor.
 * Each getDestination call builds a Destination. It gathers elevator-room doors, separating the
 * room mapped to the target floor from the others. It uses the non-discharge doors to decide
 * reachability and lists, per enabled elevator, the room on the discharge floor as the exit.
 * takeDepSnapshot registers the elevators as weak dependencies, and replaceDependency swaps a
 * replaced elevator into a fresh set. Setters fire change events, and restoreFrom brackets them
 * with pauseUpdates and resumeUpdates.
 */
package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.Floor;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class GotoElevators extends NamedMerlinObj
   implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
   static final long serialVersionUID = -7706651152609813492L;

   /**
    * Empty means "any elevator in the model". Though typed as a Collection, it is cast to Set by
    * getElevators, restoreFrom and Destination, so it must hold a Set at runtime.
    */
   private Collection<Elevator> d_elevators;
   private Floor d_targetDischarge; // Goto elevators specifically for discharging on a certain floor. Otherwise any
   // discharge floor, whichever one is specified in Elevator class.

   public static final Object PROP_ELEVATORS = "GotoElevators.ELEVATORS";
   public static final IPropertySet.Prop<Floor> PROP_FLOOR   = new IPropertySet.Prop<>("GotoOccTarget.PROP_FLOOR", null);
   public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_ELEVATORS, PROP_FLOOR);

   /**
    * Delegates with a null target discharge floor.
    */
   public GotoElevators(Set<Elevator> elevators) {
      this(elevators,null);
   }

   /**
    * Stores the caller's set directly rather than a copy, so later changes to that set show
    * through here.
    */
   public GotoElevators(Set<Elevator> elevators, Floor targetDischarge) {
      super(null);
      d_elevators = elevators;
      d_targetDischarge = targetDischarge;
   }

   private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      // After default deserialization, a List or IdentityHashSet is rewrapped as a
      // LinkedIdentityHashSet, so the later casts to Set succeed and identity-based, ordered
      // membership is kept.
      if (d_elevators instanceof List || d_elevators instanceof IdentityHashSet)
         d_elevators = new LinkedIdentityHashSet<>(d_elevators);
   }

   @Override
   public Object getRestoreObj()
   {
      return clone();
   }

   @Override
   public void restoreFrom(Object obj)
   {
      if (!(obj instanceof GotoElevators))
         return;
      GotoElevators ge = (GotoElevators) obj;
      pauseUpdates();
      // The elevators, the target discharge floor and the name are restored.
      setElevators((Set<Elevator>) ge.d_elevators);
      setTargetDischarge(ge.d_targetDischarge);
      setName(ge.getSetName());
      resumeUpdates();
   }

   @Override public boolean mustBeLast()  { return false; }
   @Override public boolean isTerminal()  { return false; }
   @Override public boolean isImmediate() { return false; }

   public void setElevators(Set<Elevator> elevators) {
      d_elevators = elevators;
      changedEvt();
   }

   public void setTargetDischarge(Floor floor) {
      d_targetDischarge = floor;
      changedEvt();
   }

   public Set<Elevator> getElevators() {
      // The read-only view blocks writes through this getter, but changes made to the underlying
      // set by its owner still show.
      return Collections.unmodifiableSet((Set<Elevator>) d_elevators);
   }

   public Floor getTargetDischarge() { return d_targetDischarge ; }

   /**
    * Builds a default label from the elevators: one elevator named E1 gives "Goto E1", none gives
    * "Goto Any Elevator", and two or more give "Goto Elevators".
    */
   @Override public String getName() {
      String name = super.getName();
      if (name == null) {
         if (d_elevators.size() == 1)
            name = String.format(Intl.intl("Goto %s"), d_elevators.iterator().next().getName());
         else if (d_elevators.isEmpty())
            name = Intl.intl("Goto Any Elevator");
         else
            name = String.format(Intl.intl("Goto Elevators"));
      }
      return name;
   }

   @Override public String getSetName() {
      return super.getName();
   }

   @Override public Set<Object> getPropTypes(int options) {
      return PROP_TYPES;
   }

   @Override public Object getProperty(Object property) {
      if (property == NAME)
         return getName();
      if (property == PROP_ELEVATORS)
         return getElevators();
      if (property == PROP_FLOOR)
         return getTargetDischarge();
      return ICompElement.NOT_SUPPORTED;
   }

   @Override public <T> void setProperty(Object property, T value) {
      if (property == NAME)
         setName((String)value);
      else if (property == PROP_ELEVATORS)
         setElevators((Set<Elevator>)value);
      else if (property == PROP_FLOOR)
         setTargetDischarge((Floor)value);
   }

   /**
    * A fresh Destination per call, so its door sets reflect the elevators and target floor at that
    * moment.
    */
   @Override public IDestination getDestination() { return new Destination(); }
   public class Destination implements IDestination {
      private final Set<IEgressConnector> d_connectors;
      private final Set<IEgressConnector> d_dischargeDoors;

      public Destination() {
         // With no elevators chosen, every Elevator found deeply in the domain's elevators is
         // used; getDomain must return a MerlinData here.
         Collection<Elevator> elevators = d_elevators.isEmpty() ? ((MerlinData)getDomain()).elevators.getDeepMembers(Elevator.class) : d_elevators;
         Set<IEgressConnector> connectors = new LinkedIdentityHashSet<>(); // non-discharge floor doors
         Set<IEgressConnector> dischargeDoors = new LinkedIdentityHashSet<>(); // discharge floor doors
         for (Elevator elevator : elevators) {
            for (ElevatorRoom er : elevator.getDeepMembers(ElevatorRoom.class)) {
               // Rooms are compared by identity with the room the floor-level map gives for the
               // target floor. That room's doors go to dischargeDoors, and every other room's
               // doors go to connectors.
               if (er == elevator.getFloorLevelMap().get(d_targetDischarge))
                  dischargeDoors.addAll(er.getDoors());
               else
                  connectors.addAll(er.getDoors());
            }
         }

         d_connectors = connectors;
         d_dischargeDoors = dischargeDoors;
      }

      /**
       * Equality and hashCode read the outer object's current elevator collection, not the door
       * snapshot, so both stay consistent with each other.
       */
      @Override public boolean equals(Object obj) {
         return obj == this || (obj instanceof Destination && ((Destination)obj).getElevators().equals(d_elevators));
      }

      @Override public int hashCode() {
         return 0x00fa_ee8f ^ d_elevators.hashCode();
      }

      protected Set<Elevator> getElevators() {
         return (Set<Elevator>) d_elevators;
      }

      @Override public IUnreachable getUnreachable(IEgressComp source) {
         // Only the non-discharge doors are checked; dischargeDoors plays no part in reachability.
         if (MerlinUtil.isConnected(source, d_connectors))
            return null;
         return new IUnreachable() {
            @Override public SimError getError(IMerlinObj source) {
               String name = MerlinUtil.getName(source);
               return new SimError(SimError.Level.CRITICAL,
                     String.format(Intl.intl("\"%s\" cannot reach the next elevator."), name),
                     String.format(Intl.intl("Move \"%s\" or change the next destination."), name), source);
            }
         };
      }

      @Override public Collection<? extends IEgressComp> getExitComponents() {
         // Recomputed on each call rather than taken from the constructor's snapshot.
         Collection<Elevator> elevators = d_elevators.isEmpty() ? ((MerlinData)getDomain()).elevators.getDeepMembers(Elevator.class) : d_elevators;
         List<IEgressComp> exitComps = new ArrayList<>(elevators.size());
         for (Elevator elevator : elevators) {
            Object enabled = elevator.getProperty(MerlinData.ENABLED);
            // Only an explicit Boolean false skips the elevator; a missing or non-Boolean ENABLED
            // value counts as enabled.
            if (enabled instanceof Boolean && !(Boolean)enabled)
               continue;

            // Get the discharge door if no target discharge is set
            ElevatorRoom targetExit = (ElevatorRoom)elevator.getFloorLevelMap().get(elevator.getDischargeFloor());

            // Set door to targeted discharge door if a target discharge is set in this behavior snippet
            if (d_targetDischarge != null)
               targetExit = (ElevatorRoom)elevator.getFloorLevelMap().get(d_targetDischarge);

            exitComps.add(targetExit);
         }
         return exitComps;
      }
   }

   @Override public void replaceDependency(MerlinData md, Object old, Object replacement) {
      assert old != null;
      // Builds a new set instead of editing d_elevators, so the old collection, which may be
      // shared, is left alone. A null or non-Elevator replacement just removes the old entry.
      Set<Elevator> newElevators = new LinkedIdentityHashSet<>(d_elevators);
      newElevators.remove(old);
      if (replacement != null && replacement instanceof Elevator)
         newElevators.add((Elevator)replacement);
      setElevators(newElevators);
   }

   /**
    * Counterpart of replaceDependency: the elevators registered here are the ones that method
    * later swaps.
    */
   public void takeDepSnapshot(DepList deps) { deps.add(DLink.WEAK, d_elevators); }

   /**
    * Order-dependent hash seeded with 7; for two elevators hashing to h1 and h2 it yields
    * 31*(31*7+h1)+h2.
    */
   private int surrogateHashCode() {
      int hash = 7;
      for (Elevator elevator : getElevators())
         hash = 31 * hash + theUtil.hashCode(elevator);
      return hash;
   }

   /**
    * Compares the raw set names and the elevator sets with surrogateSetsEqual; the target
    * discharge floor is not part of the comparison.
    */
   @Override public boolean surrogateEquals(Object comparable) {
      if (comparable == this)
         return true;
      if (comparable == null || getClass() != comparable.getClass())
         return false;
      GotoElevators ge = (GotoElevators)comparable;
      Collection<Elevator> comparableElevators = ge.getElevators();

      return Objects.equals(getSetName(), ge.getSetName()) &&
            theUtil.surrogateSetsEqual(d_elevators, comparableElevators);
   }

}
