/*
 * Checks the key-value store against its file and Android backup. Values written through one
 * manager are read by a new one over the same file, and each write is reported to the
 * BackupManager. A file holding some other serialized object reads as empty. A backup taken by the
 * agent brings the values back after the file is deleted. RequestRestore reports its failure code
 * once.
 */
package com.jaldatra.pegasus.keyvaluestorage.androidbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStoreManagerTest {
    private Activity _activity;

    @Before
    public void setUp() {
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private KeyValueStoreManager NewManager() {
        var manager = new KeyValueStoreManager();
        manager.Init(_activity);
        return manager;
    }

    @Test
    public void valuesReadBackThroughANewManagerAndEachWriteTellsTheBackupManager() {
        var manager = NewManager();
        assertTrue(manager.SetData("name", "Rex"));
        assertTrue(manager.SetData("level", "7"));
        // The shadow counts the dataChanged calls for the app, so a new BackupManager sees both
        // writes.
        assertEquals(2, shadowOf(new BackupManager(_activity)).getDataChangedCount());

        var other = NewManager();
        assertEquals("Rex", other.GetData("name"));
        assertEquals("7", other.GetData("level"));
        assertNull(other.GetData("missing"));
    }

    @Test
    public void deleteDataRemovesAPresentKeyOnly() {
        var manager = NewManager();
        manager.SetData("name", "Rex");
        manager.SetData("level", "7");

        assertTrue(manager.DeleteData("name"));
        assertNull(manager.GetData("name"));
        assertEquals("7", manager.GetData("level"));
        assertFalse(manager.DeleteData("name"));
    }

    @Test
    public void aFileThatIsNotAStoredMapReadsAsEmpty() throws Exception {
        // An ArrayList written with Java serialization makes a readable file that is not a map,
        // which the manager treats as empty and a later SetData replaces.
        try (var out = new ObjectOutputStream(new FileOutputStream(KeyValueStoreBackupAgent.GetFile(_activity)))) {
            out.writeObject(new ArrayList<String>(List.of("name")));
        }
        var manager = NewManager();
        assertNull(manager.GetData("name"));

        assertTrue(manager.SetData("level", "7"));
        assertEquals("7", NewManager().GetData("level"));
    }

    @Test
    public void aBackupRestoredIntoAnAppWithoutTheFileReadsBackTheSameValues() throws Exception {
        var manager = NewManager();
        manager.SetData("name", "Rex");
        manager.SetData("level", "7");

        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // create attaches the agent to the app's context, so GetFile(this) finds the same file;
        // the state descriptors are passed as null because the agent never uses them.
        BackupAgentController.of(new KeyValueStoreBackupAgent()).create().get().onBackup(null, output, null);
        // Deleting the file shows that the restore, not a leftover file, supplies the values.
        assertTrue(KeyValueStoreBackupAgent.GetFile(_activity).delete());
        assertNull(NewManager().GetData("name"));

        var input = BackupDataInputBuilder.newBuilder();
        // The backup's single file entity is fed back as the restore input.
        shadowOf(output).getEntities().forEach(input::addEntity);
        // 1 is the app version code, which onRestore does not read.
        BackupAgentController.of(new KeyValueStoreBackupAgent()).create().get().onRestore(input.build(), 1, null);

        var restored = NewManager();
        assertEquals("Rex", restored.GetData("name"));
        assertEquals("7", restored.GetData("level"));
    }

    @Test
    public void aRestoreThatCannotStartReportsItsErrorOnce() {
        var codes = new ArrayList<Integer>();
        // codes is checked right after the call with no idling, so the callback must run before
        // RequestRestore returns.
        NewManager().RequestRestore(codes::add);
        // Apps can no longer request a restore of their own backup on this Android version.
        assertEquals(List.of(-1), codes);
    }
}
