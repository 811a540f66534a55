/*
 * Generic paste handler chosen when an object's recorded root class name equals the configured
 * rootType. It finds the default root and the best insert target, and it warns and stops when
 * there is no target. It then renames the pasted object and its descendants against cached sets of
 * names already in use, and inserts the object through CopyPasteUtil.pasteIntoAndTransform. It
 * returns empty hints, so no geometry overlap prompt is raised.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class DefaultPasteHandler implements PasteHandler {
	public final Class<?> rootType;
	public final CopyPasteUtil.INameGenerator generateName;
	public final Set<Class<?>> uniqueNameTypes; // type or supertype names which must be unique within the default root
	
	public DefaultPasteHandler(Class<?> rootType) {
		// Without unique-name types, only the top pasted object is renamed.
		this(rootType, Collections.emptySet(), CopyPasteUtil.DEFAULT_NAME_GEN);
	}

	public DefaultPasteHandler(Class<?> rootType,
			Set<Class<?>> uniqueNameTypes, CopyPasteUtil.INameGenerator nameGen)
	{
		super();
		this.rootType = rootType;
		this.uniqueNameTypes = uniqueNameTypes;
		this.generateName = nameGen;
	}

	@Override
	public boolean isHandlerFor(IDomainObject obj, String mdRootField) {
		return rootType.getName().equals(mdRootField);
	}
	
	@Override
	public PasteHints getPasteHints(MerlinData md,
			Map<IDomainObject, String> pasteObjMap, IDomainObject pasteObj) {
		return new PasteHints();
	}
	
	@Override
	public void pasteApply(MerlinData md, MerlinApp app,
			Map<IDomainObject, String> pasteObjMap, Map.Entry<IDomainObject, String> pasteEntry,
			PasteHints hints, Collection<Composite<ICompElement>> selectedComposites,
			Collection<IMerlinObj> selectedLeaves,
			Consumer<? super IDomainObject> allPastedObjs,
			Consumer<? super Warning> warnings) {
		
		IDomainObject pasteObj = pasteEntry.getKey();
		
		Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteEntry); 
		Composite<ICompElement> insertRoot = CopyPasteUtil.getBestPasteTarget(md,
				pasteObj, defaultRoot, selectedComposites, selectedLeaves);
		if (!CopyPasteUtil.validInsertRoot(getClass(), pasteObj, insertRoot, warnings)) {
			return;
		}
		
		// Cache of names in use for each naming scope: the null key stands for the direct members
		// of insertRoot, and a type key stands for every instance of that type anywhere under
		// defaultRoot. Each scope is computed once per paste.
		Map<Class<?>, Set<String>> inUseNames = new HashMap<>();
		BiConsumer<? super IDomainObject, Boolean> testRename = (BiConsumer<IDomainObject,Boolean>)
			(IDomainObject obj, Boolean forceRename) -> {
				// Takes the first unique-name type the object is an instance of; when several
				// match, the Set's iteration order decides.
				Class<?> renameSibType = uniqueNameTypes.stream()
						.filter(c -> c.isAssignableFrom(obj.getClass()))
						.findFirst().orElse(null);
				// Descendants matching no unique-name type keep their names; the top object is
				// always checked (forceRename true), against its insert-root siblings unless it
				// matches a unique-name type.
				if (renameSibType == null && !forceRename) {
					return;
				}
				Set<String> inUse = inUseNames.computeIfAbsent(renameSibType, t -> {
					Collection<INamed> nameSibs = (t == null)
							? insertRoot.getMembers(INamed.class)
							: defaultRoot.flatten(INamed.class, t::isInstance);
					return CopyPasteUtil.getInUseNames(nameSibs);
				});
				CopyPasteUtil.renamePasteObj(obj, inUse, generateName);
			};
		
		// Common case - just one top comp
		testRename.accept(pasteObj, true);
		
		// children
		for (IDomainObject descendant :
				MerlinUtil.flatten(Collections.singleton(pasteObj), IDomainObject.class,
					o -> o != pasteObj))
		{
			testRename.accept(descendant, false);
		}
		
		// Passes a null generator because renaming is already done.
		CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj, hints, allPastedObjs, insertRoot, null);
		allPastedObjs.accept(pasteObj);
	}
}
