/*
 * Selects every imported geometry in the scene whose color and opacity match those of any selected
 * imported geometry. The action observes selection of ImportedGeom, so it is enabled only while at
 * least one is deep-selected. A match needs the same (color, opacity value) pair, so equal colors
 * with different opacities do not match. The new selection is set under the write lock as one undo
 * step that can restore the previous selection.
 */
package merlin.actions;

import java.awt.Color;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IOpacity;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class SelectByColor extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(
        new SelectByColor(),
        Intl.intl("Select All by Color"));

    public SelectByColor() {
        SelectionObserver.add(this, ImportedGeom.class);
        // Sets the initial enabled state from the current selection; later changes arrive through
        // the registered observer.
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
        // collect selected colors
        Set<Pair<Color,Float>> selColors = new HashSet<>();
        // Keeps scene traversal order and drops duplicates.
        Set<ImportedGeom> selObjects = new LinkedHashSet<>();
        for (ImportedGeom ig : getObjs(md)) {
            selColors.add(getColor(ig));
        }
        // collect objects with same colors
        for (ImportedGeom ig : md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
            Pair<Color,Float> objColor = getColor(ig);
            if (selColors.contains(objColor)) {
                selObjects.add(ig);
            }
        }
        // An empty result ends the action with no undo entry and no selection change.
        if (selObjects.isEmpty()) {
            assert(false);
            return;
        }
        // perform selection
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select All by Color"));
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(selObjects);
            Undo.end(md);
        }
    }

    private static Pair<Color,Float> getColor(ImportedGeom ig) {
        // use composite color/opacity
        Color color = ig.getProperty(MerlinData.COLOR);
        IOpacity opacity = ig.getProperty(MerlinData.OPACITY);
        // The opacity is reduced to its value, so the pair combines the COLOR property with that
        // float.
        return new Pair<>(color, opacity.getValue());
    }

}
