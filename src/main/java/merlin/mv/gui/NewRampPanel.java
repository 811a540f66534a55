package merlin.mv.gui;

import java.util.Arrays;
import java.util.Collections;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.RampBuilder;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

/** Panel of the ramp tools: the corridor settings plus the slope angle of the ramp. */
public class NewRampPanel extends NewCorridorPanel<RampBuilder> {
	private static final long serialVersionUID = 1L;

	public NewRampPanel(CorridorBuilder.Mode mode) {
		super(mode, Collections.singletonList(new SlopePanel()),
			Arrays.asList(new RiseTerm(), new RunTerm(), new LengthTerm()));
	}

	/** The slope angle; its sign (climbing or falling) is kept. */
	private static class SlopePanel extends APropEditPanel<RampBuilder> {
		private static final long serialVersionUID = 1L;
		private final guiUnitDoubleField d_slope = initValueField(
			new MerlinUDF(NonSI.DEGREE_ANGLE, DoubleVR.between(0.0, 90.0, false, false)));

		public SlopePanel() {
			super(RampBuilder.SLOPE_CHANGED);
			d_slope.setColumns(6);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Slope:"), d_slope });
		}

		@Override
		protected void updateFromProps(RampBuilder props) {
			d_slope.setValue(props.getSlope().abs());
		}

		@Override
		protected void updateToProps(RampBuilder props) {
			UnitDouble slope = ((UnitDouble)d_slope.getValue()).abs();
			props.setSlope(props.getSlope().getValueNoUnit() < 0 ? slope.negate() : slope);
		}
	}
}
