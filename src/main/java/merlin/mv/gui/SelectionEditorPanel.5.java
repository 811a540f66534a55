package merlin.mv.gui;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.vecmath.Vector3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.RenameAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.camera.Camera;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * Panel tht you can bind to when editing some selection
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver  {
   
   /** prop connection for UnitDouble editors */   
   public static class UDPropConnection extends NumberPropConn<UnitDouble> {
      public UDPropConnection(CompElementActions.IObjectProp<ICompElement,UnitDouble> prop, guiUnitDoubleField control) {
         super(prop, control, UnitDouble.class);
      }
   }
   public static class DoublePropConn extends NumberPropConn<Double> {
      public DoublePropConn(CompElementActions.IObjectProp<ICompElement,Double> prop, guiDoubleField control) {
         super(prop, control, Double.class);
      }
   }
   
   
   public static class NamePropConnection extends TextPropConnection {
      public NamePropConnection(guiTextField control, Object namePropKey) {
         super(namePropKey, control);
      }
      public NamePropConnection(guiTextField control) {
         super(NamedMerlinObj.NAME, control);
      }
      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
         // The rename can update only some of the objects; in that case the field is reloaded from
         // the properties so it shows the names actually stored.
         boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, (String) newText);
         if (!updatedAll) {
            initFromProp(prop, objs, getControl());
         }
      }
   }
   
   
   private static class WaitConn<T extends IWaitUntilSrc> extends ASinglePropConnection<JComponent> {
      private final IValEditor<T> d_editor;
      
      public WaitConn(Object prop, IValEditor<T> editor) {
         super(prop, editor.getComponent());
         d_editor = editor;
         d_editor.addValueListener(e -> {
            // The value goes to the property only when the component is not Validateable or passes
            // validation, so invalid input is never written.
            if (!(editor.getComponent() instanceof Validateable) || ((Validateable) editor.getComponent()).validateData(true, true))
               onControlChanged();
          });
         MerlinApp.getApp().getData().getEvents().addObserver(this);
      }
      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
         // A value that is not of the editor's type, including a non-uniform marker from a mixed
         // selection, is shown as null.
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
      public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
         // A null value writes nothing, so clearing the editor leaves the stored property
         // unchanged and adds no undo step.
         if (val != null) {
            Undo.begin(Intl.intl("Edit Property"));
            // The old values are recorded before the write so one undo step restores every object
            // in the collection.
            Undo.insertUndoEntry_propRestore(MerlinApp.getApp().getData(), objs, prop);
             Composite.setProperty(prop, val, objs);
            Undo.end(MerlinApp.getApp().getData());
         }
      }
   }
   
   public static class CurveConn<T extends IDistributedVal<UnitDouble>> extends ASinglePropConnection<JComponent> {
      private final IValEditor<T> d_editor;
      public CurveConn(Object prop, IValEditor<T> editor) {
         super(prop, editor.getComponent());
         d_editor = editor;
         PropertyChangeListener listener = e -> {
            // Same validation gate as WaitConn: invalid curve input never reaches the property.
            if (!(editor.getComponent() instanceof Validateable) || ((Validateable) editor.getComponent()).validateData(true, true))
               onControlChanged();
         };
         editor.addValueListener(listener);
         MerlinApp.getApp().getData().getEvents().addObserver(this);
      }
      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
         Object curveObj = Composite.getProperty(prop, objs);
         // A value of the wrong type, or a mixed selection, leaves the editor empty instead of
         // failing the cast.
         T curve = d_editor.getType().isInstance(curveObj) ? d_editor.getType().cast(curveObj) : null;
         d_editor.setValue(curve);
         if (comp instanceof Modifiable)
            ((Modifiable)comp).setModified(false);
      }
      public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val) {
         // A null curve is ignored, so no empty undo step is recorded.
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
   /**
    * Exposes one component of a Vector3d property as a Double: index 0 is x, 1 is y, any other
    * index is z.
    */
   private static class VectorProp extends CompElementActions.DefProp<ICompElement,Double> {
      private final int d_ix;
      public VectorProp(Object prop, int ix) {
         super(prop);
         d_ix = ix;
      }
      @Override
      protected Object get(MerlinData md, Object prop, ICompElement obj) {
         // A value that is not a Vector3d, such as a marker for a mixed selection, is passed on
         // unchanged.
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
      
      @Override
      protected void set(MerlinData md, Object prop, ICompElement obj, Double newVal) {
         // The stored vector is copied and then changed, so the object's own instance is never
         // mutated in place.
         Vector3d vec = (Vector3d) obj.getProperty(prop);
         Vector3d newVec = new Vector3d(vec);
         switch (d_ix) {
            case 0: newVec.x = newVal; break;
            case 1: newVec.y = newVal; break;
            default: newVec.z = newVal; break;
         }
         // The property is written only when the component really changed, which avoids a change
         // event for an unchanged value.
         if (!newVec.equals(vec))
            obj.setProperty(prop, newVec);
      }
   }
   private static class CameraLimitsSect extends EditorPanel {
      /** Serial ID */
      private static final long serialVersionUID = -8095722618467231604L;
      /** bound objects */
      private Collection<? extends ICompElement> d_boundObjs = Collections.EMPTY_LIST;
      
      public CameraLimitsSect() {
         GridBagHelper gb = new GridBagHelper(this, false);
         gb.rowSpace = 1;
         
         // Pan and tilt ranges are stored in radians and speeds in radians per second; max speed
         // must be above 0. For example, a tilt of 90 degrees is stored as about 1.5708.
         addPTZSpec(gb, Intl.intl("Pan"), Camera.PROP_PAN_INFO, 7, SI.RADIAN, UnitDoubleVR.UNBOUNDED, 14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
         addPTZSpec(gb, Intl.intl("Tilt"), Camera.PROP_TILT_INFO, 7, SI.RADIAN, UnitDoubleVR.between(-90, 90, NonSI.DEGREE_ANGLE, true, true), 14, SI.RADIAN.divide(SI.SECOND), UnitDoubleVR.above(0, SI.RADIAN.divide(SI.SECOND), true));
         // The zoom factor is unitless and must be at least 1; its speed is a factor per second.
         addPTZSpec(gb, Intl.intl("Zoom"), Camera.PROP_ZOOM_INFO, 10, Unit.ONE,           UnitDoubleVR.above(1, Unit.ONE, true),                15, Unit.ONE.divide(SI.SECOND), UnitDoubleVR.above(0, Unit.ONE.divide(SI.SECOND), true));
      }
      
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
      private static guiUnitDoubleField newField(final int unitType, final UnitDoubleVR range) {
         guiUnitDoubleField fld = new MerlinUDF(unitType, range);
         fld.setColumns(7);
         return fld;
      }
      private static guiLabel getBoldLbl(final String text) {
         return new guiLabel("<html><b>" + text + "</b></html>");
      }
      
      @Override
      public void bind(Collection<ICompElement> objs) {
         // Only cameras are bound, with composites flattened first, so the limit fields see just
         // the cameras in the selection.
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
      private void updateEnabled() {
         Object oval = Composite.getProperty(Camera.PROP_SECURITY, d_boundObjs);
         // Limits can be edited only when the bound cameras are security cameras, or when the
         // selection is mixed, in which case some of them are.
         setEnabled((oval instanceof Boolean && ((Boolean) oval)) || oval == ICompElement.NON_UNIFORM);
      }
   }
   /**
    * Edits one part of a PTZSpec: index 0 is rangeMin, 1 is rangeMax and 2 is maxSpeed, converted
    * to and from the given storage unit.
    */
   private static class CameraRangeProp extends CompElementActions.DefProp<ICompElement,UnitDouble> {
      private final int d_ix;
      private final Unit d_storeUnit;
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
      @Override
      @SuppressWarnings("unchecked")
      protected Object get(MerlinData md, Object prop, ICompElement obj) {
         // Objects that are not cameras are reported as unsupported instead of causing a cast
         // failure.
         if (!(obj instanceof Camera))
            return ICompElement.NOT_SUPPORTED;
         IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop<Camera.PTZSpec>) prop;
         Camera cam = (Camera) obj;
         Camera.PTZSpec spec = cam.get(rprop);
         return new UnitDouble(asList(spec)[d_ix], d_storeUnit);
      }
      @Override
      @SuppressWarnings("unchecked")
      protected void set(MerlinData md, Object prop, ICompElement obj, UnitDouble newVal) {
         if (!(obj instanceof Camera))
            return;
         IPropertySet.Prop<Camera.PTZSpec> rprop = (IPropertySet.Prop<Camera.PTZSpec>) prop;
         Camera cam = (Camera) obj;
         Camera.PTZSpec spec = cam.get(rprop);
         double[] newSpecList = asList(spec);
         // The entered value is converted into the storage unit before it replaces one part of the
         // spec. For example, 30 degrees is stored as about 0.5236 radians.
         newSpecList[d_ix] = newVal.getValue(d_storeUnit);
         Camera.PTZSpec newSpec = newSpec(newSpecList);
         // An unchanged spec is not written again, so no needless property change is raised.
         if (spec.equals(newSpec))
            return;
         cam.set(rprop, newSpec);
      }
   }
   
   
   private static abstract class ABehaviorSect extends EditorPanel {
      /** Serial ID */
      private static final long serialVersionUID = 7515542689067740366L;
      /** bound behaviors */
      protected Collection<Behavior> d_behaviors;
      /** bound actions */
      protected Collection<IBehaviorAction> d_actions;
      @Override
      public void bind(Collection<ICompElement> objs) {
         // Selected actions are kept, and each one's parent behavior is added to the behavior set,
         // so selecting only actions still binds their behavior.
         d_actions = theUtil.filter(objs, IBehaviorAction.class);
         // An identity set keeps each behavior once, in first-seen order, even when several
         // selected actions share one parent.
         Set<Behavior> behaviors = new LinkedIdentityHashSet<>(theUtil.filter(objs, Behavior.class));
         for (IBehaviorAction action : theUtil.filter(objs, IBehaviorAction.class))
            behaviors.add((Behavior) MerlinApp.getApp().getData().hierarchy.getParent(action));
         d_behaviors = behaviors;
         // The panel's own connections are bound to the behaviors only; updateBinding then binds
         // the action connection to the actions separately.
         super.bind((Collection)d_behaviors);
         updateBinding(objs);
      }
      /**
       * Returns the first behavior in selection order, or null when nothing is bound.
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
      
      public BehaviorSect() {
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
         private final int direction;
         public ChangeAction(final int direction) { this.direction = direction; }
         public void actionPerformed(ActionEvent e) {
            final int currix = getActionIndex();
            final int nextix = currix + direction;
            // Bounds are checked against all members of the behavior, but the index is counted
            // over action members only, so a step that passes here can still find no action and do
            // nothing.
            if (nextix < 0 || nextix >= getBehavior().getMembers().size())
               return;
            IBehaviorAction nextAction = getAction(nextix);
            if (nextAction != null) {
               MerlinData md = MerlinApp.getApp().getData();
               // Selecting the neighbouring action goes through Undo so the previous selection can
               // be restored; nothing is recorded when the step runs past either end.
               Undo.begin(Intl.intl("Select Next Action"));
               Undo.insertUndoEntry_restoreSelection(md);
               md.selection.set(nextAction);
               Undo.end(md);
            }
         }
      }
      
      protected void updateBinding(Collection<ICompElement> objs) {
         super.updateBinding(objs);
         d_actionConn.bind((Collection) d_actions);
         d_behaviorConn.bind((Collection) d_behaviors);
         // Renaming the behavior is only allowed when no actions are bound, so the field cannot be
         // edited while it shows the parent of a selected action.
         d_behaviorFld.setEditable(d_actions.isEmpty()); // only editable if no actions
         d_actionFld.setVisible(!d_actions.isEmpty());
         d_actionLbl.setVisible(!d_actions.isEmpty());
         // Scrolling needs exactly one bound behavior with more than one member and exactly one
         // selected action; with any other selection both arrow buttons are hidden.
         final boolean scrollEnabled = d_behaviors.size() == 1 && getBehavior().getMembers().size() > 1 && d_actions.size() == 1;
         d_leftBtn.setVisible(scrollEnabled);
         d_rightBtn.setVisible(scrollEnabled);
         if (scrollEnabled) {
            final int actionix = getActionIndex();
            // A result of -1 means the selected action was not found among the behavior's actions,
            // and the buttons then keep their previous enabled state.
            if (actionix >= 0) {
               d_leftBtn.setEnabled(actionix > 0);
               d_rightBtn.setEnabled(actionix < getBehavior().getMembers().size() - 1);
            }
         }
      }
      
      /**
       * Position of the bound action among the behavior's action members, counting from 0, or -1
       * if it is not found.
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
       * Returns the action at position ix among action members, or null when ix is past the last
       * one.
       */
      private IBehaviorAction getAction(final int ix) {
         int m = 0;
         for (IBehaviorAction action : getBehavior().getMembers(IBehaviorAction.class)) {
            if (m == ix)
               return (IBehaviorAction) action;
            m++;
         }
         return null;
      }
   }
   
}
