package common.data;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static merlin.Intl.intl;
import static org.jscience.physics.units.SI.METER;
import static org.jscience.physics.units.SI.SECOND;
import static org.jscience.physics.units.Unit.ONE;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.PlotData;

/** Rules for reducing occupant speed in smoke. */
public class SpeedInSmoke {

    /**
     * Key under which this configuration is stored in properties.
     */
    public static final String PROP_KEY = "speedInSmoke";


    /** Modes for configuring speed reduction in smoke. */
    public static enum Mode {

        DISABLED(intl("Disabled"), intl("Disabled")),
        FRIDOLF(intl("Fridolf et al"), intl("Fridolf et al - Method 3")),
        CUSTOM_VISIBILITY(intl("Custom Function"), intl("Custom Function of Visibility"));


        /** Human-readable name. */
        public final String name;


        /** Alternate, more descriptive name. */
        public final String alternateName;


        private Mode(String name, String alternateName) {
            this.name = name;
            this.alternateName = alternateName;
        }

    }


    /** Interpretation of a custom speed-in-smoke function. */
    public static enum FuncType {
        /** The values in the curve are meant as-is. */
        AS_GIVEN,

        /** The values in the curve are meant as fraction of movement speed. */
        AS_FACTOR
    }


    /**
     * Both curves hold the same points with different units: m/s here and a unitless factor in the
     * AS_FACTOR version.
     */
    public static final PlotData CURVE_FRIDOLF             = getFridolfM1CurveAsIs();
    public static final PlotData CURVE_FRIDOLF_ASFACTOR    = getFridolfM1CurveAsFactor();


    /**
     * <code>vMaxFridolf3</code> returns the reduced/modified maximum velocity
     * (max walking speed).
     *
     * @param occMaxVel
     *        Occupant's max velocity.
     *
     * @param visibility
     *        Visibility in meters.
     *
     * @return
     *        Modified max velocity.
     */
    public static double vMaxFridolf3(double occMaxVel, double visibility) {
        // Lowers speed by 0.34 per metre of visibility below 3 m, then bounds it to between 0.2
        // and occMaxVel. Example: 1.2 at 1 m gives 1.2 - 0.68 = 0.52. At 3 m or more the speed is
        // unchanged.
        final double adjMaxVel = occMaxVel - 0.34 * (3.0 - visibility);
        // If occMaxVel is below 0.2, min returns occMaxVel, so the 0.2 floor never raises an
        // occupant above their own speed.
        final double result = min(occMaxVel, max(0.2, adjMaxVel));
        return result;
    }


    /** Mode configuration for speed reduction in smoke. */
    public static final class Data {

        /** Speed reduction disabled. */
        public static final Data DISABLED         = newDisabled();


        /** Legacy default; uses movement speed factors. */
        public static final Data LEGACY_DEFAULT   = newLegacyDefault();


        /** Default; uses the Fridolf method with speeds as given. */
        public static final Data DEFAULT          = newDefault();


        /** Speed reduction mode. */
        public final Mode                           mode;


        /** Visibility threshold for the custom function. */
        public final UnitDouble                     customFuncVisThreshold;


        /** Interpretation of the function points. */
        public final FuncType                       customFuncVisType;


        /** Curve for custom function option. */
        public final PlotData                       customFuncVis;



        /**
         * Create a new speed-in-smoke configuration.
         */
        public Data(
                Mode mode,
                UnitDouble customFuncVisThreshold,
                FuncType customFuncVisType,
                PlotData customFuncVis)
        {
            this.mode = mode;
            this.customFuncVisThreshold = customFuncVisThreshold;
            this.customFuncVisType = customFuncVisType;
            this.customFuncVis = customFuncVis;
        }


        /**
         * The custom fields are filled in even when they are unused, so they are never null.
         */
        private static Data newDisabled() {
            return new Data(
                    Mode.DISABLED,
                    new UnitDouble(3.0, METER),
                    FuncType.AS_GIVEN,
                    getFridolfM1CurveAsIs());
        }


        /**
         * The same curve as DEFAULT but read as a factor of movement speed through the custom
         * mode.
         */
        private static Data newLegacyDefault() {
            return new Data(
                    Mode.CUSTOM_VISIBILITY,
                    new UnitDouble(3.0, METER),
                    FuncType.AS_FACTOR,
                    getFridolfM1CurveAsFactor());
        }


        private static Data newDefault() {
            return new Data(
                    Mode.FRIDOLF,
                    new UnitDouble(3.0, METER),
                    FuncType.AS_GIVEN,
                    getFridolfM1CurveAsIs());
        }

    }




    /**
     * <code>getFridolfM1CurveAsIs</code> returns the Fridolf method 1 curve of
     * movement speed versus visibility.
     *
     * @return
     *        Reference values for visibility and movement speed.
     */
    private static PlotData getFridolfM1CurveAsIs() {
        // Pairs of visibility (m) and speed (m/s): 0.2 up to 0.647 m, rising to 1.0 at 3 m, and
        // flat from there to 6 m.
        return new PlotData(
                METER,
                METER.divide(SECOND),
                false,
                new double[] {
                0,     0.2,
                0.647, 0.2,
                3,     1.0,
                6,     1.0});
    }



    /**
     * <code>getFridolfM1CurveAsFactor</code> returns the Fridolf method 1 curve
     * of movement factor versus visibility.
     *
     * @return
     *        Reference values for visibility and movement factors.
     */
    private static PlotData getFridolfM1CurveAsFactor() {
        // Same points as the curve above, with a unitless factor on the y axis.
        return new PlotData(
                METER,
                ONE,
                false,
                new double[] {
                0  ,   0.2,
                0.647, 0.2,
                3  ,   1.0,
                6  ,   1.0});
    }


}
