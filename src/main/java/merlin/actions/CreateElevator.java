package merlin.actions;

import static merlin.Intl.intl;
import static thunderheadeng.geometry.Util3D.scale;
import static thunderheadeng.geometry.Util3D.vector;
import static thunderheadeng.util.theUtil.eq;
import static thunderheadeng.util.theUtil.eq0;
import static thunderheadeng.util.theUtil.gt0;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.EntryPointFactory;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.GotoExits;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.NewElevatorDlg;
import merlin.util.Dependencies;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class CreateElevator extends AMerlinOp implements IEventObserver
{
  public static final UIHook UI_HOOK =
    new UIHook(new CreateElevator(),
               intl("Create Elevator...,-,Create an Elevator based on the selected room."),
               EntryPointFactory.elevatorIcon);

  private static NewElevatorDlg s_elevatorDlg = null;

  public CreateElevator()
  {
    SelectionObserver.add(this, EgressRoom.class);
    update(null);
  }
  
  @Override
  public void update(Events events)
  {
    MerlinData md = MerlinApp.getApp().getData();
    setEnabled(md.selection.isExclusive(EgressRoom.class) &&
               !md.selection.isExclusive(ElevatorRoom.class) &&
               md.selection.getSelectionCount(EgressRoom.class) == 1);
  }

  /**
   * @return The elevator timing model from the last run of this operation,
   * or {@link IElevatorTimingModel#DEF_MODEL} if the operation hasn't been run.
   */
  public static IElevatorTimingModel getLastTimingModel()
  {
    return s_elevatorDlg == null ? IElevatorTimingModel.DEF_MODEL : s_elevatorDlg.getTimingModel();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void run(MerlinApp app, MerlinData md)
  {
    final Set<EgressRoom> sel = md.selection.getSelected(EgressRoom.class);
    // The command only runs with exactly one room selected that is not itself an elevator room.
    if (sel.size() != 1 || sel.iterator().next() instanceof ElevatorRoom)
      return;

    NewElevatorInfo createInfo = null;
    final Set<IMerlinObj> inUseDoorDeletes = new LinkedIdentityHashSet();
    boolean selectDeletes = false;

    // The dialog is kept across runs, so getLastTimingModel returns its last timing model.
    if (s_elevatorDlg == null)
      s_elevatorDlg = new NewElevatorDlg(app.getActiveFrame(), md);

    EgressRoom initBaseRoom = sel.iterator().next();
    s_elevatorDlg.load(md, md.elevators.getNameGen().getCurrentName(), initBaseRoom);
    if (s_elevatorDlg.doModal() != 1)
      return;

    EgressRoom baseRoom = s_elevatorDlg.getBaseRoom();
    createInfo = getNewElevatorInfo(md, baseRoom, s_elevatorDlg.getTravelDir(), s_elevatorDlg.getFloorBounds());

    // Only doors that are due for deletion and are referenced by a GotoExits script block
    // creation.
    Dependencies.getObjReferences(md, Filters.accept(createInfo.deletes).and(o -> o instanceof EgressDoor),
                                  (src, target) -> { if (src instanceof GotoExits) inUseDoorDeletes.add(target); });

    /*
     * Check for exits being used as destinations in GotoExits scripts passing through our
     * shaft objects.
     */
    if (!inUseDoorDeletes.isEmpty())
    {
      String msg = String.format(
        intl("The resulting elevator shaft passes through %d referenced exits.\n" +
             "The exits must be manually deleted before creating the elevator.\n" +
             "Click OK to cancel the elevator and highlight the exits."), inUseDoorDeletes.size());

      int option = JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                 msg,
                                                 intl("Exits in Elevator Shaft"),
                                                 JOptionPane.OK_CANCEL_OPTION,
                                                 JOptionPane.ERROR_MESSAGE);

      // OK means highlight the exits, which happens below under the write lock. Any other choice
      // cancels.
      if (option != JOptionPane.OK_OPTION)
        return;
    }

    /*
     * If the elevator shaft will delete other objects aside from the base room and its
     * doors, we give the user an option to view those deletions before committing.
     */
    else
    {
      // This subtracts the base room and its doors, which are always deleted. The dialog still
      // reports the full count, including them.
      int numDeletes = createInfo.deletes.size() - 1 - baseRoom.getDoors().size();
      if (numDeletes > 0)
      {
        String msg = String.format(
          intl("Creation of the elevator shaft requires %d objects to be deleted.\n" +
               "Would you like to continue (Click No to highlight the deletion objects)?"),
          createInfo.deletes.size());

        int option = JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                   msg,
                                                   intl("Delete Objects in Elevator Shaft?"),
                                                   JOptionPane.YES_NO_CANCEL_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE);
        // No means show the deletions rather than create. Cancel, or closing the dialog, aborts.
        if (option == JOptionPane.NO_OPTION)
          selectDeletes = true;
        else if (option != JOptionPane.YES_OPTION)
          return;
      }
    }

    Exception exc = null;
    // The selection and creation changes all happen under one write lock. The dialogs run before
    // it is taken.
    try (MerlinData.WriteLock lock = md.lockWrite())
    {
      /*
       * If exits in use were found, select those exits instead of creating the elevator.
       */
      if (!inUseDoorDeletes.isEmpty())
      {
        Undo.begin(intl("Select Deletion Exits"));
        Undo.insertUndoEntry_restoreSelection(md);
        md.selection.set(inUseDoorDeletes);
        Undo.end(md);
        return;
      }

      /*
       * If the user asked to see the deletion objects, select them to allow them to cancel
       * the deletion.
       */
      else if (selectDeletes)
      {
        Undo.begin(intl("Select Deletion Objects"));
        Undo.insertUndoEntry_restoreSelection(md);
        md.selection.set(createInfo.deletes);
        Undo.end(md);
        return;
      }

      Undo.begin(intl("Create Elevator"));
      try
      {
        createElevator(md,
                       s_elevatorDlg.getName(),
                       s_elevatorDlg.getElevatorType(),
                       s_elevatorDlg.getNominalLoad(),
                       createInfo,
                       s_elevatorDlg.getBaseRoom(),
                       s_elevatorDlg.getTimingModel(),
                       s_elevatorDlg.getOpenCloseTime(),
                       s_elevatorDlg.getCallDistance(),
                       s_elevatorDlg.isDoubleDeck());

        // The name generator advances only after a successful creation.
        md.elevators.getNameGen().nextName();
        EgressRoom.cleanup(md, createInfo.toClean);
      }
      catch (Exception e)
      {
        exc = e;
      }
      finally
      {
        // The undo step is committed only if creation threw nothing, so a failure rolls back the
        // partial changes.
        Undo.end(md, exc == null);
      }
    }

    if (exc != null)
    {
      exc.printStackTrace();
      app.error(
        intl("Elevator Create Error"),
        String.format(intl("The elevator could not be created:%n%s"), exc.getLocalizedMessage()));
    }
  }
  
  private static class NewElevatorInfo
  {
    public final List<Pair<EgressRoom, IGeomNode>> roomChanges;
    public final Set<IMerlinObj> deletes;
    public final Vector3d[] extrudeVecs;
    public final Predicate<EgressRoom> roomFilter;
    public final Collection<EgressRoom> toClean;

    public NewElevatorInfo(List<Pair<EgressRoom, IGeomNode>> roomChanges,
                           Set<IMerlinObj> deletes,
                           Vector3d[] extrudeVecs,
                           Predicate<EgressRoom> roomFilter,
                           Collection<EgressRoom> toClean)
    {
      this.roomChanges = roomChanges;
      this.deletes = deletes;
      this.extrudeVecs = extrudeVecs;
      this.roomFilter = roomFilter;
      this.toClean = toClean;
    }
  }

  public static NewElevatorInfo getNewElevatorInfo(MerlinData md,
                                                   EgressRoom baseRoom,
                                                   Vector3d travelDir,
                                                   Floor[] floorBounds)
  {
    Vector3d[] extrudeVecs = getExtrusionVecs(md, baseRoom, travelDir, floorBounds);
    Model[] shafts = getElevatorShafts(md, baseRoom, extrudeVecs[0], extrudeVecs[1]);

    /*
     * Set up the elevator shaft deletion filter to limit valid rooms to those between floorBounds[0]
     * and floorBounds[1].
     */
    final UnitDouble minz =
      floorBounds[0] != null ?
      floorBounds[0].getWorkingZ() :
      new UnitDouble(Double.NEGATIVE_INFINITY, SI.METER);

    final UnitDouble maxz =
      floorBounds[1] != null ?
      floorBounds[1].getWorkingZ() :
      new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);

    /*
     * The list of rooms to change and objects to delete, as well as the predicate tested on rooms
     * to determine if they should be changed or deleted.
     */

    final Set<IMerlinObj> delComponents = new LinkedIdentityHashSet();
    final Predicate<EgressRoom> roomFilter =
      new Predicate<>()
      {
        @Override
        public boolean test(EgressRoom o)
        {
          // Even when the shaft meets them, other elevator rooms and the base room are never
          // changed or deleted.
          if (o instanceof ElevatorRoom || o == baseRoom) // Don't delete other existing elevator rooms or the base room.
            return false;

          UnitDouble floorz = ElevatorUtil.getFloor(md, o).getWorkingZ();
          // The range test is inclusive on both ends. With a null bound, the limit is infinite on
          // that side.
          return floorz.compareTo(minz) >= 0 && floorz.compareTo(maxz) <= 0;
        }
      };
    final List<Pair<EgressRoom, IGeomNode>> roomChanges = new ArrayList<>();
    final List<EgressRoom> toClean = new ArrayList<>();

    /*
     * Find all rooms and door intersecting with one of the elevator shaft models, deleting doors and
     * subtracting the shaft models from rooms where possible.
     */

    for (Model shaft : shafts)
      subtractShaft(md, shaft, roomFilter, roomChanges, delComponents, toClean::add);

    /*
     * Add the base room and its doors to the objects to delete.
     */

    final Set<IEgressConnector> baseDoors = baseRoom.getDoors();
    delComponents.add(baseRoom);
    delComponents.addAll(baseDoors);

    /*
     * Add all objects that would be deleted along with the above objects, so they can be
     * shown with the elevator shaft deletion warning dialog.
     */
    delComponents.addAll(Delete.collectObjs(md, delComponents));

    return new NewElevatorInfo(roomChanges, delComponents, extrudeVecs, roomFilter, toClean);
  }

  public static void createElevator(MerlinData md,
                                    String name,
                                    ElevatorType type,
                                    UnitDouble nominalLoad,
                                    NewElevatorInfo elevatorChanges,
                                    EgressRoom baseRoom,
                                    IElevatorTimingModel timing,
                                    UnitDouble openCloseTime,
                                    UnitDouble callDistance,
                                    boolean isDoubleDeck)
    throws Exception
  {
    /*
     * Apply the previously computed mesh reductions.
     */

    for (Pair<EgressRoom, IGeomNode> roomChange : elevatorChanges.roomChanges)
    {
      // An undo entry is recorded before each geometry swap, so Undo.end with failure can restore
      // the room.
      Undo.insertUndoEntry_restore(md, (IRestorable) roomChange.v1);
      roomChange.v1.setGeom(roomChange.v2);
    }

    // Deletion must come before finding offsets, so connection searches no longer see the base
    // room's doors or the deleted rooms.
    Delete.deleteAll(md, elevatorChanges.deletes);

    List<Vector3d> offsets = findConnectionOffsets(md, baseRoom, elevatorChanges.extrudeVecs[0],
                                                   elevatorChanges.extrudeVecs[1], elevatorChanges.roomFilter);

    List<ElevatorRoom> erooms = createElevatorRooms(baseRoom, offsets);
    // If no floor room connects, the operation throws, and the caller's undo rolls back the
    // changes above.
    if (erooms.isEmpty())
      throw new Exception(intl("Resulting elevator did not connect to any floor geometry."));

    assert erooms.size() == offsets.size();

    /*
     * Generate the elevator, set the generated rooms and level data, and select a
     * discharge room.
     */

    Elevator elevator = new Elevator(name, type);
    elevator.addAll(erooms);
    elevator.setDoubleDeck(isDoubleDeck);
    elevator.setTimingModel(timing);

    // The open/close time is split evenly, so 4 s gives 2 s to open and 2 s to close at every
    // level.
    UnitDouble openTime = openCloseTime.scale(0.5), closeTime = openTime;
    ElevatorRoom dischargeRoom = erooms.get(0);
    for (int m = 0; m < offsets.size(); ++m)
    {
      Vector3d offset = offsets.get(m);
      ElevatorRoom er = erooms.get(m);
      double offsetDist = offset.length();

      // The room with a zero offset sits at the base room's own height and becomes the discharge
      // room. If none exists, the lowest room is used.
      if (eq0(offsetDist, 1e-6))
        dischargeRoom = er;

      er.setName(null); // Reset names for elevator rooms.

      Elevator.LevelData ld = new Elevator.LevelData(openTime, closeTime, new UnitDouble(0.0, SI.SECOND));
      elevator.setLevelData(erooms.get(m), ld);
    }

    elevator.setDischargeRoom(dischargeRoom);
    elevator.setInitRoom(dischargeRoom);
    elevator.setNominalLoad(nominalLoad);
    elevator.setCallDistance(callDistance);
    // The elevator is appended at the end of the elevator list.
    AddObject.add(md, md.elevators, md.elevators.getMembers().size(), elevator);
  }

  /**
   * Determines the extrusion vectors to use to create elevator shaft models.
   */
  private static Vector3d[] getExtrusionVecs(MerlinData md,
                                             EgressRoom baseRoom,
                                             Vector3d travelDir,
                                             Floor[] floorBounds)
  {
    /*
     * Use the model bounds for any undefined floor range elements.
     */
    AABox modelBounds = floorBounds[0] == null || floorBounds[1] == null ?
                        getBounds(md.floors) : null;

    AABox baseBox = baseRoom.getBounds();
    AABox bottomBounds = floorBounds[0] != null ? getBounds(floorBounds[0]) : modelBounds;
    AABox topBounds = floorBounds[1] != null ? getBounds(floorBounds[1]) : modelBounds;
    // The bottom is lowered by one base-room height so that a floor one level below the lowest
    // bound can still meet the shaft.
    double minz = bottomBounds.getMinZ() - baseBox.getHeight(); // Allow for 1 floor down.
    double maxz = topBounds.getMaxZ();

    /*
     * If we're limiting the top floor and there's another floor above it, limit the top of the
     * extrusion to 6" below the next floor, or halfway between the two floors if they're closer
     * than that.
     */
    if (floorBounds[1] != null && maxz > floorBounds[1].getWorkingZ().getValue(Geometry.LENGTH_UNIT))
    {
      Floor topFloor = floorBounds[1];
      Floor nextFloor = getNextFloorUp(md, topFloor);
      if (nextFloor != null)
      {
        double topz = topFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
        double nextz = nextFloor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
        double maxz1 = nextz - UnitDouble.convert(6, NonSI.INCH, Geometry.LENGTH_UNIT);
        if (maxz1 < topz) // If the next floor is real close to the top floor, just use half-length.
          maxz1 = (topz + nextz) * 0.5;

        if (maxz > maxz1) // Else use whatever's lower.
          maxz = maxz1;
      }
    }

    // The distances are line parameters from the base box minimum along travelDir to the planes
    // z=maxz and z=minz. The returned vectors are travelDir scaled by them, so the lengths are in
    // travelDir units and stay exact for any non-unit direction.
    double distTop = Inter3D.linePlaneIntersectionT(baseBox.getMin(), travelDir,
                                                    new Plane3d(0, 0, 1, -maxz), 1.e-6);
    double distBottom = Inter3D.linePlaneIntersectionT(baseBox.getMin(), travelDir,
                                                       new Plane3d(0, 0, 1, -minz), 1.e-6);

    return new Vector3d[] { scale(travelDir, distBottom), scale(travelDir, distTop) };
  }

  private static Floor getNextFloorUp(MerlinData md, Floor topFloor)
  {
    UnitDouble topFloorLoc = topFloor.getWorkingZ();
    Floor nextFloor = null;
    UnitDouble nextFloorDiff = new UnitDouble(Double.POSITIVE_INFINITY, SI.METER);

    for (Floor floor : md.floors.getDeepMembers(Floor.class))
    {
      if (floor == topFloor)
        continue;

      UnitDouble diff = floor.getWorkingZ().sub(topFloorLoc);
      // Only floors strictly above (more than 1e-6) count. The closest such floor wins, and null
      // means none exists.
      if (gt0(diff.getValueNoUnit(), 1e-6) && diff.compareTo(nextFloorDiff) < 0)
      {
        nextFloor = floor;
        nextFloorDiff = diff;
      }
    }

    return nextFloor;
  }

  private static boolean isInternalDoor(IEgressConnector door)
  {
    IEgressOccupiable[] rooms = door.getConnectedComps();
    // A door whose two sides are the same component lies inside a single room.
    return rooms[0] == rooms[1];
  }
  
  private static Model[] getElevatorShafts(MerlinData md,
                                           EgressRoom baseRoom,
                                           Vector3d translateBottom,
                                           Vector3d translateTop)
  {
    /*
     * Collect the base room's model and its door models.
     * Skip self-referential doors.
     */

    List<Model> extrudeModels = new ArrayList<>();
    extrudeModels.add(baseRoom.getModel().clone());
    for (IEgressConnector door : baseRoom.getDoors())
    {
      // Internal doors, non-EgressDoor connectors and thin doors add no shaft volume. Only the
      // room model, plus thick EgressDoors, is extruded.
      if (isInternalDoor(door) || !(door instanceof EgressDoor) || ((EgressDoor) door).isThin())
        continue;

      EgressDoor ed = (EgressDoor) door;
      Model doorModel = ed.getDoorGeom().asModel();
      // Tagging every door edge with group 1 makes the door outline extrude into walls below, so
      // the shaft also covers the door's footprint.
      int[] groupid = { 1 };
      for (Edge edge : doorModel.getEdges())
        edge.groups = groupid;

      extrudeModels.add(doorModel);
    }

    TransformInfo tbottom = TransformUtil.translate(translateBottom.x, translateBottom.y, translateBottom.z).getInfo();
    TransformInfo ttop = TransformUtil.translate(translateTop.x, translateTop.y, translateTop.z).getInfo();
    List<Model> shafts = new ArrayList<>(extrudeModels.size());
    for (Model model : extrudeModels)
    {
      // The bottom copy is the original model moved in place, and the top copy is a clone moved by
      // the top vector. Faces added below connect the two, and merging the top closes the shaft.
      Model bottom = model;
      Model top = model.clone();
      bottom.transform(tbottom.xform, tbottom.getMatrix());
      top.transform(ttop.xform, ttop.getMatrix());

      List<IParametric3D> extrudeWalls = new ArrayList<>();
      for (Face face : model.getFaces()) for (FaceLoop loop : face.edgeLoops) for (EdgeUse eu : loop.edges)
        if (eu.edge.partOfGroup(1) && !face.isInternalEdge(eu.edge))
          extrudeWalls.add(eu.edge.curve);

      if (extrudeWalls.isEmpty())
        continue;

      Vector3d translateVec = Util3D.sub(translateTop, translateBottom);
      for (IParametric3D wall : extrudeWalls)
      {
        Point3d p1 = wall.get(0.0);
        Point3d p2 = wall.get(1.0);
        Point3d p3 = Util3D.add(p2, translateVec);
        Point3d p4 = Util3D.add(p1, translateVec);
        // Each wall quad runs p1, p2, then p2 and p1 shifted by (top - bottom). For example,
        // bottom (0,0,-3) and top (0,0,9) give a wall 12 units tall from the edge at the bottom
        // height.
        if (!model.addFace(0, new Plane3d(true, p1, p2, p3, p4),
                           Arrays.asList(new LineSeg3D(p1, p2), new LineSeg3D(p2, p3),
                                         new LineSeg3D(p3, p4), new LineSeg3D(p4, p1))))
        {
          // Faces that can't be added are ignored.
        }

      }

      model.merge(top);
      shafts.add(model);
    }

    return shafts.toArray(new Model[shafts.size()]);
  }
  
  /**
   * Gets the bounding box containing all <code>IMerlinGeomSrc</code> in <code>group</code> and its subgroups.
   */
  private static AABox getBounds(Composite<?> group)
  {
    AABox bounds = new AABox();
    for (IMerlinGeomSrc geom : group.getDeepMembers(IMerlinGeomSrc.class))
      bounds.add(geom.getBounds());
    
    return bounds;
  }
  
  private static <T extends IEgressObj> List<T> findObjs(MerlinData md, AABox testBox, final Class<T> clazz, final Predicate<EgressRoom> roomFilter)
  {
    return findObjs(md, new AABoxTest(testBox, 1.e-6), clazz, roomFilter);
  }

  private static <T extends IEgressObj> List<T> findObjs(MerlinData md, ITest<AABox> test, final Class<T> clazz, final Predicate<EgressRoom> roomFilter)
  {
    final List<T> rooms = new ArrayList<>();
    IResult<IDisplayableGeomSrc> potGeomResult =
      new IResult<>()
      {
        @Override
        public void mark(IDisplayableGeomSrc obj, Containment ctmt)
        {
          if (obj instanceof EgressRoom && !roomFilter.test((EgressRoom) obj))
            return;

          if (clazz.isInstance(obj))
            rooms.add(clazz.cast(obj));
        }
      };

    md.geomLocation.getLocator().find(test, potGeomResult, 1);

    // If the class can hold an EgressAgent, search the agent map, too.
    if (clazz.isAssignableFrom(EgressAgent.class))
      md.agentOverlapDetector.getLocator().find(test, potGeomResult, 1);

    return rooms;
  }
  
  private static void subtractShaft(MerlinData md,
                                    Model shaft,
                                    Predicate<EgressRoom> subtractFilter,
                                    List<Pair<EgressRoom, IGeomNode>> roomChanges,
                                    Collection<? super IEgressObj> delObjs,
                                    Consumer<EgressRoom> toClean)
  {
    /*
     * Collect all EgressRoom's, EgressDoor's, EgressCorridors's, and EgressAgents's that
     * intersect with the shaft.
     */

    AABox shaftBounds = shaft.getBoundingBox();
    // Rooms are filtered during the search. Excluded rooms, such as elevator rooms, the base room
    // and rooms outside the floor bounds, are never subtracted or deleted.
    List<IEgressObj> subGeom = findObjs(md, shaftBounds, IEgressObj.class, subtractFilter);

    for (IEgressObj obj : subGeom)
      if (obj instanceof EgressRoom)
      {
        EgressRoom room = (EgressRoom) obj;
        EgressRoom modRoom = room.clone();
        // The subtraction runs on a clone. Room geometry changes only later, in createElevator,
        // where each change is recorded for undo first.
        if (modRoom.subVolume(shaft))
        {
          // A room with no faces left is deleted instead of changed. Because of the continue, it
          // is also not queued for cleanup.
          if (modRoom.getModel().getFaces().isEmpty())
          {
            delObjs.add(room); // If the remains of the room is empty, this room is entirely consumed.
            continue;
          }

          roomChanges.add(new Pair<>(room, modRoom.getGeom()));
          toClean.accept(room);
        }

      }
      else if (obj instanceof EgressDoor) // Test if the midpoint of the door falls in the shaft.
      {
        EgressDoor door = (EgressDoor) obj;
        Point3d[] boundary = door.getDoorGeom().getBoundary();
        // A door is removed only if the midpoint of its first edge, or for four-point doors its
        // second edge, is inside the shaft. Touching the bounds alone is not enough.
        if (shaft.contains(Util3D.getMidPoint(boundary[0], boundary[1])) ||
            (boundary.length == 4 && shaft.contains(Util3D.getMidPoint(boundary[2], boundary[3]))))
        {
          delObjs.add(door);
        }
      }
      else if (obj instanceof EgressCorridor) // Test if corridor door midpoints fall in the shaft.
      {
        EgressCorridor corridor = (EgressCorridor) obj;
        if (shaft.contains(corridor.getDoor1().getEdge().evaluate(0.5)) ||
            shaft.contains(corridor.getDoor2().getEdge().evaluate(0.5)))
        {
          delObjs.add(corridor);
        }
      }
      else if (obj instanceof EgressAgent)
      {
        EgressAgent agent = (EgressAgent) obj;
        if (shaft.contains(agent.getLocation()))
          delObjs.add(obj);
      }
  }
  
  /**
   * Determines the set of offsets to displace copies of <code>baseRoom</code>
   * to have each floor connect: For each filter-matching room with a boundary edge
   * connecting to <code>baseRoom</code> within a face extruded from
   * <code>baseRoom</code>'s door, the elevator door's offset from the door (along the
   * extruded vector) is added to the offset set. 
   */
  private static List<Vector3d> findConnectionOffsets(final MerlinData md,
                                                      EgressRoom baseRoom,
                                                      Vector3d extrudeBottom,
                                                      Vector3d extrudeTop,
                                                      Predicate<EgressRoom> connectionFilter)
  {
    // Use a set structure to remove duplicate offsets (compared by height).
    TreeSet<Vector3d> offsets =
      new TreeSet<>(new Comparator<Vector3d>()
      {
        @Override
        public int compare(Vector3d o1, Vector3d o2)
        {
          return theUtil.compare(o1.z, o2.z, 1e-3);
        }
      });

    // If the bottom vector is zero, the top vector supplies the direction. This matters when minz
    // equals the base box minimum.
    Vector3d extrudeDir = extrudeBottom.lengthSquared() == 0 ? extrudeTop : extrudeBottom;

    /*
     * For the base room's external doors, get the intersecting rooms and test if they
     * share an edge the same length as the base room's door width.
     */
    
    for (IEgressConnector door : baseRoom.getDoors())
    {
      // Skip doors internal to the room's mesh.
      if (isInternalDoor(door) || !(door instanceof EgressDoor))
        continue;

      EgressDoor ed = (EgressDoor) door;
      Point3d[] boundary = ed.getDoorGeom().getBoundary();
      LineSeg3D extrudeEdge;
      if (boundary.length == 2) // Easy case: 2 point doors are easy to define the door extrusion edge.
        extrudeEdge = new LineSeg3D(boundary[0], boundary[1]);

      // Find the correct edge to extrude based on which door side points into baseRoom
      else
      {
        // For a four-point door the side used depends on which connected component is the base
        // room. When rooms[0] is the base room, the opposite edge, 2-3, is extruded.
        IEgressOccupiable[] rooms = door.getConnectedComps();
        if (rooms[0] != baseRoom)
          extrudeEdge = new LineSeg3D(boundary[0], boundary[1]);
        else
          extrudeEdge = new LineSeg3D(boundary[2], boundary[3]);
      }

      LineSeg3D bottom = extrudeEdge.transform(Util.translateMat(extrudeBottom.x, extrudeBottom.y, extrudeBottom.z));
      LineSeg3D top = extrudeEdge.transform(Util.translateMat(extrudeTop.x, extrudeTop.y, extrudeTop.z));
      LineSeg3D side1 = new LineSeg3D(bottom.p1, top.p1);
      LineSeg3D side2 = new LineSeg3D(bottom.p2, top.p2);
      Model model = new Model();
      // The face is tagged Integer.MAX_VALUE so findIntersectEdge can pick out merged edges that
      // came from it.
      model.addFace(Integer.MAX_VALUE, new Plane3d(true, bottom.p1, bottom.p2, top.p2, top.p1),
                    Arrays.asList(bottom, side2, top, side1));

      AABox testBounds = model.getBoundingBox();
      List<EgressRoom> potConnectRooms = findObjs(md, testBounds, EgressRoom.class, connectionFilter);
      for (EgressRoom potRoom : potConnectRooms)
      {
        LineSeg3D isectEdge = findIntersectEdge(potRoom.getModel(), model);

        /*
         * If an intersect edge exists with the correct length (eligible rooms must be exactly
         * adjacent to, and the right size for, the door they're connecting to) we can be sure
         * it's a complete floor that isn't partially connected.
         */
        if (isectEdge != null && eq(isectEdge.lengthSq(), bottom.lengthSq(), 1e-12))
        {
          /*
           * We've got an intersect edge, find the closest point and use it to extract the elevator door offset.
           */
          Point3d closePt =
            Inter3D.distSqToNearestPtOnLine(extrudeEdge.p1, extrudeDir, isectEdge.p1) <
            Inter3D.distSqToNearestPtOnLine(extrudeEdge.p1, extrudeDir, isectEdge.p2) ? isectEdge.p1 : isectEdge.p2;

          Vector3d offset = vector(extrudeEdge.p1, closePt);
          offsets.add(offset);
        }
      }
    }

    return new ArrayList<>(offsets);
  }
  
  private static LineSeg3D findIntersectEdge(Model model, Model extrudedEdgeModel)
  {
    // Cloned, so we don't do something evil to the original model...
    model = model.clone();
    extrudedEdgeModel = extrudedEdgeModel.clone();
    
    // Find the edges, if any, common to the two models (labelled Integer.MAX_VALUE)
    model.merge(extrudedEdgeModel);
    List<LineSeg3D> isectEdges = new ArrayList<>();
    for (Edge edge : model.getEdges())
      if (edge.groups.length > 1 && edge.partOfGroup(Integer.MAX_VALUE))
        isectEdges.add(new LineSeg3D(edge.curve.get(0), edge.curve.get(1)));

    return isectEdges.size() == 1 ? isectEdges.get(0) : null;
  }
  
  private static List<ElevatorRoom> createElevatorRooms(EgressRoom baseRoom,
                                                        List<Vector3d> offsets)
  {
    Set<IEgressConnector> baseDoors = baseRoom.getDoors();
    List<ElevatorRoom> erooms = new ArrayList<>(offsets.size());
    for (Vector3d offset : offsets)
    {
      TransformInfo ti = TransformUtil.translate(offset.x, offset.y, offset.z).getInfo();
      List<ElevatorDoor> edoors = new ArrayList<>(baseDoors.size());
      for (IEgressConnector door : baseDoors)
      {
        if (!(door instanceof EgressDoor))
          continue;

        // Each elevator door copies a base door and is moved by the same offset as its room.
        // Connectors that are not EgressDoors are left out.
        ElevatorDoor ed = new ElevatorDoor((EgressDoor) door);
        ed.transform(ti);
        edoors.add(ed);
      }

      ElevatorRoom er = new ElevatorRoom(baseRoom, edoors);
      er.transform(ti);
      erooms.add(er);
    }

    return erooms;
  }
}
