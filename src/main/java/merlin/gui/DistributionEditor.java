/*
 * Edits a weighted distribution (an urn) over objects of type T, taken from a composite tree plus
 * optional extra objects, and shows it as a one-line summary in an HTML label whose callback runs
 * editValue. editValue gives the dialog one weight per available object and stores the accepted
 * result as a new urn. updateAvailable rebuilds the available list, drops weights for objects no
 * longer in it, tops up the first object when the weights fall short of one, and redraws the
 * summary. It is rerun whenever data events affect the edited class.
 */
package merlin.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.value.APopupValEditor;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class DistributionEditor<T extends IMerlinObj> extends APopupValEditor<IUrn<T>> implements IEventObserver
{
	private static final long serialVersionUID = 1L;
	/**
	 * Above this many available objects, and only with at least one nonzero weight, editValue
	 * passes true as the dialog's last flag.
	 */
	private static final int SHOW_SEL_CROSSOVER = 10;
	
	private final MerlinData d_data;
	private boolean d_modified = false;
	private final JEditorPane d_editor;
	
	private final String d_desc;
	// NB: composite elements, NOT objects of type T
	private final Composite<? extends ICompElement> d_root;
	private final Class<T> d_clazz;
	private final Predicate<T> d_filter;
	
	/**
	 * Rebuilt by updateAvailable and read by editValue and updateDesc: filtered tree members
	 * sorted by name, preceded by any extra objects.
	 */
	private List<T> d_availObjs;
	
	// Supplies objects shown in the distribution editor in addition to those
	// found in d_root
	private Function<MerlinData, Collection<T>> d_getExtraObjs;
	
	public DistributionEditor(
		final MerlinData md, final String desc,
		final Composite<? extends ICompElement> root,
		final Class<T> clazz, final Predicate<T> availFilter)
	{
		super(IUrn.class);
		d_data = md; d_desc = desc; d_root = root; d_clazz = clazz;
		// A null filter admits every object of the class.
		d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
		d_editor = guiUtil.getHtmlLabel("", e -> editValue());
		
		final GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.finalizeRows();
		
		d_data.getEvents().addObserver(this);
		updateAvailable();
		
		d_editor.setPreferredSize(new Dimension(160,
			d_editor.getPreferredSize().height));
		
		// Start from an empty urn; the following updateAvailable gives the first available object
		// the whole weight of 1, since the empty total of 0 is below one.
		setValue(UrnUtil.newUrn(Collections.emptyMap()));
		updateAvailable();
		setModified(false);
	}

	@Override
	public void add(final GridBagHelper gb)
	{
		gb.addRow(d_editor, 1.d);
	}

	@Override
	public boolean editValue()
	{
		final IUrn<T> val = (IUrn<T>)getValue();
		updateAvailable();
		final boolean showSelDef = d_availObjs.size() > SHOW_SEL_CROSSOVER && val != null &&
			val.getWeights().values().stream().anyMatch(d -> d != 0);
		// Build the dialog model from the current weights
		final List<Pair<Double, T>> modelData = new ArrayList<>();
		// Each available object gets one entry in list order, with 0 where it has no weight;
		// weights for objects outside the list are not passed to the dialog.
		if(!d_availObjs.isEmpty())
		{
			final Map<T, Double> valuesMap = val != null ? val.getWeights() : Collections.<T, Double>emptyMap();
			for(final T obj : d_availObjs)
			{
				if(valuesMap.get(obj) != null)
					modelData.add(new Pair<>(valuesMap.get(obj), obj));
				else
					modelData.add(new Pair<>(0d, obj));
			}
		}
		final Window parent = (Window)SwingUtilities.getAncestorOfClass(Window.class, this);
		final DistributionDialog<T> dlg = new DistributionDialog<>(parent,
			d_desc, modelData, d_root, d_getExtraObjs, showSelDef);
		applyButtonLabels(dlg);
		// 1 = dialog accepted
		if(dlg.doModal() != 1) return(false);
		
		// Reached only on acceptance; the dialog's data replaces the whole urn.
		setValue(UrnUtil.newUrn(dlg.getDistributionData()));
		return(true);
	}

	@Override
	public void update(final Events events)
	{
		// Refresh when objects of the edited type change
		if(events.isAffected(d_clazz))
			updateAvailable();
	}
	
	/** Update the list of selectable objects */
	public void updateAvailable()
	{
		d_availObjs = getAllAvailableObjs();
		
		final IUrn<T> val = (IUrn<T>)getValue();
		if(val != null && !d_availObjs.isEmpty())
		{
			// Ensure that the data is normalized
			final Map<T, Double> weights = val.getWeights();
			final Map<T, Double> distribution = new LinkedIdentityHashMap<>(weights);
			// Only weights whose keys are still available are kept, so removed or filtered-out
			// objects lose their share.
			distribution.keySet().retainAll(new IdentityHashSet<>(d_availObjs));
			double total = sum(distribution.values());
			// When the kept weights sum below one (within 1e-6), the first available object
			// absorbs the shortfall; a total above one is left alone. Example: A=0.3, B=0.2 with A
			// first gives total 0.5, minus A's 0.3 leaves 0.2, so A becomes 0.8 and the sum is 1.
			if(theUtil.lt(total, 1.d, 1e-6))
			{
				assert(!d_availObjs.isEmpty());
				final T firstObj = d_availObjs.get(0);
				final double fracForFirst = distribution.containsKey(firstObj)
					? distribution.get(firstObj) : 0;
				total -= fracForFirst;
				final double remain = 1d - total;
				distribution.put(firstObj, remain);
			}
			setValue(UrnUtil.newUrn(distribution));
		}

		// The summary is redrawn even when the value is null or nothing is available.
		updateDesc();
	}
	
	public void setExtraObjs(final Function<MerlinData, Collection<T>> getExtraObjs)
	{
		d_getExtraObjs = getExtraObjs;
	}
	
	private static double sum(final Collection<Double> values)
	{
		double total = 0;
		for(final double frac : values)
			total += frac;
		return(total);
	}

	@Override
	public void setModified(final boolean modified)
	{
		d_modified = modified;
		super.setModified(modified);
	}
	
	@Override
	public boolean isModified()
	{
		return(d_modified);
	}
	
	private List<T> getAllAvailableObjs()
	{
		List<T> all = new ArrayList<>();
		for(final T obj : d_root.getDeepMembers(d_clazz))
		{
			if(d_filter.test(obj))
				all.add(obj);
		}
		
		// Sorting happens before the extras are prepended, so the extras keep the supplier's
		// order.
		Collections.sort(all, ObjSorter.INSTANCE);

		if(d_getExtraObjs != null)
		{
			// Extra objects come from the tree's domain, must pass the same filter, and are listed
			// ahead of the tree members.
			final List<T> allObjs = new ArrayList<>(theUtil.filter(
				d_getExtraObjs.apply((MerlinData)d_root.getDomain()), d_filter));
			allObjs.addAll(all);
			all = allObjs;
		}

		return(all);
	}
	
	public List<T> getAvailable()
	{
		return(d_availObjs);
	}
	
	/**
	 * Replaces the list without the normalization updateAvailable applies; the next
	 * updateAvailable rebuilds it from the tree.
	 */
	public void setAvailable(final List<T> avail)
	{
		d_availObjs = avail;
		updateDesc();
	}

	@Override
	public void loadValue(final IUrn<T> value)
	{
		updateDesc();
	}

	@Override
	protected IUrn<T> saveValue()
	{
		return((IUrn<T>)getValue());
	}
	
	/**
	 * Orders objects by name ignoring case; the single raw-typed instance serves every T.
	 */
	private static class ObjSorter<T extends IMerlinObj> implements Comparator<T>
	{
		public static final ObjSorter<IMerlinObj> INSTANCE = new ObjSorter<>();
		
		@Override
		public int compare(final T o1, final T o2)
		{
			final int val = MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2)); 
			return(val);
		}
	}
	
	protected void updateDesc()
	{
		String desc = null;
		
		final Map<T, Double> dist = getValue() != null ? ((IUrn<T>)getValue()).getWeights() : null;
		// No value reads as mixed, an empty map as none, and a single entry as that object's name
		// whatever its weight.
		if(dist == null)
			desc = Intl.intl("[mixed]");
		else if(dist.isEmpty())
			desc = Intl.intl("[none]");
		else if(dist.size() == 1)
			desc = MerlinUtil.getName(dist.keySet().iterator().next());
		else
		{
			// Sort by fraction and add to list
			final List<T> objList = new ArrayList<>(dist.keySet());
			// Larger fractions first, ties by name; e.g. A=0.25, B=0.75 renders as "75.0% B; 25.0%
			// A".
			Collections.sort(objList, new Comparator<T>()
			{
				@Override
				public int compare(final T o1, final T o2)
				{
					final double frac1 = dist.get(o1), frac2 = dist.get(o2);
					int comp = Double.compare(frac2, frac1);
					if(comp != 0) return(comp);
					
					comp = MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
					return(comp);
				}
			});
			
			desc = "";
			for(final T obj : objList)
			{
				if(!desc.isEmpty())
					desc += "; ";
				desc += String.format(Intl.intl("%.1f%% %s"), dist.get(obj) * 100.d,
					MerlinUtil.getName(obj));
			}
		}
		
		final FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		// Shortened to 150 with the label's font metrics before any HTML is added, so markup does
		// not count toward the limit.
		String displayDesc = guiUtil.shorten(desc, 150, fm);
		final boolean isShortened = !displayDesc.equals(desc);
		// Shown as a link only when there is a choice to make: more than one available object, or
		// an empty distribution while objects exist.
		if(d_availObjs.size() > 1 || (dist != null && dist.isEmpty() && !d_availObjs.isEmpty()))
			displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		
		d_editor.setText(displayDesc);
		// The full text becomes the tooltip only when shortening cut it.
		if(isShortened) d_editor.setToolTipText(desc);
		else d_editor.setToolTipText(null);
	}

	@Override
	public void setPreferredSize(final Dimension preferredSize)
	{
		super.setPreferredSize(preferredSize);
		updateDesc();
	}
}
