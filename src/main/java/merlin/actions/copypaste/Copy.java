package merlin.actions.copypaste;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.io.ObjectSelection;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Warning;

public class Copy extends AMerlinOp implements IEventObserver {
	public final static Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Copy16.gif");
	public static final UIHook UI_HOOK = new UIHook(new Copy(),
			Intl.intl("&Copy...,C,Copy selected objects"), ICON);

	/**
	 * Builds a copy action that tracks the current selection to update its
	 * enabled state.
	 */
	public Copy() {
		// Listens for changes to any selection so the enabled state stays current.
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	// returns true if at least one selected object can be pasted;
	// otherwise shows the collected warnings
	public static boolean canCopy(MerlinData md) {
		List<Warning> warnings = new ArrayList<>();
		boolean canCopy = false;

		Map<IDomainObject, String> objMap = getPasteMap(md);
		for (Map.Entry<IDomainObject, String> entry : objMap.entrySet()) {
			// Unsupported objects only add a warning; a single supported object is enough to allow
			// the copy.
			if (Paste.isUnsupported(entry.getKey(), entry.getValue())) {
				warnings.add(
						CopyPasteUtil.getPasteSupportWarning(entry.getKey(),
								true));
			} else {
				canCopy = true;
			}
		}
		// Warnings are shown only when nothing at all can be copied.
		if (!canCopy) {
			Paste.showWarnings(MerlinApp.getApp(), warnings);
		}

		return (canCopy);
	}

	// try to convert all elements in selection into IDomainObjects
	// if the element is contained in a field list directly below md,
	// then also select all of the elements in that field list
	public static Map<IDomainObject, String> getPasteMap(MerlinData md) {
		Map<IDomainObject, String> objMap = new LinkedHashMap<>();
		// check anything that is able to convert to a IDomainObject also
		Collection<IDomainObject> rawObjs = md.selection.<IDomainObject>get(IDomainObject.class, Predicates.alwaysTrue());
		for (IDomainObject obj : rawObjs) {
			Object[] pathToObj = md.hierarchy.getPath(obj);
			// The hierarchy path starts at its top object; objects whose path does not start at md
			// are skipped.
			if (pathToObj[0] != md) {
				// skip over any objects that aren't children of md
				System.err.printf("object not reachable from MerlinData, skipping: [%s] %s%n",
						obj.getClass().getName(), obj.toString());
				continue;
			}
			assert (pathToObj.length > 1 && pathToObj[0] == md);
			String mdRootClassName = "";
			// The value stored for each object is the class name of the root directly below md on
			// its path, which paste uses to choose a handler.
			if (pathToObj.length > 1) {
				mdRootClassName = pathToObj[1].getClass().getName();
				objMap.put(obj, mdRootClassName);
			}

			// A path of length 2 means a root directly below md was selected; it is replaced by
			// all of its children.
			if (pathToObj.length == 2) {
				/*
				 * TODO: check that this is in a field that we can use
				 *
				 * a root directly below md stands for all of its children
				 */
				objMap.remove(obj);
				// This cast assumes every root directly below md is a composite.
				Composite<ICompElement> mdRoot = (Composite<ICompElement>) pathToObj[1];
				for(IDomainObject childObj : mdRoot.getChildren()) {
					objMap.put(childObj, mdRootClassName);
				}
				
			}
		}
		return (objMap);
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();

		Clipboard systemClipboard = defaultToolkit.getSystemClipboard();
		// The paste map is built again after the check; both calls read the same current
		// selection.
		if (canCopy(md)) {
			// build a copy list
			Map<IDomainObject, String> objMap = getPasteMap(md);
			// knowing that if a folder is selected, we'll have its contents too
			// all else is handled by paste
			final PthCopyDataContainer data = new PthCopyDataContainer(MerlinIO.Version.curr().num, objMap);
			// The clipboard holds the data under a binary flavor, with its string form as the text
			// version.
			ObjectSelection contents = new ObjectSelection(data, data.toString(),
					PthCopyDataContainer.DATAFLAVOR_BINARY);
			systemClipboard.setContents(contents, null);
		}
	}

	@Override
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		// Should be enabled if anything is selected, otherwise skip
		setEnabled(!md.selection.isEmpty(IDomainObject.class));
	}
}
