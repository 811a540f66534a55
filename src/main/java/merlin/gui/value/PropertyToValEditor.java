/*
 * Forwards every IValEditor call to the wrapped editor and converts only in getValue and setValue.
 * The wrapped editor's component, layout and listener list are used unchanged.
 */
package merlin.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Property;

/**
 * Adapts an IValEditor of Property values so that it edits the plain value instead of the Property.
 * An empty Property is presented as null.
 */
public class PropertyToValEditor<T> implements IValEditor<T>
{
   private final Class<T> d_type;
   private final IValEditor<Property<T>> d_editor;
   
   
   @SuppressWarnings("unchecked")
   public PropertyToValEditor(Class<? super T> type, IValEditor<Property<T>> editor)
   {
      // Unchecked cast: getType reports the given class as Class<T> even when it is a supertype of
      // T.
      d_type = (Class<T>) type;
      d_editor = editor;
   }
   
   @Override
   public Class<T> getType()
   {
      return d_type;
   }

   @Override
   public T getValue()
   {
      return d_editor.getValue().orElse(null);
   }

   @Override
   public void setValue(T value)
   {
      d_editor.setValue(Property.ofNullable(value));
   }

   @Override
   public JComponent getComponent()
   {
      return d_editor.getComponent();
   }

   @Override
   public void add(GridBagHelper gb)
   {
      d_editor.add(gb);
   }

   @Override
   public void addValueListener(PropertyChangeListener listener)
   {
      d_editor.addValueListener(listener);
   }

   @Override
   public void removeValueListener(PropertyChangeListener listener)
   {
      d_editor.removeValueListener(listener);
   }

   @Override
   public PropertyChangeListener[] getValueListeners()
   {
      // The listeners listed here are those registered on the wrapped editor.
      return d_editor.getValueListeners();
   }
}
