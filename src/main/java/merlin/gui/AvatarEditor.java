/*
 * Edits a set of avatars as a single button whose HTML label lists the chosen names. Clicking the
 * button opens an AvatarChooser, created on first use and then reused, seeded with the current
 * value; only an accepted dialog writes the chooser's value back. Option bits control
 * multi-select, the hidden (null) entry and the shape avatar. loadValue renders sorted, escaped
 * names or a placeholder, and saveValue returns the held value.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.util.BitOptions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Editor for {@link IAvatar} object.
 */
public class AvatarEditor extends AValEditor<Property<IUrn<IAvatar>>> {

	private static final long serialVersionUID = -2561265429589894624L;
	
	/**
	 * The flag indicating multiple selection is accepted.
	 */
	public final static int OPT_MULTI_SELECT = 1;
	/**
	 * The flag indicating the null model is accepted; .e.g, invisible.
	 */
	public final static int OPT_NULL_AVATAR = 2;
	/**
	 * The flag indicating the {@link ShapeAvatar} is accepted.
	 */
	public final static int OPT_SHAPE_AVATAR = 4;
	
	
	private final HTMLBtn d_btn;
	private AvatarChooser d_chooser;
	private final BitOptions d_options;
	

	/**
	 * Initiate class.
	 * @param options options as defined by the OPT_xxx constants
	 * @param type the avatar type
	 */
	public AvatarEditor(int options, ResourceAvatar.Type type) {
		
		super(IUrn.class);
		d_options = new BitOptions(options);
		d_btn = new HTMLBtn("");
		// Created on the first click and reused, so the avatar list and its images are built only
		// once.
		d_chooser = null;
		d_btn.addActionListener(e -> {
			if ( d_chooser == null ) {
				Window parent = e.getSource() instanceof Component ?
						SwingUtilities.getWindowAncestor((Component)e.getSource()) : null;
				// At least one avatar must always be chosen.
				int min = 1;
				// Integer.MAX_VALUE leaves multi-select without any practical upper limit.
				int max = d_options.get(OPT_MULTI_SELECT) ? Integer.MAX_VALUE : 1;
				d_chooser = new AvatarChooser(parent, min, max, options, type);
			}
			d_chooser.setValue((Property<IUrn<IAvatar>>)getValue());
			// The chooser's value is written back only when doModal returns 1; any other result
			// keeps the current value.
			if ( d_chooser.doModal() == 1 ) {
				setValue(d_chooser.getValue());
			}
		});
		d_btn.setPreferredWidth(100);
		d_btn.setWrapEnabled(false);
		GridBagHelper gb = new GridBagHelper(this);
		add(gb);
		gb.nextRow();
	}

	/**
	 * Comparator for avatar models so that they appear grouped in a nice order
	 */
	static public class AvatarComparator implements Comparator<IAvatar> {

		@Override
		public int compare(IAvatar o1, IAvatar o2) {
			
			// The order is null first, then ShapeAvatar, then names compared ignoring case; for
			// example: hidden, shape, "alpha", "Beta".
			boolean o1null = o1 == null;
			boolean o2null = o2 == null;
			
			if ( o1null && o2null ) {
				return 0;
			} else if ( o1null ) {
				return -1;
			} else if ( o2null ) { 
				return 1;
			}
			
			boolean o1shape = o1 instanceof ShapeAvatar;
			boolean o2shape = o2 instanceof ShapeAvatar;
			if ( o1shape && o2shape ) {
				return 0;
			} else if ( o1shape ) {
				return -1;
			} else if ( o2shape) {
				return 1;
			}
			return o1.getName().compareToIgnoreCase(o2.getName());

		}
	}
	
	@Override
	public void add(GridBagHelper gb) {
		gb.add(d_btn,1.0);
	}

	@Override
	protected void loadValue(Property<IUrn<IAvatar>> value) {
		if ( value.isUniform() ) {
			List<IAvatar> values = new ArrayList<>();
			value.get().getUnique(values);
			Collections.sort(values, new AvatarComparator());
			Collection<String> names = theUtil.map(values,(IAvatar a) -> {
				if ( a ==  null ) {
					// The angle brackets are entity-escaped because the button renders HTML; real
					// names go through escapeHTML for the same reason.
					return "&lt;" + Intl.intl("hidden") + "&gt;"; 
				} else {
					return guiUtil.escapeHTML(a.getName());
				}
			});
			// An empty uniform value shows a "none" placeholder instead of a blank label.
			String txt = values.isEmpty() ? "&lt;" + Intl.intl("none") + "&gt;" :
				String.join(", ", names);
			d_btn.setText(txt);
		} else {
			// A non-uniform value shows a "multiple" placeholder.
			d_btn.setText("&lt;" + Intl.intl("multiple") + "&gt;");
		}
	}

	@Override
	protected Property<IUrn<IAvatar>> saveValue() {
		// Returns the value already held, since the click handler stores the chooser's result with
		// setValue.
		return (Property<IUrn<IAvatar>>)getValue();
	}

}
