/*
 * Holds every simulation setting as a public field with a default value, so a field's name is the
 * key used to read or change it. The constructor rewrites the output file paths from a base name
 * and a directory. `set` parses a text value into the field's declared type by reflection. `get`,
 * `getOuputFiles` and `toString` read the fields back the same way. The console streams are
 * transient and are reset by `readObject` after deserialization.
 */
package inferno.sim;

import common.io.FileUtil;

import inferno.sim.path.PathGen;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.geometry.Util;

/**
 * Only public fields can be reached, because `set` and `get` look keys up with `getField`.
 * Renaming or un-publicizing a field therefore changes or removes the key that input files use.
 */
public class Param implements Serializable {

	/**
	 * No `Param` constructor runs during deserialization. Fields missing from a stream are left at
	 * zero, false or null, not at the initializers below.
	 */
	static final long serialVersionUID = 1;

	/* variable limits */
	public double max_time = 0.0;

	/* visualization parameters */
	public boolean show_vis = false;

	/* animation file parameters */
	@IOFile
	@OutputFile
	public String out_occ_time_history = "vis.pfd";
	/**
	 * Like the field above, every field marked `IOFile` below is resolved by `set` when an
	 * `absolutePath` is given. Every field marked `OutputFile` is returned by `getOuputFiles`.
	 */
	@IOFile
	@OutputFile
	public String out_geom_time_history = "geomvis.pfg";

	/* output parameters */
	@IOFile
	@OutputFile
	public String out_summary = "summary.txt";
	@IOFile
	@OutputFile
	public String out_summary_json = "summary.json";
	@IOFile
	@OutputFile
	public String out_performance = "performance.txt";
	@IOFile
	@OutputFile
	public String out_stuck = "stuck.txt";
	@IOFile
	@OutputFile
	public String out_room_usage = "rooms.csv";
	@IOFile
	@OutputFile
	public String out_door_usage = "doors.csv";
	@IOFile
	@OutputFile
	public String out_occ_cumulative = "occupants.csv";

	@IOFile
	@OutputFile
	public String out_occ_detailed = "occupants_detailed.csv";

	/**
	 * The `{id}` token is kept literally in this value, both here and in the value the constructor
	 * assigns. This class does no substitution.
	 */
	@IOFile
	@OutputFile
	public String out_occ_individual = "occupant_{id}.csv";

	@IOFile
	@OutputFile
	public String out_sd_transient = "sd_transient.csv";

	@IOFile
	@OutputFile
	public String out_sd_accumulated = "sd_accumulated.csv";

	@IOFile
	@OutputFile
	public String out_group_info = "groups.csv";

	@IOFile
	@OutputFile
	public String out_attractor_info = "triggers.csv";

	@IOFile
	@OutputFile
	public String out_occtargets_info = "occtargets.csv";

	@IOFile
	@OutputFile
	public String out_dt_info = "dt.csv";

	@IOFile
	@OutputFile
	public String out_occ_params = "occupant_params.csv";

	@IOFile
	@OutputFile
	public String out_clear_times = "clear.csv";

	@IOFile
	@OutputFile
	public String out_snapshot_base = "snapshot";

	@IOFile
	@OutputFile
	public String out_results = "results.pfr";

	@IOFile
	@OutputFile
	public String out_combined_json = "out.json";

	@IOFile
	@OutputFile
	public String out_doors_json = "doors.json";

	@IOFile
	@OutputFile
	public String out_measurement_regions_json = "meaurement_regions.json";

	@IOFile
	@OutputFile
	public String out_rooms_json = "rooms.json";

	@IOFile
	@OutputFile
	public String out_sd_transient_json = "sd_transient.json";

	@IOFile
	@OutputFile
	public String out_sd_accumulated_json = "sd_accumulated.json";

	@IOFile
	@OutputFile
	public String out_occtargets_json = "occtargets.json";

	@IOFile
	@OutputFile
	public String out_attractors_json = "triggers.json";

	@IOFile
	@OutputFile
	public String out_occ_params_json = "occupant_params.json";

	@IOFile
	@OutputFile
	public String out_occ_detailed_json = "occupants_detailed.json";

	@IOFile
	@OutputFile
	public String out_occ_cummulative_json = "occupants.json";

	@IOFile
	@OutputFile
	public String out_occ_individual_json = "occupant_{id}.json";

	@IOFile
	@OutputFile
	public String out_groups_json = "groups.json";

