/*
 * Builds one of three assisted-evacuation behavior actions, chosen by the TYPE property: wait for
 * assistance with a set of teams, detach assistants, or assist with one team. Values are kept in a
 * PropertySet. Prop ties a property to a Type, so setting it also switches TYPE. isValid, create,
 * getName and mustBeLast each switch on TYPE. As an event observer it clears a removed team,
 * restores the previous type and, for ASSIST, picks another team.
 */
package merlin.builders;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.RProp;
import thunderheadeng.util.RWProp;

public class AssistedEvacActionBuilder extends ABehaviorActionBuilder implements IEventObserver {

    public static enum Type {
        WAIT_FOR_ASSISTANCE,
        DETACH_ASSISTANTS,
        ASSIST,;
    }
    
    public static class Prop<T> extends RWProp<T> {
        public final Type type;

        public Prop(Type type, Object key, T defVal) {
            super(key, defVal);
            this.type = type;
        }
        
        public Prop(Type type, Object key, Class<T> clazz) {
            super(key, clazz);
            this.type = type;
        }
        
    }
    
    public static final RWProp<Type> TYPE = new RWProp("AssistedEvacActionBuilder.TYPE", Type.ASSIST);
    /**
     * VALID is read-only; get computes it from isValid instead of reading the property set.
     */
    public static final RProp<Boolean> VALID = new RProp("AssistedEvacActionBuilder.VALID", false);
    
    public static final Prop<Set<AssistedEvacTeam>> TEAMS = new Prop(Type.WAIT_FOR_ASSISTANCE,
            "AssistedEvacActionBuilder.TEAMS", Collections.<AssistedEvacTeam>emptySet());
    public static final Prop<AssistedEvacTeam> TEAM = new Prop(Type.ASSIST,
            "AssistedEvacActionBuilder.TEAM", AssistedEvacTeam.class);
    
    private PropertySet d_props = new PropertySet();
    
    public AssistedEvacActionBuilder(MerlinData md, Type initialType) {
        super(md);
        // Registers on the application's data events, not on the md passed in.
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        // defaults
        set(TYPE, initialType);
        // Runs after TYPE is set, so a builder starting as ASSIST gets the first available team,
        // if there is one.
        reset();
    }

    public <T> void set(RWProp<T> prop, T value) {
        if (!lock()) return;
        try {
            setLocked(prop, value);
        } finally {
            release();
        }
    }

    private <T> void setLocked(RWProp<T> prop, T value) {
        pause();
        try {
            if (prop instanceof Prop) {
                Prop<T> p = (Prop<T>)prop;
                // Setting a type-bound property first switches TYPE to that property's type. TYPE
                // is a plain RWProp, so this recursion stops after one level.
                setLocked(TYPE, p.type);
            }
            // An unchanged value returns early, so no change events fire.
            if (Objects.equals(get(prop), value)) return;
            d_props.setIfNotDefault(prop, value);
            firePropChanged(prop);
            // VALID and VALIDITY are announced for every change because validity depends on TYPE
            // and TEAM.
            firePropChanged(VALID);
            firePropChanged(VALIDITY);
        } finally {
            resume();
        }
    }

    public <T> T get(RProp<T> prop) {
        if (prop == VALID) return (T)(Boolean)isValid();
        return d_props.get(prop);
    }
    
    @Override public boolean isValid() {
        switch (get(TYPE)) {
            case WAIT_FOR_ASSISTANCE: return true;
            case DETACH_ASSISTANTS: return true;
            // Only ASSIST can be invalid: it needs a team.
            case ASSIST: return get(TEAM) != null;
            default: return false;
        }
    }
    
    @Override protected IBehaviorAction create(MerlinData md) {
        switch (get(TYPE)) {
            case WAIT_FOR_ASSISTANCE: return new WaitForAssistance(get(TEAMS));
            case DETACH_ASSISTANTS: return new DetachAssistants();
            case ASSIST: return new AssistOccupants(get(TEAM));
            default: return null;
        }
    }

    @Override public void reset() {
        // Acts only for ASSIST with no team; if no teams exist, TEAM stays null and isValid stays
        // false.
        if (get(TYPE) == Type.ASSIST && get(TEAM)==null) {
            Collection<AssistedEvacTeam> teams = MerlinApp.getApp().getData().assistedEvacTeams
                    .flatten(AssistedEvacTeam.class);
            if (!teams.isEmpty()) set(TEAM, teams.iterator().next());
        }
    }

    @Override protected String getName(MerlinData md) {
        // getName and mustBeLast build a throwaway action each time, so with TYPE ASSIST they pass
        // the current TEAM to AssistOccupants even when it is null.
        return create(md).getName();
    }

    @Override protected boolean mustBeLast(MerlinData md) {
        return create(md).mustBeLast();
    }

    @Override public void update(Events events) {
        super.update(events);
        Set<AssistedEvacTeam> teams = get(TEAMS);
        for (EventChannel<? extends AssistedEvacTeam> channel : 
                events.getAffectedChannels(AssistedEvacTeam.class)) {
            for (AssistedEvacTeam team : channel.getRemovedObjs()) {
                if (get(TEAM) == team) {
                    // Setting TEAM to null would switch TYPE to ASSIST, because TEAM is bound to
                    // that type, so the previous type is saved and set again. reset then picks a
                    // new team only when that type is ASSIST.
                    Type type = get(TYPE);
                    set(TEAM, null);
                    set(TYPE, type);
                    reset();
                }
                // Removes the team from the set held under TEAMS in place; no change event fires
                // for TEAMS.
                teams.remove(team);
            }
        }
    }
    
}
