package merlin.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.scene3d.manip.ManipMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.transform.ITransformMgr;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Controls the view state of the manip tool. The objects defined by the
 * current selection can be manipulated using a graphical manip tool. It is
 * optionally possible to apply this transformation in copy mode, where numCopies
 * separate new objects, with differing transformations applied, will be created.
 */
public abstract class ATransformManip extends MerlinProps implements ITransformMgr
{
    public static final Object SEL_CHANGED="ATransformManip.SEL_CHANGED";

    public static final Object OBJS_TRANSFORMED="ATransformManip.OBJS_TRANSFORMED";

    public static final Object CANCELLED="ATransformManip.CANCELLED";

    public static final Object TRANSFORM_CHANGED="ATransformManip.TRANSFORM_CHANGED";

    public static final Object COPY_MODE_CHANGED="ATransformManip.COPY_MODE_CHANGED";

    public static final Object RANDOMIZE_COPIES="RANDOMIZE_COPIES";

    // model view reference
    private final ModelView d_mv;

    // current selection
    private Collection<? extends IMerlinObj> d_selection=Collections.emptySet();

    // current transformation action basis, used to determine the dofs
    private Set<IMerlinGeomSrc> d_flattenedSel=Collections.emptySet();

    // copy mode is enabled
    private boolean d_copyModeEnabled=false;

    // copy mode number of copies
    private int d_copies=1;

    // copies are automatically randomized
    private boolean d_randomizeCopies=true;

    // the current DOF
    private final CachedValue<IDOF> d_dof=new CachedValue<>();

    // the current transformation
    private IntFunction<ITransform> d_getXform=i -> TransformUtil.IDENTITY;

    // whether a non-identity transformation is currently applied
    private final CachedValue<Boolean> d_isTransforming=new CachedValue<>();

    private final CachedValue<Boolean> d_canTransform=new CachedValue<>();

    // the current transform preview
    private ITransformPreview d_xformPreview;

    // the global display mgr for the current setup
    private final GlobalDisplayMgr d_dispMgr;

    // the global display manager that the transform preview objects will be put into
    private final GlobalDisplayMgr d_xformDispMgr;

    protected abstract void reset();

    /**
     * The action name of applying this transform, used for undo functionality.
     *
     * @return
     */
    protected abstract String getActionName();

    /**
     * Creates the tool.
     *
     * @param mv
     */
    public ATransformManip(ModelView mv,
                           GlobalDisplayMgr dispMgr,
                           GlobalDisplayMgr xformDispMgr)
    {
        d_dispMgr=dispMgr;
        d_mv=mv;
        d_xformDispMgr=xformDispMgr;
    }

    @Override
    public void activate()
    {
        // Paused so that resetting the copy settings and loading the new selection apply as one
        // change.
        pause();
        setCopyMode(false);
        setNumCopies(1);

        MerlinData md=MerlinApp.getApp().getData();
        final Collection<? extends IMerlinObj> sel=TransformAction.getValidObjs(md);

        setSelection(sel);
        resume();
    }

    @Override
    public void deactivate()
    {
        setSelection(Collections.emptyList());
    }

    /**
     * Sets the selection of the manip.
     *
     * @param objs
     */
    public void setSelection(Collection<? extends IMerlinObj> objs)
    {
        // If the lock is already held, for example during a nested update, the selection change is
        // ignored.
        if(!lock())
            return;
        d_selection=objs;
        // The identity set of flattened geometry drives the DOF and the per-object transform
        // check, so both caches are cleared and any preview ends.
        d_flattenedSel=new IdentityHashSet<>(TransformAction.getGeom(MerlinApp.getAppData(),objs));
        d_isTransforming.clear();
        d_dof.clear();
        endPreview();
        firePropChanged(SEL_CHANGED);
        release();
    }

    /**
     * Gets the selection of the manip.
     *
     * @return
     */
    public Collection<? extends IMerlinObj> getSelection()
    {
        return d_selection;
    }

    /**
     * Sets the total number of copies to apply the current transformation to.
     * Must be at least one.
     *
     * @param numCopies the number of total copies.
     */
    public void setNumCopies(int numCopies)
    {
        if(d_copies != numCopies && lock())
        {
            // The assert runs only after the value is already known to differ, so asking for the
            // current value is a no-op even when it is invalid.
            assert numCopies>=1;
            d_copies=numCopies;
            firePropChanged(COPY_MODE_CHANGED);
            release();
        }
    }

    /**
     * Get the total number of copies to take.
     *
     * @return
     */
    public int getNumCopies()
    {
        return d_copies;
    }

