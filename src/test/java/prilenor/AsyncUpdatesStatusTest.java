package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.PathfinderLM;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccTracker;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParseTxt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** The engine side of the live server: a paused engine, its async updates and Status queries. */
class AsyncUpdatesStatusTest {

    /**
     * The model is a resource beside this class. It is copied into the temp dir so the parser and
     * the writers work on files there.
     */
    static final String MODEL = "one_room.txt";

    /** A licence that is granted: test code only, put into the engine the test builds. */
    static class TestLicense extends PathfinderLM {
        @Override
        public boolean startFromPrefs(TeciProps prefs, TypedProp<String> dirProp, TypedProp<String> serverProp) {
            return true;
        }

        @Override
        public boolean isAuthorized() {
            return true;
        }
    }

    /** IServer double: keeps a copy of every broadcast with its merge id. */
    static class RecordingServer implements IServer {
        final List<byte[]> data = new ArrayList<>();
        final List<Object> mergeIds = new ArrayList<>();

        /**
         * Synchronized because the engine's callback thread broadcasts while the test thread reads
         * count and last. The range is copied, so later writes to the sender's array leave the
         * record unchanged.
         */
        @Override
        public synchronized void broadcast(byte[] bytes, int offset, int len, Object mergeId) {
            data.add(Arrays.copyOfRange(bytes, offset, offset + len));
            mergeIds.add(mergeId);
        }

        synchronized int count() {
            return data.size();
        }

        /**
         * Throws if nothing has been broadcast yet, so callers wait for a count first.
         */
        synchronized byte[] last() {
            return data.get(data.size() - 1);
        }
    }

    /** One decoded message: id, sim time and body. */
    record Msg(AsyncUpdates.Message type, double t, byte[] body) {
        DataInputStream in() {
            return new DataInputStream(new ByteArrayInputStream(body));
        }
    }

    /** Splits one broadcast into its messages; each header's size must cover its body exactly. */
    static List<Msg> decode(byte[] bytes) throws IOException {
        List<Msg> msgs = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int pos = 0;
        while (pos < bytes.length) {
            int size = in.readInt();
            AsyncUpdates.Message type = AsyncUpdates.Message.find(in.readInt());
            double t = in.readDouble();
            byte[] body = in.readNBytes(size);
            assertEquals(size, body.length, "message body of " + type);
            msgs.add(new Msg(type, t, body));
            pos += 16 + size;
        }
        return msgs;
    }

    static Path copyModel(Path dir) throws IOException {
        Path model = dir.resolve(MODEL);
        try (InputStream in = AsyncUpdatesStatusTest.class.getResourceAsStream(MODEL)) {
            Files.copy(in, model);
        }
        return model;
    }

    /** Parses the model as prilenor.Prob does and builds an engine holding the test licence. */
    static Engine loadEngine(Path dir) throws Exception {
        Path model = copyModel(dir);
        ParseTxt parser = new ParseTxt(Files.newInputStream(model), dir.toFile(), MODEL, null);
        parser.run();
        KB kb = parser.getKB();
        Engine engine = new Engine(kb, kb.getParams(), new TimeAccum());
        // The licence goes into a private field by name. If that field is renamed, this fails when
        // the test runs, not when it compiles.
        Field license = Engine.class.getDeclaredField("d_license");
        license.setAccessible(true);
        license.set(engine, new TestLicense());
        return engine;
    }

    /**
     * Polls every 50 ms, 200 times, so about 10 s. It then fails and reports the count it saw.
     */
    static void waitFor(RecordingServer server, int n) throws InterruptedException {
        for (int i = 0; i < 200 && server.count() < n; i++)
            Thread.sleep(50);
        assertTrue(server.count() >= n, "broadcasts: " + server.count());
    }

    static List<AsyncUpdates.Message> types(List<Msg> msgs) {
        return msgs.stream().map(Msg::type).collect(Collectors.toList());
    }

