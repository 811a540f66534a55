/*
 * Loads a CSV time-history results file into one double array per column and plots chosen columns
 * as graph series in a Swing frame. loadDataFile uses the file-name suffix and the version cell to
 * pick the header-row count, the time column, the default mode and which Mode items are enabled.
 * loadCsvData reads the file twice, first counting rows and then parsing them on a thread pool
 * into NaN-filled arrays, and loadData asks an IMode to turn those arrays into LWSeries. The
 * checkbox list and the series list share row order, so list events show or hide series i. Filter
 * and view actions change shared state, then refreshData rebuilds the series while keeping the
 * display.
 */
package merlin.gui;

import inferno.sim.output.DoorUsageWriter;
import inferno.sim.output.LegacyCsvHeaders;
import inferno.sim.output.MeasurementRegionWriter;
import inferno.sim.output.RoomUsageWriter;
import inferno.sim.output.WriterIntl;

import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntToDoubleFunction;
import java.util.function.Supplier;
import java.util.function.ToDoubleBiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.InfernoUtil;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.BooleanAction;
import thunderheadeng.gui.CkBoxListPanel;
import thunderheadeng.gui.Graph;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ISeries;
import thunderheadeng.gui.LWSeries;
import thunderheadeng.gui.MenuBuilder;
import thunderheadeng.gui.SelectableAction;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiFrame;
import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiProgressMonitor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.ImageTransferrable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.filters.EQBiquadFilter;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

public class Plot2dDlg extends guiFrame implements Observer{

    private static final long serialVersionUID = 2061555054401005077L;

    /**
     * The sample frequency used with time-series filters = 2 * frequency of
     * data.
     */
    private static final double SAMPLE_FREQ_FACTOR = 2.0;


    /**
     * Passed to EQBiquadFilter.lfp as its Q argument by every LPF column mapping, together with
     * the user-chosen cutoff and the derived sample rate.
     */
    private static final double Q = 0.5; // The Q-factor


    /**
     * Holds only the series currently shown: showSeries and hideSeries add and remove entries of
     * d_transformedData, and close removes every one of them.
     */
    private Graph d_graph;

    /**
     * Row i of this checkbox list names and toggles entry i of d_transformedData, so whenever the
     * series list is replaced, updateListBox must run to keep rows and series aligned. Its
     * selection events reach update through the Observer registration in the constructor.
     */
    private CkBoxListPanel d_list;
    /**
     * Consulted by newReader every time the file is opened, so both reading passes decode the same
     * way; an empty Optional falls back to FileReader and the platform default charset.
     */
    private final Function<File,Optional<Charset>> d_charsetMap;

    /**
     * Path read by newReader and shown in the window title; setDataFile must set it before
     * parseCsvVersion or loadCsvData opens the file.
     */
    private String d_dataFile;

    /** The data series, as read in. */
    private List<List<String>> d_rawHeaders;
    /**
     * Same shape as d_rawHeaders, with each file header string swapped for its localized form by
     * translateHeaders. Modes take series names from row 0 of this list while testing visibility
     * against the raw list.
     */
    private List<List<String>> d_translatedHeaders;
    /**
     * One array per column, each as long as the count of non-empty data lines; cells that were
     * empty or not numbers stay NaN. Replaced only after a load fully succeeds.
     */
    private List<double[]> d_rawData;
    /**
     * Index into d_rawData of the time column: 0 for one- and three-header files, 1 for
     * five-header door and room files.
     */
    private int d_timeSeries = 0;

    /** The data series, after processing. */
    private List<LWSeries> d_transformedData;

    /** Whether the axes are auto-ranged. */
    private boolean d_autoRange;

    /** The type of data filter to use. */
    private IFilterType d_filter;

    /** The sample window size of the smoother. */
    private int d_smoothSteps;

    /**
     * The mode in which the raw data was last used to make a series.
     */
    private IMode d_lastMode;

    /**
     * Kept as fields so setFilterType can push a new filter into these same instances, and so
     * their visibility lambdas, which read d_showDoorDirData on every call, keep seeing the
     * current flag.
     */
    private final FlowRateMode d_flowrateMode;
    private final SpecificFlowMode d_specificFlowMode;
    private final CountMode d_countMode;
    private final VelocityMode d_velocityMode;
    private final DensityMode d_densityMode;
    private final DenVsVelMode d_denVsvelMode;
    private final AgentMode d_agentMode;

    /**
     * loadDataFile enables, disables and selects these per file type; each wraps a
     * ModeSelectorAction that runs loadData when the user picks it.
     */
    private JRadioButtonMenuItem d_rbmiUsage;
    private JRadioButtonMenuItem d_rbmiCumulative;
    private JRadioButtonMenuItem d_rbmiFlowRate;
    private JRadioButtonMenuItem d_rbmiSpFlow;
    private JRadioButtonMenuItem d_rbmiVelocityRate;
    private JRadioButtonMenuItem d_rbmiDensityRate;
    private JRadioButtonMenuItem d_rbmiDenVsvelRate;
    private JRadioButtonMenuItem d_rbmiAgentCount;

    /**
     * The three filter choices form one mutually exclusive group in the View menu. setMode enables
     * them only for modes whose supportsAveraging is true, and updateFilterFromData sets their
     * check marks from d_filter.
     */
    private BooleanAction d_unfiltered;
    private BooleanAction d_lpFilter;
    private BooleanAction d_movingAvgFilter;
    private BooleanAction d_showDoorDirDataAction;
    /**
     * Read through isColumnVisibleDirections by each mode's visibility lambda; while false,
     * columns ending with a directional header string are hidden.
     */
    private boolean d_showDoorDirData = false;

    private AnnotateObjPathsAction d_annotateObjPathsAction;
    private boolean d_annotateObjPaths = false;

    /**
     * Set by loadCsvData when any header cell contains ANNOTATION_MARK; after a load it decides
     * whether the group-name toggle is enabled and checked.
     */
    private boolean d_containsPathsAnnotations = false;
    /**
     * Separator inside header names; when group names are hidden, only the text after its last
     * occurrence is kept.
     */
    private static final String ANNOTATION_MARK = "->";

    public Plot2dDlg(Function<File,Optional<Charset>> charsetMap){
        super(Intl.intl("Time History Data"));

        d_charsetMap = charsetMap;

        d_list = new CkBoxListPanel();
        d_list.addObserver(this);

        d_graph = new Graph();
        d_graph.setLegendVisible(true);

        d_autoRange = true;
        // Starts as a low-pass filter with cutoff 0.05, the same value LPFAction first offers,
        // before the modes below capture it.
        d_filter = new LPF(0.05);
        d_smoothSteps = 5;
        d_lastMode = null;

        // The lambdas call back into this frame, so each transform applies the visibility rules
        // with the flag values current at that moment, not those at construction.
        d_flowrateMode = new FlowRateMode(d_filter,
            header -> isColumnVisible(header));
        d_specificFlowMode = new SpecificFlowMode(d_filter,
            header -> isColumnVisible(header));
        d_velocityMode = new VelocityMode(d_filter,
            header -> isColumnVisible(header));
        d_densityMode = new DensityMode(d_filter,
            header -> isColumnVisible(header));
        d_denVsvelMode = new DenVsVelMode(d_filter,
            header -> isColumnVisible(header));
        // These two modes take no filter. The count mode uses the looser isColumnVisibleCount
        // test, which keeps the exited and remaining total columns that isColumnVisible hides.
        d_agentMode = new AgentMode(header -> isColumnVisible(header));
        d_countMode = new CountMode(header -> isColumnVisibleCount(header));
        // MouseHandler registers itself as mouse and motion listener in its constructor, so no
        // reference has to be kept here.
        new MouseHandler(d_graph);

        // Empty lists instead of null let close, updateListBox and updateAutoRange run before any
        // file has been loaded.
        d_rawData = Collections.emptyList();
        d_timeSeries = 0;
        d_transformedData = Collections.emptyList();
        d_dataFile = (null);
        d_rawHeaders = Collections.emptyList();
        d_translatedHeaders = Collections.emptyList();

        Container c = getContentPane();
        c.setLayout(new GridBagLayout());

        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);

        splitter.setLeftComponent(d_list);
        splitter.setRightComponent(d_graph);

        GridBagUtil.add(c,splitter,0,0,
            1,1,
            0,0,
            0,0,
            1,
            1.0,1.0);

        d_unfiltered = new NoFilterAction(Intl.intl("Show Raw Data"));
        d_lpFilter = new LPFAction(Intl.intl("Use Low-pass Filter..."));
        d_movingAvgFilter = new MovingAvgAction(Intl.intl(
            "Use Moving-average Filter..."));
        // These actions must exist before createMenus runs, because it places them in the View
        // menu.
        d_showDoorDirDataAction = new ShowDirDataAction();

        d_annotateObjPathsAction = new AnnotateObjPathsAction();

