package merlin.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Tells the registered components the new display unit when the model's unit system changes.
 * Components are held weakly, so registering never keeps a component alive.
 */
public final class UnitUpdator {

	/**
	 * Weak keys, so a registered component that is otherwise unreachable can be collected.
	 */
	private static final Set<UnitUpdatableComponent> s_comps =
			Collections.newSetFromMap(new WeakHashMap<>());
	/** The models whose events are observed. */
	private static final Map<MerlinData, Boolean> s_observed = new WeakHashMap<>();

	private static final IEventObserver s_observer = new IEventObserver() {
		@Override
		public void update(Events events) {
			// Model events may come from any thread; updates always run on the event thread.
			if (events.getEvents(MerlinData.class).containsChange(MerlinData.UNITSYSTEM_CHANGED)) {
				if (SwingUtilities.isEventDispatchThread())
					updateAll();
				else
					SwingUtilities.invokeLater(UnitUpdator::updateAll);
			}
		}
	};

	private UnitUpdator() {
	}

	/** Registers a component to hear of unit system changes of the open model. */
	public static synchronized void addComp(UnitUpdatableComponent comp) {
		s_comps.add(comp);
		MerlinApp app = MerlinApp.getApp();
		MerlinData md = app == null ? null : app.getData();
		// Each model gets the observer once. Models are held weakly, so a closed model can be
		// collected. A model opened after the last registration is not observed.
		if (md != null && !s_observed.containsKey(md)) {
			s_observed.put(md, Boolean.TRUE);
			md.getEvents().addObserver(s_observer);
		}
	}

	public static synchronized void removeComp(UnitUpdatableComponent comp) {
		s_comps.remove(comp);
	}

	/**
	 * Gives each component the unit of the current system for the type of unit it shows now (a unit
	 * of no known type stays as it is).
	 */
	public static void updateAll() {
		List<UnitUpdatableComponent> comps;
		// Copied under the lock and updated outside it, so components may register or unregister
		// during an update.
		synchronized (UnitUpdator.class) {
			comps = new ArrayList<>(s_comps);
		}
		UnitSystem us = UnitSystem.getCurrent();
		for (UnitUpdatableComponent comp : comps) {
			Unit unit = comp.getDisplayUnit();
			// A negative type means the unit is of no known type, so it is kept.
			int type = UnitSystem.getType(unit);
			comp.update(type < 0 ? unit : us.getUnit(type));
		}
	}
}
