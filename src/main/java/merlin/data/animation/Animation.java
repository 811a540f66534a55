/*
 * Holds one animation entry: its type, tags, permitted movement directions and the clips for that
 * type, with an idle clip always held and the move or pivot list filled according to the type.
 * Setters compare against the current value, and only on a change store the new value and report
 * it through changedEvt with the matching DetailedProp key; setType also empties the lists the new
 * type does not use. setProperty and getProperty route those same keys to the setters and getters.
 * getRestoreObj and restoreFrom snapshot and reinstate state through clone, and surrogateEquals
 * compares content without the UUID or name.
 */
package merlin.data.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DetailedProp;
import merlin.util.StringTagsUtil;

import org.json.simple.JSONObject;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Sets;

public class Animation extends NamedMerlinObj implements ICompElement, IRestorable, ISurrogate
{
	private static final long serialVersionUID = 1L;
	
	
	public static final DetailedProp<AnimType> TYPE = new merlin.data.property.DetailedProp<>(
			/*id*/			-1969745471,
			/*name*/		Intl.intl("Type"),
			/*description*/	Intl.intl("Defines whether this animation will play while idling or moving."),
			/*defValue*/	AnimType.IDLE,
			/*clone*/		v -> v,
			/*format*/		v -> v.displayName);
	
	public static final DetailedProp<Set<String>> TAGS = new merlin.data.property.DetailedProp<>(
			/*id*/			634846507,
			/*name*/		Intl.intl("Tags"),
			/*description*/	Intl.intl("Identifies the animation. These tags are matched against those in an occupant's profile\n"
										+ "to determine which animation to play."),
			/*defValue*/	Collections.emptySet(),
			/*clone*/		v -> new LinkedHashSet<>(v),
			/*format*/		v -> StringTagsUtil.format(v));
	
	/**
	 * Its format reuses AAnimationClip.FILE to show just the clip's file name; the two list
	 * properties below join those names with commas.
	 */
	public static final DetailedProp<IdleAnimationClip> IDLE_CLIP = new merlin.data.property.DetailedProp<>(
			/*id*/			136676565,
			/*name*/		Intl.intl("Clip"),
			/*description*/	Intl.intl(""),
			/*defValue*/	new IdleAnimationClip(),
			/*clone*/		v -> v.clone(),
			/*format*/		v -> (String)AAnimationClip.FILE.formatValue.apply(v.getPath()));
	
	public static final DetailedProp<List<MoveAnimationClip>> MOVE_CLIPS = new merlin.data.property.DetailedProp<>(
			/*id*/			-601540412,
			/*name*/		Intl.intl("Clips"),
			/*description*/	Intl.intl("Animation clips to pick between depending on the occupant's movement speed."),
			/*defValue*/	Collections.emptyList(),
			/*clone*/		v -> v.stream().map(c -> c.clone()).collect(Collectors.toList()),
			/*format*/		v -> v.stream().map(c -> (String)AAnimationClip.FILE.formatValue.apply(c.getPath())).collect(Collectors.joining(",")));
	
	public static final DetailedProp<List<PivotAnimationClip>> PIVOT_CLIPS = new merlin.data.property.DetailedProp<>(
			/*id*/			1021934925,
			/*name*/		Intl.intl("Clips"),
			/*description*/	Intl.intl("Animation clips to pick between depending on the occupant's turning speed."),
			/*defValue*/	Collections.emptyList(),
			/*clone*/		v -> v.stream().map(c -> c.clone()).collect(Collectors.toList()),
			/*format*/		v -> v.stream().map(c -> (String)AAnimationClip.FILE.formatValue.apply(c.getPath())).collect(Collectors.joining(",")));
	
	public static final DetailedProp<Set<AnimDirection>> DIRECTION = new merlin.data.property.DetailedProp<>(
			/*id*/			1913319301,
			/*name*/		Intl.intl("Direction"),
			/*description*/	Intl.intl("The direction an occupant must be moving to use this animation."),
			/*defValue*/	Collections.emptySet(),
			/*clone*/		v -> new LinkedHashSet<>(v),
			/*format*/		v -> v.stream().map(d -> d.displayName).collect(Collectors.joining(",")));
	
	
	
	private UUID d_uuid;
	private AnimType d_animType;
	private Set<String> d_tags;
	
	/**
	 * Kept for every type; setType never clears it, so switching back to IDLE finds the earlier
	 * idle clip.
	 */
	private IdleAnimationClip d_idleClip;
	private List<MoveAnimationClip> d_moveClips;
	private List<PivotAnimationClip> d_pivotClips;
	private Set<AnimDirection> d_directions;
	
	/**
	 * Carried through clone, restoreFrom and surrogateEquals by reference; setProperty and
	 * getProperty do not expose these two objects.
	 */
	private JSONObject d_extraFileProps;
	private JSONObject d_extraAnimProps;
	
	
	public Animation()
	{
		d_uuid = UUID.randomUUID();
		d_animType = AnimType.IDLE;
		// Collections.emptySet is immutable, so tags and directions have to be replaced through
		// their setters rather than edited in place.
		d_tags = Collections.emptySet();
		
		d_idleClip = new IdleAnimationClip();
		d_moveClips = new ArrayList<>();
		d_pivotClips = new ArrayList<>();
		d_directions = Collections.emptySet();
		
		d_extraFileProps = new JSONObject();
		d_extraAnimProps = new JSONObject();
	}
	
	
	public UUID getUuid() {
		return d_uuid;
	}
	
