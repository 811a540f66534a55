package merlin.gui.filter;

import java.util.Collections;
import java.util.Set;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Predicates;

/**
 * Util object to edit an attribute restriction
 * 
 */
public class ObjsFilterEditorComponents<T> extends ObjRestrictionEditorComponents<ObjsFilter.Mode, T> {

	/**
	 * @param md The MerlinData used for the filter context
	 * @param typeDesc Description of the objects type to choose
	 * @param type Class of the objects to choose
	 * @param objsRoot Root of the tree hierarchy to use in the filter
	 * @return a default chooser as to be used with this editor
	 */
	public static <DataT extends IMerlinObj> SetChooser<DataT> newChooser(MerlinData md, String typeDesc, Class<DataT> type,
			Composite<? super DataT> objsRoot) {
		// Accepts every object under objsRoot; no extra filtering.
		return ObjRestrictionEditorComponents.newChooser(md, typeDesc, type, objsRoot, Predicates.alwaysTrue());
	}

	/**
	 * Initializes the editor with a given chooser.
	 * 
	 * @param typeDesc Description of the objects type to choose
	 * @param type Type of objects to choose
	 * @param chooser the interface to the set chooser
	 */
	public ObjsFilterEditorComponents(String typeDesc, Class<T> type, IValEditor<Set<T>> chooser) {
		// Without a type description the row has no label. Every Mode value is offered, with
		// FROM_LIST as the mode that shows the chooser.
		super(typeDesc != null ? String.format(Intl.intl("Allowed %s:"), typeDesc) : null, type, chooser,
				mode -> guiUtil.encodeToHtmlLabel(mode.name, mode.desc), ObjsFilter.Mode.FROM_LIST, ObjsFilter.Mode.values());
	}

	/**
	 * Load the provided data into the editor.
	 */
	public void setValue(ObjsFilter<T> attrRestr) {
		if (attrRestr == null) {
			// A missing filter is shown as the unset mode with accept and no objects.
			load(null, true, Collections.emptySet());
		} else {
			// The filter stores "rejected" while the editor stores "accepted", so the flag is
			// inverted both ways.
			load(attrRestr.mode, !attrRestr.rejected, attrRestr.objects);
		}
	}

	/**
	 * Save/commit the data of the editor
	 * 
	 * @return the entered data
	 */
	public ObjsFilter<T> getValue() {
		ObjRestrictionEditorComponents<ObjsFilter.Mode, T>.Data attrRestr = save();
		return new ObjsFilter<>(attrRestr.mode, !attrRestr.accepted, attrRestr.objs);
	}
}
