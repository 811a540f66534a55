/*
 * Builds the modal "Simulation Parameters" editor, which copies a SimParams object into six tabbed
 * editor panels and copies the edited values back. Each tab subclasses EditorPanel and implements
 * a matching load/store pair, and the dialog calls every tab's load or store in tab order. The
 * behavior tab switches between two card layouts, and how it reads its widgets depends on the
 * selected mode. The FDS tab parses a Smokeview file on a background thread, then posts the result
 * to the Swing event queue to refresh its status labels. Static helpers at the end check FDS
 * quantity names and average the PLOT3D time spacing.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.SimParams;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.SmvParseUtil;

/**
 * Dialog that owns the tab panels and fans load and store calls out to them. It holds no parameter
 * state of its own.
 */
public class EditSimParamsDlg extends guiDialog {

	private static final long serialVersionUID =  1L;

	/**
	 * Tab title to editor panel. LinkedHashMap keeps insertion order, so the tabs appear, load and
	 * store in the order they are put. The keys are localized titles, so two tabs with the same
	 * translated title would overwrite each other.
	 */
	private Map<String,EditorPanel> d_tabs = new LinkedHashMap<>();

	/**
	 * Contract for each tab: load copies SimParams fields into the widgets, and store writes
	 * widget values back into the same SimParams. A tab may leave some fields untouched, depending
	 * on its current mode.
	 */
	private static abstract class EditorPanel extends guiPanel {

		private static final long serialVersionUID =  1L;

		public abstract void load(SimParams sp);
		public abstract void store(SimParams sp);
	}

	/**
	 * Registers the six editors in display order, then adds one JTabbedPane tab per map entry to
	 * the centre of the dialog pane.
	 */
	public EditSimParamsDlg(JFrame owner) {
		super(owner,Intl.intl("Simulation Parameters"), 9);

		d_tabs.put(Intl.intl("Time"), new TimeEditor());
		d_tabs.put(Intl.intl("Output"), new OutputEditor());
		d_tabs.put(Intl.intl("Paths"), new PathingEditor());
		d_tabs.put(Intl.intl("Behavior"), new BehaviorEditor());
		d_tabs.put(Intl.intl("FDS Data"), new FdsOutputLinkageEditor());
		d_tabs.put(Intl.intl("Misc"), new MiscEditor());

		// The tab order follows the map's iteration order, which is the order of the put calls
		// above.
		JTabbedPane jtp = new JTabbedPane();
		for(Map.Entry<String, EditorPanel> entry : d_tabs.entrySet())
			jtp.addTab(entry.getKey(),
					entry.getValue());

		guiPanel dlgPanel = this.getDialogPane();
		dlgPanel.setLayout(new BorderLayout());
		dlgPanel.add(jtp, BorderLayout.CENTER);
	}

	/**
	 * Pushes sp into every tab. The modified flag is cleared only after all tabs are filled, so
	 * filling the widgets does not count as a user edit.
	 */
	public void load(SimParams sp) {
		for(Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().load(sp);
		}
		// Must stay after the loop. Clearing it earlier would let the widget updates made during
		// loading leave the dialog marked as changed.
		this.setModified(false);
	}

	/**
	 * Writes every tab back into sp in tab order. It does not call validateData itself.
	 */
	public void store(SimParams sp) {
		for(Map.Entry<String, EditorPanel> entry : d_tabs.entrySet()) {
			entry.getValue().store(sp);
		}
	}

	// =========================================================
	// ======================= Editors =========================
	// =========================================================

	private static class TimeEditor extends EditorPanel {

		private static final long serialVersionUID =  1L;

		private guiCheckBox d_ckMaxTime;
		private guiUnitDoubleField d_fldMaxTime;

		private guiLabel d_labDT;
		private guiUnitDoubleField d_fldDT;

