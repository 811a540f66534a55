// Small replacement of the vendor class thunderheadeng.gui.stat.UrnValEditor, written from its callers.
package thunderheadeng.gui.stat;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Editor of an urn (a discrete distribution): a table with one row per ball; a value listed more
 * than once is drawn that much more often.
 */
public class UrnValEditor<T> extends AValEditor<IUrn<T>> {
    private static final long serialVersionUID = 1L;

    private final Class<T> d_valueType;
    private final guiTableEditor d_editor;
    private final guiTable d_table;
    private final MultiLineLabel d_note;

    /**
     * @param valueType the class of the balls
     * @param header the column's title
     * @param note a text shown above the table (may be null)
     * @param width the table's width in pixels
     */
    @SuppressWarnings("unchecked")
    public UrnValEditor(Class<? super T> valueType, String header, String note, int width, TableCellEditor editor,
            TableCellRenderer renderer) {
        super(IUrn.class);
        d_valueType = (Class<T>) valueType;
        guiDefaultTableModel model = new guiDefaultTableModel(new String[] { header });
        model.setColumnClass(0, valueType);
        d_table = new guiTable(model, 8);
        d_table.getColumnModel().getColumn(0).setCellEditor(editor);
        d_table.getColumnModel().getColumn(0).setCellRenderer(renderer);
        d_table.setPreferredScrollableViewportSize(new Dimension(width, d_table.getPreferredScrollableViewportSize().height));
        d_editor = new guiTableEditor(d_table, 8);
        d_note = note == null ? null : new MultiLineLabel(note);
        registerEd(d_table);
        GridBagHelper gb = new GridBagHelper(this, false);
        add(gb);
        gb.finalizeRows();
    }

    @Override
    public void add(GridBagHelper gb) {
        if (d_note != null)
            gb.addFilledRow(d_note);
        gb.addRow(d_editor, new double[] { 1.0, 1.0 });
    }

    @Override
    protected void loadValue(IUrn<T> value) {
        guiDefaultTableModel m = (guiDefaultTableModel) d_table.getModel();
        d_table.clearRows();
        if (value == null)
            return;
        List<T> balls = value instanceof Urn ? ((Urn<T>) value).getBalls() : new ArrayList<>(value.getWeights().keySet());
        for (T b : balls)
            m.addRow(new Object[] { b });
    }

    @Override
    protected IUrn<T> saveValue() {
        List<T> balls = new ArrayList<>();
        for (int r = 0; r < d_table.getRowCount(); r++) {
            Object v = d_table.getModel().getValueAt(r, 0);
            if (d_valueType.isInstance(v))
                balls.add(d_valueType.cast(v));
        }
        return balls.isEmpty() ? null : new Urn<>(balls);
    }
}
