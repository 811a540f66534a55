/*
 * Reads a legacy occupant profile whose properties sit in one map keyed by property key strings,
 * and resolves it into the current merlin.data.egress.agents.OccProfile. readObject first fills in
 * every key missing from ALL_LEG_PROPS with that property's default. readResolve then runs each
 * stored key through findProp, which only reports unknown keys on stderr. It then copies each
 * known value into a new current profile through setIfNotDefault, converting the 3D-model urn with
 * legacyConvertAvatars. The legacy descriptors reuse the current Prop class with Group.NONE and an
 * identity converter.
 */
package merlin.legacy.v0025.data.egress.agents;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.data.egress.agents.OccProfile.Group;
import merlin.data.egress.agents.OccProfile.Prop;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.Urn;

public class OccProfile implements Serializable
{
	static final long serialVersionUID = 1L;
	
	// legacy
	private static <T> Prop<T> newProp(String key,
		long serialVerUID, T defVal, boolean geometric,
		String displayName, String description)
	{
		// Every legacy property gets Group.NONE and the identity function v->v; the remaining
		// arguments are passed as null.
		return new Prop<T>(Group.NONE, key, serialVerUID, defVal,
			geometric, displayName, description, null, v->v, null, null);
	}	
	
	// legacy
	public static final Prop<String> PROP_NAME =
		newProp("OccProfile.NAME", 0, "", false, Intl.intl("Name"), "");
	public static final Prop<String> PROP_DESC =
		newProp("OccProfile.DESC", 0, "", false, Intl.intl("Description"), "");

	/**
	 * Numeric defaults are constant curves carrying SI units; for example, speed defaults to 1.19
	 * metres per second.
	 */
	public static final Prop<ICurve> PROP_MAXVEL =
		newProp("OccProfile.MAXVEL", 160705858904975L, cc(1.19, SI.METER.divide(SI.SECOND)), false, Intl.intl("Speed"), "");
	
	public static final Prop<ICurve> PROP_DIAMETER =
		newProp("OccProfile.DIAMETER", 70367, cc(0.4558, SI.METER), true, Intl.intl("Shoulder Width"), "");

	public static final Prop<Point3f> PROP_COLOR =
		newProp("OccProfile.COLOR", 0, new Point3f(0.4f, 0.4f, 1), true, Intl.intl("Color"), "");
	
	/**
	 * Wraps a value and unit in a UnitDouble and then a ConstantCurve, giving one fixed value
	 * however the curve is sampled.
	 */
	private static final ConstantCurve cc(double val, Unit unit) { return new ConstantCurve(new UnitDouble(val, unit)); };

	public static final Prop<Urn<String>> PROP_OCCMODEL = newProp("OccProfile.OCCMODEL", 59846346733L,
		new Urn<String>(new String[]{"BMan0001", "BMan0002", "BMan0003", "BWom0001", "BWom0002",
				"CMan0001", "CMan0002", "CMan0003",
				"CMan0012", "CWom0001",
				"CWom0018", "CWom0019", "CWom0001"}), true, Intl.intl("3D Model"),"");

	public static final Prop<ICurve> PROP_INI_DELAY =
		newProp("OccProfile.DELAY", 
			275670542901161L,
			cc(0.0, SI.SECOND), true, Intl.intl("Initial Delay"), "");
	 
	// legacy
	public static final List<Prop<?>> ALL_LEG_PROPS = Arrays.asList(
		PROP_NAME,
		PROP_DESC,
		PROP_COLOR,
		PROP_OCCMODEL,
		PROP_DIAMETER,
		PROP_MAXVEL,
		PROP_INI_DELAY);

	/**
	 * Keys are the Prop.key strings; values are of the matching property's type and are cast back
	 * in get.
	 */
	private Map<Object, Object> d_data;
	
	public boolean equals(Object obj)
	{
		return (obj==this) || (obj instanceof OccProfile
			&& d_data.equals(((OccProfile)obj).d_data));
	}
	
	// legacy
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// The map exists only after defaultReadObject, so defaults can be added only after this
		// call.
		in.defaultReadObject();
		initAll(d_data);
	}
	
	private static void initAll(Map<Object, Object> data)
	{
		for (Prop<?> prop : ALL_LEG_PROPS)
		{
			// Only an absent key is filled; a key stored with a null value keeps that null.
			if (!data.containsKey(prop.key)) data.put(prop.key, prop.defVal);
		}
	}
	
	// legacy
	@SuppressWarnings("unchecked")
	private <T> T get(Prop<T> legProp)
	{
		return (T)d_data.getOrDefault(legProp.key, legProp.defVal);
	}
	
	/**
	 * The shared type T links the legacy property and the current property, so the value passes
	 * across without a cast.
	 */
	private <T> void copyProp(merlin.data.egress.agents.OccProfile profile, Prop<T> legProp, merlin.data.egress.agents.OccProfile.Prop<T> currProp)
	{
		final T value = get(legProp);
		profile.setIfNotDefault(currProp, value);
	}
	
	protected Object readResolve() throws ObjectStreamException
	{
		// findProp's return value is discarded; this pass only logs keys not found among the
		// legacy properties.
		d_data.keySet().stream().forEach(OccProfile::findProp);

		final merlin.data.egress.agents.OccProfile prof =
			new merlin.data.egress.agents.OccProfile();
		
		copyProp(prof, PROP_NAME, merlin.data.egress.agents.OccProfile.PROP_NAME);
		copyProp(prof, PROP_DESC, merlin.data.egress.agents.OccProfile.PROP_DESC);
		copyProp(prof, PROP_COLOR, merlin.data.egress.agents.OccProfile.PROP_COLOR);
		copyProp(prof, PROP_DIAMETER, merlin.data.egress.agents.OccProfile.PROP_DIAMETER);
		copyProp(prof, PROP_MAXVEL, merlin.data.egress.agents.OccProfile.PROP_MAXVEL);
		// The model urn is not copied directly but converted to the current avatar form first.
		prof.setIfNotDefault(merlin.data.egress.agents.OccProfile.PROP_OCCMODEL,
							merlin.data.egress.agents.OccProfile.legacyConvertAvatars(get(PROP_OCCMODEL)));

		prof.setIfNotDefault(OccProfile.PROP_INI_DELAY, get(OccProfile.PROP_INI_DELAY));
		return prof;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> Prop<T> findProp(Object propName)
	{
		// Linear scan of the seven legacy properties; the first one whose key equals the name is
		// returned.
		for (Prop<?> prop : ALL_LEG_PROPS) {
			if (prop.key.equals(propName)) {
				return (Prop<T>)prop;
			}
		}
		
		System.err.println("Could not find legacy prop "+propName);
		return null;
	}

	/**
	 * Inherits the protected readResolve, so a stored Custom also resolves to a plain current
	 * OccProfile.
	 */
	public static class Custom extends OccProfile
	{
		private static final long serialVersionUID = -1345983822464480721L;
	}
}
