/*
 * Builds a Swing editor for one Animation: a read-only name, a disabled type combo, a tags field,
 * and a card layout with one clip card each for idle, move and pivot animations. init fills every
 * card from the animation and shows the card for its type. commit runs as a UIHook operation under
 * the data write lock. It inserts an undo entry, copies type, tags and only the active card's
 * edits into the animation, saves it to the animation database, then re-inits the panel from it.
 * Each card edits cloned clips and derives the retarget mode from the retarget source path: OTHER
 * when a path is filled, SELF when it is null or empty. Shared helpers supply a file path field
 * with a browse button, a name field, and popup table-cell editors for file paths and transforms
 * that the move and pivot tables use.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.animation.AAnimationClip;
import merlin.data.animation.AnimDirection;
import merlin.data.animation.AnimRetargetMode;
import merlin.data.animation.AnimType;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationTransform;
import merlin.data.animation.IdleAnimationClip;
import merlin.data.animation.IdlePlayback;
import merlin.data.animation.MoveAnimationClip;
import merlin.data.animation.PivotAnimationClip;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.table.ObjectTableModel;
import thunderheadeng.gui.table.PopupTableCell;
import thunderheadeng.gui.table.TableColProp;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * Acts as its own editor panel; callers drive it through init to load an animation and commit to
 * write the fields back.
 */
