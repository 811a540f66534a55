/*
 * Provides a Swing editor for movement group objects (OccGroupObj), with an extra "Creation"
 * section when built for group types (OccGroupTypeObj). init copies an object's properties into
 * the fields, validateData checks the member-count rules, and commit writes the fields back inside
 * one undoable, write-locked operation run through UIHook. The nested ProfileConstraintsPanel
 * keeps one GroupCreationEditor per occupant profile. Each GroupCreationEditor is a button that
 * shows a summary of its GroupCreationDataObj and opens a modal GroupCreationPanel dialog to edit
 * it. The modified state is the panel's own flag combined with the superclass state, and every
 * editor reports its changes to the shared Comm.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Single editor panel for both plain groups and group types; the constructor flag decides whether
 * the creation widgets exist at all.
 */
public class OccGroupsPanel extends guiPanel implements IEditor<OccGroupObj> {

	/**
	 * Base editor for OccGroupObj types
	 */
	private static final long serialVersionUID = 1L;
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final TagsField d_tags;
	private final MerlinData d_md;
	/**
	 * Local dirty flag; isModified ORs it with the superclass state, and setModified updates both
	 * together.
	 */
	private boolean d_isModified = false;
	private ValueField<UnitDouble> d_maxDistanceFld;
	private guiUnitDoubleField d_slowdownTimeFld;
	private guiCheckBox d_socialDistInGroup;
	private guiCheckBox d_cbFollowLeader;
	/**
	 * When false, the creation fields (radio buttons, creation editor, profile panel, leader combo
	 * and label) stay null, so every use of them is guarded by this flag.
	 */
	private boolean d_isGroupType;
	private ProfileConstraintsPanel d_profileConstraintsPanel;
	private guiRadioButton d_specifyOverallCount;
	private guiRadioButton d_specifyProfiles;
	private GroupCreationEditor d_groupCreationEditor;
	private MerlinComboBox.MerlinComboBoxWithEmptyOption<OccProfile> d_cbLeaderProfile;
	private guiLabel d_lLeaderProfile;
	private ColorButton d_colorBtn;

	public static final String MIN_WARNING = Intl.intl("Total number of members must be at least 1.");

	/**
	 * Enables the leader-profile combo and its label only when both "Follow Leader" and
	 * per-profile counts are selected. The listener is attached to the checkbox and to both radio
	 * buttons, so any of those toggles recomputes the state.
	 */
	private ActionListener enableLeadersProfileListener = e -> {
		if (d_isGroupType) {
			d_cbLeaderProfile.setEnabled(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected());
			d_lLeaderProfile.setEnabled(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected());
		}
	};

	/** Pair containing, respectively, the label and tooltip text for {@link OccGroupObj#PROP_SOCIAL_DIST_IN_GROUP} */
	public static final Pair<String, String> SOCIAL_DIST_IN_GROUP_LBL = new Pair<>(Intl.intl("Enforce social distancing between group members"),
			"<html>" +
					Intl.intl("Whether an occupant in the group should try to separate with other<br>" +
							"group members if the <b>Social Distance</b> property is enabled<br>" +
							"in the occupant's profile. Enabling this option expands the group's<br>" +
							"<b>Maximum Distance</b> to include the maximum social distance of<br>the group members."));

	/** Pair containing, respectively, the label and tooltip text for {@link OccGroupObj#PROP_MAX_DISTANCE} */
	public static final Pair<String, String> MAX_DIST_LBL = new Pair<>(Intl.intl("Maximum Distance:"),
			"<html>" +	Intl.intl("Maximum distance from any group member to the closest other group member.<br>" +
					"Enforcing social distancing in the group will cause this value to be <br>expanded by the maximum social distance of the group members."));

