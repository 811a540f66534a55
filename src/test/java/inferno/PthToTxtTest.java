package inferno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.PathfinderLM;
import inferno.data2.ANode;
import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.io.MerlinIO;
import merlin.io.SmallModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** inferno.PthToTxt on a model built and saved by the editor's code. */
class PthToTxtTest {

    /** A licence that is granted: test code only, put into the engine the test builds. */
    private static class TestLicense extends PathfinderLM {
        /**
         * Both checks grant without reading prefs, so the engine's run goes past its licence
         * check.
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

    /** Saves the small model as dir/small.pth, converts it to out/small.txt and parses that. */
    private static SimpleParser convert(Path dir, MerlinData md) throws Throwable {
        Path pth = dir.resolve("small.pth");
        MerlinIO.writeModel(pth.toString(), md);
        // The "out" folder does not exist yet, so PthToTxt must create it.
        Path txt = dir.resolve("out/small.txt");
        PthToTxt.main(new String[]{pth.toString(), txt.toString()});
        assertTrue(Files.isRegularFile(txt), txt + " written");
        SimpleParser sp;
        try (InputStream in = Files.newInputStream(txt)) {
            // The parser is given the .txt's own folder and its name.
            sp = new SimpleParser(in, txt.getParent().toFile(), "small.txt");
            sp.run();
        }
        return sp;
    }

    @Test
    void theTxtHoldsTheRoomsAndOccupants(@TempDir Path dir) throws Throwable {
        MerlinData md = SmallModel.build();
        KB kb = convert(dir, md).getKB();

        Set<String> rooms = new TreeSet<>();
        for (EgressRoom room : md.floors.getDeepMembers(EgressRoom.class))
            rooms.add(room.getName());
        // The model's own counts are checked first, so a change to SmallModel fails here and not
        // in the comparisons below.
        assertEquals(2, rooms.size());
        Set<String> nodes = new TreeSet<>();
        for (ANode node : kb.getNodes())
            nodes.add(node.name);
        // The KB may hold nodes besides the rooms, so only containment is checked.
        assertTrue(nodes.containsAll(rooms), nodes + " has " + rooms);

        Set<String> occs = new TreeSet<>();
        for (EgressAgent agent : md.agents.getDeepMembers(EgressAgent.class))
            occs.add(agent.getName());
        Set<String> parsed = new TreeSet<>();
        for (OccAgent oa : kb.getAgents())
            parsed.add(oa.getName());
        assertEquals(3, occs.size());
        // Occupants are matched by name, as sorted sets, so order does not matter.
        assertEquals(occs, parsed);
    }

    @Test
    void theTxtIsWrittenUnderTheNameOfTheSecondArgument(@TempDir Path dir) throws Throwable {
        Path pth = dir.resolve("small.pth");
        MerlinIO.writeModel(pth.toString(), SmallModel.build());
        // The name differs from the model's, so only the second argument can decide the output
        // name.
        Path txt = dir.resolve("out/converted.txt");
        PthToTxt.main(new String[]{pth.toString(), txt.toString()});
        assertTrue(Files.isRegularFile(txt), txt + " written");
    }

    @Test
    void theConvertedModelRunsWithAnAuthorizedLicence(@TempDir Path dir) throws Throwable {
        KB kb = convert(dir, SmallModel.build()).getKB();
        Engine engine = new Engine(kb, kb.getParams(), null);
        // The private field is set by reflection; renaming d_license breaks this test.
        Field license = Engine.class.getDeclaredField("d_license");
        license.setAccessible(true);
        license.set(engine, new TestLicense());
        engine.run(new TeciProps());
        engine.waitUntilFinished(20);

        // every occupant left, the two in the west room through both doors
        assertEquals(0, kb.getActiveAgents().size());
        assertEquals(3, kb.getCompletedOccs().size());
        List<String> summary = Files.readAllLines(new File(kb.getParams().out_summary).toPath());
        // An exact line match, so the two spaces after the colon matter.
        assertTrue(summary.contains("Completed Occupants:  3"), summary.toString());
    }
}
