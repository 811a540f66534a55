package merlin.mv.gui;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewGroup;
import merlin.actions.SetWorkingGroup;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.FloorSort;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.value.IVariant;
import merlin.gui.APropEditPanel;
import merlin.gui.BasicFloorComboBox;
import merlin.gui.ElevatorLevelDlg;
import merlin.gui.MerlinUDF;
import merlin.gui.NodeComboBox;
import merlin.gui.NodeComboModel;
import merlin.gui.PriorityChooser;
import merlin.gui.value.VariantButton;
import merlin.util.MerlinProps;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theMath;

@SuppressWarnings("serial")
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
    /**
     * Marks the floor priority chooser as applicable only for EVAC elevators
     */
    private static class ElevatorPriorityTypeConn extends ASinglePropConnection<PriorityChooser<Floor>>
    {
        public ElevatorPriorityTypeConn(Object prop, PriorityChooser<Floor> control)
        {
            super(prop, control);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
        {
            // The shown code calls equals on the read value, so it must not be null. With mixed
            // types the value presumably fails to equal EVAC, which makes the chooser not
            // applicable.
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

    public static class UDPropConnection extends NumberPropConn<UnitDouble>
    {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
            guiUnitDoubleField control)
        {
            super(prop, control, UnitDouble.class);
        }
    }

    public static class VariantProp<ValType> extends ASinglePropConnection<HTMLBtn>
    {
        private final VariantButton<ValType> d_varEditor;
        private boolean d_modified;

        public VariantProp(CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prop,
            VariantButton<ValType> varEditor)
        {
            super(prop, varEditor);
            d_varEditor = varEditor;
            d_modified = false;

            // Any value change in the button marks the connection modified, pushes it to the
            // property at once, then reloads. The reload also clears the modified flag.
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

            // Writes the editor's value to every object, using the edit description as the undo
            // label.
            SelectionEditorPanel.<ICompElement, Object> setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropDescription()), nProp,
                objs, d_varEditor.getValue_2());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp)
        {
            Object value = ((CompElementActions.IObjectProp<?, ?>)prop).get(MerlinApp.getApp().getData(), objs);

            // A value that is not an IVariant, such as a mixed selection, shows as null.
            IVariant<ValType> d_currVal = value instanceof IVariant ? (IVariant<ValType>)value : null;
            d_varEditor.setValue(d_currVal);

            setModified(comp, false);
        }
    }

    // Reference label used to measure the standard row height
    private static final guiLabel s_dmyLbl = new guiLabel("blah");

    private static void adjustHeight(JComponent comp)
    {
        // Two pixels shorter than a standard label row, so the combo box lines up with the label
        // rows in the grid.
        comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height - 2));
    }

    private static class NewCompGroupPnl extends EditorPanel
    {
        private static final long serialVersionUID = 5997508668479008215L;

        private final MerlinData d_md;
        private final NodeComboBox<?> d_nodeCB;
        private final guiLabel d_nodeLbl;

        public NewCompGroupPnl(MerlinData md)
        {
            d_md = md;
            EgressNodeComboModel nodeModel = new EgressNodeComboModel(md);
            d_nodeCB = new NodeComboBox<>(nodeModel);
            Dimension prefSize = d_nodeCB.getPreferredSize();
            // Narrower combo boxes are forced to a width of 120. One that is at least 300 wide
            // keeps its preferred size.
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

        private void updateEnabledStatus()
        {
            // When floors are chosen automatically, the group chooser does not apply and is
            // disabled.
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

        @Override
        public void update(Events events)
        {
            // Re-evaluate the enabled state when the floor sort options change, not only when
            // binding.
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

        private static class RootFinder implements NodeComboModel.RootFinder<GeomComposite>
        {
            @Override
            public Collection<? extends GeomComposite<?>> getRoots(MerlinData md)
            {
                // The active floor is the only root, so only its groups are offered.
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

        private static final String NEW_GROUP_ITEM = Intl.intl("<Add New...>");

        private final MerlinData d_data;
        private final ListDataListener d_listener;

        public EgressNodeComboModel(MerlinData md)
        {
            super(md, GeomComposite.class, new RootFinder());
            d_data = md;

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
                            // The working group change runs under the write lock and inside one
                            // undo step named for the change.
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

        @Override
        protected Collection<?> getObjects()
        {
            Collection<?> superObjs = super.getObjects();
            // Capacity is two more than the groups: the add-new entry and a separator are placed
            // first.
            ArrayList<Object> objs = new ArrayList<>(superObjs.size() + 2);
            objs.add(NEW_GROUP_ITEM);
            objs.add(new JSeparator(SwingConstants.HORIZONTAL));
            objs.addAll(superObjs);
            return objs;
        }

        @Override
        public void setSelectedItem(Object anObject)
        {
            // The sentinel is compared by identity, so only this exact string instance triggers
            // group creation. The selection itself is not changed to the sentinel.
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
                UIHook.run(null, "SelectionEditorPanel.EgressNodeComboModel.setSelectedItem", op, 20);
            }
            else
            {
                super.setSelectedItem(anObject);
            }
        }

        @Override
        public void update(Events events)
        {
            // The listener is detached while the model refreshes and reselects the working group.
            // Otherwise this programmatic change would fire contentsChanged and queue another
            // SetWorkingGroup op.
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
            // Reselect only when the active floor or its working group changed, so a user's
            // pending choice is not overwritten by unrelated events.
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

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            // Elevator panels only bind the elevators from the selection. The raw cast is needed
            // because getElevators returns elevator-typed elements.
            super.bind((Collection)getElevators(objs));
        }
    }

    private static class ElevatorDataPnl extends ElevatorPnl
    {
        private static final long serialVersionUID = 8065547898578052044L;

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

        @Override
        public void bind(Collection<ICompElement> objs)
        {
            d_objs = getElevators(objs);
            // The floor priority chooser is marked not applicable if any selected elevator is
            // SCAN. This is set before super.bind, so the connections can then apply their own
            // check.
            boolean includePriority = getElevators(d_objs).stream()
                // the floor priority only applies if none of the elevators is SCAN
                .noneMatch(e -> e.getType().equals(ElevatorType.SCAN));
            priorityChooser.setApplicable(includePriority);
            super.bind(objs);
        }

        @Override
        public void release()
        {
            // After release, an empty set is kept rather than the old selection, so a late button
            // action edits nothing.
            d_objs = Collections.<Elevator> emptySet();
            super.release();
        }

        private class LevelActionListener implements ActionListener
        {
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
                // Read across all selected elevators. Anything that is not an IElevatorTimingModel
                // (such as a mixed-value marker) is passed to the dialog as null.
                Object timingModel = timingProp.get(md, d_objs);
                for (Elevator elevator : d_objs)
                {
                    ElevatorRoom discharge = elevator.getDischargeRoom();
                    Map<Floor, ElevatorRoom> levelMap = elevator.getFloorLevelMap();
                    for (Map.Entry<Floor, ElevatorRoom> entry : levelMap.entrySet())
                    {
                        Floor floor = entry.getKey();

                        double dist = elevator.getDist(discharge, entry.getValue());
                        // A floor seen for only one elevator keeps that elevator's distance. A
                        // second elevator's distance is kept only if both agree to 5 decimal
                        // places, e.g. 3.000001 and 3.000004 both round to 3.00000 and the first
                        // value is kept; otherwise the entry becomes null.
                        levelDistsMap.merge(floor, dist, (d1, d2) ->
                        {
                            // Once an entry is null it stays null, because this remapping only
                            // keeps a value when both sides are non-null.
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

                        // The first elevator to report a floor sets its level data. Any later
                        // elevator with different data (by Objects.equals) turns the entry null,
                        // and null never compares equal to a non-null value, so the disagreement
                        // sticks.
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

                // Only a dialog result of 1 applies changes. Any other result leaves the elevators
                // untouched.
                if (dlg.doModal() != 1)
                    return;

                final Map<Floor, Elevator.LevelData> newLevelData = dlg.getLevelData();
                final IElevatorTimingModel newTimingModel = dlg.getTimingModel();
                // Nothing to write, so no undo step is recorded.
                if (newLevelData.isEmpty() && newTimingModel == null)
                    return;

                MerlinOp op = new MerlinOpImpl((app, mdd) ->
                {
                    try (MerlinData.WriteLock lock = mdd.lockWrite())
                    {
                        Undo.begin(Intl.intl("Edit Elevator Levels"));

                        // The level data restore entry is inserted before any elevator is changed,
                        // so undo brings back the values from before the edit. Every selected
                        // elevator gets the same map.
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

        public ElevatorExtraPnl()
        {
            guiComboBox<Floor> initFloorCB = new BasicFloorComboBox(MerlinApp.getApp().getData());
            // The call distance must be above 0; the true flag is passed to DoubleVR.above along
            // with it.
            MerlinUDF callDistFld = new MerlinUDF(0, DoubleVR.above(0., true));
            callDistFld.setToolTipText(
                Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."));

            // The call distance field is handed to the floor connection as well as bound to its
            // own property below.
            ElevatorFloorConn conn = new ElevatorFloorConn(new CompElementActions.DefProp<>(Elevator.PROP_INIT_FLOOR),
                initFloorCB, false, callDistFld);
            addConnection(conn);

            addConnection(new UDPropConnection(
                new CompElementActions.DefProp<>(Elevator.PROP_CALL_DISTANCE), callDistFld));

            guiMultiStateCheckBox doubleDeckCb = new guiMultiStateCheckBox(Intl.intl("Double-Deck"), false);
            // The string contains no format specifiers, so String.format returns the text
            // unchanged. The HTML wrapper lets the tooltip break across lines.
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
}