		/**
		 * Places a checkbox-gated time limit and a time step field in a two-row GridBag. The step
		 * field starts at 0.025 s until load replaces it.
		 */
		public TimeEditor() {
			this.d_ckMaxTime = new guiCheckBox(Intl.intl("Time Limit:"));
			this.d_fldMaxTime = new MerlinUDF(SI.SECOND,DoubleVR.above(0,false));
			// Ties the time limit field to its checkbox, so the flag and the value are edited as a
			// pair.
			LinkStatus.link(d_ckMaxTime, d_fldMaxTime);

			d_labDT = new guiLabel(Intl.intl("Time Step Size:"));
			d_fldDT = new MerlinUDF(0.025, DoubleVR.above(0, false), SI.SECOND);

			this.setLayout(new GridBagLayout());

			// Row index for the GridBag cells, advanced after each label/field pair.
			int r = 0;
			GridBagUtil.add(this, d_ckMaxTime,  0, r, 1, 1, 12, 12,  12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldMaxTime, 1, r, 1, 1, 12,  0,  12,  5, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			++r;

			GridBagUtil.add(this, d_labDT, 0, r, 1, 1, 0, 12,  12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_fldDT, 1, r, 1, 1, 0,  0,  12, 5, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			++r;

			// Glue takes up the spare space, so the two rows stay packed at the top of the tab.
			GridBagUtil.addGlue(this);

		}

		/**
		 * The limit value is loaded even when the flag is off, so it is kept for the next time the
		 * box is checked.
		 */
		@Override
		public void load(SimParams sp) {
			d_fldMaxTime.setValue(sp.runTimeMax);
			d_ckMaxTime.setSelected(sp.runTimeMaxFlag);
			d_fldDT.setValue(sp.dtSim);

		}

		/**
		 * Stores the limit value whatever the checkbox state. runTimeMaxFlag alone records whether
		 * the limit applies.
		 */
		@Override
		public void store(SimParams sp) {
			sp.runTimeMax = (UnitDouble)d_fldMaxTime.getValue();
			sp.runTimeMaxFlag = d_ckMaxTime.isSelected();
			sp.dtSim = (UnitDouble)d_fldDT.getValue();

		}
	}

	/**
	 * Output-frequency, congestion, detailed-data and distance-reporting settings, all mapped one
	 * to one onto SimParams fields.
	 */
	private static class OutputEditor extends EditorPanel {

		private static final long serialVersionUID =  1L;

		private guiLabel d_labVisDT;
		private guiUnitDoubleField d_fldVisDT;

		private guiLabel d_labCSVDT;
		private guiUnitDoubleField d_fldCSVDT;

		private guiLabel d_labStatusDT;
		private guiUnitDoubleField d_fldStatusDT;

		private guiUnitDoubleField d_fldSlowSpeed;
		private guiUnitDoubleField d_fldSlowSpeedAveragingTime;

		/**
		 * Boolean-valued combo: TRUE stands for "Merge into one file" and FALSE for one file per
		 * occupant.
		 */
		private final guiComboBox<Boolean> d_occCSVOptions;
		private final guiCheckBox d_densityRegionSeekSpeed;

		private final guiCheckBox d_outputOccParamsFile;

		private final guiCheckBox d_socialDistanceEnable;
		private final guiUnitDoubleField d_socialDistanceFld;

		private final guiCheckBox d_writeJsonFiles;

		/**
		 * Builds the widgets with their defaults and tooltips, then lays them out row by row with
		 * GridBagHelper. The indented rows sit under the title or checkbox that governs them.
		 */
		public OutputEditor() {
			d_labVisDT = new guiLabel(Intl.intl("3D Output Freq.:"));
			d_fldVisDT = new MerlinUDF(1.0,DoubleVR.above(0,false), SI.SECOND);

			d_labCSVDT = new guiLabel(Intl.intl("Data Output Freq.:"));
			d_labCSVDT.setToolTipText(Intl.intl("Controls how frequently (in sim time) output files are updated during the simulation."));
			d_fldCSVDT = new MerlinUDF(1.0,DoubleVR.above(0,false), SI.SECOND);

			d_labStatusDT = new guiLabel(Intl.intl("Runtime Output Freq.:"));
			d_fldStatusDT = new MerlinUDF(1.0,DoubleVR.above(0,false), SI.SECOND);

			final guiLabel occCSVLbl = new guiLabel(Intl.intl("Detailed Occupant Data:"));
			occCSVLbl.setToolTipText("<html>"+
					Intl.intl("If \"Output Detailed Data\" is turned on per-occupant, this<br>determines how to generate the resulting output files."));
			// newCombo takes value/label pairs, so the selected item is the Boolean itself, not
			// the displayed text.
			d_occCSVOptions = guiUtil.newCombo(Boolean.TRUE, Intl.intl("Merge into one file"),
											   Boolean.FALSE, Intl.intl("Create one file per occupant"));

			d_densityRegionSeekSpeed = new guiCheckBox(Intl.intl("Include Seek Speed in Measurement Region Files"));
			d_densityRegionSeekSpeed.setToolTipText(Intl.intl("In measurement region output files, includes a column that indicates the occupant speed relative to seek direction."));

			final guiLabel slowTitle = new guiLabel(Intl.intl("Congestion Reporting:"));

			final guiLabel labSlowSpeed = new guiLabel(Intl.intl("Congestion Velocity:"));
			labSlowSpeed.setToolTipText("<html>"+
										Intl.intl("A velocity threshold for determining whether an occupant is experiencing congestion.<br>"
												 +"If their average velocity is less than this value, they are experiencing congestion."));
			d_fldSlowSpeed = new MerlinUDF(1.0,DoubleVR.above(0,false), 5);

			final guiLabel labSlowSpeedAveragingTime = new guiLabel(Intl.intl("Congestion Averaging Time:"));
			labSlowSpeedAveragingTime.setToolTipText("<html>"+
															Intl.intl("The trailing time period over which to average an occupant's velocity to determine<br>"
																	 +"congestion."));
			d_fldSlowSpeedAveragingTime = new MerlinUDF(1.0,DoubleVR.above(0,false), 1);

			d_outputOccParamsFile = new guiCheckBox(Intl.intl("Write Occupant Parameter File"));
			d_outputOccParamsFile.setToolTipText(Intl.intl("Writes an output file containing resolved occupant profile parameters for each occupant."));

			d_writeJsonFiles = new guiCheckBox(Intl.intl("Write JSON Output Files"));
			d_writeJsonFiles.setToolTipText(Intl.intl("Writes output files to an additional JSON format. Useful for accessing simulation data programmatically"));

			d_socialDistanceEnable = new guiCheckBox(Intl.intl("Enable Interpersonal Distance Reporting"));
			final guiLabel labSocialDistance = new guiLabel(Intl.intl("Reference Distance:"));
			labSocialDistance.setToolTipText(Intl.intl("Used to measure accumulated contact over time."));
			// Reference distance defaults to 2 m and is limited to the range 0 to 100 m by
			// UnitDoubleVR.between.
			d_socialDistanceFld = new guiUnitDoubleField(new UnitDouble(2.0, SI.METER),
														 UnitDoubleVR.between(0,100,SI.METER,false,true));

			// The distance label and field are linked to the enable checkbox, as with the other
			// gated inputs.
			LinkStatus.link(d_socialDistanceEnable, labSocialDistance, d_socialDistanceFld);

			// Rows are added top to bottom in the order of the calls, and finalizeRows closes the
			// layout.
			final GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(d_labVisDT, d_fldVisDT);
			gb.addRow(d_labCSVDT, d_fldCSVDT);
			gb.addRow(d_labStatusDT, d_fldStatusDT);

			// The title row uses weight 1.0, unlike the zero-weight checkbox rows below it.
			gb.addRow(slowTitle, 0, 1.0);
			gb.addIdentRow(labSlowSpeed, d_fldSlowSpeed);
			gb.addIdentRow(labSlowSpeedAveragingTime, d_fldSlowSpeedAveragingTime);
			gb.addRow(occCSVLbl, d_occCSVOptions);
			gb.addRow(d_densityRegionSeekSpeed, 0);

			gb.addRow(d_outputOccParamsFile, 0);
			gb.addRow(d_writeJsonFiles, 0);

			gb.addRow(d_socialDistanceEnable, 0);
			gb.addIdentRow(labSocialDistance, d_socialDistanceFld);

			gb.finalizeRows();
		}

		/**
		 * Straight field-by-field copy. Every widget is set from sp, with no mode-dependent
		 * skipping.
		 */
		@Override
		public void load(SimParams sp) {
			d_fldVisDT.setValue(sp.dtVis);
			d_fldCSVDT.setValue(sp.dtCSV);
			d_fldStatusDT.setValue(sp.dtStatus);
			d_fldSlowSpeed.setValue(sp.lowSpeedThreshold);
			d_fldSlowSpeedAveragingTime.setValue(sp.lowSpeedAveragingTime);
			// Selects by Boolean value, which matches one of the two values registered with
			// newCombo.
			d_occCSVOptions.setSelectedItem(sp.occCSVFileAsOne);
			d_densityRegionSeekSpeed.setSelected(sp.measurementRegionSeekSpeed);
			d_outputOccParamsFile.setSelected(sp.writeOccParamsFile);
			d_writeJsonFiles.setSelected(sp.writeJsonFiles);
			d_socialDistanceEnable.setSelected(sp.socialDistanceEnable);
			d_socialDistanceFld.setValue(sp.socialDistance);
		}

		/**
		 * Mirror of load: each widget value is cast back to the type the matching SimParams field
		 * holds.
		 */
		@Override
		public void store(SimParams sp) {
			sp.dtVis = (UnitDouble)d_fldVisDT.getValue();
			sp.dtCSV = (UnitDouble)d_fldCSVDT.getValue();
			sp.dtStatus = (UnitDouble)d_fldStatusDT.getValue();
			sp.lowSpeedThreshold = (UnitDouble)d_fldSlowSpeed.getValue();
			sp.lowSpeedAveragingTime = (UnitDouble)d_fldSlowSpeedAveragingTime.getValue();
			// The selected item is the Boolean registered in newCombo, so the cast yields TRUE for
			// the merged-file option.
			sp.occCSVFileAsOne = (Boolean)d_occCSVOptions.getSelectedItem();
			sp.measurementRegionSeekSpeed = d_densityRegionSeekSpeed.isSelected();
			sp.writeOccParamsFile = d_outputOccParamsFile.isSelected();
			sp.writeJsonFiles = d_writeJsonFiles.isSelected();
			sp.socialDistanceEnable = d_socialDistanceEnable.isSelected();
			sp.socialDistance = (UnitDouble)d_socialDistanceFld.getValue();
		}
	}

	/**
	 * Edits either the reactive steering parameters or the SFPE parameters. The combo picks which
	 * card is visible, and through it which group of fields store writes.
	 */
	private static class BehaviorEditor extends EditorPanel {

		private static final long serialVersionUID =  1L;

		// reactive parameters
		private final guiCheckBox d_ckCollideSteering;
		private final guiCheckBox d_ckForcedSeparation;
		private final guiCheckBox d_ckLimitFlowrateSteering;
		private final MerlinUDF d_fldSteerUpdate;
		private final MerlinUDF d_fldDoorBndLayerSteering;
		private final MerlinUDF d_fldSpFlowSteering;
		private final ValueField<Double> d_fldMinFlowrateFactorSteering;
		// SFPE parameters
		private final MerlinUDF d_fldDMax;
		private final MerlinUDF d_fldDoorBndLayerSFPE;
		private final ValueField<Double> d_fldMinVelSFPE;
		private final guiRadioButton d_rbUseProfileFundamental;
		private final guiRadioButton d_rbUseSFPEFundamental;

		private final guiRadioButton d_rbUseMaxFlow;
		private final guiRadioButton d_rbFlowFromDensity;

		/**
		 * Localized mode names. They serve as the combo items and also as the CardLayout card
		 * names, so the two always match.
		 */
		private final String[] OPTS = {Intl.intl("Steering"), Intl.intl("SFPE")};
		/**
		 * Indexes into OPTS used to pick the mode name for the combo and the cards.
		 */
		private final int REACTIVE_OPT = 0, SFPE_OPT = 1;
		/**
		 * Built from OPTS, so getSelectedItem returns one of these same String objects.
		 */
		private guiComboBox<?> d_behaviorBox = new guiComboBox(OPTS);


		/**
		 * Builds one panel for steering and one for SFPE, stacks them in a CardLayout, and puts
		 * the mode combo above them.
		 */
		public BehaviorEditor() {
			// Units come from the SI unit system, so the density and short-length fields use SI
			// units.
			final Unit siInvOccDensityu = SIUS.unit(UnitSystem.OCC_DENSITY);
			final Unit siShortLen = SIUS.unit(UnitSystem.SHORT_LENGTH);

			// Reactive Panel setup
			final guiPanel reactivePanel = new guiPanel(new MigLayout("insets 0, gap 6"));

			d_ckCollideSteering = new guiCheckBox(Intl.intl("Collision Handling"));
			d_ckForcedSeparation = new guiCheckBox(Intl.intl("Enable Forced Separation"));
			d_ckForcedSeparation.setToolTipText(Intl.intl("Agents will always attempt to maintain personal distance (from profile) spacing."));

			d_fldSteerUpdate = new MerlinUDF(0.1,DoubleVR.above(0,true), SI.SECOND);

			d_ckLimitFlowrateSteering = new guiCheckBox(Intl.intl("Limit Door Flow Rate"));
			final guiLabel doorBndLayerSteeringLbl = new guiLabel(Intl.intl("Boundary Layer:"));
			// The boundary layer may be 0.0, the default here, while the specific flow below has
			// no default and uses a different range flag.
			d_fldDoorBndLayerSteering = new MerlinUDF(0.0,DoubleVR.above(0,true), siShortLen);

			// No unit is passed, unlike the time fields.
			d_fldSpFlowSteering = new MerlinUDF(12,DoubleVR.above(0,false));
			final guiLabel defMaxFlowrateLbl = new guiLabel(Intl.intl("Specific Flow:"));
			LinkStatus.link(d_ckLimitFlowrateSteering,
							doorBndLayerSteeringLbl,d_fldDoorBndLayerSteering,
							defMaxFlowrateLbl,d_fldSpFlowSteering);

			// Plain fraction limited to 0 to 1 inclusive, defaulting to 0.1.
			d_fldMinFlowrateFactorSteering = ValueFields.doubleFld(0.1, DoubleVR.between(0.0, 1.0, true, true));
			final guiLabel minFlowLbl = new guiLabel(Intl.intl("Minimum flowrate factor:"));
			minFlowLbl.setToolTipText("<html>"+
										Intl.intl("Controls the minimum flowrate occupants will observe at doors."+
												"<br>Lower values will allow occupants to recognize low-flow doors"+
												"<br>but may cause excessive queue-switching."));

			reactivePanel.add(new guiLabel(Intl.intl("Steering update interval:")), "grow");
			reactivePanel.add(d_fldSteerUpdate, "wrap");
			reactivePanel.add(minFlowLbl, "grow");
			reactivePanel.add(d_fldMinFlowrateFactorSteering, "wrap");
			reactivePanel.add(d_ckCollideSteering, "grow, span, wrap");
			reactivePanel.add(d_ckForcedSeparation, "grow, span, wrap");
			reactivePanel.add(d_ckLimitFlowrateSteering, "grow, span, wrap");
			reactivePanel.add(doorBndLayerSteeringLbl, "grow, gapleft 18");
			reactivePanel.add(d_fldDoorBndLayerSteering, "wrap");
			reactivePanel.add(defMaxFlowrateLbl, "grow, gapleft 18");
			reactivePanel.add(d_fldSpFlowSteering, "wrap");

			// SFPE Panel setup
			final guiPanel sfpePanel = new guiPanel(new GridBagLayout());

			d_fldDMax = new MerlinUDF(1.0, DoubleVR.above(0, false), siInvOccDensityu);
			d_fldDoorBndLayerSFPE = new MerlinUDF(0.0,DoubleVR.above(0,true), siShortLen);

			d_rbUseMaxFlow = new guiRadioButton(Intl.intl("Always Use Max Specific Flow"));
			d_rbUseMaxFlow.setToolTipText(Intl.intl("Uses Fs=(1-aD)kD with D always set to 1.88 pers/m^2."));

			d_rbFlowFromDensity = new guiRadioButton(Intl.intl("Use a Calculated Specific Flow"));
			d_rbFlowFromDensity.setToolTipText(Intl.intl("Uses Fs=(1-aD)kD when D is greater than 1.88 pers/m^2."));

			final guiLabel dmaxLbl = new guiLabel(Intl.intl("Max Room Density:"));
			dmaxLbl.setToolTipText(Intl.intl("Controls the maximum number of occupants that may occupy a room at a time, ignoring initial loads."));
			// Groups the two door-flow radio buttons so that at most one is selected.
			new guiButtonGroup(d_rbFlowFromDensity, d_rbUseMaxFlow);

			final guiLabel minVelSFPELbl = new guiLabel(Intl.intl("Minimum Speed Fraction:"));
			minVelSFPELbl.setToolTipText("<html>"+Intl.intl("Sets the minimum speed of occupants as a fraction of their maximum<br>speed for a given egress component."));
			d_fldMinVelSFPE = ValueFields.doubleFld(0.15, DoubleVR.between(0.0, 1.0, true, true));

			d_rbUseSFPEFundamental = new guiRadioButton(Intl.intl("Use SFPE"));
			d_rbUseSFPEFundamental.setToolTipText("<html>"+Intl.intl("Uses the SFPE speed-density relationship."));
			d_rbUseProfileFundamental = new guiRadioButton(Intl.intl("Use Value Specified in Occupant Profile"));
			d_rbUseProfileFundamental.setToolTipText("<html>"+
														Intl.intl("Uses the speed-density relationship set in the occupants' profiles."));

			// Ties the minimum speed fraction and its label to the "Use SFPE" button.
			LinkStatus.link(d_rbUseSFPEFundamental,
							minVelSFPELbl, d_fldMinVelSFPE);

			// Groups the two speed-density choices the same way as the door-flow pair.
			guiUtil.group(d_rbUseSFPEFundamental, d_rbUseProfileFundamental);

			final TitleSeparator fundamentalLbl = new TitleSeparator(Intl.intl("Speed-Density Profile"));
			fundamentalLbl.setToolTipText(Intl.intl("Controls density/speed relationship"));

			GridBagHelper gb = new GridBagHelper(sfpePanel);
			gb.addRow(dmaxLbl, d_fldDMax, 0);
			gb.addRow(minVelSFPELbl, d_fldMinVelSFPE, 0);
			gb.addFilledRow(new TitleSeparator(Intl.intl("Door Flow Rate")));
			gb.indent();
			gb.addRow(Intl.intl("Boundary Layer:"), d_fldDoorBndLayerSFPE, 0);
			gb.addRow(Intl.intl("Flow Rates at High Density:"), 0);
			gb.indent();
			gb.addRow(d_rbFlowFromDensity, 0);
			gb.addRow(d_rbUseMaxFlow, 0);
			gb.unindent();
			gb.unindent();
			gb.finalizeRows();

			// layout panels
			CardLayout cardLayout = new CardLayout();
			guiPanel cardPanel = new guiPanel(cardLayout);
			cardPanel.add(reactivePanel, OPTS[REACTIVE_OPT]);
			cardPanel.add(sfpePanel, OPTS[SFPE_OPT]);

			CardLayout cl = cardLayout;

			this.setLayout(new GridBagLayout());
			gb = new GridBagHelper(this);
			gb.addBorder();
			gb.addRow(Intl.intl("Behavior Mode:"), d_behaviorBox, 0);
			gb.addFilledRow(new guiSeparator());
			gb.addFilledRow(cardPanel);
			gb.finalizeRows();

			// Each item event shows the card named by the current selection. Both selection and
			// deselection events call show with the current selection.
			d_behaviorBox.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					final String selItem = (String)d_behaviorBox.getSelectedItem();
					cl.show(cardPanel, selItem);
				}
			});

