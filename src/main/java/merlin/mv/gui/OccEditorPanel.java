/*
 * Builds the editor panels for occupant (egress agent) properties: a profile and behavior panel, a
 * panel for priority, speed and shape, one for color, 3D model and orientation, and one whose
 * buttons open a tabbed dialog of further parameters or clear customized ones. Most property rows
 * pair an override checkbox with a value control. The checkbox is bound through IsLocalProp to
 * whether the agent defines the property locally, and connections registered on an EditorPanel
 * move data between the selected elements and the controls. Checking or unchecking an override
 * runs MakeLocalUndoOp or MakeInheritUndoOp, which return each other as inverses and are recorded
 * as one undo step. The advanced dialog builds its connections non-live, binds them in load and
 * writes them in save inside one undo group, committing a value only where its override checkbox
 * is selected.
 */
package merlin.mv.gui;

import static merlin.Intl.intl;
import static merlin.gui.guiUtil.encodeToHtmlLabel;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.Proxy;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfile.CompRestrictions;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinComboBox.MerlinComboBoxWithEmptyOption;
import merlin.gui.MerlinUDF;
import merlin.gui.TagsEditor;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsEditor;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.SelectionEditorPanel.ASinglePropConnection;
import merlin.mv.gui.SelectionEditorPanel.BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ComboPropConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;
import merlin.mv.gui.SelectionEditorPanel.IPropConnection;
import merlin.mv.gui.SelectionEditorPanel.IntPropConn;
import merlin.mv.gui.SelectionEditorPanel.UDPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ValEditorConn;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

/**
 * Owner of the four occupant editor panels; they are created once in the constructor, and
 * getPanels hands out that same list every time.
 */
public class OccEditorPanel {
  /**
   * Fixed-size list from Arrays.asList, in display order: profile/behavior, basic properties,
   * extras, advanced.
   */
  private final List<EditorPanel> d_panels;
  
  /**
   * Only DefPanel needs the model up front, because its combo boxes list the model's profiles and
   * behaviors.
   */
  public OccEditorPanel(final MerlinData data) {
    d_panels = Arrays.asList(new DefPanel(data), new PropsPnl(), new ExtraPnl(), new AdvancedPnl());
  }
  
  /**
   * Returns the shared list itself, not a copy, so callers see the same panel instances.
   */
  public List<EditorPanel> getPanels() {
    return d_panels;
  }
  
  /**
   * Registers txt as a special value mapped to a dimensionless zero only for the duration of
   * setText, so the field displays txt. It then removes the mapping, so txt is not kept as a
   * selectable special value, and makes the field read-only.
   */
  private void setUDFToText(guiValueField<UnitDouble> fld, String txt) {
    fld.addSpecialValue(txt, new UnitDouble(0.0, Unit.ONE));
    fld.setText(txt);
    fld.removeSpecialValue(txt);
    fld.setEditable(false);
  }
  
  /**
   * One editable profile property: the property, its override checkbox and the control that edits
   * it. connect only wires the checkbox. The value connection comes from subclasses overriding
   * connect, or from the owning panel adding it by hand.
   */
  private static class PropField<PropT,CompT extends Component> {
    public final IPropertySet.Prop<PropT> prop;
    public final guiMultiStateCheckBox localCB;
    public final CompT comp;
    public final IValEditor<?> editor;
    public final boolean overrideEnter;
    /**
     * When the control is itself an IValEditor it doubles as the editor; otherwise editor stays
     * null and a type-specific connection must be used. Both public constructors set overrideEnter
     * to true.
     */
    public PropField(final IPropertySet.Prop<PropT> prop, final CompT comp, final String desc, final String tooltip) {
      this(prop, (comp instanceof IValEditor<?>) ? (IValEditor<?>)comp : null, comp, desc, tooltip, true);
    }
    /**
     * Takes the Swing component from the editor and casts it to CompT unchecked, so CompT must
     * match what getComponent actually returns.
     */
    public PropField(final IPropertySet.Prop<PropT> prop, final IValEditor<?> editor, final String desc, final String tooltip) {
      this(prop, editor, (CompT)editor.getComponent(), desc, tooltip, true);
    }
    /**
     * Shared constructor. Every field gets a fresh override checkbox labelled with desc, initially
     * unchecked.
     */
    private PropField(final IPropertySet.Prop<PropT> prop, final IValEditor<?> editor, final CompT comp, final String desc, final String tooltip, final boolean overrideEnter) {
      this.prop = prop;
      this.overrideEnter = overrideEnter;
      // The description doubles as the checkbox text, so the label sits beside the control in the
      // row layout.
      this.localCB = newOverrideCheckbox(desc, false);
      localCB.setToolTipText(tooltip);
      this.comp = comp;
      this.editor = editor;
      // Links the control's status to the override checkbox, so the two are treated as one row
      // state.
      LinkStatus.link(localCB, comp);
    }
    /**
     * Binds the checkbox to IsLocalProp for this property: checked means the agent holds its own
     * value, unchecked means it inherits.
     */
    public void connect(final EditorPanel pnl) {
      pnl.addConnection(new BoolPropConnection(new IsLocalProp<>(prop), localCB));
    }
  }
  
  /**
   * Editor for a UnitDouble that may be switched off. The combo chooses Disabled or Enabled, and
   * the value field is used only when Enabled. Disabled is stored as NaN in unit d_unit, and null
   * means no choice (for example mixed values).
   */
  private static class DisablableCurveEditor extends guiPanel implements IValEditor<UnitDouble> {
    private static final long serialVersionUID = 7857498806615311470L;
    /**
     * Combo items are Boolean keys shown with localized labels; a selected index of -1 represents
     * an unknown state.
     */
    private final guiComboBox<Boolean> d_enabled =
        guiUtil.newCombo(Boolean.FALSE, intl("Disabled"), Boolean.TRUE, intl("Enabled"));
    private final MerlinUDF d_value;
    private final int d_unit;
    /**
     * unit is the SIUS unit code used to build the NaN value that marks the disabled state.
     */
    public DisablableCurveEditor(final MerlinUDF value, final int unit) {
      d_value = value;
      // Empty input is allowed because the field is cleared whenever the value is disabled or
      // unknown.
      d_value.setEmptyAllowed(true);
      d_unit = unit;
      final GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(d_enabled, d_value, 1.0);
      // Reacts only to SELECTED, since a selection change also fires a DESELECTED event for the
      // old item and one refresh is enough.
      d_enabled.addItemListener(e -> {
        if (e.getStateChange() == ItemEvent.SELECTED)
          updateState();
      });
      updateState();
    }
    
    private void updateState() {
      // The value field is enabled only when the whole editor is enabled and the combo holds TRUE;
      // FALSE or no selection disables it.
      d_value.setEnabled(isEnabled() && (d_enabled.getSelectedItem() != null) && (Boolean)d_enabled.getSelectedItem());
    }
    
    /**
     * Overridden so disabling the panel also disables the inner value field through updateState.
     */
    @Override
    public void setEnabled(final boolean enable) {
      super.setEnabled(enable);
      updateState();
    }
    
    @Override
    public Class<UnitDouble> getType() {
      return UnitDouble.class;
    }
    
    /**
     * No combo choice returns null; Disabled returns the NaN marker, for example UnitDouble(NaN,
     * SIUS.unit(d_unit)); Enabled returns whatever the value field holds.
     */
    @Override
    public UnitDouble getValue() {
      final Boolean enabled = (Boolean)d_enabled.getSelectedItem();
      if (enabled == null)
        return null;
      if (!enabled)
        return new UnitDouble(Double.NaN, SIUS.unit(d_unit));
      return (UnitDouble)d_value.getValue();
    }
    
