/*
 * Parses command-style switches into a filter map and renders snapshots of a running simulation as
 * comma-separated text tables. procArgs turns a token list into StatusArg keys mapped to a String,
 * an Integer or a SphereData, and these values fit the nullable filter parameters of the get
 * methods. Each get method reads from the engine's knowledge base, writes a header row and then
 * one row per matching item through a PrintWriter over a StringWriter, and returns the collected
 * text. Filters combine with AND, and a null filter accepts everything.
 */
package prilenor;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Mesh;
import inferno.data2.Obscuration;
import inferno.data2.Occupant;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.data2.ai.IGoal;
import inferno.elevator.ElevatorModel;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.BoundingSphere;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.util.Filters;

public class Status {
	/**
	 * Each constant pairs a switch, matched case-insensitively, with a default value; every
	 * default here is null, so getDefaultArgs yields an empty map.
	 */
	public enum StatusArg {
		NAME("-name",null),
		ID("-id",null),
		ROOM("-room",null),		
		SPHERE("-sphere",null)
		;
		public final String argSwitch;
		public final Object defVal;
		StatusArg(String argSwitch, Object defVal){
			this.argSwitch=argSwitch;
			this.defVal=defVal;
		}
	}
	
	/**
	 * Builds a fresh mutable map holding only the non-null defaults; procArgs writes into it, so
	 * each call needs its own instance.
	 */
	private static Map<StatusArg,Object> getDefaultArgs(){
		Map<StatusArg,Object> props=new HashMap<>();
		for(StatusArg prop : StatusArg.values()){
			if(prop.defVal!=null){
				props.put(prop, prop.defVal);
			}
		}
		return props;
	}
	
	public static Map<StatusArg,Object> procArgs(List<String> args) throws Api.ApiException
	{
		// Unbounded form: every recognised switch in the list is parsed.
		return procArgs(args,Integer.MAX_VALUE);
	}

	/**
	 * maxCount caps the number of distinct keys in the map and is checked before each token, so
	 * defaults count toward it. Unrecognised tokens are skipped silently, and a repeated switch
	 * overwrites its earlier value without growing the map. For example, ["-id","7","-name","a"]
	 * with maxCount 1 stops after storing id 7, because the map size has reached 1.
	 */
	public static Map<StatusArg,Object> procArgs(List<String> args, int maxCount) throws Api.ApiException
	{
		if(maxCount<=0){
			// Returns the shared immutable empty map, so callers must not add entries to the
			// result in this case.
			return Collections.EMPTY_MAP;
		}
		Map<StatusArg,Object> argMap=getDefaultArgs();
		int m=0;
		try {
			// m is declared outside the loop so that the catch block can still read it.
			for(;m<args.size() && argMap.size()<maxCount;m++)
			{
				String arg=args.get(m);
				if(arg.equalsIgnoreCase(StatusArg.NAME.argSwitch)){
					StatusArg arg1=StatusArg.NAME;
					// ++m consumes the value token, and the loop's m++ then moves past it.
					argMap.put(arg1, args.get(++m));
				}else if(arg.equalsIgnoreCase(StatusArg.ROOM.argSwitch)){
					StatusArg arg1=StatusArg.ROOM;
					argMap.put(arg1, args.get(++m));
				}else if(arg.equalsIgnoreCase(StatusArg.ID.argSwitch)){
					// A non-numeric value throws NumberFormatException, which is not caught here
					// and passes to the caller; the same holds for the sphere values.
					int id=Integer.parseInt(args.get(++m));
					argMap.put(StatusArg.ID, id);
				}else if(arg.equalsIgnoreCase(StatusArg.SPHERE.argSwitch)){
					// Four values are consumed in order x, y, z, radius; "-sphere 1 2 3 5" gives
					// centre (1,2,3) and radius 5.
					double x=Double.parseDouble(args.get(++m));
					double y=Double.parseDouble(args.get(++m));
					double z=Double.parseDouble(args.get(++m));
					double r=Double.parseDouble(args.get(++m));
					SphereData sphere=new SphereData(x,y,z,r);
					argMap.put(StatusArg.SPHERE, sphere);
				}
			}
		}catch(IndexOutOfBoundsException e) {
			// When ++m runs past the end, m equals args.size(), so args.get(m-1) is the last token
			// present. For ["-sphere","1","2"] that is "2", not the switch itself.
			throw new Api.ApiException(String.format("Missing argument after %s%n",args.get(m-1)));
		}
		return argMap;
	}
	
