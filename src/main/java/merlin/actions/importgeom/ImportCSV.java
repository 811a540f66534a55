/*
 * Imports occupant positions from a CSV file, one agent per line given as x, y, z and an optional
 * name. Each agent's profile and behavior are drawn at random from weighted distributions chosen
 * on a single wizard card. The card saves both distributions under PROFILE_PROP and BEHAVIOR_PROP,
 * and read consumes them. update repairs those stored distributions when profiles or behaviors are
 * removed from the model between runs. The result adds one agent group to the model's agent list
 * and carries no geometry.
 */
package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.TextFileEncoding;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class ImportCSV implements IImporter
{
	/**
	 * Both distributions default to null, which the card treats as not configured.
	 */
	private static final IPropertySet.Prop<IUrn<OccProfile>> PROFILE_PROP = new IPropertySet.Prop<>("PROFILE", null);
	private static final IPropertySet.Prop<IUrn<Behavior>> BEHAVIOR_PROP = new IPropertySet.Prop<>("BEHAVIOR", null);


	@Override
	public FileChooser.ExtensionFilter[] getFileFilters()
	{
		return new FileChooser.ExtensionFilter[]{ FileFilters.EXT_FILTER_CSV_OCCUPANTS };
	}

	@Override
	public void initDefaultOptions(MerlinData md, String ext, IPropertySet options)
	{
	}

	@Override
	public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options)
	{
		return false;
	}

	@Override
	public void update(MerlinData md, Events events, IPropertySet options)
	{
		// remove invalid distributions
		removeInvalidFromDist(md, events, options, PROFILE_PROP, OccProfile.class,
				md.profiles.flatten(OccProfile.class).stream()
						.filter(p -> p.getName().equals(md.profiles.DEFAULT.getName())).findFirst());
		// Behaviors have no default object, so their removed weight goes to the first remaining
		// entry.
		removeInvalidFromDist(md, events, options, BEHAVIOR_PROP, Behavior.class, Optional.empty());
	}

	/**
	 * Drops removed objects from a stored distribution and moves their combined weight to the
	 * default object if one is given, or else to the first remaining key. For example, with
	 * weights {A:2, B:1, C:1}, removing B and no default gives {A:3, C:1}. merge also adds the
	 * default object as a new key when it was not already weighted.
	 */
	private <T> void removeInvalidFromDist(MerlinData md, Events events, IPropertySet options,
										   IPropertySet.Prop<IUrn<T>> prop, Class<T> type, Optional<T> defObj)
	{
		IUrn<T> urn = options.get(prop);
		if (urn == null)
		{
			return;
		}
		IEventRecord<T> evts = events.getEvents(type);
		if (!evts.hasRemovedObjs())
		{
			return;
		}
		// Objects removed from the model but never in this distribution are skipped without
		// effect.
		Map<T,Double> weights = new LinkedIdentityHashMap<>(urn.getWeights());
		double weightsRemoved = 0;
		for (T obj : evts.getRemovedObjs())
		{
			Double oldWeight = weights.remove(obj);
			if (oldWeight == null)
			{
				continue;
			}
			weightsRemoved += oldWeight;
		}
		// When no weighted object was removed, the stored distribution is left unchanged.
		if (weightsRemoved > 0)
		{
			if (weights.isEmpty())
			{
				// clear distribution
				options.remove(prop);
			}
			else
			{
				// add weights to default profile or next available
				T defObject = defObj.orElse(null);
				if (defObject == null)
				{
					defObject = weights.keySet().iterator().next();
				}
				weights.merge(defObject, weightsRemoved, Double::sum);
				options.setIfNotDefault(prop, UrnUtil.newUrn(weights));
			}
		}
	}

	@Override
	public AWizardCard<IPropertySet> getCard(IPropertySet options)
	{
		MerlinData md = options.get(ImportOptions.MD);
		return new AgentPositionsImportCard(md);
	}

	@Override
	public void cleanup(IPropertySet options)
	{
		// nothing to do
	}

	@Override
	public Result read(MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException
	{
		List<EgressAgent> agents = new ArrayList<>();
		IUrn<Behavior> behavior = options.get(BEHAVIOR_PROP);
		IUrn<OccProfile> profile = options.get(PROFILE_PROP);
		MerlinData md = options.get(ImportOptions.MD);

		// With no property set, the seed is 0, so repeated imports of the same file draw the same
		// profiles and behaviors. An unparsable csvimport_rseed is printed and 0 is kept.
		long rseed = 0;
		if (System.getProperty("csvimport_rseed") != null)
		{
			try
			{
				rseed = Long.parseLong(System.getProperty("csvimport_rseed"));
			}
			catch (RuntimeException ex)
			{
				ex.printStackTrace();
			}
		}
		Random rand = new Random(rseed);
		try (FileInputStream in = new FileInputStream(fn);
			 BufferedReader r = TextFileEncoding.buildEncodeSafeReader(in))
		{
			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				// A line with fewer than three tokens or non-numeric coordinates throws inside the
				// try and is skipped, so a header row is dropped as well.
				List<String> toks = CSVLineParser.parse(line, ",", "");
				Optional<String> name = Optional.empty();
				try
				{
					Point3d pt = new Point3d(Double.parseDouble(toks.get(0)),
											 Double.parseDouble(toks.get(1)),
											 Double.parseDouble(toks.get(2)));
					if (toks.size() > 3)
						{
						name = Optional.of(toks.get(3));
					}
					Behavior behav = behavior.getValue(rand);
					// make copy to avoid shared reference
					OccProfile op = new OccProfile(profile.getValue(rand));
					EgressAgent agent = new EgressAgent(op, behav);
					agent.setLocation(new OccLocation(pt));
					// orElse evaluates its argument eagerly, so a generated name is consumed for
					// every agent, even those named in the file.
					agent.setName(name.orElse(md.occNameGen.nextName(true)));
					agents.add(agent);
				}
				catch (RuntimeException ex)
				{
					// just skip
					ex.printStackTrace();
				}
			}
		}
		// With no valid lines the importer returns the shared empty result; otherwise it pairs the
		// model's agent list with the new group.
		if (!agents.isEmpty())
		{
			EgressAgentComp comp = new EgressAgentComp(Intl.intl("Imported Occupants"));
			comp.addAll(agents);
			return new Result(new GeomComposite(""), new Pair<>(md.agents, comp));
		}
		else
		{
			return Result.EMPTY;
		}
	}


	private static class AgentPositionsImportCard extends AWizardCard<IPropertySet>
	{
		private static final long serialVersionUID = -5480141221455494060L;
		private final DistributionEditor<OccProfile> d_profileDistEd;
		private final DistributionEditor<Behavior> d_behaviorDistEd;


		public AgentPositionsImportCard(MerlinData md)
		{
			super(Intl.intl("Import occupants from CSV positions."));

			d_profileDistEd = new DistributionEditor<>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
			d_behaviorDistEd = new DistributionEditor<>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);

			GridBagHelper gb = new GridBagHelper(this, true);
			gb.addRow(Intl.intl("Profile:"), d_profileDistEd, GridBagHelper.REMAINING, 1.0);
			gb.addRow(Intl.intl("Behavior:"), d_behaviorDistEd, GridBagHelper.REMAINING, 1.0);
			gb.finalizeRows();
		}

		@Override
		public boolean isActionEnabled(IPropertySet data, int action)
		{
			// Action 0 is always enabled, action 4 only once both distributions are chosen, and
			// every other action is disabled.
			boolean configured = d_profileDistEd.getValue() != null
					&& d_behaviorDistEd.getValue() != null;
			switch (action)
			{
				case 0:
					return true;
				case 4:
					return configured;
				default:
					return false;
			}
		}

		@Override
		public AWizardCard<?> getNext()
		{
			// This is the only card, so there is no next one.
			return null;
		}

		@Override
		public void initFrom(IPropertySet data)
		{
			// Only non-null stored values are pushed into the editors, so an unset property leaves
			// the editor's own initial value in place.
			if (data.get(PROFILE_PROP) != null)
			{
				d_profileDistEd.setValue(data.get(PROFILE_PROP));
			}
			if (data.get(BEHAVIOR_PROP) != null)
			{
				d_behaviorDistEd.setValue(data.get(BEHAVIOR_PROP));
			}
		}

		@Override
		public void saveTo(IPropertySet data)
		{
			// Both values are written even when null, which read and update then treat as unset.
			data.set(PROFILE_PROP, d_profileDistEd.getValue());
			data.set(BEHAVIOR_PROP, d_behaviorDistEd.getValue());
		}

		@Override
		protected Dimension getMaxCardSize()
		{
			return getMaxSizeThisOrNext();
		}

		@Override
		public void cancel()
		{
		}
	}
}
