package merlin.geom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Gets rotation/translation transform matrices that map two meshes onto each other.
 */
public class MeshTransformMapper
{

    /**
     * Accumulates a count of each mesh instance as meshes get added.
     */
    private static Map<MeshHash, Pair<Mesh, Integer>> s_instanceCount = new HashMap<>();

    /**
     * Accumulates information about a new mesh instance.
     * 
     * @param mesh
     *            the new mesh
     */
    private static void addMesh( Mesh mesh )
    {
        // Meshes that compare equal share one key; the first mesh seen is kept and its count
        // incremented.
        s_instanceCount.compute( new MeshHash( mesh ), ( mh, pair ) -> {
            if( pair == null )
                return new Pair<>( mesh, 1 );
            else
                return new Pair<>( pair.v1, pair.v2 + 1 );
        } );
    }

    /**
     * Prints the mesh instance accumulator.
     */
    public static void printInstanceCounts()
    {
        s_instanceCount.entrySet().stream().sorted( ( e1, e2 ) -> {
            // Sorted by instance count times index count, largest first; e.g. 3 instances of 300
            // indices rank 900.
            int count1 = e1.getValue().v2 * e1.getValue().v1.indices.length;
            int count2 = e2.getValue().v2 * e2.getValue().v1.indices.length;
            // Subtraction is used as the comparator; very large products could overflow int and
            // misorder.
            return count2 - count1;
        } ).forEachOrdered( e -> System.out.println( e.getKey() + "=" + e.getValue().v2 ) );
    }

    /**
     * Used to store meshes in the accumulator static map.
     */
    private static class MeshHash
    {
        public final Mesh mesh;

        public MeshHash( Mesh mesh )
        {
            this.mesh = mesh;
        }

        @Override
        public int hashCode()
        {
            // Uses only fields that equal compares exactly, so meshes that map onto each other by
            // a transform share a hash.
            return mesh.primtype + Arrays.hashCode( mesh.indices ) + mesh.vertices.length;
        }

        @Override
        public boolean equals( Object obj )
        {
            return obj instanceof MeshHash && ( (MeshHash)obj ).mesh.primtype == mesh.primtype
                    && ( (MeshHash)obj ).mesh.vertices.length == mesh.vertices.length
                    && Arrays.equals( ( (MeshHash)obj ).mesh.indices, mesh.indices )
                    && getMappingTransform( ( (MeshHash)obj ).mesh, mesh ) != null;
        }

        /**
         * Tests whether the line segment lengths of each primitive match
         * between two meshes.
         * 
         * @param mesh1
         *            first mesh
         * @param mesh2
         *            second mesh
         * @return true if match, false if not
         */
        private static boolean lengthsMatch( Mesh mesh1, Mesh mesh2 )
        {
            // Only primitive types 2 and 3 are compared; any other type never matches.
            if( ( mesh1.primtype == 2 ) || ( mesh1.primtype == 3 ) )
            {
                int vpp = mesh1.getNumVertsPerPrim();
                for( int i = 0; i < mesh1.indices.length; i += vpp )
                {
                    for( int j = 0; j < vpp; j++ )
                    {
                        // match length of line segment
                        Point3d m1p1a = mesh1.vertices[mesh1.indices[j]];
                        // Indices are taken modulo vpp from the start of the index array, so only
                        // the first primitive's edges are compared on each outer pass.
                        Point3d m1p2a = mesh1.vertices[mesh1.indices[( j + 1 ) % vpp]];
                        Point3d m2p1a = mesh2.vertices[mesh2.indices[j]];
                        Point3d m2p2a = mesh2.vertices[mesh2.indices[( j + 1 ) % vpp]];

                        double dist1 = m1p1a.distance( m1p2a );
                        double dist2 = m2p1a.distance( m2p2a );
                        if( !theUtil.eq( dist1, dist2, 1e-6 ) )
                            return false;

                        // match angle between line segments
                        Point3d m1p3a = mesh1.vertices[mesh1.indices[( j + 2 ) % vpp]];
                        Point3d m2p3a = mesh2.vertices[mesh2.indices[( j + 2 ) % vpp]];

                        Vector3d m1v1 = Util3D.vector( m1p1a, m1p2a );
                        Vector3d m1v2 = Util3D.vector( m1p2a, m1p3a );
                        double angle1 = m1v1.angle( m1v2 );

                        Vector3d m2v1 = Util3D.vector( m2p1a, m2p2a );
                        Vector3d m2v2 = Util3D.vector( m2p2a, m2p3a );
                        double angle2 = m2v1.angle( m2v2 );

                        if( !theUtil.eq( angle1, angle2, 1e-6 ) )
                            return false;
                    }
                }
                return true;
            }
            else
            {
                return false;
            }
        }

