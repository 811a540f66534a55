/*
 * Names the door passage choices: fully open, closed, and four axis-aligned one-way directions,
 * each with an optional unit vector and a localized label. Free vectors and door segments are
 * snapped to the nearest axis direction, and a one-way hint becomes a unit normal to a door
 * segment. For display it builds a small black triangle with an outline, pointing in the one-way
 * direction across the door. getMap supplies the label for each accepted constant.
 */
package merlin.data.egress.geom;

import java.awt.Color;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.egress.IEgressObj;
import merlin.geom.IMerlinDispProps;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.LinkedIdentityHashMap;

public enum EgressDoorDir
{
	ALL(null,Intl.intl("Open"))
	,NONE(null,Intl.intl("Closed"))
	,EAST(new Vector2d(1,0)		,Intl.intl("+X"))
	,WEST(new Vector2d(-1,0)		,Intl.intl("-X"))
	,NORTH(new Vector2d(0,1)		,Intl.intl("+Y"))
	,SOUTH(new Vector2d(0,-1)		,Intl.intl("-Y"))
	;
	public final Vector2d	vec;
	public final String 	name;
	EgressDoorDir(Vector2d vec,String name)
	{
		this.vec=vec;
		this.name=name;
	}
	/**
	 * ALL and NONE map to themselves and the four axis directions swap with their opposites;
	 * default shares ALL's branch.
	 */
	public EgressDoorDir flip()
	{
		switch(this){
		case  NONE: return NONE;
	  default:
		case  ALL:  return ALL;
		case  EAST:	return WEST;
		case  WEST:	return EAST;
		case  NORTH: return SOUTH;
		case  SOUTH: return NORTH;
		}
	}
	/**
	 * Normalizes a copy, so the caller's vector is untouched. x is tested before y, so a diagonal
	 * (1,1), which normalizes to about (0.71,0.71), becomes EAST. A zero vector normalizes to NaN,
	 * fails every test and yields SOUTH.
	 */
	public static EgressDoorDir toDir(Vector2d vec)
	{
		if(vec==null)return ALL;
		vec=new Vector2d(vec);
		vec.normalize();
		if(vec.x>= .5)return EAST;
		if(vec.x<  -.5)return WEST;

		if(vec.y>= .5)return NORTH;
		return SOUTH;
	}
	public Vector2d adjustForDoor(LineSeg doorSeg)
	{
		return adjustForDoor(this.vec,doorSeg);
	}
	/**
	 * Returns the unit XY normal of the door segment on the same side as onewayDir, or null when
	 * there is no direction (ALL or NONE). With tangent (1,0,0), Z cross tangent is (0,1,0); for
	 * SOUTH (0,-1) the dot product is -1, so the result is flipped to (0,-1).
	 */
	public static Vector2d adjustForDoor(Vector2d onewayDir,LineSeg doorSeg)
	{
		if(onewayDir==null)return null;
		Vector3d doorDir=		doorSeg     .getTangent(0,ICurve.Orient.POSITIVE,true);
		Vector3d crossDir=Util3D.cross(GeomConstants.VEC3D_ZPOS, doorDir);
		Vector2d crossDir2d=new Vector2d(crossDir.x,crossDir.y);
		crossDir2d.normalize();
    //flip the cross product if it points opposite the one-way direction
		if  (onewayDir.dot(crossDir2d)<0){
      crossDir2d.negate();
		}
		return crossDir2d;
	}

/////////////////////////////////
//
// Displaying
//
/////////////////////////////////

