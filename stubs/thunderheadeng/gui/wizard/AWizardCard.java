// Small replacement of the vendor class thunderheadeng.gui.wizard.AWizardCard, written from its callers.
package thunderheadeng.gui.wizard;

import java.awt.Dimension;

import thunderheadeng.gui.guiPanel;

/**
 * A page of a {@link WizardDlg}: it reads its settings from the wizard's data, writes them back,
 * says which actions are possible and which page comes next.
 */
public abstract class AWizardCard<T> extends guiPanel {
    private static final long serialVersionUID = 1L;

    /** Actions of the wizard. */
    public static final int NEXT = 1, FINISH = 4;

    private final String d_title;

    protected AWizardCard(String title) {
        d_title = title;
    }

    public String getTitle() {
        return d_title;
    }

    /** Whether the action ({@link #NEXT}, {@link #FINISH}...) is possible now. */
    public abstract boolean isActionEnabled(T data, int action);

    /** The page after this one (null: this is the last). */
    public abstract AWizardCard<?> getNext();

    public abstract void initFrom(T data);

    public abstract void saveTo(T data);

    /** The wizard was cancelled. */
    public abstract void cancel();

    /** The size the page needs. */
    protected Dimension getMaxCardSize() {
        return getPreferredSize();
    }

    /** The largest size of this page and the pages after it. */
    protected Dimension getMaxSizeThisOrNext() {
        Dimension d = new Dimension(getPreferredSize());
        AWizardCard<?> next = getNext();
        if (next != null) {
            Dimension n = next.getMaxCardSize();
            d.width = Math.max(d.width, n.width);
            d.height = Math.max(d.height, n.height);
        }
        return d;
    }
}
