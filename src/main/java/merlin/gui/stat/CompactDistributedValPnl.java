/*
 * Shows a distributed value as a single clickable link, shortened when needed, and edits it in a
 * modal dialog. Clicking the link calls editValue. That seeds a VerboseDistributedValEditor with
 * the current value and, on accept, stores its result with setValue. loadValue then renders the
 * text that is shown. The constructors differ only in their defaults: a range above zero in the SI
 * unit for the unit code, and every distribution type unless an option set or a type predicate is
 * given.
 */
package merlin.gui.stat;

import java.awt.FontMetrics;
import java.util.EnumSet;
import java.util.function.Predicate;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.gui.guiUtil;
import merlin.gui.value.APopupValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.IDistributedVal;

public class CompactDistributedValPnl extends APopupValEditor<IDistributedVal<UnitDouble>> {

	private static final long serialVersionUID = 1L;

	private final String d_name;

	private final JEditorPane d_editor;

	private final int d_unit;

	private final UnitDoubleVR d_range;

	/**
	 * Filter on distribution classes, handed to the dialog editor to decide which types it offers;
	 * EnumSet options are turned into this predicate by getTypeTest.
	 */
	private final Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> d_options;

	/**
	 * Kept here as well as in the superclass, so that isModified reports true once a value has
	 * been edited in the dialog, whatever the superclass tracks.
	 */
	private boolean d_modified = false;

	public CompactDistributedValPnl(String name, int unit) {
		this(name,unit,UnitDoubleVR.above(0.0, SIUS.unit(unit), true));
	}
	
	public CompactDistributedValPnl(String name, int unit, UnitDoubleVR range) {
		this(name,unit,range,VerboseDistributedValEditor.OPT_ALL);
	}
	
	public CompactDistributedValPnl(String name, int unit, UnitDoubleVR range, EnumSet<VerboseDistributedValEditor.Type> options) {
		this(name,unit,range,VerboseDistributedValEditor.getTypeTest(options));
	}
	
	public CompactDistributedValPnl(String name, int unit, UnitDoubleVR range, Predicate<? super Class<? extends IDistributedVal<UnitDouble>>> options) {
		super(IDistributedVal.class);
		
		d_options = options;
		d_unit = unit;
		d_name = name;
		d_range = range;
		
		// Starts with empty text; its link action opens the edit dialog, and it is the only
		// control the panel lays out.
		d_editor = guiUtil.getHtmlLabel("",e -> {editValue();});

		GridBagHelper gb = new GridBagHelper(this,false);
		add(gb);
		gb.finalizeRows();
		
		// Fills the label from the current value, so the text is present from construction on.
		loadValue(getValue());
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.addRow(new Object[]{d_editor});
	}
	
	@Override
	public void setModified(boolean modified) {
		d_modified = modified;
		super.setModified(modified);
	}
	
	@Override
	public boolean isModified() {
		return d_modified || super.isModified();
	}
	
	@Override
	public boolean editValue() {
		final VerboseDistributedValEditor pnl = new VerboseDistributedValEditor(d_unit,true,d_options,d_range);

		// The dialog is titled with d_name. A doModal result of 1 counts as acceptance; any other
		// result leaves the value untouched and returns false.
		guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, 9);
		applyButtonLabels(dlg);
		
		GridBagHelper bg = new GridBagHelper(dlg.getDialogPane());
		bg.addRow(new Object[]{pnl});
		bg.finalizeRows();
		
		pnl.setValue(getValue()); //TODO need to clone first?
		
		if (dlg.doModal() == 1) {
			// Marked before setValue, so listeners told of the new value already see it modified.
			setModified(true);
			setValue(pnl.getValue()); //TODO need to clone first?
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void loadValue(IDistributedVal<UnitDouble> c) {
		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		
		String str = format(c);
 
		// Cuts the text to a limit of 100, measured with the label's own font metrics; when that
		// changes the text, the full version goes into the tooltip instead.
		String shortened = guiUtil.shorten(str, 100, fm);
		
		// Wrapping the text in an anchor makes the label render it as a link, which is what the
		// handler given in the constructor reacts to.
		String lblStr = "<html><a href=\"blank\">" + shortened + "</a></html>";
		
		d_editor.setText(lblStr);
		if( ! str.equals(shortened) )
			d_editor.setToolTipText(str);
		else
			d_editor.setToolTipText(null);
		
		// A load, including the initial one in the constructor, does not mark the panel modified.
		revalidate();
	}
	
	@Override
	protected IDistributedVal<UnitDouble> saveValue() {
		// The panel has no input fields of its own to read back, so the saved value is whatever
		// editValue last stored with setValue.
		return getValue();
	}
	
	public static String format(IDistributedVal<UnitDouble> curve) {
		// A null value is shown as the localized text [mixed]; any other value uses the
		// description from guiCurveUtil.format.
		if( curve == null ) return Intl.intl("[mixed]"); //$NON-NLS-1$
		String desc = guiCurveUtil.format(curve);
		return desc;
	}

}
