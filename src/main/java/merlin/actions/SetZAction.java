/*
 * Moves the selected geometry up or down, and can flatten it onto a plane, using settings from a
 * modeless dialog. run collects the valid objects and their combined Z bounds, seeds the dialog
 * from the last accepted settings or an absolute move to the lowest Z, and starts point picking so
 * a clicked point's Z becomes the absolute target. On OK, setZ runs under a write lock inside one
 * undo group and applies a transform to each object for a relative, absolute or snap-to-multiple
 * move. It returns how many objects refused flattening, and d_lastProps keeps the accepted
 * settings for the next run.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.SetZDialog;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.ZPickListener;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class SetZAction extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK =
    new UIHook(new SetZAction(), Intl.intl("Set Z..."));

  /**
   * Settings saved when OK was last pressed, reused to fill the next dialog so repeated runs keep
   * the user's choices; null until the first OK.
   */
  private IPropertySet d_lastProps = null;

  public SetZAction() {
    SelectionObserver.add(this, IMerlinGeomSrc.class);
    // update(null) sets the initial enabled state before any selection event arrives.
    update(null);
  }

  @Override
  public void update(Events events) {
    MerlinData md = MerlinApp.getApp().getData();
    // The action is enabled only while TransformAction reports at least one valid object.
    setEnabled(!TransformAction.getValidObjs(md).isEmpty());
  }

  @Override
  public void run(final MerlinApp app, final MerlinData md) {
    final ModelView mv = app.getModelView();

    boolean anyHasHeight = false;
    final Collection<IMerlinObj> transformObjs = TransformAction.getValidObjs(md);
    AABox bounds = new AABox();
    for(final IMerlinGeomSrc obj : TransformAction.getGeom(md, transformObjs)) {
      AABox geomBounds = obj.getGeom().getBoundingBox(new AABox());
      // A flat object has equal min and max Z, so this flag turns true only if some object has
      // vertical extent; the dialog receives it.
      anyHasHeight = anyHasHeight || (geomBounds.getMinZ() != geomBounds.getMaxZ());
      bounds.add(geomBounds);
    }

    // When no geometry was added the box stays invalid, so both limits fall back to 0.
    final double minz = bounds.isValid() ? bounds.getMinZ() : 0d;
    final double maxz = bounds.isValid() ? bounds.getMaxZ() : 0d;

    final SetZDialog dlg =
      new SetZDialog(app.getMainFrame(),
                      new UnitDouble(minz, Geometry.LENGTH_UNIT),
                      new UnitDouble(maxz, Geometry.LENGTH_UNIT),
                      anyHasHeight);
    // A pick saves the dialog's current settings, switches them to an absolute move and sets the
    // picked Z as the target, so the other options survive the round trip.
    IPointPickListener pickListener = new ZPickListener() {
      final Set<UnitDouble> pickedHeights = new HashSet<>();
      @Override
      public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
        final IPropertySet props = dlg.save();
        props.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
        props.set(SetZDialog.PROP_MOVE_TO_LOCATION, p.zu());
        dlg.load(props);
      }
      @Override
      public void stopPicking() {
      }
    };
    IPropertySet initProps;
    // Without earlier settings the dialog opens on an absolute move to the current lowest Z, which
    // leaves the objects where they are.
    if (d_lastProps != null) {
      initProps = d_lastProps;
    } else {
      initProps = new PropertySet();
      initProps.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
      initProps.set(SetZDialog.PROP_MOVE_TO_LOCATION, new UnitDouble(minz, Geometry.LENGTH_UNIT));
    }
    dlg.load(initProps);

    dlg.addDlgListener(new AbstractDlgListener() {
        @Override
        public void okPressed() {
          AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
              int unflattened;
              try(MerlinData.WriteLock lock = md.lockWrite()) {
                Undo.begin(Intl.intl("Set Z"));
                Undo.insertUndoEntry_restoreSelection(md);
                // The settings are stored before setZ runs, and setZ reads the stored copy.
                d_lastProps = dlg.save();
                // Egress rooms reported during the transforms are collected and cleaned once,
                // before Undo.end, so the cleanup joins the same undo step.
                List<EgressRoom> toClean = new ArrayList<>();
                unflattened =
                  setZ(app, md, transformObjs, d_lastProps, toClean::add);
                EgressRoom.cleanup(md, toClean);
                Undo.end(md);
              }
              // The warning is shown only after the write lock has been released.
              if(unflattened != 0) {
                JOptionPane.showMessageDialog(
                  app.getMainFrame(),
                  String.format(Intl.intl("%d objects could not be flattened."), unflattened),
                  Intl.intl("Unflattened Objects"),
                  JOptionPane.WARNING_MESSAGE);
              }
            }
          };
          UIHook.run(null, SetZAction.class.getSimpleName(), op, 0);
          // OK, cancel and close all end point picking, so the model view never stays in picking
          // mode after the dialog is gone.
          mv.stopChoosingPoints();
        }
        @Override
        public void cancelPressed() {
          mv.stopChoosingPoints();
        }
        @Override
        public void closePressed() {
          mv.stopChoosingPoints();
        }
      });

    dlg.doModeless();
    md.ui(() -> mv.startChoosingPoints(pickListener));
  }

  /**
   * Applies the chosen move to each geometry source of selObjs, passes affected egress rooms to
   * toClean and returns the number of objects that were to be flattened but refused both flatten
   * transforms.
   */
  private static int setZ(MerlinApp app, final MerlinData md,
                           final Collection<? extends IMerlinObj> selObjs,
                           final IPropertySet dlgProps,
                           final Consumer<? super EgressRoom> toClean) {
    boolean flattenObjs = dlgProps.get(SetZDialog.PROP_FLATTEN).booleanValue();
    // Flatten transforms are cached by target Z and the invertible flag, so objects that share a
    // target plane reuse one TransformInfo.
    Map<Pair<Double, Boolean>, TransformInfo> flattenTransforms = new HashMap<>();
    Function<Pair<Double, Boolean>, TransformInfo> newFlattenTransform = (
      p -> {
        final double z = p.v1;
        final boolean invertible = p.v2;
        final double sz = invertible // epsilon size
          ? 1e-9 // tiny but nonzero, so the transform stays invertible
          : 0d; // flattens completely onto a plane
        // The Z scale sz is combined with a translation to z, which collapses an object's height
        // onto the plane at z.
        ITransform flattenXform =
          TransformUtil.translate(0d, 0d, z)
          .concatenate(new ScaleXform(1d, 1d, sz));
        return flattenXform.getInfo();
      });

    // A one-element array lets the MOVE_TO_MULTIPLE lambda increment the count, since a lambda can
    // capture only effectively final locals.
    int[] unflattened = new int[] {0};
    switch( dlgProps.get(SetZDialog.PROP_MOVE_OPTION) ) {
      case MOVE_REL: {
        // Relative move: without flattening, every object is shifted by the offset in one
        // transform call.
        double value = dlgProps.get(SetZDialog.PROP_OFFSET_LOCATION).get(Geometry.LENGTH_UNIT);
        TransformInfo xform = TransformUtil.translate(0d, 0d, value).getInfo();
        if(!flattenObjs) {
          TransformAction.transform(app, md, toClean, selObjs, 0, xform);
        } else {
          for(IMerlinGeomSrc obj : new ArrayList<>(TransformAction.getGeom(md, selObjs))) {
            IDOF dof = obj.getGeom().getDOF();
            // Use the object's own bounds rather than the bounding box of its geometry.
            double minz = obj.getBounds().getMinZ();
            // Flattening is tried at the object's own minZ, first with the zero scale, then with
            // the tiny invertible one; if its DOF accepts neither, the identity is used, the
            // object is counted and it is only shifted.
            TransformInfo fxform = flattenTransforms.computeIfAbsent(new Pair<>(minz, false), newFlattenTransform);
            if(!fxform.isAccepted(dof)) {
              fxform = flattenTransforms.computeIfAbsent(new Pair<>(minz, true), newFlattenTransform);
              if(!fxform.isAccepted(dof)) {
                fxform = TransformUtil.IDENTITY_INFO;
                ++unflattened[0];
              }
            }
            // The offset and the flatten are combined, so each object gets one transform.
            TransformInfo oxform = xform.concatenate(fxform.xform);
            TransformAction.transform(app, md, toClean, Collections.singleton((IMerlinObj) obj), 0, oxform);
          }
        }
      } break;
      case MOVE_ABS: {
        // Absolute move: objects that accept a flatten transform are flattened straight onto newz
        // and need no further move; all others are translated so that their minZ lands on newz.
        final double newz = dlgProps.get(SetZDialog.PROP_MOVE_TO_LOCATION).get(Geometry.LENGTH_UNIT);
        List<IMerlinGeomSrc> geoms = new ArrayList<>(TransformAction.getGeom(md, selObjs));
        List<IMerlinGeomSrc> moveObjs;
        if(!flattenObjs) {
          moveObjs = geoms;
        } else {
          // Every object shares the same target, so both flatten variants are built once before
          // the loop.
          TransformInfo uixform = flattenTransforms.computeIfAbsent(new Pair<>(newz, false), newFlattenTransform);
          TransformInfo ixform = flattenTransforms.computeIfAbsent(new Pair<>(newz, true), newFlattenTransform);
          List<IMerlinGeomSrc> uiobjs = new ArrayList<>(); // using uixform
          List<IMerlinGeomSrc> iobjs = new ArrayList<>(); // using ixform
          // Objects that accept neither flattening transform are only moved, not flattened.
          moveObjs = new ArrayList<>();
          for(IMerlinGeomSrc obj : geoms) {
            IDOF dof = obj.getGeom().getDOF();
            // The fully flattening transform is preferred; the invertible one is used only when
            // the DOF rejects the first.
            if(uixform.isAccepted(dof)) {
              uiobjs.add(obj);
            } else if(ixform.isAccepted(dof)) {
              iobjs.add(obj);
            } else {
              // cannot flatten; just move it
              ++unflattened[0];
              moveObjs.add(obj);
            }
          }
          // Objects are transformed in two batches, one per flatten variant.
          TransformAction.transform(app, md, toClean, theUtil.filter(uiobjs, IMerlinObj.class), 0, uixform);
          TransformAction.transform(app, md, toClean, theUtil.filter(iobjs, IMerlinObj.class), 0, ixform);
        }
        for(IMerlinGeomSrc obj : moveObjs) {
          double minz = obj.getBounds().getMinZ();
          // For example, minZ 1.5 and newz 4.0 give dz = 2.5, a shift up by 2.5.
          double dz = newz - minz;
          TransformInfo oxform = TransformUtil.translate(0d, 0d, dz).getInfo();
          TransformAction.transform(app, md, toClean, Collections.singleton((IMerlinObj) obj), 0, oxform);
        }
      } break;
      case MOVE_TO_MULTIPLE: {
        // Snap move: each object's minZ goes to the nearest level offset + i * scale.
        final double offset = dlgProps.get(SetZDialog.PROP_MULTIPLE_OFFSET).get(Geometry.LENGTH_UNIT);
        final double scale = dlgProps.get(SetZDialog.PROP_MULTIPLE_SCALE).get(Geometry.LENGTH_UNIT);
        Function<IMerlinGeomSrc, TransformInfo> getObjXform = (obj -> {
            double minz = obj.getBounds().getMinZ();
            // For example, offset 0.5, scale 3 and minZ 4.2 give round(3.7 / 3) = 1, so z = 3.5
            // and the object moves down by 0.7; Math.round rounds halves upward.
            double i = Math.round((minz - offset) / scale);
            double z = offset + (i * scale);
            // A flatten transform already places the object on plane z, so it is returned as is;
            // an object that refuses both is counted and falls through to a plain translation.
            if(flattenObjs) {
              IDOF dof = obj.getGeom().getDOF();
              TransformInfo uixform = flattenTransforms.computeIfAbsent(new Pair<>(z, false), newFlattenTransform);
              if(uixform.isAccepted(dof)) {
                return uixform;
              }
              TransformInfo ixform = flattenTransforms.computeIfAbsent(new Pair<>(z, true), newFlattenTransform);
              if(ixform.isAccepted(dof)) {
                return ixform;
              }
              ++unflattened[0];
            }
            return TransformUtil.translate(0d, 0d, z - minz).getInfo();
          });
        for(IMerlinGeomSrc obj : new ArrayList<>(TransformAction.getGeom(md, selObjs))) {
          final TransformInfo ti = getObjXform.apply(obj);
          // Identity transforms are skipped, so objects that need no change make no transform
          // call.
          if(ti.isIdentity()) {
            continue;
          }
          TransformAction.transform(app, md, toClean, Collections.singleton((IMerlinObj) obj), 0, ti);
        }
      } break;
    }
    return unflattened[0];
  }

  private interface TriFunction<T1, T2, T3, R> {
    public R accept(T1 t1, T2 t2, T3 t3);
  }
}
