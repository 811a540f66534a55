// Small replacement of the vendor class thunderheadeng.gui.ALibraryDlg, written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Dialog that moves objects between the model (left list) and a library file (right side, laid
 * out by the subclass in {@link #addLibPanel()} from the parts made here).
 */
public abstract class ALibraryDlg<T> extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** Renders the list cells through {@link ALibraryDlg#decorateCells}. */
    public static class ManagerRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        private final ALibraryDlg<?> d_dlg;

        public ManagerRenderer(ALibraryDlg<?> dlg) {
            d_dlg = dlg;
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value != null)
                d_dlg.decorateCells(this, list, value, index, isSelected, cellHasFocus);
            return this;
        }
    }

    protected final JList<T> d_modelObjs = new JList<>();
    protected final JList<T> d_libObjs = new JList<>();
    protected final JScrollPane d_libSP = new JScrollPane(d_libObjs);
    protected final JLabel d_libLbl = new JLabel(" ");
    protected final JButton d_newLibBtn = new JButton("New Library");
    protected final JButton d_chooseLibBtn = new JButton("Open Library...");
    protected final JButton d_saveLibBtn = new JButton("Save Library...");
    protected final JButton d_deleteLibObjBtn = new JButton("Delete");
    /** The panel of the library side, made by {@link #addLibPanel()}. */
    protected guiPanel d_libPanel;
    /** Whether the library has changes not saved to its file. */
    protected boolean d_libUnsaved = false;

    private final JButton d_toModelBtn = new JButton("<< Load");
    private final JButton d_toLibBtn = new JButton("Save >>");
    private final JButton d_deleteModObjBtn = new JButton("Delete");

    protected ALibraryDlg(Window owner, String title) {
        super(owner, title, CLOSE);
        ManagerRenderer r = new ManagerRenderer(this);
        d_modelObjs.setCellRenderer(r);
        d_libObjs.setCellRenderer(r);
        d_newLibBtn.addActionListener(e -> createLibrary());
        d_chooseLibBtn.addActionListener(e -> {
            if (loadLibraryModel())
                loadLibraryUI();
        });
        d_saveLibBtn.addActionListener(e -> saveLibrary());
        d_deleteLibObjBtn.addActionListener(e -> deleteLibObjs());

        JButton toModel = d_toModelBtn;
        toModel.setToolTipText("Copy the selected library objects into the model");
        toModel.addActionListener(e -> loadFromLibrary());
        JButton toLib = d_toLibBtn;
        toLib.setToolTipText("Copy the selected model objects into the library");
        toLib.addActionListener(e -> saveToLibrary());
        JButton delModel = d_deleteModObjBtn;
        delModel.addActionListener(e -> deleteModObjs());

        JPanel model = new JPanel(new BorderLayout(4, 6));
        model.add(new JLabel("Model:"), BorderLayout.NORTH);
        JScrollPane msp = new JScrollPane(d_modelObjs);
        msp.setPreferredSize(new Dimension(220, 300));
        d_libSP.setPreferredSize(new Dimension(220, 300));
        model.add(msp, BorderLayout.CENTER);
        model.add(delModel, BorderLayout.SOUTH);
        JPanel middle = new JPanel(new GridLayout(0, 1, 0, 6));
        middle.add(toLib);
        middle.add(toModel);
        JPanel midWrap = new JPanel(new java.awt.GridBagLayout());
        midWrap.add(middle);

        addLibPanel();
        getDialogPane().setLayout(new BorderLayout(8, 8));
        getDialogPane().add(model, BorderLayout.WEST);
        getDialogPane().add(midWrap, BorderLayout.CENTER);
        if (d_libPanel != null)
            getDialogPane().add(d_libPanel, BorderLayout.EAST);
        setResizable(true);
        d_modelObjs.addListSelectionListener(e -> updateActions());
        d_libObjs.addListSelectionListener(e -> updateActions());
        updateActions();
    }

    /** Enables the copy and delete buttons for the objects selected in the lists. */
    protected void updateActions() {
        boolean modelSel = !d_modelObjs.isSelectionEmpty();
        boolean libSel = !d_libObjs.isSelectionEmpty();
        d_toLibBtn.setEnabled(modelSel);
        d_deleteModObjBtn.setEnabled(modelSel);
        d_toModelBtn.setEnabled(libSel);
        d_deleteLibObjBtn.setEnabled(libSel);
    }

    /** Makes {@link #d_libPanel} from the library parts. */
    protected abstract void addLibPanel();

    /** Asks for a library and reads it; true when one was read. */
    protected abstract boolean loadLibraryModel();

    /** Shows the library that was read. */
    protected abstract void loadLibraryUI();

    /** Copies the selected model objects into the library. */
    protected abstract void saveToLibrary();

    /** Copies the selected library objects into the model. */
    protected abstract void loadFromLibrary();

    protected abstract void decorateCells(ManagerRenderer r, JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus);

    protected abstract void deleteModObjs();

    protected abstract void deleteLibObjs();

    /** Saves the library to a file; true when saved. */
    public abstract boolean saveLibrary();

    /** Starts a new, empty library. */
    public abstract void createLibrary();

    /**
     * When the library has unsaved changes, asks whether to save them: true to go on (saved or
     * discarded), false when the user cancelled or the save failed.
     */
    protected boolean checkSaveNewLib() {
        if (!d_libUnsaved)
            return true;
        int r = JOptionPane.showConfirmDialog(this, "The library has unsaved changes. Save them?", getTitle(),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (r == JOptionPane.YES_OPTION)
            return saveLibrary();
        return r == JOptionPane.NO_OPTION;
    }
}
