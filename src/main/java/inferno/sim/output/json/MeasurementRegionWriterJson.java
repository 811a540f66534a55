/*
 * Writes per-frame measurements for each density region and pivots them by region name at the end.
 * Each Keys constant pairs a JSON field with a unit and an accessor on MeasurementRegion.Data.
 * writeFrame selects the data keys, reads each region's values through the accessors and passes
 * them through formatDouble with 2 digits. consolidate reads the frames back and builds, per
 * region, a map from time to value for density, velocity and count, plus seek velocity where
 * frames carry it.
 */
package inferno.sim.output.json;

import inferno.data2.MeasurementRegion;
import inferno.sim.KB;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.Intl;

public class MeasurementRegionWriterJson extends AJsonInfoWriter {

    /**
     * Enabled only when the KB has at least one density region.
     */
    public static boolean isWriterEnabled(KB kb) {
        return !kb.getDensityRegions().isEmpty();
    }

    /** Keys of the measurement region output, with their unit and data accessor where applicable */
    private enum Keys {
        TIME("time", Intl.intl("s"), d -> d.time),
        DENSITY("density", Intl.intl("pers/m2"), d -> d.density),
        VELOCITY("velocity", Intl.intl("m/s"), d -> d.velocity),
        SEEKVEL("seekVelocity", Intl.intl("m/s"), d -> d.seekVelocity),
        COUNT("count", Intl.intl("pers"), d -> d.count),
        /**
         * NAME and REGIONS have no unit or accessor, so they must stay out of the data keys in
         * writeFrame; calling getData on them would throw a NullPointerException.
         */
        NAME("name",null,null),
        REGIONS("regions",null,null);

        
        /** Name of the key */
        private final String d_name;

        /** Unit for the key's datatype */
        private final String d_unit;

        /** Function to retrieve the specific information out of the measurement region summary */
        public final ToDoubleFunction<MeasurementRegion.Data> getData;

        private Keys(String val, String unit, ToDoubleFunction<MeasurementRegion.Data> data) {
            d_name = val; d_unit = unit; getData = data;
        }

        @Override
        public String toString() {
            return d_name.toString();
        }

        public String getName() {
            return d_name;
        }
    }

    public MeasurementRegionWriterJson(KB kb) {
        super(kb, true);
    }

    @Override
    public void open(double t, Param params) throws IOException {
        getWriter().open(t, new File(params.out_measurement_regions_json));
    }
    @Override
    public void writeFrame(double t) {
        LinkedHashMap<String, Object> regionsFrame = new LinkedHashMap<>();
        // The frame time goes through the same formatDouble call as the region values.
        regionsFrame.put(Keys.TIME.getName(), formatDouble(t,2));
        
        // Exclude time, name and regions; seek velocity only when enabled
        List<Keys> dataKeys = (Stream.of(Keys.values()).filter(h -> h != Keys.TIME && h != Keys.NAME && h != Keys.REGIONS && (getKb().getParams().measurement_region_seekspeed || h != Keys.SEEKVEL))
                                                               .collect(Collectors.toList()));
        
        ArrayList<LinkedHashMap<String, Object>> regionsData = new ArrayList<>();
        for (MeasurementRegion region: getKb().getDensityRegions()) {
            LinkedHashMap<String,Object> regionData = new LinkedHashMap<>();
            // Keys are written in enum order (density, velocity, seekVelocity when enabled,
            // count), each value read from region.data by its accessor.
            dataKeys.stream().forEach(h -> regionData.put(h.getName(), formatDouble(h.getData.applyAsDouble(region.data),2)));
            regionData.put(Keys.NAME.getName(), region.name);
            regionsData.add(regionData);
        }
        regionsFrame.put(Keys.REGIONS.getName(), regionsData);
        this.getWriter().add(regionsFrame);
        
    }

    @SuppressWarnings("unchecked")
    @Override
    public void consolidate() {
    	LinkedHashMap<String,Object> finalData = new LinkedHashMap<String,Object>();
    	ArrayList<Map<String, Object>> regionFrames = (ArrayList<Map<String, Object>>)this.getWriter().readTempJsonData();
    	for (Map<String,Object> frame: regionFrames) {
    		double time = (double) frame.get(Keys.TIME.getName());
			ArrayList<Map<String, Object>> regions = (ArrayList<Map<String, Object>>) frame.get(Keys.REGIONS.getName());
			for (Map<String, Object> region : regions) {
				String name = (String) region.get(Keys.NAME.getName());
				double density = (double) region.get(Keys.DENSITY.getName());
				double velocity = (double) region.get(Keys.VELOCITY.getName());
				// seek velocity is only written when enabled
				Double seekVelocity = (Double) region.get(Keys.SEEKVEL.getName());
				// Count is stored as a double in the frames and cast back to an int here, so 4.0
				// becomes 4 and any fraction is dropped.
				int count = (int)((double) region.get(Keys.COUNT.getName()));
				// The per-region map and its time series are reused across frames, so each frame
				// adds one time entry to every series.
				LinkedHashMap<String, Object> data = finalData.containsKey(name) ? (LinkedHashMap<String, Object>) finalData.get(name) : new LinkedHashMap<String, Object>();
				LinkedHashMap<Double, Double> densityData = data.containsKey(Keys.DENSITY.getName()) ? (LinkedHashMap<Double, Double>) data.get(Keys.DENSITY.getName()) : new LinkedHashMap<Double, Double>();
				LinkedHashMap<Double, Double> velocityData = data.containsKey(Keys.VELOCITY.getName()) ? (LinkedHashMap<Double, Double>) data.get(Keys.VELOCITY.getName()) : new LinkedHashMap<Double, Double>();
				LinkedHashMap<Double, Double> seekData = data.containsKey(Keys.SEEKVEL.getName()) ? (LinkedHashMap<Double, Double>) data.get(Keys.SEEKVEL.getName()) : new LinkedHashMap<Double, Double>();
				LinkedHashMap<Double, Integer> countData = data.containsKey(Keys.COUNT.getName()) ? (LinkedHashMap<Double, Integer>) data.get(Keys.COUNT.getName()) : new LinkedHashMap<Double, Integer>();
				densityData.put(time, density);
				velocityData.put(time, velocity);
				countData.put(time, count);
				data.put(Keys.DENSITY.getName(), densityData);
				data.put(Keys.VELOCITY.getName(), velocityData);
				// The seek series is created only from frames that carried the value, so without
				// seek speed enabled a region has no "seekVelocity" key.
				if (seekVelocity != null) {
					seekData.put(time, seekVelocity);
					data.put(Keys.SEEKVEL.getName(), seekData);
				}
				data.put(Keys.COUNT.getName(), countData);
				// Regions sharing a name merge into one entry, and a later one at the same time
				// replaces the earlier values.
				finalData.put(name, data);
			}
    	}
    	this.getWriter().add(finalData);
    }

}
