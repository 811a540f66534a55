/*
 * Holds the floor auto-selection settings as a sparse map from key to value, where a missing key
 * means the default. Typed Prop descriptors supply both the key and the default, so get returns
 * the default until something is stored. set fires changedEvt only when the stored value really
 * changes. reset empties the map so every get falls back to its default. getRestoreObj and
 * restoreFrom take and put back a copy of the map, loadFrom also copies the results id, and
 * reading from a stream corrects the minimum auto-floor distance.
 */
package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import merlin.data.AMerlinObj;
import merlin.data.IRestorable;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class FloorSort extends AMerlinObj implements Serializable, IRestorable {
	static final long serialVersionUID = 1L;

	/**
	 * The keys are the Integers 0, 3 and 4; two Props with equal keys would read and write the
	 * same map entry.
	 */
	public final static Prop<Boolean> AUTO_SELECT_FLOOR = new Prop<>(0, true);
	public final static Prop<Boolean> AUTO_CREATE_FLOOR = new Prop<>(3, true);
	public final static Prop<UnitDouble> MIN_AUTO_FLOOR_DIST = new Prop<>(4, new UnitDouble(3, SI.METER));

	/**
	 * Keyed by Prop.key rather than by the Prop objects.
	 */
	private final Map<Object, Object> d_props;
	
	public FloorSort() {
		d_props = new HashMap<>();
	}

	public FloorSort(Map<Object, Object> props) {
		// A copy, so the snapshot from getRestoreObj and this object never share one map.
		d_props = new HashMap<>(props);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// get falls back to the default when the key is absent, so a stored -3 m becomes 3 m, and
		// a stored 0 becomes the 3 m default.
		UnitDouble floorDist = get(MIN_AUTO_FLOOR_DIST);
		if (floorDist.getValueNoUnit() < 0) {
			// negative stored values are made positive
			set(MIN_AUTO_FLOOR_DIST, floorDist.abs());
		} else if (floorDist.getValueNoUnit() == 0) {
			// zero stored values fall back to the default
			set(MIN_AUTO_FLOOR_DIST, MIN_AUTO_FLOOR_DIST.defVal);
		}
	}	


	public <T> void set(Prop<T> prop, final T value) {
		// put returns null for an absent key, so setting a non-null value for an unset key fires
		// the event even when it equals the default.
		Object oldVal = d_props.put(prop.key, value);
		if (!Objects.equals(oldVal, value)) {
			changedEvt();
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		// Uses containsKey instead of a null check, so an explicitly stored null is returned as
		// null rather than the default.
		if (!d_props.containsKey(prop.key)) {
			return prop.defVal;
		}
		
		return (T) d_props.get(prop.key);
	}

	public void reset() {
		// Results ids are regenerated on every call, but the change event fires only when entries
		// were actually removed.
		generateResultsIds();
		if (!d_props.isEmpty()) {
			d_props.clear();
			changedEvt();
		}
	}

	////////////////////////
	// IRestorable Interface
	////////////////////////
	@Override
	public Object getRestoreObj() {
		return new FloorSort(d_props);
	}

	@Override
	public void restoreFrom(Object obj) {
		// Any other object type is ignored without clearing the map or firing an event.
		if (!(obj instanceof FloorSort)) return; 
		FloorSort fs = (FloorSort)obj;
		d_props.clear();
		d_props.putAll(fs.d_props);
		changedEvt();
	}

	/////////////
	// Public API
	/////////////

	public void loadFrom(FloorSort obj) {
		restoreFrom(obj);
		// The properties are copied first, then the source's results id.
		setResultsId(obj.getResultsId());
	}	
	
	/////////////
	////Prop MetaData Type
	/////////////

	public final static class Prop<DataT> {
		public final Serializable key;
		public final DataT defVal;

		public Prop(Serializable key, DataT defVal) {
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof Prop)) return false;
			Prop<?> prop = (Prop<?>) obj;
			// Equality and hashCode use only the key; defVal plays no part.
			return key.equals(prop.key);
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}
	}
}
