/*
 * Keeps an occupant passive while an active agent moves it. begin wraps a PassiveModeSteering
 * built around the active agent in an instance, and that same steering object is returned every
 * time steering is requested. The instance reports a shared seek area that holds no point and
 * refuses interruption. It ends once the active agent's client module no longer has the occupant
 * attached, or once the occupant's current AssistOccupantsGoal instance says to detach. Ending
 * clears the passive flag and formation leader, detaches the occupant and returns its current area
 * as a point.
 */
package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ASeekArea;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.inverse.PassiveModeSteering;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

/**
 * Keeps the agent passive while it is moved along by an assisting agent.
 */
public class PassiveModeGoal implements ISeekGoal, Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * The agent doing the moving; each instance reads its assisted-evac client module and passes
	 * it to the steering.
	 */
	private OccAgent activeAgent;
	
	public PassiveModeGoal (OccAgent activeAgent, KB kb) {
		this.activeAgent = activeAgent;
	}
	
	@Override
	public PassiveModeGoalInstance begin(KB kb, OccAgent agent) {
		return new PassiveModeGoalInstance(this, new PassiveModeSteering(activeAgent), activeAgent, kb);
	}

	@Override
	public boolean isImmediate() {
		return false;
	}

	/**
	 * Area with no contained points and no destination, used only to mark the occupant as being
	 * carried; idle steering falls back to the occupant's current area as a point.
	 */
	private static class PassiveModeSeekArea extends ASeekArea {
		private static final long serialVersionUID = 1L;
		
		private PassiveModeSeekArea() {super(0);}
		public static final PassiveModeSeekArea INSTANCE = new PassiveModeSeekArea();
		
		/**
		 * Deserialization maps back to the single shared INSTANCE, so there is still one object
		 * after a reload.
		 */
		private Object readResolve() throws ObjectStreamException {return INSTANCE;}
		
		@Override public boolean contains(KB kb, TriPoint p) {return false;}

		@Override
		public ISteeringBehavior getIdleSteer(KB kb, OccAgent occ, IdleParams p) {
			return IGoalInstance.getCurrentAreaAsPoint(kb, occ).getIdleSteer(kb, occ, p);
		}

		@Override public Collection<ANode> getDestinationRooms() {
			return Collections.emptyList();
		}

		@Override public TriPoint getDestinationLoc(KB kb, OccAgent occ) {
			return null;
		}
		
	}

	public static class PassiveModeGoalInstance implements ISeekGoalInstance{
		
		static final long serialVersionUID = 1L;
		private final PassiveModeGoal goal;
		private PassiveModeSteering passiveModeSteering;
		private final OccAgent activeAgent;
		private final AssistedEvacClientAgent clientAgent;
		
		public PassiveModeGoalInstance(PassiveModeGoal goal, PassiveModeSteering passiveModeSteering, OccAgent activeAgent, KB kb) {
			this.goal = goal;
			this.passiveModeSteering = passiveModeSteering;
			this.activeAgent = activeAgent;
			// Requires the active agent to carry a client module of type AssistedEvacClientAgent,
			// otherwise the cast fails while the goal begins.
			this.clientAgent = (AssistedEvacClientAgent) activeAgent.getAssistedEvacClientModule().get();
		}
		
		@Override
		public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			return PassiveModeSeekArea.INSTANCE;
		}

		@Override
		public ISeekGoal getGoal() {
			return goal;
		}

		@Override
		public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			return passiveModeSteering;
		}

		/**
		 * Asks for steering on every check, but generateSteeringBehavior hands back the same
		 * steering object, so its state carries over between steps.
		 */
		@Override
		public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
			return true;
		}

		@Override
		public ISeekArea end(KB kb, OccAgent occ) {
			// Undoes the passive setup before the occupant resumes normal goals; the detach keeps
			// the client module from still holding this occupant.
			occ.getOcc().isPassive = false;
			occ.getOcc().formationLeader = null;
			clientAgent.detachAgent(occ);
			return IGoalInstance.getCurrentAreaAsPoint(kb, occ); 
		}

		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			return false;
		}

		@Override
		public boolean isReached(KB kb, OccAgent occ) {
			if(!clientAgent.isAttached(occ)) {
				return true;
			}
			IGoalInstance ginst = occ.getCurrentGoalInstance(kb);
			if(ginst instanceof  AssistOccupantsGoal.Instance) {
				return ((AssistOccupantsGoal.Instance) ginst).shouldDetach(activeAgent);
			} else {
				// Shouldn't ever get here
				assert(false);
				return true;
			}
		}

		@Override
		public void doorCrossed(OccAgent agent, DoorQueue door) {
			return;
		}
		
		/**
		 * Forwards each pre-move step to the steering so the occupant follows the active agent.
		 */
		@Override
		public void preMove(KB kb, OccAgent agent, double dt) {
			passiveModeSteering.preMove(kb, agent, dt);
		}
		
		/**
		 * Always progressing, so being carried is never reported as stuck.
		 */
		@Override public IProgressNote getProgress(KB kb, OccAgent occ) {
			return IProgressNote.PROGRESSING;
		}	
	}
}
