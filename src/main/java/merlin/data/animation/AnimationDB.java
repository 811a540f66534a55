/*
 * Keeps a set of Animation members backed by JSON info files in a models/anims directory, which
 * has clips and meshes subdirectories. scan reads each info file through loadFromDB and adds it
 * without writing anything, while add(ICompElement) also saves through saveToDB. saveToDB renames
 * the animation if needed, deletes old dependency files that no member still uses, copies clip and
 * mesh files into the subdirectories and writes the JSON. remove deletes unreferenced dependency
 * files and then the info file. In memory, clip paths are held absolute and normalized; on disk
 * they are written relative to the anim directory.
 */
package merlin.data.animation;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.io.CompareFiles;
import thunderheadeng.io.ExampleFileFilter;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.theTimer;

/**
 * A database of animations and clips. Includes methods to scan (load) and to save and delete
 * animations from disk.
 */
public class AnimationDB extends Composite<Animation>
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(AnimationDB.class.getName());

	public static final String ANIM_DIR_NAME = "models/anims";
	public static final String CLIP_DIR_NAME = "clips";
	public static final String MESH_DIR_NAME = "meshes";

	private static final String INFO_EXTN = "json";

	/** Data directory on disk; not serialized. */
	@SkipDep
	private final transient File d_dataDir;

	public AnimationDB(String name)
	{
		this(null, name);
	}

	public AnimationDB(File dataDir, String name)
	{
		super(name);
		d_dataDir = dataDir;
	}

	/**
	 * Needs a data directory, because the one-argument constructor leaves d_dataDir null. If a
	 * regular file sits at the path, it is deleted and replaced by a directory. Errors are only
	 * logged, so the path is returned even if the directory could not be made.
	 */
	public Path getAnimDir()
	{
		Path animDir = d_dataDir.toPath().resolve(ANIM_DIR_NAME);
		try
		{
			if (!Files.isDirectory(animDir))
			{
				Files.deleteIfExists(animDir);
				Files.createDirectories(animDir);
			}
		}
		catch (IOException e)
		{
			TeciLogging.log(LOGGER, String.format("Error creating anim dir: %s", animDir), e);
		}
		return animDir;
	}

	public Path getClipDir()
	{
		// createDirectory is enough here because getAnimDir has already ensured the parent exists.
		Path clipDir = getAnimDir().resolve(CLIP_DIR_NAME);
		try
		{
			if (!Files.isDirectory(clipDir))
			{
				Files.deleteIfExists(clipDir);
				Files.createDirectory(clipDir);
			}
		}
		catch (IOException e)
		{
			TeciLogging.log(LOGGER, String.format("Error creating clip dir: %s", clipDir), e);
		}
		return clipDir;
	}

	public Path getMeshDir()
	{
		Path meshDir = getAnimDir().resolve(MESH_DIR_NAME);
		try
		{
			if (!Files.isDirectory(meshDir))
			{
				Files.deleteIfExists(meshDir);
				Files.createDirectory(meshDir);
			}
		}
		catch (IOException e)
		{
			TeciLogging.log(LOGGER, String.format("Error creating mesh dir: %s", meshDir), e);
		}
		return meshDir;
	}

	private File getDBInfoFile(Animation anim)
	{
		// The info file is named after the animation, so a name "Walk" maps to
		// models/anims/Walk.json and a rename changes which file is used.
		return getAnimDir().resolve(anim.getName() + "." + INFO_EXTN).toFile();
	}

	/**
	 * Existing members are kept, and each file is loaded on its own. A failing file is logged and
	 * skipped so the rest still load. PIVOT animations are left out, and add(anim, false) keeps
	 * scanning from rewriting or copying files.
	 */
	public void scan()
	{
		LOGGER.log(Level.INFO, "Scanning animations...");
		theTimer timer = new theTimer();

		File[] animFiles = getAnimDir().toFile().listFiles(getPropFilenameFilter());
		if (animFiles != null)
		{
			for (File animFile : animFiles)
			{
				try
				{
					Animation anim = loadFromDB(animFile);
					if (anim.getType() != AnimType.PIVOT)
					{
						add(anim, false);
					}
				}
				catch (Throwable e)
				{
					TeciLogging.log(LOGGER, e);
				}
			}
		}

		LOGGER.log(Level.INFO, String.format("done (%g sec)%n", timer.curr()));
	}

	public static FilenameFilter getPropFilenameFilter()
	{
		ExampleFileFilter fileFilter = new ExampleFileFilter(INFO_EXTN);
		return (dir, name) ->
		{
			File file = new File(dir, name);
			// Directories are rejected even if their name has the json extension.
			return file.isFile() && fileFilter.accept(file);
		};
	}

	/**
	 * Returns null unless infoFile is an existing regular file.
	 */
	public Animation loadFromDB(File infoFile) throws IOException
	{
		if (infoFile.exists() && infoFile.isFile())
		{
			Animation anim = JsonAnimationParser.parseAnimationFile(infoFile);

			Path animDir = getAnimDir();
			for (AAnimationClip clip : anim.getClips())
			{
				// Stored paths are relative to the anim directory. Turning them absolute and
				// normalized lets deleteIfDereferenced and copyToDirectory compare them as equal
				// Path values.
				clip.setPath(getNormalizedPath(animDir, clip.getPath()).toString());
				clip.setRetargetSource(getNormalizedPath(animDir, clip.getRetargetSource()).toString());
			}

			return anim;
		}
		return null;
	}

	/**
	 * The rename happens first because getDBInfoFile depends on the name. The steps then run in
	 * this order: clean old files, copy new ones, store relative paths, write, and restore
	 * absolute paths.
	 */
	public void saveToDB(Animation anim, boolean newName) throws IOException
	{
		// Assign an available name if needed
		if (newName)
		{
			anim.setName(getAvailableAnimationName(anim));
		}

		File infoFile = getDBInfoFile(anim);
		Path animDir = getAnimDir();

		// If an old file exists delete unused dependency files
		try
		{
			if (infoFile.exists() && infoFile.isFile())
			{
				Animation oldAnim = loadFromDB(infoFile);

				Set<Path> oldFiles = oldAnim.getClips().stream()
					.flatMap(clip -> Stream.of(
						getNormalizedPath(animDir, clip.getPath()),
						getNormalizedPath(animDir, clip.getRetargetSource()))
					)
					.collect(Collectors.toSet());

				// Null ignores no member, so any file still used by another member, or by anim
				// itself if it is already a member, survives. For example, walk.fbx used by two
				// animations is kept.
				deleteIfDereferenced(oldFiles, null);
			}
		}
		catch (Exception e)
		{
			TeciLogging.log(LOGGER, String.format("Error loading old anim file: %s", infoFile), e);
		}

		// Copy in the new dependencies
		Set<Path> newClips = anim.getClips().stream().map(clip -> getNormalizedPath(animDir, clip.getPath())).collect(Collectors.toSet());
		Set<Path> newMeshes = anim.getClips().stream().map(clip -> getNormalizedPath(animDir, clip.getRetargetSource())).collect(Collectors.toSet());
		// Maps each absolute source path to its place relative to animDir, e.g.
		// /data/models/anims/clips/walk.fbx to clips/walk.fbx.
		Map<Path, Path> clipPaths = copyToDirectory(getClipDir(), animDir, newClips);
		Map<Path, Path> meshPaths = copyToDirectory(getMeshDir(), animDir, newMeshes);

		for (AAnimationClip clip : anim.getClips())
		{
			// A clip whose path was empty, and so was never copied, is written with an empty
			// string.
			clip.setPath(clipPaths.getOrDefault(getNormalizedPath(animDir, clip.getPath()), Paths.get("")).toString());
			clip.setRetargetSource(meshPaths.getOrDefault(getNormalizedPath(animDir, clip.getRetargetSource()), Paths.get("")).toString());
		}

		// Save the animation
		JsonAnimationWriter.writeAnimationFile(anim, infoFile);

		// Puts the in-memory clips back into the absolute form that loadFromDB produces, so later
		// comparisons still match.
		for (AAnimationClip clip : anim.getClips())
		{
			clip.setPath(getNormalizedPath(animDir, clip.getPath()).toString());
			clip.setRetargetSource(getNormalizedPath(animDir, clip.getRetargetSource()).toString());
		}
	}

	public void removeFromDB(Animation anim) throws IOException
	{
		Path animDir = getAnimDir();

		// Delete dependency files that are no longer needed
		deleteIfDereferenced(anim.getClips().stream()
			.flatMap(clip -> Stream.of(
				getNormalizedPath(animDir, clip.getPath()),
				getNormalizedPath(animDir, clip.getRetargetSource()))
			)
			.collect(Collectors.toSet()), anim);

		// Delete the configuration file
		File infoFile = getDBInfoFile(anim);
		// Fails with an IOException if the info file could not be deleted, for example because it
		// is missing.
		if (!infoFile.delete())
			throw new IOException();
	}

	/**
	 * There are three cases for each file. One already in targetDir maps directly. An identical
	 * file with the same name in targetDir is reused without copying. Otherwise the file is copied
	 * under the name FilenameManager returns. Null or empty paths are skipped and get no entry.
	 */
	private static Map<Path, Path> copyToDirectory(Path targetDir, Path relativeDir, Collection<Path> files) throws IOException
	{
		Map<Path, Path> relativePaths = new HashMap<>();

		for (Path file : files)
		{
			if (file != null && !file.toString().isEmpty())
			{
				if (Files.isSameFile(file.getParent(), targetDir))
				{
					relativePaths.put(file, relativeDir.relativize(file));
				}
				else
				{
					Path targetDirFile = targetDir.resolve(file.getFileName());

					// If same file exists just map to that instead of copying.
					if (Files.exists(targetDirFile) && CompareFiles.equalsFiles(targetDirFile, file))
					{
						relativePaths.put(file, relativeDir.relativize(targetDirFile));
					}
					else
					{
						Path availablePath = targetDir.resolve(FilenameManager.getAvailableFilename(targetDir, file.getFileName().toString(), "untitled"));
						Files.copy(file, availablePath);
						relativePaths.put(file, relativeDir.relativize(availablePath));
					}
				}
			}
		}

		return relativePaths;
	}

	/**
	 * Starts from the candidate paths, drops every path referenced by a member other than ignore,
	 * and deletes what is left.
	 */
	private void deleteIfDereferenced(Collection<Path> removePaths, Animation ignore) throws IOException
	{
		Path animDir = getAnimDir();
		Set<Path> toRemove = new HashSet<>(removePaths);

		for (Animation anim : getMembers(Animation.class))
		{
			if (!Objects.equals(anim, ignore))
			{
				for (AAnimationClip clip : anim.getClips())
				{
					toRemove.remove(getNormalizedPath(animDir, clip.getPath()));
					toRemove.remove(getNormalizedPath(animDir, clip.getRetargetSource()));
				}
			}
		}

		for (Path path : toRemove)
		{
			// Empty paths stand for a clip with no file and must not reach deleteIfExists.
			if (path != null && !path.toString().isEmpty())
			{
				Files.deleteIfExists(path);
			}
		}
	}

	/**
	 * Resolves a path string against the given directory and returns it absolute and normalized.
	 * Returns an empty path for a null or empty string.
	 */
	private static Path getNormalizedPath(Path relativeDir, String strPath)
	{
		if (strPath == null || strPath.isEmpty())
			return Paths.get("");

		Path path = Paths.get(strPath);
		if (path.isAbsolute())
			return path.toAbsolutePath().normalize();
		else
			return relativeDir.resolve(path).toAbsolutePath().normalize();
	}

	private String getAvailableAnimationName(Animation anim)
	{
		// anim itself is excluded by identity, so keeping its current name is possible.
		Set<String> usedNames = getMembers(Animation.class).stream()
			.filter(a -> a != anim)
			.map(NamedMerlinObj::getName)
			.collect(Collectors.toSet());
		Path animDir = getAnimDir();
		// A name is free only if no other member uses it and no info file with that name exists on
		// disk.
		Predicate<String> available = name -> !usedNames.contains(name)
			&& Files.notExists(animDir.resolve(name + "." + INFO_EXTN));
		String filename = FilenameManager.getAvailableFilename(anim.getName(), available, "untitled");
		return FilenameManager.splitFilename(filename)[0];
	}

	/**
	 * Member animations are not serialized.
	 */
	@Override
	protected boolean getSerializeMembersEnabled()
	{
		return false;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
	}

	public void loadFrom(AnimationDB db)
	{
		// reset regenerates ids before the source's results id overwrites the one generated here.
		reset();
		setResultsId(db.getResultsId());
		addAll(db.getMembers(Animation.class));
	}

	@Override
	public void reset()
	{
		// Only regenerates results ids; no members are removed here.
		pauseUpdates();
		generateResultsIds();
		resumeUpdates();
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// Groups are not supported.
		return null;
	}

	@Override
	public void add(ICompElement anim)
	{
		// Non-Animation elements are ignored silently. An IOException is only logged, and the
		// animation stays a member.
		if (!(anim instanceof Animation))
			return;

		try
		{
			add((Animation)anim, true);
		}
		catch (IOException e)
		{
			TeciLogging.log(LOGGER, e);
		}
	}

	public void add(Animation anim, boolean createFiles) throws IOException
	{
		if (anim == null)
			return;

		// The member is added before saving, so saveToDB's dependency cleanup already counts this
		// animation's paths as in use.
		super.add(anim);
		if (createFiles)
		{
			saveToDB(anim, true);
		}
	}

	@Override
	public boolean remove(ICompElement obj)
	{
		if (!(obj instanceof Animation))
			return false;

		Animation anim = (Animation)obj;
		return remove(anim, true);
	}

	public boolean remove(Animation anim, boolean deleteFiles)
	{
		// Pausing batches the removal and file deletion into one update. Files are deleted only if
		// the member was actually removed. An IO error returns false even though the member is
		// already gone.
		pauseUpdates();

		try
		{
			if (!super.remove(anim))
				return false;

			if (deleteFiles)
				removeFromDB(anim);

			return true;
		}
		catch (IOException e)
		{
			TeciLogging.log(LOGGER, String.format("Error removing animation: %s", anim != null ? anim.getName() : "null"), e);
			return false;
		}
		finally
		{
			resumeUpdates();
		}
	}

	/**
	 * A single shared filter that accepts only Animation elements.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Animation.class);

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}
}
