/*
 * Builds Swing property editors for an ICompElement and moves values between the element and those
 * editors. getEditorMap picks one editor per property from the runtime type of its current value,
 * and loadValues pushes the element's values into them. getEditorPanel and getEditorDialog lay the
 * editors out in a grid, and saveData writes changed values back. Plain Double values are wrapped
 * as unitless UnitDoubles on the way in and unwrapped on the way out.
 */
package merlin.data;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.Floor;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IPropEditor;
import thunderheadeng.gui.PropEditors;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;

/**
 * A utility class for working with ICompElements and providing property editors for them.
 */
public class CompElementUtil {
	
	private static final int U = 0, L = 1, B = 2, R = 3;
	/**
	 * Top and left are 0; bottom and right are 12 except on the last row or column, so gaps fall
	 * only between cells, e.g. the second of two components in a row gets right 0.
	 */
	private static int inset(int side, boolean rowLast, boolean colLast) {
		switch(side) {
		case U: return 0;
		case L: return 0;
		case B: return rowLast? 0 : 12;
		case R: return colLast? 0 : 12;
		default: return 0;
		}
	}
	
	/**
	 * Keys are prop IDs, and each label is the prop's toString.
	 */
	public static Map<Object, IPropEditor<?>> getEditorMap(ICompElement ce) {
		Set<Object> propTypes = ce.getPropTypes(0);
		Map<Object, IPropEditor<?>> editors = new Hashtable<>();
		for(Object propID : propTypes) {
			Object val = ce.getProperty(propID);
			String label = propID.toString();
			Object o = null;
			if(val instanceof UnitDouble) {
				UnitDouble udVal = (UnitDouble) val;
				o = new PropEditors.UnitDoublePropEditor(label, new MerlinUDF(udVal.getUnit(), UnitDoubleVR.UNBOUNDED));
			} else if(val instanceof Double) {
				UnitDouble udVal = new UnitDouble((Double) val, Unit.ONE);
				o = new PropEditors.UnitDoublePropEditor(label, new MerlinUDF(udVal.getUnit(), UnitDoubleVR.UNBOUNDED));
			} else if(val instanceof String) {
				o = new PropEditors.StringPropEditor(label);
			} else if(val instanceof Point3d) {
				Unit u = Geometry.LENGTH_UNIT;
				o = new PropEditors.Point3dPropEditor(label, u, MerlinUDF.class);
			} else if(val instanceof Boolean) {
				o = new PropEditors.BoolPropEditor(label);
			} else if (propID == Floor.ZMAX_FILTER) {
				MerlinUDF udf = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
				udf.aliasValue(Floor.NEXT_FLOOR, Intl.intl("NEXT_FLOOR"));
				o = new PropEditors.UnitDoublePropEditor(label, udf);
			} else if (propID == Floor.ZMIN_FILTER) {
				MerlinUDF udf = new MerlinUDF(Geometry.LENGTH_UNIT, DoubleVR.UNBOUNDED);
				udf.aliasValue(Floor.CURR_FLOOR, Intl.intl("CURR_FLOOR"));
				o = new PropEditors.UnitDoublePropEditor(label, udf);
			} else {
				// A property with no editor is only logged and left out of the map, so loadValues
				// and saveData never touch it.
				System.err.printf("no editor for [%s,%s]\n", propID.toString(), val);
			}
			// The null check comes first because a Hashtable rejects null values.
			if(o != null) editors.put(propID, (IPropEditor<?>) o);
		}
		return editors;
	}
	
	public static void loadValues(ICompElement ce, Map<Object, IPropEditor<Object>> edMap) {
		for(Object prop : edMap.keySet()) {
			IPropEditor<Object> ed = edMap.get(prop);
			Object val = ce.getProperty(prop);
			if(val instanceof Double) val = new UnitDouble((Double)val, Unit.ONE); // editors work with unitless UnitDoubles for plain doubles
			ed.setValue(val);
		}
	}
	
	/**
	 * Each editor takes one grid row, and its components fill columns 0 up to getNumComponents-1,
	 * each as wide as getComponentWidth.
	 */
	public static JComponent getEditorPanel(List<IPropEditor<?>> eds) {
		guiPanel edPanel = new guiPanel(new GridBagLayout());
		for(int r = 0; r < eds.size(); r++) {
			IPropEditor<?> ed = eds.get(r);
			final boolean rowLast = r == eds.size()-1;
			for(int c = 0; c < ed.getNumComponents(); c++) {
				final boolean colLast = c == ed.getNumComponents()-1;
				GridBagUtil.add(
						edPanel, ed.getEditorComponent(c), 
						c, r, ed.getComponentWidth(c), 1, 
						inset(U, rowLast, colLast), inset(L, rowLast, colLast), inset(B, rowLast, colLast), inset(R, rowLast, colLast), 
						0, 0.0, 0.0, 17);
			}
		}
		GridBagUtil.addGlue(edPanel);
		return edPanel;
	}
	
	public static guiDialog getEditorDialog(JFrame owner, List<IPropEditor<?>> eds) {
		final int options = 9;
		guiDialog dlg = new guiDialog(owner, "Editor", options);
		Container content = dlg.getDialogPane();
		content.setLayout(new BorderLayout());
		// Returns the dialog with the panel in the center, without showing it.
		JComponent edPanel = getEditorPanel(eds);
		content.add(edPanel, BorderLayout.CENTER);
		return dlg;
	}
	
	public static void saveData(ICompElement ce, Map<Object, IPropEditor<?>> edMap) {
		for(Object prop : edMap.keySet()) {
			IPropEditor<?> ed = edMap.get(prop);
			// Reads the current value each time so the comparison below uses what the element
			// holds now; Objects.equals also covers null on either side.
			Object oldVal = ce.getProperty(prop);
			Object newVal = ed.getValue();
			// Assumes the editor returns a UnitDouble whenever the old value was a Double, as
			// getEditorMap and loadValues arrange.
			if(oldVal instanceof Double) newVal = ((UnitDouble)newVal).getValueNoUnit(); // convert back to a plain double
			if(!Objects.equals(oldVal, newVal)) // only change value if it is different
				ce.setProperty(prop, newVal);
		}
	}
	
}