	/**
	 * These two fields are `IOFile` but not `OutputFile`. `set` resolves them against a base path,
	 * but `getOuputFiles` leaves them out.
	 */
	@IOFile
	public String imported_geom = "importedgeom.geom";

	@IOFile
	public String views = "views.json";

	/* input parameters */
	@IOFile
	public String input = "input.txt";
	/**
	 * Only the constructor assigns this field. `set` resolves `IOFile` values against its own
	 * `absolutePath` argument instead, and `dir` itself is not `IOFile`, so a value given for it
	 * is stored unchanged.
	 */
	public String dir;

	/* simulation time steps */
	public double dt_init          = 0.025;
	public double dt_vis           = 0.25;
	public double dt_wall_meta     = 0.5;
	public double dt_csv_data      = 5.0;
	public double dt_snapshot      = 120.0;

	/* console parameters */
	public transient PrintStream out = System.out;
	/**
	 * These streams are transient: they are not serialized, `readObject` restores them, and
	 * `toString` skips them. `set` cannot assign them, since `PrintStream` and `InputStream` fall
	 * through to its error branch.
	 */
	public transient PrintStream err = System.err;
	public transient InputStream in = System.in;

	/* path parameters */
	public PathGen.PathCleanup path_cleanup = PathGen.PathCleanup.IF_NECESSARY;

	/* occupant move parameters */
	public int slower = 0;

	/* model parameters */
	public boolean handle_collisions = false;
	public boolean force_separation    = false;
	public boolean reactive_steering   = true;
	public boolean inertia             = true;
	public boolean vel_from_density    = true;
	public double specific_flowrate_max = 1.32;
	public boolean door_flow_from_density = true;
	public double door_flow_density_min = 1.9;
	public double door_flow_density_max = 3.0;
	/**
	 * This field is still a valid key for `set` and `get`, and it is still listed by `toString`.
	 */
	@Deprecated
	public boolean print_performance   = false;

	/* movement parameters */
	public double density_max     = 3.55;
	/**
	 * One inch converted to meters is 0.0254.
	 */
	public double max_trim_error  = Util.inchesToMeters(1.0);
	public double elevator_call_distance = 0.5;  //called to elevator once under this dist of door
	public double min_repath_dt = 1.0;
	public double max_repath_dt = 4.0;
	public double local_tail_tol_frac = 0.1;
	public double local_speed_avg_time = 2.0;
	public double door_queue_update_interval = 0.1;
	public double max_pathspeed_history = 5.0;
	public double pathspeed_history_freq = 4.0;

	public double door_flowrate_f0 = 0.05;
	public double door_flowrate_Q  = 0.50;

	/* movement parameters */
	public boolean realtime = false;
	public double boundary_layer = 0.15;
	public boolean shutdown_empty = true;
	public double low_speed_threshold = 0.25;
	public double low_speed_averaging_time = 5.0;

	public boolean occ_csv_file_as_one = false;
	public boolean write_occ_params_file = true;

	public boolean social_distance_csv_output = false;
	public double social_distance_value = 2.0;

	public boolean measurement_region_seekspeed = false;


	public boolean smvDataEnable      = false;   //will read in SMV data and do all the required processing
	public String  smvDataFilePath    = null;
	/**
	 * `set` fills this field with `Long.parseLong`.
	 */
	public long    smvDataLastModified= 0;
	public double  smvHypoxiaLimit    = 0.195;

	/* steering parameters */
	public double min_flowrate_factor = 0.1;                // for stair regulation
	public double attr_default_idle_time = 900.0;           //occs idle this long then despawn event occurs
	public double occtarget_conflict_resolve_time = 5.0;    //if new target occ trys to switch to, but busy, it waits and times out
	public boolean enable_json_output = false;
	public double dynamictarget_search_dt = 0.25;


