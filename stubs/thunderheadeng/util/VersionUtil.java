// Small replacement of the vendor class thunderheadeng.util.VersionUtil, written from its callers.
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.license3.LicenseManager;

/**
 * Checking for newer versions. The source of version information is a properties text at a URL
 * (keys "version", "url", "notes"); the URL is taken from the system property "updates.url", and
 * without it there is no source.
 */
public class VersionUtil {

    /** Where the newest version is announced. */
    public interface IVersionSource {
        /** The newest version, e.g. "2024.2.0101". */
        String getLatestVersion();

        /** Where to get it (may be empty). */
        String getDownloadUrl();

        /** What is new (may be empty). */
        String getNotes();
    }

    /** Version information read from a properties text at a URL. */
    public static class URLVersionSource implements IVersionSource {
        private final Properties d_props = new Properties();

        public URLVersionSource(URL url) throws IOException {
            try (InputStream in = url.openStream()) {
                d_props.load(in);
            }
            if (d_props.getProperty("version") == null)
                throw new IOException("No version found at " + url);
        }

        @Override
        public String getLatestVersion() {
            return d_props.getProperty("version", "").trim();
        }

        @Override
        public String getDownloadUrl() {
            return d_props.getProperty("url", "").trim();
        }

        @Override
        public String getNotes() {
            return d_props.getProperty("notes", "").trim();
        }
    }

    /** Reads the version information of the product from the configured URL, in the background. */
    public static CompletableFuture<URLVersionSource> getDefaultSrc(String product) {
        String base = System.getProperty("updates.url");
        if (base == null || base.isBlank()) {
            CompletableFuture<URLVersionSource> f = new CompletableFuture<>();
            f.completeExceptionally(new IOException("No update server is configured (system property updates.url)."));
            return f;
        }
        return CompletableFuture.supplyAsync(() -> {
            try {
                return new URLVersionSource(new URL(base + (base.contains("?") ? "&" : "?") + "product=" + product));
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    /** The version the licence manager reports. */
    public static Supplier<String> getVersionSupplier(LicenseManager lm) {
        return lm::getVersion;
    }

    /** Compares dotted versions number by number ("2024.1.0702" < "2024.2.0101"). */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\D+"), pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length && !pa[i].isEmpty() ? Long.parseLong(pa[i]) : 0;
            long y = i < pb.length && !pb[i].isEmpty() ? Long.parseLong(pb[i]) : 0;
            if (x != y)
                return Long.compare(x, y);
        }
        return 0;
    }

    /**
     * Shows the running version and, once the source answers, whether a newer one exists. Closing
     * gives OK (1); "Skip This Version" hands the newest version to the skip action.
     */
    public static class CheckForUpdatesDlg extends guiDialog {
        private static final long serialVersionUID = 1L;

        private final JCheckBox d_checkOnStart = new JCheckBox("Check for updates on start");

        public CheckForUpdatesDlg(Window owner, CompletableFuture<IVersionSource> source, boolean checkOnStart, Icon icon,
                Supplier<String> licensedVersion, String currentVersion, Consumer<String> skipVersion) {
            super(owner, "Check for Updates", OK);
            JLabel status = new JLabel("Checking for updates...");
            JButton skip = new JButton("Skip This Version");
            skip.setEnabled(false);
            d_checkOnStart.setSelected(checkOnStart);

            JPanel text = new JPanel();
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            text.add(new JLabel("Installed version: " + currentVersion));
            String lv = licensedVersion == null ? null : licensedVersion.get();
            if (lv != null && !lv.isEmpty())
                text.add(new JLabel("Licensed version: " + lv));
            text.add(Box.createVerticalStrut(8));
            text.add(status);
            text.add(Box.createVerticalStrut(8));
            text.add(d_checkOnStart);

            JPanel pane = new JPanel(new BorderLayout(12, 0));
            pane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            if (icon != null)
                pane.add(new JLabel(icon), BorderLayout.WEST);
            pane.add(text, BorderLayout.CENTER);
            setDialogComponent(pane);
            getButtonPanel().add(skip, 0);

            source.whenComplete((src, err) -> SwingUtilities.invokeLater(() -> {
                if (err != null || src == null) {
                    Throwable cause = err instanceof CompletionException && err.getCause() != null ? err.getCause() : err;
                    status.setText("Unable to check for updates: " + (cause == null ? "no answer" : cause.getMessage()));
                } else if (compareVersions(src.getLatestVersion(), currentVersion) > 0) {
                    status.setText("<html>Version " + src.getLatestVersion() + " is available."
                        + (src.getDownloadUrl().isEmpty() ? "" : "<br>" + src.getDownloadUrl())
                        + (src.getNotes().isEmpty() ? "" : "<br>" + src.getNotes()) + "</html>");
                    skip.setEnabled(true);
                    skip.addActionListener(e -> {
                        skipVersion.accept(src.getLatestVersion());
                        buttonPressed(OK);
                    });
                } else {
                    status.setText("You have the latest version.");
                }
                pack();
            }));
            pack();
            setLocationRelativeTo(owner);
        }

        public boolean isCheckOnStart() {
            return d_checkOnStart.isSelected();
        }
    }
}
