/*
 * Draws each occupant agent in the OpenGL view, and hands off to the vehicle renderer whenever the
 * agent has a vehicle. The opaque pass draws debug overlays for a selected agent (path-search
 * nodes, the path from the seek point on, the seek curve, navmesh directions) and lines to group
 * members. The translucent pass draws the body from unit display lists scaled to the agent's
 * radii, tinted by whichever filter is active. Both passes draw nothing when the KB props are null
 * or the occupant filter is off, and they lock on the occupant while reading debug values that an
 * updater thread writes.
 */
package inferno.vis.rend;

import inferno.data2.IOccDbgProps;
import inferno.data2.NavigateMeshData;
import inferno.data2.Occupant;
import inferno.data2.Tri;
import inferno.data2.TriEdge;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.AStar;
import inferno.sim.path.AStar.MTSearchNode;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.StringPull;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.RegroupPlanner;
import inferno.vis.GLView;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import static org.lwjgl.opengl.GL11.*;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class RendOccAgent implements IRenderer<OccAgent> {

	/**
	 * Empty marker classes passed to view.testFilter as keys, so each one switches an overlay or
	 * coloring mode on or off.
	 */
	public static class OCC_FILTER {}
	public static class COLOR_PRIORITY_FILTER {}
	public static class FULL_PATH_FILTER {}
	public static class OCC_GROUPS_FILTER {}
	public static class COUNTERFLOW_FILTER {}
	public static class SOCIAL_DIST_FILTER {}
	public static class SEL_SOCIAL_DIST_FILTER {}
	public static class PATH_GEN_INFO {}

	// Can't just do 1 xlated,scaled cached display list for now b/c we vary scale
	private int d_outlineId = -1; // unit circle with center
	private int d_diskId = -1; // unit disk
	public RendOccAgent() {}

	/**
	 * Compiles the list on the first call and reuses it after that, so it must run with the GL
	 * context current; callers set the radius with glScaled before calling it.
	 */
	private int getOutline() {
		if (d_outlineId == -1) {
			d_outlineId = glGenLists(1);
			glNewList(d_outlineId, GL_COMPILE);
			RenderUtil.renderCircle(1.0, 36);

			// The radius line points along local +x, so after the rotation in renderTranslucent it
			// shows the facing direction.
			glBegin(GL_LINES);
			glVertex3d(0,0,0); // at center on ground
			glVertex3d(1,0,0);
			glEnd();

			glEndList();
		}
		return d_outlineId;
	}

  private int getDisk() {
    if (d_diskId == -1) {
      d_diskId = glGenLists(1);
      glNewList(d_diskId, GL_COMPILE);

      RenderUtil.renderDisk(1);

      glEndList();
    }
    return d_diskId;
  }


	/**
	 * Unlike the per-instance lists, this id is static and shared, and it is rebuilt whenever
	 * glIsList reports it is no longer a valid list.
	 */
	private static int s_bangList = -1;
	private static int getBangList() {
		if (s_bangList != -1 && glIsList(s_bangList))
			return s_bangList;

		s_bangList = glGenLists(1);
		glNewList(s_bangList, GL_COMPILE);
		Color3f bang = new Color3f(1,0.8F,0.8F);
		glColor3f(bang.x,bang.y,bang.z);
		RenderUtil.renderRing(0.5, 1, 36);
		glEndList();
		return s_bangList;
	}


	public void renderOpaque(GLView view, KB kb, OccAgent oa) throws Exception {

		if (oa.hasVehicle()) {
			RendAgentVehicle.renderOpaque(view, kb, oa.getVehicle());
			return;
		}


		var props = kb.getProps();
		if (props.isNull())
			return; // no props means render nothing, no bounds

		if (!view.testFilter(OCC_FILTER.class)) return;

		double zOff = 0.05;
		double r = oa.getOccupantRadius();

    // Locks on the occupant so the path and debug values read below stay consistent with the
    // updater thread.
    synchronized (oa.getOcc()) { // to sync with updater thread

      if (oa.isSelected()) {
        renderPathGenDebug(view, kb, oa);


        //-- ASTAR PATH DISPLAY
        Point3d ptSeek = props.getDbgP3D(oa.getOcc(), "pt_seek");
        glColor3d(0.9, 0.2, 0.2);

        PathFollow pf = oa.getPathFollow();
        if (pf != null && pf.getPath() != null) {
            int numKnownPoints = pf.getPath().getNumPoints(false);
            // With FULL_PATH_FILTER the unknown tail is included; points past numKnownPoints are
            // drawn in magenta further down.
            int numPoints = view.testFilter(FULL_PATH_FILTER.class) ? pf.getPath().getNumPoints(true) : numKnownPoints;

            IPathSeek[] pts = new IPathSeek[numPoints];
            for (int m=0; m<numPoints; m++)
                    pts[m] = pf.getPath().pointAt(m);

            int ixSeek = -1;
            // If the seek point matches no path point, ixSeek stays -1 and no path is drawn.
            for (int i = 0; i < pts.length; i++)
                    if (pts[i].getSeekPt().p.equals(ptSeek)) {
                            ixSeek = i;
                            break;
                    }
            // With no seek point, the whole path is drawn from index 0.
            if (ptSeek == null)
                    ixSeek = 0;

            if (ixSeek != -1 && pts.length > 0) {
                    glColor3d(0.9, 0.2, 0.2);
                    point(pts[ixSeek].getSeekPt().p);
                    for (int i=ixSeek; i<numPoints-1; i++) {
                            RenderUtil.lineTo(pts[i].getSeekPt().p, pts[i+1].getSeekPt().p);
                            if (i+1 == numKnownPoints)
                            	glColor3d(0.9,0.2,0.9);
                            point(pts[i+1].getSeekPt().p);
                    }
            }
        }
        //-- ASTAR PATH DISPLAY END


        //-- SEEK POINT DISPLAY

        // Seek point
        if (ptSeek != null) {
          glColor3d(0.2, 0.8, 0.2);

          glPushAttrib(GL_LINE_BIT);
          glLineWidth(3);
          IParametric3D curve = oa.getSeekCurve();
          // A straight segment is drawn directly; any other curve is approximated by 15 chords at
          // evenly spaced parameters from 0 to 1.
          if (curve instanceof LineSeg3D) {
            LineSeg3D seg = (LineSeg3D) curve;
            RenderUtil.lineTo(seg.p1, seg.p2);
          }
          else {
            int n = 15;
            for (int i=0; i<n; i++) {
              Point3d pt0 = curve.get((double)i / (double)n);
              Point3d pt1 = curve.get((double)(i+1) / (double)n);

              Vector3d dir = Util3D.vector(pt0, pt1);
              RenderUtil.lineSeg(pt0, dir);
            }
          }
          
          glPushMatrix();
          // The marker is raised by zOff and sized at a fifth of the occupant radius.
          glTranslated(ptSeek.x, ptSeek.y, ptSeek.z+zOff);
          RenderUtil.renderCircle(r*0.2, 16);
          glPopMatrix();
          
          // Restores the line width set to 3 above.
          glPopAttrib();
        }
        //-- SEEK POINT DISPLAY END
        
       Serializable navMeshDirsSer = props.getDbgObj(oa.getOcc(), "NAVMESH_DIR");
       
       if (navMeshDirsSer != null)
       {
         glLineWidth(3);
         NavigateMeshData navMeshDirs = (NavigateMeshData)navMeshDirsSer;
        
          int best = navMeshDirs.getBestDirIndex();
          // Only the upper bound of the best index is checked before the best direction is drawn
          // thick in the current color; all directions are then drawn thin in blue.
          if (navMeshDirs.getData().size() > best && navMeshDirs.getData().get(best).dir != null) 
          { 
            RenderUtil.lineSeg(new Point3d(oa.getOcc().getDisplayLoc()), navMeshDirs.getData().get(best).dir);
           }
          
          glLineWidth(1);
          glColor3d(0, 0, 1);
          for (NavigateMeshData.DirData dirData : navMeshDirs.getData())
            if (dirData.dir != null)
              RenderUtil.lineSeg(new Point3d(oa.getOcc().getDisplayLoc()), dirData.dir);
            
       }
      }

      if (view.testFilter(RendOccAgent.OCC_GROUPS_FILTER.class)) {
      	if (oa.getOcc().occupantGroup != null) {
      		Set<OccAgent> groupMembers = oa.getOcc().occupantGroup.getMembers();
      		Point3d pos = new Point3d(oa.getOcc().getDisplayLoc());

      		// A selected agent draws its links thick and red; other agents draw orange links, and
      		// none draw links to selected members, so a selected member's red links are not
      		// overdrawn.
      		if(oa.isSelected()){
      			glColor3d(1, 0, 0);
      			glLineWidth(3);
          	}
      		else
      			glColor3d(1, 0.65, 0);

      		for (OccAgent other : groupMembers)
      			if (other != oa) {
            	if(!other.isSelected())
            		RenderUtil.lineTo(pos, new Point3d(other.getOcc().getDisplayLoc()));
            }
      			
        
      		glLineWidth(1);
      	}
      }
    }
	}


	/**
	 * Shows one step of the path search: view.getPathDebug().nodeIx picks an opened node, the
	 * edges on its parent chain are drawn in black, and the destination points along that chain
	 * are drawn as blue points joined by lines.
	 */
	private void renderPathGenDebug(GLView view, KB kb, OccAgent oa) {
		if (!view.testFilter(RendOccAgent.PATH_GEN_INFO.class))
			return;
		IOccDbgProps props = kb.getDbgProps(oa);
		AStar.DebugInfo dbgInfo = (AStar.DebugInfo) props.get(PathFollow.PATH_DEBUG);
		if (dbgInfo == null)
			return;

		int ix = view.getPathDebug().nodeIx;
		// An index past the opened-node list draws nothing.
		if (ix >= dbgInfo.openedNodes.size())
			return;
		MTSearchNode currNode = dbgInfo.openedNodes.get(ix);

		glPushAttrib(GL_CURRENT_BIT);

		glColor3d(0,0,0);
		glLineWidth(2) ;
		for (MTSearchNode node=currNode; node != null; node = node.parent) {
			WingedEdge edge = node.edge;
			if (edge != null)
				RenderUtil.lineTo(edge.p1(), edge.p2());
		}


		List<TriPoint> points = getPathPoints(kb, oa, currNode, dbgInfo);

		glPointSize(5);
		glColor3d(0.1,0.1,1);
		glBegin(GL_POINTS);
		for (TriPoint p : points)
			vertex3d(p.p);
		glEnd();

		if (!points.isEmpty()) {
			TriPoint prev = points.get(0);
			for (int m=1; m<points.size(); m++) {
				TriPoint curr = points.get(m);
				RenderUtil.lineTo(prev.p, curr.p);
				prev = curr;
			}
		}

		glPopAttrib();
	}


	/**
	 * Gathers the chain's crossed edges in root-first order, then string-pulls from the root
	 * node's destination point to the search goal, using the agent's geometry radius; a null node
	 * gives an empty list.
	 */
	private static List<TriPoint> getStringPullPoints(KB kb, OccAgent agent, MTSearchNode node,
			AStar.DebugInfo dbg) {
		Deque<TriEdge> edges = new ArrayDeque<TriEdge>();
		MTSearchNode first = null;
		for (; node != null; node=node.parent)
		{
			first = node;
			if (node.edge != null)
				edges.addFirst(new TriEdge(node.dstTri, node.edge));
		}
		if (first == null) return Collections.emptyList();

		return StringPull.stringPullFixedStartPoint(kb.getMesh(),
			new ArrayList<TriEdge>(edges), null,
			new TriPoint(first.dstTri, first.destpt), dbg.goal, agent.getGeometryRadius());
	}

	/**
	 * Returns the destination points of the chain's nodes that have an edge, ordered root-first by
	 * addFirst, so the root node, which has no edge, is left out.
	 */
	private static List<TriPoint> getPathPoints(KB kb, OccAgent agent, MTSearchNode node,
			AStar.DebugInfo dbg) {
		Deque<TriPoint> points = new ArrayDeque<TriPoint>();

		for (; node != null; node=node.parent) {
			if (node.edge != null)
				points.addFirst(new TriPoint(node.dstTri, node.destpt));
		}

		return new ArrayList<TriPoint>(points);
	}


	public void renderTranslucent(GLView view, KB kb, OccAgent oa) {

		if (oa.hasVehicle()) {
			RendAgentVehicle.renderTranslucent(view, kb, oa.getVehicle());
			return;
		}


		var props = kb.getProps();
		if (props.isNull())
			return; // no props means render nothing, no bounds

		if (!view.testFilter(RendOccAgent.OCC_FILTER.class)) return;

		Point3d loc = oa.getOcc().getDisplayLoc();
		double zOff = 0.05;
		java.awt.Color cFill =  RenderUtil.toColor(oa.getOcc().visColor);
		java.awt.Color cLine = new java.awt.Color(0, 0, 0.53F);

		glPushMatrix();
		// Finds the angle from +x to the facing direction about +z, which is converted to degrees
		// for glRotatef after the matrix is reset and moved to the display location.
		double rotAngle = Util3D.angle0To2PI(new Vector3d(1,0,0), oa.getDirFacing(), new Vector3d(0,0,1));
		glLoadIdentity();
		glTranslated(loc.x, loc.y, loc.z + zOff);
		glRotatef((float)(rotAngle * 180.0 / Math.PI), 0, 0, 1);
		
		// A NaN social distance draws no disk; the disk is drawn before glScaled, so its radius is
		// in world units.
		if(!Float.isNaN(oa.getSocialDistance()))
			if (view.testFilter(RendOccAgent.SOCIAL_DIST_FILTER.class) || (view.testFilter(RendOccAgent.SEL_SOCIAL_DIST_FILTER.class) && oa.isSelected()))
			{
				glColor4f(1.0f,0.5f,0.5f,0.5f);
				RenderUtil.renderDisk(oa.getSocialDistance());
			}
		

		if (view.testFilter(RendOccAgent.COLOR_PRIORITY_FILTER.class)) {
			double agg = oa.getPriority(kb);
            // Priority is bucketed in steps of 0.5: for example 0.7 gives green and 2.2 gives red,
            // while a negative value or one of 2.5 or more gives black.
            if(agg >= 0 && agg < 0.5)
                cFill = java.awt.Color.BLUE;
            else if(agg >= 0.5 && agg < 1.0)
                cFill = java.awt.Color.GREEN;
            else if(agg >= 1.0 && agg < 1.5)
                cFill = java.awt.Color.YELLOW;
            else if(agg >= 1.5 && agg < 2.0)
                cFill = java.awt.Color.ORANGE;
            else if(agg >= 2.0 && agg < 2.5)
                cFill = java.awt.Color.RED;
            else
            	cFill = java.awt.Color.BLACK;
		} 
		else if (view.testFilter(RendOccAgent.OCC_GROUPS_FILTER.class) && oa.getOcc().occupantGroup != null) {
      	PathFollow pathfollow = oa.getPathFollow();
      	if (pathfollow != null) {
      		IPathPlanner planner = pathfollow.getPathPlanner();
      		if (planner instanceof RegroupPlanner) {
      			OccAgent tempLeader = ((RegroupPlanner)planner).getTempLeader();
        		if (tempLeader != null && tempLeader == oa)
        			cFill = java.awt.Color.GREEN;
        		else {
	        		RegroupPlanner.State state = ((RegroupPlanner)planner).getState();
	      			if (state != null && state.equals(RegroupPlanner.State.DISCONNECTED_LEADER_SIDE))
	      				cFill = java.awt.Color.ORANGE;
	      			else if (state != null && state.equals(RegroupPlanner.State.DISCONNECTED_NON_LEADER_SIDE))
	      				cFill = java.awt.Color.RED;
	      			else if (state != null && state.equals(RegroupPlanner.State.CONNECTED))
	      				cFill = java.awt.Color.BLUE;
        		}
      		}
      	}
		}
		else if (view.testFilter(RendOccAgent.COUNTERFLOW_FILTER.class)) {
			// Counterflow value 1 gives orange, 2 gives red and any other value gives green; a
			// missing value keeps the fill.
			Integer counterflow = (Integer)kb.getProps().getDbgInt(oa.getOcc(), "COUNTERFLOWING");
			if (counterflow != null) {
				if (counterflow == 1)
					cFill = java.awt.Color.ORANGE;
				else if (counterflow == 2)
					cFill = java.awt.Color.RED;
				else
					cFill = java.awt.Color.GREEN;
			}
		}
		else if (oa.isSelected()) { // selection indicator
			cFill = java.awt.Color.YELLOW;
		}

		double rColl = oa.getOccupantRadius() * oa.getCollisionFactor();
		double r = oa.getOccupantRadius();
		double rGeom = oa.getGeometryRadius();

    // The geometry radius is drawn before scaling, and only when it differs from the occupant
    // radius.
    if (r != rGeom) {
      glColor3ub((byte)0, (byte)0, (byte)255);
      RenderUtil.renderCircle(rGeom, 10);
    }
          
		// Scaling by r turns the unit outline and disk into circles of the occupant radius.
		glScaled(r, r, r);
		glColor3ub((byte)cLine.getRed(), (byte)cLine.getGreen(), (byte)cLine.getBlue());
		glCallList(getOutline());

    // The key is checked for presence before its boolean is read.
    if (props.isDbgDefined(oa.getOcc(), "geom_collide") &&
        props.getDbgBool(oa.getOcc(), "geom_collide"))
    {
      glColor4d(1,0.3,0.3,0.5);
      glCallList(getDisk());
    }


    // true render radius is slightly larger in case of collision value on steroids
		double newScale = rColl / r;
		glScaled(newScale, newScale, newScale);
		RenderUtil.glColor4(cFill.getRed(), cFill.getGreen(), cFill.getBlue(), 128);
		glCallList(getDisk());
		glColor3ub((byte)cLine.getRed(), (byte)cLine.getGreen(), (byte)cLine.getBlue());
		glCallList(getOutline());

    glPopMatrix();


    synchronized (oa.getOcc())
    {
      Occupant o = (Occupant) oa.getOcc();
      if (props.getDbgP3D(o, "ptWiskOrigin") != null)
      {
        glColor4d(1, 1, 1, 0.5);
        RenderUtil.lineTo(props.getDbgP3D(o, "ptWiskOrigin"), props.getDbgP3D(o, "ptWiskLeft"));
        RenderUtil.lineTo(props.getDbgP3D(o, "ptWiskLeft"), props.getDbgP3D(o, "ptWiskAhead"));

        glColor4d(1, 1, 1, 0.5);
        RenderUtil.lineTo(props.getDbgP3D(o, "ptWiskOrigin"), props.getDbgP3D(o, "ptWiskRight"));
        RenderUtil.lineTo(props.getDbgP3D(o, "ptWiskRight"), props.getDbgP3D(o, "ptWiskAhead"));

        // The whisker points are cleared after they are drawn, so each set shows once until the
        // updater writes new ones; only the origin is checked before all four points are used.
        props.setDbg(o, "ptWiskOrigin", null);
        props.setDbg(o, "ptWiskAhead", null);
        props.setDbg(o, "ptWiskLeft", null);
        props.setDbg(o, "ptWiskRight", null);
      }
    }

	}

	/**
	 * Reads the keys touchingtris0, touchingtris1 and so on, and stops at the first missing index.
	 */
	private void rendTouchingTris(OccAgent oa) {
		synchronized (oa.getOcc()) {
			for (int m=0; true; m++) {
				Tri tri = (Tri) oa.getOcc().dbgProps.get("touchingtris"+m);
				if (tri == null) break;

				triangle(tri, 0.1, 1,0,0);
			}
		}
	}


	/**
	 * The triangle is lifted by z and has an up-facing normal.
	 */
	private void triangle(Tri tri, double z, float cr, float cb, float cg) {
		Point3d pt1 = tri.v[0].p;
		Point3d pt2 = tri.v[1].p;
		Point3d pt3 = tri.v[2].p;
		glNormal3f(0,0,1);

		glColor3f(cr, cg, cb);
		glBegin(GL_TRIANGLES);
		glVertex3d(pt1.x, pt1.y, pt1.z + z);
		glVertex3d(pt2.x, pt2.y, pt2.z + z);
		glVertex3d(pt3.x, pt3.y, pt3.z + z);
		glEnd();
	}

	static void point(Point3d loc) {
		glBegin(GL_POINTS);
		// Lifted slightly so points are not hidden by the ground.
		glVertex3d(loc.x, loc.y, loc.z + 0.01);
		glEnd();
	}



	/**
	 * Uses the occupant's box at its display location, the same place the body is drawn.
	 */
	public AABox getBounds(OccAgent oa) {
		if (oa.hasVehicle())
			return RendAgentVehicle.getBounds(oa.getVehicle());

		Point3d loc = oa.getOcc().getDisplayLoc();
		return oa.getOcc().getBoundingBox(loc, false);
	}

}
