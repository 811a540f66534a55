package inferno;

import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.io.MerlinOIS;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.util.EmptyTaskProgress;

/**
 * A command line utility that takes an input PTH model and writes out an INFERNO TXT file.
 */
public class PthToTxt extends Application {

    public PthToTxt(final String[] args) {
        super(PthToTxt.class.getSimpleName(), args, 0);
    }

    /**
     * Entry to the PTH to TXT utility.
     *
     * @param args input at the command line. 1st arg is path to PTH file to convert; 2nd arg is path to write out converted TXT file
     * @throws Throwable not expected
     */
    public static void main(String[] args) throws Throwable {
        PthToTxt app = new PthToTxt(args);
        app.run(args);
    }

    /**
     * Expects two arguments, the model to read and the file to write; fewer than two ends in the
     * usage exception below.
     */
    private void run(String[] args) throws FileNotFoundException, IOException, ClassNotFoundException {

        File inFile = null;
        File outFile = null;
        if (args.length > 1) {
            inFile = new File(args[0]);
                    System.out.println(inFile.getPath());
            outFile = new File(args[1]);
                    System.out.println(outFile.getPath());
            if (!inFile.exists()) {
                throw new IllegalArgumentException("USAGE: PTH file in must exist.");
            }

            MerlinData md = new MerlinData(false);

            try (FileInputStream fis = new FileInputStream(inFile);) {
                // Both unit systems are touched before the model is read, which creates their
                // singleton instances first.
                SIUS.getInstance();
                EnglishUS.getInstance();
                BufferedInputStream bis = new BufferedInputStream(fis);
                MerlinOIS ois = new MerlinOIS(bis, false, (tp, task) -> {
                });
                MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
                // Models from before format 104 keep their old defaults instead of being switched
                // to the new ones.
                decisions.pre104UseNewDefaults = () -> {
                    return false;
                };
                MerlinData mdTemp = ois.readModel(decisions);
                // The model is read into a temporary object and then copied into md, which was
                // built with false.
                md.loadFrom(mdTemp);

                String rootFn = InfernoUtil.rootFn(outFile.getName());
                // a bare file name has no parent; fall back on the current directory
                File outDir = outFile.getParentFile() != null ? outFile.getParentFile() : outFile.getAbsoluteFile().getParentFile();
                Param p = InfernoUtil.mkInfernoParam(null, md, outDir, rootFn, false);
                List<SimError> errors = new ArrayList<>();
                InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, p, errors, EmptyTaskProgress.INSTANCE);
                if (!outDir.exists()) {
                    // Directories are only created after the parameters and the KB have been
                    // built, so an error while building those leaves no new directory behind.
                    outDir.mkdirs();
                }
                // The output name comes from the root of the second argument's file name,
                // written into that argument's directory.
                WriteMesh.writeInputFile(md, outDir, rootFn, kbi, p, EmptyTaskProgress.INSTANCE);
            }

        } else {
            throw new IllegalArgumentException("USAGE: PthToText <PTH file in> <TXT file out>");
        }

    }

    @Override
    protected void loadLibraries() {
        // no native libraries are loaded
    }

    @Override
    public boolean isInstallFolder(File folder) {
        return isInstallFolderDefault(folder);
    }
}