			// Sets the combo to Steering at construction, before any load.
			d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
		}

		/**
		 * Picks the mode from sp.reactiveSteering. The inactive mode's controls get fixed defaults
		 * rather than sp values. The shared numeric fields are then loaded in both modes.
		 */
		@Override
		public void load(SimParams sp) {
			// In steering mode the SFPE radio buttons and minimum speed fraction are not taken
			// from sp, and in SFPE mode the steering checkboxes are not.
			if(sp.reactiveSteering) {
				d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
				
				d_ckCollideSteering.setSelected(sp.handleCollisions);
				d_ckForcedSeparation.setSelected(sp.forceSeparation);
				d_ckLimitFlowrateSteering.setSelected(sp.useDoorQueues);

				// Fixed SFPE-side defaults: calculated specific flow, SFPE speed-density and a
				// 0.15 minimum speed fraction.
				d_rbFlowFromDensity.setSelected(true);
				
				d_rbUseSFPEFundamental.setSelected(true);
				d_fldMinVelSFPE.setValue(0.15);

			} else {
				d_behaviorBox.setSelectedItem(OPTS[SFPE_OPT]);
				
				// Fixed steering-side defaults while in SFPE mode: collisions on, forced
				// separation off, door flow limit off.
				d_ckCollideSteering.setSelected(true);
				d_ckForcedSeparation.setSelected(false);
				d_ckLimitFlowrateSteering.setSelected(false);

				d_rbFlowFromDensity.setSelected(sp.doorFlowDensityFlag);
				d_rbUseMaxFlow.setSelected(!sp.doorFlowDensityFlag);
				
				d_rbUseSFPEFundamental.setSelected(!sp.useProfileFundamental);
				d_rbUseProfileFundamental.setSelected(sp.useProfileFundamental);
				d_fldMinVelSFPE.setValue(sp.minSFPEVelFrac);
			}

			// Loaded in both modes. The one doorBoundaryLayer value fills both boundary-layer
			// fields, so each card shows it.
			d_fldSpFlowSteering.setValue(sp.specificFlowSteering);
			d_fldMinFlowrateFactorSteering.setValue(sp.minFlowrateFactor);
			d_fldDoorBndLayerSteering.setValue(sp.doorBoundaryLayer);
			d_fldDoorBndLayerSFPE.setValue(sp.doorBoundaryLayer);
			d_fldSteerUpdate.setValue(sp.dtSteerUpdate);
			d_fldDMax.setValue(sp.densityMax);
		}

