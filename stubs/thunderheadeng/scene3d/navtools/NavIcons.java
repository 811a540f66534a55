// Helper of the small replacement of the vendor package thunderheadeng.scene3d.navtools: blank tool icons.
package thunderheadeng.scene3d.navtools;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

final class NavIcons {
    private NavIcons() {
    }

    /** A blank 16x16 placeholder icon. */
    static ImageIcon blank() {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
    }
}
