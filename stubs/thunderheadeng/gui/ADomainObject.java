// Small replacement of the vendor class thunderheadeng.gui.ADomainObject, written from its callers.
package thunderheadeng.gui;

import java.io.Serializable;

/**
 * Base of the objects of a domain: reports its changes (added, removed, changed) to the domain's
 * events, which can be paused to batch them.
 */
public abstract class ADomainObject<D extends Mediator> implements IDomainObject<D>, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient D d_domain;

    @Override
    public D getDomain() {
        return d_domain;
    }

    @Override
    public void setDomain(D domain) {
        d_domain = domain;
    }

    /** Holds back the change notices of the domain until {@link #resumeUpdates()}. */
    public void pauseUpdates() {
        if (d_domain != null)
            d_domain.getEvents().pause();
    }

    /** Lets the held notices go; true when they were sent. */
    public boolean resumeUpdates() {
        return d_domain != null && d_domain.getEvents().resume();
    }

    /** Reports that this object changed; false when it has no domain. */
    public boolean changedEvt(Object... changes) {
        if (d_domain == null)
            return false;
        d_domain.getEvents().changed(this, changes);
        return true;
    }

    /** Reports that obj was added to the domain. */
    public boolean addedEvt(Object obj) {
        if (d_domain == null)
            return false;
        d_domain.getEvents().added(obj);
        return true;
    }

    /** Reports that obj was removed from the domain. */
    public boolean removedEvt(Object obj) {
        if (d_domain == null)
            return false;
        d_domain.getEvents().removed(obj);
        return true;
    }

    /** A copy that belongs to no domain. */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            ADomainObject<D> c = (ADomainObject<D>) super.clone();
            c.d_domain = null;
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