	/** Construct a parameters object. Relative file names will be fully realized using the
	 * given directory. */
	public Param(String baseName, String dir) {
		// Only a trailing ".txt" extension is removed.
		String rootFn = baseName.replaceAll("\\.txt$", "");
		// `input` holds the bare root name, not a path. For example, "run.txt" gives "run", while
		// "RUN.TXT" and "run.txt.bak" are kept whole because the pattern is case-sensitive and
		// anchored at the end.
		this.input = rootFn;

		this.dir                 = dir;
		// Each path below is produced by a `FileUtil` helper from this directory and the root
		// name. `out_clear_times` is not reassigned here and keeps its bare default name.
		File dirf                = new File(dir);
		out_room_usage         = FileUtil.getNodesFn                 (dirf, rootFn).getPath();
		out_door_usage         = FileUtil.getDoorsFn                 (dirf, rootFn).getPath();
		out_occ_cumulative     = FileUtil.getOccsFn                  (dirf, rootFn).getPath();
		out_occ_detailed       = FileUtil.getOccsDetailedFn          (dirf, rootFn).getPath();
		out_occ_params         = FileUtil.getOccParamsFn             (dirf, rootFn).getPath();
		out_occ_individual     = FileUtil.getOccFn                   (dirf, rootFn).getPath();
		// Files without a dedicated `FileUtil` helper are named by `getSuffixFn` with the suffix
		// written out here.
		out_sd_transient       = FileUtil.getSuffixFn                (dirf, rootFn, "_sd_transient.csv").getPath();
		out_sd_accumulated     = FileUtil.getSuffixFn                (dirf, rootFn, "_sd_accumulated.csv").getPath();
		out_group_info         = FileUtil.getSuffixFn                (dirf, rootFn, "_groups.csv").getPath();
		out_attractor_info     = FileUtil.getSuffixFn                (dirf, rootFn, "_triggers.csv").getPath();
		out_occtargets_info    = FileUtil.getSuffixFn                (dirf, rootFn, "_occtargets.csv").getPath();
		out_dt_info            = FileUtil.getSuffixFn                (dirf, rootFn, "_dt.csv").getPath();

		out_combined_json             = FileUtil.getCombinedJsonFn                   (dirf, rootFn).getPath();
		out_doors_json                = FileUtil.getDoorsJsonFn                      (dirf, rootFn).getPath();
		out_rooms_json                = FileUtil.getRoomsJsonFn                      (dirf, rootFn).getPath();
		out_attractors_json           = FileUtil.getAttractorsJsonFn                 (dirf, rootFn).getPath();
		out_summary_json              = FileUtil.getSummaryJsonFn                    (dirf, rootFn).getPath();
		out_occ_cummulative_json      = FileUtil.getSuffixFn   (dirf, rootFn,"_occupants.json").getPath();
		out_occ_individual_json       = FileUtil.getSuffixFn   (dirf, rootFn,"_occupant_{id}.json").getPath();
		out_occ_detailed_json         = FileUtil.getOccDetailedJsonFn                (dirf, rootFn).getPath();
		out_measurement_regions_json  = FileUtil.getMeasurementRegionsJsonFn         (dirf, rootFn).getPath();
		out_sd_transient_json         = FileUtil.getSdTransientJsonFn                (dirf, rootFn).getPath();
		out_sd_accumulated_json       = FileUtil.getSuffixFn   (dirf, rootFn,"_sd_accumulated.json").getPath();
		out_occtargets_json           = FileUtil.getOccTargetsJsonFn                 (dirf, rootFn).getPath();
		out_occ_params_json           = FileUtil.getOccParamsJsonFn                  (dirf, rootFn).getPath();
		out_groups_json               = FileUtil.getGroupsJsonFn                    (dirf, rootFn).getPath();

		out_summary            = FileUtil.getSummaryFn               (dirf, rootFn).getPath();
		out_performance        = FileUtil.getPerformanceFn           (dirf, rootFn).getPath();
		out_stuck              = FileUtil.getSuffixFn                (dirf, rootFn, "_stuck.txt").getPath();
		out_snapshot_base      = FileUtil.getSnapshotBase            (dirf, rootFn).getPath();
		out_occ_time_history   = FileUtil.getOccHistFn               (dirf, rootFn).getPath();
		out_geom_time_history  = FileUtil.getGeomHistFn              (dirf, rootFn).getPath();
		out_results            = FileUtil.getResultsFn               (dirf, rootFn).getPath();

	}

