package results.nativebuffered;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import results.api.IApi;
import results.api.ICallbacks;
import results.api.ISession;
import results.nativebuffered.session.FdsResults;
import results.nativebuffered.session.PfrResults;
import results.nativebuffered.session.Session;
import results.nativebuffered.session.SessionMediator;

import thunderheadeng.gui.Mediator;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.RWProp;

/**
 * The results API of sessions drawn by the native renderer.
 */
public class Api implements IApi
{
	private static final String HELP = String.join("\n",
		"commands:",
		"  attach FILE                   attach .pfr or .smv results",
		"  detach [pfr|fds]              detach results (all if no type is given)",
		"  time [SECONDS]                show or set the time",
		"  speed [MULTIPLE]              show or set the playback speed (of real time)",
		"  camera [perspective|top|front|left]  show or choose the camera",
		"  get [SETTING]                 show the settings, or one of them",
		"  set SETTING VALUE             change a setting",
		"  occupants                     list the occupants at the current time",
		"  help                          this text");

	/** where command output goes */
	private final PrintStream d_out;

	public Api()
	{
		// Command output goes to the console by default.
		this(System.out);
	}

	public Api(PrintStream out)
	{
		d_out = out;
	}

	@Override
	public ISession newRootSession(String prefsFilename)
	{
		return new Session(prefsFilename);
	}

	@Override
	public Mediator newMediator(ISession session, ICallbacks callbacks)
	{
		// The session must come from newRootSession of this class, or the cast fails.
		return new SessionMediator((Session) session, callbacks);
	}

	@Override
	public void attachResults(ISession session, ResultsType type, String filename, List<String> warnings) throws IOException
	{
		Session s = (Session) session;
		switch (type)
		{
			case PATHFINDER:
				s.attachPfrResults(PfrResults.read(new File(filename), warnings));
				break;
			case FDS:
				s.attachFdsResults(FdsResults.read(new File(filename), warnings));
				break;
		}
	}

	@Override
	public void executeCommand(ISession session, String command)
	{
		Session s = (Session) session;
		// Only the command name is split off; the rest is one argument, so file paths keep their
		// spaces.
		String[] words = command.trim().split("\\s+", 2);
		// Locale.ROOT keeps the lower-casing the same under any default locale.
		String name = words[0].toLowerCase(Locale.ROOT);
		String arg = words.length > 1 ? words[1].trim() : "";
		try
		{
			switch (name)
			{
				case "":
					// A blank command does nothing.
					break;
				case "help":
					d_out.println(HELP);
					break;
				case "attach":
					attach(s, arg);
					break;
				case "detach":
					if (arg.isEmpty() || arg.equalsIgnoreCase("pfr"))
						s.detachPfrResults();
					if (arg.isEmpty() || arg.equalsIgnoreCase("fds"))
						s.detachFdsResults();
					break;
				case "time":
					time(s, arg);
					break;
				case "speed":
					if (!arg.isEmpty())
						s.set(Session.TIME_SCALE, Double.parseDouble(arg));
					d_out.println("speed = " + s.get(Session.TIME_SCALE));
					break;
				case "camera":
					camera(s, arg);
					break;
				case "get":
					for (RWProp<?> prop : Session.SETTINGS)
						if (arg.isEmpty() || settingName(prop).equalsIgnoreCase(arg))
							d_out.println(settingName(prop) + " = " + s.get(prop));
					break;
				case "set":
					set(s, arg);
					break;
				case "occupants":
					occupants(s);
					break;
				default:
					d_out.println("Unknown command: " + name + " (try help)");
			}
		}
		catch (IOException | IllegalArgumentException e)
		{
			// Bad numbers and unknown camera names throw IllegalArgumentExceptions, so they are
			// printed here as the command's error.
			d_out.println(name + ": " + e.getMessage());
		}
	}

	private void attach(Session s, String filename) throws IOException
	{
		// The extension is matched ignoring case.
		String ext = FilenameManager.splitFilename(filename)[1].toLowerCase(Locale.ROOT);
		ResultsType type;
		if (ext.equals("pfr"))
			type = ResultsType.PATHFINDER;
		else if (ext.equals("smv"))
			type = ResultsType.FDS;
		else
			throw new IllegalArgumentException("not a .pfr or .smv file: " + filename);
		List<String> warnings = new ArrayList<>();
		attachResults(s, type, filename, warnings);
		// Warnings are printed after the results are attached.
		warnings.forEach(w -> d_out.println("warning: " + w));
	}

	private void time(Session s, String arg)
	{
		if (!arg.isEmpty())
		{
			double[] range = s.get(Session.TIME_RANGE);
			double t = Double.parseDouble(arg);
			// The time is clamped to the results' range; with a range of 0 to 90, "time 120" sets
			// 90 and "time -5" sets 0.
			s.set(Session.TIME, Math.min(Math.max(t, range[0]), range[1]));
		}
		double[] range = s.get(Session.TIME_RANGE);
		d_out.println(String.format("time = %s s (results %s to %s s)", s.get(Session.TIME), range[0], range[1]));
	}

	private void camera(Session s, String arg)
	{
		if (!arg.isEmpty())
			s.set(Session.CAMERA, s.getCamera(Session.PredefCamera.valueOf(arg.toUpperCase(Locale.ROOT))));
		Session.PredefCamera cam = s.getPredefCamera();
		// A camera that matches no predefined one is shown as custom.
		d_out.println("camera = " + (cam == null ? "custom" : cam.name().toLowerCase(Locale.ROOT)));
	}

	@SuppressWarnings("unchecked")
	private void set(Session s, String arg)
	{
		// The value is everything after the setting name.
		String[] words = arg.split("\\s+", 2);
		if (words.length < 2)
			throw new IllegalArgumentException("usage: set SETTING VALUE");
		for (RWProp<?> prop : Session.SETTINGS)
		{
			if (!settingName(prop).equalsIgnoreCase(words[0]))
				continue;
			// A setting is Boolean or else read as a Double; parseBoolean reads anything but
			// "true" as false.
			if (prop.type == Boolean.class)
				s.set((RWProp<Boolean>) prop, Boolean.parseBoolean(words[1]));
			else
				s.set((RWProp<Double>) prop, Double.parseDouble(words[1]));
			d_out.println(settingName(prop) + " = " + s.get(prop));
			return;
		}
		throw new IllegalArgumentException("unknown setting " + words[0] + "; one of " + Arrays.toString(Session.SETTINGS.stream().map(Api::settingName).toArray()));
	}

	private void occupants(Session s) throws IOException
	{
		PfrResults results = s.getPfrResults();
		// With no Pathfinder results, or none at this time, "no occupants" is printed.
		PfrResults.Occupants occs = results == null ? null : results.readOccupantsAt(s.get(Session.TIME));
		if (occs == null)
		{
			d_out.println("no occupants");
			return;
		}
		d_out.println(String.format("%d occupants at %s s", occs.count(), occs.time()));
		for (int m = 0; m < occs.count(); m++)
			d_out.println(String.format("  %d: %s", occs.ids()[m], occs.getLocation(m)));
	}

	/** the name of a setting in commands: its key without the "Session." prefix */
	private static String settingName(RWProp<?> prop)
	{
		String key = prop.key.toString();
		// A key "Session.FOO" gives "FOO"; a key without a dot is kept whole, since indexOf
		// returns -1.
		return key.substring(key.indexOf('.') + 1);
	}
}
