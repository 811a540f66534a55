// Small replacement of the vendor class thunderheadeng.gui.guiDialog, written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Dialog with a content pane and a row of buttons chosen by bit flags ({@link #OK} = 1,
 * {@link #APPLY} = 2, {@link #HELP} = 4, {@link #CANCEL} = 8, {@link #CLOSE} = 16). OK validates the
 * content first; {@link #doModal()} returns the flag of the button that closed the dialog. Escape
 * cancels (or closes); Enter presses OK. Dialogs are not resizable unless made so.
 */
public class guiDialog extends JDialog implements Modifiable, Validateable {
    private static final long serialVersionUID = 1L;

    public static final int NONE = 0;
    public static final int OK = 1;
    public static final int APPLY = 2;
    public static final int HELP = 4;
    public static final int CANCEL = 8;
    public static final int CLOSE = 16;

    private final guiPanel d_dialogPane = new guiPanel(new BorderLayout());
    private final guiPanel d_buttonPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT));
    private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
    private final List<AbstractDlgListener> d_listeners = new ArrayList<>();
    private int d_result = NONE;
    private boolean d_modified = false;
    private boolean d_packed = false;

    public guiDialog(Window owner, String title, int buttons) {
        super(owner, title, ModalityType.MODELESS);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        d_dialogPane.setBorder(new EmptyBorder(8, 8, 8, 8));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(d_dialogPane, BorderLayout.CENTER);
        getContentPane().add(d_buttonPanel, BorderLayout.SOUTH);
        for (int bit = 1; bit <= 0x10; bit <<= 1)
            if ((buttons & bit) != 0)
                addButton(bit);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                buttonPressed((buttons & CANCEL) != 0 ? CANCEL : CLOSE);
            }
        });
        getRootPane().registerKeyboardAction(e -> buttonPressed((buttons & CANCEL) != 0 ? CANCEL : CLOSE),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        JButton def = d_buttons.get(OK);
        if (def != null)
            getRootPane().setDefaultButton(def);
    }

    /** The text of the button of the given flag. */
    protected String getButtonText(int flag) {
        switch (flag) {
        case OK: return "OK";
        case APPLY: return "Apply";
        case HELP: return "Help";
        case CANCEL: return "Cancel";
        default: return "Close";
        }
    }

    private void addButton(int flag) {
        JButton b = new JButton(new AbstractAction(getButtonText(flag)) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                buttonPressed(flag);
            }
        });
        d_buttons.put(flag, b);
        d_buttonPanel.add(b);
    }

    /**
     * Handles a press of the button of the given flag: OK validates first, and OK, Cancel and
     * Close end the dialog; other buttons end it with their flag.
     */
    protected void buttonPressed(int flag) {
        if (flag == OK && !validateData(true, true))
            return;
        d_result = flag;
        for (AbstractDlgListener l : new ArrayList<>(d_listeners)) {
            if (flag == OK)
                l.okPressed();
            else if (flag == CANCEL)
                l.cancelPressed();
            else
                l.closePressed();
        }
        setVisible(false);
        dispose();
    }

    public JButton getButton(int flag) {
        return d_buttons.get(flag);
    }

    public guiPanel getButtonPanel() {
        return d_buttonPanel;
    }

    /** Replaces the row of buttons with the given components. */
    public void setButtons(JComponent... buttons) {
        d_buttonPanel.removeAll();
        for (JComponent b : buttons)
            d_buttonPanel.add(b);
        d_buttonPanel.revalidate();
    }

    /** The pane that holds the dialog's content (above the buttons). */
    public guiPanel getDialogPane() {
        return d_dialogPane;
    }

    /** Makes the given component the whole content of the dialog. */
    public void setDialogComponent(Component comp) {
        d_dialogPane.removeAll();
        d_dialogPane.setLayout(new BorderLayout());
        d_dialogPane.add(comp, BorderLayout.CENTER);
        d_dialogPane.revalidate();
    }

    public void addDlgListener(AbstractDlgListener l) {
        d_listeners.add(l);
    }

    /** Shows the dialog, waits until it is closed and returns the flag of the closing button. */
    public int doModal() {
        d_result = NONE;
        prepare();
        setModalityType(ModalityType.APPLICATION_MODAL);
        setVisible(true);
        return d_result;
    }

    /** Shows the dialog without blocking; the listeners hear how it ends. */
    public void doModeless() {
        d_result = NONE;
        prepare();
        setModalityType(ModalityType.MODELESS);
        setVisible(true);
    }

    /** The flag of the button that closed the dialog last. */
    public int getResult() {
        return d_result;
    }

    private void prepare() {
        if (!d_packed) {
            pack();
            setLocationRelativeTo(getOwner());
            d_packed = true;
        }
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return guiPanel.validateChildren(d_dialogPane, showWarn, allowModify);
    }

    /** Sets the flag; clearing it clears the edits of the dialog's fields too. */
    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        if (!modified)
            setModified(d_dialogPane, false);
    }

    /** True when set so, or when the user edited one of the dialog's fields. */
    @Override
    public boolean isModified() {
        return d_modified || isModified(d_dialogPane);
    }

    private static void setModified(Container c, boolean modified) {
        for (Component child : c.getComponents()) {
            if (child instanceof Modifiable)
                ((Modifiable) child).setModified(modified);
            if (child instanceof Container)
                setModified((Container) child, modified);
        }
    }

    private static boolean isModified(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof Modifiable && ((Modifiable) child).isModified())
                return true;
            if (child instanceof Container && isModified((Container) child))
                return true;
        }
        return false;
    }

    public void beginWaitCursor() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void endWaitCursor() {
        setCursor(Cursor.getDefaultCursor());
    }

    public void showMessageBox(String msg) {
        JOptionPane.showMessageDialog(this, msg, getTitle(), JOptionPane.INFORMATION_MESSAGE);
    }

    /** Tells the user that an entry is invalid. */
    public static void showInvalidEntryMessage(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.ERROR_MESSAGE);
    }
}
