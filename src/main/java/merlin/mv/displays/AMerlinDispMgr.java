/*
 * Keeps one display per data object of a given type, in an identity-keyed map, and keeps the
 * scenes in step with that map. update takes the events for the type that pass the filter and
 * applies them in order. It creates displays for added objects and puts each into the scenes whose
 * filter accepts it, then drops removed objects from the map and from the possible scenes. It then
 * refreshes changed displays and rechecks visibility if a display filter for this type changed.
 * Visibility and selection come from the data model; subclasses supply createDisplay.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.DisplayFilter;
import merlin.data.MerlinData;
import merlin.mv.displays.scenefinders.ISceneProvider;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

//===========================================================================

/**
 * Base implementation for a class of render-side display managers.
 */
//TODO:make thread safe!
public abstract class AMerlinDispMgr<MerlinT,DispT extends IMerlinDisplay>
        implements IMerlinDispMgr<MerlinT>{

    private final MerlinData d_md;

    private final Class<MerlinT> d_type;
    private final Predicate<MerlinT> d_filter;
    private final ISceneProvider<MerlinT> d_sceneFinder;
    /**
     * Keys compare by identity, so two equal but distinct data objects get separate displays.
     */
    private Map<MerlinT,DispT> d_dispMap=new LinkedIdentityHashMap<>();//assume identity for data

    public AMerlinDispMgr(MerlinData md,
            Class<MerlinT> type,ISceneProvider<MerlinT> sceneFinder){
        // Uses a filter that accepts every object of the type.
        this(md,type,Filters.acceptAll(),sceneFinder);
    }

    public AMerlinDispMgr(MerlinData md,Class<MerlinT> type,
            Predicate<MerlinT> filter,
            ISceneProvider<MerlinT> sceneFinder){
        d_md=md;
        d_sceneFinder=sceneFinder;
        d_type=type;
        d_filter=filter;
    }

    public ISceneProvider<MerlinT> getSceneProvider(){
        return d_sceneFinder;
    }

    @Override
    public void getScenes(Consumer<ModelScene> scenes){
        d_sceneFinder.getPossibleScenes().forEach(scenes);
    }
    
    @Override
    public void getScenes(MerlinT obj,Consumer<ModelScene> scenes){
        // A null scene means the object belongs to no scene, and the consumer is not called.
        final ModelScene scene=d_sceneFinder.getScene(obj);
        if(scene!=null)
            scenes.accept(scene);
    }

    public MerlinData getData(){
        return d_md;
    }

    @Override
    public Class<MerlinT> getType(){
        return d_type;
    }

    protected abstract DispT createDisplay(MerlinT obj,boolean visible,
            boolean selected);

    @Override
    public Predicate<MerlinT> getFilter(){
        return d_filter;
    }

    /**
     * A display may give several displayables; they are collected into one flat list in display
     * order.
     */
    protected List<IDisplayable> getDisplays(Collection<DispT> disps){

        List<IDisplayable> displays=new ArrayList<>(disps.size());
        for(DispT obj:disps){
            displays.addAll(Arrays.asList(obj.getDisplayObjs()));
        }
        return displays;
    }

    protected void addDisplays(ModelScene scene,Collection<? extends MerlinT> objs,
            Collection<DispT> disps){
        
        scene.addObjects(getDisplays(disps));
    }

    protected void removeDisplays(ModelScene scene,Collection<DispT> disps){
        scene.removeObjects(getDisplays(disps));
    }

    @Override
    public void updateAll(){
        updateDisplays(getObjs());
    }

    public DispT getDisplay(MerlinT obj){
        return d_dispMap.get(obj);
    }

    public Collection<DispT> getDisplays(){
        return d_dispMap.values();
    }

    public Collection<MerlinT> getObjs(){
        return d_dispMap.keySet();
    }

    @Override
    public void update(Events events){

        // Only objects that pass d_filter are handled, so objects it rejects never get displays.
        IEventRecord<MerlinT> oevts=
                events.getEvents(getType()).filter(d_filter);

        // Adds run before removals and updates, so an object added and changed in the same batch
        // is already in the map when updateDisplays looks it up.
        addDisplays(oevts.getAddedObjs());
        removeDisplays(oevts.getRemovedObjs());
        updateDisplays(oevts);
        updateVisIfModified(events);
    }

    /**
     * True when any affected display-filter channel lists a class that is this type or one of its
     * supertypes; a change listed under Object would match every manager.
     */
    private boolean testUpdateVis(Events events){
        for(EventChannel<? extends DisplayFilter> channel:
                events.getAffectedChannels(DisplayFilter.class)){
            final Set<Object> changedTypes=channel.getChanges();
            for(Object type:changedTypes){
                if(type instanceof Class<?> &&
                        ((Class<?>)type).isAssignableFrom(getType())){
                    return true;
                }
            }
        }
        return false;
    }
    
    public void updateVisIfModified(Events events){
        if(testUpdateVis(events))
            updateVisibility(getObjs());
    }
    
    @Override
    public void addDisplays(Collection<? extends MerlinT> objs){

        if(objs.isEmpty())
            return;

        // Each scene gets only the objects its filter accepts; an object that no scene accepts
        // gets no display and stays out of the map.
        for(ModelScene scene:d_sceneFinder.getPossibleScenes()){
            
            final Collection<MerlinT> sobjs=
                    theUtil.filter(objs,getType(),
                            d_sceneFinder.getFilter(scene));
            
            final List<DispT> displays=new ArrayList<>(sobjs.size());
            for(MerlinT obj:sobjs){
                assert !d_dispMap.containsKey(obj);
                
                // Initial visibility and selection are read from the data model when the display
                // is created.
                final DispT disp=createDisplay(obj,isVisible(obj),isSelected(obj));
                d_dispMap.put(obj,disp);
                displays.add(disp);
            }
            addDisplays(scene,sobjs,displays);
        }
    }

    @Override
    public void removeDisplays(Collection<? extends MerlinT> objs){

        if(objs.isEmpty())
            return;

        // Entries leave the map first, and unknown objects are skipped. The collected displays are
        // then removed from every possible scene, including scenes that never held them.
        final List<DispT> disps=new ArrayList<>(objs.size());
        for(MerlinT obj:objs){
            final DispT disp=d_dispMap.remove(obj);
            assert disp!=null;
            if(disp!=null)
                disps.add(disp);
        }

        for(ModelScene scene:d_sceneFinder.getPossibleScenes()){
            removeDisplays(scene,disps);
        }
    }

    @SuppressWarnings("unchecked")
    protected void updateDisplays(IEventRecord<? extends MerlinT> events){

        //if there is a change to a select/vis we only care about updating
        //those that aren't being updated in "general"
        Set<? extends MerlinT> visObjs=
                events.getChangedObjs(MerlinData.VISIBILITY);
        Set<? extends MerlinT> selObjs=
                events.getChangedObjs(MerlinData.SELECTION_CHANGED);
        Set<? extends MerlinT> genObjs=
                events.getChangedNotOfType(MerlinData.SELECTION_CHANGED,
                        MerlinData.VISIBILITY);

        // Objects with a general change are dropped from the visibility and selection sets,
        // because updateDisplay already reapplies both. For example, visibility {a,b} with general
        // {b} leaves {a}. New sets are built, so the event sets are left as they were.
        if(!genObjs.isEmpty()){
            Set<MerlinT> tobjs=new LinkedIdentityHashSet<>(visObjs);
            tobjs.removeAll(genObjs);
            visObjs=tobjs;
            tobjs=new LinkedIdentityHashSet<>(selObjs);
            tobjs.removeAll(genObjs);
            selObjs=tobjs;
        }

        updateVisibility(visObjs);
        updateSelection(selObjs);
        // Set is not an IEventRecord, so this call goes to the Collection overload.
        updateDisplays(genObjs);
    }

    @Override
    public void updateDisplays(Collection<? extends MerlinT> objs){

        for(MerlinT obj:objs){
            final DispT disp=getDisplay(obj);
            // Objects without a display, such as those no scene accepted, are skipped.
            if(disp!=null)
                updateDisplay(obj,disp);
        }
    }

    /**
     * Refreshes the content first, then reapplies selection and visibility from the data model.
     */
    protected void updateDisplay(MerlinT obj,DispT disp){
        disp.update();
        updateSelection(obj,disp);
        updateVisibility(obj,disp);
    }

    @Override
    public void updateVisibility(Collection<? extends MerlinT> objs){

        for(MerlinT obj:objs){
            final DispT display=getDisplay(obj);
            if(display!=null)
                updateVisibility(obj,display);
        }
    }

    protected void updateVisibility(MerlinT obj,DispT display){
        display.setVisible(isVisible(obj));
    }

    protected boolean isVisible(MerlinT obj){
        return d_md.isVisible(obj);
    }

    protected void updateSelection(Collection<? extends MerlinT> objs){

        for(MerlinT obj:objs){
            final DispT display=getDisplay(obj);
            if(display!=null)
                updateSelection(obj,display);
        }
    }

    protected void updateSelection(MerlinT obj,DispT display){
        display.setSelected(isSelected(obj));
    }

    protected boolean isSelected(MerlinT obj){
        
        // An object counts as selected when it is selected directly or by proxy.
        return d_md.selection.isSelected(obj)||
                d_md.selection.isProxySelected(obj);
    }

    @Override
    public void removeAll(){
        // The keys are copied first because removeDisplays removes entries from the map while it
        // loops.
        removeDisplays(new ArrayList<>(getObjs()));
    }
    
    /**
     * Unlike addDisplays, this only looks up existing displays and creates none; objects that pass
     * the scene filter but are not in the map are skipped.
     */
    protected List<DispT> getDisplays(ModelScene scene,
            Collection<? extends MerlinT> objs){

        final Collection<MerlinT> sobjs=
                theUtil.filter(objs,getType(),d_sceneFinder.getFilter(scene));

        final List<DispT> displays=new ArrayList<>(sobjs.size());
        for(MerlinT obj:sobjs){
            
            final DispT disp=d_dispMap.get(obj);
            if(disp!=null)
                displays.add(disp);
        }
        return displays;
    }
    
    @Override
    public void removeFromScene(Collection<? extends MerlinT> objs){
        
        for(ModelScene scene:d_sceneFinder.getPossibleScenes()){
            // Takes displays out of the scenes but keeps them in the map, so addToScene can put
            // the same displays back.
            removeDisplays(scene,getDisplays(scene,objs));
        }
    }

    @Override
    public void addToScene(Collection<? extends MerlinT> objs){
        
        for(ModelScene scene:d_sceneFinder.getPossibleScenes()){
            addDisplays(scene,objs,getDisplays(scene,objs));
        }
    }
}
