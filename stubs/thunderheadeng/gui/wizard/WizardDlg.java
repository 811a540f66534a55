// Small replacement of the vendor class thunderheadeng.gui.wizard.WizardDlg, written from its callers.
package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IPropertySet;

/**
 * A dialog that leads through pages ({@link AWizardCard}s) sharing one data object: Back, Next,
 * Finish and Cancel, enabled as the current page allows. {@link #doModal()} gives OK (1) when
 * finished.
 */
public class WizardDlg<T extends IPropertySet> extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final JLabel d_heading = new JLabel();
    private final guiPanel d_cardArea = new guiPanel(new BorderLayout());
    private final JButton d_back = new JButton("< Back");
    private final JButton d_next = new JButton("Next >");
    private final JButton d_finish = new JButton("Finish");
    private final JButton d_cancel = new JButton("Cancel");
    private final Deque<AWizardCard<? super T>> d_history = new ArrayDeque<>();
    private final Set<AWizardCard<? super T>> d_visited = new LinkedHashSet<>();
    private final Timer d_updater;
    private final String d_headingText;
    private AWizardCard<? super T> d_card;
    private T d_data;

    public WizardDlg(Window owner, String title, String heading, AWizardCard<? super T> first) {
        super(owner, title, NONE);
        d_headingText = heading;
        d_heading.setFont(d_heading.getFont().deriveFont(Font.BOLD));
        d_heading.setBorder(new EmptyBorder(0, 0, 8, 0));
        getDialogPane().add(d_heading, BorderLayout.NORTH);
        getDialogPane().add(d_cardArea, BorderLayout.CENTER);
        d_back.addActionListener(e -> back());
        d_next.addActionListener(e -> next());
        d_finish.addActionListener(e -> finish());
        d_cancel.addActionListener(e -> buttonPressed(CANCEL));
        setButtons(d_back, d_next, d_finish, d_cancel);
        Dimension size = first.getMaxCardSize();
        d_cardArea.setPreferredSize(new Dimension(Math.max(size.width, 400), Math.max(size.height, 150)));
        d_card = first;
        d_updater = new Timer(250, e -> updateButtons());
        setResizable(true);
    }

    /** Sets the data the pages read and write. */
    public void init(T data) {
        d_data = data;
        show(d_card);
    }

    @SuppressWarnings("unchecked")
    private void show(AWizardCard<? super T> card) {
        d_card = card;
        d_visited.add(card);
        if (d_data != null)
            card.initFrom(d_data);
        d_cardArea.removeAll();
        d_cardArea.add(card, BorderLayout.CENTER);
        d_heading.setText(card.getTitle() == null || card.getTitle().isEmpty() ? d_headingText
                : d_headingText + ": " + card.getTitle());
        d_cardArea.revalidate();
        d_cardArea.repaint();
        updateButtons();
    }

    private void updateButtons() {
        if (d_card == null || d_data == null)
            return;
        d_back.setEnabled(!d_history.isEmpty());
        d_next.setEnabled(d_card.getNext() != null && d_card.isActionEnabled(d_data, AWizardCard.NEXT));
        d_finish.setEnabled(d_card.isActionEnabled(d_data, AWizardCard.FINISH));
        getRootPane().setDefaultButton(d_next.isEnabled() ? d_next : d_finish);
    }

    @SuppressWarnings("unchecked")
    private void next() {
        AWizardCard<? super T> nextCard = (AWizardCard<? super T>) d_card.getNext();
        if (nextCard == null || !d_card.validateData(true, true))
            return;
        d_card.saveTo(d_data);
        d_history.push(d_card);
        show(nextCard);
    }

    private void back() {
        if (d_history.isEmpty())
            return;
        d_card.saveTo(d_data);
        show(d_history.pop());
    }

    private void finish() {
        if (!d_card.isActionEnabled(d_data, AWizardCard.FINISH) || !d_card.validateData(true, true))
            return;
        d_card.saveTo(d_data);
        buttonPressed(OK);
    }

    @Override
    protected void buttonPressed(int flag) {
        d_updater.stop();
        if (flag != OK)
            for (AWizardCard<? super T> c : d_visited)
                c.cancel();
        super.buttonPressed(flag == OK ? OK : CANCEL);
    }

    @Override
    public int doModal() {
        d_updater.start();
        return super.doModal();
    }
}
