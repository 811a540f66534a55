/*
 * Writes a JSON record of each occupant's parameters. init writes one record per active agent, and
 * addOccs writes one for each agent passed to it later. Each record holds the fixed fields from
 * the Keys table plus a profileProps block of profile property values. writeFrame(double) does
 * nothing, so records appear only through those two calls. consolidate reads the temporary records
 * back and keys them by occupant id for the final file.
 */
package inferno.sim.output.json;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.Param;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class OccParamsWriterJson extends AJsonInfoWriter {
// @on
	
	/** Returns true if the writer should be run, else false */
	public static boolean isWriterEnabled (KB kb) { return kb.getParams().write_occ_params_file; }

	
	/**
	 * Properties left out of profileProps; the fixed keys already write the occupant's maxVel and
	 * bodyShape fields.
	 */
	public static final OccProfileSim.IOccProp<?>[] SKIP_PROPS = { 
			OccProfileSim.PROP_MAXVEL,
			OccProfileSim.PROP_SHAPE, };
	/**
	 * Profile properties written into profileProps, fixed once in the static block below.
	 */
	public static final List<OccProfileSim.IOccProp<?>> OUTPUT_PROPS;
	
	/**
	 * Declaration order sets the field order of each record, since writeFrame walks values() into
	 * an insertion-ordered map.
	 */
	private static enum Keys {
		// each key carries the formatter for its value
		id                          ("id"                  , null        , (k,o)-> String.valueOf(o.id)),
		name                        ("name"                , null        , (k,o)-> o.name),
		/**
		 * startTime is the KB's current simulation time when the record is built, so it reflects
		 * when init or addOccs ran rather than a stored occupant value.
		 */
		startTime                   ("startTime"           , SI.SECOND   , (k,o)-> AJsonInfoWriter.formatDouble(k.getCurrentSimTime(), 2)),
		profile                     ("profile"             , null        , (k,o)-> o.parentProfile.getName()),
		behavior                    ("behavior"            , null        , (k,o)-> o.behavior.name),
		/**
		 * maxVelocity is wrapped with SPEED_UNIT unrounded, while the radius and height fields
		 * below are rounded to 2 decimals first.
		 */
		maxVel                      ("maxVelocity"         , OccProfileSim.SPEED_UNIT, (k,o)-> AJsonInfoWriter.convertToMapWithUnits(OccProfileSim.SPEED_UNIT, o.maxVel)),
		shapeType                   ("shape"               , null        , (k,o)-> o.bodyShape),
		occupantRadius              ("occupantRadius"      , SI.METER    , (k,o)-> AJsonInfoWriter.convertToMapWithUnits(SI.METER, AJsonInfoWriter.formatDouble(o.bodyShape.getOccRadius() , 2))),
		geometryRadius              ("geometryRadius"      , SI.METER    , (k,o)-> AJsonInfoWriter.convertToMapWithUnits(SI.METER, AJsonInfoWriter.formatDouble(o.bodyShape.getGeomRadius(), 2))),
		height                      ("height"              , SI.METER    , (k,o)-> AJsonInfoWriter.convertToMapWithUnits(SI.METER, AJsonInfoWriter.formatDouble(o.bodyShape.getHeight()    , 2))),
		room                        ("room"                , null        , (k,o)-> o.curNode.annotatedName),
		/**
		 * position is a map holding its unit followed by x, y and z, each rounded to 2 decimals.
		 */
		position                    ("position"            , null        , (k,o)-> { LinkedHashMap<String,Object> map = new LinkedHashMap<String,Object>(); map.put("unit", SI.METER.toString());     map.put("x", AJsonInfoWriter.formatDouble(o.loc.x, 2)); map.put("y", AJsonInfoWriter.formatDouble(o.loc.y, 2)); map.put("z", AJsonInfoWriter.formatDouble(o.loc.z, 2)); return map;}),
		;
		
		public final String val;
		public final Unit unit;
		public final BiFunction<KB, Occupant, Object> formatter;

		Keys(String val, Unit unit, BiFunction<KB, Occupant, Object> formatter){
			this.val = val;
			this.unit = unit;
			this.formatter = formatter;
		}
		@Override
		public String toString(){
			return val;
		}
	 }
	
	

	static {
		// A property is kept only if it lacks the SKIP_PARAM option and also passes the filter
		// built from SKIP_PROPS.
		Predicate<OccProfileSim.IOccProp<?>> filter = Predicates.<OccProfileSim.IOccProp<?>>and(p-> ! p.testOption(OccProfileSim.PropOption.SKIP_PARAM), Filters.reject(SKIP_PROPS));
		OUTPUT_PROPS = new ArrayList<OccProfileSim.IOccProp<?>>(theUtil.filter(OccProfileSim.ALL_OCC_PROPS, filter));
	}
	
	public OccParamsWriterJson(KB kb) {
		super(kb, true);
	}

	@Override
	public void open (double t, Param params) throws IOException {
		getWriter().open(t, new File(params.out_occ_params_json));
	}

	// frames are written per agent through init and addOccs rather than through writeFrame
	public void init(double t){
		Collection<OccAgent> agents = getKb().getActiveAgents();
		
		for(OccAgent agent : agents){
			writeFrame(t, agent);
		}
	}
	
	/**
	 * Agents are written as given, with no filtering, so an agent passed here that init already
	 * wrote gets a second record.
	 */
	public void addOccs(double t, Collection<OccAgent> agents){
		for(OccAgent agent : agents){
			writeFrame(t, agent);
		}
	}
	
	@Override
	public void writeFrame (double t) { }
	
	private void writeFrame(double t, OccAgent agent) {
		LinkedHashMap<String, Object> frame = new LinkedHashMap<String, Object>();
		
		Occupant occ = agent.getOcc();
		
		for(Keys k : Keys.values()){
			// Each fixed key's formatter reads from the KB and the agent's Occupant.
			Object val = k.formatter.apply(getKb(), occ);
			frame.put(k.toString(), val);
		}
		
		LinkedHashMap<String, Object> profileProps = new LinkedHashMap<String, Object>();
		
		for(OccProfileSim.IOccProp<?> prop : OUTPUT_PROPS){
			Object val = prop.getValue(getKb(), occ);
			
			// trim the model name / convert to display units
			if(prop == OccProfileSim.PROP_OCCMODEL && val instanceof String) val = FilenameManager.splitFilename(new File((String) val).getName())[0];
			else if(val instanceof UnitDouble && prop.getDisplayUnit() != null){
				UnitDouble dbl = (UnitDouble) val;
				// Only the bare number from getValueNoUnit is kept, rounded to 3 decimals and
				// paired with the property's display unit.
				val = convertToMapWithUnits(prop.getDisplayUnit(), formatDouble(dbl.getValueNoUnit(), 3));
			}

			// The OccProfile. prefix is removed before camel-casing, so property keys carry no
			// such prefix.
			profileProps.put(theUtil.toCamelCase(prop.getName().replace("OccProfile.", "")), val);
		}
		
		frame.put("profileProps", profileProps);
		
		getWriter().add(frame);
	}

	@Override
	public void consolidate () {
		ArrayList<Map<String, Object>> tempData = getWriter().readTempJsonData();
		LinkedHashMap<String, Object> finalData = new LinkedHashMap<>();
		
		for(Map<String, Object> occ : tempData){
			// The id field was produced by String.valueOf, so the cast holds. If two records share
			// an id, the later one replaces the earlier but keeps the earlier's position in the
			// map.
			String id = (String) occ.get(Keys.id.toString());
			finalData.put(id, occ);
		}
		
		getWriter().add(finalData);
	}
	
// @formatter:on
}