	/**
	 * Adds the rows in display order: general, then movement, then, for group types only,
	 * creation. It finishes by clearing the modified state so that building the widgets does not
	 * mark the panel dirty.
	 */
	public OccGroupsPanel(JFrame owner, boolean isGroupType) {
		d_isGroupType = isGroupType;
		setLayout(new GridBagLayout());
		d_md = MerlinApp.getApp().getData();
		d_name = new guiTextField();
		// The name is display-only; init fills it and commit never writes it back.
		d_name.setEditable(false);
		d_desc = new guiTextField();
		d_desc.setColumns(25);
		// Edits to the description are reported through the inherited d_comm listener.
		d_desc.getDocument().addDocumentListener(d_comm);
		d_tags = new TagsField();
		String followLeaderLbl = Intl.intl("Follow Leader");
		d_cbFollowLeader = new guiCheckBox(followLeaderLbl);
		d_cbFollowLeader.addActionListener(enableLeadersProfileListener);
		d_cbFollowLeader.setToolTipText(Intl.intl("Whether the group should follow a leader."));
		d_socialDistInGroup = new guiCheckBox(SOCIAL_DIST_IN_GROUP_LBL.v1);
		d_socialDistInGroup.setToolTipText(SOCIAL_DIST_IN_GROUP_LBL.v2);
		d_maxDistanceFld = MerlinValueFields.udFld(0);
		// Slowdown time is entered in seconds, with its range checked against a lower bound of 0
		// s.
		d_slowdownTimeFld = new guiUnitDoubleField(SI.SECOND, UnitDoubleVR.above(0.0, SI.SECOND, true));
		d_colorBtn = new ColorButton(1);
		// Pins the minimum size to the preferred size so the grid bag layout cannot collapse the
		// color button.
		d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());

		GridBagHelper gb = new GridBagHelper(this);

		// General
		gb.addRow(Intl.intl("Name:"), d_name, 1.0, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("Description:"), d_desc, 1.0, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("Tags:"), d_tags, 1.0, GridBagHelper.REMAINING);
		gb.addRow(Intl.intl("Color:"), d_colorBtn);

		// Movement
		gb.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
		guiLabel lMaxDist = new guiLabel(MAX_DIST_LBL.v1);
		lMaxDist.setToolTipText(MAX_DIST_LBL.v2);
		gb.addIdentRow(lMaxDist, d_maxDistanceFld, 1.0, GridBagHelper.REMAINING);
		guiLabel lSlowDown = new guiLabel(Intl.intl("Slowdown Time:"));
		lSlowDown.setToolTipText(Intl.intl("Time interval during which the group will keep slowing down after it is disconnected."));
		gb.addIdentRow(lSlowDown, d_slowdownTimeFld, 1.0, GridBagHelper.REMAINING);
		gb.addIdentRow(d_cbFollowLeader, 1.0, GridBagHelper.REMAINING);
		gb.addIdentRow(d_socialDistInGroup, 1.0, GridBagHelper.REMAINING);