	/**
	 * Immutable centre and radius of a query sphere in simulation coordinates.
	 */
	public static final class SphereData{
		public final double x,y,z,r;
		public SphereData(double x, double y, double z, double r){
			this.x=x;
			this.y=y;
			this.z=z;
			this.r=r;
		}
	}
	
	/**
	 * Finished is tested before paused, so an engine that is both finished and paused reports
	 * "finished".
	 */
	public static String getNoArg(Engine e)
	{
		double t=e.getKB().getCurrentSimTime();

		long step=e.getCurrentTimeStep();
		double dt=e.getCurrentDt();	
		int persRem=e.getKB().getActiveAgents().size();
		
		String state;
		if(e.isFinished())
			state="finished";
		else if(e.isPaused())
			state="paused";
		else
			state="running";
		
		StringWriter strw=new StringWriter();
		PrintWriter response=new PrintWriter(strw);
		response.printf("STATE, T, STEP, DT, PERS_REMAINING%n");
		response.printf("%s, %.2f, %s, %.3f, %s%n",state,t,step,dt,persRem);
		// Closing the PrintWriter flushes it into the StringWriter before the text is read.
		response.close();
		return strw.toString();
	}	
	
	/**
	 * With a sphere filter, candidates come from KB.findOccs; otherwise every agent ever created
	 * is listed, including those that are done. Rows are sorted by occupant id, so the output
	 * order is stable between calls.
	 */
	public static String getAgents(Engine e, String nameFilter,
			Integer idFilter, String roomFilter, SphereData sphereFilter) {
		StringWriter strw=new StringWriter();
		PrintWriter response=new PrintWriter(strw);
		response.printf("ID, NAME, STATUS, GOAL, X, Y, Z%n");
		List<OccAgent> allAgents;
		if (sphereFilter != null) {
			KB kb = e.getKB();
			Point3d pt = new Point3d(sphereFilter.x, sphereFilter.y,
					sphereFilter.z);
			allAgents = kb.findOccs(new BoundingSphere(pt, sphereFilter.r),
					Filters.acceptAll(), true);
		} else {
			// Copied into a new list because the sort below reorders it.
			allAgents = new ArrayList<>(e.getKB().getAllAgentsEver());
		}
		Collections.sort(allAgents, new Comparator<OccAgent>() {
			@Override
			public int compare(OccAgent o1, OccAgent o2) {
				return Integer.compare(o1.getOcc().id, o2.getOcc().id);
			}
		});
		for (OccAgent agent : allAgents) {
			Occupant occ = agent.getOcc();
			// The room filter compares against the name of the node that owns the triangle at the
			// agent's current location.
			if ((idFilter == null || idFilter.equals(occ.id))
					&& (nameFilter == null || nameFilter.equals(occ.name))
					&& (roomFilter == null || roomFilter.equals(agent.getLoc().tri.node.name))) {
				String status="active";
				// Precedence: a forced idle overrides every per-agent state, followed by needs
				// help, severe injury, finished and lost; an agent matching none of these stays
				// "active".
				if (e.getKB().getForceIdle()) {
					status="idle";
				}else if (agent.isAwaitingAssistance()) {
					status="needs help";
				} else if (agent.isSeverelyInjured()) {
					status="severe injury";
				} else if (agent.isDone()){
					status="finished";
				} else if(agent.isWaiting(e.getKB())) {
					status="lost";
				}
				String goal="unknown";
				// Any failure while looking up the goal, such as an index out of range, is printed
				// to stderr and leaves "unknown", so one agent cannot abort the whole table.
				try {
					IGoal goalObj=occ.behavior.get(agent.getGoalIx());
					goal=goalObj.getClass().getSimpleName();
				}catch(Throwable t) {
					t.printStackTrace();
				}
				// Name and status are quoted; the position comes from the occupant's loc.
				response.printf("%s, \"%s\", \"%s\", %s, %.2f, %.2f, %.2f%n", 
						occ.id,
						occ.name,
						status,
						goal,
						occ.loc.x,
						occ.loc.y,
						occ.loc.z);
			}
		}
		response.close();
		return strw.toString();
	}
	