	public void setUuid(UUID uuid) {
		d_uuid = uuid;
	}
	
	
	public AnimType getType() {
		return d_animType;
	}
	
	public void setType(AnimType type)
	{
		// A same-type call does nothing and fires no event. A null type that differs from the
		// current one reaches the switch below and throws NullPointerException.
		if(d_animType != type) {
			pauseUpdates();
			d_animType = type;
			// IDLE drops directions and both clip lists; MOVE drops only pivot clips and PIVOT
			// only move clips, so directions survive a switch between MOVE and PIVOT. E.g. a MOVE
			// animation with two move clips set to PIVOT ends with an empty move list and fires
			// MOVE_CLIPS, then TYPE.
			switch(type) {
			case IDLE:
				setDirections(Collections.emptySet());
				setMoveClips(Collections.emptyList());
				setPivotClips(Collections.emptyList());
				break;
			case MOVE:
				setPivotClips(Collections.emptyList());
				break;
			case PIVOT:
				setMoveClips(Collections.emptyList());
				break;
			}
			changedEvt(TYPE);
			resumeUpdates();
		}
	}
	
	
	public Set<String> getTags() {
		return Collections.unmodifiableSet(d_tags);
	}
	
	public void setTags(Set<String> tags) {
		if(!d_tags.equals(tags)) {
			pauseUpdates();
			// The caller's set is stored as is, not copied; getTags wraps it read-only, but
			// changes made through the caller's own reference still show.
			d_tags = tags;
			changedEvt(TAGS);
			resumeUpdates();
		}
	}
	
	
	public IdleAnimationClip getIdleClip() {
		return d_idleClip;
	}
	
	public void setIdleClip(IdleAnimationClip clip)
	{
		// Uses AAnimationClip.equals, which includes the clip UUID, so an otherwise identical clip
		// with a new UUID still counts as a change.
		if(!d_idleClip.equals(clip)) {
			d_idleClip = clip;
			changedEvt(IDLE_CLIP);
		}
	}
	

	public List<MoveAnimationClip> getMoveClips() {
		return Collections.unmodifiableList(d_moveClips);
	}
	
	public void setMoveClips(List<MoveAnimationClip> clips)
	{
		// List equality compares clips element by element in order, so passing the same clips
		// reordered fires MOVE_CLIPS.
		if(!d_moveClips.equals(clips)) {
			d_moveClips = clips;
			changedEvt(MOVE_CLIPS);
		}
	}
	
	
	public List<PivotAnimationClip> getPivotClips() {
		return Collections.unmodifiableList(d_pivotClips);
	}
	
	public void setPivotClips(List<PivotAnimationClip> clips)
	{
		if(!d_pivotClips.equals(clips)) {
			d_pivotClips = clips;
			changedEvt(PIVOT_CLIPS);
		}
	}
	
	
	public JSONObject getExtraAnimProps() {
		return d_extraAnimProps;
	}
	
	public void setExtraAnimProps(JSONObject props) {
		d_extraAnimProps = props;
	}
	
	public JSONObject getExtraFileProps() {
		return d_extraFileProps;
	}
	
	public void setExtraFileProps(JSONObject props) {
		d_extraFileProps = props;
	}
	
	
	public Set<AnimDirection> getDirections() {
		return Collections.unmodifiableSet(d_directions);
	}
	
	public void setDirections(Set<AnimDirection> directions)
	{
		if(!d_directions.equals(directions)) {
			pauseUpdates();
			d_directions = directions;
			changedEvt(DIRECTION);
			resumeUpdates();
		}
	}
	
	
	/**
	 * Returns the clips for the current type: the idle clip as a one-element list, or the move or
	 * pivot list, read-only.
	 */
	public List<AAnimationClip> getClips()
	{
		switch(getType()) {
		case IDLE: return Collections.singletonList(getIdleClip());
		case MOVE: return Collections.unmodifiableList(getMoveClips());
		case PIVOT: return Collections.unmodifiableList(getPivotClips());
		default: return Collections.emptyList();
		}
	}
	
	
	@Override
	public Animation clone()
	{
		// Collections are rebuilt through each property's clone function, so the copy holds fresh
		// clip objects. Those clips keep their UUIDs; call generateUuids on the result to give it
		// new ones. The two JSON objects stay shared with the original.
		Animation anim = (Animation)super.clone();
		anim.setName(getName());
		anim.d_animType = TYPE.cloneValue(d_animType);
		anim.d_tags = TAGS.cloneValue(d_tags);
		anim.d_idleClip = IDLE_CLIP.cloneValue(d_idleClip);
		anim.d_moveClips = MOVE_CLIPS.cloneValue(d_moveClips);
		anim.d_pivotClips = PIVOT_CLIPS.cloneValue(d_pivotClips);
		anim.d_directions = DIRECTION.cloneValue(d_directions);
		anim.d_extraFileProps = d_extraFileProps;
		anim.d_extraAnimProps = d_extraAnimProps;
		return anim;
	}
	
