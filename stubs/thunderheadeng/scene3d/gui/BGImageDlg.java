// Small replacement of the vendor class thunderheadeng.scene3d.gui.BGImageDlg, written from its callers (a plain Swing dialog; the renderer preview is left out).
package thunderheadeng.scene3d.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.objs.BGImageXform;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.scene3d.IntermediateGraphicsXfer;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Places a background image in the model: the image file, an anchor point of the image and
 * where it goes in the model, two image points A and B with their distance and direction in the
 * model, and the opacity. Image points are in pixels, model values in the given length unit.
 */
public class BGImageDlg extends JDialog {
    private static final long serialVersionUID = 1L;

    public enum Colors {
        AXIS, AXIS_BOX, AXIS_TEXT, BACKGROUND, ORIGIN
    }

    /** Chooses and loads image files for the dialog. */
    public interface IImageLoader {
        File choose(Component parent, File currFile);

        Pair<thunderheadeng.image.Image, BGImageXform> load(File file) throws IOException;
    }

    /** An image and how it is placed. */
    public static class ImageInfo {
        public final thunderheadeng.image.Image image;
        public final BGImageXform xform;
        public final float opacity;

        public ImageInfo(thunderheadeng.image.Image image, BGImageXform xform, float opacity) {
            this.image = image;
            this.xform = xform;
            this.opacity = opacity;
        }
    }

