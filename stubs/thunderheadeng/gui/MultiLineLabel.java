// Small replacement of the vendor class thunderheadeng.gui.MultiLineLabel, written from its callers.
package thunderheadeng.gui;

import javax.swing.JTextArea;

public class MultiLineLabel extends JTextArea {
}
