/*
 * Keeps a string-to-string map in one serialized file, found through
 * KeyValueStoreBackupAgent.GetFile, and asks the Android backup service to restore it. Every get,
 * set or delete reads the whole file into a new map. Set and delete then write the whole map back.
 * Each write attempt calls BackupManager.dataChanged. Init must run before the other methods,
 * since they use the activity and the BackupManager it stores. Restore results reach the caller
 * through IRestoreCompleteCallback, either at once when the request is refused or later from the
 * restore observer.
 */
package com.jaldatra.pegasus.keyvaluestorage.androidbackup;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Handles storing key-value data in a file and backing it up and restoring it with the Android Backup service.
 */
public class KeyValueStoreManager {
    private static final String _kLogTag = "KeyValueStoreManager";

    private Activity _activity;
    private BackupManager _backupManager;
    /**
     * Set by each RequestRestore call and read by the observer only when it fires, so a newer
     * request replaces the callback that an earlier pending restore will call.
     */
    private IRestoreCompleteCallback _restoreCallback;

    public void Init(Activity activity) {
        Log.v(_kLogTag, "Initializing KeyValueStoreManager");
        _activity = activity;
        _backupManager = new BackupManager(_activity);
    }

    /**
     * Returns null when the key is missing, when the file is absent or unreadable (the read then
     * yields an empty map), and when null was stored under the key.
     */
    public String GetData(String key) {
        HashMap<String, String> dataMap = ReadFromFile();

        if (dataMap.containsKey(key)) {
            return dataMap.get(key);
        } else {
            return null;
        }
    }

    /**
     * Read-modify-write of the whole file. If the read fails, the map starts empty, so the write
     * leaves only this one key in the file.
     */
    public boolean SetData(String key, String data) {
        HashMap<String, String> dataMap = ReadFromFile();

        dataMap.put(key, data);

        return WriteToFile(dataMap);
    }

    /**
     * When the key is absent, returns false without writing, so no dataChanged notice is sent.
     */
    public boolean DeleteData(String key) {
        HashMap<String, String> dataMap = ReadFromFile();

        if (dataMap.containsKey(key)) {
            dataMap.remove(key);
            return WriteToFile(dataMap);
        } else {
            return false;
        }
    }

    /**
     * The callback is called here at once when requestRestore returns non-zero; otherwise it is
     * called later from restoreFinished with the service's error code.
     */
    public void RequestRestore(IRestoreCompleteCallback callback) {
        Log.v(_kLogTag, "Starting restoration process.");

        _restoreCallback = callback;
        int errorCode = _backupManager.requestRestore(new RestoreObserver() {
            @Override
            public void restoreFinished(int err) {
                Log.v(_kLogTag, String.format("Restoration completed. Error code %d.", err));
                _restoreCallback.OnRestorationCompleted(err);
            }
        });

        // A non-zero result means the restore request could not be started.
        if (errorCode != 0) {
            Log.v(_kLogTag, String.format("Restoration failed. Error code %d.", errorCode));
            _restoreCallback.OnRestorationCompleted(errorCode);
        } else {
            Log.v(_kLogTag, "Restoration in progress...");
        }
    }

    /**
     * Serializes the key-value pairs data into a single file.
     * @param dataMap Data to store.
     * @return true if the data was written successfully.
     */
    private boolean WriteToFile(HashMap<String, String> dataMap) {
        File dataFile = KeyValueStoreBackupAgent.GetFile(_activity);

        Log.v(_kLogTag, String.format("Trying to write %s.", dataFile.getPath()));

        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        // Starts true and is cleared only when opening, serializing or flushing throws.
        boolean succeeded = true;

        try {
            fileOutputStream = new FileOutputStream(dataFile.getPath());
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(dataMap);
            objectOutputStream.flush();

            Log.v(_kLogTag, String.format("Successfully wrote %s.", dataFile.getPath()));
        } catch (Exception e) {
            Log.v(_kLogTag, String.format("Failed to write %s.", dataFile.getPath()));
            e.printStackTrace();
            succeeded = false;
        } finally {
            // Closing the object stream also closes the file stream it wraps, so the second close
            // usually has no effect. Errors from either close are ignored and leave succeeded
            // unchanged.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (Exception e) {}
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {}
            }
        }

        // If we succeed or fail, we notify the backup manager that data changed.
        _backupManager.dataChanged();

        return succeeded;
    }

    /**
     * Never returns null. A missing file, any read or deserialization error, a stored null, or a
     * stored object that is not a HashMap each produce a new empty map.
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, String> ReadFromFile() {
        File dataFile = KeyValueStoreBackupAgent.GetFile(_activity);

        Log.v(_kLogTag, String.format("Trying to read %s.", dataFile.getPath()));

        HashMap<String, String> dataMap = null;
        if (dataFile.exists()) {
            FileInputStream fileInputStream = null;
            BufferedInputStream bufferedInputStream = null;
            ObjectInputStream objectInputStream = null;

            try {
                fileInputStream = new FileInputStream(dataFile.getPath());
                bufferedInputStream = new BufferedInputStream(fileInputStream);
                objectInputStream = new ObjectInputStream(bufferedInputStream);

                // The cast checks only that the object is a HashMap. Because of generic type
                // erasure, its key and value types are not checked here.
                dataMap = (HashMap<String, String>)objectInputStream.readObject();

                Log.v(_kLogTag, String.format("Successfully read from : %s.", dataFile.getPath()));
            } catch (Exception e) {
                Log.v(_kLogTag, String.format("Failed to read %s.", dataFile.getPath()));
                e.printStackTrace();
            } finally {
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    } catch (Exception e) {}
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (Exception e) {}
                }
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (Exception e) {}
                }
            }
        } else {
            Log.v(_kLogTag, String.format("%s doesn't exist.", dataFile.getPath()));
        }

        if (dataMap == null) {
            dataMap = new HashMap<String, String>();
        }

        return dataMap;
    }

    // Callback for when data restoration is completed.
    interface IRestoreCompleteCallback {
        void OnRestorationCompleted(int errCode);
    }
}
