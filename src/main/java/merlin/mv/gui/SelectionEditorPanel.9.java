package merlin.mv.gui;

import java.awt.CardLayout;
import java.awt.Component;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.geom.DoorUtil;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.value.IVariant;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.MerlinValueFields;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

  private static class SpeedModifierValProp extends CompElementActions.DefProp<ICompElement, IVariant<UnitDouble>> {
    private final SpeedModifier.Type d_type;

    public SpeedModifierValProp(SpeedModifier.Type type) {
      super(IEgressOccupiable.SPEED_MODIFIER);
      d_type = type;
    }

    @Override
    protected Object get(MerlinData md, Object prop, ICompElement obj) {
      Object val = obj.getProperty(prop);
      if (val instanceof SpeedModifier) {
        SpeedModifier sm = (SpeedModifier) val;
        // A modifier of another type reads as null, so each type's button shows only values of its
        // own type.
        return sm.type == d_type ? sm.value : null;
      }
      return null;
    }

    @Override
    protected void set(MerlinData md, Object prop, ICompElement obj, IVariant<UnitDouble> newVal) {
      // Setting any value replaces the whole modifier, switching the element to this button's
      // type.
      SpeedModifier newModifier = new SpeedModifier(d_type, newVal);
      obj.setProperty(prop, newModifier);
    }
  }

  private static class CreateAttractorSect extends EditorPanel {
    private static final long serialVersionUID = 1L;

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
              // A non-editable combo with no selection is showing a mixed state; nothing is
              // written so the selected objects keep their own modes.
              if (!comp.isEditable() && comp.getSelectedIndex() < 0) {
                return;
              }
              CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode> locationModeProp =
                  (CompElementActions.IObjectProp<ICompElement, CreateAttractor.LocationMode>) prop;
              Undo.begin(Intl.intl("Set Property"));
              MerlinData md = MerlinApp.getApp().getData();
              // Fixed mode needs a point: the undo entry is recorded before objects without a
              // fixed location get the origin, and existing locations are kept.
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
                // Other modes clear the fixed location so no stale point remains.
                d_fixedLocationProp.set(md, objs, null);
              }
              // The mode is written after the location so both changes fall inside the same undo
              // group.
              locationModeProp.set(md, objs, (CreateAttractor.LocationMode) comp.getSelectedItem());
              Undo.end(MerlinApp.getApp().getData());
              // Re-reads the property so the combo matches what was stored.
              initFromProp(prop, objs, comp);
            }
          });

      GridBagHelper gb = new GridBagHelper(this);

      gb.addRow(new Object[] {attractorsLbl, attractorChooser});
      gb.addRow(new Object[] {locationLbl, locationCombo});
    }
  }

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

  private static class FlowrateOverrideProp
      extends CompElementActions.DefProp<ICompElement, Boolean> {
    public FlowrateOverrideProp() {
      super(IEgressConnector.FLOWRATE);
    }

    @Override
    protected Object get(MerlinData md, Object prop, ICompElement obj) {
      Object val = obj.getProperty(prop);
      if (val == null) {
        return false;
      }
      if (val instanceof IEgressFlowrate) {
        return true;
      }
      // Non-flowrate values pass through unchanged, which lets a mixed multi-selection value reach
      // the checkbox as it stands.
      return val;
    }

    @Override
    protected void set(MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
      IEgressFlowrate newFlowrate = getNewFlowrate(md, prop, obj, newVal);
      obj.setProperty(prop, newFlowrate);
    }

    private IEgressFlowrate getNewFlowrate(
        MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
      // Unchecking stores null, which means the default from the simulation parameters applies.
      if (!newVal) {
        return null;
      }
      // Turning the override on keeps an existing explicit flowrate so re-checking does not
      // discard a custom value.
      IEgressFlowrate currFlowrate = (IEgressFlowrate) obj.getProperty(prop);
      if (currFlowrate != null) {
        return currFlowrate;
      }
      UnitDouble doorWidth = getDoorWidth(obj);
      IEgressFlowrate flowrate = DoorUtil.getFlowrate(md.simParams, doorWidth);
      // A density-based default would leave nothing to edit, so an explicit Limited rate is
      // derived from a fixed specific flow rate and the door width, less the boundary layer.
      if (flowrate instanceof IEgressFlowrate.FromDensity) {
        // a density based default has no fixed value, so start from a fixed specific flow rate
        UnitDouble sflowrate = SIUS.newud(1.32, 12);
        return new IEgressFlowrate.Limited(
            DoorUtil.getFlowrate(sflowrate, md.simParams.doorBoundaryLayer, doorWidth));
      }
      return flowrate;
    }
  }

  private static class FlowrateProp extends CompElementActions.DefProp<ICompElement, IEgressFlowrate> {
    public FlowrateProp() {
      super(IEgressConnector.FLOWRATE);
    }

    @Override
    protected Object get(MerlinData md, Object prop, ICompElement obj) {
      Object val = obj.getProperty(prop);
      // Non-flowrate values such as a mixed marker pass through; a null property shows the default
      // computed from the simulation parameters and the door width.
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

  /**
   * Width may be stored as a plain double in metres or as a UnitDouble; anything else counts as
   * zero width.
   */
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

  private static void addFlowrate(EditorPanel panel, GridBagHelper gb) {
    final guiUnitDoubleField tempFld = new MerlinUDF(13);
    // Marker value for the unlimited alias; getItem compares against this exact instance, so it
    // must be the same object registered in aliasValue.
    final UnitDouble UD_UNLIMITED =
        SIUS.newud(Double.POSITIVE_INFINITY, 13);
    // Marker value for the from-density alias; only its identity matters, its zero magnitude is
    // never used as a flow rate.
    final UnitDouble UD_FROM_DENSITY = SIUS.newud(0.0, 13);

    /*
     * Create a combo box that allows selecting or typing a flowrate. Its items are IEgressFlowrate objects, while the
     * value in the editor field is a UnitDouble that is converted to and from them.
     */
    final guiComboBox<IEgressFlowrate> flowrateCB =
        new guiComboBox<IEgressFlowrate>(new IEgressFlowrate[] {IEgressFlowrate.UNLIMITED}) {
          private static final long serialVersionUID = -1471184688536134285L;

          @Override
          public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify)) {
              return false;
            }
            if (!isEnabled()) {
              // A disabled combo is accepted even if its editor text is invalid.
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
          @Override
          protected JTextField createEditorComponent() {
            guiUnitDoubleField flowFld = new MerlinUDF(13);
            flowFld.setBorder(null);
            flowFld.aliasValue(null, new String[] {""});
            flowFld.aliasValue(UD_UNLIMITED, new String[] {format(IEgressFlowrate.UNLIMITED, tempFld)});
            flowFld.aliasValue(UD_FROM_DENSITY, new String[] {format(IEgressFlowrate.FROM_DENSITY, tempFld)});
            return flowFld;
          }

          @Override
          public Object getItem() {
            guiUnitDoubleField flowFld = getField();
            // An invalid entry yields null, so the combo reads it as no selection rather than a
            // stale value.
            if (!getField().validateData(true, true)) {
              return null;
            }
            UnitDouble val = (UnitDouble) flowFld.getValue();
            if (val == null) {
              return null;
            }
            // Identity comparison is intended: the field returns the alias instance itself when
            // the typed text matches an alias, so only these exact objects map to the special
            // flowrates, while a typed number (even infinity or zero) becomes a Limited value.
            if (val == UD_UNLIMITED) {
              return IEgressFlowrate.UNLIMITED;
            }
            if (val == UD_FROM_DENSITY) {
              return IEgressFlowrate.FROM_DENSITY;
            }
            return new IEgressFlowrate.Limited(val);
          }

          @Override
          public void setItem(Object anObject) {
            guiUnitDoubleField flowFld = getField();
            UnitDouble val;
            if (anObject == null) {
              val = null;
            } else if (anObject instanceof IEgressFlowrate.FromDensity) {
              val = UD_FROM_DENSITY;
            } else {
              // Any non-null, non-density value is assumed Limited; UNLIMITED is shown through its
              // infinite maxVal, which the field renders with the unlimited alias.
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
    LinkStatus.link(overrideParentCB, new Component[] {flowrateCB});
    gb.addRow(new Object[] {overrideParentCB, flowrateCB, 0, 1.0});
  }

  private static void addTagCheckBox(
      EditorPanel panel, GridBagHelper gb, IPropertySet.Prop<Set<String>> tagProp, String tag) {
    final guiMultiStateCheckBox refugeCB = new guiMultiStateCheckBox(Intl.intl("Refuge Area"));
    refugeCB.setToolTipText(
        Intl.intl("Specifies whether the component is considered a refuge area."));
    CompElementActions.IObjectProp<ICompElement, Boolean> prop =
        new CompElementActions.DefProp<ICompElement, Boolean>(tagProp) {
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

          @Override
          protected void set(MerlinData md, Object prop, ICompElement obj, Boolean newVal) {
            Object val = obj.getProperty(prop);
            // Objects whose tag property is not a set are left unchanged; the set is copied before
            // editing so the stored instance is never changed in place.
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

  private static void addSpeedModifier(EditorPanel panel, GridBagHelper gb) {
    CardLayout cardLayout = new CardLayout();
    guiPanel cardPnl = new guiPanel(cardLayout);

    for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
      ValueField<UnitDouble> fld = MerlinValueFields.udFld(type.valueUnitType);
      for (SpeedModifier.ValueAlias alias : type.valueAliases) {
        fld.alias(alias.value, new String[] {alias.alias});
      }
      UDVarEditor velEditor = new UDVarEditor(fld);
      for (SpeedModifier.ValueAlias alias : type.valueAliases) {
        velEditor.addAdditionalMessage(alias.description);
      }

      VariantButton<UnitDouble> btn = new VariantButton<>(type.name, velEditor);

      panel.addConnection(new VariantProp<UnitDouble>(new SpeedModifierValProp(type), btn));

      // Cards are keyed by enum constant name, matching the name passed to cardLayout.show.
      cardPnl.add(btn, type.name());
    }

    guiComboBox<SpeedModifier.Type> typesCB =
        guiUtil.newCombo(
            (type) -> type == null ? new Pair("", null) : new Pair(type.name, type.shortDesc),
            SpeedModifier.Type.values());
    final ComboPropConn<SpeedModifier.Type> typeConn =
        new ComboPropConn<SpeedModifier.Type>(new SpeedModifierTypeProp(), typesCB) {
          @Override
          public void initFromProp(
              Object prop, Collection<? extends ICompElement> objs, guiComboBox<SpeedModifier.Type> comp) {
            super.initFromProp(prop, objs, comp);
            // Gathers every type rejected by any selected element's type filter; the loop stops
            // early once all types are excluded.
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
              if (disallowedTypes.size() == SpeedModifier.Type.values().length) {
                break;
              }
            }
            SpeedModifier.Type newSel = (SpeedModifier.Type) comp.getSelectedItem();
            // Listeners are stripped while the items are rebuilt so refilling the combo does not
            // write a type back to the elements.
            IListenerStripper prevListeners = guiUtil.stripListeners(comp);
            comp.removeAllItems();
            for (SpeedModifier.Type type : SpeedModifier.Type.values()) {
              if (!disallowedTypes.contains(type)) {
                comp.addItem(type);
              }
            }
            // If the current type is no longer allowed the selection is dropped and the value card
            // is disabled.
            if (!disallowedTypes.contains(newSel)) {
              comp.setSelectedItem(newSel);
            } else {
              newSel = null;
            }
            // Clears the modified flag because the rebuild was not a user edit.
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
}
