/*
 * Edits a three-component vector as three plain number fields with no units, laid out as labelled
 * rows. getValue_2 returns a Vector3d, or null when validation fails. setValue fills the fields
 * and shows (0, 0, 1) for a null vector. Subclasses bind it to props by overriding the update
 * methods.
 */
package merlin.mv.gui;

import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.gui.APropEditPanel;
import merlin.util.MerlinProps;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;

public class VectorPanel<T extends MerlinProps> extends APropEditPanel<T>
{
	private static final long serialVersionUID = -317060872902275561L;

	private final guiDoubleField d_x = initValueField(new guiDoubleField());
	private final guiDoubleField d_y = initValueField(new guiDoubleField());
	private final guiDoubleField d_z = initValueField(new guiDoubleField());

	public VectorPanel(Object... interestingChanges)
	{
		this(Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"), interestingChanges);
	}

	public VectorPanel(String xLbl, String yLbl, String zLbl, Object... interestingChanges)
	{
		super(interestingChanges);

		// The extra spacing goes on the X and Y rows only, so the last row, Z, adds no trailing
		// gap.
		int vspace = 6;
		GridBagUtil.add(this, new guiLabel(xLbl + ":"), 0, 0, 1, 1, 0, 0, vspace, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_x, 1, 0, 1, 1, 0, 0, vspace, 0, 0, 0.0, 0.0, 17);

		GridBagUtil.add(this, new guiLabel(yLbl + ":"), 0, 1, 1, 1, 0, 0, vspace, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_y, 1, 1, 1, 1, 0, 0, vspace, 0, 0, 0.0, 0.0, 17);

		GridBagUtil.add(this, new guiLabel(zLbl + ":"), 0, 2, 1, 1, 0, 0, 0, 6, 0, 0.0, 0.0, 17);
		GridBagUtil.add(this, d_z, 1, 2, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);
	}

	public Vector3d getValue_2()
	{
		// Validation comes before the reads, so a failing field returns null instead of reaching
		// the Double casts below.
		if (!validateData(false, false)) return null;

		double x = (Double) d_x.getValue();
		double y = (Double) d_y.getValue();
		double z = (Double) d_z.getValue();

		return new Vector3d(x, y, z);
	}

	public void setValue(Vector3d val)
	{
		// A null vector shows as the +Z unit vector, matching the default normal used in
		// PlanePanel.
		if (val == null) val = new Vector3d(0, 0, 1);

		d_x.setValue(val.x);
		d_y.setValue(val.y);
		d_z.setValue(val.z);
	}
}
