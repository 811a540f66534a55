/*
 * Wraps a native navigation mesh builder. Triangles tagged as floor, obstruction or both are
 * queued through the native manager, and buildNavMesh then runs the build with progress reporting
 * and returns a Result. Result is filled mesh by mesh through beginMesh, addPoly and endMesh, with
 * one shared vertex object for equal coordinates. It keeps per-vertex boundary-edge flags beside
 * each mesh's grouped polygons. getDebugObjects turns the result into green faces with black
 * boundary lines in a new scene group.
 */
package merlin.actions;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.io.nativexfer.ANativeObject;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.geom.UniformProps;
import thunderheadeng.util.JniTaskProgress;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;

public class NavMeshGen extends ANativeObject {
   private static final long serialVersionUID = -66259366304775219L;

   /**
    * Each constant's ordinal is the method id passed to execMethod, so reordering the constants
    * changes which native method is called.
    */
   private enum Methods {
      addTri, buildNavMesh
   }

   public NavMeshGen() {
      Native.manager.flush();
   }

   @Override
   public Class<?> resolveNativeClass() {
      return NavMeshGen.class;
   }

   private native void setTaskProgress(int key, ByteBuffer buf);

   private native Result getResult(int key);

   public enum TriType { FLOOR, OBSTRUCTION, BOTH }

   public void addTri(final TriType triType, final Point3d p1, final Point3d p2, final Point3d p3) {
         // Sends the type's ordinal followed by the nine coordinates in p1, p2, p3 order.
         Native.manager.execMethod(NavMeshGen.class, this, Methods.addTri.ordinal(), new Object[] {
               triType.ordinal(), p1.x, p1.y, p1.z, p2.x, p2.y, p2.z, p3.x, p3.y, p3.z
         });
   }

   public Result buildNavMesh(TaskProgress progress, double headHeight) {
      try (final JniTaskProgress jniProgress = new JniTaskProgress(progress)) {
         // The progress buffer is installed on the native side before the build is queued, so the
         // build can report into it. The try block closes jniProgress once the result has been
         // read.
         Native.invokeAndWait(() -> setTaskProgress(getKey(), jniProgress.getBuffer()));
         Native.manager.execMethod(NavMeshGen.class, this, Methods.buildNavMesh.ordinal(), new Object[] {
               headHeight
         });
         // Flushing makes the queued addTri and build calls execute before getResult reads the
         // result.
         Native.manager.flush();
         return getResult(getKey());
      }
   }

   public static class Result {
      public final List<Pair<IGeom, List<Boolean>>> result = new ArrayList<>();
      /**
       * This map is shared across all meshes, so equal coordinates resolve to one Point3d instance
       * throughout the result.
       */
      private final Map<Point3d, Point3d> d_uniqueVerts = new HashMap<>();
      private ArrayList<IPolygon> d_currPolyList;
      private ArrayList<Boolean> d_currBoundaryEdges;

      public Result() {}

      /**
       * Must be called before the addPoly calls for a mesh. The sizes given are capacities only.
       */
      public void beginMesh(final int polyCount) {
         d_currPolyList = new ArrayList<>(polyCount);
         d_currBoundaryEdges = new ArrayList<>(polyCount);
      }

      public void endMesh() {
         // An empty mesh is not recorded, and its lists are left in place rather than cleared.
         if (d_currPolyList.isEmpty()) {
            return;
         }
         d_currPolyList.trimToSize();
         d_currBoundaryEdges.trimToSize();
         this.result.add(new Pair<>(GeomUtil.group(d_currPolyList), d_currBoundaryEdges));
         d_currPolyList = null;
         d_currBoundaryEdges = null;
      }

      /**
       * count is the number of doubles used, three per vertex, so count 9 gives three points from
       * coords[0..8]. boundaryEdges holds one flag per vertex, and flag m marks the edge from
       * vertex m to the next.
       */
      public void addPoly(final double[] coords, final int count, final boolean[] boundaryEdges) {
         final Point3d[] points = new Point3d[count / 3];
         // One scratch key serves every lookup. A new Point3d copy is stored only for unseen
         // coordinates, because the key is overwritten on the next pass.
         final Point3d key = new Point3d();
         for (int m = 0; m < points.length; ++m) {
            final int offset = m * 3;
            key.set(coords[offset + 0], coords[offset + 1], coords[offset + 2]);
            Point3d p = d_uniqueVerts.get(key);
            if (p == null) {
               p = new Point3d(key);
               this.d_uniqueVerts.put(p, p);
            }
            points[m] = p;
         }
         for (int m = 0; m < points.length; ++m) {
            this.d_currBoundaryEdges.add(boundaryEdges[m]);
         }
         this.d_currPolyList.add(PolyUtil.newPoly(points));
      }

      public Composite<ICompElement> getDebugObjects(final MerlinData data) {
         final String name = "NavMesh";
         final IPrimProps.Face fprops = new IPrimProps.Face(Color.GREEN, null, 0);
         final IPropsSrc oprops = new UniformProps(fprops);
         final IPropsSrc lprops = new UniformProps(new IPrimProps.Edge(Color.BLACK,
               2.0, IPrimProps.DEF_STIPPLE, 0));
         final Composite<ICompElement> group = (Composite<ICompElement>) data.sceneGeom.newGroup("NavMesh");
         for (final Pair<IGeom, List<Boolean>> geom : this.result) {
            final List<IGeom> lineGeom = new ArrayList<>();
            int boffset = 0;
            for (final IPolygon poly : (List<IPolygon>) (List) GeomUtil.explode(geom.v1, IPolygon.class)) {
               final int nverts = poly.getNumVerts();
               // boffset walks the mesh's flat flag list nverts at a time, in polygon order,
               // matching how addPoly appended the flags.
               final List<Boolean> polyCreaseList = geom.v2.subList(boffset, boffset + nverts);
               for (int m = 0; m < nverts; ++m) {
                  if (polyCreaseList.get(m)) {
                     final Point3d p1 = poly.getPoint(0, m);
                     // The modulo closes the loop. For a triangle with flags [false, true, false],
                     // only the edge from vertex 1 to vertex 2 is drawn; a set flag 2 would draw
                     // the edge from vertex 2 back to vertex 0.
                     final Point3d p2 = poly.getPoint(0, (m + 1) % nverts);
                     lineGeom.add(new LineSeg(p1, p2));
                  }
               }
               boffset += nverts;
            }
            final PropsBuilder propsBuilder = new PropsBuilder();
            final List<IGeom> allGeoms = new ArrayList<>();
            allGeoms.add(geom.v1);
            // Face props cover the polygons' primitives, then one edge-props entry follows per
            // line segment, in the same order the geometries were added to allGeoms.
            propsBuilder.add(oprops, geom.v1.getNumPrims(7));
            allGeoms.addAll(lineGeom);
            propsBuilder.add(lprops, lineGeom.size());
            group.add(new ImportedGeom(name, GeomNodeUtil.newNode(GeomUtil.group(allGeoms)), propsBuilder.finalizeProps()));
         }
         return group;
      }
   }
}