    @Test
    void pausedEngineBroadcastsUpdatesAndAnswersStatus(@TempDir Path dir) throws Exception {
        Engine engine = loadEngine(dir);
        RecordingServer server = new RecordingServer();
        AsyncUpdates updates = new AsyncUpdates(engine, server, new OccTracker(engine.getKB()));
        engine.setTimedCallback(0.5, updates);
        // Pausing before run makes the engine stop at its start. Entering that pause fires the
        // callback once.
        engine.pause();
        engine.run(new TeciProps());
        // entering the pause runs the callback: agents added and their tracked objects changed
        // (no tag), then the tagged updates (the door is animated geometry)
        waitFor(server, 2);
        // Arrays.asList is used here because List.of rejects the null merge id of the untagged
        // broadcast.
        assertEquals(Arrays.asList(null, AsyncUpdates.UPDATE_ID), server.mergeIds.subList(0, 2));
        List<Msg> added = decode(server.data.get(0));
        assertEquals(List.of(AsyncUpdates.Message.ADD_AGENTS, AsyncUpdates.Message.AGENTS_CHANGED), types(added));
        List<Msg> tagged = decode(server.data.get(1));
        assertEquals(List.of(AsyncUpdates.Message.UPDATE_STATE, AsyncUpdates.Message.UPDATE_STATS,
                AsyncUpdates.Message.UPDATE_AGENTS, AsyncUpdates.Message.UPDATE_GEOM), types(tagged));
        // The state body starts with the ServerState ordinal, so reordering that enum changes what
        // clients receive.
        assertEquals(ServerState.PAUSED.ordinal(), tagged.get(0).in().readInt());
        DataInputStream stats = tagged.get(1).in();
        // The stats body holds the agent count, then the exited count.
        assertEquals(3, stats.readInt(), "agents");
        assertEquals(0, stats.readInt(), "exited");

        // Status queries on the paused engine
        assertTrue(engine.isPaused() && !engine.isFinished());
        // \R matches any line break, so these checks hold whatever separator Status writes.
        String[] noArg = Status.getNoArg(engine).split("\\R");
        assertEquals("STATE, T, STEP, DT, PERS_REMAINING", noArg[0]);
        assertTrue(noArg[1].startsWith("paused, 0.00, ") && noArg[1].endsWith(", 3"), noArg[1]);
        // A header plus one line for each of the three agents.
        assertEquals(4, Status.getAgents(engine, null, null, null, null).split("\\R").length);
        Map<Status.StatusArg, Object> args = Status.procArgs(List.of("-name", "Occ 2"));
        String[] occ2 = Status.getAgents(engine, (String) args.get(Status.StatusArg.NAME), null, null, null).split("\\R");
        assertEquals(2, occ2.length);
        assertTrue(occ2[1].contains("\"Occ 2\"") && occ2[1].endsWith("2.00, 3.00, 0.00"), occ2[1]);
        String[] doors = Status.getDoors(engine, null, null).split("\\R");
        assertEquals(List.of("ID, NAME, TYPE, STATUS, EXITED, X, Y, Z", "1, \"Door00\", exit, open, 0, 4.00, 2.00, 0.00"),
                List.of(doors));
        String[] rooms = Status.getRooms(engine, null, null, null).split("\\R");
        assertEquals(List.of("ID, NAME, AREA, OCCUPANTS, X, Y, Z", "0, \"Room00\", 16.00, 3, 2.00, 2.00, 0.00"),
                List.of(rooms));

        // resumed, the run ends with every occupant out; the last callback says so
        engine.resume();
        engine.waitUntilFinished(20);
        assertEquals(0, engine.getKB().getActiveAgents().size());
        // the engine's last callback follows its finished flag
        List<Msg> last = decode(server.last());
        // The FINISHED state can be broadcast after waitUntilFinished returns, so the last
        // broadcast is read again for up to about 10 s.
        for (int i = 0; i < 200 && last.get(0).in().readInt() != ServerState.FINISHED.ordinal(); i++) {
            Thread.sleep(50);
            last = decode(server.last());
        }
        assertEquals(ServerState.FINISHED.ordinal(), last.get(0).in().readInt());
        stats = last.get(1).in();
        assertEquals(3, stats.readInt(), "agents");
        assertEquals(3, stats.readInt(), "exited");
        // The snapshot keeps the stream off the list that the callback thread appends to.
        // IOException is wrapped because a lambda predicate cannot throw it.
        assertTrue(List.copyOf(server.data).stream().anyMatch(b -> {
            try {
                return types(decode(b)).contains(AsyncUpdates.Message.REMOVE_AGENTS);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }), "agents removed");
    }

    @Test
    void statusFiltersOnAPausedEngine(@TempDir Path dir) throws Exception {
        Engine engine = loadEngine(dir);
        RecordingServer server = new RecordingServer();
        engine.setTimedCallback(0.5, new AsyncUpdates(engine, server, new OccTracker(engine.getKB())));
        engine.pause();
        engine.run(new TeciProps());
        waitFor(server, 2);
        try {
            // The switch names are matched whatever their case, as -ID here and -id below show.
            // -sphere takes four numbers: x, y, z and radius.
            Map<Status.StatusArg, Object> args = Status.procArgs(List.of("-ID", "1", "-room", "Room00", "-sphere", "1", "1", "0", "0.5"));
            assertEquals(1, args.get(Status.StatusArg.ID));
            Status.SphereData sphere = (Status.SphereData) args.get(Status.StatusArg.SPHERE);
            assertEquals(List.of(1.0, 1.0, 0.0, 0.5), List.of(sphere.x, sphere.y, sphere.z, sphere.r));
            // the sphere holds Occ 1 only; the room holds all three
            String[] inSphere = Status.getAgents(engine, null, null, null, sphere).split("\\R");
            assertEquals(2, inSphere.length);
            assertTrue(inSphere[1].contains("\"Occ 1\""), inSphere[1]);
            assertEquals(4, Status.getAgents(engine, null, null, "Room00", null).split("\\R").length);
            // Door00 is not a room, so the filter matches nothing and only the header is left.
            assertEquals(1, Status.getAgents(engine, null, null, "Door00", null).split("\\R").length);
            int id = engine.getKB().getActiveAgents().iterator().next().getOcc().id;
            // The id filter takes the occupant's id.
            assertEquals(2, Status.getAgents(engine, null, id, null, null).split("\\R").length);
            // rooms met by the sphere; no stairs, elevators, blockages or obscurations in the model
            assertEquals(2, Status.getRooms(engine, null, null, sphere).split("\\R").length);
            assertEquals(1, Status.getStairs(engine, null, null).split("\\R").length);
            assertEquals(1, Status.getElevators(engine, null).split("\\R").length);
            assertEquals(1, Status.getBlockages(engine, null, null, sphere).split("\\R").length);
            assertEquals(1, Status.getObscuration(engine, null, null).split("\\R").length);
            // one switch only with maxCount 1; a switch without its value is refused
            assertEquals(Set.of(Status.StatusArg.NAME), Status.procArgs(List.of("-name", "a", "-id", "3"), 1).keySet());
            Api.ApiException e = assertThrows(Api.ApiException.class, () -> Status.procArgs(List.of("-id", "2", "-name")));
            assertTrue(e.getMessage().startsWith("Missing argument after -name"), e.getMessage());
        } finally {
            // Cancelled in finally, so a failed assertion does not leave the paused engine
            // running.
            engine.cancel();
            engine.waitUntilFinished(20);
        }
    }
}
