// Small replacement of the vendor class thunderheadeng.scene3d.navtools.NavtoolUtil, written from its callers.
package thunderheadeng.scene3d.navtools;

/** Ready-made combinations of tool functions. */
public class NavtoolUtil {
    private NavtoolUtil() {
    }

    /**
     * 3D navigation: left drag orbits, a left or right click selects, the middle button pans, a
     * right drag and the wheel zoom.
     */
    public static CompositeFunc<CursorTool> newCompositeNav3DTool(IToolFunction<?> orbit, IToolFunction<?> zoom,
            IToolFunction<?> drag, IToolFunction<?> select) {
        return new CompositeFunc<>(select, select, orbit, drag, zoom, zoom);
    }

    /** A drawing function with panning on the middle button and zoom on the wheel. */
    public static CompositeFunc<CursorTool> newPannableDrawTool(IToolFunction<?> func) {
        return new CompositeFunc<>(func, func, null, new DragFunc(), func, new ZoomFunc());
    }
}
