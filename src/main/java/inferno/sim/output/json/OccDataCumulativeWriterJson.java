/*
 * Builds one cumulative JSON summary of the occupants taken from the occupancy statistics.
 * writeFrame first gathers the user tags whose tag-wide flags show a tagging or an untagging at
 * least once, skipping predefined tags. It then walks each agent from getAllAgentsEver and files
 * its timing, congestion, distance, trigger and target figures under its id, together with a
 * per-tag block. The whole result goes to the underlying writer as a single object, so consolidate
 * has nothing left to do.
 */
package inferno.sim.output.json;

import inferno.data2.PredefTag;
import inferno.data2.Tag;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccStats;
import inferno.sim.Param;
import inferno.sim.output.OccDataCumulativeWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import thunderheadeng.util.theUtil;

public class OccDataCumulativeWriterJson extends AJsonInfoWriter {
// @on
	
	/** Returns true if the writer should be run, else false */
	public static boolean isWriterEnabled (KB kb) { return true; }
	
	/**
	 * Fixed JSON field names for the summary; get() and toString() return the same string, so
	 * either can serve as the key.
	 */
	private static enum Keys implements Supplier<String>{
		ID                          ("id"),
		NAME                        ("name"),
		EXIT_TIME                   ("exitTime"),
		ACTIVE_TIME                 ("activeTime"),
		CONGESTION_TIME_TOTAL       ("congestionTimeTotal"),
		CONGESTION_TIME_MAX_CONT    ("congestionTimeMaxContinuous"),
		CONGESTION_TIME_LEVEL       ("congestionTimeLevel"),
		CONGESTION_TIME_STAIR       ("congestionTimeStair"),
		CONGESTION_TIME_RAMP        ("congestionTimeRamp"),
		START_TIME                  ("startTime"),
		FINISH_TIME                 ("finishTime"),
		DISTANCE                    ("distance"),
		TAGS                        ("tags"),
		TAG_TOTAL_USAGE             ("usageTime"),
		TAG_ADDED_TIME              ("lastAdded"),
		TAG_REMOVED_TIME            ("lastRemoved"),
		TRIGGER_USAGE               ("numTriggersUsed"),
		TRIGGER_TIME                ("triggerTime"),
		TARGETS_USAGE               ("numTargetsUsed"),
		TARGETS_TIME                ("targetTime"),
		;

		private final String d_val;

		Keys(String val){
			d_val = val;
		}
		public String toString(){
			return d_val.toString();
		}
		@Override public String get() { return d_val; }
	}
	
	 
	public OccDataCumulativeWriterJson(KB kb) {
		super(kb, false);
	}
	
	@Override
	public void open (double t, Param params) throws IOException {
		// Output goes to the file named by the out_occ_cummulative_json parameter.
		getWriter().open(t, new File(params.out_occ_cummulative_json));
	}

