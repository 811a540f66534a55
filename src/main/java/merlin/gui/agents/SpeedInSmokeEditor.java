/*
 * Shows a speed-in-smoke configuration as a button whose text summarizes it, and edits that
 * configuration in a modal dialog. A click builds a fresh SpeedInSmokePnl, loads the current value
 * into it, and on an accepted result reads a new configuration back through save(). The new value
 * is stored only if it differs from the old one; the editor is then marked modified and the
 * communicator is notified. A null value stands for no single shared value: the button shows a
 * mixed label, and the panel starts from the defaults.
 */
package merlin.gui.agents;

import common.data.SpeedInSmoke;
import common.data.SpeedInSmoke.Data;
import common.data.SpeedInSmoke.FuncType;
import common.data.SpeedInSmoke.Mode;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.agents.OccProfile.SpeedInSmokeConfig;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Editor for Speed in Smoke functions
 */
public class SpeedInSmokeEditor extends HTMLBtn implements Modifiable, IValEditor<SpeedInSmokeConfig> {
	private static final long serialVersionUID = 1L;
	private final Comm d_comm;
	/**
	 * Set to true only after a dialog edit changes the value; setValue clears it.
	 */
	private boolean d_modified;
	/**
	 * Null means no single value; update() then shows the mixed label and load() substitutes the
	 * defaults.
	 */
	private SpeedInSmokeConfig d_data; //current value
	
	public SpeedInSmokeEditor(Comm comm) {
		super("");
		d_comm = comm;
		d_modified = false;
		// A new dialog and panel are built on every click, so no edit state survives between
		// openings.
		addActionListener(e -> {
			//on click, show dialog
			final guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Speed in Smoke"), 9);
			final SpeedInSmokePnl pnl = new SpeedInSmokePnl();
			pnl.load(d_data);
			dlg.getDialogPane().add(pnl);
			final int rc = dlg.doModal();
			// Only a result of 1 reads the panel back; any other result discards the dialog's
			// edits.
			if (rc == 1) {
				final SpeedInSmokeConfig newData = pnl.save();
				// Confirming without changes leaves the value, modified flag and communicator
				// untouched.
				if (!Objects.equals(newData, d_data)) {
					//value changed
					setValue(newData);
					// Must come after setValue, which resets the flag to false; reversed, the edit
					// would be reported as unmodified.
					setModified(true);
					d_comm.touch(e);
				}
			}
		});
		// Runs while d_data is still null, so a new editor starts with the mixed label.
		update();
	}
	
	public void update() {
		if (d_data != null) {
			setText(format(d_data));
		} else {
			setText(Intl.intl("&lt;mixed&gt;"));
		}
	}
	
	/**
	 * Builds the summary from the mode, then appends threshold and function type only where they
	 * differ from Data.DEFAULT. For example, FRIDOLF with the default threshold and type gives
	 * just the mode name.
	 */
	private static String format(SpeedInSmokeConfig data) {
		assert data != null;
		final StringBuilder sb = new StringBuilder();
		// The early return keeps a disabled config from listing its threshold or function type.
		if (data.mode == Mode.DISABLED) {
			return data.mode.name;
		}
		if (data.mode == Mode.CUSTOM_VISIBILITY && data.customFuncVis instanceof ConstFunction1d) {
			//format as single value
			final int unit = data.customFuncVisType == FuncType.AS_GIVEN ? 5 : 11;
			//constant function, show only value
			sb.append(guiUtil.format(((ConstFunction1d)data.customFuncVis).val, unit));
		} else {
			//other mode
			sb.append(data.mode.name);
		}
		// This and the next suffix are added for every mode except DISABLED, even where the custom
		// function is not in use.
		if (!Objects.equals(Data.DEFAULT.customFuncVisThreshold, data.customFuncVisThreshold)) {
			sb.append(String.format(Intl.intl(", threshold=%s"), guiUtil.format(data.customFuncVisThreshold, UnitSystem.LENGTH)));
		}
		if (!Objects.equals(Data.DEFAULT.customFuncVisType, data.customFuncVisType)) {
			sb.append(String.format(Intl.intl(", %s"), data.customFuncVisType));
		}
		return sb.toString();
	}
	
