// Small replacement of the vendor class thunderheadeng.gui.RenameDialog, written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Renames one or more objects by a pattern: the pattern's keywords (such as {name} or {n}) are
 * replaced for each object. New names are checked by the object's name rule and must be unique
 * in the object's name group.
 */
public class RenameDialog<T> extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** What the dialog needs to know about the objects and their hierarchy. */
    public interface ICallback<T> {
        Object getRoot(T obj);

        String getName(Object obj);

        List<Object> getChildren(Object obj);

        Object getParent(Object obj);

        List<Object> flattenHierarchy(Object obj);

        String getTypeString(T obj);

        OptionalLong getResultsId(T obj);

        /** The rule a new name of obj must pass. */
        Predicate<String> getNameValidator(T obj);

        /** The token of the group in which obj's name must be unique (null: no such group). */
        Object getUniqueNameGroup(T obj);

        /** The objects of a name group. */
        Collection<?> getGroupObjs(Object token);
    }

    /** The keywords offered by {@link #getDefaultKeywords}. */
    public enum DefaultKeywordOpts {
        NAME("{name}", "The current name"),
        TYPE("{type}", "The type of the object"),
        INDEX("{n}", "The number of the object among those renamed (1, 2, ...)"),
        SELECTION_IX("{sel}", "The number of the object in the selection (0, 1, ...)"),
        RESULTS_ID("{id}", "The results id of the object"),
        PARENT("{parent}", "The name of the object's parent"),
        ROOT("{root}", "The name of the object's top-level group");

        public final String keyword;
        public final String desc;

        DefaultKeywordOpts(String keyword, String desc) {
            this.keyword = keyword;
            this.desc = desc;
        }
    }

    /** A keyword of the pattern and the text it stands for, given the object and its number. */
    public static class KeywordInfo<T> {
        public final String keyword;
        public final String desc;
        public final BiFunction<T, Integer, String> value;

        public KeywordInfo(String keyword, String desc, BiFunction<T, Integer, String> value) {
            this.keyword = keyword;
            this.desc = desc;
            this.value = value;
        }

        @Override
        public String toString() {
            return keyword + "  " + desc;
        }
    }

    /** The keywords of opts, worked out through callback. */
    public static <T> List<KeywordInfo<T>> getDefaultKeywords(ICallback<T> cb, Collection<? extends T> objs,
            EnumSet<DefaultKeywordOpts> opts) {
        List<T> order = new ArrayList<>(objs);
        List<KeywordInfo<T>> result = new ArrayList<>();
        for (DefaultKeywordOpts o : opts) {
            BiFunction<T, Integer, String> f;
            switch (o) {
            case NAME: f = (obj, i) -> cb.getName(obj); break;
            case TYPE: f = (obj, i) -> cb.getTypeString(obj); break;
            case INDEX: f = (obj, i) -> Integer.toString(i + 1); break;
            case SELECTION_IX: f = (obj, i) -> Integer.toString(order.indexOf(obj)); break;
            case RESULTS_ID: f = (obj, i) -> {
                OptionalLong id = cb.getResultsId(obj);
                return id.isPresent() ? Long.toString(id.getAsLong()) : "";
            }; break;
            case PARENT: f = (obj, i) -> {
                Object p = cb.getParent(obj);
                return p == null ? "" : cb.getName(p);
            }; break;
            default: f = (obj, i) -> {
                Object r = cb.getRoot(obj);
                return r == null ? "" : cb.getName(r);
            };
            }
            result.add(new KeywordInfo<>(o.keyword, o.desc, f));
        }
        return result;
    }

    private final ICallback<T> d_cb;
    private final List<KeywordInfo<T>> d_keywords;
    private final List<T> d_objs;
    private final JTextField d_pattern = new JTextField(30);
    private final DefaultListModel<String> d_preview = new DefaultListModel<>();

    public RenameDialog(Window owner, ICallback<T> cb, List<KeywordInfo<T>> keywords, Collection<? extends T> objs) {
        super(owner, "Rename", OK | CANCEL);
        d_cb = cb;
        d_keywords = keywords;
        d_objs = new ArrayList<>(objs);
        d_pattern.setText(d_objs.size() == 1 ? cb.getName(d_objs.get(0)) : "{name}");
        JList<KeywordInfo<T>> kwList = new JList<>(keywords.toArray(new KeywordInfo[0]));
        JButton insert = new JButton("Insert");
        insert.addActionListener(e -> {
            KeywordInfo<T> k = kwList.getSelectedValue();
            if (k != null) {
                d_pattern.replaceSelection(k.keyword);
                d_pattern.requestFocusInWindow();
            }
        });
        d_pattern.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updatePreview(); }
            @Override public void removeUpdate(DocumentEvent e) { updatePreview(); }
            @Override public void changedUpdate(DocumentEvent e) { updatePreview(); }
        });
        guiPanel kw = new guiPanel(new BorderLayout(4, 4));
        kw.add(new JScrollPane(kwList), BorderLayout.CENTER);
        kw.add(insert, BorderLayout.EAST);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow("New name:", d_pattern, 1.0);
        gb.addRow("Keywords:", kw, new double[] { 1.0, 0.3 });
        gb.addRow("Preview:", new JScrollPane(new JList<>(d_preview)), new double[] { 1.0, 1.0 });
        gb.finalizeRows();
        setResizable(true);
        updatePreview();
        d_pattern.selectAll();
    }

    private String apply(String pattern, T obj, int ix) {
        String s = pattern;
        for (KeywordInfo<T> k : d_keywords)
            if (s.contains(k.keyword))
                s = s.replace(k.keyword, String.valueOf(k.value.apply(obj, ix)));
        return s;
    }

    private void updatePreview() {
        d_preview.clear();
        for (int i = 0; i < d_objs.size() && i < 200; i++)
            d_preview.addElement(d_cb.getName(d_objs.get(i)) + "  \u2192  " + apply(d_pattern.getText(), d_objs.get(i), i));
    }

    /**
     * The new names of objs (in order), checked with {@link #validateNames}; null for an object
     * left as it is; empty when the user cancelled.
     */
    public List<String> generateNames(T[] objs) {
        String pattern = d_pattern.getText();
        Map<T, Integer> ix = new IdentityHashMap<>();
        for (int i = 0; i < objs.length; i++)
            ix.put(objs[i], i);
        List<T> list = java.util.Arrays.asList(objs);
        Optional<Function<? super T, String>> names = validateNames(this, d_cb, list, o -> apply(pattern, o, ix.get(o)));
        if (names.isEmpty())
            return new ArrayList<>();
        List<String> result = new ArrayList<>(objs.length);
        for (T o : objs)
            result.add(names.get().apply(o));
        return result;
    }

    /**
     * Checks the new names: a name the object's rule refuses, or one already used in its name
     * group, is reported; the user may then skip those objects or cancel (empty result). The
     * result gives the name of each object (null: skipped).
     */
    public static <T> Optional<Function<? super T, String>> validateNames(Window parent, ICallback<T> cb,
            Collection<? extends T> objs, Function<? super T, String> names) {
        Map<T, String> result = new IdentityHashMap<>();
        Map<Object, Set<String>> taken = new HashMap<>();
        List<String> problems = new ArrayList<>();
        Set<Object> renamed = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        renamed.addAll(objs);
        for (T o : objs) {
            String name = names.apply(o);
            if (name == null || name.equals(cb.getName(o))) {
                result.put(o, name);
                continue;
            }
            Predicate<String> rule = cb.getNameValidator(o);
            if (name.trim().isEmpty() || (rule != null && !rule.test(name))) {
                problems.add("\"" + name + "\" is not a valid name" + (rule != null ? ": " + rule : "."));
                result.put(o, null);
                continue;
            }
            Object group = cb.getUniqueNameGroup(o);
            if (group != null) {
                Set<String> used = taken.computeIfAbsent(group, g -> {
                    Set<String> s = new HashSet<>();
                    for (Object other : cb.getGroupObjs(g))
                        if (!renamed.contains(other))
                            s.add(cb.getName(other));
                    return s;
                });
                if (!used.add(name)) {
                    problems.add("\"" + name + "\" is already used.");
                    result.put(o, null);
                    continue;
                }
            }
            result.put(o, name);
        }
        if (!problems.isEmpty()) {
            StringBuilder msg = new StringBuilder("Some objects cannot be renamed:\n");
            for (int i = 0; i < problems.size() && i < 10; i++)
                msg.append("  ").append(problems.get(i)).append('\n');
            if (problems.size() > 10)
                msg.append("  ...\n");
            msg.append("Rename the other objects?");
            int r = JOptionPane.showConfirmDialog(parent, msg.toString(), "Rename", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (r != JOptionPane.OK_OPTION)
                return Optional.empty();
        }
        return Optional.of(result::get);
    }
}
