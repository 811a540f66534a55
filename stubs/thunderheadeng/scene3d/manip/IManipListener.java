// Small replacement of the vendor class thunderheadeng.scene3d.manip.IManipListener, written from its callers.
package thunderheadeng.scene3d.manip;

/** Hears of handle manipulations starting, changing and ending. */
public interface IManipListener {
    void manipChanged(ManipEvent evt);
}
