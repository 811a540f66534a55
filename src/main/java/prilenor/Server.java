package prilenor;

import inferno.sim.Engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.MerlinApp;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.TeciProps;

/**
 * Entry point of the live simulation server: loads a TXT or PTH model into a paused engine and
 * answers clients on a port of the loopback address. A client sends one request a line and gets
 * its answer followed by an empty line; the line "async" turns its connection into an updates
 * client that receives the AsyncUpdates messages.
 */
public class Server extends Application implements IServer {

    /** the port listened on when the command line names none */
    public static final int DEFAULT_PORT = 4440;
    /** sim seconds between two async updates */
    private static final double UPDATE_INTERVAL = 0.5;

    private static Logger LOGGER;    // assigned after TeciLogging has been initialized

    static {
        // Logging is set up before the first logger is taken, so the logger gets its
        // configuration.
        TeciLogging.init(Level.INFO);
        LOGGER = Logger.getLogger(Server.class.getName());
    }

    /** the messages waiting for each updates client */
    private final List<BlockingQueue<Queued>> d_clients = new CopyOnWriteArrayList<>();
    private Engine d_engine;
    private AsyncUpdates d_updates;

    private record Queued(byte[] data, Object mergeId) {
    }

    public Server(final String[] args) {
        super(Server.class.getSimpleName(), args, 0);
    }

    /**
     * @param args the model file (.txt or .pth), then optionally the port
     */
    public static void main(String[] args) throws Throwable {
        Server app = new Server(args);
        app.run(args);
    }

    private void run(final String[] args) throws IOException {
        SIUS.getInstance();
        EnglishUS.getInstance();
        // The model file is required; without it this line throws.
        File inFile = new File(args[0]).getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;

        Prob prob = new Prob(loadPrefs(), inFile.getName(), inFile, null);
        if (prob.getStatus() == Prob.STATUS_NOSTART) {
            LOGGER.severe("Unable to load " + inFile);
            System.exit(1);
        }
        d_engine = prob.getEngine();
        d_updates = new AsyncUpdates(d_engine, this, prob.getOccTracker());
        // The engine calls update every UPDATE_INTERVAL sim seconds.
        d_engine.setTimedCallback(UPDATE_INTERVAL, this::update);

        // Only the loopback address is bound, with a backlog of 50 waiting connections.
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            LOGGER.info("listening on " + listener.getLocalSocketAddress());
            for (;;) {
                Socket client = listener.accept();
                // One thread per client, so a client that is slow or waits on updates does not
                // hold up accepting others.
                new Thread(() -> serve(client), "client " + client.getPort()).start();
            }
        }
    }

    /** Answers the client's requests, one a line, until it closes or asks for async updates. */
    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // After "async" no more requests are read from this connection; it only receives
                // updates.
                if (line.trim().equalsIgnoreCase("async")) {
                    sendUpdates(client.getOutputStream());
                    return;
                }
                String answer;
                try {
                    answer = Api.request(d_engine, line);
                } catch (Api.ApiException e) {
                    // A request that cannot be answered gets its message, and the connection stays
                    // open.
                    answer = e.getMessage();
                }
                // an empty line ends the answer
                out.print(answer);
                out.println();
            }
        } catch (IOException | InterruptedException e) {
            LOGGER.info("client closed: " + e);
        }
    }

    /** Writes the broadcast messages to an updates client, starting with the current state. */
    private void sendUpdates(OutputStream out) throws IOException, InterruptedException {
        // Each updates client has its own unbounded queue, so a slow client only delays itself.
        BlockingQueue<Queued> queue = new LinkedBlockingQueue<>();
        d_clients.add(queue);
        try {
            // The queue is registered before the callback is scheduled, so the update it triggers
            // reaches this client.
            d_engine.scheduleCallbackNotification();
            if (d_engine.isFinished()) {
                // no engine loop is left to run the callback
                update();
            }
            for (;;) {
                // take blocks until a message arrives; a failed write ends the loop with an
                // IOException.
                out.write(queue.take().data());
                out.flush();
            }
        } finally {
            // The queue is dropped however the loop ends, so broadcast stops filling it.
            d_clients.remove(queue);
        }
    }

    /** The timed callback: one run of the async updates at a time. */
    private synchronized void update() {
        // Synchronized so the timed callback and the direct call from sendUpdates never run the
        // updates at the same time.
        d_updates.run();
    }

    @Override
    public void broadcast(byte[] data, int offset, int len, Object mergeId) {
        // The bytes are copied once, so later changes to data do not reach queued messages; all
        // clients share the copy.
        byte[] copy = Arrays.copyOfRange(data, offset, offset + len);
        // Iterating the copy-on-write list sees a snapshot, so clients joining or leaving during a
        // broadcast cause no error.
        for (BlockingQueue<Queued> queue : d_clients) {
            if (mergeId != null) {
                // A message with a merge id drops the older one still waiting, so a slow client
                // gets only the latest.
                queue.removeIf(q -> mergeId.equals(q.mergeId()));
            }
            queue.add(new Queued(copy, mergeId));
        }
    }

    private static TeciProps loadPrefs() {
        try {
            return MerlinApp.loadAppPreferences();
        } catch (IOException e) {
            // Preferences that cannot be read fall back to empty defaults.
            return new TeciProps();
        }
    }

    @Override
    protected void loadLibraries() {
        // no native libraries are loaded here
    }

    @Override
    public boolean isInstallFolder(File folder) {
        return isInstallFolderDefault(folder);
    }
}
