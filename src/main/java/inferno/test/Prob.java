package inferno.test;

import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.tests.IFinalTest;
import inferno.test.tests.IIntervalTest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import merlin.MerlinApp;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theUtil;

/**
 * Describes a problem consisting of a sim to run and some interval test and/or
 * final tests to evaluate sim results.
 */
public class Prob implements Runnable {
    /**
     * The pth-nightly-test-input-files folder in the folder named by the EXTLIBS environment
     * variable; if EXTLIBS is unset the path begins with "null".
     */
    public static final String INPUT_FILE_ROOT = System.getenv("EXTLIBS") + File.separator + "pth-nightly-test-input-files";
    /**
     * Status codes written by run(); updateExplanation() maps each one to an explanation, and -1
     * means the prob has not finished.
     */
    public static final int STATUS_PASS = 0;
    public static final int STATUS_FAILINTERVALTEST = 1;
    public static final int STATUS_FAILFINALTEST = 2;
    public static final int STATUS_NOSTART = 3;
    public static final int STATUS_FAIL_RUNTIME = 4;
    public static final int STATUS_FAILINT = 5;
    public static final int STATUS_FAIL_SIMTIME = 6; 

    private static final Logger LOGGER = Logger.getLogger(Prob.class.getName());

    private final String d_name;
    private TeciProps d_prefs;
    private String d_inputFile;
    private String d_expl;
    private long d_timeLimit;

    private int d_status;
    private IIntervalTest d_lastIntervalTest;
    private IFinalTest d_lastFinalTest;
    private long d_runTime;
    private double d_simTime;
    private Tweaks.ITweak d_tweaks;

    private IIntervalTest[] d_intervalTests;
    private IFinalTest[] d_finalTests;

    /**
     * Constructor.
     *
     * @param inputFile Path to the input file, relative to INPUT_FILE_ROOT.
     * @param timeLimitSeconds
     * @param tweaks
     */
    public Prob(String inputFile, long timeLimitSeconds, Tweaks.ITweak tweaks) {
        this(getNameFromFile(inputFile), inputFile, timeLimitSeconds, tweaks);
    }

    /**
     * Constructor.
     *
     * @param name
     * @param inputFile Path to the input file, relative to INPUT_FILE_ROOT.
     * @param timeLimitSeconds
     * @param tweaks
     */
    public Prob(String name, String inputFile, long timeLimitSeconds, Tweaks.ITweak tweaks) {
        // tweaks must be non-null because its toString() becomes part of the name.
        d_name = getName(name, tweaks);
        // Specifies run and parameter preferences.
        try {
            d_prefs = MerlinApp.loadAppPreferences();
        } catch(IOException e) {
            LOGGER.log(Level.INFO, "Application preferences not found, using defaults.");
            // If the preferences don't exist yet, then instantiate an instance
            // with the default values.
            d_prefs = new TeciProps();
        }
        d_inputFile = inputFile;
        d_timeLimit = timeLimitSeconds;
        // -1 matches no status code, so a prob that never ran reports "Unknown error".
        d_status = -1;
        d_lastIntervalTest = null;
        d_lastFinalTest = null;
        d_intervalTests = new IIntervalTest[0];
        d_finalTests = new IFinalTest[0];
        d_tweaks = tweaks;
        setExpl("");
    }

    public long getTimeLimit() {
        return d_timeLimit;
    }

    public TeciProps getPrefs() {
        return d_prefs;
    }

    public String getName() {
        return d_name;
    }

    private static String getNameFromFile(String inputFile) {
        return FilenameManager.splitFilename(inputFile)[0];
    }

    /**
     * @param name represents our source input file.
     * @param tweaks applied to the source file.
     * @return name joined with the tweaks' description; an underscore separates
     * them unless name ends with a space.
     */
    private static String getName(String name, Tweaks.ITweak tweaks) {
        if(!name.endsWith(" "))
            name = name + "_";
        // Example: "Doors" with a tweak printing "wide" gives "Doors_wide"; "Doors " gives "Doors
        // wide".
        return name + tweaks.toString();
    }

    public void setPrefs(TeciProps prefs) {
        d_prefs = prefs;
    }

    public int getStatus() {
        return d_status;
    }

    private IIntervalTest getLastIntervalTest() {
        return d_lastIntervalTest;
    }

    private IFinalTest getLastFinalTest() {
        return d_lastFinalTest;
    }

    public Prob setIntervalTests(IIntervalTest ... tests) {
        d_intervalTests = tests;
        return this;
    }

    public Prob setFinalTests(IFinalTest ... tests) {
        d_finalTests = tests;
        return this;
    }

