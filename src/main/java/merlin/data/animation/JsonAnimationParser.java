/*
 * Reads a single animation from a JSON document into an Animation object. The file entry point
 * takes the animation's name from the file name, parses the JSON and hands the root object on.
 * Only the first element of the root's "anims" array is read, and any failure on the way is
 * rethrown as an IOException. The animation's type picks which clip data is read: an idle
 * animation reads its one clip from the animation object itself, while move and pivot animations
 * read a "dir" list and a "clips" array. Every clip goes through parseBaseClip for the shared
 * fields, and raw JSON objects are kept as extra properties on the file and clips, and on the
 * animation for move and pivot types.
 */
package merlin.data.animation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.JsonUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.theUtil;

public class JsonAnimationParser {
	public static Animation parseAnimationFile(File file) throws IOException {
		// Only the first part returned by FilenameManager.splitFilename becomes the name, since
		// the JSON itself carries no name.
		String name = FilenameManager.splitFilename(file.getName())[0];
		try (FileReader reader = new FileReader(file)) {
			JSONParser parser = new JSONParser();
			return parseAnimationFile((JSONObject) parser.parse(reader), name);
		} catch (ParseException e) {
			// JSON syntax errors surface as IOException, so callers handle a single exception
			// type.
			throw new IOException(e);
		}
	}

