package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import merlin.Intl;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinUDF;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.util.MerlinProps;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Predicates;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	private static final long serialVersionUID = 9219945208404511010L;
	public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL = new IPropertySet.Prop<Boolean>(
			"BEHAVIOR_TOOL", false);

	private MerlinData d_md;
	private List<EditorPanel> d_activePanels;

	private OccEditorPanel d_occSect;
	private EditorPanel d_floorSect;
	private EditorPanel d_occCountSect;
	private EditorPanel d_occTargetCountSect;
	private EditorPanel d_roomInfoSect;
	private EditorPanel d_roomPropSect;
	private EditorPanel d_doorSect1;
	private EditorPanel d_doorSect2;
	private EditorPanel d_corrSect;
	private EditorPanel d_stairSect;
	private EditorPanel d_rampSect;
	private EditorPanel d_extraCorrInfoSect1;
	private EditorPanel d_extraCorrInfoSect2;
	private EditorPanel d_behaviorSect;
	private EditorPanel d_behaviorPropSect;
	private EditorPanel d_behaviorActSect;
	private EditorPanel d_gotoWaypointSect;
	private EditorPanel d_gotoElevatorsSect;
	private EditorPanel d_gotoRoomsSect;
	private EditorPanel d_gotoOccTargetsSect;
	private EditorPanel d_gotoOccSect1;
	private EditorPanel d_gotoOccSect2;
	private EditorPanel d_gotoCurrentAttractorSect;
	private EditorPanel d_gotoExitsSect;
	private EditorPanel d_abandonOccTargetsSect;
	private EditorPanel d_gotoQueueSect;
	private EditorPanel d_waitForAssistSect;
	private EditorPanel d_assistSect;
	private EditorPanel d_joinOccGroupSect;
	private EditorPanel d_changeTagsSect;
	private EditorPanel d_lookAtSect;
	private EditorPanel d_elevatorPropSect;
	private EditorPanel d_elevatorLevelSect;
	private EditorPanel d_elevatorExtraSect;
	private EditorPanel d_elevatorTypeSect;
	private EditorPanel d_waitSect;
	private EditorPanel d_waitUntilSect;
	private EditorPanel d_basicWaitSect;

	// Triggers
	private EditorPanel d_attractorGenSect;
	private EditorPanel d_attractorBehaviorSect;
	private EditorPanel d_attractorWaitAtAttrSect;
	private EditorPanel d_attractorAwarenessSect;
	private EditorPanel d_attractorInfluenceSect;
	private EditorPanel d_occTargetsSect;

	private BoundsSect d_boundsSect;
	private RegionInfoSect d_regionInfoSect;
	private EditorPanel d_blockageSect;
	private EditorPanel d_blockageVisSect;
	private EditorPanel d_cameraControlSect;
	private EditorPanel d_cameraOrientSect;
	private EditorPanel d_cameraLimitsSect;
	private EditorPanel d_sceneGeomSect;
	private OccGroupPnl d_occGroupSect;
	private ChangeBehaviorSect d_changeBehaviorSect;
	private ChangeProfileSect d_changeProfileSect;
	private ChangeProfilePropSect d_changeProfilePropSect;
	private RevertProfilePropSect d_revertProfilePropSect;
	private CreateAttractorSect d_createAttractorSect;
	private DestroyAttractorSect d_destroyAttractorSect;
	private final NewCompGroupPnl d_newCompGroupPnl;
	private final FloorSortPnl d_floorSortPnl;
	private final EditorPanel d_generateModelFromBIM;
	private final EditorPanel d_generateModelFromBIMSel;

	private OccSourcePanel d_occSourcePanel;
	private QueueObjectPanel d_queuePanel;
	private final SetChooser<OccProfile> d_profileChooser;

	/**
	 * A two-way link between a widget and a property of the selected elements: bind loads the
	 * given elements, commit writes the widget's value back, release drops the elements.
	 */
	public static interface IPropConnection extends IEventObserver {
		public void bind(Collection<ICompElement> comps);

		public void release();

		public void commit();
	}

	public SelectionEditorPanel(MerlinData md, guiAction[] newBehaviorActionActions, guiAction[] newQueueElemActions) {
		d_md = md;
		// Starts with an immutable empty list so commit() is a no-op until updatePanels() supplies
		// the real set.
		d_activePanels = Collections.emptyList();
		// Registers this panel as an observer of the model's events before any section exists;
		// events arriving during construction see d_activePanels still empty.
		d_md.getEvents().addObserver(this);

		d_newCompGroupPnl = new NewCompGroupPnl(md);
		d_floorSortPnl = new FloorSortPnl(md);
		d_generateModelFromBIM = new GenerateModelSect(true);
		d_generateModelFromBIMSel = new GenerateModelSect(false);
		// Offers every profile in the model, as the predicate accepts all of them; 0 is passed
		// through to SetChooser unchanged.
		d_profileChooser = new SetChooser<>(md, Intl.intl("Accepted Profiles"), Intl.intl("none"), 0, md.profiles,
				OccProfile.class, Predicates.alwaysTrue());

		d_floorSect = new FloorSect();
		d_occCountSect = new OccCountSect(md);
		d_occTargetCountSect = new CountSect<>(md, Intl.intl("Occ. Target Count:"), OccTarget.class);
		d_roomInfoSect = new RoomInfoSect();
		d_roomPropSect = new RoomPropSect();
		d_occSect = new OccEditorPanel(md);
		d_doorSect1 = new DoorSect1();
		d_doorSect2 = new DoorSect2();
		d_corrSect = new CorridorSect();
		d_extraCorrInfoSect1 = new CorridorExtraPnl1();
		d_extraCorrInfoSect2 = new CorridorExtraPnl2();
		d_stairSect = new StairSect();
		d_rampSect = new RampSect();
		d_boundsSect = new BoundsSect();
		d_regionInfoSect = new RegionInfoSect();
		d_blockageSect = new BlockageSect();
		d_blockageVisSect = new BlockageVisSect();
		d_cameraControlSect = new CameraControlSect();
		d_cameraOrientSect = new CameraOrientSect();
		d_cameraLimitsSect = new CameraLimitsSect();
		d_sceneGeomSect = new SceneGeomPnl();
		d_behaviorSect = new BehaviorSect();
		d_behaviorPropSect = new BehaviorPropSect();
		d_behaviorActSect = new BehaviorActionSect(newBehaviorActionActions);
		d_waitSect = new WaitSect();
		d_waitUntilSect = new WaitUntilSect();
		d_basicWaitSect = new BasicWaitSect();
		d_attractorAwarenessSect = new AttractorAwarenessSect(md);
		d_attractorInfluenceSect = new AttractorInfluenceSect(md);
		d_attractorGenSect = new AttractorGenSect(md);
		d_attractorBehaviorSect = new AttractorBehaviorSect(md);
		d_attractorWaitAtAttrSect = new AttractorWaitAtAttractorSect(md);
		d_occTargetsSect = new OccTargetsSect(md);
		d_gotoWaypointSect = new GotoWaypointSect();
		d_gotoElevatorsSect = new GotoElevatorsSect();
		d_gotoExitsSect = new GotoExitsSect();
		d_gotoRoomsSect = new GotoRoomsSect();
		d_gotoOccTargetsSect = new GotoOccTargetsSect();
		d_gotoOccSect1 = new GotoOccSect1();
		d_gotoOccSect2 = new GotoOccSect2();
		d_gotoCurrentAttractorSect = new GotoCurrentAttractorSect();
		d_abandonOccTargetsSect = new AbandonOccTargetsSect();
		d_gotoQueueSect = new GotoQueueSect();
		d_waitForAssistSect = new WaitForAssistanceSect();
		d_assistSect = new AssistSect();
		d_joinOccGroupSect = new JoinOccGroupSect();
		d_changeTagsSect = new ChangeTagsSect(md);
		d_lookAtSect = new LookAtSect();
		d_elevatorPropSect = new ElevatorDataPnl();
		d_elevatorLevelSect = new ElevatorLevelPnl();
		d_elevatorExtraSect = new ElevatorExtraPnl();
		d_elevatorTypeSect = new ElevatorTypePnl();
		d_occSourcePanel = new OccSourcePanel(md);
		d_occGroupSect = new OccGroupPnl(md);
		d_queuePanel = new QueueObjectPanel(md, newQueueElemActions);
		d_changeBehaviorSect = new ChangeBehaviorSect(md);
		d_changeProfileSect = new ChangeProfileSect(md);
		d_changeProfilePropSect = new ChangeProfilePropSect(md);
		d_revertProfilePropSect = new RevertProfilePropSect();
		d_createAttractorSect = new CreateAttractorSect(md);
		d_destroyAttractorSect = new DestroyAttractorSect(md);

		// Must run after every section field is assigned, since building the active set reads
		// those fields; the layout step then uses that set.
		updatePanels();
		updateLayout();
	}

	@Override
	public void commit() {
		// Only panels currently shown are committed; hidden sections keep whatever was last bound
		// and are not written back.
		for (EditorPanel panel : d_activePanels) {
			panel.commit();
		}
	}

	private static class PropBuilder {
		private final List<EditorPanel> activePanels;
		private GridBagHelper propgb;

		/**
		 * The list is filled in place, not copied, so the caller sees every panel this builder
		 * closes; it must be mutable, unlike the empty list the outer panel starts with.
		 */
		public PropBuilder(List<EditorPanel> activePanels) {
			this.activePanels = activePanels;
			propgb = newHelper(new EditorPanel());
		}

		public EditorPanel getPanel() {
			return (EditorPanel) propgb.getPanel();
		}

		public void addConnection(IPropConnection conn) {
			getPanel().addConnection(conn);
		}

		public GridBagHelper prepareNewRowGroup(int rowsToAdd) {
			// A row group is never split across panels: if adding rowsToAdd rows would take the
			// current panel past 3 rows, the current panel is closed into activePanels first and a
			// fresh one started. Example: at row 2, asking for 2 rows gives 4 > 3, so the rows go
			// to a new panel; asking for 1 gives 3 and stays.
			if (propgb.getCurrentRow() + rowsToAdd > 3) {
				activePanels.add((EditorPanel) propgb.getPanel());
				propgb = newHelper(new EditorPanel());
			}
			return propgb;
		}

		public void finalizePropPnl() {
			// An empty trailing panel is dropped, so activePanels only ever holds panels with at
			// least one row; call this once after the last row group or the last panel is lost.
			if (propgb.getCurrentRow() > 0) {
				activePanels.add((EditorPanel) propgb.getPanel());
			}
		}
	}

	private static class DoorSect1 extends EditorPanel {
		private static final long serialVersionUID = -7130843676944061083L;

		public DoorSect1() {
			// The field is 6 columns wide; the connection converts between SI meters and the width
			// value stored on the door.
			guiUnitDoubleField fldWid = new MerlinUDF(6);
			IPropConnection connWid = new UDPropConnection(new DToUDProp<ICompElement>(SI.METER,
					new DoorWidthProp(EgressDoor.WIDTH)), fldWid);
			addConnection(connWid);

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper(p);
			gb.rowSpace = 2;

			// The weight 1.0 lets the width field take the spare horizontal space; the flow rate
			// and connector-state rows are appended to the same grid after it.
			gb.addRow(new Object[] { Intl.intl("Width:"), fldWid, 0, 1.0 });
			addFlowrate(this, gb);
			addConnectorState(this, gb);

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}

	private static class ChangeBehaviorSect extends EditorPanel {
		private static final long serialVersionUID = 6525339523451997905L;

		public ChangeBehaviorSect(MerlinData md) {
			DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<Behavior>(md, Intl.intl("Behaviors"),
					md.behaviors, Behavior.class, null);
			// NO_CHANGE is offered next to the model's behaviors, so a distribution can leave some
			// occupants on their current behavior. It is taken from the data passed to the lambda,
			// not from the md captured here.
			behaviorDistEd.setExtraObjs((data) -> Collections.singleton(data.behaviors.NO_CHANGE));
			addConnection(new DistributionConn<Behavior>(new CompElementActions.DefProp<>(
					ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd, Intl.intl("Set Behavior Distribution")));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Target Behaviors:"), behaviorDistEd });
		}
	}

	private static class ChangeProfileSect extends EditorPanel {
		private static final long serialVersionUID = 2981898247839210467L;

		public ChangeProfileSect(MerlinData md) {
			DistributionEditor<OccProfile> profileDistEd = new DistributionEditor<OccProfile>(md, Intl.intl("Profiles"),
					md.profiles, OccProfile.class, null);
			// Same as for behaviors: NO_CHANGE lets part of the distribution keep each occupant's
			// current profile.
			profileDistEd.setExtraObjs((data) -> Collections.singleton(data.profiles.NO_CHANGE));
			addConnection(new DistributionConn<OccProfile>(new CompElementActions.DefProp<>(
					ChangeProfile.PROP_PROFILE_DIST), profileDistEd, Intl.intl("Set Profile Distribution")));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Target Profiles:"), profileDistEd });
		}
	}

	private static class RevertProfilePropSect extends EditorPanel {
		private static final long serialVersionUID = 1L;

		public RevertProfilePropSect() {
			// The combo comes from the same factory the new-action dialog uses, so both offer the
			// same property list; the argument true is passed through unchanged.
			guiComboBox<Object> combo = NewRevertProfilePropPnl.createPropCombo(true);

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { Intl.intl("Property:"), combo, 1.0 });
			addConnection(new ComboPropConn<>(
					new CompElementActions.DefProp(RevertProfileProp.PROFILE_PROP), combo));
		}
	}

	private static class DestroyAttractorSect extends EditorPanel {
		private static final long serialVersionUID = 1L;

		public DestroyAttractorSect(MerlinData md) {
			guiLabel attractorsLbl = guiUtil.lbl(Intl.intl("Triggers:"), Intl.intl(
					"<html>The set of triggers to destroy.<br>Only triggers previously created by this occupant will be destroyed."));
			// Only templates are listed, matching the destroy action, which works on triggers made
			// from templates. The empty string is passed as the chooser's text for an empty
			// selection.
			SetChooser<Attractor> attractorChooser = new SetChooser<>(md, Intl.intl("Triggers"), "", 0,
					md.attractorTemplates, Attractor.class, Attractor::isTemplate);
			addConnection(new SetPropConnection<>(DestroyAttractor.PROP_ATTRACTORS, attractorChooser));

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { attractorsLbl, attractorChooser });
		}
	}

	private static class RegionInfoSect extends EditorPanel {
		private static final long serialVersionUID = 1l;

		private MerlinUDF d_regionArea = new MerlinUDF(4);

		public RegionInfoSect() {
			// Area is derived from the region's shape, so it is shown read-only and never edited
			// here.
			d_regionArea.setEditable(false);

			addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));

			guiPanel p = new guiPanel(new GridBagLayout());
			// The label goes in column 0 with a left inset of 6, and the value in column 1 with an
			// inset of 12. Anchor 17 is GridBagConstraints.WEST, so both cells stay left-aligned.
			GridBagUtil.add(p, new guiLabel(Intl.intl("Area:")), 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_regionArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}
}
