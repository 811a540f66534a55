/*
 * Selects all imported geometries that reference a material used by the selected imported
 * geometries. Under a read lock, a dependency snapshot of material references is built from the
 * model's children. The materials referenced by selected geometries are gathered, and if there are
 * several, the user chooses to match any of them or one picked from a combo box. A second pass
 * over the same snapshot collects the geometries that reference a matched material. The selection
 * is then replaced under the write lock as one undo step, and a message reports the count.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

public class SelectByMaterial extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(
        new SelectByMaterial(),
        Intl.intl("Select All by Material..."));

    public SelectByMaterial() {
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    protected Collection<ImportedGeom> getObjs(MerlinData md) {
        return md.selection.getDeepSelected(ImportedGeom.class);
    }

    @Override
    public void update(Events events) {
        setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // collect selected materials
        Set<Material> selMats = new LinkedIdentityHashSet();
        Set<IMerlinObj> selObjects = new LinkedIdentityHashSet();
        try (MerlinData.ReadLock lock = md.lockRead()) {
            // The TypeFilter limits the snapshot to Material targets. deps is reused for both
            // passes, so choosing materials and collecting geometries see the same references.
            MerlinDepSnapshot deps = new MerlinDepSnapshot(new TypeFilter(Material.class));
            deps.start(md, md.getChildren());
            deps.getObjReferences(ImportedGeom.class, Material.class,
                Predicates.alwaysTrue(), (source, target) -> {
                    if (md.selection.isSelected(source)) {
                        selMats.add(target);
                    }
                });
            if (selMats.isEmpty()) {
                JOptionPane.showMessageDialog(
                    app.getActiveFrame(),
                    Intl.intl("There are no materials in the selection."),
                    Intl.intl("No Materials in Selection"), JOptionPane.INFORMATION_MESSAGE);
                // Returning here leaves the try block, which releases the read lock. Nothing has
                // been selected or recorded for undo.
                return;
            }

            final Set<Material> matchMats;
            if (selMats.size() == 1) {
                // With exactly one material, no question dialog is shown.
                matchMats = selMats;
            } else {
                // get matching material(s)
                guiRadioButton anyBtn = new guiRadioButton(Intl.intl("Any"));
                guiRadioButton oneBtn = new guiRadioButton("");
                // Constructing the group ties the two buttons together; the reference itself is
                // not kept.
                new guiButtonGroup(anyBtn, oneBtn);
                MerlinComboBox<Material> matsCB =
                    new MerlinComboBox<>(md, Material.class, Filters.accept(selMats));
                LinkStatus.link(oneBtn, matsCB);

                guiPanel matsPnl = new guiPanel();
                GridBagHelper gb = new GridBagHelper(matsPnl);
                gb.addRow(Intl.intl("The selection contains multiple materials." +
                    "  Which one should be matched?"), 0);
                gb.indent();
                gb.addRow(anyBtn, 0);
                gb.addRow(oneBtn, matsCB, 0);
                gb.finalizeRows();
                // "Any" is the default, so pressing OK unchanged matches every selected material.
                anyBtn.setSelected(true);
                int sel = JOptionPane.showConfirmDialog(
                    app.getActiveFrame(),
                    matsPnl,
                    Intl.intl("Which Material?"),
                    JOptionPane.OK_CANCEL_OPTION);
                // Cancelling or closing the dialog ends the action with the selection unchanged.
                if (sel != JOptionPane.OK_OPTION) {
                    return;
                }
                if (anyBtn.isSelected()) {
                    matchMats = selMats;
                } else {
                    // The single chosen material is wrapped in an identity set so the second pass
                    // can use the same filter path as "Any".
                    matchMats = Sets.fromArrayIHS((Material) matsCB.getSelectedItem());
                }
            }
            // collect objects with matching materials
            deps.getObjReferences(ImportedGeom.class, Material.class,
                Filters.accept(matchMats), (src, target) -> {
                    selObjects.add(src);
                });
        }
        if (selObjects.isEmpty()) {
            // A selected geometry that references a matched material is itself collected, so an
            // empty set is not expected here.
            assert(false);
            return;
        }
        // perform selection
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select All by Material"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(selObjects);
            Undo.end(md);
        }
        // show message
        JOptionPane.showMessageDialog(
            app.getActiveFrame(),
            String.format(Intl.intl("%d objects selected."), selObjects.size()),
            Intl.intl("Selected Objects"), JOptionPane.INFORMATION_MESSAGE);
    }

}
