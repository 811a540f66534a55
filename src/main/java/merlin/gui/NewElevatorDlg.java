/*
 * Collects the settings for a new elevator: name, type, nominal load, base room, travel direction,
 * floor range, door and motion timing, and the double-deck flag. The constructor builds the
 * widgets, lays them out in one grid, and then calls init to fill in defaults. Callers can then
 * call load to seed the name, floor bounds and nominal load from a chosen base room. validateData
 * checks the entries, and the getters read them back, with TimingPnl converting between an
 * IElevatorTimingModel and its fields.
 */
package merlin.gui;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.awt.Component;
import java.awt.Window;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.UIManager;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.elevators.ElevatorUtil;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewElevatorDlg extends guiDialog {
   private static final long serialVersionUID = 2901230551278915163L;

   private final guiTextField d_name = new guiTextField(Intl.intl("Elevator"));
   /**
    * Lists every EgressRoom except elevator rooms, each labelled with its floor so rooms with
    * equal names on different floors can be told apart.
    */
   private final MerlinComboBox<EgressRoom> d_roomCB;

   private final JComboBox<ElevatorType> d_elevatorType;
   private final guiDoubleField d_x;
   private final guiDoubleField d_y;
   private final guiDoubleField d_z;
   private final guiUnitDoubleField d_nominalLoad;
   private final guiUnitDoubleField d_callDistance;

   /**
    * A null selection in either floor box leaves that bound open: getLoc returns null and
    * validateData skips the ordering and emptiness checks for it.
    */
   private final MerlinComboBox<Floor> d_topFloorCB;
   private final MerlinComboBox<Floor> d_bottomFloorCB;

   private final TimingPnl d_timingPnl;
   private final MerlinUDF d_openCloseTime;

   private final guiCheckBox d_doubleDeck;

   public NewElevatorDlg(Window owner, final MerlinData md) {
      super(owner, Intl.intl("New Elevator"), 9);

      // roomCB
      Predicate<EgressRoom> roomFilter = new Predicate<EgressRoom>() {
         @Override
         public boolean test(EgressRoom o) {
            // Elevator rooms are filtered out, so only ordinary rooms can be picked as the base
            // room.
            return !(o instanceof ElevatorRoom);
         }
      };
      d_roomCB = new MerlinComboBox<EgressRoom>(md, EgressRoom.class, roomFilter) {
         private static final long serialVersionUID = 2755109651234524097L;

         @Override
         protected String getName(MerlinData md, Object o) {
            if (o instanceof EgressRoom) {
               Floor floor = ElevatorUtil.getFloor(md, (EgressRoom) o);
               // For example, a room named "Lobby" on floor "Level 1" shows as "Level 1->Lobby".
               return floor.getName() + "->" + super.getName(md, o);
            } else {
               return super.getName(md, o);
            }
         }
      };

      // elevatorType
      d_elevatorType = new JComboBox<ElevatorType>(ElevatorType.values());

      // x, y, z
      d_x = new guiDoubleField(0.0);
      d_y = new guiDoubleField(0.0);
      // The default direction (0, 0, 1) points straight along +Z; the three fields are raw
      // components that getTravelDir later scales to unit length.
      d_z = new guiDoubleField(1.0);

      d_x.setColumns(7);
      d_y.setColumns(7);
      d_z.setColumns(7);

      // nominalLoad
      d_nominalLoad = new guiUnitDoubleField(SIUS.unit(UnitSystem.OCCS));

      // floorBounds
      d_topFloorCB = new BasicFloorComboBox(md, Intl.intl("[highest]"));
      d_bottomFloorCB = new BasicFloorComboBox(md, Intl.intl("[lowest]"));

      // elevator timing
      d_timingPnl = new TimingPnl();
      // Both timing fields start with placeholder values that init replaces with the Elevator
      // defaults.
      d_openCloseTime = new MerlinUDF(1, DoubleVR.above(0, true));
      d_callDistance = new MerlinUDF(0, DoubleVR.above(0, true));

      // double-deck
      d_doubleDeck = new guiCheckBox(Intl.intl("Double-Deck"), false);

      // Rows are added top to bottom in the order shown; TimingPnl puts its own rows into this
      // same grid rather than being added as one panel.
      GridBagHelper gb = new GridBagHelper(getDialogPane());
      gb.addRow(new Object[] {Intl.intl("Name:"), d_name, 1.0, 0});
      gb.addRow(new Object[] {Intl.intl("Type:"), d_elevatorType, 0});
      gb.addRow(new Object[] {Intl.intl("Nominal Load:"), d_nominalLoad, 0});
      gb.addRow(new Object[] {Intl.intl("Elevator Geometry:"), d_roomCB, 0});
      gb.addRow(new Object[] {Intl.intl("Travel Direction:"), Intl.intl("X:"), d_x, Intl.intl("Y:"), d_y, Intl.intl("Z:"), d_z});
      gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Bounds")));
      gb.indent();
      gb.addRow(new Object[] {Intl.intl("Bottom Floor:"), d_bottomFloorCB, 0});
      gb.addRow(new Object[] {Intl.intl("Top Floor:"), d_topFloorCB, 0});
      gb.unindent();
      gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Timing")));
      gb.indent();
      // TimingPnl already placed these components in itself; adding them here moves them, since a
      // Swing component has only one parent, so they appear in the dialog pane.
      d_timingPnl.addToLayout(gb);
      gb.addRow(new Object[] {Intl.intl("Open+Close Time:"), d_openCloseTime, 0});
      gb.addRow(new Object[] {Intl.intl("Call Distance:"), d_callDistance, 0});
      gb.unindent();
      gb.addFilledRow(new TitleSeparator(Intl.intl("Elevator Type")));
      gb.addIdentRow(new Object[] {d_doubleDeck, 1.0, 0});
      gb.finalizeRows();

      // Runs after layout so the defaults go into widgets that already exist.
      init(md);
   }

   @Override
   public boolean validateData(boolean showWarn, boolean allowModify) {
      // Checks run in a fixed order, and the first failure returns false; a message is shown only
      // when showWarn is set.
      if (!super.validateData(showWarn, allowModify)) {
         return false;
      }

      // Assumes a base room is selected; the room needs at least one door to link the elevator to
      // each floor.
      if (((EgressRoom) d_roomCB.getSelectedItem()).getDoors().isEmpty()) {
         if (showWarn) {
            String msg = Intl.intl("The base room must contain doors that will connect with each floor.");
            showInvalidEntryMessage(this, msg);
         }
         return false;
      }

      UnitDouble bottom = getLoc(d_bottomFloorCB);
      UnitDouble top = getLoc(d_topFloorCB);
      // Ordering is enforced only when both bounds are chosen, and it is strict: a bottom and top
      // floor both at a working Z of 3 m are rejected.
      if (!(bottom == null || top == null || bottom.compareTo(top) < 0)) {
         if (showWarn) {
            String msg = Intl.intl("The top floor must be above the bottom floor.");
            showInvalidEntryMessage(this, msg);
         }
         return false;
      }
      // isSelFloorEmpty returns false for a null selection, so an open bound passes this check.
      if (isSelFloorEmpty(d_bottomFloorCB)) {
         if (showWarn) {
            String msg = Intl.intl("The bottom floor must not be empty.");
            showInvalidEntryMessage(this, msg);
         }
         return false;
      }
      if (isSelFloorEmpty(d_topFloorCB)) {
         if (showWarn) {
            String msg = Intl.intl("The top floor must not be empty.");
            showInvalidEntryMessage(this, msg);
         }
         return false;
      }

      // An all-zero vector is rejected because getTravelDir normalizes it, and that needs a
      // non-zero length.
      if ((Double) d_x.getValue() == 0 && (Double) d_y.getValue() == 0 && (Double) d_z.getValue() == 0) {
         if (showWarn) {
            String msg = Intl.intl("The travel direction must be non-zero.");
            showInvalidEntryMessage(this, msg);
         }
         return false;
      }

      return true;
   }

   private boolean isSelFloorEmpty(MerlinComboBox<Floor> floorcb) {
      Floor selFloor = (Floor) floorcb.getSelectedItem();
      // A floor counts as empty when getDeepMembers returns nothing.
      return selFloor == null ? false : selFloor.getDeepMembers().isEmpty();
   }

   private UnitDouble getLoc(MerlinComboBox<Floor> floorcb) {
      Floor floor = (Floor) floorcb.getSelectedItem();
      // A floor's working Z is the elevation used when comparing floors in validateData and load.
      return floor != null ? floor.getWorkingZ() : null;
   }

   private void init(MerlinData md) {
      // Clearing both floor boxes starts the elevator with open bounds.
      d_bottomFloorCB.setSelectedItem(null);
      d_topFloorCB.setSelectedItem(null);

      // default elevator door timing
      d_openCloseTime.setValue(Elevator.DEFAULT_OPEN_DOOR_TIME.add(Elevator.DEFAULT_CLOSE_DOOR_TIME));

      // Loading DEF_MODEL also sets the acceleration checkbox and fields to their defaults.
      d_timingPnl.load(IElevatorTimingModel.DEF_MODEL);

      // Passes a new UnitDouble with the same raw value and unit as the default, not the shared
      // constant itself.
      setCallDistance(new UnitDouble(Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(),
            Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit()));
   }

   /**
    * Call after construction; it overwrites the name and base room and derives a nominal load from
    * the room's area.
    */
   public void load(MerlinData md, String name, EgressRoom baseRoom) {
      d_name.setText(name);
      d_roomCB.setSelectedItem(baseRoom);

      // default top/bottom floors based on base room's level
      Floor dischargeFloor = ElevatorUtil.getFloor(md, baseRoom);
      UnitDouble discharge = dischargeFloor.getWorkingZ();
      // Right after init both bounds are null, so the two adjustments below only act if a caller
      // has selected floors in the meantime.
      UnitDouble top = getLoc(d_topFloorCB), bottom = getLoc(d_bottomFloorCB);
      // Widens the range to include the base room's floor, for example a top floor at 6 m becomes
      // the discharge floor at 9 m; the bottom floor is handled the same way below.
      if (top != null && discharge.compareTo(top) > 0) {
         d_topFloorCB.setSelectedItem(dischargeFloor);
      }
      if (bottom != null && discharge.compareTo(bottom) < 0) {
         d_bottomFloorCB.setSelectedItem(dischargeFloor);
      }

      // default nominal load based on room size
      UnitDouble elevArea = baseRoom.getArea();
      double rawDefNomLoad = Elevator.getNominalLoad(elevArea, 1.0);
      // round to two decimals, then truncate to a whole number

      double adjDefNomLoad = (int) (Math.round((rawDefNomLoad * 100.0)) / 100.0);
      UnitDouble nomLoad = new UnitDouble(adjDefNomLoad, SIUS.unit(UnitSystem.OCCS));
      setNominalLoad(nomLoad);
   }

   /**
    * Edits an elevator timing model: with the checkbox ticked it describes an acceleration model
    * (acceleration plus maximum velocity); without it, a velocity-only model.
    */
   public static class TimingPnl extends guiPanel {
      private static final long serialVersionUID = -4081032343494838159L;

      private final guiCheckBox d_accelCB = new guiCheckBox(Intl.intl("Acceleration:"));
      private final MerlinUDF d_accel = new MerlinUDF(8, DoubleVR.above(0, false));
      private final MerlinUDF d_vel = new MerlinUDF(5, DoubleVR.above(0, false));
      /**
       * Hidden by default; load shows it only when it is given a legacy DistModel.
       */
      private final guiLabel d_legacyWarning = new guiLabel(Intl.intl(
            "<html><body style='width: 120px;'>Previous Legacy model will be converted to Velocity or Acceleration model.</body></html>"));

      public TimingPnl() {
         d_legacyWarning.setIcon(UIManager.getIcon("OptionPane.warningIcon"));
         d_legacyWarning.setVisible(false);

         LinkStatus.link(d_accelCB, new Component[] {d_accel});

         GridBagHelper gb = new GridBagHelper(this);
         // Lays its rows into itself for standalone use; when another grid calls addToLayout
         // afterwards, the same components move into that grid.
         addToLayout(gb);
         gb.finalizeRows();
      }

      /**
       * Adds three rows to any grid: the acceleration checkbox with its field, the maximum
       * velocity, and the full-width legacy warning.
       */
      public void addToLayout(GridBagHelper gb) {
         gb.addRow(new Object[] {d_accelCB, d_accel, 0});
         gb.addRow(new Object[] {Intl.intl("Max Velocity:"), d_vel, 0});
         gb.addFilledRow(d_legacyWarning);
      }

      public void load(IElevatorTimingModel model) {
         // A DistModel is turned into a VelModel built from its defaultVel and the warning is
         // shown, so only the acceleration and velocity cases remain below; any other model type
         // leaves the fields unchanged.
         d_legacyWarning.setVisible(model instanceof IElevatorTimingModel.DistModel);
         if (model instanceof IElevatorTimingModel.DistModel) {
            model = new IElevatorTimingModel.VelModel(((IElevatorTimingModel.DistModel) model).defaultVel);
         }

         if (model instanceof IElevatorTimingModel.AccelModel) {
            IElevatorTimingModel.AccelModel am = (IElevatorTimingModel.AccelModel) model;
            d_accelCB.setSelected(true);
            d_accel.setValue(new UnitDouble(am.accel, Geometry.ACCEL_UNIT));
            d_vel.setValue(new UnitDouble(am.maxVel, Geometry.VEL_UNIT));
         } else if (model instanceof IElevatorTimingModel.VelModel) {
            IElevatorTimingModel.VelModel vm = (IElevatorTimingModel.VelModel) model;
            d_accelCB.setSelected(false);
            // In velocity mode the acceleration field still gets the default acceleration, so
            // ticking the box later shows a usable value.
            d_accel.setValue(new UnitDouble(IElevatorTimingModel.DEF_MODEL.accel, Geometry.ACCEL_UNIT));
            d_vel.setValue(new UnitDouble(vm.vel, Geometry.VEL_UNIT));
         }
      }

      /**
       * Returns only AccelModel or VelModel, so a legacy model that was loaded is saved in its
       * converted form; values are read in ACCEL_UNIT and VEL_UNIT.
       */
      public IElevatorTimingModel save() {
         if (d_accelCB.isSelected()) {
            return new IElevatorTimingModel.AccelModel(((UnitDouble) d_accel.getValue()).getValue(Geometry.ACCEL_UNIT),
                  ((UnitDouble) d_vel.getValue()).getValue(Geometry.VEL_UNIT));
         } else {
            return new IElevatorTimingModel.VelModel(((UnitDouble) d_vel.getValue()).getValue(Geometry.VEL_UNIT));
         }
      }
   }

   public Floor[] getFloorBounds() {
      // Returns bottom then top; either entry is null when that bound was left open.
      return new Floor[] {(Floor) d_bottomFloorCB.getSelectedItem(), (Floor) d_topFloorCB.getSelectedItem()};
   }

   public EgressRoom getBaseRoom() {
      return (EgressRoom) d_roomCB.getSelectedItem();
   }

   public IElevatorTimingModel getTimingModel() {
      return d_timingPnl.save();
   }

   public UnitDouble getOpenCloseTime() {
      return (UnitDouble) d_openCloseTime.getValue();
   }

   /**
    * Overrides Component.getName, so anything that asks this dialog for its name gets the text of
    * the name field.
    */
   @Override
   public String getName() {
      return d_name.getText();
   }

   public ElevatorType getElevatorType() {
      return (ElevatorType) d_elevatorType.getSelectedItem();
   }

   public Vector3d getTravelDir() {
      Vector3d dir = new Vector3d((Double) d_x.getValue(), (Double) d_y.getValue(), (Double) d_z.getValue());
      // Scales the vector to length one, for example (0, 3, 4) becomes (0, 0.6, 0.8); this relies
      // on validateData having rejected the zero vector.
      dir.normalize();
      return dir;
   }

   public UnitDouble getNominalLoad() {
      return (UnitDouble) d_nominalLoad.getValue();
   }

   public void setNominalLoad(UnitDouble nominalLoad) {
      d_nominalLoad.setValue(nominalLoad);
   }

   public UnitDouble getCallDistance() {
      return (UnitDouble) d_callDistance.getValue();
   }

   public void setCallDistance(UnitDouble callDistance) {
      d_callDistance.setValue(callDistance);
   }

   public boolean isDoubleDeck() {
      return d_doubleDeck.isSelected();
   }

}
