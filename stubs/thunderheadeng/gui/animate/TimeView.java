// Small replacement of the vendor class thunderheadeng.gui.animate.TimeView, written from its callers.
package thunderheadeng.gui.animate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.gui.Mediator;
import thunderheadeng.util.IEventObserver;

/**
 * Time bar of an animation session: play/pause, a slider over the time range and the current
 * time; with option {@link #SHOW_SPEED} a speed control, with {@link #SHOW_RANGE} the range.
 * Changes go to the session and are reported through the mediator's events.
 */
public class TimeView extends JPanel implements IAnimView {
    private static final long serialVersionUID = 1L;

    public static final int SHOW_SPEED = 1;
    public static final int SHOW_RANGE = 2;
    private static final int STEPS = 1000;

    private final Mediator d_mediator;
    private final IAnimSession d_session;
    private final JButton d_play = new JButton("\u25B6");
    private final JSlider d_slider = new JSlider(0, STEPS, 0);
    private final JLabel d_time = new JLabel();
    private final JLabel d_range = new JLabel();
    private final JSpinner d_speed = new JSpinner(new SpinnerNumberModel(1.0, 0.01, 1000.0, 0.25));
    private final IEventObserver d_observer = e -> SwingUtilities.invokeLater(this::sync);
    private boolean d_syncing = false;

    public TimeView(Mediator mediator, IAnimSession session, int options) {
        this(mediator, session, options, null);
    }

    /** @param extra a component shown at the right end (may be null) */
    public TimeView(Mediator mediator, IAnimSession session, int options, Component extra) {
        super(new BorderLayout(6, 0));
        d_mediator = mediator;
        d_session = session;
        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        west.add(d_play);
        west.add(d_time);
        add(west, BorderLayout.WEST);
        add(d_slider, BorderLayout.CENTER);
        JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        if ((options & SHOW_RANGE) != 0)
            east.add(d_range);
        if ((options & SHOW_SPEED) != 0) {
            east.add(new JLabel("Speed:"));
            east.add(d_speed);
        }
        if (extra != null)
            east.add(extra);
        add(east, BorderLayout.EAST);
        d_play.addActionListener(e -> set(IAnimSession.STATE,
                d_session.get(IAnimSession.STATE) == IAnimSession.State.PLAYING ? IAnimSession.State.PAUSED
                        : IAnimSession.State.PLAYING));
        d_slider.addChangeListener(e -> {
            if (d_syncing)
                return;
            double[] r = d_session.get(IAnimSession.TIME_RANGE);
            set(IAnimSession.TIME, r[0] + (r[1] - r[0]) * d_slider.getValue() / STEPS);
        });
        d_speed.addChangeListener(e -> {
            if (!d_syncing)
                set(IAnimSession.SPEED, ((Number) d_speed.getValue()).doubleValue());
        });
        sync();
    }

    private <T> void set(thunderheadeng.util.IPropertySet.Prop<T> prop, T value) {
        d_session.set(prop, value);
        d_mediator.getEvents().changed(d_session, prop);
        sync();
    }

    @Override
    public Component getViewUI() {
        return this;
    }

    @Override
    public void sync() {
        d_syncing = true;
        try {
            double[] r = d_session.get(IAnimSession.TIME_RANGE);
            double t = d_session.get(IAnimSession.TIME);
            double span = r[1] - r[0];
            d_slider.setValue(span > 0 ? (int) Math.round(STEPS * (t - r[0]) / span) : 0);
            d_time.setText(String.format("%.1f s", t));
            d_range.setText(String.format("%.1f - %.1f s", r[0], r[1]));
            d_play.setText(d_session.get(IAnimSession.STATE) == IAnimSession.State.PLAYING ? "\u275A\u275A" : "\u25B6");
            d_speed.setValue(d_session.get(IAnimSession.SPEED));
        } finally {
            d_syncing = false;
        }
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
