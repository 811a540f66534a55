/*
 * Pastes geometry-rooted clipboard objects. It claims entries whose root class name is the
 * geometry, egress agent or occupant source composite, and takes its hints from CopyPasteUtil's
 * geometry hints. In pasteApply it picks a target composite from the entry's default root and the
 * current selection, checks that target, then pastes and transforms the object into it.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgentComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class GeomPasteHandler implements PasteHandler {

    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
        return GeomComposite.class.getName().equals(mdRootClassName)
            || EgressAgentComp.class.getName().equals(mdRootClassName) // geom since they are always children of geom compos
            || OccSourceObj.OccSourceComp.class.getName().equals(mdRootClassName) // support w/ geom paste
            ;
    }

    public boolean shouldRename(String mdRootClassName) {
        return EgressAgentComp.class.getName().equals(mdRootClassName);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, Map<IDomainObject,String> pasteObjMap, IDomainObject pasteObj) {
        return CopyPasteUtil.getGeomPasteHints(md, pasteObjMap, pasteObj);
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject,String> pasteObjMap, Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints, Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves, Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings) {
        final IDomainObject<MerlinData> pasteObj = pasteEntry.getKey();
        final Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry);
        final Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);

        if (!CopyPasteUtil.validInsertRoot(this.getClass(), pasteObj, insertRoot, warnings)) return;

        // This is tested against the chosen target's class, not the entry's root name. A name
        // generator is passed only when pasting into an egress agent composite; otherwise null is
        // passed.
        final boolean shouldRename = shouldRename(insertRoot.getClass().getName());
        CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot, shouldRename ? CopyPasteUtil.DEFAULT_NAME_GEN : null);
    }
}
