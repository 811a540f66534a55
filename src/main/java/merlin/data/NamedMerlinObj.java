/*
 * Holds a mutable name for a Merlin object, fires a change event whenever it is set, and gives
 * subclasses hash and equality helpers that depend only on that name.
 */
package merlin.data;

import merlin.util.MerlinUtil;

import thunderheadeng.util.theUtil;

public class NamedMerlinObj
        extends AMerlinObj
        implements INamed {
    static final long serialVersionUID = 1L;

    // <editor-fold defaultstate="collapsed" desc="static fields">
    public static final Object NAME = "NamedMerlinObj.NAME";
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="fields">
    private String d_name;
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="constructors">
    public NamedMerlinObj() {
        this("");
    }

    public NamedMerlinObj(String name) {
        d_name = name;
    }

    // </editor-fold>


    protected int surrogateHashCodeHelper() {
        int hash = 7;
        // The hash depends on the name alone, matching surrogateEqualsHelper, so two objects both
        // named "A" hash alike.
        hash = 31 * hash + theUtil.hashCode(getName());
        return hash;
    }

    protected boolean surrogateEqualsHelper(Object obj) {
        if(obj == this) { return true; }
        if(!(obj instanceof NamedMerlinObj)) { return false; }
        final NamedMerlinObj nobj = (NamedMerlinObj)obj;
        // Throws NullPointerException if this object's name is null; the other object's name may
        // be null.
        return getName().equals(nobj.getName());
    }


    // <editor-fold defaultstate="collapsed" desc="name">
    @Override
    public String getName() {
        return d_name;
    }

    public String getSetName() {
        return d_name;
    }

    @Override
    public void setName(String name) {
        d_name = name;
        // The event fires even when the new name equals the old one.
        changedEvt();
    }

    @Override
    public boolean isSetNameSupported() {
        // Renaming is offered only when MerlinUtil.isNonRoot reports true for this object.
        return MerlinUtil.isNonRoot(this);
    }

    @Override
    public String toString() {
        return super.toString() + ": " + d_name;
    }
    // </editor-fold>


}
