/*
 * A variant that never changes: its one value serves as the initial value and, when time zero is
 * requested, as the single discrete entry at 0 s. equals uses Objects.equals on the value, while
 * cyclicEquals requires the exact same class and passes the set of already-compared pairs on to
 * theUtil.equal.
 */
package merlin.data.value;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class ConstVariant<ValType> implements IVariant<ValType>, Serializable, ICyclicSurrogate
   {
   static final long serialVersionUID = 1;

   public final ValType value;

   public ConstVariant(ValType val)
      {
      value = val;
      }

   @Override
   public boolean equals(Object obj)
      {
      return obj == this || obj instanceof ConstVariant
         && Objects.equals(((ConstVariant)obj).value, value);
      }

   @Override
   public int hashCode()
      {
      return 0xe233ffa3 ^ theUtil.hashCode(value);
      }

   @Override
   public ValType getInitialValue()
      {
      return value;
      }

   @Override
   public boolean isAlways(ValType value)
      {
      return theUtil.equal(this.value, value);
      }

   @Override
   public List<DiscreteVariant.Entry<ValType>> getDiscreteValues(boolean includeT0)
      {
      if (includeT0)
         {
         ValType initVal = getInitialValue();
         // A null value gives an empty list, even when includeT0 is true.
         if (initVal != null)
            return Collections.singletonList(new DiscreteVariant.Entry<>(new UnitDouble(0, SI.SECOND), initVal));
         }

      return Collections.emptyList();
      }

   public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet)
      {
      if (obj == this)
         return true;

      // An exact class match is required here. A subclass instance can therefore pass equals but
      // fail cyclicEquals.
      if (obj == null || !obj.getClass().equals(getClass()))
         return false;

      ConstVariant<?> cv = (ConstVariant<?>)obj;
      return theUtil.equal(value, cv.value, comparedSet);
      }
   }
