/*
 * Backs up and restores one file through Android's key-value backup. onBackup writes the whole
 * file as a single entity keyed by its file name. onRestore writes that entity's data back over
 * the same file and skips entities under any other key. GetFile gives the one path that both
 * methods use.
 */
package com.jaldatra.pegasus.keyvaluestorage.androidbackup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The app's backup agent. Backs up the key-value store's file as one entity and restores it to the
 * same file.
 */
public class KeyValueStoreBackupAgent extends BackupAgent {
    private static final String _kLogTag = "KeyValueStoreBackupAgent";
    private static final String _kFileName = "KeyValueStore.dat";

    /**
     * The store's file in the app's files directory, read and written by KeyValueStoreManager.
     */
    public static File GetFile(Context context) {
        return new File(context.getFilesDir(), _kFileName);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        File dataFile = GetFile(this);
        // With no file, no entity is written and the method returns.
        if (!dataFile.exists()) {
            Log.v(_kLogTag, String.format("%s doesn't exist, nothing to back up.", dataFile.getPath()));
            return;
        }

        byte[] bytes = Files.readAllBytes(dataFile.toPath());
        data.writeEntityHeader(_kFileName, bytes.length);
        data.writeEntityData(bytes, bytes.length);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        while (data.readNextHeader()) {
            // Entities under any other key are skipped so the reader moves on to the next header.
            if (!_kFileName.equals(data.getKey())) {
                data.skipEntityData();
                continue;
            }

            // The buffer is sized from getDataSize so the whole entity is read into it, and
            // Files.write then truncates and replaces any existing file.
            byte[] bytes = new byte[data.getDataSize()];
            data.readEntityData(bytes, 0, bytes.length);
            Files.write(GetFile(this).toPath(), bytes);
            Log.v(_kLogTag, "Restored the key-value store.");
        }
    }
}
