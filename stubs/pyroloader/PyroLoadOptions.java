// Interface of the geometry loader that the FDS/PSM import takes from another program at run time
// (written from its callers); PyroLoader reads an .fds file's obstructions into it.
package pyroloader;

import java.awt.Frame;

/** What the import asks of the loader; held for it. */
public class PyroLoadOptions {
    private String d_appName;
    private String d_installDir;
    private Frame d_parent;
    private boolean d_cutHoles;
    private int[] d_geomTypes = new int[0];

    public void setApplicationData(String appName, String installDir, Frame parent) {
        d_appName = appName;
        d_installDir = installDir;
        d_parent = parent;
    }

    public void setCutHoles(boolean cutHoles) {
        d_cutHoles = cutHoles;
    }

    public void setSupportedGeomTypes(int[] types) {
        d_geomTypes = types.clone();
    }
}
