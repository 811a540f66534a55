// Small replacement of the vendor class thunderheadeng.gui.video.VideoCompressorDlg, written from its callers.
package thunderheadeng.gui.video;

import thunderheadeng.gui.guiDialog;

public class VideoCompressorDlg extends guiDialog {
}
