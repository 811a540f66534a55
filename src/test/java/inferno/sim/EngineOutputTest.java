package inferno.sim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.PathfinderLM;
import inferno.parse2.SimpleParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** The output files of a run of the one-room text model, as its parameters ask for them. */
@Timeout(120)
class EngineOutputTest {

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

    /** Parses the model into dir, lets params change its parameters, then builds the engine. */
    private static Engine loadEngine(Path dir, Consumer<Param> params) throws Exception {
        Path model = dir.resolve(MODEL);
        try (InputStream in = EngineOutputTest.class.getResourceAsStream(MODEL)) {
            Files.copy(in, model);
        }
        SimpleParser sp = new SimpleParser(Files.newInputStream(model), dir.toFile(), MODEL);
        sp.run();
        Param p = sp.getParam();
        p.set("out_occ_cumulative", new File(dir.toFile(), "one_room_occupants.csv").getPath());
        p.set("out_occ_params", new File(dir.toFile(), "one_room_occupant_params.csv").getPath());
        params.accept(p);
        KB kb = sp.getKB();
        return new Engine(kb, kb.getParams(), null);
    }

    /** Runs the engine to its end behind a granted licence. */
    private static void runLicensed(Engine engine) throws Exception {
        Field license = Engine.class.getDeclaredField("d_license");
        license.setAccessible(true);
        license.set(engine, new TestLicense());
        System.setProperty("inferno.engine.nthreads", "1");
        try {
            engine.run(new TeciProps());
            engine.waitUntilFinished(20);
        } finally {
            System.clearProperty("inferno.engine.nthreads");
        }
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
        Engine every = loadEngine(on, p -> p.dt_vis = 1.0);
        runLicensed(every);
        Engine none = loadEngine(off, p -> p.dt_vis = 0);
        runLicensed(none);
        // a run of several seconds: a frame each second when on, and with output off no more
        // than the run's first and last frames
        assertTrue(every.t() > 2, "sim time " + every.t());
        assertTrue(frameCount(every.getKB().getParams().out_occ_time_history) > 2);
        assertTrue(frameCount(none.getKB().getParams().out_occ_time_history) <= 2);
    }

    @Test
    void aSummaryThatCannotBeWrittenFailsTheRun(@TempDir Path dir) throws Exception {
        String summary = dir.resolve("missing").resolve("one_room_summary.txt").toString();
        Engine engine = loadEngine(dir, p -> p.set("out_summary", summary));
        FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> runLicensed(engine));
        assertTrue(e.getMessage().contains("one_room_summary.txt"), e.getMessage());
        assertEquals(3, engine.getKB().getCompletedOccs().size());
    }
}
