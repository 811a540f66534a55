/*
 * Helpers for pasting copied domain objects into a MerlinData model. They resolve the composite a
 * pasted object belongs under, from a recorded root class name or from the object's entry point,
 * and pick the deepest related composite that may legally hold it. They also rename the object to
 * avoid clashes with sibling names and insert it through undoable add operations.
 * DefaultPasteHandler chains getDefaultRoot, getBestPasteTarget, validInsertRoot and
 * pasteIntoAndTransform; the last of these holds the model's write lock and wraps the insert and
 * the geometry transform in one undo group. The warning builders print to standard error and also
 * return a localized Warning.
 */
package merlin.actions.copypaste;

import inferno.elevator.ElevatorLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Warning;

public class CopyPasteUtil {

	/**
	 * Compares against the fully qualified names of the three geometry root classes; getGeomRoot
	 * accepts exactly the same names, so anything passing this check resolves there without
	 * throwing.
	 */
	public static boolean isGeomRoot(String mdRootClassName) {
		return GeomComposite.class.getName().equals(mdRootClassName)
				|| FloorComposite.class.getName().equals(mdRootClassName)
				|| ElevatorRoot.class.getName().equals(mdRootClassName);
	}
	
	public static Composite<ICompElement> getGeomRoot(MerlinData md, String mdRootClassName) {
		Composite<? extends ICompElement> root;
		if (GeomComposite.class.getName().equals(mdRootClassName)) {
			root = md.sceneGeom;
		} else if (FloorComposite.class.getName().equals(mdRootClassName)) {
			root = md.floors;
		} else if (ElevatorRoot.class.getName().equals(mdRootClassName)) {
			root = md.elevators;
		} else {
			throw new IllegalArgumentException("No root for " + mdRootClassName);
		}
		// The three model fields have different element types, so the result is cast unchecked to
		// let callers treat every root the same way.
		return (Composite<ICompElement>) root;
	}
	
	/**
	 * The entry's value is the root class name recorded for the object (see getRootString);
	 * geometry roots come straight from model fields, and any other name, including an empty one,
	 * is resolved through the object's entry point.
	 */
	public static Composite<ICompElement> getDefaultRoot(MerlinData md,
			Map.Entry<IDomainObject, String> pasteEntry) {
		IDomainObject pasteObj = pasteEntry.getKey();
		String mdRootClassName = pasteEntry.getValue();
		if (isGeomRoot(mdRootClassName)) {
			return getGeomRoot(md, mdRootClassName);
		} else {
			EntryPoint ep = EntryPointFactory.get(pasteObj);
			return ep.getRootComposite(md, pasteObj);
		}
	}
	
	/**
	 * Finds the object's root composite through its entry point, then walks the hierarchy path to
	 * it. The path must start at md itself, and the class of the element just below md is
	 * returned. The result is an empty string when the root is null, the path has one element, or
	 * it does not start at md.
	 */
	public static String getRootString(MerlinData md, IDomainObject pasteObj) {
		String mdRootClassName = "";
		EntryPoint ep = EntryPointFactory.get(pasteObj);
		Composite root = ep.getRootComposite(md, pasteObj);
		if (root != null) {
			Object[] rootPath = md.hierarchy.getPath(root);
			if (rootPath.length > 1 && rootPath[0] == md) {
				mdRootClassName = rootPath[1].getClass().getName();
			}
		}
		return mdRootClassName;
	}
	
	/**
	 * Builds one AddOp, performs it at once and records the result in undo history; the caller is
	 * expected to have an undo group open, as pasteIntoAndTransform does.
	 */
	public static void pasteInto(MerlinData md, Composite dest, IDomainObject pasteObj) {
		// add to insert root
		Undo.UndoOp op = new Undo.AddOp(dest, Arrays.asList(pasteObj));
		Undo.insertEntry(md, op.perform());
	}

