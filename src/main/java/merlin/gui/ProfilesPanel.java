/*
 * Edits one occupant profile in Swing: a header of name, description, tags, 3D model and color
 * sits above seven tabs, each a nested panel that loads its share of OccProfile properties in init
 * and writes them back in commit. The outer init reads every field under a read lock and then
 * clears the modified flag. The outer commit runs an AMerlinOp that takes the write lock, brackets
 * the edit in an undo group, records a restore entry, writes header and tab values, and refreshes
 * each egress agent whose profile's parent is the edited profile. getChanges drives the same write
 * path into a clone with no data model and compares the result property by property. Speed is
 * edited as a whole OccProfile carrying only the speed-related properties, so a simple curve
 * editor and an advanced popup can share one multi-mode editor.
 */
package merlin.gui;

import common.data.EscalatorPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.property.Function1dProp;
import merlin.data.property.INamedProp;
import merlin.data.tag.TagsUtil;
import merlin.data.value.IFunction1d;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsPanel;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * As an IEditor it has no live preview: preview hands back its argument, and getEditorPanel
 * returns this panel itself.
 */
public class ProfilesPanel extends guiPanel implements IEditor<OccProfile>
{
	private static final long serialVersionUID = 1L;
	/**
	 * d_name is made read-only in the constructor and commitProfile never writes PROP_NAME, so the
	 * name is shown but not edited here; d_desc reports each document change through d_comm.
	 */
	private final guiTextField d_name, d_desc;
	private final TagsField d_tags;
	/**
	 * Its value listener sets the modified flag, which is why init must clear the flag after
	 * loading a model.
	 */
	private final AvatarEditor d_model;
	private final ColorButton d_colorBtn;
	/**
	 * The seven tab panels each have their own init and commit, and the outer init and
	 * commitProfile call all seven in turn.
	 */
	private final CharPanel d_propsPnl;
	private final MovementPanel d_behaviorPnl;
	private final RestrictionsPanel d_restrictionsPnl;
	private final DoorChoicePanel d_doorChoicePnl;
	private final AnimationPanel d_animPnl;
	private final OutputPanel d_outputPnl;
	private final AdvancedPanel d_advancedPnl;
	
	public ProfilesPanel(Window owner)
	{
		setLayout(new GridBagLayout());
		d_name = new guiTextField();
		d_name.setEditable(false);
		d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);
		d_tags = new TagsField();
		d_colorBtn = new ColorButton(1);
		
