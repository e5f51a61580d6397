/*
 * Calls VaryaNative plugin methods through App.call, as the web part would, and checks their
 * effects. These include the queue count and a flush that adds a WorkManager run, and a recording
 * service with foreground notification and wake lock. Files saved to Downloads with a share
 * chooser, the http(s)-only rule for external links and the build info are covered too. Services
 * are recorded but not run by Robolectric, so the tests build RecordingService themselves from the
 * intent the plugin started.
 */
package ru.alrevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class VaryaNativePluginTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Each test gets a freshly started activity with the shared per-process library state
        // reset.
        activity = App.start(null).get();
    }

    @Test
    public void queueStatusCountsAndFlushKicks() throws Exception {
        // add does not schedule the worker, so the count below is exactly this one job.
        UploadQueue.add(activity, Uri.fromFile(App.file("a.m4a", new byte[]{1})), "audio/mp4");
        assertEquals(1, App.call(activity, "queueStatus", new JSONObject())
            .getJSONObject("data").getInt("pending"));
        // Counts runs before the flush because the activity's start may already have enqueued
        // some; the check is relative.
        int runs = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("upload_queue").get().size();
        assertTrue(App.call(activity, "flushQueue", new JSONObject()).getBoolean("success"));
        // APPEND_OR_REPLACE adds the new request to the unique chain, so there is one more work
        // info.
        assertEquals(runs + 1,
            WorkManager.getInstance(activity).getWorkInfosForUniqueWork("upload_queue").get().size());
    }

    @Test
    public void recordingRunsInForegroundWithWakeLock() throws Exception {
        App.call(activity, "startRecording", new JSONObject().put("title", "Планёрка"));
        // startRecording only starts the service; the test builds and starts it from the recorded
        // intent.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<RecordingService> service =
            Robolectric.buildService(RecordingService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Notifications.CH_RECORDING, shown.getChannelId());
        // The title passed to startRecording becomes the notification text.
        assertEquals("Планёрка", shown.extras.getString(Notification.EXTRA_TEXT));
        // The latest wake lock is the one the service took on start.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        App.call(activity, "stopRecording", new JSONObject());
        assertEquals(RecordingService.class.getName(), shadowOf(activity.getApplication())
            .getNextStoppedService().getComponent().getClassName());
        // Destroying the service releases its wake lock.
        service.destroy();
        assertFalse(lock.isHeld());

        // Without a title, the notification falls back to the default text asserted below.
        App.call(activity, "startRecording", new JSONObject());
        service = Robolectric.buildService(RecordingService.class,
            shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 2);
        assertEquals("Запись продолжается и в фоне", shadowOf(service.get())
            .getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void saveFileStoresInDownloadsAndOffersChooser() throws Exception {
        byte[] bytes = {7, 8, 9};
        ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
        // Writes to Downloads row 1, the first row inserted here, end up in this buffer.
        shadowOf(activity.getContentResolver()).registerOutputStream(
            ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), downloaded);
        JSONObject answer = App.call(activity, "saveFile", new JSONObject().put("name", "итоги/1.docx")
            .put("mime", "application/msword").put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        assertEquals("downloads", answer.getJSONObject("data").getString("saved"));
        ContentValues download = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
            .getContentValues();
        // The slash in "итоги/1.docx" becomes an underscore: "итоги_1.docx".
        assertEquals("итоги_1.docx", download.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/Варя", download.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertArrayEquals(bytes, downloaded.toByteArray());
        // A copy also lands in cache/exports, where the share intent's FileProvider URI points.
        assertArrayEquals(bytes, Files.readAllBytes(
            new File(activity.getCacheDir(), "exports/итоги_1.docx").toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, whose stream is the exported copy.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ru.alrevel.app.fileprovider", stream.getAuthority());
        assertEquals("итоги_1.docx", stream.getLastPathSegment());

        // A call with no data fails with an error message instead of throwing.
        assertEquals("Нет данных файла", App.call(activity, "saveFile", new JSONObject())
            .getJSONObject("error").getString("message"));
        // Malformed base64 data ends in success false.
        assertFalse(App.call(activity, "saveFile", new JSONObject().put("data", "abcde"))
            .getBoolean("success"));
    }

    @Test
    public void openExternalTakesOnlyHttpLinks() throws Exception {
        App.call(activity, "openExternal", new JSONObject().put("url", "https://example.org/a"));
        // The browser intent is recorded on the application rather than on the activity.
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/a"), browser.getData());
        // Non-http schemes such as file: are refused with this error.
        assertEquals("Нужна ссылка http(s)", App.call(activity, "openExternal",
            new JSONObject().put("url", "file:///sdcard/a")).getJSONObject("error").getString("message"));
    }

    @Test
    public void appInfoDescribesThisBuild() throws Exception {
        JSONObject info = App.call(activity, "appInfo", new JSONObject()).getJSONObject("data");
        // This build reports version code 4, below the 5 that UpdaterTest's backend serves.
        assertEquals(4, info.getInt("versionCode"));
        assertEquals("1.3", info.getString("versionName"));
        assertEquals("direct", info.getString("flavor"));
        assertTrue(info.getBoolean("selfUpdate"));
    }
}
