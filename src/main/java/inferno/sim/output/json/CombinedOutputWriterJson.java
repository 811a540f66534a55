/*
 * Builds one combined JSON object from the files the other writers produced and writes it to the
 * combined output file. writeFrame does nothing. consolidate applies each Keys constant in
 * declaration order, and each constant reads its writer's file with Gson and supplies the section
 * under its key. The occupants section starts from the cumulative occupant file and adds, per
 * occupant id, initial parameters, detailed frame data and social-distancing data, according to
 * which writers are enabled. The files must be complete before consolidate runs, because a missing
 * file reads as an empty map.
 */
package inferno.sim.output.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.theUtil;

public class CombinedOutputWriterJson extends AJsonInfoWriter {

	public static boolean isWriterEnabled(KB kb) {
		return true;
	}
	/**
	 * Each constant pairs an output key with a function that builds that section from the KB.
	 */
	private enum Keys {
		TRIGGERS("triggers", kb -> getJsonFromFile(kb.getParams().out_attractors_json)), //
		DOORS("doors", kb -> getJsonFromFile(kb.getParams().out_doors_json)), //
		GROUPS("groups", kb -> getJsonFromFile(kb.getParams().out_groups_json)), //
		MEASUREMENT_REGIONS("measurementRegions", kb -> getJsonFromFile(kb.getParams().out_measurement_regions_json)), //
		OCCUPANTS("occupants", kb -> {
			Map<String, Object> occGeneralData = getJsonFromFile(kb.getParams().out_occ_cummulative_json);
			if (occGeneralData != null) { // schema check, should not be null
				// add initial params
				if (OccParamsWriterJson.isWriterEnabled(kb)) {
					Map<String, Object> occParamData = getJsonFromFile(kb.getParams().out_occ_params_json);
					// Each occupant id in the parameters file has its value placed under
					// initialParams within that id's record in the cumulative data.
					for (Map.Entry<String, Object> entry : occParamData.entrySet()) {
						final String occId = entry.getKey();
						theUtil.mapPutSubObject(occGeneralData, occId, "initialParams", entry.getValue());
					}
				}

				// add detailed data, from one file or from one file per occupant
				if (AOccDataWriterJson.isWriterEnabled(kb)) {
					// Detailed data comes from one file or from each per-occupant file named by
					// OccDataWriterMultipleJson; either way it goes under detailed for each
					// occupant id.
					if (kb.getParams().occ_csv_file_as_one) {
						Map<String, Object> occDetailedData = getJsonFromFile(kb.getParams().out_occ_detailed_json);
						for (Map.Entry<String, Object> entry : occDetailedData.entrySet()) {
							final String occId = entry.getKey();
							theUtil.mapPutSubObject(occGeneralData, occId, "detailed", entry.getValue());
						}
					} else {
						for (final String fn : OccDataWriterMultipleJson.getAllFileNames(kb)) {
							Map<String, Object> occDetailedData = getJsonFromFile(fn);
							for (Map.Entry<String, Object> entry : occDetailedData.entrySet()) {
								final String occId = entry.getKey();
								theUtil.mapPutSubObject(occGeneralData, occId, "detailed", entry.getValue());
							}
						}
					}
				}

				// add social distance
				if (SocialDistanceAccumulatedWriterJson.isWriterEnabled(kb)) {
					// Transient social-distance data is first merged into the accumulated map per
					// id, then each id's combined entry is placed under socialDistancing.
					Map<String, Object> sdAccum = getJsonFromFile(kb.getParams().out_sd_accumulated_json);
					Map<String, Object> sdTrans = getJsonFromFile(kb.getParams().out_sd_transient_json);
					for (Map.Entry<String, Object> entry : sdTrans.entrySet()) {
						final String occId = entry.getKey();
						theUtil.mapPutSubObject(sdAccum, occId, "transient", entry.getValue());
					}
					for (Map.Entry<String, Object> entry : sdAccum.entrySet()) {
						final String occId = entry.getKey();
						theUtil.mapPutSubObject(occGeneralData, occId, "socialDistancing", entry.getValue());
					}
				}
			}

			// A null cumulative result, such as the result Gson gives for an empty file, is
			// replaced by an empty map, so the occupants section is never null.
			return occGeneralData != null ? occGeneralData : new LinkedHashMap<>();
		}), //
		TARGETS("targets", kb -> getJsonFromFile(kb.getParams().out_occtargets_json)), //
		ROOMS("rooms", kb -> getJsonFromFile(kb.getParams().out_rooms_json));

		private final String key;
		private final Function<KB, Map<String, Object>> formatter;
		private Keys(String key, Function<KB, Map<String, Object>> formatter) {
			this.key = key;
			this.formatter = formatter;
		}
		public Object apply(KB kb) {
			return formatter.apply(kb);
		}
		@Override
		public String toString() {
			return key;
		}
	}
	private static final Logger LOGGER = Logger.getLogger(CombinedOutputWriterJson.class.getName());

	public CombinedOutputWriterJson(KB kb) {
		super(kb, false);
	}
	@Override
	public void open(double t, Param params) throws IOException {
		getWriter().open(t, new File(params.out_combined_json));
	}
	@Override
	public void writeFrame(double t) {
	}
	/**
	 * Reads the output files of the other writers and combines them into one object.
	 */
	@Override
	public void consolidate() {
		LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();
		// values() follows declaration order, so the sections appear as triggers, doors, groups,
		// measurementRegions, occupants, targets, rooms.
		for (Keys k : Keys.values()) {
			finalData.put(k.toString(), k.apply(getKb()));
		}
		getWriter().add(finalData);
	}

	/**
	 * A missing file gives an empty map without logging; any other failure is logged and also
	 * gives an empty map, so one bad file leaves only its section empty.
	 */
	private static Map<String, Object> getJsonFromFile(final String jsonFilePath) {
		Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeSpecialFloatingPointValues().create();

		try (FileReader reader = new FileReader(jsonFilePath)) {
			// Parsing into a raw LinkedHashMap makes Gson return nested objects as maps and
			// numbers as Double.
			return gson.fromJson(reader, LinkedHashMap.class);
		} catch (FileNotFoundException e) {
			return new LinkedHashMap<>();
		} catch (Exception e) {
			TeciLogging.log(LOGGER, e);
		}
		return new LinkedHashMap<>();
	}
}
