/*
 * Moves or copies model objects by geometric transforms and keeps the model consistent afterwards.
 * getValidObjs turns the current selection into the objects to transform: floors and top-level
 * groups become their members, elevator doors and rooms are dropped, and only objects holding
 * geometry are kept. transform either changes the objects in place with one transform, or makes
 * one copy per transform through the recursive copy method, recording each original-to-copy pair
 * in a map. fixRefs then uses that map to point copied agents, behaviors and occupant sources at
 * the copies. Both paths then subtract the moved or new rooms from rooms they intersect and
 * reassign component floors.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import lombok.SneakyThrows;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class TransformAction extends AMerlinOp {
	@Override
	public void run(MerlinApp app, MerlinData md) {

	}

	/**
	 * Flattens the objects to every geometry source inside them and returns whatever
	 * QueuePath.pruneQueueTransforms keeps of that list.
	 */
	public static Collection<IMerlinGeomSrc> getGeom(MerlinData md,
			Collection<? extends IMerlinObj> objs) {
		return QueuePath.pruneQueueTransforms(md,
				MerlinUtil.flatten(objs, IMerlinGeomSrc.class));
	}

	/**
	 * The order matters: roots are expanded before filtering, so a floor is judged by its members
	 * rather than being kept or dropped as a whole.
	 */
	public static Set<IMerlinObj> getValidObjs(MerlinData md) {
		Set<IMerlinObj> selObjs = md.selection.getSelected(IMerlinObj.class);
		flattenRoots(md, selObjs);
		modifySelElevatorComponents(md, selObjs);
		// A composite passes only if it has at least one geometry source somewhere among its deep
		// members; any other object passes only if it is itself a geometry source.
		return MerlinUtil.filter(selObjs, new Predicate<IMerlinObj>() {
			@Override
			public boolean test(IMerlinObj o) {
				if (o instanceof Composite) {
					return !((Composite<?>) o).getDeepMembers(IMerlinGeomSrc.class)
							.isEmpty();
				} else {
					return o instanceof IMerlinGeomSrc;
				}
			}
		});
	}

	/**
	 * Modifies the current selection. Whenever all children of a parent are
	 * selected, the children are replaced by the parent (unless the parent or
	 * one of its ancestors is already selected). This is repeated until the
	 * selection no longer changes.<br>
	 * The selection is changed and the new selection returned.
	 */
	private static Collection<? extends IMerlinObj> promoteSelection(MerlinData md,
			Set<IMerlinObj> selection) {
		Set<IMerlinObj> newSelObjs = new LinkedIdentityHashSet();
		List<Object> remSelObjs = new ArrayList<Object>();
		Set<IMerlinObj> testParents = new LinkedIdentityHashSet();

		// Each pass promotes parents whose children are all selected. Example: if group G has
		// children A and B and both are selected, G replaces them, and the next pass then tests
		// G's parent. Passes repeat until one promotes nothing.
		while (true) {
			for (IMerlinObj obj : selection) {
				if (newSelObjs.contains(obj)) {
					continue;

				}
				Object parent = md.hierarchy.getParent(obj);
				if (parent instanceof IMerlinObj) {
					testParents.add((IMerlinObj) parent);

				}
			}

			// A parent is promoted only if it is not already covered by the selection or by this
			// pass's promotions, and all of its children are selected.
			for (IMerlinObj parent : testParents) {
				if (!containsAncestor(newSelObjs, selection, md, parent)
						&& selection.containsAll(md.hierarchy.getChildren(parent))) {
					newSelObjs.add(parent);
					remSelObjs.addAll(md.hierarchy.getChildren(parent));

				}
			}

			// The same set instance that was passed in is mutated and returned, not a copy.
			if (newSelObjs.isEmpty() && remSelObjs.isEmpty()) {
				return selection;
			} else {
				selection.removeAll(remSelObjs);
				selection.addAll(newSelObjs);
				newSelObjs.clear();
				remSelObjs.clear();
				testParents.clear();

			}
		}
	}

	/**
	 * Walks up from obj itself through its hierarchy parents and returns true as soon as obj or an
	 * ancestor is in either set; the walk ends when the parent is not an IMerlinObj.
	 */
	private static boolean containsAncestor(Set<IMerlinObj> set1,
			Set<IMerlinObj> set2, MerlinData md, Object obj) {
		while (obj instanceof IMerlinObj) {
			if (set1.contains(obj) || set2.contains(obj)) {
				return true;

			}
			obj = md.hierarchy.getParent(obj);

		}
		return false;
	}

	/**
	 * Changes are collected in lists and applied after the loop, so the set is never modified
	 * while it is being iterated.
	 */
	private static void flattenRoots(MerlinData md, Set<IMerlinObj> objs) {
		List<IMerlinObj> toAdd = new ArrayList<IMerlinObj>();
		List<IMerlinObj> toRemove = new ArrayList<IMerlinObj>();
		for (IMerlinObj obj : objs) {
			flattenRoots(md, obj, toAdd, toRemove);

		}
		objs.removeAll(toRemove);
		objs.addAll(toAdd);
	}

	/**
	 * Returns true when obj was a root and has been replaced by its members. Nested roots are
	 * expanded recursively, so only non-root members are added. Example: a top-level group T
	 * holding floor F with rooms R and S is replaced by R and S, and T and F are both removed.
	 */
	private static boolean flattenRoots(MerlinData md, IMerlinObj obj,
			List<IMerlinObj> addObjs, List<IMerlinObj> removeObjs) {
		if (!(obj instanceof Composite)) {
			return false;
		} else {
			Composite<? extends ICompElement> group = (Composite<? extends ICompElement>) obj;
			if (isDuplicateRoot(md, group)) {
				removeObjs.add(group);
				for (IMerlinObj child : group.getMembers()) {
					if (!flattenRoots(md, child, addObjs, removeObjs)) {
						addObjs.add(child);

					}
				}
				return true;
			} else {
				return false;

			}
		}
	}

	/**
	 * A root is any Floor or any direct child of the model data.
	 */
	private static boolean isDuplicateRoot(MerlinData md, Composite<?> group) {
		return group instanceof Floor || md.getChildren().contains(group);
	}

	/**
	 * Elevator doors and rooms are removed from the selection; copyElevator transforms the rooms
	 * and doors of an elevator itself.
	 */
	private static void modifySelElevatorComponents(MerlinData md, Set<IMerlinObj> objs) {
		List<IMerlinObj> toRemove = new ArrayList<IMerlinObj>();
		toRemove.addAll(theUtil.filter(objs, ElevatorDoor.class));
		toRemove.addAll(theUtil.filter(objs, ElevatorRoom.class));
		objs.removeAll(toRemove);
	}

	/**
	 * With numCopies 0, the objects are transformed in place by the single transform and an empty
	 * list is returned. Otherwise, each transform produces one copy, and one list per copy holds
	 * the new top-level objects.
	 */
	public static List<List<IMerlinObj>> transform(MerlinApp app, MerlinData md,
			Consumer<? super EgressRoom> toClean, Collection<? extends IMerlinObj> objs,
			int numCopies, TransformInfo... xforms) {
		return transformImpl(app, md, toClean, objs, numCopies, xforms);

	}

	/**
	 * Sets bit 1 when none of the transforms contains a scaling step, and leaves it clear
	 * otherwise. With no transforms, allMatch is true and the result is 1. The value is passed to
	 * SubtractAction.subtract.
	 */
	public static int getSubtractOptions(TransformInfo... xforms) {
		int sopts = 0;
		boolean noScaling =
				Stream.of(xforms).map(ti -> ti.xform).allMatch(xform -> TransformUtil
						.findTransformLastToFirst(xform,
								TransformUtil.SCALING_FILTER) == null);
		if (noScaling) {
			sopts |= 1;

		}
		return sopts;
	}

	private static List<List<IMerlinObj>> transformImpl(MerlinApp app, MerlinData md,
			Consumer<? super EgressRoom> toClean, Collection<? extends IMerlinObj> objs,
			int numCopies, TransformInfo... xforms) {
		// Either an in-place move with exactly one transform, or one transform per copy: for
		// example, 3 copies need 3 transforms.
		assert numCopies == 0 && xforms.length == 1 || xforms.length == numCopies;
		int sopts = getSubtractOptions(xforms);

		// single transform, don't copy
		if (numCopies == 0) {
			// The restore undo entry is inserted before any geometry is changed.
			Collection<IRestorable> rest =
					MerlinUtil.flatten(objs, IRestorable.class);
			Undo.insertUndoEntry_restore(md, rest);
			TransformInfo xform = xforms[0];
			List<EgressRoom> subtractors = new ArrayList<EgressRoom>();
			// Every geometry source is transformed, and the moved rooms are collected so they can
			// cut into rooms they now overlap.
			for (IMerlinGeomSrc src : getGeom(md, objs)) {
				src.transform(xform);

				if (src instanceof EgressRoom) {
					subtractors.add((EgressRoom) src);

				}
			}

			// subtract transformed rooms from any room they may now be
			// intersecting
			SubtractAction.subtract(app, md, sopts, toClean, subtractors);

			// update component floors for this new position
			Collection<IEgressComp> sortable =
					FloorSortActions.getSortableObjs(md, objs);
			FloorSortActions.updateComponentFloors(md, sortable);
			return Collections.emptyList();
		}

		// copy and transform objects once per transform
		Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet(objs);

		// get a filter to prevent transforms of behavior geometry which is
		// not itself being copied
		Predicate<IMerlinObj> xformFilter = modifyCopyObjs(md, srcObjs);

		List<List<IMerlinObj>> newObjs = new ArrayList<List<IMerlinObj>>(numCopies);

		int copy = 0;
		for (TransformInfo ti : xforms) {
			// A fresh map per copy confines reference fixing to the objects of that copy.
			Map<IMerlinObj, IMerlinObj> copyMap = new LinkedIdentityHashMap();
			List<IMerlinObj> copiedObjs = new ArrayList<IMerlinObj>(objs.size());
			newObjs.add(copiedObjs);
			// The counter is 1-based, so with the pattern "_%s" the first copy gets "_1" and the
			// second "_2".
			copy++;
			String copyNamePostfix = String.format(Intl.intl("_%s"), copy);

			for (IMerlinObj obj : srcObjs) {
				IMerlinObj newObj = copy(md, copyMap, ti, xformFilter, obj);
				// When copy yields the original instance, it is not renamed or added to its parent
				// a second time.
				if (newObj == obj) {
					continue;
				}
				renameCopy(newObj, copyNamePostfix);
				// The parent of each original is assumed to be a Composite. The copy is placed
				// beside the original, and a delete undo entry is inserted before the add.
				Composite<?> parent =
						(Composite<?>) md.hierarchy.getParent(obj);
				Undo.insertUndoEntry_delete(md, parent, newObj);
				parent.add((ICompElement) newObj);
				copiedObjs.add(newObj);

			}

			// Runs after every object of this copy exists, so the map is complete when references
			// among the copies are redirected.
			fixRefs(srcObjs, copyMap);

			// set a new random color for each copied room
			for (EgressRoom newRoom : MerlinUtil.flatten(copiedObjs,
					EgressRoom.class)) {
				newRoom.setColor(theUtil.newRandomColor());

			}
		}

		// update component floors for the newly transformed components
		List<IEgressComp> sortableComps = new ArrayList<IEgressComp>();
		// The floors of all copies are updated in a single call.
		for (List<IMerlinObj> xformedObjs : newObjs) {
			sortableComps
					.addAll(FloorSortActions.getSortableObjs(md, xformedObjs));

		}
		FloorSortActions.updateComponentFloors(md, sortableComps);

		// For copy m, the rooms of m and of every later copy are subtracted. With 3 copies, pass 0
		// uses copies 0, 1 and 2, pass 1 uses 1 and 2, and pass 2 uses 2 only. Each room is first
		// handed to toClean.
		for (int m = 0; m < newObjs.size(); m++) {
			List<IMerlinObj> xformedObjs = new ArrayList<IMerlinObj>(newObjs.get(m));

			// get objects of the current and all following copies
			for (int n = m + 1; n < newObjs.size(); n++) {
				xformedObjs.addAll(newObjs.get(n));

			}

			// subtract the rooms of these copies from any rooms they intersect
			Collection<EgressRoom> newXformedRooms =
					MerlinUtil.flatten(xformedObjs, EgressRoom.class);
			newXformedRooms.forEach(toClean);
			SubtractAction.subtract(app, md, sopts, toClean, newXformedRooms);
		}

		// The selection is replaced by the copies; only copies that still have a parent are
		// selected.
		md.selection.clear();
		for (List<IMerlinObj> xformedObjs : newObjs) {
			for (IMerlinObj obj : xformedObjs) {
				if (md.hierarchy.getParent(obj) != null) {
					md.selection.select(obj);

				}
			}
		}

		return newObjs;
	}

	/**
	 * Appends the postfix to every named object, so "Room" becomes "Room_1". It recurses into the
	 * children of non-composite objects only, so the members of a copied Composite keep their
	 * names.
	 */
	private static void renameCopy(IMerlinObj newObj, String copyNamePostfix) {
		if (newObj instanceof INamed) {
			String newName = ((INamed) newObj).getName() + copyNamePostfix;
			((INamed) newObj).setName(newName);

		}
		if (!(newObj instanceof Composite)) {
			for (IMerlinObj child : newObj.getChildren()) {
				renameCopy(child, copyNamePostfix);

			}
		}
	}

	/**
	 * Lombok's SneakyThrows lets checked exceptions from clone propagate without being declared.
	 */
	@SneakyThrows
	private static IMerlinObj copy(MerlinData md, Map<IMerlinObj, IMerlinObj> copyMap,
			TransformInfo ti, Predicate<IMerlinObj> xformFilter, IMerlinObj obj) {

		IMerlinObj copiedObj;

		// Elevators and queue paths are tested before the generic Composite and geometry branches,
		// so they get their specialised copying. Every result is stored in copyMap under its
		// original.
		if (obj instanceof Elevator) {
			copiedObj = copyElevator((Elevator) obj, ti, copyMap);
		} else if (obj instanceof QueuePath) {
			copiedObj = copyQueuePath(md, (QueuePath) obj, ti, copyMap);
		} else if (obj instanceof QueuePathNode) {
			copiedObj = copyQueuePathNode(md, (QueuePathNode) obj, ti);
		} else if (obj instanceof Composite) {
			// clone the group, then replace its members with copies of the
			// original members
			Composite<? extends ICompElement> group =
					(Composite<? extends ICompElement>) obj;
			Composite<? extends ICompElement> newGroup =
					(Composite<? extends ICompElement>) group.clone();
			// The cloned group is emptied and refilled with recursive copies, so no member
			// instance is shared with the original group.
			newGroup.clear();
			for (ICompElement child : group.getMembers()) {
				newGroup.add((ICompElement) copy(md, copyMap, ti, xformFilter, child));

			}
			copiedObj = newGroup;
		} else if (obj instanceof IMerlinGeomSrc) {
			IMerlinGeomSrc newObj = (IMerlinGeomSrc) ((IMerlinGeomSrc) obj).clone();
			// Geometry rejected by xformFilter, such as a behavior's geometric action that is not
			// itself being copied, is cloned but left at its original position.
			if (xformFilter.test(obj)) {
				newObj.transform(ti);

			}
			copiedObj = (IMerlinObj) newObj;
		} else {
			copiedObj = (IMerlinObj) obj.clone();

		}

		copyMap.put(obj, copiedObj);
		return copiedObj;
	}

	/**
	 * Transforms a clone of the node's geometry. When the result is a point, it looks for a room
	 * along a tiny vertical segment from 1e-6 above the point to 1e-6 below it. The node is
	 * attached to the room found, with that room's face normal, or otherwise to no room with the
	 * +Z normal.
	 */
	private static QueuePathNode copyQueuePathNode(MerlinData md,
			QueuePathNode originalNode, TransformInfo ti) {
		QueuePathNode copiedNode = originalNode.clone();
		IGeomNode xFormGeom = copiedNode.getGeom().transform(ti);
		if (xFormGeom.getLocalGeom() instanceof Point) {
			Point3d pointLoc = ((Point) xFormGeom.getLocalGeom()).loc;
			GeomUtil.FindResult roomInfo = GeomUtil.findRoom(md,
					new Point3d(pointLoc.x, pointLoc.y, pointLoc.z + 1e-6),
					new Point3d(pointLoc.x, pointLoc.y, pointLoc.z - 1e-6), 1);
			if (roomInfo != null) {
				copiedNode.setLocation(roomInfo.room, roomInfo.faceNormal, pointLoc);
			} else {
				copiedNode.setLocation(null, GeomConstants.VEC3D_ZPOS, pointLoc);
			}
		}
		return copiedNode;
	}

	/**
	 * Each node is copied separately and mapped to its copy, so references to individual nodes can
	 * be redirected; copy() maps the path itself.
	 */
	private static QueuePath copyQueuePath(MerlinData md, QueuePath obj, TransformInfo ti,
			Map<IMerlinObj, IMerlinObj> copyMap) {
		QueuePath copiedPath = obj.clone();
		copiedPath.clear();

		for (QueuePathNode originalNode : obj.getMembers(QueuePathNode.class)) {
			QueuePathNode copiedNode = copyQueuePathNode(md, originalNode, ti);
			copyMap.put(originalNode, copiedNode);
			copiedPath.add(copiedNode);

		}
		return copiedPath;
	}

	/**
	 * Each elevator room is cloned deeply and transformed, together with its elevator doors.
	 * roomClones maps old rooms to new ones so that the discharge room, the init room and the
	 * level priority point at the new rooms.
	 */
	private static Elevator copyElevator(Elevator obj, TransformInfo ti,
			Map<IMerlinObj, IMerlinObj> copyMap) {
		Elevator newElevator = (Elevator) obj.clone();

		Map<ElevatorRoom, ElevatorRoom> roomClones = new LinkedIdentityHashMap();
		for (ElevatorRoom er : obj.getMembers(ElevatorRoom.class)) {
			// get a deep clone for this elevator room and transform it
			ElevatorRoom clone = er.clone(true, true, copyMap);
			clone.transform(ti);
			for (ElevatorDoor door : MerlinUtil.filter(clone.getDoors(),
					ElevatorDoor.class)) {
				door.transform(ti);

			}

			// add to clones map, copy map, add to elevator, copy level data
			roomClones.put(er, clone);
			copyMap.put(er, clone);
			newElevator.add(clone);
			// The copy takes over the level data of the original room.
			newElevator.setLevelData(clone, obj.getLevelData(er));

		}

		// set discharge room and init room
		newElevator.setDischargeRoom(roomClones.get(obj.getDischargeRoom()));
		newElevator.setInitRoom(roomClones.get(obj.getInitRoom()));

		// set level priorities if any
		if (!obj.getLevelPriority().isEmpty()) {
			List<ElevatorRoom> oldPriority = obj.getLevelPriority();
			List<ElevatorRoom> newPriority = new ArrayList<ElevatorRoom>(oldPriority.size());
			for (ElevatorRoom er : oldPriority) {
				newPriority.add(roomClones.get(er));

			}
			newElevator.setLevelPriority(newPriority);
		}
		return newElevator;
	}

	/**
	 * Mutates copyObjs and returns a filter that rejects the excluded objects. Example: when room
	 * R is copied and behavior B has a GotoRooms action targeting R plus a geometric action A that
	 * is not being copied, B joins the copy set, and the copy of A is not transformed.
	 */
	private static Predicate<IMerlinObj> modifyCopyObjs(MerlinData md,
			Set<IMerlinObj> copyObjs) {
		// Behaviors referenced by the copied objects are copied as a whole
		// if they are copied themselves or reference copied objects. Geometric
		// behavior actions that are not being copied are excluded from the
		// transform.
		Set<IMerlinObj> excludeObjs = new IdentityHashSet();
		Set<Behavior> behaviorsInUse = new LinkedIdentityHashSet();
		Dependencies.getObjReferences(copyObjs, Behavior.class,
				Predicates.alwaysTrue(), (src, target) -> behaviorsInUse.add(target));
		if (!behaviorsInUse.isEmpty()) {
			Set<IMerlinObj> flattened = new LinkedIdentityHashSet(
					MerlinUtil.flatten(copyObjs, IMerlinObj.class));
			// This is the same set as behaviorsInUse, so removing through the iterator prunes it
			// in place, keeping only the behaviors to copy.
			Set<Behavior> copyBehaviors = behaviorsInUse;
			Iterator<Behavior> bit = copyBehaviors.iterator();
			while (bit.hasNext()) {
				Behavior behavior = bit.next();
				if (getCopyBehavior(behavior, flattened)) {
					getExcludeCopyObjs(behavior, flattened, excludeObjs);
				} else {
					bit.remove();

				}
			}

			// members of copied behaviors are only copied through their
			// behavior
			for (Behavior behavior : copyBehaviors) {
				// Removing the members stops them from being copied a second time, because copying
				// the behavior already copies them as part of the Composite.
				copyObjs.removeAll(behavior.getDeepMembers(IMerlinObj.class));

			}

			// re-add copy behaviors
			copyObjs.addAll(copyBehaviors);

		}

		return Filters.reject(excludeObjs);
	}

	/**
	 * Returns true if the behavior is itself copied, or if any of its actions targets a copied
	 * elevator, room, occupant target or exit, or is itself a copied geometric action. It stops at
	 * the first match.
	 */
	private static boolean getCopyBehavior(Behavior behavior,
			Set<? extends IMerlinObj> flattenedCopyObjs) {
		if (flattenedCopyObjs.contains(behavior)) {
			return true;
		} else {
			for (IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class)) {
				if (action instanceof GotoElevators) {
					GotoElevators ge = (GotoElevators) action;
					for (Elevator el : ge.getElevators()) {
						if (flattenedCopyObjs.contains(el)) {
							return true;

						}
					}
				} else if (action instanceof GotoRooms) {
					GotoRooms gr = (GotoRooms) action;
					for (IEgressOccupiable room : gr.getRooms()) {
						if (flattenedCopyObjs.contains(room)) {
							return true;

						}
					}
				} else if (action instanceof GotoOccTarget) {
					GotoOccTarget gol = (GotoOccTarget) action;
					for (OccTarget target : gol.get(GotoOccTarget.PROP_TARGETS)) {
						if (flattenedCopyObjs.contains(target)) {
							return true;

						}
					}
				} else if (action instanceof GotoExits) {
					GotoExits ge = (GotoExits) action;
					for (EgressDoor exit : ge.get(GotoExits.PROP_EXITS)) {
						if (flattenedCopyObjs.contains(exit)) {
							return true;

						}
					}
				} else if (action instanceof IMerlinGeomSrc) {
					if (flattenedCopyObjs.contains(action)) {
						return true;

					}
				}
			}
		}
		return false;
	}

	/**
	 * Adds the geometric actions of a behavior that are not among the copied
	 * objects to the exclusion set.
	 */
	private static void getExcludeCopyObjs(Behavior behavior,
			Set<? extends IMerlinObj> flattenedCopyObjs,
			Set<IMerlinObj> excludeCopyObjs) {
		// Deep members are scanned, so actions nested at any depth are covered.
		for (IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class)) {
			if (action instanceof IMerlinGeomSrc
					&& !flattenedCopyObjs.contains(action)) {
				excludeCopyObjs.add(action);
			}
		}
	}

	/**
	 * Walks the flattened originals, including nested members, and looks up each copy. Originals
	 * without a copy are skipped, and only copied agents, behaviors and occupant sources are
	 * updated.
	 */
	@SuppressWarnings("unchecked")
	private static void fixRefs(Collection<? extends IMerlinObj> copyObjs,
			Map<IMerlinObj, IMerlinObj> copyMap) {
		for (IMerlinObj obj : MerlinUtil.flatten(copyObjs, IMerlinObj.class)) {
			obj = copyMap.get(obj);
			if (obj == null) {
				continue;

			} else if (obj instanceof EgressAgent) {
				fixRefs(copyMap, (EgressAgent) obj);
			} else if (obj instanceof Behavior) {
				fixRefs(copyMap, (Behavior) obj);
			} else if (obj instanceof OccSourceObj) {
				fixRefs(copyMap, (OccSourceObj) obj);

			}
		}
	}

	/**
	 * The component is redirected only when its copy is an IEgressComp.
	 */
	@SuppressWarnings("unchecked")
	private static void fixRefs(Map<IMerlinObj, IMerlinObj> copyMap, OccSourceObj os) {
		IEgressComp comp = os.getComponent();
		if (comp != null) {
			IMerlinObj copy = copyMap.get(comp);
			if (copy instanceof IEgressComp) {
				os.set(OccSourceObj.PROP_COMPONENT, (IEgressComp) copy);

			}
		}
		IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
		Map<Behavior, Double> dist = behaviors.getWeights();
		// The map is created only once a behavior turns out to have a copy, and the urn is
		// replaced only then. Example: {B1:0.7, B2:0.3} with B1 copied to B1' becomes {B2:0.3,
		// B1':0.7}, because the linked map re-adds the entry at the end.
		Map<Behavior, Double> newDist = null;
		for (Map.Entry<Behavior, Double> entry : dist.entrySet()) {
			IMerlinObj copy = copyMap.get(entry.getKey());
			if (copy instanceof Behavior) {
				if (newDist == null) {
					newDist = new LinkedIdentityHashMap(dist);

				}
				newDist.remove(entry.getKey());
				newDist.put((Behavior) copy, entry.getValue());

			}
		}
		if (newDist != null) {
			os.set(OccSourceObj.PROP_BEHAVIOR_DIST, UrnUtil.newUrn(newDist));

		}
	}

	/**
	 * The agent keeps its behavior unless that behavior was copied.
	 */
	private static void fixRefs(Map<IMerlinObj, IMerlinObj> copyMap, EgressAgent agent) {
		IMerlinObj cbehavior = copyMap.get(agent.getBehavior());
		if (cbehavior instanceof Behavior) {
			agent.setBehavior((Behavior) cbehavior);

		}
	}

	@SuppressWarnings("unchecked")
	private static void fixRefs(Map<IMerlinObj, IMerlinObj> copyMap,
			Behavior behavior) {
		for (IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class)) {
			// GotoExits is tested with its own if, outside the else-if chain that handles the
			// other action types.
			if (action instanceof GotoExits) {
				GotoExits ge = (GotoExits) action;

				Set<EgressDoor> oldExits = ge.get(GotoExits.PROP_EXITS);
				Set<EgressDoor> newExits = fixSetRefs(copyMap, oldExits,
						EgressDoor.class);
				ge.set(GotoExits.PROP_EXITS, newExits);
			}
			if (action instanceof GotoElevators) {
				GotoElevators ge = (GotoElevators) action;
				Set<Elevator> oldElevators = ge.getElevators();
				Set<Elevator> newElevators = fixSetRefs(copyMap, oldElevators,
						Elevator.class);
				ge.setElevators(newElevators);
			} else if (action instanceof GotoRooms) {
				GotoRooms gr = (GotoRooms) action;
				Set<IEgressOccupiable> oldRooms = gr.getRooms();
				Set<IEgressOccupiable> newRooms = fixSetRefs(copyMap, oldRooms,
						IEgressOccupiable.class);
				gr.setRooms(newRooms);
			} else if (action instanceof GotoOccTarget) {
				GotoOccTarget gol = (GotoOccTarget) action;
				Set<OccTarget> oldObjs =
						gol.get(GotoOccTarget.PROP_TARGETS);
				Set<OccTarget> newObjs = fixSetRefs(copyMap, oldObjs,
						OccTarget.class);
				gol.set(GotoOccTarget.PROP_TARGETS, newObjs);

			}
		}
	}

	/**
	 * Returns the same set instance when no element was copied. Otherwise, it builds a new
	 * identity set in which each element is replaced by its copy when the copy is an instance of
	 * type. Example: {D1, D2} with D1 copied to D1' becomes {D1', D2}.
	 */
	private static <T> Set<T> fixSetRefs(Map<IMerlinObj, IMerlinObj> copyMap,
			Set<T> oldSet, Class<T> type) {
		if (containsAny(copyMap.keySet(), oldSet)) {
			Set<T> newSet = new LinkedIdentityHashSet(oldSet.size());
			for (T obj : oldSet) {
				IMerlinObj newObj = copyMap.get(obj);
				if (type.isInstance(newObj)) {
					obj = type.cast(newObj);

				}
				newSet.add(obj);
			}
			return newSet;
		} else {
			return oldSet;

		}
	}

	private static <T> boolean containsAny(Set<T> coll,
			Collection<?> testObjs) {
		// An empty copy map can match nothing, so the scan is skipped.
		if (coll.isEmpty()) {
			return false;
		}
		for (Object obj : testObjs) {
			if (coll.contains(obj)) {
				return true;

			}
		}
		return false;
	}
}
