// Small replacement of the vendor class thunderheadeng.scene3d.navtools.IToolController, written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import thunderheadeng.animate.IAnimSession;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.guiStatusMessage;
import thunderheadeng.gui.tool.IDeviceManager;
import thunderheadeng.gui.tool.Tool;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.util.TypedProp;

/** What a view offers its cursor tools. */
public interface IToolController {
    /** Scenes the tools draw into (3D and 2D); entries may be null. */
    ModelScene[] getToolScenes();

    <T> T getPreference(TypedProp<T> pref);

    /** The picker tools snap with; may be null. */
    GeomPicker getSnapper();

    ColorMgr getColors();

    Component getRenderComp();

    guiStatusMessage getStatusMessage();

    Unit[] getLengthUnits();

    IAnimSession getAnimSession();

    IDeviceManager getDevices();

    /** Ends a tool; true when it was ended. */
    boolean endTool(Tool tool, boolean cancelled);

    void backgroundTaskStarted(Runnable cancel);

    void backgroundTaskEnded(Runnable cancelOp);
}