	/** After deserialization, we need to set the out, err, and in streams to the defaults */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// Reading the non-transient fields must come first. The transient streams come back null,
		// so any print through `out` or `err` would throw `NullPointerException` without the three
		// assignments below.
		ois.defaultReadObject();
		this.out = System.out;
		this.err = System.err;
		this.in  = System.in;
	}

	/** Parse a parameter value for the given parameter field key. */
	public void set(String key, String val) {
		set(key, val, null);
	}

	/** Parse a parameter value for the given parameter field key.
	 * If it is a file name field and absolutePath is not null,
	 * resolve it against absolutePath */
	public void set(String key, String val, String absolutePath) {
		// support an alias for the old field name
		if (key.equalsIgnoreCase("out_time_history")) {
			// Only this alias is matched case-insensitively. Every other key goes to `getField`,
			// which needs the exact field name.
			key = "out_occ_time_history";
		}

		try {
			// An unknown or non-public key throws `NoSuchFieldException` here. It ends up in the
			// catch below and is rethrown as unchecked.
			Field f = getClass().getField(key);
			Class<?> c = f.getType();
			// The parse is chosen by the field's simple type name. A boolean is read as an
			// integer, so "0" gives false, "2" gives true, and "true" throws
			// `NumberFormatException`. An enum value must match a constant name exactly, for
			// example "IF_NECESSARY" for `path_cleanup`.
			if (c.getSimpleName().equals("double"))
				f.set(this, Double.parseDouble(val));
			else if (c.getSimpleName().equals("int"))
				f.set(this, Integer.parseInt(val));
			else if (c.getSimpleName().equals("boolean"))
				f.set(this, Integer.parseInt(val) != 0 ? true : false);
			else if (c.getSimpleName().equals("long"))
				f.set(this, Long.parseLong(val));
			else if (c.getSimpleName().equals("String")) {
				// Only String fields marked IOFile are resolved against absolutePath; a value that
				// is already absolute stays as given.
				if (absolutePath != null && f.isAnnotationPresent(IOFile.class) && !new File(val).isAbsolute())
					val = new File(absolutePath, val).getAbsolutePath();
				// For example, with `absolutePath` "/data/run", the value "out/x.csv" becomes
				// "/data/run/out/x.csv". String fields without `IOFile`, such as
				// `smvDataFilePath`, are stored exactly as given.
				f.set(this, val);
			} else if (c.isEnum())
				f.set(this, Enum.valueOf(c.asSubclass(Enum.class), val));
			else
				throw new Exception("Error setting param " + key);


		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, including a bad number or an unsupported type, is printed and then
			// rethrown with this prefix. Only the message is carried over; the original exception
			// is not attached as the cause.
			throw new RuntimeException("[0985] " + e.getMessage());
		}
	}

	/** Get the value of the specified parameter. */
	public Object get(String key) {
		try {
			// Primitive fields come back boxed, for example a `Double` for `dt_init`.
			return getClass().getField(key).get(this);
		} catch (Exception e) {
			System.err.println("[0986] " + e.getMessage());
			// An unknown key also yields null, so a caller cannot tell it apart from a field whose
			// value is null, such as `smvDataFilePath` by default.
			return null;
		}
	}

	/** Get a list of all file names specified as output parameters. */
	public File[] getOuputFiles() {
		List<File> files = new ArrayList<File>();

		// `getFields` returns fields in no guaranteed order, so the order of the returned array is
		// not fixed.
		for (Field field : getClass().getFields()) {
			if (field.isAnnotationPresent(OutputFile.class)) {
				try {
					Object val = field.get(this);
					// Null paths are skipped. The cast relies on `OutputFile` marking only String
					// fields; a non-String field would raise `ClassCastException`, which is caught
					// below and only printed.
					if (val != null) {
						files.add(new File((String)val));
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}

		return files.toArray(new File[files.size()]);
	}
	//specially annotated
	@Retention(RetentionPolicy.RUNTIME)     //make it visible to runtime reflection
	public @interface OutputFile {}
	/**
	 * Runtime retention is what lets `isAnnotationPresent` in `set` and `getOuputFiles` see these
	 * markers at all.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface IOFile {}

	/**
	 * Gives a multi-line string representation of all non-transient
	 * configuration parameters.
	 */
	public String toString()
	{
		Map<String, Object> fieldMap = new HashMap<String, Object>();
		Field[] fields = this.getClass().getFields();

		for(Field fd: fields) {
			String name = fd.getName();
			fd.setAccessible(true);
			try {
				// Skipping transient fields keeps the console streams out of the output.
				boolean tran = Modifier.isTransient(fd.getModifiers());
				if(!tran) {
					Object obj = fd.get(this);
					fieldMap.put(name, obj);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		StringBuilder sb = new StringBuilder();
		// Lines follow `HashMap` iteration order, which is not the declaration order. Each entry
		// prints as name=value, for example "dt_init=0.025".
		for(Map.Entry<String, Object> entry: fieldMap.entrySet()) {
			sb.append(entry.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

}
