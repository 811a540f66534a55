/*
 * Holds the settings for filling regions with many occupants: an occupancy spec (count and
 * spacing), weighted urns of profiles and behaviors, and a group name from a name generator.
 * Setters change state only when lock() succeeds, then fire their change key. create copies the
 * chosen count into the spec and runs AddOccupants inside a UI operation, with a fixed search
 * timeout and a fixed try limit. As an event observer it drops removed profiles and behaviors from
 * the urns and gives the missing weight to the first one still available.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddOccupants;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccupancySpec;
import merlin.data.egress.scripting.Behavior;
import merlin.mv.tools.NewAgentRegionTool;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

public class AgentRegionDropper extends MerlinProps implements IPropertySet, IEventObserver {
    
    public static final Object COUNT_CHANGED = "AgentRectDropper.COUNT_CHANGED";
    public static final Object SPACING_CHANGED = "AgentRectDropper.SPACING_CHANGED";
    public static final Object PROFILE_CHANGED = "AgentRectDropper.PROFILE_CHANGED";
    public static final Object BEHAVIOR_CHANGED = "AgentRectDropper.BEHAVIOR_CHANGED";
    public static final Object NAME_CHANGED = "AgentRectDropper.NAME_CHANGED";
    
    private final MerlinData d_data;
 
    private OccupancySpec d_occupancy;
    /**
     * The timeout and try limit are passed unchanged to AddOccupants.addOccupants for each create.
     */
    private UnitDouble d_searchTimeout = new UnitDouble(0.125, SI.SECOND);
    private int d_maxNumTries = 200;
    
    private IUrn<OccProfile> d_profileDist;
    private IUrn<Behavior> d_behaviorDist;
    private IOccCount d_occType;
    
    private String d_nameGenBase = Intl.intl("AddToRectTool") + "_";
    private final NameGenerator d_nameGenerator = new NameGenerator(d_nameGenBase);
    /**
     * The group name starts as the generator's first proposal; updateName overwrites it directly
     * without taking the lock or firing an event.
     */
    private String d_currentName = d_nameGenerator.generateName();
    
    public AgentRegionDropper(MerlinData md, NewAgentRegionTool newAgentRectTool) {
        d_data = md;
        d_occupancy = md.getDefaultOccupancySpec();
        // The count is set both on the spec and on d_occType; setOccCount changes only d_occType,
        // and fixOccSpec copies it into the spec when create runs.
        d_occupancy.setOccCount(new ConstOccCount(10));
        d_occupancy.setSpacing(1);
        d_occType = new ConstOccCount(10);
        // default Profile dist
        OccProfile defProf = md.profiles.getMembers(OccProfile.class).iterator().next();
        d_profileDist = new Urn(defProf);
        Behavior defBehavior = md.behaviors.getMembers(Behavior.class).iterator().next();
        d_behaviorDist = new Urn(defBehavior);
        d_data.getEvents().addObserver(this);
    }
    
    @Override public void update(Events events) {
        d_profileDist = updateDist(events, d_profileDist, OccProfile.class, 
                d_data.profiles.getDeepMembers(OccProfile.class));
        d_behaviorDist = updateDist(events, d_behaviorDist, Behavior.class, 
                d_data.behaviors.getDeepMembers(Behavior.class));
    }
    
    /**
     * This can handle the (simple) case where the one value which has been removed makes up the entire
     * 100% of the distribution.
     * @param <T>
     * @param events
     * @param dval
     * @return 
     */
    private static <T> IUrn<T> updateDist(
            Events events, IUrn<T> dval, Class<T> clazz, Collection<T> availObjs) {
        Map<T,Double> dist = dval.getWeights();
        // Edits the map from getWeights in place; the rebalancing runs only if at least one
        // removed object carried a weight.
        if (dist.keySet().removeAll(events.getEvents(clazz).getRemovedObjs())) {
            double total = sum(dist.values());
            // When the remaining weights sum to less than 1 (within a 1e-6 tolerance), the first
            // available object gets 1 minus all other weights. Example: {A:0.6, B:0.4} with B
            // removed and A first gives A 1.0; with C first instead, C gets 0.4 and A keeps 0.6.
            if (theUtil.lt(total, 1, 1e-6)) {
                assert !availObjs.isEmpty();
                T firstObj = availObjs.iterator().next();
                double fracForFirst = dist.containsKey(firstObj) ? dist.get(firstObj) : 0;
                total -= fracForFirst;
                double remain = 1-total;
                dist.put(firstObj, remain);
            }
        }
        // A new urn is built even when nothing was removed.
        return UrnUtil.newUrn(dist);
    }
    
    private static double sum(Collection<Double> values) {
        double total = 0;
        for (double frac : values) total += frac;
        return total;
    }
    
    public IUrn<OccProfile> getProfileDist() {
        return d_profileDist;
    }
    
    public void setProfileDist(IUrn<OccProfile> oProf) {
        if (!lock()) return;
        d_profileDist = oProf;
        firePropChanged(PROFILE_CHANGED);
        release();
    }
    
    public IUrn<Behavior> getBehaviorDist() {
        return d_behaviorDist;
    }
    
    public void setBehaviorDist(IUrn<Behavior> behavior) {
        if (!lock()) return;
        d_behaviorDist = behavior;
        firePropChanged(BEHAVIOR_CHANGED);
        release();
    }

    public IOccCount getOccCount() {
        return d_occType;
    }

    public void setOccCount(IOccCount count) {
        if (!lock()) return;
        d_occType = count;
        firePropChanged(COUNT_CHANGED);
        release();
    }

    public int getSpacing() {
        return d_occupancy.getSpacing();
    }

    public void setSpacing(int spacing) {
        if (!lock()) return;
        d_occupancy.setSpacing(spacing);
        firePropChanged(SPACING_CHANGED);
        release();
    }

    public String getName() {
        // Returns the generator's current proposal, not d_currentName.
        return d_nameGenerator.generateName();
    }

    public void updateName(String name) {
        d_currentName = name;
    }
    
    private void fixOccSpec() {
        d_occupancy.setOccCount(d_occType);
    }
    
    public void create(Component c, final Collection<Model> pgeoms) {
        fixOccSpec();
        AMerlinOp op = new AMerlinOp() {
            @Override public void run(MerlinApp app, MerlinData md) {
                // The name check runs when the operation executes. A name that is already
                // registered is replaced by a generated valid name before any occupants are added.
                if (d_nameGenerator.isRegistered(d_currentName)) {
                    d_currentName = d_nameGenerator.generateValidName(d_currentName);
                }
                Random rgen = new Random();
                try {
                    AddOccupants.addOccupants(app, md, rgen, d_searchTimeout, d_maxNumTries, pgeoms,
                            d_occupancy, d_profileDist, d_behaviorDist, d_currentName);
                    // Registers the name only when it matches the generator's current proposal; a
                    // name typed by the user is used without being registered.
                    if (d_currentName.equals(d_nameGenerator.generateName())) {
                        d_nameGenerator.registerName(d_currentName);
                    }
                } catch (CancelledException ce) {
                    // On cancellation the operation stops before NAME_CHANGED is fired.
                    return;
                }
                AgentRegionDropper.this.firePropChanged(NAME_CHANGED);
            }
        };
        UIHook.run(c, "AgentRectDropper.createRect", op, UIHook.RETAIN_MODELESS_OPS);
    }
    
}
