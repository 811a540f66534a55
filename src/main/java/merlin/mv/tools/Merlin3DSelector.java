/*
 * Turns mouse clicks and drags in the 3D view into selection requests. Each request is wrapped in
 * an AMerlinOp and handed to UIHook.run, so picking and selecting happen only when that op runs
 * with the app and data. Objects are first picked under a point or inside a rectangle, using a
 * filter that keeps IMerlinObj geometry whose type is not calculated. The picked objects then go
 * to one shared MerlinSelectionLogic, together with flags read from the same MouseEvent. The
 * constructor ignores its GeomPicker; the picker used is the one passed to each select call.
 */
package merlin.mv.tools;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point2d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinSelectionLogic;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.ISelectionLogic;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomPicker;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.theUtil;

/**
 * Selection logic for the Merlin 3D view.
 * <ol>
 * <li>Ctrl adds to selection.
 * <li>Alt selects an object's parent.
 * <li>Double-click with the first button edits the objects.
 * <li>The popup trigger shows the meta options.
 * </ol>
 * 
 * @see ISelectionLogic
 */
public class Merlin3DSelector implements ISelectionLogic
{
	/**
	 * One instance serves both single and rectangle selection, so both paths go through the same
	 * selection logic.
	 */
	private final MerlinSelectionLogic d_selLogic = new MerlinSelectionLogic();

	public Merlin3DSelector(final GeomPicker snapper)
	{
		// no-op
	}

	/**
	 * The predicate rejects any GeomType whose isCalculated is true, so derived geometry is never
	 * picked even when it belongs to an IMerlinObj.
	 */
	protected IIsectFilter getSelectionFilter(CursorTool tool)
	{
		return new DefaultFilter(IMerlinObj.class,
				(Predicate<GeomType>) gt -> !gt.isCalculated);
	}

	@Override
	public void selectSingle(final CursorTool tool, final MouseEvent e,
			Point2d viewPoint, GeomPicker picker)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				// The pick is deferred into the op, so it sees the scene as it is when UIHook runs
				// the op, not when the event arrived.
				Collection<IsectInfo> isects = ISelectionLogic.find(tool,
						picker, viewPoint, getSelectionFilter(tool));

				// All four flags come from the one event e; for example, a Ctrl double-click with
				// the first button sets both add-to-selection and edit.
				d_selLogic.handleSelectionSingle(app, md, e.getComponent(),
						e.getLocationOnScreen(), shouldAddToSel(e),
						shouldSelectParent(e), shouldEditObjs(e),
						shouldShowMeta(e), getSelectedFromIsects(isects));
			}
		};

		UIHook.run(e.getComponent(), "Merlin3DSelector.selectSingle", op, UIHook.RETAIN_MODELESS_OPS);
	}

	@Override
	public void selectMultiple(final CursorTool tool, final MouseEvent e,
			final Point2d viewPoint1, final Point2d viewPoint2,
			GeomPicker picker)
	{
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData md)
			{
				Collection<Object> objects = ISelectionLogic.find(tool, picker,
						viewPoint1, viewPoint2, getSelectionFilter(tool));

				d_selLogic.handleSelectionMultiple(app, md, e.getComponent(),
						e.getLocationOnScreen(), shouldAddToSel(e),
						shouldSelectParent(e), shouldEditObjs(e),
						shouldShowMeta(e), objects);
			}
		};

		UIHook.run(e.getComponent(), "Merlin3DSelector.selectMultiple", op, UIHook.RETAIN_MODELESS_OPS);
	}

	private boolean shouldAddToSel(MouseEvent e)
	{
		// Only the Ctrl bit is compared, so Ctrl still counts when Shift or Alt is also down.
		return (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;
	}

	private boolean shouldSelectParent(MouseEvent e)
	{
		return e.isAltDown();
	}

	private boolean shouldEditObjs(MouseEvent e)
	{
		// The click count must be exactly 2, so a triple-click (count 3) does not trigger editing.
		return e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2;
	}

	private boolean shouldShowMeta(MouseEvent e)
	{
		// AWT reports the popup trigger on press on some platforms and on release on others, so
		// this flag depends on which event reaches selection.
		return e.isPopupTrigger();
	}

	private static Collection<Object> getSelectedFromIsects(
			Collection<IsectInfo> isects)
	{
		return theUtil.map(isects, obj -> obj.obj);
	}
}
