/*
 * Keeps a collection of Material objects and records for each one whether it is local, kept only
 * in this object and its serialized form, or permanent, backed by an XML file in the textures
 * folder under the DB directory. scan rebuilds the permanent set from that folder. importToDB
 * copies a local material's images and properties into the folder and re-registers it as
 * permanent. remove with deleteFiles deletes a permanent material's property file. The Composite
 * membership and the d_materials map of Entry flags are changed together by add and remove, and
 * isLocal and isPermanent read only the map.
 */
package merlin.data.material;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.image.HashableImage;
import thunderheadeng.image.IImage;
import thunderheadeng.image.ImageManager;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.scene3d.gui.materialdlg.IMaterialDB;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;

public class MaterialDB extends Composite<Material>
        implements IMaterialDB
{
    static final long serialVersionUID = 8455150678501557691L;
    private static final Logger LOGGER = Logger.getLogger(MaterialDB.class
            .getName());
    public static final int FS_OPTIONS = 3;
    public static final String TEX_DIR_NAME = "textures";
    private static final String INFO_EXTN = "xml";
    private static enum Version { VERSION_0000;
        public static Version curr() { return values()[values().length-1]; }
    }

    /**
     * May be null, in which case getTexDir returns null and scan finds no files.
     */
    @SkipDep private transient File d_dbDir;
    /**
     * Transient, so it is null after deserialization until readObject creates a new map; every
     * Material added through add gets an Entry here.
     */
    @SkipDep private transient Map<Material, Entry> d_materials;

    public MaterialDB(String name)
    {
        this(null, name);
    }

    public MaterialDB(File dbDir, String name)
    {
        super(name);
        d_dbDir = dbDir;
        d_materials = new LinkedIdentityHashMap<>();
    }

    public void setDBDir(File dbDir)
    {
        d_dbDir = dbDir;
    }

    public File getDBDir()
    {
        return d_dbDir;
    }

    // ---------------------------------------------------------------------
    // ----------------------- Composite<Material> -------------------------
    // ---------------------------------------------------------------------

    private static final Predicate<ICompElement> s_filter =
            new TypeFilter<>(Material.class);
    @Override
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name)
    {
        return null;
    }

    // ---------------------------------------------------------------------
    // -------------------------- Interaction ------------------------------
    // ---------------------------------------------------------------------

    /**
     * Removes the local materials of this DB and adds the local materials of
     * the given DB. Materials equal to one already present replace it as
     * permanent entries.
     *
     * @param db the MaterialDB to copy
     */
    public void loadFrom(MaterialDB db)
    {
        // reset removes only local materials, so the materials left here are the permanent ones.
        reset();
        setResultsId(db.getResultsId());

        // When the other DB is empty, this DB keeps only its permanent materials.
        if (db.flatten().isEmpty())
            return;

        // Index all materials in the current DB by their hashable form
        Map<HashMaterial, Material> matSet = new HashMap<>();
        // Keys are image-hashable copies, so a lookup matches on name, size and image data rather
        // than on object identity.
        for (Material mat : flatten(Material.class))
            matSet.put(mat.makeImagesHashable(), mat);

        // Add the other DB's materials to this DB
        for (Material mat : db.flatten(Material.class))
        {
            // Skip the material if it is not local for the imported DB.
            if (!db.isLocal(mat))
                continue;

            // Replace an existing equal material instead of adding a duplicate
            HashMaterial hmat = mat.makeImagesHashable();
            // For example, if this DB has a permanent "brick" and db has a local "brick" with the
            // same size, attributes and image data, the incoming object replaces the existing one
            // as a permanent entry and no file is deleted.
            Material existing = matSet.get(hmat);
            if (existing != null)
            {
                remove(existing, false);
                add(mat, false);
            }
            else
            {
                // Materials without an equal match stay local in this DB.
                add(mat, true);
            }
        }
    }

    /**
     * Removes all local materials from the DB without deleting any files.
     */
    protected void removeLocal()
    {
        // Collected first, so nothing is removed while flatten's result is being walked.
        List<Material> toRemove = new ArrayList<>();
        for (Material mat : flatten(Material.class))
        {
            if (isLocal(mat))
                toRemove.add(mat);
        }

        for (Material mat : toRemove)
            remove(mat, false);
    }

    // ---------------------------------------------------------------------
    // ----------------------------Composite--------------------------------
    // ---------------------------------------------------------------------

    @Override
    protected boolean getSerializeMembersEnabled()
    {
        // Returns false; writeObject below writes the material list itself.
        return false;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Only local materials and those in use by the domain are written.
        out.writeInt(Version.curr().ordinal());
        // With no domain, only local materials are written; permanent materials that are not in
        // use are left out of the stream.
        Set<Material> inUseAppearances = Collections.EMPTY_SET;
        if (getDomain() != null)
        {
            MerlinData domain = (MerlinData) getDomain();
            inUseAppearances = domain.getMaterialsInUse();
        }

        List<Material> toWrite = new ArrayList<>();
        for (Material mat : flatten(Material.class))
        {
            if (isLocal(mat) || inUseAppearances.contains(mat))
                toWrite.add(mat);
        }

        out.writeObject(toWrite);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException
    {
        in.readInt();
        // The transient map must be recreated before add can record entries.
        d_materials = new LinkedIdentityHashMap<>();

        @SuppressWarnings("unchecked")
        Collection<Material> materials = (Collection<Material>) in.readObject();

        // add(ICompElement) registers each as local, so permanent materials written because they
        // were in use come back as local.
        for (Material tex : materials)
            add(tex);
    }

    public File getTexDir()
    {
        if (d_dbDir == null)
            return null;

        // Creates the textures folder on demand; a plain file already at that path is deleted
        // first.
        File texDir = new File(d_dbDir, TEX_DIR_NAME);
        if (!texDir.isDirectory())
        {
            if (texDir.exists())
                texDir.delete();
            texDir.mkdir();
        }
        return texDir;
    }

    public FilenameFilter getPropFilenameFilter()
    {
        // Accepts only regular files that the "xml" extension filter accepts, so subfolders are
        // skipped.
        final ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
        return new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                File file = new File(dir, name);
                return file.isFile() && fileFilter.accept(file);
            }
        };
    }

    public void scan()
    {
        scanDir(getTexDir());
    }

    private void scanDir(File texDir)
    {
        System.out.printf("Scanning materials...");
        System.out.flush();
        theTimer timer = new theTimer();

        // Every tracked material, local or permanent, is removed without deleting files. The key
        // set is copied because remove changes d_materials during the loop.
        removeAll(new ArrayList<>(d_materials.keySet()), false);

        File[] matFiles = texDir == null ? null : texDir.listFiles(getPropFilenameFilter());
        if (matFiles != null)
        {
            for (File matFile : matFiles)
            {
                // A file that fails to load is logged and skipped, so the scan continues with the
                // remaining files.
                try
                {
                    Material mat = loadDBMat(matFile);
                    add(mat, false);
                }
                catch (Throwable e)
                {
                    TeciLogging.log(LOGGER, e);
                }
            }
        }
        
        System.out.printf("done (%g sec)%n", timer.curr());
    }

    protected Material loadDBMat(File infoFile) throws IOException
    {
        // Returns null when the file does not exist; otherwise the file's folder and name are
        // passed on to Material.load.
        if (!infoFile.exists())
            return null;
        else
            return Material.load(infoFile.getParentFile(),
                    infoFile.getName());
    }

    protected void saveDBMat(Material tex) throws IOException
    {
        // Writes to the file named after the material in the textures folder, overwriting any file
        // there.
        File file = getDBPropsFile(tex);
        tex.save(file.getParentFile(), file.getName());
    }

    // ---------------------------------------------------------------------
    // --------------------------- Material API ----------------------------
    // ---------------------------------------------------------------------

    public static IImage cacheImage(IImage img)
    {
        return img.cacheImage();
    }

    public void updateFile(Material tex) throws IOException
    {
        // Only permanent materials have a file; calls for local or untracked materials do nothing.
        if (isPermanent(tex))
        {
            saveDBMat(tex);
        }
    }

    public boolean isLocal(Material tex)
    {
        // A material with no Entry is neither local nor permanent.
        Entry entry = d_materials.get(tex);
        return (entry != null && entry.local);
    }

    public boolean isPermanent(Material tex)
    {
        Entry entry = d_materials.get(tex);
        return (entry != null && !entry.local);
    }

    private File getDBPropsFile(Material mat)
    {
        return getPropsFile(d_dbDir, TEX_DIR_NAME, mat.getName());
    }

    private static File getPropsFile(File dir, String texDir,
            String matName)
    {
        // For DB directory "db" and material "brick" this gives db/textures/brick.xml.
        dir = new File(dir, texDir);
        return new File(dir, matName + "." + INFO_EXTN);
    }

    @Override
    public void add(ICompElement tex)
    {
        // Elements that are not materials are ignored, and materials added this way are always
        // local.
        if (!(tex instanceof Material))
            return;
        
        add((Material) tex, true);
    }

    /**
     * Adding an object that already has an Entry replaces its Entry with the new local flag.
     */
    protected void add(Material tex, boolean local)
    {
        super.add(tex);
        d_materials.put(tex, new Entry(local));
    }

    public boolean importToDB(Material mat) throws Exception
    {
        // Returns false without changes for permanent or untracked materials.
        if (!isLocal(mat))
            return false;
        
        List<IImage> images = mat.getImages();
        List<IImage> newImages = new ArrayList<>(images.size());
        for (IImage img : images)
        {
            boolean saveImg = true;

            // The copy keeps the source file's name inside the textures folder.
            File srcFile = new File(img.getFilename());
            File dest = new File(getTexDir(), srcFile.getName());
            if (dest.exists())
            {
                IImage existingImg = loadImage(dest.getAbsolutePath());
                // An existing file with the same image data is reused; a different image is given
                // a new name instead of being overwritten.
                if (new HashableImage(existingImg).equals(img))
                    saveImg = false;
                else
                    dest = findNewFilename(dest);
            }

            if (saveImg)
            {
                System.out.print("Copying image to db: \"" + dest.getName() + "\"...");
                int saveOptions = 1;
                // An image that cannot be saved aborts the import with an IOException, before the
                // material is changed.
                if (!img.save(dest.getAbsolutePath(), saveOptions))
                    throw new IOException(String.format(
                            Intl.intl("Could not save image to %s."),
                            dest.getAbsolutePath()));
                System.out.println("done");
            }

            // Each image is loaded again from its place in the textures folder, so the material's
            // textures no longer refer to the original files.
            newImages.add(loadImage(dest.getAbsolutePath()));
        }

        // newImages is in getImages order, matching the order setImages consumes.
        mat.setImages(newImages);

        File propsFile = getDBPropsFile(mat);
        // A name clash renames the material to match the free file name, e.g. brick.xml taken
        // gives brick_1.xml and the material becomes "brick_1".
        if (propsFile.exists())
        {
            propsFile = findNewFilename(propsFile);
            mat.setName(FilenameManager.splitFilename(propsFile.getName())[0]);
        }
        saveDBMat(mat);

        // Re-adding with local set to false turns the material into a permanent entry without
        // deleting the file just saved.
        remove(mat, false);
        add(mat, false);
        return true;
    }

    public static IImage loadImage(String path)
    {
        return ImageManager.getImage(path, 3, 0);
    }

    /**
     * Finds the first name that does not yet exist by adding or bumping an underscore number. If
     * file does not exist, it is returned unchanged.
     */
    private static File findNewFilename(File file)
    {
        File dir = file.getParentFile();
        String[] name = FilenameManager.splitFilename(file.getName());
        // A trailing "_<number>" in the base name sets the starting number. "brick_3.png" starts
        // at 3, tries brick_3.png, then brick_4.png. "my_tex.png" keeps its base because "tex" is
        // not a number, giving my_tex_1.png.
        int lu = name[0].lastIndexOf('_');
        int id = 1;
        // An underscore at index 0 is not treated as a separator, so "_5" keeps its base name.
        if(lu > 0)
        {
            String idStr = name[0].substring(lu + 1);
            try
            {
                id = Integer.parseInt(idStr);
                name[0] = name[0].substring(0, lu);
            }catch(NumberFormatException e)
            {
            }
        }

        while (file.exists())
        {
            String testName = name[0] + "_" + Integer.toString(id++) + "." + name[1];
            file = new File(dir, testName);
        }

        return file;
    }

    @Override
    public boolean remove(ICompElement obj)
    {
        if (!(obj instanceof Material))
            return false;

        Material mat = (Material) obj;
        return remove(mat, true);
    }

    public boolean remove(Material tex, boolean deleteFiles)
    {
        // The finally block resumes updates even on an early return or an exception.
        pauseUpdates();
        try
        {
            // Returns false when the composite did not hold the material; an untracked material
            // removed from the composite still returns true.
            if (!super.remove(tex))
                return false;

            Entry te = d_materials.remove(tex);
            if (te == null)
                return true;

            // Only a permanent material's property file is deleted; local materials have no file,
            // and image files in the textures folder are kept.
            if (!te.local && deleteFiles)
            {
                File propsFile = getDBPropsFile(tex);
                List<File> files = new ArrayList<>();
                files.add(propsFile);
                for (File file : files)
                {
                    file.delete();
                }
            }

            return true;
        }
        finally
        {
            resumeUpdates();
        }
    }

    public void removeAll(Collection<? extends Material> materials,
            boolean deleteFiles)
    {
        for (Material tex : materials)
            remove(tex, deleteFiles);
    }

    @Override
    public void reset()
    {
        // Permanent materials stay; local ones are removed without touching files, and then new
        // result ids are generated.
        pauseUpdates();
        removeLocal();
        generateResultsIds();
        resumeUpdates();
    }

    /**
     * The local flag marks a material held only in this object; false means it is backed by a
     * property file in the textures folder.
     */
    private static class Entry
    {
        public boolean local;

        public Entry(boolean local)
        {
            this.local = local;
        }
    }
}
