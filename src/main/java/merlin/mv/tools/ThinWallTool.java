/*
 * A two-click tool that splits rooms along a line drawn between two snapped points. The first left
 * click stores its snaps as the start. After that, each mouse move replaces the end snaps, and a
 * yellow line previews the pair. The second left click projects the line onto room faces with
 * RoomToolUtil and, in one undo step, adds those segments as room boundaries, replacing each room
 * that splits with its pieces. Any other button, or cancel, clears both points.
 */
package merlin.mv.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.RoomUtil;
import merlin.mv.ModelView;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.scene3d.nativebuffered.GenericActor;
import thunderheadeng.scene3d.nativebuffered.IRenderable;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.navtools.AToolFunction;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;

public class ThinWallTool extends AMerlinTool {
    private final MerlinData d_data;
    private final ModelScene d_scene;
    private final GenericActor d_actor;
    
    {
        // Preview line style: yellow, stippled, width 3, with large points.
        d_actor = new GenericActor();
        d_actor.setColor(Color.YELLOW);
        d_actor.setLineWidth(3);
        d_actor.setLineStipplePattern(1, (short) 0xFF00);
        d_actor.setPointSize(10);
    }
    
    /**
     * Snap results for the start and end picks; null until picked, and only ever assigned
     * non-empty collections.
     */
    private Collection<IsectInfo> d_p0Isects = null;
    private Collection<IsectInfo> d_p1Isects = null;
    
    public ThinWallTool(ModelView mv, MerlinData md) {
        super(mv, new Func());
        d_data = md;
        d_scene = mv.getMainScene();
        setSnapInfo(SnapMode.FILTERED_TWO_PASS, new DefaultFilter());
    }

    @Override
    public boolean cancel() {
        cancelPickPoints();
        return super.cancel();
    }

    @Override
    public void activate() {
        // The actor is in the scene only while the tool is active.
        d_scene.addRenderableObjects(new IRenderable[] { d_actor });
        super.activate();
    }
    
    @Override
    public void deactivate() {
        d_scene.removeRenderableObjects(new IRenderable[] { d_actor });
        super.deactivate();
    }

