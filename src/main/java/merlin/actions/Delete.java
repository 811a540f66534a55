/*
 * Implements the Delete command: it grows a selection into the full set of objects to remove, asks
 * the user to confirm, and asks for replacements for anything still referenced. The removal then
 * runs as one undo step. startUiDelete does all expansion and prompting under a read lock and
 * returns a Runnable, which later takes the write lock. That Runnable applies the PropReplacement
 * records built by the get*Repl methods before it calls deleteAll, so no surviving object still
 * points at a removed one. deleteAll widens the set through a dependency snapshot, clears weak
 * references and records undo entries before each entry point deletes its object.
 */
package merlin.actions;

import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinHierarchy;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccGroupTypeObj.GroupCreationDataObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.animation.Animation;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinComboBox.MerlinComboBoxWithEmptyOption;
import merlin.gui.guiUtil;
import merlin.util.EgressDoorListCellRenderer;
import merlin.util.EgressDoorNameComparator;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;
import merlin.util.OccProfileListCellRenderer;
import merlin.util.OccProfileNameComparator;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class Delete extends AMerlinOp implements IEventObserver {
	/**
	 * Toolbar and menu icon shared by the UI hook below.
	 */
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif");
	/**
	 * Single shared action hook bound to one Delete instance; the static block below adds its
	 * keyboard accelerators.
	 */
	public static final UIHook UI_HOOK = new UIHook(new Delete(),
		Intl.intl("&Delete...,D,Delete selected objects"),
		ICON);

	static {
		// Both Delete and Backspace trigger the action, registered under two separate accelerator
		// keys on the same hook.
		UI_HOOK.putValue("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		UI_HOOK.putValue("AcceleratorKey1", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
	}

	/**
	 * Registers for selection changes of any type so the enabled state tracks the selection, then
	 * computes that state once at construction.
	 */
	public Delete() {
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	/**
	 * Deletion is offered whenever anything at all is selected; per-object vetoes happen later, in
	 * removeNonDelObjs.
	 */
	private boolean canDelete(MerlinData md) {
		return !md.selection.isEmpty();
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		setEnabled(canDelete(md));
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Collection<IMerlinObj> explicitSelObjs;
		try (MerlinData.ReadLock lock = md.lockRead()) {
			explicitSelObjs = md.selection.getSelected(IMerlinObj.class);
		}
		// Interactive deletes always ask for confirmation; callers of uiDelete can pass false to
		// skip it when the delete is undoable.
		uiDelete(app, md, explicitSelObjs, true);
	}

	/**
	 * SUCCESS means the delete ran or there was nothing to do; NOT_DELETED means the user answered
	 * no to the confirmation; DEL_FAILED means every object vetoed its own deletion; CANCELLED
	 * means a replacement or elevator dialog was dismissed.
	 */
	public static enum DelStatus {
		SUCCESS, NOT_DELETED, DEL_FAILED, CANCELLED
	}

	/**
	 * performs a full ui-enabled delete operation on the specified object
	 * collection.
	 */
	public static DelStatus uiDelete(
		MerlinApp app,
		MerlinData md,
		Collection<? extends IMerlinObj> explicitSelObjs,
		boolean confirmDel)
	{
		// Splits the work into a prompting phase and a mutation phase; the Runnable is null on any
		// non-SUCCESS status, so it runs only after the status check.
		Pair<DelStatus, Runnable> result = startUiDelete(app, md, explicitSelObjs, confirmDel);
		if (result.v1 != DelStatus.SUCCESS) {
			return result.v1;
		}
		result.v2.run();
		return result.v1;
	}

	/**
	 * returns the status of the startUiDelete() operation. This includes
	 * prompting for deletion and conflict resolution, done inside a ReadLock.
	 * Performing the delete actually happens through the returned runnable.
	 * The runnable is only returned if the status is SUCCESS.
	 */
	public static Pair<DelStatus, Runnable> startUiDelete(
		MerlinApp app,
		MerlinData md,
		Collection<? extends IMerlinObj> explicitSelObjs,
		boolean confirmDel)
	{
		// Holds rooms and doors rebuilt from deleted elevators; they are added back inside the
		// same undo step as the deletion.
		List<IEgressComp> addObjs = new ArrayList<>();
		Set<IMerlinObj> selObjs;
		boolean undoable;
		List<PropReplacement> replacements;
		try (MerlinData.ReadLock lock = md.lockRead()) {
			// Identity-based and insertion-ordered, so equal-but-distinct objects stay separate
			// and dialogs list objects in a stable order.
			selObjs = new LinkedIdentityHashSet<>(explicitSelObjs);
			// Expansion order matters: related objects are added first, root containers are then
			// replaced by their children, vetoed objects are dropped, and only then are proxies
			// and auto-delete groups added.
			getOtherDeletes(md, explicitSelObjs, selObjs);
			flattenRoots(md, selObjs);
			try {
				removeNonDelObjs(md, selObjs);
			} catch (Exception e) {
				guiDialog.showInvalidEntryMessage(app.getActiveFrame(), e.getLocalizedMessage());
				return new Pair<>(DelStatus.DEL_FAILED, null);
			}

			calcAutoDeleteProxies(md, selObjs);

			calcAutoDeletes(md, selObjs);

			// An empty set can occur here, for example after flattening a root container that has
			// no children; success with a no-op Runnable keeps callers on the normal path.
			int selCount = selObjs.size();
			if (selCount == 0) {
				return new Pair<>(DelStatus.SUCCESS, () -> {
				});
			}
			// Counts each selected object plus its direct children, then removes one count per
			// Composite so groups are reported separately. Example: a group with 3 children plus a
			// room with no children gives 2 + 3 - 1 = 4 objects and 1 group.
			for (Object sel : selObjs) {
				selCount += md.hierarchy.getNumChildren(sel);
			}

			int selGroupCount = 0;
			for (Object obj : selObjs) {
				if (obj instanceof Composite) {
					selCount--;
					selGroupCount++;
				}
			}

			undoable = isDelUndoable(md, selObjs);
			// A non-undoable delete always asks, even when the caller passed confirmDel false, and
			// adds a warning line to the message.
			if (confirmDel || !undoable) {
				String selGroupStr = selGroupCount == 1
					? Intl.intl("1 group")
					: String.format(Intl.intl("%d groups"), selGroupCount);
				String msg = selCount == 1
					? String.format(Intl.intl("Are you sure you want to remove 1 object (%s)?"), selGroupStr)
					: String.format(Intl.intl("Are you sure you want to remove %1$d objects (%2$s)?"), selCount, selGroupStr);
				if (!undoable) {
					msg += "<br>" + Intl.intl("<b>NOTE:</b> This operation cannot be undone.");
				}
				// Swing renders the message as HTML, which the bold note and the line break
				// require.
				msg = "<html>" + msg + "</html>";

				int option = JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, Intl.intl("Remove?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (option != JOptionPane.YES_OPTION) {
					return new Pair<>(DelStatus.NOT_DELETED, null);
				}
			}

			try {
				// Every replacement dialog opens here, still under the read lock; cancelling any
				// one of them aborts the whole delete with no changes made.
				replacements = getReplacements(selObjs, app, md);
			} catch (CancelledException e) {
				return new Pair<>(DelStatus.CANCELLED, null);
			}

			// Yes rebuilds a plain room and its doors from each elevator's discharge room, No
			// deletes without restoring, and Cancel or closing the dialog aborts the delete.
			if (!MerlinUtil.filter(selObjs, Elevator.class).isEmpty()) {
				int option = JOptionPane.showConfirmDialog(
					app.getActiveFrame(),
					Intl.intl("Would you like to restore the rooms used to create the elevators?"),
					Intl.intl("Restore Original Rooms?"), JOptionPane.YES_NO_CANCEL_OPTION);
				if (option == JOptionPane.YES_OPTION) {
					for (Elevator elevator : MerlinUtil.filter(selObjs, Elevator.class)) {
						convertElevatorDischargeComps(elevator, addObjs);
					}
				} else if (option != JOptionPane.NO_OPTION) {
					return new Pair<>(DelStatus.CANCELLED, null);
				}
			}
		}

		// Copied now so that later changes to the caller's collection do not affect which
		// selection is recorded for undo.
		Collection<? extends IMerlinObj> restoreSel = new ArrayList<>(explicitSelObjs);
		Runnable deleteFunc = () -> {
			// Every model change below happens inside one write lock and one Undo.begin/end pair,
			// so the user can reverse the whole delete in one step.
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(Intl.intl("Delete"));

				if (!undoable) {
					// Marks the undo history as broken before anything changes, since permanent
					// materials or animations cannot be restored.
					Undo.insertEntry_breakChain(md);
				}

				// Reference cleanup for agents, components, proxies and group templates runs
				// before deletion so no surviving object keeps a link to a deleted one.
				IFilteredCollection<EgressAgent> agentsToDel = MerlinUtil.filter(selObjs, EgressAgent.class);
				if (!agentsToDel.isEmpty()) {
					AssistedEvacTeam.removeAgentsFromAssistedEvacTeams(agentsToDel, true);
				}

				IFilteredCollection<IMerlinObj> compsToDel = MerlinUtil.filter(selObjs, IMerlinObj.class);
				if (!compsToDel.isEmpty()) {
					OccProfile.removeCompsFromProfReferences(md, compsToDel);
				}

				IFilteredCollection<Proxy> proxiesToDel = MerlinUtil.filter(selObjs, Proxy.class);
				if (!proxiesToDel.isEmpty()) {
					OccGroupObj.removeAgentsFromGroupLeaderReferences(md, proxiesToDel);
				}

				IFilteredCollection<OccGroupTypeObj> groupTemplatesToDel = MerlinUtil.filter(selObjs, OccGroupTypeObj.class);
				if (!groupTemplatesToDel.isEmpty()) {
					OccSourceObj.removeOccGroupTemplatesReferences(md, groupTemplatesToDel);
				}

				restoreSelection(md, restoreSel);

				// Replacements must run before deleteAll: a PropRemove replacement deletes its own
				// objects, and property changes are recorded in the same undo step.
				for (PropReplacement repl : replacements) {
					repl.perform(md);
				}

				deleteAll(md, selObjs);
				// The true flag and its effect are defined in NewCompUtil; the list is empty
				// unless the user chose to restore elevator rooms.
				NewCompUtil.addEgressComps(md, true, addObjs);

				Undo.end(md);
			}

			// Runs after the write lock is released; once no occupants remain, the occupant name
			// generator starts over.
			if (md.agents.getDeepMembers().isEmpty()) {
				md.occNameGen.reset();
			}
		};

		return new Pair<>(DelStatus.SUCCESS, deleteFunc);
	}

	/**
	 * Every proxy of any component in the flattened selection is added to the set, because a proxy
	 * cannot outlive the element it stands for.
	 */
	private static void calcAutoDeleteProxies(MerlinData md, Set<IMerlinObj> selObjs) {
		Collection<ICompElement> flattenedObjs = MerlinUtil.flatten(selObjs, ICompElement.class);
		Set<Proxy<? extends ICompElement>> proxies = new LinkedHashSet<>();
		for (ICompElement obj : flattenedObjs) {
			Set<Proxy<? extends ICompElement>> objProxies = md.proxies.getProxies(obj);
			proxies.addAll(objProxies);
		}
		selObjs.addAll(proxies);
	}

	/**
	 * Rebuilds a plain EgressRoom from the elevator's discharge room model and a plain EgressDoor
	 * for each elevator door, using the same names, rooms and geometry.
	 */
	private static void convertElevatorDischargeComps(Elevator elevator, List<IEgressComp> comps) {
		ElevatorRoom er = elevator.getDischargeRoom();
		comps.add(new EgressRoom(er.getName(), er.getModel(), 0));
		for (ElevatorDoor ed : er.getElevatorDoors()) {
			comps.add(new EgressDoor(ed.getName(), false, ed.getRoom1(), ed.getRoom2(), ed.getDoorGeom()));
		}
	}

	/**
	 * Each explicitly chosen object's entry point may add related objects to selObjs. Iterating
	 * the explicit list, not the growing set, keeps this to a single level of expansion.
	 */
	private static void getOtherDeletes(MerlinData md, Collection<? extends IMerlinObj> explicitSelObjs, Set<IMerlinObj> selObjs) {
		for (IMerlinObj obj : explicitSelObjs) {
			EntryPointFactory.get(obj).getOtherDeleteObjs(md, selObjs, obj);
		}
	}

	/**
	 * Top-level children of the model are never deleted themselves; a selected one is replaced by
	 * its own children, one level deep only.
	 */
	private static void flattenRoots(MerlinData md, Set<IMerlinObj> selObjs) {
		for (final IMerlinObj child : md.getChildren()) {
			if (selObjs.contains(child)) {
				selObjs.remove(child);
				selObjs.addAll(child.getChildren());
			}
		}
	}

	/**
	 * Each object's entry point may veto by throwing. Vetoed objects are dropped quietly, and the
	 * first exception is rethrown only when nothing deletable remains.
	 */
	private static void removeNonDelObjs(MerlinData md, Set<IMerlinObj> objs) throws Exception {
		Exception firstExp = null;
		List<IMerlinObj> nonDels = new ArrayList<>();
		for (IMerlinObj obj : objs) {
			try {
				// The full candidate set is passed in, so a check can depend on what else is being
				// deleted.
				EntryPointFactory.get(obj).checkDelete(md, obj, objs);
			} catch (Exception e) {
				if (firstExp == null) {
					firstExp = e;
				}
				nonDels.add(obj);
			}
		}
		// Removal waits until after the loop so the set is not modified while it is being
		// iterated.
		objs.removeAll(nonDels);
		if (firstExp != null && objs.isEmpty()) {
			throw firstExp;
		}
	}

	/**
	 * Folds children into their parent group wherever the parent is an auto-delete group and is
	 * already selected or has all its children selected, then repeats with those groups' parents.
	 * The loop ends when no parent in the current layer is an auto-delete group.
	 */
	private static void calcAutoDeletes(MerlinData md, Set<IMerlinObj> objs) {
		Set<IMerlinObj> autoDeleteGroups = getAutoDeleteGroups(md, objs);
		while (!autoDeleteGroups.isEmpty()) {
			for (IMerlinObj group : autoDeleteGroups) {
				// A partially selected auto-delete group is left alone, so siblings that are not
				// selected survive.
				if (!objs.contains(group) && !objs.containsAll(group.getChildren())) {
					continue;
				}
				objs.removeAll(group.getChildren());
				objs.add(group);
			}

			autoDeleteGroups = getAutoDeleteGroups(md, autoDeleteGroups);
		}
	}

	/**
	 * Returns the distinct parents of the given objects whose entry point marks them as
	 * auto-delete groups.
	 */
	private static Set<IMerlinObj> getAutoDeleteGroups(MerlinData md, Set<IMerlinObj> objs) {
		Set<IMerlinObj> autoDeleteParents = new LinkedIdentityHashSet<>();
		for (IMerlinObj obj : objs) {
			IMerlinObj parent = md.hierarchy.getParent(obj);
			if (EntryPointFactory.get(parent).isAutoDeleteGroup(md, parent)) {
				autoDeleteParents.add(parent);
			}
		}
		return autoDeleteParents;
	}

	/**
	 * Public variant of getOtherDeletes: it returns a new set of the explicit objects plus their
	 * related deletes and skips objects with no entry point.
	 */
	public static Set<IMerlinObj> collectObjs(MerlinData md, Set<? extends IMerlinObj> explicit) {
		Set<IMerlinObj> allRelated = new LinkedIdentityHashSet<>(explicit);
		for (IMerlinObj obj : explicit) {
			EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
			if (ep == null) {
				continue;
			}
			ep.getOtherDeleteObjs(md, allRelated, obj);
		}
		return allRelated;
	}

	/**
	 * returns whether deleting these objs is undo-able.
	 */
	private static boolean isDelUndoable(MerlinData md, Collection<? extends IMerlinObj> objs) {
		// A delete cannot be undone if it removes any material the model treats as permanent or
		// any animation, at any depth in the selection.
		if (MerlinUtil.flatten(objs, Material.class).stream().anyMatch(mat -> md.materials.isPermanent(mat))) {
			return false;
		}

		if (!MerlinUtil.flatten(objs, Animation.class).isEmpty()) {
			return false;
		}

		return true;
	}

	/**
	 * generates the final set of objects to be deleted, by examining strong and
	 * required dependencies for objects. The resulting snapshot is returned for
	 * further use.
	 */
	private static DepSnapshot finalizeDelSet(MerlinData md, final Set<? extends IMerlinObj> explicitDel, Set<IMerlinObj> finalDelSet) {
		// The snapshot covers the whole model, so dependents outside the delete set are found as
		// well.
		DepSnapshot deps = new MerlinDepSnapshot();
		deps.start(md, md.getChildren());

		// Breadth-first walk over strong dependencies; closed starts with every explicit object,
		// so each object is queued at most once.
		Deque<IMerlinObj> open = new ArrayDeque<>(explicitDel);
		Set<IMerlinObj> closed = new IdentityHashSet<>(explicitDel);
		while (!open.isEmpty()) {
			final IMerlinObj obj = open.removeFirst();
			Set<Dependency> objDeps = deps.getDependents(obj);
			// Any REQUIRED dependent keeps the object alive; it is skipped and its own strong
			// dependents are not followed from it.
			if (objDeps.stream().anyMatch(dep -> dep.link == DLink.REQUIRED)) {
				continue;
			}

			finalDelSet.add(obj);
			for (Dependency dep : objDeps) {
				if (dep.link != DLink.STRONG) {
					continue;
				}

				// Adds an object to the queue only on first sight, which stops cycles of strong
				// dependencies from looping forever.
				Consumer<IMerlinObj> addObj = mobj -> {
					if (closed.add(mobj)) {
						open.addLast(mobj);
					}
				};

				// A dependency source that is not itself a model object is mapped to its enclosing
				// model objects, so the whole owner is deleted instead.
				if (dep.source instanceof IMerlinObj) {
					addObj.accept((IMerlinObj)dep.source);
					continue;
				}

				for (IMerlinObj ancestor : deps.getAncestors(IMerlinObj.class, dep.source)) {
					addObj.accept(ancestor);
				}
			}
		}

		return deps;
	}

	/**
	 * deletes the objects from the collection and any objects with strong
	 * dependencies on them. Objects that others require are not deleted.
	 */
	public static void deleteAll(MerlinData md, Set<? extends IMerlinObj> objs) {
		// Also guards PropRemove calls that pass an empty set.
		if (objs.isEmpty()) {
			return;
		}

		// The selection is recorded and cleared before anything is removed so undo can reselect
		// the objects.
		restoreSelection(md, objs);

		// Doors attached to deleted rooms get restore entries first, so undo can bring back their
		// state as well as the rooms.
		Set<IEgressConnector> doors = new LinkedIdentityHashSet<>();
		for (IMerlinObj obj : objs) {
			if (obj instanceof EgressRoom) {
				Collection<? extends IEgressConnector> connections = ((EgressRoom)obj).getDoors();
				for (IEgressConnector door : connections) {
					doors.add(door);
				}
			}
		}

		if (!doors.isEmpty()) {
			Undo.insertUndoEntry_restore(md, doors);
		}

		// A floor whose working group is being deleted, while the floor itself survives, has its
		// working group reset to the floor before removal.
		List<Floor> delWorkingGroups = getDeletingWorkingGroups(md, objs);
		for (Floor floor : delWorkingGroups) {
			SetWorkingGroup.setWorkingGroup(md, floor, floor);
		}

		Set<IMerlinObj> finalDelSet = new LinkedIdentityHashSet<>();
		// From here on, objs is the finalized set: it includes strong dependents and excludes
		// objects something still requires.
		DepSnapshot deps = finalizeDelSet(md, objs, finalDelSet);
		objs = finalDelSet;

		for (IMerlinObj obj : objs) {
			Set<Dependency> objDeps = deps.getDependents(obj);
			for (Dependency dep : objDeps) {
				// Only weak links are cleared here; strong dependents are already in the set, and
				// required ones kept their target out of it.
				if (dep.link != DLink.WEAK) {
					continue;
				}

				// The undo entry covers the dependent itself when it is restorable, or else each
				// of its restorable ancestors, before its reference is set to null.
				if (dep.source instanceof IRestorable) {
					Undo.insertUndoEntry_restore(md, (IRestorable)dep.source);
				} else {
					for (IRestorable restorable : deps.getAncestors(IRestorable.class, dep.source)) {
						Undo.insertUndoEntry_restore(md, restorable);
					}
				}

				dep.source.replaceDependency(md, obj, null);
			}
		}

		// Objects without an entry point are skipped; the others are recorded for undo before
		// deletion, as an insert when the entry point reports them indexed and as an add
		// otherwise.
		for (IMerlinObj obj : objs)  {
			EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
			if (ep == null) {
				continue;
			}

			if (ep.isIndexed(md, obj)) {
				Undo.insertUndoEntry_insert(md, obj);
			} else {
				Undo.insertUndoEntry_add(md, obj);
			}

			ep.delete(md, obj);
		}
	}

	/**
	 * Records the whole selection for undo, then saves the state of each selected object in the
	 * collection that is restorable and deselects it.
	 */
	private static void restoreSelection(MerlinData md, Collection<? extends IMerlinObj> objs) {
		Undo.insertUndoEntry_restoreSelection(md);
		IFilteredCollection<? extends IMerlinObj> selectedObjs = theUtil.filter(objs, o -> md.selection.isSelected(o));
		for (IMerlinObj obj : selectedObjs) {
			if (obj instanceof IRestorable) {
				Undo.insertUndoEntry_restore(md, (IRestorable)obj);
			}
			md.selection.deselect(obj);
		}
	}

	/**
	 * Returns floors that are not being deleted, directly or through an ancestor, but whose
	 * working geometry group is.
	 */
	private static List<Floor> getDeletingWorkingGroups(MerlinData md, Set<? extends IMerlinObj> objs) {
		List<Floor> delActiveGroups = new ArrayList<>();
		for (Floor floor : md.floors.getMembers(Floor.class)) {
			if (selSetContains(md, objs, floor)) {
				continue;
			}

			if (selSetContains(md, objs, floor.getWorkingGeomGroup())) {
				delActiveGroups.add(floor);
			}
		}
		return delActiveGroups;
	}

	/**
	 * Walks up the hierarchy from o, so a selected ancestor counts as selection; null returns
	 * false.
	 */
	private static boolean selSetContains(MerlinData md, Set<? extends IMerlinObj> selSet, Object o) {
		while (o != null) {
			if (selSet.contains(o)) {
				return true;
			}
			o = md.hierarchy.getParent(o);
		}
		return false;
	}


	private static int countTypes(Collection<?> objs, Class<?> type) {
		int count = 0;
		for (Object obj : objs) {
			if (type.isInstance(obj)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Recursive counterpart of selSetContains: an object counts as selected when it or any
	 * ancestor is in the set.
	 */
	private static boolean isSelected(MerlinData md, Set<IMerlinObj> selObjs, Object o) {
		if (o == null) {
			return false;
		}
		return selObjs.contains(o) || isSelected(md, selObjs, md.hierarchy.getParent(o));
	}

	/**
	 * Every dialog uses the same hierarchy-aware predicate and the one dependency snapshot taken
	 * here. The dialogs open in a fixed order, and the first cancel throws and discards all
	 * replacements gathered so far.
	 */
	public static List<PropReplacement> getReplacements(
			Set<IMerlinObj> selObjs,
			MerlinApp app,
			MerlinData md) throws CancelledException {
		List<PropReplacement> replacements = new ArrayList<>();
		Predicate<Object> isSelected = o -> isSelected(md, selObjs, o);
		MerlinDepSnapshot deps = md.takeFullDependencySnapshot();

		getProfileRepl(isSelected, app, md, replacements);
		getVehicleShapeRepl(isSelected, app, md, replacements);
		getBehaviorRepl(isSelected, app, md, deps, replacements);
		getExitRepl(isSelected, app, md, replacements);
		getElevatorRepl(isSelected, app, md, replacements);
		getRoomRepl(isSelected, app, md, deps, replacements);
		getDoorRepl(isSelected, app, md, replacements);
		getAgentRepl(isSelected, app, md, deps, replacements);
		getAETeamRepl(isSelected, app, md, deps, replacements);
		getOccGroupRepl(isSelected, app, md, deps, replacements);
		getQueueRepl(isSelected, app, md, deps, replacements);
		getQueueCompRepl(isSelected, app, md, deps, replacements);
		getAttractorRepl(isSelected, app, md, deps, replacements);
		getMaterialRepl(isSelected, app, md, deps, replacements);
		getOccTargetRepl(isSelected, app, md, deps, replacements);

		return replacements;
	}

	/**
	 * Collects four kinds of profile references from surviving objects: an agent whose profile's
	 * parent is selected, occupant source profile weights, group type profile maps and
	 * ChangeProfile targets. One dialog chooses a single replacement for all of them.
	 */
	private static void getProfileRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			List<PropReplacement> replacements) throws CancelledException {
		Set<EgressAgent> referencingAgents = new LinkedIdentityHashSet<>();
		Set<OccProfile> conflictingProfiles = new IdentityHashSet<>();
		Set<OccProfile> conflictingProfOccSources = new LinkedIdentityHashSet<>();
		Set<OccProfile> conflictingProfOccGroupTypes = new LinkedIdentityHashSet<>();
		Set<OccProfile> conflictingProfChangeProfileActions = new LinkedIdentityHashSet<>();

		// find all agents referencing profs
		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			if (isSelected.test(agent)) {
				continue;
			}

			OccProfile prof = agent.getProfile();
			// Agents are matched on their profile's parent, so an agent is in conflict when the
			// profile it derives from is being deleted.
			if (isSelected.test(prof.getProfParent())) {
				conflictingProfiles.add(prof.getProfParent());
				referencingAgents.add(agent);
			}
		}

		// find all occupant sources referencing profiles via their profile distribution
		Set<OccSourceObj> occSourcesToUpdate = new LinkedHashSet<>();
		for (OccSourceObj occSource : md.occSources.getDeepMembers(OccSourceObj.class)) {
			if (isSelected.test(occSource)) {
				continue;
			}

			Set<OccProfile> profiles = occSource.get(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet();
			for (Object o: profiles) {
				OccProfile prof = (OccProfile) o;
				if (isSelected.test(prof)) {
					conflictingProfiles.add(prof);
					conflictingProfOccSources.add(prof);
					occSourcesToUpdate.add(occSource);
				}
			}
		}

		// find all OccGroupTypeObjs referencing profiles via their profile data map
		Set<OccGroupTypeObj> occGroupTypesToUpdate = new LinkedHashSet<>();
		for (OccGroupTypeObj occGroupType : md.occGroupTypes.getDeepMembers(OccGroupTypeObj.class)) {
			if (isSelected.test(occGroupType)) {
				continue;
			}

			Map<OccProfile, GroupCreationDataObj> profData = occGroupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
			for (OccProfile prof: profData.keySet()) {
				if (isSelected.test(prof)) {
					conflictingProfOccGroupTypes.add(prof);
					occGroupTypesToUpdate.add(occGroupType);
				}
			}
		}


		// find all behaviors referencing profs via a change profile action
		Set<ChangeProfile> changeProfileActionsToUpdate = new LinkedHashSet<>();
		for (Behavior behavior : md.behaviors.flatten(Behavior.class)) {
			if (isSelected.test(behavior)) {
				continue;
			}

			for (ChangeProfile action : behavior.flatten(ChangeProfile.class)) {
				for (Object o : action.getAllTargetProfiles()) {
					OccProfile prof = (OccProfile) o;
					if (isSelected.test(prof)) {
						conflictingProfiles.add(prof);
						conflictingProfChangeProfileActions.add(prof);
						changeProfileActionsToUpdate.add(action);
					}
				}
			}
		}

		// Group type references alone do not open the dialog; those profiles are simply dropped
		// from the group maps further down.
		OccProfile replacementProf = null;
		if (!referencingAgents.isEmpty()
			|| !conflictingProfOccSources.isEmpty()
			|| !conflictingProfChangeProfileActions.isEmpty())
		{
			Set<OccProfile> availProfs = new LinkedIdentityHashSet<>(md.profiles.getDeepMembers(OccProfile.class));
			availProfs.removeIf(isSelected);
			List<OccProfile> profs = new ArrayList<>(availProfs);
			Collections.sort(profs, new OccProfileNameComparator());

			// The combo has no empty option, so when every profile is being deleted no replacement
			// can be picked and the delete is cancelled.
			if (profs.size() == 0) {
				JOptionPane.showMessageDialog(
					app.getActiveFrame(),
					Intl.intl("Some occupants are using the selected profiles and are unable to select new ones.\nEither change their profiles manually or create a new profile and try again."),
					Intl.intl("Profile in Use"),
					JOptionPane.ERROR_MESSAGE);
				throw new CancelledException();
			}

			guiDialog dlg = new guiDialog(
				app.getActiveFrame(),
				Intl.intl("Profile in Use"),
				9);
			dlg.getDialogPane().setLayout(new GridBagLayout());
			guiLabel probDesc = new guiLabel(conflictingProfiles.size() == 1
				? String.format(Intl.intl("Selected profile, %s, is in use."), conflictingProfiles.iterator().next().getName())
				: String.format(Intl.intl("%1$d selected profiles are in use."), conflictingProfiles.size()));
			guiLabel exitLbl = new guiLabel(Intl.intl("Replace with:"));
			guiComboBox<OccProfile> profiles = new guiComboBox<>(profs);
			profiles.setRenderer(new OccProfileListCellRenderer());
			GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(dlg.getDialogPane(), profiles, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

			// Any dialog result other than 1 is treated as a cancel.
			if (dlg.doModal() != 1) {
				throw new CancelledException();
			}

			replacementProf = profiles.getSelectedItem();
		}

		if (replacementProf != null) {
			// replace "conflicting profiles" -> replacementProf
			if (!referencingAgents.isEmpty()) {
				replacements.add(new PropReplacement(OccProfile.PROP_PROF_PARENT, referencingAgents, replacementProf));
			}

			// replace occ source profile data
			if (!conflictingProfOccSources.isEmpty()) {
				List<IUrn<?>> replacementOccSourceProfiles = DistributionUpdatePropReplacement.getReplacements(conflictingProfOccSources, replacementProf, occSourcesToUpdate, OccSourceObj.PROP_PROFILE_DIST);
				DistributionUpdatePropReplacement occSourceReplacement = new DistributionUpdatePropReplacement(occSourcesToUpdate, replacementOccSourceProfiles, OccSourceObj.PROP_PROFILE_DIST);
				replacements.add(occSourceReplacement);
			}

			// replace change profile action targets
			if (!conflictingProfChangeProfileActions.isEmpty()) {
				List<IUrn<?>> replacementChangeProfileActionsProfiles = DistributionUpdatePropReplacement.getReplacements(conflictingProfChangeProfileActions, replacementProf, changeProfileActionsToUpdate, ChangeProfile.PROP_PROFILE_DIST);
				DistributionUpdatePropReplacement changeProfileActionReplacement = new DistributionUpdatePropReplacement(changeProfileActionsToUpdate, replacementChangeProfileActionsProfiles, ChangeProfile.PROP_PROFILE_DIST);
				replacements.add(changeProfileActionReplacement);
			}
		}

		// replace occ group type profile data
		// done even if replacementProf is null; conflicting profiles are simply removed
		if (!conflictingProfOccGroupTypes.isEmpty()) {
			List<Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>> replacementOccGroupTypesProfiles = OccGroupTypesUpdatePropReplacement.getReplacements(conflictingProfOccGroupTypes, occGroupTypesToUpdate);
			OccGroupTypesUpdatePropReplacement occGroupTypesReplacement = new OccGroupTypesUpdatePropReplacement(occGroupTypesToUpdate, replacementOccGroupTypesProfiles);
			replacements.add(occGroupTypesReplacement);
		}
	}

	/**
	 * Finds selected vehicle shapes used by surviving root profiles, or set locally on the profile
	 * of an agent that has a parent, and replaces the whole shape with a new OccShape.
	 */
	private static void getVehicleShapeRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			List<PropReplacement> replacements) throws CancelledException {
		Set<OccProfile> referencingRootProfiles = new LinkedIdentityHashSet<>();
		Set<EgressAgent> referencingAgents = new LinkedIdentityHashSet<>();
		Set<VehicleShape> conflictingVehicleShapes = new IdentityHashSet<>();
		List<EgressAgent> agentsToUpdate = new ArrayList<>();

		// find all agents referencing a vehicle shape indirectly from their profile
		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class)) {
			if (isSelected.test(agent)) {
				continue;
			}

			VehicleShape vs = agent.getProfile().getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			if (isSelected.test(vs)) {
				// Only an agent whose profile has a parent and sets the shape locally is changed
				// directly; otherwise the agent's shape comes from a root profile, and it is
				// refreshed after that profile changes.
				if (agent.getProfile().getProfParent() != null && agent.getProfile().isDefinedLocally(OccProfile.PROP_VEHICLE_SHAPE)) {
					conflictingVehicleShapes.add(vs);
					referencingAgents.add(agent);
				} else {
					// shape comes from a root profile; the agent is refreshed once that profile is updated
					agentsToUpdate.add(agent);
				}
			}
		}

		// Only root profiles, those without a parent, are scanned, because profiles with a parent
		// are handled through their agents above.
		for (OccProfile profile : md.profiles.getDeepMembers(OccProfile.class)) {
			if (isSelected.test(profile) || profile.getProfParent() != null) {
				continue;
			}

			VehicleShape vs = profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			if (isSelected.test(vs)) {
				conflictingVehicleShapes.add(vs);
				referencingRootProfiles.add(profile);
			}
		}

		if (conflictingVehicleShapes.isEmpty()) {
			return;
		}

		// if vehicle shapes are being referenced, construct an correct OccShape
		// that any replacement (or default) vehicle shape can use
		MerlinComboBoxWithEmptyOption<VehicleShape> vehicleShapesComboBox = new MerlinComboBoxWithEmptyOption<>(md, VehicleShape.class, Intl.intl("Default cylinder"));
		List<VehicleShape> toRemove = vehicleShapesComboBox.getAllItems().stream().filter(isSelected).collect(Collectors.toList());
		toRemove.forEach(o -> vehicleShapesComboBox.removeItem(o));

		guiDialog dlg = new guiDialog(
				app.getActiveFrame(),
				Intl.intl("Vehicle Shape in Use"),
				9);
		dlg.getDialogPane().setLayout(new GridBagLayout());
		guiLabel probDesc = new guiLabel(String.format(
				Intl.intl("%1$d selected vehicle shapes are being referenced by some occupants or profiles."),
				conflictingVehicleShapes.size()));
		guiLabel exitLbl = new guiLabel(Intl.intl("Reassign conflicted occupants and profiles to:"));
		GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dlg.getDialogPane(), vehicleShapesComboBox, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

		if (dlg.doModal() != 1) {
			throw new CancelledException();
		}

		VehicleShape replacementVS = vehicleShapesComboBox.getSelectedItem();
		// Diameters, height and squeeze factor are reset to their property defaults, so prior
		// custom sizes on conflicting objects are not kept.
		OccShape replacementShape = new OccShape(
				replacementVS,
				OccProfile.PROP_DIAMETER.defVal,
				OccProfile.PROP_GEOM_DIAMETER.defVal,
				OccProfile.PROP_HEIGHT.defVal,
				OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);

		if (!referencingRootProfiles.isEmpty()) {
			// The postOp refreshes inheriting agents only after the root profiles have the new
			// shape; PropReplacement runs it after setting properties.
			replacements.add(new PropReplacement(
					OccProfile.PROP_SHAPE,
					referencingRootProfiles,
					replacementShape,
					() -> agentsToUpdate.forEach(EgressAgent::updateProps)));
		}

		if (!referencingAgents.isEmpty()) {
			replacements.add(new PropReplacement(OccProfile.PROP_SHAPE, referencingAgents, replacementShape));
		}
	}

	private static void getOccTargetRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		// Referencing objects and selected targets are collected from the snapshot through its
		// reference callback.
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<OccTarget> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, OccTarget.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		// References between objects that are both being deleted need no repair.
		referencing.removeIf(isSelected);
		if (referencing.isEmpty()) {
			return;
		}

		OccTarget replacement = null;
		if (!referenced.isEmpty()) {
			Predicate<? super IMerlinObj> exclude = isSelected.negate();

			// The null entry, shown as "<any>", is a valid choice and leaves each GotoOccTarget
			// with the deleted targets removed and nothing added.
			MerlinComboBox<OccTarget> replCombo = new MerlinComboBox<>(md, OccTarget.class, exclude, (OccTarget)null);
			replCombo.setNullName(Intl.intl("<any>"));
			guiDialog dlg = new guiDialog(
					app.getActiveFrame(),
					Intl.intl("Occupant Target in Use"),
					9);
			dlg.getDialogPane().setLayout(new GridBagLayout());
			guiLabel probDesc = new guiLabel(referenced.size() == 1
					? String.format(Intl.intl("Selected occupant target, %s, is in use."), referenced.iterator().next().getName())
					: String.format(Intl.intl("%1$d selected occupant targets are in use."), referenced.size()));
			guiLabel exitLbl = new guiLabel(Intl.intl("Replace with:"));
			GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(dlg.getDialogPane(), replCombo, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

			if (dlg.doModal() != 1) {
				throw new CancelledException();
			}

			replacement = replCombo.getSelectedItem();
		}

		Collection<GotoOccTarget> gotoOccTargets = new ArrayList<>(theUtil.filter(referencing, GotoOccTarget.class));
		if (!gotoOccTargets.isEmpty()) {
			replacements.add(getSetReplacement(GotoOccTarget.PROP_TARGETS, gotoOccTargets, referenced, replacement));
		}
	}

	/**
	 * Replaces selected behaviors referenced by agents, occupant source distributions,
	 * ChangeBehavior distributions and attractors with one behavior the user picks.
	 */
	private static void getBehaviorRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<Behavior> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, Behavior.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);
		if (referencing.isEmpty()) {
			return;
		}

		Behavior replacementBehavior = null;
		if (!referenced.isEmpty()) {
			Predicate<? super IMerlinObj> exclude = isSelected.negate();

			List<Behavior> specialVals = new ArrayList<>();
			// The wait-at-attractor behavior is offered only when every referencing object is an
			// attractor.
			if (referencing.stream().allMatch(r -> r instanceof Attractor)) {
				specialVals.add(Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
			}

			MerlinComboBox<Behavior> behaviorCB = new MerlinComboBox<>(
				md,
				Behavior.class,
				exclude,
				theUtil.toArray(specialVals, Behavior.class));

			// With no behavior left to choose, the dialog could not complete, so the delete is
			// cancelled.
			if (behaviorCB.getModel().getSize() <= 0) {
				assert false : "Deleting all behaviors should not be allowed";
				throw new CancelledException();
			}

			guiDialog dlg = new guiDialog(
					app.getActiveFrame(),
					Intl.intl("Behavior in Use"),
					9);
			dlg.getDialogPane().setLayout(new GridBagLayout());
			guiLabel probDesc = new guiLabel(referenced.size() == 1
					? String.format(Intl.intl("Selected behavior, %s, is in use."), referenced.iterator().next().getName())
					: String.format(Intl.intl("%1$d selected behaviors are in use."), referenced.size()));
			guiLabel exitLbl = new guiLabel(Intl.intl("Replace with:"));
			GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(dlg.getDialogPane(), behaviorCB, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

			if (dlg.doModal() != 1) {
				throw new CancelledException();
			}

			replacementBehavior = behaviorCB.getSelectedItem();
		}

		if (replacementBehavior != null) {
			Collection<EgressAgent> conflictingBehaviorAgents = new ArrayList<>(theUtil.filter(referencing, EgressAgent.class));
			if (!conflictingBehaviorAgents.isEmpty()) {
				replacements.add(new PropReplacement(EgressAgent.BEHAVIOR, conflictingBehaviorAgents, replacementBehavior));
			}

			Collection<OccSourceObj> occSourcesToUpdate = new ArrayList<>(theUtil.filter(referencing, OccSourceObj.class));
			if (!occSourcesToUpdate.isEmpty()) {
				// Distribution replacements fold the deleted behaviors' weights into the
				// replacement instead of dropping them.
				List<IUrn<?>> replacementOccSourceBehaviors = DistributionUpdatePropReplacement.getReplacements(referenced, replacementBehavior, occSourcesToUpdate, OccSourceObj.PROP_BEHAVIOR_DIST);
				DistributionUpdatePropReplacement occSourceReplacement = new DistributionUpdatePropReplacement(occSourcesToUpdate, replacementOccSourceBehaviors, OccSourceObj.PROP_BEHAVIOR_DIST);
				replacements.add(occSourceReplacement);
			}

			Collection<ChangeBehavior> changeBehaviorActionsToUpdate = new ArrayList<>(theUtil.filter(referencing, ChangeBehavior.class));
			if (!changeBehaviorActionsToUpdate.isEmpty()) {
				List<IUrn<?>> replacementChangeBehaviorActionsBehaviors = DistributionUpdatePropReplacement.getReplacements(referenced, replacementBehavior, changeBehaviorActionsToUpdate, ChangeBehavior.PROP_BEHAVIOR_DIST);
				DistributionUpdatePropReplacement changeBehaviorActionReplacement = new DistributionUpdatePropReplacement(changeBehaviorActionsToUpdate, replacementChangeBehaviorActionsBehaviors, ChangeBehavior.PROP_BEHAVIOR_DIST);
				replacements.add(changeBehaviorActionReplacement);
			}

			Collection<Attractor> attractorsToUpdate = new ArrayList<>(theUtil.filter(referencing, Attractor.class));
			if (!attractorsToUpdate.isEmpty()) {
				replacements.add(new PropReplacement(Attractor.BEHAVIOR, attractorsToUpdate, replacementBehavior));
			}
		}
	}

	/**
	 * Repairs attractor restriction filters on agents and profiles and attractor sets on
	 * CreateAttractor and DestroyAttractor actions. The user picks one replacement, and the null
	 * choice means none.
	 */
	private static void getAttractorRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<Attractor> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, Attractor.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);
		if (referencing.isEmpty()) {
			return;
		}

		Predicate<? super IMerlinObj> exclude = isSelected.negate();
		// Create and destroy actions may only point at template attractors, so the list is
		// narrowed to those when such actions refer to a deleted attractor.
		if (referencing.stream().anyMatch(obj -> obj instanceof CreateAttractor || obj instanceof DestroyAttractor)) {
			exclude = exclude.and(o -> o instanceof Attractor ? ((Attractor)o).isTemplate() : true);
		}

		MerlinComboBox<Attractor> replacementCB = new MerlinComboBox<>(md, Attractor.class, exclude, (Attractor)null);
		replacementCB.setNullName(Intl.intl("[None]"));
		guiDialog dlg = new guiDialog(
				app.getActiveFrame(),
				Intl.intl("Trigger in Use"),
				9);
		dlg.getDialogPane().setLayout(new GridBagLayout());
		guiLabel probDesc = new guiLabel(referenced.size() == 1
				? String.format(Intl.intl("Selected trigger, %s, is in use."), referenced.iterator().next().getName())
				: String.format(Intl.intl("%1$d selected triggers are in use."), referenced.size()));
		guiLabel exitLbl = new guiLabel(Intl.intl("Replace with:"));
		GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dlg.getDialogPane(), replacementCB, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

		if (dlg.doModal() != 1) {
			throw new CancelledException();
		}

		Attractor replacement = replacementCB.getSelectedItem();
		// Works on a clone with a copied object set so the original filter is not changed before
		// the undo record is taken.
		BiFunction<ICompElement, OccProfile.Prop<ObjsFilter<Attractor>>,PropReplacement> replAttrRestr = (srcObj, prop) -> {
			ObjsFilter<Attractor> restr = srcObj.getProperty(prop);
			restr = restr.clone();
			restr.objects = new LinkedIdentityHashSet<>(restr.objects);
			restr.objects.removeAll(referenced);
			if (replacement != null) {
				restr.objects.add(replacement);
			}
			// An emptied filter is turned into a mode so it keeps its meaning: an empty rejection
			// list becomes ALL, and an empty acceptance list becomes NONE. Example: rejecting only
			// a deleted trigger with no replacement leaves every trigger allowed.
			if (restr.objects.isEmpty()) {
				if (restr.rejected) {
					restr.mode = ObjsFilter.Mode.ALL;
				} else {
					restr.mode = ObjsFilter.Mode.NONE;
				}
			}
			return new PropReplacement(prop, Collections.singleton(srcObj), restr);
		};

		BiFunction<ICompElement, IPropertySet.Prop<Set<Attractor>>, PropReplacement> replAttrSet = (srcObj, prop) -> {
			Set<Attractor> set = srcObj.getProperty(prop);
			set = new LinkedIdentityHashSet<>(set);
			set.removeAll(referenced);
			if (replacement != null) {
				set.add(replacement);
			}
			return new PropReplacement(prop, Collections.singleton(srcObj), set);
		};

		Collection<EgressAgent> conflictingAgents = new ArrayList<>(theUtil.filter(referencing, EgressAgent.class));
		for (EgressAgent agent : conflictingAgents) {
			replacements.add(replAttrRestr.apply(agent, OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
		}

		Collection<OccProfile> profiles = theUtil.filter(referencing, OccProfile.class);
		for (OccProfile profile : profiles) {
			replacements.add(replAttrRestr.apply(profile, OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
		}

		Collection<CreateAttractor> createAttractors = theUtil.filter(referencing, CreateAttractor.class);
		for (CreateAttractor createAttractor : createAttractors) {
			replacements.add(replAttrSet.apply(createAttractor, CreateAttractor.PROP_ATTRACTORS));
		}

		Collection<DestroyAttractor> destroyAttractirs = theUtil.filter(referencing, DestroyAttractor.class);
		for (DestroyAttractor destroyAttractor : destroyAttractirs) {
			replacements.add(replAttrSet.apply(destroyAttractor, DestroyAttractor.PROP_ATTRACTORS));
		}
	}

	/**
	 * Replaces selected materials in the material arrays of surviving objects that support the
	 * material property locally; the null choice, shown as "[None]", puts nulls in those slots.
	 */
	private static void getMaterialRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<Material> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, Material.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);
		if (referencing.isEmpty()) {
			return;
		}

		Predicate<? super IMerlinObj> exclude = isSelected.negate();
		MerlinComboBox<Material> replacementCB = new MerlinComboBox<>(md, Material.class, exclude, (Material)null);
		replacementCB.setNullName(Intl.intl("[None]"));
		guiDialog dlg = new guiDialog(
				app.getActiveFrame(),
				Intl.intl("Material in Use"),
				9);
		dlg.getDialogPane().setLayout(new GridBagLayout());
		guiLabel probDesc = new guiLabel(referenced.size() == 1
				? String.format(Intl.intl("Selected material, %s, is in use."), referenced.iterator().next().getName())
				: String.format(Intl.intl("%1$d selected materials are in use."), referenced.size()));
		guiLabel exitLbl = new guiLabel(Intl.intl("Replace with:"));
		GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(dlg.getDialogPane(), replacementCB, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

		if (dlg.doModal() != 1) {
			throw new CancelledException();
		}

		Material replacement = replacementCB.getSelectedItem();
		// Filtering to objects that set the material locally skips objects that only inherit it.
		Collection<ICompElement> conflictingObjs = new ArrayList<>(theUtil.filter(referencing, ICompElement.class, obj -> obj.isSupportedLocally(MerlinData.MATERIAL)));
		replacements.add(getCompressibleArrayReplacement(MerlinData.MATERIAL, conflictingObjs, referenced, replacement));
	}

	/**
	 * Scans GotoExits behaviors that are not selected for exits being deleted, and asks for one
	 * door to route them all to.
	 */
	private static void getExitRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			List<PropReplacement> replacements) throws CancelledException {
		Set<GotoExits> conflictingExitBehaviors = new LinkedIdentityHashSet<>();
		Set<EgressDoor> conflictingExits = new IdentityHashSet<>();

		// find reference to the exit
		for (GotoExits behavior : md.behaviors.flatten(GotoExits.class)) {
			if (isSelected.test(behavior)) {
				continue;
			}

			for (EgressDoor exit : behavior.get(GotoExits.PROP_EXITS)) {
				if (isSelected.test(exit)) {
					conflictingExits.add(exit);
					conflictingExitBehaviors.add(behavior);
				}
			}
		}

		EgressDoor replacementExit = null;
		if (!conflictingExitBehaviors.isEmpty()) {
			guiDialog dlg = new guiDialog(
					app.getActiveFrame(),
					Intl.intl("Door in Use"),
					9);
			dlg.getDialogPane().setLayout(new GridBagLayout());
			guiLabel probDesc = new guiLabel(String.format(Intl.intl("%1$d selected doors are being referenced by a total of %2$d behaviors."), conflictingExits.size(), conflictingExitBehaviors.size()));
			guiLabel exitLbl = new guiLabel(Intl.intl("Re-route conflicted behaviors to:"));

			Set<EgressDoor> availDoors = new LinkedIdentityHashSet<>(md.floors.flatten(EgressDoor.class, isSelected.negate()));
			List<EgressDoor> doors = new ArrayList<>(availDoors.size() + 1);
			// Null is added as an explicit list entry so the user can pick no replacement, which
			// only removes the deleted exits.
			doors.add(null);
			doors.addAll(availDoors);
			Collections.sort(doors, new EgressDoorNameComparator());

			guiComboBox<EgressDoor> exits = new guiComboBox<>(doors);
			exits.setRenderer(new EgressDoorListCellRenderer());
			GridBagUtil.add(dlg.getDialogPane(), probDesc, 0, 0, 2, 1, 12, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(dlg.getDialogPane(), exitLbl, 0, 1, 1, 1, 6, 12, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(dlg.getDialogPane(), exits, 1, 1, 1, 1, 6, 6, 0, 0, 2, 0.0, 0.0, 17);

			if (dlg.doModal() != 1) {
				throw new CancelledException();
			}

			replacementExit = exits.getSelectedItem();
		}

		if (!conflictingExitBehaviors.isEmpty()) {
			replacements.add(getSetReplacement(GotoExits.PROP_EXITS, conflictingExitBehaviors, conflictingExits, replacementExit));
		}
	}

	/**
	 * Same pattern as getExitRepl, for GotoElevators behaviors that reference elevators being
	 * deleted.
	 */
	private static void getElevatorRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			List<PropReplacement> replacements) throws CancelledException {
		Set<GotoElevators> conflictingElevatorGotos = new LinkedIdentityHashSet<>();
		Set<Elevator> conflictingElevators = new IdentityHashSet<>();

		// find reference to elevators
		for (GotoElevators ge : md.behaviors.getDeepMembers(GotoElevators.class)) {
			if (isSelected.test(ge)) {
				continue;
			}

			for (Elevator elevator : ge.getElevators()) {
				if (isSelected.test(elevator)) {
					conflictingElevators.add(elevator);
					conflictingElevatorGotos.add(ge);
				}
			}
		}

		Elevator replacementElevator = null;
		if (!conflictingElevatorGotos.isEmpty()) {
			guiDialog dlg = new guiDialog(
					app.getActiveFrame(),
					Intl.intl("Elevator in Use"),
					9);
			dlg.getDialogPane().setLayout(new GridBagLayout());

			Predicate<? super Elevator> exclude = isSelected.negate();
			MerlinComboBox<Elevator> behaviorCB = new MerlinComboBox<>(md, Elevator.class, exclude, (Elevator)null);
			behaviorCB.setNullName(Intl.intl("[None]"));

			String msg = String.format(Intl.intl("%1$d selected elevators are being referenced by a total of %2$d behaviors."), conflictingElevators.size(), conflictingElevatorGotos.size());

			GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
			gb.addRow(new Object[]{msg, 0});
			gb.addRow(new Object[]{Intl.intl("Re-route conflicted behaviors to:"), behaviorCB});
			gb.finalizeRows();

			if (dlg.doModal() != 1) {
				throw new CancelledException();
			}

			replacementElevator = behaviorCB.getSelectedItem();
		}

		if (!conflictingElevatorGotos.isEmpty()) {
			replacements.add(getSetReplacement(GotoElevators.PROP_ELEVATORS, conflictingElevatorGotos, conflictingElevators, replacementElevator));
		}
	}

	/**
	 * Validation hook for replacement combos: choosing an actual item, or having nothing that
	 * would be deleted, passes at once. Otherwise the user must confirm that the count of
	 * referencing objects will be deleted, because a null replacement becomes a PropRemove.
	 */
	private static <T> boolean validateDeleteReferencing(guiComboBox<T> cb, IntSupplier getDeleteCount) {
		if (cb.getSelectedItem() != null) {
			return true;
		}

		int deleteCount = getDeleteCount.getAsInt();
		if (deleteCount == 0) {
			return true;
		}

		int reply = JOptionPane.showConfirmDialog(
			guiUtil.getWindow(cb),
			String.format(Intl.intl("This action will delete %d referencing objects."), deleteCount),
			Intl.intl("Delete Referencing Objects?"),
			JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE);
		return reply == JOptionPane.OK_OPTION;
	}

	private static void getQueueRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<QueueObject> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, QueueObject.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);

		// Only GotoQueue actions are repaired, but the dialog still opens whenever any
		// non-selected object refers to a deleted queue.
		Set<GotoQueue> conflictingBehaviorActions = new LinkedIdentityHashSet<>(theUtil.filter(referencing, GotoQueue.class));
		IMerlinObj replacementQ = getQueuesReplacement(app, md, isSelected, referencing, referenced, Intl.intl("Queues"), QueueObject.class);

		if (!conflictingBehaviorActions.isEmpty()) {
			replacements.add(getSetReplacement(GotoQueue.PROP_QUEUE_DESTINATIONS, conflictingBehaviorActions, referenced, (IGotoQueueDestination)replacementQ));
		}
	}

	private static void getQueueCompRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<QueueObjectComp> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, QueueObjectComp.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);

		Set<GotoQueue> conflictingBehaviorActions = new LinkedIdentityHashSet<>(theUtil.filter(referencing, GotoQueue.class));
		IMerlinObj replacementQ = getQueuesReplacement(app, md, isSelected, referencing, referenced, Intl.intl("Queues Group"), QueueObjectComp.class);

		if (!conflictingBehaviorActions.isEmpty()) {
			replacements.add(getSetReplacement(GotoQueue.PROP_QUEUE_DESTINATIONS, conflictingBehaviorActions, referenced, (IGotoQueueDestination)replacementQ));
		}
	}

	/**
	 * Shared dialog for queue and queue-group conflicts; it returns null with no dialog when
	 * nothing refers to a deleted item, and throws CancelledException on cancel.
	 */
	private static <T extends IMerlinObj> IMerlinObj getQueuesReplacement(
			MerlinApp app,
			MerlinData md,
			Predicate<? super IMerlinObj> isSelected,
			Set<IMerlinObj> referencing,
			Set<T> referenced,
			String referencedTypeName,
			Class<T> type) throws CancelledException {
		if (referencing.isEmpty() || referenced.isEmpty()) {
			return null;
		}

		guiDialog dlg = new guiDialog(
				app.getActiveFrame(),
				Intl.intl("Queues in Use"),
				9);
		dlg.getDialogPane().setLayout(new GridBagLayout());

		Predicate<IMerlinObj> replacementFilter = Predicates.alwaysTrue();
		replacementFilter = replacementFilter.and(isSelected.negate());

		MerlinComboBox<? extends IMerlinObj> replacementCB;
		IFilteredCollection<GotoQueue> refQueues = theUtil.filter(referencing, GotoQueue.class);
		// When the filtered GotoQueue view reports itself exclusive, any queue destination may be
		// chosen and they are listed in hierarchy order; otherwise only objects of the deleted
		// type are listed.
		if (refQueues.isExclusive()) {
			replacementCB = new MerlinComboBox<IGotoQueueDestination>(md, IGotoQueueDestination.class, replacementFilter, (IGotoQueueDestination)null);
			replacementCB.setSorter(new MerlinHierarchy.FlattenedComparator<>(md.hierarchy));
		} else {
			replacementCB = new MerlinComboBox<T>(md, type, replacementFilter, (T)null);
		}
		replacementCB.setNullName(Intl.intl("[None]"));

		String msg = String.format(Intl.intl("%1$d selected %2$s are being referenced by %3$d objects."), referenced.size(), referencedTypeName, referencing.size());

		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(new Object[]{msg, 0});
		gb.addRow(new Object[]{Intl.intl("Re-route conflicted behaviors to:"), replacementCB});
		gb.finalizeRows();

		if (dlg.doModal() != 1) {
			throw new CancelledException();
		}

		return replacementCB.getSelectedItem();
	}

	/**
	 * Repairs references to deleted rooms from GotoRooms behaviors, occupant sources and
	 * attractors with one replacement room.
	 */
	private static void getRoomRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<IEgressOccupiable> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, IEgressOccupiable.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);

		Collection<GotoRooms> conflictingRoomGotos = new LinkedIdentityHashSet<>(theUtil.filter(referencing, GotoRooms.class));
		Set<OccSourceObj> conflictingOccSources = new LinkedIdentityHashSet<>(theUtil.filter(referencing, OccSourceObj.class));

		IEgressOccupiable replacementRoom = null;
		if (!referencing.isEmpty()) {
			guiDialog dlg = new guiDialog(app.getActiveFrame(),
				Intl.intl("Room in Use"),
				9);
			dlg.getDialogPane().setLayout(new GridBagLayout());

			Predicate<IEgressOccupiable> replacementFilter = Predicates.alwaysTrue();
			replacementFilter = replacementFilter.and(isSelected.negate());

			// The replacement must satisfy every conflicting GotoRooms filter and, if occupant
			// sources are involved, their room filter, so it stays valid for each referencing
			// object.
			for (GotoRooms gr : conflictingRoomGotos) {
				replacementFilter = Predicates.and(replacementFilter, gr.getFilter());
			}

			if (!conflictingOccSources.isEmpty()) {
				replacementFilter = Predicates.and(replacementFilter, OccSourceObj.occsAllowedFilter());
			}

			MerlinComboBox<IEgressOccupiable> replacementCB = new MerlinComboBox<IEgressOccupiable>(md, IEgressOccupiable.class, replacementFilter, (IEgressOccupiable)null) {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean validateData(boolean showWarn, boolean allowModify) {
					if (!super.validateData(showWarn, allowModify)) {
						return false;
					}
					// With [None] chosen, the conflicting occupant sources will be deleted, so the
					// user is asked to confirm with their count.
					return validateDeleteReferencing(this, () -> conflictingOccSources.size());
				}
			};
			replacementCB.setNullName(Intl.intl("[None]"));

			String msg = String.format(Intl.intl("%1$d selected rooms are being referenced by %2$d objects."), referenced.size(), referencing.size());

			GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
			gb.addRow(new Object[]{msg, 0});
			gb.addRow(new Object[]{Intl.intl("Re-route conflicted behaviors and reattach conflicted occupant sources to:"), replacementCB});
			gb.finalizeRows();

			if (dlg.doModal() != 1) {
				throw new CancelledException();
			}

			replacementRoom = replacementCB.getSelectedItem();
		}

		if (!conflictingRoomGotos.isEmpty()) {
			replacements.add(getSetReplacement(GotoRooms.PROP_ROOMS, conflictingRoomGotos, referenced, replacementRoom));
		}

		if (!conflictingOccSources.isEmpty()) {
			// With a null room this becomes a PropRemove, which clears the component and deletes
			// the occupant sources.
			replacements.add(getOccSourceCompReplacement(conflictingOccSources, replacementRoom));
		}

		Set<Attractor> conflictingAttrs = new LinkedIdentityHashSet<>(theUtil.filter(referencing, Attractor.class));
		if (!conflictingAttrs.isEmpty()) {
			replacements.add(getSetReplacement(Attractor.ROOMS, conflictingAttrs, referenced, replacementRoom));
		}
	}

	private static void getDoorRepl(
		Predicate<? super IMerlinObj> isSelected,
		MerlinApp app,
		MerlinData md,
		List<PropReplacement> replacements) throws CancelledException
	{
		Set<OccSourceObj> conflictingOccSources = new LinkedIdentityHashSet<>();
		Set<EgressDoor> conflictingDoors = new IdentityHashSet<>();

		// find reference to the doors
		for (OccSourceObj occSource : md.occSources.getDeepMembers(OccSourceObj.class)) {
			if (isSelected.test(occSource)) {
				continue;
			}

			IEgressComp c = occSource.get(OccSourceObj.PROP_COMPONENT);
			// Only occupant sources attached to a door being deleted conflict here; room
			// attachments are handled in getRoomRepl.
			if (c != null && c instanceof EgressDoor && isSelected.test(c)) {
				conflictingDoors.add((EgressDoor)c);
				conflictingOccSources.add(occSource);
			}
		}

		EgressDoor replacementDoor = null;
		if (!conflictingOccSources.isEmpty()) {
			guiDialog dlg = new guiDialog(
				app.getActiveFrame(),
				Intl.intl("Door in Use"),
				9);
			dlg.getDialogPane().setLayout(new GridBagLayout());

			MerlinComboBox<EgressDoor> replacementCB = new MerlinComboBox<EgressDoor>(md, EgressDoor.class, isSelected.negate(), (EgressDoor)null) {
				private static final long serialVersionUID = 1L;
				@Override
				public boolean validateData(boolean showWarn, boolean allowModify) {
					if (!super.validateData(showWarn, allowModify)) {
						return false;
					}
					return validateDeleteReferencing(this, conflictingOccSources::size);
				}
			};
			replacementCB.setNullName(Intl.intl("[None]"));

			String msg = String.format(Intl.intl("%1$d selected doors are being referenced by a total of %2$d occupant sources."), conflictingDoors.size(), conflictingOccSources.size());

			GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
			gb.addRow(new Object[]{msg, 0});
			gb.addRow(new Object[]{Intl.intl("Attach conflicted occupant sources to:"), replacementCB});
			gb.finalizeRows();

			if (dlg.doModal() != 1) {
				throw new CancelledException();
			}

			replacementDoor = replacementCB.getSelectedItem();
		}

		if (!conflictingOccSources.isEmpty()) {
			replacements.add(getOccSourceCompReplacement(conflictingOccSources, replacementDoor));
		}
	}

	/**
	 * Asks for one occupant to stand in for deleted occupants; only AssistedEvacTeam assist orders
	 * are rewritten.
	 */
	private static void getAgentRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<EgressAgent> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, EgressAgent.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);
		if (referencing.isEmpty()) {
			return;
		}

		guiDialog dlg = new guiDialog(app.getActiveFrame(),
			Intl.intl("Occupants in Use"),
			9);
		dlg.getDialogPane().setLayout(new GridBagLayout());

		MerlinComboBox<EgressAgent> replacementCB = new MerlinComboBox<>(md, EgressAgent.class, isSelected.negate(), (EgressAgent)null);
		replacementCB.setNullName(Intl.intl("[None]"));

		String msg = String.format(Intl.intl("%1$d selected occupants are being referenced by a total of %2$d objects."), referenced.size(), referencing.size());

		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(new Object[]{msg, 0});
		gb.addRow(new Object[]{Intl.intl("Replace conflicted occupants with:"), replacementCB});
		gb.finalizeRows();

		if (dlg.doModal() != 1) {
			throw new CancelledException();
		}

		EgressAgent replacement = replacementCB.getSelectedItem();

		Collection<AssistedEvacTeam> teams = theUtil.filter(referencing, AssistedEvacTeam.class);
		if (!teams.isEmpty()) {
			List<List<EgressAgent>> oreplacements = new ArrayList<>(referencing.size());
			for (AssistedEvacTeam referencingObj : teams) {
				List<EgressAgent> newVals = new ArrayList<>(referencingObj.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER));
				// The replacement takes the slot of the first deleted occupant, keeping its place
				// in the order, unless it is already listed. Example: [a,b,c] with b and c deleted
				// and d chosen gives [a,d,c], then [a,d].
				if (replacement != null && !newVals.contains(replacement)) {
					for (int m = 0; m < newVals.size(); m++) {
						EgressAgent agent = newVals.get(m);
						if (referenced.contains(agent)) {
							newVals.set(m, replacement);
							break;
						}
					}
				}
				// Any other deleted occupants are removed, so the list only ever shrinks past the
				// single substitution.
				newVals.removeIf(referenced::contains);
				oreplacements.add(newVals);
			}
			// The per-team lists line up with the teams collection by iteration order, which
			// PropReplacement.perform relies on.
			replacements.add(new PropReplacement(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, teams, oreplacements));
		}
	}

	private static void getAETeamRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<AssistedEvacTeam> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, AssistedEvacTeam.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);
		if (referencing.isEmpty()) {
			return;
		}

		guiDialog dlg = new guiDialog(app.getActiveFrame(),
			Intl.intl("Assisted Evac Teams in Use"),
			9);
		dlg.getDialogPane().setLayout(new GridBagLayout());

		MerlinComboBox<AssistedEvacTeam> replacementCB = new MerlinComboBox<AssistedEvacTeam>(md, AssistedEvacTeam.class, isSelected.negate(), (AssistedEvacTeam)null) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) {
					return false;
				}
				// Only AssistOccupants actions are deleted when no team is picked, so only they
				// are counted in the warning.
				return validateDeleteReferencing(this, () -> theUtil.filter(referencing, AssistOccupants.class).size());
			}
		};
		replacementCB.setNullName(Intl.intl("[None]"));

		String msg = String.format(Intl.intl("%1$d selected teams are being referenced by a total of %2$d objects."), referenced.size(), referencing.size());

		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(new Object[]{msg, 0});
		gb.addRow(new Object[]{Intl.intl("Replace conflicted teams with:"), replacementCB});
		gb.finalizeRows();

		if (dlg.doModal() != 1) {
			throw new CancelledException();
		}

		AssistedEvacTeam replacement = replacementCB.getSelectedItem();

		Collection<AssistOccupants> assist = theUtil.filter(referencing, AssistOccupants.class);
		if (!assist.isEmpty()) {
			// A null team turns into PropRemove, deleting these actions; WaitForAssistance instead
			// just loses the deleted teams from its set.
			replacements.add(getReplacement(AssistOccupants.TEAM, assist, replacement));
		}

		Collection<WaitForAssistance> getAssists = theUtil.filter(referencing, WaitForAssistance.class);
		if (!getAssists.isEmpty()) {
			replacements.add(getSetReplacement(WaitForAssistance.TEAMS, getAssists, referenced, replacement));
		}
	}

	private static void getOccGroupRepl(
			Predicate<? super IMerlinObj> isSelected,
			MerlinApp app,
			MerlinData md,
			MerlinDepSnapshot deps,
			List<PropReplacement> replacements) throws CancelledException {
		Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
		Set<OccGroupObj> referenced = new IdentityHashSet<>();
		deps.getObjReferences(IMerlinObj.class, OccGroupObj.class, isSelected, (src, target) -> {
			referencing.add(src);
			referenced.add(target);
		});

		referencing.removeIf(isSelected);
		if (referencing.isEmpty()) {
			return;
		}

		guiDialog dlg = new guiDialog(app.getActiveFrame(),
			Intl.intl("Groups in Use"),
			9);
		dlg.getDialogPane().setLayout(new GridBagLayout());

		MerlinComboBox<OccGroupObj> replacementCB = new MerlinComboBox<OccGroupObj>(md, OccGroupObj.class, isSelected.negate(), (OccGroupObj)null) {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) {
				if (!super.validateData(showWarn, allowModify)) {
					return false;
				}
				return validateDeleteReferencing(this, () -> theUtil.filter(referencing, OccGroupObj.class).size());
			}
		};
		replacementCB.setNullName(Intl.intl("[None]"));

		String msg = String.format(Intl.intl("%1$d selected groups are being referenced by a total of %2$d objects."), referenced.size(), referencing.size());

		GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
		gb.addRow(new Object[]{msg, 0});
		gb.addRow(new Object[]{Intl.intl("Replace conflicted teams with:"), replacementCB});
		gb.finalizeRows();

		if (dlg.doModal() != 1) {
			throw new CancelledException();
		}

		OccGroupObj replacement = replacementCB.getSelectedItem();
		Collection<JoinOccGroup> joinOccGroups = theUtil.filter(referencing, JoinOccGroup.class);
		if (!joinOccGroups.isEmpty()) {
			// JoinOccGroup actions get the chosen group directly, which may be null.
			replacements.add(new PropReplacement(JoinOccGroup.PROP_GROUP, joinOccGroups, replacement));
		}
	}


	/**
	 * Builds one new array per referencing object with each referenced value swapped for the
	 * replacement; when MerlinUtil.isUniform reports an array of length above one uniform, it is
	 * shortened to its first element.
	 */
	private static <ObjT extends ICompElement, InnerT> PropReplacement getCompressibleArrayReplacement(
		Object prop,
		Collection<ObjT> referencing,
		Set<? extends InnerT> referenced,
		InnerT replacement) {
		List<InnerT[]> replacements = new ArrayList<>(referencing.size());
		for (ObjT referencingObj : referencing) {
			InnerT[] oldVals = referencingObj.getProperty(prop);
			// A copy is made so the live property array is not changed before the undo record is
			// taken.
			InnerT[] newVals = Arrays.copyOf(oldVals, oldVals.length);
			Arrays.asList(newVals).replaceAll(mat -> referenced.contains(mat) ? replacement : mat);
			if (newVals.length > 1 && MerlinUtil.isUniform(newVals)) {
				newVals = Arrays.copyOf(newVals, 1);
			}
			replacements.add(newVals);
		}
		return new PropReplacement(prop, referencing, replacements);
	}


	/**
	 * Removes every referenced value from each object's set property and adds the replacement if
	 * it is not null.
	 */
	@SuppressWarnings("unchecked")
	private static <ObjT extends ICompElement, InnerT> PropReplacement getSetReplacement(
		Object prop,
		Collection<ObjT> referencing,
		Collection<? extends InnerT> referenced,
		InnerT replacement) {
		List<Set<InnerT>> replacements = new ArrayList<>(referencing.size());
		Map<Set<InnerT>,Set<InnerT>> cache = new HashMap<>();
		for (ObjT referencingObj : referencing) {
			Set<InnerT> newVals = new LinkedIdentityHashSet<>(referencingObj.getProperty(prop));
			newVals.removeAll(referenced);
			if (replacement != null) {
				newVals.add(replacement);
			}

			// Sets that the HashMap finds equal are shared as one instance, so objects whose
			// results match receive the same set object.
			Set<InnerT> existing = cache.putIfAbsent(newVals, newVals);
			if (existing == null) {
				existing = newVals;
			}
			replacements.add(existing);
		}
		return new PropReplacement(prop, referencing, replacements);
	}

	/**
	 * Typed overload that only forwards to the Object-keyed version.
	 */
	private static <ObjT extends ICompElement, InnerT> PropReplacement getSetReplacement(
		IPropertySet.Prop<Set<InnerT>> prop,
		Collection<ObjT> referencing,
		Collection<? extends InnerT> referenced,
		InnerT replacement) {
		return getSetReplacement((Object)prop, referencing, referenced, replacement);
	}

	/**
	 * a class that represents a property replacement. This class is design to
	 * be subclassed for specific replacement situations.
	 */
	public static class PropReplacement {
		/**
		 * Parallel data: the i-th object in iteration order of objs receives replacements.get(i),
		 * so the two must have matching sizes and orders.
		 */
		public final Object propKey;
		public final Collection<? extends ICompElement> objs;
		public final List<?> replacements;
		/**
		 * Runs after all properties are set, for dependent refreshes; the default is a no-op.
		 */
		public final Runnable postOp;

		public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, Object replacement) {
			this(propKey, objs, replacement, () -> {
			});
		}

		public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, Object replacement, Runnable postOp) {
			this(propKey, objs, fill(replacement, objs.size()), postOp);
		}

		public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, List<?> replacements) {
			this(propKey, objs, replacements, () -> {
			});
		}

		public PropReplacement(Object propKey, Collection<? extends ICompElement> objs, List<?> replacements, Runnable postOp) {
			this.propKey = propKey;
			this.objs = objs;
			this.replacements = replacements;
			this.postOp = postOp;
		}

		/**
		 * Repeats one value count times so that a single replacement fits the per-object list
		 * form.
		 */
		private static List<?> fill(Object obj, int count) {
			List<Object> list = new ArrayList<>(count);
			for (int m = 0; m < count; m++) {
				list.add(obj);
			}
			return list;
		}

		/**
		 * Records a PropRestoreOp before setting anything, so undo restores the old values and
		 * runs postOp again.
		 */
		public void perform(MerlinData md) {
			Undo.insertEntry(md, new Undo.PropRestoreOp(propKey, objs, postOp));

			int ix = 0;
			for (ICompElement obj : objs) {
				obj.setProperty(propKey, replacements.get(ix++));
			}

			postOp.run();
		}
	}

	private static PropReplacement getOccSourceCompReplacement(Set<OccSourceObj> conflictingOccSources, IEgressComp replacement) {
		return getReplacement(OccSourceObj.PROP_COMPONENT, conflictingOccSources, replacement);
	}

	@SuppressWarnings("unchecked")
	private static <SrcT extends ICompElement, PropT> PropReplacement getReplacement(IPropertySet.Prop<PropT> prop, Collection<SrcT> referencing, PropT replacement) {
		Set<SrcT> refSet = referencing instanceof Set<?> ? (Set<SrcT>)referencing : new LinkedIdentityHashSet<SrcT>(referencing);
		return replacement == null
			? new PropRemove<SrcT, PropT>(prop, refSet)
			: new PropReplacement(prop, refSet, replacement);
	}

	/**
	 * a replacement that clears the property on the objects and then deletes
	 * those objects.
	 */
	public static class PropRemove<ObjT extends ICompElement, PropT> extends PropReplacement {
		/**
		 * Kept as a Set because deleteAll requires one; it is the same collection passed to the
		 * superclass.
		 */
		private final Set<ObjT> objs;

		public PropRemove(IPropertySet.Prop<PropT> prop, Set<ObjT> objs) {
			super(prop, objs, (Object)null);
			this.objs = objs;
		}

		@Override
		public void perform(MerlinData md) {
			// Clears the property first, through the recorded replacement, then deletes the
			// objects in the same undo step.
			super.perform(md);
			Delete.deleteAll(md, objs);
		}
	}

	/**
	 * a class that represents the property replacement of distribution urns. In
	 * OccSources, ChangeProfiles, and ChangeBehaviors, if the chosen
	 * replacement already exists, then it will not be duplicated, but instead
	 * add it's distribution weight to the existing "new option" in the urn.
	 */
	public static class DistributionUpdatePropReplacement extends PropReplacement {
		/**
		 * @param objsToUpdate: The Objects whose distributions are updated
		 * @param replacements: The new distribution for each object
		 * @param property: The distribution property to update
		 */
		public DistributionUpdatePropReplacement(Collection<? extends ICompElement> objsToUpdate, List<IUrn<?>> replacements, Object property) {
			super(property, objsToUpdate, replacements);
		}

		/**
		 * Rebuilds each object's urn, mapping conflicting options to the replacement and adding up
		 * weights that meet. Example: {A:2, B:1, C:3} with A and C deleted and B chosen becomes
		 * {B:6}.
		 */
		public static <T> List<IUrn<?>> getReplacements(Set<T> conflicts, T replacementObj, Collection<? extends ICompElement> objsToUpdate, Object property) {
			List<IUrn<?>> replacements = new ArrayList<>();
			for (ICompElement objToUpdate : objsToUpdate) {

				@SuppressWarnings("unchecked")
				Map<T, ?> originalWeights = ((IUrn<T>)objToUpdate.getProperty(property)).getWeights();
				Map<T, Double> newWeights = new HashMap<>();

				Set<T> originalObjs = originalWeights.keySet();
				for (T obj : originalObjs) {
					addObj(obj, replacementObj, newWeights, conflicts.contains(obj), (Double)originalWeights.get(obj));
				}

				replacements.add(UrnUtil.newUrn(newWeights));
			}
			return replacements;
		}

		private static <T> void addObj(T obj, T replacementObj, Map<T, Double> newWeights, boolean replace, Double weight) {
			T newObj = replace ? replacementObj : obj;

			if (!newWeights.containsKey(newObj)) {
				newWeights.put(newObj, weight);
			} else {
				double oldWeight = newWeights.get(newObj);
				newWeights.put(newObj, oldWeight + weight);
			}
		}
	}

	/**
	 * A class that represents the property replacement of an OccGroupObjType's profile data map.
	 * For each OccGroupObjType to be modified, the corresponding replacement map in replacements
	 * is the same as the original map, except with the conflicted profile removed.
	 */
	public static class OccGroupTypesUpdatePropReplacement extends PropReplacement {

		public OccGroupTypesUpdatePropReplacement(Set<OccGroupTypeObj> occGroupTypesToUpdate, List<Map<OccProfile, GroupCreationDataObj>> replacements) {
			super(OccGroupTypeObj.PROP_PROFILE_DATA, occGroupTypesToUpdate, replacements);
		}

		/**
		 * Returns, per group type in iteration order, an insertion-ordered copy of its profile map
		 * without the conflicting profiles.
		 */
		public static List<Map<OccProfile, GroupCreationDataObj>> getReplacements(Set<OccProfile> conflictingProfiles, Set<OccGroupTypeObj> occGroupTypesToUpdate) {
			List<Map<OccProfile, GroupCreationDataObj>> replacements = new ArrayList<>();
			for (OccGroupTypeObj occGroupType : occGroupTypesToUpdate) {
				Map<OccProfile, GroupCreationDataObj> originalMap = occGroupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
				Map<OccProfile, GroupCreationDataObj> newMap = new LinkedHashMap<>();

				for (OccProfile prof : originalMap.keySet()) {
					if (!conflictingProfiles.contains(prof)) {
						newMap.put(prof, originalMap.get(prof));
					}
				}

				replacements.add(newMap);

			}
			return replacements;
		}
	}

}
