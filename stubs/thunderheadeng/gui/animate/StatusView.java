// Small replacement of the vendor class thunderheadeng.gui.animate.StatusView, written from its callers.
package thunderheadeng.gui.animate;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiStatusBar;
import thunderheadeng.util.IEventObserver;

/** Shows an animation session in status bar panes: its state, time, speed and frame rate. */
public class StatusView implements IAnimView {

    /** The status bar and the indices of the panes the view writes to. */
    public static class BarInfo {
        public final guiStatusBar bar;
        public final int statusIx, timeIx, speedIx, fpsIx;

        public BarInfo(guiStatusBar bar, int statusIx, int timeIx, int speedIx, int fpsIx) {
            this.bar = bar;
            this.statusIx = statusIx;
            this.timeIx = timeIx;
            this.speedIx = speedIx;
            this.fpsIx = fpsIx;
        }
    }

    private final Mediator d_mediator;
    private final IAnimSession d_session;
    private final BarInfo d_bar;
    private final IEventObserver d_observer = e -> SwingUtilities.invokeLater(this::sync);
    private long d_lastSync = 0;
    private double d_fps = 0;

    /** A view with its own status bar (see {@link #getBarInfo()}). */
    public StatusView(Mediator mediator, IAnimSession session) {
        this(mediator, session, newBar());
    }

    public StatusView(Mediator mediator, IAnimSession session, BarInfo bar) {
        d_mediator = mediator;
        d_session = session;
        d_bar = bar;
    }

    private static BarInfo newBar() {
        guiStatusBar bar = new guiStatusBar();
        return new BarInfo(bar, bar.addPane(new guiLabel(), 0), bar.addPane(new guiLabel(), 0),
                bar.addPane(new guiLabel(), 0), bar.addPane(new guiLabel(), 0));
    }

    public BarInfo getBarInfo() {
        return d_bar;
    }

    @Override
    public Component getViewUI() {
        return d_bar.bar;
    }

    private void setPane(int ix, String text) {
        Component c = d_bar.bar.getPane(ix);
        if (c instanceof JLabel)
            ((JLabel) c).setText(text);
    }

    @Override
    public void sync() {
        long now = System.nanoTime();
        if (d_lastSync != 0 && now > d_lastSync)
            d_fps = 0.8 * d_fps + 0.2 * (1e9 / (now - d_lastSync));
        d_lastSync = now;
        boolean playing = d_session.get(IAnimSession.STATE) == IAnimSession.State.PLAYING;
        setPane(d_bar.statusIx, playing ? "Playing" : "Paused");
        setPane(d_bar.timeIx, String.format("Time: %.1f s", d_session.get(IAnimSession.TIME)));
        setPane(d_bar.speedIx, String.format("Speed: %.2fx", d_session.get(IAnimSession.SPEED)));
        setPane(d_bar.fpsIx, playing ? String.format("%.0f fps", d_fps) : "");
    }

    @Override
    public void connect() {
        d_mediator.getEvents().addObserver(d_observer);
        sync();
    }

    @Override
    public void disconnect() {
        d_mediator.getEvents().removeObserver(d_observer);
    }
}
