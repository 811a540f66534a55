/*
 * Pastes one copied behavior element into the composite chosen from the current selection, falling
 * back to the default root for the entry. The object is first renamed against the named members of
 * that target. Behavior actions go in at a fixed index through an undoable insert, while other
 * elements use the general paste path. If the target fails the check, the warning is raised and
 * nothing changes. The pasted object is then passed to the collector of pasted objects.
 */
package merlin.actions.copypaste;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.BehaviorRoot;
import merlin.data.egress.scripting.IBehaviorAction;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class BehaviorPasteHandler implements PasteHandler {

	public boolean isHandlerFor(IDomainObject obj, String mdRootField) {
		return BehaviorRoot.class.getName().equals(mdRootField);
	}

	// behaviors need no paste hints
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

		Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry);
		// Only the user's selection is used as candidates here, with no extra roots added as for
		// attractors.
		Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot,
				selectedComposites, selectedLeaves);
		// An invalid target is reported through the warnings consumer and the paste of this entry
		// ends.
		if (!CopyPasteUtil.validInsertRoot(getClass(), pasteObj, insertRoot, warnings)) {
			return;
		}

		Collection<INamed> nameSibs = insertRoot.<INamed>getMembers(INamed.class);
		CopyPasteUtil.renamePasteObj(nameSibs, pasteObj, CopyPasteUtil.DEFAULT_NAME_GEN);

		// For a target with 3 members, an action that must be last goes in at index 3, at the end,
		// while any other action goes in at index 2, ahead of the current last member.
		if (pasteEntry.getKey() instanceof IBehaviorAction) {
			// actions that must be last go at the end, others just before the last member
			int ix = ((IBehaviorAction) (pasteEntry.getKey())).mustBeLast() ? insertRoot.getMembers().size()
					: insertRoot.getMembers().size() - 1;
			// The insert is built as an undo operation so that performing it also gives the entry
			// that makes the paste undoable.
			Undo.InsertOp op = new Undo.InsertOp<>(insertRoot, Arrays.asList((ICompElement) pasteEntry.getKey()), ix);
			// Records the performed insert in the model's undo history.
			Undo.insertEntry(md, op.perform());
		} else {
			// Elements that are not actions are appended by the shared paste helper, without any
			// index rule.
			CopyPasteUtil.pasteInto(md, insertRoot, pasteEntry.getKey());
		}

		allPastedObjs.accept(pasteObj);
	}
}
