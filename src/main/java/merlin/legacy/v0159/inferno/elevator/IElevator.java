/*
 * Maps each Type constant to the ElevatorType constant at the same ordinal, so both enums must
 * declare their constants in the same order.
 */
package merlin.legacy.v0159.inferno.elevator;

import common.data.ElevatorType;

import java.io.ObjectStreamException;

public interface IElevator
{
  public static enum Type
  {
    EVAC,SCAN;
    
    public Object readResolve() throws ObjectStreamException
    {
      return ElevatorType.values()[this.ordinal()];
    }
  }
}
