/*
 * Abstract base for egress components that holds the visibility flag, enabled flag, color,
 * transparency and tag set, and raises change events when they are set. The same state is
 * reachable through typed getters and setters and through setProperty/getProperty, which select a
 * field by the identity of a property key. getRestoreObj hands out a clone as a snapshot, and
 * restoreFrom copies one back with update notifications paused. Surrogate equality compares the
 * inherited name-level state plus tags and color.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import merlin.data.AMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

public abstract class AEgressComp extends NamedMerlinObj implements IEgressComp, Serializable, Cloneable, ISurrogate, IDirectDependent<MerlinData>
{
  static final long serialVersionUID=1L;

	/**
	 * Stored separately from d_enabled; isVisible reports the two combined.
	 */
	private boolean           d_visible   =true;
	private boolean           d_enabled   =true;
	private Color             d_color     =null;
	private float             d_transparency=0f; //0-1; 0=opaque 1=invisible
  /**
   * Starts as a shared immutable empty set; setTags swaps in the caller's set by reference rather
   * than mutating this one.
   */
  private Set<Tag>          d_tags      =Collections.emptySet();

	public AEgressComp(String name)
	{
		super(name);
	}


  /**
   * Expects another AEgressComp, usually one from getRestoreObj. It reads d_visible directly
   * rather than isVisible(), because isVisible also folds in enabled: a visible but disabled
   * source would otherwise come back with its own visible flag cleared.
   */
  @Override
  public void restoreFrom(Object obj)
  {
    AEgressComp c=(AEgressComp)obj;
    // Brackets the six setters, each of which may fire changedEvt, between pauseUpdates and
    // resumeUpdates.
    pauseUpdates();
    setName       (c.getSetName());
    setVisible    (c.d_visible    );
    setEnabled    (c.isEnabled  ());
    setColor      (c.getColor   ());
    setOpacity    (c.getOpacity ());
    setTags       (c.getTags    ());
    resumeUpdates ();
  }
  /**
   * Field initializers do not run during deserialization, so enabled and tags are given their
   * defaults here; defaultReadObject then overwrites them with any values stored in the stream.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    d_enabled=true;
    d_tags=Collections.emptySet();
    in.defaultReadObject();
  }

  @Override
  public Object getRestoreObj(){return clone();}
  /**
   * Mixes color and tags into the base hash, the same fields surrogateEqualsHelper adds.
   * Visibility, enabled and transparency do not contribute.
   */
  private int surrogateHashCode()
  {
    int hash=super.surrogateHashCodeHelper();
    hash=31*hash+theUtil.hashCode(d_color);
    hash=31*hash+theUtil.hashCode(d_tags );
    return hash;
  }

  @Override
  public boolean surrogateEquals(Object comparable)
  {
    return surrogateEqualsHelper(comparable);
  }
  /**
   * The pattern match rejects null and non-AEgressComp objects. Tags are compared with surrogate
   * set equality, color null-safely; visible, enabled and opacity are ignored.
   */
  @Override
  protected boolean surrogateEqualsHelper(Object obj)
  {
    if(obj==this    )return true;
    if(!(obj instanceof AEgressComp comp))return false;
    return    super.surrogateEqualsHelper(comp)
          && theUtil.surrogateSetsEqual(d_tags, comp.d_tags)
          && Objects.equals(d_color, comp.d_color);
  }

	/**
	 * No conflicts by default; this returns the raw shared empty list.
	 */
	@Override
  public Collection<Pair<IEgressComp,ConflictType>>getConflicts()
	{
		return Collections.EMPTY_LIST;
	}

	@Override
	public Color getColor(){return d_color;}
	@Override
	public void setColor(Color color)
  {
    if(!Objects.equals(d_color,color)){
      d_color=color;
      changedEvt();
    }
  }
	/**
	 * Opacity is stored inverted as transparency, so setOpacity(0.25f) stores 0.75f and getOpacity
	 * returns 1 - 0.75 = 0.25. The comparison with tolerance 0 suppresses the event when the value
	 * is unchanged.
	 */
	@Override
	public void setOpacity(float opacity)
  {
    float trans=1f-opacity;
    if(theUtil.eq(trans, d_transparency, 0))return;
    d_transparency=trans;
    changedEvt();
  }
	@Override
	public float getOpacity(){return 1f-d_transparency;}
	@Override
	public boolean isEnabled(){return d_enabled;}
	public void setEnabled(boolean enabled)
  {
    if(enabled!=d_enabled){
      d_enabled=enabled;
      // Enabled also gates isVisible and topology, so the event goes out on the visibility,
      // enabled, general and topology channels together.
      changedEvt(MerlinData.VISIBILITY,MerlinData.ENABLED,EventChannel.EVT_GENERAL,MerlinData.TOPOLOGY);
    }
  }
  /**
   * Read-only view over the current set, used for property reads, restore snapshots and dependency
   * snapshots.
   */
  private Set<Tag>      getTags   (){return Collections.unmodifiableSet(d_tags);}
  private void          setTags   (Set<Tag>tags){d_tags=tags;changedEvt();}
	/**
	 * Default returns no connected objects; the MerlinData and snapshot supplier are not consulted
	 * here.
	 */
	public Collection<AMerlinObj>getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot>deps)
	{
		return Collections.emptyList();
	}
  @Override
	public void setVisible(boolean visible)
	{
		// Unlike the color, opacity and enabled setters, this fires a visibility event even when
		// the value is unchanged.
		d_visible=visible;
		changedEvt(MerlinData.VISIBILITY);
	}
  @Override
	public boolean isVisible(){return d_visible && d_enabled;}
  /**
   * Keys are matched by reference and the value is cast to the type each setter needs. An OPACITY
   * value is an IOpacity whose getValue is passed on. Unmatched keys are ignored.
   */
  @Override
	public <T> void setProperty(Object property,T value)
  {
    if(property==MerlinData.VISIBILITY ){setVisible ((Boolean)value);}
    if(property==MerlinData.ENABLED    ){setEnabled ((Boolean)value);}
    else
    if(property==NamedMerlinObj.NAME   ){setName    ((String)value);}
    else
    if(property==MerlinData.COLOR      ){setColor   ((Color)value);}
    else
    if(property==MerlinData.OPACITY    ){setOpacity(((IOpacity)value).getValue());}
    else
    if(property==MerlinData.TAGS       ){setTags    ((Set<Tag>)value);}
  }
  @Override
	public Object getProperty(Object property)
  {
    // VISIBILITY reads the combined isVisible value, not the stored flag alone.
    if(property==MerlinData.VISIBILITY ){return isVisible();}
    if(property==MerlinData.ENABLED    ){return isEnabled();}
    else
    if(property==NamedMerlinObj.NAME   ){return getName();}
    else
    if(property==MerlinData.COLOR      ){return getColor();}
    else
    if(property==MerlinData.OPACITY    ){return new Opacity(getOpacity());}
    else
    if(property==MerlinData.TAGS       ){return getTags();}
    // Any key not matched above, including the two capacity keys, yields NOT_SUPPORTED.
    return NOT_SUPPORTED;
  }

  @Override
  public Set<Object>getPropTypes(int options){return PROP_TYPES;}
	public static final Object          PROP_CAPACITY           =("AEgressComp.CAPACITY");
	public static final Object          PROP_CAPACITY_ENABLED   =("AEgressComp.CAPACITY_ENABLED");
	/**
	 * Advertised by getPropTypes whatever options are passed.
	 */
	public static final Set<Object>     PROP_TYPES              =Sets.fromArrayLHS(
  																	MerlinData.VISIBILITY
  																,	NamedMerlinObj.NAME
  																,	MerlinData.COLOR
  																,	MerlinData.OPACITY
		                                                ,	MerlinData.ENABLED
		                                                ,	MerlinData.TAGS
                                                    , PROP_CAPACITY
                                                    , PROP_CAPACITY_ENABLED
                                                    );
	/**
	 * Registers the current tags as weak dependency links.
	 */
	public void takeDepSnapshot(DepList deps)
	{
    deps.add(DLink.WEAK,getTags());
	}
  @Override
	public void replaceDependency(MerlinData md, Object old, Object replacement)
  {
    // Tag substitution is delegated to TagsUtil with this component as the owner.
    TagsUtil.replaceDependency(this, old, replacement);
  }

}
