package merlin.gui.filter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Pair;

/**
 * Util object to edit an attribute restriction
 * 
 */
public class ObjRestrictionEditorComponents<ModeT, ObjT> {

	/**
	 * @param <DataT> the (object-) type this chooser accepts
	 * @param md The MerlinData used for the filter context
	 * @param chooserLbl Chooser title
	 * @param objType the type of objects this chooser should accept
	 * @param objRoot Root item in the filter context
	 * @param allowedObjs a filter predicate
	 * @return A SetChooser set to appropiate settings.
	 */
	public static <DataT extends IMerlinObj> SetChooser<DataT> newChooser(MerlinData md, String chooserLbl, Class<DataT> objType,
			Composite<?> objRoot, Predicate<? super DataT> allowedObjs) {
		// The 1 passed here is a chooser setting whose meaning is not visible in this file; "none"
		// is the text shown for an empty selection.
		return new SetChooser<>(md, chooserLbl, Intl.intl("none"), 1, objRoot, objType, allowedObjs);
	}

	public final Class<ObjT> clazz;

	public final guiLabel d_compLbl;
	public final guiComboBox<ModeT> d_modeCB;
	public final IValEditor<Set<ObjT>> d_chooser;
	public final guiComboBox<Boolean> d_acceptCB;

	public final ModeT d_fromListMode;

