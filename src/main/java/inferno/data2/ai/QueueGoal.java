/*
 * Moves an occupant into a queue picked by a QMetaQueue, driven by a small state machine in
 * Instance. The instance stays in NO_PATH_CHOSEN until sim time reaches the occupant's process
 * time. choosePath then asks the meta queue: no option means FAILED, an option without a chosen
 * queue means retry later, and otherwise the occupant is added to the parent queue. A
 * non-temporary option moves the instance to QUEUE_CHOSEN. From then on the parent queue supplies
 * the occupant's spot, idling, steering refreshes, readiness (leading to REACHED) and progress,
 * while undecided or failed occupants idle in place.
 */
package inferno.data2.ai;

import inferno.data2.QMetaQueue;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.SteerUtil;
import inferno.sim.steering.inverse.Wander;
import inferno.sim.steering.locallyquickest.LocalTimeEstimate;
import inferno.sim.steering.locallyquickest.LocallyQuickest;
import inferno.sim.steering.locallyquickest.PointTarget;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Supplier;

import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Moves the agent into a queue chosen by the given meta queue.
 */
public class QueueGoal implements ISeekGoal, Serializable  {
	private static final long serialVersionUID = 1L;
	public final QMetaQueue qSrc;
	private final boolean useShortestPlanner = false;
	
	public QueueGoal(QMetaQueue qSrc) {
		this.qSrc = qSrc;
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals, which compares only qSrc.
		return 1714717917 + Objects.hashCode(qSrc);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj==this) return true;
		if (obj==null) return false;
		// Exact class match, so an instance of a subclass never equals a plain QueueGoal.
		if (!obj.getClass().equals(this.getClass())) return false;
		final QueueGoal qg = (QueueGoal) obj;
		
