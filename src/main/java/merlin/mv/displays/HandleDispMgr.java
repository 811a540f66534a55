/*
 * Shows manipulator HandleGroups in a single handle scene, reusing GeomDispMgr.Display, and offers
 * no transform preview.
 */
package merlin.mv.displays;

import java.util.Collection;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.DefSceneFinder;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.manip.HandleGroup;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;

public class HandleDispMgr extends AMerlinDispMgr<HandleGroup, GeomDispMgr.Display> {

    public HandleDispMgr(MerlinData md, ModelScene handleScene) {
        super(md, HandleGroup.class, new DefSceneFinder(handleScene));
    }

    @Override
    protected GeomDispMgr.Display createDisplay(HandleGroup obj, boolean visible, boolean selected) {
        // No ModelView is passed in, so display properties are taken from the application's model
        // view each time a display is created.
        MerlinDispProps dispProps = MerlinApp.getApp().getModelView().getDisplayProps();
        GeomDispMgr.Display disp = new GeomDispMgr.Display(dispProps, obj);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }
    
    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super HandleGroup> copyMgr, Collection<? extends HandleGroup> objs, boolean copyMode) {
        // Handles are not previewed when transformed or copied.
        return EmptyTransformPreview.INSTANCE;
    }
}
