/*
 * Rotates the selected obstacles so that each one's plane faces a normal the user types in or
 * picks from a face in the model view. run collects obstacles whose search geometry can be set and
 * seeds a modeless SetNormalDialog with a starting normal. It then starts point picking; a snap
 * onto a face loads that face's normal into the dialog. On OK, a separate operation reads and
 * remembers the normal, then calls alignNormal under the write lock inside one undo group. OK,
 * Cancel and Close each stop point picking.
 */
package merlin.actions;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BiConsumer;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapInfo;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.MutableInt;
import thunderheadeng.util.Pair;

public class AlignBlockageNormalAction extends AMerlinOp implements IEventObserver {
  public static final UIHook UI_HOOK = new UIHook(new AlignBlockageNormalAction(), Intl.intl("Align Obstacle with Plane...,-,Aligns the selected obstacles with a plane."));

  public AlignBlockageNormalAction() {
    SelectionObserver.add(this, EgressBlockage.class);
    update(null);
  }
  
  @Override
  public void update(Events events) {
    MerlinData md = MerlinApp.getApp().getData();
    // Enabled only when the selection holds nothing but obstacles and obstacle components, and at
    // least one obstacle's search geometry is settable.
    setEnabled(md.selection.isExclusive(EgressBlockage.class, EgressBlockageComp.class) && !md.selection.flatten(EgressBlockage.class, blkg -> blkg.isSearchGeomSettable()).isEmpty());
  }

  /**
   * Remembered across runs of this instance. It is set when OK is pressed and reused as the
   * dialog's starting value.
   */
  private Vector3d d_lastNormal = null;
  
