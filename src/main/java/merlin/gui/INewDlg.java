package merlin.gui;

/**
 * Modal dialog contract that returns an int result and reports a name and a base object of type T.
 */
public interface INewDlg<T> {
	public int doModal();
	public String getName();
	public T getBaseObject();
}
