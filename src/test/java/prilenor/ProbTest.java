package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.sim.Engine;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.TeciProps;

/** The server's Prob as a user starts it: the model loaded, the engine paused and started. */
class ProbTest {

    @Test
    void aUserStartedProbStopsAtTheLicenceCheck(@TempDir Path dir) throws Exception {
        // The same model that AsyncUpdatesStatusTest uses, with its three occupants.
        Path model = AsyncUpdatesStatusTest.copyModel(dir);
        List<String> errors = Collections.synchronizedList(new ArrayList<>());
        // The licence failure reaches the test only as an exception the engine logs. This handler
        // keeps the messages of those exceptions.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getThrown() != null)
                    errors.add(r.getThrown().getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(Engine.class.getName());
        // The logger is shared by name across the JVM, so the handler is removed in finally to
        // stop it collecting during other tests.
        logger.addHandler(handler);
        Prob prob;
        try {
            // Prob uses the real licence, not TestLicense, so the run ends at the licence check.
            prob = new Prob(new TeciProps(), "live", model.toFile(), null);
            assertTrue(prob.getEngine().isPaused());
            prob.getEngine().waitUntilFinished(20);
        } finally {
            logger.removeHandler(handler);
        }
        Engine engine = prob.getEngine();
        // A refused run gives -1. A missing model gives STATUS_NOSTART and no engine (see below).
        assertEquals(-1, prob.getStatus());
        assertTrue(errors.contains("Unable to start license manager."), errors.toString());
        assertEquals(ServerState.FINISHED, ServerState.get(engine));
        // The run finished at time 0.00 and step 0, before any step.
        assertTrue(Status.getNoArg(engine).split("\\R")[1].startsWith("finished, 0.00, 0, "));

        // the updates a server would send now: three agents added, the state finished
        AsyncUpdatesStatusTest.RecordingServer server = new AsyncUpdatesStatusTest.RecordingServer();
        // Called directly, not as a timed callback. A finished run gives just two broadcasts:
        // agents added, then the state.
        new AsyncUpdates(engine, server, prob.getOccTracker()).run();
        assertEquals(2, server.count());
        assertEquals(AsyncUpdates.Message.ADD_AGENTS, AsyncUpdatesStatusTest.decode(server.data.get(0)).get(0).type());
        AsyncUpdatesStatusTest.Msg state = AsyncUpdatesStatusTest.decode(server.data.get(1)).get(0);
        assertEquals(AsyncUpdates.Message.UPDATE_STATE, state.type());
        assertEquals(ServerState.FINISHED.ordinal(), state.in().readInt());
    }

    @Test
    void aMissingModelDoesNotStart(@TempDir Path dir) throws IOException {
        Prob prob = new Prob(new TeciProps(), "live", dir.resolve("none.txt").toFile(), null);
        assertEquals(Prob.STATUS_NOSTART, prob.getStatus());
        assertNull(prob.getEngine());
    }
}
