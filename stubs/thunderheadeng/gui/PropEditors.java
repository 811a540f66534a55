// Small replacement of the vendor class thunderheadeng.gui.PropEditors, written from its callers.
package thunderheadeng.gui;

import java.awt.Component;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;

/** Editors of single properties, each a label followed by its fields. */
public final class PropEditors {

    private PropEditors() {
    }

    /** Base: a label and the editing components. */
    private abstract static class APropEditor<T> implements IPropEditor<T> {
        private final Component[] d_comps;

        APropEditor(String label, Component... fields) {
            d_comps = new Component[fields.length + 1];
            d_comps[0] = new guiLabel(label.endsWith(":") ? label : label + ":");
            System.arraycopy(fields, 0, d_comps, 1, fields.length);
        }

        @Override
        public int getNumComponents() {
            return d_comps.length;
        }

        @Override
        public Component getEditorComponent(int ix) {
            return d_comps[ix];
        }

        @Override
        public int getComponentWidth(int ix) {
            return 1;
        }
    }

    public static class UnitDoublePropEditor extends APropEditor<UnitDouble> {
        private final guiUnitDoubleField d_fld;

        public UnitDoublePropEditor(String label, guiUnitDoubleField fld) {
            super(label, fld);
            d_fld = fld;
        }

        @Override
        public UnitDouble getValue() {
            return d_fld.getValue();
        }

        @Override
        public void setValue(UnitDouble value) {
            d_fld.setValue(value);
        }
    }

    public static class StringPropEditor extends APropEditor<String> {
        private final guiTextField d_fld;

        public StringPropEditor(String label) {
            this(label, new guiTextField("", 20));
        }

        private StringPropEditor(String label, guiTextField fld) {
            super(label, fld);
            d_fld = fld;
        }

        @Override
        public String getValue() {
            return d_fld.getText();
        }

        @Override
        public void setValue(String value) {
            d_fld.setText(value == null ? "" : value);
        }
    }

    public static class BoolPropEditor extends APropEditor<Boolean> {
        private final guiCheckBox d_cb;

        public BoolPropEditor(String label) {
            this(label, new guiCheckBox());
        }

        private BoolPropEditor(String label, guiCheckBox cb) {
            super(label, cb);
            d_cb = cb;
        }

        @Override
        public Boolean getValue() {
            return d_cb.isSelected();
        }

        @Override
        public void setValue(Boolean value) {
            d_cb.setSelected(Boolean.TRUE.equals(value));
        }
    }

    /** A point edited as three lengths in unit, in fields of the given class (made from the unit). */
    public static class Point3dPropEditor extends APropEditor<Point3d> {
        private final guiUnitDoubleField[] d_flds;
        private final Unit d_unit;

        public Point3dPropEditor(String label, Unit unit, Class<? extends guiUnitDoubleField> fieldClass) {
            this(label, unit, new guiUnitDoubleField[] { newField(fieldClass, unit), newField(fieldClass, unit),
                    newField(fieldClass, unit) });
        }

        private Point3dPropEditor(String label, Unit unit, guiUnitDoubleField[] flds) {
            super(label, flds);
            d_flds = flds;
            d_unit = unit;
        }

        private static guiUnitDoubleField newField(Class<? extends guiUnitDoubleField> type, Unit unit) {
            try {
                return type.getConstructor(Unit.class).newInstance(unit);
            } catch (ReflectiveOperationException e) {
                return new guiUnitDoubleField(unit);
            }
        }

        @Override
        public Point3d getValue() {
            double[] v = new double[3];
            for (int i = 0; i < 3; i++) {
                UnitDouble ud = d_flds[i].getValue();
                v[i] = ud == null ? 0 : ud.getValue(d_unit);
            }
            return new Point3d(v);
        }

        @Override
        public void setValue(Point3d p) {
            double[] v = p == null ? new double[3] : new double[] { p.x, p.y, p.z };
            for (int i = 0; i < 3; i++)
                d_flds[i].setValue(new UnitDouble(v[i], d_unit));
        }
    }
}