    /**
     * Inverse of getValue: null clears both parts, a NaN raw value selects Disabled with an empty
     * field, and any other value selects Enabled and shows it.
     */
    @Override
    public void setValue(final UnitDouble value) {
      if (value == null) {
        d_enabled.setSelectedIndex(-1);
        d_value.setValue(null);
      }
      else {
        // The raw value is tested, so NaN marks the disabled state in any unit.
        final boolean enabled = !Double.isNaN(value.getRawValue());
        d_enabled.setSelectedItem(enabled);
        d_value.setValue(enabled ? value : null);
      }
    }
    
    @Override
    public JComponent getComponent() {
      return this;
    }
    
    @Override
    public void add(final GridBagHelper gb) {
      gb.add(this, 1.0);
    }
  }
  
  /**
   * Factory for the override checkboxes used by every PropField; setCheckAfterSemi(true) sets
   * which state follows the semi-selected state when clicked.
   */
  public static guiMultiStateCheckBox newOverrideCheckbox(final String text, final boolean checked) {
    final guiMultiStateCheckBox result = new guiMultiStateCheckBox(text, checked);
    result.setCheckAfterSemi(true);
    return result;
  }
  
  /**
   * Boolean pseudo-property that is true when an agent defines baseProp itself rather than
   * inheriting it from its profile. Writing it converts agents between local and inherited through
   * undoable operations.
   */
  public static class IsLocalProp<T> extends DefProp<ICompElement, Boolean> {
    public IsLocalProp(final Prop<T> baseProp) {
      super(new OccProfile.IsLocalProp<>(baseProp));
    }
    /**
     * Changes only agents whose local state differs from newVal. The change runs immediately and
     * is recorded as one undo step named "Set Property".
     */
    @Override public void set(final MerlinData md, final Collection<? extends ICompElement> objs, final Boolean newVal) {
      // determine necessary commands
      final OccProfile.IsLocalProp<?> ilp = (OccProfile.IsLocalProp<?>)getProp();
      // Expands the selection with CompElementActions.flattenToLocallyDefined before the agents
      // are picked out.
      final List<ICompElement> supportingObjs = CompElementActions.flattenToLocallyDefined(ilp, objs);
      // Proxies are replaced by the object they wrap, non-agents are dropped, and agents already
      // in the requested state are skipped. That keeps the preconditions asserted in the two undo
      // ops. The identity set removes duplicates while keeping selection order.
      final Set<EgressAgent> modAgents = supportingObjs.stream()
          .map(o -> (o instanceof Proxy) ? ((Proxy)o).getObj() : o)
          .filter(o -> o instanceof EgressAgent)
          .map(o -> (EgressAgent)o)
          .filter(o -> o.getProfile().isDefinedLocally(ilp.prop) != newVal)
          .collect(Collectors.toCollection(() -> new LinkedIdentityHashSet<>()));
      // Nothing would change, so no undo group is opened at all.
      if (modAgents.isEmpty())
        return;
      // The undo ops work on a fixed array of agents, so the set is copied into one.
      final EgressAgent[] agentArray = (EgressAgent[])theUtil.toArray(modAgents, EgressAgent.class);
      // true makes the property local (copying the current value in); false removes the local
      // value so it is inherited again.
      final Undo.UndoOp op = (newVal ? new MakeLocalUndoOp(agentArray, ilp.prop) : new MakeInheritUndoOp(agentArray, ilp.prop));
      Undo.begin(intl("Set Property"));
      // perform applies the change now and returns its inverse, and that inverse is what the undo
      // stack stores.
      final Undo.UndoOp oppositeOp = op.perform();
      Undo.insertEntry(md, oppositeOp);
      Undo.end(md);
    }
  }
  
  /**
   * Builds a field for a distributed-value property; the editor comes from the property's own
   * getDistValEditor factory, and the label and tooltip from its display name and HTML
   * description.
   */
  private static <DistT, PropT extends IDistributedVal<DistT>> PropField<PropT, guiPanel> newPropField(final MerlinData md, final OccProfile.DistProp<DistT, PropT> prop) {
    return new PropField<>(prop, getEditor(md, prop), prop.displayName, prop.getHtmlDescr());
  }
  
  /**
   * The assert runs only with assertions enabled; without them a missing factory fails with a
   * NullPointerException on the next line.
   */
  private static <DistT, T extends IDistributedVal<DistT>> IValEditor<DistT> getEditor(final MerlinData md, final OccProfile.DistProp<DistT, T> prop) {
    assert (prop.getDistValEditor != null);
    return prop.getDistValEditor.get(md, false);
  }
  
  /**
   * Returns an array of length entries all holding the same initValue reference; MakeLocalUndoOp
   * uses it to fill slots with its UNINITIALIZED marker.
   */
  private static Object[] newArray(final int length, final Object initValue) {
    final Object[] vals = new Object[length];
    for (int m = 0; m < vals.length; m++)
      vals[m] = initValue;
    return vals;
  }
  
  /**
   * Makes a property local on each agent. A slot holding UNINITIALIZED takes the value
   * agent.getProfileProp reports at perform time, and any other slot (including null) is stored as
   * given. The inverse returned is a MakeInheritUndoOp on the same agents.
   */
  private static class MakeLocalUndoOp implements Undo.UndoOp {
    /**
     * Private identity marker, so null stays usable as a real stored value in d_makeLocalVals.
     */
    private static final Object UNINITIALIZED = new Object();
    private final EgressAgent[] d_objs;
    private final Object[] d_makeLocalVals;
    private final Prop<?> d_prop;
    
    /**
     * Used for a first make-local: all slots start UNINITIALIZED, so current values are captured
     * when perform runs.
     */
    private MakeLocalUndoOp(final EgressAgent[] objs, final Prop<?> prop) {
      this(objs, prop, newArray(objs.length, UNINITIALIZED));
    }
    
    /**
     * Used by MakeInheritUndoOp to rebuild the exact local values it removed; localVals[m] belongs
     * to objs[m].
     */
    private MakeLocalUndoOp(final EgressAgent[] objs, final Prop<?> prop, final Object[] localVals) {
      d_objs = objs;
      d_prop = prop;
      d_makeLocalVals = localVals;
    }
    
    /**
     * Each agent must not yet define the property locally; IsLocalProp.set and
     * MakeInheritUndoOp.perform both leave agents in that state before this runs.
     */
    @Override public Undo.UndoOp perform() {
      for (int m = 0; m < d_objs.length; m++) {
        final EgressAgent agent = d_objs[m];
        assert (!agent.getProfile().isDefinedLocally(d_prop));
        Object newLocalVal = d_makeLocalVals[m];
        // Read lazily, so the value is taken from the agent's state when the op executes, not when
        // it was built.
        if (newLocalVal == UNINITIALIZED)
          newLocalVal = agent.getProfileProp(d_prop);
        agent.setProfileProp(d_prop, newLocalVal);
      }
      // The inverse only needs the agents and the property, since removing the local value needs
      // no stored data.
      return new MakeInheritUndoOp(d_objs, d_prop);
    }
    @Override public boolean isMajor() {
      return true;
    }
  }
  
  /**
   * Removes the local value of a property from each agent, saving it first. Example: make local
   * captures v; undo runs this op and saves v; redo sets v back through the returned
   * MakeLocalUndoOp, even if the inherited value has changed in between.
   */
  private static class MakeInheritUndoOp implements Undo.UndoOp {
    private final EgressAgent[] d_objs;
    private final Prop<?> d_prop;
    
    private MakeInheritUndoOp(final EgressAgent[] objs, final Prop<?> prop) {
      d_objs = objs;
      d_prop = prop;
    }
    
