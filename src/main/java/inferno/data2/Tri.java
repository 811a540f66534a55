/*
 * Represents one mesh triangle with its vertices, cached geometry, terrain kind and current speed
 * modifier. The constructor computes center, radius, normal, plane and slope once and registers
 * the triangle with its node. Neighbor links (edge uses and adjacent triangles) are transient;
 * setAdjacency fills them in later, or readAdjacency restores them after deserialization.
 * updateSpeedModifier recomputes the effective modifier from active blockages or the node and
 * reports changes to the KB, and the blocking and impeding queries delegate to that modifier.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.path.PathGen;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point2f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * A triangle that is part of {@link ANode}'s mesh.
 *
 */
public class Tri implements Serializable, IIdentifiable
{
        static final long serialVersionUID = 1L;

    @SuppressWarnings("cast")
    public static enum Terrain
    {
        OPEN("level"),
        STAIR("stair"),
        RAMP("ramp");

        public final String description;

        Terrain(String description) { this.description = description; }

        public boolean isOpen()    { return this.equals(OPEN); }
        public boolean isStair()   { return this.equals(STAIR); }
        public boolean isRamp()    { return this.equals(RAMP); }
    }

    public static enum PointTest
    {
        INSIDE    (true),
        ON_EDGE    (true),
        OUTSIDE  (false)

        ;

        public final boolean positive;
        private PointTest( boolean positive ) { this.positive = positive; }
    }

    /**
     * Bit values for the flags field. testAllFlags(FLAG_NEAR_INVERSE_TRI | FLAG_INVERSE_TRI) is
     * true for flags 3 but false for flags 1, while testAnyFlags with the same mask is true for
     * flags 1.
     */
    public static final int FLAG_NEAR_INVERSE_TRI = 1, FLAG_INVERSE_TRI = 2;

    public final int id;
    public final ANode node;
    public final Vertex[] v;                        // vertices v0, v1, v2
    public final Point2f[] uv;                      // 2D texture coordinates
    /**
     * Entry i pairs with vertex i. The entries stay null until setAdjacency runs, and test reads
     * them.
     */
    public transient WingedEdgeUse[] eu = new WingedEdgeUse[3];        // edges e0, e1, e2
    /**
     * Empty until setAdjacency runs, so isPhysicallyAdjacent finds nothing before then; afterwards
     * a null entry marks a boundary edge.
     */
    public transient Tri[] t = new Tri[0];                                       // adjacent triangles t0, t1, t2

    // Derived data, immutable after creation
    public final double radius;                     // largest distance from the center to a vertex
    public final Point3d center;                    // triangle center point
    public final Vector3d normal;                   // triangle normal vector
    public final Terrain terrain;                   // what kind of geometry is required to be there
    public final Plane3d plane;
    public final double actualSlope;

    public int flags = 0;

    private SpeedModifier d_speedMod;

    // Connections used for path searches
    public transient PathGen.SearchConnection[] searchConnections;

    private transient List<Blockage> d_blockages = Collections.emptyList();

    public Tri(int id, ANode node, Terrain terrain, Vertex v1, Vertex v2, Vertex v3, Point2f[] uv)
    {
        this.id = id;
        this.node = node;
        this.v = new Vertex[] { v1, v2, v3 };
        this.uv = uv;

        this.terrain = terrain;

        center = calcCenter();
        radius = calcRadius();
        normal = calcNormal();
        plane = new Plane3d(v1.p, v2.p, v3.p);
        actualSlope = Util.getSlope(normal);

        // Every triangle starts unimpeded until updateSpeedModifier finds something else.
        d_speedMod = SpeedModifier.IDENTITY;
        node.addMeshElem(this);
    }

    @Override
    public int getId()
    {
        return id;
    }

    /**
     * eu must be filled before t, since adjTri reads eu[ix] to find the neighbor across each flap.
     */
    public void setAdjacency(WingedEdge flap1, WingedEdge flap2, WingedEdge flap3)
    {
        eu[0] = getEdgeUse(flap1, 0);
        eu[1] = getEdgeUse(flap2, 1);
        eu[2] = getEdgeUse(flap3, 2);

        t = new Tri[] { adjTri(0), adjTri(1), adjTri(2) };
    }

    public void setBlockages(List<Blockage> blockages) { d_blockages = blockages; }
    public List<Blockage> getBlockages() { return d_blockages; }

    public boolean testAllFlags(final int flags) { return (this.flags & flags) == flags; }
    public boolean testAnyFlags(final int flags) { return (this.flags & flags) != 0; }

    @SuppressWarnings("cast")
    private WingedEdgeUse getEdgeUse(WingedEdge flap, int ix)
    {
        // The direction is 1 when the edge's base starts at vertex ix and -1 otherwise, so the
        // edge use follows this triangle's own vertex order.
        byte dir = (flap.base.n1 == v[ix]) ? (byte)1 : (byte)-1;
        return new WingedEdgeUse(flap, dir);
    }

    /**
     * Gives the triangle on the other side of the edge, or null for a boundary edge.
     */
    private Tri adjTri(int ix)
    {
        WingedEdge flap = eu[ix].wedge;
        if (flap.isBoundary())
            return null;
        else
            return (this == flap.t1) ? flap.t2 : flap.t1;
    }

