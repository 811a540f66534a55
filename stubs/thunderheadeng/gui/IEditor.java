// Small replacement of the vendor class thunderheadeng.gui.IEditor, written from its callers.
package thunderheadeng.gui;

import java.util.Observer;

/** Edits a data object: loads it into a panel and writes the edits back. */
public interface IEditor<T> {
    void init(T dataObj);

    boolean isModified();

    /** Writes the edits into dataObj and returns the result. */
    T commit(T dataObj);

    guiPanel getEditorPanel();

    void addObserver(Observer o);

    void removeObserver(Observer o);

    /** The object as it would be with the edits, for a preview (by default the object itself). */
    default T preview(T previewObj) {
        return previewObj;
    }
}
