/*
 * Drives UploadWorker against the local Backend, which accepts parts of 4 bytes, so the 10 test
 * bytes go as parts 0, 1 and 2. One test follows a shared file through the activity and
 * WorkManager to a "done" notification. The others put a job on the queue directly and call doWork
 * themselves. They cover a missing session, a rejected job and a part that fails once and is
 * resumed from the saved nextPart.
 */
package ru.alrevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UploadWorkerTest {
    /**
     * Ten bytes at part size 4 split into 4 + 4 + 2.
     */
    private static final byte[] BYTES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private Backend backend;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Version code 0 is not above the build's, so no update dialog comes up during these
        // tests.
        backend = App.backend(4, null, 0);
        ctx = RuntimeEnvironment.getApplication();
        // The worker reads the base URL from preferences, as no activity runs in most tests here.
        UploadQueue.rememberBaseUrl(ctx, App.serverUrl());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void sharedFileIsUploadedInParts() throws Exception {
        // Without this session cookie the worker waits for login instead, as the next test shows.
        App.logIn("s1");
        App.start(new Intent(Intent.ACTION_SEND).setType("audio/mp4")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(App.file("call.m4a", BYTES))));
        // The shared file reaches the worker through the queue and WorkManager, so the test waits
        // for the notification rather than for a return value.
        App.waitFor(() -> notification("Загружено: call.m4a") != null);
        assertTrue(backend.processing("m1") && UploadQueue.pending(ctx).isEmpty());
        assertArrayEquals(BYTES, backend.file("m1"));
        // The meeting is created exactly once for the whole file, not once per part.
        assertEquals(1, Collections.frequency(backend.requests, "POST /api/meetings"));
        Notification done = notification("Загружено: call.m4a");
        // Tapping the done notification opens the page of meeting m1.
        assertEquals("/app/meetings/m1", shadowOf(done.contentIntent).getSavedIntent()
            .getStringExtra(Notifications.EXTRA_OPEN_PATH));
    }

    @Test
    public void withoutSessionTheJobWaitsForLogin() throws Exception {
        queue();
        // With no session the worker still returns Success: the job stays queued and a login
        // notification takes its place.
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertEquals(1, UploadQueue.pending(ctx).size());
        assertEquals("/login", shadowOf(notification("Войдите в Варю").contentIntent).getSavedIntent()
            .getStringExtra(Notifications.EXTRA_OPEN_PATH));
        assertTrue(backend.requests.stream().noneMatch(r -> r.startsWith("POST")));
    }

    @Test
    public void rejectedJobIsDroppedWithServerMessage() throws Exception {
        App.logIn("s1");
        File dir = queue();
        // The job card is given a meeting id that the backend does not know, so the upload goes to
        // a missing meeting.
        JSONObject job = UploadQueue.load(dir).put("meetingId", "m404");
        UploadQueue.save(dir, job);
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertTrue(UploadQueue.pending(ctx).isEmpty());
        // The server's error text becomes the body of the failure notification, and the job is
        // removed.
        assertEquals("Встреча не найдена", notification("Не удалось загрузить «call.m4a»")
            .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void failedPartIsRetriedWithoutResendingEarlierParts() throws Exception {
        App.logIn("s1");
        File dir = queue();
        // The first request for part 1 fails, and later ones succeed.
        backend.failOnce = "/parts/1";
        assertTrue(run() instanceof ListenableWorker.Result.Retry);
        // nextPart 1 in the card means part 0 was stored as done before the failure.
        assertEquals(1, UploadQueue.load(dir).getInt("nextPart"));
        assertTrue(run() instanceof ListenableWorker.Result.Success);
        assertArrayEquals(BYTES, backend.file("m1"));
        // Part 0 is sent once, part 1 twice and part 2 once. Taking the last character works
        // because every index here is a single digit.
        assertEquals(List.of("0", "1", "1", "2"), backend.requests.stream()
            .filter(r -> r.contains("/parts/")).map(r -> r.substring(r.length() - 1))
            .collect(Collectors.toList()));
    }

    private File queue() throws Exception {
        // add alone does not start the worker, so the job runs only when the test calls run().
        UploadQueue.add(ctx, Uri.fromFile(App.file("call.m4a", BYTES)), "audio/mp4");
        return UploadQueue.pending(ctx).get(0);
    }

    private ListenableWorker.Result run() {
        // doWork is called directly and returns its Result on the test thread.
        return TestWorkerBuilder.from(ctx, UploadWorker.class, Executors.newSingleThreadExecutor())
            .build().doWork();
    }

    /**
     * Returns the first notification with this exact title, or null when there is none yet.
     */
    private Notification notification(String title) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        return shadowOf(manager).getAllNotifications().stream()
            .filter(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE)))
            .findFirst().orElse(null);
    }
}
