// Small replacement of the vendor class thunderheadeng.gui.video.VideoCompressorDlg, written from its callers.
package thunderheadeng.gui.video;

import java.awt.Component;
import java.awt.Window;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IntVR;
import thunderheadeng.video.IVideoCompressor;
import thunderheadeng.video.IVideoCompressors;

/**
 * Chooses a video compressor of a container type and, optionally, its settings (quality, data
 * rate, key frame interval, as far as the compressor supports them).
 */
public class VideoCompressorDlg extends guiDialog {
    private static final long serialVersionUID = 1L;

    private final guiComboBox<IVideoCompressor> d_combo;
    private final boolean d_editSettings;
    private final guiPanel d_settings = new guiPanel();
    private guiUnitDoubleField d_quality, d_datarate;
    private guiIntField d_keyframes;

    public VideoCompressorDlg(Window owner, String title, IVideoCompressors.Type type, List<IVideoCompressor> compressors,
            boolean editSettings) {
        super(owner, title, OK | CANCEL);
        d_editSettings = editSettings;
        d_combo = new guiComboBox<>(compressors);
        d_combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof IVideoCompressor)
                    setText(((IVideoCompressor) value).get(IVideoCompressor.DESCRIPTION));
                return this;
            }
        });
        d_combo.addActionListener(e -> showSettings());
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow("Compressor (" + type + "):", d_combo, 1.0);
        gb.addFilledRow(d_settings);
        gb.finalizeRows();
        showSettings();
    }

    /** Selects the compressor. */
    public void load(IVideoCompressor compressor) {
        if (compressor != null)
            d_combo.setSelectedItem(compressor);
        showSettings();
    }

    /** The selected compressor, with the settings entered. */
    public IVideoCompressor save() {
        IVideoCompressor c = (IVideoCompressor) d_combo.getSelectedItem();
        if (c == null || !d_editSettings)
            return c;
        if (d_quality != null && d_quality.getValue() != null)
            c.set(IVideoCompressor.QUALITY, d_quality.getValue());
        if (d_datarate != null && d_datarate.getValue() != null)
            c.set(IVideoCompressor.DATARATE, d_datarate.getValue());
        if (d_keyframes != null && d_keyframes.getValue() != null)
            c.set(IVideoCompressor.KEYFRAME_INTERVAL, d_keyframes.getValue());
        return c;
    }

    private void showSettings() {
        d_settings.removeAll();
        d_quality = d_datarate = null;
        d_keyframes = null;
        IVideoCompressor c = (IVideoCompressor) d_combo.getSelectedItem();
        if (c != null && d_editSettings) {
            GridBagHelper gb = new GridBagHelper(d_settings, false);
            UnitDouble q = c.isSupported(IVideoCompressor.QUALITY) ? c.get(IVideoCompressor.QUALITY) : null;
            if (q != null)
                gb.addRow("Quality:", d_quality = new guiUnitDoubleField(q), 1.0);
            UnitDouble r = c.isSupported(IVideoCompressor.DATARATE) ? c.get(IVideoCompressor.DATARATE) : null;
            if (r != null)
                gb.addRow("Data rate:", d_datarate = new guiUnitDoubleField(r), 1.0);
            Integer k = c.isSupported(IVideoCompressor.KEYFRAME_INTERVAL) ? c.get(IVideoCompressor.KEYFRAME_INTERVAL) : null;
            if (k != null)
                gb.addRow("Key frame every:", d_keyframes = new guiIntField(k, IntVR.above(0, false)), 1.0);
            gb.finalizeRows();
        }
        d_settings.revalidate();
        d_settings.repaint();
        pack();
    }
}
