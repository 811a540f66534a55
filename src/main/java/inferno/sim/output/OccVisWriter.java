/*
 * Writes simulation frames into a visualization stream for the viewer. For each frame, the active
 * agents and their relations are diffed against an OccTracker and a RelationTracker. Any changes
 * go as a packet into an interleaved agent-data block, and a positional update for every tracked
 * agent then goes to the main stream, followed by a frame index entry. The tracker assigns the ids
 * for shapes, groups, behaviors, profiles and animation info, and both agent descriptors and
 * per-frame records refer to these by id. An agent that has a vehicle body is written twice, once
 * as itself and once under its vehicle id.
 */
package inferno.sim.output;

import inferno.data2.Occupant;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.ai.ControlledOccGoal;
import inferno.data2.ai.IGoal;
import inferno.sim.BehaviorSim;
import inferno.sim.IRelation;
import inferno.sim.KB;
import inferno.sim.ObjectTracker;
import inferno.sim.OccAgent;
import inferno.sim.OccGroup;
import inferno.sim.OccTracker;
import inferno.sim.OccTracker.CylShape;
import inferno.sim.OccTracker.IPolyShape;
import inferno.sim.OccTracker.ITrackerObj;
import inferno.sim.OccTracker.ITrackerShape;
import inferno.sim.OccTracker.ITrackerSharedObj;
import inferno.sim.OccTracker.RealisticShape;
import inferno.sim.OccTracker.TrackedAnimInfo;
import inferno.sim.OccTracker.TrackedBehavior;
import inferno.sim.OccTracker.TrackedGroup;
import inferno.sim.OccTracker.TrackedProfile;
import inferno.sim.OccTracker.ValueChanges;
import inferno.sim.VehicleBody;

import java.awt.Color;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Color3b;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Writes events from a simulation into a viz file suitable for use with the viewer. This variant
 * supports two-layer vehicle visualization.
 * 
 */
public class OccVisWriter extends AVisWriter implements Serializable {
  static final long serialVersionUID=1;
  /**
   * Block size handed to the InterleavedBlockWriter that holds the agent-data packets.
   */
  private static final int DEFAULT_AGENT_BLOCK_SIZE=134*1000;
  
  /**
   * VERSION and FLAGS are passed, with the file name, to the AVisWriter constructor.
   */
  private static final int VERSION=21;
  private static final int FLAGS=0;
  
  /**
   * Property keys for writeAgentDesc: each property is an int key followed by its value, and
   * OCCPROP_DONE ends the list.
   */
  public static final int OCCPROP_DONE=0;
  public static final int OCCPROP_RADIUS=1;
  
  @Deprecated
  public static final int OCCPROP_COLOR=2;
  
  public static final int OCCPROP_SEED=3;
  public static final int OCCPROP_MODELID=4;
  public static final int OCCPROP_HEIGHT=5;
  public static final int OCCPROP_OPTIONS=6;
  public static final int OCCPROP_MAXVEL=7;
  public static final int OCCPROP_SHAPE=8;
  public static final int OCCPROP_VISIBILITY=9;
  public static final int OCCPROP_VIRTUALID=10;
  @Deprecated
  public static final int OCCPROP_GROUP_COLOR=11;
  @Deprecated
  public static final int OCCPROP_GROUP_TEMPLATE_COLOR=12;
  @Deprecated
  public static final int OCCPROP_BEHAVIOR_COLOR=13;
  @Deprecated
  public static final int OCCPROP_PROFILE_COLOR=14;
  /// Whether an occupant has a human skeleton
  public static final int OCCPROP_IS_HUMANOID=15;
  /// A different occupant shape used when rendering
  public static final int OCCPROP_REALISTIC_SHAPE=16;
  
  /**
   * Each constant's ordinal is a bit position in the visibility flags built by getFlags, so
   * reordering them changes the meaning of flags already written.
   */
  public enum ViewType {  
    VT_MD5_GENERIC,
    VT_MD5_CASUAL,
    VT_SIMPLE_DISKS,
    VT_SIMPLE_SPHERES,
    VT_SIMPLE_CYL,
    VT_MARKER_DIAMOND,
    VT_MARKER_FLAG;
  };
  
  /**
   * ORs one bit per type, 1 shifted by the ordinal; for example VT_MD5_GENERIC (0) and
   * VT_MD5_CASUAL (1) give 1|2 = 3.
   */
  private static int getFlags(ViewType... types)
  {
    int flags=0;
    for(ViewType vt : types)
      flags|=1<<vt.ordinal();
    return flags;
  }
  
