package merlin.actions;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import merlin.MerlinApp;
import merlin.builders.DoorBuilder;
import merlin.builders.GeomJobs;
import merlin.builders.RectBuilder;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressRoom;
import merlin.gui.NewElevatorDlg;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/** An elevator made from a room, through its dialog, as the menu item makes it. */
class CreateElevatorTest {

    /**
     * A 10 by 10 m ground room holds a 2 by 2 m room at 4..6; a 10 by 10 m room sits above at 3 m.
     * The door at (5, 4) is on the small room's edge. After the elevator is made, the upper room
     * should lose the 4 m² shaft footprint.
     */
    @Test
    void anElevatorFromARoomServesBothFloorsAndCutsItsShaftOutOfTheUpperRoom() throws Exception {
        MerlinApp app = GeomJobs.freshApp();
        MerlinData md = app.getData();
        onEdt(() -> {
            GeomJobs.rectRoom(app, 0, 0, 10, 10);
            GeomJobs.rectRoom(app, 4, 4, 6, 6);
            RectBuilder b = GeomJobs.useTool(app, ToolNames.NEW_RECT_ROOM, RectBuilder.class);
            b.setZLoc(new UnitDouble(3, SI.METER));
            GeomJobs.rectRoom(app, 0, 0, 10, 10);
            DoorBuilder door = GeomJobs.useTool(app, ToolNames.DRAW_DOOR, DoorBuilder.class);
            door.setP1(new UnitPoint3D(5, 4, 0, SI.METER));
            door.addDoor(app.getModelView().getRenderComp());
            EgressRoom base = null;
            // The base is the one room of area 4 m² (2 by 2); base stays null if none matches.
            for (EgressRoom r : GeomJobs.rooms(md))
                if (Math.abs(r.getRoomArea() - 4) < 1e-6)
                    base = r;
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(base);
            }
            // the dialog opens modal: press its OK once it shows (and Cancel if it refuses)
            int[] clicks = { 0 };
            // The hook blocks in the modal dialog's loop while this timer keeps firing on the
            // event thread.
            Timer timer = new Timer(200, null);
            timer.addActionListener(e -> {
                for (Window w : Window.getWindows()) {
                    // Any message box that comes up is answered OK so the modal loop does not
                    // stall.
                    if (w.isVisible() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
                        ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
                    else if (w.isVisible() && w instanceof NewElevatorDlg) {
                        ((guiDialog) w).getButton(clicks[0]++ == 0 ? guiDialog.OK : guiDialog.CANCEL).doClick();
                        // The first click is OK and the second is Cancel; the timer stops after
                        // the second.
                        if (clicks[0] > 1)
                            timer.stop();
                    }
                }
            });
            timer.start();
            CreateElevator.UI_HOOK.run(app.getModelView().getRenderComp());
            return null;
        });
        List<Elevator> elevators = new ArrayList<>(md.elevators.getDeepMembers(Elevator.class));
        assertEquals(1, elevators.size());
        assertEquals(2, elevators.get(0).getDeepMembers(ElevatorRoom.class).size());
        // Upper rooms are those whose lowest z is above 1 m, not counting the elevator's own
        // rooms.
        double upper = 0;
        for (EgressRoom r : GeomJobs.rooms(md))
            if (!(r instanceof ElevatorRoom) && r.getBounds().getMinZ() > 1)
                upper += r.getRoomArea();
        // 100 m² minus the 4 m² shaft is 96 m².
        assertEquals(96.0, upper, 1e-6);
    }
}