	@Override
	public Class<SpeedInSmokeConfig> getType() {
		return SpeedInSmokeConfig.class;
	}
	
	@Override
	public SpeedInSmokeConfig getValue() {
		return d_data;
	}
	
	/**
	 * Equal values are ignored, so no property change fires for them. Otherwise the label is
	 * refreshed and the modified flag cleared before listeners receive the old and new value under
	 * "value".
	 */
	@Override
	public void setValue(SpeedInSmokeConfig value) {
		if (!Objects.equals(d_data, value)) {
			final SpeedInSmokeConfig oldVal = d_data;
			d_data = value;
			update();
			setModified(false);
			firePropertyChange("value", oldVal, d_data);
		}
	}
	
	@Override
	public JComponent getComponent() {
		return this;
	}
	
	@Override
	public void add(GridBagHelper gb) {
		// Weight 1.0 lets the button stretch in the grid row.
		gb.add(this, 1.0);
	}
	
	@Override
	public boolean isModified() {
		return d_modified;
	}
	
	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
	}
	
	/**
	 * Keeps one function editor per function type, so switching the type radio buttons swaps the
	 * visible editor and neither editor's contents are lost.
	 */
	private static class SpeedInSmokePnl extends guiPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Built once and shared by all panels; load() falls back to these when the config has no
		 * function for that type.
		 */
		private static final IFunction1d DEFAULT_CUSTOM_ASGIVEN = PiecewiseFunction1d.newFunction(SpeedInSmoke.CURVE_FRIDOLF);
		private static final IFunction1d DEFAULT_CUSTOM_ASFACTOR = PiecewiseFunction1d.newFunction(SpeedInSmoke.CURVE_FRIDOLF_ASFACTOR);
		private final guiRadioButton d_rbDisabled;
		private final guiRadioButton d_rbFridolf;
		private final guiRadioButton d_rbUserFuncVis;
		private final MerlinUDF d_thresholdVis;
		private final guiPanel d_userFuncCardPanel;
		private final IValEditor<IFunction1d> d_userFuncVis;
		private final IValEditor<IFunction1d> d_userFuncAsFactor;
		private final guiRadioButton d_userFuncTypeAsIs;
		private final guiRadioButton d_userFuncTypeFactor;
		
		public SpeedInSmokePnl() {
			super();
			d_rbDisabled = new guiRadioButton(Mode.DISABLED.alternateName);
			d_rbDisabled.setToolTipText(Intl.intl("Occupant speed not influenced by smoke."));
			d_rbFridolf = new guiRadioButton(Mode.FRIDOLF.alternateName);
			d_rbFridolf.setToolTipText(Intl.intl("Function based on both visibility and smoke-free max speed."));
			d_rbUserFuncVis = new guiRadioButton(Mode.CUSTOM_VISIBILITY.alternateName);
			d_rbUserFuncVis.setToolTipText(Intl.intl("Calculate maximum speed using a user defined function of visibility."));
			// Groups the three mode buttons so that only one can be selected.
			guiUtil.group(d_rbDisabled, d_rbFridolf, d_rbUserFuncVis);
			final guiLabel lblThresholdVis = guiUtil.lblHtml(Intl.intl("Threshold Visibility:"),
					Intl.intl("Maximum value for visibility to influence occupant speed."));
			d_thresholdVis = new MerlinUDF(0);
			final guiLabel lblUserFuncVis = guiUtil.lblHtml(Intl.intl("Function:"), Intl.intl("Custom maximum speed function."));
			d_userFuncVis = funcEditorVisibility();
			d_userFuncAsFactor = funcEditorAsFactor();
			final String funcOptionVis = Intl.intl("Use as Given");
			final String funcOptionFactor = Intl.intl("Use as Factor");
			d_userFuncCardPanel = new guiPanel(new CardLayout());
			d_userFuncCardPanel.add(d_userFuncVis.getComponent(), funcOptionVis);
			d_userFuncCardPanel.add(d_userFuncAsFactor.getComponent(), funcOptionFactor);
			final guiLabel lblUserFuncVisType = guiUtil.lblHtml(Intl.intl("Function Type:"), "");
			d_userFuncTypeAsIs = new guiRadioButton(funcOptionVis);
			d_userFuncTypeAsIs.setToolTipText(Intl.intl("Maximum speed value will be used as given."));
			d_userFuncTypeFactor = new guiRadioButton(funcOptionFactor);
			d_userFuncTypeFactor.setToolTipText(Intl.intl("Value will be used as a factor to scale smoke-free max speed."));
			final ButtonGroup bgFuncType = guiUtil.group(d_userFuncTypeAsIs, d_userFuncTypeFactor);
			//add item listener to radio button group to switch the shown function editor
			guiUtil.addItemListener(bgFuncType, evt -> {
				if (evt.getStateChange() == ItemEvent.SELECTED && evt.getSource() == d_userFuncTypeAsIs) {
					final CardLayout cards = (CardLayout)d_userFuncCardPanel.getLayout();
					cards.show(d_userFuncCardPanel, funcOptionVis);
				} else if (evt.getStateChange() == ItemEvent.SELECTED && evt.getSource() == d_userFuncTypeFactor) {
					final CardLayout cards = (CardLayout)d_userFuncCardPanel.getLayout();
					cards.show(d_userFuncCardPanel, funcOptionFactor);
				}
			});
			//link custom function radio button to its components
			guiUtil.link(d_rbUserFuncVis, lblThresholdVis, d_thresholdVis, lblUserFuncVis, d_userFuncCardPanel, lblUserFuncVisType, d_userFuncTypeAsIs, d_userFuncTypeFactor);
			final GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(d_rbDisabled, 1.0, 0);
			gb.addRow(d_rbFridolf, 1.0, 0);
			gb.addRow(d_rbUserFuncVis, 1.0, 0);
			// The function-type row is placed above the function editor, whose card depends on it.
			gb.addIdentRow(lblThresholdVis, 1, d_thresholdVis, 1.0, 0);
			gb.addIdentRow(lblUserFuncVisType, d_userFuncTypeAsIs, d_userFuncTypeFactor, 1.0, 0);
			gb.addIdentRow(lblUserFuncVis, d_userFuncCardPanel, 1.0, 0);
			gb.finalizeRows();
		}
		
		/** create editor for function of visibility producing maximum speed value */
		private static IValEditor<IFunction1d> funcEditorVisibility() {
			// Both variables have a lower bound of zero, and the initial-value array supplies zero
			// for each axis.
			final Function1dProp prop = new Function1dProp("speedInSmoke", "", DEFAULT_CUSTOM_ASGIVEN,
					Intl.intl("Max Speed Function"),
					Intl.intl("Occupant speed limit as a function of visibility."),
					Intl.intl("Speed in Smoke:"), null,
					new Function1dProp.Var(Intl.intl("Visibility"), UnitSystem.LENGTH, UnitDoubleVR.above(SIUS.newud(0.0, UnitSystem.LENGTH), true)),
					new Function1dProp.Var(Intl.intl("Max Speed"), UnitSystem.SPEED, UnitDoubleVR.above(SIUS.newud(0.0, UnitSystem.SPEED), true)),
					new UnitDouble[] {SIUS.newud(0.0, UnitSystem.LENGTH), null, SIUS.newud(0.0, UnitSystem.SPEED), null},
					Function1dEditorFactory.GENERAL_TYPES);
			// The cast narrows the editor created by the property to function values.
			return (IValEditor<IFunction1d>)prop.newValueEditor(MerlinApp.getAppData(), false).get();
		}
		
		/** create editor for function of visibility producing a factor */
		private static IValEditor<IFunction1d> funcEditorAsFactor() {
			final Function1dProp prop = new Function1dProp("speedInSmoke", "", DEFAULT_CUSTOM_ASFACTOR,
					Intl.intl("Max Speed Function"),
					Intl.intl("Occupant speed limit as a factor."),
					Intl.intl("Speed in Smoke:"), null,
					new Function1dProp.Var(Intl.intl("Visibility"), UnitSystem.LENGTH, UnitDoubleVR.above(SIUS.newud(0.0, UnitSystem.LENGTH), true)),
					new Function1dProp.Var(Intl.intl("Fraction of Max Speed"), UnitSystem.UNITLESS, UnitDoubleVR.above(new UnitDouble(0.0, Unit.ONE), true)),
					new UnitDouble[] {SIUS.newud(0.0, UnitSystem.LENGTH), null, new UnitDouble(0.0, Unit.ONE), null},
					Function1dEditorFactory.GENERAL_TYPES);
			return (IValEditor<IFunction1d>)prop.newValueEditor(MerlinApp.getAppData(), false).get();
		}
		
		/**
		 * Each function editor receives the stored function only when the stored type matches it;
		 * the other editor gets its default curve. For example, an AS_FACTOR config puts its
		 * function in the factor editor, and the as-given editor shows the CURVE_FRIDOLF curve.
		 */
		public void load(SpeedInSmokeConfig data) {
			if (data == null) {
				// A copy of the defaults, so the form controls never read from a null config.
				data = new SpeedInSmokeConfig(Data.DEFAULT);
			}
			d_rbDisabled.setSelected(data.mode == Mode.DISABLED);
			d_rbFridolf.setSelected(data.mode == Mode.FRIDOLF);
			d_rbUserFuncVis.setSelected(data.mode == Mode.CUSTOM_VISIBILITY);
			d_thresholdVis.setValue(data.customFuncVisThreshold);
			if (data.customFuncVisType == FuncType.AS_GIVEN && data.customFuncVis != null) {
				d_userFuncVis.setValue(data.customFuncVis);
			} else {
				d_userFuncVis.setValue(DEFAULT_CUSTOM_ASGIVEN);
			}
			if (data.customFuncVisType == FuncType.AS_FACTOR && data.customFuncVis != null) {
				d_userFuncAsFactor.setValue(data.customFuncVis);
			} else {
				d_userFuncAsFactor.setValue(DEFAULT_CUSTOM_ASFACTOR);
			}
			// Selecting a type button fires the group's item listener, which brings the matching
			// function editor to the front.
			d_userFuncTypeAsIs.setSelected(data.customFuncVisType == FuncType.AS_GIVEN);
			d_userFuncTypeFactor.setSelected(data.customFuncVisType == FuncType.AS_FACTOR);
		}
		
		/**
		 * Rebuilds a config from the controls. Only the function from the selected type's editor
		 * is kept, and the threshold is saved whatever the mode.
		 */
		public SpeedInSmokeConfig save() {
			Mode mode;
			if (d_rbDisabled.isSelected()) {
				mode = Mode.DISABLED;
			} else if (d_rbFridolf.isSelected()) {
				mode = Mode.FRIDOLF;
			} else if (d_rbUserFuncVis.isSelected()) {
				mode = Mode.CUSTOM_VISIBILITY;
			} else {
				// Reached only when no mode button is selected.
				throw new IllegalStateException("unknown mode");
			}
			FuncType customFuncType;
			IFunction1d customFunc;
			if (d_userFuncTypeAsIs.isSelected()) {
				customFuncType = FuncType.AS_GIVEN;
				customFunc = d_userFuncVis.getValue();
			} else if (d_userFuncTypeFactor.isSelected()) {
				customFuncType = FuncType.AS_FACTOR;
				customFunc = d_userFuncAsFactor.getValue();
			} else {
				// Reached only when neither function-type button is selected.
				throw new IllegalStateException("unknown custom function type");
			}
			// The threshold field's value is cast to UnitDouble to build the config.
			return new SpeedInSmokeConfig(mode, (UnitDouble)d_thresholdVis.getValue(), customFuncType, customFunc);
		}
	}
}
