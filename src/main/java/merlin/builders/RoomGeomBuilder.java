/*
 * Adds or subtracts a drawn floor area from the model's rooms. build takes a planar face and
 * rebuilds its outline as a new EgressRoom. For subtraction it finds occupants standing on
 * walkable points of that area and asks the user before deleting them. Under a write lock it then
 * deletes those occupants, applies the add or subtract, and cleans up every room reported as
 * touched, all within one undo step. Adding first runs the subtraction with the new room as
 * cutter, then inserts the room itself.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IResponder;
import thunderheadeng.util.theUtil;

public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder
{
  public enum BooleanOp { ADD, SUBTRACT };

  /**
   * Asked to confirm a subtraction that would remove occupants; it returns the chosen response
   * text.
   */
  private final IResponder<String> d_responder;
  private final BooleanOp d_bo;

  public RoomGeomBuilder(BooleanOp op, IResponder<String> responder)
  {
    d_bo = op;
    d_responder = responder;
  }

  @Override
  public void build(MerlinData md, PlanarGeomBuilder builder, IGeom shape)
  {
    final IResponder<String> responder = d_responder;
    final BooleanOp op = d_bo;
    INameGenerator nameGenerator = md.roomNameGen;
    // Only filled faces are handled; curves produced from open shapes are ignored.
    if (!(shape instanceof IPlanarFace)) {
      return;
    }
    IPlanarFace face = (IPlanarFace)shape;
    List<ICurve> boundary = new ArrayList<ICurve>();
    face.getBoundary(boundary);
    List<LineSeg> bsegs = GeomUtil.getLineSegs(0, boundary);
    Collection<IParametric3D> boundaryParms = theUtil.map(bsegs, ls -> new LineSeg3D(ls.p1, ls.p2));
    Model model = new Model();
    merlin.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true), boundaryParms);
    // Every edge shares this one-element array, tagging the whole outline with group 1.
    int[] boundaryid = new int[] { 1 };
    for (Edge edge : model.getEdges()) {
      edge.groups = boundaryid;
    }

    List<EgressAgent> agentsToDelete = Collections.emptyList();
    EgressRoom geom;
    try (MerlinData.ReadLock reader = md.lockRead()) {
      String name = nameGenerator.getCurrentName();
      // The name is consumed here, so it stays used even if the user later declines the
      // subtraction.
      nameGenerator.nextName();

      geom = new EgressRoom(name, model);
      if (op == BooleanOp.SUBTRACT) {
        // Coarse pass that collects agents whose bounds meet the room's box within 1e-6. The loop
        // below keeps only those whose location is walkable in the new room.
        ITest<AABox> test = new AABoxTest(geom.getBounds(), 1.0e-6);
        List<EgressAgent> agents = new ArrayList<EgressAgent>();
        IResult<IDisplayableGeomSrc> result = new CollResult(agents, EgressAgent.class);
        md.agentOverlapDetector.getLocator().find(test, result, 3);
        if (!agents.isEmpty()) {
          List<EgressAgent> potInvalidAgents = new ArrayList<EgressAgent>();
          for (EgressAgent agent : agents) {
            final Point3d loc = agent.getLocation();
            if (geom.isWalkable(loc)) {
              potInvalidAgents.add(agent);
            }
          }
          if (!potInvalidAgents.isEmpty()) {
            final String desc = Intl.intl("Subtraction area contains occupants");
            final String message = String.format(Intl.intl("The area to be removed contains %d occupant(s).  Area you sure you\nwant to remove the area and the occupants within?"), potInvalidAgents.size());
            final String responses[] = { Intl.intl("Yes"), Intl.intl("No") };
            // The dialog defaults to No. Any answer other than Yes returns before the model is
            // changed.
            String response = md.ui(() -> responder.getResponse(desc, message, responses[1], responses));
            if (!responses[0].equals(response)) {
              return;
            }
          }
          // When no candidate stands on a walkable point, this list is empty and nothing is
          // deleted.
          agentsToDelete = potInvalidAgents;
        }
      }
    }

    final List<EgressAgent> delAgents = agentsToDelete;
    try (MerlinData.WriteLock writer = md.lockWrite()) {
      String actionName = (op == BooleanOp.ADD ? Intl.intl("New Room") : Intl.intl("Subtract Area"));
      Undo.begin(actionName);
      Undo.insertUndoEntry_restoreSelection(md);

      if (!delAgents.isEmpty()) {
        EntryPoint<EgressAgent> ep = EntryPointFactory.get(EgressAgent.class);
        Undo.insertUndoEntry_add(md, delAgents);
        for (EgressAgent agent : delAgents) {
          ep.delete(md, agent);
        }
      }

      // areas that need cleanup
      List<EgressRoom> toClean = new ArrayList<EgressRoom>();
      switch (op) {
        case ADD:
          addArea(md, geom, toClean::add);
          break;
        case SUBTRACT:
          subArea(md, geom, toClean::add);
          break;
      }
      // Rooms reported through toClean, including the new room on ADD, are cleaned up once after
      // the add or subtract.
      EgressRoom.cleanup(md, toClean);

      Undo.end(md);
    }
  }

  private void addArea(MerlinData md, EgressRoom room, Consumer<? super EgressRoom> toClean)
  {
    toClean.accept(room);

    // Runs the same subtraction used for SUBTRACT with the new room as cutter, then the room
    // itself is colored and added.
    subArea(md, room, toClean);  //yes, a subtraction.
    room.setColor(theUtil.newRandomColor());
    NewCompUtil.addEgressComp(md, room);
  }

  private void subArea(MerlinData md, EgressRoom room, Consumer<? super EgressRoom> toClean)
  {
    SubtractAction.subtract(MerlinApp.getApp(), md, 0, toClean, room);
  }
}
