package merlin.data.scripting;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.Sets;

/**
 * A named custom script (JavaScript source) that the simulator runs. It is written to the
 * simulator input as a "custom-scripts" JSON entry with the source in base64.
 */
public class ScriptObj extends NamedMerlinObj implements ICompElement, Cloneable, IRestorable, IGetJson {
	static final long serialVersionUID = 1L;

	public static final Object PROP_NAME = NAME;
	public static final Object PROP_SCRIPT = "ScriptObj.SCRIPT";
	public static final Set<Object> PROP_TYPES = Sets.fromArrayHS(PROP_NAME, PROP_SCRIPT);

	/**
	 * Must not be null: getJson calls getBytes on it.
	 */
	private String d_script = "";

	public ScriptObj() {
		super("");
	}

	public String getScript() {
		return d_script;
	}

	public void setScript(String script) {
		d_script = script;
		// Fires a change event for the script property, including when restoreFrom sets the
		// script.
		changedEvt(PROP_SCRIPT);
	}

	@Override
	@SuppressWarnings("unchecked")
	public String getJson() {
		JSONObject script = new JSONObject();
		script.put("name", getName());
		// The source is encoded as UTF-8 bytes and then base64. For example, "ab" becomes "YWI=".
		script.put("src_base64", Base64.getEncoder().encodeToString(d_script.getBytes(StandardCharsets.UTF_8)));
		JSONArray scripts = new JSONArray();
		// The array holds only this script.
		scripts.add(script);
		JSONObject obj = new JSONObject();
		obj.put("custom-scripts", scripts);
		return obj.toJSONString();
	}

	@Override
	public Object getRestoreObj() {
		// The fields are strings, which are immutable, so a clone is enough to restore from.
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		ScriptObj s = (ScriptObj) obj;
		// Goes through the setters so that change events fire for the name and the script.
		setName(s.getName());
		setScript(s.d_script);
	}

	@Override
	public ScriptObj clone() {
		return (ScriptObj) super.clone();
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Properties are compared by identity. PROP_NAME is the same object as NAME.
		if (property == PROP_NAME)
			setName((String) value);
		else if (property == PROP_SCRIPT)
			setScript((String) value);
	}

	@Override
	public Object getProperty(Object property) {
		if (property == PROP_NAME)
			return getName();
		if (property == PROP_SCRIPT)
			return getScript();
		return NOT_SUPPORTED;
	}
}
