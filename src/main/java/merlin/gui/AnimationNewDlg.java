/*
 * Builds the modal dialog that collects what is needed to create an animation: a name plus either
 * an existing animation to copy or a type, tags, clip file and base-pose settings. The constructor
 * creates the fields, wires which ones follow the Based On and base-pose checkboxes, and lays out
 * the rows, hiding the Based On row when an import file is given. After the dialog closes, callers
 * read the result through getName and getBaseObject. getBaseObject returns the chosen animation
 * when Based On is ticked; otherwise it builds a fresh Animation from the field values.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.animation.AAnimationClip;
import merlin.data.animation.AnimDirection;
import merlin.data.animation.AnimRetargetMode;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;

public class AnimationNewDlg extends guiDialog implements INewDlg<Animation> {
	private static final long serialVersionUID = 1L;

	/**
	 * Name entry, pre-filled with the suggested name; its value is read back as a String by
	 * getName.
	 */
	private final AnimationsPanel.NameField d_nameFld;
	private final guiCheckBox d_baseObjCheckBox;
	private final MerlinComboBox<Animation> d_baseCB;
	private final guiComboBox<AnimType> d_typeCB;
	private final TagsField d_tagsFld;
	private final AnimationsPanel.FileChooserField d_clipFld; // clip file
	private final AnimationsPanel.FileChooserField d_basePoseFld; // retarget source
	private final guiCheckBox d_animationHasBasePoseCB;

	public AnimationNewDlg(Window owner, MerlinData md, String title,
			String suggestedName, Animation suggestedBasedOn) {
		this(owner, md, title, suggestedName, null, suggestedBasedOn);
	}

	public AnimationNewDlg(Window owner, MerlinData md, String title,
			String suggestedName, File importFile, Animation suggestedBasedOn) {
		super(owner, title, 9);

		d_nameFld = new AnimationsPanel.NameField(suggestedName);

		d_baseObjCheckBox = new guiCheckBox(Intl.intl("Based On:"));
		d_baseCB = new MerlinComboBox<>(md, Animation.class,
				new Animation[] {});
		// The type list leaves out PIVOT, so the PIVOT branch in getBaseObject cannot be picked
		// from this combo.
		d_typeCB = guiUtil.newCombo(
				type -> new Pair<>(type.displayName, type.description),
				Arrays.stream(AnimType.values())
						.filter(type -> type != AnimType.PIVOT)
						.collect(Collectors.toList()));
		d_tagsFld = new TagsField();
		// Empty and null tag values are rejected, so the from-scratch path in getBaseObject reads
		// its tags as a Set<String>.
		d_tagsFld.setEmptyAllowed(false);
		d_tagsFld.setNullAllowed(false);
		guiLabel clipLbl = guiUtil.lblProp(AAnimationClip.FILE.name,
				AAnimationClip.FILE.desc);
		d_clipFld = AnimationsPanel.newClipField();
		guiLabel basePoseLbl = guiUtil.lblProp(
				AAnimationClip.RETARGET_SOURCE.name,
				AAnimationClip.RETARGET_SOURCE.desc);
		d_basePoseFld = AnimationsPanel.newBasePoseField();
		guiLabel tagsLbl = guiUtil.lblProp(Animation.TAGS.name,
				Animation.TAGS.desc);
		d_animationHasBasePoseCB = AnimationsPanel
				.newAnimHasBasePoseCheckbox();

		// When importing, the clip field starts with the absolute path of the imported file.
		if (importFile != null) { // preset the clip to the imported file
			d_clipFld.setSelectedFile(importFile.getAbsolutePath());
		}

		// Ties the base combo to the Based On checkbox, and the from-scratch fields to the same
		// box with the true flag. This matches getBaseObject, which reads the combo only when the
		// box is checked and the other fields only when it is unchecked.
		LinkStatus.link(d_baseObjCheckBox, new Component[] { d_baseCB });
		LinkStatus.link2(d_baseObjCheckBox, true, new Component[] { d_typeCB,
				tagsLbl,
				d_tagsFld,
				clipLbl,
				d_clipFld,
				d_animationHasBasePoseCB,
				basePoseLbl,
				d_basePoseFld });
		// The base-pose label and field follow the has-base-pose checkbox the same way, mirroring
		// the retarget logic in getBaseObject.
		LinkStatus.link2(d_animationHasBasePoseCB, true, new Component[] {
				basePoseLbl,
				d_basePoseFld });

		// A suggested base is only preselected for a plain new animation, not for an import.
		if (suggestedBasedOn != null && importFile == null) {
			d_baseObjCheckBox.setSelected(true);
			d_baseCB.setSelectedItem(suggestedBasedOn);
		}

		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Name:"), d_nameFld, 1.0);
		if (importFile == null) {
			gb.addRow(d_baseObjCheckBox, d_baseCB, 1.0);
		}
		gb.addRow(guiUtil.lblProp(Animation.TYPE.getDisplayName(),
				Animation.TYPE.getDisplayDesc()),
				d_typeCB,
				1.0);
		gb.addRow(tagsLbl, d_tagsFld, 1.0);
		gb.addRow(clipLbl,
				d_clipFld,
				1.0);
		gb.addRow(d_animationHasBasePoseCB, 0);
		gb.addRow(basePoseLbl,
				d_basePoseFld,
				1.0);
		gb.finalizeRows();

		d_baseObjCheckBox.setSelected(false);
		d_baseObjCheckBox.requestFocusInWindow();
		// Selecting the whole suggested name lets the user overwrite it by typing.
		d_nameFld.selectAll();
	}

	@Override
	public String getName() {
		return (String) d_nameFld.getValue();
	}

	@Override
	public Animation getBaseObject() {
		if (d_baseObjCheckBox.isSelected()) {
			return (Animation) d_baseCB.getSelectedItem();
		} else {
			// create from the select options and the file:
			Animation anim = new Animation();

			anim.setType((AnimType) d_typeCB.getSelectedItem());
			anim.setTags((Set<String>) d_tagsFld.getValue());

			// set up the clip for the chosen type; pivot is not offered in
			// the type list
			Consumer<AAnimationClip> initClip = clip -> {
				clip.setPath(d_clipFld.getSelectedFile());
				// the retarget mode is based on the 'animationHasBasePose'
				// checkbox.
				AnimRetargetMode retargetMode = d_animationHasBasePoseCB
						.isSelected() ? AnimRetargetMode.SELF
								: AnimRetargetMode.OTHER;
				clip.setRetargetMode(retargetMode);
				if (!d_animationHasBasePoseCB.isSelected()) {
					// a basepose file should be included:
					// THIS FIELD IS OPTIONAL
					clip.setRetargetSource(d_basePoseFld.getSelectedFile());
				}
			};
			switch (anim.getType()) {
				case IDLE:
					initClip.accept(anim.getIdleClip());
					break;
				// A new move animation gets one FORWARD direction and one clip with a natural
				// speed of 1.0 m/s and a top speed of positive infinity m/s.
				case MOVE:
					anim.setDirections(
							Sets.fromArrayHS(AnimDirection.FORWARD));
					MoveAnimationClip clip = new MoveAnimationClip();
					initClip.accept(clip);
					clip.setNaturalSpeed(new UnitDouble(1.0,
							SI.METER.divide(SI.SECOND)));
					clip.setTopSpeed(new UnitDouble(Double.POSITIVE_INFINITY,
							SI.METER.divide(SI.SECOND)));
					anim.setMoveClips(List.of(clip));
					break;
				case PIVOT: // not offered in the type list
					anim.setDirections(
							Sets.fromArrayHS(AnimDirection.RIGHT));
					PivotAnimationClip pivotClip = new PivotAnimationClip();
					initClip.accept(pivotClip);
					anim.setPivotClips(List.of(pivotClip));
					break;
			}

			return anim;
		}
	}

}
