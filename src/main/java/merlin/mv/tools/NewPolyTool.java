/*
 * Interactive polygon tool: each mouse move shows a test point at the planar add location, each
 * left release adds a vertex, and a right release or Enter closes the polygon. All drawing state
 * lives in the PolyBuilder returned by props(), which the tool and its Func both act on. Key
 * handling also sends the app's configured undo and redo shortcuts to the builder, but only while
 * it has a step to undo or redo.
 */
package merlin.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.KeyStroke;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.actions.MerlinActionMap;
import merlin.builders.PolyBuilder;
import merlin.mv.ModelView;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;

public class NewPolyTool extends NewPlanarGeomTool<PolyBuilder> {

    public NewPolyTool(ModelView mv) {
        super(mv, new Func());
        // Turns off the base right-click cancel, so Func.mouseReleased decides whether a right
        // release closes the polygon or cancels it.
        setCancelOnRightClick(false);
    }

    private void addTestPoint(Point2d p)
    {
        // A null location leaves the current test point untouched.
        if (p == null)
        {
            return;
        }
        
        props().addTestPoint(p);
    }
  
    @Override
    protected String getShapeName() 
    {
        return Intl.intl("Polygon");
    }
    
    @Override
    protected String getStatusMessage() 
    {
        List<Point2d> points = props().getPoints();
        int num = points.size();
        
        // With no vertices yet, the message shows the current add location; otherwise it shows the
        // last vertex. For example, after three clicks num is 3 and the third vertex's location is
        // printed.
        Point3d nextPoint = points.isEmpty() ? getAddLoc() : getLoc(points.get(points.size() - 1));
        if(nextPoint != null)
        {
            return String.format(Intl.intl("Polygon - Point %d: %s"), num, toString(nextPoint));
        }
        else
        {
            // An empty message is returned when there is no location to report.
            return "";
        }
    }
    
    @Override
    public boolean cancel()
    {
        props().cancel(); // Clear the builder before the base cancel
        return super.cancel();
    }
    
    @Override
    public void keyPressed(KeyEvent e) {
        //Handle the key pressed event.
        super.keyPressed(e);
        // Enter closes the polygon only after the base class has handled the key.
        switch (e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                props().closePoly(e.getComponent());
                break;
            default:                
        }
        // The undo and redo checks run on every key, after the Enter handling, and each is tested
        // on its own.
        if (isToolUndoEvent(e, props()) ) {
            props().undo();
            repaintSurface();
        }

        if (isToolRedoEvent(e, props())) {
            props().redo();
            repaintSurface();
        }
    }
    
    @Override
    public boolean consumeKeyEvent(KeyEvent e)
    {
        // Undo and redo keys are claimed only while the builder can act on them, so at other times
        // those shortcuts are left unclaimed here.
        return super.consumeKeyEvent(e) 
                || isToolUndoEvent(e, props()) 
                || isToolRedoEvent(e, props());
    }
    
    /**
     * The UNDO binding is looked up on every call, so a user-changed shortcut takes effect at
     * once. An unbound shortcut, a different keystroke, or an empty undo history all give false.
     */
    private static boolean isToolUndoEvent(KeyEvent evt, PolyBuilder builder) {
        CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new MerlinActionMap.MerlinCustomUIHelper();
        KeyStroke ksUndo = actionKeyFinder.getKeyStrokeForID(MerlinActionMap.Shortcut.UNDO.key);    
        KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
        return ksUndo != null && ksUndo.equals(ksRecv) && builder.isUndoAvailable();
    }

    /**
     * Same test as isToolUndoEvent, using the REDO binding and the builder's redo availability.
     */
    private static boolean isToolRedoEvent(KeyEvent evt, PolyBuilder builder) {
        CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new MerlinActionMap.MerlinCustomUIHelper();
        KeyStroke ksRedo = actionKeyFinder.getKeyStrokeForID(MerlinActionMap.Shortcut.REDO.key);    
        KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
        return ksRedo != null && ksRedo.equals(ksRecv) && builder.isRedoAvailable();
    }
    
    
    /**
     * Mouse handling for the polygon tool; every action goes to the tool's builder.
     */
    protected static class Func extends NewPlanarGeomTool.Func<PolyBuilder, NewPolyTool> 
    {
        @Override
        public Cursor getCursor(NewPolyTool tool) 
        {
            return null;
        }
        
        @Override
        public void mouseExited(NewPolyTool tool, MouseEvent e) 
        {
            // Leaving the view drops the preview point so it does not stay on screen.
            tool.props().cancelTestPoint();
        }
        
        @Override
        public void mouseMoved(NewPolyTool tool, MouseEvent e) 
        {
            // Once the polygon is complete, movement no longer updates the preview.
            if(tool.props().isComplete())
            {
                return;
            }
            
            // The builder is paused while the old test point is replaced by the new one, then
            // resumed. With no add location, the old test point stays.
            tool.props().pause();
            Point2d addLoc = tool.getPlanarAddLoc();
            
            if(addLoc != null)
            {
                tool.props().cancelTestPoint();
                tool.addTestPoint(addLoc);
            }
            tool.props().resume();
        }
        
        @Override
        public void mouseReleased(NewPolyTool tool, MouseEvent e) 
        {
            switch(e.getButton())
            {
                case MouseEvent.BUTTON1:
                    // Left release adds a vertex only when the cursor gives a planar location.
                    Point2d addPoint = tool.getPlanarAddLoc();
                    if(addPoint != null)
                    {
                        tool.props().addPoint( addPoint );
                    }

                    break;
                case MouseEvent.BUTTON3:
                    // Right release closes and finishes when the builder allows closing; otherwise
                    // it clears the builder and cancels the tool.
                    if(tool.props().canClosePoly())
                    {
                        tool.props().closePoly(e.getComponent());
                        tool.finish();
                    }
                    else
                    {
                        tool.props().cancel();
                        tool.cancel();
                    }
                    
                    break;
                default:
            }
        }
    } // end class Func
}
