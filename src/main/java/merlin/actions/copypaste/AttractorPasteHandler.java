/*
 * Pastes one copied attractor object into the model, without needing any paste hints. The target
 * composite is chosen from the current selection, with the attractor template root and the
 * attractor root always added as candidates. If that target fails the check, a warning is reported
 * and the paste stops. Otherwise the object is renamed to avoid clashing with its new siblings,
 * inserted and transformed, then passed to the collector of pasted objects.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.AttractorRootComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class AttractorPasteHandler implements PasteHandler {
	public boolean isHandlerFor(IDomainObject obj, String mdRootField) {
		return AttractorRootComp.class.getName().equals(mdRootField);
	}

	// attractors need no paste hints
	public PasteHints getPasteHints(MerlinData md, Map<IDomainObject, String> pasteObjMap,
			IDomainObject pasteObj) {
		return new PasteHints();
	}

	public void pasteApply(MerlinData md, MerlinApp app, Map<IDomainObject, String> pasteObjMap,
			Map.Entry<IDomainObject, String> pasteEntry, PasteHints hints,
			Collection<Composite<ICompElement>> selectedComposites,
			Collection<IMerlinObj> selectedLeaves, Consumer<? super IDomainObject> allPastedObjs,
			Consumer<? super Warning> warnings) {
		IDomainObject pasteObj = pasteEntry.getKey();

		// A new list is built so the two roots can be added without changing the caller's
		// selection collection.
		List<IMerlinObj> candidateLeaves = new ArrayList<IMerlinObj>(selectedLeaves);
		// always add the root attractor objects as paste candidates
		candidateLeaves.add(md.attractorTemplates);
		candidateLeaves.add(md.attractors);
		
		// The default root depends on the entry's root-class name; the best target may be a
		// selected composite or the composite owning a candidate leaf.
		Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry);
		Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md, pasteObj,
				defaultRoot, selectedComposites, candidateLeaves);
		// If the target is not valid, the check reports through the warnings consumer and nothing
		// is inserted.
		if (!CopyPasteUtil.validInsertRoot(getClass(), pasteObj, insertRoot, warnings)) {
			return;
		}
		// Only named members of the target take part in the name clash check.
		Collection<INamed> nameSibs = insertRoot.<INamed>getMembers(INamed.class);
		CopyPasteUtil.renamePasteObj(nameSibs, pasteObj, CopyPasteUtil.DEFAULT_NAME_GEN);
		CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot,
				CopyPasteUtil.DEFAULT_NAME_GEN);
		// Reports the pasted object even when the paste has created others, which are reported by
		// pasteIntoAndTransform.
		allPastedObjs.accept(pasteObj);
	}
}
