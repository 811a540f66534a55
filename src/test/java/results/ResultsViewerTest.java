package results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import results.api.IApi;
import results.api.ICallbacks;
import results.api.ISession;
import results.api.IView;
import results.api.UnitType;
import results.api.ViewType;
import results.nativebuffered.session.PfrResults;
import results.nativebuffered.session.Session;

import thunderheadeng.gui.Mediator;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.TeciProps;

/** The results viewer job: attach the simulator's results to a session and show them in its model view. */
class ResultsViewerTest {

    /** What the host supplies, as merlin.MerlinAppResultsTest does. */
    static ICallbacks callbacks(File dir) {
        // getPreferences returns this one object on every call, so the viewer reads back what it
        // stored there.
        TeciProps prefs = new TeciProps();
        return new ICallbacks() {
            @Override
            public IUnitSrc getUnit(UnitType type) {
                // TIME gets seconds and every other unit type gets metres, which is why the time
                // bar below is checked with an "s" suffix.
                return new ConstantUnitSrc(type == UnitType.TIME ? SI.SECOND : SI.METER);
            }

            @Override
            public File getRootDir() {
                // This is the temporary folder that the simulation wrote its results into.
                return dir;
            }

            @Override
            public String getRootName() {
                return "untitled";
            }

            @Override
            public TeciProps getPreferences() {
                return prefs;
            }
        };
    }

    /**
     * Walks the tree depth first and collects the text of every JLabel. A JLabel is itself a
     * Container, so its children are walked too.
     */
    private static List<String> labels(Component c, List<String> out) {
        if (c instanceof JLabel)
            out.add(((JLabel) c).getText());
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents())
                labels(child, out);
        return out;
    }

    @Test
    void attachedSimulatorResultsShowInTheModelView(@TempDir Path dir) throws Exception {
        Engine engine = SimResults.run(dir);
        String pfr = engine.getKB().getParams().out_results;
        double tEnd = engine.t();
        assertTrue(new File(pfr).isFile(), pfr);

        DefaultResultsFactory factory = new DefaultResultsFactory();
        IApi api = factory.newApi();
        // The session's preferences file also lies in the temporary folder.
        ISession session = api.newRootSession(dir.resolve("results.prefs").toString());
        Mediator mediator = api.newMediator(session, callbacks(dir.toFile()));
        // The view is connected before the results are attached, so the label checked at the end
        // must have come from the attach reaching a connected view.
        IView view = factory.newView(ViewType.MODELVIEW, mediator);
        view.connect();

        List<String> warnings = new ArrayList<>();
        api.attachResults(session, IApi.ResultsType.PATHFINDER, pfr, warnings);
        // List.equals compares elements, so an empty ArrayList equals List.of().
        assertEquals(List.of(), warnings);

        // This assumes the root session from this API is the nativebuffered Session; any other
        // type fails here with ClassCastException.
        Session s = (Session) session;
        PfrResults res = s.getPfrResults();
        assertNotNull(res);
        double[] range = s.get(Session.TIME_RANGE);
        // The start must be exactly zero (within 1e-6), and the end must match the engine's final
        // time to within a millisecond.
        assertEquals(0.0, range[0], 1e-6);
        assertEquals(tEnd, range[1], 1e-3);

        // the occupant stands where the model puts it at the start, walks east to the door and has left at the end
        PfrResults.Occupants first = res.readOccupantsAt(0);
        // At time zero there is exactly one occupant, with id 0, at (1, 1) in metres, within 1 mm.
        assertEquals(1, first.count());
        assertEquals(0, first.ids()[0]);
        assertEquals(1.0, first.getLocation(0).x, 1e-3);
        assertEquals(1.0, first.getLocation(0).y, 1e-3);
        PfrResults.Occupants mid = res.readOccupantsAt(range[1] / 2);
        assertEquals(1, mid.count());
        // Being past x = 1.5 means the occupant has moved at least 0.5 m east of its start by the
        // middle of the run.
        assertTrue(mid.getLocation(0).x > 1.5, "halfway at " + mid.getLocation(0));
        assertEquals(0, res.readOccupantsAt(range[1]).count());
        // the view's cameras were reset to frame the occupant's path, from its start towards the door
        Point3d ref = s.getCamera(Session.PredefCamera.TOP).getReference();
        // The TOP camera's reference point must lie inside the box x in (1, 4), y in (1, 2.5).
        assertTrue(ref.x > 1 && ref.x < 4 && ref.y > 1 && ref.y < 2.5, ref.toString());

        // the model view's time bar shows the results' time range
        String shown = String.format("%.1f - %.1f s", range[0], range[1]);
        assertTrue(labels(view.getViewUI(), new ArrayList<>()).contains(shown), shown);
        view.disconnect();
    }
}
