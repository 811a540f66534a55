/*
 * Shows any geometry source type as a GeomDisplay subclass, drawn with the model view's shared
 * display properties. Per-object event handling comes from the base manager. On top of that,
 * update rebuilds all displays when the edge-error or face-error display preference changes. When
 * both managers involved in a transform preview are GeomDispMgrs, it builds a
 * GeomDispTransformPreview whose hook copies or hides visibility and selection and installs
 * per-display transform animations. Otherwise it falls back to the inherited preview.
 */
package merlin.mv.displays;

import java.util.Collection;
import java.util.function.Function;

import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.INativeDisplayProps;
import thunderheadeng.scene3d.nativebuffered.PrimTransformAnim;
import thunderheadeng.scene3d.transformpreview.GeomDispTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Pair;

public class GeomDispMgr<T extends IMerlinGeomSrc> extends AMerlinDispMgr<T, GeomDispMgr.Display> {
    
    private final ModelView d_mv;

    public GeomDispMgr(MerlinData data, ModelView mv, Class<T> type, ISceneProvider<T> sceneFinder) {
        super(data, type, sceneFinder);
        this.d_mv = mv;
    }
    
    public ModelView getMV() {
    	return d_mv;
    }

    @Override
    protected Display createDisplay(T obj, boolean visible, boolean selected) {
        // Each display is built with the model view's display properties.
        Display disp = new Display(d_mv.getDisplayProps(), obj);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

    @Override
    public void update(Events events) {
        // The base update runs first so object events are applied before the preference check
        // below.
        super.update(events);

        boolean updateAll = false;
        // Preference changes are read from the MerlinData event record.
        IEventRecord<MerlinData> mdevts = events.getEvents(MerlinData.class);
        if (   mdevts.containsChange(MerlinPrefs.DISPLAY_EDGE_ERROR) 
            || mdevts.containsChange(MerlinPrefs.DISPLAY_FACE_ERROR)) {
            updateAll = true;
        }

        if (updateAll) {
            updateAll();
        }
    }

    public static class Display extends GeomDisplay implements IMerlinDisplay {

        private static final long serialVersionUID = -6899524597127125577L;

        public Display(INativeDisplayProps dispProps, IDisplayableGeomSrc source) {
            // Each display starts with the identity animation, so it is drawn untransformed until
            // a preview sets another one.
            super(dispProps, source, GeomDispTransformPreview.IDENTITY_ANIM);
        }
    }
    
    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super T> copyMgr, Collection<? extends T> objs, boolean copyMode) {
        // Another kind of manager has no Display type to pair with, so the inherited preview is
        // used.
        if (!(copyMgr instanceof GeomDispMgr)) {
            return super.getTransformPreview(copyMgr, objs, copyMode);
        }
        
        // The cast is checked only against GeomDispMgr; the type argument is taken on trust.
        return new GeomDispTransformPreview(this, (GeomDispMgr<T>)copyMgr, objs, copyMode, 
                new GeomDispTransformPreview.IAppHook<T, Display>() {

                    @Override
                    public void copyVis(IDisplayMgr<T> srcMgr, IDisplayMgr<T> destMgr, Collection<Pair<Display, Display>> displays) {
                        for (Pair<Display, Display> entry : displays) {
                            // Copies visibility and selection from the first display of each pair
                            // onto the second.
                            entry.v2.setVisible(entry.v1.isVisible());
                            entry.v2.setSelected(entry.v1.isSelected());
                        }
                    }

                    @Override
                    public void hide(IDisplayMgr<T> mgr, Collection<? extends Display> cdisps) {
                        for (Display cdisp : cdisps) {
                            // Selection is cleared as well, so a hidden display is never left
                            // selected.
                            cdisp.setVisible(false);
                            cdisp.setSelected(false);
                        }
                    }

                    @Override
                    public Display getDisplay(IDisplayMgr<T> mgr, T obj) {
                        // Assumes the hook is only ever given GeomDispMgr instances.
                        return ((GeomDispMgr<T>)mgr).getDisplay(obj);
                    }

                    @Override
                    public void setDispAnim(IDisplayMgr<T> mgr, Collection<? extends Display> displays, 
                            Function<Display, PrimTransformAnim> anims) {
                        for (Display disp : displays) {
                            // The animation function is applied once per display.
                            disp.setTransformAnim(anims.apply(disp));
                        }
                    }

                    @Override
                    public void transformUpdated(IDisplayMgr<T> mgr) {
                        
                    }
                });
    }
}
