// Small replacement of the vendor class thunderheadeng.gui.animate.TimeView, written from its callers.
package thunderheadeng.gui.animate;

import javax.swing.JPanel;

public class TimeView extends JPanel implements IAnimView {
}
