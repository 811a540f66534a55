// Small replacement of the vendor class thunderheadeng.gui.tool.Tool, written from its callers.
package thunderheadeng.gui.tool;

import java.awt.Cursor;

/**
 * A mode of working in a view (select, draw, navigate...), made current by a {@link ToolManager}.
 * A tool that also implements the AWT mouse or key listener interfaces gets the events of the
 * managed component while it is current.
 */
public interface Tool {

    /** The tool becomes current. */
    default void activate() {
    }

    /** The tool stops being current. */
    default void deactivate() {
    }

    /** Drops what the tool is doing; true when there was something to drop. */
    default boolean cancel() {
        return false;
    }

    /** The cursor over the view while the tool is current (null: the default one). */
    default Cursor getCursor() {
        return null;
    }
}
