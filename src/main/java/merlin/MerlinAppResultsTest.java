/*
 * Starts the main application with a results view added beside the designer view. The constructor
 * builds a results API session, mediator and model view, then rearranges the main frame into
 * Designer and Results tabs around the existing tree panel. It then passes UIHook.run an operation
 * that attaches two fixed result files, and starts a thread that forwards each line of standard
 * input to the results session as a command on the Swing event thread. ResultsCallbacks answers
 * the results side's questions about units, folders, names and preferences from the current model
 * data.
 */
package merlin;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;

import results.DefaultResultsFactory;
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
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.util.TeciProps;

public class MerlinAppResultsTest extends MerlinApp
{
    /**
     * Model view created in the constructor, shown in the Results tab and connected by connect().
     */
    private final IView d_resultsMV;
    
    private static final String pfrfn = "D:/jdoe/Documents/Pathfinder/Validation/Simulator/2017.1.1222/elevators/disabled_doors/disabled_doors_STEERING.pfr";
    
    private static final String smvfn = "Z:/temp/fdsoutput/Particles/carport/carport.smv";
    
    public MerlinAppResultsTest(String[] cmdLineArgs)
    {
        super(cmdLineArgs);
        
        final IResultsFactory resultsFactory = new DefaultResultsFactory();
        final IApi resultsApi = resultsFactory.newApi();
        
        final String resultsPrefsFilename = Application.getPrefsFilename(getAppDataDir("Pathfinder"), "Behemoth");
        final ISession resultsSession = resultsApi.newRootSession(resultsPrefsFilename);
        final Mediator resultsMediator = resultsApi.newMediator(resultsSession, new ResultsCallbacks());
        // Must be assigned before hijackLayout, which places this view's component in the Results
        // tab.
        d_resultsMV = resultsFactory.newView(ViewType.MODELVIEW, resultsMediator);
        
        hijackLayout();
        
        final AMerlinOp resultsOp = new AMerlinOp()
        {

            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                final List<String> warnings = new ArrayList<>();
                
                try
                {
                    // Each attach has its own try, so an IOException on the first file is printed
                    // and the second attach still runs; warnings are collected but not read here.
                    resultsApi.attachResults(resultsSession, IApi.ResultsType.PATHFINDER, pfrfn, warnings);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                
                try
                {
                    resultsApi.attachResults(resultsSession, IApi.ResultsType.FDS, smvfn, warnings);
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            
        };
        
        UIHook.run(null, "Open initialize results", resultsOp, 0);
        
        // Blocks on standard input line by line; end of input or an IOException ends the thread,
        // and each line is queued with invokeLater so commands run on the event thread in the
        // order read.
        final Thread readConsole = new Thread(() -> {
            final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            
            while (true)
            {
                try
                {
                    String line = br.readLine();
                    // end of input
                    if (line == null)
                        return;
                    EventQueue.invokeLater(() -> {
                        resultsApi.executeCommand(resultsSession, line);
                    });
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    return;
                }
            }
        });
        readConsole.start();
    }
    
    public void connect()
    {
        d_resultsMV.connect();
    }
    
    /**
     * Walks the frame's component tree breadth first, matching components by name; a later match
     * of the same name replaces an earlier one.
     */
    private void hijackLayout()
    {
        JPanel panel3dCont = null, treePanel = null;
        JSplitPane oldSplitPane = null;
        JFrame frm = getMainFrame();
        List<Component> comps = new ArrayList<>();
        comps.addAll(Arrays.asList(frm.getComponents()));
        while (!comps.isEmpty())
        {
            Component c = comps.remove(0);
            if (c instanceof Container)
                comps.addAll(Arrays.asList(((Container) c).getComponents()));
            if (c.getName() == null)
                continue;
            if (c.getName().equals("MerlinApp.panel3dCont"))
                panel3dCont = (JPanel) c;
            if (c.getName().equals("MerlinApp.treePanel"))
                treePanel = (JPanel) c;
            if (c.getName().equals("MerlinApp.splitPane"))
                oldSplitPane = (JSplitPane) c;
        }
        // These checks run only when assertions are enabled.
        assert (panel3dCont != null);
        assert (treePanel != null);
        assert (oldSplitPane != null);
        
        JTabbedPane viewsPanel = new JTabbedPane(JTabbedPane.BOTTOM);
        viewsPanel.setBorder(BorderFactory.createEmptyBorder(-2, -2, -1, -4));
        viewsPanel.add("Designer", panel3dCont);
        viewsPanel.add("Results", d_resultsMV.getViewUI());
        
        // Tree on the left and the tabbed views on the right, with a 200 pixel divider and
        // continuous layout while dragging.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, treePanel, viewsPanel);
        splitPane.setDividerLocation(200);
        splitPane.setDividerSize(9);
        // The old split pane is swapped out and the content pane revalidated so the new layout is
        // applied.
        frm.getContentPane().remove(oldSplitPane);
        frm.getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);
        frm.getContentPane().validate();
    }
    
    /**
     * Inner class, so each call reads the application's current model data and preferences.
     */
    private class ResultsCallbacks implements ICallbacks
    {
        
        @Override
        public IUnitSrc getUnit(UnitType type)
        {
            switch (type)
            {
                case LENGTH:
                    return UnitSystem.getType(0, true);
                case TIME:
                    return UnitSystem.getType(1, true);
                // Only LENGTH and TIME are handled; any other type trips the assertion when
                // enabled, otherwise null is returned.
                default:
                    assert(false);
                    return null;
            }
        }

        @Override
        public File getRootDir()
        {
            // An unsaved model uses the last opened directory preference, or new File("") when
            // none is stored; a saved model uses its file's parent folder.
            if (getData().filename == null)
            {
                final String lastDir = MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF);
                if (lastDir == null)
                    return new File("");
                else
                    return new File(lastDir);
            }
            else
                return new File(getData().filename).getParentFile();
        }

        @Override
        public String getRootName()
        {
            // An unsaved model is named with the localized "untitled"; otherwise the first part of
            // splitFilename applied to the file name is used.
            return getData().filename == null
                   ? Intl.intl("untitled")
                   : FilenameManager.splitFilename(new File(getData().filename).getName())[0];
        }

        @Override
        public TeciProps getPreferences()
        {
            return getPrefs();
        }
    }
}