        /**
         * Gets the rotation/translation matrix that translates and rotates the
         * vertices of mesh1 onto the positions of mesh2.
         * 
         * @param mesh1
         *            first mesh
         * @param mesh2
         *            second mesh
         * @return matrix or null if it doesn't match
         */
        private static Matrix4d getMappingTransform( Mesh mesh1, Mesh mesh2 )
        {
            // Null only when neither mesh has primitive type 2.
            if( mesh1.primtype != 2 && mesh2.primtype != 2 )
                return null;

            Matrix4d xform = calcMappingTransform( mesh1, mesh2 );

            for( int i = 0; i < mesh1.vertices.length; i++ )
            {
                Point3d m1p = mesh1.vertices[i];
                Point3d m2p = mesh2.vertices[i];

                Point3d xformedp = Util3D.xform( xform, m1p );
                double err = xformedp.distance( m2p );
                // Each vertex must land within 1e-6 of its counterpart, index for index.
                if( theUtil.gt0( err, 1e-6 ) )
                    return null;
            }

            return xform;
        }

        /**
         * Gets the rotation/translation matrix that translates and rotates the
         * vertices of mesh1 onto the positions of mesh2.
         * 
         * @param mesh1
         *            first mesh
         * @param mesh2
         *            second mesh
         * @return xform matrix
         */
        private static Matrix4d calcMappingTransform( Mesh mesh1, Mesh mesh2 )
        {
            // algorithm:
            // 1. build a frame matrix from the first non-degenerate triangle of each mesh.
            // 2. map the frame of mesh1 onto the frame of mesh2, translating by the
            //    first vertex of each mesh.
            //

            int vpp = mesh1.getNumVertsPerPrim();

            BiFunction<Mesh, Integer, Matrix4d> triGen = ( m1, primIx ) -> {
                int ioffset = vpp * primIx;
                Point3d offset = m1.vertices[m1.indices[ioffset]];
                // The triangle is shifted so its first vertex is at the origin; its two edges and
                // their cross product form the frame columns.
                Point3d[] tri = { GeomConstants.PNT3D_ORIGIN,
                        Util3D.sub( m1.vertices[m1.indices[ioffset + 1]], offset ),
                        Util3D.sub( m1.vertices[m1.indices[ioffset + 2]], offset ) };

                Vector3d lx = Util3D.vector( tri[0], tri[1] );
                Vector3d ly = Util3D.vector( tri[0], tri[2] );
                Vector3d lz = Util3D.cross( lx, ly );

                // Collinear edges give a zero normal; the exception makes the caller try the next
                // triangle.
                if( lz.equals( GeomConstants.VEC3D_ZERO ) )
                    throw new IllegalArgumentException();

                Matrix4d mat = new Matrix4d( lx.x, ly.x, lz.x, 0, lx.y, ly.y, lz.y, 0, lx.z, ly.z,
                        lz.z, 0, 0, 0, 0, 1 );
                return mat;
            };

            Matrix4d M = null;
            Matrix4d N = null;

            // get normalized triangle matrix for both for the first good
            // triangle pair
            int numPrims = mesh1.indices.length / vpp;
            for( int pix = 0; pix < numPrims; pix++ )
                try
                {
                    Matrix4d m = triGen.apply( mesh1, pix );
                    // Inverting a singular frame may also throw, and is caught the same way.
                    m.invert();
                    Matrix4d n = triGen.apply( mesh2, pix );
                    M = m;
                    N = n;
                    // The same primitive index is used in both meshes, so their index layouts must
                    // correspond.
                    break;
                }
                catch( Throwable e )
                {
                    // not a usable triangle pair; try the next one
                }

            // When no triangle pair works, only a warning is printed and a pure translation is
            // returned.
            if( M == null || N == null )
                System.err.println( "Could not find a rotation mapping matrix between meshes." );

            Point3d m1p1 = mesh1.vertices[mesh1.indices[0]];
            Point3d m2p1 = mesh2.vertices[mesh2.indices[0]];
            Matrix4d result = Util.translateMat( m2p1.x, m2p1.y, m2p1.z );

            if( N != null && M != null )
            {
                // Applied right to left: move mesh1's first vertex to the origin, undo its frame,
                // apply mesh2's frame, then move to mesh2's first vertex.
                result.mul( N );
                result.mul( M );
            }

            result.mul( Util.translateMat( -m1p1.x, -m1p1.y, -m1p1.z ) );

            return result;
        }

