package merlin.mv.gui;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.INamedProp;
import merlin.gui.APropEditPanel;
import merlin.gui.DiscreteChooser;
import merlin.gui.ElevatorChooser;
import merlin.gui.ElevatorFloorComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.OccTargetsChooser;
import merlin.gui.QueueChooser;
import merlin.gui.RoomChooser;
import merlin.gui.SetChooser;
import merlin.gui.TagsField;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import merlin.util.Property;

import net.miginfocom.swing.MigLayout;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
    private record TagControls(String tooltip, TagsField field, JButton add, JButton remove) {}
    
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
            // A ColorComp may have no checkbox. In that case only the button's modified state
            // counts.
            return (checkBox != null && checkBox.isModified())
                || btn.isModified();
        }

        @Override
        public void setModified(boolean modified)
        {
            // The null check matches isModified, since BehaviorPropSect builds a ColorComp with no
            // checkbox.
            if ( checkBox != null )
                checkBox.setModified(modified);
            btn.setModified(modified);
        }
    
    }
    
    public static class UDPropConnection extends NumberPropConn<UnitDouble>
    {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
            guiUnitDoubleField control)
        {
            // The field is passed as guiValueField so it can be used with NumberPropConn. This
            // cast assumes guiUnitDoubleField is a subtype of guiValueField.
            super(prop, (guiValueField) control, UnitDouble.class);
        }
    }
    
    private static class BehaviorPropSect extends ABehaviorSect
    {
        private static final long serialVersionUID = -7681869862008053558L;

        public BehaviorPropSect()
        {
            IValEditor<IDistributedVal<UnitDouble>> delayPnl = new CompactDistributedValPnl(
                Intl.intl("Initial Delay"), 1);
            addConnection(new CurveConn<>(Behavior.PROP_INI_DELAY, delayPnl));
                        
            // Only the button is bound and laid out. There is no checkbox, so color cannot be
            // turned on or off from here.
            ColorComp color = new ColorComp(null, new ColorButton());
            addConnection(new ColorConn(color.btn));
           
            // The tag field and its add and remove buttons get connections through this panel and
            // act on its current objects.
            TagControls tagCtrls = getTagControls(this::addConnection, this::getObjects);
            
            GridBagHelper bg = new GridBagHelper(this);
            bg.rowSpace = 1;
            
            bg.addRow(Intl.intl("Initial Delay:"), delayPnl, 1.0, 0);
            bg.addRow(Intl.intl("Color:"), color.btn, 1.0, 0);

            bg.add( guiUtil.lbl(Intl.intl("Tags:"), tagCtrls.tooltip), tagCtrls.field, 1.0);
            // The extra column gap applies only between the tag field and the add button. It is
            // set back to 1 before the remove button is added.
            bg.colSpace = 2;
            bg.add(tagCtrls.add);
            bg.colSpace = 1;
            bg.add(tagCtrls.remove);
            bg.nextRow(); 
        }

        @Override
        protected void updateBinding(Collection<ICompElement> objs)
        {
            super.updateBinding(objs);
            // Property editing is turned on only when no actions are present in the selection.
            setEnabled(d_actions.isEmpty()); // only enable property editing when no actions are present in the selection
        }
    }
    
    private static class DiscretePropConnection<T extends IMerlinObj>
        extends ASinglePropConnection<DiscreteChooser<T>>
    {
        
        public DiscretePropConnection(Object prop, DiscreteChooser<T> control)
        {
            super(prop, control);
            // Every change in the chooser is forwarded right away, so edits are applied without a
            // separate confirm step.
            control.getComm().addObserver((o,arg)->onControlChanged());
        }
        
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, DiscreteChooser<T> comp)
        {
            // A null object from the chooser means no valid choice exists. Returning before
            // Undo.begin leaves the undo history untouched.
            T selection = comp.getObj();
            if ( selection == null )
                return; // the choice is invalid, ignore
            
            MerlinData md = MerlinApp.getApp().getData();
            assert md != null;
            
            // The restore entry must be recorded before Composite.setProperty runs, so undo can
            // bring back each object's earlier value. Undo.end closes the group, so the entry and
            // the change undo together as one step.
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);

            Composite.setProperty(prop, selection, objs);
            
            Undo.end(md);
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, DiscreteChooser<T> comp)
        {
            // Composite.getProperty is expected never to return null here. The only non-value
            // answers handled are NON_UNIFORM and NOT_SUPPORTED, and either one leaves the chooser
            // showing an empty choice.
            Object choice = Composite.getProperty(prop, objs);
            
            T shownT = null;
            // Both markers mean there is no single value to show. NON_UNIFORM is for selected
            // objects that differ, and NOT_SUPPORTED is for objects without this property.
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
         * When true, the property holds the objects the user left unselected in the chooser.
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
            // Value changes are forwarded right away, the same as in DiscretePropConnection.
            control.addValueListener(e -> onControlChanged());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp)
        {
            Object choice = Composite.getProperty(prop, objs);
            // Any value that is not a Set is shown as null, which the chooser treats as no set.
            // This covers the mixed and unsupported markers.
            Set<T> objSet = (choice instanceof Set) ? ((Set<T>)(choice)) : null;
            // In inverted mode the stored set is shown as the objects left unselected. setProp
            // reads it back the same way, so the round trip keeps the same meaning.
            if ( d_inverted )
                comp.setUnselectedObjs(objSet);
            else
                comp.setValue(objSet);
            comp.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<T> comp)
        {
            
            // The set to store is read from the same side that initFromProp filled, either
            // unselected or selected. A null set means the choice is invalid, and nothing is
            // written or recorded for undo.
            Set<T> objSet = d_inverted ? comp.getUnselectedObjs() : comp.getObjs();
            if (objSet == null )
                return; // the choice is invalid, ignore
            
            MerlinData md = MerlinApp.getApp().getData();
            assert md != null;
            
            Undo.begin(Intl.intl("Edit Property"));
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            
            setProp(prop, objs, objSet);
            
            Undo.end(md);
        }
        
        /**
         * This writes with no undo entry. The overload above wraps it in undo, and subclasses can
         * override it to change how the value is stored.
         */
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
        
        public BehaviorActionSect(guiAction ...actions)
        {
            // Null entries are dropped from the managed list. The button still receives the raw
            // array, so DropDownButton must cope with nulls itself.
            d_availActions = theUtil.filter(Arrays.asList(actions), a -> a != null);
            d_button = new DropDownButton(actions);
            // Each action's first tooltip is kept here so updateBinding can restore it later.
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
            super.updateBinding(objs);
            
            // Adding is allowed only with exactly one behavior and at most one action. This rule
            // decides where a new action goes: at the end, or right after the current one.
            setEnabled(d_behaviors.size() == 1 && d_actions.size() <= 1); // enable only if only one behavior and at most one action in it 
            // Actions are turned on again and get back their saved tooltips. This matters because
            // something else may have changed their enabled state or SHORT_DESCRIPTION.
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
        
        public GotoElevatorsSect()
        {
            MerlinData md = MerlinApp.getApp().getData();
            
            // allFloors is built from every elevator's floor map, but this constructor does not
            // use it afterward.
            Collection<Elevator> allElevators = md.elevators.flatten(Elevator.class);
            HashSet<Floor> allFloors = new HashSet<Floor>();
            for (Elevator e : allElevators) {
                allFloors.addAll(e.getFloorLevelMap().keySet());
            }
            ElevatorFloorComboBox floor = new ElevatorFloorComboBox(md);

            // fills the floor combobox with the floors of the given elevators, or of all elevators if none are given
            Consumer<Collection<Elevator>> updateFloorElevators = elevators -> {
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
               // This cast assumes the "edit" property always carries a non-null Boolean.
               if ((Boolean)e.getNewValue()) 
                   updateFloorElevators.accept(elevator.getElevators());
            });
            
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

        public GotoRoomsPropConn(RoomChooser chooser)
        {
            super(GotoRooms.PROP_ROOMS, chooser);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
            SetChooser<IEgressOccupiable> comp)
        {
            // The filter is rebuilt on every init, so it reflects only the GotoRooms in the
            // current selection. It starts as always true, so a selection with no GotoRooms leaves
            // the chooser unfiltered.
            super.initFromProp(prop, objs, comp);
            
            Predicate<IEgressOccupiable> filter = Predicates.alwaysTrue();

            // The filters of all selected GotoRooms are joined with AND. A room is then offered
            // only if every selected action would accept it.
            for ( GotoRooms room : MerlinUtil.flatten(objs, GotoRooms.class) )
                filter = Predicates.and(filter, room.getFilter());
            
            comp.setFilter(filter);
            // Whether "any" may be chosen is derived from the combined filter, not from a single
            // action.
            comp.setAnyAllowed(GotoRooms.getAnyAllowed(filter));
        }
    }
    
    private static class GotoOccTargetsSect extends EditorPanel
    {
        private static final long serialVersionUID = 1L;

        public GotoOccTargetsSect()
        {
            OccTargetsChooser chooser = new OccTargetsChooser(MerlinApp.getApp().getData());
            // A null entry stands for a mixed selection and is shown as "<mixed>" with no tooltip.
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
                // Null must be allowed so the field can stay empty when the selected actions have
                // different tags. Failed validation does not take focus, so the user can move on
                // to other fields.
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

            Function<INamedProp<?>,guiLabel> lbl = (prop) 
                -> guiUtil.lblHtml(
                    String.format(Intl.intl("%s:"), prop.getDisplayName()), 
                    prop.getDisplayDesc());

            GridBagHelper gb = newHelper(this);
            gb.addRow(lbl.apply(GotoOcc.PROP_TAGS),         tagsComponents, 1.0);
            gb.addRow(lbl.apply(GotoOcc.PROP_DIST_PREF),    distPrefCombo,  1.0);
            gb.addRow(lbl.apply(GotoOcc.PROP_TRACKING),     trackingCombo,  1.0);
            
            addConnection(new ComboPropConn<GotoOcc.TagLogic>        (new CompElementActions.DefProp(GotoOcc.PROP_TAG_LOGIC),   tagLogicCombo));
            addConnection(new ValueFieldPropConn<>                   (new CompElementActions.DefProp<>(GotoOcc.PROP_TAGS),     tagsFld,     Set.class));
            addConnection(new ComboPropConn<GotoOcc.DistancePref>    (new CompElementActions.DefProp(GotoOcc.PROP_DIST_PREF),   distPrefCombo));
            addConnection(new ComboPropConn<GotoOcc.Tracking>        (new CompElementActions.DefProp(GotoOcc.PROP_TRACKING),    trackingCombo));
        }
    }
    
    private static class GotoOccSect2 extends EditorPanel 
    {
        private static final long serialVersionUID = 1L;

        public GotoOccSect2()
        {            
                 Function<INamedProp<Boolean>, guiMultiStateCheckBox> cb = 
                     (prop) -> {
                         guiMultiStateCheckBox result = new guiMultiStateCheckBox(
                             guiUtil.encodeToHtmlLabel(prop.getDisplayName()));
                         // An empty description gives no tooltip rather than an empty one.
                         result.setToolTipText(
                             prop.getDisplayDesc().isEmpty()
                                 ? null
                                 : guiUtil.encodeToHtmlLabel(prop.getDisplayDesc()));
                         return result;
                     };
        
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
    
}