    /**
     * Each agent must currently define the property locally; the saved values line up index by
     * index with d_objs.
     */
    @Override public Undo.UndoOp perform() {
      final Object[] oldLocalVals = new Object[d_objs.length];
      for (int m = 0; m < d_objs.length; m++) {
        final EgressAgent agent = d_objs[m];
        assert (agent.getProfile().isDefinedLocally(d_prop));
        oldLocalVals[m] = agent.getProfileProp(d_prop);
        agent.removeProfileProp(d_prop);
      }
      // The inverse restores exactly the values removed here rather than re-reading them.
      return new MakeLocalUndoOp(d_objs, d_prop, oldLocalVals);
    }
    @Override public boolean isMajor() {
      return true;
    }
  }
  
  /**
   * Field for a curve-valued property edited as a single MerlinUDF whose unit type code is
   * unitType.
   */
  private static class CurveField extends PropField<ICurve, MerlinUDF> {
    public CurveField(final OccProfile.Prop<ICurve> prop, final int unitType, final String desc, final String tooltip) {
      super(prop, new MerlinUDF(unitType), desc, tooltip);
    }

    /**
     * Adds the value connection after the checkbox connection, so the panel holds both for this
     * property.
     */
    @Override public void connect(final EditorPanel pnl) {
      super.connect(pnl);
      pnl.addConnection(new UDPropConnection(new DefProp<>(prop), comp));
    }
  }
  
  /**
   * Panel with combo boxes for the element's base profile and behavior. Neither has an override
   * checkbox, since they are set directly on the element.
   */
  public static class DefPanel extends EditorPanel {
    private static final long serialVersionUID = -5377075130628786541L;
    private final guiComboBox<OccProfile> d_cbProfiles;
    private final guiComboBox<Behavior> d_behaviorCB;
    public DefPanel(final MerlinData data) {
      d_cbProfiles = new MerlinComboBox<>(data, OccProfile.class);
      // Raw DefProp over the profile-parent property; the combo items are the model's OccProfile
      // objects.
      final ComboPropConn<OccProfile> profConn = new ComboPropConn<>(intl("Edit Base Profile"), new DefProp(OccProfile.PROP_PROF_PARENT), d_cbProfiles);
      // The connection is registered as an observer of the model's events as well as on this
      // panel, so it receives the data's change notifications.
      data.getEvents().addObserver(profConn);
      addConnection(profConn);
      d_behaviorCB = new MerlinComboBox<>(data, Behavior.class);
      final ComboPropConn<Behavior> behaviorConn = new ComboPropConn<>(intl("Edit Behavior"), new DefProp(EgressAgent.BEHAVIOR), d_behaviorCB);
      data.getEvents().addObserver(behaviorConn);
      addConnection(behaviorConn);
      
      final GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(intl("Profile:"), d_cbProfiles, 1., 0);
      gb.addRow(intl("Behavior:"), d_behaviorCB, 1., 0);
    }
  }
  
  /**
   * Basic properties panel with priority, speed and shape rows, each laid out as override checkbox
   * then control.
   */
  public static class PropsPnl extends EditorPanel {
    private static final long serialVersionUID = -2372456976652027835L;
    /**
     * Raw Prop cast adapts the priority property to this field's generic type; the int field
     * restricts input through IntVR.above(0, true).
     */
    private final PropField<Urn<Integer>, guiIntField> d_priority =
        new PropField<>((Prop)OccProfile.PROP_PRIORITY_LEVEL, new guiIntField(IntVR.above(0, true)), intl("Priority:"), intl("Occupant priority - higher values indicate higher priority"));
    private final CurveField d_speed;
    
    private PropField<OccProfile.OccShape, ShapeEditor> d_shapeEditor;
    
    public PropsPnl() {
      // A plain PropField wires only its checkbox, so the integer value connection is added here
      // by hand.
      d_priority.connect(this);
      addConnection(new IntPropConn(new DefProp<>(d_priority.prop), d_priority.comp));
      // 5 is the unit type code passed to the speed's MerlinUDF.
      d_speed = new CurveField(OccProfile.PROP_MAXVEL, 5, intl("Speed:"), intl("Maximum velocity"));
      d_speed.connect(this);
      d_shapeEditor = new PropField<>((Prop)OccProfile.PROP_SHAPE, (IValEditor<?>)new ShapeEditor(1), intl("Shape:"), encodeToHtmlLabel(intl("Shape of the occupant.")));
      d_shapeEditor.connect(this);
      // Shape values go through ShapePropConn, which keeps its own modified flag for the shape
      // editor.
      final ShapePropConn conn = new ShapePropConn(d_shapeEditor.comp);
      addConnection(conn);
      final GridBagHelper gb = new GridBagHelper(this);
      // Two units of spacing between rows; set before any row is added so it applies to all three.
      gb.rowSpace = 2;
      gb.addRow(d_priority.localCB, d_priority.comp, 1., 0);
      gb.addRow(d_speed.localCB, d_speed.comp, 1., 0);
      gb.addRow(d_shapeEditor.localCB, d_shapeEditor.comp, 1., 0);
    }
  }
  
  /**
   * Field for an enum-valued property shown as a combo of the enum constants, with labels from
   * tToStr.
   */
  private static class EnumField<T extends Enum<T>> extends PropField<IUrn<T>,guiComboBox<T>> {
    CompElementActions.DefProp d_prop;
    public EnumField(final OccProfile.Prop<IUrn<T>> prop, final String desc, final String toolTip, final T[] items, final Function<T, String> tToStr) {
      // Each constant is shown by tToStr's text; the second element of each Pair is left null.
      super(prop, guiUtil.newCombo((val) -> new Pair<>(tToStr.apply(val), null), items), desc, toolTip);
      d_prop = new DefProp<>(prop);
    }

    /**
     * Live combo connection for panels; AdvancedDlg does not call this and builds its own non-live
     * connection from getProp.
     */
    @Override public void connect(final EditorPanel pnl) {
      super.connect(pnl);
      pnl.addConnection(new ComboPropConn<>(d_prop, (guiComboBox)comp));
    }
    
    /**
     * Exposes the same DefProp used by connect, so other code can bind a connection to the same
     * property.
     */
    public DefProp getProp() {
      return d_prop;
    }
  }
  
  /**
   * Field for a Boolean property shown as a two-item combo, checkStr first then uncheckStr,
   * converted through BoolToStrProp.
   */
  private static class BooleanField extends PropField<IUrn<Boolean>, guiComboBox<String>> {
    private final BoolToStrProp d_b2strProp;
    
    public BooleanField(final OccProfile.Prop<IUrn<Boolean>> prop, final String checkStr, final String uncheckStr, final boolean invert, final String desc, final String tooltip) {
      // The combo holds the two display strings, not Booleans; BoolToStrProp does the translation.
      super(prop, new guiComboBox<>(new String[] { checkStr, uncheckStr }), desc, tooltip);
      // invert lets the label describe the opposite of the stored flag.
      d_b2strProp = new BoolToStrProp(new DefProp<>(prop), checkStr, uncheckStr, invert);
    }
    
    @Override public void connect(final EditorPanel pnl) {
      super.connect(pnl);
      pnl.addConnection(new ComboPropConn<>(d_b2strProp, comp));
    }
    
    public BoolToStrProp getProp() {
      return d_b2strProp;
    }
  }
  
  /**
   * Presents a Boolean property as one of two strings. Example with invert=true as used for
   * one-way doors: choosing checkStr gives true, inverted to false, which is stored; reading false
   * inverts to true and shows checkStr again.
   */
  private static class BoolToStrProp implements IObjectProp<ICompElement, String> {
    private final String d_checkStr;
    private final String d_uncheckStr;
    private final IObjectProp<ICompElement, Boolean> d_boolProp;
    private final boolean d_invert;
    
    public BoolToStrProp(final IObjectProp<ICompElement, Boolean> boolProp, final String checkStr, final String uncheckStr, final boolean invert) {
      d_boolProp = boolProp;
      d_checkStr = checkStr;
      d_uncheckStr = uncheckStr;
      d_invert = invert;
    }
    