	/**
	 * @param compLbl Component label (short description of the choice component)
	 * @param objType Type of the objects that can be chosen
	 * @param objsChooser the interface to the set chooser
	 * @param restrFormat Restriction format for the combo box
	 * @param fromListMode the mode in which the objects are chosen from the list
	 * @param allowedModes restrictions modes to be allowed
	 */
	public ObjRestrictionEditorComponents(String compLbl, Class<ObjT> objType, IValEditor<Set<ObjT>> objsChooser,
			Function<ModeT, Pair<String, String>> restrFormat, ModeT fromListMode, @SuppressWarnings("unchecked") ModeT... allowedModes) {

		clazz = objType;

		d_fromListMode = fromListMode;

		// A null label is allowed and means the row is laid out without a label column.
		d_compLbl = compLbl != null ? new guiLabel(compLbl) : null;
		// A null mode stands for a mixed or unset selection and is shown as "<mixed>" rather than
		// passed to restrFormat, which need not handle null.
		d_modeCB = guiUtil.newCombo(mode -> {
			if (mode == null) {
				return new Pair<String, String>("<mixed>", null);
			} else {
				return restrFormat.apply(mode);
			}
		}, allowedModes);
		d_chooser = objsChooser;
		d_acceptCB = guiUtil.newCombo(true, Intl.intl("Accept"), false, Intl.intl("Reject"));

		// accept/reject and the chooser only apply to the from-list mode
		Runnable updateVis = () -> {
			// Identity comparison is deliberate: modes are matched by reference, so fromListMode
			// must be one of the allowedModes instances.
			boolean visible = d_modeCB.getSelectedItem() == d_fromListMode;
			d_acceptCB.setVisible(visible);
			d_chooser.getComponent().setVisible(visible);
		};

		d_modeCB.addItemListener((e) -> {
			updateVis.run();
		});

		// Runs once so the initial visibility matches the initial selection before any item event
		// fires.
		updateVis.run();

		d_comm = new Comm();
		// Combo boxes fire a DESELECTED and a SELECTED event per change; forwarding only SELECTED
		// notifies observers once per change.
		ItemListener comboListener = (e) -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				d_comm.itemStateChanged(e);
			}
		};
		d_modeCB.addItemListener(comboListener);
		d_acceptCB.addItemListener(comboListener);
		d_chooser.addValueListener((e) -> {
			d_comm.touch(e);
		});
	}

	private final Comm d_comm;

	public Comm getComm() {
		return d_comm;
	}

	/**
	 * Adds the components to the given grid bag layout helper
	 * 
	 * @param gb to add the components to
	 */
	public void addToLayout(GridBagHelper gb) {
		// Fixed preferred size keeps the row width stable while the accept combo and chooser are
		// hidden outside the from-list mode.
		Dimension d = new Dimension(220, 24);
		guiPanel doorPlaceHolder = new guiPanel();
		doorPlaceHolder.setPreferredSize(d);
		GridBagHelper tempGB = new GridBagHelper(doorPlaceHolder);
		tempGB.addRow(new Object[] { d_acceptCB, d_chooser.getComponent(), new double[] { 1., 0. } });

		if (d_compLbl != null) {
			gb.addRow(new Object[] { d_compLbl, d_modeCB, doorPlaceHolder, new double[] { 1., 0. } });
		} else {
			gb.addRow(new Object[] { d_modeCB, doorPlaceHolder, new double[] { 1., 0. } });
		}
	}

	/**
	 * Adds the components to the given panel
	 * 
	 * @param basePanel the guiPanel to add the components to
	 */
	public void addToLayout(guiPanel basePanel) {
		Dimension d = new Dimension(220, 24);
		guiPanel doorPlaceHolder = new guiPanel();
		doorPlaceHolder.setPreferredSize(d);
		GridBagHelper tempGB = new GridBagHelper(doorPlaceHolder);
		tempGB.addRow(new Object[] { d_acceptCB, d_chooser.getComponent(), new double[] { 1., 0. } });

		// An existing MigLayout is kept so earlier rows survive; any other layout is replaced,
		// which drops its constraints.
		if (!basePanel.getLayout().getClass().equals(MigLayout.class)) {
			basePanel.setLayout(new MigLayout("insets 0"));
		}

		if (d_compLbl != null) {
			basePanel.add(d_compLbl, "grow");
			basePanel.add(d_modeCB, "grow");
			basePanel.add(doorPlaceHolder, "grow, span, wrap");
		} else {
			basePanel.add(d_modeCB, "grow");
			basePanel.add(doorPlaceHolder, "grow, span, wrap");
		}
	}

	/**
	 * Validates the data from this editor.
	 * 
	 * @param parent the parent component (for messages, for example)
	 * @param allowWarn if true, the data may issue a warning (for example if data is empty)
	 * @param allowEdit if true, the data may be changed to correct for it to be valid
	 * @return true if the data in this editor is valid, or rather false if data needs to be entered.
	 */
	public boolean validateData(Component parent, boolean allowWarn, boolean allowEdit) {
		// Only an empty mode selection (the "<mixed>" state) is rejected; allowEdit has no effect
		// here.
		if (d_modeCB.getSelectedItem() == null) {
			if (allowWarn) {
				JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent), Intl.intl("An empty selection is not allowed."),
						Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
			}
			return false;
		}

		return true;
	}

	/**
	 * Load the provided data into the editor.
	 * 
	 * @param mode
	 * @param accepted
	 * @param fromListObjs
	 */
	public void load(ModeT mode, boolean accepted, Set<ObjT> fromListObjs) {
		if (mode == null) {
			// Index -1 clears the selection, putting the combo into the null "<mixed>" state.
			d_modeCB.setSelectedIndex(-1);
		} else {
			d_modeCB.setSelectedItem(mode);
		}
		d_acceptCB.setSelectedItem(accepted);
		d_chooser.setValue(fromListObjs);
	}

	/**
	 * Save/commit the data of the editor
	 * 
	 * @return the entered data
	 */
	@SuppressWarnings("unchecked")
	public Data save() {
		ModeT mode = (ModeT) d_modeCB.getSelectedItem();

		// Outside the from-list mode the accept flag and chosen objects are ignored and normalised
		// to accept with an empty set, so stale chooser contents are never saved.
		if (mode == d_fromListMode) {
			return new Data(mode, (Boolean) d_acceptCB.getSelectedItem(), d_chooser.getValue());
		} else {
			return new Data(mode, true, Collections.emptySet());
		}
	}

	/**
	 * The selected data, incl. the shared selection mode between the view and the model
	 * 
	 */
	public class Data {
		public final ModeT mode;
		public final boolean accepted;
		public final Set<ObjT> objs;

		public Data(ModeT mode, boolean accepted, Set<ObjT> objs) {
			this.mode = mode;
			this.accepted = accepted;
			this.objs = objs;
		}
	}
}
