/*
 * Draws one navigation-mesh edge with OpenGL immediate mode. renderOpaque picks line width and
 * color from the edge kind (boundary, door or interior), applies any animation transform of the
 * adjacent triangles, and draws the edge as a line. For non-boundary edges, when an agent is
 * selected, it also overlays the parts of the edge that agent can pass and the parts trimmed off,
 * both taken from the mesh's edges shortened by that agent's radius. The nested marker classes
 * serve as view filter keys that hide interior outlines or either overlay. getBounds gives the box
 * of the edge's two endpoints.
 */
package inferno.vis.rend;

import inferno.data2.SplitEdge;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.vis.GLView;

import java.nio.DoubleBuffer;
import java.util.function.BiConsumer;

import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import static org.lwjgl.opengl.GL11.*;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;

/**
 * Rendering functions for the edges of a navigation mesh ({@link WingedEdge}).
 */
public class RendWingedEdge implements IRenderer<WingedEdge>
{
    /**
     * Filter key: while filtered, interior edges (neither boundary nor door) are not drawn at all.
     */
    public final static class TRI_OUTLINE_FILTER {}
    
    /**
     * Filter key that hides the blue overlay of the pieces a selected agent can traverse.
     */
    public final static class TRAVERSABLE_EDGE_FILTER {}
    
    /**
     * Filter key that hides the red overlay of the trimmed pieces between the traversable ones.
     */
    public final static class TRIMMED_EDGE_FILTER {}
    
    /**
     * Takes two edge parameters as primitive doubles, so drawEdge can be called with split values
     * directly.
     */
    private interface BiDoubleConsumer
    {
        void accept(double d1, double d2);
    }
    
    private static final Color3f bColorRoom = new Color3f(0.8f, 0.6f, 0.0f);
    private static final Color3f bColorStair = new Color3f(0.8f, 0.6f, 0.0f);
    private static final Color3f iColor = new Color3f(0.7f, 0.7f, 0.7f);
    private static final Color3f colorOpenDoor = new Color3f(0.9f, 0.7f, 0.0f);
    private static final Color3f colorClosedDoor = new Color3f(1.0f, 0.0f, 0.0f);
    private static final Color3f colorExit = new Color3f(0.2f, 1.0f, 0.2f);
    private static final Color3f trimmedColor = new Color3f(1.0f,0.0f,0.0f);
    private static final Color3f traversableColor = new Color3f(0.0f, 0.2f, 1.0f);
    
    /**
     * Width of boundary lines and of both overlays; also the point size used for zero-length
     * overlay pieces.
     */
    private static final float bwidth = 4.0f;
    /**
     * Interior edge width; door edges use twice this value.
     */
    private static final float iwidth = 1.0f;
    
    /**
     * Buffer built from the identity transform and passed to toGLTransform together with each
     * animation transform.
     */
    private final DoubleBuffer d_matrixBuffer = RenderUtil.toGLTransform(GeomConstants.IDENTITY4d);
    
    /**
     * Returns the first selected agent in active-agent order, or null when none is selected; only
     * that agent's radius drives the overlays.
     */
    private static OccAgent getSelectedAgent(KB kb)
    {
        for (OccAgent a : kb.getActiveAgents())
            if (a.isSelected())
                return a;
        return null;
    }
    
