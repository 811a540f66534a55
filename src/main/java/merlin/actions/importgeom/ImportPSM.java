/*
 * Imports geometry from FDS input and output files and from PyroSim model files. It loads each
 * file through a PyroLoader and hands the resulting data store to PyroImporter. read picks the
 * loader method from the file extension and turns every failure into either a CancelledException
 * or an IOException. getPyroLoader chooses the jar to load: it honors a system-property override
 * and falls back to the default jar when the override cannot be found or validated.
 * getPyroLoadOptions builds the one set of load options that both FDS and PSM paths use.
 */
package merlin.actions.importgeom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import pyroloader.IPyroDataStore;
import pyroloader.PyroLoadOptions;
import pyroloader.PyroLoader;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;

/**
 * PSM/FDS import.
 */
public class ImportPSM implements IImporter
{
    private static final Logger LOGGER = Logger.getLogger(ImportPSM.class.getName());

    // Set system properties to override pyroloader selection.  Example:
    //  -Dpyroloader=C:/Program Files/PyroSim/PyroSim.jar
    private static final IPropertySet.Prop<String> PYRO_LOADER = new IPropertySet.Prop<>("pyroloader", "pyrosim-lite/pyrosim.jar");

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters()
    {
        return new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_FDS4, FileFilters.EXT_FILTER_FDS6, FileFilters.EXT_FILTER_PYROSIM };
    }

    @Override
    public void initDefaultOptions(MerlinData md, String ext, IPropertySet options)
    {
    }

    @Override
    public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options)
    {
        return true;
    }

    @Override
    public void update(MerlinData md, Events events, IPropertySet options)
    {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options)
    {
        return null;
    }

    @Override
    public IImporter.Result read(MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException
    {
        try
        {
            // The extension match ignores case, so "model.FDS" still goes to importFDS; an
            // unrecognized extension yields Result.EMPTY rather than an error.
            String ext = FilenameManager.getExtension(fn);

            // is this an FDS file?
            if (ext.equalsIgnoreCase("data") || ext.equalsIgnoreCase("fds"))
            {
                return importFDS(app, fn, options);
            }
            // is this a PyroSim file?
            else if (ext.equalsIgnoreCase("psm"))
            {
                return importPSM(app, fn, options);
            }
            // don't know what the file is
            else
            {
                return Result.EMPTY;
            }
        }
        catch (CancelledException e)
        {
            // Rethrown untouched so the catch-all below does not wrap a user cancellation into an
            // IOException.
            throw e;
        }
        catch (Throwable e)
        {
            // Callers only ever see IOException or CancelledException: an IOException is rethrown
            // directly, one carried as the direct cause is unwrapped one level, and anything else,
            // Errors included, is wrapped in a new IOException.
            if (e instanceof IOException)
                throw (IOException) e;
            if (e.getCause() instanceof IOException)
                throw (IOException) e.getCause();
            throw new IOException(e);
        }
    }

    private static Result importPSM(MerlinApp app, String fn, IPropertySet ioptions) throws Throwable, CancelledException
    {
        System.out.println("importing PSM file: " + fn);

        try
        {
            // load PSM file
            PyroLoader loader = getPyroLoader(app);
            IPyroDataStore data = loader.loadPyroSim(MerlinApp.getApp().getActiveFrame(), fn, getPyroLoadOptions());

            return PyroImporter.importPyroData(app, fn, ioptions, data);
        }
        catch (CancellationException e)
        {
            // A java.util.concurrent.CancellationException from loading or importing becomes
            // CancelledException, which read then passes through unwrapped.
            throw new CancelledException();
        }
    }

    private static Result importFDS(MerlinApp app, String fn, IPropertySet ioptions) throws Throwable, CancelledException
    {
        System.out.println("importing FDS file: " + fn);

        try
        {
            // load FDS file
            PyroLoader loader = getPyroLoader(app);
            IPyroDataStore data = loader.loadFDS(MerlinApp.getApp().getActiveFrame(), fn, getPyroLoadOptions());

            return PyroImporter.importPyroData(app, fn, ioptions, data);
        }
        catch (CancellationException e)
        {
            throw new CancelledException();
        }
    }

    /**
     * Returns the loader for the default bundled jar unless the pyroloader system property names
     * another resource; app.getResourceFile resolves the name to a file path before PyroLoader.get
     * builds the loader.
     */
    private static PyroLoader getPyroLoader(MerlinApp app)
    {
        // check if debug property is active
        String loaderName = System.getProperty(PYRO_LOADER.key.toString(), PYRO_LOADER.defVal);

        // extract resource file
        String pyroJar = app.getResourceFile(loaderName);

        // get PyroLoader instance
        PyroLoader loader = PyroLoader.get(pyroJar);

        // if debug property is not set, use PyroLoader instance as is!
        if (loaderName.equals(PYRO_LOADER.defVal))
            return loader;

        // debug property is set, so check jar file exists
        try
        {
            // The existence check and validate only run for an overridden jar; the default jar is
            // returned without them.
            if (!new File(pyroJar).exists())
                throw new FileNotFoundException(pyroJar);

            // validate jar file and return it
            loader.validate();
            return loader;
        }
        catch (Exception e)
        {
            // jar file can't be loaded so log exception and return default loader instead
            TeciLogging.log(LOGGER, "Could not load debug PyroSim jar: " + pyroJar, e);
            // On any failure the default resource is resolved again, because the loader in hand
            // was built from the override path; the import then continues with the default jar and
            // only a log entry records the problem.
            return PyroLoader.get(app.getResourceFile(PYRO_LOADER.defVal));
        }
    }

    private static PyroLoadOptions getPyroLoadOptions()
    {
        // The same options go to both loadFDS and loadPyroSim: application data from the app
        // singleton, hole cutting enabled, and only the geometry types PyroGeomConverter reports
        // as supported.
        PyroLoadOptions loadOptions = new PyroLoadOptions();

        MerlinApp app = MerlinApp.getApp();
        loadOptions.setApplicationData(app.getAppName(), app.getInstallDir(), app.getActiveFrame());
        loadOptions.setCutHoles(true);
        loadOptions.setSupportedGeomTypes(PyroGeomConverter.getSupportedPyroGeomTypes());

        return loadOptions;
    }

    @Override
    public void cleanup(IPropertySet options)
    {
    }
}
