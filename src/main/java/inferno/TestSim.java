/*
 * Chooses one input and runs the simulation on it. A directory runs each of its PTH files in turn.
 * An existing file runs alone. With no usable argument, a file chooser opens at the path
 * remembered in inferno.props. Each run builds an Engine from a TXT or PTH model, either read
 * directly or taken from a ZIP holding one entry. Native graphics libraries load only when the
 * model asks for visuals. An observer logs the engine's progress, and the process exits once the
 * run or the batch is over.
 */
package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import merlin.MerlinApp;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * Entry point to INFERNO. Loads a TXT, PTH or zipped model file, or every PTH file in a directory, and runs the simulation.
 */
public class TestSim extends Application {

    /**
     * Static so the static initializer and the nested observer share one logger; it is fetched
     * only after TeciLogging.init has configured logging.
     */
    private static Logger LOGGER;    // assigned after TeciLogging has been initialized

    static {
        // Names this class in the AWT property for an event-thread exception handler;
        // handle(Throwable) below is the method meant to receive those errors.
        System.setProperty("sun.awt.exception.handler", "inferno.TestSim");
        TeciLogging.init(Level.INFO);
        try {
            // A failure to set the system look and feel is only printed, so startup continues with
            // the default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOGGER = Logger.getLogger(TestSim.class.getName());
    }

    public TestSim(final String[] args) {
        super(TestSim.class.getSimpleName(), args, 0);
    }

    /**
     * Entry to the INFERNO command line simulator.
     *
     * @param args command line input. If args[0] is a directory, every PTH file in it is run. If args[0] is an existing file, that file
     * will be loaded directly into simulation.<br/>
     * Otherwise, launches a file selector for choosing the model file for the simulation.
     * @throws Throwable not expected
     */
    public static void main(String[] args) throws Throwable {
        TestSim app = new TestSim(args);
        app.run(args);
    }

    // handle errors
    public void handle(Throwable t) {
        t.printStackTrace();
        System.exit(0);
    }

    private void run(final String[] args) throws Throwable {
        // Both unit-system singletons are created up front, before any model is read.
        SIUS.getInstance();
        EnglishUS.getInstance();
        File inFile = null;
        if (args.length > 0) {
            inFile = new File(args[0]);
        }

        // if this is a directory, find all pth files in it and run through each of them
        if (inFile != null && inFile.isDirectory()) {
            runAll(inFile);
            return;
        }

        // otherwise just run a one-off sim with the prompt for a file
        if (inFile == null || !inFile.exists()) {
            Properties props = new Properties();
            File f = new File("inferno.props");
            // Creating an empty file when none exists lets props.load below succeed on the first
            // run.
            if (!f.exists()) {
                f.createNewFile();
            }
            props.load(new FileInputStream(f));
            // On a first run last_dir is missing, so the chooser gets an empty name and a null
            // parent directory. A stored "/models/a.pth" gives the name "a.pth" and the directory
            // "/models".
            File lastFile = new File(props.getProperty("last_dir", ""));

            guiJFXFileChooser chooser = new guiJFXFileChooser(lastFile.getName(), lastFile.getParent(), null, true, true, false, new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_INFERNO, FileFilters.EXT_FILTER_PATHFINDER, FileFilters.EXT_FILTER_ZIP});
            inFile = chooser.showOpenDialog();
            if (null == inFile) {
                return;
            }
            // Despite the key name, the full path of the chosen file is stored, not only its
            // directory.
            props.setProperty("last_dir", inFile.getAbsolutePath());
            props.store(new FileOutputStream("inferno.props"), "");
        }
        assert inFile != null;

        Optional<PrintStream> output = Optional.empty();

        // If a second argument is given, use that file next to the input as the output stream
        if (args.length > 1) {
            // The second argument is resolved against the input's directory, so input "/m/a.txt"
            // with "log.txt" writes to "/m/log.txt".
            output = Optional.of(new PrintStream(new File(inFile.getParentFile(), args[1])));
        }

        runSingle(inFile, output, true);
    }

