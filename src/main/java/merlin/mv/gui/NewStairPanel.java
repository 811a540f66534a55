package merlin.mv.gui;

import java.util.Arrays;
import java.util.Collections;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.StairBuilder;
import merlin.builders.StairUtil;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IntVR;

/**
 * Panel of the stair tools: the corridor settings plus the tread rise and run, and, for a stair
 * drawn from one point, an end after a number of steps besides the corridor's ends.
 */
public class NewStairPanel extends NewCorridorPanel<StairBuilder> {
	private static final long serialVersionUID = 1L;

	public NewStairPanel(CorridorBuilder.Mode mode) {
		super(mode, Collections.singletonList(new TreadPanel()),
			Arrays.asList(new StepsTerm(), new RunTerm(), new RiseTerm(), new LengthTerm()));
	}

	/** Ends the stair after a number of steps of the current tread rise. */
	protected static class StepsTerm extends ATermInfo<StairUtil.StepCountTermCrit, guiIntField> {
		public StepsTerm() {
			super(StairUtil.StepCountTermCrit.class, new guiIntField(17, IntVR.above(0, false)), Intl.intl("Steps:"));
			getComponent().setColumns(4);
		}

		@Override
		public StairUtil.StepCountTermCrit save(NewCorridorPanel<?> pnl) {
			double rise = ((StairBuilder)pnl.props()).getTreadRise().getValue(Geometry.LENGTH_UNIT);
			return new StairUtil.StepCountTermCrit(((Number)getComponent().getValue()).doubleValue(), rise);
		}

		@Override
		public void load(StairUtil.StepCountTermCrit crit) {
			getComponent().setValue((int)Math.round(crit.d_numSteps));
		}
	}

	/** Tread rise and run; their signs (the stair's direction) are kept. */
	private static class TreadPanel extends APropEditPanel<StairBuilder> {
		private static final long serialVersionUID = 1L;
		private final guiUnitDoubleField d_rise = initValueField(new MerlinUDF(7, NonSI.INCH));
		private final guiUnitDoubleField d_run = initValueField(new MerlinUDF(11, NonSI.INCH));

		public TreadPanel() {
			super(StairBuilder.TRISE_CHANGED, StairBuilder.TRUN_CHANGED);
			d_rise.setColumns(6);
			d_run.setColumns(6);
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Tread Rise:"), d_rise });
			gb.addRow(new Object[] { Intl.intl("Tread Run:"), d_run });
		}

		@Override
		protected void updateFromProps(StairBuilder props) {
			d_rise.setValue(props.getTreadRise().abs());
			d_run.setValue(props.getTreadRun().abs());
		}

		@Override
		protected void updateToProps(StairBuilder props) {
			UnitDouble rise = ((UnitDouble)d_rise.getValue()).abs();
			UnitDouble run = ((UnitDouble)d_run.getValue()).abs();
			props.pause();
			props.setTreadRise(props.getTreadRise().getValueNoUnit() < 0 ? rise.negate() : rise);
			props.setTreadRun(props.getTreadRun().getValueNoUnit() < 0 ? run.negate() : run);
			props.resume();
		}
	}
}
