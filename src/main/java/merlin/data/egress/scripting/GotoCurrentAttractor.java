/*
 * Defines a script action that sends an occupant toward its current trigger, configured by an
 * arrival radius, a tracking mode and a policy for when the trigger is unreachable. Those three
 * settings live in one PropertySet keyed by the public static DetailedProp constants. The generic
 * getProperty and setProperty route NAME to the object's name and any Prop key to get and set.
 * clone and restoreFrom both copy the raw name and the property set. getDestination hands out a
 * shared stateless Destination that never reports an unreachable condition and throws when asked
 * for exit components.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DetailedProp;
import merlin.data.property.INamedProp;
import merlin.gui.guiUtil;
import merlin.unitsystem.UnitSystem;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;

public class GotoCurrentAttractor extends NamedMerlinObj
   implements IBehaviorAction, IDestinationAction
{
   static final long serialVersionUID = 1;

   /**
    * Each constant carries a localized label and description, returned through the ILabeledEnum
    * getters.
    */
   public static enum Tracking implements ILabeledEnum {
      DYNAMIC_ONCE(Intl.intl("Go to trigger"), Intl.intl("The occupant seeks their current trigger until they are within the arrival\n" +
           "radius and there is a clear line-of-sight to the trigger.")),
      DYNAMIC_CONTINUOUS(Intl.intl("Follow trigger"), Intl.intl("The occupant seeks and follows the trigger as long as the\n" +
            "trigger still exists.")),
      INITIAL_LOC(Intl.intl("Go to initial location"), Intl.intl("The occupant records the location of their current trigger when the action\n" +
            "is started, and then seeks that point until they are within the arrival radius\n" +
            "and there is a clear line-of-sight to the point.\n" +
            "NOTE: The trigger might not still be at the point when the occupant\n" +
            "arrives."));

      public final String name;
      public final String desc;

      Tracking(String name, String desc) {
         this.name = name;
         this.desc = desc;
      }

      @Override public String getDescription() { return desc; }
      @Override public String getName() { return name; }
   }

   public static enum TargetUnreachable implements ILabeledEnum {
      SKIP(Intl.intl("Skip action"), Intl.intl("This action is skipped.")),
      WAIT(Intl.intl("Wait"), Intl.intl("The occupant waits until the trigger becomes reachable again."));

      public final String name;
      public final String desc;

      TargetUnreachable(String name, String desc) {
         this.name = name;
         this.desc = desc;
      }

      @Override public String getDescription() { return desc; }
      @Override public String getName() { return name; }
   }

   /**
    * Defaults to one metre; the second function renders the value with guiUtil.format in the
    * LENGTH unit system.
    */
   public static final DetailedProp<UnitDouble> PROP_ARRIVAL_RADIUS = new DetailedProp<>("GotoCurrentAttractor.ARRIVAL_RADIUS", Intl.intl("Arrival Radius"),
         Intl.intl("The distance to the trigger at which the occupant decides they have reached the trigger."), new UnitDouble(1, SI.METER),
         v -> v, v -> guiUtil.format(v, UnitSystem.LENGTH));

   public static final DetailedProp<Tracking> PROP_TRACKING = new DetailedProp<>("GotoCurrentAttractor.TRACKING", Intl.intl("Tracking"),
         Intl.intl("Defines how the occupant will track the trigger."), Tracking.DYNAMIC_ONCE,
         v -> v, v -> v.name);

   public static final DetailedProp<TargetUnreachable> PROP_UNREACHABLE = new DetailedProp<>("GotoCurrentAttractor.PROP_UNREACHABLE", Intl.intl("Destination unreachable"),
         Intl.intl("Defines what to do if the trigger becomes unreachable, such as if all paths to the trigger become blocked."), TargetUnreachable.SKIP,
         v -> v, v -> v.name);

   /**
    * Built reflectively from this class's public static Prop fields, so it must stay below those
    * constants: static fields initialize in textual order. The map from key to Prop lets clone
    * find the Prop for each stored entry.
    */
   private static final Collection<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(GotoCurrentAttractor.class);
   private static final Map<Object,IPropertySet.Prop<?>> ALL_PROPS_MAP = IPropertySet.getKeyToPropMap(ALL_PROPS);

   /**
    * The three props in declaration order with NAME appended; the LinkedHashSet keeps that order
    * for callers that list properties.
    */
   public static final Set<Object> PROP_TYPES = Sets.appendLHS(new LinkedHashSet<>(ALL_PROPS), NAME);

   /**
    * Replaced wholesale, never edited in place, by clone and restoreFrom.
    */
   private PropertySet d_props = new PropertySet();

   /**
    * Leaves the name null, so getName falls back to the default label.
    */
   public GotoCurrentAttractor() {
      super(null);
   }

   /**
    * Goes through set so each value fires a change event when it differs; tracking is left at its
    * default, DYNAMIC_ONCE.
    */
   public GotoCurrentAttractor(String name, UnitDouble arriveRad, TargetUnreachable unreachable) {
      super(name);
      set(PROP_ARRIVAL_RADIUS, arriveRad);
      set(PROP_UNREACHABLE, unreachable);
   }

   @Override public GotoCurrentAttractor clone() {
      var clone = (GotoCurrentAttractor)super.clone();
      // getSetName gives the raw, possibly null name; copying getName instead would freeze the
      // default label into the clone.
      clone.setName(getSetName());
      // The clone gets its own property set. Values whose Prop is an INamedProp are copied with
      // cloneValue, and all others are carried over as the same reference.
      clone.d_props = MerlinUtil.clone(d_props, ALL_PROPS_MAP::get, (prop,v) -> {
         if (prop instanceof INamedProp)
            return ((INamedProp)prop).cloneValue(v);
         return v;
      });
      return clone;
   }

   @Override public GotoCurrentAttractor getRestoreObj() { return clone(); }

   /**
    * Objects of any other type are ignored. The property set is copied, so later edits to either
    * object do not alter the other.
    */
   @Override public void restoreFrom(Object obj) {
      if (!(obj instanceof GotoCurrentAttractor))
         return;
      var gca = (GotoCurrentAttractor)obj;

      // Pausing updates holds back notifications while the name and properties are swapped, so
      // listeners see the single changedEvt rather than a half-restored object.
      pauseUpdates();
      setName(gca.getSetName());
      d_props = gca.d_props.clone();
      changedEvt();
      resumeUpdates();
   }

   @Override public boolean surrogateEquals(Object comparable) {
      if (comparable == this)
         return true;
      if (comparable == null || !getClass().equals(comparable.getClass()))
         return false;
      var gca = (GotoCurrentAttractor)comparable;

      // getName includes the default label, so two unnamed instances match on name; only the three
      // listed props are compared.
      return getName().equals(gca.getName()) &&
            d_props.compare(gca.d_props, PROP_UNREACHABLE, PROP_TRACKING, PROP_ARRIVAL_RADIUS);
   }

   public <T> T get(IPropertySet.Prop<T> prop) { return (T)d_props.get(prop); }
   public <T> void set(IPropertySet.Prop<T> prop, T value) {
      // The equality guard keeps repeated assignments of the same value from firing change events.
      if (!Objects.equals(d_props.get(prop), value)) {
         d_props.setIfNotDefault(prop, value);
         changedEvt(prop);
      }
   }

   @Override public boolean mustBeLast()  { return false; }
   @Override public boolean isTerminal()  { return false; }
   @Override public boolean isImmediate() { return false; }

   /**
    * Returns the stored name, possibly null, whereas getName substitutes the default label.
    */
   @Override public String getSetName() { return super.getName(); }

   @Override public String getName() {
      String name = super.getName();
      if (name == null)
         name = Intl.intl("Goto Current Trigger");
      return name;
   }

   @Override public Set<Object> getPropTypes(int options) { return PROP_TYPES; }

   /**
    * NAME is matched by identity; any key that is neither NAME nor a Prop is silently ignored.
    */
   @Override public <T> void setProperty(Object property, T value) {
      if (property == NAME)
         setName((String)value);
      else if (property instanceof IPropertySet.Prop)
         set((IPropertySet.Prop)property, value);
   }

   @Override public Object getProperty(Object property) {
      if (property == NAME)
         return getName();
      if (property instanceof IPropertySet.Prop)
         return get((IPropertySet.Prop)property);
      return NOT_SUPPORTED;
   }

   @Override public IDestination getDestination() {
      return Destination.INSTANCE;
   }

   /**
    * Stateless, so a single shared instance serves every action. getUnreachable always returns
    * null, and getExitComponents throws an Exception without a message.
    */
   private static class Destination implements IDestination {
      public static final Destination INSTANCE = new Destination();

      @Override public IUnreachable getUnreachable(IEgressComp source) {
         return null;
      }

      @Override public Collection<? extends IEgressComp> getExitComponents() throws Exception {
         throw new Exception();
      }
   }
}