	/**
	 * A door's ID is its index in a copy of the KB node list, not a stored field. Non-door nodes
	 * also take indices, so door IDs can have gaps.
	 */
	public static String getDoors(Engine e, String nameFilter, Integer idFilter)
	{
		StringWriter strw=new StringWriter();
		PrintWriter response=new PrintWriter(strw);	
		response.printf("ID, NAME, TYPE, STATUS, EXITED, X, Y, Z%n");
		List<ANode> allNodes=new ArrayList<>(e.getKB().getNodes());
		for(int i=0;i<allNodes.size();i++)
		{
			ANode door=allNodes.get(i);
			if(door.isDoor())
			{
				if((idFilter==null || idFilter.equals(i))
						&& (nameFilter==null || nameFilter.equals(door.name)))
				{
					String type = door.isExitDoor() ? "exit" : "internal";
					String status = door.isPhysicallyClosed() ? "closed" : "open";
					// A door without geometry reports the origin (0,0,0).
					Point3d pt = door.getOptionalDoorGeom().map(dg -> dg.getMidpoint().v2).orElse(new Point3d());
					response.printf("%s, \"%s\", %s, %s, %s, %.2f, %.2f, %.2f%n",
							i,door.name,type,status,door.getExitedVia(),pt.x,pt.y,pt.z);
				}
			}
		}
		response.close();
		return strw.toString();
	}
	
	/**
	 * A stair is any node with stairData; as with doors, its ID is its index in the node list.
	 */
	public static String getStairs(Engine e, String nameFilter, Integer idFilter)
	{
		StringWriter strw=new StringWriter();
		PrintWriter response=new PrintWriter(strw);	
		response.printf("ID, NAME, TYPE, X, Y, Z%n");
		List<ANode> allNodes=new ArrayList<>(e.getKB().getNodes());
		for(int i=0;i<allNodes.size();i++)
		{
			ANode stair=allNodes.get(i);
			if(stair.stairData!=null)
			{
				if((idFilter==null || idFilter.equals(i))
						&& (nameFilter==null || nameFilter.equals(stair.name)))
				{
					SpeedModifier speedMod=stair.getMesh().get(0).getSpeedModifier();
					// Only the first mesh element's speed modifier decides the type: any non-null
					// modifier other than IDENTITY marks an escalator.
					String type = (speedMod!=null && speedMod!=SpeedModifier.IDENTITY) ? "escalator" : "stairway";
					Point3d pt = stair.getGeometryBounds().getCenter();
					response.printf("%s, \"%s\", %s, %.2f, %.2f, %.2f%n",
							i,stair.name,type,pt.x,pt.y,pt.z);
				}
			}
		}
		response.close();
		return strw.toString();
	}
	
	/**
	 * With a sphere filter, IDs are positions in the sphere-derived list rather than in the KB
	 * node list. The same room can therefore print a different ID, and idFilter is matched against
	 * that local index.
	 */
	public static String getRooms(Engine e, String nameFilter, Integer idFilter, SphereData sphereFilter)
	{
		StringWriter strw=new StringWriter();
		PrintWriter response=new PrintWriter(strw);	
		response.printf("ID, NAME, AREA, OCCUPANTS, X, Y, Z%n");
		List<ANode> allNodes;
		if(sphereFilter!=null)
		{
			Point3d pt=new Point3d(sphereFilter.x,sphereFilter.y,sphereFilter.z);
			BoundingSphere sphere=new BoundingSphere(pt, sphereFilter.r);
			KB kb=e.getKB();
			Mesh m=kb.getMesh();
			// findTris returns candidates, and testTriSphere keeps only triangles that actually
			// meet the sphere; the LinkedHashSet removes duplicate nodes while keeping first-hit
			// order.
			List<Tri> tris = m.findTris(sphere);
			Set<ANode> nodes=new LinkedHashSet<>();
			for(Tri t : tris)
			{
				if(Inter3D.testTriSphere(t.v[0].p,t.v[1].p,t.v[2].p,sphere.center,sphere.radius))
				{
					nodes.add(t.node);
				}
			}
			allNodes=new ArrayList<>(nodes);
		}else{
			allNodes=new ArrayList<>(e.getKB().getNodes());
		}
		for(int i=0;i<allNodes.size();i++)
		{
			ANode room=allNodes.get(i);
			// A room is any node that is not a door, so stair nodes are listed here as well.
			if(!room.isDoor())
			{
				if((idFilter==null || idFilter.equals(i))
						&& (nameFilter==null || nameFilter.equals(room.name)))
				{
					Point3d pt = room.getGeometryBounds().getCenter();
					response.printf("%s, \"%s\", %.2f, %s, %.2f, %.2f, %.2f%n", 
							i,room.name,room.getArea(),room.getNumOccupants(),pt.x,pt.y,pt.z);
				}
			}
		}
		response.close();
		return strw.toString();
	}
	
