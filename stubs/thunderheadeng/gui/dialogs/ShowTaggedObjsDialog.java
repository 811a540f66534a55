// Small replacement of the vendor class thunderheadeng.gui.dialogs.ShowTaggedObjsDialog, written from its callers.
package thunderheadeng.gui.dialogs;

import java.awt.Window;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;

/**
 * Asks how to show the objects that carry some tags: objects with any or with all of the tags,
 * selected in the model or listed in a window.
 */
public class ShowTaggedObjsDialog extends guiDialog {
    private static final long serialVersionUID = 1L;

    /** How the objects are shown. */
    public enum ShowMode {
        SELECT("Select them"), LIST("List them");

        public final String desc;

        ShowMode(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    /** Which objects match the tags. */
    public enum TagsCombine {
        ANY("Any of"), ALL("All of");

        public final String desc;

        TagsCombine(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }
    }

    /** The objects that can carry tags, and their tags. */
    public interface ICallback<O, T> {
        Collection<? extends O> getAllTaggable();

        Set<? extends T> getTags(O obj);
    }

    private final JComboBox<TagsCombine> d_combine = new JComboBox<>(TagsCombine.values());
    private final JComboBox<ShowMode> d_mode = new JComboBox<>(ShowMode.values());
    private final guiLabel d_tagsLbl = new guiLabel();

    public ShowTaggedObjsDialog(Window owner) {
        super(owner, "Show Tagged Objects", OK | CANCEL);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow("Tags:", d_tagsLbl, 1.0);
        gb.addRow("Objects with:", d_combine, 1.0);
        gb.addRow("Show:", d_mode, 1.0);
        gb.finalizeRows();
    }

    /** Shows the tags (by their names) the objects are looked up by. */
    public <T> void setTags(Collection<? extends T> tags, Function<? super T, String> name) {
        d_tagsLbl.setText(tags.stream().map(name).collect(Collectors.joining(", ")));
        pack();
    }

    public ShowMode getShowMode() {
        return (ShowMode) d_mode.getSelectedItem();
    }

    public TagsCombine getTagsCombine() {
        return (TagsCombine) d_combine.getSelectedItem();
    }

    /** The objects matching tags the way chosen in the dialog. */
    public <O, T> Set<O> getTaggedObjs(ICallback<O, T> cb, Collection<? extends T> tags) {
        return getTagsCombine() == TagsCombine.ALL ? getObjsAll(cb, tags) : getObjsAny(cb, tags);
    }

    /** The objects that carry any of the tags. */
    public static <O, T> Set<O> getObjsAny(ICallback<O, T> cb, Collection<? extends T> tags) {
        Set<O> result = new LinkedHashSet<>();
        for (O o : cb.getAllTaggable()) {
            Set<? extends T> ot = cb.getTags(o);
            for (T t : tags)
                if (ot.contains(t)) {
                    result.add(o);
                    break;
                }
        }
        return result;
    }

    /** The objects that carry all of the tags. */
    public static <O, T> Set<O> getObjsAll(ICallback<O, T> cb, Collection<? extends T> tags) {
        Set<O> result = new LinkedHashSet<>();
        for (O o : cb.getAllTaggable())
            if (!tags.isEmpty() && cb.getTags(o).containsAll(tags))
                result.add(o);
        return result;
    }
}
