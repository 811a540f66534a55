/*
 * A behavior action that adds, removes or replaces an occupant's tags, storing an Operation and a
 * set of Tags in a PropertySet. The displayed name comes from the Operation's format function,
 * applied to the tag names, so the name cannot be set directly. clone copies the property set, and
 * restoreFrom copies each declared property back while updates are paused. For dependency tracking
 * the tags are registered as weak links, and replacing a tag is handed to TagsUtil.
 */
package merlin.data.egress.scripting;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class ChangeTags extends NamedMerlinObj implements IBehaviorAction, ICyclicSurrogate, IDirectDependent<MerlinData> {
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant carries a display label, a description, whether an empty tag set is allowed
	 * (true only for SET) and the function that builds the action's name.
	 */
	public static enum Operation {
		ADD(Intl.intl("Add (+)"), Intl.intl("Adds the specified tags to the occupant."), false,
				tags -> String.format(Intl.intl("+ %s"), format(tags))),
		REMOVE(Intl.intl("Remove (-)"), Intl.intl("Removes the specified tags from the occupant."), false,
				tags -> String.format(Intl.intl("- %s"), format(tags))),
		SET(Intl.intl("Set"), Intl.intl("Sets the occupant's tags to the specified set."), true,
				tags -> String.format(Intl.intl("Set Tags: %s"), format(tags)));

		public final String name;
		public final String description;
		public final Function<Set<String>, String> format;
		public final boolean tagsCanBeEmpty;

		private Operation(String name, String desc, boolean tagsCanBeEmpty, Function<Set<String>, String> format) {
			this.name = name;
			this.description = desc;
			this.format = format;
			this.tagsCanBeEmpty = tagsCanBeEmpty;
		}
	}

	private static String format(Set<String> tags) {
		// Joins the tag names using "; " as the separator, passing 25 to MerlinUtil.formatStrTags.
		return MerlinUtil.formatStrTags(tags, "; ", 25);
	}


	/** Specifies the operation for tag changes. */
	public static final Prop<Operation> OPERATION = new Prop<Operation>(855282475, Operation.ADD);
	/** Specifies the tags to be changed. */
	public static final Prop<Set<Tag>> TAGS = new Prop<Set<Tag>>(262350898, Collections.<Tag>emptySet());

	public static final Set<Object> PROP_TYPES = Sets.fromArrayLHS(new Object[] { NAME, OPERATION, TAGS });

	public static final List<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(ChangeTags.class);


	private PropertySet d_props = new PropertySet();


	public ChangeTags(Operation op, Set<Tag> tags) {
		set(OPERATION, op);
		set(TAGS, tags);
	}

	@Override
	public Object getRestoreObj() {
		return clone();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		// super.clone makes a shallow copy, so the copy gets its own property set to keep the two
		// objects from sharing entries.
		ChangeTags cpp = (ChangeTags)super.clone();
		cpp.d_props = d_props.clone();

		return cpp;
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof ChangeTags)) return;

		ChangeTags changeProfile = (ChangeTags)obj;

		pauseUpdates();
		// The loop writes d_props directly and bypasses set(), so no per-property changedEvt is
		// raised while updates are paused.
		for (Prop<?> prop : ALL_PROPS) {
			d_props.setIfNotDefault(prop, changeProfile.d_props.get(prop));
		}
		resumeUpdates();
	}

	@Override
	public void setName(String name) {}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	@Override
	public String getName() {
		// Maps each Tag to its name before formatting; for example, REMOVE with tags named a and b
		// gives "- " followed by the formatted names.
		return formatName(get(OPERATION), theUtil.map(get(TAGS), NamedMerlinObj::getName));
	}

	public static String formatName(Operation op, Set<String> tagNames) {
		// Static so that a name can be built from an operation and tag names without an instance.
		return op.format.apply(tagNames);
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object property, T value) {
		if (property == NAME) {
			setName((String)value);
		} else if (property instanceof Prop) {
			set((Prop<T>)property, value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getProperty(Object property) {
		if (property == NAME) {
			return getName();
		} else if (property instanceof Prop) {
			return get((Prop<?>)property);
		} else {
			return ICompElement.NOT_SUPPORTED;
		}
	}

	@SuppressWarnings("unchecked")
	public <T> void set(Prop<T> prop, T value) {
		// An equal value returns early, so no change event fires and no write happens.
		if (Objects.equals(this.<T>getProp(prop), value)) return;
		d_props.setIfNotDefault(prop, value);
		changedEvt(prop);
	}

	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isTerminal() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return true;
	}

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable == this) {
			return true;
		}

		if (comparable == null || getClass() != comparable.getClass()) {
			return false;
		}

		final ChangeTags comparableBehavior = (ChangeTags)comparable;
		// Operations are enum constants and are compared by reference; the tag sets are compared
		// with surrogateSetsEqual, which shares comparedSet.
		return get(OPERATION) == comparableBehavior.get(OPERATION)
				&& theUtil.surrogateSetsEqual(get(TAGS), comparableBehavior.get(TAGS), comparedSet);
	}

	public void takeDepSnapshot(DepList deps) {
		// Each tag is registered as a weak dependency; replaceDependency handles the case where
		// one of them is replaced.
		deps.add(DLink.WEAK, get(TAGS));
	}

	@Override
	public void replaceDependency(MerlinData md, Object old, Object replacement) {
		// TagsUtil updates the TAGS property of this action when one of its tags is replaced.
		TagsUtil.replaceDependency(TAGS, this, old, replacement);
	}
}
