/*
 * Writes the model's visible imported geometry, its CAD-geometry blockages and its background
 * images into one geometry file for visualization. `run` asks for a target file, remembers its
 * folder and runs `writeVis` as a long read task. `writeVis` gathers the objects through a
 * `DisplayRecorder`, which adds every enclosing composite as a group. Each model object is adapted
 * to the writer's interfaces by a small wrapper. Groups are handed to `TeciGeomWriter` ahead of
 * the leaf objects.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.image.BGImage;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class WriteVis extends AMerlinOp {
  public static final UIHook UI_HOOK = new UIHook(new WriteVis(),
      Intl.intl("Save Imported Geometry file...,-,Write Imported Geometry file"));

  @Override
  public void run(MerlinApp app, MerlinData md) {
    // The suggested name comes from the model with a .geom extension, and the dialog opens in the
    // folder last stored under OPEN_DIR_PREF.
    guiJFXFileChooser chooser = new guiJFXFileChooser(
        md.getNewFilename(".geom"), MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
        null, false, false, false, FileFilters.EXT_FILTER_GEOM);
    File f = chooser.showSaveDialog();
    if (f == null) {
      return;
    }
    // Stores the chosen folder so the next open or save dialog starts there.
    MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());
    try {
      TaskProgress progress = new TaskProgress();
      // The write runs with progress, with force set so a file is written even for an empty model;
      // a cancel is swallowed, and a failure shows the cause of the ExecutionException.
      execLongReadTask(app.getActiveFrame(), md,
          Intl.intl("Writing Visualization File"),
          progress, () -> {
            writeVis(md, f, true);
            return null;
          });
    } catch (CancellationException ce) {
      // ignore
    } catch (ExecutionException ee) {
      guiUtil.showError(app,
          Intl.intl("Geom File Error"), Intl.intl("Could not create file"), ee.getCause());
    }
  }

  /**
   * Adapts a model object to the writer's object interface, using the results id as the object's
   * id.
   */
  private static abstract class AGeomWrapper<T extends IMerlinObj> implements TeciGeomWriter.IObject {
    public final T obj;

    public AGeomWrapper(T ig) {
      obj = ig;
    }

    @Override
    public String getName() {
      return MerlinUtil.getName(obj);
    }

    @Override
    public long getId() {
      return obj.getResultsId();
    }

    @Override
    public long getParentId() {
      Object parent = obj.getParent();
      // Objects whose parent is not a model object, or is the domain root itself, report parent id
      // 0, so they are written at top level.
      if (parent instanceof IMerlinObj && parent != obj.getDomain()) {
        return ((IMerlinObj) parent).getResultsId();
      } else {
        return 0;
      }
    }

    @Override
    public Collection<Integer> getFDSRepIds() {
      return Collections.emptyList();
    }

  }

  private static class ImportedGeomWrapper extends AGeomWrapper<ImportedGeom> {
    public ImportedGeomWrapper(ImportedGeom ig) {
      super(ig);
    }

    @Override
    public DisplayGeom getDisplay() {
      return obj.getDisplayGeom();
    }

    @Override
    public TeciGeomWriter.Type getType() {
      // Geometry always visible in results is written as GENERIC; any other visibility setting is
      // written as REF_GEOM.
      return obj.get(ImportedGeom.PROP_RESULTS_VISIBILITY).isAlways(true) ?
          TeciGeomWriter.Type.GENERIC : TeciGeomWriter.Type.REF_GEOM;
    }
  }

  private static class BlockageWrapper extends AGeomWrapper<EgressBlockage> {
    public BlockageWrapper(EgressBlockage ig) {
      super(ig);
      // writeVis only passes blockages filtered to CAD_GEOM display, so this holds for every
      // wrapper it builds.
      assert ig.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM;
    }

    @Override
    public TeciGeomWriter.Type getType() {
      return TeciGeomWriter.Type.REF_GEOM;
    }

    @Override
    public DisplayGeom getDisplay() {
      return obj.getProp(EgressBlockage.CAD_GEOM).get();
    }
  }

  private static class CompositeWrapper extends AGeomWrapper<ICompElement> {
    public CompositeWrapper(ICompElement elem) {
      super(elem);
    }

    @Override
    public TeciGeomWriter.Type getType() {
      return TeciGeomWriter.Type.GROUP;
    }

    @Override
    public DisplayGeom getDisplay() {
      // A group is only a node in the hierarchy and carries no geometry of its own.
      return DisplayGeom.EMPTY;
    }
  }

  private static class DisplayRecorder {
    /**
     * An insertion-ordered identity set, so a composite shared by many leaves is recorded once and
     * appears at its first position.
     */
    public final Set<ICompElement> usedGroups = new LinkedIdentityHashSet<>();
    public final List<TeciGeomWriter.IObject> nonGroups = new ArrayList<>();

    public void recordAncestors(Object root, ICompElement obj) {
      if (obj == root)
        return;
      // Recurses before adding, so outer groups enter first. For root R > A > B > leaf L, the
      // recursion stops at R, adds A and then B, leaving [A, B]; R itself is never recorded.
      Object parent = obj.getParent();
      if (parent instanceof ICompElement && parent != root) {
        recordAncestors(root, (ICompElement) parent);
        usedGroups.add((ICompElement) parent);
      }
    }

    public <T extends ICompElement> void record(Object root, Collection<T> objs,
        Function<T, TeciGeomWriter.IObject> convert) {
      // All ancestors are recorded before any leaf is converted; the two lists are kept separately
      // and only joined in getAllDisplays.
      for (ICompElement obj : objs) {
        recordAncestors(root, obj);
      }
      for (T obj : objs) {
        nonGroups.add(convert.apply(obj));
      }
    }

    public List<TeciGeomWriter.IObject> getAllDisplays() {
      List<TeciGeomWriter.IObject> objects = new ArrayList<>(usedGroups.size() + nonGroups.size());
      // Every group comes before every leaf, and each group comes after its own ancestors, so a
      // parent id always names an object written earlier.
      objects.addAll(theUtil.map(usedGroups, CompositeWrapper::new));
      objects.addAll(nonGroups);
      return objects;
    }
  }

  /**
   * Writes the geometry to an output file.
   *
   * @param md
   * @param f
   * @throws IOException
   */
  public static boolean writeVis(MerlinData md, File f, boolean force) throws IOException {
    DisplayRecorder displays = new DisplayRecorder();
    // Background images are collected from anywhere in the scene tree, not only at top level.
    Collection<BGImage> bgImages = md.sceneGeom.getDeepMembers(BGImage.class);
    Collection<BGWrapper> bgWrappers = bgImages.stream().map(BGWrapper::new)
        .collect(Collectors.toList());
    // Building spaces are skipped; all other imported geometry is recorded relative to the scene
    // root.
    displays.record(md.sceneGeom,
        md.sceneGeom.flatten(ImportedGeom.class, obj -> !obj.isA(BIMType.Space)),
        ImportedGeomWrapper::new);
    // Only blockages shown as CAD geometry have a mesh to write, so other display types are left
    // out.
    displays.record(md.blockages,
        md.blockages.flatten(EgressBlockage.class,
            blkg -> blkg.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM),
        BlockageWrapper::new);

    List<TeciGeomWriter.IObject> objects = displays.getAllDisplays();
    // Without force, the file is written only when there is at least one object or background
    // image.
    if (force || !objects.isEmpty() || !bgWrappers.isEmpty()) {
      TeciGeomWriter.writeVis(f,
          new TeciGeomWriter.Options(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR),
              MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR)),
          objects, bgWrappers);
      return true;
    }
    // Don't create an empty file...
    f.delete();
    // Returns false so the caller knows no file was produced, even though a file may have existed
    // at this path before.
    return false;
  }

  private static class BGWrapper implements TeciGeomWriter.BGImage {
    public final BGImage img;

    public BGWrapper(BGImage img) {
      this.img = img;
    }

    @Override
    public Matrix4d getLWXform() {
      return img.getLWXform();
    }

    @Override
    public float getOpacity() {
      return img.getOpacity();
    }

    @Override
    public String getName() {
      return img.getName();
    }

    @Override
    public IImage getImage() {
      return img.getImage();
    }
  }
}