	@Override public void writeFrame (double t) {
		
		// Insertion-ordered, so occupants appear in the order getAllAgentsEver returns them and
		// each occupant's fields in the order they are put below.
		LinkedHashMap<String, Object> finalData = new LinkedHashMap<String, Object>();
		
		List<OccDataCumulativeWriter.TagSummary> tagSummaries = new ArrayList<OccDataCumulativeWriter.TagSummary>();
		for(Tag tag : getKb().getTags()){
			// Predefined tags, such as the EXITED tag used for exitTime, are left out of the
			// per-tag block.
			if(tag.isPredefined()) continue;
			
			boolean everTagged = tag.getAnyWereEverTagged();
			boolean everUntagged = tag.getAnyWereEverUntagged();
			// A tag with both flags false is dropped, so every kept summary has at least one of
			// its two flags set and one of the branches below always fires.
			if(!everTagged && !everUntagged) continue;
			
			tagSummaries.add(new OccDataCumulativeWriter.TagSummary(tag, everTagged, everUntagged));
		}
		
		// summary data
		OccStats stats = getKb().getOccStats();
		

		// Looked up once outside the loop; an occupant's exit time is the last time it received
		// this tag.
		Tag exitTag = getKb().getPredefTag(PredefTag.EXITED);
		for(OccAgent oa : stats.getAllAgentsEver(getKb())){
			// The id string serves both as the outer key and as the written id field.
			String occId = String.valueOf(oa.getId());
			
			theUtil.mapPutSubObject(finalData, occId, Keys.ID                          .get(), String.valueOf(oa.getId()));
			theUtil.mapPutSubObject(finalData, occId, Keys.NAME                        .get(), oa.getOcc().name);
			// Summary times and distance are rounded to 3 decimals, while the two usage counts
			// further down are written as returned.
			theUtil.mapPutSubObject(finalData, occId, Keys.EXIT_TIME                   .get(), formatDouble(exitTag.getInfo(oa).tLastTagged, 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.ACTIVE_TIME                 .get(), formatDouble(stats.getActiveTime(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_TOTAL       .get(), formatDouble(stats.getSlowTimeTotal(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_MAX_CONT    .get(), formatDouble(stats.getSlowTimeMc(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_LEVEL       .get(), formatDouble(stats.getOpenSlowTimeTotal(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_STAIR       .get(), formatDouble(stats.getStairsSlowTimeTotal(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.CONGESTION_TIME_RAMP        .get(), formatDouble(stats.getRampsSlowTimeTotal(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.START_TIME                  .get(), formatDouble(stats.getStartTime(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.FINISH_TIME                 .get(), formatDouble(stats.getFinishTime(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.DISTANCE                    .get(), formatDouble(stats.getTravelDistance(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.TRIGGER_USAGE               .get(), stats.getNumAttractorsUsed(oa));
			theUtil.mapPutSubObject(finalData, occId, Keys.TRIGGER_TIME                .get(), formatDouble(stats.getTotalAttractorTime(oa), 3));
			theUtil.mapPutSubObject(finalData, occId, Keys.TARGETS_USAGE               .get(), stats.getNumOccTargetsUsed(oa));
			theUtil.mapPutSubObject(finalData, occId, Keys.TARGETS_TIME                .get(), formatDouble(stats.getTotalOccTargetTime(oa), 3));

			// tag data
			LinkedHashMap<String, Object> tags = new LinkedHashMap<String, Object>();

			// The same tag list applies to every occupant, so an occupant that never carried a tag
			// still gets an entry for it, read from its own Tag.Info.
			for(OccDataCumulativeWriter.TagSummary tag : tagSummaries){
				String tagName = theUtil.toCamelCase(tag.tag.name);
				Tag.Info tagInfo = tag.tag.getInfo(oa);

				// Which fields appear depends on the tag-wide flags, not on this occupant. Both
				// flags give usageTime accumulated up to t, plus lastAdded and lastRemoved. A tag
				// that was added to some occupants but never removed writes only lastAdded, each
				// rounded to 2 decimals.
				if(tag.tagged && tag.untagged){
					theUtil.mapPutSubObject(tags, tag.tag.name, Keys.TAG_TOTAL_USAGE   .get(), formatDouble(tagInfo.getTAccum(t), 2));
					theUtil.mapPutSubObject(tags, tag.tag.name, Keys.TAG_ADDED_TIME    .get(), formatDouble(tagInfo.tLastTagged, 2));
					theUtil.mapPutSubObject(tags, tag.tag.name, Keys.TAG_REMOVED_TIME  .get(), formatDouble(tagInfo.tLastUntagged, 2));
				}
				else if(tag.tagged){
					theUtil.mapPutSubObject(tags, tag.tag.name, Keys.TAG_ADDED_TIME    .get(), formatDouble(tagInfo.tLastTagged, 2));
				}
				else if(tag.untagged){
					theUtil.mapPutSubObject(tags, tag.tag.name, Keys.TAG_REMOVED_TIME  .get(), formatDouble(tagInfo.tLastUntagged, 2));
				}
			}

			// Per-tag maps are keyed by the tag's raw name.
			theUtil.mapPutSubObject(finalData, occId, Keys.TAGS                 .get(), tags);
		}
		
		// Each call adds one object holding every occupant, so a call writes the full summary as
		// of time t.
		getWriter().add(finalData);
	}

	/** (Nothing to consolidate) */
	@Override public void consolidate () { }

// @formatter:on
}
