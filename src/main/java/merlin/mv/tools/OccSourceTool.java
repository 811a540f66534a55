/*
 * Occupant source tool that reuses the rectangle tool but routes mouse events by the builder's
 * state. In FROM_RECTANGLE state, events go to a plain rectangle Func that draws the area. In
 * FROM_DOOR and FROM_ROOM states, a left release picks an egress component from the snaps under
 * the first point. DoorSelector narrows selection picks to door geometry whose type is not
 * calculated.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.mv.ModelView;
import merlin.util.OccSourceProps;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;

public class OccSourceTool extends NewRectTool<OccSourceProps> 
{
    public OccSourceTool(ModelView mv)
    { 
        super(mv, new OccSourceToolFunc());
    }

    protected static class DoorSelector extends Merlin3DSelector 
    {
        public DoorSelector(GeomPicker snapper) 
        {
            super(snapper);
        }

        @Override
        protected IIsectFilter getSelectionFilter(CursorTool tool) 
        {
            // Only EgressDoor hits whose geometry type is not calculated pass the filter.
            return new DefaultFilter(EgressDoor.class, (GeomType gt) -> !gt.isCalculated);
        }
    }
    
    protected static class OccSourceToolFunc extends ANewTwoPointTool.Func<OccSourceProps>
    {
        /**
         * A separate rectangle handler keeps its own drag state; it is only used while the builder
         * is in FROM_RECTANGLE state.
         */
        private Func<OccSourceProps> funcRect = new Func<>();
        
        public OccSourceToolFunc() 
        {
        }
        
        @Override
        public Cursor getCursor(ANewTwoPointTool<OccSourceProps> tool) 
        {
            return null;
        }
        
        @Override 
        public void mousePressed(ANewTwoPointTool<OccSourceProps> tool, MouseEvent e)
        {
            // Presses matter only when drawing a rectangle; door and room picking act on release.
            switch(tool.props().state)
            {
                case FROM_RECTANGLE:
                    funcRect.mousePressed(tool, e);
                default:
            }
        }

        @Override 
        public void mouseReleased(ANewTwoPointTool<OccSourceProps> tool, MouseEvent e)
        {
            switch (tool.props().state) 
            {
                // Door and room modes both pick through select.
                case FROM_DOOR:
                // Fall-Thru
                case FROM_ROOM:
                    select(tool, e);                    
                    break;
                case FROM_RECTANGLE:
                    funcRect.mouseReleased(tool, e);
                default:
            }
            
            return;
        }
        
        public void select(ANewTwoPointTool<OccSourceProps> tool, MouseEvent e) 
        {
            // Only a left release picks. The snaps are scanned in order and the first IEgressComp
            // found is set on the builder; if there is none, the builder is left unchanged.
            if (e.getButton() == MouseEvent.BUTTON1) {
                Collection<IsectInfo> isects = tool.getP1().snaps;
                if (!isects.isEmpty()) {
                    Iterator<IsectInfo> it = isects.iterator();
                    while (it.hasNext()) {
                        IsectInfo isect = it.next();
                        Object obj = isect.obj;
                        if (obj instanceof IEgressComp) {   
                            tool.props().setComp( (IEgressComp)obj );
                            return;
                        }
                    }
                }
            }
        }
        
        @Override 
        public void mouseDragged(ANewTwoPointTool<OccSourceProps> tool, MouseEvent e)
        {
            // Dragging only shapes a rectangle; in the other states it does nothing.
            switch (tool.props().state) 
            {
                case FROM_RECTANGLE:
                    funcRect.mouseDragged(tool, e);
                //Fall-Thru
                default:
            }
        }
        
        @Override
        public void mouseMoved(ANewTwoPointTool<OccSourceProps> tool, MouseEvent e)
        {
            // Moves update the rectangle preview only in FROM_RECTANGLE state.
            switch (tool.props().state) 
            {
                case FROM_RECTANGLE:
                    funcRect.mouseMoved(tool, e);
                //Fall-Thru
                default:
            }
        }
    }    
}