    @Override
    public void renderOpaque(GLView view, KB kb, WingedEdge e)
    {
        
        // An edge whose adjacent triangles are hidden returns here, before any GL state is
        // touched.
        if (!RenderUtil.isComponentVisible(view, kb, e.getAdjTris()))
            return;
        
        final float lwidth;
        final Color3f color;
        
        // Boundary is tested before door, so a boundary edge that is also a door gets the boundary
        // style; it counts as stair if either non-null adjacent triangle has stair terrain.
        if (e.isBoundary())
        {
            lwidth = bwidth;
            if (e.t1 != null && e.t1.terrain.isStair() || e.t2 != null && e.t2.terrain.isStair())
                color = bColorStair;
            else
                color = bColorRoom;
        }
        else if (e.isDoor())
        {
            lwidth = iwidth * 2.0f;
            if (e.data.node.isPhysicallyClosed())
                color = colorClosedDoor;
            else if (e.isExit())
                color = colorExit;
            else
                color = colorOpenDoor;
        }
        else
        {
            // Only interior edges obey this filter; boundary and door edges are drawn whatever it
            // says.
            if (view.getFilters().isFilteringAllOf(TRI_OUTLINE_FILTER.class))
                return;
            
            lwidth = iwidth;
            color = iColor;
        }
        
        //draw outline
        glPushAttrib(GL_LINE_BIT);
        
        // Set after pushing GL_LINE_BIT, so the pop at the end restores the caller's line width.
        glLineWidth(lwidth);
        glColor3d(color.x, color.y, color.z);
        
        // check whether to annimate areas or terrain locked to moving obstacles
        final Matrix4d animXform = RenderUtil.getAnimXform(view,kb,e.getAdjTris());
        // The matrix is pushed only when a transform exists; the matching pop at the end uses the
        // same null test, keeping the stack balanced.
        if (animXform != null)
        {
            glPushMatrix();
            glMultMatrix(RenderUtil.toGLTransform(animXform, d_matrixBuffer));
        }
        
        glBegin(GL_LINES);
        glVertex3d(e.base.n1.p.x, e.base.n1.p.y, e.base.n1.p.z);
        glVertex3d(e.base.n2.p.x, e.base.n2.p.y, e.base.n2.p.z);
        glEnd();
        
        final boolean showTraversable = !view.getFilters().isFilteringAllOf(TRAVERSABLE_EDGE_FILTER.class);
        final boolean showTrimmed = !view.getFilters().isFilteringAllOf(TRIMMED_EDGE_FILTER.class);
        // Overlays apply only to non-boundary edges, and only when at least one of the two overlay
        // filters is off.
        if (!e.isBoundary() && (showTraversable || showTrimmed))
        {
            OccAgent agent = getSelectedAgent(kb);
            if (agent != null)
            {
                // The shortened edges for this agent's radius are fetched on each call and indexed
                // by edge id; a null entry makes the whole edge count as traversable and
                // suppresses the trimmed overlay.
                SplitEdge[] sedges = kb.getMesh().getShortenedEdges(agent.getGeometryRadius());
                SplitEdge sedge = sedges[e.id];
                
                final BiConsumer<Point3d,Point3d> drawEdgePoints = (p1, p2) -> {
                    glVertex3d(p1.x, p1.y, p1.z);
                    glVertex3d(p2.x, p2.y, p2.z);
                    // Runs inside glBegin(GL_LINES): a degenerate piece still emits its two
                    // vertices, then switches to GL_POINTS for one midpoint and reopens GL_LINES,
                    // so the caller's glEnd stays paired.
                    if (p1.epsilonEquals(p2, 1e-5))
                    {
                        // edge has zero length... glEnd() and call glBegin() again as GL_POINTS
                        // to draw its midpoint as a point
                        glEnd();
                        glBegin(GL_POINTS);
                        Point3d mid = Util3D.getMidPoint(p1, p2);
                        glVertex3d(mid.x, mid.y, mid.z);
                        glEnd();
                        glBegin(GL_LINES);
                    }
                };
                
                final BiDoubleConsumer drawEdge = (t1,t2) ->
                {
                    drawEdgePoints.accept(sedge.get(t1),sedge.get(t2));
                };
                
                // Drawn when there is no split data, or when the split edge reports that it can be
                // travelled.
                if (showTraversable && (sedge == null || sedge.isTravellable()))
                {
                    glLineWidth(bwidth);
                    glPointSize(bwidth);
                    glColor3d(traversableColor.x, traversableColor.y, traversableColor.z);
                    glBegin(GL_LINES);
                    
                    if (sedge == null)
                        drawEdgePoints.accept(e.p1(), e.p2());
                    else
                    {
                        // splits is read as start,end pairs, so an odd length throws
                        // ArrayIndexOutOfBoundsException; with splits {0.1, 0.9} one piece from
                        // 0.1 to 0.9 is drawn.
                        for (int m = 0; m < sedge.splits.length; m += 2)
                            drawEdge.accept(sedge.splits[m], sedge.splits[m + 1]);
                    }
                    glEnd();
                }
                
                if (showTrimmed && sedge != null)
                {
                    glLineWidth(bwidth);
                    glPointSize(bwidth);
                    glColor3d(trimmedColor.x, trimmedColor.y, trimmedColor.z);  
                    glBegin(GL_LINES);
                    
                    // Trimmed pieces are the gaps: 0 up to the first start, each end up to the
                    // next start, and the last end up to 1. With {0.1, 0.9} it draws 0–0.1 and
                    // 0.9–1; with {0, 1} nothing; with no splits, 0–1. The exact comparisons skip
                    // gaps of zero length.
                    double prevt = 0.0;
                    for (int m = 0; m < sedge.splits.length; m += 2)
                    {
                        final double nextt = sedge.splits[m];
                        if (prevt != nextt)
                            drawEdge.accept(prevt,nextt);
                        prevt = sedge.splits[m + 1];
                    }
                    if (prevt != 1.0)
                        drawEdge.accept(prevt,1.0);
                        
                    glEnd();
                }
            }
        }
        
        if (animXform != null)
            glPopMatrix();
        
        glPopAttrib();
    }
    
    @Override
    public void renderTranslucent(GLView view, KB kb, WingedEdge obj)
    {

    }
    
    @Override
    public AABox getBounds(WingedEdge e)
    {
        // The box uses the untransformed base node points, so an animation transform does not move
        // it.
        final AABox bb = new AABox();
        bb.add(e.base.n1.p, e.base.n2.p);
        return bb;
    }
}