public class AnimationsPanel extends guiPanel implements IEditor<Animation> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shown under the move and pivot tables while any row has a blank retarget source; the
	 * retarget source property's name is formatted into the text.
	 */
	private static final String EMPTY_BASE_POSE_WARNING = String.format(intl("WARNING: Only leave %s blank if you're sure the animation file also contains the avatar or the avatar's T-pose."), AAnimationClip.RETARGET_SOURCE.name);
	/**
	 * Shown when a loaded clip's retarget mode is marked manuallyCreated, because every card's
	 * commit replaces the mode with OTHER or SELF based on the retarget source alone.
	 */
	private static final String RETARGET_MODE_WARNING = intl("WARNING: Manually specified retarget mode will be overridden by changes.");
	
	/**
	 * Read-only, and commitAnimation never writes the name back, so the name is display-only here.
	 */
	private final NameField d_name;
	private final guiComboBox<AnimType> d_type;
	private final TagsField d_tags;

	/**
	 * The card names used with this layout are the jsonName strings of AnimType, so the
	 * constructor, the type listener and init must all use that same key.
	 */
	private final CardLayout d_cardLayout;
	private final JPanel d_cardPanel;
	private final IdleClipPanel d_idleClipPnl;
	private final MoveClipPanel d_moveClipPnl;
	private final PivotClipPanel d_pivotClipPnl;
	
	@SuppressWarnings("serial")
	public AnimationsPanel(Window owner) {
		d_name = new NameField();
		// Editing is turned off, so the field only shows the name loaded by init.
		d_name.setEditable(false);
		
		// All types are listed so an animation that already is pivot shows and keeps its type; the
		// combo is disabled, so the user cannot switch types here.
		d_type = guiUtil.newCombo((t)->new Pair<>(t.displayName, t.description), Arrays.stream(AnimType.values()).collect(Collectors.toList()));
		d_type.setEnabled(false);
		// The tags field rejects both empty and null values, so a validated commit always has some
		// tags to store.
		d_tags = new TagsField();
		d_tags.setEmptyAllowed(false);
		d_tags.setNullAllowed(false);
		
		// One empty 12-pixel border instance is set on all three cards.
		Border border = BorderFactory.createEmptyBorder(12, 12, 12, 12);
		d_idleClipPnl = new IdleClipPanel();
		d_idleClipPnl.setBorder(border);
		d_moveClipPnl = new MoveClipPanel();
		d_moveClipPnl.setBorder(border);
		d_pivotClipPnl = new PivotClipPanel();
		d_pivotClipPnl.setBorder(border);
		d_cardLayout = new CardLayout();
		d_cardPanel = new JPanel(d_cardLayout);
		// Each card is registered under its type's jsonName; the order of adding makes the idle
		// card the first one shown.
		d_cardPanel.add(d_idleClipPnl, AnimType.IDLE.jsonName);
		d_cardPanel.add(d_moveClipPnl, AnimType.MOVE.jsonName);
		d_cardPanel.add(d_pivotClipPnl, AnimType.PIVOT.jsonName);
		
		// Switches the visible card whenever the selected type changes; with the combo disabled,
		// this happens only through setSelectedItem in init.
		d_type.addItemListener((ev)->{
			d_cardLayout.show(d_cardPanel, ((AnimType)d_type.getSelectedItem()).jsonName);
		});
		
		// Two columns (labels, then growing fields) and four rows, of which only the last, holding
		// the card panel, grows vertically.
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[fill][fill,grow]", "[][][][grow]"));
		
		add(guiUtil.lblProp(intl("Name"), intl("The name of the animation.")));
		add(d_name);
		add(guiUtil.lblProp(Animation.TYPE.getDisplayName(), Animation.TYPE.getDisplayDesc()));
		add(d_type);
		add(guiUtil.lblProp(Animation.TAGS.getDisplayName(), Animation.TAGS.getDisplayDesc()));
		add(d_tags);
		// The card panel spans both columns and fills the growing fourth row.
		add(d_cardPanel, "span, grow");
	}
	
	@Override
	public guiPanel getEditorPanel() {
		// The panel edits in place, so the editor panel is this object.
		return this;
	}

	@Override
	public void init(Animation anim) {
		// A null animation hides the whole panel instead of clearing its fields.
		if( anim != null ) {
			setVisible(true);
			d_name.setValue(anim.getName());
			d_tags.setValue(anim.getTags());
			d_type.setSelectedItem(anim.getType());
			// Every card is filled from the animation whatever its type, so each card reads its
			// own part of the animation; only the shown card is committed later.
			d_idleClipPnl.init(anim);
			d_moveClipPnl.init(anim);
			d_pivotClipPnl.init(anim);
			// The card is shown directly rather than left to the item listener, because selecting
			// an item that is already selected fires no item event.
			d_cardLayout.show(d_cardPanel, anim.getType().jsonName);
		} else
			setVisible(false);
		// Runs for both the null and non-null branch, so freshly loaded values never count as
		// unsaved edits.
		setModified(false);
	}

	@Override
	public Animation commit(Animation anim) {
		// With a null animation nothing is written, but init below still runs and hides the panel.
		if( anim != null ) {
			// The write lock is held by try-with-resources for the undo entry, the field copy and
			// the save, and it is released even when saving throws.
			UIHook.run(this, "AnimationsPanel.commit", new MerlinOpImpl((app, md)->{
				try( MerlinData.WriteLock _l = md.lockWrite() ) {
					// The undo entry is inserted before commitAnimation changes the animation, so
					// it comes first in the sequence of changes.
					Undo.insertEntry_breakChain(md);
					commitAnimation(anim, true);
					// By the time this save can throw, commitAnimation has already changed the
					// in-memory animation; the IOException only shows an error dialog and nothing
					// is rolled back.
					md.animations.saveToDB(anim, false);
				} catch(IOException e) {
					JOptionPane.showMessageDialog(Application.getApp().getActiveFrame(), String.format(intl("Error saving animation to the database:\n\t%s"), e.getLocalizedMessage()), intl("Animation Database Error"), JOptionPane.ERROR_MESSAGE );
				}
			}), 0);
		}
		// Reloads the fields from the animation after commit, which also clears the modified flag.
		init(anim);
		// Returns the same instance that was passed in, not a copy.
		return anim;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void commitAnimation(Animation anim, boolean changeModified) {
		// A null animation is ignored.
		if( anim == null ) return;
		anim.setType( (AnimType)d_type.getSelectedItem() );
		// The tags field returns an untyped value, hence the raw Set cast and the suppressed
		// unchecked warning.
		anim.setTags( (Set)d_tags.getValue() );
		// Only the card matching the animation's type is committed, so edits left in the other two
		// cards are dropped.
		switch( anim.getType() ) {
			case IDLE:
				d_idleClipPnl.commit(anim, changeModified);
				break;
			case MOVE:
				d_moveClipPnl.commit(anim, changeModified);
				break;
			case PIVOT:
				d_pivotClipPnl.commit(anim, changeModified);
				break;
			// Any type outside the three handled ones commits only type and tags.
			default:
				break;
		}
	}
	/**
	 * Records a RestoreOp built from the animation's own restore object as an undo entry.
	 */
	private static void insertUndoOp(MerlinData md, Animation anim) {
		Undo.insertEntry(md, new Undo.RestoreOp(anim, anim.getRestoreObj()));
	}
	
	@Override
	public boolean validateData( boolean showWarn, boolean allowModify ) {
		// No panel-level checks are added beyond the superclass result.
		if( !super.validateData(showWarn, allowModify) ) return false;
		
		return true;
	}
	
	/**
	 * Clip file field that does not allow empty values; the first chooser filter combines fbx and
	 * md5anim, and it is followed by one filter per extension.
	 */
	public static FileChooserField newClipField() {
		return new FileChooserField(false, new FileChooser.ExtensionFilter(intl("Allowed Files"), "*.fbx", "*.md5anim"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM);
	}
	
	/**
	 * Base pose field that does not allow empty values; the combined filter covers fbx, glb, gltf
	 * and md5mesh, and it is followed by one filter per extension.
	 */
	public static FileChooserField newBasePoseField() {
		return new FileChooserField(false, new FileChooser.ExtensionFilter(intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_GLB, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_MD5MESH);
	}
	
	/**
	 * Returns an unlinked checkbox with a tooltip that names the retarget source property; callers
	 * tie it to their own base-pose field.
	 */
	public static guiCheckBox newAnimHasBasePoseCheckbox() {
		guiCheckBox d_animationHasBasePose = new guiCheckBox(intl("Clip file also contains avatar or base pose"));
		d_animationHasBasePose.setToolTipText(String.format(intl("Indicates that the animation file also contains a T-pose or A-pose for the animation's avatar.\nThis is usually the case if the animation file also contains the avatar itself. If this is\nunchecked, %s must be specified."), AAnimationClip.RETARGET_SOURCE.name));
		return d_animationHasBasePose;
	}
	
	/**
	 * Edits the single idle clip: its file, playback mode, frame offset, base pose source and a
	 * scale, rotation and translation transform.
	 */
	private static class IdleClipPanel extends guiPanel {
		private static final long serialVersionUID = 1L;

		private final FileChooserField d_clip;
		private final guiComboBox<IdlePlayback> d_idlePlayback;
		private final guiUnitDoubleField d_frameOffset;
		private final guiCheckBox d_animationHasBasePose;
		private final FileChooserField d_basePoseSource;
		private final guiUnitDoubleField d_scale;
		private final guiUnitDoubleField d_xOffset;
		private final guiUnitDoubleField d_yOffset;
		private final guiUnitDoubleField d_zOffset;
		private final guiUnitDoubleField d_rotXAxis;
		private final guiUnitDoubleField d_rotYAxis;
		private final guiUnitDoubleField d_rotZAxis;
		private final guiUnitDoubleField d_rotAngle;
		private final JLabel d_retargetModeWarning;
		
		public IdleClipPanel() {
			d_clip = newClipField();
			d_idlePlayback = guiUtil.newCombo((t)->new Pair<>(t.displayName, t.description), IdlePlayback.values());
			d_frameOffset = new MerlinUDF(Unit.ONE, DoubleVR.above(0.0,true));
			d_animationHasBasePose = newAnimHasBasePoseCheckbox();
			d_basePoseSource = newBasePoseField();
			guiLabel basePoseSrcLbl = guiUtil.lblProp(AAnimationClip.RETARGET_SOURCE.getDisplayName(), AAnimationClip.RETARGET_SOURCE.getDisplayDesc());
			// Ties the base-pose label and field to the checkbox state; commit also reads the
			// checkbox and stores a null retarget source whenever it is checked.
			guiUtil.link(d_animationHasBasePose, true, basePoseSrcLbl, d_basePoseSource);
			d_scale = new MerlinUDF(Unit.ONE, DoubleVR.above(0.0,false));
			d_xOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			d_yOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			d_zOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			d_rotXAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			d_rotYAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			d_rotZAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			// The rotation angle is in radians and limited to the range 0 to 2π.
			d_rotAngle = new MerlinUDF(SI.RADIAN, DoubleVR.between(0.0, 2*Math.PI));
			d_retargetModeWarning = new guiLabel(RETARGET_MODE_WARNING);
			
			// The layout wraps rows through the "wrap" constraints, so rows with several label and
			// field pairs lay them out in sequence.
			setLayout(new MigLayout("insets 0, gap 6"));
			add(guiUtil.lblProp(AAnimationClip.FILE.getDisplayName(), AAnimationClip.FILE.getDisplayDesc()));
			add(d_clip, "wrap, span, grow");
			add(d_animationHasBasePose, "wrap, span");
			add(basePoseSrcLbl);
			add(d_basePoseSource, "wrap, span, grow");
			add(guiUtil.lblProp(IdleAnimationClip.IDLE_PLAYBACK.getDisplayName(), IdleAnimationClip.IDLE_PLAYBACK.getDisplayDesc()));
			add(d_idlePlayback, "wrap, span, grow");
			add(guiUtil.lblProp(AAnimationClip.FRAME_OFFSET.getDisplayName(), AAnimationClip.FRAME_OFFSET.getDisplayDesc()));
			add(d_frameOffset, "wrap, span, grow");
			add(guiUtil.lblProp(intl("Scale"), intl("Scale applied to the model during animation.")));
			add(d_scale, "wrap, span, grow");
			add(guiUtil.lblProp(intl("Rotation"), intl("Rotation about an axis applied to the model during animation using the right-hand rule.")));
			// The rotation row is the label, the angle, then X, Y and Z label and field pairs.
			add(d_rotAngle);
			add(guiUtil.lblProp(intl("X"), intl("X-Component of the rotation axis.")));	add(d_rotXAxis);
			add(guiUtil.lblProp(intl("Y"), intl("Y-Component of the rotation axis.")));	add(d_rotYAxis);
			add(guiUtil.lblProp(intl("Z"), intl("Z-Component of the rotation axis.")));	add(d_rotZAxis, "wrap");
			// The Offset label spans two cells, matching the Rotation label plus angle field above
			// it, so the X, Y and Z pairs line up in the same columns as the axis pairs.
			add(guiUtil.lblProp(intl("Offset"), intl("Translational offset applied to the model during animation.")), "span 2, grow");
			add(guiUtil.lblProp(intl("X"), intl("X-Component of the translation.")));	add(d_xOffset);
			add(guiUtil.lblProp(intl("Y"), intl("Y-Component of the translation.")));	add(d_yOffset);
			add(guiUtil.lblProp(intl("Z"), intl("Z-Component of the translation.")));	add(d_zOffset, "wrap");
			add(d_retargetModeWarning, "wrap, span, grow");
		}
		public void init(Animation anim) {
			IdleAnimationClip idleClip = anim.getIdleClip();
			d_clip.setSelectedFile(idleClip.getPath());
			d_idlePlayback.setSelectedItem(idleClip.getIdlePlayback());
			d_frameOffset.setValue(idleClip.getFrameOffset());
			// Checked when the retarget mode needs no external base pose or when no source is
			// stored. For example, a mode requiring an external source with an empty source shows
			// as checked, and the same mode with a path shows as unchecked.
			d_animationHasBasePose.setSelected(!idleClip.getRetargetMode().requiresExternalBasePoseSource || idleClip.getRetargetSource()==null || idleClip.getRetargetSource().isEmpty());
			// The source field is filled even when the box is checked, so unchecking it brings
			// back the stored path.
			d_basePoseSource.setSelectedFile(idleClip.getRetargetSource());
			AnimationTransform transform = idleClip.getTransform();
			d_scale.setValue(transform.getScale());
			d_rotAngle.setValue(transform.getRotation());
			Vector3d rotAxis = transform.getRotationAxis();
			// Axis components are shown as dimensionless Unit.ONE values, which lets commit read
			// their raw numbers directly.
			d_rotXAxis.setValue(new UnitDouble(rotAxis.x,Unit.ONE));
			d_rotYAxis.setValue(new UnitDouble(rotAxis.y,Unit.ONE));
			d_rotZAxis.setValue(new UnitDouble(rotAxis.z,Unit.ONE));
			UnitPoint3D offset = transform.getTranslation();
			d_xOffset.setValue(offset.xu());
			d_yOffset.setValue(offset.yu());
			d_zOffset.setValue(offset.zu());
			// Visible only when the stored retarget mode is marked manuallyCreated, since commit
			// will replace that mode.
			d_retargetModeWarning.setVisible(idleClip.getRetargetMode().manuallyCreated);
		}
		public void commit(Animation anim, boolean changeModified) {
			// Works on a clone so that the animation's idle clip is replaced only at the end,
			// through setIdleClip.
			IdleAnimationClip idleClip = anim.getIdleClip().clone();
			idleClip.setPath( d_clip.getSelectedFile() );
			idleClip.setIdlePlayback( (IdlePlayback)d_idlePlayback.getSelectedItem() );
			idleClip.setFrameOffset( (UnitDouble)d_frameOffset.getValue() );
			// A checked box stores null and discards whatever path is still in the source field.
			idleClip.setRetargetSource( d_animationHasBasePose.isSelected() ? null : d_basePoseSource.getSelectedFile() );
			UnitPoint3D translation = new UnitPoint3D( (UnitDouble)d_xOffset.getValue(), (UnitDouble)d_yOffset.getValue(), (UnitDouble)d_zOffset.getValue() );
			Vector3d rotAxis = new Vector3d(((UnitDouble)d_rotXAxis.getValue()).getRawValue(), ((UnitDouble)d_rotYAxis.getValue()).getRawValue(), ((UnitDouble)d_rotZAxis.getValue()).getRawValue()); //Raw values are fine because the axis fields are all in Unit.ONE
			// Scales the axis to unit length, e.g. (0, 0, 2) becomes (0, 0, 1); validateData
			// rejects a zero axis, which cannot be scaled this way.
			rotAxis.normalize();
			idleClip.setTransform(new AnimationTransform((UnitDouble)d_scale.getValue(), (UnitDouble)d_rotAngle.getValue(), rotAxis, translation));
			// The retarget mode is derived only from the source: a non-empty path gives OTHER,
			// while null or empty gives SELF, overriding any manually set mode.
			if( idleClip.getRetargetSource() != null && !idleClip.getRetargetSource().isEmpty() )
				idleClip.setRetargetMode(AnimRetargetMode.OTHER);
			else
				idleClip.setRetargetMode(AnimRetargetMode.SELF);
			anim.setIdleClip(idleClip);
		}
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) ) return false;
			// Rebuilds the axis from the three raw field values and fails when Util3D.isVecZero
			// reports it as zero; the dialog appears only when showWarn is set.
			if( Util3D.isVecZero(new Vector3d(((UnitDouble)d_rotXAxis.getValue()).getRawValue(), ((UnitDouble)d_rotYAxis.getValue()).getRawValue(), ((UnitDouble)d_rotZAxis.getValue()).getRawValue())) ) {
				if(showWarn)
					JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("Rotation axis cannot be zero."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Edits a move animation: the set of directions it covers and a table of move clips, each with
	 * file, retarget source, frame offset, natural speed, top speed and transform.
	 */
	private static class MoveClipPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		private final HashMap<AnimDirection, guiCheckBox> d_directions;
		private final ObjectTableModel<MoveAnimationClip> d_tableModel;
		private final guiTable d_table;
		private final guiTableEditor d_tableEditor;
		private final MultiLineLabel d_emptyBasePoseWarningLbl;
		private final MultiLineLabel d_retargetModeWarning;
		
		public MoveClipPanel() {
			// One checkbox per AnimDirection value, looked up by direction in the listeners, init,
			// commit and validation.
			d_directions = new HashMap<>(AnimDirection.values().length);
			for( AnimDirection dir : AnimDirection.values() ) {
				guiCheckBox checkBox = new guiCheckBox(dir.displayName);
				// Checking a direction disables its opposite and unchecking re-enables it, so a
				// user cannot newly check both, for example, FORWARD and BACKWARD.
				checkBox.addActionListener((ev)->{
					d_directions.get(dir.opposite()).setEnabled(!checkBox.isSelected());
				});
				d_directions.put(dir, checkBox);
			}
			
			// Cell editors for the clip and base-pose columns use the same file filters as
			// newClipField and newBasePoseField.
			PopupTableCell<String> clipEditor = AnimationsPanel.makeFileChooserCellEditor(new FileChooser.ExtensionFilter(intl("Allowed Files"), "*.fbx", "*.md5anim"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM);
			guiTable.UnitDoubleEditor frameEditor = new guiTable.UnitDoubleEditor(Unit.ONE, Filters.acceptAll(), false);
			// Move speeds are in the application's length unit divided by its time unit; the
			// top-speed editor differs from the natural-speed editor only in its final flag.
			guiTable.UnitDoubleEditor naturalSpeedEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getLength().divide(MerlinApp.getApp().getUnitSystem().getTime()), Filters.acceptAll(), false);
			guiTable.UnitDoubleEditor topSpeedEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getLength().divide(MerlinApp.getApp().getUnitSystem().getTime()), Filters.acceptAll(), true);
			PopupTableCell<String> meshEditor = AnimationsPanel.makeFileChooserCellEditor(new FileChooser.ExtensionFilter(intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_GLB, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_MD5MESH);
			PopupTableCell<AnimationTransform> xformEditor = AnimationsPanel.makeAnimTransformCellEditor(this);
			
			// Builds the table and its model together; new rows come from the MoveAnimationClip
			// constructor, and each column pairs a getter and a setter with an editor.
			Pair<guiTable, ObjectTableModel<MoveAnimationClip>> pair = guiTableUtil.objectTable( 
					MoveAnimationClip::new, 
					List.of(
							new TableColProp<>(AAnimationClip.FILE.getDisplayName(), AAnimationClip.FILE.getDisplayDesc(), String.class, (clip)->clip.getPath(), (clip,val)->{ clip.setPath(val instanceof String ? (String)val : ""); }, clipEditor),
							new TableColProp<>(AAnimationClip.RETARGET_SOURCE.getDisplayName(), AAnimationClip.RETARGET_SOURCE.getDisplayDesc(), String.class, (clip)->clip.getRetargetSource(), (clip,val)->{ clip.setRetargetSource(val instanceof String ? (String)val : ""); }, meshEditor),
							new TableColProp<>(AAnimationClip.FRAME_OFFSET.getDisplayName(), AAnimationClip.FRAME_OFFSET.getDisplayDesc(), UnitDouble.class, (clip)->clip.getFrameOffset(), (clip,val)->{ clip.setFrameOffset(val instanceof UnitDouble ? (UnitDouble)val : new UnitDouble(0.0,Unit.ONE)); }, frameEditor, new DefaultTableCellRenderer()),
							new TableColProp<>(MoveAnimationClip.NATURAL_SPEED.getDisplayName(), MoveAnimationClip.NATURAL_SPEED.getDisplayDesc(), UnitDouble.class, (clip)->clip.getNaturalSpeed(), (clip,val)->{ clip.setNaturalSpeed((UnitDouble)val); }, naturalSpeedEditor, new DefaultTableCellRenderer()),
							new TableColProp<>(MoveAnimationClip.TOP_SPEED.getDisplayName(), MoveAnimationClip.TOP_SPEED.getDisplayDesc(), UnitDouble.class, (clip)-> clip.getTopSpeed().isInfinite() ? null : clip.getTopSpeed(), (clip,val)->{ clip.setTopSpeed(val instanceof UnitDouble ? (UnitDouble)val : new UnitDouble(Double.POSITIVE_INFINITY,clip.getTopSpeed().getUnit())); }, topSpeedEditor, new DefaultTableCellRenderer()),
							new TableColProp<>(AAnimationClip.TRANSFORM.getDisplayName(), AAnimationClip.TRANSFORM.getDisplayDesc(), AnimationTransform.class, (clip)->clip.getTransform(), (clip,val)->{ clip.setTransform(val instanceof AnimationTransform ? (AnimationTransform)val : new AnimationTransform()); }, xformEditor)
							),
					24
					);
			// v1 of the pair is the table and v2 is its row model.
			d_table = pair.v1;
			d_tableModel = pair.v2;
			// Columns cannot be reordered from the header.
			d_table.getTableHeader().setReorderingAllowed(false);
			d_tableEditor = new guiTableEditor(d_table, 30);
			// Sizes the columns against the table's preferred viewport height.
			d_table.autoSizeColumns(d_table.getPreferredScrollableViewportSize().height);
			// Keeps the computed preferred width and fixes only the preferred height at 200
			// pixels.
			d_tableEditor.setPreferredSize(new Dimension(d_tableEditor.getPreferredSize().width, 200)); //hack to just enforce height
			
			d_emptyBasePoseWarningLbl = new MultiLineLabel(EMPTY_BASE_POSE_WARNING);
			d_retargetModeWarning = new MultiLineLabel(RETARGET_MODE_WARNING);
			
			// Six columns, the last of which grows; the third row, holding the table, is the one
			// that grows vertically.
			setLayout(new MigLayout("insets 0, gap 6", "[][][][][][fill, grow]", "[][][grow][]"));
			
			//row 0
			add(guiUtil.lblProp(Animation.DIRECTION.getDisplayName(), Animation.DIRECTION.getDisplayDesc()));
			add(d_directions.get(AnimDirection.FORWARD));
			add(d_directions.get(AnimDirection.UP));
			add(d_directions.get(AnimDirection.LEFT));
			// The note spans two columns and two rows and ends row 0, so it sits beside both rows
			// of direction checkboxes.
			add(guiUtil.lblHtml(intl("NOTE: This animation may be used for other directions\nif no animation with the same tags exists for those directions."), ""), "span 2 2, grow, wrap");
			
			//row 1
			add(d_directions.get(AnimDirection.BACKWARD), "skip");
			add(d_directions.get(AnimDirection.DOWN));
			add(d_directions.get(AnimDirection.RIGHT), "wrap");
			
			//row 2
			add(guiUtil.lblProp(Animation.MOVE_CLIPS.getDisplayName(), Animation.MOVE_CLIPS.getDisplayDesc()), "top");
			add(d_tableEditor, "wrap, span, grow");
			// A minimum width of 0 keeps the long warning text from forcing the panel wider.
			add(d_retargetModeWarning, "wrap, span, grow, w 0::");
			add(d_emptyBasePoseWarningLbl, "wrap, span, grow, w 0::");
			
			// Any change to the table model re-checks whether some row lacks a retarget source.
			d_tableModel.addTableModelListener((ev)->{
				syncDynamicLabels();
			});
		}
		public void init(Animation anim) {
			// For each direction the box is checked if the animation has it, and its opposite is
			// disabled when it does. For example, with {FORWARD}, visiting FORWARD disables
			// BACKWARD, and visiting BACKWARD (absent) leaves FORWARD enabled.
			for( AnimDirection dir : AnimDirection.values() ) {
				d_directions.get(dir).setSelected( anim.getDirections().contains(dir) );
				d_directions.get(dir.opposite()).setEnabled( !anim.getDirections().contains(dir) );
			}
			// The table gets clones, so table edits do not touch the animation's own clips before
			// commit.
			List<MoveAnimationClip> clips = anim.getMoveClips().stream().map( (m)->m.clone() ).collect(Collectors.toList());
			d_tableModel.setRows(clips);
			
			// Reset first, then shown if any stored clip's retarget mode is manuallyCreated.
			d_retargetModeWarning.setVisible(false);
			for( MoveAnimationClip clip : anim.getMoveClips() ) {
				if( clip.getRetargetMode().manuallyCreated )
					d_retargetModeWarning.setVisible(true);
			}
			
			syncDynamicLabels();
		}
		private void syncDynamicLabels() {
			// A row with a null retarget source, or one that is blank after trimming, makes the
			// empty base pose warning visible.
			d_emptyBasePoseWarningLbl.setVisible( d_tableModel.getRows().stream().anyMatch((clip)->(clip.getRetargetSource()==null || clip.getRetargetSource().trim().isEmpty())) );
		}
		public void commit(Animation anim, boolean changeModified) {
			// Rebuilds the direction set from the checked boxes; unchecked directions are dropped
			// from the animation.
			Set<AnimDirection> directions = new HashSet<>();
			for( AnimDirection dir : AnimDirection.values() ) {
				if( d_directions.get( dir ).isSelected() )
					directions.add( dir );
			}
			anim.setDirections( directions );
			// The retarget mode of each row is set before the rows are passed to setMoveClips,
			// using the same rule as the idle card: a non-empty source gives OTHER, otherwise
			// SELF.
			List<MoveAnimationClip> clips = d_tableModel.getRows();
			for( MoveAnimationClip clip : clips ) {
				if( clip.getRetargetSource()!=null && !clip.getRetargetSource().isEmpty() )
					clip.setRetargetMode(AnimRetargetMode.OTHER);
				else
					clip.setRetargetMode(AnimRetargetMode.SELF);
			}
			anim.setMoveClips( clips );
		}
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) ) return false;
			
			// At least one direction checkbox must be selected.
			boolean hasDirection = false;
			for( guiCheckBox checkBox : d_directions.values() ) {
				if( checkBox.isSelected() ) {
					hasDirection = true;
					break;
				}
			}
			if( !hasDirection ) {
				if(showWarn)
					JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("At least one direction must be selected."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
				return false;
			}
			
			// At least one clip row is required.
			if( d_tableModel.getRowCount()<=0 ) {
				if(showWarn)
					JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("At least one animation clip must be added."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
				return false;
			}
			
			// Every row's path must name an existing regular file, so a null path or a directory
			// fails; the checks stop at the first failing row.
			for( MoveAnimationClip clip : d_tableModel.getRows() ) {
				Path clipPath = clip.getPath() != null ? Paths.get(clip.getPath()) : null;
				if( clipPath == null || !Files.exists(clipPath) || !Files.isRegularFile(clipPath)) {
					if(showWarn)
						JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("Animation clip file must be selected."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
					return false;
				}
			}
			
			// Natural speed is checked only after all paths pass, so the user sees one message at
			// a time; the natural speed setter stores whatever value it receives, so a null can
			// reach this check.
			for( MoveAnimationClip clip : d_tableModel.getRows() ) {
				if( clip.getNaturalSpeed()==null ) {
					if(showWarn)
						JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("Natural speed must be specified."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Edits a pivot animation the same way as the move card, but its speeds are in angle per time
	 * and it has no note beside the directions.
	 */
	private static class PivotClipPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		private final HashMap<AnimDirection, guiCheckBox> d_directions;
		private final ObjectTableModel<PivotAnimationClip> d_tableModel;
		private final guiTable d_table;
		private final guiTableEditor d_tableEditor;
		private final MultiLineLabel d_emptyBasePoseWarningLbl;
		private final MultiLineLabel d_retargetModeWarning;
		
		public PivotClipPanel() {
			d_directions = new HashMap<>(AnimDirection.values().length);
			for( AnimDirection dir : AnimDirection.values() ) {
				guiCheckBox checkBox = new guiCheckBox(dir.displayName);
				checkBox.addActionListener((ev)->{
					d_directions.get(dir.opposite()).setEnabled(!checkBox.isSelected());
				});
				d_directions.put(dir, checkBox);
			}
			
			PopupTableCell<String> clipEditor = AnimationsPanel.makeFileChooserCellEditor(new FileChooser.ExtensionFilter(intl("Allowed Files"), "*.fbx", "*.md5anim"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM);
			guiTable.UnitDoubleEditor frameEditor = new guiTable.UnitDoubleEditor(Unit.ONE, Filters.acceptAll(), false);
			// Pivot speeds are in the application's angle unit divided by its time unit.
			guiTable.UnitDoubleEditor naturalSpeedEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getAngle().divide(MerlinApp.getApp().getUnitSystem().getTime()), Filters.acceptAll(), false);
			guiTable.UnitDoubleEditor topSpeedEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getAngle().divide(MerlinApp.getApp().getUnitSystem().getTime()), Filters.acceptAll(), true);
			PopupTableCell<String> meshEditor = AnimationsPanel.makeFileChooserCellEditor(new FileChooser.ExtensionFilter(intl("Allowed Files"), "*.fbx", "*.glb", "*.gltf", "*.md5mesh"), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_GLB, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_MD5MESH);
			PopupTableCell<AnimationTransform> xformEditor = AnimationsPanel.makeAnimTransformCellEditor(this);
			
			Pair<guiTable, ObjectTableModel<PivotAnimationClip>> pair = guiTableUtil.objectTable( 
					PivotAnimationClip::new, 
					List.of(
							new TableColProp<>(AAnimationClip.FILE.getDisplayName(), AAnimationClip.FILE.getDisplayDesc(), String.class, (clip)->clip.getPath(), (clip,val)->{ clip.setPath(val instanceof String ? (String)val : ""); }, clipEditor),
							new TableColProp<>(AAnimationClip.RETARGET_SOURCE.getDisplayName(), AAnimationClip.RETARGET_SOURCE.getDisplayDesc(), String.class, (clip)->clip.getRetargetSource(), (clip,val)->{ clip.setRetargetSource(val instanceof String ? (String)val : ""); }, meshEditor),
							new TableColProp<>(AAnimationClip.FRAME_OFFSET.getDisplayName(), AAnimationClip.FRAME_OFFSET.getDisplayDesc(), UnitDouble.class, (clip)->clip.getFrameOffset(), (clip,val)->{ clip.setFrameOffset(val instanceof UnitDouble ? (UnitDouble)val : new UnitDouble(0.0,Unit.ONE)); }, frameEditor, new DefaultTableCellRenderer()),
							new TableColProp<>(PivotAnimationClip.NATURAL_SPEED.getDisplayName(), PivotAnimationClip.NATURAL_SPEED.getDisplayDesc(), UnitDouble.class, (clip)->clip.getNaturalSpeed(), (clip,val)->{ clip.setNaturalSpeed((UnitDouble)val); }, naturalSpeedEditor, new DefaultTableCellRenderer()),
							new TableColProp<>(PivotAnimationClip.TOP_SPEED.getDisplayName(), PivotAnimationClip.TOP_SPEED.getDisplayDesc(), UnitDouble.class, (clip)-> clip.getTopSpeed().isInfinite() ? null : clip.getTopSpeed(), (clip,val)->{ clip.setTopSpeed(val instanceof UnitDouble ? (UnitDouble)val : new UnitDouble(Double.POSITIVE_INFINITY,clip.getTopSpeed().getUnit())); }, topSpeedEditor, new DefaultTableCellRenderer()),
							new TableColProp<>(AAnimationClip.TRANSFORM.getDisplayName(), AAnimationClip.TRANSFORM.getDisplayDesc(), AnimationTransform.class, (clip)->clip.getTransform(), (clip,val)->{ clip.setTransform(val instanceof AnimationTransform ? (AnimationTransform)val : new AnimationTransform()); }, xformEditor)
							),
					24
					);
			d_table = pair.v1;
			d_tableModel = pair.v2;
			d_table.getTableHeader().setReorderingAllowed(false);
			d_tableEditor = new guiTableEditor(d_table, 30);
			d_table.autoSizeColumns(d_table.getPreferredScrollableViewportSize().height);
			d_tableEditor.setPreferredSize(new Dimension(d_tableEditor.getPreferredSize().width, 200)); //hack to just enforce height
			
			d_emptyBasePoseWarningLbl = new MultiLineLabel(EMPTY_BASE_POSE_WARNING);
			d_retargetModeWarning = new MultiLineLabel(RETARGET_MODE_WARNING);
			
			// Five columns instead of six, because there is no note cell after the direction
			// checkboxes.
			setLayout(new MigLayout("insets 0, gap 6", "[][][][][fill, grow]", "[][][grow][]"));
			
			//row 0
			add(guiUtil.lblProp(Animation.DIRECTION.getDisplayName(), Animation.DIRECTION.getDisplayDesc()));
			add(d_directions.get(AnimDirection.FORWARD));
			add(d_directions.get(AnimDirection.UP));
			// LEFT ends row 0 here, since there is no note to span the remaining columns.
			add(d_directions.get(AnimDirection.LEFT), "wrap");
			
			//row 1
			add(d_directions.get(AnimDirection.BACKWARD), "skip");
			add(d_directions.get(AnimDirection.DOWN));
			add(d_directions.get(AnimDirection.RIGHT), "wrap");
			
			//row 2
			add(guiUtil.lblProp(Animation.PIVOT_CLIPS.getDisplayName(), Animation.PIVOT_CLIPS.getDisplayDesc()), "top");
			add(d_tableEditor, "wrap, span, grow");
			add(d_retargetModeWarning, "wrap, span, grow, w 0::");
			add(d_emptyBasePoseWarningLbl, "wrap, span, grow, w 0::");
			
			// Any change to the table model re-checks whether some row lacks a retarget source.
			d_tableModel.addTableModelListener((ev)->{
				syncDynamicLabels();
			});
		}
		private void syncDynamicLabels() {
			// A row with a null retarget source, or one that is blank after trimming, makes the
			// empty base pose warning visible.
			d_emptyBasePoseWarningLbl.setVisible( d_tableModel.getRows().stream().anyMatch((clip)->(clip.getRetargetSource()==null || clip.getRetargetSource().trim().isEmpty())) );
		}
		public void init(Animation anim) {
			// Same rule as the move card: a direction in the animation is checked and its opposite
			// is disabled.
			for( AnimDirection dir : AnimDirection.values() ) {
				d_directions.get(dir).setSelected( anim.getDirections().contains(dir) );
				d_directions.get(dir.opposite()).setEnabled( !anim.getDirections().contains(dir) );
			}
			// The table gets clones, so table edits do not touch the animation's own pivot clips
			// before commit.
			List<PivotAnimationClip> clips = anim.getPivotClips().stream().map( (m)->m.clone() ).collect(Collectors.toList());
			d_tableModel.setRows(clips);
			
			d_retargetModeWarning.setVisible(false);
			for( PivotAnimationClip clip : anim.getPivotClips() ) {
				if( clip.getRetargetMode().manuallyCreated )
					d_retargetModeWarning.setVisible(true);
			}
			
			syncDynamicLabels();
		}
		public void commit(Animation anim, boolean changeModified) {
			Set<AnimDirection> directions = new HashSet<>();
			for( AnimDirection dir : AnimDirection.values() ) {
				if( d_directions.get( dir ).isSelected() )
					directions.add( dir );
			}
			anim.setDirections( directions );
			List<PivotAnimationClip> clips = d_tableModel.getRows();
			// The same rule as the other cards: a non-empty retarget source gives OTHER, otherwise
			// SELF.
			for( PivotAnimationClip clip : clips ) {
				if( clip.getRetargetSource()!=null && !clip.getRetargetSource().isEmpty() )
					clip.setRetargetMode(AnimRetargetMode.OTHER);
				else
					clip.setRetargetMode(AnimRetargetMode.SELF);
			}
			anim.setPivotClips( clips );
		}
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) ) return false;
			
			// At least one direction checkbox must be selected.
			boolean hasDirection = false;
			for( guiCheckBox checkBox : d_directions.values() ) {
				if( checkBox.isSelected() ) {
					hasDirection = true;
					break;
				}
			}
			if( !hasDirection ) {
				if(showWarn)
					JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("At least one direction must be selected."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
				return false;
			}
			
			// At least one clip row is required.
			if( d_tableModel.getRowCount()<=0 ) {
				if(showWarn)
					JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("At least one animation clip must be added."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
				return false;
			}
			
			for( PivotAnimationClip clip : d_tableModel.getRows() ) {
				Path clipPath = clip.getPath() != null ? Paths.get(clip.getPath()) : null;
				// Unlike the move card, this rejects only missing paths and directories, so any
				// existing path that is not a directory passes.
				if( clipPath == null || !Files.exists(clipPath) || Files.isDirectory(clipPath)) {
					if(showWarn)
						JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("Animation clip file must be selected."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
					return false;
				}
			}
			
			// A null natural speed fails validation; this runs only after every path has passed.
			for( PivotAnimationClip clip : d_tableModel.getRows() ) {
				if( clip.getNaturalSpeed()==null ) {
					if(showWarn)
						JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("Natural speed must be specified."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
					return false;
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Single-line field whose text is parsed through NewObject.FILENAME_FORMATTER and checked with
	 * NAME_FILTER.
	 */
	public static class NameField extends ValueField<String> {
		private static final long serialVersionUID = 1L;
		
		public NameField() { this(""); }
		/**
		 * Both constructors pass false, so null is not allowed in this field.
		 */
		public NameField(String defValue) { super(getFormatterFactory(false), defValue); }
		
		private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty) {
			guiFormattedFld.Formatter<String> formatter = new guiFormattedFld.Formatter<>( new NameFormat() );
			// allowEmpty controls whether the formatter accepts null as a value.
			formatter.setNullAllowed(allowEmpty);
			formatter.setFilter(NAME_FILTER);
			return new DefaultFormatterFactory(formatter);
		}
		
		private static class NameFormat extends AFormat<String> {
			private static final long serialVersionUID = 1L;

			@Override
			protected String parse(String text) throws ParseException {
				// The text typed by the user becomes whatever FILENAME_FORMATTER returns for it.
				return NewObject.FILENAME_FORMATTER.apply(text);
			}

			@Override
			protected String toString(String val) {
				// Shown text is the stored string unchanged.
				return val;
			}
		}
	}
	/**
	 * Accepts any string that Paths.get can parse; toString returns a user-facing message.
	 */
	private static class NameFilter implements Predicate<String> {
		@Override
		public boolean test(String t) {
			// Paths.get throws InvalidPathException for strings the platform cannot turn into a
			// path, and that case becomes false here.
			try { Paths.get(t); return true; } catch( InvalidPathException e ) { return false; }
		}
		@Override
		public String toString() { return intl("A valid name must be specified."); }
	}
	/**
	 * A single shared instance, used by every NameField formatter.
	 */
	public static final Predicate<String> NAME_FILTER = new NameFilter();
	
	/**
	 * A field control that lets the user pick files with a JFX chooser.
	 * Getting and setting values to this object is done through strings
	 * representing the full paths (local).
	 */
	public static class FileChooserField extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Holds a Path, or null when no file is set.
		 */
		private final ValueField<Path> d_field;
		private final JButton d_browseButton;
		
		public FileChooserField(boolean allowEmpty, FileChooser.ExtensionFilter... filters) {
			// Uses the formatter factory below, which shows the full path while editing and only
			// the file name otherwise.
			d_field = new ValueField<>(getFormatterFactory(allowEmpty),null);
			d_field.setAccurateValidate(true);
			d_browseButton = new JButton("...");
			// The browse button starts in the current file's folder with its name preselected, or
			// in the remembered open directory when there is no parent folder.
			d_browseButton.addActionListener((ev)->{
				Path path = (Path)d_field.getValue();
				guiJFXFileChooser chooser = new guiJFXFileChooser(path!=null && path.getFileName()!=null ? path.getFileName().toString() : null, path!=null && path.getParent()!=null ? path.getParent().toString() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false, filters );
				File f = chooser.showOpenDialog();
				// A cancelled chooser returns null and leaves the field and the preference
				// unchanged.
				if(f == null) return;
				// The picked file's folder is remembered for the next chooser, and then the field
				// is set and marked modified.
				MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
				setSelectedFile(f.getPath());
				setModified(true);
			});
			
			setLayout(new MigLayout("insets 0, gap 6","[fill,grow][fill]"));
			add(d_field);
			add(d_browseButton);
		}
		
		/**
		 * Builds two formatters with the same rules: the default one shows the full path, and the
		 * display one shows only the file name.
		 */
		private static JFormattedTextField.AbstractFormatterFactory getFormatterFactory(boolean allowEmpty) {
			Function<Boolean,guiFormattedFld.Formatter<Path>> newFormatter = (display)->{
				guiFormattedFld.Formatter<Path> formatter = new guiFormattedFld.Formatter<>(new PathFormat(display));
				formatter.setNullAllowed(allowEmpty);
				// Each formatter rejects paths that are not existing regular files, and accepts
				// null only when allowEmpty is set.
				formatter.setFilter( new PathFilter() );
				// After the text is replaced, the caret keeps the same distance from the end of
				// the text.
				formatter.setCursorInstallPosition((field, oldLength, oldPosition)->{
					JFormattedTextField ftf = (JFormattedTextField)field;
					int oldLengthV = (Integer)oldLength;
					int oldPositionV = (Integer)oldPosition;
					
					// Set the scroll offset
					BoundedRangeModel hrange = ftf.getHorizontalVisibility();
					ftf.setScrollOffset(hrange.getExtent());
					
					// Example: old length 20 with the caret at 15 gives 5 from the end; a new text
					// of length 40 puts the caret at 35.
					int oldPosFromEnd = oldLengthV - oldPositionV;
					int newPos = ftf.getDocument().getLength() - oldPosFromEnd;
					// If the new text is shorter than that distance, e.g. a length of 3 with a
					// distance of 5 gives -2, the caret goes to the end instead.
					if( newPos<0 || newPos>ftf.getDocument().getLength() ) {
						//Place cursor at the end if the old position is beyond the end of the new text
						ftf.setCaretPosition(ftf.getDocument().getLength());
					} else {
						//Keep the same position from the end of the text
						ftf.setCaretPosition(newPos);
					}
				});
				return formatter;
			};
			// DefaultFormatterFactory uses the display formatter while the field lacks focus and
			// the default one while it is being edited.
			guiFormattedFld.Formatter<Path> defFormatter = newFormatter.apply(false);
			guiFormattedFld.Formatter<Path> displayFormatter = newFormatter.apply(true);
			return new DefaultFormatterFactory(defFormatter, displayFormatter);
		}
		
		/**
		 * Returns the full path string, or null when the field is empty.
		 */
		public String getSelectedFile() { return d_field.getValue()!=null ? d_field.getValue().toString() : null; }
		public void setSelectedFile(String path) {
			// Null or whitespace-only input clears the field instead of producing a path.
			d_field.setValue(path==null || path.trim().isEmpty() ? null : Paths.get(path));
		}
		
		private static class PathFilter implements Predicate<Path> {
			@Override
			public boolean test(Path t) {
				// Directories and missing paths are rejected; toString returns a user-facing
				// message.
				return Files.exists(t) && Files.isRegularFile(t);
			}
			@Override
			public String toString() { return intl("A valid path must be specified."); }
		}
		
		private static class PathFormat extends AFormat<Path> {
			private static final long serialVersionUID = 1L;
			
			private final boolean d_display;
			
			private PathFormat(boolean display) {
				super();
				d_display = display;
			}

			@Override
			protected Path parse(String text) throws ParseException {
				// An unparseable path string is turned into a ParseException at offset 0, which
				// the formatter treats as invalid input.
				try {
					return Paths.get(text);
				} catch(InvalidPathException e) {
					throw new ParseException( e.getLocalizedMessage() , 0 );
				}
			}

			@Override
			protected String toString(Path val) {
				// The display form shows only the last name, e.g. "b.fbx" for a path ending in
				// b.fbx, and an empty string for a path with no file name; the edit form shows the
				// full path.
				return d_display ? Optional.ofNullable(val.getFileName()).map((p)->p.toString()).orElse("") : val.toString();
			}
		}
	}
	
	/**
	 * Transform editor shown in a popup dialog for a table row; it has the same fields, ranges and
	 * zero-axis check as the idle card's transform section.
	 */
	private static class AnimationTransformPanel extends guiPanel {
		private static final long serialVersionUID = 1L;
		
		private final guiUnitDoubleField d_scale;
		private final guiUnitDoubleField d_xOffset;
		private final guiUnitDoubleField d_yOffset;
		private final guiUnitDoubleField d_zOffset;
		private final guiUnitDoubleField d_rotXAxis;
		private final guiUnitDoubleField d_rotYAxis;
		private final guiUnitDoubleField d_rotZAxis;
		private final guiUnitDoubleField d_rotAngle;
		
		public AnimationTransformPanel() {
			d_scale = new MerlinUDF(Unit.ONE, DoubleVR.above(0.0,false));
			d_xOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			d_yOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			d_zOffset = new MerlinUDF(SI.METER, DoubleVR.unbounded());
			d_rotXAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			d_rotYAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			d_rotZAxis = new MerlinUDF(Unit.ONE, DoubleVR.unbounded());
			d_rotAngle = new MerlinUDF(SI.RADIAN, DoubleVR.between(0.0, 2*Math.PI));
			
			setLayout(new MigLayout("insets 0, gap 6"));
			add(guiUtil.lblProp(intl("Scale"), intl("Scale applied to the model during animation.")));
			add(d_scale, "wrap, span, grow");
			add(guiUtil.lblProp(intl("Rotation"), intl("Rotation about an axis applied to the model during animation using the right-hand rule.")));
			add(d_rotAngle);
			add(guiUtil.lblProp(intl("X"), intl("X-Component of the rotation axis.")));	add(d_rotXAxis);
			add(guiUtil.lblProp(intl("Y"), intl("Y-Component of the rotation axis.")));	add(d_rotYAxis);
			add(guiUtil.lblProp(intl("Z"), intl("Z-Component of the rotation axis.")));	add(d_rotZAxis, "wrap");
			add(guiUtil.lblProp(intl("Offset"), intl("Translational offset applied to the model during animation.")), "span 2, grow");
			add(guiUtil.lblProp(intl("X"), intl("X-Component of the translation.")));	add(d_xOffset);
			add(guiUtil.lblProp(intl("Y"), intl("Y-Component of the translation.")));	add(d_yOffset);
			add(guiUtil.lblProp(intl("Z"), intl("Z-Component of the translation.")));	add(d_zOffset, "wrap");
		}
		
		/**
		 * Builds a new transform from the fields, normalizing the axis to unit length;
		 * validateData must pass first, because a zero axis cannot be normalized.
		 */
		public AnimationTransform getTransformValue() {
			UnitPoint3D translation = new UnitPoint3D( (UnitDouble)d_xOffset.getValue(), (UnitDouble)d_yOffset.getValue(), (UnitDouble)d_zOffset.getValue() );
			Vector3d rotAxis = new Vector3d(((UnitDouble)d_rotXAxis.getValue()).getRawValue(), ((UnitDouble)d_rotYAxis.getValue()).getRawValue(), ((UnitDouble)d_rotZAxis.getValue()).getRawValue()); //Raw values are fine because the axis fields are all in Unit.ONE
			rotAxis.normalize();
			return new AnimationTransform( (UnitDouble)d_scale.getValue(), (UnitDouble)d_rotAngle.getValue(), rotAxis, translation);
		}
		
		/**
		 * Fills the fields from the transform, showing the axis components as Unit.ONE values.
		 */
		public void setValue(AnimationTransform xform) {
			d_scale.setValue(xform.getScale());
			d_rotAngle.setValue(xform.getRotation());
			Vector3d rotAxis = xform.getRotationAxis();
			d_rotXAxis.setValue(new UnitDouble(rotAxis.x,Unit.ONE));
			d_rotYAxis.setValue(new UnitDouble(rotAxis.y,Unit.ONE));
			d_rotZAxis.setValue(new UnitDouble(rotAxis.z,Unit.ONE));
			UnitPoint3D offset = xform.getTranslation();
			d_xOffset.setValue(offset.xu());
			d_yOffset.setValue(offset.yu());
			d_zOffset.setValue(offset.zu());
		}
		
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if( !super.validateData(showWarn, allowModify) ) return false;
			// Fails when Util3D.isVecZero reports the axis as zero; the dialog appears only when
			// showWarn is set.
			if( Util3D.isVecZero(new Vector3d(((UnitDouble)d_rotXAxis.getValue()).getRawValue(), ((UnitDouble)d_rotYAxis.getValue()).getRawValue(), ((UnitDouble)d_rotZAxis.getValue()).getRawValue())) ) {
				if(showWarn)
					JOptionPane.showMessageDialog( SwingUtilities.getWindowAncestor(this), intl("Rotation axis cannot be zero."), intl("Invalid data"), JOptionPane.ERROR_MESSAGE );
				return false;
			}
			return true;
		}
	}
	
	/**
	 * Popup cell editor for a path column: the chooser opens at the current value's folder or at
	 * the remembered open directory, and a cancel returns null. Unlike FileChooserField, it does
	 * not update the remembered directory.
	 */
	private static PopupTableCell<String> makeFileChooserCellEditor(FileChooser.ExtensionFilter ...filters) {
		return new PopupTableCell<>((curr)->{
				Path currPath = curr!=null ? Paths.get(curr) : null;
				guiJFXFileChooser chooser = new guiJFXFileChooser(currPath!=null && currPath.getFileName()!=null ? currPath.getFileName().toString() : null, currPath!=null && currPath.getParent()!=null ? currPath.getParent().toString() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false, filters );
				File result = chooser.showOpenDialog();
				if(result==null) return null;
				return result.toString();
			},
			(f)->(f!=null ? Paths.get(f).getFileName().toString() : "")
			);
	}
	/**
	 * Popup cell editor that opens a modal dialog around an AnimationTransformPanel, parented to
	 * the window of the given component.
	 */
	private static PopupTableCell<AnimationTransform> makeAnimTransformCellEditor(Component parent) {
		return new PopupTableCell<>(
				(curr)->{
					guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(parent), intl("Animation Transform"), 9);
					AnimationTransformPanel panel = new AnimationTransformPanel();
					// A null cell value is edited as a default AnimationTransform.
					panel.setValue(curr != null ? curr : new AnimationTransform());
					dlg.setDialogComponent(panel);
					// Only a doModal result of 1 yields a new transform; any other result returns
					// null.
					if( dlg.doModal() == 1 )
						return panel.getTransformValue();
					return null;
				},
				(xform)->{
					if(xform == null) return "";
					// The cell text lists the scale as a plain number, the rotation angle, the
					// axis, and the translation converted to the application's length unit.
					return String.format(intl("x%s, %s about %s, %s"), xform.getScale().get(Unit.ONE), xform.getRotation().toString(), xform.getRotationAxis().toString(), xform.getTranslation().convert(MerlinApp.getApp().getUnitSystem().getLength()).toString());
				} );
	}
}
