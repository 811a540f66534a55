/*
 * Holds the settings for placing one occupant at a pointed location: a location and its room, a
 * working profile layered over a chosen parent profile, a behavior, and a seed. Setters change
 * state only when lock() succeeds, then fire a change key that names what changed.
 * setLocation(loc) snaps the point through findRoom, which asks MerlinData for a valid occupant
 * position; createAgent works only once a room is set. createAndAddAgent builds the agent, starts
 * a fresh profile and seed for the next one, and runs an undoable operation that adds and selects
 * it. As an event observer it replaces a removed parent profile or behavior with the first one
 * still available.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;
import java.util.Random;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

public class AgentDropper extends MerlinProps implements IEventObserver {
    
    public static final Object NAME_CHANGED = "AgentDropper.NAME_CHANGED";
    public static final Object LOC_CHANGED = "AgentDropper.LOC_CHANGED";
    public static final Object CREATE_AGENT = "AgentDropper.CREATE_AGENT";
    public static final Object PROFILE_CHANGED = "AgentDropper.PROFILE_CHANGED";
    public static final Object BEHAVIOR_CHANGED = "AgentDropper.BEHAVIOR_CHANGED";
    
    private final MerlinData d_data;
    
    private String d_name;
    private UnitPoint3D d_location = new UnitPoint3D(0,0,0,SI.METER);
    private IEgressOccupiable d_room = null;
    private OccProfile d_parentProfile;
    private OccProfile d_currentProfile;
    private Behavior d_behavior;
    
    /**
     * The same seed is passed to getDistVal for the orientation and to every agent built by
     * createAgent, until createAndAddAgent replaces it.
     */
    private long d_profileSeed = MerlinUtil.newSeed();
    
    public AgentDropper(MerlinData data) {
        d_data = data;
        // Assumes the profile and behavior collections each have at least one member; on an empty
        // collection iterator().next() throws NoSuchElementException.
        d_parentProfile = (OccProfile) data.profiles.getMembers().iterator().next();
        // The working profile is a child of the parent, so values not set on it come from the
        // parent; setProfile repoints this same object instead of replacing it, which keeps its
        // local settings such as orientation.
        d_currentProfile = new OccProfile(d_parentProfile);
        d_behavior = (Behavior) data.behaviors.getMembers().iterator().next();
        d_name = null;
        d_data.getEvents().addObserver(this);
    }

    public MerlinData getData() {
        return d_data;
    }
    
    public void setProfile(OccProfile prof) {
        if (!lock()) return;
        d_parentProfile = prof;
        d_currentProfile.setProfParent(d_parentProfile);
        firePropChanged(PROFILE_CHANGED);
        release();
    }
    
    public OccProfile getProfile() {
        return d_currentProfile;
    }
    
    public OccProfile getParentProfile() {
        return d_parentProfile;
    }
    
    public void setBehavior(Behavior behavior) {
        if (!lock()) return;
        d_behavior = behavior;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
    }
    
    public Behavior getBehavior() {
        return d_behavior;
    }

    @Override public void update(Events events) {
        // Only a removal of the current parent profile or behavior triggers a change; the
        // replacement is the first deep member, set through the normal setters so listeners are
        // notified.
        if (events.getEvents(OccProfile.class).getRemovedObjs().contains(d_parentProfile)) {
            setProfile(d_data.profiles.getDeepMembers(OccProfile.class).iterator().next());
        }
        if (events.getEvents(Behavior.class).getRemovedObjs().contains(d_behavior)) {
            setBehavior(d_data.behaviors.getDeepMembers(Behavior.class).iterator().next());
        }
    }

    public long getProfileSeed() {
        return d_profileSeed;
    }

    public boolean canCreate() {
        return d_room !=null;
    }

    public void setName(String name) {
        if (!lock()) return;
        d_name = name;
        firePropChanged(NAME_CHANGED);
        release();
    }

    public String getName() {
        return d_name;
    }

    public Pair<IEgressOccupiable,UnitPoint3D> findRoom(UnitPoint3D loc) {
        // The default search radius is the shoulder width, which is the maximum of the diameter
        // curve, expressed in the geometry length unit.
        return findRoom(loc, getShoulderWidth().get(Geometry.LENGTH_UNIT));
    }
    
    public Pair<IEgressOccupiable,UnitPoint3D> findRoom(UnitPoint3D loc, double maxDist) {
        // Returns null when the lock is not obtained, and also when no acceptable position is
        // found.
        if (!lock()) return null;
        try {
            int options = 8;
            double angleRad = getOrientation().getValue(SI.RADIAN);
            Predicate<IEgressOccupiable> roomFilter = EgressAgent.getRoomFilter(d_currentProfile);
            OccLocation result = d_data.findValidOccLocation(
                    d_currentProfile.getProperty(OccProfile.PROP_SHAPE),
                    loc.getPoint3dValue(Geometry.LENGTH_UNIT), getShoulderWidth(), 
                    maxDist,
                    angleRad, options, roomFilter,
                    Predicates.alwaysFalse());
            // A candidate is rejected if it has no room, overlaps other agents or walls, or fails
            // the profile's room filter. An accepted point is converted back into the unit of the
            // caller's location.
            if (result.room==null || result.isOverlappingAgents()
                    || result.overlapsWalls || result.failsFilter) {
                return null;
            } else {
                return new Pair<>(result.room, 
                        UnitPoint3D.convert(result.point, Geometry.LENGTH_UNIT, loc.getUnit()) );
            }
        } finally {
            release();
        }
    }

    public void setLocation(IEgressOccupiable room, UnitPoint3D locOnRoom) {
        if (!lock()) return;
        try {
            d_location = locOnRoom;
            d_room = room;
            firePropChanged(LOC_CHANGED);
        } finally {
            release();
        }
    }
    
    /**
     * Find the nearest polygon, and target it.
     * @param loc 
     */
    public void setLocation(UnitPoint3D loc) {
        // findRoom and the two-argument setLocation each take the lock, which is not re-entrant.
        // If no room is found, the raw point is kept and the room becomes null, which disables
        // canCreate.
        Pair<IEgressOccupiable,UnitPoint3D> roomLoc = findRoom(loc);
        // This overload does not take the lock itself. Passing null stores the raw point with a
        // null room, so canCreate and createAgent refuse afterwards.
        if (roomLoc == null) setLocation(null, loc);
        else setLocation(roomLoc.v1, roomLoc.v2);
    }
    
    public void setOrientation(UnitDouble orientation) {
        if (!lock()) return;
        // Pins orientation on the working profile as a constant curve, overriding whatever
        // distribution the parent defines.
        d_currentProfile.setProp(OccProfile.PROP_INIT_ORIENT, new ConstantCurve(orientation));
        firePropChanged(PROFILE_CHANGED);
        release();
    }
    
    public void removeOrientation() {
        if (!lock()) return;
        d_currentProfile.remove(OccProfile.PROP_INIT_ORIENT);
        firePropChanged(PROFILE_CHANGED);
        release();
    }
    
    public UnitPoint3D getLocation() {
        return d_location;
    }

    public IEgressOccupiable getRoom() {
        return d_room;
    }
    
    public OccLocation getOccLocation() {
        // Built with an empty agent list and both flags false. The stored location is converted to
        // the geometry length unit the search also works in.
        return new OccLocation(d_room, Collections.EMPTY_LIST, false, false, 
                d_location.getPoint3dValue(Geometry.LENGTH_UNIT));
    }

    public UnitDouble getShoulderWidth() {
        ICurve diam = d_currentProfile.getProperty(OccProfile.PROP_DIAMETER);
        return diam.getMax();
    }

    public UnitDouble getOrientation() {
        // Samples the orientation distribution. Pass a new Random together with the dropper's
        // seed.
        return d_currentProfile.getDistVal(OccProfile.PROP_INIT_ORIENT, new Random(), d_profileSeed);
    }
    
    public UnitDouble getGeomShoulderWidth() {
        return getProfile().getProperty(OccProfile.PROP_GEOM_DIAMETER);
    }

    public void reset() {
        // Only the local orientation is cleared; the working profile object, the location and the
        // seed are left as they are.
        this.removeOrientation();
    }
    
    public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
        return d_currentProfile.isDefinedLocally(prop);
    }
    
    public EgressAgent createAgent() {
        // Without a room there is nowhere to put the agent, so null is returned and nothing is
        // named or created.
        if (d_room == null) {
            return null;
        }
        EgressAgent agent = new EgressAgent(d_currentProfile, d_behavior, d_profileSeed);
        agent.setName(d_data.occNameGen.nextName(false));
        agent.setLocation(getOccLocation());
        return agent;
    }

    public void createAndAddAgent(Component c) {
        final EgressAgent agent = createAgent();
        if (agent == null) return;
        // reset the shoulder width and orientation
        boolean orientWasDefined = isDefinedLocally(OccProfile.PROP_INIT_ORIENT);
        UnitDouble prevOrient = getOrientation();
        d_profileSeed = MerlinUtil.newSeed();
        // Later edits through the dropper go to this new object, not to the profile passed to the
        // agent just created.
        d_currentProfile = new OccProfile(d_parentProfile);
        if (orientWasDefined) setOrientation(prevOrient);
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData data) {
                // Under the write lock, the undo group records how to delete the agent before
                // adding it, and how to restore the old selection before selecting the new agent,
                // so one undo reverses both steps.
                try (MerlinData.WriteLock lock = data.lockWrite()) {
                    Undo.begin(Intl.intl("New Occupant"));
                    Undo.insertUndoEntry_delete(d_data, d_data.agents, agent);
                    d_data.agents.add(agent);
                    Undo.insertUndoEntry_restoreSelection(d_data);
                    d_data.selection.set(agent);
                    Undo.end(data);
                }
            }
        };
        UIHook.run(c, "AgentDropper.createAndAddAgent", op, UIHook.RETAIN_MODELESS_OPS);
        pause();
        firePropChanged(CREATE_AGENT);
        resume();
    }

}
