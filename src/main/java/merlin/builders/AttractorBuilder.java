/*
 * Collects the settings for a new attractor in a property set, checks that they are complete, and
 * turns them into an Attractor that is added to the model as one undoable edit. The constructor
 * seeds a default behavior and a one-minute constant wait time, and registers for model events so
 * that update can swap in the default if the chosen behavior is removed. setLocation records room,
 * normal and point. create validates, copies the settings onto a fresh Attractor through
 * createAttractor, runs a write-locked operation that names and appends it, and then fires
 * COMPLETED.
 */
package merlin.builders;

import java.awt.Component;
import java.util.Collections;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.AddObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.theUtil;

public class AttractorBuilder extends MerlinProps implements IEventObserver {

    /**
     * Bare identity token that create passes to firePropChanged once the add operation has been
     * handed to UIHook.
     */
    public static final Object COMPLETED = new Object();
    public static final IPropertySet.Prop<IEgressOccupiable> ROOM = new IPropertySet.Prop(6435503, null);

    public AttractorBuilder(MerlinData md) {
        set(Attractor.BEHAVIOR, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        set(Attractor.WAIT_TIME, new ConstantCurve(new UnitDouble(1.0, NonSI.MINUTE)));

        md.getEvents().addObserver(this);
    }

    public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc) {
        // Room, point and normal describe one placement, so they are set inside a pause()/resume()
        // pair rather than as three separate changes.
        pause();
        set(ROOM, room);
        set(Attractor.LOCATION, loc);
        set(Attractor.ROOM_NORMAL, roomNormal);
        resume();
    }

    /**
     * Gives false if there is no behavior, if the behavior needs a location but no room is set, or
     * if awareness is ROOMS with an empty room list. create does nothing while this is false.
     */
    public boolean isValid() {
        if (get(Attractor.BEHAVIOR) == null) {
            return false;
        }
        if (Attractor.requiresLocation(this) && get(ROOM) == null) {
            return false;
        }
        if (get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS && get(Attractor.ROOMS).isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void update(Events events) {
        // Fall back to the default behavior when the selected one is removed
        if (events.getEvents(Behavior.class).getRemovedObjs().contains(get(Attractor.BEHAVIOR))) {
            set(Attractor.BEHAVIOR, Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        }
    }

    public void create(java.awt.Component c) {
        if (!isValid()) {
            return;
        }
        final Attractor attr = createAttractor();
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("New Trigger"));

                    // The generator's current name is taken first and the generator is then
                    // advanced, so the next attractor gets a different name.
                    String name = md.attractorsNameGen.getCurrentName();
                    md.attractorsNameGen.nextName();
                    attr.setName(name);

                    // The insert index equals the member count, so the new attractor is appended
                    // after all existing ones.
                    AddObject.add(md, md.attractors, md.attractors.getMembers().size(),
                            Collections.singleton(attr));

                    Undo.end(md);
                }
            }
        };
        UIHook.run(c, "AttractorBuilder.create", op, UIHook.RETAIN_MODELESS_OPS);
        firePropChanged(COMPLETED);
    }

    /**
     * The placeholder name "temp" is overwritten by create. After the location is set, each Prop
     * found in Attractor.PROPS is copied from this builder onto the attractor.
     */
    public Attractor createAttractor() {
        Attractor attr = new Attractor("temp");
        attr.setLocation(get(ROOM), get(Attractor.ROOM_NORMAL), get(Attractor.LOCATION));
        for (IPropertySet.Prop prop : theUtil.filter(Attractor.PROPS, IPropertySet.Prop.class)) {
            attr.set(prop, get(prop));
        }
        return attr;
    }

}