	public static EgressDoorDir toDir(LineSeg doorSeg,boolean into)
	{
		// into selects the tangent's sense, so passing false reverses the resulting travel
		// direction.
		ICurve.Orient orient=into?ICurve.Orient.POSITIVE:ICurve.Orient.NEGATIVE;
		Vector3d doorDir=	doorSeg.getTangent(0,orient,true);
		// Z cross (a,b,0) gives (-b,a,0), the tangent rotated a quarter turn counterclockwise,
		// which is then snapped by toDir.
		Vector3d travelDir=	Util3D.cross(GeomConstants.VEC3D_ZPOS, doorDir);
		Vector2d dir=new Vector2d(travelDir.x, travelDir.y);
		return    toDir  (dir);
	}
	public static IGeom generateDisplayGeom(IEgressObj src,IMerlinDispProps dispProps, Vector2d onewayDir,Point3d[]boundary, IEgressOccupiable adjRoom1, IEgressOccupiable adjRoom2, PropsBuilder props)
	{
    int doorOpts=dispProps.getDoorDrawOptions();
    //bit 1: draw the one-way direction arrow
    if  (onewayDir!=null && (doorOpts&1)!=0){
      Vector3d onewayDir3d=new Vector3d(onewayDir.x,onewayDir.y,0);
      Vector3d crossDir=			  Util3D.cross(onewayDir3d, Util3D.vector(boundary[boundary.length-2], boundary[boundary.length-1]));
      // The side of the last boundary edge that the direction points to selects adjacent room 2
      // when the sign is positive and room 1 otherwise, and also selects which edge the arrow is
      // based on.
      boolean dirPositive=			crossDir.z>=0;
      IEgressOccupiable adjRoom=	dirPositive?adjRoom2:adjRoom1;
      Point3d p1,p2;
      if	(boundary.length==2){
        p1=boundary[0];
        p2=boundary[1];
      } else {
        if(!dirPositive){
          p1=boundary[0];
          p2=boundary[1];
        } else {
          p1=boundary[2];
          p2=boundary[3];
        }
      }
      // The size is capped at 2 ft converted to meters or half the edge length, so a 1 m edge
      // gives min(0.6096, 0.5) = 0.5.
      double arrowSize=Math.min(Util.feetToMeters(2), .5*p1.distance(p2));
      Point3d center=Util3D.getMidPoint(p1, p2);
      if  (adjRoom!=null){
        // When the adjacent room has a face under the arrow's center, the direction is tilted into
        // that face's plane with its length kept.
        Face adjFace=adjRoom.getModel().findFace(center);
        if	(adjFace!=null){
          final Plane3d alignPlane=adjFace.plane;
          projectAlongZ(onewayDir3d, alignPlane, onewayDir3d,true);
        }
      }
      Vector3d dir=Util3D.vectorN(p1,p2);
      dir.scale(arrowSize*.5);
      // The base spans arrowSize, from center plus dir to center minus dir, and the tip sits half
      // the direction's length times arrowSize from the center.
      Point3d t1=Util3D.add(center,dir);
      Point3d t2=Util3D.add(center,Util3D.scale(onewayDir3d,arrowSize*.5));
      Point3d t3=Util3D.sub(center,dir);
      Triangle t=new Triangle(t1,t2,t3);
      // Raised by 0.003 in z above the boundary points.
      t=t.transform(TransformUtil.translate(0,0,.003).getInfo(),0);
      props.add(new IPrimProps.Face(Color.BLACK,null,0));
      PolyLine outline=new PolyLine(new Point3d[]{t.p1,t.p2,t.p3,t.p1});
      props.add(new IPrimProps.Edge(Color.BLACK,2,IPrimProps.DEF_STIPPLE,0));
      return GeomUtil.group(t,outline);
		} else {
			return EmptyGeom.INSTANCE;
		}
	}
	/**
	 * Solves for the z that makes dir perpendicular to the plane's (x,y,z) coefficients. For dir
	 * (0,1,0) and plane (0,0.6,0.8), z is -0.6/0.8 = -0.75, giving (0,1,-0.75), which reLengthen
	 * rescales to (0,0.8,-0.6). Vertical dirs and dirs already in the plane are copied unchanged.
	 */
	private static Vector3d projectAlongZ(Vector3d result,Plane3d plane, Vector3d dir, boolean reLengthen)
	{
	  if  ((dir.x==0&&dir.y==0) || (plane.x*dir.x + plane.y*dir.y + plane.z*dir.z)==0){
	    result.set(dir.x,dir.y,dir.z);return result;
	  }
	  else {
      // A plane whose z coefficient is zero has no finite solution, so the result is straight up.
      if  (plane.z==0){
        result.set(0,0,1);
        return result;
      }
      double dirz=(-plane.x*dir.x - plane.y*dir.y)/plane.z;
      if  (reLengthen){
        double len=dir.length();
        result.set(dir.x,dir.y,dirz);
        result.normalize();
        result.scale(len);
      }
      else{
        result.set(dir.x,dir.y,dirz);
      }
      return result;
	  }
	}

	public static Map<EgressDoorDir, String>getMap(Predicate<EgressDoorDir>filter)
	{
		// Filled in declaration order of values(), each accepted constant mapped to its localized
		// label.
		Map<EgressDoorDir, String> map=new LinkedIdentityHashMap<>();
		for(EgressDoorDir state:values()){
			if(filter.test(state)){
				map.put(state,state.name);
			}
		}
		return map;
	}
}
