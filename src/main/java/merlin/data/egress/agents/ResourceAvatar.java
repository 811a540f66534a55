/*
 * Finds 3D model avatars on disk and exposes them as IAvatar values keyed by a forward-slash path
 * relative to one of three model roots: the install library folder, the per-user data folder and
 * the shared program-data folder. Each root is computed lazily and cached in a static field. A
 * path resolves to a file by trying the roots in that order. Previews come from a preview.png
 * beside the model and are cached by absolute path. Discovery scans subfolders for a model named
 * after its folder that has a preview next to it.
 */
package merlin.data.egress.agents;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import thunderheadeng.gui.Application;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

public class ResourceAvatar implements IAvatar, Serializable {

  static final long serialVersionUID = 1;

  /**
   * Each constant gives a subfolder name appended to every root, a default preview under the
   * install root's images folder, and the model formats offered in file choosers.
   */
  public enum Type {
    VEHICLE("props", "wagon_wheel_silhouette.png", FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_OBJ, FileFilters.EXT_FILTER_DAE),
    OCCUPANT("md5", "silhouette.png", FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_DAE, FileFilters.EXT_FILTER_GLTF, FileFilters.EXT_FILTER_GLB);

    String dir;
    File defPreviewImg;
    FileChooser.ExtensionFilter[] fileFilters;

    Type(String name, String previewImg, FileChooser.ExtensionFilter... fileFilters) {
      dir = name;
      this.fileFilters = fileFilters;
      // Because the constructor calls getAppAvatarDir, the first use of Type runs the install-root
      // search and needs Application.getApp().
      File preview = new File(ResourceAvatar.getAppAvatarDir(), "images");
      preview = new File(preview, previewImg);
      this.defPreviewImg = preview;
    }
  }

  /**
   * A blank transparent 100x200 image, returned whenever a preview is absent or unreadable.
   */
  public static Image EMPTY_PREVIEW_IMAGE = new BufferedImage(100, 200, BufferedImage.TYPE_INT_ARGB);

  private static File s_avatarDir = null;
  private static File s_localAvatarDir = null;
  private static File s_pgmDataAvatarDir = null;

  /**
   * Searches every resource library's models folder under the install dir, at any depth and
   * following links, and keeps the first one holding a .bea file. A missing folder is skipped
   * quietly; other errors are printed and skipped. If nothing matches, it falls back to
   * install/lib/models/. Being synchronized and cached, the search runs once.
   */
  private static synchronized File getAppAvatarDir() {
    if (s_avatarDir == null) {
      String idir = Application.getApp().getInstallDir();
      FileSystem fs = FileSystems.getDefault();
      PathMatcher matcher = fs.getPathMatcher("glob:**.bea");
      for (var libDir : Application.getApp().getResourcePaths().getDirs()) {
        Path p = fs.getPath(idir, libDir, "models");
        try {
          Optional<Path> model = Files.find(p, Integer.MAX_VALUE,
                  (path, attr) -> matcher.matches(path),
                  FileVisitOption.FOLLOW_LINKS).findAny();
          if (!model.isPresent()) {
            continue;
          }
          s_avatarDir = p.toAbsolutePath().toFile();
        } catch (NoSuchFileException e) {
          continue;
        } catch (Throwable ex) {
          ex.printStackTrace();
          continue;
        }
        // The break is reached only after s_avatarDir has been set, because every failure path
        // continues instead.
        break;
      }
      if (s_avatarDir == null)
        s_avatarDir = new File(Application.getApp().getInstallDir(), "lib/models/");
    }
    return s_avatarDir;
  }

  private static synchronized File getUserAvatarDir() {
    if (s_localAvatarDir == null)
      s_localAvatarDir = new File(Application.getApp().getAppDataDir(), "models");
    return s_localAvatarDir;
  }

  private static synchronized File getGlobalAvatarDir() {
    if (s_pgmDataAvatarDir == null)
      s_pgmDataAvatarDir = new File(Application.getApp().getProgramDataDir(), "models");
    return s_pgmDataAvatarDir;
  }

  /**
   * The list order is the search order used by getCanonicalFile. writeOnly drops the install root.
   * A type appends its folder to each root, so with VEHICLE the user root ".../models" becomes
   * ".../models/props".
   */
  public static List<File> getAvatarDirs(boolean writeOnly, ResourceAvatar.Type type) {
    List<File> dirs = new ArrayList<>(writeOnly ? Arrays.asList(getUserAvatarDir(), getGlobalAvatarDir()) : Arrays.asList(getAppAvatarDir(), getUserAvatarDir(), getGlobalAvatarDir()));
    if (type != null)
      for (int i = 0; i < dirs.size(); i++)
        dirs.set(i, new File(dirs.get(i), type.dir));
    return dirs;
  }

  public final String path;

  private transient String cachedName;
  private transient File d_canonicalFile;

  /**
   * Converts backslashes and strips leading slashes, so "\props\cart\cart.bea" becomes
   * "props/cart/cart.bea", which keeps equality independent of separator style.
   */
  public ResourceAvatar(String path) {
    path = path.replace('\\', '/');
    while(path.startsWith("/"))
      path = path.substring(1, path.length());
    this.path = path;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    ResourceAvatar comparableAvatar = (ResourceAvatar) obj;
    return path.equals(comparableAvatar.path) && getName().equals(comparableAvatar.getName());
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal avatars hash alike.
    return (0xE342AB ^ Objects.hash(path, getName()));
  }

