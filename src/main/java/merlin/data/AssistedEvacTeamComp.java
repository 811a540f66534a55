package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

public class AssistedEvacTeamComp extends Composite<AssistedEvacTeam>{
	static final long serialVersionUID = -1713272126346035603L;
	
	/**
	 * The default team is a member of the composite, so it is skipped here to keep it from being
	 * tracked twice as a dependency.
	 */
	@SkipDep
	private AssistedEvacTeam d_default;
	
	/** Initializes an AssistedEvacTeamComp and automatically adds an arbitrary default AEvacTeam */
	public AssistedEvacTeamComp() { this(Intl.intl("Assisted Evacuation Teams")); addDefault(); }
	
	/**
	 * This constructor adds no default team; it is used for groups and loading.
	 */
	public AssistedEvacTeamComp(String name) { super(name); }

	/** Adds a default assisted evac team */
	private AssistedEvacTeam addDefault() {
		d_default = new AssistedEvacTeam();
		d_default.setProperty(AssistedEvacTeam.PROP_NAME, Intl.intl("Default Team")); // give the default team an arbitrary name
		add(d_default);
		return d_default;
	}
	
	/** Return the default team */
	public AssistedEvacTeam getDefault() { 
		// After the composite is emptied, a fresh default team is created and added, so the call
		// never returns null.
		return d_default != null && !isEmpty()? d_default : addDefault();
	}

	private static final Predicate<ICompElement> s_filter = new TypeFilter(AssistedEvacTeam.class, AssistedEvacTeamComp.class);
	@Override public Predicate<ICompElement> getFilter() { return s_filter; }
	
	@Override public Composite<?> newGroup(String name) { return new AssistedEvacTeamComp(name); }
	
	public void loadFrom(AssistedEvacTeamComp aeTeamComp) {
		// Updates stay paused until the default team is re-added, so listeners never see an empty
		// composite.
		pauseUpdates();
		super.loadFrom(aeTeamComp);
		// The team from before the load is no longer a member; the loaded default takes its place.
		d_default = containsDeep(aeTeamComp.d_default) ? aeTeamComp.d_default : null;
		if(isEmpty()) addDefault(); // make sure there is always a default team
		resumeUpdates();
	}

	@Override public void loadFrom(Composite<AssistedEvacTeam> obj) { assert obj instanceof AssistedEvacTeamComp; loadFrom((AssistedEvacTeamComp)obj); }

	@Override public void reset() {
		pauseUpdates();
		super.reset();
		addDefault(); // always keep a default team
		resumeUpdates();
	}

	@Override public Object getProperty(Object property) {
		// The composite's own name is returned for the team-name prop so that groups can show a
		// label.
		if (property == AssistedEvacTeam.PROP_NAME) return getName();
		else return super.getProperty(property);
	}

	@Override public String getNewGroupName() { return Intl.intl("Assisted Evacuation Team Group"); }
}
