// Small replacement of the vendor class thunderheadeng.gui.dialogs.AFindDlg, written from its callers.
package thunderheadeng.gui.dialogs;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.JButton;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * Find dialog: the typed query is looked up by {@link #find(String)}; "Find Next" steps through
 * the results, "Find All" takes them all. Past queries are kept in the query box.
 */
public abstract class AFindDlg<T, D> extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** What to do with the results of a query. */
    public enum ActionAfterQuery {
        FIND_NEXT, FIND_ALL
    }

    private final D d_domain;
    private final guiComboBox<String> d_findFld = new guiComboBox<>();
    private final guiLabel d_message = new guiLabel(" ");
    private List<T> d_results = Collections.emptyList();
    private Iterator<T> d_iterator = Collections.emptyIterator();
    private String d_lastQuery = null;

    protected AFindDlg(Window owner, D domain) {
        super(owner, "Find", CLOSE);
        d_domain = domain;
        d_findFld.setEditable(true);
        d_findFld.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        JButton next = new JButton("Find Next");
        next.addActionListener(e -> perform(d_findFld, d_message, ActionAfterQuery.FIND_NEXT));
        JButton all = new JButton("Find All");
        all.addActionListener(e -> perform(d_findFld, d_message, ActionAfterQuery.FIND_ALL));
        getRootPane().setDefaultButton(next);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow("Find:", d_findFld, 1.0);
        gb.addRow(d_message, GridBagHelper.REMAINING);
        gb.finalizeRows();
        setButtons(next, all, getButton(CLOSE));
    }

    public D getDomain() {
        return d_domain;
    }

    /** The objects that match query. */
    protected abstract Collection<T> find(String query);

    /** Selects the next result (see {@link #getIterator()}). */
    protected abstract void selectNext();

    /** Selects all the results ({@link #getSelection()}). */
    protected abstract void selectAll();

    /** Runs the query of the box; subclasses may run it some other way (another thread...). */
    public void perform(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action) {
        run(findFld, message, action);
    }

    /** Looks up the query of findFld (again only when it changed), reports the count and acts. */
    protected void run(guiComboBox<String> findFld, guiLabel message, ActionAfterQuery action) {
        Object item = findFld.getEditor().getItem();
        String query = item == null ? "" : item.toString();
        if (!query.equals(d_lastQuery) || !d_iterator.hasNext() && action == ActionAfterQuery.FIND_NEXT) {
            d_results = new ArrayList<>(find(query));
            d_iterator = d_results.iterator();
            d_lastQuery = query;
            if (!query.isEmpty()) {
                findFld.removeItem(query);
                findFld.insertItemAt(query, 0);
                findFld.setSelectedIndex(0);
            }
        }
        message.setText(d_results.size() == 1 ? "1 object found." : d_results.size() + " objects found.");
        if (d_results.isEmpty())
            return;
        if (action == ActionAfterQuery.FIND_ALL)
            selectAll();
        else
            selectNext();
    }

    /** The results not yet stepped to by Find Next. */
    protected Iterator<T> getIterator() {
        return d_iterator;
    }

    /** All the results of the last query. */
    protected Object[] getSelection() {
        return d_results.toArray();
    }

    /**
     * The objects one of whose names matches query: ignoring case, as a part of the name, with
     * '*' for any text and '?' for any one character.
     */
    protected List<T> performSearch(String query, List<T> objects, Function<T, Stream<String>> names) {
        StringBuilder re = new StringBuilder(".*");
        for (char c : query.trim().toLowerCase(Locale.ROOT).toCharArray()) {
            if (c == '*')
                re.append(".*");
            else if (c == '?')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(c)));
        }
        re.append(".*");
        Pattern p = Pattern.compile(re.toString(), Pattern.DOTALL);
        List<T> found = new ArrayList<>();
        for (T o : objects)
            if (names.apply(o).anyMatch(n -> n != null && p.matcher(n.toLowerCase(Locale.ROOT)).matches()))
                found.add(o);
        return found;
    }
}
