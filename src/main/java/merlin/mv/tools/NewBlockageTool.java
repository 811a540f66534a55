package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.util.Collections;

import javax.swing.KeyStroke;

import merlin.Intl;
import merlin.actions.AddObject;
import merlin.actions.MerlinActionMap;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;

public class NewBlockageTool extends NewNavMeshRegionTool<MerlinProps>
{

	public NewBlockageTool(ModelView mv, MerlinData data)
	{
		super(mv, data,
				Intl.intl("Obstacle"),
				Intl.intl("Click+drag to create an axis-aligned block obstacle or single-click multiple points to create a polygonal obstacle."),
				Intl.intl("Release to create an axis-aligned block obstacle."),
				Intl.intl("Continue left-clicking to add more points, or right-click to close the polygon and create the obstacle."),
				(props,shape) ->
				{
					// The blockage is built inside an operation so creation and naming become one
					// undo step.
					MerlinOp op = new MerlinOpImpl((app, md) ->
					{
						try(MerlinData.WriteLock lock = md.lockWrite())
						{
							Undo.begin(Intl.intl("Add Obstacle"));
							
							// The current name is used first and advanced only after the add, so
							// each blockage takes the next generated name.
							String blockageName = md.blockageNameGen.getCurrentName();
							EgressBlockage blockage = new EgressBlockage(blockageName);
							blockage.setSearchGeom(shape);
							
							AddObject.add(md, md.blockages, Collections.singleton(blockage));
							md.blockageNameGen.nextName();
							
							Undo.end(md);
						}
					});
					// Runs the operation through the UI hook with the flag value 0x4.
					UIHook.run(null, "NewBlockageTool.finish", op, 0x4);
				});
	}
	
	@Override
	public void keyPressed(KeyEvent e)
	{
		super.keyPressed(e);
		switch(e.getKeyCode())
		{
			// Enter ends the tool early, before a polygon is closed with a right click.
			case KeyEvent.VK_ENTER:
				finish();
				break;
		}
		
		// Since the tool consumes undo/redo for its internal use, the key events never reach our parent.
		// To work around this, we explicitly test it ourselves and run the proper undo/redo.
		if (isToolUndoEvent(e, this)) {
			undo();
			repaintSurface();
		}
		
		if (isToolRedoEvent(e, this)) {
			redo();
			repaintSurface();
		}
	}

	/**
	 * Also consumes the undo/redo key events that this tool handles itself.
	 */
	@Override
	protected boolean consumeKeyEvent(KeyEvent e)
	{
		// Undo and redo keys are consumed here too so they reach this tool instead of the
		// application's global undo.
		return super.consumeKeyEvent(e) || isToolUndoEvent(e, this) || isToolRedoEvent(e, this);
	}
	
	/** A test to see if a keyboard event is a custom tool undo event */
	private static boolean isToolUndoEvent(KeyEvent evt, NewNavMeshRegionTool tool) {
		// The shortcut is looked up on every key press so user-remapped undo keys are honoured.
		CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new MerlinActionMap.MerlinCustomUIHelper();
    	KeyStroke ksUndo = actionKeyFinder.getKeyStrokeForID(MerlinActionMap.Shortcut.UNDO.key);
		KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
		
		// Only counts as tool undo when the tool has something to undo; otherwise the key is left
		// for other handlers.
		return ksUndo != null && ksUndo.equals(ksRecv) && tool.isUndoAvailable();
	}
	
	/** A test to see if a keyboard event is a custom tool redo event */
	private static boolean isToolRedoEvent(KeyEvent evt, NewNavMeshRegionTool tool) {
		CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new MerlinActionMap.MerlinCustomUIHelper();
    	KeyStroke ksRedo = actionKeyFinder.getKeyStrokeForID(MerlinActionMap.Shortcut.REDO.key);
		KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
		
		// Same rule as undo: the key must match the redo shortcut and the tool must have a redo
		// available.
		return ksRedo != null && ksRedo.equals(ksRecv) && tool.isRedoAvailable();
	}
}
