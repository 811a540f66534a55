/*
 * Turns a drawn planar shape into an occupant source: its bounding box, padded vertically, becomes
 * a new OccSourceObj added to the model as one undoable step. createOccSourceObj is public for
 * callers that place a source on an egress component instead of a box. It seeds default
 * distributions.
 */
package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.util.stat.Urn;

public class OccSourceBuilder implements PlanarGeomBuilder.IGeomBuilder
{
  /**
   * Vertical padding on each side: a flat outline at z 0 gives a box from -0.19 to 0.19.
   */
  private final double Z_TOLERANCE = 0.19;

  @Override
  public void build(MerlinData md, PlanarGeomBuilder builder, IGeom geom)
  {
    AABox abox = geom.getBoundingBox(new AABox());
    if (!abox.isValid()) {
      return;
    }
    abox.set(abox.getMinX(), abox.getMinY(), abox.getMinZ() - Z_TOLERANCE, abox.getMaxX(), abox.getMaxY(), abox.getMaxZ() + Z_TOLERANCE);
    INameGenerator nameGenerator = md.occSourceNameGen;

    OccSourceObj obj = createOccSourceObj(md, abox, null, nameGenerator);

    try (MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("New Occupants Source"));
      try {
        AddObject.add(md, md.occSources, md.occSources.getMembers().size(), obj);
      } finally {
        Undo.end(md);
        // Sits in the finally block, so the generator advances even when adding the object throws.
        nameGenerator.nextName();
      }
    }
  }

  public static OccSourceObj createOccSourceObj(MerlinData md, AABox abox, IEgressComp comp, INameGenerator nameGenerator)
  {
    OccSourceObj obj;
    String name = nameGenerator.getCurrentName();
    if (abox != null) {
      obj = new OccSourceObj(name, abox);
    } else {
      // A null box means comp must be supplied. The assert checks this only when assertions are
      // enabled.
      assert comp != null;
      obj = new OccSourceObj(name, comp);
    }
    // Needs at least one profile and one behavior, because iterator().next() throws on an empty
    // collection. Each distribution starts with a single entry, and the group template is set to
    // no group.
    obj.set(OccSourceObj.PROP_PROFILE_DIST, new Urn<OccProfile>(md.profiles.flatten(OccProfile.class).iterator().next()));
    obj.set(OccSourceObj.PROP_BEHAVIOR_DIST, new Urn<Behavior>(md.behaviors.flatten(Behavior.class).iterator().next()));
    obj.set(OccSourceObj.PROP_GROUP_TEMPLATE_DIST, new Urn<OccGroupTypeObj>(md.occGroupTypes.NO_GROUP_TYPE));
    return obj;
  }
}
