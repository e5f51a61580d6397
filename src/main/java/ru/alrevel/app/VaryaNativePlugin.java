/*
 * Connects the web layer to native Android features through Capacitor methods that JavaScript
 * calls by name. Recording start and stop go to RecordingService, and the queue methods read or
 * wake UploadQueue. saveFile writes the decoded file to the shared Downloads folder when possible
 * and to the app cache, then opens a share chooser. The remaining methods open http(s) links,
 * report build info and trigger a manual update check.
 */
package ru.alrevel.app;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Мост веб-части к нативному слою: запись диктофона,
 * очередь отгрузки и сохранение файла на устройство.
 */
@CapacitorPlugin(name = "VaryaNative")
public class VaryaNativePlugin extends Plugin {

    @PluginMethod
    public void startRecording(PluginCall call) {
        // The permission request is not awaited, so recording starts whether or not the user
        // grants notifications.
        askNotifications();
        RecordingService.start(getContext(), call.getString("title", ""));
        call.resolve();
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        RecordingService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void queueStatus(PluginCall call) {
        JSObject out = new JSObject();
        // Reports only the number of queue entries. Entries waiting for login count too.
        out.put("pending", UploadQueue.pending(getContext()).size());
        call.resolve(out);
    }

    @PluginMethod
    public void flushQueue(PluginCall call) {
        UploadQueue.kick(getContext());
        call.resolve();
    }

    /** Сохранить файл из base64 и открыть системный выбор приложений */
    @PluginMethod
    public void saveFile(PluginCall call) {
        // Replaces path and reserved characters with "_", so "a/b:c.docx" becomes "a_b_c.docx" and
        // the name cannot escape the target folder.
        String name = call.getString("name", "Варя.docx").replaceAll("[\\\\/:*?\"<>|]", "_");
        String mime = call.getString("mime", "application/octet-stream");
        String data = call.getString("data");
        if (data == null) {
            call.reject("Нет данных файла");
            return;
        }
        try {
            // Invalid base64 throws here, and the outer catch turns that into a rejection.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            String saved = "shared"; // ниже Android 10 файл остаётся только в кеше и уходит в шторку
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues meta = new ContentValues();
                meta.put(MediaStore.Downloads.DISPLAY_NAME, name);
                meta.put(MediaStore.Downloads.MIME_TYPE, mime);
                meta.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Варя");
                // insert returns null when the MediaStore entry cannot be created. saved then
                // stays "shared", and the file is still offered through the chooser.
                Uri copy = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, meta);
                if (copy != null) {
                    try (OutputStream out = resolver.openOutputStream(copy)) {
                        out.write(bytes);
                    }
                    saved = "downloads";
                }
            }
            // Копия в кеше, которую FileProvider отдаёт другим приложениям
            File cacheDir = new File(getContext().getCacheDir(), "exports");
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
            // A file with the same name is overwritten, so repeated exports of one document do not
            // pile up in the cache.
            File cache = new File(cacheDir, name);
            try (FileOutputStream out = new FileOutputStream(cache)) {
                out.write(bytes);
            }
            // The authority must match the FileProvider declared by the app, and the cache folder
            // must be among its shared paths, or this call throws.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", cache);
            if ("downloads".equals(saved)) {
                Toast.makeText(getContext(), "Сохранено в «Загрузки/Варя»: " + name, Toast.LENGTH_LONG).show();
            }
            // Шторка: SEND – «поделиться», VIEW добавлен как вариант для открытия файла.
            Intent open = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent share = new Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_TITLE, name);
            // With ClipData, the read grant on the Intent covers the stream Uri for the app the
            // user picks.
            share.setClipData(new ClipData(name, new String[]{mime},
                new ClipData.Item(uri)));
            Intent chooser = Intent.createChooser(share, name);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{open});
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Without an activity the chooser is skipped, but the call still resolves with the
            // save result.
            if (getActivity() != null) getActivity().startActivity(chooser);
            JSObject out = new JSObject();
            out.put("saved", saved);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Не удалось сохранить файл: " + e.getMessage());
        }
    }

    /** Открыть ссылку http(s) в браузере устройства */
    @PluginMethod
    public void openExternal(PluginCall call) {
        String url = call.getString("url");
        // Only http and https pass. Any other scheme or a missing url is rejected before an Intent
        // is built.
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            call.reject("Нужна ссылка http(s)");
            return;
        }
        try {
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(browser);
            call.resolve();
        } catch (Exception e) {
            // An ActivityNotFoundException when no app handles the link lands here.
            call.reject("Нет браузера: " + e.getMessage());
        }
    }

    /** Версия и сборка приложения */
    @PluginMethod
    public void appInfo(PluginCall call) {
        JSObject out = new JSObject();
        out.put("versionCode", BuildConfig.VERSION_CODE);
        out.put("versionName", BuildConfig.VERSION_NAME);
        out.put("flavor", BuildConfig.FLAVOR);
        out.put("selfUpdate", BuildConfig.SELF_UPDATE);
        call.resolve(out);
    }

    /** Ручная проверка обновления */
    @PluginMethod
    public void checkUpdate(PluginCall call) {
        Activity activity = getActivity();
        if (activity != null) {
            // Without an activity no check runs. Either way the call resolves at once and carries
            // no result.
            Updater.check(activity, UploadQueue.baseUrl(getContext()), true);
        }
        call.resolve();
    }

    private void askNotifications() {
        // The runtime notification permission exists only from Android 13, so older versions
        // return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        Activity activity = getActivity();
        if (activity == null) return;
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // Code 7701 is the request code for the permission result. This class does not handle
            // that result.
            ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7701);
        }
    }
}
