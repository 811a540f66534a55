package merlin.builders;

import static merlin.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.OccJobsModel;
import merlin.actions.NewQueueObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.queues.QueueServiceBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.RemoveOcc;
import merlin.data.egress.scripting.Wait;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueService;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import thunderheadeng.units.UnitPoint3D;

/** Behaviour actions through their tools' builders, and a queue with a service. */
class BehaviorQueueTest {

    /**
     * The selection is changed on the event thread under the write lock.
     */
    private static void select(MerlinData md, Object o) throws Exception {
        onEdt(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                md.selection.set(o);
            }
            return null;
        });
    }

    /**
     * This lists the class of each action in behaviour order.
     */
    private static List<Class<?>> actions(Behavior b) {
        List<Class<?>> types = new ArrayList<>();
        for (Object a : b.getMembers())
            types.add(a.getClass());
        return types;
    }

    @Test
    void behaviorActionsAreInsertedAndATerminalOneReplacesTheLast() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        // A fresh model has one behaviour whose only action is Goto Exits.
        Behavior behavior = md.behaviors.getDeepMembers(Behavior.class).iterator().next();
        assertEquals(List.of(GotoExits.class), actions(behavior));
        // The behaviour is selected so the tool builders act on it.
        select(md, behavior);

        WaitActionBuilder wait = OccJobsModel.toolProps("Wait...", WaitActionBuilder.class);
        assertSame(behavior, wait.getCurrentBehavior());
        onEdt(() -> {
            wait.commit(app.getMainFrame());
            return null;
        });
        // Wait goes in ahead of the terminal Goto Exits.
        assertEquals(List.of(Wait.class, GotoExits.class), actions(behavior));

        select(md, behavior);
        SimpleActionBuilder remove = OccJobsModel.toolProps("Remove Occupant", SimpleActionBuilder.class);
        // the confirmation that the new terminal action replaces Goto Exits is accepted
        List<String> dialogs = OccJobsModel.runAnswering(() -> remove.commit(app.getMainFrame()));
        // Exactly one dialog, the replacement confirmation, comes up.
        assertEquals(1, dialogs.size());
        // The new terminal action takes the place of the last one, and Wait stays.
        assertEquals(List.of(Wait.class, RemoveOcc.class), actions(behavior));

        onEdt(() -> {
            Undo.undo(md);
            return null;
        });
        // A single undo brings back Goto Exits and keeps Wait.
        assertEquals(List.of(Wait.class, GotoExits.class), actions(behavior));
    }

    @Test
    void aNewQueueGetsAServiceInTheRoom() throws Exception {
        MerlinApp app = OccJobsModel.fresh();
        MerlinData md = app.getData();
        EgressRoom room = OccJobsModel.room(0, 0, 5, 5).get(0);
        onEdt(() -> {
            // The new queue is made through its menu operation.
            UIHook.run(app.getMainFrame(), "test", NewQueueObject.MENU_HOOK.getMerOp(), 0);
            return null;
        });
        List<QueueObject> queues = new ArrayList<>(md.queues.getDeepMembers(QueueObject.class));
        assertEquals(1, queues.size());
        // the new queue is selected, so the queue tools add to it
        QueueServiceBuilder service = OccJobsModel.toolProps("Queue Service...", QueueServiceBuilder.class);
        assertSame(queues.get(0), service.getCurrentQueue());
        onEdt(() -> {
            // The point lies inside the 5 x 5 room; the vector points up the z axis.
            service.setDestination(new UnitPoint3D(2, 2, 0, SI.METER), room, new Vector3d(0, 0, 1));
            // The service is valid only once its destination is set.
            assertTrue(service.isValid());
            service.commit(app.getMainFrame());
            return null;
        });
        List<QueueService> services = new ArrayList<>(queues.get(0).getDeepMembers(QueueService.class));
        assertEquals(1, services.size());
        // The service takes the room its destination lies in.
        assertSame(room, services.get(0).getRoom());
    }
}
