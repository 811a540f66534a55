/*
 * Edits a plane either as an axis-aligned plane, picked as one of X, Y or Z plus an offset, or as
 * four custom values x, y, z, w. Two visible radio buttons choose the mode, and a hidden third
 * button in the same group stands for "no plane". getValue_2 reads whichever mode is selected and
 * builds a Plane3d. setValue does the reverse: it fills both sets of fields, sorts the plane into
 * a mode, and selects that mode's button.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.AbstractButton;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

public class PlanePanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 8348213351773815097L;

	private final guiRadioButton d_aaBtn;
	private final guiRadioButton d_customBtn;
	/**
	 * Never added to the layout; selecting it clears both visible buttons, which is how
	 * setValue(null) shows an empty plane.
	 */
	private final guiRadioButton d_dummyBtn = new guiRadioButton();

	// axis aligned stuff
	private final guiComboBox<String> d_axisCB;
	private final MerlinUDF d_axisValFld;

	// custom vector stuff
	private final MerlinUDF d_x;
	private final MerlinUDF d_y;
	private final MerlinUDF d_z;
	private final MerlinUDF d_w;

	/**
	 * The combo box holds these same String instances, so getValue_2 can compare the selected item
	 * to them with ==. Filling the combo with equal but separate strings would make every choice
	 * fall through to Z.
	 */
	private static final String X = Intl.intl("X");
	private static final String Y = Intl.intl("Y");
	private static final String Z = Intl.intl("Z");

	public PlanePanel(String title, Object...interestingChanges)
	{
		this(title, Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), Intl.intl("W"),
			interestingChanges);
	}

	public PlanePanel(String title, String xLbl, String yLbl, String zLbl, String wLbl,
		Object...interestingChanges)
	{
		super(interestingChanges);

		this.d_aaBtn = initButton(new guiRadioButton(Intl.intl("Axis-aligned")));

		// axis aligned contents
		d_axisCB = initComboBox(new guiComboBox<>(new String[] {X, Y, Z}));
		guiLabel eqLbl = new guiLabel("=");
		d_axisValFld = initValueField(new MerlinUDF(0));

		LinkStatus.link(d_aaBtn, new Component[] {d_axisCB, eqLbl, d_axisValFld});

		// custom contents
		this.d_customBtn = initButton(new guiRadioButton(Intl.intl("Custom")));
		guiLabel xlbl = new guiLabel(xLbl + ":");
		guiLabel ylbl = new guiLabel(yLbl + ":");
		guiLabel zlbl = new guiLabel(zLbl + ":");
		guiLabel wlbl = new guiLabel(wLbl + ":");

		d_x = initValueField(new MerlinUDF(0));
		d_y = initValueField(new MerlinUDF(0));
		d_z = initValueField(new MerlinUDF(0));
		// The custom fields start as (0, 0, 1, 0), so a new panel holds a valid normal instead of
		// an all-zero one.
		d_z.setValue(new UnitDouble(1.0, Geometry.LENGTH_UNIT));

		d_w = initValueField(new MerlinUDF(0));

		LinkStatus.link(d_customBtn, new Component[] {xlbl, d_x, ylbl, d_y, zlbl, d_z, wlbl, d_w});

		// create radio button group
		new guiButtonGroup(new AbstractButton[] {d_dummyBtn, this.d_aaBtn, d_customBtn});

		// add sub-panels
		guiPanel p = new guiPanel(new GridBagLayout());
		GridBagUtil.add(p, d_axisCB, 0, 0, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p, eqLbl, 1, 0, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p, d_axisValFld, 2, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);

		guiPanel p2 = new guiPanel(new GridBagLayout());
		GridBagUtil.add(p2, xlbl, 0, 1, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p2, d_x, 1, 1, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p2, ylbl, 2, 1, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p2, d_y, 3, 1, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p2, zlbl, 4, 1, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p2, d_z, 5, 1, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p2, wlbl, 6, 1, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(p2, d_w, 7, 1, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);

		// row is pre-incremented, so the two mode rows always sit at rows 1 and 2, and row 0 stays
		// empty when there is no title.
		int row = 0;
		if (title != null)
			GridBagUtil.add(this, new guiLabel(title), 0, row, 2, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_aaBtn, 0, ++row, 1, 1, 3, 12, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, p, 1, row, 1, 1, 3, 0, 0, 0, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_customBtn, 0, ++row, 1, 1, 3, 12, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, p2, 1, row, 1, 1, 3, 0, 0, 0, 0, 0.0, 0.0, 17);
	}

	/**
	 * Returns null when no mode is selected or when validateData rejects a field. Every field is
	 * read in Geometry.LENGTH_UNIT.
	 */
	public Plane3d getValue_2()
	{
		if (!d_aaBtn.isSelected() && !d_customBtn.isSelected()) return null;
		if (!validateData(false, false)) return null;
		if (d_aaBtn.isSelected())
		{
			double val = ((UnitDouble) d_axisValFld.getValue()).getValue(Geometry.LENGTH_UNIT);
			String axis = (String) d_axisCB.getSelectedItem();
			// The normal is the unit axis and w is the negated offset, so picking X with a value
			// of 3 gives (1, 0, 0, -3).
			if (axis == X)
				return new Plane3d(1, 0, 0, -val);
			if (axis == Y)
				return new Plane3d(0, 1, 0, -val);
			return new Plane3d(0, 0, 1, -val);
		}
		// In custom mode the four values pass through as they are, with no normalization.
		double x = ((UnitDouble) d_x.getValue()).getValue(Geometry.LENGTH_UNIT);
		double y = ((UnitDouble) d_y.getValue()).getValue(Geometry.LENGTH_UNIT);
		double z = ((UnitDouble) d_z.getValue()).getValue(Geometry.LENGTH_UNIT);
		double w = ((UnitDouble) d_w.getValue()).getValue(Geometry.LENGTH_UNIT);

		return new Plane3d(x, y, z, w);
	}

	/**
	 * True only when axisComp is within 1e-6 of +1 or -1 and both other components are within 1e-6
	 * of 0. A normal such as (2, 0, 0) therefore does not count and is shown in custom mode.
	 */
	private static boolean isConformingPlane(double axisComp, double other1, double other2)
	{
		double eps = 1e-6;
		return theUtil.eq(Math.abs(axisComp), 1, eps) && theUtil.eq0(other1, eps)
			&& theUtil.eq0(other2, eps);
	}

	public void setValue(Plane3d val)
	{
		// A null plane selects the hidden button and leaves every field as it was.
		if (val == null)
		{
			d_dummyBtn.setSelected(true);
			return;
		}
		// see if this is axis-aligned or not and update data
		double aval = Double.NaN;
		// The axes are tested in X, Y, Z order. aval stays NaN when none matches, and that NaN
		// later picks custom mode.
		if (isConformingPlane(val.x, val.y, val.z))
		{
			d_axisCB.setSelectedItem(X);
			// Folds the sign of the normal into the offset, so both (1, 0, 0, -3) and (-1, 0, 0,
			// 3) show as X = 3.
			aval = val.x < 0 ? val.w : -val.w;
		}
		else if (isConformingPlane(val.y, val.x, val.z))
		{
			d_axisCB.setSelectedItem(Y);
			aval = val.y < 0 ? val.w : -val.w;
		}
		else if (isConformingPlane(val.z, val.x, val.y))
		{
			d_axisCB.setSelectedItem(Z);
			aval = val.z < 0 ? val.w : -val.w;
		}
		// For a plane that is not axis-aligned, the axis field keeps its earlier value.
		if (!Double.isNaN(aval)) d_axisValFld.setValue(new UnitDouble(aval, Geometry.LENGTH_UNIT));

		// The custom fields are always filled, even for an axis-aligned plane, so switching to
		// custom mode shows the same plane.
		d_x.setValue(new UnitDouble(val.x, Geometry.LENGTH_UNIT));
		d_y.setValue(new UnitDouble(val.y, Geometry.LENGTH_UNIT));
		d_z.setValue(new UnitDouble(val.z, Geometry.LENGTH_UNIT));
		d_w.setValue(new UnitDouble(val.w, Geometry.LENGTH_UNIT));
		if (Double.isNaN(aval)) d_customBtn.setSelected(true);
		else d_aaBtn.setSelected(true);
	}
}
