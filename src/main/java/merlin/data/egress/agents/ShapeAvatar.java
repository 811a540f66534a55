/*
 * A single shared avatar standing for an agent drawn as a plain shape instead of a model.
 * readResolve makes deserialization return INSTANCE. Its preview is read from a resource beside
 * the class on each call.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.imageio.ImageIO;

import merlin.Intl;

public class ShapeAvatar implements IAvatar, Serializable {
  static final long serialVersionUID = 1;

  public static final ShapeAvatar INSTANCE = new ShapeAvatar();

  private ShapeAvatar() {
  }

  @Override
  public String getName() {
    return Intl.intl("<shape>");
  }

  private Object readResolve() throws ObjectStreamException {
    return INSTANCE;
  }

  @Override
  public Image getPreviewImage() {
    Image img;
    try {
      InputStream is = new BufferedInputStream(getClass().getResourceAsStream("shape_preview.png"));
      BufferedImage bi = ImageIO.read(is);
      img = bi;

    } catch (IOException e) {

      e.printStackTrace();
      // Any read failure falls back to the shared blank image from ResourceAvatar.
      img = ResourceAvatar.EMPTY_PREVIEW_IMAGE;

    }
    return img;
  }

}
