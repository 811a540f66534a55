// Small replacement of the vendor class thunderheadeng.gui.Comm, written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Gathers the edit events of a group of components and tells its observers that something was
 * touched; with an owner, the owner is marked modified instead (and tells them itself).
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable
        implements ActionListener, ItemListener, DocumentListener, ChangeListener, PropertyChangeListener {

    private final Modifiable d_owner;

    public Comm() {
        this(null);
    }

    public Comm(Modifiable owner) {
        d_owner = owner;
    }

    /** Reports an edit; arg is passed to the observers. */
    public void touch(Object arg) {
        if (d_owner != null)
            d_owner.setModified(true);
        else
            fire(arg);
    }

    /** Tells the observers without marking anything. */
    public void fire(Object arg) {
        setChanged();
        notifyObservers(arg);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        touch(e);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        touch(e);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        touch(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        touch(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        touch(e);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        touch(e);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        touch(e);
    }
}
