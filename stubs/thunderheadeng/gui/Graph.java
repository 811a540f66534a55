// Small replacement of the vendor class thunderheadeng.gui.Graph, written from its callers.
package thunderheadeng.gui;

import javax.swing.JPanel;

public class Graph extends JPanel {
}
