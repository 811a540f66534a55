package common.data;

import static merlin.Intl.intl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Gives the load or unload time of an elevator for a distance, in seconds.
 */
public interface IElevatorTimingModel {
    /**
     * DEF_MODEL is the default timing model for elevators.
     */
    public static final AccelModel DEF_MODEL = new AccelModel(1.2, 2.5);

    /**
     * <code>getTime</code> returns the time to load or unload occupants to or
     * from an elevator.
     *
     * @param dist
     *        Total displacement between an occupant and the elevator in meters.
     * @return
     *        Time for loading/unloading in seconds.
     */
    public double getTime(double dist);


    /**
     * <code>getModelName</code> returns a localized name for the model.
     *
     * @return
     *        Localized model name.
     */
    public String getModelName();


    /**
     * AccelModel is the elevator model that accepts an acceleration and
     * a max velocity used for calculating the time input to the dwell node.
     */
    public static class AccelModel implements IElevatorTimingModel, Serializable {
        /**
         * The serial ids differ per model class and must stay fixed, or saved models will no
         * longer deserialize.
         */
        static final long serialVersionUID = 2L;

        /** accel is the acceleration in meters per second squared */
        public final double accel;

        /** maxVel is the max velocity in meters per second */
        public final double maxVel;

        public AccelModel(double accel, double maxVel) {
            this.accel = accel;
            this.maxVel = maxVel;
        }


        /**
         * <code>equals</code> returns true if these objects have the same
         * acceleration and maximum velocity for elevator model.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null ||
                !obj.getClass().equals(getClass())) return false;

            final AccelModel m = (AccelModel)obj;
            return (   accel == m.accel
                    && maxVel == m.maxVel);
        }


        @Override
        public int hashCode() {
            // Hashes the same fields that equals compares; the xor constant keeps the hashes of
            // the different model classes apart.
            return 0xfa792345 ^ Objects.hash(accel, maxVel);
        }


        /**
         * Get time based on a speed profile that accelerates up to the max
         * velocity over the first half of the distance and mirrors this over
         * the second half. Times below 1e-6 seconds are returned as zero.
         *
         * @param dist
         *        Total displacement to move in meters.
         */
        public double getTime(double dist) {
            // only consider displacement
            dist = Math.abs(dist);

            // time is computed for half the distance and doubled
            dist *= 0.5;

            // check if the speed limit is crossed
            final double tAccelToMaxVel         = maxVel / accel;
            // Distance covered while speeding up to maxVel. With the defaults 1.2 and 2.5 that
            // takes about 2.08 s and covers about 2.60 m.
            final double distAccelToMaxVel      = 0.5 * accel * tAccelToMaxVel * tAccelToMaxVel;
            final double speedLimitCrossedTime;
            // Past that distance the half-trip ends with a cruise at maxVel; otherwise it is pure
            // acceleration. Example with the defaults and dist 10: the half is 5, so 2.08 +
            // 2.40/2.5 = 3.04 s, and the time is about 6.08 s.
            if (dist > distAccelToMaxVel) {
               // high speed
               final double distLinear = dist - distAccelToMaxVel;
               final double tLinear    = distLinear / maxVel;
               speedLimitCrossedTime   = tLinear + tAccelToMaxVel;
            } else {
               // low speed
               speedLimitCrossedTime = Math.sqrt(2.0 * dist/accel);
            }

            final double time = 2.0 * speedLimitCrossedTime;
            // Clamps tiny values to zero, so that a zero distance gives exactly 0.
            return (time >= 1e-06) ? time : 0.0;
        }

        @Override
        public String getModelName() {
            return intl("Acceleration");
        }

    }


    /**
     * VelModel specifies the time for a dwell node based only on the elevator
     * velocity.
     */
    public static class VelModel implements IElevatorTimingModel, Serializable {
        static final long serialVersionUID = 3L;

        /** vel is the velocity of the elevator in meters per second */
        public final double vel;

        public VelModel(double vel) {
            this.vel = vel;
        }


        /**
         * <code>equals</code> returns true if these models have the same
         * velocity.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null ||
                !obj.getClass().equals(getClass())) return false;

            final VelModel m = (VelModel)obj;
            return vel == m.vel;
        }


        @Override
        public int hashCode() {
            return 0x69823f ^ Objects.hashCode(vel);
        }


        public double getTime(double dist) {
            dist = Math.abs(dist);
            // With vel 0 this gives Infinity, or NaN for a zero distance; NaN fails the test below
            // and returns 0.
            final double time = dist / vel;
            return (time >= 1e-06) ? time : 0;
        }


        @Override
        public String getModelName() {
            return intl("Velocity");
        }

    }


    /**
     * DistModel maps specific distances to loading/unloading times. A default
     * velocity is used to calculate a time for distances that have not been
     * mapped.
     */
    public static class DistModel implements IElevatorTimingModel, Serializable {
        static final long serialVersionUID = 4L;

        /**
         * Keys are scaled by 1e4 before truncation, so distances that agree to 1e-4 m share one
         * entry.
         */
        private static final double coeff = 1.0e4;

        /** timeMap maps total displacement in meters to load/unload time in seconds */
        public final Map<Double, Double> timeMap;

        /** default velocity in meters per second that is used to calculate time for unmapped distances */
        public final double defaultVel;

        /** getTimeMap is used to get time for distances that are already an exact key in timeMap */
        private final Map<Integer, Double> getTimeMap = new HashMap<>();

        /**
         * The map is kept by reference, but the lookup table is built only here, so later changes
         * to timeMap do not affect getTime, equals or hashCode.
         */
        public DistModel(Map<Double, Double> timeMap, double defaultVel) {
            this.timeMap = timeMap;
            this.defaultVel = defaultVel;

            for (Map.Entry<Double, Double> entry : timeMap.entrySet()) {
                // When two distances truncate to the same key, the entry iterated last wins.
                getTimeMap.put(toKey(entry.getKey()), entry.getValue());
            }
        }


        /**
         * <code>equals</code> returns true if these objects have the same default velocity
         * and both time mappings have the same values.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj == null ||
                !obj.getClass().equals(getClass())) return false;

            final DistModel dm = (DistModel)obj;
            // Compares the quantized table, not timeMap, so maps that differ only below 1e-4 m
            // count as equal.
            return (defaultVel == dm.defaultVel
                    && getTimeMap.equals(dm.getTimeMap));
        }


        @Override
        public int hashCode() {
            return 0xaf983623 ^ Objects.hash(defaultVel, getTimeMap);
        }


        private int toKey(double dist) {
            // The cast truncates toward zero, so 1.23459 becomes 12345 and -0.5 becomes -5000.
            // Values beyond about 214748 m saturate at the int limits.
            return (int)(dist * coeff);
        }


        public double getTime(double dist) {
            // The lookup keeps the sign of dist, while the fallback uses its absolute value, so a
            // negative distance only matches a negative key.
            final int key = toKey(dist);
            final Double time = getTimeMap.get(key);
            return (time != null) ? time : (Math.abs(dist)/defaultVel);
        }

        @Override
        public String getModelName() {
            return intl("Legacy Pickup/Discharge");
        }
    }
}
