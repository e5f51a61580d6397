/*
 * Checks a server for a newer build, downloads its APK and hands it to the system installer. check
 * runs on its own thread: it fetches the release JSON, compares versionCode with
 * BuildConfig.VERSION_CODE and posts offer to the UI thread. Accepting the dialog downloads the
 * APK on another thread into the cache and then calls install. install either starts the installer
 * through a FileProvider URI or saves the file path under KEY_PENDING and opens the
 * install-permission settings screen, which resumePending later reads. fetch serves both the
 * release check and the APK download.
 */
package ru.alrevel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Самообновление сборки, которая ставится не из магазина (BuildConfig.SELF_UPDATE): сервер
 * сообщает последний релиз, APK скачивается в кеш и отдаётся установщику через FileProvider.
 */
final class Updater {
    /**
     * Preferences file whose only entry here is KEY_PENDING.
     */
    private static final String PREFS = "updater";
    /** Скачанный APK, который ждёт разрешения на установку из неизвестных источников. */
    private static final String KEY_PENDING = "pending_apk";
    /**
     * Type the installer needs alongside the content URI to treat the file as a package.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private Updater() {}

    /** Спросить сервер о новой версии; manual — ручная проверка, она сообщает и об отсутствии обновления. */
    static void check(Activity activity, String base, boolean manual) {
        // Builds without SELF_UPDATE skip everything, so even a manual check shows no toast.
        if (!BuildConfig.SELF_UPDATE) return;
        // Network work must stay off the main thread, which Android refuses to block on sockets.
        new Thread(() -> {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                fetch(new URL(base + "/api/app/release"), body);
                JSONObject release = new JSONObject(body.toString("UTF-8"));
                int code = release.getInt("versionCode");
                // Only a strictly greater code counts: a server at 5 with this build at 4 offers
                // the update, while a server at 4 falls through to the up-to-date branch.
                if (code > BuildConfig.VERSION_CODE) {
                    URL apk = new URL(new URL(base), release.getString("url"));
                    // Dialogs must be built on the UI thread; optString gives "" when the release
                    // has no versionName.
                    activity.runOnUiThread(() ->
                        offer(activity, release.optString("versionName"), code, apk));
                } else if (manual) {
                    toast(activity, "Установлена последняя версия");
                }
            } catch (Exception e) {
                // Catches network, HTTP status and JSON errors alike; automatic checks fail
                // silently.
                if (manual) toast(activity, "Не удалось проверить обновления");
            }
        }).start();
    }

    /** После возврата из настроек: установить отложенное обновление, если разрешение выдано. */
    static void resumePending(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String path = prefs.getString(KEY_PENDING, null);
        // If permission is still missing, the path stays saved so the next resume can try again.
        if (path == null || !canInstall(activity)) return;
        // The entry is cleared before installing so that later resumes don't start the installer
        // again.
        prefs.edit().remove(KEY_PENDING).apply();
        File apk = new File(path);
        // A file gone from the cache in the meantime is dropped without a message.
        if (apk.exists()) install(activity, apk);
    }

    private static void offer(Activity activity, String versionName, int code, URL apk) {
        // The check may finish after the activity started closing, and a dialog needs a live
        // window.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
            .setTitle("Доступно обновление")
            .setMessage("Версия " + versionName + " готова к установке")
            .setPositiveButton("Обновить", (dialog, which) -> new Thread(() -> {
                try {
                    File dir = new File(activity.getCacheDir(), "updates");
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                    // Version code 5 gives updates/varya-5.apk; downloading the same version again
                    // overwrites it.
                    File file = new File(dir, "varya-" + code + ".apk");
                    try (OutputStream out = new FileOutputStream(file)) {
                        fetch(apk, out);
                    }
                    // The stream is already closed here, so the installer reads a complete file.
                    activity.runOnUiThread(() -> install(activity, file));
                } catch (Exception e) {
                    toast(activity, "Не удалось скачать обновление");
                }
            }).start())
            .setNegativeButton("Позже", null)
            .show();
    }

    private static void install(Activity activity, File apk) {
        if (!canInstall(activity)) {
            // Android 8+: сначала разрешение «Установка неизвестных приложений», потом resumePending.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_PENDING, apk.getPath()).apply();
            // "package:" plus the package name opens this app's own entry, e.g.
            // package:ru.alrevel.app.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        // The authority must be the package name plus ".fileprovider". getUriForFile throws if the
        // file lies outside the paths that provider is configured for.
        Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider", apk);
        // The read grant lets the installer open a URI that belongs to this app's provider.
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private static boolean canInstall(Context ctx) {
        // Before API 26 there is no per-app install permission, and canRequestPackageInstalls only
        // exists from that level.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
            || ctx.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Copies the response body into out without closing it; the caller owns the stream.
     */
    private static void fetch(URL url, OutputStream out) throws IOException {
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Connect time limit is 20 s; the read limit of 120 s applies to each read, not to the
        // whole download.
        con.setConnectTimeout(20000);
        con.setReadTimeout(120000);
        try {
            // Any status other than 200, for example 404, becomes IOException("HTTP 404").
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode());
            }
            try (InputStream in = con.getInputStream()) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            con.disconnect();
        }
    }

    private static void toast(Activity activity, String text) {
        // Posting to the UI thread lets the background threads above show toasts.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }
}
