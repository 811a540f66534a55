package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableCellEditor;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.property.Function1dProp;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.theUtil;

/**
 * Utility for editing a tabulated function, where the domain and range of the
 * function are given by UnitDoubles. Data is rendered both into a graph and a
 * table.
 */
public class PiecewiseFunction1dEditor
        extends AValEditor<PiecewiseFunction1d> {

    /**
     * For serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Properties of the function being edited.
     */
    private final Function1dProp d_prop;

    /**
     * A table in which the data on the function is represented.
     */
    private final guiTable d_table;

    /**
     * A graph in which the data on the function is represented.
     */
    private final Graph d_graph;

    /**
     * If defined, the value of the integrated function.
     */
    private final guiLabel d_integratedValue;

    /**
     * The series on the graph that represents the loaded value.
     */
    private LWSeries d_loadedSeries;

    /**
     * Whether the value should be synchronized with the table.
     */
    private final Semaphore d_valLock;

    /**
     * Units of the independent variable.
     */
    private Unit d_xUnit;

    /**
     * Units of the dependent variable.
     */
    private Unit d_yUnit;

    /**
     * Create a new editor for the given function.
     *
     * @param prop A description of the function being edited.
     */
    public PiecewiseFunction1dEditor(Function1dProp prop) {
        super(PiecewiseFunction1d.class);
        d_prop = prop;
        d_integratedValue = d_prop.integration != null ? new guiLabel() : null;
        // One permit: the holder is the only code that may push table contents into the value, so
        // loading the table cannot feed back into a value update.
        d_valLock = new Semaphore(1);

        String[] headers = {prop.x.desc, prop.y.desc};
        guiTableEditor ed = new guiTableEditor(
                guiTableUtil.fixedColumnTable(headers,
                        new Class<?>[]{UnitDouble.class, UnitDouble.class}),
                30);
        d_table = ed.getTable();
        d_table.setNullValuesAllowed(true);
        List<JButton> loadBtns = new ArrayList<>(prop.predef.length);
        for (Function1dProp.PredefFunction predefFunc : prop.predef) {
            JButton btn = new JButton(predefFunc.longDesc);
            btn.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // Loading a predefined function replaces every row, so the user must confirm
                    // before anything is touched.
                    int sel = JOptionPane.showConfirmDialog(
                            PiecewiseFunction1dEditor.this,
                            Intl.intl("The current values will be overwritten. Do you want to continue?"),
                            Intl.intl("Reset Values?"),
                            JOptionPane.YES_NO_OPTION);
                    if (sel != JOptionPane.YES_OPTION) {
                        return;
                    }

                    // If we're currently editing a cell, cancel the edit.
                    TableCellEditor ced = d_table.getCellEditor();
                    if (ced != null)
                        ced.cancelCellEditing();

                    // The predefined function receives a parent component for any dialog it shows;
                    // the active frame is used when the event source is not a component.
                    Component c = evt.getSource() instanceof Component
                            ? (Component) evt.getSource()
                            : Application.getApp().getActiveFrame();
                    IFunction1d func = predefFunc.getFunction.apply(c);
                    // A null result means the predefined function was abandoned, and the table is
                    // left as it was.
                    if (func != null)
                        PiecewiseFunction1dEditor.this.setValue(func.toPiecewise(prop));
                }

            });
            loadBtns.add(btn);
        }

        // Set up editors which produce UnitDoubles in the appropriate units
        UnitSystem us = MerlinApp.getApp().getUnitSystem();
        d_xUnit = us.getUnit(prop.x.unitType);
        d_yUnit = us.getUnit(prop.y.unitType);
        d_table.getColumnModel().getColumn(0)
                .setCellEditor(new guiTable.UnitDoubleEditor(d_xUnit));
        d_table.getColumnModel().getColumn(1)
                .setCellEditor(new guiTable.UnitDoubleEditor(d_yUnit));

        // Autosize the table to be sure that we can see the contents of each
        // column
        d_table.autoSizeColumns(700);
        // These widths are set after autosizing so that both columns start at the same 100 pixel
        // width.
        d_table.getColumnModel().getColumn(0).setPreferredWidth(100);
        d_table.getColumnModel().getColumn(1).setPreferredWidth(100);
        d_table.setPreferredScrollableViewportSize(new Dimension(
                d_table.getPreferredSize().width,
                Math.max(300, d_table.getPreferredSize().height)));

        // Describe the graph
        d_graph = new Graph();
        d_graph.setTitle(prop.desc);
        d_graph.setAutoRangeX(true);
        d_graph.setAutoRangeY(true);
        d_graph.setLegendVisible(true);
        d_graph.setXTitle(d_xUnit.toString().isEmpty() ? prop.x.desc
                : String.format("%s (%s)", prop.x.desc, d_xUnit.toString()));
        d_graph.setYTitle(d_yUnit.toString().isEmpty() ? prop.y.desc
                : String.format("%s (%s)", prop.y.desc, d_yUnit.toString()));
        guiPanel graphComp = new guiPanel();
        graphComp.add(d_graph, BorderLayout.CENTER);
        graphComp.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // The graph is made half again as wide as the table editor; the height of 1 leaves the
        // vertical size to the layout.
        graphComp.setPreferredSize(
                new Dimension(ed.getPreferredSize().width * 3 / 2, 1));

        // Set up the update handler that shows the effects of editing the table
        final LWSeries[] currSeries = {null};
        // This listener only redraws the "New Values" line; it skips incomplete or invalid tables
        // without warnings or selection changes.
        d_table.getModel().addTableModelListener(e -> {
            // Perform some basic validation
            if (!this.validateData(false, false)) {
                return;
            }

            // Update the graphed line to match
            PiecewiseFunction1d func = this.saveValue();
            // The old series is removed before the new one is added so only one "New Values" line
            // is ever shown.
            removeSeries(currSeries[0]);
            currSeries[0] = toSeries(d_graph, prop, func, Intl.intl("New Values"),
                    Color.BLUE);
            addSeries(currSeries[0]);
        });

        // Handler to update the value when something changes
        d_table.getModel().addTableModelListener(e -> {
            // tryAcquire fails while loadValue holds the permit, so rows written during a load do
            // not trigger updateValue.
            if (d_valLock.tryAcquire()) {
                this.updateValue();
                d_valLock.release();
            }
        });

        updateIntegratedValue();
        guiPanel btnPnl = new guiPanel();
        GridBagHelper gb2 = new GridBagHelper(btnPnl);
        for (JButton btn : loadBtns) {
            gb2.addRow(new Object[]{btn, 1d, 0});
        }
        if (d_integratedValue != null) {
            gb2.addRow(new Object[]{prop.integration.desc, d_integratedValue});
        }
        gb2.finalizeRows();

        // Lay out the components
        this.setLayout(
                new MigLayout("insets 0, gap 6"));
        this.add(ed, "grow");
        this.add(graphComp, "grow, wrap");
        this.add(btnPnl);
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.addRow(new Object[]{this, 1D});
    }

    /**
     * Updates the integrated value.
     */
    private void updateIntegratedValue() {
        if (d_integratedValue == null) {
            return;
        }
        // Shown with one decimal place, for example an integral of 12.345 appears as "12.3".
        d_integratedValue.setText(String.format("%.1f", integrateFunction()));
    }

    /**
     * Removes a series from the graph without causing the graph to hang up the
     * main AWT queue. If series is {@code null}, does nothing
     *
     * @param series The series to remove
     */
    private void removeSeries(LWSeries series) {
        if (series == null) {
            return;
        }
        d_graph.removeSeries(series);

        // Closing, repainting and recomputing are queued on the event thread
        // so that this call returns quickly.
        EventQueue.invokeLater(() -> series.close());
        EventQueue.invokeLater(() -> d_graph.repaint());
        EventQueue.invokeLater(() -> updateIntegratedValue());
    }

    /**
     * Adds a series to the graph without causing the graph to hang up the main
     * AWT queue. If series is {@code null}, does nothing
     *
     * @param series The series to add
     */
    private void addSeries(LWSeries series) {
        if (series == null) {
            return;
        }
        series.open();
        d_graph.addSeries(series);

        // Repainting and recomputing are queued on the event thread so that
        // this call returns quickly.
        EventQueue.invokeLater(() -> {
            d_graph.repaint();
            updateIntegratedValue();
        });
    }

    /**
     * Produces a series for a graph based on the given function.
     *
     * @param graph The graph that the series will be added to.
     * @param prop The properties describing the function.
     * @param func The function being graphed.
     * @param name The name to use for the series.
     * @param color The color to graph the line with.
     *
     * @return A series based on {@code func}.
     */
    private static LWSeries toSeries(Graph graph, Function1dProp prop,
            PiecewiseFunction1d func, String name, Color color) {
        // Create an efficient implementation that computes the value of x and y
        UnitSystem us = MerlinApp.getApp().getUnitSystem();
        Unit xUnit = us.getUnit(prop.x.unitType);
        Unit yUnit = us.getUnit(prop.y.unitType);
        // Entries are read as sorted by x with at least one element; xrange is the span from the
        // first to the last x.
        final UnitDouble xrange = func.entries[func.entries.length - 1].x
                .sub(func.entries[0].x);
        // Two extra indices are added so the line reaches both edges of the draw area, at index 0
        // and at length + 1.
        Supplier<IntStream> ixes = () -> IntStream
                .range(0, func.entries.length + 2);
        Supplier<IntToDoubleFunction> x = () -> ix -> {
            if (ix == 0 || ix == func.entries.length + 1) {
                Rectangle2D.Double graphBounds = graph.getDrawBounds();
                return ix == 0 ? graphBounds.getMinX() : graphBounds.getMaxX();
            }
            return func.entries[ix - 1].x.get(xUnit);
        };
        // The padding indices reuse the nearest real y, so the line runs flat from each end point
        // to the graph edge.
        Supplier<IntToDoubleFunction> y = () -> ix -> {
            if (ix == 0) {
                ix++;
            } else if (ix == func.entries.length + 1) {
                ix--;
            }
            return func.entries[ix - 1].y.get(yUnit);
        };
        // The maximum x is padded by 10% of the range, for example entries from 0 to 100 give a
        // maximum of 110.
        double xscale = 0.1 * xrange.get(xUnit);
        double maxx = func.entries[func.entries.length - 1].x.get(xUnit)
                + xscale;

        return new LWSeries(ixes, x, y, name, color, 14, 0, 1) {
            public double getMinX() {
                return 0;
            }

            @Override
            public double getMaxX() {
                return maxx;
            }

            public double getMinY() {
                return 0;
            }
        };
    }

    /**
     * Computes the integral of the function represented in the table.
     *
     * @return The integral of the function represented in the table.
     */
    private double integrateFunction() {
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        int numRows = model.getRowCount();
        double integral = 0;
        if (numRows == 0) {
            return 0;
        }

        // Integrate between all the points we know about, taken in order of x
        List<Integer> order = new ArrayList<>();
        for (int r = 0; r < numRows; r++) {
            if (model.getValueAt(r, 0) == null || model.getValueAt(r, 1) == null) {
                return 0;
            }
            order.add(r);
        }
        order.sort((a, b) -> Double.compare(
                ((UnitDouble) model.getValueAt(a, 0)).getValue(d_xUnit),
                ((UnitDouble) model.getValueAt(b, 0)).getValue(d_xUnit)));
        for (int i = 0; i < numRows - 1; i++) {
            UnitDouble unitX0 = (UnitDouble) model.getValueAt(order.get(i), 0);
            UnitDouble unitX1 = (UnitDouble) model.getValueAt(order.get(i + 1), 0);
            UnitDouble unitY0 = (UnitDouble) model.getValueAt(order.get(i), 1);
            UnitDouble unitY1 = (UnitDouble) model.getValueAt(order.get(i + 1), 1);
            double x0 = unitX0.getValue(d_xUnit);
            double x1 = unitX1.getValue(d_xUnit);
            double y0 = unitY0.getValue(d_yUnit);
            double y1 = unitY1.getValue(d_yUnit);
            // Equal y values are handled apart, and this also avoids dividing by zero when two
            // equal points share an x.
            if (y0 == y1) {
                integral += y0 * (x1 - x0);
            } else {
                // Line through the two points
                double a = (y1 - y0) / (x1 - x0);
                double b = y0 - (a * x0);

                // Antiderivative of the line
                Function<Double, Double> F = x -> (a / 2) * x * x + (b * x);

                // Area between the two x values
                integral += F.apply(x1) - F.apply(x0);
            }
        }

        // Fill in the integral from the origin up to the first point, if
        // necessary.
        double minX = ((UnitDouble) model.getValueAt(order.get(0), 0)).getValue(d_xUnit);
        if (minX > 0.0) {
            integral += minX * ((UnitDouble) model.getValueAt(order.get(0), 1))
                    .getValue(d_yUnit);
        }

        // And add the integral from the last point out to the maximum
        // independent variable value.
        double maxX = d_prop.integration.getRange.apply(MerlinApp.getApp().getData())
                .get(d_xUnit);
        integral += ((UnitDouble) model.getValueAt(order.get(numRows - 1), 1))
                .getValue(d_yUnit)
                * (maxX - ((UnitDouble) model.getValueAt(order.get(numRows - 1), 0))
                .getValue(d_xUnit));

        return integral;
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        int numRows = model.getRowCount();

        // First check that all data values are valid
        if (d_prop.x.filter != Filters.acceptAll(UnitDouble.class)
                || d_prop.y.filter != Filters.acceptAll(UnitDouble.class)) {
            for (int row = 0; row < numRows; row++) {
                for (int col = 0; col < 2; col++) {
                    UnitDouble val = (UnitDouble) model.getValueAt(row, col);
                    if (val == null) {
                        continue;
                    }
                    Predicate<UnitDouble> filter = col == 0 ? d_prop.x.filter
                            : d_prop.y.filter;
                    if (!filter.test(val)) {
                        if (allowModify) {
                            d_table.setRowSelectionInterval(row, row);
                            d_table.setColumnSelectionInterval(col, col);
                        }
                        if (showWarn) {
                            String msg = String.format(
                                    Intl.intl("Error in table at row %d, col %d:%n%s"),
                                    row + 1, col + 1, filter.toString());
                            d_table.flagInvalidCell(row, col, showWarn,
                                    allowModify, msg);
                        }
                        return false;
                    }
                }
            }
        }

        // Check that each x value is assigned to at most one y value
        Map<UnitDouble, UnitDouble> vals = new HashMap<>();
        for (int row = 0; row < numRows; row++) {
            UnitDouble x = (UnitDouble) model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble) model.getValueAt(row, 1);
            if (x == null || y == null) {
                continue;
            }
            // Duplicate x values are allowed only if they carry the same y; rows with an empty
            // cell are ignored.
            if (vals.get(x) != null && !vals.get(x).equals(y)) {
                String msg = String.format(
                        Intl.intl("Multiple values specified for %1$s=%2$s"),
                        d_prop.x.desc,
                        MerlinUtil.format(x, d_prop.x.unitType));
                d_table.flagInvalidCell(row, 0, showWarn, allowModify, msg);
                return false;
            }
            vals.put(x, y);
        }

        // Check that we have found at least two non-null values
        if (vals.size() < 2) {
            if (showWarn) {
                JOptionPane.showMessageDialog(this,
                        Intl.intl("There must be at least two entries."),
                        Intl.intl("Not Enough Entries"),
                        JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }

        return true;
    }

    @Override
    protected void loadValue(PiecewiseFunction1d value) {
        // Returns without loading when the permit is held, which stops a load started from inside
        // a value update.
        if (!d_valLock.tryAcquire()) {
            return;
        }

        // Use the value on the passed model to generate a table-based
        // representation of it
        if (d_loadedSeries == null && value != null) {
            d_loadedSeries = toSeries(d_graph, d_prop, value,
                    Intl.intl("Previous Values"), Color.RED);
            addSeries(d_loadedSeries);
        }
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        // Rows are removed from last to first so the indices still to be removed do not shift.
        for (int m = model.getRowCount() - 1; m >= 0; m--)
            model.removeRow(m);

        if (value != null) {
            PiecewiseFunction1d.Entry[] entries = value.entries;
            for (int i = 0; i < entries.length; i++) {
                PiecewiseFunction1d.Entry entry = entries[i];
                Unit ux = MerlinApp.getApp().getUnitSystem()
                        .getUnit(d_prop.x.unitType);
                Unit uy = MerlinApp.getApp().getUnitSystem()
                        .getUnit(d_prop.y.unitType);
                model.setValueAt(entry.x.convert(ux), i, 0);
                model.setValueAt(entry.y.convert(uy), i, 1);
            }
        }

        // The permit is released only after the table is filled, so the rows written above never
        // reach updateValue.
        setModified(false);
        d_valLock.release();
    }

    @Override
    protected PiecewiseFunction1d saveValue() {
        // Use the values present in the table to generate a
        // PiecewiseFunction1d instance
        guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
        int rows = model.getRowCount();
        // Keying by x drops duplicate points, and a later row wins for the same x; incomplete rows
        // are left out.
        Map<UnitDouble, UnitDouble> vals = new HashMap<>();
        for (int row = 0; row < rows; row++) {
            UnitDouble x = (UnitDouble) model.getValueAt(row, 0);
            UnitDouble y = (UnitDouble) model.getValueAt(row, 1);
            if (x != null && y != null)
                vals.put(x, y);
        }

        List<PiecewiseFunction1d.Entry> entries = new ArrayList<>(theUtil.map(vals.entrySet(),
                e -> new PiecewiseFunction1d.Entry(e.getKey(), e.getValue())));
        // Sorting puts the entries in Entry's natural order, which toSeries and the integral
        // expect to run by increasing x.
        Collections.sort(entries);
        return new PiecewiseFunction1d((PiecewiseFunction1d.Entry[]) theUtil.toArray(entries,
                PiecewiseFunction1d.Entry.class));
    }
}