    /**
     * Any string other than checkStr, including null, counts as unchecked before inversion.
     */
    @Override public void set(final MerlinData md, final Collection<? extends ICompElement> objs, final String newVal) {
      // Constant first, so a null newVal yields false rather than an exception.
      Boolean bval = d_checkStr.equals(newVal);
      if (d_invert)
        bval = !bval;
      d_boolProp.set(md, objs, bval);
    }
    
    /**
     * Non-Boolean results, such as markers for mixed or unsupported selections, are returned
     * unchanged for the combo connection to handle.
     */
    @Override public Object get(final MerlinData md, final Collection<? extends ICompElement> objs) {
      final Object val = d_boolProp.get(md, objs);
      if (val instanceof Boolean) {
        boolean bval = (Boolean)val;
        if (d_invert)
          bval = !bval;
        return bval ? d_checkStr : d_uncheckStr;
      }
      return val;
    }
  }
  
  /**
   * Extras panel with color, 3D model and initial orientation rows.
   */
  public static class ExtraPnl extends EditorPanel {
    private static final long serialVersionUID = 3102895775937067288L;
    private final PropField<Point3f, ColorButton> d_color =
        new PropField<>(OccProfile.PROP_COLOR, new ColorButton(1), intl("Color:"), intl("Color used to draw occupants"));
    private final PropField<IUrn<IAvatar>,AvatarEditor> d_model;
    private CurveField d_orient;
    public ExtraPnl() {
      d_color.connect(this);
      // The button works with AWT Color while the property stores Point3f, so ColorPropConn with
      // ColorProp does the conversion.
      addConnection(new ColorPropConn(d_color.comp));
      // Raw casts adapt the occupant model property and AvatarEditor to PropField's generic types.
      d_model = new PropField<IUrn<IAvatar>,AvatarEditor>((Prop)OccProfile.PROP_OCCMODEL, (IValEditor)new AvatarEditor(2, ResourceAvatar.Type.OCCUPANT), intl("3D Model:"), intl("3D model used to show this occupant."));
      d_model.connect(this);
      // ModelPropConn turns between the editor's urn-of-avatars value and the single avatar the
      // property holds.
      addConnection(new ModelPropConn<>(d_model.comp));
      // 7 is the unit type code for the orientation field.
      d_orient = new CurveField(OccProfile.PROP_INIT_ORIENT, 7, intl("Orientation:"), intl("Initial orientation in degrees from positive x axis counter-clockwise"));
      d_orient.connect(this);
      
      final GridBagHelper gb = new GridBagHelper(this);
      gb.rowSpace = 2;
      gb.addRow(d_color.localCB, d_color.comp, 1., 0);
      gb.addRow(d_model.localCB, d_model.comp, 1., 0);
      gb.addRow(d_orient.localCB, d_orient.comp, 1., 0);
    }
  }
  
  /**
   * Adapts the Point3f color property to java.awt.Color using float components, which the
   * Color(float,float,float) constructor requires to be within 0 to 1.
   */
  private static class ColorProp implements IObjectProp<ICompElement, Color> {
    private final IObjectProp<ICompElement,Point3f> d_baseProp =
        new DefProp<>(OccProfile.PROP_COLOR);
    
    public ColorProp() {
    }
    
    /**
     * Example: Point3f(1, 0.5, 0) becomes Color(255, 128, 0), since each component is scaled by
     * 255 and rounded. Non-Point3f results pass through unchanged.
     */
    @Override public Object get(final MerlinData md, final Collection<? extends ICompElement> objs) {
      final Object color = d_baseProp.get(md, objs);
      if (color instanceof Point3f) {
        final Point3f c3f = (Point3f)color;
        return new Color(c3f.x, c3f.y, c3f.z);
      }
      return color;
    }
    
    /**
     * Converts back to floats in 0 to 1; 128 becomes 128/255 ≈ 0.502, so a round trip can shift a
     * component slightly.
     */
    @Override public void set(final MerlinData md, final Collection<? extends ICompElement> objs, final Color color) {
      final float[] comps = new float[3];
      // Fills comps with the red, green and blue components in the color's own color space.
      color.getColorComponents(comps);
      final Point3f newVal = new Point3f(comps);
      d_baseProp.set(md, objs, newVal);
    }
  }
  
  /**
   * Connects a ColorButton to ColorProp; the button reports edits through its Observable, and each
   * notification is passed on as a control change.
   */
  private static class ColorPropConn extends ASinglePropConnection<ColorButton> implements Observer {
    public ColorPropConn(final ColorButton btn) {
      super(new ColorProp(), btn);
      // Initial text for the button before initFromProp sets a color.
      btn.setText(intl("<multiple>"));
      btn.addObserver(this);
      // Narrows only the left and right margins to 3 pixels and keeps top and bottom.
      final Insets margin = btn.getMargin();
      btn.setMargin(new Insets(margin.top, 3, margin.bottom, 3));
    }
    
    /**
     * Any notification from the button is treated as a user edit.
     */
    @Override public void update(final Observable o, final Object arg) {
      onControlChanged();
    }
    
    /**
     * Reads through the application's current data model. A result that is not a Color, such as a
     * mixed selection, sets a null color.
     */
    @Override public void initFromProp(final Object prop, final Collection<? extends ICompElement> objs, final ColorButton comp) {
      final Object color = ((IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), objs);
      comp.setColor((color instanceof Color) ? (Color)color : null);
      // Loading the control must not count as an edit, so the modified flag is cleared afterwards.
      comp.setModified(false);
    }
    /**
     * Writes the button's color through ColorProp under the undo label "Set Occ. Color".
     */
    @Override public void setProp(final Object prop, final Collection<? extends ICompElement> objs, final ColorButton comp) {
      SelectionEditorPanel.setPropRecursive(intl("Set Occ. Color"), (IObjectProp<ICompElement,Color>)prop, objs, comp.getColor());
    }
  }
  
  /**
   * Connects an AvatarEditor, whose value is a Property wrapping an urn of avatars, to the model
   * property, which holds one avatar.
   */
  private static class ModelPropConn<ObjT> extends ASinglePropConnection<AvatarEditor> {
    public ModelPropConn(final AvatarEditor editor) {
      super(new DefProp(OccProfile.PROP_OCCMODEL), editor);
      editor.addValueListener(e -> onControlChanged());
    }

    /**
     * A non-uniform editor value means no single choice was made, so nothing is written.
     */
    @Override public void setProp(final Object prop, final Collection<? extends ICompElement> objs, final AvatarEditor comp) {
      final Property<IUrn<IAvatar>> result = (Property<IUrn<IAvatar>>)comp.getValue();
      // Returning here leaves the elements unchanged when the selection still shows differing
      // models.
      if (!result.isUniform())
        return;
      final List<IAvatar> lvals = new ArrayList<>();
      result.get().getUnique(lvals);
      // A uniform value is expected to hold at least one avatar; the first unique one is written.
      assert (!lvals.isEmpty());
      final IAvatar sel = lvals.get(0);
      SelectionEditorPanel.setPropRecursive(intl("Edit Model"), (IObjectProp<ICompElement,IAvatar>)prop, objs, sel);
    }

    /**
     * An IAvatar or null becomes a uniform one-entry urn; any other result, such as a mixed
     * marker, becomes a non-uniform value.
     */
    @Override public void initFromProp(final Object prop, final Collection<? extends ICompElement> objs, final AvatarEditor comp) {
      final Object val = ((IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), objs);
      // null is wrapped too, so "no model" displays as a definite value rather than as mixed.
      final Property<IUrn<IAvatar>> uval = ((val instanceof IAvatar) || (val == null))
          ? Property.<IUrn<IAvatar>>of(new Urn<>((IAvatar)val))
          : Property.<IUrn<IAvatar>>nonUniform();
      comp.setValue(uval);
      comp.setModified(false);
    }
  }
  
