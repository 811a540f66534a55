/*
 * Gives AdvancedTool the app-level values it needs. Undo and redo are recognised by comparing a
 * key event with the current shortcut bindings in the action map, and only count when the mouse
 * history has a step available. The working Z comes from the active floor, and the length and
 * angle units come from the geometry constants.
 */
package merlin.mv.tools;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import merlin.actions.MerlinActionMap;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.unitsystem.UnitSystem;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.dialogs.CustomKeyAcceleratorDlg;
import thunderheadeng.scene3d.tools.AdvancedTool;
import thunderheadeng.scene3d.tools.MouseHistory;
import thunderheadeng.units.IUnitSrc;

/**
 * Basic Merlin app hooks, where available, for tools.
 */
public class MerlinToolHooks implements AdvancedTool.IAppHook
{
	private final MerlinData d_data;

	public MerlinToolHooks(MerlinData md)
	{
		d_data = md;
	}

	@Override
	public void init(AdvancedTool tool)
	{
		// no-op
	}

	@Override
	public boolean isToolUndoEvent(AdvancedTool tool, KeyEvent evt,
			MouseHistory mouseHistory)
	{
		// The shortcut is looked up on every key event, not cached in this object.
		CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new MerlinActionMap.MerlinCustomUIHelper();
		KeyStroke ksUndo = actionKeyFinder
				.getKeyStrokeForID(MerlinActionMap.Shortcut.UNDO.key);
		KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
		// Returns false when undo has no key binding, when the keys differ, or when the mouse
		// history has nothing to undo.
		return ksUndo != null && ksUndo.equals(ksRecv)
				&& mouseHistory.isUndoAvailable();
	}

	@Override
	public boolean isToolRedoEvent(AdvancedTool tool, KeyEvent evt,
			MouseHistory mouseHistory)
	{
		CustomKeyAcceleratorDlg.ICustomKeyUIHelper actionKeyFinder = new MerlinActionMap.MerlinCustomUIHelper();
		KeyStroke ksRedo = actionKeyFinder
				.getKeyStrokeForID(MerlinActionMap.Shortcut.REDO.key);
		KeyStroke ksRecv = KeyStroke.getKeyStrokeForEvent(evt);
		return ksRedo != null && ksRedo.equals(ksRecv)
				&& mouseHistory.isRedoAvailable();
	}

	@Override
	public double getWorkingZLocation(AdvancedTool tool)
	{
		// The active floor's working Z is converted into the same native length unit reported by
		// getNativeLengthUnit.
		return d_data.activeFloor().getWorkingZ().get(getNativeLengthUnit());
	}

	@Override
	public Unit getNativeLengthUnit()
	{
		return Geometry.LENGTH_UNIT;
	}

	@Override
	public IUnitSrc getLengthUnitSrc()
	{
		return UnitSystem.getType(0, true);
	}

	@Override
	public Unit getNativeAngleUnit()
	{
		return Geometry.ANGLE_UNIT;
	}
}
