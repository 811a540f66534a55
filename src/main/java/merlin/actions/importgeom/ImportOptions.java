/*
 * Holds the options for one import run in a wrapped PropertySet. It also rebuilds the lazy
 * material cache supplier whenever NEW_MODEL changes or reset picks a new file. After cleanup,
 * MAT_CACHE falls back to its default supplier, which returns null.
 */
package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.data.material.MaterialCache;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class ImportOptions implements IPropertySet
{
	public static final Prop<File> FILE = new Prop<>("ImportOptions.FILE", null);
	public static final Prop<MerlinData> MD = new Prop<>("ImportOptions.MD", null);
	public static final Prop<Boolean> NEW_MODEL = new Prop<>("ImportOptions.NEW_MODEL", true);
	public static final Prop<Supplier<MaterialCache>> MAT_CACHE = new Prop<>("ImportOptions.MAT_CACHE",
			() -> (MaterialCache)null);      // supplier is used to ensure lazy evaluation

	private final IPropertySet d_props = new PropertySet();

	public ImportOptions(MerlinData md)
	{
		d_props.set(MD, md);
		resetMaterialCache();

	}

	/**
	 * The cache is built on the first supplier call and reused afterwards. The one-element array
	 * lets the lambda store it, and the lock keeps concurrent first calls from building two. When
	 * NEW_MODEL is true, only the model's permanent materials are offered; otherwise all of them
	 * are.
	 */
	private void resetMaterialCache()
	{
		// need to delay creation of cache to ensure NEW_MODEL is set before calling
		MaterialCache[] cache = new MaterialCache[1];
		d_props.set(MAT_CACHE, () ->
		{
			synchronized (cache)
			{
				if (cache[0] == null)
				{
					Predicate<Material> matFilter = d_props.get(NEW_MODEL)
							? mat -> d_props.get(MD).materials.isPermanent(mat)
							: Filters.acceptAll();

					Collection<Material> availableMats = MerlinUtil.flatten(d_props.get(MD).materials.getChildren(),
							Material.class, matFilter);
					cache[0] = new MaterialCache(availableMats);
				}
				return cache[0];
			}
		});
	}

	public void reset(File file) throws IOException
	{
		d_props.set(FILE, file);
		resetMaterialCache();
	}

	public void cleanup()
	{
		d_props.remove(FILE);
		d_props.remove(MAT_CACHE);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		// Setting a value equal to the current one returns early, so re-setting NEW_MODEL keeps
		// the existing cache.
		if (Objects.equals(d_props.get(prop), val))
		{
			return;
		}
		d_props.set(prop, val);
		if (prop == NEW_MODEL)
		{
			resetMaterialCache();
		}
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		if (!isDefined(prop))
		{
			return;
		}
		d_props.remove(prop);
		if (prop == NEW_MODEL)
		{
			resetMaterialCache();
		}
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}
}
