/*
 * A composite of OccProfile entries and nested groups that keeps a "Default" profile among its
 * children. It also holds a separate "No Change" profile flagged with PROP_NO_CHANGE, which is
 * never added as a child. The no-argument constructor sets up both profiles, while the name-only
 * constructor used for subgroups sets up neither. loadFrom and reset pause updates while they
 * rebuild the contents, and both add a Default profile again when the result would otherwise lack
 * one.
 */
package merlin.data.egress.agents;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.util.TypeFilter;

public class OccProfileComp extends Composite<OccProfile> {
	static final long serialVersionUID = 1L;

	@SkipDep
	public OccProfile NO_CHANGE;
	@SkipDep
	public OccProfile DEFAULT;

	public OccProfileComp() {
		this(Intl.intl("Profiles"));
		
		addDefault();
		initNoChangeProfile();
	}

	public OccProfileComp(String name) {
		super(name);
	}

	private final static Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{OccProfile.class, OccProfileComp.class});

	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new OccProfileComp(name);
	}

	public void addDefault() {
		// Each call replaces DEFAULT and adds another child, so calling it on a non-empty
		// composite gives a second Default entry.
		DEFAULT = new OccProfile();
		DEFAULT.setProperty(OccProfile.PROP_NAME, Intl.intl("Default"));
		add(DEFAULT);
	}
	
	private void initNoChangeProfile() {
		// Not added to the composite, so it never appears among the children.
		NO_CHANGE = new OccProfile();
		NO_CHANGE.setName(Intl.intl("No Change"));
		NO_CHANGE.setProperty(OccProfile.PROP_NO_CHANGE, true);
	}

	public void loadFrom(OccProfileComp profComp) {
		// Updates are paused so the whole rebuild, including the fallback profiles, happens before
		// updates resume.
		pauseUpdates();
		super.loadFrom(profComp);
		if (isEmpty()) {
			addDefault();
		}
		
		// Shares the source's NO_CHANGE instance rather than copying it; a source without one gets
		// a fresh profile.
		NO_CHANGE = profComp.NO_CHANGE;
		if (NO_CHANGE == null) {
			initNoChangeProfile();
		}
		resumeUpdates();
	}

	@Override
	public void loadFrom(Composite<OccProfile> obj) {
		// The assert only runs with assertions enabled; otherwise a different composite fails at
		// the cast.
		assert obj instanceof OccProfileComp;
		loadFrom((OccProfileComp)obj);
	}
	
	@Override
	public void reset() {
		pauseUpdates();
		// After super.reset, a new Default profile is added, while NO_CHANGE is kept as it is.
		super.reset();
		addDefault();
		resumeUpdates();
	}
	
	@Override
	public Object getProperty(Object property) {
		// Compared by identity, so only the PROP_NAME constant itself is redirected to the group's
		// own name.
		if (property == OccProfile.PROP_NAME) {
			// the group's name is the composite's name
			return getName();
		}
		return super.getProperty(property);
	}
	
	@Override
	public String getNewGroupName() {
		return Intl.intl("Profile Group");
	}
}