  /**
   * Connects the ShapeEditor to the shape property, tracking its own modified flag instead of the
   * control's.
   */
  public static class ShapePropConn extends ASinglePropConnection<ShapeEditor> {
    private boolean d_modified;
    private ShapeEditor d_shapeEditor;
    
    public ShapePropConn(final ShapeEditor shapeEditor) {
      super(new DefProp(OccProfile.PROP_SHAPE), shapeEditor);
      d_shapeEditor = shapeEditor;
      // Sets the flag first, then reports the change, then reloads the editor from the property so
      // it shows what is now stored; the reload clears the flag again.
      d_shapeEditor.addValueListener(e -> {
        d_modified = true;
        onControlChanged();
        initFromProp();
      });
      // Starts unmodified until the editor reports a value change.
      d_modified = false;
    }

    /**
     * These take an HTMLBtn and only read or write d_modified.
     */
    protected boolean isModified(final HTMLBtn comp) {
      return d_modified;
    }
    
    protected void setModified(final HTMLBtn comp, final boolean modified) {
      d_modified = modified;
    }
    
    /**
     * Writes the shape currently held by the editor under the undo label "Edit Shape".
     */
    @Override public void setProp(final Object prop, final Collection<? extends ICompElement> objs, final ShapeEditor comp) {
     final OccProfile.OccShape shape = d_shapeEditor.getValue();
     SelectionEditorPanel.setPropRecursive(intl("Edit Shape"), (IObjectProp<ICompElement,OccProfile.OccShape>)prop, objs, shape);
    }
    
    /**
     * Mixed or unsupported markers, and any value that is not an OccShape, clear the editor to
     * null; only a real shape is shown.
     */
    @Override public void initFromProp(final Object prop, final Collection<? extends ICompElement> objs, final ShapeEditor shapeEditor) {
      final Object val = ((IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), objs);
      if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
        shapeEditor.setValue(null);
      else if (val instanceof OccProfile.OccShape)
        shapeEditor.setValue((OccProfile.OccShape)val);
      else
        shapeEditor.setValue(null);
      
      // Clears the flag, so loading a value is not taken as a user change.
      setModified(shapeEditor, false);
    }
  }
  
  /**
   * Connects a CompRestrictionsEditor to the restricted-components property; used only by
   * AdvancedDlg, non-live.
   */
  private static class CompRestrictionConn extends ASinglePropConnection<CompRestrictionsEditor> {
    public CompRestrictionConn(final MerlinData md, final Object prop, final CompRestrictionsEditor control) {
      super(new DefProp(prop), control);
    }

    @Override public void setProp(final Object prop, final Collection<? extends ICompElement> objs, final CompRestrictionsEditor comp) {
      SelectionEditorPanel.setPropRecursive(intl("Set Component Restrictions"), (IObjectProp<ICompElement,CompRestrictions>)prop, objs, (CompRestrictions)comp.getValue());
    }
    /**
     * A result that is not a CompRestrictions, such as a mixed marker, clears the editor to null;
     * the modified flag is then reset.
     */
    @Override public void initFromProp(final Object prop, final Collection<? extends ICompElement> objs, final CompRestrictionsEditor comp) {
      final Object compRestrictions = ((IObjectProp<ICompElement,?>)prop).get(MerlinApp.getApp().getData(), objs);
      comp.setValue((compRestrictions instanceof CompRestrictions) ? (CompRestrictions)compRestrictions : null);
      comp.setModified(false);
    }
  }
  
  /**
   * Panel with a button that opens the advanced dialog and a reset button. It keeps its own copy
   * of the bound elements for both actions.
   */
  private static class AdvancedPnl extends EditorPanel {
    private static final long serialVersionUID = 3299495978619698103L;
    private final JButton d_advancedPropsBtn;
    private final JButton d_resetPropsBtn;
    /**
     * Empty until bind is called and after release, so both buttons act on nothing outside a
     * binding.
     */
    private Collection<ICompElement> d_currObjs = Collections.<ICompElement>emptyList();

    public AdvancedPnl() {
      d_advancedPropsBtn = new JButton(intl("More..."));
      // Opens the dialog on the current selection; changes are written only if the dialog is
      // confirmed.
      d_advancedPropsBtn.addActionListener(new ActionListener() {
        @Override public void actionPerformed(final ActionEvent e) {
          editAdvanced();
        }
      });
      d_resetPropsBtn = new JButton(intl("Reset..."));
      d_resetPropsBtn.setToolTipText(intl("Clear customized parameters"));
      d_resetPropsBtn.addActionListener(new ActionListener() {
        @Override public void actionPerformed(final ActionEvent e) {
          // Clearing needs an explicit Yes; No or closing the dialog leaves everything unchanged.
          final int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(AdvancedPnl.this), intl("Are you sure you want to clear all customized parameters?"), intl("Clear Custom Parameters?"), JOptionPane.YES_NO_OPTION);
          if (option != JOptionPane.YES_OPTION)
            return;
          resetParams();
        }
      });
      
      final GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(d_advancedPropsBtn, 1., 0);
      gb.addRow(d_resetPropsBtn, 1., 0);
    }
    
    /**
     * Calls super first, then copies the elements and recomputes whether reset is possible.
     */
    @Override
    public void bind(final Collection<ICompElement> objs) {
      super.bind(objs);
      // Copied, so the panel keeps its own list independent of the caller's collection.
      d_currObjs = new ArrayList<>(objs);
      updateEnabled();
    }
    
    /**
     * Drops the element list so later actions use an empty selection.
     */
    @Override
    public void release() {
      super.release();
      d_currObjs = Collections.<ICompElement>emptyList();
    }
    
    /**
     * Model changes can add or remove local values, so the reset button's state is recomputed on
     * each event batch.
     */
    @Override public void update(final Events events) {
      updateEnabled();
    }
    
    /**
     * Reset is enabled only when at least one bound agent, reached directly or through a proxy,
     * has a locally defined profile value.
     */
    private void updateEnabled() {
      d_resetPropsBtn.setEnabled(!getResetAgents(d_currObjs).isEmpty());
    }
    
    /**
     * A new dialog is built on each click; doModal returning 1 means confirmed, and any other
     * result discards the edits.
     */
    protected void editAdvanced() {
      final AdvancedDlg dlg = new AdvancedDlg(MerlinApp.getApp().getActiveFrame());
      dlg.load(d_currObjs);
      // Saves to the same list it loaded from, so the connections bound in load are the ones
      // committed.
      if (dlg.doModal() == 1)
        dlg.save(d_currObjs);
    }
    
    /**
     * Collects agents with local profile values, found either directly in objs or as the target of
     * a proxy.
     */
    private static Collection<EgressAgent> getResetAgents(final Collection<ICompElement> objs) {
      final Collection<EgressAgent> agents =
          MerlinUtil.flatten(objs, EgressAgent.class, new Predicate<EgressAgent>() {
            @Override public boolean test(final EgressAgent o) {
              return (o.getProfile().getNumLocal() != 0);
            }
          });
      // Proxies are matched separately because the agent check must look through Proxy.getObj.
      final Collection<Proxy> agentProxies =
          MerlinUtil.flatten(objs, Proxy.class, new Predicate<Proxy>() {
            @Override public boolean test(final Proxy p) {
              final ICompElement obj = p.getObj();
              if (!(obj instanceof EgressAgent))
                return false;
              return (((EgressAgent)obj).getProfile().getNumLocal() != 0);
            }
          });
      // Without proxies the directly found agents are returned as is, with no merge.
      if (agentProxies.isEmpty())
        return agents;
      // An identity set keeps insertion order and lists an agent reached both directly and through
      // a proxy only once.
      final Set<EgressAgent> allResetAgents = new LinkedIdentityHashSet<>(agents);
      for (final Proxy p : agentProxies) {
        final EgressAgent a = (EgressAgent)p.getObj();
        allResetAgents.add(a);
      }
      return allResetAgents;
    }
    
