package merlin.mv.gui;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.RenameAction;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.camera.Camera;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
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
import merlin.data.egress.scripting.JoinOccGroup;
import merlin.data.egress.scripting.LookAt;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.data.egress.scripting.WaitUntil;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.guiUtil;
import merlin.mv.gui.queues.QueueObjectPanel;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    private MerlinData d_md;

    // Panels based on occeditorpanel
    private OccEditorPanel d_occSect;

    // Floor panel stuff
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
    private final EditorPanel d_generateModelFromBIM;
    private final EditorPanel d_generateModelFromBIMSel;
    private OccSourcePanel d_occSourcePanel;

    // Panel for queues
    private QueueObjectPanel d_queuePanel;

    /**
     * This is a special class to simplifying the process of creating an
     * {@link EditorPanel} for an arbitrary set of {@link ICompElement} objects.
     * Each cell is 1 unit.
     */
    private static class PropBuilder {
        private final List<EditorPanel> activePanels;
        private GridBagHelper propgb;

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

        /**
         * Will return the same {@link GridBagHelper} unless the current row
         * count plus the rows to add exceeds 3 units.
         *
         * @param rowsToAdd number of rows about to be added
         * @return the helper to add the rows to
         */
        public GridBagHelper prepareNewRowGroup(int rowsToAdd) {
            // A group of rowsToAdd rows goes on the current panel only while the total stays at 3
            // or under. With 2 rows used, adding 2 gives 4, so the current panel is closed and the
            // rows start a fresh one. A group larger than 3 still lands on one new panel, because
            // only the running total is checked.
            if (propgb.getCurrentRow() + rowsToAdd > 3) {
                // The full panel is handed to activePanels here, so panels appear in the order
                // they filled up.
                activePanels.add((EditorPanel) propgb.getPanel());
                propgb = newHelper(new EditorPanel());
            }
            return propgb;
        }

        public void finalizePropPnl() {
            // A panel that never received a row is dropped, so an empty selection of properties
            // adds no blank panel.
            if (propgb.getCurrentRow() > 0) {
                activePanels.add((EditorPanel) propgb.getPanel());
            }
        }

    }
    
    /**
     * Use when creating guiTextFields for naming objects.
     */
    public static class NamePropConnection extends TextPropConnection {
        public NamePropConnection(guiTextField control, Object namePropKey) {
            super(namePropKey, control);
        }

        public NamePropConnection(guiTextField control) {
            super(NamedMerlinObj.NAME, control);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newName) {
            // Rename every selected object in one call; a false result means at least one name was
            // not applied, so the field is reloaded from the objects rather than left showing text
            // that no longer matches the model.
            boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, (String) newName);
            if (!updatedAll) {
                // that didn't really work so turn back
                initFromProp(prop, objs, getControl());
            }
        }
    }

    /**
     * Returns the list of panels that should be shown based on the selection.
     *
     * @param objs Selected objects
     * @return List of panels.
     */
    private List<EditorPanel> getActivePanels(Set<ICompElement> objs) {
        List<EditorPanel> activePanels = new ArrayList<>();
        MerlinSelectionModel sel = d_md.selection;

        // If nothing is selected - return the new object panel.
        if (objs.isEmpty()) {
            activePanels.add(d_floorSortPnl);
            activePanels.add(d_newCompGroupPnl);
            activePanels.add(d_generateModelFromBIM);
            return activePanels;
        }
        // check for special naming panels
        boolean hasSpecialNamePanel = false;

        // A queue-only selection brings its own panel that already edits the name, so the generic
        // name row further down is suppressed to avoid two name fields.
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
        // propTypes holds keys common to the whole selection (level 2), and unshared holds keys
        // present on any selected object (level 0). Elevator, room-info and tag checks below read
        // unshared, so they fire even when only some objects carry the key.
        Set<Object> unshared = Composite.getPropTypes(0, objs);

        // Collection of common properties for the selection
        PropBuilder propgb = new PropBuilder(activePanels);

        if (!hasSpecialNamePanel && propTypes.contains(NamedMerlinObj.NAME)) {
            // The name field is editable only if every selected object can be renamed; a single
            // object that cannot turns the whole field read-only.
            addNameProp(NamedMerlinObj.NAME, propTypes, propgb, objs.stream().allMatch(
                    obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
        } else if (!hasSpecialNamePanel && propTypes.contains(OccGroupObj.PROP_NAME)) {
            addNameProp(OccGroupObj.PROP_NAME, propTypes, propgb, objs.stream().allMatch(
                    obj -> EntryPointFactory.get(obj).tvEntryPoint.canRename(d_md, obj)));
        }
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
        // The material, color and opacity rows are counted first and reserved as a single group,
        // so all three stay on the same panel instead of being split across a row limit.
        propgb.prepareNewRowGroup(colorCount);

        addMaterialProp(propTypes, unshared, propgb);
        addColorProp(propTypes, propgb, sel);
        addOpacityProp(propTypes, propgb);
        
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

        if (propTypes.contains(Floor.WORKING_Z)
                && propTypes.contains(Floor.ZMIN_FILTER)
                && propTypes.contains(Floor.ZMAX_FILTER)) {
            activePanels.add(d_floorSect);
        }

        if ((sel.isExclusive(EgressAgentComp.class))
                || (propTypes.contains(OccSourceObj.PROP_FLOW_RATE))) {
            activePanels.add(d_occCountSect);
        }

        if ((sel.isExclusive(OccTargetComp.class))) {
            activePanels.add(d_occTargetCountSect);
        }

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

        boolean includeRoom = false;
        if (propTypes.contains(EgressStair.TREAD_RISE)
                && propTypes.contains(EgressStair.TREAD_RUN)) {
            activePanels.add(d_stairSect);
            includeRoom = true;
        }
        // A ramp is recognised by slope without tread rise, so stairs, which also pass the stair
        // test above, never get a ramp panel too.
        if (propTypes.contains(EgressCorridor.SLOPE) && !propTypes.contains(EgressStair.TREAD_RISE)) {
            activePanels.add(d_rampSect);
            includeRoom = true;
        }

        // Hide bounds panel if this looks like a corridor
        if (propTypes.contains(EgressCorridor.BOTTOM_DOOR)
                && propTypes.contains(EgressCorridor.TOP_DOOR)
                && propTypes.contains(EgressCorridor.LENGTH)
                && propTypes.contains(EgressCorridor.WIDTH)) {
            activePanels.remove(d_boundsSect);
            activePanels.add(d_corrSect);
            activePanels.add(d_extraCorrInfoSect1);
            activePanels.add(d_extraCorrInfoSect2);
            includeRoom = false;
        }

        if (propTypes.contains(EgressBlockage.DISPLAY_TYPE)) {
            activePanels.add(d_blockageVisSect);
            activePanels.add(d_blockageSect);
        }

        // && binds tighter than ||, so room info shows either when a stair or ramp set
        // includeRoom, or when both area and occupant count appear on some selected object.
        if (includeRoom || unshared.contains(IEgressOccupiable.AREA) && unshared.contains(IEgressOccupiable.OCC_COUNT)) {
            activePanels.add(d_roomInfoSect);
        }

        // Room properties need the shared speed modifier and at least one EgressRoom somewhere in
        // the selection.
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
            // The panel for adding queue elements is shown for every queue-only selection,
            // whatever the mix of services, paths and objects.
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

    private static GridBagHelper newHelper(EditorPanel pnl) {
        GridBagHelper propgb = new GridBagHelper(pnl);
        // only space between rows
        propgb.rowSpace = 1;
        return propgb;
    }

    private void addBehaviorPanels(MerlinSelectionModel sel, List<EditorPanel> activePanels) {
        activePanels.add(d_behaviorSect);
        // Only the first exclusive match in this chain adds its panel. A mixed selection, such as
        // a Wait together with a GotoExits, matches none, and only the behavior and action panels
        // are shown. Wait and WaitUntil are tested before IWaitAction so that they get their own
        // panels, not the basic wait panel.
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

    private static void addNameProp(Set<Object> propTypes, PropBuilder builder, boolean editable) {
        addNameProp(NamedMerlinObj.NAME, propTypes, builder, editable);
    }

    private static void addNameProp(Object namePropKey, Set<Object> propTypes, PropBuilder builder, boolean editable) {
        if (propTypes.contains(namePropKey)) {
            GridBagHelper propgb = builder.prepareNewRowGroup(1);
            guiTextField fldName = new guiTextField();
            Dimension d = fldName.getPreferredSize();
            // The name field is widened to 1.5 times its preferred width and keeps its height. For
            // example, a preferred width of 100 becomes 150.
            fldName.setPreferredSize(new Dimension((int) (1.5 * d.width), d.height));
            fldName.setEditable(editable);
            builder.addConnection(new NamePropConnection(fldName, namePropKey));
            propgb.addRow(new Object[]{Intl.intl("Name:"), fldName, 0, 1.0});
        }
    }

    private static void addMovementGroupProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel, Set<ICompElement> objs) {
        // A selection made up only of OccGroupObj objects gets no movement group row.
        if (propTypes.contains(EgressAgent.MOVEMENT_GROUP) && !sel.isExclusive(OccGroupObj.class)) {
            Object val = Composite.getProperty(EgressAgent.MOVEMENT_GROUP, objs);
            // The row appears only when the combined value is an OccGroupObj. A null value, or any
            // other object standing for a mixed or missing group, adds nothing.
            if (!(val instanceof OccGroupObj)) {
                return;
            }
            // Two rows are reserved together so the label and its button always land on the same
            // panel.
            GridBagHelper propgb = builder.prepareNewRowGroup(2);
            HTMLBtn grpBtn = new HTMLBtn("");
            builder.addConnection(new SelectNamedPropConnection(EgressAgent.MOVEMENT_GROUP, grpBtn));

            propgb.addRow(new Object[]{
                guiUtil.lbl(Intl.intl("Movement Group:"),
                        Intl.intl("The movement group to which this occupant belongs.")), 0});
            propgb.addRow(new Object[]{grpBtn, 0, 1.0});
        }
    }
}
