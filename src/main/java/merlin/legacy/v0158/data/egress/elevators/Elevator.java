/*
 * Reads an elevator stored in this package's form and resolves it into a
 * merlin.data.egress.elevators.Elevator of type EVAC. readObject repairs the per-room level data,
 * reads each member's topology from the same stream and fills in defaults. readResolve copies
 * members and settings, then turns each room's pickup and discharge times into a distance-to-time
 * timing model. The open, close and delay times go into the new per-room level data.
 */
package merlin.legacy.v0158.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import merlin.data.GeomComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.elevators.ElevatorRoom;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.theUtil;

public class Elevator extends GeomComposite<ElevatorRoom> {

	@SuppressWarnings("hiding")
	static final long serialVersionUID = 2273482934324398172L;

	/**
	 * Holds per-room timings as read from the stream. The enclosing class's readResolve is the
	 * only place they are read.
	 */
	public static class LevelData implements Serializable {

		static final long serialVersionUID = 525324190123487L;

		/** These two are in sec */
		private UnitDouble openTime;
		private UnitDouble closeTime;
		/** These two are in sec */
		private UnitDouble pickupTime;
		private UnitDouble dischargeTime;

		/** The delay, in sec */
		private UnitDouble delay;

	    /**
	     * When openTime is absent, both door times become 3.5 s and their 7 s total is taken out
	     * of the pickup and discharge times, with a floor of zero. For example, a 10 s pickup
	     * becomes 3 s and a 5 s pickup becomes 0 s. Any exception is printed, and the fields keep
	     * whatever was assigned before it.
	     */
	    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	    	ois.defaultReadObject();

			if(openTime == null) {
		    	// Older files lack door times; default both to 3.5 sec
		    	try {
		    		theUtil.assignFinalField(this,LevelData.class,"openTime",new UnitDouble(3.5,SI.SECOND));
		    		theUtil.assignFinalField(this,LevelData.class,"closeTime",new UnitDouble(3.5,SI.SECOND));
		    		UnitDouble openClose = openTime.add(closeTime);
		    		// While we are at it, fix pickup and discharge times
		    		UnitDouble newPickup = openClose.compareTo(pickupTime) <= 0 ? pickupTime.sub(openClose) : new UnitDouble(0.0,SI.SECOND);
		    		UnitDouble newDischarge = openClose.compareTo(dischargeTime) <= 0 ? dischargeTime.sub(openClose) : new UnitDouble(0.0,SI.SECOND);
		    		theUtil.assignFinalField(this,LevelData.class,"pickupTime",newPickup);
		    		theUtil.assignFinalField(this,LevelData.class,"dischargeTime",newDischarge);
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
			}
	    }
	}

	private Map<ElevatorRoom, LevelData> d_roomLevelData;
	private ElevatorRoom d_dischargeRoom;

	private List<ElevatorRoom> d_levelPriority;

	@SuppressWarnings("unused")
	private UnitDouble d_openDelay;
	private UnitDouble d_closeDelay;
	private UnitDouble d_nominalLoad;
	private boolean d_doubleDeck;
	private UnitDouble d_callDistance;

	private ElevatorRoom d_initRoom;

	@SuppressWarnings("unused")
	private Elevator(String name) {
		super(name);
	}

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.defaultReadObject();
    	// Unless the map read is already a LinkedIdentityHashMap, it is replaced by one built from
    	// that map.
    	if(!(d_roomLevelData instanceof LinkedIdentityHashMap)) {
    		d_roomLevelData = new LinkedIdentityHashMap<>(d_roomLevelData);
    	}
		// Topology records follow this object's fields in the stream, one per deep IEgressObj
		// member in getDeepMembers order. This loop must therefore run after defaultReadObject,
		// and its order must match how the records were written.
		for(IEgressObj obj : getDeepMembers(IEgressObj.class)) {
			obj.readTopology(in);
		}

		if(d_callDistance == null) {
			// Builds a new UnitDouble from the default's raw value and unit, rather than holding
			// the shared default object.
			d_callDistance = new UnitDouble(
					merlin.data.egress.elevators.Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(),
					merlin.data.egress.elevators.Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit());
		}

		// Default the initial floor to the discharge floor
		if(d_initRoom == null) {
		    d_initRoom = d_dischargeRoom;
		}
    }

    private Object readResolve() throws ObjectStreamException {
    	merlin.data.egress.elevators.Elevator elev = new merlin.data.egress.elevators.Elevator(getName(), ElevatorType.EVAC);
    	elev.addAll(getMembers());

    	elev.setCallDistance(d_callDistance);
    	elev.setDischargeRoom(d_dischargeRoom);
    	elev.setDoubleDeck(d_doubleDeck);
    	elev.setLevelPriority(d_levelPriority);
    	elev.setDoorDelays(d_openDelay,d_closeDelay);
    	elev.setInitRoom(d_initRoom);
    	elev.setNominalLoad(d_nominalLoad);
    	elev.setResultsId(getResultsId());
    	elev.setVisible(isVisible());

    	Map<ElevatorRoom, LevelData> levelDataMap = d_roomLevelData;
    	Map<Double,Double> distTimeMap = new HashMap<>();
    	ElevatorRoom dischargeRoom = d_dischargeRoom;
    	// For each room, its distance from the discharge room maps to its pickup time in seconds,
    	// and the negated distance maps to its discharge time. Rooms at equal distance overwrite
    	// each other. The discharge room itself gives the keys 0.0 and -0.0, which Double keys
    	// keep apart.
    	for(ElevatorRoom room : levelDataMap.keySet()) {
    		LevelData ld = levelDataMap.get(room);
    		double pickupDist = elev.getDist(dischargeRoom,room);
    		distTimeMap.put(pickupDist,ld.pickupTime.get(SI.SECOND));
    		distTimeMap.put(-pickupDist,ld.dischargeTime.get(SI.SECOND));
    	}

    	// Takes the mean speed over entries with non-zero time. For example, (12, 4 s) and (-12, 6
    	// s) give 3 and 2, so 2.5. If there is no such entry, the default model's maxVel is used.
    	double defaultVel = distTimeMap.entrySet().stream()
    		.filter(e -> e.getValue() != 0)
    		.mapToDouble(e -> Math.abs(e.getKey())/e.getValue())
    		.average().orElseGet(() -> IElevatorTimingModel.DEF_MODEL.maxVel);
    	IElevatorTimingModel newTimingModel = new IElevatorTimingModel.DistModel(distTimeMap,defaultVel);
    	elev.setTimingModel(newTimingModel);
    	// Pickup and discharge times now live only in the timing model. The new level data takes
    	// just the open, close and delay times.
    	for(ElevatorRoom room : levelDataMap.keySet()) {
    		LevelData oldLevelData = levelDataMap.get(room);
    		elev.setLevelData(room,new merlin.data.egress.elevators.Elevator.LevelData(
    				oldLevelData.openTime,
    				oldLevelData.closeTime,
    				oldLevelData.delay));
    	}
    	return elev;
    }
}
