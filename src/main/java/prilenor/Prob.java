package prilenor;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.OccTracker;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;
import inferno.test.ParseTxt;
import inferno.test.Tweaks;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.TeciProps;

/**
 * Each instance contains a probabilistic engine instance.
 */
public class Prob extends Thread {
	
	/** status values */
	public static final int STATUS_PASS = 0;
	/**
	 * Status stays -1 after a successful load, so only STATUS_NOSTART is ever set here.
	 */
	public static final int STATUS_FAILINTERVALTEST = 1;
	public static final int STATUS_FAILFINALTEST = 2;
	public static final int STATUS_NOSTART = 3;
	public static final int STATUS_FAILTIME = 4;
	public static final int STATUS_FAILINT = 5;
	
	private final TeciProps d_prefs;
	
	private File d_inputFile;
	private int d_status;
	private Engine d_engine;	// engine
	private Tweaks.ITweak d_tweaks;
	private OccTracker d_occTracker;

	/**
	 * Constructor
	 */
	public Prob(TeciProps prefs, String name, File inputFile, Tweaks.ITweak tweaks) throws FileNotFoundException {

		super(name);

		d_prefs = prefs;
		d_inputFile = inputFile;
		d_status = -1;
		d_engine = null; // engine
		d_tweaks = tweaks;

		init();
	}

	/**
	 * Allocate/reset data and try to load the elements required as specified by the preferences
	 */
	private void init() throws FileNotFoundException {

		ParseTxt parser = null;
		
		// grab the filetype
		String fn = d_inputFile.getName();
		// With no dot the whole name becomes the type and falls through to kb = null.
		String fileType = fn.substring(fn.lastIndexOf(".") + 1);

		KB kb;
		Param p = null;
		try {
			// parse the input file
			if (fileType.equals("txt")) {
			
				// This stream is never closed here.
				BufferedInputStream istrm = new BufferedInputStream(new FileInputStream(d_inputFile));
				parser = new ParseTxt(istrm, d_inputFile.getParentFile(), d_inputFile.getName(), d_tweaks);
				parser.run();
				
				// grab the kb and parameters
				kb = parser.getKB();
				p = kb.getParams();
			}
			
			// parse the binary input file
			else if (fileType.equals("pth")) {

				// set the parsing options
				int options = 1;
				kb = ParsePth.load(
					d_inputFile.getPath(),
					d_inputFile.getParentFile(),
					d_inputFile.getName(),
					d_tweaks,
					options);
            
				p = kb.getParams();
				kb.init(EmptyTaskProgress.INSTANCE);
			}
			else {
				
				// invalid file type
				kb = null;
			}
		}
		catch (Throwable t) {
			System.err.println("error loading: " + d_inputFile);
			if (parser != null) {
				System.err.println("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
			}
			t.printStackTrace();

			// failed to load
			d_status = STATUS_NOSTART;
			return;
		}
		
		assert(p != null && kb != null);

		// need to load FreeImage library if there is any chance we'll use vis
		if (p != null && p.show_vis) {
			// These native libraries are loaded only when vis is enabled; loading fails with an
			// UnsatisfiedLinkError if they are not on the library path.
			System.loadLibrary("FreeImage");
			System.loadLibrary("Pathfinder_jni");
		}

		// set up and start the simulation
		if (p != null && kb != null) {

			// create engine
			d_engine = new Engine(kb, p, new TimeAccum());
			d_occTracker = new OccTracker(kb);

			// pause the engine
			d_engine.pause();

			// begin the simulation
			d_engine.run(d_prefs);
		}
	}

	public int getStatus() {
		return d_status;
	}

	public Engine getEngine() {
		// Returns null if loading failed or the file type was unknown.
		return d_engine;
	}

	public OccTracker getOccTracker() {
		return d_occTracker;
	}
}
