/*
 * Passes this application's main frame, splash icon, license-based version supplier and version
 * source to the shared update-check dialog. When the user skips a version, the callback stores the
 * skip flag and the skipped version in the preferences.
 */
package merlin.gui;

import common.PathfinderLM;

import java.util.concurrent.CompletableFuture;

import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.util.VersionUtil;

public class CheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg {

	private static final long serialVersionUID = -8682209765937249744L;

	
	public CheckForUpdatesDlg(MerlinApp app, boolean isCheckOnStart, CompletableFuture<? extends VersionUtil.IVersionSource> versionSource) {
		super(app.getMainFrame(), (CompletableFuture) versionSource, isCheckOnStart, 
			  guiUtil.loadMerlinIcon("pathfinderSplash2.png"), VersionUtil.getVersionSupplier(PathfinderLM.getInstance()),"2024.1.0702", (skipVersion) -> {
				 MerlinApp.setPref(MerlinPrefs.SKIP_UPDATE, true); 
				 MerlinApp.setPref(MerlinPrefs.SKIP_UPDATE_VERSION, skipVersion); 
			  });
	}
	
}
