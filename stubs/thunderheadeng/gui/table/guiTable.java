// Small replacement of the vendor class thunderheadeng.gui.table.guiTable, written from its callers.
package thunderheadeng.gui.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ValueRange;

/**
 * Table with cell editors that check what is typed, optional empty (null) cells, automatic
 * column widths, and pasting of tab-separated text (Ctrl+V).
 */
public class guiTable extends JTable {
    private static final long serialVersionUID = 1L;

    private boolean d_nullAllowed = false;
    private PasteAction d_paste = new PasteAction();

    /** @param visibleRows rows the viewport shows (0: the default) */
    public guiTable(TableModel model, int visibleRows) {
        super(model);
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        if (visibleRows > 0)
            setPreferredScrollableViewportSize(new Dimension(getPreferredScrollableViewportSize().width,
                    visibleRows * getRowHeight()));
        setDefaultEditor(UnitDouble.class, new UnitDoubleEditor(null));
        setDefaultRenderer(UnitDouble.class, new UnitDoubleRenderer());
        int menuMask = java.awt.GraphicsEnvironment.isHeadless() ? java.awt.event.InputEvent.CTRL_DOWN_MASK
                : Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, menuMask), "guiTable.paste");
        getActionMap().put("guiTable.paste", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (d_paste != null)
                    d_paste.tryPaste(guiTable.this);
            }
        });
    }

    /** Empty cells are allowed (read as null) by the table's checking editors. */
    public void setNullValuesAllowed(boolean allowed) {
        d_nullAllowed = allowed;
    }

    public boolean isNullValuesAllowed() {
        return d_nullAllowed;
    }

    public void setPasteAction(PasteAction action) {
        d_paste = action;
    }

    public void setColumnEditable(int col, boolean editable) {
        if (getModel() instanceof guiDefaultTableModel)
            ((guiDefaultTableModel) getModel()).setColumnEditable(col, editable);
    }

    /** Removes every row (of a DefaultTableModel). */
    public void clearRows() {
        if (isEditing())
            getCellEditor().cancelCellEditing();
        if (getModel() instanceof DefaultTableModel)
            ((DefaultTableModel) getModel()).setRowCount(0);
    }

    /** The table sends a property change of that name whenever its data change. */
    public void addValueChangedListener(String property) {
        getModel().addTableModelListener(e -> firePropertyChange(property, null, getModel()));
    }

    public void autoSizeColumns() {
        autoSizeColumns(Integer.MAX_VALUE);
    }

    /** Sizes each column to its header and cells, all together no wider than maxWidth. */
    public void autoSizeColumns(int maxWidth) {
        int total = 0;
        int[] widths = new int[getColumnCount()];
        for (int c = 0; c < getColumnCount(); c++) {
            TableColumn col = getColumnModel().getColumn(c);
            TableCellRenderer hr = col.getHeaderRenderer() != null ? col.getHeaderRenderer()
                    : getTableHeader() != null ? getTableHeader().getDefaultRenderer() : null;
            int w = 40;
            if (hr != null)
                w = Math.max(w, hr.getTableCellRendererComponent(this, col.getHeaderValue(), false, false, -1, c)
                        .getPreferredSize().width + 8);
            for (int r = 0; r < Math.min(getRowCount(), 200); r++) {
                Component comp = prepareRenderer(getCellRenderer(r, c), r, c);
                w = Math.max(w, comp.getPreferredSize().width + 8);
            }
            widths[c] = w;
            total += w;
        }
        double scale = maxWidth > 0 && total > maxWidth ? (double) maxWidth / total : 1.0;
        for (int c = 0; c < widths.length; c++)
            getColumnModel().getColumn(c).setPreferredWidth((int) (widths[c] * scale));
    }

    /**
     * Marks the cell as invalid: selects it and, with showWarn, tells the user why; with
     * allowModify the cell is opened for editing.
     */
    public void flagInvalidCell(int row, int col, boolean showWarn, boolean allowModify, String msg) {
        if (row < 0 || row >= getRowCount())
            return;
        changeSelection(row, col, false, false);
        scrollRectToVisible(getCellRect(row, col, true));
        if (showWarn)
            JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(this), msg, "Invalid Entry",
                    JOptionPane.ERROR_MESSAGE);
        if (allowModify && isCellEditable(row, col)) {
            editCellAt(row, col);
            requestFocusInWindow();
        }
    }

    /** An editor of numbers of the given class (Integer, Long, Float or Double) within range. */
    public static <T extends Number> TableCellEditor newNumberEditor(Class<T> type, ValueRange<T> range,
            boolean nullAllowed) {
        return new ValidatedEditor<T>(v -> v == null ? "" : v.toString(), text -> {
            String t = text.trim();
            if (type == Integer.class)
                return type.cast(Integer.valueOf(t));
            if (type == Long.class)
                return type.cast(Long.valueOf(t));
            if (type == Float.class)
                return type.cast(Float.valueOf(t));
            return type.cast(Double.valueOf(t));
        }, v -> range == null || range.checkValue(v), nullAllowed) {
            private static final long serialVersionUID = 1L;

            @Override
            protected String describeInvalid() {
                return range == null ? super.describeInvalid() : range.describeRange();
            }
        };
    }

    static String formatNumber(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v))
            return Double.toString(v);
        return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(v);
    }

    static String symbol(Unit u) {
        String s = String.valueOf(u);
        return s.equals("one") || s.equals("1") ? "" : s;
    }

    /**
     * Editor that reads the typed text with parse, keeps the cell open while the text cannot be
     * read or the value is refused, and (with nullAllowed) reads empty text as null.
     */
    public static class ValidatedEditor<T> extends DefaultCellEditor {
        private static final long serialVersionUID = 1L;

        private final Function<T, String> d_format;
        private final Function<String, T> d_parse;
        private final Predicate<? super T> d_valid;
        private final boolean d_nullAllowed;
        private T d_value;

        /** Reads a cell's text; its ParseException refuses the text (with the exception's message). */
        @FunctionalInterface
        public interface Parser<T> extends Function<String, T> {
            T parse(String text) throws ParseException;

            @Override
            default T apply(String text) {
                try {
                    return parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
        }

        public ValidatedEditor(Function<T, String> format, Parser<T> parse, Predicate<? super T> valid,
                boolean nullAllowed) {
            this(format, (Function<String, T>) parse, valid, nullAllowed);
        }

        public ValidatedEditor(Function<T, String> format, Function<String, T> parse, Predicate<? super T> valid,
                boolean nullAllowed) {
            super(new JTextField());
            d_format = format;
            d_parse = parse;
            d_valid = valid;
            d_nullAllowed = nullAllowed;
            setClickCountToStart(1);
        }

        /** What is said of a refused value. */
        protected String describeInvalid() {
            return "Invalid value.";
        }

        @Override
        @SuppressWarnings("unchecked")
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JTextField tf = (JTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            tf.setBorder(new LineBorder(java.awt.Color.BLACK));
            tf.setText(value == null ? "" : d_format.apply((T) value));
            return tf;
        }

        @Override
        public boolean stopCellEditing() {
            JTextField tf = (JTextField) getComponent();
            String text = tf.getText();
            try {
                T v;
                if (text.trim().isEmpty()) {
                    JTable t = (JTable) SwingUtilities.getAncestorOfClass(JTable.class, tf);
                    boolean nullOk = d_nullAllowed || (t instanceof guiTable && ((guiTable) t).isNullValuesAllowed());
                    if (!nullOk)
                        throw new IllegalArgumentException("A value must be entered.");
                    v = null;
                } else {
                    v = d_parse.apply(text);
                    if (v != null && d_valid != null && !d_valid.test(v))
                        throw new IllegalArgumentException(describeInvalid());
                }
                d_value = v;
            } catch (RuntimeException e) {
                tf.setBorder(new LineBorder(java.awt.Color.RED));
                tf.setToolTipText(e.getMessage());
                return false;
            }
            return super.stopCellEditing();
        }

        @Override
        public Object getCellEditorValue() {
            return d_value;
        }
    }

    /** Editor of UnitDouble cells: a number in the editor's unit (or the cell's own unit). */
    public static class UnitDoubleEditor extends ValidatedEditor<UnitDouble> {
        private static final long serialVersionUID = 1L;

        private Unit d_unit;

        public UnitDoubleEditor(Unit unit) {
            this(unit, (Predicate<UnitDouble>) null, false);
        }

        public UnitDoubleEditor(Unit unit, Predicate<? super UnitDouble> filter, boolean nullAllowed) {
            this(unit, new Unit[1], filter, nullAllowed);
        }

        public UnitDoubleEditor(Unit unit, ValueRange<UnitDouble> range, boolean nullAllowed) {
            this(unit, new Unit[1], range == null ? null : range::checkValue, nullAllowed);
        }

        private UnitDoubleEditor(Unit unit, Unit[] cellUnit, Predicate<? super UnitDouble> filter, boolean nullAllowed) {
            super(v -> formatNumber(v.getValue(unit != null ? unit : v.getUnit())),
                    text -> new UnitDouble(Double.parseDouble(text.trim().split("\\s+")[0]),
                            unit != null ? unit : cellUnit[0] != null ? cellUnit[0] : Unit.ONE),
                    filter, nullAllowed);
            d_unit = unit;
            d_cellUnit = cellUnit;
        }

        private final Unit[] d_cellUnit;

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            d_cellUnit[0] = value instanceof UnitDouble ? ((UnitDouble) value).getUnit() : d_unit;
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }
    }

    /** Shows UnitDouble cells as a number with the unit's symbol, in the given unit (or their own). */
    public static class UnitDoubleRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final Unit d_unit;

        public UnitDoubleRenderer() {
            this(null);
        }

        public UnitDoubleRenderer(Unit unit) {
            d_unit = unit;
            setHorizontalAlignment(RIGHT);
        }

        @Override
        protected void setValue(Object value) {
            if (value instanceof UnitDouble) {
                UnitDouble ud = (UnitDouble) value;
                Unit u = d_unit != null ? d_unit : ud.getUnit();
                String sym = symbol(u);
                setText(formatNumber(ud.getValue(u)) + (sym.isEmpty() ? "" : " " + sym));
            } else
                super.setValue(value);
        }
    }

    /** Shows cells through a function that makes their text. */
    public static class FormattedRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        private final Function<Object, String> d_format;

        /** @param format makes the text of a cell's value (of the values the column holds) */
        @SuppressWarnings("unchecked")
        public <T> FormattedRenderer(Function<T, String> format) {
            d_format = (Function<Object, String>) format;
        }

        @Override
        protected void setValue(Object value) {
            setText(value == null ? "" : d_format.apply(value));
        }
    }

    /**
     * Pastes tab-separated text from the clipboard into the table from the selected cell on,
     * adding rows to a growable model as needed; each piece goes through the column's editor
     * rules (numbers and UnitDoubles are read, unreadable pieces leave the cell empty).
     */
    public static class PasteAction {
        protected void tryPaste(guiTable t) {
            String text;
            try {
                text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                return;
            }
            if (text == null)
                return;
            if (t.isEditing())
                t.getCellEditor().cancelCellEditing();
            int row0 = Math.max(0, t.getSelectedRow());
            int col0 = Math.max(0, t.getSelectedColumn());
            String[] lines = text.split("\r?\n");
            TableModel m = t.getModel();
            for (int i = 0; i < lines.length; i++) {
                int row = row0 + i;
                if (row >= m.getRowCount()) {
                    if (m instanceof guiDefaultTableModel && ((guiDefaultTableModel) m).isGrowable())
                        ((guiDefaultTableModel) m).addRow(new Object[m.getColumnCount()]);
                    else
                        break;
                }
                String[] cells = lines[i].split("\t", -1);
                for (int j = 0; j < cells.length && col0 + j < m.getColumnCount(); j++) {
                    int col = col0 + j;
                    if (m.isCellEditable(row, col))
                        m.setValueAt(convert(cells[j].trim(), m.getColumnClass(col), m.getValueAt(row, col)), row, col);
                }
            }
        }

        private static Object convert(String s, Class<?> type, Object old) {
            if (s.isEmpty())
                return null;
            try {
                if (type == Integer.class)
                    return Integer.valueOf(s);
                if (type == Double.class)
                    return Double.valueOf(s);
                if (type == UnitDouble.class) {
                    Unit u = old instanceof UnitDouble ? ((UnitDouble) old).getUnit() : Unit.ONE;
                    return new UnitDouble(Double.parseDouble(s.split("\\s+")[0]), u);
                }
            } catch (NumberFormatException e) {
                return null;
            }
            return s;
        }
    }
}
