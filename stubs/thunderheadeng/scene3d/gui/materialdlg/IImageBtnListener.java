// Small replacement of the vendor class thunderheadeng.scene3d.gui.materialdlg.IImageBtnListener, written from its callers.
package thunderheadeng.scene3d.gui.materialdlg;

import thunderheadeng.gui.ImageBtn;

/** Chooses a new image for an image button; true when one was chosen. */
public interface IImageBtnListener {
    boolean chooseNewImage(ImageBtn btn, String name);
}
