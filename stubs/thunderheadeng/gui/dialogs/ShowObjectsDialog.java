// Small replacement of the vendor class thunderheadeng.gui.dialogs.ShowObjectsDialog, written from its callers.
package thunderheadeng.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * Window listing some objects of a model; picking them in the list selects them in the model,
 * and the list follows the model's selection while it is open.
 */
public class ShowObjectsDialog<T> extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** The model side of the list. */
    public interface ICallback<T> {
        Events getEvents();

        /** Whether the events change the model's selection. */
        boolean isSelectionEvent(IEventRecord<?> events);

        /** Whether the events change how the objects look (names...). */
        boolean isDecorationEvent(IEventRecord<?> events);

        boolean isSelected(T obj);

        void setSelection(ShowObjectsDialog<T> dlg, Collection<? extends T> objs);

        void decorateCells(DefaultListCellRenderer r, JList list, Object value, int index, boolean isSelected,
                boolean cellHasFocus);

        JPopupMenu getContextMenu(MouseEvent e);
    }

    private final ICallback<T> d_cb;
    private final DefaultListModel<T> d_model = new DefaultListModel<>();
    private final JList<T> d_list = new JList<>(d_model);
    private boolean d_syncing = false;
    private final IEventObserver d_observer = this::modelChanged;

    public ShowObjectsDialog(Window owner, String title, ICallback<T> cb, Collection<? extends T> objs) {
        super(owner, title, CLOSE);
        d_cb = cb;
        for (T o : objs)
            d_model.addElement(o);
        d_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        d_list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                d_cb.decorateCells(this, list, value, index, isSelected, cellHasFocus);
                return this;
            }
        });
        d_list.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || d_syncing)
                return;
            d_cb.setSelection(this, d_list.getSelectedValuesList());
        });
        d_list.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            private void popup(MouseEvent e) {
                if (!e.isPopupTrigger())
                    return;
                JPopupMenu m = d_cb.getContextMenu(e);
                if (m != null)
                    m.show(d_list, e.getX(), e.getY());
            }
        });
        JScrollPane sp = new JScrollPane(d_list);
        sp.setPreferredSize(new Dimension(320, 360));
        getDialogPane().add(sp, BorderLayout.CENTER);
        setResizable(true);
        syncSelection();
        d_cb.getEvents().addObserver(d_observer);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                d_cb.getEvents().removeObserver(d_observer);
            }
        });
    }

    private void modelChanged(Events events) {
        IEventRecord<Object> rec = events.getEvents(Object.class);
        if (d_cb.isSelectionEvent(rec))
            syncSelection();
        if (d_cb.isDecorationEvent(rec))
            d_list.repaint();
    }

    private void syncSelection() {
        d_syncing = true;
        try {
            List<Integer> sel = new ArrayList<>();
            for (int i = 0; i < d_model.size(); i++)
                if (d_cb.isSelected(d_model.get(i)))
                    sel.add(i);
            d_list.setSelectedIndices(sel.stream().mapToInt(Integer::intValue).toArray());
        } finally {
            d_syncing = false;
        }
    }
}
