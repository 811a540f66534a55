/*
 * A button whose HTML text shows the current occupant shape and which edits that shape in a modal
 * dialog when clicked. Each click builds a new ShapePnl, loads the current value into it, and on
 * acceptance reads a new OccShape back through save(), which setValue then stores. ShapePnl offers
 * a shape-type combo that switches a CardLayout between a cylinder card (diameter and height
 * curves, reduction options) and a polygon card (vehicle shape plus reduction factor). save()
 * reads only the fields of the selected card, and validateData() rejects a minimum diameter that
 * is not smaller than the diameter curve's minimum.
 */
package merlin.gui.agents;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Objects;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.MerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.UnitUpdator;
import merlin.gui.guiUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

/**
 * Control used for editing Shape values
 *
 */
public class ShapeEditor extends HTMLBtn implements Modifiable, IValEditor<OccShape>, UnitUpdatableComponent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Current value; null makes update() show the "<mixed>" text, and setValue() replaces it only
	 * when the new value differs.
	 */
	private OccShape d_shape;
	/**
	 * Set to true by every effective setValue() call; only a caller's setModified(false) clears
	 * it.
	 */
	private boolean d_modified = false;
	/**
	 * Replaced on each click, so no dialog state carries over between edits.
	 */
	private ShapePnl d_pnl;

	/**
	 * Create a new ShapeEditor
	 * @param options curve options
	 */
	public ShapeEditor(int options)
	{
		super("");
		// With options 1 the button registers for display-unit changes, and the same value locks
		// the curve-type combos inside ShapePnl.
		if (options == 1) UnitUpdator.addComp(this);
		addActionListener(e-> {
			guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Shape"), //$NON-NLS-1$
					9);
			dlg.setResizable(true);
			d_pnl = new ShapePnl(options);
			// load(null) leaves the panel at its defaults, so a mixed selection opens showing the
			// default cylinder values.
			d_pnl.load(d_shape);
			dlg.getDialogPane().add(d_pnl);
			dlg.setResizable(false);
			// Only a result of 1 saves; any other result drops the panel and leaves the value
			// untouched.
			if (dlg.doModal() == 1)
			{
				OccShape newShape = d_pnl.save();
				// An unchanged result skips setValue, so the modified flag and listeners are not
				// triggered by simply confirming the dialog.
				if (!Objects.equals(newShape, d_shape))
					setValue(newShape);
			}
		});
		// d_shape is still null here, so the button starts with the mixed text.
		update();
	}

	/////////////////////////////////
	//		IValEditor methods		//
	/////////////////////////////////

	@Override
	public void add(GridBagHelper gb)
	{
		gb.add(this, 1.0);
	}

	@Override
	public JComponent getComponent()
	{
		return this;
	}

	@Override
	public Class<OccShape> getType()
	{
		return OccProfile.OccShape.class;
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		d_modified= modified;
	}

	@Override
	public void setValue(OccShape shape)
	{
		// Guard against no-op changes, including null to null, so no property event fires and the
		// modified flag stays as it is.
		if (Objects.equals(shape, d_shape)) return;

		OccShape prevShape = d_shape;
		d_shape = shape;
		update();
		setModified(true);
		// Fired last, so listeners see the new text and the modified flag already set.
		firePropertyChange("value", prevShape, d_shape); //$NON-NLS-1$
	}

	@Override
	public OccShape getValue()
	{
		return d_shape;
	}

	/**
	 * Update button text with HTML for shape diameter
	 */
	public void update()
	{
		// The shape's format() supplies the HTML text; the mixed text is escaped so the angle
		// brackets render inside HTML.
		setText(d_shape != null ? d_shape.format() : Intl.intl("&lt;mixed&gt;")); //$NON-NLS-1$
	}

	/////////////////////////////////
	//	UnitUpdatableComponent methods //
	/////////////////////////////////

	@Override
	public void update(Unit newUnit)
	{
		// The new unit is not used here; the text is simply rebuilt by update().
		update();
	}

	@Override
	public Unit getDisplayUnit()
	{
		// The unit reported to the unit system is fixed at centimetres.
		return SI.CENTI(SI.METER);
	}
	
	// Shape panel
	public static class ShapePnl extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		private MerlinComboBox<VehicleShape> d_cbVehicleShape;
		private VerboseCurveEditor d_feetToFeetRendered;
		private VerboseCurveEditor d_height;
		/**
		 * Holds the cylinder and polygon cards, keyed by the display names of ShapeTypeEnum.
		 */
		private final guiPanel d_cardPanel;
		private final guiComboBox<ShapeTypeEnum> d_cbShapeType;
		/**
		 * The reduce-for-congestion checkbox and factor field exist once per card, because each
		 * card needs its own components; load() fills both copies, and save() reads only the copy
		 * for the selected type.
		 */
		private final guiCheckBox d_reduceDiamOccsCyl, d_reduceDiamOccsPol, d_reduceDiamGeom;
		private final guiDoubleField d_redFactorOccsCyl, d_redFactorOccsPol;
		private final MerlinUDF d_minDiamGeom;
		/**
		 * Null until add() runs; it is used as the owner of the validation error dialog.
		 */
		private Component d_parent;

		public ShapePnl(int curveOpts)
		{			
			guiLabel shoulderWidthLbl = guiUtil.lblHtml(Intl.intl("Diameter:"), OccProfile.PROP_DIAMETER.description); //$NON-NLS-1$
			// The diameter uses the short-length unit, while the height uses the general length
			// unit.
			d_feetToFeetRendered = new VerboseCurveEditor(UnitSystem.SHORT_LENGTH, false, curveOpts);
			guiLabel heightLbl = guiUtil.lblHtml(Intl.intl("Height:"), OccProfile.PROP_HEIGHT.description); //$NON-NLS-1$
			d_height = new VerboseCurveEditor(UnitSystem.LENGTH, false, curveOpts);
			if (curveOpts == 1)
			{
				d_feetToFeetRendered.getComboBox().setEnabled(false);
				d_height.getComboBox().setEnabled(false);	
			}

			guiLabel vehicleShapeLbl = guiUtil.lblHtml(Intl.intl("Vehicle Shape:"), OccProfile.PROP_SHAPE.description); //$NON-NLS-1$
			d_cbVehicleShape = new MerlinComboBox<>(MerlinApp.getApp().getData(), VehicleShape.class, new VehicleShape[0]);
			d_cbVehicleShape.setPreferredSize(new Dimension(150, d_cbVehicleShape.getPreferredSize().height));
			String reduceDiamOccs = Intl.intl("Reduce diameter to resolve congestion");
			// Two identical labels are needed because each one is linked to, and laid out beside,
			// a different factor field.
			guiLabel squeezeLblCyl = guiUtil.lblHtml(Intl.intl("Reduction Factor:"), OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.description); //$NON-NLS-1$
			guiLabel squeezeLblPol = guiUtil.lblHtml(Intl.intl("Reduction Factor:"), OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.description); //$NON-NLS-1$
			guiLabel minDiamLbl = guiUtil.lblHtml(Intl.intl("Minimum Diameter:"), OccProfile.PROP_GEOM_DIAMETER.description); //$NON-NLS-1$

			d_reduceDiamOccsCyl = new guiCheckBox(reduceDiamOccs);
			d_reduceDiamOccsPol = new guiCheckBox(reduceDiamOccs);
			d_reduceDiamGeom = new guiCheckBox(Intl.intl("Reduce diameter to move through narrow geometry")); //$NON-NLS-1$
			d_reduceDiamGeom.setToolTipText(Intl.intl("Reduced diameter applies only to steering-mode simulations and is not used by SFPE-mode simulations.")); //$NON-NLS-1$

			// Both factor fields accept values only within the range 0 to 1.
			d_redFactorOccsCyl = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
			d_redFactorOccsPol = new guiDoubleField(DoubleVR.between(0.0, 1.0, true, true));
			// The minimum geometry diameter is edited in centimetres.
			d_minDiamGeom = new MerlinUDF(SI.CENTI(SI.METER));
						
			int prefWidth = 90;
			d_redFactorOccsCyl.setPreferredSize(new Dimension(prefWidth, d_redFactorOccsCyl.getPreferredSize().height));
			d_redFactorOccsPol.setPreferredSize(new Dimension(prefWidth, d_redFactorOccsPol.getPreferredSize().height));
			d_minDiamGeom.setPreferredSize(new Dimension(prefWidth, d_minDiamGeom.getPreferredSize().height));

			HTMLBtn editVehicleShape = new HTMLBtn(Intl.intl("Edit...")); //$NON-NLS-1$
			editVehicleShape.addActionListener(e -> {
				MerlinOp op = new AMerlinOp()
				{
					@Override
					public void run(MerlinApp app, MerlinData md)
					{
						EditProps.editVehicleShapes(MerlinApp.getApp(), MerlinApp.getApp().getData(), 
								Optional.of((VehicleShape)d_cbVehicleShape.getSelectedItem()));
					}
				};
				// The edit runs as a MerlinOp through UIHook, starting from the vehicle shape
				// currently selected in the combo.
				UIHook.run(this, "Edit Vehicle Shapes", op, 0); //$NON-NLS-1$
			});

			/* Creates link between checkbox and components which should be linked.
			 * When checkbox is checked, listed components become enabled
			 * Otherwise, the listed components are disabled */
			LinkStatus.link(d_reduceDiamOccsCyl, d_redFactorOccsCyl, squeezeLblCyl);
			LinkStatus.link(d_reduceDiamOccsPol, d_redFactorOccsPol, squeezeLblPol);
			LinkStatus.link(d_reduceDiamGeom, d_minDiamGeom, minDiamLbl);
			
			guiPanel cylinderPnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(cylinderPnl);
			gb.add(shoulderWidthLbl);
			d_feetToFeetRendered.addTwoComps(gb, false);
			gb.add(heightLbl);
			d_height.addTwoComps(gb, false);
			
			// The reduction checkboxes span the full row, and the linked fields sit on indented
			// rows beneath them.
			gb.addRow(d_reduceDiamOccsCyl, GridBagHelper.REMAINING);
			gb.addIdentRow(squeezeLblCyl, 2, d_redFactorOccsCyl);
			gb.addRow(d_reduceDiamGeom, GridBagHelper.REMAINING);
			gb.addIdentRow(minDiamLbl, 2, d_minDiamGeom);
			gb.finalizeRows();
			
			guiPanel polygonPnl = new guiPanel();
			gb = new GridBagHelper(polygonPnl);
			gb.addRow(vehicleShapeLbl, d_cbVehicleShape, GridBagHelper.Fill.HORIZONTAL, editVehicleShape);
			gb.addRow(d_reduceDiamOccsPol, GridBagHelper.REMAINING);
			gb.addIdentRow(squeezeLblPol, d_redFactorOccsPol);
			gb.finalizeRows();
			
			// Use ShapeTypeEnum to populate the combo box. Provide a custom renderer to show the tooltip and a listener to switch the tooltip.
			d_cbShapeType = new guiComboBox<>(ShapeTypeEnum.values());
			d_cbShapeType.setRenderer(new DefaultListCellRenderer()
			{
				private static final long serialVersionUID = 1L;

				@Override
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					// The super call keeps the list's selection colours; the text is then replaced
					// with the enum's display name instead of the constant name, and the tooltip
					// is added.
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					ShapeTypeEnum p = (ShapeTypeEnum) value;
					setText(p.name);
					setToolTipText(p.tt);
					return this;
				}
			});
			d_cbShapeType.addItemListener(e -> 
			{
				// Swing also fires DESELECTED for the previous item; acting only on SELECTED
				// avoids handling each change twice.
				if (e.getStateChange() != ItemEvent.SELECTED) return;
				d_cbShapeType.setToolTipText(((ShapeTypeEnum)d_cbShapeType.getSelectedItem()).tt);
			});
			
			// create panel for cards - panels with differing options relevant to what is selected
			CardLayout cardLayout = new CardLayout();
			d_cardPanel = new guiPanel(cardLayout);
			d_cardPanel.add(cylinderPnl, ShapeTypeEnum.CYLINDER.name); // card name must match the name used when switching cards
			d_cardPanel.add(polygonPnl, ShapeTypeEnum.POLYGON.name); // card name must match the name used when switching cards

			// Update the displayed card when the value changes
			d_cbShapeType.addItemListener(e ->
			{
				if (e.getStateChange() != ItemEvent.SELECTED) return;
				ShapeTypeEnum selItem = (ShapeTypeEnum) d_cbShapeType.getSelectedItem();
				cardLayout.show(d_cardPanel, selItem.name);
			});

			// The panel lays out its own content, so it also becomes the parent for error dialogs.
			gb = new GridBagHelper(this);
			add(gb, this);
			// Runs last, because it writes to every field built above and selects CYLINDER, which
			// also shows the cylinder card.
			loadDefaults();
		}

		/**
		 * Add the shape panel
		 * @param gb
		 * @param parent
		 */
		public void add(GridBagHelper gb, Component parent)
		{
			gb.addRow(Intl.intl("Shape:"), d_cbShapeType, GridBagHelper.Fill.HORIZONTAL); //$NON-NLS-1$

			gb.addIdentRow(d_cardPanel, 1.0, 5);
			
			// cache the parent for the error dialog
			d_parent = parent;
		}

		/**
		 * Load specified collection shape into the dialog
		 * If null, load the default values
		 */
		public void load(OccShape shape)
		{
			// Resetting first makes any field that is null in the shape show its default rather
			// than a value left over from an earlier load.
			loadDefaults();
			if (shape == null)
				return;

			if (shape.shoulderWidth != null)
				d_feetToFeetRendered.setValue(shape.shoulderWidth);

			if (shape.geomShoulderWidth != null)
				d_minDiamGeom.setValue(shape.geomShoulderWidth);

			if (shape.height != null)
				d_height.setValue(shape.height);

			if (shape.minSqueezeFactor != null)
			{
				// A single squeeze factor feeds both cards, so switching the type keeps the same
				// factor.
				d_redFactorOccsCyl.setValue(shape.minSqueezeFactor);
				d_redFactorOccsPol.setValue(shape.minSqueezeFactor);
			}

			switch (shape.type)
			{
	        	case CYLINDER:
	        		d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER); // set ShapeTypeEnum as the occupant type
	        		// Each checkbox reflects whether the shape carries the optional value, which
	        		// enables or disables the linked field.
	        		d_reduceDiamGeom.setSelected(shape.geomShoulderWidth != null);
	        		d_reduceDiamOccsCyl.setSelected(shape.minSqueezeFactor != null);
	        		break;
	        	case POLYGON:
	        		d_cbShapeType.setSelectedItem(ShapeTypeEnum.POLYGON); // set ShapeTypeEnum as the occupant type
	        		d_cbVehicleShape.setSelectedItem(shape.vehicleShape);
	        		d_reduceDiamOccsPol.setSelected(shape.minSqueezeFactor != null);
	        		break;
	        	// Any other type keeps the defaults, including the cylinder card selected by
	        	// loadDefaults().
	        	default:
	        		break;
			}
		}

		/**
		 * Loads the default values into the dialog.
		 * The default values are based on the cylindrical geometry.
		 */
		@SuppressWarnings("unchecked")
		private void loadDefaults()
		{
			d_feetToFeetRendered.setValue((ICurve)OccProfile.PROP_DIAMETER.defVal);
			d_height.setValue((ICurve)OccProfile.PROP_HEIGHT.defVal);

			d_redFactorOccsCyl.setValue((Double)OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
			d_redFactorOccsPol.setValue((Double)OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
			d_minDiamGeom.setValue(
					OccProfile.PROP_GEOM_DIAMETER.defVal != null ? (thunderheadeng.units.UnitDouble)OccProfile.PROP_GEOM_DIAMETER.defVal
							: new thunderheadeng.units.UnitDouble(33, SI.CENTI(SI.METER)));

			// Reduction starts enabled only when the property defines a default value.
			d_reduceDiamOccsCyl.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
			d_reduceDiamOccsPol.setSelected(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST.defVal != null);
			d_reduceDiamGeom.setSelected(OccProfile.PROP_GEOM_DIAMETER.defVal != null);

			// Selects the first vehicle shape, so the polygon card never starts with an empty
			// choice.
			d_cbVehicleShape.setSelectedIndex(0);
			d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER); // Set ShapeTypeEnum as the occupant type
		}

		/**
		 * Save value into new shape structure and return it.
		 * Does NOT validate data.
		 */
		@SuppressWarnings("unchecked")
		public OccShape save()
		{
			// Fields that do not belong to the selected type stay null in the returned shape.
			VehicleShape vehicleShape = null;
			ICurve shoulderWidth = null;
			thunderheadeng.units.UnitDouble minDiamGeom = null;
			ICurve height = null;
			Double minSqueezeFactor = null;

			ShapeTypeEnum selection = (ShapeTypeEnum) d_cbShapeType.getSelectedItem();
			boolean isSelectedCylinder =  selection.equals(ShapeTypeEnum.CYLINDER);
			boolean isSelectedPolygon = selection.equals(ShapeTypeEnum.POLYGON);

			if (isSelectedCylinder)
			{
				shoulderWidth = d_feetToFeetRendered.getValue();
				// An unchecked box yields null whatever the field holds; for example, 25 cm typed
				// with the box cleared saves no minimum diameter.
				minDiamGeom = d_reduceDiamGeom.isSelected() ? d_minDiamGeom.getValue() : null;
				height = d_height.getValue();
				minSqueezeFactor = d_reduceDiamOccsCyl.isSelected() ? d_redFactorOccsCyl.getValue() : null;
			}
				
			else if (isSelectedPolygon)
			{
				vehicleShape =  (VehicleShape) d_cbVehicleShape.getSelectedItem();
				minSqueezeFactor = d_reduceDiamOccsPol.isSelected() ? d_redFactorOccsPol.getValue() : null;
			}
			// A polygon result carries only the vehicle shape and the squeeze factor; a cylinder
			// result carries everything except the vehicle shape.
			return new OccShape(vehicleShape, shoulderWidth, minDiamGeom, height, minSqueezeFactor);
		}

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			// The base checks run first, so the shape check below only sees fields that passed
			// them.
			if (super.validateData(showWarn, allowModify) == false)
				return false;

			// save() is used here only to read the current inputs; nothing is stored by it.
			OccShape shape = save();

			// Minimum diameter is set only when collection shape type is CYLINDER
			if (shape.type == VehicleShape.ShapeType.CYLINDER && shape.geomShoulderWidth != null &&
					theUtil.ge(shape.geomShoulderWidth.get(SI.METER), shape.shoulderWidth.getMin().get(SI.METER), 0))
			{
				// With showWarn false, the check still fails, but silently.
				if (showWarn)
				{
					String msg = Intl.intl(
							"Minimum diameter for movement through narrow geometry must be smaller than the regular diameter."); //$NON-NLS-1$
					JOptionPane.showMessageDialog(d_parent, msg, Intl.intl("Invalid Minimum Diameter"), //$NON-NLS-1$
							JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}

			return true;
		}

	}

	// Enumeration describes the occupant shape type and provides a tooltip.
	private enum ShapeTypeEnum
	{
		CYLINDER(Intl.intl("Cylinder"), Intl.intl("A shape of a regular occupant.")), //$NON-NLS-1$ //$NON-NLS-2$
		POLYGON(Intl.intl("Polygon"), Intl.intl("A shape of a vehicle occupant.")); //$NON-NLS-1$ //$NON-NLS-2$
		
		/**
		 * This field hides Enum.name(); it is the localised label used both for display and as the
		 * card key.
		 */
		public final String name;
		/**
		 * Tooltip text shown in the list renderer and on the combo for the selected item.
		 */
		public final String tt;
		
		ShapeTypeEnum(String name,String tt)
		{
			this.name = name;
			this.tt = tt;
		}
	}

}
