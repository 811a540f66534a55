/*
 * Edits a PropertySet by pairing each given property with its own sub-editor, laid out as labelled
 * rows. Any change in a sub-editor triggers updateValue, which builds a set through saveValue.
 * loadValue pushes each property's value back into its sub-editor. Sets are created by
 * newPropertySet over exactly the given properties.
 */
package merlin.gui.value;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.stream.Collectors;

import merlin.data.MerlinData;
import merlin.data.property.INamedProp;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.KnownPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;

public class PropertySetEditor extends AValEditor<PropertySet>
{
   private static final long serialVersionUID = 1L;

   /**
    * Holds each property with the editor built for it, in the order of the list passed in, which
    * is also the row order.
    */
   private final List<Pair<INamedProp, IValEditor>> d_props;

   @SuppressWarnings({ "unchecked", "rawtypes" })
   public PropertySetEditor(MerlinData md, List<INamedProp<?>> props)
   {
      super(PropertySet.class);
      // Each property must supply an editor and be an IPropertySet.Prop, since the casts below
      // rely on both.
      assert(props.stream().allMatch(p->p.getValEditorSupplier() != null));
      assert(props.stream().allMatch(p->p instanceof IPropertySet.Prop));
      d_props = props.stream().map(namedProp -> new Pair<>((INamedProp)namedProp, 
                                                           (IValEditor)namedProp.newValueEditor(md, true).get()))
                    .collect(Collectors.toList());
      PropertyChangeListener listener = e -> updateValue();
      for (Pair<INamedProp, IValEditor> prop : d_props)
      {
         prop.v2.addValueListener(listener);
      }
      GridBagHelper gb = new GridBagHelper(this);
      add(gb);
      gb.finalizeRows();
      // Starts with a fresh set over the same properties.
      setValue(newPropertySet());
   }
   
   private KnownPropertySet newPropertySet()
   {
      return new KnownPropertySet(d_props.stream().map(entry -> (IPropertySet.Prop)entry.v1).collect(Collectors.toSet()));
   }

   @Override
   public void add(GridBagHelper gb)
   {
      for (Pair<INamedProp, IValEditor> entry : d_props)
      {
         INamedProp prop = entry.v1;
         gb.add(guiUtil.lbl(prop.getDisplayName(), prop.getDisplayDesc()));
         entry.v2.add(gb);
         gb.nextRow();
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   protected void loadValue(PropertySet props)
   {
      for (Pair<INamedProp, IValEditor> entry : d_props)
      {
         // A null set clears every sub-editor to null.
         Object val = props == null ? null : props.get((IPropertySet.Prop)entry.v1);
         entry.v2.setValue(val);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   protected PropertySet saveValue()
   {
      // If any sub-editor holds null, as for a mixed value, the whole result is null.
      if (d_props.stream().anyMatch(pair->pair.v2.getValue()==null))
      {
         return null;
      }
      KnownPropertySet set = newPropertySet();
      for (Pair<INamedProp, IValEditor> entry : d_props)
      {
         // Only values differing from the property's default are stored, so a property left at its
         // default stays unset in the set.
         set.setIfNotDefault((IPropertySet.Prop)entry.v1, entry.v2.getValue());
      }
      return set;
   }

}
