/*
 * Creates a door along each single-face edge of the selected egress rooms that no existing or
 * newly made door already covers. The edge search runs as a long read task with progress and
 * cancellation. It returns an EdgeResult holding the new doors grouped by parent and a list of
 * deferred insertions. The model changes only afterwards, under a write lock inside one undo step.
 * The action is enabled only when the preview system property is set and a room is selected.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiFunction;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.UnorderedPair;

public class AddDoorsForRoomEdges extends AMerlinOp implements IEventObserver {
   public static final boolean ENABLED = System.getProperty("preview") != null;
   public static final UIHook UI_HOOK = new UIHook(new AddDoorsForRoomEdges(), Intl.intl("Create Doors for All Room Edges"));
   
   public AddDoorsForRoomEdges() {
      SelectionObserver.add(this, EgressRoom.class);
      update(null);
   }
   
   public void update(Events events) {      
      setEnabled(ENABLED && !MerlinApp.getApp().getData().selection.flatten(EgressRoom.class).isEmpty());
   }
   
   public void run(MerlinApp app, MerlinData md) {
      TaskProgress progress = new TaskProgress();
      try {
         EdgeResult result = execLongReadTaskNoThrow(app.getMainFrame(), md, Intl.intl("Creating Doors"), progress, () -> {
            Map<Composite<?>, List<EgressDoor>> newDoors = new LinkedIdentityHashMap<>();
            List<Runnable> insertions = new ArrayList<>();
            
            // Every edge already covered, keyed by rounded endpoints in an unordered pair so that
            // an edge and its reverse match.
            Set<UnorderedPair<Point3d,Point3d>> closedEdges = new HashSet<>();
            // Returns false for a degenerate edge whose rounded ends lie within 1e-06 of each
            // other, and for an edge already recorded; returns true only when the edge was newly
            // added.
            BiFunction<Point3d,Point3d,Boolean> addEdge = (p1, p2) -> {
               Point3d rp1 = Util3D.round(p1, 6), rp2 = Util3D.round(p2, 6);
               if (rp1.epsilonEquals(rp2, 1e-06))
                  { System.out.println("bad edge"); return false; }
               return closedEdges.add(new UnorderedPair<>(rp1, rp2));
            };
            // Record the openings of existing doors
            for (EgressDoor door : md.floors.flatten(EgressDoor.class)) {
               EgressDoor.DoorGeom dg = door.getDoorGeom();
               addEdge.apply(dg.d_boundary[0], dg.d_boundary[1]);
               // A door geometry with four boundary points adds a second covered edge from its
               // last two points.
               if (dg.d_boundary.length == 4)
                  addEdge.apply(dg.d_boundary[2], dg.d_boundary[3]);
            }
                  
            // Create doors along the boundary edges of each selected room, skipping edges already covered
            Collection<EgressRoom> rooms = new ArrayList<>(md.selection.flatten(EgressRoom.class));
            // Progress advances once per room; a cancelled task surfaces as the
            // CancellationException caught at the end of run.
            progress.reset(rooms.size());
            for (EgressRoom room : rooms) {
               progress.incrementAndCheck();
               Composite<ICompElement> parent = (Composite<ICompElement>)md.hierarchy.getParent(room);
               
               List<EgressDoor> roomDoors = new ArrayList<>();
               Model model = room.getModel();
               int ix = 1;
               for (Edge edge : model.getEdges()) {
                  // Only edges with exactly one face are used, and an edge that its single face
                  // reports as internal is skipped as well.
                  if (edge.faces.size() != 1 || ((Face)edge.faces.get(0)).isInternalEdge(edge))
                     continue;
                  if (!addEdge.apply(edge.v1.loc, edge.v2.loc))
                     continue; // Edge already has a door
                  // Make a new door for this edge (the unordered pair also blocks the reverse edge)
                  String name = String.format("%s_door%d", room.getName(), ix++);
                  LineSeg ls = new LineSeg(edge.v1.loc, edge.v2.loc);
                  EgressDoor door = new EgressDoor(name, false, null, null, new EgressDoor.DoorGeom(null, null, ls, ls, new Point3d[] { ls.p1, ls.p2 }, null, true));
                  roomDoors.add(door);
                  
                  // Groups the doors by parent composite so that one delete undo entry is recorded
                  // per parent.
                  newDoors.computeIfAbsent(parent, p -> new ArrayList<>()).add(door);
               }
               
               // Insertion is deferred into a Runnable that run executes later under the write
               // lock. The room's index is looked up only then, so doors already inserted for
               // earlier rooms in the same parent are taken into account, and this room's doors go
               // directly after it.
               insertions.add(() -> { 
                  int roomIx = parent.indexOf(room);
                  assert roomIx != -1;
                     
                  parent.insert(roomDoors, roomIx+1);
               });
            }
            return new EdgeResult(newDoors, insertions);
         });
         
         
         try (var lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Create Doors"));
            // All insertions run before the undo entries are recorded; undoing deletes the new
            // doors parent by parent.
            result.insertions().forEach(i -> i.run());
            for (Map.Entry<Composite<?>, List<EgressDoor>> entry : result.newDoors().entrySet())
               Undo.insertUndoEntry_delete(md, entry.getKey(), entry.getValue());
            Undo.end(md);
         }
      }
      catch (CancellationException ce) { }
   }
}
