/*
 * Runs Updater against the local Backend, which serves a release with the given versionCode and
 * APK. A release at 5 is newer than this build, so the check the activity runs on start shows the
 * dialog. The tests cover installing with permission, and the detour through the settings screen
 * followed by a resume. They also cover the two toasts a manual check from the web part can show.
 */
package ru.alrevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Four bytes that the downloaded file must reproduce exactly.
     */
    private static final byte[] APK = {'P', 'K', 3, 4};
    private Backend backend;

    @After
    public void tearDown() {
        // Each backend binds the port from capacitor.config.json, so it has to be freed before the
        // next test.
        if (backend != null) backend.stop();
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndInstalled() throws Exception {
        backend = App.backend(1, App.file("app.apk", APK).toPath(), 5);
        ActivityController<MainActivity> controller = App.start(null);
        // With permission granted, install goes straight to the installer intent.
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        Intent install = accept(controller.get());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("ru.alrevel.app.fileprovider", install.getData().getAuthority());
        // The file name comes from version code 5: updates/varya-5.apk.
        assertArrayEquals(APK, Files.readAllBytes(
            new File(controller.get().getCacheDir(), "updates/varya-5.apk").toPath()));
    }

    @Test
    public void withoutInstallPermissionSettingsOpenAndInstallFollowsOnResume() throws Exception {
        backend = App.backend(1, App.file("app.apk", APK).toPath(), 5);
        ActivityController<MainActivity> controller = App.start(null);
        // Without permission, accepting leads to the settings screen instead of the installer.
        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(false);
        Intent settings = accept(controller.get());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:ru.alrevel.app"), settings.getData());

        shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // The resume is what runs the pending install, now that permission is granted.
        controller.pause().resume();
        assertEquals("application/vnd.android.package-archive",
            shadowOf(controller.get()).getNextStartedActivity().getType());
    }

    @Test
    public void manualCheckSaysUpToDateOrFailed() throws Exception {
        // A release equal to the build's own code is not newer, so no APK is needed.
        backend = App.backend(1, null, BuildConfig.VERSION_CODE);
        MainActivity activity = App.start(null).get();
        // The bridge's checkUpdate runs a manual check, the kind that reports "up to date" too.
        App.call(activity, "checkUpdate", new JSONObject());
        App.waitFor(() -> "Установлена последняя версия".equals(ShadowToast.getTextOfLatestToast()));
        // With the server gone the next connection fails, which brings the failure toast.
        backend.stop();
        backend = null;
        App.call(activity, "checkUpdate", new JSONObject());
        App.waitFor(() -> "Не удалось проверить обновления".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the update dialog, says yes, and returns the activity that the download starts. */
    private static Intent accept(MainActivity activity) throws Exception {
        // The update check runs on a background thread, so the dialog appears only after some
        // looper turns.
        App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peek waits without consuming, so get below still returns the intent the download
        // started.
        App.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
