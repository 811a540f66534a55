/*
 * Imports an avatar model file that the user picks into the local avatar directory.
 * importAvatarModel shows a file chooser and saves the chosen folder as the next starting folder.
 * It copies the model into a subfolder named after the file's base name and writes a JSON
 * descriptor with the same name there. It also copies the type's default preview image. A success
 * dialog follows, whose link opens that subfolder. The base name is returned as the model name, or
 * null on cancel or IOException.
 */
package merlin.data.egress.agents;

import java.awt.Component;
import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.UUID;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.gui.guiUtil;

import org.json.simple.JSONObject;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.CopyFile;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;

public class AvatarImportUtil {
	private final static Logger LOGGER = Logger.getLogger(AvatarImportUtil.class.getSimpleName());

	
	public static String importAvatarModel(Component parent, ResourceAvatar.Type type) {
		
		// Prompt user with file selection dialog
		final guiJFXFileChooser chooser = new guiJFXFileChooser(null,
			      MerlinPrefs.get(MerlinPrefs.AVATAR_IMPORT_DIR_PREF),
			      null,
			      true,
			      true,
			      false,
			      type.fileFilters);
		// Null means the dialog was cancelled, and preferences are left as they were.
		File srcFile = chooser.showOpenDialog();
		if (srcFile == null) {
			return null;
		}

		// Saved before copying, so the next import starts in this folder even if the copy fails.
		MerlinPrefs.set(MerlinPrefs.AVATAR_IMPORT_DIR_PREF, srcFile.getParent());
		try {
			// Copy the model into the local avatar directory
			System.out.println("importing " + srcFile.getAbsolutePath());
			final String fileNameWithExtension = srcFile.getName(); // modelNameplusExt
			// The first element of the split is used as the subfolder name, the JSON file name and
			// the returned model name; if it is "bob" for bob.obj, the result is bob/bob.obj,
			// bob/bob.json and bob/preview.png.
			final String[] fileName = FilenameManager.splitFilename(fileNameWithExtension);
			final String toCopyfileName = fileName[0];
			final String importedModelName = toCopyfileName ;
			
			// The first directory returned for this type is the import target.
			final File importDir = ResourceAvatar.getAvatarDirs(true, type).get(0);
			final File newFileDir = new File(importDir, toCopyfileName);
			final File targetFile = new File(newFileDir, fileNameWithExtension);			
			// The copy must run first because it creates newFileDir, which the JSON and preview
			// writes put files into.
			copyAvatarFile(newFileDir, srcFile, targetFile);
			writeAvatarFile(fileNameWithExtension, newFileDir, toCopyfileName, type);
			addPreviewImage(type.defPreviewImg, newFileDir);
			
			HyperlinkListener linkListener = new HyperlinkListener() {
				@Override
				public void hyperlinkUpdate(HyperlinkEvent e1) {
					// Only a click (ACTIVATED) opens the folder; hover enter and exit events are
					// ignored.
					if (e1.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
						return;
					}
					
					try {
						// Failures here are logged rather than shown, since the import itself
						// already succeeded.
						Desktop.getDesktop().open(newFileDir);
					} catch (Throwable t) {
						TeciLogging.log(LOGGER, t);
					}
				}
			};
			
			// The href value is never read; any activated link opens newFileDir.
			String htmlStr = "<p>Files copied to local <a href=directory>directory.</a></p>";
			
			guiUtil.showHTMLMessageDialog(parent, Intl.intl("Import Successful"), htmlStr, linkListener);
			
			return importedModelName;
		} catch (IOException e) {
			// Any IOException from copying or writing is reported here and the method returns
			// null.
			guiUtil.showError(parent, Intl.intl("An error occurred while importing the model."), thunderheadeng.Intl.intl("Import Error"), e);
		}

		
		return null;
	}
	
	private static void copyAvatarFile(File newDir, File src, File target) throws IOException {
		if (!newDir.exists()) {
			newDir.mkdirs();
		}
		CopyFile.copy(src, target);
	}

	
	private static void writeAvatarFile(String avatarName, File targetDir, String targetName, ResourceAvatar.Type type) throws IOException {
		
		JSONObject jobj = toJson(avatarName, type);
		
		File newAvatarTarget = new File(targetDir, targetName + ".json");

		// Written as UTF-8, and try-with-resources closes the stream even if the write throws.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(newAvatarTarget), "utf-8")))  {
			jobj.writeJSONString(writer);
		}
	}
	
	private static JSONObject toJson(String fileNameWithExt, ResourceAvatar.Type type) {
		JSONObject jroot = new JSONObject();
		JSONObject jmesh = new JSONObject();

		jmesh.put("path", fileNameWithExt);
		jmesh.put("uuid", UUID.randomUUID().toString());
		jroot.put("mesh", jmesh);
		return jroot;
	}
	
	private static void addPreviewImage(File defaultPreview, File targetDir) throws IOException{
		// The preview is always stored as preview.png, whatever the source image is named.
		File targetFile = new File(targetDir, "preview.png");
		CopyFile.copy(defaultPreview, targetFile);
	}
}
