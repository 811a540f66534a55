package common;

import java.util.Collections;

import merlin.MerlinPrefs;

import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

/**
 * License manager for Pathfinder, shared through a lazily created single instance.
 */
public class PathfinderLM extends LicenseManager  {

    /**
     * Created on first call to getInstance and then reused for the life of the process.
     */
    private static PathfinderLM d_instance = null;

    public PathfinderLM() {
        super("Pathfinder", "<>", "2024.06", Collections.emptySet());
    }


    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized PathfinderLM getInstance() {
        if (d_instance == null) {
            d_instance = new PathfinderLM();
        }
        return d_instance;
    }


    /**
     * @param instance
     *        LicenseManager to start.
     *
     * @param prefs
     *        Prefs to read.
     */
    public static boolean startFromPrefs(LicenseManager instance, TeciProps prefs) {
        // Reads the license directory and license server settings from the given prefs under the
        // Merlin preference keys.
        return instance.startFromPrefs(prefs,
                                       MerlinPrefs.KEY_LICENSEDIR_PROP,
                                       MerlinPrefs.KEY_LICENSEDSERVER_PROP);
    }

}