    /**
     * Removes every locally defined profile property from the affected agents as one undoable
     * step.
     */
    protected void resetParams() {
      final MerlinData md = MerlinApp.getApp().getData();
      // Updates are paused so the model is not refreshed after every single removal, and resumed
      // at the end.
      md.pauseUpdates();
      final Collection<EgressAgent> agents = getResetAgents(d_currObjs);
      Undo.begin(intl("Reset Occupant Params"));
      // The restore snapshot must be recorded before any property is removed, so undo brings back
      // every local value.
      Undo.insertUndoEntry_restore(md, agents);
      for (final EgressAgent agent : agents) {
        // Only properties the agent defines locally are removed; the rest are already inherited.
        for (final Prop<?> prop : OccProfile.PROFILE_PROPS) {
          if (agent.getProfile().isDefinedLocally(prop))
            agent.removeProfileProp(prop);
        }
      }
      // Closes the undo group before updates resume.
      Undo.end(md);
      md.resumeUpdates();
    }
  }
  
  /**
   * Function-valued property editor that does not accept null. Its default supplier uses the
   * property's default function, or a constant zero in the property's y unit type.
   */
  private static PropField<IFunction1d,JComponent> newFunctionProp(final Function1dProp prop) {
    return new PropField<>(prop,
        Function1dEditorFactory.nonNullable(prop,
              /*simple*/false,
              () -> (prop.defVal != null) ? (IFunction1d)prop.defVal
                                   : new ConstFunction1d(SIUS.newud(0.0, prop.y.unitType)),
              Function1dEditorFactory.GENERAL_TYPES),
        prop.desc + ":", prop.longDesc);
  }
  
  /**
   * Sloped profile-function editor. The default is the inner function of a constant profile
   * function, or a constant zero in the y unit type of the wrapped function property.
   */
  private static PropField<OccProfile.IProfileFunction,JComponent> newSlopeFunctionProp(final OccProfile.ProfileFunctionProp prop) {
    return new PropField<>(prop,
        OccProfile.newSlopedFundEditor(prop,
              () -> (prop.defVal instanceof OccProfile.ConstProfileFunction) ? ((OccProfile.ConstProfileFunction)prop.defVal).function
                                   : new ConstFunction1d(SIUS.newud(0.0, prop.fprop.y.unitType))),
        prop.fprop.desc, prop.fprop.longDesc);
  }
  
  /**
   * Tabbed dialog of further occupant parameters built from a declarative list. Each property row
   * gets an override checkbox connection paired with a value connection, and both are created
   * non-live.
   */
  private static class AdvancedDlg extends guiDialog {
    private static final long serialVersionUID = -1146490481750944077L;
    private final List<?> d_fields;
    private final List<Pair<BoolPropConnection,IPropConnection>> d_connections;
    
    /**
     * 9 is passed to the guiDialog constructor.
     */
    public AdvancedDlg(final Window parent) {
      super(parent, intl("Additional Occupant Parameters"), 9);
      
      // One Comm instance is shared by the personal distance and speed in smoke editors.
      final Comm comm = new Comm();
      final MerlinData md = MerlinApp.getApp().getData();
      // Element kinds: TabLbl starts a new tab, a String starts a titled section, a PropField
      // becomes an editable row, and null is skipped. The assistance field is null unless
      // MerlinApp.isFP() is true.
      d_fields = Arrays.<Object>asList(
          new TabLbl(intl("Movement")),
          !MerlinApp.isFP() ? null :
          new BooleanField(OccProfile.PROP_ASSIST,
                           intl("Yes"), intl("No"), /*invert*/false, intl("Requires Assistance"), /*tooltip*/null),
          new BooleanField(OccProfile.PROP_REQUIRES_ASSISTANCE,
              intl("Yes"), intl("No"), /*invert*/false, intl("Requires Assistance to Move"), 
              intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."
                   )),
          new BooleanField(OccProfile.PROP_OBEY_ONEWAY_DOORS,
              intl("Yes"), intl("No"), /*invert*/true, intl("Ignore One-way Door Restrictions:"),
              encodeToHtmlLabel(intl("Controls whether occupants observe directionality of one-way doors,<br>"
                                     +"stairs, and ramps. If they ignore it, they will go through in either <br>"
                                     +"direction; if not, they will go only in the required direction."))),
          new EnumField<>(OccProfile.PROP_ESCALATOR_PREF, intl("Escalator Preference:"),
                          intl("Controls if occupants walk on escalators and moving walkways, or if they stand, where they stand"),
                          EscalatorPreference.values(), (val) -> ((val != null) ? val.name : "")),
          new PropField<>(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, new MerlinUDF(10),
              OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.displayName,
              OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getHtmlDescr()),
          new PropField<>(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, new MerlinUDF(10),
              OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.displayName,
              OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getHtmlDescr()),
          new PropField<>(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, new AttrRestrictionsEditor(md),
              OccProfile.PROP_ATTRACTOR_RESTRICTIONS.displayName,
              OccProfile.PROP_ATTRACTOR_RESTRICTIONS.getHtmlDescr()),
          
          new TabLbl(intl("Restrictions")), 
          new PropField<>((Prop)OccProfile.PROP_RESTRICTED_COMPONENTS, (IValEditor<?>)new CompRestrictionsEditor(md),
              intl("Restricted Components:"), intl("Restricted Components.")),
          
          new TabLbl(intl("Door Choice")),
          intl("Cost Factors:"),
          new PropField<>(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, new MerlinUDF(11),
              intl("Current Room Travel Time:"),
              encodeToHtmlLabel(intl("This value affects the cost of travelling to a door in the occupant's\n"
                                     +"current room.  Higher values increase a door's cost in this category."))),
          new PropField<>(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, new MerlinUDF(11),
              intl("Current Room Queue Time:"),
              encodeToHtmlLabel(intl("This value affects the cost of waiting in a queue at a door in the\n"
                                     +"occupant's current room.  Higher values increase a door's cost in\n"
                                     +"this category."))),
          new PropField<>(OccProfile.PROP_TAIL_TIME_FACTOR, new MerlinUDF(11),
              intl("Global Travel Time:"),
              encodeToHtmlLabel(intl("This value affects the cost of travelling from a door in the occupant's\n"
                                     +"current room to an exit or the occupant's next goal. Higher values increase\n"
                                     +"a door's cost in this category."))),
          new PropField<>(OccProfile.PROP_ELEVATOR_WAIT_TIME, new MerlinUDF(1),
              intl("Elevator Wait Time:"),
              encodeToHtmlLabel(intl("This value determines for how long occupants wait for an elevator even if there\nis a faster alternative.\n"))),
          intl("Advanced"),
          new PropField<>(OccProfile.PROP_CURR_DOOR_PREF, new MerlinUDF(10),
              intl("Current Door Preference:"),
              encodeToHtmlLabel(intl("This value is used to help occupants stick to their currently chosen\n"
                                     +"doors, preventing excessive switching.  A value of 100 % will cause\n"
                                     +"occupants to never switch doors, and a value of 0 % will allow occupants\n"
                                     +"to freely change their selected doors."))),
          new PropField<>(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, new MerlinUDF(0),
              intl("Current Room Distance Penalty:"),
              encodeToHtmlLabel(intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n"
                                      +"This value is used as a simple way to model fatigue.  The further an occupant\n"
                                      +"travels in a room, the more the occupant prefers shorter distances over shorter\n"
                                      +"times.<br>More precisely, every time the occupant travels this distance in the current\n"
                                      +"room, the overall travel time cost will have doubled."))),
              
          new TabLbl(intl("Animation")),
          newPropField(md, OccProfile.PROP_ANIMS_IDLE),
          newPropField(md, OccProfile.PROP_ANIMS_MOVING),
                        
          new TabLbl(intl("Output")),
          new BooleanField(OccProfile.PROP_PRINT_EXTRA_OUTPUT,
              intl("Yes"), intl("No"), /*invert*/false, intl("Output Detailed Data"), intl("Create a detailed output file with location and velocity information.")),
              
          new TabLbl(intl("Advanced")),
          new PropField<>(OccProfile.PROP_ACCEL_TIME, new MerlinUDF(1),
              intl("Acceleration Time:"),
              encodeToHtmlLabel(intl("The amount of time for an occupant to accelerate from standing to moving at maximum velocity."))),
          new PropField<>(OccProfile.PROP_PERSIST_TIME, new MerlinUDF(1),
              intl("Persist Time:"),
              encodeToHtmlLabel(intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."))),
          new PropField<>(OccProfile.PROP_COLLISION_RESPONSE_TIME, new MerlinUDF(1),
              intl("Collision Response Time:"),
              encodeToHtmlLabel(intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."))),
          new PropField<>(OccProfile.PROP_SLOW_FACTOR, new MerlinUDF(11),
              intl("Slow Factor:"),
              encodeToHtmlLabel(intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\nallowing the occupant to consider more travel directions."))),
          new PropField<>(OccProfile.PROP_BOUNDARY_LAYER, new MerlinUDF(0),
              intl("Wall Boundary Layer:"),
              encodeToHtmlLabel(intl("The distance the occupant tries to maintain with walls."))),
          new PropField<>((Prop)OccProfile.PROP_SPACING, (IValEditor<?>)new PersonalDistanceEditor(comm, 1),
              intl("Personal Distance:"),
              encodeToHtmlLabel(intl("Controls the spacing of occupants when queueing or travelling with restricted speed."))),
          new PropField<>((Prop)OccProfile.PROP_SOCIAL_DIST_FILTER,
              (IValEditor<?>)new PopupValEditor(PopupValEditor.Mode.HTML, ObjsFilter.class,
                                 /*descM*/intl("Distance from Occupants with Tags"),
                                 () -> new ObjsFilterEditor<>(new ObjsFilterEditorComponents<String>(null, String.class, new TagsEditor(true))),
                                 (v) -> ((ObjsFilter) v).format(30)),
              String.format(intl("%s:"), OccProfile.PROP_SOCIAL_DIST_FILTER.displayName),
              OccProfile.PROP_SOCIAL_DIST_FILTER.description),
          new CurveField(OccProfile.PROP_SOCIAL_DIST, 0, intl("Social Distance:"),
              encodeToHtmlLabel(intl("The preferred distance to other occupants outside the occupant's movement group\n"
                                     +"and whom are accepted by <b>Social Distance Occupants</b>."))),
          new PropField<>((Prop)OccProfile.PROP_SPEED_IN_SMOKE, (IValEditor<?>)new SpeedInSmokeEditor(comm),
              OccProfile.PROP_SPEED_IN_SMOKE.displayName,
              OccProfile.PROP_SPEED_IN_SMOKE.description),
          
          
          new TabLbl(intl("Advanced Speed")),
          
          intl("Level Terrain"),
          newFunctionProp(OccProfile.PROP_FUNDAMENTAL),
          
          intl("Stairs"),
          newFunctionProp(OccProfile.PROP_STAIR_SPEED_UP),
          newSlopeFunctionProp(OccProfile.PROP_STAIR_FUNDAMENTAL_UP),
          newFunctionProp(OccProfile.PROP_STAIR_SPEED_DOWN),
          newSlopeFunctionProp(OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN),
          
          intl("Ramps"),
          newFunctionProp(OccProfile.PROP_RAMP_SPEED_UP),
          newSlopeFunctionProp(OccProfile.PROP_RAMP_FUNDAMENTAL_UP),
          newFunctionProp(OccProfile.PROP_RAMP_SPEED_DOWN),
          newSlopeFunctionProp(OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN)
          );
      // One pair per property row: the override checkbox connection and the value connection.
      d_connections = new ArrayList<>(d_fields.size());
      final GridBagHelper dlgGb = new GridBagHelper(getDialogPane());
      final JTabbedPane tabPane = new JTabbedPane();
      // Rows start on the dialog pane, but the list begins with a TabLbl, so every row lands in a
      // tab.
      guiPanel currTabPnl = getDialogPane();
      GridBagHelper gb = dlgGb;
      // Counts section titles in the current tab; from the second title on, the previous section's
      // indent is undone first.
      int iCount = 0;
      for (int m = 0; m < d_fields.size(); m++) {
        IsLocalProp<?> localProp = null;
        SelectionEditorPanel.IPropConnection conn;
        final Object prop = d_fields.get(m);
        // Skips entries left null by the conditional list construction.
        if (prop == null)
          continue;
        // A new tab gets its own padded panel and layout helper, and the section counter restarts.
        if (prop instanceof TabLbl) {
          // Finishes the previous tab's rows; the dialog's own helper is excluded because the tab
          // pane is added to it at the end.
          if ((gb != null) && (gb != dlgGb))
            gb.finalizeRows();
          currTabPnl = new guiPanel();
          currTabPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
          gb = new GridBagHelper(currTabPnl);
          tabPane.addTab(((TabLbl)prop).lbl, currTabPnl);
          iCount = 0;
        }
        else if (prop instanceof String) {
          if (iCount > 0)
            gb.unindent();
          gb.addFilledRow(new TitleSeparator((String)prop));
          gb.indent();
          iCount++;
        }
        else if (prop instanceof Component) {
          gb.addRow(prop, new double[] {0., 2.});
        }
        else {
          // Picks the connection by field type. The order matters: Boolean and enum fields come
          // before the generic MerlinUDF test, and any field not matched earlier uses a
          // ValEditorConn on its editor.
          final PropField<?,?> pf = (PropField<?,?>)prop;
          // Bound to BoolToStrProp, so the combo's strings are translated to and from the Boolean
          // property.
          if (prop instanceof BooleanField) {
            final BooleanField bf = (BooleanField)prop;
            final ComboPropConn<?> cconn = new ComboPropConn<>(bf.getProp(), bf.comp);
            cconn.setLive(false);
            conn = cconn;
          }
          else if (prop instanceof EnumField) {
            final EnumField<?> ef = (EnumField<?>)prop;
            final ComboPropConn<?> ccon = new ComboPropConn<>(ef.getProp(), (guiComboBox)ef.comp);
            ccon.setLive(false);
            conn = ccon;
          }
          else if (pf.comp instanceof MerlinComboBoxWithEmptyOption) {
            final ComboPropConn<?> cconn = new ComboPropConn<>(new DefProp(pf.prop), (MerlinComboBoxWithEmptyOption<?>)pf.comp);
            cconn.setLive(false);
            conn = cconn;
          }
          else if (prop instanceof PropField<?,?> && ((PropField<?,?>)prop).comp instanceof MerlinUDF) {
            @SuppressWarnings("unchecked") final PropField<ICurve, MerlinUDF> cf = (PropField<ICurve, MerlinUDF>)prop;
            final UDPropConnection udconn = new UDPropConnection(new DefProp<>(cf.prop), cf.comp);
            udconn.setLive(false);
            conn = udconn;
          }
          else if (((PropField<?,?>)prop).prop == OccProfile.PROP_RESTRICTED_COMPONENTS) {
            final CompRestrictionConn profConn = new CompRestrictionConn(md, ((PropField<?,?>)prop).prop, (CompRestrictionsEditor)((PropField<?,?>)prop).comp);
            profConn.setLive(false);
            conn = profConn;
          }
          else if (((PropField<?,?>)prop).prop == OccProfile.PROP_ATTRACTOR_RESTRICTIONS) {
            final AttrRestrictionConn profConn = new AttrRestrictionConn(md, ((PropField<?,?>)prop).prop, (AttrRestrictionsEditor)((PropField<?,?>)prop).comp);
            profConn.setLive(false);
            conn = profConn;
          }
          else {
            final PropField<?,?> cfo = ((PropField<?,?>)prop);
            
            final ValEditorConn<?, ?> vconn;
            vconn = new ValEditorConn<>(new DefProp(cfo.prop), cfo.editor, cfo.overrideEnter);
            // Non-live: edits stay in the controls until save commits them.
            vconn.setLive(false);
            conn = vconn;
          }
          // Each row gets a fresh IsLocalProp for its property.
          if (localProp == null)
            localProp = new IsLocalProp<>(pf.prop);
          // The checkbox connection is non-live too, so local or inherit changes are applied only
          // in save.
          final BoolPropConnection lconn = new BoolPropConnection(localProp, pf.localCB);
          lconn.setLive(false);
          d_connections.add(new Pair<BoolPropConnection, SelectionEditorPanel.IPropConnection>(lconn, conn));
          // Row layout: override checkbox on the left, control taking the extra width.
          gb.addRow(pf.localCB, pf.comp, 1., 0);
        }
      }
      // Finishes the last tab, which no later TabLbl closes.
      gb.finalizeRows();
      // The tab pane fills the dialog in both directions.
      dlgGb.addRow(tabPane, new double[] {1., 1.}, new int[] { 0, 0 });
    }
    
    /**
     * Marker element in the field list that starts a new tab with this title.
     */
    private static class TabLbl {
      public final String lbl;
      public TabLbl(final String lbl) {
        this.lbl = lbl;
      }
    }
    
    /**
     * Binds both connections of every row to objs, filling checkboxes and controls; save expects
     * this to have run on the same elements.
     */
    public void load(final Collection<ICompElement> objs) {
      for (final Pair<BoolPropConnection,IPropConnection> pc : d_connections) {
        pc.v1.bind(objs);
        pc.v2.bind(objs);
      }
    }
    
    /**
     * Commits all rows in one undo group with model updates paused. For each row the override
     * state is written first, then the value, but only if the checkbox is selected; unchecked rows
     * get no value written.
     */
    public void save(final Collection<ICompElement> objs) {
      final MerlinData md = MerlinApp.getApp().getData();
      md.pauseUpdates();
      Undo.begin(intl("Edit Advanced Occ Params"));
      for (final Pair<BoolPropConnection,IPropConnection> pc : d_connections) {
        // Applied first, so a property is made local or inherited before its value is written.
        pc.v1.commit();
        // Reads the checkbox as it stands at save time, after the user's edits.
        if (pc.v1.getControl().isSelected())
          pc.v2.commit();
      }
      // The undo group is closed before updates resume.
      Undo.end(md);
      md.resumeUpdates();
    }
  }
  /**
   * Connects AttrRestrictionsEditor to the attractor-restrictions property; used only by
   * AdvancedDlg, non-live.
   */
  private static class AttrRestrictionConn extends ASinglePropConnection<AttrRestrictionsEditor> {
    public AttrRestrictionConn(final MerlinData md, final Object prop, final AttrRestrictionsEditor control) {
      super(new DefProp(prop), control);
    }
    /**
     * Writes the editor's current filter, which may be null, under the undo label "Set Trigger
     * Restrictions".
     */
    @Override public void setProp(final Object prop, final Collection<? extends ICompElement> objs, final AttrRestrictionsEditor comp) {
      SelectionEditorPanel.setPropRecursive(intl("Set Trigger Restrictions"), (IObjectProp<ICompElement, ObjsFilter<Attractor>>)prop, objs, comp.commit());
    }
    /**
     * A result that is not an ObjsFilter, such as a mixed marker, loads null, which the editor
     * shows as mixed.
     */
    @Override public void initFromProp(final Object prop, final Collection<? extends ICompElement> objs, final AttrRestrictionsEditor comp) {
      final Object restr = ((IObjectProp<ICompElement, ?>)prop).get(MerlinApp.getApp().getData(), objs);
      // Unchecked cast: the filter is assumed to hold Attractor elements.
      comp.init((restr instanceof ObjsFilter) ? (ObjsFilter<Attractor>)restr : null);
      comp.setModified(false);
    }
  }
  /**
   * Shows the attractor filter as HTML button text. Clicking it opens AttrRestrDlg, and a
   * confirmed, changed result replaces the filter and marks the editor modified.
   */
  private static class AttrRestrictionsEditor extends guiPanel {
    private static final long serialVersionUID = 1L;
    private final HTMLBtn editor;
    private ObjsFilter<Attractor> restrictions;
    protected boolean d_modified = false;
    
    public AttrRestrictionsEditor(final MerlinData md) {
      editor = new HTMLBtn("");
      editor.setWrapEnabled(false);
      editor.setPreferredWidth(150);
      // Ignores clicks while the editor is disabled.
      editor.addActionListener((e) -> {
        if (editor.isEnabled()) {
          final Window owner = SwingUtilities.getWindowAncestor(this);
          final AttrRestrDlg dlg = new AttrRestrDlg(owner, md);
          // Seeds the dialog with the current filter, which is null when the selection is mixed.
          dlg.restrPanel.setValue(restrictions);
          if (dlg.doModal() == 1) {
            final ObjsFilter<Attractor> newVal = dlg.restrPanel.getValue();
            // Objects.equals handles null on either side; an unchanged result leaves the modified
            // flag alone.
            if (!Objects.equals(newVal, restrictions)) {
              restrictions = newVal;
              setModified(true);
              updateDesc();
            }
          }
        }
      });
      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(editor, new double[] { 1, 1 });
    }
    /**
     * Returns the current filter; it does not clear the modified flag.
     */
    public ObjsFilter<Attractor> commit() {
      return restrictions; 
    }
    /**
     * Shows the filter's toString as text and tooltip, or the mixed placeholder with no tooltip
     * when the filter is null.
     */
    private void updateDesc() { 
      if (restrictions != null) {
        final String str = restrictions.toString();
        editor.setText(str); 
        editor.setToolTipText(str);
      }
      else {
        // HTML entities, because the button renders its text as HTML; this displays as <mixed>.
        editor.setText(intl("&lt;mixed&gt;"));
        editor.setToolTipText(null);
      }
    }
    /**
     * Loading does not touch the modified flag; AttrRestrictionConn resets it right after.
     */
    public void init(final ObjsFilter<Attractor> restrictions) {
      this.restrictions = restrictions;
      updateDesc();
    }
    /**
     * Keeps a local flag in sync with the panel's own modified state; isModified reports the local
     * flag.
     */
    @Override public void setModified(final boolean modified) {
      d_modified = modified;
      super.setModified(modified);
    }
    @Override public boolean isModified() {
      return d_modified;
    }
  }
  /**
   * Modal dialog wrapping an attractor filter editor; confirmation succeeds only if both
   * validations pass.
   */
  private static class AttrRestrDlg extends guiDialog {
    private static final long serialVersionUID = 1L;
    public final AttractorsFilterEditorComponents restrPanel;
    public AttrRestrDlg(final Window owner, final MerlinData md) {
      super(owner, intl("Trigger Restrictions"), 9);
      // The filter editor is built on the application's current data model.
      restrPanel = new AttractorsFilterEditorComponents(MerlinApp.getApp().getData(), true);
      final GridBagHelper gb = new GridBagHelper(getDialogPane());
      restrPanel.addToLayout(gb);
      gb.finalizeRows();
    }
    /**
     * The dialog's own checks run first; the filter panel is validated only if they pass.
     */
    @Override public boolean validateData(final boolean showWarn, final boolean allowModify) {
      if (!super.validateData(showWarn, allowModify))
        return false;
      return restrPanel.validateData(this, showWarn, allowModify);
    }
  }
}