  /**
   * Returns the canonical form of the first existing match across all roots. If canonicalizing
   * fails for every match, it returns the first match as is. If no root holds the file, it
   * resolves against the install root anyway. The result is cached in a transient field, so it is
   * recomputed after deserialization but never refreshed if files later move.
   */
  private synchronized File getCanonicalFile() {
    if (d_canonicalFile == null) {
      Supplier<File> get = () -> {
        File firstExisting = null;
        for (File root : getAvatarDirs(false, null)) {
          File f = FilenameManager.resolveFile(root, path, false);
          if (f.exists()) {
            if (firstExisting == null)
              firstExisting = f;
            try {
              f = f.getCanonicalFile();
              return f;
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        if (firstExisting != null)
          return firstExisting;

        return FilenameManager.resolveFile(getAppAvatarDir(), path, false);
      };
      d_canonicalFile = get.get();
    }
    return d_canonicalFile;
  }

  @Override
  public synchronized String getName() {
    if (cachedName == null)
      cachedName = FilenameManager.splitFilename(new File(path).getName())[0];
    return cachedName;
  }

  @Override
  public Image getPreviewImage() {
    File cfile = getCanonicalFile();
    // The cache key is the canonical absolute path, so avatars that resolve to the same file share
    // one preview entry.
    return get3dModelPreviewImage(cfile.getAbsolutePath());
  }

  @Override
  public String toString() {
    return String.format("ResourceAvatar: %s", path);
  }

  /**
   * Entries are never removed, and failed reads are stored as EMPTY_PREVIEW_IMAGE, so a failed
   * read is not retried until restart.
   */
  private static Map<String, Image> PREVIEW_CACHE = new Hashtable<>();

  private static Image get3dModelPreviewImage(String avatarPath) {
    // The check, the read and the put all run under the map's lock, so each path is read at most
    // once.
    synchronized (PREVIEW_CACHE) {
      if (!PREVIEW_CACHE.containsKey(avatarPath)) {
        Supplier<Image> get = () -> {
          try {
            File avatarFile = new File(avatarPath);
            Image previewImg = ImageIO.read(getPreviewFile(avatarFile));
            // ImageIO.read returns null when no reader handles the format, and that case also maps
            // to the empty image.
            return previewImg != null ? previewImg : EMPTY_PREVIEW_IMAGE;
          } catch (IOException e) {
            e.printStackTrace();
            return EMPTY_PREVIEW_IMAGE;
          }
        };

        var img = get.get();
        PREVIEW_CACHE.put(avatarPath, img);
      }
      return PREVIEW_CACHE.get(avatarPath);
    }
  }

  private static File getPreviewFile(File avatarFile) {
    // Every model in one folder shares the single preview.png of that folder.
    return new File(avatarFile.getParentFile(), "preview.png");
  }

  /**
   * Tried in this order, so a folder holding both formats yields the .bea model.
   */
  private static String[] AVATAR_EXTENSIONS = { ".bea", ".json" };

  /**
   * For a folder such as props/cart, it needs props/cart/cart.bea or cart.json plus
   * props/cart/preview.png. It returns the model path relative to the first root that contains it,
   * or null when no model qualifies.
   */
  private static ResourceAvatar getValidAvatar(File avatarDir) {
    String baseName = new File(avatarDir, avatarDir.getName()).getAbsolutePath();

    Function<File, File> getRootFolder = f -> {
      for (File dir : ResourceAvatar.getAvatarDirs(false, null)) {
        if (FilenameManager.isAncestor(dir, f))
          return dir;
      }

      return getAppAvatarDir();
    };

    for (String ext : AVATAR_EXTENSIONS) {
      File f = new File(baseName + ext);
      if (f.exists()) {
        File previewFile = getPreviewFile(f);
        if (previewFile.exists()) {
          File rootDir = getRootFolder.apply(f);
          return new ResourceAvatar(FilenameManager.getRelativeFilename(rootDir, f, false));
        }
      }
    }
    return null;
  }

  /**
   * Concatenates the results per folder in iteration order and keeps duplicates.
   */
  public static Collection<ResourceAvatar> getValidAvatars(Collection<File> dirs) {
    Collection<ResourceAvatar> validAvatars = new ArrayList<>();
    for (var dir : dirs) {
      validAvatars.addAll(getValidAvatars(dir));
    }
    return validAvatars;
  }

  public static Collection<ResourceAvatar> getValidAvatars(File dir) {
    try {
      List<File> modelDirs = new ArrayList<>();
      // Only immediate subfolders are checked. listFiles returns null for a non-directory, which
      // gives an empty result, and any other exception is printed and yields an immutable empty
      // list.
      File[] files = dir.listFiles();
      if (files != null) {
        for (File f : files) {
          if (f.isDirectory())
            modelDirs.add(f);
        }
      }

      Collection<ResourceAvatar> validAvatars = new ArrayList<>();
      for (File modelDir : modelDirs) {
        ResourceAvatar avatar = getValidAvatar(modelDir);
        if (avatar != null)
          validAvatars.add(avatar);
      }
      return validAvatars;
    } catch (Exception e) {
      e.printStackTrace();
      return Collections.emptyList();
    }
  }

}
