package merlin.mv.tools;

import java.awt.event.MouseEvent;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.builders.RectBuilder;
import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.CursorTool;

/**
 * Base of the tools that draw a shape from two points on the working plane: a press sets the first
 * point and a drag to the second point, or a click for each point.
 */
public abstract class ANewTwoPointTool<T extends RectBuilder> extends NewPlanarGeomTool<T> {

	public ANewTwoPointTool(ModelView mv) {
		this(mv, new Func<T>());
	}

	public ANewTwoPointTool(ModelView mv, Func<T> func) {
		super(mv, func);
	}

	/** Extra drag tolerance, in pixels, before a drag counts as giving the second point. */
	protected abstract int getTolMode();

	protected abstract String getOnePointMessage(Point3d p1);

	protected abstract String getTwoPointMessage(Point3d p1, Point3d p2);

	@Override
	protected void propsChanged(T props, Object arg) {
		if (props.aPropChanged(RectBuilder.COMPLETED)) {
			finishOnce();
			return;
		}
		repaintSurface();
	}

	@Override
	protected String getStatusMessage() {
		if (props() == null || !props().hasPoint1())
			return super.getStatusMessage();
		Point3d p1 = getLoc(props().getPoint1());
		Point2d p2 = props().getPoint2();
		if (p2 == null)
			return getOnePointMessage(p1);
		return getTwoPointMessage(p1, getLoc(p2));
	}

	public static class Func<T extends RectBuilder> extends NewPlanarGeomTool.Func<T, ANewTwoPointTool<T>> {
		/** Set when the first point came from a click rather than the start of a drag. */
		private boolean d_clicked;

		@Override
		public String getStatusMessage(ANewTwoPointTool<T> tool) {
			return tool.getStatusMessage();
		}

		@Override
		public void mousePressed(ANewTwoPointTool<T> tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1)
				return;
			Point2d p = tool.getPlanarAddLoc();
			if (p != null && !tool.props().hasPoint1()) {
				d_clicked = false;
				tool.props().setPoint1(p);
			}
		}

		@Override
		public void mouseMoved(ANewTwoPointTool<T> tool, MouseEvent e) {
			Point2d p = tool.getPlanarAddLoc();
			if (p != null && tool.props().hasPoint1())
				tool.props().setPoint2(p);
			tool.repaintSurface();
		}

		@Override
		public void mouseDragged(ANewTwoPointTool<T> tool, MouseEvent e) {
			mouseMoved(tool, e);
		}

		@Override
		public void mouseReleased(ANewTwoPointTool<T> tool, MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1 || !tool.props().hasPoint1())
				return;
			boolean dragged = CursorTool.aboveTolerance(tool.getTolMode(), tool.getP0().referenceSnapSc,
				tool.getP1().referenceSnapSc);
			if (!dragged && !d_clicked) {
				// a click gave the first point; the next click gives the second
				d_clicked = true;
				return;
			}
			Point2d p = tool.getPlanarAddLoc();
			if (p != null)
				tool.props().setPoint2(p);
			d_clicked = false;
			if (tool.props().isValid())
				tool.props().finish(e.getComponent());
		}

		@Override
		public boolean cancel(ANewTwoPointTool<T> tool) {
			d_clicked = false;
			return false;
		}
	}
}
