// Small replacement of the vendor class thunderheadeng.scene3d.gui.materialdlg.AMaterialDialog, written from its callers.
package thunderheadeng.scene3d.gui.materialdlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import thunderheadeng.scene3d.geom.IAdvancedMaterial;
import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.MatAttrs;
import thunderheadeng.scene3d.geom.MatChannel;
import thunderheadeng.scene3d.geom.Texture;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Lists the materials of a store and edits the chosen one (size and diffuse color); the
 * subclass adds, imports, removes and commits materials.
 */
public abstract class AMaterialDialog<M extends IAdvancedMaterial, DB extends IMaterialDB> extends JDialog {
    private static final long serialVersionUID = 1L;

    protected final DB d_texDB;
    protected final Class<M> d_type;
    protected M d_choice;

    private final Events d_events;
    private final boolean d_includeNull;
    private final DefaultListModel<M> d_listModel = new DefaultListModel<>();
    private final JList<M> d_list = new JList<>(d_listModel);
    private final JTextField d_width = new JTextField(10), d_height = new JTextField(10);
    private final JButton d_color = new JButton("Diffuse Color...");
    private final JButton d_apply = new JButton("Apply");
    private Color d_diffuse;
    private boolean d_dirty;
    private int d_result;
    private final IEventObserver d_observer = evts -> SwingUtilities.invokeLater(this::reload);

    public AMaterialDialog(JFrame parent, String title, Events events, Class<M> type, DB db, M init,
            boolean includeNull) {
        super(parent, title, ModalityType.APPLICATION_MODAL);
        d_texDB = db;
        d_type = type;
        d_events = events;
        d_includeNull = includeNull;
        d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
                choose(d_list.getSelectedValue());
        });
        JPanel edit = new JPanel(new GridLayout(0, 2, 4, 4));
        edit.add(new JLabel("Width:"));
        edit.add(d_width);
        edit.add(new JLabel("Height:"));
        edit.add(d_height);
        edit.add(new JLabel("Color:"));
        edit.add(d_color);
        d_color.addActionListener(e -> {
            Color c = JColorChooser.showDialog(this, "Diffuse Color", d_diffuse);
            if (c != null) {
                d_diffuse = c;
                d_color.setBackground(c);
                d_dirty = true;
            }
        });
        d_width.addActionListener(e -> d_dirty = true);
        d_height.addActionListener(e -> d_dirty = true);
        d_apply.addActionListener(e -> preSave());
        JPanel actions = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JButton add = new JButton("New..."), imp = new JButton("Import..."), rem = new JButton("Remove"),
                unused = new JButton("Remove Unused"), close = new JButton("Close");
        add.addActionListener(this::actionNew);
        imp.addActionListener(this::actionImport);
        rem.addActionListener(this::actionRemove);
        unused.addActionListener(this::actionRemoveUnused);
        close.addActionListener(e -> {
            if (preSave()) {
                d_result = 1;
                dispose();
            }
        });
        for (JButton b : new JButton[] { add, imp, rem, unused, d_apply, close })
            actions.add(b);
        JPanel right = new JPanel(new BorderLayout());
        right.add(edit, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(d_list), BorderLayout.CENTER);
        getContentPane().add(right, BorderLayout.EAST);
        getContentPane().add(actions, BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (d_events != null)
                    d_events.removeObserver(d_observer);
            }
        });
        if (d_events != null)
            d_events.addObserver(d_observer);
        reload();
        setChoice(init);
        pack();
        setLocationRelativeTo(parent);
    }

    /** Refills the list from the store, keeping the choice. */
    protected void reload() {
        M keep = d_choice;
        d_listModel.clear();
        if (d_includeNull)
            d_listModel.addElement(null);
        for (M m : d_texDB.flatten(d_type))
            d_listModel.addElement(m);
        setChoice(keep);
    }

    private void choose(M m) {
        if (m == d_choice)
            return;
        if (!preSave())
            return;
        d_choice = m;
        show(m);
    }

    private void show(M m) {
        d_dirty = false;
        boolean on = m != null;
        d_width.setEnabled(on);
        d_height.setEnabled(on);
        d_color.setEnabled(on);
        d_apply.setEnabled(on);
        if (!on) {
            d_width.setText("");
            d_height.setText("");
            return;
        }
        d_width.setText(Objects.toString(m.getWidth()));
        d_height.setText(Objects.toString(m.getHeight()));
        d_diffuse = m.getAttributes().getColor(MatChannel.DIFFUSE);
        d_color.setBackground(d_diffuse);
    }

    public M getChoice() {
        return d_choice;
    }

    public void setChoice(M m) {
        d_choice = m;
        d_list.setSelectedValue(m, true);
        show(m);
    }

    /** Commits pending edits of the chosen material; false when they are not valid. */
    protected boolean preSave() {
        if (!d_dirty || d_choice == null)
            return true;
        try {
            UnitDouble w = UnitDouble.parse(d_width.getText()), h = UnitDouble.parse(d_height.getText());
            IMatAttrs attrs = d_choice.getAttributes();
            MatAttrs preview = attrs instanceof MatAttrs ? (MatAttrs) attrs : newAttrs(null);
            preview = preview.applyColor(MatChannel.DIFFUSE, d_diffuse);
            commitMaterial(d_choice, w, h, preview, this);
            d_dirty = false;
            return true;
        } catch (RuntimeException e) {
            showException(e, "Invalid material size.");
            return false;
        }
    }

    /** New attributes: white (or the texture) diffuse, with ambient taken from diffuse. */
    protected MatAttrs newAttrs(Texture diffuseTex) {
        MatAttrs attrs = new MatAttrs().applyRedirect(MatChannel.AMBIENT, MatChannel.DIFFUSE);
        if (diffuseTex != null)
            attrs = attrs.applyColor(MatChannel.DIFFUSE, Color.WHITE).applyTexture(MatChannel.DIFFUSE, diffuseTex);
        return attrs;
    }

    protected void showException(Exception e, String msg) {
        JOptionPane.showMessageDialog(this, msg + (e.getMessage() != null ? "\n" + e.getMessage() : ""), "Error",
                JOptionPane.ERROR_MESSAGE);
    }

    /** Shows the dialog until closed; 1 when closed with its Close button. */
    public int doModal() {
        d_result = 0;
        setVisible(true);
        return d_result;
    }

    public void actionNew(ActionEvent e) {
    }

    public void actionImport(ActionEvent e) {
    }

    public void actionRemove(ActionEvent e) {
    }

    public void actionRemoveUnused(ActionEvent e) {
    }

    protected abstract void commitMaterial(M entry, UnitDouble width, UnitDouble height, IMatAttrs previewAttrs,
            Component source);

    protected abstract IImageBtnListener getImageBtnListener();
}
