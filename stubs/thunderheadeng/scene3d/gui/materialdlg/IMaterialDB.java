// Small replacement of the vendor class thunderheadeng.scene3d.gui.materialdlg.IMaterialDB, written from its callers.
package thunderheadeng.scene3d.gui.materialdlg;

import java.util.Collection;

import javafx.stage.FileChooser;

/** A store of materials the material dialog lists. */
public interface IMaterialDB {
    /** Every stored material of the type. */
    <T> Collection<T> flatten(Class<T> type);

    /** File filters of the texture images the store can import. */
    default FileChooser.ExtensionFilter[] getFileFilters() {
        return new FileChooser.ExtensionFilter[] {
                new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"),
                new FileChooser.ExtensionFilter("PNG", "*.png"),
                new FileChooser.ExtensionFilter("JPEG", "*.jpg", "*.jpeg"),
                new FileChooser.ExtensionFilter("GIF", "*.gif"), new FileChooser.ExtensionFilter("BMP", "*.bmp") };
    }
}
