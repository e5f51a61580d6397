/*
 * Starts MainActivity through App.start and checks what it sets up: the VaryaNative plugin, both
 * notification channels and the saved server URL. It also checks how shared files become upload
 * jobs and toasts, and that a notification tap loads its page in both a running and a freshly
 * started activity.
 */
package ru.alrevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startJoinsPluginChannelsAndServerUrl() throws Exception {
        MainActivity activity = App.start(null).get();
        assertNotNull(activity.getBridge().getPlugin("VaryaNative"));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(Notifications.CH_RECORDING));
        assertNotNull(manager.getNotificationChannel(Notifications.CH_UPLOADS));
        // The activity saves capacitor.config.json's server URL as the queue's base URL, which the
        // worker needs without an activity.
        assertEquals(App.serverUrl(), UploadQueue.baseUrl(activity));
    }

    @Test
    public void sharedFilesAreQueued() throws Exception {
        File call = App.file("call.m4a", new byte[]{1, 2, 3});
        Intent send = new Intent(Intent.ACTION_SEND).setType("audio/mp4")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(call));
        ActivityController<MainActivity> controller = App.start(send);
        // A single shared file is named in the toast.
        assertEquals("«call.m4a» загружается в Варю", ShadowToast.getTextOfLatestToast());
        assertEquals(1, UploadQueue.pending(controller.get()).size());

        // call.m4a is shared again and the queue does not merge duplicates, so after this batch
        // there are 1 + 2 = 3 jobs.
        ArrayList<Uri> two = new ArrayList<>(List.of(Uri.fromFile(call),
            Uri.fromFile(App.file("talk.mp4", new byte[]{4}))));
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, two));
        assertEquals("Файлов в очереди: 2", ShadowToast.getTextOfLatestToast());
        assertEquals(3, UploadQueue.pending(controller.get()).size());
        // pending sorts oldest first, so index 2 holds the last file added, talk.mp4.
        assertEquals("talk.mp4", UploadQueue.load(UploadQueue.pending(controller.get()).get(2))
            .getString("name"));
    }

    @Test
    public void shareWithoutStreamOrUnreadableQueuesNothing() throws Exception {
        ActivityController<MainActivity> controller =
            App.start(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // A share without an audio or video stream is refused with this toast.
        assertEquals("Варя принимает аудио- и видеофайлы", ShadowToast.getTextOfLatestToast());
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/mp4")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("/nonexistent/a.m4a"))));
        // add returns null for the missing file and deletes its half-made folder, so nothing is
        // pending.
        assertEquals("Не удалось прочитать файл", ShadowToast.getTextOfLatestToast());
        assertEquals(0, UploadQueue.pending(controller.get()).size());
    }

    @Test
    public void notificationTapOpensItsPage() throws Exception {
        ActivityController<MainActivity> controller = App.start(null);
        MainActivity activity = controller.get();
        // getSavedIntent unwraps the Intent held by the PendingIntent that openApp builds for
        // notification 1.
        Intent tap = shadowOf(Notifications.openApp(activity, "/app/meetings/m1", 1)).getSavedIntent();
        controller.newIntent(tap);
        // An always-true condition idles the main looper once, letting the posted page load run.
        App.waitFor(() -> true);
        assertEquals(App.serverUrl() + "/app/meetings/m1",
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());

        // Cold start: the same kind of intent is the launch intent of a new activity, and the path
        // still gets joined to the server URL.
        MainActivity cold = App.start(shadowOf(Notifications.openApp(activity, "/login", 2))
            .getSavedIntent()).get();
        App.waitFor(() -> true);
        assertEquals(App.serverUrl() + "/login", shadowOf(cold.getBridge().getWebView()).getLastLoadedUrl());
    }
}
