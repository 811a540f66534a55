package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/**
 * Pastes one kind of copied object into the model.
 */
public interface PasteHandler {

    /**
     * @param mdRootClassName the class name of the model root the object was copied from
     * @return true when this handler pastes obj
     */
    boolean isHandlerFor(IDomainObject obj, String mdRootClassName);

    /** Looks at the object before the paste (under the read lock). */
    PasteHints getPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj);

    /**
     * Pastes the object of pasteEntry into the model (under the write lock), reporting each pasted
     * object and each warning.
     */
    void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap,
            Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints,
            Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves,
            Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings);
}
