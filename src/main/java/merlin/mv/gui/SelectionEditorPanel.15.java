package merlin.mv.gui;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import javax.swing.KeyStroke;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions;
import merlin.actions.RenameAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.TagsField;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.IUrn;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
   
  /**
   * Ties editor controls to a property of the current selection. bind() and release() bracket the
   * time the objects are shown, and commit() pushes any pending edit.
   */
  public interface IPropConnection extends IEventObserver
  {
    /**
     * Connect gui controls to the given objects.
     */
    void bind(Collection<ICompElement> objs);
    
    /**
     * Disconnect the objects.
     */
    void release();
    
    void commit();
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
      // Reads go through the locally defined elements of composites, not the composites
      // themselves.
      return super.get(md, CompElementActions.flattenToLocallyDefined(getProp(), objs));
    }

    private IMaterial[] getMats(MerlinData md, Object prop, ICompElement obj)
    {
      IMaterial[] mats = (IMaterial[])obj.getProperty(prop);
      // Collapse an array whose entries are all the same material to one entry, so a uniform
      // object reads as that single material. For example {A, A, A} becomes {A}.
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
      // Returns null when the object has no materials, the material itself when there is one, and
      // NON_UNIFORM when the materials differ.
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
      // Writes are routed to the same locally defined elements that get() reads, so the shown
      // value and the changed value agree.
      super.set(md, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
    }

    // override this basic setter to skip the change if the material is already applied
    // and to update the texture coordinates of imported geometry
    @Override
    protected void set(MerlinData md, Object prop, ICompElement obj, IMaterial newVal)
    {
      IMaterial[] oldMats = getMats(md, prop, obj);
      // The check compares by identity and applies only when the object has exactly one material.
      // An object whose materials are not uniform is always rewritten.
      if (oldMats.length == 1 && oldMats[0] == newVal) // already at this value -- don't bother changing
        return;
      // Imported geometry must have its texture coordinates finalized for the new material before
      // the material is stored. A textured material then gets coordinates, and a null or
      // untextured one does not.
      if (obj.getPropTypes(1).contains(ImportedGeom.PROP_GEOM))
      {
        IGeomNode newGeom = (IGeomNode)obj.getProperty(ImportedGeom.PROP_GEOM);
        newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
        obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
      }
      // The material is always stored as a one-element array, even when newVal is null. This
      // replaces any per-part materials.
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
      // Record the material for undo. Also record the geometry whenever any selected object
      // carries imported geometry, because set() may replace it.
      Undo.insertUndoEntry_propRestore(md, objs, MerlinData.MATERIAL);
      if (Composite.getPropTypes(0, objs).contains(ImportedGeom.PROP_GEOM))
        Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_GEOM);
    }
    
  }

  /**
   * Property that converts doubles stored in prop to UnitDoubles of given units.
   */
  private static class DToUDProp<ObjT> implements CompElementActions.IObjectProp<ObjT, UnitDouble>
  {
    private final Unit d_storageUnit;
    private final CompElementActions.IObjectProp<ObjT, Double> d_dProp;

    public DToUDProp(Unit storageUnit, CompElementActions.IObjectProp<ObjT, Double> dProp)
    {
      d_storageUnit = storageUnit;
      d_dProp = dProp;
    }

    @Override
    public Object get(MerlinData md, Collection<? extends ObjT> objs)
    {
      Object v = d_dProp.get(md, objs);
      // Only a single Double is wrapped, for example 2.5 becomes UnitDouble(2.5, storage unit).
      // Null or a mixed-value marker passes through unchanged so callers can detect it.
      return v instanceof Double ? new UnitDouble((Double)v, d_storageUnit) : v;
    }

    @Override
    public void set(MerlinData md, Collection<? extends ObjT> objs, UnitDouble newVal)
    {
      // The edited value is read in the storage unit before it is stored as a plain double. Units
      // entered in the field therefore do not leak into the data.
      d_dProp.set(md, objs, newVal.getValue(d_storageUnit));
    }
  }
  
  public static class UDPropConnection extends NumberPropConn<UnitDouble>
  {
    public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control)
    {
      super(prop, control, UnitDouble.class);
    }
  }
  
  public static class DoublePropConn extends NumberPropConn<Double>
  {
    public DoublePropConn(CompElementActions.IObjectProp<ICompElement, Double> prop, guiDoubleField control)
    {
      super(prop, control, Double.class);
    }
  }
  
  public static class IntPropConn extends NumberPropConn<Integer>
  {
    public IntPropConn(CompElementActions.IObjectProp<ICompElement, Integer> prop, guiIntField control)
    {
      super(prop, control, Integer.class);
    }
  }
  
  /**
   * Edits a numeric property. It writes when the field loses focus or on a key event, as handled
   * by the base class.
   */
  public static class NumberPropConn<NT> extends ASinglePropConnection<guiValueField<NT>>
  {
    private final Class<NT> d_type;
    
    public NumberPropConn(CompElementActions.IObjectProp<ICompElement, NT> prop, guiValueField<NT> control, Class<NT> type)
    {
      super(prop, control);
      d_type = type;
      // An empty field is allowed so a selection with differing values can be shown blank.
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
      // A value of any other type, such as null or a mixed-selection marker, shows as an empty
      // field.
      if (d_type.isInstance(val))
        comp.setValue(d_type.cast(val));
      else
        comp.setValue(null);
      // Clear the modified flag so that filling the field from the data is not mistaken for a user
      // edit.
      comp.setModified(false);
    }
    
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp)
    {
      if (comp.validateData(false, true))
      {
        // An empty field leaves the property untouched, so committing a blank mixed-value field
        // changes nothing.
        if (comp.getValue() != null)
        {
          apply((CompElementActions.IObjectProp)prop, objs, (NT)comp.getValue());
          // Reload from the data after applying, so the field shows what was actually stored.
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
  
  public static class ValueFieldPropConn<T> extends ASinglePropConnection<guiFormattedFld<T>>
  {
    private final Class<T> d_type;
    
    public ValueFieldPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiFormattedFld<T> control, Class<T> type)
    {
      // This connection commits on value change through the listener below rather than through
      // focus and key handling.
      super(prop, control, false);
      d_type = type;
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
        // As with numeric fields, a null value is never written.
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

    @Override
    public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp)
    {
      // The button is hidden unless the selection yields a single named object.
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
        // The selection change runs under the write lock as its own undo step, so the previous
        // selection can be restored.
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
    
    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiTextField comp)
    {
      // Empty or unmodified text is never written, so an untouched field with a mixed selection
      // does not overwrite the names.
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
      // Record the old values before writing, so undo restores each object's own text.
      Undo.insertUndoEntry_propRestore(md, objs, prop);
      Composite.setProperty(prop, newText, objs);
      Undo.end(md);
    }
  }
  
  /**
   * For maintaining names when there are multiple objects in the selection.
   */
  public static class NamePropConnection extends TextPropConnection
  {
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
      // The rename may not apply to every object. In that case the field is reloaded so it matches
      // the stored names.
      final boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs, (String)newText);
      if (!updatedAll)
        initFromProp(prop, objs, getControl()); // reinit to put back the right text
    }
  }
  
  /**
   * Connects a tags field to a tag set property.
   */
  private static class TagsPropConnection extends ASinglePropConnection<TagsField>
  {
    public TagsPropConnection(Object prop, TagsField control)
    {
      super(new CompElementActions.DefProp(prop), control);
      // suppress enter key in field
      KeyStroke enter = KeyStroke.getKeyStroke(10, 0);
      control.getInputMap().remove(enter);
      
      control.addValueCommitListener(evt -> super.onControlChanged());
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, TagsField comp)
    {
      Set<String> tagStrings = (Set<String>)comp.getValue();
      Undo.begin(Intl.intl("Set Tags"));
      final MerlinData md = MerlinApp.getApp().getData();
      // Tag strings are turned into tag objects, looked up or created in the data, before they are
      // assigned to the whole selection.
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
  
  public static class BoolPropConnection extends ASinglePropConnection<guiMultiStateCheckBox>
  {
    public BoolPropConnection(CompElementActions.IObjectProp<ICompElement, Boolean> prop, guiMultiStateCheckBox control)
    {
      super(prop, control);
      control.addItemListener(this);
    }

    @Override
    public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp)
    {
      // State 2 is the mixed state set by initFromProp. While the box shows it, nothing is
      // written.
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
        // There is no single value, so switch to the three-state mode and show the mixed state.
        comp.setMode(1);
        comp.setState(2);
        // Listeners are notified by hand so that observers see the mixed state. This connection is
        // itself a listener, and its setProp ignores state 2, so this notification writes nothing.
        ItemEvent evt = new ItemEvent(comp.getModel(), 2000, comp.getModel(), ItemEvent.DESELECTED);
        ItemListener[] ils = comp.getItemListeners();
        for (ItemListener il : ils)
          il.itemStateChanged(evt);
      }
      // Filling the control from the data must not count as an edit.
      comp.setModified(false);
    }
  }

  @SuppressWarnings("unchecked")
  public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName, CompElementActions.IObjectProp<ObjT, PropT> prop, Collection<? extends ObjT> objs, PropT newVal)
  {
    // Each call forms exactly one undo step around the property write.
    Undo.begin(actionName);
    final MerlinData md = MerlinApp.getApp().getData();
    prop.set(md, objs, newVal);
    Undo.end(MerlinApp.getApp().getData());
  }

  public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName, Object prop, Collection<? extends ObjT> objs, PropT newVal)
  {
    // Accepts an untyped property key and casts it. The caller must pass an IObjectProp whose
    // value type matches newVal.
    setPropRecursive(actionName, (CompElementActions.IObjectProp<ObjT, PropT>)prop, objs, newVal);
  }

  private static class VisPropConnection extends BoolPropConnection
  {
    public VisPropConnection(guiMultiStateCheckBox control)
    {
      super(new CompElementActions.DefProp<ICompElement, Boolean>(MerlinData.VISIBILITY)
      {
        public void set(MerlinData md, Collection<? extends ICompElement> objs, Boolean newVal)
        {
          // Only one of the two lists is filled. The other stays empty so Visibility changes the
          // selection in one direction only.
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
      // Keep the separator before this panel in step with its visibility, so a hidden panel leaves
      // no orphan separator.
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
      // Updates are forwarded to every connection in the order they were added.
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
      // The same collection is passed to each connection and is also kept for getObjects().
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
      // Reset to an empty list, not null, so getObjects() never returns null after release.
      d_objs = Collections.EMPTY_LIST;
    }
    
    public Collection<ICompElement> getObjects()
    {
      return d_objs;
    }

  }
  
}
