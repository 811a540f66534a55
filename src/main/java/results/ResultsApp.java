package results;

import java.awt.EventQueue;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import merlin.Version;
import merlin.unitsystem.UnitSystem;

import results.api.IApi;
import results.api.ICallbacks;
import results.api.IResultsFactory;
import results.api.ISession;
import results.api.IView;
import results.api.UnitType;
import results.api.ViewType;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.Mediator;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.TeciProps;

/**
 * Entry point to the results viewer: a results session shown in a model view in a main window of
 * its own. The editor's View Results (merlin.actions.Behemoth) starts it with the results file
 * (-r), the place of the editor's window (-x -y -w -h), and the port and id to connect back with
 * (-commport -commid), over which it takes the editor's commands.
 */
public class ResultsApp extends Application
{
	/** the editor's commands, by their ids in merlin.actions.Behemoth */
	private static final int REFRESH = 0, GET_PID = 1, LOAD_RESULTS = 2;

	private final IApi d_api;
	private final ISession d_session;
	private final IView d_view;
	/** the results file attached last, or null */
	private File d_file;

	public ResultsApp(String[] args)
	{
		// the editor's app-data folder and preferences
		super(Version.NAME, args, 0);
		IResultsFactory factory = new DefaultResultsFactory();
		d_api = factory.newApi();
		d_session = d_api.newRootSession(getPrefsFilename(getAppDataDir(Version.NAME), "Behemoth"));
		Mediator mediator = d_api.newMediator(d_session, new Callbacks());
		d_view = factory.newView(ViewType.MODELVIEW, mediator);
		d_view.connect();
		// The frame is built after the view, whose component it holds.
		setMainFrame(createFrame(args));
	}

	/**
	 * Entry to the results viewer.
	 * 
	 * @param args command line: -r RESULTS_FILE, -x -y -w -h (the window's place; a width of
	 *            Integer.MAX_VALUE maximizes it), -commport PORT -commid ID, and the switches -debug,
	 *            -verbose, -dev
	 */
	public static void main(final String[] args) throws Exception
	{
		TeciLogging.init(Level.INFO);
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The app is built and started on the event thread; main waits until start returns.
		EventQueue.invokeAndWait(() -> new ResultsApp(args).start(args));
	}

	/** Shows the main window, attaches the results named on the command line and connects back. */
	public void start(String[] args)
	{
		getMainFrame().setVisible(true);
		// A switch at the very end, without a value, counts as absent.
		if (arg(args, "-r") != null)
			attach(new File(arg(args, "-r")));
		if (arg(args, "-commport") != null && arg(args, "-commid") != null)
			new Thread(() -> serve(Integer.parseInt(arg(args, "-commport")), Integer.parseInt(arg(args, "-commid")))).start();
	}

	/** the value that follows the switch on the command line, or null */
	private static String arg(String[] args, String name)
	{
		// The loop stops one short, as the last argument has no value after it; the first match
		// wins, ignoring case.
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equalsIgnoreCase(name))
				return args[i + 1];
		return null;
	}

	private JFrame createFrame(String[] args)
	{
		JFrame frame = new JFrame(Intl.intl("Results"));
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.getContentPane().add(d_view.getViewUI());
		// Default size, kept when -w and -h are not both given.
		frame.setSize(1280, 900);
		if (arg(args, "-x") != null && arg(args, "-y") != null)
			frame.setLocation(Integer.parseInt(arg(args, "-x")), Integer.parseInt(arg(args, "-y")));
		if (arg(args, "-w") != null && arg(args, "-h") != null)
		{
			int w = Integer.parseInt(arg(args, "-w"));
			// A width of Integer.MAX_VALUE maximizes the window, and -h is then not read.
			if (w == Integer.MAX_VALUE)
				frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			else
				frame.setSize(w, Integer.parseInt(arg(args, "-h")));
		}
		return frame;
	}

	/**
	 * Attaches the results file in place of those shown, prints their time range and brings the
	 * window to the front.
	 */
	private void attach(File file)
	{
		// A refresh before any file was attached passes null and does nothing.
		if (file == null)
			return;
		d_file = file;
		getMainFrame().setTitle(Intl.intl("Results") + " - " + file.getName());
		// The whole path follows the command word, so a path with spaces stays one argument.
		d_api.executeCommand(d_session, "attach " + file.getPath());
		// The time command prints the attached results' time range.
		d_api.executeCommand(d_session, "time");
		getMainFrame().toFront();
	}

	/**
	 * Connects back to the editor on this machine, sends the id and takes the editor's commands
	 * until it closes the connection.
	 */
	private void serve(int port, int id)
	{
		// getByName(null) gives the loopback address, so only the editor on this machine is
		// reached.
		try (Socket socket = new Socket(InetAddress.getByName(null), port))
		{
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The id goes first so the editor can tell which viewer connected back.
			out.writeInt(id);
			out.flush();
			while (true)
			{
				// Each command is an int; LOAD_RESULTS is followed by the path as written by
				// writeUTF.
				switch (in.readInt())
				{
					case REFRESH:
						// Attaching touches the window, so it runs on the event thread; a refresh
						// re-attaches the last file.
						EventQueue.invokeLater(() -> attach(d_file));
						break;
					case GET_PID:
						// The pid is sent back as an int; the cast keeps its low 32 bits.
						out.writeInt((int) ProcessHandle.current().pid());
						out.flush();
						break;
					case LOAD_RESULTS:
						// The path is read on this thread, before the next command, since it
						// follows LOAD_RESULTS on the stream.
						File file = new File(in.readUTF());
						EventQueue.invokeLater(() -> attach(file));
						break;
				}
			}
		}
		catch (EOFException e)
		{
			// the editor closed the connection
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void loadLibraries()
	{
		// no native libraries are loaded here
	}

	@Override
	public boolean isInstallFolder(File folder)
	{
		return isInstallFolderDefault(folder);
	}

	/** What the viewer supplies as the host: units, its preferences, the results' folder and name. */
	private class Callbacks implements ICallbacks
	{
		@Override
		public IUnitSrc getUnit(UnitType type)
		{
			// the numbers 0 and 1 select the length and time unit types from UnitSystem
			return UnitSystem.getType(type == UnitType.TIME ? 1 : 0, true);
		}

		@Override
		public File getRootDir()
		{
			// Generated files go next to the attached results.
			return d_file == null ? new File("") : d_file.getAbsoluteFile().getParentFile();
		}

		@Override
		public String getRootName()
		{
			// Generated files are named after the results file, without its extension.
			return d_file == null ? Intl.intl("untitled") : FilenameManager.splitFilename(d_file.getName())[0];
		}

		@Override
		public TeciProps getPreferences()
		{
			return getPrefs();
		}
	}
}