    /**
     * Copies the picks into locals, so the operation still has them after resetIsects clears the
     * fields below. The line is projected under a read lock; rooms are then changed under a write
     * lock inside one Undo group.
     */
    private void commitPickPoints(MouseEvent e) {
        final Collection<IsectInfo> p0Isects = d_p0Isects;
        final Collection<IsectInfo> p1Isects = d_p1Isects;
        
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
                List<RoomToolUtil.Projection> projections =  new ArrayList<>();
                try (MerlinData.ReadLock lock = md.lockRead()) {
                    RoomToolUtil.project(md,
                            p0Isects.iterator().next().isectPoint,
                            p1Isects.iterator().next().isectPoint,
                            projections);
                }
                
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Room Split"));
                    boolean modified = false;
                    Map<EgressRoom, List<LineSeg>> projMap = RoomToolUtil.convertToMap(projections);
                    Set<EgressRoom> toDelete = new HashSet<>();
                    List<EgressRoom> toClean = new ArrayList<>();
                    for (Map.Entry<EgressRoom, List<LineSeg>> entry : projMap.entrySet()) {
                        EgressRoom geom = entry.getKey();
                        // The room's prior state is recorded before addBoundary changes it, so it
                        // can be restored even when the room does not split.
                        Undo.insertUndoEntry_restore(md, geom);
                        List<EgressRoom> splitGeom = geom.addBoundary(entry.getValue(), 0);
                        // only have to do any work if the geometry actually got split
                        if (splitGeom.size() > 1) {
                            @SuppressWarnings({ "rawtypes", "unchecked" })
                            Composite parent = (Composite) md.hierarchy.getParent(geom);
                            // deleting the base geom
                            Undo.insertUndoEntry_add(md, geom);
                            // More than one piece means a real split. The original leaves its
                            // parent and is deleted after the loop, and the pieces take its place
                            // with properties and names from roomNameGen.
                            parent.remove(geom);
                            toDelete.add(geom);
                            // adding the split geom
                            Undo.insertUndoEntry_delete(md, parent, splitGeom);
                            RoomUtil.assignSeparatedProps(splitGeom, md.roomNameGen);
                            parent.addAll(splitGeom);
                            toClean.addAll(splitGeom);
                        } else {
                            // doesn't change selection but might change geom
                            // clean and apply style anyway
                            toClean.add(geom);
                        }
                        // Set for every room touched, so an empty projection ends the undo group
                        // as unmodified.
                        modified = true;
                    }
                    // Deletion and cleanup each run once, after all rooms are processed.
                    Delete.deleteAll(md, toDelete);
                    EgressRoom.cleanup(md, toClean);
                    Undo.end(md, modified);
                }
            }
        };
        UIHook.run(e.getComponent(), "ThinWallTool.commitPickPoints", op, UIHook.RETAIN_MODELESS_OPS);
        resetIsects();
    }
    
    private void cancelPickPoints() {
        resetIsects();
        // Redrawing after the reset leaves the preview empty.
        updateGraphics();
    }
    
    private void resetIsects() {
        d_p1Isects = null;
        d_p0Isects = null;
    }

    private void updateGraphics() {
        // The actor is rebuilt each time. The line is added only when both points exist; otherwise
        // the actor ends up empty.
        d_actor.resetData();
        if (d_p0Isects != null && d_p1Isects != null) {
            d_actor.addLine(d_p0Isects.iterator().next().isectPoint, d_p1Isects.iterator().next().isectPoint);
        }
        d_actor.finalizeData();
    }
    
    protected static class Func extends AToolFunction<ThinWallTool> {
        @Override
        public ISnapConstraint getSnapConstraint(final ThinWallTool tool) {
            // Accepts only snaps onto room objects found through a face search.
            return new RoomSnapConstraint(tool.d_data, null,
                    i -> i.obj instanceof EgressRoom && i.searchType.fromFace);
        }

        @Override
        public Cursor getCursor(ThinWallTool tool) {
            return null;
        }

        @Override
        public void mouseDragged(ThinWallTool tool, MouseEvent e) {}

        @Override
        public void mousePressed(ThinWallTool tool, MouseEvent e) {}
        
        /**
         * The latest final snaps fill the start if none is set yet, otherwise the end. An empty
         * snap set changes nothing, so an earlier end is kept.
         */
        private void updateIsects(ThinWallTool tool) {
            Collection<IsectInfo> snaps = tool.getP1().getFinalSnaps();
            if (snaps.isEmpty())
                return;
            if (tool.d_p0Isects == null) {
                tool.d_p0Isects = snaps;
            } else {
                tool.d_p1Isects = snaps;
            }
        }

        @Override
        public void mouseMoved(ThinWallTool tool, MouseEvent e) {
            // Before the first click nothing is stored; afterwards, moves keep the end point
            // current for the preview.
            if (tool.d_p0Isects != null) { // only valid once we've picked something
                updateIsects(tool);
            }
            
            tool.updateGraphics();
            
            tool.repaintSurface();
        }

        @Override
        public void mouseReleased(ThinWallTool tool, MouseEvent e) {
            // A release that ends a drag beyond the tolerance is ignored.
            if (!tool.dragAboveTolerance(0)) {
                
                // Any button other than the left one cancels both points.
                if (e.getButton() != MouseEvent.BUTTON1) {
                    tool.cancelPickPoints();
                    return;
                }
            
                updateIsects(tool);
                
                // An end that is set means this was the second click. If nothing is snapped at the
                // moment of the click, the end from the last mouse move is used.
                if (tool.d_p1Isects != null) {
                    tool.commitPickPoints(e);
                    tool.finish();
                }
                tool.updateGraphics();
                tool.repaintSurface();
            }
        }

        @Override
        public String getStatusMessage(ThinWallTool tool) {
            if (!tool.getP1().isSnapped())
                return super.getStatusMessage(tool);
            Collection<IsectInfo> isects = tool.getP1().snaps;
            // Labels the pick as point 1 until the start is picked, then point 2; an empty snap
            // list gives an empty message.
            int ptNum = tool.d_p0Isects == null ? 1 : 2;
            if (!isects.isEmpty())
                return String.format(Intl.intl("Point %1$d: %2$s"), ptNum, tool.toString(isects.iterator().next().isectPoint));
            return "";
        }
    }
}
