/*
 * Keeps one clipping region per floor and turns floor visibility into cull boxes on every import
 * scene; it builds no displays of its own. The constructor and updateAll ask the floor data for a
 * ConvexHull per floor and store each in d_floorCRMap. updateClipVisibility then adds the hull of
 * each visible floor to every scene and removes the hull of each hidden one. When no floor is
 * visible at all, it adds ConvexHull.ACCEPT_NONE instead. update rebuilds everything when floors
 * are added, removed or otherwise changed, and only toggles cull boxes when visibility alone
 * changed.
 */
package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.scene3d.IDisplayMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.EmptyTransformPreview;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.LinkedIdentityHashMap;

public class FloorDispMgr implements IMerlinDispMgr<Floor> {

    private final MerlinData d_data;
    /**
     * Scenes whose geometry is culled; every cull box change is applied to each of them.
     */
    private final Collection<ModelScene> d_importScenes;

    /**
     * Keyed by identity, so floors that compare equal by equals() still keep separate hulls;
     * removeFloorClipRegions relies on this map to know which hulls are in the scenes.
     */
    private final Map<Floor, ConvexHull> d_floorCRMap = new LinkedIdentityHashMap<>();
    
    public FloorDispMgr(MerlinData data, Collection<ModelScene> importScenes) {
        this.d_data = data;
        this.d_importScenes = importScenes;
        // Cull boxes are pushed as soon as the manager exists, so d_importScenes must be assigned
        // before this call.
        addFloorClipRegions(getAllFloors());
    }

    private Collection<Floor> getAllFloors() {
        return d_data.floors.getMembers(Floor.class);
    }

    @Override
    public Predicate<Floor> getFilter() {
        // Every Floor instance counts as managed.
        return Filters.acceptAll();
    }

    @Override
    public Class<Floor> getType() {
        return Floor.class;
    }

    @Override
    public void update(Events events) {
        for (EventChannel<? extends Floor> channel : events.getAffectedChannels(Floor.class)) {
            // Any added or removed floor, or any change other than visibility or an active-floor
            // switch, may alter clipping regions, so all hulls are recomputed.
            if (   channel.hasAddedObjs() 
                || channel.hasRemovedObjs()
                || !channel.getChangedNotOfType(MerlinData.VISIBILITY, FloorComposite.ACTIVE_FLOOR_CHANGED).isEmpty()) {
                updateAll();
            } else {
                // Only visibility changed here, so the stored hulls stay valid and are just added
                // to or removed from the scenes.
                updateClipVisibility(channel.getChangedObjs(MerlinData.VISIBILITY));
            }
        }
    }

    /**
     * Floor visibility is handled through cull boxes in update, so nothing is done here.
     */
    @Override
    public void updateVisibility(Collection<? extends Floor> objs) {
        
    }

    @Override
    public void updateAll() {
        // The keys are copied because removeFloorClipRegions removes entries from this map while
        // it walks the collection.
        removeFloorClipRegions(new ArrayList<>(d_floorCRMap.keySet()));
        addFloorClipRegions(getAllFloors());
        updateClipVisibility(getAllFloors());
    }
    
    private void addFloorClipRegions(Collection<? extends Floor> floorsSet) {
        Floor[] floors = floorsSet.toArray(new Floor[floorsSet.size()]);
        // The returned hulls are matched to the floors by index, so the array must hold at least
        // one hull per floor in the same order.
        ConvexHull[] hulls = d_data.floors.getClippingRegions(floors);
        for (int m = 0; m < floors.length; m++) {
            d_floorCRMap.put(floors[m], hulls[m]);
        }
        // Storing a hull does not touch the scenes; this call adds the hulls of visible floors.
        updateClipVisibility(floorsSet);
    }

    private void removeFloorClipRegions(Collection<? extends Floor> floors) {
        for (Floor floor : floors) {
            // Floors without a stored hull are skipped.
            ConvexHull ch = d_floorCRMap.remove(floor);
            if (ch != null) {
                removeCullBox(ch);
            }
        }
    }

    @Override
    public ITransformPreview getTransformPreview(IDisplayMgr<? super Floor> copyMgr, Collection<? extends Floor> objs, boolean copyMode) {
        return EmptyTransformPreview.INSTANCE;
    }

    /**
     * For example, with floor A visible and floor B hidden, A's hull is added, B's is removed, and
     * ACCEPT_NONE is removed; with both hidden, ACCEPT_NONE is added.
     */
    private void updateClipVisibility(Collection<? extends Floor> floors) {
        for (Floor floor : floors) {
            ConvexHull ch = d_floorCRMap.get(floor);
            if (ch != null) {
                if (floor.isVisible()) {
                    addCullBox(ch);
                } else {
                    removeCullBox(ch);
                }
            }
        }
        
        // special case -- no floor is visible, so cull everything
        boolean anyVis = false;
        // Checks all floors, not just the ones passed in, since one hidden floor does not mean
        // none are visible.
        for (Floor floor : d_data.floors.getMembers(Floor.class)) {
            if (floor.isVisible()) {
                anyVis = true;
                break;
            }
        }
        if (!anyVis) {
            addCullBox(ConvexHull.ACCEPT_NONE);
        } else {
            removeCullBox(ConvexHull.ACCEPT_NONE);
        }
    }

    private void addCullBox(ConvexHull ch) {
        for (ModelScene ms : d_importScenes) {
            ms.addCullBox(ch);
        }
    }
    
    private void removeCullBox(ConvexHull ch) {
        for (ModelScene ms : d_importScenes) {
            ms.removeCullBox(ch);
        }
    }

    /**
     * No floor displays exist, so the scene queries report nothing and the display lifecycle calls
     * do nothing.
     */
    @Override
    public void getScenes(Consumer<ModelScene> scenes) {
    }

    @Override
    public void getScenes(Floor obj, Consumer<ModelScene> scenes) {
    }

    @Override
    public void removeAll() {
    }

    @Override
    public void addDisplays(Collection<? extends Floor> objs) {
    }

    @Override
    public void updateDisplays(Collection<? extends Floor> objs) {
    }

    @Override
    public void removeDisplays(Collection<? extends Floor> objs) {
    }

    @Override
    public void removeFromScene(Collection<? extends Floor> obj) {
    }

    @Override
    public void addToScene(Collection<? extends Floor> obj) {
    }
}