  @Override
  public void run(MerlinApp app, MerlinData md) {
    ModelView mv = app.getModelView();
    // Copied into a new list when run starts, so the OK handler later works on these obstacles,
    // not on whatever is selected when OK is pressed.
    Collection<EgressBlockage> blockages = new ArrayList<>(md.selection.flatten(EgressBlockage.class, blkg -> blkg.isSearchGeomSettable()));
    if (d_lastNormal == null) {
      // start from the plane of the first flat extruded obstacle, if any
      for (EgressBlockage blkg : blockages) {
        IGeomNode node = blkg.getSearchGeom();
        // Only a childless node whose geometry is an extruded polygon supplies the starting plane.
        // If none qualifies, +Z is used.
        if (node.getChildren().isEmpty() && node.getLocalGeom() instanceof ExtrudedPoly) {
          ExtrudedPoly epoly = (ExtrudedPoly) node.getLocalGeom();
          d_lastNormal = epoly.poly.getPlane(true).getNormal();
          break;
        }
      }
      if (d_lastNormal == null)
        d_lastNormal = new Vector3d(0, 0, 1);
    }
    SetNormalDialog dlg = new SetNormalDialog(app.getMainFrame());
    IPointPickListener pickListener = new IPointPickListener() {
      @Override
      public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
        // Snapping is filtered to faces only, so picks report face intersections.
        return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(GeomType.FACE));
      }
      @Override
      public void pointPicked(IMerlinGeomSrc scene, UnitPoint3D p) { }
      @Override
      public void stopPicking() { }
      @Override
      public void pointSnapped(SnapInfo snap) {
        // The first snap carrying a face normal fills the dialog and the rest are ignored. Picked
        // points themselves are not used.
        for (IsectInfo ii : snap.snaps) {
          if (null != ii.getFaceNormal) {
            dlg.load(ii.getFaceNormal.get());
            return;
          }
        }
      }
    };
    dlg.load(d_lastNormal);
    dlg.addDlgListener(new AbstractDlgListener() {
      @Override
      public void okPressed() {
        // The edit is wrapped as its own operation and started through UIHook.run, rather than
        // being applied inside the listener.
        MerlinOp op = new MerlinOpImpl((app, md) -> {
          int unflattened = 0;
          try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Align Obstacle Plane"));
            Vector3d normal = dlg.save();
            // Stored before alignment so the next run opens with this normal.
            AlignBlockageNormalAction.this.d_lastNormal = normal;
            unflattened = alignNormal(app, md, blockages, normal);
            Undo.end(md);
          }
          // The warning is shown after the lock is released. It counts obstacles whose geometry
          // shape was not handled.
          if (unflattened != 0) {
            JOptionPane.showMessageDialog(app.getMainFrame(), String.format(Intl.intl("%d obstacles could not be aligned."), unflattened), Intl.intl("Unaligned Obstacles"), JOptionPane.WARNING_MESSAGE);
          }
        });
        UIHook.run(null, AlignBlockageNormalAction.class.getSimpleName(), op, 0);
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
    // Picking starts through md.ui after the modeless dialog is open.
    md.ui(() -> {
      mv.startChoosingPoints(pickListener);
    });
  }

  /**
   * Returns how many obstacles were left alone because their node is neither a leaf extruded
   * polygon nor a leaf axis-aligned box. An extruded polygon with no valid normal is skipped
   * without being counted.
   */
  private static int alignNormal(MerlinApp app, MerlinData md, Collection<? extends EgressBlockage> selObjs, Vector3d normal) {
    MutableInt unaligned = new MutableInt(0);
    for (EgressBlockage blkg : selObjs) {
      IGeomNode node = blkg.getSearchGeom();
      BiConsumer<Point3d, Vector3d> transform = (centroid, pNormal) -> {
        // The plane normal and centroid are in the geometry's own frame. They are first mapped
        // through the node's local transform before being compared with the target normal.
        ITransform.ITransformer transformer = node.getLocalTransform().getTransformer();
        pNormal = transformer.transformNew(pNormal);
        // The cross product gives the rotation axis. A zero-length axis, meaning the normals are
        // parallel or exactly opposite, leaves the node unrotated.
        Vector3d axis = Util3D.cross(pNormal, normal); // direction to rotate about, will be normalized below
        if (0 == Util3D.safeNormalize(axis, 1e-6)) // planes are already aligned
          return;
        double angle = Util3D.angle(pNormal, normal, axis);
        if (angle == 0) // planes are already aligned
          return;
        centroid = transformer.transformNew(centroid);
        // Composes translate(c) · rotate · translate(−c), so the rotation turns about the
        // centroid. Example: centroid (2,0,0) stays at (2,0,0) while the plane tilts around it.
        ITransform xform = TransformUtil.translate(centroid);
        xform = xform.concatenate(TransformUtil.rotate(axis.x, axis.y, axis.z, angle));
        xform = xform.concatenate(TransformUtil.translate(-centroid.x, -centroid.y, -centroid.z));
        IGeomNode xformNode = node.transform(xform.getInfo());
        // Undo is recorded and the geometry replaced only when the transform produced a different
        // node.
        if (xformNode != node) {
          // record the original position of the blocker in case it is moved
          Undo.insertUndoEntry_restore(md, blkg);
          blkg.setSearchGeom(xformNode);
        }
      };
      if (node.isLeaf() && node.getLocalGeom() instanceof ExtrudedPoly) {
        ExtrudedPoly epoly = (ExtrudedPoly) node.getLocalGeom();
        Vector3d pNormal = epoly.poly.getNormalIfValid(true);
        if (pNormal == null) {
          continue;
        }
        Point3d centroid = epoly.poly.getCentroid();
        // Moves the base polygon's centroid halfway along the extrusion. Example: base centroid at
        // z 0 with extrusion (0,0,3) gives z 1.5.
        centroid = Util3D.add(centroid, Util3D.scale(epoly.extrusion, 0.5));
        transform.accept(centroid, pNormal);
      }
      else if (node.isLeaf() && node.getLocalGeom() instanceof AABoxGeom) {
        AABoxGeom box = (AABoxGeom) node.getLocalGeom();
        // A box is treated as having a +Z plane normal and is rotated about its center. Example:
        // min (0,0,0) and max (2,4,6) give center (1,2,3).
        Vector3d pNormal = GeomConstants.VEC3D_ZPOS;
        Point3d centroid = Util3D.scale(Util3D.add(box.min, box.max), 0.5);
        transform.accept(centroid, pNormal);
      }
      else {
        ++unaligned.val;
      }
    }
    return unaligned.val;
  }

  /**
   * Holds the X, Y and Z components of the target normal. load fills them from a vector, and save
   * reads them back as a normalized vector.
   */
  public class SetNormalDialog extends guiDialog {
    private static final long serialVersionUID = -1067617725256271244L;
    private final ValueField<Double> d_x = ValueFields.doubleFld();
    private final ValueField<Double> d_y = ValueFields.doubleFld();
    private final ValueField<Double> d_z = ValueFields.doubleFld();

    public SetNormalDialog(Window owner) {
      super(owner, Intl.intl("Set Normal"), 9);
      guiLabel planeLbl = guiUtil.lbl(Intl.intl("Plane Normal:"), Intl.intl("The normal of the plane with which to align the selected obstacles."));
      MultiLineLabel pickFromSceneLbl = new MultiLineLabel(Intl.intl("NOTE: You can also pick the plane by clicking in the 2D/3D View."));
      GridBagHelper gb = new GridBagHelper(getDialogPane());
      gb.addRow(planeLbl, Intl.intl("X:"), d_x, Intl.intl("Y:"), d_y, Intl.intl("Z:"), d_z);
      gb.addFilledRow(pickFromSceneLbl);
      gb.finalizeRows();
    }
    
    public void load(Vector3d normal) {
      d_x.setValue(normal.x);
      d_y.setValue(normal.y);
      d_z.setValue(normal.z);
    }
    
    public Vector3d save() {
      Vector3d normal = new Vector3d(d_x.getValue(), d_y.getValue(), d_z.getValue());
      // Normalized with zero tolerance. validateData checks the saved vector's length, so an
      // all-zero input cannot be accepted through OK.
      Util3D.safeNormalize(normal, 0);
      return normal;
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
      // Base validation runs first, so the normal check only sees fields that already hold valid
      // values.
      if (!super.validateData(showWarn, allowModify))
        return false;
      Vector3d normal = save();
      if (normal.lengthSquared() == 0) {
        if (showWarn) {
          JOptionPane.showMessageDialog(this, Intl.intl("The normal vector must have a length greater than 0."), Intl.intl("Invalid Normal"), JOptionPane.WARNING_MESSAGE);
        }
        return false;
      }
      return true;
    }
  }
}
