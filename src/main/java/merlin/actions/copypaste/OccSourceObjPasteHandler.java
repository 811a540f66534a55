/*
 * Pastes occupant source objects and, when needed, the geometry component each one refers to.
 * Hints come from the geometry hint logic when the object has a component, and are a default
 * PasteHints otherwise. pasteApply pastes the source into the best target with default naming. It
 * then hands the component to a new GeomPasteHandler, unless the component is itself in the
 * payload.
 */
package merlin.actions.copypaste;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class OccSourceObjPasteHandler implements PasteHandler {

    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
        return OccSourceObj.OccSourceComp.class.getName().equals(mdRootClassName);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, Map<IDomainObject,String> pasteObjMap, IDomainObject pasteObj) {
        // An object that isn't an OccSourceObj, or one without a component, yields null here and
        // gets default hints.
        IEgressComp component = getComponent(pasteObj);
        if (component != null) return CopyPasteUtil.getGeomPasteHints(md, pasteObjMap, pasteObj);
        return new PasteHints();
    }

    /**
     * Returns null both for objects that aren't OccSourceObj and for sources whose component is
     * null; callers treat the two cases alike.
     */
    private IEgressComp getComponent(IDomainObject<MerlinData> pasteObj) {
        IEgressComp component = null;
        if (pasteObj instanceof OccSourceObj) {
            OccSourceObj oso = (OccSourceObj) pasteObj;
            component = oso.getComponent();
        }
        return component;
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject,String> pasteObjMap, Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints, Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves, Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings) {
        final IDomainObject<MerlinData> pasteObj = pasteEntry.getKey();
        final Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry);
        final Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);
        
        if (!CopyPasteUtil.validInsertRoot( this.getClass(), pasteObj, insertRoot, warnings )) return;
        
        // paste the OccSource with the same hints as its component
        final PasteHints occSrcPasteHints = hints;
        // Unlike GeomPasteHandler, this always supplies a name generator.
        CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, occSrcPasteHints, allPastedObjs, insertRoot, CopyPasteUtil.DEFAULT_NAME_GEN);

        // get the component for the OccSourceObj, and possibly pull its parent along for the ride...
        IEgressComp component = getComponent(pasteObj);
        // A component already in the payload has its own entry, which processPasteObjs pastes
        // through its own handler, so pasting it here too would duplicate it.
        if (component != null && !pasteObjMap.containsKey(component)) {

            // paste the component using the Geom pasteApply, as OccSourceObjs only support instances of the OccSourceComp.class string
            final GeomPasteHandler componentHandler = new GeomPasteHandler();
            // GeomPasteHandler uses the entry value only to look up the default root, so the
            // component is placed under the floor root rather than the occupant source one. The
            // same hints and selection are reused.
            final Map.Entry<IDomainObject, String> newPasteEntry = new AbstractMap.SimpleEntry<>(component, FloorComposite.class.getName());
            componentHandler.pasteApply(md, app, pasteObjMap, newPasteEntry, hints, selectedComposites, selectedLeaves, allPastedObjs, warnings);
        }
    }
}
