/*
 * Edits the properties of whatever is selected in the model. On each selection or structural
 * change the panel releases the sections bound before, picks a new list of EditorPanel sections by
 * testing the property keys and exclusive types of the selection, binds them to the selected
 * objects and then, on the event thread, rebuilds its children with a separator before each
 * section. Each section is an EditorPanel holding IPropConnection objects; a connection loads one
 * property into one control through initFromProp and writes edits back through setProp, mostly
 * inside an Undo.begin/Undo.end pair built by setPropRecursive. Model events reach every active
 * section so its controls refresh, and commit pushes pending edits from all of them. A one-permit
 * semaphore per connection keeps a refresh and a commit of the same connection from running into
 * each other.
 */
package merlin.mv.gui;

import static merlin.Intl.intl;
import static merlin.actions.CompElementActions.flattenToLocallyDefined;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import common.data.WaitMode;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Semaphore;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CreateElevator;
import merlin.actions.Delete;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewGroup;
import merlin.actions.RenameAction;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.actions.floorextract.GenerateModelFromBIM;
import merlin.data.AssistedEvacTeam;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Opacity;
import merlin.data.PredefTags;
import merlin.data.Proxy;
import merlin.data.SimParams;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.DoorInfo;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.ChangeTags.Operation;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.egress.scripting.attractors.Attractor.InfluenceFrom;
import merlin.data.egress.scripting.attractors.IAttractorTime;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.material.Material;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.data.value.IVariant;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.ExitChooser;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.NewElevatorDlg;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.OccGroupsPanel;
import merlin.gui.OccTargetsChooser;
import merlin.gui.OccupancyPanel;
import merlin.gui.PriorityChooser;
import merlin.gui.QueueChooser;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.TagsField;
import merlin.gui.UnitUpdator;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.ModelView;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.mv.gui.behaviors.WaitUntilSrcPnl;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.mv.tools.IPointPickListener;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.Dependencies;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.OccAreaListCellRenderer;
import merlin.util.Property;
import net.miginfocom.swing.MigLayout;
import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.ValueRange;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theMath;
import thunderheadeng.util.theUtil;

/**
 * Panel tht you can bind to when editing some selection
 * <p>
 * Property editor for the current selection, assembled from per-action sections. Each section
 * binds its controls to selected objects through IPropConnection instances registered with
 * addConnection.
 * <p>
 * The editor for Merlin ({@link ICompElement}) selected objects.
 */
