/*
 * Adapts the generic ShowObjectsDialog to IMerlinObj items by handing it a callback bound to one
 * MerlinData. The callback tells the base dialog which event changes affect selection and cell
 * text, and reads selection state from the data. Changing the selection in the dialog replaces the
 * model selection inside an undoable write-locked operation run through UIHook.
 */
package merlin.gui;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import merlin.MerlinApp;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/**
 * Extension of {@link ShowObjectsDialog} for {@link IMerlinObj}s.
 * Uses {@link guiUtil#decorateCellRenderer} to decorate the list cells.
 */
public class ShowObjectsDlg extends ShowObjectsDialog<IMerlinObj> {
    private static final long serialVersionUID = 1L;

    /**
     * The callback is created before super runs, so it can only use the arguments, not instance
     * fields.
     */
    public ShowObjectsDlg(final Window owner, final MerlinData md, final String title, final String undoDesc, final Collection<? extends IMerlinObj> objs) {
        super(owner, title, getCallback(md, undoDesc), objs);
    }


    /**
     * Every method of the returned callback works on the captured vd and undoDesc and not on
     * dialog state.
     */
    private static ICallback<IMerlinObj> getCallback(final MerlinData vd, final String undoDesc) {
        return new ICallback<IMerlinObj>() {
            public Events getEvents() {
                return vd.getEvents();
            }

            // Returns true when the event record contains a MerlinData.SELECTION_CHANGED change.
            public boolean isSelectionEvent(final IEventRecord<?> events) {
                return events.containsChange(MerlinData.SELECTION_CHANGED);
            }

            // Returns true when an event record contains a NamedMerlinObj.NAME change, since the
            // cell text comes from the object's name.
            public boolean isDecorationEvent(final IEventRecord<?> events) {
                return events.containsChange(NamedMerlinObj.NAME);
            }

            @Override
            public boolean isSelected(final IMerlinObj obj) {
                return vd.selection.isSelected(obj);
            }

            public void setSelection(final ShowObjectsDialog<IMerlinObj> dlg, final Collection<? extends IMerlinObj> objs) {
                // The undo entry that restores selection is recorded before the selection is
                // cleared, so undoing brings back the previous selection. Clearing first makes the
                // dialog's choice replace the selection rather than add to it. The write lock is
                // held until Undo.end completes.
                final MerlinOp op = new MerlinOpImpl((app, md) -> {
                    try (final MerlinData.WriteLock lock = md.lockWrite()) {
                        Undo.begin(undoDesc);
                        Undo.insertUndoEntry_restoreSelection(md);
                        md.selection.clear();
                        md.selection.selectAll(objs);
                        Undo.end(md);
                    }
                });
                UIHook.run(dlg, "ShowObjectsDlg.updateSelAction.valueChanged", op, 0);
            }

            public void decorateCells(final DefaultListCellRenderer r, final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
                // setText runs after the decorator, so the cell shows MerlinUtil.getName(value)
                // whatever text the decorator left.
                guiUtil.decorateCellRenderer(vd, list::repaint, value, r, isSelected, cellHasFocus);
                r.setText(MerlinUtil.getName(value));
            }

            public JPopupMenu getContextMenu(final MouseEvent e) {
                // Ignores the mouse event and returns the application-wide context menu.
                return MerlinApp.getContextMenu();
            }
        };
    }
}