  /**
   * Ordinals 2 to 6 give 4+8+16+32+64 = 124; -1 sets every bit and 0 sets none.
   */
  public static final int VIS_HUMAN_NO_H_AVATAR_NO_V_AVATAR=getFlags(ViewType.VT_MARKER_DIAMOND,ViewType.VT_MARKER_FLAG,ViewType.VT_SIMPLE_CYL,ViewType.VT_SIMPLE_DISKS,ViewType.VT_SIMPLE_SPHERES);
  public static final int VIS_HUMAN_NO_H_AVATAR_V_AVATAR=-1;
  public static final int VIS_HUMAN_H_AVATAR_NO_V_AVATAR=-1;
  public static final int VIS_HUMAN_H_AVATAR_V_AVATAR=-1;
  public static final int VIS_VEHICLE_NO_H_AVATAR_NO_V_AVATAR=0;
  public static final int VIS_VEHICLE_NO_H_AVATAR_V_AVATAR=0;
  public static final int VIS_VEHICLE_H_AVATAR_NO_V_AVATAR=0;
  /**
   * VT_MD5_CASUAL and VT_MD5_GENERIC give 3.
   */
  public static final int VIS_VEHICLE_H_AVATAR_V_AVATAR=getFlags(ViewType.VT_MD5_CASUAL,ViewType.VT_MD5_GENERIC);
  
  /**
   * The case with both avatars is tested first, so the single-avatar branches are reached only
   * when one flag is false.
   */
  public static int getHumanoidFlags(boolean hasAvatar,boolean hasVehicleAvatar) {
    if(hasAvatar&&hasVehicleAvatar)
      return VIS_HUMAN_H_AVATAR_V_AVATAR;
    if(hasAvatar)
      return VIS_HUMAN_H_AVATAR_NO_V_AVATAR;
    if(hasVehicleAvatar)
      return VIS_HUMAN_NO_H_AVATAR_V_AVATAR;
    return VIS_HUMAN_NO_H_AVATAR_NO_V_AVATAR;
  }
  
  public static int getVehicleFlags(boolean hasAvatar,boolean hasVehicleAvatar) {
    if(hasAvatar&&hasVehicleAvatar)
      return VIS_VEHICLE_H_AVATAR_V_AVATAR;
    if(hasAvatar)
      return VIS_VEHICLE_H_AVATAR_NO_V_AVATAR;
    if(hasVehicleAvatar)
      return VIS_VEHICLE_NO_H_AVATAR_V_AVATAR;
    return VIS_VEHICLE_NO_H_AVATAR_NO_V_AVATAR;
  }
  
  /**
   * forHuman selects the human table; the private overload below derives it as the negation of
   * forVehicle.
   */
  public static int getVisFlags(boolean forHuman,boolean hasRealHumanAvatar,boolean hasRealVehicleAvatar) {
    if(forHuman)
      return getHumanoidFlags(hasRealHumanAvatar,hasRealVehicleAvatar);
    return getVehicleFlags(hasRealHumanAvatar,hasRealVehicleAvatar);
  }
  
  /**
   * Bit in the OCCPROP_OPTIONS value, set when the occupant's behavior holds a ControlledOccGoal.
   */
  public static final int OPT_CONTROLLED=1;
  
  /**
   * Bit in the per-frame status byte, set while the agent is awaiting assistance.
   */
  public static final byte STATE_NEEDS_ASSISTANCE=0x1;

  /**
   * Reference direction for convertRotation: an agent facing this way gets the rotation that
   * shortestArcN gives from this vector to itself.
   */
  public static final Vector3d OCC_ROT_REF=GeomConstants.VEC3D_YNEG;
  
  /**
   * Keeps agent and tracked-object ids across frames; beginUpdate and endUpdate bracket each
   * frame.
   */
  private final OccTracker d_occs;
  /**
   * Diffs each frame's relation set against the previous one to produce the added and removed
   * relations.
   */
  private final RelationTracker d_relations;
  /**
   * Agent-data packets are written here rather than to the main stream from getStream().
   */
  private final AVisWriter.InterleavedBlockWriter d_agentDataBlockWriter;
  
  /**
   * The ordinal is written as the int shape tag in writeShape, so the order must match what the
   * reader expects.
   */
  private enum ShapeType {
    POLY,
    CYL,
    REALISTIC,
  };

  public OccVisWriter(String filename,KB kb) throws FileNotFoundException
  {
    super(filename,VERSION,FLAGS);
    d_occs=new OccTracker(kb);
    d_relations=new RelationTracker();
    d_agentDataBlockWriter=new AVisWriter.InterleavedBlockWriter(this,DEFAULT_AGENT_BLOCK_SIZE);
  }