		return 0==0 
				&& Objects.equals(this.qSrc, qg.qSrc);
	}
	
	@Override
	public boolean isImmediate() {
		return false;
	}
	
	@Override
	public ISeekGoalInstance begin(KB kb, OccAgent agent) {
		return new Instance(this, agent, kb);
	}

	
	public static class Instance implements ISeekGoalInstance{
		
		private static final long serialVersionUID = 1L;
		private final QueueGoal d_queueGoal;
		private enum State{
			NO_PATH_CHOSEN(false),
			QUEUE_CHOSEN(false),
			FAILED(false),
			/**
			 * REACHED is the only terminal state, and isReached returns this flag.
			 */
			REACHED(true);
			public final boolean terminal;
			State(boolean terminal) { this.terminal=terminal;}
		}
		
		private State d_state = State.NO_PATH_CHOSEN;
		/**
		 * Null until choosePath accepts an option, and reset to null on failure; every
		 * QUEUE_CHOSEN branch dereferences it.
		 */
		private QMetaQueue.ProcessOption d_choice;
		/**
		 * Sim time at the moment of choosing plus the option's wait time: chosen at 120 with a
		 * wait of 30 gives 150, reported by getIdleInfo while idling in line.
		 */
		private double d_estEndTime;
		/**
		 * Computed once at construction; no queue is chosen before sim time reaches it.
		 */
		private double d_processTime;
		/**
		 * Queue spot seen on the previous update, used to report the area the agent just left.
		 */
		private TriPoint d_currSpot;
		private transient IProgressNote d_progress;
		
		//------------------------------------------------------------------------------------------
		public Instance(
				QueueGoal queueGoal,
				OccAgent occ,
				KB kb) {
			
			this.d_queueGoal = queueGoal;
			this.d_state = State.NO_PATH_CHOSEN;
			this.d_processTime = this.d_queueGoal.qSrc.getProcessTime(kb, occ);
		}
		
		/** 
		 * transition to next state
		 * SIDE-EFFECT: may update d_choice and d_state
		 */
		private void choosePath(KB kb, OccAgent occ) {
			// Three outcomes: null fails the goal, an option with no chosen queue leaves
			// everything unchanged, and any other option is accepted.
			QMetaQueue.ProcessOption successfulOption = this.d_queueGoal.qSrc.processOccupant(kb, occ);
			if(successfulOption == null) {
				//no queue could be picked
				this.d_state = State.FAILED;
				this.d_choice = null;			
			} else {
				if(successfulOption.chosenQ == null) {
					//no queue chosen yet
					return; //will try again next round
				}
				
				this.d_choice = successfulOption;
				this.d_estEndTime = kb.getCurrentSimTime() + this.d_choice.waitTime;
				
				//now actually add the occ to the meta q
				this.d_choice.parentQ.addUnprocessedOccupant(occ, successfulOption);
				
				//if this is a queue, we exit this state
				if(!successfulOption.temporary) {
					// A temporary option stays in NO_PATH_CHOSEN, so the next steering request
					// chooses again, although d_choice already points at it.
					this.d_state = State.QUEUE_CHOSEN;
				}
			}				
		}
		
		//------------------------------------------------------------------------------------------
		@Override public IdleInfo getIdleInfo(KB kb, OccAgent agent) {
			// An end time is given only while the occupant waits in line; undecided and failed
			// occupants report unknown, and moving or reached ones report null.
			switch(this.d_state) {
			case NO_PATH_CHOSEN:
				return UNKNOWN_IDLE_STATUS;
			case QUEUE_CHOSEN:
				if(this.isIdlingInQueue(kb, agent)) {
					return new IdleInfo(this.d_estEndTime);
				} else {
					return null;
				}
			case FAILED:
				return UNKNOWN_IDLE_STATUS;
			case REACHED:
				return null;
			default:
				assert false;
				return null;
			}
		}		
		
		//------------------------------------------------------------------------------------------
		@Override
		public boolean canInterrupt(KB kb, OccAgent agent) {
			// Needs an accepted option with a parent queue, and the queue has the final say; a
			// temporary option can already allow this before QUEUE_CHOSEN.
			if(this.d_choice == null) {
				return false;
			}
			if(this.d_choice.parentQ == null) {
				return false;
			}
			return this.d_choice.parentQ.canInterruptOccupant(agent);
		}
		
		@Override
		public Pair<ISeekArea, Serializable> interrupt(KB kb, OccAgent agent){
			//remove ourselves from queue
			this.d_choice.parentQ.markRemoveOccupant(agent);
			
			// The occupant is marked for removal first, then the interface's default interrupt
			// result is returned.
			return ISeekGoalInstance.super.interrupt(kb, agent);
		}
		
		//------------------------------------------------------------------------------------------
		@Override public ISeekGoal getGoal() {
			return this.d_queueGoal;
		}
	
		//------------------------------------------------------------------------------------------
		@Override public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
			switch(this.d_state) {
			case NO_PATH_CHOSEN:
				// Once the process time has passed this stays true, so steering keeps being
				// rebuilt until choosePath settles the state.
				return this.isTimeToChoose(kb);
			case QUEUE_CHOSEN:
				return this.d_choice.parentQ.shouldOccupantUpdateSteering(occ, this.d_choice.leader);
			default:
				return false;				
			}
		}
		
		//------------------------------------------------------------------------------------------
		private boolean isTimeToChoose(KB kb) {
			// Compared with a 1e-6 tolerance, so a process time a hair above the current time does
			// not delay the choice by a step.
			return theUtil.ge(kb.getCurrentSimTime(),this.d_processTime,1e-6);
		}
		
		//------------------------------------------------------------------------------------------
		@Override public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
			// Wanders around the occupant's own location, used whenever there is no queue spot to
			// walk to.
			final Supplier<ISteeringBehavior> getIdleSteerInPlace = () -> {
				return SteerUtil.newIdleSteer(kb, occ, IdleParams.DEFAULT, ()->new Wander(), ()-> new Pair<>(occ.getLoc(),null));
			};
			
			if(this.d_state == State.NO_PATH_CHOSEN) {
				if(this.isTimeToChoose(kb)) {
					this.choosePath(kb, occ);
				}
			}
			
			//NO_PATH_CHOSEN and FAILED still get here
			if(this.d_state != State.QUEUE_CHOSEN) {
				//idle at the current location
				//TODO should occ get stuck at blocked doors while waiting in the q?
				return getIdleSteerInPlace.get();
			}
			
			//QUEUE_CHOSEN gets here
			final TriPoint tp = this.d_choice.parentQ.getOccupantTriPoint(occ, this.d_choice.leader);
			
			//float in place while idling to avoid trying to slide through queued agents
			if(this.isIdlingInQueue(kb, occ, tp)) {
				// Stays in place while the queue reports idling, rather than planning a path
				// through the agents queued ahead.
				return getIdleSteerInPlace.get();
			}
			
			//move in line
			final IPathPlanner pathPlanner
				= new LocallyQuickest(occ, 
						new LocalTimeEstimate.QueueSizes(),
						new PointTarget(tp));
			
			// Otherwise plans a locally quickest path to the assigned spot in line.
			return SteerUtil.newSeekSteer(kb, occ, pathPlanner);
		}
		
		//------------------------------------------------------------------------------------------
		private boolean isIdlingInQueue(KB kb, OccAgent occ) {
			return this.isIdlingInQueue(kb, occ, this.d_choice.parentQ.getOccupantTriPoint(occ, this.d_choice.leader));
		}
		
		//------------------------------------------------------------------------------------------
		private boolean isIdlingInQueue(KB kb, OccAgent occ, final TriPoint queuePos) {
			if(queuePos == null) {
				// A null position means the queue no longer places this occupant, which is treated
				// as idling.
				return true; //count removed agents as idling
			}
			return this.d_choice.parentQ.isOccupantIdling(occ);
		}
		
		//------------------------------------------------------------------------------------------
		@Override public ISeekArea end(KB kb, OccAgent occ) {
			return this.getSeekArea(kb, occ);
		}
		
		//------------------------------------------------------------------------------------------
		@Override public boolean isReached(KB kb, OccAgent occ) {
			if(this.d_state == State.QUEUE_CHOSEN) {
				// Readiness is decided by the parent queue; once set, REACHED is kept and never
				// re-checked.
				if(this.d_choice.parentQ.getOccupantReady(occ, true)) {
					this.d_state = State.REACHED;
				}
			}
			
			return this.d_state.terminal;
		}
		
		//------------------------------------------------------------------------------------------
		@Override public ISeekArea getSeekArea(KB kb, OccAgent occ) {
			switch(this.d_state) {
			case QUEUE_CHOSEN:
				// Null until the occupant has steered toward a queue spot, in which case the
				// current area stands in.
				final TriPoint storedDest = this.d_choice.parentQ.getLastKnownSteeringDest(occ, this.d_choice.leader);
				if(storedDest != null) {
					//went through steer once
					return Instance.toArea(storedDest);
				} else {
					//haven't moved yet
					return IGoalInstance.getCurrentAreaAsPoint(kb, occ);
				}
			case REACHED:
			case FAILED:
			case NO_PATH_CHOSEN:
			default:
				//use current area for both fail and progress
				return IGoalInstance.getCurrentAreaAsPoint(kb, occ);
			}
			
		}
		
		//------------------------------------------------------------------------------------------
		private static ISeekArea toArea(TriPoint pointInLine) {
			//TODO should this be d_bodySize or maybe d_bodySize/2???
			return new PointSeekArea(pointInLine, 0.2, 0);
		}
		
		//------------------------------------------------------------------------------------------
		@Override public ISeekArea update(KB kb, OccAgent agent) {
			// Returns the old spot's area only when the spot moved by more than 1e-6: spots (1,2)
			// then (1,3) return the area around (1,2), while the first call returns null.
			if(this.d_state == State.QUEUE_CHOSEN) {
				assert null!=this.d_choice;
				
				final TriPoint tp = this.d_choice.parentQ.getOccupantTriPoint(agent, this.d_choice.leader);
				
				ISeekArea oldArea = null;
				if(this.d_currSpot != null) {
					if(this.d_currSpot.tolEquals(tp, 1e-6)) { //don't care if it's not moving
						//skip
					} else {
						oldArea = toArea(this.d_currSpot);
					}
				}
				this.d_currSpot = tp;
				return oldArea;
			} else {
				return null;
			}
		}
		
		//------------------------------------------------------------------------------------------
		@Override public IProgressNote getProgress(KB kb, OccAgent occ) {
			switch(this.d_state) {
			case QUEUE_CHOSEN: 
				// While in line the queue judges progress; a failed choice reports not progressing
				// and every other state progressing.
				this.d_progress = this.d_choice.parentQ.checkProgress();
				break;
			case FAILED:
				this.d_progress = IProgressNote.NOT_PROGRESSING;
				break;
			case NO_PATH_CHOSEN:
			case REACHED:
			default:
				this.d_progress = IProgressNote.PROGRESSING;
				break;
			}
			return this.d_progress;
		}
		
		//------------------------------------------------------------------------------------------
		@Override public void doorCrossed(OccAgent agent, DoorQueue crossedDoor) {
			return;
		}
	}
}
