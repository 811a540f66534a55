package merlin.legacy.v0160.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import merlin.data.GeomComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.elevators.ElevatorRoom;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.theUtil;

/**
 The legacy Elevator node. An elevator can be included on multiple levels, represented by rooms.

 Elevator can only contain ElevatorRoom members, each representing a room on a level specifically for the elevator.

 On deserialization it is replaced by the current elevator type.
 */
public class Elevator extends GeomComposite<ElevatorRoom> implements Serializable
{

    static final long serialVersionUID = 2273482934324398172L;

    // Map containing all the per floor data for this elevator.
    private Map<ElevatorRoom,LevelData> d_roomLevelData;

    // The room used to calculate paths after this elevator is used
    private ElevatorRoom d_dischargeRoom;

    private List<ElevatorRoom> d_levelPriority;

    // delay times
    private UnitDouble d_openDelay;
    private UnitDouble d_closeDelay;

    // load time
    private UnitDouble d_nominalLoad;
    
    // is this elevator double decker?
    private boolean d_doubleDeck;

    private UnitDouble d_callDistance;

    private ElevatorRoom d_initRoom;

    private ElevatorType d_type;
    
    /**
     Constructor for an elevator object
     */
    private Elevator(String name)
    {
        super(name);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Set before defaultReadObject so streams that lack the type field keep EVAC, while
        // streams that carry it overwrite it.
        d_type=ElevatorType.EVAC;
        in.defaultReadObject();
        // Member topology follows the default fields in the stream, so it must be read after
        // defaultReadObject and in the same deep-member order it was written.
        for(IEgressObj obj : getDeepMembers(IEgressObj.class))
            obj.readTopology(in);
    }
    
    private Object readResolve() throws ObjectStreamException
    {
        // The legacy node is never kept: each deserialized instance is swapped for a current
        // Elevator carrying the same members and settings.
        merlin.data.egress.elevators.Elevator elev=new merlin.data.egress.elevators.Elevator(getName(),d_type);
        elev.addAll(this.getMembers());
        elev.setCallDistance(this.d_callDistance);
        elev.setDischargeRoom(this.d_dischargeRoom);
        elev.setDoubleDeck(this.d_doubleDeck);
        elev.setLevelPriority(this.d_levelPriority);
        elev.setDoorDelays(this.d_openDelay,this.d_closeDelay);
        elev.setInitRoom(this.d_initRoom);
        elev.setNominalLoad(this.d_nominalLoad);
        elev.setResultsId(this.getResultsId());
        elev.setVisible(this.isVisible());
        
        // Only the timing model of the first level entry in map iteration order is kept, and an
        // empty map falls back to the default model.
        elev.setTimingModel(!d_roomLevelData.isEmpty() ? d_roomLevelData.values().iterator().next().timingModel.fromLegacy() : IElevatorTimingModel.DEF_MODEL);
        
        for(Map.Entry<ElevatorRoom,LevelData> entry : d_roomLevelData.entrySet())
        {
            ElevatorRoom newRoom=entry.getKey();
            LevelData oldLevelData=entry.getValue();
            // Only open time, close time and delay carry over per level; the pickup time,
            // discharge time and timing model of each level are dropped.
            elev.setLevelData(newRoom , new merlin.data.egress.elevators.Elevator.LevelData(oldLevelData.openTime,oldLevelData.closeTime,oldLevelData.delay));
    }
        
        return elev;
        
    }
    
    public static class LevelData implements Serializable
    {
        static final long serialVersionUID = 525324190123487L;
        
        public final UnitDouble openTime;

        public final UnitDouble closeTime;

        public final UnitDouble pickupTime;

        public final UnitDouble dischargeTime;

        public final UnitDouble delay;
        
        public final ITimingModel timingModel;

        public LevelData(UnitDouble openTime, UnitDouble closeTime, 
            UnitDouble pickupTime, UnitDouble dischargeTime, UnitDouble delay, ITimingModel timingModel)
        {
            this.openTime = openTime;
            this.closeTime = closeTime;
            this.pickupTime = pickupTime;
            this.dischargeTime = dischargeTime;
            this.delay = delay;
            this.timingModel = timingModel;
        }

        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
        {
            ois.defaultReadObject();
            
            // we need to compensate for the lack of open/close time in the old file version
            if(openTime==null)
            {
                try
                {
                    // The fields are final, so defaultReadObject can only fill what the stream
                    // holds and later changes go through reflective assignment.
                    theUtil.assignFinalField(this, LevelData.class, "openTime", new UnitDouble(3.5, SI.SECOND));
                    theUtil.assignFinalField(this, LevelData.class, "closeTime", new UnitDouble(3.5, SI.SECOND));
                    // With the 3.5 s defaults this is 7 s; for example a 10 s pickup becomes 3 s
                    // and a 5 s pickup clamps to 0 s.
                    UnitDouble openClose=openTime.add(closeTime);

                    // sometimes open+close is bigger than pickup or discharge time, so clamp at zero
                    UnitDouble newPickup= openClose.compareTo(pickupTime)<=0 ? pickupTime.sub(openClose) : new UnitDouble(0.0, SI.SECOND);
                    UnitDouble newDischarge= openClose.compareTo(dischargeTime)<=0 ? dischargeTime.sub(openClose) :  new UnitDouble(0.0, SI.SECOND);
                    
                    theUtil.assignFinalField(this, LevelData.class, "pickupTime", newPickup);
                    theUtil.assignFinalField(this, LevelData.class, "dischargeTime", newDischarge);
                    theUtil.assignFinalField(this, LevelData.class, "timingModel", null);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        
    }


}
