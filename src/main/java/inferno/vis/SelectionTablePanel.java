package inferno.vis;

import javax.swing.JPanel;

public class SelectionTablePanel extends JPanel {
}
