/*
 * An immediate idle goal that resets one occupant property to the value held by the occupant's
 * parent profile. The value is looked up when the change is applied, not when the goal is built.
 * begin returns an Instance whose steering keeps the current velocity and attaches a ChangePropOp
 * post-operation. That op applies the profile value, rebuilds the vehicle for a shape change, and
 * marks the agent modified when the property affects paths. The property is serialized by key and
 * restored through OccProfileSim.PROFILE_PROPS_MAP with a reflective write to the final field.
 */
package inferno.data2.ai;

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
import java.util.Random;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.theUtil;

public class SetOccPropToProfileGoal<T> implements IIdleGoal, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient because the property travels by key in the custom serialization methods.
	 */
	public final transient OccProfileSim.IOccProp<T> prop;
	
	public SetOccPropToProfileGoal(OccProfileSim.IOccProp<T> prop) {
		assert prop instanceof IPropertySet.Prop;
		
		this.prop = prop;
	}
	
	@Override
	public boolean equals(Object obj) {
		return obj == this ||
			   obj instanceof SetOccPropToProfileGoal &&
			   ((SetOccPropToProfileGoal<?>)obj).prop.equals(prop);
			
	}
	
	@Override
	public int hashCode() {
		return 0xF7A983 ^ prop.hashCode();
	}
	
	@Override
	public boolean isImmediate() {
		return true;
	}
		
	/* Serialize / De-Serialize */
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Default fields are written before the key, and readObject reads them in this order.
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
			// The reflective write is needed because the field is final; a failure is printed and
			// leaves prop null.
			theUtil.assignFinalField(this, SetOccPropToProfileGoal.class, "prop",
					(OccProfileSim.IOccProp<T>) prop);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance<>(this);
	}
	
	/* Nested Types */
	
	private static class ChangePropOp<T> implements Steer.IPostOp {

		private static final long serialVersionUID = 1L;
		
		public final SetOccPropToProfileGoal<T> goal;
		
		public ChangePropOp(SetOccPropToProfileGoal<T> goal) {
			this.goal = goal;
		}
		
		@Override
		public void accept(KB t, OccAgent u) {
			goal.prop.apply(u.getOcc(),
					new Random(),
					u.getOcc().getSeed((IPropertySet.Prop)goal.prop),
					u.getOcc().parentProfile.getProp(goal.prop),
					t);
			// A shape change requires the vehicle to be rebuilt.
			if(goal.prop == OccProfileSim.PROP_SHAPE) {
				u.initVehicle(t);
			}
			
			// Path-affecting properties mark the agent modified at the current simulation time.
			if(goal.prop.testOption(OccProfileSim.PropOption.AFFECTS_PATH)) {
				u.markModified(t.getCurrentSimTime());
			}
		}
	}
	
	public static class Instance<T> implements IImmediateGoalInstance {

		private static final long serialVersionUID = 1L;
		
		private SetOccPropToProfileGoal<T> setOccPropGoal;
		
		public Instance(SetOccPropToProfileGoal<T> setOccPropGoal) {
			this.setOccPropGoal = setOccPropGoal;
		}

		@Override
		public IIdleGoal getGoal() {
			return setOccPropGoal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
			return new PostOpSteeringBehavior(
					new MaintainVel(),
					new ChangePropOp<>(setOccPropGoal));
		}
	}

}
