package merlin.gui.value;

import merlin.data.value.IVariant;

import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.IUnitSrc;

/**
 * Describes and edits a value that may change over time ({@link IVariant}): a short description
 * for a button, and a panel that loads a variant and saves the edited one.
 */
public interface IVariantEditor<T> {
	/** A short description of the variant, e.g. "Always 5 s". */
	String describe(IVariant<T> variant);

	/**
	 * A new panel to edit a variant in.
	 * @param timeUnit the unit of the times at which the value changes
	 */
	guiPanel getEditorPanel(IUnitSrc timeUnit);

	/** Shows variant in a panel made by {@link #getEditorPanel}. */
	void load(guiPanel editorPanel, IVariant<T> variant);

	/** The variant edited in a panel made by {@link #getEditorPanel}. */
	IVariant<T> save(guiPanel editorPanel);
}
