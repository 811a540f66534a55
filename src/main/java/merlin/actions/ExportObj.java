package merlin.actions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javafx.stage.FileChooser;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.FileFilters;

/** Exports imported geometry to a .obj file. */
public class ExportObj extends AMerlinOp
{
	/** singleton instance for adding to the UI. */
	public static final UIHook UI_HOOK = new UIHook(
		new ExportObj(),
		Intl.intl("Export Imported Geometry..."));

	@Override public void run(MerlinApp app, MerlinData md)
	{
		String filename = md.filename;
		// A document with no name is offered as "untitled" in the save dialog.
		if (filename == null) filename = "untitled";
		
		String result = promptForSaveFile(app, md, filename);
		if (result == null) return;
		else filename = result;
		
		String ext = FilenameManager.getExtension(filename);
		try {
			// Only an obj extension is written; any other chosen extension quietly writes nothing.
			if (ext.equalsIgnoreCase("obj")) exportWavefront(md, filename);
		} catch (IOException e) {
			guiUtil.showError(app, "Export Error", "Could not export imported geometry", e);
		}
	}

	/** Prompts the user for a .obj filename to save the imported geometry to.
	 * @param app the MerlinApp
	 * @param md the MerlinData
	 * @param fn the filename to suggest.
	 * @return the full path of the filename to save the imported geometry to */
	private static String promptForSaveFile(MerlinApp app, MerlinData md, String fn)
	{
		if (fn == null) fn = Intl.intl("untitled.obj");
		
		guiJFXFileChooser chooser = new guiJFXFileChooser(fn, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null,
				Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),
				new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_WAVEFRONT });
		File saveFile = chooser.showSaveDialog();
		if (saveFile == null) return null;
		
		// The chosen folder is remembered as the next open directory.
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, saveFile.getParent());
		return saveFile.getAbsolutePath();
	}

	/** exports the imported geometry to a .obj wavefront file.
	 * @param md the MerlinData
	 * @param filename the path/name of the output file to write.
	 * @throws IOException if something goes wrong. */
	private static void exportWavefront(MerlinData md, String filename) throws IOException
	{
		File f = new File(filename);
		PrintStream out = null;
		try {
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(f)));
			out.printf("mtllib %s.mtl%n", FilenameManager.splitFilename(f.getName())[0]);
			
			out.printf("o %s%n", f.getName());
			// Obj vertex indices are 1-based and global to the file, so each face mesh's local
			// indices are shifted by all vertices written before it; after meshes of 4 and 6
			// vertices the next starts at 11.
			int voffset = 1;		
			for (ImportedGeom gobj: md.sceneGeom.getDeepMembers(ImportedGeom.class)) {
				IGeom geom = gobj.getGeom().flatten().getLocalGeom();
				for (IFace face: GeomUtil.explode(geom, IFace.class)) {
					Mesh mesh = face.triangulate(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR));
					for (Point3d p: mesh.vertices) {
						// Y and Z are swapped and the old Y negated, turning a Z-up model into the
						// Y-up layout common in obj files.
						out.print("v ");
						out.print(p.x);
						out.print(' ');
						out.print(p.z);
						out.print(' ');
						out.println(-p.y);
					}
					// One placeholder normal and one texture coordinate are written per vertex so
					// every v/vt/vn triple can share the same index.
					for (int j=0; j<mesh.vertices.length; ++j) {
						out.println("vn 0.0 1.0 0.0");
					}
					for (int j=0; j<mesh.vertices.length; ++j) {
						out.println("vt 0.0 0.0");
					}
					
					out.println("g Generic");
					out.println("usemtl Default");
					// Indices are read three at a time; the loop assumes the triangulated mesh has
					// a multiple of three.
					for (int j=0; j<mesh.indices.length; ) {
						int i1 = voffset +mesh.indices[j++];
						int i2 = voffset +mesh.indices[j++];
						int i3 = voffset +mesh.indices[j++];
						int[] i = new int[] { i1, i2, i3 };
						
						out.print("f ");
						for (int iv: i) {
							out.print(iv); out.print('/');
							out.print(iv); out.print('/');
							out.print(iv); out.print(' ');
						}
						out.println();
					}
					
					voffset += mesh.vertices.length;
				}
			}
		} finally {
			// Closing in finally flushes the buffer and releases the file even if a write throws.
			if (out != null) out.close();
		}
	}
}
