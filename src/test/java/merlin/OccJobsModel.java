package merlin;

import static merlin.EditorTestSupport.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import javax.swing.Action;
import javax.vecmath.Point2d;

import merlin.actions.New;
import merlin.builders.AgentDropper;
import merlin.builders.RectBuilder;
import merlin.builders.ToolNames;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.tag.Tag;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.units.UnitPoint3D;

/**
 * Fixture of the occupant-job tests: the running editor with a new model, rooms drawn with the
 * editor's own rectangular-room tool, and the builders its other tools hold.
 */
public final class OccJobsModel {

    private OccJobsModel() {
    }

    /** The editor with a new, empty model (as File > New makes it); errors are logged, not shown. */
    public static MerlinApp fresh() throws Exception {
        MerlinApp app = EditorTestSupport.app();
        onEdt(() -> {
            MerlinApp.setPref(CrashCatcher.PROP_INFO_NAG, false);
            New.newModel(app, app.getData());
            return null;
        });
        return app;
    }

    public static MerlinData data() throws Exception {
        return EditorTestSupport.app().getData();
    }

    /** The props (builder) the model view's tool of the given name works with. */
    public static <T extends MerlinProps> T toolProps(String toolName, Class<T> type) throws Exception {
        ModelView mv = EditorTestSupport.app().getModelView();
        for (Tool tool : mv.getTools().getTools()) {
            if (toolName.equals(mv.getTools().getToolAction(tool).getValue(Action.NAME))) {
                return mv.findToolProps(tool, type).orElseThrow();
            }
        }
        throw new IllegalStateException("no tool " + toolName);
    }

    /** A w x h room at (x, y) drawn with the rectangular-room tool; returns the rooms added. */
    public static List<EgressRoom> room(double x, double y, double w, double h) throws Exception {
        MerlinApp app = EditorTestSupport.app();
        RectBuilder rb = toolProps(ToolNames.NEW_RECT_ROOM, RectBuilder.class);
        return onEdt(() -> {
            List<EgressRoom> before = rooms(app.getData());
            rb.setPoint1(new Point2d(x, y));
            rb.setPoint2(new Point2d(x + w, y + h));
            rb.finish(app.getMainFrame());
            List<EgressRoom> added = rooms(app.getData());
            added.removeAll(before);
            return added;
        });
    }

    /** An occupant placed at (x, y) with the occupant tool's dropper; returns it (the new selection). */
    public static EgressAgent drop(MerlinApp app, AgentDropper dropper, double x, double y) throws Exception {
        return onEdt(() -> {
            dropper.setLocation(new UnitPoint3D(x, y, 0, SI.METER));
            dropper.createAndAddAgent(app.getMainFrame());
            return (EgressAgent) app.getData().selection.getSelected(EgressAgent.class).iterator().next();
        });
    }

    public static List<EgressRoom> rooms(MerlinData md) {
        return new ArrayList<>(md.floors.getDeepMembers(EgressRoom.class));
    }

    /** The names of the model's tags, in tree order. */
    public static List<String> tagNames(MerlinData md) {
        List<String> names = new ArrayList<>();
        for (Tag t : md.tags.flatten(Tag.class))
            names.add(t.getName());
        return names;
    }

    /**
     * Runs the action on the event thread the way its menu item does (UIHook.run) and answers the
     * modal dialogs it opens, in turn, with the given answers; dialogs beyond them are accepted
     * (OK). Returns the titles of the dialogs answered.
     */
    @SafeVarargs
    public static List<String> runAnswering(Runnable action, Consumer<JDialog>... answers) throws Exception {
        Deque<Consumer<JDialog>> queue = new ArrayDeque<>(List.of(answers));
        List<String> titles = new ArrayList<>();
        Thread driver = new Thread(() -> {
            List<Window> answered = new ArrayList<>();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(100);
                    EventQueue.invokeAndWait(() -> {
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isVisible() && ((Dialog) w).isModal() && !answered.contains(w)) {
                                answered.add(w);
                                titles.add(((Dialog) w).getTitle());
                                Consumer<JDialog> answer = queue.isEmpty() ? OccJobsModel::ok : queue.poll();
                                EventQueue.invokeLater(() -> {
                                    try {
                                        answer.accept((JDialog) w);
                                    } catch (RuntimeException | AssertionError e) {
                                        // a dialog the test cannot answer is closed, so the action ends
                                        e.printStackTrace();
                                        titles.add("unanswered: " + e);
                                        w.dispose();
                                    }
                                });
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        driver.setDaemon(true);
        driver.start();
        try {
            onEdt(() -> {
                action.run();
                return null;
            });
        } finally {
            driver.interrupt();
            driver.join();
        }
        return titles;
    }

    /** Accepts a dialog: its OK button, or an option pane's first option / typed value. */
    public static void ok(JDialog dlg) {
        if (dlg instanceof guiDialog && ((guiDialog) dlg).getButton(guiDialog.OK) != null) {
            ((guiDialog) dlg).getButton(guiDialog.OK).doClick();
            if (dlg.isVisible())
                throw new AssertionError("OK refused by " + dlg.getTitle());
            return;
        }
        JOptionPane pane = find(dlg, JOptionPane.class);
        if (pane != null) {
            if (pane.getWantsInput() && pane.getInputValue() == JOptionPane.UNINITIALIZED_VALUE)
                pane.setInputValue(pane.getInitialSelectionValue());
            pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : JOptionPane.OK_OPTION);
            return;
        }
        dlg.dispose();
    }

    /** Closes a dialog as its Cancel button or close box does. */
    public static void cancel(JDialog dlg) {
        if (dlg instanceof guiDialog && ((guiDialog) dlg).getButton(guiDialog.CANCEL) != null)
            ((guiDialog) dlg).getButton(guiDialog.CANCEL).doClick();
        else
            dlg.dispose();
    }

    /** The first component of the type inside c (depth first), or null. */
    public static <C> C find(Component c, Class<C> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                C found = find(child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
