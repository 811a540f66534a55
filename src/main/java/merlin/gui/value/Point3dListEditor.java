package merlin.gui.value;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

/**
 * A widget that allows a user to edit a list of points.
 */
public class Point3dListEditor extends AValEditor<List<Point3d>> {

    /**
     * For serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The table in which the points are represented.
     */
    private final guiTable d_table;

    /**
     * A lock that prevents cycles when setting the value.
     */
    private final Semaphore d_valLock;

    /**
     * Whether the value has been modified and needs to be reloaded.
     */
    private boolean d_valueDirty = true;

    /**
     * Create a new editor for points.
     *
     * @param lenUnit The length unit that the table should display.
     * @param emptyRowLbl A label that describes to the user what it means to
     * leave a row empty.
     */
    public Point3dListEditor(Unit lenUnit, String emptyRowLbl) {
        super(List.class);
        // One permit guards against loadValue and getValue re-entering each other while the value
        // is refreshed.
        d_valLock = new Semaphore(1);

        // Set up data converters for the table's cells
        String[] headers = {Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z")};
        guiTableEditor ed = new guiTableEditor(
                guiTableUtil.fixedColumnTable(headers, new Class<?>[]{
                        UnitDouble.class, UnitDouble.class, UnitDouble.class}),
                94);
        d_table = ed.getTable();
        d_table.setNullValuesAllowed(true);
        for (int m = 0; m < 3; m++) {
            d_table.getColumnModel().getColumn(m)
                    .setCellRenderer(new guiTable.UnitDoubleRenderer(lenUnit));
            d_table.getColumnModel().getColumn(m)
                    .setCellEditor(new guiTable.UnitDoubleEditor(lenUnit));
            d_table.getColumnModel().getColumn(m).setPreferredWidth(75);
        }
        d_table.setPreferredScrollableViewportSize(new Dimension(
                d_table.getPreferredSize().width,
                Math.max(300, d_table.getPreferredSize().height)));

        // Mark the value as needing a refresh whenever the table changes
        d_table.getModel().addTableModelListener(e -> d_valueDirty = true);

        // Install a paste action instance that offers to remove empty rows
        // imported from the clipboard if the user so desires
        d_table.setPasteAction(new guiTable.PasteAction() {
            @Override
            protected void tryPaste(guiTable t) {
                // The paste is done first so the check for empty rows sees the pasted data.
                super.tryPaste(t);
                if (!getEmptyRows(t).findAny().isPresent()) {
                    return;
                }

                int opt = JOptionPane.showConfirmDialog(guiUtil.getWindow(t),
                            "<html>" + Intl.intl("Do you want to keep empty rows in the table? Empty rows will generate a<br>random location for the occupant."),
                        Intl.intl("Keep Empty Rows?"),
                        JOptionPane.YES_NO_OPTION);
                if (opt == JOptionPane.YES_OPTION) {
                    return;
                }

                // Remove all the rows that are empty
                guiDefaultTableModel m = (guiDefaultTableModel) t.getModel();
                List<Integer> emptyRows = getEmptyRows(t).mapToObj(i -> i)
                        .collect(Collectors.toList());
                // Rows are removed from the highest index down so the remaining indices stay
                // valid.
                for (int m2 = emptyRows.size() - 1; m2 >= 0; m2--) {
                    m.removeRow(emptyRows.get(m2));
                }
            }

            /**
             * Computes the row numbers of the table that have an empty cell.
             */
            private IntStream getEmptyRows(guiTable t) {
                guiDefaultTableModel m = (guiDefaultTableModel) t.getModel();
                int nRows = m.getRowCount();
                // A row counts as empty if any one of its three cells is null, not only when all
                // three are.
                return IntStream.range(0, nRows).filter(row -> IntStream
                        .range(0, 3).anyMatch(col -> m.getValueAt(row, col)
                                == null));
            }
        });

        // Create an informational label that explains what the empty row means
        MultiLineLabel infoLbl = new MultiLineLabel(emptyRowLbl);
        infoLbl.setForeground(Color.BLUE);

        // Finish laying out the components
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(
                new Object[]{ed, new double[]{1, 1}, new int[]{1, 1}});
        gb.addFilledRow(infoLbl);
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.addRow(new Object[]{this, 1.0});
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return super.validateData(showWarn, allowModify);
    }

    @Override
    public List<Point3d> getValue() {
        // The value is rebuilt only when the table has changed and no load or rebuild is already
        // running; otherwise the stored value is returned.
        if (d_valueDirty && d_valLock.tryAcquire()) {
            this.updateValue();
            d_valueDirty = false;
            d_valLock.release();
        }
        return super.getValue();
    }

    @Override
    protected void loadValue(List<Point3d> value) {
        if (!d_valLock.tryAcquire()) {
            return;
        }
        try {
            // Use the passed value to create a representation of the value in the
            // d_table
            d_table.clearRows();
            guiDefaultTableModel model = (guiDefaultTableModel) d_table
                    .getModel();
            // A null value is not handled here and fails at this call; a null point in the list
            // becomes an all-empty row.
            model.setNumRows(value.size());
            Unit u = Geometry.LENGTH_UNIT;
            int row = 0;
            for (Point3d p : value) {
                if (p == null) {
                    model.setValueAt(null, row, 0);
                    model.setValueAt(null, row, 1);
                    model.setValueAt(null, row, 2);
                } else {
                    model.setValueAt(new UnitDouble(p.x, u), row, 0);
                    model.setValueAt(new UnitDouble(p.y, u), row, 1);
                    model.setValueAt(new UnitDouble(p.z, u), row, 2);
                }
                row++;
            }

            // Storing the value directly keeps the value the same as the table and avoids
            // rebuilding it from the rows.
            super.setValue(value);
            setModified(false);
        } finally {
            // The permit is released even if filling the table fails, so later loads and refreshes
            // are not blocked for good.
            d_valLock.release();
        }
    }

    @Override
    protected List<Point3d> saveValue() {
        // Create a list of points using the values entered in d_table
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        int rows = model.getRowCount();
        Unit u = Geometry.LENGTH_UNIT;

        ArrayList<Point3d> result = new ArrayList<>();
        for (int m = 0; m < rows; m++) {
            UnitDouble x = (UnitDouble) model.getValueAt(m, 0);
            UnitDouble y = (UnitDouble) model.getValueAt(m, 1);
            UnitDouble z = (UnitDouble) model.getValueAt(m, 2);
            // An incomplete row becomes a null point, so the list length always equals the row
            // count; the label passed to the constructor tells the user what an empty row means.
            if (x != null && y != null && z != null) {
                result.add(new Point3d(x.get(u), y.get(u), z.get(u)));
            } else {
                result.add(null);
            }
        }
        result.trimToSize();
        return result;
    }
}
