/*
 * Holds the simulation settings as public fields with unit-carrying defaults, and serializes them
 * with model data. `restoreFrom` and `equals` walk every public field by reflection, so a new
 * public field is copied and compared without further code. `readObject` upgrades older saved
 * data: it fills fields that did not exist yet and resets some values according to the stream
 * version. `getFaceRefinementOptions` and `getMeshBuilderParams` turn `navmeshRefinement` and its
 * limits into navigation-mesh build parameters.
 */
package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Objects;

import merlin.MerlinPrefs;
import merlin.actions.InfernoGeomBuilder;
import merlin.geom.Geometry;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;

@SuppressWarnings({"unused", "RedundantSuppression", "RedundantFieldInitialization", "deprecation"})
public class SimParams implements Serializable
{
    /**
     *  === Changing fields of this class ===
     *
     *  - Only add Deprecated fields to the bottom of the list
     *  - Changing behaviour and writing ObjectInputStream.readObject may be needed to ensure
     *      that data is restored on loading
     */

    static final long serialVersionUID = 8116442157363966490L;

    public boolean runTimeMaxFlag = true;
    public UnitDouble runTimeMax = new UnitDouble(3600.0, SI.SECOND);
    public boolean showVis = false;
    @Deprecated
    public boolean maxEdgeLengthFlag = false;
    // Selects which limit applies: `maxEdgeLength` with `minAngle`, or `maxTriangleArea`. For data
    // saved before this field existed, `readObject` derives it from the deprecated
    // `maxEdgeLengthFlag`.
    public NavMeshRefinement navmeshRefinement = NavMeshRefinement.NONE;
    public UnitDouble maxEdgeLength = new UnitDouble(2.5, SI.METER);
    public double minAngle = 0.0;
    public UnitDouble maxTriangleArea = new UnitDouble(2.0, SI.METER.pow(2));
    public UnitDouble dtSim = new UnitDouble(0.025, SI.SECOND);
    public UnitDouble dtVis = new UnitDouble(0.25, SI.SECOND);
    public UnitDouble dtStatus = new UnitDouble(0.5, SI.SECOND);
    public UnitDouble dtCSV = new UnitDouble(1.0, SI.SECOND);
    // The 120 s default stays only when no application is running or the backup preference is on;
    // otherwise the constructor sets it to 0.
    public UnitDouble dtSnapshot = new UnitDouble(120.0, SI.SECOND);
    public UnitDouble dtSteerUpdate = new UnitDouble(0.1, SI.SECOND);
    public boolean handleCollisions = true;
    public boolean forceSeparation = false;
    public boolean reactiveSteering = true;
    public boolean useProfileFundamental = false;
    public boolean useAdvancedProfileSpeeds = false;
    public double minSFPEVelFrac = 0.15;
    @Deprecated
    public boolean inertia = true;
    public boolean useDoorQueues = false;
    @Deprecated
    public UnitDouble specificFlowrateMax = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));
    public UnitDouble specificFlowSteering = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));
    public boolean wallSlide = true;
    public boolean printPerformance = false;
    public UnitDouble densityMax = new UnitDouble(1.88, SIUS.unit(UnitSystem.OCC_DENSITY));
    public UnitDouble doorBoundaryLayer = new UnitDouble(150.0, SI.MILLI(SI.METER)); //// MM
    public double minFlowrateFactor = 0.1;
    public boolean doorFlowDensityFlag = true;
    @Deprecated
    public UnitDouble doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(UnitSystem.OCC_DENSITY));
    @Deprecated
    public UnitDouble doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(UnitSystem.OCC_DENSITY));
    @Deprecated
    public double elevatorSizeFactor = 0.6;
    @Deprecated
    public UnitDouble elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(UnitSystem.OCC_DENSITY));
    public UnitDouble maxTrimError = new UnitDouble(1.0, NonSI.INCH);
    public UnitDouble lowSpeedThreshold = new UnitDouble(0.25, SI.METER.divide(SI.SECOND));
    public UnitDouble lowSpeedAveragingTime = new UnitDouble(10.0, SI.SECOND);
    public boolean occCSVFileAsOne = true;
    public boolean writeJsonFiles = false;
    public boolean writeOccParamsFile = true;
    public boolean socialDistanceEnable = false;
    public UnitDouble socialDistance = new UnitDouble(2.0, SI.METER);
    public boolean measurementRegionSeekSpeed = true;
    public double edgeError = 0.1;
    public double faceError = 0.1;
    public boolean smvDataEnable = false;
    @Deprecated
    public boolean smvSmokeSlowEnable = false;
    public String smvDataFileName = null;
    public UnitDouble hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT); // $19.5\%$
    public boolean enableVehicleLateralMovementVis = false;
    public UnitDouble attractorDefaultIdleTime = new UnitDouble(15.0, NonSI.MINUTE);
    public UnitDouble occTargetConflictResolveTime = new UnitDouble(5.0, SI.SECOND);
    public UnitDouble dynamicTargetSearchDt = new UnitDouble(0.25, SI.SECOND);

    public enum NavMeshRefinement
    {
        NONE, EDGE_LENGTH, TRIANGLE_AREA
    }

    // `reset` and the fallbacks in `readObject` create instances through this constructor, so they
    // also pick up the snapshot preference.
    public SimParams()
    {
        // With a running application, snapshots are off unless the preference turns them on by default
        if (Application.getApp() != null &&
                !MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT))
        {
            dtSnapshot = new UnitDouble(0, SI.SECOND);
        }
    }

    public void reset()
    {
        // The defaults come from a fresh instance, so they include the constructor's snapshot rule
        // and also reset deprecated fields.
        restoreFrom(new SimParams());
    }

    public void restoreFrom(SimParams sp)
    {
        // Only public fields are listed, so `serialVersionUID` is excluded. Values are assigned by
        // reference, so both instances end up holding the same `UnitDouble` objects.
        Field[] fields = getClass().getFields();

        for (Field f : fields)
        {
            try
            {
                // A null in the source keeps this object's value; for example, a null
                // `smvDataFileName` in `sp` leaves the current name in place.
                if (f.get(sp) != null)
                    f.set(this, f.get(sp));
            }
            catch (IllegalAccessException e)
            {
                // The error is printed and the loop goes on with the next field.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        // A null argument or any other type gives false.
        if (!(obj instanceof SimParams sp))
            return false;

        Field[] fields = getClass().getFields();

        for (Field f : fields)
        {
            // Deprecated fields are skipped, so two instances that differ only in, say, `inertia`
            // compare equal.
            if (f.getAnnotation(Deprecated.class) == null)
            {
                try
                {
                    Object val1 = f.get(this);
                    Object val2 = f.get(sp);

                    if (!Objects.equals(val1, val2))
                        return false;
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Field initializers do not run on deserialization, so fields absent from an older stream
        // come back as null, false or 0. This is why the checks below are needed.
        ois.defaultReadObject();

        // derive the refinement mode for data saved before the field existed
        if (navmeshRefinement == null)
        {
            // This has to run before `maxTriangleArea` is defaulted below. Old data with the flag
            // set gives EDGE_LENGTH, a stored area gives TRIANGLE_AREA, and anything else gives
            // NONE.
            navmeshRefinement = maxEdgeLengthFlag ?
                    NavMeshRefinement.EDGE_LENGTH :
                    maxTriangleArea != null ? NavMeshRefinement.TRIANGLE_AREA : NavMeshRefinement.NONE;
        }

        if (maxTriangleArea == null)
        {
            maxTriangleArea = new SimParams().maxTriangleArea;
        }

        // Each `isPrior` block puts back a value for streams that `MerlinOIS` reports as older
        // than the named version. Here steering updates get 0 s rather than the 0.1 s default.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0004))
            dtSteerUpdate = new UnitDouble(0.0, SI.SECOND);

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0007))
            maxTrimError = new UnitDouble(1.0, NonSI.INCH);

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0021))
        {
            elevatorSizeFactor = 0.6;
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0022))
        {
            elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(UnitSystem.OCC_DENSITY));
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0105))
        {
            minSFPEVelFrac = 0.15;
            useProfileFundamental = false;
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0120))
        {
            minFlowrateFactor = 0.1;
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0135))
            writeOccParamsFile = true;

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0136))
        {
            socialDistanceEnable = false;
            socialDistance = new UnitDouble(2.0, SI.METER);

            // The property only matters for streams older than VER_0136. `1.5` enables 1.5 m;
            // `abc` or `60` still enables distancing but keeps 2 m, because only values strictly
            // between 0 and 50 are taken.
            if (System.getProperty("social_distance") != null) // social distance given as a system property
            {
                socialDistanceEnable = true;

                try
                {
                    double sd = Double.parseDouble(System.getProperty("social_distance"));

                    if (0 < sd && sd < 50)
                        socialDistance = new UnitDouble(sd, SI.METER);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0137))
        {
            // Only the presence of the property counts; its value is ignored.
            forceSeparation = System.getProperty("ASeek.FORCE_SEPARATION") != null;
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0138))
        {
            smvSmokeSlowEnable = false;
        }


        if (hypoxiaLimit == null)
        {
            hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT); // =$19.5\%$
        }

        // a zero error is replaced by the default, so models saved with an error of 0 load with 0.1
        if (faceError == 0 )
            faceError = 0.1;


        if (edgeError == 0)
            edgeError = 0.1;

        // A fresh instance supplies the field default for each null field.
        if (attractorDefaultIdleTime == null)
            attractorDefaultIdleTime =new SimParams().attractorDefaultIdleTime;

        if (occTargetConflictResolveTime == null)
            occTargetConflictResolveTime = new SimParams().occTargetConflictResolveTime;

        if (dynamicTargetSearchDt == null)
            dynamicTargetSearchDt = new SimParams().dynamicTargetSearchDt;

        if (lowSpeedAveragingTime == null)
            lowSpeedAveragingTime = new SimParams().lowSpeedAveragingTime;
    }

    public Face.RefinementOptions getFaceRefinementOptions()
    {
        // `navmeshRefinement` must be non-null here; `readObject` guarantees this for loaded data.
        // EDGE_LENGTH passes only `minAngle`, while TRIANGLE_AREA passes the area in
        // `Geometry.AREA_UNIT` together with 0.
        switch (navmeshRefinement)
        {
            case EDGE_LENGTH:
                return new Face.RefinementOptions(minAngle);

            case TRIANGLE_AREA:
                return new Face.RefinementOptions(
                        maxTriangleArea.get(Geometry.AREA_UNIT),
                        0);

            case NONE: default:
                return Face.NO_REFINEMENT;
        }
    }

    public InfernoGeomBuilder.Param getMeshBuilderParams()
    {
        Face.RefinementOptions refOptions = getFaceRefinementOptions();
        UnitDouble maxEdgeLen;

        switch (navmeshRefinement)
        {
            case NONE: default:
                // `Double.MAX_VALUE` metres puts no practical limit on edge length.
                maxEdgeLen = new UnitDouble(Double.MAX_VALUE, SI.METER);
                break;

            case EDGE_LENGTH:
                maxEdgeLen = maxEdgeLength;
                break;

            case TRIANGLE_AREA:
                double area = maxTriangleArea.get(Geometry.AREA_UNIT);
                // The result is the side of an equilateral triangle with the given area, because
                // 2/3·3^0.75 equals 2/3^0.25 ≈ 1.5197. For an area of 2.0, this gives 1.4142 ×
                // 1.5197 ≈ 2.149 in `LENGTH_UNIT`.
                double len = Math.sqrt(area) * 2/3 * Math.pow(3.0, 0.75);
                maxEdgeLen = new UnitDouble(len, Geometry.LENGTH_UNIT);
                break;
        }

        return new InfernoGeomBuilder.Param(maxEdgeLen, refOptions);
    }

}