    @Override
    public void run() {
        // The default handler is only installed, and later removed, when none was set before, so
        // an existing handler is left in place.
        boolean uncaughtExceptionHandlerSet = false;
        AtomicReference<Throwable> caughtException = new AtomicReference<>();
        if(null == Thread.getDefaultUncaughtExceptionHandler()) {
            uncaughtExceptionHandlerSet = true;
            // Only the first uncaught error on any thread is kept; the polling loop in runImpl
            // rethrows it.
            Thread.setDefaultUncaughtExceptionHandler((t, error) -> { caughtException.compareAndSet(null, error); });
        }

        try {
            LOGGER.info(String.format("running %s", d_name));
            runImpl(caughtException);
        } catch(Throwable e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
            d_status = STATUS_FAILINT;
            setExpl(String.format("exception thrown - %s: %s", e.getClass().getSimpleName(), e.getLocalizedMessage()));
        } finally {
            // Explanation, status logging and cleanup run even after an exception, in that order,
            // because cleanup clears the tests.
            if(uncaughtExceptionHandlerSet) Thread.setDefaultUncaughtExceptionHandler(null);
            updateExplanation();
            printStatus();
            cleanup();
        }
    }

    private void printStatus() {
        String testStatus = (d_status == STATUS_PASS) ? "SUCCESS" : "FAILURE";
        LOGGER.log(Level.INFO, String.format("%s -- %s", testStatus, getName()));
        if(d_status != STATUS_PASS)
            LOGGER.log(Level.INFO, String.format("\t%s", getExpl()));
    }

    private void updateExplanation() {
        switch(getStatus()) {
            case STATUS_PASS:
                setExpl("");
                break;
            case STATUS_FAILINTERVALTEST:
                // Relies on the failing interval test having been recorded by runIntervalTests.
                setExpl(getLastIntervalTest().explain());
                break;
            case STATUS_FAILFINALTEST:
                setExpl(getLastFinalTest().explain());
                break;
            case STATUS_NOSTART:
                // Adds a prefix to the message that runImpl set at the point of failure.
                setExpl("[Unable to start test] " + getExpl());
                break;
            case STATUS_FAIL_RUNTIME:
                setExpl("Run time exceeded");
                break;
            case STATUS_FAIL_SIMTIME:
                setExpl("Sim time exceeded");
                break;
            case STATUS_FAILINT:
                setExpl("[Test interrupted] " + getExpl());
                break;
            default:
                setExpl("Unknown error");
                break;
        }
    }

    /**
     * Clears the test arrays after a run, so a Prob has to be configured again before it can run a
     * second time.
     */
    private void cleanup() {
        d_intervalTests = new IIntervalTest [0];
        d_lastIntervalTest = null;
        d_finalTests = new IFinalTest [0];
        d_lastFinalTest = null;
    }

    /**
     * Looks under INPUT_FILE_ROOT for the file if the source directory environment
     * variable isn't set.
     * 
     * @return a URL pointing at the file to load
     */
    private URL getInputFileURL() {
        // When the source directory environment variable is empty or unset, files are resolved
        // under INPUT_FILE_ROOT.
        final String srcProp = System.getenv().getOrDefault(TestPrefs.SOURCE_DIR.key, "");
        if(srcProp.isEmpty()) {
            final File f = new File(INPUT_FILE_ROOT + File.separator + d_inputFile);
            try {
                return f.toURI().toURL();
            } catch(Exception e) {
                LOGGER.log(Level.SEVERE, e.toString(), e);
                throw new RuntimeException(new FileNotFoundException(f.getPath()));
            }
        }
        final File srcDir = EnvUtil.getDir(TestPrefs.SOURCE_DIR);
        final File inputFile = new File(srcDir, d_inputFile);
        try {
            return inputFile.toURI().toURL();
        } catch(Exception e) {
            throw new RuntimeException(new FileNotFoundException(inputFile.getAbsolutePath()));
        }
    }