		if (d_isGroupType) {
			// Group Creation
			d_groupCreationEditor = new GroupCreationEditor(getComm(), false);
			gb.addFilledRow(new TitleSeparator(Intl.intl("Creation")));
			gb.indent();
			d_specifyOverallCount = new guiRadioButton(Intl.intl("Specify Number of Members"));
			d_specifyOverallCount.setToolTipText(Intl.intl("Specify total number of members regardless of their profiles."));
			String specNumMembersProfLbl = Intl.intl("Specify Number of Members per Profile");
			d_specifyProfiles = new guiRadioButton(specNumMembersProfLbl);
			d_specifyProfiles.setToolTipText(Intl.intl("Specify number of members with each profile."));
			// Makes the two creation modes mutually exclusive.
			guiUtil.group(d_specifyProfiles, d_specifyOverallCount);
			// Ties the overall-count editor's status to its radio button.
			LinkStatus.link2(d_specifyOverallCount, d_groupCreationEditor);
			d_specifyOverallCount.addActionListener(enableLeadersProfileListener);
			d_specifyProfiles.addActionListener(enableLeadersProfileListener);

			// Profile creation constraints
			d_profileConstraintsPanel = new ProfileConstraintsPanel();
			// Combo over every OccProfile in the model, with an extra empty entry labelled
			// "[Any]".
			d_cbLeaderProfile = new MerlinComboBox.MerlinComboBoxWithEmptyOption<>(d_md, OccProfile.class, Intl.intl("[Any]"));
			d_cbLeaderProfile.setEnabled(false);
			d_lLeaderProfile = new guiLabel(Intl.intl("Leader's Profile:"));
			d_lLeaderProfile.setToolTipText("<html>" + String.format(Intl
					.intl("Profile of the groups' leader. This option is enabled only if <b>%s</b> and <b>%s</b> are selected."),
							followLeaderLbl, specNumMembersProfLbl) + "</html>");
			// The leader combo is linked to both the per-profile radio button and, on the next
			// line, the follow-leader checkbox, which matches the rule in
			// enableLeadersProfileListener.
			LinkStatus.link2(d_specifyProfiles, d_profileConstraintsPanel, d_cbLeaderProfile, d_lLeaderProfile);
			LinkStatus.link2(d_cbFollowLeader, d_cbLeaderProfile, d_lLeaderProfile);

			gb.addRow(d_specifyOverallCount, GridBagHelper.REMAINING);
			gb.indent();
			gb.addFilledRow(d_groupCreationEditor);
			gb.unindent();
			gb.addRow(d_specifyProfiles, GridBagHelper.REMAINING);
			gb.addIdentRow(d_profileConstraintsPanel, new double[] {1.0, 1.0}, GridBagHelper.REMAINING);
			gb.addIdentRow(d_lLeaderProfile, d_cbLeaderProfile, new double[] { 1.0, 0.0 },
					GridBagHelper.REMAINING);
			gb.unindent();
		}

