package merlin.mv.tools;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import merlin.mv.ModelView;

import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.IToolFunction;
import thunderheadeng.scene3d.navtools.NavtoolUtil;

/**
 * Base cursor tool that calls toggleModifier() when Ctrl is pressed and released alone, with no
 * other key typed in between.
 */
public class AMerlinTool extends CursorTool {
	public AMerlinTool(ModelView mv) {
		this(mv, null);
	}
	
	public AMerlinTool(ModelView mv, IToolFunction<? extends CursorTool> func) {
		super(mv, NavtoolUtil.newPannableDrawTool(func));
	}
	
	// modifier keys get consumed if pressed with other keys,
	// so we need to check if the modifier was consumed before toggling.
	private boolean t_modifierConsumed = false;
	
    @Override
	public void keyPressed(KeyEvent e) {
    	pauseRepaint();
		super.keyPressed(e);
		if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
			// Each new Ctrl press clears the flag, so a chord from an earlier press cannot block
			// this toggle.
			t_modifierConsumed = false;
		}
		resumeRepaint();
	}
    
	@Override
	public void keyTyped(KeyEvent e) {
		super.keyTyped(e);
		int mask = 0;
		// The modifier is fixed to Ctrl, so only the CTRL_DOWN_MASK case is ever taken.
		int modKey = KeyEvent.VK_CONTROL;
		switch (modKey){
		case KeyEvent.VK_SHIFT: mask = InputEvent.SHIFT_DOWN_MASK; break;
		case KeyEvent.VK_CONTROL: mask = InputEvent.CTRL_DOWN_MASK; break;
		case KeyEvent.VK_META: mask = InputEvent.META_DOWN_MASK; break;
		case KeyEvent.VK_ALT: mask = InputEvent.ALT_DOWN_MASK; break;
		}

		// Any key typed while Ctrl is held marks Ctrl as part of a shortcut, so its release will
		// not toggle.
		t_modifierConsumed |= mask != 0 && testBit(e.getModifiersEx(), mask);
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		pauseRepaint();
		super.keyReleased(e);
		if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
			if (!t_modifierConsumed) {
				toggleModifier();
			}
		}
		resumeRepaint();
	}
	
	// called when the modifier key is released without being consumed
	protected void toggleModifier() { }
}