	/**
	 * Gives the animation and every clip it holds (the idle clip and both lists) a fresh random
	 * UUID; no changedEvt is issued here.
	 */
	public void generateUuids()
	{
		pauseUpdates();
		setUuid(UUID.randomUUID());
		d_idleClip.setUuid(UUID.randomUUID());
		d_moveClips.forEach(c -> c.setUuid(UUID.randomUUID()));
		d_pivotClips.forEach(c -> c.setUuid(UUID.randomUUID()));
		resumeUpdates();
	}
	
	
	@Override
	public Object getRestoreObj() {
		return clone();
	}
	
	@Override
	public void restoreFrom(Object obj)
	{
		// Anything that is not an Animation is ignored without error.
		if(!(obj instanceof Animation)) {
			return;
		}
		Animation anim = (Animation)obj;
		
		pauseUpdates();
		setName(anim.getName());
		// Fields are taken by reference, so after a restore this object and the snapshot share
		// their collections and clips. The no-argument changedEvt is issued once instead of one
		// event per property.
		d_uuid = anim.d_uuid;
		d_animType = anim.d_animType;
		d_tags = anim.d_tags;
		d_idleClip = anim.d_idleClip;
		d_moveClips = anim.d_moveClips;
		d_pivotClips = anim.d_pivotClips;
		d_directions = anim.d_directions;
		d_extraFileProps = anim.d_extraFileProps;
		d_extraAnimProps = anim.d_extraAnimProps;
		changedEvt();
		resumeUpdates();
	}
	
	
	@Override
	public <T> void setProperty(Object property, T value)
	{
		// Keys are matched by identity against the static constants, and an unknown key is ignored
		// without error.
		if(property == NAME) {
			setName((String)value);
		} else if(property == TYPE) {
			setType((AnimType)value);
		} else if(property == TAGS) {
			this.<Set<String>>setTags((Set<String>)value);
		} else if(property == IDLE_CLIP) {
			setIdleClip((IdleAnimationClip)value);
		} else if(property == MOVE_CLIPS) {
			this.<List<MoveAnimationClip>>setMoveClips((List<MoveAnimationClip>)value);
		} else if(property == PIVOT_CLIPS) {
			this.<List<PivotAnimationClip>>setPivotClips((List<PivotAnimationClip>)value);
		} else if(property == DIRECTION) {
			this.<Set<AnimDirection>>setDirections((Set<AnimDirection>)value);
		}
	}
	
	@Override
	public Object getProperty(Object property)
	{
		if(property == NAME) {
			return getName();
		} else if(property == TYPE) {
			return getType();
		} else if(property == TAGS) {
			return getTags();
		} else if(property == IDLE_CLIP) {
			return getIdleClip();
		} else if(property == MOVE_CLIPS) {
			return getMoveClips();
		} else if(property == PIVOT_CLIPS) {
			return getPivotClips();
		} else if(property == DIRECTION) {
			return getDirections();
		} else {
			// Unknown keys yield NOT_SUPPORTED rather than null, so callers can tell an
			// unsupported key from a null value.
			return NOT_SUPPORTED;
		}
	}
	
	
	@Override
	public Set<Object> getPropTypes(int options) {
		// options is not consulted; every call returns the same shared PROPS set.
		return PROPS;
	}
	
	/**
	 * Static fields initialize in textual order, so the DetailedProp constants above are already
	 * assigned when this line runs; it must stay below them.
	 */
	private static final List<IPropertySet.Prop<?>> DECLARED_PROPS =	IPropertySet.getAllDeclaredPublicStaticProps(Animation.class);

	/**
	 * NAME is not declared in this class, so it is appended to the declared property list here.
	 */
	public static final Set<Object> PROPS =
			Sets.appendLHS(
					new LinkedHashSet<>(DECLARED_PROPS),
					NAME);

	
	@Override
	public boolean surrogateEquals(Object comparable)
	{
		if(comparable == this) {
			return true;
		}
		
		if(comparable == null || !comparable.getClass().equals(getClass())) {
			return false;
		}
		
		// UUID and name are left out, so a copy with different ids can still match. Clip
		// comparisons still go through AAnimationClip.equals and so include each clip's UUID. Type
		// is compared by identity, which is exact for enum constants.
		Animation anim = (Animation)comparable;
		return (d_animType == anim.d_animType &&
				Objects.equals(d_tags, anim.d_tags) &&
				Objects.equals(d_idleClip, anim.d_idleClip) &&
				Objects.equals(d_moveClips, anim.d_moveClips) &&
				Objects.equals(d_pivotClips, anim.d_pivotClips) &&
				Objects.equals(d_directions, anim.d_directions) &&
				Objects.equals(d_extraFileProps, anim.d_extraFileProps) &&
				Objects.equals(d_extraAnimProps, anim.d_extraAnimProps));
	}
}
