/*
 * Serializable timing models, each converted by fromLegacy into the matching IElevatorTimingModel.
 * AccelModel passes its acceleration and maximum velocity, VelModel passes its single velocity,
 * and LegacyModel passes its time map plus a default velocity to a DistModel.
 */
package merlin.legacy.v0160.data.egress.elevators;

import common.data.IElevatorTimingModel;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public interface ITimingModel
{
    public IElevatorTimingModel fromLegacy();
    
    public static abstract class AModel implements Serializable, ITimingModel
    {
        static final long serialVersionUID=1;

        public double openDoorTime;
        
        public double closeDoorTime;
    }

    public static class AccelModel extends AModel implements Serializable, ITimingModel
    {
        static final long serialVersionUID=2;

        public double accel;

        public double maxVel;

        @Override
        public IElevatorTimingModel fromLegacy()
        {
            return new IElevatorTimingModel.AccelModel(accel,maxVel);
        }
    }

    public static class VelModel extends AModel implements Serializable, ITimingModel
    {
        static final long serialVersionUID=3;

        public double vel;

        @Override
        public IElevatorTimingModel fromLegacy()
        {
            return new IElevatorTimingModel.VelModel(vel);
        }
    }

    public static class LegacyModel implements Serializable, ITimingModel
    {
        static final long serialVersionUID=4;

        public Map<Double, Double> timeMap;

        public double defaultVel;

        @Override
        public IElevatorTimingModel fromLegacy()
        {
            double defVel=defaultVel;
            // A zero defaultVel is treated as unset, and the fallback divides the largest key by
            // its mapped value, so key 30.0 mapped to 15.0 gives 2.0. An empty timeMap makes
            // Collections.max throw NoSuchElementException.
            if(defVel == 0)
            {
                final double max=Collections.max(timeMap.keySet());
                defVel=(max / timeMap.get(max));
            }
            
            return new IElevatorTimingModel.DistModel(timeMap,defVel);
        }
    }
}
