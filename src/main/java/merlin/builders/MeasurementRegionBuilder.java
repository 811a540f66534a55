/*
 * Turns a drawn planar shape into a measurement region. The shape's bounding box is thickened
 * vertically and becomes a new region named by the density name generator. The region is appended
 * to the model's regions as one undoable step.
 */
package merlin.builders;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IGeom;

public class MeasurementRegionBuilder implements PlanarGeomBuilder.IGeomBuilder
{
  /**
   * Padding added below and above the shape: a flat box at z 2.0 becomes 1.8 to 2.2, so a drawn
   * outline encloses some height.
   */
  private final double Z_TOLERANCE = 0.2;

  @Override
  public void build(MerlinData md, PlanarGeomBuilder builder, IGeom geom)
  {
    AABox abox = geom.getBoundingBox(new AABox());
    if (!abox.isValid()) {
      return;
    }
    abox.set(abox.getMinX(), abox.getMinY(), abox.getMinZ() - Z_TOLERANCE, abox.getMaxX(), abox.getMaxY(), abox.getMaxZ() + Z_TOLERANCE);
    INameGenerator nameGenerator = md.densityNameGen;

    String name = nameGenerator.getCurrentName();
    MeasurementRegionObj obj = new MeasurementRegionObj(abox, name);

    try (MerlinData.WriteLock lock = md.lockWrite()) {
      Undo.begin(Intl.intl("New Measurement Region"));
      try {
        AddObject.add(md, md.regions, md.regions.getMembers().size(), obj);
      } finally {
        Undo.end(md);
        nameGenerator.nextName();
      }
    }
  }
}
