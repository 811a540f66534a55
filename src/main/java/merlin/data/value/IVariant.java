package merlin.data.value;

import java.util.List;

/**
 * A value that starts at an initial value and may change at discrete times.
 */
public interface IVariant<ValType>
   {
   ValType getInitialValue();

   /**
    * When includeT0 is true, implementations prepend an entry at 0 s holding the initial value.
    */
   List<DiscreteVariant.Entry<ValType>> getDiscreteValues(boolean includeT0);

   boolean isAlways(ValType value);
   }
