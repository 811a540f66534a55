package inferno.data2;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A vertex in the polygon mesh, just knows where it is, and how to get into its
 * neighboring triangles.
 *
 */
public class Vertex implements Serializable, IIdentifiable
{
        static final long serialVersionUID = 1L;

    public final int id;
    public final Point3d p;                     // coordinate in 3D space
    /**
     * Stays empty until setAdjacency runs, and is restored through readAdjacency because it is
     * transient.
     */
    public transient Tri[] t = new Tri[0];             // adjacent triangles ta, tb, ...

    public Vertex(int id, Point3d p)
    {
        this.id = id;
        this.p = p;
    }

    @Override
    public int getId()
    {
        return id;
    }

    public void setAdjacency(Tri[] adjTri)
    {
        t = adjTri;
    }

    // returns the edge use if it starts at this vertex, otherwise null
    private WingedEdgeUse eu(WingedEdgeUse base) {
        return base.n1() == this
        ? base
        : null ;
    }

    public void writeAdjacency(ObjectOutputStream oos) throws IOException
    {
        oos.writeObject(t);
    }

    public void readAdjacency(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        t = (Tri[])in.readObject();
    }

    @Override
    public String toString()
    {
        // Starts with the default identity string of the object, not the id.
        return super.toString() + ": " + p.toString();
    }
}
