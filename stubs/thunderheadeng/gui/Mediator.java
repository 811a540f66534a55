// Small replacement of the vendor class thunderheadeng.gui.Mediator, written from its callers.
package thunderheadeng.gui;

import java.io.Serializable;

import thunderheadeng.util.Events;

/** Hub of a model's change events: objects of the model report their changes to its {@link Events}. */
public class Mediator implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient Events d_events = new Events();

    public Events getEvents() {
        if (d_events == null)
            d_events = new Events();
        return d_events;
    }

    /**
     * Holds back the change notices until {@link #resumeUpdates()}; with flushFirst, the notices
     * gathered so far are delivered before the pause begins, else they wait for the resume too.
     */
    public void pauseUpdates(boolean flushFirst) {
        if (flushFirst)
            getEvents().flush();
        getEvents().pause();
    }

    public void pauseUpdates() {
        pauseUpdates(false);
    }

    /** Ends one pause; the last one delivers the held notices. True if they were delivered. */
    public boolean resumeUpdates() {
        return getEvents().resume();
    }

    /** Replaces the events hub (observers of the old one are not carried over). */
    public void setEvents(Events events) {
        d_events = events;
    }
}
