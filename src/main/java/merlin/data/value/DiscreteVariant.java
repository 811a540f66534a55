/*
 * A variant that starts at an initial value and switches to each entry's value at that entry's
 * time. With includeT0, getDiscreteValues builds a new list that begins with a synthetic 0 s entry
 * holding the initial value, followed by the entries in their stored order. Entries order by time
 * alone, while their equality also compares the value.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class DiscreteVariant<ValType> implements IVariant<ValType>, Serializable, ICyclicSurrogate
   {
   static final long serialVersionUID = 1;

   public final ValType initVal;
   public final Entry<ValType>[] entries;

   /**
    * The caller's array is stored as given, without a copy.
    */
   protected DiscreteVariant(ValType initVal, Entry<ValType>[] entries)
      {
      this.initVal = initVal;
      this.entries = entries;
      }

   @Override
   public int hashCode()
      {
      // Summing the entry hashes makes the hash independent of entry order. That still agrees with
      // the order-sensitive Arrays.equals, because equal arrays give equal sums.
      int hash = theUtil.hashCode(initVal);
      for (Entry<ValType> entry : entries)
         hash += entry.hashCode();
      return 0xa3324abe ^ hash;
      }

   @Override
   public boolean equals(Object obj)
      {
      return obj == this || obj instanceof DiscreteVariant
         && Objects.equals(((DiscreteVariant)obj).initVal, initVal)
         && Arrays.equals(((DiscreteVariant)obj).entries, entries);
      }

   @Override
   public ValType getInitialValue()
      {
      return initVal;
      }

   @Override
   public boolean isAlways(ValType value)
      {
      // The result is true only if the initial value and every entry hold the value. With no
      // entries, only the initial value is checked.
      return theUtil.equal(initVal, value)
         && Stream.of(entries).allMatch(e -> theUtil.equal(e.val, value));
      }

   @Override
   public List<Entry<ValType>> getDiscreteValues(boolean includeT0)
      {
      if (includeT0)
         {
         // The capacity is one slot for the synthetic 0 s entry plus one slot per stored entry.
         List<Entry<ValType>> entries = new ArrayList<>(1 + this.entries.length);
         entries.add(new Entry<>(new UnitDouble(0, SI.SECOND), initVal));
         entries.addAll(Arrays.asList(this.entries));
         return entries;
         }

      // Without includeT0, the list is a fixed-size view backed by the entries array.
      return Arrays.asList(entries);
      }

   public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet)
      {
      if (obj == this)
         return true;

      if (obj == null || !obj.getClass().equals(getClass()))
         return false;

      DiscreteVariant<?> cv = (DiscreteVariant<?>)obj;
      // The entry lists are compared through theUtil using the same comparedSet, so cycles already
      // under comparison are not revisited.
      return theUtil.equal(initVal, cv.initVal, comparedSet)
         && theUtil.surrogateListsEqual(Arrays.asList(entries), Arrays.asList(cv.entries), comparedSet);
      }

   /**
    * A value that takes effect at time t.
    */
   public static class Entry<ValType>
      implements Serializable, Comparable<Entry<ValType>>, ICyclicSurrogate
      {
      static final long serialVersionUID = 1;
      public final UnitDouble t;
      public final ValType val;

      public Entry(UnitDouble t, ValType val)
         {
         this.t = t;
         this.val = val;
         }

      @Override
      public boolean equals(Object obj)
         {
         return obj == this || obj instanceof Entry
            && ((Entry)obj).t.equals(t) && Objects.equals(((Entry)obj).val, val);
         }

      public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet)
         {
         if (obj == this)
            return true;

         if ((obj == null) || !getClass().equals(obj.getClass()))
            return false;

         Entry<?> entry = (Entry<?>)obj;
         return t.equals(entry.t) && theUtil.equal(val, entry.val, comparedSet);
         }

      @Override
      public int hashCode()
         {
         // In Java, ^ binds more loosely than +, so this computes 0x9234feea ^ (hash(t) +
         // hash(val)).
         return 0x9234feea ^ theUtil.hashCode(t) + theUtil.hashCode(val);
         }

      @Override
      public int compareTo(Entry<ValType> o)
         {
         // Entries are ordered by time only. Two entries at the same t with different values
         // compare as 0 but are not equal.
         return t.compareTo(o.t);
         }
      }
   }
