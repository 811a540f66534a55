/*
 * Builds a Swing property-edit form for a CorridorBuilder by stacking sub-panels, each an
 * APropEditPanel that copies its fields to the builder in updateToProps and back in
 * updateFromProps. The constructor picks the sections from the builder mode: one location in
 * ONE_POINT mode, or two (points 0 and 2) otherwise. These are followed by widths, any
 * caller-supplied panels, termination options (ONE_POINT only) and a Create button, with
 * separators between. Termination options are ITermInfo objects, each pairing a criteria class
 * with an input component; TerminationPanel shows one radio button per option and saves only the
 * selected one.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorBuilder;
import merlin.builders.CorridorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;

public class NewCorridorPanel<T extends CorridorBuilder> extends APropEditPanel<T> {

	private static final long serialVersionUID = 77256124568028896L;
	/**
	 * Set once at construction; it decides which location and termination sections exist.
	 */
	private CorridorBuilder.Mode d_mode;
	
	public NewCorridorPanel(CorridorBuilder.Mode mode, List<? extends APropEditPanel<T>> addnlPanels, List<? extends ITermInfo> termInfos) {
		super();
		d_mode = mode;
		// null entries mark where a separator goes
		List<APropEditPanel<T>> panels = new ArrayList<APropEditPanel<T>>();
		// ONE_POINT shows a single location labelled X/Y/Z; every other mode gets X1/Y1/Z1 and
		// X2/Y2/Z2 groups.
		if (d_mode == CorridorBuilder.Mode.ONE_POINT)
			panels.add(new Loc1Panel());
		else {
			panels.add(new Loc1Panel(Intl.intl("X1"), Intl.intl("Y1"), Intl.intl("Z1")));
			panels.add(new Loc2Panel());
		}
		
		panels.add(null);
		panels.add(new WidthPanel());  
		
		// Each caller panel gets its own separator in front, so an empty list adds nothing here.
		for (APropEditPanel<T> addPanel : addnlPanels) {
			panels.add(null);
			panels.add(addPanel);
		}
		
		// Termination criteria are offered only in ONE_POINT mode, which TerminationPanel's update
		// methods assert.
		if (d_mode == CorridorBuilder.Mode.ONE_POINT) {
			panels.add(null);
			panels.add(new TerminationPanel(termInfos));
		}
		panels.add(null);
		panels.add(new CreatePanel());
		
		// Sections are added in list order, so the form reads top to bottom exactly as the list
		// was built above.
		for (APropEditPanel<T> pnl : panels) {
			if (pnl == null)
				addSeparator();
			else
				addSection(pnl);
		}
	}
	
	/**
	 * Enables its button from the builder's validity and, on click, hands the button itself to
	 * finish() on the builder.
	 */
	private class CreatePanel extends APropEditPanel<T> {
		private static final long serialVersionUID = -2778841604605314061L;
		private final JButton d_createButton = new JButton(Intl.intl("Create"));
		
		public CreatePanel() {
			super(CorridorBuilder.VALIDITY_CHANGES);
			d_createButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					props().finish(d_createButton);
				}
			});
			this.add(d_createButton);
		}
		
		@Override
		public void updateFromProps(T props) {
			d_createButton.setEnabled(props.isValid());
		}

		/**
		 * Nothing to write back, since the button carries no property value.
		 */
		@Override
		public void updateToProps(T props) {
		}
	}
	
	
	/**
	 * Null-preserving conversions between raw Point3d coordinates, read as Geometry.LENGTH_UNIT,
	 * and the unit-tagged points shown in the location fields.
	 */
	private static UnitPoint3D convert(Point3d p) {
		return (p == null) ? null : new UnitPoint3D(p.x, p.y, p.z, Geometry.LENGTH_UNIT);
	}
	private static Point3d convert(UnitPoint3D p) {
		return (p == null) ? null : p.getValue(Geometry.LENGTH_UNIT);
	}
	
	/**
	 * Edits builder point 0; the no-argument form uses plain X/Y/Z labels for ONE_POINT mode.
	 */
	private class Loc1Panel extends LocationPanel<T> {
		private static final long serialVersionUID = -3100574267636535930L;
		
		public Loc1Panel() {
			this(Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z"));
		}
		
		public Loc1Panel(String x, String y, String z) {
			super(x, y, z, new Object[] {CorridorBuilder.POINT_SET});
		}
		
		@Override
		public void updateFromProps(T props) {
			UnitPoint3D point = convert(props.getPoint(0));
			// A null point leaves the fields showing their previous value instead of clearing
			// them.
			if (point != null)
				setValue(point);
		}
		@Override
		public void updateToProps(T props) {
			// A null field value is passed on as a null point.
			props.setPoint(0, convert(getValue_2()), true);
		}
	}
	/**
	 * Edits the second location, stored at builder point index 2, and is only built outside
	 * ONE_POINT mode.
	 */
	private class Loc2Panel extends LocationPanel<T> {
		private static final long serialVersionUID = -7287101301568951894L;

		public Loc2Panel() {
			super(Intl.intl("X2"), Intl.intl("Y2"), Intl.intl("Z2"), new Object[] {CorridorBuilder.POINT_SET});
		}

		@Override
		public void updateFromProps(T props) {
			assert(props.getMode() == CorridorBuilder.Mode.TWO_POINT);
			
			UnitPoint3D point = convert(props.getPoint(2));
			if (point != null)
				setValue(point);
		}

		@Override
		public void updateToProps(T props) {
			assert(props.getMode() == CorridorBuilder.Mode.TWO_POINT);
			
			UnitPoint3D point = getValue_2();
			props.setPoint(2, convert(point), true);
		}
	}
	/**
	 * Edits corridor width (default 48 in) and two door widths; the door fields start on
	 * EgressCorridor.DOOR_STAIR_WIDTH, which aliasValue maps to the given display strings.
	 */
	private class WidthPanel extends APropEditPanel<T> {
		private static final long serialVersionUID = 2533143350567124026L;
		private final guiUnitDoubleField d_width   = initValueField(new MerlinUDF(48, NonSI.INCH));
		private final guiUnitDoubleField d_door1Width = initValueField(new MerlinUDF(1, NonSI.INCH));
		private final guiUnitDoubleField d_door2Width;
		
		public WidthPanel() {
			super(CorridorBuilder.WIDTH_CHANGED, CorridorBuilder.DOOR1_WIDTH_CHANGED, CorridorBuilder.DOOR2_WIDTH_CHANGED);
			d_door1Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[] {Intl.intl("WIDTH"), ""});
			d_door1Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
			d_door2Width = initValueField(new MerlinUDF(1, NonSI.INCH));
			d_door2Width.aliasValue(EgressCorridor.DOOR_STAIR_WIDTH, new String[] {Intl.intl("WIDTH"), ""});
			d_door2Width.setValue(EgressCorridor.DOOR_STAIR_WIDTH);
			d_width .setColumns( 9 );
			d_door1Width.setColumns( 9 );
			d_door2Width.setColumns( 9 );
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {Intl.intl("Width:"), d_width});
			gb.addRow(new Object[] {Intl.intl("Door1 Width:"), d_door1Width});
			gb.addRow(new Object[] {Intl.intl("Door2 Width:"), d_door2Width});
		}
		
		@Override
		protected void updateToProps(T props) {
			// The three setters run between pause() and resume() on the builder, so the widths are
			// applied as one group rather than one at a time.
			props.pause();
			props.setWidth((UnitDouble)d_width.getValue());
			props.setDoor1Width((UnitDouble)d_door1Width.getValue());
			props.setDoor2Width((UnitDouble)d_door2Width.getValue());
			props.resume();
		}
		@Override
		protected void updateFromProps(T props) {
			d_width.setValue(props.getWidth());
			d_door1Width.setValue(props.getDoor1Width());
			d_door2Width.setValue(props.getDoor2Width());
		}
	}
	
	/**
	 * Describes one termination option: getType names the criteria class it handles, getDesc
	 * labels its radio button, load fills the component from a criteria object and save builds a
	 * new one from the component.
	 */
	protected static interface ITermInfo<TermT extends CorridorUtil.ITermCriteria, CompT extends JComponent> {
		CompT getComponent();
		void load(TermT crit);
		TermT save(NewCorridorPanel<?> pnl);
		Class<TermT> getType();
		String getDesc();
	}
	/**
	 * Holds the type, component and label fixed at construction, so subclasses supply only load
	 * and save.
	 */
	protected static abstract class ATermInfo<T extends CorridorUtil.ITermCriteria, CompT extends JComponent> 
				implements ITermInfo<T, CompT> {
		private final Class<T> d_type;
		private final CompT d_component;
		private final String d_desc;
		public ATermInfo(Class<T> type, CompT component, String desc) {
			d_type = type;
			d_component=component;
			d_desc = desc;
		}
		@Override
		public Class<T> getType() {
			return d_type;
		}

		@Override
		public CompT getComponent() {
			return d_component;
		}
		
		@Override
		public String getDesc() {
			return d_desc;
		}
	}
	protected static class RiseTerm extends ATermInfo<CorridorUtil.RiseTermCrit, guiUnitDoubleField> {
		public RiseTerm() {
			// Starts at 3 m, with the field limited by DoubleVR.above to a range above 0.0.
			super(CorridorUtil.RiseTermCrit.class, new MerlinUDF(3, DoubleVR.above(0.0, false), SI.METER), Intl.intl("Total Rise:"));
			this.getComponent().setColumns(6);
		}
		
		@Override
		public CorridorUtil.RiseTermCrit save(NewCorridorPanel<?> pnl) {
			// Converts the field to a bare double in Geometry.LENGTH_UNIT, so the criteria holds a
			// number independent of the unit displayed.
			return new CorridorUtil.RiseTermCrit(((UnitDouble)getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
		}

		@Override
		public void load(CorridorUtil.RiseTermCrit crit) {
			getComponent().setValue(new UnitDouble(crit.d_rise, Geometry.LENGTH_UNIT));
		}
	}
	protected static class RunTerm extends ATermInfo<CorridorUtil.RunTermCrit, guiUnitDoubleField> {
		public RunTerm() {
			// Same pattern as RiseTerm, but starting at 5 m and mapped to the criteria's maximum
			// run.
			super(CorridorUtil.RunTermCrit.class, new MerlinUDF(5, DoubleVR.above(0.0, false), SI.METER), Intl.intl("Total Run:"));
			this.getComponent().setColumns(6);
		}
		
		@Override
		public CorridorUtil.RunTermCrit save(NewCorridorPanel<?> pnl) {
			return new CorridorUtil.RunTermCrit(((UnitDouble)getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
		}

		@Override
		public void load(CorridorUtil.RunTermCrit crit) {
			getComponent().setValue(new UnitDouble(crit.d_maxRun, Geometry.LENGTH_UNIT));
		}
	}
	
	protected static class LengthTerm extends ATermInfo<CorridorUtil.LengthTermCrit, guiUnitDoubleField> {
		public LengthTerm() {
			// Also starts at 5 m; load and save go through the criteria's maximum length.
			super(CorridorUtil.LengthTermCrit.class, new MerlinUDF(5, DoubleVR.above(0.0, false), SI.METER), Intl.intl("Total Length:"));
			this.getComponent().setColumns(6);
		}
		
		@Override
		public CorridorUtil.LengthTermCrit save(NewCorridorPanel<?> pnl) {
			return new CorridorUtil.LengthTermCrit(((UnitDouble)getComponent().getValue()).getValue(Geometry.LENGTH_UNIT));
		}

		@Override
		public void load(CorridorUtil.LengthTermCrit crit) {
			getComponent().setValue(new UnitDouble(crit.d_maxLength, Geometry.LENGTH_UNIT));
		}
	}
	
	protected List<ATermInfo<? extends CorridorUtil.ITermCriteria, guiUnitDoubleField>> getTermInfos() {
		// Each call returns new run, rise and length options in that order, in a fixed-size list
		// from Arrays.asList.
		return Arrays.asList(new RunTerm(), new RiseTerm(), new LengthTerm());
	}
	
	/**
	 * Shows one radio button and input component per ITermInfo, with the buttons in one group; a
	 * button and its info share the same list index.
	 */
	private class TerminationPanel extends APropEditPanel<T> {
		private static final long serialVersionUID = 5191817556612448019L;
		private final List<? extends ITermInfo> d_termInfos;
		private final List<guiRadioButton> d_rButtons;
		
		public TerminationPanel(List<? extends ITermInfo> termInfos) {
			super(CorridorBuilder.TERM_CRITERIA_CHANGED);
			d_termInfos = termInfos;
			d_rButtons = new ArrayList<guiRadioButton>(termInfos.size());
			for (ITermInfo ti : termInfos) {
				final guiRadioButton btn = initButton(new guiRadioButton(ti.getDesc()));
				d_rButtons.add(btn);
				LinkStatus.link(btn, ti.getComponent());
				if (ti.getComponent() instanceof guiValueField)
					initValueField((guiValueField)ti.getComponent());
			}
			new guiButtonGroup(d_rButtons.toArray(new guiRadioButton[d_rButtons.size()]));
			// The first option is selected by default, so termInfos must be non-empty: get(0) on
			// an empty list throws IndexOutOfBoundsException.
			d_rButtons.get(0).setSelected(true);
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			
			// lay the options out in a roughly square grid
			int numRows = (int)Math.ceil(Math.sqrt(d_termInfos.size()));
			// Example: 3 options give numRows = ceil(sqrt 3) = 2 and numCols = ceil(3/2) = 2; 5
			// options give 3 rows and 2 columns.
			int numCols = (int)Math.ceil((double)d_termInfos.size()/numRows);
			assert(numRows*numCols >= d_termInfos.size());
			
			// Each row takes up to numCols options from where the previous row stopped; with 5
			// options the rows hold 2, 2 and 1, starting at offsets 0, 2 and 4.
			int remaining = d_termInfos.size();
			for (int row=0; row<numRows; row++) {
				int offset = d_termInfos.size()-remaining;
				int count = Math.min(remaining, numCols);
				for (int col=0; col<count; col++) {
					// Each option fills two grid columns: its button with colSpace 9 before it,
					// then its component with colSpace 3.
					gb.colSpace = 9;
					gb.addCol(d_rButtons.get(offset+col));
					gb.colSpace = 3;
					gb.addCol(d_termInfos.get(offset+col).getComponent());
				}
				gb.nextRow();
				remaining -= count;
			}
		}
		
		@Override
		protected void updateToProps(T props) {
			assert(props.getMode() == CorridorBuilder.Mode.ONE_POINT);
			CorridorUtil.ITermCriteria term=null;
			// Saves only the first selected option; if none is selected, the builder's criteria is
			// left unchanged.
			for (int m=0; m<d_rButtons.size(); m++)
				if (d_rButtons.get(m).isSelected()) {
					term = d_termInfos.get(m).save(NewCorridorPanel.this);
					break;
				}
			if (term != null)
				props.setTermCriteria(term);
		}

		@Override
		protected void updateFromProps(T props) {
			assert(props.getMode() == CorridorBuilder.Mode.ONE_POINT);
			CorridorUtil.ITermCriteria term = props.getTermCriteria();
			// Matches by criteria class, not position: each info whose type accepts the current
			// criteria gets its button selected and its field loaded, while a null criteria
			// matches none and leaves the selection as it was.
			for (int m=0; m<d_termInfos.size(); m++) {
				ITermInfo ti=d_termInfos.get(m);
				if (ti.getType().isInstance(term)) {
					d_rButtons.get(m).setSelected(true);
					ti.load(term);
				}
			}
		}
	}
}
