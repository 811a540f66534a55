package prilenor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The live server as a user starts it, answering clients on the loopback address. */
class ServerTest {

    /**
     * The server thread may not be listening yet, so a refused connection is retried every 100 ms,
     * 300 times (about 30 s). The 20 s read timeout makes a silent server fail the test instead of
     * hanging it.
     */
    static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                s.setSoTimeout(20000);
                return s;
            } catch (ConnectException e) {
                if (i == 300)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends one request and reads its answer, up to the empty line that ends it. */
    static List<String> ask(PrintWriter out, BufferedReader in, String request) throws IOException {
        out.println(request);
        List<String> answer = new ArrayList<>();
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine())
            answer.add(line);
        return answer;
    }

    @Test
    void clientsGetAnswersAndUpdates(@TempDir Path dir) throws Exception {
        Path model = AsyncUpdatesStatusTest.copyModel(dir);
        int port;
        // Port 0 has the system pick a free loopback port. It is released at once so the server
        // can bind it.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                Server.main(new String[] { model.toString(), String.valueOf(port) });
            } catch (Throwable t) {
                // Printed only. A server that failed to start shows up as connect giving up.
                t.printStackTrace();
            }
        });
        // A daemon thread, so the JVM can exit while the server thread is still inside main.
        server.setDaemon(true);
        server.start();

        try (Socket s = connect(port)) {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            // the run ends at the licence check, all occupants still in
            List<String> status = ask(out, in, "status");
            // Status is asked again until the run reports finished.
            while (!status.get(1).startsWith("finished")) {
                Thread.sleep(50);
                status = ask(out, in, "status");
            }
            assertEquals("STATE, T, STEP, DT, PERS_REMAINING", status.get(0));
            assertTrue(status.get(1).endsWith(", 3"), status.get(1));
            // A bad request is answered with the error text, and the connection stays open for the
            // next request.
            assertEquals(List.of("Missing argument after -id"), ask(out, in, "agents -id"));
            List<String> rooms = ask(out, in, "rooms");
            assertEquals(List.of("ID, NAME, AREA, OCCUPANTS, X, Y, Z"), rooms.subList(0, 1));
            assertEquals(2, rooms.size());
            assertTrue(rooms.get(1).startsWith("0, \"Room00\", 16.00, "), rooms.get(1));
            // The quotes keep a name with a space as one argument.
            List<String> occ2 = ask(out, in, "agents -name \"Occ 2\"");
            assertEquals(2, occ2.size());
            assertTrue(occ2.get(1).contains("\"Occ 2\""), occ2.get(1));
        }

        // an updates client of the finished run gets the messages at once, the state among them
        try (Socket s = connect(port)) {
            // After "async" the connection carries binary messages framed as in decode. Messages
            // are skipped until the state message arrives.
            new PrintWriter(s.getOutputStream(), true).println("async");
            DataInputStream in = new DataInputStream(s.getInputStream());
            AsyncUpdates.Message type;
            do {
                int size = in.readInt();
                type = AsyncUpdates.Message.find(in.readInt());
                in.readDouble();
                in.readNBytes(size);
            } while (type != AsyncUpdates.Message.UPDATE_STATE);
        }
    }
}