	/**
	 * Rules run in order and the first violation returns false. Attractors are decided only by
	 * their template flag and skip the exclusive map.
	 */
	public static boolean compositeCanContain(Composite comp, IDomainObject obj) {
		if (OccGroupObj.class.isAssignableFrom(comp.getClass())) {
			// Don't allow pasting anything directly into occ groups
			return false;
		}
		if (ElevatorGroup.class.isAssignableFrom(obj.getClass())
				&& !ElevatorRoot.class.isAssignableFrom(comp.getClass())) {
			// if pasting a group only allow elevator root
			return false;
		}
		if (ElevatorGroup.class.isAssignableFrom(comp.getClass())
				&& !Elevator.class.isAssignableFrom(obj.getClass())) {
			// If object is in a group of elevators only allow elevators
			return false;
		}
		
		if (obj instanceof Attractor) {
			Attractor attractor = (Attractor)obj;
			if (attractor.isTemplate()) {
				return (comp instanceof AttractorTemplateComp);
			}
			else {
				return (comp instanceof AttractorComp);
			}
		} 
		else {
			// Exclusive parent-child types
			Map<Class, Class> exclusiveParentChildMap = new HashMap<>();
			exclusiveParentChildMap.put(Behavior.class, IBehaviorAction.class);
			exclusiveParentChildMap.put(Elevator.class, ElevatorLevel.class);
			exclusiveParentChildMap.put(QueueObjectComp.class, QueueObject.class);
			exclusiveParentChildMap.put(QueuePath.class, QueuePathNode.class);
			for (Map.Entry<Class, Class> entry : exclusiveParentChildMap.entrySet()) {
				Class<Composite> parentClass = entry.getKey();
				Class<IDomainObject> childClass = entry.getValue();
				if (parentClass.isAssignableFrom(comp.getClass())
						&& !childClass.isAssignableFrom(obj.getClass())) {
					return false;
				}
				if (childClass.isAssignableFrom(obj.getClass())
						&& !parentClass.isAssignableFrom(comp.getClass())) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * Paths run from the model down, so the last composite that accepts the object is the deepest
	 * one; null when none accepts it.
	 */
	private static Composite getDeepestComposite(IDomainObject pasteObj, Object[] path) {
		Composite deepest = null;
		for (Object obj : path) {
			if (obj instanceof Composite && compositeCanContain((Composite)obj, pasteObj)) {
				deepest = (Composite)obj;
			}
		}
		return deepest;
	}

	/**
	 * Candidates are the default root plus every selected composite and leaf, kept only when their
	 * path passes through defaultRoot directly below the model. Each candidate contributes the
	 * deepest composite on its path that accepts the object, and duplicates collapse in the map.
	 * The longest path wins. For example, selecting a leaf in group G under root R gives the path
	 * [md, R, G, leaf]; if G accepts the object, G (path length 3) beats R (length 2). Ties in
	 * depth fall to the map's key order.
	 */
	public static Composite getBestPasteTarget(MerlinData md, IDomainObject pasteObj, Composite defaultRoot,
			Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves) {
		// Get potential paste targets - selected objects plus scene root (or other composite)
		Set<Object> potentialTargets = new HashSet<>();
		potentialTargets.add(defaultRoot);
		potentialTargets.addAll(selectedComposites);
		potentialTargets.addAll(selectedLeaves);
		
		// Get all the compatible valid target composites in the aforementioned selection
		Map<Composite, Object[]> compatTargets = new HashMap<>();
		for (Object obj : potentialTargets) {
			Object[] path = md.hierarchy.getPath(obj);
			if (path != null && path.length > 1 && path[1] == defaultRoot) {
				// pick deepest compatible composite in the given heirarchy path
				Composite deepestComp = getDeepestComposite(pasteObj, path);
				if (deepestComp != null) {
					compatTargets.put(deepestComp, md.hierarchy.getPath(deepestComp));
				}
			}
		}
		
		// sort target candidates by which are deepest in heirarchy
		List<Composite> sortedTargets = new ArrayList<>(compatTargets.keySet());
		Collections.sort(sortedTargets, (Composite first, Composite second) -> {
			Object[] pathToFirst = compatTargets.get(first);
			Object[] pathToSecond = compatTargets.get(second);
			//NB: 'second' vs 'first' to get reversed - i.e get deepest comp
			return Integer.compare(pathToSecond.length, pathToFirst.length); 
		});
		
		return compatTargets.isEmpty() ? null : sortedTargets.get(0);
	}

	public interface INameGenerator {
		String generate(String srcName, Integer n);
	}
	/**
	 * A null counter gives "X - Copy"; a number n gives "X - Copy (n)", both built from localized
	 * format strings.
	 */
	public static final INameGenerator DEFAULT_NAME_GEN =
			(srcName,n) -> n==null
				? String.format(Intl.intl("%s - Copy"), srcName)
				: String.format(Intl.intl("%s - Copy (%d)"), srcName, n);
				
	public static void renamePasteObj(Collection<INamed> siblingsToBe,
			IDomainObject pasteObj, INameGenerator generateName)
	{
		renamePasteObj(pasteObj, getInUseNames(siblingsToBe), generateName);
	}
	
	/**
	 * Keeps the name if it is free; otherwise it tries the unnumbered form first, then counts up
	 * from 2. Example: "Room" with {"Room", "Room - Copy"} in use becomes "Room - Copy (2)".
	 * inUseNames is only read here, and objects that are not INamed are left untouched.
	 */
	public static void renamePasteObj(IDomainObject pasteObj, Set<String> inUseNames, INameGenerator generateName) {
		if (pasteObj instanceof INamed) {
			INamed nobj = (INamed)pasteObj;
			String srcName = nobj.getName();
			String dstName = srcName;
			if (inUseNames.contains(dstName)) {
				dstName = generateName.generate(srcName, null);
			}
			int n = 2;
			while (inUseNames.contains(dstName)) {
				dstName = generateName.generate(srcName, n);
				++n;
			}
			nobj.setName(dstName);
		}
	}

	/**
	 * Duplicate sibling names collapse into one entry.
	 */
	public static Set<String> getInUseNames(Collection<INamed> siblingsToBe) {
		Set<String> inUseNames = new HashSet<>();
		for (INamed siblingToBe : siblingsToBe) {
			inUseNames.add(siblingToBe.getName());
		}
		return inUseNames;
	}
	
	/**
	 * Tests the combined bounds of the pasted geometry, with a 1e-6 tolerance, against geometry
	 * already located in the model. Any hit on an IEgressComp turns on the transform prompt.
	 */
	public static PasteHints getGeomPasteHints(MerlinData md,
			Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
		PasteHints hints = new PasteHints();
		
		// check geom, and turn on transform prompt if objects hit
		ITest<AABox> test = (ITest) new AABoxTest(getBounds(pasteObj), 1e-6);
		List<IEgressComp> hitComps = new ArrayList<>();
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
			@Override
			public void mark(IDisplayableGeomSrc src, Containment ctmt) {
				if (src instanceof IEgressComp) {
					hitComps.add((IEgressComp)src);
				}
			}
		};
		md.geomLocation.getLocator().find(test, result, 3);
		hints.geomTransformShouldPrompt = !hitComps.isEmpty();
		
		return hints;
	}
	
	private static AABox getBounds(IDomainObject<MerlinData> obj) {
		Collection<IMerlinGeomSrc> elems = flattenToType(obj, IMerlinGeomSrc.class);
		// Starts from an empty box and grows it by each geometry source's bounds.
		AABox bounds = new AABox();
		for (IMerlinGeomSrc elem : elems) {
			bounds.add(elem.getBounds());
		}
		return bounds;
	}

	/**
	 * A composite yields its flattened members of the type, and a matching leaf yields a
	 * one-element list. Anything else trips the assertion when assertions are enabled, and
	 * otherwise returns an empty list.
	 */
	public static <T> Collection<T> flattenToType(IDomainObject<MerlinData> obj, Class<T> type) {
		if (obj instanceof Composite) {
			return ((Composite<?>)obj).flatten(type);
		}
		else if (obj != null && type.isAssignableFrom(obj.getClass())) {
			return Arrays.asList((T)obj);
		}

		assert false : "Unknown geom element: " + obj.getClass();
		return Collections.emptyList();
	}
	
	public static void pasteIntoAndTransform(MerlinData md, MerlinApp app,
			IDomainObject pasteObj, PasteHints hints,
			Consumer<? super IDomainObject> pastedObjs,
			Composite<ICompElement> insertRoot,
			INameGenerator generateName)
	{
		// The objects are gathered before the insert so that the later transform works on exactly
		// the pasted members.
		Collection<IMerlinObj> merlinObjs = flattenToType(pasteObj, IMerlinObj.class);
		try (MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Set Offset"));
			// The selection-restore entry is recorded before any change, so undoing the group also
			// restores the prior selection.
			Undo.insertUndoEntry_restoreSelection(md);
			
			// name if needed
			if (generateName != null) {
				Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
				CopyPasteUtil.renamePasteObj(nameSibs, pasteObj, generateName);
			}
			
			CopyPasteUtil.pasteInto(md, insertRoot, pasteObj);
			List<EgressRoom> toClean = new ArrayList<>();
			// Only non-composite members are transformed. Rooms the transform reports are gathered
			// and cleaned before the undo group closes.
			TransformAction.transform(app, md, toClean::add,
					merlinObjs.stream()
						.filter(o -> ! (o instanceof Composite))
						.collect(Collectors.toList()),
					0, hints.geomTransform);
			EgressRoom.cleanup(md, toClean);
			Undo.end(md);
		}
		// The listener is notified only after the write lock is released.
		pastedObjs.accept(pasteObj);
	}

	/**
	 * Returns false and emits a warning when no insert root was found.
	 */
	public static boolean validInsertRoot(Class caller, IDomainObject pasteObj,
			Composite<ICompElement> insertRoot, Consumer<? super Warning> warnings)
	{
		if (insertRoot == null) {
			warnings.accept(getInsertRootWarning(caller, pasteObj));
		}
		return (insertRoot != null);
	}

	/**
	 * The object must be INamed because of the cast; its label takes the form "Lobby:EgressRoom",
	 * built from its name and its simple class name.
	 */
	public static Warning getInsertRootWarning(Class caller, IDomainObject obj) {
		String name = String.format("%s:%s", ((INamed)obj).getName(), obj.getClass().getSimpleName());
		System.err.printf("[WARN] [%s] unable to determine valid insert location: %s%n", 
				caller.getName(), obj);
		
		return new Warning(Intl.intl("Unable to determine valid insert location."),
				Intl.intl(String.format("%s object was not pasted.", name)));
	}

	/**
	 * onCopy selects "copied." or "pasted." as the last word of the detail text.
	 */
	public static Warning getPasteSupportWarning(IDomainObject obj, boolean onCopy) {
		String name = String.format("%s:%s",
				((INamed)obj).getName(), obj.getClass().getSimpleName());
		
		System.err.printf("[WARN] [%s] unsupported object skipped: %s%n", 
				Paste.class.getName(), obj);
		
		return new Warning(
				Intl.intl(String.format("%s is not currently supported for copy/paste.",
								obj.getClass().getSimpleName())),
				Intl.intl(String.format("%s was not " + (onCopy ? "copied." : "pasted."), name)));
	}

	/**
	 * The headline names the dependency's class; the detail names the dependent's class together
	 * with the dependency's name:class label.
	 */
	public static Warning getPasteDependencySupportWarning(IDirectDependent dependent,
			IDomainObject dependency)
	{
		String name = String.format("%s:%s",
				((INamed)dependency).getName(), dependency.getClass().getSimpleName());
		
		System.err.printf("[WARN] [%s] unresolved paste dependency %s%n", 
				Paste.class.getName(), dependency);
		
		return new Warning(
				Intl.intl(String.format("%s is not currently supported for copy/paste.",
								dependency.getClass().getSimpleName())),
				Intl.intl(String.format("%s paste dependency: %s was removed.",
								dependent.getClass().getSimpleName(), name)));
	}
}
