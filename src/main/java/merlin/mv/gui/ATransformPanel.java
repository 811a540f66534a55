/*
 * Builds the side panel for a transform manipulation from two sections. An optional mode section
 * chooses normal or copy mode, with a copy count and a randomize option. A completion section
 * holds transform and cancel buttons. Each section is an APropEditPanel that writes its control
 * values to the ATransformManip in updateToProps and reloads them in updateFromProps, refreshing
 * on the change keys passed to its super constructor. The constructor calls getXformName and adds
 * the mode section, but the completion section appears only when a subclass calls
 * addCompletionPanel.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JButton;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.ATransformManip;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.IntVR;

/**
 * Gui controls to perform and commit transform operations.
 */
public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T> {

	private static final long serialVersionUID = -7914506295464486913L;
	
	/**
	 * Called from the ATransformPanel constructor, which runs before subclass field initializers,
	 * so implementations must not depend on subclass instance fields.
	 */
	protected abstract String getXformName();

	private static class ModePanel extends APropEditPanel<ATransformManip> {
		private static final long serialVersionUID = 1942335034331146388L;
		private final guiRadioButton d_normalBtn = initButton(new guiRadioButton(Intl.intl("Normal Mode")));
		private final guiRadioButton d_copyBtn = initButton(new guiRadioButton(Intl.intl("Copy Mode")));
		private final guiIntField d_copiesFld;
		private final guiCheckBox d_randomizeCopiesCB;
		
		public ModePanel(MerlinData data, int maxCopies) {
			super(ATransformManip.COPY_MODE_CHANGED,
				  ATransformManip.RANDOMIZE_COPIES,
				  ATransformManip.CANCELLED,
				  ATransformManip.OBJS_TRANSFORMED);

			// The copy count range is built from 1 to maxCopies; with maxCopies of 1 the field
			// still exists but is left out of the layout below.
			d_copiesFld = initValueField(new guiIntField( IntVR.between(1, maxCopies, true, true)));
			d_randomizeCopiesCB = initButton(new guiCheckBox(Intl.intl("Randomize parameters of object copies")));
			d_randomizeCopiesCB.setToolTipText("<html>" +
				Intl.intl("Causes the copies of selected occupants to have randomized parameter values.<br>" +
					 "Copies of occupant sources will have randomized distributions of profiles, behaviors, and flowrates."));
			
			guiLabel copiesLbl = new guiLabel(Intl.intl("Copies") + ":");
			LinkStatus.link(d_copyBtn, d_copiesFld, copiesLbl, d_randomizeCopiesCB);
			new guiButtonGroup(d_normalBtn, d_copyBtn);
			
			final GridBagHelper gb = new GridBagHelper(this);
			gb.rowSpace = 1;
			gb.addRow(d_normalBtn, 0);
			// With maxCopies 1 the count can only be 1, so the copy row shows just the button.
			// With maxCopies 5, for example, the row adds the label and the count field.
			if (maxCopies > 1) {
				gb.addRow(d_copyBtn, copiesLbl, d_copiesFld);
			} else {
				gb.addRow(d_copyBtn, 0);
			}
			gb.addIdentRow(d_randomizeCopiesCB, 0);
		}

		@Override 
		protected void updateToProps(ATransformManip props) {
			// The three setters run between pause() and resume() on the manip; keep any new setter
			// inside that bracket.
			props.pause();
			props.setNumCopies( (Integer) d_copiesFld.getValue());
			props.setCopyMode( d_copyBtn.isSelected());
			props.setRandomizeCopies( d_randomizeCopiesCB.isSelected());
			props.resume();
		}
		
		@Override 
		protected void updateFromProps(ATransformManip props) {
			if (props.getCopyMode()) {
				d_copyBtn.setSelected(true);
			} else {
				d_normalBtn.setSelected(true);
			}
			d_copiesFld.setValue( props.getNumCopies());
			// Runs after the radio buttons are set above, so it reads the copy state just loaded.
			// Randomize is enabled only in copy mode and only when the selection, flattened to
			// ICompElement items accepted by MerlinUtil::canRandomize, leaves at least one item. A
			// selection with nothing randomizable disables it even in copy mode.
			d_randomizeCopiesCB.setEnabled(d_copyBtn.isSelected() && !MerlinUtil.flatten( props.getSelection(), ICompElement.class, MerlinUtil::canRandomize).isEmpty());
			d_randomizeCopiesCB.setSelected( props.getRandomizeCopies());
		}
	}
	
	/**
	 * Transform and cancel buttons whose label and enabled state are refreshed on the four manip
	 * change keys passed to super.
	 */
	private static class CompletionPanel extends APropEditPanel<ATransformManip> {
		private static final long serialVersionUID = 4870160017984996739L;
		private final JButton d_xformBtn, d_cancelBtn;
		private final String d_baseXformName;
		
		public CompletionPanel(String xformName) {
			super(ATransformManip.CANCELLED,
				  ATransformManip.OBJS_TRANSFORMED,
				  ATransformManip.TRANSFORM_CHANGED,
				  ATransformManip.COPY_MODE_CHANGED);
			d_baseXformName = xformName;
			
			// Starting with the longer "Copy/<name>" label means the equal width fixed below fits
			// both labels that updateFromProps switches between.
			d_xformBtn   = initButton(new JButton(getCopyModeName()), new IPropEditCommand() {
				@Override public void updateProp(Component c, boolean hardValidate) {
					// Passes an empty callback to transform; the transform work itself lives in
					// the manip.
					props().transform(c, ()-> {});
				}
			});
			d_cancelBtn = initButton(new JButton(Intl.intl("Cancel")), new IPropEditCommand() {
				@Override public void updateProp(Component c, boolean hardValidate) {
					props().cancel();
				}
			});
			
			int x = 0, y = 0;
			GridBagUtil.add(this, d_xformBtn , x, y, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST); y++;
			GridBagUtil.add(this, d_cancelBtn , x, y, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

			// Make sure we end up with identical size buttons
			final int btnHt = d_xformBtn.getPreferredSize().height;
			// Both buttons get the wider of the two preferred widths and the transform button's
			// height. For example, widths 90 and 70 become 90 for both.
			final int maxWidth = Math.max(d_xformBtn.getPreferredSize().width, d_cancelBtn.getPreferredSize().width);
			Dimension size = new Dimension(maxWidth, btnHt);
			d_xformBtn.setPreferredSize(size);
			d_cancelBtn.setPreferredSize(size);
		}

		private String getCopyModeName() {
			return Intl.intl("Copy") + "/" + d_baseXformName;
		}
		
		@Override
		protected void updateFromProps(ATransformManip props) {
			d_xformBtn.setEnabled(props.isTransformValid());
			d_cancelBtn.setEnabled(true);
			// Normal mode shows the bare transform name; copy mode prefixes it with "Copy/".
			String xformName = !props.getCopyMode() ? d_baseXformName : getCopyModeName();
			d_xformBtn.setText(xformName);
		}
	}
	
	private final MerlinData d_data;
	private final ModePanel d_modePnl;
	private final CompletionPanel d_completionPanel;

	public ATransformPanel(MerlinData data, int maxAllowableCopies) {
		super();
		d_data = data;
		d_completionPanel = new CompletionPanel(getXformName());
		// A value of 0 or less omits the mode section and leaves d_modePnl null; a value of 1
		// shows the section without the count field.
		if (maxAllowableCopies > 0) {
			d_modePnl = new ModePanel(d_data, maxAllowableCopies);
			addSection(d_modePnl);
		} else {
			d_modePnl = null;
		}
	}
	
	/**
	 * Adds a separator and then the completion section; a subclass that never calls this shows no
	 * transform or cancel buttons.
	 */
	protected void addCompletionPanel() {
		addSeparator();
		addSection(d_completionPanel);
	}
}