    private final IImageLoader d_loader;
    private final Unit d_lengthUnit;
    private thunderheadeng.image.Image d_image;
    private ImageInfo d_result;
    private final JLabel d_preview = new JLabel("", JLabel.CENTER);
    private final JTextField d_file = new JTextField(30);
    private final JTextField d_anchorImgX = num(), d_anchorImgY = num();
    private final JTextField d_anchorX = num(), d_anchorY = num(), d_anchorZ = num();
    private final JTextField d_aX = num(), d_aY = num(), d_bX = num(), d_bY = num();
    private final JTextField d_dist = num(), d_angle = num();
    private final JSpinner d_opacity = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1.0, 0.05));

    private static JTextField num() {
        return new JTextField("0", 8);
    }

    private BGImageDlg(Window parent, IImageLoader loader, Unit lengthUnit, ImageInfo existing) {
        super(parent, "Background Image", ModalityType.APPLICATION_MODAL);
        d_loader = loader;
        d_lengthUnit = lengthUnit;
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        d_file.setEditable(false);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> browse());
        top.add(new JLabel("Image:"));
        top.add(d_file);
        top.add(browse);
        d_preview.setPreferredSize(new Dimension(320, 240));
        d_preview.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        String u = lengthUnit == null ? "" : " (" + lengthUnit + ")";
        JPanel fields = new JPanel(new GridLayout(0, 4, 4, 4));
        fields.add(new JLabel("Anchor in image (px):"));
        fields.add(d_anchorImgX);
        fields.add(d_anchorImgY);
        fields.add(new JLabel());
        fields.add(new JLabel("Anchor in model" + u + ":"));
        fields.add(d_anchorX);
        fields.add(d_anchorY);
        fields.add(d_anchorZ);
        fields.add(new JLabel("Point A in image (px):"));
        fields.add(d_aX);
        fields.add(d_aY);
        fields.add(new JLabel());
        fields.add(new JLabel("Point B in image (px):"));
        fields.add(d_bX);
        fields.add(d_bY);
        fields.add(new JLabel());
        fields.add(new JLabel("Distance A-B" + u + ":"));
        fields.add(d_dist);
        fields.add(new JLabel("Angle A-B (deg):"));
        fields.add(d_angle);
        fields.add(new JLabel("Opacity:"));
        fields.add(d_opacity);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
        ok.addActionListener(e -> ok());
        cancel.addActionListener(e -> dispose());
        buttons.add(ok);
        buttons.add(cancel);
        JPanel south = new JPanel(new BorderLayout());
        south.add(fields, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(d_preview, BorderLayout.CENTER);
        getContentPane().add(south, BorderLayout.SOUTH);
        if (existing != null) {
            setImage(existing.image);
            setXform(existing.xform);
            d_opacity.setValue((double) existing.opacity);
        }
        pack();
        setLocationRelativeTo(parent);
    }

    /** Shows the dialog; the new placement, or null when cancelled. */
    public static ImageInfo editImage(Window parent, Component renderComp, ColorMgr colors,
            Map<Colors, IPropertySet.Prop<Color>> colorMap, IImageLoader loader, Unit lengthUnit,
            IntermediateGraphicsXfer<String> igx, ImageInfo existing) {
        BGImageDlg dlg = new BGImageDlg(parent, loader, lengthUnit, existing);
        if (existing == null)
            dlg.browse();
        if (dlg.d_image == null)
            return null;
        if (igx != null)
            igx.put(dlg.d_image.getFilename(), dlg.d_image);
        dlg.setVisible(true);
        return dlg.d_result;
    }

    private double fromModel(double v) {
        return d_lengthUnit == null ? v : d_lengthUnit.fromStandard(v);
    }

    private double toModel(double v) {
        return d_lengthUnit == null ? v : d_lengthUnit.toStandard(v);
    }

    private static void set(JTextField f, double v) {
        f.setText(Double.isNaN(v) ? "" : Double.toString(v));
    }

    private static double get(JTextField f) {
        String s = f.getText().trim();
        return s.isEmpty() ? Double.NaN : Double.parseDouble(s);
    }

    private void setImage(thunderheadeng.image.Image img) {
        d_image = img;
        d_file.setText(img == null ? "" : img.getFilename());
        if (img != null && img.getImage() != null) {
            Image scaled = img.getImage().getScaledInstance(320, -1, Image.SCALE_SMOOTH);
            d_preview.setIcon(new ImageIcon(scaled));
        }
    }

    private void setXform(BGImageXform x) {
        if (x == null)
            return;
        int w = d_image == null ? 0 : d_image.getWidth(), h = d_image == null ? 0 : d_image.getHeight();
        Point2d anchor = x.anchorImage != null ? x.anchorImage : new Point2d(0, 0);
        Point2d a = x.aImage != null ? x.aImage : new Point2d(0, 0);
        Point2d b = x.bImage != null ? x.bImage : new Point2d(w, 0);
        set(d_anchorImgX, anchor.x);
        set(d_anchorImgY, anchor.y);
        if (x.anchorModel != null) {
            set(d_anchorX, fromModel(x.anchorModel.x));
            set(d_anchorY, fromModel(x.anchorModel.y));
            set(d_anchorZ, fromModel(x.anchorModel.z));
        }
        set(d_aX, a.x);
        set(d_aY, a.y);
        set(d_bX, b.x);
        set(d_bY, b.y);
        set(d_dist, Double.isNaN(x.distABModel) ? fromModel(a.distance(b) * 0.01) : fromModel(x.distABModel));
        set(d_angle, Math.toDegrees(x.abAngle));
    }

    private void browse() {
        File curr = d_image == null ? null : new File(d_image.getFilename());
        File f = d_loader.choose(this, curr);
        if (f == null)
            return;
        try {
            Pair<thunderheadeng.image.Image, BGImageXform> loaded = d_loader.load(f);
            setImage(loaded.v1);
            setXform(loaded.v2);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void ok() {
        if (d_image == null) {
            JOptionPane.showMessageDialog(this, "Choose an image.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            Point2d a = new Point2d(get(d_aX), get(d_aY)), b = new Point2d(get(d_bX), get(d_bY));
            double dist = toModel(get(d_dist));
            if (a.distance(b) == 0 || !(dist > 0))
                throw new NumberFormatException("Points A and B must differ and their distance be positive.");
            BGImageXform x = new BGImageXform(new Point2d(get(d_anchorImgX), get(d_anchorImgY)),
                    new Point3d(toModel(get(d_anchorX)), toModel(get(d_anchorY)), toModel(get(d_anchorZ))), a, b, dist,
                    Math.toRadians(get(d_angle)));
            d_result = new ImageInfo(d_image, x, ((Number) d_opacity.getValue()).floatValue());
            dispose();
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