		d_model = new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT);
		d_model.addValueListener((l) -> setModified(true));
		// One empty 12-pixel border instance is shared by all seven tab panels.
		Border border = BorderFactory.createEmptyBorder(12, 12, 12, 12);

		d_propsPnl = new CharPanel();
		d_propsPnl.setBorder(border);
		
		d_behaviorPnl = new MovementPanel();
		d_behaviorPnl.setBorder(border);
		
		d_restrictionsPnl = new RestrictionsPanel();
		d_restrictionsPnl.setBorder(border);
		
		d_advancedPnl = new AdvancedPanel();
		d_advancedPnl.setBorder(border);
		
		d_doorChoicePnl = new DoorChoicePanel();
		d_doorChoicePnl.setBorder(border);
		
		d_animPnl = new AnimationPanel();
		d_animPnl.setBorder(border);
		
		d_outputPnl = new OutputPanel();
		d_outputPnl.setBorder(border);

		// Tab order here sets display order only; init and commitProfile visit the panels in a
		// different order.
		JTabbedPane tb = new JTabbedPane();
		tb.addTab(CharPanel.TITLE, d_propsPnl);
		tb.addTab(MovementPanel.TITLE, d_behaviorPnl);
		tb.addTab(RestrictionsPanel.TITLE, d_restrictionsPnl);
		tb.addTab(DoorChoicePanel.TITLE, d_doorChoicePnl);
		tb.addTab(AnimationPanel.TITLE, d_animPnl);
		tb.addTab(OutputPanel.TITLE, d_outputPnl);
		tb.addTab(AdvancedPanel.TITLE, d_advancedPnl);
		
		// Two fill columns with wrap 2, so each label and field pair added below forms one row;
		// the tab pane then spans both columns and takes the spare vertical space through pushy
		// and grow.
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[fill][fill]"));
		add(new guiLabel(Intl.intl("Name:")));
		add(d_name);
		add(new guiLabel(Intl.intl("Description:")));
		add(d_desc);
		add(guiUtil.lbl(Intl.intl("Tags:"), Intl.intl("Defines the occupants' tags.")));
		add(d_tags);
		add(new guiLabel(Intl.intl("3D Model:")));
		// In MigLayout's min:pref:max form, "height 25::" gives the model editor a minimum height
		// of 25 pixels and leaves the preferred and maximum sizes free.
		add(d_model, "height 25::");
		add(new guiLabel(Intl.intl("Color:")));
		// "grow 0" keeps the color button at its preferred width instead of filling the column.
		add(d_colorBtn, "grow 0");
		add(tb, "span, pushy, grow");
	}
	
	/**
	 * Builds a label whose tooltip goes through setTooltip, so multi-line descriptions are
	 * converted to HTML.
	 */
	private static guiLabel newLbl(String text, String tt)
	{
		guiLabel result = new guiLabel(text);
		return setTooltip(result, tt);
	}
	
	/**
	 * Non-empty text becomes HTML with newlines turned into line breaks, so "Fast\nwalker" becomes
	 * "<html>Fast<br>walker</html>"; an empty string is set unchanged. tt must not be null, since
	 * isEmpty is called on it. Returns c so the call can be used inline.
	 */
	private static <T extends JComponent> T setTooltip(T c, String tt)
	{
		if (!tt.isEmpty())
		{
			tt = tt.replace("\n", "<br>");
			tt = "<html>" + tt + "</html>";
		}
		c.setToolTipText(tt);
		return c;
	}
	
	@Override
	public OccProfile preview(OccProfile previewObj)
	{
		return previewObj;
	}

	@Override
	public guiPanel getEditorPanel()
	{
		return this;
	}

	/**
	 * A null dataObj loads nothing and leaves the fields as they were, but the modified flag is
	 * still cleared.
	 */
	@Override
	public void init(OccProfile dataObj)
	{
		if (dataObj != null)
		{
			MerlinData md = MerlinApp.getApp().getData();
			try (MerlinData.ReadLock lock = md.lockRead())
			{
				d_name.setText(dataObj.getProperty(OccProfile.PROP_NAME));
				d_desc.setText(dataObj.getProperty(OccProfile.PROP_DESC));
	
				d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.getProperty(OccProfile.PROP_TAGS)));
				// PROP_COLOR holds the channels as floats from 0 to 1; the float Color constructor
				// rounds each to 0..255, so (1, 0.5, 0) shows as RGB 255, 128, 0, and it throws
				// for components outside that range. Alpha is fixed at 1.
				Point3f c3f = dataObj.getProperty(OccProfile.PROP_COLOR);
				d_colorBtn.setColor(new Color(c3f.x, c3f.y, c3f.z, 1));
				// The model editor works on a Property wrapper; commitProfile unwraps it again
				// with get().
				d_model.setValue(Property.of(dataObj.getProperty(OccProfile.PROP_OCCMODEL)));
	
				d_propsPnl.init(dataObj);
				d_behaviorPnl.init(dataObj);
				d_restrictionsPnl.init(dataObj);
				d_advancedPnl.init(dataObj);
				d_outputPnl.init(dataObj);
				d_doorChoicePnl.init(dataObj);
				d_animPnl.init(dataObj);
			}
		}
		// Setting the fields fires listeners, d_model's among them, that mark the panel modified;
		// clearing the flag last makes a freshly loaded profile count as unedited.
		setModified(false);
	}
	
	/**
	 * The write runs inside an AMerlinOp handed to UIHook.run: the op takes the write lock, opens
	 * an undo group named for the edit, writes through commitProfile with the data model enabled,
	 * and closes the group. A null dataObj skips the write; either way the modified flag is
	 * cleared and the argument is returned as is.
	 */
	@Override
	public OccProfile commit(OccProfile dataObj)
	{
		if (dataObj != null)
		{
			AMerlinOp op = new AMerlinOp()
			{
				@Override
				public void run(MerlinApp app, MerlinData md)
				{
					try (MerlinData.WriteLock lock = md.lockWrite())
					{
						Undo.begin(Intl.intl("Edit Profile"));
						commitProfile(md, dataObj, true);
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this, "ProfilesPanel.commit", op, 0);
		}
		setModified(false);
		return dataObj;
	}
	
	/**
	 * With commitToDataModel false, md may be null: no undo entry is recorded, tags are not
	 * written, agents are not refreshed, and the tab panels keep their modified flags. getChanges
	 * relies on that to fill a clone without side effects on the data model.
	 */
	private void commitProfile(MerlinData md, OccProfile profile, boolean commitToDataModel)
	{
		if (profile == null)
			return;
		
		// record an undo entry before changing the profile
		if (commitToDataModel)
			insertUndoOp(md, profile);

		profile.setIfNotDefault(OccProfile.PROP_DESC, d_desc.getText());
		Color c = d_colorBtn.getColor();
		// Each 0..255 channel is divided by 255 and alpha is dropped, so RGB 255, 128, 0 is stored
		// as (1.0, 0.50196, 0.0).
		Point3f c3f = new Point3f(c.getRed()/255f, c.getGreen()/255f, c.getBlue()/255f);
		profile.setIfNotDefault(OccProfile.PROP_COLOR, c3f);
		// Unwraps the Property the model editor holds.
		profile.setIfNotDefault(OccProfile.PROP_OCCMODEL, d_model.getValue().get());
		// Tags are converted through TagsUtil.getOrCreateTags, which needs md, so only the
		// data-model path writes them; getChanges compares tags separately as strings.
		if (commitToDataModel)
		{
			assert md != null;
			profile.setIfNotDefault(OccProfile.PROP_TAGS, TagsUtil.getOrCreateTags(d_tags.getValue(), md));
		}

		// Each tab writes its own properties; passing commitToDataModel as changeModified means
		// only a real commit clears the tabs' modified flags.
		d_propsPnl.commit(profile, commitToDataModel);
		d_behaviorPnl.commit(profile, commitToDataModel);
		d_restrictionsPnl.commit(profile, commitToDataModel);
		d_advancedPnl.commit(profile, commitToDataModel);
		d_outputPnl.commit(profile, commitToDataModel);
		d_doorChoicePnl.commit(profile, commitToDataModel);
		d_animPnl.commit(profile, commitToDataModel);

		// refresh the agents that use this profile now that the new values are written
		if (commitToDataModel)
			updateAgents(getAgentsUsing(md, profile));
	}
	
	/**
	 * origProf must be non-null. The UI values are written into a clone through commitProfile
	 * without the data model, so the original profile, the undo history and the agents stay
	 * untouched. Tags are compared as string sets because the clone's tags are not written; every
	 * other property is compared with Objects.equals between clone and original, and added only
	 * when it is an INamedProp. The returned collection is empty when nothing differs.
	 */
	public Collection<INamedProp> getChanges(OccProfile origProf)
	{
		OccProfile tempProf = (OccProfile)origProf.clone();
		commitProfile(null, tempProf, false);
		Collection<INamedProp> changes = new ArrayList<>();
		
		Set<String> strTagsNew = d_tags.getValue();
		Set<String> strTagsOld = TagsUtil.tagsAsStrings(origProf.getProperty(OccProfile.PROP_TAGS));
		if (!strTagsNew.equals(strTagsOld))
			changes.add(OccProfile.PROP_TAGS);
		
		// Walks every entry returned by the clone's getPropTypes; entries that are not an
		// IPropertySet.Prop are skipped.
		for (Object o : tempProf.getPropTypes(0))
		{
			IPropertySet.Prop<?> prop;
			if (o instanceof IPropertySet.Prop<?>
					&& !Objects.equals(tempProf.getProperty(prop = (IPropertySet.Prop<?>)o), origProf.getProperty(prop)))
			{
				// The assert flags a non-named property only when assertions are enabled; without
				// them such a property is silently left out of the result.
				assert prop instanceof INamedProp;
				if (prop instanceof INamedProp)
					changes.add((INamedProp)prop);
			}
		}
		
		return changes;
	}

	/**
	 * The agents are gathered and the Op is built from prof's restore object before commitProfile
	 * writes anything, and the Op keeps that agent list so performing it later refreshes the same
	 * agents.
	 */
	private static void insertUndoOp(MerlinData md, OccProfile prof)
	{
		Collection<EgressAgent> agents = getAgentsUsing(md, prof);
		Op op = new Op(prof, prof.getRestoreObj(), agents);
		Undo.insertEntry(md, op);
		updateAgents(agents);
	}

	/**
	 * Matching is by reference: an agent counts only when the parent of its profile is this very
	 * object, so a clone, as used in getChanges, matches no agent. Returns an empty list when none
	 * match.
	 */
	private static Collection<EgressAgent> getAgentsUsing(MerlinData md, OccProfile profile)
	{
		// assumes we have WriteLock
		List<EgressAgent> agents = new ArrayList<>();
		for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
		{
			if (agent.getProfile().getProfParent() == profile)
				agents.add(agent);
		}
		return agents;
	}
	
	/**
	 * Asks each agent to update its properties; an empty collection does nothing.
	 */
	private static void updateAgents(Collection<EgressAgent> agents)
	{
		for(EgressAgent agent : agents)
			agent.updateProps();
	}
	
	
	/**
	 * Undo entry that performs the profile restore and then refreshes the agents that used the
	 * profile.
	 */
	public static class Op extends Undo.RestoreOp
	{
		/**
		 * Fixed when the entry is recorded; agents that take up the profile afterwards are not
		 * refreshed by this entry.
		 */
		private Collection<EgressAgent> d_agentsUsing;

		public Op(OccProfile prof, Object restoreObj, Collection<EgressAgent> agentsUsing)
		{
			super(prof, restoreObj);
			d_agentsUsing = agentsUsing;
		}

		/**
		 * super.perform does the restore work and returns a RestoreOp; that op's object and
		 * memento are rewrapped in a new Op with the same agent list, so the operation handed back
		 * also refreshes those agents when it is performed.
		 */
		@Override
		public Undo.RestoreOp perform()
		{
			Undo.RestoreOp op = super.perform();
			updateAgents(d_agentsUsing);
			return new Op((OccProfile)op.getObj(), op.getMomento(), d_agentsUsing);
		}
	}
	
	
	/**
	 * Shows a modal yes/no dialog parented to comp's window, with valType inserted in bold into
	 * the translated question; returns true only for Yes, so No or closing the dialog cancels the
	 * reset. Every tab's reset button and the advanced speed reset go through here.
	 */
	public static boolean checkReset(Component comp, String valType)
	{
		int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(comp),
				String.format("<html>" + Intl.intl("Are you sure you want to reset to the default <b>%s</b> values?") + "</html>", valType),
				Intl.intl("Confirm Reset"), JOptionPane.YES_NO_OPTION);
		return (option == JOptionPane.YES_OPTION);
	}
	
	
	/**
	 * Characteristics tab: priority level, speed and body shape. Its reset button, like those of
	 * the other tabs, reloads the fields from a new OccProfile and then sets the modified flag,
	 * because init clears it.
	 */
	private static class CharPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Characteristics");
		
		/**
		 * Edits an OccProfile that carries only the ADVANCED_SPEED_PROPS values rather than a
		 * single number, so one editor can switch between simple curves and the advanced popup.
		 */
		private final IValEditor<OccProfile> d_speed;
		private final guiIntField d_priorityFld;
		private final JButton d_resetBtn;
		private final ShapeEditor.ShapePnl d_shapePnl;
		
		public CharPanel()
		{
			guiLabel speedLbl = newLbl(Intl.intl("Speed:"), Intl.intl("The occupant's maximum velocity"));
			d_speed = newSpeedEditor();

			guiLabel priorityLbl = newLbl(Intl.intl("Priority Level:"), OccProfile.PROP_PRIORITY_LEVEL.description);
			d_priorityFld = new guiIntField(IntVR.above(0, true));
			d_priorityFld.setColumns(6);
	
			d_shapePnl = new ShapeEditor.ShapePnl(15);
			
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					if (!checkReset(CharPanel.this, CharPanel.TITLE))
						return;
								
					init(new OccProfile());
					setModified(true);
				}
			});
			
			GridBagHelper gb = new GridBagHelper(this);

			// Rows from top to bottom: priority, speed, the shape panel's own rows, vertical glue
			// that takes spare height, and the reset button.
			gb.addRow(priorityLbl, d_priorityFld, 1, GridBagHelper.Fill.HORIZONTAL);
			
			gb.add(speedLbl);
			// The speed editor places its component in the current row, next to the label.
			d_speed.add(gb);
			
			d_shapePnl.add(gb, this);

			// glue
			gb.addRow(Box.createGlue(), new double[]{0, 1});
			// reset button
			gb.addRow(d_resetBtn, 0);
		}

		/**
		 * The speed editor receives a separate copy, so edits never touch dataObj before commit.
		 * Priority is stored as an urn but the field shows only its dominant value; commit writes
		 * it back as a single-value urn, so an urn with several entries collapses to its dominant
		 * value.
		 */
		public void init(OccProfile dataObj)
		{
			assert dataObj != null;
			d_speed.setValue(getSpeedVal(dataObj));
			d_priorityFld.setValue(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_PRIORITY_LEVEL)));
			d_shapePnl.load(dataObj.getProperty(OccProfile.PROP_SHAPE));
			setModified(false);
		}

		/**
		 * Within CharPanel this shadows the outer toUrn of the same form; both wrap one value in a
		 * new Urn.
		 */
		private static <T> IUrn<T> toUrn(T value)
		{
			return new Urn<>(value);
		}

		/**
		 * changeModified is false on the getChanges path, so a trial write leaves the tab's
		 * modified flag as it was.
		 */
		public void commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			saveSpeed(dataObj, d_speed.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PRIORITY_LEVEL, toUrn(d_priorityFld.getValue()));
			dataObj.setIfNotDefault(OccProfile.PROP_SHAPE, d_shapePnl.save());
			if (changeModified)
				setModified(false);
		}
		
		/**
		 * Copies the speed properties from val into a new profile so the editor works on its own
		 * object.
		 */
		private OccProfile getSpeedVal(OccProfile val)
		{
			OccProfile adv = new OccProfile();
			copyAdvancedVals(val, adv);
			return adv;
		}
		
		/**
		 * Argument order is reversed from copyAdvancedVals: the edited speed profile is the source
		 * and val the target.
		 */
		private void saveSpeed(OccProfile val, OccProfile speed)
		{
			copyAdvancedVals(speed, val);
		}

		/**
		 * Copies each property listed in ADVANCED_SPEED_PROPS from src to target through
		 * setIfNotDefault; other properties of target are not touched.
		 */
		private static void copyAdvancedVals(OccProfile src, OccProfile target)
		{
			for (IPropertySet.Prop prop : ADVANCED_SPEED_PROPS)
				target.setIfNotDefault(prop, src.getProperty(prop));
		}
		
		/**
		 * The shape panel is validated only after the generic checks pass.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify))
				return false;

			return d_shapePnl.validateData(showWarn, allowModify);
		}
	}
	

	/**
	 * Adapts a curve editor to the OccProfile-valued speed editor: it reads and writes only
	 * PROP_MAXVEL, and its listener on the curve editor calls updateValue so curve edits reach
	 * listeners of this editor.
	 */
	private static class ProfileSpeedEditor extends AValEditor<OccProfile>
	{
		private static final long serialVersionUID = 1L;
		private final IValEditor<? extends ICurve> d_curveEditor;
		
		public ProfileSpeedEditor(IValEditor<? extends ICurve> curveEditor)
		{
			super(OccProfile.class);
			d_curveEditor = curveEditor;
			d_curveEditor.addValueListener((e) -> updateValue());
			add(d_curveEditor.getComponent());
		}
		
		@Override
		public void add(GridBagHelper gb)
		{
			// weighted so the curve editor fills the row
			gb.add(d_curveEditor.getComponent(), 1d);
		}

		/**
		 * Only the maximum speed curve is shown; the other speed properties in value are ignored.
		 */
		@Override
		protected void loadValue(OccProfile value)
		{
			cast().setValue(value.getProperty(OccProfile.PROP_MAXVEL));
		}

		/**
		 * Returns a new profile with only PROP_MAXVEL set, through setProperty; the remaining
		 * speed properties keep a new profile's values.
		 */
		@Override
		protected OccProfile saveValue()
		{
			OccProfile result = new OccProfile();
			result.setProperty(OccProfile.PROP_MAXVEL, ((ICurve)d_curveEditor.getValue()));
			return result;
		}
		
		/**
		 * Unchecked view of the wildcard-typed curve editor, so loadValue can pass it a plain
		 * ICurve.
		 */
		@SuppressWarnings("unchecked")
		private IValEditor<ICurve> cast()
		{
			return (IValEditor<ICurve>)d_curveEditor;
		}
	}
	
	/**
	 * Builds one MultiValEditor entry per curve mode from VerboseCurveEditor.getEntries, each
	 * wrapping that mode's editor in a ProfileSpeedEditor, plus an Advanced entry backed by a
	 * popup. isAdvanced is true when any speed property other than PROP_MAXVEL differs from its
	 * default. A curve entry accepts a profile only if it is non-null, not advanced, and its
	 * maximum speed curve fits the mode's editor type and filter. So a profile with a custom stair
	 * speed fails every curve entry and falls to the Advanced entry, which accepts any non-null
	 * profile.
	 */
	private static IValEditor<OccProfile> newSpeedEditor()
	{
		Predicate<OccProfile> isAdvanced = (prof) -> ADVANCED_SPEED_PROPS.stream()
				.anyMatch((p) -> p != OccProfile.PROP_MAXVEL && !Objects.equals(prof.getProperty(p), p.defVal));

		@SuppressWarnings("unchecked")
		Collection<MultiValEditor.Entry<ICurve, ? extends ICurve>> curveEntries = VerboseCurveEditor.getEntries(
				UnitSystem.SPEED, 15, false, UnitDoubleVR.above(0, SIUS.unit(UnitSystem.SPEED), true));
		
		List<MultiValEditor.Entry<OccProfile, ? extends OccProfile>> speedEntries = new ArrayList<>();
		for (MultiValEditor.Entry<ICurve, ? extends ICurve> entry : curveEntries)
		{
			MultiValEditor.Entry<OccProfile, ? extends OccProfile> newEntry = new MultiValEditor.Entry<>(entry.key, entry.tooltip,
					new ProfileSpeedEditor(entry.editor),
					(p) ->	{
								if (p == null || isAdvanced.test(p))
									return false;
								ICurve curve = p.getProperty(OccProfile.PROP_MAXVEL);
								return entry.editor.getType().isInstance(curve) && ((Predicate) entry.filter).test(curve);
							},
					entry.init,
					(p) -> {
								// Converting into a curve mode keeps only the converted maximum
								// speed; the other speed properties of the incoming profile are
								// not carried over.
								OccProfile result = new OccProfile();
								ICurve newCurve = entry.converter.apply(p.getProperty(OccProfile.PROP_MAXVEL));
								result.setProperty(OccProfile.PROP_MAXVEL, newCurve);
								return result;
							});
			speedEntries.add(newEntry);
		}
		
		// The popup creates an AdvancedSpeedEditor through the supplier and shows the text from
		// AdvancedSpeedEditor.format as its summary.
		PopupValEditor<OccProfile> advSpeedEditor = new PopupValEditor<>(PopupValEditor.Mode.BUTTON,
				OccProfile.class, Intl.intl("Advanced Speed Properties"),
				() -> new AdvancedSpeedEditor(), (p) -> AdvancedSpeedEditor.format(p));

		// Choosing Advanced runs editValue on the popup as its init step, and its converter passes
		// the profile through unchanged, so switching to it keeps every speed property.
		speedEntries.add(new MultiValEditor.Entry<>(Intl.intl("Advanced"),
				"<html>" + Intl.intl("Enter advanced speed properties, such as the speed-density profile<br>and ramp and stair speeds."),
				advSpeedEditor, (p) -> p != null, () -> advSpeedEditor.editValue(), (p) -> p));

		return new MultiValEditor<>(OccProfile.class, speedEntries, false);
	}
	
	/**
	 * The properties CharPanel copies into and out of the speed editor; every one except
	 * PROP_MAXVEL counts as advanced in newSpeedEditor, so adding one here affects both the copy
	 * and that test.
	 */
	private static List<IPropertySet.Prop<?>> ADVANCED_SPEED_PROPS = Arrays.asList(
			OccProfile.PROP_MAXVEL,
			OccProfile.PROP_FUNDAMENTAL,
			OccProfile.PROP_STAIR_SPEED_UP,
			OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
			OccProfile.PROP_STAIR_SPEED_DOWN,
			OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
			OccProfile.PROP_RAMP_SPEED_UP,
			OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
			OccProfile.PROP_RAMP_SPEED_DOWN,
			OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN
			);

	/**
	 * Label text is the property's desc plus a colon; a tooltip is set only when longDesc is
	 * non-null.
	 */
	private static guiLabel newLabel(Function1dProp prop)
	{
		guiLabel lbl = new guiLabel(prop.desc + ":");
		if (prop.longDesc != null)
			lbl.setToolTipText(prop.longDesc);
		return lbl;
	}
	
	/**
	 * Popup editor for all ten speed properties, laid out on level, stair and ramp tabs. The field
	 * initializers run before the constructor body, so d_levelFundamental already exists when the
	 * stair and ramp editors receive a supplier that reads its current value each time they call
	 * it.
	 */
	@SuppressWarnings("unchecked")
	private static class AdvancedSpeedEditor extends AValEditor<OccProfile>
	{
		private static final long serialVersionUID = 1L;

		private final VerboseCurveEditor d_levelSpeed = (VerboseCurveEditor)registerEd(new VerboseCurveEditor(UnitSystem.SPEED, false));
		private final IValEditor<IFunction1d> d_levelFundamental = (IValEditor<IFunction1d>)registerEd(Function1dEditorFactory.nonNullable(
				OccProfile.PROP_FUNDAMENTAL, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));

		private final SlopedSpeedEditor d_stairEditor;
		private final SlopedSpeedEditor d_rampEditor;

		public AdvancedSpeedEditor()
		{
			super(OccProfile.class);
			
			guiPanel levelPnl = new guiPanel();
			GridBagHelper gb = new GridBagHelper(levelPnl, true);
			gb.add(Intl.intl("Speed:"));
			d_levelSpeed.add(gb);
			gb.nextRow();
			gb.add(newLabel(OccProfile.PROP_FUNDAMENTAL));
			d_levelFundamental.add(gb);
			gb.nextRow();
			gb.finalizeRows();
			
			d_stairEditor = (SlopedSpeedEditor)registerEd(new SlopedSpeedEditor(Intl.intl("Stair"),
					() -> d_levelFundamental.getValue(),
					OccProfile.PROP_STAIR_SPEED_UP, OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
					OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN,
					OccProfile.SFPE_STAIR_FUNCTION));
			d_rampEditor = (SlopedSpeedEditor)registerEd(new SlopedSpeedEditor(Intl.intl("Ramp"),
					() -> d_levelFundamental.getValue(),
					OccProfile.PROP_RAMP_SPEED_UP, OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
					OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN,
					OccProfile.SFPE_RAMP_FUNCTION));
			
			guiPanel stairsPnl = new guiPanel();
			gb = new GridBagHelper(stairsPnl, true);
			gb.addFilledRow(d_stairEditor);
			gb.finalizeRows();
			
			guiPanel rampsPnl = new guiPanel();
			gb = new GridBagHelper(rampsPnl, true);
			gb.addFilledRow(d_rampEditor);
			gb.finalizeRows();

			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(Intl.intl("Level Terrain"), levelPnl);
			tabs.addTab(Intl.intl("Stairs"), stairsPnl);
			tabs.addTab(Intl.intl("Ramps"), rampsPnl);

			// Reset sets a new OccProfile as the editor's value, bringing every speed property on
			// all three tabs back to a new profile's values.
			JButton resetButton = new JButton(Intl.intl("Reset to Defaults..."));
			resetButton.setToolTipText(Intl.intl("Resets the advanced speed properties."));
			resetButton.addActionListener((e) ->
			{
				if (!checkReset(this, Intl.intl("Speed")))
					return;
				setValue(new OccProfile());
			});
			
			gb = new GridBagHelper(this);
			gb.addFilledRow(tabs);
			gb.addFilledRow("<html>" + Intl.intl("NOTE: When simulating in SFPE mode, all advanced speed properties are ignored except for <i>Speed</i>."));
			gb.addRow(resetButton, 0);
			gb.finalizeRows();
		}

		@Override
		protected void updateValue()
		{
			super.updateValue();
		}
		
		/**
		 * Weight 1 lets the editor take the spare width of its row.
		 */
		@Override
		public void add(GridBagHelper gb)
		{
			gb.add(this, 1d);
		}

		/**
		 * Level speed and speed-density go to their own editors; the stair and ramp editors each
		 * load their four properties from the same profile.
		 */
		@Override
		protected void loadValue(OccProfile value)
		{
			d_levelSpeed.setValue(value.getProperty(OccProfile.PROP_MAXVEL));
			d_levelFundamental.setValue((IFunction1d)value.getProperty(OccProfile.PROP_FUNDAMENTAL));
			d_stairEditor.load(value);
			d_rampEditor.load(value);
		}

		/**
		 * Built from a new profile through setIfNotDefault, so the result holds only the values
		 * these editors show.
		 */
		@Override
		protected OccProfile saveValue()
		{
			OccProfile adv = new OccProfile();
			adv.setIfNotDefault(OccProfile.PROP_MAXVEL, d_levelSpeed.getValue());
			adv.setIfNotDefault(OccProfile.PROP_FUNDAMENTAL, d_levelFundamental.getValue());
			d_stairEditor.save(adv);
			d_rampEditor.save(adv);
			return adv;
		}
		
		/**
		 * Summary shown on the popup button: the speed curve always, then one note for each group
		 * that differs from its defaults. A profile whose only custom value is the downward stair
		 * speed gives "Speed=<formatted curve>; Custom stair speed".
		 */
		public static String format(OccProfile adv)
		{
			StringBuilder str = new StringBuilder();
			str.append(String.format(Intl.intl("Speed=%s"), guiCurveUtil.format(adv.getProperty(OccProfile.PROP_MAXVEL))));
			if (isCustom(adv, OccProfile.PROP_FUNDAMENTAL))
			{
				str.append("; ");
				str.append(Intl.intl("Custom speed-density profile"));
			}
			if (isCustom(adv, OccProfile.PROP_STAIR_FUNDAMENTAL_DOWN, OccProfile.PROP_STAIR_FUNDAMENTAL_UP,
					OccProfile.PROP_STAIR_SPEED_DOWN, OccProfile.PROP_STAIR_SPEED_UP))
			{
				str.append("; ");
				str.append(Intl.intl("Custom stair speed"));
			}
			if (isCustom(adv, OccProfile.PROP_RAMP_FUNDAMENTAL_DOWN, OccProfile.PROP_RAMP_FUNDAMENTAL_UP,
					OccProfile.PROP_RAMP_SPEED_DOWN, OccProfile.PROP_RAMP_SPEED_UP))
			{
				str.append("; ");
				str.append(Intl.intl("Custom ramp speed"));
			}
			return str.toString();
		}
		
		/**
		 * True as soon as one property differs from its defVal by Objects.equals; with no
		 * properties given it returns false.
		 */
		private static boolean isCustom(OccProfile profile, IPropertySet.Prop<?>... props)
		{
			for (IPropertySet.Prop<?> prop : props)
			{
				if (!Objects.equals(profile.getProperty(prop), prop.defVal))
					return true;
			}
			return false;
		}
	}
		
	/**
	 * Shared by the stair and ramp tabs: four editors for the upward and downward speed functions
	 * and speed-density functions, each bound to the property passed in, so one class serves both
	 * corridor types.
	 */
	private static class SlopedSpeedEditor extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		private final Function1dProp d_upSpeedProp;
		private final OccProfile.ProfileFunctionProp d_upFundProp;
		private final Function1dProp d_downSpeedProp;
		private final OccProfile.ProfileFunctionProp d_downFundProp;
		private final IValEditor<IFunction1d> d_upEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_upFundEditor;
		private final IValEditor<IFunction1d> d_downEditor;
		private final IValEditor<OccProfile.IProfileFunction> d_downFundEditor;
		
		public SlopedSpeedEditor(String compDesc, Supplier<IFunction1d> levelFund, Function1dProp upSpeedProp, OccProfile.ProfileFunctionProp upFundProp,
				Function1dProp downSpeedProp, OccProfile.ProfileFunctionProp downFundProp, IFunction1d sfpeFunc)
		{
			d_upSpeedProp = upSpeedProp;
			d_upFundProp = upFundProp;
			d_downSpeedProp = downSpeedProp;
			d_downFundProp = downFundProp;
			d_upEditor = registerEd(Function1dEditorFactory.nonNullable(upSpeedProp, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));
			// The speed-density editors get levelFund, which supplies the level-terrain value on
			// demand.
			d_upFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_upFundProp, levelFund));
			d_downEditor = registerEd(Function1dEditorFactory.nonNullable(downSpeedProp, false, () -> null, Function1dEditorFactory.GENERAL_TYPES));
			d_downFundEditor = registerEd(OccProfile.newSlopedFundEditor(d_downFundProp, levelFund));
			
			guiLabel fracUp = newLabel(upSpeedProp);
			guiLabel densUp = newLabel(upFundProp.fprop);
			guiLabel fracDown = newLabel(downSpeedProp);
			guiLabel densDown = newLabel(downFundProp.fprop);

			GridBagHelper gb = new GridBagHelper(this);
			gb.add(fracUp);
			d_upEditor.add(gb);
			gb.nextRow();
			gb.add(densUp);
			d_upFundEditor.add(gb);
			gb.nextRow();
			gb.add(fracDown);
			d_downEditor.add(gb);
			gb.nextRow();
			gb.add(densDown);
			d_downFundEditor.add(gb);
			gb.nextRow();
			gb.finalizeRows();
		}
		
		/**
		 * Re-fires each sub-editor's value change as a "value" property change of this panel,
		 * carrying the sub-editor's old and new values.
		 */
		private <T extends IValEditor<?>> T registerEd(T editor)
		{
			editor.addValueListener((e) -> firePropertyChange("value", e.getOldValue(), e.getNewValue()));
			return editor;
		}
		
		public void load(OccProfile profile)
		{
			// Casts narrow each property value to the type its editor takes.
			d_upEditor.setValue((IFunction1d)profile.getProperty(d_upSpeedProp));
			d_upFundEditor.setValue((OccProfile.IProfileFunction)profile.getProperty(d_upFundProp));
			d_downEditor.setValue((IFunction1d)profile.getProperty(d_downSpeedProp));
			d_downFundEditor.setValue((OccProfile.IProfileFunction)profile.getProperty(d_downFundProp));
		}
		
		public void save(OccProfile profile)
		{
			profile.setIfNotDefault(d_upSpeedProp, d_upEditor.getValue());
			profile.setIfNotDefault(d_upFundProp, d_upFundEditor.getValue());
			profile.setIfNotDefault(d_downSpeedProp, d_downEditor.getValue());
			profile.setIfNotDefault(d_downFundProp, d_downFundEditor.getValue());
		}
	}


	/**
	 * Restrictions tab; all editing is delegated to a CompRestrictionsPanel, whose committed value
	 * is stored as PROP_RESTRICTED_COMPONENTS.
	 */
	public static class RestrictionsPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		public static final String TITLE = Intl.intl("Restrictions");

		private final JButton d_resetBtn;
		private final CompRestrictionsPanel d_restrictionsPnl = new CompRestrictionsPanel();
		
		public RestrictionsPanel()
		{
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					if (!checkReset(RestrictionsPanel.this, RestrictionsPanel.TITLE))
						return;
								
					init(new OccProfile());
					setModified(true);
				}
			});
			
			// The restrictions panel lays out its own components in this MigLayout; the reset
			// button then goes on a new line spanning the width, pushed to the bottom.
			setLayout(new MigLayout("insets 0, gap 6"));
			d_restrictionsPnl.addToLayout(this);
			add(d_resetBtn, "newline push, span");
		}
		
		public void init(OccProfile dataObj)
		{
			d_restrictionsPnl.init(dataObj);
		}
		
		public void commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			dataObj.setIfNotDefault(OccProfile.PROP_RESTRICTED_COMPONENTS, d_restrictionsPnl.commit());
			if (changeModified)
				setModified(false);
		}
	}
	
	
	/**
	 * Movement tab: assistance flags, one-way door handling, escalator preference, initial
	 * orientation, attractor susceptibilities and attractor restrictions.
	 */
	private static class MovementPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		private static final String TITLE = Intl.intl("Movement");
		private final JButton d_resetBtn;
		private final guiCheckBox d_assisted;
		private final guiCheckBox d_requiresAssistance;
		private final guiCheckBox d_ignoreOnewayDoors;
		private final guiComboBox<EscalatorPreference> d_escalatorPreference;
		private final IValEditor<ICurve> d_orient;
		private final IValEditor<ICurve> d_attractorSuscSeek, d_attractorSuscWait;
		private final AttractorsFilterEditorComponents d_attrRestrictions;

		public MovementPanel()
		{
			MerlinData md = MerlinApp.getApp().getData();

			guiLabel orientLbl = new guiLabel(Intl.intl("Initial Orientation:"));
			orientLbl.setToolTipText(OccProfile.PROP_INIT_ORIENT.description);
			d_orient = OccProfile.PROP_INIT_ORIENT.getValEditor.get(md, false);

			d_assisted = new guiCheckBox(Intl.intl("Requires Assistance"), false);
			d_assisted.setToolTipText(OccProfile.PROP_ASSIST.description);

			d_requiresAssistance = new guiCheckBox(Intl.intl("Requires Assistance to Move"), false);
			setTooltip(d_requiresAssistance, OccProfile.PROP_REQUIRES_ASSISTANCE.description);

			// The checkbox is the inverse of PROP_OBEY_ONEWAY_DOORS: init negates the dominant
			// value and commit negates the box, so a profile that obeys one-way doors shows
			// unchecked and, left unchanged, is written back as obey true.
			d_ignoreOnewayDoors = new guiCheckBox(Intl.intl("Ignore One-way Door Restrictions"), true);
			String ignoreOnewayTT = OccProfile.PROP_OBEY_ONEWAY_DOORS.description;
			setTooltip(d_ignoreOnewayDoors, ignoreOnewayTT);
			
			guiLabel escalatorPrefLabel = new guiLabel(Intl.intl("Escalator Preference:"));
			// Each escalator preference is shown by its name field.
			d_escalatorPreference = guiUtil.newCombo((val) -> new Pair(val.name, null), EscalatorPreference.values());
			escalatorPrefLabel.setToolTipText(OccProfile.PROP_ESCALATOR_PREF.description);

			d_attractorSuscSeek = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getValEditor.get(md, false);
			d_attractorSuscWait = OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getValEditor.get(md, false);
			d_attrRestrictions = new AttractorsFilterEditorComponents(md, true);
			
			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener((evt) ->
			{
				if (!checkReset(this, TITLE))
					return;
				
				init(new OccProfile());
				setModified(true);
			});
			
			GridBagHelper gb = new GridBagHelper(this);
			
			// The assistance checkbox gets a row only when MerlinApp.isFP() is true, yet init and
			// commit still load and write PROP_ASSIST, so without the row the loaded dominant
			// value is written back.
			if (MerlinApp.isFP())
				gb.addRow(new Object[] {d_assisted, 1d, 0});

			gb.addRow(new Object[] {orientLbl, d_orient, 1d, 0});
			gb.addRow(new Object[] {d_requiresAssistance, 0});
			gb.addRow(new Object[] {d_ignoreOnewayDoors, 0});
			gb.addRow(new Object[] {escalatorPrefLabel, d_escalatorPreference, 0});
			
			
			gb.addRow(new Object[] {guiUtil.lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.displayName,
										OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK.getHtmlDescr()), d_attractorSuscSeek, 0});
			gb.addRow(new Object[] {guiUtil.lbl(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.displayName,
										OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE.getHtmlDescr()), d_attractorSuscWait, 0});
			
			d_attrRestrictions.addToLayout(gb);
			
			// pushy glue
			gb.addRow(Box.createGlue(), new double[]{0, 1});
			// reset button on its own bottom row
			gb.addRow(d_resetBtn, 0);
		}

		/**
		 * The attractor restrictions are checked only after the generic validation passes; either
		 * failing rejects the tab.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify))
				return false;
			if (!d_attrRestrictions.validateData(this, showWarn, allowModify))
				return false;
			return true;
		}

		public void init(OccProfile dataObj)
		{
			assert dataObj != null;
			d_orient.setValue(dataObj.getProperty(OccProfile.PROP_INIT_ORIENT));
			// The boolean and enum properties are urns; each control shows the dominant value, and
			// commit writes a single-value urn back.
			d_assisted.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_ASSIST)));
			d_requiresAssistance.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE)));
			d_ignoreOnewayDoors.setSelected(!UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_OBEY_ONEWAY_DOORS)));
			d_escalatorPreference.setSelectedItem(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_ESCALATOR_PREF)));
			
			d_attractorSuscSeek.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK));
			d_attractorSuscWait.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE));
			d_attrRestrictions.setValue(dataObj.getProperty(OccProfile.PROP_ATTRACTOR_RESTRICTIONS));
			
			setModified(false);
		}

		public void commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;

			dataObj.setIfNotDefault(OccProfile.PROP_ASSIST, toUrn(d_assisted.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_REQUIRES_ASSISTANCE, toUrn(d_requiresAssistance.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_OBEY_ONEWAY_DOORS, toUrn(!d_ignoreOnewayDoors.isSelected()));
			dataObj.setIfNotDefault(OccProfile.PROP_ESCALATOR_PREF, toUrn((EscalatorPreference)d_escalatorPreference.getSelectedItem()));
			dataObj.setIfNotDefault(OccProfile.PROP_INIT_ORIENT, d_orient.getValue());

			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK, d_attractorSuscSeek.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE, d_attractorSuscWait.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ATTRACTOR_RESTRICTIONS, d_attrRestrictions.getValue());

			if (changeModified)
				setModified(false);
		}
	}
	
	/**
	 * Wraps a single value in a new Urn; MovementPanel and OutputPanel use it to store checkbox
	 * and combo values.
	 */
	private static <T> IUrn<T> toUrn(T value)
	{
		return new Urn<>(value);
	}

	/**
	 * Output tab with a single detailed-output checkbox.
	 */
	private static class OutputPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		private static final String TITLE = Intl.intl("Output");

		private final guiCheckBox d_extraOutput = new guiCheckBox(Intl.intl("Output Detailed Data"), false);
		
		public OutputPanel()
		{
			GridBagHelper gb = new GridBagHelper(this);
			
			gb.addRow(new Object[] {d_extraOutput,  0});
			gb.finalizeRows();
		}
		
		public void init(OccProfile dataObj)
		{
			assert dataObj != null;

			d_extraOutput.setSelected(UrnUtil.getDominant(dataObj.getProperty(OccProfile.PROP_PRINT_EXTRA_OUTPUT)));
			// The tooltip is set on each init rather than once at construction.
			setTooltip(d_extraOutput, OccProfile.PROP_PRINT_EXTRA_OUTPUT.description);

			setModified(false);
		}

		public OccProfile commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;

			dataObj.setIfNotDefault(OccProfile.PROP_PRINT_EXTRA_OUTPUT, toUrn(d_extraOutput.isSelected()));

			if (changeModified)
				setModified(false);
			return dataObj;
		}
		
		/**
		 * The confirmation appears only when the checkbox reports itself modified, is selected and
		 * showWarn is set; No or closing the dialog fails validation, so leaving an already
		 * enabled option on raises no warning.
		 */
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify)
		{
			if (!super.validateData(showWarn, allowModify))
				return false;

			// warning if outputting for lots of occupants
			if (d_extraOutput.isModified() && d_extraOutput.isSelected() && showWarn)
			{
				String msg = Intl.intl("WARNING: Enabling detailed output for many occupants may use significant computing\n"
										+ "resources and/or disk space during simulation. Are you sure you want to enable\n"
										+ "this feature?");
				int opt = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), msg,
						Intl.intl("Detailed Output"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (opt != JOptionPane.YES_OPTION)
					return false;
			}

			return true;
		}
	}
	
	/**
	 * Door choice tab: four cost factors and two advanced preferences, each an ICurve editor
	 * created by its property.
	 */
	private static class DoorChoicePanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		private static final String TITLE = Intl.intl("Door Choice");
		private final IValEditor<ICurve> d_localTime, d_queueTime, d_tailTime, d_elevatorWaitTime, d_currDoorPref, d_doubleDist;
		private final JButton d_resetBtn;
		
		public DoorChoicePanel()
		{
			MerlinData md = MerlinApp.getAppData();

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					if (!checkReset(DoorChoicePanel.this, DoorChoicePanel.TITLE))
						return;
								
					init(new OccProfile());
					setModified(true);
				}
			});

			guiLabel localTimeLbl = newLbl(Intl.intl("Current Room Travel Time:"), OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR.description);
			d_localTime = OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR.getValEditor.get(md, false);
			
			guiLabel queueLbl = newLbl(Intl.intl("Current Room Queue Time:"), OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR.description);
			d_queueTime = OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR.getValEditor.get(md, false);

			guiLabel tailLbl = newLbl(Intl.intl("Global Travel Time:"), OccProfile.PROP_TAIL_TIME_FACTOR.description);
			d_tailTime = OccProfile.PROP_TAIL_TIME_FACTOR.getValEditor.get(md, false);

			guiLabel elevatorWaitTimeLbl = newLbl(Intl.intl("Elevator Wait Time:"), OccProfile.PROP_ELEVATOR_WAIT_TIME.description);
			d_elevatorWaitTime = OccProfile.PROP_ELEVATOR_WAIT_TIME.getValEditor.get(md, false);

			guiLabel currDoorPrefLbl = newLbl(Intl.intl("Current Door Preference:"), OccProfile.PROP_CURR_DOOR_PREF.description);
			d_currDoorPref = OccProfile.PROP_CURR_DOOR_PREF.getValEditor.get(md, false);

			guiLabel doubleLbl = newLbl(Intl.intl("Current Room Distance Penalty:"), OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY.description);
			d_doubleDist = OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY.getValEditor.get(md, false);

			GridBagHelper gb = new GridBagHelper(this);
			
			// Title separators split the rows into a Cost Factors section and an Advanced section,
			// each indented under its title.
			gb.addFilledRow(new TitleSeparator(Intl.intl("Cost Factors")));
			gb.indent();
			gb.addRow(new Object[] {localTimeLbl, d_localTime, 1d, 0});
			gb.addRow(new Object[] {queueLbl, d_queueTime, 1d, 0});
			gb.addRow(new Object[] {tailLbl, d_tailTime, 1d, 0});
			gb.addRow(new Object[] {elevatorWaitTimeLbl, d_elevatorWaitTime, 1d, 0});
			gb.unindent();
			
			gb.addFilledRow(new TitleSeparator(Intl.intl("Advanced")));
			gb.indent();
			gb.addRow(new Object[] {currDoorPrefLbl, d_currDoorPref, 1d, 0});
			gb.addRow(new Object[] {doubleLbl, d_doubleDist, 1d, 0});
			
			// vertical glue
			gb.addRow(new Object[] {Box.createGlue(), new double[]{0, 1}});
			
			// reset to defaults button
			gb.unindent();
			// The indent is closed first so the reset button lines up with the section titles.
			gb.addRow(d_resetBtn, 0);
		}
		
		public void init(OccProfile dataObj)
		{
			assert dataObj != null;
			d_localTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR));
			d_queueTime.setValue(dataObj.getProperty(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR));
			d_tailTime.setValue(dataObj.getProperty(OccProfile.PROP_TAIL_TIME_FACTOR));
			d_elevatorWaitTime.setValue(dataObj.getProperty(OccProfile.PROP_ELEVATOR_WAIT_TIME));
			d_currDoorPref.setValue(dataObj.getProperty(OccProfile.PROP_CURR_DOOR_PREF));
			d_doubleDist.setValue(dataObj.getProperty(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY));
			setModified(false);
		}

		public OccProfile commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_TRAVEL_TIME_FACTOR, d_localTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_LOCAL_QUEUE_TIME_FACTOR, d_queueTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_TAIL_TIME_FACTOR, d_tailTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_ELEVATOR_WAIT_TIME, d_elevatorWaitTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, d_currDoorPref.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_CURRENT_ROOM_DIST_PENALTY, d_doubleDist.getValue());
			
			if (changeModified)
				setModified(false);
			
			return dataObj;
		}
	}
	
	
	/**
	 * Animation tab built generically: each property added through addProp gets a labelled editor
	 * and an EditorInfo in d_editors, and init and commit simply run over that list.
	 */
	private static class AnimationPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;

		
		private static final String TITLE = Intl.intl("Animation");
		private final List<EditorInfo<?>> d_editors = new ArrayList<>();
		private final JButton d_resetBtn;
		
		public AnimationPanel()
		{
			MerlinData md = MerlinApp.getAppData();

			d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));
			d_resetBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					if (!checkReset(AnimationPanel.this, AnimationPanel.TITLE))
						return;
								
					init(new OccProfile());
					setModified(true);
				}
			});

			GridBagHelper gb = new GridBagHelper(this);
			addProp(md, this, gb, d_editors::add, OccProfile.PROP_ANIMS_IDLE);
			addProp(md, this, gb, d_editors::add, OccProfile.PROP_ANIMS_MOVING);

			// Horizontal glue lets the layout absorb spare width.
			GridBagUtil.addHorizontalGlue(this);
			
			// pushy glue
			gb.addRow(new Object[] {Box.createGlue(), new double[]{0, 1}});
			// reset button on its own bottom row
			gb.addRow(d_resetBtn, 0);
		}

		public void init(OccProfile dataObj)
		{
			assert dataObj != null;
			d_editors.forEach((ei) -> ei.init(dataObj));
			setModified(false);
		}

		public OccProfile commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			d_editors.forEach((ed) -> ed.commit(dataObj));
			if (changeModified)
				setModified(false);
			return dataObj;
		}
	}
	
	/**
	 * Binds one profile property to its editor through a shared type T, so loading and storing
	 * need no casts.
	 */
	private static class EditorInfo<T>
	{
		public final OccProfile.Prop<T> prop;
		public final IValEditor<T> editor;
		public EditorInfo(OccProfile.Prop<T> prop, IValEditor<T> editor)
		{
			this.prop = prop;
			this.editor = editor;
		}
		public void init(OccProfile dataObj)
		{
			editor.setValue(dataObj.getProperty(prop));
		}
		public void commit(OccProfile dataObj)
		{
			dataObj.setIfNotDefault(prop, editor.getValue());
		}
	}
		
	/**
	 * The label shows the property's display name through a translated colon format, with its
	 * description as tooltip. The editor's value listener marks panel modified on any change,
	 * including those made during init, which is why AnimationPanel.init clears the flag
	 * afterwards. The new EditorInfo goes to the editors consumer and is also returned.
	 */
	private static <T> EditorInfo<T> addProp(MerlinData md, guiPanel panel, GridBagHelper gb, Consumer<? super EditorInfo<T>> editors,
			OccProfile.Prop<T> prop)
	{
		guiLabel lbl = ProfilesPanel.newLbl(String.format(Intl.intl("%s:"), prop.displayName), prop.description);
		final IValEditor<T> editor = prop.getValEditor.get(md, false);
		editor.addValueListener(e -> panel.setModified(true));
		gb.addRow(new Object[] {lbl, editor.getComponent(), 1d});
		EditorInfo<T> edInfo = new EditorInfo<>(prop, editor);
		editors.accept(edInfo);
		return edInfo;
	}
	
	/**
	 * Pairs each of stair and ramp with a translated label.
	 */
	public enum CorridorType
	{
		STAIR(Intl.intl("Stair")),
		RAMP(Intl.intl("Ramp"));
		
		public final String desc;
		
		private CorridorType(String desc)
		{
			this.desc = desc;
		}
	}
	
	
	/**
	 * Advanced tab: acceleration, persistence, collision response, slow factor, wall boundary
	 * layer, social distance with its occupant filter, personal distance and speed in smoke.
	 */
	private static class AdvancedPanel extends guiPanel
	{
		private static final long serialVersionUID = 1L;
		
		private static final String TITLE = Intl.intl("Advanced");


		private final IValEditor<ICurve> d_persist, d_collResponseTime, d_slowFactor, d_accelTime, d_boundaryLayer;
		private final PersonalDistanceEditor d_spacingPnl;
		private final IValEditor<ICurve> d_socialDist;
		private final IValEditor<ObjsFilter<String>> d_socialDistFilter;
		private final SpeedInSmokeEditor d_velSmokePnl;
		
		
		private final JButton d_resetBtn = new JButton(Intl.intl("Reset to Defaults..."));

		
		public AdvancedPanel()
		{
			d_resetBtn.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					if (!checkReset(AdvancedPanel.this, AdvancedPanel.TITLE))
						return;
								
					init(new OccProfile());
					setModified(true);
				}
			});
			
			MerlinData md = MerlinApp.getAppData();
			// Builds a label from an INamedProp's own display name and description; the
			// acceleration and speed-in-smoke labels use it, while the other labels pass
			// translated text and the property's description.
			Function<INamedProp<?>,guiLabel> lbl = (p) -> newLbl(String.format(Intl.intl("%s:"), p.getDisplayName()), p.getDisplayDesc());
			
			guiLabel accelLbl = lbl.apply(OccProfile.PROP_ACCEL_TIME);
			d_accelTime = OccProfile.PROP_ACCEL_TIME.getValEditor.get(md, false);
			
			guiLabel persistLbl = newLbl(Intl.intl("Persist Time:"), OccProfile.PROP_PERSIST_TIME.description);
			d_persist = OccProfile.PROP_PERSIST_TIME.getValEditor.get(md, false);
			
			guiLabel collResponeTimeLbl = newLbl(Intl.intl("Collision Response Time:"), OccProfile.PROP_COLLISION_RESPONSE_TIME.description);
			d_collResponseTime = OccProfile.PROP_COLLISION_RESPONSE_TIME.getValEditor.get(md, false);
			
			guiLabel slowFactorLbl = newLbl(Intl.intl("Slow Factor:"), OccProfile.PROP_SLOW_FACTOR.description);
			d_slowFactor = OccProfile.PROP_SLOW_FACTOR.getValEditor.get(md, false);
			
			guiLabel blayerLbl  = newLbl(Intl.intl("Wall Boundary Layer:"), OccProfile.PROP_BOUNDARY_LAYER.description);
			d_boundaryLayer = OccProfile.PROP_BOUNDARY_LAYER.getValEditor.get(md, false);
			
			guiLabel spacingLbl = newLbl(Intl.intl("Personal Distance:"), OccProfile.PROP_SPACING.description);
			d_spacingPnl = new PersonalDistanceEditor(getComm());
			
			guiLabel socialDistLbl = newLbl(Intl.intl("Social Distance:"), OccProfile.PROP_SOCIAL_DIST.description);
			d_socialDist = OccProfile.PROP_SOCIAL_DIST.getValEditor.get(md, false);

			guiLabel socialDistFilterLbl = newLbl(Intl.intl("Social Distance Occupants:"), OccProfile.PROP_SOCIAL_DIST_FILTER.description);
			d_socialDistFilter = OccProfile.PROP_SOCIAL_DIST_FILTER.getValEditor.get(md, false);
			
			guiLabel speedVisFuncLbl = lbl.apply(OccProfile.PROP_SPEED_IN_SMOKE);
			d_velSmokePnl = new SpeedInSmokeEditor(getComm());
			
			GridBagHelper gb = new GridBagHelper(this);
			gb.addRow(new Object[] {accelLbl, d_accelTime, 1d, 0});
			gb.addRow(new Object[] {persistLbl, d_persist, 1d, 0});
			gb.addRow(new Object[] {collResponeTimeLbl, d_collResponseTime, 1d, 0});
			gb.addRow(new Object[] {slowFactorLbl, d_slowFactor, 1d, 0});
			
			gb.addRow(new Object[] {blayerLbl, d_boundaryLayer, 1d, 0});
			
			gb.addRow(new Object[] {socialDistFilterLbl, d_socialDistFilter, 1d, 0});
			gb.addRow(new Object[] {socialDistLbl, d_socialDist, 1d, 0});
			
			gb.addRow(new Object[] {spacingLbl, d_spacingPnl, 1d, 0});

			gb.addRow(new Object[] {speedVisFuncLbl, d_velSmokePnl, 1d, 0});

			// vertical glue
			gb.addRow(new Object[] {Box.createGlue(), new double[]{0, 1}});
			// reset on its own line
			gb.addRow(d_resetBtn, 0);
		}
		
		
		/**
		 * Loads every editor from dataObj, then clears the modified flag so a fresh load counts as
		 * unedited.
		 */
		public void init(OccProfile dataObj)
		{
			assert dataObj != null;
			d_accelTime.setValue(dataObj.getProperty(OccProfile.PROP_ACCEL_TIME));
			d_collResponseTime.setValue(dataObj.getProperty(OccProfile.PROP_COLLISION_RESPONSE_TIME));
			d_persist.setValue(dataObj.getProperty(OccProfile.PROP_PERSIST_TIME));
			d_slowFactor.setValue(dataObj.getProperty(OccProfile.PROP_SLOW_FACTOR));
			d_boundaryLayer.setValue(dataObj.getProperty(OccProfile.PROP_BOUNDARY_LAYER));
			d_spacingPnl.setValue(dataObj.getProperty(OccProfile.PROP_SPACING));
			d_socialDist.setValue(dataObj.getProperty(OccProfile.PROP_SOCIAL_DIST));
			d_socialDistFilter.setValue(dataObj.getProperty(OccProfile.PROP_SOCIAL_DIST_FILTER));
			d_velSmokePnl.setValue(dataObj.getProperty(OccProfile.PROP_SPEED_IN_SMOKE));

			setModified(false);
		}

		/**
		 * Writes each editor back through setIfNotDefault; the modified flag is cleared only on a
		 * real commit, not on the getChanges path.
		 */
		public OccProfile commit(OccProfile dataObj, boolean changeModified)
		{
			assert dataObj != null;
			dataObj.setIfNotDefault(OccProfile.PROP_ACCEL_TIME, d_accelTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_COLLISION_RESPONSE_TIME, d_collResponseTime.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_PERSIST_TIME, d_persist.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SLOW_FACTOR, d_slowFactor.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_BOUNDARY_LAYER, d_boundaryLayer.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SPACING, d_spacingPnl.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST, d_socialDist.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SOCIAL_DIST_FILTER, d_socialDistFilter.getValue());
			dataObj.setIfNotDefault(OccProfile.PROP_SPEED_IN_SMOKE, d_velSmokePnl.getValue());

			if (changeModified)
				setModified(false);
			return dataObj;
		}
	}
}