        // createMenus also creates the d_rbmi fields, so the next line depends on it running
        // first.
        setJMenuBar(createMenus());
        // Setting a radio menu item's selection does not fire its action, so this only marks the
        // count mode; no data is loaded yet.
        d_rbmiUsage.setSelected(true);

    }

    @Override
    public boolean close(){
        boolean result = super.close();
        // Data is dropped only when super.close reports success; each displayed series is removed
        // from the graph before the list holding it is replaced.
        if(result){
            d_rawData = Collections.emptyList();
            d_timeSeries = 0;
            for(LWSeries series : d_transformedData){
                d_graph.removeSeries(series);
            }
            d_transformedData = Collections.emptyList();
            d_rawHeaders = Collections.emptyList();
            d_translatedHeaders = Collections.emptyList();
        }
        return result;
    }

    /**
     * Returns the shared instance, so a filter later set through setFilterType is seen by whoever
     * holds it.
     */
    public IMode getFlowRateMode(){
        return d_flowrateMode;
    }

    public IMode getSpecificFlowMode(){
        return d_specificFlowMode;
    }

    public IMode getCountMode(){
        return d_countMode;
    }

    public IMode getVelocityMode(){
        return d_velocityMode;
    }

    public IMode getDensityMode(){
        return d_densityMode;
    }

    public IMode getDenVsVelMode(){
        return d_denVsvelMode;
    }

    public IMode getAgentMode(){
        return d_agentMode;
    }

    /**
     * Builds the File, Edit, View and Mode menus; the filter actions, direction toggle and
     * group-name toggle come from fields created earlier in the constructor.
     */
    private JMenuBar createMenus(){
        JMenu fileMenu = new JMenu(Intl.intl("File"));
        fileMenu.add(
            new UIHook(
                    new OpenAction(),
                    Intl.intl("Open...,O,Open File,Open a 2D results file")
            ).getMenuItem());
        fileMenu.addSeparator();
        fileMenu.add(new CloseAction());

        JMenu editMenu = new JMenu(Intl.intl("Edit"));
        editMenu.add(new SelectAll());
        editMenu.add(new ClearSelection());
        editMenu.addSeparator();
        editMenu.add(new CopyGraphImage());

        MenuBuilder viewMenuBuilder = new MenuBuilder();
        viewMenuBuilder.add(new AutoRangeAction());
        viewMenuBuilder.add(new ShowLegendAction());
        viewMenuBuilder.addSeparator();
        viewMenuBuilder.add("<html><b>"+Intl.intl("Data Filter")+"</b></html>");
        viewMenuBuilder.addMutuallyExclusive(
            new SelectableAction[]{
                d_unfiltered,
                d_lpFilter,
                d_movingAvgFilter
            });
        viewMenuBuilder.addSeparator();
        viewMenuBuilder.add(d_showDoorDirDataAction);
        viewMenuBuilder.add(d_annotateObjPathsAction);
        JMenu viewMenu = viewMenuBuilder.buildMenu(Intl.intl("View"));

        // The cumulative mode is created here and kept only by its radio item's action, so
        // setFilterType never reaches it; it takes no filter anyway.
        IMode accumulateMode = new AccumulateMode(
            header -> isColumnVisible(header));
        IMode flowRateMode = getFlowRateMode();
        IMode specificFlowMode = getSpecificFlowMode();
        IMode velocityMode = getVelocityMode();
        IMode densityMode = getDensityMode();
        IMode denVsvelMode = getDenVsVelMode();
        IMode agentMode = getAgentMode();

        d_rbmiUsage = new JRadioButtonMenuItem(
            new ModeSelectorAction(d_countMode.getModeName(), d_countMode));

        d_rbmiCumulative = new JRadioButtonMenuItem(
            new ModeSelectorAction(
                accumulateMode.getModeName(),
                accumulateMode));

        d_rbmiFlowRate = new JRadioButtonMenuItem(
            new ModeSelectorAction(flowRateMode.getModeName(),flowRateMode));

        d_rbmiSpFlow = new JRadioButtonMenuItem(
            new ModeSelectorAction(specificFlowMode.getModeName(),
                specificFlowMode));

        d_rbmiVelocityRate = new JRadioButtonMenuItem(
            new ModeSelectorAction(velocityMode.getModeName(),velocityMode));

        d_rbmiDensityRate = new JRadioButtonMenuItem(
            new ModeSelectorAction(densityMode.getModeName(),densityMode));

        d_rbmiDenVsvelRate = new JRadioButtonMenuItem(
            new ModeSelectorAction(denVsvelMode.getModeName(),denVsvelMode));

        d_rbmiAgentCount = new JRadioButtonMenuItem(
            new ModeSelectorAction(agentMode.getModeName(),agentMode));

        new guiButtonGroup(new AbstractButton[]{
            d_rbmiUsage,
            d_rbmiCumulative,
            d_rbmiFlowRate,
            d_rbmiSpFlow,
            d_rbmiVelocityRate,
            d_rbmiDensityRate,
            d_rbmiDenVsvelRate,
            d_rbmiAgentCount});

        JMenu modeMenu = new JMenu(Intl.intl("Mode"));
        modeMenu.add(d_rbmiUsage);
        modeMenu.add(d_rbmiCumulative);
        modeMenu.add(d_rbmiFlowRate);
        modeMenu.add(d_rbmiSpFlow);
        modeMenu.add(d_rbmiVelocityRate);
        modeMenu.add(d_rbmiDensityRate);
        modeMenu.add(d_rbmiDenVsvelRate);
        modeMenu.add(d_rbmiAgentCount);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(modeMenu);
        return menuBar;
    }

    /**
     * Posts the repaint to the event queue, so it can be requested from any thread.
     */
    private void repaintGraph(){
        EventQueue.invokeLater(new Runnable(){
            @Override
            public void run(){
                d_graph.repaint();
            }
        });
    }

    /**
     * Prepares the frame for a mode without producing data: filter menu state, a blank graph with
     * a 0..1 range, titles and an empty checkbox list. loadData calls it and then fills in the
     * series.
     */
    public void setMode(IMode mode){
        boolean averaging = mode.supportsAveraging();
        d_unfiltered.setEnabled(averaging);
        d_lpFilter.setEnabled(averaging);
        d_movingAvgFilter.setEnabled(averaging);
        // For a mode without averaging only the check mark moves to raw data; setFilterType is not
        // called, so d_filter and the filter-using modes keep their current filter.
        if(!averaging){
            d_unfiltered.setSelected(true);
        }else{
            updateFilterFromData();
        }

        // The graph is cleared and pinned to 0..1 until updateAutoRange fits it to the new series.
        d_graph.reset();
        d_graph.setAutoRangeX(false);
        d_graph.setAutoRangeY(false);
        d_graph.setRangeX(0,1);
        d_graph.setRangeY(0,1);

        setTitle(String.format("%s: %s", mode.getModeName(), d_dataFile));
        d_graph.setTitle(mode.getGraphTitle());
        d_graph.setXTitle(mode.getAxisTitleX());
        d_graph.setYTitle(mode.getAxisTitleY());

        d_list.setItems(/*needs to be cast*/(Object[])new String[]{});

        repaintGraph();
        // Remembered so refreshData can rebuild series for the same mode after a filter, direction
        // or name change.
        d_lastMode = mode;
    }

    /**
     * Does nothing when the new filter equals the current one by the filters' own equals, so
     * re-choosing a low-pass with the same cutoff is ignored. Otherwise the filter is installed,
     * the series are rebuilt, and on an IOException the previous filter is put back.
     */
    public void setFilterType(IFilterType type){
        if(!d_filter.equals(type)){

            // Installs a filter in this frame and in the flow-rate, specific-flow, velocity and
            // density modes; used both to apply the new filter and to roll back.
            Consumer<IFilterType> applyFilter = f -> {
                d_filter = f;
                d_flowrateMode.setFilter(f);
                d_specificFlowMode.setFilter(f);
                d_velocityMode.setFilter(f);
                d_densityMode.setFilter(f);

            };
            IFilterType oldFilter = d_filter;
            applyFilter.accept(type);
            try{
                refreshData();
            }catch(IOException e){
                e.printStackTrace();
                applyFilter.accept(oldFilter);
            }
        }
    }

    /**
     * Called to refresh the filter type selected from the Filter menu.
     */
    private void updateFilterFromData(){
        // Any filter that is neither raw nor low-pass is shown as the moving average. Runs after a
        // filter prompt is cancelled so the menu matches d_filter again.
        if(d_filter instanceof Unfiltered){
            d_unfiltered.setSelected(true);
        }else if(d_filter instanceof LPF){
            d_lpFilter.setSelected(true);
        }else{
            d_movingAvgFilter.setSelected(true);
        }
    }

    public void setDataFile(String fn){
        d_dataFile = fn;
    }

    public void setAxisUnitY(String str){
        d_graph.setYTitle(str);
    }

    public void setPlotTitle(String str){
        d_graph.setTitle(str);
    }

    /**
     * Each call opens a new stream on d_dataFile; callers close it with try-with-resources.
     */
    private BufferedReader newReader() throws IOException{
        Optional<Charset> charset = d_charsetMap.apply(new File(d_dataFile));
        if(charset.isPresent()){
            return new BufferedReader(
                new InputStreamReader(new FileInputStream(d_dataFile),charset.get()));
        }else{
            return new BufferedReader(new FileReader(d_dataFile));
        }
    }

    /**
     * Returns the CSV version number specified on the first line,
     * or 0 if not specified.
     */
    public int parseCsvVersion() throws IOException{
        // Example: a first line "TeciVersion=3",1 loses its quotes, so the cell runs from just
        // after '=' to the first comma and parses to 3. With no comma after the number the result
        // is 0. Without any '=' numStart is 0, the text fails to parse, and the last catch reports
        // it as IOException.
        try(BufferedReader s = newReader()){
            // the version cell, quoted or not
            String firstLine = s.readLine().replace("\"", "");
            if(firstLine.startsWith("TeciVersion")){
                int numStart = firstLine.indexOf('=') + 1;
                int numEnd = firstLine.indexOf(',',numStart);
                if(numStart != -1 &&
                   numEnd != -1 &&
                   numEnd > numStart){
                    String split = firstLine.substring(numStart,numEnd);
                    return Integer.parseInt(split);
                }
            }
            return 0;
        }catch(UncheckedIOException e){
            throw e.getCause();
        }catch(IOException | CancellationException e){
            throw e;
        }catch(Throwable t){
            throw new IOException(t);
        }
    }

    /**
     * Loads CSV data from a file containing time-series data.
     * @param numHeaders the number of header rows (1, 3 or 5); five header
     * rows are compressed into a single header row
     * @param timeSeries the column that holds the time series in the data
     * @throws IOException if a reading error occurs
     */
    public void loadCsvData(MerlinData md,
                            TaskProgress progress,
                            int numHeaders,
                            int timeSeries,
                            IMode defaultMode) throws IOException{
        // The first pass reads the header rows and counts data lines, so each column array can be
        // allocated at its final size; the second pass parses every line into those arrays on a
        // thread pool. Shared fields change only at the very end.
        final theTimer timer = new theTimer();
        progress.setMessage(Intl.intl("Determining number of time steps"));

        final List<List<String>> headers = new ArrayList<>();

        // Read the headers, and count number of rows (lines) list
        final boolean continaspathAnnotations;
        final int n;
        try(BufferedReader s = newReader()){
            // get numHeaders header lines
            for(int i=0; i<numHeaders; i++){
                // Header rows are split with the same CSVLineParser settings as data lines, so
                // header and data cells line up by index.
                headers.add(CSVLineParser.parse(s.readLine(),","," ","\"",null,null,4));
            }
            if(headers.get(0).isEmpty()){
                throw new IOException(Intl.intl(
                        "Unable to read column headers."));
            }

            // Make sure all header sizes are equal
            boolean sameLength = headers.stream()
                .mapToInt(l -> l.size())
                .allMatch(i -> i == headers.get(0).size());
            // Every header row must have the same cell count, because one column index is shared
            // by all header rows and by d_rawData.
            if(!sameLength){
                throw new IOException(Intl.intl(
                        "The number of read in column headers should be equal."));
            }

            // count non-empty data rows
            timer.reset();
            // Counts non-empty lines only; the second pass drops empty lines with the same test,
            // so line k counted here becomes row k there.
            final long numLines = s.lines()
                .filter(line -> !line.isEmpty())
                .count();
            System.out.printf(
                    "done header (%g s): num_lines=%d, num_columns=%d%n",
                    timer.curr(), numLines, headers.get(0).size());

            // Scans every header row, not only the first, for the annotation separator.
            continaspathAnnotations = headers.stream()
                    .anyMatch(l -> l.stream()
                            .anyMatch(h -> h.contains(ANNOTATION_MARK)));

            // make sure we're not going to have problems allocating our data array
            if(numLines > Integer.MAX_VALUE){
                // The count becomes an array length and row index, so it has to fit an int.
                throw new IOException(String.format(
                        Intl.intl("Line count exceeds maximum: %1$d > %2$d"),
                        numLines,Integer.MAX_VALUE));
            }
            n = (int)numLines;
        }catch(UncheckedIOException e){
            throw e.getCause();
        }catch(IOException | CancellationException e){
            throw e;
        }catch(Throwable t){
            throw new IOException(t);
        }
        progress.check();


        // allocate storage for data
        timer.reset();
        // Column-major storage: one array of n rows per header column, pre-filled with NaN so
        // missing cells read as NaN. Example: 12 columns and 50,000 rows allocate 600,000 doubles.
        // An OutOfMemoryError here is caught as a Throwable and reported as IOException.
        List<double[]> data = new ArrayList<>();
        try{
            for(int i=0; i<headers.get(0).size(); i++){
                double[] arr = new double[n];
                Arrays.fill(arr,Double.NaN);
                data.add(arr);
            }
        }catch(Throwable t){
            throw new IOException(t);
        }
        System.out.printf("done data alloc (%g s)%n",timer.curr());
        progress.check();

        progress.setMessage(Intl.intl("Reading time steps"));
        progress.setMax(n);
        progress.setProgress(0);

        // Reread the file for the data, then store data and headers
        timer.reset();
        // Header lines are skipped by count only; their contents were kept from the first pass.
        try(BufferedReader s = newReader()){
            // re-skip headers
            for(int i=0; i<numHeaders; i++){
                s.readLine();
            }

            // read in data to nan-filled array
            // use multi-threading to semi-parse lines
            final int procCount = Runtime.getRuntime().availableProcessors();
            // One worker per available processor parses lines while this thread reads the file in
            // order.
            final ExecutorService exec = Executors.newFixedThreadPool(procCount);
            // Caps queued parse tasks at twice the processor count, so the reader cannot run far
            // ahead of the workers and hold many unparsed lines in memory.
            final int parallelLineLimit = 2*procCount; // how many lines to process at once
            final Deque<Future<?>> queuedTasks = new ArrayDeque<>(parallelLineLimit);
            // A one-element array gives the stream lambdas a row counter they can change.
            final int[] i = {0};
            try{
            // i[0] < n stops at the counted row total even if more lines turn up on this read; the
            // empty-line test matches the first pass.
            s.lines()
                .filter(line -> i[0] < n && !line.isEmpty())
                .forEachOrdered(line -> {
                    // The row is taken before the counter advances, so each task writes only its
                    // own row.
                    final int row = i[0];
                    // When the queue is full, waits for the oldest task; its failure is rethrown
                    // as RuntimeException, ends the stream and reaches the outer catch as
                    // IOException.
                    if(parallelLineLimit == queuedTasks.size()){
                        try{
                            queuedTasks.removeFirst().get();
                        }catch(Throwable t){
                            throw new RuntimeException(t);
                        }
                    }

                    progress.check();
                    progress.setProgress(row+1);
                    // Tasks write disjoint cells, their own row in each column array, so no
                    // locking is used; their writes are visible to this thread after Future.get
                    // and the awaited pool termination.
                    Future<?> future = exec.submit(() -> {
                        List<String> toks = CSVLineParser.parse(line,","," ","\"",null,null,4);
                        for(int col=0; col<headers.get(0).size(); col++){
                            // A line with fewer cells than the header makes toks.get throw, which
                            // fails the task and then the whole load.
                            String tokVal = toks.get(col);
                            final double[] dataCol = data.get(col);
                            // empty or unparsable values stay NaN
                            if(!tokVal.isEmpty()){
                                try{
                                    double val = Double.parseDouble(tokVal);
                                    dataCol[row] = val;
                                }catch(NumberFormatException e){
                                }
                            }
                        }
                    });
                    queuedTasks.add(future);
                    i[0]++;
                });
            // Waits for tasks still queued after the last line; get rethrows any task failure.
            for(final Future<?> task : queuedTasks){
                task.get(); // wait for tasks
            }
            }finally{
                // Shutdown sits in finally so the worker threads end even when reading or a task
                // fails.
                exec.shutdown();
            }
            exec.awaitTermination(Long.MAX_VALUE,TimeUnit.SECONDS);

            // Fields are replaced only here, after every row parsed, so a failed load leaves the
            // previous data in place.
            d_rawData = data;
            d_timeSeries = timeSeries;
            d_containsPathsAnnotations = continaspathAnnotations;

            // Five header rows collapse into a single display row; one- and three-row headers are
            // kept as read.
            if(numHeaders == 5){
                d_rawHeaders = compressFiveRowHeaders(md,headers);
            }else{
                d_rawHeaders = headers;
            }

            // Each header row is translated separately, keeping d_translatedHeaders the same shape
            // as d_rawHeaders.
            List<List<String>> translatedHeaders = new ArrayList<>();
            for(List<String> rawHeaders : d_rawHeaders){
                translatedHeaders.add(translateHeaders(rawHeaders));
            }
            d_translatedHeaders = translatedHeaders;
        }catch(UncheckedIOException e){
            throw e.getCause();
        }catch(IOException | CancellationException e){
            throw e;
        }catch(Throwable t){
            throw new IOException(t);
        }

        System.out.printf("data read (%g s)%n",timer.curr());
    }

    /**
     * Reads row 0 (description), row 1 (object name) and row 2 (results id). A column whose id
     * parses as a number is named by the path of the element with that id, or by its object-name
     * cell when no element matches, followed by its description with two fixed header strings
     * removed. A column whose id is not a number keeps its description. The result has one row.
     */
    private static List<List<String>> compressFiveRowHeaders(MerlinData md,
                                                             List<List<String>> headers){
        List<String> descriptionHeader = headers.get(0);
        List<String> objectNameHeader = headers.get(1);
        List<String> resultsIdHeader = headers.get(2);

        // map results ids to model objects
        HashMap<Long,ICompElement> objects = new HashMap<>();
        // When two elements share a results id, the later one in flatten order wins.
        for(ICompElement elem : md.floors.flatten()){
                objects.put(elem.getResultsId(),elem);
        }

        List<String> compressed = new ArrayList<>(descriptionHeader.size());
        for(int i=0; i<descriptionHeader.size(); i++){
            try{
                long resultsId = Long.parseLong(resultsIdHeader.get(i));
                StringBuilder objName = new StringBuilder();
                ICompElement elem = objects.get(resultsId);
                if(elem != null){
                    objName.append(InfernoUtil.getPathName(md, md.floors,objects.get(resultsId),true));
                }else{
                    objName.append(objectNameHeader.get(i));
                }
                objName.append(descriptionHeader.get(i)
                        .replace(DoorUsageWriter.Header.TIME_STEP_USAGE.desc.fileStr,"")
                        .replace(RoomUsageWriter.Header.OCCUPANT_COUNT.desc.fileStr,""));
                compressed.add(objName.toString());
            }catch(NumberFormatException e){
                compressed.add(descriptionHeader.get(i));
            }
        }

        // A mutable list holding the single compressed row.
        return new ArrayList<>(Collections.singleton(compressed));
    }

    /**
     * Builds a map from file header strings to localized strings out of five header enums, then
     * maps each header through translateHeader. The map is rebuilt on every call, once per header
     * row.
     */
    private static List<String> translateHeaders(List<String> headers){
        Map<String,String> map = new HashMap<>();

        Consumer<Collection<WriterIntl.IColHeader>> headerFuncColl =
            colHeaders -> {
                for(WriterIntl.IColHeader colHeader : colHeaders){
                    if(colHeader == null){
                        continue;
                    }
                    colHeader
                        .all()
                        .forEach(header -> {
                            // Identical pairs are left out, so headers already in display form
                            // stay untouched and the suffix search scans fewer entries.
                            if(!header.fileStr.equals(header.intlStr)){
                                map.put(header.fileStr,header.intlStr);
                            }
                        });
                }
            };

        Consumer<WriterIntl.IColHeader[]> headerFunc = colHeaders ->
            headerFuncColl.accept(Arrays.asList(colHeaders));

        headerFunc.accept(DoorUsageWriter.Header.values());
        headerFunc.accept(LegacyCsvHeaders.LegacyDoorHeader.values());
        headerFunc.accept(RoomUsageWriter.Header.values());
        headerFunc.accept(LegacyCsvHeaders.LegacyRoomHeader.values());
        headerFunc.accept(MeasurementRegionWriter.Header.values());

        List<String> translated = new ArrayList<>(headers.size());

        for(String header : headers){
            translated.add(translateHeader(map,header));
        }
        return translated;
    }

    /**
     * An exact key match wins. Otherwise the first key found that ends the header is replaced and
     * the prefix kept, so prefix plus fileStr becomes prefix plus intlStr; when several keys are
     * suffixes, HashMap iteration order picks one. Headers with no match come back unchanged.
     */
    private static String translateHeader(Map<String,String> map,
                                          String header){

        String theader = map.get(header);
        if(theader != null){
            return theader;
        }

        for(Map.Entry<String,String> entry : map.entrySet()){
            String fileStr = entry.getKey();
            int ix = header.lastIndexOf(fileStr);
            if(ix != -1 && ix == header.length()-fileStr.length()){
                return header.substring(0,ix) + entry.getValue();
            }
        }

        return header;
    }

    /**
     * Forces auto-range of the axes to scale everything.
     */
    public void updateAutoRange(boolean useOnlySelectedData){

        // X runs from 0 to 5% past the largest x of the first series, checked or not. Y runs from
        // 0 to the largest y plus one, truncated: 3.4 gives 4, and 3.0 also gives 4. A bounds
        // failure on the first series aborts with a stack trace; a later one aborts silently after
        // the x range is already set.
        if(d_transformedData != null && !d_transformedData.isEmpty()){
            LWSeries series0 = d_transformedData.get(0);

            try{
                series0.makeBoundsValid();
            }catch(Throwable t){
                t.printStackTrace();
                return;
            }

            double xmax = series0.getMaxX();
            d_graph.setRangeX(0,xmax*1.05);

            double ymax = 0.0;
            int i = 0;
            for(LWSeries s : d_transformedData){
                // The index advances for every series, skipped or not, so it stays aligned with
                // the checkbox rows.
                if(!d_list.isSelected(i++)){
                    if(useOnlySelectedData){
                        continue;
                    }
                }
                try{
                    s.makeBoundsValid();
                }catch(Throwable t){
                    return;
                }
                ymax = Math.max(ymax,s.getMaxY());
            }

            // All-negative or empty data leaves ymax at 0, so the y range becomes 0 to 1.
            ymax = (int)(ymax+1.0);
            d_graph.setRangeY(0,ymax);
        }
    }

    public void updateListBox(){
        // Names follow d_transformedData order, keeping row i tied to series i.
        String[] names = new String[d_transformedData.size()];
        for(int i=0; i<d_transformedData.size(); i++){
            names[i] = d_transformedData.get(i).getName();
        }
        d_list.setItems(/*needs to be cast*/(Object[])names);
    }

    public void selectItem(int row){
        // Rows out of range are ignored, for example row 0 when the mode produced no series.
        if(0 <= row && row < d_transformedData.size()){
            d_list.setSelected(row,true);
        }
    }

    /**
     * Colors cycle first; each full pass through the eight colors moves toSeries to the next line
     * or marker style.
     */
    private static final Color[] SERIES_COLORS = {
        new Color(0x00B050),
        new Color(0x7030A0),
        new Color(0xC00000),
        new Color(0xFFC000),
        new Color(0x01B0F0),
        new Color(0x92D050),
        new Color(0x0070C0),
        new Color(0x002060)
    };

    // LWSeries line style codes
    private static final int[] SERIES_LINESTYLES = {0, 1, 2, 3, 4};

    // LWSeries marker style codes
    private static final int[] SERIES_MARKSTYLES = {6, 7, 8, 9, 10, 11, 12, 13};

    /**
     * Creates a series from the collected data. The resultant series is
     * returned but NOT added to the graph. Assumes first data column is t.
     * Names for each series are taken from displayHeaders.
     *
     * @param sortXVals if true, the x-values will be sorted (with the associated y
     * values)
     * @param resolveDuplicates if non-null, specifies how to resolve
     * duplicate x-values
     */
    public static List<LWSeries> toSeries(
        List<double[]> xvals,
        List<String> displayHeaders,
        List<double[]> yvals,
        BitSet skipData,
        Function<double[],IntToDoubleFunction> dataMap,
        boolean sortXVals,
        ToDoubleBiFunction<Double,double[]> resolveDuplicates,
        boolean isLineStyle){

        // Capacity allows one series per column, less the skipped columns and the time column; it
        // only sizes the list.
        ArrayList<LWSeries> seriesList = new ArrayList<>(yvals.size()-skipData.cardinality()-1);
        // Starts at 1, so column 0 never becomes a series. xvals and yvals are indexed by the same
        // column number m as displayHeaders and skipData, so each needs at least
        // displayHeaders.size() entries.
        for(int m=1; m<displayHeaders.size(); m++){
            if(skipData.get(m)){
                continue;
            }
            // create x and y value data sources
            final double[] x = xvals.get(m);
            // x values are read straight from the array; y values go through dataMap each time the
            // supplier is asked, so filtering runs lazily and again on every request.
            final IntToDoubleFunction xData = toIntFunction(x);
            Supplier<IntToDoubleFunction> xDataSrc = () -> xData;

            final double[] y = yvals.get(m);
            Supplier<IntToDoubleFunction> yDataSrc = () -> dataMap.apply(y);

            Supplier<IntStream> xIxesSrc;

            // do sorted index hack for sorted x's
            if(!sortXVals){
                // Sorting permutes an index array instead of the data, so x and y stay paired by
                // index.
                xIxesSrc = () -> IntStream.range(0,x.length);
            }else{
                int[] ixes = theUtil.sequentialList(0,x.length);
                theUtil.sort(ixes,(i1,i2) -> Double.compare(x[i1],x[i2]));

                xIxesSrc = () -> IntStream.of(ixes);
            }

            // add a filter to remove duplicates
            if(resolveDuplicates != null){
                // Merges only runs of equal x that are adjacent in index order, so sorting first
                // groups them; NaN never equals itself and is never merged. Later positions in a
                // run are marked for removal and the first index gets resolveDuplicates(x, ys).
                // Example: x 2, 2, 3 with y 1, 5, 7 and an averaging resolver keep positions 0 and
                // 2, and index 0 then yields 3.
                IntToDoubleFunction xs = xDataSrc.get();
                IntToDoubleFunction ys = yDataSrc.get();
                IntStream ixStream = xIxesSrc.get();
                List<Integer> ixes = ixStream.boxed().collect(Collectors.toList());
                if(!ixes.isEmpty()){
                    // detect duplicates
                    BitSet delIxes = new BitSet();
                    Map<Integer,Double> resolvedVals = new HashMap<>();
                    List<Double> duplicateYs = new ArrayList<>();
                    for(int n=0; n<ixes.size(); n++){
                        int curr = ixes.get(n);
                        double xcurr = xs.applyAsDouble(curr);
                        for(int o=n+1; o<ixes.size(); o++){
                            int next = ixes.get(o);
                            double xnext = xs.applyAsDouble(next);
                            if(xcurr != xnext){
                                break;
                            }else{
                                // compact duplicates
                                delIxes.set(o);
                                if(duplicateYs.isEmpty()){
                                    duplicateYs.add(ys.applyAsDouble(curr));
                                }
                                duplicateYs.add(ys.applyAsDouble(next));
                                // Moves the outer loop past the run just found.
                                n = o;
                            }
                        }
                        // if we've items in the list, compact the list
                        if(!duplicateYs.isEmpty()){
                            double ry = resolveDuplicates.applyAsDouble(
                                    xs.applyAsDouble(curr),
                                    theUtil.toDoubleArray(duplicateYs));
                            resolvedVals.put(curr,ry);
                            duplicateYs.clear();
                        }
                    }

                    // remove duplicates (at least delete the corresponding indices)
                    int nIxesRemoved = delIxes.cardinality();
                    // delIxes holds positions in the index list, not data indexes, so the copy
                    // filters by position while resolvedVals is keyed by data index.
                    if(nIxesRemoved > 0){
                        int[] newIxes = new int[ixes.size()-nIxesRemoved];
                        int ixCounter = 0;
                        for(int n=0; n<ixes.size(); n++){
                            if(!delIxes.get(n)){
                                newIxes[ixCounter++] = ixes.get(n);
                            }
                        }

                        // replace old data producers with new
                        xIxesSrc = () -> IntStream.of(newIxes);
                        // The new y function answers merged indexes from resolvedVals and hands
                        // every other index to the earlier function.
                        IntToDoubleFunction yFunc = yDataSrc.get();
                        IntToDoubleFunction ryFunc = ix -> {
                            Double rval = resolvedVals.get(ix);
                            if(rval != null){
                                return rval;
                            }else{
                                return yFunc.applyAsDouble(ix);
                            }
                        };
                        yDataSrc = () -> ryFunc;
                    }
                }
            }

            // Styles count only created series, not skipped columns. Example: col 10 gets color 10
            // % 8 = 2, line style (10 / 8) % 5 = 1 and marker (10 / 8) % 8 = 1; isLineStyle
            // decides which of the two style tables is used, with a fixed code for the other.
            int col = seriesList.size();
            String header = displayHeaders.get(m);
            int ixColor = col % SERIES_COLORS.length;
            int ixStyleLine = (col / SERIES_COLORS.length) % SERIES_LINESTYLES.length;
            int ixStyleMark = (col / SERIES_COLORS.length) % SERIES_MARKSTYLES.length;

            LWSeries s = new LWSeries(xIxesSrc, xDataSrc, yDataSrc, header,
                    SERIES_COLORS[ixColor],
                    isLineStyle ? 14 : SERIES_MARKSTYLES[ixStyleMark],
                    isLineStyle ? SERIES_LINESTYLES[ixStyleLine] : 5,
                    2);

            seriesList.add(s);
        }

        return seriesList;
    }

    /**
     * The series is opened before being added. If opening fails, an error is shown, the series is
     * closed again and the graph is left unchanged; otherwise the axes follow the checked series
     * when auto-range is on.
     */
    public void showSeries(int row){
        LWSeries s = d_transformedData.get(row);

        try{
            s.open();
        }catch(Throwable t){
            guiUtil.showError(this,
                    Intl.intl("Error"),
                    Intl.intl("Could not show results"),
                    t);
            s.close();
            return;
        }

        d_graph.addSeries(s);
        if(d_autoRange){
            updateAutoRange(true);
        }
        repaintGraph();
    }

    public void hideSeries(int row){
        LWSeries s = d_transformedData.get(row);

        d_graph.removeSeries(s);
        // The close is posted to the event queue, so it runs after events already queued there.
        EventQueue.invokeLater(() -> s.close());

        if(d_autoRange){
            updateAutoRange(true);
        }
        repaintGraph();
    }

    /**
     * Receives checkbox changes from d_list: type 0 shows the series of that row, type 1 hides it,
     * and other messages are ignored.
     */
    @Override
    public void update(Observable o,Object arg){
        if(arg instanceof CkBoxListPanel.EvtMessage){
            CkBoxListPanel.EvtMessage msg = (CkBoxListPanel.EvtMessage)arg;

            if(msg.type == 0){ // item selected
                showSeries(msg.row);

            }else if(msg.type == 1){ // item deselected
                hideSeries(msg.row);
            }
        }
    }

    /**
     * Shows the coordinates of the point under the mouse as a graph annotation colored like its
     * series, and removes it when the mouse leaves the graph.
     */
    private static class MouseHandler extends MouseAdapter{

        private Graph d_graph;
        private Graph.Annotation d_annotation;
        private NumberFormat d_format;
        private final char d_separator;

        public MouseHandler(Graph g){
            g.addMouseListener(this);
            g.addMouseMotionListener(this);

            d_graph = g;
            d_annotation = null;

            // Keeps at most two decimals, so 3.14159 is shown as 3.14.
            d_format = new DecimalFormat("######0.##");
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
            DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
            char localeSep = symbols.getDecimalSeparator();
            // The pair separator avoids the locale's decimal separator: "(1.5,2.25)" where the
            // decimal mark is a point, "(1,5;2,25)" where it is a comma.
            d_separator = (localeSep != ',') ? ',' : ';';
        }

        @Override
        public void mouseExited(MouseEvent evt){
            if(d_annotation != null){

                if(d_graph.removeAnnotation(d_annotation)){
                    d_graph.repaint();
                }
            }
        }

        @Override
        public void mouseMoved(MouseEvent evt){

            // Repaints only when removing the old annotation or adding a new one reports a change,
            // so plain mouse motion does not repaint every time.
            boolean needRepaint = false;

            if(d_annotation != null){
                needRepaint |= d_graph.removeAnnotation(d_annotation);
            }

            Graph.PickPointVal pickVal = new Graph.PickPointVal();
            // Looks for a point near the cursor with a tolerance of 50; on success pickVal holds
            // the series and the point index.
            boolean onPoint = d_graph.pickPoint(evt.getX(),evt.getY(),
                50,pickVal);

            if(onPoint){
                ISeries s = pickVal.series;

                // Coordinates are read through the series' own x and y functions, so the label
                // shows filtered values, not raw cells.
                double x=s.getX().applyAsDouble(pickVal.i);
                double y=s.getY().applyAsDouble(pickVal.i);
                d_annotation = new Graph.Annotation("("+
                    d_format.format(x)+
                    d_separator+
                    d_format.format(y)+
                    ")",
                    new Point2D.Double(x,y),
                    s.getColor());
                needRepaint |= d_graph.addAnnotation(d_annotation);
            }

            if(needRepaint){
                d_graph.repaint();
            }
        }
    }

    /**
     * A null file only resets the display to modeIfFail. Otherwise the suffix picks the layout:
     * door and room files use five header rows with time in column 1 when the version is above 0,
     * else one row with time in column 0; measurement-region files use three rows; other files one
     * row. Each branch also picks the default mode and enables matching Mode items.
     */
    public void loadDataFile(MerlinData md,
                             File f,
                             IMode modeIfFail,
                             Optional<TaskProgress> progress) throws IOException{
        // Without a caller's progress object a fresh one is used, so loading still reports into
        // something.
        TaskProgress prog = progress.orElse(new TaskProgress());

        IMode defaultMode;

        int numHeaders = 1;
        int timeSeries = 0;
        try{
            if(f == null){
                setMode(modeIfFail);
                return;
            }

            setDataFile(f.getPath());

            // The version is read for every file but steers only door and room files.
            int version = parseCsvVersion();
            if(f.getPath().endsWith("_doors.csv")){ // Doors data file

                if(version <= 0){
                    numHeaders = 1;
                    timeSeries = 0;
                }else{
                    numHeaders = 5;
                    timeSeries = 1;
                }

                defaultMode = getFlowRateMode();
                d_rbmiUsage.setEnabled(true);
                d_rbmiCumulative.setEnabled(true);
                d_rbmiFlowRate.setEnabled(true);
                d_rbmiFlowRate.setSelected(true);
                d_rbmiSpFlow.setEnabled(true);
                d_showDoorDirDataAction.setEnabled(true);

                d_rbmiVelocityRate.setEnabled(false);
                d_rbmiDensityRate.setEnabled(false);
                d_rbmiDenVsvelRate.setEnabled(false);
                d_rbmiAgentCount.setEnabled(false);

            }else if(f.getPath().endsWith("_rooms.csv")){ // Rooms data file

                if(version <= 0){
                    numHeaders = 1;
                    timeSeries = 0;
                }else{
                    numHeaders = 5;
                    timeSeries = 1;
                }

                defaultMode = getCountMode();
                d_rbmiUsage.setEnabled(true);
                d_rbmiCumulative.setEnabled(false);
                d_rbmiFlowRate.setEnabled(false);
                d_rbmiSpFlow.setEnabled(false);
                d_rbmiUsage.setSelected(true);
                d_showDoorDirDataAction.setEnabled(false);

                d_rbmiVelocityRate.setEnabled(false);
                d_rbmiDensityRate.setEnabled(false);
                d_rbmiDenVsvelRate.setEnabled(false);
                d_rbmiAgentCount.setEnabled(false);

            }else if(f.getPath().endsWith("_measurement-regions.csv")){

                defaultMode = getVelocityMode();
                numHeaders = 3;

                d_rbmiCumulative.setEnabled(false);
                d_rbmiFlowRate.setEnabled(false);
                d_rbmiVelocityRate.setEnabled(true);
                d_rbmiVelocityRate.setSelected(true);
                d_rbmiDensityRate.setEnabled(true);
                d_rbmiDenVsvelRate.setEnabled(true);
                d_rbmiAgentCount.setEnabled(true);

                d_rbmiSpFlow.setEnabled(false);
                d_rbmiUsage.setEnabled(false);
                d_showDoorDirDataAction.setEnabled(false);

            }else{ // Unknown data type
                d_rbmiUsage.setEnabled(true);

                defaultMode = getCountMode();

                d_rbmiCumulative.setEnabled(false);
                d_rbmiFlowRate.setEnabled(false);
                d_rbmiSpFlow.setEnabled(false);
                d_rbmiUsage.setSelected(true);
                d_showDoorDirDataAction.setEnabled(false);

                d_rbmiVelocityRate.setEnabled(false);
                d_rbmiDensityRate.setEnabled(false);
                d_rbmiDenVsvelRate.setEnabled(false);
                d_rbmiAgentCount.setEnabled(false);
            }

            // The annotation action is reset after the data load so it captures the new header
            // lists as originals, and before loadData builds series from those headers.
            loadCsvData(md,prog,numHeaders,timeSeries,defaultMode);
            d_annotateObjPathsAction.reset();
            d_annotateObjPathsAction.setEnabled(d_containsPathsAnnotations);
            d_annotateObjPathsAction.setSelected(d_containsPathsAnnotations);
            loadData(defaultMode);

        }catch(IOException | CancellationException e){
            setMode(modeIfFail);
            throw e;
        }catch(Throwable t){
            setMode(modeIfFail);
            throw new IOException(t);
        }
    }

    /**
     * Series are built before setMode clears the display, so a failing transform leaves the graph
     * untouched. Ranges are then fitted to all series, not just checked ones, the list is filled
     * and its first row selected.
     */
    private void loadData(IMode mode) throws IOException{

        List<LWSeries> xformed = Collections.emptyList();
        try{
            xformed = getTransformedData(mode);
        }catch(IOException t){
            throw new IOException(t);
        }

        setMode(mode);

        if(!isDataValid()){
            return;
        }

        d_transformedData = xformed;
        updateAutoRange(false);
        updateListBox();
        selectItem(0);

        d_graph.repaint();
    }

    /**
     * This is an attempt to retain a workable display state when the data
     * on the graph changes.
     */
    private void refreshData() throws IOException{
        if(!isDataValid()){
            return;
        }

        List<LWSeries> newData = getTransformedData(d_lastMode);
        if(newData.size() == d_transformedData.size()){
            for(int i=0; i<d_transformedData.size(); i++){
                LWSeries oldSeries = d_transformedData.get(i);
                LWSeries newSeries = newData.get(i);

                oldSeries.setData(
                    newSeries.getIndexesSrc(),
                    newSeries.getXSrc(),
                    newSeries.getYSrc());

                // Names are copied as well, since toggling group names changes them without
                // changing the series count.
                oldSeries.setName(newSeries.getName());
            }
        }else{
            loadNewData(newData);
        }
        updateAutoRange(true);
        repaintGraph();
    }

    /**
     * Each old series is hidden, then its name is searched from just past the last match, so each
     * new series is used at most once and matches keep their order. Matched old objects take the
     * new data and replace their counterparts, and rows that were checked are checked and shown at
     * their new index. Example: old [A, C] with C checked and new [A, B, C] give [old A, B, old C]
     * with row 2 shown.
     */
    private void loadNewData(List<LWSeries> newData){
        /* Plan: iterate over old series strings.
         *       find equivalent item in new series
         *       overwrite it with new data values.
         *       Remove new item from list
         *       Replace old list with new list.
         *       Refresh
         */
        Map<LWSeries,LWSeries> oldToNew = new LinkedHashMap<>();
        Map<LWSeries,Integer> oldToNewID = new LinkedHashMap<>();
        ArrayList<Integer> selected = new ArrayList<>();

        int runningIndex = 0;
        for(int i=0; i < d_transformedData.size(); i++){
            hideSeries(i);

            LWSeries oldSeries = d_transformedData.get(i);
            String dataName = oldSeries.getName();
            for(int j=runningIndex; j < newData.size(); j++){
                if(newData.get(j).getName().equals(dataName)){
                    oldToNew.put(oldSeries,newData.get(j));
                    oldToNewID.put(oldSeries,j);
                    runningIndex = j + 1;
                    break;
                }
            }
            // Only rows that were checked and found a match are recorded; unmatched old series
            // stay hidden and are dropped.
            if(d_list.isSelected(i) && oldToNewID.containsKey(oldSeries)){
                // if all objects loaded before this one match
                // then its index should be correct
                selected.add(oldToNewID.get(d_transformedData.get(i)));
            }
        }
        for(LWSeries old : oldToNew.keySet()){
            LWSeries newSeries = oldToNew.get(old);
            int index = oldToNewID.get(old);

            old.setData(
                newSeries.getIndexesSrc(),
                newSeries.getXSrc(),
                newSeries.getYSrc());
            if(!old.isOpen()){
                old.open();
            }
            newData.remove(index);
            newData.add(index,old);
            index++;
        }
        d_transformedData = newData;

        updateListBox();
        for(int i : selected){
            selectItem(i);
            showSeries(i);
        }
    }

    /**
     * Only null counts as invalid. The empty lists set by the constructor and close pass this
     * check, every mode then fails on them, and getTransformedData reports that as IOException.
     */
    private boolean isDataValid(){
        return(d_rawHeaders != null && d_rawData != null);
    }

    private List<LWSeries> getTransformedData(IMode mode) throws IOException{
        if(!isDataValid()){
            return Collections.emptyList();
        }

        try{
            // Any failure inside a mode, including index errors from an unexpected file layout,
            // comes out as IOException.
            return mode.getTransformedData(d_rawHeaders, d_translatedHeaders, d_rawData,
                d_timeSeries);
        }catch(Throwable t){
            throw new IOException(t);
        }
    }

    /**
     * Asks for a CSV file starting in the last used directory, remembers the chosen directory and
     * loads the file through open.
     */
    public class OpenAction extends AMerlinOp{

        @Override
        public void run(MerlinApp app, MerlinData md){
            guiJFXFileChooser chooser = new guiJFXFileChooser(null,
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
                null,
                false,
                false,
                false,
                new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_CSV});

            File f = chooser.showOpenDialog();
            if(f == null){
                return;
            }

            // The directory is stored before loading, so it is kept even if the load fails.
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF,f.getParent());

            open(app,md,f);
        }
    }

    /**
     * Runs loadDataFile under the progress monitor while holding a read lock on md, released by
     * try-with-resources. Errors are shown over this frame when it is showing, else over the
     * active frame. Returns false after an IOException dialog or a cancel; other failures are
     * rethrown unchecked.
     */
    public boolean open(MerlinApp app,MerlinData md,File f){
        Plot2dDlg dlg = this;

        Window msgWindow = dlg.isShowing() ? dlg : app.getActiveFrame();
        TaskProgress progress = new TaskProgress();
        guiProgressMonitor monitor = new guiProgressMonitor(msgWindow,
                Intl.intl("Loading Results"),
                true,
                progress);

        try{
            monitor.exec(() -> {
                try(MerlinData.ReadLock lock = md.lockRead()){
                    dlg.loadDataFile(md,
                            f,
                            getCountMode(),
                            Optional.of(progress));
                }
            });
        }catch(ExecutionException e){
            if(e.getCause() instanceof IOException){
                guiUtil.showError(msgWindow,
                        Intl.intl("File Error"),
                        Intl.intl("Unable to load file"),
                        e.getCause());
                return false;
            }else{
                throw new RuntimeException(e.getCause());
            }
        }catch(CancellationException e){
            // User pressed cancel, nothing to show
            return false;
        }

        return true;
    }

    /**
     * Ctrl+Q hides the window and then releases the loaded data through close.
     */
    private class CloseAction extends AbstractAction{

        private static final long serialVersionUID = -3248981735199571843L;

        public CloseAction(){
            super(Intl.intl("Close"));
            putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_Q,
                    ActionEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            setVisible(false);
            close();
        }
    }

    private class AutoRangeAction extends BooleanAction{

        private static final long serialVersionUID = -2164553495549344984L;

        public AutoRangeAction(){
            super(Intl.intl("Auto Range"),true);
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            super.actionPerformed(evt);
            // Turning auto-range on fits the axes to the checked series at once; turning it off
            // keeps the current ranges.
            d_autoRange = isSelected();
            if(d_autoRange){
                updateAutoRange(true);
                d_graph.repaint();
            }
        }
    }

    /**
     * Ctrl+A clears every check mark and then sets them all, so each row ends up checked.
     */
    private class SelectAll extends AbstractAction{

        private static final long serialVersionUID = -8671097449597703831L;

        public SelectAll(){
            super(Intl.intl("Select All"));
            putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_A,
                    ActionEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            d_list.setSelectedAll(false);
            d_list.setSelectedAll(true);
            d_list.repaint();
        }
    }

    /**
     * Ctrl+Shift+A unchecks every row.
     */
    private class ClearSelection extends AbstractAction{

        private static final long serialVersionUID = 8369531407147046327L;

        public ClearSelection(){
            super(Intl.intl("Clear Selection"));
            putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_A,
                    ActionEvent.CTRL_MASK | ActionEvent.SHIFT_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            d_list.setSelectedAll(false);
            d_list.repaint();
        }
    }

    private class CopyGraphImage extends AbstractAction{

        private static final long serialVersionUID = -2688794358456913913L;

        public CopyGraphImage(){
            super(Intl.intl("Copy Graph Image"));
            putValue(ACCELERATOR_KEY,KeyStroke.getKeyStroke(KeyEvent.VK_C,
                    ActionEvent.CTRL_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            Clipboard sysClip = getToolkit().getSystemClipboard();

            // Renders at twice the on-screen size, so a 600 by 400 graph gives a 1200 by 800
            // image; scaling the graphics lets the graph paint as usual.
            int scale = 2;
            BufferedImage img = new BufferedImage(
                scale*d_graph.getWidth(),
                scale*d_graph.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = (Graphics2D)img.getGraphics();
            g.scale(scale,scale);
            d_graph.paint(g);
            try{
                sysClip.setContents(new ImageTransferrable(img),null);
            }catch(IllegalStateException e){
                guiUtil.showError(Application.getApp(),
                        Intl.intl("Clipboard Unavailable"),
                        Intl.intl("The clipboard is unavailable."),
                        e);
            }
        }
    }

    private class ShowLegendAction extends BooleanAction{

        private static final long serialVersionUID = 6830048070776657580L;

        public ShowLegendAction(){
            // Starts checked because d_autoRange is true when the menus are built, matching the
            // visible legend set in the constructor.
            super(Intl.intl("Show Legend"),d_autoRange);
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            super.actionPerformed(evt);
            d_graph.setLegendVisible(isSelected());
            d_graph.repaint();
        }
    }

    private class NoFilterAction extends BooleanAction{

        private static final long serialVersionUID = -6595300492933046939L;

        public NoFilterAction(String name){
            super(name,false);
        }

        @Override
        public void actionPerformed(ActionEvent e){
            super.actionPerformed(e);
            // Raw data is still shown as rates: Unfiltered divides each count by its time step.
            setFilterType(new Unfiltered());
        }
    }

    private class LPFAction extends BooleanAction{

        private static final long serialVersionUID = 3824525388564404003L;

        /**
         * Remembered between prompts and offered as the default next time; starts equal to the
         * frame's initial low-pass cutoff.
         */
        private double d_f0 = 0.05; // cutoff frequency

        public LPFAction(String name){
            super(name,false);
            String tt = Intl.intl("Filters the flowrate using a biquad "+
                "low-pass filter.");
            tt = "<html>"+tt+"</html>";
            putValue(SHORT_DESCRIPTION,tt);
        }

        @Override
        public void actionPerformed(ActionEvent e){
            super.actionPerformed(e);

            String title = Intl.intl("Enter Cutoff Frequency");
            String msg = "<html>"+Intl.intl(
                "Enter the cutoff frequency<br>"+
                "(lower values produce smoother graphs):")+"</html>";
            // Only values above zero are accepted; null means the prompt was cancelled.
            Double f0 = guiInputDlg.getDouble(Plot2dDlg.this,title,msg,
                DoubleVR.above(0.0,false),
                d_f0);
            if(f0 == null){
                // On cancel the filter is unchanged, so updateFilterFromData is posted to run
                // after the current event and resets the check marks to match d_filter.
                EventQueue.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        updateFilterFromData();
                    }
                });
                return;
            }
            d_f0 = f0;

            setFilterType(new LPF(f0));
        }
    }

    private class MovingAvgAction extends BooleanAction{

        private static final long serialVersionUID = -5812970800561262598L;

        /**
         * Remembered between prompts and offered as the default; starts at ten seconds.
         */
        private UnitDouble d_avgPeriod = new UnitDouble(10.0,SI.SECOND);

        public MovingAvgAction(String name){
            super(name,false);
            String tt = Intl.intl("Filters the flowrate using a sliding time "+
                "average.");
            tt = "<html>"+tt+"</html>";
            putValue(SHORT_DESCRIPTION,tt);
        }

        @Override
        public void actionPerformed(ActionEvent e){
            super.actionPerformed(e);

            String title = Intl.intl("Enter Averaging Period");
            String msg = Intl.intl("Enter the averaging period:");
            UnitDouble period = guiInputDlg.getUnitDouble(Plot2dDlg.this,
                title,msg,UnitDoubleVR.above(0.0,SI.SECOND,false),d_avgPeriod);
            if(period == null){

                EventQueue.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        updateFilterFromData();
                    }
                });
                return;
            }
            d_avgPeriod = period;
            // The period is handed over as a plain number of seconds.
            setFilterType(new MovingAvg(period.getValue(SI.SECOND)));
        }
    }

    /**
     * One per Mode menu item; choosing it rebuilds the display for its mode through loadData.
     */
    private class ModeSelectorAction extends AbstractAction{

        private static final long serialVersionUID = 7462894863188459135L;

        private IMode d_mode;

        public ModeSelectorAction(String actionName,IMode mode){
            super(actionName);

            d_mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            // A failure is printed and reported in a dialog, and because loadData builds series
            // before touching the display, the previous mode's graph remains.
            try{
                loadData(d_mode);
            }catch(IOException e){
                e.printStackTrace();
                JOptionPane.showMessageDialog(Plot2dDlg.this,
                        Intl.intl("Could not change mode"),
                        Intl.intl("Mode Error"),
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // PUBLIC: Mode Interface

    /**
     * Specifies how to transform the raw data into display
     * data (i.e. into a collection of LWSeries objects).
     */
    public interface IMode{

        /**
         * Transforms the data for the specified mode. In most
         * cases, a single series is created for each column
         * (there's a column for each item in the tableHeaders)
         */
        public List<LWSeries> getTransformedData(List<List<String>> tableHeaders,
                                                 List<List<String>> translatedTableHeaders,
                                                 List<double[]> data,
                                                 int timeSeries);

        /**
         * Used in the window title and as the Mode menu label.
         */
        public String getModeName();

        public String getGraphTitle();

        public String getAxisTitleY();

        public String getAxisTitleX();

        /**
         * If this operation supports the use of time-series filters (e.g.
         * smoothing filters) then this should return true. Otherwise, it
         * should return false.
         */
        public boolean supportsAveraging();
    }

    /**
     * Wraps the array without copying, so reads see any later writes to it.
     */
    private static IntToDoubleFunction toIntFunction(double[] arr){
        return i -> arr[i];
    }

    /**
     * Plots column values as stored against the time column, hiding columns that fail the count
     * visibility test. No filter applies and supportsAveraging is false, so setMode disables the
     * filter menu.
     */
    public static class CountMode implements IMode{
        private final Function<String,Boolean> d_isColumnVisible;

        public CountMode(Function<String,Boolean> isColumnVisible){
            this.d_isColumnVisible = isColumnVisible;
        }

        @Override
        public String getGraphTitle(){
            return Intl.intl("Number of Occupants in Selected Rooms");
        }

        @Override
        public String getModeName(){
            return Intl.intl("Occupant Counts");
        }

        @Override
        public String getAxisTitleY(){
            return Intl.intl("Number of Occupants");
        }

        @Override
        public String getAxisTitleX(){
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                                                 List<List<String>> displayHeaders,
                                                 List<double[]> rawData,
                                                 int timeSeries){

            BitSet removals = new BitSet();
            for(int i = 0; i < rawHeaders.get(0).size(); i ++){
                String header = rawHeaders.get(0).get(i);
                if(!d_isColumnVisible.apply(header)){
                    removals.set(i);
                }
            }

            // Every series shares the time array as x, so the list repeats it once per display
            // column.
            ArrayList<double[]> ts = new ArrayList<>();
            for(int i = 0; i < displayHeaders.get(0).size(); i ++){
                ts.add(rawData.get(timeSeries));
            }

            return toSeries(
                ts,
                displayHeaders.get(0),
                rawData,
                removals,
                datacol -> toIntFunction(datacol),
                false,
                null,
                true);
        }

        @Override
        public boolean supportsAveraging(){
            return false;
        }
    }

    /**
     * Divides each flow-rate series by its door's effective width, width minus total boundary,
     * both read from the first data row of the matching columns. Widths are paired with series by
     * order: each non-directional series moves to the next door, and directional series reuse the
     * preceding door's width. Example: width 1.2 and boundary 0.3 give 0.9, so 1.8 pers/s becomes
     * 2.0 pers/s-m.
     */
    public class SpecificFlowMode extends FlowRateMode{

        private SpecificFlowMode(IFilterType filter,
                                 Function<String,Boolean> isColumnVisible){
            super(filter,isColumnVisible);
        }

        @Override
        public String getGraphTitle(){
            return Intl.intl("Specific Flow for Selected Doors");
        }

        @Override
        public String getModeName(){
            return Intl.intl("Specific Flow");
        }

        @Override
        public String getAxisTitleY(){
            return Intl.intl("Specific Flow (pers/s-m)");
        }

        @Override
        public String getAxisTitleX(){
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                                                 List<List<String>> displayHeaders,
                                                 List<double[]> rawData,
                                                 int timeSeries){
            if(rawHeaders.get(0).size() != rawData.size()){
                return Collections.emptyList();
            }

            List<LWSeries> flowRates =
                super.getTransformedData(rawHeaders,displayHeaders,rawData,
                    timeSeries);

            if(flowRates.isEmpty()){
                return flowRates;
            }

            List<Double> widths = new ArrayList<>();
            List<Double> totalBoundaries = new ArrayList<>();
            for(int i = 0; i < rawHeaders.get(0).size(); i++){
                double[] rowData = rawData.get(i);
                String colTitle = rawHeaders.get(0).get(i);
                if(colTitle.endsWith(DoorUsageWriter.Header.WIDTH.desc.fileStr) ||
                    colTitle.endsWith(LegacyCsvHeaders.LegacyDoorHeader.WIDTH.desc.fileStr)){

                    // An empty column gives width 0.
                    double width = (rowData.length == 0) ? 0.0 : rowData[0];
                    widths.add(width);
                }
                if(colTitle.endsWith(
                    DoorUsageWriter.Header.TOTAL_BOUNDARY.desc.fileStr) ||
                    colTitle.endsWith(LegacyCsvHeaders.LegacyDoorHeader.TOTAL_BOUNDARY.desc.fileStr)){

                    double width = (rowData.length == 0) ? 0.0 : rowData[0];
                    totalBoundaries.add(width);
                }
            }

            assert(widths.size() == totalBoundaries.size());
            if(widths.size() != totalBoundaries.size()){
                return Collections.emptyList();
            }

            // Starts at -1 so the first non-directional series moves it to 0.
            int effWidthIndex = -1;
            for(int i = 0; i < flowRates.size(); i++){
                LWSeries flowRateSeries = flowRates.get(i);

                // directional series share the width of the preceding door series
                String sname = flowRateSeries.getName();
                // Directional series are told apart by the localized suffix of their series name.
                if(!(sname.endsWith(DoorUsageWriter.Header.YP.desc.intlStr) ||
                    sname.endsWith(DoorUsageWriter.Header.YN.desc.intlStr) ||
                    sname.endsWith(DoorUsageWriter.Header.XP.desc.intlStr) ||
                    sname.endsWith(DoorUsageWriter.Header.XN.desc.intlStr))){
                    effWidthIndex++;
                }
                double width = widths.get(effWidthIndex);
                double boundary = totalBoundaries.get(effWidthIndex);
                double effWidth = width - boundary;
                final double iEffWidth = 1.0/effWidth;

                // The original supplier is wrapped, so filtering still runs lazily and the scaling
                // applies to each fetched value.
                Supplier<IntToDoubleFunction> ySrc = flowRateSeries.getYSrc();
                Supplier<IntToDoubleFunction> newYSrc = () -> {
                    IntToDoubleFunction baseFunc = ySrc.get();
                    return ix -> baseFunc.applyAsDouble(ix)*iEffWidth;
                };
                flowRateSeries.setData(
                    flowRateSeries.getIndexesSrc(),
                    flowRateSeries.getXSrc(),
                    newYSrc);
            }

            return flowRates;
        }
    }

    /**
     * Checks whether or not a particular column should be shown
     * on the generated graph
     * @param header The full column header
     * @return true if the column should be visible, false otherwise
     */
    private boolean isColumnVisible(String header){
        // Hides exited and remaining total columns of current and legacy door and room layouts,
        // plus every column isColumnVisibleCount hides.
        return !header.endsWith(DoorUsageWriter.Header.EXITED_TOTAL.desc.fileStr) &&
                !header.endsWith(DoorUsageWriter.Header.REMAINING_TOTAL.desc.fileStr) &&
                !header.endsWith(LegacyCsvHeaders.LegacyDoorHeader.EXITED_TOTAL.desc.fileStr) &&
                !header.endsWith(LegacyCsvHeaders.LegacyDoorHeader.REMAINING_TOTAL.desc.fileStr) &&
                !header.endsWith(RoomUsageWriter.Header.EXITED_TOTAL.desc.fileStr) &&
                !header.endsWith(RoomUsageWriter.Header.REMAINING_TOTAL.desc.fileStr) &&
                !header.endsWith(LegacyCsvHeaders.LegacyRoomHeader.EXITED_TOTAL.desc.fileStr) &&
                !header.endsWith(LegacyCsvHeaders.LegacyRoomHeader.REMAINING_TOTAL.desc.fileStr) &&
                isColumnVisibleCount(header) && isColumnVisibleDirections(header);
    }

    /**
     * Checks whether or not a particular column should be shown
     * on the generated graph
     * @param header The full column header
     * @return true if the column should be visible, false otherwise
     */
    private boolean isColumnVisibleCount(String header){
        // Hides version, time, width, total boundary and Q columns of the door and room layouts,
        // then applies the directional rule.
        return !header.endsWith(DoorUsageWriter.Header.VERSION.desc.fileStr) &&
        !header.endsWith(DoorUsageWriter.Header.TIME.desc.fileStr) &&
        !header.endsWith(DoorUsageWriter.Header.WIDTH.desc.fileStr) &&
        !header.endsWith(DoorUsageWriter.Header.TOTAL_BOUNDARY.desc.fileStr) &&
        !header.endsWith(DoorUsageWriter.Header.Q.desc.fileStr) &&
        !header.endsWith(LegacyCsvHeaders.LegacyDoorHeader.TIME.desc.fileStr) &&
        !header.endsWith(LegacyCsvHeaders.LegacyDoorHeader.WIDTH.desc.fileStr) &&
        !header.endsWith(LegacyCsvHeaders.LegacyDoorHeader.TOTAL_BOUNDARY.desc.fileStr) &&
        !header.endsWith(LegacyCsvHeaders.LegacyDoorHeader.Q.desc.fileStr) &&
        !header.endsWith(RoomUsageWriter.Header.TIME.desc.fileStr) &&
        !header.endsWith(RoomUsageWriter.Header.VERSION.desc.fileStr) &&
        !header.endsWith(LegacyCsvHeaders.LegacyRoomHeader.TIME.desc.fileStr) &&
        isColumnVisibleDirections(header);
    }

    /**
     * Checks whether or not a particular column should be shown
     * on the generated graph
     * @param header The full column header
     * @return true if the column should be visible, false otherwise
     */
    private boolean isColumnVisibleDirections(String header){
        // With directional data shown every clause is true; otherwise headers ending with any of
        // the four directional strings are hidden. These tests use the localized strings.
        return (d_showDoorDirData ||
                !header.endsWith(DoorUsageWriter.Header.YP.desc.intlStr)) &&
               (d_showDoorDirData ||
                !header.endsWith(DoorUsageWriter.Header.YN.desc.intlStr)) &&
               (d_showDoorDirData ||
                !header.endsWith(DoorUsageWriter.Header.XP.desc.intlStr)) &&
               (d_showDoorDirData ||
                !header.endsWith(DoorUsageWriter.Header.XN.desc.intlStr));
    }

    /**
     * Turns per-step values into rates through the current filter: the filter supplies a new time
     * axis and a per-column mapping, and every visible column is plotted against that axis.
     */
    public static class FlowRateMode implements IMode{

        private IFilterType d_filter;
        private Function<String,Boolean> d_isColumnVisible;

        private FlowRateMode(IFilterType filter,
                             Function<String,Boolean> isColumnVisible){
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        public void setFilter(IFilterType filter){
            d_filter = filter;
        }

        public IFilterType getFilter(){
            return d_filter;
        }

        @Override
        public String getGraphTitle(){
            return Intl.intl("Flow Rates for Selected Doors");
        }

        @Override
        public String getModeName(){
            return Intl.intl("Flow Rates");
        }

        @Override
        public String getAxisTitleY(){
            return Intl.intl("Flow Rate (pers/s)");
        }

        @Override
        public String getAxisTitleX(){
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                                                 List<List<String>> displayHeaders,
                                                 List<double[]> rawData,
                                                 int timeSeries){

            // Needs at least two columns and one data array per header column.
            if(rawHeaders.get(0).size() < 2 || rawData.size() != rawHeaders.get(0).size()){
                return Collections.emptyList();
            }

            BitSet removals = new BitSet();
            for(int i = 0; i < rawHeaders.get(0).size(); i ++){
                String header = rawHeaders.get(0).get(i);
                if(!d_isColumnVisible.apply(header)){
                    removals.set(i);
                }
            }

            int numRemovals = removals.cardinality();
            // Requires at least two columns left unhidden: with 4 columns and 3 hidden the result
            // is empty.
            if(numRemovals >= rawHeaders.get(0).size() - 1){
                return Collections.emptyList();
            }

            // The time column goes to the filter once; v1 becomes the x axis of every series and
            // v2 maps each y column.
            double[] rawTs = rawData.get(timeSeries);
            Pair<double[],Function<double[],IntToDoubleFunction>> series =
                d_filter.getSeries(rawTs);

            ArrayList<double[]> ts = new ArrayList<>();
            for(int i = 0; i < displayHeaders.get(0).size(); i ++){
                ts.add(series.v1);
            }

            return toSeries(ts,displayHeaders.get(0),rawData,removals,
                series.v2,false,null,true);
        }

        @Override
        public boolean supportsAveraging(){
            return true;
        }
    }

    /**
     * Plots the running total of each visible column against time.
     */
    public static class AccumulateMode implements IMode{

        private final Function<String,Boolean> d_isColumnVisible;

        public AccumulateMode(Function<String,Boolean> isColumnVisible){
            this.d_isColumnVisible = isColumnVisible;
        }

        @Override
        public String getGraphTitle(){
            return Intl.intl("Total Number of Occupants to Use Selected Doors");
        }

        @Override
        public String getModeName(){
            return Intl.intl("Cumulative Occupant Counts");
        }

        @Override
        public String getAxisTitleY(){
            return Intl.intl("Cumulative Number of Occupants");
        }

        @Override
        public String getAxisTitleX(){
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                                                 List<List<String>> displayHeaders,
                                                 List<double[]> rawData,
                                                 int timeSeries){

            BitSet removals = new BitSet();
            for(int i = 0; i < rawHeaders.get(0).size(); i ++){
                String header = rawHeaders.get(0).get(i);
                if(!d_isColumnVisible.apply(header)){
                    removals.set(i);
                }
            }

            ArrayList<double[]> ts = new ArrayList<>();
            for(int i = 0; i < displayHeaders.get(0).size(); i ++){
                ts.add(rawData.get(timeSeries));
            }

            // Sums into a copy, so d_rawData keeps per-step values. Example: 0, 2, 1, 3 becomes 0,
            // 2, 3, 6; a NaN makes every later total NaN.
            Function<double[],IntToDoubleFunction> dataFilter = datacol -> {
                double[] data = Arrays.copyOf(datacol, datacol.length);
                for(int i = 1; i < data.length; i ++){
                    data[i] += data[i-1];
                }
                return toIntFunction(data);
            };

            return toSeries(
                ts,
                displayHeaders.get(0),
                rawData,
                removals,
                dataFilter,
                false,
                null,
                true);
        }

        @Override
        public boolean supportsAveraging(){
            return false;
        }
    }

    /**
     * Keeps only columns whose second header row equals the count quantity string and plots their
     * values unfiltered.
     */
    public static class AgentMode implements IMode{

        private Function<String,Boolean> d_isColumnVisible;

        private AgentMode(Function<String,Boolean> isColumnVisible){
            d_isColumnVisible = isColumnVisible;
        }

        @Override
        public String getGraphTitle(){
            return Intl.intl("Occupant Count for Selected Measurement Regions");
        }

        @Override
        public String getModeName(){
            return Intl.intl("Occupants in Region");
        }

        @Override
        public String getAxisTitleY(){
            return Intl.intl("Occupants (pers)");
        }

        @Override
        public String getAxisTitleX(){
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                                                 List<List<String>> displayHeaders,
                                                 List<double[]> rawData,
                                                 int timeSeries){

            // Unlike FlowRate & SpecificFlow headers, column headers for measurement
            // region mode are at position [1] of the header list, not [0]

            BitSet removals = new BitSet();
            // Reads header row 1, so the header list needs at least two rows, as three-row
            // measurement-region files have.
            for(int i = 0; i < rawHeaders.get(1).size(); i ++){
                String h = rawHeaders.get(1).get(i);
                if(!h.equals(MeasurementRegionWriter.Header.COUNT.quantity.fileStr)){
                    removals.set(i);
                }
            }

            double[] rawTs = rawData.get(timeSeries);

            ArrayList<double[]> ts = new ArrayList<>();
            for(int i = 0; i < displayHeaders.get(0).size(); i ++){
                // Uses column 0 as x; for measurement-region files loadDataFile leaves the time
                // column at 0 as well.
                ts.add(rawData.get(0));
            }

            return toSeries(
                ts,
                displayHeaders.get(0),
                rawData,
                removals,
                datacol -> toIntFunction(datacol),
                false,
                null,
                true);
        }

        @Override
        public boolean supportsAveraging(){
            return false;
        }
    }

    /**
     * Keeps only velocity columns and passes them through the current filter, which supplies the x
     * axis and value mapping as in FlowRateMode.
     */
    public static class VelocityMode implements IMode{

        private IFilterType d_filter;
        private Function<String,Boolean> d_isColumnVisible;

        private VelocityMode(IFilterType filter,
                             Function<String,Boolean> isColumnVisible){
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        public void setFilter(IFilterType filter){
            d_filter = filter;
        }

        public IFilterType getFilter(){
            return d_filter;
        }

        @Override
        public String getGraphTitle(){
            return Intl.intl("Velocity for Selected Measurement Regions");
        }

        @Override
        public String getModeName(){
            return Intl.intl("Velocity");
        }

        @Override
        public String getAxisTitleY(){
            return Intl.intl("Velocity (m/s)");
        }

        @Override
        public String getAxisTitleX(){
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                                                 List<List<String>> displayHeaders,
                                                 List<double[]> rawData,
                                                 int timeSeries){

            BitSet removals = new BitSet();
            for(int i = 0; i < rawHeaders.get(1).size(); i ++){
                String h = rawHeaders.get(1).get(i);
                if(!h.equals(MeasurementRegionWriter.Header.VELOCITY.quantity.fileStr)){
                    removals.set(i);
                }
            }

            double[] rawTs = rawData.get(timeSeries);
            Pair<double[],Function<double[],IntToDoubleFunction>> series =
                d_filter.getSeries(rawTs);

            ArrayList<double[]> ts = new ArrayList<>();
            for(int i = 0; i < displayHeaders.get(0).size(); i ++){
                ts.add(series.v1);
            }

            return toSeries(ts,displayHeaders.get(0),rawData,removals,
                series.v2,false,null,true);
        }

        @Override
        public boolean supportsAveraging(){
            return true;
        }
    }

    /**
     * Keeps only density columns and passes them through the current filter, which supplies the x
     * axis and value mapping as in FlowRateMode.
     */
    public static class DensityMode implements IMode{

        private IFilterType d_filter;
        private Function<String,Boolean> d_isColumnVisible;

        private DensityMode(IFilterType filter,
                            Function<String,Boolean> isColumnVisible){
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        public void setFilter(IFilterType filter){
            d_filter = filter;
        }

        public IFilterType getFilter(){
            return d_filter;
        }

        @Override
        public String getGraphTitle(){
            return Intl.intl("Density for Selected Measurement Regions");
        }

        @Override
        public String getModeName(){
            return Intl.intl("Density");
        }

        @Override
        public String getAxisTitleY(){
            return Intl.intl("Density (pers/m\u00B2)");
        }

        @Override
        public String getAxisTitleX(){
            return Intl.intl("Time in Seconds");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                                                 List<List<String>> displayHeaders,
                                                 List<double[]> rawData,
                                                 int timeSeries){

            BitSet removals = new BitSet();
            for(int i = 0; i < rawHeaders.get(1).size(); i ++){
                String h = rawHeaders.get(1).get(i);
                if(!h.equals(MeasurementRegionWriter.Header.DENSITY.quantity.fileStr)){
                    removals.set(i);
                }
            }

            double[] rawTs = rawData.get(timeSeries);
            Pair<double[],Function<double[],IntToDoubleFunction>> series =
                d_filter.getSeries(rawTs);

            ArrayList<double[]> ts = new ArrayList<>();
            for(int i = 0; i < displayHeaders.get(0).size(); i ++){
                ts.add(series.v1);
            }

            return toSeries(ts,displayHeaders.get(0),rawData,removals,
                series.v2,false,null,true);
        }

        @Override
        public boolean supportsAveraging(){
            return true;
        }
    }

    /**
     * Plots each region's velocity on y against its density on x, drawn with markers rather than
     * lines and with no time axis.
     */
    public static class DenVsVelMode implements IMode{

        private IFilterType d_filter;
        private Function<String,Boolean> d_isColumnVisible;

        private DenVsVelMode(IFilterType filter,
                             Function<String,Boolean> isColumnVisible){
            d_filter = filter;
            d_isColumnVisible = isColumnVisible;
        }

        public void setFilter(IFilterType filter){
            d_filter = filter;
        }

        public IFilterType getFilter(){
            return d_filter;
        }

        @Override
        public String getGraphTitle(){
            return Intl.intl(
                "Speed vs Density for Selected Measurement Regions");
        }

        @Override
        public String getModeName(){
            return Intl.intl("Speed vs Density");
        }

        @Override
        public String getAxisTitleY(){
            return Intl.intl("Speed (m/s)");
        }

        @Override
        public String getAxisTitleX(){
            return Intl.intl("Density (pers/m\u00B2)");
        }

        @Override
        public List<LWSeries> getTransformedData(List<List<String>> rawHeaders,
                                                 List<List<String>> displayHeaders,
                                                 List<double[]> rawData,
                                                 int timeSeries){
            BitSet removals = new BitSet();
            ArrayList<double[]> xvals = new ArrayList<>();

            // maps each velocity column to the density column of the same region
            HashMap<Integer,Integer> map = new HashMap<>();
            // Pairs columns by counting: once a density and a velocity header have both been seen,
            // the latest velocity index maps to the latest density index and the count restarts.
            // Example: headers density, velocity, count, density, velocity at indexes 1 to 5 give
            // 2→1 and 5→4.
            int velocityIndex = 0;
            int densityIndex = 0;
            int counter = 0;

            for(int i = 0; i < rawHeaders.get(1).size(); i ++){
                String h = rawHeaders.get(1).get(i);
                if(h.equals(
                    MeasurementRegionWriter.Header.DENSITY.quantity.fileStr)){
                    densityIndex = i;
                    counter ++;
                }
                if(h.equals(
                    MeasurementRegionWriter.Header.VELOCITY.quantity.fileStr)){
                    velocityIndex = i;
                    counter ++;
                }
                if(counter == 2){
                    map.put(velocityIndex,densityIndex);
                    counter = 0;
                }
            }

            // A paired velocity column gets its density array as x; every other column gets a null
            // placeholder and is marked skipped.
            for(int n = 0; n < rawHeaders.get(1).size(); n ++){
                String h = rawHeaders.get(1).get(n);

                if(h.equals(
                    MeasurementRegionWriter.Header.VELOCITY.quantity.fileStr)){
                    if(map.containsKey(n)){
                        xvals.add(rawData.get(map.get(n)));
                    }
                }else{
                    xvals.add(null);
                    removals.set(n);
                }

            }

            // Velocity values are mapped as stored, with no filter, and isLineStyle false selects
            // marker styles.
            return toSeries(xvals,displayHeaders.get(0),rawData,removals,
                datacol -> toIntFunction(datacol),false,null,false);
        }

        @Override
        public boolean supportsAveraging(){
            return false;
        }
    }

    // PRIVATE: Time-series filter implementation

    private interface IFilterType{

        /**
         * Returns a pair with data flowrate data preprocessed
         * for use with the returned map function. In many
         * cases, filters won't change the time. For some filters,
         * the raw time series given as the Pair.v1 value could
         * be the same as the input rawTs array.
         * @param rawTs the raw time series
         * @return a data filter
         */
        public Pair<double[],
            Function<double[],IntToDoubleFunction>> getSeries(double[] rawTs);
    }

    /**
     * Every Unfiltered equals every other, so choosing raw data again does not rebuild series.
     */
    private static class Unfiltered implements IFilterType{

        @Override
        public boolean equals(Object obj){
            return(obj == this) || (obj instanceof Unfiltered);
        }

        @Override
        public Pair<double[],
            Function<double[],IntToDoubleFunction>> getSeries(double[] rawTs){

            double[] ts = rawTs;

            // Keeps the time axis and turns each count into a rate: value i is count[i] divided by
            // t[i] − t[i−1], and 0 at i = 0. Example: times 0, 0.5, 1.0 and counts 0, 2, 3 give 0,
            // 4, 6.
            Function<double[],IntToDoubleFunction> map =
                rawdatacol -> {
                    final double[] datacol = rawdatacol;
                    return i -> {
                        if(i == 0){
                            return 0.0;
                        }else{
                            double dt = ts[i]-ts[i-1];
                            return datacol[i]/dt;
                        }
                    };
                };

            return new Pair<>(rawTs,map);
        }
    }

    /**
     * An empty time axis makes toSeries build an empty index range.
     */
    private static Pair<double[],
        Function<double[],IntToDoubleFunction>> newEmptySeries(){
        return new Pair<>(
            new double[0],
            (Function<double[],IntToDoubleFunction>) series -> {
                return i -> Double.NaN;
            });
    }

    /**
     * Resamples at twice the average sample rate and runs each column's rates through a low-pass
     * biquad. Example: times 0 to 4 in steps of 1 give avgDt 1, fs 2, sampleDT 0.5 and floor(4 /
     * 0.5) = 8 samples at 0, 0.5 through 3.5.
     */
    private static class LPF implements IFilterType{

        public final double f0;

        public LPF(double f0){
            this.f0 = f0;
        }

        @Override
        public boolean equals(Object obj){
            // Filters with equal cutoffs are equal, so entering the same value again rebuilds
            // nothing.
            return(obj == this) || (
                (obj instanceof LPF) && ((LPF)obj).f0 == f0);
        }

        @Override
        public Pair<double[],
            Function<double[],IntToDoubleFunction>> getSeries(double[] rawTs){

            // Fewer than two times leave no step to average.
            if(rawTs.length < 2){
                return newEmptySeries();
            }

            double avgDt = 0.0;
            for(int i=1; i<rawTs.length; i++){
                double dt = rawTs[i]-rawTs[i-1];
                avgDt += dt;
            }
            avgDt /= (rawTs.length-1);

            // SAMPLE_FREQ_FACTOR 2 makes the sample step half the average raw step.
            double fs = SAMPLE_FREQ_FACTOR/avgDt;
            double sampleDT = 1.0/fs;
            double mint = rawTs[0];
            double maxt = rawTs[rawTs.length-1];

            int numT = (int)Math.floor((maxt-mint)/sampleDT);
            // A span shorter than one sample step yields no samples.
            if(numT == 0){
                return newEmptySeries();
            }

            double[] sampleTs = new double[numT];
            for(int m=0; m<numT; m++){
                sampleTs[m] = mint+m*sampleDT;
            }

            // map raw series to sampled series
            Function<double[],IntToDoubleFunction> map =
                rawDataCol -> {
                    double[] sampleDataCol = new double[sampleTs.length];

                    // A fresh filter per column, so no state carries from one column into the
                    // next.
                    EQBiquadFilter filter = EQBiquadFilter.lfp(f0,fs,Q,0.0);

                    int rawIx = 1; // always at least two
                    // Sample 0 is not filtered and stays 0.
                    sampleDataCol[0] = 0.0; // arbitrary
                    // rawIx moves forward until the sample time is before rawTs[rawIx] (within
                    // 1e-9) or the last raw row is reached; the sample then takes the rate of the
                    // interval from rawIx−1 to rawIx, using the count stored at rawIx−1. Example
                    // with times 0, 1, 2: sample 0.5 uses count[0]/1, sample 1.0 moves rawIx to 2
                    // and uses count[1]/1.
                    for(int sampleIx = 1; sampleIx < sampleTs.length; ){
                        double sampleT = sampleTs[sampleIx];
                        double rawT = rawTs[rawIx];
                        if(rawIx < rawDataCol.length-1 &&
                           theUtil.ge(sampleT,rawT,1.0e-9)){
                            rawIx++;
                            continue;
                        }
                        double rawOccCount = rawDataCol[rawIx-1];
                        double rawDt = rawTs[rawIx]-rawTs[rawIx-1];
                        double flowrate = (rawOccCount)/rawDt;
                        sampleDataCol[sampleIx++] = filter.filter(flowrate);
                    }

                    return i -> sampleDataCol[i];
                };

            return new Pair<>(sampleTs,map);
        }
    }

    /**
     * Each value is the average rate over the period ending at its time: walking back one step at
     * a time, each step's rate is weighted by the part of its length still inside the period, and
     * the sum is divided by the whole period.
     */
    private static class MovingAvg implements IFilterType{

        public final double period;

        public MovingAvg(double period){
            this.period = period;
        }

        @Override
        public boolean equals(Object obj){
            return(obj == this) || (
                (obj instanceof MovingAvg) &&
                ((MovingAvg)obj).period == period);
        }

        @Override
        public Pair<double[],
            Function<double[],IntToDoubleFunction>> getSeries(double[] rawTs){
            final double avgPeriod = period;

            Function<double[],IntToDoubleFunction> map =
                rawDataCol -> {
                    double[] sampleDataCol = new double[rawDataCol.length];

                    for(int i = 0; i < rawDataCol.length; i++){
                        double tAccum = 0.0;
                        double avgFlowrate = 0.0;
                        // Example: period 10 and two 5-second steps with rates 1 then 2 going back
                        // give 1·5/10 + 2·5/10 = 1.5. Rows with less than a full period behind
                        // them are still divided by the full period, and row 0 is always 0.
                        for(int i2 = i; i2 > 0; i2--){
                            double dt = rawTs[i2] - rawTs[i2-1];
                            double count = rawDataCol[i2];

                            // zero-length time steps contribute no flow
                            double flowrate = dt > 0.0 ? count / dt : 0.0;

                            // use only as much of dt as is needed to reach
                            // the averaging period
                            double dtPeriod = Math.min(dt,avgPeriod-tAccum);

                            // calculate flowrate over dt period
                            double flowratePeriod = flowrate * dtPeriod / avgPeriod;

                            avgFlowrate += flowratePeriod;
                            tAccum += dtPeriod;

                            // break if accumulated time greater than average time
                            if(theUtil.ge(tAccum, avgPeriod, 1.0e-9)){
                                break;
                            }
                        }
                        sampleDataCol[i] = avgFlowrate;
                    }
                    return ix -> sampleDataCol[ix];
                };

            // The raw time axis is kept, so each averaged value stays at its own row's time.
            return new Pair<>(rawTs,map);
        }
    }

    // PRIVATE: Menu Actions

    private class ShowDirDataAction extends BooleanAction{

        private static final long serialVersionUID = -7198301948753900448L;

        public ShowDirDataAction(){
            super(Intl.intl("Include Directional Data"),d_showDoorDirData);
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            super.actionPerformed(evt);
            // The modes' visibility lambdas read this flag, so rebuilding the series applies it; a
            // failure is only printed.
            d_showDoorDirData = isSelected();
            try{
                refreshData();
            }catch(IOException e){
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * Toggles between full header names, captured by reset after each load, and copies cut after
     * the last ANNOTATION_MARK. It points the frame's header fields at one set or the other,
     * rebuilds the series and puts the check marks back by row index.
     */
    private class AnnotateObjPathsAction extends BooleanAction{

        private static final long serialVersionUID = 4392472341570717399L;

        private List<List<String>> shortenedHeaders = new ArrayList<>();
        private List<List<String>> shortenedTranslatedHeaders = new ArrayList<>();
        /**
         * Null until the first reset.
         */
        private List<List<String>> originalHeaders;
        private List<List<String>> originalTranslatedHeaders;

        public AnnotateObjPathsAction(){
            super(Intl.intl("Show Group Names"),d_annotateObjPaths);
        }

        @Override
        public void actionPerformed(ActionEvent evt){
            super.actionPerformed(evt);
            d_annotateObjPaths = isSelected();

            ArrayList<Integer> selected = new ArrayList<>();

            // Shortened copies are built from the current headers only when names are turned off;
            // at that moment the current headers are the originals.
            calculateShortenedHeaders();

            if(d_annotateObjPaths){
                d_rawHeaders = originalHeaders;
                d_translatedHeaders = originalTranslatedHeaders;
            }else{
                d_rawHeaders = shortenedHeaders;
                d_translatedHeaders = shortenedTranslatedHeaders;
            }

            try{
                refreshData();
            }catch(IOException e){
                e.printStackTrace();
            }

            // Check marks are read after the refresh and reapplied after updateListBox puts in the
            // new names.
            for(int i = 0; i < d_transformedData.size(); i ++){
                if(d_list.isSelected(i)){
                    selected.add(i);
                }
            }

            updateListBox();
            for(int i : selected){
                d_list.setSelected(i,true);
            }
        }

        /**
         * Example: a header a->b->c becomes c, and a header without the mark stays as it is. When
         * names are being turned on, both lists are left empty.
         */
        private void calculateShortenedHeaders(){
            shortenedHeaders.clear();
            shortenedTranslatedHeaders.clear();
            if(!d_annotateObjPaths && shortenedHeaders.isEmpty()){
                for(int i = 0 ; i < d_rawHeaders.size(); i ++){
                    List<String> sheaders = new ArrayList<>();
                    List<String> stheaders = new ArrayList<>();
                    for(int j = 0; j < d_rawHeaders.get(i).size(); j ++){
                        String rawName = d_rawHeaders.get(i).get(j);
                        String translatedName = d_translatedHeaders.get(i).get(j);
                        int ix = rawName.lastIndexOf(ANNOTATION_MARK);
                        String newRawName = (ix == -1) ? rawName : rawName.substring(ix +
                                ANNOTATION_MARK.length());
                        int ix2 = translatedName.lastIndexOf(ANNOTATION_MARK);
                        String newTranslatedName = (ix2 == -1) ? translatedName
                                : translatedName.substring(ix2 + ANNOTATION_MARK.length());
                        sheaders.add(newRawName);
                        stheaders.add(newTranslatedName);
                    }
                    shortenedHeaders.add(sheaders);
                    shortenedTranslatedHeaders.add(stheaders);
                }
            }
        }

        /**
         * Called after each load: drops shortened copies from the previous file and takes the
         * freshly loaded header lists as the originals.
         */
        public void reset(){
            shortenedHeaders.clear();
            shortenedTranslatedHeaders.clear();
            this.originalHeaders = d_rawHeaders;
            this.originalTranslatedHeaders = d_translatedHeaders;
        }

    }
}
