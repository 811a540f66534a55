/*
 * Turns a button or menu action into an AMerlinOp that asks the wrapped NewObject to add a new
 * element (with false as its flag) and runs it through UIHook.run under the "NewAction" key.
 */
package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

public class NewActionListener<T extends ICompElement> implements ActionListener {

	private final NewObject<T> d_newObj;

	public NewActionListener(NewObject<T> newObj) {
		d_newObj = newObj;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AMerlinOp op = new AMerlinOp() {
			@Override public void run(MerlinApp app,MerlinData md) {
				d_newObj.add(app,md,false);
			}
		};
		UIHook.run(UIHook.getComponent(e), "NewAction", op, 0);
	}
}
