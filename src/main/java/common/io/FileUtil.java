package common.io;

import java.io.File;

/**
 * Builds every input and output file name from a directory and a base name. Each name is rootFn
 * followed by a fixed suffix, so renaming a suffix changes which files other code will write and
 * find.
 */
public class FileUtil {

    /**
     * These suffixes define the output file names on disk. Changing one breaks any reader that
     * expects the old name.
     */
    public static final String SUFFIX_DOORS   = "_doors.csv";
    public static final String SUFFIX_ROOMS   = "_rooms.csv";
    public static final String SUFFIX_OCCUPANTS = "_occupants.csv";
    public static final String SUFFIX_OCCUPANTS_DETAILED = "_occupants_detailed.csv";
    public static final String SUFFIX_SD_TRANSIENT = "_sd_transient.csv";
    public static final String SUFFIX_SD_ACCUMULATED = "_sd_accumulated.csv";
    public static final String SUFFIX_GROUP_INFO = "_groups.csv";
    /**
     * Trigger files keep the attractor name in code, but on disk they are written as "_triggers".
     */
    public static final String SUFFIX_ATTRACTORS = "_triggers.csv";
    public static final String SUFFIX_OCCTARGETS = "_occtargets.csv";
    public static final String SUFFIX_DT_INFO = "_dt.csv";
    public static final String SUFFIX_OCCUPANT_PARAMS = "_occupant_params.csv";
    public static final String SUFFIX_REGIONS = "_measurement-regions.csv";
    /**
     * "{id}" is left in the name as a placeholder, to be replaced with each occupant's id.
     */
    public static final String SUFFIX_OCCUPANTS_INDIVIDUAL   = "_occupant_{id}.csv";
    public static final String SUFFIX_SUMMARY = "_summary.txt";
    public static final String SUFFIX_SUMMARY_JSON = "_summary.json";
    public static final String SUFFIX_PERFORMANCE = "_performance.txt";
    public static final String SUFFIX_STUCK = "_stuck.txt";
    /**
     * Results and history files use an extension in place of a suffix, giving names such as
     * rootFn.pfr.
     */
    public static final String SUFFIX_RESULTS = ".pfr";
    public static final String SUFFIX_OCC_HISTORY = ".pfd";
    public static final String SUFFIX_GEOM_HISTORY = ".pfg";
    public static final String SUFFIX_GEOM = ".geom";
    public static final String SUFFIX_VIEWS = "_views.json";

    public static final String SUFFIX_DOORS_JSON = "_doors.json";
    public static final String SUFFIX_MEASUREMENT_REGIONS_JSON = "_measurement-regions.json";
    public static final String SUFFIX_ROOMS_JSON = "_rooms.json";
    public static final String SUFFIX_SD_TRANSIENT_JSON = "_sd_transient.json";
    public static final String SUFFIX_SD_ACCUMULATED_JSON = "_sd_accumulated.json";
    public static final String SUFFIX_OCC_TARGETS_JSON = "_occtargets.json";
    public static final String SUFFIX_ATTRACTORS_JSON = "_triggers.json";
    public static final String SUFFIX_OCC_PARAMS_JSON = "_occupant_params.json";
    /**
     * The suffix matches SUFFIX_OCCUPANTS apart from its extension, so the CSV and JSON files
     * share one stem.
     */
    public static final String SUFFIX_OCC_CUMMULATIVE_JSON = "_occupants.json";
    public static final String SUFFIX_OCC_INDIVIDUAL_JSON = "_occupant_{id}.json";
    public static final String SUFFIX_OCC_DETAILED_JSON = "_occupants_detailed.json";

    /**
     * Combined JSON output for a run, named rootFn_out.json.
     */
    public static final String SUFFIX_COMBINED_JSON = "_out.json";
    public static final String SUFFIX_GROUPS_JSON = "_groups.json";



    /**
     * <code>getInputFn</code> returns the input file.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename.
     *
     * @return
     *        <code>rootFn.txt</code>
     */
    public static File getInputFn(File dir, String rootFn) {
        // The input name is rootFn.txt; no suffix constant is defined for it.
        return new File(dir, rootFn +".txt");
    }