	public static Animation parseAnimationFile(JSONObject jobj, String name) throws IOException {
		// Any runtime failure below is wrapped in an IOException, such as a missing "anims" key,
		// an empty array, a wrong cast or a malformed UUID string.
		try {
			JSONArray anims = (JSONArray) jobj.get("anims");
			Animation anim = parseAnimation((JSONObject) anims.get(0), name);
			// The whole root object is kept, "anims" included. The writer merges these back only
			// for keys it has not already written, so unknown top-level keys survive a round trip.
			anim.setExtraFileProps(jobj);
			return anim;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Animation parseAnimation(JSONObject jobj, String name) throws IOException {
		Animation anim = new Animation();
		anim.setName(name);
		String uuidStr = (String) jobj.getOrDefault("uuid", "");
		// A missing or empty uuid gets a fresh random one, so such a file yields a different UUID
		// each time it is parsed. A malformed string makes UUID.fromString throw.
		anim.setUuid(uuidStr.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuidStr));
		// A missing type defaults to idle. An unknown type name maps to null, and the switch below
		// then throws a NullPointerException that the caller wraps as IOException.
		anim.setType(parseAnimType(jobj.getOrDefault("type", AnimType.IDLE.toString()).toString()));
		anim.setTags(parseTags((JSONArray) jobj.getOrDefault("tags", new JSONArray())));
		switch (anim.getType()) {
		case IDLE:
			// Idle clip fields are read from the animation object itself rather than from a
			// "clips" array, matching how the writer stores them.
			anim.setIdleClip(parseIdleClip(jobj));
			break;
		case MOVE:
			anim.setDirections(parseDirections((JSONArray) jobj.getOrDefault("dir", new JSONArray())));
			anim.setMoveClips(parseMoveClips((JSONArray) jobj.getOrDefault("clips", new JSONArray())));
			// The full animation object is stored, keys already parsed included. On output,
			// freshly written values take precedence over these.
			anim.setExtraAnimProps(jobj);
			break;
		case PIVOT:
			anim.setDirections(parseDirections((JSONArray) jobj.getOrDefault("dir", new JSONArray())));
			anim.setPivotClips(parsePivotClips((JSONArray) jobj.getOrDefault("clips", new JSONArray())));
			anim.setExtraAnimProps(jobj);
			break;
		default:
			break;
		}
		return anim;
	}

	// Type
	final static Map<String, AnimType> NAME_TYPE_MAP = Arrays.stream(AnimType.values())
			.collect(Collectors.toMap(type -> type.jsonName, Function.identity()));

	/**
	 * Returns null for a name not in NAME_TYPE_MAP rather than throwing.
	 */
	private static AnimType parseAnimType(String typeKey) {
		return NAME_TYPE_MAP.get(typeKey);
	}

	// Tags
	private static Set<String> parseTags(JSONArray tags) {
		// Duplicate tags collapse into one set entry, and a non-string element fails the cast.
		return new HashSet<>(JsonUtil.getList(tags, obj -> (String) obj));
	}

	// Directions
	final static Map<String, AnimDirection> NAME_DIR_MAP = Arrays.stream(AnimDirection.values())
			.collect(Collectors.toMap(dir -> dir.jsonName, Function.identity()));

	private static Set<AnimDirection> parseDirections(JSONArray direction) {
		HashSet<AnimDirection> directions = new HashSet<>();
		for (Object dir : direction) {
			// An unknown direction name adds null to the set, and repeated names are stored once.
			directions.add(NAME_DIR_MAP.get((String) dir));
		}
		return directions;
	}

	// Idle
	private static IdleAnimationClip parseIdleClip(JSONObject jobj) {
		IdleAnimationClip clip = new IdleAnimationClip();
		parseBaseClip(clip, jobj);
		// Playback defaults to randomize when the key is absent, and an unknown value yields null.
		clip.setIdlePlayback(parseIdlePlayback(jobj
				.getOrDefault("idlePlayback", IdlePlayback.RANDOMIZE.jsonName)
				.toString()));
		clip.setExtraProps(jobj);
		return clip;
	}

	/**
	 * Keyed by each constant's jsonName. Collectors.toMap throws IllegalStateException at class
	 * initialisation if two constants share a jsonName, and the same holds for the other name maps
	 * here.
	 */
	final static Map<String, IdlePlayback> NAME_IDLE_PLAYBACK_MAP = Arrays.stream(IdlePlayback.values())
			.collect(Collectors.toMap(type -> type.jsonName, Function.identity()));

	private static IdlePlayback parseIdlePlayback(String typeKey) {
		return NAME_IDLE_PLAYBACK_MAP.get(typeKey);
	}
	
	// Move
	private static List<MoveAnimationClip> parseMoveClips(JSONArray clips) {
		return JsonUtil.getList(clips,
				clip -> parseMoveClip((JSONObject) clip));
	}
	
	private static MoveAnimationClip parseMoveClip(JSONObject jobj) {
		MoveAnimationClip clip = new MoveAnimationClip();
		parseBaseClip(clip, jobj);
		// Speeds are plain numbers taken as metres per second. Natural speed defaults to 1, and
		// top speed defaults to positive infinity, so a missing "maxSpeed" means no upper limit.
		clip.setNaturalSpeed(new UnitDouble(
				JsonUtil.getNum(jobj, "naturalSpeed", 1.0).doubleValue(),
				SI.METER.divide(SI.SECOND)));
		clip.setTopSpeed(new UnitDouble(
				JsonUtil.getNum(jobj, "maxSpeed", Double.POSITIVE_INFINITY).doubleValue(),
				SI.METER.divide(SI.SECOND)));
		clip.setExtraProps(jobj);
		return clip;
	}

	// Pivot
	private static List<PivotAnimationClip> parsePivotClips(JSONArray clips) {
		return JsonUtil.getList(clips,
				clip -> parsePivotClip((JSONObject) clip));
	}
	
	private static PivotAnimationClip parsePivotClip(JSONObject jobj) {
		PivotAnimationClip clip = new PivotAnimationClip();
		parseBaseClip(clip, jobj);
		// Same keys and defaults as move clips but in radians per second, so a turning rate of 90°
		// per second is stored as about 1.5708.
		clip.setNaturalSpeed(new UnitDouble(
				JsonUtil.getNum(jobj, "naturalSpeed", 1.0).doubleValue(),
				SI.RADIAN.divide(SI.SECOND)));
		clip.setTopSpeed(new UnitDouble(
				JsonUtil.getNum(jobj, "maxSpeed", Double.POSITIVE_INFINITY).doubleValue(),
				SI.RADIAN.divide(SI.SECOND)));
		clip.setExtraProps(jobj);
		return clip;
	}

	// Base
	private static void parseBaseClip(AAnimationClip clip, JSONObject jobj) {
		// Same rule as for animations: an empty or missing uuid gets a random one.
		String uuidStr = (String) jobj.getOrDefault("uuid", "");
		clip.setUuid(uuidStr.isEmpty() ? UUID.randomUUID() : UUID.fromString(uuidStr));
		clip.setPath((String) jobj.getOrDefault("path", ""));
		// frameOffset is dimensionless and defaults to 0.
		clip.setFrameOffset(new UnitDouble(
				JsonUtil.getNum(jobj, "frameOffset", 0.0)
					.doubleValue(),
				Unit.ONE));
		clip.setTransform(parseCombinedTransform((JSONArray) jobj.getOrDefault("transform", new JSONArray())));
		// Defaults to no retargeting, and unknown names give null.
		clip.setRetargetMode(parseRetargetMode(jobj
				.getOrDefault("retargetTo", AnimRetargetMode.NONE.jsonName)
				.toString()));
		clip.setRetargetSource((String) jobj.getOrDefault("retargetSource", ""));
	}

	final static Map<String, AnimRetargetMode> NAME_RETARGET_MODE_MAP = Arrays.stream(AnimRetargetMode.values())
			.collect(Collectors.toMap(type -> type.jsonName, Function.identity()));
	
	private static AnimRetargetMode parseRetargetMode(String key) {
		return NAME_RETARGET_MODE_MAP.get(key);
	}
	
	/**
	 * Folds a list of transform steps into one scale, one axis-angle rotation and one translation.
	 * Scales multiply, so 2 then 3 gives 6. Translations add componentwise, and rotations compose
	 * as quaternions in list order. Entries that are not JSON objects are skipped, and an empty
	 * list yields scale 1, angle 0, the Z axis and zero translation.
	 */
	private static AnimationTransform parseCombinedTransform(JSONArray transforms) {
		double combinedScale = 1;
		Quat4d combinedRotation = new Quat4d(0, 0, 0, 1);
		Vector3d combinedTranslation = new Vector3d();

		for (Object obj : transforms) {
			if (!(obj instanceof JSONObject jobj)) {
				continue;
			}

			if (jobj.containsKey("scale")) {
				double scale = JsonUtil.getDouble(jobj, "scale");
				combinedScale *= scale;
			}

			if (jobj.containsKey("rotate")) {
				Vector4d rotation = JsonUtil.getVector4d(jobj, "rotate", false);
				
				// "rotate" holds an axis in x, y, z and an angle in degrees in w. The quaternion
				// is (axis·sin(θ/2), cos(θ/2)), so [0,0,1,90] gives about (0, 0, 0.7071, 0.7071).
				double angle = Math.toRadians(rotation.w);
				double c = Math.cos(angle/2);
				double s = Math.sin(angle/2);
				
				Quat4d rotationQuat = new Quat4d(rotation.x*s, rotation.y*s, rotation.z*s, c);
				// Quat4d.mul sets the accumulator to accumulator × rotationQuat, so list order
				// matters. Two 90° turns about Z combine into (0, 0, 1, 0).
				combinedRotation.mul(rotationQuat);
			}

			if (jobj.containsKey("translate")) {
				Vector3d translate = JsonUtil.getVector3d(jobj, "translate", false);
				// Translations are summed directly, without being scaled or rotated by earlier
				// steps.
				combinedTranslation.add(translate);
			}
		}
		
		double norm = Math.sqrt(combinedRotation.x*combinedRotation.x
				 + combinedRotation.y*combinedRotation.y
				 + combinedRotation.z*combinedRotation.z);
		// Converts back to axis-angle. atan2 of the vector length and w gives half the angle in
		// [0, π], so the angle lies in [0, 2π]; for (0,0,1,0) it is 2·atan2(1,0) = π.
		double angle = 2*Math.atan2(norm, combinedRotation.w);
		
		Vector3d axis = new Vector3d();
		// Near a zero angle, sin(angle/2) is near zero, so the division is skipped and the axis
		// stays zero, which triggers the Z fallback below.
		if(!theUtil.eq0(angle, 1e-6)) {
			double s = Math.sin(angle/2);
			// Dividing by sin(angle/2) rescales the vector part back to the axis; for 90° about Z,
			// 0.7071/0.7071 gives (0, 0, 1).
			axis = new Vector3d(
				combinedRotation.x/s,
				combinedRotation.y/s,
				combinedRotation.z/s);
		}
		
		// fall back to the Z axis when no rotation axis could be derived
		if(Util3D.isVecZero(axis)) {
			axis = new Vector3d(0, 0, 1);
		}

		// The angle is kept in radians here, while the JSON holds degrees; the writer converts it
		// back to degrees.
		return new AnimationTransform(
				new UnitDouble(combinedScale, Unit.ONE),
				new UnitDouble(angle, SI.RADIAN),
				axis,
				new UnitPoint3D(combinedTranslation, SI.METER));
	}
}
