/*
 * Swing editor for the properties of an attractor, which the on-screen text calls a trigger, held
 * in an AttractorBuilder. The constructor builds one field per property and groups them into
 * location, behavior, wait, consideration, awareness and influence sections, with a Create button
 * panel at the bottom. updateFromProps copies builder values into the fields and shows or hides
 * rows according to the chosen behavior and awareness mode. updateToProps writes the fields back,
 * and does nothing while d_pauseUpdateTo is set. Editors added through addValueEditor are kept in
 * d_valEditors so both directions can handle them in one generic loop.
 */
package merlin.mv.gui;

import static merlin.Intl.intl;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JSeparator;

import merlin.builders.AttractorBuilder;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.egress.scripting.attractors.Attractor.InfluenceFrom;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.property.INamedProp;
import merlin.geom.Geometry;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.Pair;

/**
 * The base constructor gets the attractor properties this panel edits. LOCATION, ROOMS and
 * AWARENESS_CRITERIA are not in that list; they go through RoomLocPanel, the room chooser and the
 * d_valEditors list instead.
 */
public class NewAttractorPanel extends APropEditPanel<AttractorBuilder> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept as a field, as is d_locSep, so updateFromProps can hide the whole location section when
	 * Attractor.requiresLocation is false for the builder.
	 */
	private final guiPanel d_locPnl;
	private final JSeparator d_locSep;
	private final guiIntField d_rankFld;
	private final MerlinComboBox<Behavior> d_behaviorsCB;
	private final guiCheckBox d_requiresCompletionCB;
	private final guiLabel d_waitTimeLbl;
	private final CompactDistributedValPnl d_waitTimeFld;
	private final guiLabel d_waitRadiusLbl;
	private final MerlinUDF d_waitRadiusFld;
	/**
	 * Hidden together with the wait-radius and wait-time rows whenever the behavior is not
	 * WAIT_AT_ATTRACTOR_BEHAVIOR.
	 */
	private final JSeparator d_waitSep;
	private final IValEditor<ObjsFilter<String>> d_allowedOccTagsEd;
	private final IValEditor<IAttractorTime> d_considerationTimeFld;
	private final guiCheckBox d_considerationPastAwarenessCB;
	private final guiComboBox<Awareness> d_awarenessCB;
	private final guiLabel d_radiusLbl;
	private final MerlinUDF d_radiusFld;
	private final guiLabel d_roomsLbl;
	private final RoomChooser d_roomsChooser;
	private final VariantButton<UnitDouble> d_influenceFld;
	private final guiComboBox<InfluenceFrom> d_influenceFromCB;
	private final guiLabel d_influenceFromLbl;
	private final guiCheckBox d_ignoreOccSusc;
	// Set while the fields are refreshed from the props, so that no changes are written back meanwhile.
	private boolean d_pauseUpdateTo;
	/**
	 * Each pair links a property to the editor that addValueEditor created for it. The generic T
	 * in addValueEditor makes the two share a type, which is what allows the unchecked Object
	 * casts in both update methods.
	 */
	private final List<Pair<Prop<?>, IValEditor<?>>> d_valEditors;

	@SuppressWarnings("unchecked")
	public NewAttractorPanel(final MerlinData md) {
		super(
				Attractor.RANK,
				Attractor.INFLUENCE_RADIUS,
				Attractor.BEHAVIOR,
				Attractor.WAIT_TIME,
				Attractor.WAIT_RADIUS,
				Attractor.ATTR_INFLUENCE,
				Attractor.AWARENESS,
				Attractor.ATTR_INFLUENCE_FROM,
				Attractor.REMEMBER_OUTSIDE_AWARENESS,
				Attractor.OCC_REACT_TIME,
				Attractor.REQUIRES_COMPLETION,
				Attractor.IGNORE_OCC_SUSC,
				Attractor.OCC_TAG_FILTER,
				Attractor.AWARENESS_COUNT,
				Attractor.AWARENESS_TIME
		);
		
		// This list must exist before addValueEditor is called further down, because that method
		// appends to it.
		this.d_valEditors = new ArrayList<>();
		
		// Shared shortcut for building a label with a tooltip. It is used for most of the labels
		// in this panel.
		final BiFunction<String, String, guiLabel> lbl = (desc, tt) -> {
			return (guiUtil.lbl(desc, tt));
		};
		this.d_rankFld = this.initValueField(new guiIntField());
		this.d_behaviorsCB = this.initComboBox(new AttractorBehaviorChooser(md));
		this.d_requiresCompletionCB = this.initButton(new guiCheckBox(intl("Resume if interrupted")));
		this.d_requiresCompletionCB.setToolTipText("<html>"
				+ intl("If the selected trigger is interrupted by another higher rank trigger with a <br><i>Resume Prior Behavior</i> action, this flag determines what happens when the <br>selected trigger's behavior is resumed: <br>If <b>checked</b>, the selected trigger's behavior resumes and is completed normally.<br>If <b>unchecked</b>, the remainder of the selected trigger's behavior is skipped, <br>replaced immediately with a <i>Resume Prior Behavior</i> action.")
		);
		// The wait time field does not go through initValueField. Its changes reach the builder
		// through addValEditorListener at the end of the constructor.
		this.d_waitTimeFld = new CompactDistributedValPnl(intl("Wait Time"), 1, UnitDoubleVR.above(0., SI.SECOND, true));
		this.d_waitTimeLbl = lbl.apply(intl("Wait Time:"), intl("The amount of time to wait at the trigger."));
		this.d_waitRadiusFld = this.initValueField(new MerlinUDF(0, DoubleVR.<Double> above(0., false)));
		this.d_waitRadiusFld.setColumns(8);
		this.d_waitRadiusLbl = guiUtil.lbl(intl("Wait Area Radius:"), intl("Defines the radius of the wait area for the trigger."));
		// The Optional is unwrapped directly, so if the tag-filter property supplies no editor,
		// construction stops with a NoSuchElementException. addValueEditor handles that case by
		// returning instead.
		this.d_allowedOccTagsEd = Attractor.OCC_TAG_FILTER.newValueEditor(md, false).get();
		this.d_considerationTimeFld = IAttractorTime.newEditor(md, true);
		this.d_considerationPastAwarenessCB = this.initButton(new guiCheckBox(intl("Remain aware"), false));
		this.d_considerationPastAwarenessCB.setToolTipText("<html>"
				+ intl("Allows the occupant to consider the trigger if they become aware of it and then leave<br>the awareness region before the <b>Decision Time</b>.<br>If <b>checked</b>, the occupant will consider the trigger when it's time, even if they're no longer in the awareness region.<br>If <b>unchecked</b>, the occupant ignores the trigger if they are no longer in the awareness region.")
		);
		// Each Awareness constant is paired with its HTML-encoded name and HTML-encoded
		// description for display in the combo box.
		this.d_awarenessCB = this.initComboBox(guiUtil.newCombo(awareness -> {
			return (new Pair<>(guiUtil.encodeToHtmlLabel(awareness.name), guiUtil.encodeToHtmlLabel(awareness.desc)));
		}, Awareness.values()));
		this.d_radiusLbl = lbl.apply(intl("Awareness Radius"), intl("The maximum distance at which an occupant would be aware of this trigger."));
		this.d_radiusFld = this.initValueField(new MerlinUDF(0, DoubleVR.<Double> above(0., true)));
		this.d_radiusFld.setColumns(8);
		this.d_roomsLbl = lbl.apply(intl("Rooms:"), intl("The rooms in which an occupant is aware of the trigger."));
		this.d_roomsChooser = new RoomChooser(md);
		// Influence is entered as a percentage with a default of 100. The VariantButton wrapper
		// reports its changes through the "value" property listener registered below.
		this.d_influenceFld = new VariantButton<>(intl("Influence"), new UDVarEditor(ValueFields.udFld(100., DoubleVR.<Double> above(0., true), NonSI.PERCENT, UnitSystem.getType(10, true))));
		// Unlike the awareness combo, the name and description are passed through here without
		// HTML encoding.
		this.d_influenceFromCB = this.initComboBox(guiUtil.newCombo(influenceFrom -> {
			return (new Pair<>(influenceFrom.name, influenceFrom.desc));
		}, InfluenceFrom.values()));
		this.d_influenceFromLbl = lbl.apply(intl("Influence Timeline:"), intl("The timeline on which the trigger's influence times are based."));
		this.d_ignoreOccSusc = this.initButton(new guiCheckBox(Attractor.IGNORE_OCC_SUSC.name));
		this.d_ignoreOccSusc.setToolTipText(guiUtil.encodeToHtmlLabel(Attractor.IGNORE_OCC_SUSC.desc));
		
		this.d_locPnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(this.d_locPnl);
		// The setter lambda converts the picked UnitPoint3D to a point in Geometry.LENGTH_UNIT
		// before storing it on the builder. The getter wraps the stored LOCATION back into a
		// UnitPoint3D with the same unit, so editing round-trips in one unit.
		gb.addRow(
				intl("Location:"),
				new RoomLocPanel<>(
						(b, r, vec, xyz) -> {b.setLocation(r, vec, xyz.getPoint3dValue(Geometry.LENGTH_UNIT));},
						props -> new UnitPoint3D(props.get(Attractor.LOCATION), Geometry.LENGTH_UNIT),
						Attractor.LOCATION
				)
		);
		
		final guiPanel behaviorPnl = new guiPanel();
		gb = new GridBagHelper(behaviorPnl);
		// A row spacing of 1 is set again on each new GridBagHelper, because every section gets
		// its own helper.
		gb.rowSpace = 1;
		gb.addRow(
				lbl.apply(intl("Rank:"), "<html>"
						+ intl("Used to compare with other triggers if an occupant has multiple choices available<br>or has already started a trigger. Triggers with higher ranks are given priority<br>over those with lower and can interrupt a lower-rank trigger's behavior.")),
				this.d_rankFld,
				1.0
		);
		final guiLabel behaviorLbl = lbl.apply(intl("Behavior:"),
				intl("The behavior that occupants will use when influenced by this trigger."));
		gb.addRow(behaviorLbl, this.d_behaviorsCB, 1.0);
		gb.addRow(this.d_requiresCompletionCB, 0);
		
		final guiPanel waitPnl = new guiPanel();
		gb = new GridBagHelper(waitPnl);
		gb.rowSpace = 1;
		gb.addRow(
				this.d_waitRadiusLbl,
				this.d_waitRadiusFld,
				1.0
		);
		gb.addRow(
				this.d_waitTimeLbl,
				this.d_waitTimeFld,
				1.0
		);
		
		final guiPanel considerationPnl = new guiPanel();
		gb = new GridBagHelper(considerationPnl);
		gb.rowSpace = 1;
		// This section uses add and nextRow rather than addRow, because IValEditor.add(gb) places
		// its own components into the current row after the label.
		gb.add(guiUtil.lbl(Attractor.OCC_TAG_FILTER.name, Attractor.OCC_TAG_FILTER.desc));
		this.d_allowedOccTagsEd.add(gb);
		gb.nextRow();
		gb.add(guiUtil.lbl(intl("Decision Time:"), intl("Specifies the time at which an occupant considers the trigger after becoming aware of it.")));
		this.d_considerationTimeFld.add(gb);
		gb.nextRow();
		gb.addRow(this.d_considerationPastAwarenessCB, 0);
		
		final guiPanel awarenessPnl = new guiPanel();
		gb = new GridBagHelper(awarenessPnl);
		gb.rowSpace = 1;
		gb.addRow(
				lbl.apply(intl("Awareness:"), intl("Defines how an occupant becomes aware of the trigger.")),
				this.d_awarenessCB,
				1.0
		);
		gb.addRow(
				this.d_radiusLbl,
				this.d_radiusFld,
				1.0
		);
		gb.addRow(
				this.d_roomsLbl,
				this.d_roomsChooser,
				1.0
		);
		// Adds the label and editor row for the awareness criteria, listens for edits, and
		// registers the pair in d_valEditors. Those steps are what let updateFromProps and
		// updateToProps handle this property without dedicated code.
		this.addValueEditor(md, gb, Attractor.AWARENESS_CRITERIA, false);
		
		final guiPanel influencePnl = new guiPanel();
		gb = new GridBagHelper(influencePnl);
		gb.rowSpace = 1;
		gb.addRow(
				lbl.apply(
						intl("Influence:"),
						"<html>"
								+ intl("The influence of this trigger. This is multiplied by an<br>occupant's susceptibility to triggers to create a probability<br>that this trigger will influence the occupant.")
				),
				this.d_influenceFld,
				1.0
		);
		gb.addRow(this.d_influenceFromLbl, this.d_influenceFromCB);
		gb.addRow(this.d_ignoreOccSusc, 0);
		
		// The order of the sections here sets their top-to-bottom order on screen. Only the
		// location and wait separators are kept, because they are the only sections that can be
		// hidden.
		this.addSection(this.d_locPnl);
		this.d_locSep = this.addSeparator();
		this.addSection(behaviorPnl);
		this.addSeparator();
		this.addSection(waitPnl);
		this.d_waitSep = this.addSeparator();
		this.addSection(considerationPnl);
		this.addSeparator();
		this.addSection(awarenessPnl);
		this.addSeparator();
		this.addSection(influencePnl);
		this.addSeparator();
		
		// The create panel is added last, so the Create button sits below every section.
		this.addSection(new CreatePanel());
		
		// These compound editors are not set up through the init* helpers. Each value change
		// therefore pushes an update for the editor's component through the update-to command.
		final Consumer<IValEditor<?>> addValEditorListener = ed -> {
			ed.addValueListener(e -> {
				this.getUpdateToCommand().updateProp(ed.getComponent(), true);
			});
		};
		addValEditorListener.accept(this.d_waitTimeFld);
		addValEditorListener.accept(this.d_considerationTimeFld);
		addValEditorListener.accept(this.d_allowedOccTagsEd);
		this.d_influenceFld.addPropertyChangeListener("value", e -> {
			this.getUpdateToCommand().updateProp(this.d_influenceFld, true);
		});
		this.d_roomsChooser.addPropertyChangeListener("edit", e -> {
			// SetChooser.edit() sends true when its dialog is accepted (OK) and false when it is
			// cancelled. Only an accepted edit marks the room chooser as modified.
			if ((Boolean) e.getNewValue()) {
				this.componentModified(this.d_roomsChooser, true);
			}
		});
	}
	/**
	 * Shown and hidden rows are decided from the builder's values. For example, behavior
	 * WAIT_AT_ATTRACTOR_BEHAVIOR shows both wait rows. Awareness LINE_OF_SIGHT shows only the
	 * radius, ROOMS shows only the rooms, and any other awareness hides both. Hidden fields are
	 * still loaded with their values.
	 */
	@Override
	protected void updateFromProps(final AttractorBuilder props) {
		this.d_pauseUpdateTo = true;
		// The separator follows the panel's visibility, so a hidden location section leaves no
		// empty divider behind.
		final boolean locVis = Attractor.requiresLocation(props);
		this.d_locPnl.setVisible(locVis);
		this.d_locSep.setVisible(locVis);
		this.d_rankFld.setValue(props.get(Attractor.RANK));
		this.d_behaviorsCB.setSelectedItem(props.get(Attractor.BEHAVIOR));
		this.d_requiresCompletionCB.setSelected(props.get(Attractor.REQUIRES_COMPLETION));
		final boolean waitTimeVis = props.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR;
		this.d_waitRadiusLbl.setVisible(waitTimeVis);
		this.d_waitRadiusFld.setVisible(waitTimeVis);
		this.d_waitRadiusFld.setValue(props.get(Attractor.WAIT_RADIUS));
		this.d_waitTimeLbl.setVisible(waitTimeVis);
		this.d_waitTimeFld.setVisible(waitTimeVis);
		this.d_waitTimeFld.setValue(props.get(Attractor.WAIT_TIME));
		this.d_waitSep.setVisible(waitTimeVis);
		this.d_allowedOccTagsEd.setValue(props.get(Attractor.OCC_TAG_FILTER));
		this.d_considerationTimeFld.setValue(props.get(Attractor.OCC_REACT_TIME));
		this.d_considerationPastAwarenessCB.setSelected(props.get(Attractor.REMEMBER_OUTSIDE_AWARENESS));
		this.d_awarenessCB.setSelectedItem(props.get(Attractor.AWARENESS));
		final boolean radiusVis = props.get(Attractor.AWARENESS) == Attractor.Awareness.LINE_OF_SIGHT;
		this.d_radiusLbl.setVisible(radiusVis);
		this.d_radiusFld.setVisible(radiusVis);
		this.d_radiusFld.setValue(props.get(Attractor.INFLUENCE_RADIUS));
		final boolean roomsVis = props.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS;
		// The rooms are loaded even when the chooser is hidden. The later write in updateToProps
		// then sends back the same list instead of an empty or stale one.
		this.d_roomsChooser.setObjs(props.get(Attractor.ROOMS));
		this.d_roomsLbl.setVisible(roomsVis);
		this.d_roomsChooser.setVisible(roomsVis);
		this.d_influenceFld.setValue(props.get(Attractor.ATTR_INFLUENCE));
		this.d_influenceFromCB.setSelectedItem(props.get(Attractor.ATTR_INFLUENCE_FROM));
		this.d_ignoreOccSusc.setSelected(props.get(Attractor.IGNORE_OCC_SUSC));
		
		// Each registered editor is filled from its paired property. The cast is sound because
		// addValueEditor paired them with a shared type.
		this.d_valEditors.forEach(p -> {
			@SuppressWarnings("unchecked")
			final IValEditor<Object> editor = (IValEditor<Object>) p.v2;
			editor.setValue(props.get(p.v1));
		});
		// The flag is cleared only after every field, including the generic editors, has been set.
		this.d_pauseUpdateTo = false;
	}
	@SuppressWarnings("unchecked")
	@Override
	protected void updateToProps(final AttractorBuilder props) {
		// Returning early here means that field changes fired during a refresh are not written
		// back half-done into the builder.
		if (this.d_pauseUpdateTo) {
			return;
		}
		props.set(Attractor.RANK, this.d_rankFld.getValue());
		props.set(Attractor.BEHAVIOR, this.d_behaviorsCB.getSelectedItem());
		props.set(Attractor.REQUIRES_COMPLETION, this.d_requiresCompletionCB.isSelected());
		props.set(Attractor.WAIT_RADIUS, this.d_waitRadiusFld.getValue());
		props.set(Attractor.WAIT_TIME, this.d_waitTimeFld.getValue());
		props.set(Attractor.OCC_TAG_FILTER, this.d_allowedOccTagsEd.getValue());
		props.set(Attractor.OCC_REACT_TIME, this.d_considerationTimeFld.getValue());
		props.set(Attractor.REMEMBER_OUTSIDE_AWARENESS, this.d_considerationPastAwarenessCB.isSelected());
		props.set(Attractor.AWARENESS, this.d_awarenessCB.getSelectedItem());
		props.set(Attractor.INFLUENCE_RADIUS, this.d_radiusFld.getValue());
		props.set(Attractor.ROOMS, this.d_roomsChooser.getObjs());
		props.set(Attractor.ATTR_INFLUENCE, this.d_influenceFld.getValue_2());
		props.set(Attractor.ATTR_INFLUENCE_FROM, this.d_influenceFromCB.getSelectedItem());
		props.set(Attractor.IGNORE_OCC_SUSC, this.d_ignoreOccSusc.isSelected());
		
		// Writes each generic editor's value to its paired property, reversing the loop in
		// updateFromProps.
		this.d_valEditors.forEach(p -> {
			final Prop<Object> prop = (Prop<Object>) p.v1;
			props.set(prop, ((IValEditor<Object>) p.v2).getValue());
		});
	}
	/**
	 * Builds an editor for the property, marks its component as modified on each value change, and
	 * adds a label and editor row to gb before moving to the next row. With assertions off, a
	 * missing editor just returns, so the section then has no row for that property.
	 */
	private <T> void addValueEditor(final MerlinData md, final GridBagHelper gb, final INamedProp<T> prop, final boolean inline) {
		final Optional<IValEditor<T>> editor = prop.newValueEditor(md, inline);
		assert editor.isPresent();
		if (!editor.isPresent()) {
			return;
		}
		editor.get().addValueListener(e -> {
			this.componentModified(editor.get().getComponent(), true);
		});
		gb.add(guiUtil.lbl(prop.getDisplayName(), prop.getDisplayDesc()));
		editor.get().add(gb);
		gb.nextRow();
		// Registration comes after layout, so only editors that were actually placed take part in
		// the update loops.
		this.d_valEditors.add(new Pair<>((Prop<?>) prop, editor.get()));
	}
	
	/**
	 * Holds the Create button. Its handler validates the builder's data and only then asks the
	 * builder to create the attractor with the component that fired.
	 */
	private static class CreatePanel extends APropEditPanel<AttractorBuilder> {
		private static final long serialVersionUID = 1L;
		
		private final JButton d_createBtn;
		
		public CreatePanel() {
			super();
			
			this.d_createBtn = this.initButton(new JButton(intl("Create")), (c, hardValidate) -> {
				// hardValidate is passed as both arguments. A failed validation returns before
				// create is reached, so invalid data never produces an attractor.
				if (!this.validateData(hardValidate, hardValidate)) {
					return;
				}
				this.props().create(c);
			});
			
			this.add(this.d_createBtn);
		}
		
		@Override
		public void update(final Observable o, final Object arg) {
			this.d_createBtn.setEnabled(this.props().isValid());
		}
	}
}