    /**
     * STARTUP is timed inside INFERNO, covering loading, stream overrides and listener setup. The
     * process exits here only when there is no GLView and exitAfterCompletion is set; with a view,
     * exiting is left to the window listener.
     */
    private void runSingle(final File inFile, final Optional<PrintStream> output, boolean exitAfterCompletion) throws Throwable {
        TimeAccum ticks = new TimeAccum();
        ticks.begin("INFERNO");
        ticks.begin("STARTUP");
        Engine engine = loadEngine(inFile, ticks);
        KB kb = engine.getKB();
        Param p = kb.getParams();

        // If we provide a stream for the output logging, overwrite the one from the model
        if (output.isPresent()) {
            // Both standard and error output go to the same given stream.
            p.out = output.get();
            p.err = p.out;
        }

        // Add a window listener to the GLView for exit
        if (engine.getGLView() != null) {
            engine.getGLView().addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(final WindowEvent e) {
                    // A finished run exits on close whatever exitAfterCompletion says. An
                    // unfinished one asks first, and even a "yes" exits only outside batch mode.
                    if (engine.isFinished()) {
                        System.exit(0);
                    }
                    int option = JOptionPane.showConfirmDialog(null, "Would you like to exit inferno?", "Exit?", JOptionPane.YES_NO_OPTION);
                    if (option == JOptionPane.YES_OPTION && exitAfterCompletion) {
                        System.exit(0);
                    }
                }
            });
        }

        ticks.end("STARTUP");

        // Each engine notification is logged tagged with the input file name.
        engine.addObserver(new EngineObserver(inFile.getName()));
        // Application preferences are read fresh for every run.
        engine.run(loadPrefs());
        engine.waitUntilFinished(100);
        ticks.end("INFERNO");
        if (engine.getGLView() == null && exitAfterCompletion) {
            System.exit(0);
        }
    }

    private void runAll(File variationsDir) throws Throwable {
        assert variationsDir.isDirectory();
        // Only names ending in lowercase ".pth" are picked up.
        File[] variations = variationsDir.listFiles((dir, name) -> name.endsWith(".pth"));
        List<Path> paths = new ArrayList<>();
        for (File file : variations) {
            paths.add(java.nio.file.Paths.get(file.getAbsolutePath()));
        }
        sortModelPaths(paths);
        for (Path path : paths) {
            System.out.printf("Running %s%n", path.toString());
            // Runs go one after another with exitAfterCompletion false, so a run never ends the
            // batch; the exit below comes after the last one.
            runSingle(path.toFile(), Optional.empty(), false);
        }
        System.exit(0);
    }

    /**
     * The extension, lowercased, decides the path. A ZIP must hold exactly one entry, and that
     * entry's name then picks the format. Either way the model is read relative to the input
     * file's own directory.
     */
    private static Engine loadEngine(final File inFile, final TimeAccum ticks) throws FileNotFoundException, Throwable {
        File dir = inFile.getAbsoluteFile().getParentFile();
        String ext = FilenameManager.splitFilename(inFile.getName())[1].toLowerCase();
        if (ext.equals("zip")) {
            try (ZipFile zfile = new ZipFile(inFile)) {
                if (zfile.size() != 1) {
                    throw new IOException(String.format("Expected \"%s\" to contain exactly one file but contains %d.", inFile.getName(), zfile.size()));
                }
                ZipEntry entry = zfile.entries().nextElement();
                try (InputStream in = zfile.getInputStream(entry)) {
                    return loadEngine(dir, entry.getName(), ticks, in);
                }
            }
        } else {
            try (FileInputStream in = new FileInputStream(inFile)) {
                return loadEngine(dir, inFile.getName(), ticks, in);
            }
        }
    }

    /**
     * Graphics are set up from the model's Param before the Engine is built. A PTH model also
     * needs kb.init, while the TXT parser returns a ready KB.
     */
    private static Engine loadEngine(File dir, String probName, TimeAccum ticks, InputStream in) throws FileNotFoundException, Throwable {
        String ext = FilenameManager.splitFilename(probName)[1].toLowerCase();
        switch (ext) {
            case "txt":
                KB kb = createKbFromTxt(dir, probName, in);
                initGraphics(kb.getParams());
                return new Engine(kb, kb.getParams(), ticks);
            case "pth":
                int options = 1;
                kb = ParsePth.load(in, dir, probName, null, options);
                kb.init(EmptyTaskProgress.INSTANCE);
                initGraphics(kb.getParams());
                return new Engine(kb, kb.getParams(), ticks);
            default:
                throw new IOException(String.format("Unsupported file type for file: %s", probName));
        }
    }

    /**
     * If the preferences cannot be read, an empty TeciProps is used so the run still proceeds.
     */
    private static TeciProps loadPrefs() {
        try {
            return MerlinApp.loadAppPreferences();
        } catch (IOException e) {
            return new TeciProps();
        }
    }

    private static void initGraphics(Param p) {
        if (p.show_vis) {
            // A slower value of zero is replaced by 15 when visuals are shown.
            if (p.slower == 0) {
                p.slower = 15;
            }
            System.loadLibrary("FreeImage");
            try {
                // If Pathfinder_jni fails to load, jawt is loaded and the load retried; a second
                // failure propagates to the caller.
                loadLib("Pathfinder_jni");
            } catch (Throwable t) {
                loadLib("jawt");
                loadLib("Pathfinder_jni");
            }
        }
    }

    private static KB createKbFromTxt(final File parent, final String name, final InputStream is) throws FileNotFoundException {
        SimpleParser sp = new SimpleParser(is, parent, name);
        try {
            // A parse failure logs the last line number and text read, then ends the process with
            // status 1.
            sp.run();
        } catch (Exception t) {
            LOGGER.severe("parse error [line " + sp.getLastLineN() + "]: " + sp.getLastLine());
            LOGGER.severe(t.getLocalizedMessage());
            t.printStackTrace();
            System.exit(1);
        }
        Param p = sp.getParam();
        String baseName = name;
        // This is reached only for a "txt" extension, so a dot is always present. For example,
        // "model.txt" gives "model".
        baseName = baseName.substring(0, baseName.lastIndexOf('.'));
        // Output paths sit beside the input, e.g. "model_occupants.csv"; the "{id}" in the
        // individual-occupant path is kept literally.
        p.set("out_occ_cumulative", new File(parent, baseName + "_occupants.csv").getPath());
        p.set("out_occ_detailed", new File(parent, baseName + "_occupants_detailed.csv").getPath());
        p.set("out_occ_individual", new File(parent, baseName + "_occupant_{id}.csv").getPath());
        p.set("out_occ_params", new File(parent, baseName + "_occupant_params.csv").getPath());
        return sp.getKB();
    }

    @Override
    protected void loadLibraries() {
        // no native libraries are loaded here
    }

    @Override
    public boolean isInstallFolder(File folder) {
        return isInstallFolderDefault(folder);
    }

    /**
     * Reads the timestep, simulation time, wall time and remaining occupant count from each
     * metadata update and logs them at INFO.
     */
    private static class EngineObserver implements Observer {

        private final String d_probId;

        public EngineObserver(final String probId) {
            d_probId = probId;
        }

        public void update(Observable o, Object arg) {
            // The notification argument is assumed to be an IPropertySet carrying the Engine META_
            // keys.
            IPropertySet meta = (IPropertySet) arg;
            long ts = meta.get(Engine.META_TIME_TS);
            double t = meta.get(Engine.META_TIME_SIM);
            double tWall = meta.get(Engine.META_TIME_WALL);
            int occs = meta.get(Engine.META_OCCS_REM);

            // Example: TS=   42  T=  12.500  T_WALL=   3.210  OCCS=  118 INPUT=model.pth.
            final String msg = String.format("TS=%5d  T=%8.3f  T_WALL=%8.3f  OCCS=%5d INPUT=%s%n", ts, t, tWall, occs, d_probId);
            LOGGER.info(msg);
        }
    }

    /**
     * Heuristic function that attempts to sort the paths using their file name. Assumes that the last underscore-separated section of
     * the file name is the sample ID number. Falls back on sorting by file name if an ID can't be parsed.
     */
    private static void sortModelPaths(List<Path> paths) {
        // For "run_12.pth", splitting on "_" leaves "12.pth", and the part before the first dot
        // gives 12. Numeric order puts "run_2" before "run_10", where name order would not.
        try {
            paths.sort((p1, p2) -> {
                String[] filename1 = p1.getFileName().toString().split("_");
                String[] filename2 = p2.getFileName().toString().split("_");

                int id1 = Integer.parseInt(filename1[filename1.length - 1].split("\\.")[0]);
                int id2 = Integer.parseInt(filename2[filename2.length - 1].split("\\.")[0]);
                return Integer.compare(id1, id2);
            });
        } catch (NumberFormatException e) { // fallback on natural path sort if the filenames don't match
            paths.sort(Comparator.comparing(p -> p.getFileName()));
        }
    }
}