		/**
		 * Writes only the fields of the selected mode. Fields that belong only to the other mode
		 * keep whatever sp already held.
		 */
		@Override
		public void store(SimParams sp) {
			// Identity comparison with OPTS entries relies on the combo returning the same String
			// objects it was built from. If neither branch matches, sp is left unchanged.
			if(d_behaviorBox.getSelectedItem()==OPTS[REACTIVE_OPT]) {
				sp.reactiveSteering = true;
				// In steering mode the density-based door flow option is always written as false.
				sp.doorFlowDensityFlag = false;
				sp.dtSteerUpdate = (UnitDouble)d_fldSteerUpdate.getValue();

				sp.handleCollisions = d_ckCollideSteering.isSelected();
				sp.forceSeparation = d_ckForcedSeparation.isSelected();
				sp.useDoorQueues = d_ckLimitFlowrateSteering.isSelected();
				sp.doorBoundaryLayer = (UnitDouble)d_fldDoorBndLayerSteering.getValue();
				sp.specificFlowSteering = (UnitDouble)d_fldSpFlowSteering.getValue();
				sp.minFlowrateFactor = (Double)d_fldMinFlowrateFactorSteering.getValue();

			} else if(d_behaviorBox.getSelectedItem()==OPTS[SFPE_OPT]) {
				// SFPE mode reads the boundary layer from the SFPE card's field, not the steering
				// card's.
				sp.reactiveSteering = false;
				sp.useDoorQueues = true; // always for SFPE
				sp.handleCollisions = false; // not used with SFPE steering
				sp.densityMax = (UnitDouble)d_fldDMax.getValue();
				sp.doorBoundaryLayer = (UnitDouble)d_fldDoorBndLayerSFPE.getValue();
				sp.doorFlowDensityFlag = d_rbFlowFromDensity.isSelected();
				sp.useProfileFundamental = d_rbUseProfileFundamental.isSelected();
				sp.minSFPEVelFrac = (Double)d_fldMinVelSFPE.getValue();
			}
		}
	}

	/**
	 * Edits the agent trim error and the navigation mesh refinement mode, with one set of
	 * parameters for each refinement method.
	 */
	private static class PathingEditor extends EditorPanel {
		
		private static final long serialVersionUID =  1L;
		private final ValueField<UnitDouble> d_dfMaxTrimError;
		/**
		 * Created at field declaration, so the constructor can set its tooltip before building the
		 * other buttons.
		 */
		private final guiRadioButton d_noRefinementRB = new guiRadioButton(Intl.intl("None"));
		private final guiRadioButton d_edgeRefinementRB;
		private final guiRadioButton d_areaRefinementRB;
		private final ValueField<UnitDouble> d_dfMaxEdge;
		private final guiLabel d_labLMax;
		private final guiLabel d_labMinAngle;
		private final ValueField<UnitDouble> d_fldMinAngle;
		private final ValueField<UnitDouble> d_maxAreaFld;
		
		public PathingEditor() {
			d_noRefinementRB.setToolTipText(Intl.intl("Disables navigation mesh refinement"));
			d_edgeRefinementRB = new guiRadioButton(Intl.intl("Constrain edge length"));
			d_edgeRefinementRB.setToolTipText(Intl.intl("Refines triangles by limiting edge length and angle between edges."));
			d_areaRefinementRB = new guiRadioButton(Intl.intl("Constrain triangle area"));
			d_areaRefinementRB.setToolTipText(Intl.intl("Refines triangles by setting an upper limit on triangle area."));
			// Makes the three refinement choices mutually exclusive, so store sees at most one
			// selected.
			guiUtil.group(d_noRefinementRB, d_edgeRefinementRB, d_areaRefinementRB);

			d_dfMaxEdge = MerlinValueFields.udFld(2.5, DoubleVR.above(0, false), SI.METER, 0);
			// Starts disabled, before link2 ties it to the edge-length button.
			d_dfMaxEdge.setEnabled(false);
			
			d_labLMax = new guiLabel(Intl.intl("Max Edge Length:"));
			d_labMinAngle = new guiLabel(Intl.intl("Min Angle:"));
			
			// The minimum angle is limited to 0 to 45 degrees inclusive.
			d_fldMinAngle = MerlinValueFields.udFld(0.0, DoubleVR.between(0, 45, true, true), NonSI.DEGREE_ANGLE, 7);
			
			final guiLabel maxAreaLbl = new guiLabel(Intl.intl("Maximum triangle area:"));
			d_maxAreaFld = MerlinValueFields.udFld(2.0, DoubleVR.above(0, false), SI.METER.pow(2), 4);
			
			final guiLabel labMaxTrimError = new guiLabel(Intl.intl("Max Agent Radius Trim Error:"));
			d_dfMaxTrimError = MerlinValueFields.udFld(1.0, DoubleVR.above(0, true), NonSI.INCH, 6);
			
			// Ties the edge-length parameters to their button, and the area parameters below to
			// theirs.
			LinkStatus.link2(d_edgeRefinementRB,
							 d_dfMaxEdge, d_labLMax,
							 d_labMinAngle, d_fldMinAngle);
			
			LinkStatus.link2(d_areaRefinementRB,
							 maxAreaLbl, d_maxAreaFld);
			
			final GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(labMaxTrimError, d_dfMaxTrimError);
			gb.addTitle(Intl.intl("Navigation Mesh Refinement"));
			gb.indent();
			gb.addRow(d_noRefinementRB);
			gb.addRow(d_areaRefinementRB);
			gb.addIdentRow(maxAreaLbl, d_maxAreaFld);
			gb.addRow(d_edgeRefinementRB);
			gb.indent();
			gb.addRow(d_labLMax, d_dfMaxEdge);
			gb.addRow(d_labMinAngle, d_fldMinAngle);
			gb.unindent();
			gb.unindent();
			gb.finalizeRows();
		}
		
		/**
		 * Selects the button matching the stored refinement mode. NONE and any other enum value
		 * fall through to the "None" button.
		 */
		@Override
		public void load(SimParams sp) {
			// The parameter fields are loaded after this switch in every case, so inactive modes
			// keep their values.
			switch(sp.navmeshRefinement) {
			case EDGE_LENGTH:
				this.d_edgeRefinementRB.setSelected(true);
				break;
			case TRIANGLE_AREA:
				this.d_areaRefinementRB.setSelected(true);
				break;
			default:
				this.d_noRefinementRB.setSelected(true);
				break;
			}
			
			this.d_dfMaxEdge.setValue(sp.maxEdgeLength);
			// SimParams holds the minimum angle as a plain double, so it is wrapped as degrees for
			// the field. For example, 20.0 becomes 20 degrees.
			this.d_fldMinAngle.setValue(new UnitDouble(sp.minAngle, NonSI.DEGREE_ANGLE));
			this.d_maxAreaFld.setValue(sp.maxTriangleArea);
			this.d_dfMaxTrimError.setValue(sp.maxTrimError);
		}
		
		/**
		 * Derives the mode from the radio buttons and writes all four numeric values whatever the
		 * mode.
		 */
		@Override
		public void store(SimParams sp) {
			final SimParams.NavMeshRefinement refinement;
			
			// Edge length is checked first, then area. If neither button is selected, the mode is
			// NONE.
			if(this.d_edgeRefinementRB.isSelected())
				refinement = SimParams.NavMeshRefinement.EDGE_LENGTH;
			else if(this.d_areaRefinementRB.isSelected())
				refinement = SimParams.NavMeshRefinement.TRIANGLE_AREA;
			else
				refinement = SimParams.NavMeshRefinement.NONE;
			sp.navmeshRefinement = refinement;
			
			sp.maxEdgeLength = (UnitDouble)this.d_dfMaxEdge.getValue();			
			// Converts back to a bare number in degrees, matching how load wrapped it.
			sp.minAngle = ((UnitDouble)this.d_fldMinAngle.getValue()).get(NonSI.DEGREE_ANGLE);
			sp.maxTriangleArea = (UnitDouble) this.d_maxAreaFld.getValue();
			sp.maxTrimError = (UnitDouble)this.d_dfMaxTrimError.getValue();
		}
	}
	
	/**
	 * Restart snapshots, CAD conversion error tolerances, behavior timing values and the vehicle
	 * sideways-movement visual flag.
	 */
	private static class MiscEditor extends EditorPanel {

		private static final long serialVersionUID =  1L;

		private final guiCheckBox d_ckShowVis;
		private final guiCheckBox d_autoSnapshots;
		private final guiUnitDoubleField d_ssInterval;
		private final ValueField<Double> d_extractEdgeError;
		private final ValueField<Double> d_extractFaceError;
		private final guiCheckBox d_enableVehicleLateralMovement;
		
		private final ValueField<UnitDouble> d_attrDefIdleTime;
		private final ValueField<UnitDouble> d_occTargetResolveTime;
		private final ValueField<UnitDouble> d_gotoOccSearchDt;

		public MiscEditor() {
			d_ckShowVis = new guiCheckBox(Intl.intl("Show Runtime Visualization"));
			// Created checked, before load overwrites the state.
			d_autoSnapshots = new guiCheckBox(Intl.intl("Save Restart Files"), true);
			d_ssInterval = new MerlinUDF(120.0, DoubleVR.above(0, false), SI.SECOND);
			d_extractEdgeError = ValueFields.doubleFld(DoubleVR.above(0.0, false));
			d_extractFaceError = ValueFields.doubleFld(DoubleVR.above(0.0, false));
			d_enableVehicleLateralMovement = new guiCheckBox(Intl.intl("Enable visualized sideways movement of vehicles"));
			d_enableVehicleLateralMovement.setToolTipText("<html>"+
														  Intl.intl("Enables the visualization of vehicles moving sideways without changing the simulation."+
														  			"<br>NOTE: Sideways movement must still be enabled per vehicle shape."));
			d_attrDefIdleTime = ValueFields.udFld(DoubleVR.above(0.0, true), SI.SECOND);
			d_occTargetResolveTime = ValueFields.udFld(DoubleVR.above(0.0, true), SI.SECOND);
			d_gotoOccSearchDt = ValueFields.udFld(DoubleVR.above(0.0, true), SI.SECOND);

			final guiLabel curveLbl = new guiLabel(Intl.intl("Curve error:"));
			curveLbl.setToolTipText(Intl.intl("Sets the amount of error when converting curved CAD lines to straight lines when generating model elements."));
			final guiLabel faceLbl = new guiLabel(Intl.intl("Face error:"));
			faceLbl.setToolTipText(Intl.intl("Sets the amount of error when converting curved CAD faces to polygons when generating model elements."));
			
			final guiLabel ssIntervalLbl = new guiLabel(Intl.intl("Snapshot Interval:"));

			LinkStatus.link(d_autoSnapshots, ssIntervalLbl, d_ssInterval);

			GridBagHelper gb = new GridBagHelper(this, true);
			// The runtime visualization checkbox is added to the layout only in dev builds, but
			// load and store always use it.
			if (MerlinApp.isDev()) gb.addRow(d_ckShowVis, 0);
			gb.addRow(d_autoSnapshots, 0);
			gb.addIdentRow(ssIntervalLbl, d_ssInterval, 0);
			
			gb.addTitle(Intl.intl("Generating Model Elements"));
			gb.indent();
			gb.addRow(curveLbl, d_extractEdgeError, 0);
			gb.addRow(faceLbl, d_extractFaceError, 0);
			gb.unindent();
			
			gb.addTitle(Intl.intl("Behavior"));
			gb.addIdentRow(guiUtil.lbl(Intl.intl("Default Trigger Idle Time:"), "<html>"+Intl.intl("Used to determine when an occupant should use a trigger if they<br>do not know how long they will be waiting.")), d_attrDefIdleTime, 0);
			gb.addIdentRow(guiUtil.lbl(Intl.intl("Occupant Target Resolve Time:"), "<html>"+Intl.intl("The maximum amount of time an occupant can spend trying to reserve<br>an <b>Occupant Target</b> when there are conflicting requests for the<br>targets. This is used with the <b>Goto Occupant Target</b> behavior<br>action.<p>Lower values may increase the time to complete a simulation<br>but will allow occupants to reserve their targets in shorter simulation<br>time.")), d_occTargetResolveTime, 0);
			gb.addIdentRow(guiUtil.lbl(Intl.intl("Goto Occupant Search Interval:"), "<html>"+Intl.intl("For a <b>Goto Occupant</b> behavior action, if a destination occupant is not<br>found, this parameter defines the amount of simulation time until another<br>search is performed.<p>Lower values may increase the time to complete a simulation if there are<br>many potential destination occupants, but will allow occupants to respond<br>more quickly to changes in the model.")), d_gotoOccSearchDt, 0);
			
			gb.addTitle(Intl.intl("Experimental"));
			gb.indent();
			gb.addRow(d_enableVehicleLateralMovement, 0);
			gb.unindent();
			
			gb.finalizeRows();

			// Glue below the rows keeps them pinned to the top.
			GridBagUtil.addGlue(this);
		}

		/**
		 * A snapshot interval above zero means restart files are on. Zero or a negative value
		 * means off.
		 */
		@Override
		public void load(SimParams sp) {
			d_ckShowVis.setSelected(sp.showVis);
			UnitDouble ssint = sp.dtSnapshot;
			// For example, dtSnapshot = 120 s checks the box and shows 120 s, while 0 s unchecks
			// it.
			if (ssint.getValueNoUnit() > 0) {
				d_autoSnapshots.setSelected(true);
				d_ssInterval.setValue(ssint);
			} else {
				d_autoSnapshots.setSelected(false);
				// When snapshots are off, the field is reset to 60 s so that re-enabling starts
				// from a usable interval.
				d_ssInterval.setValue(new UnitDouble(60.0, SI.SECOND));
			}
			this.d_extractEdgeError.setValue(sp.edgeError);
			this.d_extractFaceError.setValue(sp.faceError);
			this.d_enableVehicleLateralMovement.setSelected(sp.enableVehicleLateralMovementVis);
			
			d_attrDefIdleTime.setValue(sp.attractorDefaultIdleTime);
			d_occTargetResolveTime.setValue(sp.occTargetConflictResolveTime);
			d_gotoOccSearchDt.setValue(sp.dynamicTargetSearchDt);
		}

		/**
		 * Mirror of load: an unchecked snapshot box is stored as a 0 s interval, and load reads
		 * that back as "off".
		 */
		@Override
		public void store(SimParams sp) {
			sp.showVis = d_ckShowVis.isSelected();
			// The field value is stored only when the box is checked. Otherwise the interval is
			// discarded and 0 s is written.
			sp.dtSnapshot = d_autoSnapshots.isSelected() ? (UnitDouble) d_ssInterval.getValue() : new UnitDouble(0.0, SI.SECOND);
			sp.edgeError = (Double) this.d_extractEdgeError.getValue();
			sp.faceError = (Double) this.d_extractFaceError.getValue();
			sp.enableVehicleLateralMovementVis = this.d_enableVehicleLateralMovement.isSelected();
			
			sp.attractorDefaultIdleTime = (UnitDouble) d_attrDefIdleTime.getValue();
			sp.occTargetConflictResolveTime = (UnitDouble) d_occTargetResolveTime.getValue();
			sp.dynamicTargetSearchDt = (UnitDouble) d_gotoOccSearchDt.getValue();
		}
	}

	/**
	 * Lets the user pick a Smokeview file, parses it on a worker thread, and reports which PLOT3D
	 * datasets and gas quantities it contains. validateData blocks closing while integration is
	 * enabled but the data is missing.
	 */
	private static class FdsOutputLinkageEditor extends EditorPanel {

		private static final long serialVersionUID =  1L;

		private guiCheckBox d_enableSmvData;
		private JButton d_smvFileEdit;
		private guiTextField d_smvFileField;

		private guiLabel d_dataSourceMsg;
		private guiLabel d_dataFreqMsg;

		private guiLabel d_dataTempMsg;
		private guiLabel d_dataCoMsg;
		private guiLabel d_dataCo2Msg;
		private guiLabel d_dataO2Msg;
		private guiLabel d_dataSootVisMsg;

		private guiLabel d_dataFedMsg;
		/**
		 * Oxygen concentration threshold in percent, limited to 0 to 100 inclusive.
		 */
		private final ValueField<UnitDouble> d_o2HypoxiaThreshold;

		/**
		 * Styles accepted by updateStatusMsg. Any other value triggers the assertion there.
		 */
		private static final int STATUS_HAPPY = 0;
		private static final int STATUS_SAD = 1;

		private static final Color PATHFINDERGREEN = new Color(0, 96, 0);
		private static final Color DISABLEDGRAY = new Color(0x6D6D6D);


		/**
		 * Lays out the file picker, one status row per dataset and the hypoxia input. All of them
		 * are linked to the enable checkbox, and every status label starts as "Not Found".
		 */
		public FdsOutputLinkageEditor() {
			setLayout(new MigLayout("insets 12, gap 6"));

			this.d_o2HypoxiaThreshold = MerlinValueFields.udFld(DoubleVR.between(0.0, 100.0, true, true),
																NonSI.PERCENT, 10);
			final guiLabel hypoxiaLbl = new guiLabel(Intl.intl("Hypoxia FED Threshold:"));
			hypoxiaLbl.setToolTipText(Intl.intl("The oxygen concentration at hypoxia contributes to FED."));

			d_enableSmvData = new guiCheckBox(Intl.intl("Enable FDS Integration"));
			this.add(d_enableSmvData, "span, wrap");

			guiLabel smvFileLabel = new guiLabel(Intl.intl("Smokeview File:"));
			d_smvFileField = new guiTextField();
			// The field is widened to 200 px but keeps its default height, which the Edit button
			// then matches plus 2 px.
			d_smvFileField.setPreferredSize(new Dimension(200, d_smvFileField.getPreferredSize().height));
			// Read-only, so the path changes only through the Edit button or the loaders.
			d_smvFileField.setEditable(false);
			d_smvFileEdit = new JButton(Intl.intl("Edit..."));
			Dimension d = d_smvFileEdit.getPreferredSize();
			d_smvFileEdit.setPreferredSize(new Dimension(d.width, d_smvFileField.getPreferredSize().height+2));

			guiLabel warningLbl = new guiLabel(Intl.intl("NOTE: Occupants outside FDS meshes will pause their FED calculation."));
			warningLbl.setFont(warningLbl.getFont().deriveFont(Font.BOLD));

			this.add(smvFileLabel, "grow");
			this.add(d_smvFileField, "grow");
			this.add(d_smvFileEdit, "wrap");

			this.add(new guiSeparator(), "span, grow, wrap");

			guiLabel dataSource = new guiLabel(Intl.intl("Data Source:"));
			d_dataSourceMsg = new guiLabel();
			this.add(dataSource, "grow");
			this.add(d_dataSourceMsg, "grow, wrap");

			guiLabel dataFreq = new guiLabel(Intl.intl("Data Interval:"));
			d_dataFreqMsg = new guiLabel();
			this.add(dataFreq, "grow");
			this.add(d_dataFreqMsg, "grow, wrap");

			guiLabel dataT = new guiLabel(Intl.intl("Temperature:"));
			d_dataTempMsg = new guiLabel();
			this.add(dataT, "grow");
			this.add(d_dataTempMsg, "grow, wrap");

			guiLabel dataCO = new guiLabel(Intl.intl("CO Volume Fraction:"));
			d_dataCoMsg = new guiLabel();
			this.add(dataCO, "grow");
			this.add(d_dataCoMsg, "grow, wrap");

			guiLabel dataCO2 = new guiLabel(Intl.intl("CO2 Volume Fraction:"));
			d_dataCo2Msg = new guiLabel();
			this.add(dataCO2, "grow");
			this.add(d_dataCo2Msg, "grow, wrap");

			guiLabel dataO2 = new guiLabel(Intl.intl("O2 Volume Fraction:"));
			d_dataO2Msg = new guiLabel();
			this.add(dataO2, "grow");
			this.add(d_dataO2Msg, "grow, wrap");

			guiLabel dataSootVis = new guiLabel(Intl.intl("SOOT Visibility:"));
			d_dataSootVisMsg = new guiLabel();
			this.add(dataSootVis, "grow");
			this.add(d_dataSootVisMsg, "grow, wrap");

			guiLabel dataFed = new guiLabel(Intl.intl("FED Output:"));
			d_dataFedMsg = new guiLabel();
			this.add(dataFed, "grow");
			this.add(d_dataFedMsg, "grow, wrap");

			this.add(warningLbl, "span, grow, wrap");

			this.add(new guiSeparator(), "span, grow, wrap");

			this.add(hypoxiaLbl, "grow");
			this.add(d_o2HypoxiaThreshold, "wrap");

			// A single checkbox governs the file picker, every status label and the hypoxia input.
			LinkStatus.link(d_enableSmvData,
							smvFileLabel, d_smvFileField, d_smvFileEdit, hypoxiaLbl, d_o2HypoxiaThreshold,
							dataSource, d_dataSourceMsg, dataFreq, d_dataFreqMsg, dataT, d_dataTempMsg,
							dataCO, d_dataCoMsg, dataCO2, d_dataCo2Msg, dataO2, d_dataO2Msg,
							dataSootVis, d_dataSootVisMsg, dataFed, d_dataFedMsg, warningLbl);
			// Initial state before any file is parsed.
			updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), d_dataSourceMsg,
							d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg,
							d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

			// The Edit button opens the file chooser and starts a parse.
			d_smvFileEdit.addActionListener((ActionEvent evt) -> {this.doClickEditButton();});
			// Re-enabling integration with a path already present starts a fresh parse that
			// reports failures in a message box. Unchecking, or checking with an empty path,
			// starts nothing.
			d_enableSmvData.addItemListener((ItemEvent e) -> {
				String fn = d_smvFileField.getValue();
				// The null and length checks keep an empty field from starting a parse.
				if(e.getStateChange() == ItemEvent.SELECTED &&
				   fn != null && fn.length() > 0)
					new Thread(new UpdateLoader(true, fn)).start();
			});
		}

		/**
		 * Runs the superclass check first. While integration is enabled, it parses the file
		 * synchronously and fails when the file cannot be read, when it has no XYZ section, or
		 * when the XYZ or PL3D result files fail their validity tests. Warnings are shown only
		 * when showWarn is set.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			// A failure in the inherited checks ends validation before any file access.
			if(!super.validateData(showWarn, allowModify))
				return false;
			if(!d_enableSmvData.isSelected())
				return true; // FDS integration disabled, nothing to check

			// Defaults to an empty list so data has a value if parsing throws.
			Collection<SmvParseUtil.ISmvSectionData> data = Collections.emptyList();
			boolean validXYZ = false, validPl3D = false, containsXYZ = false;
			try {
				// Only the PL3D and XYZ section types are requested.
				data = SmvParseUtil.parseSmv(d_smvFileField.getValue(),
											 SmvParseUtil.SmvSectionType.PL3D,SmvParseUtil.SmvSectionType.XYZ);
				// The validity tests resolve result files relative to the folder holding the .smv
				// file.
				containsXYZ = SmvParseUtil.checkHasXYZ(data);
				final File smvParentFolder = new File(d_smvFileField.getValue()).getParentFile();
				validXYZ = SmvParseUtil.testValidityForResultType(smvParentFolder, data, SmvParseUtil.XYZSectionData.class);
				validPl3D = SmvParseUtil.testValidityForResultType(smvParentFolder, data, SmvParseUtil.Pl3dSectionData.class);
			} catch (IOException e) {
				// A read failure is printed and, if requested, explained to the user, and
				// validation fails whatever showWarn is.
				e.printStackTrace();
				if(showWarn) {
					final String msg = Intl.intl("FDS integration is enabled, but FDS output data not found:\n"+
												 d_smvFileField.getValue()+"\n\n"+
												 "Disable FDS integration to continue.");
					guiDialog.showInvalidEntryMessage(this, msg);
				}
				return false;
			}

			// The missing-XYZ check comes before the validity check, so a file with no XYZ section
			// gets the WRITE_XYZ message.
			if(!containsXYZ) {
				if(showWarn) {
					final String msg = Intl.intl("FDS integration is enabled, but FDS output does not contain XYZ data.\n"+
							"Please verify FDS parameter WRITE_XYZ=.TRUE.\n\n"+
							"Disable FDS integration to continue.");
					guiDialog.showInvalidEntryMessage(this, msg);
				}
				return false;
			}

			// Both result types must pass, so valid PL3D with invalid XYZ still fails.
			if(validPl3D && validXYZ) {
				return true;
			} else {
				if(showWarn) {
					final String msg = Intl.intl("FDS integration in enabled, but some FDS results files cannot be accessed.\n"+
							"Please confirm that all Q and XYZ files are available in the results directory.");
					guiDialog.showInvalidEntryMessage(this, msg);
				}
				return false;
			}
		}

		/**
		 * Sets the same text, bold font and style on every label given. HAPPY enables the label
		 * and colours it green; SAD disables it and colours it gray.
		 */
		private void updateStatusMsg(final int style, final String msg, final guiLabel...comps) {
			for(guiLabel comp : comps) {
				comp.setText(msg);
				comp.setFont(comp.getFont().deriveFont(Font.BOLD));
				// The enabled state follows the style, so a SAD label is shown disabled even while
				// integration is on.
				comp.setEnabled(style == STATUS_HAPPY);
				if(style == STATUS_HAPPY)
					comp.setForeground(PATHFINDERGREEN);
				else if(style == STATUS_SAD)
					comp.setForeground(DISABLEDGRAY);
				else
					assert(false): "Unknown status!";
			}
		}

		/**
		 * Opens a Smokeview file chooser. On a pick, it saves the folder as the open-directory
		 * preference, marks the labels "Detecting...", and parses the new file on a worker thread
		 * that reports failures in a message box.
		 */
		private void doClickEditButton() {
			String prevValue = d_smvFileField.getValue();
			System.out.println(prevValue);
		    // The chooser starts from the current path when it is not blank. Otherwise it starts
		    // from the last open directory stored in preferences.
		    guiJFXFileChooser chooser = new guiJFXFileChooser(null,
	                (prevValue != null && !prevValue.isBlank() && !prevValue.isEmpty()) ?
	                		prevValue : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
	                null, false, false, false,
	                FileFilters.EXT_FILTER_SMOKEVIEW);

		    File f = chooser.showOpenDialog();
			if(f == null) return; // user cancelled
			// Saves the chosen file's folder so the next chooser opens there.
			MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

			// The labels show "Detecting..." until the worker posts its result to the event queue.
			updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg,
							d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

			// The path is made relative through MerlinUtil before being handed to the loader,
			// which resolves it back if it is not absolute.
			final Path selectedFile = MerlinUtil.relativizeFile(f.toPath());
			new Thread(new UpdateLoader(true, selectedFile.toString())).start();
		}

		/**
		 * Fills the checkbox, path and hypoxia limit. A background parse starts only when
		 * integration is enabled and a file name is set, and it is told not to show a message box
		 * on failure.
		 */
		@Override
		public void load(SimParams sp) {
			d_enableSmvData.setSelected(sp.smvDataEnable);
			if(sp.smvDataFileName != null) {
				d_smvFileField.setValue(sp.smvDataFileName);
				d_smvFileField.setToolTipText(sp.smvDataFileName);
			}
			// If integration is off or no file is named, the labels keep their current text.
			if(sp.smvDataEnable && sp.smvDataFileName != null) {
				updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg,
								d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);

				// Passing false reports a parse failure only through the status labels, with no
				// message box.
				new Thread(new UpdateLoader(false, sp.smvDataFileName)).start();
			}
			// Set after the parse thread starts, so it does not wait for parsing.
			this.d_o2HypoxiaThreshold.setValue(sp.hypoxiaLimit);
		}

		/**
		 * Stores the path in relative form, whichever form the field currently shows.
		 */
		@Override
		public void store(SimParams sp) {
			sp.smvDataEnable = d_enableSmvData.isSelected();
			// The loader may have replaced the field text with a resolved path, so it is
			// relativized again here.
			sp.smvDataFileName = MerlinUtil.relativizeFile(d_smvFileField.getValue()).toString();
			sp.hypoxiaLimit = (UnitDouble) this.d_o2HypoxiaThreshold.getValue();
		}

		/**
		 * Worker that resolves and parses one Smokeview file, then posts either the success update
		 * or the error update to the Swing event queue.
		 */
		private class UpdateLoader implements Runnable {
			/**
			 * Whether a failure should also pop up a message box.
			 */
			public boolean d_promptOnFail;
			private String d_smvFile;
			
			public UpdateLoader(boolean flag, String smvFile) {
				d_promptOnFail = flag;
				d_smvFile = smvFile;
			}
			@Override
			public void run() {
				// A relative name is resolved through MerlinUtil before use. An absolute one is
				// used as is.
				File smvFile = new File(d_smvFile);

				if(!smvFile.isAbsolute()) {
					smvFile = MerlinUtil.resolveFile(smvFile.toPath()).toFile();
				}

				// The field and its tooltip show the resolved path, so later validation and store
				// calls start from it.
				d_smvFileField.setText(smvFile.getPath());
				d_smvFileField.setToolTipText(smvFile.getPath());

				try {
					// Parses the XYZ and PL3D sections. The file's parent folder is passed along
					// for the validity tests in UpdateSmvLoaded.
					Collection<SmvParseUtil.ISmvSectionData> data = SmvParseUtil.parseSmv(smvFile.getAbsolutePath(), SmvParseUtil.SmvSectionType.XYZ, SmvParseUtil.SmvSectionType.PL3D);
					EventQueue.invokeLater(new UpdateSmvLoaded(smvFile.getParentFile(), data));
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, not only an I/O error, ends up in the error update.
					EventQueue.invokeLater(new UpdateResultError(d_promptOnFail));
					return;
				} finally {
					// Runs on both the success and the failure path, so any completed parse marks
					// the editor modified.
					setModified(true);
				}
			}
		}
		/**
		 * Event-queue task for a failed parse: an optional message box, "Error" for the data
		 * source and "Not Found" for every other label.
		 */
		private class UpdateResultError implements Runnable {
			
			public boolean d_promptOnFail;
			
			public UpdateResultError(boolean flag) {
				d_promptOnFail = flag;
			}

			@Override
			public void run() {
				// Shown only for loads started by user action. Loads started from load() pass
				// false.
				if(d_promptOnFail)
					JOptionPane.showMessageDialog(FdsOutputLinkageEditor.this,
							Intl.intl("Error loading SMV file."));
				// The source label alone reads "Error"; the rest fall back to "Not Found".
				updateStatusMsg(STATUS_SAD, Intl.intl("Error"), d_dataSourceMsg);
				updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), d_dataFreqMsg, d_dataTempMsg, d_dataCoMsg,
								d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg, d_dataFedMsg);
			}
		}
		/**
		 * Event-queue task that turns a parsed section list into status text: the dataset source,
		 * the average PLOT3D interval and which gas quantities are present.
		 */
		private class UpdateSmvLoaded implements Runnable {
			
			private final Collection<SmvParseUtil.ISmvSectionData> d_sections;
			private final File d_smvDir;
			
			public UpdateSmvLoaded(File smvParent, Collection<SmvParseUtil.ISmvSectionData> sections) {
				this.d_smvDir = smvParent;
				this.d_sections = sections;
			}

			@Override
			public void run() {
				// see which dataset is valid
				boolean validXYZ = SmvParseUtil.testValidityForResultType(d_smvDir, d_sections, SmvParseUtil.XYZSectionData.class);
				boolean validPl3D = SmvParseUtil.testValidityForResultType(d_smvDir, d_sections, SmvParseUtil.Pl3dSectionData.class);

				// XYZ is checked before PL3D, so when both are invalid the label reports the
				// missing XYZ data.
				if(   validXYZ &&    validPl3D) {
					updateStatusMsg(STATUS_HAPPY, "PLOT3D", d_dataSourceMsg);
				} else if(!   validXYZ) {
					updateStatusMsg(STATUS_SAD, Intl.intl("PLOT3D: XYZ Data Missing"), d_dataSourceMsg);
				} else if(!   validPl3D) {
					updateStatusMsg(STATUS_SAD, Intl.intl("PLOT3D: PL3D Data Missing"), d_dataSourceMsg);
				}

				// The PLOT3D output times whose spacing is averaged below.
				final Set<Float> times = SmvParseUtil.getPl3dTimes(d_sections);

				// At least two times are needed for one interval. With zero or one time the label
				// reads "Insufficient Data".
				if(times.size() > 1) {
					final String sdt = String.format("%.2f", getAverageInterval(times));
					updateStatusMsg(STATUS_HAPPY, String.format(Intl.intl("%s s"), sdt), d_dataFreqMsg);
				} else {
					updateStatusMsg(STATUS_SAD, Intl.intl("Insufficient Data"), d_dataFreqMsg);
				}

				// Each entry's first element is the quantity name that containsQuantities matches
				// against.
				final List<String[]> quantities = SmvParseUtil.getQuantities(d_sections);
				updateFoundMsg(containsQuantities(quantities, "TEMPERATURE"), d_dataTempMsg);
				updateFoundMsg(containsQuantities(quantities, "CARBON DIOXIDE VOLUME FRACTION"), d_dataCo2Msg);
				updateFoundMsg(containsQuantities(quantities,"CARBON MONOXIDE VOLUME FRACTION"), d_dataCoMsg);
				updateFoundMsg(containsQuantities(quantities, "OXYGEN VOLUME FRACTION"), d_dataO2Msg);
				updateFoundMsg(containsQuantities(quantities, "SOOT VISIBILITY"), d_dataSootVisMsg);

				// FED output is enabled only when all three gas fractions are present. Temperature
				// and soot visibility are not required.
				final String[]fedQuants = {"CARBON DIOXIDE VOLUME FRACTION", "OXYGEN VOLUME FRACTION",
										   "CARBON MONOXIDE VOLUME FRACTION"};
				if(containsQuantities(quantities, fedQuants))
					updateStatusMsg(STATUS_HAPPY, Intl.intl("Enabled"), d_dataFedMsg);
				else
					updateStatusMsg(STATUS_SAD, Intl.intl("Disabled. Requires CO, CO2, and O2."), d_dataFedMsg);
			}

			/**
			 * Maps a found/not-found flag to the "Enabled" or "Not Found" status style.
			 */
			private void updateFoundMsg(boolean flag, guiLabel comp) {
				if(flag)
					updateStatusMsg(STATUS_HAPPY, Intl.intl("Enabled"), comp);
				else
					updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), comp);
			}
		}
	}

	/**
	 * True when every requested name matches the first element of some quantity entry. Each match
	 * removes one copy of the name, so a name passed twice needs two matching entries. With no
	 * names passed it is trivially true.
	 */
	private static boolean containsQuantities(List<String[]> qs, String...fdsNames) {
		final List<String> fdsNameList = new ArrayList<String>(Arrays.asList(fdsNames));
		for(String[] quantDescLbls : qs) {
			// For example, names {CO2, O2} against entries [CO2], [TEMP] leave {O2} in the list,
			// so the result is false.
			fdsNameList.remove(quantDescLbls[0]);
		}
		return fdsNameList.isEmpty();
	}
	/**
	 * Averages the gaps between consecutive elements. The sum telescopes to last minus first, so
	 * {0, 10, 20, 30} gives 30 / 3 = 10.
	 */
	private static double getAverageInterval(final Float[] fs) {
		double allIntervals = 0;
		for(int i = 1; i < fs.length; ++i)
			allIntervals += fs[i] - fs[i-1];
		// An array with fewer than two elements would divide by zero or a negative count, which
		// the caller's size check above avoids.
		return allIntervals / (fs.length - 1);
	}
	/**
	 * Converts the set to an array in the set's iteration order, then averages the gaps between
	 * neighbours in that order.
	 */
	private static double getAverageInterval(final Set<Float> fs) {
		return getAverageInterval(fs.toArray(new Float[fs.size()]));
	}


}
