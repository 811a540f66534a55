package results;

import common.PathfinderLM;
import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Real results files: the simulator runs the small text model of the test resources into a folder. */
final class SimResults {

    /**
     * The resource name is relative, so it is looked up in this class's package, "results". The
     * copy in the folder keeps the same name.
     */
    static final String MODEL = "one_room.txt";

    private SimResults() {
    }

    /** A licence that is granted: test code only, put into the engine the test builds. */
    private static class TestLicense extends PathfinderLM {
        /**
         * Both checks pass whatever arguments they get.
         */
        @Override
        public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp) {
            return true;
        }

        @Override
        public boolean isAuthorized() {
            return true;
        }
    }

    /** Copies the model into dir and parses it, as inferno.TestSim does for a .txt. */
    static KB parse(Path dir) throws Exception {
        Path model = dir.resolve(MODEL);
        // Files.copy throws FileAlreadyExistsException if the model is already in dir, so parse
        // and run work only once per folder. A missing resource gives a null stream and fails in
        // the copy.
        try (InputStream in = SimResults.class.getResourceAsStream(MODEL)) {
            Files.copy(in, model);
        }
        SimpleParser sp = new SimpleParser(Files.newInputStream(model), dir.toFile(), MODEL);
        sp.run();
        return sp.getKB();
    }

    /** Runs the model in dir; returns the finished engine (its results file is next to the model). */
    static Engine run(Path dir) throws Exception {
        KB kb = parse(dir);
        Engine engine = new Engine(kb, kb.getParams(), null);
        // This replaces the licence the constructor set, and it must happen before run. If the
        // field is renamed, this throws NoSuchFieldException.
        Field license = Engine.class.getDeclaredField("d_license");
        license.setAccessible(true);
        license.set(engine, new TestLicense());
        engine.run(new TeciProps());
        // Callers read t() and the results file, so the engine is waited on before it is returned.
        engine.waitUntilFinished(20);
        return engine;
    }
}
