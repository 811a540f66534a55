package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.util.BitOptions;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Static wrapper for Subtract Operation
 */
public class SubtractAction {
    /**
     * Option bits may be ORed together; zero means subtract everything from everything, separate
     * rooms and record undo.
     */
    public static final int OPT_EXCLUDE_SUBTRACT_COMPONENTS = 0x01;
    public static final int OPT_NO_SEPARATE_ROOMS = 0x02;
    /**
     * During file load no undo step is recorded.
     */
    public static final int OPT_FILE_LOAD = 0x04;

    //default options are all zeros


    /**
     * 
     * @param app App
     * @param md Model
     * @param options Field of OPT_* constants
     * @param toClean modified objects needing flag cleaning
     * @param subComps rooms to subtract
     */
    public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> toClean, EgressRoom... subComps) {
        // Wraps the array as a list so iteration keeps the given order.
        subtract(app, md, options, toClean, Arrays.asList(subComps));
    }

    public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> toClean, BiConsumer<? super EgressRoom, ? super EgressRoom> toSelect,
            EgressRoom... subComps) {
        subtract(app, md, options, toClean, toSelect, Arrays.asList(subComps));
    }

    /**
     * Subtracts without a selection callback.
     * @param app App
     * @param md Model
     * @param options Field of OPT_* constants
     * @param toClean modified objects needing flag cleaning
     * @param subComps rooms to subtract
     */
    public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> toClean, Collection<EgressRoom> subComps) {
        // Uses a no-op selection callback.
        subtract(app, md, options, toClean,  (keyRoom, childRoom) -> {}, subComps);
    }


    /**
     * Finds the subtraction pairings and performs the subtraction, with a selection callback for cloned objects.
     * @param app App
     * @param md Model
     * @param options Field of OPT_* constants
     * @param toClean modified objects needing flag cleaning
     * @param toSelect    Called to affect the selection after the operation is done, with the parent and any new child that replaced it
     * @param subComps rooms to subtract
     */
    public static void subtract(MerlinApp app, MerlinData md, int options, Consumer<? super EgressRoom> toClean, BiConsumer<? super EgressRoom, ? super EgressRoom> toSelect,
            Collection<EgressRoom> subComps) {
        BitOptions opts = new BitOptions(options);
        
        //Find matches for the subtract operation
        Map<EgressRoom, List<EgressRoom>> subMap = getReplaceMap(app, md, opts, subComps);
        // Nothing overlaps, so no undo step is opened and updates are never paused.
        if (subMap.isEmpty()) {
            return;
        }

        // Updates stay paused until every subtraction is done, so listeners see one combined
        // change.
        md.pauseUpdates();

        if (!opts.get(OPT_FILE_LOAD)) {
            Undo.begin(Intl.intl("Subtract"));
        }
        performSubtract(subComps, subMap, opts, md, toClean, toSelect);
        if (!opts.get(OPT_FILE_LOAD)) {
            Undo.end(md);
        }
        md.resumeUpdates();
    }


    /**
     * Test and return subtraction map options.
     * @param opts Field of OPT_* constants
     * @param md Model
     * @param subComps list of subtractions.  MUST support deterministic iteration order!
     * @see performSubtract
     * @return a map mapping a component to be subtracted from to a list of components to subtract
     */
    public static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app, MerlinData md, int opts, Collection<EgressRoom> subComps) {
        return getReplaceMap(app, md, new BitOptions(opts), subComps);
    }
    
    private static Map<EgressRoom, List<EgressRoom>> getReplaceMap(MerlinApp app, MerlinData md, BitOptions opts, Collection<EgressRoom> subComps) {
        //run through, testing each pairing individually
        //then subtract them all at once

        Set<EgressRoom> exclusionsSet = Collections.EMPTY_SET;

        //optionally keep the subtracting components from subtracting each other
        if (opts.get(OPT_EXCLUDE_SUBTRACT_COMPONENTS)) {
            // With this option, rooms in the given set are never used against one another.
            exclusionsSet = (subComps instanceof Set) ? (Set)subComps : new IdentityHashSet(subComps);
        }

        //subtract pieces from parents
        Map<EgressRoom, List<EgressRoom>> subMap = new LinkedIdentityHashMap();        //MAY preserve order (but MUST be deterministic) MAY have duplicates
        for (EgressRoom subComp : subComps) {
            List<EgressRoom> potSubtractors = findNearComponents(md, subComp, exclusionsSet);

            for (EgressRoom potSubtractor : potSubtractors) {
                //pick which component gets changed (if able)
                EgressRoom keep = subComp;
                EgressRoom replace = potSubtractor;
                // When the nearby room cannot be modified, the roles swap and the room in subComps
                // is cut instead. If neither can be modified, the entry is later skipped.
                if (!potSubtractor.getModificationsAllowed()) {
                    keep = potSubtractor;
                    replace = subComp;
                }

                //find/create the place to put the subtraction  
                List<EgressRoom> potSubComps = subMap.get(replace);
                if (potSubComps == null) {
                    potSubComps = new ArrayList<>();
                    subMap.put(replace, potSubComps);
                }
                    
                //and finally get added
                potSubComps.add(keep);
            }
        }
        return subMap;
    }

       
    /**
     * Perform the subtraction and other operations
     * @param subComps the list of rooms to subtract out
     * @param subMap the subtraction map from getReplaceMap().
     * @param opts Field of OPT_* constants
     * @param md Model
     * @param toClean modified objects needing flag cleaning
     * @param toSelect    Called to affect the selection after the operation is done, with the parent and any new child that replaced it
     */
    private static void performSubtract(Collection<EgressRoom> subComps, Map<EgressRoom, List<EgressRoom>> subMap, BitOptions opts,
            MerlinData md, Consumer<? super EgressRoom> toClean, BiConsumer<? super EgressRoom, ? super EgressRoom> toSelect) {
        //Deletes are deferred until all subtractions are done
        Set<EgressRoom> toDelete = new LinkedIdentityHashSet();     //ordered for determinism
        
        //Subtract pieces from parents
        for (Map.Entry<EgressRoom, List<EgressRoom>> entry : subMap.entrySet()) {
            EgressRoom potSubtractor = entry.getKey();

            // Locked rooms are skipped even when they ended up as keys because both rooms were
            // locked.
            if (!potSubtractor.getModificationsAllowed()) {
                continue;
            }
                    
            // Taken before any cut, so the undo entry restores the room's full original shape.
            Object momento = potSubtractor.getRestoreObj();

            //subtract all pieces
            boolean subtracted = false;
            for (EgressRoom subtract : entry.getValue()) {
                // Uses a non-short-circuit OR so every cut runs even after an earlier one
                // succeeded.
                subtracted |= potSubtractor.sub(subtract);
            }

            if (subtracted) {
                //add it's own undo entry
                if (!(opts.get(OPT_FILE_LOAD))) {
                    Undo.insertUndoEntry_restore(md, potSubtractor, momento);
                }
                
                //separate it now
                if (!(opts.get(OPT_NO_SEPARATE_ROOMS))) {
                    SeparateGeom.separate(md, Collections.singleton(potSubtractor), toClean, toSelect);
                }

                // A room cut away completely is deleted instead of kept with zero area.
                if (potSubtractor.getRoomArea() == 0) {
                    toDelete.add(potSubtractor);
                } else {
                    toClean.accept(potSubtractor);
                }
            }
        }

        //now delete all items
        Delete.deleteAll(md, toDelete);
    }
    

    /**
     * 
     * @param md Model
     * @param comp the component to search around for
     * @param exclusions used to exclude some special types of objects from being returned
     * @return the rooms whose bounds are near the component
     */
    private static List<EgressRoom> findNearComponents(MerlinData md, final IEgressComp comp, final Set<EgressRoom> exclusions) {
        // The 1e-6 tolerance lets rooms that only touch the bounds count as near.
        ITest<AABox> test = (ITest) new AABoxTest(comp.getBounds(), 1e-6);
        final List<EgressRoom> nearComps = new ArrayList<>();
        IResult<IDisplayableGeomSrc> result
                            = new IResult<IDisplayableGeomSrc>() {
                @Override
                public void mark(IDisplayableGeomSrc src, Containment ctmt) {
                    // Keeps only rooms, never the searched component itself nor excluded ones.
                    if ((src instanceof EgressRoom)
                            && (src != comp) 
                            && !exclusions.contains(src)) 
                    {
                        nearComps.add((EgressRoom)src);
                    }
                }
            };
        //3 selects the locator's search confinement mode
        md.geomLocation.getLocator().find(test, result, 3);

        return nearComps;
    }
}
