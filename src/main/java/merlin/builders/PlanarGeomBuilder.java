/*
 * Base class for tools that draw a flat shape at a chosen height and hand it to a pluggable
 * IGeomBuilder. The height lives in the shared WorkingPlane, which this builder observes; when the
 * plane changes, the builder re-fires Z_LOC. Subclasses supply the shape, reset and readiness.
 * addGeom converts the shape to world geometry on the working plane and runs the IGeomBuilder
 * inside a UIHook operation.
 */
package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Matrix4d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

public abstract class PlanarGeomBuilder extends MerlinProps implements Observer, IPropertySet
{
  public static final Object NAME_CHANGED = "PlanarGeomBuilder.NAME_CHANGED";
  public static final Object NAV_GEOM_TYPE = "PlanarGeomBuilder.NAV_GEOM_TYPE";
  public static final Object COMPLETED = "PlanarGeomBuilder.COMPLETED";
  public static final Object CANCELLED = "PlanarGeomBuilder.CANCELLED";
  public static final Prop<UnitDouble> Z_LOC = new Prop<UnitDouble>("PlanarGeomBuilder.Z_LOC", new UnitDouble(0, SI.METER));
  private final MerlinData d_data;
  private final WorkingPlane d_workingPlane;
  private final IGeomBuilder d_builder;

  public PlanarGeomBuilder(MerlinData d, WorkingPlane workingPlane, IGeomBuilder builder)
  {
    d_data = d;
    d_builder = builder;
    d_workingPlane = workingPlane;
    d_workingPlane.addWeakObserver(this);
  }

  @Override
  public void update(Observable o, Object arg)
  {
    // Any notification from the working plane is reported as a Z_LOC change, since getZLoc reads
    // straight from the plane.
    firePropChanged(Z_LOC);
  }

  protected MerlinData getModel()
  {
    return d_data;
  }

  public void setZLoc(final UnitDouble zLoc)
  {
    d_workingPlane.setZLoc(zLoc);
  }

  public UnitDouble getZLoc()
  {
    return d_workingPlane.getZLoc();
  }

  public abstract Shape getShape();

  protected abstract void reset();

  public abstract boolean isReadyToBegin();

  public void cancel()
  {
    pause();
    // Reset runs before CANCELLED is fired, so listeners see the cleared state.
    reset();
    firePropChanged(CANCELLED);
    resume();
  }

  protected void addGeom(Component c)
  {
    final Shape shape = getShape();
    // Horizontal plane z = zLoc, with normal (0,0,1) and offset -z. A zLoc of 3 gives 0·x + 0·y +
    // 1·z - 3 = 0.
    final Plane3d plane = new Plane3d(0, 0, 1, -getZLoc().getValue(Geometry.LENGTH_UNIT));
    final Matrix4d lw = Util.getLocalToWorldXform(plane);
    final Matrix4d wl = Util.getWorldToLocalXform(plane);

    Area area = new Area(shape);
    final IGeom geom;
    // A closed shape encloses area and becomes a face. An open one, such as a single line, gives
    // an empty Area and becomes a curve.
    if (!area.isEmpty()) {
      geom = new ShapeGeom.AreaFace(area, lw, wl, false);
    } else {
      geom = new ShapeGeom.ShapeCurve(shape, lw, wl);
    }

    AMerlinOp modOp = new AMerlinOp() {
      @Override
      public void run(MerlinApp app, MerlinData md)
      {
        d_builder.build(md, PlanarGeomBuilder.this, geom);
      }
    };
    UIHook.run(c, "PlanarGeomBuilder.addGeom", modOp, UIHook.RETAIN_MODELESS_OPS);
  }

  public interface IGeomBuilder
  {
    public void build(MerlinData md, PlanarGeomBuilder builder, IGeom geom);
  }
}
