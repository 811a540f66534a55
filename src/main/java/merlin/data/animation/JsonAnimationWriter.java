/*
 * Turns an Animation back into the JSON layout the parser reads: a root object whose "anims" array
 * holds one animation object. The animation's type picks the clip data written. An idle clip's
 * fields go on the animation object itself, while move and pivot clips go in a "clips" array next
 * to their "dir" list. Each clip's transform is written as a one-element array of scale, rotate
 * and translate. After each level is written, its stored extra properties are merged in without
 * replacing keys already set.
 */
package merlin.data.animation;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.JsonUtil;

public class JsonAnimationWriter {
	public static void writeAnimationFile(Animation anim, File file) throws IOException {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(writeAnimationFile(anim).toJSONString());
		}
	}

	public static JSONObject writeAnimationFile(Animation anim) {
		JSONObject jobj = new JSONObject();
		// A single-element array, since the parser reads only index 0.
		jobj.put("anims", JsonUtil.toJson(new JSONObject[] { writeAnimation(anim) }));
		// Extras are merged after "anims" is set, so the stale "anims" copy held in the stored
		// root object is not used.
		addExtras(jobj, anim.getExtraFileProps());
		return jobj;
	}

	private static JSONObject writeAnimation(Animation anim) {
		JSONObject jobj = new JSONObject();
		// The UUID is always written, so a re-read keeps the same identity instead of drawing a
		// random one.
		jobj.put("uuid", anim.getUuid().toString());
		// name isn't in JSON
		jobj.put("type", anim.getType().jsonName);
		jobj.put("tags", JsonUtil.toJson(anim.getTags()));
		switch (anim.getType()) {
		case IDLE:
			writeIdleClip(jobj, anim.getIdleClip());
			break;
		case MOVE:
			jobj.put("clips", JsonUtil.toJson(anim.getMoveClips(), JsonAnimationWriter::writeMoveClip));
			jobj.put("dir", writeDirections(anim.getDirections()));
			break;
		case PIVOT:
			jobj.put("clips", JsonUtil.toJson(anim.getPivotClips(), JsonAnimationWriter::writePivotClip));
			jobj.put("dir", writeDirections(anim.getDirections()));
			break;
		default:
			break;
		}
		// For idle animations, writeBaseClip has already merged the clip's extras into this
		// object, so those keys win over the animation extras.
		addExtras(jobj, anim.getExtraAnimProps());
		return jobj;
	}

	private static JSONArray writeDirections(Set<AnimDirection> directions) {
		JSONArray array = new JSONArray();
		for (AnimDirection dir : directions)
			array.add(dir.jsonName);
		return array;
	}

	private static void writeIdleClip(JSONObject target, IdleAnimationClip clip) {
		writeBaseClip(target, clip);
		target.put("idlePlayback", clip.getIdlePlayback().jsonName);
	}

	private static JSONObject writeMoveClip(MoveAnimationClip clip) {
		JSONObject jobj = new JSONObject();
		writeBaseClip(jobj, clip);
		// Values are converted to metres per second, the unit the parser assumes for these plain
		// numbers.
		jobj.put("naturalSpeed", clip.getNaturalSpeed().getValue(SI.METER.divide(SI.SECOND)));
		jobj.put("maxSpeed", clip.getTopSpeed().getValue(SI.METER.divide(SI.SECOND)));
		return jobj;
	}

	private static JSONObject writePivotClip(PivotAnimationClip clip) {
		JSONObject jobj = new JSONObject();
		writeBaseClip(jobj, clip);
		jobj.put("naturalSpeed", clip.getNaturalSpeed().getValue(SI.RADIAN.divide(SI.SECOND)));
		jobj.put("maxSpeed", clip.getTopSpeed().getValue(SI.RADIAN.divide(SI.SECOND)));
		return jobj;
	}

	private static void writeBaseClip(JSONObject target, AAnimationClip clip) {
		target.put("uuid", clip.getUuid().toString());
		target.put("path", clip.getPath());
		target.put("frameOffset", clip.getFrameOffset().get(Unit.ONE));
		// The combined transform is written as a list of one step, which the parser folds back
		// without combining anything.
		target.put("transform", JsonUtil.toJson(new JSONObject[] { writeTransform(clip.getTransform()) }));
		target.put("retargetTo", clip.getRetargetMode().jsonName);
		target.put("retargetSource", clip.getRetargetSource());
		addExtras(target, clip.getExtraProps());
	}

	private static JSONObject writeTransform(AnimationTransform xform) {
		JSONObject jobj = new JSONObject();
		jobj.put("scale", xform.getScale().get(Unit.ONE));
		jobj.put("rotate", JsonUtil.toJson(new Double[] {
			xform.getRotationAxis().x,
			xform.getRotationAxis().y,
			xform.getRotationAxis().z,
			xform.getRotation().get(NonSI.DEGREE_ANGLE)
		}));
		jobj.put("translate", JsonUtil.toJson(xform.getTranslation().getVector3dValue(SI.METER)));
		return jobj;
	}

	@SuppressWarnings("unchecked")
	private static void addExtras(JSONObject base, JSONObject extras) {
		for (Object obj : extras.entrySet()) {
			if (!(obj instanceof Map.Entry))
				continue;

			var entry = (Map.Entry<String, Object>) obj;
			// don't clobber existing entries
			if (entry.getKey() instanceof String && !base.containsKey(entry.getKey()))
				base.put(entry.getKey(), entry.getValue());
		}
	}
}
