/*
 * Moves egress components between floors based on the minimum Z of their bounds, and picks or
 * creates the floor a component belongs to. chooseFloor snaps a height to a grid of
 * FloorSort.MIN_AUTO_FLOOR_DIST steps measured from a surrounding floor. It then reuses that
 * floor, moves the active floor of an otherwise empty model, or creates a new floor.
 * resortComponents relocates components whose current floor differs from the one findFloor gives,
 * rebuilding their intermediate group path under the new floor by name and deleting source groups
 * left empty. Floor selection is switched on and off by the FloorSort.AUTO_SELECT_FLOOR option in
 * md.floorSortOptions.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class FloorSortActions
{
   /**
    * Returns all {@link IEgressComp}s in objs that are descendents
    * of the current model's floors.
    */
   public static Collection<IEgressComp> getSortableObjs(final MerlinData md, Collection<? extends IMerlinObj> objs)
   {
      // Keeps only components whose ancestry in md.hierarchy reaches md.floors, so components
      // outside the floors tree are dropped.
      return MerlinUtil.flatten(objs, IEgressComp.class, new Predicate<IEgressComp>()
      {
         @Override
         public boolean test(IEgressComp o)
         {
            return md.hierarchy.isDescendent(md.floors, o);
         }
      });
   }

   /**
    * For each of the components in comps, calls {@link #chooseFloor(MerlinData, IEgressComp)}.
    * The components are then sorted by floor (see {@link #resortComponents(MerlinData, Collection, Collection)}
    * and put back into the tree.
    */
   public static void updateComponentFloors(MerlinData md, Collection<? extends IEgressComp> comps)
   {
      if (!md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
         return;

      // chooseFloor runs first for its side effects, since it may create a floor or move the
      // active floor's working Z. Its result is discarded, and resortComponents finds the target
      // again with findFloor.
      for (IEgressComp comp : comps)
         chooseFloor(md, comp);
      resortComponents(md, comps, md.floors.getMembers(Floor.class));
   }

   /**
    * Moves each component whose floor, found from its bounds, is in allowedFloors but differs from
    * its current parent floor. Moves are batched per destination group and appended after that
    * group's existing children. Afterwards every source group that was replicated and is now empty
    * is deleted. Returns at once when either collection is empty.
    */
   @SuppressWarnings("unchecked")
   public static void resortComponents(MerlinData md, Collection<? extends IEgressComp> components, Collection<? extends Floor> allowedFloors)
   {
      if (components.isEmpty() || allowedFloors.isEmpty())
         return;

      // Reuses allowedFloors when it is already a Set, so the contains check below does not scan a
      // list; otherwise it copies the floors into an identity set.
      Set<? extends Floor> floors =
         allowedFloors instanceof Set ? (Set<? extends Floor>) allowedFloors : new IdentityHashSet<Floor>(allowedFloors);
      components = new ArrayList<IEgressComp>(components);
      // Filled by getNewGroup with (destination floor, source group) keys; those keys later supply
      // the source groups that are checked for emptiness.
      Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap = new LinkedIdentityHashMap<Pair<Floor,Composite<?>>, Composite<?>>();
      Map<Composite<ICompElement>, List<IEgressComp>> moves = new LinkedIdentityHashMap<Composite<ICompElement>, List<IEgressComp>>();
      for (IEgressComp comp : components)
      {
         Floor desiredFloor = findFloor(md, comp);
         // A desired floor outside the allowed set leaves the component where it is, as does a
         // component already on its desired floor.
         if (floors.contains(desiredFloor) && getParentFloor(md, comp) != desiredFloor)
         {
            Composite<ICompElement> moveToGroup = (Composite<ICompElement>) getMoveToGroup(md, desiredFloor, comp, groupMap);
            moves.computeIfAbsent(moveToGroup, g -> new ArrayList<>()).add(comp);
         }
      }

      // Inserting at the current child count appends each batch after the group's existing
      // children.
      for (Map.Entry<Composite<ICompElement>, List<IEgressComp>> entry : moves.entrySet())
         ChangeGroupAction.move(md, entry.getValue(), entry.getKey(), entry.getKey().getChildren().size());

      // remove old empty groups
      Set<Composite<?>> delGroups = new LinkedIdentityHashSet<Composite<?>>();
      // Only source groups that were replicated under a new floor are candidates. A component
      // sitting directly under its floor adds no entry, so a floor is never deleted here.
      for (Pair<Floor, Composite<?>> oldGroup : groupMap.keySet())
         if (oldGroup.v2.isEmpty())
            delGroups.add(oldGroup.v2);
      Delete.deleteAll(md, delGroups);
   }

   /**
    * Walks up md.hierarchy until it reaches a Floor; returns null when comp has no Floor ancestor.
    */
   private static Floor getParentFloor(MerlinData md, Object comp)
   {
      Object parent = md.hierarchy.getParent(comp);
      while (parent != null && !(parent instanceof Floor))
         parent = md.hierarchy.getParent(parent);
      return (Floor)parent;
   }

   // create or find the group of parents of comp needed to move comp to newFloor
   // returns the lowermost group, or newFloor if no other intermediate groups are necessary
   private static Composite<?> getMoveToGroup(MerlinData md, Floor newFloor,
      IMerlinObj obj, Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap)
   {
      // Example: for a path ending F1, G1, G2, comp and a move to F2, the loop skips everything up
      // to and including F1. It then resolves G1 under F2 and G2 under that, and returns the G2
      // counterpart.
      Object[] path = md.hierarchy.getPath(obj);

      // replicate all ancestors of comp that lie below its floor
      Composite<?> currGroup = newFloor;
      boolean replicatingGroups = false;
      // The last path element is obj itself and is never replicated.
      for (int m = 0; m < path.length - 1; m++)
      {
         Object oldParent = path[m];
         // The Floor entry itself only switches replication on, and only the groups after it are
         // mirrored. With no Floor on the path, newFloor is returned unchanged.
         if (!replicatingGroups)
            replicatingGroups |= oldParent instanceof Floor;
         else
         {
            Composite<?> oldGroup = (Composite<?>)oldParent;
            Composite<?> newGroup = getNewGroup(md, newFloor, currGroup, oldGroup, groupMap);
            assert newGroup != null;

            currGroup = newGroup;
         }
      }

      return currGroup;
   }

   /**
    * Resolves oldGroup's counterpart under parent in this order: the groupMap entry for (newFloor,
    * oldGroup), then an existing Composite child of parent with the same name, and only then a new
    * GeomComposite named like oldGroup. The result is stored in groupMap in every case, so the
    * source group is later checked for emptiness.
    */
   private static Composite<?> getNewGroup(MerlinData md, Floor newFloor, Composite<?> parent,
      Composite<?> oldGroup, Map<Pair<Floor, Composite<?>>, Composite<?>> groupMap)
   {
      Composite<?> newGroup = groupMap.get(new Pair<Floor, Composite<?>>(newFloor, oldGroup));
      if (newGroup == null)
      {
         newGroup = findGroup(parent, oldGroup.getName());
         if (newGroup == null)
         {
            newGroup = new GeomComposite<>(oldGroup.getName());
            // Records an undo entry that deletes the new group from parent, so undo removes groups
            // this method created.
            Undo.insertUndoEntry_delete(md, parent, newGroup);
            parent.add(newGroup);
         }

         groupMap.put(new Pair<Floor, Composite<?>>(newFloor, oldGroup), newGroup);
      }
      return newGroup;
   }

   private static Composite<?> findGroup(Composite<?> parent, String name)
   {
      // Matches only direct Composite members of parent by exact name; when names repeat, the
      // first match wins.
      Collection<Composite> members = parent.getMembers(Composite.class);
      for(Composite<?> member : members)
         if (member.getName().equals(name))
            return member;
      return null;
   }

   /**
    * Like {@link #chooseFloor(MerlinData, IEgressComp)}, but returns the
    * group that comp should be added to.
    */
   public static Composite<?> chooseGroup(MerlinData md, IEgressComp comp)
   {
      Floor floor = chooseFloor(md, comp);
      // A component staying on its floor keeps its current parent group, possibly a subgroup. A
      // different floor sends it to that floor's working geometry group.
      if (floor == getParentFloor(md, comp))
         return (Composite<?>)md.hierarchy.getParent(comp);
      else
         return floor.getWorkingGeomGroup();
   }

   /**
    * Returns the floor on which comp should be placed.  Creates a new floor
    * if appropriate.
    */
   public static Floor chooseFloor(MerlinData md, IEgressComp comp)
   {
      // With automatic selection on and valid bounds, the floor comes from the component's lowest
      // Z and may be newly created. Otherwise the component keeps its current floor, falling back
      // to the active floor when it has none.
      if (md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
      {
         AABox bounds = comp.getBounds();
         if (bounds.isValid())
         {
            UnitDouble z = new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT);
            return chooseFloor(md, z);
         }
      }

      Floor existing = getParentFloor(md, comp);
      if (existing != null)
      {
         return existing;
      }

      return md.activeFloor();
   }

   /**
    * Returns the floor that will be used to house the entity at location z.
    * If necessary, a new floor is created.  The location z will be rounded
    * to a multiple of FloorSort.MIN_AUTO_FLOOR_DIST from the nearby floor.
    */
   public static Floor chooseFloor(MerlinData md, UnitDouble z)
   {
      if (!md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR))
         return md.activeFloor();

      // surrFloors[0] is treated as the floor below z and surrFloors[1] as the one above; index 0
      // is null when no floor lies beneath.
      Floor[] surrFloors = md.floors.getSurroundingFloors(z);
      // z is snapped before any decision, so reused, moved and created floors all sit on the
      // MIN_AUTO_FLOOR_DIST grid.
      z = calcFloorLoc(md, surrFloors, z);

      // When the floors tree holds a single object and the active floor is still at 0 m, the
      // active floor is moved to z with an undo entry instead of a second floor being added.
      if (isEmptyModel(md))
      {
         Undo.insertUndoEntry_propRestore(md, Arrays.asList(md.floors.getActive()), Floor.WORKING_Z);
         md.floors.getActive().setWorkingZ(z);
         return md.floors.getActive();
      }

      if (shouldCreateNewFloor(md, z, surrFloors))
         return NewFloor.createFloor(md, z, false, false);

      // Otherwise the lower surrounding floor is reused, or the upper one when nothing lies below.
      return findFloor(surrFloors);
   }

   private static boolean isEmptyModel(MerlinData md)
   {
      // return true if the floors have only one descendent
      // and the active floor is still at z = 0
      return hasExactlyOneDescendent(md.floors, IMerlinObj.class) &&
         md.floors.getActive().getWorkingZ().equals(new UnitDouble(0, SI.METER));
   }

   private static boolean hasExactlyOneDescendent(Composite<?> c, Class<?> type)
   {
      // The iterator is advanced at most twice, enough to tell zero, one or more descendants
      // apart.
      Iterator<?> it = c.getDeepMembers(type).iterator();
      if (!it.hasNext())
         return false;
      it.next();
      return !it.hasNext(); // true only if there was exactly one
   }

   /**
    * Returns true when auto-creation is on and either no floor lies below z or no surrounding
    * floor is closer than MIN_AUTO_FLOOR_DIST, with 1e-6 tolerance. Example: a snapped z equal to
    * the lower floor's Z gives dist 0, so that floor is reused.
    */
   private static boolean shouldCreateNewFloor(MerlinData md, UnitDouble z, Floor[] surrFloors)
   {
      if (md.floorSortOptions.get(FloorSort.AUTO_CREATE_FLOOR))
      {
         if (surrFloors[0] == null) // creating a new floor underneath the others
            return true;

         double minDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
         for (Floor floor : surrFloors)
            if (floor != null)
            {
               double dist = floor.getWorkingZ().diff(z).getValue(Geometry.LENGTH_UNIT);
               if (theUtil.lt(dist, minDist, 1e-06))
                  return false;
            }
         return true;
      }
      else
         return false;
   }

   /**
    * Rounds z down to baseZ plus a whole multiple of minDist, except that a value within 1e-6 of
    * the next multiple up snaps to it. Example with baseZ 0 and minDist 3: z 7.5 gives div 2.5,
    * and ceil 9 is not close, so the result is 6. z 5.9999999 gives ceil 6, which matches, so the
    * result is 6. With the upper floor as base, dist is negative and the value still rounds down:
    * baseZ 10, z 5 gives div about -1.67 and result 4.
    */
   private static UnitDouble calcFloorLoc(MerlinData md, Floor[] surrFloors, UnitDouble zUnit)
   {
      Floor baseFloor = findFloor(surrFloors);
      double z = zUnit.getValue(Geometry.LENGTH_UNIT);
      double baseZ = baseFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
      double dist = z - baseZ;
      double minDist = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
      double div = (dist/minDist);
      double ceilZ = baseZ + minDist * (Math.ceil(div));
      if (theUtil.eq(z, ceilZ, 1e-06))
         return new UnitDouble(ceilZ, Geometry.LENGTH_UNIT);

      double floorZ = baseZ + minDist * (Math.floor(div));
      return new UnitDouble(floorZ, Geometry.LENGTH_UNIT);
   }

   public static Floor findFloor(MerlinData md, UnitDouble z)
   {
      return findFloor(md.floors.getSurroundingFloors(z));
   }

   private static Floor findFloor(Floor[] surrFloors)
   {
      // Prefers the floor at index 0 (below) over index 1.
      return surrFloors[0] != null ? surrFloors[0] : surrFloors[1];
   }

   /**
    * Returns the {@link Floor} that the specified entity is on.
    */
   public static Floor findFloor(MerlinData md, IEgressComp comp)
   {
      // Components with invalid bounds map to the active floor. The others are looked up by their
      // minimum Z, without snapping and without creating floors.
      AABox bounds = comp.getBounds();
      if (!bounds.isValid())
         return md.activeFloor();

      return findFloor(md, new UnitDouble(bounds.getMinZ(), Geometry.LENGTH_UNIT));
   }
}
