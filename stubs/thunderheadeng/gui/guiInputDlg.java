// Small replacement of the vendor class thunderheadeng.gui.guiInputDlg, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/** Asks the user for one value in a value field; OK is refused while the entry is invalid. */
public class guiInputDlg<T> extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final ValueField<T> d_field;
    private final Class<T> d_type;

    public guiInputDlg(Window owner, String title, String message, ValueField<T> field, T initial, Class<T> type) {
        super(owner, title, OK | CANCEL);
        d_field = field;
        d_type = type;
        if (initial != null)
            field.setValue(initial);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new guiLabel(message), GridBagHelper.REMAINING);
        gb.addRow(field, 1.0, GridBagHelper.REMAINING);
        gb.finalizeRows();
        field.selectAll();
    }

    /** The value entered. */
    public T getValue() {
        return d_type.cast(d_field.getValue());
    }

    private static Window windowOf(Component c) {
        return c == null ? null : c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }

    private static <V> V ask(Component parent, String title, String message, ValueField<V> fld, V initial, Class<V> type) {
        guiInputDlg<V> dlg = new guiInputDlg<>(windowOf(parent), title, message, fld, initial, type);
        return dlg.doModal() == OK ? dlg.getValue() : null;
    }

    /** Asks for a number within range; null when cancelled. */
    public static Double getDouble(Component parent, String title, String message, ValueRange<Double> range, double initial) {
        return ask(parent, title, message, new guiDoubleField(initial, range), initial, Double.class);
    }

    /** Asks for a whole number; null when cancelled. */
    public static Integer getInteger(Component parent, String title, String message, int initial) {
        return ask(parent, title, message, new guiIntField(initial), initial, Integer.class);
    }

    /** Asks for a UnitDouble (in the unit of initial) within range; null when cancelled. */
    public static UnitDouble getUnitDouble(Component parent, String title, String message,
            ValueRange<UnitDouble> range, UnitDouble initial) {
        return ask(parent, title, message, new guiUnitDoubleField(initial, range), initial, UnitDouble.class);
    }
}
