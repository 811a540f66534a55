package merlin.mv.gui;
import static merlin.actions.CompElementActions.flattenToLocallyDefined;

import common.data.WaitMode;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.ChangeTags.Operation;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.property.INamedProp;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;
import merlin.gui.ExitChooser;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.TagsField;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Property editor for the current selection, assembled from per-action sections. Each section
 * binds its controls to selected objects through IPropConnection instances registered with
 * addConnection.
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	public interface IPropConnection extends IEventObserver {
		/** Binds this connection to a set of objects without changing the GUI Controls in
		 * any way. If the objects being bound to are the same objects this connection is
		 * already bound to, then the connection simply continues to maintain binding.
		 */
		void bind(Collection<ICompElement> objs);
		
		/** Removes all binding from this connection, Freeing any listeners or references
		 * to objects. At this point, updates from the objects will no longer effect the
		 * GUI controls to which this connection is bound, and the GUI controls cannot
		 * affect the objects until another binding is using {@link #bind(Collection)}
		 */
		void release();
		
		/** Commits changes made in the GUI controls to the objects
		 * currently bound to by this connection.
		 */
		void commit();
	}
	
	/**
	 * Binds a UnitDouble property to a guiUnitDoubleField. The class token lets NumberPropConn
	 * handle the value type at runtime, where the generic parameter is erased.
	 */
	public static class UDPropConnection extends NumberPropConn<UnitDouble> {
		public UDPropConnection
		(IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
			super(prop, control, UnitDouble.class);
		}
	}
	

	
	/**
	 * Binds a Double property to a plain guiDoubleField, passing Double.class to NumberPropConn
	 * for the same reason as UDPropConnection.
	 */
	public static class DoublePropConn extends NumberPropConn<Double> {
		public DoublePropConn
		(IObjectProp<ICompElement, Double> prop, guiDoubleField control) {
			super(prop, control, Double.class);
		}
	}
	
	/**
	 * Section for GotoCurrentAttractor: tracking mode, arrival radius and the behavior when the
	 * target is unreachable. Labels come from each property's display name and description, so the
	 * text stays in step with the property definitions.
	 */
	private static class GotoCurrentAttractorSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		public GotoCurrentAttractorSect() {
			guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo = guiUtil.newEnumCombo(GotoCurrentAttractor.Tracking.class);
			// The arrival radius is limited to values above zero in meters.
			ValueField<UnitDouble> arrivalRadiusFld = MerlinValueFields.udFld(0, DoubleVR.above(0, true), SI.METER, 0);
			guiComboBox<GotoCurrentAttractor.TargetUnreachable> unreachableCombo = guiUtil.newEnumCombo(GotoCurrentAttractor.TargetUnreachable.class);
			Function<INamedProp<?>,guiLabel> lbl = prop -> guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc());
			GridBagHelper gb = newHelper(this);
			gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_TRACKING), trackingCombo, 1.0);
			gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, 1.0);
			gb.addRow(lbl.apply(GotoCurrentAttractor.PROP_UNREACHABLE), unreachableCombo, 1.0);
			addConnection(new ComboPropConn<>(new DefProp(GotoCurrentAttractor.PROP_TRACKING), trackingCombo));
			addConnection(new ValueFieldPropConn<>(new DefProp<>(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, UnitDouble.class));
			addConnection(new ComboPropConn<>(new DefProp(GotoCurrentAttractor.PROP_UNREACHABLE), unreachableCombo));
		}
	}
	
	private static class AbandonOccTargetsSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		public AbandonOccTargetsSect() {
			guiComboBox<AbandonOccTargets.Which> whichCB = guiUtil.newCombo(which -> guiUtil.encodeToHtmlLabels(which.shortDesc, which.longDesc), AbandonOccTargets.Which.values());
			addConnection(new ComboPropConn<>
				(new DefProp(AbandonOccTargets.WHICH), whichCB));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(
				guiUtil.lbl(Intl.intl("Locations:"), Intl.intl("Defines which location(s) will be abandoned.")),
				whichCB);
		}
	}
	
	private static class GotoExitsSect extends EditorPanel {
		private static final long serialVersionUID = -3751225364472811879L;
		
		public GotoExitsSect() {
			ExitChooser chooser = new ExitChooser( MerlinApp.getApp().getData() );
			addConnection(new SetPropConnection<>(GotoExits.PROP_EXITS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(
				Intl.intl("Exits:"),
				chooser);
		}
	}
	
	/**
	 * Adds the shared wait-mode row used by every wait-style section. Call it before that
	 * section's own rows so the mode row is always first.
	 */
	@SuppressWarnings("synthetic-access")
	private static void addWaitActionMode(EditorPanel pnl, GridBagHelper gb) {
		// A null entry is rendered as "<mixed>", which happens when the selected objects disagree
		// on the mode.
		guiComboBox<WaitMode> modeCombo = guiUtil.newCombo(
			m -> m == null ? new Pair<String,String>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabels(m.name, m.desc)
			, WaitMode.values());
		pnl.addConnection(new ComboPropConn<>(new DefProp(IWaitAction.MODE), modeCombo));
		gb.addRow(
			guiUtil.lbl(Intl.intl("Wait Mode:"),
				Intl.intl("Defines how the occupant will wait during this action.")),
			modeCombo, 0
		);
	}
	
	/**
	 * Section for Wait: the wait mode followed by a distributed wait-time editor.
	 */
	private static class WaitSect extends EditorPanel {
		private static final long serialVersionUID = 905883487856915979L;
		
		@SuppressWarnings("synthetic-access")
		public WaitSect() {
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl(Intl.intl("Wait Time:"), 1);
			addConnection(new CurveConn<>(Wait.TIME, delayPnl));
			GridBagHelper gb = new GridBagHelper(this);
			addWaitActionMode(this, gb);
			gb.addRow(Intl.intl("Wait Time:"), delayPnl, 1.0, 0);
		}
	}
	
	/**
	 * Section for WaitUntil: the wait mode followed by an editor for the source of the wait-until
	 * time.
	 */
	private static class WaitUntilSect extends EditorPanel {
		private static final long serialVersionUID = -9111400939967609919L;
		
		@SuppressWarnings("synthetic-access")
		public WaitUntilSect() {
			IValEditor<IWaitUntilSrc> waitPnl = new WaitUntilSrcPnl( Intl.intl("Wait Until Time:") );
			addConnection(new WaitConn<>
				(WaitUntil.TIME_SOURCE, waitPnl));
			GridBagHelper gb = new GridBagHelper(this);
			addWaitActionMode(this, gb);
			gb.addRow(
				Intl.intl("Wait Until Time:"),
				waitPnl);
		}
	}
	
	/**
	 * Section for wait actions that have no settings beyond the wait mode.
	 */
	private static class BasicWaitSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		
		@SuppressWarnings("synthetic-access")
		public BasicWaitSect() {
			GridBagHelper gb = new GridBagHelper(this);
			addWaitActionMode(this, gb);
		}
	}
	
	/**
	 * Section for WaitForAssistance: the wait mode plus a chooser for the assisting teams.
	 */
	private static class WaitForAssistanceSect extends EditorPanel {
		private static final long serialVersionUID = -8230874143773137125L;
		
		@SuppressWarnings("synthetic-access")
		public WaitForAssistanceSect() {
			AETeamsChooser chooser = new AETeamsChooser( MerlinApp.getApp().getData() );
			addConnection(new SetPropConnection<>
				(WaitForAssistance.TEAMS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			addWaitActionMode(this, gb);
			guiLabel lbl = new guiLabel(Intl.intl("Assisting Teams:"));
			lbl.setToolTipText(Intl.intl("The teams that will assist the occupant."));
			gb.addRow(lbl, chooser, 1.0, 0);
		}
	}
	
	/**
	 * Section for AssistOccupants: picks one AssistedEvacTeam from the teams in the current model
	 * data.
	 */
	private static class AssistSect extends EditorPanel {
		private static final long serialVersionUID = -1495855788866897224L;

		public AssistSect() {
			guiComboBox<AssistedEvacTeam> teamChooser = new MerlinComboBox( MerlinApp.getApp().getData(), AssistedEvacTeam.class );
			addConnection(new ComboPropConn<>
				(new DefProp(AssistOccupants.TEAM), teamChooser));
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel( Intl.intl("Team:") );
			lbl.setToolTipText( Intl.intl("The team on which the occupant will assist.") );
			gb.addRow(lbl, teamChooser, 1.0, 0);
		}

	}
	
	/**
	 * Section for JoinOccGroup: picks one OccGroupObj from the current model data.
	 */
	private static class JoinOccGroupSect extends EditorPanel {
		private static final long serialVersionUID = 7643305048030384490L;

		public JoinOccGroupSect() {
			guiComboBox<OccGroupObj> groupChooser = new MerlinComboBox( MerlinApp.getApp().getData(), OccGroupObj.class );
			addConnection(new ComboPropConn<>
				(new DefProp(JoinOccGroup.PROP_GROUP), groupChooser));
			GridBagHelper gb = new GridBagHelper(this);
			guiLabel lbl = new guiLabel( Intl.intl("Group:") );
			lbl.setToolTipText( Intl.intl("The group that the occupant will join.") );
			gb.addRow(lbl, groupChooser, 1.0, 0);
		}

	}
	
	/**
	 * Section for ChangeTags. Whether the tags field may be empty depends on the operations chosen
	 * across the whole selection, so that rule is recomputed whenever the selection or the data
	 * changes.
	 */
	private static class ChangeTagsSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		
		public ChangeTagsSect(MerlinData md) {
			guiComboBox<ChangeTags.Operation> opCombo = guiUtil.newCombo
				(op -> op == null ? new Pair<String,String>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(op.name, op.description),
					ChangeTags.Operation.values());
			addConnection(new ComboPropConn<>(new DefProp(ChangeTags.OPERATION), opCombo));
			TagsField tagsEd = new TagsField();
			// Validation failures leave focus where it is, so the user is not pulled into the tags
			// field while editing another control.
			tagsEd.setRequestFocusOnFailedValidate(false);
			// Starts out not allowing empty tags; updateTagsFld relaxes this only when every
			// selected operation permits it.
			tagsEd.setEmptyAllowed(false);
			// Null stays allowed, which covers a mixed selection where no single tag set is
			// shared.
			tagsEd.setNullAllowed(true);
			addConnection(new TagsPropConnection(ChangeTags.TAGS, tagsEd));
			
			Runnable updateTagsFld = () -> {
				// empty tags are allowed only if every selected operation allows them
				boolean emptyAllowed = flattenToLocallyDefined(ChangeTags.OPERATION,getObjects()).stream()
					.map ( c -> c.getProperty(ChangeTags.OPERATION) )
					.filter ( o -> o instanceof Operation )
					.map ( o -> (Operation)o )
					.allMatch( op -> op.tagsCanBeEmpty);
				tagsEd.setEmptyAllowed(emptyAllowed);
			}; updateTagsFld.run(); // initialize empty allowed to initial state of operation selection
			
			// This connection carries no property. It only re-runs updateTagsFld on bind and on
			// every update event, so the empty-allowed rule follows changes to the operation. It
			// has nothing to release or commit.
			addConnection(new IPropConnection() {
				@Override
				public void bind(Collection<ICompElement> objs) {
					updateTagsFld.run();
				}

				@Override
				public void release() {}

				@Override
				public void update(Events events) {
					updateTagsFld.run();
				}

				@Override
				public void commit() {}
			});
		
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow
				(guiUtil.lbl(Intl.intl("Operation:"), Intl.intl("Specifies how the tags should be applied to the occupant.")),
					opCombo, 1.0);
			gb.addRow
				(guiUtil.lbl(Intl.intl("Tags:"), Intl.intl("The tags for the operation.")),
					tagsEd, 1.0);
		}
	}
	
	/**
	 * Section for LookAt: tag logic and a tag set share one row, followed by the distance
	 * preference.
	 */
	private static class LookAtSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		public LookAtSect() {
			guiComboBox<LookAt.TagLogic> tagLogicCombo = guiUtil.newCombo(
				o -> o == null ? new Pair<String,String>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(o.name, o.desc),
				LookAt.TagLogic.values());
			TagsField tagsFld = new TagsField();
			tagsFld.setRequestFocusOnFailedValidate(false);
			tagsFld.setNullAllowed(true);
			tagsFld.setColumns(10);
			guiComboBox<LookAt.DistancePref> distPrefCombo = guiUtil.newEnumCombo(LookAt.DistancePref.class);
			// The tag-logic combo and the tags field sit in their own sub-panel, so together they
			// fill the single editor cell of the "Tags" row.
			guiPanel tagsComponents = new guiPanel();
			GridBagHelper gb = new GridBagHelper( tagsComponents );
			gb.addRow(tagLogicCombo, tagsFld, 1.0);
			
			Function<INamedProp<?>,guiLabel> lbl = prop -> guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc());

			// gb is reassigned from the sub-panel's helper to this panel's helper. The rows below
			// lay out this section, not the sub-panel.
			gb = newHelper(this);
			gb.addRow(lbl.apply(LookAt.PROP_TAGS), tagsComponents, 1.0);
			gb.addRow(lbl.apply(LookAt.PROP_DIST_PREF), distPrefCombo, 1.0);
			
			addConnection(new ComboPropConn<>(new DefProp(LookAt.PROP_TAG_LOGIC), tagLogicCombo));
			// Set.class is passed raw because the tag property's generic type is erased at
			// runtime.
			addConnection(new ValueFieldPropConn<>(new DefProp<>(LookAt.PROP_TAGS), tagsFld, Set.class));
			addConnection(new ComboPropConn<>(new DefProp(LookAt.PROP_DIST_PREF), distPrefCombo));
		}
	}
	
	/**
	 * Section for occupant targets: orientation and priority.
	 */
	private static class OccTargetsSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		public OccTargetsSect(MerlinData md) {
			guiLabel orientLbl = guiUtil.lbl(Intl.intl("Orientation:"),
				"<html>" + Intl.intl("The orientation of the occupant when they occupy this target.<br>"
					+ "This is an angle relative to the +X axis."));
			// Orientation accepts -360 to 360 degrees, with both ends included. For example, -90
			// and 270 both name the same direction.
			MerlinUDF orientFld = new MerlinUDF(7, UnitDoubleVR.between(-360.0, 360.0, NonSI.DEGREE_ANGLE, true, true));
			addConnection(new UDPropConnection(new DefProp<>(OccTarget.ORIENT), orientFld));
			guiLabel priorityLbl = guiUtil.lbl(Intl.intl("Priority:"),
				"<html>" + Intl.intl("Defines a priority that can optionally be used by occupants to prioritize some<br>"
					+ "targets over others."));
			guiDoubleField priorityFld = new guiDoubleField(0.0);
			addConnection(new DoublePropConn(new DefProp<>(OccTarget.PRIORITY), priorityFld));
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(orientLbl, orientFld, 1.0);
			gb.addRow(priorityLbl, priorityFld, 1.0);
		}
		
		/**
		 * True only when the property set contains radius, orientation and priority, which
		 * identifies the selection as occupant targets. Radius is tested but has no editor here.
		 */
		public static boolean testProps(Set<Object> props) {
			return props.contains(OccTarget.RADIUS)
				&& props.contains(OccTarget.ORIENT)
				&& props.contains(OccTarget.PRIORITY)
				;
		}
	}
	
	/**
	 * Section for attractor settings: the occupant tag filter, decision time and the remain-aware
	 * flag.
	 */
	private static class AttractorGenSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		@SuppressWarnings("unchecked")
		public AttractorGenSect(MerlinData md) {
			// The cast depends on OCC_TAG_FILTER producing an editor for ObjsFilter<String>; a
			// different editor type would fail only when it is used.
			IValEditor<ObjsFilter<String>> allowedOccTagsEd = (IValEditor<ObjsFilter<String>>) Attractor.OCC_TAG_FILTER.newValueEditor(md, false).get();
			addConnection(new ValEditorConn<>(new DefProp(Attractor.OCC_TAG_FILTER), allowedOccTagsEd));

			IValEditor<IAttractorTime> usageTime = IAttractorTime.newEditor(md, true);
			addConnection(new ValEditorConn<>(new DefProp(Attractor.OCC_REACT_TIME), usageTime));
			
			guiMultiStateCheckBox rememberOutsideCb = new guiMultiStateCheckBox( Intl.intl("Remain aware"), false );
			rememberOutsideCb.setToolTipText("<html>" +
				Intl.intl("Allows the occupant to consider the trigger if they become aware of it and then leave<br>"
					+ "the awareness region before the <b>Decision Time</b>.<br>"
					+ "If <b>checked</b>, the occupant will consider the trigger when it's time, even if they're no longer in the awareness region.<br>"
					+ "If <b>unchecked</b>, the occupant ignores the trigger if they are no longer in the awareness region."
				));
			addConnection(new BoolPropConnection(new DefProp<>(Attractor.REMEMBER_OUTSIDE_AWARENESS), rememberOutsideCb));

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			// The filter and decision-time editors add their own cells to gb after the label, so
			// each row's columns come from the editor itself. nextRow() then ends the row.
			gb.add(guiUtil.lbl(Attractor.OCC_TAG_FILTER.name, Attractor.OCC_TAG_FILTER.desc));
				allowedOccTagsEd.add(gb);
			gb.nextRow();
			gb.add(
				guiUtil.lbl(Intl.intl("Decision Time:"), Intl.intl("Specifies the time at which an occupant considers the trigger after becoming aware of it."))
			);
				usageTime.add(gb);
			gb.nextRow();
			gb.addRow(rememberOutsideCb, 0);
		}
		
		/**
		 * Tests only the reaction-time and remember-outside properties; the tag filter is not part
		 * of the check.
		 */
		public static boolean testProps(Set<Object> props) {
			return
				props.contains(Attractor.OCC_REACT_TIME)
				&& props.contains(Attractor.REMEMBER_OUTSIDE_AWARENESS)
				;
		}
	}
	
}
