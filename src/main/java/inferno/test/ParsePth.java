/*
 * Turns a saved model stream into a simulation KB. It reads the model with a reader whose upgrade
 * choices come from option bits, copies it into a fresh model, applies tweaks to that model,
 * builds the KB and its parameters, tweaks the KB, writes the mesh input file and returns the KB.
 */
package inferno.test;

import inferno.sim.KB;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import merlin.actions.InfernoUtil;
import merlin.actions.WriteMesh;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.io.MerlinOIS;

import thunderheadeng.util.EmptyTaskProgress;

public class ParsePth {
    /**
     * Each option is a distinct power of two, so they combine with |; for example,
     * OPT_UPGRADE_DEFAULTS | OPT_CONVERT_TO_SOCIAL_DISTANCE is 2 + 4 = 6.
     */
    public static final int OPT_PREPARE_VIS                 = 1 << 0;
    public static final int OPT_UPGRADE_DEFAULTS            = 1 << 1;
    public static final int OPT_CONVERT_TO_SOCIAL_DISTANCE  = 1 << 2;

    /**
     * Opens the file, closes it through try-with-resources, and turns any Throwable into a printed
     * stack trace and a null result.
     */
    public static KB load(String inFile, File outDir, String outName, Tweaks.ITweak tweaks, int options) {
        try(FileInputStream fis = new FileInputStream(inFile);) {
            return load(fis, outDir, outName, tweaks, options);
        } catch(Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * The caller owns inStream; it is wrapped but never closed here.
     */
    public static KB load(InputStream inStream, File outDir, String outName, Tweaks.ITweak tweaks, int options) throws Throwable {
        // outName may contain subdirectories; their parent directory under outDir is created
        // before any output is written, and the outputs go into it.
        final File parentDir = new File(outDir, outName).getParentFile();
        if(null != parentDir) {
            // Eat any failure; we'll know about it down the line.
            parentDir.mkdirs();
        }
        final MerlinData md = new MerlinData(false);

        final BufferedInputStream bis = new BufferedInputStream(inStream);
        final MerlinOIS ois = new MerlinOIS(bis, false, (tp, task) -> {});
        final MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
        // Each lambda reports whether its bit is set in options.
        decisions.pre104UseNewDefaults = () -> test(options, OPT_UPGRADE_DEFAULTS);
        decisions.pre139ConvertToSocialDistance = () -> test(options, OPT_CONVERT_TO_SOCIAL_DISTANCE);
        final MerlinData mdTemp = ois.readModel(decisions);

        md.loadFrom(mdTemp);

        // Tweaks run twice: once on the model before the KB is built, and again on the finished
        // KB.
        if(null != tweaks)
            tweaks.tweak(md);

        final String rootFn = InfernoUtil.rootFn(outName);
        final boolean debug = null != System.getProperty("debug-vis");
        final Param param = InfernoUtil.mkInfernoParam(null, md, parentDir, rootFn, debug);
        final java.util.List<SimError> errors = new ArrayList<>();
        final InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, param, errors, EmptyTaskProgress.INSTANCE);

        // This is our feature injection point
        if(null != tweaks)
            tweaks.tweak(kbi.kb);

        // A failed write only prints its stack trace; the KB is still returned.
        try {
            WriteMesh.writeInputFile(md, parentDir, rootFn, kbi, param, EmptyTaskProgress.INSTANCE);
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        return kbi.kb;
    }

    /**
     * @return true if every bit of option is set in options
     */
    private static boolean test(int options, int option) {
        // Example: options 3 and option 2 give 3 & 2 = 2, so true; options 1 gives 1 & 2 = 0, so
        // false.
        return ((options & option) == option);
    }
}
