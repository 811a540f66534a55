/*
 * A tag whose only editable property is its name, read and written through the generic property
 * get/set calls so that property-driven code can rename it. Surrogate equality lowercases both
 * names, so "Exit" and "EXIT" count as the same tag.
 */
package merlin.data.tag;

import java.util.LinkedHashSet;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.ISurrogate;

/**
 * A named tag (or label). As surrogates, tags compare by name, ignoring case.
 */
public class Tag extends NamedMerlinObj implements ICompElement, ISurrogate
   {
   private static final long serialVersionUID = 1;

   /**
    * This is one shared set for all tags. getPropTypes returns it whatever options are passed.
    */
   public static final Set<Object> PROP_TYPES = new LinkedHashSet();

   static
      {
      PROP_TYPES.add(NAME);
      }

   public Tag(String name)
      {
      super(name);
      }

   @Override
   public Set<Object> getPropTypes(int options)
      {
      return PROP_TYPES;
      }

   @Override
   public <T> void setProperty(Object property, T value)
      {
      // The property keys are compared by identity. Any other key fails the assertion only when
      // assertions are enabled; otherwise the call does nothing.
      if (property == NAME)
         setName((String)value);
      else
         assert false : "Unsupported Operation: <Tags>.setProperty(" + property + ")";
      }

   @Override
   public Object getProperty(Object property)
      {
      if (property == NAME)
         return getName();
      return NOT_SUPPORTED;
      }

   @Override
   public boolean surrogateEquals(Object comparable)
      {
      if (comparable == this) return true;
      if (comparable == null) return false;
      // Both names are lowercased before comparing. For example, tags named "Stair" and "STAIR"
      // are surrogate-equal.
      if (comparable instanceof Tag otherTag)
         return getName().toLowerCase().equals(otherTag.getName().toLowerCase());
      return false;
      }

   @Override
   public String toString()
      {
      return getName();
      }
   }
