// Plain stand-in for the vendor class thunderheadeng.license3.LicenseManager, the client of a
// licence server. No licence server or key format is known here, so it always refuses: it never
// starts and never authorizes, whatever it is given, and getLastError() tells why.
package thunderheadeng.license3;

import java.util.Set;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class LicenseManager {
    /** Why this client refuses. */
    public static final String NO_LICENSING =
            "No licence server client is available in this build; the licence cannot be checked.";

    private final String d_product;
    private final String d_version;
    private volatile String d_lastError = "";

    /**
     * @param product the product name
     * @param keyInfo product key information of the licence server (unused: there is none)
     * @param version the product version the licence must cover
     * @param features the optional features asked for (none can be granted here)
     */
    public LicenseManager(String product, String keyInfo, String version, Set<String> features) {
        d_product = product;
        d_version = version;
    }

    /**
     * Starts the client with the licence folder and server named in prefs. Always fails here;
     * getLastError() says why.
     */
    public boolean startFromPrefs(TeciProps prefs, TypedProp<String> licenseDirProp, TypedProp<String> licenseServerProp) {
        d_lastError = NO_LICENSING;
        return false;
    }

    /** Never: this client authorizes nothing. */
    public boolean isAuthorized() {
        return false;
    }

    /** A one-line account of the licence state, for logs and the about box. */
    public String getDescription() {
        return String.format("%s %s: not licensed (no licence server client)", d_product, d_version);
    }

    public String getLastError() {
        return d_lastError;
    }

    public String getVersion() {
        return d_version;
    }

    /** Releases the licence: there is none to release. */
    public void closeLM() {
    }
}
