/*
 * Stores a chosen video compressor and its settings in TeciProps under keys prefixed by the set
 * name, and restores them later. The constructor builds one description key plus three PrefInfo
 * pairs, each linking a compressor property to its preference key. save writes the description and
 * every setting the compressor supports; load picks the compressor whose description matches the
 * stored one and copies the stored settings back into it.
 */
package results.nativebuffered.mv;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.video.IVideoCompressor;

public class VideoCompressorPrefs
{
	private final TypedProp<String> DESCRIPTION;

	private final PrefInfo<UnitDouble> QUALITY;
	private final PrefInfo<UnitDouble> DATARATE;
	private final PrefInfo<Integer> KEYFRAME_INTERVAL;

	private final List<PrefInfo<?>> d_all;

	public VideoCompressorPrefs(String setName)
	{
		// With a set name of "movie", for example, the description key becomes
		// "movie.compressor.name".
		DESCRIPTION = newPref(setName, IVideoCompressor.DESCRIPTION, "compressor.name");

		QUALITY = newPrefInfo(setName, IVideoCompressor.QUALITY, "compressor.quality");
		DATARATE = newPrefInfo(setName, IVideoCompressor.DATARATE, "compressor.datarate");
		KEYFRAME_INTERVAL = newPrefInfo(setName, IVideoCompressor.KEYFRAME_INTERVAL, "compressor.frameinterval");

		// The description is left out of d_all because it identifies the compressor instead of
		// being copied onto it.
		d_all = Arrays.asList(QUALITY, DATARATE, KEYFRAME_INTERVAL);
	}

	///////////////////////////////////////////////////////////////////////
	//  internal types
	///////////////////////////////////////////////////////////////////////

	private static class PrefInfo<T>
	{
		public final TypedProp<T> pref;
		public final RWProp<T> cprop;

		public PrefInfo(TypedProp<T> pref, RWProp<T> cprop)
		{
			this.pref = pref;
			this.cprop = cprop;
		}
	}

	///////////////////////////////////////////////////////////////////////
	//  internal functions
	///////////////////////////////////////////////////////////////////////

	private static <T> PrefInfo<T> newPrefInfo(String setName, RWProp<T> cprop, String prefName)
	{
		return new PrefInfo<>
		(
			newPref(setName, cprop, prefName),
			cprop
		);
	}

	private static <T> TypedProp<T> newPref(String setName, RProp<T> cprop, String prefName)
	{
		String key = setName + "." + prefName;
		// The preference takes the property's default value when it has one; otherwise it is built
		// from the property's type alone.
		return (cprop.defVal == null ? new TypedProp<>(key, cprop.type) : new TypedProp<>(key, cprop.defVal));
	}

	///////////////////////////////////////////////////////////////////////
	//  functions
	///////////////////////////////////////////////////////////////////////

	public void save(TeciProps prefs, IVideoCompressor compressor)
	{
		if (compressor == null)
		{
			// A null compressor clears the stored description, so a later load returns null.
			prefs.remove(DESCRIPTION);
			return;
		}

		prefs.set(DESCRIPTION, compressor.get(IVideoCompressor.DESCRIPTION));
		for (PrefInfo pref : d_all)
		{
			// Unsupported settings are skipped, leaving whatever value was stored for them before.
			if (compressor.isSupported(pref.cprop))
				prefs.set(pref.pref, compressor.get(pref.cprop));
		}
	}

	public IVideoCompressor load(TeciProps prefs, List<IVideoCompressor> compressors)
	{
		// An empty compressor list, or a missing or empty stored description, yields null.
		if (compressors.isEmpty())
			return null;

		String cname = prefs.get(DESCRIPTION);
		if (cname == null || cname.isEmpty())
			return null;

		Optional<IVideoCompressor> initCompressor =
			compressors.stream()
			.filter(c -> c.get(IVideoCompressor.DESCRIPTION).equals(cname))
			.findFirst();

		initCompressor.ifPresent(c -> initCompressor(c, prefs));

		return initCompressor.orElse(null);
	}

	private void initCompressor(IVideoCompressor compressor, TeciProps props)
	{
		for (PrefInfo pref : d_all)
		{
			if (compressor.isSupported(pref.cprop))
				compressor.set(pref.cprop, props.get(pref.pref));
		}
	}
}
