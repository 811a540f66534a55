package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.PathfinderLM;
import inferno.data2.OccTarget;
import inferno.data2.Tag;
import inferno.data2.OccTargets;
import inferno.data2.OccTargets.ReservationType;
import inferno.parse2.SimpleParser;
import inferno.sim.output.SummaryWriter;
import inferno.sim.output.json.OccDataWriterMultipleJson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Runs the small text model of the test resources the way inferno.TestSim runs a .txt. */
@Timeout(120)
class EngineTxtModelTest {

    private static final String MODEL = "one_room.txt";

    /** A licence that is granted: test code only, put into the engine the test builds. */
    private static class TestLicense extends PathfinderLM {
        @Override
        public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp) {
            return true;
        }

        @Override
        public boolean isAuthorized() {
            return true;
        }
    }

    /** Parses the model into dir and builds the engine, as TestSim does for a .txt. */
    private static Engine loadEngine(Path dir, String name) throws Exception {
        return loadEngine(dir, name, p -> {
        });
    }

    /** The same, with params changing the model's parameters before the engine is built. */
    private static Engine loadEngine(Path dir, String name, Consumer<Param> params) throws Exception {
        Path model = dir.resolve(name);
        try (InputStream in = EngineTxtModelTest.class.getResourceAsStream(name)) {
            Files.copy(in, model);
        }
        SimpleParser sp = new SimpleParser(Files.newInputStream(model), dir.toFile(), name);
        sp.run();
        Param p = sp.getParam();
        String baseName = name.substring(0, name.lastIndexOf('.'));
        p.set("out_occ_cumulative", new File(dir.toFile(), baseName + "_occupants.csv").getPath());
        p.set("out_occ_params", new File(dir.toFile(), baseName + "_occupant_params.csv").getPath());
        params.accept(p);
        KB kb = sp.getKB();
        return new Engine(kb, kb.getParams(), null);
    }

    /** Runs the engine to its end behind a granted licence. */
    private static void runLicensed(Engine engine) throws Exception {
        Field license = Engine.class.getDeclaredField("d_license");
        license.setAccessible(true);
        license.set(engine, new TestLicense());
        // one engine thread (the program's own setting, common.Flags.NTHREADS): a repeatable run
        System.setProperty("inferno.engine.nthreads", "1");
        try {
            engine.run(new TeciProps());
            engine.waitUntilFinished(20);
        } finally {
            System.clearProperty("inferno.engine.nthreads");
        }
    }

    @Test
    void occupantsLeaveAndTheSummaryIsWritten(@TempDir Path dir) throws Exception {
        Engine engine = loadEngine(dir, MODEL);
        KB kb = engine.getKB();
        assertEquals(3, kb.getAgents().size());

        runLicensed(engine);

        // every occupant left through the exit, well before max_time
        assertEquals(0, kb.getActiveAgents().size());
        assertEquals(3, kb.getCompletedOccs().size());
        assertTrue(engine.t() > 1 && engine.t() < 30, "sim time " + engine.t());

        List<String> summary = Files.readAllLines(Path.of(kb.getParams().out_summary), StandardCharsets.UTF_8);
        assertTrue(summary.contains("Total Occupants:      3"), summary.toString());
        assertTrue(summary.contains("Completed Occupants:  3"), summary.toString());
        for (SummaryWriter.Headers h : List.of(SummaryWriter.Headers.COMPLETION_TIMES_ALL_OCCS,
                SummaryWriter.Headers.TRAVEL_DISTANCE_ALL_OCCS)) {
            int ix = summary.indexOf(h.toString());
            assertTrue(ix >= 0, h + " in " + summary);
            // the four statistics lines that montecarlo.ProcessResults reads after each header
            String[] names = {"Min:", "Max:", "Avg:", "StdDev:"};
            for (int m = 0; m < 4; m++) {
                String[] cols = summary.get(ix + 1 + m).trim().split("[ \t]+");
                assertEquals(names[m], cols[0]);
                assertTrue(Double.parseDouble(cols[1]) >= 0);
            }
            assertTrue(Double.parseDouble(summary.get(ix + 2).trim().split("[ \t]+")[1]) > 0, "max of " + h);
        }
        String json = Files.readString(Path.of(kb.getParams().out_summary_json));
        assertTrue(json.contains("\"completedOccupants\": 3"), json);

        List<String> occs = Files.readAllLines(dir.resolve("one_room_occupants.csv"));
        assertTrue(occs.get(0).startsWith("id,name,exit time(s),active time(s),"), occs.get(0));
        assertEquals(4, occs.size());
        for (String row : occs.subList(1, 4)) {
            double exitTime = Double.parseDouble(row.split(",")[2]);
            assertTrue(exitTime > 0 && exitTime <= engine.t(), row);
        }
    }

    /** Room03 opens only into Room01, so a path from its door to the exit leads back through Room01. */
    @Test
    void occupantsOfThreeRoomsAllLeave(@TempDir Path dir) throws Exception {
        Engine engine = loadEngine(dir, "three_rooms.txt");
        runLicensed(engine);
        assertEquals(0, engine.getKB().getActiveAgents().size());
        assertEquals(4, engine.getKB().getCompletedOccs().size());
    }

    @Test
    void aUserRunStopsAtTheLicenceCheck(@TempDir Path dir) throws Exception {
        Engine engine = loadEngine(dir, MODEL);
        StringBuilder log = new StringBuilder();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getThrown() != null)
                    log.append(r.getThrown().getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(Engine.class.getName());
        logger.addHandler(handler);
        try {
            engine.run(new TeciProps());
            engine.waitUntilFinished(20);
        } finally {
            logger.removeHandler(handler);
        }
        assertTrue(log.toString().contains("Unable to start license manager."), log.toString());
        assertEquals(0.0, engine.t());
        assertEquals(3, engine.getKB().getActiveAgents().size());
        assertTrue(!Files.exists(Path.of(engine.getKB().getParams().out_summary)));
    }

    /** The number of frames in the index at the end of a .pfd file. */
    private static int frameCount(String pfd) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(pfd, "r")) {
            f.seek(12); // magic, version, flags, then the index position
            f.seek(f.readLong());
            return f.readInt();
        }
    }

    @Test
    void aNonPositiveVisIntervalWritesNoFrameEachStep(@TempDir Path on, @TempDir Path off) throws Exception {
        Engine every = loadEngine(on, MODEL, p -> p.dt_vis = 1.0);
        runLicensed(every);
        Engine none = loadEngine(off, MODEL, p -> p.dt_vis = 0);
        runLicensed(none);
        // a run of several seconds: a frame each second when on, and with output off no more
        // than the run's first and last frames
        assertTrue(every.t() > 2, "sim time " + every.t());
        assertTrue(frameCount(every.getKB().getParams().out_occ_time_history) > 2);
        assertTrue(frameCount(none.getKB().getParams().out_occ_time_history) <= 2);
    }

    /** Occ 1 asks for two targets, Occ 2 for the first from farther away: Occ 1 gets that one only. */
    @Test
    void aSingleReservationGivesAnOccupantOneTarget(@TempDir Path dir) throws Exception {
        KB kb = loadEngine(dir, MODEL).getKB();
        OccAgent near = kb.getAgents().get(0), far = kb.getAgents().get(1);
        OccTarget t1 = new OccTarget(0, "T1", null, null, 0), t2 = new OccTarget(1, "T2", null, null, 0);
        OccTargets targets = new OccTargets();
        targets.requestReservation(kb, near, t1, 1, ReservationType.SINGLE);
        targets.requestReservation(kb, near, t2, 2, ReservationType.SINGLE);
        targets.requestReservation(kb, far, t1, 3, ReservationType.SINGLE);
        targets.resolveReservations(kb);
        assertEquals(List.of(t1), targets.getReservations(near));
        assertTrue(t2.isOpen());
        assertEquals(List.of(), targets.getReservations(far));
    }

    /** An occupant that is already done when added late gets a file of its own with its one frame. */
    @Test
    void aLateOccupantAlreadyDoneKeepsItsFrame(@TempDir Path dir) throws Exception {
        Engine engine = loadEngine(dir, MODEL);
        runLicensed(engine);
        KB kb = engine.getKB();
        OccAgent done = kb.getAllAgentsEver().iterator().next();
        assertTrue(done.isDone());
        done.getOcc().outputTimeHistory = 1; // the occupant profile's extra output
        new OccDataWriterMultipleJson(kb).addAgents(engine.t(), List.of(done));
        String json = Files.readString(Path.of(OccDataWriterMultipleJson.getAllFileNames(kb).get(0)));
        assertTrue(json.contains(done.getOcc().name), json);
    }

    /** Writes a frame of the per-occupant writer and returns the JSON file of the agent. */
    private static String writeFrame(OccDataWriterMultipleJson writer, KB kb, OccAgent agent) throws Exception {
        writer.open(0, kb.getParams());
        writer.writeFrame(0, true);
        writer.consolidate();
        writer.close();
        String fn = OccDataWriterMultipleJson.getAllFileNames(kb).stream()
                .filter(n -> n.endsWith("_" + agent.getOcc().name + ".json")).findFirst().get();
        return Files.readString(Path.of(fn));
    }

    /** An occupant's own JSON file lists the tag its behavior applies. */
    @Test
    void aPerOccupantJsonFileListsTheTagsOfItsBehavior(@TempDir Path dir) throws Exception {
        KB kb = loadEngine(dir, "three_rooms.txt").getKB();
        OccAgent agent = kb.getAgents().get(0);
        agent.getOcc().outputTimeHistory = 1; // the occupant profile's extra output
        OccDataWriterMultipleJson writer = new OccDataWriterMultipleJson(kb);
        Tag tag = kb.getTags().stream().filter(t -> t.name.equals("last_goal_started")).findFirst().get();
        tag.tag(0, agent);
        String json = writeFrame(writer, kb, agent);
        assertTrue(json.contains("\"lastGoalStarted\""), json);
    }

    /** The per-occupant writer saved with a snapshot writes its frames again once resumed. */
    @Test
    void aResumedPerOccupantJsonWriterWritesItsFrames(@TempDir Path dir) throws Exception {
        KB kb = loadEngine(dir, MODEL).getKB();
        OccAgent agent = kb.getAgents().get(0);
        agent.getOcc().outputTimeHistory = 1;
        ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(snapshot)) {
            out.writeObject(new OccDataWriterMultipleJson(kb));
        }
        OccDataWriterMultipleJson resumed;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(snapshot.toByteArray()))) {
            resumed = (OccDataWriterMultipleJson) in.readObject();
        }
        String json = writeFrame(resumed, kb, agent);
        assertTrue(json.contains(agent.getOcc().name), json);
    }

    @Test
    void aSummaryThatCannotBeWrittenFailsTheRun(@TempDir Path dir) throws Exception {
        String summary = dir.resolve("missing").resolve("one_room_summary.txt").toString();
        Engine engine = loadEngine(dir, MODEL, p -> p.set("out_summary", summary));
        FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> runLicensed(engine));
        assertTrue(e.getMessage().contains("one_room_summary.txt"), e.getMessage());
        assertEquals(3, engine.getKB().getCompletedOccs().size());
    }
}
