/*
 * Builds a JoinOccGroup action that either joins or leads an occupant group, depending on the Type
 * given at construction. The chosen group is kept in d_group. When none is set, reset picks the
 * first group in the model, and update watches model events. If the chosen group is removed,
 * another is picked, and a newly added group fills an empty choice. setGroup fires VALIDITY and
 * GROUP_CHANGED so listeners can refresh, since isValid depends only on having a group.
 */
package merlin.builders;

import java.util.Collection;
import java.util.Set;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.JoinOccGroup;

import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;

public class OccGroupBuilder extends ABehaviorActionBuilder
{
  public static final Object GROUP_CHANGED = "OccGroupBuilder.GROUP_CHANGED";

  public enum Type {JOIN_GROUP, LEAD_GROUP}

  private OccGroupObj d_group;
  private Type d_type;

  /** Create a new instance of <code>OccGroupBuilder</code>. */
  public OccGroupBuilder(MerlinData md, Type type)
  {
    super(md);
    if (type.equals(Type.JOIN_GROUP) || type.equals(Type.LEAD_GROUP)) {
      MerlinApp.getApp().getData().getEvents().addObserver(this);
    }
    d_type = type;
    // Runs after d_type is assigned because reset checks the type before choosing a default group.
    reset();
  }

  @Override
  protected IBehaviorAction create(MerlinData md)
  {
    switch (d_type) {
      case LEAD_GROUP:
        return new JoinOccGroup(d_group, JoinOccGroup.Type.LEAD_GROUP);
      case JOIN_GROUP:
      default:
        return new JoinOccGroup(d_group, JoinOccGroup.Type.JOIN_GROUP);
    }
  }

  @Override
  protected void reset()
  {
    if (d_type == Type.JOIN_GROUP || d_type == Type.LEAD_GROUP) {
      if (d_group == null) {
        Collection<OccGroupObj> groups = MerlinApp.getApp().getData().occGroups.flatten(OccGroupObj.class);
        if (!groups.isEmpty()) {
          setGroup(groups.iterator().next());
        }
      }
    }
  }

  @Override
  public boolean isValid()
  {
    return d_group != null;
  }

  public OccGroupObj getGroup()
  {
    return d_group;
  }

  public void setGroup(OccGroupObj obj)
  {
    d_group = obj;
    firePropChanged(VALIDITY);
    firePropChanged(GROUP_CHANGED);
  }

  @Override
  public void update(Events events)
  {
    super.update(events);
    for (EventChannel<? extends OccGroupObj> channel : events.getAffectedChannels(OccGroupObj.class)) {
      for (OccGroupObj group : channel.getRemovedObjs()) {
        // Compares by identity, so only the exact selected object counts. Reset then picks the
        // first remaining group, if there is one.
        if (d_group == group) {
          setGroup(null);
          reset();
          break;
        }
      }
      // Still empty after removals, or no group was ever chosen, so the first group added on this
      // channel becomes the selection.
      if (d_group == null) {
        Set<? extends OccGroupObj> addedGroups = channel.getAddedObjs();
        if (!addedGroups.isEmpty()) {
          setGroup(addedGroups.iterator().next());
        }
      }
    }
  }

  @Override
  protected String getName(MerlinData md)
  {
    return create(md).getName();
  }

  @Override
  protected boolean mustBeLast(MerlinData md)
  {
    return create(md).mustBeLast();
  }
}
