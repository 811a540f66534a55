/*
 * Turns the objects picked in a view into selection changes and an optional context menu. Both
 * public entry points change the selection under the data write lock. Only after the lock is
 * released do they schedule the popup through md.ui, at the screen point converted to the owner's
 * coordinates. handleSelection wraps each change in an undo unit that first records the current
 * selection. With addToSel it toggles the hits; a hit under an already selected ancestor deselects
 * that ancestor and selects the ancestor's other descendants along the path instead.
 */
package merlin.util;

import java.awt.Component;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.MerlinData;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

public class MerlinSelectionLogic
	{
	public void handleSelectionSingle(
		final MerlinApp app,
		final MerlinData data,
		final Component owner,
		final Point ptScreen,
		final boolean addToSel,							// whether to append to or replace selection
		final boolean selectParent,
		final boolean editObjs,
		final boolean showMeta,							// show context menu
		final Collection<? extends Object> hitObjs)
		{
		try (MerlinData.WriteLock wl = data.lockWrite())
			{
			Object selObj = null;
			if (!hitObjs.isEmpty())
				selObj = hitObjs.iterator().next();
			// Without the menu, the first hit always updates the selection. With the menu, the
			// selection changes only when nothing was hit or the hit is unselected, so a menu
			// opened on a selected object keeps the current selection.
			if (!showMeta || (showMeta && ((selObj == null) || !data.selection.isSelected(selObj))))
				this.handleSelection(addToSel, selectParent, Arrays.asList(selObj));
			}
		if (showMeta)
			this.showContextMenu(app, data, owner, ptScreen);
		}

	public void handleSelectionMultiple(
		final MerlinApp app,
		final MerlinData data,
		final Component owner,
		final Point ptScreen,
		final boolean addToSel,				// whether to append to or replace selection
		final boolean selectParent,
		final boolean editObjs,
		final boolean showMeta,			// show context menu
		final Collection<?> hitObjs)
		{
		try (MerlinData.WriteLock wl = data.lockWrite())
			{
			this.handleSelection(addToSel, selectParent, hitObjs);
			}
		if (showMeta)
			this.showContextMenu(app, data, owner, ptScreen);
		}

	private void showContextMenu(
		final MerlinApp app,
		final MerlinData md,
		final Component owner,
		final Point ptScreen)
		{
		final JPopupMenu menu = MerlinApp.getContextMenu();
		if (menu != null)
			md.ui(() ->
				{
				final Point pt = new Point(ptScreen.x, ptScreen.y);
				SwingUtilities.convertPointFromScreen(pt, owner);
				menu.show(owner, pt.x, pt.y);
				});
		}

	@SuppressWarnings("unchecked")
	private void handleSelection(
		final boolean addToSel,
		final boolean selectParent,
		final Collection<? extends Object> objs)
		{
		// Modify selection (run within undo "unit")
		Undo.begin(Intl.intl("Select Objects"));
		final MerlinData data = MerlinApp.getApp().getData();
		// Push selection state
		boolean modified = false;
		// Recorded before any change so that undoing the unit restores the prior selection.
		Undo.insertUndoEntry_restoreSelection(data);
		// Clear current selection if "add" flag is off
		if (!addToSel)
			{
			if (!data.selection.isEmpty()) modified = true;
			data.selection.clear();
			}
		// Select or deselect candidate objects
		if (objs != null)
			{
			// Identity set of the original hits, used to keep the other hits out of the siblings
			// that get reselected.
			final Set<Object> hitObjs = new IdentityHashSet<>((Collection<Object>)objs);
			final Set<Object> objsToSelect = new LinkedIdentityHashSet<>(), objsToDeselect = new LinkedIdentityHashSet<>();
			for (Object target : objs)
				{
				if (target == null) continue;
				boolean select = true;
				if (selectParent)
					{
					final Object parent = data.hierarchy.getParent(target);
					if (parent != null)
						target = parent;
					}
				if (addToSel)
					{
					// The path runs from the root down to the target, so after the target is
					// dropped, index 0 is the outermost ancestor.
					Object[] pathFromRoot = data.hierarchy.getPath(target);
					// Remove the last object (the object we're attempting to select/deselect from) from the path
					pathFromRoot = Arrays.copyOf(pathFromRoot, pathFromRoot.length-1);
					boolean foundSelectedParent = false;
					// If only leaves are being selected, walk up the hierarchy to see if there are any selected parents
					// Once one is found, walk down the hierarchy and select/deselect objects as required
					if (pathFromRoot != null && !selectParent)
						{
						// Example: path A>B>C with A selected and C clicked: A is deselected and
						// A's children other than B are selected, then B is deselected and B's
						// children that were not hit are selected, and C itself ends deselected.
						for (int j = 0; j < pathFromRoot.length; ++j)
							{
							if (!foundSelectedParent)
								{
								if (data.selection.isSelected(pathFromRoot[j]))
									foundSelectedParent = true;
								}
							if (foundSelectedParent)
								{
								objsToSelect.remove(pathFromRoot[j]);
								objsToDeselect.add(pathFromRoot[j]);
								for (final Object sibling : data.hierarchy.getChildren(pathFromRoot[j]))
									{
									if ((j < pathFromRoot.length-1 && sibling != pathFromRoot[j+1]) ||
										(j == pathFromRoot.length-1 && !hitObjs.contains(sibling)))
										{
										objsToDeselect.remove(sibling);
										objsToSelect.add(sibling);
										}
									}
								}
							}
						// After the ancestor walk the target defaults to deselected; without a
						// selected ancestor the next check replaces this with a toggle.
						select = false;
						}
					if (!foundSelectedParent)
						select = !data.selection.isSelected(target);
					}
				// Each branch removes the object from the opposite set, so a later decision about
				// the same object overrides an earlier one.
				if (select)
					{
					objsToDeselect.remove(target);
					objsToSelect.add(target);
					}
				else
					{
					objsToSelect.remove(target);
					objsToDeselect.add(target);
					}
				}
			// modified becomes true when any object is queued, even if that object was already in
			// the requested state.
			if (!objsToSelect.isEmpty() || !objsToDeselect.isEmpty())
				{
				modified = true;
				data.selection.deselectAll(objsToDeselect);
				data.selection.selectAll(objsToSelect);
				}
			}
		// modified is true after a non-empty selection was cleared or when any object was queued
		// for change.
		Undo.end(data, modified);
		}
	}
