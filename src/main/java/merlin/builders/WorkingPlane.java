package merlin.builders;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * The horizontal plane the drawing tools draw on, shared by their builders. It follows the working
 * height of the active floor; setZLoc() moves it until the active floor or its height changes.
 */
public class WorkingPlane extends Observable implements IEventObserver {
	private final MerlinData d_data;
	/**
	 * Weak references, so registering does not keep an observer alive.
	 */
	private final List<WeakReference<Observer>> d_observers = new ArrayList<>();
	private UnitDouble d_zLoc;

	public WorkingPlane(MerlinData data) {
		d_data = data;
		d_zLoc = floorZ();
		data.getEvents().addObserver(this);
	}

	private UnitDouble floorZ() {
		Floor floor = d_data.floors.getActive();
		// With no active floor the plane sits at 0 m.
		return floor != null ? floor.getWorkingZ() : new UnitDouble(0, SI.METER);
	}

	public UnitDouble getZLoc() {
		return d_zLoc;
	}

	public void setZLoc(UnitDouble zLoc) {
		// A null height is ignored, and a change under 1e-9 fires nothing.
		if (zLoc == null || zLoc.epsilonEquals(d_zLoc, 1e-9))
			return;
		d_zLoc = zLoc;
		notifyAllObservers();
	}

	/** Adds an observer that this plane does not keep alive. */
	public synchronized void addWeakObserver(Observer o) {
		d_observers.add(new WeakReference<>(o));
	}

	private void notifyAllObservers() {
		// Observable sends nothing unless setChanged() is called first.
		setChanged();
		notifyObservers(d_zLoc);
		// Live observers are gathered under the lock but called outside it. An observer can
		// therefore add observers during update without deadlock or concurrent modification.
		List<Observer> live = new ArrayList<>();
		synchronized (this) {
			// Drops references whose observers have been collected.
			d_observers.removeIf(r -> r.get() == null);
			for (WeakReference<Observer> r : d_observers) {
				Observer o = r.get();
				if (o != null)
					live.add(o);
			}
		}
		for (Observer o : live)
			o.update(this, d_zLoc);
	}

	@Override
	public void update(Events events) {
		IEventRecord<MerlinData> mdRec = events.getEvents(MerlinData.class);
		IEventRecord<Floor> floorRec = events.getEvents(Floor.class);
		boolean reset = mdRec.containsChange(MerlinData.MODEL_LOADED) || mdRec.containsChange(MerlinData.MODEL_RESET);
		// A floor or model change puts the plane back at the floor height, replacing a value from
		// setZLoc(). It notifies only when that height differs.
		if (reset || floorRec.hasAddedObjs() || floorRec.hasRemovedObjs() || floorRec.hasChangedObjs()) {
			UnitDouble z = floorZ();
			if (!z.epsilonEquals(d_zLoc, 1e-9)) {
				d_zLoc = z;
				notifyAllObservers();
			}
		}
	}
}
