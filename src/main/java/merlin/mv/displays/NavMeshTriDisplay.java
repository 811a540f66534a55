/*
 * Builds a line-and-point actor showing navigation triangles: regenerateDisplay clears the old
 * data, builds meshes from the model's collected geometry and adds each triangle's three edges and
 * three corners, then finalizes the buffers. regenerateDisplay__l instead triangulates each room's
 * model faces and also draws a short red normal segment from each triangle's center. Each path
 * must begin with resetData and end with finalizeData.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.actions.InfernoGeomBuilder;
import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.Triangulation;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.util.EmptyTaskProgress;

public class NavMeshTriDisplay extends GenericActor
{
	private static final long serialVersionUID=3833210511036298391L;
	
	public NavMeshTriDisplay()
	{
		setFaceColor(Color.GREEN);
		setEdgeColor(Color.BLACK);
		
		setPointSize(5d);
		setVertexColor(Color.BLACK);
	}
	
	public void regenerateDisplay(final MerlinData data)
	{
		resetData();
		
		// Collects geometry and builds meshes with a no-op progress tracker; mesh errors go into
		// the list and are printed afterwards.
		final List<InfernoGeom> igeoms=InfernoUtil.collectInfernoGeom(EmptyTaskProgress.INSTANCE,data).igeoms;
		final List<SimError> errors=new ArrayList<>();
		for(final InfernoGeomBuilder igb:InfernoUtil.constructMeshes(EmptyTaskProgress.INSTANCE,data,igeoms,errors))
		{
			final List<Point3d> points=igb.getPoints();
			final List<InfernoGeomBuilder.NavTriangle> tri=igb.getTriangles();
			
			for(final InfernoGeomBuilder.NavTriangle nt:tri)
			{
				// Each triangle is drawn only if its best source geometry is a visible
				// IMerlinGeomSrc, so triangles from hidden objects or other source types are
				// skipped.
				final InfernoGeom igeom=nt.getBestSource();
				if(!(igeom.source instanceof IMerlinGeomSrc))
					continue;
				
				final IMerlinGeomSrc src=(IMerlinGeomSrc)igeom.source;
				
				if(!src.isVisible())
					continue;
				
				// Triangle corners are indices into the builder's point list.
				final Point3d p1=points.get(nt.i1);
				final Point3d p2=points.get(nt.i2);
				final Point3d p3=points.get(nt.i3);
				
				addLine(p1,p2);
				addLine(p2,p3);
				addLine(p3,p1);
				addPoint(p1);
				addPoint(p2);
				addPoint(p3);
			}
		}
		
		// Errors are printed to standard error, one per line with their level, and do not stop the
		// display from being finalized.
		for(final SimError error:errors)
			System.err.printf("[%s] %s%n",error.level.toString(),error.cause);
		
		// Commits the added lines and points; until this runs the new data is not complete.
		finalizeData();
	}
	
	public void regenerateDisplay__l(final MerlinData data)
	{
		resetData();
		
		final Face.RefinementOptions refOptions=data.simParams.getFaceRefinementOptions();
		
		final Collection<EgressRoom> rooms=data.floors.getDeepMembers(EgressRoom.class);
		for(final EgressRoom room:rooms)
		{
			final Model m=room.getModel();
			for(final Face f:m.getFaces())
			{
				final Triangulation t=f.triangulate(refOptions);
				// The tris array holds triangles as consecutive index triples into verts, hence
				// the step of 3.
				for(int i=0;i<t.tris.length;i+=3)
				{
					final Point3d p1=t.verts[t.tris[i]];
					final Point3d p2=t.verts[t.tris[i+1]];
					final Point3d p3=t.verts[t.tris[i+2]];
					
					final Point3d mp=new Point3d((p1.x+p2.x+p3.x)/3,(p1.y+p2.y+p3.y)/3,(p1.z+p2.z+p3.z)/3);
					final Vector3d normal=new Vector3d(f.plane.getNormal());
					normal.normalize();
					// The face normal is scaled to length 0.5, so each red segment runs half a
					// unit from the triangle's centroid.
					normal.scale(.5);
					
					final Point3d mpOut=new Point3d(mp);
					mpOut.add(normal);
					
					addLine(p1,p2);
					addLine(p2,p3);
					addLine(p3,p1);
					addPoint(p1);
					addPoint(p2);
					addPoint(p3);
					
					addLine(mp,mpOut,Color.RED);
				}
			}
		}
		
		finalizeData();
	}
}
