/*
 * Drives the backup screens of a Robolectric-run app against a stubbed Drive server. The first
 * test connects, turns on auto-upload, trashes the uploaded backup from history, recovers it and
 * tries a restore. The second picks a local folder, shows that uploads wait until auto-upload is
 * on, and shows that a stopped server is recorded as a failure. Each test sets a fresh account
 * system property before launching, so the stored Drive preferences start empty for that account.
 * Host.idle lets background work finish between taps, and the preference assertions only hold
 * after it.
 */
package com.dorledor.dronebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorledor.dronebook.stubs.DriveServer;
import com.dorledor.dronebook.stubs.Host;
import com.dorledor.dronebook.stubs.ShadowIdentity;
import com.dorledor.dronebook.stubs.StartApp;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Backups: local folder, Drive connect, auto-upload, history (trash, recover, preview) and restore. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowIdentity.class)
public class BackupTest {
  /**
   * The second test stops the Drive stub, so it is started again after every test; otherwise later
   * tests would run with no server.
   */
  @After
  public void driveBack() throws Exception { DriveServer.start(); }

  @Test
  public void connectUploadListTrashRecoverAndRestoreThroughTheWritePath() throws Exception {
    // The nanoTime suffix makes the account unique to this run, so preferences left by another
    // test can't match it.
    System.setProperty("dronebook.account", "backup-" + System.nanoTime() + "@example.com");
    AppRun run = new AppRun().save(AppRun.booking("bk-1", "DR-1", "Asha Patil", 3000)).launch();
    byte[] before = Files.readAllBytes(run.state().toPath());
    run.menu("Backups").tap("Connect Google Drive");
    Host.idle(1500);
    // After connecting, the chosen account is stored and uploads stay paused until auto-upload is
    // turned on.
    assertEquals(System.getProperty("dronebook.account"), DriveBackup.prefs(run.app).getString("account", ""));
    assertTrue(DriveBackup.status(run.app).getBoolean("paused"));
    // A new connection waiting for its first upload is no issue to report.
    Host.idle(2000);
    // While paused, no ME-BACKUP-DRIVE issue is pending, even after two more seconds.
    assertEquals(0, run.pending("ME-BACKUP-DRIVE"));
    run.tap("Auto-upload to Google Drive");
    Host.idle(1500);
    // The defaults -1 and "x" make a missing key fail the assertions instead of passing by
    // accident.
    assertEquals(3, DriveBackup.prefs(run.app).getLong("revision", -1));
    assertEquals("", DriveBackup.prefs(run.app).getString("error", "x"));
    // The stored backup name is the label used to hold and later tap that backup in the history
    // and trash lists.
    String name = DriveBackup.prefs(run.app).getString("name", "");
    run.tap("Backup history");
    Host.idle(1500);
    assertNotNull(run.find("1 matching backups"));
    run.hold(name).tap("Move to Trash");
    Host.idle(1500);
    assertNotNull(run.find("0 matching backups"));
    // StartApp.top() is the window on top, here the history screen, where the trash view is
    // chosen.
    StartApp.select(StartApp.top(), "Drive Trash");
    Host.idle(300);
    run.tap(name).tap("Recover");
    Host.idle(1500);
    // Restore goes through the same write path as a save, so without a licence it is refused and
    // the state file keeps its bytes.
    run.tap("Asha Patil · DR-1").tap("Restore chosen");
    assertTrue(AppRun.toast().startsWith("License renewal required."));
    assertTrue(Arrays.equals(before, Files.readAllBytes(run.state().toPath())));
  }

  @Test
  public void pausedUploadsNothingAndAStoppedDriveIsRecorded() throws Exception {
    System.setProperty("dronebook.account", "paused-" + System.nanoTime() + "@example.com");
    AppRun run = new AppRun().save(AppRun.booking("bk-1", "DR-1", "Asha Patil", 3000)).launch();
    run.menu("Backups").tap("Choose folder");
    // "Choose folder" opens the document-tree picker; the test answers it with a tree URI and
    // expects that string stored unchanged under localUri.
    Intent pick = shadowOf(run.main).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
    shadowOf(run.main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ABackups")));
    assertEquals("content://com.android.externalstorage.documents/tree/primary%3ABackups", run.app.getSharedPreferences("dronebook-backups", 0).getString("localUri", ""));
    run.tap("Connect Google Drive");
    Host.idle(1500);
    // A time of 0 means nothing has been uploaded yet.
    assertEquals(0, DriveBackup.prefs(run.app).getLong("time", -1));
    // While paused, a direct upload returns false and leaves "pending" as the error instead of
    // sending.
    assertEquals(false, DriveBackup.upload(run.app, Files.readAllBytes(run.state().toPath()), 3, 1L));
    assertEquals("pending", DriveBackup.prefs(run.app).getString("error", ""));
    // With the stub stopped, turning auto-upload on records network_or_authorization and one
    // pending ME-BACKUP-DRIVE issue.
    DriveServer.stop();
    run.tap("Auto-upload to Google Drive");
    Host.idle(1500);
    assertEquals("network_or_authorization", DriveBackup.prefs(run.app).getString("error", ""));
    assertEquals(1, run.pending("ME-BACKUP-DRIVE"));
  }
}