  /**
   * The default field restore has to run first, because the block writer is only available after
   * it; deserialize() is then called on the restored writer.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    d_agentDataBlockWriter.deserialize();
  }

  @Override
  protected void writeCustomHeaderData(KB kb,DataOutputStream oos) throws IOException
  {
    // Adds no header bytes of its own; it only initializes the agent-data block writer when the
    // header is written.
    d_agentDataBlockWriter.init();
  }
  
  /**
   *  Writes out a single frame
   *  
   * @param kb
   * @param t
   * @param activeAgents
   */
  public void writeFrame(KB kb,double t,List<OccAgent> activeAgents)
  {
    DataOutputStream oos=getStream();
    try {
      // Calculate relations
      Set<Relation> relations=getRelations(activeAgents);
      
      // Get lists of changed items
      List<OccAgent> added=new ArrayList<>();
      List<OccAgent> removed=new ArrayList<>();
      List<Relation> addedRelations=new ArrayList<>();
      List<Relation> removedRelations=new ArrayList<>();
      // Fills added and removed by comparing with the agents of the previous frame, and returns
      // the new tracked objects and the vehicle proxies that were added or removed.
      OccTracker.Changes changes=d_occs.beginUpdate(activeAgents,added,removed);
      d_relations.beginUpdate(relations,addedRelations,removedRelations);
      
      // Generate agent data packet with changed items
      writeAgentData(t,added,removed,changes,addedRelations,removedRelations);
      
      // Write frame used to agent data update
      long frameix=getPos();
      writeAgentUpdate(oos,d_occs,t,d_occs.getObjs());
      writeFrameIx(t,frameix);
      
      // Forget removed object
      d_occs.endUpdate(removed);
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Packet layout: a status byte, the time as a float, new tracked objects, added agents, removed
   * agents, changed agents, added relations and removed relations.
   */
  private void writeAgentData(double time,List<OccAgent> added,List<OccAgent> removed,OccTracker.Changes changes,List<Relation> addedRelations,List<Relation> removedRelations) throws IOException
  {
    if(added.isEmpty()&&removed.isEmpty()&&changes.isEmpty())
      return;
    
    d_agentDataBlockWriter.beginWrite();
    // DataOutputStream has no buffer of its own, so each write reaches the block writer at its
    // current position; the position patching below depends on this.
    DataOutputStream oos=new DataOutputStream(d_agentDataBlockWriter);
    
    long statusPos=d_agentDataBlockWriter.getPos();
    
    // Status byte: packet still being written
    oos.writeByte(0);
    oos.writeFloat((float) time);
    // New tracked objects come first, so the shape ids used by the agent descriptors that follow
    // are already defined in the same packet.
    writeTrackedObjs(oos,d_occs,changes.addedTrackedObjs);
    writeAgentsAdded(oos,d_occs,added,changes.addedVehicleProxies);
    writeAgentsRemoved(oos,d_occs,removed,changes.removedVehicleProxies);
    writeAgentsChanged(oos,d_occs);
    writeRelationsAdded(oos,addedRelations);
    writeRelationsRemoved(oos,removedRelations);

    // Go back and mark the packet as complete
    long curPos=d_agentDataBlockWriter.getPos();
    // Seeks back to write the completion byte, then restores the end position so that endWrite
    // sees the full packet length.
    d_agentDataBlockWriter.setPos(statusPos);
    oos.writeByte(1);
    d_agentDataBlockWriter.setPos(curPos);
    
    d_agentDataBlockWriter.endWrite();
  }

  /**
   * Doubles are narrowed to floats, giving three 4-byte values.
   */
  private static void writePoint(DataOutput os,Point3d p) throws IOException
  {
    os.writeFloat((float) p.x);
    os.writeFloat((float) p.y);
    os.writeFloat((float) p.z);
  }

  /**
   * Layout: a name string, an int shape tag, then fields by type: a cylinder has radius and
   * height; a polygon has height, a point count and x,y per point (z is dropped); a realistic
   * shape has a model string, an offset point and an isHuman flag. A square footprint, for
   * example, writes the count 4 followed by 8 floats.
   */
  public static void writeShape(DataOutput os,ITrackerShape shape) throws IOException
  {
    // TODO: name (always empty for now)
    String name="";
    writeString(os,name);

    if(shape instanceof CylShape)
    {
      os.writeInt(ShapeType.CYL.ordinal());

      CylShape cyl=(CylShape) shape;
      os.writeFloat((float) cyl.radius);
      os.writeFloat((float) cyl.height);
    }
    else if(shape instanceof IPolyShape)
    {
      os.writeInt(ShapeType.POLY.ordinal());

      IPolyShape poly=(IPolyShape) shape;
      os.writeFloat((float) poly.getHeight());
      
      Point3d[] points=poly.getPoints();
      os.writeInt(points.length);
      for(Point3d p : points) {
        os.writeFloat((float) p.x);
        os.writeFloat((float) p.y);
      }
    }
    else if(shape instanceof RealisticShape)
    {
      os.writeInt(ShapeType.REALISTIC.ordinal());
      
      RealisticShape rshape=(RealisticShape) shape;
      writeString(os,rshape.model);
      writePoint(os,rshape.offset);
      os.writeBoolean(rshape.isHuman);
    }
    else
      assert(false);
  }
  
  private static void writeSharedObj(DataOutput os,ITrackerSharedObj obj) throws IOException
  {
    // Write name
    writeString(os,obj.getName());
    
    // Count non-null colors
    int maxcolors=obj.getMaxNumColors();
    List<Object> colors=new ArrayList<>();
    int ncolors=0;

    for(int m=0;m<maxcolors;++m)
    {
      Object color=obj.getColor(m);
      colors.add(color);
      if(color!=null)
        ++ncolors;
    }
    
    // Write non-null colors
    os.writeInt(ncolors);
    for(int m=0;m<maxcolors;++m)
    {
      Object c=colors.get(m);
      writeColor(os,m,c);
    }
  }
  
  /**
   * Writes the name, the group color under key 0 and the template color under key 1 (falling back
   * to the group color when there is none), then the social-distance flag.
   */
  private static void writeGroup(DataOutput os,TrackedGroup obj) throws IOException
  {
    // Write name
    writeString(os,obj.getName());
    writeColor(os,0,((OccGroup) obj.obj).color);
    writeColor(os,1,((OccGroup) obj.obj).templateColor!=null ? ((OccGroup) obj.obj).templateColor : ((OccGroup) obj.obj).color);
    os.writeBoolean(((OccGroup) obj.obj).respectSocialDist);
  }
  
  /**
   * Writes the state's nvalue as one byte, then the tag count, then each tag as a string.
   */
  private static void writeAnimInfo(DataOutput os,TrackedAnimInfo animInfo) throws IOException
  {
    os.writeByte(animInfo.state.nvalue);
    os.writeInt(animInfo.tags.size());
    for(String tag : animInfo.tags)
      writeString(os,tag);
  }
  
  /**
   * Writes a set of new tracked objects.
   * 
   * @param os
   * @param objs
   * @throws IOException
   */
  public static void writeTrackedObjs(DataOutput os,OccTracker tracker,Collection<? extends ITrackerObj> objs) throws IOException
  {
    os.writeInt(objs.size());
    for(ITrackerObj obj : objs) {
      os.writeByte(obj.getType().ordinal());
      if(obj instanceof ITrackerShape) {
        writeShape(os,(ITrackerShape) obj);
      } else if(obj instanceof TrackedGroup) {
        writeGroup(os,(TrackedGroup) obj);
      } else if(obj instanceof ITrackerSharedObj) {
        writeSharedObj(os,(ITrackerSharedObj) obj);
      } else if(obj instanceof TrackedAnimInfo) {
        writeAnimInfo(os,(TrackedAnimInfo) obj);
      } else {
        assert(false);
      }
    }
  }
  /**
   * INativeStream uses its own string encoding; other outputs get UTF-16 chars and a zero char as
   * terminator, so "ab" becomes 6 bytes.
   */
  private static void writeString(DataOutput os,String str) throws IOException
  {
    if(os instanceof INativeStream)
      ((INativeStream) os).writeString(str);
    else
    {
      os.writeChars(str);
      os.writeChar(0);
    }
  }
  
  /**
   * A non-null result means the agent gets a second, vehicle record in descriptors and updates.
   */
  private static VehicleBody getVehicle(OccAgent agent)
  {
    return OccTracker.getVehicleBody(agent);
  }
  
  /**
   * The count covers both lists; plain agents are written first with vehicle=false, then each
   * vehicle proxy reuses its agent with vehicle=true.
   */
  public static void writeAgentsAdded(DataOutputStream oos,OccTracker tracker,Collection<? extends OccAgent> added,Collection<Pair<OccAgent,Integer>> addedVehicles) throws IOException
  {
    oos.writeInt(added.size()+addedVehicles.size());
    
    for(OccAgent agent : added)
    {
      writeAgentDesc(oos,agent,tracker,false);
    }
  
    for(Pair<OccAgent,Integer> entry : addedVehicles)
    {
      OccAgent agent=entry.v1;
      assert(getVehicle(agent)!=null);
      
      writeAgentDesc(oos,agent,tracker,true);
    }
  }

  /**
   * Writes three zero counts, so the reader sees three empty lists at this point in the packet.
   */
  public static void writeAgentsChanged(DataOutputStream oos,OccTracker tracker) throws IOException
  {
    // Dummy array of changed agents
    oos.writeInt(0);
    oos.writeInt(0);
    oos.writeInt(0); // TODO: changes to vehicles?
  }

  /**
   * Dispatches on runtime type to the Point3f, Color3b or AWT Color overload.
   */
  private static void writeColor(DataOutput oos,int key,Object c) throws IOException
  {
    if(c instanceof Point3f)
      writeColor(oos,key,(Point3f) c);
    else if(c instanceof Color3b)
      writeColor(oos,key,(Color3b) c);
    else if(c instanceof Color)
      writeColor(oos,key,(Color) c);
    else
      assert(false);
  }
  
  /**
   * Writes the key and then three floats; a null color writes nothing, not even the key.
   */
  private static void writeColor(DataOutput oos,int key,Point3f c) throws IOException
  {
    if(c!=null)
    {
      oos.writeInt(key);
      oos.writeFloat(c.x);
      oos.writeFloat(c.y);
      oos.writeFloat(c.z);
    }
  }
  
  /**
   * Writes the top three rows, four columns each in row-major order (12 floats); the bottom row
   * must be 0,0,0,1, and the assertion checks this.
   */
  private static void writeMatrix4x3f(DataOutput oos,Matrix4d mat) throws IOException
  {
    assert(mat.m30==0 && mat.m31==0 && mat.m32==0 && mat.m33==1);
    
    for(int row=0;row<3;++row)
    {
      for(int col=0;col<4;++col)
        oos.writeFloat((float) mat.getElement(row,col));
    }
  }
  
  private static void writeColor(DataOutput oos,int key,Color3b c) throws IOException
  {
    if(c!=null)
    {
      oos.writeInt(key);
      // Each Color3b byte component is converted to a float with toCCf.
      oos.writeFloat(theUtil.toCCf(c.x));
      oos.writeFloat(theUtil.toCCf(c.y));
      oos.writeFloat(theUtil.toCCf(c.z));
    }
  }
  
  private static void writeColor(DataOutput oos,int key,Color c) throws IOException
  {
    if(c!=null)
    {
      oos.writeInt(key);
      // AWT components from 0 to 255 are cast to byte, so they pass through the same toCCf
      // conversion as Color3b bytes.
      oos.writeFloat(theUtil.toCCf((byte) c.getRed()));
      oos.writeFloat(theUtil.toCCf((byte) c.getGreen()));
      oos.writeFloat(theUtil.toCCf((byte) c.getBlue()));
    }
  }
  
  /**
   * Writes the id (the vehicle id for vehicle records, otherwise the occupant id) and the name,
   * then key/value properties ending with OCCPROP_DONE. Shape ids come from the tracker, so the
   * shapes must be tracked before this runs. The realistic shape and the options are written only
   * when present or non-zero. Vehicle records add OCCPROP_VIRTUALID with the occupant id to link
   * them back to their occupant.
   */
  protected static void writeAgentDesc(DataOutputStream oos,OccAgent agent,OccTracker tracker,boolean vehicle) throws IOException
  {
    Occupant occ=agent.getOcc();
    VehicleBody vehicleBody=getVehicle(agent);
    
    int id=vehicle?tracker.getVehicleId(agent):occ.id;
    oos.writeInt(id);

    writeString(oos,occ.name);

    Pair<ITrackerShape,Boolean> collShape=OccTracker.getTrackerShape(agent,vehicle,false);
    Pair<ITrackerShape,Boolean> realShape=OccTracker.getTrackerShape(agent,vehicle,true);

    oos.writeInt(OCCPROP_IS_HUMANOID);
    // Vehicle records are never marked humanoid; for occupants, the flag comes from the realistic
    // shape lookup.
    oos.writeBoolean(vehicle?false:((boolean) realShape.v2));

    // Write base properties
    oos.writeInt(OCCPROP_SEED);
    oos.writeLong(occ.rseed);

    assert(collShape.v1!=null);
    oos.writeInt(OCCPROP_SHAPE);
    oos.writeInt(tracker.getObjId(collShape.v1));
    
    if(realShape.v1!=null)
    {
      oos.writeInt(OCCPROP_REALISTIC_SHAPE);
      oos.writeInt(tracker.getObjId(realShape.v1));
    }
    
    oos.writeInt(OCCPROP_MAXVEL);
    oos.writeFloat(agent.getOcc().maxVel);

    int options=0;
    if(isControlled(agent))
      options|=OPT_CONTROLLED;

    if(options!=0)
    {
      oos.writeInt(OCCPROP_OPTIONS);
      oos.writeInt(options);
    }
    
    oos.writeInt(OCCPROP_VISIBILITY);
    oos.writeInt(getVisFlags(vehicle,agent,vehicleBody));
    
    if(vehicle)
    {
      oos.writeInt(OCCPROP_VIRTUALID);
      oos.writeInt(occ.id);
    }
    
    oos.writeInt(OCCPROP_DONE);
  }
  
  /**
   * forVehicle is inverted to select the human table; the occupant avatar and the vehicle-body
   * avatar decide which of the four constants applies.
   */
  private static int getVisFlags(boolean forVehicle,OccAgent agent,VehicleBody vehicleBody)
  {
    boolean hasAvatar=agent.getOcc().avatar!=null;
    boolean hasVehicleAvatar=vehicleBody!=null && vehicleBody.avatar!=null;
    return getVisFlags(!forVehicle,hasAvatar,hasVehicleAvatar);
  }

  /**
   * Occupant ids are written first, then each vehicle id taken from the pair's Integer rather than
   * from the tracker.
   */
  public static void writeAgentsRemoved(DataOutputStream oos,OccTracker tracker,Collection<? extends OccAgent> removed,Collection<Pair<OccAgent,Integer>> removedVehicles) throws IOException
  {
    oos.writeInt(removed.size()+removedVehicles.size());
    
    for(OccAgent agent : removed)
    {
      Occupant occ=agent.getOcc();
      oos.writeInt(occ.id);  
    }
  
    // TODO: register agent id?!?
    for(Pair<OccAgent,Integer> agent : removedVehicles)
      oos.writeInt(agent.v2);  
  }
  
  /**
   * Each relation is a type byte followed by the ids of the two agents; writeRelationsRemoved uses
   * the same layout.
   */
  public static void writeRelationsAdded(DataOutputStream oos,Collection<? extends Relation> added) throws IOException
  {
    oos.writeInt(added.size());
    
    for(Relation rel : added)
    {
      oos.writeByte(rel.type);
      oos.writeInt(rel.occ1.getId());
      oos.writeInt(rel.occ2.getId());
    }
  }
  
  public static void writeRelationsRemoved(DataOutputStream oos,Collection<? extends Relation> removed) throws IOException
  {
    oos.writeInt(removed.size());
    
    for(Relation rel : removed)
    {
      oos.writeByte(rel.type);
      oos.writeInt(rel.occ1.getId());
      oos.writeInt(rel.occ2.getId());
    }
  }
  
  /**
   * Checks whether the trajectory for a particular occupant is externally controlled.
   * 
   * @param agent
   * @return true if the occupant is controlled, false otherwise
   */
  private static boolean isControlled(OccAgent agent)
  {
    for(IGoal goal : agent.getOcc().behavior)
    {
      if(goal instanceof ControlledOccGoal)
        return true;
    }
    return false;
  }

  /**
   * Value key for removing duplicate terrains: agents with an equal transform and speed share one
   * table entry, and a null transform compares equal to another null.
   */
  private static class TerrainInfo {
    public final Matrix4d xform;
    public final float speed;
    
    public TerrainInfo(Matrix4d xform,float speed) {
      this.xform=xform;
      this.speed=speed;
    }

    @Override
    public int hashCode() {
      return Objects.hash(speed,xform);
    }

    @Override
    public boolean equals(Object obj) {
      if(obj==this)
        return true;
      if(obj==null || !obj.getClass().equals(getClass()))
        return false;
      
      TerrainInfo info=(TerrainInfo) obj;
      return speed==info.speed && Objects.equals(xform,info.xform);
    }
  }

  /**
   * Updates agent positions/orients/etc.
   * 
   * @param oos
   * @param tracker
   * @param simTime
   * @param agents collection of agents to write
   * @throws IOException 
   */
  public static void writeAgentUpdate(DataOutputStream oos,OccTracker tracker,double simTime,Collection<? extends OccAgent> agents) throws IOException
  {
    /**
     * Need to decide on terrain set 
     */
    Map<TerrainInfo,Integer> terrainMap=new LinkedHashMap<>();
    // size() is evaluated before the insert, so indices run 0, 1, 2 in first-seen order, and
    // LinkedHashMap writes them in that order; terrains A, B, A give {A:0, B:1}.
    agents.stream().forEach(agent->terrainMap.putIfAbsent(getTerrainInfo(agent),terrainMap.size()));

    // Write out terrains
    oos.writeInt(terrainMap.size());
    for(TerrainInfo ti : terrainMap.keySet())
    {
      oos.writeFloat(ti.speed);
      // A null transform is written as the identity matrix.
      writeMatrix4x3f(oos,ti.xform!=null ? ti.xform : GeomConstants.IDENTITY4d);
    }
    
    // The extra vehicle records are counted so the written count matches; 5 agents with 2 vehicles
    // give 7.
    int nvehicles=theUtil.filter(agents,a->getVehicle(a)!=null).size();
    
    oos.writeInt(agents.size()+nvehicles); // count/size of data frame
    for(OccAgent oa : agents)
    {
      writeAgentFrame(oos,tracker,terrainMap,simTime,oa,false);
      if(getVehicle(oa)!=null)
        writeAgentFrame(oos,tracker,terrainMap,simTime,oa,true);
    }
  }

  /**
   * A fresh key is built on each call, so lookups in terrainMap depend on TerrainInfo.equals.
   */
  private static TerrainInfo getTerrainInfo(OccAgent agent)
  {
    return new TerrainInfo(agent.getOcc().xform,agent.getOcc().terrainSpeed);
  }
  
  /**
   * Speed relative to the terrain, clamped at zero: a velocity length of 1.5 over terrain speed
   * 1.0 gives 0.5, and terrain speed 2.0 gives 0. Idle agents always get 0.
   */
  private static float calcSpeed(OccAgent agent,boolean vehicle,boolean isIdle)
  {
    if(isIdle)
      return 0;

    Occupant occ=agent.getOcc();
    float speed=(float) occ.vel.length();
    
    if(speed>=occ.terrainSpeed)
      return speed-occ.terrainSpeed;
    else
      return 0;
  }

  private static void write(DataOutputStream oos,Tuple3f t) throws IOException
  {
    oos.writeFloat(t.x);
    oos.writeFloat(t.y);
    oos.writeFloat(t.z);
  }

  private static void write(DataOutputStream oos,float x,float y,float z) throws IOException
  {
    oos.writeFloat(x);
    oos.writeFloat(y);
    oos.writeFloat(z);
  }

  private static void writef(DataOutputStream oos,Tuple3d dir) throws IOException
  {
    oos.writeFloat((float) dir.x);
    oos.writeFloat((float) dir.y);
    oos.writeFloat((float) dir.z);
  }
  
  /**
   * Quaternion components are written in x, y, z, w order.
   */
  private static void writef(DataOutputStream oos,Quat4d dir) throws IOException
  {
    oos.writeFloat((float) dir.x);
    oos.writeFloat((float) dir.y);
    oos.writeFloat((float) dir.z);
    oos.writeFloat((float) dir.w);
  }

  /**
   * A direction whose squared length is within 1e-12 of zero falls back to ref. Otherwise a copy
   * is flattened onto the XY plane and normalized, so (3,4,5) becomes (0.6,0.8,0), and the
   * rotation from ref is found about +Z.
   */
  public static Quat4d convertRotation(Vector3d dir,Vector3d ref)
  {
    if(theUtil.eq0(dir.lengthSquared(), 1e-12))
      dir=ref;
    else
    {
      dir=new Vector3d(dir);
      dir.z=0;
      double ilen=1/Math.sqrt(dir.x*dir.x+dir.y*dir.y);
      dir.x*=ilen;
      dir.y*=ilen;
    }
    // TODO: don't allocate new quaternion each time
    return Util3D.shortestArcN(ref,dir,GeomConstants.VEC3D_ZPOS,1e-5);
  }

  /**
   * Writes three bytes: Color3b raw, Point3f through toCCb, and AWT Color keeping the low 8 bits
   * of each int. Any other type writes nothing.
   */
  private static void writeColorB(DataOutputStream oos,Object c) throws IOException
  {
    if(c instanceof Color3b)
    {
      Color3b color3b=(Color3b) c;
      oos.writeByte(color3b.x);
      oos.writeByte(color3b.y);
      oos.writeByte(color3b.z);
    }
    else if(c instanceof Point3f)
    {
      Point3f point=(Point3f) c;
      oos.writeByte(theUtil.toCCb(point.x));
      oos.writeByte(theUtil.toCCb(point.y));
      oos.writeByte(theUtil.toCCb(point.z));
    }
    else if(c instanceof Color)
    {
      Color awtColor=(Color) c;
      oos.writeByte(awtColor.getRed());
      oos.writeByte(awtColor.getGreen());
      oos.writeByte(awtColor.getBlue());
    }
  }
  
  /**
   * A null color falls back to backupColor.
   */
  private static void writeColorB(DataOutputStream oos,Object c,Color3b backupColor) throws IOException
  {
    if(c==null)
    {
      assert(backupColor!=null);
      writeColorB(oos,backupColor);
    }
    else
      writeColorB(oos,c);
  }
  
  /**
   * Callers pass null when the agent has no group, behavior or profile; the id written is then
   * whatever getObjId returns for null.
   */
  private static void writeTrackedObjId(DataOutput os,OccTracker tracker,ITrackerObj obj) throws IOException
  {
    os.writeInt(tracker.getObjId(obj));
  }

  /**
   * Record layout: id, position, orientation quaternion, terrain index, animation speed and start
   * time, animation id, status byte, group, behavior and profile ids, color bytes, humanoid flag,
   * collision and realistic shape ids, visibility flags as a short, social distance, and slow-move
   * time.
   */
  protected static void writeAgentFrame(DataOutputStream oos,OccTracker tracker,Map<TerrainInfo,Integer> terrainMap,double simTime,OccAgent agent,boolean vehicle) throws IOException
  {
    Occupant occ=agent.getOcc();
    Pair<ITrackerShape,Boolean> collShape=OccTracker.getTrackerShape(agent,vehicle,false);
    Pair<ITrackerShape,Boolean> realShape=OccTracker.getTrackerShape(agent,vehicle,true);
    
    // Only occupant records can be humanoid; vehicle records are always false here.
    boolean realShapeHumanoid=!vehicle && realShape.v2;
    
    // The value changes are updated before anything is written, so the animation info and its
    // start time below are current for simTime.
    ValueChanges valueChanges=tracker.updateValueChanges(simTime,agent,!realShapeHumanoid);

    int id=vehicle?tracker.getVehicleId(agent):occ.id;
    oos.writeInt(id);
    
    // Write position
    Point3d loc=occ.displayLoc.p;
    writef(oos,loc);
    
    // Determine orientation
    Vector3d dir=new Vector3d(occ.displayOrient);
    
    // Only vectors longer than 0.01 are normalized; shorter ones go to convertRotation as they
    // are, which normalizes their XY part or falls back to the reference.
    if(dir.length()>0.01)
      dir.normalize();

    // Write orientation
    // TODO: reexamine whether this is the "correct" quaternion (e.g. can make it reference for 0,0,1 however appropriate in MD5)
    Quat4d orient=convertRotation(dir,OCC_ROT_REF);
    writef(oos,orient);
    
    // Write terrain index
    int terrainIx=terrainMap.getOrDefault(getTerrainInfo(agent),-1);
    oos.writeInt(terrainIx);
    
    // Write animation speed and start time
    TrackedAnimInfo animInfo=valueChanges.animInfo.value;
    oos.writeFloat(calcSpeed(agent,vehicle,animInfo.state.idle));
    oos.writeFloat((float) valueChanges.animInfo.t);
    
    // Write animation
    writeTrackedObjId(oos,tracker,animInfo);
    
    // Write state (needs-assistance)
    byte status=0;
    if(agent.isAwaitingAssistance())
      status|=STATE_NEEDS_ASSISTANCE;
    
    oos.writeByte(status);
 
    // Write occupant group
    writeTrackedObjId(oos,tracker,occ.occupantGroup!=null ? new TrackedGroup(occ.occupantGroup) : null);
    
    // Write behavior
    BehaviorSim behavior=OccTracker.getCurrentBehavior(occ);

    writeTrackedObjId(oos,tracker,behavior!=null?new TrackedBehavior(behavior):null);
    
    // Write parent profile
    writeTrackedObjId(oos,tracker,occ.parentProfile!=null ? new TrackedProfile(occ.parentProfile) : null);

    // Write agent color
    Color3b color=getColor(agent);
    writeColorB(oos,color,color);
    
    // Write whether it's humanoid
    oos.writeBoolean(realShapeHumanoid);
    
    // Write collision shape
    int collShapeId=tracker.getObjId(collShape.v1);
    oos.writeInt(collShapeId);

    // Write realistic shape
    int realShapeId=tracker.getObjId(realShape.v1);
    oos.writeInt(realShapeId);
    
    // Write avatars
    VehicleBody vehicleBody=getVehicle(agent);
    // The int flags are narrowed to a short here, while descriptors write an int; 124 fits, and -1
    // becomes 0xFFFF.
    oos.writeShort((short) getVisFlags(vehicle,agent,vehicleBody));
    
    // Write social distance
    oos.writeFloat(occ.socialDist);
    
    // Write slow-move
    oos.writeFloat((float) agent.getStats().tSlowMaxContinuousCurrent);
  }

  /**
   * While the agent's service point in its queue reports it as waiting, the queue color replaces
   * the occupant's own visColor.
   */
  private static Color3b getColor(OccAgent occ) {
    QPath queuePath=occ.getOcc().qpath;
    if(queuePath!=null) {
      QServicePoint service=queuePath.getParentQueue().getService(occ,true);
      if(service!=null && service.getIsOccupantWaiting()) {
        return toColor3b(queuePath.getParentQueue().getColor());
      }
    }
    return occ.getOcc().visColor;
  }

  private static Color3b toColor3b(Color c) {
    // The 0-255 AWT values are cast to byte, so 200 is stored as -56 with the same bit pattern.
    return new Color3b((byte)c.getRed(),(byte)c.getGreen(),(byte)c.getBlue());
  }
  
  /**
   * Calculates relations between agents.
   * 
   * @param agents
   * @return set of relations for the provided set of agents
   */
  public static Set<Relation> getRelations(Collection<OccAgent> agents)
  {
    Set<Relation> relations=new LinkedHashSet<>();
    
    for(OccAgent agent : agents)
    {
      for(IRelation rel : agent.getRelations())
      {
        if(rel instanceof IRelation.AssistedBy assistedBy)
        {
          // TODO: visualize other types of relations
          relations.add(new Relation(Relation.OCCRELATION_ASSISTING,assistedBy.agentHelping,agent));
          continue;
        }
        if(rel instanceof IRelation.Assisting assisting)
          relations.add(new Relation(Relation.OCCRELATION_ASSISTING,agent,assisting.agentBeingHelped));
      }
    }
    
    return relations;
  }
  
  /**
   * Represents a relation between two agents.
   * 
   */
  public static class Relation implements Serializable
  {
    static final long serialVersionUID=1;
    
    /// One agent assisting another
    public static final byte OCCRELATION_ASSISTING=0;
    
    public byte type;
    public OccAgent occ1,occ2;
    
    public Relation(byte type,OccAgent occ1,OccAgent occ2)
    {
      this.type=type;
      this.occ1=occ1;
      this.occ2=occ2;
    }
    
    @Override
    public boolean equals(Object obj)
    {
      return obj==this || obj instanceof Relation && ((Relation) obj).type==type && ((Relation) obj).occ1==occ1 && ((Relation) obj).occ2==occ2;
    }
    
    @Override
    public int hashCode()
    {
      // Identity hashes match the identity comparison in equals; (A,B) and (B,A) hash alike, but
      // equals still tells them apart.
      return 153239546+type+System.identityHashCode(occ1)+System.identityHashCode(occ2);
    }
  }
  
  /**
   * ObjectTracker keyed by Relation with no values; used in writeFrame only for its added and
   * removed diff.
   */
  public static class RelationTracker extends ObjectTracker<Relation,Void>
  {
    private static final long serialVersionUID=1;

    public RelationTracker()
    {
      super(false);
    }
  }
}
