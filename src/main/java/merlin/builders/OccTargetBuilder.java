/*
 * Collects the room, location and room normal of a pending occupant target, then adds a new
 * OccTarget to the model. setLocation records the placement, and isValid requires a room. create
 * snapshots the current values into an operation run through UIHook, which takes the write lock,
 * names the target and adds it as one undoable step.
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
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.util.MerlinProps;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

public class OccTargetBuilder extends MerlinProps
{
  public static final IPropertySet.Prop<IEgressOccupiable> ROOM =
    new IPropertySet.Prop<IEgressOccupiable>(6435503,
                                null);

  public OccTargetBuilder(MerlinData md)
  {}

  public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc)
  {
    pause();
    set(ROOM, room);
    set(OccTarget.LOCATION, loc);
    set(OccTarget.ROOM_NORMAL, roomNormal);
    resume();
  }

  public boolean isValid()
  {
    return get(ROOM) != null;
  }

  public void create(Component c)
  {
    if (!isValid()) {
      return;
    }

    // Values are read now into final locals, so the operation uses the builder's state at this
    // call even if that state changes before the operation runs.
    final Point3d loc = get(OccTarget.LOCATION);
    final IEgressOccupiable room = get(ROOM);
    final Vector3d rnorm = get(OccTarget.ROOM_NORMAL);
    final UnitDouble orient = get(OccTarget.ORIENT);
    final UnitDouble radius = get(OccTarget.RADIUS);
    final Double priority = get(OccTarget.PRIORITY);
    AMerlinOp modOp = new AMerlinOp() {
      @Override
      public void run(MerlinApp app, MerlinData md)
      {
        try (MerlinData.WriteLock lock = md.lockWrite()) {
          Undo.begin(Intl.intl("New Occupant Target"));

          String name = md.occTargetsNameGen.getCurrentName();
          // The name is consumed before the add, so each created target gets the next name from
          // the generator.
          md.occTargetsNameGen.nextName();

          OccTarget attr = new OccTarget(name);
          attr.set(OccTarget.RADIUS, radius);
          attr.setLocation(room, rnorm, loc);
          attr.set(OccTarget.ORIENT, orient);
          attr.set(OccTarget.PRIORITY, priority);
          // Index equals the current member count, so the target is appended after the existing
          // ones.
          AddObject.add(md, md.occTargets, md.occTargets.getMembers().size(), Collections.singleton(attr));

          Undo.end(md);
        }

      }
    };
    UIHook.run(c, "OccLocBuilder.create", modOp, UIHook.RETAIN_MODELESS_OPS);

  }

}
