/*
 * Writes the current model to the given autosave file while holding the model's read lock, which
 * try-with-resources releases even when writing throws.
 */
package merlin;

import java.io.File;

import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.ModelBackup;

/**
 * This class handles backing-up the model to autosave files.
 */
public class BackupHandler implements ModelBackup.IHandler
{
    @Override
    public void save(File file) throws Exception
    {
        MerlinData md = MerlinApp.getAppData();
        try (MerlinData.ReadLock lock = md.lockRead())
        {
            MerlinIO.writeModel(file.getAbsolutePath(), md);
        }
    }
}
