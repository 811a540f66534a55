package merlin;

import java.io.File;

import thunderheadeng.gui.Application;

public class MerlinApp extends Application {

    public MerlinApp(final String[] args) {
        super(Version.NAME, args, 0);
    }

    public static MerlinApp getApp() {
        return (MerlinApp) Application.getApp();
    }

    @Override
    protected void loadLibraries() {
    }

    @Override
    public boolean isInstallFolder(File folder) {
        return isInstallFolderDefault(folder);
    }
}
