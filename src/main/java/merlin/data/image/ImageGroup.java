package merlin.data.image;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/** The group of background images in the imported geometry. */
public class ImageGroup extends GeomComposite<RasterImage> {
	/** The id older files are mapped to when they are read (see MerlinOIS). */
	static final long serialVersionUID = 9212342643049677319L;

	/**
	 * Members may be raster images or nested image groups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(RasterImage.class, ImageGroup.class);

	public ImageGroup() {
		this(Intl.intl("Background Images"));
	}

	public ImageGroup(String name) {
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		// Subgroups are image groups too, so they accept the same members.
		return new ImageGroup(name);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Image Group");
	}
}
