package merlin.mv.tools;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.Observer;

import merlin.mv.ModelView;
import merlin.util.MerlinProps;

import thunderheadeng.scene3d.navtools.IToolFunction;

/**
 * Base of the drawing tools: a cursor tool working on a set of builder props. The tool observes
 * its props and hears of their changes through propsChanged().
 */
public class MerlinTool<T extends MerlinProps> extends AMerlinTool implements Observer {
	private final ModelView d_mv;
	private final MerlinProps.WeakRef<T> d_props = new MerlinProps.WeakRef<>(this);
	private boolean d_finishing;

	public MerlinTool(ModelView mv, IToolFunction<?> func) {
		super(mv, func);
		d_mv = mv;
	}

	public ModelView getModelView() {
		return d_mv;
	}

	/** The props this tool works on; null before setProps. */
	public T props() {
		return d_props.val();
	}

	public void setProps(T props) {
		d_props.set(props);
	}

	@Override
	public void update(Observable o, Object arg) {
		T props = props();
		if (props != null && o == props)
			propsChanged(props, arg);
	}

	/** Called when the props changed; props().aPropChanged() tells which changes. */
	protected void propsChanged(T props, Object arg) {
		repaintSurface();
	}

	/** Ends the tool unless it is ending already (ending may change the props again). */
	protected void finishOnce() {
		if (d_finishing)
			return;
		d_finishing = true;
		try {
			finish();
		} finally {
			d_finishing = false;
		}
	}

	/** Puts the tool back to its starting state. */
	public void reset() {
		repaintSurface();
	}

	/** Whether the left button is held and the mouse moved beyond the drag tolerance. */
	public boolean isDragging() {
		return isDragging(MouseEvent.BUTTON1) && dragAboveTolerance(0);
	}

	/** Whether the tool uses this key itself, so it does not reach the application's shortcuts. */
	protected boolean consumeKeyEvent(KeyEvent e) {
		return e.getKeyCode() == KeyEvent.VK_ESCAPE;
	}

	public void resumeRepaint(boolean repaint) {
		if (repaint)
			repaintSurface();
		resumeRepaint();
	}
}
