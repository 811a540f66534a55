// Small replacement of the vendor class thunderheadeng.gui.MRUMenu, written from its callers.
package thunderheadeng.gui;

import java.io.File;
import java.util.List;
import java.util.function.BiPredicate;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import thunderheadeng.io.MRUFileList;

/**
 * Menu of the most recently used files ("1 name", "2 name", ...). Choosing one calls the
 * opener with its index and path; a file it could not open leaves the list.
 */
public class MRUMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    private final MRUFileList d_list;
    private final BiPredicate<Integer, String> d_opener;
    private int d_numMenuItems;

    /** @param opener opens the file (index, path); false when it could not */
    public MRUMenu(String name, MRUFileList list, BiPredicate<Integer, String> opener) {
        super(name);
        d_list = list;
        d_opener = opener;
        d_numMenuItems = list.getNumShown();
        rebuild();
    }

    /** Puts the file at the top of the list. */
    public void usedFile(String filename) {
        d_list.usedFile(filename);
        rebuild();
    }

    public void removeFile(String filename) {
        d_list.removeFile(filename);
        rebuild();
    }

    /** How many of the recent files the menu shows. */
    public int getNumMenuItems() {
        return d_numMenuItems;
    }

    public void setNumMenuItems(int num) {
        d_numMenuItems = Math.max(0, num);
        d_list.setNumShown(d_numMenuItems);
        rebuild();
    }

    private void rebuild() {
        removeAll();
        List<String> files = d_list.getFiles();
        int n = Math.min(files.size(), d_numMenuItems);
        for (int i = 0; i < n; i++) {
            int ix = i;
            String fn = files.get(i);
            JMenuItem item = new JMenuItem((i + 1) + " " + new File(fn).getName());
            if (i < 9)
                item.setMnemonic('1' + i);
            item.setToolTipText(fn);
            item.addActionListener(e -> {
                if (!d_opener.test(ix, fn))
                    removeFile(fn);
            });
            add(item);
        }
        setEnabled(n > 0);
    }
}