    private void runImpl(AtomicReference<Throwable> caughtException) throws Throwable {
        final URL urlInputFile = getInputFileURL();
        final KB kb;
        try {
            kb = loadKB(urlInputFile, d_tweaks, d_name);
        } catch(Throwable t) {
            LOGGER.severe("error loading: " + d_inputFile);
            LOGGER.log(Level.SEVERE, t.toString(), t);
            d_status = STATUS_NOSTART;
            setExpl("error loading " + d_inputFile + " - " + t.getMessage());
            return;
        }

        final Param param=kb.getParams();
        final Engine engine;

        // The native libraries are only needed when visualization is shown, and must be loaded
        // before the Engine is created.
        if (param.show_vis) {
            System.loadLibrary("FreeImage");
            System.loadLibrary("Pathfinder_jni");
        }

        try {
            engine = new Engine(kb, param, new TimeAccum());
        } catch(FileNotFoundException ex) {
            LOGGER.log(Level.SEVERE, ex.toString(), ex);
            d_status = STATUS_NOSTART;
            setExpl("error loading " + d_inputFile + " - " + ex.getClass().getName() + ": " + ex.getMessage());
            return;
        }

        AtomicBoolean intervalTestFail = new AtomicBoolean(false);
        // Set up callback to run interval tests periodically
        engine.setTimedCallback(0.1, new Runnable() {
            @Override
            public void run() {
                synchronized(this) {
                    if(!engine.isFinished()) {
                        // If one of the tests fail (returns false) then cancel the engine.
                        if(!runIntervalTests(kb, d_intervalTests)) {
                            engine.cancel();
                            intervalTestFail.set(true);
                        }
                    }
                }
            }
        });

        // Run the engine.
        engine.run(d_prefs);

        // Poll until the engine finishes or the wall-clock limit is reached.
        final long tStart = System.currentTimeMillis();
        // Converts seconds to milliseconds; example: a 120 s limit gives tMax = tStart + 120000.
        final long tMax = tStart + (d_timeLimit * 1000);
        while (!engine.isFinished() && System.currentTimeMillis() < tMax) {
            // An error from another thread cancels the engine and propagates to run(), which
            // reports STATUS_FAILINT.
            if(null != caughtException.get()) {
                engine.cancel();
                throw caughtException.get();
            }
            try {
                Thread.sleep(100);
            } catch(InterruptedException ex) {
                LOGGER.log(Level.SEVERE, ex.toString(), ex);
            }
        }
        engine.throwCaughtExceptionIfPresent();
        // The status was already set to STATUS_FAILINTERVALTEST by the callback's call to
        // runIntervalTests.
        if(intervalTestFail.get())
            return; // This has been handled.
        // TODO: does it make any sense to log errors that occour on runs that have timed-out?
        d_runTime = (System.currentTimeMillis()-tStart);

        // A finished run passes the time check if the sim time is at most max_time, within a
        // tolerance of 1e-6 + dt_init, or if max_time is 0.
        if (engine.isFinished() && 
            (theUtil.le(kb.getCurrentSimTime(), kb.getParams().max_time, 1.0e-6+kb.getParams().dt_init) || kb.getParams().max_time==0.0)) {
            // Also checks that the sim time is at most what it is supposed to be.

            d_simTime = kb.getCurrentSimTime();
            // Interval tests are run once more on the final state before the final tests; the
            // first failure sets the status.
            if(runIntervalTests(kb, d_intervalTests) &&
                    runFinalTests(kb, d_finalTests)) {
                d_status = STATUS_PASS;
            }
        } else if(kb.getCurrentSimTime() < kb.getParams().max_time) {
            engine.cancel();
            d_status = STATUS_FAIL_RUNTIME;
        } else {
            engine.cancel();
            d_status = STATUS_FAIL_SIMTIME;
        }
    }

    /**
     * @param urlInputFile  If urlInputFile points at a ZIP, the ZIP must contain exactly one file. 
     * @param tweaks tweaks to apply after loading.
     * @param outName an output name to use for any resources that get created.
     * @return the loaded KB, or null for an unsupported file type
     * @throws Throwable
     */
    private static KB loadKB(URL urlInputFile, Tweaks.ITweak tweaks, String outName) throws Throwable {
        LOGGER.fine(String.format("loadKB() urlInputFile=%s tweaks=%s outName=%s", urlInputFile, tweaks, outName));

        String fileType 
            = FilenameManager.splitFilename(urlInputFile.getFile())[1].trim();

        if(fileType.equals("zip")) {
            try(ZipFile zfile = new ZipFile(Paths.get(urlInputFile.toURI()).toFile());) {
                // An archive holding zero entries or more than one entry is rejected.
                if(zfile.size() != 1) {
                    throw new IOException(String.format("Expected \"%s\" to have exactly one entry; found %d entries.", urlInputFile.toString(), zfile.size()));
                }
                final ZipEntry entry = zfile.entries().nextElement();
                try(InputStream in = zfile.getInputStream(entry);) {
                    // The name of the archive entry, not of the zip, decides the parser, so a
                    // zipped txt or pth loads like an unzipped one.
                    return loadKB(in, urlInputFile, entry.getName(), outName, tweaks);
                }
            }
        } else {
            try(InputStream in = urlInputFile.openStream();) {
                return loadKB(in, urlInputFile, urlInputFile.getPath(), outName, tweaks);
            }
        }
    }

