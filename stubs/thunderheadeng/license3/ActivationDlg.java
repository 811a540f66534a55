// Plain stand-in for the vendor class thunderheadeng.license3.ActivationDlg: the licence and
// activation dialog. It shows the licence state and lets the user try to activate, which the
// licence client (LicenseManager) always refuses.
package thunderheadeng.license3;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

public class ActivationDlg extends JDialog {
    private static final long serialVersionUID = 1L;

    /** doModal result: closed without an activated licence (the only result here). */
    public static final int RESULT_CLOSED = 0;

    private final LicenseManager d_lm;
    private final JTextArea d_status = new JTextArea(6, 48);

    public ActivationDlg(JFrame owner, LicenseManager lm, String title, String product, String version,
            TopBanner banner, TeciProps prefs, TypedProp<String> licenseDirProp, TypedProp<String> licenseServerProp) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        d_lm = lm;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        d_status.setEditable(false);
        d_status.setLineWrap(true);
        d_status.setWrapStyleWord(true);
        d_status.setText(String.format("%s%n%n%s", version, lm.getDescription()));

        JButton activate = new JButton("Activate");
        activate.addActionListener(e -> {
            // The client refuses; the dialog shows why and activates nothing.
            d_lm.startFromPrefs(prefs, licenseDirProp, licenseServerProp);
            d_status.setText(String.format("%s%n%nActivation of %s failed: %s", version, product, d_lm.getLastError()));
        });
        JButton close = new JButton("Close");
        close.addActionListener(e -> dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(activate);
        buttons.add(close);

        JPanel center = new JPanel(new BorderLayout());
        center.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        center.add(new JScrollPane(d_status), BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        if (banner != null)
            getContentPane().add(banner, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo((Window) owner);
    }

    /** Shows the dialog and waits until it is closed. Nothing is ever activated: RESULT_CLOSED. */
    public int doModal() {
        setVisible(true);
        return RESULT_CLOSED;
    }
}