    /**
     * <code>getViewsFn</code> returns the file for simulation views data.
     *
     * @param dir
     *        Directory for views file.
     *
     * @param rootFn
     *        Base filename for simulation views file.
     *
     * @return
     *        <code>rootFn_views.json</code>.
     */
    public static File getViewsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_VIEWS);
    }


    /**
     * <code>getNodesFn</code> returns the file for room data.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_rooms.csv</code>
     */
    public static File getNodesFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_ROOMS);
    }


    /**
     * <code>getDoorsFn</code> returns the file for door data.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_doors.csv</code>
     */
    public static File getDoorsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_DOORS);
    }


    /**
     * <code>getRegionsFn</code> returns the file for region data.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_measurement-regions.csv</code>
     */
    public static File getRegionsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_REGIONS);
    }


    /**
     * <code>getOccsFn</code> returns the file for evacuation times.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename: files will be named as
     *        <code>rootFn_occupants.csv</code>.
     *
     * @return
     *        <code>rootFn_occupants.csv</code>
     */
    public static File getOccsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCCUPANTS);
    }


    /**
     * Returns rootFn_occupants_detailed.csv in dir.
     */
    public static File getOccsDetailedFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCCUPANTS_DETAILED);
    }


    /**
     * Returns rootFn_occupant_params.csv in dir.
     */
    public static File getOccParamsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCCUPANT_PARAMS);
    }


    /**
     * <code>getOccFn</code> returns a template filename for individual
     * occupant information.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename: files will be named as
     *        <code>rootFn_occupant_id.csv</code>.
     *
     * @return
     *        <code>rootFn_occupant_{id}.csv</code>
     */
    public static File getOccFn(File dir, String rootFn) {
        // The returned file still contains "{id}" literally, so the caller must substitute the id
        // before opening it.
        return new File(dir, rootFn + SUFFIX_OCCUPANTS_INDIVIDUAL);
    }


    /**
     * <code>getResultsFn</code> returns a file for Pathfinder results
     * database.
     *
     * @param dir
     *        The results directory.
     *
     * @param rootFn
     *        Base file name.
     *
     * @return
     *        <code>rootFn.pfr</code>
     */
    public static File getResultsFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_RESULTS);
    }


    /**
     * <code>getSnapshotBase</code> returns a filename to use as the basename
     * of snapshot files. The snapshot file names will build off the supplied
     * <code>rootFn</code>.
     *
     * @param dir
     *        Snapshot directory.
     *
     * @param rootFn
     *        Base name for snapshot files.
     *
     * @return
     *        <code>dir/rootFn</code>
     */
    public static File getSnapshotBase(File dir, String rootFn) {
        // No suffix is added; snapshot file names extend this base path.
        return new File(dir, rootFn);
    }



    /**
     * <code>getOccHistFn</code> returns a filename for occupant history files
     * (movement trails).
     *
     * @param dir
     *        Snapshot directory.
     *
     * @param rootFn
     *        Base name for history files.
     *
     * @return
     *        <code>dir + rootFn... .pfd</code>
     */
    public static File getOccHistFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_HISTORY);
    }


    /**
     * <code>getGeomHistFn</code> returns a filename for geometry history
     * files.
     *
     * @param dir
     *        Snapshot directory.
     *
     * @param rootFn
     *        Base name for history files.
     *
     * @return
     *        <code>dir + rootFn... .pfg</code>
     */
    public static File getGeomHistFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_GEOM_HISTORY);
    }


    /**
     * <code>getSummaryFn</code> returns the file for simulation summary
     * information.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename: files named as
     *        <code>rootFn_summary.txt</code>.
     *
     * @return
     *        <code>rootFn_summary.txt</code>
     */
    public static File getSummaryFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_SUMMARY);
    }

    /**
     * JSON counterpart of the summary file, named rootFn_summary.json.
     */
    public static File getSummaryJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_SUMMARY_JSON);
    }

    /**
     * <code>getPerformanceFn</code> returns the file for performance
     * information.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename: files will be named as
     *        <code>rootFn_performance.txt</code>.
     *
     * @return
     *        <code>rootFn_performance.txt</code>
     */
    public static File getPerformanceFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_PERFORMANCE);
    }

    /**
     * <code>getVisFn</code> returns the file for visualization
     * information.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename: files named as <code>rootFn.geom</code>.
     *
     * @return
     *        <code>rootFn.geom</code>
     */
    public static File getVisFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_GEOM);
    }

    /**
     * <code>getCombinedJsonFn</code> returns the file for combined JSON data.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename.
     *
     * @return
     *        <code>rootFn_out.json</code>.
     */
    public static File getCombinedJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_COMBINED_JSON);
    }


    /**
     * <code>getDoorsJsonFn</code> returns the file for door data in JSON format.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_doors.json</code>.
     */
    public static File getDoorsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_DOORS_JSON);
    }


    /**
     * <code>getMeasurementRegionsJsonFn</code> returns the file for measurement
     * region data in JSON format.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_measurement-regions.json</code>.
     */
    public static File getMeasurementRegionsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_MEASUREMENT_REGIONS_JSON);
    }


    /**
     * <code>getRoomsJsonFn</code> returns the file for room data in
     * JSON format.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_rooms.json</code>.
     */
    public static File getRoomsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_ROOMS_JSON);
    }


    /**
     * <code>getSdTransientJsonFn</code> returns the file for transient
     * data in JSON format.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_sd_transient.json</code>.
     */
    public static File getSdTransientJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_SD_TRANSIENT_JSON);
    }


    /**
     * <code>getOccTargetsJsonFn</code> returns the file for occupant target
     * data in JSON format.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_occtargets.json</code>.
     */
    public static File getOccTargetsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_TARGETS_JSON);
    }


    /**
     * <code>getAttractorsJsonFn</code> returns the file for trigger
     * data in JSON format.
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_triggers.json</code>.
     */
    public static File getAttractorsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_ATTRACTORS_JSON);
    }



    /**
     * <code>getOccParamsJsonFn</code> returns the file for occupant
     * parameter data in JSON format.
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_occupant_params.json</code>.
     */
    public static File getOccParamsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_PARAMS_JSON);
    }


    /**
     * <code>getOccDetailedJsonFn</code> returns the file for detailed occupant
     * data in JSON format.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @return
     *        <code>rootFn_occupants_detailed.json</code>
     */
    public static File getOccDetailedJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_OCC_DETAILED_JSON);
    }


    /**
     * Returns rootFn_groups.json in dir.
     */
    public static File getGroupsJsonFn(File dir, String rootFn) {
        return new File(dir, rootFn + SUFFIX_GROUPS_JSON);
    }


    /**
     * <code>getSuffixFn</code> returns the file for a base filename with the
     * given suffix.
     *
     * @param dir
     *        Directory for file.
     *
     * @param rootFn
     *        Base filename; this will be used as the prefix for the filename.
     *
     * @param suffix
     *        Suffix to use for output filename.
     *
     * @return
     *        <code>rootFn + suffix</code>.
     */
    public static File getSuffixFn(File dir, String rootFn, String suffix) {
        // For suffixes without their own helper. The suffix is appended as given, so it must
        // include any separator such as "_" or ".".
        return new File(dir, rootFn + suffix);
    }

}
