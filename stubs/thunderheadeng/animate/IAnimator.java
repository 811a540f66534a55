// Small replacement of the vendor class thunderheadeng.animate.IAnimator, written from its callers.
package thunderheadeng.animate;

/** Something an animation clock drives. */
public interface IAnimator {
    /** Advances by the real time elapsed since the last tick. */
    void tick(double elapsedSeconds);
}
