package merlin.actions.copypaste;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;

/**
 * What a paste handler learned about an object before the paste: whether pasted geometry would
 * land on existing geometry (so the user is asked for an offset), and the offset to apply.
 */
public class PasteHints {
    /** True when the pasted geometry overlaps existing geometry, so the user should give a move. */
    public boolean geomTransformShouldPrompt = false;
    /** The move applied to pasted geometry; none unless the user gives one. */
    public TransformInfo geomTransform = TransformUtil.IDENTITY_INFO;
}
