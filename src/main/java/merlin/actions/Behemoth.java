/*
 * Launches an external results viewer process for a model file and keeps at most one viewer per
 * filename in a registry, so a repeat request refreshes the running viewer instead of starting
 * another. A static initializer opens a loopback server socket and starts a listener thread. Each
 * launch passes that port and a random id on the viewer's command line. When the viewer connects
 * back and sends its id, the listener attaches the socket to the matching ResultsProcess, which
 * then sends commands as int ids. A watcher thread drops and closes the registry entry when the
 * process exits, and all registry access synchronizes on the map.
 */
package merlin.actions;

import common.io.FileUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.Version;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.Application;
import thunderheadeng.util.Win32Native;

public class Behemoth extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(
        new Behemoth(),
        Intl.intl("View &Results...")+",-,"+Intl.intl("View 3D Results"),
        guiUtil.loadMerlinIcon("pf_results_16.png"));

    /**
     * Port of the loopback listener, or -1 when the server socket could not be created; -1
     * suppresses the -commport/-commid arguments and disables opening results through the socket.
     */
    private static final int s_commPort;
    /**
     * Keyed by model filename. It is guarded by synchronizing on the map itself in run, in the
     * exit watcher and in the listener thread.
     */
    private static final Map<String, ResultsProcess> s_runningBehemoths = new HashMap<>();

    /**
     * The explicit id, not the ordinal, is what is written to the socket, so reordering constants
     * does not change the wire values.
     */
    private static enum ClientCommand
    {
        REFRESH   (0),
        GET_PID   (1),
        LOAD_RESULTS (2);

        public final int id;

        ClientCommand ( int i_id )
        {
            id = i_id;
        }
    }

    /**
     * Runs at class load, so the port is known before any launch builds its arguments; the
     * listener thread is started only when a port was obtained.
     */
    static
    {
        ClientListener clientListener = new ClientListener();
        s_commPort = clientListener.getCommPort();
        if( s_commPort != -1 ) {
            new Thread( clientListener ).start();
        }
    }

    /**
     * Turns the model path into its root name via InfernoUtil.rootFn and asks FileUtil for the
     * results file with that root in the model's directory; a null filename yields null.
     */
    private static File getDefaultFile(String filename)
    {
        if( filename != null )
        {
            File f = new File(filename);
            String rootFn = InfernoUtil.rootFn(f.getPath());
            return FileUtil.getResultsFn(f.getParentFile(), rootFn);
        }
        return null;
    }

    /**
     * Adds the flag and path only when the file exists, so a missing results file simply omits the
     * option.
     */
    private static void getFileArg(String param, String file, List<String> args)
    {
        if( file != null && (new File(file)).exists() ) {
            args.add(param);
            args.add(file);
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        String filename = md.filename;
        Behemoth.run(filename);
    }

    /**
     * Either reuses the registered viewer for this filename or builds a command line, starts the
     * process and registers it; the whole body holds the registry lock.
     */
    public static void run(final String filename)
    {
        synchronized (s_runningBehemoths)
        {
            if( s_runningBehemoths.containsKey(filename) ) {
                ResultsProcess p = s_runningBehemoths.get(filename);

                // Alert the already running Behemoth to refresh the results
                Integer pid = p.call(ClientCommand.GET_PID, Integer.class);
                // A null pid means the viewer has not connected yet or the call failed; nothing is
                // sent then, and no second viewer is launched.
                if( pid != null )
                {
                    // Allow the Behemoth process's main window to steal focus
                    Win32Native.allowSetForegroundWindow(pid);
                    // Refresh the results
                    p.run(ClientCommand.REFRESH);
                }

                return;
            }

            Runtime rt = Runtime.getRuntime();

            try {
                // When true, the results file is sent over the socket after the viewer connects
                // instead of being passed as -r.
                boolean openInSocket = s_commPort != -1 && MerlinPrefs.getBoolean(MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET);

                List<String> args = new ArrayList<>();
                args.add(getBehemothLoc());

                if( Application.isVerbose() ) { args.add("-debug"); }

                File f = getDefaultFile(filename);
                if( f != null && !openInSocket )
                {
                    getFileArg("-r",f.getPath(),args);
                }

                args.add("-locale");
                args.add(Locale.getDefault().toString());

                JFrame mainFrame = MerlinApp.getApp().getMainFrame();
                Point loc = mainFrame.getLocationOnScreen();
                Dimension size;
                // Both the horizontal and vertical maximize bits must be set; a frame maximized in
                // one direction only passes its real size.
                if( (mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH ) {
                    // Fully maximized: pass the largest possible size
                    size = new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE);
                } else {
                    size = mainFrame.getSize();
                }
                args.add("-x");
                args.add(Integer.toString(loc.x));
                args.add("-y");
                args.add(Integer.toString(loc.y));
                args.add("-w");
                args.add(Integer.toString(size.width));
                args.add("-h");
                args.add(Integer.toString(size.height));
                // The id lies in [0, Integer.MAX_VALUE) and is how the listener matches an
                // incoming connection to this launch.
                int commId = new SecureRandom().nextInt(Integer.MAX_VALUE);
                if( s_commPort != -1 )
                {
                    args.add("-commport");
                    args.add(Integer.toString(s_commPort));
                    args.add("-commid");
                    args.add(Integer.toString(commId));
                }

                // Simulation parameters are read defensively; any exception leaves sp null and the
                // social distance option is omitted.
                SimParams sp = null;
                try
                {
                    MerlinApp app = MerlinApp.getApp();
                    if( app != null ) { sp = app.getData().simParams; }
                } catch( Exception e ) { e.printStackTrace(); }
                if( sp != null && sp.socialDistanceEnable )
                {
                    try
                    {
                        args.add("-social_distance");
                        // The distance is converted to meters before formatting, e.g. a value of
                        // 1.5 m becomes "1.5".
                        args.add(Double.toString(sp.socialDistance.get(SI.METER)));
                    } catch( Exception e ) { e.printStackTrace(); }
                }

                System.out.println(args);

                // Passing an argument array, not one command string, keeps paths containing spaces
                // as single arguments.
                Process p = rt.exec(args.toArray(new String[args.size()]));

                // Stdout and stderr are drained on their own threads so the child cannot block on
                // a full pipe buffer.
                Pipe oPipe = new Pipe(p.getInputStream(),System.out);
                new Thread(oPipe).start();

                Pipe ePipe = new Pipe(p.getErrorStream(),System.err);
                new Thread(ePipe).start();

                ResultsProcess process = new ResultsProcess(p, commId);
                if( openInSocket && f != null && f.exists() )
                {
                    // The process is not yet in the registry, so the listener cannot have
                    // connected it; this callback is queued and later runs on the listener thread
                    // inside connect.
                    process.onConnect(proc ->
                    {
                        // Allow the Behemoth process's main window to steal focus
                        Integer pid = proc.call(ClientCommand.GET_PID, Integer.class);
                        if( pid != null )
                        {
                            Win32Native.allowSetForegroundWindow(pid);
                        }

                        // Open the file containing the results
                        proc.openFile(f);
                    } );
                }
                // Registered while the lock is still held, so the listener's lookup by commId
                // cannot happen before this entry exists.
                s_runningBehemoths.put(filename, process);
                // Waits for the viewer to exit, then removes its entry so a later run for the same
                // filename launches a fresh viewer.
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        try {
                            p.waitFor();
                        } catch( InterruptedException e ) { }

                        synchronized( s_runningBehemoths )
                        {
                            ResultsProcess proc = s_runningBehemoths.remove(filename);
                            if( proc != null )
                            {
                                proc.close();
                            }
                        }
                    }
                }.start();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Candidates are resolved against the install directory, or "." when none is set. The
     * LinkedHashSet keeps insertion order and ignores the repeated add of the preferred build.
     * Example, 64-bit release: installed executable, x64 Release, x64 Debug, x86 Debug, x86
     * Release.
     */
    private static String getBehemothLoc()
    {
        String installDir = Application.getApp().getInstallDir();
        String behemothLoc = installDir != null ? installDir : ".";

        Collection<String> behemothNames = new LinkedHashSet<>();

        // Candidate executables in preference order; the first one that exists is used.
        // After the installed executable, the build matching the current bitness and
        // debug/release configuration is tried before the remaining builds.
        behemothNames.add( "PathfinderResults.exe" );
        boolean debug = Application.isDebug();
        if( Version.is64Bit() && debug )
        {
            behemothNames.add( "bin/x64/Debug/PathfinderResults/PathfinderResults_x64_Debug.exe" );
        }
        if( Version.is64Bit() && !debug )
        {
            behemothNames.add( "bin/x64/Release/PathfinderResults/PathfinderResults_x64_Release.exe" );
        }
        if( !Version.is64Bit() && debug )
        {
            behemothNames.add( "bin/x86/Debug/PathfinderResults/PathfinderResults_x86_Debug.exe" );
        }
        if( !Version.is64Bit() && !debug )
        {
            behemothNames.add( "bin/x86/Release/PathfinderResults/PathfinderResults_x86_Release.exe" );
        }
        behemothNames.add( "bin/x64/Debug/PathfinderResults/PathfinderResults_x64_Debug.exe" );
        behemothNames.add( "bin/x64/Release/PathfinderResults/PathfinderResults_x64_Release.exe" );
        behemothNames.add( "bin/x86/Debug/PathfinderResults/PathfinderResults_x86_Debug.exe" );
        behemothNames.add( "bin/x86/Release/PathfinderResults/PathfinderResults_x86_Release.exe" );

        for( String behemothName : behemothNames )
        {
            File f = new File( behemothLoc, behemothName );
            if( f.exists() )
            {
                System.out.println("Behemoth Loc: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
        }

        // With assertions disabled, a search with no match returns null.
        assert false;
        return null;
    }

    /**
     * Pairs a launched process with its socket streams. Every method is synchronized on the
     * instance, so connecting, commands and closing never interleave on the streams.
     */
    private static class ResultsProcess
    {
        public final Process process;
        public final int commId;

        public Socket resultsSocket;
        public DataOutputStream out;
        public DataInputStream in;
        public List<Consumer<ResultsProcess>> onConnect;

        public ResultsProcess(Process process, int commId)
        {
            this.process = process;
            this.commId = commId;
            onConnect = new ArrayList<>();
            resultsSocket = null;
            out = null;
            in = null;
        }

        /**
         * Runs the callback at once when already connected; otherwise it is queued until connect.
         */
        public synchronized void onConnect(Consumer<ResultsProcess> func)
        {
            if( resultsSocket != null )
            {
                // Already connected, just run as normal
                func.accept(this);
            }
            else
            {
                onConnect.add(func);
            }
        }

        /**
         * The first socket wins. False is returned if already connected or if opening the streams
         * fails, which lets the listener try another entry with the same id.
         */
        public synchronized boolean connect(Socket resultsSocket)
        {
            if( this.resultsSocket != null )
            {
                // Already connected
                return false;
            }

            // Open the streams
            try {
                // The output is buffered, so every command must flush before a reply can be
                // expected.
                out = new DataOutputStream(new BufferedOutputStream(resultsSocket.getOutputStream()));
                in = new DataInputStream(resultsSocket.getInputStream());

                // Set the socket
                this.resultsSocket = resultsSocket;

                // Run on-connect functions
                for( Consumer<ResultsProcess> proc : onConnect )
                {
                    proc.accept(this);
                }
                // Clearing the queue ensures each queued callback runs once.
                onConnect.clear();

                return true;
            } catch( IOException e ) {
                e.printStackTrace();
                out = null;
                in = null;
                return false;
            }
        }

        /**
         * Repeat calls do nothing; afterwards run, openFile and call become no-ops.
         */
        public synchronized void close()
        {
            if( resultsSocket != null )
            {
                try {
                    resultsSocket.close();
                } catch( IOException e ) {
                    e.printStackTrace();
                }

                // Unset the communication
                resultsSocket = null;
                out = null;
                in = null;
            }
        }

        /**
         * Sends the command id without reading any reply.
         */
        public synchronized void run(ClientCommand method)
        {
            if( resultsSocket == null ) { return; }

            try {
                out.writeInt(method.id);
                out.flush();
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }

        public synchronized void openFile(File file)
        {
            if( resultsSocket == null ) { return; }
            if( !file.exists() ) { return; }

            try {
                out.writeInt(ClientCommand.LOAD_RESULTS.id);
                // writeUTF prefixes the modified UTF-8 bytes with a two-byte length; a path longer
                // than 65535 encoded bytes throws an IOException that is printed here.
                out.writeUTF(file.getPath());
                out.flush();
            } catch( IOException e ) {
                e.printStackTrace();
            }
        }

        /**
         * Writes the id and reads one int reply only when Integer is requested; any other type
         * returns null without reading. IO failures return null silently, which run treats like
         * "not connected".
         */
        public synchronized <T> T call(ClientCommand method, Class<T> returnType)
        {
            if( resultsSocket == null ) { return null; }

            try {
                out.writeInt(method.id);
                out.flush();

                if( returnType.equals(Integer.class) ) {
                    return (T)Integer.valueOf(in.readInt());
                }

                return null;
            } catch( IOException e ) {
                return null;
            }
        }
    }

    private static class ClientListener implements Runnable
    {
        private final int d_commPort;
        private final ServerSocket d_serverSkt;

        public ClientListener()
        {
            ServerSocket serverSkt = null;
            int commPort = -1;
            try {
                // Port 0 picks a free ephemeral port, backlog 0 uses the default, and
                // getByName(null) is the loopback address, so only local processes can connect.
                serverSkt = new ServerSocket(0,0,InetAddress.getByName(null));
                commPort = serverSkt.getLocalPort();
            } catch( IOException e ) {
                System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
                e.printStackTrace();
            }
            d_serverSkt = serverSkt;
            d_commPort = commPort;
        }

        public int getCommPort() { return d_commPort; }

        @Override
        public void run()
        {
            // ServerSocket handles multiple clients, so just accept connections over and over in a loop.
            while( true )
            {
                try {
                    Socket clientSkt = d_serverSkt.accept();
                    DataInputStream din = new DataInputStream(clientSkt.getInputStream());
                    // The first int on each new connection is the commId chosen at launch.
                    int commId = din.readInt();

                    synchronized (s_runningBehemoths)
                    {
                        // Stops at the first entry whose id matches and that accepts the socket.
                        for( ResultsProcess proc : s_runningBehemoths.values() )
                        {
                            if( proc.commId != commId ) { continue; }
                            if( proc.connect(clientSkt) )
                            {
                                break;
                            }
                        }
                    }
                } catch( Exception e ) {
                    // Any failure, including a bad handshake, waits one second and keeps looping;
                    // the loop has no exit.
                    System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
                    e.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    } catch( InterruptedException e2 ) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }
}