@SuppressWarnings({"unchecked", "rawtypes", "serial"})
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
	private static final long serialVersionUID = 9219945208404511010L;
	public static final IPropertySet.Prop<Boolean> PROP_BEHAVIOR_ACTION_TERMINAL = new IPropertySet.Prop<Boolean>(
			"BEHAVIOR_TOOL", false);

	// Model whose selection decides which sections are shown and whose event stream this panel
	// observes; every section reads and writes through this same data object or through
	// MerlinApp.getApp().getData().
	private MerlinData d_md;
	// Sections currently bound to the selection, in display order. updatePanels replaces the whole
	// list, so release must be called on the old list first; it starts empty so that the first
	// release loop does nothing.
	private List<EditorPanel> d_activePanels;

    // Panels based on occeditorpanel
    private OccEditorPanel d_occSect;

    // Floor panel stuff
    private EditorPanel d_floorSect;
	// Each section below is built once in the constructor and reused for every selection.
	// getActivePanels only decides which of them appear and in what order, and updatePanels
	// rebinds them to the new objects, so no section may keep state that is tied to one particular
	// selection beyond its bind/release cycle.
	private EditorPanel d_occCountSect;
	private EditorPanel d_occTargetCountSect;
	private EditorPanel d_roomInfoSect;
	private EditorPanel d_roomPropSect;
	private EditorPanel d_doorSect1;
	private EditorPanel d_doorSect2;
	private EditorPanel d_corrSect;
	private EditorPanel d_stairSect;
	private EditorPanel d_rampSect;
	private EditorPanel d_corrTagSpeedCapacitySect;
	private EditorPanel d_corrOnewayInfoSect;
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

    // Panel for when there's no selection.
    private final NewCompGroupPnl d_newCompGroupPnl;
	private final FloorSortPnl d_floorSortPnl;
	// d_generateModelFromBIM is the global variant shown with an empty selection;
	// d_generateModelFromBIMSel is the context variant that is placed after the imported-geometry
	// section when imported geometry is selected.
	private final EditorPanel d_generateModelFromBIM;
	private final EditorPanel d_generateModelFromBIMSel;

	// Supplies a list of sections through getPanels that are appended when the selection consists
	// only of occupant sources.
	private OccSourcePanel d_occSourcePanel;

    // Panel for queues
    private QueueObjectPanel d_queuePanel;
	// Shared profile chooser for the component restriction row. The row is rebuilt on every panel
	// update, but always with this one chooser, so its observers and state outlive a single
	// selection.
	private final SetChooser<OccProfile> d_profileChooser;
	/**
   * Ties editor controls to a property of the current selection. bind() and release() bracket the
   * time the objects are shown, and commit() pushes any pending edit.
   */
	//*************************************************************************
	//*************************************************************************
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

	// Registers for model events, builds every section once and then shows the initial selection.
	// newBehaviorActionActions fill the Add Action drop-down of BehaviorActionSect and
	// newQueueElemActions go to the queue panel. The final updatePanels and updateLayout calls
	// bind the sections for the current selection, which may be empty, and queue the first layout.
	public SelectionEditorPanel(MerlinData md, guiAction[] newBehaviorActionActions, guiAction[] newQueueElemActions) {
		d_md = md;
		// Empty list so that the release loop of the first updatePanels call has nothing to free.
		d_activePanels = Collections.emptyList();
		// From here on every event batch of the model reaches update, which either rebuilds the
		// section list or forwards the events to the active sections.
		d_md.getEvents().addObserver(this);

		d_newCompGroupPnl = new NewCompGroupPnl(md);
		d_floorSortPnl = new FloorSortPnl(md);
		d_generateModelFromBIM = new GenerateModelSect(true);
		d_generateModelFromBIMSel = new GenerateModelSect(false);
		// The chooser accepts every profile in md.profiles; it is bound and unbound with the
		// restriction row built by addComponentRestrictionsProfileFilter.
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
		d_corrTagSpeedCapacitySect = new CorridorTagSpeedCapacityPnl();
		d_corrOnewayInfoSect = new CorridorOnewayInfoPnl();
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

		// updatePanels picks and binds the sections; updateLayout only queues the Swing rebuild on
		// the event thread, so the bound sections appear shortly afterwards.
		updatePanels();
		updateLayout();
	}

	// Pushes pending edits of each active section. A section forwards the call to its connections,
	// and each connection writes only when its control reports a modification and it can take its
	// semaphore.
	@Override
	public void commit() {
		for (EditorPanel panel : d_activePanels) {
			panel.commit();
		}
	}

    //*************************************************************************
	//*************************************************************************
    /**
     * This is a special class to simplifying the process of creating an
     * {@link EditorPanel} for an arbitrary set of {@link ICompElement} objects.
     * Each cell is 1 unit.
     */
    private static class PropBuilder {
        /**
         * The list owned by getActivePanels; a finished panel is appended to it when a row group
         * overflows or when finalizePropPnl runs, so panels appear in the order they were filled.
         */
        private final List<EditorPanel> activePanels;
        /**
         * Helper of the panel now being filled; it is replaced by a helper on a fresh EditorPanel
         * whenever prepareNewRowGroup starts a new panel.
         */
        private GridBagHelper propgb;

        /**
         * Begins with an empty EditorPanel that is not yet in the list; it is only added once it
         * has rows, which keeps empty panels out of the display.
         */
        public PropBuilder(List<EditorPanel> activePanels) {
            this.activePanels = activePanels;
            propgb = newHelper(new EditorPanel());
        }

        /**
         * The panel that receives rows right now; addConnection attaches to this same panel, so
         * the connection and its controls end up in one panel only if prepareNewRowGroup runs
         * first.
         */
        public EditorPanel getPanel() {
            return (EditorPanel) propgb.getPanel();
        }

        /**
         * Connections go to whichever panel is current, so callers call prepareNewRowGroup before
         * addConnection; otherwise a connection could be bound through one panel while its control
         * sits in the next one.
         */
        public void addConnection(IPropConnection conn) {
            getPanel().addConnection(conn);
        }

        /**
         * Will return the same {@link GridBagHelper} unless the current row
         * count plus the rows to add exceeds 3 units.
         *
         * @param rowsToAdd number of rows about to be added
         * @return the helper to add the rows to
         */
        public GridBagHelper prepareNewRowGroup(int rowsToAdd) {
            // Starts a new panel only when the rows already placed plus the rows asked for would
            // exceed three. Example: current row 1 and two more rows gives 3, which is not above
            // 3, so the same panel is used; current row 3 and one more row gives 4, so the filled
            // panel goes into the list and the row group starts at row 0 of a new panel.
            if (propgb.getCurrentRow() + rowsToAdd > 3) {
                activePanels.add((EditorPanel) propgb.getPanel());
                propgb = newHelper(new EditorPanel());
            }
            return propgb;
        }

        public void finalizePropPnl() {
            // A panel with no rows is not added, so a selection with none of the common properties
            // gets no empty section from this builder.
            if (propgb.getCurrentRow() > 0) {
                activePanels.add((EditorPanel) propgb.getPanel());
            }
        }

    }

	//*************************************************************************
	//*************************************************************************

	private static class DoorSect1 extends EditorPanel
	{
		private static final long serialVersionUID = -7130843676944061083L;

		/**
		 * Door width is stored as a plain double in meters; DToUDProp shows it as a UnitDouble and
		 * DoorWidthProp records a full restore entry for undo instead of a single property entry.
		 * The flow rate and door state rows follow in the same grid.
		 */
		public DoorSect1()
		{
			guiUnitDoubleField fldWid = new MerlinUDF( 6 );
			IPropConnection connWid = new UDPropConnection(
				new DToUDProp<>( SI.METER, new DoorWidthProp( EgressDoor.WIDTH ) ),
				fldWid );
			addConnection( connWid );

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper( p );
			gb.rowSpace = 2;
			gb.addRow( new Object[] { intl( "Width:" ), fldWid, 0, 1.0 } );
			// addFlowrate adds the override checkbox and flow rate combo, addConnectorState the
			// direction-based door state button; both register their connections on this panel, so
			// bind and commit reach them.
			addFlowrate( this, gb );
			addConnectorState( this, gb );

			// Rows are laid out in the inner panel p, which is centred so the section stretches
			// with the editor.
			setLayout( new BorderLayout() );
			add( p, BorderLayout.CENTER );
		}
	}

	// Edits the distribution of behaviors that a ChangeBehavior action assigns; the distribution
	// editor offers md.behaviors plus the NO_CHANGE object of the behaviors collection as an extra
	// entry.
	private static class ChangeBehaviorSect extends EditorPanel {
		private static final long serialVersionUID = 6525339523451997905L;

		public ChangeBehaviorSect(MerlinData md) {
			DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<Behavior>(md, Intl.intl("Behaviors"),
					md.behaviors, Behavior.class, null);
			// The extra entry is computed from the data passed in by the editor, so it follows the
			// model the editor is shown for.
			behaviorDistEd.setExtraObjs((data) -> Collections.singleton(data.behaviors.NO_CHANGE));
			// Every change of the distribution editor commits right away through DistributionConn,
			// which writes the urn with setPropRecursive under the given undo title.
			addConnection(new DistributionConn<Behavior>(new CompElementActions.DefProp<>(
					ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd, Intl.intl("Set Behavior Distribution")));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Target Behaviors:"), behaviorDistEd });
		}
	}

	// Same layout as the behavior distribution section, but for OccProfile objects of a
	// ChangeProfile action, with the profiles' NO_CHANGE entry added to md.profiles.
	private static class ChangeProfileSect extends EditorPanel {
		private static final long serialVersionUID = 2981898247839210467L;

		public ChangeProfileSect(MerlinData md) {
			DistributionEditor<OccProfile> profileDistEd = new DistributionEditor<OccProfile>(md, Intl.intl("Profiles"),
					md.profiles, OccProfile.class, null);
			profileDistEd.setExtraObjs((data) -> Collections.singleton(data.profiles.NO_CHANGE));
			addConnection(new DistributionConn<OccProfile>(new CompElementActions.DefProp<>(
					ChangeProfile.PROP_PROFILE_DIST), profileDistEd, Intl.intl("Set Profile Distribution")));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] { Intl.intl("Target Profiles:"), profileDistEd });
		}
	}

	// Chooses which profile property a RevertProfileProp action resets; the combo items come from
	// NewRevertProfilePropPnl and the chosen item is written as is into
	// RevertProfileProp.PROFILE_PROP.
	private static class RevertProfilePropSect extends EditorPanel {
		private static final long serialVersionUID = 1L;

		public RevertProfilePropSect() {
			guiComboBox<Object> combo = NewRevertProfilePropPnl.createPropCombo(true);

			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(new Object[] { Intl.intl("Property:"), combo, 1.0 });
			addConnection(new ComboPropConn<>(
					new CompElementActions.DefProp(RevertProfileProp.PROFILE_PROP), combo));
		}
	}

  // Lets a DestroyAttractor action name the triggers it removes. The chooser lists
  // md.attractorTemplates restricted by Attractor::isTemplate, and the chosen set goes into
  // DestroyAttractor.PROP_ATTRACTORS through SetPropConnection.
  private static class DestroyAttractorSect extends EditorPanel {
    private static final long serialVersionUID = 1L;

    public DestroyAttractorSect(MerlinData md) {
      final guiLabel attractorsLbl =
          guiUtil.lbl(
              Intl.intl("Triggers:"),
              Intl.intl(
                  "<html>The set of triggers to destroy.<br>Only triggers previously created by this occupant will be destroyed."));
      SetChooser<Attractor> attractorChooser =
          new SetChooser<>(
              md,
              Intl.intl("Triggers"),
              "",
              0,
              md.attractorTemplates,
              Attractor.class,
              Attractor::isTemplate);
      addConnection(new SetPropConnection<>(DestroyAttractor.PROP_ATTRACTORS, attractorChooser));

      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(new Object[] {attractorsLbl, attractorChooser});
    }
  }

	// Shows the total floor-plan area of the selected measurement regions in a read-only field;
	// MsrRegionAreaProp computes the value and ignores writes.
	private static class RegionInfoSect extends EditorPanel {
		private static final long serialVersionUID = 1l;

		private MerlinUDF d_regionArea = new MerlinUDF(4);

		public RegionInfoSect() {
			d_regionArea.setEditable(false);

			addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));

			guiPanel p = new guiPanel(new GridBagLayout());
			// Label in column 0 and field in column 1 of the first row of the inner grid.
			GridBagUtil.add(p, new guiLabel(Intl.intl("Area:")), 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
			GridBagUtil.add(p, d_regionArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);

			setLayout(new BorderLayout());
			add(p, BorderLayout.CENTER);
		}
	}
  
  /**
     * Use when creating guiTextFields for naming objects.
     */
  /**
   * For maintaining names when there are multiple objects in the selection.
   */
  public static class NamePropConnection extends TextPropConnection
  {
    /**
     * namePropKey lets groups bind OccGroupObj.PROP_NAME with the same rename behavior as
     * NamedMerlinObj.NAME.
     */
    public NamePropConnection(guiTextField control, Object namePropKey)
    {
      super(namePropKey, control);
    }
    
    public NamePropConnection(guiTextField control)
    {
      super(NamedMerlinObj.NAME, control);
    }
    
    /*
     * @see merlin.mv.gui.SelectionEditorPanel.TextPropConnection#setProp(java.lang.Object, java.util.Collection, java.lang.Object)
     */
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText)
    {
      // The write goes through RenameAction with all bound objects and the typed text instead of a
      // plain property write. When it reports that not every object was renamed, the field is
      // reloaded from the model so it shows the names actually stored.
      final boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, (String)newText);
      if (!updatedAll)
        initFromProp(prop, objs, getControl()); // reinit to put back the right text
    }
  }

    /**
     * Returns the list of panels that should be shown based on the selection.
     *
     * @param objs Selected objects
     * @return List of panels.
     */
    private List<EditorPanel> getActivePanels(Set<ICompElement> objs) {
        // Chooses the sections for the selection in display order. An empty selection gets the
        // floor sorting, new group and model generation panels; an exclusive behavior selection
        // takes a separate path. Otherwise common rows (name, tags, visibility, movement group,
        // material, color, opacity) come first, then specialised sections picked by shared
        // property keys or exclusive types, then trailing rows for occupant tags and profile
        // restrictions. Later tests may also remove a section added earlier, as the corridor test
        // does with bounds.
        List<EditorPanel> activePanels = new ArrayList<>();
        MerlinSelectionModel sel = d_md.selection;

        // If nothing is selected - return the new object panel.
        if (objs.isEmpty()) {
            // With nothing selected these three panels edit global settings or start new objects,
            // so the method returns before any property set is built.
            activePanels.add(d_floorSortPnl);
            activePanels.add(d_newCompGroupPnl);
            activePanels.add(d_generateModelFromBIM);
            return activePanels;
        }
        // check for special naming panels
        boolean hasSpecialNamePanel = false;

        // A queue selection shows its own info panel, which already covers naming, so the generic
        // name row is suppressed through hasSpecialNamePanel.
        if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
            activePanels.add(d_queuePanel.getQueueInfoPnl()); // is actually a full blown panel
            hasSpecialNamePanel = true;
        }

        // If just possibly behavior stuff is selected, process those separately
        if (sel.isExclusive(Behavior.class, IBehaviorAction.class)) {
            addBehaviorPanels(sel, activePanels);
            return activePanels;
        }
        // Otherwise collect combined representation of the selected objects.
        Set<Object> propTypes = Composite.getPropTypes(2, objs);
        Set<Object> unshared = Composite.getPropTypes(0, objs);

        // Collection of common properties for the selection
        PropBuilder propgb = new PropBuilder(activePanels);

        // The name row is editable only when the tree-view entry point of every selected object
        // allows renaming; the selection is known to be non-empty here, so allMatch really tests
        // each object. Groups that use PROP_NAME get the same row with their own key.
        if (!hasSpecialNamePanel && propTypes.contains(NamedMerlinObj.NAME)) {
            addNameProp(NamedMerlinObj.NAME, propTypes, propgb, objs.stream().allMatch(
                    obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
        } else if (!hasSpecialNamePanel && propTypes.contains(OccGroupObj.PROP_NAME)) {
            addNameProp(OccGroupObj.PROP_NAME, propTypes, propgb, objs.stream().allMatch(
                    obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
        }
        // These add-methods each call prepareNewRowGroup themselves, so each row lands in a panel
        // with room for it.
        addTagsProp(propTypes, unshared, propgb, sel, objs);
        addVisibilityProp(propTypes, propgb);
        addMovementGroupProp(propTypes, propgb, sel, objs);

        // count colors
        int colorCount = 0;
        if (testMaterialProp(propTypes, unshared)) {
            colorCount++;
        }
        if (testColorProp(propTypes)) {
            colorCount++;
        }
        if (testOpacityProp(propTypes)) {
            colorCount++;
        }
        propgb.prepareNewRowGroup(colorCount);

        addMaterialProp(propTypes, unshared, propgb);
        addColorProp(propTypes, propgb, sel);
        addOpacityProp(propTypes, propgb);
        
        // Flushes the last common-properties panel so these rows come before the specialised
        // sections below.
        propgb.finalizePropPnl();

        // Bounds panel if at least one of the selected obects is a IMerlinGeomSrc
        // that says to show its bounds.
        if (objs.stream().anyMatch(ice -> ice instanceof IMerlinGeomSrc 
                && EntryPointFactory.get(ice).getShowBounds(d_md, ice))) {
            activePanels.add(d_boundsSect);
        }

        if (propTypes.contains(MeasurementRegionObj.MSR_AREA)) {
            activePanels.add(d_regionInfoSect);
        }

        // The floor section needs all three floor keys, since it always shows and edits all three
        // fields.
        if (propTypes.contains(Floor.WORKING_Z)
                && propTypes.contains(Floor.ZMIN_FILTER)
                && propTypes.contains(Floor.ZMAX_FILTER)) {
            activePanels.add(d_floorSect);
        }

        // Occupant count for selections made only of agent composites, or for anything carrying
        // the occupant source flow rate.
        if ((sel.isExclusive(EgressAgentComp.class))
                || (propTypes.contains(OccSourceObj.PROP_FLOW_RATE))) {
            activePanels.add(d_occCountSect);
        }

        if ((sel.isExclusive(OccTargetComp.class))) {
            activePanels.add(d_occTargetCountSect);
        }

        // Occupant sections need both profile and behavior keys; OccEditorPanel supplies several
        // panels, which are appended in its order.
        if (propTypes.contains(EgressAgent.PROFILE) && propTypes.contains(EgressAgent.BEHAVIOR)) {
            activePanels.addAll(d_occSect.getPanels());
        }

        if ((sel.isExclusive(OccSourceObj.class))) {
            activePanels.addAll(d_occSourcePanel.getPanels());
        }

        if (propTypes.contains(EgressDoor.WIDTH)) {
            activePanels.add(d_doorSect1);
            activePanels.add(d_doorSect2);
        }

        // includeRoom records whether the occupancy summary should follow a stair or ramp section;
        // the corridor test below resets it, because corridors show occupancy in their Additional
        // Info dialog instead.
        boolean includeRoom = false;
        if (propTypes.contains(EgressStair.TREAD_RISE)
                && propTypes.contains(EgressStair.TREAD_RUN)) {
            activePanels.add(d_stairSect);
            includeRoom = true;
        }
        // A ramp is a corridor slope without a tread rise, so stairs, which carry both, get only
        // the stair section.
        if (propTypes.contains(EgressCorridor.SLOPE) && !propTypes.contains(EgressStair.TREAD_RISE)) {
            activePanels.add(d_rampSect);
            includeRoom = true;
        }

        // Hide bounds panel if this looks like a corridor
        if (propTypes.contains(EgressCorridor.BOTTOM_DOOR)
                && propTypes.contains(EgressCorridor.TOP_DOOR)
                && propTypes.contains(EgressCorridor.LENGTH)
                && propTypes.contains(EgressCorridor.WIDTH)) {
            // For corridors the bounds section is taken out again; the corridor sections and the
            // one-way row take over, and bounds appear in the Additional Info dialog.
            activePanels.remove(d_boundsSect);
            activePanels.add(d_corrSect);
            activePanels.add(d_corrTagSpeedCapacitySect);
            activePanels.add(d_corrOnewayInfoSect);
            includeRoom = false;
        }

        if (propTypes.contains(EgressBlockage.DISPLAY_TYPE)) {
            activePanels.add(d_blockageVisSect);
            activePanels.add(d_blockageSect);
        }

        // && binds tighter than ||, so the summary appears when includeRoom is set, or when the
        // unshared keys contain both AREA and OCC_COUNT.
        if (includeRoom || unshared.contains(IEgressOccupiable.AREA) && unshared.contains(IEgressOccupiable.OCC_COUNT)) {
            activePanels.add(d_roomInfoSect);
        }

        // Room properties need the speed modifier key and at least one EgressRoom anywhere in the
        // selection, including inside composites.
        if (propTypes.contains(IEgressOccupiable.SPEED_MODIFIER) && !sel.isDeepEmpty(EgressRoom.class)) {
            activePanels.add(d_roomPropSect);
        }

        // Elevator panels
        if (unshared.contains(Elevator.PROP_TYPE)) {
            activePanels.add(d_elevatorTypeSect);
        }

        if (unshared.contains(Elevator.PROP_OPEN_DELAY)) {
            activePanels.add(d_elevatorPropSect);
        }

        if (unshared.contains(Elevator.PROP_DISCHARGE_FLOOR)) {
            activePanels.add(d_elevatorLevelSect);
            activePanels.add(d_elevatorExtraSect);
        }

        // Camera panels if FP mode
        if (MerlinApp.isFP() && propTypes.contains(Camera.PROP_SECURITY)) {
            activePanels.add(d_cameraControlSect);
            activePanels.add(d_cameraOrientSect);
            activePanels.add(d_cameraLimitsSect);
        }

        // Occupant group panels if the group name property exists
        // and no OccGroupTypeObj is selected
        if (propTypes.contains(OccGroupObj.PROP_NAME) && !sel.contains(OccGroupTypeObj.class)) {
            activePanels.addAll(d_occGroupSect.getPanels());
        }

        // Misc geometry panel - only if BOTH props are present
        if (propTypes.contains(ImportedGeom.PROP_OBJECT_TYPE)
                && propTypes.contains(ImportedGeom.PROP_IMPORTED_TYPE)) {
            activePanels.add(d_sceneGeomSect);
            activePanels.add(d_generateModelFromBIMSel);
        }

        // QUEUE panels!
        if (sel.isExclusive(QueueObject.class, IQueueElement.class)) {
            if (sel.isExclusive(QueueService.class)) {
                activePanels.add(d_queuePanel.getQueueServiceEditPnl());
            }
            if (sel.isExclusive(QueuePath.class)) {
                activePanels.add(d_queuePanel.getQueuePathEditPnl());
            }
            if (sel.isExclusive(QueueObject.class)) {
                activePanels.add(d_queuePanel.getQueuePropPnl());
            }
            activePanels.add(d_queuePanel.getAddQueueElemPnl());
        }

        // Attractor panels
        if (AttractorBehaviorSect.testProps(propTypes)) {
            activePanels.add(d_attractorBehaviorSect);
        }
        if (AttractorWaitAtAttractorSect.testProps(propTypes)) {
            activePanels.add(d_attractorWaitAtAttrSect);
        }
        if (AttractorGenSect.testProps(propTypes)) {
            activePanels.add(d_attractorGenSect);
        }
        if (AttractorAwarenessSect.testProps(propTypes)) {
            activePanels.add(d_attractorAwarenessSect);
        }
        if (AttractorInfluenceSect.testProps(propTypes)) {
            activePanels.add(d_attractorInfluenceSect);
        }
        // OccTarget panels
        if (OccTargetsSect.testProps(propTypes)) {
            activePanels.add(d_occTargetsSect);
        }

        // Collection of common properties for the selection
        propgb = new PropBuilder(activePanels);

        addCustomOccTagProps(propTypes, propgb);
        
        // Component restrictions profile filter
        addComponentRestrictionsProfileFilter(d_md, sel, propgb, propTypes);
        propgb.finalizePropPnl();
        return activePanels;
    }

    // A helper with only one unit of space between rows, used for all builder panels and several
    // compact sections.
    private static GridBagHelper newHelper(EditorPanel pnl) {
        GridBagHelper propgb = new GridBagHelper(pnl);
        // only space between rows
        propgb.rowSpace = 1;
        return propgb;
    }

    // BehaviorSect is always first. At most one specific section follows, chosen by the first
    // matching exclusive type in the chain, so the order matters: the concrete wait types are
    // tested before the IWaitAction fallback, and a selection mixing different wait actions that
    // all implement IWaitAction gets only the common wait mode section. A mixed selection matching
    // no branch gets no specific section.
    private void addBehaviorPanels(MerlinSelectionModel sel, List<EditorPanel> activePanels) {
        activePanels.add(d_behaviorSect);
        if (sel.isExclusive(Behavior.class)) {
            activePanels.add(d_behaviorPropSect);
        } else if (sel.isExclusive(GotoWaypoint.class)) {
            activePanels.add(d_gotoWaypointSect);
        } else if (sel.isExclusive(GotoExits.class)) {
            activePanels.add(d_gotoExitsSect);
        } else if (sel.isExclusive(GotoElevators.class)) {
            activePanels.add(d_gotoElevatorsSect);
        } else if (sel.isExclusive(GotoRooms.class)) {
            activePanels.add(d_gotoRoomsSect);
        } else if (sel.isExclusive(GotoOccTarget.class)) {
            activePanels.add(d_gotoOccTargetsSect);
        } else if (sel.isExclusive(GotoOcc.class)) {
            activePanels.add(d_gotoOccSect1);
            activePanels.add(d_gotoOccSect2);
        } else if (sel.isExclusive(GotoCurrentAttractor.class)) {
            activePanels.add(d_gotoCurrentAttractorSect);
        } else if (sel.isExclusive(AbandonOccTargets.class)) {
            activePanels.add(d_abandonOccTargetsSect);
        } else if (sel.isExclusive(GotoQueue.class)) {
            activePanels.add(d_gotoQueueSect);
        } else if (sel.isExclusive(Wait.class)) {
            activePanels.add(d_waitSect);
        } else if (sel.isExclusive(WaitUntil.class)) {
            activePanels.add(d_waitUntilSect);
        } else if (sel.isExclusive(WaitForAssistance.class)) {
            activePanels.add(d_waitForAssistSect);
        } else if (sel.isExclusive(IWaitAction.class)) {
            activePanels.add(d_basicWaitSect);
        } else if (sel.isExclusive(AssistOccupants.class)) {
            activePanels.add(d_assistSect);
        } else if (sel.isExclusive(JoinOccGroup.class)) {
            activePanels.add(d_joinOccGroupSect);
        } else if (sel.isExclusive(ChangeTags.class)) {
            activePanels.add(d_changeTagsSect);
        } else if (sel.isExclusive(LookAt.class)) {
            activePanels.add(d_lookAtSect);
        } else if (sel.isExclusive(ChangeBehavior.class)) {
            activePanels.add(d_changeBehaviorSect);
        } else if (sel.isExclusive(ChangeProfile.class)) {
            activePanels.add(d_changeProfileSect);
        } else if (sel.isExclusive(ChangeProfileProp.class)) {
            activePanels.add(d_changeProfilePropSect);
        } else if (sel.isExclusive(RevertProfileProp.class)) {
            activePanels.add(d_revertProfilePropSect);
        } else if (sel.isExclusive(CreateAttractor.class)) {
            activePanels.add(d_createAttractorSect);
        } else if (sel.isExclusive(DestroyAttractor.class)) {
            activePanels.add(d_destroyAttractorSect);
        }

        // The action panel is shown only if no selected action must be the last one
        IFilteredCollection<IBehaviorAction> terminalActions = sel.get(IBehaviorAction.class, ba -> ba.mustBeLast());
        if (terminalActions.isEmpty()) {
            activePanels.add(d_behaviorActSect);
        }
    }

    // Shortcut for the usual NamedMerlinObj.NAME key.
    private static void addNameProp(Set<Object> propTypes, PropBuilder builder, boolean editable) {
        addNameProp(NamedMerlinObj.NAME, propTypes, builder, editable);
    }

    // Adds nothing unless the selection shares namePropKey. The field is widened to 1.5 times its
    // preferred width, for example 100 px becomes 150 px, and editable shows whether renaming is
    // allowed for all objects.
    private static void addNameProp(Object namePropKey, Set<Object> propTypes, PropBuilder builder, boolean editable) {
        if (propTypes.contains(namePropKey)) {
            GridBagHelper propgb = builder.prepareNewRowGroup(1);
            guiTextField fldName = new guiTextField();
            Dimension d = fldName.getPreferredSize();
            fldName.setPreferredSize(new Dimension((int) (1.5 * d.width), d.height));
            fldName.setEditable(editable);
            builder.addConnection(new NamePropConnection(fldName, namePropKey));
            propgb.addRow(new Object[]{Intl.intl("Name:"), fldName, 0, 1.0});
        }
    }

    // Shows which movement group the selected occupants share, as a button that selects that
    // group. It is skipped for a selection of groups only, and when the combined MOVEMENT_GROUP
    // value is not one OccGroupObj, such as a mixed or missing value.
    private static void addMovementGroupProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel, Set<ICompElement> objs) {
        if (propTypes.contains(EgressAgent.MOVEMENT_GROUP) && !sel.isExclusive(OccGroupObj.class)) {
            Object val = Composite.getProperty(EgressAgent.MOVEMENT_GROUP, objs);
            if (!(val instanceof OccGroupObj)) {
                return;
            }
            // Reserves two rows because the label and the button each take a full row.
            GridBagHelper propgb = builder.prepareNewRowGroup(2);
            HTMLBtn grpBtn = new HTMLBtn("");
            // The connection reads the group's name into the button and makes it select the group
            // when clicked; it never writes the property.
            builder.addConnection(new SelectNamedPropConnection(EgressAgent.MOVEMENT_GROUP, grpBtn));

            propgb.addRow(new Object[]{
                guiUtil.lbl(Intl.intl("Movement Group:"),
                        Intl.intl("The movement group to which this occupant belongs.")), 0});
            propgb.addRow(new Object[]{grpBtn, 0, 1.0});
        }
    }

	/** prop connection for UnitDouble editors */
	//*************************************************************************
	//*************************************************************************

	public static class UDPropConnection extends NumberPropConn<UnitDouble>
	{
		/**
		 * The UnitDouble field is handed to NumberPropConn as a guiValueField so the generic
		 * number handling (validation, revert, select-all) applies with UnitDouble as the value
		 * type.
		 */
		public UDPropConnection(
			IObjectProp<ICompElement, UnitDouble> define,
			guiUnitDoubleField control )
		{
			super( define, (guiValueField)control, UnitDouble.class );
		}
	}

  // Visibility checkbox that writes through the visibility action instead of a plain property
  // write.
  private static class VisPropConnection extends BoolPropConnection
  {
    public VisPropConnection(guiMultiStateCheckBox control)
    {
      // Only the collection-level set is overridden: the whole collection becomes the show list or
      // the hide list and Visibility.setVisibility applies it, with the other list left empty.
      super(new CompElementActions.DefProp<ICompElement, Boolean>(MerlinData.VISIBILITY)
      {
        public void set(MerlinData md, Collection<? extends ICompElement> objs, Boolean newVal)
        {
          Collection<?> toShow = Collections.EMPTY_LIST;
          Collection<?> toHide = Collections.EMPTY_LIST;
          if (newVal)
            toShow = objs;
          else
            toHide = objs;
          Visibility.setVisibility(MerlinApp.getApp().getData(), toShow, toHide, true);
        }
      }, control);
    }
  }

    // Adds nothing unless TAGS is shared. The row holds a label or override checkbox, the tags
    // text field and the + and − buttons, all in one panel because prepareNewRowGroup runs before
    // the connections are made.
    private static void addTagsProp(Set<Object> sharedProps, Set<Object> unsharedProps, PropBuilder builder,
            MerlinSelectionModel sel, Set<ICompElement> objs) {
        if (!sharedProps.contains(MerlinData.TAGS)) return;

        GridBagHelper propgb = builder.prepareNewRowGroup(1);

        // Connections go to the builder's current panel; the supplier returns the selection
        // captured for this build, so the buttons change those objects.
        TagControls ctrls = getTagControls(c -> builder.addConnection(c), () -> objs);

        // Matches keys that are OccProfile.IsLocalProp wrappers whose inner property has the TAGS
        // key.
        Predicate<Object> isLocalTags = p -> {
        	if (p instanceof OccProfile.IsLocalProp) {
        		OccProfile.IsLocalProp lp = (OccProfile.IsLocalProp) p;
        		
        		return lp.prop.key.equals(MerlinData.TAGS.key);
        	}
        	
        	return false;
        };
        
        // When such a key is present the label becomes a checkbox bound to
        // OccEditorPanel.IsLocalProp for TAGS, and guiUtil.link ties the field and buttons to that
        // checkbox; otherwise a plain label with the tooltip is used.
        if (unsharedProps.stream().anyMatch(isLocalTags)) {
        	guiMultiStateCheckBox overrideCb = OccEditorPanel.newOverrideCheckbox(Intl.intl("Tags:"), false);

			builder.addConnection(new BoolPropConnection(new OccEditorPanel.IsLocalProp<>(MerlinData.TAGS), overrideCb));
			overrideCb.setToolTipText(ctrls.tooltip);

        	guiUtil.link(overrideCb, ctrls.field, ctrls.add, ctrls.remove);

        	propgb.add(overrideCb);
        } else {
            propgb.add(guiUtil.lbl(Intl.intl("Tags:"), ctrls.tooltip));
        }
        // Weight 1.0 lets the tags field take the spare width of the row.
        propgb.add(ctrls.field, 1.0);

        // Two units of space before the + button and one between + and −, then the row is closed
        // with nextRow.
        propgb.colSpace = 2;
        propgb.add(ctrls.add);

        propgb.colSpace = 1;
        propgb.add(ctrls.remove);

        propgb.nextRow();
    }

    // The four results of getTagControls, so each caller can lay them out its own way.
    private static record TagControls(String tooltip, TagsField field, JButton add, JButton remove) { }

    // Builds the tags field, bound through TagsPropConnection, and the + and − buttons, each of
    // which asks for tags in a dialog and merges them into the tags of every object from getObjs.
    // The merge lambdas return the old set itself when nothing changes, which newModifyTagsBtn
    // uses to skip that object.
    private static TagControls getTagControls(Consumer<? super IPropConnection> connections, Supplier<? extends Collection<? extends ICompElement>> getObjs) {
        final TagsField tagEditor = new TagsField();
        tagEditor.setRequestFocusOnFailedValidate(false);
        tagEditor.setColumns(10);
        connections.accept(new TagsPropConnection(MerlinData.TAGS, tagEditor));

        // The add button creates any tags that do not exist yet, then unions them with each
        // object's tags.
        final JButton addTagBtn = newModifyTagsBtn(getObjs, "+", Intl.intl("Add Tags"),
                Intl.intl("Adds tags to the selected objects. Tags are specified in a separate window."),
                (md, strTags) -> TagsUtil.getOrCreateTags(strTags, md),
                (oldTags, modTags) -> {
                    // Examples: old {} and added {a} gives the added set itself; old {a, b} and
                    // added {b} gives old unchanged, so the object is skipped; old {a} and added
                    // {b} gives a new ordered set {a, b}.
                    if (oldTags.isEmpty()) return modTags;
                    if (oldTags.containsAll(modTags)) return oldTags;

                    var result = new LinkedIdentityHashSet<Tag>(oldTags);
                    result.addAll(modTags);
                    return result;
                });

        // The remove button looks up existing tags only; the empty callback ignores names with no
        // tag, so unknown names remove nothing.
        final JButton remTagBtn = newModifyTagsBtn(getObjs, "-", Intl.intl("Remove Tags"),
                Intl.intl("Removes tags from the selected objects. Tags are specified in a separate window."),
                (md, strTags) -> TagsUtil.getExistingTags(strTags, md, s -> { }),
                (oldTags, modTags) -> {
                    // Examples: old {a, b} and removed {c} gives old unchanged; removed {a} gives
                    // {b}; old {a} and removed {a} gives Collections.emptySet() instead of an
                    // empty copy.
                    if (oldTags.isEmpty() || modTags.stream().noneMatch(oldTags::contains)) return oldTags;

                    var result = new LinkedIdentityHashSet<Tag>(oldTags);
                    result.removeAll(modTags);
                    return result.isEmpty() ? Collections.emptySet() : result;
                });

        // Both buttons take the larger width and the larger height of the two, so + and − are the
        // same size.
        var btnSize = new Dimension(Math.max(addTagBtn.getPreferredSize().width, remTagBtn.getPreferredSize().width),
                                    Math.max(addTagBtn.getPreferredSize().height, remTagBtn.getPreferredSize().height));
        addTagBtn.setPreferredSize(btnSize);
        remTagBtn.setPreferredSize(btnSize);

        return new TagControls(
                Intl.intl("Defines labels that can be applied to the object to quickly find it later and group with like items."),
                tagEditor, addTagBtn, remTagBtn);
    }

    // Creates a small button that opens ModifyTagsDlg and, when the dialog is accepted, runs an op
    // that applies modifyTags to the tags of each target object under a write lock inside one undo
    // group titled like the dialog.
    private static JButton newModifyTagsBtn(Supplier<? extends Collection<? extends ICompElement>> getObjs, String name, String title,
            String tooltip, BiFunction<MerlinData, Set<String>, Set<Tag>> convertModTags, BiFunction<Set<Tag>, Set<Tag>,Set<Tag>> modifyTags) {
        final JButton btn = new JButton(name);
        btn.setToolTipText(tooltip);
        btn.setMargin(new Insets(0, 0, 0, 0));

        btn.addActionListener(e -> {
                    final MerlinApp app = MerlinApp.getApp();

                    final ModifyTagsDlg dlg = new ModifyTagsDlg(app.getActiveFrame(), title);
                    // Any dialog result other than 1 ends the click without changes.
                    if (dlg.doModal() != 1)
                        return;

                    final Set<String> strTags = (Set<String>) dlg.tags.getValue();

                    // The work runs as a MerlinOp through UIHook rather than directly in the
                    // listener.
                    final MerlinOp op = new MerlinOpImpl((ctx, md) -> {
                        try (MerlinData.WriteLock lock = md.lockWrite()) {
                            // Keyed by the new tag set, so objects that end up with equal tag sets
                            // share one set instance.
                            final Map<Set<Tag>, Set<Tag>> tagsCache = new HashMap<>();

                            // The undo group is opened even when the tag list converts to nothing,
                            // and Undo.end closes it in both cases.
                            Undo.begin(title);

                            // Conversion happens inside the write lock because adding tags may
                            // create new Tag objects in the model.
                            final Set<Tag> modTags = convertModTags.apply(md, strTags);

                            if (!modTags.isEmpty()) {
                                final var objs = getObjs.get();
                                // flattenToLocallyDefined turns the selection into the objects the
                                // TAGS property is written to.
                                var modObjs = CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, objs);
                                final var modifications = new ArrayList<Pair<ICompElement,Set<Tag>>>(modObjs.size());

                                for (var obj : modObjs) {
                                    // An object without tags is treated as having the empty set.
                                    final Set<Tag> oldTags = (Set<Tag>) obj.getProp(MerlinData.TAGS).orElse(Collections.emptySet());
                                    final var newTags = modifyTags.apply(oldTags, modTags);

                                    // Reference comparison: both merge lambdas return oldTags
                                    // itself when nothing changes, so such objects get no undo
                                    // entry and no write.
                                    if (oldTags == newTags) {
                                        continue;
                                    }

                                    final Set<Tag> replTags = tagsCache.computeIfAbsent(newTags, t -> t);

                                    modifications.add(new Pair<>(obj, replTags));
                                }
                                // Undo entries are recorded for the changed objects only, and
                                // before any write, so undo restores the sets they had before.
                                if (!modifications.isEmpty()) {
                                    Undo.insertUndoEntry_propRestore(md,
                                            modifications.stream().map(p -> p.v1).toList(), MerlinData.TAGS);
                                    for (var entry : modifications) {
                                        entry.v1.setProp(MerlinData.TAGS, entry.v2);
                                    }
                                }
                            }

                            Undo.end(md);
                        }
                    });

                    // The string names this operation for UIHook; the op runs with flag 0.
                    UIHook.run(
                            MerlinApp.getApp().getActiveFrame(),
                            "SelectionEditorPanel.addTagsProp.newAddRemBtn:" + name,
                            op,
                            0);
                });

        return btn;
    }

    private static class ModifyTagsDlg extends guiDialog {
        private static final long serialVersionUID = 1L;
        private final TagsField tags = new TagsField();

        /**
         * A resizable dialog with one tags field that accepts neither an empty nor a null value.
         */
        public ModifyTagsDlg(Window owner, String title) {
            super(owner, title, 9);
            tags.setEmptyAllowed(false);
            tags.setNullAllowed(false);

            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(Intl.intl("Tags:"), tags, 1.0, 0);
            gb.finalizeRows();

            setResizable(true);
        }
    }

    // A single Visible checkbox row when the selection shares the visibility key.
    private static void addVisibilityProp(Set<Object> propTypes, PropBuilder builder) {
        if (propTypes.contains(MerlinData.VISIBILITY)) {
            GridBagHelper propgb = builder.prepareNewRowGroup(1);
            guiMultiStateCheckBox ckVisible = new guiMultiStateCheckBox(Intl.intl("Visible"));
            builder.addConnection(new VisPropConnection(ckVisible));

            propgb.addRow(ckVisible, 0);
        }
    }

    // The material row appears when MATERIAL is shared, or when COLOR is shared and MATERIAL
    // appears among the unshared keys; getActivePanels must use the same test when counting rows.
    private static boolean testMaterialProp(Set<Object> propTypes, Set<Object> propTypesUnion) {
        return propTypes.contains(MerlinData.MATERIAL) || 
                (testColorProp(propTypes) && propTypesUnion.contains(MerlinData.MATERIAL));
    }

    // The material button commits through MaterialConn, which writes the chosen material to the
    // locally defined objects.
    private static void addMaterialProp(Set<Object> propTypes, Set<Object> propTypesUnion, PropBuilder builder) {
        if (testMaterialProp(propTypes, propTypesUnion)) {
            MaterialBtn btn = new MaterialBtn(true);
            GridBagHelper propgb = builder.prepareNewRowGroup(1);
            builder.addConnection(new MaterialConn(btn));

            propgb.addRow(Intl.intl("Material:"), btn, 1.0, 0);
        }
    }

    private static boolean testColorProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.COLOR);
    }

    // Adds the colour button, bound through ColorConn. Without imported geometry the label is a
    // checkbox bound to ColorDefProp, so unchecking clears the colour and LinkStatus enables the
    // button only while checked; with imported geometry a plain label is shown.
    private static void addColorProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel) {
        if (testColorProp(propTypes)) {
            GridBagHelper propgb = builder.prepareNewRowGroup(1);

            final ColorButton cb = newColorButton();

            builder.addConnection(new ColorConn(cb));

            JComponent lblComp;

            // Imported geometry in the selection gets a plain label instead of the color checkbox
            if (sel.isDeepEmpty(ImportedGeom.class)) {
                guiMultiStateCheckBox colorCB = new guiMultiStateCheckBox(Intl.intl("Color:"));            
                LinkStatus.link(colorCB, cb);
                builder.addConnection(new BoolPropConnection(new ColorDefProp(), colorCB));

                lblComp = colorCB;
            } else {
                lblComp = new guiLabel(Intl.intl("Color:"));
            }

            propgb.addRow(lblComp, cb, 1.0, 0);
        }
    }

    private static boolean testOpacityProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.OPACITY);
    }

    private static void addOpacityProp(Set<Object> propTypes, PropBuilder builder) {
        if (testOpacityProp(propTypes)) {
            // Opacity is edited in percent through OpacityConn, which converts to and from the
            // stored fraction.
            MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
            GridBagHelper propgb = builder.prepareNewRowGroup(1);
            builder.addConnection(new OpacityConn(opacityFld));
            propgb.addRow(Intl.intl("Opacity:"), opacityFld, 1.0);
        }
    }

    // Colour button whose text reads "<multiple>" and whose side margins are narrowed to 3 px;
    // ColorConn passes null when the objects disagree.
    private static ColorButton newColorButton() {
        ColorButton cb = new ColorButton(1);
        cb.setText(Intl.intl("<multiple>"));
        final Insets margin = cb.getMargin();
        cb.setMargin(new Insets(margin.top, 3, margin.bottom, 3));

        return cb;
    }

    // Releases the old sections before building the new list, so connections drop their objects
    // even when the same section is reused, then binds each chosen section to the selected
    // objects. It does not touch the Swing children; updateLayout does that.
    public void updatePanels() {
        MerlinSelectionModel sel = d_md.selection;
        for (EditorPanel p : d_activePanels) {
            p.release();
        }

        // Only ICompElement objects of the selection take part.
        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
        d_activePanels = getActivePanels(objs);

        for (EditorPanel pp : d_activePanels) {
            pp.bind(objs);
        }
    }

    // Runs later on the event thread: removes all children and adds a separator and each active
    // section in order, then refreshes the component tree's look and feel.
    private void updateLayout() {
        EventQueue.invokeLater(() -> {
            removeAll();
            for (EditorPanel p : d_activePanels) {
                addSeparator();

                addSection(p);
            }
            SwingUtilities.updateComponentTreeUI(this);
        });
    }

    // Rebuilds the sections once per batch when any channel reports a selection change, a child
    // being added or removed, or a change of supported properties on a selected object; break
    // stops after the first match. Afterwards every active section receives the events so its
    // controls reload from the model.
    @Override
    public void update(Events events) {
        /* Make sure our controls are up to date with the objects they reference */
        for (EventChannel<?> channel : events.getChannels()) {
            if (((EventChannel) channel).containsChange(MerlinData.SELECTION_CHANGED) ||
                ((EventChannel) channel).containsChange(MerlinData.CHILD_ADDED) ||
                ((EventChannel) channel).containsChange(MerlinData.CHILD_REMOVED) || 
                channel.getChangedObjs(MerlinData.SUPPORTED_PROPS_CHANGED).stream().anyMatch(o -> d_md.selection.isSelected(o))) {
                updatePanels();
                updateLayout();
                break;
            }
        }

        // Runs after a rebuild too, so freshly bound sections get the same events.
        for (EditorPanel pp : d_activePanels) {
            pp.update(events);
        }
    }

    private static class OpacityConn extends UDPropConnection {
        /**
         * The field allows empty input, limits entries to 0–100 percent inclusive and is five
         * columns wide.
         */
        public OpacityConn(guiUnitDoubleField fld) {
            super(new OpacityUDProp(), fld);
            fld.setEmptyAllowed(true);
            fld.setValueRange((ValueRange) UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true));
            fld.setColumns(5);
        }

        /**
         * Adapts the stored IOpacity fraction to a whole-percent UnitDouble for the field.
         */
        private static class OpacityUDProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {

            private final CompElementActions.IObjectProp<ICompElement, IOpacity> d_opacity = new CompElementActions.DefProp<>(MerlinData.OPACITY);

            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                Object val = d_opacity.get(md, objs);
                // Values that are not IOpacity, such as the mixed-selection marker, pass through
                // unchanged so the field goes blank.
                if (!(val instanceof IOpacity)) {
                    return val;
                }

                // Example: stored 0.375 becomes 37.5, Math.round gives 38, shown as 38 %.
                Double cval = (double) ((IOpacity)val).getValue();

                return new UnitDouble(Math.round(cval * 100.0), NonSI.PERCENT);
            }

            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal) {
                UnitDouble udval = (UnitDouble) newVal;
                // Example: 38 % gives 0.38 as a float Opacity, written to all objects by the
                // wrapped DefProp.
                IOpacity opacityVal = new Opacity((float) (udval.getValue(NonSI.PERCENT) * 0.01));
                d_opacity.set(md, objs, opacityVal);
            }
        }
    }
    
    // Pairs an optional checkbox with the colour button so both report and reset their modified
    // state together; checkBox may be null, as in BehaviorPropSect.
    private static class ColorComp extends JPanel implements Modifiable
    {
        private static final long serialVersionUID = 6756524331734409410L;
        public final guiMultiStateCheckBox checkBox;
        public final ColorButton btn;

        public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb)
        {
            checkBox = colorCB;
            btn = cb;
        }

        @Override
        public boolean isModified()
        {
            return (checkBox != null && checkBox.isModified())
                || btn.isModified();
        }

        @Override
        public void setModified(boolean modified)
        {
            if ( checkBox != null )
                checkBox.setModified(modified);
            btn.setModified(modified);
        }
    
    }

    private static class ColorConn extends ASinglePropConnection<ColorButton> implements Observer {
        /**
         * Binds MerlinData.COLOR unless another key is given, as OccGroupPnl does with PROP_COLOR.
         */
        public ColorConn(ColorButton cb) {
            this(cb, MerlinData.COLOR);
        }

        public ColorConn(ColorButton cb, Object prop) {
            super(new CompElementActions.DefProp(prop), cb);
            // The button is a java.util.Observable; each notification commits the connection.
            cb.addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        /**
         * null means no colour and shows white; a Color is shown as is; anything else, such as the
         * mixed marker, shows no colour so the button text stands.
         */
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            Object val = ((CompElementActions.IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), objs);
            if (val == null) {
                comp.setColor(Color.WHITE);
            } else if (val instanceof Color) {                    
            	comp.setColor((Color)val);
            } else {
                comp.setColor(null);
            }
            comp.setModified(false);
        }

        /**
         * A null colour, as after a mixed load, is never written.
         */
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            Color color = comp.getColor();
            if (color != null) {
                SelectionEditorPanel.setPropRecursive(Intl.intl("Set Color"), (CompElementActions.IObjectProp<ICompElement, Color>) prop, objs, color);
            }
        }            
    }

    // Boolean view of the colour property for the colour checkbox: false when no colour is set,
    // true when a Color is set, and other values such as the mixed marker pass through.
    private static class ColorDefProp extends CompElementActions.DefProp<ICompElement,Boolean> {
        public ColorDefProp() {
            super(MerlinData.COLOR);
        }

        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            if (val == null) {
                return false;
            } else if (val instanceof Color) {
                return true;
            }
            return val;
        }

        /**
         * Unchecking clears the colour; checking writes Color.WHITE to the object.
         */
        @Override
        protected void set(MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
            Color newColor = getNewColor(md, prop, obj, newVal);
            obj.setProperty(prop, newColor);
        }

        private Color getNewColor(MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
            if (!newVal) {
                return null;
            }
            
            return Color.WHITE;
        }
    }

    // Binds the material button through MaterialProp and commits on each notification of the
    // button.
    private static class MaterialConn extends ASinglePropConnection<MaterialBtn> implements IObserver {
        public MaterialConn(MaterialBtn btn) {
            super(new MaterialProp(), btn);
            btn.addObserver(this, true);
        }

        @Override
        public void update(IObservable source, Object arg) {
            onControlChanged();
        }

        /**
         * The chosen material is written through setPropRecursive, so a single undo group covers
         * every affected object.
         */
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
            Material mat = (Material) comp.getMaterial();
            SelectionEditorPanel.setPropRecursive(Intl.intl("Set Material"), (CompElementActions.IObjectProp<ICompElement, Material>) prop, objs, mat);
        }

        /**
         * Any non-null value that is not a Material is the mixed case and shows the button's
         * multiple state; null clears the button.
         */
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
            Object val = ((CompElementActions.IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), objs);
            // Any non-null value that is not a Material is shown as multiple
            if (!(val instanceof Material) && val != null) {
                comp.setMultiple();
            } else {                    
                comp.setMaterial((Material)val);
            }
            comp.setModified(false);
        }
    }

	/**
   * Property that converts doubles stored in prop to UnitDoubles of given units.
   */
	//*************************************************************************
	//*************************************************************************

	private static class DToUDProp<ObjT> implements IObjectProp<ObjT, UnitDouble>
	{
		/**
		 * Unit the double is stored in, used in both directions.
		 */
		private final Unit d_storageUnit;
		private final IObjectProp<ObjT, Double> d_dProp;

		public DToUDProp( Unit storageUnit, IObjectProp<ObjT, Double> prop )
		{
			d_storageUnit = storageUnit;
			d_dProp = prop;
		}

		/**
		 * Example: stored 0.9 gives a UnitDouble of 0.9 in meters; values that are not Double,
		 * such as the mixed marker, pass through unchanged.
		 */
		@Override
		public Object get( MerlinData md, Collection<? extends ObjT> objs )
		{
			Object v = d_dProp.get( md, objs );
			return (v instanceof Double)
				? new UnitDouble( (Double)v, d_storageUnit )
				: v;
		}

		/**
		 * Example: a user value of 36 inches is converted to 0.9144 and stored as a double in
		 * meters.
		 */
		@Override
		public void set( MerlinData md, Collection<? extends ObjT> objs, UnitDouble newValue )
		{
			d_dProp.set( md, objs, newValue.getValue( d_storageUnit ) );
		}
	}

	public static class IntPropConn extends NumberPropConn<Integer>
	{
		/**
		 * guiIntField goes to NumberPropConn as a guiValueField with Integer as value type.
		 */
		public IntPropConn( IObjectProp<ICompElement, Integer> prop, guiIntField ctrl )
		{
			super( prop, (guiValueField)ctrl, Integer.class );
		}
	}

	private static class DoorSect2 extends EditorPanel
	{
		private static final long serialVersionUID = -4387473523708437562L;

		/**
		 * Edits the door wait time distribution through CurveConn; the curve is written only after
		 * the editor validates.
		 */
		public DoorSect2()
		{
			IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl( intl( "Wait Time" ), 1 );
			addConnection( new CurveConn<>( EgressDoor.WAIT_TIME, delayPnl ) );

			guiPanel p = new guiPanel();
			GridBagHelper gb = new GridBagHelper( p );
			gb.rowSpace = 2;
			gb.addRow( new Object[] { intl( "Wait Time:" ), delayPnl } );

			setLayout( new BorderLayout() );
			add( p, BorderLayout.CENTER );
		}
	}

	// Writes a door width double while recording full restore state for undo.
	static private class DoorWidthProp extends DefProp<ICompElement, Double>
	{
		public DoorWidthProp( Object prop )
		{
			super( prop );
		}

		/**
		 * Replaces the default undo entry with a full restore of each restorable object among the
		 * locally defined targets; the value parameter is not needed for that.
		 */
		@Override
		protected void saveState(
			MerlinData md,
			Object prop,
			Collection<? extends ICompElement> objs,
			Double dummyValue )
		{
			List<ICompElement> modObjs = flattenToLocallyDefined( prop, objs );
			Undo.insertUndoEntry_restore( md, theUtil.filter( modObjs, IRestorable.class ) );
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class FloorSect extends EditorPanel
	{
		private static final long serialVersionUID = 5269600870831455532L;

		/**
		 * Edits a floor's working Z and its two Z filters as UnitDouble fields.
		 */
		public FloorSect()
		{
			MerlinUDF workingZFld = new MerlinUDF( 0 );
			MerlinUDF zminFld = new MerlinUDF( 0 );
			// The special Floor.CURR_FLOOR value is shown as the localized CURR_FLOOR label, and
			// Floor.NEXT_FLOOR below as NEXT_FLOOR, so these markers survive a load and edit
			// cycle.
			zminFld.aliasValue( Floor.CURR_FLOOR, new String[] { intl( "CURR_FLOOR" ), "" } );
			MerlinUDF zmaxFld = new MerlinUDF( 0 );
			zmaxFld.aliasValue( Floor.NEXT_FLOOR, new String[] { intl( "NEXT_FLOOR" ), "" } );

			addConnection( new UDPropConnection(
				new DefProp<ICompElement, UnitDouble>( Floor.WORKING_Z ),
				workingZFld ) );
			addConnection( new UDPropConnection(
				new DefProp<ICompElement, UnitDouble>( Floor.ZMIN_FILTER ),
				zminFld ) );
			addConnection( new UDPropConnection(
				new DefProp<ICompElement, UnitDouble>( Floor.ZMAX_FILTER ),
				zmaxFld ) );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 3;
			gb.addRow( new Object[] { intl( "Working Z:" ), workingZFld, 1.0, 0 } );
			gb.addRow( new Object[] {  intl( "Z Min Filter:" ), zminFld, 1.0, 0 } );
			gb.addRow( new Object[] {  intl( "Z Max Filter:" ), zmaxFld, 1.0, 0 } );
		}
	}

	private static class GenerateModelSect extends EditorPanel
	{
		private static final long serialVersionUID = -4666497424727293639L;

		/**
		 * The button's Action comes from GenerateModelFromBIM: the global hook for the
		 * empty-selection panel, the context hook for the imported-geometry panel.
		 */
		public GenerateModelSect( boolean global )
		{
			JButton btn;

			if ( global )
				btn = new JButton( GenerateModelFromBIM.UI_HOOK_GLOBAL );
			else
				btn = new JButton( GenerateModelFromBIM.UI_HOOK_CONTEXT );

			GridBagHelper gb = new GridBagHelper( this );
			gb.addRow( new Object[] { btn, 1.0, 0 } );
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class OccCountSect extends EditorPanel
	{
		private static final long serialVersionUID = 554407319421097453L;
		private final guiIntField occCountFld;
		private final MerlinData d_md;

		/**
		 * A read-only occupant total; the anonymous property ignores writes and computes the count
		 * in get.
		 */
		public OccCountSect( MerlinData md )
		{
			d_md = md;
			occCountFld = new guiIntField( 0 );
			occCountFld.setEditable( false );

			addConnection( new IntPropConn( new IObjectProp<ICompElement, Integer>()
			{
				@Override
				public void set(
					MerlinData md,
					Collection<? extends ICompElement> objs,
					Integer newVal )
				{
				}

				@Override
				public Object get(
					MerlinData md,
					Collection<? extends ICompElement> objs )
				{
					return numEgressAgents( objs );
				}
			}, occCountFld ) );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 3;
			gb.addRow( new Object[] { intl( "Occupant Count: " ) } );
			gb.addRow( new Object[] { occCountFld, 1.0 } );
		}

		/**
		 * Counts each agent once, adds the maximum occupant count of each occupant source and
		 * recurses into composites; other objects add nothing. Example: a composite holding three
		 * agents and a source that can produce at most 10 occupants gives 13.
		 */
		public int numEgressAgents( Collection<? extends ICompElement> iCompElements )
		{
			int result = 0;

			for ( ICompElement iCompElement : iCompElements )
			{
				if ( iCompElement instanceof EgressAgent )
				{
					result++;
				}
				else if ( iCompElement instanceof OccSourceObj )
				{
					result += countOccupants( d_md, (OccSourceObj)iCompElement );
				}
				else if ( iCompElement instanceof Composite )
				{
					result += numEgressAgents( ((Composite)iCompElement).getMembers() );
				}
			}

			return result;
		}
	}

	// Asks the source's flow-rate function for the most occupants it can produce, using the
	// source's seed and the simulation's maximum run time.
	private static int countOccupants( MerlinData md, OccSourceObj source )
	{
		Function1dProp fprop = OccSourceObj.PROP_FLOW_RATE;
		IFunction1d fr = source.get( fprop );
		return fr.getMaxNumOccs( source.getSeed(), md.simParams.runTimeMax );
	}

	//*************************************************************************
	//*************************************************************************

	private static class CountSect<T> extends EditorPanel
	{
		private static final long serialVersionUID = 554407319421097453L;
		private final guiIntField occCountFld;
		private final Class<T> d_type;

		/**
		 * Read-only count of objects of okType, for example occupant targets, found by flattening
		 * the selection.
		 */
		public CountSect( MerlinData md, String label, Class<T> okType )
		{
			d_type = okType;

			occCountFld = new guiIntField( 0 );
			occCountFld.setEditable( false );

			addConnection( new IntPropConn( new IObjectProp<ICompElement, Integer>()
			{
				@Override
				public void set(
					MerlinData md,
					Collection<? extends ICompElement> objs,
					Integer newVal )
				{
				}

				@Override
				public Object get(
					MerlinData md,
					Collection<? extends ICompElement> objs )
				{
					return getNumObjs( objs );
				}
			}, occCountFld ) );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 3;
			gb.addRow( new Object[] { label } );
			gb.addRow( new Object[] { occCountFld, 1.0 } );
		}

		/**
		 * Example: a composite with four targets plus one more target selected gives 5.
		 */
		public int getNumObjs( Collection<? extends ICompElement> objs )
		{
			return MerlinUtil.flatten( objs, d_type ).size();
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class CorridorSect extends EditorPanel
	{
		private static final long serialVersionUID = 4575635054810992752L;

		/**
		 * Width is written through CorridorDoorWidthProp. The Edit buttons use CorridorDoorAction
		 * objects, which are also registered as connections so they know which corridors are
		 * bound.
		 */
		public CorridorSect()
		{
			guiUnitDoubleField fldWidth = new MerlinUDF( 6 );
			IPropConnection connWidth = new UDPropConnection(
				new CorridorDoorWidthProp(), fldWidth );
			addConnection( connWidth );

			CorridorDoorAction topDoorAction = new CorridorDoorAction(
				this, intl( "Top Door Properties" ), EgressCorridor.TOP_DOOR );
			HTMLBtn topDoorBtn = new HTMLBtn( intl( "Edit" ) );
			topDoorBtn.addActionListener( topDoorAction );
			addConnection( topDoorAction );

			CorridorDoorAction bottomDoorAction = new CorridorDoorAction(
				this, intl( "Bottom Door Properties" ), EgressCorridor.BOTTOM_DOOR );
			HTMLBtn bottomDoorBtn = new HTMLBtn( intl( "Edit" ) );
			bottomDoorBtn.addActionListener( bottomDoorAction );
			addConnection( bottomDoorAction );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 1;
			gb.addRow( new Object[] { intl( "Width:" ), fldWidth } );
			gb.addRow( new Object[] { intl( "Top Door:" ), topDoorBtn, 0 } );
			gb.addRow( new Object[] { intl( "Bottom Door:" ), bottomDoorBtn, 0 } );
		}
	}

	// Writes corridor width while recording full restore state of the restorable targets for undo.
	static private class CorridorDoorWidthProp extends DefProp<ICompElement, UnitDouble>
	{
		public CorridorDoorWidthProp()
		{
			super( EgressCorridor.WIDTH );
		}

		@Override
		protected void saveState(
			MerlinData md,
			Object prop,
			Collection<? extends ICompElement> objs,
			UnitDouble dummyValue )
		{
			List<ICompElement> modObjs = flattenToLocallyDefined( prop, objs );
			Undo.insertUndoEntry_restore( md, theUtil.filter( modObjs, IRestorable.class ) );
		}
	}

	// Opens a dialog for the top or bottom door of the bound corridors. bind and release only
	// store or drop the objects; the dialog's panel works on cloned doors and writes them back
	// only when the dialog is accepted.
	private static class CorridorDoorAction implements IPropConnection, ActionListener
	{
		private final Component d_parent;
		private final String d_dlgTitle;
		private final Object d_doorProp;

		private Collection<ICompElement> d_objs;

		public CorridorDoorAction( Component parent, String dlgTitle, Object doorProp )
		{
			d_parent = parent;
			d_dlgTitle = dlgTitle;
			d_doorProp = doorProp;
		}

		@Override
		public void update( Events events )
		{
		}

		@Override
		public void bind( Collection<ICompElement> objs )
		{
			d_objs = objs;
		}

		@Override
		public void release()
		{
			d_objs = null;
		}

		@Override
		public void actionPerformed( final ActionEvent e )
		{
			// A click after release and before the next bind does nothing.
			if ( d_objs == null )
				return;

			final CorridorDoorPnl pnl = new CorridorDoorPnl( d_doorProp );
			// The panel is bound to clones, so edits in the dialog stay local until save.
			pnl.bind( d_objs );

			guiDialog dlg = new guiDialog( SwingUtilities.getWindowAncestor( d_parent ), d_dlgTitle, 9 );
			guiPanel mainPanel = dlg.getDialogPane();
			mainPanel.setLayout( new BorderLayout() );
			mainPanel.add( pnl );

			// Only a result of 1 saves; anything else leaves the model untouched.
			if ( dlg.doModal() == 1 )
			{
				AMerlinOp op = new AMerlinOp()
				{
					@Override
					public void run( MerlinApp app, MerlinData md )
					{
						// Saving runs under a write lock inside one undo group titled Edit Door.
						Undo.begin( intl( "Edit Door" ) );

						try ( MerlinData.WriteLock lock = md.lockWrite() )
						{
							pnl.save( md, d_objs );
						}

						Undo.end( md );
					}
				};
	
				// Queued on the event thread so the op starts after the dialog has fully closed.
				SwingUtilities.invokeLater( () -> {
					UIHook.run( UIHook.getComponent( e ),
						"SelectionEditorPane.CorridorDoorAction.actionPerformed",
						op, 16 );
				} );
			}
		}

		/**
		 * The dialog's op does all writing, so there is nothing pending here.
		 */
		@Override
		public void commit()
		{
			// Nothing needs to be saved here; the dialog saves its changes when applied.
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static class CorridorTagSpeedCapacityPnl extends EditorPanel
	{
		private static final long serialVersionUID = -1516979897630973821L;

		/**
		 * Refuge checkbox, speed modifier and capacity rows for corridors, built by the helpers
		 * shared with RoomPropSect.
		 */
		public CorridorTagSpeedCapacityPnl()
		{
			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 1;

			addTagCheckBox( this, gb, IEgressComp.OCC_TAGS, PredefTags.SAFE.name );
			addSpeedModifier( this, gb );
			addCapacityEditor( this, gb );
		}
	}

	private static class CorridorOnewayInfoPnl extends EditorPanel
	{
		private static final long serialVersionUID = 5678849257367198406L;

		/**
		 * The one-way combo writes the travel direction through OnewayProp, and the Additional
		 * Info button opens a read-only dialog with the bounds and occupancy of the bound
		 * corridors.
		 */
		public CorridorOnewayInfoPnl()
		{
			HTMLBtn extraInfoBtn = new HTMLBtn( intl( "Additional Info" ) );
			ViewMoreProp vmProp = new ViewMoreProp( extraInfoBtn );
			addConnection( vmProp );

			OnewayComboBox ocb = new OnewayComboBox();
			addConnection( new ComboPropConn<>( new OnewayProp(), ocb ) );

			GridBagHelper gb = new GridBagHelper( this );
			gb.rowSpace = 1;
			gb.addRow( new Object[] { intl( "One-way:" ), ocb, 0 } );
			gb.addRow( new Object[] { extraInfoBtn, 0 } );
		}

		/**
		 * Opens the information dialog for the bound objects; commit and update have nothing to do
		 * because the dialog never writes.
		 */
		static private class ViewMoreProp implements IPropConnection, ActionListener
		{
			private final Component d_parent;
			private Collection<ICompElement> d_objs;

			public ViewMoreProp( HTMLBtn btn )
			{
				d_parent = btn;
				btn.addActionListener( this );
			}

			@Override
			public void actionPerformed( ActionEvent e )
			{
				// Fresh sections are built per click; addToLayout moves their fields into the
				// dialog grid, since a Swing component has one parent.
				BoundsSect bounds = new BoundsSect();
				RoomInfoSect roomInfo = new RoomInfoSect();

				guiDialog dlg = new guiDialog(
					SwingUtilities.getWindowAncestor( d_parent ),
					intl( "Stair and Ramp Information" ),
					16 );

				guiPanel mainPnl = dlg.getDialogPane();
				GridBagHelper gb = new GridBagHelper( mainPnl );
				gb.addFilledRow( new TitleSeparator( intl( "Bounds" ) ) );
				gb.indent();
				bounds.addToLayout( gb );
				gb.unindent();
				gb.addFilledRow( new TitleSeparator( intl( "Occupancy" ) ) );
				gb.indent();
				roomInfo.addToLayout( gb );
				gb.finalizeRows();

				// Binding after layout starts the background updates that fill the fields;
				// BoundsSect reads the current selection, RoomInfoSect the objects given here.
				bounds.bind( d_objs );
				roomInfo.bind( d_objs );

				dlg.setResizable( true );
				dlg.doModal();
			}

			@Override
			public void bind( Collection<ICompElement> objs )
			{
				d_objs = objs;
			}

			@Override
			public void release()
			{
				d_objs = null;
			}

			@Override
			public void commit()
			{
				// no-op
			}

			@Override
			public void update( Events events )
			{
				// no-op
			}
		}
	}

	//*************************************************************************
	//*************************************************************************

	private static void addCustomOccTagProps( Set<Object> props, PropBuilder builder )
	{
		// Adds nothing unless the selection shares the custom occupant tags key.
		if ( !props.contains( IEgressComp.CUSTOM_OCC_TAGS ) )
			return;

		TagsField tagsEd = new TagsField();
		tagsEd.setRequestFocusOnFailedValidate( false );
		tagsEd.setNullAllowed( true );
		tagsEd.setColumns( 10 );
		// The field accepts null; the value is written as a Set through ValueFieldPropConn, which
		// commits on every value change.
		builder.addConnection( new ValueFieldPropConn<>(
			new DefProp<>( IEgressComp.CUSTOM_OCC_TAGS ),
			tagsEd, Set.class ) );

		// Returns the helper for the current panel and starts a new one when the panel is full.
		GridBagHelper gb = builder.prepareNewRowGroup( 1 );
		gb.addRow( new Object[] {
			guiUtil.lbl( intl( "Occupant Tags:" ),
				"<html>" +
				intl( "Tags that are applied to occupants when they use the component.<br>" +
				"For doors, the tags are applied when the occupant crosses the door. For <br>" +
				"other components, the tags are applied when the occupant enters the space<br>" +
				"and removed when the occupant exits the space." ) ),
			tagsEd
		} );
	}

	//*************************************************************************
	//*************************************************************************

	private static class CorridorDoorPnl extends EditorPanel
	{
		private static final long serialVersionUID = 2279557250990357514L;
		private final Object d_doorProp;

		private List<ICompElement> d_boundDoors;

		/**
		 * Edits one door of a corridor: width (with the stair width marker shown as STAIR_WIDTH),
		 * flow rate and open/closed state, all through connections bound to cloned doors.
		 */
		public CorridorDoorPnl( Object doorProp )
		{
			d_doorProp = doorProp;

			guiUnitDoubleField fldTopWid = new MerlinUDF( 6 );

			fldTopWid.aliasValue( EgressCorridor.DOOR_STAIR_WIDTH,
				new String[] { intl( "STAIR_WIDTH" ) } );

			IPropConnection connTopWid = new UDPropConnection(
					new DefProp<ICompElement, UnitDouble>( DoorInfo.WIDTH ),
					fldTopWid );
			addConnection( connTopWid );

			GridBagHelper gb = new GridBagHelper( this );
			gb.addRow( new Object[] { intl( "Width:" ), fldTopWid, 0, 1.0 } );
			addFlowrate( this, gb );
			addCorridorDoorState( this, gb );
			gb.finalizeRows();
		}

		// Binds to clones of the selected corridors' doors so edits stay local until saved
		@Override
		public void bind( Collection<ICompElement> objs )
		{
			// Each corridor is cloned and the chosen door taken from the clone, so the connections
			// edit copies; objects that are not corridors are skipped.
			d_boundDoors = new ArrayList<>();

			for ( EgressCorridor corr : theUtil.filter( objs, EgressCorridor.class ) )
			{
				corr = (EgressCorridor)corr.clone();
				DoorInfo di = d_doorProp == EgressCorridor.TOP_DOOR
					? corr.getTopDoor() : corr.getBottomDoor();
				d_boundDoors.add( di );
			}

			super.bind( d_boundDoors );
		}

		/**
		 * Writes the edited door copies back after recording the door property of each corridor
		 * for undo. Doors are matched by position, so this relies on the filter returning
		 * corridors in the same order as in bind. Example: corridors A, B bound to door copies dA,
		 * dB; save writes dA to A and dB to B.
		 */
		public void save( MerlinData md, Collection<ICompElement> objs )
		{
			// Nothing is written when the panel was never bound or was released.
			if ( d_boundDoors == null )
				return;

			Collection<EgressCorridor> corridors = theUtil.filter( objs, EgressCorridor.class );
			Undo.insertUndoEntry_propRestore( md, corridors, d_doorProp );

			assert corridors.size() == d_boundDoors.size();

			int ix = 0;
			for ( EgressCorridor corr : corridors )
				corr.setProperty( d_doorProp, d_boundDoors.get( ix++ ) );
		}

		@Override
		public void release()
		{
			// Drops the copies after the connections are released.
			super.release();
			d_boundDoors = null;
		}
	}
	

	
	public static class DoublePropConn extends NumberPropConn<Double> {
		/**
		 * guiDoubleField goes to NumberPropConn with Double as value type.
		 */
		public DoublePropConn
		(IObjectProp<ICompElement, Double> prop, guiDoubleField control) {
			super(prop, control, Double.class);
		}
	}
   
   
   // Binds a wait-until source editor to a property; editor value changes commit only when the
   // editor component validates or is not Validateable.
   private static class WaitConn<T extends IWaitUntilSrc> extends ASinglePropConnection<JComponent> {
      private final IValEditor<T> d_editor;
      
      public WaitConn(Object prop, IValEditor<T> editor) {
         super(prop, editor.getComponent());
         d_editor = editor;
         d_editor.addValueListener(e -> {
            if (!(editor.getComponent() instanceof Validateable) || ((Validateable) editor.getComponent()).validateData(true, true))
               onControlChanged();
          });
         // Also observes the model, so update refreshes the editor from the property.
         MerlinApp.getApp().getData().getEvents().addObserver(this);
      }
      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
         // Values of another type, such as the mixed marker, load as null.
         Object waitObj = Composite.getProperty(prop, objs);
         T waitSrc = d_editor.getType().isInstance(waitObj) ? d_editor.getType().cast(waitObj) : null;
         d_editor.setValue(waitSrc);
         if (comp instanceof Modifiable)
            ((Modifiable)comp).setModified(false);
      }
      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
         setProp(prop, objs, d_editor.getValue());
      }
      /**
       * A null editor value is not written; otherwise the old values are saved for undo and the
       * new one set on every object in one undo group.
       */
      public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
         if (val != null) {
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
             Composite.setProperty(prop, val, objs);
            Undo.end(MerlinApp.getApp().getData());
         }
      }
   }
   
   // Binds a distributed UnitDouble editor, such as a wait time curve, to a property; works like
   // WaitConn, committing only after validation.
   public static class CurveConn<T extends IDistributedVal<UnitDouble>> extends ASinglePropConnection<JComponent> {
      private final IValEditor<T> d_editor;
      public CurveConn(Object prop, IValEditor<T> editor) {
         super(prop, editor.getComponent());
         d_editor = editor;
         PropertyChangeListener listener = e -> {
            if (!(editor.getComponent() instanceof Validateable) || ((Validateable) editor.getComponent()).validateData(true, true))
               onControlChanged();
         };
         editor.addValueListener(listener);
         MerlinApp.getApp().getData().getEvents().addObserver(this);
      }
      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
         // Values of another type, such as the mixed marker, load as null.
         Object curveObj = Composite.getProperty(prop, objs);
         T curve = d_editor.getType().isInstance(curveObj) ? d_editor.getType().cast(curveObj) : null;
         d_editor.setValue(curve);
         if (comp instanceof Modifiable)
            ((Modifiable)comp).setModified(false);
      }
      /**
       * A null curve is not written; otherwise undo restore entries are recorded first, then the
       * value is set on all objects.
       */
      public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
         if (val != null) {
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
             Composite.setProperty(prop, val, objs);
            Undo.end(MerlinApp.getApp().getData());
         }
      }
      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
         setProp(prop, objs, d_editor.getValue());
      }
   }
   
   
   private static class CameraControlSect extends EditorPanel {
      /** Serial ID */
      private static final long serialVersionUID = 735559975360379055L;
      
      /**
       * A single checkbox bound to the camera's security flag.
       */
      public CameraControlSect() {
         guiMultiStateCheckBox controllableCB = new guiMultiStateCheckBox(Intl.intl("Security Camera"));
         controllableCB.setToolTipText(Intl.intl("Treats the camera as a security camera that can be controlled during the simulation."));
         addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(Camera.PROP_SECURITY), controllableCB));
         GridBagHelper gb = new GridBagHelper(this);
         gb.addRow(new Object[] { controllableCB });
      }
   }
   
   
   private static class CameraOrientSect extends EditorPanel {
      /** Serial ID */
      private static final long serialVersionUID = 6159519025359868412L;
      
      /**
       * Three fields for the x, y and z components of the camera's pan axis, each bound through
       * VectorProp with its component index.
       */
      public CameraOrientSect() {
         int numCols = 5;

         guiDoubleField xfld = new guiDoubleField();
         xfld.setColumns(numCols);
         addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 0), xfld));
         
         guiDoubleField yfld = new guiDoubleField();
         yfld.setColumns(numCols);
         addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 1), yfld));
         
         guiDoubleField zfld = new guiDoubleField();
         zfld.setColumns(numCols);
         addConnection(new DoublePropConn(new VectorProp(Camera.PROP_PTZ_ORIENT, 2), zfld));
         
         GridBagHelper gb = new GridBagHelper(this);
         gb.rowSpace = 1;
         gb.addRow(new Object[] { Intl.intl("Pan Axis (X):"), xfld, 0  });
         gb.addRow(new Object[] { Intl.intl("Pan Axis (Y):"), yfld, 0 });
         gb.addRow(new Object[] { Intl.intl("Pan Axis (Z):"), zfld, 0 });
      }
   }
   private static class VectorProp extends CompElementActions.DefProp<ICompElement,Double> {
      private final int d_ix;
      /**
       * Index 0 selects x, 1 selects y and any other index z.
       */
      public VectorProp(Object prop, int ix) {
         super(prop);
         d_ix = ix;
      }
      /**
       * Non-vector values, such as the mixed marker, pass through so the field goes blank.
       */
      @Override
      protected Object get(MerlinData md, Object prop, ICompElement obj) {
         Object val = obj.getProperty(prop);
         if (val instanceof Vector3d) {
            Vector3d vec = (Vector3d) val;
            switch (d_ix) {
               case 0: return vec.x;
               case 1: return vec.y;
               default: return vec.z;
            }
         }
         else
            return val;
      }
      
      /**
       * Copies the stored vector, replaces one component and writes only when the copy differs.
       * Example: (0, 0, 1) with index 1 and 0.5 becomes (0, 0.5, 1). The cast expects a Vector3d
       * to be present.
       */
      @Override
      protected void set(MerlinData md, Object prop, ICompElement obj, Double newVal) {
         Vector3d vec = (Vector3d) obj.getProperty(prop);
         Vector3d newVec = new Vector3d(vec);
         switch (d_ix) {
            case 0: newVec.x = newVal; break;
            case 1: newVec.y = newVal; break;
            default: newVec.z = newVal; break;
         }
         if (!newVec.equals(vec))
            obj.setProperty(prop, newVec);
      }
   }
   private static class CameraLimitsSect extends EditorPanel {
      /** Serial ID */
      private static final long serialVersionUID = -8095722618467231604L;
      /** bound objects */
      private Collection<? extends ICompElement> d_boundObjs = Collections.EMPTY_LIST;
      
      /**
       * One row each for pan, tilt and zoom, with min, max and max-speed fields. Tilt is limited
       * to −90..90 degrees, zoom to at least 1 and each speed to at least 0.
       */
      public CameraLimitsSect() {
         GridBagHelper gb = new GridBagHelper(this, false);
         gb.rowSpace = 1;
         
         addPTZSpec(gb, Intl.intl("Pan"), Camera.PROP_PAN_INFO, 7, SI.RADIAN, UnitDoubleVR.UNBOUNDED, 14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
         addPTZSpec(gb, Intl.intl("Tilt"), Camera.PROP_TILT_INFO, 7, SI.RADIAN, UnitDoubleVR.between(-90, 90, NonSI.DEGREE_ANGLE, true, true), 14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
         addPTZSpec(gb, Intl.intl("Zoom"), Camera.PROP_ZOOM_INFO, 10, Unit.ONE,           UnitDoubleVR.above(1, Unit.ONE, true),                15, Unit.ONE.divide(SI.SECOND), UnitDoubleVR.above(0, Unit.ONE.divide(SI.SECOND), true));
      }
      
      /**
       * Adds one row for a PTZ property; CameraRangeProp indices 0, 1 and 2 map the fields to
       * rangeMin, rangeMax and maxSpeed of the spec.
       */
      private void addPTZSpec(final GridBagHelper gb, final String name, final IPropertySet.Prop<Camera.PTZSpec> prop, final int rangeUnitType, final Unit rangeStoreUnit, final UnitDoubleVR rangeRange, final int speedUnitType, final Unit speedStoreUnit, final UnitDoubleVR speedRange) {
         
         guiUnitDoubleField minFld = newField(rangeUnitType, rangeRange);
         addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 0), minFld));
         
         guiUnitDoubleField maxFld = newField(rangeUnitType, rangeRange);
         addConnection(new UDPropConnection(new CameraRangeProp(prop, rangeStoreUnit, 1), maxFld));
         
         guiUnitDoubleField speedFld = newField(speedUnitType, speedRange);
         addConnection(new UDPropConnection(new CameraRangeProp(prop, speedStoreUnit, 2), speedFld));
         
         gb.addRow(new Object[] { 
            getBoldLbl(name),
            Intl.intl("Min:"), minFld,
            Intl.intl("Max:"), maxFld,
            Intl.intl("Max Speed:"), speedFld
         });
      }
      /**
       * Range-checked unit field, seven columns wide.
       */
      private static guiUnitDoubleField newField(final int unitType, final UnitDoubleVR range) {
         guiUnitDoubleField fld = new MerlinUDF(unitType, range);
         fld.setColumns(7);
         return fld;
      }
      private static guiLabel getBoldLbl(final String text) {
         return new guiLabel("<html><b>" + text + "</b></html>");
      }
      
      /**
       * Binds only the cameras found in the selection, including inside composites, and keeps them
       * for updateEnabled.
       */
      @Override
      public void bind(Collection<ICompElement> objs) {
         objs = new ArrayList<>(MerlinUtil.flatten(objs, Camera.class));
         super.bind(objs);
         d_boundObjs = objs;
         updateEnabled();
      }
      @Override
      public void release() {
         super.release();
         d_boundObjs = Collections.EMPTY_LIST;
      }
      @Override
      public void update(Events events) {
         super.update(events);
         updateEnabled();
      }
      /**
       * The section is enabled when every bound camera is a security camera, or when the flag is
       * mixed; otherwise the limits cannot be edited.
       */
      private void updateEnabled() {
         Object oval = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
         setEnabled((oval instanceof Boolean && ((Boolean) oval)) || oval == ICompElement.NON_UNIFORM);
      }
   }
   private static class CameraRangeProp extends CompElementActions.DefProp<ICompElement,UnitDouble> {
      private final int d_ix;
      private final Unit d_storeUnit;
      /**
       * Edits one slot of a camera PTZ spec, converting between the field's UnitDouble and the
       * stored double unit.
       */
      public CameraRangeProp(IPropertySet.Prop<Camera.PTZSpec> prop, Unit storeUnit, int ix) {
         super(prop);
         d_storeUnit = storeUnit;
         d_ix = ix;
      }
      private static double[] asList(Camera.PTZSpec range) {
         return new double[] { range.rangeMin, range.rangeMax, range.maxSpeed};
      }
      private static Camera.PTZSpec newSpec(double[] list) {
         return new Camera.PTZSpec(list[0], list[1], list[2]);
      }
      /**
       * Non-camera objects report NOT_SUPPORTED, so they do not count as a value.
       */
      @Override
      @SuppressWarnings("unchecked")
      protected Object get(MerlinData md, Object prop, ICompElement obj) {
         if (!(obj instanceof Camera))
            return ICompElement.NOT_SUPPORTED;
         IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop<Camera.PTZSpec>) prop;
         Camera cam = (Camera) obj;
         Camera.PTZSpec spec = cam.get(rprop);
         return new UnitDouble(asList(spec)[d_ix], d_storeUnit);
      }
      /**
       * Rebuilds the spec with one slot replaced and writes only when it differs. Example: spec
       * (−1, 1, 0.5) with index 2 and 0.8 rad/s becomes (−1, 1, 0.8).
       */
      @Override
      @SuppressWarnings("unchecked")
      protected void set(MerlinData md, Object prop, ICompElement obj, UnitDouble newVal) {
         if (!(obj instanceof Camera))
            return;
         IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop<Camera.PTZSpec>) prop;
         Camera cam = (Camera) obj;
         Camera.PTZSpec spec = cam.get(rprop);
         double[] newSpecList = asList(spec);
         newSpecList[d_ix] = newVal.getValue(d_storeUnit);
         Camera.PTZSpec newSpec = newSpec(newSpecList);
         if (spec.equals(newSpec))
            return;
         cam.set(rprop, newSpec);
      }
   }
   
   
   // Base for behavior sections. bind keeps the selected actions and the selected behaviors plus
   // each action's parent behavior, and binds the section's connections to those behaviors;
   // subclasses adjust through updateBinding.
   private static abstract class ABehaviorSect extends EditorPanel {
      /** Serial ID */
      private static final long serialVersionUID = 7515542689067740366L;
      /** bound behaviors */
      protected Collection<Behavior> d_behaviors;
      /** bound actions */
      protected Collection<IBehaviorAction> d_actions;
      @Override
      public void bind(Collection<ICompElement> objs) {
         d_actions = theUtil.filter(objs, IBehaviorAction.class);
         // Identity set in insertion order, so a behavior selected along with its own action
         // appears once.
         Set<Behavior> behaviors = new LinkedIdentityHashSet<>(theUtil.filter(objs, Behavior.class));
         for (IBehaviorAction action : theUtil.filter(objs, IBehaviorAction.class))
            behaviors.add((Behavior) MerlinApp.getApp().getData().hierarchy.getParent(action));
         d_behaviors = behaviors;
         super.bind((Collection)d_behaviors);
         updateBinding(objs);
      }
      /**
       * First bound behavior, or null when there is none.
       */
      protected Behavior getBehavior() { return d_behaviors.isEmpty() ? null : d_behaviors.iterator().next(); }
      protected IBehaviorAction getAction() { return d_actions.isEmpty() ? null : d_actions.iterator().next(); }
      protected void updateBinding(Collection<ICompElement> objs) { }
   }
   
   private static class BehaviorSect extends ABehaviorSect {
      /** Serial ID */
      private static final long serialVersionUID = 59958309108072690L;
      /** action label */
      private final guiLabel d_actionLbl;
      /** behavior name */
      private final guiTextField d_behaviorFld = new guiTextField();
      /** action name */
      private final guiTextField d_actionFld;
      /** left button */
      private final JButton d_leftBtn;
      /** right button */
      private final JButton d_rightBtn;
      /** behavior prop connection */
      private final NamePropConnection d_behaviorConn;
      /** action prop connection */
      private final NamePropConnection d_actionConn;
      
      /**
       * The behavior name is editable; the action name is read-only, and the arrow buttons move
       * the selection to the neighbouring action.
       */
      public BehaviorSect() {
         // Both name fields are fixed at 150 px wide at their normal height.
         Dimension dim = new Dimension(150, d_behaviorFld.getPreferredSize().height);
         d_behaviorFld.setPreferredSize(dim);
         d_behaviorConn = new NamePropConnection(d_behaviorFld);
         addConnection(d_behaviorConn);
         
         d_actionFld = new guiTextField();
         d_actionFld.setPreferredSize(dim);
         d_actionFld.setEditable(false);
         d_actionConn = new NamePropConnection(d_actionFld);
         addConnection(d_actionConn);
         d_actionLbl = new guiLabel(Intl.intl("Action:")); 

         d_leftBtn = new BasicArrowButton(BasicArrowButton.WEST);
         d_rightBtn = new BasicArrowButton(BasicArrowButton.EAST);
         guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
         btnPnl.add(d_leftBtn);
         btnPnl.add(d_rightBtn);
         
         d_leftBtn.addActionListener(new ChangeAction(-1));
         d_rightBtn.addActionListener(new ChangeAction(1));
         
         GridBagHelper gb = new GridBagHelper(this);
         gb.rowSpace = 1;
         gb.addRow(new Object[] { Intl.intl("Behavior:"), d_behaviorFld, 2 });
         gb.addRow(new Object[] { d_actionLbl, d_actionFld, btnPnl });
      }
      /** selects the neighbouring action of the behavior in the given direction */
      private class ChangeAction implements ActionListener {
         /**
          * −1 moves left and +1 moves right.
          */
         private final int direction;
         public ChangeAction(final int direction) { this.direction = direction; }
         public void actionPerformed(ActionEvent e) {
            final int currix = getActionIndex();
            final int nextix = currix + direction;
            // Out-of-range moves are ignored, so the first action has no left neighbour and the
            // last no right one.
            if (nextix < 0 || nextix >= getBehavior().getMembers().size())
               return;
            IBehaviorAction nextAction = getAction(nextix);
            if (nextAction != null) {
               MerlinData md = MerlinApp.getApp().getData();
               // The selection change is recorded for undo, so Undo returns to the previous
               // action.
               Undo.begin(Intl.intl("Select Next Action"));
               Undo.insertUndoEntry_restoreSelection(md);
               md.selection.set(nextAction);
               Undo.end(md);
            }
         }
      }
      
      /**
       * Rebinds the two name connections separately, so the action field shows action names and
       * the behavior field behavior names, replacing the panel-wide bind to behaviors. The arrows
       * show only for one behavior with more than one member and exactly one selected action.
       * Example: the action at index 0 of 3 members disables left and enables right.
       */
      protected void updateBinding(Collection<ICompElement> objs) {
         super.updateBinding(objs);
         d_actionConn.bind((Collection) d_actions);
         d_behaviorConn.bind((Collection) d_behaviors);
         d_behaviorFld.setEditable(d_actions.isEmpty()); // only editable if no actions
         d_actionFld.setVisible(!d_actions.isEmpty());
         d_actionLbl.setVisible(!d_actions.isEmpty());
         final boolean scrollEnabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
         d_leftBtn.setVisible(scrollEnabled);
         d_rightBtn.setVisible(scrollEnabled);
         if (scrollEnabled) {
            final int actionix = getActionIndex();
            if (actionix >= 0) {
               d_leftBtn.setEnabled(actionix > 0);
               d_rightBtn.setEnabled(actionix < getBehavior().getMembers().size() - 1);
            }
         }
      }
      
      /**
       * Position of the bound action among the behavior's action members, matched by reference; −1
       * when it is not found.
       */
      private int getActionIndex() {
         int ix = 0;
         for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
            if (action == getAction())
               return ix;
            ix++;
         }
         return -1;
      }
      
      /**
       * Action at position ix among the behavior's action members, or null when ix is past the
       * end.
       */
      private IBehaviorAction getAction(final int ix) {
         int m = 0;
         for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
            if (m == ix)
               return action;
            m++;
         }
         return null;
      }
   }
    
    private static class BehaviorPropSect extends ABehaviorSect
    {
        private static final long serialVersionUID = -7681869862008053558L;

        /**
         * Initial delay, colour and tags of the selected behaviors.
         */
        public BehaviorPropSect()
        {
            IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl(
                Intl.intl("Initial Delay"), 1);
            addConnection(new CurveConn<>(Behavior.PROP_INI_DELAY, delayPnl));
                        
            ColorComp color = new ColorComp(null, new ColorButton());
            addConnection(new ColorConn(color.btn));
           
            // this::getObjects is read at click time, so the tag buttons act on whatever the panel
            // is bound to then.
            TagControls tagCtrls = getTagControls(this::addConnection, this::getObjects);
            
            GridBagHelper bg = new GridBagHelper(this);
            bg.rowSpace = 1;
            
            bg.addRow(Intl.intl("Initial Delay:"), delayPnl, 1.0, 0);
            bg.addRow(Intl.intl("Color:"), color.btn, 1.0, 0);

            bg.add( guiUtil.lbl(Intl.intl("Tags:"), tagCtrls.tooltip), tagCtrls.field, 1.0);
            bg.colSpace = 2;
            bg.add(tagCtrls.add);
            bg.colSpace = 1;
            bg.add(tagCtrls.remove);
            bg.nextRow(); 
        }

        /**
         * Editing is disabled while any action is selected, since the section is bound to the
         * parent behaviors of those actions.
         */
        @Override
        protected void updateBinding(Collection<ICompElement> objs)
        {
            super.updateBinding(objs);
            setEnabled(d_actions.isEmpty()); // only enable property editing when no actions are present in the selection
        }
    }
    
    private static class DiscretePropConnection<T extends IMerlinObj>
        extends ASinglePropConnection<DiscreteChooser<T>>
    {
        
        /**
         * Commits whenever the chooser's comm object notifies observers.
         */
        public DiscretePropConnection(Object prop, DiscreteChooser<T> control)
        {
            super(prop, control);
            control.getComm().addObserver((o,arg)->onControlChanged());
        }
        
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, DiscreteChooser<T> comp)
        {
            // A null choice is not written.
            T selection = comp.getObj();
            if ( selection == null )
                return; // the choice is invalid, ignore
            
            MerlinData md = MerlinApp.getApp().getData();
            assert md != null;
            
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);

            Composite.setProperty(prop, selection, objs);
            
            Undo.end(md);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, DiscreteChooser<T> comp)
        {
            // The mixed and unsupported markers are shown as an empty choice.
            Object choice = Composite.getProperty(prop, objs);
            
            T shownT = null;
            if ( !(choice.equals(ICompElement.NON_UNIFORM) || choice.equals(ICompElement.NOT_SUPPORTED)) ) 
                shownT = (T)(choice);
            
            comp.setObj(Property.of(shownT));
            comp.setModified(false);
        }
            
    }
    
    public static class SetPropConnection<T extends IMerlinObj>
        extends ASinglePropConnection<SetChooser<T>>
    {
        /**
         * When inverted, the chooser's unselected objects are read and written instead of its
         * selected ones.
         */
        private final boolean d_inverted; // whether to allow to modify the unselected objs instead of selected ones
        
        public SetPropConnection(Object prop, SetChooser<T> control)
        {
            this(prop, control, false);
        }

        public SetPropConnection(Object prop, SetChooser<T> control, boolean invert)
        {
            super(prop, control);
            d_inverted = invert;
            // Every value change of the chooser commits.
            control.addValueListener(e -> onControlChanged());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp)
        {
            // Non-set values, such as the mixed marker, load as null.
            Object choice = Composite.getProperty(prop, objs);
            Set<T> objSet = (choice instanceof Set) ? ((Set<T>)(choice)) : null;
            if ( d_inverted )
                comp.setUnselectedObjs(objSet);
            else
                comp.setValue(objSet);
            comp.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp)
        {
            
            // A null set, as after a mixed load, is not written.
            Set<T> objSet = d_inverted ? comp.getUnselectedObjs() : comp.getObjs();
            if (objSet == null )
                return; // the choice is invalid, ignore
            
            MerlinData md = MerlinApp.getApp().getData();
            assert md != null;
            
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            
            // The write goes through the overload below, inside the undo group opened here, so
            // subclasses can change the write alone.
            setProp(prop, objs, objSet);
            
            Undo.end(md);
        }
        
        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
        {            
            Composite.setProperty(prop, val, objs);
        }
        
    }
    
    private static class BehaviorActionSect extends ABehaviorSect 
    {
        private static final long serialVersionUID = 6028576008727991985L;
        
        private final Collection<guiAction> d_availActions;
        private final DropDownButton d_button;
        private final guiLabel d_addLbl;
        private final Map<guiAction,String> d_shortDescs;
        
        /**
         * Null entries in actions are left out of the enable loop and the description map, while
         * the drop-down gets the array as is. The short descriptions are saved so they can be put
         * back later.
         */
        public BehaviorActionSect(guiAction ...actions)
        {
            d_availActions = theUtil.filter(Arrays.asList(actions), a -> a != null);
            d_button = new DropDownButton(actions);
            d_shortDescs = new HashMap<>(d_availActions.size());
            for ( guiAction action : d_availActions )
                d_shortDescs.put(action, (String)(action.getValue(Action.SHORT_DESCRIPTION)));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            
            d_addLbl = new guiLabel(Intl.intl("Add Action:"));
            gb.addRow(d_addLbl, d_button);
        }

        @Override
        protected void updateBinding(Collection<ICompElement> objs)
        {
            // The section is enabled only for one behavior with at most one selected action. When
            // enabled, each action is enabled again and its saved short description restored. The
            // label tooltip tells whether a new action is appended or inserted after the current
            // one.
            super.updateBinding(objs);
            
            setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1); // enable only if only one behavior and at most one action in it 
            if ( isEnabled() )
                d_availActions.stream().forEach(a -> {a.setEnabled(true); a.putValue(Action.SHORT_DESCRIPTION, d_shortDescs.get(a));});
            if ( d_actions.isEmpty() )
                d_addLbl.setToolTipText(Intl.intl("Add a new action."));
            else
                d_addLbl.setToolTipText(Intl.intl("Insert a new action immediately after the current action."));
        }
         
        
    }
    

    
    private static class GotoWaypointSect extends EditorPanel
    {
        private static final long serialVersionUID = -8858082683244902555L;

        /**
         * Edits the arrival radius of a go-to-waypoint action.
         */
        public GotoWaypointSect()
        {
            MerlinUDF arriveRadFld = new MerlinUDF(0);
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(GotoWaypoint.PROP_ARRIVE_RADIUS), arriveRadFld));
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Arrival Radius:"), arriveRadFld);
        }
    }
    
    private static class GotoElevatorsSect extends EditorPanel
    {
        private static final long serialVersionUID = -780951003436714775L;
        
        /**
         * The target floor combo follows the elevators chosen in the chooser: with none chosen it
         * offers the floors of every elevator in the model.
         */
        public GotoElevatorsSect()
        {
            MerlinData md = MerlinApp.getApp().getData();
            
            Collection<Elevator> allElevators = md.elevators.flatten(Elevator.class);
            HashSet<Floor> allFloors = new HashSet<Floor>();
            for (Elevator e : allElevators) {
                allFloors.addAll(e.getFloorLevelMap().keySet());
            }
            ElevatorFloorComboBox floor = new ElevatorFloorComboBox(md);

            // fills the floor combobox with the floors of the given elevators, or of all elevators if none are given
            Consumer<Collection<Elevator>> updateFloorElevators = elevators -> {
               // null or empty means all elevators in md.elevators.
               if ( elevators == null || elevators.isEmpty() ) floor.setElevators(md.elevators.flatten(Elevator.class));
               else floor.setElevators(elevators);
            };
            ElevatorChooser elevator = new ElevatorChooser(MerlinApp.getApp().getData(), updateFloorElevators);

            addConnection(new SetPropConnection<>(GotoElevators.PROP_ELEVATORS, elevator));
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoElevators.PROP_FLOOR), floor));
           
            
            // special case handling, as elevator needs to interact directly with floor
            elevator.addValueListener(e -> {
                updateFloorElevators.accept(elevator.getElevators());
            });
            // also update when the chooser's "edit" property turns on
            elevator.addPropertyChangeListener("edit", e -> {
               if ((Boolean)e.getNewValue()) 
                   updateFloorElevators.accept(elevator.getElevators());
            });
            
            // MigLayout puts elevators on the first line and the target floor, grown to width, on
            // the next.
            setLayout(new MigLayout("al center center, insets 0, gap 6"));
            add(new guiLabel(Intl.intl("Elevators:")));
            add(elevator);
            add(new guiLabel(Intl.intl("Target Floor:")), "newline");
            add(floor,"growx");
        }
    }
    
    private static class GotoQueueSect extends EditorPanel
    {
        private static final long serialVersionUID = -3147657023720063829L;

        /**
         * Edits the queue destinations of a go-to-queue action.
         */
        public GotoQueueSect()
        {
            MerlinData md = MerlinApp.getApp().getData();
            
            QueueChooser chooser = new QueueChooser(md);
            addConnection(new SetPropConnection<>(GotoQueue.PROP_QUEUE_DESTINATIONS, chooser));
            
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(Intl.intl("Queue:"), chooser);
        }
    }
    
    private static class GotoRoomsSect extends EditorPanel
    {
        private static final long serialVersionUID = -6920240952279377180L;

        /**
         * Room chooser for a go-to-rooms action, bound through GotoRoomsPropConn.
         */
        public GotoRoomsSect()
        {
            RoomChooser chooser = new RoomChooser(MerlinApp.getApp().getData());
            addConnection(new GotoRoomsPropConn(chooser));
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Rooms:"), chooser);
        }
    }
    
    private static class GotoRoomsPropConn 
        extends SetPropConnection<IEgressOccupiable>
    {

        /**
         * Besides the room set, restricts the chooser to rooms every selected action accepts.
         */
        public GotoRoomsPropConn(RoomChooser chooser)
        {
            super(GotoRooms.PROP_ROOMS, chooser);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
            SetChooser<IEgressOccupiable> comp)
        {
            super.initFromProp(prop, objs, comp);
            
            // Starts from accept-all and ANDs in each action's filter, so the chooser offers only
            // rooms all actions accept; whether "any" is offered follows from the combined filter.
            Predicate<IEgressOccupiable> filter = Predicates.alwaysTrue();

            for ( GotoRooms room : MerlinUtil.flatten(objs, GotoRooms.class) )
                filter = Predicates.and(filter, room.getFilter());
            
            comp.setFilter(filter);
            comp.setAnyAllowed(GotoRooms.getAnyAllowed(filter));
        }
    }
    
    private static class GotoOccTargetsSect extends EditorPanel
    {
        private static final long serialVersionUID = 1L;

        /**
         * Targets, priority preference and distance preference of a go-to-target action; a null
         * combo item is shown as <mixed>, which ComboPropConn selects when the actions disagree.
         */
        public GotoOccTargetsSect()
        {
            OccTargetsChooser chooser = new OccTargetsChooser(MerlinApp.getApp().getData());
            guiComboBox<GotoOccTarget.DistancePref> choices = guiUtil
                .newCombo(
                    pref ->
                    pref == null
                    ? new Pair<>(Intl.intl("<mixed>"), null)
                    : guiUtil.encodeToHtmlLabel(pref.name, pref.desc),
                    GotoOccTarget.DistancePref.values()); 
            guiComboBox<GotoOccTarget.PriorityPref> prefs = guiUtil
                    .newCombo(
                        pref ->
                        pref == null
                        ? new Pair<>(Intl.intl("<mixed>"), null)
                        : guiUtil.encodeToHtmlLabel(pref.name, pref.desc),
                        GotoOccTarget.PriorityPref.values()); 
            
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOccTarget.PROP_DIST_PREF), choices)); 
            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(GotoOccTarget.PROP_PRIORITY_PREF), prefs)); 
            addConnection(new SetPropConnection<>(GotoOccTarget.PROP_TARGETS, chooser));
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Occ Targets:"), chooser);
            gb.addRow(
                guiUtil.lbl(Intl.intl("Priority Preference:"), 
                           "<html>"+Intl.intl("Defines the occupant's preference for a target based on the<br>"+
                                              "target's priority. This interacts with the <b>Distance Preference</b><br>"+
                                              "to define how the occupant chooses a target.")),
                prefs, 1.0);
            gb.addRow(
                guiUtil.lbl(Intl.intl("Distance Preference:"), 
                           "<html>"+Intl.intl("Defines the occupant's preference for a target based on the distance<br>"+
                                              "to the target. This is secondary to the <b>Priority Preference</b>,<br>"+
                                              "but also helps define how the occupant chooses a target.")),
                  choices, 1.0);
            
            
        }

    }
    
    private static class GotoOccSect1 extends EditorPanel 
    {
        private static final long serialVersionUID = 1L;

        /**
         * Tag logic and tags share one row, followed by distance preference and tracking, all
         * labelled from the properties' own display names and descriptions.
         */
        public GotoOccSect1()
        {                      
            guiComboBox<GotoOcc.TagLogic> tagLogicCombo = guiUtil.newCombo(
                (o)-> o != null 
                    ? guiUtil.encodeToHtmlLabel(o.name, o.desc)
                    : new Pair<>(Intl.intl("<mixed>"), null),
                GotoOcc.TagLogic.values());
            TagsField tagsFld = new TagsField();
            {
                tagsFld.setRequestFocusOnFailedValidate(false);
                tagsFld.setNullAllowed(true);
                tagsFld.setColumns(10);
            }
            guiComboBox<GotoOcc.DistancePref> distPrefCombo = guiUtil.newEnumCombo(GotoOcc.DistancePref.class);
            guiComboBox<GotoOcc.Tracking> trackingCombo = guiUtil.newEnumCombo(GotoOcc.Tracking.class);

            guiPanel tagsComponents = new guiPanel();
            {
                GridBagHelper gb = new GridBagHelper(tagsComponents);
                gb.addRow(tagLogicCombo, tagsFld, 1.0);
            }

            // Builds a label from a property's display name with ":" appended and its description
            // as tooltip.
            Function<INamedProp<?>,guiLabel> lbl = (prop) 
                -> guiUtil.lblHtml(
                    String.format(Intl.intl("%s:"), prop.getDisplayName()), 
                    prop.getDisplayDesc());

            GridBagHelper gb = newHelper(this);
            gb.addRow(lbl.apply(GotoOcc.PROP_TAGS),         tagsComponents, 1.0);
            gb.addRow(lbl.apply(GotoOcc.PROP_DIST_PREF),    distPrefCombo,  1.0);
            gb.addRow(lbl.apply(GotoOcc.PROP_TRACKING),     trackingCombo,  1.0);
            
            // Connections may be added after the layout because binding happens later, when the
            // section is shown.
            addConnection(new ComboPropConn<GotoOcc.TagLogic>        (new CompElementActions.DefProp(GotoOcc.PROP_TAG_LOGIC),   tagLogicCombo));
            addConnection(new ValueFieldPropConn<>                   (new CompElementActions.DefProp<>(GotoOcc.PROP_TAGS),     tagsFld,     Set.class));
            addConnection(new ComboPropConn<GotoOcc.DistancePref>    (new CompElementActions.DefProp(GotoOcc.PROP_DIST_PREF),   distPrefCombo));
            addConnection(new ComboPropConn<GotoOcc.Tracking>        (new CompElementActions.DefProp(GotoOcc.PROP_TRACKING),    trackingCombo));
        }
    }
    
    private static class GotoOccSect2 extends EditorPanel 
    {
        private static final long serialVersionUID = 1L;

        /**
         * Arrival radius, behaviour when no occupants are found and behaviour when the target is
         * unreachable.
         */
        public GotoOccSect2()
        {            
                 Function<INamedProp<Boolean>, guiMultiStateCheckBox> cb = 
                     (prop) -> {
                         guiMultiStateCheckBox result = new guiMultiStateCheckBox(
                             guiUtil.encodeToHtmlLabel(prop.getDisplayName()));
                         result.setToolTipText(
                             prop.getDisplayDesc().isEmpty()
                                 ? null
                                 : guiUtil.encodeToHtmlLabel(prop.getDisplayDesc()));
                         return result;
                     };
        
            // Starts at 0 m with a lower bound of 0.
            ValueField<UnitDouble> arrivalRadiusFld =
                MerlinValueFields.udFld(0.0, DoubleVR.above(0.0, true), SI.METER, 0);
            guiComboBox<GotoOcc.TargetNotFound>     noOccs      = guiUtil.newEnumCombo(GotoOcc.TargetNotFound.class);
            guiComboBox<GotoOcc.TargetUnreachable>  unreachable = guiUtil.newEnumCombo(GotoOcc.TargetUnreachable.class);
            
            Function<INamedProp<?>,guiLabel> lbl = (prop) 
                -> guiUtil.lblHtml(
                    String.format(Intl.intl("%s:"), prop.getDisplayName()), 
                    prop.getDisplayDesc());
                    
           GridBagHelper gb = newHelper(this);
           gb.addRow(lbl.apply(GotoOcc.PROP_ARRIVAL_RADIUS),       arrivalRadiusFld, 1.0);
           gb.addRow(lbl.apply(GotoOcc.PROP_NO_OCCUPANTS),         noOccs,          1.0);
           gb.addRow(lbl.apply(GotoOcc.PROP_UNREACHABLE),          unreachable,     1.0);
           
            addConnection(new ValueFieldPropConn<UnitDouble>    (new CompElementActions.DefProp<>(GotoOcc.PROP_ARRIVAL_RADIUS), arrivalRadiusFld, UnitDouble.class));
            addConnection(new ComboPropConn<GotoOcc.TargetNotFound>   (new CompElementActions.DefProp(GotoOcc.PROP_NO_OCCUPANTS),         noOccs));
            addConnection(new ComboPropConn<GotoOcc.TargetUnreachable>(new CompElementActions.DefProp(GotoOcc.PROP_UNREACHABLE),          unreachable));
        }
    }
	
	private static class GotoCurrentAttractorSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Tracking, arrival radius and unreachable handling of a go-to-current-attractor action,
		 * labelled from the properties.
		 */
		public GotoCurrentAttractorSect() {
			guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo = guiUtil.newEnumCombo(GotoCurrentAttractor.Tracking.class);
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
		/**
		 * Chooses which locations an abandon action gives up; items are shown with short and long
		 * descriptions.
		 */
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
		
		/**
		 * Exit chooser for a go-to-exits action.
		 */
		public GotoExitsSect() {
			ExitChooser chooser = new ExitChooser( MerlinApp.getApp().getData() );
			addConnection(new SetPropConnection<>(GotoExits.PROP_EXITS, chooser));
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(
				Intl.intl("Exits:"),
				chooser);
		}
	}
	
	// Adds the wait mode combo row shared by the wait, wait-until, wait-for-assistance and basic
	// wait sections; null is shown as <mixed>.
	@SuppressWarnings("synthetic-access")
	private static void addWaitActionMode(EditorPanel pnl, GridBagHelper gb) {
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
	
	private static class WaitUntilSect extends EditorPanel {
		private static final long serialVersionUID = -9111400939967609919L;
		
		/**
		 * Wait mode row followed by the source of the wait-until time.
		 */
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
	
	private static class BasicWaitSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Only the wait mode row, for wait actions with no more specific section.
		 */
		@SuppressWarnings("synthetic-access")
		public BasicWaitSect() {
			GridBagHelper gb = new GridBagHelper(this);
			addWaitActionMode(this, gb);
		}
	}
	
	private static class WaitForAssistanceSect extends EditorPanel {
		private static final long serialVersionUID = -8230874143773137125L;
		
		/**
		 * Wait mode row followed by the assisting teams.
		 */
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
	
	private static class AssistSect extends EditorPanel {
		private static final long serialVersionUID = -1495855788866897224L;

		/**
		 * Team that an assist action joins.
		 */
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
	
	private static class JoinOccGroupSect extends EditorPanel {
		private static final long serialVersionUID = 7643305048030384490L;

		/**
		 * Group that a join action adds the occupant to.
		 */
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
	
	private static class ChangeTagsSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Operation and tags of a change-tags action. Whether the tags field may be empty depends
		 * on the chosen operations.
		 */
		public ChangeTagsSect(MerlinData md) {
			guiComboBox<ChangeTags.Operation> opCombo = guiUtil.newCombo
				(op -> op == null ? new Pair<String,String>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(op.name, op.description),
					ChangeTags.Operation.values());
			addConnection(new ComboPropConn<>(new DefProp(ChangeTags.OPERATION), opCombo));
			TagsField tagsEd = new TagsField();
			tagsEd.setRequestFocusOnFailedValidate(false);
			tagsEd.setEmptyAllowed(false);
			tagsEd.setNullAllowed(true);
			addConnection(new TagsPropConnection(ChangeTags.TAGS, tagsEd));
			
			// Empty tags are allowed only when every locally defined operation of the bound
			// actions permits them; allMatch over no operations is true, so with nothing bound, as
			// at construction, empty tags are allowed.
			Runnable updateTagsFld = () -> {
				// empty tags are allowed only if every selected operation allows them
				boolean emptyAllowed = flattenToLocallyDefined(ChangeTags.OPERATION,getObjects()).stream()
					.map ( c -> c.getProperty(ChangeTags.OPERATION) )
					.filter ( o -> o instanceof Operation )
					.map ( o -> (Operation)o )
					.allMatch( op -> op.tagsCanBeEmpty);
				tagsEd.setEmptyAllowed(emptyAllowed);
			}; updateTagsFld.run(); // initialize empty allowed to initial state of operation selection
			
			// An extra connection that only reruns the check on bind and on every event; it writes
			// nothing. EditorPanel.bind stores the objects before binding connections, so
			// getObjects already returns the new actions here.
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
	
	private static class LookAtSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Tag logic and tags share one row, then the distance preference.
		 */
		public LookAtSect() {
			guiComboBox<LookAt.TagLogic> tagLogicCombo = guiUtil.newCombo(
				o -> o == null ? new Pair<String,String>(Intl.intl("<mixed>"),null) : guiUtil.encodeToHtmlLabel(o.name, o.desc),
				LookAt.TagLogic.values());
			TagsField tagsFld = new TagsField();
			tagsFld.setRequestFocusOnFailedValidate(false);
			tagsFld.setNullAllowed(true);
			tagsFld.setColumns(10);
			guiComboBox<LookAt.DistancePref> distPrefCombo = guiUtil.newEnumCombo(LookAt.DistancePref.class);
			guiPanel tagsComponents = new guiPanel();
			GridBagHelper gb = new GridBagHelper( tagsComponents );
			gb.addRow(tagLogicCombo, tagsFld, 1.0);
			
			Function<INamedProp<?>,guiLabel> lbl = prop -> guiUtil.lblHtml(String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc());

			// gb is reused: first it filled tagsComponents, now it lays out the section itself.
			gb = newHelper(this);
			gb.addRow(lbl.apply(LookAt.PROP_TAGS), tagsComponents, 1.0);
			gb.addRow(lbl.apply(LookAt.PROP_DIST_PREF), distPrefCombo, 1.0);
			
			addConnection(new ComboPropConn<>(new DefProp(LookAt.PROP_TAG_LOGIC), tagLogicCombo));
			addConnection(new ValueFieldPropConn<>(new DefProp<>(LookAt.PROP_TAGS), tagsFld, Set.class));
			addConnection(new ComboPropConn<>(new DefProp(LookAt.PROP_DIST_PREF), distPrefCombo));
		}
	}
	
	private static class OccTargetsSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Orientation in −360..360 degrees and a priority number for an occupant target.
		 */
		public OccTargetsSect(MerlinData md) {
			guiLabel orientLbl = guiUtil.lbl(Intl.intl("Orientation:"),
				"<html>" + Intl.intl("The orientation of the occupant when they occupy this target.<br>"
					+ "This is an angle relative to the +X axis."));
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
		 * All three target keys must be shared; RADIUS is required even though this section does
		 * not edit it.
		 */
		public static boolean testProps(Set<Object> props) {
			return props.contains(OccTarget.RADIUS)
				&& props.contains(OccTarget.ORIENT)
				&& props.contains(OccTarget.PRIORITY)
				;
		}
	}
	
	private static class AttractorGenSect extends EditorPanel {
		private static final long serialVersionUID = 1L;
		@SuppressWarnings("unchecked")
		public AttractorGenSect(MerlinData md) {
			// The editor comes from the property itself; get() expects the property to supply one.
			IValEditor<ObjsFilter<String>> allowedOccTagsEd = (IValEditor<ObjsFilter<String>>) Attractor.OCC_TAG_FILTER.newValueEditor(md, false).get();
			addConnection(new ValEditorConn<>(new DefProp(Attractor.OCC_TAG_FILTER), allowedOccTagsEd));

			IValEditor<IAttractorTime> usageTime = IAttractorTime.newEditor(md, true);
			addConnection(new ValEditorConn<>(new DefProp(Attractor.OCC_REACT_TIME), usageTime));
			
			// Checkbox for REMEMBER_OUTSIDE_AWARENESS, explained in its tooltip.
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
			// Label in the first column; the editor's add places its own components on the rest of
			// the row.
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
		 * Shown only when both the reaction time and the remember flag are shared.
		 */
		public static boolean testProps(Set<Object> props) {
			return
				props.contains(Attractor.OCC_REACT_TIME)
				&& props.contains(Attractor.REMEMBER_OUTSIDE_AWARENESS)
				;
		}
	}

    private static class AttractorAwarenessSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        /**
         * Awareness mode, radius, rooms and awareness criteria of a trigger; the radius row is
         * shown only for line-of-sight awareness and the rooms row only for room awareness.
         */
        public AttractorAwarenessSect(MerlinData md) {
            guiComboBox<Awareness> awarenessCB = guiUtil.newCombo((Awareness awareness) -> awareness == null ? new Pair(Intl.intl("<mixed>"), null)
                : new Pair(guiUtil.encodeToHtmlLabel(awareness.name), guiUtil.encodeToHtmlLabel(awareness.desc)), Awareness.values());
            addConnection(new ComboPropConn<>(new DefProp(Attractor.AWARENESS), awarenessCB));

            guiLabel radiusLbl = guiUtil.lbl(Intl.intl("Awareness Radius:"),
                Intl.intl("The maximum distance at which an occupant would be aware of this trigger."));
            // Radius has a lower bound of 0.
            MerlinUDF radiusFld = new MerlinUDF(0, UnitDoubleVR.above(0., SI.METER, false));
            addConnection(new UDPropConnection(new DefProp<>(Attractor.INFLUENCE_RADIUS), radiusFld));

            guiLabel roomsLbl = guiUtil.lbl(Intl.intl("Rooms:"), Intl.intl("The rooms in which an occupant is aware of the trigger."));
            RoomChooser roomsChooser = new RoomChooser(md);
            addConnection(new SetPropConnection<>(Attractor.ROOMS, roomsChooser));

            // conditional visibility
            addConnection(new ASinglePropConnection<guiComboBox<Awareness>>(new DefProp(Attractor.AWARENESS), awarenessCB) {
                @Override
                public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Awareness> comp) {
                }

                @Override
                public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Awareness> comp) {
                    Object val = ((IObjectProp) prop).get(MerlinApp.getApp().getData(), objs);
                    // radius
                    boolean radVisible = val instanceof Awareness && val == Awareness.LINE_OF_SIGHT;
                    radiusLbl.setVisible(radVisible);
                    radiusFld.setVisible(radVisible);

                    // room awareness
                    boolean roomVisible = val instanceof Awareness && val == Awareness.ROOMS;
                    roomsLbl.setVisible(roomVisible);
                    roomsChooser.setVisible(roomVisible);
                }
            });

            /* layout */
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(
                guiUtil.lbl(Intl.intl("Awareness:"), Intl.intl("Defines how an occupant becomes aware of the trigger.")), awarenessCB,
                1.);
            gb.addRow(radiusLbl, radiusFld, 1.);
            gb.addRow(roomsLbl, roomsChooser, 1.);
            // Adds the criteria editor row from the property's own editor.
            SelectionEditorPanel.addValueEditor(this, md, gb, Attractor.AWARENESS_CRITERIA, true);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.INFLUENCE_RADIUS) && props.contains(Attractor.AWARENESS) && props.contains(Attractor.ROOMS);
        }

    }

    // Adds a labelled row with the editor the property provides and binds it through
    // ValEditorConn; a property without an editor adds nothing.
    private static <T> void addValueEditor(EditorPanel panel, MerlinData md, GridBagHelper gb, INamedProp<T> prop, boolean inline) {
        Optional<IValEditor<T>> editor = prop.newValueEditor(md, inline);
        assert editor.isPresent();
        if (!editor.isPresent()) {
            return;
        }

        panel.addConnection(new ValEditorConn<>(new DefProp(prop), editor.get()));
        gb.add(guiUtil.lbl(prop.getDisplayName(), prop.getDisplayDesc()));
        editor.get().add(gb);
        gb.nextRow();
    }

    private static class AttractorInfluenceSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        /**
         * Influence percentage, its timeline and the ignore-susceptibility flag of a trigger.
         */
        public AttractorInfluenceSect(MerlinData md) {
            guiComboBox<InfluenceFrom> influenceFromCB = guiUtil.newCombo((InfluenceFrom influenceFrom) -> influenceFrom == null
                ? new Pair(Intl.intl("<mixed>"), null)
                : new Pair(guiUtil.encodeToHtmlLabel(influenceFrom.name), guiUtil.encodeToHtmlLabel(influenceFrom.desc)), InfluenceFrom.values());
            addConnection(new ComboPropConn<>(new DefProp(Attractor.ATTR_INFLUENCE_FROM), influenceFromCB));

            // Variant editor starting at 100 % with a lower bound of 0.
            VariantButton<UnitDouble> influence = new VariantButton<>(Intl.intl("Influence"),
                new UDVarEditor(ValueFields.udFld(100., DoubleVR.above(0., true), NonSI.PERCENT, UnitSystem.getType(10, true))));
            addConnection(new VariantProp<>(new DefProp<>(Attractor.ATTR_INFLUENCE), influence));

            guiMultiStateCheckBox ignoreSusc = new guiMultiStateCheckBox(Attractor.IGNORE_OCC_SUSC.name);
            ignoreSusc.setToolTipText(guiUtil.encodeToHtmlLabel(Attractor.IGNORE_OCC_SUSC.desc));
            addConnection(new BoolPropConnection(new DefProp<>(Attractor.IGNORE_OCC_SUSC), ignoreSusc));

            /* layout */
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(
                guiUtil.lbl(Intl.intl("Influence:"),
                    "<html>" + Intl.intl("The influence of this trigger. This is multiplied by an<br>occupant's susceptibility to triggers to create a probability<br>that this trigger will influence the occupant.")),
                influence, 1.);
            gb.addRow(guiUtil.lbl(Intl.intl("Influence Timeline:"), Intl.intl("The timeline on which the trigger's influence times are based.")), influenceFromCB);
            gb.addRow(ignoreSusc, 0);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.ATTR_INFLUENCE) && props.contains(Attractor.ATTR_INFLUENCE_FROM) && props.contains(Attractor.IGNORE_OCC_SUSC);

        }
    }

    private static class AttractorBehaviorSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        /**
         * Rank, behavior and resume flag of a trigger.
         */
        public AttractorBehaviorSect(MerlinData md) {
            MerlinComboBox<Behavior> behaviorChooser = new AttractorBehaviorChooser(md);
            addConnection(new ComboPropConn<>(new DefProp(Attractor.BEHAVIOR), behaviorChooser));

            guiIntField rankFld = new guiIntField();
            addConnection(new IntPropConn(new DefProp<>(Attractor.RANK), rankFld));

            /* layout */
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(guiUtil.lbl(Intl.intl("Rank:"),
                "<html>" + Intl.intl("Used to compare with other triggers if an occupant has multiple choices available<br>or has already started a trigger. Triggers with higher ranks are given priority<br>over those with lower and can interrupt a lower-rank trigger's behavior.")),
                rankFld, 1.);
            gb.addRow(thunderheadeng.gui.guiUtil.lbl(Intl.intl("Behavior:"), Intl.intl("The behavior used by the occupant when influenced by this trigger.")), behaviorChooser, 1.);

            guiMultiStateCheckBox requiresCompletion = new guiMultiStateCheckBox(Intl.intl("Resume if interrupted"));
            requiresCompletion.setToolTipText("<html>" + Intl.intl(
                "If the selected trigger is interrupted by another higher rank trigger with a <br><i>Resume Prior Behavior</i> action, this flag determines what happens when the <br>selected trigger's behavior is resumed: <br>If <b>checked</b>, the selected trigger's behavior resumes and is completed normally.<br>If <b>unchecked</b>, the remainder of the selected trigger's behavior is skipped, <br>replaced immediately with a <i>Resume Prior Behavior</i> action."));
            addConnection(new BoolPropConnection(new DefProp<>(Attractor.REQUIRES_COMPLETION), requiresCompletion));
            gb.addRow(requiresCompletion, 0);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.BEHAVIOR) && props.contains(Attractor.REQUIRES_COMPLETION) && props.contains(Attractor.RANK);
        }
    }

    private static class AttractorWaitAtAttractorSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        private final MerlinData d_md;

        /**
         * Wait radius and wait time at a trigger. The section is visible only when the bound
         * triggers use the wait-at-attractor behavior.
         */
        public AttractorWaitAtAttractorSect(MerlinData md) {
            d_md = md;

            CompactDistributedValPnl waitTimePnl = new CompactDistributedValPnl(Intl.intl("Wait Time"), 1);
            addConnection(new CurveConn<>(Attractor.WAIT_TIME, waitTimePnl));
            guiLabel waitTimeLbl = guiUtil.lbl(Intl.intl("Wait Time:"), Intl.intl("The amount of time to wait at the trigger."));
            // Radius has a lower bound of 0.
            MerlinUDF radiusFld = new MerlinUDF(0, DoubleVR.above(0., false));
            addConnection(new UDPropConnection(new DefProp<>(Attractor.WAIT_RADIUS), radiusFld));
            guiLabel radiusLbl = guiUtil.lbl(Intl.intl("Wait Area Radius:"), Intl.intl("Defines the radius of the wait area for the trigger."));

            /* layout */
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(radiusLbl, radiusFld, 1.);
            gb.addRow(waitTimeLbl, waitTimePnl, 1.);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.WAIT_TIME) && props.contains(Attractor.WAIT_RADIUS);
        }

        /**
         * Visible only when the combined behavior is the WAIT_AT_ATTRACTOR_BEHAVIOR object itself,
         * compared by reference; mixed behaviors hide the section.
         */
        private void updateState(Collection<ICompElement> objs) {
            Object val = new DefProp<>(Attractor.BEHAVIOR).get(d_md, objs);
            setVisible(val == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            super.bind(objs);
            updateState(objs);
        }

        /**
         * Refreshes the connections first, then visibility, so a behavior change on the same
         * triggers hides or shows the section.
         */
        @Override
        public void update(Events events) {
            super.update(events);
            updateState(getObjects());
        }
    }

    private static class ChangeProfilePropSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        /**
         * The property combo picks which profile property is changed; the value editor below is
         * rebuilt for that property's type. valEditor is a one-slot array so the lambdas and the
         * value connection share the current editor.
         */
        public ChangeProfilePropSect(MerlinData md) {
            guiComboBox<Object> combo = NewChangeProfilePropPnl.createPropCombo(true);
            IValEditor[] valEditor = new IValEditor[] { null };
            // Rebuilds the grid from scratch: the property row, then a value row with either the
            // editor or the text for mixed property types, then validates the panel.
            Runnable updateComps = () -> {
                removeAll();
                GridBagHelper gb = new GridBagHelper(this);
                gb.rowSpace = 1;
                gb.addRow(Intl.intl("Property:"), combo, 0, 1.);
                gb.add(Intl.intl("Value:"));
                if (valEditor[0] == null) {
                    gb.add(Intl.intl("<mixed property types>"), 0, 1.);
                }
                else {
                    valEditor[0].add(gb);
                }
                gb.nextRow();
                validate();
            };

            // Writes only to objects whose property differs. Both the property and its value are
            // saved for undo, and the value is reset to the new property's default. Example:
            // actions A and B with A already on the chosen property: only B changes, and B's value
            // becomes the default.
            IObjectProp<ICompElement, Object> propProp = new IObjectProp<ICompElement, Object>() {
                @Override
                public void set(MerlinData md, Collection<? extends ICompElement> objs, Object newVal) {
                    assert newVal instanceof IPropertySet.Prop;

                    IPropertySet.Prop<?> newProp = (IPropertySet.Prop<?>) newVal;
                    List<ICompElement> fobjs = CompElementActions.flattenToLocallyDefined(ChangeProfileProp.PROFILE_PROP, objs);

                    // check if anything to do
                    List<ICompElement> fobjsChanged = fobjs.stream()
                        .filter(o -> !Objects.equals(o.getProperty(ChangeProfileProp.PROFILE_PROP), newProp)).collect(Collectors.toList());
                    if (fobjsChanged.isEmpty()) {
                        return;
                    }
                    // update undo log
                    Undo.insertUndoEntry_propRestore(md, fobjsChanged, ChangeProfileProp.PROFILE_PROP);
                    Undo.insertUndoEntry_propRestore(md, fobjsChanged, ChangeProfileProp.VALUE);

                    // set values
                    fobjsChanged.forEach(o -> {
                        o.setProp(ChangeProfileProp.PROFILE_PROP, newProp);
                        // reset to default value for prop
                        o.setProp(ChangeProfileProp.VALUE, newProp.defVal);
                    });
                }

                @Override
                public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                    return Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
                }
            };
            addConnection(new ComboPropConn<>(propProp, combo));

            // Uses the panel itself as the control, so the panel's modified flag decides whether
            // commit writes.
            ASinglePropConnection<guiPanel> valueConn = new ASinglePropConnection<guiPanel>(new DefProp(ChangeProfileProp.VALUE), this) {

                @Override
                public void update(Events events) {
                    // The refresh is queued on the event thread instead of running inside the
                    // event dispatch.
                    EventQueue.invokeLater(() -> super.update(events));
                }

                // Writes the editor's value through setPropRecursive; a missing editor or a null
                // value writes nothing.
                @Override
                public void setProp(Object prop, Collection<? extends ICompElement> objs, guiPanel comp) {
                    assert valEditor[0] != null;
                    if (valEditor[0] == null) {
                        return;
                    }
                    Object val = valEditor[0].getValue();
                    if (val == null) {
                        return;
                    }
                    SelectionEditorPanel.setPropRecursive(Intl.intl("Set Value"), new DefProp(ChangeProfileProp.VALUE), objs, val);
                    ChangeProfilePropSect.this.setModified(false);
                }

                // Mixed property types leave no editor and show the placeholder. Otherwise a new
                // editor is built for the property, filled with the common value (mixed or
                // unsupported becomes null) and given a listener that marks the panel modified and
                // commits right away.
                @Override
                public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiPanel comp) {
                    Object profileProp = Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
                    if (!(profileProp instanceof INamedProp<?>)) {
                        valEditor[0] = null;
                        updateComps.run();
                        return;
                    }

                    INamedProp<?> nprop = (INamedProp<?>) profileProp;

                    valEditor[0] = nprop.newValueEditor(md, false).get();
                    Object propVal = Composite.getProperty(ChangeProfileProp.VALUE, objs);
                    if (propVal == Composite.NOT_SUPPORTED || propVal == Composite.NON_UNIFORM) {
                        propVal = null;
                    }
                    updateComps.run();
                    valEditor[0].setValue(propVal);
                    ChangeProfilePropSect.this.setModified(false);
                    valEditor[0].addValueListener(e -> {
                        ChangeProfilePropSect.this.setModified(true);
                        commit();
                    });
                }
            };
            addConnection(valueConn);
        }
    }

    private static class SpeedModifierValProp
            extends CompElementActions.DefProp<ICompElement, IVariant<UnitDouble>> {
        private final SpeedModifier.Type d_type;

        /**
         * Edits the value of the speed modifier for one modifier type, the one shown on this
         * type's card.
         */
        public SpeedModifierValProp(SpeedModifier.Type type) {
            super(IEgressOccupiable.SPEED_MODIFIER);
            d_type = type;
        }

        /**
         * Returns the stored value only when the modifier has this type; other types and
         * non-modifier values give null.
         */
        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            if (val instanceof SpeedModifier sm) {
                return sm.type == d_type ? sm.value : null;
            }
            return null;
        }

        /**
         * Writes a new modifier of this type with the given value, so editing a card also selects
         * its type.
         */
        @Override
        protected void set(
                MerlinData md, Object prop,
                ICompElement obj, IVariant<UnitDouble> newVal
        ) {
            SpeedModifier newModifier = new SpeedModifier(d_type, newVal);
            obj.setProperty(prop, newModifier);
        }
    }

  private static class CreateAttractorSect extends EditorPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Triggers to create and where to place them.
     */
    public CreateAttractorSect(MerlinData md) {
      final guiLabel attractorsLbl =
          guiUtil.lbl(
              Intl.intl("Triggers:"), Intl.intl("The set of triggers to create."));
      SetChooser<Attractor> attractorChooser =
          new SetChooser<>(
              md,
              Intl.intl("Triggers"),
              "",
              0,
              md.attractorTemplates,
              Attractor.class,
              Attractor::isTemplate);
      addConnection(new SetPropConnection<>(CreateAttractor.PROP_ATTRACTORS, attractorChooser));

      final guiLabel locationLbl =
          guiUtil.lbl(
              Intl.intl("Location:"),
              Intl.intl("The location where triggers will be placed."));
      final guiComboBox<CreateAttractor.LocationMode> locationCombo =
          guiUtil.newCombo(
              (location) ->
                  location == null
                      ? new Pair(Intl.intl("<mixed>"), null)
                      : new Pair(location.name, location.desc),
              CreateAttractor.LocationMode.values());
      // The location mode write is customised so that a fixed location always has a point stored.
      addConnection(
          new ComboPropConn<CreateAttractor.LocationMode>(
              new CompElementActions.DefProp(CreateAttractor.PROP_LOCATION), locationCombo) {
            private final CompElementActions.IObjectProp<ICompElement, Point3d>
                d_fixedLocationProp =
                    new CompElementActions.DefProp<>(CreateAttractor.PROP_FIXED_LOCATION);

            @Override
            public void setProp(
                Object prop,
                Collection<? extends ICompElement> objs,
                guiComboBox<CreateAttractor.LocationMode> comp) {
              // Same guard as ComboPropConn: a non-editable combo with no selection writes
              // nothing.
              if (!comp.isEditable() && comp.getSelectedIndex() < 0) {
                return;
              }
              CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode> locationModeProp =
                  (CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode>) prop;
              Undo.begin(Intl.intl("Set Property"));
              MerlinData md = MerlinApp.getApp().getData();
              // For FIXED_LOCATION each locally defined object without a point gets the origin,
              // after an undo entry; for other modes the fixed location is cleared.
              if (comp.getSelectedItem() == CreateAttractor.LocationMode.FIXED_LOCATION) {
                List<ICompElement> modObjs =
                    CompElementActions.flattenToLocallyDefined(
                        CreateAttractor.PROP_FIXED_LOCATION, objs);
                Undo.insertUndoEntry_propRestore(md, modObjs, d_fixedLocationProp);
                for (ICompElement obj : modObjs) {
                  if (obj.getProperty(CreateAttractor.PROP_FIXED_LOCATION) == null) {
                    obj.setProperty(CreateAttractor.PROP_FIXED_LOCATION, new Point3d());
                  }
                }
              } else {
                d_fixedLocationProp.set(md, objs, null);
              }
              // The mode itself is written after the location, within the same undo group, then
              // the combo reloads.
              locationModeProp.set(md, objs, (CreateAttractor.LocationMode) comp.getSelectedItem());
              Undo.end(MerlinApp.getApp().getData());
              initFromProp(prop, objs, comp);
            }
          });

      GridBagHelper gb = new GridBagHelper(this);

      gb.addRow(new Object[] {attractorsLbl, attractorChooser});
      gb.addRow(new Object[] {locationLbl, locationCombo});
    }
  }

  // Text for a flow rate: null gives an empty string, density-based gives <from density>, an
  // infinite limit gives <unlimited>, and a finite limit is formatted by flowFld in its units.
  // Other values are cast to Limited.
  private static String format(IEgressFlowrate value, guiUnitDoubleField flowFld) {
    if (value == null) {
      return "";
    }
    if (value instanceof IEgressFlowrate.FromDensity) {
      return Intl.intl("<from density>");
    }
    IEgressFlowrate.Limited limited = (IEgressFlowrate.Limited) value;
    if (Double.isInfinite(limited.maxVal.getValueNoUnit())) {
      return Intl.intl("<unlimited>");
    }
    flowFld.setValue(limited.maxVal);
    return flowFld.getText();
  }

  // Checkbox view of whether a custom flow rate is set.
  private static class FlowrateOverrideProp
      extends CompElementActions.DefProp<ICompElement, Boolean> {
    public FlowrateOverrideProp() {
      super(IEgressConnector.FLOWRATE);
    }

    /**
     * No flow rate gives false, a flow rate gives true, and other values such as the mixed marker
     * pass through.
     */
    @Override
    protected Object get(MerlinData md, Object prop, ICompElement obj) {
      Object val = obj.getProperty(prop);
      if (val == null) {
        return false;
      }
      if (val instanceof IEgressFlowrate) {
        return true;
      }
      return val;
    }

    @Override
    protected void set(MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
      IEgressFlowrate newFlowrate = getNewFlowrate(md, prop, obj, newVal);
      obj.setProperty(prop, newFlowrate);
    }

    /**
     * Unchecking clears the flow rate, so the simulation default applies. Checking keeps an
     * existing rate or starts from the default for the door width; a density-based default is
     * replaced by a limited rate computed from a specific flow of 1.32 in SPECIFIC_FLOW units, the
     * boundary layer and the width.
     */
    private IEgressFlowrate getNewFlowrate(
        MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
      if (!newVal) {
        return null;
      }
      IEgressFlowrate currFlowrate = (IEgressFlowrate) obj.getProperty(prop);
      if (currFlowrate != null) {
        return currFlowrate;
      }
      UnitDouble doorWidth = getDoorWidth(obj);
      IEgressFlowrate flowrate = DoorUtil.getFlowrate(md.simParams, doorWidth);
      if (flowrate instanceof IEgressFlowrate.FromDensity) {
        // a density based default has no fixed value, so start from a fixed specific flow rate
        UnitDouble sflowrate = SIUS.newud(1.32, UnitSystem.SPECIFIC_FLOW);
        return new IEgressFlowrate.Limited(
            DoorUtil.getFlowrate(sflowrate, md.simParams.doorBoundaryLayer, doorWidth));
      }
      return flowrate;
    }
  }

  // Flow rate for the combo; when none is set, the default for the door width from the simulation
  // parameters is shown.
  private static class FlowrateProp extends CompElementActions.DefProp<ICompElement, IEgressFlowrate> {
    public FlowrateProp() {
      super(IEgressConnector.FLOWRATE);
    }

    @Override
    protected Object get(MerlinData md, Object prop, ICompElement obj) {
      Object val = obj.getProperty(prop);
      if (val != null && !(val instanceof IEgressFlowrate)) {
        return val;
      }
      IEgressFlowrate flowrate = (IEgressFlowrate) val;
      if (flowrate == null) {
        assert md != null;
        SimParams sp = md.simParams;
        return DoorUtil.getFlowrate(sp, getDoorWidth(obj));
      }
      return flowrate;
    }
  }

  // Door width as UnitDouble: a Double is taken as meters, a UnitDouble as is, and anything else,
  // such as a missing or mixed value, as 0 m.
  private static UnitDouble getDoorWidth(ICompElement obj) {
    Object width = obj.getProperty(EgressDoor.WIDTH);
    if (width instanceof Double) {
      return new UnitDouble((Double) width, SI.METER);
    }
    if (width instanceof UnitDouble) {
      return (UnitDouble) width;
    }
    return new UnitDouble(0.0, SI.METER);
  }

  // Adds an override checkbox and an editable flow rate combo. The combo lists the unlimited rate,
  // accepts typed rates and is enabled only while the checkbox is checked.
  private static void addFlowrate(EditorPanel panel, GridBagHelper gb) {
    // tempFld only formats values into text for the renderer and aliases.
    final guiUnitDoubleField tempFld = new MerlinUDF(13);
    // Alias objects for the two special rates; the editor compares the field value with these by
    // reference.
    final UnitDouble UD_UNLIMITED =
        SIUS.newud(Double.POSITIVE_INFINITY, UnitSystem.FLOW);
    final UnitDouble UD_FROM_DENSITY = SIUS.newud(0.0, UnitSystem.FLOW);

    /*
     * Create a combo box that allows selecting or typing a flowrate. Its items are IEgressFlowrate objects, while the
     * value in the editor field is a UnitDouble that is converted to and from them.
     */
    final guiComboBox<IEgressFlowrate> flowrateCB =
        new guiComboBox<IEgressFlowrate>(new IEgressFlowrate[] {IEgressFlowrate.UNLIMITED}) {
          private static final long serialVersionUID = -1471184688536134285L;

          // Besides the combo's own check, validates the typed text while the combo is enabled and
          // editable; a disabled combo always passes.
          @Override
          public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
              return false;
            }
            if (!isEnabled()) {
              return true; // don't depend on invalid value if disabled
            }
            if (isEditable()) {
              Component c = getEditor().getEditorComponent();
              if (c instanceof Validateable) {
                Validateable v = (Validateable) c;
                if (!v.validateData(showWarn, allowModify)) {
                  return false;
                }
              }
            }
            return true;
          }
        };
    // Renders each item with format, using tempFld for units.
    flowrateCB.setRenderer(
        new DefaultListCellRenderer() {
          private static final long serialVersionUID = 1684955252114518199L;

          @Override
          public Component getListCellRendererComponent(
              JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(format((IEgressFlowrate) value, tempFld));
            return this;
          }
        });
    /*
     * Allow typing in the flowrate, and parse it via the guiUnitDoubleField. This ComboBoxEditor does the job of
     * extracting and converting the value typed into the field, using the guiUnitDoubleField's value aliases to
     * represent the unlimited and from-density flowrates.
     */
    flowrateCB.setEditable(true);
    flowrateCB.setEditor(
        new BasicComboBoxEditor() {
          // The editor field shows null as empty text and the two special rates as their formatted
          // names.
          @Override
          protected JTextField createEditorComponent() {
            guiUnitDoubleField flowFld = new MerlinUDF(13);
            flowFld.setBorder(null);
            flowFld.aliasValue(null, new String[] {""});
            flowFld.aliasValue(UD_UNLIMITED, new String[] {format(IEgressFlowrate.UNLIMITED, tempFld)});
            flowFld.aliasValue(UD_FROM_DENSITY, new String[] {format(IEgressFlowrate.FROM_DENSITY, tempFld)});
            return flowFld;
          }

          // Returns null for invalid or empty text, the special constants for their aliases and a
          // Limited rate for any other value.
          @Override
          public Object getItem() {
            guiUnitDoubleField flowFld = getField();
            if (!getField().validateData(true, true)) {
              return null;
            }
            UnitDouble val = (UnitDouble) flowFld.getValue();
            if (val == null) {
              return null;
            }
            if (val == UD_UNLIMITED) {
              return IEgressFlowrate.UNLIMITED;
            }
            if (val == UD_FROM_DENSITY) {
              return IEgressFlowrate.FROM_DENSITY;
            }
            return new IEgressFlowrate.Limited(val);
          }

          // Loads an item into the field: density-based as its alias, other rates as their maximum
          // value.
          @Override
          public void setItem(Object anObject) {
            guiUnitDoubleField flowFld = getField();
            UnitDouble val;
            if (anObject == null) {
              val = null;
            } else if (anObject instanceof IEgressFlowrate.FromDensity) {
              val = UD_FROM_DENSITY;
            } else {
              val = ((IEgressFlowrate.Limited) anObject).maxVal;
            }
            flowFld.setValue(val);
          }

          private guiUnitDoubleField getField() {
            return (guiUnitDoubleField) this.getEditorComponent();
          }
        });

    /*
     * Hook up this combo to the property, and add a checkbox that decides whether a custom flow rate overrides the
     * default (a null value means the default flow rate from the simulation parameters is used).
     */
    ComboPropConn<IEgressFlowrate> comboProp =
        new ComboPropConn<>(new FlowrateProp(), flowrateCB);
    panel.addConnection(comboProp);
    final guiMultiStateCheckBox overrideParentCB =
        new guiMultiStateCheckBox(Intl.intl("Flow Rate:"));
    String overrideTT =
        "<html>"
            + Intl.intl(
                "If checked, sets a custom flow rate limit for selected doors.<br>If unchecked, uses the default flow rate limit set in the <b>Simulation Parameters</b>.")
            + "</html>";
    overrideParentCB.setToolTipText(overrideTT);

    // After toggling, the combo reloads so it shows the new custom or default rate.
    panel.addConnection(
        new BoolPropConnection(new FlowrateOverrideProp(), overrideParentCB) {
          @Override
          public void apply(
              CompElementActions.IObjectProp<ICompElement, Boolean> prop,
              Collection<? extends ICompElement> objs,
              Boolean val) {
            super.apply(prop, objs, val);
            comboProp.initFromProp();
          }
        });
    // The combo is enabled only while the checkbox is checked.
    LinkStatus.link(overrideParentCB, new Component[] {flowrateCB});
    gb.addRow(new Object[] {overrideParentCB, flowrateCB, 0, 1.0});
  }

  // Checkbox, labelled Refuge Area, that says whether tag is in the tagProp set of each object.
  private static void addTagCheckBox(
      EditorPanel panel, GridBagHelper gb, IPropertySet.Prop<Set<String>> tagProp, String tag) {
    final guiMultiStateCheckBox refugeCB = new guiMultiStateCheckBox(Intl.intl("Refuge Area"));
    refugeCB.setToolTipText(
        Intl.intl("Specifies whether the component is considered a refuge area."));
    CompElementActions.IObjectProp<ICompElement, Boolean> prop =
        new CompElementActions.DefProp<ICompElement, Boolean>(tagProp) {
          // Set values give whether the tag is present; other values pass through.
          @Override
          protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            if (val instanceof Set<?>) {
              return ((Set<?>) val).contains(tag);
            }
            return val;
          }

          @Override
          public void set(
              MerlinData md,
              Collection<? extends ICompElement> objs,
              Boolean newVal) {
            // Remove any goto refuge that would now be invalid
            if (newVal != null && !newVal) {
              Collection<IEgressOccupiable> rooms =
                  MerlinUtil.flatten(objs, IEgressOccupiable.class);
              Set<IEgressOccupiable> roomsSet =
                  rooms instanceof Set ? (Set<IEgressOccupiable>) rooms : new IdentityHashSet<>(rooms);
              Set<GotoRooms> gotoRooms = new LinkedIdentityHashSet<>();
              Predicate<GotoRooms> roomTest =
                  (gr) -> gr.getFilter().equals(RefugeFilter.INSTANCE);
              Dependencies.getObjReferences(
                  md.behaviors.flatten(GotoRooms.class, roomTest),
                  IEgressOccupiable.class,
                  Filters.accept(roomsSet, ICompElement.class),
                  (obj, target) -> {
                    if (obj instanceof GotoRooms && roomTest.test((GotoRooms) obj)) {
                      gotoRooms.add((GotoRooms) obj);
                    }
                  });
              if (!gotoRooms.isEmpty()) {
                Undo.insertUndoEntry_propRestore(md, gotoRooms, GotoRooms.PROP_ROOMS);
                for (GotoRooms gr : gotoRooms) {
                  Set<IEgressOccupiable> grrooms = new LinkedIdentityHashSet<>(gr.getRooms());
                  grrooms.removeAll(roomsSet);
                  gr.setRooms(grrooms);
                }
              }
            }
            super.set(md, objs, newVal);
          }

          // Copies the set before adding or removing the tag, so the stored set is not changed in
          // place; the result is written back.
          @Override
          protected void set(MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
            Object val = obj.getProperty(prop);
            if (newVal != null && val instanceof Set<?>) {
              Set<String> tags = (Set<String>) val;
              if (newVal && !tags.contains(tag)) {
                tags = new HashSet<>(tags);
                tags.add(tag);
              } else if (!newVal && tags.contains(tag)) {
                tags = new HashSet<>(tags);
                tags.remove(tag);
              }
              obj.setProperty(prop, tags);
            }
          }
        };
    panel.addConnection(new BoolPropConnection(prop, refugeCB));
    gb.addRow(new Object[] {refugeCB, 0});
  }

  // One variant button per speed modifier type, each on a card named after the enum constant; the
  // type combo picks the type and shows its card.
  private static void addSpeedModifier(EditorPanel panel, GridBagHelper gb) {
    CardLayout cardLayout = new CardLayout();
    guiPanel cardPnl = new guiPanel(cardLayout);

    for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
      ValueField<UnitDouble> fld = MerlinValueFields.udFld(type.valueUnitType);
      // Type-specific aliases and their descriptions are added to the value field.
      for (SpeedModifier.ValueAlias alias : type.valueAliases) {
        fld.alias(alias.value, new String[] {alias.alias});
      }
      UDVarEditor velEditor = new UDVarEditor(fld);
      for (SpeedModifier.ValueAlias alias : type.valueAliases) {
        velEditor.addAdditionalMessage(alias.description);
      }

      VariantButton<UnitDouble> btn = new VariantButton<>(type.name, velEditor);

      // Each button writes through SpeedModifierValProp, so editing a card sets the modifier to
      // that type.
      panel.addConnection(new VariantProp<UnitDouble>(new SpeedModifierValProp(type), btn));

      cardPnl.add(btn, type.name());
    }

    // A null item is shown with empty text.
    guiComboBox<SpeedModifier.Type> typesCB =
        guiUtil.newCombo(
            (type) -> type == null ? new Pair("", null) : new Pair(type.name, type.shortDesc),
            SpeedModifier.Type.values());
    final ComboPropConn<SpeedModifier.Type> typeConn =
        new ComboPropConn<SpeedModifier.Type>(new SpeedModifierTypeProp(), typesCB) {
          // After loading the type, removes from the combo every type rejected by any object's
          // type filter. Items are rebuilt with listeners stripped; the selection is kept when
          // still allowed, else cleared and the cards disabled. Example: one object rejects type
          // X, so X leaves the list.
          @Override
          public void initFromProp(
              Object prop, Collection<? extends ICompElement> objs, guiComboBox<SpeedModifier.Type> comp) {
            super.initFromProp(prop, objs, comp);
            EnumSet<SpeedModifier.Type> disallowedTypes = EnumSet.noneOf(SpeedModifier.Type.class);
            for (ICompElement obj : MerlinUtil.flatten(objs, ICompElement.class)) {
              Optional<Predicate<SpeedModifier.Type>> tfilter =
                  obj.getProp(SpeedModifier.PROP_TYPE_FILTER);
              tfilter.ifPresent(
                  (filter) -> {
                    for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
                      if (!disallowedTypes.contains(type) && !filter.test(type)) {
                        disallowedTypes.add(type);
                      }
                    }
                  });
              // Stops early once every type is disallowed.
              if (disallowedTypes.size() == SpeedModifier.Type.values().length) {
                break;
              }
            }
            SpeedModifier.Type newSel = (SpeedModifier.Type) comp.getSelectedItem();
            IListenerStripper prevListeners = guiUtil.stripListeners(comp);
            comp.removeAllItems();
            for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
              if (!disallowedTypes.contains(type)) {
                comp.addItem(type);
              }
            }
            if (!disallowedTypes.contains(newSel)) {
              comp.setSelectedItem(newSel);
            } else {
              newSel = null;
            }
            comp.setModified(false);
            prevListeners.restore();
            if (newSel != null) {
              cardPnl.setEnabled(true);
              cardLayout.show(cardPnl, newSel.name());
            } else {
              cardPnl.setEnabled(false);
            }
          }
        };
    panel.addConnection(typeConn);

    gb.addRow(new Object[] {typesCB, cardPnl});
  }

    // Type of the stored speed modifier, or null when there is none.
    private static class SpeedModifierTypeProp
            extends CompElementActions.DefProp<ICompElement, SpeedModifier.Type> {
        public SpeedModifierTypeProp() {
            super(IEgressOccupiable.SPEED_MODIFIER);
        }

        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            if (val instanceof SpeedModifier mod) {
                return mod.type;
            }
            return null;
        }

        @Override
        protected void set(
                MerlinData md, Object prop,
                ICompElement obj, SpeedModifier.Type newVal
        ) {
            SpeedModifier newModifier = getNewSpeedModifier(md, prop, obj, newVal);
            obj.setProperty(prop, newModifier);
        }

        /**
         * Keeps the current modifier when its type already matches; otherwise starts the new type
         * with its default value.
         */
        private SpeedModifier getNewSpeedModifier(
                MerlinData md, Object prop,
                ICompElement obj, SpeedModifier.Type newVal
        ) {
            Object currObj = obj.getProperty(prop);
            if (currObj instanceof SpeedModifier currModifier) {
                if (currModifier.type == newVal) {
                    return currModifier;
                }
            }

            return new SpeedModifier(newVal, SpeedModifier.newValForType(newVal));
        }
    }

    private static class RampSect
            extends EditorPanel {
        private static final long serialVersionUID = 8041411753500460637L;

        /**
         * Read-only slope, slope angle and length of a ramp.
         */
        public RampSect() {
            guiDoubleField fldSlope = new guiDoubleField();
            fldSlope.setEditable(false);
            addConnection(
                    new DoublePropConn(
                            new CompElementActions.DefProp<>(EgressCorridor.SLOPE),
                            fldSlope));

            guiUnitDoubleField fldSlopeAngle = new MerlinUDF(7);
            fldSlopeAngle.setEditable(false);
            addConnection(new SlopeAngleConn(fldSlopeAngle));

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(EgressCorridor.LENGTH),
                            fldLen));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Incline Angle:"), fldSlopeAngle);
            gb.addRow(Intl.intl("Incline (rise/run):"), fldSlope);
            gb.addRow(Intl.intl("Length:"), fldLen);
        }

        /**
         * Shows the stored rise/run slope as an angle.
         */
        private static class SlopeAngleConn
                extends UDPropConnection {
            public SlopeAngleConn(guiUnitDoubleField field) {
                super(new CompElementActions.DefProp<>(EgressCorridor.SLOPE), field);
            }

            @Override
            public void initFromVal(
                    Object val,
                    guiValueField<UnitDouble> comp
            ) {
                // Only Double slopes are converted; mixed values pass through.
                if (val instanceof Double) {
                    val = getSlopeAngle(((Double) val).doubleValue());
                }
                super.initFromVal(val, comp);
            }
        }

        /**
         * NaN passes through in radians. Example: slope 0.0833 gives atan ≈ 0.0831 rad, about 4.76
         * degrees.
         */
        public static UnitDouble getSlopeAngle(double slope) {
            if (Double.isNaN(slope)) {
                return new UnitDouble(slope, SI.RADIAN);
            }

            double slopeAngle = Math.atan(slope);
            return new UnitDouble(slopeAngle, SI.RADIAN);
        }
    }

    private static class StairSect
            extends EditorPanel {
        private static final long serialVersionUID = -5785590882396541290L;

        /**
         * Riser and tread are editable; the length is read-only.
         */
        public StairSect() {
            guiUnitDoubleField fldRiser = new MerlinUDF(6);
            IPropConnection connRiser =
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(EgressStair.TREAD_RISE),
                            fldRiser);

            addConnection(connRiser);

            guiUnitDoubleField fldTread = new MerlinUDF(6);
            IPropConnection connTread =
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(EgressStair.TREAD_RUN),
                            fldTread);

            addConnection(connTread);

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(
                    new UDPropConnection(
                            new CompElementActions.DefProp<>(EgressCorridor.LENGTH),
                            fldLen));

            GridBagHelper gb = new GridBagHelper(this);

            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Riser:"), fldRiser);
            gb.addRow(Intl.intl("Tread:"), fldTread);
            gb.addRow(Intl.intl("Length:"), fldLen);
        }
    }

    private static class BoundsSect
            extends EditorPanel {
        private static final long serialVersionUID = -6736958249381526284L;

        private guiTextField d_xBoundsFld;
        private guiTextField d_yBoundsFld;
        private guiTextField d_zBoundsFld;

        private volatile Thread d_lastUpdaterThread = null;

        /**
         * Read-only X, Y and Z bounds fields. Bounds are computed on a background thread and shown
         * on the event thread.
         */
        public BoundsSect() {
            setPreferredSize(new Dimension(150, 70));

            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();

            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);

            Dimension preferredSize = d_xBoundsFld.getPreferredSize();
            // Example: 100 px becomes 130 px.
            preferredSize.width *= 1.3;

            d_xBoundsFld.setPreferredSize(preferredSize);
            d_yBoundsFld.setPreferredSize(preferredSize);
            d_zBoundsFld.setPreferredSize(preferredSize);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;
            gb.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);

            addConnection(new Updater());
        }

        /**
         * Adds the three fields to another grid, as in the corridor info dialog, which removes
         * them from this panel.
         */
        public void addToLayout(GridBagHelper gb) {
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);
            gb.popSpacing();
        }

        /**
         * Unites the bounds of the geometry sources in objs and formats each axis in the
         * application's length unit. The section is hidden when the box is not valid.
         */
        private void updateMinMax(Set<ICompElement> objs) {
            AABox bb = new AABox();

            if (objs != null) {
                for (ICompElement ice : objs) {
                    if (ice instanceof IMerlinGeomSrc) {
                        AABox box = ((IMerlinGeomSrc) ice).getBounds();
                        bb.add(box);
                    }
                }
            }

            final Unit u = Geometry.LENGTH_UNIT;

            Point3d boundsMin = bb.getMin();
            Point3d boundsMax = bb.getMax();
			
			// Show "Xmin" "Xmax" etc. in app length units
			UnitSystem us = MerlinApp.getApp().getUnitSystem();
			final Unit length = us.getLength();

            // Formats a min/max pair as text in the app length unit.
            BiFunction<Double, Double, String> formatBounds = (min, max) -> {
                // An empty box has min above max, shown as <unknown>; an extent of at least
                // Double.MAX_VALUE is shown as <infinite>.
                if (min > max) { // empty bounds
                    return Intl.intl("<unknown>");
                }
                else if (max - min >= Double.MAX_VALUE) {
                    return Intl.intl("<infinite>");
                }

                // Example: min 0 and max 3.5 in the geometry unit, with meters as app unit, gives
                // "0.00 m, 3.50 m".
                return (String.format("%1.2f %s, %1.2f %s",
                        UnitDouble.convert(min, u, length), length,
                        UnitDouble.convert(max, u, length), length));

            };

            TriConsumer<guiTextField, Double, Double> updateFld =
                    (fld, min, max) -> {
                        String boundsStr = formatBounds.apply(min, max);
                        fld.setText(boundsStr);
                        fld.setToolTipText(boundsStr);
                        fld.setCaretPosition(0);
                    };

            updateFld.accept(d_xBoundsFld, boundsMin.x, boundsMax.x);
            updateFld.accept(d_yBoundsFld, boundsMin.y, boundsMax.y);
            updateFld.accept(d_zBoundsFld, boundsMin.z, boundsMax.z);

            setVisible(bb.isValid());
        }

        /**
         * Starts a new updater thread on bind and on each event; release clears the latest thread
         * so pending updaters stop.
         */
        private class Updater
                implements IPropConnection {
            @Override
            public void bind(Collection<ICompElement> objs) {
                update(null);
            }

            @Override
            public void commit() {
                // nop
            }

            @Override
            public void release() {
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                d_lastUpdaterThread = new Thread(new PropUpdater());
                d_lastUpdaterThread.start();
            }
        }

        private class PropUpdater
                implements Runnable {
            public PropUpdater() {
            }

            @Override
            public void run() {
                // An updater that is no longer the latest returns without updating.
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return;
                }

                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The current selection is read on the event thread when the update runs,
                        // not the objects given to bind.
                        MerlinSelectionModel sel = MerlinApp.getApp().getData().selection;
                        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
                        updateMinMax(objs);
                    }
                });
            }
        }
    }

    // Read-only total of the floor-plan areas of the measurement regions in the selection.
    private static class MsrRegionAreaProp
            implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {
        @Override
        public void set(
			MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal
        ) {
            // nop
        }

        /**
         * No regions gives NOT_SUPPORTED. Example: regions of 10 and 15 give 25 in the area unit.
         */
        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
            Collection<MeasurementRegionObj> regions =
				MerlinUtil.flatten(objs, MeasurementRegionObj.class);

            if (regions.isEmpty()) {
                return ICompElement.NOT_SUPPORTED;
            }

            UnitDouble totArea = new UnitDouble(0.0, Geometry.AREA_UNIT);
            for (MeasurementRegionObj obj : regions) {
                totArea = totArea.add(obj.getXYArea());
            }
            return totArea;
        }
    }


    // Refuge checkbox, speed modifier and capacity rows for rooms.
    private static class RoomPropSect
            extends EditorPanel {
        private static final long serialVersionUID = -7690179246229293050L;

        public RoomPropSect() {
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;

            addTagCheckBox(this, gb, IEgressComp.OCC_TAGS, PredefTags.SAFE.name);

            addSpeedModifier(this, gb);
            addCapacityEditor(this, gb);
        }
    }

    private static class RoomInfoSect
            extends EditorPanel {
        private static final long serialVersionUID = -7471856652914712994L;

        private guiUnitDoubleField d_fldArea;
        private guiIntField d_fldOccs;
        private guiUnitDoubleField d_fldDens;

        private volatile Thread d_lastUpdaterThread = null;

        private guiLabel d_labArea;
        private guiLabel d_labOccs;
        private guiLabel d_labDens;

        /**
         * Read-only area, person count and density of the bound rooms.
         */
        public RoomInfoSect() {
            d_labArea = new guiLabel(Intl.intl("Area:"));

            d_fldArea = new MerlinUDF(4);
            d_fldArea.setEditable(false);

            d_labOccs = new guiLabel(Intl.intl("Pers:"));

            d_fldOccs = new guiIntField(0);
            d_fldOccs.setEditable(false);

            d_labDens = new guiLabel(Intl.intl("Density:"));

            d_fldDens = new MerlinUDF(3);
            d_fldDens.setEditable(false);

            Dimension preferredSize = d_fldArea.getPreferredSize();
            // Example: 100 px becomes 115 px.
            preferredSize.width *= 1.15;

            d_fldArea.setPreferredSize(preferredSize);
            d_fldOccs.setPreferredSize(preferredSize);
            d_fldDens.setPreferredSize(preferredSize);

            guiPanel p = new guiPanel(new GridBagLayout());

            GridBagUtil.add(p, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0, 17);

            GridBagUtil.add(p, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);

            GridBagUtil.add(p, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0.0, 0.0, 17);
            GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0.0, 0.0, 17);


            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);

            addConnection(new Updater());
        }

        /**
         * Adds the labels and fields to another grid, as in the corridor info dialog.
         */
        public void addToLayout(GridBagHelper gb) {
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(d_labArea, d_fldArea, 1.0, 0);
            gb.addRow(d_labOccs, d_fldOccs, 1.0, 0);
            gb.addRow(d_labDens, d_fldDens, 1.0, 0);
            gb.popSpacing();
        }

        /**
         * bind stores the objects and starts an updater; release empties them and stops pending
         * updaters.
         */
        private class Updater
                implements IPropConnection {
            private Collection<ICompElement> d_objs;

            @Override
            public void bind(Collection<ICompElement> objs) {
                d_objs = objs;
                update(null);
            }

            @Override
            public void commit() {
            }

            @Override
            public void release() {
                d_objs = Collections.EMPTY_LIST;
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
        }

        /**
         * Sums a UnitDouble property over the leaves of objs; null and NOT_SUPPORTED are skipped,
         * and an empty sum gives 0 in defUnit. Returns null as soon as this thread is no longer
         * the latest.
         */
        private UnitDouble accumulateUD(Object prop,
                                        Collection<ICompElement> objs,
                                        Unit defUnit) {
            UnitDouble udSum = null;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);
            for (ICompElement leaf : dColl) {
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return null;
                }

                Object property = leaf.getProperty(prop);
                if (property != null && property != ICompElement.NOT_SUPPORTED) {
                    UnitDouble ud = (UnitDouble) property;
                    if (udSum == null) {
                        udSum = ud;
                    }
                    else {
                        udSum = udSum.add(ud);
                    }
                }
            }

            if (udSum == null) {
                udSum = new UnitDouble(0, defUnit);
            }
            return udSum;
        }

        /**
         * Same as accumulateUD for integer properties; returns 0 once superseded.
         */
        private int accumulateInt(Object prop,
                                  Collection<ICompElement> objs) {
            int sum = 0;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);
            for (ICompElement leaf : dColl) {
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return 0;
                }

                Object property = leaf.getProperty(prop);
                if (property != null && property != ICompElement.NOT_SUPPORTED) {
                    Integer i = (Integer) property;
                    if (i != null) {
                        sum += i.intValue();
                    }
                }
            }

            return sum;
        }

        private class PropUpdater
                implements Runnable {
            private final Collection<ICompElement> d_elements;

            public PropUpdater(Collection<ICompElement> elements) {
                d_elements = elements;
            }

            /**
             * Works under a read lock and checks again that it is still the latest before using
             * the sums.
             */
            @Override
            public void run() {
                MerlinData md = MerlinApp.getAppData();
                try (MerlinData.ReadLock lock = md.lockRead()) {
                    UnitSystem us = MerlinApp.getApp().getUnitSystem();
                    Unit areaUnit = us.getUnit(UnitSystem.AREA);

                    UnitDouble area = accumulateUD(IEgressOccupiable.AREA, d_elements, areaUnit);
                    int occs = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);

                    if (d_lastUpdaterThread != Thread.currentThread()) {
                        return;
                    }

                    // Example: 20 occupants over 40 in the app area unit give 0.5 in the app
                    // density unit.
                    double a = area.getValue(areaUnit);
                    UnitDouble dens = new UnitDouble(occs / a, us.getUnit(UnitSystem.OCC_DENSITY));

                    // Fields are set on the event thread.
                    EventQueue.invokeLater(() -> {
						d_fldArea.setValue(area);
						d_fldOccs.setValue(occs);
						d_fldDens.setValue(dens);
					});
                }
            }
        }

    }
   // Button that shows a capacity and edits it in a dialog.
   public static class CapacityEditor extends HTMLBtn implements Modifiable,
                                                                 IValEditor<IOccCount>,
                                                                 UnitUpdatableComponent
      {
      private static final long serialVersionUID = -8981797637304025722L;
      private IOccCount d_count;
      private boolean d_modified = false;
      private guiPanel d_pnl = null;
   
      /**
       * A click opens the occupancy panel in a dialog. On OK with a different count the value is
       * set, marked modified and announced as a value property change, which commits the
       * connection.
       */
      public CapacityEditor()
         {
         super("");
   
         // Registers so the text is rebuilt when the unit system changes.
         UnitUpdator.addComp(this);
         addActionListener(e ->
            {
            guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this),
                                          Intl.intl("Capacity"),
                                          9);
   
            MerlinApp app = MerlinApp.getApp();
            MerlinData md = app.getData();
            OccupancyPanel occupancyPnl = new OccupancyPanel(app, md);
            occupancyPnl.set(d_count, md);
   
            d_pnl = occupancyPnl.getCountPanel();
            dlg.getDialogPane().add(d_pnl);
   
            boolean ok = (dlg.doModal() == 1);
            if (ok)
               {
               IOccCount newCount = occupancyPnl.getCount();
               if (Objects.equals(newCount, d_count) == false)
                  {
                  IOccCount oldVal = d_count;
                  // setValue clears the modified flag, so setModified(true) must follow it.
                  setValue(newCount);
                  setModified(true);
                  firePropertyChange("value", oldVal, newCount);
                  }
               }
            });
   
         update();
         }
   
      /***********************************************************************************************
       * {@inheritDoc}
       */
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
      public Class<IOccCount> getType()
         {
         return IOccCount.class;
         }
   
      @Override
      public boolean isModified()
         {
         return d_modified;
         }
   
      @Override
      public void setModified(boolean modified)
         {
         d_modified = modified;
         }
   
      @Override
      public void setValue(IOccCount count)
         {
         if (Objects.equals(count, d_count))
            return;
         
         d_count = count;
         update();
         setModified(false);
         }
   
      @Override
      public IOccCount getValue()
         {
         return d_count;
         }
      
      /**
       * The mixed text is escaped because the button renders HTML.
       */
      public void update()
         {
         setText(d_count != null ?
                  format(d_count) :
                  Intl.intl("&lt;mixed&gt;"));
         }
   
      /**
       * Constant counts show as "N pers", area counts through the occupant area renderer, others
       * by toString.
       */
      public static String format(IOccCount count)
         {
         if (count instanceof ConstOccCount)
            return String.format(Intl.intl("%d pers"), ((ConstOccCount)count).count);
   
         if (count instanceof IOccArea)
            return OccAreaListCellRenderer.getOccAreaString((IOccArea)count, MerlinApp.getApp().getUnitSystem());
   
         return count.toString();
         }
   
      @Override
      public void update(Unit newUnit)
         {
         update();
         }
   
      @Override
      public Unit getDisplayUnit()
         {
         return SI.METER;
         }
      }

   /**
    * A property connection which sets a property to the value from a specified editor control.
    * 
    * @param <T> the property and editor value type.
    * @param <CompT> the editor component type.
    * @see ASinglePropConnection
    */
   public static class ValEditorConn<T, CompT extends JComponent> extends
      ASinglePropConnection<JComponent> implements Observer
      {
      private final IValEditor<T> d_editor;

      /**
       * overrideEnter defaults to true and controls whether Enter commits.
       */
      public ValEditorConn(CompElementActions.IObjectProp<ICompElement, T> prop, IValEditor<T> editor)
         {
         this(prop, editor, true);
         }

      public ValEditorConn(CompElementActions.IObjectProp<ICompElement, T> prop, IValEditor<T> editor, boolean overrideEnter)
         {
         super(prop, editor.getComponent(), overrideEnter);
         d_editor = editor;

         d_editor.addValueListener(e -> onControlChanged());
         // Also observes the model, so update refreshes the editor.
         MerlinApp.getApp().getData().getEvents().addObserver(this);
         }

      /**
       * {@inheritDoc}
       */
      @Override
      public void update(Observable o, Object arg)
         {
         onControlChanged();
         }

      /**
       * {@inheritDoc}
       */
      @Override
      public void initFromProp(Object propObj,
                               Collection<? extends ICompElement> objs,
                               JComponent comp)
         {
         // Values of another type load as null.
         CompElementActions.IObjectProp objProp = (CompElementActions.IObjectProp)propObj;
         Object obj = objProp.get(MerlinApp.getApp().getData(), objs);
         Class<T> type = d_editor.getType();
         d_editor.setValue(type.isInstance(obj) ? type.cast(obj) : null);
         if (!(comp instanceof Modifiable))
            return;
         ((Modifiable)comp).setModified(false);
         }

      /**
       * A null value is not written.
       */
      public void setProp(Object propObj,
          Collection<? extends ICompElement> objs,
          Object val)
         {
         CompElementActions.IObjectProp objProp = (CompElementActions.IObjectProp)propObj;
         if (val != null)
            {
            setPropRecursive(Intl.intl("Edit Property"), objProp, objs, val);
            }
         }

      @Override
      public void setProp(Object propObj,
                          Collection<? extends ICompElement> objs,
                          JComponent comp)
         {
         setProp(propObj, objs, (Object)d_editor.getValue());
         }
      }


   // Capacity editor with a checkbox for whether capacity is enabled.
   private static void addCapacityEditor(EditorPanel panel, GridBagHelper gb)
      {
      CapacityEditor editor = new CapacityEditor();
      CompElementActions.DefProp<ICompElement, IOccCount> prop = new CompElementActions.DefProp<>(AEgressComp.PROP_CAPACITY);
      ValEditorConn<IOccCount, ?> connection = new ValEditorConn<IOccCount, CapacityEditor>(prop, editor);
      panel.addConnection(connection);

      guiMultiStateCheckBox enableCapacityCb = new guiMultiStateCheckBox(Intl.intl("Capacity:"));
      final String enableCapacityTT =
         "<html>"
         + Intl.intl("If checked, sets a custom capacity limit for selected components.<br>"
                     + "If unchecked, no capacity limit is used for selected components.")
         + "</html>";
      enableCapacityCb.setToolTipText(enableCapacityTT);
      // After toggling, the capacity reloads from the property.
      panel.addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(AEgressComp.PROP_CAPACITY_ENABLED), enableCapacityCb)
         {
         @Override
         public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop,
             Collection<? extends ICompElement> objs,
             Boolean val)
            {
            super.apply(prop, objs, val); 
         
            // refresh the capacity editor from the property
            connection.initFromProp();
            }
         });
      // The editor is enabled only while the checkbox is checked.
      LinkStatus.link(enableCapacityCb, editor);

      gb.addRow(enableCapacityCb, editor, 0, 1.0);
      }

   // Open or closed state of a corridor door.
   private static void addCorridorDoorState(EditorPanel pnl, GridBagHelper gb)
      {
      VariantButton<Boolean> stateBtn =
            new VariantButton<>(Intl.intl("Door State"),
                                new DiscreteVarEditor<>(true, Intl.intl("Open"),
                                                        false, Intl.intl("Closed")));
      pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));
      gb.addRow(Intl.intl("State:"), stateBtn, 1.0, 0);
      }

   // Door state from all direction choices of EgressDoorDir.
   private static void addConnectorState(EditorPanel pnl, GridBagHelper gb)
   {
   VariantButton<EgressDoorDir> stateBtn =
         new VariantButton<>(Intl.intl("Door State"),
                             new DiscreteVarEditor<>(EgressDoorDir.getMap(cs -> true)));
   pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));
   gb.addRow(Intl.intl("State:"), stateBtn, 1.0, 0);
   }
   
   private static class BlockageSect extends EditorPanel
      {
      private static final long serialVersionUID = -5590512196812592313L;

      /**
       * Speed modifier row for obstacles.
       */
      public BlockageSect()
         {
         guiPanel p = new guiPanel(new GridBagLayout());
         GridBagHelper gb = new GridBagHelper(p);
         gb.rowSpace = 1;

         addSpeedModifier(this, gb);
         
         setLayout(new BorderLayout());
         add(p, BorderLayout.CENTER);
         }
      }
   
   private static class BlockageVisSect extends EditorPanel
      {
      private static final long serialVersionUID = -1690783360723324239L;
      private final Runnable d_updateControls;

      /**
       * Display type of an obstacle; the pick button and link checkbox show only when the type is
       * CAD geometry.
       */
      public BlockageVisSect()
         {
         guiComboBox<EgressBlockage.DisplayType> displayType = guiUtil.newCombo(type ->
            type == null ? new Pair<>(Intl.intl("<mixed>"), "") : new Pair<>(type.name, type.desc),
                                                                 EgressBlockage.DisplayType.values());
         // Saves full restore state for undo.
         CompElementActions.DefProp<ICompElement, EgressBlockage.DisplayType> dtProp = newRestoreProp(EgressBlockage.DISPLAY_TYPE);
         addConnection(new ComboPropConn<>(dtProp, displayType));

         guiLabel importLbl = new guiLabel(Intl.intl("Imported geometry:"));
         JButton pickImportBtn = new JButton(Intl.intl("Pick"));
         pickImportBtn.setToolTipText(Intl.intl("Picks the imported geometry from the scene."));
         pickImportBtn.addActionListener(e -> pickImportGeom());
         
         guiMultiStateCheckBox linkSearchGeom = new guiMultiStateCheckBox(Intl.intl("Link shape to CAD geometry"));
         linkSearchGeom.setToolTipText(
               "<html>" + Intl.intl("If checked, the shape of the obstacle is defined by the CAD geometry.<br>"
                                  + "If unchecked, the shape of the obstacle must be defined explicitly."));
         addConnection(new BoolPropConnection(newRestoreProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH),
                                              linkSearchGeom));
         
         GridBagHelper gb = new GridBagHelper(this);
         gb.rowSpace = 1;
         gb.addRow(guiUtil.lbl(Intl.intl("Results display:"),
                               Intl.intl("Controls the appearance of the obstacle in Results.")),
                   displayType);
         gb.addRow(importLbl, pickImportBtn, 1.0);
         gb.addRow(linkSearchGeom, 0);
         gb.addRow();
         
         // Reads the display type of the bound obstacles; only CAD_GEOM shows the extra controls,
         // and mixed values hide them.
         d_updateControls = () -> 
            {
            Object val = dtProp.get(MerlinApp.getApp().getData(), getObjects());
            boolean imported = (val instanceof EgressBlockage.DisplayType && val == EgressBlockage.DisplayType.CAD_GEOM);
            linkSearchGeom.setVisible(imported);
            importLbl.setVisible(imported);
            pickImportBtn.setVisible(imported);
            };
         }

      @Override
      public void update(Events events)
         {
         super.update(events);
         
         d_updateControls.run();
         }

      /**
       * Starts picking imported geometry in the model view; the selected obstacles are captured
       * now. A pick asks three questions and then sets the obstacles' CAD geometry in one undo
       * step.
       */
      public void pickImportGeom()
         {
         ModelView mv = MerlinApp.getApp().getModelView();
         if (mv == null)
            return;
         
         List<ICompElement> objs = new ArrayList<>(getObjects());
         List<EgressBlockage> blockages = new ArrayList<>(theUtil.filter(objs, EgressBlockage.class));
         mv.startChoosingPoints(new IPointPickListener()
            {
            @Override
            public void stopPicking()
               {
               }

            @Override
            public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool)
               {
               return new Pair<>(SnapMode.FILTERED_ONE_PASS, (IIsectFilter)new DefaultFilter(ImportedGeom.class));
               }

            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p)
               {
               if (!(source instanceof ImportedGeom))
                  return; 
               ImportedGeom ig = (ImportedGeom)source;
               
               MerlinOpImpl op = new MerlinOpImpl((app,md) ->
                  {
                  try
                     {
                     List<Pair<EgressBlockage, DisplayGeom>> newBlkgGeoms = new ArrayList<>();

                     Runnable deleteSource = () -> {};
                     final boolean moveToObjs;
                     final boolean overwriteExisting;
                     Predicate<EgressBlockage> testHasCadGeom =
                        o -> o.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
                               !o.getProp(EgressBlockage.CAD_GEOM).get().node.isGeomEmpty(false);

                     // Only yes or no continue; cancel or a closed dialog aborts.
                     IntPredicate testYesNoResult = option -> (option == JOptionPane.YES_OPTION || option == JOptionPane.NO_OPTION);

                     // ask about overwriting imported geom on existing blockages
                     if (blockages.stream().anyMatch(testHasCadGeom))
                        {
                        int option = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                                                        Intl.intl("Do you want to overwrite the existing imported geometry in the selected obstacles?"),
                                                                                        Intl.intl("Overwrite Existing Imported Geometry?"),
                                                                                        JOptionPane.YES_NO_CANCEL_OPTION,
                                                                                        JOptionPane.QUESTION_MESSAGE));
                        if (!testYesNoResult.test(option))
                           return;
                        overwriteExisting = (option == JOptionPane.YES_OPTION);
                        // Returns when the user declines overwriting and every selected obstacle
                        // already has CAD geometry.
                        if (overwriteExisting == false && theUtil.filter(blockages, testHasCadGeom).isExclusive())
                           return;  // not overwriting any blockages, so do nothing
                        }
                     else
                        overwriteExisting = false;
                     
                     // Bounds of the obstacle's search geometry, falling back to the set search
                     // geometry when it differs.
                     Function<EgressBlockage, AABox> getUsefulSearchBounds = (EgressBlockage blkg) ->
                        {
                        AABox bounds = blkg.getSearchGeom().getBoundingBox(new AABox());
                        if (bounds.isValid())
                           return bounds;
                        if (blkg.getSetSearchGeom() != blkg.getSearchGeom())
                           bounds = blkg.getSetSearchGeom().getBoundingBox(new AABox());
                        return bounds;
                        };
                     Predicate<EgressBlockage> testHasValidSearchGeom =
                           o -> getUsefulSearchBounds.apply(o).isValid();

                     // ask about moving geometry
                     if (blockages.stream().anyMatch(testHasValidSearchGeom))
                        {
                        int option = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                                                        Intl.intl("Would you like to move the imported geometry to the selected obstacle's location?"),
                                                                                        Intl.intl("Move Imported Geometry?"),
                                                                                        JOptionPane.YES_NO_CANCEL_OPTION,
                                                                                        JOptionPane.QUESTION_MESSAGE));
                        if (!testYesNoResult.test(option))
                           return;
                        moveToObjs = (option == JOptionPane.YES_OPTION);
                        }
                     else
                        moveToObjs = false;

                     // ask about deleting
                     int deleteOption = (Integer)md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                           String.format(Intl.intl("Do you want to delete the source object, \"%s\"?"), ig.getName()),
                           Intl.intl("Delete Imported Object?"),
                           JOptionPane.YES_NO_CANCEL_OPTION,
                           JOptionPane.QUESTION_MESSAGE));
                     if (!testYesNoResult.test(deleteOption))
                        return;
                     boolean delSource = (deleteOption == JOptionPane.YES_OPTION);
                     if (delSource)
                        {
                        Pair<Delete.DelStatus, Runnable> delResult = Delete.startUiDelete(app, md, Collections.singleton(ig), false);
                        if (delResult.v1 == Delete.DelStatus.CANCELLED)
                           return;
                        deleteSource = delResult.v2;
                        }
                     
                     // Reference point is the bottom centre of the imported geometry's bounds.
                     final AABox igBounds = (moveToObjs) ? ig.getBounds() : new AABox();
                     Point3d igCenter = new Point3d(igBounds.getCenter());
                     igCenter.z = igBounds.getMinZ();
                     for (EgressBlockage blkg : blockages)
                        {
                        if (overwriteExisting == false && testHasCadGeom.test(blkg))
                           continue;

                        if (moveToObjs == true && testHasValidSearchGeom.test(blkg))
                           {
                           // Linked CAD geometry with valid bounds keeps its bottom centre;
                           // otherwise the centre of the search bounds.
                           Supplier<Point3d> getMoveDest = () ->
                              {
                              if ((blkg.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM) &&
                                  blkg.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get())
                                 {
                                 // if linked CAD geometry exists, keep its location
                                 DisplayGeom dg = blkg.getProp(EgressBlockage.CAD_GEOM).get();
                                 AABox bounds = dg.node.getBoundingBox(new AABox());
                                 if (bounds.isValid())
                                    {
                                    Point3d c = bounds.getCenter();
                                    c.z = bounds.getMinZ();
                                    return c;
                                    }
                                 }
                              return getUsefulSearchBounds.apply(blkg).getCenter();
                              };

                           Point3d moveDest = getMoveDest.get();
                           // Example: bottom centre (0, 0, 0) and destination (5, 2, 3) give a
                           // translation of (5, 2, 3).
                           ITransform xform = TransformUtil.translate(Util3D.vector(igCenter, moveDest));
                           IGeomNode blkgCad = ig.getGeom().quickTransform(xform.getInfo());
                           newBlkgGeoms.add(new Pair<>(blkg, new DisplayGeom(blkgCad, ig.getDisplayProps())));
                           }
                        else
                           newBlkgGeoms.add(new Pair<>(blkg, ig.getDisplayGeom()));
                        }

                     try (MerlinData.WriteLock l = md.lockWrite())
                        {
                        Undo.begin(Intl.intl("Set obstacle imported geometry"));
                        Undo.insertUndoEntry_restore(md, newBlkgGeoms.stream()
                                                                     .map(e -> e.v1)
                                                                     .collect(Collectors.toList()));
                        for (Pair<EgressBlockage, DisplayGeom> entry : newBlkgGeoms)
                           entry.v1.setProp(EgressBlockage.CAD_GEOM, entry.v2);
                        // The optional delete runs inside the same undo group.
                        deleteSource.run();
                        Undo.end(md);
                        }
                     }
                  finally
                     {
                     // Picking stops however the op ends.
                     mv.stopChoosingPoints();
                     stopPicking();
                     }
                  });
               UIHook.run(MerlinApp.getApp().getActiveFrame(), "Set obstacle imported geometry",
                          op, 4);
               }
            });
         }
      }
   
   // DefProp whose undo entry restores the full state of each restorable target.
   private static <ObjT extends ICompElement, PropT> CompElementActions.DefProp<ObjT, PropT> newRestoreProp(Object prop)
      {
      return new CompElementActions.DefProp<ObjT, PropT>(prop)
         {
         @Override
         protected void saveState(MerlinData md, Object prop, Collection<? extends ObjT> objs, PropT newVal)
            {
            List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
            Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
            }
         };
      }
    /**
     * Marks the floor priority chooser as applicable only for EVAC elevators
     */
    private static class ElevatorPriorityTypeConn extends ASinglePropConnection<PriorityChooser<Floor>>
    {
        /**
         * Shows the floor priority chooser as applicable only when the bound elevators are all
         * EVAC; a mixed type is not EVAC.
         */
        public ElevatorPriorityTypeConn(Object prop, PriorityChooser<Floor> control)
        {
            super(prop, control);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
        {
            Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
            comp.setApplicable(type.equals(ElevatorType.EVAC));
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
        {
            Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
            comp.setApplicable(type.equals(ElevatorType.EVAC));
        }
    }

    public static class VariantProp<ValType> extends ASinglePropConnection<HTMLBtn>
    {
        private final VariantButton<ValType> d_varEditor;
        private boolean d_modified;

        /**
         * Tracks its own modified flag, set when the button fires a value change, then commits and
         * reloads.
         */
        public VariantProp(CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prop,
            VariantButton<ValType> varEditor)
        {
            super(prop, varEditor);
            d_varEditor = varEditor;
            d_modified = false;

            varEditor.addPropertyChangeListener("value", e ->
            {
                d_modified = true;
                onControlChanged();
                initFromProp();
            });
        }

        @Override
        protected boolean isModified(HTMLBtn comp)
        {
            return d_modified;
        }

        @Override
        protected void setModified(HTMLBtn comp, boolean modified)
        {
            d_modified = modified;
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp)
        {
            @SuppressWarnings("unchecked")
            CompElementActions.IObjectProp<ICompElement, Object> nProp = (CompElementActions.IObjectProp<ICompElement, Object>)prop;

            // The undo title includes the editor's property description.
            SelectionEditorPanel.<ICompElement, Object> setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropDescription()), nProp,
                objs, d_varEditor.getValue_2());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp)
        {
            Object value = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);

            // Values of another type load as null.
            IVariant<ValType> d_currVal = value instanceof IVariant ? (IVariant<ValType>)value : null;
            d_varEditor.setValue(d_currVal);

            setModified(comp, false);
        }
    }

    // Reference label used to measure the standard row height
    private static final guiLabel s_dmyLbl = new guiLabel("blah");

    // Height is the reference label's height minus 2; example: 16 px becomes 14 px.
    private static void adjustHeight(JComponent comp)
    {
        comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height - 2));
    }

    private static class NewCompGroupPnl extends EditorPanel
    {
        private static final long serialVersionUID = 5997508668479008215L;

        private final MerlinData d_md;
        private final NodeComboBox<?> d_nodeCB;
        private final guiLabel d_nodeLbl;

        /**
         * Group chooser for new components. A preferred width under 300 px is set to 120 px;
         * example: 250 px becomes 120 px.
         */
        public NewCompGroupPnl(MerlinData md)
        {
            d_md = md;
            EgressNodeComboModel nodeModel = new EgressNodeComboModel(md);
            d_nodeCB = new NodeComboBox<>(nodeModel);
            Dimension prefSize = d_nodeCB.getPreferredSize();
            if (prefSize.width < 300)
            {
                prefSize.width = 120;
                d_nodeCB.setPreferredSize(prefSize);
            }

            adjustHeight(d_nodeCB);
            d_nodeLbl = new guiLabel(Intl.intl("Group:"));

            guiLabel title = new guiLabel(Intl.intl("New Egress Components"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this, false);
            gb.rowSpace = 1;
            gb.addRow(title, GridBagHelper.REMAINING);
            gb.addIdentRow(d_nodeLbl, d_nodeCB);
            gb.finalizeRows();
        }

        /**
         * The group chooser is disabled while automatic floor selection is on.
         */
        private void updateEnabledStatus()
        {
            boolean nodeEnabled = !d_md.floorSortOptions.get(FloorSort.AUTO_SELECT_FLOOR);
            d_nodeLbl.setEnabled(nodeEnabled);
            d_nodeCB.setEnabled(nodeEnabled);
        }

        @Override
        public void bind(Collection<ICompElement> objs)
        {
            super.bind(objs);
            updateEnabledStatus();
        }

        /**
         * Reacts only to floor sort events.
         */
        @Override
        public void update(Events events)
        {
            if (events.isAffected(FloorSort.class))
            {
                updateEnabledStatus();
            }
        }
    }

    /**
     * Group chooser for the working group of the active floor, with an entry to add a new group.
     */
    private static class EgressNodeComboModel extends NodeComboModel<GeomComposite>
    {
        private static final long serialVersionUID = -5915100069213541260L;

        /**
         * Roots at the active floor, includes it and accepts every group.
         */
        private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite>
        {
            @Override
            public Collection<? extends GeomComposite<?>> getRoots(MerlinData md)
            {
                return Arrays.asList(md.activeFloor());
            }

            @Override
            public boolean includeRoot()
            {
                return true;
            }

            @Override
            public Predicate<? super GeomComposite> getFilter(MerlinData md)
            {
                return Predicates.alwaysTrue();
            }
        }

        /**
         * Sentinel item compared by reference.
         */
        private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");

        private final MerlinData d_data;
        private final ListDataListener d_listener;

        public EgressNodeComboModel(MerlinData md)
        {
            super(md, GeomComposite.class, new RootFinder());
            d_data = md;

            // A user change of the selection sets the working group of the active floor in an undo
            // group.
            d_listener = new ListDataListener()
            {
                @SuppressWarnings("unchecked")
                @Override
                public void contentsChanged(ListDataEvent e)
                {
                    AMerlinOp op = new AMerlinOp()
                    {
                        @Override
                        public void run(MerlinApp app, MerlinData md)
                        {
                            try (MerlinData.WriteLock lock = md.lockWrite())
                            {
                                Undo.begin(Intl.intl("Change Working Group"));

                                NodeComboModel<GeomComposite> model = (NodeComboModel<GeomComposite>)e.getSource();
                                SetWorkingGroup.setWorkingGroup(md, md.activeFloor(), model.getSelectedNode());

                                Undo.end(md);
                            }
                        }
                    };
                    UIHook.run(UIHook.getComponent(e),
                            "SelectionEditorPane.EgressNodeComboModel.ListDataListener.contentsChanged", op, 20);
                }

                @Override
                public void intervalAdded(ListDataEvent e)
                {
                }

                @Override
                public void intervalRemoved(ListDataEvent e)
                {
                }
            };
            md.getEvents().addObserver(this);
        }

        /**
         * Puts the add-new item and a separator before the groups.
         */
        @Override
        protected Collection<?> getObjects()
        {
            Collection<?> superObjs = super.getObjects();
            ArrayList<Object> objs = new ArrayList<>(superObjs.size() + 2);
            objs.add(NEW_GROUP_ITEM);
            objs.add(new JSeparator(SwingConstants.HORIZONTAL));
            objs.addAll(superObjs);
            return objs;
        }

        /**
         * Choosing the add-new item runs the new group op instead of selecting it.
         */
        @Override
        public void setSelectedItem(Object anObject)
        {
            if (anObject == NEW_GROUP_ITEM)
            {
                AMerlinOp op = new AMerlinOp()
                {
                    @Override
                    public void run(MerlinApp app, MerlinData md)
                    {
                        Floor activeFloor = md.floors.getActive();
                        NewGroup.addNewGroup(MerlinApp.getApp(), md, Arrays.asList(activeFloor), activeFloor);
                    }
                };
                UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem", op, UIHook.RETAIN_MODELESS_OPS | UIHook.SKIP_PROP_COMMIT);
            }
            else
            {
                super.setSelectedItem(anObject);
            }
        }

        @Override
        public void update(Events events)
        {
            // The listener is removed during the refresh so the programmatic selection does not
            // set the working group again.
            removeListDataListener(d_listener);
            super.update(events);
            boolean update = false;
            for (EventChannel<? extends FloorComposite> channel : events.getAffectedChannels(FloorComposite.class))
            {
                if (channel.hasChangedObjs(FloorComposite.ACTIVE_FLOOR_CHANGED))
                {
                    update = true;
                    break;
                }
            }
            for (EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class))
            {
                if (channel.hasChangedObjs(Floor.WORKING_GROUP_CHANGED))
                {
                    update = true;
                    break;
                }
            }
            // Re-selects the working group when the active floor or its working group changed.
            if (update)
            {
                setSelectedNode(d_data.activeFloor().getWorkingGeomGroup());
            }
            addListDataListener(d_listener);
        }
    }

    private static class ElevatorPnl extends EditorPanel
    {
        private static final long serialVersionUID = 2178416092442683841L;

        /**
         * Binds to the elevators found in the selection, including in composites.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            super.bind((Collection)getElevators(objs));
        }
    }

    private static class ElevatorDataPnl extends ElevatorPnl
    {
        private static final long serialVersionUID = 8065547898578052044L;

        /**
         * Nominal load, open delay and close delay of elevators.
         */
        public ElevatorDataPnl()
        {
            MerlinUDF sepFld = new MerlinUDF(9);
            sepFld.setToolTipText(Intl.intl("The approximate number of people in a full load."));
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_NOMINAL_LOAD), sepFld));

            MerlinUDF openDelayFld = new MerlinUDF(1);
            openDelayFld.setToolTipText(Intl.intl("The minimum time an elevator door stays open on a pickup floor."));
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_OPEN_DELAY),
                openDelayFld));

            MerlinUDF closeDelayFld = new MerlinUDF(1);
            closeDelayFld.setToolTipText(
                Intl.intl("The door closing delay after the last occupant goes through on a pickup floor."));
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(Elevator.PROP_CLOSE_DELAY),
                closeDelayFld));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Nominal Load:"), sepFld);
            gb.addRow(Intl.intl("Open Delay:"), openDelayFld);
            gb.addRow(Intl.intl("Close Delay:"), closeDelayFld);
        }
    }

    private static class ElevatorLevelPnl extends ElevatorPnl
    {
        private static final long serialVersionUID = -5390926138045470372L;

        private Set<Elevator> d_objs;
        private PriorityChooser<Floor> priorityChooser;

        /**
         * Discharge floor, floor priority and level data of elevators.
         */
        public ElevatorLevelPnl()
        {
            guiComboBox<Floor> dischargeCB = new BasicFloorComboBox(MerlinApp.getApp().getData());

            ElevatorFloorConn conn = new ElevatorFloorConn(new CompElementActions.DefProp<>(
                Elevator.PROP_DISCHARGE_FLOOR), dischargeCB, true);
            addConnection(conn);

            HTMLBtn levelBtn = new HTMLBtn(Intl.intl("Edit"));
            levelBtn.addActionListener(new LevelActionListener());

            MerlinData md = MerlinApp.getApp().getData();
            priorityChooser = new PriorityChooser<>(md, Intl.intl("Floor Priority"), Intl.intl("top-down"),
                Intl.intl("none"), md.floors, Floor.class, null);
            // Floors are sorted highest working Z first.
            priorityChooser.setSorter(new Comparator<Floor>()
            {
                @Override
                public int compare(Floor o1, Floor o2)
                {
                    // Highest floors first
                    return o2.getWorkingZ().compareTo(o1.getWorkingZ());
                }
            });
            addConnection(new ElevatorPriorityConn(Elevator.PROP_FLOOR_PRIORITY, priorityChooser));
            ElevatorPriorityTypeConn priorityTypeConn = new ElevatorPriorityTypeConn(
                new CompElementActions.DefProp<>(Elevator.PROP_TYPE), priorityChooser);
            addConnection(priorityTypeConn);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Discharge Floor:"), dischargeCB);
            gb.addRow(Intl.intl("Floor Priority:"), priorityChooser);
            gb.addRow(Intl.intl("Level Data:"), levelBtn);
        }

        /**
         * Floor priority applies only when no bound elevator is of type SCAN.
         */
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            d_objs = getElevators(objs);
            boolean includePriority = getElevators(d_objs).stream()
                // the floor priority only applies if none of the elevators is SCAN
                .noneMatch(e -> e.getType().equals(ElevatorType.SCAN));
            priorityChooser.setApplicable(includePriority);
            super.bind(objs);
        }

        @Override
        public void release()
        {
            d_objs = Collections.<Elevator> emptySet();
            super.release();
        }

        private class LevelActionListener implements ActionListener
        {
            /**
             * Merges the level data and discharge distances of the bound elevators, opens the
             * level dialog and, on OK, writes any changes in one undo group.
             */
            @Override
            public void actionPerformed(ActionEvent e)
            {
                MerlinData md = MerlinApp.getApp().getData();

                // Level data common to all elevators, null where they disagree
                Map<Floor, Elevator.LevelData> levelData = new IdentityHashMap<>();

                // Distance from the discharge room per floor, null where the
                // elevators disagree
                Map<Floor, Double> levelDistsMap = new IdentityHashMap<>();
                CompElementActions.DefProp<Elevator, IElevatorTimingModel> timingProp = new CompElementActions.DefProp<>(Elevator.PROP_TIMING_MODEL);
                Object timingModel = timingProp.get(md, d_objs);
                for (Elevator elevator : d_objs)
                {
                    ElevatorRoom discharge = elevator.getDischargeRoom();
                    Map<Floor, ElevatorRoom> levelMap = elevator.getFloorLevelMap();
                    for (Map.Entry<Floor, ElevatorRoom> entry : levelMap.entrySet())
                    {
                        Floor floor = entry.getKey();

                        double dist = elevator.getDist(discharge, entry.getValue());
                        // Keeps the first distance when the two agree to five decimals; otherwise
                        // the remapping returns null, which Map.merge treats as removing that
                        // floor's entry.
                        levelDistsMap.merge(floor, dist, (d1, d2) ->
                        {
                            if (d1 != null && d2 != null)
                            {
                                return theMath.round(d1, 5) == theMath.round(d2, 5) ? d1 : null;
                            }
                            return null;
                        });
                    }

                    Map<Floor, Elevator.LevelData> eLevelData = elevator.getFloorLevelData();
                    for (Map.Entry<Floor, Elevator.LevelData> entry : eLevelData.entrySet())
                    {
                        Floor floor = entry.getKey();
                        Elevator.LevelData ld = entry.getValue();

                        // The first elevator's data for a floor is kept; an unequal value later
                        // sets the entry to null.
                        if (!levelData.containsKey(floor))
                        {
                            levelData.put(floor, ld);
                        }
                        else
                        {
                            Elevator.LevelData existing = levelData.get(floor);
                            if (!Objects.equals(existing, ld))
                            {
                                // no common value, so let the user enter the data
                                levelData.put(floor, null);
                            }
                        }
                    }
                }

                ElevatorLevelDlg dlg = new ElevatorLevelDlg(MerlinApp.getApp().getActiveFrame(), levelData,
                    levelDistsMap, (timingModel instanceof IElevatorTimingModel) ? (IElevatorTimingModel)timingModel
                        : null);

                if (dlg.doModal() != 1)
                    return;

                final Map<Floor, Elevator.LevelData> newLevelData = dlg.getLevelData();
                final IElevatorTimingModel newTimingModel = dlg.getTimingModel();
                // Nothing changed means nothing is written.
                if (newLevelData.isEmpty() && newTimingModel == null)
                    return;

                MerlinOp op = new MerlinOpImpl((app, mdd) ->
                {
                    try (MerlinData.WriteLock lock = mdd.lockWrite())
                    {
                        Undo.begin(Intl.intl("Edit Elevator Levels"));

                        if (!newLevelData.isEmpty())
                        {
                            Undo.insertUndoEntry_propRestore(md, d_objs, Elevator.PROP_LEVEL_DATA);
                            for (Elevator elevator : d_objs)
                                elevator.setLevelData(newLevelData);
                        }

                        if (newTimingModel != null)
                        {
                            timingProp.set(md, d_objs, newTimingModel);
                        }

                        Undo.end(md);
                    }
                });
                UIHook.run(MerlinApp.getApp().getActiveFrame(),
                    "SelectionEditorPanel.LevelActionListener.actionPerformed", op, 0);
            }
        }
    }

    private static class ElevatorTypePnl extends ElevatorPnl
    {
        private static final long serialVersionUID = -5390926138045470372L;

        private ElevatorType d_type;
        private Set<Elevator> d_objs;

        /**
         * Type chooser of elevators.
         */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public ElevatorTypePnl()
        {
            MerlinApp.getApp().getData();

            guiComboBox<ElevatorType> typeChooser = new guiComboBox<>(ElevatorType.values());

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Type:"), typeChooser);

            addConnection(new ComboPropConn<>(new CompElementActions.DefProp(Elevator.PROP_TYPE), typeChooser));
        }

        @Override
        public void bind(Collection<ICompElement> objs)
        {
            d_objs = getElevators(objs);
            super.bind(objs);
        }

        @Override
        public void release()
        {
            d_objs = Collections.<Elevator> emptySet();
            super.release();
        }
    }

    private static class ElevatorExtraPnl extends ElevatorPnl
    {
        private static final long serialVersionUID = 6230900399034401889L;

        /**
         * Initial floor, call distance and double-deck flag; the call distance field takes the
         * floor combo's width.
         */
        public ElevatorExtraPnl()
        {
            guiComboBox<Floor> initFloorCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
            MerlinUDF callDistFld = new MerlinUDF(0, DoubleVR.above(0., true));
            callDistFld.setToolTipText(
                Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."));

            ElevatorFloorConn conn = new ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_INIT_FLOOR),
                initFloorCB, false, callDistFld);
            addConnection(conn);

            addConnection(new UDPropConnection(
                new CompElementActions.DefProp<>(Elevator.PROP_CALL_DISTANCE), callDistFld));

            guiMultiStateCheckBox doubleDeckCb = new guiMultiStateCheckBox(Intl.intl("Double-Deck"), false);
            doubleDeckCb.setToolTipText(String.format("<html>"
                + Intl.intl("If checked, the elevator will use two decks to transport occupants.<br>"
                    + "Additionally to the discharge level, the level on top of the discharge level will also be used for discharge.")
                + "</html>"));
            addConnection(new BoolPropConnection(
                new CompElementActions.DefProp<>(Elevator.PROP_DOUBLE_DECK), doubleDeckCb));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Initial Floor:"), initFloorCB);
            gb.addRow(Intl.intl("Call Distance:"), callDistFld);
            gb.addRow(doubleDeckCb);
        }
    }
	
	// Adds the accepted-profiles row only when every selected type can be restricted.
	private void addComponentRestrictionsProfileFilter(MerlinData md, MerlinSelectionModel sel, PropBuilder builder, Set<Object> props)
	{
		if( !OccProfile.CompRestrictions.allAcceptableTypes(sel) )
			return;
		
		builder.addConnection(new ProfileFilterConn(new CompElementActions.DefProp<>(OccProfile.PROP_RESTRICTED_COMPONENTS), d_profileChooser, md));
		
		GridBagHelper gb = builder.prepareNewRowGroup(1);
		gb.add(
				new Object[] { Intl.intl("Accepted Profiles:"), d_profileChooser }
				);
	}
	
	
	private static class SceneGeomPnl extends EditorPanel
	{
		private static final long serialVersionUID = 7501610581410197415L;

		/**
		 * Object type is read-only; import types are listed with IGNORED first and the rest by
		 * name, ignoring case.
		 */
		public SceneGeomPnl()
		{
			guiTextField objType = new guiTextField();
			addConnection(new TextPropConnection(ImportedGeom.PROP_OBJECT_TYPE, objType));
			objType.setEnabled(false);
			
			guiComboBox<ImportType> importTypes = guiUtil.newCombo(
					(ImportType type) -> {
						if( type == null )
							return new Pair<String,String>("", null);
						return new Pair<String,String>(type.name, type.desc);
					},
					Stream.of(ImportType.values())
						.sorted((t1, t2) ->
						{
							if( t1 == t2 )
								return 0;
							if( t1 == ImportType.IGNORED )
								return -1;
							if( t2 == ImportType.IGNORED )
								return 1;
							// Example: IGNORED, Wall, door gives IGNORED, door, Wall.
							return t1.name.compareToIgnoreCase(t2.name); 
						})
						.collect(Collectors.toList())
					);
			
			addConnection(new ComboPropConn<>(new CompElementActions.DefProp(ImportedGeom.PROP_IMPORTED_TYPE), importTypes));
			
			@SuppressWarnings("unchecked")
			VariantButton<Boolean> resultsVisBtn = new VariantButton<Boolean>(Intl.intl("Results Visibility"),
					new DiscreteVarEditor<Boolean>(Boolean.valueOf(true), Intl.intl("Visible"), Boolean.valueOf(false), Intl.intl("Hidden")));
			
			addConnection(new VariantProp<Boolean>(new CompElementActions.DefProp<>(ImportedGeom.PROP_RESULTS_VISIBILITY), resultsVisBtn));

			
			GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 3;
			guiLabel typelbl = new guiLabel(Intl.intl("Object Type:"));
			typelbl.setToolTipText(Intl.intl("The object type as specified in the imported file."));
			guiLabel itypelbl = new guiLabel(Intl.intl("Import Type:"));
			itypelbl.setToolTipText("<html>"+Intl.intl("The object type used when generating model elements.<br>This is determined automatically if imported from an IFC file."));
			gb.addRow(new Object[] { typelbl, objType, 1.0, 0 });
			gb.addRow(new Object[] { itypelbl, importTypes, 1.0, 0 });
			gb.addRow(new Object[] { guiUtil.lbl(Intl.intl("Results Visibility:"), Intl.intl("Controls the visibility of the geometry over time when viewed in Results.")), resultsVisBtn, 1.0, 0 });
		}
	}
	
	
	private static class ProfileFilterConn extends ASinglePropConnection<SetChooser<OccProfile>>
	{
		private MerlinData md;
		
		/**
		 * Commits whenever the chooser notifies observers.
		 */
		public ProfileFilterConn(Object prop, SetChooser<OccProfile> control, MerlinData md)
		{
			super(prop, control);
			this.md = md;
			control.addObserver((o, arg) -> commit());
		}
		
		/**
		 * Selected profiles accept each acceptable object and unselected profiles reject it, each
		 * on a copied restriction set; all profiles are saved for undo first.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp)
		{
			Set<OccProfile> selectedProfiles = comp.getObjs();
			Set<OccProfile> unSelectedProfiles = comp.getUnselectedObjs();

			Undo.begin(Intl.intl("Edit Restricted Profiles"));
			Undo.insertUndoEntry_propRestore(md, md.profiles.flatten(OccProfile.class), OccProfile.PROP_RESTRICTED_COMPONENTS);
			
			for(OccProfile prof : selectedProfiles)
			{
				OccProfile.CompRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS).clone();
				for(ICompElement obj : objs)
					if( OccProfile.CompRestrictions.isAcceptableType(obj.getClass()))
						restrictedComps.accept(obj);
				prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}

			for(OccProfile prof : unSelectedProfiles)
			{
				OccProfile.CompRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS).clone();
				for(ICompElement obj : objs)
					if( OccProfile.CompRestrictions.isAcceptableType(obj.getClass()))
						restrictedComps.reject(obj);
				prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
			}

			Undo.end(md);
		}

		/**
		 * Profiles accepting the first object are selected; any later object accepted by a
		 * different set of profiles shows mixed. Example: door A accepted by P1 and P2, door B by
		 * P1 only, gives mixed.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp)
		{
			Set<OccProfile> selectedProfs = new LinkedHashSet<>();
			boolean firstObj = true;
			for(ICompElement obj : objs )
			{
				for(OccProfile prof : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class))
				{
					OccProfile.CompRestrictions restrictedComps = prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
					if( firstObj && restrictedComps.isAccepted(obj) )
						selectedProfs.add(prof);
					
					if( !firstObj && ((restrictedComps.isAccepted(obj) && !selectedProfs.contains(prof)) || (!restrictedComps.isAccepted(obj) && selectedProfs.contains(prof))) )
					{
						comp.setObjs(null);
						return;
					}
				}
				
				firstObj = false;
			}
			
			comp.setObjs(selectedProfs);
		}
	}

	// Identity set in insertion order of the directly selected elevators and those inside
	// composites.
	private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs)
	{
		Set<Elevator> elevators = new LinkedIdentityHashSet<>();
		for(ICompElement obj : objs)
		{
			if( obj instanceof Elevator )
				elevators.add((Elevator)obj);
			else if( obj instanceof Composite )
				elevators.addAll(((Composite)obj).getDeepMembers(Elevator.class));
		}
		
		return elevators;
	}
	
	@SuppressWarnings("unchecked")
	private static class ElevatorFloorConn extends ComboPropConn<Floor>
	{
		private final boolean isDischargeConn;
		private Component[] sameWidthComps;

		public ElevatorFloorConn(CompElementActions.IObjectProp<ICompElement,Floor> prop, guiComboBox<Floor> control, boolean isDischargeConn, Component... sameWidthComps)
		{
			super(prop, control);
			this.isDischargeConn = isDischargeConn;
			this.sameWidthComps = sameWidthComps;
		}

		/**
		 * Offers only floors that every bound elevator can serve; the filter is set with listeners
		 * stripped, and the width is copied to sameWidthComps.
		 */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
		{
			Set<Floor> allServableFloors = null;
			for(Elevator elevator : getElevators(objs))
			{
				Collection<Floor> serveFloors = elevator.getServableFloors();
				if( allServableFloors == null )
					allServableFloors = new IdentityHashSet<>(serveFloors);
				else
					allServableFloors.retainAll(serveFloors);
			}
			
			final Set<Floor> availFloors = allServableFloors;
			
			IListenerStripper ls = guiUtil.stripListeners(comp);
			((MerlinComboBox<Floor>)comp).setFilter(o -> availFloors.contains(o));
			ls.restore();
			
			int cbWdith = comp.getPreferredSize().width;
			for(Component c : sameWidthComps)
			{
				Dimension d = c.getPreferredSize();
				c.setPreferredSize(new Dimension(cbWdith, d.height));
			}

			super.initFromProp(prop, objs, comp);
		}
		
		/**
		 * With no selection nothing is written; for the discharge floor, elevators with a legacy
		 * distance timing model are offered a new timing model first.
		 */
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
		{
			if( comp.getSelectedIndex() < 0 )
				return;
			
			if( !isDischargeConn )
			{
				super.setProp(prop, objs, comp);
				return;
			}
			
			MerlinData md = MerlinApp.getApp().getData();
			
			List<ICompElement> newTimingModelObjs = CompElementActions.flattenToLocallyDefined(Elevator.PROP_TIMING_MODEL, objs).stream()
				.filter(c -> c.getProperty(Elevator.PROP_TIMING_MODEL) instanceof IElevatorTimingModel.DistModel).collect(Collectors.toList());
			IElevatorTimingModel newTimingModel = null;
			
			if( !newTimingModelObjs.isEmpty() )
			{
				try
				{
					int option = JOptionPane.showConfirmDialog(
							MerlinApp.getApp().getActiveFrame(), 
							"<html>"+String.format(Intl.intl("%d selected elevators use a legacy timing model that might report incorrect<br>"+
									"floor pickup/discharge times if the discharge floor is changed. Would you like<br>to update the timing models to "+
									"work with any discharge floor?"), newTimingModelObjs.size()),
							Intl.intl("Update Floor Timing Model?"), 
							JOptionPane.YES_NO_CANCEL_OPTION );

					// Yes opens the timing dialog, loaded with the last model; cancelling it
					// aborts. No keeps the models; any other answer aborts.
					if( option == JOptionPane.YES_OPTION )
					{
						guiDialog timingDlg = new guiDialog(MerlinApp.getApp().getActiveFrame(), Intl.intl("Elevator Timing"), 9);
						NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl();
						timingDlg.getDialogPane().add(timingPnl);
						timingPnl.load(CreateElevator.getLastTimingModel());
						if( timingDlg.doModal() != 1 )
							throw new CancellationException();
						newTimingModel = timingPnl.save();
					}
					else if( option != JOptionPane.NO_OPTION )
						throw new CancellationException();
				}
				catch(CancellationException e)
				{
					// The combo reloads so it shows the stored floor again.
					initFromProp(prop, objs, comp);
					return;
				}
			}
			
			// Discharge floor and optional timing model are written in one undo group.
			Undo.begin( Intl.intl("Set Discharge Floor") );
			((CompElementActions.IObjectProp<ICompElement,Floor>)prop).set( md, objs, (Floor)comp.getSelectedItem() );
			if( newTimingModel != null )
				new CompElementActions.DefProp<>(Elevator.PROP_TIMING_MODEL).set(md, newTimingModelObjs, newTimingModel);
			initFromProp(prop, objs, comp);
			Undo.end(md);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static class ElevatorPriorityConn extends ASinglePropConnection<PriorityChooser<Floor>>
	{
		public ElevatorPriorityConn(Object prop, PriorityChooser<Floor> chooser)
		{
			super(prop, chooser);
			getControl().getComm().addObserver(new Observer() { public void update(Observable o, Object arg) { onControlChanged(); } });
		}

		/**
		 * Offers only servable floors; a mixed elevator type shows no priority.
		 */
		@Override
		public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
		{
			Object availFloorsObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
			Set<Floor> availFloors = availFloorsObj instanceof Set ? (Set<Floor>)availFloorsObj : Collections.<Floor>emptySet();
			comp.setFilter(o -> {
				Floor f = o;
				return availFloors.contains(f);
			});
			
			Object priority = Composite.getProperty(prop, objs);
			
			Object type = Composite.getProperty(Elevator.PROP_TYPE, objs);
			if( type.equals(ICompElement.NON_UNIFORM) )
				comp.setPriority(null);
			else
				comp.setPriority(priority instanceof List ? (List<Floor>)priority : null);
			comp.setModified(false);
		}

		/**
		 * Trims the priority before writing. Examples by working Z: [30, 20, 10] gives the empty
		 * list; [10, 30, 20] keeps [10]; [20, 10, 30] is kept whole.
		 */
		@Override
		public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
		{
			List<Floor> floorPriority = comp.getPriority();
			if( floorPriority == null )
				return;
			
			int defaultIndex = 0;
			for(int m=0; m<floorPriority.size()-1; m++)
			{
				Floor f1 = floorPriority.get(m), f2 = floorPriority.get(m+1);
				if( f1.getWorkingZ().compareTo(f2.getWorkingZ()) < 0 )
					defaultIndex = m+1;
			}
			
			if( defaultIndex == 0 )
				floorPriority = Collections.<Floor>emptyList();
			else if( defaultIndex < floorPriority.size()-1 )
				floorPriority = floorPriority.subList(0, defaultIndex);
			
			setProp(prop, objs, floorPriority);
			initFromProp(prop, objs, comp);
		}

		/**
		 * Writes the list to all objects after an undo entry.
		 */
		public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
		{
			List<Floor> floorPriority = (List<Floor>)val;
			MerlinData md = MerlinApp.getApp().getData();
			Undo.begin( Intl.intl("Edit Floor Priority") );
			Undo.insertUndoEntry_propRestore(md, objs, prop);
			Composite.setProperty(prop, floorPriority, objs);
			Undo.end(md);
		}
	}

	@SuppressWarnings("unused")
	private static class OnewayComboBox extends guiComboBox<EgressDoorDir>
	{
		private static final long serialVersionUID = 7458733946367811681L;

		/**
		 * Shows EAST, WEST, NORTH and SOUTH as +X, −X, +Y and −Y, and ALL as <disabled>.
		 */
		public OnewayComboBox()
		{
			super(new EgressDoorDir[] { EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST, EgressDoorDir.NORTH, EgressDoorDir.SOUTH });
			setRenderer(new DefaultListCellRenderer()
			{
				private static final long serialVersionUID = -3213510783145668673L;

				public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					String name = "";
					
					if( value != null )
					{
						switch( (EgressDoorDir)value )
						{
							case EAST:
								name = Intl.intl("+X");
								break;
							case WEST:		
								name = Intl.intl("-X");
								break;
							case NORTH:		
								name = Intl.intl("+Y");
								break;
							case SOUTH:		
								name = Intl.intl("-Y");
								break;
							default:
								name = Intl.intl("<disabled>");
								break;
						}
					}
					
					setText( name );
					return c;
				}
			});
		}
	}
	
	private static class OnewayProp extends CompElementActions.DefProp<ICompElement,EgressDoorDir>
	{
		public OnewayProp()
		{
			super(IEgressConnector.TRAVEL_DIR);
		}

		/**
		 * Setting ALL also resets moving walkway speed modifiers of the affected corridors to the
		 * default, after an undo entry.
		 */
		@Override
		public void set(MerlinData md, Collection<? extends ICompElement> objs, EgressDoorDir dir)
		{
			super.set(md, objs, dir);
			if( dir == EgressDoorDir.ALL )
			{
				Collection<EgressCorridor> corridors = MerlinUtil.flatten(objs, EgressCorridor.class);
				List<EgressCorridor> escalators = new ArrayList<EgressCorridor>();
				for(EgressCorridor corridor : corridors)
				{
					SpeedModifier mod = corridor.getSpeedModifier();
					if( mod.isMovingWalkway() )
						escalators.add(corridor);
				}
				
				if( !escalators.isEmpty() )
				{
					final SpeedModifier newMod = SpeedModifier.DEFAULT;
					Undo.insertUndoEntry_propRestore(md, escalators, IEgressOccupiable.SPEED_MODIFIER);
					Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, newMod, escalators);
				}
			}
		}
	}



    public static class ComboPropConn<T> extends ASinglePropConnection<guiComboBox<T>> {
        private final String d_actionName;

        public ComboPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
            this(Intl.intl("Set Property"), prop, control);
        }
        /**
         * A MerlinComboBox shares its update lock, so its own updates count as locked here.
         */
        public ComboPropConn(String actionName, CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
            super(prop, control);
            d_actionName = actionName;
            control.addItemListener(this);
            if(control instanceof MerlinComboBox)
                setUpdateLock(((MerlinComboBox) control).getUpdateLock());
        }

        /**
         * Only selections commit, later on the event thread, and not while locked.
         */
        @Override
        public void itemStateChanged(ItemEvent e) {
            if(e.getStateChange() == ItemEvent.SELECTED) {
                if(isLocked())
                    return;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        onControlChanged();
                    }
                });
            }
        }

        /**
         * Listeners are stripped while loading; mixed and unsupported values select null.
         */
        @SuppressWarnings("unchecked")
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
            IListenerStripper ls = guiUtil.stripListeners(comp);
            Object val = ((CompElementActions.IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
            if(val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
                comp.setSelectedItem(null);
            else
                comp.setSelectedItem((T)val);
            comp.setModified(false);
            ls.restore();
        }

        /**
         * A non-editable combo with no selection writes nothing; afterwards the combo reloads.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
            if(!comp.isEditable() && comp.getSelectedIndex() < 0)
                return;
            setPropRecursive(d_actionName, (CompElementActions.IObjectProp) prop, objs, comp.getSelectedItem());
            initFromProp(prop, objs, comp);
        }
    }


    public static class FollowGroupLeaderPropConn extends BoolPropConnection {
        private CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp;
        private MerlinData md;

        public FollowGroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, Boolean> prop, CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp, guiMultiStateCheckBox control, MerlinData md) {
            super(prop, control);
            this.leaderProp = leaderProp;
            this.md = md;
        }

        /**
         * Unchecking also clears the group leader in the same undo group.
         */
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
            // State 2 is the non-uniform (mixed) selection state
            if(comp.getState() != 2) {
                Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                if(!newval) {
                    Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
                    setPropRecursive(Intl.intl("Set Movement Group Leader"), leaderProp, objs, null);
                    super.setProp(prop, objs, comp);
                    Undo.end(md);
                } else
                    super.setProp(prop, objs, comp);
            }
        }
    }


    public static class GroupLeaderPropConn<T extends ICompElement> extends ComboPropConn<T> {
        public GroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control) {
            super(Intl.intl("Set Movement Group Leader"), prop, control);
        }

        /**
         * Fills the combo with the members of a single selected group; other selections leave it
         * empty.
         */
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp) {
            comp.setItems(new ICompElement[0]); // Clear the existing list of group members
            if(objs.size() == 1) {
                Object obj = objs.iterator().next();
                if(obj instanceof OccGroupObj) {
                    // Add all group members to the combo box
                    Collection<Proxy> proxies = ((OccGroupObj) obj).flatten(Proxy.class);
                    for(Proxy p : proxies)
                        comp.add(p.getObj());
                    super.initFromProp(prop, objs, comp); // Set the group leader (if applicable)
                }
            }
        }
    }



    private static class FloorSortPnl extends EditorPanel {
        private static final long serialVersionUID = -1767295841240590359L;


        private final guiMultiStateCheckBox d_autoCreateFloorsCB =
                new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
        private final guiUnitDoubleField    d_autoFloorDistFld;
        private final guiMultiStateCheckBox d_autoSortCompsCB;


        /**
         * Global floor sorting options, edited even with an empty selection.
         */
        public FloorSortPnl(MerlinData md) {
            guiUtil.setLongTooltip(d_autoCreateFloorsCB, Intl.intl
                    ("Automatically create new floors when adding/modifying egress\n" +
                     "components if they are outside the <b>Floor height</b> of the previous floor."));

            guiLabel distLbl = new guiLabel(Intl.intl("Floor height:"));
            distLbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
            d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0., false));

            d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
            guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.intl
                    ("Automatically sort new and modified egress components (rooms, doors, etc.)\n" +
                     "into appropriate floors."));

            d_autoFloorDistFld.setPreferredSize(new Dimension(
                    d_autoFloorDistFld.getPreferredSize().width, d_autoCreateFloorsCB.getPreferredSize().height-2));

            // The links make the height row depend on auto-create, and both depend on auto-sort.
            LinkStatus.link2(d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);
            LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, distLbl, d_autoFloorDistFld);

            addConnection(new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB));
            addConnection(new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld));
            addConnection(new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB));

            guiLabel title = new guiLabel(Intl.intl("Floor Creation/Sorting"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(title, 2);
            gb.indent();
            gb.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            gb.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            gb.indent();
            gb.addRow(distLbl, d_autoFloorDistFld);
            gb.finalizeRows();
        }


        /**
         * Reacts only to floor sort events.
         */
        @Override
        public void update(Events events) {
            if(!events.isAffected(FloorSort.class))
                return;
            super.update(events);
        }


        /**
         * Reads and writes md.floorSortOptions, ignoring objs, with a restore entry for undo.
         */
        private static class FloorProp<ValT> implements CompElementActions.IObjectProp<ICompElement, ValT> {
            private final FloorSort.Prop<ValT> d_floorProp;

            public FloorProp(FloorSort.Prop<ValT> floorProp) {
                d_floorProp = floorProp;
            }

            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                return md.floorSortOptions.get(d_floorProp);
            }
            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, ValT newVal) {
                Undo.begin(Intl.intl("Set Property"));
                Undo.insertUndoEntry_restore(md, md.floorSortOptions);
                md.floorSortOptions.set(d_floorProp, newVal);
                Undo.end(md);
            }
        }

        private class UDConn extends UDPropConnection {
            public UDConn(FloorSort.Prop<UnitDouble> prop, guiUnitDoubleField fld) {
                super(new FloorProp<UnitDouble>(prop), fld);
            }

            /**
             * Never empty, so these connections load and commit with no selection.
             */
            @Override
            protected boolean isDataEmpty() {
                return false;
            }
        }

        private class BoolConn extends BoolPropConnection {
            public BoolConn(FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox cb) {
                super(new FloorProp<Boolean>(prop), cb);
            }

            @Override
            protected boolean isDataEmpty() {
                return false;
            }
        }
    }
    


    private static class OccGroupPnl extends EditorPanel {
        private static final long serialVersionUID = 1328596925645869644L;


        private EditorPanel panel1;
        private EditorPanel panel2;


        /**
         * Two sub-panels, returned by getPanels, are shown instead of this panel.
         */
        public OccGroupPnl(MerlinData md) {
            String followLeaderLbl = Intl.intl("Follow Leader:");
            guiMultiStateCheckBox cbFollowLeader = new guiMultiStateCheckBox(followLeaderLbl);
            cbFollowLeader.setToolTipText(Intl.intl("Whether the group should follow a leader."));
            guiMultiStateCheckBox cbRespectSocialDist = new guiMultiStateCheckBox(OccGroupsPanel.SOCIAL_DIST_IN_GROUP_LBL.v1);
            cbRespectSocialDist.setToolTipText(OccGroupsPanel.SOCIAL_DIST_IN_GROUP_LBL.v2);
            MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<EgressAgent>(md, EgressAgent.class, new EgressAgent[0]);
            LinkStatus.link2(cbFollowLeader, leaderCb);

            MerlinUDF maxDistanceFld = new MerlinUDF(0, DoubleVR.above(0., true));
            MerlinUDF slowdownTimeFld = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0., SI.SECOND, true));
            guiLabel lMaxDist = new guiLabel(OccGroupsPanel.MAX_DIST_LBL.v1);
            lMaxDist.setToolTipText(OccGroupsPanel.MAX_DIST_LBL.v2);
            ColorButton colorBtn = newColorButton();
            int height = (int) colorBtn.getPreferredSize().getHeight();
            colorBtn.setPreferredSize(new Dimension(70, height));

            panel1 = new EditorPanel();
            panel2 = new EditorPanel();
            GridBagHelper gb = new GridBagHelper(panel1);
            gb.rowSpace = 2;
            gb.addRow(lMaxDist, maxDistanceFld, 1., GridBagHelper.REMAINING);
            guiLabel lSlowDown = new guiLabel(Intl.intl("Slowdown Time:"));
            lSlowDown.setToolTipText(Intl.intl("Time interval during which the group will keep slowing down after it is disconnected."));
            gb.addRow(lSlowDown, slowdownTimeFld, 1., GridBagHelper.REMAINING);
            gb.addRow(cbFollowLeader, leaderCb, 1., GridBagHelper.REMAINING);
            gb = new GridBagHelper(panel2);
            gb.rowSpace = 2;
            gb.addRow(cbRespectSocialDist, 1., GridBagHelper.REMAINING);
            gb.addRow(Intl.intl("Movement Group Color:"), colorBtn);
            gb.finalizeRows();

            CompElementActions.DefProp<ICompElement, EgressAgent> leaderProp = new CompElementActions.DefProp<>(OccGroupObj.PROP_GROUP_LEADER);
            panel1.addConnection(new FollowGroupLeaderPropConn(new CompElementActions.DefProp<>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER), leaderProp, cbFollowLeader, md));
            panel1.addConnection(new GroupLeaderPropConn<>(leaderProp, leaderCb));
            panel1.addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement, UnitDouble>(OccGroupObj.PROP_MAX_DISTANCE), maxDistanceFld));
            panel1.addConnection(new UDPropConnection(new CompElementActions.DefProp<ICompElement, UnitDouble>(OccGroupObj.PROP_SLOWDOWN_TIME), slowdownTimeFld));
            panel2.addConnection(new BoolPropConnection(new CompElementActions.DefProp<>(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP), cbRespectSocialDist));
            panel2.addConnection(new ColorConn(colorBtn, OccGroupObj.PROP_COLOR));
        }

        public List<EditorPanel> getPanels() {
            return Arrays.asList(panel1, panel2);
        }
    }



    // Item and action events and permanent focus loss commit; temporary focus loss does not.
    public abstract static class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver {
        public abstract void onControlChanged();

        public void itemStateChanged(ItemEvent e) {
            onControlChanged();
        }

        public void focusGained(FocusEvent e) {}

        public void focusLost(FocusEvent e) {
            if(!e.isTemporary())
                onControlChanged();
        }

        public void keyPressed(KeyEvent e) {}

        public void keyReleased(KeyEvent e) {}

        public void keyTyped(KeyEvent e) {}

        public void actionPerformed(ActionEvent evt) {
            onControlChanged();
        }


    }

    // Holds the control, the bound objects and a one-permit lock that keeps loading and committing
    // from overlapping.
    public abstract static class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection {
        protected T d_control;
        protected Collection<ICompElement> d_data;
        private Action d_listenerAction;
        protected Semaphore d_lock;

        /**
         * When false, control changes do not commit.
         */
        protected boolean d_live;

        protected APropConnection(T control) {
            this(control, true);
        }
        protected APropConnection(T control, boolean commitOnEnter) {
            d_control = control;
            d_live = true;
            d_lock = new Semaphore(1);

            d_listenerAction = new AbstractAction() {
                private static final long serialVersionUID = 3563125676559170424L;
                public void actionPerformed(ActionEvent evt) {
                    onControlChanged();
                }
            };


            // Have the Enter key commit the control's value
            if(commitOnEnter) {
                KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
                d_control.getInputMap().put(enter, "enter");
                d_control.getActionMap().put("enter", d_listenerAction);
            }
        }

        public T getControl() {
            return d_control;
        }

        /**
         * Is used to prevent control events from being processed.
         * @param lock
         */

        public void setUpdateLock(Semaphore lock) {
            d_lock = lock;
        }

        public Semaphore getUpdateLock() {
            return d_lock;
        }

        /**
         * Locked means no permit is left.
         */
        protected boolean isLocked() {
            return d_lock.availablePermits() == 0;
        }

        public Collection<ICompElement> getObjs() {
            return d_data;
        }

        protected boolean isDataEmpty() {
            return d_data == null || d_data.isEmpty();
        }

        /**
         * Controls that are not Modifiable always count as modified.
         */
        protected boolean isModified(T comp) {
            return !(d_control instanceof Modifiable) || ((Modifiable) d_control).isModified();
        }

        protected void setModified(T comp, boolean modified) {
            if(comp instanceof Modifiable)
                ((Modifiable) comp).setModified(modified);
        }


        /**
         * Skips loading while the lock is held, as during a commit.
         */
        public void update(Events events) {
            // Update values from selection changes

            if(!d_lock.tryAcquire())
                return;

            try {
                if(isDataEmpty())
                    return;

                initFromProp();
            }
            finally {
                d_lock.release();
            }
        }

        public void keyPressed(KeyEvent evt) {
        }

        public void setLive(boolean live) {
            d_live = live;
        }

        public boolean isLive() {
            return d_live;
        }

        @Override
        public void onControlChanged() {
            if(d_live)
                commit();
        }


        protected abstract void initFromProp();



        /**
         * Loading is queued on the event thread after the objects are stored.
         */
        public void bind(Collection<ICompElement> objs) {
            d_data = objs;

            Runnable r = () -> {
                if(!d_lock.tryAcquire())
                    return;
    
                try {
                    if(isDataEmpty())
                        return;
    
                    initFromProp();
                }
                finally {
                    d_lock.release();
                }
            };
            SwingUtilities.invokeLater(r);
        }

        @Override
        public void release() {
            d_data = Collections.emptyList();
        }
    }




    // Connection for one property.
    public abstract static class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
        private Object d_prop;


        public ASinglePropConnection(Object prop, T control) {
            this(prop, control, true);
        }
        public ASinglePropConnection(Object prop, T control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_prop = prop;
        }


        /**
         * Writes only with data, a modification and the lock; model updates are paused around the
         * write.
         */
        @Override
        public void commit() {
            if(!d_lock.tryAcquire())
                return;

            try {
                if(isDataEmpty())
                    return;

                if(!isModified(d_control))
                    return;

                MerlinData md = MerlinApp.getApp().getData();
                md.pauseUpdates();
                setProp(d_prop, d_data, d_control);
                md.resumeUpdates();
                setModified(d_control, false);
            }
            finally {
                d_lock.release();
            }
        }

        protected void initFromProp() {
            initFromProp(d_prop, d_data, d_control);
        }


        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);
    }




    // Connection for several properties on one control.
    public abstract static class AMultiPropConnection<T extends JComponent> extends APropConnection<T> {
        private Collection<Object> d_props;


        public AMultiPropConnection(Collection<Object> props, T control) {
            this(props, control, true);
        }
        public AMultiPropConnection(Collection<Object> props, T control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_props = props;
        }


        public void commit() {
            if(!d_lock.tryAcquire())
                return;

            try {
                if(isDataEmpty())
                    return;

                if(!isModified(d_control))
                    return;

                MerlinData md = MerlinApp.getApp().getData();
                md.pauseUpdates();
                setProps(d_props, d_data, d_control);
                md.resumeUpdates();
                setModified(d_control, false);
            }
            finally {
                d_lock.release();
            }
        }

        protected void initFromProp() {
            for(Object prop : d_props)
                initFromProp(prop, d_data, d_control);
        }


        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        public abstract void setProps(Collection<Object> props, Collection<? extends ICompElement> objs, T comp);
    }
  
  /**
   * Material property that reads and writes the materials of the locally defined elements of composites.
   */
  private static class MaterialProp extends CompElementActions.DefProp<ICompElement, IMaterial>
  {
    public MaterialProp()
    {
      super(MerlinData.MATERIAL);
    }
    
    /*
     * @see merlin.actions.CompElementActions.DefProp#get(merlin.data.MerlinData, java.util.Collection)
     */
    @Override
    public Object get(MerlinData md, Collection<? extends ICompElement> objs)
    {
      return super.get(md, CompElementActions.flattenToLocallyDefined(getProp(), objs));
    }

    /**
     * A uniform array collapses to one material.
     */
    private IMaterial[] getMats(MerlinData md, Object prop, ICompElement obj)
    {
      IMaterial[] mats = (IMaterial[])obj.getProperty(prop);
      if (mats.length > 1 && MerlinUtil.isUniform(mats))
        mats = new IMaterial[]{mats[0]};
      return mats;
    }
    
    /*
     * @see merlin.actions.CompElementActions.DefProp#get(merlin.data.MerlinData, java.lang.Object, merlin.data.ICompElement)
     */
    @Override
    protected Object get(MerlinData md, Object prop, ICompElement obj)
    {
      IMaterial[] mats = getMats(md, prop, obj);
      if (mats.length == 0)
        return null;
      else if (mats.length == 1)
        return mats[0];
      else
        return ICompElement.NON_UNIFORM;
    }
    
    /*
     * @see merlin.actions.CompElementActions.DefProp#set(merlin.data.MerlinData, java.util.Collection, java.lang.Object)
     */
    @Override
    public void set(MerlinData md, Collection<? extends ICompElement> objs, IMaterial newVal)
    {
      super.set(md, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
    }

    // override this basic setter to skip the change if the material is already applied
    // and to update the texture coordinates of imported geometry
    @Override
    protected void set(MerlinData md, Object prop, ICompElement obj, IMaterial newVal)
    {
      IMaterial[] oldMats = getMats(md, prop, obj);
      if (oldMats.length == 1 && oldMats[0] == newVal) // already at this value -- don't bother changing
        return;
      if (obj.getPropTypes(1).contains(ImportedGeom.PROP_GEOM))
      {
        IGeomNode newGeom = (IGeomNode)obj.getProperty(ImportedGeom.PROP_GEOM);
        newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
        obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
      }
      obj.setProperty(prop, new IMaterial[]{newVal});
    }
    
    private static boolean needsTexCoords(IMaterial mat)
    {
      if (mat == null)
        return false;
      return mat.getAttributes().hasTexture();
    }
    
    /*
     * @see merlin.actions.CompElementActions.DefProp#saveState(merlin.data.MerlinData, java.lang.Object, java.util.Collection, java.lang.Object)
     */
    @Override
    protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs, IMaterial newVal)
    {
      Undo.insertUndoEntry_propRestore(md, objs, MerlinData.MATERIAL);
      if (Composite.getPropTypes(0, objs).contains(ImportedGeom.PROP_GEOM))
        Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_GEOM);
    }
    
  }
  
  // Number field connection; empty input is allowed.
  public static class NumberPropConn<NT> extends ASinglePropConnection<guiValueField<NT>>
  {
    private final Class<NT> d_type;
    
    public NumberPropConn(CompElementActions.IObjectProp<ICompElement, NT> prop, guiValueField<NT> control, Class<NT> type)
    {
      super(prop, control);
      d_type = type;
      control.setEmptyAllowed(true);
      control.addFocusListener(this);
      control.addKeyListener(this);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp)
    {
      Object val = ((CompElementActions.IObjectProp<ICompElement, Object>)prop).get(MerlinApp.getApp().getData(), objs);
      initFromVal(val, comp);
    }

    public void initFromVal(Object val, guiValueField<NT> comp)
    {
      if (d_type.isInstance(val))
        comp.setValue(d_type.cast(val));
      else
        comp.setValue(null);
      comp.setModified(false);
    }
    
    /**
     * Valid non-null values are written and reloaded; invalid input is reverted; the text is then
     * selected.
     */
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp)
    {
      if (comp.validateData(false, true))
      {
        if (comp.getValue() != null)
        {
          apply((CompElementActions.IObjectProp)prop, objs, (NT)comp.getValue());
          initFromProp(prop, objs, comp);
        }
      }
      else // revert
        comp.setValue((NT)comp.getValue());
      comp.selectAll();
    }

    protected void apply(CompElementActions.IObjectProp<ICompElement, NT> prop, Collection<? extends ICompElement> objs, NT val)
    {
      SelectionEditorPanel.setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
    }
  }
  
  // Formatted field connection that commits on value changes and not on Enter.
  public static class ValueFieldPropConn<T> extends ASinglePropConnection<guiFormattedFld<T>>
  {
    private final Class<T> d_type;
    
    @SuppressWarnings("unchecked")
    public ValueFieldPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiFormattedFld<T> control, Class<? super T> type)
    {
      super(prop, control, false);
      d_type = (Class<T>) type;
      control.setNullAllowed(true);
      control.addValueChangeListener(e -> onControlChanged());
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiFormattedFld<T> comp)
    {
      Object val = ((CompElementActions.IObjectProp<ICompElement, Object>)prop).get(MerlinApp.getApp().getData(), objs);
      initFromVal(val, comp);
    }

    public void initFromVal(Object val, guiFormattedFld<T> comp)
    {
      if (d_type.isInstance(val))
        comp.setValue(d_type.cast(val));
      else
        comp.setValue(null);
      comp.setModified(false);
    }
    
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiFormattedFld<T> comp)
    {
      if (comp.validateData(false, true))
      {
        if (comp.getValue() != null)
        {
          apply((CompElementActions.IObjectProp)prop, objs, (T)comp.getValue());
          initFromProp(prop, objs, comp);
        }
      }
      else // revert
        comp.setValue((T)comp.getValue());
      comp.selectAll();
    }

    protected void apply(CompElementActions.IObjectProp<ICompElement, T> prop, Collection<? extends ICompElement> objs, T val)
    {
      SelectionEditorPanel.setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
    }
  }
  
  // Shows a named value as a button that selects the object; nothing is written.
  public static class SelectNamedPropConnection extends ASinglePropConnection<HTMLBtn>
  {
    public SelectNamedPropConnection(Object prop, HTMLBtn control)
    {
      super(prop, control);
      control.addFocusListener(this);
      control.addKeyListener(this);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp)
    {
    }

    /**
     * Hidden unless the value is named.
     */
    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp)
    {
      Object val = Composite.getProperty(prop, objs);
      comp.setText("");
      comp.setVisible(false);
      if (val instanceof INamed)
      {
        INamed named = (INamed)val;
        comp.setText(named.getName());
        comp.setVisible(true);
        comp.addActionListener(new SelectNamedAction(named));
      }
    }
    
    private static class SelectNamedAction extends AMerlinOp implements ActionListener
    {
      private static INamed d_named;
      
      public SelectNamedAction(INamed named)
      {
        d_named = named;
      }

      /*
       * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
       */
      @Override
      public void actionPerformed(ActionEvent e)
      {
        UIHook.run(UIHook.getComponent(e), "SelectNamedAction", this, 0);
      }

      @Override
      public void run(MerlinApp app, MerlinData md)
      {
        try (MerlinData.WriteLock l = md.lockWrite())
        {
          Undo.begin(Intl.intl("Select Object"));
          Undo.insertUndoEntry_restoreSelection(md);
          md.selection.set(d_named);
          Undo.end(md);
        }
      }
    }
  }
  
  // Text field connection.
  public static class TextPropConnection extends ASinglePropConnection<guiTextField>
  {
    public TextPropConnection(Object prop, guiTextField control)
    {
      super(prop, control);
      control.addFocusListener(this);
      control.addKeyListener(this);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp)
    {
      Object val = Composite.getProperty(prop, objs);
      if (val instanceof String)
      {
        comp.setValue((String)val);
        comp.setCaretPosition(0);
      }
      else
        comp.setText("");
      comp.setModified(false);
    }
    
    /**
     * Writes only non-empty, modified and valid text.
     */
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp)
    {
      if (!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false, true))
      {
        MerlinData md = MerlinApp.getApp().getData();
        assert md != null;
        setProp(prop, objs, comp.getValue());
        comp.setModified(false);
      }
      comp.selectAll();
    }
    
    public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText)
    {
      MerlinData md = MerlinApp.getApp().getData();
      Undo.begin(Intl.intl("Set Property"));
      Undo.insertUndoEntry_propRestore(md, objs, prop);
      Composite.setProperty(prop, newText, objs);
      Undo.end(md);
    }
  }
  
  /**
   * Connects a tags field to a tag set property.
   */
  private static class TagsPropConnection extends ASinglePropConnection<TagsField>
  {
    /**
     * Enter is removed so only the field's value commit triggers a write.
     */
    public TagsPropConnection(Object prop, TagsField control)
    {
      super(new CompElementActions.DefProp(prop), control);
      // suppress enter key in field
      KeyStroke enter = KeyStroke.getKeyStroke(10, 0);
      control.getInputMap().remove(enter);
      
      control.addValueCommitListener(evt -> super.onControlChanged());
    }

    /**
     * Tags are created as needed and written in one undo group.
     */
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, TagsField comp)
    {
      Set<String> tagStrings = (Set<String>)comp.getValue();
      Undo.begin(Intl.intl("Set Tags"));
      final MerlinData md = MerlinApp.getApp().getData();
      final Set<Tag> tagsToAssign = TagsUtil.getOrCreateTags(tagStrings, md);
      final CompElementActions.IObjectProp<ICompElement, Set<Tag>> typedProp = (CompElementActions.IObjectProp<ICompElement, Set<Tag>>)prop;
      typedProp.set(md, objs, tagsToAssign);
      Undo.end(md);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, TagsField comp)
    {
      Object val = ((CompElementActions.IObjectProp<ICompElement, Object>)prop).get(MerlinApp.getApp().getData(), objs);
      if (val instanceof Set)
      {
        Set<Tag> tagSet = (Set<Tag>)val;
        comp.setTypedValue(TagsUtil.tagsAsStrings(tagSet));
      }
      else
        comp.setValue(null);
      comp.setModified(false);
    }
  }
  
  // Urn editor connection that commits on every change.
  public static class DistributionConn<T> extends ASinglePropConnection<AValEditor<IUrn<T>>>
  {
    private final String setPropMsg;
    
    public DistributionConn(Object prop, AValEditor<IUrn<T>> comp, String setPropMsg)
    {
      super(prop, comp);
      this.setPropMsg = setPropMsg;
      comp.addValueListener(e -> onControlChanged());
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> comp)
    {
      IUrn<?> dist = (IUrn<?>)comp.getValue();
      SelectionEditorPanel.setPropRecursive(setPropMsg, (CompElementActions.IObjectProp)prop, objs, dist);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> comp)
    {
      Object val = ((CompElementActions.IObjectProp<ICompElement, Object>)prop).get(MerlinApp.getApp().getData(), objs);
      if (val instanceof IUrn<?>)
        comp.setValue((IUrn<T>)val);
      else
        comp.setValue(null);
      comp.setModified(false);
    }
    
  }
  
  // Multi-state checkbox connection.
  public static class BoolPropConnection extends ASinglePropConnection<guiMultiStateCheckBox>
  {
    public BoolPropConnection(CompElementActions.IObjectProp<ICompElement, Boolean> prop, guiMultiStateCheckBox control)
    {
      super(prop, control);
      control.addItemListener(this);
    }

    /**
     * State 2 is the mixed state and is not written.
     */
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp)
    {
      if (comp.getState() != 2)
      {
        Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        apply((CompElementActions.IObjectProp<ICompElement, Boolean>)prop, objs, newval);
      }
    }
    
    public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop, Collection<? extends ICompElement> objs, Boolean val)
    {
      SelectionEditorPanel.setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
    }

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp)
    {
      Object val = ((CompElementActions.IObjectProp<ICompElement, Object>)prop).get(MerlinApp.getApp().getData(), objs);
      if (val instanceof Boolean)
      {
        comp.setMode(0);
        Boolean b = (Boolean)val;
        if (b) 
          comp.setSelected(true);
        else
          comp.setSelected(false);          
      }
      else // no single boolean value for the selection
      {
        comp.setMode(1);
        comp.setState(2);
        ItemEvent evt = new ItemEvent(comp.getModel(), 2000, comp.getModel(), ItemEvent.DESELECTED);
        ItemListener[] ils = comp.getItemListeners();
        for (ItemListener il : ils)
          il.itemStateChanged(evt);
      }
      comp.setModified(false);
    }
  }

  // Wraps prop.set in an undo group named actionName.
  @SuppressWarnings("unchecked")
  public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName, CompElementActions.IObjectProp<ObjT, PropT> prop, Collection<? extends ObjT> objs, PropT newVal)
  {
    Undo.begin(actionName);
    final MerlinData md = MerlinApp.getApp().getData();
    prop.set(md, objs, newVal);
    Undo.end(MerlinApp.getApp().getData());
  }

  public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName, Object prop, Collection<? extends ObjT> objs, PropT newVal)
  {
    setPropRecursive(actionName, (CompElementActions.IObjectProp<ObjT, PropT>)prop, objs, newVal);
  }
  
  // Section holding connections; bind, release, update and commit reach all of them.
  public static class EditorPanel extends guiPanel implements IPropConnection
  {
    private static final long serialVersionUID = 475979557780107511L;
    private List<IPropConnection> d_conns = new LinkedList<>();
    private Collection<ICompElement> d_objs = Collections.EMPTY_LIST;
    
    /*
     * @see java.awt.Component#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean visible)
    {
      super.setVisible(visible);
      final Container parent = getParent();
      if (parent instanceof APropEditPanel)
      {
        ((APropEditPanel)parent).setPriorSeparatorVisible(this, visible);
      }
    }

    /*
     * @see thunderheadeng.util.IEventObserver#update(thunderheadeng.util.Events)
     */
    @Override
    public void update(Events E)
    {
      for (IPropConnection comp : d_conns)
        comp.update(E);
    }
    
    /*
     * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#commit()
     */
    @Override
    public void commit()
    {
      for (IPropConnection comp : d_conns)
        comp.commit();
    }

    protected void addConnection(IPropConnection conn)
    {
      d_conns.add(conn);
    }

    /*
     * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#bind(java.util.Collection)
     */
    @Override
    public void bind(Collection<ICompElement> objs)
    {
      d_objs = objs;
      for (IPropConnection comp : d_conns)
        comp.bind(objs);
    }

    /*
     * @see merlin.mv.gui.SelectionEditorPanel.IPropConnection#release()
     */
    @Override
    public void release()
    {
      for (IPropConnection comp : d_conns)
        comp.release();
      d_objs = Collections.EMPTY_LIST;
    }
    
    public Collection<ICompElement> getObjects()
    {
      return d_objs;
    }

  }
}
