// Small replacement of the vendor class thunderheadeng.scene3d.gui.ToolPrefsPnl, written from its callers (a plain Swing dialog; the renderer preview is left out).
package thunderheadeng.scene3d.gui;

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/** Preferences of the scene tools: snapping guides and the tool pointer. */
public class ToolPrefsPnl extends JPanel {
    private static final long serialVersionUID = 1L;

    public static final TypedProp<Boolean> PREF_SHOW_GUIDES = new TypedProp<>("tools.showGuides", true);
    public static final TypedProp<Boolean> PREF_SHOW_POINTER = new TypedProp<>("tools.showPointer", true);
    public static final TypedProp<Boolean> PREF_SNAP_ANGLES = new TypedProp<>("tools.snapAngles", true);

    private final JCheckBox d_guides = new JCheckBox("Show snapping guides");
    private final JCheckBox d_pointer = new JCheckBox("Show tool pointer");
    private final JCheckBox d_angles = new JCheckBox("Snap to angles");

    public ToolPrefsPnl() {
        super(new FlowLayout(FlowLayout.LEFT));
        add(d_guides);
        add(d_pointer);
        add(d_angles);
    }

    public void load(TeciProps prefs) {
        d_guides.setSelected(prefs.get(PREF_SHOW_GUIDES));
        d_pointer.setSelected(prefs.get(PREF_SHOW_POINTER));
        d_angles.setSelected(prefs.get(PREF_SNAP_ANGLES));
    }

    public void save(TeciProps prefs) {
        prefs.set(PREF_SHOW_GUIDES, d_guides.isSelected());
        prefs.set(PREF_SHOW_POINTER, d_pointer.isSelected());
        prefs.set(PREF_SNAP_ANGLES, d_angles.isSelected());
    }
}
