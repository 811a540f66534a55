/*
 * An immediate idle goal that sets one occupant profile property to a fixed value. begin returns
 * an Instance whose steering keeps the current velocity and attaches a ChangePropOp
 * post-operation. That op applies the value to the occupant, rebuilds the vehicle when the
 * property is the shape, and marks the agent modified when the property affects paths. The
 * property object is not serialized directly: writeObject stores its key, and readObject looks the
 * key up in OccProfileSim.PROFILE_PROPS_MAP and writes the final field back reflectively.
 * getTagRefs and getFutureProfileValues report the stored value to callers that gather tags or
 * predict profile values.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Steer;
import inferno.sim.steering.simple.MaintainVel;
import inferno.sim.steering.simple.PostOpSteeringBehavior;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class SetOccPropGoal<T> implements IIdleGoal, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient because writeObject and readObject carry it by key; it must be an
	 * IPropertySet.Prop so that key can be read.
	 */
	public final transient OccProfileSim.IOccProp<T> prop;
	
	public final T value;
	
	public SetOccPropGoal(OccProfileSim.IOccProp<T> prop, T value) {
		assert prop instanceof IPropertySet.Prop;
		assert prop.isInstance(value);
		
		this.prop = prop;
		this.value = value;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj == this ||
			   obj instanceof SetOccPropGoal &&
			   ((SetOccPropGoal)obj).prop.equals(prop) &&
			   Objects.equals(((SetOccPropGoal)obj).value, value);
			
	}
	
	@Override
	public int hashCode() {
		// Since + binds tighter than ^, this is 0x98F3E ^ (prop.hashCode() + hash of value); a
		// null value adds 0.
		return 0x98F3E ^ prop.hashCode()+Objects.hashCode(value);
	}
	
	@Override
	public boolean isImmediate() {
		return true;
	}
	
	@Override
	public void getTagRefs(Consumer<? super Tag> tags) {
		if(prop == OccProfileSim.PROP_TAGS) {
			// For the tags property the value is an urn of tag sets, and every tag in every set
			// the urn streams is passed on.
			IUrn<Set<Tag>> urn = OccProfileSim.PROP_TAGS.cast(value);
			urn.stream().flatMap(s -> s.stream()).forEach(tags);
		}
	}
		
	/* Serialize / De-Serialize */
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields, which here means value, go first and the key follows; readObject reads
		// them in the same order.
		out.defaultWriteObject();
		
		//Now write out custom stuff...
		out.writeObject(((IPropertySet.Prop)prop).key);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		//Now read in custom stuff...
		var key = in.readObject();
		var prop = (IPropertySet.Prop<T>)OccProfileSim.PROFILE_PROPS_MAP.get(key);
		assert prop != null;
		assert prop instanceof OccProfileSim.IOccProp;
		
		try {
			// The field is final and skipped by default serialization, so it is set reflectively;
			// if this throws, the trace is printed and prop stays null.
			theUtil.assignFinalField(this, SetOccPropGoal.class, "prop",
					(OccProfileSim.IOccProp<T>) prop);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance<>(this);
	}
	
	@Override
	public <T2> void getFutureProfileValues(
			Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T2> prop,
			Consumer<? super T2> result) {
		// Properties are matched by identity, and a match means the stored value belongs to the
		// requested property, which is what the cast relies on.
		if(this.prop != prop) {
			return;
		}

		result.accept((T2)value);
	}
	
	/* Nested Types */
	
	private static class ChangePropOp<T> implements Steer.IPostOp {

		private static final long serialVersionUID = 1L;
		
		public final SetOccPropGoal<T> goal;
		
		public ChangePropOp(SetOccPropGoal<T> goal) {
			this.goal = goal;
		}
		
		@Override
		public void accept(KB t, OccAgent u) {
			// Applies the value with a new Random and the occupant's seed for this property.
			goal.prop.apply(u.getOcc(),
					new Random(),
					u.getOcc().getSeed((IPropertySet.Prop)goal.prop),
					goal.value,
					t);
			if(goal.prop == OccProfileSim.PROP_SHAPE) {
				// A shape change needs the agent's vehicle rebuilt for the new geometry.
				u.initVehicle(t);
			}
			
			if(goal.prop.testOption(OccProfileSim.PropOption.AFFECTS_PATH)) {
				// Properties flagged AFFECTS_PATH mark the agent modified at the current
				// simulation time.
				u.markModified(t.getCurrentSimTime());
			}
		}
	}
	
	public static class Instance<T> implements IImmediateGoalInstance {

		private static final long serialVersionUID = 1L;
		
		private SetOccPropGoal<T> setOccPropGoal;
		
		public Instance(SetOccPropGoal<T> setOccPropGoal) {
			this.setOccPropGoal = setOccPropGoal;
		}

		@Override
		public IIdleGoal getGoal() {
			return setOccPropGoal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			// MaintainVel keeps the agent moving as it was while the post-operation applies the
			// property change.
			return new PostOpSteeringBehavior(
					new MaintainVel(),
					new ChangePropOp<>(setOccPropGoal));
		}
	}

}