    /**
     * Writes the transient links in a fixed order that readAdjacency reads back, so both methods
     * must change together.
     */
    public void writeAdjacency(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(eu);
        oos.writeObject(t);
        oos.writeObject(searchConnections);
        oos.writeObject(d_blockages);
    }

    public void readAdjacency(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        eu = (WingedEdgeUse[])in.readObject();
        t = (Tri[])in.readObject();
        searchConnections = (PathGen.SearchConnection[])in.readObject();
        d_blockages = (List)in.readObject();
    }

    private double calcRadius()
    {
        double d1 = Inter.dist(center, v[0].p);
        double d2 = Inter.dist(center, v[1].p);
        double d3 = Inter.dist(center, v[2].p);
        return Math.max(d1, Math.max(d2, d3));
    }

    public boolean isPhysicallyAdjacent(Tri tri)
    {
        for (Tri adjTri : t)
            if (adjTri == tri) return true;
        return false;
    }

    /**
     * Checks the path-search connections rather than the shared edges held in t.
     */
    public boolean isAdjacent(Tri tri)
    {
        for (PathGen.SearchConnection conn : searchConnections)
            if (conn.tri == tri) return true;
        return false;
    }

    private Point3d calcCenter()
    {
        return Util.triCenter(v[0].p, v[1].p, v[2].p);
    }

    private Vector3d calcNormal()
    {
        return Util.triNormal(v[0].p, v[1].p, v[2].p);
    }

    public SpeedModifier getSpeedModifier()     { return d_speedMod; }
    public void updateSpeedModifier(final KB kb)
    {
        SpeedModifier modifier = null;
        // Among active blockages the one that sorts lowest by compareTo wins: any CONSTANT beats
        // any FACTOR, and a FACTOR of 0.3 beats a FACTOR of 0.5.
        for (Blockage blkg : d_blockages)
            if (blkg.isActive() && ((modifier == null) || (blkg.getSpeedModifier().compareTo(modifier) < 0)))
                modifier = blkg.getSpeedModifier();
        // With no active blockage, the node's own modifier applies.
        if (modifier == null)
            modifier = node.getSpeedModifier();

        if (!d_speedMod.equals(modifier))
        {
            // Blocking state is sampled before and after the swap so the KB learns whether it
            // flipped, not only that the modifier changed.
            final boolean preBlocking = this.isBlocking();

            d_speedMod = modifier;

            final boolean postBlocking = this.isBlocking();

            kb.markTriSpeedModifierDirty(Collections.singleton(this), preBlocking != postBlocking);
        }
    }

    public boolean isBlocking() { return d_speedMod.isBlocking(); }
    public boolean isImpeding() { return d_speedMod.isImpeding(); }
    public boolean isImpeding(double maxVel) { return d_speedMod.isImpeding(maxVel); }

    /**
     * Treats actualSlope as rise per unit of horizontal length: a length of 4 on slope 0.5 rises 2
     * and gives sqrt(16 + 4) ≈ 4.47.
     */
    public double project2dLength(double len2d)
    {
        double rise = actualSlope * len2d;
        return Math.sqrt(len2d * len2d + rise * rise);
    }

    public double getArea()
    {
        return Util.triArea(v[0].p, v[1].p, v[2].p);
    }

    public Point3d getCenter()
    {
        return center;
    }

    public Vector3d getNormal()
    {
        return normal;
    }

    public Plane3d getPlane()
    {
        return plane;
    }

    /**
     * The KB is not consulted. The result is the stair slope from the node's stair data, or 0 when
     * the node has none, not actualSlope.
     */
    public double getSlope(KB kb)
    {
        return (node.stairData != null) ? node.stairData.slope : 0d;
    }

    public AABox getBoundingBox()
    {
        return new AABox(new Point3d[] { v[0].p, v[1].p, v[2].p });
    }

    public boolean hasVert(Vertex vert)
    {
        assert(vert != null);
        return (vert == v[0] || vert == v[1] || vert == v[2]);
    }

    /**
     * Uses only x and y, with an orientation test against each edge in turn. A point passes when
     * no edge puts it on the negative side, so points on an edge count as contained.
     */
    public boolean containsExact(Point3d p) {
        Point3d t1 = v[0].p;
        Point3d t2 = v[1].p;
        Point3d t3 = v[2].p;
        return PreciseGeom.orient2d(t1.x, t1.y, t2.x, t2.y, p.x, p.y) >= 0d
            && PreciseGeom.orient2d(t2.x, t2.y, t3.x, t3.y, p.x, p.y) >= 0d
            && PreciseGeom.orient2d(t3.x, t3.y, t1.x, t1.y, p.x, p.y) >= 0d;
    }

    /**
     * Returns OUTSIDE at the first edge whose side is negative. A zero side on any edge, judged
     * within tol, gives ON_EDGE if no edge rejects the point.
     */
    public PointTest test( Point3d p, double tol )
    {
        boolean onEdge = false;
        for ( int m = 0; m < 3; m++ )
        {
            double side = eu[m].whichSide( p, tol );
            if ( side < 0d )
                return PointTest.OUTSIDE;
            onEdge |= (side == 0d);
        }
        return onEdge ? PointTest.ON_EDGE : PointTest.INSIDE;
    }

    @Override
    public String toString()
    {
        return "TRI[" + v[0].p + "," + v[1].p + "," + v[2].p + "]" + terrain;
    }
}
