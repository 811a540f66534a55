// Small replacement of the vendor class thunderheadeng.animate.TimeAnimator, written from its callers.
package thunderheadeng.animate;

/** Moves a session's time forward while it plays: to the end of its range, or round again when repeating. */
public class TimeAnimator implements IAnimator {
    private final IAnimSession d_session;
    private final boolean d_repeat;

    public TimeAnimator(IAnimSession session, boolean repeat) {
        d_session = session;
        d_repeat = repeat;
    }

    @Override
    public void tick(double elapsedSeconds) {
        if (d_session.get(IAnimSession.STATE) != IAnimSession.State.PLAYING)
            return;
        double[] range = d_session.get(IAnimSession.TIME_RANGE);
        double t = d_session.get(IAnimSession.TIME) + elapsedSeconds * d_session.get(IAnimSession.SPEED);
        double len = range[1] - range[0];
        if (t > range[1]) {
            if (d_repeat && len > 0)
                t = range[0] + (t - range[0]) % len;
            else {
                t = range[1];
                d_session.set(IAnimSession.STATE, IAnimSession.State.PAUSED);
            }
        }
        d_session.set(IAnimSession.TIME, Math.max(range[0], t));
    }
}