		setModified(false);
	}

	/**
	 * A null object leaves the fields as they are, but the modified state is still cleared. For
	 * group types the object must be an OccGroupTypeObj because of the casts below.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void init(OccGroupObj dataObj) {
		if (dataObj != null) {
			d_name.setText(dataObj.getProperty(OccGroupObj.PROP_NAME));
			d_desc.setText(dataObj.getProperty(OccGroupObj.PROP_DESC));
			d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.getProperty(MerlinData.TAGS)));
			d_maxDistanceFld.setValue((UnitDouble) dataObj.getProperty(OccGroupObj.PROP_MAX_DISTANCE));
			d_slowdownTimeFld.setValue((UnitDouble) dataObj.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME));
			d_cbFollowLeader.setSelected(dataObj.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
			d_socialDistInGroup.setSelected(dataObj.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP));

			if (d_isGroupType) {
				d_groupCreationEditor.setValue(new OccGroupTypeObj.GroupCreationDataObj((OccGroupTypeObj) dataObj));
				// The radio pair is set from one boolean, so exactly one of the two is selected.
				d_specifyProfiles.setSelected(dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
				d_specifyOverallCount.setSelected(!dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
				d_profileConstraintsPanel.init((Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj>) dataObj
						.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA));
				// Recomputed here because setSelected on the checkbox and radio buttons fires no
				// ActionEvent, so enableLeadersProfileListener does not run during init.
				d_cbLeaderProfile.setEnabled(d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected());
				d_cbLeaderProfile.setSelectedItem(dataObj.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE));
				// The color is loaded only for group types; commit stores it under the same
				// condition.
				d_colorBtn.setColor(dataObj.getProperty(OccGroupObj.PROP_COLOR));
			}
		}
		setModified(false);
	}

	/**
	 * Builds an AMerlinOp that applies the field values and hands it to UIHook. The same object is
	 * returned, and the modified state is cleared whether or not the object is null.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public OccGroupObj commit(OccGroupObj dataObj) {
		if (dataObj != null) {
			final OccGroupObj dataObjFinal = dataObj;
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					// try-with-resources releases the write lock even if a property write throws,
					// and Undo.end runs while the lock is still held.
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit Movement Group Templates"));
						// Called before the first setProperty, so the undo entry records the
						// object in its unedited state.
						Undo.insertUndoEntry_restore(md, dataObjFinal);
						// properties
						dataObjFinal.setProperty(OccGroupObj.PROP_DESC, d_desc.getText());
						Set<String> tagStrings = (Set<String>) d_tags.getValue();
						// Turns the tag strings into Tag objects, creating any that the model does
						// not have yet.
						Set<Tag> tags = TagsUtil.getOrCreateTags(tagStrings, md);
						dataObjFinal.setProperty(MerlinData.TAGS, tags);
						dataObjFinal.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, d_cbFollowLeader.isSelected());
						dataObjFinal.setProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, d_socialDistInGroup.isSelected());
						dataObjFinal.setProperty(OccGroupObj.PROP_MAX_DISTANCE, (UnitDouble) d_maxDistanceFld.getValue());
						dataObjFinal.setProperty(OccGroupObj.PROP_SLOWDOWN_TIME, (UnitDouble) d_slowdownTimeFld.getValue());

						if (d_isGroupType) {
							// Copies the three creation values from the overall-count editor.
							// PROP_PROFILE_DATA receives a fresh map built by the profile panel.
							OccGroupTypeObj.GroupCreationDataObj data = d_groupCreationEditor.getValue();
							((OccGroupTypeObj) dataObjFinal).setProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, data.minNumberOfMembers);
							((OccGroupTypeObj) dataObjFinal).setProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS,
									data.prefNumberOfMembers);
							((OccGroupTypeObj) dataObjFinal).setProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS, data.allowSmallerGroups);
							((OccGroupTypeObj) dataObjFinal).setProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES, d_specifyProfiles.isSelected());
							((OccGroupTypeObj) dataObjFinal).setProperty(OccGroupTypeObj.PROP_PROFILE_DATA, d_profileConstraintsPanel.commit());
							((OccGroupTypeObj) dataObjFinal).setProperty(OccGroupTypeObj.PROP_LEADER_PROFILE, (OccProfile) d_cbLeaderProfile.getSelectedItem());
							((OccGroupTypeObj) dataObjFinal).setProperty(OccGroupObj.PROP_COLOR, d_colorBtn.getColor());
						}
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this, "OccGroupsPanel.commit", op, 0);
		}

		setModified(false);
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public boolean isModified() {
		// Dirty if either this panel's flag or the superclass reports a change.
		return d_isModified || super.isModified();
	}

	@Override
	public void setModified(boolean isModified) {
		d_isModified = isModified;
		super.setModified(isModified);
	}

	@Override
	public void setEnabled(boolean enable) {
		// Disabling blanks the name field. Enabling leaves the fields as they are.
		if (!enable) {
			clear();
		}
		super.setEnabled(enable);
	}

	public void clear() {
		d_name.setText("");
	}

	/**
	 * Runs the group-type checks in order; the first failure shows an error dialog and returns
	 * false before the superclass validation is reached.
	 */
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (d_isGroupType) {
			if (d_cbFollowLeader.isSelected() && d_specifyProfiles.isSelected()) {
				OccProfile leaderProf = (OccProfile) d_cbLeaderProfile.getSelectedItem();
				if (leaderProf != null) {
					// Uses the min curve if the leader's profile allows smaller groups, otherwise
					// the preferred curve. Example: preferred constant 0 with smaller groups off
					// gives a minimum of 0, so the leader could be absent and the data is
					// rejected.
					ICurve minConstraints = d_profileConstraintsPanel.getMinConstraints(leaderProf);
					if (minConstraints.getMin().getValue(Unit.ONE) == 0) {
						String msg = Intl.intl("Leader's Profile must have minimum number of members set to at least 1.");
						JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			}

			if (d_specifyOverallCount.isSelected()) {
				// The lowest possible preferred count must be at least 1. Example: a curve ranging
				// from 0 to 3 has minimum 0 and fails; a constant 2 passes.
				double minPrefNumberOfMembers = d_groupCreationEditor.getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
				if (minPrefNumberOfMembers < 1) {
					String msg = MIN_WARNING;
					JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}

			if (d_specifyProfiles.isSelected()) {
				// Sums each profile's minimum preferred count and stops once the total reaches 1.
				// Example: profile minimums 0, 0 and 2 give a total of 2 and pass; all zeros give
				// 0 and fail.
				double totalMin = 0.;
				for (OccProfile prof : d_profileConstraintsPanel.profMap.keySet()) {
					totalMin += d_profileConstraintsPanel.profMap.get(prof).getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
					if (totalMin >= 1)
						break;
				}
				if (totalMin < 1) {
					String msg = MIN_WARNING;
					JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
		}
		return super.validateData(showWarn, allowModify);
	}

	/**
	 * Per-profile constraint editors in a scroll pane. The profile list is taken once, when the
	 * panel is constructed.
	 */
	private static class ProfileConstraintsPanel extends guiPanel {

		/**
		 * Panel that displays {@link GroupCreationEditor}s for various OccProfiles in a
		 * scroll pane
		 */
		private static final long serialVersionUID = 1L;
		/**
		 * LinkedHashMap keeps the profiles in name-sorted order, and commit preserves that order.
		 */
		private Map<OccProfile, GroupCreationEditor> profMap;

		public ProfileConstraintsPanel() {
			MerlinData md = MerlinApp.getApp().getData();
			ArrayList<OccProfile> allProfiles = new ArrayList<>(
					md.profiles.flatten(OccProfile.class));
			allProfiles.sort((p1, p2) -> p1.getName().compareTo(p2.getName()));
			int rowHeight = 30;
			JPanel panel = new JPanel();
			JScrollPane sp = new JScrollPane(panel);
			sp.setBorder(BorderFactory.createEmptyBorder());
			sp.getVerticalScrollBar().setUnitIncrement(6);
			setLayout(new BorderLayout());
			add(sp, BorderLayout.CENTER);

			GridBagHelper gb = new GridBagHelper(panel, false, 12, 3);
			gb.fill = GridBagHelper.Fill.HORIZONTAL;
			profMap = new LinkedHashMap<>();
			int maxNameLength = 25;
			for (OccProfile prof : allProfiles) {
				GroupCreationEditor groupCreationEditor = new GroupCreationEditor(getComm(), true);
				groupCreationEditor.setWrapEnabled(false);
				// Each editor starts at a constant 0 preferred count, smaller groups off, and a
				// constant 0 minimum. allowZero is true, so zero is accepted.
				groupCreationEditor.setValue(new OccGroupTypeObj.GroupCreationDataObj(new ConstantCurve(new UnitDouble(0., Unit.ONE)), false,
						new ConstantCurve(new UnitDouble(0., Unit.ONE))));
				profMap.put(prof, groupCreationEditor);
				String name = prof.getName();
				guiLabel lbl;
				// Long names are cut to 25 characters plus "..." with the full name as the
				// tooltip. Example: a 30-character name shows its first 25 characters and then
				// "...".
				if (name.length() > maxNameLength) {
					name = name.substring(0, maxNameLength);
					name += "...";
					lbl = new guiLabel(name);
					lbl.setToolTipText(prof.getName());
				} else {
					lbl = new guiLabel(name);
				}
				gb.addRow(lbl, groupCreationEditor, new double[] { 1., 0. }, GridBagHelper.REMAINING, GridBagHelper.Anchor.LEFT);
			}
			gb.finalizeRows();
			// Height is the profile count times 30 plus 10, capped at 100. Example: 2 profiles
			// give 70, and 5 profiles give 160, which is capped to 100.
			sp.setPreferredSize(new Dimension(100, Math.min((allProfiles.size() * rowHeight) + 10, 100)));
		}

		/**
		 * A profile missing from the map gets a default GroupCreationDataObj built from that
		 * profile. Entries for profiles not in profMap are ignored.
		 */
		public void init(Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map) {
			for (OccProfile prof : profMap.keySet()) {
				profMap.get(prof).setValue(map.getOrDefault(prof, new OccGroupTypeObj.GroupCreationDataObj(prof)));
			}
		}

		/**
		 * Returns a new map of each editor's current value, in the same sorted order.
		 */
		public Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> commit() {
			Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profileConstraints = new LinkedHashMap<>();
			for (OccProfile prof : profMap.keySet()) {
				GroupCreationEditor editor = profMap.get(prof);
				profileConstraints.put(prof, editor.getValue());
			}
			return profileConstraints;
		}

		/**
		 * Rebuilds the whole map on each call and returns null for a profile without an editor.
		 * Otherwise returns the min curve when smaller groups are allowed and the preferred curve
		 * when they are not.
		 */
		public ICurve getMinConstraints(OccProfile profile) {
			Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map = commit();
			if (!map.containsKey(profile))
				return null;
			OccGroupTypeObj.GroupCreationDataObj data = map.get(profile);
			return data.allowSmallerGroups ? data.minNumberOfMembers : data.prefNumberOfMembers;
		}

	}

	/**
	 * Generates a button with a summary of data set in the {@link GroupCreationPanel}, and a
	 * dialog for editing the same underlying group creation data.
	 */
	public static class GroupCreationEditor extends HTMLBtn
			implements Modifiable, IValEditor<OccGroupTypeObj.GroupCreationDataObj>, UnitUpdatableComponent {

		/**
		 * Generates a button and a dialog for editing an {@link OccGroupTypeObj.GroupCreationDataObj}
		 * instance.
		 */
		private static final long serialVersionUID = 1L;

		private final Comm d_comm;
		private OccGroupTypeObj.GroupCreationDataObj d_groupCreationData;
		private boolean d_modified;

		private GroupCreationPanel d_pnl;

		/**
		 * Each click creates a new dialog and panel loaded from the current value. Only the OK
		 * result (doModal() == 1) applies the edits.
		 */
		public GroupCreationEditor(Comm comm, boolean allowZero) {
			super("");
			d_comm = comm;
			d_modified = false;

			addActionListener(e -> {
				guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Group Creation"), 9);
				d_pnl = new GroupCreationPanel(allowZero);
				d_pnl.load(d_groupCreationData);

				dlg.getDialogPane().add(d_pnl);

				if (dlg.doModal() == 1) {
					OccGroupTypeObj.GroupCreationDataObj newData = d_pnl.save();

					// Returning on equal data keeps the editor clean and sends no notification.
					if (Objects.equals(newData, d_groupCreationData)) {
						// no change
						return;
					}

					// setValue clears the modified flag, so setModified(true) must come after it.
					// touch then tells the owning panel's Comm that something changed.
					setValue(newData);
					setModified(true);
					d_comm.touch(e);
				}
			});

			update();
		}

		@Override
		public void add(GridBagHelper gb) {
			gb.add(this, 1.0);
		}

		@Override
		public JComponent getComponent() {
			return this;
		}

		@Override
		public Class<OccGroupTypeObj.GroupCreationDataObj> getType() {
			return OccGroupTypeObj.GroupCreationDataObj.class;
		}

		@Override
		public boolean isModified() {
			return d_modified;
		}

		@Override
		public void setModified(boolean modified) {
			d_modified = modified;
		}

		@Override
		public void setValue(OccGroupTypeObj.GroupCreationDataObj newType) {
			// An equal value is a full no-op, which also leaves the modified flag unchanged.
			if (Objects.equals(newType, d_groupCreationData)) {
				return;
			}

			d_groupCreationData = newType;
			update();
			setModified(false);
		}

		@Override
		public OccGroupTypeObj.GroupCreationDataObj getValue() {
			return d_groupCreationData;
		}

		public void update() {
			// A null value shows an escaped "<mixed>" in the HTML button text.
			setText(d_groupCreationData != null ? format(d_groupCreationData) : Intl.intl("&lt;mixed&gt;"));
		}

		/**
		 * With smaller groups off, only the preferred count is shown. With them on, the minimum is
		 * appended, for example "Number of Members: X, Min: Y".
		 */
		public static String format(OccGroupTypeObj.GroupCreationDataObj groupType) {
			if (!groupType.allowSmallerGroups) {
				return String.format(Intl.intl("Number of Members: %s"), guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers));
			} else {
				return String.format(Intl.intl("Number of Members: %s, Min: %s"), guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers),
						guiCurveUtil.format((IDistributedVal) groupType.minNumberOfMembers));
			}

		}

		/**
		 * The values are unitless, so the new unit is ignored and the button text is simply
		 * refreshed.
		 */
		@Override
		public void update(Unit newUnit) {
			// display unit has not changed
			update();
		}

		@Override
		public Unit getDisplayUnit() {
			return Unit.ONE;
		}
	}

	public static class GroupCreationPanel extends guiPanel {

		/**
		 * Panel for editing data contained within an
		 * {@link OccGroupTypeObj.GroupCreationDataObj} instance.
		 */
		private static final long serialVersionUID = 1L;
		private VerboseCurveEditor minNumberOfMembers;
		private VerboseCurveEditor prefNumberOfMembers;
		private guiCheckBox cbAllowSmaller;
		private guiLabel lMinNumberOfMembers;

		/**
		 * allowZero decides whether 0 passes the lower-bound check on both curve editors.
		 */
		public GroupCreationPanel(boolean allowZero) {
			minNumberOfMembers = new VerboseCurveEditor(UnitSystem.UNITLESS, false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), allowZero));
			prefNumberOfMembers = new VerboseCurveEditor(UnitSystem.UNITLESS, false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), allowZero));

			cbAllowSmaller = new guiCheckBox(Intl.intl("Allow Smaller Groups"));
			lMinNumberOfMembers = new guiLabel(Intl.intl("Min Number of Members:"));

			// Ties the min editor and its label to the "Allow Smaller Groups" checkbox.
			LinkStatus.link2(cbAllowSmaller, minNumberOfMembers, lMinNumberOfMembers);

			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(Intl.intl("Number of Members:"), prefNumberOfMembers, 1.0, GridBagHelper.REMAINING);
			gb.addRow(cbAllowSmaller, 1.0, GridBagHelper.REMAINING);
			gb.addIdentRow(lMinNumberOfMembers, minNumberOfMembers, 1.0, GridBagHelper.REMAINING);
		}

		public void load(OccGroupTypeObj.GroupCreationDataObj groupCreationData) {
			boolean allowSmaller = groupCreationData.allowSmallerGroups;
			cbAllowSmaller.setSelected(allowSmaller);

			// A null min, which save produces when smaller groups are off, is replaced by a
			// constant 0 so the editor always holds a curve.
			ICurve min = groupCreationData.minNumberOfMembers != null ? groupCreationData.minNumberOfMembers
					: new ConstantCurve(new UnitDouble(0, Unit.ONE));
			minNumberOfMembers.setValue(min);
			prefNumberOfMembers.setValue(groupCreationData.prefNumberOfMembers);
		}

		/**
		 * The min curve is stored only when smaller groups are allowed and is null otherwise. This
		 * is why readers of the data fall back to the preferred count in that case.
		 */
		public OccGroupTypeObj.GroupCreationDataObj save() {
			OccGroupTypeObj.GroupCreationDataObj data = new OccGroupTypeObj.GroupCreationDataObj((ICurve) prefNumberOfMembers.getValue(), cbAllowSmaller.isSelected(),
					cbAllowSmaller.isSelected() ? (ICurve) minNumberOfMembers.getValue() : null);

			return data;
		}
	}
}
