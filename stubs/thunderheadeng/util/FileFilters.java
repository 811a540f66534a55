// Small replacement of the vendor class thunderheadeng.util.FileFilters, written from its callers.
package thunderheadeng.util;

import javafx.stage.FileChooser.ExtensionFilter;

/** File chooser filters of the file types the program reads and writes. */
public class FileFilters {
    public static final ExtensionFilter EXT_FILTER_FBX = new ExtensionFilter("FBX Files (*.fbx)", "*.fbx");
    public static final ExtensionFilter EXT_FILTER_MD5ANIM = new ExtensionFilter("MD5 Animation Files (*.md5anim)", "*.md5anim");
    public static final ExtensionFilter EXT_FILTER_MD5MESH = new ExtensionFilter("MD5 Mesh Files (*.md5mesh)", "*.md5mesh");
    public static final ExtensionFilter EXT_FILTER_GLTF = new ExtensionFilter("glTF Files (*.gltf)", "*.gltf");
    public static final ExtensionFilter EXT_FILTER_GLB = new ExtensionFilter("glTF Binary Files (*.glb)", "*.glb");
    public static final ExtensionFilter EXT_FILTER_DAE = new ExtensionFilter("COLLADA Files (*.dae)", "*.dae");
    public static final ExtensionFilter EXT_FILTER_OBJ = new ExtensionFilter("OBJ Files (*.obj)", "*.obj");
    public static final ExtensionFilter EXT_FILTER_WAVEFRONT = new ExtensionFilter("Wavefront OBJ Files (*.obj)", "*.obj");
    public static final ExtensionFilter EXT_FILTER_PATHFINDER = new ExtensionFilter("Model Files (*.pth)", "*.pth");
    public static final ExtensionFilter EXT_FILTER_INFERNO = new ExtensionFilter("Simulator Input Files (*.txt)", "*.txt");
    public static final ExtensionFilter EXT_FILTER_TEXT = new ExtensionFilter("Text Files (*.txt)", "*.txt");
    public static final ExtensionFilter EXT_FILTER_LOG = new ExtensionFilter("Log Files (*.log)", "*.log");
    public static final ExtensionFilter EXT_FILTER_JSON = new ExtensionFilter("JSON Files (*.json)", "*.json");
    public static final ExtensionFilter EXT_FILTER_CSV = new ExtensionFilter("CSV Files (*.csv)", "*.csv");
    public static final ExtensionFilter EXT_FILTER_CSV_OCCUPANTS = new ExtensionFilter("Occupant CSV Files (*.csv)", "*.csv");
    public static final ExtensionFilter EXT_FILTER_ZIP = new ExtensionFilter("ZIP Files (*.zip)", "*.zip");
    public static final ExtensionFilter EXT_FILTER_PFR = new ExtensionFilter("Results Files (*.pfr)", "*.pfr");
    public static final ExtensionFilter EXT_FILTER_GEOM = new ExtensionFilter("Geometry Files (*.geom)", "*.geom");
    public static final ExtensionFilter EXT_FILTER_SMOKEVIEW = new ExtensionFilter("Smokeview Files (*.smv)", "*.smv");
    public static final ExtensionFilter EXT_FILTER_PYROSIM = new ExtensionFilter("PyroSim Files (*.psm)", "*.psm");
    public static final ExtensionFilter EXT_FILTER_FDS6 = new ExtensionFilter("FDS 6 Files (*.fds)", "*.fds");
    public static final ExtensionFilter EXT_FILTER_FDS4 = new ExtensionFilter("FDS 4 Files (*.fds)", "*.fds");
    public static final ExtensionFilter EXT_FILTER_PNG = new ExtensionFilter("PNG Images (*.png)", "*.png");
    public static final ExtensionFilter EXT_FILTER_JPEG_ALL = new ExtensionFilter("JPEG Images (*.jpg, *.jpeg, *.jpe, *.jfif)", "*.jpg", "*.jpeg", "*.jpe", "*.jfif");
    public static final ExtensionFilter EXT_FILTER_BMP = new ExtensionFilter("Bitmap Images (*.bmp)", "*.bmp");
    public static final ExtensionFilter EXT_FILTER_GIF = new ExtensionFilter("GIF Images (*.gif)", "*.gif");
    public static final ExtensionFilter EXT_FILTER_TIFF = new ExtensionFilter("TIFF Images (*.tif, *.tiff)", "*.tif", "*.tiff");
    public static final ExtensionFilter EXT_FILTER_TARGA = new ExtensionFilter("Targa Images (*.tga)", "*.tga");
    public static final ExtensionFilter EXT_FILTER_AVI = new ExtensionFilter("AVI Videos (*.avi)", "*.avi");
    public static final ExtensionFilter EXT_FILTER_WMV = new ExtensionFilter("Windows Media Videos (*.wmv)", "*.wmv");
}
