/*
 * Snap constraint that keeps snaps on occupiable room surfaces and uses an optional backup
 * constraint when no room surface is hit. Every snap method holds the model's read lock while it
 * searches. The default filter accepts face hits with a non-zero face normal; callers can pass
 * their own predicate.
 */
package merlin.mv.tools;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/** 
 * Constrains a snap to only happen on occupiable room surfaces.
 */
public class RoomSnapConstraint implements ISnapConstraint {
    
    public final MerlinData md;
    /**
     * May be null, in which case failed room snaps end with null or an empty result.
     */
    public final ISnapConstraint backupConstraint;
    public final Predicate<IsectInfo> snapFilter;
    
    public RoomSnapConstraint(MerlinData md, ISnapConstraint backupConstraint) {
        
        // Default filter: the hit must come from a face, and have a face normal whose squared
        // length is above zero.
        this(md, backupConstraint, (isect) -> isect.searchType.fromFace 
                && isect.getFaceNormal != null 
                && ((Vector3d) isect.getFaceNormal.get()).lengthSquared() > 0.0);
    }
    
    public RoomSnapConstraint(MerlinData md, ISnapConstraint backupConstraint, Predicate<IsectInfo> snapFilter)
    {
        this.md = md;
        this.backupConstraint = backupConstraint;
        this.snapFilter = snapFilter;
    }
    
    @Override
    public Pair<Point3d, Collection<IsectInfo>> snapRay(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir) {

        // try-with-resources releases the read lock even if the search throws.
        try(MerlinData.ReadLock lock = md.lockRead()) {  
            Collection<IsectInfo> iis = findRoomIsects(validateProgress, rayBegin, rayDir);
            if (iis.isEmpty()) {
                // With no room hit, the backup decides the result, or null is returned when there
                // is no backup.
                return (backupConstraint != null) ? backupConstraint.snapRay(validateProgress, rayBegin, rayDir) : null;
            }
            else {
                // The snapped location is the first hit's point, in the order findRoomIsects
                // returns them.
                final Point3d rayPoint = iis.iterator().next().isectPoint;
                return new Pair<>(rayPoint, iis);
            }
        }
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Point3d p) {
        
        try(MerlinData.ReadLock lock = md.lockRead()) {  
            // A single point is snapped by casting straight down (-Z) from it.
            Collection<IsectInfo> isects = findRoomIsects(validateProgress, p, GeomConstants.VEC3D_ZNEG);
            if (!isects.isEmpty()) {
                return isects;
            }
            // Unlike snapRay, this returns an empty list rather than null when nothing is found.
            return (backupConstraint != null) ? backupConstraint.snapPoint(validateProgress, p) : Collections.emptyList();
        }
    }

    @Override
    public Collection<IsectInfo> snapPoint(Runnable validateProgress, Collection<IsectInfo> snaps, Vector3d projectionDir) {
        
        try(MerlinData.ReadLock lock = md.lockRead()) {  
                       
            // Existing snaps on occupiable objects that pass snapFilter are kept as they are;
            // validateProgress runs once for each snap checked.
            Collection<IsectInfo> roomSnaps = theUtil.preFilter(snaps, IsectInfo.class, (IsectInfo snap) -> {
                validateProgress.run();
                return (snap.obj instanceof IEgressOccupiable && snapFilter.test(snap)); });
            if (!roomSnaps.isEmpty()) {
                return roomSnaps;
            } 
            
            Vector3d searchDir = (projectionDir != null) ? projectionDir : GeomConstants.VEC3D_ZNEG;
            // Otherwise a new cast starts at the first snap's point, along projectionDir or down
            // by default. snaps must be non-empty here, since next() throws on an empty
            // collection.
            Collection<IsectInfo> roomIsects = findRoomIsects(validateProgress, snaps.iterator().next().isectPoint, searchDir);
            if (!roomIsects.isEmpty()) {
                return roomIsects;
            }
            else if (backupConstraint != null) {
                roomIsects = backupConstraint.snapPoint(validateProgress, snaps, projectionDir);
                if (!roomIsects.isEmpty()) {
                    return roomIsects;
                }
                // If the backup finds nothing too, the original unfiltered snaps are returned.
                return snaps;
            }
            else {
                // Without a backup, a failed search gives an empty list.
                return Collections.emptyList();
            }
        }
    }
    
    private Collection<IsectInfo> findRoomIsects(Runnable validateProgress, Point3d rayBegin, Vector3d rayDir) {
        
        return RoomToolUtil.findRoomIsects(md, validateProgress, rayBegin, rayDir);
    }

    @Override
    public ISnapConstraint transform(Matrix4d xform) {
        
        // The matrix is ignored and this same instance is returned.
        return this;
    }
}
