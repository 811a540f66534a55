/*
 * An immediate idle goal that replaces an occupant's clearable tags with a fixed tag set. The
 * replacement happens when the Instance's end is called, through the KB, and end returns no seek
 * area.
 */
package inferno.data2.ai;

import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.Sets;

public class SetTagGoal implements IIdleGoal, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public final Set<Tag> tags;
	
	public SetTagGoal(Tag... tags) {
		// The varargs tags are collected into a set by Sets.fromArrayLHS.
		this(Sets.fromArrayLHS(tags));
	}
	
	public SetTagGoal(Set<Tag> tags) {
		this.tags = tags;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		// The classes must match exactly, so a subclass instance never equals a SetTagGoal.
		if (obj == null || !obj.getClass().equals(getClass()))
			return false;

		SetTagGoal g = (SetTagGoal) obj;
		return g.tags.equals(this.tags);
	}
	
	@Override
	public int hashCode() {
		return 0x7F8923 ^ this.tags.hashCode();
	}

	@Override
	public boolean isImmediate() {
		return true;
	}
	
	@Override
	public void getTagRefs(Consumer<? super Tag> tags) {
		this.tags.forEach(tags);
	}
	
	@Override
	public IIdleGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this);
	}
	
	public static class Instance implements IImmediateGoalInstance {

		static final long serialVersionUID = 1;

		private SetTagGoal changeTagGoal;

		public Instance(SetTagGoal changeTagGoal) {
			this.changeTagGoal = changeTagGoal;
		}

		@Override
		public IIdleGoal getGoal() {
			return this.changeTagGoal;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ) {
			// Replaces rather than adds: the occupant's clearable tags become exactly this set.
			kb.replaceClearableTags(occ.getOcc(), this.changeTagGoal.tags);
			return null;
		}
	}

}
