package merlin.gui;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import merlin.Intl;

import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;

/**
 * Edits the points of a polygon (or of an ordered list of points) in a table of coordinates.
 */
public class PolygonEditor extends guiPanel {
	private static final long serialVersionUID = 1L;

	private final PointListEditor d_points;
	private final boolean d_closed;

	/**
	 * @param show3d whether Z is shown and edited
	 * @param visibleRows rows the table shows
	 * @param closed whether the points make a closed polygon (which needs at least 3 of them)
	 */
	public PolygonEditor(boolean show3d, int visibleRows, boolean closed) {
		super(new BorderLayout());
		d_closed = closed;
		// Rows can be added and removed; empty cells are refused.
		d_points = new PointListEditor(show3d, true, visibleRows, false);
		add(d_points, BorderLayout.CENTER);
	}

	public PointListEditor getPointListEditor() {
		return d_points;
	}

	/** Shows the points of the outer loop of polygon. */
	public void load(IPolygon polygon) {
		Point3d[] points = null;
		// Only loop 0, the outer loop, is shown. A null polygon or one with no loops shows an
		// empty table.
		if (polygon != null && polygon.getNumLoops() > 0) {
			points = new Point3d[polygon.getNumPoints(0)];
			for (int i = 0; i < points.length; i++)
				points[i] = new Point3d(polygon.getPoint(0, i));
		}
		d_points.load(points);
	}

	public void load(Point3d[] points) {
		d_points.load(points);
	}

	public Point3d[] savePoints() {
		List<Point3d> points = d_points.save();
		return points.toArray(new Point3d[0]);
	}

	public IPolygon savePolygon() {
		// Checks neither the point count nor the cells; run validateData first.
		return new NGon(savePoints());
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// The point checks run first, which also commit an edit in progress.
		if (!d_points.validateData(showWarn, allowModify))
			return false;
		// An open list of points accepts any count, including none.
		if (d_closed && d_points.getNumPoints() < 3) {
			if (showWarn)
				JOptionPane.showMessageDialog(this, Intl.intl("A polygon needs at least 3 points."),
						Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	public TableModel getModel() {
		return d_points.getModel();
	}

	public guiTable getTable() {
		return d_points.getTable();
	}

	public ListSelectionModel getSelectionModel() {
		return d_points.getSelectionModel();
	}

	public int[] getSelectedRows() {
		return d_points.getSelectedRows();
	}

	public void clearSelection() {
		d_points.clearSelection();
	}

	public void selectRow(int ix) {
		d_points.selectRow(ix);
	}

	public void setPoint(Point3d p, int ix) {
		d_points.setPoint(p, ix);
	}

	public void addPoint(Point3d p) {
		d_points.addPoint(p);
	}

	public void addPoint(Point3d p, int ix) {
		d_points.addPoint(p, ix);
	}

	public void removePoint(int ix) {
		d_points.removePoint(ix);
	}

	@Override
	public boolean isModified() {
		return d_points.isModified();
	}

	@Override
	public void setModified(boolean modified) {
		// Keeps both in step; isModified reads only the point editor.
		super.setModified(modified);
		d_points.setModified(modified);
	}
}
