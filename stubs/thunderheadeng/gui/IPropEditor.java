// Small replacement of the vendor class thunderheadeng.gui.IPropEditor, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;

/**
 * Editor of one property value, laid out as a row of parts in a grid (a label and the fields);
 * see {@link PropEditors}.
 */
public interface IPropEditor<T> {

    T getValue();

    void setValue(T value);

    /** The parts of the editor's row. */
    int getNumComponents();

    Component getEditorComponent(int ix);

    /** How many grid columns the part takes. */
    int getComponentWidth(int ix);
}