    /**
     * Determine whether or not copy mode is enabled.
     *
     * @return
     */
    public boolean getCopyMode()
    {
        return d_copyModeEnabled;
    }

    /**
     * Sets the copy mode - determines if the transformation should be performed
     * on the selected objects, or performed on copies of the selected objects.
     *
     * @param copyMode whether or not to enable copy mode.
     */
    public void setCopyMode(boolean copyMode)
    {
        if(copyMode!=d_copyModeEnabled && lock())
        {
            d_copyModeEnabled=copyMode;
            // Entering copy mode never leaves the count below one.
            if(d_copyModeEnabled && d_copies<1)
                d_copies=1;
            if(d_xformPreview!=null)
            {
                d_xformPreview.setCopyMode(copyMode);
            }
            firePropChanged(COPY_MODE_CHANGED);
            release();
        }
    }

    /**
     * Sets the randomization mode - determines if the copied objects should have
     * their seeds randomized for replicates. Doesn't do anything if copies aren't being made.
     *
     * @param randomize
     */
    public void setRandomizeCopies(boolean randomize)
    {
        if(d_randomizeCopies!=randomize && lock())
        {
            d_randomizeCopies=randomize;
            firePropChanged(RANDOMIZE_COPIES);
            release();
        }
    }

    /**
     * Returns the randomization mode - determines if copies of the selected object will randomized.
     * Only applicable in copy mode.
     *
     * @return
     */
    public boolean getRandomizeCopies()
    {
        return d_randomizeCopies;
    }

    /**
     * Cancels the current transformation.
     */
    public void cancel()
    {
        localReset();
        firePropChanged(CANCELLED);
    }

    /**
     * Returns the transform to identity and drops cached state before the subclass reset and
     * preview teardown.
     */
    private void localReset()
    {
        //clear dof and the transformation mods.
        d_dof.clear();
        d_getXform=i -> TransformUtil.IDENTITY;
        d_canTransform.clear();
        d_isTransforming.clear();
        reset();
        endPreview();
    }

    private void endPreview()
    {
        for(IMerlinDispMgr<?> dm : d_xformDispMgr.getManagers())
        {
            dm.removeAll();
        }

        // Scene transforms are cleared even when no preview exists.
        applyToScenes(scene -> scene.setTransform(null));

        if(d_xformPreview!=null)
        {
            // Manip handles hidden while the preview began are shown again.
            d_mv.setVisible(
                ManipMgr.FILTER_TYPE, true, false
            );
            d_xformPreview.end();
            d_xformPreview=null;
        }
    }

    /**
     * Transforms with appropriate undo action.
     *
     * @param postOp runs after the transformation
     * has been comitted and applied.
     */
    public void commit(Runnable postOp)
    {
        transform(Application.getApp().getActiveFrame(),postOp);
    }

