// Small replacement of the vendor class thunderheadeng.scene3d.gui.GPUInfoPnl, written from its callers (a plain Swing dialog; the renderer preview is left out).
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import thunderheadeng.scene3d.nativebuffered.IRenderSurface;

/** Shows what is known of the graphics driver, optionally with a refresh button. */
public class GPUInfoPnl extends JPanel {
    private static final long serialVersionUID = 1L;

    private final Supplier<IRenderSurface.OpenGLInfo> d_info;
    private final JTextArea d_text = new JTextArea(5, 40);

    public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> info, boolean refreshButton) {
        super(new BorderLayout());
        d_info = info;
        d_text.setEditable(false);
        add(new JScrollPane(d_text), BorderLayout.CENTER);
        if (refreshButton) {
            JButton refresh = new JButton("Refresh");
            refresh.addActionListener(e -> refresh());
            add(refresh, BorderLayout.SOUTH);
        }
        refresh();
    }

    public void refresh() {
        IRenderSurface.OpenGLInfo info = d_info == null ? null : d_info.get();
        d_text.setText(info == null ? "No graphics information." : info.toString());
        d_text.setCaretPosition(0);
    }
}
