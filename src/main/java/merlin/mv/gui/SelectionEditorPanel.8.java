package merlin.mv.gui;
import java.awt.EventQueue;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.egress.scripting.attractors.Attractor.InfluenceFrom;
import merlin.data.property.INamedProp;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.guiUtil;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    public static class UDPropConnection extends NumberPropConn<UnitDouble> {

        public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
            super(prop, (guiValueField) control, UnitDouble.class);
        }

    }

    public static class IntPropConn extends NumberPropConn<Integer> {

        public IntPropConn(IObjectProp<ICompElement, Integer> prop, guiIntField control) {
            super(prop, (guiValueField) control, Integer.class);
        }

    }

    private static class AttractorAwarenessSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        public AttractorAwarenessSect(MerlinData md) {
            guiComboBox<Awareness> awarenessCB = guiUtil.newCombo((Awareness awareness) -> awareness == null ? new Pair(Intl.intl("<mixed>"), null)
                : new Pair(guiUtil.encodeToHtmlLabel(awareness.name), guiUtil.encodeToHtmlLabel(awareness.desc)), Awareness.values());
            addConnection(new ComboPropConn<>(new DefProp(Attractor.AWARENESS), awarenessCB));

            guiLabel radiusLbl = guiUtil.lbl(Intl.intl("Awareness Radius:"),
                Intl.intl("The maximum distance at which an occupant would be aware of this trigger."));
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
            SelectionEditorPanel.addValueEditor(this, md, gb, Attractor.AWARENESS_CRITERIA, true);
        }

        /**
         * A section applies only when the selection supports all three of these properties.
         */
        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.INFLUENCE_RADIUS) && props.contains(Attractor.AWARENESS) && props.contains(Attractor.ROOMS);
        }

    }

    /**
     * Adds a label and value editor for prop as one grid row. If the property provides no editor,
     * the method asserts in debug builds and otherwise skips the row.
     */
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

        public AttractorInfluenceSect(MerlinData md) {
            guiComboBox<InfluenceFrom> influenceFromCB = guiUtil.newCombo((InfluenceFrom influenceFrom) -> influenceFrom == null
                ? new Pair(Intl.intl("<mixed>"), null)
                : new Pair(guiUtil.encodeToHtmlLabel(influenceFrom.name), guiUtil.encodeToHtmlLabel(influenceFrom.desc)), InfluenceFrom.values());
            addConnection(new ComboPropConn<>(new DefProp(Attractor.ATTR_INFLUENCE_FROM), influenceFromCB));

            // Influence is entered as a percentage and defaults to 100. The range check accepts
            // values above 0, and the boolean passed to DoubleVR.above controls whether 0 itself
            // is allowed.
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

    /**
     * Section shown only while every selected trigger uses the wait-at-attractor behavior. A mixed
     * or different behavior hides it.
     */
    private static class AttractorWaitAtAttractorSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        private final MerlinData d_md;

        public AttractorWaitAtAttractorSect(MerlinData md) {
            d_md = md;

            CompactDistributedValPnl waitTimePnl = new CompactDistributedValPnl(Intl.intl("Wait Time"), 1);
            addConnection(new CurveConn<>(Attractor.WAIT_TIME, waitTimePnl));
            guiLabel waitTimeLbl = guiUtil.lbl(Intl.intl("Wait Time:"), Intl.intl("The amount of time to wait at the trigger."));
            // The wait radius is bounded as above 0 without a unit, unlike the awareness radius,
            // which is bounded in meters.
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

        private void updateState(Collection<ICompElement> objs) {
            Object val = new DefProp<>(Attractor.BEHAVIOR).get(d_md, objs);
            // The comparison is by identity, so a mixed selection (a marker value) hides the
            // section.
            setVisible(val == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            super.bind(objs);
            updateState(objs);
        }

        /**
         * Visibility is re-evaluated on every data event, because the behavior can be changed from
         * the separate behavior section.
         */
        @Override
        public void update(Events events) {
            super.update(events);
            updateState(getObjects());
        }
    }

    private static class ChangeBehaviorSect extends EditorPanel {

        private static final long serialVersionUID = 6525339523451997905L;

        public ChangeBehaviorSect(MerlinData md) {
            DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<>(md, Intl.intl("Behaviors"), md.behaviors, Behavior.class, null);
            // The NO_CHANGE entry is offered in addition to the listed behaviors, so a
            // distribution can leave some occupants' behavior unchanged.
            behaviorDistEd.setExtraObjs(data -> Collections.singleton(data.behaviors.NO_CHANGE));
            addConnection(
                new DistributionConn<>(new DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd, Intl.intl("Set Behavior Distribution")));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Target Behaviors:"), behaviorDistEd);
        }
    }

    private static class ChangeProfileSect extends EditorPanel {

        private static final long serialVersionUID = 2981898247839210467L;

        public ChangeProfileSect(MerlinData md) {
            DistributionEditor<OccProfile> profileDistEd = new DistributionEditor<>(md, Intl.intl("Profiles"), md.profiles, OccProfile.class, null);
            // As with behaviors, NO_CHANGE can be given a share so that some occupants keep their
            // profile.
            profileDistEd.setExtraObjs(data -> Collections.singleton(data.profiles.NO_CHANGE));

            addConnection(new DistributionConn<>(new DefProp<>(ChangeProfile.PROP_PROFILE_DIST), profileDistEd, Intl.intl("Set Profile Distribution")));

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(Intl.intl("Target Profiles:"), profileDistEd);
        }
    }

    private static class ChangeProfilePropSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        public ChangeProfilePropSect(MerlinData md) {
            guiComboBox<Object> combo = NewChangeProfilePropPnl.createPropCombo(true);
            // Single-element array so the lambdas and anonymous classes below can replace the
            // current editor. The array stays null while the selection holds differing property
            // types, or none.
            IValEditor[] valEditor = new IValEditor[] { null };
            // Rebuilds the whole section layout from scratch, because the value editor's
            // components differ between property types. It must run after valEditor[0] is
            // assigned, since it reads that slot.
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

            // Adapter that lets the generic combo connection drive the PROFILE_PROP choice.
            // Changing the property also resets the value, because the old value may not fit the
            // new property's type.
            IObjectProp<ICompElement, Object> propProp = new IObjectProp<ICompElement, Object>() {
                @Override
                public void set(MerlinData md, Collection<? extends ICompElement> objs, Object newVal) {
                    assert newVal instanceof IPropertySet.Prop;

                    IPropertySet.Prop<?> newProp = (IPropertySet.Prop<?>) newVal;
                    // Flattening is done first so that writes and undo entries land on the
                    // elements where PROFILE_PROP is defined locally.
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

            ASinglePropConnection<guiPanel> valueConn = new ASinglePropConnection<guiPanel>(new DefProp(ChangeProfileProp.VALUE), this) {

                @Override
                public void update(Events events) {
                    // The rebuild is deferred to the event queue, most likely so that it runs
                    // after the PROFILE_PROP change from the same event batch has been applied.
                    // That way initFromProp sees the new property.
                    EventQueue.invokeLater(() -> super.update(events));
                }

                @Override
                public void setProp(Object prop, Collection<? extends ICompElement> objs, guiPanel comp) {
                    assert valEditor[0] != null;
                    // If there is no editor (mixed property types), there is nothing to write.
                    if (valEditor[0] == null) {
                        return;
                    }
                    Object val = valEditor[0].getValue();
                    // A null value from the editor is treated as "no entry" and nothing is
                    // written. This also covers a mixed value that was shown as empty.
                    if (val == null) {
                        return;
                    }
                    SelectionEditorPanel.setPropRecursive(Intl.intl("Set Value"), new DefProp(ChangeProfileProp.VALUE), objs, val);
                    ChangeProfilePropSect.this.setModified(false);
                }

                @Override
                public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiPanel comp) {
                    // Any result that is not an INamedProp means there is no single shared
                    // property to edit. This includes the NON_UNIFORM and NOT_SUPPORTED markers
                    // returned by Composite.getProperty. In that case the "mixed property types"
                    // placeholder is shown instead.
                    Object profileProp = Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
                    if (!(profileProp instanceof INamedProp<?>)) {
                        valEditor[0] = null;
                        updateComps.run();
                        return;
                    }

                    INamedProp<?> nprop = (INamedProp<?>) profileProp;

                    // The editor is created with inline set to false, unlike the inline editor
                    // used for the awareness criteria.
                    valEditor[0] = nprop.newValueEditor(md, false).get();
                    Object propVal = Composite.getProperty(ChangeProfileProp.VALUE, objs);
                    // Composite marker values are not real values for the editor, so they are
                    // shown as empty.
                    if (propVal == Composite.NOT_SUPPORTED || propVal == Composite.NON_UNIFORM) {
                        propVal = null;
                    }
                    // The layout is rebuilt before setValue so that the new editor is already part
                    // of the panel. setModified(false) follows, so loading a value does not count
                    // as a user edit.
                    updateComps.run();
                    valEditor[0].setValue(propVal);
                    ChangeProfilePropSect.this.setModified(false);
                    // The listener is attached only after the initial setValue, so filling in the
                    // editor does not trigger a commit. Each user edit then commits at once
                    // through setProp.
                    valEditor[0].addValueListener(e -> {
                        ChangeProfilePropSect.this.setModified(true);
                        commit();
                    });
                }
            };
            addConnection(valueConn);
        }
    }

    private static class RevertProfilePropSect extends EditorPanel {

        private static final long serialVersionUID = 1L;

        public RevertProfilePropSect() {
            /* layout */
            guiComboBox<Object> combo = NewRevertProfilePropPnl.createPropCombo(true);
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Property:"), combo, 1.);

            addConnection(new ComboPropConn<>(new DefProp(RevertProfileProp.PROFILE_PROP), combo));
        }
    }
}
