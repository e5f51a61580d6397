package ru.alrevel.app;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Очередь файлов на отгрузку: каждое задание — папка с байтами файла ({@code data})
 * и карточкой {@code job.json}, которую UploadWorker дополняет по ходу загрузки.
 */
final class UploadQueue {
    private static final String PREFS = "upload_queue";
    private static final String KEY_BASE_URL = "base_url";
    private static final String WORK_NAME = "upload_queue";
    private static final String RECORD = "job.json";
    /** Папка задания, которое ещё копируется; pending() её не видит. */
    private static final String INCOMPLETE = ".incoming-";
    /** Сохраняет порядок заданий, добавленных в одну миллисекунду. */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private UploadQueue() {}

    /** Запомнить адрес сервера — для воркера, уведомлений и обновлений без Activity. */
    static void rememberBaseUrl(Context ctx, String url) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_BASE_URL, url).apply();
    }

    static String baseUrl(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, "");
    }

    /** Скопировать файл в новое задание; имя файла или null, если поток не читается. */
    static String add(Context ctx, Uri uri, String mime) {
        String stamp = String.format("%013d-%010d-%s", System.currentTimeMillis(),
            SEQUENCE.incrementAndGet(), UUID.randomUUID());
        File tmp = new File(root(ctx), INCOMPLETE + stamp);
        try {
            if (!tmp.mkdirs()) return null;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(new File(tmp, "data"))) {
                if (in == null) throw new IOException("no stream");
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            }
            String name = displayName(ctx, uri);
            JSONObject job = new JSONObject();
            job.put("id", UUID.randomUUID().toString());
            job.put("name", name);
            job.put("mime", mime);
            save(tmp, job);
            if (!tmp.renameTo(new File(root(ctx), stamp))) throw new IOException("rename");
            return name;
        } catch (Exception e) {
            deleteDir(tmp);
            return null;
        }
    }

    /** Папки заданий, старые первыми. */
    static List<File> pending(Context ctx) {
        File[] dirs = root(ctx).listFiles(f -> f.isDirectory() && !f.getName().startsWith(INCOMPLETE));
        List<File> out = new ArrayList<>(dirs == null ? List.of() : Arrays.asList(dirs));
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    static JSONObject load(File dir) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, RECORD).toPath()),
            StandardCharsets.UTF_8));
    }

    /** Записать карточку целиком через временный файл, чтобы обрыв не оставил её битой. */
    static void save(File dir, JSONObject job) throws Exception {
        File tmp = new File(dir, RECORD + ".tmp");
        Files.write(tmp.toPath(), job.toString().getBytes(StandardCharsets.UTF_8));
        if (!tmp.renameTo(new File(dir, RECORD))) throw new IOException("rename " + tmp);
    }

    static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File child : children) deleteDir(child);
        //noinspection ResultOfMethodCallIgnored
        dir.delete();
    }

    /**
     * Поставить UploadWorker в очередь WorkManager: одна цепочка на всё приложение, следующий
     * прогон — после текущего, так что две загрузки не идут разом, а файл, добавленный во время
     * прогона, уйдёт следующим.
     */
    static void kick(Context ctx) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
            .setConstraints(new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    private static File root(Context ctx) {
        return new File(ctx.getFilesDir(), "upload_queue");
    }

    private static String displayName(Context ctx, Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {
            // Без имени от провайдера берём последний сегмент пути.
        }
        String last = uri.getLastPathSegment();
        return last != null ? last : "запись";
    }
}
