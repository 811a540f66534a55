/*
 * Opens the update-check dialog with the stored startup-check preference and a pending version
 * lookup, saving the dialog's startup choice only when it is confirmed. Any exception is printed
 * and reported as a failed connection.
 */
package merlin.actions;

import java.awt.event.KeyEvent;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.gui.CheckForUpdatesDlg;

import thunderheadeng.util.VersionUtil;

/**
 * User command for checking for updates.
 */
public class CheckForUpdatesAction extends AMerlinOp
{
    public static final UIHook UI_HOOK = new UIHook(new CheckForUpdatesAction(),
            Intl.intl("&Check for Updates..."), KeyEvent.VK_UNDEFINED);
    
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        CheckForUpdatesDlg dlg = null;
        try
        {
            CompletableFuture<VersionUtil.URLVersionSource> versionSource;
            // The lookup is a CompletableFuture, so it may finish after the dialog opens.
            versionSource = VersionUtil.getDefaultSrc("Pathfinder");
            dlg = new CheckForUpdatesDlg(app, 
                    app.getPrefs().getBoolean(MerlinPrefs.CHECK_VERSION_STARTUP), 
                    (CompletableFuture) versionSource);
            
            if (dlg != null && dlg.doModal() == 1)
            {
                // The preference is written only on result 1; other dialog results leave it
                // unchanged.
                app.getPrefs().set(MerlinPrefs.CHECK_VERSION_STARTUP, Boolean.valueOf(dlg.isCheckOnStart()));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(), Intl
                    .intl("Unable to connect to server at this time."), Intl
                    .intl("Unable to Connect"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
