/*
 * Turns text descriptions of occupant profiles into OccProfile objects. parseProfiles hands the
 * whole string to parseProfileProps, which splits it into one key/value map per braced block. It
 * then builds a profile from each map that has a name, calling parseDist to turn the speedProfile
 * text into a speed distribution. Each method rewraps any failure as IllegalArgumentException, so
 * callers see a single exception type.
 */
package merlin.actions.floorextract;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class Evac4BIMParseUtil {
	/**
	 * A string that parses whole as a number becomes a constant in unit u. Otherwise the text
	 * before the first parenthesis or comma names the distribution, and the tokens after it are
	 * its arguments, all in unit u; tokens beyond those read are ignored. Example:
	 * "Uniform(0.8,1.2)" splits into Uniform, 0.8 and 1.2, giving a uniform curve from 0.8 to 1.2.
	 */
	public static IDistributedVal<UnitDouble> parseDist(String dist, Unit u, double constantVal) throws IllegalArgumentException {		
		try {
			//First see if it is a single number.  If so, return a constant with that number but with the default units
			try {
				double val = theUtil.parseDoubleRobust(dist);
				return new ConstantCurve(new UnitDouble(val, u));
			}catch(RuntimeException ex) {
				//ignore
			}
			
			//We don't have a single number.  Parse as a distribution.
			StringTokenizer st = new StringTokenizer(dist, "(),", false);
			
			String type = st.nextToken();
			
			switch(type) {
				// A Constant ignores any argument in the string and uses constantVal, so
				// "Constant(5)" still yields constantVal.
				case "Constant" : return new ConstantCurve(new UnitDouble(constantVal, u));
				case "Uniform" : 
				{
					if(st.countTokens() < 2) {
						throw new IllegalArgumentException("Wrong number of arguments for Uniform distribution");
					}
					
					double min = theUtil.parseDoubleRobust(st.nextToken());
					double max = theUtil.parseDoubleRobust(st.nextToken());
					
					return new UniformCurve(new UnitDouble(min, u), new UnitDouble(max, u));
				}
				case "Normal" : 
				{
					// Arguments are read in the order min, max, mean, standard deviation, so
					// "Normal(0.5,2,1.2,0.3)" bounds the curve to 0.5 through 2.
					if(st.countTokens() < 4) {
						throw new IllegalArgumentException("Wrong number of arguments for Normal distribution");
					}
					
					double min = theUtil.parseDoubleRobust(st.nextToken());
					double max = theUtil.parseDoubleRobust(st.nextToken());
					double mean = theUtil.parseDoubleRobust(st.nextToken());
					double stdDev = theUtil.parseDoubleRobust(st.nextToken());
					
					return new StdNormCurve(
												new UnitDouble(min, u), 
												new UnitDouble(max, u),
												new UnitDouble(mean, u), 
												new UnitDouble(stdDev, u)
							   );
				}
				case "LogNormal" : 
				{
					if(st.countTokens() < 4) {
						throw new IllegalArgumentException("Wrong number of arguments for LogNormal distribution");
					}
					
					double min = theUtil.parseDoubleRobust(st.nextToken());
					double max = theUtil.parseDoubleRobust(st.nextToken());
					double location = theUtil.parseDoubleRobust(st.nextToken());
					double scale = theUtil.parseDoubleRobust(st.nextToken());
					
					return new LogNormCurve(
												new UnitDouble(min, u), 
												new UnitDouble(max, u),
												new UnitDouble(location, u), 
												new UnitDouble(scale, u)
							   );
				}
				default : throw new IllegalArgumentException("Invalid distribution specified");
			}
		}catch(Throwable th){
			// Also catches the failure nextToken raises on an empty string and any failure from
			// parsing the argument tokens, reporting each with the same message.
			throw new IllegalArgumentException(th.getMessage(), th);
		}
	}

	/**
	 * The tokenizer returns the delimiters themselves, so braces, equals signs and semicolons
	 * drive a small state machine: an open brace starts a map, a close brace stores it, and other
	 * text is read as key, equals, value. Example: "{name=Adult;speed=1.2}" yields one map with
	 * name=Adult and speed=1.2. Any non-delimiter text outside braces throws, including a space
	 * between blocks, and a block still open at the end of the string is dropped.
	 */
	private static Collection<Map<String, String>> parseProfileProps(String profiles) throws IllegalArgumentException{
		try {
			StringTokenizer st = new StringTokenizer(profiles, "{}=;", true);
			
			Collection<Map<String, String>> parsed = new ArrayList<Map<String, String>>();
			
			Map<String, String> current = null;
			
			while(st.hasMoreTokens()) {
				
				String token = st.nextToken();
				
				switch(token) {
					case "{" :{
						// An open brace while a map is already open replaces it, so the unclosed
						// map is discarded.
						current = new HashMap<String, String>();
						break;	
					}
					case "}" : {
						if(current == null) throw new IllegalArgumentException("Profile description must begin with {");
						parsed.add(current);
						current = null;
						break;
					}
					case ";" : break;	
					default : {
						if(current == null) throw new IllegalArgumentException("Profile description must begin with {");
						
						String prop = token.trim();
						
						// A key with no "=" is skipped. A
						// later duplicate key overwrites the earlier one.
						token = st.hasMoreTokens() ? st.nextToken() : "";
						if(token.equals("=") && st.hasMoreTokens()) {
							token = st.nextToken();
							
							// A key followed by "=" and then ";" or "}" gets no entry; with "}",
							// the block still closes below.
							if(!token.equals(";") && !token.equals("}")) {
								current.put(prop, token.trim());
							}
						}
						if(token.equals("}")) {
							parsed.add(current);
							current = null;
						}
					}
				}
			}
			
			return parsed;
		}catch(Throwable th) {
			throw new IllegalArgumentException(th.getMessage(), th);
		}
	}
	
	public static Collection<OccProfile> parseProfiles(String profiles, MerlinData md) {
		
		try {
			// The wheelchair shape is looked up once, before any profile is built; if no shape
			// matches both the wheelchair tags and the localized default name, impaired profiles
			// get no vehicle shape.
			Optional<VehicleShape> impairedShape = md.vehicleShapes.flatten(VehicleShape.class).stream()
					.filter(shape -> shape.getProperty(VehicleShape.PROP_ANIM_TAGS).equals(VehicleShape.AnimType.WHEELCHAIR.tags) && shape.getName().equals(Intl.intl("Default Wheelchair")))
					.findFirst();
			
			Collection<Map<String, String>> props = parseProfileProps(profiles);
			
			Collection<OccProfile> createdProfiles = new ArrayList<OccProfile>();
			
			for(Map<String, String> propSet : props) {
				
				// Maps without a name key are skipped entirely.
				if(propSet.containsKey("name")) {
					OccProfile profile = new OccProfile();
					
					profile.setName(propSet.get("name"));
					
					if(propSet.containsKey("speedProfile")) {
						// The plain speed value matters only when speedProfile is "Constant"; a
						// missing speed falls back to 0, and a numeric speedProfile such as "1.3"
						// ignores it.
						double constSpeed = theUtil.parseDoubleRobust(propSet.getOrDefault("speed", "0"));
						
						profile.setProperty(OccProfile.PROP_MAXVEL, parseDist(propSet.get("speedProfile"), SIUS.unit(UnitSystem.SPEED), constSpeed));
					}
					
					if(propSet.containsKey("diameter")) {
						profile.setProperty(OccProfile.PROP_DIAMETER, new ConstantCurve(new UnitDouble(theUtil.parseDoubleRobust(propSet.get("diameter")), SIUS.unit(UnitSystem.SHORT_LENGTH))));
					}
					
					// Boolean.parseBoolean accepts only "true", in any case; any other text leaves
					// the profile without assistance settings.
					if(propSet.containsKey("isMobilityImpaired") && Boolean.parseBoolean(propSet.get("isMobilityImpaired"))) {
						profile.setProperty(OccProfile.PROP_REQUIRES_ASSISTANCE, new Urn<Boolean>(new Boolean[]{true}));
						impairedShape.ifPresent((shape) -> {
							profile.setProperty(OccProfile.PROP_VEHICLE_SHAPE, shape);
						});
					}
					
					createdProfiles.add(profile);
				}
			}
			
			return createdProfiles;
		}catch(Throwable th) {
			throw new IllegalArgumentException(th.getMessage(), th);
		}
	}
}