    /**
     * Transforms with appropriate undo action.
     *
     * @param c
     * @param postOp runs after the transformation
     * has been comitted and applied.
     */
    public void transform(Component c, Runnable postOp)
    {
        // An empty selection skips the undo operation but still runs postOp.
        if(d_selection.isEmpty())
        {
            //The selection is empty just remove the dof stuff
            localReset();
            postOp.run();
            return;
        }

        // Zero copies means the selection itself is transformed, which still needs one transform,
        // at index 0.
        int numCopies=getCopyMode() ? getNumCopies() : 0;
        TransformInfo[] xforms=new TransformInfo[numCopies>0 ? numCopies : 1];
        for(int m=0; m<xforms.length; ++m)
        {
            xforms[m]=d_getXform.apply(m).getInfo();
        }

        String actionName=getActionName();
        // The selection and flags are copied now, because the operation may run after they change.
        List<IMerlinObj> objs=new ArrayList<>(d_selection);
        boolean randomizeCopies=d_randomizeCopies;

        AMerlinOp op=new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData data)
            {
                try(MerlinData.WriteLock lock=data.lockWrite())
                {
                    // compute the undo name string
                    String name=numCopies>0 ? Intl.intl("Copy")+"/"+actionName : actionName;

                    Undo.begin(name);
                    Undo.insertUndoEntry_restoreSelection(data);

                    List<EgressRoom> newRooms=new ArrayList<>();

                    List<List<IMerlinObj>> copies=TransformAction.transform(
                        MerlinApp.getApp(),
                        data,
                        newRooms::add,
                        objs,
                        numCopies,
                        xforms);

                    // Only copies get new seeds, and only elements MerlinUtil.canRandomize
                    // accepts.
                    if(numCopies > 0 && randomizeCopies)
                    {
                        for(List<IMerlinObj> objs : copies)
                            for(ICompElement obj : MerlinUtil.flatten(objs,ICompElement.class,MerlinUtil::canRandomize))
                                obj.setProp(MerlinData.SEED,MerlinUtil.newSeed());
                    }

                    // Topology is updated before new rooms are cleaned up, and both finish before
                    // the undo step closes.
                    data.updateTopology();
                    newRooms.forEach(EgressRoom::cleanupModel);
                    
                    Undo.end(data);
                }
                // Reset happens after the write lock is released, so listeners see the committed
                // data.
                ATransformManip.this.localReset();
                postOp.run();
                ATransformManip.this.firePropChanged(OBJS_TRANSFORMED);
            }
        };

        UIHook.run(c,"ATransformManip.transform",op,UIHook.RETAIN_MODELESS_OPS);
    }

    private void tryBegin()
    {
        // A preview starts only once for a non-identity, invertible transform and lasts until
        // endPreview.
        if(d_xformPreview==null && isTransforming() && isTransformValid())
        {
            // begin preview
            final Collection<IMutableGeomSrc> previewObjs=new LinkedIdentityHashSet<>(MerlinUtil.flatten(d_flattenedSel,IMutableGeomSrc.class));
            d_mv.setVisible(ManipMgr.FILTER_TYPE,false,false);
            d_xformPreview=d_dispMgr.getTransformPreview(d_xformDispMgr,previewObjs,d_copyModeEnabled);
        }
    }

    /**
     * @return Checks to see if the manip is transforming the object currently.
     */
    public boolean isTransforming()
    {
        // Only transform 0 is checked, so a copy function that is identity at index 0 counts as
        // not transforming.
        return d_isTransforming.get(() -> {
            if(d_selection.isEmpty())
                return false;
            ITransform xform=d_getXform.apply(0);
            return !(xform.isIdentity());
        });
    }

    /**
     * @return Checks to see if the manip is transforming the object currently,
     * for a particular object. This will only be true when a copy mode is not
     * enabled and the object's geometry is selected.
     */
    public boolean isTransforming(Object obj)
    {
        // In copy mode the originals stay in place, so no object is reported as transforming.
        return isTransforming()
               &&
               !getCopyMode()
               &&
               d_flattenedSel.contains(obj);
    }

    /**
     * Gets the proxy source of an object.
     *
     * @param obj
     * @return
     */
    public Object getProxySource(Object obj)
    {
        // A handle of the current manip stands in for the manipulated object; any other object
        // stands for itself.
        if(obj instanceof IHandle)
        {
            ManipMgr manipMgr=d_mv.getManipMgr();
            if(manipMgr.getCurrentHandles().contains(obj))
            {
                return manipMgr.getCurrentManipObj();
            }
        }
        return obj;
    }

    /**
     * Gets the DOF of the current selection.
     *
     * @return
     */
    public IDOF getDOF()
    {
        return d_dof.get(() -> getDOF(d_flattenedSel));
    }

    private static IDOF getDOF(Collection<? extends IMutableGeomSrc> geoms)
    {
        // group the DOFs of every geometry
        Set<IDOF> dofs=new LinkedHashSet<>();
        for(IMutableGeomSrc src : geoms)
        {
            dofs.add(src.getGeom().getDOF());
        }
        // Duplicates are dropped before grouping, while the first-seen order is kept.
        return IDOF.group(dofs);
    }

    /**
     * Transforms objects with a particular xform.
     *
     * @param xform
     */
    public void modify(IntFunction<ITransform> xform)
    {
        // Both caches derive from the transform function, so they are cleared before tryBegin
        // reads them.
        d_getXform=xform;
        d_isTransforming.clear();
        d_canTransform.clear();
        tryBegin();

        if(d_xformPreview!=null)
        {
            // An invalid transform shows the preview at identity instead of applying a singular
            // matrix.
            ITransform xform0=isTransformValid() ? d_getXform.apply(0) : TransformUtil.IDENTITY;
            Matrix4d mat=xform0.toMatrix(false);
            d_xformPreview.setTransform(mat);
            applyToScenes(scene -> scene.setTransform(mat));
        }

        firePropChanged(TRANSFORM_CHANGED);
    }

    private void applyToScenes(Consumer<ModelScene> function)
    {
        for(IMerlinDispMgr<?> dm : d_xformDispMgr.getManagers())
        {
            dm.getScenes(function);
        }
    }

    /**
     *
     * @return true, if the transformation is not the identity and is invertible,
     * otherwise false.
     */
    public boolean isTransformValid()
    {
        return d_canTransform.get(() -> {
            ITransform xform=d_getXform.apply(0);
            return !(xform.isIdentity()) && xform.isInvertible();
        });
    }
}
