/*
 * Defines a terminal script action that sends occupants to a set of exit doors, where an empty set
 * means any exit. The doors live in a PropertySet under PROP_EXITS, and set fires a change event
 * only when the value actually differs. getDestination builds an ExitDestination that captures the
 * exit set at creation and reports neither unreachability nor exit components. Its two helper
 * factories build MODERATE errors for all or some exits being unreachable. takeDepSnapshot and
 * replaceDependency track the doors as weak dependencies.
 */
package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public class GotoExits extends NamedMerlinObj
   implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
   static final long serialVersionUID = 1;

   /**
    * The empty default is what isGotoAny treats as "any exit".
    */
   public static final IPropertySet.Prop<Set<EgressDoor>> PROP_EXITS = new IPropertySet.Prop<>("GotoExits.EXITS", Collections.emptySet());

   public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(NAME, PROP_EXITS);

   private PropertySet d_props = new PropertySet();

   public GotoExits() {
      this(Collections.EMPTY_SET);
   }

   public GotoExits(Set<EgressDoor> exits) {
      super(null);
      set(PROP_EXITS, exits);
   }

   @Override public GotoExits clone() {
      GotoExits ge = (GotoExits)super.clone();
      // Gives the clone its own PropertySet instance, so later set calls on one object do not
      // reach the other.
      ge.d_props = (PropertySet)d_props.clone();
      return ge;
   }

   @Override public GotoExits getRestoreObj() { return clone(); }

   @Override public void restoreFrom(Object obj) {
      if (!(obj instanceof GotoExits))
         return;

      GotoExits ge = (GotoExits)obj;
      pauseUpdates();
      set(PROP_EXITS, ge.get(PROP_EXITS));
      setName(ge.getSetName());
      resumeUpdates();
   }

   /**
    * Unlike the other two actions here, this one reports itself as terminal and as required to be
    * last.
    */
   @Override public boolean mustBeLast()  { return true; }
   @Override public boolean isTerminal()  { return true; }
   @Override public boolean isImmediate() { return false; }

   /**
    * True when no specific doors are chosen.
    */
   public boolean isGotoAny() { return get(PROP_EXITS).isEmpty(); }

   public <T> T get(IPropertySet.Prop<T> p) { return (T)d_props.get(p); }
   public <T> void set(IPropertySet.Prop<T> p, T value) { 
      if (Objects.equals(get(p), value)) 
         return;

      d_props.setIfNotDefault(p, value);
      changedEvt(p);
   }

   @Override public Set<Object> getPropTypes(int options) { return PROP_TYPES; }

   @Override public <T> void setProperty(Object property, T value) {
      if (property instanceof IPropertySet.Prop)
         set((IPropertySet.Prop)property, value);
      else if (property == NAME)
         setName((String)value);
   }

   /**
    * Any key that is neither a Prop nor NAME yields NOT_SUPPORTED.
    */
   @Override public Object getProperty(Object property) {
      if (property instanceof IPropertySet.Prop)
         return get((IPropertySet.Prop)property);
      if (property == NAME)
         return getName();
      return NOT_SUPPORTED;
   }

   /**
    * One door named D1 gives "Exit <D1>", none gives "Exit <any>", and two or more give "Exit
    * <door set>".
    */
   @Override public String getName() {
      String name = super.getName();
      if (name == null) {
         Set<EgressDoor> exits = get(PROP_EXITS);
         if (exits.size() == 1)
            name = String.format(Intl.intl("Exit <%s>"), exits.iterator().next().getName());
         else if (exits.isEmpty())
            name = Intl.intl("Exit <any>");
         else
            name = String.format(Intl.intl("Exit <door set>"));
      }
      return name;
   }

   @Override public String getSetName() {
      return super.getName();
   }

   @Override public IDestination getDestination() {
      return new ExitDestination();
   }

   private class ExitDestination implements IDestination {
      private final Set<EgressDoor> d_exits;

      /**
       * Holds the same set reference the property set returns, and bases equality and hashCode on
       * it.
       */
      private ExitDestination() {
         d_exits = get(PROP_EXITS);
      }

      @Override public int hashCode() {
         return 0xf98a_f3ee ^ d_exits.hashCode();
      }

      @Override public boolean equals(Object obj) {
         return obj == this || (obj instanceof ExitDestination && ((ExitDestination)obj).getExits().equals(d_exits));
      }

      protected Set<EgressDoor> getExits() {
         return d_exits;
      }

      /**
       * Always null, so this destination never reports itself unreachable.
       */
      @Override public IUnreachable getUnreachable(IEgressComp source) {
         return null;
      }

      private IUnreachable allExitsUnreachable() {
         return new IUnreachable() {
            @Override public SimError getError(IMerlinObj source) {
               String name = MerlinUtil.getName(source);
               return new SimError(SimError.Level.MODERATE,
                     String.format(Intl.intl("\"%s\" cannot reach any exits."), name),
                     String.format(Intl.intl("Move \"%s,\" move the exits, or connect their rooms."), name), source);
            }
         };
      }

      private IUnreachable someExitsUnreachable(List<? extends IEgressConnector> exits) {
         return new IUnreachable() {
            @Override public SimError getError(IMerlinObj source) {
               // Collect the error sources into one array
               var objs = new IMerlinObj[1+exits.size()];
               for (int m = 0; m < exits.size(); m++)
                  objs[m] = (IMerlinObj)exits.get(m);
               objs[objs.length-1] = source;

               String name = MerlinUtil.getName(source);
               return new SimError(SimError.Level.MODERATE,
                     String.format(Intl.intl("\"%1$s\" cannot reach %2$d of its exits."), name, exits.size()),
                     String.format(Intl.intl("Move \"%1$s,\" move the unreachable exits, or connect their rooms."), name), objs);
            }
         };
      }

      @Override public Collection<? extends IEgressComp> getExitComponents() {
         return Collections.EMPTY_LIST;
      }
   }

   @Override public boolean surrogateEquals(Object comparable) {
      if (comparable == this)
         return true;
      // Uses instanceof rather than an exact class check, so a subclass instance can compare
      // equal; the raw names and the door sets must both match.
      if (!(comparable instanceof GotoExits))
         return false;
      GotoExits comparableBehavior = (GotoExits)comparable;
      return Objects.equals(getSetName(), comparableBehavior.getSetName()) &&
            theUtil.surrogateSetsEqual(get(PROP_EXITS), comparableBehavior.get(PROP_EXITS));
   }

   /**
    * Hash seeded with 7; for doors hashing to h1 and h2 it gives 31*(31*7+h1)+h2, so iteration
    * order matters.
    */
   private int surrogateHashCode() {
      int hash = 7;
      for (EgressDoor door : get(PROP_EXITS))
         hash = 31 * hash + theUtil.hashCode(door);
      return hash;
   }

   @Override public void replaceDependency(MerlinData md, Object old, Object replacement) {
      assert old != null;
      // Verify IMPL matches takeDepSnapshot!
      Set<EgressDoor> newExits = new LinkedIdentityHashSet<>(get(PROP_EXITS));
      newExits.remove(old);
      if (replacement != null && replacement instanceof EgressDoor)
         newExits.add((EgressDoor)replacement);
      
      setProperty(PROP_EXITS, newExits);
   }

   public void takeDepSnapshot(DepList deps) {
      // Registers the current exit set weakly; replaceDependency handles the swaps reported for
      // it.
      deps.add(DLink.WEAK, get(PROP_EXITS));
   }
}