	/**
	 * idFilter is matched against the loop index 0..n-1, while the printed ID column comes from
	 * status.id.
	 */
	public static String getElevators(Engine e, Integer idFilter)
	{
		StringWriter strw=new StringWriter();
		PrintWriter response=new PrintWriter(strw);	
		response.printf("ID, STATE, SERVING, PASSENGERS, X, Y, Z%n");
		ElevatorModel elevModel=e.getKB().getElevatorModel();
		int n=elevModel.getNumElevators();
		for(int i=0;i<n;i++)
		{
			if(idFilter==null || idFilter.equals(i))
			{
				ElevatorModel.ElevatorStatus status=elevModel.getElevatorStatus(i);
				response.printf("%s, \"%s\", \"%s\", %d, %.2f, %.2f, %.2f%n",
						status.id,status.state,status.pickupNode,
						status.pax,status.pt.x,status.pt.y,status.pt.z);
			}
		}
		response.close();
		return strw.toString();
	}
	
	/**
	 * The name filter is matched against each obscuration's floorName, and the ID filter against
	 * its own id field.
	 */
	public static String getObscuration(Engine e, String nameFilter, Integer idFilter) {
		StringWriter strw=new StringWriter();
		PrintWriter response=new PrintWriter(strw);	
		response.printf("ID, NAME, ACTIVE, DENSITY, R, G, B%n");
		for(Obscuration ob : e.getKB().getObscurations()) {
			if((idFilter!=null && !idFilter.equals(ob.id)) 
					|| (nameFilter!=null && !nameFilter.equals(ob.floorName))) {
				continue;
			}
			response.printf("%s, \"%s\", %s, %.2f, %s, %s, %s%n",
					ob.id,ob.floorName,ob.active,ob.density,
					ob.color.getRed(),
					ob.color.getGreen(),
					ob.color.getBlue());
		}
		response.close();
		return strw.toString();
	}
	
	public static String getBlockages(Engine e, String nameFilter, Integer idFilter, SphereData sphereFilter)
	{
		// Stays null when there is no sphere, which turns the sphere test off below; otherwise it
		// holds the ids of the triangles that intersect the sphere.
		Set<Integer> triIdFilter = null;
		if(sphereFilter!=null)
		{
			Point3d pt=new Point3d(sphereFilter.x,sphereFilter.y,sphereFilter.z);
			BoundingSphere sphere=new BoundingSphere(pt, sphereFilter.r);
			KB kb=e.getKB();
			Mesh m=kb.getMesh();
			List<Tri> tris = m.findTris(sphere);
			triIdFilter=new HashSet<>();
			for(Tri t : tris)
			{
				if(Inter3D.testTriSphere(t.v[0].p,t.v[1].p,t.v[2].p,sphere.center,sphere.radius))
				{
					triIdFilter.add(t.id);
				}
			}
		}
		StringWriter strw=new StringWriter();
		PrintWriter response=new PrintWriter(strw);	
		response.printf("ID, NAME, ACTIVE, VELFACTOR%n");
		List<Blockage> blockages=new ArrayList<>(e.getKB().getBlockages());
		for(Blockage obj : blockages)
		{
			if((idFilter!=null && !idFilter.equals(obj.id)) 
					|| (nameFilter!=null && !nameFilter.equals(obj.name))) {
				continue;
			}
			if(triIdFilter!=null) {
				//blockages in a sphere are only relevant if at least one of their tris is in the sphere
				boolean blockageInSphere=false;
				for(Integer id : obj.tris) {
					if(triIdFilter.contains(id)) {
						blockageInSphere=true;
					}
				}
				if(!blockageInSphere) {
					continue;
				}
			}
			
			// The VELFACTOR column is the blockage's speed modifier, printed to two decimals.
			response.printf("%s, \"%s\", %s, %.2f%n", 
					obj.id,
					obj.name,
					obj.isActive(),
					obj.getSpeedModifier());
		}
		response.close();
		return strw.toString();

	}
}
