/*
 * Writes one agent's visual state to a native mirror. writeNativeData writes, in a fixed sequence
 * that forms the stream layout: key, visibility, seed, test flag, location, orientation, two
 * display shapes, visibility flags, colors and an animation tag set. Subclasses supply the agent
 * data through the abstract getters. getDisplayShape is called twice, once for a realistic model
 * that may be absent and once for a simple cylinder or polygon. setVisible sends visibility
 * changes straight to the native object as a method call, while update only marks the mirror dirty
 * so the whole record is written again.
 */
package merlin.mv.displays;

import inferno.data2.CommonAnimTags;
import inferno.sim.OccTracker;
import inferno.sim.output.OccVisWriter;

import java.io.IOException;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;

import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

//===========================================================================

public abstract class AAgentDisplay
        extends ANativelyMirrored
        implements IMerlinDisplay, IDisplayable{

    //--- Native interface stuff --------------------
    
    private static final long serialVersionUID=2854184482722444176L;
    
    @Override
    public Class<?> resolveNativeClass(){
        // Returns the abstract base rather than the runtime subclass, so every subclass resolves
        // to the same native class and shares its method ids, such as method_setVisible.
        return AAgentDisplay.class;
    }
    
    @Override
    public IDisplayable[] getDisplayObjs(){
        // The display is its own single displayable, so adding it to a scene adds exactly this
        // object.
        return new IDisplayable[]{this};
    }
    
    //-----------------------------------------------
    
    protected abstract Point3d getLocation();
    protected abstract boolean isTestAgent();
    protected abstract Point3f getColor();
    protected abstract Point3f getGroupColor();
    protected abstract Point3f getGroupTemplateColor();
    protected abstract Point3f getBehaviorColor();
    protected abstract OccProfile getProfile();
    protected abstract long getProfileSeed();
    protected abstract long getOrientSeed();
    protected abstract AgentDisplayType getDisplayType();
    
    /**
     * Narrows each coordinate to float and writes the three together as one float array.
     */
    private static void writef(INativeStream writer,Tuple3d t){
        writer.writeFloats(new float[]{(float)t.x,(float)t.y,(float)t.z});
    }
    
    /**
     * A fresh Random(0) on each call means that, for the same profile and seed, every call starts
     * from the same random state.
     */
    private static IAvatar getHumanAvatar(OccProfile profile,long seed){
        return (profile==null)
                ?null
                :(IAvatar)profile.getDistVal(
                        OccProfile.PROP_OCCMODEL,new Random(0),seed);
    }
    
    /**
     * NONE means no vehicle and gives null; otherwise the model property is returned, whether or
     * not it is a resource avatar.
     */
    private static IAvatar getVehicleAvatar(VehicleShape vehicleShape){
        return (vehicleShape==VehicleShape.NONE)
                ?null
                :vehicleShape.getProperty(VehicleShape.PROP_MODEL);
    }
    
    /**
     * Determine what shape should be used to represent the agent visually.
     */
    private static Pair<OccTracker.ITrackerShape,Boolean> getDisplayShape(
            OccProfile profile,long seed,
            AgentDisplayType dtype,VehicleShape vehicleShape,boolean realistic){

        // The returned Boolean is what writeNativeData sends as the tag set flag and uses to pick
        // tags. In realistic mode, a human resource avatar gives a realistic shape and true.
        // Otherwise, a vehicle resource avatar gives a realistic shape and false, a vehicle
        // without one gives null and false, and no vehicle gives null and whether the type is
        // human. In simple mode, no vehicle gives a cylinder and true, and a vehicle gives a
        // polygon shape and false.
        final boolean human=(dtype==AgentDisplayType.HUMAN);
        // Folding NONE into null lets every later branch test only for null.
        if(vehicleShape==VehicleShape.NONE)
            vehicleShape=null;
        if(realistic){
            if(human){
                final IAvatar havatar=getHumanAvatar(profile,seed);
                if(havatar instanceof ResourceAvatar){

                    // Without a vehicle the human model sits at the origin; inside one it takes
                    // the vehicle's occupant offset in length units.
                    Point3d offset=GeomConstants.PNT3D_ORIGIN;
                    if(vehicleShape!=null)
                        offset=vehicleShape.getProperty(
                                VehicleShape.PROP_OCCAVATAR_OFFSET)
                                        .getPoint3dValue(Geometry.LENGTH_UNIT);

                    return new Pair<>(new OccTracker.RealisticShape(
                            ((ResourceAvatar)havatar).path,offset,true),true);
                }
            }
            if(vehicleShape!=null){
                final IAvatar vavatar=getVehicleAvatar(vehicleShape);
                if(vavatar instanceof ResourceAvatar){
                    return new Pair<>(new OccTracker.RealisticShape(
                            ((ResourceAvatar)vavatar).path,GeomConstants.PNT3D_ORIGIN,false)
                    ,false);
                }
                else
                    return new Pair<OccTracker.ITrackerShape,Boolean>(null,false);
            }
            else
                return new Pair<OccTracker.ITrackerShape,Boolean>(null,human);
        }

        //for cylinder shape, if "human" then it is also upright
        if(vehicleShape==null){
            //use cylinder

            UnitDouble height;
            UnitDouble diam;
            // With no profile, the cylinder has zero diameter and zero height.
            if(profile==null){
                diam=height=new UnitDouble(0,SI.METER);
            }
            else{
                // Diameter and height draw from one Random(0), so the height is sampled from the
                // state left after the diameter draw.
                final Random rand=new Random(0);
                diam=(UnitDouble)profile.getDistVal(OccProfile.PROP_DIAMETER,rand,seed);
                height=(UnitDouble)profile.getDistVal(OccProfile.PROP_HEIGHT,rand,seed);
            }
            final Unit lu=Geometry.LENGTH_UNIT;
            // CylShape is given half the diameter, so a sampled diameter of 0.6 becomes 0.3.
            return new Pair<>(new OccTracker.CylShape(diam.get(lu)*0.5,height.get(lu)),true);
        }
        else{
            double height=vehicleShape.getProperty(VehicleShape.PROP_HEIGHT).get(Geometry.LENGTH_UNIT);
            // A vehicle is shown as a polygon shape built from its body points and its height in
            // length units.
            return new Pair<>(new OccTracker.PolyShape(height,vehicleShape.getBodyPoints()),false);
        }
    }
    
    /**
     * Writes w first, then x, y and z, each narrowed to float.
     */
    private static void writef(INativeStream writer,Quat4d q){
        writer.writeFloat((float)q.w);
        writer.writeFloat((float)q.x);
        writer.writeFloat((float)q.y);
        writer.writeFloat((float)q.z);
    }
    
    /**
     * Computed once, this is the shortest rotation about +Z that carries the occupant rotation
     * reference onto the profile's initial orientation reference.
     */
    private static final Quat4d s_occOrientToInitOrient=
            Util3D.shortestArc(
                    OccVisWriter.OCC_ROT_REF,OccProfile.INIT_ORIENT_REF,
                    GeomConstants.VEC3D_ZPOS,1e-9);
    
    public void writeNativeData(INativeStream writer){

        writer.writeInt(getKey());
        writer.writeBooleans(new boolean[]{d_visible});
        
        final long seed=getProfileSeed();
        writer.writeLong(seed);
        writer.writeBoolean(isTestAgent());
        
        final AgentDisplayType dtype=getDisplayType();
        
        final OccProfile profile=getProfile();
        // The false branch yields profile itself, which is null there, so parentProfile is null
        // whenever profile is.
        final OccProfile parentProfile=
                (profile!=null)?profile.getProfParent():profile;
        
        // This one Random serves both the orientation draw here and the idle animation draw in
        // getTags, so that later draw depends on this one.
        final Random rand=new Random(0);
        
        // With no profile the heading angle is 0, which gives no extra rotation about Z.
        final double angle=(profile!=null)
                ?((UnitDouble)profile.getDistVal(
                        OccProfile.PROP_INIT_ORIENT,rand,getOrientSeed()))
                                .getValue(Geometry.ANGLE_UNIT)
                :0;
        
        final Quat4d initOrientToWorld=Util3D.toQuat(0,0,1,angle);
        
        final Quat4d orient=Util3D.concatenate(
                s_occOrientToInitOrient,
                initOrientToWorld);
        
        final Point3d loc=getLocation();
        writef(writer,loc);
        writef(writer,orient);
        
        // With no profile this is NONE, not null. getDisplayShape treats NONE as no vehicle.
        final VehicleShape vehicleShape=(profile!=null)
                ?profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE)
                :VehicleShape.NONE;

        // Both shapes are always computed. The realistic one may be null; the simple one is a
        // cylinder or polygon and is always written.
        final Pair<OccTracker.ITrackerShape,Boolean> rshape=
                getDisplayShape(profile,seed,dtype,vehicleShape,true);
        final Pair<OccTracker.ITrackerShape,Boolean> cshape=
                getDisplayShape(profile,seed,dtype,vehicleShape,false);

        //never want/allow null shape because this controls what is displayed in
        //RT window
        assert cshape.v1!=null;
        
        // Vehicles always send false here; every other type sends the Boolean from the realistic
        // pair.
        writer.writeBoolean((dtype==AgentDisplayType.VEHICLE)
                ?false
                :rshape.v2);//overide via bool indicating whether to use RT window tag set
        
        // With assertions off, an IOException is printed and writing goes on with the next field.
        try{
            OccVisWriter.writeShape(writer,cshape.v1);
        }
        catch(IOException e){
            assert false;
            e.printStackTrace();
        }
        
        // A presence flag comes before the optional realistic shape, so the reader knows whether a
        // shape follows.
        writer.writeBoolean(rshape.v1!=null);
        if(rshape.v1!=null){
            try{
                OccVisWriter.writeShape(writer,rshape.v1);
            }
            catch(IOException e){
                assert false;
                e.printStackTrace();
            }
        }

        // These two checks test only for a non-null avatar, not for a resource avatar as
        // getDisplayShape does.
        final boolean hasRealHumanAvatar=
                getHumanAvatar(profile,seed)!=null;
        final boolean hasRealVehicleAvatar=
                getVehicleAvatar(vehicleShape)!=null;
        
        final int visFlags=OccVisWriter.getVisFlags(
                dtype==AgentDisplayType.HUMAN,
                hasRealHumanAvatar,
                hasRealVehicleAvatar);
        
        writer.writeInt(visFlags);

        final Point3f c3f=getColor();
        // The base color is written once here and reused as the fallback for each of the next four
        // colors.
        writer.writeFloats(new float[]{c3f.x,c3f.y,c3f.z});

        final Consumer<Point3f> writeColor=color->{
            if(color!=null){
                writer.writeFloats(new float[]{color.x,color.y,color.z});
            }
            else{
                writer.writeFloats(new float[]{c3f.x,c3f.y,c3f.z});
            }
        };

        //When object is not part of any group/behavior, send the default color for it
        //  instead; the streaming end needs that color to turn off an active/selected
        //   outline for the object, which is a pure color mod, so it has to start with
        //    some color.
        writeColor.accept(getGroupColor());
        writeColor.accept(getGroupTemplateColor());
        writeColor.accept(getBehaviorColor());
        //send color derived from occupation aggregate agent class
        writeColor.accept((parentProfile!=null)?parentProfile.getProperty(OccProfile.PROP_COLOR):null);

        // The RT window tag set of a vehicle takes priority over the
        //  occupant's idle animation set.
        final Supplier<Set<String>> getTags=()->{
            // When the flag is false the agent gets the no-animation set. Otherwise, a vehicle's
            // non-empty animation tags come first, then the profile's sampled idle set, then the
            // default upright set when there is no profile.
            if(rshape.v2){
                if(vehicleShape!=VehicleShape.NONE){
                    final Set<String> atags=
                            vehicleShape.getProperty(VehicleShape.PROP_ANIM_TAGS);
                    if(!atags.isEmpty())
                        return atags;//RT window exclusion zone
                }
                return (profile!=null)?
                       (Set<String>)profile.getDistVal(
                               OccProfile.PROP_ANIMS_IDLE,rand,seed):
                       CommonAnimTags.DEFAULT_UPRIGHT.tags;
            }
            else{
                return CommonAnimTags.NO_ANIMATION.tags;
            }
        };
        
        //a tag set governs which animations are 'valid'
        //  if the set is 'no animation', then the agent is fixed to be static
        //  if the set is 'default upright', then the agent is animated according
        //   to simulation movement/velocity
        //  any other tag set represents the exclusion zone for vehicle rendered 
        //   by the render target
        final Set<String> at=getTags.get();
        // The count is written first, then each tag as a string, in the set's iteration order.
        writer.writeInt(at.size());
        at.stream().forEach((s)->writer.writeString(s));
    }
    
    //--- IDisplay part -----------------------------
    
    private static final int method_setVisible=0;
    
    @Override
    public void setSelected(boolean selected){
        // Selection is not mirrored for agents; with assertions off, the call does nothing.
        assert false;//not supported
    }
    
    @Override
    public void setVisible(boolean visible){
        // An unchanged value causes no native call.
        if(d_visible==visible)
            return;

        d_visible=visible;

        // Calls the native method by its id with the new value, instead of marking the whole
        // record dirty.
        Native.manager.execMethod(AAgentDisplay.class,this,
                method_setVisible,new Object[]{visible});
    }
    
    /**
     * Starts true, so a new display is written as visible until setVisible(false) is called.
     */
    private boolean d_visible=true;
    
    @Override
    public void update(){
        //note: everything about visualization is internal to the class and
        //      only invalidated on the construction of an event
        markNativeDirty();
    }
}