        /**
         * Gets a translation/rotation matrix that maps a pair of non-parallel
         * edges of mesh1 onto the matching edges of mesh2.
         * 
         * @param mesh1
         *            first mesh
         * @param mesh2
         *            second mesh
         * @return xform matrix
         */
        @SuppressWarnings( "unused" )
        private static Matrix4d calcMappingTransform2( Mesh mesh1, Mesh mesh2 )
        {
            // algorithm:
            // 1. translate for one of the points in one mesh.
            // 2. rotate one of the edges in on mesh to match up with the other
            //

            int vpp = mesh1.getNumVertsPerPrim();

            // default reference points
            Point3d m1p1 = mesh1.vertices[mesh1.indices[0]];
            Point3d m1p2 = mesh1.vertices[mesh1.indices[1]];

            Point3d m2p1 = mesh2.vertices[mesh2.indices[0]];
            Point3d m2p2 = mesh2.vertices[mesh2.indices[1]];

            // select two reference points and get directions
            outer: for( int i = 0; i < mesh1.indices.length; i += vpp )
            {
                for( int j = 0; j < vpp; j++ )
                {
                    // look for edges that are not parallel
                    Point3d m1p1a = mesh1.vertices[mesh1.indices[j]];
                    Point3d m1p2a = mesh1.vertices[mesh1.indices[( j + 1 ) % vpp]];
                    Point3d m2p1a = mesh2.vertices[mesh2.indices[j]];
                    Point3d m2p2a = mesh2.vertices[mesh2.indices[( j + 1 ) % vpp]];

                    Vector3d m1v = Util3D.vector( m1p1a, m1p2a );
                    Vector3d m2v = Util3D.vector( m2p1a, m2p2a );

                    Vector3d axis = Util3D.cross( m1v, m2v );

                    // Edges are accepted only if not parallel within 1e-6; otherwise the first
                    // edge of each mesh is kept.
                    if( !axis.epsilonEquals( GeomConstants.VEC3D_ZERO, 1e-6 ) )
                    {
                        m1p1 = m1p1a;
                        m1p2 = m1p2a;
                        m2p1 = m2p1a;
                        m2p2 = m2p2a;
                        break outer;
                    }
                }
            }

            Vector3d m1v = Util3D.vector( m1p1, m1p2 );
            Vector3d m2v = Util3D.vector( m2p1, m2p2 );

            Vector3d axis = Util3D.cross( m1v, m2v );

            double angle = Util3D.angle( m1v, m2v, axis );

            Matrix4d xform = new Matrix4d();
            xform.setIdentity();
            xform.mul( Util.translateMat( m2p1.x, m2p1.y, m2p1.z ) );
            xform.mul( Util.rotMat( axis.x, axis.y, axis.z, angle ) );
            xform.mul( Util.translateMat( -m1p1.x, -m1p1.y, -m1p1.z ) );

            return xform;
        }

        @Override
        public String toString()
        {
            // Shows the mesh's own hash code, not this key's.
            return String.format( "[MeshHash: %d, type=%d, icount=%d]", mesh.hashCode(),
                    mesh.primtype, mesh.indices.length );
        }
    }
}
