package inferno.vis;

import javax.swing.table.AbstractTableModel;

public abstract class AbstractTable extends AbstractTableModel {
}
