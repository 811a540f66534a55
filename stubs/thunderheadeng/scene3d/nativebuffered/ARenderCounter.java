// Plain stand-in for the vendor's native renderer (thunderheadeng.scene3d.nativebuffered.ARenderCounter): holds what it is handed, draws nothing.
package thunderheadeng.scene3d.nativebuffered;

/**
 * Counts nested pauses of rendering: render requests made while paused are merged and run when
 * the last pause ends.
 */
public abstract class ARenderCounter {
    private int d_paused;
    private Viewport d_pending;

    protected abstract void forceRender(Viewport vp);

    protected abstract Viewport getFullVP();

    public synchronized void pauseRender() {
        d_paused++;
    }

    public void render() {
        render(getFullVP());
    }

    public void render(Viewport vp) {
        synchronized (this) {
            if (d_paused > 0) {
                if (d_pending == null)
                    d_pending = new Viewport(vp.x(), vp.y(), vp.w(), vp.h());
                else
                    d_pending.add(vp);
                return;
            }
        }
        forceRender(vp);
    }

    public void resumeRender() {
        resumeRender(true);
    }

    public void resumeRender(boolean render) {
        Viewport vp;
        synchronized (this) {
            if (d_paused > 0)
                d_paused--;
            if (d_paused > 0)
                return;
            vp = d_pending;
            d_pending = null;
        }
        if (render && vp != null)
            forceRender(vp);
    }
}