    /**
     * @param inStream the input stream to load. Caller must manage this resource.
     * @param urlInputFile a URL to pth or txt file to load
     * @param inName a file path name representing the data.
     * @param outName If we convert a pth to a KB, the output files are written under
     * this name.
     * @param tweaks to apply after loading.
     * @return the loaded KB, or null for an unsupported file type
     * @throws Throwable
     */
    private static KB loadKB(InputStream inStream, URL urlInputFile, String inName, String outName, Tweaks.ITweak tweaks) throws Throwable {
        final String fileType = FilenameManager.splitFilename(inName)[1].trim();
        switch(fileType) {
            case "txt" -> {
                ParseTxt parser = null;
                try {
                    // Reads inStream (for a zip, its entry); the outputs go beside the input file,
                    // named after the model's file name.
                    parser = new ParseTxt(inStream, Paths.get(urlInputFile.toURI()).toFile().getParentFile(), new File(inName).getName(), tweaks);
                    parser.run();
                    return parser.getKB();
                } catch(Throwable t) {
                    if(null != parser)
                        throw new IOException("parse error [line " + parser.getLastLineN() + "]: " + parser.getLastLine());
                    throw t;
                }
            }
            case "pth" -> {
                File outDir = EnvUtil.getDir(TestPrefs.STORE_LOCATION);
                String resultsName = "results";
                // With STORE_INCLUDE_VERSION set, results are stored under a fixed versioned
                // folder instead of "results".
                if(EnvUtil.get(TestPrefs.STORE_INCLUDE_VERSION)) {
                    resultsName = "2024.1.0702";
                }
                outDir = new File(outDir, resultsName);
                final Path path = Paths.get(urlInputFile.toURI());
                // The input file is copied next to the outputs; a failed copy is logged and
                // loading continues.
                if(EnvUtil.get(TestPrefs.COPY_INPUT_FILE)) {
                    final File parentDir = new File(outDir, outName).getParentFile();
                    if(null != parentDir) {
                        parentDir.mkdirs();
                        try {
                            final Path srcPath = path;
                            final Path dstPath = parentDir.toPath().resolve(srcPath.getFileName());
                            Files.copy(srcPath, dstPath, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
                        } catch(Exception e) {
                            LOGGER.log(Level.SEVERE, e.toString(), e);
                        }
                    }
                }
                // Old defaults are always upgraded; the visualization option is added only when
                // MAKE_VIS_FILES is set.
                int options = ParsePth.OPT_UPGRADE_DEFAULTS;
                if(EnvUtil.get(TestPrefs.MAKE_VIS_FILES))
                    options |= ParsePth.OPT_PREPARE_VIS;
                KB kb = ParsePth.load(inStream, outDir, outName, tweaks, options);
                // ParsePth.load can return null on failure, so this init call would throw; runImpl
                // then reports STATUS_NOSTART.
                kb.init(EmptyTaskProgress.INSTANCE);
                return kb;
            }
            default -> {
                // An unknown extension returns null, so runImpl fails later when it reads params.
                return null;
            }
        }
    }

    /**
     * Stops at the first failing test; d_lastIntervalTest is left pointing at that test for the
     * explanation.
     */
    private boolean runIntervalTests(KB kb, IIntervalTest[] tests) {
        for(IIntervalTest test : tests) {
            d_lastIntervalTest = test;
            if(!test.evalInterval(kb)) {
                d_status = STATUS_FAILINTERVALTEST;
                return false;
            }
        }
        // All interval tests pass
        return true;
    }

    private boolean runFinalTests(KB kb, IFinalTest[] tests) {
        for(IFinalTest test : tests) {
            d_lastFinalTest = test;
            if(!test.evalFinal(kb)) {
                d_status = STATUS_FAILFINALTEST;
                return false;
            }
        }
        // All final tests pass
        return true;
    }


    public void setExpl(String expl) {
        this.d_expl = expl;
    }

    public String getExpl() {
        return d_expl;
    }

    public double getSimTime() {
        return d_simTime;
    }

    public double getRunTime() {
        // A run stopped by the wall-clock limit reports the limit itself, in seconds.
        if(STATUS_FAIL_RUNTIME == d_status) {
            return d_timeLimit;
        }
        return ((double) d_runTime) / 1000; // milliseconds to seconds
    }

    @Override
    public String toString() {
        return String.format("Prob[name=%s]", getName());
    }
}
